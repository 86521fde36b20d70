/*
 * Drives PacksPanelConsoleHelper through its console prompts and an options-file round trip over
 * five packs: a required visible one, two more visible ones, and two hidden ones of which only
 * Runtime is preselected. Each test reads the outcome as the ordered ids in data.selectedPacks.
 */
package com.company.izpack.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.quabelor.installer.TestInstallData;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class PacksPanelConsoleHelperTest {
    private AutomatedInstallData data;
    private final PacksPanelConsoleHelper helper = new PacksPanelConsoleHelper();

    /**
     * The other constructor arguments stay fixed, so only the required, preselected and hidden
     * flags vary between the five packs.
     */
    private static Pack pack(String name, String id, boolean required, boolean preselected, boolean hidden) {
        Pack pack = new Pack(name, id, "", null, null, required, preselected, false, null, true);
        pack.setHidden(hidden);
        return pack;
    }

    @Before
    public void setUp() {
        data = TestInstallData.fresh();
        data.allPacks = Arrays.asList(pack("Core", "core", true, true, false), pack("Node", "node", false, true, false),
                pack("Web Server", "webserver", false, false, false), pack("Runtime", "runtime", false, true, true),
                pack("Extras", "extras", false, false, true));
        // Each test starts with an empty, growable selection, unlike the fixed-size lists that
        // Arrays.asList returns.
        data.selectedPacks = new ArrayList<Pack>();
    }

    private List<String> selectedIds() {
        List<String> ids = new ArrayList<String>();
        for (Pack pack : data.selectedPacks) {
            ids.add(pack.id);
        }
        return ids;
    }

    @Test
    public void promptsForVisiblePacksAndTakesPreselectedHiddenOnes() {
        // As the expected ids show, four answers cover the three visible packs and a closing
        // prompt. The blank line goes to Core, 1 keeps Node, 2 drops Web Server and the last 1
        // accepts. The hidden but preselected Runtime joins without a prompt, while hidden Extras
        // stays out.
        TypedInput.type("", "1", "2", "1");
        assertTrue(helper.runConsole(data));
        assertEquals(Arrays.asList("core", "node", "runtime"), selectedIds());
    }

    @Test
    public void answersPipedAheadReachEveryPrompt() {
        // Unlike TypedInput, a ByteArrayInputStream may hand all four answers to the first read,
        // so this passes only if the answers read ahead still reach the later prompts.
        System.setIn(new ByteArrayInputStream("\n1\n2\n1\n".getBytes()));
        assertTrue(helper.runConsole(data));
        assertEquals(Arrays.asList("core", "node", "runtime"), selectedIds());
    }

    @Test
    public void startOverAsksAgainAndQuitEnds() {
        // A closing 3, after declining Node and Web Server, starts over; the second round accepts
        // both, which gives four selected ids.
        TypedInput.type("", "2", "2", "3", "", "1", "1", "1");
        assertTrue(helper.runConsole(data));
        assertEquals(Arrays.asList("core", "node", "webserver", "runtime"), selectedIds());

        // A closing 2 quits with false, and so does an X or x answer with no line after it.
        TypedInput.type("", "1", "1", "2");
        assertFalse(helper.runConsole(data));
        TypedInput.type("X");
        assertFalse(helper.runConsole(data));
        TypedInput.type("", "x");
        assertFalse(helper.runConsole(data));
    }

    @Test
    public void optionsFileIsWrittenAndReadBack() throws Exception {
        data.selectedPacks = Arrays.asList(data.allPacks.get(0), data.allPacks.get(2));
        StringWriter written = new StringWriter();
        assertTrue(helper.runGeneratePropertiesFile(data, new PrintWriter(written, true)));
        Properties options = new Properties();
        options.load(new StringReader(written.toString()));

        data.selectedPacks = new ArrayList<Pack>();
        assertTrue(helper.runConsoleFromPropertiesFile(data, options));
        assertEquals(Arrays.asList("core", "webserver"), selectedIds());

        // Selected ids are space-separated in selectedPacks; docs is no id in allPacks, so reading
        // fails and the previous selection stays as it was.
        options.setProperty("selectedPacks", "core docs");
        assertFalse(helper.runConsoleFromPropertiesFile(data, options));
        assertEquals(Arrays.asList("core", "webserver"), selectedIds());
    }
}
