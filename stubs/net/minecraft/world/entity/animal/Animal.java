// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An animal of the stand-in: 10 health, and wheat for its food. */
public class Animal extends AgeableMob {
    public Animal(EntityType<?> type, Level level) {
        super(type, level, 10.0);
    }

    /** isFood */
    public boolean m_6898_(ItemStack stack) {
        return stack.id.equals("minecraft:wheat");
    }
}
