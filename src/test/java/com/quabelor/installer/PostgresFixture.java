/*
 * Connects to the test PostgreSQL server as the DBA to run statements, read query results, and
 * drop a test user together with its database. It also builds the install data that the database
 * tests start from, and RecordingHandler stands in for the install panel so that listeners run
 * without a user.
 */
package com.quabelor.installer;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProgressHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The PostgreSQL server of the tests (system properties db.host, db.port, db.user, db.pass,
 * this machine's server by default) and the variables that the installer's database panel sets.
 */
public class PostgresFixture {
    /**
     * These are read once, when the class loads, so -D settings must reach the JVM that runs the
     * tests.
     */
    public static final String HOST = System.getProperty("db.host", "localhost");
    public static final String PORT = System.getProperty("db.port", "5432");
    public static final String DBA_USER = System.getProperty("db.user", "postgres");
    public static final String DBA_PASS = System.getProperty("db.pass", "postgres");

    /** Install data as the database panel leaves it, for the user and database of that name. */
    public static AutomatedInstallData databasePanel(String user) {
        AutomatedInstallData data = TestInstallData.fresh();
        data.setVariable("db_type", "postgres");
        data.setVariable("db_hostname", HOST);
        data.setVariable("db_port", PORT);
        data.setVariable("db_sid", "quabelor");
        data.setVariable("dba_user", DBA_USER);
        data.setVariable("dba_pass", DBA_PASS);
        data.setVariable("db_user", user);
        // The password holds a single quote, e.g. secret'qbtest for qbtest, so any SQL that embeds
        // it must double the quote, as PostgresInstallTest does with 'secret''qbempty'.
        data.setVariable("db_pass", "secret'" + user);
        data.setVariable("SYSTEM_dev_env", "true");
        // This is the installer's own patch level; PostgresInstallTest raises it to 101 to accept
        // a database whose change log reaches 101.
        data.setVariable("POSTGRES_DB_PATCH_VERSION", "100");
        return data;
    }

    public static Connection connect(String database, String user, String pass) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + database, user, pass);
    }

    /** Runs statements as the DBA in the given database. */
    public static void sql(String database, String... statements) throws SQLException {
        // Callers pass DBA_USER as the database name when they work outside the test databases,
        // for example to create or drop them.
        Connection conn = connect(database, DBA_USER, DBA_PASS);
        try {
            // Statements run in order; the first one that fails throws and skips the rest, and the
            // finally still closes the connection.
            for (String statement : statements) {
                conn.createStatement().execute(statement);
            }
        } finally {
            conn.close();
        }
    }

    public static void drop(String name) throws SQLException {
        // The database goes first because a role that still owns a database cannot be dropped.
        // FORCE ends open sessions on it, and IF EXISTS lets this run when nothing is left.
        sql(DBA_USER, "DROP DATABASE IF EXISTS " + name + " WITH (FORCE)", "DROP ROLE IF EXISTS " + name);
    }

    /** The first column of each row of a query run as the DBA in the given database. */
    public static List<String> query(String database, String sql) throws SQLException {
        Connection conn = connect(database, DBA_USER, DBA_PASS);
        try {
            Statement statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            List<String> values = new ArrayList<String>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        } finally {
            conn.close();
        }
    }

    /** Records what the install panel would show. */
    public static class RecordingHandler implements AbstractUIProgressHandler {
        public final List<String> steps = new ArrayList<String>();
        /**
         * Holds the count passed to startAction, which tests compare with the number of steps a
         * listener plans.
         */
        public int stepCount;

        public void startAction(String name, int count) {
            stepCount = count;
        }

        public void stopAction() {
        }

        public void nextStep(String name, int step, int subSteps) {
            // Each entry is the step number, a space and the step name, e.g. "3 Creating the
            // database".
            steps.add(step + " " + name);
        }

        public void setSubStepNo(int no) {
        }

        public void progress(int subStep, String message) {
        }

        public void emitNotification(String message) {
        }

        /**
         * Agreeing to every warning and question lets a listener go on without anyone at the
         * console.
         */
        public boolean emitWarning(String title, String message) {
            return true;
        }

        public void emitError(String title, String message) {
        }

        public void emitErrorAndBlockNext(String title, String message) {
        }

        public int askQuestion(String title, String question, int choices) {
            return ANSWER_YES;
        }

        public int askQuestion(String title, String question, int choices, int defaultChoice) {
            return ANSWER_YES;
        }
    }
}
