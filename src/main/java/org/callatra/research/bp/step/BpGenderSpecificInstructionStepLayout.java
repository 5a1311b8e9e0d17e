/*
 * Shows an instruction screen with the step's own image first. When the step names a male image
 * and the profile's sex field reads "male" in any letter case, it swaps that image in and redraws
 * the screen.
 */
package org.callatra.research.bp.step;

import android.content.Context;
import android.util.AttributeSet;

import com.google.gson.annotations.SerializedName;

import org.researchstack.backbone.result.StepResult;
import org.callatra.bridge.researchstack.BpDataProvider;

/**
 * An instruction screen whose picture follows the participant's sex: the step's image is shown at
 * once, and its male image instead once the profile says "male" (in any letter case).
 */
public class BpGenderSpecificInstructionStepLayout extends BpInstructionStepLayout {
    public BpGenderSpecificInstructionStepLayout(Context context) {
        super(context);
    }

    public BpGenderSpecificInstructionStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpGenderSpecificInstructionStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpGenderSpecificInstructionStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result) {
        super.initialize(step, result);
        // The parameter type is written out in full because the bare name Step inside this class
        // means the nested class. Only that nested type carries maleImage, so any other step keeps
        // its own image.
        String maleImage = step instanceof Step ? ((Step) step).maleImage : null;
        if (maleImage == null) {
            return;
        }
        // The profile is read once its manager is ready; any other sex, or none at all, leaves the
        // step's image in place.
        BpDataProvider.getInstance().waitForManagerInitialization(
                (BpDataProvider.ProfileManagerInitializationListener) profileManager -> {
                    String sex = profileManager.getProfileFieldAsString(getContext(), "sex");
                    if ("male".equalsIgnoreCase(sex)) {
                        // Changes the step object itself; refreshStep then redraws the texts,
                        // colours and image from it.
                        instructionStep.setImage(maleImage);
                        refreshStep();
                    }
                });
    }

    /** An instruction step with a picture for men beside its own. */
    public static class Step extends BpInstructionStep {
        /**
         * Resource name of the drawable shown to men; null keeps the step's own image.
         */
        public String maleImage;

        public Step() {
            super();
        }

        public Step(String identifier, String title, String text) {
            super(identifier, title, text);
        }

        @Override
        public Class getStepLayoutClass() {
            return BpGenderSpecificInstructionStepLayout.class;
        }
    }

    /**
     * Survey item that adds the JSON field maleImage to an instruction screen's fields.
     */
    public static class SurveyItem extends BpInstructionSurveyItem {
        @SerializedName("maleImage")
        public String maleImage;
    }
}
