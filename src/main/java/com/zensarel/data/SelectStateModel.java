package com.zensarel.data;

/**
 * One state from the WLM state list: its name, its code and its country.
 */
public class SelectStateModel {

    private String state;
    private String stateCode;
    private String country;

    public void setState(String state) {
        this.state = state;
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
