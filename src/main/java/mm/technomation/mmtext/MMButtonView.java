/*
 * Button that applies the typeface from TextHelper in each constructor, so XML-inflated and
 * code-created instances look alike; setMyanmarText and getMyanmarText route text through mmtext.
 */
package mm.technomation.mmtext;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

public class MMButtonView extends Button {
    public MMButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TextHelper.setTypeface(context, this);
    }

    public MMButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextHelper.setTypeface(context, this);
    }

    public MMButtonView(Context context) {
        super(context);
        TextHelper.setTypeface(context, this);
    }

    public void setMyanmarText(String text){
        // Uses the same TEXT_UNICODE mode and true flags as the prepareActivity calls in the
        // activities.
        this.setText(mmtext.processText(text, mmtext.TEXT_UNICODE, true, true));
    }

    public CharSequence getMyanmarText(){
        return mmtext.getMMText(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
