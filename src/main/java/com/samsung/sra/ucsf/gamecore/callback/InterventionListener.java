package com.samsung.sra.ucsf.gamecore.callback;

/**
 * Host of the intervention screens; the screens call it as their InterventionFollowUpCallback.
 */
public interface InterventionListener extends InterventionFollowUpCallback {
}
