/*
 * Adapts database-neutral schema generation to Microsoft SQL Server through the jTDS driver. The
 * constructor sets the inherited driver, URL pattern, dialect, scheduler and type/function
 * mappings. The other methods turn generic requests into T-SQL text for databases, logins,
 * lookups, column types, identity inserts and trigger bodies. Two fixed name lists decide which
 * tables are identity tables and which foreign keys lose their CASCADE delete rule. Since
 * sequencesSupported reports false, row ids come from IDENTITY columns, and the revision trigger
 * draws numbers by inserting into REV_SEQ and reading SCOPE_IDENTITY(); trigger builders pass
 * their finished body to getBasicTriggerCreateSt.
 */
package com.quabelor.installer.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * SQL Server variant of DatabaseType; the constructor fills the inherited settings and maps that
 * methods such as getUrl and getTypeString read later.
 */
class SqlServer extends DatabaseType
{
    /**
     * Foreign keys whose CASCADE delete rule getOnDeleteBehaviour turns into NO ACTION. Matching
     * is by exact, case-sensitive name, and Arrays.asList gives a fixed-size list, so adding to it
     * at runtime throws UnsupportedOperationException.
     */
    private static final List<String> SQL_SERVER_PROBLEM_FKS = Arrays.asList
    (
        "ORGS_SITES_FK1",
        "AGPG_TARGETAGID_FK2",
        "DATE_RULES_DR_SET_INCLUDES_FK1",
        "DATE_RULES_DR_SET_EXLUDES_FK1",
        "EV_DMN_FK1",
        "NOT_TIM_DEL_NODE_NOT_FK",
        "NTFN_FK1",
        "NE_TRGT_NOTF_FK1",
        "RECIPIENTS_PERSONS_FK1",
        "PERSON_FAVORITES_FK2",
        "PS_SUP_ID_FK",
        "PROCES_FK2",
        "FK_APPLICATION_ID",
        "ORGS_RECIPIENTS_FK1",
        "NOT_RECIP_NOT_FK2",
        "SRC_NOT_RECIPIENT_NOT_FK1",
        "NOT_RECIP_NOT_FK1",
        "AGR_AGID_FK1",
        "SCENS_FK1",
        "SCENS_FK3",
        "SNS_FK2",
        "SC_ORGID_FK1",
        "STD_AGPG_TARGETAGID_FK2",
        "SUB_DMN_FK2",
        "SUBSCR_PREDS_FK2",
        "SUB_RECIPIENTS_FK3",
        "TMP_RPMT_FK1",
        "FK_PV_TO_P",
        "ROLES_ORGID_FK1",
        "ORGS_ORG_DEV_NAMES_FK1",
        "FK_ACTIVITY_UPDATES_DEVICE_ID",
        "PS_PERSON_MSP_ID_FK",
        "PNR_DVC_NTFN_FK1",
        "FK_PERSON_PROFILE_ID"
    );

    /**
     * Tables for which isIdentityTable answers false; every other name, including a listed name in
     * a different letter case, counts as an identity table.
     */
    private static final List<String> SQL_SERVER_ID_SEQUENCE_TABLES = Arrays.asList
    (
        "AUDIT_EVS_ALL",
        "COMM",
        "COMM_FLDS",
        "CONTACT_SESSIONS",
        "CONTINUATIONS",
        "ENH_MSGS",
        "ENH_MSG_MONITORS",
        "ENH_MSG_PREDS",
        "ENH_MSG_PRED_VALUES",
        "ENH_MSG_RECIPIENTS",
        "ENH_MSG_RESPONSES",
        "EVS",
        "GLB_PIN",
        "MSG_BUS_MSGS",
        "NTFN",
        "NTFN_EVS",
        "NTFN_RESPONSES",
        "PROCES",
        "ROLE",
        "SC_CALL_STKS",
        "SCS",
        "SC_FOR_STKS",
        "SC_JUMP_STKS",
        "SCR_OBJS",
        "SCR_VARS"
    );

    /**
     * Argument 1 is the table and argument 2 is ON or OFF, so ("COMM", "ON") gives SET
     * IDENTITY_INSERT COMM ON.
     */
    private static final String SQL_SERVER_SET_IDENTITY_STATEMENT = "SET IDENTITY_INSERT %1$s %2$s";

    SqlServer()
    {
        // Set all variables which are specific to this db type
        driverClass = "net.sourceforge.jtds.jdbc.Driver";
        // Only {hostname} and {port} appear in this pattern; getUrl also replaces {user}, which
        // finds nothing here, so the login goes to getConnection separately.
        urlFormat = "jdbc:jtds:sqlserver://{hostname}:{port}";
        vendor = "Microsoft SQL Server";
        family = "sqlserver";
        supportedVersions = Arrays.asList(10, 11);
        dialectClass = "com.invoqsystems.apex.dao.hibernate.dialect.AlarmPointSQLServerDialect";
        quartzLockClass = "org.quartz.impl.jdbcjobstore.UpdateLockRowSemaphore";
        quartzDelegateClass = "com.invoqsystems.apex.component.scheduling.quartz.MSSQLDelegate";

        // Set up our default type mappings (generic types to SQL Server types)
        typeMap.put("BIGINT", "BIGINT");
        // Binary types map to IMAGE and CLOB to VARCHAR(max); getTypeString returns these mapped
        // strings as they are, with no length appended.
        typeMap.put("BLOB", "IMAGE");
        typeMap.put("BYTEA", "IMAGE");
        typeMap.put("CHAR", "CHAR");
        typeMap.put("CLOB", "VARCHAR(max)");
        typeMap.put("DATE", "DATE");
        // Booleans are stored as a one-character string, not as a SQL Server BIT.
        typeMap.put("BOOL", "VARCHAR(1)");
        typeMap.put("TIMESTAMP", "DATETIME");
        typeMap.put("NUMERIC", "NUMERIC");
        typeMap.put("VARCHAR", "VARCHAR");
        // UUIDs are kept in their 36-character text form, hyphens included.
        typeMap.put("UUID", "VARCHAR(36)");

        // Set up specific function mappings for our jdbc placeholders
        functionMap.put("CURRENT_TIME_FUNCTION", "GETUTCDATE()");
        // The placeholders resolve to the current UTC time and to the login name of the session
        // running the SQL.
        functionMap.put("CURRENT_USER_FUNCTION", "SYSTEM_USER");
    }

    @Override
    public boolean isIdentityTable(String tableName)
    {
        // Negates list membership, so unknown, empty and null names all yield true; contains(null)
        // on this list is false, not an exception.
        return ! SQL_SERVER_ID_SEQUENCE_TABLES.contains(tableName);
    }

    @Override
    public String getNextSequenceValue(String seq)
    {
        // Always null, matching sequencesSupported returning false; ids come from IDENTITY columns
        // instead.
        return null;
    }

    @Override
    public String getUpdatedIndexColumn(String columnName)
    {
        // Strips an UPPER(...) wrapper first, then an NVL(x, default) wrapper, keeping the inner
        // column. Both patterns are greedy, so "UPPER(NVL(NAME,0))" becomes "NVL(NAME,0)" after
        // the first replace and "NAME" after the second.
        return columnName.replaceAll("UPPER\\((.*)\\)", "$1").replaceAll("NVL\\((.*),.*\\)", "$1");
    }

    @Override
    public String getOnDeleteBehaviour(String onDelete, String foreignKeyName)
    {
        // Only CASCADE on a listed key changes; any other rule, or CASCADE on an unlisted key, is
        // returned unchanged. A null onDelete throws NullPointerException from equals.
        if (onDelete.equals("CASCADE") && SQL_SERVER_PROBLEM_FKS.contains(foreignKeyName))
        {
            return "NO ACTION";
        }
        else
        {
            return onDelete;
        }
    }

    @Override
    public String getCreateDatabaseStatement(String databaseName)
    {
        // The name is joined in without quoting or brackets, so it must already be a valid SQL
        // Server identifier.
        return "CREATE DATABASE " + databaseName;
    }

    @Override
    public String getDropDatabaseStatement(String databaseName)
    {
        // As with creation, the name goes in unquoted.
        return "DROP DATABASE " + databaseName;
    }

    @Override
    public String getCreateUserStatement(String username, String password)
    {
        // Escape single quotes in the password by doubling them
        password = password.replaceAll("'", "''");

        // Four lines in one batch: create the login with the username as its default database,
        // switch into the database of that name, add the login as a database user, then put that
        // user in db_owner. The USE line needs a database named exactly like the user to exist
        // already. Only the password is quote-doubled, so "it's" is sent as 'it''s'.
        return "EXEC sp_addlogin '" + username + "', '" + password + "', '" + username + "'\n"
            + "USE " + username + "\n"
            + "EXEC sp_grantdbaccess '" + username + "', '" + username + "'\n"
            + "EXEC sp_addrolemember 'db_owner', '" + username + "'";
    }

    @Override
    public String getDropUserStatement(String username)
    {
        // DROP LOGIN removes the server-level login that sp_addlogin created.
        return "DROP LOGIN " + username;
    }

    @Override
    public String getUserTablesStatement()
    {
        // Reads names from INFORMATION_SCHEMA.TABLES of whatever database the connection is
        // currently using.
        return "select TABLE_NAME from INFORMATION_SCHEMA.TABLES";
    }

    @Override
    public List<String> getGrantStatements(String databaseName, String username)
    {
        // Immutable empty list; the rights for this login come from the db_owner membership set in
        // getCreateUserStatement.
        return Collections.emptyList();
    }

    @Override
    public String getCreateTriggerStatement(String tableName, String triggerName, String event, String type)
    {
        // CREATE TRIGGER TEST_TRIGGER
        //  ON AUDIT_EVS_ALL
        //  FOR UPDATE, INSERT
        //  AS
        //
        StringBuilder query = new StringBuilder("CREATE TRIGGER ").append(triggerName).append(" \n");
        query.append(" ON ").append(tableName).append(" \n");
        query.append(" FOR ");

        // build the list of trigger events
        StringBuilder forStatement = new StringBuilder();
        // Keywords are found by substring match and always emitted in the order INSERT, UPDATE,
        // DELETE, so an event of "UPDATE OR INSERT" yields "FOR INSERT, UPDATE".
        if (event.contains("INSERT"))
        {
            forStatement.append("INSERT");
        }
        if (event.contains("UPDATE"))
        {
            if (forStatement.length() > 0)
            {
                forStatement.append(", ");
            }
            forStatement.append("UPDATE");
        }
        if (event.contains("DELETE"))
        {
            if (forStatement.length() > 0)
            {
                forStatement.append(", ");
            }
            forStatement.append("DELETE");
        }
        // If event names none of the three keywords, nothing follows FOR. The text ends right
        // after AS so a trigger body can be appended.
        query.append(forStatement).append(" AS \n");
        return query.toString();
    }

    @Override
    public List<String> getCreateTriggerIA(String tableName, String triggerName, String type, String event,
                                           List<String> comparisonColumns, PrimaryKey primaryKey, String triggerDetails)
    {
        // Both the key column list and comparisonColumns must be non-empty; otherwise a substring
        // below gets a negative end index and throws StringIndexOutOfBoundsException.
        StringBuilder whereExistsClause = new StringBuilder();
        whereExistsClause.append("        WHERE EXISTS (SELECT NULL FROM INSERTED\n");
        whereExistsClause.append("                  WHERE ");
        String pkString = "";
        for (String column : primaryKey.getColumnNames())
        {
            pkString += " " + tableName + "." + column + " = INSERTED." + column + " AND";
        }
        // Removing three characters drops the trailing "AND" but keeps its space; key (ID) on
        // table PERSONS gives " PERSONS.ID = INSERTED.ID ".
        pkString = pkString.substring(0, pkString.length() - 3);
        whereExistsClause.append(pkString);
        whereExistsClause.append(" ) \n");

        StringBuilder query = new StringBuilder("BEGIN TRANSACTION \n");
        query.append("  DECLARE @sysDate  DATETIME\n");
        query.append("  SET     @sysDate = GETUTCDATE()\n");

        query.append("  DECLARE @recCount INTEGER\n");
        // An empty DELETED pseudo-table means the firing statement inserted rows, which selects
        // the branch that stamps both created and updated columns; any deleted rows mean an
        // update.
        query.append("  SELECT  @recCount = (SELECT COUNT(*) FROM DELETED)\n");

        query.append("    \n");
        query.append("  BEGIN\n");
        query.append("    IF (@recCount = 0)\n");
        query.append("    BEGIN\n");
        query.append("      UPDATE ").append(tableName).append("\n");
        query.append("        SET WHO_CREATED  = user,\n");
        query.append("            WHEN_CREATED = @sysDate,\n");
        query.append("            WHO_UPDATED  = user,\n");
        query.append("            WHEN_UPDATED = @sysDate\n");
        query.append(whereExistsClause);
        query.append("    END\n");
        query.append("    ELSE\n");

        // For NODES the update branch is guarded: if any row's last_alive differs between old and
        // new values, ISNULL making NULL and 0 equal, the audit stamping is skipped for the whole
        // statement.
        if (tableName.equalsIgnoreCase("NODES"))
        {
            query.append("    -- Only update if we can confirm that this is not a heartbeat\n");
            query.append("    IF NOT EXISTS(SELECT 1 FROM inserted i, deleted d WHERE i.NODE_ID = d.NODE_ID " +
                    "AND (ISNULL(i.last_alive, 0) <> ISNULL(d.last_alive, 0) ))\n");
        }

        query.append("    BEGIN\n");
        query.append("      IF (SELECT COUNT(1) FROM INSERTED I JOIN DELETED D ON (");
        pkString = "";
        for (String column : primaryKey.getColumnNames())
        {
            pkString += " I." + column + " = D." + column + " AND";
        }
        pkString = pkString.substring(0, pkString.length() - 3);
        query.append(pkString);
        query.append(")\n");
        query.append("            WHERE \n");
        // NOT EXISTS over an INTERSECT of the new and old column values is true when a row
        // changed. INTERSECT treats two NULLs as equal, so NULL to NULL is not a change, while
        // NULL to a value is.
        query.append("                 NOT EXISTS (SELECT ");
        String iColumnList = "";
        String dColumnList = "";
        for (String column : comparisonColumns)
        {
            iColumnList += "I." + column + ", ";
            dColumnList += "D." + column + ", ";
        }
        iColumnList = iColumnList.substring(0, iColumnList.length() - 2);
        dColumnList = dColumnList.substring(0, dColumnList.length() - 2);
        query.append(iColumnList).append(" \n");
        query.append("                 INTERSECT \n");
        query.append("                 SELECT ");
        query.append(dColumnList).append(" \n");
        // When at least one row changed, all rows named in INSERTED get new WHO_UPDATED and
        // WHEN_UPDATED values, not only the changed ones.
        query.append("          )) > 0 \n");
        query.append("      BEGIN\n");
        query.append("        UPDATE ").append(tableName).append("\n");
        query.append("          SET WHO_UPDATED  = user,\n");
        query.append("              WHEN_UPDATED = @sysDate\n");
        query.append("          WHERE EXISTS (SELECT NULL FROM INSERTED \n ");
        query.append("                WHERE ");
        pkString = "";
        for (String column : primaryKey.getColumnNames())
        {
            pkString += tableName + "." + column + " = INSERTED." + column + " AND ";
        }
        // This variant ends each term with " AND ", so four characters are cut, leaving
        // "PERSONS.ID = INSERTED.ID ".
        pkString = pkString.substring(0, pkString.length() - 4);
        query.append(pkString);
        query.append(")\n");
        query.append("      END\n");
        query.append("    END\n");
        query.append("  END\n");
        query.append("COMMIT TRANSACTION");

        // Only the body is built here; the table, name, type and event go with it to
        // getBasicTriggerCreateSt, which produces the returned statements.
        return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
    }

    @Override
    public List<String> getCreateTriggerREV(String tableName, String triggerName, String type, String event,
                                            List<String> columns, List<String> comparisonColumns, PrimaryKey primaryKey,
                                            String triggerDetails)
    {
        // Each column is prefixed with a comma so the list can follow ACTION directly; columns [A,
        // B] give ", A, B", and an empty list adds nothing.
        String insertColumns = "";
        for (String column : columns)
        {
            insertColumns += ", " + column;
        }

        StringBuilder query = new StringBuilder("BEGIN TRANSACTION \n");
        query.append("  DECLARE @delRecCount  INTEGER\n");
        query.append("  DECLARE @insRecCount  INTEGER\n");
        query.append("  DECLARE @nextval  BIGINT\n");
        query.append("  DECLARE @changeCount  INTEGER\n");
        query.append("  SELECT  @delRecCount = (SELECT COUNT(*) FROM DELETED)\n");
        query.append("  SELECT  @insRecCount = (SELECT COUNT(*) FROM INSERTED)\n");
        query.append("  IF (@delRecCount != 0 AND @insRecCount = 0)\n");
        query.append("  ----- This is a DELETE\n");
        query.append("  BEGIN\n");
        query.append("    DECLARE @sysDate  DATETIME\n");
        query.append("    SET     @sysDate = GETUTCDATE()\n");
        // REV_SEQ stands in for a sequence: inserting a default row creates a new identity value
        // and SCOPE_IDENTITY() reads it back. One number is drawn per firing, so every row the
        // statement touched shares the same REV_SEQ value.
        query.append("    INSERT INTO REV_SEQ DEFAULT VALUES\n");
        query.append("    SET @nextval = SCOPE_IDENTITY()\n");
        query.append("    INSERT INTO ").append(tableName).append("_REV");
        query.append("(ACTION").append(insertColumns).append(", REV_SEQ, WHEN_CREATED, ");
        query.append("WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, WEB_UPDATED) SELECT \n");
        // Deleted rows keep their creation stamps, but the revision records the delete time and
        // the current user as the update stamps.
        query.append("      'DELETE'").append(insertColumns).append(", @nextval, ");
        query.append("WHEN_CREATED, WHO_CREATED, @sysDate, user, WEB_UPDATED\n");
        query.append("    FROM DELETED\n");
        query.append("  END\n");
        query.append("  ELSE IF (@delRecCount = 0 AND @insRecCount != 0)\n");
        query.append("  ----- This is an INSERT\n");
        query.append("  BEGIN\n");
        query.append("    INSERT INTO REV_SEQ DEFAULT VALUES\n");
        query.append("    SET @nextval = SCOPE_IDENTITY()\n");
        query.append("    INSERT INTO ").append(tableName).append("_REV");
        query.append("(ACTION").append(insertColumns).append(", REV_SEQ, ");
        query.append("WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, ");
        query.append("WEB_UPDATED) SELECT \n");
        query.append("      'CREATE'").append(insertColumns).append(", @nextval, ");
        query.append("WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, WEB_UPDATED\n");
        // For inserts the rows are read back from the base table, so values filled in after the
        // insert are captured, and only rows whose created and updated times are equal are copied.
        // Each key column adds a filter that it appears in INSERTED and not in DELETED.
        query.append("    FROM ").append(tableName).append(" WHERE WHEN_CREATED = WHEN_UPDATED ");
        String pkInString = "";
        for (String column : primaryKey.getColumnNames())
        {
            pkInString += " AND " + column + " in (SELECT " + column +  " FROM INSERTED) AND ";
            pkInString += column + " not in (SELECT " + column +  " FROM DELETED)";
        }
        query.append(pkInString).append("\n");
        query.append("  END\n");
        query.append("  ELSE\n");

        // Skip NODES updates that only change the heartbeat
        if (tableName.equalsIgnoreCase("NODES"))
        {
            query.append("    -- Only update if we can confirm that this is not a heartbeat\n");
            query.append("    IF NOT EXISTS(SELECT 1 FROM inserted i, deleted d WHERE i.NODE_ID = d.NODE_ID " +
                    "AND (ISNULL(i.last_alive, 0) <> ISNULL(d.last_alive, 0) ))\n");
        }

        query.append("  BEGIN\n");
        query.append("  ----- This is an UPDATE\n");
        query.append("      -- Add to the revision table only if something has changed\n");
        // Same change test as in getCreateTriggerIA: the join on the key matches old and new rows,
        // and INTERSECT decides whether any comparison column differs, NULLs counting as equal.
        query.append("      IF (SELECT COUNT(1) FROM INSERTED I JOIN DELETED D ON (");
        String pkString = "";
        for (String column : primaryKey.getColumnNames())
        {
            pkString += " I." + column + " = D." + column + " AND";
        }
        pkString = pkString.substring(0, pkString.length() - 3);
        query.append(pkString);
        query.append(")\n");
        query.append("            WHERE \n");
        query.append("                 NOT EXISTS (SELECT ");
        String iColumnList = "";
        String dColumnList = "";
        for (String column : comparisonColumns)
        {
            iColumnList += "I." + column + ", ";
            dColumnList += "D." + column + ", ";
        }
        // remove the last comma
        iColumnList = iColumnList.substring(0, iColumnList.length() - 2);
        dColumnList = dColumnList.substring(0, dColumnList.length() - 2);
        query.append(iColumnList).append(" \n");
        query.append("                 INTERSECT \n");
        query.append("                 SELECT ");
        query.append(dColumnList).append(" \n");
        query.append("          )) > 0 \n");
        query.append("      BEGIN\n");

        // Tables with a DELETED_ID column can be soft-deleted, so the update branch chooses
        // between an UPDATE and a DELETE revision. The match on "DELETED_ID" is case-sensitive.
        if (columns.contains("DELETED_ID"))
        {
            query.append("        IF EXISTS (SELECT 1 FROM INSERTED WHERE ");
            String whereString = "";
            for (String column : primaryKey.getColumnNames())
            {
                // With key (ID) this builds "ISNULL(deleted_id, 0) <> ID"; if any new row's
                // DELETED_ID differs from its own key, an UPDATE revision is written.
                whereString += " ISNULL(deleted_id, 0) <> " + column + " AND ";
            }
            whereString = whereString.substring(0, whereString.length() - 4);
            query.append(whereString);
            query.append(")\n");
            query.append("        BEGIN\n");
            query.append("          INSERT INTO REV_SEQ DEFAULT VALUES\n");
            query.append("          SET @nextval = SCOPE_IDENTITY()\n");
            query.append("          INSERT INTO ").append(tableName).append("_REV\n");
            query.append("            (ACTION").append(insertColumns).append(", REV_SEQ, ");
            query.append("WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, ");
            query.append("WEB_UPDATED) Select \n");
            query.append("            'UPDATE'").append(insertColumns).append(", @nextval, ");
            query.append("WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, ");
            query.append("WEB_UPDATED\n");
            query.append("            FROM ").append(tableName).append(" WHERE ");
            pkInString = "";
            for (String column: primaryKey.getColumnNames())
            {
                pkInString += column +  " in (SELECT "  + column + " FROM INSERTED) AND ";
            }
            pkInString = pkInString.substring(0, pkInString.length() - 4);
            query.append(pkInString).append("\n");
            query.append("        END\n");
            query.append("        -- Delete case where DELETED_ID is updated rather than actual delete - " +
                         "a soft-delete has occurred\n");
            // Reached only when no new row passed the test above; if any new row's DELETED_ID
            // equals its key, the revision is written with ACTION 'DELETE'.
            query.append("        ELSE IF EXISTS (SELECT 1 FROM INSERTED WHERE ");

            pkString = "";
            for (String column : primaryKey.getColumnNames())
            {
                pkString += "deleted_id = " + column + " OR ";
            }

            // Three characters remove the trailing "OR" and keep its space, so key (ID) gives
            // "deleted_id = ID ".
            pkString = pkString.substring(0, pkString.length() - 3);
            query.append(pkString);
            query.append(")\n");
            query.append("        BEGIN\n");
            query.append("          INSERT INTO REV_SEQ DEFAULT VALUES\n");
            query.append("          SET @nextval = SCOPE_IDENTITY()\n");
            query.append("          INSERT INTO ").append(tableName).append("_REV\n");
            query.append("            (ACTION").append(insertColumns).append(", REV_SEQ, ");
            query.append("WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, ");
            query.append("WEB_UPDATED) Select \n");
            query.append("            'DELETE'").append(insertColumns).append(", @nextval, ");
            query.append("WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, ");
            query.append("WEB_UPDATED\n");
            query.append("            FROM ").append(tableName).append(" WHERE ");
            pkInString = "";
            for (String column: primaryKey.getColumnNames())
            {
                pkInString += column +  " in (SELECT "  + column + " FROM INSERTED) AND ";
            }
            pkInString = pkInString.substring(0, pkInString.length() - 4);
            query.append(pkInString).append("\n");
            query.append("        END\n");
        }
        else
        {
            // Without DELETED_ID every detected change is recorded as an UPDATE revision read back
            // from the base table by key.
            query.append("        BEGIN\n");
            query.append("          INSERT INTO REV_SEQ DEFAULT VALUES\n");
            query.append("          SET @nextval = SCOPE_IDENTITY()\n");
            query.append("          INSERT INTO ").append(tableName).append("_REV\n");
            query.append("            (ACTION").append(insertColumns).append(", REV_SEQ, ");
            query.append("WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, ");
            query.append("WEB_UPDATED) Select \n");
            query.append("            'UPDATE'").append(insertColumns).append(", @nextval, ");
            query.append("WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, ");
            query.append("WEB_UPDATED\n");
            query.append("            FROM ").append(tableName).append(" WHERE ");
            pkInString = "";
            for (String column : primaryKey.getColumnNames())
            {
                pkInString += column +  " in (SELECT "  + column + " FROM INSERTED) AND ";
            }
            pkInString = pkInString.substring(0, pkInString.length() - 4);
            query.append(pkInString).append("\n");
            query.append("        END\n");
        }

        query.append("      END\n");
        query.append("  END\n");

        query.append("COMMIT TRANSACTION\n");

        // The assembled body goes to getBasicTriggerCreateSt, as in the other trigger builders.
        return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
    }

    @Override
    public List<String> getCreateTriggerARC(String tableName, String triggerName, String type, String event,
                                            List<String> allColumns, String triggerDetails)
    {
        String insertColumns = "";
        for (String column : allColumns)
        {
            insertColumns += column + ", ";
        }
        // allColumns must not be empty, or the cut of the final ", " throws; [A, B] gives "A, B".
        insertColumns = insertColumns.substring(0, insertColumns.length() - 2);

        StringBuilder query = new StringBuilder("INSERT INTO " + tableName + "_ARC (");
        query.append(insertColumns).append(")\n");
        // Deleted rows are copied into <table>_ARC with the same column list on both sides, so the
        // archive table needs every listed column.
        query.append("SELECT ").append(insertColumns).append(" FROM DELETED");

        return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
    }

    @Override
    public List<String> getCreateSeqIdCheckoutsTr(String tableName, String triggerName, String type, String event,
                                                  String triggerDetails)
    {
        StringBuilder query = new StringBuilder("BEGIN TRANSACTION \n");
        // Deletes rows whose TS plus (TTL/24/60/60) lies before the current UTC time; the division
        // is by 86400 in total, and SQL Server reads a number added to a DATETIME as a count of
        // days.
        query.append("    DELETE FROM ").append(tableName).append(" WHERE TS + (TTL/24/60/60) ");
        query.append("< (SELECT GETUTCDATE())\n");
        query.append("COMMIT TRANSACTION\n");

        return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
    }

    @Override
    public List<String> getCreateAuditEvsInsertOrderTr(String tableName, String triggerName, String type, String event,
                                                       String triggerDetails)
    {
        // Always throws, so callers must not request this trigger when building a SQL Server
        // schema.
        throw new IllegalStateException("This trigger is not valid for SQLServer due to the lack of a sequence");
    }

    @Override
    public List<String> getCreatePersonsFormPermsUaTg(String tableName, String triggerName, String type, String event,
                                                      String triggerDetails)
    {
        StringBuilder query = new StringBuilder("BEGIN TRANSACTION \n");
        // Removes form permissions for persons whose DELETED_ID was -1 before this statement and
        // is something else after it.
        query.append("    DELETE FROM FORM_PERMS WHERE PERSON_ID IN (SELECT PERSON_ID FROM INSERTED WHERE DELETED_ID != -1) ");
        query.append("AND PERSON_ID IN (SELECT PERSON_ID FROM DELETED WHERE DELETED_ID = -1);\n");
        query.append("COMMIT TRANSACTION\n");
        return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
    }

    @Override
    public List<String> getCreateAuditEvsAllArcTr(String tableName, String triggerName, String type, String event,
                                                  String triggerDetails)
    {
        // Copies each deleted AUDIT_EVS_ALL row into AUDIT_EVS_ALL_ARC with the same fixed column
        // list, but only rows whose PREVENT_ARCHIVE test against 'Y' passes. The column list is
        // fixed here, so columns added to either table must be added to both lists.
        StringBuilder query = new StringBuilder("BEGIN TRANSACTION\n")
                .append("    BEGIN\n")
                .append("        INSERT INTO AUDIT_EVS_ALL_ARC (AUDIT_EV_ID, AUDIT_EV_TYPE, CREATION_DATE, ")
                .append("AUDIT_EV_DISCRIMINATOR, AP_AUDIT_EV_TYPE, AP_AUDIT_MSG, PERSON_ID, EV_ID, PURGE_TYPE, ")
                .append("INITIATOR, NTFN_ID, RECIPIENT_ID, MSG, SYNC_AUDIT_EV_TYPE, SYNC_LEVEL_TYPE, SYNC_NAME, ")
                .append("CFG_FILE, STATUS, AUDIT_MSG, DIRECTION, PROV_PROT_ID, NODE_ID, LINE_NUMBER, SVC_PROV_ID, ")
                .append("DVC_ID, PROC_DATE, TBL_NAME, ROW_KEY, FLD_NAME, FLD_VALUE, WHEN_CREATED, CALL_UID, ")
                .append("PHONE_NUMBER, CONFERENCE_ID, EXTERNAL_CONFERENCE, COUNTRY, COMPANY_NAME, ORG_ID, ")
                .append("SYNC_JOB_STATUS, PARAM_1, PARAM_2, PARAM_3, TOKEN_MSG, PERSON_DELIVERY_STATUS, ")
                .append("RESPONSE, DELIVERY_STATUS_ORDER, DELIVERY_STATUS_DISPLAY_ORDER, NTFN_RECIPIENT_ID, ")
                .append("ESCALATION_LEVEL, NTFN_CAT, PARAM_4, NTFN_CONTENT, PARENT_NTFN_ID, NTFN_ACTIONS, ")
                .append("ROOT_NTFN_ID, INIT_OR_CONCLUSION, INSERT_ORDER)\n")
                .append("        SELECT AUDIT_EV_ID, AUDIT_EV_TYPE, CREATION_DATE, AUDIT_EV_DISCRIMINATOR, ")
                .append("AP_AUDIT_EV_TYPE, AP_AUDIT_MSG, PERSON_ID, EV_ID, PURGE_TYPE, INITIATOR, NTFN_ID, ")
                .append("RECIPIENT_ID, MSG, SYNC_AUDIT_EV_TYPE, SYNC_LEVEL_TYPE, SYNC_NAME, CFG_FILE, STATUS, ")
                .append("AUDIT_MSG, DIRECTION, PROV_PROT_ID, NODE_ID, LINE_NUMBER, SVC_PROV_ID, DVC_ID, ")
                .append("PROC_DATE, TBL_NAME, ROW_KEY, FLD_NAME, FLD_VALUE, WHEN_CREATED, CALL_UID, ")
                .append("PHONE_NUMBER, CONFERENCE_ID, EXTERNAL_CONFERENCE, COUNTRY, COMPANY_NAME, ORG_ID, ")
                .append("SYNC_JOB_STATUS, PARAM_1, PARAM_2, PARAM_3, TOKEN_MSG, PERSON_DELIVERY_STATUS, ")
                .append("RESPONSE, DELIVERY_STATUS_ORDER, DELIVERY_STATUS_DISPLAY_ORDER, NTFN_RECIPIENT_ID, ")
                .append("ESCALATION_LEVEL, NTFN_CAT, PARAM_4, NTFN_CONTENT, PARENT_NTFN_ID, NTFN_ACTIONS, ")
                .append("ROOT_NTFN_ID, INIT_OR_CONCLUSION, INSERT_ORDER \n")
                .append("        FROM DELETED WHERE PREVENT_ARCHIVE <> 'Y'\n")
                .append("    END\n")
                .append("COMMIT TRANSACTION");

        return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
    }

    @Override
    public String getFindTablespaceStatement(String tablespaceName)
    {
        // A tablespace name is looked up as a database name in sysdatabases; the name is embedded
        // in quotes without escaping.
        return "SELECT * FROM sysdatabases WHERE name = '" + tablespaceName + "'";
    }

    @Override
    public String getFindUserStatement(String username)
    {
        // Counts logins with this exact name in syslogins, so the result is 0 when none exists.
        return "SELECT COUNT(1) FROM syslogins WHERE name='" + username + "'";
    }

    @Override
    public boolean sequencesSupported()
    {
        return false;
    }

    @Override
    public String getUrl(String hostname, String port, String sid, String user)
    {
        return urlFormat.replace("{hostname}", hostname).replace("{port}", port).replace("{user}", user);
    }

    @Override
    public String getTypeString(String typeName, Integer length, boolean sequencedColumn)
    {
        String typeString;

        // These types are taken as they are from the type map
        if (typeName.equals("BOOL") || typeName.equals("BLOB") || typeName.equals("BYTEA")
                || typeName.equals("CLOB") || typeName.equals("UUID") || typeName.equals("TIMESTAMP"))
        {
            // These six types bypass the parent's length handling and take the mapped string
            // unchanged, so BOOL always becomes VARCHAR(1) whatever length is passed.
            typeString = typeMap.get(typeName);
        }
        else
        {
            // Other types are formatted by DatabaseType.getTypeString and then adjusted for SQL
            // Server below.
            typeString = super.getTypeString(typeName, length, sequencedColumn);

            // NUMERIC with no length gets a precision of 38 appended to whatever the parent
            // returned.
            if (typeName.equals("NUMERIC") && length == null)
            {
                typeString += "(38)";
            }

            // Identity type setting for any sequence values
            if (sequencedColumn && typeName.equals("NUMERIC"))
            {
                // A sequenced NUMERIC column becomes an IDENTITY column whose values start at
                // 200000 and rise by 1.
                typeString += " IDENTITY(200000,1) ";
            }
            else if (sequencedColumn && typeName.equals("BIGINT"))
            {
                // A sequenced BIGINT discards the parent's string entirely and becomes "BIGINT
                // IDENTITY(1,1) ", starting at 1.
                typeString = typeName + " IDENTITY(1,1) ";
            }
        }
        return typeString;
    }


    @Override
    public String getConvertDateFunction(String dateString)
    {
        // Style 111 makes CONVERT read the string as year/month/day separated by slashes.
        return "CONVERT(DATETIME, '" + dateString + "', 111)";
    }

    @Override
    public Connection getConnection(String url, String user, String password) throws SQLException
    {
        // No SQL Server-specific setup; the parent's connection logic is used unchanged.
        return super.getConnection(url, user, password);
    }

    @Override
    public Collection<String> getPreInsertStatements(String tableName)
    {
        // Run before inserting rows with explicit ids into an identity table; SQL Server lets only
        // one table per session have IDENTITY_INSERT on at a time.
        return Arrays.asList(String.format(SQL_SERVER_SET_IDENTITY_STATEMENT, tableName, "ON"));
    }

    @Override
    public Collection<String> getPostInsertStatements(String tableName)
    {
        // Run after the inserts to turn explicit id insertion back off, so the next table can use
        // the pre-insert statement.
        return Arrays.asList(String.format(SQL_SERVER_SET_IDENTITY_STATEMENT, tableName, "OFF"));
    }
}
