/*
 * Shows wallet fund plans so the customer can pick one, then returns the choice to the caller as
 * an activity result. On create it reads the saved customer values and the intent, then builds the
 * list and adapter. When online it chains two requests: the items request collects slot prices,
 * and only when that succeeds does the wallet request build the plan list, copy each matching
 * slot's price onto its plan and preselect the plan passed in. The progress loader shown before
 * the first request stays up through the chain until the second request ends or a request fails.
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.R;
import com.zensarel.adapter.PlanAdapter;
import com.zensarel.data.ItemModel;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceDRB;
import com.zensarel.webservice.EndPointInterfaceWLM;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateFunds extends AppCompatActivity {

	private Toolbar toolBar;
	/**
	 * Filled by the items request and read by the wallet request to price each plan by slot
	 * number; it is null until the items request succeeds.
	 */
	private ArrayList<ItemModel> listOfItemsFromDRB;
	/**
	 * Backing list shared with the adapter; it is cleared and refilled in place, so the adapter
	 * keeps seeing the same list object.
	 */
	private ArrayList<PlanModel> listOfPlanFromWLM;

	private TextView noItemsFound;
	private RecyclerView recyclerViewUpdateFunds;
	private LinearLayoutManager linearLayoutManager;
	private PlanAdapter planAdapter;
	/**
	 * Plan passed in by the caller; its slot number decides which loaded plans start selected.
	 */
	private PlanModel planModelCameFromIntent;

	private TextView walletBalance;

	private String currentBalance = "";
	private String customerID = "";
	private String customerCode = "";
	private String customerLastName = "";

	private TextView buttonConfirm;
	private ImageView moveToHome;
	private ImageView moveBack;

	private String comingFor;

	/**
	 * Counts the selected plans seen by the confirm button, and a value above zero lets the result
	 * be returned; as a field it keeps its value between clicks.
	 */
	private int count;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so ViewPump can intercept view inflation for this activity.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_funds);
		// Preferences and intent values are read before initViews, because initViews may start the
		// requests whose results use planModelCameFromIntent.
		getCustomerPreference();
		getValuesFromIntent();
		initViews();
	}

	public void getValuesFromIntent() {
		// The plan extra is read only when a coming-for value is present; without one,
		// planModelCameFromIntent stays null and nothing is preselected.
		if (getIntent() != null && getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null) {
			if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.ADD_FUNDS.getKey())) {
				comingFor = IntentKeys.ADD_FUNDS.getKey();
			}
			planModelCameFromIntent = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
		}
	}

	private void getCustomerPreference() {
		customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
		customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
		customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
	}

	private void initViews() {
		toolBar = findViewById(R.id.common_tool_bar);
		moveToHome = toolBar.findViewById(R.id.image_view_home);
		moveToHome.setOnClickListener(listenersForTheScreen);
		moveBack = toolBar.findViewById(R.id.image_view_back);
		moveBack.setOnClickListener(listenersForTheScreen);
		buttonConfirm = findViewById(R.id.button_confirm);
		buttonConfirm.setOnClickListener(listenersForTheScreen);
		// The list and adapter are created before the request at the end of this method starts, so
		// the callbacks find them in place.
		listOfPlanFromWLM = new ArrayList<>();
		recyclerViewUpdateFunds = findViewById(R.id.recycler_view_update_funds);
		linearLayoutManager = new LinearLayoutManager(this);
		recyclerViewUpdateFunds.setLayoutManager(linearLayoutManager);
		recyclerViewUpdateFunds.setItemAnimator(new DefaultItemAnimator());
		recyclerViewUpdateFunds.setHasFixedSize(true);
		noItemsFound = findViewById(R.id.no_items_found);

		// Wallet Balance
		walletBalance = findViewById(R.id.wallet_balance);
		currentBalance = DRBPreference.getInstance(this).getValue(PreferenceKeys.WALLET_CURR_BALANCE);
		// An empty stored balance shows as $0.00; any other value is formatted by
		// HelperMethods.formatPrice and prefixed with a dollar sign.
		if (currentBalance.equals("")) {
			walletBalance.setText("$0.00");
		} else {
			walletBalance.setText("$" + HelperMethods.formatPrice(currentBalance));
		}

		planAdapter = new PlanAdapter(this, listOfPlanFromWLM);
		recyclerViewUpdateFunds.setAdapter(planAdapter);
		planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
			@Override
			public void onCardItemClick(View view, int position) {
				// Tapping a card flips that card and clears every other one, so taps leave at most
				// one plan selected, and tapping the selected card again leaves none. For example,
				// with plan 1 selected, tapping plan 2 leaves only plan 2 selected.
				for (int i = 0; i < listOfPlanFromWLM.size(); i++) {
					if (i == position) {
						if (listOfPlanFromWLM.get(position).isSelected()) {
							listOfPlanFromWLM.get(position).setSelected(false);
						} else if (!listOfPlanFromWLM.get(position).isSelected()) {
							listOfPlanFromWLM.get(position).setSelected(true);
						}
					} else {
						listOfPlanFromWLM.get(i).setSelected(false);
					}
				}
				// Redraws every row, since any of them may have changed state.
				planAdapter.notifyDataSetChanged();

			}
		});

		// When offline no request is made and the plan list stays empty.
		if (CheckInternet.isInternetOn(this)) {
			callGETItemsAPI();
		}

	}

	View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.image_view_home:
				ActivityUtils.getInstance().moveToMenuScreen(UpdateFunds.this);
				break;
			case R.id.image_view_back:
				finish();
				break;
			case R.id.button_confirm:
				Intent intent = new Intent();

				// putExtra overwrites the same key, so if more than one plan is selected the
				// result carries the last one in list order.
				for (int i = 0; i < listOfPlanFromWLM.size(); i++) {
					if (listOfPlanFromWLM.get(i).isSelected()) {
						count++;
						PlanModel planModel = listOfPlanFromWLM.get(i);
						intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
					}
				}

				// With nothing selected, a validation message is shown and the screen stays open.
				if (count > 0) {
					// The caller receives the chosen plan under the plan-detail key, together with
					// the edit-plan result code.
					setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intent);
					finish();

				} else {
					DialogConstant.showValidationMessage(UpdateFunds.this, getResources().getString(R.string.select_fund));
				}

				break;

			}
		}
	};

	/************************************************************************** Call WebApi*************************************************************************************************/
	// Call Items
	private void callGETItemsAPI() {
		// Shown here and hidden by the wallet request's callback, so each path that ends the chain
		// early must hide it itself.
		CustomProgressBar.showProgressBar(this, false); // Show Progress Loader
		EndPointInterfaceDRB apiInterface = APIFactoryDRB.getRetrofitClientDRB(this, "GET", getResources().getString(R.string.site_watch_api_environment) + "/items", null).create(EndPointInterfaceDRB.class);
		Call<ResponseBody> call = apiInterface.getItems();
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.isSuccessful()) { // On Sucess
					switch (response.code()) {
					case 200:
						try {
							String responseOK = HelperMethods.responseYesSuccessful(response);
							JSONObject json = new JSONObject(responseOK);
							// Recreated on each response; a response without an Items key leaves
							// it empty, and the wallet request still runs, so no plan gets a
							// price.
							listOfItemsFromDRB = new ArrayList<>();
							if (json.has("Items")) {
								JSONArray array = json.getJSONArray("Items");
								for (int i = 0; i < array.length(); i++) {
									ItemModel itemModel = new ItemModel();
									itemModel.setAmount(array.getJSONObject(i).getString("Amount"));
									itemModel.setItemName(array.getJSONObject(i).getString("ItemName"));
									itemModel.setItemType(array.getJSONObject(i).getString("ItemType"));
									itemModel.setSlotNumber(array.getJSONObject(i).getString("SlotNumber"));
									listOfItemsFromDRB.add(itemModel);
								}
							}
							// The wallet request is chained here because pricing the plans needs
							// this item list to be filled first.
							callGETWLMAddFunds();

						} catch (JSONException e) {
							// A parse error stops the chain: the loader is hidden and the wallet
							// request is not made.
							CustomProgressBar.hideProgressBar();
							e.printStackTrace();
						}
						break;
					}
				} else if (!response.isSuccessful()) { // Not Success
					// Error responses hide the loader and are passed to
					// HelperMethods.responseNotSuccessful.
					CustomProgressBar.hideProgressBar();
					try {
						HelperMethods.responseNotSuccessful(response, UpdateFunds.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {// HTTP Failure
				// A network failure ends the chain with a generic HTTP error dialog.
				CustomProgressBar.hideProgressBar();
				DialogConstant.showErrorMessageHTTP(UpdateFunds.this, HTTPKeys.RETROFIT_FAILURE);
			}
		});
	}

	private void callGETWLMAddFunds() {
		EndPointInterfaceWLM apiInterface = APIFactoryWLM.getRetrofitClientWLM(this).create(EndPointInterfaceWLM.class);
		Call<ResponseBody> call = apiInterface.getConfigurableItemById(getResources().getString(R.string.api_organisation_code), "wallet");
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.isSuccessful()) { // On Sucess
					switch (response.code()) {
					case 200:
						try {
							// Cleared before parsing so that a repeated response does not append
							// duplicate plans.
							listOfPlanFromWLM.clear();
							String responseOK = HelperMethods.responseYesSuccessful(response);
							JSONArray jsonArray = new JSONArray(responseOK);
							String itemArrayDetail = jsonArray.toString();
							if (!itemArrayDetail.equals("null") && !itemArrayDetail.equals("")) {
								JSONArray array = new JSONArray(itemArrayDetail);
								for (int i = 0; i < array.length(); i++) {

									String item = array.getJSONObject(i).getString("Item");
									String slotNumber = array.getJSONObject(i).getString("SlotNumber");

									String hTMLTitle = array.getJSONObject(i).getString("HTMLTitle");
									// A missing HTML title, arriving as empty or as the text
									// "null", falls back to the plain Title field; the description
									// below follows the same rule.
									if (hTMLTitle == null || hTMLTitle.equals("null") || hTMLTitle.isEmpty()) {
										hTMLTitle = array.getJSONObject(i).getString("Title");
									}

									String hTMLDescription = array.getJSONObject(i).getString("HTMLDescription");
									if (hTMLDescription == null || hTMLDescription.equals("null") || hTMLDescription.isEmpty()) {
										hTMLDescription = array.getJSONObject(i).getString("Description");
									}

									String notes = array.getJSONObject(i).getString("Notes");
									String GiftPassURL = array.getJSONObject(i).getString("GiftPassURL");
									String FreeWash = array.getJSONObject(i).getString("FreeWash");
									PlanModel planModel = new PlanModel(item, slotNumber, hTMLTitle, hTMLDescription,
											notes, "0", GiftPassURL, false, FreeWash);
									listOfPlanFromWLM.add(planModel);
								}

								// Copies the price of the first item with the same slot number
								// onto each plan. For example, a plan in slot "3" with an item in
								// slot "3" at "25.00" gets amount "25.00"; a plan with no matching
								// slot keeps "0".
								for (int i = 0; i < listOfPlanFromWLM.size(); i++) {
									String slotNumber = listOfPlanFromWLM.get(i).getSlotNumber();
									for (int j = 0; j < listOfItemsFromDRB.size(); j++) {
										if (listOfItemsFromDRB.get(j).getSlotNumber().equals(slotNumber)) {
											listOfPlanFromWLM.get(i)
													.setAmount(listOfItemsFromDRB.get(j).getAmount());
											break;
										}
									}
								}
								int size = listOfPlanFromWLM.size();
								for (int i = 0; i < listOfPlanFromWLM.size(); i++) {
									// Preselects every plan whose slot matches the plan passed in
									// the intent, if one was passed.
									if (planModelCameFromIntent != null && listOfPlanFromWLM.get(i).getSlotNumber()
											.equals(planModelCameFromIntent.getSlotNumber())) {
										listOfPlanFromWLM.get(i).setSelected(true);
									}
								}
							}

							// The adapter is refreshed and the empty label is toggled only after
							// all prices and selections are set.
							planAdapter.notifyDataSetChanged();
							CustomProgressBar.hideProgressBar();
							if (listOfPlanFromWLM.size() == 0) {
								noItemsFound.setVisibility(View.VISIBLE);
							} else {
								noItemsFound.setVisibility(View.GONE);
							}

						} catch (JSONException e) {
							// On a parse error the plans read so far are still shown, and the
							// empty label reflects how many were read.
							planAdapter.notifyDataSetChanged();
							noItemsFound.setVisibility(listOfPlanFromWLM.size() == 0 ? View.VISIBLE : View.GONE);
							CustomProgressBar.hideProgressBar();
							e.printStackTrace();
						}
						break;
					}

				} else if (!response.isSuccessful()) { // Not Success
					CustomProgressBar.hideProgressBar();
					try {
						HelperMethods.responseNotSuccessful(response, UpdateFunds.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {// HTTP Failure
				CustomProgressBar.hideProgressBar();

				DialogConstant.showErrorMessageHTTP(UpdateFunds.this, HTTPKeys.RETROFIT_FAILURE);

			}
		});
	}
}
