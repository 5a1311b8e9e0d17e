/*
 * Turns task names into Android Intents that open game-core activities, and maps each cognitive
 * task type to the result category it reports. A cognitive task goes straight from its
 * CognitiveTaskType to one challenge activity and a fixed challenge data set. An intervention task
 * picks an activity and passes it an experimental or control version number. A sleep task takes
 * two steps: determineSleepActivityAndVersion first uses the intro-seen flags in BpPrefs and the
 * two order arguments to choose a SleepActivity and a version, then
 * createSleepInterventionTaskIntent builds the Intent, reading cached bed and wake times for the
 * second intro. Every creator can return null when there is nothing to launch, so callers must
 * handle a null Intent.
 */
package org.callatra.research.cognition;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.samsung.sra.ucsf.gamecore.activity.AnagramChallengeActivity;
import com.samsung.sra.ucsf.gamecore.activity.AttentionChallengeActivity;
import com.samsung.sra.ucsf.gamecore.activity.BreathingInterventionActivity;
import com.samsung.sra.ucsf.gamecore.activity.BreathingSleepInterventionActivity;
import com.samsung.sra.ucsf.gamecore.activity.ColorWordChallengeActivity;
import com.samsung.sra.ucsf.gamecore.activity.EmotionLabelingInterventionActivity;
import com.samsung.sra.ucsf.gamecore.activity.ExtensionSleepInterventionActivity;
import com.samsung.sra.ucsf.gamecore.activity.GoalSettingInterventionActivity;
import com.samsung.sra.ucsf.gamecore.activity.IntroSleepInterventionActivity;
import com.samsung.sra.ucsf.gamecore.activity.MemoryChallengeV1Activity;
import com.samsung.sra.ucsf.gamecore.activity.MemoryChallengeV2Activity;
import com.samsung.sra.ucsf.gamecore.activity.MuscleRelaxSleepInterventionActivity;
import com.samsung.sra.ucsf.gamecore.activity.NatureVideoSleepInterventionActivity;
import com.samsung.sra.ucsf.gamecore.activity.NumberSpanChallengeActivity;
import com.samsung.sra.ucsf.gamecore.activity.TimeDistancingInterventionActivity;
import com.samsung.sra.ucsf.gamecore.activity.TrailsChallengeActivity;
import com.samsung.sra.ucsf.gamecore.data.set.AnagramChallengeSet;
import com.samsung.sra.ucsf.gamecore.data.set.AttentionChallengeSet;
import com.samsung.sra.ucsf.gamecore.data.set.ColorWordChallengeSet;
import com.samsung.sra.ucsf.gamecore.data.set.MemoryChallengeSet;
import com.samsung.sra.ucsf.gamecore.data.set.NumberSpanChallengeSet;
import com.samsung.sra.ucsf.gamecore.data.set.TrailsChallengeSet;

import org.researchstack.backbone.utils.LogExt;
import org.callatra.bridge.researchstack.BpPrefs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state, only static constants, so one instance can serve any number of calls;
 * the sleep methods also read BpPrefs.
 */
public class CognitiveTaskFactory {

	// Intervention version identifiers
	public static final int INTERVENTION_VERSION_EXPERIMENTAL = 0;
	/**
	 * Together with EXPERIMENTAL above, these are the version codes handed to intervention
	 * activities; createInterventionTaskIntent passes either 0 or 1.
	 */
	public static final int INTERVENTION_VERSION_CONTROL = 1;
	public static final int INTERVENTION_VERSION_EXPERIMENTAL_CONTROL = 2;

	/**
	 * Coarse category shared by every numbered variant of one challenge family; for example
	 * resultTypeForTaskType turns TRAILS_1 through TRAILS_7 into TRAILS.
	 */
	public enum CognitiveResultType {
		MEMORY,
		ANAGRAM,
		ATTENTION,
		NUMBER_SPAN,
		TRAILS,
		COLOR_WORD,
	}

    /**
     * Written only to the log in createTaskIntent, next to the task type of each Intent built.
     */
    private static final String LIBRARY_VERSION = "0.98.104";

    /**
     * Groups variants into families through fall-through cases; all fifteen memory types,
     * including the combined V1 and V2 ones, yield MEMORY. Every current CognitiveTaskType
     * constant has a case, so the default null is reached only by a constant that has no case
     * here. A null argument throws NullPointerException when the switch is evaluated.
     */
    public CognitiveResultType resultTypeForTaskType(CognitiveTaskType taskType) {
        switch (taskType) {
            case MEMORY_V1_1:
            case MEMORY_V1_2:
            case MEMORY_V1_3:
            case MEMORY_V2_1:
            case MEMORY_V2_2:
            case MEMORY_V2_3:
            case MEMORY_V1_1_V2_1:
            case MEMORY_V1_1_V2_2:
            case MEMORY_V1_1_V2_3:
            case MEMORY_V1_2_V2_1:
            case MEMORY_V1_2_V2_2:
            case MEMORY_V1_2_V2_3:
            case MEMORY_V1_3_V2_1:
            case MEMORY_V1_3_V2_2:
            case MEMORY_V1_3_V2_3:
                return CognitiveResultType.MEMORY;
            case ANAGRAM_1:
            case ANAGRAM_2:
            case ANAGRAM_3:
            case ANAGRAM_4:
            case ANAGRAM_5:
                return CognitiveResultType.ANAGRAM;
            case ATTENTION_1:
            case ATTENTION_2:
            case ATTENTION_3:
            case ATTENTION_4:
            case ATTENTION_5:
                return CognitiveResultType.ATTENTION;
            case NUMBER_SPAN_1:
            case NUMBER_SPAN_2:
            case NUMBER_SPAN_3:
            case NUMBER_SPAN_4:
            case NUMBER_SPAN_5:
            case NUMBER_SPAN_6:
            case NUMBER_SPAN_7:
                return CognitiveResultType.NUMBER_SPAN;
            case TRAILS_1:
            case TRAILS_2:
            case TRAILS_3:
            case TRAILS_4:
            case TRAILS_5:
            case TRAILS_6:
            case TRAILS_7:
                return CognitiveResultType.TRAILS;
            case COLOR_WORD_1:
            case COLOR_WORD_2:
            case COLOR_WORD_3:
            case COLOR_WORD_4:
            case COLOR_WORD_5:
                return CognitiveResultType.COLOR_WORD;
            default:
                return null;
        }
    }

	/**
	 * Each constant names a challenge family and a numbered variant; createTaskIntent maps the
	 * number to the CHALLENGE_n data set of that family, e.g. NUMBER_SPAN_6 to
	 * NumberSpanChallengeSet.Data.CHALLENGE_6.
	 */
	public enum CognitiveTaskType {
    	// Memory Challenge V1
        MEMORY_V1_1,
        MEMORY_V1_2,
        MEMORY_V1_3,
		// Memory Challenge V2
        MEMORY_V2_1,
        MEMORY_V2_2,
        MEMORY_V2_3,

        /* All combinations of Memory V1 & V2 challenges:
        * MEMORY_V1_<v1 variant>_V2_<v2 variant>
        * Eg., MEMORY_V1_3_V2_1 is Memory challenge V1 sequence #3 + Memory challenge V2 sequence #1
        * */

		MEMORY_V1_1_V2_1,
		MEMORY_V1_1_V2_2,
		MEMORY_V1_1_V2_3,

		MEMORY_V1_2_V2_1,
		MEMORY_V1_2_V2_2,
		MEMORY_V1_2_V2_3,

		MEMORY_V1_3_V2_1,
		MEMORY_V1_3_V2_2,
		MEMORY_V1_3_V2_3,

		// Anagram Challenge
		ANAGRAM_1,
        ANAGRAM_2,
        ANAGRAM_3,
        ANAGRAM_4,
        ANAGRAM_5,
        // Attention Challenge
        ATTENTION_1,
        ATTENTION_2,
        ATTENTION_3,
        ATTENTION_4,
        ATTENTION_5,
        // Number Span Challenge
        NUMBER_SPAN_1,
        NUMBER_SPAN_2,
        NUMBER_SPAN_3,
        NUMBER_SPAN_4,
        NUMBER_SPAN_5,
        NUMBER_SPAN_6,
        NUMBER_SPAN_7,
        // Trails Challenge
        TRAILS_1,
        TRAILS_2,
        TRAILS_3,
        TRAILS_4,
        TRAILS_5,
        TRAILS_6,
        TRAILS_7,
        // Color Word Challenge
        COLOR_WORD_1,
        COLOR_WORD_2,
        COLOR_WORD_3,
        COLOR_WORD_4,
        COLOR_WORD_5,
	}

    /**
     * Task types for the A-B and B-A groups
     */
    public enum SleepStudyTaskGroup {
        SLEEP_A_B,
        SLEEP_B_A,
    }

    public enum InterventionTaskGroup {
        BREATHING_A_B,
        BREATHING_B_A,
        MENTAL_A_B,
        MENTAL_B_A,
        HYBRID_A_B,
        HYBRID_B_A,
    }

    /**
     * Four intervention kinds, each in an experimental and a control form; the suffix decides only
     * which version constant createInterventionTaskIntent passes, not which activity opens.
     */
    public enum InterventionTaskType {
        BREATHING_EXPERIMENTAL,
        BREATHING_CONTROL,
        TIME_DISTANCING_EXPERIMENTAL,
        TIME_DISTANCING_CONTROL,
        GOAL_SETTING_EXPERIMENTAL,
        GOAL_SETTING_CONTROL,
        EMOTION_LABELING_EXPERIMENTAL,
        EMOTION_LABELING_CONTROL,
    }

    /**
     * Sleep tasks as callers name them; determineSleepActivityAndVersion maps them to a
     * SleepActivity, and the A_B or B_A suffix on the intro modules changes only the version
     * number, not the activity.
     */
    public enum SleepInterventionTaskType {
        INTRO_MODULE_1_A_B,
        INTRO_MODULE_2_A_B,
        INTRO_MODULE_1_B_A,
        INTRO_MODULE_2_B_A,
        EXTENSION,
        RELAXATION_1,
        RELAXATION_2,
        RELAXATION_3,
    }

    /**
     * Builds, but does not start, the Intent for one cognitive task; a null context or type fails
     * at once in Preconditions. practiceMode reaches every single-challenge activity but not the
     * combined memory tasks. The default null is never reached by a current constant, because each
     * one has a case.
     */
    @Nullable
    public Intent createTaskIntent(@NonNull Context context,
                                   @NonNull CognitiveTaskType type,
                                   boolean practiceMode) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(type);

        LOG.info("Creating cognitive task of type: {}, library version: {}", type, LIBRARY_VERSION);
        switch (type) {
            case MEMORY_V1_1:
                // The third argument is true for variant 1 and false for variants 2 and 3, in both
                // the V1 group and the V2 group below.
                return MemoryChallengeV1Activity.createIntent(context, practiceMode,
                        true, MemoryChallengeSet.DataV1.CHALLENGE_1);
            case MEMORY_V1_2:
                return MemoryChallengeV1Activity.createIntent(context, practiceMode,
                        false, MemoryChallengeSet.DataV1.CHALLENGE_2);
            case MEMORY_V1_3:
                return MemoryChallengeV1Activity.createIntent(context, practiceMode,
                        false, MemoryChallengeSet.DataV1.CHALLENGE_3);

            // The V2 variants open the same activity as V1 and differ only in passing a DataV2
            // challenge set.
            case MEMORY_V2_1:
                return MemoryChallengeV1Activity.createIntent(context, practiceMode,
                        true, MemoryChallengeSet.DataV2.CHALLENGE_1);
            case MEMORY_V2_2:
                return MemoryChallengeV1Activity.createIntent(context, practiceMode,
                        false, MemoryChallengeSet.DataV2.CHALLENGE_2);
            case MEMORY_V2_3:
                return MemoryChallengeV1Activity.createIntent(context, practiceMode,
                        false, MemoryChallengeSet.DataV2.CHALLENGE_3);

            // Memory Challenge V1 & V2 tasks
            case MEMORY_V1_1_V2_1:
                // Combined tasks pass one DataV1 and one DataV2 set, matching the two numbers in
                // the constant name, e.g. MEMORY_V1_3_V2_1 gives DataV1 CHALLENGE_3 with DataV2
                // CHALLENGE_1. No practiceMode is passed, so the flag has no effect on these nine
                // types.
                return MemoryChallengeV2Activity.createIntent(context, MemoryChallengeSet.DataV1.CHALLENGE_1,
                        MemoryChallengeSet.DataV2.CHALLENGE_1);
            case MEMORY_V1_1_V2_2:
                return MemoryChallengeV2Activity.createIntent(context, MemoryChallengeSet.DataV1.CHALLENGE_1,
                        MemoryChallengeSet.DataV2.CHALLENGE_2);
            case MEMORY_V1_1_V2_3:
                return MemoryChallengeV2Activity.createIntent(context, MemoryChallengeSet.DataV1.CHALLENGE_1,
                        MemoryChallengeSet.DataV2.CHALLENGE_3);
            case MEMORY_V1_2_V2_1:
                return MemoryChallengeV2Activity.createIntent(context, MemoryChallengeSet.DataV1.CHALLENGE_2,
                        MemoryChallengeSet.DataV2.CHALLENGE_1);
            case MEMORY_V1_2_V2_2:
                return MemoryChallengeV2Activity.createIntent(context, MemoryChallengeSet.DataV1.CHALLENGE_2,
                        MemoryChallengeSet.DataV2.CHALLENGE_2);
            case MEMORY_V1_2_V2_3:
                return MemoryChallengeV2Activity.createIntent(context, MemoryChallengeSet.DataV1.CHALLENGE_2,
                        MemoryChallengeSet.DataV2.CHALLENGE_3);
            case MEMORY_V1_3_V2_1:
                return MemoryChallengeV2Activity.createIntent(context, MemoryChallengeSet.DataV1.CHALLENGE_3,
                        MemoryChallengeSet.DataV2.CHALLENGE_1);
            case MEMORY_V1_3_V2_2:
                return MemoryChallengeV2Activity.createIntent(context, MemoryChallengeSet.DataV1.CHALLENGE_3,
                        MemoryChallengeSet.DataV2.CHALLENGE_2);
            case MEMORY_V1_3_V2_3:
                return MemoryChallengeV2Activity.createIntent(context, MemoryChallengeSet.DataV1.CHALLENGE_3,
                        MemoryChallengeSet.DataV2.CHALLENGE_3);

            // Anagram Challenge tasks
            case ANAGRAM_1:
                return AnagramChallengeActivity.createIntent(context, practiceMode,
                        AnagramChallengeSet.Data.CHALLENGE_1);
            case ANAGRAM_2:
                return AnagramChallengeActivity.createIntent(context, practiceMode,
                        AnagramChallengeSet.Data.CHALLENGE_2);
            case ANAGRAM_3:
                return AnagramChallengeActivity.createIntent(context, practiceMode,
                        AnagramChallengeSet.Data.CHALLENGE_3);
            case ANAGRAM_4:
                return AnagramChallengeActivity.createIntent(context, practiceMode,
                        AnagramChallengeSet.Data.CHALLENGE_4);
            case ANAGRAM_5:
                return AnagramChallengeActivity.createIntent(context, practiceMode,
                        AnagramChallengeSet.Data.CHALLENGE_5);
            // Attention Challenge tasks
            case ATTENTION_1:
                return AttentionChallengeActivity.createIntent(context, practiceMode, AttentionChallengeSet.Data.CHALLENGE_1);
            case ATTENTION_2:
                return AttentionChallengeActivity.createIntent(context, practiceMode, AttentionChallengeSet.Data.CHALLENGE_2);
            case ATTENTION_3:
                return AttentionChallengeActivity.createIntent(context, practiceMode, AttentionChallengeSet.Data.CHALLENGE_3);
            case ATTENTION_4:
                return AttentionChallengeActivity.createIntent(context, practiceMode, AttentionChallengeSet.Data.CHALLENGE_4);
            case ATTENTION_5:
                return AttentionChallengeActivity.createIntent(context, practiceMode, AttentionChallengeSet.Data.CHALLENGE_5);
            // Number Span tasks
            case NUMBER_SPAN_1:
                return NumberSpanChallengeActivity.createIntent(context, practiceMode, NumberSpanChallengeSet.Data.CHALLENGE_1);
            case NUMBER_SPAN_2:
                return NumberSpanChallengeActivity.createIntent(context, practiceMode, NumberSpanChallengeSet.Data.CHALLENGE_2);
            case NUMBER_SPAN_3:
                return NumberSpanChallengeActivity.createIntent(context, practiceMode, NumberSpanChallengeSet.Data.CHALLENGE_3);
            case NUMBER_SPAN_4:
                return NumberSpanChallengeActivity.createIntent(context, practiceMode, NumberSpanChallengeSet.Data.CHALLENGE_4);
            case NUMBER_SPAN_5:
                return NumberSpanChallengeActivity.createIntent(context, practiceMode, NumberSpanChallengeSet.Data.CHALLENGE_5);
            case NUMBER_SPAN_6:
                return NumberSpanChallengeActivity.createIntent(context, practiceMode, NumberSpanChallengeSet.Data.CHALLENGE_6);
            case NUMBER_SPAN_7:
                return NumberSpanChallengeActivity.createIntent(context, practiceMode, NumberSpanChallengeSet.Data.CHALLENGE_7);
            // Trails Challenge tasks
            case TRAILS_1:
                return TrailsChallengeActivity.createIntent(context, practiceMode, TrailsChallengeSet.Data.CHALLENGE_1);
            case TRAILS_2:
                return TrailsChallengeActivity.createIntent(context, practiceMode, TrailsChallengeSet.Data.CHALLENGE_2);
            case TRAILS_3:
                return TrailsChallengeActivity.createIntent(context, practiceMode, TrailsChallengeSet.Data.CHALLENGE_3);
            case TRAILS_4:
                return TrailsChallengeActivity.createIntent(context, practiceMode, TrailsChallengeSet.Data.CHALLENGE_4);
            case TRAILS_5:
                return TrailsChallengeActivity.createIntent(context, practiceMode, TrailsChallengeSet.Data.CHALLENGE_5);
            case TRAILS_6:
                return TrailsChallengeActivity.createIntent(context, practiceMode, TrailsChallengeSet.Data.CHALLENGE_6);
            case TRAILS_7:
                return TrailsChallengeActivity.createIntent(context, practiceMode, TrailsChallengeSet.Data.CHALLENGE_7);
            // Color Word Challenge tasks
            case COLOR_WORD_1:
                return ColorWordChallengeActivity.createIntent(context, practiceMode, ColorWordChallengeSet.Data.CHALLENGE_1);
            case COLOR_WORD_2:
                return ColorWordChallengeActivity.createIntent(context, practiceMode, ColorWordChallengeSet.Data.CHALLENGE_2);
            case COLOR_WORD_3:
                return ColorWordChallengeActivity.createIntent(context, practiceMode, ColorWordChallengeSet.Data.CHALLENGE_3);
            case COLOR_WORD_4:
                return ColorWordChallengeActivity.createIntent(context, practiceMode, ColorWordChallengeSet.Data.CHALLENGE_4);
            case COLOR_WORD_5:
                return ColorWordChallengeActivity.createIntent(context, practiceMode, ColorWordChallengeSet.Data.CHALLENGE_5);
            default:
                return null;
        }
    }

    @Nullable
    public Intent createInterventionTaskIntent(@NonNull Context context,
            InterventionTaskType interventionTaskType) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(interventionTaskType);


        switch (interventionTaskType) {
            case BREATHING_EXPERIMENTAL:
                return BreathingInterventionActivity.createIntent(context,
                        INTERVENTION_VERSION_EXPERIMENTAL);
            case BREATHING_CONTROL:
                return BreathingInterventionActivity.createIntent(context,
                        INTERVENTION_VERSION_CONTROL);
            case TIME_DISTANCING_EXPERIMENTAL:
                return TimeDistancingInterventionActivity.createIntent(context,
                        INTERVENTION_VERSION_EXPERIMENTAL);
            case TIME_DISTANCING_CONTROL:
                return TimeDistancingInterventionActivity.createIntent(context,
                        INTERVENTION_VERSION_CONTROL);
            case GOAL_SETTING_EXPERIMENTAL:
                return GoalSettingInterventionActivity.createIntent(context,
                        INTERVENTION_VERSION_EXPERIMENTAL);
            case GOAL_SETTING_CONTROL:
                return GoalSettingInterventionActivity.createIntent(context,
                        INTERVENTION_VERSION_CONTROL);
            case EMOTION_LABELING_EXPERIMENTAL:
                return EmotionLabelingInterventionActivity.createIntent(context,
                        INTERVENTION_VERSION_EXPERIMENTAL);
            case EMOTION_LABELING_CONTROL:
                return EmotionLabelingInterventionActivity.createIntent(context,
                        INTERVENTION_VERSION_CONTROL);
            default:
                return null;
        }
    }

    /**
     * Works in two steps: determineSleepActivityAndVersion decides whether anything should be
     * shown and with which version, then this method maps the chosen SleepActivity to an activity
     * Intent. It returns null when the user may not see the task yet or has already seen that
     * intro. For INTRO2 it also returns null when a cached bed or wake value is negative. The two
     * order ints are passed through unchanged.
     */
    @Nullable
    public Intent createSleepInterventionTaskIntent(
            @NonNull Context context,
            SleepInterventionTaskType taskType,
            int activityIntroOrderHead,
            int activityIntroOrderMid)
    {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(taskType);

        SleepTaskReturn taskReturn = determineSleepActivityAndVersion(taskType,
                activityIntroOrderHead, activityIntroOrderMid);

        // Null means nothing to show now. The activity check also covers a SleepTaskReturn built
        // with a null activity, which would otherwise throw NullPointerException in the switch
        // below.
        if (taskReturn == null || taskReturn.activity == null) {
            return null;
        }
        switch (taskReturn.activity) {
            case INTRO1:
                return IntroSleepInterventionActivity.createIntent(context, taskReturn.version);
            case INTRO2:
                // The second intro opens with the bed and wake times cached in BpPrefs. If any of
                // them is negative there is no Intent, so the module is skipped for this call
                // instead of being shown without times.
                SleepIntroResult result = getCachedSleepIntroResult();
                return result != null ?
                        IntroSleepInterventionActivity.createIntent(context, taskReturn.version,
                                result.bedHour, result.bedMin, result.wakeHour, result.wakeMin)
                        : null;
            case RELAXATION_BREATHING:
                return BreathingSleepInterventionActivity.createIntent(context, taskReturn.version);
            case RELAXATION_MUSCLE:
                return MuscleRelaxSleepInterventionActivity.createIntent(context, taskReturn.version);
            case RELAXATION_NATURE:
                return NatureVideoSleepInterventionActivity.createIntent(context, taskReturn.version);
            case EXTENSION:
                return ExtensionSleepInterventionActivity.createIntent(context, taskReturn.version);
            default:
                return null;
        }
    }

    /**
     * Returns the activity and version to show, or null when the task must not run yet or has
     * already run. Intro module 1 gives INTRO1 only until intro index 0 is marked seen. Intro
     * module 2 gives INTRO2 only after index 0 is seen and before index 1 is. The versions cross
     * over: INTRO_MODULE_1_A_B and INTRO_MODULE_2_B_A use version 0, while INTRO_MODULE_1_B_A and
     * INTRO_MODULE_2_A_B use version 1.
     */
    @VisibleForTesting
    protected SleepTaskReturn determineSleepActivityAndVersion(SleepInterventionTaskType taskType,
                                                               int activityIntroOrderHead,
                                                               int activityIntroOrderMid) {
        if (taskType == SleepInterventionTaskType.INTRO_MODULE_1_A_B) {
            if(hasUserSeenSleepIntro(0)){
                return null;
            }
            return new SleepTaskReturn(SleepActivity.INTRO1, 0);
        } else if (taskType == SleepInterventionTaskType.INTRO_MODULE_1_B_A) {
            if(hasUserSeenSleepIntro(0)){
                return null;
            }
            return new SleepTaskReturn(SleepActivity.INTRO1, 1);
        } else if (taskType == SleepInterventionTaskType.INTRO_MODULE_2_A_B) {
            if(hasUserSeenSleepIntro(1)){
                return null;
            }else if (hasUserSeenSleepIntro(0)){
                return new SleepTaskReturn(SleepActivity.INTRO2, 1);
            }
            return null;
        } else if (taskType == SleepInterventionTaskType.INTRO_MODULE_2_B_A) {
            if(hasUserSeenSleepIntro(1)){
                return null;
            }else if (hasUserSeenSleepIntro(0)){
                return new SleepTaskReturn(SleepActivity.INTRO2, 0);
            }
            return null;
        }

        // Otherwise, make sure the user has already seen the intros.
        boolean intro1Completed = hasUserSeenSleepIntro(0);
        // The order arguments decide which intros other tasks need: when activityIntroOrderHead >=
        // activityIntroOrderMid both modules must be seen, otherwise only module 0. Example: head
        // 1 with mid 1 needs both flags true, while head 0 with mid 1 needs only module 0. The
        // version of every activity chosen below is activityIntroOrderHead itself.
        if(activityIntroOrderHead >= activityIntroOrderMid) {
            // The single & reads both preference flags even when the first is false; the boolean
            // result is the same as with &&.
            if(!(intro1Completed & hasUserSeenSleepIntro(1))){
                return null;
            }
        } else if(!intro1Completed) {
            return null;
        }

        // Each of the four non-intro types has a case, and every intro type returned above, so no
        // current constant reaches the default.
        switch (taskType) {
            case RELAXATION_1:
                // RELAXATION_1, 2 and 3 choose RELAXATION_BREATHING, RELAXATION_MUSCLE and
                // RELAXATION_NATURE in that order; with head 2 the version is 2.
                return new SleepTaskReturn(SleepActivity.RELAXATION_BREATHING, activityIntroOrderHead);
            case RELAXATION_2:
                return new SleepTaskReturn(SleepActivity.RELAXATION_MUSCLE, activityIntroOrderHead);
            case RELAXATION_3:
                return new SleepTaskReturn(SleepActivity.RELAXATION_NATURE, activityIntroOrderHead);
            case EXTENSION:
                return new SleepTaskReturn(SleepActivity.EXTENSION, activityIntroOrderHead);
            default:
                return null;
        }
    }

    /**
     * Reads the seen flag for intro module index 0 or 1 from the BpPrefs singleton. Because it is
     * protected and not static, a test subclass can override it to supply flags without real
     * preferences.
     */
    @VisibleForTesting
    protected boolean hasUserSeenSleepIntro(int module) {
        return BpPrefs.getInstance().hasUserSeenSleepIntro(module);
    }

    /**
     * Pairs the chosen SleepActivity with the version handed to that activity's createIntent; the
     * protected fields can be read from the same package.
     */
    @VisibleForTesting
    protected static class SleepTaskReturn {
        protected SleepActivity activity;
        protected int version;
        protected SleepTaskReturn(SleepActivity activity, int version) {
            this.activity = activity;
            this.version = version;
        }
    }

    // Reads the cached sleep intro selections; null if any of them is invalid
    private SleepIntroResult getCachedSleepIntroResult() {
        SleepIntroResult result = new SleepIntroResult();
        result.wakeHour = BpPrefs.getInstance().getSleepIntroWakeHour();
        result.wakeMin = BpPrefs.getInstance().getSleepIntroWakeMinutes();
        result.bedHour = BpPrefs.getInstance().getSleepIntroBedHour();
        result.bedMin = BpPrefs.getInstance().getSleepIntroBedMinutes();

        // Not negative is the only validity rule: bed 22:30 with wake 6:45 passes, but any field
        // at -1 makes the whole result null.
        if(result.wakeHour >= 0 && result.wakeMin >= 0
            && result.bedHour >= 0 && result.bedMin >= 0) {
            return result;
        } else {
            // The caller turns this null into a null Intent, so the INTRO2 module is not launched
            // on this call.
            LogExt.e(CognitiveTaskFactory.class, "Invalid SleepIntroResult cached");
            return null;
        }
    }

    /**
     * Non-static inner class holding one cached bed and wake time; getCachedSleepIntroResult fills
     * its package-private fields one by one.
     */
    protected class SleepIntroResult {
        int wakeHour;
        int wakeMin;
        int bedHour;
        int bedMin;
    }

    /**
     * The sleep activity to launch, kept apart from the SleepInterventionTaskType that callers
     * use: the four intro task types reduce to INTRO1 and INTRO2.
     */
    @VisibleForTesting
    protected enum SleepActivity {
        INTRO1,
        INTRO2,
        RELAXATION_BREATHING,
        RELAXATION_MUSCLE,
        RELAXATION_NATURE,
        EXTENSION
    }

    

    /**
     * Static, so it is set when the class loads; declaring it after the methods does not affect
     * createTaskIntent, the one method that logs through it.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CognitiveTaskFactory.class);
}
