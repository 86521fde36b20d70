package com.quabelor.installer;

import com.izforge.izpack.installer.ConsoleInstaller;

/**
 * Tells whether IzPack's console installer drives the install (-console, -options,
 * -options-template, -language or a headless start) rather than the GUI installer.
 */
public class ConsoleModeDetector {

    /**
     * True when the current call comes from IzPack's ConsoleInstaller.
     */
    public static boolean isConsoleMode() {
        // Walks the whole stack of the calling thread, so any depth of calls below
        // ConsoleInstaller counts, but only on that thread.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().equals(ConsoleInstaller.class.getName())) {
                return true;
            }
        }
        return false;
    }
}
