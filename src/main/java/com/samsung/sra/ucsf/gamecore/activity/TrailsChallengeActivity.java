/*
 * Runs a trails task as a phase machine. Phase 1 picks practice or main, phase 2 alternates
 * practice covers with practice trials, and phase 3 alternates main covers with recorded trials
 * before the survey. runPhase resets trialIndex on every call, and loadDataset parses the JSON
 * asset only when trialIndex is 0, so later trials in a phase reuse the loaded set. After each
 * trial, nextTrial increments the index and shows the cover for that phase, whose text depends on
 * whether the index is still 0. It also implements the libGDX fragment callbacks.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.util.AssetReader;
import com.samsung.sra.ucsf.gamecore.fragment.TrailsChallengeFragment;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.result.BaseTrialResult;
import com.samsung.sra.ucsf.gamecore.data.result.TrailsChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.result.TrailsChallengeTrialResult;
import com.samsung.sra.ucsf.gamecore.data.set.TrailsChallengeSet;

public class TrailsChallengeActivity extends TaskBaseActivity implements AndroidFragmentApplication.Callbacks {

    /**
     * Null until the first loadDataset; hasMoreTrials relies on it being loaded.
     */
    private TrailsChallengeSet dataset;
    private final TrailsChallengeResult result = new TrailsChallengeResult();

    @NonNull
    public static Intent createIntent(@NonNull Context context, boolean practice, @NonNull TrailsChallengeSet.Data data) {
        Intent intent = new Intent(context, TrailsChallengeActivity.class);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_PRACTICE", practice);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_FILENAME", data.getFilename());
        return intent;
    }

    @Override
    void runPhase() {
        // Resetting here makes each phase change start at the first trial and show the first-trial
        // covers.
        trialIndex = 0;
        switch (phase) {
            case 0:
                result.setTimestamp(System.currentTimeMillis());
                phase = 1;
                showInstructions();
                break;
            case 1:
                if (practiceMode) {
                    phase = 2;
                    // Here confirmExit shows the practice cover page, not a dialog.
                    confirmExit();
                } else {
                    phase = 3;
                    showCover();
                }
                break;
            case 2:
                phase = 3;
                showCover();
                break;
            case 3:
                showSurvey();
                break;
        }
    }

    @Override
    void loadDataset() {
        switch (phase) {
            case 2:
                if (trialIndex == 0) {
                    // load practice dataset only the first time
                    Gson gson = new GsonBuilder().create();
                    String json = AssetReader.readAsset(this, "set-trails-practice.json");
                    dataset = gson.fromJson(json, TrailsChallengeSet.class);
                }
                showTrialScreen();
                break;
            case 3:
                // Only the first main trial parses the named asset and shows the countdown; later
                // trials show the trial screen directly.
                if (trialIndex == 0) {
                    Gson gson = new GsonBuilder().create();
                    String json = AssetReader.readAsset(this, getIntent().getStringExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_FILENAME"));
                    dataset = gson.fromJson(json, TrailsChallengeSet.class);
                    showCountdown(R.string.trails_countdown);
                } else {
                    showTrialScreen();
                }
                break;
        }
    }

    @Override
    boolean hasMoreTrials() {
        // True once the last index is reached. With 4 trials, index 3 gives 3 >= 3 and runPhase
        // moves on, while index 1 gives false and nextTrial follows. An empty set gives -1, so
        // index 0 already counts as last.
        return trialIndex >= dataset.getTrialCount() - 1;
    }

    @Override
    void nextTrial() {
        // Incremented before the cover, so the cover methods see a nonzero index and pick their
        // between-trial pages.
        trialIndex++;
        // Continue to next page
        switch (phase) {
            case 2:
                confirmExit();
                break;
            case 3:
                showCover();
        }
    }

    @NonNull
    @Override
    BaseResult getResult() {
        return result;
    }

    @Override
    void showTrialScreen() {
        // The header step matches the phase: 2 or 3.
        setStep(phase);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, TrailsChallengeFragment.newInstance(dataset, trialIndex), TrailsChallengeFragment.TAG)
                .commit();
    }

    @Override
    public void onTrialComplete(int trialIndex, BaseTrialResult trialResult) {
        // A null result is skipped, but the flow still advances.
        if (trialResult != null) {
            result.getTrialResults().add((TrailsChallengeTrialResult) trialResult);
        }
        super.onTrialComplete(trialIndex, trialResult);
    }

    @Override
    public void exit() {
    }

    private void confirmExit() {
        CoverPage[] coverPages;
        // The first practice trial gets the introductory page; each later one gets the follow-on
        // page.
        if (trialIndex == 0) {
            coverPages = new CoverPage[]{
                    new CoverPage(R.string.trails_cover_practice_title, R.string.trails_cover_practice_1_body, R.drawable.cover_trails_1),
            };
        } else {
            coverPages = new CoverPage[]{
                    new CoverPage(R.string.trails_cover_practice_title, R.string.trails_cover_practice_2_body, R.drawable.cover_trails_2),
            };
        }
        showCoverPages(R.string.trails_title, coverPages, 1, false);
    }

    private void showCover() {
        CoverPage[] coverPages;
        if (trialIndex == 0) {
            if (practiceMode) {
                coverPages = new CoverPage[]{
                        new CoverPage(R.string.trails_cover_1_title, R.string.trails_cover_1_body, R.drawable.cover_trails_3),
                };
            } else {
                coverPages = new CoverPage[]{
                        new CoverPage(R.string.trails_cover_page_1_title, R.string.trails_cover_page_1_body, R.drawable.cover_trails_1),
                        new CoverPage(R.string.trails_cover_page_2_title, R.string.trails_cover_page_2_body, R.drawable.cover_trails_3),
                };
            }
        } else {
            coverPages = new CoverPage[]{
                    new CoverPage(R.string.trails_cover_2_title, R.string.trails_cover_2_body, R.drawable.cover_trails_4),
            };
        }
        // Only the first main cover of a run without practice gets header step 2 and opens with
        // instructions. After practice or between trials, it is header step 3 without
        // instructions.
        showCoverPages(R.string.trails_title, coverPages, !practiceMode && trialIndex <= 0 ? 1 : 2, !practiceMode && trialIndex == 0);
    }
}
