/*
 * Runs the help screen, in which a column of topic TextViews works as tabs beside one scrollable
 * content area. onCreate looks up the content view, an extra-rows container and the scroll view,
 * then opens the background topic through setHelpTopic. Each setHelpTopic call dims the previously
 * active tab, highlights the chosen one, clears the extra rows, scrolls back to the top and fills
 * the content with an HTML string resource. For bombs it also inflates one detail row per bomb
 * type, and for medals it formats reward amounts into the text. All of this reads bomb models, the
 * locale, display metrics and the medal authority from KLApplication, which must already have
 * built them.
 */
package com.cynovik.kamikazelander;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.cynovik.kamikazelander.models.Aircraft;
import com.cynovik.kamikazelander.models.BombParams;
import com.cynovik.kamikazelander.player.KLMedalAuthority;

import java.util.HashMap;
import java.util.Locale;

public class HelpActivity extends AppCompatActivity {

    public static final String LOG_TAG = "LSD HelpActivity";

    /**
     * Application cast done in onCreate; it supplies bomb data, locale, display metrics and medal
     * rewards to setHelpTopic.
     */
    private KLApplication app;
    private Resources res;

    private TextView helpContentView;
    private LinearLayout additionalHelpContainer;
    private ScrollView mainScrollContainer;
    /**
     * Stays null until the first setHelpTopic call; afterwards it holds the highlighted tab so the
     * next call can restyle it back to the inactive look.
     */
    private TextView activeHelpView = null;

    /**
     * Has the View-argument signature of a click callback; it only ends this activity, so the
     * activity underneath on the back stack shows again.
     */
    public void backToMain(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        app = (KLApplication) getApplication();
        res = getResources();

        helpContentView = findViewById(R.id.help_content);
        additionalHelpContainer = findViewById(R.id.help_additions);
        mainScrollContainer = findViewById(R.id.help_container_scroll);

        // Choosing the background tab here makes the screen open on that topic and sets
        // activeHelpView before any other tab is picked.
        setHelpTopic(findViewById(R.id.help_topic_background));
    }

    /**
     * v must be a TextView whose layout params are LinearLayout params, otherwise the casts below
     * throw ClassCastException.
     */
    public void setHelpTopic(View v) {
        TextView topicFieldView = (TextView)v;

        // Theme things
        int paddRightAlt  = Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            8,
            app.getDisplayMetrics()
        ));
        // paddRightAlt is 8dp in pixels; at density 2.0 it is 16, so the half value is 8 and the
        // quarter value is 4, and at density 1.5 they are 12, 6 and 3.
        int paddRightAltD2  = Math.round(paddRightAlt/2f);
        int paddRightAltD4  = Math.round(paddRightAlt/4f);

        // The old tab is reset before the new one is styled, so tapping the active tab again
        // resets it and then restores its highlight, leaving it active.
        if (activeHelpView!=null) {
            LinearLayout.LayoutParams params;
            params = (LinearLayout.LayoutParams)activeHelpView.getLayoutParams();
            params.setMargins(paddRightAlt, paddRightAltD4, 0, paddRightAltD4);
            activeHelpView.setLayoutParams(params);
            activeHelpView.setAlpha(0.5f);
            activeHelpView.setPadding(paddRightAlt,paddRightAltD4,paddRightAlt,paddRightAltD4);
            activeHelpView.setBackground(ResourcesCompat.getDrawable(res, R.drawable.field_border_right, null));
        }
        LinearLayout.LayoutParams params;
        params = (LinearLayout.LayoutParams)v.getLayoutParams();
        // The active tab loses its margins, becomes fully opaque and gets half-step vertical
        // padding, where inactive tabs use a left margin, alpha 0.5 and quarter-step padding.
        params.setMargins(0, 0, 0, 0);
        topicFieldView.setLayoutParams(params);
        topicFieldView.setAlpha(1.0f);
        topicFieldView.setPadding(paddRightAlt,paddRightAltD2,paddRightAlt,paddRightAltD2);
        topicFieldView.setBackground(ResourcesCompat.getDrawable(res, R.drawable.field_border_openright, null));
        activeHelpView = topicFieldView;

        Spanned formattedContent;

        // Rows added for the bombs topic must be removed here, or they would stay below the text
        // of any topic chosen later.
        additionalHelpContainer.removeAllViews();
        mainScrollContainer.scrollTo(0,0);

        // Any id not listed falls back to the background text, so formattedContent is set on every
        // path before it is used.
        switch (v.getId()) {
            case R.id.help_topic_background:
                formattedContent = Html.fromHtml(res.getString(R.string.content_help_background));
                break;
            case R.id.help_topic_buildings:
                formattedContent = Html.fromHtml(res.getString(R.string.content_help_buildings));
                break;
            case R.id.help_topic_upgrades:
                // The upgrades text receives the per-bay bomb limit as its format argument.
                formattedContent = Html.fromHtml(res.getString(
                        R.string.content_help_upgrades, Aircraft.MAX_BOMBS_PER_SLOT
                ));
                break;
            case R.id.help_topic_resources:
                formattedContent = Html.fromHtml(res.getString(R.string.content_help_resources));
                break;
            case R.id.help_topic_bombs:
                formattedContent = Html.fromHtml(res.getString(R.string.content_help_bombs));
                HashMap<String, BombParams> allModels = app.getBombModels();
                String[] allTypes = app.getBombTypes();
                Locale locale = app.getLocale();
                LayoutInflater inf = LayoutInflater.from(this);
                View bombInfos;
                ImageView bombImage;
                TextView bombName;
                TextView bombPower;
                TextView bombAirDrag;
                TextView bombExplosion;
                TextView bombCost;
                TextView bombSize;
                TextView bombWeight;
                TextView bombReload;
                // Iterating the type array rather than the HashMap keeps the rows in
                // resource-array order; every type has a map entry because loadBombModels fills
                // both from the same array.
                for (String bombVariant : allTypes) {
                    BombParams bomb = allModels.get(bombVariant);
                    // Passing the container with attachToRoot false makes the root use
                    // LinearLayout params without attaching it yet; addView at the end of the loop
                    // attaches it.
                    bombInfos = inf.inflate(
                            R.layout.fragment_bomb_details, additionalHelpContainer, false
                    );
                    bombImage = bombInfos.findViewById(R.id.bomb_detail_image);
                    bombName = bombInfos.findViewById(R.id.bomb_detail_name);
                    bombPower = bombInfos.findViewById(R.id.bomb_detail_damage);
                    bombAirDrag = bombInfos.findViewById(R.id.bomb_detail_airdrag);
                    bombExplosion = bombInfos.findViewById(R.id.bomb_detail_explosion);
                    bombCost = bombInfos.findViewById(R.id.bomb_detail_cost);
                    bombSize = bombInfos.findViewById(R.id.bomb_detail_size);
                    bombWeight = bombInfos.findViewById(R.id.bomb_detail_weight);
                    bombReload = bombInfos.findViewById(R.id.bomb_detail_reload);
                    bombName.setText(bomb.name);
                    // The drawable is found by a built name, so a variant "abc" needs a drawable
                    // named "bomb_abc_icon"; getIdentifier returns 0 when none exists.
                    bombImage.setImageResource(
                            res.getIdentifier("bomb_" + bombVariant + "_icon", "drawable", getPackageName())
                    );
                    bombPower.setText(String.format(
                            locale, "%d / %d",
                            bomb.hitPower,
                            bomb.burnPower
                    ));
                    // Formatting with the app locale uses its decimal mark, so 0.5 prints as
                    // "0.50" in English and "0,50" in a locale with a decimal comma.
                    bombAirDrag.setText(String.format(
                            locale, "%.2f / %.2f",
                            bomb.airDragFactorX,
                            bomb.airDragFactorY
                    ));
                    bombExplosion.setText(String.format(
                            locale, "%.2f / %.2f s",
                            bomb.explosionRadius,
                            bomb.explosionLifespan
                    ));
                    // A bomb of size 2 with width 1.5 and height 3 prints as "2 (1.5 x 3.0)".
                    bombSize.setText(String.format(
                            locale, "%d (%.1f x %.1f)",
                            bomb.size, bomb.width, bomb.height
                    ));
                    bombWeight.setText(String.format(locale, "%d", bomb.weight));
                    bombCost.setText(String.format(locale, "%d WP", bomb.cost));
                    bombReload.setText(String.format(locale, "%.2f", bomb.reloadTimeFactor));
                    additionalHelpContainer.addView(bombInfos);
                }
                break;
            case R.id.help_topic_medals:
                // Only indices 1 to 3 of both reward arrays are read, so each array needs at least
                // four entries or this throws ArrayIndexOutOfBoundsException.
                KLMedalAuthority medalAuth = app.getMedalAuthority();
                formattedContent = Html.fromHtml(res.getString(R.string.content_help_medals,
                    medalAuth.medalRewardsWisdom[1],
                    medalAuth.medalRewardsCoins[1],
                    medalAuth.medalRewardsWisdom[2],
                    medalAuth.medalRewardsCoins[2],
                    medalAuth.medalRewardsWisdom[3],
                    medalAuth.medalRewardsCoins[3]
                ));
                break;
            default:
                formattedContent = Html.fromHtml(res.getString(R.string.content_help_background));
                break;
        }

        helpContentView.setText(formattedContent);
    }

}
