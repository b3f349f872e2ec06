// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    /** mobAttack */
    public DamageSource m_269333_(LivingEntity mob) {
        return new DamageSource(mob);
    }
}
