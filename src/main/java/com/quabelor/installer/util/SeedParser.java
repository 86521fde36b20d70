/*
 * Turns a seed XML document into SQL statements for JDBC, shaped for one DatabaseType. The
 * constructor parses everything at once. Non-table objects (types, type bodies, functions,
 * procedures, sequences, views) go into one map keyed by QueryType. Each table element gets its
 * own QueryType map, kept in document order. A shared SeedParserContext carries sequences and
 * primary keys between steps, so the call order matters: sequences are registered before tables
 * are read, and each table's key is registered before that table's inserts and triggers are built.
 * Callers then read the statements grouped by table, by non-table object or by query type.
 */
package com.quabelor.installer.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads the seed.xml file and converts the xml to a series of strings more
 * easily consumed by JDBC.
 */
public class SeedParser {

    /**
     * Keyed by table name in document order; each inner map holds CREATE_TABLE, CREATE_PK,
     * CREATE_UK, CREATE_INDEX, CREATE_FK, CREATE_CK, INSERT and CREATE_TRIGGER lists in that
     * insertion order, and the CREATE_PK entry is null for a table without a primaryKey element.
     */
    private Map<String, Map<QueryType, List<ExecutableStatement>>> perTableQueries;

    /**
     * Holds the type, type-body, function, procedure, sequence and view statements in that
     * insertion order; every entry is a list, possibly empty.
     */
    private Map<QueryType, List<ExecutableStatement>> otherQueries;

    /**
     * Shared state. parseSequences adds every sequence and extractPrimaryKey adds every registered
     * key; isIdentityTable, parseDataInserts and parseTriggers read them back.
     */
    private SeedParserContext context;

    /**
     * Decides both which elements pass the "database" attribute filter and the dialect-specific
     * SQL fragments (types, defaults, functions, triggers).
     */
    private final DatabaseType databaseType;

    public SeedParser(BufferedReader reader, DatabaseType databaseType, SeedParserContext context) throws IOException, JDOMException {
        this.databaseType = databaseType;
        this.context = context;

        // Parsing is eager, so a malformed document surfaces as a JDOMException from the
        // constructor. An unsupported trigger name or an insert row with the wrong value count
        // surfaces as a RuntimeException.
        parseSeed(reader);
    }

    /**
     * Return a list of the queries of a specific type.
     */
    public List<ExecutableStatement> collectStatementsByType(QueryType type) {
        // Walks every table in document order, then appends the non-table list for the same type.
        // For example, CREATE_VIEW only ever comes from the non-table map, while INSERT only comes
        // from tables. The 1000 is just the initial capacity.
        List<ExecutableStatement> local = new ArrayList<ExecutableStatement>(1000);
        for (Map<QueryType, List<ExecutableStatement>> entry : perTableQueries.values()) {
            List<ExecutableStatement> st = entry.get(type);
            // Needed because a table with no primaryKey element stores null under CREATE_PK rather
            // than an empty list.
            if (st != null) {
                local.addAll(st);
            }
        }
        List<ExecutableStatement> st = otherQueries.get(type);
        if (st != null) {
            local.addAll(st);
        }
        return local;
    }

    private void parseSeed(BufferedReader reader) throws JDOMException, IOException {
        Document xmlDoc = new SAXBuilder().build(reader);
        // Must run before parseTables. Sequences are added to the context here, and
        // isIdentityTable, which runs while each table's primary key is extracted, scans them.
        otherQueries = parseOther(xmlDoc);
        perTableQueries = parseTables(xmlDoc);
    }

    /**
     * Return the queries for non-table objects, keyed by query type.
     */
    private LinkedHashMap<QueryType, List<ExecutableStatement>> parseOther(Document xmlDoc) {

        LinkedHashMap<QueryType, List<ExecutableStatement>> other = new LinkedHashMap<QueryType, List<ExecutableStatement>>();

        other.put(QueryType.CREATE_TYPE, parseUserDefinedObjects(xmlDoc, "type"));
        other.put(QueryType.CREATE_TYPE_BODY, parseUserDefinedObjects(xmlDoc, "type-body"));
        other.put(QueryType.CREATE_FUNCTION, parseUserDefinedObjects(xmlDoc, "function"));
        other.put(QueryType.CREATE_STORED_PROCEDURE, parseUserDefinedObjects(xmlDoc, "procedure"));
        other.put(QueryType.CREATE_SEQUENCE, parseSequences(xmlDoc));
        other.put(QueryType.CREATE_VIEW, parseCreateViewStatement(xmlDoc));

        return other;
    }

    /**
     * Extract the SQL for a view statement, so we can create these later.
     */
    private List<ExecutableStatement> parseCreateViewStatement(Document xmlDoc) {
        List<ExecutableStatement> statementList = new ArrayList<ExecutableStatement>();

        @SuppressWarnings("unchecked")
        Iterable<Element> views = xmlDoc.getRootElement().getChildren("view");

        for (Element view : views) {
            String name = view.getAttributeValue("name");
            // The query child is read before the family filter, so every view element needs one,
            // even if it is filtered out. The trimmed text becomes the body of the statement.
            String query = view.getChild("query").getTextTrim();
            if (getDatabaseFamilyFilter(view)) {
                // For example, name V1 and query "SELECT * FROM T" yield "CREATE VIEW V1 AS SELECT
                // * FROM T".
                statementList.add(new ExecutableStatement("CREATE VIEW " + name + " AS " + query));
            }
        }

        return statementList;
    }

    /**
     * Extract the SQL related to tables.
     */
    private LinkedHashMap<String, Map<QueryType, List<ExecutableStatement>>> parseTables(Document xmlDoc) {

        LinkedHashMap<String, Map<QueryType, List<ExecutableStatement>>> tableQueries = new LinkedHashMap<String, Map<QueryType, List<ExecutableStatement>>>();

        @SuppressWarnings("unchecked")
        Iterable<Element> tables = xmlDoc.getRootElement().getChildren("table");

        for (Element table : tables) {
            String tableName = table.getAttributeValue("name");
            // A fresh LinkedHashMap per table keeps the statement kinds in the order they are put
            // below. A repeated table name replaces the earlier entry's map.
            tableQueries.put(tableName, new LinkedHashMap<QueryType, List<ExecutableStatement>>());
            Map<QueryType, List<ExecutableStatement>> queries = tableQueries.get(tableName);

            // Must come first for each table. parseCreateTableStatement calls extractPrimaryKey,
            // which registers the key in the context that parseDataInserts and parseTriggers read
            // for this same table further down.
            queries.put(QueryType.CREATE_TABLE, parseCreateTableStatement(tableName, table));
            // May put null when the table has no primaryKey element; an empty list means the key
            // exists but was filtered out for this database.
            queries.put(QueryType.CREATE_PK, parsePrimaryKey(tableName, table));
            queries.put(QueryType.CREATE_UK, parseUniqueConstraints(tableName, table));
            queries.put(QueryType.CREATE_INDEX, parseIndexes(tableName, table));
            queries.put(QueryType.CREATE_FK, parseForeignKeys(tableName, table));
            queries.put(QueryType.CREATE_CK, parseCheckConstraints(tableName, table));
            queries.put(QueryType.INSERT, parseDataInserts(tableName, table));
            queries.put(QueryType.CREATE_TRIGGER, parseTriggers(tableName, table));
        }

        return tableQueries;
    }

    /**
     * Extract the SQL that is related to user defined types / functions/ procedures.
     * The xml elements are all in the form:
     *
     * <type>
     *   <body>
     *       <!--CDATA[ INSERT SQL ]-->
     *   </body>
     *  </type>
     */
    private List<ExecutableStatement> parseUserDefinedObjects(Document xmlDoc, String objectType) {
        List<ExecutableStatement> queries = new ArrayList<ExecutableStatement>();

        @SuppressWarnings("unchecked")
        Iterable<Element> elements = xmlDoc.getRootElement().getChildren(objectType);
        for (Element element : elements) {
            // Only the first body child is used; an element without one fails here with a
            // NoSuchElementException. Its untrimmed text must hold everything that follows the
            // word CREATE.
            Element body = (Element) element.getChildren("body").iterator().next();

            if (getDatabaseFamilyFilter(element)) {
                queries.add(new ExecutableStatement("CREATE " + body.getText()));
            }
        }
        return queries;
    }

    /**
     * An element with no "database" attribute applies to every database. Otherwise the attribute
     * is a comma-separated list compared case-insensitively after trimming. For example,
     * database="Oracle, db2" passes when the family lower-cases to "oracle" or "db2".
     */
    private boolean getDatabaseFamilyFilter(Element element) {
        String dbTypeFilter = element.getAttributeValue("database");
        if (dbTypeFilter != null) {
            Set<String> types = new HashSet<String>();
            for (String typeString : dbTypeFilter.split(",")) {
                types.add(typeString.trim().toLowerCase());
            }
            return types.contains(databaseType.getFamily().toLowerCase());
        }
        return true;
    }

    /**
     * Extract the SQL that is related to sequences.
     */
    private List<ExecutableStatement> parseSequences(Document xmlDoc) {
        List<ExecutableStatement> queries = new ArrayList<ExecutableStatement>();

        @SuppressWarnings("unchecked")
        Iterable<Element> sequenceIter = xmlDoc.getRootElement().getChildren("sequence");

        for (Element sequence : sequenceIter) {
            String name = sequence.getAttributeValue("name");
            // For example, name S, min="1", no max, element text " 100 " and increment="1" build
            // "CREATE SEQUENCE S MINVALUE 1 START WITH 100 INCREMENT BY 1".
            StringBuilder query = new StringBuilder("CREATE SEQUENCE " + name);
            String min = sequence.getAttributeValue("min");
            query.append(" MINVALUE ").append(min);
            String max = sequence.getAttributeValue("max");
            if (max != null) {
                query.append(" MAXVALUE ").append(max);
            }
            String start = sequence.getText().trim();
            query.append(" START WITH ").append(start);
            String increment = sequence.getAttributeValue("increment");
            query.append(" INCREMENT BY ").append(increment);


            // The filter only decides whether SQL is emitted. The sequence is still recorded in
            // the context below.
            if (getDatabaseFamilyFilter(sequence)) {
                queries.add(new ExecutableStatement(query.toString()));
            }
            // Every sequence is registered whatever the filter says, so identity detection sees
            // all of them. The min and increment attributes and the element text must parse as
            // longs, or a NumberFormatException aborts parsing.
            context.getSequences().add(new Sequence(name, Long.valueOf(min), Long.valueOf(start), Long.valueOf(increment)));
        }

        return queries;
    }

    /**
     * Extract the SQL that is related to a CREATE TABLE statement.
     */
    private List<ExecutableStatement> parseCreateTableStatement(String tableName, Element table) {

        // Runs even when the table is filtered out or has no columns, so the primary key still
        // reaches the context for later steps.
        PrimaryKey primaryKey = extractPrimaryKey(table);
        StringBuilder queryBuilder = new StringBuilder();

        @SuppressWarnings("unchecked")
        Iterable<Element> columnNodes = table.getChildren("column");
        // A table with no column children, or one excluded by the family filter, produces an empty
        // list rather than an empty CREATE TABLE.
        if (columnNodes.iterator().hasNext() && getDatabaseFamilyFilter(table)) {
            for (Element column : columnNodes) {
                String name = column.getAttributeValue("name");
                String type = column.getAttributeValue("type");
                String defaultAttribute = column.getAttributeValue("default");
                // A present but non-numeric length attribute throws NumberFormatException.
                Integer length = column.getAttribute("length") == null ? null : Integer.valueOf(column.getAttributeValue("length"));
                // The attribute is "require". Boolean.valueOf is true only for "true" in any case,
                // so a missing or other value makes the column nullable.
                Boolean required = Boolean.valueOf(column.getAttributeValue("require"));

                if (queryBuilder.length() > 0) {
                    queryBuilder.append(", ");
                }

                // Tells the dialect whether this column is fed by a sequence, which changes the
                // type string it returns.
                boolean sequencedColumn = isSequencedColumn(tableName, primaryKey, name, type);
                String typeString = databaseType.getTypeString(type, length, sequencedColumn);
                queryBuilder.append(name).append(" ").append(typeString);

                String defaultString = databaseType.getDefaultString(tableName, name, defaultAttribute);

                // Dialects differ in clause order. For a required column ID with default 0, this
                // gives "ID <type> DEFAULT 0 NOT NULL" here, or "ID <type> NOT NULL DEFAULT 0" via
                // the later branch.
                if (databaseType.isCreateTableDefaultBeforeRequired() && defaultString != null) {
                    queryBuilder.append(" DEFAULT ").append(defaultString);
                }

                if (required) {
                    queryBuilder.append(" NOT");
                }

                // Every column states its nullability explicitly: "NOT NULL" when required,
                // otherwise a plain "NULL".
                queryBuilder.append(" NULL");

                if (!databaseType.isCreateTableDefaultBeforeRequired() && defaultString != null) {
                    queryBuilder.append(" DEFAULT ").append(defaultString);
                }

            }
            return Arrays.asList(new ExecutableStatement("CREATE TABLE " + tableName + " (" + queryBuilder.toString() + ")"));
        }

        return Collections.emptyList();
    }

    /**
     * One fixed table/column pair is always treated as sequenced. Otherwise the column must be
     * typed exactly "NUMERIC" or "BIGINT" (case-sensitive), be the single column of an atomic key,
     * and that key must report itself sequenceable.
     */
    boolean isSequencedColumn(String tableName, PrimaryKey primaryKey, String name, String type) {
        if (tableName.equalsIgnoreCase("AUDIT_EVS_ALL") && name.equalsIgnoreCase("INSERT_ORDER")) {
            return true;
        }
        return ((type.equals("NUMERIC") || type.equals("BIGINT")) && primaryKey != null && primaryKey.isAtomicKey()
                && primaryKey.getColumnNames().get(0).equals(name) && primaryKey.isSequenceable());
    }

    /**
     * Create a PK for the table
     */

    private List<ExecutableStatement> parsePrimaryKey(String tableName, Element table) {

        // Only the first primaryKey element counts. Returning null when there is none, as opposed
        // to an empty list when it is filtered out, is why collectStatementsByType checks for
        // null.
        if (table.getChildren("primaryKey").iterator().hasNext()) {
            Element key = (Element) table.getChildren("primaryKey").iterator().next();
            StringBuilder columns = new StringBuilder();

            @SuppressWarnings("unchecked")
            Iterable<Element> references = key.getChildren("reference");
            for (Element element : references) {
                if (columns.length() > 0) {
                    columns.append(",");
                }
                columns.append(element.getAttributeValue("localColumn"));
            }
            // For example, table T, key T_PK over A and B gives "ALTER TABLE T ADD CONSTRAINT T_PK
            // PRIMARY KEY (A,B)"; columns are joined with a bare comma.
            String primaryKeyStatement = "ALTER TABLE " + tableName + " ADD CONSTRAINT " + key.getAttributeValue("name")
                    + " PRIMARY KEY (" + columns.toString() + ")";

            if (getDatabaseFamilyFilter(key)) {
                return Arrays.asList(new ExecutableStatement(primaryKeyStatement));
            }
            return Collections.emptyList();
        }

        return null;
    }

    /**
     * Create the unique constraints for the table
     */
    private List<ExecutableStatement> parseUniqueConstraints(String tableName, Element table) {
        List<ExecutableStatement> queries = new ArrayList<ExecutableStatement>();

        @SuppressWarnings("unchecked")
        Iterable<Element> uniqueConstraints = table.getChildren("unique");

        for (Element unique : uniqueConstraints) {
            String constraintName = unique.getAttributeValue("name");
            String st;
            // The names are kept both as a list, for the DB2 requiredness check, and as a ", "
            // joined string for the SQL.
            ArrayList<String> columnStringNames = new ArrayList<String>();
            StringBuilder columnNames = new StringBuilder();

            @SuppressWarnings("unchecked")
            Iterable<Element> columns = unique.getChildren("column");
            for (Element element : columns) {
                if (columnNames.length() > 0) {
                    columnNames.append(", ");
                }
                columnNames.append(element.getAttributeValue("name"));
                columnStringNames.add(element.getAttributeValue("name"));
            }

            if (databaseType.equals(DatabaseType.DB2)) {
                // On DB2, a unique constraint that covers an optional
                // column is created as a unique index instead.

                @SuppressWarnings("unchecked")
                Iterable<Element> columnNodes = table.getChildren("column");
                // Since the table's column list is the same for every unique element, a table
                // without column children returns on the first pass, and DB2 then gets no unique
                // statements for it.
                if (!columnNodes.iterator().hasNext()) {
                    return queries;
                }

                boolean createUniqueConstraint = true;

                // A single listed column not marked require="true" switches the whole constraint
                // to a unique index. For example, UNIQUE over A and B where B is optional becomes
                // "CREATE UNIQUE INDEX name ON T (A, B)".
                for (Element column : columnNodes) {
                    String name = column.getAttributeValue("name");
                    Boolean required = Boolean.valueOf(column.getAttributeValue("require"));
                    if (columnStringNames.contains(name) && !required) {
                        createUniqueConstraint = false;
                    }
                }

                if (createUniqueConstraint) {
                    st = String.format("ALTER TABLE %1$s ADD CONSTRAINT %2$s UNIQUE (%3$s)", tableName, constraintName, columnNames.toString());
                } else {
                    st = String.format("CREATE UNIQUE INDEX %1$s ON %2$s (%3$s)", constraintName, tableName, columnNames.toString());
                }
            } else {
                st = String.format("ALTER TABLE %1$s ADD CONSTRAINT %2$s UNIQUE (%3$s)", tableName, constraintName, columnNames.toString());
            }

            // The statement is built first and then dropped if the family filter rejects this
            // unique element.
            if (getDatabaseFamilyFilter(unique)) {
                queries.add(new ExecutableStatement(st));
            }
        }

        return queries;
    }

    /**
     * Create the check constraints for the table
     */
    private List<ExecutableStatement> parseCheckConstraints(String tableName, Element table) {
        List<ExecutableStatement> queries = new ArrayList<ExecutableStatement>();

        @SuppressWarnings("unchecked")
        Iterable<Element> checkConstraints = table.getChildren("checkConstraint");

        for (Element checkConstraint : checkConstraints) {
            String constraintName = checkConstraint.getAttributeValue("name");
            String clause = checkConstraint.getChildText("checkClause");

            // For example, constraint CK1 with clause "X > 0" on T gives "ALTER TABLE T ADD
            // CONSTRAINT CK1 CHECK (X > 0)".
            String st = String.format("ALTER TABLE %1$s ADD CONSTRAINT %2$s CHECK (%3$s)", tableName, constraintName, clause);

            if (getDatabaseFamilyFilter(checkConstraint)) {
                queries.add(new ExecutableStatement(st));
            }
        }

        return queries;
    }

    /**
     * Create the indexes for the table
     * Not all tables have indexes.  Sometimes there are none.
     * If we have none, return an empty list
     */
    private List<ExecutableStatement> parseIndexes(String tableName, Element table) {
        List<ExecutableStatement> queries = new ArrayList<ExecutableStatement>();

        @SuppressWarnings("unchecked")
        Iterable<Element> indices = table.getChildren("index");

        for (Element index : indices) {
            String indexName = index.getAttributeValue("name");
            // Only a "unique" attribute of "true", in any case, produces CREATE UNIQUE INDEX;
            // absent or other values give a plain index.
            Boolean indexUnique = Boolean.valueOf(index.getAttributeValue("unique"));
            StringBuilder columnNames = new StringBuilder();

            @SuppressWarnings("unchecked")
            Iterable<Element> columns = index.getChildren("column");
            for (Element element : columns) {
                if (columnNames.length() > 0) {
                    columnNames.append(", ");
                }
                // Each column name is passed through the dialect, which may rewrite it, before
                // being joined with ", ".
                columnNames.append(databaseType.getUpdatedIndexColumn(element.getAttributeValue("name")));
            }

            String createIndex = indexUnique ? "CREATE UNIQUE INDEX " : "CREATE INDEX ";
            if (getDatabaseFamilyFilter(index)) {
                ExecutableStatement statement = new ExecutableStatement(createIndex + indexName + " ON " + tableName + " (" + columnNames.toString() + ")");

                queries.add(statement);
            }

        }

        return queries;
    }

    /**
     * Extract the SQL that is related to the foreign key constraints.
     */
    private List<ExecutableStatement> parseForeignKeys(String tableName, Element table) {
        List<ExecutableStatement> queries = new ArrayList<ExecutableStatement>();

        @SuppressWarnings("unchecked")
        Iterable<Element> foreignKeys = table.getChildren("foreignKey");

        for (Element foreignKey : foreignKeys) {
            String foreignKeyName = foreignKey.getAttributeValue("name");
            String foreignTable = foreignKey.getAttributeValue("foreignTable");
            String localColumns = "";
            String foreignColumns = "";

            // get a list of column names
            @SuppressWarnings("unchecked")
            List<Element> foreignReferences = foreignKey.getChildren("reference");
            // Local and foreign columns are built pairwise in reference order. For example,
            // references A→X and B→Y give "A, B" and "X, Y".
            for (Element ref : foreignReferences) {
                if (!localColumns.isEmpty()) {
                    localColumns += ", ";
                }
                localColumns += ref.getAttributeValue("localColumn");

                if (!foreignColumns.isEmpty()) {
                    foreignColumns += ", ";
                }
                foreignColumns += ref.getAttributeValue("foreignColumn");
            }

            String onDelete = foreignKey.getAttributeValue("onDelete");
            String onDeleteSegment = "";
            // No ON DELETE clause is emitted when the attribute is missing, empty or "no action"
            // in any case. Any other value is translated by the dialect, which also receives the
            // constraint name.
            if (onDelete != null && !onDelete.isEmpty()
                    && !onDelete.equalsIgnoreCase("no action")) {
                onDeleteSegment = " ON DELETE " + databaseType.getOnDeleteBehaviour(onDelete, foreignKeyName);
            }

            if (getDatabaseFamilyFilter(foreignKey)) {
                // The foreign column list goes through getOrderedFKColumns before use, so the
                // dialect controls its final form.
                ExecutableStatement statement = new ExecutableStatement("ALTER TABLE " + tableName + " ADD CONSTRAINT " + foreignKeyName + " FOREIGN KEY (" + localColumns + ")" + " REFERENCES " + foreignTable
                        + "(" + databaseType.getOrderedFKColumns(foreignColumns) + ")" + onDeleteSegment);

                queries.add(statement);
            }

        }

        return queries;
    }

    /**
     * Extract the SQL that is related to the table's triggers.
     */
    private List<ExecutableStatement> parseTriggers(String tableName, Element table) {

        List<ExecutableStatement> queries = new ArrayList<ExecutableStatement>();
        List<String> columns = new ArrayList<String>();
        // allColumns keeps every column. columns drops the five audit columns. comparisonColumns
        // additionally drops BLOB-typed columns. Each trigger builder receives whichever list it
        // needs.
        List<String> allColumns = new ArrayList<String>();
        List<String> comparisonColumns = new ArrayList<String>();

        @SuppressWarnings("unchecked")
        Iterable<Element> columnNodes = table.getChildren("column");

        // pull the column information
        for (Element column : columnNodes) {
            String columnName = column.getAttributeValue("name");
            String columnType = column.getAttributeValue("type");

            // add to complete list
            allColumns.add(columnName);

            // we keep separate lists without the audit columns; the
            // comparison list also leaves out BLOB columns
            if (!columnName.equalsIgnoreCase("WHEN_CREATED")
                    && !columnName.equalsIgnoreCase("WHO_CREATED")
                    && !columnName.equalsIgnoreCase("WHEN_UPDATED")
                    && !columnName.equalsIgnoreCase("WHO_UPDATED")
                    && !columnName.equalsIgnoreCase("WEB_UPDATED")) {

                // Only columns that survive the audit-name check reach this type test, so those
                // columns need a type attribute.
                if (!columnType.equalsIgnoreCase("BLOB")) {
                    comparisonColumns.add(columnName);
                }

                columns.add(columnName);
            }
        }

        @SuppressWarnings("unchecked")
        List<Element> triggers = table.getChildren("trigger");

        List<String> statements;
        // Triggers are not passed through the family filter; each dialect method decides what to
        // emit.
        for (Element trigger : triggers) {

            //pull trigger info
            String triggerName = trigger.getAttributeValue("name");
            String type = trigger.getAttributeValue("type");
            String event = trigger.getAttributeValue("event");
            String triggerDetails = trigger.getText();

            // Exact names are checked before the suffix rules. This matters because
            // AUDIT_EVS_ALL_ARC_TR also ends in ARC_TR and would otherwise get the generic archive
            // trigger.
            if (triggerName.equals("SEQ_ID_CHECKOUTS_CLN_EXP_TR")) {
                statements = databaseType.getCreateSeqIdCheckoutsTr(tableName, triggerName, type, event, triggerDetails);
            } else if (triggerName.equals("AUDIT_EVS_INSERT_ORDER_TR")) {
                // This named trigger is emitted only for the two Oracle database types and skipped
                // entirely elsewhere.
                if (!databaseType.equals(DatabaseType.ORACLE) && !databaseType.equals(DatabaseType.ORACLE_RAC)) {
                    // skip these other than for Oracle.
                    continue;
                }
                statements = databaseType.getCreateAuditEvsInsertOrderTr(tableName, triggerName, type, event, triggerDetails);
            } else if (triggerName.equals("PERSONS_FORM_PERMS_UA_TG")) {
                statements = databaseType.getCreatePersonsFormPermsUaTg(tableName, triggerName, type, event, triggerDetails);
            } else if (triggerName.equals("AUDIT_EVS_ALL_ARC_TR")) {
                statements = databaseType.getCreateAuditEvsAllArcTr(tableName, triggerName, type, event, triggerDetails);
            } else if (triggerName.endsWith("IA_TR")) {
                // The key comes from the context registered during this table's CREATE TABLE step,
                // and may be null when the table has no key or it was filtered out.
                statements = databaseType.getCreateTriggerIA(tableName, triggerName, type, event, comparisonColumns, context.getPrimaryKeys().get(tableName), triggerDetails);
            } else if (triggerName.endsWith("REV_TR")) {
                statements = databaseType.getCreateTriggerREV(tableName, triggerName, type, event, columns, comparisonColumns, context.getPrimaryKeys().get(tableName), triggerDetails);
            } else if (triggerName.endsWith("ARC_TR")) {
                statements = databaseType.getCreateTriggerARC(tableName, triggerName, type, event, allColumns, triggerDetails);
            } else {
                // Any name matching none of the rules aborts the whole parse, and with it the
                // constructor.
                throw new RuntimeException("Encountered an unsupported trigger '" + triggerName + "'");
            }

            for (String s : statements) {
                queries.add(new ExecutableStatement(s));
            }

        }

        return queries;
    }

    /**
     * Extract the SQL that is related to the data insert rows.
     */
    private List<ExecutableStatement> parseDataInserts(String tableName, Element table) {

        // Present only if extractPrimaryKey registered a key for this table earlier in the same
        // parseTables pass.
        PrimaryKey primaryKey = context.getPrimaryKeys().get(tableName);

        String colNamesNode = table.getChildText("dataColNames");
        @SuppressWarnings("unchecked")
        Iterable<Element> rows = table.getChildren("r");
        // Rows without a non-empty dataColNames child are rejected outright, rather than silently
        // producing no inserts.
        if ((colNamesNode == null || colNamesNode.length() == 0) && rows != null && rows.iterator().hasNext()) {
            throw new IllegalArgumentException("Table has data rows but no dataColNames row.");
        }
        if (colNamesNode == null || rows == null || !rows.iterator().hasNext()) {
            return Collections.emptyList();
        }

        List<String> columnNames = new ArrayList<String>();
        // For example, "ID, NAME" becomes [ID, NAME]; every row must then supply exactly that many
        // values.
        for (String colName : colNamesNode.split(",")) {
            columnNames.add(colName.trim());
        }

        List<ExecutableStatement> queries = new ArrayList<ExecutableStatement>();
        for (Element data : rows) {

            // Each r element is filtered individually, so rows can be limited to particular
            // database families.
            if (getDatabaseFamilyFilter(data)) {
                ExecutableStatement insert = parseInsertStatement(tableName, columnNames, data.getText());
                queries.add(insert);
            }
        }

        // Only single-column sequenceable keys get the dialect's wrapper statements. Pre-insert
        // statements go before the first insert and post-insert statements after the last. This
        // still happens when every row was filtered out.
        if (primaryKey != null && primaryKey.isAtomicKey() && primaryKey.isSequenceable()) {
            // surround the inserts with the statements this database type
            // requires before and after inserting into the table.
            Collection<String> preInsertStatements = databaseType.getPreInsertStatements(tableName);
            if (preInsertStatements.size() != 0) {
                List<ExecutableStatement> statements = new ArrayList<ExecutableStatement>();
                for (String statement : preInsertStatements) {
                    statements.add(new ExecutableStatement(statement));
                }
                queries.addAll(0, statements);
            }

            Collection<String> postInsertStatements = databaseType.getPostInsertStatements(tableName);
            if (postInsertStatements.size() != 0) {
                List<ExecutableStatement> statements = new ArrayList<ExecutableStatement>();
                for (String statement : postInsertStatements) {
                    statements.add(new ExecutableStatement(statement));
                }
                queries.addAll(statements);
            }

        }

        return queries;
    }

    /**
     * Parse the insert statement and pull out the values to be inserted.
     */
    private ExecutableStatement parseInsertStatement(String tableName, List<String> columnNames, String text) {
        // A row is a run of values. A bare lowercase n outside quotes is NULL. Any other character
        // outside quotes sets the type for the next quoted field. Inside quotes, "" stands for one
        // double quote. For example, n,V"O'Brien",N"5" gives "NULL, 'O''Brien', 5" and counts
        // three values.
        int valueCount = 0;
        boolean startField = false;
        char type = 'N';
        char[] textArray = text.toCharArray();
        StringBuilder fieldValue = new StringBuilder();
        StringBuilder queryValues = new StringBuilder();
        List<String> clobValues = new ArrayList<String>();

        for (int i = 0; i < textArray.length; i++) {
            char c = textArray[i];
            // Because n always means NULL outside a field, it can never serve as a type letter.
            if (c == 'n' && !startField) {
                appendQueryValues(queryValues, clobValues, "NULL", 'N');
                valueCount++;
            } else if (c == '"') {
                if (!startField) {
                    startField = true;
                    fieldValue = new StringBuilder();
                } else {
                    if (i < textArray.length - 1 && textArray[i + 1] == '"') {
                        fieldValue.append("\"");
                        i++;
                    } else {
                        startField = false;
                        appendQueryValues(queryValues, clobValues, fieldValue.toString(), type);
                        valueCount++;
                        fieldValue = new StringBuilder();
                    }
                }
            } else {
                // Separators such as commas also land here, but only the character right before
                // the opening quote matters, since it overwrites the type last.
                if (!startField) {
                    type = c;
                } else {
                    // Single quotes are doubled for SQL literals. CLOB values are left as-is
                    // because they are bound as parameters, not inlined.
                    if (c == '\'' && type != 'C') {
                        fieldValue.append('\'');
                    }
                    fieldValue.append(c);
                }
            }
        }

        // The count covers NULLs and closed quoted fields. A mismatch with dataColNames aborts
        // parsing and reports the raw row text.
        if (columnNames.size() != valueCount) {
            throw new RuntimeException("Insert into table " + tableName + " had " + columnNames.size() + " columns, but " + valueCount + " values.  Row [" + text + "]");
        }

        if (fieldValue.length() > 0) {
            appendQueryValues(queryValues, clobValues, fieldValue.toString(), type);
        }
        StringBuilder columnNameBuilder = new StringBuilder();
        for (String cn : columnNames) {
            if (columnNameBuilder.length() > 0) {
                columnNameBuilder.append(",");
            }
            columnNameBuilder.append(cn);
        }

        // The CLOB values travel with the statement in the same order as their "?" placeholders.
        return new ExecutableStatement("INSERT INTO " + tableName + "(" + columnNameBuilder.toString() + ") VALUES(" + queryValues.toString() + ")", clobValues);
    }

    /**
     * T turns the value into the dialect's date conversion. C adds a "?" placeholder and keeps the
     * value for binding. F maps a symbolic function name through the dialect and fails if it is
     * unknown. V wraps the value in single quotes. Any other type, such as N, inserts the text
     * raw.
     */
    private void appendQueryValues(StringBuilder queryValues, List<String> clobValues, String value, char type) {
        if (queryValues.length() > 0) {
            queryValues.append(", ");
        }

        switch (type) {
            case 'T':
                queryValues.append(databaseType.getConvertDateFunction(value));
                break;
            case 'C':
                clobValues.add(value);
                queryValues.append("?");
                break;
            case 'F':
                String function = databaseType.getFunction(value);
                if (function == null) {
                    throw new RuntimeException("Cannot find function replacement for " + value + " in " + databaseType);
                }
                queryValues.append(function);
                break;
            default:
                if (type == 'V') {
                    queryValues.append("'");
                }
                queryValues.append(value);
                if (type == 'V') {
                    queryValues.append("'");
                }
                break;
        }
    }

    /**
     * Return the list of all table queries
     */
    public Map<String, Map<QueryType, List<ExecutableStatement>>> getTableQueries() {
        // Returns the parser's own map, not a copy, so changes by callers are visible to
        // collectStatementsByType.
        return perTableQueries;
    }

    /**
     * Return the queries for non-table based objects
     */
    public Map<QueryType, List<ExecutableStatement>> getOtherQueries() {
        // Returns the parser's own map, not a copy, so changes by callers are visible to
        // collectStatementsByType.
        return otherQueries;
    }

    /**
     * Returns null, and registers nothing, when the table has no primaryKey element or its first
     * one is filtered out. Otherwise the key is stored in the context under the table's name
     * attribute, where later steps look it up.
     */
    private PrimaryKey extractPrimaryKey(Element table) {
        if (table.getChildren("primaryKey").iterator().hasNext()) {
            List<String> columnNames = new ArrayList<String>();
            Element key = (Element) table.getChildren("primaryKey").iterator().next();
            if (!getDatabaseFamilyFilter(key)) {
                return null;
            }
            @SuppressWarnings("unchecked")
            Iterable<Element> references = key.getChildren("reference");
            for (Element element : references) {
                columnNames.add(element.getAttributeValue("localColumn"));
            }
            String tableName = table.getAttributeValue("name");
            String name = key.getAttributeValue("name");
            // The identity flag is computed from the sequences already in the context, which is
            // why non-table objects are parsed before tables.
            PrimaryKey primaryKey = new PrimaryKey(name, columnNames, isIdentityTable(tableName));
            context.getPrimaryKeys().put(tableName, primaryKey);
            return primaryKey;
        }

        return null;
    }

    /**
     * A table counts as an identity table when the dialect agrees and some registered sequence
     * names it. LOW_USE_USER_DATA qualifies in the same way once at least one sequence exists.
     * REV_SEQ is always true, whatever the dialect says.
     */
    private boolean isIdentityTable(String tableName) {
        for (Sequence sequence : context.getSequences()) {
            if ((sequence.getTableName().equals(tableName) || tableName.equals("LOW_USE_USER_DATA"))
                    && databaseType.isIdentityTable(tableName)) {
                return true;
            }
        }

        if (tableName.equals("REV_SEQ")) {
            return true;
        }

        return false;
    }

    /**
     * Exposes the sequences and primary keys gathered while parsing, so other steps can reuse
     * them.
     */
    public SeedParserContext getContext() {
        return context;
    }
}
