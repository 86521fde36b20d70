package com.company.izpack.panels;

/**
 * IzPack's automation helper of the packs panel, under the name that the AutomatedInstaller
 * looks up for com.company.izpack.panels.PacksPanel.
 */
public class PacksPanelAutomationHelper extends com.izforge.izpack.panels.PacksPanelAutomationHelper
{
}
