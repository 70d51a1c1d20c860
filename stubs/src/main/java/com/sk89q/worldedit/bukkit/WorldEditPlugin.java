// Stand-in for the WorldEdit API: only what the BlockOwn plug-in calls.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.bukkit.selections.Selection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Holds each player's selection. */
public class WorldEditPlugin extends JavaPlugin {
    private final Map<UUID, Selection> selections = new ConcurrentHashMap<>();

    /** The player's selection, or null when there is none. */
    public Selection getSelection(Player player) {
        return selections.get(player.getUniqueId());
    }

    /** Sets what the player has selected (the stand-in server calls this). */
    public void setSelection(Player player, Selection selection) {
        selections.put(player.getUniqueId(), selection);
    }
}
