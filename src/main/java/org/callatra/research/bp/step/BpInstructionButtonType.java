package org.callatra.research.bp.step;

/**
 * How an instruction screen draws its next button, when not in its usual salmon style.
 */
public enum BpInstructionButtonType {
    /** A white button with deep green text. */
    DEFAULT_WHITE_DEEP_GREEN
}
