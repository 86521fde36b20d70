/*
 * Checks TargetPanelConsoleHelper. A blank answer takes the shipped default install path, a typed
 * path has its variables substituted, and INSTALL_PATH survives being written to an options file
 * and read back.
 */
package com.company.izpack.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.quabelor.installer.TestInstallData;
import com.izforge.izpack.installer.ResourceManager;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class TargetPanelConsoleHelperTest {
    private AutomatedInstallData data;
    private final TargetPanelConsoleHelper helper = new TargetPanelConsoleHelper();

    @Before
    public void setUp() {
        data = TestInstallData.fresh();
        data.setVariable("USER_HOME", "/home/tester");
        // Creates the ResourceManager over this data, so that resource lookups through
        // ResourceManager.getInstance() during the prompt find one.
        ResourceManager.create(data);
    }

    @Test
    public void consolePromptTakesTheShippedDefaultOrTheTypedPath() {
        TypedInput.type("");
        assertTrue(helper.runConsole(data));
        assertEquals("/home/tester/quabelor", data.getInstallPath());

        // $USER_HOME is replaced with the value set in setUp, which gives /home/tester/elsewhere.
        TypedInput.type("$USER_HOME/elsewhere");
        assertTrue(helper.runConsole(data));
        assertEquals("/home/tester/elsewhere", data.getInstallPath());
    }

    @Test
    public void optionsFileIsWrittenAndReadBack() throws Exception {
        data.setInstallPath("/opt/quabelor");
        StringWriter written = new StringWriter();
        assertTrue(helper.runGeneratePropertiesFile(data, new PrintWriter(written, true)));
        Properties options = new Properties();
        options.load(new StringReader(written.toString()));

        // Clearing every variable shows that the path read back comes from the options file alone.
        data.getVariables().clear();
        assertTrue(helper.runConsoleFromPropertiesFile(data, options));
        assertEquals("/opt/quabelor", data.getInstallPath());

        // A path made only of a space is refused.
        options.setProperty("INSTALL_PATH", " ");
        assertFalse(helper.runConsoleFromPropertiesFile(data, options));
    }
}
