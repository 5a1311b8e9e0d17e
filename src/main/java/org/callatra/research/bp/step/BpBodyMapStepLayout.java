/*
 * Shows a front or back body image, lets the user tap points on it with a cap of 20 set on the
 * view, and on Next writes those points to a JSON log file and saves the step. initialize must run
 * first: it casts the step and binds every view and listener that the other methods then use. Each
 * touch the view reports shows the Redo link, hides the title and text and enables Next, while
 * Redo clears the map and disables Next again. Next hands the touch list to a recorder, and this
 * layout, as its listener, builds the step result in onComplete and passes it to the callbacks
 * given through setCallbacks.
 */
package org.callatra.research.bp.step;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.List;

import org.researchstack.backbone.result.Result;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.logger.DataLoggerManager;
import org.researchstack.backbone.step.active.recorder.JsonArrayDataRecorder;
import org.researchstack.backbone.step.active.recorder.Recorder;
import org.researchstack.backbone.step.active.recorder.RecorderListener;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.ActiveStepLayout;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.views.FixedSubmitBarLayout;
import org.callatra.bridge.researchstack.BpAppDataManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.research.bp.R;
import org.callatra.research.bp.toolbar.BpTaskBehindToolbarManipulator;
import org.callatra.research.bp.view.BpBodyMapView;

/**
 * Meant to be hand functionality and data recording of a body map stage. The recorder data should contain
 * touches in an array with for each touch with x, y object in no guaranteed order and an image height and image width.
 *
 */

public class BpBodyMapStepLayout extends FixedSubmitBarLayout implements StepLayout, RecorderListener,
        BpTaskBehindToolbarManipulator {

    /**
     * The step cast in initialize; its isFront picks the image and its identifier names both the
     * recorder and the results.
     */
    protected Step bpBodyMapStep;
    /**
     * Set by setCallbacks; it must be set before Next or Back is used, since both paths call
     * onSaveStep on it.
     */
    protected StepCallbacks callbacks;
    protected BpBodyMapView bodyMapView;
    protected TextView titleTextView;
    protected TextView textTextView;
    protected Button nextButton;
    protected Button backButton;
    protected Button redoButton;
    protected LinearLayout textContainer;


    public BpBodyMapStepLayout(Context context) {
        super(context);
    }

    public BpBodyMapStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpBodyMapStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpBodyMapStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Shows the female image at once, then replaces it once the profile manager is ready, choosing
     * the male images only when the profile field "sex" equals "male" ignoring case. A null value
     * or any other value, for example "Female" or "Other", keeps the female image. The listener
     * may run after this method returns, so the image can change after the layout is shown.
     */
    private void refreshBodyMapImage() {
        if (bpBodyMapStep.isFront) {
            bodyMapView.setImageResource(R.drawable.bp_body_map_female_front);
        } else {
            bodyMapView.setImageResource(R.drawable.bp_body_map_female_back);
        }
        BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider.ProfileManagerInitializationListener) bpProfileManager -> {
            String sex = bpProfileManager.getProfileFieldAsString(getContext(), "sex");
            boolean isMale = false;
            if (sex != null && sex.toLowerCase().equals("Male".toLowerCase())) {
                isMale = true;
            }
            if (isMale) {
                if (bpBodyMapStep.isFront) {
                    bodyMapView.setImageResource(R.drawable.bp_body_map_male_front);
                } else {
                    bodyMapView.setImageResource(R.drawable.bp_body_map_male_back);
                }
            } else {
                if (bpBodyMapStep.isFront) {
                    bodyMapView.setImageResource(R.drawable.bp_body_map_female_front);
                } else {
                    bodyMapView.setImageResource(R.drawable.bp_body_map_female_back);
                }
            }
        });
    }

    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result) {
        // Only this class's nested Step carries isFront, so any other step type is rejected before
        // the cast.
        if (!(step instanceof BpBodyMapStepLayout.Step)) {
            throw new IllegalStateException("BpBodyMapStepLayout only works with BpBodyMapStepLayout.Step");
        }

        this.bpBodyMapStep = (BpBodyMapStepLayout.Step)step;
        //noinspection ConstantConditions
        textContainer = (LinearLayout)findViewById(R.id.bp_text_container);
        // The text container is only ever made visible here; the title and text views below then
        // hide one by one when their text is null.
        if (step.getTitle() != null || step.getText() != null) {
            textContainer.setVisibility(View.VISIBLE);
        }

        //noinspection ConstantConditions
        titleTextView = (TextView)findViewById(R.id.bp_body_map_title);
        titleTextView.setText(step.getTitle());
        titleTextView.setVisibility( step.getTitle() == null? View.GONE: View.VISIBLE);

        textTextView = (TextView) findViewById(R.id.bp_body_map_text);
        textTextView.setText(step.getText());
        textTextView.setVisibility( step.getText() == null? View.GONE: View.VISIBLE);

        //noinspection ConstantConditions
        bodyMapView = (BpBodyMapView)findViewById(R.id.bp_body_map_view);
        bodyMapView.setMaxTouches(20); //TODO verify this number
        bodyMapView.setTouchColor(ResourcesCompat.getColor(getResources(), R.color.bodyMapRed, null));
        // Each touch enables Next through onTouchAddedToBodyMap, and reaching the cap opens the
        // redo dialog instead.
        bodyMapView.setOnTouchAddedListener(new BpBodyMapView.OnTouchAddedListener() {
            @Override
            public void onTouchAdded() {
                onTouchAddedToBodyMap();
            }

            @Override
            public void onTouchMaxReached() {
                showMaxTouchesReached();
            }
        });

        refreshBodyMapImage();

        backButton = (Button) findViewById(R.id.bp_submit_bar_back);
        backButton.setText(R.string.rsb_AX_BUTTON_BACK);
        // Back saves with ACTION_PREV through isBackEventConsumed; the boolean it returns is
        // ignored here.
        backButton.setOnClickListener((v) -> {
            isBackEventConsumed();
        });

        nextButton = (Button) findViewById(R.id.bp_submit_bar_next);
        nextButton.setText(R.string.rsb_BUTTON_NEXT);
        nextButton.setOnClickListener(v -> onNextClicked());
        // Next stays disabled until the first touch is added, so the step cannot be saved with an
        // empty map.
        setNextButtonEnabled(false);

        View skipButton = findViewById(R.id.bp_submit_bar_skip);
        skipButton.setVisibility(View.GONE);

        redoButton = (Button) findViewById(R.id.bp_button_redo);
        String buttonText = getResources().getString(R.string.bp_redo);
        SpannableString spanString = new SpannableString(buttonText);
        // The underline covers the whole string, index 0 to its length, so the Redo button reads
        // as a link.
        spanString.setSpan(new UnderlineSpan(), 0, buttonText.length(), 0);
        redoButton.setText(spanString);
        redoButton.setOnClickListener(this::onRedoClicked);
    }

    /**
     * A disabled Next is dimmed to 25% opacity; the alpha is only visual, and setEnabled is what
     * actually blocks clicks.
     */
    private void setNextButtonEnabled(boolean isEnabled) {
        if (isEnabled) {
            nextButton.setAlpha(1);
        }
        else
        {
            nextButton.setAlpha(0.25f);
        }
        nextButton.setEnabled(isEnabled);
    }

    /**
     * Runs for each touch, so repeated calls just reapply the same state.
     */
    protected void onTouchAddedToBodyMap() {
        redoButton.setVisibility(View.VISIBLE);
        titleTextView.setVisibility(View.GONE);
        textTextView.setVisibility(View.GONE);
        setNextButtonEnabled(true);
    }

    /**
     * v is never read, which lets the max-touches dialog pass null. Only the map and Next are
     * reset; the Redo link stays visible and the title and text stay hidden.
     */
    protected void onRedoClicked(View v) {
        bodyMapView.clear();
        setNextButtonEnabled(false);
    }

    protected void showMaxTouchesReached()
    {
        // The positive button, labelled with the "no" string, has no listener and only dismisses
        // the dialog; the negative Redo button clears all touches.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.bp_error)
                .setMessage(R.string.bp_max_touches_reached)
                .setPositiveButton(R.string.rsb_no, null)
                .setNegativeButton(R.string.bp_redo, (dialogInterface, i) -> onRedoClicked(null))
                .create().show();
    }

    /**
     * The recorder is started and stopped back to back on the calling thread; its result reaches
     * onComplete through the listener set here, and that is where the step is saved.
     */
    protected void onNextClicked() {
        // Initialized before the recorder begins its JSON logging in start.
        DataLoggerManager.initialize(getContext());
        // Captured here, so the recorder writes the points present at the moment Next was pressed.
        List<PointF> touchPoints = bodyMapView.getTouchPointList();
        File outputDirectory = ActiveStepLayout.getOutputDirectory(getContext());
        JsonArrayDataRecorder recorder = new JsonArrayDataRecorder(bpBodyMapStep.getIdentifier(), bpBodyMapStep, outputDirectory) {
            @Override
            public void start(Context context) {
                startJsonDataLogging();
                // One object is reused for every touch: addProperty replaces the previous x and y,
                // so each write is given the image size plus the current touch's coordinates. With
                // no touches, only logging is started and nothing is written.
                JsonObject jsonObject = new JsonObject();
                int imageWidth = bodyMapView.getWidth();
                int imageHeight = bodyMapView.getHeight();
                jsonObject.addProperty("imageWidth", imageWidth);
                jsonObject.addProperty("imageHeight", imageHeight);
                for (PointF pointF : touchPoints)
                {
                    jsonObject.addProperty("x", pointF.x);
                    jsonObject.addProperty("y", pointF.y);
                    writeJsonObjectToFile(jsonObject);
                }
            }

            @Override
            public void stop() {
                stopJsonDataLogging();
            }
        };
        recorder.setRecorderListener(this);
        recorder.start(getContext());
        recorder.stop();
    }


    @Override
    public void onComplete(Recorder recorder, Result result) {
        // The result holds two children: the recorder's result under the recorder identifier, and
        // a JSON summary under the step identifier plus "BodyMap", so a step named "frontPain"
        // gives "frontPainBodyMap".
        StepResult bpStepResult = new StepResult(bpBodyMapStep);
        bpStepResult.setResultForIdentifier(recorder.getIdentifier(), result);

        int width = bodyMapView.getWidth();
        int height = bodyMapView.getHeight();
        // Taken at completion time rather than when touching began, and passed as the summary's
        // start time.
        long startTime = System.currentTimeMillis();
        // The size and points are read from the view again here, not from the recorder's file.
        String jsonString = BpAppDataManager.BodyMapData.toJson(startTime, width, height, bodyMapView.getTouchPointList(), new BpTaskFactory().getGson());
        String identifier = bpBodyMapStep.getIdentifier() + "BodyMap";
        StepResult<org.researchstack.backbone.step.Step> bodyMapStepResult
                = new StepResult<>(new org.researchstack.backbone.step.Step(identifier));
        bodyMapStepResult.setResult(jsonString);
        bpStepResult.setResultForIdentifier(identifier, bodyMapStepResult);

        // ACTION_NEXT moves the task forward with the combined result.
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, bpBodyMapStep,
                bpStepResult);
    }

    @Override
    public void onFail(Recorder recorder, Throwable exception) {

    }

    @Override
    public boolean isBackEventConsumed() {
        // Leaves with a null result for this step, and returning false leaves the back event
        // unconsumed.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, bpBodyMapStep, null);
        return false;
    }

    @Override
    public int getContentResourceId()
    {
        return R.layout.bp_step_layout_body_map;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    @Override
    public View getLayout()
    {
        return this;
    }

    @Nullable
    @Override
    public Context getBroadcastContext() {
        return this.getContext();
    }

    @Override
    public boolean bpToolbarStepLayoutBehind() {
        return false;
    }

    @Override
    public int getContentContainerLayoutId() {
        return R.id.bp_step_layout_container;
    }

    @Override
    public int getFixedSubmitBarLayoutId() {
        return R.layout.bp_step_layout_container;
    }

    /**
     * Read from survey JSON; isFront is a Boolean, so a missing key leaves it null.
     */
    public static class SurveyItem extends org.researchstack.backbone.model.survey.SurveyItem {

        @SerializedName("isFront")
        public Boolean isFront;

        protected SurveyItem() {

        }

    }


    public static class Step extends org.researchstack.backbone.step.Step {

        public boolean isFront;

        public Step() {}

        /**
         * Copies identifier, title and text; a null or false isFront both give a back-view step.
         */
        public Step(BpBodyMapStepLayout.SurveyItem item) {
            super(item.identifier, item.title);

            setText(item.text);

            if (item.isFront != null && item.isFront) {
                isFront = true;
            }

        }

        @Override
        public Class getStepLayoutClass() {
            return BpBodyMapStepLayout.class;
        }
    }
}
