// Replaces ResearchStack's AlertFrameLayout (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** A frame that can lay a progress spinner over its content while something loads. */
public class AlertFrameLayout extends FrameLayout {
    private ProgressBar loading;

    public AlertFrameLayout(Context context) {
        super(context);
    }

    public AlertFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showLoadingDialog() {
        if (loading == null) {
            loading = new ProgressBar(getContext());
            addView(loading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        loading.setVisibility(VISIBLE);
    }

    public void hideLoadingDialog() {
        if (loading != null) {
            loading.setVisibility(GONE);
        }
    }
}
