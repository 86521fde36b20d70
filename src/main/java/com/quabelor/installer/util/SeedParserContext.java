package com.quabelor.installer.util;

import java.util.List;
import java.util.Map;

/**
 * What one seed file's parser hands on to the next: the sequences seen so far and the primary
 * keys by table name.
 */
public class SeedParserContext {
    private final List<Sequence> sequences;
    private final Map<String, PrimaryKey> primaryKeys;

    /**
     * Keeps the given list and map themselves, not copies, so later parsers see what earlier ones
     * added.
     */
    public SeedParserContext(List<Sequence> sequences, Map<String, PrimaryKey> primaryKeys) {
        this.sequences = sequences;
        this.primaryKeys = primaryKeys;
    }

    public List<Sequence> getSequences() {
        return sequences;
    }

    public Map<String, PrimaryKey> getPrimaryKeys() {
        return primaryKeys;
    }
}
