package mm.technomation.mmtext;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.myanmartools.TransliterateZ2U;
import com.google.myanmartools.ZawgyiDetector;

/**
 * Prepares Myanmar text for display: converts text in the legacy Zawgyi encoding to Unicode and
 * gives text views the app's Myanmar typeface.
 */
public class mmtext {
    /** textType of text that is to be shown as Unicode. */
    public static final int TEXT_UNICODE = 1;

    /** Zawgyi probability above which a text is taken to be Zawgyi. */
    private static final double ZAWGYI_THRESHOLD = 0.95;

    private static final ZawgyiDetector detector = new ZawgyiDetector();
    private static final TransliterateZ2U zawgyiToUnicode = new TransliterateZ2U("Zawgyi to Unicode");

    public static String processText(String text, int textType, boolean convert, boolean embed) {
        if (text == null || !convert || textType != TEXT_UNICODE) {
            return text;
        }
        if (detector.getZawgyiProbability(text) > ZAWGYI_THRESHOLD) {
            return zawgyiToUnicode.convert(text);
        }
        return text;
    }

    public static void prepareViewGroup(Context context, ViewGroup group, int textType, boolean convert, boolean embed) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                prepareViewGroup(context, (ViewGroup) child, textType, convert, embed);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                textView.setText(processText(textView.getText().toString(), textType, convert, embed));
                if (embed) {
                    TextHelper.setTypeface(context, textView);
                }
            }
        }
    }

    public static void prepareActivity(Activity activity, int textType, boolean convert, boolean embed) {
        prepareViewGroup(activity, (ViewGroup) activity.findViewById(android.R.id.content), textType, convert, embed);
    }

    public static String getMMText(TextView textView) {
        return textView.getText().toString();
    }
}
