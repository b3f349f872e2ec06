// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.core.registries;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;

public class BuiltInRegistries {
    /** ENTITY_TYPE: the animals the stand-in server can summon, and the player. */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>();

    static {
        for (String id : List.of("cow", "pig", "sheep", "chicken", "rabbit", "bee", "frog", "turtle", "axolotl")) {
            f_256780_.register("minecraft:" + id, new EntityType<>(Animal::new));
        }
        for (String id : List.of("wolf", "cat")) {
            f_256780_.register("minecraft:" + id, new EntityType<>(TamableAnimal::new));
        }
        f_256780_.register("minecraft:horse", new EntityType<>(AbstractHorse::new));
        f_256780_.register("minecraft:player", new EntityType<Player>(null));
    }
}
