/*
 * Shows the signed-in customer's profile. It reads the customer code, last name and creation type
 * from DRBPreference, then requests the customer record through Retrofit. Fields of the returned
 * "Customer" JSON object are copied into preferences, and setData fills the text views from those
 * stored values. The preference read must run before the request, and setData only after the
 * response has been written. The edit button opens MyInfoUpdateActivity for a result; when the
 * matching result code comes back, the preferences are read again and the request is repeated.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zensarel.R;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.EndPointInterfaceDRB;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MyInfoActivity extends AppCompatActivity {


    private TextView headerTitle;
    private Toolbar toolBar;
    private ImageView moveToHome, moveBack, imageViewHome;
    private TextView editInfo;

    /**
     * These views are filled only by setData, so they keep their layout contents until a 200
     * response with a "Customer" object arrives.
     */
    private TextView textName, textAddress, textEmail, textPhone, textCity, textState, textCountry, textZipCode;

    /**
     * Start empty and are overwritten by getCustomerPreference; customerCode and customerLastName
     * form the request path, and customerCreationType picks which path shape is used.
     */
    private String customerID = "", customerCode = "";
    private String customerLastName = "";
    private String customerCreationType = "";

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info);
        // The request below builds its URL from the fields this fills, so it has to run before
        // callGetCustomerInfo.
        getCustomerPreference();
        initViews();
        // When offline, only the dialog is shown and no request is made, so the views keep their
        // layout defaults.
        if (CheckInternet.isInternetOn(this)) {
            callGetCustomerInfo();
        } else {
            DialogConstant.showInternetNotWorking(this);
        }

    }

    private void getCustomerPreference() {
        customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
        customerCreationType = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);
    }

    private void initViews() {

        toolBar = findViewById(R.id.common_tool_bar);
        // The home, back and title views are looked up inside the toolbar rather than the whole
        // layout.
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        // One shared listener serves the home, back and edit views; it tells them apart by view
        // id.
        moveToHome.setOnClickListener(listener);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listener);
        headerTitle = toolBar.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.tool_bar_header_my_info));

        editInfo = findViewById(R.id.text_view_edit_info);
        editInfo.setOnClickListener(listener);

        textName = findViewById(R.id.textView_name);
        textAddress = findViewById(R.id.textView_address);
        textPhone = findViewById(R.id.textView_phone);
        textEmail = findViewById(R.id.textView_email);
        textAddress = findViewById(R.id.textView_address);
        textCountry = findViewById(R.id.textView_country);
        textState = findViewById(R.id.textView_state);
        textCity = findViewById(R.id.textView_city);
        textZipCode = findViewById(R.id.textView_zip_code);


    }
    private void callGetCustomerInfo() {

        // Checked again here because onActivityResult also calls this method.
        if (CheckInternet.isInternetOn(MyInfoActivity.this)) {
            // Every path below that ends the request hides this bar again: a 200 response, another
            // 2xx code, a non-2xx response, a transport failure, or the encoding catch.
            CustomProgressBar.showProgressBar(MyInfoActivity.this, false);
            String baseUrlByCreationType =null;
            try {
                // A permanent customer's path is /customer/{code}, with the code first passed
                // through HelperMethods.encodeCustomerCode and then URL-encoded. Any other type
                // uses /customer/{code}/{last name}; for example, a code of "AB 12" is encoded as
                // "AB+12", because URLEncoder turns spaces into plus signs.
                if(customerCreationType.equals("CREATION_TYPE_PERMANENT")){
                    baseUrlByCreationType = getResources().getString(R.string.site_watch_api_environment) + "/customer/" + URLEncoder.encode(HelperMethods.encodeCustomerCode(customerCode), "UTF-8");
                }else{
                    // The last name is encoded with the one-argument URLEncoder.encode, which uses
                    // the platform default charset rather than the explicit "UTF-8" used for the
                    // code.
                    baseUrlByCreationType = getResources().getString(R.string.site_watch_api_environment) + "/customer/" + URLEncoder.encode(customerCode, "UTF-8") + "/" + URLEncoder.encode(HelperMethods.encodeLastName(customerLastName));

                }

            } catch (UnsupportedEncodingException e) {
                CustomProgressBar.hideProgressBar();
            }

            // The URL built above, together with the "GET" method, is handed to APIFactoryDRB to
            // obtain the Retrofit client.
            Retrofit retrofitClient = APIFactoryDRB.getRetrofitClientDRB(MyInfoActivity.this, "GET", baseUrlByCreationType, null);
            EndPointInterfaceDRB endPointInterface = retrofitClient.create(EndPointInterfaceDRB.class);
            Call<ResponseBody> responseBodyCall ;
            // The same creation-type test picks the endpoint method: the permanent call takes only
            // the code, the other takes the code and last name, matching the two URL shapes built
            // above.
            if(customerCreationType.equals("CREATION_TYPE_PERMANENT")){
                responseBodyCall = endPointInterface.getPermanentCustomerInfo(customerCode);
            }else{
                responseBodyCall = endPointInterface.getCustomerInfo(customerCode,customerLastName);
            }

            // enqueue runs the call asynchronously; Retrofit on Android delivers onResponse and
            // onFailure on the main thread, so the views can be updated directly.
            responseBodyCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    // isSuccessful covers any 2xx code, but only 200 is parsed; another 2xx code,
                    // such as 204, just hides the progress bar.
                    if (response.isSuccessful()) {
                        if (response.code() == 200) {
                            try {
                                CustomProgressBar.hideProgressBar();
                                // HelperMethods.responseYesSuccessful supplies the body text that
                                // is parsed as JSON below.
                                String responseString = HelperMethods.responseYesSuccessful(response);
                                JSONObject jsonObject = new JSONObject(responseString);
                                // Without a "Customer" key nothing is stored and setData is not
                                // called, so the screen keeps what it showed before.
                                if(jsonObject.has("Customer")){
                                    JSONObject customerObject = jsonObject.getJSONObject("Customer");
                                    // Each field is stored only when its key is present; a missing
                                    // key leaves the previously saved value in place.
                                    if(customerObject.has(PreferenceKeys.CODE.getKey())){
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.CODE,customerObject.optString(PreferenceKeys.CODE.getKey()));
                                    }
                                    if(customerObject.has(PreferenceKeys.CUSTOMER_ID.getKey())){
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.CUSTOMER_ID,customerObject.optString(PreferenceKeys.CUSTOMER_ID.getKey()));
                                    }
                                    if(customerObject.has(PreferenceKeys.FIRST_NAME.getKey())){
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.FIRST_NAME,customerObject.optString(PreferenceKeys.FIRST_NAME.getKey()));
                                    }
                                    if(customerObject.has(PreferenceKeys.LAST_NAME.getKey())){
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.LAST_NAME,customerObject.optString(PreferenceKeys.LAST_NAME.getKey()));
                                        // The last name is saved under two keys. LAST_NAME is used
                                        // for display, while CUSTOMER_LAST_NAME is what
                                        // getCustomerPreference reads, so a changed last name is
                                        // used in the next request path.
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.CUSTOMER_LAST_NAME,customerObject.optString(PreferenceKeys.LAST_NAME.getKey()));
                                    }
                                    if(customerObject.has(PreferenceKeys.MI.getKey())){
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.MI,customerObject.optString(PreferenceKeys.MI.getKey()));
                                    }else{
                                        // Unlike most fields, a missing middle initial is removed,
                                        // so one from an earlier response is not shown again.
                                        DRBPreference.getInstance(MyInfoActivity.this).removeValue(PreferenceKeys.MI);
                                    }
                                    if(customerObject.has(PreferenceKeys.EMAIL.getKey())){
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.EMAIL,customerObject.optString(PreferenceKeys.EMAIL.getKey()));
                                    }
                                    if(customerObject.has(PreferenceKeys.PRIMARY_PHONE.getKey())){
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.PRIMARY_PHONE,customerObject.optString(PreferenceKeys.PRIMARY_PHONE.getKey()));
                                    }
                                    if(customerObject.has(PreferenceKeys.ADDRESS1.getKey())){
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.ADDRESS1,customerObject.optString(PreferenceKeys.ADDRESS1.getKey()));
                                    }
                                    if(customerObject.has(PreferenceKeys.ADDRESS2.getKey())){
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.ADDRESS2,customerObject.optString(PreferenceKeys.ADDRESS2.getKey()));
                                    }else {
                                        // A missing second address line is also removed, so
                                        // setData does not append an old one.
                                        DRBPreference.getInstance(MyInfoActivity.this).removeValue(PreferenceKeys.ADDRESS2);
                                    }
                                    if(customerObject.has(PreferenceKeys.STATE.getKey())){
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.STATE,customerObject.optString(PreferenceKeys.STATE.getKey()));
                                    }
                                    if(customerObject.has(PreferenceKeys.CITY.getKey())){
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.CITY,customerObject.optString(PreferenceKeys.CITY.getKey()));
                                    }
                                    if(customerObject.has(PreferenceKeys.ZIP_EXT.getKey())){
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.ZIP_EXT,customerObject.optString(PreferenceKeys.ZIP_EXT.getKey()));
                                    }
                                    if(customerObject.has(PreferenceKeys.DO_NOT_MAIL.getKey())){
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.DO_NOT_MAIL,customerObject.optString(PreferenceKeys.DO_NOT_MAIL.getKey()));
                                    }
                                    // Runs only after every write above, because setData reads all
                                    // of its values back from preferences.
                                    setData();
                                }

                            } catch (JSONException j) {
                                j.printStackTrace();

                            }
                        } else {
                            CustomProgressBar.hideProgressBar();
                        }

                    } else if (!response.isSuccessful()) {
                        // For non-2xx codes the bar is hidden, and
                        // HelperMethods.responseNotSuccessful handles the response with this
                        // activity as context; anything it throws is only printed.
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response,MyInfoActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Reached when no HTTP response arrived at all; the dialog is shown with the
                    // HTTPKeys.RETROFIT_FAILURE key.
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(MyInfoActivity.this, HTTPKeys.RETROFIT_FAILURE);

                }

            });
        } else {
            DialogConstant.showInternetNotWorking(this);
        }
    }

    private void setData() {
        // These locals shadow the customerCode and customerLastName fields, so the values used for
        // the next request are not changed here.
        String customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CODE);
        String customerId = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID);
        String customerFirstName = DRBPreference.getInstance(this).getValue(PreferenceKeys.FIRST_NAME);
        String customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.LAST_NAME);
        String customerMi = DRBPreference.getInstance(this).getValue(PreferenceKeys.MI);

        // With first name "Ann", middle initial "B" and last name "Lee", this shows "Ann B Lee";
        // with an empty middle initial it shows "Ann Lee".
        if(!customerMi.equals(""))
            textName.setText(customerFirstName+" "+customerMi+" "+customerLastName);
        else
            textName.setText(customerFirstName+" "+customerLastName);

        String customerEmail = DRBPreference.getInstance(this).getValue(PreferenceKeys.EMAIL);
        textEmail.setText(customerEmail);
        String customerPhone = DRBPreference.getInstance(this).getValue(PreferenceKeys.PRIMARY_PHONE);
        // The stored phone number is shown only after passing through
        // HelperMethods.maskPhoneNumber.
        textPhone.setText(HelperMethods.maskPhoneNumber(customerPhone));
        String customerAddress1 = DRBPreference.getInstance(this).getValue(PreferenceKeys.ADDRESS1);
        String customerAddress2 = DRBPreference.getInstance(this).getValue(PreferenceKeys.ADDRESS2);

        // "12 Main St" with a second line of "Apt 4" is shown as "12 Main St, Apt 4"; an empty
        // second line shows only the first.
        if(customerAddress2.equals(""))
            textAddress.setText(customerAddress1);
        else
            textAddress.setText(customerAddress1+", "+customerAddress2);

        // COUNTRY is not written by the response handler above, so this shows whatever value was
        // stored earlier.
        String customerCountry = DRBPreference.getInstance(this).getValue(PreferenceKeys.COUNTRY);
        textCountry.setText(customerCountry);
        String customerState = DRBPreference.getInstance(this).getValue(PreferenceKeys.STATE);
        textState.setText(customerState);
        String customerCity = DRBPreference.getInstance(this).getValue(PreferenceKeys.CITY);
        textCity.setText(customerCity);
        // The ZIP_EXT value is what appears in the zip code view.
        String customerZipCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.ZIP_EXT);
        textZipCode.setText(customerZipCode);
        String doNotMail = DRBPreference.getInstance(this).getValue(PreferenceKeys.DO_NOT_MAIL);

    }

    /**
     * Nothing is reloaded on resume; fresh data is fetched only in onCreate and after the edit
     * result.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Clicks are dispatched by view id; an id not listed in the switch is ignored.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_back:
                    // Back finishes this activity, returning to the previous screen, while home
                    // goes to the menu through ActivityUtils.
                    finish();
                    break;

                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(MyInfoActivity.this);
                    break;

                case R.id.text_view_edit_info:
                    // The edit screen is opened only when online; otherwise only the dialog
                    // appears.
                    if (CheckInternet.isInternetOn(MyInfoActivity.this)) {
                        Intent intent = new Intent(MyInfoActivity.this, MyInfoUpdateActivity.class);
                        // 131: request code answered by the update screen in onActivityResult
                        startActivityForResult(intent, Constants.REQ_CODE_FOR_EDIT_MY_INFO);
                    } else {
                        DialogConstant.showInternetNotWorking(MyInfoActivity.this);
                    }
                    break;
            }

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 132: the update screen saved changes, so reload the customer info
        if (requestCode == Constants.REQ_CODE_FOR_EDIT_MY_INFO &&
                resultCode == Constants.RES_CODE_FOR_UPDATE_MY_INFO) {
            // The preferences are read again first, so the request uses the code and last name as
            // they are now stored.
            if (CheckInternet.isInternetOn(this)) {
                getCustomerPreference();
                callGetCustomerInfo();
            } else {
                DialogConstant.showInternetNotWorking(MyInfoActivity.this);
            }
        }

    }


}
