package com.company.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

/**
 * IzPack's packs panel under the name that the console installer resolves to
 * PacksPanelConsoleHelper.
 */
public class PacksPanel extends com.izforge.izpack.panels.PacksPanel implements PacksPanelInterface
{
    private static final long serialVersionUID = 1L;

    /**
     * Only forwards to IzPack's panel; this class adds nothing but its name and
     * PacksPanelInterface.
     */
    public PacksPanel(InstallerFrame parent, InstallData idata)
    {
        super(parent, idata);
    }
}
