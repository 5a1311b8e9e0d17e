/*
 * Runs the memory challenge task as a phase machine. runPhase advances phase and inPractice and
 * picks the cover screen. loadDataset then reads the values runPhase left behind to choose which
 * JSON asset to parse into dataset and which screen follows. showTrialScreen and confirmExit place
 * the trial fragment or the learning fragment in the container. Trial results arrive through
 * onTrialComplete and build up in one MemoryChallengeResult. The extras written by createIntent
 * decide whether a practice pass and a second learning set are part of the run.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.gson.GsonBuilder;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.result.BaseTrialResult;
import com.samsung.sra.ucsf.gamecore.data.result.MemoryChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.result.MemoryChallengeTrialResult;
import com.samsung.sra.ucsf.gamecore.data.set.MemoryChallengeSet;
import com.samsung.sra.ucsf.gamecore.util.AssetReader;
import com.samsung.sra.ucsf.gamecore.fragment.MemoryChallengeFragment;
import com.samsung.sra.ucsf.gamecore.fragment.MemoryLearningFragment;

public class MemoryChallengeV1Activity extends TaskBaseActivity {
    /**
     * Created once per activity instance, so the trials from every phase are added to the same
     * result list.
     */
    private final MemoryChallengeResult result = new MemoryChallengeResult();
    /**
     * Replaced on each load in loadDataset. The phase-2 trial screen reuses the practice set that
     * the earlier inPractice branch loaded, because no asset is read on that path.
     */
    private MemoryChallengeSet dataset;
    /**
     * runPhase flips this flag and loadDataset reads it, so both must see the same value for the
     * asset choice to match the cover just shown.
     */
    private boolean inPractice;

    /**
     * The DataV1 overload pairs the main set with the first learning asset, and the DataV2
     * overload pairs it with the second. When requires2ndSet is false the second-set extra is left
     * out entirely, and runPhase detects that with hasExtra.
     */
    @NonNull
    public static Intent createIntent(@NonNull Context context, boolean practiceMode, boolean requires2ndSet,
                                      @NonNull MemoryChallengeSet.DataV1 dataset) {
        Intent intent = new Intent(context, MemoryChallengeV1Activity.class);
        if (requires2ndSet)
            intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_2_FILENAME", "set-memory-learning-1.json");
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_PRACTICE", practiceMode);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_FILENAME", dataset.getFilename());
        return intent;
    }

    @NonNull
    public static Intent createIntent(@NonNull Context context, boolean practiceMode, boolean requires2ndSet, @NonNull MemoryChallengeSet.DataV2 dataset) {
        Intent intent = new Intent(context, MemoryChallengeV1Activity.class);
        if (requires2ndSet)
            intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_2_FILENAME", "set-memory-learning-2.json");
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_PRACTICE", practiceMode);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_FILENAME", dataset.getFilename());
        return intent;
    }

    @Override
    void runPhase() {
        // Every phase starts its trials from index 0, whatever index the previous phase reached.
        trialIndex = 0;
        switch (phase) {
            case 0:
                // Records when the instructions first appear, before any cover or trial.
                result.setTimestamp(System.currentTimeMillis());
                phase = 1;
                showInstructions();
                break;
            case 1:
                // Without practiceMode, phase 2 is skipped: the learning cover comes next when a
                // second set is requested, the main cover otherwise.
                if (practiceMode) {
                    inPractice = true;
                    phase = 2;

                    showPracticeCover();
                } else {
                    inPractice = getIntent().hasExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_2_FILENAME");
                    phase = 3;
                    if (inPractice) {
                        showLearningCover();
                    } else {
                        showCover(false);
                    }
                }
                break;
            // With practice on, this case is entered twice. The first visit still has inPractice
            // true from phase 1, so it clears the flag and shows the follow-up pages. The second
            // visit moves to phase 3 exactly like the non-practice branch of case 1.
            case 2:
                if (inPractice) {
                    inPractice = false;
                    showPracticeFollowUp();
                } else {
                    phase = 3;
                    inPractice = getIntent().hasExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_2_FILENAME");
                    if (inPractice) {
                        showLearningCover();
                    } else {
                        showCover(false);
                    }
                }
                break;
            // When a second set was requested, the first visit clears inPractice and shows the
            // two-page cover for the main set. The next visit ends the task with the survey, as
            // does the first visit when no second set was requested.
            case 3:
                if (inPractice) {
                    inPractice = false;
                    showCover(true);
                } else {
                    showSurvey();
                }
                break;
            default:
                break;
        }
    }

    @Override
    void loadDataset() {
        // The branch depends on phase and inPractice as the latest runPhase call left them.
        switch (phase) {
            case 2:
                if (inPractice) {
                    // The practice set is loaded here and first shown through the learning
                    // fragment, not as trials.
                    dataset = new GsonBuilder().create()
                            .fromJson(AssetReader.readAsset(this, "set-memory-practice.json"), MemoryChallengeSet.class);
                    confirmExit();
                } else {
                    showTrialScreen();
                }
                break;
            case 3:
                if (inPractice) {
                    // inPractice can only be true in phase 3 after hasExtra found this filename,
                    // so the extra is present whenever this branch runs.
                    dataset = new GsonBuilder().create()
                            .fromJson(AssetReader.readAsset(this, getIntent().getStringExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_2_FILENAME")),
                                    MemoryChallengeSet.class);
                    // The second set opens with a countdown instead of going straight to the trial
                    // screen.
                    showCountdown(R.string.memory_countdown);
                } else {
                    dataset = new GsonBuilder().create()
                            .fromJson(AssetReader.readAsset(this, getIntent().getStringExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_FILENAME")),
                                    MemoryChallengeSet.class);
                    showTrialScreen();
                }
                break;
            default:
                break;
        }
    }

    @Override
    boolean hasMoreTrials() {
        // True throughout a learning pass, whatever the index. Otherwise it becomes true only once
        // trialIndex reaches the last trial: with 10 trials it is false for indexes 0 to 8 and
        // true at 9. A set with 0 trials gives -1, so the check is true from the start.
        return inPractice || trialIndex >= dataset.getTrialCount() - 1;
    }

    @Override
    void nextTrial() {
        // The index is advanced before the fragment is built, so the fragment receives the new
        // trial.
        ++trialIndex;
        showTrialScreen();
    }

    @Override
    void showTrialScreen() {
        setStep(phase);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, MemoryChallengeFragment.newInstance(dataset, trialIndex),
                        MemoryChallengeFragment.TAG)
                .commit();
    }

    @NonNull
    @Override
    BaseResult getResult() {
        return result;
    }

    @Override
    public void onTrialComplete(int trialIndex, BaseTrialResult trialResult) {
        // Null results are skipped. Any result that is not a MemoryChallengeTrialResult throws
        // ClassCastException here. Each result is stored before the base handling runs.
        if (trialResult != null)
            result.getTrialResults().add((MemoryChallengeTrialResult) trialResult);
        super.onTrialComplete(trialIndex, trialResult);
    }

    @Override
    public void onRetryTrial() {
        // Retry and continue both lead to the same place: the learning fragment built from the
        // current dataset.
        confirmExit();
    }

    @Override
    public void onContinueTrial() {
        confirmExit();
    }

    private void confirmExit() {
        setStep(phase);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, MemoryLearningFragment.newInstance(dataset),
                        MemoryLearningFragment.TAG)
                .commit();
    }

    private void showPracticeCover() {
        CoverPage[] coverPages = new CoverPage[]{
                new CoverPage(R.string.memory_cover_practice_learning_page_1_title, R.string.memory_cover_practice_learning_page_1_body, R.drawable.cover_memory_1),
                new CoverPage(R.string.memory_cover_practice_learning_page_2_title, R.string.memory_cover_practice_learning_page_2_body, R.drawable.cover_memory_2),
                new CoverPage(R.string.memory_cover_practice_learning_page_3_title, R.string.memory_cover_practice_learning_page_3_body, R.drawable.cover_memory_3)};
        showCoverPages(R.string.memory_title, coverPages, 1, false);
    }

    private void showPracticeFollowUp() {
        CoverPage[] coverPages = new CoverPage[]{
                new CoverPage(R.string.memory_cover_practice_page_1_title, R.string.memory_cover_practice_page_1_body, R.drawable.cover_memory_4),
                new CoverPage(R.string.memory_cover_practice_page_2_title, R.string.memory_cover_practice_page_2_body, R.drawable.cover_memory_5)};
        showCoverPages(R.string.memory_title, coverPages, 1, false);
    }

    private void showLearningCover() {
        CoverPage[] coverPages = new CoverPage[]{
                new CoverPage(R.string.memory_cover_learning_1_title, R.string.memory_cover_learning_1_body, R.drawable.cover_memory_6)};
        // The third argument depends only on practiceMode, 2 with practice and 1 without.
        showCoverPages(R.string.memory_title, coverPages, practiceMode ? 2 : 1, false);
    }

    private void showCover(boolean requires2ndSet) {
        CoverPage[] coverPages;
        // requires2ndSet is true only when phase 3 ends a learning pass. In that case these two
        // pages replace the three-page introduction to the main set.
        if (requires2ndSet) {
            coverPages = new CoverPage[]{new CoverPage(R.string.memory_cover_learning_2_page_1_title, R.string.memory_cover_learning_2_page_1_body, R.drawable.cover_memory_7),
                    new CoverPage(R.string.memory_cover_learning_2_page_2_title, R.string.memory_cover_learning_2_page_2_body, R.drawable.cover_memory_8)};
        } else {
            coverPages = new CoverPage[]{new CoverPage(R.string.memory_cover_page_1_title, R.string.memory_cover_page_1_body, R.drawable.cover_memory_6),
                    new CoverPage(R.string.memory_cover_page_2_title, R.string.memory_cover_page_2_body, R.drawable.cover_memory_8),
                    new CoverPage(R.string.memory_cover_page_3_title, R.string.memory_cover_page_3_body, R.drawable.cover_memory_9),};
        }
        showCoverPages(R.string.memory_title, coverPages, practiceMode ? 2 : 1, false);
    }

    /**
     * Left empty, so a practice request has no effect in this activity.
     */
    @Override
    public void onPracticeRequested() {
    }
}
