/*
 * Callback that reports a step together with its sub-step count, and the start of each sub-step.
 */
package com.quabelor.installer.util;

public interface ProgressIndicator {

    void stepStarting(String stepDescription, int totalSubSteps);
    void subStepStarting(String description);

}
