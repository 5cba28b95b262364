/*
 * Runs the workshop, where upgrades from the profile's inventory are listed and bought. The list
 * shows only upgrades whose requirements are satisfied, and itemPosMap translates a visible row
 * back into an inventory index. Selecting a row highlights it and fills the detail pane with the
 * name, level requirement, prices and description. The buy button is enabled only for unowned
 * upgrades that the profile allows a purchase attempt on, and it hands off to the profile's
 * purchase dialog. Balances are drawn as counter images, and a one-time walkthrough runs on the
 * first visit.
 */
package com.cynovik.kamikazelander;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.cynovik.kamikazelander.game.KLMultimediaProvider;
import com.cynovik.kamikazelander.player.KLPlayerProfile;
import com.cynovik.kamikazelander.player.KLPlayerUpgrade;
import com.cynovik.kamikazelander.utils.HelpMask;

import java.util.ArrayList;

public class WorkshopActivity extends AppCompatActivity {
    public static final String LOG_TAG = "LSD Workshop";

    private KLApplication app;
    private Resources res;
    private KLMultimediaProvider assets;

    /**
     * Maps a visible row position to an index in upgradeInventory. It is rebuilt on each
     * showUpgradeItems call.
     */
    private ArrayList<Integer> itemPosMap;
    /**
     * Assigned at the end of showUpgradeItems and made visible by showUpgradeDetails.
     */
    private ConstraintLayout itemDetails;
    private LinearLayout upgradeListView;
    private KLPlayerProfile player;
    /**
     * Read once in onCreate; both the list and the details pane index into this array.
     */
    private KLPlayerUpgrade[] upgradeInventory;
    /**
     * Holds a row position in upgradeListView, not an inventory index; -1 means no row is
     * selected.
     */
    private int selectedItem = -1;
    /**
     * Passed to the ad manager when the rewarded banner dialog is shown.
     */
    private ProgressBar fullMask;

    public void backToMain(View view) {
        finish();
    }

    /**
     * The second step covers both balance views, passed as a parallel array of view ids and
     * boolean flags with two entries per view. The other steps each target a single view.
     */
    public void displayHelp(View view) {
        HelpMask tm = new HelpMask(this, 1);
        tm.init();
        tm.addMaskStep(R.id.workshop_title, getString(R.string.workshop_help_improvements));
        int[] rscs = {R.id.wisdomPointBalance, R.id.wisdomPointBalance, R.id.metalCoinBalance, R.id.metalCoinBalance};
        boolean[] rightRscs = {false, false, true, true};
        tm.addMaskStep(rscs, rightRscs, getString(R.string.workshop_help_resources));
        tm.addMaskStep(R.id.wisdomPointBalance, getString(R.string.workshop_help_wisdom));
        tm.addMaskStep(R.id.metalCoinBalance, getString(R.string.workshop_help_metal));
        tm.addMaskStep(R.id.itemListScroll, getString(R.string.workshop_help_itemlist));
        tm.addMaskStep(R.id.itemDetailsPlaceholder, getString(R.string.workshop_help_itemdetails));
        tm.showNextStep();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workshop);
        app = (KLApplication) getApplication();
        player = app.getPlayerProfile();
        res = getResources();
        assets = new KLMultimediaProvider(app, 1f);
        upgradeInventory = player.getUpgradeInventory();
        upgradeListView = findViewById(R.id.itemList);
        // Null means no upgrade is preselected, so the detail pane keeps its placeholder.
        showUpgradeItems(null);
        fullMask = findViewById(R.id.full_mask);
        // Launch the app walkthrough if the user hasn't already seen it
        if (player.getSeenHelpVersion("workshop") < 1) {
            final View rootLayout = findViewById(R.id.workshop_root_layout);
            ViewTreeObserver observer = rootLayout.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Unlike the main menu, the listener is removed on the first layout
                            // pass without waiting for a measured height.
                            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            displayHelp(null);
                            player.setSeenHelpVersion("workshop", 1);

                        }
                    }
            );
        }
    }

    public void selectItem(int pos) {
        // Only the previous row's background is reset, so just one row is highlighted at a time.
        if (selectedItem > -1) {
            // De-select the previously selected item, if there is one.
            upgradeListView.getChildAt(selectedItem).setBackgroundColor(res.getColor(R.color.dialogBackground));
        }
        selectedItem = pos;
        upgradeListView.getChildAt(pos).setBackground(ResourcesCompat.getDrawable(res, R.drawable.item_background, null));
        // pos is a row position and is translated through itemPosMap. For example, with four
        // upgrades where index 1 fails its requirement, the map is [0, 2, 3], so row 1 shows
        // inventory entry 2.
        showUpgradeDetails(upgradeInventory[itemPosMap.get(pos)]);
    }

    public void showBalances() {
        int wealth = player.getMetalCoinBalance();
        int wp = player.getWisdomPointBalance();
        int maxBCHeight = Math.round(res.getDimension(R.dimen.balance_counter_maxheight));
        int maxBCWidth = Math.round(res.getDimension(R.dimen.balance_counter_maxwidth));
        TextView tv_mc = findViewById(R.id.metalCoinBalance);
        // The relative drawables come back as start, top, end and bottom. The counter image
        // replaces the end slot.
        Drawable[] cds = tv_mc.getCompoundDrawablesRelative();
        cds[2] = assets.getCounterImage(wealth, 6);
        // setCompoundDrawablesRelative uses each drawable's current bounds rather than intrinsic
        // ones, so the start icon and the new counter both need bounds set before the call.
        cds[0].setBounds(0, 0, cds[0].getIntrinsicWidth(), cds[0].getIntrinsicHeight());
        KLMultimediaProvider.setBoundsForDrawable(cds[2], 0, 0, maxBCWidth, maxBCHeight);
        tv_mc.setCompoundDrawablesRelative(cds[0], cds[1], cds[2], cds[3]);
        TextView tv_wp = findViewById(R.id.wisdomPointBalance);
        cds = tv_wp.getCompoundDrawablesRelative();
        cds[2] = assets.getCounterImage(wp, 6);
        KLMultimediaProvider.setBoundsForDrawable(cds[2], 0, 0, maxBCWidth, maxBCHeight);
        tv_wp.setCompoundDrawablesRelative(cds[0], cds[1], cds[2], cds[3]);
    }

    public void showBannerDialog(View view) {
        // This one-argument form exists for layout onClick binding and passes 0 recover points.
        showBannerDialog(view, 0);
    }

    public void showBannerDialog(View view, int recoverPoints) {
        app.getAdManager().showRewardedBannerDialog(this, fullMask, recoverPoints);
    }

    public void showProductDialog(View view) {
        app.getSaleManager().showProductSelectorDialog(this);
    }

    public void showUpgradeDetails(final KLPlayerUpgrade upgrade) {
        TextView tv = findViewById(R.id.itemTitle);
        tv.setText(upgrade.name);
        TextView tvReq = findViewById(R.id.itemLevelReq);
        // A levelReq of -1 means no requirement and hides the label. Otherwise the value is shown
        // one-based, so a levelReq of 0 is displayed as level 1.
        if (upgrade.levelReq > -1) {
            tvReq.setText(String.format(getResources().getString(R.string.workshop_upgrade_item_level_req), upgrade.levelReq + 1));
            tvReq.setVisibility(View.VISIBLE);
        } else {
            tvReq.setVisibility(View.GONE);
        }
        tv = findViewById(R.id.coinPrice);
        // Prices are formatted with the application's locale rather than the default locale.
        tv.setText(String.format(app.getLocale(), "%d", upgrade.coinPrice));
        tv = findViewById(R.id.wisdomPrice);
        tv.setText(String.format(app.getLocale(), "%d", upgrade.wisdomPrice));
        tv = findViewById(R.id.itemInfo);
        tv.setText(upgrade.description);
        // The activity is captured for the anonymous listener and passed to the purchase dialog
        // twice.
        final WorkshopActivity source = this;
        Button btn = findViewById(R.id.itemBuy);
        // The listener is replaced on every call, so the button always acts on the upgrade
        // currently shown.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.showUpgradePurchaseDialog(source, upgrade, source);
            }
        });
        // The button starts disabled and grey, and only the unowned, purchasable branch below
        // re-enables it.
        btn.setEnabled(false);
        btn.setBackgroundColor(res.getColor(R.color.grey));
        TextView boughtLabel = findViewById(R.id.itemBought);
        if (player.isOwnedUpgrade(upgrade)) {
            boughtLabel.setVisibility(View.VISIBLE);
        } else {
            boughtLabel.setVisibility(View.GONE);
            if (player.canAttemptToPurchase(upgrade)) {
                btn.setEnabled(true);
                btn.setBackgroundColor(res.getColor(R.color.designColorLightA));
            }
        }
        itemDetails.setVisibility(View.VISIBLE);
        findViewById(R.id.itemDetailsPlaceholder).setVisibility(View.GONE);
    }

    public void showUpgradeItems(String preselectUpgrade) {
        upgradeListView.removeAllViews();
        LayoutInflater inflator = LayoutInflater.from(this);
        // The array list maps the readable index in the position of the list.
        // The actual upgrade index stored in the player profile can vary from this,
        // as some upgrades are not shown to the user at all.
        itemPosMap = new ArrayList<Integer>();
        // index counts the visible rows. Its value minus one is captured as the row position for
        // the click handler and for selectItem.
        int index = 0;
        for (int i = 0; i < upgradeInventory.length; i++) {
            if (player.isUpgradeItemReqSatisfied(upgradeInventory[i])) {
                itemPosMap.add(i);
                index += 1;
                TextView listItem = (TextView) inflator.inflate(R.layout.item_upgrade_list, upgradeListView, false);
                listItem.setText(upgradeInventory[i].name);
                if (player.isOwnedUpgrade(upgradeInventory[i])) {
                    listItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checkmark, 0, 0, 0);
                }
                final int itemIndex = index - 1;
                listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectItem(itemIndex);
                    }
                });
                upgradeListView.addView(listItem);
                // Show the details of the preselected item if there is one.
                if (upgradeInventory[i].id.equals(preselectUpgrade)) {
                    showUpgradeDetails(upgradeInventory[i]);
                }
            }
        }
        // When no upgrade passes its requirements, the item area is hidden and the "no goods"
        // label is shown instead.
        if (index == 0) {
            LinearLayout itemContainer = findViewById(R.id.items);
            itemContainer.setVisibility(View.GONE);
            TextView noItemsLabel = findViewById(R.id.noGoods);
            noItemsLabel.setVisibility(View.VISIBLE);
        }
        itemDetails = findViewById(R.id.itemDetails);
        // Every rebuild of the list also redraws the balance counters.
        showBalances();
    }
}
