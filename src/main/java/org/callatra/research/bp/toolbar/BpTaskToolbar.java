/*
 * Restyles a task toolbar for whichever step is on screen. Each refresh method checks whether the
 * current StepLayout implements one of the manipulator interfaces and uses its answer, otherwise
 * falling back to a default field that the setters can change beforehand. The toolbar owns a
 * horizontal progress bar, added during construction, that refreshStepProgress fills and shows or
 * hides. createOrderedTaskStepProgressText searches an OrderedTask, then recursively its subtasks,
 * for the step and builds a Progress (1-based position, step count, styled text) that callers then
 * pass to refreshStepProgress.
 */
package org.callatra.research.bp.toolbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.step.SubtaskStep;
import org.researchstack.backbone.task.OrderedTask;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.views.StepSwitcher;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpReminderStepLayout;

public class BpTaskToolbar extends Toolbar {
    /**
     * Length in milliseconds of the progress bar animation started by setProgress.
     */
    private static final long PROGRESS_BAR_ANIM_DURATION = 200;
    /**
     * Multiplier applied to both progress and max in setProgress, so step 3 of 10 is stored as
     * 3000 of 10000.
     */
    private static final int PROGRESS_BAR_SCALE_FACTOR = 1000;

    @ColorRes
    private int defaultStepProgressColor = R.color.white;

    @ColorRes
    private int defaultTintColor = R.color.white;

    @DrawableRes
    private int defaultLeftIcon = R.drawable.bp_ic_back;

    @DrawableRes
    private int defaultRightIcon = R.drawable.bp_ic_close;

    @ColorRes
    private int defaultStatusBarColor = R.color.statusBarGrey;

    private ProgressBar progressBar;

    /**
     * Used by refreshViewBehindToolbar when the step layout does not implement
     * BpTaskBehindToolbarManipulator.
     */
    private boolean defaultBehindToolbar = false;

    /**
     * When true, setIcons turns off the up button after refreshToolbarIcons has turned it on, so
     * the left icon stays hidden for every step.
     */
    private boolean hideLeftIconOverride;

    /**
     * Sets the default color to use for the step progress view (e.g. "1 of 10")
     *
     * @param defaultStepProgressColor
     */
    public void setDefaultStepProgressColor(@ColorRes int defaultStepProgressColor) {
        this.defaultStepProgressColor = defaultStepProgressColor;
    }

    /**
     * Sets the default color to use for the left / right buttons if the Step
     * does not implement {@link BpTaskToolbarTintManipulator}.
     *
     * @param defaultTintColor
     */
    public void setDefaultTintColor(@ColorRes int defaultTintColor) {
        this.defaultTintColor = defaultTintColor;
    }

    /**
     * Hide left up in toolbar.
     */
    public void setHideLeftIconOverride(boolean hideLeftIconOverride) {
        this.hideLeftIconOverride = hideLeftIconOverride;
    }

    /**
     * Sets the default drawable resource icon to use for the left button
     *
     * @param defaultLeftIcon
     */
    public void setDefaultLeftIcon(@DrawableRes int defaultLeftIcon) {
        this.defaultLeftIcon = defaultLeftIcon;
    }

    /**
     * Sets the default drawable resource icon to use for the right button
     *
     * @param defaultRightIcon
     */
    public void setDefaultRightIcon(@DrawableRes int defaultRightIcon) {
        this.defaultRightIcon = defaultRightIcon;
    }

    /**
     * Sets the default color of the status bar if the Step does not implement
     * {@link BpTaskStatusBarManipulator}.
     *
     * @param defaultStatusBarColor
     */
    public void setDefaultStatusBarColor(@ColorRes int defaultStatusBarColor) {
        this.defaultStatusBarColor = defaultStatusBarColor;
    }

    public void setDefaultBehindToolbar(boolean defaultBehindToolbar) {
        this.defaultBehindToolbar = defaultBehindToolbar;
    }

    public BpTaskToolbar(Context context) {
        super(context);
        commonInit();
    }

    public BpTaskToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public BpTaskToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Shared by all three constructors. The bar starts invisible and only appears once
     * showProgressInToolbar(true) is called, usually through refreshStepProgress.
     */
    private void commonInit() {
        this.setBackgroundResource(R.drawable.bp_toolbar_background);

        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bp_progress_bar));
        // Full width at a fixed dimension height, with a small right margin and centred inside the
        // toolbar.
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelOffset(R.dimen.bp_progress_bar_height));
        lp.rightMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.rsb_padding_small);
        lp.gravity = Gravity.CENTER;

        this.addView(progressBar, lp);
    }

    /**
     * Toggle the drawable resources used for the Up (left) and Clear (right) menu buttons
     * @param actionBar
     * @param upResId
     * @param clearResId
     */
    public void setIcons(@Nullable ActionBar actionBar, @DrawableRes int upResId, @DrawableRes int clearResId) {
        // A value of -1 leaves the current up indicator in place rather than replacing it.
        if (actionBar != null && upResId != -1) {
            actionBar.setHomeAsUpIndicator(upResId);
        }

        if (hideLeftIconOverride) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        // The clear item is null until a menu containing it has been inflated into this toolbar,
        // in which case the right icon is left untouched.
        MenuItem clearItem = getMenu().findItem(R.id.rsb_clear_menu_item);
        if (clearItem != null) {
            // A right icon of -1, matching BpTaskToolbarIconManipulator.NO_ICON, hides the clear
            // button instead of setting an icon.
            if (clearResId == -1) {
                clearItem.setVisible(false);
            } else {
                clearItem.setVisible(true);
                clearItem.setIcon(ContextCompat.getDrawable(getContext(), clearResId));
            }
        }
    }

    public void setTint(@ColorRes int tintColorResId) {
        // Resolves the colour resource to a colour value once, then applies it with SRC_ATOP to
        // the navigation icon and every menu icon that has a drawable.
        int tintColor = ContextCompat.getColor(getContext(), tintColorResId);
        // Modify navigation icon if exists
        Drawable navigationIcon = getNavigationIcon();
        if (navigationIcon != null) {
            navigationIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }

        for (int x = 0; x < getMenu().size(); x++) {
            MenuItem item = getMenu().getItem(x);
            if (item != null && item.getIcon() != null) {
                item.getIcon().setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public void setProgress(int progress, int max)  {
        int currProgress = progressBar.getProgress();
        // Both values are scaled by the same factor, so the fraction shown is unchanged: progress
        // 2 with max 5 becomes 2000 of 5000.
        progress = PROGRESS_BAR_SCALE_FACTOR*progress;
        max = PROGRESS_BAR_SCALE_FACTOR*max;

        // The animation is only relevant if the max doesn't change. If it does, just set the progress instantly.
        boolean animate = progressBar.getMax() == max;
        // When max is unchanged, the bar animates from its current value to the new one without
        // calling setMax. A new max makes the bar jump straight to the new value, as does the
        // first call if the bar's existing max differs from the scaled one.
        if (animate) {
            BpProgressBarAnimation anim = new BpProgressBarAnimation(progressBar, currProgress, progress);
            anim.setDuration(PROGRESS_BAR_ANIM_DURATION);
            progressBar.startAnimation(anim);
        } else {
            progressBar.setMax(max);
            progressBar.setProgress(progress);
        }
    }

    public void showProgressInToolbar(boolean showProgress) {
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
    }

    // This does:
    // 1) Setting toolbar icons
    // 2) Setting icon tints
    public void refreshToolbarIcons(StepLayout currentStepLayout, ActionBar supportActionBar) {
        // Nothing is changed while no step layout is shown.
        if (currentStepLayout == null) {
            return;
        }
        if (supportActionBar != null) {
            // Re-enables the up button for each step before setIcons runs, so an earlier override
            // does not carry over unless hideLeftIconOverride is still set.
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (currentStepLayout instanceof BpTaskToolbarIconManipulator) {
            BpTaskToolbarIconManipulator iconManipulator = (BpTaskToolbarIconManipulator)currentStepLayout;
            setIcons(supportActionBar, iconManipulator.bpToolbarLeftIcon(), iconManipulator.bpToolbarRightIcon());
        } else {
            setIcons(supportActionBar, defaultLeftIcon, defaultRightIcon);
        }

        // Tinting runs after setIcons so that any icon just replaced also receives the colour
        // filter.
        if (currentStepLayout instanceof BpTaskToolbarTintManipulator) {
            BpTaskToolbarTintManipulator tintManipulator = (BpTaskToolbarTintManipulator)currentStepLayout;
            setTint(tintManipulator.bpToolbarTintColor());
        } else {
            setTint(defaultTintColor);
        }
    }

    // This does:
    // 1) Setting the step progress text and its color
    // 2) Showing/hiding the progress bar in the toolbar
    // returns true if progress is shown, else false
    public boolean refreshStepProgress(StepLayout currentStepLayout,
            @Nullable TextView bpToolbarStepProgressText,
            @Nullable BpTaskToolbar.Progress progress) {
        // Progress is shown by default. It is hidden only when the step implements
        // BpTaskToolbarProgressManipulator and returns false.
        boolean showProgress = true;
        if (currentStepLayout instanceof BpTaskToolbarProgressManipulator) {
            BpTaskToolbarProgressManipulator progressManipulator
                    = (BpTaskToolbarProgressManipulator)currentStepLayout;
            showProgress = progressManipulator.bpToolbarShowProgress();
        }

        // Tint the step progress text.
        @ColorRes int progressTextColor = defaultStepProgressColor;
        // Only the resource id is compared. Any step tint other than R.color.white switches the
        // progress text to dark grey, while a white tint or no tint manipulator keeps
        // defaultStepProgressColor.
        if (currentStepLayout instanceof BpTaskToolbarTintManipulator
                && ((BpTaskToolbarTintManipulator)currentStepLayout).bpToolbarTintColor() != R.color.white) {
            progressTextColor = R.color.darkGrayText;
        }
        int color = ResourcesCompat.getColor(getResources(), progressTextColor, null);
        if (bpToolbarStepProgressText != null) {
            bpToolbarStepProgressText.setTextColor(color);
        }

        // Text and bar values are updated only when a text view is supplied. The bar's visibility
        // is still updated at the end either way.
        if (showProgress && bpToolbarStepProgressText != null) {
            bpToolbarStepProgressText.setText(progress.stepProgressText);
            bpToolbarStepProgressText.setVisibility(View.VISIBLE);
            setProgress(progress.progress, progress.max);
        }

        if (!showProgress && bpToolbarStepProgressText != null) {
            bpToolbarStepProgressText.setVisibility(View.GONE);
        }
        showProgressInToolbar(showProgress);
        return showProgress;
    }

    public void refreshViewHideToolbar(StepLayout currentStepLayout, View viewToHideOrShow) {
        // The view is shown unless the step implements BpTaskHideToolbarManipulator and returns
        // true, so any hide from an earlier step is undone.
        boolean hideToolbar = false;
        if (currentStepLayout instanceof BpTaskHideToolbarManipulator) {
            BpTaskHideToolbarManipulator toolbarManipulator = (BpTaskHideToolbarManipulator) currentStepLayout;
            hideToolbar = toolbarManipulator.bpToolbarHide();
        }
        viewToHideOrShow.setVisibility(hideToolbar ? View.GONE : View.VISIBLE);
    }

    /**
     * Places the step switcher either behind the toolbar or below it.
     * @param container the step switcher whose layout rules are updated
     * @param currentStepLayout the step layout we are trying to get behind or infront of the toolbar
     */
    public void refreshViewBehindToolbar(StepSwitcher container,
                                         StepLayout currentStepLayout) {
        // A step that implements BpTaskBehindToolbarManipulator overrides the default in either
        // direction.
        boolean behindToolbar = defaultBehindToolbar;
        if (currentStepLayout instanceof BpTaskBehindToolbarManipulator) {
            BpTaskBehindToolbarManipulator behindToolbarManipulator = (BpTaskBehindToolbarManipulator)currentStepLayout;
            behindToolbar = behindToolbarManipulator.bpToolbarStepLayoutBehind();
        }

        // The container's layout params must be RelativeLayout params, or this cast throws a
        // ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)container.getLayoutParams();
        if (behindToolbar) {
            // The opposite rule is removed before the new one is added, so the container never
            // carries both BELOW and ALIGN_PARENT_TOP at once.
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.bp_toolbar_container);
        }
        // Setting the params again makes the changed rules take effect on the next layout pass.
        container.setLayoutParams(layoutParams);
    }

    public void setStatusBarColor(Activity activity, StepLayout currentStepLayout) {
        @ColorRes int statusBarColor = defaultStatusBarColor;
        if (currentStepLayout instanceof BpTaskStatusBarManipulator) {
            BpTaskStatusBarManipulator sbcm = (BpTaskStatusBarManipulator)currentStepLayout;
            // DEFAULT_COLOR (-1) from the step means the toolbar's default status bar colour is
            // used.
            if (sbcm.bpStatusBarColor() != BpTaskStatusBarManipulator.DEFAULT_COLOR) {
                statusBarColor = sbcm.bpStatusBarColor();
            }
        }

        int colorValue = ResourcesCompat.getColor(getResources(), statusBarColor, null);
        // Window.setStatusBarColor only exists from API 21, so older devices keep their status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(colorValue);
        }
    }

    public Progress createOrderedTaskStepProgressText(Task task, Step step) {
        // Recursive calls pass each subtask here, so a subtask that is not an OrderedTask also
        // throws.
        if (!(task instanceof OrderedTask)) {
            throw new IllegalStateException("BpTaskToolbar only works with OrderedTasks");
        }

        OrderedTask orderedTask = (OrderedTask)task;

        // Start of the identifier's last dot-separated segment. "survey.q3" gives 6 + 1 = 7 and
        // the segment "q3"; an identifier without a dot gives 0 and is used whole.
        int stepNumber = step.getIdentifier().lastIndexOf(".") + 1;
        int currentStepIndex = indexOfSubtaskStep(orderedTask, step.getIdentifier()
                .substring(stepNumber, step.getIdentifier().length()));

        // The total skips the step with identifier "completion" and any reminder steps, so a task
        // of five steps that includes a completion step reports four.
        int numSteps = 0;
        for (Step stepIter : orderedTask.getSteps()) {
            if (!stepIter.getIdentifier().equals("completion")
                    && !(stepIter instanceof BpReminderStepLayout.Step)) {
                numSteps++;
            }
        }

        // When the step is not found at this level, each SubtaskStep is searched in order and the
        // first non-null result is returned. Null means no subtask contained the step either.
        if (currentStepIndex == -1) {
            // This was not a step in the current subtask. Go through all subtasks and check progress
            // for each subtask.
            for (Step s : orderedTask.getSteps()) {
                if (s instanceof SubtaskStep) {
                    BpTaskToolbar.Progress sProgress =
                            createOrderedTaskStepProgressText(((SubtaskStep) s).getSubtask(), step);
                    if (sProgress != null) {
                        // Found the step in the subtask.
                        return sProgress;
                    }
                }
            }

            // This was not a step in the current task or subtasks
            return null;
        } else {
            // Converts the 0-based index to the position shown to the user: index 2 becomes step
            // 3.
            currentStepIndex++;
            return new BpTaskToolbar.Progress(currentStepIndex, numSteps,
                    buildStepProgressText(currentStepIndex, numSteps));
        }
    }

    /**
     * Linear search comparing whole step identifiers with the given string. It returns the first
     * matching 0-based index, or -1 when none matches.
     */
    private int indexOfSubtaskStep(OrderedTask subtask, String identifier) {
        for (int x = 0; x < subtask.getSteps().size(); x++) {
            Step s = subtask.getSteps().get(x);
            if (identifier.equals(s.getIdentifier())) {
                return x;
            }
        }
        return -1;
    }

    /**
     * Formats both numbers into the bp_step_progress string and bolds the first place where the
     * current number's digits appear. For step 3 of 10, the span covers the first "3" in the
     * formatted text.
     */
    private CharSequence buildStepProgressText(int currentStepIndex, int numSteps) {
        String currentStepString = String.valueOf(currentStepIndex);
        String numStepsString = String.valueOf(numSteps);
        String wholeString = String.format(getContext().getString(R.string.bp_step_progress), currentStepString, numStepsString);
        SpannableStringBuilder builder = new SpannableStringBuilder(wholeString);
        builder.setSpan(new StyleSpan(Typeface.BOLD),
                wholeString.indexOf(currentStepString),
                wholeString.indexOf(currentStepString) + currentStepString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * An inner (non-static) class, so each instance is tied to a toolbar. It carries the 1-based
     * position, the step count and the styled text used by refreshStepProgress, which scales
     * progress and max again in setProgress.
     */
    public class Progress {
        public int progress;
        public int max;
        public CharSequence stepProgressText;

        public Progress(int progress, int max, CharSequence stepProgressText) {
            this.progress = progress;
            this.max = max;
            this.stepProgressText = stepProgressText;
        }
    }
}
