// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Heads straight for its target entity, with no path finding. */
public class PathNavigation {
    private final Mob mob;
    private Entity target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** stop: forget the destination */
    public void m_26573_() {
        target = null;
    }

    /** moveTo */
    public boolean m_5624_(Entity target, double speed) {
        this.target = target;
        this.speed = speed;
        return true;
    }

    /** One tick: a step of speed * 0.2 toward the target, stopping a block short of it. */
    public void tick() {
        if (target == null) {
            return;
        }
        Vec3 toward = target.m_20182_().m_82546_(mob.m_20182_());
        double distance = Math.sqrt(toward.m_165925_());
        double step = Math.min(speed * 0.2, distance - 1.0);
        if (step > 0.0) {
            Vec3 next = mob.m_20182_().m_82549_(new Vec3(toward.f_82479_, 0.0, toward.f_82481_).m_82490_(step / distance));
            mob.setPos(next.f_82479_, next.f_82480_, next.f_82481_);
        }
    }
}
