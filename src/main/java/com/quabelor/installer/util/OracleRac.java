/*
 * Oracle variant for clustered servers. It keeps every Oracle setting and type mapping but
 * connects through a load-balanced descriptor by service name, and it creates the tablespace with
 * no datafile name.
 */
package com.quabelor.installer.util;

class OracleRac extends Oracle {

    OracleRac() {
        super();
        // Replaces only the URL set by the parent constructor; every other field stays as Oracle
        // set it.
        this.urlFormat = "jdbc:oracle:thin:@(DESCRIPTION=(LOAD_BALANCE=on)(ADDRESS=(PROTOCOL=TCP)(HOST={hostname})" +
                        "(PORT={port}))(CONNECT_DATA=(SERVER=DEDICATED)(SERVICE_NAME={sid})))";
    }

    @Override
    public String getCreateDatabaseStatement(String databaseName) {

        return "CREATE TABLESPACE " + databaseName + "    " +
               "DATAFILE " + "    " +
               "SIZE 500M" + "    " +
               "AUTOEXTEND ON" + "    " +
               "EXTENT MANAGEMENT LOCAL UNIFORM SIZE 500K";
    }
}
