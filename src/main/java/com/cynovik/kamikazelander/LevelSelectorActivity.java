/*
 * Shows the level picker and the pre-flight briefing where the player loads bombs before a level
 * starts. Every resume rebuilds a grid of level buttons from the level definitions and the
 * player's stats. Tapping an unlocked level opens a dialog whose bay spinners, plus and minus
 * buttons and totals row all read and write the same per-dialog fields (playerBombModels,
 * bayAmounts, baySpinners, bayFields). showLevelStartDialog must run first, because it fills those
 * fields before any bay handler or updateTotals can use them. Starting a level saves the loadout
 * as the profile default, deducts its cost and launches the game activity.
 */
package com.cynovik.kamikazelander;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.gridlayout.widget.GridLayout;

import com.cynovik.kamikazelander.game.KLGameActivity;
import com.cynovik.kamikazelander.game.KLGameLevel;
import com.cynovik.kamikazelander.models.Aircraft;
import com.cynovik.kamikazelander.models.AircraftParams;
import com.cynovik.kamikazelander.models.BombParams;
import com.cynovik.kamikazelander.player.KLLevelStats;
import com.cynovik.kamikazelander.player.KLPlayerProfile;
import com.cynovik.kamikazelander.utils.DialogHelper;
import com.cynovik.kamikazelander.utils.HelpMask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LevelSelectorActivity extends AppCompatActivity {
    public static final String LOG_TAG = "LSD LevelSelector";

    private KLApplication app;
    private KLPlayerProfile profile;
    private Resources res;
    private String packageName;
    private ArrayList<KLGameLevel> levelDefs;
    private ArrayList<KLLevelStats> levelStats;

    /**
     * Bomb models indexed by spinner position. Index 0 is always null for the "- Empty -" entry,
     * so position i in any bay spinner maps to playerBombModels[i].
     */
    private BombParams[] playerBombModels;

    private AlertDialog briefingDialog;
    /**
     * Maps each bay spinner's view id to its bay index, so a selection listener can find which bay
     * it belongs to.
     */
    private HashMap<Integer, Integer> spinnerRows;
    private int bombSlotCount;
    /**
     * Bomb count per bay, indexed like baySpinners. It is kept even when the bomb type changes and
     * is zeroed only when a bay is set to empty.
     */
    private int[] bayAmounts;
    private Spinner baySpinners[];
    /**
     * Per bay, five text cells in a fixed order: [0] amount, [1] hit/burn damage, [2] weight, [3]
     * size, [4] cost.
     */
    private TextView bayFields[][];
    private int bombWeightLimit;
    private int bombSizeLimit;
    /**
     * Sums cached by updateTotals and read again by the start button's click handler, so they
     * always describe the latest selection.
     */
    private int loadedBombWeight;
    private int loadedBombSize;
    private int loadedBombCost;
    private TextView totalWeightField;
    private TextView totalSizeField;
    private TextView totalCostField;
    private Locale currentLocale;
    private HelpMask helpMask;

    @SuppressWarnings("unused")
    public void backToMain(View view) {
        finish();
    }
    /**
     * Process the ability to remove ordnance from a bomb bay
     */
    @SuppressWarnings("unused")
    public void removeBomb(View targetBtn) {
        // The B and C minus buttons map to bays 1 and 2; the A button and any other view id fall
        // through to bay 0.
        int bombSlotNumber;
        switch (targetBtn.getId()) {
            case R.id.ordnance_B_minus:
                bombSlotNumber = 1;
                break;
            case R.id.ordnance_C_minus:
                bombSlotNumber = 2;
                break;
            default:
                bombSlotNumber = 0;
        }
        // Position 0 is the empty entry, so counts change only for a bay that has a bomb type
        // chosen.
        if (baySpinners[bombSlotNumber].getSelectedItemPosition() > 0) {
            // The pre-decrement writes the array first and the clamp then fixes it, so a count of
            // 0 becomes -1 and then 0 again and never goes negative.
            bayAmounts[bombSlotNumber] = Math.max(--bayAmounts[bombSlotNumber], 0);
            this.bayFields[bombSlotNumber][0].setText(String.format(currentLocale, "%d", bayAmounts[bombSlotNumber]));
            updateTotals();
        }
    }

    /**
     * Process the ability to add ordnance to a bomb bay
     */
    @SuppressWarnings("unused")
    public void addBomb(View targetBtn) {
        // Same mapping of button ids to bays as removeBomb, with bay 0 as the fallback.
        int bombSlotNumber;
        switch (targetBtn.getId()) {
            case R.id.ordnance_B_plus:
                bombSlotNumber = 1;
                break;
            case R.id.ordnance_C_plus:
                bombSlotNumber = 2;
                break;
            default:
                bombSlotNumber = 0;
        }
        if (baySpinners[bombSlotNumber].getSelectedItemPosition() > 0) {
            // Each bay holds at most MAX_BOMBS_PER_SLOT bombs, the figure that the help text for
            // the bombs step shows too.
            bayAmounts[bombSlotNumber] = Math.min(++bayAmounts[bombSlotNumber], Aircraft.MAX_BOMBS_PER_SLOT);
            this.bayFields[bombSlotNumber][0].setText(String.format(currentLocale, "%d", bayAmounts[bombSlotNumber]));
            updateTotals();
        }
    }

    /**
     * Create the list of level tabs
     */
    private void generateLevelSelectorLayout() {
        int starSize[] = {0,0},
                levelTextSize,
                buttonPadding[] = {0,0};
        // Get frequently used UI values
        starSize[0] = Math.round(res.getDimension(R.dimen.level_stars_width));
        starSize[1] = Math.round(res.getDimension(R.dimen.level_stars_height));
        levelTextSize = res.getInteger(R.integer.level_button_text_size);
        buttonPadding[0] = Math.round(res.getDimension(R.dimen.level_button_top_padding));
        buttonPadding[1] = Math.round(res.getDimension(R.dimen.level_button_bottom_padding));
        // Gather the items required to generate the content
        KLGameLevel levelDefTemp;
        // The lists are rebuilt on every call, and showLevelStartDialog reads them by the tapped
        // button's index.
        levelDefs = new ArrayList<>(KLApplication.LEVEL_COUNT);
        levelStats = new ArrayList<>(KLApplication.LEVEL_COUNT);
        int maxLevel = 0;
        // Loading stops at the first level whose definition or stats lookup throws. maxLevel
        // counts only the levels whose stats were added, so only those get buttons.
        try {
            for (int i = 0; i < KLApplication.LEVEL_COUNT; ++i) {
                levelDefTemp = new KLGameLevel(this, i);
                levelDefs.add(levelDefTemp);
                levelStats.add(profile.getLevelStats(i));
                ++maxLevel;
            }
        } catch (RuntimeException e) { }
        // Levels up to one past this index are playable. For example, with 2 here, indexes 0 to 3
        // are enabled and 4 onward are locked.
        int lastCompletedLevel = profile.getLastCompletedLevel();
        // Generate level layouts
        GridLayout container = findViewById(R.id.level_container);
        GridLayout.LayoutParams buttonParams;
        Button levelButton;
        // onResume calls this each time, so old buttons are cleared first to avoid duplicates and
        // to show updated stars and unlocks.
        container.removeAllViews();
        // Generate level stars
        Drawable levelStars[] = new Drawable[4];
        levelStars[0] = ResourcesCompat.getDrawable(res, R.drawable.level_stars_0, null);
        levelStars[1] = ResourcesCompat.getDrawable(res, R.drawable.level_stars_1, null);
        levelStars[2] = ResourcesCompat.getDrawable(res, R.drawable.level_stars_2, null);
        levelStars[3] = ResourcesCompat.getDrawable(res, R.drawable.level_stars_3, null);
        // setCompoundDrawables draws with the drawable's own bounds, so each one is sized here to
        // the star dimensions.
        levelStars[0].setBounds(0,0, starSize[0], starSize[1]);
        levelStars[1].setBounds(0,0, starSize[0], starSize[1]);
        levelStars[2].setBounds(0,0, starSize[0], starSize[1]);
        levelStars[3].setBounds(0,0, starSize[0], starSize[1]);
        for (int i = 0; i < maxLevel; ++i) {
            buttonParams = new GridLayout.LayoutParams();
            // Weight 1 on both axes with zero width and height makes every button share the grid
            // cells equally.
            buttonParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            buttonParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            buttonParams.height = 0;
            buttonParams.width = 0;
            buttonParams.setMargins(10,10,10,10);
            // Generating a Button
            levelButton = new Button(this);
            // Locked buttons are disabled and faded and show no stars; only unlocked ones get the
            // star strip under the label.
            if (i > lastCompletedLevel + 1) {
                levelButton.setEnabled(false);
                levelButton.setTextColor(res.getColor(R.color.grey));
                levelButton.setAlpha(0.25f);
            } else {
                levelButton.setTextColor(res.getColor(R.color.white));
                levelButton.setShadowLayer(5f, 2f, 2f, res.getColor(R.color.black));
                levelButton.setPadding(0, buttonPadding[0],0,buttonPadding[1]);
                levelButton.setCompoundDrawables(null,null,null, levelStars[levelStats.get(i).getBestGameStars()]);
            }
            levelButton.setTypeface(ResourcesCompat.getFont(this,R.font.stencil));
            levelButton.setTextSize(levelTextSize);
            // Labels count from 1, so index 0 shows level 1.
            levelButton.setText(res.getString(R.string.level_number_short, i + 1));
            levelButton.setGravity(Gravity.CENTER);
            levelButton.setLayoutParams(buttonParams);
            levelButton.setBackgroundResource(R.drawable.dogtag);
            // Copy of the loop index that the click listener can capture.
            int finalI = i;
            levelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showLevelStartDialog(finalI);
                }
            });
            container.addView(levelButton);
        }
    }

    /**
     * Updates totals for size, weight and cost for selected ordnance, and verifies if weight and size small enough.
     */
    @SuppressLint("DefaultLocale")
    public void updateTotals() {
        BombParams bomb;
        int selection;
        boolean letsGo = true;
        int totalSize = 0,
                totalWeight = 0,
                totalCost = 0;
        // Recalculate totals
        loadedBombSize = 0;
        loadedBombWeight = 0;
        loadedBombCost = 0;
        for (int i = 0; i < bombSlotCount; ++i) {
            selection = baySpinners[i].getSelectedItemPosition();
            // The spinner position indexes the model array directly. A null model (empty bay) adds
            // nothing even if bayAmounts holds a count.
            bomb = playerBombModels[selection];
            if (bomb != null) {
                loadedBombWeight += bomb.weight * bayAmounts[i];
                loadedBombSize += bomb.size * bayAmounts[i];
                loadedBombCost += bomb.cost * bayAmounts[i];
            }
        }
        int colorOK = res.getColor(R.color.green),
                colorERR = res.getColor(R.color.red);
        // Check for size limit
        totalSize = loadedBombSize;
        totalSizeField.setText(String.format(currentLocale, "%d", totalSize));
        // A size over the aircraft limit turns the total red and blocks the start button.
        if (totalSize > bombSizeLimit) {
            totalSizeField.setTextColor(colorERR);
            letsGo = false;
        } else {
            totalSizeField.setTextColor(colorOK);
        }
        // Check for weight limit
        totalWeight = loadedBombWeight;
        totalWeightField.setText(String.format(currentLocale, "%d", totalWeight));
        // A zero weight also counts as an error, so a fully empty loadout cannot be started.
        if (totalWeight > bombWeightLimit || totalWeight == 0) {
            totalWeightField.setTextColor(colorERR);
            letsGo = false;
        } else {
            totalWeightField.setTextColor(colorOK);
        }
        // Check for cost vs. available resources
        totalCost = loadedBombCost;
        totalCostField.setText(String.format(currentLocale, "%d", totalCost));
        // A cost above the balance only turns the total red and does not clear letsGo. The start
        // button stays enabled so its handler can offer a way to earn the missing points.
        if (totalCost > profile.getWisdomPointBalance()) {
            totalCostField.setTextColor(colorERR);
        } else {
            totalCostField.setTextColor(colorOK);
        }
        // The start button is looked up through the dialog, so briefingDialog must already exist
        // when this runs.
        briefingDialog.findViewById(R.id.level_start_button).setEnabled(letsGo);
    }

    /**
     * Builds one pair per bay in bay order: the bomb id and its count, or "-" and 0 for an empty
     * bay. The result is saved as the profile's default ordnance when a level starts.
     */
    public ArrayList<Pair<String, Integer>> getOrdnance() {
        BombParams bomb;
        int selection;
        ArrayList<Pair<String, Integer>> result = new ArrayList<>(8);
        for (int i = 0; i < bombSlotCount; ++i) {
            selection = baySpinners[i].getSelectedItemPosition();
            bomb = playerBombModels[selection];
            if (bomb != null) {
                result.add(new Pair(bomb.id, bayAmounts[i]));
            } else {
                result.add(new Pair("-",0));
            }
        }
        return result;
    }

    /**
     * Called from the spinner listeners with the bay index and the selected position.
     */
    public void changeBombSelection(int bombSlotNumber, int bombTypeNumber) {
        BombParams bomb = playerBombModels[bombTypeNumber];
        // Picking the empty entry zeroes the bay count and blanks all five cells. Picking a real
        // bomb keeps the current count and fills the cells from the model; for example, hitPower
        // 40 and burnPower 10 show as "40 / 10".
        if (bomb == null) {
            bayAmounts[bombSlotNumber] = 0;
            bayFields[bombSlotNumber][0].setText("-");
            bayFields[bombSlotNumber][1].setText("-");
            bayFields[bombSlotNumber][2].setText("-");
            bayFields[bombSlotNumber][3].setText("-");
            bayFields[bombSlotNumber][4].setText("-");
        } else {
            bayFields[bombSlotNumber][0].setText(String.format(currentLocale, "%d", bayAmounts[bombSlotNumber]));
            bayFields[bombSlotNumber][1].setText(String.format(currentLocale, "%d / %d", bomb.hitPower, bomb.burnPower));
            bayFields[bombSlotNumber][2].setText(String.format(currentLocale, "%d", bomb.weight));
            bayFields[bombSlotNumber][3].setText(String.format(currentLocale, "%d", bomb.size));
            bayFields[bombSlotNumber][4].setText(String.format(currentLocale, "%d", bomb.cost));
        }
        updateTotals();
    }

    /**
     * Show level selection dialog
     */
    public void showLevelStartDialog(final int thisLevel) {
        // thisLevel is a button index into the lists built by generateLevelSelectorLayout.
        KLGameLevel currentLevelDef = levelDefs.get(thisLevel);
        KLLevelStats currentLevelStats = levelStats.get(thisLevel);
        // Create a dialog for menu selection
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_level_start, null, false);
        TextView textField;
        // Update dialog fields
        textField = dialogView.findViewById(R.id.levelTitle);
        textField.setText(currentLevelDef.levelTitle);
        textField = dialogView.findViewById(R.id.levelAttempts);
        textField.setText(res.getString(R.string.level_attempts_value, currentLevelStats.getStartedGames(), currentLevelStats.getWonGames()));
        textField = dialogView.findViewById(R.id.levelScore);
        textField.setText(String.format(currentLocale, "%d", currentLevelStats.getBestGameScore()));
        int starNumber = currentLevelStats.getBestGameStars();
        // With no stars earned, the star image keeps whatever the layout defines; otherwise the
        // drawable named by the star count is looked up by name.
        if (starNumber > 0) {
            ImageView starImage = dialogView.findViewById(R.id.levelStars);
            starImage.setImageResource(res.getIdentifier("level_stars_" + starNumber,"drawable", packageName));
        }
        // Prepare bomb loadout information
        String selectedAircraftKey = profile.getOwnedAircraftTypes().get(0);
        AircraftParams selectedAircraft = app.getAircraftModel(selectedAircraftKey);
        ArrayList<String> ownedBombKeys = profile.getOwnedBombTypes();
        // Adds one entry for the empty choice. For example, two owned bombs give the names [Empty,
        // b1, b2] and ownedBombIndexes maps the two keys to 1 and 2.
        int loadoutSize = ownedBombKeys.size() + 1;
        String[] ownedBombNames = new String[loadoutSize];
        playerBombModels = new BombParams[loadoutSize];
        HashMap<String, Integer> ownedBombIndexes = new HashMap<>();
        int i = 1;
        ownedBombNames[0] = "- Empty -";
        playerBombModels[0] = null;
        for (String bKey : ownedBombKeys) {
            playerBombModels[i] = app.getBombModel(bKey);
            ownedBombNames[i] = playerBombModels[i].name;
            ownedBombIndexes.put(bKey, i++);
        }
        ArrayAdapter<String> ordnanceAdapter = new ArrayAdapter<String>(this,
                R.layout.item_spinner,
                ownedBombNames);
        ordnanceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bombSlotCount = profile.getBombSlotCount(selectedAircraft);
        bombSizeLimit = profile.getBombSizeLimit(selectedAircraft);
        bombWeightLimit = profile.getBombWeightLimit(selectedAircraft);
        // Per-bay arrays are sized to this aircraft's slot count and are replaced on every dialog
        // open.
        bayAmounts = new int[bombSlotCount];
        spinnerRows = new HashMap<>();
        // Update aircraft data table
        textField = dialogView.findViewById(R.id.aircraft_name);
        textField.setText(selectedAircraft.name);
        textField = dialogView.findViewById(R.id.maxWeight);
        textField.setText(String.format(currentLocale, "%d", bombWeightLimit));
        textField = dialogView.findViewById(R.id.maxSize);
        textField.setText(String.format(currentLocale, "%d", bombSizeLimit));
        totalSizeField = dialogView.findViewById(R.id.totalSize);
        totalWeightField = dialogView.findViewById(R.id.totalWeight);
        totalCostField = dialogView.findViewById(R.id.totalCost);
        // Update ordnance row spinners
        baySpinners = new Spinner[bombSlotCount];
        bayFields = new TextView[bombSlotCount][];
        // The layout always has three bay rows, A to C; i + 65 gives the letters 'A', 'B' and 'C'
        // used in the view id names. Rows past the slot count are removed, so an aircraft with two
        // slots loses row C.
        for (i = 0; i < 3; ++i) {
            char bayLetter = (char)(i + 65);
            if (i >= bombSlotCount) {
                View allBombCols = dialogView.findViewById(res.getIdentifier("ordnance_row_" + bayLetter,"id", packageName));
                ViewGroup parentRow = (ViewGroup) allBombCols.getParent();
                parentRow.removeView(allBombCols);
            } else {
                baySpinners[i] = dialogView.findViewById(res.getIdentifier("ordnance_" + bayLetter + "_type", "id", packageName));
                bayFields[i] = new TextView[5];
                bayFields[i][0] = dialogView.findViewById(res.getIdentifier("ordnance_" + bayLetter + "_amount", "id", packageName));
                bayFields[i][1] = dialogView.findViewById(res.getIdentifier("ordnance_" + bayLetter + "_dmg", "id", packageName));
                bayFields[i][2] = dialogView.findViewById(res.getIdentifier("ordnance_" + bayLetter + "_weight", "id", packageName));
                bayFields[i][3] = dialogView.findViewById(res.getIdentifier("ordnance_" + bayLetter + "_size", "id", packageName));
                bayFields[i][4] = dialogView.findViewById(res.getIdentifier("ordnance_" + bayLetter + "_cost", "id", packageName));
            }
        }
        // The saved loadout from the last start. Bays past its length start empty.
        ArrayList<Pair<String, Integer>> bombLoadout = profile.getDefaultOrdnance();
        for (i = 0; i < bombSlotCount; ++i) {
            spinnerRows.put(baySpinners[i].getId(), i);
            baySpinners[i].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The map lookup turns the spinner that fired back into its bay index.
                    int bombSlotNumber = spinnerRows.get(parent.getId());
                    changeBombSelection(bombSlotNumber, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    int bombSlotNumber = spinnerRows.get(parent.getId());
                    changeBombSelection(bombSlotNumber, 0);
                }
            });
            // All bays share one adapter, so their positions index playerBombModels the same way.
            baySpinners[i].setAdapter(ordnanceAdapter);
            Pair<String, Integer> loadedBomb;
            if (bombLoadout.size() > i) {
                loadedBomb = bombLoadout.get(i);
            } else {
                loadedBomb = new Pair<String, Integer>(null, 0);
            }
            if (loadedBomb.first != null) {
                // The amount is stored before the selection is set, so the selection callback
                // shows the saved count instead of 0. The callback is posted, so it comes once
                // every bay has its adapter and the dialog exists.
                bayAmounts[i] = loadedBomb.second;
                // The saved bomb key is turned into its spinner position through ownedBombIndexes.
                // Passing false selects without animation.
                baySpinners[i].setSelection(ownedBombIndexes.get(loadedBomb.first), false);
            } else {
                baySpinners[i].setSelection(0, false);
            }
        }
        // Create and show a dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through the close icon, a successful start or
        // onPause.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(dialogView);
        briefingDialog = dialogBuilder.create();
        Button levelStartBtn = dialogView.findViewById(R.id.level_start_button);
        levelStartBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The limits are checked again on click. The order is overload first, then empty
                // bay, then cost.
                if ((loadedBombWeight <= bombWeightLimit) && (loadedBombSize <= bombSizeLimit)) {
                    if (loadedBombWeight == 0) {
                        Toast.makeText(getApplicationContext(),"Bomb bay is totally empty!", Toast.LENGTH_SHORT).show();
                    } else if (loadedBombCost > profile.getWisdomPointBalance()) {
                        // The shortfall is the loadout cost minus the balance; for example, a cost
                        // of 120 against a balance of 100 asks for 20 points.
                        Toast.makeText(getApplicationContext(),"You don't have enough Wisdom Points for those bombs!", Toast.LENGTH_SHORT).show();
                        // Offer a rewarded ad for the missing points
                        ProgressBar progressLine = dialogView.findViewById(R.id.full_mask);
                        app.getAdManager().showRewardedBannerDialog(LevelSelectorActivity.this,
                                progressLine,
                                loadedBombCost - profile.getWisdomPointBalance());
                    } else {
                        // The loadout is saved before the dialog closes, and startGame then
                        // deducts the cost still held in loadedBombCost.
                        profile.updateDefaultOrdnance(getOrdnance());
                        briefingDialog.dismiss();
                        startGame(thisLevel);
                    }
                } else {
                    Toast.makeText(getApplicationContext(),"Aircraft is overloaded!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Close dialogue icon
        dialogView.findViewById(R.id.close_dialog_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                briefingDialog.dismiss();
            }
        });
        Window dialogWindow = briefingDialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.KamikazeLander_Dialogs_Animated);
        // The dialog is shown before sizing and totals, so its window exists and the start button
        // lookup in updateTotals can succeed.
        briefingDialog.show();
        // Set up dialog size and position
        DialogHelper.adaptDialogSize(briefingDialog, R.id.levelSelectDialog, true);
        // Update loadout totals
        updateTotals();
        // Set up the help mask tutorial
        helpMask = new HelpMask(this, 1);
        dialogView.findViewById(R.id.help_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpMask.init();
                // Each step takes four view ids, four flags, the dialog root and its help text.
                // The steps are queued in the order they are shown, and showNextStep then displays
                // the first one.
                helpMask.addMaskStep(new int[]{R.id.levelInfoAttempts, R.id.levelTitle, R.id.levelInfoScore, R.id.ordnance_table}, new boolean[] {false,true,true,false}, (ViewGroup)dialogView,getString(R.string.level_help_prepare));
                helpMask.addMaskStep(new int[]{R.id.levelInfoAttempts, R.id.levelInfoAttempts, R.id.levelInfoAttempts, R.id.levelAttempts}, new boolean[] {false,false,true,true}, (ViewGroup)dialogView,getString(R.string.level_help_attempts));
                helpMask.addMaskStep(new int[]{R.id.levelStars, R.id.levelInfoStars, R.id.levelInfoScore, R.id.levelScore}, new boolean[] {false,false,true,true}, (ViewGroup)dialogView,getString(R.string.level_help_score));
                helpMask.addMaskStep(new int[]{R.id.ordnance_table, R.id.ordnance_table, R.id.ordnance_table, R.id.ordnance_table}, new boolean[] {false,false,true,true}, (ViewGroup)dialogView,getString(R.string.level_help_ordnance));
                // The bombs step text is formatted with the per-bay maximum, which matches the cap
                // applied in addBomb.
                helpMask.addMaskStep(new int[]{R.id.ordnance_row_A, R.id.ordnance_row_A, R.id.col_damage, R.id.summary_row}, new boolean[] {false,false,false,false}, (ViewGroup)dialogView,getString(R.string.level_help_bombs,Aircraft.MAX_BOMBS_PER_SLOT));
                helpMask.addMaskStep(new int[]{R.id.col_damage, R.id.col_damage, R.id.col_weight, R.id.summary_row}, new boolean[] {false,false,false,false}, (ViewGroup)dialogView,getString(R.string.level_help_damage));
                helpMask.addMaskStep(new int[]{R.id.col_weight, R.id.aircraft_row, R.id.col_cost, R.id.summary_row}, new boolean[] {false,false,false,true}, (ViewGroup)dialogView,getString(R.string.level_help_limits));
                helpMask.addMaskStep(new int[]{R.id.col_cost, R.id.aircraft_row, R.id.ordnance_A_minus, R.id.summary_row}, new boolean[] {false,false,false,true}, (ViewGroup)dialogView,getString(R.string.level_help_cost));
                helpMask.addMaskStep(new int[]{R.id.ordnance_A_minus, R.id.ordnance_A_minus, R.id.ordnance_A_plus, R.id.summary_row}, new boolean[] {false,false,true,false}, (ViewGroup)dialogView,getString(R.string.level_help_amount));
                helpMask.addMaskStep(new int[]{R.id.level_start_button, R.id.level_start_button, R.id.level_start_button, R.id.level_start_button}, new boolean[] {false,false,true,true}, (ViewGroup)dialogView,getString(R.string.level_help_start));
                helpMask.showNextStep();
            }
        });
    }

    /**
     * Function is called when the game is confirmed to get started
     * @param levelNo the level number to be loaded
     */
    public void startGame(int levelNo) {
        // Points for the confirmed loadout are deducted only here, when the game actually
        // launches.
        profile.deductWisdomPoints(loadedBombCost);
        Intent gameIntent = new Intent(this, KLGameActivity.class);
        // The game activity receives the zero-based level index.
        gameIntent.putExtra(KLGameActivity.LEVEL_NUMBER, levelNo);
        startActivity(gameIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_selector);
        // Obtain useful variables
        app = (KLApplication)getApplication();
        // Resources and the package name back the name-based getIdentifier lookups for bay rows
        // and star images.
        res = app.getResources();
        packageName = app.getPackageName();
        // Load and prepare UI Data
        profile = app.getPlayerProfile();
        // Locale used for every number shown in the dialog.
        currentLocale = res.getConfiguration().locale;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The open briefing is dismissed when the activity pauses. The grid is rebuilt on resume
        // and the dialog must be reopened from it.
        if (briefingDialog != null) {
            briefingDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Create level menu tabs
        generateLevelSelectorLayout();
        // Check for new awards
        app.getMedalAuthority().conductPendingCeremonies(this);
    }
}
