/*
 * Shows a consent document as HTML and, depending on the step's signNow flag, either collects a
 * typed full-name signature or lets the participant continue after reading. initialize must run
 * first: it validates the step, finds every view, wires the listeners and fills in the text, and
 * the click handlers, the scroll listener and isFormValid all read the view fields it sets. Typing
 * and the checkbox re-run isFormValid to turn the agree button on or off. Agreeing renders the
 * name field to a PNG, stores it with the name in the local consent record and passes a nested
 * StepResult to the callbacks. Closing, disagreeing and continuing also end in
 * callbacks.onSaveStep.
 */
package org.callatra.research.bp.step.consent;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.researchstack.backbone.DataProvider;
import org.researchstack.backbone.ResourceManager;
import org.researchstack.backbone.ResourcePathManager;
import org.researchstack.backbone.model.ConsentSignatureBody;
import org.researchstack.backbone.model.User;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.ui.adapter.TextWatcherAdapter;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.views.FixedSubmitBarLayout;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpInstructionSurveyItem;
import org.callatra.research.bp.toolbar.BpTaskHideToolbarManipulator;
import org.callatra.research.bp.view.BpConsentDocumentScrollView;

/**
 * Step layout that accepts only BpConsentDocumentStepLayout.Step and asks the toolbar manipulator
 * to hide the toolbar.
 */
@SuppressWarnings("unused")
public class BpConsentDocumentStepLayout extends FixedSubmitBarLayout implements StepLayout, BpTaskHideToolbarManipulator {
    //-------BasicSystem
    public static InputFilter EMOJI_FILTER = new InputFilter() {
        // If any character in the inserted chunk is a surrogate, such as half of an emoji outside
        // the basic plane, or an other-symbol, the filter returns "" and the whole insertion is
        // dropped. Returning null keeps the source unchanged, so pasting "Ann 😀" inserts nothing
        // at all.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int index = start; index < end; index++) {
                int type = Character.getType(source.charAt(index));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    };
    //-------Constants
    private static final int MAX_SIG_LENGTH = 100;
    /**
     * Set by validateStep; every handler passes it back to the callbacks as the step being saved.
     */
    protected Step bpConsentDocStep;
    protected StepCallbacks callbacks;
    /**
     * Copied from the step in initialize. True shows the signature form; false means review-only
     * with a continue button.
     */
    protected boolean signNow;
    protected TextView headerTextView;
    protected TextView titleTextView;
    protected TextView scrollTextView;
    protected TextView textTextView;
    protected EditText nameEditText;
    protected LinearLayout nameContainer;
    protected LinearLayout continueContainer;
    protected Button agreeButton;
    protected Button disagreeButton;
    protected Button continueButton;
    protected CheckBox checkBox;
    protected BpConsentDocumentScrollView scrollView;
    protected TextView consentDocumentTextView;
    //-------Constructor
    public BpConsentDocumentStepLayout(Context context)
    {
        super(context);
    }

    public BpConsentDocumentStepLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BpConsentDocumentStepLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument View constructor exists only from API 21, which is why it carries the
     * target annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BpConsentDocumentStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    //--------
    //-------Basic setting
    protected void validateStep(org.researchstack.backbone.step.Step step)
    {
        // Rejects any other step type before the cast, so later code can read consentDocumentHtml
        // and signNow.
        if (!(step instanceof Step))
        {
            throw new IllegalStateException("BpConsentDocumentStepLayout only works " +
                    "with BpConsentDocumentStepLayout.Step");
        }

        this.bpConsentDocStep = (Step) step;
    }

    @Override
    public boolean isBackEventConsumed()
    {
        // Saves with no result and returns false, so the host still performs its own back
        // navigation after this step is reported.
        this.callbacks.onSaveStep(StepCallbacks.ACTION_PREV, this.bpConsentDocStep, null);
        return false;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    //--------
    //-------Basic UI system
    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result)
    {
        // Must come first, because the signNow copy and the document text below read
        // bpConsentDocStep.
        this.validateStep(step);

        this.signNow = this.bpConsentDocStep.signNow;

        this.headerTextView = (TextView) findViewById(R.id.bp_consent_title);
        this.titleTextView = (TextView) findViewById(R.id.bp_consent_document_title);
        this.titleTextView.setText(step.getTitle());
        this.titleTextView.setVisibility(step.getTitle() == null ? GONE : VISIBLE);

        this.textTextView = (TextView) findViewById(R.id.bp_consent_document_text);
        this.textTextView.setText(step.getText());
        this.textTextView.setVisibility(step.getText() == null ? GONE : VISIBLE);
        this.scrollTextView = (TextView) findViewById(R.id.bp_consent_document_scroll_text);
        this.nameContainer = (LinearLayout) findViewById(R.id.bp_consent_document_name_container);
        this.nameEditText = (EditText) findViewById(R.id.bp_consent_document_name_edittext);
        // Re-checks the form on every edit so the agree button follows the name. The checkbox
        // handler does the same when the box is ticked or cleared.
        this.nameEditText.addTextChangedListener(new TextWatcherAdapter()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (isFormValid())
                {
                    BpConsentDocumentStepLayout.this.setNextButtonEnabled(true);
                }
                else
                {
                    BpConsentDocumentStepLayout.this.setNextButtonEnabled(false);
                }
            }
        });

        this.continueContainer = (LinearLayout)findViewById(R.id.bp_consent_document_continue_container);
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(MAX_SIG_LENGTH);
        // The emoji filter runs before the 100-character limit, and both apply to typing and to
        // pasting.
        nameEditText.setFilters(new InputFilter[] {EMOJI_FILTER, lengthFilter});

        agreeButton = (Button)findViewById(R.id.bp_consent_document_button_agree);
        agreeButton.setOnClickListener(this:: onAgreeClicked);
        // The agree button starts disabled and at quarter opacity until isFormValid passes.
        this.setNextButtonEnabled(false);

        disagreeButton = (Button)findViewById(R.id.bp_consent_document_button_disagree);
        disagreeButton.setOnClickListener(this:: onDisagreeClicked);

        continueButton = (Button)findViewById(R.id.bp_consent_document_button_continue);
        continueButton.setOnClickListener(this::onContinueClicked);

        checkBox = (CheckBox)findViewById(R.id.consent_checkbox);
        checkBox.setOnClickListener(this::onCheckBoxClicked);



        this.scrollView = (BpConsentDocumentScrollView)findViewById(R.id.bp_consent_document_scrollview);
        // Runs when the scroll view fires its listener. In signing mode the name container grows
        // to its content height. Otherwise the continue container's params get wrap-content height
        // and the scroll view is anchored above it. In both modes the scroll prompt collapses to
        // zero height and is hidden, then the view jumps to the bottom.
        this.scrollView.setScrollListener(()->{
            if(this.signNow){
                RelativeLayout.LayoutParams nameParams =(RelativeLayout.LayoutParams) this.nameContainer.getLayoutParams();
                nameParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                this.nameContainer.setLayoutParams(nameParams);
            }else{
                RelativeLayout.LayoutParams continueParams =(RelativeLayout.LayoutParams) this.continueContainer.getLayoutParams();
                continueParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                RelativeLayout.LayoutParams scrollParams = (RelativeLayout.LayoutParams)this.scrollView.getLayoutParams();
                scrollParams.addRule(RelativeLayout.ABOVE, R.id.bp_consent_document_continue_container);
            }
            RelativeLayout.LayoutParams textParams =(RelativeLayout.LayoutParams) this.scrollTextView.getLayoutParams();
            textParams.height = 0;
            this.scrollTextView.setLayoutParams(textParams);
            this.scrollTextView.setVisibility(INVISIBLE);
            this.scrollView.fullScroll(View.FOCUS_DOWN);
        });

        this.consentDocumentTextView = (TextView)findViewById(R.id.bp_consent_document_textview);
        // Email addresses and phone numbers in the document become links. LinkMovementMethod is
        // what lets taps reach those link spans.
        this.consentDocumentTextView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        this.consentDocumentTextView.setLinkTextColor(
                ResourcesCompat.getColor(
                        this.getResources(),
                        R.color.greenyBlue, null));
        this.consentDocumentTextView.setLinksClickable(true);
        this.consentDocumentTextView.setMovementMethod(LinkMovementMethod.getInstance());

        this.consentDocumentTextView.setText(Html.fromHtml(this.bpConsentDocStep.consentDocumentHtml));

        View closeButton = findViewById(R.id.bp_consent_document_close);
        // Close ends the task without a result.
        closeButton.setOnClickListener((v)->{
            this.callbacks.onSaveStep(StepCallbacks.ACTION_END,
                    this.bpConsentDocStep, null);
        });

        // Review-only mode swaps the header text, hides the title shown earlier and changes the
        // scroll prompt to ask the reader to scroll to continue.
        if(!this.bpConsentDocStep.signNow){
            this.headerTextView.setText(this.getContext().getResources().getText(R.string.bp_review));
            this.titleTextView.setVisibility(GONE);
            this.scrollTextView.setText(this.getContext().getResources().getText(R.string.bp_please_scroll_continue));
        }

    }
    /**
     * A disabled agree button is drawn at 25% opacity and an enabled one at full opacity, so its
     * state is visible.
     */
    private void setNextButtonEnabled(boolean enabled)
    {
        if (enabled) {
            agreeButton.setAlpha(1f);
        } else {
            agreeButton.setAlpha(0.25f);
        }

        agreeButton.setEnabled(enabled);
    }
    //-------Button
    protected void onAgreeClicked(View view)
    {
        // The button is normally disabled while the form is invalid, so this dialog guards any
        // click that still gets through.
        if (!this.isFormValid())
        {
            this.showOkAlertDialog(getResources().getString(R.string.bp_enter_your_name_error));
        }
        else
        {
            this.saveConsentAndMoveToNextStep();
        }
    }
    protected void onDisagreeClicked(View view)
    {
        this.showDisagreeDialog();
    }
    /**
     * Used in review-only mode; it moves on without any consent result.
     */
    protected void onContinueClicked(View view){
        this.callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, this.bpConsentDocStep, null);
    }
    protected void onCheckBoxClicked(View view){
        if (this.isFormValid())
        {
            BpConsentDocumentStepLayout.this.setNextButtonEnabled(true);
        }
        else
        {
            BpConsentDocumentStepLayout.this.setNextButtonEnabled(false);
        }
    }
    //--------
    //-------Basic function
    private void saveConsentAndMoveToNextStep()
    {
        // The same name text goes into the local consent record, into BpPrefs and into the step
        // result.
        String name = this.nameEditText.getText().toString();

        // The signature image is a snapshot of the name field itself, so the field must be laid
        // out with a non-zero size.
        String image = getBase64ImageFromView(this.nameEditText);

        ConsentSignatureBody consent = DataProvider.getInstance().loadLocalConsent(
                this.getContext());

        // An existing local consent record is reused when there is one, keeping any fields not
        // overwritten below; otherwise a new one is started.
        if (consent == null)
        {
            consent = new ConsentSignatureBody();
        }

        // Both the record's birthdate and the birthdate result take this current time.
        Date birthdate = new Date();

        consent.birthdate = birthdate;
        consent.scope = User.DataSharingScope.ALL.getIdentifier();
        consent.name = name;
        BpPrefs.getInstance().setUsersName(name);
        consent.imageData = image;
        consent.imageMimeType = "image/png";

        DataProvider.getInstance().saveLocalConsent(this.getContext(), consent);

        // Nested result keyed by this step. Its children are the name under both RESULT_ID_NAME
        // and "name", the time in epoch milliseconds, and the Base64 PNG.
        StepResult<StepResult> consentResult = new StepResult<>(this.bpConsentDocStep);

        StepResult<String> nameResult = new StepResult<>(new org.researchstack.backbone.step.Step(
                Step.RESULT_ID_NAME));
        nameResult.setResult(name);
        consentResult.setResultForIdentifier(Step.RESULT_ID_NAME, nameResult);

        StepResult<Long> birthdateResult = new StepResult<>(new org.researchstack.backbone.step
                .Step(Step.RESULT_ID_BIRTHDATE));
        birthdateResult.setResult(birthdate.getTime());
        consentResult.setResultForIdentifier(Step.RESULT_ID_BIRTHDATE, birthdateResult);

        StepResult<String> imageResult = new StepResult<>(new org.researchstack.backbone.step
                .Step(Step.RESULT_ID_IMAGE));
        imageResult.setResult(image);
        consentResult.setResultForIdentifier(Step.RESULT_ID_IMAGE, imageResult);

        // The same name again, under the plain identifier "name".
        StepResult<String> nameOnlyResult = new StepResult<>(new org.researchstack.backbone.step
                .Step("name"));
        nameOnlyResult.setResult(name);
        consentResult.setResultForIdentifier("name", nameOnlyResult);

        this.callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, this.bpConsentDocStep,
                consentResult);
    }

    private void showDisagreeDialog()
    {
        // The dialog cannot be cancelled. It closes only through Yes, which ends the task without
        // a result, or through No, which just dismisses it.
        new AlertDialog.Builder(this.getContext())
                .setTitle(R.string.rsb_consent_review_alert_title)
                .setMessage(R.string.bp_consent_review_disagree_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.rsb_BOOL_YES, (d, w) ->{
                    this.callbacks.onSaveStep(StepCallbacks.ACTION_END,
                            this.bpConsentDocStep, null);
                })
                .setNegativeButton(R.string.rsb_BOOL_NO, null)
                .show();
    }
    //--------
    //-------Helper function
    protected boolean isFormValid()
    {
        // Valid only when the checkbox is ticked and the name contains a letter and at least two
        // space-separated parts. "Ada Lovelace" splits into 2 parts and passes, "Ada" gives 1 part
        // and fails, and "12 34" has no letter and fails.
        boolean enabled = false;
        Editable editable = this.nameEditText.getText();
        if (editable != null)
        {
            if (this.checkBox.isChecked()){
                String name = this.nameEditText.getText().toString();
                if (!name.trim().isEmpty() && name.matches(".*\\p{L}.*") && name.split(" ").length >= 2) {
                    enabled = true;
                }
            }
        }
        return enabled;
    }

    protected String getBase64ImageFromView(View view)
    {
        // createBitmap throws if the view's width or height is zero, for example before layout.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap
                .Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The background is painted first, or solid white when there is none, so the text is drawn
        // onto an opaque image.
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
        {
            bgDrawable.draw(canvas);
        }
        else
        {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, out);

        byte[] bytes = out.toByteArray();
        // Base64.DEFAULT breaks the output into lines, so the returned string contains newlines.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
    //--------
    //-------Interface for outside
    @Override
    public int getContentResourceId() {
        // Content layout that is inflated into the container named by getContentContainerLayoutId.
        return R.layout.bp_step_layout_consent_document;
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public int getContentContainerLayoutId() {
        return R.id.bp_step_layout_container;
    }

    @Override
    public int getFixedSubmitBarLayoutId() {
        return R.layout.bp_step_layout_container;
    }

    @Override
    public boolean bpToolbarHide() {
        // Always asks for the toolbar to be hidden on this step.
        return true;
    }

    /**
     * Survey item that the step is built from; it adds only the signNow flag to its parent item.
     */
    public static class SurveyItem extends BpInstructionSurveyItem {
        @SerializedName("signNow")
        public boolean signNow;
    }
    /**
     * Step model that carries the loaded HTML and the signNow flag. The three RESULT_ID constants
     * are the child keys used in the consent result.
     */
    public static class Step extends org.researchstack.backbone.step.Step
    {
        public static final String RESULT_ID_NAME = "ConsentDocName";
        public static final String RESULT_ID_BIRTHDATE = "ConsentDocBirthdate";
        public static final String RESULT_ID_IMAGE = "ConsentDocImage";

        public String consentDocumentHtml;
        public boolean signNow;

        /**
         * Leaves consentDocumentHtml null; only the two-argument constructor loads the document.
         */
        public Step(){

        }

        /**
         * Takes the identifier, title and text from the item and reads the consent HTML through
         * ResourceManager. It throws if no consent resource is available.
         */
        public Step(Context context, SurveyItem addStepItem)
        {
            super(addStepItem.identifier, addStepItem.title);
            this.setText(addStepItem.text);
            ResourcePathManager.Resource consentResource = ResourceManager
                    .getInstance()
                    .getConsentHtml();
            if (consentResource == null)
            {
                throw new IllegalStateException("Consent document resource must be valid for this class " +
                        "to work correctly");
            }

            // The path is built from the resource's type and name, then loaded as a string using
            // the given context.
            String consentPath = ResourceManager.getInstance().generatePath(
                    consentResource.getType(), consentResource.getName());
            this.consentDocumentHtml = ResourceManager.getResourceAsString(context,
                    consentPath);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public Class getStepLayoutClass() {
            // Tells the framework which layout class to create for this step.
            return BpConsentDocumentStepLayout.class;
        }

    }


}
