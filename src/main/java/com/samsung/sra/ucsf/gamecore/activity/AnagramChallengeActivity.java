/*
 * Runs the anagram challenge as a phase machine on top of TaskBaseActivity. runPhase moves phase
 * from 0 (instructions) to 1. From there it goes either to 2 (the practice briefing and practice
 * set) or straight to 3 (the scored set), and it finishes with the survey. loadDataset parses the
 * trial set for the current phase from a JSON asset with Gson, then shows a countdown or the trial
 * fragment. Each non-null trial result is appended to one result object. A change of block number
 * between consecutive trials brings up a cover page before the new block.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.gson.GsonBuilder;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;
import com.samsung.sra.ucsf.gamecore.data.result.AnagramChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.result.AnagramChallengeTrialResult;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.result.BaseTrialResult;
import com.samsung.sra.ucsf.gamecore.data.set.AnagramChallengeSet;
import com.samsung.sra.ucsf.gamecore.data.set.AnagramChallengeTrial;
import com.samsung.sra.ucsf.gamecore.fragment.AnagramChallengeFragment;
import com.samsung.sra.ucsf.gamecore.util.AssetReader;

public class AnagramChallengeActivity extends TaskBaseActivity {

    /**
     * Null until loadDataset runs for phase 2 or 3; showTrialCover checks for this null and treats
     * it as block 0.
     */
    private AnagramChallengeSet trialSet;
    /**
     * One result per activity: its timestamp is set on leaving phase 0, and practice and scored
     * trial results both accumulate in it.
     */
    private final AnagramChallengeResult result = new AnagramChallengeResult();

    @NonNull
    public static Intent createIntent(@NonNull final Context context, boolean practice,
                                      @NonNull AnagramChallengeSet.Data dataset) {
        Intent intent = new Intent(context, AnagramChallengeActivity.class);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_PRACTICE", practice);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_FILENAME", dataset.getFilename());
        return intent;
    }

    @Override
    void runPhase() {
        // Every phase step restarts trial numbering, so the practice and scored sets each begin at
        // trial 0.
        trialIndex = 0;
        switch (phase) {
            case 0:
                result.setTimestamp(System.currentTimeMillis());
                phase = 1;
                showInstructions();
                break;
            case 1:
                // Only practice runs pass through phase 2; otherwise the flow jumps from 1 to the
                // scored cover in phase 3.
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
            // Phase 3 is final: phase stays 3 and only the survey follows.
            case 3:
                showSurvey();
                break;
        }
    }

    @Override
    void loadDataset() {
        switch (phase) {
            // Phase 2 always loads the bundled practice set, whatever dataset the intent named.
            case 2:
                trialSet = new GsonBuilder().create().fromJson(
                        AssetReader.readAsset(this, "set-anagram-practice.json"),
                        AnagramChallengeSet.class);
                showTrialScreen();
                break;
            case 3:
                trialSet = new GsonBuilder().create().fromJson(
                        AssetReader.readAsset(this,
                                getIntent().getStringExtra("com.samsung.sra.ucsf.gamecore.EXTRA_DATASET_FILENAME")),
                        AnagramChallengeSet.class);
                // The countdown precedes only the first scored trial; a load with a nonzero index
                // goes straight to the trial screen.
                if (trialIndex == 0) {
                    showCountdown(R.string.anagram_countdown);
                } else {
                    showTrialScreen();
                }
                break;
        }
    }

    @Override
    boolean hasMoreTrials() {
        // True once trialIndex is at or past the last index: with 10 trials it holds from index 9,
        // and with an empty set it already holds at index 0.
        return trialIndex >= trialSet.getTrialCount() - 1;
    }

    @Override
    void nextTrial() {
        // Incrementing first lets the comparison read the previous trial at trialIndex - 1 and the
        // new one at trialIndex; a next trial must exist in the list, or get() throws.
        trialIndex++;
        // A cover appears only when the block number changes: with blocks 0, 0, 1, moving from
        // index 1 to 2 shows it, while moving from index 0 to 1 shows nothing here.
        if (((AnagramChallengeTrial) trialSet.getTrials().get(trialIndex - 1)).getBlock() !=
                ((AnagramChallengeTrial) trialSet.getTrials().get(trialIndex)).getBlock()) {
            showTrialCover();
        }
    }

    @Override
    void showTrialScreen() {
        // setStep receives the current phase number, and replace swaps whatever fragment is in the
        // container for a fragment built from the whole set plus the current index.
        setStep(phase);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        AnagramChallengeFragment.newInstance(trialSet, trialIndex),
                        AnagramChallengeFragment.TAG)
                .commit();
    }

    @Override
    @NonNull
    BaseResult getResult() {
        return result;
    }

    @Override
    public void onTrialComplete(int trialIndex, final BaseTrialResult trialResult) {
        // A null trial result is not recorded, but super.onTrialComplete is still called with it.
        if (trialResult != null) {
            result.getTrialResults().add((AnagramChallengeTrialResult) trialResult);
        }
        super.onTrialComplete(trialIndex, trialResult);
    }

    private void confirmExit() {
        CoverPage[] coverPages = new CoverPage[]{
                new CoverPage(R.string.anagram_cover_practice_1_title, R.string.anagram_cover_practice_1_body,
                        R.drawable.cover_anagram_1),
        };
        // One practice page, passing 1 where showTrialCover passes autoAdvanceDelaySec, and false
        // for the last flag.
        showCoverPages(R.string.anagram_title, coverPages, 1, false);
    }

    private void showTrialCover() {
        // Starts at 2 seconds in practice and 1 second otherwise; any block above 0 overrides it
        // to 2.
        int autoAdvanceDelaySec = practiceMode ? 2 : 1;
        // Reads the block of the trial at the current index; while trialSet is still null this
        // counts as block 0.
        int nextBlock = trialSet == null ? 0
                : ((AnagramChallengeTrial) trialSet.getTrials().get(trialIndex)).getBlock();
        CoverPage[] coverPages;
        if (nextBlock > 0) {
            autoAdvanceDelaySec = 2;
            coverPages = new CoverPage[]{new CoverPage(R.string.anagram_cover_2_title,
                    R.string.anagram_cover_2_body, R.drawable.cover_anagram_3)};
        } else {
            if (practiceMode) {
                coverPages = new CoverPage[]{new CoverPage(R.string.anagram_cover_practice_2_title,
                        R.string.anagram_cover_practice_2_body, R.drawable.cover_anagram_2)};
            } else {
                coverPages = new CoverPage[]{new CoverPage(R.string.anagram_cover_1_title,
                        R.string.anagram_cover_1_body, R.drawable.cover_anagram_2)};
            }
        }
        // The last flag is true only for a scored-run cover at block 0; it is false for every
        // practice cover and for any cover at block 1 or higher.
        showCoverPages(R.string.anagram_title, coverPages, autoAdvanceDelaySec,
                !practiceMode && nextBlock == 0);
    }
}
