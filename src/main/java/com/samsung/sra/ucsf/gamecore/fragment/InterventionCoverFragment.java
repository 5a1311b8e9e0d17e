/*
 * Pages through an array of cover pages in a ViewPager, with previous, next and optional skip
 * buttons plus an optional tab indicator. newInstance stores the title, pages and flags as
 * arguments. onCreateView rebuilds the typed page array, wires a CoverPagerAdapter and sets button
 * visibility from the current page. Both navigation handlers read the pager's current item, so the
 * pager position is the only navigation state. Finishing the last page or skipping is reported to
 * the host activity through the callback held between onAttach and onDetach.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.adapter.CoverPagerAdapter;
import com.samsung.sra.ucsf.gamecore.callback.InterventionFollowUpCallback;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;

import java.util.Arrays;

/**
 * Pages through cover content with previous and next buttons. Next on the last page calls onStartTask,
 * and an optional skip calls onSkip.
 */
public class InterventionCoverFragment extends Fragment {
    public static final String TAG = "c";

    private static final String ARG_INTERVENTION_COVER_PAGES = "ARG_INTERVENTION_COVER_PAGES";
    private static final String ARG_INTERVENTION_HAS_COVER_TITLE = "ARG_INTERVENTION_HAS_COVER_TITLE";
    private static final String ARG_INTERVENTION_COVER_TITLE = "ARG_INTERVENTION_COVER_TITLE";
    private static final String ARG_TASK_ALLOW_SKIP = "ARG_TASK_ALLOW_SKIP";
    private static final String ARG_TASK_SHOW_TAB_LAYOUT = "ARG_TASK_SHOW_TAB_LAYOUT";

    private InterventionFollowUpCallback callback;

    public static InterventionCoverFragment newInstance(@StringRes int coverTitle, CoverPage[] coverPages,
                                                        boolean allowSkip, boolean showTabLayout) {
        final InterventionCoverFragment fragment = new InterventionCoverFragment();
        final Bundle args = new Bundle();
        // Always true from this factory; the branch that hides the title runs only for arguments
        // built without the flag, since getBoolean then defaults to false.
        args.putBoolean(ARG_INTERVENTION_HAS_COVER_TITLE, true);
        args.putInt(ARG_INTERVENTION_COVER_TITLE, coverTitle);
        args.putParcelableArray(ARG_INTERVENTION_COVER_PAGES, coverPages);
        args.putBoolean(ARG_TASK_ALLOW_SKIP, allowSkip);
        args.putBoolean(ARG_TASK_SHOW_TAB_LAYOUT, showTabLayout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getArguments() == null)
            throw new IllegalArgumentException("null arguments");

        final View view = inflater.inflate(R.layout.fragment_intervention_cover, container, false);
        final ViewPager viewPager = view.findViewById(R.id.view_pager_intervention_cover);
        final Button previousButton = view.findViewById(R.id.button_intervention_cover_previous);
        final Button nextButton = view.findViewById(R.id.button_intervention_cover_next);
        final Button skipButton = view.findViewById(R.id.button_intervention_cover_skip);
        if (getArguments().getBoolean(ARG_INTERVENTION_HAS_COVER_TITLE)) {
            final TextView coverTitle = view.findViewById(R.id.text_intervention_cover_title);
            coverTitle.setText(getArguments().getInt(ARG_INTERVENTION_COVER_TITLE));
        } else {
            view.findViewById(R.id.text_intervention_cover_title).setVisibility(View.GONE);
        }

        // The bundle hands back a Parcelable[], which cannot be cast to CoverPage[]; Arrays.copyOf
        // with the target class builds a CoverPage[] and throws ArrayStoreException if any element
        // is another type. A missing array passes null on to the adapter.
        final Parcelable[] coverPages = getArguments().getParcelableArray(ARG_INTERVENTION_COVER_PAGES);
        final CoverPagerAdapter pagerAdapter =
                new CoverPagerAdapter(inflater, coverPages == null ? null
                        : Arrays.copyOf(coverPages, coverPages.length, CoverPage[].class));
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Previous is hidden on the first page because there is nothing before it;
                // ViewPager does not fire this for the page shown when the adapter is set, so page
                // 0 starts with whatever visibility the layout gives the button.
                if (position > 0)
                    previousButton.setVisibility(View.VISIBLE);
                else
                    previousButton.setVisibility(View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        final TabLayout layout = view.findViewById(R.id.tab_layout_intervention_cover);
        // The tabs are always linked to the pager, but they are made visible only when the flag is
        // set and there are at least two pages; otherwise they keep the layout's visibility.
        layout.setupWithViewPager(viewPager);
        if (getArguments().getBoolean(ARG_TASK_SHOW_TAB_LAYOUT)) {
            if (pagerAdapter.getCount() > 1) {
                layout.setVisibility(View.VISIBLE);
            }
        }
        // The listeners capture the pager and adapter locals instead of fields, so each inflated
        // view drives its own pager.
        previousButton.setOnClickListener(v -> onPreviousClicked(viewPager, v));
        nextButton.setOnClickListener(v -> onNextClicked(viewPager, pagerAdapter, v));

        if (getArguments().getBoolean(ARG_TASK_ALLOW_SKIP)) {
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(this::onSkipClicked);
        }
        return view;
    }

    private static void onPreviousClicked(ViewPager viewPager, View view) {
        // Steps back one page; at item 0 the click does nothing.
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    /**
     * With 3 pages, next from items 0 and 1 advances, and from item 2 it calls onStartTask.
     */
    private void onNextClicked(ViewPager viewPager, CoverPagerAdapter pagerAdapter, View view) {
        // With no pages the count is 0, so the bound is -1, item 0 is not below it, and the first
        // click starts the task at once.
        if (viewPager.getCurrentItem() < pagerAdapter.getCount() - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            callback.onStartTask();
        }
    }

    private void onSkipClicked(View view) {
        callback.onSkip();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        callback = null;
    }
}
