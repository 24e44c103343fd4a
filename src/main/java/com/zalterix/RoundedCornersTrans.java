/*
 * Picasso transformation that copies the source into a new transparent ARGB_8888 bitmap of the
 * same size, painting it only inside the margin and with its top two corners rounded by the
 * radius; the corner type feeds only the cache key.
 */
package com.zalterix;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

// Rounds the corners of a picture on the given side, inside a margin
class RoundedCornersTrans implements Transformation {

    enum CornerType {
        TOP
    }

    private final int radius;
    private final int margin;
    private final CornerType cornerType;

    RoundedCornersTrans(int radius, int margin, CornerType cornerType) {
        this.radius = radius;
        this.margin = margin;
        this.cornerType = cornerType;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(bitmap);
        float right = width - margin;
        // Rounded rectangle across the top, square corners from its middle down
        canvas.drawRoundRect(new RectF(margin, margin, right, margin + radius * 2), radius, radius, paint);
        // Starts halfway down the rounded strip so it covers the strip's lower rounded corners;
        // e.g. width 40, height 40, margin 2, radius 5 gives a strip (2,2)-(38,12) and this rect
        // (2,7)-(38,38).
        canvas.drawRect(new RectF(margin, margin + radius, right, height - margin), paint);
        // Picasso expects the source to be recycled when a new bitmap is returned.
        source.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        return "RoundedCornersTrans(radius=" + radius + ", margin=" + margin + ", cornerType=" + cornerType.name() + ")";
    }
}
