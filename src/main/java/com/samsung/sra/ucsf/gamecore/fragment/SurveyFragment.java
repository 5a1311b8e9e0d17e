/*
 * Runs a paged multiple-choice survey in which the user can only move forward, through the next
 * button, once every question on the current page has a valid answer. onCreate turns the page
 * array argument into mPages. The adapter renders those pages and reports each choice back to
 * onAnswerChanged, which records it on the question and enables next when the page is complete.
 * Next on the last page gathers every answer in page and question order and hands the list to the
 * host's results callback.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.adapter.SurveyPagerAdapter;
import com.samsung.sra.ucsf.gamecore.callback.SurveyResultsCallback;
import com.samsung.sra.ucsf.gamecore.data.SurveyPage;
import com.samsung.sra.ucsf.gamecore.data.SurveyQuestion;
import com.samsung.sra.ucsf.gamecore.data.result.SurveyQuestionResult;
import com.samsung.sra.ucsf.gamecore.widget.QuestionView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SurveyFragment extends Fragment implements QuestionView.OnAnswerChangeListener {
    public static final String TAG = "ae";

    private static final String ARG_TASK_SURVEY_PAGES = "ARG_TASK_SURVEY_PAGES";
    private static final String ARG_TASK_SURVEY_TITLE = "ARG_TASK_SURVEY_TITLE";
    private static final String ARG_TASK_SURVEY_SHOW_TITLE = "ARG_TASK_SURVEY_SHOW_TITLE";

    /**
     * Held as fields because onAnswerChanged and goToNextPage, called long after onCreateView,
     * need the button, the pager position and the page data.
     */
    private Button mNextButton;
    private ViewPager mViewPager;
    private SurveyResultsCallback mCallback;
    private SurveyPage[] mPages;

    public static SurveyFragment newInstance(SurveyPage[] pages) {
        final SurveyFragment fragment = new SurveyFragment();
        final Bundle args = new Bundle();
        args.putBoolean(ARG_TASK_SURVEY_SHOW_TITLE, false);
        args.putParcelableArray(ARG_TASK_SURVEY_PAGES, pages);
        fragment.setArguments(args);
        return fragment;
    }

    public static SurveyFragment newInstanceWithTitle(@StringRes int title, SurveyPage[] pages) {
        final SurveyFragment fragment = new SurveyFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_TASK_SURVEY_TITLE, title);
        args.putBoolean(ARG_TASK_SURVEY_SHOW_TITLE, true);
        args.putParcelableArray(ARG_TASK_SURVEY_PAGES, pages);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null)
            throw new IllegalArgumentException("null arguments");
        final Parcelable[] pages = getArguments().getParcelableArray(ARG_TASK_SURVEY_PAGES);
        // The page array is rebuilt in onCreate, before any view exists, so the adapter and the
        // answer checks share one typed array; Arrays.copyOf with SurveyPage[].class is needed
        // because the bundle returns Parcelable[].
        mPages = pages == null ? null : Arrays.copyOf(pages, pages.length, SurveyPage[].class);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_task_survey, container, false);

        mNextButton = root.findViewById(R.id.button_task_survey_next);
        mViewPager = root.findViewById(R.id.view_pager_task_survey);
        final TextView title = root.findViewById(R.id.text_task_survey_title);

        // The plain factory stores false, so only newInstanceWithTitle leads to a title id being
        // read here.
        if (getArguments().getBoolean(ARG_TASK_SURVEY_SHOW_TITLE)) {
            title.setVisibility(View.VISIBLE);
            title.setText(getArguments().getInt(ARG_TASK_SURVEY_TITLE));
        } else {
            title.setVisibility(View.GONE);
        }
        final SurveyPagerAdapter pagerAdapter = new SurveyPagerAdapter(getActivity(), inflater, mPages, this);
        // Blocks swipes, so dragging the pager cannot get past the answer check.
        mViewPager.setOnTouchListener(SurveyFragment::consumeTouch);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }
        });
        mNextButton.setOnClickListener(view -> goToNextPage(pagerAdapter, view));
        return root;
    }

    // Swallows all touches so pages only change through the next button
    private static boolean consumeTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    private void goToNextPage(SurveyPagerAdapter pagerAdapter, View view) {
        // After advancing, next is disabled until onAnswerChanged sees the new page complete; with
        // 3 pages, clicks on items 0 and 1 advance and the click on item 2 submits.
        if (mViewPager.getCurrentItem() < pagerAdapter.getCount() - 1) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            mNextButton.setEnabled(false);
        } else {
            mCallback.onQuestionsAnswered(collectResults());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SurveyResultsCallback) {
            // A host that does not implement the results callback makes attach throw; onDetach
            // clears the reference.
            mCallback = (SurveyResultsCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ISurveyCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onAnswerChanged(SurveyQuestion question, int choice) {
        // Written straight onto the question object; collectResults later reads answerIndex and
        // answerTimestamp from the questions in mPages.
        question.answerIndex = choice;
        question.answerTimestamp = System.currentTimeMillis();

        // Checks only the page on screen, so the answer must come from the current page; any
        // invalid answer returns early and leaves next as it was, so a changed answer never
        // disables it.
        for (SurveyQuestion q : mPages[mViewPager.getCurrentItem()].questions) {
            if (!q.isAnswerValid()) {
                return;
            }
        }
        mNextButton.setEnabled(true);
    }

    private List<SurveyQuestionResult> collectResults() {
        final List<SurveyQuestionResult> results = new ArrayList<>();
        for (SurveyPage page : mPages) {
            for (SurveyQuestion question : page.questions) {
                final SurveyQuestionResult result = new SurveyQuestionResult();
                result.setQuestion(getString(question.question));
                // Maps the stored index into the question's string-array resource, so the index
                // must lie within that array; for example, index 2 of a five-item array records
                // its third string.
                result.setAnswer(getResources().getStringArray(question.answers)[question.answerIndex]);
                result.setAnswerTimestamp(question.answerTimestamp);
                results.add(result);
            }
        }
        return results;
    }

}
