package com.zensarel.utility;

public enum  IntentKeys {

    /**
     * The key "USER_TYPE" differs from the constant name. Every other key equals its name.
     */
    COMING_FOR("USER_TYPE"),                                                    // type of user
    CARD_DETAIL("CARD_DETAIL"),                                                 // Card Detail
    CC_CARD_NUM("CC_CARD_NUM"),                                                 // Credit card number
    STATE_LIST("STATE_LIST"),                                                   // State/province list
    PLATE_STATE_LIST("PLATE_STATE_LIST"),                                       // State/province list
    COUNTRY_LIST("COUNTRY_LIST"),                                               // Country list
    SELECTED("SELECTED"),                                                       // selected values
    SELECTED_STATE_AND_COUNTRY("SELECTED_STATE_AND_COUNTRY"),                  // selected state and country
    ADD_VACUUM_TIME("ADD_VACUUM_TIME"),                                         // Vacuum time
    PASS_PLAN("PASS_PLAN"),                                                     // Pass plan flag to know the plan type
    CLUB_PLAN("CLUB_PLAN"),                                                     //check for club
    GIFT("GIFT"),                                                               //check for gift card
    CLUB_PLAN_ZERO ("CLUB_PLAN_ZERO"),                                          // Flag to know for zero plan of club
    ADD_FUNDS("ADD_FUNDS"),                                                     //To move to add funds
    RECIPIENT_NAME("RECIPIENT_NAME"),                                           // name of recipient
    RECIPIENT_PHONE("RECIPIENT_PHONE"),                                         // phone of recipient
    RECIPIENT_EMAIL("RECIPIENT_EMAIL"),                                         // email of recipient
    RECIPIENT_SELECTED("RECIPIENT_SELECTED"),                                   // Selected Recipient
    RECIPIENT_MESSAGE("RECIPIENT_MESSAGE"),                                     // Gift Card message
    BARCODE ("BARCODE"),                                                        // barcode
    CHANGE_MY_PASS_PLAN("CHANGE_MY_PASS_PLAN"),                                 // Change pass plan intent
    SWITCH_PLAN("SWITCH_PLAN"),                                                 //to switch plan
    UPGRADE_CLUB_PLAN("UPGRADE_CLUB_PLAN"),                                     //to upgrade club plan
    CC_UPDATE("CC_UPDATE"),                                                     //to update credit card
    LOCATION_ID("LOCATION_ID"),                                                 //location id
    SELECTED_STATE_CODE("SELECTED_STATE_CODE"),                                 //selected state code
    CAR_WASH_DETAIL("CAR_WASH_DETAIL"),
    PLAN_DETAIL("PLAN_DETAIL"),
    EDIT_RECIPIENT_DETAIL("EDIT_RECIPIENT_DETAIL"),
    PLAN_EXPIRY("PLAN_EXPIRY"),
    DUMMY_ENTRY("DUMMY_ENTRY"),
    SIGN_UP("SIGN_UP"),
    UPDATE_CUSTOMER("UPDATE_CUSTOMER"),
    /**
     * This key is separate from COMING_FOR, whose key is "USER_TYPE".
     */
    COMING_FROM("COMING_FROM"),
    SIMPLE_REGISTRATION("SIMPLE_REGISTRATION"),
    SOCIAL_REGISTRATION("SOCIAL_REGISTRATION"),
    EXISTING_CUSTOMER("EXISTING_CUSTOMER"),
    LOGIN("LOGIN");

    /**
     * Set only by the constructor and never changed. Keys must stay distinct, or two constants
     * would address the same value.
     */
    private String text;

    /**
     * Returns the same value as toString.
     */
    public String getKey()
    {
        return text;
    }

    IntentKeys(String text) {
        this.text = text;
    }

    /**
     * Returns the key, so string concatenation yields the key. valueOf still matches constant
     * names, so valueOf("USER_TYPE") throws IllegalArgumentException.
     */
    @Override
    public String toString() {
        return text;
    }
}
