package com.syderia.marathon.model;

/**
 * Plain holder with nearly the same fields as Records, except that the lap counter is named km and
 * there is no separate time field. It only has getters and setters, with unset numbers reading 0
 * and sport_key null.
 */
public class Reports {

    private int km_time;//每公里完成的总时间
    private int km;//每公里完公里数(第n个公里)
    private int cal;
    private int step;
    private String sport_key;
    /**
     * lat and lng are doubles and speed and distance are floats. The setters store what they are
     * given without validation.
     */
    private double lng;
    private float speed;
    private double lat;
    /**
     * heart_rate is an int here, while DisSport keeps the field of the same name as a String.
     */
    private int heart_rate;
    private float distance;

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

    public int getKm() {
        return km;
    }

    public void setKm(int km) {
        this.km = km;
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
