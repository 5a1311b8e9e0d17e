/*
 * Plain data holder for one schedule: an identifier, two day counts and an array of survey items.
 */
package org.callatra.research.cognition;

public class CognitiveScheduleItem {
    public String scheduleIdentifier;
    public int totalDays;
    public int firstDay;
    public CognitiveTaskSurveyItem[] schedule;
}
