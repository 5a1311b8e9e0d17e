/*
 * Runs the attention challenge with the same phase sequence as the anagram task. Phase 0 shows
 * instructions, and phase 1 branches to a four-page practice briefing (phase 2) or directly to the
 * scored cover (phase 3). Phase 3 leads to the survey. loadDataset parses the practice asset in
 * phase 2, or the asset named in the intent in phase 3, and the scored set always opens with a
 * countdown. Trials advance one fragment at a time with no block covers, and non-null trial
 * results collect in one result object.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.google.gson.GsonBuilder;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;
import com.samsung.sra.ucsf.gamecore.data.result.AttentionChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.result.AttentionChallengeTrialResult;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.result.BaseTrialResult;
import com.samsung.sra.ucsf.gamecore.data.set.AttentionChallengeSet;
import com.samsung.sra.ucsf.gamecore.fragment.AttentionChallengeFragment;
import com.samsung.sra.ucsf.gamecore.util.AssetReader;

@SuppressWarnings("WeakerAccess")
public class AttentionChallengeActivity extends TaskBaseActivity implements AndroidFragmentApplication.Callbacks {

    /**
     * Null until loadDataset runs; the phase-3 load replaces the practice set with the scored one.
     */
    private AttentionChallengeSet trialSet;
    /**
     * Holds the timestamp set in phase 0 and every non-null trial result, practice and scored
     * alike.
     */
    private final AttentionChallengeResult result = new AttentionChallengeResult();

    @NonNull
    public static Intent createIntent(@NonNull final Context context, boolean practice,
                                      @NonNull AttentionChallengeSet.Data dataset) {
        Intent intent = new Intent(context, AttentionChallengeActivity.class);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_PRACTICE", practice);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_FILENAME", dataset.getFilename());
        return intent;
    }

    @Override
    void runPhase() {
        // Reset on each phase step, so both the practice and scored sets start at their first
        // trial.
        trialIndex = 0;
        switch (phase) {
            case 0:
                result.setTimestamp(System.currentTimeMillis());
                phase = 1;
                showInstructions();
                break;
            case 1:
                // Practice runs take phase 2 for the briefing and practice set; scored runs skip
                // it.
                if (practiceMode) {
                    phase = 2;
                    confirmExit();
                } else {
                    phase = 3;
                    showTrialCover();
                }
                break;
            case 2:
                phase = 3;
                showTrialCover();
                break;
            case 3:
                showSurvey();
                break;
        }
    }

    @Override
    void loadDataset() {
        switch (phase) {
            // Phase 2 always uses the bundled practice asset and opens its first trial without a
            // countdown.
            case 2:
                trialSet = new GsonBuilder().create().fromJson(
                        AssetReader.readAsset(this, "set-attention-practice.json"),
                        AttentionChallengeSet.class);
                showTrialScreen();
                break;
            case 3:
                trialSet = new GsonBuilder().create().fromJson(
                        AssetReader.readAsset(this,
                                getIntent().getStringExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_FILENAME")),
                        AttentionChallengeSet.class);
                // Unlike the anagram task, every phase-3 load shows the countdown, whatever
                // trialIndex is.
                showCountdown(R.string.attention_countdown);
                break;
        }
    }

    @Override
    boolean hasMoreTrials() {
        // True when trialIndex is at or beyond the last index; with 8 trials it is true from index
        // 7.
        return trialIndex >= trialSet.getTrialCount() - 1;
    }

    @Override
    void nextTrial() {
        // Each call moves to the next index and replaces the fragment at once; the index is passed
        // on without a bounds check.
        trialIndex++;
        showTrialScreen();
    }

    @Override
    void showTrialScreen() {
        setStep(phase);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        AttentionChallengeFragment.newInstance(trialSet, trialIndex),
                        AttentionChallengeFragment.TAG)
                .commit();
    }

    @Override
    @NonNull
    BaseResult getResult() {
        return result;
    }

    @Override
    public void onTrialComplete(int trialIndex, final BaseTrialResult trialResult) {
        // Null results are skipped, but the base class is notified either way.
        if (trialResult != null) {
            result.getTrialResults().add((AttentionChallengeTrialResult) trialResult);
        }
        super.onTrialComplete(trialIndex, trialResult);
    }

    @Override
    public void exit() {
        // no-op
    }

    private void confirmExit() {
        CoverPage[] coverPages = new CoverPage[]{
                new CoverPage(R.string.attention_cover_practice_1_page_1_title,
                        R.string.attention_cover_practice_1_page_1_body, R.drawable.cover_attention_1),
                new CoverPage(R.string.attention_cover_practice_1_page_2_title,
                        R.string.attention_cover_practice_1_page_2_body, R.drawable.cover_attention_2),
                new CoverPage(R.string.attention_cover_practice_1_page_3_title,
                        R.string.attention_cover_practice_1_page_3_body, R.drawable.cover_attention_3),
                new CoverPage(R.string.attention_cover_practice_1_page_4_title,
                        R.string.attention_cover_practice_1_page_4_body, R.drawable.cover_attention_4)
        };
        // Four briefing pages, passing 1 and false as the anagram practice cover does.
        showCoverPages(R.string.attention_title, coverPages, 1, false);
    }

    private void showTrialCover() {
        CoverPage[] coverPages;
        if (practiceMode) {
            coverPages = new CoverPage[]{
                    new CoverPage(R.string.attention_cover_practice_2_title, R.string.attention_cover_practice_2_body,
                            R.drawable.cover_attention_5)
            };
        } else {
            coverPages = new CoverPage[]{
                    new CoverPage(R.string.attention_cover_page_1_title, R.string.attention_cover_page_1_body,
                            R.drawable.cover_attention_1),
                    new CoverPage(R.string.attention_cover_page_2_title, R.string.attention_cover_page_2_body,
                            R.drawable.cover_attention_5)
            };
        }
        // Practice gets one page with 2 and a false flag; the scored run gets two pages with 1 and
        // a true flag.
        showCoverPages(R.string.attention_title, coverPages, practiceMode ? 2 : 1, !practiceMode);
    }
}
