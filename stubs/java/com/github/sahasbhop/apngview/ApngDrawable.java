// Stand-in for apng-view's ApngDrawable: the drawable ApngImageLoader sets on a view, holding the
// image's first frame (an APNG's first frame is a plain PNG image).
package com.github.sahasbhop.apngview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class ApngDrawable extends BitmapDrawable {

    ApngDrawable(Resources resources, Bitmap firstFrame) {
        super(resources, firstFrame);
    }
}
