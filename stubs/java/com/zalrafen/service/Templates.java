/*
 * Part of the stand-in for the biometric service app (see StandInService): the fingerprint
 * template (FMD, CCF) and WSQ codecs and the face engine. Its matcher is a plain one: a template
 * is the image's grey levels on a small grid, and a score is the correlation of two templates.
 */
package com.zalrafen.service;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;

import java.util.Arrays;

class Templates {

    /** The grid a template samples an image on, GRID x GRID cells. */
    static final int GRID = 32;

    private static final byte[] FMD_MAGIC = {'F', 'M', 'R', 0};

    private final StandInService service;

    Templates(StandInService service) {
        this.service = service;
    }

    /** Answers msg when its code is one of this part's; false otherwise. */
    boolean handle(Message msg) {
        return false;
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
        byte[] template = template(image);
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
