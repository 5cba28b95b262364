/*
 * Runs the main menu screen. On creation it takes the player profile and medal authority from the
 * application object. On the first launch it schedules the welcome walkthrough to run once layout
 * has settled. Otherwise it shows the daily reward dialog when checkDailyReward returns true. Each
 * resume runs pending medal ceremonies, the menu buttons start the other activities, and the back
 * key asks for confirmation before finishing.
 */
package com.cynovik.kamikazelander;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cynovik.kamikazelander.player.KLMedalAuthority;
import com.cynovik.kamikazelander.player.KLPlayerProfile;
import com.cynovik.kamikazelander.utils.HelpMask;

public class MainActivity extends AppCompatActivity {
    public static final String LOG_TAG = "LSD MainActivity";
    public KLApplication app;
    public KLPlayerProfile player;
    public KLMedalAuthority medalAuth;

    @Override
    public void onBackPressed() {
        showExitConfirmDialog();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The shared objects are fetched before super.onCreate, and setTheme is called before
        // setContentView so that the inflated layout picks up the theme.
        app = (KLApplication)this.getApplication();
        player = app.getPlayerProfile();
        medalAuth = app.getMedalAuthority();
        setTheme(R.style.KamikazeLander_Main);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Launch the app walkthrough if the user hasn't already seen it
        if (player.getSeenHelpVersion("welcome") < 1) {
            // The help mask points at real views, so it cannot run until the layout has been
            // measured; the work is deferred to a global layout listener.
            final View rootLayout = findViewById(R.id.main_layout_root);
            ViewTreeObserver observer = rootLayout.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        MainActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                        // The listener stays registered and is retried on every layout pass until
                        // the root has a height and the visible frame starts at the top. Removing
                        // it first makes the walkthrough run only once.
                        if (rootLayout.getMeasuredHeight() != 0 && r.top == 0) {
                            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            displayHelp(null);
                            // The welcome version is recorded only after the help has been
                            // launched, so a launch that never reaches a settled layout shows it
                            // again next time.
                            player.setSeenHelpVersion("welcome", 1);
                        }
                    }
                });
        } else if (player.checkDailyReward()) {
            // Show the reward dialog if it hasn't already been claimed.
            showDailyRewardDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every return to the foreground, not only on creation, so ceremonies queued
        // while another activity was open are handled here.
        medalAuth.conductPendingCeremonies(this);
    }

    /**
     * The View parameter lets a layout onClick bind this method; onCreate passes null. Steps are
     * added in display order, and the first one takes four numbers instead of a view id.
     * showNextStep is called only after every step has been added.
     */
    public void displayHelp(View view) {
        HelpMask hm = new HelpMask(this, 1);
        hm.init();
        hm.addMaskStep(300, 300, 300, 300, getString(R.string.main_help_welcome));
        hm.addMaskStep(R.id.menu_campaign, getString(R.string.main_help_campaign));
        hm.addMaskStep(R.id.menu_medals, getString(R.string.main_help_medals));
        hm.addMaskStep(R.id.menu_workshop, getString(R.string.main_help_workshop));
        hm.addMaskStep(R.id.menu_help, getString(R.string.main_help_kamiklopedia));
        hm.showNextStep();
    }

    /**
     * Like the three launchers below, it takes a View for onClick binding and starts a new
     * activity without finishing this one.
     */
    public void openCampaign(View view) {
        Intent intent = new Intent(this, LevelSelectorActivity.class);
        startActivity(intent);
    }

    public void openHelp(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    public void openMedalOverview(View view) {
        Intent intent = new Intent(this, MedalOverviewActivity.class);
        startActivity(intent);
    }

    public void openWorkshop(View view) {
        Intent intent = new Intent(this, WorkshopActivity.class);
        startActivity(intent);
    }

    /**
     * Because the dialog is not cancelable, only the OK button or the close icon dismisses it, and
     * both share one listener. The text is formatted with the two reward constants from
     * KLPlayerProfile.
     */
    public void showDailyRewardDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_app_reward, null, false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(dialogView);
        final AlertDialog rewardDialog = builder.create();
        TextView tv = dialogView.findViewById(R.id.daily_reward_text);
        Resources res = app.getResources();
        tv.setText(res.getString(R.string.app_daily_reward_text, KLPlayerProfile.DAILY_REWARD_MC, KLPlayerProfile.DAILY_REWARD_WP));
        Button ok = dialogView.findViewById(R.id.daily_reward_button);
        View close = dialogView.findViewById(R.id.close_dialog_icon);
        View.OnClickListener cb = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rewardDialog.dismiss();
            }
        };
        ok.setOnClickListener(cb);
        close.setOnClickListener(cb);
        // The window animation is set on the created dialog before show().
        rewardDialog.getWindow().setWindowAnimations(R.style.KamikazeLander_Dialogs_Animated);
        rewardDialog.show();
    }

    /**
     * onBackPressed routes here. The stay button and the close icon only dismiss the dialog, while
     * leave dismisses it and then finishes the activity.
     */
    public void showExitConfirmDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_app_exit, null, false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(dialogView);
        final AlertDialog exitDialog = builder.create();
        Button leave = dialogView.findViewById(R.id.app_leave_button);
        Button stay = dialogView.findViewById(R.id.app_stay_button);
        View close = dialogView.findViewById(R.id.close_dialog_icon);
        View.OnClickListener stayCb = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
            }
        };
        View.OnClickListener leaveCb = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before finish() keeps the dialog window from outliving the activity.
                exitDialog.dismiss();
                MainActivity.this.finish();
            }
        };
        stay.setOnClickListener(stayCb);
        close.setOnClickListener(stayCb);
        leave.setOnClickListener(leaveCb);
        exitDialog.getWindow().setWindowAnimations(R.style.KamikazeLander_Dialogs_Animated);
        exitDialog.show();
    }
}
