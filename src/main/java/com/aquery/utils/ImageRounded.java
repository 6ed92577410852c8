/*
 * Glide target that shows every bitmap it receives as a circle: Glide passes the decoded bitmap to
 * setResource, which wraps it in a RoundedBitmapDrawable built with the view's resources, marks it
 * circular and sets it on the ImageView.
 */
package com.aquery.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.request.target.ImageViewTarget;

public class ImageRounded extends ImageViewTarget<Bitmap> {
    public ImageRounded(ImageView view) {
        super(view);
    }

    @Override
    protected void setResource(Bitmap resource) {
        final RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(
                view.getContext().getResources(), resource);
        roundedBitmapDrawable.setCircular(true);
        view.setImageDrawable(roundedBitmapDrawable);

    }
}
