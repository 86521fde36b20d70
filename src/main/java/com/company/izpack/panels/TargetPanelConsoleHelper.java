/*
 * Gets the install path for console installs and for installs driven by a properties file, and
 * writes it back out. The generate step writes INSTALL_PATH from the current install path. The
 * properties step requires a non-blank INSTALL_PATH. The interactive step offers the default
 * location on the shared standard-input reader. Both reading steps substitute installer variables
 * before calling setInstallPath.
 */
package com.company.izpack.panels;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.PanelConsole;
import com.izforge.izpack.installer.PanelConsoleHelper;
import com.izforge.izpack.installer.ResourceNotFoundException;
import com.izforge.izpack.util.VariableSubstitutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public class TargetPanelConsoleHelper extends PanelConsoleHelper implements PanelConsole {

    public boolean runGeneratePropertiesFile(AutomatedInstallData installData, PrintWriter printWriter) {
        String path = installData.getInstallPath();
        // An unset path is written as "INSTALL_PATH=", which runConsoleFromPropertiesFile then
        // rejects as missing.
        printWriter.println("INSTALL_PATH" + "=" + (path == null ? "" : path));
        return true;
    }

    public boolean runConsoleFromPropertiesFile(AutomatedInstallData installData, Properties p) {
        String strTargetPath = p.getProperty("INSTALL_PATH");
        // A whitespace-only value counts as missing, but a non-blank value is kept untrimmed.
        if (null == strTargetPath || "".equals(strTargetPath.trim())) {
            System.err.println("Input target path is mandatory");
            return false;
        }

        // substitute vars
        VariableSubstitutor vs = new VariableSubstitutor(installData.getVariables());
        strTargetPath = vs.substitute(strTargetPath, null);

        // update installdata
        installData.setInstallPath(strTargetPath);
        return true;
    }

    public boolean runConsole(AutomatedInstallData idata)
	{

		// Read the target path
		BufferedReader br = PacksPanelConsoleHelper.consoleReader();
		String strTargetPath = "";
		try
		{
			String strDefaultPath = PathInputPanel.getDefaultLocation();
            System.out.println("Select target path [" + strDefaultPath + "] ");
			// Sharing the reader keeps any lines buffered by earlier pack prompts.
			String strIn = br.readLine();
			// The end of the input ends the panel. Blank input takes the default, and non-blank
			// input is kept untrimmed.
			if (strIn == null)
				return false;
			if  (strIn.trim().isEmpty())
				strTargetPath = strDefaultPath;
			else
				strTargetPath = strIn;

		}
		catch (IOException err)
		{
            throw new RuntimeException(err);
		}
        catch (ResourceNotFoundException err)
        {
            throw new RuntimeException(err);
        }

		// substitute vars
		VariableSubstitutor vs = new VariableSubstitutor(idata.getVariables());
		// The default path also goes through substitution.
		strTargetPath = vs.substitute(strTargetPath, null);

		// update installdata
		idata.setInstallPath(strTargetPath);
		return true;	
	}

}
