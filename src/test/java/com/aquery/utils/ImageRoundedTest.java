package com.aquery.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageRoundedTest {
    @Test
    public void loadedBitmapReplacesTheViewsImageAsACircle() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(new ColorDrawable());
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Glide hands each loaded resource to its target this way.
        new ImageRounded(view).onResourceReady(bitmap, null);
        RoundedBitmapDrawable shown = (RoundedBitmapDrawable) view.getDrawable();
        assertTrue(shown.isCircular());
        assertSame(bitmap, shown.getBitmap());
    }
}
