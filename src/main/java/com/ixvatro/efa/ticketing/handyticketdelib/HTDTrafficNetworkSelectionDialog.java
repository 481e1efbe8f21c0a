/*
 * Loads traffic networks from the semicolon-separated asset available_kvp_ids.csv and lets the
 * user pick one. Each line gives a net code, a numeric kvp and an optional numeric pv. The two
 * static loaders return the entries keyed by kvp or by net. show() reads the same file into the
 * instance list and displays a list dialog whose labels come from the I18n keys
 * "HandyTicketDE.TN.<net>". It stores the chosen kvp as an app preference and reports the choice,
 * or null on cancel, to the listener.
 */
package com.ixvatro.efa.ticketing.handyticketdelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTDTrafficNetworkSelectionDialog
{
    /**
     * Callback invoked when the traffic network selection dialog is closed
     */
    public interface SelectionDialogListener
    {
        /**
         * selectedTN is null when the user cancels instead of choosing an entry.
         */
        public void onDialogClosed(TrafficNetwork selectedTN);  // always called on UI Thread
    }

    private final SelectionDialogListener listener;
    /**
     * show() stores the selected network's kvp here as a decimal string, and readers parse it back
     * with Integer.parseInt.
     */
    public final static String KEY_USER_SELECTED_TRAFFIC_NETWORK = "Ticketing.HandyTicketDE.UserSelectedTrafficNetwork";
    private final Context context;
    /**
     * Filled by show() in file order, so dialog item i maps to element i; the click handler relies
     * on this.
     */
    private final List<TrafficNetwork> trafficNetworks = new ArrayList<TrafficNetwork>();

    public class TrafficNetwork
    {
        /**
         * First CSV column; also the suffix of the I18n label key.
         */
        public String net;
        /**
         * Second CSV column; it is the key of getAvailableTrafficNetworks and the value saved as
         * the user's selection.
         */
        public int kvp;
        /**
         * Third CSV column; it stays 0 when a line has only two fields.
         */
        public int pv;  // optional
    }

    public HTDTrafficNetworkSelectionDialog(Context context, SelectionDialogListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keyed by kvp, so of two lines with the same kvp the later one wins; if the asset cannot be
     * opened the map is returned empty.
     */
    public static Map<Integer, HTDTrafficNetworkSelectionDialog.TrafficNetwork> getAvailableTrafficNetworks(Context context)
    {
        final Map<Integer, HTDTrafficNetworkSelectionDialog.TrafficNetwork> map = new HashMap<Integer, HTDTrafficNetworkSelectionDialog.TrafficNetwork>();

        InputStream ticketDB = null;
        try
        {
            ticketDB = context.getAssets().open("available_kvp_ids.csv");
        }
        catch (IOException e)
        {
            e.printStackTrace();  // failed - really bad :-(
        }

        if(ticketDB != null)
        {
            List<String> lines = TextHelper.readByLine(ticketDB);
            for(String line : lines)
            {
                try
                {
                    // Example: "ABC;42;7" gives net "ABC", kvp 42 and pv 7, while "ABC;42" leaves
                    // pv at 0; lines with fewer than two fields are skipped.
                    String parts[] = line.split(";");
                    if(parts.length >= 2)
                    {
                        // TrafficNetwork is an inner class and needs an enclosing instance, so
                        // this static method creates a throwaway dialog with null context and
                        // listener to supply one.
                        HTDTrafficNetworkSelectionDialog.TrafficNetwork tm = (new HTDTrafficNetworkSelectionDialog(null, null)).new TrafficNetwork();
                        tm.net = parts[0];
                        tm.kvp = Integer.parseInt(parts[1]);
                        if(parts.length > 2)
                            tm.pv = Integer.parseInt(parts[2]);
                        map.put(tm.kvp, tm);
                    }
                }
                catch(Exception e)
                {
                    // A line whose numbers do not parse is dropped, and the remaining lines are
                    // still loaded.
                    e.printStackTrace();;
                }
            }
        }
        return map;
    }

    /**
     * This method is needed to load traffic network information from the assets
     */
    public static Map<String, HTDTrafficNetworkSelectionDialog.TrafficNetwork> getAvailableTrafficNetworksByNet(Context context)
    {
        // Same parsing as getAvailableTrafficNetworks, but keyed by net code; for a duplicate net
        // the later line replaces the earlier one.
        final Map<String, HTDTrafficNetworkSelectionDialog.TrafficNetwork> map = new HashMap<String, HTDTrafficNetworkSelectionDialog.TrafficNetwork>();

        InputStream ticketDB = null;
        try
        {
            ticketDB = context.getAssets().open("available_kvp_ids.csv");
        }
        catch (Exception e)
        {
            e.printStackTrace();  // failed - really bad :-(
        }

        if(ticketDB != null)
        {
            List<String> lines = com.ixvatro.common.util.TextHelper.readByLine(ticketDB);
            for(String line : lines)
            {
                try
                {
                    String parts[] = line.split(";");
                    if(parts.length >= 2)
                    {
                        HTDTrafficNetworkSelectionDialog.TrafficNetwork tm = (new HTDTrafficNetworkSelectionDialog(null, null)).new TrafficNetwork();
                        tm.net = parts[0];
                        tm.kvp = Integer.parseInt(parts[1]);
                        if(parts.length > 2)
                            tm.pv = Integer.parseInt(parts[2]);
                        map.put(tm.net, tm);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();;
                }
            }
        }
        return map;
    }

    public void show()
    {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // Cleared so that calling show() again rebuilds the list instead of appending to it.
        this.trafficNetworks.clear();
        alertDialog.setTitle(R.string.trafficNetwork);

        InputStream ticketDB = null;
        try
        {
            ticketDB = context.getAssets().open("available_kvp_ids.csv");
        }
        catch (IOException e)
        {
            e.printStackTrace();  // failed - really bad :-(
        }

        // If the asset cannot be opened, show() returns without displaying a dialog and the
        // listener is never called.
        if(ticketDB != null)
        {
            List<String> lines = TextHelper.readByLine(ticketDB);
            for(String line : lines)
            {
                try
                {
                    String parts[] = line.split(";");
                    if(parts.length >= 2)
                    {
                        HTDTrafficNetworkSelectionDialog.TrafficNetwork tm = new HTDTrafficNetworkSelectionDialog.TrafficNetwork();
                        tm.net = parts[0];
                        tm.kvp = Integer.parseInt(parts[1]);
                        if(parts.length > 2)
                            tm.pv = Integer.parseInt(parts[2]);
                        this.trafficNetworks.add(tm);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();;
                }
            }
        }
        else
            return;

        // Built with one label per parsed network, so label indices line up with trafficNetworks.
        String[] transportMeans = new String[trafficNetworks.size()];
        for(int i=0; i<trafficNetworks.size(); i++)
        {
            // For example, net "ABC" is labelled with the I18n value for "HandyTicketDE.TN.ABC".
            transportMeans[i] = I18n.get("HandyTicketDE.TN."+trafficNetworks.get(i).net);
        }

        alertDialog.setItems(transportMeans, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // which is the tapped position in transportMeans, which is also the index in
                // trafficNetworks.
                TrafficNetwork tn = trafficNetworks.get(which);
                // The preference is saved before the listener runs, so the listener can already
                // read the new kvp back.
                ProfileManager.getInstance(context).setAppPreference(KEY_USER_SELECTED_TRAFFIC_NETWORK, String.valueOf(tn.kvp));
                dialog.dismiss();
                if(listener != null)
                    listener.onDialogClosed(tn);
            }
        });

        // User can cancel dialog
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Cancelling by back press or an outside touch reports null to the listener; an
            // exception during dismiss or the callback is ignored.
            public void onCancel(DialogInterface dialog) {
                try {
                    dialog.dismiss();

                    // ok - user cancelled dialog without selecting an entry
                    if(listener != null)
                        listener.onDialogClosed(null);

                } catch (Exception e) {
                }
            }
        });

        alertDialog.create().show();
    }
}
