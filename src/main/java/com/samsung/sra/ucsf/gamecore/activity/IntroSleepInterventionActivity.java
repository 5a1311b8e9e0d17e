/*
 * Runs a sleep introduction as a sequence of screens inside one activity, replacing the fragment
 * in a single container each time an integer step advances. The launch intent chooses the
 * sequence: a 7-day run asks for bedtime, wake time and a survey answer and recaps them before the
 * education pages, while a 16-day run carries preset times in its extras and goes from the cover
 * straight to education. Fragments report back through the IntroTimeCallback methods, which store
 * their input in one IntroSleepInterventionResult and call showNextScreen, the only place the step
 * moves forward. The result, with its log of lifecycle events, is returned to the caller as
 * RESULT_OK after the last screen or as RESULT_CANCELED after a confirmed exit.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.samsung.sra.ucsf.gamecore.Constants;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.callback.IntroTimeCallback;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUp;
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUpOption;
import com.samsung.sra.ucsf.gamecore.data.result.IntroSleepInterventionResult;
import com.samsung.sra.ucsf.gamecore.data.result.IntroTimeResult;
import com.samsung.sra.ucsf.gamecore.data.result.SurveyQuestionResult;
import com.samsung.sra.ucsf.gamecore.data.result.TaskEvent;
import com.samsung.sra.ucsf.gamecore.dialog.ConfirmDialogFragment;
import com.samsung.sra.ucsf.gamecore.fragment.CompletionFragment;
import com.samsung.sra.ucsf.gamecore.fragment.CoverFragment2;
import com.samsung.sra.ucsf.gamecore.fragment.InterventionFollowUpFragment3;
import com.samsung.sra.ucsf.gamecore.fragment.InterventionSleepIntroFragment;
import com.samsung.sra.ucsf.gamecore.fragment.RecapFragment;
import com.samsung.sra.ucsf.gamecore.fragment.SleepTimeScheduleFragment;
import com.samsung.sra.ucsf.gamecore.fragment.TimeQuestionFragment;
import com.samsung.sra.ucsf.gamecore.util.HtmlFormat;
import com.samsung.sra.ucsf.gamecore.util.TimeFormat;
import com.samsung.sra.ucsf.gamecore.widget.HeaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the screens and receives every fragment callback; the header's three steps map to the
 * cover, the education pages and the schedule.
 */
public class IntroSleepInterventionActivity extends AppCompatActivity implements IntroTimeCallback {
	/**
	 * Extra keys shared by both createIntent overloads and onCreate; the four time extras are only
	 * written and read on the 16-day path.
	 */
	private static final String EXTRA_INTERVENTION_VERSION = "com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VERSION";
	private static final String EXTRA_INTERVENTION_SLEEP_DAY_COUNT = "com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_SLEEP_DAY_COUNT";
	private static final String EXTRA_INTERVENTION_SLEEP_BEDTIME_HOUR = "com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_SLEEP_BEDTIME_HOUR";
	private static final String EXTRA_INTERVENTION_SLEEP_BEDTIME_MINUTES = "com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_SLEEP_BEDTIME_MINUTES";
	private static final String EXTRA_INTERVENTION_SLEEP_WAKE_TIME_HOUR = "com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_SLEEP_WAKE_TIME_HOUR";
	private static final String EXTRA_INTERVENTION_SLEEP_WAKE_TIME_MINUTES = "com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_SLEEP_WAKE_TIME_MINUTES";

	/**
	 * One of Constants.InterventionVersion.EXPERIMENTAL or CONTROL; onCreate rejects anything
	 * else, including the -1 read when the extra is missing.
	 */
	private int version;
	/**
	 * Either 7 or 16, fixed by which createIntent overload built the intent; it picks the cover,
	 * the education pages, the screen order after the cover and the source of the schedule's
	 * starting times.
	 */
	private int dayCount;
	private HeaderView header;
	/**
	 * Collects every answer and event; it is the payload of the result intent on both the finish
	 * path and the exit path.
	 */
	private IntroSleepInterventionResult result;
	/**
	 * Number of the screen now shown, 1 through 9, and 0 only before the first showNextScreen
	 * call. showNextScreen reads it to pick the next screen, onComplete rewinds it, and
	 * onTimeRecorded and onCancel check it to know which screen reported.
	 */
	private int step;
	/**
	 * Preset times from the 16-day intent; they stay null on the 7-day path, where showSchedule
	 * uses the answered times instead.
	 */
	private IntroTimeResult customBedtime;
	private IntroTimeResult customWakeTime;

	@NonNull
	public static Intent createIntent(@NonNull Context context, int version) {
		// Same check as in onCreate, so a bad version fails where the intent is built rather than
		// when the activity starts.
		if (version != Constants.InterventionVersion.EXPERIMENTAL && version != Constants.InterventionVersion.CONTROL) {
			throw new IllegalArgumentException(String.format("Invalid version={'%d'}", version));
		}

		Intent i = new Intent(context, IntroSleepInterventionActivity.class);
		i.putExtra(EXTRA_INTERVENTION_VERSION, version);
		// This overload always yields the 7-day sequence and adds no time extras.
		i.putExtra(EXTRA_INTERVENTION_SLEEP_DAY_COUNT, 7);
		return i;
	}

	@NonNull
	public static Intent createIntent(@NonNull Context context, int version, int bedtimeHour, int bedtimeMinutes, int wakeTimeHour, int wakeTimeMinutes) {
		if (version != Constants.InterventionVersion.EXPERIMENTAL && version != Constants.InterventionVersion.CONTROL) {
			throw new IllegalArgumentException(String.format("Invalid version={'%d'}", version));
		}
		// The four range checks follow a 24-hour clock: a 22:30 bedtime and 6:45 wake time pass as
		// (22, 30, 6, 45), while an hour of 24 or a minute of 60 throws.
		if (bedtimeHour < 0 || bedtimeHour > 23) {
			throw new IllegalArgumentException(String.format("Invalid args: bedtimeHour='%d' ∉ [0,23]", bedtimeHour));
		}
		if (bedtimeMinutes < 0 || bedtimeMinutes > 59) {
			throw new IllegalArgumentException(String.format("Invalid args: bedtimeMinutes='%d' ∉ [0,59]", bedtimeMinutes));
		}
		if (wakeTimeHour < 0 || wakeTimeHour > 23) {
			throw new IllegalArgumentException(String.format("Invalid args: wakeTimeHour='%d' ∉ [0,23]", wakeTimeHour));
		}
		if (wakeTimeMinutes < 0 || wakeTimeMinutes > 59) {
			throw new IllegalArgumentException(String.format("Invalid args: wakeTimeMinutes='%d' ∉ [0,59]", wakeTimeMinutes));
		}

		Intent i = new Intent(context, IntroSleepInterventionActivity.class);
		i.putExtra(EXTRA_INTERVENTION_VERSION, version);
		// Passing times makes this a 16-day run, and 16 is the only dayCount for which onCreate
		// reads the time extras.
		i.putExtra(EXTRA_INTERVENTION_SLEEP_DAY_COUNT, 16);
		i.putExtra(EXTRA_INTERVENTION_SLEEP_BEDTIME_HOUR, bedtimeHour);
		i.putExtra(EXTRA_INTERVENTION_SLEEP_BEDTIME_MINUTES, bedtimeMinutes);
		i.putExtra(EXTRA_INTERVENTION_SLEEP_WAKE_TIME_HOUR, wakeTimeHour);
		i.putExtra(EXTRA_INTERVENTION_SLEEP_WAKE_TIME_MINUTES, wakeTimeMinutes);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intro);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		// A missing extra reads as -1; for version that falls to the default branch of the switch
		// below and throws.
		version = getIntent().getIntExtra(EXTRA_INTERVENTION_VERSION, -1);
		dayCount = getIntent().getIntExtra(EXTRA_INTERVENTION_SLEEP_DAY_COUNT, -1);

		// The times are rebuilt from the extras and checked again with IntroTimeResult.isValid,
		// because the intent need not come from createIntent; a missing time extra reads as -1.
		if (dayCount == 16) {
			customBedtime = new IntroTimeResult();
			customBedtime.setHour(getIntent().getIntExtra(EXTRA_INTERVENTION_SLEEP_BEDTIME_HOUR, -1));
			customBedtime.setMinutes(getIntent().getIntExtra(EXTRA_INTERVENTION_SLEEP_BEDTIME_MINUTES, -1));
			customWakeTime = new IntroTimeResult();
			customWakeTime.setHour(getIntent().getIntExtra(EXTRA_INTERVENTION_SLEEP_WAKE_TIME_HOUR, -1));
			customWakeTime.setMinutes(getIntent().getIntExtra(EXTRA_INTERVENTION_SLEEP_WAKE_TIME_MINUTES, -1));
			if (customBedtime == null || !customBedtime.isValid() || customWakeTime == null || !customWakeTime.isValid()) {
				throw new IllegalArgumentException(String.format("Invalid args:\nbedtime='%s';\nwakeTime='%s'", customBedtime, customWakeTime));
			}
		}

		// The version also labels the result with a fixed string passed to the
		// IntroSleepInterventionResult constructor.
		switch (version) {
			case Constants.InterventionVersion.EXPERIMENTAL:
				result = new IntroSleepInterventionResult(dayCount, "EXPERIMENTAL_INTERVENTION");
				break;
			case Constants.InterventionVersion.CONTROL:
				result = new IntroSleepInterventionResult(dayCount, "INTERVENTION_VERSION_CONTROL");
				break;
			default:
				throw new IllegalArgumentException(String.format("Invalid version={'%d'}", version));
		}

		header = findViewById(R.id.header);
		header.setOnClickListener(this::onHeaderClicked);
		// A dialog restored with the activity has lost its listener, so it gets this one again.
		ConfirmDialogFragment.restorePositiveListener(getSupportFragmentManager(),
				"ExitConfirmation_" + ConfirmDialogFragment.TAG, this::onExitConfirmed);
		// setHeaderStep is called with 1 on the cover, 2 on the education pages and 3 on the
		// schedule; the other screens leave the header where it was.
		header.setMaxNumberOfSteps(3);

		// step is still 0 here, so this shows the cover and sets step to 1.
		showNextScreen();
	}

	/**
	 * Tapping the header and pressing back both open the same exit confirmation instead of leaving
	 * directly.
	 */
	private void onHeaderClicked(View v) {
		showExitConfirmation();
	}

	@Override
	public void onBackPressed() {
		showExitConfirmation();
	}

	@Override
	protected void onResume() {
		// Each resume and pause adds an event, so the list records every time the screens were
		// shown or left, starting with the first resume after onCreate.
		result.getEventList().add(new TaskEvent("EVENT_START"));

		super.onResume();
	}

	@Override
	protected void onPause() {
		result.getEventList().add(new TaskEvent("EVENT_PAUSE"));

		super.onPause();
	}

	/**
	 * Example on the 7-day path: with the wake time question showing (step 3), step becomes 1,
	 * then showNextScreen sets it to 2 and shows the bedtime question again, pre-filled with the
	 * stored answer. From the cover (step 1) nothing happens.
	 */
	@Override
	public void onComplete() {
		// Step back two and advance one to re-show the previous screen
		if (step > 1) {
			step = step - 2;
			showNextScreen();
		}
	}

	/**
	 * Moves forward one screen, except on the completion screen (step 9), where it logs
	 * EVENT_FINISH and returns the result with RESULT_OK under the same extra key as the exit
	 * path.
	 */
	@Override
	public void onCancel() {
		if (step != 9) {
			showNextScreen();
		} else {
			result.getEventList().add(new TaskEvent("EVENT_FINISH"));
			setResult(RESULT_OK, new Intent().putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT", result));
			finish();
		}
	}

	/**
	 * Only the two day-7 time questions store a time: step 2 is the bedtime question and step 3 is
	 * the wake time question. At any other step this only advances.
	 */
	@Override
	public void onTimeRecorded(IntroTimeResult result) {
		if (step == 2) {
			this.result.setBedtimeResult(result);
		} else if (step == 3) {
			this.result.setWakeTimeResult(result);
		}

		showNextScreen();
	}

	/**
	 * The list is replaced, not appended, so answering the survey again after going back still
	 * leaves a single answer, which showSurveyQuestion and showBedtimeRecap read at index 0.
	 */
	@Override
	public void onQuestionAnswered(@NonNull SurveyQuestionResult result) {
		List<SurveyQuestionResult> surveyResults = new ArrayList<>();
		surveyResults.add(result);
		this.result.setSurveyResults(surveyResults);
		showNextScreen();
	}

	/**
	 * The first argument is saved as the scheduled bedtime and the second as the scheduled wake
	 * time. showSchedule reuses both when the schedule is shown again, and showScheduleRecap reads
	 * both.
	 */
	@Override
	public void onTimesRecorded(IntroTimeResult windDownTime, IntroTimeResult bedtime) {
		this.result.setScheduledBedtimeResult(windDownTime);
		this.result.setScheduledWakeTimeResult(bedtime);
		showNextScreen();
	}

	/**
	 * Sets step to the screen about to be shown, then shows it. Day 7 runs 1 cover, 2 bedtime, 3
	 * wake time, 4 survey, 5 bedtime recap, 6 education, 7 schedule, 8 schedule recap, 9
	 * completion; day 16 jumps from 1 to 6. At step 9 no case matches and the call does nothing,
	 * which is why onCancel finishes there instead.
	 */
	private void showNextScreen() {
		switch (step) {
			case 0:
				step = 1;
				showCoverScreen();
				break;
			case 1:
				// Steps 2 to 5 belong only to 7-day runs; the cases after this one throw if they
				// are reached with any other dayCount.
				if (dayCount == 7) {
					step = 2;
					showTimeQuestion(R.string.sleep_intro_day_7_question_1, false, result.getBedtimeResult());
				} else {
					step = 6;
					showEducationPages();
				}
				break;
			case 2:
				if (dayCount == 7) {
					step = 3;
					showTimeQuestion(R.string.sleep_intro_day_7_question_2, true, result.getWakeTimeResult());
				} else {
					throw new IllegalStateException("Set bedtime should only be shown on day 7");
				}
				break;
			case 3:
				if (dayCount == 7) {
					step = 4;
					showSurveyQuestion();
				} else {
					throw new IllegalStateException("Set wake time should only be shown on day 7");
				}
				break;
			case 4:
				if (dayCount == 7) {
					step = 5;
					showBedtimeRecap();
				} else {
					throw new IllegalStateException("Follow-up should only be shown on day 7");
				}
				break;
			case 5:
				if (dayCount == 7) {
					step = 6;
					showEducationPages();
				} else {
					throw new IllegalStateException("Bedtime/wake time recap should only be shown on day 7");
				}
				break;
			case 6:
				step = 7;
				showSchedule();
				break;
			case 7:
				step = 8;
				showScheduleRecap();
				break;
			case 8:
				step = 9;
				showCompletion();
				break;
		}
	}

	private void showCoverScreen() {
		setHeaderStep(1);

		CoverFragment2 coverFragment;
		switch (dayCount) {
			case 7:
				coverFragment = CoverFragment2.newInstance(R.string.sleep_intro_cover_day_7_title, R.string.sleep_intro_cover_day_7_body, R.drawable.cover_sleep_intro_checkin_day_7);
				break;
			case 16:
				coverFragment = CoverFragment2.newInstance(R.string.sleep_intro_cover_day_16_title, R.string.sleep_intro_cover_day_16_body, R.drawable.cover_sleep_intro_checkin_day_16);
				break;
			default:
				throw new IllegalArgumentException(String.format("Invalid dayCount={'%d'}", dayCount));
		}

		getSupportFragmentManager().beginTransaction()
		                           .replace(R.id.fragment_container, coverFragment, CoverFragment2.TAG)
		                           .commit();
	}

	private void showTimeQuestion(int titleResId, boolean isWake, IntroTimeResult existingResult) {
		getSupportFragmentManager().beginTransaction()
		                           .replace(R.id.fragment_container, TimeQuestionFragment.newInstance(titleResId, isWake, existingResult), TimeQuestionFragment.TAG)
		                           .commit();
	}

	/**
	 * Pre-selects the option matching a stored answer, compared ignoring case, so coming back to
	 * this screen shows the earlier choice; with no stored answer every option starts unchecked.
	 */
	private void showSurveyQuestion() {
		String existingAnswer = null;
		if (result.getSurveyResults() != null && !result.getSurveyResults().isEmpty()) {
			existingAnswer = result.getSurveyResults().get(0).getAnswer();
		}

		final String[] rawAnswers = getResources().getStringArray(R.array.sleep_intro_day_7_question_3_answers);
		final InterventionFollowUpOption[] answers = new InterventionFollowUpOption[rawAnswers.length];
		for (int i = 0; i < rawAnswers.length; ++i) {
			answers[i] = new InterventionFollowUpOption(rawAnswers[i], false, true);
			if (existingAnswer != null && answers[i].description.toLowerCase().equals(existingAnswer.toLowerCase())) {
				answers[i].isChecked = true;
			}
		}

		final InterventionFollowUp followUp = new InterventionFollowUp(R.string.sleep_intro_day_7_question_3, answers);
		getSupportFragmentManager().beginTransaction()
		                           .replace(R.id.fragment_container, InterventionFollowUpFragment3.newInstance(followUp), InterventionFollowUpFragment3.TAG)
		                           .commit();
	}

	/**
	 * Builds the recap from the bedtime, the wake time and the first survey answer stored in steps
	 * 2 to 4.
	 */
	private void showBedtimeRecap() {
		final ArrayList<CharSequence> body = new ArrayList<>();
		body.add(HtmlFormat.getFormattedText(this, R.string.sleep_intro_recap_1_body_item_1,
		                                     TimeFormat.formatTime(this, result.getBedtimeResult().getHour(), result.getBedtimeResult().getMinutes())
		));
		body.add(HtmlFormat.getFormattedText(this, R.string.sleep_intro_recap_1_body_item_2,
		                                     TimeFormat.formatTime(this, result.getWakeTimeResult().getHour(), result.getWakeTimeResult().getMinutes())
		));
		// The third line is the span from bedtime to wake time, which TimeFormat.formatDuration
		// computes from the four hour and minute values.
		body.add(HtmlFormat.getFormattedText(this, R.string.sleep_intro_recap_1_body_item_3,
		                                     TimeFormat.formatDuration(
				                                     this,
				                                     result.getBedtimeResult().getHour(),
				                                     result.getBedtimeResult().getMinutes(),
				                                     result.getWakeTimeResult().getHour(),
				                                     result.getWakeTimeResult().getMinutes()
		                                     )
		));

		// Only the first entry of the answer array gets its own fixed sentence; any other answer
		// is put lowercased into a shared sentence. This match is exact, case included, unlike the
		// one in showSurveyQuestion.
		final String[] rawAnswers = getResources().getStringArray(R.array.sleep_intro_day_7_question_3_answers);
		final String answer = result.getSurveyResults().get(0).getAnswer();
		body.add(answer.equals(rawAnswers[0]) ? HtmlFormat.getFormattedText(this, R.string.sleep_intro_recap_1_body_item_4_answer_0)
		                                      : HtmlFormat.getFormattedText(this, R.string.sleep_intro_recap_1_body_item_4_other, answer.toLowerCase())
		);

		getSupportFragmentManager().beginTransaction()
		                           .replace(R.id.fragment_container,
		                                    RecapFragment.newInstance(
				                                    R.string.sleep_intro_recap_title,
				                                    R.drawable.cover_sleep_intro_recap_1,
				                                    getString(R.string.sleep_intro_recap_1_body_header),
				                                    body,
				                                    getString(R.string.sleep_intro_recap_1_body_footer)
		                                    ),
		                                    RecapFragment.TAG
		                           )
		                           .commit();
	}

	/**
	 * Day 7 has five pages and day 16 has four; only the first page of each set carries a separate
	 * title.
	 */
	private void showEducationPages() {
		setHeaderStep(2);

		CoverPage[] pages;
		switch (dayCount) {
			case 7:
				pages = new CoverPage[]{
						new CoverPage(R.string.sleep_intro_edu_title, R.string.sleep_intro_edu_day_7_page_1, R.drawable.cover_sleep_intro_edu_day_7_1),
						new CoverPage(R.string.sleep_intro_edu_day_7_page_2, R.drawable.cover_sleep_intro_edu_day_7_2),
						new CoverPage(R.string.sleep_intro_edu_day_7_page_3, R.drawable.cover_sleep_intro_edu_day_7_3),
						new CoverPage(R.string.sleep_intro_edu_day_7_page_4, R.drawable.cover_sleep_intro_edu_day_7_4),
						new CoverPage(R.string.sleep_intro_edu_day_7_page_5, R.drawable.cover_sleep_intro_edu_day_7_5),
				};
				break;
			case 16:
				pages = new CoverPage[]{
						new CoverPage(R.string.sleep_intro_edu_title, R.string.sleep_intro_edu_day_16_page_1, R.drawable.cover_sleep_intro_edu_day_16_1),
						new CoverPage(R.string.sleep_intro_edu_day_16_page_2, R.drawable.cover_sleep_intro_edu_day_16_2),
						new CoverPage(R.string.sleep_intro_edu_day_16_page_3, R.drawable.cover_sleep_intro_edu_day_16_3),
						new CoverPage(R.string.sleep_intro_edu_day_16_page_4, R.drawable.cover_sleep_intro_edu_day_16_4),
				};
				break;
			default:
				throw new IllegalArgumentException(String.format("Invalid dayCount={'%d'}", dayCount));
		}

		getSupportFragmentManager().beginTransaction()
		                           .replace(R.id.fragment_container, InterventionSleepIntroFragment.newInstance(pages), InterventionSleepIntroFragment.TAG)
		                           .commit();
	}

	/**
	 * If no schedule has been saved yet, the picker starts from the times already known (the
	 * answered times on day 7, the intent's preset times on day 16) and shows the reminder only in
	 * the experimental version. Once onTimesRecorded has saved a schedule, for instance when
	 * coming back from the recap, it starts from the saved times and the reminder stays off.
	 */
	private void showSchedule() {
		setHeaderStep(3);

		IntroTimeResult bedtimeResult;
		IntroTimeResult wakeTimeResult;
		boolean showReminder = false;

		if (result.getScheduledBedtimeResult() == null || result.getScheduledWakeTimeResult() == null) {
			showReminder = version == Constants.InterventionVersion.EXPERIMENTAL;
			switch (dayCount) {
				case 7:
					bedtimeResult = result.getBedtimeResult();
					wakeTimeResult = result.getWakeTimeResult();
					break;
				case 16:
					bedtimeResult = customBedtime;
					wakeTimeResult = customWakeTime;
					break;
				default:
					throw new IllegalArgumentException(String.format("Invalid dayCount={'%d'}", dayCount));
			}
		} else {
			bedtimeResult = result.getScheduledBedtimeResult();
			wakeTimeResult = result.getScheduledWakeTimeResult();
		}

		getSupportFragmentManager().beginTransaction()
		                           .replace(R.id.fragment_container, SleepTimeScheduleFragment.newInstance(bedtimeResult, wakeTimeResult, showReminder), SleepTimeScheduleFragment.TAG)
		                           .commit();
	}

	private void showScheduleRecap() {
		// The wind-down time is 30 minutes before the scheduled bedtime: the bedtime becomes a
		// minute count, 30 is subtracted, and splitMinutes gives back the hour in t[0] and the
		// minute in t[1].
		final int windDownTimeInMinutes = TimeFormat.toMinutes(result.getScheduledBedtimeResult().getHour(), result.getScheduledBedtimeResult().getMinutes()) - 30;
		final int[] t = TimeFormat.splitMinutes(windDownTimeInMinutes);

		final ArrayList<CharSequence> body = new ArrayList<>();
		body.add(HtmlFormat.getFormattedText(this, R.string.sleep_intro_recap_2_body_item_1,
		                                     TimeFormat.formatTime(this, t[0], t[1])
		));
		body.add(HtmlFormat.getFormattedText(this, R.string.sleep_intro_recap_2_body_item_2,
		                                     TimeFormat.formatTime(this, result.getScheduledBedtimeResult().getHour(), result.getScheduledBedtimeResult().getMinutes())
		));
		body.add(HtmlFormat.getFormattedText(this, R.string.sleep_intro_recap_2_body_item_3,
		                                     TimeFormat.formatTime(this, result.getScheduledWakeTimeResult().getHour(), result.getScheduledWakeTimeResult().getMinutes())
		));

		// The footer shows the span from the scheduled bedtime to the scheduled wake time.
		getSupportFragmentManager().beginTransaction()
		                           .replace(R.id.fragment_container,
		                                    RecapFragment.newInstance(
				                                    R.string.sleep_intro_recap_title,
				                                    R.drawable.cover_sleep_intro_recap_2,
				                                    getString(R.string.sleep_intro_recap_2_body_header), body,
				                                    HtmlFormat.getFormattedText(this, R.string.sleep_intro_recap_2_body_footer,
				                                                                TimeFormat.formatDuration(
						                                                                this,
						                                                                result.getScheduledBedtimeResult().getHour(),
						                                                                result.getScheduledBedtimeResult().getMinutes(),
						                                                                result.getScheduledWakeTimeResult().getHour(),
						                                                                result.getScheduledWakeTimeResult().getMinutes()
				                                                                )
				                                    )
		                                    ),
		                                    RecapFragment.TAG
		                           )
		                           .commit();
	}

	/**
	 * The header step is not changed here; while this screen is up (step 9), onCancel ends the
	 * activity instead of advancing.
	 */
	private void showCompletion() {
		getSupportFragmentManager().beginTransaction()
		                           .replace(R.id.fragment_container, new CompletionFragment(), CompletionFragment.TAG)
		                           .commit();
	}

	/**
	 * The parameter shadows the step field. Only the header's progress changes, and the screen
	 * counter is left alone.
	 */
	private void setHeaderStep(int step) {
		header.setStep(step);
	}

	/**
	 * The tag must match the one onCreate passes to restorePositiveListener, or a restored dialog
	 * would lose its positive listener.
	 */
	private void showExitConfirmation() {
		ConfirmDialogFragment f = ConfirmDialogFragment.newInstance(R.string.dialog_intervention_confirm_exit_header,
		                                                            R.string.dialog_cognitive_confirm_exit_text,
		                                                            R.string.dhl_action_close,
		                                                            R.string.dhl_action_cancel
		);
		f.setPositiveListener(this::onExitConfirmed);
		f.show(getSupportFragmentManager(), "ExitConfirmation_" + ConfirmDialogFragment.TAG);
	}

	/**
	 * Marks the result as closed by the user, logs EVENT_CANCEL and returns the result with
	 * RESULT_CANCELED, so the caller still receives whatever answers were stored so far.
	 */
	private void onExitConfirmed(DialogInterface dialog, int which) {
		result.setCanceledByClose(true);
		result.getEventList().add(new TaskEvent("EVENT_CANCEL"));
		setResult(RESULT_CANCELED, new Intent().putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT", result));
		finish();
	}
}
