/*
 * Renders FaceView into an 800 by 600 bitmap and checks single pixels. The image is scaled to the
 * view's height and centred, leaving transparent bars at the sides, and the face box and landmarks
 * are drawn in green only after drawFaceData(true).
 */
package com.zalrafen.face;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceViewTest {

    /**
     * Measure and layout must come before draw, or the view has no size to scale the image into.
     */
    private static Bitmap drawn(FaceView view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 600);
        Bitmap out = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return out;
    }

    private static boolean green(int color) {
        // Loose thresholds accept blended or anti-aliased green rather than one exact colour.
        return Color.green(color) > 200 && Color.red(color) < 40 && Color.blue(color) < 40;
    }

    @Test
    public void drawsTheScaledImageWithFaceBoxAndPoints() {
        Bitmap face = BitmapFactory.decodeFile("stubs/samples/face.png");
        FaceView view = new FaceView(RuntimeEnvironment.getApplication(), null);
        view.setLayoutParams(new ViewGroup.LayoutParams(800, 600));
        // 240 x 300 to the view's height 600: scale 2, 480 wide, centred from x = 160.
        view.setBitmap(face);
        view.setFaceRect(50, 55, 191, 246);
        // Landmarks are given as separate x and y arrays; here there is a single point at (70,
        // 40).
        view.setFaceLandmarks(new float[]{70}, new float[]{40});

        Bitmap plain = drawn(view);
        // x 150 lies left of where the image starts at 160, so nothing is drawn there and the
        // pixel stays fully transparent.
        assertEquals(0, Color.alpha(plain.getPixel(150, 300)));
        // View pixel (170, 10) maps back to image pixel ((170 − 160) / 2, 10 / 2) = (5, 5).
        assertEquals(face.getPixel(5, 5), plain.getPixel(170, 10));
        // (400, 300) maps back to ((400 − 160) / 2, 300 / 2) = (120, 150).
        assertEquals(face.getPixel(120, 150), plain.getPixel(400, 300));
        // Without drawFaceData(true), no box edge appears at x 260.
        assertFalse(green(plain.getPixel(260, 300)));

        view.drawFaceData(true);
        Bitmap marked = drawn(view);
        // The box from (260, 110) to (542, 492); the point 140, 80 from its corner.
        assertTrue(green(marked.getPixel(260, 300)));
        // Each face-rect edge is scaled by 2, and x is also shifted by 160: 160 + 191 × 2 = 542 on
        // the right and 55 × 2 = 110 at the top.
        assertTrue(green(marked.getPixel(542, 300)));
        assertTrue(green(marked.getPixel(400, 110)));
        assertTrue(green(marked.getPixel(400, 190)));
        // The box is only an outline, so its centre keeps the image colour.
        assertFalse(green(marked.getPixel(400, 300)));
    }
}
