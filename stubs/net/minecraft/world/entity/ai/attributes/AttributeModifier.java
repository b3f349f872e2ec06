// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    public enum Operation { MULTIPLY_TOTAL }

    final UUID id;
    final double amount;

    /** The stand-in knows only MULTIPLY_TOTAL, and keeps no name. */
    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.amount = amount;
    }
}
