/*
 * Builds a SalesBean from one JSON object by reading fifteen fixed keys and passing them as
 * strings to the SalesBean constructor. A caller constructs it with the object, then calls
 * convertJsonToSalesBean. Any exception during reading or construction is logged and swallowed, so
 * the method never throws and returns whatever result it last stored.
 */
package com.zensarel.data;

import android.util.Log;

import com.zensarel.data.database.SalesBean;

import org.json.JSONObject;

public class JsonToSalesBean {

    private JSONObject jsonBeanObject;
    /**
     * Stays null until a conversion succeeds; a later failed call returns this earlier value
     * instead of a new one.
     */
    private SalesBean salesBean;

    public JsonToSalesBean(JSONObject mJsonObject) {
        jsonBeanObject = mJsonObject;
    }

    /**
     * Each key is read only when present, so an absent key becomes "" instead of an exception. For
     * example, {"plan_name":"Gold"} yields a bean whose planName is "Gold" and whose other
     * fourteen values are all "". A null jsonBeanObject throws inside the try and ends in the
     * catch.
     */
    public SalesBean convertJsonToSalesBean() {
        try {
            String planName = jsonBeanObject.has("plan_name") ? jsonBeanObject.getString("plan_name") : "";
            String planDescription = jsonBeanObject.has("plan_description") ? jsonBeanObject.getString("plan_description") : "";
            String planExp = jsonBeanObject.has("plan_exp") ? jsonBeanObject.getString("plan_exp") : "";
            String washCredit = jsonBeanObject.has("wash_credit") ? jsonBeanObject.getString("wash_credit") : "";
            String salesId = jsonBeanObject.has("sales_id") ? jsonBeanObject.getString("sales_id") : "";
            String prepaidCode = jsonBeanObject.has("prepaid_code") ? jsonBeanObject.getString("prepaid_code") : "";
            String customerId = jsonBeanObject.has("customer_id") ? jsonBeanObject.getString("customer_id") : "";
            String customerCode = jsonBeanObject.has("customer_code") ? jsonBeanObject.getString("customer_code") : "";
            String customerLastName = jsonBeanObject.has("customer_last_name") ? jsonBeanObject.getString("customer_last_name") : "";
            String planType = jsonBeanObject.has("plan_type") ? jsonBeanObject.getString("plan_type") : "";
            String saleType = jsonBeanObject.has("sale_type") ? jsonBeanObject.getString("sale_type") : "";
            String salePrice = jsonBeanObject.has("sale_price") ? jsonBeanObject.getString("sale_price") : "";
            String planStatus = jsonBeanObject.has("plan_status") ? jsonBeanObject.getString("plan_status") : "";
            String slotNumber = jsonBeanObject.has("slot_number") ? jsonBeanObject.getString("slot_number") : "";
            String freeWash = jsonBeanObject.has("free_wash") ? jsonBeanObject.getString("free_wash") : "";


            // Arguments are all strings, so swapping two positions would still compile; the order
            // must match the SalesBean constructor's parameters.
            salesBean = new SalesBean(planName, planDescription, planExp, washCredit, salesId, prepaidCode, customerId, customerCode, customerLastName, planType, saleType, salePrice, planStatus, slotNumber, freeWash);
        } catch (Exception e) {

            // Even the logging call is guarded, so nothing escapes; on failure the caller gets
            // null if no earlier conversion succeeded.
            try {
                Log.e("DRB", e.toString());
            } catch (Exception e1) {

            }
        }
        return salesBean;
    }
}
