package com.syderia.marathon.model.apimodel;

/**
 * Reply of /analysis/get-by-user: a user's totals over all runs (metres, seconds, metres per
 * second, number of runs).
 */
public class UserAnalysis {
    private float distance;
    private long time;
    private float max_speed;
    private int count;

    public float getDistance() {
        return distance;
    }

    public long getTime() {
        return time;
    }

    public float getMax_speed() {
        return max_speed;
    }

    public int getCount() {
        return count;
    }
}
