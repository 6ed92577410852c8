package mm.technomation.mmtext;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Gives text views the app's Myanmar typeface, loaded once from the font in assets.
 */
public class TextHelper {
    public static final String FONT = "Padauk-Regular.ttf";

    private static Typeface typeface;

    public static synchronized void setTypeface(Context context, TextView textView) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT);
        }
        textView.setTypeface(typeface);
    }
}
