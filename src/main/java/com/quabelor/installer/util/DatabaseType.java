/*
 * Describes the supported database dialects as five shared singletons. Each one supplies the SQL
 * text for creating and dropping databases and users, grants, and triggers, plus the capability
 * flags that DatabaseDeeder checks to skip phases. The base class keeps the connection and
 * framework class names, along with maps that turn logical type and function names into dialect
 * spellings. Nothing in this class fills those maps. The non-abstract methods here give generic
 * defaults: they return no extra statements and pass names through unchanged.
 */
package com.quabelor.installer.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DatabaseType {
	/**
	 * valueOf returns these same instances, so dialects can be compared by identity.
	 */
	public static final DatabaseType ORACLE = new Oracle();
	public static final DatabaseType ORACLE_RAC = new OracleRac();
	public static final DatabaseType SQLSERVER = new SqlServer();
	public static final DatabaseType POSTGRES = new Postgres();
	public static final DatabaseType DB2 = new DB2();
	public static final String BLOB = "BLOB";
	public static final String BYTEA = "BYTEA";
	public static final String BIGINT = "BIGINT";
	public static final String CHAR = "CHAR";
	public static final String CLOB = "CLOB";
	public static final String DATE = "DATE";
	public static final String TIMESTAMP = "TIMESTAMP";
	public static final String NUMERIC = "NUMERIC";
	public static final String VARCHAR = "VARCHAR";
	public static final String UUID = "UUID";
	public static final String BOOL = "BOOL";
	public static final String CURRENT_TIME_FUNCTION = "CURRENT_TIME_FUNCTION";
	public static final String CURRENT_USER_FUNCTION = "CURRENT_USER_FUNCTION";
	
	/**
	 * Names must match exactly and are case-sensitive. For example, "oracle" throws
	 * IllegalArgumentException, and a null name throws NullPointerException.
	 */
	public static DatabaseType valueOf(String name) {
		if(name.equals("ORACLE")) {
			return ORACLE;
		} else if(name.equals("ORACLE_RAC")) {
			return ORACLE_RAC;
		} else if(name.equals("SQLSERVER")) {
			return SQLSERVER;
		} else if(name.equals("POSTGRES")) {
			return POSTGRES;
		} else if(name.equals("DB2")) {
			return DB2;
		} else {
			throw new IllegalArgumentException("Illegal database type " + name);
		}
	}

	/**
	 * A template containing {hostname}, {port}, {sid} and {user} placeholders that getUrl fills
	 * in.
	 */
	protected String urlFormat;
	protected String driverClass;
	protected String vendor;
	protected String family;
	protected String dialectClass;
	protected String quartzLockClass;
	protected String quartzDelegateClass;
	protected List<Integer> supportedVersions;
	/**
	 * Maps logical type names such as BLOB or VARCHAR to how the dialect spells them. An absent
	 * key makes getTypeString return null.
	 */
	protected final Map<String, String> typeMap = new HashMap<String, String>();
	protected final Map<String, String> functionMap = new HashMap<String, String>();
	
	/**
	 * An unmapped name gives null. With a length, it is appended in parentheses, so a mapping of
	 * VARCHAR to "VARCHAR" with length 40 gives "VARCHAR(40)". sequencedColumn is not read by this
	 * base version.
	 */
	public String getTypeString(String name, final Integer length, final boolean sequencedColumn) {
		final String type = typeMap.get(name);
		if(type == null) {
			return null;
		} else {
			if(length == null) {
				return type;
			} else {
				return type + "(" + length + ")";
			}
		}
	}

	public String getFunction(String name) {
		return functionMap.get(name);
	}

	public abstract String getCreateDatabaseStatement(String databaseName);
	
	public abstract String getDropDatabaseStatement(String databaseName);

	/**
	 * By default there are no extra drop statements.
	 */
	public List<String> getDropObjectsStatement(String databaseName){
		return Collections.emptyList();
	}

	public abstract String getCreateUserStatement(String user, String pass);
	
	public abstract String getDropUserStatement(String user);
	
	public abstract String getUserTablesStatement();

	public abstract List<String> getGrantStatements(String user, String schema);

    public abstract String getCreateTriggerStatement(final String tableName, final String triggerName, final String triggerEvent, final String triggerType);

    /**
     * The named trigger variants all fall back to the basic create statement here and ignore their
     * extra arguments.
     */
    public List<String> getCreateTriggerIA(String tableName, String triggerName, String triggerType, String triggerEvent, List<String> newAttributes, PrimaryKey primaryKeyColumn, String triggerDetails) {
        return this.getBasicTriggerCreateSt(tableName, triggerName, triggerType, triggerEvent, triggerDetails);
    }

    public List<String> getCreateTriggerREV(String tableName, String triggerName, String triggerType, String triggerEvent, List<String> fkList, List<String> newAttributes, PrimaryKey primaryKey, String triggerDetails) {
        return this.getBasicTriggerCreateSt(tableName, triggerName, triggerType, triggerEvent, triggerDetails);
    }
    
    public List<String> getCreateTriggerARC(String tableName, String triggerName, String triggerType, String triggerEvent, List<String> typeList, String triggerDetails) {
        return this.getBasicTriggerCreateSt(tableName, triggerName, triggerType, triggerEvent, triggerDetails);
    }
    
    public List<String> getCreateSeqIdCheckoutsTr(String tableName, String triggerName, String triggerType, String triggerEvent, String triggerDetails) {
        return this.getBasicTriggerCreateSt(tableName, triggerName, triggerType, triggerEvent, triggerDetails);
    }
    
    
    public List<String> getCreateAuditEvsInsertOrderTr(String tableName, String triggerName, String triggerType, String triggerEvent, String triggerDetails) {
        return this.getBasicTriggerCreateSt(tableName, triggerName, triggerType, triggerEvent, triggerDetails);
    }
    
    public List<String> getCreatePersonsFormPermsUaTg(String tableName, String triggerName, String triggerType, String triggerEvent, String triggerDetails) {
        return this.getBasicTriggerCreateSt(tableName, triggerName, triggerType, triggerEvent, triggerDetails);
    }
    
    public List<String> getCreateAuditEvsAllArcTr(String tableName, String triggerName, String triggerType, String triggerEvent, String triggerDetails) {
        return this.getBasicTriggerCreateSt(tableName, triggerName, triggerType, triggerEvent, triggerDetails);
    }

    protected List<String> getBasicTriggerCreateSt(String tableName, String triggerName, String triggerType, String triggerEvent, String triggerDetails) {
        // The event is passed before the type, which is the reverse of this method's own parameter
        // order. The result is the create text plus a space and the details, returned as a
        // fixed-size one-element list.
        final String st = this.getCreateTriggerStatement(tableName, triggerName, triggerEvent, triggerType) + " " + triggerDetails;
        return Arrays.asList(st);
    }

	public abstract String getFindTablespaceStatement(String tablespaceName);

	public abstract String getFindUserStatement(String user);

	public abstract boolean sequencesSupported();

	public String getUrl(String hostname, String port, String sid, String user) {
		// Each placeholder is replaced wherever it appears. A null argument makes String.replace
		// throw NullPointerException.
		return urlFormat.replace("{hostname}", hostname).replace("{port}", port).replace("{sid}", sid).replace("{user}", user);
	}

	public Connection getConnection(String url, String user, String password) throws SQLException {
		// DriverManager picks the driver by URL. driverClass is not loaded here.
		return DriverManager.getConnection(url, user, password);
	}
	
	public String getDriverClass() {
		return driverClass;
	}

	public String getVendor() {
		return vendor;
	}

	public String getFamily() {
		return family;
	}
	
	public List<Integer> getSupportedVersions() {
		return supportedVersions;
	}

	public String getDialectClass() {
		return dialectClass;
	}

	public String getQuartzLockClass() {
		return quartzLockClass;
	}

	public String getQuartzDelegateClass() {
		return quartzDelegateClass;
	}
	
	/**
	 * Hooks run around inserts that supply explicit ids. The default is no statements before or
	 * after.
	 */
	public Collection<String> getPreInsertStatements(String tableName) {
		return Collections.emptyList();
	}

	public Collection<String> getPostInsertStatements(String tableName) {
		return Collections.emptyList();
	}
	
	/**
	 * Default capabilities: views and stored procedures are on, and functions and types are off.
	 * The seeder skips the phases that are off.
	 */
	public boolean viewsSupported() {
		return true;
	}

	public boolean storedProceduresSupported() {
		return true;
	}

	public boolean functionsSupported() { return false; }

	public boolean typesSupported() { return false; }

	public String getOnDeleteBehaviour(String onDelete, String foreignKeyName) {
		return onDelete;
	}

	public String getUpdatedIndexColumn(String columnName) {
		return columnName;
	}

	public String getOrderedFKColumns(final String foreignColumns) {
		return foreignColumns;
	}

	public boolean isIdentityTable(String tableName) {
		return true;
	}

	/**
	 * The seeder treats a null result as meaning the table uses an identity column rather than a
	 * sequence.
	 */
	public abstract String getNextSequenceValue(final String sequenceName);

	public abstract String getConvertDateFunction(final String convertDateFunction);

	public boolean isCreateTableDefaultBeforeRequired() {
		return true;
	}

    public String getDefaultString(final String type, final String foreignTableName, final String defaultAttribute) {
		// The attribute is looked up as a function name. A mapped name such as
		// CURRENT_TIME_FUNCTION becomes the dialect's function, and any other value passes through
		// literally. type and foreignTableName are not used here.
		final String function = getFunction(defaultAttribute);
		if (function == null) {
			return defaultAttribute;
		} else {
			return function;
		}
	}
}
