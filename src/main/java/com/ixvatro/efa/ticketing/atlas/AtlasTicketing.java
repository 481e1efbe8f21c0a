/*
 * Buys tickets through a three-step HTTP exchange with a payment service and lists available
 * tickets through the shared loader. purchaseTicket posts a prepare request and parses its
 * key=value reply with parseResponse. When the reply holds a RedirectUrl, that URL is requested,
 * and then fireCaptureRequest posts a capture using the transaction id from the prepare reply. A
 * successful capture attaches an AtlasTicketExtension with the barcode, sets a one-day validity
 * window and hands the ticket to the callback. Purchased tickets are neither stored nor loaded.
 */
package com.ixvatro.efa.ticketing.atlas;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AtlasTicketing extends MobileTicketing {

    @Override
    public boolean supportsPurchasedTicketsManagement() {
        return true;
    }

    @Override
    public boolean userIsAuthenticated() {
        return true;
    }

    @Override
    public boolean genericAvailableTicketsPresent() {
        return false;
    }

    /**
     * No tables are registered, so this backend keeps nothing in the ticketing database.
     */
    @Override
    public void initStorageBackend(TicketingStorageManager manager) throws TicketingStorageException {
    }

    /**
     * Posts the capture for the transaction prepared earlier. map is the parsed prepare reply and
     * supplies TransactionID, and the same map, callback and ticket are reused on each retry.
     */
    private void fireCaptureRequest(final Map<String, String> map, final MobileTicketingCallback callback, final Ticket ticket) {
        final String transId = map.get("TransactionID");

        // The RequestID comes from elapsedRealtime, so every attempt, retries included, sends a
        // different id.
        final String captureUrl = "http://203.0.113.4:8182/MNOSimulator-1/otp?" +
                "RequestType=WapCapture&" +
                "Username=USERNAME_PLACEHOLDER&" +
                "Password=PASSWORD_PLACEHOLDER&" +
                "RequestID=" + SystemClock.elapsedRealtime() + "&" +
                "TransactionID=" + transId + "&" +
                "ServiceType=web&" +
                "ReplyPath=https://path/to/receive/report";

        HttpPostRequest r = new HttpPostRequest(captureUrl, "", new HttpListenerHelper() {
            @Override
            public void onAborted(HttpRequest request) {
                try {
                    Log.d("Atlas", "Capture#onAborted code:" + request.getReturnCode() + " " + request.getResponseAsString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseReceived(HttpRequest request) {
                try {
                    final String s = request.getResponseAsString();
                    Log.d("Atlas", "Capture#onResponseReceive " + request.getReturnCode() + " " + s);

                    Map<String, String> m = parseResponse(s);

                    if (m.containsKey("StatusCode")) {
                        final String status = m.get("StatusCode");

                        // Status 0 counts as success only when QrBase64 is present; without it the
                        // callback is never called.
                        if (status.equals("0")) {

                            if (m.containsKey("QrBase64")) {

                                Calendar cal = Calendar.getInstance();
                                AtlasTicketExtension extension = new AtlasTicketExtension();
                                // Reads QrUrl if it is present, otherwise the key spelled QrUlr.
                                // Both barcode values are URL-decoded as UTF-8 before they are
                                // stored.
                                extension.setBarcodeUrl(URLDecoder.decode(m.containsKey("QrUrl") ? m.get("QrUrl") : m.get("QrUlr"), "utf-8"));
                                extension.setBarcode(URLDecoder.decode(m.get("QrBase64"), "utf-8"));
                                ticket.setTicketExtension(extension);
                                // Purchase time and validity start are the same moment, and
                                // validTo is one calendar day later at the same clock time.
                                ticket.setPurchasedAt(cal.getTime());
                                ticket.setValidFrom(cal.getTime());
                                cal.add(Calendar.DATE, 1);
                                ticket.setValidTo(cal.getTime());

                                callback.ticketPurchased(ticket);
                            }

                        } else if (status.equals("154") || status.equals("155")) {

                            // retry the capture on status 154
                            if (!status.equals("155")) {
                                // On status 154 the thread that delivered this response sleeps one
                                // second, then posts the capture again, and this repeats for as
                                // long as 154 comes back. Status 155, like any other non-zero
                                // status, ends the attempt without calling the callback.
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                fireCaptureRequest(map, callback, ticket);
                            }
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        r.start();
    }

    /**
     * Turns a newline-separated key=value body into a map. Each line splits at its first '=', so
     * a=b=c gives key a and value b=c. Both sides are trimmed, lines without '=' are skipped, and
     * a repeated key keeps its last value.
     */
    Map<String, String> parseResponse(final String result) {
        Map<String, String> map = new HashMap<>();

        for (String line : result.split("\n")) {
            final int separatorIndex = line.indexOf("=");
            if (separatorIndex < 0) {
                continue;
            }
            String key = line.substring(0, separatorIndex);
            String value = line.substring(separatorIndex + 1, line.length());
            map.put(key.trim(), value.trim());
        }

        return map;
    }

    @Override
    public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback callback) {

        // The amount, currency, category and service fields are fixed in the URL, so nothing from
        // the ticket itself is sent with the prepare request.
        final String url = "http://203.0.113.4:8182/MNOSimulator-1/otp?" +
                "Username=USERNAME_PLACEHOLDER&" +
                "Password=PASSWORD_PLACEHOLDER&" +
                "Category=40&" +
                "Currency=EUROCENT&" +
                "Description=descriptionOfyouService&" +
                "GrossAmount=51&" +
                "PaymentType=wap&" +
                "ReplyPath=https://path/to/receive/report&" +
                "RequestID=" + SystemClock.elapsedRealtime() + "&" +
                "RequestType=PrepareWapRequest&" +
                "ServiceID=wap_de_otp_sk&" +
                "ServiceType=web&" +
                "purchaseItem=foo";

        HttpPostRequest r = new HttpPostRequest(url, "", new HttpListenerHelper() {
            @Override
            public void onAborted(HttpRequest request) {
                try {
                    Log.d("Atlas", "onAborted " + request.getResponseAsString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseReceived(HttpRequest request) {

                try {
                    final String s = request.getResponseAsString();
                    Log.d("Atlas", s);

                    final Map<String, String> m = parseResponse(s);

                    // Without a RedirectUrl the purchase stops here and the callback is never
                    // called.
                    if (m.containsKey("RedirectUrl")) {

                        HttpRequest.request(m.get("RedirectUrl"), false, new HttpListenerHelper() {
                            @Override
                            public void onAborted(HttpRequest request) {
                                try {
                                    Log.d("Atlas", "onAborted " + request.getResponseAsString());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onResponseReceived(final HttpRequest request) {
                                try {
                                    Log.d("Atlas", "Authentication#onResponseReceive " + request.getResponseAsString());

                                    // The capture is sent only after the redirect page has
                                    // answered; m still holds the TransactionID from the prepare
                                    // reply.
                                    fireCaptureRequest(m, callback, ticket);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        r.start();
    }

    @Override
    public void loadAvailableTickets(Trip trip, Context context, TicketingManager.AvailableTicketsSharedResult result) {

        AvailableTicketsLoader loader = new AvailableTicketsLoader();

        loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {

            @Override
            public void onTicketsLoadingFailed(Exception pException) {

            }

            @Override
            public void onTicketLoadingStarted() {

            }

            @Override
            public void onTicketsLoaded(List<Ticket> pTickets, String hint, AvailableTicketsLoader loader) {
                // all tickets are always assumed to be purchasable
                for (Ticket t : pTickets) {
                    t.setSelectedTicketingBackend(AtlasTicketing.this.getName());
                    t.setPurchasable(true);
                }

                // Each ticket has already been given this backend's name and marked purchasable.
                // The failure and start callbacks do nothing, so when loading fails no result is
                // added for this trip.
                result.addResult(trip, pTickets, true);
            }
        });

        loader.loadTickets(context, trip);
    }

    @Override
    public List<Ticket> getTickets(Context c) {
        return new ArrayList<>();
    }

    /**
     * No purchased tickets are kept, so both getTickets and this method hand back an empty list.
     */
    @Override
    public void loadPurchasedTickets(TicketingManager.PurchasedTicketsSharedResult result) throws MobileTicketingException {
        result.addResult(new ArrayList<Ticket>());
    }
}
