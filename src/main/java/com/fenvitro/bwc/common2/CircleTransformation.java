/*
 * A Glide transformation that crops a bitmap to its centred square, paints it as a circle, and can
 * stroke a border inside that circle. The border width arrives in dp and is turned into pixels
 * once, in the constructor. getId includes both border values, so Glide caches each variant
 * separately.
 */
package com.fenvitro.bwc.common2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide 圆形裁剪，可选一圈边框（宽度单位 dp）。
 */
public class CircleTransformation extends BitmapTransformation {

    private float borderWidth;
    private int borderColor;

    public CircleTransformation(Context context) {
        this(context, 0, 0);
    }

    public CircleTransformation(Context context, int borderWidth, int borderColor) {
        super(context);
        // Pixels are dp times density; for example, 2 dp on a density-3 screen gives 6 px.
        this.borderWidth = borderWidth * context.getResources().getDisplayMetrics().density;
        this.borderColor = borderColor;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The output size is the shorter side, and outWidth and outHeight are ignored; a 300 by
        // 200 image yields a 200 by 200 result.
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        // 取图片中间的正方形部分
        Matrix matrix = new Matrix();
        // Shifting by half the surplus centres the crop; for a 300 by 200 image the shader moves
        // 50 px left and not at all vertically.
        matrix.setTranslate(-(toTransform.getWidth() - size) / 2f, -(toTransform.getHeight() - size) / 2f);
        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        if (borderWidth > 0) {
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            // A stroke is drawn centred on its path, so taking half the stroke off the radius
            // keeps the whole border inside the bitmap.
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, borderPaint);
        }
        return result;
    }

    @Override
    public String getId() {
        return "com.fenvitro.bwc.common2.CircleTransformation(" + borderWidth + "," + borderColor + ")";
    }
}
