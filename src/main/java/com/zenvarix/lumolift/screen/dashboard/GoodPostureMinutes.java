/*
 * Immutable cell for the dashboard timeline: an hour of day, its good-posture minutes, and which
 * of the adapter's layout types draws it.
 */
package com.zenvarix.lumolift.screen.dashboard;

public class GoodPostureMinutes {
    private int hour;
    private int gpMinutes;
    private int layoutType;
    public GoodPostureMinutes (int hour, int gpMinutes, int layoutType){
        this.hour = hour;
        this.gpMinutes = gpMinutes;
        this.layoutType = layoutType;
    }
    public int getHour(){
        return hour;
    }
    public int getGpMinutes(){
        return gpMinutes;
    }
    public int getLayoutType(){
        return layoutType;
    }
}
