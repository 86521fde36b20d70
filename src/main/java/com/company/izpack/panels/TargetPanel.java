package com.company.izpack.panels;

import com.izforge.izpack.adaptator.IXMLElement;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceNotFoundException;

import java.io.IOException;

/**
 * The target panel class.
 */
public class TargetPanel extends PathInputPanel
{

    /**
     * The constructor.
     * 
     * @param parent The parent.
     * @param idata The installation data.
     * 
     * @throws RuntimeException if the search for the default path location fails
     */
   public TargetPanel(InstallerFrame parent, InstallData idata)
   {
      super(parent, idata);
        try
        {
            // At construction a non-null default location replaces the install path, and null
            // keeps the existing path.
            String defaultLocation = getDefaultLocation();
            if (defaultLocation != null)
            {
                this.idata.setInstallPath(defaultLocation);
            }
        }
        catch (IOException e)
        {
            // Checked exceptions are rethrown unchecked because the constructor declares none.
            throw new RuntimeException(e);
        }
        catch (ResourceNotFoundException e)
        {
            throw new RuntimeException(e);
        }
      
   }

    /**
     * Called when the panel becomes active.
     * Sets the path field to the current install path.
     */
    public void panelActivate()
    {
        super.panelActivate();
        // The field is refreshed from the install data on each activation, so changes made by
        // earlier panels show up.
        pathSelectionPanel.setPath(idata.getInstallPath());
    }

    /**
    * Determines wether the panel is validated or not.
    * @see PathInputPanel#isValidated()
    */
    public boolean isValidated()
    {
        if(!super.isValidated())
        {
            return false;
        }

        // The path is stored only after the parent's validation has passed.
        idata.setInstallPath(pathSelectionPanel.getPath());
        return true;
    }

   /**
    * Saves the path to the installation data.
    *
    * @param panelRoot The XML root.
    */
   public void makeXMLData(IXMLElement panelRoot)
   {
       new TargetPanelAutomationHelper().makeXMLData(idata, panelRoot);
   }

    public String getSummaryBody()
    {
        return idata.getInstallPath();
    }

    /**
     * In patch mode the target must already exist.
     */
    public boolean isMustExist()
    {
        boolean isPatchUpdater = false;
        String forcePatch = idata.getVariable("SYSTEM_force_patch");
        // Only "true" in any case counts, and an unset variable means no patch mode.
        isPatchUpdater = forcePatch != null && forcePatch.equalsIgnoreCase("true");
        if (isPatchUpdater)
            return true;
        else
            return super.isMustExist();
    }
}
