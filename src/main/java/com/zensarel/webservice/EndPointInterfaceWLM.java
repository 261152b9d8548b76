/*
 * Declares the Retrofit endpoints of the WLM service: the token request, configurable items and
 * text, locations, operating hours, customer details, the privacy policy and the state list. Each
 * method returns an unexecuted Call<ResponseBody> carrying the raw body, and Retrofit escapes
 * every path value.
 */
package com.zensarel.webservice;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface EndPointInterfaceWLM {

    /**
     * The map entries are sent as form fields in the request body, and Retrofit escapes each name
     * and value.
     */
    @FormUrlEncoded
    @POST("token")
    Call<ResponseBody> requestGetToken(@FieldMap Map<String, String> map);

    @GET("item/{ORG_ID}/{TYPE}")
    Call<ResponseBody> getConfigurableItemById(@Path("ORG_ID") String org_id, @Path("TYPE") String itemType);

    /**
     * The two doubles are written into the path as their string form, and the trailing slash stays
     * part of the URL.
     */
    @GET("geoLocation/all/{CUSTOMER_ID}/{LAT}/{LNG}/")
    Call<ResponseBody> getLocations(@Path("CUSTOMER_ID") String cust_id, @Path("LAT") double lat, @Path("LNG") double lng);

    @GET("OperationHour/{ORG_ID}/{CAR_WASH_ID}")
    Call<ResponseBody> getHoursOfOperation(@Path("ORG_ID") String org_id, @Path("CAR_WASH_ID") String wash_id);

    @GET("text/Html/{ORG_ID}")
    Call<ResponseBody> getConfigurableText(@Path("ORG_ID") String org_id);

    @GET("customer/{CUSTOMER_ID}")
    Call<ResponseBody> getCustomerDetails(@Path("CUSTOMER_ID") String customer_id);

    @GET("customer/privacypolicy/{ORG_ID}")
    Call<ResponseBody> getPrivacyPolicyText(@Path("ORG_ID") String org_id);

    @GET("state")
    Call<ResponseBody> getAllStates();
}
