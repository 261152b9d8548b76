/*
 * Mutable pair of plate number and state with no validation of its own. clear() sets both to empty
 * strings, not null, so the length() checks in LicensePlateModel still work after clearing.
 */
package com.zensarel.data;

public class LicensePlateType {

    private String plateNumber;
    private String plateState;

    public String getNumber() {
        return plateNumber;
    }

    public void setNumber(String number) {
        this.plateNumber = number;
    }

    public String getState() {
        return plateState;
    }

    public void setState(String state) {
        this.plateState = state;
    }

    private LicensePlateType() {}
    public LicensePlateType(String number, String state) {
        this.plateNumber = number;
        this.plateState = state;
    }

    public void clear() {
        this.plateNumber = "";
        this.plateState = "";
    }

}
