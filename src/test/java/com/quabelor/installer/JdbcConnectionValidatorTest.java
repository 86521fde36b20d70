/*
 * Runs JdbcConnectionValidator against the PostgresFixture server. It covers one invalid field at
 * a time, wrong DBA credentials, a database without its user, a refused server version, and a
 * license file that clears license_required.
 */
package com.quabelor.installer;

import static com.quabelor.installer.PostgresFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator.Status;

import java.io.File;

import org.junit.Test;

public class JdbcConnectionValidatorTest {
    private final JdbcConnectionValidator validator = new JdbcConnectionValidator();

    private void assertError(AutomatedInstallData data, String errorId) {
        // The expected id doubles as the assertion message, so a failing row names its own case.
        assertEquals(errorId, Status.ERROR, validator.validateData(data));
        assertEquals(errorId, validator.getErrorMessageId());
    }

    @Test
    public void eachFieldIsChecked() {
        String[][] cases = { { "db_hostname", "", "validation.emptyHostname" }, { "db_port", "", "validation.emptyPort" },
                { "db_port", "65536", "validation.invalidPort" }, { "db_port", "54x", "validation.nonNumericPort" },
                { "db_sid", "", "validation.emptySid" }, { "dba_user", "", "validation.emptyDbaUser" },
                { "dba_pass", "", "validation.emptyDbaPass" }, { "db_user", "", "validation.emptyDbUser" },
                { "db_user", "qb.user", "validation.invalidDbUser" }, { "db_pass", "", "validation.emptyDbPass" } };
        // Each row spoils one variable of otherwise unchanged fixture data and expects its own
        // error id; 65536 is one past the highest TCP port.
        for (String[] c : cases) {
            AutomatedInstallData data = databasePanel("qbfields");
            data.setVariable(c[0], c[1]);
            assertError(data, c[2]);
        }
        AutomatedInstallData data = databasePanel("qbfields");
        // With db_no_dba true, the empty dba_user is not reported, and the first error is the
        // empty database password.
        data.setVariable("db_no_dba", "true");
        data.setVariable("dba_user", "");
        data.setVariable("db_pass", "");
        assertError(data, "validation.emptyDbPass");
    }

    @Test
    public void wrongCredentialsOrphansAndUnsupportedVersionsAreRefused() throws Exception {
        AutomatedInstallData data = databasePanel("qborphan");
        data.setVariable("dba_pass", "wrong");
        assertError(data, "validation.invalidConnectionParameters");

        drop("qborphan");
        // A database named after the user exists while its role does not, which the validator
        // reports as an orphaned tablespace; the finally drops it even when the assertion fails.
        sql(DBA_USER, "CREATE DATABASE qborphan");
        try {
            assertError(databasePanel("qborphan"), "validation.invalid.orphaned.tablespace");
        } finally {
            drop("qborphan");
        }
        data = databasePanel("qborphan");
        // This is the reverse case, a user that exists without its tablespace, checked through
        // isValidTablespace directly.
        data.setVariable("db_user_exists", "true");
        data.setVariable("db_tablespace_exists", "false");
        assertFalse(validator.isValidTablespace(data));
        assertEquals("validation.invalid.orphaned.databaseUser", validator.getErrorMessageId());

        data = databasePanel("qborphan");
        // Only SYSTEM_dev_env differs here from the data databasePanel builds.
        data.setVariable("SYSTEM_dev_env", "false");
        assertError(data, "validation.invalidPostgresVersion");
    }

    @Test
    public void aLicenseFileLiftsTheLicenseRequirementOfAFreshDatabase() throws Exception {
        File license = File.createTempFile("quabelor", ".license");
        AutomatedInstallData data = databasePanel("qbfresh");
        // An existing license file lifts the license requirement and is stored by its absolute
        // path; once the file is deleted, the requirement returns.
        data.setVariable("SYSTEM_custom_license_file", license.getPath());
        assertEquals(Status.OK, validator.validateData(data));
        assertEquals("false", data.getVariable("license_required"));
        assertEquals(license.getAbsolutePath(), data.getVariable("custom_license_file"));
        license.delete();
        assertEquals(Status.OK, validator.validateData(data));
        assertEquals("true", data.getVariable("license_required"));
    }
}
