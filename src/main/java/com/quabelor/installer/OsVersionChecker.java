package com.quabelor.installer;

import com.izforge.izpack.util.FileUtil;
import com.izforge.izpack.util.OsVersion;

/**
 * OS Version checking for the quabeLor Installer
 */
public class OsVersionChecker {

	/**
	 * Evaluated once when the class loads; later changes to the release files or system properties
	 * are not seen.
	 */
	public final static boolean IS_CENTOS_LINUX = isCentOs();
	public final static boolean IS_REDHAT_LINUX = isRedHatOs();
	public final static boolean IS_AIX = isAIXOs();
	/**
	 * The IS_WINDOWS guard stops the os.name lookup from running on other platforms.
	 */
	public final static boolean IS_WINDOWS_2008 = OsVersion.IS_WINDOWS && isWindows2008();
	
	private static final String CENTOS = "CentOS";
	private static final String REDHAT_OS = "RedHat";
	private static final String RED_HAT_OS = "Red Hat";
	private static final String AIX_OS = "AIX";
	private static final String WINDOWS_2008 = "Windows Server 2008";

    /** The rule for AIX denotes. */
    
    public static final String AIX = "aix";

    /** The CentOS release file */
    private static final String CENTOS_RELEASE_FILE = "/etc/redhat-release";

    /** The RedHat release file */
    private static final String REDHAT_RELEASE_FILE = "/etc/redhat-release";

	/**
	 * Is this <code>OsVersion</code> a CentOsVersion
	 * return boolean
	 */
    public static boolean isCentOs() {
		if (OsVersion.IS_LINUX && FileUtil.fileContains(CENTOS_RELEASE_FILE, CENTOS)) {
			 return true;
		}
		return false;
    }
    
    /**
	 * Is this <code>OsVersion</code> a isRedHatOs
	 * return boolean
	 */
	public static boolean isRedHatOs() {	
		// Both spellings are accepted, so either "RedHat" or "Red Hat" in the release file counts.
		if (OsVersion.IS_LINUX && (FileUtil.fileContains(REDHAT_RELEASE_FILE, REDHAT_OS) || FileUtil.fileContains(REDHAT_RELEASE_FILE, RED_HAT_OS))) {			
			 return true;
		}
		return false;
    }
    
    /**
	 * Is this <code>OsVersion</code> a isAIXOs
	 * return boolean
	 */
	public static boolean isAIXOs() {
		// Case-insensitive match against os.name, so "AIX" and "aix" both count.
		return (System.getProperty("os.name").toLowerCase().contains(AIX));
    }
    
    public static boolean isWindows2008() {
    	 // Case-sensitive substring match, so only the exact "Windows Server 2008" text counts.
    	 return System.getProperty("os.name").contains(WINDOWS_2008);
    }
}
