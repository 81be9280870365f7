/*
 * Runs the card, eKTP, MRZ, ePassport and ICAO reader jobs of BiometricsManager against a
 * ServiceHost, with the test class itself registered as every listener. Each callback appends its
 * name and arguments to calls, and take waits for the first entry with a given name and removes
 * it, so a test consumes callbacks in the order it expects regardless of which others arrive in
 * between. The apdu and response helpers build commands and join reply data with the status word,
 * so replies can be compared as one byte array. Tests that pass setting keys to manager get a host
 * whose settings lack them, which makes the card and document absent.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.*;

import com.zalrafen.biometrics.Biometrics.CloseReasonCode;
import com.zalrafen.biometrics.Biometrics.ResultCode;
import com.zalrafen.icao.ICAODocumentData;
import com.zalrafen.icao.ICAOReadIntermediateCode;
import com.zalrafen.service.ServiceHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The card, eKTP, MRZ, ePassport and ICAO jobs of BiometricsManager bound to the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest implements Biometrics.CardReaderStatusListener, Biometrics.OnCardStatusListener,
        Biometrics.OnCardCommandListener, Biometrics.OnEktpCardReadListener, Biometrics.MRZStatusListener,
        Biometrics.OnMRZDocumentStatusListener, Biometrics.OnMRZReaderListener,
        Biometrics.EPassportReaderStatusListener, Biometrics.OnEPassportCommandListener,
        Biometrics.OnEPassportStatusListener, Biometrics.ICAODocumentReadListener {

    /**
     * The 16 ASCII digits the card returns for a read binary command (INS 0xB0).
     */
    private static final byte[] NIK = "3171234567890123".getBytes(StandardCharsets.US_ASCII);

    /**
     * Status word 90 00, the ISO 7816 success code, appended after reply data in the expected
     * arrays.
     */
    private static final byte[] OK_SW = {(byte) 0x90, 0};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The callbacks seen and not yet taken: each its name, then its arguments. */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();

    /** A manager bound to the stand-in; with keys given, to a user's settings file lacking them. */
    private BiometricsManager manager(String... removed) throws Exception {
        // With no keys a default host is used; otherwise ServiceHost.with writes settings into the
        // temporary folder minus the given keys.
        return (removed.length > 0 ? ServiceHost.with(tmp.getRoot(), removed) : new ServiceHost()).initialized();
    }

    /** Waits for the first callback of that name and takes it; returns name and arguments. */
    private Object[] take(String name) {
        // find is called again after the wait because the entry only exists once the callback has
        // fired.
        ServiceHost.idleUntil(() -> find(name) != null);
        Object[] call = find(name);
        // Removing the entry makes the next take of the same name wait for a later callback
        // instead of matching this one again.
        calls.remove(call);
        return call;
    }

    private Object[] find(String name) {
        return calls.stream().filter(c -> c[0].equals(name)).findFirst().orElse(null);
    }

    /**
     * Builds an APDU with CLA, P1 and P2 all zero; with no data bytes the data field is null
     * rather than an empty array.
     */
    private static ApduCommand apdu(int ins, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return new ApduCommand((byte) 0, (byte) ins, (byte) 0, (byte) 0, data.length > 0 ? bytes : null, 0);
    }

    private static byte[] response(CardCommandResponse r) {
        // Copies the data into an array two bytes longer and puts sw1 and sw2 at the end; the 16
        // byte NIK read gives 18 bytes ending 90 00.
        byte[] all = Arrays.copyOf(r.data, r.data.length + 2);
        all[r.data.length] = r.sw1;
        all[r.data.length + 1] = r.sw2;
        return all;
    }

    @Test
    public void cardReaderReportsTheCardAndItAnswersApdus() throws Exception {
        BiometricsManager m = manager();
        m.registerCardStatusListener(this);
        m.cardOpenCommand(this);
        assertEquals(ResultCode.OK, take("cardOpen")[1]);
        // The status listener reports the card's ATR and a change from status 0 to 1 once the
        // reader opens.
        assertArrayEquals(new Object[]{"cardStatus", "3B8F8001804F0CA000000306030001000000006A", 0, 1}, take("cardStatus"));

        // Selecting file 0101 succeeds with no data; the read binary that follows returns the NIK.
        m.cardCommand(apdu(0xA4, 0x01, 0x01), true, this);
        assertArrayEquals(new Object[]{"cardCommand", ResultCode.OK, (byte) 0x90, (byte) 0, new byte[0]}, take("cardCommand"));
        CardCommandResponse read = m.cardCommandSync(apdu(0xB0), true, 5000);
        assertEquals(ResultCode.OK, read.resultCode);
        byte[] nikAndSw = Arrays.copyOf(NIK, NIK.length + 2);
        System.arraycopy(OK_SW, 0, nikAndSw, NIK.length, 2);
        assertArrayEquals(nikAndSw, response(read));
        // An unknown file ID gives 6A82 (file not found) and an unsupported instruction gives
        // 6D00, with no data in either reply.
        assertArrayEquals(new byte[]{0x6A, (byte) 0x82}, response(m.cardCommandSync(apdu(0xA4, 0x99, 0x99), true, 5000)));
        assertArrayEquals(new byte[]{0x6D, 0}, response(m.cardCommandSync(apdu(0xCA), true, 5000)));

        assertTrue(m.cardConnectSync(5000));
        assertTrue(m.cardDisconnectSync(5000));
        m.cardCloseCommand();
        // Closing reports OK with the NORMAL reason.
        assertArrayEquals(new Object[]{"cardClosed", ResultCode.OK, CloseReasonCode.NORMAL}, take("cardClosed"));
    }

    @Test
    public void syncCardCallsFailAfterTheirTimeoutWhenNoReplyComes() throws Exception {
        ServiceHost host = new ServiceHost();
        BiometricsManager m = host.initialized();
        m.cardOpenCommand(this);
        take("cardOpen");
        assertTrue(m.cardConnectSync(5000));
        assertEquals(ResultCode.OK, m.cardCommandSync(apdu(0xB0), true, 5000).resultCode);
        // Destroying the service through the host's controller stops all replies, so the sync
        // calls below can only end by timing out.
        host.controller.destroy();

        // With no reply, connect returns false and a command returns FAIL once their 300 ms
        // timeouts pass.
        assertFalse(m.cardConnectSync(300));
        assertEquals(ResultCode.FAIL, m.cardCommandSync(apdu(0xB0), true, 300).resultCode);
    }

    @Test
    public void ektpReadRunsTheCommandOnTheCard() throws Exception {
        BiometricsManager m = manager();
        // Each eKTP read reports its status word as a hex string and the reply data: select gives
        // no data, read binary gives the NIK.
        m.ektpCardReadCommand(0xA4, new byte[]{1, 1}, this);
        assertArrayEquals(new Object[]{"ektp", ResultCode.OK, "9000", new byte[0]}, take("ektp"));
        m.ektpCardReadCommand(0xB0, null, this);
        assertArrayEquals(new Object[]{"ektp", ResultCode.OK, "9000", NIK}, take("ektp"));
        // Selecting a file the card lacks reports FAIL with 6A82 and empty data rather than null.
        m.ektpCardReadCommand(0xA4, new byte[]{0x3F, 0x01}, this);
        assertArrayEquals(new Object[]{"ektp", ResultCode.FAIL, "6A82", new byte[0]}, take("ektp"));
    }

    @Test
    public void mrzReaderReportsAndReadsTheDocument() throws Exception {
        BiometricsManager m = manager();
        m.registerMRZDocumentStatusListener(this);
        m.openMRZ(this);
        assertEquals(ResultCode.OK, take("mrzOpen")[1]);
        // The document status listener sees a change from 0 to 1 once the reader opens.
        assertArrayEquals(new Object[]{"mrzStatus", 0, 1}, take("mrzStatus"));

        m.readMRZ(this);
        Object[] read = take("mrzRead");
        // The two MRZ lines the default document carries, joined by a newline.
        String raw = "P<UTOSTANDIN<<ALEX<SAMPLE<<<<<<<<<<<<<<<<<<<\nSI00000170UTO8503150M3001019<<<<<<<<<<<<<<00";
        // Only the first five entries are compared exactly; the parsed text is checked by content
        // below.
        assertArrayEquals(new Object[]{"mrzRead", ResultCode.OK, "Read", raw.getBytes(StandardCharsets.US_ASCII), raw},
                Arrays.copyOf(read, 5));
        // The parsed text has one KEY=value line per field, in this order, with the name fillers
        // turned into spaces.
        assertTrue(((String) read[5]).contains("PRIMARY_ID=STANDIN\nSECONDARY_ID=ALEX SAMPLE\nDOCUMENT_NUMBER=SI0000017"));

        m.closeMRZ();
        assertArrayEquals(new Object[]{"mrzClose", ResultCode.OK, CloseReasonCode.NORMAL}, take("mrzClose"));
    }

    @Test
    public void ePassportReaderReportsTheChipAndItAnswersApdus() throws Exception {
        BiometricsManager m = manager();
        m.registerEPassportStatusListener(this);
        m.ePassportOpenCommand(this);
        assertEquals(ResultCode.OK, take("ePassportOpen")[1]);
        assertArrayEquals(new Object[]{"ePassportStatus", 0, 1}, take("ePassportStatus"));

        // Select by application identifier, whose reply status alone is checked.
        m.ePassportCommand(apdu(0xA4, 0xA0, 0, 0, 0x02, 0x47, 0x10, 0x01), true, this);
        assertEquals((byte) 0x90, take("ePassportCommand")[2]);
        // Select and read are sent back to back, so two replies arrive; the first take consumes
        // the select reply and the second holds the read data.
        m.ePassportCommand(apdu(0xA4, 0x01, 0x1E), true, this);
        m.ePassportCommand(apdu(0xB0), true, this);
        take("ePassportCommand");
        assertArrayEquals(new Object[]{"ePassportCommand", ResultCode.OK, (byte) 0x90, (byte) 0,
                new byte[]{0x60, 0x05, 0x5C, 0x03, 0x61, 0x75, 0x63}}, take("ePassportCommand"));

        m.ePassportCloseCommand();
        assertArrayEquals(new Object[]{"ePassportClosed", ResultCode.OK, CloseReasonCode.NORMAL}, take("ePassportClosed"));
    }

    @Test
    public void icaoReadReportsEachDataGroupOnceWithTheFingersTogether() throws Exception {
        // The date of birth, document number and expiry date match the default MRZ, so access
        // succeeds.
        manager().readICAODocument("850315", "SI0000017", "300101", this);
        List<Object> stages = new ArrayList<>();
        Object[] call;
        // Takes one callback per stage until DG12 arrives, requiring every stage to report OK;
        // each take blocks until the next callback comes.
        do {
            call = take("icao");
            assertEquals(ResultCode.OK, call[1]);
            stages.add(call[2]);
        } while (call[2] != ICAOReadIntermediateCode.DG12);
        // Each data group is reported once, in ascending order.
        assertEquals(Arrays.asList(ICAOReadIntermediateCode.DG1, ICAOReadIntermediateCode.DG2,
                ICAOReadIntermediateCode.DG3, ICAOReadIntermediateCode.DG7, ICAOReadIntermediateCode.DG11,
                ICAOReadIntermediateCode.DG12), stages);

        // The last callback carries the document data gathered over all the stages.
        ICAODocumentData data = (ICAODocumentData) call[4];
        assertEquals("SI0000017", data.DG1.getDocumentNumber());
        assertEquals("ALEX SAMPLE", data.DG1.getSecondaryIdentifier());
        assertEquals(240, data.DG2.getFaceImage().getWidth());
        // DG3 holds two fingers, the second reporting position 7 and a 200 pixel wide image.
        assertEquals(2, data.DG3.getFingers().size());
        assertEquals(7, data.DG3.getFingers().get(1).getPosition());
        assertEquals(200, data.DG3.getFingers().get(1).getBitmap().getWidth());
        assertEquals(160, data.DG7.getSignature().getWidth());
        assertEquals(Arrays.asList("ANYTOWN", "UTOPIA"), data.DG11.getPlaceOfBirth());
        assertEquals("UTOPIA PASSPORT OFFICE", data.DG12.getIssuingAuthority());
    }

    @Test
    public void wrongAccessKeyFailsWithTheHintAndReadsNothing() throws Exception {
        // The document number ends in 8 instead of the 7 in the MRZ, so the access key does not
        // match.
        manager().readICAODocument("850315", "SI0000018", "300101", this);
        Object[] fail = take("icao");
        assertEquals(ResultCode.FAIL, fail[1]);
        // The failure carries OTHER as its stage and a hint starting with Access denied.
        assertEquals(ICAOReadIntermediateCode.OTHER, fail[2]);
        assertTrue(((String) fail[3]).startsWith("Access denied"));
        // The data object is still passed, with DG1 empty.
        assertNull(((ICAODocumentData) fail[4]).DG1.getDocumentNumber());
    }

    @Test
    public void closedReadersFailAndDropTheirListeners() throws Exception {
        BiometricsManager m = manager();
        m.cardOpenCommand(this);
        m.openMRZ(this);
        // Each reader is closed once, producing one close callback each.
        m.cardCloseCommand();
        m.closeMRZ();
        take("cardClosed");
        take("mrzClose");
        // Closing a second time produces no callback, as the null finds below show.
        m.cardCloseCommand();
        m.closeMRZ();
        m.cardCommand(apdu(0xA4, 0x01, 0x01), true, this);
        m.readMRZ(this);
        assertEquals(ResultCode.FAIL, take("cardCommand")[1]);
        // Reading from a closed MRZ reader fails with the hint Reader closed and null data.
        assertArrayEquals(new Object[]{"mrzRead", ResultCode.FAIL, "Reader closed", null, null, null}, take("mrzRead"));
        assertNull(find("cardClosed"));
        assertNull(find("mrzClose"));
        // A sync connect on a closed card reader returns false instead of waiting for a reply.
        assertFalse(m.cardConnectSync(5000));
    }

    @Test
    public void userSettingsWithoutCardOrDocumentFail() throws Exception {
        // The settings file lacks the card ATR and the first MRZ line, so neither a card nor a
        // document is present.
        BiometricsManager m = manager("CARD_ATR", "DOCUMENT_MRZ_LINE1");
        m.registerCardStatusListener(this);
        m.registerMRZDocumentStatusListener(this);
        m.cardOpenCommand(this);
        m.openMRZ(this);
        m.cardCommand(apdu(0xA4, 0x01, 0x01), true, this);
        m.ektpCardReadCommand(0xA4, new byte[]{1, 1}, this);
        m.readMRZ(this);
        m.readICAODocument("850315", "SI0000017", "300101", this);
        assertEquals(ResultCode.FAIL, take("cardCommand")[1]);
        // eKTP reports the hint No card with null data, unlike the empty array a failed card
        // command gives.
        assertArrayEquals(new Object[]{"ektp", ResultCode.FAIL, "No card", null}, take("ektp"));
        assertEquals("No document", take("mrzRead")[2]);
        // The ICAO read fails with the hint No document on the reader.
        assertEquals("No document on the reader", take("icao")[3]);
        // With no card or document, opening the readers produces no status change.
        assertNull(find("cardStatus"));
        assertNull(find("mrzStatus"));
    }

    /**
     * Every listener method below records its name, then its arguments in order, which is the
     * layout the assertions index into.
     */
    @Override
    public void onCardReaderOpen(ResultCode resultCode) {
        calls.add(new Object[]{"cardOpen", resultCode});
    }

    @Override
    public void onCardReaderClosed(ResultCode resultCode, CloseReasonCode closeReasonCode) {
        calls.add(new Object[]{"cardClosed", resultCode, closeReasonCode});
    }

    @Override
    public void onCardStatusChange(String ATR, int previousStatus, int currentStatus) {
        calls.add(new Object[]{"cardStatus", ATR, previousStatus, currentStatus});
    }

    @Override
    public void onCardCommandComplete(ResultCode resultCode, byte sw1, byte sw2, byte[] data) {
        calls.add(new Object[]{"cardCommand", resultCode, sw1, sw2, data});
    }

    @Override
    public void OnEktpCardRead(ResultCode resultCode, String status, byte[] data) {
        calls.add(new Object[]{"ektp", resultCode, status, data});
    }

    @Override
    public void onMRZOpen(ResultCode resultCode) {
        calls.add(new Object[]{"mrzOpen", resultCode});
    }

    @Override
    public void onMRZClose(ResultCode resultCode, CloseReasonCode closeReasonCode) {
        calls.add(new Object[]{"mrzClose", resultCode, closeReasonCode});
    }

    @Override
    public void onMRZDocumentStatusChange(int previousStatus, int currentStatus) {
        calls.add(new Object[]{"mrzStatus", previousStatus, currentStatus});
    }

    @Override
    public void onMRZRead(ResultCode resultCode, String status, byte[] data, String rawData, String parsedData) {
        calls.add(new Object[]{"mrzRead", resultCode, status, data, rawData, parsedData});
    }

    @Override
    public void onEPassportReaderOpen(ResultCode resultCode) {
        calls.add(new Object[]{"ePassportOpen", resultCode});
    }

    @Override
    public void onEPassportReaderClosed(ResultCode resultCode, CloseReasonCode closeReasonCode) {
        calls.add(new Object[]{"ePassportClosed", resultCode, closeReasonCode});
    }

    @Override
    public void onEPassportCommandComplete(ResultCode resultCode, byte sw1, byte sw2, byte[] data) {
        calls.add(new Object[]{"ePassportCommand", resultCode, sw1, sw2, data});
    }

    @Override
    public void onEPassportCardStatusChange(int previousStatus, int currentStatus) {
        calls.add(new Object[]{"ePassportStatus", previousStatus, currentStatus});
    }

    /**
     * Records the stage as given, so the ICAO test can collect stages until DG12.
     */
    @Override
    public void onICAODocumentRead(ResultCode resultCode, ICAOReadIntermediateCode stage, String hint,
                                   ICAODocumentData documentData) {
        calls.add(new Object[]{"icao", resultCode, stage, hint, documentData});
    }
}
