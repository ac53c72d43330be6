package com.syderia.marathon.model;

/**
 * Plain holder for one sampled point of an activity: position, speed, distance and counters. It
 * has no behaviour beyond getters and setters, and unset numeric fields read as 0 while sport_key
 * stays null.
 */
public class Records {

    private int time;//每公里完成的总时间
    private int km_num;//每公里完公里数(第n个公里)
    /**
     * cal and step are ints here but Strings in DisSport, so moving values between the two types
     * needs a conversion.
     */
    private int cal;
    private int step;
    private String sport_key;
    /**
     * lat and lng are doubles while speed and distance are floats; each setter stores its value
     * unchanged, with no range check.
     */
    private double lng;
    private float speed;
    private double lat;
    /**
     * Kept next to time and km_num, so three timing and counting fields exist side by side and a
     * caller must choose which one to fill.
     */
    private int km_time;
    private int heart_rate;
    private float distance;




    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getKm_num() {
        return km_num;
    }

    public void setKm_num(int km_num) {
        this.km_num = km_num;
    }

    public int getCal() {
        return cal;
    }

    public void setCal(int cal) {
        this.cal = cal;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public String getSport_key() {
        return sport_key;
    }

    public void setSport_key(String sport_key) {
        this.sport_key = sport_key;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public int getKm_time() {
        return km_time;
    }

    public void setKm_time(int km_time) {
        this.km_time = km_time;
    }

    public int getHeart_rate() {
        return heart_rate;
    }

    public void setHeart_rate(int heart_rate) {
        this.heart_rate = heart_rate;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
