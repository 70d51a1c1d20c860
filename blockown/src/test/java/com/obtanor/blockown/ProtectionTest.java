/*
 * Checks refusals on other players' blocks and entities. Each run is compared with the refusal
 * message plus the cancelled line, or with nothing when the action passes. Friends, locks, ignore,
 * the message setting and a restart are each exercised.
 */
package com.obtanor.blockown;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Who may use, hit or break what another player owns, and who may build beside his chests.
 */
class ProtectionTest extends PluginTest {

    @Test
    void aChestOrHopperBesideAnotherPlayersProtectedChestIsRefused() throws Exception {
        start();
        given("join alice", "join bob", "place alice CHEST 0 64 0", "place alice CHEST 5 64 0",
                "cmd alice protect CHEST");
        // Beside alice's protected chest at 0 64 0, bob is refused both a chest at 1 64 0 and a
        // hopper below at 0 63 0.
        assertEquals(asList("cancelled"), run("place bob CHEST 1 64 0"));
        assertEquals(asList("cancelled"), run("place bob HOPPER 0 63 0"));
        // alice may build beside her own chest, and bob's chest above the one at 5 64 0 passes and
        // is owned by him.
        assertEquals(emptyList(), run("place alice CHEST 0 64 1"));
        assertEquals(emptyList(), run("place bob CHEST 5 65 0"));
        assertUnowned(1, 64, 0);
        assertOwner("bob", 5, 65, 0);
        // After lock CHEST and the click that unprotects it, CHEST is only locked, and bob's chest
        // beside it is still refused.
        given("cmd alice lock CHEST", "cmd alice unprotect b", "rightclick alice 0 64 0");
        assertEquals(asList("cancelled"), run("place bob CHEST 0 64 -1"));
    }

    @Test
    void clicksOnAnotherPlayersBlockFollowItsProtection() throws Exception {
        start();
        given("join alice", "join bob", "join carol", "join admin op",
                "place alice STONE 0 64 0", "place alice WOODEN_DOOR 1 64 0", "place alice DIRT 2 64 0",
                "cmd alice protect STONE", "cmd alice protect WOODEN_DOOR", "cmd alice addfriend carol");
        assertEquals(asList("[bob] This block is protected by alice.", "cancelled"), run("rightclick bob 0 64 0"));
        assertEquals(emptyList(), run("rightclick alice 0 64 0", "rightclick carol 0 64 0", "rightclick bob 2 64 0"));
        // bob may right-click the protected door but not left-click it.
        assertEquals(emptyList(), run("rightclick bob 1 64 0"));
        assertEquals(asList("[bob] This block is protected by alice.", "cancelled"), run("leftclick bob 1 64 0"));
        given("cmd alice lock STONE", "cmd admin ignore on");
        // The lock overrides carol's friendship, while admin passes with ignore on.
        assertEquals(asList("[carol] This block is locked by alice.", "cancelled"), run("rightclick carol 0 64 0"));
        assertEquals(emptyList(), run("rightclick admin 0 64 0"));
        restart();
        given("join alice", "join bob", "cmd bob owning off", "place bob STONE 0 64 0");
        // After the restart the lock comes from protection.dat. The click made while world.db is
        // locked isn't checked; the one after it is.
        runWhileDatabaseLocked("rightclick bob 0 64 0");
        assertEquals(asList("[bob] This block is locked by alice.", "cancelled"), run("rightclick bob 0 64 0"));
    }

    @Test
    void refusalsAreSilentWithMessagesOff() throws Exception {
        start("protection:", "  enable messages: false");
        given("join alice", "join bob", "place alice STONE 0 64 0", "cmd alice lock STONE");
        // With messages off, only the cancelled line is left.
        assertEquals(asList("cancelled"), run("rightclick bob 0 64 0"));
    }

    @Test
    void entitiesFollowTheirOwnersProtectionToo() throws Exception {
        start();
        given("join alice", "join bob", "join carol", "hang alice PAINTING picture 0 64 0",
                "cmd alice protect PAINTING", "cmd alice addfriend carol");
        String refused = "[bob] This entity is protected by alice.";
        assertEquals(asList(refused, "cancelled"), run("interact bob picture"));
        assertEquals(asList(refused, "cancelled"), run("hit bob picture"));
        assertEquals(asList(refused, "cancelled"), run("break bob picture"));
        // As a friend, carol may interact with the painting, and alice may hit her own.
        assertEquals(emptyList(), run("interact carol picture", "hit alice picture"));
        given("cmd alice lock PAINTING");
        // Once the material is locked, even the friend may not break the painting, while the owner
        // still may.
        assertEquals(asList("[carol] This entity is locked by alice.", "cancelled"), run("break carol picture"));
        assertEquals(emptyList(), run("break alice picture"));
    }
}
