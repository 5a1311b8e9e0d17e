/*
 * Builds a recap screen from its arguments. These are a title and image given as resource ids, a
 * header and footer text, and a list of text lines that become views at run time. onCreateView
 * only inflates the layout. onViewCreated fills it from the bundle written by newInstance and
 * wires the two buttons, whose taps go to the host through the IntroTimeCallback stored in
 * onAttach and cleared in onDetach.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.callback.IntroTimeCallback;

import java.util.ArrayList;

public class RecapFragment extends Fragment {

    public static final String TAG = "m";
    private IntroTimeCallback callback;

    /**
     * listItems may be null, and then no lines are added. The header and footer are set exactly as
     * given, including null.
     */
    public static RecapFragment newInstance(@StringRes int titleId, @DrawableRes int imageId,
                                            CharSequence headerText, ArrayList<CharSequence> listItems,
                                            CharSequence footerText) {
        RecapFragment fragment = new RecapFragment();

        Bundle args = new Bundle();
        args.putInt("ARG_TITLE", titleId);
        args.putInt("ARG_IMAGE", imageId);
        args.putCharSequence("ARG_BODY_HEADER", headerText);
        args.putCharSequenceArrayList("ARG_BODY_LIST_ITEMS", listItems);
        args.putCharSequence("ARG_BODY_FOOTER", footerText);
        fragment.setArguments(args);

        return fragment;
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

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sleep_intervention_intro_recap, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Checked here rather than in onCreate because this is the first place the arguments are
        // read.
        if (getArguments() == null) {
            throw new IllegalArgumentException("null arguments");
        }

        TextView title = view.findViewById(R.id.text_recap_title);
        title.setText(getArguments().getInt("ARG_TITLE"));
        ImageView image = view.findViewById(R.id.image_recap_illustration);
        image.setImageResource(getArguments().getInt("ARG_IMAGE"));

        TextView header = view.findViewById(R.id.text_recap_body_header);
        header.setText(getArguments().getCharSequence("ARG_BODY_HEADER"));
        TextView footer = view.findViewById(R.id.text_recap_body_footer);
        footer.setText(getArguments().getCharSequence("ARG_BODY_FOOTER"));

        ViewGroup parent = view.findViewById(R.id.layout_recap_holder);
        // One LayoutParams object, full width with start and end margins of dhl_margin_main, is
        // reused for every generated line.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.dhl_margin_main));
        params.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.dhl_margin_main));

        // List items are inserted before the last child of the holder
        int index = parent.getChildCount() - 1;
        // Example: a holder with three children gives an index of 2. Items A and B are inserted at
        // positions 2 and 3, keeping their list order, and the former last child moves to position
        // 4.
        ArrayList<CharSequence> listItems = getArguments().getCharSequenceArrayList("ARG_BODY_LIST_ITEMS");
        if (listItems != null) {
            for (CharSequence text : listItems) {
                // Each line is created under a ContextThemeWrapper with the DhlTextBody style,
                // with no attribute set and a default style attribute of 0.
                TextView textView = new TextView(new ContextThemeWrapper(getContext(), R.style.DhlTextBody),
                        null, 0);
                textView.setLayoutParams(params);
                textView.setText(text);

                parent.addView(textView, index++);
            }
        }
        view.findViewById(R.id.button_recap_next).setOnClickListener(this::onNextClicked);
        view.findViewById(R.id.button_recap_back).setOnClickListener(this::onBackClicked);
    }

    /**
     * Next reports onCancel and back reports onComplete to the host.
     */
    private void onNextClicked(View view) {
        callback.onCancel();
    }

    private void onBackClicked(View view) {
        callback.onComplete();
    }
}
