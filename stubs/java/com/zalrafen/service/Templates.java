/*
 * Part of the stand-in for the biometric service app (see StandInService): the fingerprint
 * template (FMD, CCF) and WSQ codecs and the face engine. Its matcher is a plain one: a template
 * is the image's grey levels on a small grid, and a score is the correlation of two templates.
 */
package com.zalrafen.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.zalrafen.constants.ServiceConstants;
import com.zalrafen.constants.ServiceConstants.FaceEngine;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

class Templates {

    /** The grid a template samples an image on, GRID x GRID cells. */
    static final int GRID = 32;

    private static final byte[] FMD_MAGIC = {'F', 'M', 'R', 0};

    /** The stand-in WSQ file: this magic, width and height as ints, then the grey pixels deflated. */
    private static final byte[] WSQ_MAGIC = {'W', 'S', 'Q', 0};

    /** The most pixel bytes one DECOMPRESS_WSQ reply carries; more go in two replies. */
    static final int MAX_REPLY_BYTES = 500 * 1024;

    /** The least colour distance from the border's mean colour that counts as part of a face. */
    private static final int FACE_DISTANCE = 60;

    private final StandInService service;

    Templates(StandInService service) {
        this.service = service;
    }

    /** Answers msg when its code is one of this part's; false otherwise. */
    boolean handle(Message msg) {
        Bundle data = msg.getData();
        Bundle out;
        switch (msg.what) {
            case ServiceConstants.CONVERT_FMD:
            case ServiceConstants.CONVERT_FMD_SYNC:
                out = convertToFmd(data);
                break;
            case ServiceConstants.COMPARE_FMD:
            case ServiceConstants.COMPARE_FMD_SYNC:
                out = compareFmd(data);
                break;
            case ServiceConstants.BC_CONVERT_FMD_TO_CCF:
            case ServiceConstants.BC_CONVERT_FMD_TO_CCF_SYNC:
                out = fmdToCcf(data);
                break;
            case ServiceConstants.BC_CONVERT_CCF_TO_FMD:
            case ServiceConstants.BC_CONVERT_CCF_TO_FMD_SYNC:
                out = ccfToFmd(data);
                break;
            case ServiceConstants.CONVERT_WSQ:
                out = convertToWsq(data);
                break;
            case ServiceConstants.DECOMPRESS_WSQ:
                decompressWsq(msg.replyTo, data);
                return true;
            default:
                if (msg.what < FaceEngine.DETECT || msg.what > FaceEngine.COMPARE_SYNC) {
                    return false;
                }
                // Each sync face code is its async code plus 4.
                out = face(msg.what > FaceEngine.COMPARE ? msg.what - 4 : msg.what, data);
                break;
        }
        service.reply(msg.replyTo, msg.what,
                out != null ? ServiceConstants.RESULT_OK : ServiceConstants.RESULT_FAIL, 0, out);
        return true;
    }

    /** FMD_DATA_1 from FP_BITMAP or WSQ_ARRAY in FP_FORMAT; null for an image it can't read. */
    private static Bundle convertToFmd(Bundle data) {
        Bitmap image = data.getParcelable(ServiceConstants.FP_BITMAP);
        if (image == null) {
            image = wsqImage(data.getByteArray(ServiceConstants.WSQ_ARRAY));
        }
        if (image == null) {
            return null;
        }
        Bundle out = new Bundle();
        out.putByteArray(ServiceConstants.FMD_DATA_1, fmd(image, data.getString(ServiceConstants.FP_FORMAT)));
        return out;
    }

    /** FP_SCORE of FMD_DATA_1 and FMD_DATA_2; null when one can't be read or their formats differ. */
    private static Bundle compareFmd(Bundle data) {
        byte[] one = data.getByteArray(ServiceConstants.FMD_DATA_1);
        byte[] two = data.getByteArray(ServiceConstants.FMD_DATA_2);
        if (fmdFormat(one) < 0 || fmdFormat(one) != fmdFormat(two)) {
            return null;
        }
        Bundle out = new Bundle();
        out.putFloat(ServiceConstants.FP_SCORE, score(fmdTemplate(one), fmdTemplate(two)));
        return out;
    }

    /** The stand-in CCF: an FMD's template cells in column order. */
    private static Bundle fmdToCcf(Bundle data) {
        byte[] template = fmdTemplate(data.getByteArray(ServiceConstants.BC_FMD_TO_CCF_INPUT));
        if (template == null) {
            return null;
        }
        Bundle out = new Bundle();
        out.putByteArray(ServiceConstants.BC_FMD_TO_CCF_OUTPUT, transpose(template));
        return out;
    }

    /** An ISO FMD from a stand-in CCF; null for a CCF it can't read or a size or resolution below 1. */
    private static Bundle ccfToFmd(Bundle data) {
        byte[] ccf = data.getByteArray(ServiceConstants.BC_CCF_TO_FMD_INPUT);
        if (ccf == null || ccf.length != GRID * GRID
                || data.getShort(ServiceConstants.BC_CCF_TO_FMD_INPUT_SIZE_X) < 1
                || data.getShort(ServiceConstants.BC_CCF_TO_FMD_INPUT_SIZE_Y) < 1
                || data.getShort(ServiceConstants.BC_CCF_TO_FMD_INPUT_RESOLUTION_X) < 1
                || data.getShort(ServiceConstants.BC_CCF_TO_FMD_INPUT_RESOLUTION_Y) < 1) {
            return null;
        }
        Bundle out = new Bundle();
        // The size and resolution given for the CCF are only checked to be at least 1 and are not
        // written into the FMD built here, unlike an ISO/IEC 19794-2:2005 record, whose header
        // carries the image size in pixels and the horizontal and vertical resolution.
        out.putByteArray(ServiceConstants.BC_CCF_TO_FMD_OUTPUT,
                fmd(transpose(ccf), ServiceConstants.ISO_19794_2_2005));
        return out;
    }

    /** Swaps the rows and columns of a GRID x GRID template. */
    private static byte[] transpose(byte[] cells) {
        byte[] out = new byte[cells.length];
        for (int i = 0; i < cells.length; i++) {
            out[(i % GRID) * GRID + i / GRID] = cells[i];
        }
        return out;
    }

    /** WSQ_FILEPATH of FP_FILEPATH compressed, the WSQ_BITRATE (0 to 1) setting the level. */
    private static Bundle convertToWsq(Bundle data) {
        String path = data.getString(ServiceConstants.FP_FILEPATH);
        File wsq = path == null ? null
                : compressWsq(new File(path), Math.round(data.getFloat(ServiceConstants.WSQ_BITRATE) * 9));
        if (wsq == null) {
            return null;
        }
        Bundle out = new Bundle();
        out.putString(ServiceConstants.WSQ_FILEPATH, wsq.getAbsolutePath());
        return out;
    }

    /**
     * Writes the image's grey pixels beside it as a stand-in WSQ file (name.wsq); bitrate is the
     * deflate level, 0 to 9. Returns the file, null when the image can't be read or written.
     */
    static File compressWsq(File image, int bitrate) {
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        if (bitmap == null) {
            return null;
        }
        String name = image.getName();
        File wsq = new File(image.getAbsoluteFile().getParentFile(),
                (name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name) + ".wsq");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wsq))) {
            out.write(WSQ_MAGIC);
            out.writeInt(bitmap.getWidth());
            out.writeInt(bitmap.getHeight());
            // A WSQ file under the published standard holds a lossy wavelet and
            // scalar-quantization code that begins with an SOI marker; here the grey pixels are
            // deflated losslessly, so bitrate picks only the deflate level, and wsqImage gives
            // back the exact pixels at any level.
            Deflater deflater = new Deflater(Math.max(0, Math.min(9, bitrate)));
            DeflaterOutputStream deflated = new DeflaterOutputStream(out, deflater);
            deflated.write(greyPixels(bitmap));
            deflated.finish();
        } catch (IOException e) {
            return null;
        }
        return wsq;
    }

    /** The image a stand-in WSQ file holds, null for data it can't read. */
    static Bitmap wsqImage(byte[] wsq) {
        if (wsq == null || wsq.length < 12 || !Arrays.equals(Arrays.copyOf(wsq, 4), WSQ_MAGIC)) {
            return null;
        }
        ByteBuffer header = ByteBuffer.wrap(wsq, 4, 8);
        int width = header.getInt(), height = header.getInt();
        // Deflate packs at most 1032 bytes into one.
        if (width < 1 || height < 1 || (long) width * height > wsq.length * 1032L) {
            return null;
        }
        byte[] grey = new byte[width * height];
        Inflater inflater = new Inflater();
        inflater.setInput(wsq, 12, wsq.length - 12);
        try {
            int length = 0;
            while (length < grey.length && !inflater.finished() && !inflater.needsInput()) {
                length += inflater.inflate(grey, length, grey.length - length);
            }
            return length == grey.length ? greyImage(grey, width, height) : null;
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }

    /**
     * FP_ARRAY with the grey pixels of the stand-in WSQ at WSQ_FILEPATH or in WSQ_ARRAY: in one
     * reply (FP_HINT WSQ_ARRAY) up to MAX_REPLY_BYTES, else in two (WSQ_ARRAY_1, WSQ_ARRAY_2).
     */
    private void decompressWsq(Messenger replyTo, Bundle data) {
        String path = data.getString(ServiceConstants.WSQ_FILEPATH);
        byte[] wsq = data.getByteArray(ServiceConstants.WSQ_ARRAY);
        try {
            wsq = path != null ? Files.readAllBytes(new File(path).toPath()) : wsq;
        } catch (IOException e) {
            wsq = null;
        }
        Bitmap image = wsqImage(wsq);
        if (image == null) {
            service.reply(replyTo, ServiceConstants.DECOMPRESS_WSQ, ServiceConstants.RESULT_FAIL, 0, null);
            return;
        }
        byte[] pixels = greyPixels(image);
        if (pixels.length <= MAX_REPLY_BYTES) {
            wsqPart(replyTo, ServiceConstants.WSQ_ARRAY, pixels);
        } else {
            wsqPart(replyTo, ServiceConstants.WSQ_ARRAY_1, Arrays.copyOf(pixels, pixels.length / 2));
            wsqPart(replyTo, ServiceConstants.WSQ_ARRAY_2,
                    Arrays.copyOfRange(pixels, pixels.length / 2, pixels.length));
        }
    }

    private void wsqPart(Messenger replyTo, String hint, byte[] pixels) {
        Bundle out = new Bundle();
        out.putString(ServiceConstants.FP_HINT, hint);
        out.putByteArray(ServiceConstants.FP_ARRAY, pixels);
        service.reply(replyTo, ServiceConstants.DECOMPRESS_WSQ, ServiceConstants.RESULT_OK, 0, out);
    }

    /** The grey level of each pixel, row by row. */
    static byte[] greyPixels(Bitmap image) {
        int[] colors = new int[image.getWidth() * image.getHeight()];
        image.getPixels(colors, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        byte[] grey = new byte[colors.length];
        for (int i = 0; i < colors.length; i++) {
            grey[i] = (byte) grey(colors[i]);
        }
        return grey;
    }

    private static Bitmap greyImage(byte[] grey, int width, int height) {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.rgb(grey[i] & 0xff, grey[i] & 0xff, grey[i] & 0xff);
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Answers the async face code what; null where the image can't be read or holds no face. */
    private static Bundle face(int what, Bundle data) {
        Bundle out = new Bundle();
        if (what == FaceEngine.COMPARE) {
            byte[] one = data.getByteArray(FaceEngine.TEMPLATE_ONE);
            byte[] two = data.getByteArray(FaceEngine.TEMPLATE_TWO);
            if (one == null || two == null || one.length != GRID * GRID || two.length != GRID * GRID) {
                return null;
            }
            out.putInt(FaceEngine.MATCH_SCORE, score(one, two));
            return out;
        }
        Bitmap image = faceImage(data);
        Rect rect = image == null ? null : faceRegion(image);
        if (rect == null) {
            return null;
        }
        if (what == FaceEngine.CREATE_TEMPLATE) {
            out.putByteArray(FaceEngine.TEMPLATE,
                    template(Bitmap.createBitmap(image, rect.left, rect.top, rect.width(), rect.height())));
            return out;
        }
        out.putParcelable(FaceEngine.FACE_RECT, new RectF(rect));
        if (what == FaceEngine.ANALYZE) {
            analyze(image, rect, out);
        }
        return out;
    }

    /** FACE_BITMAP, or FACE_BITMAP_BYTES as RGBA (4 bytes a pixel) or led by a grey (Y) plane. */
    private static Bitmap faceImage(Bundle data) {
        Bitmap image = data.getParcelable(FaceEngine.FACE_BITMAP);
        byte[] bytes = data.getByteArray(FaceEngine.FACE_BITMAP_BYTES);
        int width = data.getInt(FaceEngine.FACE_IMAGE_WIDTH), height = data.getInt(FaceEngine.FACE_IMAGE_HEIGHT);
        if (image != null || bytes == null || width < 1 || height < 1 || bytes.length < (long) width * height) {
            return image;
        }
        if (bytes.length == width * height * 4L) {
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            image.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
            return image;
        }
        return greyImage(bytes, width, height);
    }

    /** The bounding box of the pixels far from the mean colour of the image's border; null if none. */
    static Rect faceRegion(Bitmap image) {
        int width = image.getWidth(), height = image.getHeight();
        int[] colors = new int[width * height];
        image.getPixels(colors, 0, width, 0, 0, width, height);
        long red = 0, green = 0, blue = 0, count = 0;
        for (int i = 0; i < colors.length; i++) {
            int x = i % width, y = i / width;
            if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                red += Color.red(colors[i]);
                green += Color.green(colors[i]);
                blue += Color.blue(colors[i]);
                count++;
            }
        }
        Rect rect = null;
        for (int i = 0; i < colors.length; i++) {
            long distance = Math.abs(Color.red(colors[i]) - red / count)
                    + Math.abs(Color.green(colors[i]) - green / count) + Math.abs(Color.blue(colors[i]) - blue / count);
            if (distance >= FACE_DISTANCE) {
                if (rect == null) {
                    rect = new Rect(i % width, i / width, i % width + 1, i / width + 1);
                }
                rect.union(i % width, i / width);
                rect.union(i % width + 1, i / width + 1);
            }
        }
        return rect;
    }

    /**
     * Landmarks (offsets from the rect's top-left corner, as FaceView takes them): five at the
     * usual places of eyes, nose and mouth corners, 68 round the face's outline; head pose
     * {yaw, pitch, roll} in degrees from where the rect sits; quality from the image's contrast;
     * gender, age and emotion as unknown.
     */
    private static void analyze(Bitmap image, Rect rect, Bundle out) {
        float width = rect.width(), height = rect.height();
        ArrayList<PointF> five = new ArrayList<>();
        float[][] places = {{0.3f, 0.4f}, {0.7f, 0.4f}, {0.5f, 0.6f}, {0.35f, 0.78f}, {0.65f, 0.78f}};
        for (float[] place : places) {
            five.add(new PointF(place[0] * width, place[1] * height));
        }
        ArrayList<PointF> outline = new ArrayList<>();
        for (int i = 0; i < 68; i++) {
            double angle = 2 * Math.PI * i / 68;
            outline.add(new PointF((float) (width / 2 * (1 + Math.cos(angle))),
                    (float) (height / 2 * (1 + Math.sin(angle)))));
        }
        out.putParcelableArrayList(FaceEngine.FACE_LANDMARK5, five);
        out.putParcelableArrayList(FaceEngine.FACE_LANDMARK68, outline);
        float yaw = (rect.exactCenterX() / image.getWidth() - 0.5f) * 90;
        float pitch = (rect.exactCenterY() / image.getHeight() - 0.5f) * 90;
        out.putFloatArray(FaceEngine.HEAD_POSE_ESTIMATION, new float[]{yaw, pitch, 0});
        // HeadPoseDirection codes: 0 straight, 3 up, 4 down, 5 left, 6 right.
        out.putIntArray(FaceEngine.HEAD_POSE_DIRECTION, new int[]{
                yaw < -10 ? 5 : yaw > 10 ? 6 : 0, pitch < -10 ? 3 : pitch > 10 ? 4 : 0, 0});
        // The codes the SDK reads as unknown.
        out.putInt(FaceEngine.GENDER, -1);
        out.putInt(FaceEngine.AGE, -1);
        out.putInt(FaceEngine.DOMINANT_EMOTION, 7);
        out.putBoolean(FaceEngine.HAS_GLASSES, false);
        out.putInt(FaceEngine.IMAGE_QUALITY, quality(image));
    }

    /** An image's quality, 0 to 100, from its contrast: the spread of its grey levels, 100 from 64 up. */
    static int quality(Bitmap image) {
        double sum = 0, squares = 0;
        byte[] pixels = greyPixels(image);
        for (byte grey : pixels) {
            sum += grey & 0xff;
            squares += (grey & 0xff) * (grey & 0xff);
        }
        double mean = sum / pixels.length;
        double spread = Math.sqrt(Math.max(0, squares / pixels.length - mean * mean));
        return (int) Math.min(100, Math.round(spread * 100 / 64));
    }

    /**
     * The image's mean grey level in each grid cell, less the mean of all cells, scaled by their
     * spread and clipped to a byte.
     */
    static byte[] template(Bitmap image) {
        double[] cells = new double[GRID * GRID];
        int width = image.getWidth(), height = image.getHeight();
        int[] row = new int[width];
        int[] counts = new int[cells.length];
        for (int y = 0; y < height; y++) {
            image.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int cell = (y * GRID / height) * GRID + x * GRID / width;
                cells[cell] += grey(row[x]);
                counts[cell]++;
            }
        }
        double sum = 0, squares = 0;
        for (int i = 0; i < cells.length; i++) {
            cells[i] /= Math.max(1, counts[i]);
            sum += cells[i];
            squares += cells[i] * cells[i];
        }
        double mean = sum / cells.length;
        double spread = Math.sqrt(Math.max(squares / cells.length - mean * mean, 1e-9));
        byte[] template = new byte[cells.length];
        for (int i = 0; i < cells.length; i++) {
            template[i] = (byte) Math.max(-127, Math.min(127, Math.round((cells[i] - mean) / spread * 40)));
        }
        return template;
    }

    /** The correlation of two templates as 0 to 100; 0 for templates of different sizes. */
    static int score(byte[] one, byte[] two) {
        if (one == null || two == null || one.length != two.length) {
            return 0;
        }
        double product = 0, first = 0, second = 0;
        for (int i = 0; i < one.length; i++) {
            product += one[i] * two[i];
            first += one[i] * one[i];
            second += two[i] * two[i];
        }
        if (first == 0 || second == 0) {
            return 0;
        }
        return (int) Math.round(Math.max(0, product / Math.sqrt(first * second)) * 100);
    }

    /** The ITU-R BT.601 luma of a colour. */
    static int grey(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /** An FMD: the magic "FMR\0", the format (0 ANSI_378_2004, 1 ISO_19794_2_2005), the template. */
    static byte[] fmd(Bitmap image, String format) {
        return fmd(template(image), format);
    }

    private static byte[] fmd(byte[] template, String format) {
        // ANSI 378-2004 and ISO/IEC 19794-2:2005 records follow the FMR magic with a version, a
        // record length and minutiae data; this record instead puts one format byte after the
        // magic and then the GRID x GRID grey-level cells, and fmdFormat rejects any length but
        // that fixed one.
        byte[] fmd = Arrays.copyOf(FMD_MAGIC, FMD_MAGIC.length + 1 + template.length);
        fmd[FMD_MAGIC.length] = (byte) ("ANSI_378_2004".equals(format) ? 0 : 1);
        System.arraycopy(template, 0, fmd, FMD_MAGIC.length + 1, template.length);
        return fmd;
    }

    /** The format byte of an FMD, -1 for one it can't read. */
    static int fmdFormat(byte[] fmd) {
        if (fmd == null || fmd.length != FMD_MAGIC.length + 1 + GRID * GRID
                || !Arrays.equals(Arrays.copyOf(fmd, FMD_MAGIC.length), FMD_MAGIC)) {
            return -1;
        }
        return fmd[FMD_MAGIC.length];
    }

    /** The template an FMD holds, null for one it can't read. */
    static byte[] fmdTemplate(byte[] fmd) {
        return fmdFormat(fmd) < 0 ? null : Arrays.copyOfRange(fmd, FMD_MAGIC.length + 1, fmd.length);
    }
}
