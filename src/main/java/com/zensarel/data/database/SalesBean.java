/*
 * Carries one sale record as fifteen string fields. The constructor fills them all at once, and
 * getters and setters then read or replace them one at a time. No field is parsed or checked, so
 * prices, credits, dates and statuses stay whatever text was passed in, null included. toString
 * builds a readable dump of the record.
 */
package com.zensarel.data.database;

public class SalesBean {

    /**
     * Every field is a String, even the price, credit and expiry values, so any conversion to
     * numbers or dates has to happen outside this class.
     */
    private String plan_name;
    private String plan_description;
    private String plan_exp;
    private String wash_credit;
    private String sales_id;
    private String prepaid_code;
    private String customer_id;
    private String customer_code;
    private String customer_last_name;
    private String plan_type;
    private String sale_type;
    private String sale_price;
    private String plan_status;
    private String slot_number;
    private String free_wash;

    /**
     * Takes the fifteen values in the same order as the field declarations. Since every parameter
     * is a String, swapping two arguments still compiles and silently stores each value in the
     * wrong field.
     */
    public SalesBean(String plan_name, String plan_description, String plan_exp, String wash_credit, String sales_id, String prepaid_code, String customer_id, String customer_code, String customer_last_name, String plan_type, String sale_type, String sale_price, String plan_status, String slot_number, String free_wash) {
        this.plan_name = plan_name;
        this.plan_description = plan_description;
        this.plan_exp = plan_exp;
        this.wash_credit = wash_credit;
        this.sales_id = sales_id;
        this.prepaid_code = prepaid_code;
        this.customer_id = customer_id;
        this.customer_code = customer_code;
        this.customer_last_name = customer_last_name;
        this.plan_type = plan_type;
        this.sale_type = sale_type;
        this.sale_price = sale_price;
        this.plan_status = plan_status;
        this.slot_number = slot_number;
        this.free_wash = free_wash;
    }
    
    public String getFree_wash() {
        return free_wash;
    }

    /**
     * Changing free_wash leaves the toString output unchanged, because that method does not print
     * this field.
     */
    public void setFree_wash(String free_wash) {
        this.free_wash = free_wash;
    }


    public String getSlot_number() {
        return slot_number;
    }

    public void setSlot_number(String slot_number) {
        this.slot_number = slot_number;
    }

    /**
     * The price is kept as text, so "9.99" and "9.990" compare as different strings even though
     * they name the same amount.
     */
    public String getSale_price() {
        return sale_price;
    }

    public void setSale_price(String sale_price) {
        this.sale_price = sale_price;
    }

    public String getSale_type() {
        return sale_type;
    }

    public void setSale_type(String sale_type) {
        this.sale_type = sale_type;
    }

    public String getPlan_name() {
        return plan_name;
    }

    public void setPlan_name(String plan_name) {
        this.plan_name = plan_name;
    }

    public String getPlan_description() {
        return plan_description;
    }

    public void setPlan_description(String plan_description) {
        this.plan_description = plan_description;
    }

    /**
     * Returns the expiry exactly as stored; no format is enforced, so comparing two expiries
     * requires parsing them first.
     */
    public String getPlan_exp() {
        return plan_exp;
    }

    public void setPlan_exp(String plan_exp) {
        this.plan_exp = plan_exp;
    }

    /**
     * The credit count is held as text, so a value such as "3" must be parsed before any
     * arithmetic, and parsing fails on null or non-numeric text.
     */
    public String getWash_credit() {
        return wash_credit;
    }

    public void setWash_credit(String wash_credit) {
        this.wash_credit = wash_credit;
    }

    public String getSales_id() {
        return sales_id;
    }

    public void setSales_id(String sales_id) {
        this.sales_id = sales_id;
    }

    public String getPrepaid_code() {
        return prepaid_code;
    }

    public void setPrepaid_code(String prepaid_code) {
        this.prepaid_code = prepaid_code;
    }

    public String getCustomer_id() {
        return customer_id;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public String getCustomer_code() {
        return customer_code;
    }

    public void setCustomer_code(String customer_code) {
        this.customer_code = customer_code;
    }

    public String getCustomer_last_name() {
        return customer_last_name;
    }

    public void setCustomer_last_name(String customer_last_name) {
        this.customer_last_name = customer_last_name;
    }

    public String getPlan_type() {
        return plan_type;
    }

    public void setPlan_type(String plan_type) {
        this.plan_type = plan_type;
    }

    /**
     * Concatenates each field as name='value' in declaration order, except free_wash, which does
     * not appear. A null field prints as null inside the quotes, so a null plan_name gives
     * plan_name='null'.
     */
    @Override
    public String toString() {
        return "SalesBean{" +
                "plan_name='" + plan_name + '\'' +
                ", plan_description='" + plan_description + '\'' +
                ", plan_exp='" + plan_exp + '\'' +
                ", wash_credit='" + wash_credit + '\'' +
                ", sales_id='" + sales_id + '\'' +
                ", prepaid_code='" + prepaid_code + '\'' +
                ", customer_id='" + customer_id + '\'' +
                ", customer_code='" + customer_code + '\'' +
                ", customer_last_name='" + customer_last_name + '\'' +
                ", plan_type='" + plan_type + '\'' +
                ", sale_type='" + sale_type + '\'' +
                ", sale_price='" + sale_price + '\'' +
                ", plan_status='" + plan_status + '\'' +
                ", slot_number='" + slot_number + '\'' +
                '}';
    }

    /**
     * Stores whatever status text was given; nothing here ties it to PLAN_STATUS_ACTIVE or any
     * other constant.
     */
    public String getPlan_status() {
        return plan_status;
    }

    public void setPlan_status(String plan_status) {
        this.plan_status = plan_status;
    }
}
