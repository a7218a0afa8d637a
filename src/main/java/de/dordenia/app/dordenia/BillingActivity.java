/*
 * Shows the monthly and yearly subscriptions and starts a purchase when either one is tapped.
 * BillingManager is a shared singleton. It is initialised with a ready callback that loads SKU
 * details, and it reports purchase updates through a callback. After a purchase update, the views
 * are refreshed. If the user is subscribed but there is no car, or the car has an empty name, the
 * setup wizard is started. The views are refreshed again on every resume and after a successful
 * SKU query.
 */
package de.dordenia.app.dordenia;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import de.dordenia.app.dordenia.models.Car;
import de.dordenia.app.dordenia.setupWizard.SetupWizardActivity;
import de.dordenia.app.dordenia.util.BillingManager;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.util.List;

public class BillingActivity extends BackStackActivity {
  private BillingManager billingManager;
  private View monthlySkuView;
  private View yearlySkuView;
  private TextView subscribedMonthlyView;
  private TextView subscribedYearlyView;
  private TextView monthlyPriceOldTextView;
  private TextView yearlyPriceOldTextView;
  private TextView subscriptionHeader;
  /**
   * Set from the "coming_from_welcome" extra; decides in onBackPressed whether Back opens the
   * tracks list.
   */
  private boolean comingFromWelcome;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_billing);
    getSupportActionBar().setTitle(R.string.subscriptions);
    comingFromWelcome = getIntent().getBooleanExtra("coming_from_welcome", false);

    this.billingManager = BillingManager.getInstance();
    // SKU details are requested only once the billing connection reports ready; if it is not
    // ready, a toast is shown and no query is made.
    this.billingManager.init(this, new Callbackable<Boolean>() {
      @Override
      public void callback(Boolean isReady) {
        if (!isReady) {
          Toast.makeText(BillingActivity.this, R.string.couldnt_request_skus, Toast.LENGTH_LONG).show();
          return;
        }
        querySkuDetails();
      }
    });
    // Replaces the callback on the shared manager; the next activity that sets one takes over.
    this.billingManager.setOnPurchasesUpdatedCallback(new Callbackable<Boolean>() {
      @Override
      public void callback(final Boolean isSubscribed) {
        setupSubscriptionViews();

        StorageHelper.sharedInstance.fetchCar(new Callbackable<Car>() {
          @Override
          public void callback(final Car currentCar) {
            // A subscribed user without a named car is sent into the setup wizard, which starts
            // over this activity.
            if (isSubscribed && (currentCar == null || currentCar.getName().isEmpty())) {
              Intent setupWizardIntent = new Intent(BillingActivity.this, SetupWizardActivity.class);
              startActivity(setupWizardIntent);
            }
          }
        });
      }
    });

    // Bind the views
    this.subscriptionHeader = findViewById(R.id.billing_subscriptions_header);
    this.monthlySkuView = findViewById(R.id.billing_monthly_sku_view);
    this.subscribedMonthlyView = this.monthlySkuView.findViewById(R.id.billing_monthly_subscribed_view);
    this.monthlyPriceOldTextView = this.monthlySkuView.findViewById(R.id.sku_monthly_price_old_text_view);
    this.yearlySkuView = findViewById(R.id.billing_yearly_sku_view);
    this.subscribedYearlyView = this.yearlySkuView.findViewById(R.id.billing_yearly_subscribed_view);
    this.yearlyPriceOldTextView = this.yearlySkuView.findViewById(R.id.sku_yearly_price_old_text_view);
    // Views are filled from the manager's current state straight away, before any asynchronous
    // billing result arrives.
    setupSubscriptionViews();

    this.monthlySkuView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The string passed is the product id of the SKU to buy; the monthly and yearly views
        // differ only in this id.
        billingManager.purchaseSku(BillingActivity.this, "premium_monthly");
      }
    });
    this.yearlySkuView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        billingManager.purchaseSku(BillingActivity.this, "premium_yearly");
      }
    });
  }

  /**
   * Called from several places (creation, resume, purchase updates, SKU responses), so it must
   * tolerate running many times.
   */
  private void setupSubscriptionViews() {
    // The header is changed only in the subscribed case; otherwise it keeps whatever text it
    // already shows.
    if (BillingManager.getInstance().isSubscribed()) {
      this.subscriptionHeader.setText(R.string.you_are_subscribed_already);
    }

    // OR-ing in STRIKE_THRU_TEXT_FLAG keeps the existing paint flags; repeated calls leave the
    // result unchanged.
    this.monthlyPriceOldTextView.setPaintFlags(this.monthlyPriceOldTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    this.yearlyPriceOldTextView.setPaintFlags(this.monthlyPriceOldTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

    String subscribeString = getResources().getText(R.string.subscribe).toString();
    String subscribedString = getResources().getText(R.string.sku_subscribed).toString();
    int buttonSubscribeColor = getResources().getColor(R.color.colorPrimary);
    int purchasedColor = getResources().getColor(R.color.colorPrimaryDark);
    // premiumMonthly and premiumYearly are read straight from the manager, so each call shows the
    // state it holds at that moment.
    this.subscribedMonthlyView.setText(this.billingManager.premiumMonthly ? subscribedString : subscribeString);

    this.subscribedYearlyView.setText(this.billingManager.premiumYearly ? subscribedString : subscribeString);
  }

  @Override
  protected void onResume() {
    super.onResume();
    setupSubscriptionViews();
  }

  private void querySkuDetails() {
    List<String> skuList = this.billingManager.getSkus();

    SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

    this.billingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList,
            new SkuDetailsResponseListener() {
              @Override
              public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // The returned details are not stored; a successful response only triggers a
                // redraw from the manager's state.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && skuDetailsList != null) {
                  setupSubscriptionViews();
                }
              }
            });
  }

  @Override
  public void onBackPressed() {
    // After the welcome flow there is no screen to return to, so the tracks list is opened and
    // this activity is finished.
    if (this.comingFromWelcome) {
      Intent intent = new Intent(this, TracksListActivity.class);
      startActivity(intent);
      finish();
    } else {
      super.onBackPressed();
    }
  }
}
