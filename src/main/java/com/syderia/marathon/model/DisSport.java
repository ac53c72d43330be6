/*
 * Carries one activity summary as strings plus an int id, and passes it between Android components
 * as a Parcelable. Instances are filled through the setters, or rebuilt by CREATOR from a parcel
 * that writeToParcel produced. A parcel stores values without names, so the two methods must visit
 * all fifteen fields in the same order and with the same types. It shares eleven field names with
 * Sport, which types most of them as numbers, and adds pace, fastPace, slowPace and totalDistance.
 */
package com.syderia.marathon.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DisSport implements Parcelable {

    private String sport_key;
    private String distance;//里程
    private String duration;//时长
    private String end_at;//结束时间
    private String create_at;//创建时间
    private String cal;
    private String heart_rate;
    /**
     * The only primitive field: unset it reads 0, while every unset String field stays null and is
     * written to the parcel as null.
     */
    private int id;
    private String speed;
    private String step;
    private String user_id;
    private String pace;//配速
    /**
     * fastPace, slowPace and totalDistance have no counterpart in Sport and are passed through as
     * given; nothing here parses or checks their format.
     */
    private String fastPace;
    private String slowPace;
    private String totalDistance;

    public String getFastPace() {
        return fastPace;
    }

    public void setFastPace(String fastPace) {
        this.fastPace = fastPace;
    }

    public String getSlowPace() {
        return slowPace;
    }

    public void setSlowPace(String slowPace) {
        this.slowPace = slowPace;
    }

    public String getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(String totalDistance) {
        this.totalDistance = totalDistance;
    }

    public String getPace() {
        return pace;
    }

    public void setPace(String pace) {
        this.pace = pace;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getCal() {
        return cal;
    }

    public void setCal(String cal) {
        this.cal = cal;
    }

    public String getHeart_rate() {
        return heart_rate;
    }

    public void setHeart_rate(String heart_rate) {
        this.heart_rate = heart_rate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getSport_key() {
        return sport_key;
    }

    public void setSport_key(String sport_key) {
        this.sport_key = sport_key;
    }



    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getEnd_at() {
        return end_at;
    }

    public void setEnd_at(String end_at) {
        this.end_at = end_at;
    }

    public String getCreate_at() {
        return create_at;
    }

    public void setCreate_at(String create_at) {
        this.create_at = create_at;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(sport_key);
        parcel.writeString(create_at);
        parcel.writeString(end_at);
        parcel.writeString(distance);
        parcel.writeString(cal);
        parcel.writeString(heart_rate);
        // id sits between String fields, so the reader must call readInt at exactly this position.
        parcel.writeInt(id);
        parcel.writeString(speed);
        parcel.writeString(step);
        parcel.writeString(user_id);
        parcel.writeString(duration);
        // The last four values are written after duration, so a reader that stops after duration
        // would leave them out.
        parcel.writeString(pace);
        parcel.writeString(fastPace);
        parcel.writeString(slowPace);
        parcel.writeString(totalDistance);
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild instances from a
     * parcel.
     */
    public static final Parcelable.Creator<DisSport> CREATOR=new Creator<DisSport>() {
        @Override
        public DisSport createFromParcel(Parcel parcel) {
            // Uses the implicit no-arg constructor and then sets the private fields directly,
            // which is allowed because the anonymous class is nested in DisSport.
            DisSport sport=new DisSport();
            sport.sport_key=parcel.readString();
            sport.create_at=parcel.readString();
            sport.end_at=parcel.readString();
            sport.distance=parcel.readString();
            sport.cal=parcel.readString();
            sport.heart_rate=parcel.readString();
            sport.id=parcel.readInt();
            sport.speed=parcel.readString();
            sport.step=parcel.readString();
            sport.user_id=parcel.readString();
            sport.duration=parcel.readString();
            sport.pace=parcel.readString();
            sport.fastPace=parcel.readString();
            sport.slowPace=parcel.readString();
            sport.totalDistance=parcel.readString();
            return sport;
        }

        @Override
        public DisSport[] newArray(int i) {
            // Returns an array of nulls of the requested length for the platform to fill.
            return new DisSport[i];
        }
    };
}
