// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.item;

/** An item id and a count. */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0);

    public final String id;
    public int count;

    public ItemStack(String id, int count) {
        this.id = id;
        this.count = count;
    }

    /** isEmpty: no item, or count 0 */
    public boolean m_41619_() {
        return count <= 0 || id.equals("minecraft:air");
    }
}
