package mm.technomation.citytransitconsumer;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): opens the launcher activity against the stand-in servers, lets it
 * load, and prints what the screen shows. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        Splashactivity screen = AppDriver.launch();
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:");
        for (View view : AppDriver.visibleViews(screen.getWindow().getDecorView())) {
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                System.out.println((view instanceof Button ? "  [button] " : "  ") + ((TextView) view).getText());
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("  (" + Splashactivity.busStops.length() + " stops, " + Splashactivity.routes.length() + " routes loaded)");
    }
}
