/*
 * Collects string keys shared across the installer: names of installer variables read and set
 * through AutomatedInstallData, pack names, and message ids that validators return from
 * getErrorMessageId. Validators and listeners pass the same key to getVariable and setVariable, so
 * a value written in one step, such as DBA_URL or DB_DETECTED, is what a later step reads.
 */
package com.quabelor.installer;

/**
 * Defines a set of properties for Quabelor installation.
 *
 */
public interface VariableNames {

    /**
     * PackageSearcher compares these with each selected pack's name ignoring case, so "node" also
     * matches.
     */
    public static final String NODE_PACK_NAME = "Node";
    public static final String WEBSERVER_PACK_NAME = "Web Server";

    // Development environment flag
    public static final String IS_DEV_ENV = "SYSTEM_dev_env";

    // Web Server
    public static final String WEBSERVER_PORT = "webserver_port";

    // Installer version
    public static final String INSTALLER_VERSION = "version";

    // Node
    public static final String NODE_ID = "node_id";
    /**
     * NodeSetupValidator checks NODE_NAME for emptiness and for an undeleted row in the nodes
     * table only when NEW_NODE holds exactly "true". NODE_PORT goes through PortValidator, which
     * accepts 1 to 65535.
     */
    public static final String NODE_NAME = "node_name";
    public static final String NODE_PORT = "node_port";
    public static final String NEW_NODE = "new_node";
    public static final String NODE_TYPE = "node_type";
    public static final String NODE_TYPE_NAME = "node_type_name";
    public static final String REUSE_NODE = "reuse_node";
    public static final String AVAILABLE_NODES = "available_nodes";
    public static final String REUSE_NODE_DETAILS = "reuse_node_details";

    // Database
    public static final String DB_TYPE = "db_type";
    public static final String DB_DRIVER = "db_driver";
    public static final String DB_DIALECT = "db_dialect";
    public static final String DB_HOST = "db_hostname";
    public static final String DB_PORT = "db_port";
    public static final String DB_SID = "db_sid";
    /**
     * PatchJdbcConnectionValidator builds both URLs from the same host, port and SID, passing the
     * admin user for DBA_URL and the quabeLor user for DB_URL.
     */
    public static final String DB_URL = "db_url";
    public static final String DBA_URL = "dba_url";
    /**
     * PatchJdbcConnectionValidator accepts this user only as 1 to 20 letters, digits, underscores
     * or hyphens, so "app_user-1" passes while a 21-character name fails.
     */
    public static final String DB_QUABELOR_USER = "db_user";
    public static final String DB_QUABELOR_PASSWORD = "db_pass";
    public static final String DB_ADMIN_USER = "dba_user";
    public static final String DB_ADMIN_PASSWORD = "dba_pass";
    public static final String DB_NO_DBA = "db_no_dba";
    /**
     * Holds "true" or "false" after the patch connection test and "" after clearData.
     * PatchUpdateDatabaseListener reads it with Boolean.valueOf, so anything but a
     * case-insensitive "true" skips the grants.
     */
    public static final String DB_DETECTED = "db_already_installed";
    public static final String DB_USER_DETECTED = "db_user_exists";
    public static final String DB_TABLESPACE_DETECTED = "db_tablespace_exists";

    //License
    public static final String LICENSE_REQUIRED = "license_required";
    public static final String CUSTOM_LICENSE_FILE = "custom_license_file";
    public static final String DEFAULT_LICENSE_FILE_NAME = "default_license_file_name";
    
    //Quartz
    public static final String QUARTZ_LOCK_CLASS = "db_quartz_lock";
    public static final String QUARTZ_DELEGATE = "db_quartz_delegate";
    
    //Database related error keys
    public static final String DB_ORPHANED_USER = "validation.invalid.orphaned.databaseUser";
    public static final String DB_ORPHANED_TABLESPACE = "validation.invalid.orphaned.tablespace";
    /**
     * testDatabaseConnection sets the connection key on any exception. It sets the user-tablespace
     * key when the user or, on SQL Server, the tablespace is not found.
     */
    public static final String DB_INVALID_CONNECTION = "validation.invalidConnectionParameters";
    public static final String DB_INVALID_USER_TABLESPACE = "validation.invalid.databaseUserTablespace";
    
    //Backup installation
    public static final String BACKUP_INSTALLATION = "backupInstallation";
    public static final String CLEANUP_WORK_LOG_FILES = "removeWorkLogFiles";
    // Patch installation
    public static final String PATCH_INSTALLATION = "PatchInstaller.patchInstallation";
    public static final String REQUIRED_INSTALLED_VERSION = "PatchInstaller.requiredInstalledVersion";
    public static final String PATCH_INVALID_INSTALLPATH = "validation.invalid.installPath";
    public static final String PATCH_INVALID_INSTALLED_VERSION = "validation.invalid.installedVersion";
    public static final String PATCH_INVALID_NOT_REQUIRED_VERSION = "validation.invalid.requiredInstalledVersion";
    public static final String PATCH_INVALID_FILE_PERMISSION = "validation.invalid.noFilePermission";
    public static final String PATCH_INVALID_NO_INSTALLED_COMPONENTS = "validation.invalid.noInstalledComponents";
    public static final String PATCH_TO_UPDATE_JRE = "PatchInstaller.patchJre";
    public static final String PATCH_TO_UPDATE_COMMON = "PatchInstaller.patchCommon";
    public static final String PATCH_TO_UPDATE_NODE = "PatchInstaller.patchNode";
    public static final String PATCH_TO_UPDATE_WEBSERVER = "PatchInstaller.patchWebserver";
    public static final String PATCH_TO_UPDATE_EPICSERVER = "PatchInstaller.patchEpicserver";
    /**
     * PatchUpdateDatabaseListener grants permissions only when both of these are "true".
     * PatchJdbcConnectionValidator reads the database flag through the same literal string and
     * returns OK without any checks when it is not "true".
     */
    public static final String PATCH_UPDATE_FOR_SPRINT32 = "PatchInstaller.sprint32update";
    public static final String PATCH_UPDATE_FOR_DATABASE = "PatchInstaller.updateDatebase";
    public static final String DB_PATCH_VERSION = "DB_PATCH_VERSION";
    public static final String FORCE_PATCH = "SYSTEM_force_patch";
    	
    //Fail start ctade cleanup
    public static final String CTADE_CLEANUP = "validation.startup.invalid.ctade.cleanup.required";

    //JVM upgrade
    public static final String REPLACE_JRE = "replaceJre";	
	public static final String X64_JRE_UPGRADE = "x64JreUpgrade";
	public static final String IS_VALID_X64 = "isValidX64";
	public static final String UPGRADE_JRE_OPTION = "upgradeJreOption";
	public static final String LATEST_JVM_X32_VERSION = "latestJvmX32Version";
	public static final String LATEST_JVM_X64_VERSION = "latestJvmX64Version";
	public static final String COMMON_PROPERTIES_EXISTS = "commonPropertiesExist";
}
