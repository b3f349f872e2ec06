// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class AbstractHorse extends Animal {
    public boolean tamed;

    public AbstractHorse(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** isTamed */
    public boolean m_30614_() {
        return tamed;
    }
}
