/*
 * Uploads a named drawable resource as the current OpenGL texture and reports its size; WaveScene
 * passes an instance of this class to its native setup.
 */
package com.dorlalin.free.tapemachine.scene;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

public class GLTools {
    Context context;

    public GLTools(Context context_) {
        context = context_;
    }

    // Returns the texture's width and height, or null if the drawable can't be loaded
    public short[] texImage2D(int target, int level, int border, String resourceName) {
        short[]      imageDimensions = null;
        Resources    resources = context.getResources();
        // getIdentifier returns 0 when the app package has no drawable of that name.
        int          imageResourceId = resources.getIdentifier(resourceName, "drawable", context.getPackageName());

        if (imageResourceId == 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();

        // Disable scaling where the field exists; ignore any failure
        try {
            // Reflection keeps this working where the inScaled field is absent. With scaling off,
            // the bitmap keeps its stored pixel size instead of being resized for screen density.
            BitmapFactory.Options.class.getField("inScaled").setBoolean(options, false);
        } catch (Exception e) {
            // Nevermind
        }

        Bitmap bitmap = BitmapFactory.decodeResource(resources, imageResourceId, options);

        if (bitmap != null) {
            GLUtils.texImage2D(target, level, bitmap, border);
            // Returns {width, height}; a failed decode leaves the result null and uploads nothing.
            imageDimensions = new short[] { (short) bitmap.getWidth(), (short) bitmap.getHeight() };
        }

        return imageDimensions;
    }
}
