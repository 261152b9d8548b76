/*
 * Holds one car-wash site's address, coordinates, distance, contact and the opening hours for a
 * single day, all as strings, and lets the object travel between Android components as a
 * Parcelable. The platform rebuilds instances through CREATOR, which calls the Parcel constructor.
 * That constructor must read the twelve strings in exactly the order writeToParcel writes them.
 * The remaining methods are plain accessors with no checks.
 */
package com.zensarel.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CarWashLocation implements Parcelable {
    /**
     * The platform looks this static field up by name to recreate objects from a parcel, so it
     * must stay public, static and final.
     */
    public static final Creator<CarWashLocation> CREATOR = new Creator<CarWashLocation>() {
        @Override
        public CarWashLocation createFromParcel(Parcel source) {
            return new CarWashLocation(source);
        }

        @Override
        public CarWashLocation[] newArray(int size) {
            // Returns an array of nulls of the requested size, which the platform then fills.
            return new CarWashLocation[size];
        }
    };

    /**
     * Every field is kept as a string, so latitude, longitude and distance are never parsed or
     * range-checked here; callers needing numbers must convert them and handle bad text
     * themselves.
     */
    private String LocationId;
    private String Address1;
    private String Address2;
    private String City;
    private String State;
    private String Latitude;
    private String Longitude;
    private String Distance;
    private String Contact;
    private String startTime;
    private String endTime;
    private String day;


    /**
     * Stores the arguments as given with no validation, and null is allowed for any of them
     * because Parcel writes and reads null strings.
     */
    public CarWashLocation(String locationId, String address1, String address2, String city, String state, String latitude, String longitude, String distance, String contact, String startTime, String endTime, String day) {
        LocationId = locationId;
        Address1 = address1;
        Address2 = address2;
        City = city;
        State = state;
        Latitude = latitude;
        Longitude = longitude;
        Distance = distance;
        Contact = contact;
        this.startTime = startTime;
        this.endTime = endTime;
        this.day = day;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    /**
     * Each readString consumes the next value written by writeToParcel, so a field added in one
     * place must be added at the same position in the other. For example, if Contact were written
     * but not read, startTime would receive the contact value and every later field would shift by
     * one.
     */
    public CarWashLocation(Parcel source) {
        this.LocationId = source.readString();
        this.Address1 = source.readString();
        this.Address2 = source.readString();
        this.City = source.readString();
        this.State = source.readString();
        this.Latitude = source.readString();
        this.Longitude = source.readString();
        this.Distance = source.readString();
        this.Contact = source.readString();
        this.startTime = source.readString();
        this.endTime = source.readString();
        this.day = source.readString();
    }

    public String getLocationId() {
        return LocationId;
    }

    public void setLocationId(String locationId) {
        LocationId = locationId;
    }

    public String getAddress1() {
        return Address1;
    }

    public void setAddress1(String address1) {
        Address1 = address1;
    }

    public String getAddress2() {
        return Address2;
    }

    public void setAddress2(String address2) {
        Address2 = address2;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public String getLatitude() {
        return Latitude;
    }

    public void setLatitude(String latitude) {
        Latitude = latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public void setLongitude(String longitude) {
        Longitude = longitude;
    }

    public String getDistance() {
        return Distance;
    }

    public void setDistance(String distance) {
        Distance = distance;
    }

    public String getContact() {
        return Contact;
    }

    public void setContact(String contact) {
        Contact = contact;
    }

    @Override
    public void writeToParcel(Parcel parcelOut, int arg1) {
        parcelOut.writeString(this.LocationId);
        parcelOut.writeString(this.Address1);
        parcelOut.writeString(this.Address2);
        parcelOut.writeString(this.City);
        parcelOut.writeString(this.State);
        parcelOut.writeString(this.Latitude);
        parcelOut.writeString(this.Longitude);
        parcelOut.writeString(this.Distance);
        parcelOut.writeString(this.Contact);
        parcelOut.writeString(this.startTime);
        parcelOut.writeString(this.endTime);
        parcelOut.writeString(this.day);
    }

    @Override
    public int describeContents() {
        return 0;
    }


}
