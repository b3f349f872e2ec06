// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** A flat world: its entities, the solid blocks placed in it, day time and weather. */
public class Level {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = new ResourceKey<>(new ResourceLocation("minecraft:overworld"));

    public final List<Entity> entities = new ArrayList<>();
    public final Set<BlockPos> blocks = new HashSet<>();
    public final DamageSources damageSources = new DamageSources();
    public long dayTime;
    public boolean thundering;
    private final boolean clientSide;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    /** getEntitiesOfClass: a new list of those whose box meets the given box and that pass the filter */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.m_20191_().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** isClientSide */
    public boolean m_5776_() {
        return clientSide;
    }

    private List<Player> players() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    /** getPlayerByUUID, or null */
    public Player m_46003_(UUID id) {
        return players().stream().filter(player -> player.m_20148_().equals(id)).findFirst().orElse(null);
    }

    /** getNearestPlayer within that distance, or null */
    public Player m_45930_(Entity entity, double distance) {
        return players().stream().filter(player -> player.m_20280_(entity) <= distance * distance)
                .min(Comparator.comparingDouble(entity::m_20280_)).orElse(null);
    }

    /** isThundering */
    public boolean m_46470_() {
        return thundering;
    }

    /** getDayTime */
    public long m_46468_() {
        return dayTime;
    }
}
