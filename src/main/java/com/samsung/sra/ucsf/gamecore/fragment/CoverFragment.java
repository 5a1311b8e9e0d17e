/*
 * Shows a challenge's cover pages in a ViewPager, built from the title, pages and practice flag
 * stored in the arguments. The next button only moves the pager until the last page; there it
 * hands control to the host through onLoadRequested. The optional practice button calls
 * onPracticeRequested from any page, and a page listener shows or hides the previous button as
 * pages change.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.adapter.CoverPagerAdapter;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;

import java.util.Arrays;

/**
 * Pages through a challenge's cover pages. Next on the last page asks the host to load the trials;
 * when practice is offered, the practice button asks for the practice run instead.
 */
public class CoverFragment extends BaseTaskFragment {
    public static final String TAG = "CoverFragment";

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_PAGES = "ARG_PAGES";
    private static final String ARG_OFFER_PRACTICE = "ARG_OFFER_PRACTICE";

    public static CoverFragment newInstance(@StringRes int title, CoverPage[] coverPages, boolean offerPractice) {
        CoverFragment fragment = new CoverFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putParcelableArray(ARG_PAGES, coverPages);
        args.putBoolean(ARG_OFFER_PRACTICE, offerPractice);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_cover, container, false);
        ((TextView) view.findViewById(R.id.text_task_cover_title)).setText(getArguments().getInt(ARG_TITLE));

        ViewPager viewPager = view.findViewById(R.id.view_pager_task_cover);
        // Once unparcelled, the array comes back typed Parcelable[] rather than CoverPage[], so it
        // is copied into a CoverPage[] instead of being cast. A missing array stays null.
        Parcelable[] pages = getArguments().getParcelableArray(ARG_PAGES);
        CoverPagerAdapter adapter = new CoverPagerAdapter(inflater, pages == null ? null
                : Arrays.copyOf(pages, pages.length, CoverPage[].class));
        viewPager.setAdapter(adapter);

        View previousButton = view.findViewById(R.id.button_task_cover_previous);
        previousButton.setOnClickListener(v -> viewPager.setCurrentItem(viewPager.getCurrentItem() - 1));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Previous is hidden on the first page only. Until the first page change, its look
                // comes from the layout.
                previousButton.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
            }
        });
        view.findViewById(R.id.button_task_cover_next).setOnClickListener(v -> {
            // With 3 pages, next on pages 0 and 1 moves on, and on page 2 it asks the host to
            // load. With no pages, getCount() - 1 is -1, so the first tap asks at once.
            if (viewPager.getCurrentItem() < adapter.getCount() - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            } else {
                callback.onLoadRequested();
            }
        });

        // Unless practice is offered, the practice button is left as the layout has it.
        if (getArguments().getBoolean(ARG_OFFER_PRACTICE)) {
            View practiceButton = view.findViewById(R.id.button_task_practice);
            practiceButton.setVisibility(View.VISIBLE);
            practiceButton.setOnClickListener(v -> callback.onPracticeRequested());
        }
        return view;
    }
}
