/*
 * Hands tests the shared install data, creating it only when getInstance returns null, then
 * clearing its variables and giving both pack lists new empty lists so no earlier test's packs
 * remain.
 */
package com.quabelor.installer;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.AutomatedInstallData;

import java.util.ArrayList;

/**
 * IzPack allows one AutomatedInstallData a JVM: tests share it, emptied.
 */
public class TestInstallData {

    public static AutomatedInstallData fresh() {
        AutomatedInstallData data = AutomatedInstallData.getInstance();
        if (data == null) {
            data = new AutomatedInstallData();
        }
        data.getVariables().clear();
        data.allPacks = new ArrayList<Pack>();
        data.selectedPacks = new ArrayList<Pack>();
        return data;
    }
}
