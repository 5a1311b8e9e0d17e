package org.callatra.research.bp.step;

/**
 * The screen of a BpFormStep. Only the class that BpFormStep names is here so far: the screen
 * itself is built on the task framework's FormStepLayout, which comes with the framework's
 * screens (part 2 of the task framework stand-in).
 */
public class BpFormStepLayout {
}
