/*
 * Instructions screen that keeps no state and takes no arguments. Its two buttons hand straight
 * over to the host's TaskCallback: start asks for the challenge and skip asks to end it.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.sra.ucsf.gamecore.R;

/**
 * The instructions screen every challenge opens with: start goes on to the challenge, skip ends
 * it.
 */
public class CheckinFragment extends BaseTaskFragment {
    public static final String TAG = "CheckinFragment";

    public static CheckinFragment newInstance() {
        return new CheckinFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_checkin, container, false);
        // Both listeners read callback when clicked, not when they are set.
        view.findViewById(R.id.button_task_start).setOnClickListener(v -> callback.onStartRequested());
        view.findViewById(R.id.button_task_skip).setOnClickListener(v -> callback.onSkipTask());
        return view;
    }
}
