/*
 * Mutable holder for one day's start and end times, kept as unparsed strings; with no constructor
 * arguments, all three fields stay null until set.
 */
package com.zensarel.data;

public class HoursOfOperationModel {
    String StartTime;
    String EndTime;
    String Day;

    public String getDay() {
        return Day;
    }

    public void setDay(String day) {
        Day = day;
    }

    public String getStartTime() {
        return StartTime;
    }

    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public void setEndTime(String endTime) {
        EndTime = endTime;
    }
}
