/*
 * Turns NFC reader mode on while the screen is in the foreground. When a card is found it talks to
 * it over ISO-DEP: it selects the application, reads the application information record and ticket
 * records 1 and 2, and checks each answer for status 90 00, which is then stripped.
 * NfcScannedPolygoCard turns the raw records into an ETicket, which toPolygoCard maps into a
 * PolygoCard, with the tag id in hex as its uid. The wrapped card goes to
 * PolygoCardDetailsActivity and this activity finishes. Devices without an NFC adapter go straight
 * to manual input, and a failed read only shows an error text while reader mode stays on for
 * another try.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.activities;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.Tariff;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.ETicket;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.NfcScannedPolygoCard;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Waits for the chip card at the phone, reads its application information and its two ticket
 * records over ISO-DEP, and opens the card details to save it. Without NFC the card is entered
 * by hand.
 */
public class NfcScanActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback {

    /**
     * Sent first in readCard, since the READ RECORD commands below address files by SFI within the
     * selected application.
     */
    private static final byte[] SELECT_APPLICATION = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07,
            (byte) 0xD2, 0x76, 0x00, 0x01, 0x35, 0x4B, 0x41, 0x00};
    // READ RECORD 1 of the application information file (SFI 1)
    private static final byte[] READ_APPLICATION_INFO = {0x00, (byte) 0xB2, 0x01, 0x0C, 0x00};
    // READ RECORD n of the ticket file (SFI 2), n set before sending
    private static final byte[] READ_TICKET_RECORD = {0x00, (byte) 0xB2, 0x00, 0x14, 0x00};
    /**
     * Records 1 up to this number are read into byte 2 of READ_TICKET_RECORD. Each one must answer
     * 90 00, or the whole scan fails.
     */
    private static final int TICKET_RECORDS = 2;

    /**
     * Null on devices without NFC, and then every reader call is skipped.
     */
    private NfcAdapter nfcAdapter;
    private TextView scanInfo;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, NfcScanActivity.class);
    }

    /**
     * Upper-case hex, two digits a byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask turns the signed byte into 0 to 255, so (byte) 0xFF prints "FF" and not
            // "FFFFFFFF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_scan);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        toolbar.setTitle(R.string.deposit_ticket);
        setSupportActionBar(toolbar);
        scanInfo = findViewById(R.id.nfc_scan_info);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            startActivity(PolygoCardManualInputActivity.getStartIntent(this, null));
            // Finishing here keeps this screen, which cannot scan, from staying under the manual
            // input.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // Chosen on each resume, so the text updates when the user comes back after turning
            // NFC on.
            scanInfo.setText(nfcAdapter.isEnabled() ? R.string.nfc_scan_hold_card : R.string.nfc_scan_disabled);
            // SKIP_NDEF_CHECK stops the platform from probing for NDEF first, since the card is
            // read only with raw commands.
            nfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A
                    | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Reader mode belongs to the foreground activity, so it is turned off while paused.
            nfcAdapter.disableReaderMode(this);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's back arrow acts like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Called by the reader mode on its own thread; the result is shown on the main thread.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        PolygoCardWrapper card;
        try {
            card = readCard(tag);
        } catch (IOException | RuntimeException e) {
            runOnUiThread(() -> scanInfo.setText(R.string.nfc_scan_error));
            return;
        }
        runOnUiThread(() -> {
            Bundle extras = new Bundle();
            extras.putParcelable(PolygoCardDetailsActivity.POLYGO_CARD_EXTRA, card);
            extras.putBoolean(PolygoCardDetailsActivity.IS_EDIT_EXTRA, false);
            startActivity(PolygoCardDetailsActivity.getStartIntent(this, extras));
            // The starting activity gets RESULT_OK, and finishing after the details start means
            // back does not return to the scanner.
            setResult(RESULT_OK);
            finish();
        });
    }

    private PolygoCardWrapper readCard(Tag tag) throws IOException {
        IsoDep isoDep = IsoDep.get(tag);
        // Tags without ISO-DEP become an IOException, so the caller shows the same error text.
        if (isoDep == null) {
            throw new IOException("no ISO-DEP card");
        }
        isoDep.connect();
        // The finally block closes the connection on every path, including an error status that
        // throws.
        try {
            send(isoDep, SELECT_APPLICATION);
            byte[] applicationInfo = send(isoDep, READ_APPLICATION_INFO);
            ArrayList<byte[]> ticketData = new ArrayList<>();
            for (int record = 1; record <= TICKET_RECORDS; record++) {
                /**
                 * Each command is built from a copy, so the static template keeps record byte 0.
                 */
                byte[] command = READ_TICKET_RECORD.clone();
                /**
                 * Example: record 2 gives the command 00 B2 02 14 00.
                 */
                command[2] = (byte) record;
                ticketData.add(send(isoDep, command));
            }
            NfcScannedPolygoCard scanned = new NfcScannedPolygoCard(applicationInfo, ticketData);
            // The tag id in hex, e.g. bytes {0x04, (byte) 0xA1} as "04A1", becomes the card's uid.
            return new PolygoCardWrapper(toPolygoCard(byteArrayToHexString(tag.getId()), scanned.getETicket()), false, true);
        } finally {
            isoDep.close();
        }
    }

    /**
     * Sends one command; the answer must end in status 90 00, which is cut off.
     */
    private static byte[] send(IsoDep isoDep, byte[] command) throws IOException {
        byte[] response = isoDep.transceive(command);
        int n = response.length;
        // An answer shorter than two bytes also fails. For example, {0x12, 0x90, 0x00} returns
        // {0x12}, while {0x6A, 0x82} throws "card answered 6A82".
        if (n < 2 || response[n - 2] != (byte) 0x90 || response[n - 1] != 0x00) {
            throw new IOException("card answered " + byteArrayToHexString(response));
        }
        return Arrays.copyOf(response, n - 2);
    }

    private static PolygoCard toPolygoCard(String uid, ETicket eTicket) {
        // Locale.GERMANY makes the date text the same whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(PolygoCard.DATE_FORMAT, Locale.GERMANY);
        // When fromValue gives null, -1 is passed in place of the name resource, and the raw
        // tariff id is still kept.
        Tariff tariff = Tariff.fromValue(eTicket.getTariffId());
        return new PolygoCard(uid, String.valueOf(eTicket.getOrderId()), null, null, null, null,
                format.format(eTicket.getStartDate()), format.format(eTicket.getEndDate()),
                eTicket.getZoneIds(), tariff == null ? -1 : tariff.getNameResource(), eTicket.getTariffId());
    }
}
