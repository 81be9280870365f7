/*
 * Part of the stand-in for the biometric service app (see StandInService): the biometric database.
 */
package com.zalrafen.service;

import static com.zalrafen.constants.ServiceConstants.Database.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.zalrafen.constants.ServiceConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Keeps the records in memory by ID, one part a stored image with its template beside it. Requests
 * and replies come in parts flagged first, middle, last or only.
 */
class Database {

    /** A modality score at least this high is a match. */
    static final int THRESHOLD = 80;

    // The STATUS codes the SDK reads; ERR_BAD_FINGERPRINT_DATA + BIOMETRIC_TYPE is each
    // modality's bad-data code (2 fingerprint, 3 face, 4 iris).
    private static final int SUCCESS = 0;
    private static final int ERR_BAD_FINGERPRINT_DATA = 2;
    private static final int ERR_RECORD_NOT_FOUND = 5;
    private static final int ERR_RECORD_ALREADY_EXISTS = 6;
    private static final int NO_MATCH = 8;

    private final StandInService service;

    /** The enrolled records by ID, each the parts it was enrolled in. */
    private final Map<Integer, List<Bundle>> records = new TreeMap<>();

    /** The parts gathered so far of the request of each code. */
    private final Map<Integer, List<Bundle>> parts = new HashMap<>();

    Database(StandInService service) {
        this.service = service;
    }

    /** Answers msg when its code is one of this part's; false otherwise. */
    boolean handle(Message msg) {
        if (msg.what != ENROLL && (msg.what < READ || msg.what > DELETE)) {
            return false;
        }
        Bundle data = msg.getData();
        int flag = data.getInt(FLAG);
        if (flag == MSG_START || flag == MSG_START_END) {
            parts.remove(msg.what);
        }
        List<Bundle> request = parts.computeIfAbsent(msg.what, what -> new ArrayList<>());
        request.add(data);
        if (flag == MSG_END || flag == MSG_START_END) {
            parts.remove(msg.what);
            answer(msg.what, msg.replyTo, request);
        }
        return true;
    }

    private void answer(int what, Messenger replyTo, List<Bundle> request) {
        int id = request.get(0).getInt(ID);
        List<Bundle> record = records.get(id);
        Bundle reply = new Bundle();
        reply.putInt(FLAG, MSG_START_END);
        reply.putInt(ID, id);
        int status = what == READ || what == DELETE ? SUCCESS : addTemplates(request);
        if (status == SUCCESS) {
            switch (what) {
                case ENROLL:
                    status = records.putIfAbsent(id, request) == null ? SUCCESS : ERR_RECORD_ALREADY_EXISTS;
                    break;
                case READ:
                    if (record != null) {
                        read(replyTo, record);
                        return;
                    }
                    status = ERR_RECORD_NOT_FOUND;
                    break;
                case VERIFY:
                    int[] scores = record != null ? scores(id, request, record) : new int[]{id, 0, 0, 0};
                    reply.putString(MATCH_SCORE, entry(scores));
                    status = record == null ? ERR_RECORD_NOT_FOUND : passes(scores) ? SUCCESS : NO_MATCH;
                    break;
                case MATCH:
                    String found = match(request);
                    reply.putString(MATCH_SCORE, found);
                    status = found.isEmpty() ? NO_MATCH : SUCCESS;
                    break;
                default:
                    status = records.remove(id) != null ? SUCCESS : ERR_RECORD_NOT_FOUND;
                    break;
            }
        }
        reply.putInt(STATUS, status);
        service.reply(replyTo, what, status == SUCCESS ? ServiceConstants.RESULT_OK : ServiceConstants.RESULT_FAIL,
                0, reply);
    }

    /** Sends a record back one part a stored image, flagged first, middle, last or only. */
    private void read(Messenger replyTo, List<Bundle> record) {
        int last = record.size() - 1;
        for (int i = 0; i <= last; i++) {
            Bundle part = new Bundle(record.get(i));
            part.putInt(FLAG, last == 0 ? MSG_START_END : i == 0 ? MSG_START : i == last ? MSG_END : MSG_MIDDLE);
            part.putInt(STATUS, SUCCESS);
            part.putInt(BIO_INDEX, part.getInt(BIO_INDEX));
            part.putInt(DPI, part.getInt(DPI, -1));
            service.reply(replyTo, READ, ServiceConstants.RESULT_OK, 0, part);
        }
    }

    /** Puts each part's template beside its image; an image that won't decode fails its modality. */
    private static int addTemplates(List<Bundle> request) {
        for (Bundle part : request) {
            byte[] image = part.getByteArray(IMAGE_DATA);
            Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
            if (bitmap == null) {
                return ERR_BAD_FINGERPRINT_DATA + part.getInt(BIOMETRIC_TYPE);
            }
            part.putByteArray(TEMPLATE_DATA, Templates.template(bitmap));
        }
        return SUCCESS;
    }

    /** The ID, then each modality's best score between parts of one position: fingerprint, face, iris. */
    private static int[] scores(int id, List<Bundle> given, List<Bundle> record) {
        int[] scores = {id, 0, 0, 0};
        for (Bundle one : given) {
            int type = one.getInt(BIOMETRIC_TYPE);
            for (Bundle two : record) {
                if (two.getInt(BIOMETRIC_TYPE) == type && two.getInt(BIO_INDEX) == one.getInt(BIO_INDEX)) {
                    scores[type + 1] = Math.max(scores[type + 1],
                            Templates.score(one.getByteArray(TEMPLATE_DATA), two.getByteArray(TEMPLATE_DATA)));
                }
            }
        }
        return scores;
    }

    private static boolean passes(int[] scores) {
        return Math.max(scores[1], Math.max(scores[2], scores[3])) >= THRESHOLD;
    }

    /** The entries of the records that pass, joined by ';', the highest sum of scores first. */
    private String match(List<Bundle> given) {
        List<int[]> found = new ArrayList<>();
        for (Map.Entry<Integer, List<Bundle>> record : records.entrySet()) {
            int[] scores = scores(record.getKey(), given, record.getValue());
            if (passes(scores)) {
                found.add(scores);
            }
        }
        found.sort((a, b) -> (b[1] + b[2] + b[3]) - (a[1] + a[2] + a[3]));
        return found.stream().map(Database::entry).collect(Collectors.joining(";"));
    }

    /** "id,fingerprint,face,iris", as the SDK's MatchItem reads it. */
    private static String entry(int[] scores) {
        return scores[0] + "," + scores[1] + "," + scores[2] + "," + scores[3];
    }
}
