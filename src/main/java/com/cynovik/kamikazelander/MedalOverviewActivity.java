/*
 * Builds the medal overview: one row is inflated per medal type reported by the medal authority
 * and added to a vertical container. An earned medal shows its title, a citation, and a ribbon and
 * star looked up by name. A type the player has not earned gets the generic title, the empty
 * ribbon, the zero star and no citation.
 */
package com.cynovik.kamikazelander;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cynovik.kamikazelander.player.KLMedalAuthority;
import com.cynovik.kamikazelander.player.KLPlayerMedal;

public class MedalOverviewActivity extends AppCompatActivity {
    public static final String LOG_TAG = "LSD MedalOverview";

    public KLApplication app;
    public Resources res;
    public KLMedalAuthority medalAuthority;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medal_overview);

        app = (KLApplication)this.getApplication();
        medalAuthority = app.getMedalAuthority();
        res = this.getResources();
        LinearLayout llContainer = findViewById(R.id.medals_container);
        // The container is cleared first so that any children defined in the layout are not mixed
        // in with the generated rows.
        llContainer.removeAllViews();
        String[] allMedals = medalAuthority.getMedalTypes();
        for (String type : allMedals) {
            KLPlayerMedal pm = medalAuthority.getPlayerMedal(type);
            String title = "";
            String citation = "";
            int ribbonRID = 0;
            int starRID = 0;
            // A null player medal means the type has not been earned, so the placeholder images
            // are used.
            if (pm == null) {
                title = medalAuthority.getMedalTitle(type);
                ribbonRID = R.drawable.ribbon_empty;
                starRID = R.drawable.medal_star_0;
            } else {
                title = medalAuthority.getMedalTitle(pm);
                citation = medalAuthority.getMedalCitation(pm);
                // Drawable names are built at runtime. For example, a type "ABC" at grade 2
                // resolves ribbon_abc and medal_star_2. getIdentifier returns 0 when no such
                // drawable exists.
                ribbonRID = res.getIdentifier("ribbon_" + type.toLowerCase(), "drawable", app.getPackageName());
                starRID = res.getIdentifier("medal_star_" + pm.getGrade(), "drawable", app.getPackageName());
            }

            // Inflating with the container as parent gives the row the right layout params, and
            // attachToRoot false leaves the adding to addView below.
            View medalView = LayoutInflater.from(this).inflate(R.layout.fragment_medal_display, llContainer, false);
            TextView titleLabel = medalView.findViewById(R.id.medalTitle);
            ImageView ribbon = medalView.findViewById(R.id.ribbonDisplay);
            ImageView star = medalView.findViewById(R.id.starDisplay);
            TextView citationLabel = medalView.findViewById(R.id.medal_citation);
            titleLabel.setText(title);
            ribbon.setImageResource(ribbonRID);
            star.setImageResource(starRID);
            citationLabel.setText(citation);
            llContainer.addView(medalView);
        }
    }

    public void backToMain(View view) {
        finish();
    }
}
