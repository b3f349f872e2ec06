// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends Mob {
    /** Below 0 it is a baby. */
    public int age;

    protected AgeableMob(EntityType<?> type, Level level, double maxHealth) {
        super(type, level, maxHealth);
    }

    /** isBaby */
    public boolean m_6162_() {
        return age < 0;
    }
}
