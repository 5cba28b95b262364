/*
 * Loads and shows the game's ads and the dialogs around earning wisdom points. The constructor
 * starts the Mobile Ads SDK and, once it is ready, creates the large banner, which later dialogs
 * attach through showBanner. showRewardedBannerDialog is the entry point: it offers a rewarded
 * video, which runs loadRewarded and then showRewarded, or a purchase with metal coins. Both
 * successful paths end in showWisdomEarnedDialog, and failures end in showRewardErrorDialog. The
 * rewarded ad lives in one field that is cleared once the ad is shown, so every video needs a
 * fresh load.
 */
package com.cynovik.kamikazelander.monetization;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.cynovik.kamikazelander.KLApplication;
import com.cynovik.kamikazelander.LevelSelectorActivity;
import com.cynovik.kamikazelander.R;
import com.cynovik.kamikazelander.WorkshopActivity;
import com.cynovik.kamikazelander.utils.DialogHelper;

import java.util.HashMap;

public class KLAdManager {

    private static final String LOG_TAG = "LSD AdManager";
    /**
     * Consecutive banner load failures allowed before a banner unit is dropped from the map.
     */
    private static final int MAX_RETRIES = 5;

    /**
     * Counts consecutive banner load failures; it is shared by every banner this manager creates
     * and is reset by any successful banner load.
     */
    private int errorCount;
    /**
     * Set by a successful load and cleared when the ad is shown, dismissed or fails to load.
     */
    private RewardedAd rewardedAd;

    private final KLApplication app;
    private final Resources res;

    private final String rewardAdID;
    private final String bannerAdID;

    /**
     * Keyed by ad unit ID, so each unit has at most one AdView; a retry replaces the previous
     * entry.
     */
    private final HashMap<String, AdView> banners;

    public KLAdManager(KLApplication app) {

        this.app = app;
        this.res = app.getResources();

        this.rewardAdID = res.getString(R.string.ad_id_reward);
        this.bannerAdID = res.getString(R.string.ad_id_banner);

        banners = new HashMap<>();

        // Applies a request configuration with default settings before the SDK is initialised.
        MobileAds.setRequestConfiguration(
                new RequestConfiguration.Builder()
                        .build());

        // The banner is created only after initialisation completes, so a showBanner call made
        // earlier finds no entry and hides its container.
        MobileAds.initialize(app, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

                initBanner(bannerAdID, AdSize.LARGE_BANNER);
            }
        });
    }


    /**
     * Creates a new AdView, starts its load and registers it in the map straight away, so it can
     * be attached to a view while it is still loading.
     */
    public void initBanner(String adUnitId, AdSize adSize) {

        final AdView banner = new AdView(app);

        banner.setAdUnitId(adUnitId);
        banner.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        banner.loadAd(adRequest);

        banner.setAdListener(new AdListener() {

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);

                // Failure counts 1 to 4 each start a fresh banner for the same unit and size. The
                // fifth consecutive failure removes the unit instead, and after that showBanner
                // hides any container asked to show it.
                errorCount++;

                if (errorCount < MAX_RETRIES) {
                    initBanner(banner.getAdUnitId(), banner.getAdSize());
                } else {
                    banners.remove(banner.getAdUnitId());
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                errorCount = 0;
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });

        banners.put(adUnitId, banner);
    }

    /**
     * Works asynchronously, and the ProgressBar is a loading mask that both outcomes hide. On
     * success the ad is shown immediately, so one button press goes straight from loading to
     * playback.
     */
    public void loadRewarded(Activity context, String adUnitId, ProgressBar mask) {

        RewardedAd.load(context, adUnitId,
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                        rewardedAd = null;
                        mask.setVisibility(View.GONE);

                        // A dialog needs a live activity window, so if the activity is finishing
                        // the error falls back to a toast on the application context.
                        if (!context.isFinishing()) {
                            showRewardErrorDialog(context);
                        } else {
                            Toast.makeText(app.getApplicationContext(),
                                    res.getString(R.string.sale_wisdom_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        rewardedAd = ad;
                        mask.setVisibility(View.GONE);
                        showRewarded(context);
                    }
                });
    }

    /**
     * Reuses the single cached AdView across dialogs.
     */
    public void showBanner(String adUnitId, ViewGroup container) {

        AdView banner = banners.get(adUnitId);

        if (banner == null) {
            Log.w(LOG_TAG, "Banner was not initialized. [" + adUnitId + "]");
            container.setVisibility(View.GONE);
            return;
        }

        // A View can have only one parent, and addView rejects a child that still has one, so the
        // banner is first detached from the dialog that last showed it.
        if (banner.getParent() != null) {
            ((ViewGroup)banner.getParent()).removeView(banner);
        }

        container.setVisibility(View.VISIBLE);
        container.addView(banner);
    }

    /**
     * The dialog is not cancelable, so only the close button or the close icon dismisses it.
     */
    public void showRewardErrorDialog(Activity context) {

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_wisdom_error, null, false);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        alertBuilder.setCancelable(false);
        alertBuilder.setView(dialogView);

        AlertDialog ad = alertBuilder.create();

        // Buttons code
        Button closeButton = dialogView.findViewById(R.id.dialog_close_button);
        View closeIcon = dialogView.findViewById(R.id.close_dialog_icon);

        View.OnClickListener closeDialog = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        };
        closeButton.setOnClickListener(closeDialog);
        closeIcon.setOnClickListener(closeDialog);

        ad.getWindow().setWindowAnimations(R.style.KamikazeLander_Dialogs_Animated);

        ad.show();
    }

    /**
     * Expects rewardedAd to be set, as loadRewarded's success path does just before calling this
     * method.
     */
    public void showRewarded(Activity context) {

        // The callback is attached before show() so the field is cleared as soon as the ad appears
        // or is dismissed.
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                rewardedAd = null;    // Ad can be shown only once.
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                rewardedAd = null;
            }
        });

        if (rewardedAd != null) {

            rewardedAd.show(context, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {

                    // Grants whichever is larger: the configured reward amount or the amount the
                    // ad reports.
                    int rewardAmount = Math.max(res.getInteger(R.integer.ad_reward_amount), rewardItem.getAmount());

                    app.getPlayerProfile().addWisdomPoints(rewardAmount);

                    // A cost of 0 selects the reward wording in the result dialog.
                    showWisdomEarnedDialog(context, rewardAmount, 0);
                }
            });
        }
    }

    /**
     * missing is the shortfall shown in the prompt; a value of zero or less selects the general
     * wording.
     */
    public void showRewardedBannerDialog(Activity context, ProgressBar fullMask, int missing) {

        app.logFirebaseEvent(KLApplication.EVENT_DIALOG_SHOWN, this.getClass().getSimpleName() , "RewardedBannerDialog");

        View getWisdomDialog = LayoutInflater.from(context).inflate(R.layout.dialog_wisdom_get, null, false);

        TextView text1 = getWisdomDialog.findViewById(R.id.get_wisdom_text_watch);
        TextView text2 = getWisdomDialog.findViewById(R.id.get_wisdom_text_buy);

        if (missing > 0) {
            text1.setText(res.getString(R.string.sale_wisdom_text_missing_watch, missing));
        } else {
            text1.setText(res.getString(R.string.sale_wisdom_text_general_watch));
        }

        // The 10 and 300 here match the coin balance check and the purchase result below: 10 metal
        // coins buy 300 wisdom.
        text2.setText(res.getString(R.string.sale_wisdom_text_buy, 10, 300));

        // Populates Ads
        ViewGroup banner = getWisdomDialog.findViewById(R.id.banner_container);
        // Fills the dialog's banner slot, or hides the slot if no banner is registered for the
        // unit.
        showBanner(bannerAdID, banner);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        // The dialog is not cancelable, so the user must choose watch, buy or the close icon.
        alertBuilder.setCancelable(false);
        alertBuilder.setView(getWisdomDialog);

        AlertDialog ad = alertBuilder.create();

        // Buttons code
        Button rewardedButton = getWisdomDialog.findViewById(R.id.open_rewarded_ad);

        rewardedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses this dialog and shows the full-screen mask while the rewarded ad
                // loads; loadRewarded's callbacks hide the mask again.
                ad.dismiss();
                fullMask.setVisibility(View.VISIBLE);
                loadRewarded(context, rewardAdID, fullMask);
            }
        });

        Button purchaseButton = getWisdomDialog.findViewById(R.id.purchase_wisdom);

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
                // purchaseWisdom reports success as a boolean. On success the result dialog gets
                // reward 300 and cost 10; otherwise the error dialog is shown.
                if (app.getPlayerProfile().purchaseWisdom()) {
                    showWisdomEarnedDialog(context, 300, 10);
                } else {
                    showRewardErrorDialog(context);
                }
            }
        });

        // With fewer than 10 metal coins, the purchase button is disabled, greyed out and
        // relabelled.
        if (app.getPlayerProfile().getMetalCoinBalance() < 10) {
            purchaseButton.setEnabled(false);
            purchaseButton.setBackgroundColor(res.getColor(R.color.grey));
            purchaseButton.setText(R.string.sale_wisdom_button_outofmc);
        } else {
            purchaseButton.setEnabled(true);
        }

        View closeIcon = getWisdomDialog.findViewById(R.id.close_dialog_icon);

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });

        ad.getWindow().setWindowAnimations(R.style.KamikazeLander_Dialogs_Animated);

        ad.show();

        DialogHelper.adaptDialogSize(ad, R.id.wisdom_get_dialog, true);
    }

    /**
     * First refreshes the calling activity's displays, which only happens for WorkshopActivity and
     * LevelSelectorActivity, so they reflect the profile change made before this call. A cost
     * above zero selects the purchase wording, as in (300, 10) after a purchase. A cost of 0
     * selects the reward wording used after an ad.
     */
    public void showWisdomEarnedDialog(Activity context, int reward, int cost) {

        // Updates the UPGRADE ITEMS list
        if (context instanceof WorkshopActivity) {
            ((WorkshopActivity)context).showUpgradeItems(null);
        }

        // Updates Totals
        if (context instanceof LevelSelectorActivity) {
            ((LevelSelectorActivity)context).updateTotals();
        }

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_wisdom_result, null, false);

        String resultString;
        String titleString;

        if (cost > 0) {

            resultString = res.getString(R.string.sale_wisdom_purchase, cost, reward);
            titleString = res.getString(R.string.sale_wisdom_paid);

        } else {
            resultString = res.getString(R.string.sale_wisdom_reward, reward);
            titleString = res.getString(R.string.sale_wisdom_thanks);
        }

        TextView dialogTitle = dialogView.findViewById(R.id.dialogTitle);
        dialogTitle.setText(titleString);

        TextView result = dialogView.findViewById(R.id.rewardResult);
        result.setText(resultString);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        alertBuilder.setCancelable(false);
        alertBuilder.setView(dialogView);

        AlertDialog ad = alertBuilder.create();

        // Buttons code
        Button closeButton = dialogView.findViewById(R.id.dialog_close_button);
        View closeIcon = dialogView.findViewById(R.id.close_dialog_icon);

        View.OnClickListener closeDialog = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        };
        closeButton.setOnClickListener(closeDialog);
        closeIcon.setOnClickListener(closeDialog);

        // The animation style is set before show() so the opening transition uses it.
        ad.getWindow().setWindowAnimations(R.style.KamikazeLander_Dialogs_Animated);

        ad.show();
    }
}
