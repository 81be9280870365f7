/*
 * Holds the parts of a smart-card command APDU and flattens them into a Parcel and back, field by
 * field, so the command can cross into the service process. It is immutable after construction
 * apart from the shared data array.
 */
package com.zalrafen.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One command APDU: header bytes CLA, INS, P1 and P2, optional command data and Le, the number of
 * response bytes expected. It travels to the service in a Bundle, so it is Parcelable.
 */
public class ApduCommand implements Parcelable {

    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    private byte[] data;
    /**
     * Le is an int rather than a byte, so counts above 255 fit; it is written as a full int.
     */
    private int le;

    /**
     * data may be null when the command carries none.
     */
    public ApduCommand(byte CLA, byte INS, byte P1, byte P2, byte[] data, int Le) {
        this.cla = CLA;
        this.ins = INS;
        this.p1 = P1;
        this.p2 = P2;
        // The array is kept as given, not copied, so later changes by the caller show through
        // getData and in what is parcelled.
        this.data = data;
        this.le = Le;
    }

    public byte getCLA() { return cla; }

    public byte getINS() { return ins; }

    public byte getP1() { return p1; }

    public byte getP2() { return p2; }

    public byte[] getData() { return data; }

    public int getLe() { return le; }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are carried.
        return 0;
    }

    /**
     * Writes CLA, INS, P1, P2, data and Le in that order. The Parcel constructor reads in exactly
     * this order, so both must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(cla);
        dest.writeByte(ins);
        dest.writeByte(p1);
        dest.writeByte(p2);
        // writeByteArray records the length before the bytes, so a null array and an empty one
        // stay distinct after the round trip.
        dest.writeByteArray(data);
        dest.writeInt(le);
    }

    /**
     * Android looks up this field by name to rebuild instances from a Parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<ApduCommand> CREATOR = new Creator<ApduCommand>() {
        @Override
        public ApduCommand createFromParcel(Parcel in) {
            return new ApduCommand(in);
        }

        @Override
        public ApduCommand[] newArray(int size) {
            return new ApduCommand[size];
        }
    };

    /**
     * A null data array written by writeToParcel reads back as null.
     */
    protected ApduCommand(Parcel in) {
        cla = in.readByte();
        ins = in.readByte();
        p1 = in.readByte();
        p2 = in.readByte();
        data = in.createByteArray();
        le = in.readInt();
    }
}
