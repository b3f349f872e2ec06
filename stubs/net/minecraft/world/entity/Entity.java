// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    /** invulnerableTime */
    public int f_19802_;
    /** hurtMarked */
    public boolean f_19812_;
    /** yRotO */
    public float f_19859_;
    public float yRot;
    public boolean sprinting;
    /**
     * Starts true, whereas Minecraft's entities start with it false.
     */
    public boolean onGround = true;
    public String customName;
    protected float width = 0.9F;
    protected float height = 1.4F;
    private float maxUpStep = 0.6F;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private final EntityType<?> type;
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    private final CompoundTag persistentData = new CompoundTag();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** Forge: the entity's own data, kept with it */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** isAlive */
    public abstract boolean m_6084_();

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** hasCustomName */
    public boolean m_8077_() {
        return customName != null;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** getTags */
    public Set<String> m_19880_() {
        return tags;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** position */
    public Vec3 m_20182_() {
        return position;
    }

    /** getX */
    public double m_20185_() {
        return position.f_82479_;
    }

    /** getY */
    public double m_20186_() {
        return position.f_82480_;
    }

    /** getZ */
    public double m_20189_() {
        return position.f_82481_;
    }

    /** getEyeY */
    public double m_20188_() {
        // Every entity's eyes sit at 0.85 of its height here, so a player's eyes are 1.53 above
        // its feet rather than Minecraft's 1.62.
        return m_20186_() + height * 0.85;
    }

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** setDeltaMovement */
    public void m_20334_(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    /** getBoundingBox */
    public AABB m_20191_() {
        return new AABB(m_20185_() - width / 2, m_20186_(), m_20189_() - width / 2,
                m_20185_() + width / 2, m_20186_() + height, m_20189_() + width / 2);
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    /** distanceTo */
    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    /** distanceToSqr */
    public double m_20280_(Entity other) {
        return m_20275_(other.m_20185_(), other.m_20186_(), other.m_20189_());
    }

    /** distanceToSqr */
    public double m_20275_(double x, double y, double z) {
        Vec3 offset = position.m_82546_(new Vec3(x, y, z));
        return offset.m_165925_() + offset.f_82480_ * offset.f_82480_;
    }

    /** setYRot */
    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    /** setSprinting */
    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** maxUpStep */
    public float m_274421_() {
        return maxUpStep;
    }

    /** setMaxUpStep */
    public void m_274367_(float maxUpStep) {
        this.maxUpStep = maxUpStep;
    }

    /** damageSources */
    public DamageSources m_269291_() {
        return level.damageSources;
    }
}
