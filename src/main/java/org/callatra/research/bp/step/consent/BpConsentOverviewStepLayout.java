/*
 * Shows an onboarding overview as a column of cards, one for each section item loaded from a JSON
 * resource, and marks each section as before, at or after a current section. Step is built from a
 * SurveyItem: its constructor checks currentSectionId and sectionsResource, finds the resource
 * through ResourceManager and parses it with Gson into BpOverviewSectionItem entries. initialize
 * then checks the step type, bolds the listed phrases in the intro text, and inflates one card and
 * one spacer per item. It ends by reporting a true result through the callbacks, so setCallbacks
 * must be called before initialize. Clicking the current card saves the step with ACTION_NEXT,
 * which moves on.
 */
package org.callatra.research.bp.step.consent;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.ResourceManager;
import org.researchstack.backbone.ResourcePathManager;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.views.FixedSubmitBarLayout;
import org.researchstack.backbone.utils.ResUtils;
import org.callatra.research.bp.BpOnboardingTaskActivity;
import org.callatra.research.bp.R;
import org.callatra.research.bp.toolbar.BpTaskBehindToolbarManipulator;

/**
 * Creates an onboarding overview of sections.
 * you can pass this step a currentSectionId and a sections resource json.  That will produce a visual analogue
 * of running through a research study's onboarding steps.  Sections before the current one are shown as done,
 * sections after it are grayed out, and clicking the highlighted current section moves on to it.
 *
 * Ex:
 {
 "type": "bpconsentoverview",
 "identifier": "overview",
 "title": "Before you join",
 "text": "Review the plan with study personnel and other team members.",
 "currentSectionId": "consentAgreement",
 "sectionsResource": "bp_sections_resource",
 "textToBold": [
 "Review the plan",
 "required",
 "one time",
 "five additional one-time sections",
 "36 months"
 ]
 },
 */
public class BpConsentOverviewStepLayout extends FixedSubmitBarLayout implements StepLayout, BpOnboardingTaskActivity.BackgroundColorManipulator, BpTaskBehindToolbarManipulator {

    /**
     * Set by validateStep; initialize, the back handler, the click handler and createStepResult
     * all read it, so it must be set before any of them runs.
     */
    protected Step bpConsentOverviewStep;
    protected StepCallbacks callbacks;

    protected TextView titleTextView;
    protected TextView textTextView;
    protected LinearLayout consentSectionContainer;

    public BpConsentOverviewStepLayout(Context context) {
        super(context);
    }

    public BpConsentOverviewStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpConsentOverviewStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public BpConsentOverviewStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Precondition for initialize: any step that is not this class's nested Step throws here,
     * before any view is touched.
     */
    protected void validateStep(org.researchstack.backbone.step.Step step) {
        if (!(step instanceof Step)) {
            throw new IllegalStateException("BpConsentOverviewStepLayout only works with BpConsentOverviewStepLayout.Step");
        }
        this.bpConsentOverviewStep = (Step)step;
    }

    @Override
    public boolean bpToolbarStepLayoutBehind() {
        return true;
    }

    /**
     * Saves the step with -1 as the action and a null result, then always returns false.
     */
    @Override
    public boolean isBackEventConsumed() {
        int direction = -1;
        boolean result = false;
        callbacks.onSaveStep(direction, bpConsentOverviewStep, null);
        return result;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result) {
        validateStep(step);

        titleTextView = (TextView)findViewById(R.id.bp_consent_overview_title);
        titleTextView.setText(step.getTitle());
        // A null title hides the view instead of showing an empty line.
        titleTextView.setVisibility(step.getTitle() == null ? View.GONE : View.VISIBLE);

        textTextView = (TextView) findViewById(R.id.bp_consent_overview_text);
        String text = step.getText();
        textTextView.setVisibility(step.getText() == null ? View.GONE : View.VISIBLE);
        // Bolding runs only when both the text and the phrase list are non-null; otherwise the
        // plain text is set as it is.
        if (step.getText() != null && bpConsentOverviewStep.textToBold != null) {
            SpannableStringBuilder sp = new SpannableStringBuilder(text);
            for (String textToBold : bpConsentOverviewStep.textToBold) {
                // indexOf finds only the first match. For the text "Review the plan with study
                // personnel..." and the phrase "Review the plan", the index is 0 and bold covers
                // characters 0 to 15. A phrase that is not found gives -1 and is skipped, and a
                // later repeat of a phrase stays plain.
                int indexOfText = text.indexOf(textToBold);
                if (indexOfText >= 0) {
                    sp.setSpan(new StyleSpan(Typeface.BOLD), indexOfText,
                            indexOfText + textToBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            textTextView.setText(sp);
        } else {
            textTextView.setText(text);
        }

        consentSectionContainer = (LinearLayout) findViewById(R.id.bp_consent_overview_sections);

        // Becomes true at the current item, so items before it take the done branch and items
        // after it take the disabled branch. If no identifier matches, every item is drawn as
        // done.
        boolean foundCurrentSection = false;

        for (BpOverviewSectionItem sectionItem : bpConsentOverviewStep.sectionItems) {

            boolean currentSection = sectionItem.identifier.equals(bpConsentOverviewStep.currentSectionIdentifier);

            // Inflated with no parent; the LayoutParams given to addView below set its width and
            // height instead.
            View sectionView = layoutInflater.inflate(R.layout.bp_view_consent_overview_section,
                    null);
            TextView titleTextView = (TextView) sectionView.findViewById(R.id.bp_consent_overview_section_title);
            titleTextView.setText(sectionItem.title);
            TextView textTextVew = (TextView) sectionView.findViewById(R.id.bp_consent_overview_section_text);
            textTextVew.setText(sectionItem.text);
            TextView sectionTextView = (TextView) sectionView.findViewById(R.id.bp_consent_overview_section_detail_text);
            sectionTextView.setText(sectionItem.detailText);

            if (currentSection) {
                // Only the current card gets a click listener; done and disabled cards do nothing
                // when tapped.
                sectionView.setOnClickListener(this::onSectionClicked);
                foundCurrentSection = true;
            }

            ImageView sectionImage = (ImageView) sectionView.findViewById(R.id.bp_consent_overview_section_image);
            ImageView checkMarkImage = (ImageView) sectionView.findViewById(R.id.bp_consent_overview_section_check_mark);
            checkMarkImage.setVisibility(View.GONE);

            // The current card gets a white background and all other cards get white80.
            int sectionResId = currentSection ?
                    R.color.white : R.color.white80;
            String drawable = null;

            // Example with sections a, b, c and current b: a hides its text, detail and image and
            // shows the check mark; b keeps its inflated layout and gets no new image; c gets its
            // disableImage.
            if (!currentSection && !foundCurrentSection) {
                // before the current section, done
                drawable = sectionItem.doneImage;
                textTextVew.setVisibility(View.GONE);
                sectionTextView.setVisibility(View.GONE);
                sectionImage.setVisibility(View.GONE);
                checkMarkImage.setVisibility(View.VISIBLE);
            } else if (!currentSection) {
                // after the current section
                drawable = sectionItem.disableImage;
            }

            // setElevation exists only from API 21, so the flattening of non-current cards is
            // skipped on older devices.
            if (!currentSection && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sectionView.setElevation(0f);
            }

            // The current section leaves drawable null, so its image stays as inflated. A done
            // section still loads doneImage into an image view that was hidden above.
            if (drawable != null) {
                sectionImage.setImageResource(ResUtils.getDrawableResourceId(getContext(), drawable));
            }

            // The cast requires the root of bp_view_consent_overview_section to be a CardView.
            int color = ResourcesCompat.getColor(getResources(), sectionResId, null);
            ((CardView)sectionView).setCardBackgroundColor(color);

            consentSectionContainer.addView(sectionView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            //spacer
            int spaceInPixels = getResources().getDimensionPixelOffset(R.dimen.bp_consent_overview_section_space);
            // A spacer of bp_consent_overview_section_space pixels follows every card, including
            // the last one.
            Space space = new Space(getContext());
            consentSectionContainer.addView(space, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, spaceInPixels));
        }
        // Saves a true result with ACTION_NONE as soon as the overview is built, before any card
        // is clicked.
        callbacks.onSaveStep(StepCallbacks.ACTION_NONE, bpConsentOverviewStep, createStepResult());
    }

    protected void onSectionClicked(View view) {
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, bpConsentOverviewStep, createStepResult());
    }

    @Override
    public int getFixedSubmitBarLayoutId() {
        return R.layout.bp_step_layout_container;
    }

    @Override
    public int getContentContainerLayoutId() {
        return R.id.bp_step_layout_container;
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_step_layout_consent_overview;
    }

    /**
     * The result is always true; it records that the overview was shown, not a choice.
     */
    protected StepResult<Boolean> createStepResult() {
        StepResult<Boolean> result = new StepResult<>(bpConsentOverviewStep);
        result.setResult(true);
        return result;
    }

    @Override
    public int onboardingActivityBackgroundColor() {
        return R.color.bpBlue;
    }

    /**
     * Fields read from the step's JSON keys; Step's constructor copies them over and checks them.
     */
    public static class SurveyItem extends org.researchstack.backbone.model.survey.SurveyItem {
        protected SurveyItem() {
        }

        @SerializedName("currentSectionId")
        public String currentSectionId;

        @SerializedName("sectionsResource")
        public String sectionsResource;

        @SerializedName("textToBold")
        public List<String> textToBold;
    }

    /**
     * Built from the SurveyItem. It holds the section list already parsed, so initialize never
     * reads the resource itself.
     */
    public static class Step extends org.researchstack.backbone.step.Step {
        //identifier of the section shown as current
        public String currentSectionIdentifier;
        public List<BpOverviewSectionItem> sectionItems;
        public List<String> textToBold;

        public Step() {
        }

        /**
         * currentSectionIdentifier is assigned before the null check, but the check throws before
         * any partly built Step can be used.
         */
        public Step(Context context, SurveyItem item) {
            super(item.identifier, item.title);
            this.setText(item.text);
            this.currentSectionIdentifier = item.currentSectionId;
            if (item.currentSectionId == null || item.sectionsResource == null) {
                throw new IllegalStateException("BpConsentOverviewStepLayout.SurveyItem needs a non-null currentSectionId and sectionsResource to function properly please add these to the json");
            }
            // The sections resource must have been registered with ResourceManager under this
            // name; a null lookup fails with the message below.
            ResourcePathManager.Resource resource = ResourceManager.getInstance().getResource(item.sectionsResource);
            if (resource == null) {
                throw new IllegalStateException("Could not find resource with name " + item.sectionsResource +
                        " to load in onboarding JSON.  Make sure you add it with ResourceManager.addResource(), so this class knows where to load it from");
            }
            // Builds a path from the registered type and name and reads the whole file as one
            // string for Gson.
            String json = ResourceManager.getResourceAsString(context, ResourceManager.getInstance().generatePath(resource.getType(), resource.getName()));
            // The anonymous TypeToken subclass keeps the generic type
            // ArrayList<BpOverviewSectionItem>, so Gson builds section items and not maps.
            Type listType = new TypeToken<ArrayList<BpOverviewSectionItem>>() {
            }.getType();
            sectionItems = new Gson().fromJson(json, listType);
            // When the JSON has no textToBold, the field stays null, and initialize then skips
            // bolding.
            if (item.textToBold != null) {
                this.textToBold = item.textToBold;
            }
        }

        @Override
        public Class getStepLayoutClass() {
            return BpConsentOverviewStepLayout.class;
        }
    }

    /**
     * One element of the sections JSON array. identifier is compared with currentSectionId, and
     * doneImage and disableImage are drawable resource names resolved by ResUtils.
     */
    public static class BpOverviewSectionItem implements Serializable {
        @SerializedName("identifier")
        public String identifier;

        @SerializedName("title")
        public String title;

        @SerializedName("text")
        public String text;

        @SerializedName("detailText")
        public String detailText;

        @SerializedName("doneImage")
        public String doneImage;

        @SerializedName("disableImage")
        public String disableImage;
    }
}
