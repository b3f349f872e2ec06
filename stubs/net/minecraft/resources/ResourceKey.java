// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
}
