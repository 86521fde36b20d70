/*
 * Holds the PostgreSQL settings and SQL text for the installer. The constructor fills the
 * inherited driver, URL, dialect and Quartz class names, plus the type and function maps. The
 * overrides build database, role, grant and lookup statements. Each trigger builder that yields
 * SQL returns two statements: a PL/pgSQL function named after the trigger plus _PROC, then a
 * CREATE TRIGGER that calls it, so the list must run in order. getTypeString and getDefaultString
 * handle a few Postgres-only cases before deferring to the base class. The insert-order trigger
 * and date conversion throw instead.
 */
package com.quabelor.installer.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class Postgres extends DatabaseType {
    
    // Column type used for NUMERIC columns with a length of 38
    public static final String NUMERIC_KEY_TYPE = "BIGINT";

    Postgres() {
        this.driverClass = "org.postgresql.Driver";
        // The database segment of the URL is the {user} placeholder, not a separate database-name
        // placeholder.
        this.urlFormat = "jdbc:postgresql://{hostname}:{port}/{user}";
        this.vendor = "Postgres";
        this.family = "postgres";
        this.supportedVersions = Arrays.asList(9);
        this.dialectClass = "com.invoqsystems.apex.dao.hibernate.dialect.PostgreSQLDialect";
        this.quartzLockClass = "org.quartz.impl.jdbcjobstore.UpdateLockRowSemaphore";
        this.quartzDelegateClass = "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate";
        
        // BLOB becomes OID, a reference to a separately stored large object, while BYTEA keeps the
        // bytes inline in the row.
        this.typeMap.put("BLOB", "OID");
        this.typeMap.put("BYTEA", "BYTEA");
        this.typeMap.put("CHAR", "CHAR");
        this.typeMap.put("CLOB", "TEXT");
        // DATE and TIMESTAMP both become TIMESTAMP WITH TIME ZONE, so date columns also keep the
        // time of day and the zone.
        this.typeMap.put("DATE", "TIMESTAMP WITH TIME ZONE");
        this.typeMap.put("TIMESTAMP", "TIMESTAMP WITH TIME ZONE");
        this.typeMap.put("NUMERIC", "NUMERIC");
        this.typeMap.put("VARCHAR", "VARCHAR");
        this.typeMap.put("BOOL", "BOOL");
        this.typeMap.put("UUID", "UUID");
        
        this.functionMap.put("CURRENT_TIME_FUNCTION", "NOW()");
        this.functionMap.put("CURRENT_USER_FUNCTION", "CURRENT_USER");
    }

    @Override
    public boolean sequencesSupported() {
        return true;
    }
    
    @Override
    public String getNextSequenceValue(String seq) {
        // For example, "ORDER_SEQ" gives nextval('order_seq'), a function call that works anywhere
        // an expression is allowed.
        return "nextval('" + seq.toLowerCase() + "')";
    }

    @Override
    public String getCreateDatabaseStatement(String databaseName) {
        // The database is always created with UTF8 encoding.
        return "CREATE DATABASE " + databaseName + " ENCODING 'UTF8'";
    }

    @Override
    public String getDropDatabaseStatement(String databaseName) {
        return "DROP DATABASE "+databaseName;
    }

    @Override
    public String getFindUserStatement(String username) {
        // Both sides are uppercased, so "admin" matches a role stored as Admin.
        return "SELECT COUNT(1) FROM pg_roles WHERE upper(rolname) = '"+username.toUpperCase()+"'";
    }

    @Override
    public String getCreateUserStatement(String username, String password) {
        // Need to escape any existing quotes: ' to ''
        password = password.replaceAll("'", "''");

        // The role name is not quoted, so Postgres stores it folded to lowercase. For example, a
        // password of it's is written as 'it''s'.
        return "CREATE ROLE " + username + " WITH LOGIN PASSWORD '" + password + "'";
    }

    /**
     * Both statements come back in one string, separated by semicolons, rather than as two list
     * entries.
     */
    @Override
    public String getDropUserStatement(String username) {
        // Owned dependencies have to be cleared first
        return "DROP OWNED BY " + username + ";" +
               "DROP ROLE " + username + ";";
    }

    @Override
    public String getUserTablesStatement() {
        // Lists only the tables in the public schema.
        return "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'";
    }

    @Override
    public List<String> getGrantStatements(String databaseName, String username) {

        // Database-level ALL PRIVILEGES covers CONNECT, CREATE and TEMPORARY on the database, not
        // rights on tables inside it.
        return Arrays.asList("GRANT ALL PRIVILEGES ON DATABASE " + databaseName + " TO " + username);
    }
    
    /**
     * The function is named triggerName plus _PROC, matching the call written by
     * getCreateTriggerStatement. Dollar quoting lets the body contain single quotes without
     * escaping.
     */
    private String getCreateFunctionStatement(String triggerName, String body) {
        return new StringBuilder().append("CREATE OR REPLACE FUNCTION ")
            .append(triggerName).append("_PROC() RETURNS TRIGGER AS $$\n")
            .append(body).append("\n")
            .append("$$ LANGUAGE PLPGSQL;").toString();
    }

    @Override
    public String getCreateTriggerStatement(String tableName, String triggerName,
                                            String event, String type) {

        // For example, trigger T_IA executes T_IA_PROC(), so the function statement must run
        // before this one.
        return new StringBuilder().append("CREATE TRIGGER ").append(triggerName).append(" \n")
                .append(type.contains("BEFORE") ? "BEFORE " : "AFTER ")
                .append(event).append(" \n")
                .append(" ON ").append(tableName)
                .append(" FOR EACH ROW EXECUTE PROCEDURE ")
                .append(triggerName).append("_PROC();")
                .toString();
    }

    /**
     * Builds a function that stamps WHO_/WHEN_ CREATED and UPDATED on insert, and refreshes the
     * UPDATED pair on update only when a compared column changed.
     */
    @Override
    public List<String> getCreateTriggerIA(String tableName, String triggerName, String type,
                                           String event, List<String> comparisonColumns,
                                           PrimaryKey primaryKey, String triggerDetails) {
        // For the columns [NAME, EMAIL], this gives IF OLD.NAME IS DISTINCT FROM NEW.NAME THEN
        // UPDATED := TRUE; ELSIF OLD.EMAIL ... END IF. With an empty list no chain is written,
        // UPDATED stays FALSE, and updates never touch the stamps.
        StringBuilder isUpdatedScript = new StringBuilder();
        if (!comparisonColumns.isEmpty()) {
            Iterator<String> it = comparisonColumns.iterator();
            isUpdatedScript.append("    IF ").append(getFieldUpdatedSt(it.next())).append(" THEN\n");
            isUpdatedScript.append("      UPDATED := TRUE;\n");

            while (it.hasNext()) {
                isUpdatedScript.append("    ELSIF ").append(getFieldUpdatedSt(it.next())).append(" THEN\n");
                isUpdatedScript.append("      UPDATED := TRUE;\n");
            }
            isUpdatedScript.append("    END IF;\n");
        }

        // The NEW assignments only take effect when the trigger fires BEFORE the row is written.
        // In an AFTER trigger the returned row is ignored.
        String body = new StringBuilder("DECLARE\n")
                .append("    UPDATED BOOLEAN := FALSE;\n")
                .append("BEGIN\n")
                .append("  IF TG_OP = 'INSERT' THEN\n")
                .append("    NEW.WHO_CREATED  = CURRENT_USER;\n")
                .append("    NEW.WHEN_CREATED = NOW();\n")
                .append("    NEW.WHO_UPDATED = CURRENT_USER;\n")
                .append("    NEW.WHEN_UPDATED = NOW();\n")
                .append("  ELSIF TG_OP = 'UPDATE' THEN\n")
                .append(isUpdatedScript.toString())
                .append("    IF UPDATED THEN\n")
                .append("      NEW.WHO_UPDATED = CURRENT_USER;\n")
                .append("      NEW.WHEN_UPDATED = NOW();\n")
                .append("    END IF;\n")
                .append("  END IF;\n")
                .append("  RETURN NEW;\n")
                .append("END;")
                .toString();

        return Arrays.asList(getCreateFunctionStatement(triggerName, body),
                             getCreateTriggerStatement(tableName, triggerName, event, type));
    }

    @Override
    public List<String> getCreateTriggerREV(String tableName, String triggerName, String type, String event,
                                            List<String> columns, List<String> comparisonColumns,
                                            PrimaryKey primaryKey, String triggerDetails) {
        // Uses the same IF/ELSIF chain as getCreateTriggerIA. With no comparison columns, updates
        // are never written to the _REV table.
        StringBuilder isUpdatedScript = new StringBuilder();
        if (!comparisonColumns.isEmpty()) {
            Iterator<String> it = comparisonColumns.iterator();
            isUpdatedScript.append("    IF ").append(getFieldUpdatedSt(it.next())).append(" THEN\n");
            isUpdatedScript.append("      UPDATED := TRUE;\n");

            while (it.hasNext()) {
                isUpdatedScript.append("    ELSIF ").append(getFieldUpdatedSt(it.next())).append(" THEN\n");
                isUpdatedScript.append("      UPDATED := TRUE;\n");
            }
            isUpdatedScript.append("    END IF;\n");
        }

        // An insert logs a CREATE row from NEW, an update logs UPDATE only when a compared column
        // changed, and a delete logs DELETE from OLD and returns OLD, because NEW is null on
        // delete.
        String functionBody = new StringBuilder("DECLARE\n")
                .append("    UPDATED BOOLEAN := FALSE;\n")
                .append("BEGIN\n")
                .append("  IF TG_OP = 'INSERT' THEN\n")
                .append(getInsertIntoRevTable("_REV", tableName, "NEW", columns, "CREATE"))
                .append("    RETURN NEW;\n")
                .append("  ELSIF TG_OP = 'UPDATE' THEN\n")
                .append(isUpdatedScript.toString())
                .append("    IF UPDATED THEN\n")
                .append(getInsertIntoRevTable("_REV", tableName, "NEW", columns, "UPDATE"))
                .append("    END IF;\n")
                .append("    RETURN NEW;\n")
                .append("  ELSEIF TG_OP = 'DELETE' THEN\n")
                .append(getInsertIntoRevTable("_REV", tableName, "OLD", columns, "DELETE"))
                .append("    RETURN OLD;\n")
                .append("  END IF;\n")
                .append("END;")
                .toString();

        return Arrays.asList(getCreateFunctionStatement(triggerName, functionBody),
                             getCreateTriggerStatement(tableName, triggerName, event, type));
    }

    /**
     * IS DISTINCT FROM treats NULL as a value, so a change from NULL to 'x' counts as a change;
     * with <> the result would be NULL and the IF would not fire.
     */
    private String getFieldUpdatedSt(String field) {
        return "OLD." + field + " IS DISTINCT FROM NEW." + field;
    }

    /**
     * For table USERS, prefix "_REV", columns [ID, NAME], record NEW and operation UPDATE, this
     * gives INSERT INTO USERS_REV (ACTION, ID, NAME, REV_SEQ, WHEN_CREATED, ...) VALUES ('UPDATE',
     * NEW.ID, NEW.NAME, NEXTVAL('REV_SEQ'), NEW.WHEN_CREATED, ...). Both loops walk the same list,
     * so names and values line up. The audit columns are always added, so they must not also
     * appear in columnNames.
     */
    private String getInsertIntoRevTable(String prefix, String tableName, String record,
                                         List<String> columnNames, String operation) {
        StringBuilder b = new StringBuilder();
        b.append("    INSERT INTO ");
        b.append(tableName);
        b.append(prefix);
        b.append(" (\n");

        b.append("      ACTION");

        for (String c : columnNames) {
            b.append(", ").append(c);
        }

        b.append(", REV_SEQ, WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, WEB_UPDATED\n");
        b.append("    ) VALUES (\n");
        b.append("      '").append(operation).append("'");

        for (String c : columnNames) {
            b.append(", ").append(record).append(".").append(c);
        }

        b.append(", NEXTVAL('REV_SEQ'), ")
                .append(record).append(".WHEN_CREATED, ")
                .append(record).append(".WHO_CREATED, ")
                .append(record).append(".WHEN_UPDATED, ")
                .append(record).append(".WHO_UPDATED, ")
                .append(record).append(".WEB_UPDATED\n");

        b.append("    );\n");
        return b.toString();
    }

    @Override
    public List<String> getCreateTriggerARC(String tableName, String triggerName, String type,
                                            String event, List<String> allColumns, String triggerDetails) {
        // Builds a function that copies every OLD column into tableName_ARC and returns OLD.
        StringBuilder b = new StringBuilder();

        b.append("BEGIN\n");
        b.append("  INSERT INTO ").append(tableName).append("_ARC (\n");

        // allColumns needs at least one entry, because the first next() call throws
        // NoSuchElementException on an empty list.
        Iterator<String> colIt = allColumns.iterator();
        b.append("    ").append(colIt.next());
        while (colIt.hasNext()) {
            b.append(", ").append(colIt.next());
        }

        b.append("\n  ) VALUES (\n");

        Iterator<String> valIt = allColumns.iterator();
        b.append("    OLD.").append(valIt.next());
        while (valIt.hasNext()) {
            b.append(", OLD.").append(valIt.next());
        }

        b.append("\n  );\n");
        b.append("  RETURN OLD;\n");
        b.append("END;");

        return Arrays.asList(getCreateFunctionStatement(triggerName, b.toString()),
                             getCreateTriggerStatement(tableName, triggerName, event, type));
    }

    @Override
    public List<String> getCreateSeqIdCheckoutsTr(String tableName, String triggerName, String type,
                                                  String event, String triggerDetails) {
        // Each firing purges every SEQ_ID_CHECKOUTS row whose TS plus TTL seconds lies before
        // NOW(); for example, TTL 30 builds the interval '30 second'. The purge runs whatever row
        // caused the trigger to fire.
        String functionBody = "BEGIN\n" +
                              "  DELETE FROM SEQ_ID_CHECKOUTS\n" +
                              "  WHERE (TS + (TTL || ' second')::interval) < NOW();\n" +
                              "  RETURN NEW;\n" +
                              "END;";

        return Arrays.asList(getCreateFunctionStatement(triggerName, functionBody),
                             getCreateTriggerStatement(tableName, triggerName, event, type));
    }

    @Override
    public List<String> getCreateAuditEvsInsertOrderTr(String tableName, String triggerName, String type,
                                                       String event, String triggerDetails) {
        // Always throws, so no statement list is produced for this trigger on Postgres.
        throw new IllegalStateException("This trigger is not valid for Postgres due to the use of default sequence values");
    }

    @Override
    public List<String> getCreatePersonsFormPermsUaTg(String tableName, String triggerName, String type,
                                                      String event, String triggerDetails) {
        // Deletes the person's FORM_PERMS rows when DELETED_ID changes to any value other than -1.
        // If either the old or the new value is NULL, the <> test yields NULL and nothing is
        // deleted.
        String functionBody = "BEGIN\n" +
                              "  IF (NEW.DELETED_ID <> OLD.DELETED_ID AND NEW.DELETED_ID <> -1) THEN\n" +
                              "    DELETE FROM FORM_PERMS WHERE PERSON_ID = NEW.PERSON_ID;\n" +
                              "  END IF;\n" +
                              "  RETURN NEW;\n" +
                              "END;";
        return Arrays.asList(getCreateFunctionStatement(triggerName, functionBody),
                             getCreateTriggerStatement(tableName, triggerName, event, type));
    }

    @Override
    public List<String> getCreateAuditEvsAllArcTr(String tableName, String triggerName, String type,
                                                  String event, String triggerDetails) {
        // No triggers need to be created
        return Collections.emptyList();
    }

    @Override
    public String getFindTablespaceStatement(String tablespaceName) {
        // Looks in pg_database because getCreateDatabaseStatement creates a database where Oracle
        // creates a tablespace. The comparison is uppercased on both sides.
        return "SELECT * FROM pg_database WHERE UPPER(datname) = '" + tablespaceName.toUpperCase() + "'";
    }

    @Override
    public String getTypeString(String name, Integer length, boolean sequencedColumn) {
        // BOOL, TIMESTAMP, BLOB, BYTEA and CLOB are mapped without a length
        if (name.equals("BOOL") || name.equals("TIMESTAMP") || name.equals("BLOB") || name.equals("BYTEA") || name.equals("CLOB")) {
            return this.typeMap.get(name);
        } else if (name.equals("NUMERIC") && length != null && length == 38) {
            // 38-digit numerics are treated as keys
            return NUMERIC_KEY_TYPE;
        }
        return super.getTypeString(name, length, sequencedColumn);
    }
    
    @Override
    public String getDefaultString(String tableName, String fieldName, String defaultAttribute) {
        // AUDIT_EVS_ALL.INSERT_ORDER takes its default from a sequence
        if (tableName.equalsIgnoreCase("AUDIT_EVS_ALL") && fieldName.equalsIgnoreCase("INSERT_ORDER")) {
            // Only this table and column pair, matched without regard to case, takes its default
            // from the sequence; every other field uses the base default.
            return "NEXTVAL('audit_evs_insert_order_seq')";
        }
        return super.getDefaultString(tableName, fieldName, defaultAttribute);
    }
    
    @Override
    public String getConvertDateFunction(String dateString) {
        // Date conversion is not supported for Postgres
        throw new UnsupportedOperationException("Postgres is not supported");
    }
}
