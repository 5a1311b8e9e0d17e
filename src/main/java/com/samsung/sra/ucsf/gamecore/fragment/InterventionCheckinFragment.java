/*
 * Shows a single check-in screen built from a title string, body string and image resource passed
 * as fragment arguments, with a next button and an optional skip button. The factories pack these
 * values into the arguments bundle, and onCreateView reads them back. Both buttons forward to the
 * host activity, which onAttach captures as the callback and onDetach clears, so clicks reach the
 * callback only while the fragment is attached.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.callback.InterventionFollowUpCallback;

/**
 * One screen with a title, body and image. Next calls onStartTask on the host, and the optional skip
 * calls onSkip.
 */
public class InterventionCheckinFragment extends Fragment {
    public static final String TAG = "b";

    /**
     * Keys into the arguments bundle; keeping the values there rather than in fields lets them
     * survive the fragment being recreated by the system.
     */
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_BODY = "ARG_BODY";
    private static final String ARG_IMAGE = "ARG_IMAGE";
    private static final String ARG_ALLOW_SKIP = "ARG_ALLOW_SKIP";

    private InterventionFollowUpCallback callback;

    /**
     * Same as newInstanceWithSkip with allowSkip set to true, so the skip button shows by default.
     */
    public static InterventionCheckinFragment newInstance(@StringRes int title, @StringRes int body,
                                                          @DrawableRes int image) {
        return newInstanceWithSkip(title, body, image, true);
    }

    public static InterventionCheckinFragment newInstanceWithSkip(@StringRes int title, @StringRes int body,
                                                                  @DrawableRes int image, boolean allowSkip) {
        final InterventionCheckinFragment fragment = new InterventionCheckinFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_BODY, body);
        args.putInt(ARG_IMAGE, image);
        args.putBoolean(ARG_ALLOW_SKIP, allowSkip);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fragment created without a factory has no arguments, and it fails here rather than on
        // a null bundle further down.
        if (getArguments() == null)
            throw new IllegalArgumentException("null arguments");

        final View view = inflater.inflate(R.layout.fragment_intervention_checkin, container, false);
        final TextView title = view.findViewById(R.id.text_intervention_checkin_title);
        final TextView body = view.findViewById(R.id.text_intervention_checkin_body);
        final ImageView image = view.findViewById(R.id.image_intervention_checkin);

        // The stored ints are resource ids, resolved here against the current resources.
        title.setText(getArguments().getInt(ARG_TITLE));
        body.setText(getArguments().getInt(ARG_BODY));
        image.setImageResource(getArguments().getInt(ARG_IMAGE));
        final View nextButton = view.findViewById(R.id.button_intervention_checkin_next);
        nextButton.setOnClickListener(this::onNextClicked);

        // Only the allowed case touches the skip button; otherwise it keeps the visibility it has
        // in the inflated layout and gets no listener.
        if (getArguments().getBoolean(ARG_ALLOW_SKIP)) {
            final Button skipButton = view.findViewById(R.id.button_intervention_checkin_skip);
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(this::onSkipClicked);
        }
        return view;
    }

    private void onNextClicked(View view) {
        callback.onStartTask();
    }

    private void onSkipClicked(View view) {
        callback.onSkip();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the follow-up callback; attaching to any other context
        // throws, so a wrong host fails on attach instead of on the first click.
        if (context instanceof InterventionFollowUpCallback) {
            callback = (InterventionFollowUpCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IInterventionCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        callback = null;
    }
}
