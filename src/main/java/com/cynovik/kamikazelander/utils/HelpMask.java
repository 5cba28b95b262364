/*
 * Walks the user through a series of highlighted screen areas inside a full-screen dialog. Four
 * mask views surround a rectangle that leaves the current target uncovered, and the help text sits
 * in the largest mask. Callers must run init() first, because it clears queued steps and shows the
 * dialog; then they queue rectangles with the addMaskStep overloads and call showNextStep(), and
 * each tap on the mask advances one step. Every overload ends in the five-argument version, which
 * appends to two parallel lists indexed by currentStep. Stepping past the last entry, or tapping
 * the close icon, dismisses the dialog and runs the optional callback.
 */
package com.cynovik.kamikazelander.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cynovik.kamikazelander.R;

import java.util.ArrayList;

public class HelpMask {
    public final static String LOG_TAG = "LSD HelpMask";

    private final static int STEP_TRANSITION_LENGTH = 750;

    private final Activity host;
    /**
     * Always 0 or 1 and used as a multiplier. In MODE_WIDGET the window frame's left/top offset is
     * subtracted from screen coordinates; in MODE_CANVAS coordinates are used as they are.
     */
    private final int mode;
    private final ArrayList<Rect> maskRectList;
    private final ArrayList<String> helpTextList;

    private AlertDialog maskLayer;
    private View topLeftMask, topRightMask, bottomLeftMask, bottomRightMask;
    private TextView helpTextView;
    private View closeIcon;
    /**
     * The host's visible display frame, read once in the constructor. Its size sizes the mask
     * container, and its left/top is the offset removed in widget mode.
     */
    private final Rect windowRect;

    public static final int MODE_CANVAS = 0;
    public static final int MODE_WIDGET = 1;
    private int currentStep;
    private Runnable actionOnDismiss;

    public HelpMask(Activity host, int mode) {
        this.host = host;
        windowRect = new Rect();
        this.mode = (mode == MODE_CANVAS ? MODE_CANVAS : MODE_WIDGET);

        maskRectList = new ArrayList<>();
        helpTextList = new ArrayList<>();
        host.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);
    }

    /**
     * Highlights one view by its bounds: the same ID supplies all four edges, with width and
     * height added only for the right and bottom edges. If the view is not found, no step is
     * added.
     */
    public void addMaskStep(int widgetID, String helpText) {
        if (host.findViewById(widgetID) != null) {
            addMaskStep(new int[] {widgetID, widgetID, widgetID, widgetID},
                        new boolean[] {false, false, true, true},
                        helpText);
        }
    }

    /**
     * Assumes init() has created maskLayer.
     */
    public void dismiss() {
        maskLayer.dismiss();
        if (actionOnDismiss != null) {
            actionOnDismiss.run();
        }
    }

    /**
     * Clears both lists and the step counter, so any steps added before this call are lost.
     */
    public void init() {
        maskRectList.clear();
        helpTextList.clear();
        currentStep = 0;

        //
        // Fetch the mask layer layout
        //
        View maskLayout = (LayoutInflater.from(host)).inflate(R.layout.fragment_mask, null, false);

        //
        // Build the dialog
        //
        AlertDialog.Builder popupBuilder = new AlertDialog.Builder(host);
        // Not cancelable, so the back key and outside taps do not close it; only the close icon or
        // running out of steps does.
        popupBuilder.setCancelable(false);
        popupBuilder.setView(maskLayout);
        maskLayer = popupBuilder.create();

        //
        // Get main layout references
        //
        topLeftMask = maskLayout.findViewById(R.id.mask_topLeft);
        topRightMask = maskLayout.findViewById(R.id.mask_topRight);
        bottomLeftMask = maskLayout.findViewById(R.id.mask_bottomLeft);
        bottomRightMask = maskLayout.findViewById(R.id.mask_bottomRight);
        helpTextView = maskLayout.findViewById(R.id.mask_help_text);
        closeIcon = maskLayout.findViewById(R.id.close_dialog_icon);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        //
        // Show the dialog FIRST!!!
        //
        maskLayer.show();

        //
        // Setup dialog's window (after maskLayer.show())
        //
        Window maskWindow = maskLayer.getWindow();
        WindowManager.LayoutParams maskLayerParams = maskWindow.getAttributes();
        maskLayerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        maskLayerParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        maskWindow.setAttributes(maskLayerParams);
        // No dimming and a transparent background, so the activity shows through wherever the mask
        // views leave a gap.
        maskWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        maskWindow.setBackgroundDrawableResource(R.color.transparent);
        maskWindow.setNavigationBarColor(0xFF000000);
        //
        // (re) Size the container layout
        //
        ViewGroup container = maskLayer.findViewById(R.id.fragment_mask_layer);
        // The container was looked up on maskLayer, which only holds the inflated views once
        // show() has run. It is sized to windowRect so that mask sizes share that frame.
        ViewGroup.LayoutParams fragParams = container.getLayoutParams();
        fragParams.height = windowRect.height();
        fragParams.width = windowRect.width();
        container.setLayoutParams(fragParams);
        //
        // Tapping the mask advances to the next step
        //
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextStep();
            }
        });
    }

    public void setCallbackOnDismiss(Runnable actionOnDismiss) {
        this.actionOnDismiss = actionOnDismiss;
    }

    public void showNextStep(){
        // True once currentStep reaches the list size. For example, with 3 steps the fourth call
        // sees 3 < 4 and dismisses instead of indexing past the end.
        if (helpTextList.size() < currentStep + 1) {
            dismiss();
            return;
        }
        helpTextView.setText(String.format("[ %d of %d ] %s",
                                currentStep + 1,
                                helpTextList.size(),
                                helpTextList.get(currentStep)));
        Rect rect = maskRectList.get(currentStep);
        //
        // Compute mask rectangles for animation
        //
        final int[][] fromSize = {
                {topLeftMask.getWidth(), topLeftMask.getHeight()},
                {topRightMask.getWidth(), topRightMask.getHeight()},
                {bottomLeftMask.getWidth(), bottomLeftMask.getHeight()},
                {bottomRightMask.getWidth(), bottomRightMask.getHeight()},
        };
        // Each mask reaches from a window edge to one edge of the focus rectangle, and the four
        // interlock like a pinwheel so only the focus stays uncovered. Example in canvas mode with
        // a 1080x1920 window and rect (100,200,300,400): top-left 300x200, top-right 780x400,
        // bottom-left 100x1720, bottom-right 980x1520.
        final int[][] toSize = {
                /*
                 * {width, height} of the top-left, top-right,
                 * bottom-left and bottom-right masks
                 */
                {
                        rect.right - windowRect.left * mode,    // From window's left side
                        rect.top - windowRect.top * mode        // From window's top edge
                },
                {
                        windowRect.width() - rect.right + windowRect.left * mode,
                        rect.bottom - windowRect.top * mode
                },
                {
                        rect.left - windowRect.left * mode,
                        windowRect.height() + windowRect.top * mode - rect.top
                },
                {
                        windowRect.width() - rect.left + windowRect.left * mode,
                        windowRect.height() + windowRect.top * mode - rect.bottom
                },
        };

        // The close icon shows only if the top-right mask exceeds twice the icon's width and
        // height; for example, a 48x48 icon needs more than 96x96.
        if (toSize[1][0] > closeIcon.getWidth() * 2 && toSize[1][1] > closeIcon.getHeight() * 2) {
            closeIcon.setVisibility(View.VISIBLE);
        } else {
            closeIcon.setVisibility(View.INVISIBLE);
        }
        //
        // Compute best mask position for the help text window
        //
        int maxPixels = 0;
        int largestMaskIndex = 0;
        // Picks the largest mask by area. Strict > keeps the earlier index on ties, and index 0 is
        // used if no area is positive. In the example above, bottom-right (980x1520) wins.
        for (int i = 0; i < 4; i++) {
            int thisSize = toSize[i][0] * toSize[i][1];
            if (thisSize > maxPixels) {
                maxPixels = thisSize;
                largestMaskIndex = i;
            }
        }
        ConstraintLayout.LayoutParams textParams = (ConstraintLayout.LayoutParams) helpTextView.getLayoutParams();
        textParams.width = toSize[largestMaskIndex][0];
        textParams.height = toSize[largestMaskIndex][1];
        // The text takes the chosen mask's size and its top-left corner as margins. The gravity
        // pulls the text toward the corner touching the focus, e.g. bottom-end in the top-left
        // mask.
        switch(largestMaskIndex) {
            case 0: {
                textParams.leftMargin = 0;
                textParams.topMargin = 0;
                helpTextView.setGravity(Gravity.BOTTOM|Gravity.END);
                break;
            }
            case 1: {
                textParams.leftMargin = rect.right - windowRect.left * mode;
                textParams.topMargin = 0;
                helpTextView.setGravity(Gravity.BOTTOM|Gravity.START);
                break;
            }
            case 2: {
                textParams.leftMargin = 2;
                textParams.topMargin = rect.top - windowRect.top * mode;
                helpTextView.setGravity(Gravity.END|Gravity.TOP);
                break;
            }
            case 3:
            default: {
                textParams.leftMargin = rect.left - windowRect.left * mode;
                textParams.topMargin = rect.bottom - windowRect.top * mode;
                helpTextView.setGravity((Gravity.START|Gravity.TOP));
                break;
            }
        }
        helpTextView.setLayoutParams(textParams);
        // The text starts invisible and fades in during the same 750 ms linear run that resizes
        // the masks.
        helpTextView.setAlpha(0);
        ValueAnimator stepAnim = ValueAnimator.ofFloat(0f, 1f);
        stepAnim.setDuration(STEP_TRANSITION_LENGTH);
        stepAnim.setInterpolator(new LinearInterpolator());
        stepAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // dt runs from 0 to 1, and each mask dimension is interpolated from its size at
                // step start. For example, a width going from 300 to 780 is 540 at dt 0.5. The
                // params are edited in place, and requestLayout applies them.
                float dt = (float) animation.getAnimatedValue();
                helpTextView.setAlpha(dt);
                ViewGroup.LayoutParams lp;
                lp = topLeftMask.getLayoutParams();
                lp.width = fromSize[0][0] + Math.round(dt * (toSize[0][0] - fromSize[0][0]));
                lp = topLeftMask.getLayoutParams();
                lp.height = fromSize[0][1] + Math.round(dt * (toSize[0][1] - fromSize[0][1]));
                lp = topRightMask.getLayoutParams();
                lp.width =fromSize[1][0] +  Math.round(dt * (toSize[1][0] - fromSize[1][0]));
                lp = topRightMask.getLayoutParams();
                lp.height =fromSize[1][1] +  Math.round(dt * (toSize[1][1] - fromSize[1][1]));
                lp = bottomLeftMask.getLayoutParams();
                lp.width =fromSize[2][0] +  Math.round(dt * (toSize[2][0] - fromSize[2][0]));
                lp = bottomLeftMask.getLayoutParams();
                lp.height =fromSize[2][1] +  Math.round(dt * (toSize[2][1] - fromSize[2][1]));
                lp = bottomRightMask.getLayoutParams();
                lp.width =fromSize[3][0] +  Math.round(dt * (toSize[3][0] - fromSize[3][0]));
                lp = bottomRightMask.getLayoutParams();
                lp.height =fromSize[3][1] +  Math.round(dt * (toSize[3][1] - fromSize[3][1]));
                topLeftMask.requestLayout();
                topRightMask.requestLayout();
                bottomLeftMask.requestLayout();
                bottomRightMask.requestLayout();
            }
        });
        stepAnim.start();
        // The counter advances as soon as the animation starts. A tap during the animation
        // therefore starts the following step, reading its start sizes from the masks' current
        // sizes.
        currentStep++;
    }

    public void addMaskStep(Rect canvasBox, String helpText) {
        addMaskStep(canvasBox.left, canvasBox.top, canvasBox.right, canvasBox.bottom, helpText);
    }

    public void addMaskStep(Point origin, int w, int h, String helpText) {
        addMaskStep(origin.x, origin.y, origin.x + w, origin.y + h, helpText);
    }

    public void addMaskStep(int[] begin, boolean[] autoWH, String helpText) {
        addMaskStep(begin, autoWH,
                (ViewGroup) host.findViewById(android.R.id.content),
                helpText);
    }

    /**
     * Each edge can come from a different view: left is view 0's x, top is view 1's y, right is
     * view 2's x, and bottom is view 3's y. A true autoWH entry adds that view's width or height.
     * Positions are screen coordinates, matching MODE_WIDGET, and an ID array whose length is not
     * 4 adds nothing.
     */
    public void addMaskStep(int[] resourceIDs, boolean[] autoWH, ViewGroup rootView, String helpText) {
        if (resourceIDs.length != 4) return;
        //
        // Get view locations
        //
        int[][] pos = new int[4][];
        for (int i = 0; i < 4; i++) {
            View widget = rootView.findViewById(resourceIDs[i]);
            pos[i] = new int[2];
            widget.getLocationOnScreen(pos[i]);
            if (autoWH[i]) {
                pos[i][0] += widget.getWidth();
                pos[i][1] += widget.getHeight();
            }
        }
        // Left from [0], top from [1], right from [2], bottom from [3]
        addMaskStep(pos[0][0], pos[1][1], pos[2][0], pos[3][1], helpText);
    }

    /**
     * Pads the box by 10 px on every side, so (100,200,300,400) becomes (90,190,310,410), and
     * appends it with its text at the same index.
     */
    public void addMaskStep(int left, int top, int right, int bottom, String helpText) {
        Rect focus = new Rect(left - 10, top - 10, right + 10, bottom + 10);
        maskRectList.add(focus);
        helpTextList.add(helpText);
    }
}
