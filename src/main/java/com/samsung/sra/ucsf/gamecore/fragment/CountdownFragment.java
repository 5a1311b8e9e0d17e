/*
 * Counts down 3, 2, 1 on a Handler of the thread that made the fragment, one tick per second, then
 * calls onContinueTrial once the count reaches zero. The count lives in a field, so pausing stops
 * the ticks and resuming picks up at the next number.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;

/**
 * Shows the given text and counts down from 3, one number a second, then lets the host show the
 * trial.
 */
public class CountdownFragment extends BaseTaskFragment {

    private static final String ARG_TEXT = "ARG_TEXT";

    private final Handler handler = new Handler();
    private TextView numberView;
    /**
     * The next number to show. It only goes down, and at zero the next tick hands over to the
     * host.
     */
    private int count = 3;

    public static CountdownFragment newInstance(@StringRes int text) {
        CountdownFragment fragment = new CountdownFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_countdown, container, false);
        ((TextView) view.findViewById(R.id.text_task_countdown)).setText(getArguments().getInt(ARG_TEXT));
        numberView = view.findViewById(R.id.text_task_countdown_number);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        tick();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any pending tick so that none runs while the fragment is paused or gone.
        handler.removeCallbacksAndMessages(null);
    }

    private void tick() {
        // Ticks show 3, 2 and 1 a second apart. One second after 1, the host is told to continue
        // and no further tick is posted.
        if (count == 0) {
            callback.onContinueTrial();
            return;
        }
        numberView.setText(String.valueOf(count));
        count--;
        handler.postDelayed(this::tick, 1000);
    }
}
