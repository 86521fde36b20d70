package com.company.izpack.panels;

/**
 * IzPack's automation helper of the target panel, under the name that the AutomatedInstaller
 * looks up for com.company.izpack.panels.TargetPanel.
 */
public class TargetPanelAutomationHelper extends com.izforge.izpack.panels.TargetPanelAutomationHelper
{
}
