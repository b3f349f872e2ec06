// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byKey = new HashMap<>();
    private final Map<T, ResourceLocation> keys = new HashMap<>();

    public T register(String id, T value) {
        ResourceLocation key = new ResourceLocation(id);
        byKey.put(key, value);
        keys.put(value, key);
        return value;
    }

    /** The value registered under that id, or null. */
    public T get(ResourceLocation id) {
        return byKey.get(id);
    }

    /** getKey */
    public ResourceLocation m_7981_(T value) {
        return keys.get(value);
    }
}
