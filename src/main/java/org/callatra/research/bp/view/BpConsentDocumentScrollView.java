/*
 * A ScrollView that tells a listener when the user has scrolled to the exact bottom of its
 * content. On each scroll change it compares the last child's bottom with the bottom edge of the
 * visible area and calls onBottomReached when the gap is zero.
 */
package org.callatra.research.bp.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class BpConsentDocumentScrollView extends ScrollView {
    private ScrollListener scrollListener;

    public interface ScrollListener {
        void onBottomReached();
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public BpConsentDocumentScrollView(Context context) {
        super(context);
    }

    public BpConsentDocumentScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpConsentDocumentScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BpConsentDocumentScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        View view = getChildAt(getChildCount() - 1);
        // For example, a child bottom of 2000, height 800 and scrollY 1200 give 0, which fires the
        // listener.
        int bottom = view.getBottom() - (getHeight() + getScrollY());
        // Fires on every scroll change that lands exactly at the bottom, so it may be called more
        // than once.
        if (bottom == 0) {
            if (scrollListener != null) {
                scrollListener.onBottomReached();
            }
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

}
