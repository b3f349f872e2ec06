/*
 * Adds a possession mechanic for animals on the server and keeps all of each animal's state in its
 * persistent CompoundTag under tqh_ keys. Every 120 server ticks, each player in one chosen level
 * gets a small random roll to possess a nearby eligible animal. That possession may spread to
 * nearby animals, and then a cooldown is stamped on the area. The per-entity tick handler runs
 * each possessed animal in a fixed priority: fleeing, then the opening stare, the charge, the
 * tell, the distance-from-start check, and finally normal staring and backpedalling. A finished
 * flee clears possession and starts a grudge against the player it fled from; the grudge becomes a
 * provoked, health-boosted attacker if that player lingers nearby, hurts the animal or places
 * blocks beside it. Feeding, or breeding with a safe parent, marks animals safe, and an operator
 * command forces, clears and counts these states.
 */
package net.drasano.tqhpossession;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PossessionEvents {
    /**
     * One shared generator serves the possession roll, the animal pick, captain spread, the
     * violent flag and both kinds of jitter. Grudge durations and provoked damage draw from the
     * animal's own m_217043_ source instead.
     */
    private static final Random RANDOM = new Random();

    private static final boolean TESTING_MODE = false;

    /**
     * Matched against the registry id string built in isBlacklistedAnimal. These animals are
     * filtered out of every selection, possessAnimal returns early for them, and onLivingTick
     * drops any possession or grudge state they carry.
     */
    private static final Set<String> BLACKLISTED_ANIMAL_IDS = Set.of(
            "minecraft:bee",
            "minecraft:frog",
            "minecraft:turtle",
            "minecraft:axolotl",
            "minecraft:tadpole"
    );

    private static final int POSSESSION_DURATION_TICKS = 1200; // ~60 seconds
    private static final int POSSESSION_COOLDOWN_TICKS = 1200; // ~60 seconds

    /**
     * Countdown that freezes a freshly possessed animal in a stare. tickSnapStare runs it before
     * any charge, tell or movement logic, and it only counts down on ticks when a visible player
     * is in range.
     */
    private static final int SNAP_STARE_TICKS = 12;

    /**
     * A violent animal must reach this possession age before tickNormalPossession will consider a
     * tell or a flee decision. Age rises by one per possessed tick that is not spent fleeing.
     */
    private static final int CHARGE_ARM_TIME_TICKS = 80;
    private static final int VIOLENT_TELL_TICKS = 20; // short pause before charging
    /**
     * If the charge lands no hit within 3.4 blocks before this runs out, tickCharging starts the
     * flee anyway.
     */
    private static final int CHARGE_DURATION_TICKS = 32;
    private static final int FLEE_DURATION_TICKS = 300; // ~15 seconds
    private static final int FLEE_DECISION_DELAY_TICKS = 160; // ~8 seconds

    /**
     * Inflates the player's bounding box into a cube, so candidates near the box corners can be
     * farther than 32 blocks in straight-line distance.
     */
    private static final double SCAN_RADIUS = 32.0;
    /**
     * Radius for the nearest-player lookup in tickPossessedAnimal and for the clear command's
     * search box.
     */
    private static final double STARE_RADIUS = 42.0;
    private static final double DESIRED_DISTANCE = 7.0;
    /**
     * Below or at this distance the animal backpedals, and the value is also the base of the
     * backpedal speed formula.
     */
    private static final double TOO_CLOSE_DISTANCE = 7.0;
    private static final double CHARGE_DECISION_DISTANCE = 10.0; // If player stays within ~10 blocks, they always get charged
    private static final double FLEE_DECISION_DISTANCE = 20.0;
    /**
     * Compared against the squared horizontal distance from the recorded start point, so height
     * changes never count.
     */
    private static final double MAX_DISTANCE_FROM_START = 15.0;
    /**
     * Cube half-size around a newly possessed animal within which every adult-filtered animal gets
     * the full cooldown.
     */
    private static final double LOCAL_COOLDOWN_RADIUS = 20.0;
    private static final double CAPTAIN_SPREAD_RADIUS = 20.0;
    private static final int CAPTAIN_MAX_EXTRA_POSSESSED = 3;

    /**
     * Backpedal speed is 0.06 + (7 - distance) * 0.06, clamped to the min and max below, and
     * replaced by the emergency value at 4.5 blocks or less. Example: at 5.5 blocks, 0.06 + 1.5 *
     * 0.06 = 0.15.
     */
    private static final double MIN_BACKPEDAL_SPEED = 0.06;
    private static final double MAX_BACKPEDAL_SPEED = 0.26;
    private static final double EMERGENCY_BACKPEDAL_SPEED = 0.38;
    /**
     * getSideJitter uses this as the full sideways step and as the width of the forward/back
     * range, which runs from -0.0225 to +0.0225.
     */
    private static final double JITTER_STRENGTH = 0.045;

    /**
     * Horizontal velocity written directly every charging or fleeing tick, replacing any velocity
     * the animal had; the vertical part is kept.
     */
    private static final double CHARGE_SPEED = 0.72;
    private static final double FLEE_SPEED = 0.48;
    private static final float POSSESSED_STEP_HEIGHT = 1.1F;

    /**
     * randomGrudgeDuration picks a tick count between these two bounds.
     */
    private static final int GRUDGE_MIN_TICKS = 1200;
    private static final int GRUDGE_MAX_TICKS = 2400;
    private static final double GRUDGE_NEAR_DISTANCE = 5.0;
    /**
     * Consecutive ticks the remembered player must stay within GRUDGE_NEAR_DISTANCE before the
     * grudge turns into provocation. Any tick out of range, or with the player failing the
     * m_7500_/m_5833_ checks, resets the count to zero.
     */
    private static final int GRUDGE_NEAR_REQUIRED_TICKS = 160;
    /**
     * Radius around the centre of a placed block, tested as a sphere inside a cube search box.
     */
    private static final double GRUDGE_BLOCK_DISTANCE = 3.0;

    /**
     * Provoked animals give up beyond this distance, but they keep the grudge with a fresh
     * duration and can be provoked again.
     */
    private static final double PROVOKED_DISENGAGE_DISTANCE = 30.0;
    private static final double PROVOKED_PATH_SPEED = 1.8;
    /**
     * Attack cooldown in ticks: after a hit the counter is set to 30 and decremented before the
     * test, so hits land every 30 ticks while the player stays within 2.5 blocks.
     */
    private static final int PROVOKED_ATTACK_COOLDOWN_TICKS = 30;
    private static final float PROVOKED_MIN_DAMAGE = 2.0F;
    private static final float PROVOKED_MAX_DAMAGE = 3.0F;
    /**
     * Applied with MULTIPLY_TOTAL, which scales the total max health by 1 + 2.0, so it triples.
     */
    private static final double PROVOKED_HEALTH_BONUS = 2.0;

    /**
     * The fixed UUID is how apply, remove and has find this modifier on the attribute, and apply
     * checks for it first, so it is never stacked.
     */
    private static final UUID PROVOKED_HEALTH_MODIFIER_UUID = UUID.fromString("9e418ab8-19a7-4c65-923d-849db92b6324");
    private static final String PROVOKED_HEALTH_MODIFIER_NAME = "tqh_provoked_health";
    private static final float CHARGE_DAMAGE = 6.0F;

    /**
     * Only markAnimalSafe sets this flag, and nothing in this class removes it.
     */
    private static final String SAFE_ANIMAL_KEY = "tqh_safe_animal";
    /**
     * Written only when absent, so a possession that starts over an earlier one keeps the first
     * saved value. clearPossession restores it and removes it.
     */
    private static final String ORIGINAL_STEP_HEIGHT_KEY = "tqh_original_step_height";

    /**
     * Keys in this group, together with the violent and flee groups below, are all removed
     * together by clearPossession. POSSESSED_KEY is the flag the other logic tests.
     */
    private static final String POSSESSED_KEY = "tqh_possessed";
    private static final String TIMER_KEY = "tqh_possession_timer";
    private static final String AGE_KEY = "tqh_possession_age";
    private static final String SNAP_TIMER_KEY = "tqh_snap_stare_timer";
    /**
     * Present only while active, because tickAnimalCooldown removes the key at zero. The selection
     * filters therefore test for presence, not for value.
     */
    private static final String COOLDOWN_KEY = "tqh_possession_cooldown";

    /**
     * Recorded at possession; hasMovedTooFarFromStart reads only X and Z.
     */
    private static final String START_X_KEY = "tqh_possession_start_x";
    private static final String START_Y_KEY = "tqh_possession_start_y";
    private static final String START_Z_KEY = "tqh_possession_start_z";

    private static final String VIOLENT_KEY = "tqh_possession_violent";
    private static final String VIOLENT_TELLING_KEY = "tqh_possession_violent_telling";
    private static final String VIOLENT_TELL_TIMER_KEY = "tqh_possession_violent_tell_timer";
    /**
     * Set when the tell starts, so each possession gets at most one tell and charge.
     */
    private static final String CHARGE_USED_KEY = "tqh_possession_charge_used";
    private static final String CHARGING_KEY = "tqh_possession_charging";
    private static final String CHARGE_TIMER_KEY = "tqh_possession_charge_timer";
    private static final String CHARGE_DAMAGED_KEY = "tqh_possession_charge_damaged";

    private static final String FLEEING_KEY = "tqh_possession_fleeing";
    private static final String FLEE_TIMER_KEY = "tqh_possession_flee_timer";
    private static final String FLEE_DECISION_TIMER_KEY = "tqh_possession_flee_decision_timer";
    /**
     * Holds the fled-from player's UUID so that tickFleeing keeps running from that player even if
     * another one is nearer, and so the grudge that follows targets them.
     */
    private static final String FLEE_PLAYER_KEY = "tqh_flee_player";

    /**
     * Grudge and provoked keys, all removed together by clearGrudgeAndProvokedState.
     * GRUDGE_TIMER_KEY stays untouched while provoked, because tickGrudgeMemory is skipped in that
     * state.
     */
    private static final String GRUDGE_PLAYER_KEY = "tqh_grudge_player";
    private static final String GRUDGE_TIMER_KEY = "tqh_grudge_timer";
    private static final String GRUDGE_NEAR_TIMER_KEY = "tqh_grudge_near_timer";
    private static final String PROVOKED_KEY = "tqh_provoked";
    private static final String PROVOKED_ATTACK_COOLDOWN_KEY = "tqh_provoked_attack_cooldown";

    /**
     * Counts completed server ticks up to scanEveryTicks and is shared by all players, so every
     * player is rolled on the same tick.
     */
    private int scanTimer = 0;

    /**
     * Registers the tqhpossession root behind the m_6761_(2) permission check with five
     * subcommands. force, grudge and provoke return 0 when nothing qualifies; clear and stats
     * return 1 even when they find nothing.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("tqhpossession")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("force")
                        .executes(context -> forceNearestPossession(context.getSource())))
                .then(Commands.m_82127_("clear")
                        .executes(context -> clearNearbyPossessions(context.getSource())))
                .then(Commands.m_82127_("stats")
                        .executes(context -> showPossessionStats(context.getSource())))
                .then(Commands.m_82127_("grudge")
                        .executes(context -> forceNearestGrudge(context.getSource())))
                .then(Commands.m_82127_("provoke")
                        .executes(context -> forceNearestProvoked(context.getSource()))));
    }

    private int forceNearestPossession(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();

        // Same tests as the periodic scan except the cooldown, grudge, provoked and possessed
        // checks, so this command can re-possess or override an animal that the scan would skip.
        List<Animal> animals = player.m_9236_().m_6443_(
                Animal.class,
                player.m_20191_().m_82400_(SCAN_RADIUS),
                animal -> animal.m_6084_()
                        && !animal.m_6162_()
                        && !isBlacklistedAnimal(animal)
                        && !isSafeAnimal(animal)
                        && hasPossessionLineOfSight(animal, player)
        );

        if (animals.isEmpty()) {
            source.m_81352_(Component.m_237113_("No eligible animal nearby."));
            return 0;
        }

        // Ascending by player::m_20280_, so index 0 is the closest candidate.
        animals.sort(Comparator.comparingDouble(player::m_20280_));

        Animal chosenAnimal = animals.get(0);

        // Resets any running possession without adding a cooldown; possessAnimal then also wipes
        // any grudge.
        clearPossession(chosenAnimal, false);
        possessAnimal(chosenAnimal);
        // Spread must run before the cooldown, because getEligibleCaptainGroup rejects any animal
        // holding COOLDOWN_KEY; stamping the cooldown first would leave no extras to possess.
        tryCaptainSpread(chosenAnimal);
        applyLocalCooldown(chosenAnimal);

        ResourceLocation animalId = BuiltInRegistries.f_256780_.m_7981_(chosenAnimal.m_6095_());
        source.m_288197_(() -> Component.m_237113_("Forced possession on nearest animal: " + animalId), false);

        return 1;
    }

    private int clearNearbyPossessions(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();

        // Only the m_6084_ filter is applied, so safe, blacklisted and m_6162_ animals are
        // included and can have leftover state removed.
        List<Animal> animals = player.m_9236_().m_6443_(
                Animal.class,
                player.m_20191_().m_82400_(STARE_RADIUS),
                LivingEntity::m_6084_
        );

        int cleared = 0;

        for (Animal animal : animals) {
            // The health-boost check also catches a leftover modifier whose provoked flag is
            // already gone.
            boolean hadState = isPossessed(animal)
                    || animal.getPersistentData().m_128403_(GRUDGE_PLAYER_KEY)
                    || animal.getPersistentData().m_128471_(PROVOKED_KEY)
                    || hasProvokedHealthBoost(animal);

            if (!hadState) {
                continue;
            }

            // The cooldown flag is false, so cleared animals can be rolled again straight away.
            clearPossession(animal, false);
            clearGrudgeAndProvokedState(animal);
            cleared++;
        }

        int finalCleared = cleared;
        source.m_288197_(() -> Component.m_237113_("Cleared possession, grudge, and aggression from nearby animals: " + finalCleared), false);
        return 1;
    }

    private int forceNearestGrudge(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        Animal animal = findNearestDebugAnimal(player);

        if (animal == null) {
            source.m_81352_(Component.m_237113_("No eligible animal nearby."));
            return 0;
        }

        // Possession and grudge are kept apart: hasActiveGrudgeFor fails for possessed animals, so
        // possession is dropped first.
        if (isPossessed(animal)) {
            clearPossession(animal, false);
        }

        clearGrudgeAndProvokedState(animal);
        beginGrudgeMemory(animal, player.m_20148_());

        ResourceLocation animalId = BuiltInRegistries.f_256780_.m_7981_(animal.m_6095_());
        source.m_288197_(() -> Component.m_237113_("Started grudge memory on nearest animal: " + animalId), false);
        return 1;
    }

    private int forceNearestProvoked(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        Animal animal = findNearestDebugAnimal(player);

        if (animal == null) {
            source.m_81352_(Component.m_237113_("No eligible animal nearby."));
            return 0;
        }

        if (isPossessed(animal)) {
            clearPossession(animal, false);
        }

        clearGrudgeAndProvokedState(animal);
        // A fresh grudge is needed before provoking: startProvokedAnimal returns early unless
        // hasActiveGrudgeFor passes or the provoked flag is set, and the previous line removed
        // that flag.
        beginGrudgeMemory(animal, player.m_20148_());
        startProvokedAnimal(animal, player);

        ResourceLocation animalId = BuiltInRegistries.f_256780_.m_7981_(animal.m_6095_());
        source.m_288197_(() -> Component.m_237113_("Provoked nearest animal: " + animalId), false);
        return 1;
    }

    /**
     * Same filter as the force command but without the line-of-sight test; returns null when no
     * animal passes.
     */
    private Animal findNearestDebugAnimal(ServerPlayer player) {
        List<Animal> animals = player.m_9236_().m_6443_(
                Animal.class,
                player.m_20191_().m_82400_(SCAN_RADIUS),
                animal -> animal.m_6084_()
                        && !animal.m_6162_()
                        && !isBlacklistedAnimal(animal)
                        && !isSafeAnimal(animal)
        );

        if (animals.isEmpty()) {
            return null;
        }

        animals.sort(Comparator.comparingDouble(player::m_20280_));
        return animals.get(0);
    }

    private int showPossessionStats(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();

        List<Animal> animals = player.m_9236_().m_6443_(
                Animal.class,
                player.m_20191_().m_82400_(SCAN_RADIUS),
                LivingEntity::m_6084_
        );

        int total = animals.size();
        int eligible = 0;
        int possessed = 0;
        int safe = 0;
        int blacklisted = 0;
        int cooldown = 0;
        int grudged = 0;
        int provoked = 0;
        int noLineOfSight = 0;

        // Each counter is independent, so one animal can add to several totals. An animal counts
        // as eligible only when every test in the block below passes.
        for (Animal animal : animals) {
            boolean isAnimalPossessed = isPossessed(animal);
            boolean isAnimalSafe = isSafeAnimal(animal);
            boolean isAnimalBlacklisted = isBlacklistedAnimal(animal);
            boolean hasCooldown = animal.getPersistentData().m_128441_(COOLDOWN_KEY);
            boolean hasGrudge = animal.getPersistentData().m_128403_(GRUDGE_PLAYER_KEY);
            boolean isProvoked = animal.getPersistentData().m_128471_(PROVOKED_KEY);
            boolean hasLineOfSight = hasPossessionLineOfSight(animal, player);

            if (isAnimalPossessed) possessed++;
            if (isAnimalSafe) safe++;
            if (isAnimalBlacklisted) blacklisted++;
            if (hasCooldown) cooldown++;
            if (hasGrudge) grudged++;
            if (isProvoked) provoked++;
            if (!hasLineOfSight) noLineOfSight++;

            if (
                    !animal.m_6162_()
                            && !isAnimalPossessed
                            && !isAnimalSafe
                            && !isAnimalBlacklisted
                            && !hasCooldown
                            && hasLineOfSight
            ) {
                eligible++;
            }
        }

        String message = "TQH Possession Stats — total: " + total
                + ", eligible: " + eligible
                + ", possessed: " + possessed
                + ", safe: " + safe
                + ", blacklisted: " + blacklisted
                + ", cooldown: " + cooldown
                + ", grudged: " + grudged
                + ", provoked: " + provoked
                + ", no line of sight: " + noLineOfSight;

        source.m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }

    /**
     * Server ticks fire in two phases. Acting only on END makes scanTimer advance once per tick,
     * so a roll happens on every 120th tick.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        if (server == null) {
            return;
        }

        scanTimer++;

        if (scanTimer < scanEveryTicks()) {
            return;
        }

        scanTimer = 0;

        // Only players whose level is this exact instance are rolled; players in any other level
        // are skipped.
        ServerLevel overworld = server.m_129880_(Level.f_46428_);

        if (overworld == null) {
            return;
        }

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_9236_() != overworld) {
                continue;
            }

            tryPossessionRoll(player);
        }
    }

    /**
     * The list is built before the chance roll, so a player with no candidates uses no random
     * draw. Example: with the base chance, 0.005 per 120 ticks, most scans end at the roll.
     */
    private void tryPossessionRoll(ServerPlayer player) {
        List<Animal> nearbyAnimals = getNearbyUnpossessedAnimals(player);

        if (nearbyAnimals.isEmpty()) {
            return;
        }

        if (RANDOM.nextDouble() >= singlePossessionChance(player)) {
            return;
        }

        // Uniform pick among candidates, not the nearest one.
        Animal chosenAnimal = nearbyAnimals.get(RANDOM.nextInt(nearbyAnimals.size()));

        possessAnimal(chosenAnimal);
        tryCaptainSpread(chosenAnimal);
        applyLocalCooldown(chosenAnimal);
    }

    private List<Animal> getNearbyUnpossessedAnimals(ServerPlayer player) {
        AABB box = player.m_20191_().m_82400_(SCAN_RADIUS);

        // An animal carrying a cooldown, a grudge timer or the provoked flag is excluded here, and
        // so is any already possessed one, so the states never overlap through this path.
        return player.m_9236_().m_6443_(
                Animal.class,
                box,
                animal -> animal.m_6084_()
                        && !animal.m_6162_()
                        && !isBlacklistedAnimal(animal)
                        && !isSafeAnimal(animal)
                        && !isPossessed(animal)
                        && !animal.getPersistentData().m_128441_(COOLDOWN_KEY)
                        && !animal.getPersistentData().m_128441_(GRUDGE_TIMER_KEY)
                        && !animal.getPersistentData().m_128471_(PROVOKED_KEY)
                        && hasPossessionLineOfSight(animal, player)
        );
    }

    /**
     * Line of sight runs from the animal toward the player; the spread check below runs from the
     * captain toward each other animal.
     */
    private boolean hasPossessionLineOfSight(Animal animal, Player player) {
        return animal.m_142582_(player);
    }

    private boolean hasSpreadLineOfSight(Animal captain, Animal otherAnimal) {
        return captain.m_142582_(otherAnimal);
    }

    private boolean isBlacklistedAnimal(Animal animal) {
        ResourceLocation animalId = BuiltInRegistries.f_256780_.m_7981_(animal.m_6095_());
        // Registry key for the entity type, compared as its namespace:path string such as
        // "minecraft:bee".
        return BLACKLISTED_ANIMAL_IDS.contains(animalId.toString());
    }

    /**
     * Re-evaluated on every call, so an animal becomes safe as soon as any of the four conditions
     * holds, even without the stored flag.
     */
    private boolean isSafeAnimal(Animal animal) {
        if (animal.getPersistentData().m_128471_(SAFE_ANIMAL_KEY)) {
            return true;
        }

        if (animal.m_8077_()) {
            return true;
        }

        if (animal instanceof TamableAnimal tamableAnimal && tamableAnimal.m_21824_()) {
            return true;
        }

        if (animal instanceof AbstractHorse horse && horse.m_30614_()) {
            return true;
        }

        return false;
    }

    /**
     * The flag is written before clearing, so the isSafeAnimal checks in onLivingTick see it at
     * once. Possession is ended with a cooldown.
     */
    private void markAnimalSafe(Animal animal) {
        animal.getPersistentData().m_128379_(SAFE_ANIMAL_KEY, true);
        clearGrudgeAndProvokedState(animal);

        if (isPossessed(animal)) {
            clearPossession(animal, true);
        }
    }

    /**
     * Feeding marks an animal safe only when the held item passes m_6898_. A possessed animal
     * refuses the item: the interaction is cancelled with FAIL, so it is neither fed nor marked
     * safe. A grudged or provoked animal is calmed, because markAnimalSafe clears that state.
     */
    @SubscribeEvent
    public void onAnimalFed(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().m_5776_()) {
            return;
        }

        if (!(event.getTarget() instanceof Animal animal)) {
            return;
        }

        ItemStack heldItem = event.getEntity().m_21120_(event.getHand());

        if (heldItem.m_41619_()) {
            return;
        }

        if (!animal.m_6898_(heldItem)) {
            return;
        }

        if (isPossessed(animal)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        markAnimalSafe(animal);
    }

    /**
     * The baby becomes safe if either parent passes isSafeAnimal; parents that are not Animal are
     * ignored.
     */
    @SubscribeEvent
    public void onBabyAnimalSpawn(BabyEntitySpawnEvent event) {
        if (!(event.getChild() instanceof Animal babyAnimal)) {
            return;
        }

        if (babyAnimal.m_9236_().m_5776_()) {
            return;
        }

        boolean parentSafe = false;

        if (event.getParentA() instanceof Animal parentA && isSafeAnimal(parentA)) {
            parentSafe = true;
        }

        if (event.getParentB() instanceof Animal parentB && isSafeAnimal(parentB)) {
            parentSafe = true;
        }

        if (!parentSafe) {
            return;
        }

        markAnimalSafe(babyAnimal);
    }

    /**
     * Provokes only when the damage source's m_7639_ is the player the grudge names. The hurt
     * itself is never cancelled or changed.
     */
    @SubscribeEvent
    public void onRememberedAnimalHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Animal animal)) {
            return;
        }

        if (animal.m_9236_().m_5776_()) {
            return;
        }

        if (!(event.getSource().m_7639_() instanceof Player player)) {
            return;
        }

        if (!hasActiveGrudgeFor(animal, player)) {
            return;
        }

        startProvokedAnimal(animal, player);
    }

    /**
     * Only player placements in a ServerLevel count. Every living animal holding an active grudge
     * against that player within 3 blocks of the block centre is provoked.
     */
    @SubscribeEvent
    public void onBlockPlacedNearRememberedAnimal(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockPos placedPos = event.getPos();
        // The block centre is the integer position plus 0.5. Example: a block at (10, 64, 10)
        // tests from (10.5, 64.5, 10.5), and an animal exactly 3.0 blocks away still counts
        // because the test is <=.
        double centerX = placedPos.m_123341_() + 0.5;
        double centerY = placedPos.m_123342_() + 0.5;
        double centerZ = placedPos.m_123343_() + 0.5;

        AABB searchBox = new AABB(
                centerX - GRUDGE_BLOCK_DISTANCE,
                centerY - GRUDGE_BLOCK_DISTANCE,
                centerZ - GRUDGE_BLOCK_DISTANCE,
                centerX + GRUDGE_BLOCK_DISTANCE,
                centerY + GRUDGE_BLOCK_DISTANCE,
                centerZ + GRUDGE_BLOCK_DISTANCE
        );

        double maxDistanceSqr = GRUDGE_BLOCK_DISTANCE * GRUDGE_BLOCK_DISTANCE;

        List<Animal> nearbyAnimals = serverLevel.m_6443_(
                Animal.class,
                searchBox,
                candidate -> candidate.m_6084_()
                        && candidate.m_20275_(centerX, centerY, centerZ) <= maxDistanceSqr
                        && hasActiveGrudgeFor(candidate, player)
        );

        for (Animal animal : nearbyAnimals) {
            startProvokedAnimal(animal, player);
        }
    }

    /**
     * The group is fetched after the captain was possessed, so the isPossessed filter already
     * drops the captain and the count is of other animals only. Example: with 3 others the spread
     * chance is 0.45; if it hits and the amount roll asks for 3, all three are possessed, and with
     * 2 others only 2 can be.
     */
    private void tryCaptainSpread(Animal captain) {
        List<Animal> nearbyGroup = getEligibleCaptainGroup(captain);
        int nearbyPassiveCount = nearbyGroup.size();

        if (RANDOM.nextDouble() >= captainChance(nearbyPassiveCount)) {
            return;
        }

        // Shuffling makes the extras a random subset, not the first ones the query returned.
        Collections.shuffle(nearbyGroup, RANDOM);

        int extraAmount = getCaptainExtraPossessionAmount();
        int possessedExtras = 0;

        for (Animal animal : nearbyGroup) {
            if (animal == captain) {
                continue;
            }

            // Each extra goes through possessAnimal on its own, so it gets its own violent roll,
            // start point and timers.
            possessAnimal(animal);
            possessedExtras++;

            if (possessedExtras >= extraAmount) {
                return;
            }
        }
    }

    private List<Animal> getEligibleCaptainGroup(Animal captain) {
        AABB box = captain.m_20191_().m_82400_(CAPTAIN_SPREAD_RADIUS);

        // Same eligibility as the player scan, but centred on the captain and using the captain's
        // line of sight.
        return captain.m_9236_().m_6443_(
                Animal.class,
                box,
                animal -> animal.m_6084_()
                        && !animal.m_6162_()
                        && !isBlacklistedAnimal(animal)
                        && !isSafeAnimal(animal)
                        && !isPossessed(animal)
                        && !animal.getPersistentData().m_128441_(COOLDOWN_KEY)
                        && !animal.getPersistentData().m_128441_(GRUDGE_TIMER_KEY)
                        && !animal.getPersistentData().m_128471_(PROVOKED_KEY)
                        && hasSpreadLineOfSight(captain, animal)
        );
    }

    /**
     * The roll splits into three outcomes: below 0.10 gives 3 extras, 0.10 to 0.45 gives 2, and
     * the remaining 55 percent gives 1.
     */
    private int getCaptainExtraPossessionAmount() {
        double roll = RANDOM.nextDouble();

        if (roll < 0.10) {
            return CAPTAIN_MAX_EXTRA_POSSESSED;
        }

        if (roll < 0.45) {
            return 2;
        }

        return 1;
    }

    private void applyLocalCooldown(Animal centerAnimal) {
        AABB box = centerAnimal.m_20191_().m_82400_(LOCAL_COOLDOWN_RADIUS);

        // The cooldown goes on every living animal passing m_6084_ and not m_6162_, including
        // safe, possessed and captain animals. Any shorter cooldown already present is raised back
        // to the full value.
        List<Animal> localAnimals = centerAnimal.m_9236_().m_6443_(
                Animal.class,
                box,
                candidate -> candidate.m_6084_()
                        && !candidate.m_6162_()
        );

        for (Animal animal : localAnimals) {
            animal.getPersistentData().m_128405_(COOLDOWN_KEY, POSSESSION_COOLDOWN_TICKS);
        }
    }

    /**
     * Safe or blacklisted animals are skipped, so callers can pass any animal.
     */
    private void possessAnimal(Animal animal) {
        if (isBlacklistedAnimal(animal)) {
            return;
        }

        if (isSafeAnimal(animal)) {
            return;
        }

        // The grudge must go first: onLivingTick handles the provoked flag before possession and
        // returns, so leaving it set would stop the possession from ever being ticked.
        clearGrudgeAndProvokedState(animal);

        if (!animal.getPersistentData().m_128441_(ORIGINAL_STEP_HEIGHT_KEY)) {
            animal.getPersistentData().m_128350_(ORIGINAL_STEP_HEIGHT_KEY, animal.m_274421_());
        }

        // Raised step height lets the scripted velocity pushes carry the animal up blocks.
        animal.m_274367_(POSSESSED_STEP_HEIGHT);

        animal.getPersistentData().m_128379_(POSSESSED_KEY, true);
        animal.getPersistentData().m_128405_(TIMER_KEY, POSSESSION_DURATION_TICKS);
        animal.getPersistentData().m_128405_(AGE_KEY, 0);
        animal.getPersistentData().m_128405_(SNAP_TIMER_KEY, SNAP_STARE_TICKS);

        animal.getPersistentData().m_128347_(START_X_KEY, animal.m_20185_());
        animal.getPersistentData().m_128347_(START_Y_KEY, animal.m_20186_());
        animal.getPersistentData().m_128347_(START_Z_KEY, animal.m_20189_());

        // Each possession rolls the 1 percent violent chance once. All charge and flee fields are
        // reset so that nothing from an earlier possession carries over.
        animal.getPersistentData().m_128379_(VIOLENT_KEY, RANDOM.nextDouble() < rareChargeChance());
        animal.getPersistentData().m_128379_(VIOLENT_TELLING_KEY, false);
        animal.getPersistentData().m_128405_(VIOLENT_TELL_TIMER_KEY, 0);
        animal.getPersistentData().m_128379_(CHARGE_USED_KEY, false);
        animal.getPersistentData().m_128379_(CHARGING_KEY, false);
        animal.getPersistentData().m_128379_(CHARGE_DAMAGED_KEY, false);
        animal.getPersistentData().m_128379_(FLEEING_KEY, false);
        animal.getPersistentData().m_128405_(FLEE_DECISION_TIMER_KEY, 0);

        animal.m_21573_().m_26573_();
        animal.m_6858_(false);
    }

    private boolean isPossessed(Animal animal) {
        return animal.getPersistentData().m_128471_(POSSESSED_KEY);
    }

    /**
     * Order matters: the cooldown always ticks; provoked animals skip grudge and possession logic
     * entirely; then the grudge memory ticks; and only possessed animals continue on. Animals that
     * are safe or blacklisted lose provoked or possession state here on their next tick.
     */
    @SubscribeEvent
    public void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Animal animal)) {
            return;
        }

        if (animal.m_9236_().m_5776_()) {
            return;
        }

        tickAnimalCooldown(animal);

        if (animal.getPersistentData().m_128471_(PROVOKED_KEY)) {
            if (isSafeAnimal(animal) || isBlacklistedAnimal(animal)) {
                clearGrudgeAndProvokedState(animal);
                return;
            }

            tickProvokedAnimal(animal);
            return;
        }

        tickGrudgeMemory(animal);

        if (!isPossessed(animal)) {
            return;
        }

        if (isSafeAnimal(animal) || isBlacklistedAnimal(animal)) {
            clearPossession(animal, true);
            return;
        }

        tickPossessedAnimal(animal);
    }

    /**
     * Removes the key on reaching zero, so a cooldown of 1200 disappears on the 1200th tick and
     * the presence checks elsewhere mean "active".
     */
    private void tickAnimalCooldown(Animal animal) {
        if (!animal.getPersistentData().m_128441_(COOLDOWN_KEY)) {
            return;
        }

        int cooldown = animal.getPersistentData().m_128451_(COOLDOWN_KEY);
        cooldown--;

        if (cooldown <= 0) {
            animal.getPersistentData().m_128473_(COOLDOWN_KEY);
        } else {
            animal.getPersistentData().m_128405_(COOLDOWN_KEY, cooldown);
        }
    }

    /**
     * Runs on every non-provoked animal tick, whether or not it has a grudge. Both the grudge
     * player and the timer keys must exist for anything beyond the safety check to happen.
     */
    private void tickGrudgeMemory(Animal animal) {
        CompoundTag data = animal.getPersistentData();

        if (isSafeAnimal(animal) || isBlacklistedAnimal(animal)) {
            clearGrudgeAndProvokedState(animal);
            return;
        }

        if (!data.m_128403_(GRUDGE_PLAYER_KEY) || !data.m_128441_(GRUDGE_TIMER_KEY)) {
            return;
        }

        UUID rememberedPlayerId = data.m_128342_(GRUDGE_PLAYER_KEY);
        // The player is looked up by UUID in the animal's own level, so a player in another level
        // counts as absent and resets the near timer.
        Player rememberedPlayer = animal.m_9236_().m_46003_(rememberedPlayerId);
        int nearTimer = data.m_128451_(GRUDGE_NEAR_TIMER_KEY);

        if (
                rememberedPlayer != null
                        && rememberedPlayer.m_6084_()
                        && !rememberedPlayer.m_7500_()
                        && !rememberedPlayer.m_5833_()
                        && animal.m_20270_(rememberedPlayer) <= GRUDGE_NEAR_DISTANCE
        ) {
            nearTimer++;

            // Example: if the player stays within 5 blocks for 160 consecutive ticks, the animal
            // is provoked on the 160th tick. The grudge timer is not decremented on that tick
            // because of the early return.
            if (nearTimer >= GRUDGE_NEAR_REQUIRED_TICKS) {
                startProvokedAnimal(animal, rememberedPlayer);
                return;
            }
        } else {
            nearTimer = 0;
        }

        data.m_128405_(GRUDGE_NEAR_TIMER_KEY, nearTimer);

        // Counts down only while not provoked; reaching zero wipes the whole grudge, including the
        // remembered player.
        int grudgeTimer = data.m_128451_(GRUDGE_TIMER_KEY);
        grudgeTimer--;

        if (grudgeTimer <= 0) {
            clearGrudgeAndProvokedState(animal);
            return;
        }

        data.m_128405_(GRUDGE_TIMER_KEY, grudgeTimer);
    }

    private boolean hasActiveGrudgeFor(Animal animal, Player player) {
        CompoundTag data = animal.getPersistentData();

        // Every condition must hold, including a positive timer and an exact UUID match with this
        // player, so a grudge never responds to other players.
        return !isPossessed(animal)
                && !isSafeAnimal(animal)
                && !isBlacklistedAnimal(animal)
                && data.m_128403_(GRUDGE_PLAYER_KEY)
                && data.m_128441_(GRUDGE_TIMER_KEY)
                && data.m_128451_(GRUDGE_TIMER_KEY) > 0
                && data.m_128342_(GRUDGE_PLAYER_KEY).equals(player.m_20148_());
    }

    private void beginGrudgeMemory(Animal animal, UUID rememberedPlayerId) {
        CompoundTag data = animal.getPersistentData();

        // Overwrites any previous grudge target and gives a fresh random duration. The provoked
        // flags are removed here, but the health modifier is handled by the callers.
        data.m_128362_(GRUDGE_PLAYER_KEY, rememberedPlayerId);
        data.m_128405_(GRUDGE_TIMER_KEY, randomGrudgeDuration(animal));
        data.m_128405_(GRUDGE_NEAR_TIMER_KEY, 0);
        data.m_128473_(PROVOKED_KEY);
        data.m_128473_(PROVOKED_ATTACK_COOLDOWN_KEY);
    }

    private void startProvokedAnimal(Animal animal, Player rememberedPlayer) {
        // Calls without an active grudge for this player are ignored unless the animal is already
        // provoked. When it is already provoked, a repeat call resets the attack cooldown to 0 and
        // rewrites the target.
        if (!hasActiveGrudgeFor(animal, rememberedPlayer) && !animal.getPersistentData().m_128471_(PROVOKED_KEY)) {
            return;
        }

        CompoundTag data = animal.getPersistentData();

        data.m_128379_(PROVOKED_KEY, true);
        data.m_128362_(GRUDGE_PLAYER_KEY, rememberedPlayer.m_20148_());
        data.m_128405_(PROVOKED_ATTACK_COOLDOWN_KEY, 0);
        data.m_128405_(GRUDGE_NEAR_TIMER_KEY, 0);

        applyProvokedHealthBoost(animal);

        animal.m_6710_(rememberedPlayer);
        animal.m_6858_(false);
        animal.m_21573_().m_26573_();
    }

    /**
     * Every tick re-applies the boost (it returns early once present), re-targets and re-paths
     * toward the player, and checks whether to attack.
     */
    private void tickProvokedAnimal(Animal animal) {
        CompoundTag data = animal.getPersistentData();

        applyProvokedHealthBoost(animal);

        if (!data.m_128403_(GRUDGE_PLAYER_KEY)) {
            clearGrudgeAndProvokedState(animal);
            return;
        }

        Player rememberedPlayer = animal.m_9236_().m_46003_(data.m_128342_(GRUDGE_PLAYER_KEY));

        // A missing or dead player, or one passing m_7500_ or m_5833_, ends provocation but keeps
        // the grudge with a new duration.
        if (
                rememberedPlayer == null
                        || !rememberedPlayer.m_6084_()
                        || rememberedPlayer.m_7500_()
                        || rememberedPlayer.m_5833_()
        ) {
            stopProvokedAndRestartMemory(animal);
            return;
        }

        double distance = animal.m_20270_(rememberedPlayer);

        if (distance > PROVOKED_DISENGAGE_DISTANCE) {
            stopProvokedAndRestartMemory(animal);
            return;
        }

        animal.m_6710_(rememberedPlayer);
        // The path is re-issued every tick at PROVOKED_PATH_SPEED, so the route keeps following
        // the player as they move.
        animal.m_21573_().m_5624_(rememberedPlayer, PROVOKED_PATH_SPEED);
        animal.m_21563_().m_24960_(rememberedPlayer, 30.0F, 30.0F);

        int attackCooldown = data.m_128451_(PROVOKED_ATTACK_COOLDOWN_KEY);

        if (attackCooldown > 0) {
            attackCooldown--;
        }

        if (distance <= 2.5 && attackCooldown <= 0) {
            // Example: a random float of 0.4 from the animal's source gives 2.0 + 0.4 * 1.0 = 2.4
            // damage.
            float damage = PROVOKED_MIN_DAMAGE
                    + animal.m_217043_().m_188501_() * (PROVOKED_MAX_DAMAGE - PROVOKED_MIN_DAMAGE);

            rememberedPlayer.m_6469_(animal.m_269291_().m_269333_(animal), damage);
            attackCooldown = PROVOKED_ATTACK_COOLDOWN_TICKS;
        }

        data.m_128405_(PROVOKED_ATTACK_COOLDOWN_KEY, attackCooldown);
    }

    /**
     * Keeps GRUDGE_PLAYER_KEY and gives the grudge a new random duration, so lingering, hitting
     * the animal or placing blocks can provoke it again. With no remembered player, the timer is
     * removed instead.
     */
    private void stopProvokedAndRestartMemory(Animal animal) {
        CompoundTag data = animal.getPersistentData();

        removeProvokedHealthBoost(animal);
        data.m_128473_(PROVOKED_KEY);
        data.m_128473_(PROVOKED_ATTACK_COOLDOWN_KEY);
        data.m_128405_(GRUDGE_NEAR_TIMER_KEY, 0);

        if (data.m_128403_(GRUDGE_PLAYER_KEY)) {
            data.m_128405_(GRUDGE_TIMER_KEY, randomGrudgeDuration(animal));
        } else {
            data.m_128473_(GRUDGE_TIMER_KEY);
        }

        animal.m_6710_(null);
        animal.m_6858_(false);
        animal.m_21573_().m_26573_();
    }

    /**
     * Removes every grudge and provoked key plus the health modifier, and drops the target and
     * path. Possession keys are left alone; clearPossession owns those.
     */
    private void clearGrudgeAndProvokedState(Animal animal) {
        CompoundTag data = animal.getPersistentData();

        removeProvokedHealthBoost(animal);
        data.m_128473_(GRUDGE_PLAYER_KEY);
        data.m_128473_(GRUDGE_TIMER_KEY);
        data.m_128473_(GRUDGE_NEAR_TIMER_KEY);
        data.m_128473_(PROVOKED_KEY);
        data.m_128473_(PROVOKED_ATTACK_COOLDOWN_KEY);

        animal.m_6710_(null);
        animal.m_6858_(false);
        animal.m_21573_().m_26573_();
    }

    /**
     * Keeps the same health fraction across the max-health change. Example: 4 of 10 health is 0.4;
     * at a new max of 30 that gives 12. The clamp keeps the result at least 1.
     */
    private void applyProvokedHealthBoost(Animal animal) {
        AttributeInstance maxHealth = animal.m_21051_(Attributes.f_22276_);

        if (maxHealth == null || maxHealth.m_22111_(PROVOKED_HEALTH_MODIFIER_UUID) != null) {
            return;
        }

        float oldMaximum = animal.m_21233_();
        float healthPercent = oldMaximum > 0.0F ? Mth.m_14036_(animal.m_21223_() / oldMaximum, 0.0F, 1.0F) : 1.0F;

        maxHealth.m_22118_(new AttributeModifier(
                PROVOKED_HEALTH_MODIFIER_UUID,
                PROVOKED_HEALTH_MODIFIER_NAME,
                PROVOKED_HEALTH_BONUS,
                AttributeModifier.Operation.MULTIPLY_TOTAL
        ));

        float newMaximum = animal.m_21233_();
        animal.m_21153_(Mth.m_14036_(newMaximum * healthPercent, 1.0F, newMaximum));
    }

    /**
     * The reverse of apply: 12 of 30 is 0.4, so the animal is left with 4 of 10. The lower clamp
     * of 1 keeps an animal with a tiny remaining fraction from dropping to zero here.
     */
    private void removeProvokedHealthBoost(Animal animal) {
        AttributeInstance maxHealth = animal.m_21051_(Attributes.f_22276_);

        if (maxHealth == null || maxHealth.m_22111_(PROVOKED_HEALTH_MODIFIER_UUID) == null) {
            return;
        }

        float oldMaximum = animal.m_21233_();
        float healthPercent = oldMaximum > 0.0F ? Mth.m_14036_(animal.m_21223_() / oldMaximum, 0.0F, 1.0F) : 1.0F;

        maxHealth.m_22120_(PROVOKED_HEALTH_MODIFIER_UUID);

        float newMaximum = animal.m_21233_();
        animal.m_21153_(Mth.m_14036_(newMaximum * healthPercent, 1.0F, newMaximum));
    }

    private boolean hasProvokedHealthBoost(Animal animal) {
        AttributeInstance maxHealth = animal.m_21051_(Attributes.f_22276_);
        return maxHealth != null && maxHealth.m_22111_(PROVOKED_HEALTH_MODIFIER_UUID) != null;
    }

    /**
     * The bound passed is 2400 - 1200 + 1 = 1201, and the result is added to 1200, so durations
     * span 1200 to 2400 ticks.
     */
    private int randomGrudgeDuration(Animal animal) {
        return GRUDGE_MIN_TICKS + animal.m_217043_().m_188503_(GRUDGE_MAX_TICKS - GRUDGE_MIN_TICKS + 1);
    }

    /**
     * While fleeing, the possession timer and age are frozen, because tickFleeing has its own
     * timer. Example: a flee that starts with 10 ticks of possession left still runs its full 300
     * ticks.
     */
    private void tickPossessedAnimal(Animal animal) {
        if (!animal.m_6084_()) {
            clearPossession(animal, true);
            return;
        }

        if (animal.getPersistentData().m_128471_(FLEEING_KEY)) {
            tickFleeing(animal);
            return;
        }

        int timer = animal.getPersistentData().m_128451_(TIMER_KEY);
        int age = animal.getPersistentData().m_128451_(AGE_KEY);

        timer--;
        age++;

        // The possession ends with a cooldown when the timer runs out, even if a tell or charge
        // was under way.
        if (timer <= 0) {
            clearPossession(animal, true);
            return;
        }

        animal.getPersistentData().m_128405_(TIMER_KEY, timer);
        animal.getPersistentData().m_128405_(AGE_KEY, age);

        // The nearest player within STARE_RADIUS is chosen again every tick, so the stare,
        // backpedal, tell and charge can switch between players.
        Player nearestPlayer = animal.m_9236_().m_45930_(animal, STARE_RADIUS);

        if (nearestPlayer == null || nearestPlayer.m_5833_()) {
            animal.m_21573_().m_26573_();
            slowDownAnimal(animal);
            return;
        }

        if (!hasPossessionLineOfSight(animal, nearestPlayer)) {
            animal.m_21573_().m_26573_();
            slowDownAnimal(animal);
            return;
        }

        if (tickSnapStare(animal, nearestPlayer)) {
            return;
        }

        if (animal.getPersistentData().m_128471_(CHARGING_KEY)) {
            tickCharging(animal, nearestPlayer);
            return;
        }

        if (animal.getPersistentData().m_128471_(VIOLENT_TELLING_KEY)) {
            tickViolentTell(animal, nearestPlayer);
            return;
        }

        // An animal pushed or dragged 15 blocks horizontally from where it was possessed gives up
        // staring and flees, whether or not it is violent.
        if (hasMovedTooFarFromStart(animal)) {
            startFleeing(animal, nearestPlayer);
            return;
        }

        tickNormalPossession(animal, nearestPlayer, age);
    }

    /**
     * Returns true while the stare is running, so the caller skips all other behaviour. Horizontal
     * velocity is zeroed and vertical velocity is cut to a quarter each tick.
     */
    private boolean tickSnapStare(Animal animal, Player player) {
        int snapTimer = animal.getPersistentData().m_128451_(SNAP_TIMER_KEY);

        if (snapTimer <= 0) {
            return false;
        }

        snapTimer--;
        animal.getPersistentData().m_128405_(SNAP_TIMER_KEY, snapTimer);

        animal.m_21573_().m_26573_();
        animal.m_6858_(false);
        animal.m_20334_(0.0, animal.m_20184_().f_82480_ * 0.25, 0.0);
        animal.f_19812_ = true;

        forceLookAtPlayer(animal, player, false);

        return true;
    }

    private boolean hasMovedTooFarFromStart(Animal animal) {
        double startX = animal.getPersistentData().m_128459_(START_X_KEY);
        double startZ = animal.getPersistentData().m_128459_(START_Z_KEY);

        double dx = animal.m_20185_() - startX;
        double dz = animal.m_20189_() - startZ;

        // Compared squared: 15 becomes 225. Example: dx 9 and dz 12 give 81 + 144 = 225, which is
        // enough to trigger.
        return dx * dx + dz * dz >= MAX_DISTANCE_FROM_START * MAX_DISTANCE_FROM_START;
    }

    /**
     * Navigation and jumping are reset every tick so that vanilla AI cannot move the animal, and
     * the look is forced with jitter.
     */
    private void tickNormalPossession(Animal animal, Player player, int age) {
        animal.m_21573_().m_26573_();
        animal.m_6858_(false);

        forceLookAtPlayer(animal, player, true);

        double distance = animal.m_20270_(player);

        boolean isViolent = animal.getPersistentData().m_128471_(VIOLENT_KEY);
        boolean chargeUsed = animal.getPersistentData().m_128471_(CHARGE_USED_KEY);

        // The violent branch runs only once before the tell starts. Within 10 blocks it starts the
        // tell. At 20 blocks or more it counts consecutive ticks toward a flee after 160. Anywhere
        // in between resets that count.
        if (isViolent && !chargeUsed && age >= CHARGE_ARM_TIME_TICKS) {
            if (distance <= CHARGE_DECISION_DISTANCE) {
                startViolentTell(animal);
                return;
            }

            if (distance >= FLEE_DECISION_DISTANCE) {
                int fleeDecisionTimer = animal.getPersistentData().m_128451_(FLEE_DECISION_TIMER_KEY);
                fleeDecisionTimer++;

                animal.getPersistentData().m_128405_(FLEE_DECISION_TIMER_KEY, fleeDecisionTimer);

                if (fleeDecisionTimer >= FLEE_DECISION_DELAY_TICKS) {
                    startFleeing(animal, player);
                    return;
                }
            } else {
                animal.getPersistentData().m_128405_(FLEE_DECISION_TIMER_KEY, 0);
            }
        }

        // The movement step still runs after the flee counter is bumped, so a violent animal that
        // is waiting out its decision keeps backpedalling or jittering.
        if (distance <= TOO_CLOSE_DISTANCE) {
            backpedalFromPlayer(animal, player, distance);
            return;
        }

        jitterInPlace(animal, player);
    }

    private void startViolentTell(Animal animal) {
        animal.getPersistentData().m_128379_(VIOLENT_TELLING_KEY, true);
        animal.getPersistentData().m_128405_(VIOLENT_TELL_TIMER_KEY, VIOLENT_TELL_TICKS);
        // Marked used at the start of the tell, so even a tell that ends in a flee uses up this
        // possession's single charge.
        animal.getPersistentData().m_128379_(CHARGE_USED_KEY, true);

        animal.m_21573_().m_26573_();
        animal.m_6858_(false);
    }

    /**
     * Freezes the animal for the tell, cutting vertical velocity to 0.2 of its value. A player at
     * 20 blocks or more triggers an early flee. When the timer ends, the animal charges if the
     * player is within 10 blocks and flees otherwise.
     */
    private void tickViolentTell(Animal animal, Player player) {
        int tellTimer = animal.getPersistentData().m_128451_(VIOLENT_TELL_TIMER_KEY);
        tellTimer--;

        animal.getPersistentData().m_128405_(VIOLENT_TELL_TIMER_KEY, tellTimer);

        animal.m_21573_().m_26573_();
        animal.m_6858_(false);
        animal.m_20334_(0.0, animal.m_20184_().f_82480_ * 0.2, 0.0);
        animal.f_19812_ = true;

        forceLookAtPlayer(animal, player, false);

        double distance = animal.m_20270_(player);

        if (distance >= FLEE_DECISION_DISTANCE) {
            startFleeing(animal, player);
            return;
        }

        if (tellTimer <= 0) {
            if (distance <= CHARGE_DECISION_DISTANCE) {
                startCharge(animal);
            } else {
                startFleeing(animal, player);
            }
        }
    }

    /**
     * The yaw is the angle from Mth.m_14136_(dz, dx), converted from radians to degrees, minus 90.
     * The same value is written into every rotation field and setter used here so that they all
     * agree. With jitter on, the target moves by up to 0.175 in X and Z and up to 0.08 in Y.
     */
    private void forceLookAtPlayer(Animal animal, Player player, boolean jitter) {
        double targetX = player.m_20185_();
        double targetY = player.m_20188_();
        double targetZ = player.m_20189_();

        if (jitter) {
            targetX += (RANDOM.nextDouble() - 0.5) * 0.35;
            targetY += (RANDOM.nextDouble() - 0.5) * 0.16;
            targetZ += (RANDOM.nextDouble() - 0.5) * 0.35;
        }

        double dx = targetX - animal.m_20185_();
        double dz = targetZ - animal.m_20189_();
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0F;

        animal.m_146922_(yaw);
        animal.f_19859_ = yaw;
        animal.f_20883_ = yaw;
        animal.f_20884_ = yaw;
        animal.m_5616_(yaw);
        animal.f_20886_ = yaw;
        animal.m_21563_().m_24950_(targetX, targetY, targetZ, 90.0F, 90.0F);
    }

    private void backpedalFromPlayer(Animal animal, Player player, double distance) {
        Vec3 away = animal.m_20182_().m_82546_(player.m_20182_());

        // Returns without moving when the animal and player nearly share a horizontal position,
        // because normalising that offset would have no direction.
        if (away.m_165925_() < 0.001) {
            return;
        }

        Vec3 horizontalAway = new Vec3(away.f_82479_, 0.0, away.f_82481_).m_82541_();

        double distanceError = TOO_CLOSE_DISTANCE - distance;
        double speed = MIN_BACKPEDAL_SPEED + distanceError * 0.06;
        speed = Mth.m_14008_(speed, MIN_BACKPEDAL_SPEED, MAX_BACKPEDAL_SPEED);

        if (distance <= 4.5) {
            speed = EMERGENCY_BACKPEDAL_SPEED;
        }

        // Side jitter is scaled to 0.35 of its size here, so sideways wobble is small compared
        // with the retreat speed.
        Vec3 jitter = getSideJitter(animal, player).m_82490_(0.35);
        Vec3 motion = horizontalAway.m_82490_(speed).m_82549_(jitter);

        animal.m_20334_(motion.f_82479_, animal.m_20184_().f_82480_, motion.f_82481_);
        animal.f_19812_ = true;

        forceLookAtPlayer(animal, player, true);
    }

    private void jitterInPlace(Animal animal, Player player) {
        // Only acts when m_20096_ is true; otherwise the animal keeps whatever velocity it has.
        if (!animal.m_20096_()) {
            return;
        }

        Vec3 sideJitter = getSideJitter(animal, player);

        animal.m_20334_(sideJitter.f_82479_, animal.m_20184_().f_82480_, sideJitter.f_82481_);
        animal.f_19812_ = true;

        forceLookAtPlayer(animal, player, true);
    }

    private Vec3 getSideJitter(Animal animal, Player player) {
        Vec3 toPlayer = player.m_20182_().m_82546_(animal.m_20182_());

        if (toPlayer.m_165925_() < 0.001) {
            return Vec3.f_82478_;
        }

        // The side vector is the horizontal forward vector rotated 90 degrees. Its sign is picked
        // at random each call, so the animal shuffles left and right while facing the player.
        Vec3 forward = new Vec3(toPlayer.f_82479_, 0.0, toPlayer.f_82481_).m_82541_();
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_).m_82541_();

        double sideAmount = (RANDOM.nextBoolean() ? 1.0 : -1.0) * JITTER_STRENGTH;
        double forwardBackAmount = (RANDOM.nextDouble() - 0.5) * JITTER_STRENGTH;

        return side.m_82490_(sideAmount).m_82549_(forward.m_82490_(forwardBackAmount));
    }

    /**
     * Each call keeps 35 percent of horizontal velocity, so three calls in a row leave about 4
     * percent of it.
     */
    private void slowDownAnimal(Animal animal) {
        animal.m_20334_(
                animal.m_20184_().f_82479_ * 0.35,
                animal.m_20184_().f_82480_,
                animal.m_20184_().f_82481_ * 0.35
        );
    }

    private void startCharge(Animal animal) {
        animal.getPersistentData().m_128379_(VIOLENT_TELLING_KEY, false);
        animal.getPersistentData().m_128379_(CHARGING_KEY, true);
        animal.getPersistentData().m_128379_(CHARGE_DAMAGED_KEY, false);
        animal.getPersistentData().m_128405_(CHARGE_TIMER_KEY, CHARGE_DURATION_TICKS);

        animal.m_21573_().m_26573_();
        // Unlike the tell, the charge sets m_6858_ to true.
        animal.m_6858_(true);
    }

    /**
     * Velocity is re-aimed every tick at the current nearest player. The first tick within 3.4
     * blocks deals the hit and switches straight to fleeing; otherwise the flee starts when the 32
     * ticks run out.
     */
    private void tickCharging(Animal animal, Player player) {
        int chargeTimer = animal.getPersistentData().m_128451_(CHARGE_TIMER_KEY);
        chargeTimer--;

        animal.getPersistentData().m_128405_(CHARGE_TIMER_KEY, chargeTimer);

        forceLookAtPlayer(animal, player, false);

        Vec3 toward = player.m_20182_().m_82546_(animal.m_20182_());

        if (toward.m_165925_() > 0.001) {
            Vec3 horizontalToward = new Vec3(toward.f_82479_, 0.0, toward.f_82481_).m_82541_();

            animal.m_20334_(
                    horizontalToward.f_82479_ * CHARGE_SPEED,
                    animal.m_20184_().f_82480_,
                    horizontalToward.f_82481_ * CHARGE_SPEED
            );

            animal.f_19812_ = true;
        }

        boolean hasDamaged = animal.getPersistentData().m_128471_(CHARGE_DAMAGED_KEY);

        if (!hasDamaged && animal.m_20270_(player) <= 3.4) {
            dealChargeDamage(animal, player);

            animal.getPersistentData().m_128379_(CHARGE_DAMAGED_KEY, true);
            startFleeing(animal, player);
            return;
        }

        if (chargeTimer <= 0) {
            startFleeing(animal, player);
        }
    }

    private void dealChargeDamage(Animal animal, Player player) {
        // Resets player.f_19802_ to 0 before the hurt call, then calls m_147240_ with 0.7 and the
        // animal-minus-player X and Z offset.
        player.f_19802_ = 0;

        boolean damaged = player.m_6469_(
                animal.m_269291_().m_269333_(animal),
                CHARGE_DAMAGE
        );

        // If the hit was rejected, still take the health away (never below one heart half)
        if (!damaged && !player.m_7500_() && !player.m_5833_()) {
            // Example: a player on 4 health drops to max(1, 4 - 6) = 1.
            float newHealth = Math.max(1.0F, player.m_21223_() - CHARGE_DAMAGE);
            player.m_21153_(newHealth);
        }

        player.m_147240_(0.7, animal.m_20185_() - player.m_20185_(), animal.m_20189_() - player.m_20189_());
    }

    /**
     * Possession stays active; the next tickPossessedAnimal sees FLEEING_KEY and hands every later
     * tick to tickFleeing until the flee timer ends.
     */
    private void startFleeing(Animal animal, Player player) {
        animal.getPersistentData().m_128379_(VIOLENT_TELLING_KEY, false);
        animal.getPersistentData().m_128379_(CHARGING_KEY, false);
        animal.getPersistentData().m_128379_(FLEEING_KEY, true);
        animal.getPersistentData().m_128405_(FLEE_TIMER_KEY, FLEE_DURATION_TICKS);
        animal.getPersistentData().m_128362_(FLEE_PLAYER_KEY, player.m_20148_());

        animal.m_6858_(true);
    }

    private void tickFleeing(Animal animal) {
        CompoundTag data = animal.getPersistentData();

        int fleeTimer = data.m_128451_(FLEE_TIMER_KEY);
        fleeTimer--;

        // The player UUID is read before clearPossession, because clearPossession removes
        // FLEE_PLAYER_KEY. The possession ends with a cooldown and is followed by a grudge against
        // that player.
        if (fleeTimer <= 0) {
            UUID rememberedPlayer = null;

            if (data.m_128403_(FLEE_PLAYER_KEY)) {
                rememberedPlayer = data.m_128342_(FLEE_PLAYER_KEY);
            }

            clearPossession(animal, true);

            if (rememberedPlayer != null) {
                beginGrudgeMemory(animal, rememberedPlayer);
            }

            return;
        }

        data.m_128405_(FLEE_TIMER_KEY, fleeTimer);

        Player player = null;

        if (data.m_128403_(FLEE_PLAYER_KEY)) {
            player = animal.m_9236_().m_46003_(data.m_128342_(FLEE_PLAYER_KEY));
        }

        // A fled-from player who is not in the animal's level only slows the animal down; the flee
        // timer keeps counting.
        if (player == null) {
            slowDownAnimal(animal);
            return;
        }

        Vec3 away = animal.m_20182_().m_82546_(player.m_20182_());

        if (away.m_165925_() > 0.001) {
            Vec3 horizontalAway = new Vec3(away.f_82479_, 0.0, away.f_82481_).m_82541_();

            faceFleeDirection(animal, horizontalAway);

            animal.m_6858_(true);
            animal.m_20334_(
                    horizontalAway.f_82479_ * FLEE_SPEED,
                    animal.m_20184_().f_82480_,
                    horizontalAway.f_82481_ * FLEE_SPEED
            );

            animal.f_19812_ = true;
        }
    }

    private void faceFleeDirection(Animal animal, Vec3 fleeDirection) {
        // Uses the same yaw formula as forceLookAtPlayer, but from the flee direction. The look
        // target is 4 blocks ahead along that direction at the animal's own m_20188_ height.
        float yaw = (float) (Mth.m_14136_(fleeDirection.f_82481_, fleeDirection.f_82479_) * (180.0 / Math.PI)) - 90.0F;

        animal.m_146922_(yaw);
        animal.f_19859_ = yaw;
        animal.f_20883_ = yaw;
        animal.f_20884_ = yaw;
        animal.m_5616_(yaw);
        animal.f_20886_ = yaw;

        animal.m_21563_().m_24950_(
                animal.m_20185_() + fleeDirection.f_82479_ * 4.0,
                animal.m_20188_(),
                animal.m_20189_() + fleeDirection.f_82481_ * 4.0,
                90.0F,
                90.0F
        );
    }

    /**
     * Restores the saved step height first, then removes every possession, violent and flee key.
     * Grudge keys are untouched, so callers that need both cleared also call
     * clearGrudgeAndProvokedState.
     */
    private void clearPossession(Animal animal, boolean addCooldown) {
        if (animal.getPersistentData().m_128441_(ORIGINAL_STEP_HEIGHT_KEY)) {
            animal.m_274367_(animal.getPersistentData().m_128457_(ORIGINAL_STEP_HEIGHT_KEY));
            animal.getPersistentData().m_128473_(ORIGINAL_STEP_HEIGHT_KEY);
        }

        animal.getPersistentData().m_128473_(POSSESSED_KEY);
        animal.getPersistentData().m_128473_(TIMER_KEY);
        animal.getPersistentData().m_128473_(AGE_KEY);
        animal.getPersistentData().m_128473_(SNAP_TIMER_KEY);
        animal.getPersistentData().m_128473_(START_X_KEY);
        animal.getPersistentData().m_128473_(START_Y_KEY);
        animal.getPersistentData().m_128473_(START_Z_KEY);

        animal.getPersistentData().m_128473_(VIOLENT_KEY);
        animal.getPersistentData().m_128473_(VIOLENT_TELLING_KEY);
        animal.getPersistentData().m_128473_(VIOLENT_TELL_TIMER_KEY);
        animal.getPersistentData().m_128473_(CHARGE_USED_KEY);
        animal.getPersistentData().m_128473_(CHARGING_KEY);
        animal.getPersistentData().m_128473_(CHARGE_TIMER_KEY);
        animal.getPersistentData().m_128473_(CHARGE_DAMAGED_KEY);

        animal.getPersistentData().m_128473_(FLEEING_KEY);
        animal.getPersistentData().m_128473_(FLEE_TIMER_KEY);
        animal.getPersistentData().m_128473_(FLEE_DECISION_TIMER_KEY);
        animal.getPersistentData().m_128473_(FLEE_PLAYER_KEY);

        if (addCooldown) {
            animal.getPersistentData().m_128405_(COOLDOWN_KEY, POSSESSION_COOLDOWN_TICKS);
        }

        animal.m_6858_(false);
        animal.m_21573_().m_26573_();
    }

    /**
     * Multiplies the base chance by each factor that applies, with the tag multipliers mutually
     * exclusive, and caps the result at 0.05. Example: night, m_46470_ and tqh_quiet_hours give
     * 0.005 * 1.75 * 1.6 * 3 = 0.042, so these factors together stay below the cap.
     */
    private static double singlePossessionChance(ServerPlayer player) {
        double chance = 0.005;

        if (isNight(player)) {
            chance *= 1.75;
        }

        if (player.m_9236_().m_46470_()) {
            chance *= 1.6;
        }

        // If these tags are absent, they do nothing.
        if (player.m_19880_().contains("tqh_quiet_hours")) {
            chance *= 3.0;
        } else if (player.m_19880_().contains("tqh_post_quiet")) {
            chance *= 2.0;
        }

        return Math.min(chance, 0.05);
    }

    private static boolean isNight(ServerPlayer player) {
        // Takes the level's m_46468_ modulo 24000. Example: 37000 becomes 13000, which falls
        // inside the inclusive 13000 to 23000 window.
        long dayTime = player.m_9236_().m_46468_() % 24000L;
        return dayTime >= 13000L && dayTime <= 23000L;
    }

    private static double rareChargeChance() {
        return 0.01;
    }

    /**
     * The count excludes the captain. Zero or one other gives no spread, exactly two gives 0.50,
     * and the chance then falls with larger groups down to 0.10 at eight or more.
     */
    private static double captainChance(int nearbyPassiveCount) {
        if (nearbyPassiveCount <= 1) {
            return 0.0;
        }

        if (nearbyPassiveCount <= 2) {
            return 0.50;
        }

        if (nearbyPassiveCount == 3) {
            return 0.45;
        }

        if (nearbyPassiveCount == 4) {
            return 0.35;
        }

        if (nearbyPassiveCount == 5) {
            return 0.25;
        }

        if (nearbyPassiveCount <= 7) {
            return 0.15;
        }

        return 0.10;
    }

    /**
     * onServerTick compares its counter against this value, so each player is rolled once every
     * 120 server ticks.
     */
    private static int scanEveryTicks() {
        return 120;
    }
}
