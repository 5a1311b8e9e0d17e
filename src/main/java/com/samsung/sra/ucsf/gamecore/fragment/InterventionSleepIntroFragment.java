/*
 * Pages through cover pages in the light theme with previous and next buttons and an
 * always-visible tab indicator, with no title and no skip. The single factory stores the pages as
 * an argument, and onCreateView turns them back into a typed array for the adapter. The pager's
 * current item alone drives both buttons. Next on the last page calls onCancel on the host, which
 * onAttach requires to implement the intro-time callback.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.adapter.CoverPagerAdapter;
import com.samsung.sra.ucsf.gamecore.callback.IntroTimeCallback;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;

import java.util.Arrays;

public class InterventionSleepIntroFragment extends Fragment {
    public static final String TAG = "d";

    /**
     * Same key string as the cover fragment, but each fragment has its own bundle, so they do not
     * clash.
     */
    private static final String ARG_INTERVENTION_COVER_PAGES = "ARG_INTERVENTION_COVER_PAGES";
    private IntroTimeCallback callback;

    public static InterventionSleepIntroFragment newInstance(CoverPage[] coverPages) {
        final InterventionSleepIntroFragment fragment = new InterventionSleepIntroFragment();
        final Bundle args = new Bundle();
        args.putParcelableArray(ARG_INTERVENTION_COVER_PAGES, coverPages);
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
        // The shared cover layout includes a title view, and it is hidden because this screen
        // takes no title.
        view.findViewById(R.id.text_intervention_cover_title).setVisibility(View.GONE);

        // The typed copy is needed because the bundle returns Parcelable[], which cannot be cast
        // to CoverPage[]; a missing array passes null to the adapter.
        final Parcelable[] coverPages = getArguments().getParcelableArray(ARG_INTERVENTION_COVER_PAGES);
        final CoverPagerAdapter pagerAdapter =
                new CoverPagerAdapter(inflater, coverPages == null ? null
                        : Arrays.copyOf(coverPages, coverPages.length, CoverPage[].class),
                        CoverPagerAdapter.Theme.LIGHT);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 has nothing before it, so previous is hidden there and shown on any later
                // page.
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
        layout.setupWithViewPager(viewPager);
        // Unlike the cover fragment, the tabs are shown regardless of page count, even for a
        // single page.
        layout.setVisibility(View.VISIBLE);
        previousButton.setOnClickListener(v -> onPreviousClicked(viewPager, v));
        nextButton.setOnClickListener(v -> onNextClicked(viewPager, pagerAdapter, v));

        return view;
    }

    private static void onPreviousClicked(ViewPager viewPager, View view) {
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    private void onNextClicked(ViewPager viewPager, CoverPagerAdapter pagerAdapter, View view) {
        // With 2 pages, next on item 0 moves to item 1 and next on item 1 calls onCancel; with no
        // pages the first click calls onCancel.
        if (viewPager.getCurrentItem() < pagerAdapter.getCount() - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            callback.onCancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the callback makes attach throw; the reference is cleared
        // again on detach.
        if (context instanceof IntroTimeCallback) {
            callback = (IntroTimeCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IInterventionSleepIntroCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }
}
