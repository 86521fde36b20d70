/*
 * Compares OsVersionChecker with what the test reads for itself: the distribution from the release
 * file under /etc, and the system from the os.name property.
 */
package com.quabelor.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class OsVersionCheckerTest {

    @Test
    public void redHatFamilyIsReadFromTheReleaseFile() throws Exception {
        File release = new File("/etc/redhat-release");
        // A missing release file counts as empty text, so both distribution checks must be false
        // on it, as they must be off Linux.
        String text = release.isFile() ? new String(Files.readAllBytes(release.toPath())) : "";
        boolean linux = System.getProperty("os.name").toLowerCase().contains("linux");
        assertEquals(linux && text.contains("CentOS"), OsVersionChecker.isCentOs());
        assertEquals(linux && (text.contains("RedHat") || text.contains("Red Hat")), OsVersionChecker.isRedHatOs());
        assertEquals(OsVersionChecker.isCentOs(), OsVersionChecker.IS_CENTOS_LINUX);
    }

    @Test
    public void aixAndWindows2008AreReadFromOsName() {
        String osName = System.getProperty("os.name");
        try {
            // Setting os.name changes the answers, so these methods read the property on each
            // call; the finally restores the real name for later tests.
            System.setProperty("os.name", "AIX");
            assertTrue(OsVersionChecker.isAIXOs());
            assertFalse(OsVersionChecker.isWindows2008());
            System.setProperty("os.name", "Windows Server 2008 R2");
            assertTrue(OsVersionChecker.isWindows2008());
            assertFalse(OsVersionChecker.isAIXOs());
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
