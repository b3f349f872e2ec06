// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.world.level.Level;

/** An entity kind, known to BuiltInRegistries.f_256780_ by its id. */
public class EntityType<T extends Entity> {
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(BiFunction<EntityType<T>, Level, T> factory) {
        this.factory = factory;
    }

    /** A new entity of this kind in that level, or null for a kind nothing summons. */
    public T create(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }
}
