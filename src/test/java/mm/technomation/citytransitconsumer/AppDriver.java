package mm.technomation.citytransitconsumer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app under Robolectric the way a person would: launch, wait, tap, follow intents. */
class AppDriver {

    /** Opens the manifest's MAIN/LAUNCHER activity as a launcher does and waits for its choice. */
    static Splashactivity launch() {
        Splashactivity splash = (Splashactivity) open(launchIntent()).get();
        waitFor(() -> splash.findViewById(R.id.choiceLayout).getVisibility() == View.VISIBLE);
        return splash;
    }

    /** The intent a launcher sends: the manifest's MAIN/LAUNCHER activity. */
    static Intent launchIntent() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        assertNotNull("no launcher activity in the manifest", intent);
        return intent;
    }

    static ActivityController<? extends Activity> open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (background replies and timers post to it). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting");
    }

    /** The next activity that the given one started for the given class (Dexter's are passed). */
    static Intent nextStarted(Activity from, Class<?> type) {
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        throw new AssertionError("did not start " + type.getSimpleName());
    }

    static View button(Activity activity, String text) {
        for (View view : visibleViews(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && view.isClickable() && ((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no button " + text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<View> visibleViews(View view) {
        List<View> views = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            views.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.addAll(visibleViews(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return views;
    }
}
