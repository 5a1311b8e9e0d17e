package org.callatra.bridge.researchstack.factory;

import org.joda.time.DateTime;
import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.result.FileResult;
import org.researchstack.backbone.result.Result;
import org.researchstack.backbone.result.StepResult;
import org.callatra.bridge.data.ArchiveFile;
import org.callatra.bridge.researchstack.survey.SurveyAnswer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Turns task results into the files of an upload archive, and step results into survey answers.
 * Subclasses name the files and know the app's own answer formats.
 */
public class ArchiveFileFactory {

    public ArchiveFileFactory() {
    }

    /**
     * The archive file name of a result.
     */
    protected String getFilename(String identifier) {
        return identifier;
    }

    /**
     * The answer of a step whose answer format only the app knows; null when unknown.
     */
    public SurveyAnswer customSurveyAnswer(StepResult stepResult, AnswerFormat answerFormat) {
        return null;
    }

    public SurveyAnswer surveyAnswer(StepResult stepResult) {
        return customSurveyAnswer(stepResult, stepResult.getAnswerFormat());
    }

    /**
     * A recorder's file as an archive file; null for any other result.
     */
    public ArchiveFile fromResult(Result result) {
        if (!(result instanceof FileResult)) {
            return null;
        }
        File file = ((FileResult) result).getFile();
        DateTime endDate = new DateTime(result.getEndDate() != null ? result.getEndDate().getTime()
                : file.lastModified());
        return new ArchiveFile(getFilename(result.getIdentifier()), endDate) {
            @Override
            public byte[] getBytes() {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    byte[] data = new byte[(int) in.length()];
                    in.readFully(data);
                    return data;
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            }
        };
    }
}
