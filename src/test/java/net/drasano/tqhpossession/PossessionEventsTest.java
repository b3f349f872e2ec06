/*
 * Tests the animal possession behaviour end to end. Each test builds a fresh MinecraftServer,
 * which loads the mod and empties the event bus, then summons animals around the player at the
 * origin and types console words through server.run. Results are read back from the animals'
 * persistent data, health and targets, and from the player's chat. Time passes only through tick
 * or tickUntil, which drive server ticks one by one, so every timing assertion counts ticks
 * exactly. Words such as feed, hit and breed name animals by their 1-based summon order.
 */
package net.drasano.tqhpossession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each test starts the mod through the stand-in server, as the game loads it, and plays through its console. */
class PossessionEventsTest {
    /**
     * Persistent-data keys the tests read and set on animals. If the mod writes a flag under
     * another name, it reads back here as 0, false or no UUID, because the tag getters answer
     * those for absent keys.
     */
    private static final String POSSESSED = "tqh_possessed";
    private static final String COOLDOWN = "tqh_possession_cooldown";
    private static final String GRUDGE_PLAYER = "tqh_grudge_player";
    private static final String GRUDGE_TIMER = "tqh_grudge_timer";
    private static final String PROVOKED = "tqh_provoked";
    private static final String FLEEING = "tqh_possession_fleeing";

    private MinecraftServer server;
    private ServerPlayer player;

    /**
     * A new server per test gives every test its own player at the origin and an empty herd. The
     * constructor also empties the event bus, so handlers from an earlier test's mod instance
     * never fire.
     */
    @BeforeEach
    void startServer() throws Exception {
        server = new MinecraftServer();
        player = server.player;
    }

    private Animal summon(String id, double x, double z) {
        // Every animal stands at height 64, the player's height. The last entry of server.animals
        // is the one just added, because summon appends on success; an unknown id adds nothing, so
        // this would return an older animal, or throw on an empty list.
        server.run("summon minecraft:" + id + " " + x + " 64 " + z);
        return server.animals.get(server.animals.size() - 1);
    }

    /** Runs a command as the player and answers the last message the player received. */
    private String command(String command) {
        // A slash line answers an empty string on success and the dispatcher's message on failure,
        // so any rejected command fails the test here. The answer is the last chat line, which is
        // an older message when the command sends none.
        assertEquals("", server.run("/" + command));
        return player.chat.get(player.chat.size() - 1);
    }

    private void tick(int ticks) {
        server.run("tick " + ticks);
    }

    private void tickUntil(int maxTicks, BooleanSupplier done) {
        // The condition is checked before each tick, so the loop stops on the first tick where it
        // holds. The assertion after the loop fails the test if it never held within maxTicks.
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) {
            server.tick();
        }
        assertTrue(done.getAsBoolean());
    }

    private static CompoundTag data(Animal animal) {
        return animal.getPersistentData();
    }

    private static boolean is(Animal animal, String flag) {
        // An absent flag reads as false, so a flag never set and one set to false look the same.
        return data(animal).m_128471_(flag);
    }

    private void assertGrudgeAgainstPlayer(Animal animal) {
        assertEquals(player.m_20148_(), data(animal).m_128342_(GRUDGE_PLAYER));
        // Any timer from 1200 to 2400 ticks passes, so the check does not depend on the exact
        // start value or on the ticks passed since the grudge began.
        int timer = data(animal).m_128451_(GRUDGE_TIMER);
        assertTrue(timer >= 1200 && timer <= 2400, "grudge timer " + timer);
    }

    @Test
    void loadingConstructsTheModNamedInModsTomlAndRegistersItsCommand() throws Exception {
        // Exactly one mod is loaded, and the stats command returns 1, the int its handler gives
        // back through the dispatcher.
        assertEquals(1, server.mods.size());
        assertInstanceOf(TQHAnimalPossession.class, server.mods.get(0));
        assertEquals(1, server.command("tqhpossession stats"));
    }

    @Test
    void forcePossessesTheNearestEligibleAdultOrSaysNoneIsNear() throws Exception {
        // The cow at 3 blocks is nearer than the pig at 8, so only the cow is possessed.
        Animal cow = summon("cow", 3, 0);
        Animal pig = summon("pig", 8, 0);

        assertEquals("Forced possession on nearest animal: minecraft:cow", command("tqhpossession force"));
        assertTrue(is(cow, POSSESSED));
        assertFalse(is(pig, POSSESSED));

        // After the move both animals are over 130 blocks away, so force finds none, returns 0 and
        // reports the failure in chat.
        server.run("tp 100 64 100");
        assertEquals(0, server.command("tqhpossession force"));
        assertEquals("No eligible animal nearby.", player.chat.get(player.chat.size() - 1));
    }

    @Test
    void clearRemovesEveryStateWithin42BlocksAndCountsTheAnimals() {
        // Each state is set by standing 3 blocks from the animal it should land on, so the
        // nearest-animal commands pick it: a grudged cow at x 3, a provoked one at 33 from x 30, a
        // possessed one at -33 from x -30, and a far one at -83 from x -80.
        Animal grudged = summon("cow", 3, 0);
        command("tqhpossession grudge");
        server.run("tp 30 64 0");
        Animal provoked = summon("cow", 33, 0);
        command("tqhpossession provoke");
        server.run("tp -30 64 0");
        Animal possessed = summon("cow", -33, 0);
        command("tqhpossession force");
        server.run("tp -80 64 0");
        Animal far = summon("cow", -83, 0);
        command("tqhpossession force");
        server.run("tp 0 64 0");
        // Back at the origin the stateful cows lie 3, 33, 33 and 83 blocks away, and a cow with no
        // state stands at 5. The count of 3 covers only the stateful cows within 42 blocks,
        // leaving out both the plain cow and the one at 83.
        summon("cow", 0, 5);

        assertEquals("Cleared possession, grudge, and aggression from nearby animals: 3", command("tqhpossession clear"));
        assertFalse(data(grudged).m_128403_(GRUDGE_PLAYER));
        assertFalse(is(provoked, PROVOKED));
        // Clearing the provocation also undoes the tripled maximum health, returning it to a cow's
        // 10.
        assertEquals(10.0F, provoked.m_21233_());
        assertFalse(is(possessed, POSSESSED));
        assertTrue(is(far, POSSESSED));
    }

    @Test
    void statsCountsAMixedHerd() {
        // The herd is a grudged cow at 2, a cow possessed from x 27, a cow at -3 made safe with
        // wheat, a bee, a baby bred from the grudged cow, and a cow at (0,-10) with a block at
        // (0,65,-5) between it and the player. The baby makes six in all.
        summon("cow", 2, 0);
        command("tqhpossession grudge");
        server.run("tp 27 64 0");
        summon("cow", 25, 0);
        command("tqhpossession force");
        server.run("tp 0 64 0");
        summon("cow", -3, 0);
        server.run("hold minecraft:wheat");
        server.run("feed 3");
        summon("bee", 0, 3);
        server.run("breed 1 1");
        summon("cow", 0, -10);
        server.run("place 0 65 -5");

        assertEquals("TQH Possession Stats — total: 6, eligible: 1, possessed: 1, safe: 1, blacklisted: 1, cooldown: 1,"
                + " grudged: 1, provoked: 0, no line of sight: 1", command("tqhpossession stats"));
    }

    @Test
    void grudgeStartsGrudgeMemoryOnTheNearestAnimal() {
        Animal cow = summon("cow", 3, 0);

        assertEquals("Started grudge memory on nearest animal: minecraft:cow", command("tqhpossession grudge"));
        assertGrudgeAgainstPlayer(cow);
        // A grudge alone does not provoke.
        assertFalse(is(cow, PROVOKED));
    }

    @Test
    void provokeTriplesMaximumHealthAndTargetsThePlayer() {
        Animal cow = summon("cow", 3, 0);

        // Provoking scales both values, so 10 of 10 becomes 30 of 30, and the cow takes the player
        // as its target.
        assertEquals("Provoked nearest animal: minecraft:cow", command("tqhpossession provoke"));
        assertTrue(is(cow, PROVOKED));
        assertEquals(30.0F, cow.m_21233_());
        assertEquals(30.0F, cow.m_21223_());
        assertSame(player, cow.target);
    }

    @Test
    void serverTicksNaturallyPossessAnAnimalNearThePlayerAndStampCooldown() {
        Animal cow = summon("cow", 3, 0);
        // Thunder and the player tag are set before ticking. The large bound allows the natural
        // trigger many ticks, and the loop stops as soon as the cow is possessed; at that point it
        // must also carry a cooldown.
        server.level.thundering = true;
        player.m_19880_().add("tqh_quiet_hours");

        tickUntil(200_000, () -> is(cow, POSSESSED));
        assertTrue(data(cow).m_128441_(COOLDOWN));
    }

    @Test
    void possessedAnimalStaresBacksAwayFleesFarFromStartAndEndsWithCooldown() {
        Animal cow = summon("cow", 3, 0);
        command("tqhpossession force");
        // Clearing the violent flag after forcing sends this run down the non-violent path,
        // whatever force chose.
        data(cow).m_128379_("tqh_possession_violent", false);

        // For the first 12 ticks the cow stays at x 3 and looks toward the player. After 20 more
        // ticks it has backed past x 5, away from the player at the origin.
        tick(12);
        assertEquals(3.0, cow.m_20185_());
        assertEquals(player.m_20188_(), cow.m_21563_().wanted.f_82480_);
        tick(20);
        assertTrue(cow.m_20185_() > 5.0);

        // 1200 - 32 brings the total to 1200 ticks since forcing. The cooldown still reads its
        // full 1200, so no countdown tick has run since it was stamped.
        tick(1200 - 32);
        assertFalse(is(cow, POSSESSED));
        assertEquals(1200, data(cow).m_128451_(COOLDOWN));

        // Force possesses the cow again even though its cooldown is 1200.
        command("tqhpossession force");
        data(cow).m_128379_("tqh_possession_violent", false);
        double startX = cow.m_20185_();
        // Each tick the player is placed 3 blocks behind the cow on its -x side, so backing away
        // never opens a gap. Within 400 ticks the cow must start fleeing, and by then it is at
        // least 14 blocks in +x from where this round began.
        for (int i = 0; i < 400 && !is(cow, FLEEING); i++) {
            player.setPos(cow.m_20185_() - 3, 64, cow.m_20189_());
            server.tick();
        }
        assertTrue(is(cow, FLEEING));
        assertTrue(cow.m_20185_() - startX >= 14.0);
    }

    @Test
    void violentPossessionTellsChargesHitsThenFleesAndHoldsAGrudge() {
        Animal cow = summon("cow", 5, 0);
        command("tqhpossession force");
        data(cow).m_128379_("tqh_possession_violent", true);

        // The cow first shows a tell and stays at the x where the tell flag appeared for 5 ticks.
        // It then starts charging within 20 ticks.
        tickUntil(200, () -> is(cow, "tqh_possession_violent_telling"));
        double tellX = cow.m_20185_();
        tick(5);
        assertEquals(tellX, cow.m_20185_());
        tickUntil(20, () -> is(cow, "tqh_possession_charging"));
        // The first hit drops the player's health below 20, to exactly 14, and the cow is then
        // fleeing.
        tickUntil(20, () -> player.m_21223_() < 20.0F);
        assertEquals(14.0F, player.m_21223_());
        assertTrue(is(cow, FLEEING));

        // 300 ticks later the possession is over and the cow holds a grudge against the player it
        // hit.
        tick(300);
        assertFalse(is(cow, POSSESSED));
        assertGrudgeAgainstPlayer(cow);
    }

    @Test
    void grudgeProvokesAfter160NearTicksInARowAndExpires() {
        Animal forgetting = summon("cow", 6, 0);
        command("tqhpossession grudge");
        // A grudge left alone for 2400 ticks, the top of the timer range, is gone.
        tick(2400);
        assertFalse(data(forgetting).m_128403_(GRUDGE_PLAYER));

        // The new cow at 3 blocks is nearer than the one at 6, so it gets the grudge.
        Animal cow = summon("cow", 0, 3);
        command("tqhpossession grudge");
        tick(100);
        // Stepping to (0,64,-10) for one tick puts the player 13 blocks from the cow and breaks
        // the run. The 100 near ticks before it no longer count, so 159 ticks after returning
        // still leave the cow calm and the 160th provokes it.
        server.run("tp 0 64 -10");
        tick(1);
        server.run("tp 0 64 0");
        tick(159);
        assertFalse(is(cow, PROVOKED));
        tick(1);
        assertTrue(is(cow, PROVOKED));
    }

    @Test
    void provokedAnimalChasesAndHitsEvery30TicksAndDisengagesPast30Blocks() {
        Animal cow = summon("cow", 10, 0);
        command("tqhpossession provoke");

        // Starting 10 blocks away, the cow reaches and hits the player within 100 ticks, costing 2
        // to 3 health. Then 29 ticks pass with no damage, and the 30th brings the next hit.
        tickUntil(100, () -> player.m_21223_() < 20.0F);
        float afterFirstHit = player.m_21223_();
        assertTrue(afterFirstHit >= 17.0F && afterFirstHit <= 18.0F, "health " + afterFirstHit);
        tick(29);
        assertEquals(afterFirstHit, player.m_21223_());
        tick(1);
        assertTrue(player.m_21223_() < afterFirstHit);

        // About 90 blocks away the player is past 30, and a single tick undoes everything provoke
        // set: the flag, the tripled health and the target. A grudge is left in their place.
        server.run("tp 100 64 0");
        tick(1);
        assertFalse(is(cow, PROVOKED));
        assertEquals(10.0F, cow.m_21233_());
        assertNull(cow.target);
        assertGrudgeAgainstPlayer(cow);
    }

    @Test
    void feedingMakesAnAnimalSafeButAPossessedOneRefusesFood() {
        Animal fed = summon("cow", 3, 0);
        command("tqhpossession grudge");
        server.run("hold minecraft:wheat");

        // Wheat is eaten, and the grudged cow becomes safe and loses its grudge.
        assertEquals("It eats minecraft:wheat", server.run("feed 1"));
        assertTrue(is(fed, "tqh_safe_animal"));
        assertFalse(data(fed).m_128403_(GRUDGE_PLAYER));

        Animal possessed = summon("cow", 0, 3);
        // A possessed cow cancels the interaction with result FAIL, so no food is eaten and it
        // stays possessed.
        command("tqhpossession force");
        assertEquals("Cancelled: FAIL", server.run("feed 2"));
        assertTrue(is(possessed, POSSESSED));
    }

    @Test
    void aBabyOfASafeParentIsSafe() {
        summon("cow", 3, 0);
        server.run("hold minecraft:wheat");
        server.run("feed 1");
        summon("cow", 5, 0);

        // breed takes the parent first and the partner second, and each baby gets the next index.
        // Index 2, the third animal, comes from unsafe cow #2 and safe cow #1 and is safe, so one
        // safe parent is enough. Index 3, bred from #2 with itself, is not safe.
        server.run("breed 2 1");
        server.run("breed 2 2");
        assertTrue(is(server.animals.get(2), "tqh_safe_animal"));
        assertFalse(is(server.animals.get(3), "tqh_safe_animal"));
    }

    @Test
    void hittingAnAnimalProvokesItOnlyWithAGrudgeAgainstThatPlayer() {
        Animal grudged = summon("cow", 3, 0);
        command("tqhpossession grudge");
        Animal plain = summon("cow", 0, 3);

        // Hitting a cow with no grudge takes 1 health, from 10 to 9, and does not provoke it.
        server.run("hit 2");
        assertFalse(is(plain, PROVOKED));
        assertEquals(9.0F, plain.m_21223_());
        server.run("hit 1");
        assertTrue(is(grudged, PROVOKED));
    }

    @Test
    void placingABlockWithin3BlocksProvokesOnlyAGrudgedAnimal() {
        Animal grudged = summon("cow", 3, 0);
        command("tqhpossession grudge");
        Animal plain = summon("cow", 0, 8);

        // A block placed on the plain cow's own spot does not provoke it.
        server.run("place 0 64 8");
        assertFalse(is(plain, PROVOKED));
        // (5,66,2) is offset (2,2,2) from the grudged cow at (3,64,0), within 3 on each axis but
        // about 3.46 blocks in a straight line, and does not provoke. (5,64,0), 2 blocks away,
        // does.
        server.run("place 5 66 2");
        assertFalse(is(grudged, PROVOKED));
        server.run("place 5 64 0");
        assertTrue(is(grudged, PROVOKED));
    }

    @Test
    void ineligibleAnimalsAreSkippedForTheNearestEligibleOne() {
        // Nearer than the eligible cow at 6 stand a bee, a baby, a named cow, a tamed wolf, a
        // tamed horse, and a cow at 4 with a block at (-2,65,0) between it and the player.
        summon("bee", 2, 0);
        summon("cow", -2, 0).age = -24000;
        summon("cow", 0, 2).customName = "Bessie";
        ((TamableAnimal) summon("wolf", 0, -2)).tame = true;
        ((AbstractHorse) summon("horse", 2, 2)).tamed = true;
        Animal hidden = summon("cow", -4, 0);
        server.run("place -2 65 0");
        Animal eligible = summon("cow", 6, 0);

        // Force skips all of these and possesses only the cow at 6.
        command("tqhpossession force");
        assertEquals(1, server.animals.stream().filter(animal -> is(animal, POSSESSED)).count());
        assertTrue(is(eligible, POSSESSED));

        // Grudge lands on the hidden cow, so the block that kept force away from it does not stop
        // grudge.
        command("tqhpossession grudge");
        assertTrue(data(hidden).m_128403_(GRUDGE_PLAYER));
    }

    @Test
    void commandsNeedPermissionLevel2() {
        // At level 1 the command's requirement fails, and the dispatcher reports the command as
        // unknown.
        server.run("op 1");
        assertEquals("Unknown or incomplete command", server.run("/tqhpossession stats"));
        server.run("op 2");
        assertTrue(command("tqhpossession stats").startsWith("TQH Possession Stats"));
    }

    @Test
    void cooldownCountsDownAndItsKeyIsRemovedAtZero() {
        Animal cow = summon("cow", 3, 0);
        // Starting from 2, one tick leaves 1, and the next removes the key instead of leaving 0.
        data(cow).m_128405_(COOLDOWN, 2);

        tick(1);
        assertEquals(1, data(cow).m_128451_(COOLDOWN));
        tick(1);
        assertFalse(data(cow).m_128441_(COOLDOWN));
    }

    @Test
    void provokedHealthBoostDoesNotStackAndKeepsTheHealthFractionBothWays() {
        // At 20 blocks the cow stays provoked, and 5 of 10 health is one half. Provoke gives 15 of
        // 30, three more ticks leave 30 so the boost is not applied again, and clear returns to 5
        // of 10.
        Animal cow = summon("cow", 20, 0);
        cow.m_21153_(5.0F);

        command("tqhpossession provoke");
        tick(3);
        assertEquals(30.0F, cow.m_21233_());
        assertEquals(15.0F, cow.m_21223_());
        command("tqhpossession clear");
        assertEquals(10.0F, cow.m_21233_());
        assertEquals(5.0F, cow.m_21223_());
    }

    @Test
    void aCaptainNeverSpreadsWithFewerThanTwoOthersInRange() {
        // The only other cow stands 3 blocks from the forced one, and 40 rounds of force and clear
        // never possess it. Its cooldown key is removed each round, so a cooldown cannot be what
        // keeps it out.
        summon("cow", 3, 0);
        Animal other = summon("cow", 6, 0);

        for (int i = 0; i < 40; i++) {
            command("tqhpossession force");
            assertFalse(is(other, POSSESSED));
            command("tqhpossession clear");
            data(other).m_128473_(COOLDOWN);
        }
    }
}
