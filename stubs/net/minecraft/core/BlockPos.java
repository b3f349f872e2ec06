// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
    /** getX */
    public int m_123341_() {
        return x;
    }

    /** getY */
    public int m_123342_() {
        return y;
    }

    /** getZ */
    public int m_123343_() {
        return z;
    }
}
