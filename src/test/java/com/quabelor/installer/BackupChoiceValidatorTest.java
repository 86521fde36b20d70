/*
 * Checks that BackupChoiceValidator warns with warning.noBackup until backupInstallation is true;
 * no ConsoleInstaller frame is on the call stack here.
 */
package com.quabelor.installer;

import static org.junit.Assert.assertEquals;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator.Status;

import org.junit.Test;

public class BackupChoiceValidatorTest {

    @Test
    public void guiInstallerWarnsUnlessABackupIsChosen() {
        AutomatedInstallData data = TestInstallData.fresh();
        BackupChoiceValidator validator = new BackupChoiceValidator();
        data.setVariable("backupInstallation", "false");
        assertEquals(Status.WARNING, validator.validateData(data));
        assertEquals("warning.noBackup", validator.getWarningMessageId());
        // Uppercase TRUE passes too, so the value is matched regardless of case.
        data.setVariable("backupInstallation", "TRUE");
        assertEquals(Status.OK, validator.validateData(data));
    }
}
