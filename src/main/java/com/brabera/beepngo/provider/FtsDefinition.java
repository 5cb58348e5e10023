package com.brabera.beepngo.provider;

/**
 * Names the fts4 table that indexes a table or view: its docid is the indexed row's key column.
 * A query URI with ftsfilter=term keeps the rows whose key the fts table matches for term.
 */
public class FtsDefinition {
    private final String ftsTable;
    private final String indexed;
    private final String keyColumn;

    public FtsDefinition(String ftsTable, String indexed, String keyColumn) {
        this.ftsTable = ftsTable;
        this.indexed = indexed;
        this.keyColumn = keyColumn;
    }

    /** A selection with one argument, the MATCH term. */
    public String getSelection() {
        return indexed + "." + keyColumn + " IN (SELECT docid FROM " + ftsTable + " WHERE "
                + ftsTable + " MATCH ?)";
    }
}
