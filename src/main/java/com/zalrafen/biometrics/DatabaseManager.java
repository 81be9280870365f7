package com.zalrafen.biometrics;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;

import com.zalrafen.database.BiometricDatabase;
import com.zalrafen.database.FaceRecord;
import com.zalrafen.database.FingerprintRecord;
import com.zalrafen.database.ImageIndex;
import com.zalrafen.database.IrisRecord;
import com.zalrafen.database.MatchItem;
import com.zalrafen.constants.ServiceConstants.Database;
import com.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds the messages for database operations (enroll, read, verify, match, delete), sends them
 * to the service, parses the replies and keeps the biometric data received from them.
 */

class DatabaseManager {

    //  Interface's for invoking callback functions.
    private BiometricDatabase.OnEnrollCallback enrollCallback;
    /**
     * Each operation keeps one callback, and a new request replaces it. When requests of one kind
     * overlap, replies go only to the latest caller.
     */
    private BiometricDatabase.OnReadCallback readCallback;
    private BiometricDatabase.OnMatchCallback matchCallback;
    private BiometricDatabase.OnVerifyCallback verifyCallback;
    private BiometricDatabase.OnDeleteCallback deleteCallback;

    private BiometricsManager service;
    private RecordSet records = new RecordSet();
    private MessageBlock block;

    /**
     * Inner class which contains all biometric data from the current database operation(s).
     * This is a cached set of data.
     */
    private class RecordSet {

        public FingerprintRecord[] fingerprints;
        public FaceRecord face;
        public IrisRecord[] irises;

        public RecordSet() {
            // Ten fingerprint slots and two iris slots, indexed by position value.
            // storeBlockRecords writes to these by BIO_INDEX, and read callbacks receive these
            // arrays.
            fingerprints = new FingerprintRecord[10];
            for (int i = 0; i < 10; i++) {
                fingerprints[i] = null;
            }
            face = null;
            irises = new IrisRecord[2];
            for (int i = 0; i < 2; i++) {
                irises[i] = null;
            }
        }

        /**
         * Reset all cached records back to null, for a fresh start operation.
         */
        public void clear() {
            // The arrays are replaced rather than nulled in place, so arrays already handed to a
            // read callback keep their entries.
            this.fingerprints = new FingerprintRecord[10];
            this.face = null;
            this.irises = new IrisRecord[2];
        }

        /**
         * Get string representation for the cached biometrics.
         *
         * @return String format of biometric set.
         */
        @NonNull
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            // Output order is fingerprints by position, then face, then irises 0 and 1, with no
            // separator.
            for (FingerprintRecord fingerprint : fingerprints)
                if (fingerprint != null) sb.append(fingerprint.toString());
            if (face != null) sb.append(face.toString());
            if (irises[0] != null) sb.append(irises[0].toString());
            if (irises[1] != null) sb.append(irises[1].toString());
            return sb.toString();
        }
    }

    private static class MessageBlock {
        //  Request and response
        int id;
        int apiType;

        //  Multi part
        int flag;

        //  Biometric types
        int biometricType;
        int bioIndex;
        int imageIndex;

        //  Byte arrays
        public byte[] imageData;
        public byte[] templateData;

        //  DPI values
        int dpi;

        //  Return status and results
        BiometricDatabase.Status status;
        MatchItem verifyResult = new MatchItem();
        ArrayList<MatchItem> matchResults = new ArrayList<>(0);

        /**
         * Parse a single received Message into a MessageBlock.
         *
         * @return MessageBlock with entire parsed data object, or null if nothing to parse.
         */
        static MessageBlock parse(Message message) {
            // Returns null, not an empty block, for a missing message or bundle. handleMessage
            // then stops without touching the cache or callbacks.
            if (message == null) {
                Logger.d("DatabaseManager.MessageBlock", "parse(): NULL Message");
                return null;
            }
            Bundle bundle = message.getData();
            if (bundle == null) {
                Logger.d("DatabaseManager.MessageBlock", "parse(): NULL Message.Bundle");
                return null;
            }

            // Missing keys read as 0 (getInt) or null (getByteArray). A reply without BIO_INDEX
            // lands at position 0, and one without images stores a null image and template.
            MessageBlock block = new MessageBlock();
            //  Get API type
            block.apiType = message.what;
            //  Get Flag
            block.flag = bundle.getInt("FLAG");
            //  Get status
            block.status = BiometricDatabase.Status.valueOf(bundle.getInt("STATUS"));
            //  Get ID
            block.id = bundle.getInt("ID");
            //  Get biometric type data
            block.biometricType = bundle.getInt("BIOMETRIC_TYPE");

            //  Get biometric position
            block.bioIndex = bundle.getInt("BIO_INDEX");

            //  Get imageIndex
            block.imageIndex = bundle.getInt("IMAGE_INDEX");

            //  Get image data
            block.imageData = bundle.getByteArray("IMAGE_DATA");

            //  Get template data
            block.templateData = bundle.getByteArray("TEMPLATE_DATA");

            //  Get dpi value
            block.dpi = bundle.getInt("DPI");

            //  403 is verify, 404 is match
            if (Database.VERIFY == block.apiType) {
                // MATCH_SCORE is read only for verify (403) and match (404). Other replies keep
                // the default empty MatchItem and empty list.
                block.verifyResult = MatchItem.parse(bundle.getString("MATCH_SCORE"));
            } else if (Database.MATCH == block.apiType) {
                block.matchResults = MatchItem.parseArray(
                        bundle.getString("MATCH_SCORE")
                );
            }

            return block;
        }

        /**
         * Null blocks are ignored, and byte arrays are logged by length only.
         */
        static void logBlock(MessageBlock block) {
            if (block == null) return;
            String info = String.format(Locale.ENGLISH,
                                        "{ Status: %s, API Type: %d, Flag: %d, ID: %d," +
                                        " Bio Type: %d, Finger Pos: %d, Image Index: %d, DPI: %d," +
                                        " Image Length: %d, Template Length: %d }",
                                        block.status.name(), block.apiType, block.flag, block.id,
                                        block.biometricType, block.bioIndex, block.imageIndex,
                                        block.dpi,
                                        block.imageData != null ? block.imageData.length : 0,
                                        block.templateData != null ? block.templateData.length : 0
            );
            Logger.d("DatabaseManager", "\n" + info);
        }
    }

    //  Save reference to the manager used to reach the service.
    DatabaseManager(BiometricsManager service) {
        this.service = service;
    }

    //  Database operation codes range from 400 (enroll) to 405 (delete).
    static boolean isDatabaseOpCode(int opcode) {
        // Bounds are inclusive: 400 enroll, 402 read, 403 verify, 404 match, 405 delete; 401 is
        // also accepted.
        return opcode >= Database.ENROLL && opcode <= Database.DELETE;
    }

    private void invokeEnrollCallback() {
        if (enrollCallback != null) {
            enrollCallback.onEnroll(block.status, block.id);
        }
    }

    /**
     * The cache arrays are passed by reference. The next first or only reply block gives the cache
     * new arrays, so a caller keeping these still has its entries.
     */
    private void invokeReadCallback() {
        if (readCallback != null) {
            readCallback.onRead(
                    block.status,
                    records.fingerprints,
                    records.face,
                    records.irises
            );
        }
    }

    private void invokeMatchCallback() {
        if (matchCallback != null) {
            matchCallback.onMatch(block.status, block.matchResults);
        }
    }

    private void invokeVerifyCallback() {
        if (verifyCallback != null) {
            verifyCallback.onVerify(block.status, block.verifyResult);
        }
    }

    private void invokeDeleteCallback() {
        if (deleteCallback != null) {
            deleteCallback.onDelete(block.status);
        }
    }

    /**
     * Send bundle(s) to the service to initiate a database operation.
     *
     * @param apiType Database operation to execute
     * @param bundles Biometric data bundles object
     */
    @SuppressWarnings("SameParameterValue")
    private void sendBundles(int apiType, List<Bundle> bundles) {
        // One Message is reused for every part. setData replaces its bundle before each send, so
        // parts go out one at a time in list order.
        Message reqMsg = Message.obtain(null, apiType, 0, 0);

        int count = bundles.size();
        for (int i = 0; i < count; i++) {
            Bundle bundle = bundles.get(i);
            // FLAG tells the receiver where a part sits: 2 only, 0 first, 3 middle, 1 last. For
            // three bundles the flags are 0, 3, 1, and handleMessage reads the same codes on
            // replies. An empty list sends nothing, so callers check for data first.
            if (1 == count) {
                //  Handle case where this is the only message block in the series
                bundle.putInt("FLAG", Database.MSG_START_END);
            } else if (i == 0) {
                //  Handle case where this is the first of multiple Message blocks in the series
                bundle.putInt("FLAG", Database.MSG_START);
            } else if (i == count - 1) {
                //  Handle case where this is the last of multiple Message blocks in the series
                bundle.putInt("FLAG", Database.MSG_END);
            } else {
                //  Handle case where this is not first or last of multiple Message blocks
                bundle.putInt("FLAG", Database.MSG_MIDDLE);
            }
            reqMsg.setData(bundle);
            service.sendMessageToService(reqMsg);

            //  Need to wait some time before sending again.
            try {
                // The 20 ms pause spaces the parts out, so n parts block the calling thread for at
                // least n × 20 ms. An interrupt only cuts this pause short and is not re-raised;
                // sending continues.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Convert a set of FingerprintRecords into bundles. This will convert all non-null finger
     * records, for all fingers and images.
     *
     * @param records Reference to set of fingerprint records
     * @return Fingerprint bundles list
     */
    private @NonNull
    List<Bundle> fingerprintsToBundles(@NonNull FingerprintRecord[] records) {
        // Match searches without a record, so these overloads send ID -1.
        return fingerprintsToBundles(-1, records);
    }

    /**
     * Convert FaceRecord into bundles. This will convert all non-empty images.
     *
     * @param record Reference to face biometric record
     * @return Face bundle(s) list
     */
    private @NonNull
    List<Bundle> faceToBundles(@NonNull FaceRecord record) {
        return faceToBundles(-1, record);
    }

    /**
     * Convert a set of IrisRecords into bundles. This will convert all non-null iris
     * records, for all iris and images.
     *
     * @param records Reference to set of iris records
     * @return Iris bundles list
     */
    private @NonNull
    List<Bundle> irisesToBundles(@NonNull IrisRecord[] records) {
        return irisesToBundles(-1, records);
    }

    /**
     * Convert a set of Fingerprint records into a set of bundles.
     *
     * @param id      Record ID
     * @param records Set of fingerprint records
     * @return Set of bundles
     */
    private @NonNull
    List<Bundle> fingerprintsToBundles(int id, @NonNull FingerprintRecord[] records) {
        // An empty array gives an empty list, and null entries are skipped. Each non-empty image
        // becomes its own bundle, so one finger with two images yields two bundles.
        if (records.length == 0) return new ArrayList<>(0);
        List<Bundle> cards = new ArrayList<>();
        for (FingerprintRecord record : records) {
            if (record == null) continue;
            for (int i = ImageIndex.ONE.getValue(); i < ImageIndex.TOTAL.getValue(); i++) {
                byte[] image = record.getImage(ImageIndex.valueOf(i));
                // getImage must return a non-null array here; an empty one marks an unused slot
                // and is skipped. The loop runs from ImageIndex.ONE up to, but not including,
                // TOTAL.
                if (image.length == 0) continue;

                Bundle bundle = new Bundle();
                bundle.putInt("ID", id);
                bundle.putInt("BIOMETRIC_TYPE",
                              Database.FINGERPRINT
                );
                bundle.putInt("BIO_INDEX", record.getPosition().getValue());
                bundle.putInt("IMAGE_INDEX", i);
                bundle.putByteArray("IMAGE_DATA", image);
                bundle.putInt("DPI", record.getImageDPI(ImageIndex.valueOf(i)));
                cards.add(bundle);
            }
        }
        return cards;
    }

    /**
     * Convert a FaceRecord into a set of bundles.
     *
     * @param id     Record ID
     * @param record Face record
     * @return Set of bundles
     */
    private @NonNull
    List<Bundle> faceToBundles(int id, @NonNull FaceRecord record) {
        List<Bundle> cards = new ArrayList<>();
        for (int i = ImageIndex.ONE.getValue(); i < ImageIndex.TOTAL.getValue(); i++) {
            // Face bundles carry no BIO_INDEX or DPI.
            byte[] image = record.getImage(ImageIndex.valueOf(i));
            if (image.length == 0) continue;

            Bundle bundle = new Bundle();
            bundle.putInt("ID", id);
            bundle.putInt("BIOMETRIC_TYPE", Database.FACE);
            bundle.putInt("IMAGE_INDEX", i);
            bundle.putByteArray("IMAGE_DATA", image);
            cards.add(bundle);
        }
        return cards;
    }

    /**
     * Convert a set of Iris records into a set of bundles.
     *
     * @param id      Record ID
     * @param records Set of iris records
     * @return Set of bundles
     */
    private @NonNull
    List<Bundle> irisesToBundles(int id, @NonNull IrisRecord[] records) {
        if (records.length == 0) return new ArrayList<>(0);
        List<Bundle> cards = new ArrayList<>();
        for (IrisRecord record : records) {
            if (record == null) continue;
            for (int i = ImageIndex.ONE.getValue(); i < ImageIndex.TOTAL.getValue(); i++) {
                byte[] image = record.getImage(ImageIndex.valueOf(i));
                if (image.length == 0) continue;

                Bundle bundle = new Bundle();
                bundle.putInt("ID", id);
                bundle.putInt("BIOMETRIC_TYPE", Database.IRIS);
                // Iris bundles carry no DPI, unlike fingerprint bundles.
                bundle.putInt("BIO_INDEX", record.getPosition().getValue());
                bundle.putInt("IMAGE_INDEX", i);
                bundle.putByteArray("IMAGE_DATA", image);
                cards.add(bundle);
            }
        }
        return cards;
    }

    /**
     * Store MessageBlock to appropriate RecordSet entry using ID and biometric type index key.
     * Cache a single message block
     *
     * @param block Single capture block
     */
    private void storeBlockRecords(@NonNull MessageBlock block) {
        // Only a first (0) or single (2) block clears the cache. Middle (3) and last (1) blocks
        // add to what earlier blocks of the same reply stored, so a reply spread over several
        // messages ends up in one RecordSet.
        if (block.flag == Database.MSG_START || Database.MSG_START_END == block.flag
        ) {
            //  Clear cache, but only if marked as first or only message block
            records.clear();
        }

        // bioIndex is used directly as an array index: fingerprints accept 0..9 and irises 0..1,
        // and any other value throws ArrayIndexOutOfBoundsException. Type codes 0 fingerprint, 1
        // face, 2 iris match those written by the *ToBundles methods.
        if (block.biometricType == Database.FINGERPRINT) {
            //  Create new record if none exists
            if (records.fingerprints[block.bioIndex] == null) {
                // The GUID joins record ID, a type tag and position. For example, ID 7 at position
                // 3 gives "7-FP3". Irises use "-IR" and the face always "-FA0".
                records.fingerprints[block.bioIndex] =
                        new FingerprintRecord(FingerprintRecord.Position.valueOf(block.bioIndex));
            }
            //  Store that block data to appropriate record
            records.fingerprints[block.bioIndex].setGUID(block.id + "-FP" + block.bioIndex);
            records.fingerprints[block.bioIndex].setImage(
                    ImageIndex.valueOf(block.imageIndex),
                    block.imageData
            );
            records.fingerprints[block.bioIndex].setTemplate(
                    ImageIndex.valueOf(block.imageIndex),
                    block.templateData
            );
            records.fingerprints[block.bioIndex].setDPI(
                    ImageIndex.valueOf(block.imageIndex),
                    block.dpi
            );
        } else if (Database.FACE == block.biometricType) {
            //  Create new record if none exists
            if (records.face == null) records.face = new FaceRecord();
            //  Store that block data to appropriate record.
            records.face.setGUID(block.id + "-FA0");
            records.face.setImage(ImageIndex.valueOf(block.imageIndex), block.imageData);
            records.face.setTemplate(ImageIndex.valueOf(block.imageIndex), block.templateData);
        } else if (Database.IRIS == block.biometricType) {
            //  Create new record if none exists
            if (records.irises[block.bioIndex] == null) {
                records.irises[block.bioIndex] =
                        new IrisRecord(IrisRecord.Position.valueOf(block.bioIndex));
            }
            //  Store that block data to appropriate record
            records.irises[block.bioIndex].setGUID(block.id + "-IR" + block.bioIndex);
            records.irises[block.bioIndex].setImage(
                    ImageIndex.valueOf(block.imageIndex),
                    block.imageData
            );
            records.irises[block.bioIndex].setTemplate(
                    ImageIndex.valueOf(block.imageIndex),
                    block.templateData
            );
        }
    }

    /**
     * Handle incoming replies from the service - call this method
     * when asynchronous reply is received in handleMessage() callback
     *
     * @param message Reply Message object received from the service
     */
    void handleMessage(Message message) {
        if (message == null) return;
        //  Try to parse received message
        block = MessageBlock.parse(message);
        if (block == null) {
            Logger.w("DatabaseManager", "handleMessage(): No MessageBlock parsed, exiting.");
            return;
        }
        //  Save received data.
        storeBlockRecords(block);

        MessageBlock.logBlock(block);

        //  Invoke the callback only once the last (or only) block has arrived
        if (Database.MSG_START_END == block.flag ||
                Database.MSG_END == block.flag) {
            Logger.d("DatabaseManager", "handleMessage(): Got END flag, will perform some operation.");
            if (Database.ENROLL == block.apiType) {
                invokeEnrollCallback();
            } else if (Database.READ == block.apiType) {
                invokeReadCallback();
            } else if (Database.MATCH == block.apiType) {
                invokeMatchCallback();
            } else if (Database.VERIFY == block.apiType) {
                invokeVerifyCallback();
            } else if (Database.DELETE == block.apiType) {
                invokeDeleteCallback();
            }
        }
    }

    void enroll(int id,
                 FingerprintRecord[] fingerRecords,
                 FaceRecord faceRecord,
                 IrisRecord[] irisRecords,
                 BiometricDatabase.OnEnrollCallback callback) {
        List<Bundle> bundles = new ArrayList<>(0);
        if (fingerRecords != null) bundles.addAll(fingerprintsToBundles(id, fingerRecords));
        if (faceRecord != null) bundles.addAll(faceToBundles(id, faceRecord));
        if (irisRecords != null) bundles.addAll(irisesToBundles(id, irisRecords));

        // Nothing is sent when no record has an image. The caller is told ERR_NO_DATA with ID -1
        // at once, and the stored enrollCallback is left unchanged.
        if (bundles.size() == 0) {
            Logger.d("DatabaseManager", "enroll(): No biometric data to enroll.");
            if (callback != null) {
                callback.onEnroll(BiometricDatabase.Status.ERR_NO_DATA, -1);
            }
            return;
        }

        // Set before sending so the reply dispatch finds it.
        enrollCallback = callback;
        Logger.d("DatabaseManager", "enroll(): Invoking enroll operation to Service.");
        sendBundles(Database.ENROLL, bundles);
    }

    void read(int id, BiometricDatabase.OnReadCallback callback) {
        // Negative IDs fail at once without reaching the service. The caller gets empty arrays
        // sized like the cache (10 fingers, 2 irises) and an empty FaceRecord rather than nulls.
        if (id < 0) {
            if (callback != null) {
                callback.onRead(
                        BiometricDatabase.Status.ERR_RECORD_NOT_FOUND,
                        new FingerprintRecord[10],
                        new FaceRecord(),
                        new IrisRecord[2]
                );
            }
            return;
        }

        Logger.d("DatabaseManager", "read(): Invoking read operation to Service!");
        readCallback = callback;

        //  Create and send message object to the service
        Message reqMsg = Message.obtain(null, Database.READ, 0, 0);
        Bundle bundle = new Bundle();
        // A read request is a single part, hence FLAG 2.
        bundle.putInt("FLAG", Database.MSG_START_END);
        bundle.putInt("ID", id);
        reqMsg.setData(bundle);
        service.sendMessageToService(reqMsg);
    }

    void verify(int id,
                 FingerprintRecord[] fingerprints,
                 FaceRecord face,
                 IrisRecord[] irises,
                 BiometricDatabase.OnVerifyCallback callback) {
        List<Bundle> bundles = new ArrayList<>(0);
        if (fingerprints != null) bundles.addAll(fingerprintsToBundles(id, fingerprints));
        if (face != null) bundles.addAll(faceToBundles(id, face));
        if (irises != null) bundles.addAll(irisesToBundles(id, irises));

        // With no data, verify reports NO_MATCH with an empty MatchItem instead of calling the
        // service.
        if (bundles.size() == 0) {
            Logger.d("DatabaseManager", "verify(): No biometric data to verify ID against.");
            if (callback != null) callback.onVerify(BiometricDatabase.Status.NO_MATCH, new MatchItem());
            return;
        }

        verifyCallback = callback;
        Logger.d("DatabaseManager", "verify(): Invoking verify operation to Service.");
        sendBundles(Database.VERIFY, bundles);
    }

    void match(FingerprintRecord[] fingerRecords,
                FaceRecord faceRecord,
                IrisRecord[] irisRecords,
                BiometricDatabase.OnMatchCallback callback) {
        List<Bundle> bundles = new ArrayList<>(0);
        if (fingerRecords != null) bundles.addAll(fingerprintsToBundles(fingerRecords));
        if (faceRecord != null) bundles.addAll(faceToBundles(faceRecord));
        if (irisRecords != null) bundles.addAll(irisesToBundles(irisRecords));

        // Here the caller gets NO_MATCH and a null list, unlike the empty list a parsed match
        // reply carries by default.
        if (bundles.size() == 0) {
            Logger.d("DatabaseManager", "match(): No biometric data to match against.");
            if (callback != null) callback.onMatch(BiometricDatabase.Status.NO_MATCH, null);
            return;
        }

        matchCallback = callback;
        Logger.d("DatabaseManager", "match(): Invoking match operation to Service.");
        sendBundles(Database.MATCH, bundles);
    }

    void delete(int id, BiometricDatabase.OnDeleteCallback callback) {
        // As in read, a negative ID fails at once with ERR_RECORD_NOT_FOUND and nothing is sent.
        if (id < 0) {
            if (callback != null) callback.onDelete(BiometricDatabase.Status.ERR_RECORD_NOT_FOUND);
            return;
        }

        deleteCallback = callback;

        //  Create and send message object to the service
        Message reqMsg = Message.obtain(null, Database.DELETE, 0, 0);

        Bundle bundle = new Bundle();
        bundle.putInt("FLAG", Database.MSG_START_END);
        bundle.putInt("ID", id);
        reqMsg.setData(bundle);

        service.sendMessageToService(reqMsg);
    }

}
