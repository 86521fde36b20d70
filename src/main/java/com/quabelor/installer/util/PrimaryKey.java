/*
 * Holds a primary key's constraint name, its column names and a sequenceable flag. The list is
 * stored as passed, so later changes to it show through getColumnNames and isAtomicKey.
 */
package com.quabelor.installer.util;

import java.util.List;

public class PrimaryKey {
    private final String name;
    private final List<String> columnNames;
    private final boolean sequenceable;

    public PrimaryKey(String name, List<String> columnNames, boolean sequenceable) {
        this.name = name;
        this.columnNames = columnNames;
        this.sequenceable = sequenceable;
    }

    public String getName() {
        return name;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    /**
     * True only for exactly one column. An empty list gives false, and a null list throws
     * NullPointerException.
     */
    public boolean isAtomicKey() {
        return columnNames.size() == 1;
    }

    public boolean isSequenceable() {
        return sequenceable;
    }

    @Override
    public String toString() {
        return "PrimaryKey{" + "name='" + name + '\'' + ", columnNames=" + columnNames
                + ", sequenceable=" + sequenceable + '}';
    }
}
