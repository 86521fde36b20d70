package com.quabelor.installer;

import static com.quabelor.installer.PostgresFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Runs the built installers as a user does, in a child JVM: automated installs from the XML that
 * the GUI's FinishPanel writes, against this machine's PostgreSQL.
 */
public class InstallerIT {
    private static final String USER = "qbauto";

    @AfterClass
    public static void dropTestDatabase() throws Exception {
        drop(USER);
    }

    /** Runs target/&lt;installer&gt; on an automated-install XML of the test resources; gives its output. */
    private static String install(String installer, String script, File target, String... javaOptions) throws Exception {
        // Reads the whole resource as one string: the \A delimiter makes the first token
        // everything up to the end of input.
        String auto = new Scanner(InstallerIT.class.getResourceAsStream(script), "UTF-8").useDelimiter("\\A").next();
        // Port 0 asks the OS for a free port; the socket is closed right away so that the
        // installed node can bind that port.
        ServerSocket free = new ServerSocket(0);
        free.close();
        // The XML's placeholders take this run's target and the fixture's database, e.g. @DB_PORT@
        // becomes 5432 by default.
        auto = auto.replace("@INSTALL_PATH@", target.getPath()).replace("@DB_HOST@", HOST).replace("@DB_PORT@", PORT)
                .replace("@DBA_USER@", DBA_USER).replace("@DBA_PASS@", DBA_PASS).replace("@DB_USER@", USER)
                .replace("@NODE_PORT@", String.valueOf(free.getLocalPort()));
        File autoXml = File.createTempFile("auto", ".xml");
        Files.write(autoXml.toPath(), auto.getBytes("UTF-8"));
        String java = System.getProperty("java.home") + "/bin/java";
        // Room for java, the JVM options, -jar, the installer jar and the XML: the options' length
        // plus four.
        String[] command = new String[javaOptions.length + 4];
        command[0] = java;
        System.arraycopy(javaOptions, 0, command, 1, javaOptions.length);
        command[javaOptions.length + 1] = "-jar";
        command[javaOptions.length + 2] = Paths.get("target", installer).toString();
        command[javaOptions.length + 3] = autoXml.getPath();
        // Errors are merged into the output so that a failed install's messages show in the
        // assertion text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Read to the end before waitFor, so a child that writes a lot cannot block on a full
        // pipe.
        String output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        process.waitFor();
        return output;
    }

    @Test
    public void automatedInstallValidatesAndSeedsTheDatabaseWithTheScriptsPacks() throws Exception {
        // Dropped first so that the installer meets no database or role left by an earlier run.
        drop(USER);
        File target = Files.createTempDirectory("quabelor").toFile();
        String output = install("quabelor-install.jar", "/auto-install.xml", target, "-Ddev_env=true");

        assertTrue(output, output.contains("Automated installation done"));
        assertEquals(Arrays.asList("ev_dmn", "glb_const", "nodes"), query(USER,
                "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public' ORDER BY 1"));
        assertEquals(Arrays.asList("1", "2"), query(USER, "SELECT org_id FROM ev_dmn WHERE name = 'applications' ORDER BY 1"));
        assertEquals("the script deselects Web Server", 0, query(USER, "SELECT value FROM glb_const WHERE name = 'WEBSERVERURL'").size());
    }

    @Test
    public void automatedPatchGrantsTheUsersPermissions() throws Exception {
        drop(USER);
        File target = Files.createTempDirectory("quabelor").toFile();
        assertTrue(install("quabelor-install.jar", "/auto-install.xml", target, "-Ddev_env=true").contains("Automated installation done"));
        // The user's rights are taken away so the patch has something to grant back.
        sql(DBA_USER, "REVOKE ALL ON DATABASE " + USER + " FROM " + USER);

        // The patch runs on the same target directory as the install before it.
        String output = install("quabelor-patch.jar", "/auto-patch.xml", target, "-Dforce_patch=true");
        assertTrue(output, output.contains("Automated installation done"));
        assertEquals(Arrays.asList("t"), query(USER, "SELECT has_database_privilege('" + USER + "', '" + USER + "', 'CREATE')"));
    }
}
