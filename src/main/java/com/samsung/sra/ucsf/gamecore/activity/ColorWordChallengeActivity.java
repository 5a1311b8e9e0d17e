/*
 * Runs the color-word challenge as a phase machine: phase 0 stamps the result and shows
 * instructions, phase 1 leads to practice cover pages (phase 2) or straight to the scored cover
 * pages (phase 3), and phase 3 ends in the survey. Once a phase's cover pages are done,
 * loadDataset parses that phase's JSON asset with Gson and starts the trials. The practice set
 * starts at once, while the scored set shows a countdown first. Each trial is a fragment built
 * from the dataset and trialIndex, and completed trials add their results to one shared result.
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
import com.samsung.sra.ucsf.gamecore.data.result.ColorWordChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.result.ColorWordChallengeTrialResult;
import com.samsung.sra.ucsf.gamecore.data.set.ColorWordChallengeSet;
import com.samsung.sra.ucsf.gamecore.fragment.ColorWordChallengeFragment;
import com.samsung.sra.ucsf.gamecore.util.AssetReader;

public class ColorWordChallengeActivity extends TaskBaseActivity {
    /**
     * Replaced in loadDataset: the practice asset in phase 2, the asset named by the intent's
     * filename extra in phase 3.
     */
    private ColorWordChallengeSet dataset;
    /**
     * One result for the whole run: its timestamp is set when phase 0 runs, and trial results are
     * appended in onTrialComplete.
     */
    private final ColorWordChallengeResult result = new ColorWordChallengeResult();

    @NonNull
    public static Intent createIntent(@NonNull Context context, boolean practiceMode, @NonNull ColorWordChallengeSet.Data data) {
        Intent intent = new Intent(context, ColorWordChallengeActivity.class);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_PRACTICE", practiceMode);
        // Only the filename travels in the intent; loadDataset reads it back in phase 3 and parses
        // that asset.
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_FILENAME", data.getFilename());
        return intent;
    }

    @Override
    void runPhase() {
        // Every phase starts again at trial 0, so the scored run does not continue from the
        // practice trial index.
        trialIndex = 0;
        switch (phase) {
            case 0:
                result.setTimestamp(System.currentTimeMillis());
                phase = 1;
                showInstructions();
                break;
            case 1:
                // Outside practice mode the practice phase is skipped and phase 1 goes straight to
                // phase 3.
                if (practiceMode) {
                    phase = 2;
                    showTrialCover();
                } else {
                    phase = 3;
                    confirmExit();
                }
                break;
            case 2:
                phase = 3;
                confirmExit();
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
                // Practice trials start right away, with no countdown, unlike the scored set
                // below.
                dataset = new GsonBuilder().create().fromJson(AssetReader.readAsset(this, "set-color-word-practice.json"), ColorWordChallengeSet.class);
                showTrialScreen();
                break;
            case 3:
                dataset = new GsonBuilder().create().fromJson(AssetReader.readAsset(this, getIntent().getStringExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_FILENAME")), ColorWordChallengeSet.class);
                showCountdown(R.string.color_word_countdown);
                break;
        }
    }

    @Override
    boolean hasMoreTrials() {
        return trialIndex >= dataset.getTrialCount() - 1;
    }

    @Override
    void nextTrial() {
        // Incremented before the screen is built, so the new fragment receives the next trial's
        // index.
        trialIndex++;
        showTrialScreen();
    }

    @Override
    void showTrialScreen() {
        // The current phase number is passed as the step.
        setStep(phase);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container,
                        ColorWordChallengeFragment.newInstance(dataset, trialIndex),
                        ColorWordChallengeFragment.TAG)
                .commit();
    }

    @Override
    @NonNull
    BaseResult getResult() {
        return result;
    }

    @Override
    public void onTrialComplete(int trialIndex, BaseTrialResult trialResult) {
        // Null results are skipped; any non-null result must be a ColorWordChallengeTrialResult,
        // or the cast throws ClassCastException.
        if (trialResult != null)
            result.getTrialResults().add((ColorWordChallengeTrialResult) trialResult);

        super.onTrialComplete(trialIndex, trialResult);
    }


    private void showTrialCover() {
        CoverPage[] coverPages = new CoverPage[]{
                new CoverPage(
                        R.string.color_word_cover_practice_1_page_1_title,
                        R.string.color_word_cover_practice_1_page_1_body,
                        R.drawable.cover_color_word_1
                ),
                new CoverPage(
                        R.string.color_word_cover_practice_1_page_2_title,
                        R.string.color_word_cover_practice_1_page_2_body,
                        R.drawable.cover_color_word_2
                )
        };
        // Two practice pages, passed with 1 and the flag off.
        showCoverPages(R.string.color_word_title, coverPages, 1, false);
    }

    private void confirmExit() {
        // Practice mode gets one page, passed with 2 and the flag off; the scored run gets three
        // pages with 1 and the flag on.
        CoverPage[] coverPages = practiceMode ?
                new CoverPage[]{new CoverPage(
                        R.string.color_word_cover_practice_2_title,
                        R.string.color_word_cover_practice_2_body,
                        R.drawable.cover_color_word_3
                )} :
                new CoverPage[]{
                        new CoverPage(
                                R.string.color_word_cover_page_1_title,
                                R.string.color_word_cover_page_1_body,
                                R.drawable.cover_color_word_1
                        ),
                        new CoverPage(
                                R.string.color_word_cover_page_2_title,
                                R.string.color_word_cover_page_2_body,
                                R.drawable.cover_color_word_3
                        ),
                        new CoverPage(
                                R.string.color_word_cover_page_3_title,
                                R.string.color_word_cover_page_3_body,
                                R.drawable.cover_color_word_4
                        )
                };
        showCoverPages(R.string.color_word_title, coverPages, practiceMode ? 2 : 1, !practiceMode);
    }
}
