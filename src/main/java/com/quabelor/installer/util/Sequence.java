package com.quabelor.installer.util;

/**
 * A sequence of a seed file. It issues the ids of the table that its name carries before the
 * "_SEQ" suffix, e.g. EV_DMN_SEQ issues the ids of EV_DMN.
 */
public class Sequence {
    private static final String SUFFIX = "_SEQ";

    private final String name;
    private final Long min;
    private final Long start;
    private final Long increment;

    public Sequence(String name, Long min, Long start, Long increment) {
        this.name = name;
        this.min = min;
        this.start = start;
        this.increment = increment;
    }

    public String getTableName() {
        // Only a trailing "_SEQ" is cut, e.g. GLB_CONST_SEQ gives GLB_CONST; a name without it
        // comes back whole, and case matters.
        return name.endsWith(SUFFIX) ? name.substring(0, name.length() - SUFFIX.length()) : name;
    }
}
