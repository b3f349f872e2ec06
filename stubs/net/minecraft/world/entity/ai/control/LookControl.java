// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Remembers where the mob looks. */
public class LookControl {
    public Vec3 wanted;

    /** setLookAt an entity's eyes */
    public void m_24960_(Entity entity, float maxYaw, float maxPitch) {
        m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), maxYaw, maxPitch);
    }

    /** setLookAt */
    public void m_24950_(double x, double y, double z, float maxYaw, float maxPitch) {
        wanted = new Vec3(x, y, z);
    }
}
