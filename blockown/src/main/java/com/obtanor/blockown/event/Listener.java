/*
 * Gives the plug-in's event listeners one shared base. Subclasses get the setting, database and
 * protection passed at construction, and implementing Bukkit's Listener marker interface lets them
 * be registered for events.
 */
package com.obtanor.blockown.event;

import com.obtanor.blockown.Setting;
import com.obtanor.blockown.database.Database;
import com.obtanor.blockown.output.Output;
import com.obtanor.blockown.protection.Protection;

/**
 * Base of the plug-in's listeners.
 */
public abstract class Listener implements org.bukkit.event.Listener {

    protected final Setting setting;
    protected final Database database;
    protected final Protection protection;

    protected Listener(Setting setting, Database database, Protection protection) {
        this.setting = setting;
        this.database = database;
        this.protection = protection;
    }

    /**
     * Asks the setting on each call, so this class holds no Output of its own.
     */
    protected Output getOutput() {
        return setting.getOutput();
    }
}
