// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** A base value and its modifiers; each MULTIPLY_TOTAL modifier multiplies the value by (1 + amount). */
public class AttributeInstance {
    private final double baseValue;
    private final Map<UUID, AttributeModifier> modifiers = new HashMap<>();

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    public double getValue() {
        double value = baseValue;
        for (AttributeModifier modifier : modifiers.values()) {
            value *= 1.0 + modifier.amount;
        }
        return value;
    }

    /** getModifier, or null */
    public AttributeModifier m_22111_(UUID id) {
        return modifiers.get(id);
    }

    /** addPermanentModifier */
    public void m_22118_(AttributeModifier modifier) {
        modifiers.put(modifier.id, modifier);
    }

    /** removeModifier */
    public void m_22120_(UUID id) {
        modifiers.remove(id);
    }
}
