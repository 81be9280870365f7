/*
 * Holds one match result, an id with fingerprint, face and iris scores, and converts it to and
 * from text with comma-separated fields and semicolon-separated items. toString writes exactly the
 * four-field form that parse reads back.
 */
package com.zalrafen.database;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

public class MatchItem {

    /**
     * Stays -1 until it is set by the four-argument constructor, setID or parse.
     */
    private int id = -1;
    private @IntRange(from=0, to=100) int fingerprintScore = 0;
    private @IntRange(from=0, to=100) int faceScore = 0;
    private @IntRange(from=0, to=100) int irisScore = 0;

    public MatchItem() { }

    public MatchItem(int ID, int fingerprintScore, int faceScore, int irisScore) {
        id = ID;
        this.fingerprintScore = fingerprintScore;
        this.faceScore = faceScore;
        this.irisScore = irisScore;
    }

    @NonNull
    public static ArrayList<MatchItem> parseArray(String parcelString) {
        if (parcelString == null || parcelString.isEmpty())
            return new ArrayList<>(0);

        ArrayList<MatchItem> matchItems = new ArrayList<>(0);
        MatchItem matchItem;
        String items[] = parcelString.split(";");
        for (String item: items) {
            matchItem = MatchItem.parse(item);
            if (matchItem != null) {
                matchItems.add(matchItem);
            }
        }

        return matchItems;
    }

    @Nullable
    public static MatchItem parse(String parcelString) {
        if (parcelString == null || parcelString.isEmpty())
            return null;

        String elems[] = parcelString.split(",");
        // Exactly four fields are required; a non-numeric field makes Integer.parseInt throw
        // NumberFormatException, which reaches the caller of parse or parseArray.
        if (4 != elems.length)
            return null;

        return new MatchItem(Integer.parseInt(elems[0]), Integer.parseInt(elems[1]), Integer.parseInt(elems[2]), Integer.parseInt(elems[3]));
    }

    public int getID() { return id; }
    public void setID(int val) { id = val; }

    public int getFingerprintScore() { return fingerprintScore; }
    public int getFaceScore() { return faceScore; }
    public int getIrisScore() { return irisScore; }

    @Override
    @NonNull
    public String toString() {
        return id + "," + fingerprintScore + "," + faceScore + "," + irisScore;
    }

}
