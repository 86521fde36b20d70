/*
 * Holds the Oracle settings and SQL text for the installer's database layer. The constructor fills
 * the inherited driver, URL template, dialect and Quartz class names, plus the type and function
 * maps. The overrides then build tablespace, user, grant, trigger-header and lookup statements as
 * plain strings by concatenating the given names. getTypeString answers a few types straight from
 * typeMap and sends the rest to the base class. getConnection sets a fixed session timestamp
 * layout on each connection, and getConvertDateFunction parses strings in that same
 * slash-separated layout.
 */
package com.quabelor.installer.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

class Oracle extends DatabaseType {

    Oracle() {
        this.driverClass = "oracle.jdbc.OracleDriver";
        // Uses the SID form host:port:sid, unlike OracleRac, which puts the same {sid} placeholder
        // into SERVICE_NAME.
        this.urlFormat = "jdbc:oracle:thin:@{hostname}:{port}:{sid}";
        this.vendor = "Oracle";
        this.family = "oracle";
        // Only major version 11 is listed.
        this.supportedVersions = Arrays.asList(11);
        this.dialectClass = "com.invoqsystems.apex.dao.hibernate.dialect.AlarmPointOracleDialect";
        this.quartzLockClass = "org.quartz.impl.jdbcjobstore.UpdateLockRowSemaphore";
        this.quartzDelegateClass = "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate";
        
        // BYTEA also maps to BLOB, so both binary kinds end up in the same Oracle type.
        this.typeMap.put("BLOB", "BLOB");
        this.typeMap.put("BYTEA", "BLOB");
        this.typeMap.put("CHAR", "CHAR");
        this.typeMap.put("CLOB", "CLOB");
        this.typeMap.put("DATE", "DATE");
        // Oracle has no BOOLEAN type, so a one-character column is used
        this.typeMap.put("BOOL", "VARCHAR(1)");
        // In Oracle, DATE = TIMESTAMP excluding fractional seconds
        this.typeMap.put("TIMESTAMP", "TIMESTAMP");
        
        this.typeMap.put("NUMERIC", "NUMBER");
        this.typeMap.put("VARCHAR", "VARCHAR2");
        // UUID maps to NUMBER, and getTypeString returns it with no length, so the column becomes
        // a plain unbounded NUMBER.
        this.typeMap.put("UUID", "NUMBER");
        
        // SYS_EXTRACT_UTC keeps generated times in UTC.
        this.functionMap.put("CURRENT_TIME_FUNCTION", "SYS_EXTRACT_UTC(SYSTIMESTAMP)");
        // USER yields the name of the user logged in to the session.
        this.functionMap.put("CURRENT_USER_FUNCTION", "USER");
    }

    @Override
    public String getCreateDatabaseStatement(String databaseName) {

        // The tablespace and its datafile both take databaseName; for example, "apx" gives
        // DATAFILE 'apx.dbf', starting at 500M and growing automatically in uniform 500K extents.
        // The runs of spaces only separate the clauses.
        return "CREATE TABLESPACE " + databaseName + "    " +
               "DATAFILE '" + databaseName + ".dbf'" + "    " +
               "SIZE 500M" + "    " +
               "AUTOEXTEND ON" + "    " +
               "EXTENT MANAGEMENT LOCAL UNIFORM SIZE 500K";
    }

    @Override
    public String getDropDatabaseStatement(String databaseName) {
        // Removes the tablespace along with everything stored in it and its files on disk.
        return "DROP TABLESPACE " + databaseName + " INCLUDING CONTENTS AND DATAFILES";
    }

    /**
     * DEFAULT TABLESPACE and QUOTA both use the username, so a tablespace with the user's name
     * must already exist when this statement runs.
     */
    @Override
    public String getCreateUserStatement(String username, String password) {
        // Password should be in double quotes instead of single quotes
        return "CREATE USER " + username + "    " +
                "IDENTIFIED BY \"" + password + "\"" + "    " +
                "DEFAULT TABLESPACE " + username + "    " +
                "TEMPORARY TABLESPACE TEMP " + "    " +
                "QUOTA UNLIMITED ON " + username;
    }

    @Override
    public String getDropUserStatement(String username) {
        // Use cascade to also delete all objects, including related tables
        return "DROP USER " + username + " CASCADE";
    }

    @Override
    public String getUserTablesStatement() {
        return "SELECT table_name FROM user_tables";
    }

    @Override
    public List<String> getGrantStatements(String databaseName, String username) {
        // Returns a single statement that grants session and object-creation rights. It grants no
        // rights on other users' tables.
        return Arrays.asList("GRANT CONNECT, CREATE TABLE, CREATE INDEXTYPE, CREATE TYPE, CREATE TRIGGER, "
                           + "   CREATE SEQUENCE, CREATE PROCEDURE, CREATE VIEW  "
                           + "   TO " + username);
    }

    @Override
    public String getCreateTriggerStatement(String tableName, String triggerName,
                                            String event, String type) {
        
        // The returned text ends after FOR EACH ROW and holds no trigger body.
        StringBuilder query = new StringBuilder("CREATE OR REPLACE TRIGGER ");
        query.append(triggerName).append(" \n");
        
        // A type string that does not contain BEFORE gives AFTER; for example, "AFTER" and "" both
        // give AFTER. A null type throws NullPointerException.
        query.append(type.contains("BEFORE") ? "BEFORE " : "AFTER ");
        query.append(event).append(" \n");
        
        query.append(" ON ").append(tableName).append(" FOR EACH ROW \n");
        
        return query.toString();
    }
    
    @Override
    public String getFindTablespaceStatement(String tablespaceName) {
        // Oracle keeps unquoted names in uppercase in the dictionary, so the name is uppercased
        // before it is compared.
        return "SELECT * FROM dba_tablespaces WHERE TABLESPACE_NAME = '"+tablespaceName.toUpperCase()+"'";
    }
    
    @Override
    public String getFindUserStatement(String username) {
        return "SELECT COUNT(1) FROM dba_users WHERE USERNAME='"+username.toUpperCase()+"'";
    }
    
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
    public String getTypeString(String name, Integer length, boolean sequencedColumn) {
        // BOOL, BLOB, BYTEA, CLOB and UUID are mapped without a length
        if (name.equals("BOOL") || name.equals("BLOB") || name.equals("BYTEA") || name.equals("CLOB") || name.equals("UUID")) {
            return this.typeMap.get(name);
        }
        return super.getTypeString(name, length, sequencedColumn);
    }
    
    /**
     * Each returned connection has NLS_TIMESTAMP_FORMAT set to a slash-separated layout with three
     * fractional digits.
     */
    @Override
    public Connection getConnection(String url, String user, String password) throws SQLException {
        Connection c = super.getConnection(url, user, password);
        
        // The statement is closed in the finally block even when the ALTER SESSION fails; the
        // SQLException still reaches the caller.
        Statement statement = c.createStatement();
        try {
            // Set the output format for every new session/connection
            statement.executeUpdate("alter session set NLS_TIMESTAMP_FORMAT = 'YYYY/MM/DD HH24:MI:SS.FF3'");
        
        } finally { statement.close(); }
        
        return c;
    }
    
    @Override
    public String getNextSequenceValue(String seq) {
        // For example, "ORDER_SEQ" gives ORDER_SEQ.nextval, which can only be used inside a SQL
        // expression.
        return seq+".nextval";
    }
    
    @Override
    public String getConvertDateFunction(String dateString) {
        // dateString must follow the YYYY/MM/DD HH24:MI:SS layout with fractional seconds, or
        // Oracle rejects it when the SQL runs.
        return "TO_TIMESTAMP('" + dateString + "', 'YYYY/MM/DD HH24:MI:SS.FF')";
    }
}
