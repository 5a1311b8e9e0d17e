/*
 * Runs the memory challenge with both sets in a fixed order of covers. The main cover comes first,
 * then a learning cover, then the second-set cover, then the survey. runPhase goes through phases
 * 0, 1 and 3 and uses inSecondSet, phaseSwitched and inPractice to tell its three visits to phase
 * 3 apart. loadDataset reads the same flags to choose between the first set, the bundled learning
 * asset and the second set. Results from every set build up in one MemoryChallengeResult.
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

public class MemoryChallengeV2Activity extends TaskBaseActivity {
    private final MemoryChallengeResult result = new MemoryChallengeResult();
    private MemoryChallengeSet dataset;
    /**
     * These flags are reset only in phase 1 and are read in loadDataset, so the asset choice
     * follows the last runPhase call.
     */
    private boolean inSecondSet, phaseSwitched, inPractice;

    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull MemoryChallengeSet.DataV1 dataset1, @NonNull MemoryChallengeSet.DataV2 dataset2) {
        Intent intent = new Intent(context, MemoryChallengeV2Activity.class);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_FILENAME", dataset1.getFilename());
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_2_FILENAME", dataset2.getFilename());
        return intent;
    }

    @Override
    void runPhase() {
        trialIndex = 0;
        switch (phase) {
            case 0:
                result.setTimestamp(System.currentTimeMillis());
                phase = 1;
                showInstructions();
                break;
            case 1:
                // This overwrites the timestamp from phase 0, so the stored time is the moment the
                // main cover is shown.
                result.setTimestamp(System.currentTimeMillis());
                inSecondSet = false;
                phaseSwitched = false;
                phase = 3;
                showCover(false);
                break;
            // On the first visit inSecondSet is false, so phaseSwitched stays false and the
            // learning cover is shown with inPractice set. On the second visit phaseSwitched
            // becomes true, but the inPractice branch wins and shows the second-set cover. On the
            // third visit phaseSwitched is true and inPractice is false, so the survey follows.
            case 3:
                if (inSecondSet) phaseSwitched = true;
                inSecondSet = true;

                if (inPractice) {
                    inPractice = false;
                    showCover(true);
                } else if (phaseSwitched) {
                    showSurvey();
                } else {
                    phase = 3;
                    inPractice = true;
                    showLearningCover();
                }
                break;
            default:
                break;
        }
    }

    @Override
    void loadDataset() {
        // During the learning pass the bundled second learning asset is used, not either intent
        // filename.
        if (inPractice) {
            dataset = new GsonBuilder().create()
                    .fromJson(AssetReader.readAsset(this, "set-memory-learning-2.json"), MemoryChallengeSet.class);
            showCountdown(R.string.memory_countdown);
        } else {
            // inSecondSet becomes true on the first phase-3 visit, so the first filename is read
            // only for the trials that follow the phase-1 cover.
            String filename = inSecondSet ? getIntent().getStringExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_2_FILENAME") : getIntent().getStringExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_FILENAME");
            dataset = new GsonBuilder().create().fromJson(AssetReader.readAsset(this, filename), MemoryChallengeSet.class);
            showTrialScreen();
        }
    }

    @Override
    boolean hasMoreTrials() {
        // True throughout the learning pass. Otherwise it becomes true once trialIndex reaches the
        // last index: with 10 trials that happens at index 9.
        return inPractice || trialIndex >= dataset.getTrialCount() - 1;
    }

    @Override
    void nextTrial() {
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
        // Null results are skipped. Any other result type throws ClassCastException.
        if(trialResult!=null)
            result.getTrialResults().add((MemoryChallengeTrialResult) trialResult);
        super.onTrialComplete(trialIndex, trialResult);
    }

    @Override
    public void onRetryTrial() {
        // Retry and continue both show the learning fragment for the current dataset.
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

    private void showLearningCover() {
        CoverPage[] coverPages = new CoverPage[]{new CoverPage(R.string.memory_cover_learning_1_title, R.string.memory_cover_learning_1_body, R.drawable.cover_memory_6),};
        showCoverPages(R.string.memory_title, coverPages, 2, false);
    }

    private void showCover(boolean requires2ndSet) {
        CoverPage[] coverPages;
        if (requires2ndSet) {
            coverPages = new CoverPage[]{new CoverPage(R.string.memory_cover_learning_2_page_1_title, R.string.memory_cover_learning_2_page_1_body, R.drawable.cover_memory_7),
                    new CoverPage(R.string.memory_cover_learning_2_page_2_title, R.string.memory_cover_learning_2_page_2_body, R.drawable.cover_memory_8),};
        } else {
            coverPages = new CoverPage[]{new CoverPage(R.string.memory_cover_page_1_title, R.string.memory_cover_page_1_body, R.drawable.cover_memory_6),
                    new CoverPage(R.string.memory_cover_page_2_title, R.string.memory_cover_page_2_body, R.drawable.cover_memory_8),
                    new CoverPage(R.string.memory_cover_page_3_title, R.string.memory_cover_page_3_body, R.drawable.cover_memory_9),};
        }
        // The third argument is 2 for the second-set cover and 1 for the main cover. The learning
        // cover always passes 2.
        showCoverPages(R.string.memory_title, coverPages, requires2ndSet ? 2 : 1, false);
    }

    @Override
    public void onPracticeRequested() {
    }
}
