// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity entity;

    public DamageSource(Entity entity) {
        this.entity = entity;
    }

    /** getEntity: the entity that caused the damage */
    public Entity m_7639_() {
        return entity;
    }
}
