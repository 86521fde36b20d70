/*
 * Describes how the installer talks to a DB2 server. It covers the JDBC driver and URL template,
 * the type and function name mappings, and the SQL for creating and dropping tablespaces, granting
 * rights, looking up catalog entries and building triggers. The constructor fills fields and maps
 * held by the DatabaseType superclass, which getUrl and getTypeString later read back. Each
 * trigger builder assembles a DB2 SQL body in a StringBuilder and passes it, with the table,
 * trigger name, type and event, to getBasicTriggerCreateSt, whose list is returned.
 * getDropObjectsStatement yields an ordered statement list that DatabaseCleanup runs one by one.
 */
package com.quabelor.installer.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

class DB2 extends DatabaseType {

	DB2() {
		driverClass = "com.ibm.db2.jcc.DB2Driver";
		urlFormat = "jdbc:db2://{hostname}:{port}/{dbName}";
		vendor = "DB2";
		family = "db2";
		// Version 10 is the only entry in the supported list.
		supportedVersions = Arrays.asList(10);
		dialectClass = "com.invoqsystems.apex.dao.hibernate.dialect.AlarmPointDB2Dialect";
		quartzLockClass = "org.quartz.impl.jdbcjobstore.UpdateLockRowSemaphore";
		quartzDelegateClass = "org.quartz.impl.jdbcjobstore.DB2v8Delegate";
		
		// Keys are generic type names and values are the DB2 column types. For example, BOOL
		// becomes a one-character VARCHAR, BYTEA becomes BLOB and NUMERIC becomes BIGINT.
		typeMap.put("BLOB", "BLOB");
		typeMap.put("BYTEA", "BLOB");
		typeMap.put("CHAR", "CHAR");
		typeMap.put("CLOB", "CLOB");
		typeMap.put("BOOL", "VARCHAR(1)");
		typeMap.put("TIMESTAMP", "TIMESTAMP");
		typeMap.put("NUMERIC", "BIGINT");
		typeMap.put("VARCHAR", "VARCHAR");

		
		// Maps placeholder function names to DB2 built-ins, so CURRENT_USER_FUNCTION becomes USER.
		functionMap.put("CURRENT_TIME_FUNCTION", "CURRENT_TIMESTAMP");
		functionMap.put("CURRENT_USER_FUNCTION", "USER");
	}

	@Override
	public String getCreateDatabaseStatement(String databaseName) {
		// On DB2 the installer's database is a tablespace named after databaseName, with automatic
		// storage that starts at 650M and grows in 50M steps.
		return "CREATE TABLESPACE " + databaseName + " MANAGED BY AUTOMATIC STORAGE INITIALSIZE 650M INCREASESIZE 50M";
	}

	@Override
	public String getDropDatabaseStatement(String databaseName) {
		return "DROP TABLESPACE " + databaseName;
	}

	// Each object kind is dropped through a temporary procedure that is created, called and dropped again.
	@Override
	public List<String> getDropObjectsStatement(String databaseName) {
		// Each triple creates a procedure, calls it and drops it. The procedure loops over syscat
		// rows whose OWNER or DEFINER equals the upper-cased databaseName and runs one DROP per
		// row. DB2 keeps unquoted identifiers upper-case in the catalog, so "app" must become
		// 'APP' to match. Objects go in this order: triggers, sequences, functions, procedures,
		// types, foreign keys, tables, views. A foreign key is removed with ALTER TABLE ... DROP
		// FOREIGN KEY, using the table and constraint name from syscat.references. Only base
		// tables (TYPE='T') are dropped in the table step.
		return Arrays.asList(
				"create procedure TTMP_DROP_TRIGGERS () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT trigname FROM syscat.triggers WHERE OWNER='" + databaseName.toUpperCase() + "' DO SET q = 'DROP TRIGGER " + databaseName.toUpperCase() + ".'||row.trigname; execute immediate q; END FOR;END", 
				"CALL TTMP_DROP_TRIGGERS", 
				"DROP PROCEDURE TTMP_DROP_TRIGGERS",
				"create procedure TTMP_DROP_SEQUENCES () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT seqname FROM syscat.sequences WHERE OWNER='" + databaseName.toUpperCase() + "' DO SET q = 'DROP SEQUENCE " + databaseName.toUpperCase() + ".'||row.seqname; execute immediate q; END FOR;END", 
				"CALL TTMP_DROP_SEQUENCES", 
				"DROP PROCEDURE TTMP_DROP_SEQUENCES",
				"create procedure TTMP_DROP_FUNCTIONS () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT funcname FROM syscat.functions WHERE DEFINER='" + databaseName.toUpperCase() + "' DO SET q = 'DROP FUNCTION " + databaseName.toUpperCase() + ".'||row.funcname; execute immediate q; END FOR;END", 
				"CALL TTMP_DROP_FUNCTIONS", 
				"DROP PROCEDURE TTMP_DROP_FUNCTIONS",
				"create procedure TTMP_DROP_PROCEDURES () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT procname FROM syscat.procedures WHERE DEFINER='" + databaseName.toUpperCase() + "' DO SET q = 'DROP PROCEDURE " + databaseName.toUpperCase() + ".'||row.procname; execute immediate q; END FOR;END", 
				"CALL TTMP_DROP_PROCEDURES", 
				"DROP PROCEDURE TTMP_DROP_PROCEDURES",
				"create procedure TTMP_DROP_TYPES () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT typename FROM syscat.datatypes WHERE OWNER='" + databaseName.toUpperCase() + "' DO SET q = 'DROP TYPE " + databaseName.toUpperCase() + ".'||row.typename; execute immediate q; END FOR;END", 
				"CALL TTMP_DROP_TYPES", 
				"DROP PROCEDURE TTMP_DROP_TYPES",
				"create procedure TTMP_DROP_FKS () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT tabname, constname FROM syscat.references WHERE DEFINER='" + databaseName.toUpperCase() + "' DO SET q = 'ALTER TABLE " + databaseName.toUpperCase() + ".'||row.tabname||' DROP FOREIGN KEY '||row.constname; execute immediate q; END FOR;END", 
				"CALL TTMP_DROP_FKS", 
				"DROP PROCEDURE TTMP_DROP_FKS",
				"create procedure TTMP_DROP_TABLES () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT tabname FROM syscat.tables WHERE DEFINER='" + databaseName.toUpperCase() + "' and TYPE='T' DO SET q = 'DROP TABLE " + databaseName.toUpperCase() + ".'||row.tabname; execute immediate q; END FOR;END", 
				"CALL TTMP_DROP_TABLES", 
				"DROP PROCEDURE TTMP_DROP_TABLES",
				"create procedure TTMP_DROP_VIEWS () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT viewname FROM syscat.views WHERE DEFINER='" + databaseName.toUpperCase() + "' DO SET q = 'DROP VIEW " + databaseName.toUpperCase() + ".'||row.viewname; execute immediate q; END FOR;END", 
				"CALL TTMP_DROP_VIEWS", 
				"DROP PROCEDURE TTMP_DROP_VIEWS"
				);
	}

	@Override
	public String getCreateUserStatement(String username, String password) {
		// No user is created on DB2. The null return tells callers there is nothing to run.
		return null;
	}

	@Override
	public String getDropUserStatement(String username) {
		// Null here makes DatabaseCleanup.dropDatabase skip the user drop step.
		return null;
	}

	@Override
	public String getUserTablesStatement() {
		// Reads every table name in syscat.tables, with no filter on schema or owner.
		return "SELECT tabname FROM syscat.tables";
	}

	@Override
	public List<String> getGrantStatements(String databaseName, String username) {
		// The user gets CONNECT and CREATETAB on the database, plus USE of the tablespace created
		// by getCreateDatabaseStatement under the same databaseName.
		return Arrays.asList(
		"GRANT CONNECT, CREATETAB ON DATABASE TO USER " + username,
		"GRANT USE OF TABLESPACE " + databaseName + " TO USER " + username
		);
	}

	@Override
	public String getCreateTriggerStatement(String tableName, String triggerName, String event, String type) {
		// Builds only the trigger header. The timing is BEFORE when type contains "BEFORE" and
		// AFTER for any other value, so "BEFORE INSERT" gives BEFORE and "AFTER UPDATE" gives
		// AFTER. The new and old rows are named n and o, the correlation names every body below
		// relies on, and the trigger fires once per row.
		StringBuilder query = new StringBuilder("CREATE OR REPLACE TRIGGER " + triggerName + " \n");
		query.append(type.contains("BEFORE") ? "BEFORE " : "AFTER ");
		query.append(event).append(" \n");
		query.append(" ON ").append(tableName).append("\n")
		.append(" REFERENCING NEW AS n OLD AS o ").append("\n")
		.append(" FOR EACH ROW \n");
		
		return query.toString();
	}
	
	@Override
	public List<String> getCreateTriggerIA(String tableName, String triggerName, String type, String event, List<String> comparisonColumns, PrimaryKey primaryKey, String triggerDetails) {
		// Each comparison column adds one IF that counts a change. Plain != is unknown when either
		// side is null, so the two extra tests catch a change from null to a value and from a
		// value to null.
		StringBuilder ifClause = new StringBuilder();
		for(String column: comparisonColumns) {
			ifClause.append("    IF ((o." + column + " != n." + column + ")\n");
			ifClause.append("        OR (o." + column + " IS NULL AND n." + column + " IS NOT NULL)\n");
			ifClause.append("        OR (o." + column + " IS NOT NULL AND n." + column + " IS NULL)) THEN\n");
			ifClause.append("           SET changeCount = changeCount + 1;\n");
			ifClause.append("    END IF;\n");
		}		
		StringBuilder query = new StringBuilder("BEGIN \n");
		query.append("  DECLARE changeCount INTEGER DEFAULT 0; \n");		
		// On insert all four audit columns are stamped. CURRENT_TIMESTAMP minus CURRENT_TIMEZONE
		// gives UTC time. DB2 only lets a trigger assign n columns when it fires BEFORE the row is
		// written.
		query.append("  IF INSERTING THEN\n");
		query.append("      SET n.WHEN_CREATED=(CURRENT_TIMESTAMP-CURRENT_TIMEZONE),\n");
		query.append("               n.WHO_CREATED=USER,\n");
		query.append("               n.WHEN_UPDATED=(CURRENT_TIMESTAMP-CURRENT_TIMEZONE),\n");
		query.append("               n.WHO_UPDATED=USER;\n");
		query.append("  END IF;\n");
		query.append("  IF UPDATING THEN\n");
		query.append(ifClause);
		// On update only WHEN_UPDATED and WHO_UPDATED are restamped, and only if at least one
		// comparison column changed. With an empty comparisonColumns list, changeCount stays 0 and
		// updates never touch them.
		query.append("    IF changeCount != 0 THEN\n");
		query.append("      SET n.WHEN_UPDATED=(CURRENT_TIMESTAMP-CURRENT_TIMEZONE),\n");
		query.append("          n.WHO_UPDATED=USER;\n");
		query.append("    END IF;\n");
		query.append("  END IF;\n");		
		query.append("END");

		return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
	}

	@Override
	public List<String> getCreateTriggerREV(String tableName, String triggerName, String type, String event, List<String> columns, List<String> comparisonColumns, PrimaryKey primaryKey, String triggerDetails) {
		// Both lists put ", " before every column so they append right after ACTION and the action
		// literal. For example, columns [ID, NAME] give ", ID, NAME", ", n.ID, n.NAME" and ",
		// o.ID, o.NAME". An empty list adds nothing.
		String insertColumns = "";
		for(String column: columns) {
			insertColumns += ", " + column;
		}
		
		String newColumnList = "";
		String oldColumnList = "";
		for(String column: columns) {
			newColumnList +=  ", n." + column;
			oldColumnList +=  ", o." + column;
		}
		
		StringBuilder ifClause = new StringBuilder();
		for(String column: comparisonColumns) {

			ifClause.append("        IF ((o." + column + " != n." + column + ")\n");
			ifClause.append("            OR (o." + column + " IS NULL AND n." + column + " IS NOT NULL)\n");
			ifClause.append("            OR (o." + column + " IS NOT NULL AND n." + column + " IS NULL)) THEN\n");
			ifClause.append("                SET changeCount = changeCount + 1;\n");
			ifClause.append("        END IF;\n");
		}		
		
		StringBuilder query = new StringBuilder("BEGIN \n");
		query.append("    DECLARE changeCount INTEGER DEFAULT 0;\n");
		query.append("    IF INSERTING THEN\n");
		// A row in tableName_REV holds the action, the listed columns, a REV_SEQ value taken from
		// rev_seq.nextval, and the five audit columns copied from the new row.
		query.append("        INSERT INTO ").append(tableName).append("_REV( ACTION").append(insertColumns).append(", REV_SEQ, WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, WEB_UPDATED )\n");
		query.append("            VALUES ('CREATE'").append(newColumnList).append(", rev_seq.nextval, n.WHEN_CREATED, n.WHO_CREATED, n.WHEN_UPDATED, n.WHO_UPDATED, n.WEB_UPDATED);\n");
		query.append("    END IF;\n");
		query.append("    IF UPDATING THEN\n");
		query.append(ifClause);
		query.append("        IF changeCount != 0 THEN\n");
		// The soft-delete branch is built only when DELETED_ID is one of the logged columns and
		// the primary key has exactly one column. Otherwise every counted update is logged as
		// UPDATE.
		if(columns.contains("DELETED_ID") && primaryKey.getColumnNames().size() == 1) {
			// A row whose DELETED_ID equals its primary key is soft-deleted and is logged as DELETE
			String ifPKString = "";
			// With a one-column key this loop runs once and yields, for example, "n.PERSON_ID" for
			// key PERSON_ID.
			for(String column: primaryKey.getColumnNames()) {
				ifPKString = "n." + column;
			}
			
			query.append("            IF n.DELETED_ID = ").append(ifPKString).append(" THEN\n");
			query.append("                INSERT INTO ").append(tableName).append("_REV( ACTION").append(insertColumns).append(", REV_SEQ, WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, WEB_UPDATED )\n");
			query.append("                    VALUES ('DELETE'").append(newColumnList).append(", rev_seq.nextval, n.WHEN_CREATED, n.WHO_CREATED, n.WHEN_UPDATED, n.WHO_UPDATED, n.WEB_UPDATED);\n");
			query.append("            ELSE\n");
			query.append("                INSERT INTO ").append(tableName).append("_REV( ACTION").append(insertColumns).append(", REV_SEQ, WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, WEB_UPDATED )\n");
			query.append("                    VALUES ('UPDATE'").append(newColumnList).append(", rev_seq.nextval, n.WHEN_CREATED, n.WHO_CREATED, n.WHEN_UPDATED, n.WHO_UPDATED, n.WEB_UPDATED);\n");
			query.append("            END IF;\n");
		} else {
			query.append("            INSERT INTO ").append(tableName).append("_REV( ACTION").append(insertColumns).append(", REV_SEQ, WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, WEB_UPDATED )\n");
			query.append("                VALUES ('UPDATE'").append(newColumnList).append(", rev_seq.nextval, n.WHEN_CREATED, n.WHO_CREATED, n.WHEN_UPDATED, n.WHO_UPDATED, n.WEB_UPDATED);\n");
		}
		query.append("        END IF;\n");
		query.append("    END IF;\n");
		query.append("    IF DELETING THEN\n");
		query.append("        INSERT INTO ").append(tableName).append("_REV( ACTION").append(insertColumns).append(", REV_SEQ, WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, WEB_UPDATED )\n");
		// A physical delete logs the old row's values and audit columns, because no new row
		// exists.
		query.append("            VALUES ('DELETE'").append(oldColumnList).append(", rev_seq.nextval, o.WHEN_CREATED, o.WHO_CREATED, o.WHEN_UPDATED, o.WHO_UPDATED, o.WEB_UPDATED);\n");
		query.append("    END IF;\n");
		query.append("END ");
		
		return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
	}
	
	@Override
	public List<String> getCreateTriggerARC(String tableName, String triggerName, String type, String event, List<String> allColumns, String triggerDetails) {
		// Each column gets a trailing ", ", and the last two characters are then cut, so [A, B]
		// gives "A, B, " and then "A, B". An empty allColumns list makes substring(0, -2) throw
		// StringIndexOutOfBoundsException.
		String insertColumns = "";
		String oldColumnList = "";
		for(String column: allColumns) {
			insertColumns += column + ", ";
			oldColumnList +=  "o." + column + ", ";
		}
		
		insertColumns = insertColumns.substring(0, (insertColumns.length() - 2));
		oldColumnList = oldColumnList.substring(0, (oldColumnList.length() - 2));
		
		StringBuilder query = new StringBuilder("BEGIN \n");
		// Copies the old row column for column into tableName_ARC, so that table needs the same
		// column names.
		query.append("    INSERT INTO ").append(tableName).append("_ARC( ").append(insertColumns).append(")\n");
		query.append("        VALUES (").append(oldColumnList).append(");\n");
		query.append("END ");
		
		return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
	}
	
	@Override
	public List<String> getCreateAuditEvsAllArcTr(String tableName, String triggerName, String type, String event, String triggerDetails) {
		StringBuilder query = new StringBuilder("BEGIN \n");
		// Copies the old audit event row into AUDIT_EVS_ALL_ARC unless PREVENT_ARCHIVE is 'Y'. A
		// null PREVENT_ARCHIVE makes <> unknown, so that row is not archived either.
		query.append("      IF o.PREVENT_ARCHIVE <> 'Y' THEN\n");
		query.append("         INSERT INTO AUDIT_EVS_ALL_ARC( AUDIT_EV_ID, AUDIT_EV_TYPE, CREATION_DATE, AUDIT_EV_DISCRIMINATOR, AP_AUDIT_EV_TYPE, AP_AUDIT_MSG, PERSON_ID, EV_ID, PURGE_TYPE, INITIATOR, NTFN_ID, RECIPIENT_ID, MSG, SYNC_AUDIT_EV_TYPE, SYNC_LEVEL_TYPE, SYNC_NAME, CFG_FILE, STATUS, AUDIT_MSG, DIRECTION, PROV_PROT_ID, NODE_ID, LINE_NUMBER, SVC_PROV_ID, DVC_ID, PROC_DATE, ORG_ID, TBL_NAME, ROW_KEY, FLD_NAME, FLD_VALUE, WHEN_CREATED, CALL_UID, PHONE_NUMBER, CONFERENCE_ID, EXTERNAL_CONFERENCE, COUNTRY, TOKEN_MSG, COMPANY_NAME, NTFN_RECIPIENT_ID, ESCALATION_LEVEL, NTFN_CAT, NTFN_CONTENT, PARENT_NTFN_ID, ROOT_NTFN_ID, NTFN_ACTIONS, INSERT_ORDER)\n");
		query.append("          VALUES (o.AUDIT_EV_ID, o.AUDIT_EV_TYPE, o.CREATION_DATE, o.AUDIT_EV_DISCRIMINATOR, o.AP_AUDIT_EV_TYPE, o.AP_AUDIT_MSG, o.PERSON_ID, o.EV_ID, o.PURGE_TYPE, o.INITIATOR, o.NTFN_ID, o.RECIPIENT_ID, o.MSG, o.SYNC_AUDIT_EV_TYPE, o.SYNC_LEVEL_TYPE, o.SYNC_NAME, o.CFG_FILE, o.STATUS, o.AUDIT_MSG, o.DIRECTION, o.PROV_PROT_ID, o.NODE_ID, o.LINE_NUMBER, o.SVC_PROV_ID, o.DVC_ID, o.PROC_DATE, o.ORG_ID, o.TBL_NAME, o.ROW_KEY, o.FLD_NAME, o.FLD_VALUE, o.WHEN_CREATED, o.CALL_UID, o.PHONE_NUMBER, o.CONFERENCE_ID, o.EXTERNAL_CONFERENCE, o.COUNTRY, o.TOKEN_MSG, o.COMPANY_NAME, o.NTFN_RECIPIENT_ID, o.ESCALATION_LEVEL, o.NTFN_CAT, o.NTFN_CONTENT, o.PARENT_NTFN_ID, o.ROOT_NTFN_ID, o.NTFN_ACTIONS, o.INSERT_ORDER);\n");
		query.append("      END IF;\n");
		query.append("END");
		
		return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
	}
	
	@Override
	public List<String> getCreatePersonsFormPermsUaTg(String tableName, String triggerName, String type, String event, String triggerDetails) {
		StringBuilder query = new StringBuilder("BEGIN \n");
		// The person's FORM_PERMS rows are removed when DELETED_ID changes to any value other than
		// -1. If either side is null the test is unknown and nothing is deleted.
		query.append("      IF (n.DELETED_ID <> o.DELETED_ID AND n.DELETED_ID <> -1) THEN\n");
		query.append("         DELETE FROM FORM_PERMS WHERE PERSON_ID = n.PERSON_ID;\n");
		query.append("      END IF;\n");
		query.append("END");
		
		return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
	}
	
	@Override
	public List<String> getCreateSeqIdCheckoutsTr(String tableName, String triggerName, String type, String event, String triggerDetails) {
		StringBuilder query = new StringBuilder("BEGIN \n");
		// Each firing purges every expired row in seq_id_checkouts, not just the affected one. A
		// row expires when TS plus TTL seconds is before the current UTC time; with TTL 30, a row
		// stamped at 12:00:00 expires after 12:00:30.
		query.append("      DELETE FROM seq_id_checkouts WHERE TS + TTL second < (current_timestamp - current_timezone);\n");
		query.append("END");
		
		return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
	}
	
	@Override
	public String getFindTablespaceStatement(String tablespaceName) {
		// The name is upper-cased to match how the DB2 catalog stores unquoted tablespace names.
		return "SELECT * FROM SYSCAT.TABLESPACES WHERE TBSPACE = '" + tablespaceName.toUpperCase() + "'";
	}

	@Override
	public String getFindUserStatement(String username) {
		// Counts database-authority rows granted to this user as a user grantee. A count of 0
		// means the user holds no database authority.
		return "SELECT COUNT(1) FROM SYSCAT.DBAUTH WHERE GRANTEETYPE = 'U' AND GRANTEE='" + username.toUpperCase() + "'";
	}

	/**
	 * DB2 has sequences, user functions and user types, matching the object kinds removed by
	 * getDropObjectsStatement.
	 */
	@Override
	public boolean sequencesSupported() {
		return true;
	}

	@Override
	public boolean functionsSupported() {
		return true;
	}

	@Override
	public boolean typesSupported() {
		return true;
	}

	@Override
	public String getUrl(String hostname, String port, String sid, String user) {
		return urlFormat.replace("{hostname}", hostname)
						.replace("{port}", port)
						.replace("{dbName}", sid);
	}
	
	@Override
	public String getTypeString(String name, Integer length, boolean sequencedColumn) {
		// For these six names the typeMap entry is returned as is, ignoring length and
		// sequencedColumn, so NUMERIC with any length gives BIGINT. Every other name, such as
		// VARCHAR, goes to the superclass, which can apply the length.
		if(name.equals("BIGINT") || name.equals("NUMERIC") || name.equals("TIMESTAMP") || name.equals("BOOL") || name.equals("BLOB") || name.equals("CLOB")) {
			return typeMap.get(name);
		}
		
		return super.getTypeString(name, length, sequencedColumn);
	}
	
	@Override
	public Connection getConnection(String url, String user, String password) throws SQLException {
		return super.getConnection(url, user, password);
	}
	
	@Override
	public String getNextSequenceValue(String seq) {
		// Appends the DB2 sequence suffix, so "rev_seq" gives "rev_seq.nextVal".
		return seq + ".nextVal";
	}
	
	
	@Override
	public boolean isCreateTableDefaultBeforeRequired() {
		return false;
	}
	
	@Override
	public String getConvertDateFunction(String dateString) {
		// dateString must match the pattern: a four-digit year, then month and day separated by
		// slashes, then 24-hour time with fractional seconds. The text is embedded inside the
		// quotes as it is.
		return "TIMESTAMP_FORMAT('" + dateString + "', 'YYYY/MM/DD HH24:MI:SS.FF')";
	}
}
