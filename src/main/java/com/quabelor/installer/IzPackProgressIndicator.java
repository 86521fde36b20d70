/*
 * Adapts ProgressIndicator calls to an IzPack progress handler using a step counter and a sub-step
 * counter. Each stepStarting call announces the current step with its sub-step count, advances the
 * step and restarts sub-steps at zero. Each subStepStarting call reports the current sub-step and
 * advances it. The caller supplies the first step index, so numbering can continue after steps it
 * has already reported.
 */
package com.quabelor.installer;

import com.izforge.izpack.util.AbstractUIProgressHandler;
import com.quabelor.installer.util.ProgressIndicator;

/**
 * Publishes progress indication to IzPack
 */
public class IzPackProgressIndicator implements ProgressIndicator {
    private int currentStep;
    private int currentSubStep;
    private final AbstractUIProgressHandler izPackHandler;

    /**
     * Creates a new indicator that feeds progress data to the specified IzPack progress handler.
     */
    public IzPackProgressIndicator(AbstractUIProgressHandler izPackHandler, int firstStepIndex) {
        this.izPackHandler = izPackHandler;
        currentStep = firstStepIndex;
        currentSubStep = 0;
    }

    @Override
    public void stepStarting(String desc, int substepCount) {
        currentSubStep = 0;
        // A null description is passed on as an empty string.
        izPackHandler.nextStep(desc == null ? "" : desc, currentStep, substepCount);
        currentStep++;
    }

    @Override
    public void subStepStarting(String desc) {
        izPackHandler.progress(currentSubStep, desc);
        currentSubStep++;
    }
}
