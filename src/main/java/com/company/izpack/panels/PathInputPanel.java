package com.company.izpack.panels;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.ResourceNotFoundException;
import com.izforge.izpack.util.OsVersion;
import com.izforge.izpack.util.VariableSubstitutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * IzPack's path input panel, whose default install directory can also be read without a panel.
 */
public class PathInputPanel extends com.izforge.izpack.panels.PathInputPanel
{
    private static final long serialVersionUID = 1L;

    public PathInputPanel(InstallerFrame parent, InstallData idata)
    {
        super(parent, idata);
    }

    /**
     * The default install directory that the installer ships: the first non-blank line of the
     * resource TargetPanel.dir.&lt;os name&gt;, TargetPanel.dir.&lt;os family&gt; or
     * TargetPanel.dir, with its variables substituted.
     *
     * @return the directory, or null when none is shipped
     */
    public static String getDefaultLocation() throws IOException, ResourceNotFoundException
    {
        // Any OS that is neither Windows nor macOS counts as the unix family.
        String family = OsVersion.IS_WINDOWS ? "windows" : OsVersion.IS_OSX ? "macosx" : "unix";
        // Most specific name first: the exact OS name with spaces as underscores and in lower case
        // (e.g. "Mac OS X" gives TargetPanel.dir.mac_os_x), then the family, then the generic
        // name.
        String[] names = { "TargetPanel.dir." + System.getProperty("os.name").replace(' ', '_').toLowerCase(),
                "TargetPanel.dir." + family, "TargetPanel.dir" };
        for (String name : names)
        {
            InputStream in;
            try
            {
                in = ResourceManager.getInstance().getInputStream(name);
            }
            catch (ResourceNotFoundException e)
            {
                // A missing resource is not an error; the next, less specific name is tried.
                continue;
            }
            // A null stream is treated the same as a missing resource.
            if (in == null)
            {
                continue;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            try
            {
                // Blank lines are skipped, so a resource holding only blank lines falls through to
                // the next name and never yields an empty path.
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                {
                    if (!line.trim().isEmpty())
                    {
                        // Substitution uses the variables of the current AutomatedInstallData,
                        // e.g. $USER_HOME in the shipped line.
                        VariableSubstitutor vs = new VariableSubstitutor(AutomatedInstallData.getInstance().getVariables());
                        return vs.substitute(line.trim(), null);
                    }
                }
            }
            finally
            {
                // Runs on the early return from inside the loop as well.
                reader.close();
            }
        }
        return null;
    }
}
