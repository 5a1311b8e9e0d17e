// Replaces ResearchStack's StepSwitcher (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/** Holds the current step's view and swaps it for the next one, sliding forward or back. */
public class StepSwitcher extends FrameLayout {
    private static final long ANIMATION_MILLIS = 250;

    public StepSwitcher(Context context) {
        super(context);
    }

    public StepSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the view in place of the current one; back slides it in from the left. */
    public void show(View view, boolean back) {
        removeAllViews();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TranslateAnimation slide = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, back ? -1f : 1f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f);
        slide.setDuration(ANIMATION_MILLIS);
        view.startAnimation(slide);
    }
}
