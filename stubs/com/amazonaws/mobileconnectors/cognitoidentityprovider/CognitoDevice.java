/* Stand-in for the AWS Mobile SDK class CognitoDevice: a remembered device. The stand-in pool does
 * not remember devices, so it hands out none. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import java.util.Date;

public class CognitoDevice {

    private final String deviceKey;
    private final String deviceName;
    private final Date createDate;

    CognitoDevice(String deviceKey, String deviceName, Date createDate) {
        this.deviceKey = deviceKey;
        this.deviceName = deviceName;
        this.createDate = createDate;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Date getCreateDate() {
        return createDate;
    }
}
