/*
 * Exercises the database jobs of a BiometricsManager bound through ServiceHost under Robolectric.
 * Each helper starts one asynchronous call, stores the callback's arguments in an AtomicReference,
 * and pumps the main looper with ServiceHost.idleUntil until that reference is set, so the test
 * reads the result as if the call were synchronous. Test images come from sample files: recapture
 * gives a nearly identical image and other gives a clearly different one, so score thresholds can
 * separate the same person from another. Each test enrolls the records it reads, against a manager
 * rebuilt by bind.
 */
package com.zalrafen.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.util.BitmapUtils;
import com.zalrafen.biometrics.BiometricsManager;
import com.zalrafen.database.BiometricDatabase.Status;
import com.zalrafen.service.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

/** The database jobs through BiometricsManager bound to the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {

    /**
     * Rebuilt before every test by bind, so each test gets its own initialized manager.
     */
    private BiometricsManager db;

    @Before
    public void bind() {
        // initialized returns only after the SDK's initialization callback has fired, so every job
        // below goes to a manager that has finished its setup.
        db = new ServiceHost().initialized();
    }

    private static Bitmap sample(String name) {
        // The path is relative to the working directory; decodeFile returns null for a file it
        // cannot read or decode.
        return BitmapFactory.decodeFile("stubs/samples/" + name);
    }

    /** The same thing captured again: moved 2 px right and 1 down, a little darker. */
    private static Bitmap recapture(Bitmap image) {
        // The output keeps the input's size, so the 2 px shift crops the image's last two columns
        // and last row, and the white fill shows in the first two columns and the top row.
        Bitmap out = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        ColorMatrix darker = new ColorMatrix();
        // Scales red, green and blue by 0.9 and keeps alpha, e.g. a channel of 200 becomes 180.
        darker.setScale(0.9f, 0.9f, 0.9f, 1);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(darker));
        canvas.drawBitmap(image, 2, 1, paint);
        return out;
    }

    /** A second person: the samples turned half a turn. */
    private static Bitmap other(Bitmap image) {
        // Used wherever a test needs a sample that should not match the enrolled one.
        return BitmapUtils.rotate(image, 180);
    }

    /**
     * look transforms the sample before it is wrapped, so identity, recapture and other give the
     * enrolled, same-person and different-person prints; 500 is stored as the image's DPI.
     */
    private static FingerprintRecord finger(UnaryOperator<Bitmap> look) {
        return new FingerprintRecord(FingerprintRecord.Position.RIGHT_INDEX, look.apply(sample("finger.png")), 500);
    }

    /**
     * Both eyes go through the same look, so left and right stay consistent with each other.
     */
    private static IrisRecord[] irises(UnaryOperator<Bitmap> look) {
        return new IrisRecord[]{
                new IrisRecord(IrisRecord.Position.LEFT_EYE, look.apply(sample("left_eye.png"))),
                new IrisRecord(IrisRecord.Position.RIGHT_EYE, look.apply(sample("right_eye.png")))};
    }

    /**
     * Builds a full record of one fingerprint, one face and both irises, all from the same
     * transformation.
     */
    private Status enroll(int id, UnaryOperator<Bitmap> look) {
        return enroll(id, new FingerprintRecord[]{finger(look)}, new FaceRecord(look.apply(sample("face.png"))),
                irises(look));
    }

    private Status enroll(int id, FingerprintRecord[] fingers, FaceRecord face, IrisRecord[] irises) {
        // Null means no reply yet, which is what idleUntil polls for; the reference carries the
        // result out of the lambda.
        AtomicReference<Status> status = new AtomicReference<>();
        db.enroll(id, fingers, face, irises, (result, guid) -> {
            // The callback's second argument must echo the requested id, and this is checked on
            // every enroll, failing ones included.
            assertEquals(id, guid);
            status.set(result);
        });
        // Without idling the main looper the reply is never delivered; idleUntil throws after ten
        // seconds instead of hanging.
        ServiceHost.idleUntil(() -> status.get() != null);
        return status.get();
    }

    private Object[] read(int id) {
        AtomicReference<Object[]> got = new AtomicReference<>();
        // All four callback arguments are kept in order (status, fingers, face, irises), which the
        // tests index as read[0] to read[3].
        db.read(id, (status, fingers, face, irises) -> got.set(new Object[]{status, fingers, face, irises}));
        ServiceHost.idleUntil(() -> got.get() != null);
        return got.get();
    }

    private Object[] verify(int id, FingerprintRecord finger, FaceRecord face, IrisRecord[] irises) {
        AtomicReference<Object[]> got = new AtomicReference<>();
        // The single finger is wrapped in a one-element array; when the face is null its score
        // comes back 0, as the verify test checks.
        db.verify(id, new FingerprintRecord[]{finger}, face, irises, (status, item) -> got.set(new Object[]{status, item}));
        ServiceHost.idleUntil(() -> got.get() != null);
        return got.get();
    }

    private Object[] match(FingerprintRecord finger, FaceRecord face, IrisRecord[] irises) {
        AtomicReference<Object[]> got = new AtomicReference<>();
        // match takes no id; its second callback argument is the list of candidate MatchItems,
        // which the tests cast to ArrayList.
        db.match(new FingerprintRecord[]{finger}, face, irises, (status, items) -> got.set(new Object[]{status, items}));
        ServiceHost.idleUntil(() -> got.get() != null);
        return got.get();
    }

    private Status delete(int id) {
        AtomicReference<Status> status = new AtomicReference<>();
        // delete's callback takes only the status, so the setter is passed directly.
        db.delete(id, status::set);
        ServiceHost.idleUntil(() -> status.get() != null);
        return status.get();
    }

    @Test
    public void enrollGoesInPartsAndReadBringsEveryImageBack() {
        // index carries two images at 500 and 1000 DPI, the second a recapture, to check that the
        // second slot and its DPI come back.
        FingerprintRecord index = new FingerprintRecord(FingerprintRecord.Position.RIGHT_INDEX,
                sample("finger.png"), 500, recapture(sample("finger.png")), 1000);
        // thumb uses the rotated sample, so it is a different print at another position.
        FingerprintRecord thumb = new FingerprintRecord(FingerprintRecord.Position.LEFT_THUMB, other(sample("finger.png")), 500);
        FaceRecord face = new FaceRecord(sample("face.png"));
        IrisRecord[] irises = irises(UnaryOperator.identity());
        // Six images: six parts flagged first, four middle, last.
        assertEquals(Status.SUCCESS, enroll(7, new FingerprintRecord[]{index, thumb}, face, irises));
        // Re-enrolling id 7 fails with ERR_RECORD_ALREADY_EXISTS even though the fingers and
        // irises are null.
        assertEquals(Status.ERR_RECORD_ALREADY_EXISTS, enroll(7, null, face, null));

        Object[] read = read(7);
        assertEquals(Status.SUCCESS, read[0]);
        FingerprintRecord[] fingers = (FingerprintRecord[]) read[1];
        // The returned array is indexed by position: slot 0 stays null, the right index comes back
        // at 1 and the left thumb at 5.
        assertNull(fingers[0]);
        assertArrayEquals(index.getImage(ImageIndex.TWO), fingers[1].getImage(ImageIndex.TWO));
        assertEquals(1000, fingers[1].getImageDPI(ImageIndex.TWO));
        // Enroll supplied no templates, yet read returns a 1024-byte template for fingers and
        // irises alike.
        assertEquals(1024, fingers[1].getTemplate(ImageIndex.ONE).length);
        assertArrayEquals(thumb.getImage(ImageIndex.ONE), fingers[5].getImage(ImageIndex.ONE));
        assertArrayEquals(face.getImage(ImageIndex.ONE), ((FaceRecord) read[2]).getImage(ImageIndex.ONE));
        IrisRecord[] eyes = (IrisRecord[]) read[3];
        assertArrayEquals(irises[0].getImage(ImageIndex.ONE), eyes[0].getImage(ImageIndex.ONE));
        assertArrayEquals(irises[1].getImage(ImageIndex.ONE), eyes[1].getImage(ImageIndex.ONE));
        assertEquals(1024, eyes[1].getTemplate(ImageIndex.ONE).length);

        // A later reply leaves the arrays already read as they were.
        assertEquals(Status.ERR_RECORD_NOT_FOUND, read(8)[0]);
        // The arrays from the earlier read are checked again after the failing read(8), showing
        // that reply did not overwrite them.
        assertArrayEquals(thumb.getImage(ImageIndex.ONE), fingers[5].getImage(ImageIndex.ONE));
        assertArrayEquals(irises[1].getImage(ImageIndex.ONE), eyes[1].getImage(ImageIndex.ONE));
    }

    @Test
    public void verifyScoresEachGivenModalityAgainstTheRecord() {
        enroll(3, UnaryOperator.identity());

        // The fingerprint and irises are recaptured and the face is null, so only two modalities
        // get a score.
        Object[] same = verify(3, finger(DatabaseJobsTest::recapture), null, irises(DatabaseJobsTest::recapture));
        assertEquals(Status.SUCCESS, same[0]);
        MatchItem item = (MatchItem) same[1];
        assertEquals(3, item.getID());
        // 80 is the threshold these tests treat as a match; the stranger case expects a score
        // below it.
        assertTrue(item.getFingerprintScore() >= 80 && item.getIrisScore() >= 80);
        assertEquals(0, item.getFaceScore());

        // Only the rotated fingerprint is given; the reply is NO_MATCH but still carries a
        // MatchItem with the low score.
        Object[] stranger = verify(3, finger(DatabaseJobsTest::other), null, null);
        assertEquals(Status.NO_MATCH, stranger[0]);
        assertTrue(((MatchItem) stranger[1]).getFingerprintScore() < 80);
    }

    @Test
    public void matchFindsTheRecapturedPersonFirst() {
        // Id 1 holds the rotated samples and id 2 the originals, so a recaptured query should rank
        // id 2 first.
        enroll(1, DatabaseJobsTest::other);
        enroll(2, UnaryOperator.identity());

        Object[] found = match(finger(DatabaseJobsTest::recapture), new FaceRecord(recapture(sample("face.png"))),
                irises(DatabaseJobsTest::recapture));
        assertEquals(Status.SUCCESS, found[0]);
        @SuppressWarnings("unchecked")
        ArrayList<MatchItem> items = (ArrayList<MatchItem>) found[1];
        // Only the head of the list is checked; nothing is asserted about whether id 1 follows.
        assertEquals(2, items.get(0).getID());
    }

    @Test
    public void deleteRemovesTheRecord() {
        enroll(4, UnaryOperator.identity());
        assertEquals(Status.SUCCESS, delete(4));
        assertEquals(Status.ERR_RECORD_NOT_FOUND, read(4)[0]);
        // Deleting a second time is reported as not found rather than as success.
        assertEquals(Status.ERR_RECORD_NOT_FOUND, delete(4));
    }

    @Test
    public void errorsComeFromTheSdkOrTheService() {
        // Answered by the SDK itself, before anything reaches the service.
        AtomicReference<Object> now = new AtomicReference<>();
        // A negative id is rejected synchronously: now is already set when read returns, without
        // idling the looper.
        db.read(-1, (status, fingers, face, irises) -> now.set(status));
        assertEquals(Status.ERR_RECORD_NOT_FOUND, now.get());
        db.delete(-1, now::set);
        assertEquals(Status.ERR_RECORD_NOT_FOUND, now.get());
        // A fingerprint with a position but no image counts as no data, and again the answer comes
        // without the service.
        db.enroll(5, new FingerprintRecord[]{new FingerprintRecord(FingerprintRecord.Position.RIGHT_INDEX)}, null,
                null, (status, id) -> now.set(status));
        assertEquals(Status.ERR_NO_DATA, now.get());

        // Answered by the service.
        assertEquals(Status.ERR_RECORD_NOT_FOUND, read(5)[0]);
        // Verifying against an id that was never enrolled gives ERR_RECORD_NOT_FOUND rather than
        // NO_MATCH.
        assertEquals(Status.ERR_RECORD_NOT_FOUND, verify(5, finger(UnaryOperator.identity()), null, null)[0]);
        enroll(5, UnaryOperator.identity());
        // A uniform gray print matches nobody, so match returns NO_MATCH with an empty list, not a
        // null one.
        Bitmap blank = Bitmap.createBitmap(200, 260, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.GRAY);
        // The lambda ignores the sample and always yields blank.
        Object[] none = match(finger(image -> blank), null, null);
        assertEquals(Status.NO_MATCH, none[0]);
        assertTrue(((ArrayList<?>) none[1]).isEmpty());
    }
}
