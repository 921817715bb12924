/*
 * Models one tracker fix: its date, coordinates, speed, hdop value and 3D-fix flag. It is built
 * either from a server JSON object or directly from values. The JSON path shifts the epoch-seconds
 * timestamp by the device's time-zone offset and prefers the average speed when it is positive.
 * The getters expose the fields, and getDateComplete formats the time of day through DateManager.
 */
package com.pelmerio.pitrackbike.model;

import com.pelmerio.pitrackbike.utility.DateManager;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a model which store the info of the position coming from the tracker
 */
public class Position implements Serializable {

    private static final String KEY_DATE = "date";
    private static final String KEY_ID = "id";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LONG = "long";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_VELOCITY = "velocity";

    private static final String KEY_IS_3D_FIX = "is3DFix";
    private static final String KEY_HDOP = "hdop";
    private static final String KEY_AVG_VELOCITY = "avgVelocity";

    private Date date;
    private long id;
    private double latitude;
    private double longitude;
    /**
     * Seconds since the epoch after the local time-zone shift, while date holds the same shifted
     * instant in milliseconds.
     */
    private long timestamp;
    private float velocity;

    private boolean is3DFix;
    private float hdop;

    public boolean isIs3DFix() {
        return is3DFix;
    }

    public Date getDate() {
        return date;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getHdop() {
        return hdop;
    }

    public float getVelocity() {
        return velocity;
    }

    public long getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Reads the fields in order. If a key is missing or has the wrong type, the JSONException
     * stops parsing and every later field keeps its default of zero, false or a null date.
     */
    public Position(JSONObject jsonObject) {
        try {
            // The server value is in seconds. Example: 1000 s with a zone offset of +3600000 ms
            // gives offsetFromUtc 3600, newTimestamp (1000 + 3600) * 1000 = 4600000 ms, and
            // this.timestamp 4600.
            long timestamp = jsonObject.getLong(KEY_TIMESTAMP) * 1000;
            long offsetFromUtc = TimeZone.getDefault().getOffset(timestamp) / 1000;
            long newTimestamp = ((timestamp / 1000) + offsetFromUtc) * 1000;
            date = new Date(newTimestamp);
            this.timestamp = newTimestamp / 1000;
            id = jsonObject.getLong(KEY_ID);
            latitude = jsonObject.getDouble(KEY_LAT);
            longitude = jsonObject.getDouble(KEY_LONG);
            velocity = (float) jsonObject.getDouble(KEY_VELOCITY);
            float avgVelocity = (float)jsonObject.getDouble(KEY_AVG_VELOCITY);
            // A positive average replaces the instant speed. For example, velocity 12.5 with
            // avgVelocity 10 gives 10, while an average of 0 keeps 12.5.
            if(avgVelocity>0){
                velocity = avgVelocity;
            }
            hdop = (float) jsonObject.getDouble(KEY_HDOP);
            // Only the exact string "1" counts as a 3D fix.
            is3DFix = jsonObject.getString(KEY_IS_3D_FIX).equals("1");
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * Leaves id, timestamp, velocity and hdop at zero and is3DFix false.
     */
    public Position(Date date, double latitude, double longitude) {
        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Position(Date date, double latitude, double longitude, long timestamp, float velocity, boolean is3DFix, float hdop) {
        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
        this.velocity = velocity;
        this.is3DFix = is3DFix;
        this.hdop = hdop;
    }

    /**
     * Sets the HH:mm:ss pattern before each call, so the result is the time of day of date, e.g.
     * 14:05:09.
     */
    public String getDateComplete() {
        DateManager.setFormat("HH:mm:ss");
        return DateManager.dateToString(date);
    }

    /**
     * Throws NullPointerException when date is null, as happens after parsing a JSON object
     * without a timestamp.
     */
    public long getDateMillis() {
        return date.getTime();
    }

}
