package com.zenvarix.lumokit.cloud;

import com.zenvarix.lumokit.util.LKUtil;

/**
 * POJO Representing the owner's goals.
 * "t" and "tlocal" values are not currently used via the api.
 * Nevertheless, they might be fetched then stored to preserve compatibility in the future.
 */
public class LKGoal
{
    /** UTC timestamp of the goal **/
    private double t = 0;
    /** location-based timestamp of the goal **/
    private double tlocal = 0;

    /** target value of number of steps the user's are trying to achieve per day */
    private int steps = 10000;
    /** target value of number of seconds the user's are trying to spend in a good posture per day */
    private int posture = 4 * 3600;

    /**
     * @see LKGoal#t
     */
    public double getT() {
        return t;
    }
    /**
     * @see LKGoal#tlocal
     */
    public double getTlocal() {
        return tlocal;
    }

    /**
     * @see LKGoal#steps
     */
    public int getSteps() {
        return steps;
    }
    /**
     * @see LKGoal#posture
     */
    public int getPosture() {
        // Defaults to 4 * 3600 = 14400 seconds, i.e. 4 hours, until set.
        return posture;
    }

    /**
     * Takes whole seconds as a long and stores them widened to double. Only t is printed in UTC by
     * toString.
     */
    public void setT(long t) {
        this.t = t;
    }
    public void setTlocal(long tlocal) {
        this.tlocal = tlocal;
    }
    public void setSteps(int steps) {
        this.steps = steps;
    }
    public void setPosture(int posture) {
        this.posture = posture;
    }

    @Override
    public String toString() {
        // Seconds are turned into milliseconds and truncated: t = 1.5 gives 1500 ms. Both values
        // are printed as UTC, so tlocal shows unshifted, and 0 prints as the epoch start.
        return "LKGoal{" +
                "t=" + LKUtil.getFormattedUTCDateFromMillis((long) (this.t * 1000), "yyyy-MM-dd HH:mm:ss") +
                ", tlocal=" + LKUtil.getFormattedUTCDateFromMillis((long) (this.tlocal * 1000), "yyyy-MM-dd HH:mm:ss") +
                ", steps=" + steps +
                ", posture=" + posture +
                '}';
    }
}
