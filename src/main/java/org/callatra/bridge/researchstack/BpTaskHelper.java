/*
 * Adapts TaskHelper for the blood-pressure study: it renames two recorder identifiers before they
 * become bridge identifiers or archive filenames, puts every step result into one "answers" JSON
 * file and turns other results into separate data files, and decides when data-logger file
 * statuses may be deleted. The nested factory maps the app's own answer formats to SurveyAnswer
 * types. For five named tasks, file results are held in an instance list across calls to
 * removeDataLoggerFiles and released together once a repeated identifier arrives. After a
 * successful "Blood Pressure" upload, a retry of earlier failed uploads is posted on the handler
 * created in the constructor.
 */
package org.callatra.bridge.researchstack;

import android.os.Handler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.researchstack.backbone.AppPrefs;
import org.researchstack.backbone.ResourceManager;
import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.result.FileResult;
import org.researchstack.backbone.result.Result;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.result.logger.DataLoggerManager;
import org.researchstack.backbone.storage.NotificationHelper;
import org.callatra.bridge.android.manager.BridgeManagerProvider;
import org.callatra.bridge.data.Archive;
import org.callatra.bridge.data.ArchiveFile;
import org.callatra.bridge.data.JsonArchiveFile;
import org.callatra.bridge.researchstack.factory.ArchiveFileFactory;
import org.callatra.bridge.researchstack.survey.SurveyAnswer;
import org.callatra.bridge.researchstack.wrapper.StorageAccessWrapper;
import org.callatra.research.bp.step.body.BpBooleanAnswerFormat;
import org.callatra.research.bp.step.body.BpChoiceAnswerFormat;
import org.callatra.research.bp.step.body.BpDateQuestionBody;
import org.callatra.research.bp.step.body.BpEmailAnswerFormat;
import org.callatra.research.bp.step.body.BpIntegerAnswerFormat;
import org.callatra.research.bp.step.body.BpSliderAnswerFormat;
import org.callatra.research.bp.step.body.BpTextQuestionBody;
import org.callatra.research.bp.step.body.BpTimeQuestionBody;
import org.callatra.research.bp.step.body.BpWeightQuestionBody;
import org.callatra.research.bp.step.consent.BpEmailLoginStepLayout;
import org.callatra.research.bp.wearable.BpWatchService;

public class BpTaskHelper extends TaskHelper {
    /**
     * Shared by bridgifyIdentifier and BpArchiveFileFactory.getFilename so identifiers and
     * filenames are renamed the same way; identifiers not in the map pass through unchanged. The
     * double-brace form creates an anonymous HashMap subclass.
     */
    static HashMap<String, String> RESULT_CONVERSION_MAP = new HashMap<String, String>() {{
        put("blood_pressure_stress_recorder_bloodPressure", "BP_phone_rawdata");
        put("blood_pressure_watch_recorder", "BP_watch_rawdata");
    }};

    /**
     * Results with these identifiers are skipped completely in addFiles: they go neither into the
     * answers map nor into the archive.
     */
    static List<String> RESULT_EXCLUSION_LIST = Arrays.asList(BpWatchService.SAP_CONVERSATION_STEP_RESULT_ID);

    public static final String ANSWERS_FILENAME = "answers";
    /**
     * Mutable state kept between removeDataLoggerFiles calls, so the related calls must reach the
     * same helper instance for the duplicate detection to work.
     */
    private final List<FileResult> bloodPressureFileResultList;
    private Handler mainHandler;
    /**
     * Milliseconds, as postDelayed expects: 5000 ms is a 5 second wait.
     */
    private static final long ATTEMPT_FAILED_UPLOADS_DELAY = 5000;

    public BpTaskHelper(StorageAccessWrapper storageAccess, ResourceManager resourceManager,
                        AppPrefs appPrefs, NotificationHelper notificationHelper, BridgeManagerProvider provider) {
        super(storageAccess, resourceManager, appPrefs, notificationHelper, provider);
        // Replaces the base factory so archiveFileFactory in addFiles uses the renamed filenames
        // and the custom survey answer mapping.
        setArchiveFileFactory(new BpArchiveFileFactory());

        // The no-argument Handler binds to the Looper of the constructing thread, so construction
        // must happen on a thread that has one; the delayed retry later runs on that same thread.
        mainHandler = new Handler();

        bloodPressureFileResultList = new ArrayList();
    }

    @Override
    public String bridgifyIdentifier(String identifier) {
        // Example: "blood_pressure_watch_recorder" becomes "BP_watch_rawdata" before the base
        // class applies its own transformation.
        identifier = RESULT_CONVERSION_MAP.containsKey(identifier) ? RESULT_CONVERSION_MAP.get(identifier) : identifier;
        return super.bridgifyIdentifier(identifier);
    }

    /**
     * addToAnswerMap returns true for every StepResult, so only non-step results reach fromResult
     * and become separate data files. The answers file is added once, after the loop, and only
     * when at least one answer was collected. An empty or fully excluded list therefore produces
     * no answers file. Its timestamp is the time of archiving, not the time of the result.
     */
    @Override
    protected void addFiles(Archive.Builder archiveBuilder, List<Result> resultList, String taskIdentifier) {
        // Save answers for the answers file
        Map<String, Object> answers = new HashMap<>();
        for (Result result : resultList) {
            // Only map input files to output files
            if (RESULT_EXCLUSION_LIST.contains(result.getIdentifier()) ||
                    addToAnswerMap(this.archiveFileFactory, answers, result)) {
                continue;
            }

            ArchiveFile bridgeDataInput = archiveFileFactory.fromResult(result);
            if (bridgeDataInput != null) {
                archiveBuilder.addDataFile(bridgeDataInput);
            } else {
                // A null conversion only logs; that result is left out of the archive and the loop
                // continues with the rest.
                logger.error("Failed to convert Result to BridgeDataInput " + result.toString());
            }
        }
        if (!answers.isEmpty()) {
            archiveBuilder.addDataFile(new JsonArchiveFile(ANSWERS_FILENAME, DateTime.now(), answers));
        }
    }

    /**
     * Tasks other than the five named ones fall back to the base behaviour at once, and so does a
     * "Blood Pressure" task that has neither baseline nor check-in results. For the named tasks,
     * file results are collected; when one arrives whose identifier is already held, every held
     * file's logger status is deleted and the list is cleared. Example: a call carrying file "a"
     * stores it; a later call carrying "a" again deletes the stored a's status. The new duplicate
     * itself is neither added nor deleted.
     */
    @Override
    protected void removeDataLoggerFiles(List<Result> resultList, String taskIdentifier) {
        boolean removeFileStatus = false;
        boolean isProcessedTasks =
                "Morning".equals(taskIdentifier) ||
                        "Body and Mind".equals(taskIdentifier) ||
                        "Night".equals(taskIdentifier) ||
                        "Baseline".equals(taskIdentifier) ||
                        "Blood Pressure".equals(taskIdentifier);

        if ("Blood Pressure".equals(taskIdentifier) &&
                !resultListContainsBaselineData(resultList) &&
                !resultListContainsCheckInData(resultList)) {
            removeFileStatus = true;
        }

        if (removeFileStatus || !isProcessedTasks) {
            super.removeDataLoggerFiles(resultList, taskIdentifier);
        } else {
            for (Result result : resultList) {
                if (result instanceof FileResult) {
                    FileResult fileResult = (FileResult) result;
                    if (!fileResultListContains(fileResult.getIdentifier())) {
                        bloodPressureFileResultList.add((FileResult) result);
                    } else {
                        // a file result that is already held means the collected ones can be released
                        removeFileStatus = true;
                    }
                }
            }
            if (removeFileStatus) {
                for (FileResult fileResult : bloodPressureFileResultList) {
                    DataLoggerManager.getInstance().deleteFileStatus(fileResult.getFile());
                }
                bloodPressureFileResultList.clear();
            }
        }
    }

    /**
     * Baseline data is recognised only by a top-level result whose identifier is "cuff_type";
     * nested step results are not searched.
     */
    protected boolean resultListContainsBaselineData(List<Result> resultList) {
        for (Result result : resultList) {
            if (result.getIdentifier().equals("cuff_type")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check-in data is recognised only by a top-level result whose identifier is "whoAreYouWith".
     */
    protected boolean resultListContainsCheckInData(List<Result> resultList) {
        for (Result result : resultList) {
            if (result.getIdentifier().equals("whoAreYouWith")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan by identifier over the held file results; removeDataLoggerFiles uses it to
     * detect repeats.
     */
    protected boolean fileResultListContains(String identifier) {
        for (FileResult fileResult : bloodPressureFileResultList) {
            if (fileResult.getIdentifier().equals(identifier)) {
                return true;
            }
        }
        return false;
    }

    public static class BpArchiveFileFactory extends ArchiveFileFactory {
        protected BpArchiveFileFactory() {
        }

        @Override
        protected String getFilename(String identifier) {
            return RESULT_CONVERSION_MAP.containsKey(identifier) ? RESULT_CONVERSION_MAP.get(identifier) : identifier;
        }

        @Override
        public SurveyAnswer customSurveyAnswer(StepResult stepResult, AnswerFormat answerFormat) {
            if (stepResult.getResults() == null || stepResult.getResults().isEmpty()) {
                return null;
            }
            if (answerFormat instanceof BpBooleanAnswerFormat) {
                SurveyAnswer answer = new SurveyAnswer.BooleanSurveyAnswer(stepResult);
                answer.questionType = AnswerFormat.Type.Boolean.ordinal();
                answer.questionTypeName = AnswerFormat.Type.Boolean.name();
                return answer;
            } else if (answerFormat instanceof BpTextQuestionBody.AnswerFormat ||
                    answerFormat instanceof BpEmailLoginStepLayout.AnswerFormat ||
                    answerFormat instanceof BpEmailAnswerFormat) {
                SurveyAnswer answer = new SurveyAnswer.TextSurveyAnswer(stepResult);
                answer.questionType = AnswerFormat.Type.Text.ordinal();
                answer.questionTypeName = AnswerFormat.Type.Text.name();
                return answer;
            } else if (answerFormat instanceof BpChoiceAnswerFormat) {
                BpChoiceAnswerFormat bridgeChoiceAnswerFormat = (BpChoiceAnswerFormat) answerFormat;
                SurveyAnswer answer = new SurveyAnswer.ChoiceSurveyAnswer(stepResult);

                if (bridgeChoiceAnswerFormat.getAnswerStyle() == AnswerFormat.ChoiceAnswerStyle.SingleChoice) {
                    answer.questionType = AnswerFormat.Type.SingleChoice.ordinal();
                    answer.questionTypeName = AnswerFormat.Type.SingleChoice.name();
                } else {
                    answer.questionType = AnswerFormat.Type.MultipleChoice.ordinal();
                    answer.questionTypeName = AnswerFormat.Type.MultipleChoice.name();
                }
                return answer;
            } else if (answerFormat instanceof BpSliderAnswerFormat) {
                BpSliderAnswerFormat bpSliderAnswerFormat = (BpSliderAnswerFormat) answerFormat;
                SurveyAnswer answer = new SurveyAnswer.ChoiceSurveyAnswer(stepResult);

                // For any other slider style, questionType and questionTypeName keep whatever
                // values the ChoiceSurveyAnswer constructor gave them.
                if (bpSliderAnswerFormat.getAnswerStyle() == AnswerFormat.ChoiceAnswerStyle.SingleChoice) {
                    answer.questionType = AnswerFormat.Type.SingleChoice.ordinal();
                    answer.questionTypeName = AnswerFormat.Type.SingleChoice.name();
                }
                return answer;
            } else if (answerFormat instanceof BpIntegerAnswerFormat ||
                    answerFormat instanceof BpWeightQuestionBody.AnswerFormat) {
                SurveyAnswer answer = new SurveyAnswer.NumericSurveyAnswer<Integer>(stepResult);
                answer.questionType = AnswerFormat.Type.Integer.ordinal();
                answer.questionTypeName = AnswerFormat.Type.Integer.name();
                return answer;
            } else if (answerFormat instanceof BpTimeQuestionBody.AnswerFormat) {
                SurveyAnswer answer = new SurveyAnswer.TimeSurveyAnswer(stepResult);
                answer.questionType = AnswerFormat.Type.TimeOfDay.ordinal();
                answer.questionTypeName = AnswerFormat.Type.TimeOfDay.name();
                return answer;
            } else if (answerFormat instanceof BpDateQuestionBody.AnswerFormat) {
                SurveyAnswer answer = new SurveyAnswer.DateSurveyAnswer(stepResult);
                answer.questionType = AnswerFormat.Type.Date.ordinal();
                answer.questionTypeName = AnswerFormat.Type.Date.name();
                return answer;
            }
            return null;
        }
    }

    /**
     * Adds an answer to the answers.json object if possible
     *
     * @param archiveFileFactory to help get the SurveyAnswer
     * @param answerMap          to add the result to
     * @param result             to parse an answer
     * @return true if the result was added to the map, false otherwise
     */
    public static boolean addToAnswerMap(ArchiveFileFactory archiveFileFactory,
                                         Map<String, Object> answerMap,
                                         Result result) {
        // Every StepResult yields true, even when nothing was added because all its entries are
        // FileResults or have non-String keys; any other Result yields false. An "answer" key is
        // stored under the step's identifier and any other String key under the key itself.
        // Example: step "sleep" with {"answer": 7} gives answers["sleep"] = 7, while {"hours": 7}
        // gives answers["hours"] = 7. An identifier that already exists in the map is overwritten.
        boolean hasResult = false;
        if (result instanceof StepResult) {
            StepResult stepResult = (StepResult) result;

            hasResult = true;
            for (Object key : stepResult.getResults().keySet()) {
                Object answerResult = stepResult.getResults().get(key);
                if (!(key instanceof String) ||
                        answerResult instanceof FileResult) {
                    continue;
                }
                String identifier = stepResult.getIdentifier();
                if (!"answer".equals(key)) {
                    identifier = (String) key;
                }

                if (stepResult.getAnswerFormat() != null) {
                    // The SurveyAnswer is derived from the whole step, so for date and time
                    // formats the formatted step answer replaces the raw entry value.
                    SurveyAnswer surveyAnswer =
                            archiveFileFactory.surveyAnswer(stepResult);
                    if (surveyAnswer != null) {
                        if (surveyAnswer instanceof SurveyAnswer.DateSurveyAnswer) {
                            SurveyAnswer.DateSurveyAnswer ans =
                                    (SurveyAnswer.DateSurveyAnswer) surveyAnswer;
                            answerResult = ans.getDateAnswer();
                        } else if (surveyAnswer instanceof SurveyAnswer.TimeSurveyAnswer) {
                            SurveyAnswer.TimeSurveyAnswer ans =
                                    (SurveyAnswer.TimeSurveyAnswer) surveyAnswer;
                            answerResult = ans.getTimeAnswer();
                        }
                    }
                }

                answerMap.put(identifier, answerResult);
            }
        }
        return hasResult;
    }

    @Override
    protected void onUploadSuccess(String taskIdentifier) {
        // Only "Blood Pressure" uploads trigger the retry, which runs 5 s later on the handler's
        // thread; each success posts its own retry.
        if ("Blood Pressure".equals(taskIdentifier) && mainHandler != null) {
            // After a blood pressure upload succeeds, retry any previously failed uploads after a short delay
            mainHandler.postDelayed(() -> {
                BpDataProvider.getInstance().completePreviouslyFailedUploads();
            }, ATTEMPT_FAILED_UPLOADS_DELAY);
        }
    }

    /**
     * Builds a TaskResult under the new taskId that carries the original's task details, step
     * results and start and end dates. Task details with null values are dropped. The values are
     * cast to Serializable, and result entries to StepResult, so any other type throws
     * ClassCastException.
     */
    public static TaskResult copy(TaskResult original, String taskId) {
        TaskResult result = new TaskResult(taskId);
        if (original.getTaskDetails() != null) {
            for (String key : original.getTaskDetails().keySet()) {
                Serializable value = (Serializable) original.getTaskDetails().get(key);
                if (value != null) {
                    result.getTaskDetails().put(key, value);
                }
            }
        }
        if (original.getResults() != null) {
            for (String key : original.getResults().keySet()) {
                result.setStepResultForStepIdentifier(key, (StepResult) original.getResults().get(key));
            }
        }
        result.setStartDate(original.getStartDate());
        result.setEndDate(original.getEndDate());
        return result;
    }
}
