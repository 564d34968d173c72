/*
 * Screen that shows whether a subscription is active and otherwise lists the subscriptions offered
 * for purchase. onCreate shows a wait screen, or the subscribed screen if the stored flag says so,
 * then registers a listener with the shared BillingManager. When billing setup finishes while the
 * wait screen is still up, the listener queries subscription details; the reply is stored in
 * mSkuDetailsList and mapped on the UI thread to either the list or an error screen. Buy buttons
 * in the list start the purchase flow, and purchase updates rewrite the stored flag and switch to
 * the subscribed screen.
 */
package com.wo.voice;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.wo.voice.billing.BillingConstants;
import com.wo.voice.billing.BillingManager;

import java.util.List;

public class SubscriptionActivity extends WOBaseActivity {
    private static final String TAG = "SubscriptionActivity";
    private View mSubscribedScreen;
    private ListView mListView;
    private View mWaitScreen;
    private View mErrorScreen;
    private TextView mViewErrCode;

    private BillingManager mBillingManager;
    private Settings mSettings;
    private List<SkuDetails> mSkuDetailsList;
    /**
     * Holds the id last passed to setScreen; the billing setup callback reads it to decide whether
     * a query is still needed.
     */
    private int mScreenId;
    /**
     * One listener instance is created per activity, so the object removed in onDestroy is the
     * same one that was added in onCreate.
     */
    private BillingManager.BillingUpdatesListener mBillingUpdateListener = new MyBillingUpdateListener();

    public static final String EXTRA_PURCHASE_IMMEDIATELY = "extraPurchaseImmediately";
    private static final int SCREEN_ID_SUBSCRIBED = 1;
    private static final int SCREEN_ID_WAIT = 2;
    private static final int SCREEN_ID_SKU_LIST = 3;
    private static final int SCREEN_ID_ERROR = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_subscription_name);
        setContentView(R.layout.activity_subscription);
        mSubscribedScreen = findViewById(R.id.screen_subscribed);
        mListView = findViewById(R.id.listView);
        mWaitScreen = findViewById(R.id.screen_wait);
        mErrorScreen = findViewById(R.id.screen_error);
        mViewErrCode = findViewById(R.id.err_code);

        mSettings = Settings.getInstance(this);

        // The wait screen is shown first and replaced at once when the stored flag is valid; on
        // the subscribed screen the setup callback skips the SKU query.
        setScreen(SCREEN_ID_WAIT);
        if (mSettings.isSubscriptionValid()) {
            setScreen(SCREEN_ID_SUBSCRIBED);
        }

        mBillingManager = BillingManager.getInstance(this);
        // Billing callbacks may arrive off the UI thread, so every view change they cause is
        // posted through runOnUiThread.
        mBillingManager.addListener(mBillingUpdateListener);

    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the manager, obtained through getInstance, from calling back into
        // this finished activity.
        mBillingManager.removeListener(mBillingUpdateListener);

        super.onDestroy();
    }

    /**
     * Exactly one of the four views is made visible for ids 1 to 4; any other id hides all of
     * them.
     */
    private void setScreen(int id) {
        mScreenId = id;
        mSubscribedScreen.setVisibility(id == SCREEN_ID_SUBSCRIBED ? View.VISIBLE : View.GONE);
        mListView.setVisibility(id == SCREEN_ID_SKU_LIST ? View.VISIBLE : View.GONE);
        mWaitScreen.setVisibility(id == SCREEN_ID_WAIT ? View.VISIBLE : View.GONE);
        mErrorScreen.setVisibility(id == SCREEN_ID_ERROR ? View.VISIBLE : View.GONE);
    }

    class MyBillingUpdateListener implements BillingManager.BillingUpdatesListener {

        @Override
        public void onBillingClientSetupFinished() {
            // Only the wait screen triggers a query, so a user already shown as subscribed never
            // gets the purchase list.
            if (mScreenId != SCREEN_ID_WAIT)
                return;

            mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, getSkuIdList(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // The list is stored before the screen changes because SkuListAdapter
                            // reads this field for its count and rows.
                            mSkuDetailsList = skuDetailsList;
                            handleSkuDetailsResponse(billingResult.getResponseCode());
                        }
                    });
        }

        @Override
        public void onPurchasesUpdated(List<String> skuList) {

            // The subscription counts as valid if either of the two ids is present; an empty list
            // stores false.
            boolean isSubscriptionValid = skuList.contains("premium_monthly")
                    || skuList.contains("premium_yearly");
            mSettings.setSubscriptionValid(isSubscriptionValid);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setScreen(SCREEN_ID_SUBSCRIBED);
                }
            });
        }
    };



    private void handleSkuDetailsResponse(final int responseCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // OK shows the list; any other code shows the error screen with the code in
                // brackets, for example 3 becomes "(3)".
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    setScreen(SCREEN_ID_SKU_LIST);
                    mListView.setAdapter(new SkuListAdapter(SubscriptionActivity.this));
                } else {
                    setScreen(SCREEN_ID_ERROR);
                    mViewErrCode.setText("(" + responseCode + ")");
                }
            }
        });
    }


    /**
     * Rows come straight from the outer mSkuDetailsList, so the field must be set before this
     * adapter is attached.
     */
    class SkuListAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public SkuListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mSkuDetailsList.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the SkuDetails at that position.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call; the recycled view passed in is not reused.
            view = mInflater.inflate(R.layout.layout_list_item_sku, viewGroup, false);

            TextView title = view.findViewById(R.id.text_sku_title);
            TextView description = view.findViewById(R.id.text_sku_description);
            TextView price = view.findViewById(R.id.text_sku_price);

            SkuDetails skuDetails = mSkuDetailsList.get(i);
            title.setText(skuDetails.getTitle());
            description.setText(skuDetails.getDescription());
            price.setText(skuDetails.getPrice());

            Button button = view.findViewById(R.id.btn_buy);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row position is looked up from the button's parent view through the list
                    // instead of using the i captured when the row was built.
                    int scrollPosition = mListView.getPositionForView((View) view.getParent());
                    SkuDetails skuDetails = mSkuDetailsList.get(scrollPosition);

                    mBillingManager.initiatePurchaseFlow(skuDetails);
                }
            });

            return view;
        }
    }


    /**
     * The SKU ids to query come from BillingConstants.
     */
    private List<String> getSkuIdList() {
        List<String> skuIdList = BillingConstants.getSkuList();
        return skuIdList;
    }
}
