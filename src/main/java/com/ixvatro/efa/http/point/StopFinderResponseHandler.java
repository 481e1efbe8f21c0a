/*
 * Turns a stop-finder XML response into Odv objects as a SAX handler. startElement appends each
 * local name to a slash-joined path in xPath and clears innerText. endElement matches the full
 * path to fill the current Odv and its Link entries, then removes the last path segment. When a
 * /efa/sf/p element closes, the Odv is added to the caller's possibleMatches list and passed to
 * the listener if one is set. The /efa/now value becomes a device-minus-server clock offset in
 * GlobalDataManager, and abort() makes each overridden callback return at once.
 */
package com.ixvatro.efa.http.point;

import android.util.Log;

import com.ixvatro.common.R;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StopFinderResponseHandler extends EfaResponseHandler {

    /**
     * May be null; matches are then only collected in possibleMatches.
     */
    private LiveUpdateListener listener = null;
    /**
     * Handed back to the listener as the source of every point update.
     */
    private StopFinderRequest liveUpdateSource;
    /**
     * Supplied by the caller, cleared in startDocument and appended to once per accepted point.
     */
    private ArrayList<Odv> possibleMatches;

    public StopFinderResponseHandler(ArrayList<Odv> possibleMatches,
                                     LiveUpdateListener listener, StopFinderRequest liveUpdateSource) {
        this.possibleMatches = possibleMatches;
        this.listener = listener;
        this.liveUpdateSource = liveUpdateSource;
    }

    /**
     * Created when a /efa/sf/p element starts and filled by its child elements until it ends.
     */
    private Odv currentOdv = null;
    private Link currentLink = null;
    /**
     * After start tags efa, sf and p this is "/efa/sf/p"; each end tag strips the last segment
     * again.
     */
    private String xPath = "";
    private long begin;
    /**
     * Reset on every start tag, so it holds only the text received since the most recent one.
     */
    private String innerText;
    private boolean isAborting;

    /**
     * Already collected matches stay in the list; later parser callbacks do nothing.
     */
    public void abort() {
        isAborting = true;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (isAborting) return;
        super.characters(ch, start, length);
        // A parser may deliver one element's text in several chunks, so chunks are appended, not
        // replaced.
        innerText += new String(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
        if (isAborting) return;
        Log.d("Xml Parsing", "Finished Xml parsing for STOP_FINDER");
        this.printResponseStats();
        super.endDocument();
    }


    private String currentParameterName;

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        if (isAborting) return;
        super.endElement(uri, localName, name);

        // The "T" between date and time becomes a space to fit the pattern, which is parsed in the
        // default time zone. A device clock 3000 ms ahead of the server stores 3000; a parse
        // failure stores 0.
        if (xPath.equals("/efa/now")) {
            try{
                String serverTime=innerText.replace("T"," " );
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = sdf.parse(serverTime);
                long deltatime=System.currentTimeMillis()-date.getTime();
                GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference",  deltatime);
            }
            catch(ParseException ex){
                GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference",0);
                ex.printStackTrace();
            }
        }

        // Parameters come as name then value, so the name is remembered until its value element
        // ends; only sessionID and serverID are logged.
        if (xPath.equals("/efa/pas/pa/n")) {
            currentParameterName=innerText;
        }
        if (xPath.equals("/efa/pas/pa/v")) {
            if(currentParameterName.equals("sessionID")){
                MDVLogger.d("STOPFINDER_REQUEST","STOPFINDER_REQUEST SessionID="+innerText);
            }
            else if(currentParameterName.equals("serverID")){
                MDVLogger.d("STOPFINDER_REQUEST","STOPFINDER_REQUEST ServerID="+innerText);
            }

        }


        if(currentOdv!=null) {
            // replaceAll takes a regex, so the dollar signs are escaped; "A $XINT$ B" becomes A
            // and B joined by the localized crossing separator.
            if (xPath.equals("/efa/sf/p/n")) {
                if (innerText != null) {
                    String crossing = I18n.get("CROSSING_SEPARATOR");
                    innerText = innerText.replaceAll("\\$XINT\\$", crossing);
                    String n = I18n.get("NORTH");
                    innerText = innerText.replaceAll("\\$N\\$", n);
                    String e = I18n.get("EAST");
                    innerText = innerText.replaceAll("\\$E\\$", e);
                    String s = I18n.get("SOUTH");
                    innerText = innerText.replaceAll("\\$S\\$", s);
                    String w = I18n.get("WEST");
                    innerText = innerText.replaceAll("\\$W\\$", w);
                }

                // Any name containing this placeholder is replaced as a whole by the localized
                // unknown-point text.
                if(innerText.contains("$UNKNOWN_POINT$")) {
                    currentOdv.setName(ContextProvider.getInstance().getContext().getString(R.string.unknown_point));
                }
                else
                {
                    currentOdv.setName(innerText);
                }

            } else if (xPath.equals("/efa/sf/p/ty")) {
                currentOdv.setType(innerText);
            } else if (xPath.equals("/efa/sf/p/ms")) {
                // Only the first comma-separated entry is stored; "5,2" gives 5.
                String[] strs = innerText.split(",");
                currentOdv.setMajorMot(Integer.parseInt(strs[0]));
            } else if (xPath.equals("/efa/sf/p/r/stateless")) {
                currentOdv.setStatelessID(innerText);
            } else if (xPath.equals("/efa/sf/p/r/id")) {
                currentOdv.setID(innerText);
            } else if (xPath.equals("/efa/sf/p/r/gid")) {
                currentOdv.getAdditionalStopInformation().globalId = innerText;
            } else if (xPath.equals("/efa/sf/p/r/omc")) {
                currentOdv.setOmc(Integer.parseInt(innerText));
            } else if (xPath.equals("/efa/sf/p/r/pid")) {
                currentOdv.setPlaceID(Integer.parseInt(innerText));
            } else if (xPath.equals("/efa/sf/p/r/pc")) {
                currentOdv.setPlaceName(innerText);
            }
            else if (xPath.equals("/efa/sf/p/ds")) {
                currentOdv.getAttributes().put("RoutedDistance", innerText);
            }
            else if (xPath.equals("/efa/sf/p/r/c")) {
                // Expects "x,y"; any other number of parts leaves the coordinates unchanged.
                String[] strs = innerText.split(",");
                if (strs.length == 2) {
                    currentOdv.setCoordX(Float.parseFloat(strs[0]));
                    currentOdv.setCoordY(Float.parseFloat(strs[1]));
                }
            } else if (xPath.equals("/efa/sf/p/qal")) {
                currentOdv.setMatchQuality(Integer.parseInt(innerText));
            } else if (xPath.equals("/efa/sf/p/lis/lk/n")) {
                currentLink.setLabel(innerText);
            } else if (xPath.equals("/efa/sf/p/lis/lk/ty")) {
                currentLink.setType(innerText);
            } else if (xPath.equals("/efa/sf/p/lis/lk/hr")) {
                currentLink.setUrl(innerText);
            } else if (xPath.equals("/efa/sf/p/lis/lk")) {
                currentOdv.getLinks().add(currentLink);
            }

            if (xPath.equals("/efa/sf/p")) {


                // Shows the place name instead of the unknown-point text, unless the place name is
                // empty or itself unknown.
                if (currentOdv.getName().equals(ContextProvider.getInstance().getContext().getString(R.string.unknown_point))
                        && currentOdv.getPlaceName() != null
                        && currentOdv.getPlaceName().length() > 0
                        && !currentOdv.getPlaceName().equals(ContextProvider.getInstance().getContext().getString(R.string.unknown_point))) {
                    currentOdv.setName(currentOdv.getPlaceName());
                }

                // Spaces and commas are removed before checking, so a full name like " , " is
                // skipped entirely.
                if(currentOdv.getFullName().replaceAll(" ","").replaceAll(",","").length()>0){
                    possibleMatches.add(currentOdv);
                    if (this.listener != null) {
                        try {
                            listener.onContentUpdate(liveUpdateSource, currentOdv);
                            // Cleared only after the listener call returns normally.
                            currentOdv = null;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        // Runs after all path checks, which compare against the full path of the element now
        // closing; "/efa/sf/p/n" becomes "/efa/sf/p".
        StringBuilder builder = new StringBuilder(xPath);
        builder.delete(xPath.lastIndexOf("/"), xPath.length());
        xPath = builder.toString();
    }

    public LiveUpdateListener getListener() {
        return this.listener;
    }

    /**
     * Prints some basic stats about the response, e.g. quality of the matches, after
     * all data is parsed.
     */
    protected void printResponseStats() {
        // With an empty list the log shows Integer.MAX_VALUE as min, 0 as max and 0 as the
        // average.
        int sum = 0;
        int min = Integer.MAX_VALUE;
        int max = 0;

        for (Odv odv : this.possibleMatches) {
            sum += odv.getMatchQuality();
            if (odv.getMatchQuality() > max) {
                max = odv.getMatchQuality();
            }
            if (odv.getMatchQuality() < min) {
                min = odv.getMatchQuality();
            }
        }

        // Integer division: qualities 900, 850 and 700 give 2450 / 3 = 816.
        Log.v("STOP_FINDER", "Match quality (min, max, avg): " + min + "-" + max + " ("
                + (this.possibleMatches.size() > 0 ? sum / this.possibleMatches.size() : sum) + ")");
    }

    public void setListener(LiveUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void startDocument() throws SAXException {
        if (isAborting) return;
        super.startDocument();

        // The list is reused across responses, so it is emptied before new points are added.
        this.possibleMatches.clear();
        Log.d("Xml Parsing", "Starting Xml parsing for STOP_FINDER");
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        if (isAborting) return;
        super.startElement(uri, localName, name, attributes);
        innerText = "";
        // The path is extended before the checks, so "/efa/sf/p" matches the point element itself.
        xPath += "/" + localName;
        if (xPath.equals("/efa/sf/p")) {
            currentOdv = new Odv();
            begin = System.currentTimeMillis();
        } else if (xPath.equals("/efa/sf/p/lis/lk")) {
            currentLink = new Link();
        }
    }
}
