/*
 * Labels for kinds of SQL statement: tables, key, check and index constraints, triggers,
 * procedures, sequences, views, functions, types and inserts.
 */
package com.quabelor.installer.util;

public enum QueryType {
    CREATE_TABLE,
    CREATE_PK,
    CREATE_UK,
    CREATE_FK,
    CREATE_CK,
    CREATE_INDEX,
    CREATE_TRIGGER,
    CREATE_STORED_PROCEDURE,
    CREATE_SEQUENCE,
    CREATE_VIEW,
    CREATE_FUNCTION,
    CREATE_TYPE,
    CREATE_TYPE_BODY,
    
    INSERT,
}
