package com.obtanor.blockown;

/**
 * Thrown when an owned thing names a world that is not loaded.
 */
public class InvalidWorldNameException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidWorldNameException(String worldName) {
        super("No world is loaded with the name " + worldName);
    }
}
