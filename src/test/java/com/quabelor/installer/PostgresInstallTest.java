/*
 * Runs the database jobs against one test database named after USER: t1 creates and seeds it, and
 * the later tests read and change it. Separate databases serve the run without DBA rights
 * (qbempty) and the cleanup (qbclean). Ascending name order keeps that sequence, since each prefix
 * relies on the state that the earlier ones left. Leftovers are dropped before the class and again
 * after it.
 */
package com.quabelor.installer;

import static com.quabelor.installer.PostgresFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator.Status;
import com.quabelor.installer.util.DatabaseCleanup;
import com.quabelor.installer.util.DatabaseSeeder;
import com.quabelor.installer.util.DatabaseType;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The database jobs in the order the installers run them: a fresh install, then the checks that
 * find it again, the node and port checks, the patch installer, and the cleanup.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PostgresInstallTest {
    /**
     * Serves as the user name and the database name, and through databasePanel it is also part of
     * the password.
     */
    private static final String USER = "qbtest";

    @BeforeClass
    public static void dropLeftovers() throws Exception {
        // Drops whatever a run that stopped midway left behind, so t1 finds no database and takes
        // the fresh-install path.
        drop(USER);
        drop("qbempty");
        drop("qbclean");
    }

    @AfterClass
    public static void dropTestDatabases() throws Exception {
        dropLeftovers();
    }

    private static AutomatedInstallData validated(AutomatedInstallData data, Status expected) {
        JdbcConnectionValidator validator = new JdbcConnectionValidator();
        // The validator's error id is the assertion message, so a wrong status names the check
        // that set it.
        assertEquals(validator.getErrorMessageId(), expected, validator.validateData(data));
        return data;
    }

    @Test
    public void t1_freshInstallIsValidatedCreatedAndSeeded() throws Exception {
        // With no database yet, validation marks it as not installed, fills in both JDBC URLs, the
        // driver, the dialect and the Quartz settings, and requires a license.
        AutomatedInstallData data = validated(databasePanel(USER), Status.OK);
        assertEquals("false", data.getVariable("db_already_installed"));
        assertEquals("jdbc:postgresql://" + HOST + ":" + PORT + "/" + DBA_USER, data.getVariable("dba_url"));
        assertEquals("jdbc:postgresql://" + HOST + ":" + PORT + "/" + USER, data.getVariable("db_url"));
        assertEquals("org.postgresql.Driver", data.getVariable("db_driver"));
        assertEquals(DatabaseType.POSTGRES.getDialectClass(), data.getVariable("db_dialect"));
        assertEquals("org.quartz.impl.jdbcjobstore.UpdateLockRowSemaphore", data.getVariable("db_quartz_lock"));
        assertEquals("org.quartz.impl.jdbcjobstore.PostgreSQLDelegate", data.getVariable("db_quartz_delegate"));
        assertEquals("true", data.getVariable("license_required"));
        assertEquals("true", data.getVariable("new_node"));

        data.setVariable("PatchInstaller.patchInstallation", "false");
        data.setVariable("webserver_port", "8085");
        data.setVariable("version", "5.5.2");
        // The one selected pack matches the 1 passed to beforePacks, and webserver_port 8085 is
        // what makes the seeded WEBSERVERURL end in :8085.
        data.selectedPacks = Arrays.asList(new Pack("Web Server", "webserver", "", null, null, false, true, false, null, true));
        RecordingHandler handler = new RecordingHandler();
        CreateDatabaseListener listener = new CreateDatabaseListener();
        listener.beforePacks(data, 1, handler);
        listener.afterPacks(data, handler);

        // The listener plans 25 steps for this fresh install; only a few steps are checked, each
        // by number and name.
        assertEquals(25, handler.stepCount);
        assertTrue(handler.steps.toString(), handler.steps.containsAll(Arrays.asList("1 Parsing database seed",
                "3 Creating the database", "6 Creating tables", "16 Configuring the system")));
        // PostgreSQL folds unquoted names to lower case, so a seed name such as EV_DMN_SEQ shows
        // up as ev_dmn_seq. Nodes has no sequence, and each primary key is the table name with a
        // _pk suffix.
        assertEquals(Arrays.asList("ev_dmn", "glb_const", "nodes"), query(USER,
                "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public' ORDER BY 1"));
        assertEquals(Arrays.asList("ev_dmn_seq", "glb_const_seq"), query(USER,
                "SELECT sequence_name FROM information_schema.sequences ORDER BY 1"));
        assertEquals(Arrays.asList("ev_dmn_pk", "glb_const_pk", "nodes_pk"), query(USER,
                "SELECT constraint_name FROM information_schema.table_constraints WHERE constraint_type = 'PRIMARY KEY' AND table_schema = 'public' ORDER BY 1"));
        assertTrue(query(USER, "SELECT value FROM glb_const WHERE name = 'WEBSERVERURL'").get(0).endsWith(":8085"));
        // Seeding leaves rows for org ids 1 and 2 with deleted_id -1.
        assertEquals(Arrays.asList("1 applications", "2 applications"), query(USER,
                "SELECT org_id || ' ' || name FROM ev_dmn WHERE deleted_id = -1 ORDER BY org_id"));
    }

    @Test
    public void t1_triggerStampsTheTimeWhateverTheSessionZone() throws Exception {
        Connection conn = connect(USER, DBA_USER, DBA_PASS);
        try {
            Statement statement = conn.createStatement();
            // The session zone is set far from UTC, so a stamp taken in the wrong zone would be
            // off by hours rather than seconds.
            statement.execute("SET TIME ZONE 'Asia/Tokyo'");
            statement.execute("CREATE TABLE stamped (id NUMERIC, who_created VARCHAR(50), when_created TIMESTAMP WITH TIME ZONE,"
                    + " who_updated VARCHAR(50), when_updated TIMESTAMP WITH TIME ZONE)");
            // Each statement returned for the trigger is run in order, for BEFORE INSERT OR UPDATE
            // on the new table.
            for (String trigger : DatabaseType.POSTGRES.getCreateTriggerIA("stamped", "stamped_ia_tr", "BEFORE", "INSERT OR UPDATE",
                    Collections.<String>emptyList(), null, null)) {
                statement.execute(trigger);
            }
            statement.execute("INSERT INTO stamped (id) VALUES (1)");
            // Computes the absolute gap in seconds between now() and the stamped time; the
            // 60-second limit allows for a slow run but not for a zone offset.
            ResultSet rs = statement.executeQuery("SELECT abs(extract(epoch FROM now() - when_created)) FROM stamped");
            rs.next();
            assertTrue(String.valueOf(rs.getDouble(1)), rs.getDouble(1) < 60);
            statement.execute("DROP TABLE stamped");
        } finally {
            conn.close();
        }
    }

    @Test
    public void t2_existingInstallIsFoundWithItsReusableNodes() throws Exception {
        // Of these nodes, only A and B have both -1 in the fourth column and NOT_DEPLOYED. C
        // differs in status and D in the fourth value, so the processor lists New:A:B.
        sql(USER, "INSERT INTO nodes VALUES (7, 'A', 'APPLICATION_SERVER', -1, 'NOT_DEPLOYED'),"
                + " (8, 'B', 'NOTIFICATION_SERVER', -1, 'NOT_DEPLOYED'), (9, 'C', 'APPLICATION_SERVER', -1, 'DEPLOYED'),"
                + " (10, 'D', 'APPLICATION_SERVER', 10, 'NOT_DEPLOYED')");
        // The seeded database is now found as installed, so no license is required and no new node
        // is assumed.
        AutomatedInstallData data = validated(databasePanel(USER), Status.OK);
        assertEquals("true", data.getVariable("db_already_installed"));
        assertEquals("false", data.getVariable("license_required"));
        assertEquals("false", data.getVariable("new_node"));
        assertEquals("New:A:B", new CheckAvailableNodesProcessor().process(null));

        NodeConfigValidator nodeConfig = new NodeConfigValidator();
        // Reusing B copies its row into the node variables: id 8, its type, and that type's
        // display name. Choosing New sets node_id to 0 and new_node to true.
        data.setVariable("reuse_node", "B");
        assertEquals(Status.OK, nodeConfig.validateData(data));
        assertEquals(Arrays.asList("8", "B", "NOTIFICATION_SERVER", "Notification Server", "false"), Arrays.asList(data.getVariable("node_id"),
                data.getVariable("node_name"), data.getVariable("node_type"), data.getVariable("node_type_name"), data.getVariable("new_node")));
        data.setVariable("reuse_node", "New");
        assertEquals(Status.OK, nodeConfig.validateData(data));
        assertEquals("0", data.getVariable("node_id"));
        assertEquals("true", data.getVariable("new_node"));
    }

    @Test
    public void t2_racValidatorTestsTheUrlsThatTheDatabaseCheckBuilt() throws Exception {
        AutomatedInstallData data = validated(databasePanel(USER), Status.OK);
        // Blanked so that the next assertion shows the RAC validator setting db_already_installed
        // itself from the URLs that validated built.
        data.setVariable("db_already_installed", "");
        OracleRACConnectionValidator validator = new OracleRACConnectionValidator();
        assertEquals(Status.OK, validator.validateData(data));
        assertEquals("true", data.getVariable("db_already_installed"));
        // A database name that does not exist makes the DBA URL fail, which is reported as invalid
        // connection parameters.
        data.setVariable("dba_url", data.getVariable("dba_url") + "_missing");
        assertEquals(Status.ERROR, validator.validateData(data));
        assertEquals("validation.invalidConnectionParameters", validator.getErrorMessageId());
    }

    @Test
    public void t3_existingDatabaseIsKeptByTheInstallStep() throws Exception {
        AutomatedInstallData data = validated(databasePanel(USER), Status.OK);
        data.setVariable("PatchInstaller.patchInstallation", "false");
        RecordingHandler handler = new RecordingHandler();
        CreateDatabaseListener listener = new CreateDatabaseListener();
        // No packs are passed here. With the database already installed, the listener plans a
        // single step and leaves the nodes rows from t2 in place.
        listener.beforePacks(data, 0, handler);
        listener.afterPacks(data, handler);
        assertEquals(1, handler.stepCount);
        assertEquals(Arrays.asList("7", "8", "9", "10"), query(USER, "SELECT node_id FROM nodes ORDER BY 1"));
    }

    @Test
    public void t3_patchLevelOfTheExistingDatabaseIsChecked() throws Exception {
        // The table is owned by USER so the install user can read its change log. Of its file
        // numbers, 99 sorts last as text while 101 is the highest as a number.
        sql(USER, "CREATE TABLE databasechangelog (filename VARCHAR(255))", "ALTER TABLE databasechangelog OWNER TO " + USER,
                "INSERT INTO databasechangelog VALUES ('db/changelog/99.xml'), ('db/changelog/101.xml')");
        AutomatedInstallData data = databasePanel(USER);
        // A patch level of 101 accepts a log that reaches 101. At 100 the database is ahead of the
        // installer and is refused; the table is dropped again for the later tests.
        data.setVariable("POSTGRES_DB_PATCH_VERSION", "101");
        validated(data, Status.OK);
        data.setVariable("POSTGRES_DB_PATCH_VERSION", "100");
        JdbcConnectionValidator validator = new JdbcConnectionValidator();
        assertEquals(Status.ERROR, validator.validateData(data));
        assertEquals("validation.database.version.higher", validator.getErrorMessageId());
        sql(USER, "DROP TABLE databasechangelog");
    }

    @Test
    public void t4_withoutDbaCredentialsTheUserFindsItsTables() throws Exception {
        AutomatedInstallData data = databasePanel(USER);
        data.setVariable("db_no_dba", "true");
        // Without DBA rights the user still sees the tables that t1 seeded, so the database counts
        // as installed.
        assertEquals("true", validated(data, Status.OK).getVariable("db_already_installed"));

        // The doubled quote is SQL for the single quote in the password that databasePanel builds
        // for qbempty.
        sql(DBA_USER, "CREATE ROLE qbempty LOGIN PASSWORD 'secret''qbempty'", "CREATE DATABASE qbempty OWNER qbempty");
        data = databasePanel("qbempty");
        data.setVariable("db_no_dba", "true");
        assertEquals("false", validated(data, Status.OK).getVariable("db_already_installed"));
        // With db_no_dba, the DBA URL names the user's own database instead of the DBA's.
        assertEquals("jdbc:postgresql://" + HOST + ":" + PORT + "/qbempty", data.getVariable("dba_url"));
    }

    @Test
    public void t5_newNodeNeedsAFreeNameAndPort() throws Exception {
        AutomatedInstallData data = validated(databasePanel(USER), Status.OK);
        data.setVariable("new_node", "true");
        // Port 0 lets the system pick a free port, which this socket holds busy until the finally.
        ServerSocket busy = new ServerSocket(0);
        try {
            // The rows run in order on the same data: an empty name, node A from t2, port 0, the
            // held port (only a warning), and lastly no node_port, which passes.
            Object[][] cases = { { "", "8090", Status.ERROR, "validation.node.nameEmpty" }, { "A", "8090", Status.ERROR, "validation.node.exists" },
                    { "E", "0", Status.ERROR, "validation.invalidPort" }, { "E", String.valueOf(busy.getLocalPort()), Status.WARNING, "validation.portBusy" },
                    { "E", null, Status.OK, null } };
            for (Object[] c : cases) {
                // A fresh validator for each row keeps one row's message ids out of the next.
                NodeSetupValidator validator = new NodeSetupValidator();
                data.setVariable("node_name", (String) c[0]);
                if (c[1] == null) {
                    data.getVariables().remove("node_port");
                } else {
                    data.setVariable("node_port", (String) c[1]);
                }
                assertEquals(c[0] + ":" + c[1], c[2], validator.validateData(data));
                // A warning row is checked against the warning id and every other row against the
                // error id, which is null for the passing row.
                assertEquals(c[3], c[2] == Status.WARNING ? validator.getWarningMessageId() : validator.getErrorMessageId());
            }

            WebSetupValidator web = new WebSetupValidator();
            data.setVariable("webserver_port", String.valueOf(busy.getLocalPort()));
            assertEquals(Status.WARNING, web.validateData(data));
            assertEquals("validation.portBusy", web.getWarningMessageId());
            // This value is outside the TCP port range, so it gives an error rather than a
            // warning.
            data.setVariable("webserver_port", "65536");
            assertEquals(Status.ERROR, web.validateData(data));
            assertEquals("validation.invalidPort", web.getErrorMessageId());
        } finally {
            busy.close();
        }
        // Once closed, the port is free again, so the same number passes unless another process
        // has taken it meanwhile.
        data.setVariable("webserver_port", String.valueOf(busy.getLocalPort()));
        assertEquals(Status.OK, new WebSetupValidator().validateData(data));
    }

    @Test
    public void t6_patchInstallerFindsTheUserAndGrantsItsPermissions() throws Exception {
        // Takes away the user's rights on its own database, so the grant made by the patch
        // listener can be observed.
        sql(DBA_USER, "REVOKE ALL ON DATABASE " + USER + " FROM " + USER);
        AutomatedInstallData data = databasePanel(USER);
        data.setVariable("PatchInstaller.updateDatebase", "true");
        data.setVariable("PatchInstaller.sprint32update", "true");
        PatchJdbcConnectionValidator validator = new PatchJdbcConnectionValidator();
        assertEquals(Status.OK, validator.validateData(data));
        assertEquals("true", data.getVariable("db_already_installed"));

        // has_database_privilege returns a boolean, which getString reads as "t".
        new PatchUpdateDatabaseListener().beforePacks(data, 1, new RecordingHandler());
        assertEquals(Collections.singletonList("t"), query(USER, "SELECT has_database_privilege('" + USER + "', '" + USER + "', 'CREATE')"));

        // A user that does not exist fails the lookup, and the validator resets
        // db_already_installed to false.
        data.setVariable("db_user", "qbnobody");
        assertEquals(Status.ERROR, validator.validateData(data));
        assertEquals("validation.invalid.databaseUserTablespace", validator.getErrorMessageId());
        assertEquals("false", data.getVariable("db_already_installed"));
    }

    @Test
    public void t7_cleanupDropsTheSeededDatabaseAndItsUser() throws Exception {
        String dbaUrl = "jdbc:postgresql://" + HOST + ":" + PORT + "/" + DBA_USER;
        // Seeds qbclean directly through DatabaseSeeder, with the DBA URL and a user URL of its
        // own, apart from USER's database.
        new DatabaseSeeder().seedDatabase(new IzPackProgressIndicator(new RecordingHandler(), 0), false, 8888, DatabaseType.POSTGRES,
                dbaUrl, "jdbc:postgresql://" + HOST + ":" + PORT + "/qbclean", DBA_USER, DBA_PASS, "qbclean", "secret", "1.0");
        assertEquals(Collections.singletonList("qbclean"), query(DBA_USER, "SELECT datname FROM pg_database WHERE datname = 'qbclean'"));

        // After the cleanup, neither the database nor any role named qbclean is left in the
        // pg_database and pg_roles catalogs.
        new DatabaseCleanup().dropDatabase(DatabaseType.POSTGRES, dbaUrl, DBA_USER, DBA_PASS, "qbclean");
        assertEquals(Collections.emptyList(), query(DBA_USER, "SELECT datname FROM pg_database WHERE datname = 'qbclean'"));
        assertEquals(Collections.emptyList(), query(DBA_USER, "SELECT rolname FROM pg_roles WHERE rolname = 'qbclean'"));
    }
}
