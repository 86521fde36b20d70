/*
 * Validates the database settings entered in the installer, then probes the target database and
 * records what later steps need. validateData checks the fields in order and stops at the first
 * failure, keeping that failure's message key in errorId for getErrorMessageId. It then stores
 * admin and user JDBC URLs. For every type except Oracle RAC, testDatabaseConnection connects and
 * records the driver classes. It decides whether the schema already exists, either through DBA
 * catalog queries or, without a DBA account, through a user-table probe. It then checks tablespace
 * consistency, vendor, major version and patch level, and finally sets the license flag and the
 * reusable nodes. Results reach other steps only through install-data variables and the
 * available_nodes attribute.
 */
package com.quabelor.installer;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;
import com.quabelor.installer.util.DatabaseType;
import com.quabelor.installer.util.NodeLight;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class JdbcConnectionValidator implements DataValidator {

    /**
     * Accepts 1 to 20 word characters; "_" is already part of \w. For example "app_user1" matches
     * but "app-user" does not.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("[\\w_]{1,20}");

    /**
     * Reads every applied change-log file name, and findLastAppliedPatchId turns each one into a
     * patch number.
     */
    public static final String DATABASECHANGELOG_QUERY = "SELECT FILENAME FROM DATABASECHANGELOG";
    /**
     * Holds the message key of the failed check. clearData resets it to null at the start of every
     * validateData call, and isValidTablespace depends on that.
     */
    protected String errorId;

    /**
     * Captures the digits of the last path segment before ".xml", so "db/patches/1042.xml" yields
     * 1042. Because matches() is used, the whole name must fit the pattern.
     */
    public static final String DATABASECHANGELOG_FILENAME_REGEX = ".*/(\\d+).xml";
    public static final Pattern PATCH_VERSION_PATTERN = Pattern.compile(DATABASECHANGELOG_FILENAME_REGEX);

    public Status validateData(AutomatedInstallData data) {

        // Resets the detection variables and errorId so that values from an earlier attempt on
        // this panel cannot decide this run.
        clearData(data);

        // Enum.valueOf on the upper-cased db_type throws IllegalArgumentException when no constant
        // has that name.
        final DatabaseType type = DatabaseType.valueOf(data.getVariable("db_type").toUpperCase());
        final String hostname = data.getVariable("db_hostname");
        if (hostname == null || hostname.isEmpty()) {
            errorId = "validation.emptyHostname";
            return Status.ERROR;
        }
        final String port = data.getVariable("db_port");
        if (port == null || port.isEmpty()) {
            errorId = "validation.emptyPort";
            return Status.ERROR;
        }
        try {
            // A non-numeric port such as "abc" gives validation.nonNumericPort, while "70000"
            // parses and then fails the 1 to 65535 range with validation.invalidPort.
            final int portNumber = Integer.parseInt(port);
            if (portNumber < 1 || portNumber > 65535) {
                errorId = "validation.invalidPort";
                return Status.ERROR;
            }
        } catch (NumberFormatException e) {
            errorId = "validation.nonNumericPort";
            return Status.ERROR;
        }

        final String sid = data.getVariable("db_sid");
        // SQL Server is the only type allowed to leave the SID empty.
        if (!type.equals(DatabaseType.SQLSERVER) && (sid == null || sid.isEmpty())) {
            errorId = "validation.emptySid";
            return Status.ERROR;
        }

        // Boolean.valueOf gives false for null or any text other than "true" (ignoring case), so
        // DBA credentials are required unless db_no_dba is true.
        boolean dbNoDba = Boolean.valueOf(data.getVariable("db_no_dba"));
        String dbaUsername = null;
        String dbaPassword = null;

        if (!dbNoDba) {
            dbaUsername = data.getVariable("dba_user");
            if (dbaUsername == null || dbaUsername.isEmpty()) {
                errorId = "validation.emptyDbaUser";
                return Status.ERROR;
            }
            dbaPassword = data.getVariable("dba_pass");
            if (dbaPassword == null || dbaPassword.isEmpty()) {
                errorId = "validation.emptyDbaPass";
                return Status.ERROR;
            }
        }

        final String username = data.getVariable("db_user");
        if (username == null || username.isEmpty()) {
            errorId = "validation.emptyDbUser";
            return Status.ERROR;
        }
        if (!USERNAME_PATTERN.matcher(username).matches()) {
            errorId = "validation.invalidDbUser";
            return Status.ERROR;
        }

        final String password = data.getVariable("db_pass");
        if (password == null || password.isEmpty()) {
            errorId = "validation.emptyDbPass";
            return Status.ERROR;
        }

        // Without DBA credentials, the admin URL is built for the application user.
        final String validDbaUser = dbaUsername != null && !dbaUsername.isEmpty() ? dbaUsername : username;
        final String dbaUrl = type.getUrl(hostname, port, sid, validDbaUser);

        // We store the constructed URLs for use later
        data.setVariable("dba_url", dbaUrl);
        // db_url is always built for the application user, whatever DBA account is used.
        data.setVariable("db_url", type.getUrl(hostname, port, sid, username));

        // Oracle RAC returns OK without a connection test. The driver variables are therefore not
        // set here, and the detection variables keep the empty values clearData gave them.
        if (type.equals(DatabaseType.ORACLE_RAC)) {
            return Status.OK;
        }

        return testDatabaseConnection(data, dbaUrl, type, hostname, port, sid, dbaUsername, dbaPassword, username, password);
    }

    /**
     * databaseUrl is the admin URL from validateData. Any exception inside, including a failed
     * class load or login, ends as validation.invalidConnectionParameters. Failures of the
     * tablespace, version or patch checks return ERROR with their own keys. The connection opened
     * here is closed in finally.
     */
    protected Status testDatabaseConnection(AutomatedInstallData data, String databaseUrl, DatabaseType type, String hostname, String port, String sid, String dbaUsername, String dbaPassword, String username, String password) {
        Connection conn = null;
        try {
            boolean valid = true;
            // The driver is loaded before anything is stored, so a missing driver fails as invalid
            // connection parameters.
            Class.forName(type.getDriverClass());

            // We store the associated driver class names for use later
            data.setVariable("db_driver", type.getDriverClass());
            data.setVariable("db_dialect", type.getDialectClass());
            data.setVariable("db_quartz_lock", type.getQuartzLockClass());
            data.setVariable("db_quartz_delegate", type.getQuartzDelegateClass());

            // With a DBA account, this connection only proves the admin login and feeds the vendor
            // check; existence detection opens its own DBA connection.
            if (dbaUsername != null && !dbaUsername.isEmpty()) {
                conn = type.getConnection(databaseUrl, dbaUsername, dbaPassword);

                addDatabaseExistenceMarkers(data, type, hostname, port, sid, username, password, dbaUsername, dbaPassword);
            } else {
                // Without a DBA account, the application user's login both proves the credentials
                // and serves the user-table probe.
                conn = type.getConnection(databaseUrl, username, password);
                checkNoDBADatabase(data, type, conn);
            }

            // Must run after detection, because isValidTablespace reads the markers that detection
            // just wrote.
            valid = isValidTablespace(data);
            if (!valid) {
                return Status.ERROR;
            }

            valid = isValidDatabaseVersion(data, type, conn);
            if (!valid) {
                return Status.ERROR;
            }


            // Only an existing schema has its patch level checked. A fresh connection as the
            // application user is passed, and findLastAppliedPatchId closes it.
            if (data.getVariable("db_already_installed").equals("true")) {
                valid = isValidDatabasePatchVersion(data, type, type.getConnection(data.getVariable("db_url"), username, password));
                if (!valid) {
                    errorId = "validation.database.version.higher";
                    return Status.ERROR;
                }
            }

            /*
             * We depend on this info in our GUI
             */
            validateLicenseRequired(data);
            // Runs only after every check has passed. For a new database it stores an empty node
            // list.
            checkNodes(data, type, hostname, port, sid, username, password);

        } catch (Exception e) {
            // The stack trace goes to standard error, and the user sees only the generic key.
            e.printStackTrace();
            errorId = "validation.invalidConnectionParameters";
            return Status.ERROR;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                }
            }
        }
        return Status.OK;
    }

    /*
     * Default the license_required flag to the opposite of db_already_installed, unless we can detect a license file.
     */
    private void validateLicenseRequired(AutomatedInstallData data) {
        // An existing database needs no license. A new one needs one unless a license file is
        // found.
        String licenseRequired = data.getVariable("db_already_installed").equals("false") ? "true" : "false";
        if (licenseRequired.equals("true")) {

            // The lookup order is the explicit SYSTEM_custom_license_file path, then a resource on
            // the installer's class path, then a file beside the installer jar.
            String licenseFilePath = data.getVariable("SYSTEM_custom_license_file");
            File licenseFile = null;

            if (licenseFilePath != null && !licenseFilePath.isEmpty()) {

                // A license file was specified
                licenseFile = new File(licenseFilePath);

            } else {
                String licenseFileName = String.valueOf(data.getVariable("default_license_file_name"));

                // If license file is uploaded in installer jar
                if (licenseFileName != null && !licenseFileName.isEmpty()) {
                    // Check if the class loader can resolve the resource
                    URL licenseUrl = getClass().getClassLoader().getResource(licenseFileName);
                    // A class-path resource is recorded as its URL string rather than a file path,
                    // and it clears the requirement at once.
                    if (licenseUrl != null && licenseUrl.getFile() != null && !licenseUrl.getFile().isEmpty()) {
                        data.setVariable("custom_license_file", licenseUrl.toString());
                        licenseRequired = "false";
                    } else {
                        // Otherwise look for the license file next to the installer jar
                        String jarFolder = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath()).getParent();
                        // The folder is the parent of the code-source location, so a jar at
                        // /opt/setup/installer.jar leads to /opt/setup/ followed by the configured
                        // name.
                        licenseFile = new File(jarFolder + "/" + licenseFileName);                    }
                }
            }

            // A candidate counts only if it exists as a regular file; otherwise license_required
            // stays "true".
            if (licenseFile != null && licenseFile.isFile()) {
                data.setVariable("custom_license_file", licenseFile.getAbsolutePath());
                licenseRequired = "false";
            }
        }
        data.setVariable("license_required", licenseRequired);
    }

    /**
     * For an existing schema, lists reusable nodes over a separate connection as the application
     * user and turns each row into a NodeLight of id, name and type.
     */
    private void checkNodes(AutomatedInstallData data, DatabaseType type, String hostname, String port, String sid, String username, String password) throws ClassNotFoundException, SQLException {
        List<NodeLight> nodes = new ArrayList<NodeLight>();
        if (data.getVariable("db_already_installed").equals("true")) {
            final String dbUrl = type.getUrl(hostname, port, sid, username);

            Connection conn = null;
            try {
                Class.forName(type.getDriverClass());
                conn = type.getConnection(dbUrl, username, password);
                Statement statement = conn.createStatement();
                try {
                    // Only rows with DELETED_ID -1 and status NOT_DEPLOYED are offered for reuse.
                    final String AVAILABLE_NODES_QUERY = "SELECT NODE_ID, NAME, TYPE FROM NODES WHERE DELETED_ID=-1 AND DEPLOYMENT_STATUS = 'NOT_DEPLOYED'";
                    ResultSet rs = null;
                    try {
                        rs = statement.executeQuery(AVAILABLE_NODES_QUERY);
                        while (rs.next()) {
                            nodes.add(new NodeLight(rs.getLong(1), rs.getString(2), rs.getString(3)));
                        }
                    } catch (SQLException sqle) {
                        if (rs != null) {
                            rs.close();
                        }
                    }

                } finally {
                    statement.close();
                }
            } finally {
                try {
                    if (conn != null && !conn.isClosed()) {
                        conn.close();
                    }
                } catch (SQLException sqle) {
                }
            }
        }

        // NodeConfigValidator and CheckAvailableNodesProcessor read this attribute back as a List
        // of NodeLight.
        data.setAttribute("available_nodes", nodes);

        String reuseNodeDetails = "Note: Selecting an existing node retains its configured settings, and the node will be updated with a new IP address and log file location. After the installer has finished, do not restart the node at its previous location.";

        data.setVariable("reuse_node_details", reuseNodeDetails);
        // new_node is "true" exactly when no node is available for reuse.
        data.setVariable("new_node", Boolean.toString(nodes.size() == 0).toLowerCase());
    }

    private void clearData(AutomatedInstallData data) {
        /*
         * Clear any old values that may persist from a previous input
         */
        data.setVariable("db_tablespace_exists", "");
        data.setVariable("db_user_exists", "");
        data.setVariable("db_already_installed", "");
        errorId = null;
    }

    /**
     * Uses a separate DBA connection to record two markers. db_tablespace_exists is set when the
     * tablespace query returns any row, and db_user_exists when the user count is positive.
     * db_already_installed becomes "true" only when both markers are "true". Any SQLException sets
     * it to "false", possibly after one marker has already been written.
     */
    private void addDatabaseExistenceMarkers(AutomatedInstallData data, DatabaseType type, String hostname, String port, String sid, String username, String password, String dbaUsername, String dbaPassword) {
        Connection conn = null;
        try {
            conn = type.getConnection(type.getUrl(hostname, port, sid, dbaUsername), dbaUsername, dbaPassword);
            Statement statement = conn.createStatement();
            try {
                ResultSet rs = statement.executeQuery(type.getFindTablespaceStatement(username));
                // isBeforeFirst is true only when the result has at least one row.
                data.setVariable("db_tablespace_exists", Boolean.toString(rs != null && rs.isBeforeFirst()));
            } finally {
                statement.close();
            }

            statement = conn.createStatement();
            try {
                ResultSet rs = statement.executeQuery(type.getFindUserStatement(username));
                // The user query returns a count in its first column; a count of 1, for example,
                // gives "true".
                rs.next();
                boolean userExists = rs.getInt(1) > 0;
                // Also proves the application user can log in. If that login fails, the
                // SQLException marks the schema as not installed before db_user_exists is written.
                type.getConnection(type.getUrl(hostname, port, sid, username), username, password).close();
                data.setVariable("db_user_exists", Boolean.toString(userExists));
            } finally {
                statement.close();
            }

            String dbUserDetected = data.getVariable("db_user_exists");
            String dbTablespaceDetected = data.getVariable("db_tablespace_exists");

            if (dbUserDetected != null && dbUserDetected.equals("true") && (dbTablespaceDetected != null) && dbTablespaceDetected.equals("true")) {
                data.setVariable("db_already_installed", "true");
            } else {
                data.setVariable("db_already_installed", "false");
            }
        } catch (SQLException e) {
            /*
             * If any of these checks fails, assume the database is not installed.
             */

            data.setVariable("db_already_installed", "false");
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignored) {}
            }
        }
    }

    /**
     * The expected version is read from a variable named after the upper-cased type family plus a
     * fixed suffix. With an expected version of 1050, a last applied patch of 1042 passes and 1060
     * fails.
     */
    private boolean isValidDatabasePatchVersion(AutomatedInstallData data, DatabaseType type, Connection conn) {
        int lastAppliedPatchId = findLastAppliedPatchId(conn);
        int expectedBaseVersion = Integer.parseInt(data.getVariable(type.getFamily().toUpperCase() + "_" + VariableNames.DB_PATCH_VERSION));
        return lastAppliedPatchId <= expectedBaseVersion;
    }

    /**
     * Returns the highest patch number in the change log. It returns 0 for an empty log or a
     * SQLException, and it closes the given connection in every case. A name that fails
     * isolatePatchId throws IllegalStateException, which is not caught here, although the
     * connection is still closed.
     */
    public int findLastAppliedPatchId(Connection connection) {
        try {
            final List<Integer> possibleIds = new ArrayList<Integer>();
            final Statement statement = connection.createStatement();
            final ResultSet resultSet = statement.executeQuery(DATABASECHANGELOG_QUERY);
            while (resultSet.next()) {
                final String filename = resultSet.getString(1);
                possibleIds.add(isolatePatchId(filename));
            }
            if (!possibleIds.isEmpty()) {
                return Collections.max(possibleIds);
            }
        } catch (SQLException e) {
            // the change log could not be read, treat the database as unpatched
        } finally {
            try {
                connection.close();
            } catch (SQLException ignored) {}

        }
        return 0;
    }

    /**
     * Throws IllegalStateException for any name that does not match the pattern, for example one
     * not ending in digits followed by ".xml".
     */
    public int isolatePatchId(String filename) {
        final Matcher matcher = PATCH_VERSION_PATTERN.matcher(filename);
        if (matcher.matches()) {
            return Integer.valueOf(matcher.group(1));
        } else {
            throw new IllegalStateException("Couldn't match regex: " + DATABASECHANGELOG_FILENAME_REGEX + " on patch file name: " + filename);
        }
    }

    /**
     * An existing install passes at once. Otherwise the check fails when exactly one of the
     * tablespace and user markers is "true", and a blank marker counts as "false". The result
     * depends on errorId having been null on entry.
     */
    boolean isValidTablespace(AutomatedInstallData data) throws SQLException {

        String databaseDetected = data.getVariable("db_already_installed");
        if ((databaseDetected != null) && databaseDetected.equals("true")) {
            return true;
        }

        String dbUserDetected = data.getVariable("db_user_exists");
        String dbTablespaceDetected = data.getVariable("db_tablespace_exists");

        if (StringUtils.isNotBlank(dbTablespaceDetected) && dbTablespaceDetected.equals("true") && (StringUtils.isBlank(dbUserDetected) || dbUserDetected.equals("false"))) {
            errorId = "validation.invalid.orphaned.tablespace";
        } else if (StringUtils.isNotBlank(dbUserDetected) && dbUserDetected.equals("true") && (StringUtils.isBlank(dbTablespaceDetected) || dbTablespaceDetected.equals("false"))) {
            errorId = "validation.invalid.orphaned.databaseUser";
        }

        return errorId == null;
    }


    /**
     * Skipped when SYSTEM_dev_env is "true". Otherwise the product name must contain the type's
     * vendor name, ignoring case, and the major version must be in the supported set. Error keys
     * join the vendor name between "validation.invalid" and "Vendor" or "Version".
     */
    private boolean isValidDatabaseVersion(AutomatedInstallData data, DatabaseType type, Connection conn) throws SQLException {
        final String devEnv = data.getVariable("SYSTEM_dev_env");
        if (devEnv != null && Boolean.valueOf(devEnv)) {
            return true;
        }

        final DatabaseMetaData metaData = conn.getMetaData();
        final String vendor = metaData.getDatabaseProductName();
        if (!vendor.toLowerCase().contains(type.getVendor().toLowerCase())) {
            System.out.println("Found invalid " + type.getVendor() + " vendor string " + vendor);
            errorId = "validation.invalid" + type.getVendor() + "Vendor";
            return false;
        }

        final int version = metaData.getDatabaseMajorVersion();
        if (!type.getSupportedVersions().contains(version)) {
            System.out.println("Found invalid database version " + version);
            errorId = "validation.invalid" + type.getVendor() + "Version";
            return false;
        }

        return true;
    }


    /**
     * Any row from the user-tables query marks an existing install. An empty result leaves both
     * markers "false". A failed query sets both markers to "true" with db_already_installed
     * "false", which isValidTablespace accepts because neither marker is orphaned.
     */
    private void checkNoDBADatabase(AutomatedInstallData data, DatabaseType type, Connection connection) throws SQLException {

        data.setVariable("db_tablespace_exists", "false");
        data.setVariable("db_user_exists", "false");
        try {
            final Statement statement = connection.createStatement();
            final ResultSet resultSet = statement.executeQuery(type.getUserTablesStatement());
            if (resultSet.next()) {
                data.setVariable("db_tablespace_exists", "true");
                data.setVariable("db_user_exists", "true");
                data.setVariable("db_already_installed", "true");
                return;
            }
        } catch (SQLException e) {
            // the table doesn't exist, that's ok
            data.setVariable("db_user_exists", "true");
            data.setVariable("db_tablespace_exists", "true");
        }
        data.setVariable("db_already_installed", "false");
    }

    public String getErrorMessageId() {
        return errorId;
    }

    public String getWarningMessageId() {
        return null;
    }

    public boolean getDefaultAnswer() {
        return true;
    }
}
