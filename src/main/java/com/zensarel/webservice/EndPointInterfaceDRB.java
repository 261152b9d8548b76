/*
 * Declares the Retrofit endpoints of the DRB service: customer, prepaid wallet, pass-plan and
 * club-plan lookups, the item list, and sale, customer and pass-plan writes. Each method returns
 * an unexecuted Call<ResponseBody>, so the caller chooses enqueue or execute and parses the raw
 * body itself. Path parameters marked encoded are inserted as given, so callers must pass text
 * that is already URL-escaped.
 */
package com.zensarel.webservice;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface EndPointInterfaceDRB {

    @GET("customer/{CUSTOMER_CODE}/{CUSTOMER_LAST_NAME}")
    Call<ResponseBody> getCustomerInfo(@Path(value = "CUSTOMER_CODE", encoded = true) String customerCode, @Path(value = "CUSTOMER_LAST_NAME", encoded = true) String customerLastName);

    @GET("customer/{CUSTOMER_CODE}")
    Call<ResponseBody> getPermanentCustomerInfo(@Path(value = "CUSTOMER_CODE", encoded = true) String customerCode);

    @GET("prepaid/balance/{PREPAID_CODE}")
    Call<ResponseBody> getWalletBalance(@Path(value = "PREPAID_CODE", encoded = true) String prepaidCode);

    /**
     * Only BAR_CODE is taken as already escaped; Retrofit escapes LAST_NAME_OR_CARD itself here,
     * unlike the club-plan lookup, where both parameters are inserted as given.
     */
    @GET("command/new-passplan-lookup/{BAR_CODE}/{LAST_NAME_OR_CARD}")
    Call<ResponseBody> getPassPlanLookUpInfo(@Path(value = "BAR_CODE", encoded = true) String bar_code, @Path("LAST_NAME_OR_CARD") String lastNameOrCard);

    @GET("clubplan/{CUSTOMER_ID}")
    Call<ResponseBody> getCustomerClubPlan(@Path("CUSTOMER_ID") String customerId);

    @GET("passplan/{CUSTOMER_ID}")
    Call<ResponseBody> getCustomerPassPlan(@Path("CUSTOMER_ID") String customerId);

    @GET("command/new-clubplan-lookup/{BAR_CODE}/{LAST_NAME_OR_CARD}")
    Call<ResponseBody> getClubPlanLookUpInfo(@Path(value = "BAR_CODE", encoded = true) String bar_code, @Path(value = "LAST_NAME_OR_CARD", encoded = true) String lastNameOrCard);

    @GET("items")
    Call<ResponseBody> getItems();

    /**
     * Each write call sends its map as the request body through the converter the Retrofit
     * instance was built with; the header only fixes the declared content type.
     */
    @Headers("Content-Type: application/json")
    @POST("sale")
    Call<ResponseBody> salesPost(@Body HashMap<String, Object> map);

    @Headers("Content-Type: application/json")
    @PUT("sale")
    Call<ResponseBody> salesPut(@Body HashMap<String, Object> map);

    @Headers("Content-Type: application/json")
    @PATCH("sale")
    Call<ResponseBody> salesPatch(@Body HashMap<String, Object> map);

    /**
     * Uses the same verb and path as customerPost, so both methods send an identical request.
     */
    @Headers("Content-Type: application/json")
    @POST("customer")
    Call<ResponseBody> updateCustomerInfo(@Body HashMap<String, Object> map);

    @Headers("Content-Type: application/json")
    @POST("customer")
    Call<ResponseBody> customerPost(@Body HashMap<String, Object> map);


    @Headers("Content-Type: application/json")
    @PUT("customer")
    Call<ResponseBody> customerPut(@Body HashMap<String, Object> map);

    @Headers("Content-Type: application/json")
    @PATCH("passplan")
    Call<ResponseBody> changePassPlan(@Body HashMap<String, Object> map);

    @Headers("Content-Type: application/json")
    @PATCH("passplan/creditcard")
    Call<ResponseBody> updateCreditCard(@Body HashMap<String, Object> map);


    @HTTP(method = "DELETE", path = "passplan", hasBody = true)
    @Headers("Content-Type: application/json")
    Call<ResponseBody> cancelPassPlan(@Body HashMap<String, Object> map);

}
