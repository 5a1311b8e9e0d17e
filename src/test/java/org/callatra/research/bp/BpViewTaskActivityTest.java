/*
 * Robolectric tests that start the app's task screens through IntentFactory's task intent, with
 * the ResearchStack framework set up by a BpResearchStack subclass whose database only records the
 * encryption keys it is given. nameTask builds a task with one form holding one text question, and
 * start turns it into a running screen. The first test runs the app's startup twice to check that
 * the first screen creates the pin and that a later one unlocks with the same key. The second test
 * fills the form from an earlier TaskResult, edits it, and presses Up.
 */
package org.callatra.research.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.callatra.bridge.researchstack.BpEmptyAppDatabase;
import org.callatra.bridge.researchstack.BpResearchStack;
import org.callatra.research.bp.step.BpFormStep;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.ResearchStack;
import org.researchstack.backbone.StorageAccess;
import org.researchstack.backbone.answerformat.TextAnswerFormat;
import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.storage.database.AppDatabase;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's task screens started as the app starts them, with IntentFactory's intent: storage is
 * unlocked with the app's fixed pin, and the single-step screen (the profile editor's) is left by Up.
 */
@RunWith(RobolectricTestRunner.class)
public class BpViewTaskActivityTest {

    /**
     * The Robolectric application, used to build intents, initialise the framework and query
     * storage.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The task and its form share the identifier "firstName" and the question is
     * "firstNameAnswer", which the prefilled TaskResult in the second test keys on.
     */
    private NavigableOrderedTask nameTask() {
        BpFormStep form = new BpFormStep("firstName", "Your name", null,
                Collections.singletonList(new QuestionStep("firstNameAnswer", "First name", new TextAnswerFormat())));
        return new NavigableOrderedTask("firstName", Collections.singletonList(form));
    }

    /**
     * setup() drives the activity through its start-up lifecycle, so the step layout exists when
     * it is returned; existing is null for a fresh run.
     */
    private <T extends ViewTaskActivity> T start(Class<T> screen, TaskResult existing) {
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(app, screen, nameTask(), existing);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The storage keys the app's database was handed, one a run. */
    private final List<String> storageKeys = new ArrayList<>();

    /** Starts the app's framework as BpMainApplication.onCreate does, storage locked. */
    private void startTheApp() {
        // Each call initialises the framework again with a new database, so calling it twice
        // simulates two separate app starts.
        ResearchStack.init(app, new BpResearchStack(app) {
            @Override
            protected AppDatabase createAppDatabaseImplementation(Context context) {
                return new BpEmptyAppDatabase() {
                    @Override
                    public void setEncryptionKey(String encryptionKey) {
                        // setEncryptionKey only records the key, which lets the test compare the
                        // keys used by two runs.
                        storageKeys.add(encryptionKey);
                    }
                };
            }
        });
    }

    @Test
    public void theFirstRunCreatesTheAppPinAndLaterRunsUnlockWithIt() {
        startTheApp();
        // Before any task screen opens, no pin exists; opening the first screen creates one.
        assertFalse(StorageAccess.getInstance().hasPinCode(app));
        BpViewTaskActivity first = start(BpViewTaskActivity.class, null);
        assertTrue(StorageAccess.getInstance().hasPinCode(app));
        assertNotNull(first.getCurrentStepLayout());

        // After this second initialisation storage is locked again, while the pin from the first
        // run is still stored.
        startTheApp();
        assertFalse(StorageAccess.getInstance().isAuthenticated());
        BpViewTaskActivity later = start(BpViewTaskActivity.class, null);
        assertTrue(StorageAccess.getInstance().isAuthenticated());
        assertNotNull(later.getCurrentStepLayout());
        // The later run opened the same storage, not a new one.
        assertEquals(2, storageKeys.size());
        assertEquals(storageKeys.get(0), storageKeys.get(1));
    }

    @Test
    public void upCancelsTheSingleStepScreenWithoutAResult() {
        // As the profile editor starts it: the form filled in from an earlier result.
        StepResult<Object> name = new StepResult<>(new Step("firstNameAnswer"));
        // The results are nested: the question's StepResult goes inside the form's StepResult
        // under "firstNameAnswer", and the form's goes into the TaskResult under "firstName",
        // matching nameTask's identifiers.
        name.setResult("Ann");
        StepResult<StepResult> form = new StepResult<>(new Step("firstName"));
        form.setResultForIdentifier("firstNameAnswer", name);
        TaskResult existing = new TaskResult("firstName");
        existing.setStepResultForStepIdentifier("firstName", form);

        BpSingleStepViewTaskActivity activity = start(BpSingleStepViewTaskActivity.class, existing);
        // The question's row is looked up on the form layout by question id, and its R.id.value
        // child is the text field that was filled from the earlier result.
        EditText field = (EditText) ((BpFormStepLayout) activity.getCurrentStepLayout())
                .getFormStepData("firstNameAnswer").view.get().findViewById(R.id.value);
        assertEquals("Ann", field.getText().toString());
        // This edit is never kept, because leaving by Up must discard it.
        field.setText("Bo");

        // android.R.id.home is the Up item in the action bar.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Without a result intent, neither "Ann" nor "Bo" is passed back to the caller.
        assertNull(shadowOf(activity).getResultIntent());
    }
}
