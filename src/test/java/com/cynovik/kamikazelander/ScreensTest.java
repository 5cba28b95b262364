/*
 * Builds the help activity and the medal overview activity with Robolectric and checks the views
 * they fill. In help, each topic tab click replaces the text in one shared content pane and gives
 * the clicked tab full alpha; the bombs tab also inflates detail cards into a container that the
 * medals tab empties. The medal test first registers a result so the overview has both an earned
 * and an unearned row. image and text read a drawable resource id or a string from a view found
 * under a given root.
 */
package com.cynovik.kamikazelander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovik.kamikazelander.game.KLGameLevel;
import com.cynovik.kamikazelander.game.KLGameResults;
import com.cynovik.kamikazelander.player.KLMedalAuthority;
import com.cynovik.kamikazelander.player.KLPlayerMedal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Help and medal overview screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final KLApplication app = (KLApplication) RuntimeEnvironment.getApplication();

    private static int image(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void helpTabsHighlightAndFillThePane() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        View pane = help.getWindow().getDecorView();
        TextView background = help.findViewById(R.id.help_topic_background);
        // The background topic is selected on open, at full alpha and with its text in the pane.
        assertEquals(1f, background.getAlpha(), 0f);
        assertEquals(app.getString(R.string.content_help_background), text(pane, R.id.help_content));

        int[] tabs = {R.id.help_topic_buildings, R.id.help_topic_upgrades, R.id.help_topic_resources};
        String[] texts = {app.getString(R.string.content_help_buildings),
                app.getString(R.string.content_help_upgrades, 25), app.getString(R.string.content_help_resources)};
        for (int i = 0; i < tabs.length; i++) {
            help.findViewById(tabs[i]).performClick();
            // Texts are compared after formatting, so the format arguments used here must match
            // the ones the activity passes.
            assertEquals(texts[i], text(pane, R.id.help_content));
            assertEquals(1f, help.findViewById(tabs[i]).getAlpha(), 0f);
        }
        // After other tabs are clicked, the background tab is dimmed to half alpha.
        assertEquals(0.5f, background.getAlpha(), 0f);

        help.findViewById(R.id.help_topic_bombs).performClick();
        LinearLayout cards = help.findViewById(R.id.help_additions);
        // Two cards, iron then incendiary, one per bomb type the activity lists.
        assertEquals(2, cards.getChildCount());
        View iron = cards.getChildAt(0);
        assertEquals("Iron bomb", text(iron, R.id.bomb_detail_name));
        assertEquals(R.drawable.bomb_iron_icon,
                image(iron, R.id.bomb_detail_image));
        // The iron card shows 20 weight, size 2 and a cost of 0 WP, the same per-bomb values
        // behind the briefing's totals of 300 weight and zero cost for 15 iron bombs.
        assertEquals("40 / 10", text(iron, R.id.bomb_detail_damage));
        assertEquals("0.50 / 0.20", text(iron, R.id.bomb_detail_airdrag));
        assertEquals("4.00 / 0.50 s", text(iron, R.id.bomb_detail_explosion));
        assertEquals("2 (1.5 x 3.0)", text(iron, R.id.bomb_detail_size));
        assertEquals("20", text(iron, R.id.bomb_detail_weight));
        assertEquals("0 WP", text(iron, R.id.bomb_detail_cost));
        assertEquals("1.00", text(iron, R.id.bomb_detail_reload));
        assertEquals("Incendiary bomb", text(cards.getChildAt(1), R.id.bomb_detail_name));

        help.findViewById(R.id.help_topic_medals).performClick();
        // Switching to medals empties the container the bombs tab filled.
        assertEquals(0, cards.getChildCount());
        assertEquals(app.getString(R.string.content_help_medals, 100, 1, 250, 3, 500, 5), text(pane, R.id.help_content));

        help.backToMain(null);
        assertTrue(help.isFinishing());
    }

    @Test
    public void medalOverviewShowsUnearnedAndEarnedMedals() {
        // A won game on the first level earns the bronze high score medal, saved by the authority.
        KLGameResults results = new KLGameResults(new KLGameLevel(app, 0));
        results.setTotalBuildingSP(100);
        results.planeLanded(null);
        app.getPlayerProfile().registerGameResults(results);
        // The medal is read back from the authority, so the grade is stored when the result is
        // registered.
        KLPlayerMedal highScore = app.getMedalAuthority().getPlayerMedal(KLMedalAuthority.MEDAL_ID_HIGHSCORE);
        assertEquals(KLMedalAuthority.GRADE_BRONZE, highScore.getGrade());

        MedalOverviewActivity overview = Robolectric.buildActivity(MedalOverviewActivity.class).setup().get();
        LinearLayout rows = overview.findViewById(R.id.medals_container);
        // One row per medal type; the application defines 7.
        assertEquals(7, rows.getChildCount());

        View earned = rows.getChildAt(0);
        assertEquals("High Score", text(earned, R.id.medalTitle));
        // The citation embeds the score of this very result.
        assertEquals("Scored " + results.getScore() + " points in one mission.", text(earned, R.id.medal_citation));
        assertEquals(R.drawable.ribbon_hisc,
                image(earned, R.id.ribbonDisplay));
        // A bronze grade shows the one-star image; the unearned row below shows zero stars, the
        // empty ribbon and no citation.
        assertEquals(R.drawable.medal_star_1,
                image(earned, R.id.starDisplay));

        View unearned = rows.getChildAt(2);
        assertEquals("Persistence", text(unearned, R.id.medalTitle));
        assertEquals("", text(unearned, R.id.medal_citation));
        assertEquals(R.drawable.ribbon_empty,
                image(unearned, R.id.ribbonDisplay));
        assertEquals(R.drawable.medal_star_0,
                image(unearned, R.id.starDisplay));

        // backToMain accepts a null view here and finishes the activity.
        overview.backToMain(null);
        assertTrue(overview.isFinishing());
    }
}
