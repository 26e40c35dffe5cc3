package com.zenvarix.lumolift.screen.history;

/**
 * One day of the history list: good posture time, steps and the date parts shown in the row.
 * weekOfStr is set only on the first row of a week and is null otherwise.
 */
public class HistoryItem {

    private int steps;
    private int goodPostureMinutes;
    /**
     * Good posture time is held as separate hours and minutes; this class does no conversion
     * between them.
     */
    private int goodPostureHours;
    private String weekOfStr;
    /**
     * month and day hold display text as set by the caller; date holds the numeric day.
     */
    private String month;
    private String day;
    /** Day of the month, 1 to 31. */
    private int date;

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getGoodPostureMinutes() {
        return goodPostureMinutes;
    }

    public void setGoodPostureMinutes(int goodPostureMinutes) {
        this.goodPostureMinutes = goodPostureMinutes;
    }

    public int getGoodPostureHours() {
        return goodPostureHours;
    }

    public void setGoodPostureHours(int goodPostureHours) {
        this.goodPostureHours = goodPostureHours;
    }

    public String getWeekOfStr() {
        return weekOfStr;
    }

    /**
     * Pass null for every row but the first of a week.
     */
    public void setWeekOfStr(String weekOfStr) {
        this.weekOfStr = weekOfStr;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }
}
