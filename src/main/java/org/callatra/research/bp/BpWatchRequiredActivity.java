/*
 * Shows a notice that a compatible watch is needed, with two buttons and an alert panel. onCreate
 * wires the views, bolds part of the note text and opens the alert. Each button starts
 * BpViewTaskActivity with a task that BpTaskFactory builds from a string id. Each onResume asks
 * the shared BleManager whether a compatible watch is bonded; if one is, it opens
 * BpOverviewActivity and finishes. showAlert and closeAlert switch the panel between an expanded
 * and a collapsed layout, and isAlertShown lets each run only when the state actually changes.
 */
package org.callatra.research.bp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.task.Task;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.research.bp.bluetooth.BleManager;
import org.callatra.research.bp.view.RelativeLayoutHelper;

public class BpWatchRequiredActivity extends AppCompatActivity {
    protected Button mLearnMoreButton;
    protected Button mAlreadyHaveAnAccountButton;
    protected TextView mWatchRequiredText;

    /**
     * Starts false, so the showAlert call at the end of onCreate expands the panel; closeAlert
     * sets it back to false.
     */
    protected boolean isAlertShown = false;
    protected RelativeLayout mAlertContainer;
    protected FrameLayout mAlertCloseButtonContainer;
    protected View mAlertContainerDarkenBackground;
    protected ImageView mAlertImageView;
    protected TextView mAlertTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bp_activity_watch_required);

        // Set status bar color to bp blue.
        int bpBlue = ResourcesCompat.getColor(getResources(), R.color.bpBlue, null);
        // Window.setStatusBarColor exists only from Lollipop, so older devices keep the theme's
        // status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(bpBlue);
        }

        mLearnMoreButton = (Button) findViewById(R.id.learn_more_button);
        mLearnMoreButton.setOnClickListener(this::learnMoreClicked);

        mAlreadyHaveAnAccountButton = (Button) findViewById(R.id.already_have_an_account);
        mAlreadyHaveAnAccountButton.setOnClickListener(this::alreadyHaveAnAccountClicked);

        // The watch required text view contains two strings. The first is not bolded, the second is bolded. The
        // following code sets up the text view so that this is the case.
        mWatchRequiredText = (TextView) findViewById(R.id.watch_required_text);
        String watchRequiredText = getString(R.string.bp_watch_required_note_10);
        String watchRequiredTextBold = getString(R.string.bp_watch_required_note_10_bold);
        int indexOfFirstBoldedChar = watchRequiredText.indexOf(watchRequiredTextBold);
        // indexOf returns -1 when the bold string is absent and 0 when the note starts with it. In
        // both cases the text from the layout is left alone, so bolding happens only when the bold
        // part starts after the first character. For example, with "You need a watch" and bold
        // "watch", the index is 11 and the span covers characters 11 to 16.
        if (indexOfFirstBoldedChar > 0) {
            SpannableStringBuilder str = new SpannableStringBuilder(watchRequiredText);
            StyleSpan boldSS = new StyleSpan(Typeface.BOLD);
            str.setSpan(boldSS, indexOfFirstBoldedChar,
                    indexOfFirstBoldedChar + watchRequiredTextBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mWatchRequiredText.setText(str);
        }

        mAlertContainer = (RelativeLayout) findViewById(R.id.alert_view);
        mAlertContainer.setClipToOutline(true);
        // The panel closes on a tap on the container itself as well as on its close button;
        // closeAlert returns at once if the panel is already collapsed.
        mAlertContainer.setOnClickListener((view) -> closeAlert());

        mAlertContainerDarkenBackground = findViewById(R.id.alert_darken_background);
        // The dimming layer starts hidden, and only showAlert makes it visible.
        mAlertContainerDarkenBackground.setVisibility(View.GONE);

        mAlertImageView = (ImageView) findViewById(R.id.alert_image_view);
        mAlertTextView = (TextView) findViewById(R.id.alert_view_text);

        mAlertCloseButtonContainer = (FrameLayout) findViewById(R.id.alert_view_close);
        mAlertCloseButtonContainer.setOnClickListener((view) -> closeAlert());

        // The alert opens in its expanded state every time the activity is created.
        showAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both click handlers disable this button before launching a task, so coming back to this
        // screen makes it usable again.
        mLearnMoreButton.setEnabled(true);

        // This runs on every resume, so a watch paired while the user was away moves them on when
        // they return.
        BleManager bleManager = BpDataProvider.getInstance().getBleManager();
        if (bleManager.hasCompatibleSamsungBpWatch()) {
            Intent intent = new Intent(BpWatchRequiredActivity.this, BpOverviewActivity.class);
            startActivity(intent);
            // Finishing removes this screen, so Back from the overview does not return here.
            finish();
        }
    }

    protected void learnMoreClicked(View view) {
        // The button stays disabled until onResume, so a repeated tap cannot launch a second task
        // while the first one starts.
        mLearnMoreButton.setEnabled(false);
        Task task = new BpTaskFactory().createTask(this, "about_the_study");
        startActivity(IntentFactory.INSTANCE.newTaskIntent(this, BpViewTaskActivity.class, task));
    }

    protected void alreadyHaveAnAccountClicked(View view) {
        // This handler also disables the Learn More button rather than its own.
        mLearnMoreButton.setEnabled(false);
        Task task = new BpTaskFactory().createTask(this, "watch_required_prev_account");
        startActivity(IntentFactory.INSTANCE.newTaskIntent(this, BpViewTaskActivity.class, task));
    }

    protected void showAlert() {
        if (isAlertShown)
            return;

        isAlertShown = true;
        mAlertContainerDarkenBackground.setVisibility(View.VISIBLE);
        // Expanded state: the panel grows to the large height and gets horizontal margins, and the
        // image is enlarged and given a top margin.
        RelativeLayoutHelper.setNewHeight(mAlertContainer, R.dimen.alert_container_large_height);

        int marginHorizontal = getAlertContainerHorizontalMarginWhenShown();
        RelativeLayoutHelper.setNewMargins(mAlertContainer, marginHorizontal, marginHorizontal, 0, 0);

        int marginTop = getAlertImageViewTopMarginWhenShown();
        RelativeLayoutHelper.setNewMargins(mAlertImageView, 0, 0, marginTop, 0);
        RelativeLayoutHelper.setNewWidth(mAlertImageView, R.dimen.alert_large_width);
        RelativeLayoutHelper.setNewHeight(mAlertImageView, R.dimen.alert_large_height);
        RelativeLayoutHelper.setNewLayout(mAlertImageView,
                false, false, true, false, true, false);

        // The relations are cleared first, so the text's position relative to the image switches
        // between BELOW here and RIGHT_OF in closeAlert.
        RelativeLayoutHelper.clearLayoutRelations(mAlertTextView);
        RelativeLayoutHelper.addLayoutRelation(mAlertTextView, RelativeLayout.BELOW, mAlertImageView.getId());
        RelativeLayoutHelper.setNewLayout(mAlertTextView,
                false, false, false, true, true, false);
        // setPadding takes left, top, right, bottom, so the gap sits above the text when expanded
        // and to its left when collapsed.
        mAlertTextView.setPadding(0, getAlertTextViewPadding(), 0, 0);

        mAlertCloseButtonContainer.setVisibility(View.VISIBLE);

        // The container is enabled only while the panel is expanded; closeAlert disables it again.
        mAlertContainer.setEnabled(true);
    }

    protected void closeAlert() {
        if (!isAlertShown)
            return;

        isAlertShown = false;
        mAlertContainerDarkenBackground.setVisibility(View.GONE);
        // Collapsed state reverses showAlert: small height, no margins, a small image with the
        // text beside it, the dimming layer and close button hidden.
        RelativeLayoutHelper.setNewHeight(mAlertContainer, R.dimen.alert_container_small_height);
        RelativeLayoutHelper.setNewMargins(mAlertContainer, 0, 0, 0, 0);

        RelativeLayoutHelper.setNewMargins(mAlertImageView, 0, 0, 0, 0);
        RelativeLayoutHelper.setNewWidth(mAlertImageView, R.dimen.alert_small_width);
        RelativeLayoutHelper.setNewHeight(mAlertImageView, R.dimen.alert_small_height);
        RelativeLayoutHelper.setNewLayout(mAlertImageView,
                true, false, false, false, false, true);

        RelativeLayoutHelper.clearLayoutRelations(mAlertTextView);
        RelativeLayoutHelper.addLayoutRelation(mAlertTextView, RelativeLayout.RIGHT_OF, mAlertImageView.getId());
        RelativeLayoutHelper.setNewLayout(mAlertTextView,
                false, true, false, false, false, true);
        mAlertTextView.setPadding(getAlertTextViewPadding(), 0, 0, 0);

        mAlertCloseButtonContainer.setVisibility(View.GONE);

        mAlertContainer.setEnabled(false);
    }

    /**
     * getDimensionPixelOffset converts the dimension to whole pixels by truncating it.
     */
    protected int getAlertTextViewPadding() {
        return getResources().getDimensionPixelOffset(R.dimen.rsb_padding_medium);
    }

    protected int getAlertContainerHorizontalMarginWhenShown() {
        return getResources().getDimensionPixelOffset(R.dimen.alert_container_padding);
    }

    protected int getAlertImageViewTopMarginWhenShown() {
        return getResources().getDimensionPixelOffset(R.dimen.bp_margin_large);
    }
}
