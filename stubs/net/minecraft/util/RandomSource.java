// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random = new Random();

    /** nextFloat, in [0, 1) */
    public float m_188501_() {
        return random.nextFloat();
    }

    /** nextInt, in [0, bound) */
    public int m_188503_(int bound) {
        return random.nextInt(bound);
    }
}
