/*
 * Part of the stand-in for the biometric service app (see StandInService): the smart card, eKTP, MRZ and ePassport readers and ICAO document reading.
 */
package com.zalrafen.service;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.util.HexUtils;
import com.zalrafen.biometrics.ApduCommand;
import com.zalrafen.constants.ServiceConstants;
import com.zalrafen.constants.ServiceConstants.ICAO;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The card and the document come from the settings. A card is in the readers when CARD_ATR is set;
 * it holds a file for each CARD_FILE_&lt;id&gt; (id and bytes in hex). The card reader, the eKTP
 * (NFC) reader and the ePassport reader all reach that card. A document is on the MRZ reader when
 * DOCUMENT_MRZ_LINE1 and DOCUMENT_MRZ_LINE2 (TD3) are set; its DG1 fields are those of its MRZ.
 */
class Readers {

    /** Status values of the status events: nothing on the reader, or a card or document there. */
    static final int ABSENT = 0;
    static final int PRESENT = 1;

    private static final String FILE = "CARD_FILE_";

    private static final String[] DG11_FIELDS = {ICAO.NAME_OF_HOLDER, ICAO.PERSONAL_NUMBER, ICAO.FULL_DOB,
            ICAO.PHONE_NUMBER, ICAO.PROFESSION, ICAO.TITLE, ICAO.PERSONAL_SUMMARY, ICAO.CUSTODY_INFORMATION};
    private static final String[] DG11_LISTS = {ICAO.OTHER_NAMES, ICAO.PLACE_OF_BIRTH, ICAO.PERMANENT_ADDRESS,
            ICAO.OTHER_VALID_TD_NUMBERS};
    private static final String[] DG12_FIELDS = {ICAO.DATE_OF_ISSUE, ICAO.DATE_TIME_OF_PERSONALIZATION,
            ICAO.ISSUING_AUTHORITY, ICAO.ENDORSEMENT_OBSERVATIONS, ICAO.TAX_EXIT_REQS,
            ICAO.PERSONALIZATION_SYSTEM_SERIAL_NUMBER};
    private static final String[] DG12_LISTS = {ICAO.NAME_OF_OTHER_PERSONS};

    private final StandInService service;

    private boolean cardOpen, ePassportOpen, mrzOpen;

    /** The id of the card file last selected; null when none. */
    private String selected;

    Readers(StandInService service) {
        this.service = service;
    }

    /** Answers msg when its code is one of this part's; false otherwise. */
    boolean handle(Message msg) {
        Messenger replyTo = msg.replyTo;
        Bundle data = msg.getData();
        data.setClassLoader(ApduCommand.class.getClassLoader());
        String atr = service.setting(ServiceConstants.CARD_ATR);
        switch (msg.what) {
            case ServiceConstants.CARD_OPEN_COMMAND:
                cardOpen = true;
                selected = null;
                service.reply(replyTo, msg.what, ServiceConstants.RESULT_OK, 0, null);
                if (atr != null) {
                    Bundle status = status(ServiceConstants.CARD_PREVIOUS_STATUS, ServiceConstants.CARD_CURRENT_STATUS);
                    status.putString(ServiceConstants.CARD_ATR, atr);
                    service.reply(replyTo, ServiceConstants.CARD_STATUS_CHANGE, ServiceConstants.RESULT_OK, 0, status);
                }
                return true;

            case ServiceConstants.CARD_CLOSE_COMMAND:
                cardOpen = false;
                service.reply(replyTo, msg.what, ServiceConstants.RESULT_OK, ServiceConstants.SYSTEM_NORMAL, null);
                return true;

            case ServiceConstants.CARD_COMMAND:
            case ServiceConstants.CARD_SYNC_COMMAND:
                apdu(replyTo, msg.what, cardOpen && atr != null, data.getParcelable(ServiceConstants.APDU));
                return true;

            case ServiceConstants.CARD_CONNECT_SYNC:
            case ServiceConstants.CARD_DISCONNECT_SYNC:
                service.reply(replyTo, msg.what, cardOpen ? ServiceConstants.RESULT_OK : ServiceConstants.RESULT_FAIL, 0, null);
                return true;

            case ServiceConstants.READ_NFC:
                readNfc(replyTo, atr != null, msg.arg1, data.getByteArray(ServiceConstants.NFC_DATA));
                return true;

            case ServiceConstants.OPEN_MRZ:
                mrzOpen = true;
                service.reply(replyTo, msg.what, ServiceConstants.RESULT_OK, 0, null);
                if (mrz() != null) {
                    service.reply(replyTo, ServiceConstants.MRZ_STATUS_CHANGE, ServiceConstants.RESULT_OK, 0,
                            status(ServiceConstants.MRZ_PREVIOUS_STATUS, ServiceConstants.MR_CURRENT_STATUS));
                }
                return true;

            case ServiceConstants.READ_MRZ:
                readMrz(replyTo);
                return true;

            case ServiceConstants.CLOSE_MRZ:
                mrzOpen = false;
                service.reply(replyTo, msg.what, ServiceConstants.RESULT_OK, ServiceConstants.SYSTEM_NORMAL, null);
                return true;

            case ServiceConstants.EPASS_CARD_OPEN:
                ePassportOpen = true;
                selected = null;
                service.reply(replyTo, msg.what, ServiceConstants.RESULT_OK, 0, null);
                if (atr != null) {
                    // The SDK reads the ePassport card's status under the MRZ keys.
                    service.reply(replyTo, ServiceConstants.SCARD_STATUS_CHANGE, ServiceConstants.RESULT_OK, 0,
                            status(ServiceConstants.MRZ_PREVIOUS_STATUS, ServiceConstants.MR_CURRENT_STATUS));
                }
                return true;

            case ServiceConstants.EPASS_CARD_COMMAND:
                apdu(replyTo, msg.what, ePassportOpen && atr != null, data.getParcelable(ServiceConstants.APDU));
                return true;

            case ServiceConstants.EPASS_CARD_CLOSE:
                ePassportOpen = false;
                service.reply(replyTo, msg.what, ServiceConstants.RESULT_OK, ServiceConstants.SYSTEM_NORMAL, null);
                return true;

            case ServiceConstants.READ_DOCUMENT:
                readDocument(replyTo, data);
                return true;

            default:
                return false;
        }
    }

    private static Bundle status(String previousKey, String currentKey) {
        Bundle bundle = new Bundle();
        bundle.putInt(previousKey, ABSENT);
        bundle.putInt(currentKey, PRESENT);
        return bundle;
    }

    /** Runs a command APDU on the card; FAIL when the reader is closed or holds no card. */
    private void apdu(Messenger replyTo, int what, boolean ready, ApduCommand apdu) {
        if (!ready || apdu == null) {
            service.reply(replyTo, what, ServiceConstants.RESULT_FAIL, 0, null);
            return;
        }
        byte[] response = run(apdu.getINS(), apdu.getP1(), apdu.getP2(), apdu.getData(), apdu.getLe());
        Bundle bundle = new Bundle();
        // The SDK reads the response under these keys, which ServiceConstants doesn't name.
        bundle.putByteArray("data", Arrays.copyOf(response, response.length - 2));
        bundle.putByte("sw1", response[response.length - 2]);
        bundle.putByte("sw2", response[response.length - 1]);
        service.reply(replyTo, what, ServiceConstants.RESULT_OK, 0, bundle);
    }

    /**
     * The card's answer to an instruction: its response data, then SW1 and SW2. SELECT takes the
     * file id (or AID) as its data; READ BINARY reads the selected file from offset P1-P2, Le bytes
     * (all when Le is 0).
     */
    private byte[] run(byte ins, byte p1, byte p2, byte[] body, int le) {
        switch (ins) {
            case (byte) 0xA4:
                String id = HexUtils.toString(body);
                if (service.setting(FILE + id) == null) {
                    return new byte[]{0x6A, (byte) 0x82};
                }
                selected = id;
                return new byte[]{(byte) 0x90, 0x00};
            case (byte) 0xB0:
                if (selected == null) {
                    return new byte[]{0x69, (byte) 0x86};
                }
                byte[] file = bytes(service.setting(FILE + selected));
                int offset = (p1 & 0x7F) << 8 | (p2 & 0xFF);
                if (offset > file.length) {
                    return new byte[]{0x6B, 0x00};
                }
                int end = le > 0 ? Math.min(file.length, offset + le) : file.length;
                byte[] response = Arrays.copyOfRange(file, offset, end + 2);
                response[response.length - 2] = (byte) 0x90;
                response[response.length - 1] = 0x00;
                return response;
            default:
                return new byte[]{0x6D, 0x00};
        }
    }

    /** eKTP: the card runs the command as an instruction with data as its command data; FAIL unless it answers 90 00. */
    private void readNfc(Messenger replyTo, boolean card, int command, byte[] body) {
        Bundle bundle = new Bundle();
        boolean ok = false;
        if (card) {
            byte[] response = run((byte) command, (byte) 0, (byte) 0, body, 0);
            int sw = (response[response.length - 2] & 0xFF) << 8 | response[response.length - 1] & 0xFF;
            ok = sw == 0x9000;
            bundle.putByteArray(ServiceConstants.NFC_DATA, Arrays.copyOf(response, response.length - 2));
            bundle.putString(ServiceConstants.NFC_STATUS_STRING, String.format("%04X", sw));
        } else {
            bundle.putString(ServiceConstants.NFC_STATUS_STRING, "No card");
        }
        service.reply(replyTo, ServiceConstants.READ_NFC,
                ok ? ServiceConstants.RESULT_OK : ServiceConstants.RESULT_FAIL, 0, bundle);
    }

    /** Sends the document's MRZ, raw and parsed; FAIL when the reader is closed or holds no document. */
    private void readMrz(Messenger replyTo) {
        String[] mrz = mrz();
        boolean read = mrzOpen && mrz != null;
        Bundle bundle = new Bundle();
        if (read) {
            String raw = mrz[0] + "\n" + mrz[1];
            StringBuilder parsed = new StringBuilder();
            for (Map.Entry<String, String> field : fields(mrz).entrySet()) {
                parsed.append(parsed.length() > 0 ? "\n" : "").append(field.getKey()).append('=').append(field.getValue());
            }
            bundle.putByteArray(ServiceConstants.MRZ_DATA_RAW_BYTES, raw.getBytes(StandardCharsets.US_ASCII));
            bundle.putString(ServiceConstants.MRZ_DATA_RAW_STRING, raw);
            bundle.putString(ServiceConstants.MRZ_DATA_PARSED_STRING, parsed.toString());
        }
        bundle.putString(ServiceConstants.MRZ_STATUS_STRING, read ? "Read" : mrzOpen ? "No document" : "Reader closed");
        service.reply(replyTo, ServiceConstants.READ_MRZ,
                read ? ServiceConstants.RESULT_OK : ServiceConstants.RESULT_FAIL, 0, bundle);
    }

    /**
     * Reads the document when the access key given (document number, dates of birth and expiry)
     * is its own: one OK reply per data group it holds, DG3 one per finger; else FAIL with a hint.
     */
    private void readDocument(Messenger replyTo, Bundle request) {
        String[] mrz = mrz();
        Map<String, String> dg1 = mrz == null ? null : fields(mrz);
        if (dg1 == null || !dg1.get(ICAO.DOCUMENT_NUMBER).equals(request.getString(ICAO.DOCUMENT_NUMBER))
                || !dg1.get(ICAO.DATE_OF_BIRTH).equals(request.getString(ICAO.DATE_OF_BIRTH))
                || !dg1.get(ICAO.DATE_OF_EXPIRY).equals(request.getString(ICAO.DATE_OF_EXPIRY))) {
            Bundle bundle = new Bundle();
            bundle.putInt(ICAO.INTERMEDIATE_CODE, ICAO.NONE);
            bundle.putString(ICAO.HINT, dg1 == null ? "No document on the reader"
                    : "Access denied: document number, date of birth or date of expiry doesn't match");
            service.reply(replyTo, ServiceConstants.READ_DOCUMENT, ServiceConstants.RESULT_FAIL, 0, bundle);
            return;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> field : dg1.entrySet()) {
            bundle.putString(field.getKey(), field.getValue());
        }
        dataGroup(replyTo, ICAO.DG1, bundle);

        Bitmap face = image("DOCUMENT_FACE_IMAGE");
        if (face != null) {
            bundle = new Bundle();
            bundle.putParcelable(ICAO.FACE_IMAGE, face);
            dataGroup(replyTo, ICAO.DG2, bundle);
        }

        List<Bundle> fingers = new ArrayList<>();
        for (int position = 1; position <= 10; position++) {
            Bitmap finger = image("DOCUMENT_FINGER_" + position);
            if (finger != null) {
                bundle = new Bundle();
                try {
                    bundle.putByteArray(ICAO.FP_IMAGE_BYTES,
                            Files.readAllBytes(service.settingFile("DOCUMENT_FINGER_" + position).toPath()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                bundle.putInt(ICAO.FP_IMAGE_WIDTH, finger.getWidth());
                bundle.putInt(ICAO.FP_IMAGE_HEIGHT, finger.getHeight());
                bundle.putInt(ICAO.FP_POSITIONS, position);
                fingers.add(bundle);
            }
        }
        for (int i = 0; i < fingers.size(); i++) {
            fingers.get(i).putBoolean(ICAO.DG3_FP_DONE, i == fingers.size() - 1);
            dataGroup(replyTo, ICAO.DG3, fingers.get(i));
        }

        Bitmap signature = image("DOCUMENT_SIGNATURE_IMAGE");
        if (signature != null) {
            bundle = new Bundle();
            bundle.putParcelable(ICAO.SIGNATURE_IMAGE, signature);
            dataGroup(replyTo, ICAO.DG7, bundle);
        }
        dataGroup(replyTo, ICAO.DG11, fields("DOCUMENT_DG11_", DG11_FIELDS, DG11_LISTS));
        dataGroup(replyTo, ICAO.DG12, fields("DOCUMENT_DG12_", DG12_FIELDS, DG12_LISTS));
    }

    /** Sends one data group's OK reply; a group with no fields is not on the document and is not sent. */
    private void dataGroup(Messenger replyTo, int group, Bundle bundle) {
        if (!bundle.isEmpty()) {
            bundle.putInt(ICAO.INTERMEDIATE_CODE, group);
            service.reply(replyTo, ServiceConstants.READ_DOCUMENT, ServiceConstants.RESULT_OK, 0, bundle);
        }
    }

    /** A data group's fields from the settings prefix + key; list items are separated by '<'. */
    private Bundle fields(String prefix, String[] fields, String[] lists) {
        Bundle bundle = new Bundle();
        for (String key : fields) {
            String value = service.setting(prefix + key);
            if (value != null) {
                bundle.putString(key, value);
            }
        }
        for (String key : lists) {
            String value = service.setting(prefix + key);
            if (value != null) {
                bundle.putStringArrayList(key, new ArrayList<>(Arrays.asList(value.split("<"))));
            }
        }
        return bundle;
    }

    /** The document's two MRZ lines, each filled out to 44 characters; null when no document is there. */
    private String[] mrz() {
        String first = service.setting("DOCUMENT_MRZ_LINE1");
        String second = service.setting("DOCUMENT_MRZ_LINE2");
        if (first == null || second == null) {
            return null;
        }
        String filler = "<".repeat(44);
        return new String[]{(first + filler).substring(0, 44), (second + filler).substring(0, 44)};
    }

    /** The DG1 fields of a TD3 MRZ under the ICAO keys, fillers dropped. */
    private static Map<String, String> fields(String[] mrz) {
        String[] names = mrz[0].substring(5).split("<<", 2);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put(ICAO.DOCUMENT_CODE, field(mrz[0], 0, 2));
        fields.put(ICAO.ISSUING_STATE, field(mrz[0], 2, 5));
        fields.put(ICAO.PRIMARY_ID, field(names[0], 0, names[0].length()));
        fields.put(ICAO.SECONDARY_ID, names.length > 1 ? field(names[1], 0, names[1].length()) : "");
        fields.put(ICAO.DOCUMENT_NUMBER, field(mrz[1], 0, 9));
        fields.put(ICAO.NATIONALITY, field(mrz[1], 10, 13));
        fields.put(ICAO.DATE_OF_BIRTH, field(mrz[1], 13, 19));
        fields.put(ICAO.GENDER, field(mrz[1], 20, 21));
        fields.put(ICAO.DATE_OF_EXPIRY, field(mrz[1], 21, 27));
        fields.put(ICAO.OP_DATA_ONE, field(mrz[1], 28, 42));
        return fields;
    }

    private static String field(String line, int from, int to) {
        return line.substring(from, to).replace('<', ' ').trim();
    }

    private Bitmap image(String key) {
        return Scanners.decode(service.settingFile(key));
    }

    private static byte[] bytes(String hex) {
        String digits = hex.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
