/*
 * Describes one purchasable upgrade, with its prices, requirements and effect, read from resources
 * through the ModelParams read helpers using keys "upgrade_<id>_<field>". Each field has its own
 * default when no resource exists. KLPlayerProfile reads these public fields to check purchases
 * and to apply the effects.
 */
package com.cynovik.kamikazelander.player;

import android.content.Context;

import com.cynovik.kamikazelander.models.ModelParams;

public class KLPlayerUpgrade extends ModelParams {

    /**
     * constants
     */
    public static final String UPGRADE_PREFIX = "upgrade";

    public static final String
            UPGRADE_ADD = "+",
            UPGRADE_MULTIPLY = "*",
            UPGRADE_ENGINE = "ENG",
            UPGRADE_WINGS = "WNG",
            UPGRADE_CREW = "CRW",
            UPGRADE_FLAPS = "FLP",
            UPGRADE_BAY = "BAY",
            UPGRADE_PILOT = "PLT",
            UPGRADE_BRAKES = "BRK",
            UPGRADE_NEW_AIRCRAFT = "ACF",
            UPGRADE_NEW_BOMB = "BMB",
            UPGRADE_NEW_SLOT = "SLT";

    /**
     * Instance constants
     */

    public final String
            id,
            upgradeReq,
            effectTarget,
            effectParam,
            name,
            description;

    public final int
            coinPrice,
            wisdomPrice,
            levelReq;

    public final float effectValue;

    // CONSTRUCTOR

    public KLPlayerUpgrade(Context ctx, String id) {

        super(ctx);

        // For example, id "eng1" gives keys such as "upgrade_eng1_coinPrice".
        String prefix = UPGRADE_PREFIX+"_"+id+"_";

        this.id = id;
        wisdomPrice = readIntegerParam(prefix+"wisdomPrice", 1);
        coinPrice = readIntegerParam(prefix+"coinPrice", 1);
        // The default of -1 means no level requirement once compared with the profile's
        // lastCompletedLevel, which starts at -1.
        levelReq = readIntegerParam(prefix+"levelReq", -1);
        upgradeReq = readStringParam(prefix+"upgradeReq", ""); // another upgrade item required to have been purchased
        effectTarget = readStringParam(prefix+"effectTarget", "-");
        effectValue = readFloatParam(prefix+"effectValue", 0);
        effectParam = readStringParam(prefix+"effectParam", "");
        String nm = readStringParam(prefix+"name", "Upgrade");

        // Bomb and aircraft unlocks append the unlocked model's display name, read from the
        // "bomb_" or "aircraft_" resource keyed by effectParam.
        if (effectTarget.equals(UPGRADE_NEW_BOMB)) {
            nm = nm.concat(": "+readStringParam("bomb_"+effectParam+"_name", "Bomb"));
        }
        if (effectTarget.equals(UPGRADE_NEW_AIRCRAFT)) {
            nm = nm.concat(": "+readStringParam("aircraft_"+effectParam+"_name", "Aircraft"));
        }

        // Defaults to the composed name, so the name has to be built before this line.
        description = readStringParam(prefix+"description", nm);
        name = nm;
    }
}
