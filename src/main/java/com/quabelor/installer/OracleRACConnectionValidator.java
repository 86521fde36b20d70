/*
 * Validates Oracle RAC connection settings: it gathers host, port, SID, admin and quabeLor
 * credentials from installer variables and returns the Status of the inherited
 * testDatabaseConnection. The admin URL is taken from DBA_URL as stored earlier, not built here.
 */
package com.quabelor.installer;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.quabelor.installer.util.DatabaseType;

public class OracleRACConnectionValidator extends JdbcConnectionValidator {
	@Override
	public Status validateData(AutomatedInstallData data) {
		errorId = null;

		// A null db_type throws NullPointerException, and a name with no matching constant throws
		// IllegalArgumentException.
		DatabaseType type = DatabaseType.valueOf(data.getVariable(VariableNames.DB_TYPE).toUpperCase());

		String hostname = data.getVariable(VariableNames.DB_HOST);
		String port = data.getVariable(VariableNames.DB_PORT);
		String sid = data.getVariable(VariableNames.DB_SID);

		String dbaUsername = data.getVariable(VariableNames.DB_ADMIN_USER);
		String dbaPassword = data.getVariable(VariableNames.DB_ADMIN_PASSWORD);
		String dbaUrl = data.getVariable(VariableNames.DBA_URL);

		String username = data.getVariable(VariableNames.DB_QUABELOR_USER);
		String password = data.getVariable(VariableNames.DB_QUABELOR_PASSWORD);

		return testDatabaseConnection(data, dbaUrl, type, hostname, port, sid, dbaUsername, dbaPassword, username, password);
	}
}
