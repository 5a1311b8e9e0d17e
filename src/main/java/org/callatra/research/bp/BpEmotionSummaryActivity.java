/*
 * Fills in the emotion insight summary screen on top of the body-map summary base class, using the
 * title, subtext and text views declared there. There are four quadrants: positive or negative,
 * each either activated or not. Each quadrant has a coloured container, a title, a day-count text
 * and an icon. refreshUiWithAppData draws the unlocked state with full colours and per-quadrant
 * day counts. showLockedViewState draws faded colours, hides the counts and shows the icons. Both
 * methods set the same quadrant properties, so either state can replace the other.
 */
package org.callatra.research.bp;

import android.content.res.Resources;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.callatra.bridge.researchstack.BpAppDataManager;

public class BpEmotionSummaryActivity extends BpBodyMapSummaryActivity {
    private TextView positiveActivatedTitle;
    private TextView negativeActivatedTitle;
    private TextView positiveNotActivatedTitle;
    private TextView negativeNotActivatedTitle;
    private TextView positiveActivatedText;
    private TextView negativeActivatedText;
    private TextView positiveNotActivatedText;
    private TextView negativeNotActivatedText;
    private ImageView positiveActivatedIcon;
    private ImageView negativeActivatedIcon;
    private ImageView positiveNotActivatedIcon;
    private ImageView negativeNotActivatedIcon;

    /**
     * Runs the base setup before touching title, which is declared in the base class. It then
     * caches the twelve quadrant views (four titles, four texts and four icons) from the layout
     * named by getContentRes.
     */
    @Override
    protected void commonInit() {
        super.commonInit();

        title.setText(getString(R.string.bp_insight_emotion_title));

        positiveActivatedTitle = (TextView) findViewById(R.id.bp_positive_activated_title);
        negativeActivatedTitle = (TextView) findViewById(R.id.bp_negative_activated_title);
        positiveNotActivatedTitle = (TextView) findViewById(R.id.bp_positive_notactivated_title);
        negativeNotActivatedTitle = (TextView) findViewById(R.id.bp_negative_notactivated_title);
        positiveActivatedText = (TextView) findViewById(R.id.bp_positive_activated_text);
        negativeActivatedText = (TextView) findViewById(R.id.bp_negative_activated_text);
        positiveNotActivatedText = (TextView) findViewById(R.id.bp_positive_notactivated_text);
        negativeNotActivatedText = (TextView) findViewById(R.id.bp_negative_notactivated_text);
        positiveActivatedIcon = (ImageView) findViewById(R.id.bp_positive_activated_icon);
        negativeActivatedIcon = (ImageView) findViewById(R.id.bp_negative_activated_icon);
        positiveNotActivatedIcon = (ImageView) findViewById(R.id.bp_positive_notactivated_icon);
        negativeNotActivatedIcon = (ImageView) findViewById(R.id.bp_negative_notactivated_icon);
    }

    @Override
    protected void refreshUiWithAppData(BpAppDataManager.AppData appData) {
        Resources res = getResources();

        subtext.setText(getString(R.string.bp_insight_congrats));
        text.setText(getString(R.string.bp_insight_emotion_unlocked));

        // The unlocked state uses the full colours. showLockedViewState gives the same containers
        // the matching colour resources with the 26 suffix.
        findViewById(R.id.bp_positive_activated_container).setBackgroundColor(res.getColor(R.color.dullOrange));
        findViewById(R.id.bp_negative_activated_container).setBackgroundColor(res.getColor(R.color.tomato));
        findViewById(R.id.bp_positive_notactivated_container).setBackgroundColor(res.getColor(R.color.purplish));
        findViewById(R.id.bp_negative_notactivated_container).setBackgroundColor(res.getColor(R.color.denim));

        // Titles are white here and greyish brown in the locked state, to contrast with each
        // state's container colours.
        positiveActivatedTitle.setTextColor(res.getColor(R.color.white));
        negativeActivatedTitle.setTextColor(res.getColor(R.color.white));
        positiveNotActivatedTitle.setTextColor(res.getColor(R.color.white));
        negativeNotActivatedTitle.setTextColor(res.getColor(R.color.white));

        positiveActivatedText.setVisibility(View.VISIBLE);
        // The count is passed twice: first to choose the plural form, then as the format argument.
        // For example, a count of 1 picks the singular wording and prints 1.
        positiveActivatedText.setText(
                res.getQuantityString(
                        R.plurals.bp_insight_emotion_days,
                        appData.feelingGridCountData.positiveActivatedCount,
                        appData.feelingGridCountData.positiveActivatedCount
                )
        );

        positiveNotActivatedText.setVisibility(View.VISIBLE);
        positiveNotActivatedText.setText(
                res.getQuantityString(
                        R.plurals.bp_insight_emotion_days,
                        appData.feelingGridCountData.positiveNotActivatedCount,
                        appData.feelingGridCountData.positiveNotActivatedCount
                )
        );

        negativeActivatedText.setVisibility(View.VISIBLE);
        negativeActivatedText.setText(
                res.getQuantityString(
                        R.plurals.bp_insight_emotion_days,
                        appData.feelingGridCountData.negativeActivatedCount,
                        appData.feelingGridCountData.negativeActivatedCount
                )
        );

        negativeNotActivatedText.setVisibility(View.VISIBLE);
        negativeNotActivatedText.setText(
                res.getQuantityString(
                        R.plurals.bp_insight_emotion_days,
                        appData.feelingGridCountData.negativeNotActivatedCount,
                        appData.feelingGridCountData.negativeNotActivatedCount
                )
        );

        // Icons are hidden here and shown in the locked state, so the count text and the icon swap
        // places between the two states.
        positiveActivatedIcon.setVisibility(View.GONE);
        negativeActivatedIcon.setVisibility(View.GONE);
        positiveNotActivatedIcon.setVisibility(View.GONE);
        negativeNotActivatedIcon.setVisibility(View.GONE);
    }

    @Override
    protected void showLockedViewState(int daysRemaining) {
        Resources res = getResources();

        subtext.setText(getString(R.string.bp_insight_to_complete, daysRemaining));
        text.setText(getString(R.string.bp_insight_emotion_locked_DAYS_REMIANING, daysRemaining));

        findViewById(R.id.bp_positive_activated_container).setBackgroundColor(res.getColor(R.color.dullOrange26));
        findViewById(R.id.bp_negative_activated_container).setBackgroundColor(res.getColor(R.color.tomato26));
        findViewById(R.id.bp_positive_notactivated_container).setBackgroundColor(res.getColor(R.color.purplish26));
        findViewById(R.id.bp_negative_notactivated_container).setBackgroundColor(res.getColor(R.color.denim26));

        positiveActivatedTitle.setTextColor(res.getColor(R.color.greyishBrown));
        negativeActivatedTitle.setTextColor(res.getColor(R.color.greyishBrown));
        positiveNotActivatedTitle.setTextColor(res.getColor(R.color.greyishBrown));
        negativeNotActivatedTitle.setTextColor(res.getColor(R.color.greyishBrown));

        // Hides every count and shows every icon, the reverse of refreshUiWithAppData.
        positiveActivatedText.setVisibility(View.GONE);
        negativeActivatedText.setVisibility(View.GONE);
        positiveNotActivatedText.setVisibility(View.GONE);
        negativeNotActivatedText.setVisibility(View.GONE);

        positiveActivatedIcon.setVisibility(View.VISIBLE);
        negativeActivatedIcon.setVisibility(View.VISIBLE);
        positiveNotActivatedIcon.setVisibility(View.VISIBLE);
        negativeNotActivatedIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Supplies the emotion summary layout, which holds every view id looked up in commonInit.
     */
    @LayoutRes
    @Override
    protected int getContentRes() {
        return R.layout.bp_activity_emotion_summary;
    }
}
