// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    /** MAX_HEALTH */
    public static final Attribute f_22276_ = new Attribute("generic.max_health");
}
