/*
 * Removes an installed schema through a DBA connection. It first drops every object the
 * DatabaseType lists, then the tablespace or database, then the user when the type supplies a
 * statement for that. All SQL text comes from the DatabaseType, and the statement and connection
 * are closed in finally blocks even when a step throws.
 */
package com.quabelor.installer.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseCleanup {
	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseCleanup.class);

	public void dropDatabase(DatabaseType database, String dbaUrl, String dbaUser, String dbaPass, String user) throws Exception {
		Connection dbaConn = database.getConnection(dbaUrl, dbaUser, dbaPass);
		try {
			Statement statement = dbaConn.createStatement();
			try {
				// The drop statements go through prepareCall because the list includes procedure
				// creation and CALL statements. They run in list order, and the first failure
				// stops the remaining steps and propagates.
				for (String dropObjectStatement : database.getDropObjectsStatement(user)) {
					executeCallableStatement(dropObjectStatement, dbaConn);
				}

				execute(database.getDropDatabaseStatement(user), statement);

				String dropUserStatement = database.getDropUserStatement(user);
				if(dropUserStatement != null) {
					execute(dropUserStatement, statement);
				}
			} finally {
				statement.close();
			}
		} finally {
			dbaConn.close();
		}
	}

	private void execute(String command, Statement st) throws SQLException {
		// The guard skips building the log message when debug logging is off.
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Executing: " + command);
		}

		st.execute(command);
	}
	
	private void executeCallableStatement(String command, Connection conn) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Executing: " + command);
		}

		CallableStatement callableStatement = conn.prepareCall(command);
		callableStatement.executeUpdate();
		callableStatement.close();
	}
}
