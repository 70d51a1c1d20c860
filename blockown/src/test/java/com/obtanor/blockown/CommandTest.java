/*
 * Drives the plug-in's commands through PluginTest's script lines and checks the messages they
 * print and the owners they leave in the database. Commands that wait for a click are followed by
 * rightclick, interact or hit lines. own selection is awaited with awaitLine because its result is
 * printed later.
 */
package com.obtanor.blockown;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.common.base.Optional;

import org.junit.jupiter.api.Test;

/**
 * The commands, the clicks they wait for, and dropping a player's ownings.
 */
class CommandTest extends PluginTest {

    @Test
    void ownAndOwnotherClaimTheBlockLookedAt() throws Exception {
        start("disabled worlds: [nether]");
        // bob places the stone with owning off, so it starts unowned, and all three players look
        // at that one block.
        given("join alice", "join bob", "join admin op", "cmd bob owning off", "place bob STONE 0 64 0",
                "look alice 0 64 0", "look bob 0 64 0", "look admin 0 64 0");
        assertEquals(asList("[alice] You own this STONE now."), run("cmd alice own"));
        assertOwner("alice", 0, 64, 0);
        assertEquals("[bob] This is owned by another player alice", run("cmd bob own").get(0));
        assertEquals(asList("[admin] This is owned by another player alice"), run("cmd admin ownother bob"));
        // With ignore on, ownother overrides alice's claim and gives the block to bob.
        given("cmd admin ignore on", "cmd admin ownother bob");
        assertOwner("bob", 0, 64, 0);
        assertEquals("[admin] Unknown player nobody", run("cmd admin ownother nobody").get(0));
        // Moving alice into the world listed under disabled worlds makes own refuse there.
        given("world alice nether");
        assertEquals(asList("[alice] BlockOwn is disabled in this world."), run("cmd alice own"));
    }

    @Test
    void protectLockAndAddfriendCheckTheirArguments() throws Exception {
        start();
        given("join alice", "place alice STONE 0 64 0", "look alice 0 64 0");
        // With no argument, lock uses the material of the block looked at. protect cow shows that
        // a lower-case name is accepted and printed upper-case.
        assertEquals(asList("[alice] STONE is locked now."), run("cmd alice lock"));
        assertEquals(asList("[alice] COW is protected now."), run("cmd alice protect cow"));
        assertEquals("[alice] nope is not a material.", run("cmd alice protect nope").get(0));
        assertEquals("[alice] Unknown player nobody", run("cmd alice addfriend nobody").get(0));
    }

    @Test
    void ignoreIsSetByThePlayerOrToggledFromTheConsole() throws Exception {
        start();
        given("join admin op");
        // With no argument, ignore toggles, here from off to on. The console's ignore admin
        // toggles it back and tells both sides.
        assertEquals(asList("[admin] Ignoring ownership is on now."), run("cmd admin ignore"));
        assertEquals(asList("[console] Ignoring ownership is off now.", "[admin] Ignoring ownership is off now."),
                run("cmd console ignore admin"));
        assertEquals("[console] Unknown player", run("cmd console ignore nobody").get(0));
        assertEquals(asList("[admin] Ignoring ownership is off now."), run("cmd admin ignore off"));
    }

    @Test
    void ownSelectionOwnsTheSelectedBlocksWithinTheLimit() throws Exception {
        start("database:", "  max selection: 8");
        given("join alice op", "join bob", "cmd bob owning off", "place bob STONE 0 64 0", "place bob STONE 1 64 0",
                "place bob DIRT 1 65 1", "place alice STONE 0 65 0", "select alice 0 64 0 1 65 1");
        server.run("cmd alice own selection");
        assertEquals("[alice] You own 4 blocks of the selection now.", awaitLine("[alice] You own"));
        assertOwner("alice", 1, 65, 1);
        // 0 64 0 to 2 65 2 spans 3 x 2 x 3 = 18 positions, over the limit of 8, so nothing is
        // owned.
        given("select alice 0 64 0 2 65 2");
        assertEquals(asList("[alice] The selection is too big, the limit is 8 blocks."), run("cmd alice own selection"));
        given("select alice 0 64 0 0 64 0");
        // alice has owned this one block since the first selection, so without ignore ownother
        // takes none of it.
        server.run("cmd alice ownother bob selection");
        assertEquals("[alice] 0 blocks of the selection are owned for the player now.", awaitLine("[alice] 0 blocks"));
        given("cmd alice ignore on");
        server.run("cmd alice ownother bob selection");
        assertEquals("[alice] 1 blocks of the selection are owned for the player now.", awaitLine("[alice] 1 blocks"));
        assertOwner("bob", 0, 64, 0);
        assertEquals(asList("[bob] You need the permission blockown.own.selection for this."),
                run("cmd bob own selection"));
    }

    @Test
    void clicksDoWhatTheCommandBeforeThemWaitsFor() throws Exception {
        start();
        given("join alice", "join bob", "spawn world COW cow 5 64 5", "cmd bob owning off",
                "place bob STONE 0 64 0", "place bob STONE 1 64 0");
        // own b keeps waiting until the same command is given again, so the second rightclick in
        // the next line is still taken.
        assertEquals(asList("[alice] Right-click the blocks you want to own."), run("cmd alice own b"));
        assertEquals(asList("[alice] You own this STONE now.", "cancelled"), run("rightclick alice 0 64 0"));
        given("rightclick alice 1 64 0", "cmd alice own b", "cmd alice own e", "interact alice cow");
        assertOwner("alice", 1, 64, 0);
        assertEquals(Optional.of(user("alice")), owner("cow"));
        given("cmd alice own e", "cmd bob showowner e");
        // showowner e makes bob's interact print the owner and cancel the event instead of using
        // the cow.
        assertEquals(asList("[bob] alice owns this COW.", "cancelled"), run("interact bob cow"));
        given("cmd bob unown b");
        assertEquals(asList("[bob] You may not unown what another player owns.", "cancelled"),
                run("rightclick bob 0 64 0"));
        // This unown b ends bob's wait. alice's starts one, and her click frees the block.
        given("cmd bob unown b", "cmd alice unown b", "rightclick alice 0 64 0");
        assertUnowned(0, 64, 0);
        // lock e followed by a click on the cow locks the cow's material for alice, so bob's hit
        // is refused.
        given("cmd alice unown b", "cmd alice lock e", "interact alice cow");
        assertEquals(asList("[bob] This entity is locked by alice.", "cancelled"), run("hit bob cow"));
        given("cmd alice unlock e", "interact alice cow", "cmd alice protect b", "rightclick alice 1 64 0");
        // After unlock e the cow is free again, while protect b with a click on the stone has
        // protected STONE.
        assertEquals(asList(), run("hit bob cow"));
        assertEquals("[bob] This block is protected by alice.", run("rightclick bob 1 64 0").get(0));
        // A repeated unprotect b cancels the wait instead of starting a second one.
        assertEquals(asList("[alice] Right-click a block to unprotect its material.", "[alice] No longer waiting for a click."),
                run("cmd alice unprotect b", "cmd alice unprotect b"));
        given("cmd alice unprotect b", "rightclick alice 1 64 0");
        assertEquals(asList(), run("rightclick bob 1 64 0"));
    }

    @Test
    void dropuserRemovesAllOwningsOfThePlayer() throws Exception {
        start();
        given("join alice", "join admin op", "place alice STONE 0 64 0", "hang alice PAINTING picture 1 64 0");
        assertEquals("[admin] Unknown player nobody", run("cmd admin dropuser nobody").get(0));
        assertEquals(asList("[admin] Removing everything alice owns."), run("cmd admin dropuser alice"));
        assertUnowned(0, 64, 0);
        assertFalse(owner("picture").isPresent());
        // The second drop runs while another connection holds world.db. After the restart, the
        // first drop still holds and a stone placed afterwards is still alice's.
        runWhileDatabaseLocked("cmd admin dropuser alice");
        given("place alice STONE 3 64 3");
        restart();
        assertUnowned(0, 64, 0);
        assertFalse(owner("picture").isPresent());
        assertOwner("alice", 3, 64, 3);
    }
}
