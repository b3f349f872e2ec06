// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    /** yBodyRot, yBodyRotO, yHeadRotO */
    public float f_20883_;
    public float f_20884_;
    public float f_20886_;
    public float yHeadRot;
    private float health;
    private final RandomSource random = new RandomSource();
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final ItemStack[] hands = {ItemStack.EMPTY, ItemStack.EMPTY};

    protected LivingEntity(EntityType<?> type, Level level, double maxHealth) {
        super(type, level);
        attributes.put(Attributes.f_22276_, new AttributeInstance(maxHealth));
        health = (float) maxHealth;
    }

    @Override
    public boolean m_6084_() {
        return health > 0.0F;
    }

    /** setYHeadRot */
    public void m_5616_(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    /** hasLineOfSight: no solid block of the level on the line from eye to eye */
    public boolean m_142582_(Entity other) {
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 line = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_()).m_82546_(from);
        // Samples the line every tenth of a block against the level's block set, where Minecraft
        // clips a ray against block shapes.
        int steps = (int) (Math.sqrt(line.m_165925_() + line.f_82480_ * line.f_82480_) * 10) + 1;
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.m_82549_(line.m_82490_((double) i / steps));
            BlockPos pos = new BlockPos((int) Math.floor(point.f_82479_), (int) Math.floor(point.f_82480_), (int) Math.floor(point.f_82481_));
            if (m_9236_().blocks.contains(pos)) {
                return false;
            }
        }
        return true;
    }

    /** getRandom */
    public RandomSource m_217043_() {
        return random;
    }

    /** getAttribute, or null when the entity has none */
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    /** getHealth */
    public float m_21223_() {
        return health;
    }

    /** getMaxHealth */
    public float m_21233_() {
        return (float) attributes.get(Attributes.f_22276_).getValue();
    }

    /** setHealth, clamped to 0..max */
    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    /** hurt: posts LivingHurtEvent; unless it is cancelled the health is taken away */
    public boolean m_6469_(DamageSource source, float amount) {
        // No armour or invulnerable ticks apply here, unlike Minecraft, so each uncancelled hit
        // takes its full amount off the health.
        if (!m_6084_() || MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(this, source, amount))) {
            return false;
        }
        m_21153_(health - amount);
        return true;
    }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return hands[hand.ordinal()];
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        hands[hand.ordinal()] = stack;
    }

    /** knockback: pushed away from the point offset (x, z) */
    public void m_147240_(double strength, double x, double z) {
        Vec3 push = new Vec3(x, 0.0, z).m_82541_().m_82490_(strength);
        Vec3 motion = m_20184_();
        // The y motion is kept, whereas Minecraft lifts an entity on the ground and scales the
        // push by knockback resistance.
        m_20334_(motion.f_82479_ / 2.0 - push.f_82479_, motion.f_82480_, motion.f_82481_ / 2.0 - push.f_82481_);
    }
}
