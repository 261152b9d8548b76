/*
 * Describes one purchasable plan: item, slot number, title, description, notes, amount, gift-pass
 * and free-wash URLs, and plan type, all as strings, plus a selection flag. It can be passed
 * between Android components as a Parcelable. The two public constructors differ only in planType,
 * which the shorter one leaves null. The Parcel constructor must mirror writeToParcel's order,
 * with the flag last as one byte.
 */
package com.zensarel.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PlanModel implements Parcelable {

    private String Item;
    private String SlotNumber;
    private String Title;
    private String Description;
    private String Notes;
    /**
     * The "" default only matters if no constructor sets it, and both constructors overwrite it,
     * so a null argument still leaves Amount null.
     */
    private String Amount = "";
    private String GiftPassURL;
    private String freeWashURL;
    private String planType;

    /**
     * Not derived from any other field; callers set it, and it survives parceling as one byte.
     */
    private boolean isSelected;

    /**
     * Leaves planType null, and a parcel round trip keeps it null because null strings are written
     * and read back as null.
     */
    public PlanModel(String item, String slotNumber, String title, String description, String notes, String amount, String giftPassURL, boolean isSelected, String freeWashURL) {
        Item = item;
        SlotNumber = slotNumber;
        Title = title;
        Description = description;
        Notes = notes;
        Amount = amount;
        GiftPassURL = giftPassURL;
        this.isSelected = isSelected;
        this.freeWashURL = freeWashURL;
    }

    /**
     * Same as the nine-argument constructor but also stores planType.
     */
    public PlanModel(String item, String slotNumber, String title, String description, String notes, String amount, String giftPassURL, boolean isSelected, String freeWashURL, String planType) {
        Item = item;
        SlotNumber = slotNumber;
        Title = title;
        Description = description;
        Notes = notes;
        Amount = amount;
        GiftPassURL = giftPassURL;
        this.isSelected = isSelected;
        this.freeWashURL = freeWashURL;
        this.planType = planType;
    }

    /**
     * The fields must be read in the same order writeToParcel writes them: nine strings, then the
     * selection byte. Any non-zero byte reads back as selected.
     */
    protected PlanModel(Parcel in) {
        Item = in.readString();
        SlotNumber = in.readString();
        Title = in.readString();
        Description = in.readString();
        Notes = in.readString();
        Amount = in.readString();
        GiftPassURL = in.readString();
        freeWashURL = in.readString();
        planType = in.readString();
        isSelected = in.readByte() != 0;
    }

    /**
     * Found by the platform through this exact static name; it delegates to the protected Parcel
     * constructor.
     */
    public static final Creator<PlanModel> CREATOR = new Creator<PlanModel>() {
        @Override
        public PlanModel createFromParcel(Parcel in) {
            return new PlanModel(in);
        }

        @Override
        public PlanModel[] newArray(int size) {
            return new PlanModel[size];
        }
    };

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public String getItem() {
        return Item;
    }

    public void setItem(String item) {
        Item = item;
    }

    public String getSlotNumber() {
        return SlotNumber;
    }

    public void setSlotNumber(String slotNumber) {
        SlotNumber = slotNumber;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getNotes() {
        return Notes;
    }

    public void setNotes(String notes) {
        Notes = notes;
    }

    public String getGiftPassURL() {
        return GiftPassURL;
    }

    public void setGiftPassURL(String giftPassURL) {
        GiftPassURL = giftPassURL;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }


    public String getFreeWashURL() {
        return freeWashURL;
    }

    public void setFreeWashURL(String freeWashURL) {
        this.freeWashURL = freeWashURL;
    }

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcelOut, int arg1) {
        parcelOut.writeString(this.Item);
        parcelOut.writeString(this.SlotNumber);
        parcelOut.writeString(this.Title);
        parcelOut.writeString(this.Description);
        parcelOut.writeString(this.Notes);
        parcelOut.writeString(this.Amount);
        parcelOut.writeString(this.GiftPassURL);
        parcelOut.writeString(this.freeWashURL);
        parcelOut.writeString(this.planType);
        parcelOut.writeByte((byte) (this.isSelected?1: 0));
    }
}
