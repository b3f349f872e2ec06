// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.entity.player;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public boolean creative;
    public boolean spectator;

    protected Player(EntityType<?> type, Level level) {
        super(type, level, 20.0);
        width = 0.6F;
        height = 1.8F;
    }

    /** isCreative */
    public boolean m_7500_() {
        return creative;
    }

    /** isSpectator */
    public boolean m_5833_() {
        return spectator;
    }

    /** A creative or spectator player ignores the hit. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return !creative && !spectator && super.m_6469_(source, amount);
    }
}
