/*
 * Shows a two-button screen and passes each tap to the host activity, which must implement
 * IntroTimeCallback. onAttach stores the host as the callback and onDetach clears it, so the
 * button handlers reach the host only while the fragment is attached.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.callback.IntroTimeCallback;

public class CompletionFragment extends Fragment {

    public static final String TAG = "n";
    private IntroTimeCallback callback;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sleep_intervention_intro_reminders, container, false);
        view.findViewById(R.id.button_reminders_next).setOnClickListener(this::onNextClicked);
        view.findViewById(R.id.button_reminders_back).setOnClickListener(this::onBackClicked);
        return view;
    }

    /**
     * Next is routed to the host's onCancel and back to onComplete, so the host decides what each
     * outcome means.
     */
    private void onNextClicked(View view) {
        callback.onCancel();
    }

    private void onBackClicked(View view) {
        callback.onComplete();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so a host without the callback is caught before any button can be
        // tapped.
        if (!(context instanceof IntroTimeCallback)) {
            throw new RuntimeException(context.toString()
                    + " must implement IInterventionSleepIntroCallback");
        }
        callback = (IntroTimeCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

}
