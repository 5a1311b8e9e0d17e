/*
 * Plain holder for a named schedule of intervention task items spanning a range of days.
 */
package org.callatra.research.cognition;

public class InterventionScheduleItem {
    public InterventionTaskSurveyItem[] schedule;
    public String scheduleIdentifier;
    public int totalDays;
    public int firstDay;
}
