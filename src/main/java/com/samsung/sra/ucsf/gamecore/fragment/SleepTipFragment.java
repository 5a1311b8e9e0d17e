/*
 * Shows one sleep tip, with a title and body given as string resource ids in the arguments, and a
 * Next button that tells the host to continue. The host must implement
 * InterventionFollowUpCallback, which is held only between attach and detach.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.callback.InterventionFollowUpCallback;

public class SleepTipFragment extends Fragment {
    public static final String TAG = "q";

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_BODY = "ARG_BODY";

    private InterventionFollowUpCallback callback;

    public SleepTipFragment() {
    }

    /**
     * Both values are resource ids, so they are stored as ints and resolved only when the view is
     * built.
     */
    public static SleepTipFragment newInstance(@StringRes int title, @StringRes int body) {
        SleepTipFragment fragment = new SleepTipFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_BODY, body);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() == null) {
            throw new IllegalArgumentException("null arguments");
        }

        // setText with an int loads that string resource, so both arguments must be valid string
        // ids.
        View view = inflater.inflate(R.layout.fragment_sleep_intervention_tip, container, false);

        ((TextView) view.findViewById(R.id.text_tip_title)).setText(getArguments().getInt(ARG_TITLE));
        ((TextView) view.findViewById(R.id.text_tip_body)).setText(getArguments().getInt(ARG_BODY));

        view.findViewById(R.id.button_tip_next).setOnClickListener(this::onNextClicked);

        return view;
    }

    private void onNextClicked(View view) {
        // A tip collects no input, so the host receives null as the result.
        callback.onResult(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host that lacks the callback throws at once, instead of failing later
        // when Next is pressed.
        if (context instanceof InterventionFollowUpCallback) {
            callback = (InterventionFollowUpCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IInterventionCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }
}
