/*
 * Holds the shared constants for the task modules: intent-extra keys, debug flags, asset file
 * names, result-bundle keys, intervention version codes and task name identifiers. Every member is
 * static and final, so callers read the values directly and never need an instance. Nested classes
 * group related values. Each EXTRA_ key is built by appending a suffix to the package name, which
 * keeps these intent keys distinct from keys that other packages use.
 */
package com.samsung.sra.ucsf.gamecore;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Constants {
    /**
     * Prefix for every EXTRA_ key below. Changing it changes all of those keys at once, so any
     * intent sender and receiver that use these constants must be built from the same value.
     */
    private static final String PACKAGE_NAME = "com.samsung.sra.ucsf.gamecore";

    // version for each module
    public static final String VERSION_TASK = "1.0.0";
    public static final String VERSION_LIB = "0.98.104";

    /**
     * These flags are compile-time constants, so any branch on them is set when the code is built
     * and cannot be switched while the app runs.
     */
    public static class ReleaseConfig {
        // Debug flags
        public static final boolean DEBUG = true;
        public static final boolean DEBUG_RENDERER = false;
    }

    //region Intent extra identifiers
    public static final String EXTRA_TASK_RESULT = PACKAGE_NAME + ".EXTRA_TASK_RESULT";
    public static final String EXTRA_TASK_EVENTS = PACKAGE_NAME + ".EXTRA_TASK_EVENTS";
    public static final String EXTRA_DATASET_FILENAME = PACKAGE_NAME + ".EXTRA_DATASET_FILENAME";
    public static final String EXTRA_DATASET_2_FILENAME = PACKAGE_NAME + ".EXTRA_DATASET_2_FILENAME";

    public static final String EXTRA_PRACTICE = PACKAGE_NAME + ".EXTRA_PRACTICE";

    // Intervention Parameters
    public static final String EXTRA_INTERVENTION_VERSION = PACKAGE_NAME + ".EXTRA_INTERVENTION_VERSION";
    public static final String EXTRA_INTERVENTION_VIDEO_RES_ID = PACKAGE_NAME + ".EXTRA_INTERVENTION_VIDEO_RES_ID";
    public static final String EXTRA_INTERVENTION_VIDEO_ORIENTATION = PACKAGE_NAME + ".EXTRA_INTERVENTION_VIDEO_ORIENTATION";

    // Sleep Task Parameter
    public static final String EXTRA_INTERVENTION_SLEEP_WAKE_TIME_HOUR = PACKAGE_NAME + ".EXTRA_INTERVENTION_SLEEP_WAKE_TIME_HOUR";
    public static final String EXTRA_INTERVENTION_SLEEP_WAKE_TIME_MINUTES = PACKAGE_NAME + ".EXTRA_INTERVENTION_SLEEP_WAKE_TIME_MINUTES";
    public static final String EXTRA_INTERVENTION_SLEEP_BEDTIME_HOUR = PACKAGE_NAME + ".EXTRA_INTERVENTION_SLEEP_BEDTIME_HOUR";
    public static final String EXTRA_INTERVENTION_SLEEP_BEDTIME_MINUTES = PACKAGE_NAME + ".EXTRA_INTERVENTION_SLEEP_BEDTIME_MINUTES";
    public static final String EXTRA_INTERVENTION_SLEEP_DAY_COUNT = PACKAGE_NAME + ".EXTRA_INTERVENTION_SLEEP_DAY_COUNT";
    //endregion


    /**
     * For Gdx modules
     */
    public static class Gdx {
        // asset files locations
        public static final String ATLAS_TRAILS_CHALLENGE = "gdx-atlas-trails.txt";
        public static final String ATLAS_ATTENTION_CHALLENGE = "gdx-atlas-attention.txt";


        // return values in intent bundle
        public static final String RESULT_BUNDLE_TIMESTAMP_FINISH = "RESULT_BUNDLE_TIMESTAMP_FINISH";
        public static final String RESULT_BUNDLE_CLICKS = "RESULT_BUNDLE_CLICKS";

    }

    /**
     * SOURCE retention drops this annotation from the built classes, so only tools that read
     * source can see it. It declares no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CHALLENGES { }

    /**
     * Integer codes for the two intervention versions. The INTERVENTION_VERSION_* strings below
     * are a separate representation, and nothing in this class converts between the two forms.
     */
    public static class InterventionVersion{
        public static final int EXPERIMENTAL = 0;
        public static final int CONTROL = 1;
    }



    /**
     * The two string values have different shapes: only the control value begins with
     * INTERVENTION_VERSION_. A value therefore cannot be rebuilt from its constant name, and
     * comparisons should use the constants.
     */
    public static final String INTERVENTION_VERSION_EXPERIMENTAL = "EXPERIMENTAL_INTERVENTION";
    public static final String INTERVENTION_VERSION_CONTROL = "INTERVENTION_VERSION_CONTROL";

    public static final String TASK_NAME_ATTENTION_CHALLENGE = "ATTENTION_CHALLENGE";
    public static final String TASK_NAME_TRAILS_CHALLENGE = "TRAILS_CHALLENGE";
    public static final String TASK_NAME_MEMORY_CHALLENGE = "MEMORY_CHALLENGE";
    public static final String TASK_NAME_NUMBER_SPAN_CHALLENGE = "NUMBER_SPAN_CHALLENGE";
    public static final String TASK_NAME_ANAGRAM_CHALLENGE = "ANAGRAM_CHALLENGE";
    public static final String TASK_NAME_COLOR_WORD_CHALLENGE = "COLOR_WORD_CHALLENGE";

    /**
     * Unlike the challenge names above, these values repeat TASK_NAME_ inside the string itself.
     * Code that matches task names must compare against the constants rather than strip or add
     * prefixes.
     */
    public static final String TASK_NAME_EMOTION_LABELLING_INTERVENTION = "TASK_NAME_EMOTION_LABELLING_INTERVENTION";
    public static final String TASK_NAME_GOAL_SETTING_INTERVENTION = "TASK_NAME_GOAL_SETTING_INTERVENTION";
    public static final String TASK_NAME_TIME_DISTANCING_INTERVENTION = "TASK_NAME_TIME_DISTANCING_INTERVENTION";

    /**
     * In the sleep-intervention names, TASK sits in the middle of some values and is absent from
     * others.
     */
    public static final String TASK_NAME_NATURE_VIDEO_SLEEP_INTERVENTION = "NATURE_VIDEO_TASK_SLEEP_INTERVENTION";

    public static final String TASK_NAME_INTRO_SLEEP_INTERVENTION = "INTRO_SLEEP_INTERVENTION";
    public static final String TASK_NAME_EXTENSION_SLEEP_INTERVENTION = "EXTENSION_SLEEP_INTERVENTION";
    public static final String TASK_NAME_BREATHING_SLEEP_INTERVENTION = "BREATHING_TASK_SLEEP_INTERVENTION";
    public static final String TASK_NAME_MUSCLE_RELAX_SLEEP_INTERVENTION = "MUSCLE_RELAX_TASK_SLEEP_INTERVENTION";
    public static final String TASK_NAME_BREATHING_INTERVENTION = "BREATHING_TASK_INTERVENTION";
}
