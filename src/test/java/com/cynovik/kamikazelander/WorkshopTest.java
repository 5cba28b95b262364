/*
 * Drives the workshop activity and its dialogs with Robolectric: the upgrade list and details
 * pane, the purchase confirmation, the get wisdom dialog with its rewarded ad and coin trade, and
 * the coin shop fed by billing callbacks. openWorkshop marks the workshop help as seen before
 * building the activity so the walkthrough does not cover the dialogs under test; only the
 * walkthrough test builds the activity without it. listed renders the item list as text with owned
 * marks, and tap clicks items by label, so tests work on the visible list rather than on indexes.
 * Balances are set on the profile before the activity opens.
 */
package com.cynovik.kamikazelander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.cynovik.kamikazelander.player.KLPlayerProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** Workshop, upgrade purchase, get wisdom dialog and coin shop. */
@RunWith(RobolectricTestRunner.class)
public class WorkshopTest {

    private final KLApplication app = (KLApplication) RuntimeEnvironment.getApplication();
    private final KLPlayerProfile player = app.getPlayerProfile();

    private WorkshopActivity openWorkshop() {
        // This must come before setup, because the walkthrough opens when the activity is built.
        player.setSeenHelpVersion("workshop", 1);
        WorkshopActivity shop = Robolectric.buildActivity(WorkshopActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return shop;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String listed(WorkshopActivity shop) {
        LinearLayout list = shop.findViewById(R.id.itemList);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = (TextView) list.getChildAt(i);
            // An item counts as owned when its left compound drawable is set; each entry ends with
            // "; ", so a contains check on "name;" matches only an entry without the owned mark.
            names.append(item.getText()).append(item.getCompoundDrawables()[0] != null ? " (owned)" : "").append("; ");
        }
        return names.toString();
    }

    private static void tap(WorkshopActivity shop, String name) {
        LinearLayout list = shop.findViewById(R.id.itemList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every item whose label matches exactly is clicked, so a duplicate label would be
            // clicked twice.
            if (((TextView) list.getChildAt(i)).getText().toString().equals(name)) {
                list.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void firstVisitRunsTheWorkshopWalkthrough() {
        Robolectric.buildActivity(WorkshopActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Dialog mask = ShadowDialog.getLatestDialog();
        // The walkthrough has six steps and stores version 1 as soon as it shows; five clicks
        // reach step 6 and the sixth click dismisses it.
        assertEquals("[ 1 of 6 ] " + app.getString(R.string.workshop_help_improvements), text(mask.getWindow().getDecorView(), R.id.mask_help_text));
        assertEquals(1, player.getSeenHelpVersion("workshop"));
        for (int step = 0; step < 6; step++) {
            mask.findViewById(R.id.fragment_mask_layer).performClick();
        }
        assertFalse(mask.isShowing());
    }

    @Test
    public void buyingAnUpgradePaysStoresAppliesAndRevealsItsSuccessor() {
        player.addWisdomPoints(1000);
        player.addMetalCoins(10);
        WorkshopActivity shop = openWorkshop();
        // Turbo charger is hidden until Engine tuning is owned, while the incendiary bomb upgrade
        // is listed as not owned.
        assertFalse(listed(shop).contains("Turbo charger"));
        assertFalse(listed(shop).contains("Third bomb bay"));
        assertTrue(listed(shop).contains("New bomb: Incendiary bomb;"));

        tap(shop, "Engine tuning");
        assertEquals("Engine tuning", text(shop.findViewById(R.id.itemDetails), R.id.itemTitle));
        assertEquals("2", text(shop.findViewById(R.id.itemDetails), R.id.coinPrice));
        assertEquals("150", text(shop.findViewById(R.id.itemDetails), R.id.wisdomPrice));
        // An unlocked, unowned item shows neither the level note nor the bought mark, and buy is
        // enabled.
        assertEquals(View.GONE, shop.findViewById(R.id.itemLevelReq).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.itemBought).getVisibility());
        assertTrue(shop.findViewById(R.id.itemBuy).isEnabled());

        shop.findViewById(R.id.itemBuy).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // With enough of both currencies the balance buttons are hidden and the take button
        // confirms.
        assertEquals(View.GONE, confirm.findViewById(R.id.upgrade_buttons_balance).getVisibility());
        confirm.findViewById(R.id.upgrade_take).performClick();
        assertFalse(confirm.isShowing());

        // 1000 − 150 = 850 wisdom points and 10 − 2 = 8 coins, and the Kestrel's weight limit
        // rises from 600 to 720. The list is rebuilt with Engine tuning marked owned and Turbo
        // charger shown, and the details pane shows it bought with buy disabled.
        assertEquals(850, player.getWisdomPointBalance());
        assertEquals(8, player.getMetalCoinBalance());
        assertEquals(720, player.getBombWeightLimit(app.getAircraftModel("a")));
        assertTrue(listed(shop).contains("Engine tuning (owned);"));
        assertTrue(listed(shop).contains("Turbo charger;"));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.itemBought).getVisibility());
        assertFalse(shop.findViewById(R.id.itemBuy).isEnabled());

        // The purchase is stored: a profile built again reads it back and applies it.
        try {
            KLPlayerProfile reread = new KLPlayerProfile(app);
            assertEquals(720, reread.getBombWeightLimit(app.getAircraftModel("a")));
            assertEquals(850, reread.getWisdomPointBalance());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void upgradeBeyondTheLevelIsShownButCannotBeBought() {
        WorkshopActivity shop = openWorkshop();
        tap(shop, "Landing flaps");
        // Landing flaps need level 1 completed, so the requirement note shows and buy stays
        // disabled while the item is selected.
        assertEquals(app.getString(R.string.workshop_upgrade_item_level_req, 1), text(shop.getWindow().getDecorView(), R.id.itemLevelReq));
        assertFalse(shop.findViewById(R.id.itemBuy).isEnabled());
    }

    @Test
    public void tooLittleBalanceOffersWisdomAndMetal() {
        // 100 points against the price of 150 leaves a shortfall of 50, which the wisdom dialog
        // quotes.
        player.addWisdomPoints(100);
        WorkshopActivity shop = openWorkshop();
        tap(shop, "Engine tuning");
        shop.findViewById(R.id.itemBuy).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // With a low balance the take buttons are hidden, and the dialog offers wisdom and metal
        // instead.
        assertEquals(View.GONE, confirm.findViewById(R.id.upgrade_buttons_take).getVisibility());
        assertEquals(app.getString(R.string.workshop_upgrade_low_balance), text(confirm.getWindow().getDecorView(), R.id.upgrade_action_confirm));

        confirm.findViewById(R.id.get_more_wisdom).performClick();
        Dialog wisdom = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sale_wisdom_text_missing_watch, 50),
                text(wisdom.getWindow().getDecorView(), R.id.get_wisdom_text_watch));
        wisdom.findViewById(R.id.close_dialog_icon).performClick();
        assertFalse(wisdom.isShowing());

        // Each buy click opens a new confirmation dialog, so it is fetched again before each
        // choice.
        shop.findViewById(R.id.itemBuy).performClick();
        confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.get_more_metal).performClick();
        // The metal choice opens the coin shop dialog.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.product_select_dialog));

        shop.findViewById(R.id.itemBuy).performClick();
        confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.upgrade_cancel).performClick();
        assertFalse(confirm.isShowing());
        // Cancelling spends nothing.
        assertEquals(100, player.getWisdomPointBalance());
    }

    @Test
    public void watchingTheRewardedAdCreditsWisdom() {
        WorkshopActivity shop = openWorkshop();
        shop.findViewById(R.id.wisdomPointBalance).performClick();
        Dialog wisdom = ShadowDialog.getLatestDialog();
        // Opened from the balance with no shortfall, the dialog uses the general watch text.
        assertEquals(app.getString(R.string.sale_wisdom_text_general_watch), text(wisdom.getWindow().getDecorView(), R.id.get_wisdom_text_watch));
        ViewGroup banner = wisdom.findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // Below 10 metal coins the trade is disabled and relabelled.
        TextView buy = wisdom.findViewById(R.id.purchase_wisdom);
        assertFalse(buy.isEnabled());
        assertEquals(app.getString(R.string.sale_wisdom_button_outofmc), buy.getText().toString());

        // The rewarded ad dismisses the dialog and covers the screen with the full mask; once the
        // main looper idles, the reward hides the mask, adds 50 points and shows a thanks dialog.
        wisdom.findViewById(R.id.open_rewarded_ad).performClick();
        assertFalse(wisdom.isShowing());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.full_mask).getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, shop.findViewById(R.id.full_mask).getVisibility());
        assertEquals(50, player.getWisdomPointBalance());
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sale_wisdom_thanks), text(thanks.getWindow().getDecorView(), R.id.dialogTitle));
        assertEquals(app.getString(R.string.sale_wisdom_reward, 50), text(thanks.getWindow().getDecorView(), R.id.rewardResult));
        thanks.findViewById(R.id.dialog_close_button).performClick();
        assertFalse(thanks.isShowing());
    }

    @Test
    public void tradingMetalCoinsBuysWisdom() {
        // Twelve coins allow one trade of 10 coins for 300 points, leaving 2; showBannerDialog
        // opens the same dialog with a null view.
        player.addMetalCoins(12);
        WorkshopActivity shop = openWorkshop();
        shop.showBannerDialog(null);
        Dialog wisdom = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sale_wisdom_text_buy, 10, 300), text(wisdom.getWindow().getDecorView(), R.id.get_wisdom_text_buy));
        wisdom.findViewById(R.id.purchase_wisdom).performClick();
        assertEquals(300, player.getWisdomPointBalance());
        assertEquals(2, player.getMetalCoinBalance());
        Dialog paid = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sale_wisdom_paid), text(paid.getWindow().getDecorView(), R.id.dialogTitle));
        assertEquals(app.getString(R.string.sale_wisdom_purchase, 10, 300), text(paid.getWindow().getDecorView(), R.id.rewardResult));
    }

    @Test
    public void coinShopListsPacksUnpaidAndCreditsAReportedPurchase() throws Exception {
        WorkshopActivity shop = openWorkshop();
        shop.findViewById(R.id.metalCoinBalance).performClick();
        Dialog packs = ShadowDialog.getLatestDialog();
        View root = packs.getWindow().getDecorView();
        // Pack 2 shows no stock as its price and is disabled, yet a purchase reported by billing
        // is still credited below.
        assertEquals("Bag of coins", text(root, R.id.pack_title_1));
        assertEquals("A handful of metal coins for the workshop.", text(root, R.id.pack_details_1));
        assertEquals(app.getString(R.string.sale_product_effect, 120), text(root, R.id.pack_effect_2));
        TextView price = packs.findViewById(R.id.price_button_2);
        assertEquals(app.getString(R.string.sale_product_no_stock), price.getText().toString());
        assertFalse(price.isEnabled());

        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // The purchase is built from its JSON with an empty signature; a pending state credits no
        // coins.
        Purchase pending = new Purchase("{\"productId\":\"metal_coins_large\",\"purchaseToken\":\"t1\","
                + "\"orderId\":\"o1\",\"purchaseState\":" + Purchase.PurchaseState.PENDING + "}", "");
        app.getSaleManager().onPurchasesUpdated(ok, Collections.singletonList(pending));
        assertEquals(0, player.getMetalCoinBalance());

        Purchase bought = new Purchase("{\"productId\":\"metal_coins_large\",\"purchaseToken\":\"t2\","
                + "\"orderId\":\"o2\",\"purchaseState\":" + Purchase.PurchaseState.PURCHASED + "}", "");
        // A purchased state for the large pack credits 120 coins, the effect pack 2 lists, and
        // shows a result dialog naming the chest of coins.
        app.getSaleManager().onPurchasesUpdated(ok, Collections.singletonList(bought));
        assertEquals(120, player.getMetalCoinBalance());
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sale_product_result, "Chest of coins", 120),
                text(result.getWindow().getDecorView(), R.id.product_result));
        result.findViewById(R.id.close_dialog_icon).performClick();
        assertFalse(result.isShowing());
    }
}
