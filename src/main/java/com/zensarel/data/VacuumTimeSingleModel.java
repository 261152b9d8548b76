/*
 * Mutable record pairing a plan name and selection flag with a prepaid code and a slot number; it
 * has no validation.
 */
package com.zensarel.data;

public class VacuumTimeSingleModel {
    private String planName;
    private boolean isSelected;
    private String prepaidCode;
    private String slotNumber;

    public String getPrepaidCode() {
        return prepaidCode;
    }

    public void setPrepaidCode(String prepaidCode) {
        this.prepaidCode = prepaidCode;
    }

    public String getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(String slotNumber) {
        this.slotNumber = slotNumber;
    }

    /**
     * Leaves prepaidCode null, so callers needing it must call setPrepaidCode.
     */
    public VacuumTimeSingleModel(String planName, boolean isSelected, String slotNumber) {
        this.planName = planName;
        this.isSelected = isSelected;
        this.slotNumber = slotNumber;
    }

    /**
     * Leaves all strings null and the flag false, so callers fill every field through the setters.
     */
    public VacuumTimeSingleModel() {

    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
