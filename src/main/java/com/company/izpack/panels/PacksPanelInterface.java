/*
 * Declares the accessors and display hooks that a packs panel provides; its byte count can be both
 * read and set.
 */
package com.company.izpack.panels;

import com.izforge.izpack.LocaleDatabase;
import com.izforge.izpack.installer.Debugger;

public interface PacksPanelInterface {

    LocaleDatabase getLangpack();

    long getBytes();

    void setBytes(long bytes);

    void showSpaceRequired();

    void showFreeSpace();

    Debugger getDebugger();


}
