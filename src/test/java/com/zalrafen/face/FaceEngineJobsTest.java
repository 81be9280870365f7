/*
 * Runs the face jobs of BiometricsManager (detection, analysis, template creation and comparison)
 * against the service bound by ServiceHost. Each job has a callback form and Sync forms that take
 * either a Bitmap or raw RGBA bytes with width and height, plus a timeout in milliseconds.
 * Callback replies land in the shared reply reference, which reply() waits on and then clears, so
 * one test can issue several jobs in turn. A shifted copy of the sample face and an edited copy
 * give a same-person and a different-person image, and a small blank bitmap gives a picture with
 * no face.
 */
package com.zalrafen.face;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.zalrafen.biometrics.Biometrics.ResultCode;
import com.zalrafen.biometrics.BiometricsManager;
import com.zalrafen.face.FaceEngine.Emotion;
import com.zalrafen.face.FaceEngine.Gender;
import com.zalrafen.face.FaceEngine.HeadPoseDirection;
import com.zalrafen.service.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FaceEngineJobsTest {

    /**
     * The face region expected from the sample image, in pixel coordinates, compared by equality
     * with what each form returns.
     */
    private static final RectF FACE = new RectF(50, 55, 191, 246);

    private final ServiceHost host = new ServiceHost();
    /**
     * host is kept in a field so the last test can destroy its service.
     */
    private final BiometricsManager manager = host.initialized();
    private final AtomicReference<Object[]> reply = new AtomicReference<>();
    private final Bitmap face = BitmapFactory.decodeFile("stubs/samples/face.png");
    /**
     * A fully transparent 40 by 30 image, used wherever a job must fail.
     */
    private final Bitmap blank = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);

    private Object[] reply() {
        ServiceHost.idleUntil(() -> reply.get() != null);
        // getAndSet(null) clears the slot so the next job's reply is not mistaken for this one.
        return reply.getAndSet(null);
    }

    private static byte[] rgba(Bitmap image) {
        // For ARGB_8888 the byte count is width × height × 4, e.g. 240 × 300 × 4 = 288000 for the
        // sample face; copyPixelsToBuffer fills the buffer in the bitmap's pixel order.
        ByteBuffer buffer = ByteBuffer.allocate(image.getByteCount());
        image.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /** The same face a little further right and down. */
    private Bitmap moved() {
        Bitmap out = Bitmap.createBitmap(face.getWidth(), face.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // The corner pixel fills the strip that the shift uncovers, so the background stays
        // continuous.
        canvas.drawColor(face.getPixel(0, 0));
        canvas.drawBitmap(face, 6, 4, null);
        return out;
    }

    /** Another face: eyes lower and a bar of brows. */
    private Bitmap otherFace() {
        Bitmap out = face.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        // Covers the rectangle from (80, 110) to (160, 210) with the colour sampled at (120, 100)
        // before the new features are drawn.
        paint.setColor(face.getPixel(120, 100));
        canvas.drawRect(80, 110, 160, 210, paint);
        paint.setColor(Color.BLACK);
        // New eyes are centred at y 160, with a solid bar from y 90 to 100 above them.
        canvas.drawCircle(95, 160, 12, paint);
        canvas.drawCircle(145, 160, 12, paint);
        canvas.drawRect(85, 90, 155, 100, paint);
        return out;
    }

    @Test
    public void detectsTheFaceRegionFromBitmapOrBytes() {
        manager.detectFace(face, (code, rect) -> reply.set(new Object[]{code, rect}));
        Object[] got = reply();
        assertEquals(ResultCode.OK, got[0]);
        assertEquals(FACE, got[1]);
        // Given the same pixels, the byte form must find the same region.
        assertEquals(FACE, manager.detectFaceSync(rgba(face), face.getWidth(), face.getHeight(), 5000).faceRect);

        assertEquals(ResultCode.FAIL, manager.detectFaceSync(blank, 5000).resultCode);
        // Ten bytes cannot hold 40 by 30 pixels; the call still returns FAIL rather than throwing.
        assertEquals(ResultCode.FAIL, manager.detectFaceSync(new byte[10], 40, 30, 5000).resultCode);
    }

    @Test
    public void analysisGivesPointsPoseAndQualityAndLeavesTheRestUnknown() {
        // glasses is received but not stored, so quality ends up at index 9.
        manager.analyzeFace(face, (code, rect, five, points, pose, directions, gender, age, emotion, glasses, quality)
                -> reply.set(new Object[]{code, rect, five, points, pose, directions, gender, age, emotion, quality}));
        Object[] got = reply();
        assertEquals(ResultCode.OK, got[0]);
        assertEquals(FACE, got[1]);
        // Five key points and 68 landmarks are expected.
        assertEquals(5, ((java.util.List<?>) got[2]).size());
        assertEquals(68, ((java.util.List<?>) got[3]).size());
        assertEquals(3, ((float[]) got[4]).length);
        assertArrayEquals(new HeadPoseDirection[]{HeadPoseDirection.STRAIGHT, HeadPoseDirection.STRAIGHT,
                HeadPoseDirection.STRAIGHT}, (Object[]) got[5]);
        assertEquals(Gender.UNKNOWN, got[6]);
        // Age comes back as -1, alongside the UNKNOWN gender and emotion.
        assertEquals(-1, got[7]);
        assertEquals(Emotion.UNKNOWN, got[8]);
        int quality = (int) got[9];
        assertTrue(quality > 0 && quality <= 100);

        AnalyzeFaceSyncResponse sync = manager.analyzeFaceSync(rgba(face), face.getWidth(), face.getHeight(), 5000);
        assertEquals(FACE, sync.faceRect);
        assertEquals(Emotion.UNKNOWN, sync.dominantEmotion);
        assertEquals(ResultCode.FAIL, manager.analyzeFaceSync(blank, 5000).resultCode);
    }

    @Test
    public void faceTemplateScoresTellOneFaceFromAnother() {
        manager.createFaceTemplate(face, (code, template) -> reply.set(new Object[]{code, template}));
        // Only the template is kept; its result code is not checked here.
        byte[] template = (byte[]) reply()[1];
        byte[] same = manager.createFaceTemplateSync(moved(), 5000).faceTemplate;
        Bitmap other = otherFace();
        byte[] different = manager.createFaceTemplateSync(rgba(other), other.getWidth(), other.getHeight(), 5000)
                .faceTemplate;

        manager.compareFace(template, same, (code, score) -> reply.set(new Object[]{code, score}));
        // The shifted face must score at least 80, and the edited face below 60.
        assertTrue((int) reply()[1] >= 80);
        assertTrue(manager.compareFaceSync(template, different, 5000).score < 60);

        assertEquals(ResultCode.FAIL, manager.createFaceTemplateSync(blank, 5000).resultCode);
        // A three-byte array is refused as a template.
        assertEquals(ResultCode.FAIL, manager.compareFaceSync(template, new byte[3], 5000).resultCode);
    }

    @Test
    public void syncFormsFailAfterTheirTimeoutWhenNoReplyComes() {
        // Before the service is destroyed, every sync form must answer OK within 5000 ms.
        byte[] template = manager.createFaceTemplateSync(face, 5000).faceTemplate;
        assertEquals(ResultCode.OK, manager.detectFaceSync(face, 5000).resultCode);
        assertEquals(ResultCode.OK, manager.analyzeFaceSync(face, 5000).resultCode);
        assertEquals(ResultCode.OK, manager.compareFaceSync(template, template, 5000).resultCode);
        // Once the service is destroyed no reply comes, so each sync call can only return FAIL
        // when its timeout runs out.
        host.controller.destroy();

        long start = System.currentTimeMillis();
        assertEquals(ResultCode.FAIL, manager.detectFaceSync(face, 300).resultCode);
        // At least the full 300 ms timeout has passed, showing the call waited rather than failing
        // at once.
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertEquals(ResultCode.FAIL, manager.analyzeFaceSync(face, 300).resultCode);
        assertEquals(ResultCode.FAIL, manager.createFaceTemplateSync(face, 300).resultCode);
        assertEquals(ResultCode.FAIL, manager.compareFaceSync(template, template, 300).resultCode);
    }
}
