// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
