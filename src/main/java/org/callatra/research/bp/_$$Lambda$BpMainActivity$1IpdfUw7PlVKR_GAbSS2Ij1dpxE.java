/*
 * A View.OnClickListener that keeps a BpMainActivity, one ImageView, one TextView and arrays of
 * each, all given to its constructor.
 */
package org.callatra.research.bp;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class _$$Lambda$BpMainActivity$1IpdfUw7PlVKR_GAbSS2Ij1dpxE implements View.OnClickListener {
    private final BpMainActivity activity;
    private final ImageView imageView;
    private final TextView textView;
    private final ImageView[] imageViews;
    private final TextView[] textViews;

    public _$$Lambda$BpMainActivity$1IpdfUw7PlVKR_GAbSS2Ij1dpxE(BpMainActivity activity, ImageView imageView, TextView textView, ImageView[] imageViews, TextView[] textViews) {
        this.activity = activity;
        this.imageView = imageView;
        this.textView = textView;
        this.imageViews = imageViews;
        this.textViews = textViews;
    }

    @Override
    public final void onClick(View view) {
        // Every click passes the five stored values, unchanged, together with the clicked view to
        // the static BpMainActivity._lambda$setupTabLayout$2, which does all the work.
        BpMainActivity._lambda$setupTabLayout$2(this.activity, this.imageView, this.textView, this.imageViews, this.textViews, view);
    }
}
