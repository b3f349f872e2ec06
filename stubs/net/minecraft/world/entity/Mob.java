// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public LivingEntity target;
    private final PathNavigation navigation = new PathNavigation(this);
    private final LookControl lookControl = new LookControl();

    protected Mob(EntityType<?> type, Level level, double maxHealth) {
        super(type, level, maxHealth);
    }

    /** getNavigation */
    public PathNavigation m_21573_() {
        return navigation;
    }

    /** getLookControl */
    public LookControl m_21563_() {
        return lookControl;
    }

    /** setTarget */
    public void m_6710_(LivingEntity target) {
        this.target = target;
    }
}
