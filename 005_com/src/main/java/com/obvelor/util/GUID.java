package com.obvelor.util;

import java.util.UUID;

/**
 * A globally unique id. {@link #toString()} and {@link #newGUID()} give the standard 36-character
 * form with dashes; {@link #newGUIDHex()} gives the 32 hex characters without dashes.
 */
public class GUID {

    /** Kinds of id that {@link GUID#newGUID(Type)} can make. */
    public enum Type {
        RANDOM
    }

    private final UUID uuid;

    public GUID() {
        this.uuid = UUID.randomUUID();
    }

    public static String newGUID() {
        return newGUID(Type.RANDOM);
    }

    public static String newGUID(Type type) {
        return new GUID().toString();
    }

    public static String newGUIDHex() {
        return newGUID().replace("-", "");
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GUID && ((GUID) o).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
