// Plain stand-in of the Forge class of this name, so that the mod runs here.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class PlayerInteractEvent {
    /** A player uses the item in a hand on an entity. */
    public static class EntityInteract extends Event {
        private final Player player;
        private final InteractionHand hand;
        private final Entity target;
        public InteractionResult cancellationResult;

        public EntityInteract(Player player, InteractionHand hand, Entity target) {
            this.player = player;
            this.hand = hand;
            this.target = target;
        }

        public Player getEntity() {
            return player;
        }

        public Level getLevel() {
            return player.m_9236_();
        }

        public InteractionHand getHand() {
            return hand;
        }

        public Entity getTarget() {
            return target;
        }

        public void setCancellationResult(InteractionResult result) {
            cancellationResult = result;
        }
    }
}
