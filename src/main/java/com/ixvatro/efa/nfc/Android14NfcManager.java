/*
 * Turns the shared trip response into an NFC message to push to another device, and on the
 * receiving side reads a discovered NDEF message back into a global value. Outgoing text comes
 * from the global value TripResponse and incoming text is stored as BeamedTripResponse. Both
 * directions convert text with the character encoding that init reads from the active profile's
 * configuration. init must run first, because it sets the activity and the encoding the other
 * methods use.
 */
package com.ixvatro.efa.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Parcelable;
import android.util.Log;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;

import java.nio.charset.Charset;

public class Android14NfcManager extends AbstractNfcManager implements NfcAdapter.CreateNdefMessageCallback  {
    private NfcAdapter nfc=null;
    private Activity activity=null;
    private String encoding=null;


    /**
     * Returns null when no trip response is stored, so no record is built; otherwise wraps the
     * payload as a MIME media record with an empty id.
     */
    public NdefRecord createMimeRecord(String mimeType, byte[] payload) {
        String tripReponse=(String)GlobalDataManager.getInstance().getGlobalValue("TripResponse");
        if (tripReponse==null) return null;
        byte[] mimeBytes=null;
        try {
            mimeBytes = mimeType.getBytes(Charset.forName(encoding));
        }
        catch (Exception ex)
        {
            // Reached when the configured encoding is absent or unknown; the type is then encoded
            // as UTF-8.
            mimeBytes = mimeType.getBytes(Charset.forName("utf8"));

        }
        NdefRecord record
                = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                mimeBytes, new byte[0], payload);
        return record;
    }

    /**
     * Runs when the adapter asks for a message to push, and a null result pushes nothing. The MIME
     * type is application/ followed by the app's package name, and any failure is printed and
     * yields null.
     */
    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        NdefMessage message=null;
        try {
            String tripReponse = (String)GlobalDataManager.getInstance().getGlobalValue("TripResponse");
            if (tripReponse!=null)
            {
                byte[] payload=null;
                try {
                  payload = tripReponse.getBytes(encoding);
                }catch(Exception ex)
                {
                  // Uses the platform default charset if the encoding is missing or unsupported.
                  payload = tripReponse.getBytes();
                }
                NdefRecord record=this.createMimeRecord("application/"+activity.getApplication().getPackageName(),payload);
                message = new NdefMessage(
                        new NdefRecord[] { record });
            }
        }
        catch(Exception ex)
        {
           ex.printStackTrace();
        }
        return message;
    }

    private void handleIncomingNfcIntent(Intent intent)
    {
        try {
            Log.d("NFC","Incoming NFC intent");
            // Only the first record of the first message is read; any failure, such as an intent
            // with no messages, is printed and nothing is stored.
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage msg = (NdefMessage) rawMsgs[0];
            NdefRecord[] records=msg.getRecords();
            NdefRecord rec=records[0];
            byte[] payload=rec.getPayload();
            String tripResponse  =  null;
            try {
                tripResponse =  new String(payload,encoding);
            }catch(Exception ex)
            {
                tripResponse=new String(payload);
            }
            GlobalDataManager.getInstance().saveGlobalValue("BeamedTripResponse",tripResponse);
         }
         catch(Exception ex)
         {
             ex.printStackTrace();
         }

    }
    @Override
    public void init(Activity activity) {
        this.activity=activity;
        this.nfc = NfcAdapter.getDefaultAdapter(activity);
        String efaKey=ProfileManager.getInstance().getActiveEfaKey();
        encoding=AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
    }

    @Override
    public boolean processIncoming(Intent intent) {
        // Only NDEF-discovered intents are consumed, and true tells the caller that the intent was
        // handled.
        if ((intent.getAction()!=null) && (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED))) {
            this.handleIncomingNfcIntent(intent);
            return true;
        }
        return false;
    }

    @Override
    public boolean isNfcSupported()
    {
        return true;
    }
}
