// Plain stand-in of the Forge class of this name, so that the mod runs here.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent {
    /** An entity places a block. */
    public static class EntityPlaceEvent extends Event {
        private final Entity entity;
        private final BlockPos pos;

        public EntityPlaceEvent(Entity entity, BlockPos pos) {
            this.entity = entity;
            this.pos = pos;
        }

        public Entity getEntity() {
            return entity;
        }

        public Level getLevel() {
            return entity.m_9236_();
        }

        public BlockPos getPos() {
            return pos;
        }
    }
}
