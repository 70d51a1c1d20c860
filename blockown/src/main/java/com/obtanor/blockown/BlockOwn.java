/*
 * Starts and stops the plug-in. onEnable writes the default config, builds the Output and Setting
 * from it, then opens a MySQL or SQLite database according to the configured type. If opening
 * fails it returns at once, so nothing further is created or registered. Otherwise it loads
 * Protection and hands the same Setting, Database and Protection objects to both listeners and to
 * every command executor, so they all share one state. onDisable shuts the database down and saves
 * protection, each only if it was created.
 */
package com.obtanor.blockown;

import com.obtanor.blockown.command.CE_AddFriend;
import com.obtanor.blockown.command.CE_ClickWait;
import com.obtanor.blockown.command.CE_DropUser;
import com.obtanor.blockown.command.CE_Ignore;
import com.obtanor.blockown.command.CE_Lock;
import com.obtanor.blockown.command.CE_Own;
import com.obtanor.blockown.command.CE_OwnOther;
import com.obtanor.blockown.command.CE_Owning;
import com.obtanor.blockown.command.CE_Protect;
import com.obtanor.blockown.database.Database;
import com.obtanor.blockown.database.MySqlDatabase;
import com.obtanor.blockown.database.SqliteDatabase;
import com.obtanor.blockown.event.L_BlockPlace;
import com.obtanor.blockown.event.L_PlayerInteract;
import com.obtanor.blockown.output.Output;
import com.obtanor.blockown.protection.Protection;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's start: reads the config, opens the database and protection, and registers the
 * listeners and commands.
 */
public class BlockOwn extends JavaPlugin {

    Setting setting;
    Database database;
    Protection protection;

    @Override
    public void onEnable() {
        // saveDefaultConfig copies the bundled config only when no config file exists yet, and it
        // has to run before getConfig so that the keys read below have values.
        saveDefaultConfig();
        Output output = new Output(getLogger(), getConfig().getBoolean("debug"));
        setting = new Setting(getConfig(), output);
        try {
            // Any other type, in any case, takes the SQLite branch. That includes a missing key:
            // getString then gives null, and equalsIgnoreCase(null) is false.
            if ("mysql".equalsIgnoreCase(setting.DATABASE.TYPE)) {
                database = new MySqlDatabase.Builder(output)
                        .pluginFolder(getDataFolder())
                        .host(setting.DATABASE.HOST)
                        .port(setting.DATABASE.PORT)
                        .database(setting.DATABASE.NAME)
                        .user(setting.DATABASE.USER)
                        .password(setting.DATABASE.PASSWORD)
                        .build();
            } else {
                database = new SqliteDatabase(output, getDataFolder());
            }
        } catch (Exception e) {
            // Returning here leaves protection null and registers no listener or command, so the
            // plug-in stays loaded but does nothing; the null checks in onDisable cover this case.
            output.printError("Couldn't open the database, BlockOwn stays off", e);
            return;
        }
        protection = new Protection(getDataFolder(), output);

        PluginManager pluginManager = getServer().getPluginManager();
        // Both listeners get the same three shared objects as the commands, so a wait or flag set
        // by a command is visible to them.
        pluginManager.registerEvents(new L_BlockPlace(setting, database, protection), this);
        pluginManager.registerEvents(new L_PlayerInteract(setting, database, protection), this);

        getCommand("own").setExecutor(new CE_Own(setting, database, protection));
        getCommand("ownother").setExecutor(new CE_OwnOther(setting, database, protection));
        getCommand("owning").setExecutor(new CE_Owning(setting, database, protection));
        getCommand("ignore").setExecutor(new CE_Ignore(setting, database, protection));
        getCommand("protect").setExecutor(new CE_Protect(setting, database, protection));
        getCommand("lock").setExecutor(new CE_Lock(setting, database, protection));
        getCommand("addfriend").setExecutor(new CE_AddFriend(setting, database, protection));
        getCommand("dropuser").setExecutor(new CE_DropUser(setting, database, protection));
        // The four click actions share CE_ClickWait; each passes its entity wait type and prompt
        // first, then its block wait type and prompt, matching the constructor's order.
        getCommand("unown").setExecutor(new CE_ClickWait(setting, database, protection,
                WaitType.UNOWN_ENTITY, Message.COMMAND_UNOWN_CLICK_ENTITY,
                WaitType.UNOWN_BLOCK, Message.COMMAND_UNOWN_CLICK_BLOCK));
        getCommand("showowner").setExecutor(new CE_ClickWait(setting, database, protection,
                WaitType.SHOW_OWNER_ENTITY, Message.COMMAND_SHOWOWNER_CLICK_ENTITY,
                WaitType.SHOW_OWNER_BLOCK, Message.COMMAND_SHOWOWNER_CLICK_BLOCK));
        getCommand("unprotect").setExecutor(new CE_ClickWait(setting, database, protection,
                WaitType.UNPROTECT_ENTITY, Message.COMMAND_UNPROTECT_CLICK_ENTITY,
                WaitType.UNPROTECT_BLOCK, Message.COMMAND_UNPROTECT_CLICK_BLOCK));
        getCommand("unlock").setExecutor(new CE_ClickWait(setting, database, protection,
                WaitType.UNLOCK_ENTITY, Message.COMMAND_UNLOCK_CLICK_ENTITY,
                WaitType.UNLOCK_BLOCK, Message.COMMAND_UNLOCK_CLICK_BLOCK));
    }

    @Override
    public void onDisable() {
        // database stays null when the builder or the SQLite constructor threw; protection is null
        // in that case too, because the method returned before creating it.
        if (database != null) {
            database.disable();
        }
        if (protection != null) {
            protection.save();
        }
    }
}
