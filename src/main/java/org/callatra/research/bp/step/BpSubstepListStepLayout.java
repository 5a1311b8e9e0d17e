/*
 * Shows a list of sub-steps as a looping ViewPager with one bullet per sub-step and a submit bar
 * whose colour follows the current page. The adapter adds one padding page at each end: position 0
 * repeats the last sub-step and the final position repeats the first. When a scroll comes to rest
 * on a padding page, the pager jumps without animation to its real twin. The adapter builds each
 * page's StepLayout on demand, gives it its stored sub-result and hands it the same callbacks as
 * this layout.
 */
package org.callatra.research.bp.step;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.views.FixedSubmitBarLayout;
import org.researchstack.backbone.utils.StepLayoutHelper;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.research.bp.R;
import org.callatra.research.bp.toolbar.BpSubmitBarManipulator;
import org.callatra.research.bp.toolbar.BpTaskBehindToolbarManipulator;
import org.callatra.research.bp.toolbar.BpTaskStatusBarManipulator;
import org.callatra.research.bp.toolbar.BpTaskToolbarActionManipulator;
import org.callatra.research.bp.toolbar.BpTaskToolbarIconManipulator;
import org.callatra.research.bp.toolbar.BpTaskToolbarProgressManipulator;

public class BpSubstepListStepLayout extends FixedSubmitBarLayout implements
        BpTaskToolbarIconManipulator, BpTaskToolbarProgressManipulator,
        BpTaskStatusBarManipulator, BpTaskBehindToolbarManipulator, BpTaskToolbarActionManipulator {
    private static final String VIEW_PAGER_INDEX_KEY = "ViewPagerIndexKey";
    private static final String LOG_TAG = BpSubstepListStepLayout.class.getCanonicalName();

    protected StepCallbacks callbacks;
    /**
     * The aggregated result for this step, searched by sub-step identifier when pages are built;
     * it is never null once initialize has run.
     */
    protected StepResult<StepResult> stepResult;
    protected BpSubstepListStep substepListStep;

    protected ViewPager viewPager;
    protected ViewPagerAdapter viewPagerAdapter;

    private Drawable bullet;
    private Drawable activeBullet;
    private List<ImageView> mBullets;
    private LinearLayout mSubmitBarContainer;

    /**
     * Index of the last real sub-step, N - 1 for N sub-steps; the padding page after it sits at
     * lastPageIndex + 2.
     */
    protected int lastPageIndex;

    public BpSubstepListStepLayout(Context context) {
        super(context);
    }

    public BpSubstepListStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpSubstepListStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpSubstepListStepLayout(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Hands the aggregated result to the host with ACTION_NEXT; subclasses call it when their last
     * page is done.
     */
    protected void onComplete() {
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, substepListStep, stepResult);
    }

    @Override
    public void initialize(Step step, StepResult result) {

        validateAndSetBpSubstepListStep(step, result);
        activeBullet = getResources().getDrawable(R.drawable.bullet_active);
        bullet = getResources().getDrawable(R.drawable.bullet);
        // Must be found before any page selection, because handleSubmitBarColor sets this
        // container's background.
        mSubmitBarContainer = (LinearLayout) findViewById(R.id.bp_submit_bar);

        viewPager = (ViewPager) (contentContainer.findViewById(R.id.bp_view_pager));
        viewPagerAdapter = createViewPagerAdapter();
        viewPager.setAdapter(viewPagerAdapter);

        lastPageIndex = substepListStep.getStepList().size() - 1;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                BpSubstepListStepLayout.this.onPageSelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                int currentIndex = viewPager.getCurrentItem();
                // Wrap-around: when a swipe settles on a padding page, the pager jumps without
                // animation to the real page that padding page repeats. For three sub-steps,
                // lastPageIndex is 2 and positions run from 0 to 4: at rest on 0 it jumps to 3
                // (the last sub-step), and at rest on 4 it jumps to 1 (the first).
                if (i == ViewPager.SCROLL_STATE_IDLE) {
                    if (currentIndex == 0) {
                        viewPager.setCurrentItem(lastPageIndex + 1, false);
                    } else if (currentIndex == lastPageIndex + 2) {
                        viewPager.setCurrentItem(1, false);
                    }
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }
        });


        // Create bullets dynamically based on the number of sub-steps
        int margin = (int) getResources().getDimension(R.dimen.bullet_padding);

        // Built before setCurrentItem(1) below, because the selection it fires calls
        // onPageSelected, which indexes mBullets.
        mBullets = new ArrayList<>();
        LinearLayout mBulletContainer = (LinearLayout) findViewById(R.id.bullet_container);
        // One bullet per sub-step, indexed by real position; the first starts active to match the
        // initial selection of position 1.
        for (int i = 0; i < substepListStep.getStepList().size(); i++) {
            ImageView imageView = new ImageView(getContext());
            if (i == 0) {
                imageView.setImageDrawable(activeBullet);
            } else {
                imageView.setImageDrawable(bullet);
            }
            mBullets.add(imageView);
            imageView.setPadding(margin, margin, margin, margin);
            mBulletContainer.addView(imageView);
        }

        // Starts on position 1, the first real sub-step, rather than on the padding page at 0.
        viewPager.setCurrentItem(1);
    }

    protected void onPageSelected(int index) {

        // Converts the pager position to a sub-step index so that the bullet and the bar colour
        // follow the real page.
        int realIndex = getRealPosition(index);
        Log.d(LOG_TAG, "onPageSelected(): " + index + ", " + realIndex);
        handleSubmitBarColor(this.getStepLayout(realIndex));
        mBullets.get(realIndex).setImageDrawable(activeBullet);

        for (int i = 0; i < substepListStep.getStepList().size(); i++) {
            if (i != realIndex) {
                mBullets.get(i).setImageDrawable(bullet);
            }
        }
    }

    /**
     * Subclasses may override this to supply a different adapter.
     */
    protected ViewPagerAdapter createViewPagerAdapter() {
        return new ViewPagerAdapter();
    }

    /**
     * Removes the padding offset: position p maps to p - 1, except that position 0 maps to the
     * last sub-step and the final position maps to 0. With three sub-steps the count is 5, and
     * positions 0 to 4 map to 2, 0, 1, 2, 0.
     */
    private int getRealPosition(int position) {
        int realPosition = position - 1;
        if (position == 0) {
            realPosition = substepListStep.getStepList().size() - 1;
        } else if (position == viewPagerAdapter.getCount() - 1) {
            realPosition = 0;
        }
        return realPosition;
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Reports the current aggregated result with ACTION_NONE before the view state is saved,
        // so the host holds it without moving to another step.
        callbacks.onSaveStep(StepCallbacks.ACTION_NONE, substepListStep, stepResult);
        return super.onSaveInstanceState();
    }

    protected void validateAndSetBpSubstepListStep(Step step, StepResult result) {
        if (step instanceof BpSubstepListStep) {
            substepListStep = (BpSubstepListStep) step;
        } else {
            throw new IllegalStateException("BpSubstepListStepLayout only works with BpSubstepListStep");
        }

        // Make sure the sub-results match what we support
        if (result == null || result.getResults().isEmpty()) {
            stepResult = null;
        } else {
            // Each non-null sub-result must itself be a StepResult, or initialization fails; null
            // entries pass.
            for (Object subResult : result.getResults().values()) {
                // Null sub-results are allowed
                if (subResult != null && !(subResult instanceof StepResult)) {
                    throw new IllegalStateException("StepResult only supports StepResult<StepResult> class");
                }
            }
        }

        // The given result is kept whatever the check found, even an empty one. Only a null result
        // is replaced by a new one for this step, so stepResult is never null afterwards.
        stepResult = result;

        if (stepResult == null) {
            stepResult = new StepResult<>(substepListStep);
        }
    }

    @Override
    public boolean isBackEventConsumed() {
        // Delegates to the layout stored for the current pager position, found by position rather
        // than by sub-step id.
        return viewPagerAdapter.layoutsByPosition.get(viewPager.getCurrentItem()).isBackEventConsumed();
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Returns null when the adapter has no layout yet for the sub-step at this index.
     * handleSubmitBarColor ignores null.
     */
    protected StepLayout getStepLayout(int index) {
        if (viewPagerAdapter != null) {
            // A padding page and its real twin carry the same id, so the first match in the
            // SparseArray's ascending key order is returned.
            for (int i = 0; i < viewPagerAdapter.layoutsByPosition.size(); i++) {
                StepLayout stepLayout = viewPagerAdapter.layoutsByPosition.valueAt(i);
                if (stepLayout.getLayout().getId() == ViewPagerAdapter.BASE_VIEW_PAGER_ID + index) {
                    return stepLayout;
                }
            }
        }
        return null;
    }

    protected void handleSubmitBarColor(StepLayout stepLayout) {
        if (stepLayout instanceof BpSubmitBarManipulator) {
            BpSubmitBarManipulator submitBarManipulator = (BpSubmitBarManipulator) stepLayout;
            int submitBarColorResId = submitBarManipulator.bpSubmitBarColor();
            // When the page returns -1, the bar keeps its current colour.
            if (submitBarColorResId != -1) {
                mSubmitBarContainer.setBackgroundColor(getResources().getColor(submitBarColorResId));
            }
        }
    }

    @Override
    public int bpToolbarLeftIcon() {
        return R.drawable.bp_ic_close;
    }

    @Override
    public int bpToolbarRightIcon() {
        return -1;
    }

    @Override
    public boolean bpToolbarShowProgress() {
        return false;
    }

    @Override
    public boolean bpToolbarStepLayoutBehind() {
        return true;
    }

    @Override
    public int bpStatusBarColor() {
        return R.color.gray;
    }

    @Override
    public boolean bpToolbarLeftIconClicked() {
        // Closing reports ACTION_PREV with a null result instead of passing stepResult.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, substepListStep, null);

        return true;
    }

    @Override
    public boolean bpToolbarRightIconClicked() {
        return false;
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_layout_bullet_content;
    }

    @Override
    public @LayoutRes
    int getFixedSubmitBarLayoutId() {
        return R.layout.bp_layout_bullet_submit_bar;
    }

    /*****************************************************
     * Inner classes
     *****************************************************/

    protected class ViewPagerAdapter extends PagerAdapter {

        /**
         * Page views get the id 10 plus their real index, which getStepLayout uses to find a
         * sub-step's layout.
         */
        private static final int BASE_VIEW_PAGER_ID = 10;

        /**
         * Live layouts keyed by pager position, padding positions included; destroyItem drops
         * their entries.
         */
        private final SparseArray<StepLayout> layoutsByPosition = new SparseArray<>();
        /**
         * Makes sure the first submit bar colour is applied only once, when sub-step 0 is first
         * built.
         */
        private boolean initialized = false;

        @Override
        public int getCount() {
            // Increase the number of pages by 2 to achieve rotational feature
            return substepListStep.getStepList().size() + 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            int realPosition = getRealPosition(position);
            Step step = substepListStep.getStepList().get(realPosition);
            StepLayout stepLayout = StepLayoutHelper.createLayoutFromStep(step, getContext());
            // Passes any earlier sub-result stored under this sub-step's identifier to the new
            // layout.
            StepResult stepResult = StepResultHelper.findStepResult(
                        BpSubstepListStepLayout.this.stepResult, step.getIdentifier());
            stepLayout.initialize(step, stepResult);
            layoutsByPosition.put(position, stepLayout);
            stepLayout.getLayout().setId(BASE_VIEW_PAGER_ID + realPosition);
            container.addView(stepLayout.getLayout(), 0);
            onStepLayoutCreated(stepLayout, realPosition);
            // Each child reports to the same host callbacks as this layout, not to this layout.
            stepLayout.setCallbacks(callbacks);

            // When sub-step 0 is first built, onPageSelected may already have run while no layout
            // existed, so the bar colour is applied here once.
            if (realPosition == 0 && !initialized) {
                handleSubmitBarColor(stepLayout);
                initialized = true;
            }

            return stepLayout.getLayout();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Dropping the entry limits getStepLayout and isBackEventConsumed to pages the pager
            // still holds.
            layoutsByPosition.remove(position);
        }
    }
    /**
     * Called for every page built, padding copies included, after initialize and id assignment but
     * before callbacks are set; subclasses override it to adjust sub-step layouts.
     */
    protected void onStepLayoutCreated(StepLayout stepLayout, int realPosition) { }
}
