package com.quabelor.installer;

import com.izforge.izpack.event.SimpleInstallerListener;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProgressHandler;
import com.quabelor.installer.util.DatabaseSeeder;
import com.quabelor.installer.util.DatabaseType;
import com.quabelor.installer.util.ProgressIndicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finalizes the database installation based on whether it already exists. If the database does not exist, we create
 * a new one.
 */
public class CreateDatabaseListener extends SimpleInstallerListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateDatabaseListener.class);
    private static final int SEED_STEP_COUNT = 24;
    private static final int UPGRADE_STEP_COUNT = 1;

    private int selectedCount;

    /**
     * @param data data available during automated installations
     * @param packCount the number of packs that ought to be unpacked
     * @param handler global progress listener
     * @throws java.lang.Exception may be thrown as indication that installation should fail
     */
    @Override
    public void beforePacks(AutomatedInstallData data, Integer packCount, AbstractUIProgressHandler handler) throws Exception {
        super.beforePacks(data, packCount, handler);

        // Patch installs neither reserve database steps nor start this action, and afterPacks
        // skips the matching stopAction.
        if (data.getVariable("PatchInstaller.patchInstallation").equalsIgnoreCase("true")) {
            return;
        }

        // Remembered so afterPacks can number the database steps after the pack steps.
        selectedCount = data.selectedPacks.size();

        int stepCount;

        // The step total must match the number of stepStarting calls made later: one for an
        // upgrade, 24 for seeding.
        if (data.getVariable("db_already_installed").equalsIgnoreCase("true")) {
            stepCount = selectedCount + UPGRADE_STEP_COUNT;
        } else {
            stepCount = selectedCount + SEED_STEP_COUNT;
        }

        handler.startAction("Installing", stepCount);
    }

    /**
     * @param data data available during automated installations
     * @param handler global progress listener
     * @throws java.lang.Exception may be thrown as indication that installation should fail
     */
    @Override
    public void afterPacks(AutomatedInstallData data, AbstractUIProgressHandler handler) throws Exception {
        if (data.getVariable("PatchInstaller.patchInstallation").equalsIgnoreCase("true")) {
            return;
        }

        // Database steps are numbered from selectedCount, i.e. right after the pack steps; with 3
        // packs, seeding uses steps 3 to 26.
        final IzPackProgressIndicator progressIndicator = new IzPackProgressIndicator(handler, selectedCount);
        // db_type must name a DatabaseType constant once upper-cased, otherwise valueOf throws and
        // the install fails.
        final DatabaseType databaseType = DatabaseType.valueOf(data.getVariable("db_type").toUpperCase());

        if (data.getVariable("db_already_installed").equalsIgnoreCase("true")) {
            LOGGER.info("Database already exists, upgrading");
            upgradeDatabase(data, progressIndicator);
        } else {
            LOGGER.info("Database does not exist, seeding a new database");

            // Used when webserver_port is unset; a non-numeric value throws NumberFormatException.
            int port = DatabaseSeeder.DEFAULT_WEB_PORT;

            if (data.getVariable("webserver_port") != null) {
                port = Integer.valueOf(data.getVariable("webserver_port"));
            }

            final DatabaseSeeder seeder = new DatabaseSeeder();
            seeder.seedDatabase(progressIndicator, PackageSearcher.isPackageSelectedByName("Web Server", data), port, databaseType, data.getVariable("dba_url"), getUserUrl(databaseType, data), data.getVariable("dba_user"), data.getVariable("dba_pass"),
                    data.getVariable("db_user"), data.getVariable("db_pass"), data.getVariable("version"));
        }

        handler.stopAction();
    }

    private String getUserUrl(DatabaseType databaseType, AutomatedInstallData data) {
         // For Oracle RAC the URL is not built from host, port and SID; the stored db_url is used
         // as is.
         if (!databaseType.equals(DatabaseType.ORACLE_RAC)) {
             return databaseType.getUrl(data.getVariable("db_hostname"), data.getVariable("db_port"),
                     data.getVariable("db_sid"), data.getVariable("db_user"));
         } else {
             return data.getVariable("db_url");
         }
    }

    private void upgradeDatabase(AutomatedInstallData data, final ProgressIndicator progressIndicator) {
    }
}
