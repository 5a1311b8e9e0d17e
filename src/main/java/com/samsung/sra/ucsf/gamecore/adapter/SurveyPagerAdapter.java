/*
 * Supplies one survey page view per SurveyPage to a ViewPager. instantiateItem inflates the page
 * layout and creates a QuestionView for each question on that page. Each view gets the one
 * listener shared by all questions, and the views are added to the inner layout in the order the
 * questions appear. The page view is both added to the container and returned as its key, so
 * destroyItem can remove it directly and isViewFromObject compares by identity.
 */
package com.samsung.sra.ucsf.gamecore.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.SurveyPage;
import com.samsung.sra.ucsf.gamecore.data.SurveyQuestion;
import com.samsung.sra.ucsf.gamecore.widget.QuestionView;

public class SurveyPagerAdapter extends PagerAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final SurveyPage[] pages;
    private final QuestionView.OnAnswerChangeListener listener;

    public SurveyPagerAdapter(@NonNull Context context, @NonNull LayoutInflater inflater,
                              @NonNull SurveyPage[] pages, @NonNull  QuestionView.OnAnswerChangeListener listener) {
        this.context = context;
        this.inflater = inflater;
        this.pages = pages;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_task_survey_page, container, false);
        ViewGroup questionsLayout = layout.findViewById(R.id.layoutMain);

        final SurveyPage pageData = pages[position];
        // The question views are rebuilt every time the pager instantiates this page. After a page
        // is destroyed and created again, what each QuestionView shows comes from set(question),
        // not from the view that was removed.
        for (SurveyQuestion question : pageData.questions) {
            QuestionView qv = new QuestionView(context);
            qv.set(question);
            // Every question on every page reports to this same listener, so the listener itself
            // must tell the questions apart.
            qv.setOnAnswerChangeListener(listener);
            questionsLayout.addView(qv);
        }

        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
