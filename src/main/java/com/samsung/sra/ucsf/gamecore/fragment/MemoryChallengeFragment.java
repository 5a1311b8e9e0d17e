/*
 * Asks the user to type the word that went with a picture, then reports the typed text through
 * callback.onTrialComplete. onCreate loads the set and trial and fills the result, and
 * onCreateView looks the picture up by name among the drawables and wires the continue and skip
 * buttons. A text watcher enables continue only while the trimmed input is nonempty, and a touch
 * on the root layout hides the soft keyboard. Continue submits the trimmed, lowercased text and
 * skip submits null; both stamp the finish time before the callback.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.MemoryChallengeTrialResult;
import com.samsung.sra.ucsf.gamecore.data.set.MemoryChallengeSet;
import com.samsung.sra.ucsf.gamecore.data.set.MemoryChallengeTrial;

public class MemoryChallengeFragment extends BaseTaskFragment {
    public static final String TAG = "w";

    private MemoryChallengeSet set;
    private MemoryChallengeTrial trial;
    private final MemoryChallengeTrialResult result = new MemoryChallengeTrialResult();
    private EditText answerField;

    public MemoryChallengeFragment() {
        super();
    }

    public static MemoryChallengeFragment newInstance(MemoryChallengeSet set, int currentTrialIndex) {
        MemoryChallengeFragment f = new MemoryChallengeFragment();

        Bundle args = new Bundle();
        args.putParcelable("ARG_SET", set);
        args.putInt("ARG_TRIAL_NUMBER", currentTrialIndex);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null)
            throw new IllegalArgumentException("null arguments");

        set = getArguments().getParcelable("ARG_SET");
        trialIndex = getArguments().getInt("ARG_TRIAL_NUMBER");
        // The trial index is zero-based and must exist in the set; the result below records it
        // one-based.
        trial = set.getTrials().get(trialIndex);

        result.setTrialNumber(trialIndex + 1);
        result.setTrialName(trial.getName());
        result.setPractice(trial.isPractice());

        // Response time runs from the creation of the fragment, before the view exists.
        result.setTimestampStart(System.currentTimeMillis());

        result.setWord(trial.getWord());
        result.setImage(trial.getImage());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_task_challenge_memory, container, false);

        showSubtitle(v, trial);

        ImageView imageView = v.findViewById(R.id.image_task_picture);
        // The trial's image is a drawable resource name, resolved at runtime within the activity's
        // package.
        imageView.setImageResource(getResources().getIdentifier(trial.getImage(),
                "drawable", getActivity().getPackageName() ));

        Button continueButton = v.findViewById(R.id.button_task_continue);
        continueButton.setOnClickListener(this::onContinueClicked);

        View skipButton = v.findViewById(R.id.button_task_skip);
        skipButton.setOnClickListener(this::onSkipClicked);

        View rootLayout = v.findViewById( R.id.layoutRoot );
        rootLayout.setOnTouchListener( (view, motionEvent) -> {
            return onTouchDismissKeyboard( view, motionEvent );
        } );

        answerField = v.findViewById(R.id.edit_text_task_answer);
        answerField.requestFocus();
        // Continue is updated only when the text changes, so until the first keystroke it keeps
        // whatever state the layout gives it.
        answerField.addTextChangedListener( new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trims before the check, so input made only of spaces, such as "  ", becomes ""
                // and keeps continue disabled.
                String s_str = answerField.getText().toString().trim();
                if (TextUtils.isEmpty(s_str)) {
                    continueButton.setEnabled(false);
                } else {
                    continueButton.setEnabled(true);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        return v;
    }

    /**
     * On ACTION_UP it calls performClick for accessibility, which is why the lint warning is
     * suppressed. On any action it then clears focus and hides the soft keyboard, and it returns
     * true so the root layout consumes every touch it receives.
     */
    @SuppressLint("ClickableViewAccessibility")
    private static boolean onTouchDismissKeyboard( View view, MotionEvent motionEvent ) {
        switch( motionEvent.getAction() ) {
            case MotionEvent.ACTION_UP: view.performClick();
                // fall-through
            default:

        }

        if( view != null ) {
            view.clearFocus();
            InputMethodManager mgr = (InputMethodManager) view.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
            if( mgr != null ) {
                mgr.hideSoftInputFromWindow( view.getWindowToken(), 0 );
            }
        }

        return true;
    }

    private void onContinueClicked(View v) {
        // Normalizes the input, so " Apple " becomes "apple"; toLowerCase follows the default
        // locale.
        submitAnswer(answerField.getText().toString().trim().toLowerCase());
    }

    private void onSkipClicked(View v) {
        // A null answer records a skip, kept apart from any typed text.
        submitAnswer(null);
    }

    private void submitAnswer(String answer) {
        result.setTimestampFinish(System.currentTimeMillis());
        result.setAnswer(answer);
        callback.onTrialComplete(trialIndex, result);
    }
}
