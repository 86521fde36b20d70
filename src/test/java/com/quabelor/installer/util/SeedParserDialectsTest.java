/*
 * Runs seed files through SeedParser for Oracle, Oracle RAC, SQL Server, DB2 and Postgres, and
 * compares the generated SQL text with expected strings. The tests use the default seed names and
 * a seed of their own. Each test picks one query type, so each assertion sees only that kind of
 * statement, in seed order.
 */
package com.quabelor.installer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The SQL that the dialects whose servers cannot be had here generate from the shipped seed files
 * and from a seed of the test's own (dialects.xml).
 */
public class SeedParserDialectsTest {
    /**
     * Loaded from the classpath root, like the shipped seeds, because parse prefixes every name
     * with a slash.
     */
    private static final String[] OWN_SEED = { "dialects.xml" };
    /**
     * Group 1 captures the column list and group 2 the value list, each up to the first closing
     * parenthesis, so the DB2 test can compare their comma counts.
     */
    private static final Pattern REV_INSERT = Pattern.compile("INSERT INTO ITEMS_REV\\(([^)]*)\\)\\s*VALUES \\(([^)]*)\\)");

    /**
     * Starts from a context with no sequences and no primary keys. Each parser takes the context
     * left by the previous one, so what an earlier seed records reaches the later seeds. Only
     * statements of the requested query type are kept, appended seed by seed.
     */
    private static List<ExecutableStatement> parse(DatabaseType type, QueryType query, String... seeds) throws Exception {
        SeedParserContext context = new SeedParserContext(new ArrayList<Sequence>(), new HashMap<String, PrimaryKey>());
        List<ExecutableStatement> statements = new ArrayList<ExecutableStatement>();
        for (String seed : seeds) {
            // A missing resource gives a null stream, and the reader constructor then throws
            // NullPointerException before any parsing.
            BufferedReader reader = new BufferedReader(new InputStreamReader(SeedParserDialectsTest.class.getResourceAsStream("/" + seed)));
            SeedParser parser = new SeedParser(reader, type, context);
            context = parser.getContext();
            statements.addAll(parser.collectStatementsByType(query));
        }
        return statements;
    }

    /**
     * Keeps only the command text and drops blob parameters, so tests that check those call parse
     * directly.
     */
    private static List<String> sql(DatabaseType type, QueryType query, String... seeds) throws Exception {
        List<String> commands = new ArrayList<String>();
        for (ExecutableStatement statement : parse(type, query, seeds)) {
            commands.add(statement.getCommand());
        }
        return commands;
    }

    @Test
    public void shippedSeedsGiveEachDialectItsKeys() throws Exception {
        String[] seeds = DatabaseSeeder.DEFAULT_SEED_NAMES;
        for (DatabaseType type : Arrays.asList(DatabaseType.ORACLE, DatabaseType.ORACLE_RAC, DatabaseType.SQLSERVER, DatabaseType.DB2)) {
            // Across all default seeds, each of the four dialects must yield three tables, three
            // primary keys and exactly these two sequences, in this order.
            assertEquals(3, sql(type, QueryType.CREATE_TABLE, seeds).size());
            assertEquals(3, sql(type, QueryType.CREATE_PK, seeds).size());
            assertEquals(Arrays.asList("CREATE SEQUENCE GLB_CONST_SEQ MINVALUE 1 START WITH 100 INCREMENT BY 1",
                    "CREATE SEQUENCE EV_DMN_SEQ MINVALUE 1 START WITH 100 INCREMENT BY 1"), sql(type, QueryType.CREATE_SEQUENCE, seeds));
        }
        // SQL Server still emits the two sequences but does not support them and has no next-value
        // expression. The two tables matching those sequences get IDENTITY(200000,1) on their id
        // column, and the third table gets none.
        List<String> sqlServerTables = sql(DatabaseType.SQLSERVER, QueryType.CREATE_TABLE, seeds);
        assertTrue(sqlServerTables.get(0), sqlServerTables.get(0).startsWith("CREATE TABLE GLB_CONST (GLB_CONST_ID NUMERIC(38) IDENTITY(200000,1)"));
        assertTrue(sqlServerTables.get(1), sqlServerTables.get(1).startsWith("CREATE TABLE EV_DMN (EV_DMN_ID NUMERIC(38) IDENTITY(200000,1)"));
        assertFalse(sqlServerTables.get(2), sqlServerTables.get(2).contains("IDENTITY"));
        assertFalse(DatabaseType.SQLSERVER.sequencesSupported());
        assertEquals(null, DatabaseType.SQLSERVER.getNextSequenceValue("EV_DMN_SEQ"));
        // Oracle declares the id column as plain NUMBER(38) NOT NULL and takes keys from
        // SEQ.nextval. DB2 maps the NODES id to BIGINT.
        assertTrue(sql(DatabaseType.ORACLE, QueryType.CREATE_TABLE, seeds).get(0).startsWith("CREATE TABLE GLB_CONST (GLB_CONST_ID NUMBER(38) NOT NULL"));
        assertEquals("EV_DMN_SEQ.nextval", DatabaseType.ORACLE.getNextSequenceValue("EV_DMN_SEQ"));
        assertTrue(sql(DatabaseType.DB2, QueryType.CREATE_TABLE, seeds).get(2).startsWith("CREATE TABLE NODES (NODE_ID BIGINT NOT NULL"));
    }

    @Test
    public void oracleTakesItsObjectsAndConvertsEachValueKind() throws Exception {
        // From the test's own seed, Oracle gets the view, the type and one function, but no stored
        // procedure.
        assertEquals(Arrays.asList("CREATE VIEW ITEMS_V AS SELECT NAME FROM ITEMS"), sql(DatabaseType.ORACLE, QueryType.CREATE_VIEW, OWN_SEED));
        assertEquals(Arrays.asList("CREATE TYPE ITEM_T AS OBJECT (ID NUMBER)"), sql(DatabaseType.ORACLE, QueryType.CREATE_TYPE, OWN_SEED));
        assertEquals(1, sql(DatabaseType.ORACLE, QueryType.CREATE_FUNCTION, OWN_SEED).size());
        assertEquals(0, sql(DatabaseType.ORACLE, QueryType.CREATE_STORED_PROCEDURE, OWN_SEED).size());
        // Uses parse so the blob value stays visible. The quote in it's is doubled in the SQL,
        // while DATA becomes a ? placeholder and its raw value a'b travels separately, unescaped.
        List<ExecutableStatement> inserts = parse(DatabaseType.ORACLE, QueryType.INSERT, OWN_SEED);
        assertEquals("INSERT INTO ITEMS(ITEMS_ID,NAME,CODE,DATA,CREATED,DELETED_ID,WHO_CREATED) VALUES(1, 'it''s', NULL, ?, "
                + "TO_TIMESTAMP('2020/01/31 10:00:00.0', 'YYYY/MM/DD HH24:MI:SS.FF'), -1, USER)", inserts.get(0).getCommand());
        assertEquals(Arrays.asList("a'b"), inserts.get(0).getBlobParameters());
        assertTrue(sql(DatabaseType.ORACLE, QueryType.CREATE_TABLE, OWN_SEED).get(0)
                .contains("CREATED TIMESTAMP DEFAULT SYS_EXTRACT_UTC(SYSTIMESTAMP) NULL, DELETED_ID NUMBER(38) DEFAULT -1 NOT NULL"));
        assertEquals(Arrays.asList("ALTER TABLE ITEMS ADD CONSTRAINT ITEMS_FK1 FOREIGN KEY (DELETED_ID) REFERENCES OWNERS(OWNERS_ID) ON DELETE CASCADE"),
                sql(DatabaseType.ORACLE, QueryType.CREATE_FK, OWN_SEED));
        assertEquals(Arrays.asList("CREATE INDEX ITEMS_IX1 ON ITEMS (UPPER(NAME))"), sql(DatabaseType.ORACLE, QueryType.CREATE_INDEX, OWN_SEED));
        assertEquals(Arrays.asList("ALTER TABLE ITEMS ADD CONSTRAINT ITEMS_CK1 CHECK (DELETED_ID >= -1)"), sql(DatabaseType.ORACLE, QueryType.CREATE_CK, OWN_SEED));
        // Index 1 is the second trigger of the seed, the revision trigger.
        assertTrue(sql(DatabaseType.ORACLE, QueryType.CREATE_TRIGGER, OWN_SEED).get(1).startsWith("CREATE OR REPLACE TRIGGER ITEMS_REV_TR \nAFTER INSERT OR UPDATE OR DELETE"));
    }

    @Test
    public void sqlServerWrapsIdentityInsertsAndStripsIndexFunctions() throws Exception {
        // One seed row becomes three statements: identity insert switched on, the INSERT with
        // CONVERT style 111 and SYSTEM_USER, then switched off.
        List<String> inserts = sql(DatabaseType.SQLSERVER, QueryType.INSERT, OWN_SEED);
        assertEquals("SET IDENTITY_INSERT ITEMS ON", inserts.get(0));
        assertTrue(inserts.get(1).contains("CONVERT(DATETIME, '2020/01/31 10:00:00.0', 111), -1, SYSTEM_USER)"));
        assertEquals("SET IDENTITY_INSERT ITEMS OFF", inserts.get(2));
        // UPPER is removed, leaving the bare column, and there is no view, only the procedure,
        // which is the reverse of the Oracle case.
        assertEquals(Arrays.asList("CREATE INDEX ITEMS_IX1 ON ITEMS (NAME)"), sql(DatabaseType.SQLSERVER, QueryType.CREATE_INDEX, OWN_SEED));
        assertEquals(Arrays.asList("CREATE PROCEDURE ITEM_P AS SELECT 1"), sql(DatabaseType.SQLSERVER, QueryType.CREATE_STORED_PROCEDURE, OWN_SEED));
        assertEquals(0, sql(DatabaseType.SQLSERVER, QueryType.CREATE_VIEW, OWN_SEED).size());
        // The same CASCADE action becomes NO ACTION for EV_DMN_FK1, yet the ITEMS foreign key
        // keeps CASCADE, so the outcome depends on the constraint name as well.
        assertEquals("NO ACTION", DatabaseType.SQLSERVER.getOnDeleteBehaviour("CASCADE", "EV_DMN_FK1"));
        assertTrue(sql(DatabaseType.SQLSERVER, QueryType.CREATE_FK, OWN_SEED).get(0).endsWith("ON DELETE CASCADE"));
        String revTrigger = sql(DatabaseType.SQLSERVER, QueryType.CREATE_TRIGGER, OWN_SEED).get(1);
        assertTrue(revTrigger.contains("INSERT INTO ITEMS_REV(ACTION, ITEMS_ID, NAME, CODE, DATA, CREATED, DELETED_ID, REV_SEQ"));
    }

    @Test
    public void db2RevisionTriggerGivesAValueForEachColumn() throws Exception {
        // Checks each INSERT INTO ITEMS_REV in the DB2 revision trigger, four in all. Each must
        // split into as many values as columns, for example 7 columns need 7 values, and each must
        // carry a .DATA value followed by a comma.
        Matcher inserts = REV_INSERT.matcher(sql(DatabaseType.DB2, QueryType.CREATE_TRIGGER, OWN_SEED).get(1));
        int count = 0;
        while (inserts.find()) {
            assertEquals(inserts.group(), inserts.group(1).split(",").length, inserts.group(2).split(",").length);
            assertTrue(inserts.group(2), inserts.group(2).contains(".DATA,"));
            count++;
        }
        assertEquals(4, count);
        // Of the two unique keys, one becomes a table constraint and the other a unique index.
        assertEquals(Arrays.asList("ALTER TABLE ITEMS ADD CONSTRAINT ITEMS_UK1 UNIQUE (NAME)", "CREATE UNIQUE INDEX ITEMS_UK2 ON ITEMS (CODE)"),
                sql(DatabaseType.DB2, QueryType.CREATE_UK, OWN_SEED));
        assertTrue(sql(DatabaseType.DB2, QueryType.INSERT, OWN_SEED).get(0).contains("TIMESTAMP_FORMAT('2020/01/31 10:00:00.0', 'YYYY/MM/DD HH24:MI:SS.FF')"));
    }

    /**
     * Parsing the own seed's inserts for Postgres must throw. Those inserts include the date value
     * that the other dialects convert.
     */
    @Test(expected = UnsupportedOperationException.class)
    public void postgresRefusesDateValues() throws Exception {
        parse(DatabaseType.POSTGRES, QueryType.INSERT, OWN_SEED);
    }
}
