package com.wn.retail.jpos;

/**
 * Describes one directIO command of a device service: its number, what it does, and the data and
 * object a caller passes with it. directIO(999, ...) lists these.
 */
public final class DirectIOCommandDescriptor {

    private final int command;
    private final String description;
    private final int[] data;
    private final Object obj;

    public DirectIOCommandDescriptor(int command, String description, int[] data, Object obj) {
        this.command = command;
        this.description = description;
        this.data = data;
        this.obj = obj;
    }

    @Override
    public String toString() {
        return command + ": " + description + " (data=" + (data == null ? "null" : "int[" + data.length + "]") + ", obj="
            + (obj == null ? "null" : obj.getClass().getSimpleName()) + ")";
    }
}
