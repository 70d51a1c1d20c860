/*
 * Starts the plug-in in a fresh folder per test and checks who owns blocks and hung entities after
 * placing, hanging and growth. Owner lookups go through PluginTest's helpers for the world named
 * world. Restarts check that owners and protections are read back from world.db and
 * protection.dat.
 */
package com.obtanor.blockown;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Optional;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Placing, hanging and growing own things; ownings and protections survive a restart.
 */
class OwningTest extends PluginTest {

    @Test
    void enablesWithTheDefaultConfig() throws Exception {
        start();
        assertTrue(new File(dir, "plugins/BlockOwn/world.db").isFile());
        assertTrue(new File(dir, "plugins/BlockOwn/config.yml").isFile());
        // Owning is on by default, so owning without an argument turns it off.
        assertEquals(asList("[alice] Owning placed blocks is off now."), run("join alice", "cmd alice owning"));
    }

    @Test
    void placingABlockOwnsItForThePlacer() throws Exception {
        start();
        given("join alice", "place alice STONE 1 64 1");
        assertOwner("alice", 1, 64, 1);
        // This placement waits on another connection's lock on world.db. The restart then shows it
        // was stored once the lock lifted.
        runWhileDatabaseLocked("place alice STONE 2 64 2");
        restart();
        assertOwner("alice", 2, 64, 2);
    }

    @Test
    void placingOwnsNothingWhereOwningIsOffOrNotAllowed() throws Exception {
        start("disabled worlds: [nether]", "never owned: [AIR, TORCH]");
        // One case per position: owning off, owning back on, a player without blockown.own.place,
        // a TORCH from the never-owned list, and the nether, which is a disabled world.
        given("join alice", "cmd alice owning off", "place alice STONE 1 64 1",
                "cmd alice owning on", "place alice STONE 2 64 2",
                "join bob -blockown.own.place", "place bob STONE 3 64 3",
                "place alice TORCH 4 64 4",
                "world alice nether", "place alice STONE 5 64 5");
        assertUnowned(1, 64, 1);
        assertOwner("alice", 2, 64, 2);
        assertUnowned(3, 64, 3);
        assertUnowned(4, 64, 4);
        // The nether needs a direct lookup, since owner() always asks the world named world.
        assertFalse(plugin.database.getOwner(OwnedBlock.newInstance("nether", 5, 64, 5)).isPresent());
    }

    @Test
    void hangingAPaintingOrItemFrameOwnsIt() throws Exception {
        start();
        given("join alice", "hang alice PAINTING picture 0 64 0", "hang alice ITEM_FRAME frame 1 64 0");
        assertEquals(Optional.of(user("alice")), owner("picture"));
        assertEquals(Optional.of(user("alice")), owner("frame"));
    }

    @Test
    void aTwoBlockPlacementOwnsEachPart() throws Exception {
        start();
        given("join alice", "placemulti alice DOUBLE_PLANT 0 64 0 0 65 0");
        assertOwner("alice", 0, 64, 0);
        assertOwner("alice", 0, 65, 0);
    }

    @Test
    void aTreeFromAnOwnedSaplingIsOwnedBySaplingsOwner() throws Exception {
        start();
        // Only the first sapling is owned, because the second is placed with owning off.
        given("join alice", "place alice SAPLING 0 64 0", "cmd alice owning off", "place alice SAPLING 5 64 5");
        given("growtree world 0 64 0", "growtree world 5 64 5");
        // 0 66 0 and 0 68 0 come from the owned sapling's tree, while the tree from the unowned
        // sapling at 5 64 5 stays unowned.
        assertOwner("alice", 0, 66, 0);
        assertOwner("alice", 0, 68, 0);
        assertUnowned(5, 66, 5);
    }

    @Test
    void caneAndCactusGrownOnAnOwnedBlockGetItsOwner() throws Exception {
        start();
        given("join alice", "place alice SUGAR_CANE_BLOCK 0 64 0", "place alice CACTUS 1 64 0",
                "place alice DIRT 2 64 0");
        given("grow world 0 65 0 SUGAR_CANE_BLOCK", "grow world 1 65 0 CACTUS", "grow world 2 65 0 WOOL",
                "grow world 3 65 0 CACTUS");
        assertOwner("alice", 0, 65, 0);
        assertOwner("alice", 1, 65, 0);
        // Wool on dirt is neither cane nor cactus, and the cactus at 3 65 0 has no owned block
        // beneath it, so both stay unowned.
        assertUnowned(2, 65, 0);
        assertUnowned(3, 65, 0);
    }

    @Test
    void ownershipAndProtectionSurviveARestart() throws Exception {
        start();
        given("join alice", "join bob", "join carol", "place alice STONE 0 64 0",
                "cmd alice protect STONE", "cmd alice addfriend carol", "hang alice PAINTING picture 1 64 0");
        restart();
        // carol, with owning off, places at alice's position, and it keeps alice as its owner.
        // Spawning picture in the nether gives the same entity id in another world.
        given("join alice", "join bob", "join carol", "cmd carol owning off", "place carol STONE 0 64 0",
                "spawn nether PAINTING picture 1 64 0");
        assertOwner("alice", 0, 64, 0);
        assertEquals(asList("[bob] This block is protected by alice.", "cancelled"), run("rightclick bob 0 64 0"));
        // carol is still alice's friend after the restart, so nothing is printed.
        assertEquals(emptyList(), run("rightclick carol 0 64 0"));
        OwnedEntity movedPicture = OwnedEntity.newInstance(entity("picture"), "nether");
        assertEquals(Optional.of(user("alice")), plugin.database.getOwner(movedPicture));
        given("world alice nether", "cmd alice unown e", "interact alice picture");
        restart();
        // The unowning done in the nether is also kept through the restart.
        assertFalse(plugin.database.getOwner(movedPicture).isPresent());
    }
}
