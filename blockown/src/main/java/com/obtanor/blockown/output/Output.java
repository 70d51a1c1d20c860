/*
 * Sends the plug-in's messages to one java.util.logging Logger. Plain and debug text go out at
 * INFO, and exceptions go out at WARNING or SEVERE with the stack trace attached. The debug flag
 * is fixed when the object is built.
 */
package com.obtanor.blockown.output;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the plug-in's console output through its logger.
 */
public class Output {

    private final Logger logger;
    private final boolean debug;

    public Output(Logger logger, boolean debug) {
        this.logger = logger;
        this.debug = debug;
    }

    public void printConsole(String message) {
        logger.info(message);
    }

    /**
     * Printed only when debug is on in the config.
     */
    public void debugMessage(String message) {
        if (debug) {
            logger.info("[DEBUG] " + message);
        }
    }

    public void printException(Exception e) {
        // Uses the exception's own message as the log text.
        printException(e.getMessage(), e);
    }

    public void printException(String message, Exception e) {
        logger.log(Level.WARNING, message, e);
    }

    public void printError(String message, Exception e) {
        logger.log(Level.SEVERE, message, e);
    }
}
