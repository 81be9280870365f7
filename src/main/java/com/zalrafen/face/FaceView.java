/*
 * Displays an image scaled to the view's layout height and, when enabled, overlays a rounded face
 * rectangle and landmark points in view coordinates. setBitmap must run first, because it sets the
 * scale and the scaled bitmap that setFaceRect and the float-array setFaceLandmarks use.
 * drawFaceData(true) then turns the overlay on. None of the setters call invalidate, so changes
 * appear on the view's next draw.
 */
package com.zalrafen.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

public class FaceView extends ImageView {

    private ArrayList <PointF> faceLandmarks = null;
    private float scale; // scale between source image and ImageView size
    private RectF faceRect;
    private boolean faceDetected;
    private Paint paint;
    private Bitmap bitmap;

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //Set default paint Attributes.
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        // drawPoint also uses this stroke width, so it sets the size of the landmark dots.
        paint.setStrokeWidth(4);
        paint.setAntiAlias(true);

        faceDetected = false;
        faceRect = new RectF();
    }

    private void drawLandmarks(Canvas canvas) {
        if (faceLandmarks == null)
            return;
        for (PointF pt : faceLandmarks) {
            // Landmarks are drawn as offsets from the face rectangle's top-left corner, not as
            // absolute view positions.
            canvas.drawPoint(faceRect.left + pt.x, faceRect.top + pt.y, paint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn with the paint as set in the constructor or through configureDrawPaint.
        if (faceDetected) {
            canvas.drawRoundRect(faceRect,10,10, paint);
            drawLandmarks(canvas);
        }
    }

    public void configureDrawPaint(Paint paint){
        // Replaces the paint object itself, so calling the three-argument overload afterwards
        // changes the caller's Paint.
        this.paint = paint;
    }
    public void configureDrawPaint(@ColorInt int paintColor, Paint.Style paintStyle, int strokeWidth){
        paint.setColor(paintColor);
        paint.setStyle(paintStyle);
        paint.setStrokeWidth(strokeWidth);
    }
    public void setBitmap(Bitmap bmp) {
        // Requires layout params with an explicit pixel height; for example, height 800 and a
        // 1280x960 image give scale 0.833 and a 1066x800 scaled bitmap.
        scale = (float) getLayoutParams().height / (float) bmp.getHeight();
        int viewHeight = getLayoutParams().height;
        bitmap = Bitmap.createScaledBitmap(bmp, (int) (scale * bmp.getWidth()), viewHeight, false);
        setImageBitmap(bitmap);
    }
    public void drawFaceData(boolean detected) {
        faceDetected = detected;
    }
    public void setFaceRect(int left, int top, int right, int bottom ){
            // Centres the scaled image horizontally: a view width of 1200 with a 1066-pixel bitmap
            // gives dx 67. No vertical offset is needed because the image fills the height.
            float dx = ((float)(getLayoutParams().width - bitmap.getWidth()) * 0.5f);
            faceRect.set((dx + (left * scale)), (top * scale),
                    (dx + (right * scale)), (bottom * scale));
    }
    public boolean setFaceLandmarks(float[] landmarksX, float[] landmarksY) {
        if (landmarksX.length != landmarksY.length )
            return false;

        faceLandmarks = new ArrayList<>(landmarksX.length);

        for (int n=0 ; n<landmarksX.length; n++ ) {
            faceLandmarks.add(new PointF(landmarksX[n] * scale, landmarksY[n] * scale));
        }
        return true;
    }
    @SuppressWarnings("unchecked")
    public boolean setFaceLandmarks(ArrayList<PointF> landmarks) {
        if(landmarks == null)
            return false;
        // The clone copies the list but shares its PointF objects, and unlike the float-array
        // overload these points are not multiplied by scale.
        faceLandmarks = (ArrayList<PointF>)landmarks.clone();
        return true;
    }

    public void clearFaceLandmarks() {
        faceLandmarks = null;
    }


}
