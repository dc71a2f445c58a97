/*
 * Shows the current user's avatar, account name and free-or-pro status, and sells one yearly
 * subscription through the anjlab BillingProcessor. onCreate builds the views first, then
 * setupBilling creates and initializes bp. Once billing is ready, the handler labels the buy
 * button from the store listing and reloads owned purchases. The button either opens Play's
 * subscription management page or starts a purchase. Every confirmed subscription is stored as a
 * DPurchase and followed by a sync broadcast, and bp is released in onDestroy.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.AgentError;
import im.doit.pro.model.DPurchase;
import im.doit.pro.ui.component.DRoundedAvatarView;
import im.doit.pro.utils.BroadcastUtils;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class UpgradeToProActivity extends DSwipeBackBaseActivity
{
	private DRoundedAvatarView avatarView;
	private ImageView proMagicstick;
	private TextView usernameTV;
	private TextView accountTypeMessageTV;
	/**
	 * Its text and enabled state are rewritten by updateBuyNowViews after each billing callback.
	 */
	protected Button buyNowBtn;

	/**
	 * Product id used everywhere billing is involved: the listing query, the owned-purchase
	 * lookup, subscribe, isSubscribed and the Play management URL.
	 */
	private static final String SKU_YEARLY = "im.doit.pro.v4.yearly";

	/**
	 * License key handed to BillingProcessor.newBillingProcessor in setupBilling.
	 */
	private static final String base64PublicKey = "YOUR_BASE64_PUBLIC_KEY";

	/**
	 * Set only in setupBilling and read by the click handler, the callbacks and onDestroy.
	 */
	BillingProcessor bp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade_to_pro);
		init();
		setupBilling();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case android.R.id.home:
			finish();
			// -1 is the value of Activity.RESULT_OK.
			setResult(-1);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the back key sets the result, and then default handling continues.
		if(keyCode == KeyEvent.KEYCODE_BACK) setResult(-1);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy()
	{
		// bp is still null if the activity is destroyed before setupBilling has run.
		if(bp != null)
		{
			bp.release();
		}
		super.onDestroy();
	}

	private void init()
	{
		initView();
		initViewContent();
	}

	private void initView()
	{
		initActionBar();
		avatarView = findViewById(R.id.my_avatar);
		proMagicstick = findViewById(R.id.upgrade_magicstick);
		usernameTV = findViewById(R.id.username);
		accountTypeMessageTV = findViewById(R.id.account_type_message);
		buyNowBtn = findViewById(R.id.buy_now_btn);
		buyNowBtn.setOnClickListener(v -> {
			// Only IllegalStateException from the billing calls is caught and printed; any other
			// exception still propagates.
			try
			{
				handleBuyNowClick();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		});
	}

	private void initActionBar()
	{
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.upgrade_to_pro);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
	}

	private void initViewContent()
	{
		avatarView.setAvatar(DoitApp.user().getAvatar(), DoitApp.user().getEmail());

		if(UserUtils.isValidPro())
		{
			proMagicstick.setVisibility(View.VISIBLE);
			accountTypeMessageTV.setText(R.string.tip_for_pro_account);
		}
		else
		{
			proMagicstick.setVisibility(View.GONE);
			accountTypeMessageTV.setText(R.string.tip_for_free_account);
		}
		usernameTV.setText(DoitApp.user().getAccount());
	}

	/**
	 * 如果已经订阅：跳转到google play商店管理页面
	 * <br>
	 * 如果没有订阅,直接订阅
	 * */
	protected void handleBuyNowClick()
	{
		if(bp.isSubscribed(SKU_YEARLY))
		{
			// Builds the management link from the product id and this app's package name, for
			// example ...?sku=im.doit.pro.v4.yearly&package=<package name>.
			String url = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", SKU_YEARLY, this.getApplicationContext().getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
		else
		{
			bp.subscribe(this, SKU_YEARLY);
		}
	}

	private void updateBuyNowViews(String buttonText, boolean enabled, String toastMessage)
	{
		buyNowBtn.setEnabled(enabled);
		// When subscribed, this text is immediately replaced by manage_subscription below;
		// otherwise buttonText is set again.
		buyNowBtn.setText(buttonText);
		if(bp.isSubscribed(SKU_YEARLY))
		{
			buyNowBtn.setText(ViewUtils.getText(R.string.manage_subscription));
		}
		else
		{
			buyNowBtn.setText(buttonText);
		}
		// Callers pass null for a success, so only the failure paths show a toast.
		if(StringUtils.isNotEmpty(toastMessage))
		{
			ToastUtils.show(toastMessage);
		}
	}

	/**
	 * 1.Get details for a product,like price, description,etc. before making a purchase.
	 * <br>
	 * This method only gets subscription items.
	 */
	private void retriveSubscriptionInfo()
	{
		// Only get subscription items
		bp.getSubscriptionListingDetailsAsync(SKU_YEARLY, new BillingProcessor.ISkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(List<SkuDetails> list)
			{
				// An empty list is treated the same as a query error: the button is disabled and
				// an agent-error record is saved.
				if(list == null || list.size() <= 0)
				{
					updateBuyNowViews(ViewUtils.getText(R.string.in_app_button_unavailable), false, ViewUtils.getText(R.string.in_app_sku_query_failed) + "No Subscription Found");
					DoitApp.persist()
							.agentErrorDao
							.createAndSaveLog(AgentError.buildPurchaseError("in-app billing query inventory failed, result: No Subscription Found"));

					Logger.e("Failed to query inventory: No Subscription Found");
				}
				else
				{
					Logger.d("Query inventory was successful.");

					// Only the first entry is used, since only SKU_YEARLY was queried.
					SkuDetails skuDetails = list.get(0);
					String buyNowText = ViewUtils.getText(R.string.buy_now);
					// If priceText is "P", the label becomes buy_now + " · " + per_year_format
					// filled with P. An empty price leaves the plain buy_now text.
					if(StringUtils.isNotEmpty(skuDetails.priceText))
					{
						buyNowText = ((buyNowText) + " \u00b7 " + ViewUtils.format(R.string.per_year_format, skuDetails.priceText));
					}
					updateBuyNowViews(buyNowText, true, null);
					DoitApp.persist().agentErrorDao.createAndSaveLog(AgentError.buildPurchaseError("in-app billing query inventory success"));
				}
			}

			@Override
			public void onSkuDetailsError(String error)
			{
				updateBuyNowViews(ViewUtils.getText(R.string.in_app_button_unavailable), false, ViewUtils.getText(R.string.in_app_sku_query_failed) + error);
				DoitApp.persist().agentErrorDao.createAndSaveLog(AgentError.buildPurchaseError("in-app billing query inventory failed, result : " + error));
				Logger.e("Failed to query inventory: " + error);
			}
		});
	}

	private void loadActiveSubscription()
	{
		bp.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {

			@Override
			public void onPurchasesSuccess()
			{
				// Reads the owned-purchase data that the async reload has just refreshed. A null
				// result means no yearly subscription is owned, and nothing is saved or broadcast.
				PurchaseInfo purchaseInfo = bp.getSubscriptionPurchaseInfo(SKU_YEARLY);
				if(purchaseInfo != null)
				{
					Logger.d("Owned subscriptions updated, purchase: " + purchaseInfo.purchaseData.orderId);
					// Runs on every successful reload that finds the subscription, and each call
					// saves a new record with its own random UUID.
					savePurchase(purchaseInfo);
					BroadcastUtils.sendSyncManyBroadcastBySystem();
				}
			}

			@Override
			public void onPurchasesError()
			{
				// Called when call to Google Play base failed
				Logger.d("Owned subscriptions updated error, might be no active subscription");
			}
		});
	}

	// 2.billing EntryPoint
	private void setupBilling()
	{
		/*
		 * base64PublicKey is the application's public key from Google Play Dev Console.
		 */

		bp = BillingProcessor.newBillingProcessor(this, base64PublicKey, new BillingProcessor.IBillingHandler() {

			@Override
			public void onBillingInitialized()
			{
				Logger.d("onBillingInitialized");

				// Both calls are asynchronous and only run after initialization, because they need
				// a ready billing connection.
				retriveSubscriptionInfo();
				loadActiveSubscription();
			}

			@Override
			public void onProductPurchased(String productId, PurchaseInfo purchaseInfo)
			{
				// Other product ids and a null purchaseInfo are ignored, so the button and stored
				// purchases are left unchanged.
				if(productId.equals(SKU_YEARLY))
				{
					if(purchaseInfo != null)
					{
						savePurchase(purchaseInfo);
						BroadcastUtils.sendSyncManyBroadcastBySystem();
						// Passes enabled=true so the now-subscribed user can tap through to the
						// management page.
						updateBuyNowViews(ViewUtils.getText(R.string.manage_subscription), true, null);
						Logger.d("Purchase successful.");
					}
				}
			}

			@Override
			public void onPurchaseHistoryRestored()
			{
				// Only logs the owned subscription ids; nothing is stored here.
				Iterator<String> iterator = bp.listOwnedSubscriptions().iterator();
				while(iterator.hasNext())
				{
					String ownedSubscription = iterator.next();
					Logger.d("Owned Subscription: " + ownedSubscription);
				}
				Logger.d("onPurchaseHistoryRestored, but we don't support that yet");
			}

			@Override
			public void onBillingError(int errorCode, Throwable error)
			{
				// Code 1 shows nothing. Code 3 shows billing_unavailable. Codes 2, -1 and -3 show
				// service_unavailable. Any other code is shown in the toast and is the only case
				// saved as an agent error.
				if(errorCode == 1)
				{
					// 用户取消了,不提示
				}
				else if(errorCode == 3)
				{
					ToastUtils.show(ViewUtils.getText(R.string.in_app_billing_unavailable));
				}
				else if(errorCode == 2 || errorCode == -1 || errorCode == -3)
				{
					ToastUtils.show(ViewUtils.getText(R.string.in_app_service_unavailable));
				}
				else
				{
					ToastUtils.show("[" + errorCode + "] : " + ViewUtils.getText(R.string.in_app_billing_error));
					DoitApp.persist().agentErrorDao.createAndSaveLog(AgentError.buildPurchaseError("onBillingError: in-app billing error. " + "errorCode is: " + errorCode));
				}

			}
		});
		// Setup is asynchronous; onBillingInitialized fires later on the handler.
		bp.initialize();
	}

	private void savePurchase(PurchaseInfo purchaseInfo)
	{
		// Copies the signature, uses the order id as the out-trade number and keeps the raw
		// response data, under a new random UUID.
		DPurchase dpurchase = new DPurchase();
		dpurchase.setUuid(UUID.randomUUID().toString());
		dpurchase.setSignature(purchaseInfo.signature);
		dpurchase.setOutTradeNo(purchaseInfo.purchaseData.orderId);
		dpurchase.setPurchaseData(purchaseInfo.responseData);

		DoitApp.persist().purchaseDao.createAndSaveLog(dpurchase);
	}
}
