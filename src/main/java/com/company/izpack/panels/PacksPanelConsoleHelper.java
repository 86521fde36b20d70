package com.company.izpack.panels;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.PanelConsole;
import com.izforge.izpack.installer.PanelConsoleHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Console and properties-file front end for pack selection. Both properties methods use the
 * "selectedPacks" key, so a file written by runGeneratePropertiesFile can be read back by
 * runConsoleFromPropertiesFile.
 */
public class PacksPanelConsoleHelper extends PanelConsoleHelper implements PanelConsole {

    private static final String SELECTED_PACKS = "selectedPacks";

    private static InputStream consoleInput;
    private static BufferedReader consoleReader;

    /**
     * The one reader of standard input that every prompt of the console helpers reads, so that
     * the answers that it has read ahead are kept for the next prompts.
     */
    static BufferedReader consoleReader() {
        if (consoleInput != System.in) {
            consoleInput = System.in;
            consoleReader = new BufferedReader(new InputStreamReader(System.in));
        }
        return consoleReader;
    }

    public boolean runGeneratePropertiesFile(AutomatedInstallData data, PrintWriter printWriter) {
        StringBuilder builder = new StringBuilder();
        for (Pack pack: data.selectedPacks) {
            // Ids are separated by single spaces and followed by a trailing space; for example,
            // packs "core" and "docs" give "core docs ".
            builder.append(pack.id).append(" "); //No I18N
        }
        printWriter.println(SELECTED_PACKS + "=" + builder.toString());
        return true;
    }

    public boolean runConsoleFromPropertiesFile(AutomatedInstallData data, Properties p) {
        String selectedPackProp = p.getProperty(SELECTED_PACKS);
        if (selectedPackProp == null || selectedPackProp.trim().isEmpty()) {
            System.err.println("Selected packs is a mandatory property");
            return false;
        }
        // String.split drops trailing empty strings, so the trailing space written by
        // runGeneratePropertiesFile adds no extra id.
        String[] selectedPackIds = selectedPackProp.split(" ");
        List<Pack> selected = new ArrayList<Pack>();
        // The result follows the order in the property, not allPacks, and a duplicated id adds the
        // same pack twice.
        for (String packId : selectedPackIds) {
            boolean found = false;
            for (Pack pack: data.allPacks) {
                if (packId.equals(pack.id)) {
                    found = true;
                    selected.add(pack);
                    break;
                }
            }
            // One unknown id rejects the whole property and leaves data.selectedPacks unchanged.
            if (!found) {
                System.err.println("Invalid pack id loaded from properties: " + packId);  //No I18N
                return false;
            }
        }
        data.selectedPacks = selected;
        return true;
    }

    /**
     * Printout a prompt line which reflect the default pack selection
     * and parses the input
     * @return boolean : true when the pack selection has ok
     */
    public boolean runConsole(AutomatedInstallData data)
    {

        // Hidden packs are never prompted for. They are selected when preselected or required.
        List<Pack> selected = new ArrayList<Pack>();
        for (Pack pack : data.allPacks) {
            if (pack.isHidden()) {
                boolean preselected = pack.preselected;
                // In a patch installation, a preselected hidden pack must also pass the install
                // rules for its id.
                if (Boolean.valueOf(data.getVariable("PatchInstaller.patchInstallation"))) {
                    preselected = preselected && data.getRules().canInstallPack(pack.id, data.getVariables());
                }
                if (preselected || pack.required) {
                    selected.add(pack);
                }
                continue;
            }
            // Required visible packs are always added, and the prompt only lets the user abort
            // with X.
            if (pack.required) {
                selected.add(pack);
                if (!askToConfirm(pack)) {
                    return (false);
                }
            } else {
                // 1 adds the pack and 2 skips it. Anything else (-1 for X) ends the panel with
                // false.
                int option = askToInstall(pack);
                if (option == 1) {
                    selected.add(pack);
                } else if (option == 2) {
                    // skip this pack
                } else {
                    return false;
                }
            }
        }

        // update selectedPacks in AutomatedInstallData
        data.selectedPacks = selected;

        // at this stage package are validated.
        int i = askEndOfConsolePanel(data);
        // 3 rebuilds the selection from scratch by calling runConsole again, which asks for every
        // pack anew.
        if (i == 1)
        {
            return (true);
        }
        else if (i == 2)
        {
            return (false);
        }
        else
        {   // 3 -- start this panel over
            return (runConsole(data));
        }
    }


    /**
     * print a menu on the console. the user can select by pressing 1 or 2.
     * choice = 1, installe, choice = 2, skip this pack.
     * this mehtod handle different input value.
     * user can quit the installer with 'X' input.
     * @return int
     *         return -1 if don't install pack && exit,
     *         otherwise, user value (1: installe, 2 skip)
     */
    private int askToInstall(Pack pack)
    {
        try
        {
            System.out.println("Package [" + pack.name + "]");
            System.out.println();
            System.out.println("Press 1 to install, 2 to skip, X to exit the installer");
            // Input is trimmed, so " 1 " counts as 1. Any other answer prompts again through
            // recursion, and the end of the input exits as X does.
            String strIn  = consoleReader().readLine();
            if (strIn == null)
                return -1;
            strIn = strIn.trim();
            if (strIn.equalsIgnoreCase("X"))
                return -1;

            if (strIn.equals("1"))
                return 1; // install

            if (strIn.equals("2"))
                return 2; // skip

            // loop
            return (askToInstall(pack));
        }
        catch (IOException err)
        {
            throw new RuntimeException(err);
        }
    }

    /**
     * print a menu on the console. the user confirm by pressing the enter key ""
     * user can quit the installer with 'X' input.
     *
     * @return boolean
     *         true if the user confirmed, false if the user chose to exit
     */
    private boolean askToConfirm(Pack pack)
    {

        try
        {
            System.out.println("Package [" + pack.name + "] is required and will be installed");
            System.out.println();
            System.out.println("Press Enter to continue, X to exit");
            // Only an empty or whitespace-only line confirms, and X in either case or the end of the
            // input exits.
            String strIn  = consoleReader().readLine();
            if (strIn == null)
                return false;
            strIn = strIn.trim();
            if (strIn.isEmpty())
                return true;

            if (strIn.equalsIgnoreCase("X"))
                return false;

            // loop
            return (askToConfirm(pack));
        }
        catch (IOException err)
        {
            throw new RuntimeException(err);

        }


    }

    public int askEndOfConsolePanel(AutomatedInstallData data)
    {

        try
        {
            StringBuilder packs = new StringBuilder();
            for (Pack p: data.selectedPacks) {
                // A separator goes before every name but the first, e.g. "[Core], [Docs]".
                if (packs.length() > 0) {
                    packs.append(", ");
                }
                packs.append("[").append(p.name).append("]"); //No I18N
            }

            // Boolean.valueOf accepts only "true" in any case. An unset variable gives the normal
            // install wording.
            if (Boolean.valueOf(data.getVariable("PatchInstaller.patchInstallation"))) {
                System.out.println("The following modules will be patched:");
            } else {
                System.out.println("The following packages were selected for installation:");
            }
            System.out.println("  " + packs.toString() + "\n");
            String strIn;
            do
            {
                System.out.println("press 1 to accept, 2 to quit, 3 to start over");
                // Unlike the pack prompts, this answer is not trimmed, so " 1" only prompts again.
                // The end of the input quits.
                strIn = consoleReader().readLine();
                if (strIn == null)
                    return 2;
                if (strIn.equals("1"))
                    return 1;
                if (strIn.equals("2"))
                    return 2;
            }
            while (! strIn.equals("3"));

            return 3;
        }
        catch (IOException err)
        {
            throw new RuntimeException(err);
        }
    }
}
