// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.nbt;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** A map from key to typed value; getters answer 0, 0.0 or false when the key is absent. */
public class CompoundTag {
    private final Map<String, Object> tags = new TreeMap<>();

    private Number number(String key) {
        return tags.get(key) instanceof Number number ? number : 0;
    }

    /** putBoolean */
    public void m_128379_(String key, boolean value) {
        tags.put(key, (byte) (value ? 1 : 0));
    }

    /** getBoolean */
    public boolean m_128471_(String key) {
        return number(key).byteValue() != 0;
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        tags.put(key, value);
    }

    /** getInt */
    public int m_128451_(String key) {
        return number(key).intValue();
    }

    /** putFloat */
    public void m_128350_(String key, float value) {
        tags.put(key, value);
    }

    /** getFloat */
    public float m_128457_(String key) {
        return number(key).floatValue();
    }

    /** putDouble */
    public void m_128347_(String key, double value) {
        tags.put(key, value);
    }

    /** getDouble */
    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    /** putUUID */
    public void m_128362_(String key, UUID value) {
        tags.put(key, value);
    }

    /** getUUID */
    public UUID m_128342_(String key) {
        return (UUID) tags.get(key);
    }

    /** hasUUID */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof UUID;
    }

    /** contains */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** remove */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
