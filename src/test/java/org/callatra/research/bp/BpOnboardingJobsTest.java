/*
 * Robolectric tests that walk the launcher's onboarding flows through BpOnboardingTaskActivity
 * against a study server started before each test and stopped after it. They cover joining with
 * eligibility, quiz, signature and e-mail; e-mail login; re-consent; and the refusals on the way.
 * The helpers tap or fill views and then idle the main looper, so each new step is rendered before
 * the test reads it. next() reports which activity a screen started, and the test builds that
 * activity itself. The server, BpDataProvider and BpPrefs are the state the steps share: mails,
 * consent and saved answers.
 */
package org.callatra.research.bp;

import static org.callatra.research.bp.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.researchstack.backbone.onboarding.OnboardingTaskType;
import org.researchstack.backbone.result.TaskResult;
import org.callatra.bridge.researchstack.BpOnboardingManager;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.research.bp.step.BpConsentQuizFailedStepLayout;
import org.callatra.research.bp.step.consent.BpConsentEligibilityStepLayout;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.studyserver.StudyServer;

/** The onboarding jobs from the launcher: joining with consent, login by e-mail, re-consent. */
@RunWith(RobolectricTestRunner.class)
public class BpOnboardingJobsTest {

    /**
     * One address for every test: it registers, logs in, and is the key for reading the server's
     * mail with getMail.
     */
    private static final String EMAIL = "joiner@example.org";

    /**
     * A fresh server per test from setUp, so mail counts such as the size checks of 2 start from
     * the test's own sends.
     */
    private StudyServer server;

    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }


    /**
     * The Intent the activity launched next, as reported by AppTestSupport.nextStarted; the tests
     * read its component class to see where a screen navigated.
     */
    private static Intent next(Activity activity) throws InterruptedException {
        return AppTestSupport.nextStarted(activity);
    }

    private static BpOnboardingTaskActivity task(Intent intent) {
        // Checks the destination before building it, so a wrong screen fails as a class-name
        // mismatch rather than as a missing view later on. setup() runs the activity through
        // create, start and resume.
        assertEquals(BpOnboardingTaskActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BpOnboardingTaskActivity.class, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted, such as the step change, before the test looks at
        // the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects every view in the window whose text contains the label; Android matches it
        // case-insensitively.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The last match in traversal order is tapped, because a label such as "Next" or "True"
        // can match more than one view. No match makes get(-1) throw.
        found.get(found.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the current card of the consent overview, the card at this place. */
    private static void overview(Activity activity, int section) {
        ((ViewGroup) activity.findViewById(R.id.bp_consent_overview_sections)).getChildAt(2 * section).performClick();
        // The card for section n is child 2n of the sections layout, so section 3 is child 6 and
        // odd children are skipped. Idling afterwards lets the opened step show.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Activity activity, int id) {
        // Reads the view's current text; it fails if the id is missing or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Agrees to the consent document, signed with this name. */
    private static void sign(Activity activity, String name) {
        // The largest scroll is the content's bottom minus the view's height. For example, 2000 −
        // 800 scrolls to 1200, which puts the end of the document in view before the name,
        // checkbox and Agree are filled in.
        ScrollView document = activity.findViewById(R.id.bp_consent_document_scrollview);
        document.scrollTo(0, document.getChildAt(0).getBottom() - document.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        type(activity, R.id.bp_consent_document_name_edittext, name);
        ((CheckBox) activity.findViewById(R.id.consent_checkbox)).setChecked(true);
        click(activity, R.id.bp_consent_document_button_agree);
    }

    /** Reads the consent's pages, each counted among them. */
    private static void readConsentSections(Activity activity) {
        // The consent has five pages. The progress text is checked as "1 of 5" through "5 of 5"
        // before each Next.
        for (int i = 1; i <= 5; i++) {
            assertEquals(i + " of 5", title(activity, R.id.bp_step_progress_textview));
            click(activity, R.id.bp_button_next);
        }
    }

    /** Opens joining from the launcher and answers the eligibility form after the first overview. */
    private static BpOnboardingTaskActivity joinAndAnswerEligibility(String age, String country) throws Exception {
        // The launcher screen; its join button starts the onboarding task.
        BpOverviewActivity overview = Robolectric.buildActivity(BpOverviewActivity.class).setup().get();
        click(overview, R.id.bp_overview_join_button);
        BpOnboardingTaskActivity joining = task(next(overview));
        // Section 0 of the overview is the eligibility form that the following lines fill in.
        overview(joining, 0);
        type(joining, R.id.bp_eligibility_edit_text, age);
        type(joining, R.id.bp_country_edit_text, country);
        ((CheckBox) joining.findViewById(R.id.eligibility_checkbox)).setChecked(true);
        // Next submits the form; what follows depends on the age, as the two callers show with 30
        // and 17.
        click(joining, R.id.bp_button_next);
        return joining;
    }

    private BpAuthManagementActivity openMailedLink() {
        // Opens the sign-in link the server mailed to EMAIL and returns the screen that handles
        // it.
        return AppTestSupport.openTheMailedLink(server, EMAIL);
    }

    @Test
    public void joiningTakesConsentAndTheMailedLinkSignsIn() throws Exception {
        // Age 30 in the United States passes eligibility and continues to the consent pages.
        BpOnboardingTaskActivity joining = joinAndAnswerEligibility("30", "United States");
        readConsentSections(joining);
        // Section 1 holds the quiz: four True answers, then sex, height 170 and weight 65, then
        // two skipped forms and the sleep-study page.
        overview(joining, 1);
        for (int i = 0; i < 4; i++) {
            click(joining, "True");
            click(joining, "Next");
        }
        click(joining, "Female");
        click(joining, "Next");
        for (String answer : new String[] {"170", "65"}) {
            type(joining, R.id.value, answer);
            click(joining, "Next");
        }
        click(joining, R.id.rsb_form_step_skip);
        click(joining, R.id.rsb_form_step_skip);
        assertEquals("The sleep study", title(joining, R.id.bp_instruction_title));
        click(joining, R.id.button_go_forward);
        click(joining, R.id.button_top);
        overview(joining, 2);
        sign(joining, "Pat Doe");
        overview(joining, 3);
        type(joining, R.id.value, EMAIL);
        click(joining, "Next");
        // await polls a supplier until it is non-null, so null means "not yet". Here it waits for
        // the registration mail to arrive.
        await(() -> server.getMail(EMAIL).isEmpty() ? null : true);
        await(() -> joining.findViewById(R.id.bp_email_text) != null ? true : null);
        assertEquals(EMAIL, title(joining, R.id.bp_email_text));

        // The mailed link signs the user in and leads to the main screen; the consent signed while
        // joining counts as the latest one.
        assertEquals(BpMainActivity.class.getName(), next(openMailedLink()).getComponent().getClassName());
        assertTrue(BpDataProvider.getInstance().hasSignedMostRecentRequiredConsent());
        // signed in, the launcher opens the main screen
        BpOverviewActivity overview = Robolectric.buildActivity(BpOverviewActivity.class).setup().get();
        assertEquals(BpMainActivity.class.getName(), next(overview).getComponent().getClassName());
        assertEquals(Boolean.FALSE, BpPrefs.getInstance().getUsersSleepStudyOptInStatus());
        String group = BpPrefs.getInstance().getUsersInterventionGroup();
        // The group is one of three kinds followed by an order, for example "MENTAL_B_A".
        assertTrue(group.matches("(BREATHING|MENTAL|HYBRID)_(A_B|B_A)"));

        // The main screen hands the joining answers on: the profile, with the opt-ins and group, is uploaded.
        Robolectric.buildActivity(BpMainActivity.class).setup();
        // Building the main screen sends the uploaded profile. The test waits until it holds the
        // group, the height 170 and "Female".
        AppTestSupport.awaitUpload(server, "interventionGroup", group, "170", "Female");
    }

    @Test
    public void loginMailsALinkThatSignsIn() throws Exception {
        // The account exists before login, so the login screen can show its address.
        AppTestSupport.join(app, EMAIL);

        BpOverviewActivity overview = Robolectric.buildActivity(BpOverviewActivity.class).setup().get();
        click(overview, R.id.bp_overview_sign_in_button);
        BpOnboardingTaskActivity login = task(next(overview));
        // Login opens with the joined address already filled in. Changing it and submitting the
        // same address sends the login mail.
        assertEquals(EMAIL, title(login, R.id.bp_email_text));
        click(login, R.id.bp_email_login_change_email);
        type(login, R.id.value, EMAIL);
        click(login, R.id.rsb_form_step_next);
        // Two mails, one from joining and one from login. The second carries a "startSession"
        // link.
        await(() -> server.getMail(EMAIL).size() == 2 ? true : null);
        await(() -> EMAIL.equals(title(login, R.id.bp_email_text)) ? true : null);
        assertTrue(server.getMail(EMAIL).get(1).contains("startSession"));

        assertEquals(BpMainActivity.class.getName(), next(openMailedLink()).getComponent().getClassName());
    }

    @Test
    public void aConsentTheServerStillNeedsIsSignedAgainFromTheLauncher() throws Exception {
        BpDataProvider dataProvider = BpDataProvider.getInstance();
        // Signing up with no consent, then following the link, leaves a signed-in user whose
        // required consent is unsigned.
        dataProvider.signUp(app, EMAIL, EMAIL, null).toBlocking().single();
        next(openMailedLink());

        BpOverviewActivity overview = Robolectric.buildActivity(BpOverviewActivity.class).setup().get();
        // With that consent missing, the launcher sends the user to the re-consent screen instead
        // of the main screen.
        assertEquals(BpOverviewReconsentActivity.class.getName(), next(overview).getComponent().getClassName());
        // A re-consent screen built directly, and the task it starts next is the re-consent flow.
        BpOverviewReconsentActivity probe = Robolectric.buildActivity(BpOverviewReconsentActivity.class).setup().get();
        BpOnboardingTaskActivity reconsent = task(next(probe));

        click(reconsent, R.id.button_go_forward);
        readConsentSections(reconsent);
        overview(reconsent, 2);
        sign(reconsent, "Pat Doe");
        overview(reconsent, 3);
        // Waits until the data provider sees the new signature as the most recent required
        // consent.
        await(() -> dataProvider.hasSignedMostRecentRequiredConsent() ? true : null);
        assertEquals("Thank you for updating your consent.", title(reconsent, R.id.bp_instruction_text));
        click(reconsent, R.id.button_go_forward);
        // Finishing re-consent returns to the launcher.
        assertEquals(BpOverviewActivity.class.getName(), next(reconsent).getComponent().getClassName());

        // With the consent now signed, the re-consent screen goes straight on to the main screen.
        BpOverviewReconsentActivity again = Robolectric.buildActivity(BpOverviewReconsentActivity.class).setup().get();
        assertEquals(BpMainActivity.class.getName(), next(again).getComponent().getClassName());
    }

    /** The launcher with joining left at a step: a saved onboarding result holding this answer. */
    private BpOnboardingTaskActivity resumeJoining(String answerId, Object answer) throws Exception {
        // A saved registration result that looks like joining already underway: age 30, English
        // understood, every quiz answer true, and one extra answer that decides where joining
        // resumes.
        TaskResult saved = new TaskResult(OnboardingTaskType.REGISTRATION.toString());
        AppTestSupport.put(saved, "age", 30);
        AppTestSupport.put(saved, BpConsentEligibilityStepLayout.UNDERSTAND_ENGLISH_RESULT_ID, true);
        for (String quizAnswer : BpConsentQuizFailedStepLayout.QUIZ_ANSWER_RESULT_ID_ARRAY) {
            AppTestSupport.put(saved, quizAnswer, true);
        }
        AppTestSupport.put(saved, answerId, answer);
        BpPrefs.getInstance().setOnboardingTaskResult(saved);
        // Saved in BpPrefs and then opened from the launcher, so the onboarding task starts from
        // the saved answers.
        return task(next(Robolectric.buildActivity(BpOverviewActivity.class).setup().get()));
    }

    @Test
    public void underEighteenTheEligibilityLeadsToTheIneligibleScreenAndBack() throws Exception {
        // At 17 the same form leads to the ineligible screen whatever the country.
        BpOnboardingTaskActivity joining = joinAndAnswerEligibility("17", "Canada");

        assertEquals("Sorry, you cannot join", title(joining, R.id.bp_instruction_title));
        click(joining, R.id.button_go_forward);
        // Going back from the ineligible screen shows the age field empty, with no answer kept.
        assertEquals("", ((EditText) joining.findViewById(R.id.bp_eligibility_edit_text)).getText().toString());
    }

    @Test
    public void theConsentIsSignedOnlyWithAFullName() throws Exception {
        // Resumed with the signature step marked, so the overview's section 2 opens the document
        // to sign.
        BpOnboardingTaskActivity joining = resumeJoining(BpOnboardingManager.CONSENT_OVERVIEW_SIGNATURE_STEP_ID, true);
        overview(joining, 2);
        // A single name is refused with an alert, and no consent is stored locally.
        sign(joining, "Pat");
        assertEquals(app.getString(R.string.bp_enter_your_name_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertNull(BpDataProvider.getInstance().loadLocalConsent(app));
        // A full name typed in capitals signs it.
        sign(joining, "PAT DOE");
        // After "PAT DOE" is accepted, a local consent exists.
        assertNotNull(BpDataProvider.getInstance().loadLocalConsent(app));
    }

    @Test
    public void joiningRefusesAnEmailAddressWithoutAnAtSign() throws Exception {
        // Resumed with the register step marked, so section 3 is the e-mail form.
        BpOnboardingTaskActivity joining = resumeJoining(BpOnboardingManager.CONSENT_OVERVIEW_REGISTER_STEP_ID, true);
        overview(joining, 3);
        // An address with no "@" is refused with a toast, and the verification screen does not
        // appear.
        type(joining, R.id.value, "joiner.example.org");
        click(joining, "Next");
        assertEquals(app.getString(org.researchstack.backbone.R.string.rsb_invalid_answer_email),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(joining.findViewById(R.id.bp_email_text));
    }

    @Test
    public void resumedAtTheEmailVerificationItsHelpSendsTheLinkAgain() throws Exception {
        // The account is created first, so the link can be mailed again for a known address.
        BpDataProvider.getInstance().signUp(app, EMAIL, EMAIL, null).toBlocking().single();
        // A saved e-mail answer resumes joining at the verification screen showing that address.
        BpOnboardingTaskActivity joining = resumeJoining(BpOnboardingManager.CONSENT_EMAIL_RESULT_ID, EMAIL);
        assertEquals(EMAIL, title(joining, R.id.bp_email_text));

        click(joining, R.id.bp_email_verification_help_button);
        Spanned help = (Spanned) ((TextView) joining.findViewById(R.id.bp_instruction_text)).getText();
        // Finds where the link text starts in the help text, and the span found there is the
        // clickable link.
        int at = help.toString().indexOf(app.getString(R.string.bp_verification_email_link));
        help.getSpans(at, at, ClickableSpan.class)[0].onClick(null);
        // Clicking the link sends a second mail to the same address.
        await(() -> server.getMail(EMAIL).size() == 2 ? true : null);
    }
}
