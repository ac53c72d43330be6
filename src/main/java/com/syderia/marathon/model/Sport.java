/*
 * Holds one activity summary with numeric types and passes it between Android components as a
 * Parcelable. Callers fill it with setters, and CREATOR rebuilds it from the parcel that
 * writeToParcel wrote. Since a parcel has no field names, both sides must keep the same order and
 * the same primitive type for each of the eleven fields. DisSport carries the same field names as
 * Strings.
 */
package com.syderia.marathon.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Sport implements Parcelable {

    private String sport_key;
    private float distance;//里程
    private int duration;//时长
    /**
     * end_at and create_at are longs and travel through the parcel with writeLong and readLong, so
     * their full 64-bit value is kept.
     */
    private long end_at;//结束时间
    private long create_at;//创建时间
    private int cal;
    private int heart_rate;
    /**
     * id defaults to 0 when never set; sport_key and user_id default to null.
     */
    private int id;
    private float speed;
    private int step;
    private String user_id;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getCal() {
        return cal;
    }

    public void setCal(int cal) {
        this.cal = cal;
    }

    public int getHeart_rate() {
        return heart_rate;
    }

    public void setHeart_rate(int heart_rate) {
        this.heart_rate = heart_rate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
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



    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public long getEnd_at() {
        return end_at;
    }

    public void setEnd_at(long end_at) {
        this.end_at = end_at;
    }

    public long getCreate_at() {
        return create_at;
    }

    public void setCreate_at(long create_at) {
        this.create_at = create_at;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(sport_key);
        parcel.writeLong(create_at);
        parcel.writeLong(end_at);
        parcel.writeFloat(distance);
        parcel.writeInt(cal);
        parcel.writeInt(heart_rate);
        parcel.writeInt(id);
        parcel.writeFloat(speed);
        parcel.writeInt(step);
        parcel.writeString(user_id);
        // duration is written last, so a new field added here must also be read after duration.
        parcel.writeInt(duration);
    }

    /**
     * Android finds this public static field by name when it unparcels a Sport.
     */
    public static final Parcelable.Creator<Sport> CREATOR=new Creator<Sport>() {
        @Override
        public Sport createFromParcel(Parcel parcel) {
            // Created through the implicit no-arg constructor; the nested class may set private
            // fields directly.
            Sport sport=new Sport();
            sport.sport_key=parcel.readString();
            sport.create_at=parcel.readLong();
            sport.end_at=parcel.readLong();
            sport.distance=parcel.readFloat();
            sport.cal=parcel.readInt();
            sport.heart_rate=parcel.readInt();
            sport.id=parcel.readInt();
            sport.speed=parcel.readFloat();
            sport.step=parcel.readInt();
            sport.user_id=parcel.readString();
            sport.duration=parcel.readInt();
            return sport;
        }

        @Override
        public Sport[] newArray(int i) {
            // Returns an array of nulls of the given size for the platform to fill.
            return new Sport[i];
        }
    };
}
