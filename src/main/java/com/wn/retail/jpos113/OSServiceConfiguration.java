package com.wn.retail.jpos113;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;

/**
 * The configuration of one logical device: the props of its JCL entry (jpos.xml). The factory sets
 * the registry before a service is built; open() makes an instance for the logical name.
 */
public final class OSServiceConfiguration {

    private static volatile JposEntryRegistry entryRegistry = null;

    private final JposEntry entry;

    public static void setEntryRegistry(JposEntryRegistry registry) {
        entryRegistry = registry;
    }

    public OSServiceConfiguration(String logicalName) {
        this.entry = entryRegistry == null ? null : entryRegistry.getJposEntry(logicalName);
    }

    /**
     * Returns the prop as int (String or Integer typed), or defaultValue when absent.
     */
    public int getOptionalValue(String name, int defaultValue) {
        final Object value = value(name);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    /**
     * Returns the prop as String, or defaultValue when absent.
     */
    public String getOptionalValue(String name, String defaultValue) {
        final Object value = value(name);
        return value == null ? defaultValue : value.toString();
    }

    private Object value(String name) {
        return entry != null && entry.hasPropertyWithName(name) ? entry.getPropertyValue(name) : null;
    }

    @Override
    public String toString() {
        return "OSServiceConfiguration[" + (entry == null ? "no entry" : entry.getLogicalName()) + "]";
    }
}
