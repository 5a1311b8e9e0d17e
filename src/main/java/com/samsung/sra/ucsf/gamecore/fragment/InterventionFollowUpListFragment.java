/*
 * Base for list-style follow-up questions: subclasses supply the layout and the option adapter.
 * This class sets the title and optional subtitle from followUp, fills the shared selection set
 * from free-text descriptions, and sends the result on next or null on skip. It also acts as a
 * focus listener that shows the soft keyboard when a view gains focus and hides it when focus
 * leaves or the fragment pauses. followUp must be set before onCreateView runs, since both the
 * title and the result question come from it.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.adapter.InterventionOptionAdapter;
import com.samsung.sra.ucsf.gamecore.divider.HorizontalDividerDecoration;
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUp;
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUpOption;
import com.samsung.sra.ucsf.gamecore.data.result.InterventionFollowUpOptionResult;

public abstract class InterventionFollowUpListFragment extends InterventionFollowUpFragment implements View.OnFocusChangeListener,
        InterventionOptionAdapter.Listener {
    Button nextButton;
    InterventionFollowUp followUp;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(layoutResId(), container, false);
        nextButton = view.findViewById(R.id.button_follow_up_next);
        final TextView title = view.findViewById(R.id.text_follow_up_title);
        title.setText(followUp.title);

        final TextView subtitle = view.findViewById(R.id.text_follow_up_subtitle);
        // A layout without the subtitle view returns null here, and a subtitle id of 0 stands for
        // no subtitle; in either case the view keeps its layout visibility.
        if (subtitle != null && followUp.subtitle != 0) {
            subtitle.setText(followUp.subtitle);
            subtitle.setVisibility(View.VISIBLE);
        }

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view_follow_up);
        recyclerView.setAdapter(createAdapter());
        recyclerView.addItemDecoration(new HorizontalDividerDecoration(getActivity()));
        recyclerView.setNestedScrollingEnabled(false);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
        // layout pass.
        recyclerView.setHasFixedSize(true);

        nextButton.setOnClickListener(this::onNextClicked);
        final View skipButton = view.findViewById(R.id.button_follow_up_skip);
        skipButton.setOnClickListener(this::onSkipClicked);
        return view;
    }

    private void onNextClicked(View view) {
        callback.onResult(buildResult(followUp.title));
    }

    private void onSkipClicked(View view) {
        callback.onResult(null);
    }

    @LayoutRes
    abstract int layoutResId();

    abstract InterventionOptionAdapter createAdapter();

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard for whatever view in the activity holds focus, so it does not stay
        // open after the screen is left.
        final View view = getActivity().getCurrentFocus();
        if (view != null) {
            hideKeyboard(view);
        }
    }

    private void showKeyboardDeferred(View view) {
        showKeyboard(view);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // Posted to run after the current focus change completes, so showSoftInput sees the
            // view as focused.
            view.post(() -> showKeyboardDeferred(view));
        } else {
            hideKeyboard(view);
        }
    }

    @Override
    public void onCheckedChanged(InterventionFollowUpOption option, boolean checked) {
        // do nothing for list-based fragments
    }

    @Override
    public void onDescriptionChanged(InterventionFollowUpOption option, String description) {
        // Each call replaces this answer: the old result is removed, and a non-null description is
        // added back with a fresh timestamp, while a null description leaves it removed. Which
        // earlier entry the removal matches depends on the result's equals and hashCode, since the
        // new result is built from the new text.
        final InterventionFollowUpOptionResult result = new InterventionFollowUpOptionResult(description);
        result.setHintAnswer(option.description);

        selectedOptions.remove(result);
        if (description != null) {
            result.setAnswerTimestamp(System.currentTimeMillis());
            selectedOptions.add(result);
        }
        // Next is enabled exactly while at least one description is held.
        nextButton.setEnabled(!selectedOptions.isEmpty());
    }

    private void showKeyboard(View view) {
        final InputMethodManager inputMethodManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard(View view) {
        final InputMethodManager inputMethodManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
