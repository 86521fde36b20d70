package com.quabelor.installer;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;
import com.quabelor.installer.util.DatabaseType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

public class PatchJdbcConnectionValidator implements DataValidator {
    /**
     * Allows 1 to 20 word characters or hyphens, for example "xm_user-1" passes and "xm.user"
     * fails.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("[\\w_-]{1,20}");
    
    /** The ID of the current error message. */
    protected String errorId;

    @Override
    public Status validateData(AutomatedInstallData data) {
        // Does nothing and passes unless the database update flag is "true" (ignoring case); a
        // missing value counts as false.
        if (!Boolean.valueOf(data.getVariable("PatchInstaller.updateDatebase"))) {
            return Status.OK;
        }

        // Resets DB_DETECTED and the error before any check, so an early return never leaves a
        // result from a prior run.
        clearData(data);

        String hostname = data.getVariable(VariableNames.DB_HOST);
        if (hostname == null || hostname.isEmpty()) {
            errorId = "validation.emptyHostname";
            return Status.ERROR;
        }
        
        String port = data.getVariable(VariableNames.DB_PORT);
        if (port == null || port.isEmpty()) {
            errorId = "validation.emptyPort";
            return Status.ERROR;
        }

        try {
            int portNumber = Integer.parseInt(port);
            // Only 1 through 65535 pass; "0" and "65536" give invalidPort, "abc" gives
            // nonNumericPort.
            if (portNumber < 1 || portNumber > 65535) {
                errorId = "validation.invalidPort";
                return Status.ERROR;
            }
        } catch (NumberFormatException nfe) {
            errorId = "validation.nonNumericPort";
            return Status.ERROR;
        }

        String sid = data.getVariable(VariableNames.DB_SID);
        if (sid == null || sid.isEmpty()) {
            errorId = "validation.emptySid";
            return Status.ERROR;
        }

        String dbaUsername = data.getVariable(VariableNames.DB_ADMIN_USER);
        if (dbaUsername == null || dbaUsername.isEmpty()) {
            errorId = "validation.emptyDbaUser";
            return Status.ERROR;
        } 
        
        String dbaPassword = data.getVariable(VariableNames.DB_ADMIN_PASSWORD);
        if (dbaPassword == null || dbaPassword.isEmpty()) {
            errorId = "validation.emptyDbaPass";
            return Status.ERROR;
        }
        
        String username = data.getVariable(VariableNames.DB_QUABELOR_USER);
        if (username == null || username.isEmpty()) {
            errorId = "validation.emptyDbUser";
            return Status.ERROR;
        }
        else if (!USERNAME_PATTERN.matcher(username).matches()) {
            errorId = "validation.invalidDbUser";
            return Status.ERROR;
        }       
          
        DatabaseType type = DatabaseType.valueOf(data.getVariable(VariableNames.DB_TYPE).toUpperCase());
        // Each URL is built with its own user, for example the admin URL with dbaUsername and
        // DB_URL with the quabeLor user.
        String dbaUrl = type.getUrl(hostname, port, sid, dbaUsername);
        data.setVariable(VariableNames.DBA_URL, dbaUrl);
        data.setVariable(VariableNames.DB_URL, type.getUrl(hostname, port, sid, username));

        // For Oracle RAC only the URLs are stored here and OK is returned; the connection is
        // tested separately.
        if (!type.equals(DatabaseType.ORACLE_RAC)) {
            // The quabeLor password is passed as null because only the admin account connects
            // here.
            return testDatabaseConnection(data, dbaUrl, type, hostname, port, sid, dbaUsername, dbaPassword, username, null);
        }

        return DataValidator.Status.OK;
    }//validateData

    /**
     * Determines if the quabeLor user (and on SQL Server its tablespace) exists in the given database.
     * 
     * @param databaseUrl
     * @param type
     * @param dbaUsername
     * @param dbaPassword
     * @param username
     * @returns DataValidator.Status.OK if user has been found; DataValidator.Status.ERROR in another case.
     */
    protected Status testDatabaseConnection(AutomatedInstallData data, String databaseUrl, DatabaseType type, String hostname, String port, String sid, String dbaUsername, String dbaPassword, String username, String password) {
        Connection conn = null;

        try {
            //Loads the database driver.
            Class.forName(type.getDriverClass());

            //Tries to connect to the database using given parameters.
            conn = type.getConnection(databaseUrl, dbaUsername, dbaPassword);

            boolean tablespaceDetected = false;
            boolean userDetected = false;

            //Figures out if we are able to find the tablespace inside of the parent database.
            Statement statement = conn.createStatement();
            if (DatabaseType.SQLSERVER == type) {
                try {
                    ResultSet rs = statement.executeQuery(type.getFindTablespaceStatement(username));
                    // isBeforeFirst is true only when the query returned at least one row.
                    tablespaceDetected = rs != null && rs.isBeforeFirst();
                } finally {
                    statement.close();
                }
            }
            else {
                //Only SQL Server is checked for a tablespace.
                tablespaceDetected = true;
                statement.close();
            }

            //Figures out if we are able to find the user inside of the parent database.
            statement = conn.createStatement();
            try {
                ResultSet rs = statement.executeQuery(type.getFindUserStatement(username));
                // The query is expected to return one row with a count; more than zero means the
                // user exists.
                rs.next();
                userDetected = rs.getInt(1) > 0;
            } finally {
                statement.close();
            }

            //Stores the detection result.
            if (userDetected && tablespaceDetected) {
                data.setVariable(VariableNames.DB_DETECTED, "true");
                return DataValidator.Status.OK;
            }

            //User or tablespace is missing.
            errorId = VariableNames.DB_INVALID_USER_TABLESPACE;

        } catch (Exception e) {
            System.out.println(e.getMessage());
            errorId = VariableNames.DB_INVALID_CONNECTION;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    //Do nothing.
                }
            }
        }

      //Stores the detection result.
        data.setVariable(VariableNames.DB_DETECTED, "false");
        return DataValidator.Status.ERROR;
    }//testDatabaseConnection

    /**
     * Clears the data that was already collected.
     * 
     * @param data Quabelor installer data.
     */
    private void clearData(AutomatedInstallData data) {
        data.setVariable(VariableNames.DB_DETECTED, "");
        errorId = null;
    }//clearData
    
  //helper methods
    @Override
    public String getWarningMessageId() {
        return null;
    }//getWarningMessageId

    @Override
    public String getErrorMessageId() {
        return errorId;
    }//getErrorMEssageId

    @Override
    public boolean getDefaultAnswer() {
        // Returns true, unlike the node and web validators which return false.
        return true;
    }//getDefaultAnswer
}
