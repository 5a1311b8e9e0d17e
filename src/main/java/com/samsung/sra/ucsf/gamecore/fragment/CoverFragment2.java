/*
 * Displays a title, body text and image given as resource ids, and hands control back to the host
 * when its only button is tapped. newInstance packs the three ids into the argument bundle, which
 * is kept across fragment recreation, and onCreateView reads them back under the same keys. The
 * host activity must implement IntroTimeCallback, which onAttach checks before storing it as the
 * callback.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.callback.IntroTimeCallback;

public class CoverFragment2 extends Fragment {

    public static final String TAG = "k";
    private IntroTimeCallback callback;

    /**
     * The keys written here must match the ones read in onCreateView. The title and body ids go to
     * TextView.setText, so they must name string resources.
     */
    public static CoverFragment2 newInstance(@StringRes int titleId, @StringRes int bodyId, @DrawableRes int imageId) {
        CoverFragment2 fragment = new CoverFragment2();

        Bundle args = new Bundle();
        args.putInt("ARG_TITLE", titleId);
        args.putInt("ARG_BODY", bodyId);
        args.putInt("ARG_IMAGE", imageId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments exist only when the fragment was built through newInstance. Without them this
        // throws a clear exception here instead of failing inside getInt.
        if (getArguments() == null) {
            throw new IllegalArgumentException("null arguments");
        }

        View view = inflater.inflate(R.layout.fragment_intervention_checkin, container, false);

        TextView title = view.findViewById(R.id.text_intervention_checkin_title);
        title.setText(getArguments().getInt("ARG_TITLE"));
        TextView body = view.findViewById(R.id.text_intervention_checkin_body);
        body.setText(getArguments().getInt("ARG_BODY"));
        ImageView image = view.findViewById(R.id.image_intervention_checkin);
        image.setImageResource(getArguments().getInt("ARG_IMAGE"));
        view.findViewById(R.id.button_intervention_checkin_next).setOnClickListener(this::onNextClicked);

        return view;
    }

    /**
     * callback is set in onAttach, which runs before the view exists, so it is present whenever
     * the button is tapped while attached.
     */
    private void onNextClicked(View view) {
        callback.onCancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
