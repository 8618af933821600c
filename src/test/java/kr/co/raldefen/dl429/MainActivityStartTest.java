/*
 * Builds MainActivity without a meter, reads its private view map through reflection, and checks
 * six controls in portrait and again after a turn to landscape. Each control must have the
 * expected visibility and must lie inside the screen. That is judged from its x, y and
 * layout-param size against LayoutManager's screen size.
 */
package kr.co.raldefen.dl429;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** The README's start command: MainActivity starts and shows its buttons and readouts, then turns. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /**
     * The cast is unchecked because reflection returns Object; FakeMeter.view uses this lookup
     * too.
     */
    @SuppressWarnings("unchecked")
    static Map<LayoutManager.ObjectID, View> viewObjs(MainActivity activity) throws Exception {
        return (Map<LayoutManager.ObjectID, View>) MeterLinkTest.field(activity, MainActivity.class, "viewObjs");
    }

    /** Turns the screen; activities that handle the turn themselves get onConfigurationChanged. */
    static void turnToLandscape(ActivityController<?> controller) {
        // Resources switch to the landscape qualifier before the change is delivered, so anything
        // read during it comes from landscape resources.
        RuntimeEnvironment.setQualifiers("+land");
        // A copy of the current configuration with only the orientation changed.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
    }

    @Test
    public void startsWithButtonsAndReadoutsOnScreenInBothOrientations() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The map is fetched once and checked again after the turn, so this relies on MainActivity
        // keeping the same views across the change.
        Map<LayoutManager.ObjectID, View> views = viewObjs(controller.get());
        assertBottomRowOnScreen(views, "portrait", true);

        turnToLandscape(controller);
        assertBottomRowOnScreen(views, "landscape", false);
    }

    private static void assertBottomRowOnScreen(Map<LayoutManager.ObjectID, View> views, String name,
                                                boolean menuShown) {
        // LayoutManager's width and height are used as they stand for portrait and swapped for
        // landscape.
        int width = LayoutManager.screenWidth, height = LayoutManager.screenHeight;
        if (name.equals("landscape")) { width = LayoutManager.screenHeight; height = LayoutManager.screenWidth; }
        System.out.println(name + " " + width + "x" + height + ":");
        for (LayoutManager.ObjectID id : new LayoutManager.ObjectID[] {LayoutManager.ObjectID.RECORD_BTN,
                LayoutManager.ObjectID.GRAPH_BTN, LayoutManager.ObjectID.FUNCTION_BTN, LayoutManager.ObjectID.MENU_BTN,
                LayoutManager.ObjectID.UPPER_NUM_TXT, LayoutManager.ObjectID.BOTTOM_NUM_TXT}) {
            View view = views.get(id);
            System.out.printf("  %-14s '%s' at (%.0f, %.0f) %dx%d %s%n", id, ((TextView) view).getText(),
                    view.getX(), view.getY(), view.getLayoutParams().width, view.getLayoutParams().height,
                    view.getVisibility() == View.VISIBLE ? "shown" : "hidden");
            // Only MENU_BTN depends on orientation: VISIBLE in portrait, INVISIBLE in landscape;
            // the other five must be VISIBLE in both.
            boolean shown = id != LayoutManager.ObjectID.MENU_BTN || menuShown;
            assertEquals(name + " " + id, shown ? View.VISIBLE : View.INVISIBLE, view.getVisibility());
            // Layout-param sizes are used rather than measured ones: for example an x of 10 with a
            // width of 100 needs a screen at least 110 wide.
            assertTrue(name + " " + id, view.getX() >= 0 && view.getX() + view.getLayoutParams().width <= width);
            assertTrue(name + " " + id, view.getY() >= 0 && view.getY() + view.getLayoutParams().height <= height);
        }
    }
}
