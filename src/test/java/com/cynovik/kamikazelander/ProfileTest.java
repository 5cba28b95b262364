/*
 * Checks KLPlayerProfile rules directly, without building an activity: how each upgrade changes
 * the Kestrel's flight and load values, the checks that gate a purchase, the metal-to-wisdom
 * trade, and how the default loadout is stored and read back. upgrades() indexes the profile's
 * inventory by id so a test can pick single upgrades.
 */
package com.cynovik.kamikazelander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynovik.kamikazelander.models.AircraftParams;
import com.cynovik.kamikazelander.player.KLPlayerProfile;
import com.cynovik.kamikazelander.player.KLPlayerUpgrade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

/** The player profile's rules for upgrades and balances. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final KLApplication app = (KLApplication) RuntimeEnvironment.getApplication();
    private final KLPlayerProfile player = app.getPlayerProfile();
    private final AircraftParams kestrel = app.getAircraftModel("a");

    private HashMap<String, KLPlayerUpgrade> upgrades() {
        HashMap<String, KLPlayerUpgrade> byId = new HashMap<>();
        for (KLPlayerUpgrade upgrade : player.getUpgradeInventory()) {
            byId.put(upgrade.id, upgrade);
        }
        return byId;
    }

    @Test
    public void eachUpgradeAppliesItsEffect() {
        // Applying every upgrade once raises the Kestrel's bomb weight limit from 600 to 900, its
        // size limit from 60 to 75 and its bay count from 2 to 3, and adds aircraft b and the fire
        // bomb to what is owned.
        for (KLPlayerUpgrade upgrade : player.getUpgradeInventory()) {
            player.applyUpgrade(upgrade, 1L);
        }
        assertEquals(900, player.getBombWeightLimit(kestrel));
        assertEquals(24f, player.getMinimumFlyingSpeed(kestrel), 1e-4f);
        assertEquals(0.5f / 1.3f, player.getBaseReloadTime(kestrel), 1e-4f);
        assertEquals(32f, player.getLandingDescentDistance(kestrel), 1e-4f);
        assertEquals(75, player.getBombSizeLimit(kestrel));
        assertEquals(6.4f, player.getDivePerTurn(kestrel), 1e-4f);
        assertEquals(20f / 1.5f, player.getGroundRunBeforeStop(kestrel), 1e-4f);
        assertEquals(3, player.getBombSlotCount(kestrel));
        assertTrue(player.getOwnedAircraftTypes().contains("b"));
        assertTrue(player.getOwnedBombTypes().contains("fire"));

        // A second extra slot is capped at three bays, and unlocks are not listed twice.
        player.applyUpgrade(upgrades().get("slt1"), 2L);
        player.applyUpgrade(upgrades().get("bmbfire"), 2L);
        assertEquals(3, player.getBombSlotCount(kestrel));
        assertEquals(2, player.getOwnedBombTypes().size());
    }

    @Test
    public void purchaseIsRefusedWhenLockedOwnedOrUnaffordable() {
        HashMap<String, KLPlayerUpgrade> byId = upgrades();
        // The balances are ample, so only the lock and ownership checks can refuse the first
        // purchases.
        player.addWisdomPoints(5000);
        player.addMetalCoins(100);
        assertFalse(player.canAttemptToPurchase(byId.get("eng2")));      // needs eng1
        assertFalse(player.canAttemptToPurchase(byId.get("flp1")));      // needs level 1 completed
        assertFalse(player.purchaseUpgrade(byId.get("eng2")));
        // Engine tuning costs 150 wisdom points and 2 coins, so wisdom drops from 5000 to 4850,
        // and owning it satisfies eng2's requirement.
        assertTrue(player.purchaseUpgrade(byId.get("eng1")));
        assertFalse(player.purchaseUpgrade(byId.get("eng1")));           // already owned
        assertTrue(player.isUpgradeItemReqSatisfied(byId.get("eng2")));

        // With no coins left, wng1 passes the lock check in canAttemptToPurchase but fails the
        // affordability check in canPurchase, and the refused purchase takes no wisdom points.
        player.deductMetalCoins(player.getMetalCoinBalance());
        assertTrue(player.canAttemptToPurchase(byId.get("wng1")));
        assertFalse(player.canPurchase(byId.get("wng1")));
        assertFalse(player.purchaseUpgrade(byId.get("wng1")));
        assertEquals(4850, player.getWisdomPointBalance());
    }

    @Test
    public void tradingNeedsTenMetalCoins() {
        player.addMetalCoins(9);
        // Nine coins are below the ten one trade costs, so both balances stay unchanged.
        assertFalse(player.purchaseWisdom());
        assertEquals(9, player.getMetalCoinBalance());
        assertEquals(0, player.getWisdomPointBalance());
    }

    @Test
    public void defaultOrdnanceIsSavedAndReadBackForOwnedBombsOnly() {
        // The loadout read back has three entries, one per possible bay, with unused bays as a
        // null type and a zero count; a fresh profile has 25 iron in the first.
        assertEquals("[Pair{iron 25}, Pair{null 0}, Pair{null 0}]", player.getDefaultOrdnance().toString());

        ArrayList<Pair<String, Integer>> loadout = new ArrayList<>();
        loadout.add(new Pair<>("fire", 4));                                   // not owned yet
        loadout.add(new Pair<>("iron", 10));
        player.updateDefaultOrdnance(loadout);
        // The unowned fire bomb reads back as an empty bay but stays in storage, since it
        // reappears with its count of 4 once the bomb is owned.
        assertEquals("[Pair{null 0}, Pair{iron 10}, Pair{null 0}]", player.getDefaultOrdnance().toString());

        player.applyUpgrade(upgrades().get("bmbfire"), 1L);
        assertEquals("[Pair{fire 4}, Pair{iron 10}, Pair{null 0}]", player.getDefaultOrdnance().toString());
    }
}
