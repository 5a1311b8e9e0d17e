/*
 * Runs a number span task as a phase machine. Phase 0 shows the check-in, phase 1 picks the
 * practice or the main cover, phase 2 runs practice trials, and phase 3 runs the recorded trials
 * and then the survey. Within phases 2 and 3, the showingCover flag alternates between the
 * learning screen for a trial and the trial screen itself. The dataset is parsed from a JSON asset
 * whenever a fragment asks for loading. Each completed trial result is appended to the one result
 * object that the base class puts in the finishing intent.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.util.AssetReader;
import com.samsung.sra.ucsf.gamecore.fragment.NumberSpanChallengeFragment;
import com.samsung.sra.ucsf.gamecore.fragment.NumberSpanLearningFragment;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.result.BaseTrialResult;
import com.samsung.sra.ucsf.gamecore.data.result.NumberSpanChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.result.NumberSpanChallengeTrialResult;
import com.samsung.sra.ucsf.gamecore.data.set.NumberSpanChallengeSet;

public class NumberSpanChallengeActivity extends TaskBaseActivity {

    /**
     * True while the learning or cover screen for the current trial comes next rather than the
     * trial itself. It decides both where runPhase goes and what loadDataset shows after parsing.
     */
    private boolean showingCover;
    private NumberSpanChallengeSet dataset;
    /**
     * Created once per activity instance. The base class also adds lifecycle and exit events to
     * it.
     */
    private final NumberSpanChallengeResult result = new NumberSpanChallengeResult();

    @NonNull
    public static Intent createIntent(@NonNull Context context, boolean practice, @NonNull NumberSpanChallengeSet.Data data) {
        Intent intent = new Intent(context, NumberSpanChallengeActivity.class);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_PRACTICE", practice);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_FILENAME", data.getFilename());
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate, because the base onCreate calls runPhase right away.
        showingCover = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    void runPhase() {
        // Each case advances phase before showing its screen, so the next runPhase call from a
        // fragment continues from the new phase.
        switch (phase) {
            case 0:
                result.setTimestamp(System.currentTimeMillis());
                phase = 1;
                showInstructions();
                break;
            case 1:
                if (practiceMode) {
                    phase = 2;
                    showPracticeCover();
                } else {
                    phase = 3;
                    showCover();
                }
                break;
            case 2:
                // The first call after the practice cover clears the flag and shows the trial. A
                // later call with the flag already false ends practice: it resets the trial index
                // to 0 and raises the flag, so the main phase opens with its own cover.
                if (showingCover) {
                    showingCover = false;
                    showTrialScreen();
                } else {
                    phase = 3;
                    trialIndex = 0;
                    showingCover = true;
                    showCover();
                }
                break;
            case 3:
                // In the main phase, a call with the flag already cleared means the trials are
                // done, so the survey follows.
                if (showingCover) {
                    showingCover = false;
                    showTrialScreen();
                } else {
                    showSurvey();
                }
                break;
        }

    }

    @Override
    void loadDataset() {
        switch (phase) {
            case 2:
                Gson gson = new GsonBuilder().create();
                // Practice always reads the same bundled asset, whatever dataset the intent named.
                String json = AssetReader.readAsset(this, "set-number-span-practice.json");
                dataset = gson.fromJson(json, NumberSpanChallengeSet.class);
                // With the flag up, the learning screen for the current trial comes first;
                // otherwise the trial is shown directly.
                if (showingCover) {
                    confirmExit();
                } else {
                    showTrialScreen();
                }
                break;
            case 3:
                gson = new GsonBuilder().create();
                json = AssetReader.readAsset(this, getIntent().getStringExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_FILENAME"));
                dataset = gson.fromJson(json, NumberSpanChallengeSet.class);
                // Only the start of the main phase gets the countdown; a reload with the flag
                // cleared goes straight to the trial screen.
                if (showingCover) {
                    showCountdown(R.string.number_span_countdown);
                } else {
                    showTrialScreen();
                }
                break;
        }
    }

    @NonNull
    @Override
    BaseResult getResult() {
        return result;
    }

    @Override
    boolean hasMoreTrials() {
        // True when a cover is pending or the last trial is reached; true makes the base
        // onTrialComplete call runPhase instead of nextTrial. With 3 trials, index 0 or 1 gives
        // false and nextTrial follows; index 2 gives 2 >= 2, which is true.
        return showingCover || trialIndex >= dataset.getTrialCount() - 1;
    }

    @Override
    void nextTrial() {
        // Moves to the next trial and shows its learning screen before the trial itself.
        trialIndex++;
        showingCover = true;
        confirmExit();
    }

    @Override
    void showTrialScreen() {
        // The header step equals the phase: 2 for practice, 3 for the main set.
        setStep(phase);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, NumberSpanChallengeFragment.newInstance(dataset, trialIndex), NumberSpanChallengeFragment.TAG)
                .commit();
    }

    @Override
    public void onTrialComplete(int trialIndex, BaseTrialResult trialResult) {
        // A null trial result is not stored, but the flow still advances through the base class.
        if (trialResult != null) {
            result.getTrialResults().add((NumberSpanChallengeTrialResult) trialResult);
        }
        super.onTrialComplete(trialIndex, trialResult);
    }

    @Override
    public void onContinueTrial() {
        // Unlike the base class, continuing or retrying returns to the learning screen rather than
        // directly to the trial.
        confirmExit();
    }

    @Override
    public void onRetryTrial() {
        confirmExit();
    }

    /**
     * Shows the learning fragment for the current dataset and trial index. This private method is
     * separate from the base class exit dialog.
     */
    private void confirmExit() {
        setStep(phase);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, NumberSpanLearningFragment.newInstance(dataset, trialIndex), NumberSpanLearningFragment.TAG)
                .commit();
    }

    private void showPracticeCover() {
        CoverPage[] coverPages = {
                new CoverPage(R.string.number_span_cover_practice_1_page_1_title, R.string.number_span_cover_practice_1_page_1_body, R.drawable.cover_number_span_1),
                new CoverPage(R.string.number_span_cover_practice_1_page_2_title, R.string.number_span_cover_practice_1_page_2_body, R.drawable.cover_number_span_2),
                new CoverPage(R.string.number_span_cover_practice_1_page_3_title, R.string.number_span_cover_practice_1_page_3_body, R.drawable.cover_number_span_3),
        };
        // Step 1 puts the header at 2, and false skips the opening instructions.
        showCoverPages(R.string.number_span_title, coverPages, 1, false);
    }

    private void showCover() {
        CoverPage[] coverPages;
        if (practiceMode) {
            coverPages = new CoverPage[]{
                    new CoverPage(R.string.number_span_cover_practice_2_title, R.string.number_span_cover_practice_2_body, R.drawable.cover_number_span_4),
            };
        } else {
            coverPages = new CoverPage[]{
                    new CoverPage(R.string.number_span_cover_page_1_title, R.string.number_span_cover_page_1_body, R.drawable.cover_number_span_2),
                    new CoverPage(R.string.number_span_cover_page_2_title, R.string.number_span_cover_page_2_body, R.drawable.cover_number_span_4),
            };
        }
        // Main-only runs get two pages at header step 2 and open with instructions. After
        // practice, a single page is shown at header step 3.
        showCoverPages(R.string.number_span_title, coverPages, !practiceMode ? 1 : 2, !practiceMode);
    }
}
