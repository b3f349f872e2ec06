// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    public final String name;

    public Attribute(String name) {
        this.name = name;
    }
}
