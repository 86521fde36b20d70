/*
 * Lets the backup choice pass without a prompt in console mode or when backupInstallation is
 * "true" (any case). Otherwise it returns WARNING with the key warning.noBackup, whose default
 * answer is false.
 */
package com.quabelor.installer;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;

/**
 * Displays a warning if the user chooses not to backup the previous quabeLor install.
 */
public class BackupChoiceValidator implements DataValidator {
    public Status validateData(AutomatedInstallData data) {
        if (ConsoleModeDetector.isConsoleMode()) {
            return Status.OK;
        }

        return data.getVariable("backupInstallation").equalsIgnoreCase("true") ? Status.OK : Status.WARNING;
    }

    public String getErrorMessageId() {
        return null;
    }

    public String getWarningMessageId() {
        return "warning.noBackup";
    }

    public boolean getDefaultAnswer() {
        return false;
    }
}
