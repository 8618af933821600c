/*
 * Holds screen-relative placements for every on-screen element of the meter display and turns them
 * into pixel positions, sizes and text sizes. The constructor records each element's portrait and
 * landscape ratios and normalises the screen so the width is the shorter side. It then converts
 * every entry to pixels once, and the getters afterwards only pick the portrait or landscape copy
 * for the current orientation. Screen dimensions live in static fields, so the most recently
 * constructed instance sets them for all readers, and getGraphHeight reads them directly.
 */
package kr.co.raldefen.dl429;

import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutManager {
    /**
     * Selects which of the two precomputed pixel sets the getters return.
     */
    public enum Orientation {
        LANDSCAPE,
        PORTRAIT,
    }

    /**
     * Keys for the layout table; the constructor registers an entry for every constant, so lookups
     * in the getters never return null.
     */
    public enum ObjectID {
        BACKGROUND,
        RECORD_BTN,
        MODE_BTN,
        LOGS_BTN,
        MENU_BTN,
        GRAPH_BTN,
        RANGE_BTN,
        HOLD_BTN,
        FUNCTION_BTN,
        MINMAX_BTN,
        INRUSH_BTN,
        BLUETOOTH_IMG,
        RECORD_TXT,
        UPPER_NUM_TXT,
        UPPER_MODE_TXT,
        UPPER_UNIT_TXT,
        UPPER_AT_TXT,
        UPPER_ACDC_TXT,
        BOTTOM_NUM_TXT,
        BOTTOM_MODE_TXT,
        BOTTOM_UNIT_TXT,
        BOTTOM_AT_TXT,
        BOTTOM_ACDC_TXT,
        HOLD_TXT,
        MINMAX_TXT,
        LOWBATT_TXT,
        APO_TXT,
        T1T2_TXT,
        MODE_VOLT,
        MODE_TEMP,
        MODE_AMPS,
        MODE_OHM,
        DEVICE_LIST
    }

    /**
     * One element's placement: eight fractions of the screen given once, and the pixel values
     * calculate derives from them. Positions stay float, while widths and heights are truncated to
     * int for layout parameters.
     */
    private class ObjectInfo {
        double portrait_x_ratio;
        double portrait_y_ratio;
        double portrait_w_ratio;
        double portrait_h_ratio;
        double landscape_x_ratio;
        double landscape_y_ratio;
        double landscape_w_ratio;
        double landscape_h_ratio;

        float portrait_x;
        float portrait_y;

        int portrait_w;
        int portrait_h;

        float landscape_x;
        float landscape_y;

        int landscape_w;
        int landscape_h;

        ObjectInfo(double px, double py, double pw, double ph, double lx, double ly, double lw, double lh) {
            portrait_x_ratio = px;
            portrait_y_ratio = py;
            portrait_w_ratio = pw;
            portrait_h_ratio = ph;

            landscape_x_ratio = lx;
            landscape_y_ratio = ly;
            landscape_w_ratio = lw;
            landscape_h_ratio = lh;
        }

        // Landscape positions use the screen axes swapped.
        void calculate(int screenWidth, int screenHeight) {
            // The constructor makes screenWidth the shorter side, so landscape x and width scale
            // by the long side and y and height by the short side. On 1080 by 1920, HOLD_BTN gets
            // landscape_x = 1920 × 0.015873016 ≈ 30.5 and landscape_h = (int)(1080 × 0.105263158)
            // = 113.
            landscape_x = (float)(screenHeight * landscape_x_ratio);
            landscape_y = (float)(screenWidth * landscape_y_ratio);

            landscape_w = (int)(screenHeight * landscape_w_ratio);
            landscape_h = (int)(screenWidth * landscape_h_ratio);

            // Portrait values scale directly: HOLD_BTN on 1080 by 1920 gives portrait_w =
            // (int)(1080 × 0.209302326) = 226 and portrait_h = (int)(1920 × 0.0625) = 120, with
            // the cast dropping the fraction.
            portrait_x = (float)(screenWidth * portrait_x_ratio);
            portrait_y = (float)(screenHeight * portrait_y_ratio);

            portrait_w = (int)(screenWidth * portrait_w_ratio);
            portrait_h = (int)(screenHeight * portrait_h_ratio);
        }
    }

    /**
     * Filled only in the constructor; each ObjectID maps to one entry, and a second setObjectPos
     * for the same ID would replace the first.
     */
    HashMap<ObjectID, ObjectInfo> objectInfoMap = new HashMap<>();
    private Orientation orientation;
    /**
     * Aspect factor used by getTextSize to shrink text on tall screens; values under 1 are treated
     * as 1 there.
     */
    private float textSizeRatio;
    /**
     * Static, so they hold the dimensions from the latest constructor call; after construction
     * screenWidth is never larger than screenHeight.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Stores ratios only; the pixel fields stay zero until calculate runs at the end of the
     * constructor.
     */
    private void setObjectPos(ObjectID objectID, double portrait_x, double portrait_y, double portrait_w, double portrait_h, double landscape_x, double landscape_y, double landscape_w, double landscape_h) {
        objectInfoMap.put(objectID, new ObjectInfo(portrait_x, portrait_y, portrait_w, portrait_h, landscape_x, landscape_y, landscape_w, landscape_h));
    }

    /**
     * The longer argument becomes screenHeight, so a 1920 by 1080 landscape phone and a 1080 by
     * 1920 portrait phone produce the same table and differ only in the initial orientation.
     */
    public LayoutManager(int phoneWidth, int phoneHeight) {
        if (phoneWidth > phoneHeight) {
            screenWidth = phoneHeight;
            screenHeight = phoneWidth;
            orientation = Orientation.LANDSCAPE;
            textSizeRatio = (screenWidth / screenHeight) / 1.6666666f;
        }
        else {
            screenHeight = phoneHeight;
            screenWidth = phoneWidth;
            orientation = Orientation.PORTRAIT;
            // Long side over short side, relative to a 5:3 reference: 1920 / 1080 = 1.778, and
            // dividing by 1.6666666 gives about 1.067.
            textSizeRatio = ((float) screenHeight / screenWidth) / 1.6666666f;
        }

        // Ratio order is portrait x, y, width, height, then landscape x, y, width, height, each
        // multiplied by a screen side in calculate.
        setObjectPos(ObjectID.BACKGROUND, 0, 0, 1, 1, 0, 0, 1, 1);
        setObjectPos(ObjectID.HOLD_BTN, 0.023255814, 0.26640625, 0.209302326, 0.0625, 0.015873016, 0.869736842, 0.132857143, 0.105263158);
        setObjectPos(ObjectID.GRAPH_BTN, 0.772093023, 0.92265625, 0.209302326, 0.0625, 0.860769841, 0.869736842, 0.132857143, 0.105263158);
        setObjectPos(ObjectID.RECORD_BTN, 0.273255814, 0.92265625, 0.209302326, 0.0625, 0.155952381, 0.869736842, 0.132857143, 0.105263158);
        setObjectPos(ObjectID.MODE_BTN, 0.772093023, 0.26640625, 0.209302326, 0.0625, 0.720611111, 0.869736842, 0.132857143, 0.105263158);
        setObjectPos(ObjectID.MENU_BTN, 0.023255814, 0.92265625, 0.209302326, 0.0625, 0.015873016, 0.869736842, 0.132857143, 0.105263158);
        setObjectPos(ObjectID.LOGS_BTN, 0.273255814, 0.26640625, 0.209302326, 0.0625, 0.296031746, 0.869736842, 0.132857143, 0.105263158);
        setObjectPos(ObjectID.RANGE_BTN, 0.523255814, 0.26640625, 0.209302326, 0.0625, 0.436111111, 0.869736842, 0.132857143, 0.105263158);
        setObjectPos(ObjectID.FUNCTION_BTN, 0.523255814, 0.92265625, 0.209302326, 0.0625, 0.577111111, 0.869736842, 0.132857143, 0.105263158);
        setObjectPos(ObjectID.MINMAX_BTN, 0.653255814, 0.83265625, 0.209302326, 0.0625, 0.647111111, 0.719736842, 0.132857143, 0.105263158);
        setObjectPos(ObjectID.INRUSH_BTN, 0.403255814, 0.83265625, 0.209302326, 0.0625, 0.507111111, 0.719736842, 0.132857143, 0.105263158);
        setObjectPos(ObjectID.BLUETOOTH_IMG, 0.073255814, 0.38703125, 0.055813953, 0.0546875, 0.073015873, 0.068421053, 0.038095238, 0.092105263);
        setObjectPos(ObjectID.RECORD_TXT, 0.162790698, 0.39328125, 0.453488372, 0.06015625, 0.206349206, 0.080263158, 0.43968254, 0.101315789);
        setObjectPos(ObjectID.MINMAX_TXT, 0.655581395, 0.39328125, 0.337906977, 0.06015625, 0.732539683, 0.078947368, 0.20968254, 0.101315789);
        setObjectPos(ObjectID.UPPER_NUM_TXT, 0.090067442, 0.44765625, 0.753488372, 0.25046875, 0.173174603, 0.119473684, 0.546825397, 0.508157895);
        setObjectPos(ObjectID.UPPER_MODE_TXT, 0.450767442, 0.44765625, 0.23372093, 0.06015625, 0.732539683, 0.196052632, 0.23015873, 0.113157895);
        setObjectPos(ObjectID.UPPER_AT_TXT, 0.010767442, 0.556875, 0.10372093, 0.06015625, 0.143174603, 0.341052632, 0.10015873, 0.113157895);
        setObjectPos(ObjectID.UPPER_ACDC_TXT, 0.010767442, 0.496875, 0.10372093, 0.06015625, 0.143174603, 0.211052632, 0.10015873, 0.113157895);
        setObjectPos(ObjectID.UPPER_UNIT_TXT, 0.846511628, 0.556875, 0.208139535, 0.06015625, 0.732539683, 0.342894737, 0.230952381, 0.113157895);
        setObjectPos(ObjectID.BOTTOM_NUM_TXT, 0.090067442, 0.6671875, 0.752325581, 0.25046875, 0.173174603, 0.405263158, 0.546825397, 0.508157895);
        setObjectPos(ObjectID.BOTTOM_MODE_TXT, 0.450767442, 0.6671875, 0.24372093, 0.06015625, 0.732539683, 0.493947368, 0.232539683, 0.113157895);
        setObjectPos(ObjectID.BOTTOM_AT_TXT, 0.010767442, 0.77484375, 0.10372093, 0.06015625, 0.143174603, 0.633947368, 0.10015873, 0.113157895);
        setObjectPos(ObjectID.BOTTOM_ACDC_TXT, 0.010767442, 0.71484375, 0.10372093, 0.06015625, 0.143174603, 0.503947368, 0.10015873, 0.113157895);
        setObjectPos(ObjectID.BOTTOM_UNIT_TXT, 0.846511628, 0.77484375, 0.208139535, 0.06015625, 0.732539683, 0.635526316, 0.230952381, 0.113157895);
        setObjectPos(ObjectID.HOLD_TXT, 0.746511628, 0.635, 0.277906977, 0.06015625, 0.732539683, 0.468421053, 0.18968254, 0.101315789);
        setObjectPos(ObjectID.LOWBATT_TXT, 0.240767442, 0.635, 0.40372093, 0.06015625, 0.253174603, 0.468421053, 0.23015873, 0.1);
        setObjectPos(ObjectID.APO_TXT, 0.510767442, 0.635, 0.23372093, 0.06015625, 0.55174603, 0.468421053, 0.23015873, 0.1);
        setObjectPos(ObjectID.T1T2_TXT, 0.706511628, 0.82484375, 0.258139535, 0.06015625, 0.732539683, 0.705526316, 0.230952381, 0.113157895);
        setObjectPos(ObjectID.MODE_VOLT, 0.023255814, 0.18640625, 0.209302326, 0.0625, 0.215952381, 0.719736842, 0.132857143, 0.105263158);
        setObjectPos(ObjectID.MODE_OHM, 0.273255814, 0.18640625, 0.209302326, 0.0625, 0.356031746, 0.719736842, 0.132857143, 0.105263158);
        setObjectPos(ObjectID.MODE_TEMP, 0.523255814, 0.18640625, 0.209302326, 0.0625, 0.496111111, 0.719736842, 0.132857143, 0.105263158);
        setObjectPos(ObjectID.MODE_AMPS, 0.772093023, 0.18640625, 0.209302326, 0.0625, 0.637111111, 0.719736842, 0.132857143, 0.105263158);

        setObjectPos(ObjectID.DEVICE_LIST, 0.1, 0.34453125, -250, -200, 0.253650794, 0.205263158, -250, -200);

        // Runs only after all entries are registered, so every element gets both pixel sets before
        // any getter is called. Nothing recomputes them later, so a different screen size needs a
        // new instance.
        for(Map.Entry<ObjectID, ObjectInfo> entry: objectInfoMap.entrySet()) {
            entry.getValue().calculate(screenWidth, screenHeight);
        }
    }

    /**
     * Only switches which stored set the getters read; both sets were computed in the constructor,
     * so no recalculation is needed.
     */
    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * Returns the stored left offset for the current orientation without rounding, unlike the
     * truncated sizes.
     */
    public float getX(ObjectID objectID) {
        ObjectInfo objectInfo = objectInfoMap.get(objectID);
        return orientation == Orientation.PORTRAIT ? objectInfo.portrait_x : objectInfo.landscape_x;
    }
    public float getY(ObjectID objectID) {
        ObjectInfo objectInfo = objectInfoMap.get(objectID);
        return orientation == Orientation.PORTRAIT ? objectInfo.portrait_y : objectInfo.landscape_y;
    }

    /**
     * Builds new LayoutParams on each call, so each caller gets its own instance to assign to a
     * view.
     */
    public FrameLayout.LayoutParams getSize(ObjectID objectID) {
        ObjectInfo objectInfo = objectInfoMap.get(objectID);
        return orientation == Orientation.PORTRAIT ?
                new FrameLayout.LayoutParams(objectInfo.portrait_w, objectInfo.portrait_h):
                new FrameLayout.LayoutParams(objectInfo.landscape_w, objectInfo.landscape_h);
    }

    /**
     * Derives the font size from the element's pixel height: half the height for most elements, or
     * height / 2.5 for the buttons listed below, then divided by textSizeRatio when that exceeds
     * 1. On 1080 by 1920 portrait, HOLD_BTN gives 120 / 2.5 / 1.067 ≈ 45 and UPPER_NUM_TXT gives
     * 480 / 2 / 1.067 ≈ 225.
     */
    public float getTextSize(ObjectID objectID) {
        ObjectInfo objectInfo = objectInfoMap.get(objectID);
        float size = orientation == Orientation.PORTRAIT ? objectInfo.portrait_h : objectInfo.landscape_h;
        List<ObjectID> smallerTextID = Arrays.asList(
                ObjectID.RECORD_BTN,
                ObjectID.MODE_BTN,
                ObjectID.LOGS_BTN,
                ObjectID.MENU_BTN,
                ObjectID.GRAPH_BTN,
                ObjectID.RANGE_BTN,
                ObjectID.HOLD_BTN,
                ObjectID.FUNCTION_BTN,
                ObjectID.MINMAX_BTN,
                ObjectID.INRUSH_BTN);
        float baseRatio = 2;
        if(smallerTextID.contains(objectID))
            baseRatio = 2.5f;
        // The clamp means screens with a ratio at or below 5:3 keep the unscaled size; the factor
        // can only shrink text, never enlarge it.
        return size / baseRatio / (textSizeRatio < 1 ? 1 : textSizeRatio);
    }

    /**
     * Scales a reference height against one screen side: portrait takes 680 of 1920 units of the
     * long side, landscape 910 of 1080 units of the short side. A 1080 by 1920 screen therefore
     * gives 680 and 910 pixels.
     */
    public int getGraphHeight() {
        return (int)(orientation == Orientation.PORTRAIT ? (screenHeight * 680.0) / 1920 : (screenWidth * 910.0) / 1080);
    }
}
