// Replaces ResearchStack's FixedSubmitBarLayout (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui.views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.researchstack.backbone.R;
import org.researchstack.backbone.ui.step.layout.StepLayout;

/**
 * A step layout made of an outer layout ({@link #getFixedSubmitBarLayoutId()}) that holds a
 * content container ({@link #getContentContainerLayoutId()}), into which the step's content
 * ({@link #getContentResourceId()}) is inflated. All three are inflated in the constructor, so a
 * subclass finds its views from the start of initialize.
 */
public abstract class FixedSubmitBarLayout extends FrameLayout implements StepLayout {
    protected LayoutInflater layoutInflater;
    protected ViewGroup contentContainer;
    private AlertDialog loadingDialog;

    public FixedSubmitBarLayout(Context context) {
        super(context);
        init();
    }

    public FixedSubmitBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FixedSubmitBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public FixedSubmitBarLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public abstract int getContentResourceId();

    public int getFixedSubmitBarLayoutId() {
        return R.layout.rsb_layout_fixed_submit_bar;
    }

    public int getContentContainerLayoutId() {
        return R.id.rsb_content_container;
    }

    private void init() {
        layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(getFixedSubmitBarLayoutId(), this, true);
        contentContainer = (ViewGroup) findViewById(getContentContainerLayoutId());
        layoutInflater.inflate(getContentResourceId(), contentContainer, true);
    }

    @Override
    public View getLayout() {
        return this;
    }

    public void showOkAlertDialog(String message) {
        showOkAlertDialog(message, null);
    }

    public void showOkAlertDialog(String message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(getContext()).setMessage(message)
                .setPositiveButton(R.string.rsb_BUTTON_OK, onOk).show();
    }

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new AlertDialog.Builder(getContext()).setCancelable(false)
                    .setView(new ProgressBar(getContext())).create();
        }
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
