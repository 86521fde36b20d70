package com.quabelor.installer;

import com.izforge.izpack.event.SimpleInstallerListener;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProgressHandler;
import com.quabelor.installer.util.DatabaseType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Updates user permissions in the quabeLor database during a patch installation.
 *
 */
public class PatchUpdateDatabaseListener extends SimpleInstallerListener{

    /** {@inheritDoc} */
    @Override
    public void beforePacks(final AutomatedInstallData data, final Integer packCount,
                           final AbstractUIProgressHandler abstractUIProgressHandler) throws Exception {
        if (!(Boolean.valueOf(data.getVariable(VariableNames.PATCH_UPDATE_FOR_SPRINT32))
            && Boolean.valueOf(data.getVariable(VariableNames.PATCH_UPDATE_FOR_DATABASE)))) {
        	return;
        }

        // Grants run only when validation found the database user; otherwise nothing is changed.
        if (Boolean.valueOf(data.getVariable(VariableNames.DB_DETECTED))) {
            DatabaseType databaseType = DatabaseType.valueOf(data.getVariable(VariableNames.DB_TYPE).toUpperCase());
            updateDatabase(databaseType, data.getVariable(VariableNames.DBA_URL),
            			data.getVariable(VariableNames.DB_ADMIN_USER), data.getVariable(VariableNames.DB_ADMIN_PASSWORD), data.getVariable(VariableNames.DB_QUABELOR_USER));
        }
    }//beforePacks

    /**
     * Grants the quabeLor user its permissions using an administrator connection.
     *
     * @param database  symbol (MySQL, Oracle, MSSQL)
     * @param url       URL of the database for the administrator
     * @param dbaUser   administrator's username
     * @param dbaPass   administrator's user password
     * @param user      quabeLor server user
     * @throws SQLException In case connection with DB failed.
     */
    private void updateDatabase(DatabaseType database, String url, String dbaUser, String dbaPass, String user) throws SQLException {
        // Uses DBA_URL stored by the validator, so validation must have run first in the same
        // session.
        Connection dbaConn = database.getConnection(url, dbaUser, dbaPass);

        try {
        	// The connection is closed in the finally block even when a grant fails, and the
        	// SQLException then aborts the install step.
        	grantUserPermission(dbaConn, database, user);
        } finally {
            dbaConn.close();
        }
    }//updateDatabase

    /**
     * Grant Permission to user specified by arguments.
     *
     * @param dbaConn    connection to the parent database.
     * @param dbType symbol (MySQL, Oracle, MSSQL)
     * @throws SQLException In case can't grant permission to the user.
     */
    private void grantUserPermission(Connection dbaConn, DatabaseType dbType, String user) throws SQLException {       
    	Statement statement = dbaConn.createStatement();
        try {
            // The quabeLor user is passed as both arguments; statements run in order and the first
            // failure stops the rest.
            for(String grantStatement : dbType.getGrantStatements(user, user)) {
            	statement.execute(grantStatement);
            }//for
        } finally {
            statement.close();
        }
    }//grantUserPermission
}
