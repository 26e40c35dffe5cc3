package com.zenvarix.lumolift.screen.dashboard;

/**
 * One timeline cell: an hour of the day, its good-posture minutes and the adapter view type (see
 * TimelineCustomAdapter TYPE_ constants).
 */
public class GoodPostureMinutes {
    private int hour;
    private int gpMinutes;
    private int layoutType;
    public GoodPostureMinutes (int hr, int gp, int type){
        hour = hr;
        gpMinutes = gp;
        layoutType = type;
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
