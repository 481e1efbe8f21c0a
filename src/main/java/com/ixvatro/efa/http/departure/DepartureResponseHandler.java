/*
 * Parses an EFA departure monitor XML response with SAX callbacks into Departure objects appended
 * to a caller-supplied list. startElement appends each element's local name to a slash-joined path
 * and creates a fresh Departure, Note, Link, passed-stop Odv or attribute map when its element
 * opens. endElement matches the full path of the closing element, copies the collected text into
 * whichever of those objects is open, then removes the last path segment. When a dp element
 * closes, the departure may get matching disruption reports, is added to the results and is pushed
 * to an optional live listener. Calling abort makes each overridden callback return at once.
 */
package com.ixvatro.efa.http.departure;

import com.ixvatro.common.R;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DepartureResponseHandler extends EfaResponseHandler {

    /**
     * The caller's list, held by reference; each departure is added to it as its dp element
     * closes.
     */
    private ArrayList<Departure> results;
    /**
     * Mode-of-transport codes as strings; a note is kept only when the departure's mot matches one
     * of them.
     */
    private final String[] showNotesForMots;

    /**
     * Created when dp opens; set to null after the dp closes only if a live listener is set.
     */
    private Departure currentDeparture;
    private Note currentNote;
    private Link currentNoteLink;
    private Odv currentPassedStop;
    /**
     * Reset to "" by every startElement, appended to by characters and trimmed in endElement.
     */
    private String innerText;
    private Object currentParameterName;
    private String nextDepDateString;
    private String nextDepTimeString;

    private boolean active = true;
    /**
     * These four strings are not reset between departures, so a value stays until the next
     * matching element overwrites it.
     */
    private String currentDateString = null;
    private String currentRTDateString = null;
    private String currentRTTimeString = null;
    private String currentTimeString = null;
    private LiveUpdateListener liveListener = null;
    /**
     * Path of the currently open elements by local name, for example "/efa/dps/dp/m/n" while a
     * line name is open.
     */
    private String xPath = "";
    /**
     * Filled by attr/v elements and merged into the current departure when attrs closes.
     */
    private HashMap<String, String> genericAttributes = null;
    private String currentAttributeKey;
    /**
     * Entries are regular expressions, because endElement removes each one from the towards and
     * from texts with replaceAll.
     */
    private String[] towardsTextBlacklist;

    /**
     * Attaches each report from the "Reports" global value whose referenced lines include one with
     * the departure's line name and with a direction or destination equal to its towards text. For
     * example, a line named "U2" with direction "Nord" matches a departure of "U2" towards "Nord".
     * Lines without a name, or with both direction and destination null, are skipped, and a report
     * already attached is not added twice.
     */
    public static void addReports(Departure departure)
    {
        ArrayList<Report> disruptions = (ArrayList<Report>)GlobalDataManager.getInstance().getGlobalValue("Reports");
        if (disruptions != null) {
            for (Report report : disruptions) {
                if (report.getReferencedLines() == null) {
                    continue;
                }
                for (Line line : report.getReferencedLines()) {
                    if (line.getName() == null || (line.getDirection() == null && line.getDestination() == null))
                        continue;
                    if (departure.getLineName().equals(line.getName()) && (departure.getTowardsText().equals(line.getDirection())
                            || departure.getTowardsText().equals(line.getDestination()))) {
                        if (!departure.getReports().contains(report)) {
                            departure.getReports().add(report);
                        }
                    }
                }
            }
        }
    }

    public DepartureResponseHandler(ArrayList<Departure> results) {
        super();
        this.results = results;
        // Reading the config once here serves every element of the response.
        showNotesForMots = AppConfig.getInstance().Departures_ShowNotesForMots;

        // The blacklist comes from the "Efa1" entry, split on ';'; when it is null no text is
        // stripped.
        String blackList = AppConfig.getInstance().EfaConfigs.get("Efa1").DepartureRequest_TowardsText_Blacklist;
        if (blackList != null) {
            towardsTextBlacklist = blackList.split(";");
        }
    }

    /**
     * Departures already added to the results stay there; later callbacks are ignored.
     */
    public void abort() {
        active = false;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (!active) return;
        super.characters(ch, start, length);
        // SAX may deliver one element's text in several chunks, so the chunks are appended rather
        // than assigned.
        innerText += new String(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
        if (!active) return;
        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        if (!active) return;
        super.endElement(uri, localName, name);

        // The branches below run while xPath still holds the full path of the closing element.
        innerText = innerText.trim();

        if (xPath.equals("/efa/now")) {
            try {
                // The server time arrives with a 'T' between date and time; the difference is
                // local minus server milliseconds, so local 12:00:05 against server 12:00:00
                // stores 5000. A parse failure stores 0.
                String now = innerText.replace("T", " ");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date ref = sdf.parse(now);
                long serverTimeDifference =  System.currentTimeMillis() - ref.getTime();
                GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", serverTimeDifference);
            } catch (ParseException e) {
                GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
                e.printStackTrace();
            }

        } else

            if (xPath.equals("/efa/pas/pa/n")) {
                // Held until the matching v element closes.
                currentParameterName = innerText;
            } else if (xPath.equals("/efa/pas/pa/v")) {
                // Only the sessionID and serverID values are logged; other parameters are read and
                // dropped.
                if (currentParameterName.equals("sessionID")) {
                    MDVLogger.d("DM_REQUEST", "DM_REQUEST SessionID=" + innerText);

                } else if (currentParameterName.equals("requestID")) {

                } else if (currentParameterName.equals("serverID")) {
                    MDVLogger.d("DM_REQUEST", "DM_REQUEST ServerID=" + innerText);
                }
            } else if (xPath.equals("/efa/dps/dp/n")) {
                currentDeparture.getDeparturePoint().setName(innerText);
            } else if (xPath.equals("/efa/dps/dp/attrs")) {
                // Runs after all attr pairs inside attrs have closed, so the map is complete here.
                if (genericAttributes != null && genericAttributes.size()>0)
                {
                    currentDeparture.getGenericAttributes().putAll(genericAttributes);
                }
            } else if (xPath.equals("/efa/dps/dp/attrs/attr/n")) {
                currentAttributeKey = innerText;
            } else if (xPath.equals("/efa/dps/dp/attrs/attr/v")) {
                genericAttributes.put(currentAttributeKey, innerText);
            } else if (xPath.equals("/efa/dps/dp/r/id")) {
                // Receiving an id marks the departure point as a stop.
                currentDeparture.getDeparturePoint().setID(innerText);
                currentDeparture.getDeparturePoint().setType("stop");
            } else if (xPath.equals("/efa/dps/dp/r/ds")) {
                currentDeparture.getDeparturePoint().setRoutedDistanceToOrigin(innerText);
            } else if (xPath.equals("/efa/dps/dp/m/n")) {
                currentDeparture.getLine().setName(innerText);

            } else if (xPath.equals("/efa/dps/dp/m/nu")) {
                // nu writes the name as well, so whichever of n and nu closes later decides the
                // line name.
                currentDeparture.getLine().setNumber(innerText);
                currentDeparture.getLine().setName(innerText);

            }else if (xPath.equals("/efa/dps/dp/isArrival")) {
                // Only the presence of the element is checked, not its text.
                currentDeparture.setArrival(true);
            }else if (xPath.equals("/efa/dps/dp/m/des")) {
                String blacklistedText = innerText;
                if (towardsTextBlacklist != null) {
                    for (int i = 0; i < towardsTextBlacklist.length; i++) {
                        // Each entry is removed as a regex; with an entry "Hbf " the text "Hbf
                        // Nord" becomes "Nord".
                        blacklistedText = blacklistedText.replaceAll(towardsTextBlacklist[i],"");
                    }
                }
                currentDeparture.setTowardsText(blacklistedText);

            } else if (xPath.equals("/efa/dps/dp/m/from")) {
                String blacklistedText = innerText;
                if (towardsTextBlacklist != null) {
                    for (int i = 0; i < towardsTextBlacklist.length; i++) {
                        blacklistedText = blacklistedText.replaceAll(towardsTextBlacklist[i],"");
                    }
                }
                currentDeparture.setFromText(blacklistedText);

            } else if (xPath.equals("/efa/dps/dp/m/dy")) {
                if (innerText.equals("-9999")) {
                    currentDeparture.setOutfall(true);
                }
            } else if (xPath.equals("/efa/dps/dp/m/dv/branch")) {
                currentDeparture.getLine().setBranch(innerText);
            } else if (xPath.equals("/efa/dps/dp/m/dv/dct")) {
                currentDeparture.getLine().setDirection(innerText);
            } else if (xPath.equals("/efa/dps/dp/m/dv/li")) {
                // five-character ids carry the branch in their first two characters
                if (innerText.length()==5) {
                    // For example "12345" gives branch "12" and id "345"; any other length is kept
                    // whole as the id.
                    currentDeparture.getLine().setBranch(innerText.substring(0,2));
                    currentDeparture.getLine().setId(innerText.substring(2,innerText.length()));
                } else {
                    currentDeparture.getLine().setId(innerText);
                }

            } else if (xPath.equals("/efa/dps/dp/m/dv/su")) {
                if (innerText.isEmpty()) {
                    // An empty suffix is stored as a single space, not as an empty string.
                    currentDeparture.getLine().setExtension(" ");
                } else {
                    currentDeparture.getLine().setExtension(innerText);
                }

            } else if (xPath.equals("/efa/dps/dp/m/dv/pr")) {
                currentDeparture.getLine().setProject(innerText);
            } else if (xPath.equals("/efa/dps/dp/m/dv/ne")) {
                currentDeparture.getLine().setNet(innerText);
            } else if (xPath.equals("/efa/dps/dp/m/dv/tk")) {
                currentDeparture.setTripCode(innerText);
            }
            else if (xPath.contains("dv/stateless")) {
                // A contains match, so it catches any path containing "dv/stateless"; the earlier
                // exact branches in the chain take precedence.
                currentDeparture.getLine().setFromEfaID(innerText);
            }
            else if (xPath.equals("/efa/dps/dp/m/ty")) {
                // When the flag is set, ty is ignored and the mode can only come from co.
                if (!AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT) {
                    currentDeparture.setMot(Integer.parseInt(innerText));
                    currentDeparture.getLine().setMotType(Integer.parseInt(innerText));
                }
            } else if (xPath.equals("/efa/dps/dp/m/co")) {
                // co sets the mode only while getMot() is still below zero, so a mode already
                // taken from ty is kept.
                if (currentDeparture.getMot()<0) {
                    currentDeparture.setMot(Integer.parseInt(innerText));
                    currentDeparture.getLine().setMotType(Integer.parseInt(innerText));
                }
            } else if (xPath.equals("/efa/dps/dp/c")) {
                // Expects "x,y"; text with any other number of comma-separated parts leaves the
                // coordinates unchanged.
                String[] ref = innerText.split(",");
                if (ref.length == 2) {
                    currentDeparture.getDeparturePoint().setCoordX(Float.parseFloat(ref[0]));
                    currentDeparture.getDeparturePoint().setCoordY(Float.parseFloat(ref[1]));
                }

            } else if (xPath.equals("/efa/dps/dp/r/pl")) {
                if (AppConfig.getInstance().Departures_ShowPlatform) {
                    String platformText =ContextProvider.getInstance().getContext().getResources().getString(R.string.platform);
                    if (innerText.contains("#")) {
                        // Every '#' becomes the localized platform word plus a space, so "#3"
                        // turns into that word, a space and "3".
                        String newPlatform = innerText.replace("#",platformText + " ");
                        currentDeparture.setPlatform(newPlatform);
                    } else {
                            currentDeparture.setPlatform(innerText);
                    }
                }

            } else if (xPath.equals("/efa/dps/dp/st/da")) {
                // Stored until st/t closes, which combines it with the time.
                currentDateString = innerText;

            } else if (xPath.equals("/efa/dps/dp/st/t")) {
                currentTimeString = innerText;
                long stamp = DateTimeHelper.getStamp(currentDateString, currentTimeString);
                if (currentDateString != null) {
                    currentDeparture.setPlannedDepartureTime(stamp);
                }
                // Realtime defaults to the planned time only while it is still -1, so an rt that
                // closed earlier is not overwritten, and a later rt replaces this default.
                if (currentDeparture.getRealtimeDepartureTime() == -1) {
                    currentDeparture.setRealtimeDepartureTime(stamp);
                }

            } else if (xPath.equals("/efa/dps/dp/st/rda")) {
                currentRTDateString = innerText;

            } else if (xPath.equals("/efa/dps/dp/st/rt")) {
                currentRTTimeString = innerText;

                // Without a realtime date the realtime time is not applied.
                if (currentRTDateString != null) {
                    long stamp = DateTimeHelper.getStamp(currentRTDateString, currentRTTimeString);
                    currentDeparture.setRealtimeDepartureTime(stamp);
                }

            } else if (xPath.equals("/efa/dps/dp/realtime")) {
                // Only the text "1" counts as monitored; anything else sets false.
                boolean rt = innerText.equals("1");
                currentDeparture.setRealtimeMonitored(rt);

            } else if (xPath.equals("/efa/dps/dp/ns/no/id")) {
                currentNote.setId(innerText);

            } else if (xPath.equals("/efa/dps/dp/ns/no/he")) {
                // Escaped angle brackets are turned back into characters; the header also serves
                // as text when no text has been set.
                String text = innerText.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
                currentNote.setHeader(text);
                if (currentNote.getText() == null || currentNote.getText().length() == 0) {
                    currentNote.setText(text.trim());
                }
            } else if (xPath.equals("/efa/dps/dp/ns/no/tx")) {
                String text = innerText.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
                // Text fills an empty header, so a note carrying only tx still has a header.
                currentNote.setText(text.trim());
                if (currentNote.getHeader() == null || currentNote.getHeader().length() == 0) {
                    currentNote.setHeader(text);
                }
            } else if (xPath.equals("/efa/dps/dp/ns/no/hr")) {
                currentNote.setReferenceLink(innerText);

            } else if (xPath.equals("/efa/dps/dp/ns/no/apc")) {
                currentNote.setAppearance(innerText);

            } else if (xPath.equals("/efa/dps/dp/ns/no/pri")) {
                currentNote.setPriority(innerText);

            } else if (xPath.equals("/efa/dps/dp/ns/no")) {
                // A note with only text gets that text moved into the header and its text cleared.
                // The note is then kept only if the header is longer than two characters and the
                // departure's mode is listed, so a header "OK" is dropped.
                if (currentNote.getHeader() == null || currentNote.getHeader().length() == 0) {
                    currentNote.setHeader(currentNote.getText());
                    currentNote.setText("");
                }
                if (currentNote.getHeader() != null && currentNote.getHeader().length() > 2) {
                    if (showNotesForMot(currentDeparture.getMot())) {
                        currentDeparture.getNotes().add(currentNote);
                    }
                }
                // Cleared so the next no element starts from the Note created in startElement.
                currentNote = null;
            } else if (xPath.equals("/efa/dps/dp/ns/no/lis/lk")) {
                if (currentNoteLink != null) {
                    // A link joins the note only when its lk element closes, after its label and
                    // URL have been read.
                    currentNote.getLinks().add(currentNoteLink);
                }

            } else if (xPath.equals("/efa/dps/dp/ns/no/lis/lk/n")) {
                if (currentNoteLink != null) {
                    currentNoteLink.setLabel(innerText);
                }

            } else if (xPath.equals("/efa/dps/dp/ns/no/lis/lk/hr")) {
                if (currentNoteLink != null) {
                    currentNoteLink.setUrl(innerText);
                }
            } else if (xPath.equals("/efa/dps/dp/nx/s")) {
                // id;name;date;time[;x:y:mapName[;delay in minutes]]
                String[] data = innerText.split(";");
                // Indexes 0 to 3 are read without a length check, so the text needs at least four
                // fields.
                currentPassedStop.setID(data[0]);
                currentPassedStop.setName(data[1]);
                long stamp = DateTimeHelper.getStamp(data[2], data[3]);
                currentPassedStop.setPlannedTime(stamp);
                if (data.length > 4) {
                    // Malformed or partial coordinates are ignored and leave the stop's
                    // coordinates as they were.
                    try {
                        String[] geo = data[4].split(":");
                        currentPassedStop.setCoordX(Double.parseDouble(geo[0]));
                        currentPassedStop.setCoordY(Double.parseDouble(geo[1]));
                        currentPassedStop.setMapName(geo[2]);

                    } catch (Exception e) {
                    }
                }
                if (data.length > 5) {
                    try {
                        int delay = Integer.parseInt(data[5]);
                        // The delay is in minutes; a delay of 3 gives realtime = stamp + 180000
                        // ms.
                        currentPassedStop.setRealTime(stamp + (delay * 60 * 1000));

                    } catch (Exception e) {
                    }
                }
                // The stop is kept only with a real id, a parsed time and valid coordinates.
                if (currentPassedStop.getID() != null && !currentPassedStop.getID().equals("-1") && stamp != -1) {
                    if (currentPassedStop.hasValidCoordinates()) {
                        currentDeparture.getNextStops().add(currentPassedStop);
                    }
                }
                currentPassedStop = null;
            } else if (xPath.equals("/efa/dps/dp/nd/dpt/da")) {
                // Stored until the matching nd/dpt/t closes.
                nextDepDateString = innerText;
            } else if (xPath.equals("/efa/dps/dp/nd/dpt/t")) {
                nextDepTimeString = innerText;
                long stamp = DateTimeHelper.getStamp(nextDepDateString, nextDepTimeString);
                if (nextDepDateString != null) {
                    if (currentDeparture.getNextRealtimeDepartures() == null) {
                        currentDeparture.setNextRealtimeDepartures(new ArrayList<Long>());
                    }

                    // With a planned time of 10:00 the window accepts 09:00 through 11:00
                    // inclusive.
                    long ptd = currentDeparture.getPlannedDepartureTime();
                    // only keep departures within one hour of the planned time
                    if (stamp >= ptd - (1000 * 60 * 60) && stamp <= ptd + (1000 * 60 * 60)) {
                        currentDeparture.getNextRealtimeDepartures().add(stamp);
                    }
                    // The request stamp is updated whenever a date was present, even if the stamp
                    // fell outside the window.
                    currentDeparture.setNextRealtimeDeparturesRequestStamp(DateTimeHelper.now());

                }
            }

        // A separate if, so it runs on dp close independent of the chain above.
        if (xPath.equals("/efa/dps/dp")) {
            long now = System.currentTimeMillis();
            // Reports are attached only when the realtime time is strictly within 20 minutes of
            // now; a departure 15 minutes ahead gets them, one 25 minutes ahead does not.
            if (currentDeparture.getRealtimeDepartureTime() - (20*60*1000) < now
                    && currentDeparture.getRealtimeDepartureTime() + (20*60*1000) > now) {
                addReports(currentDeparture);
            }
            results.add(currentDeparture);
            if (liveListener != null) {
                try {
                    // Listener exceptions are printed and do not stop parsing.
                    liveListener.onContentUpdate(null, currentDeparture);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                currentDeparture = null;
            }

        }

        // Removes the closing element's segment, turning "/efa/dps/dp/n" back into "/efa/dps/dp";
        // this must come after the dispatch above.
        StringBuilder builder = new StringBuilder(xPath);
        builder.delete(xPath.lastIndexOf("/"), xPath.length());
        xPath = builder.toString();
    }

    public LiveUpdateListener getLiveListener() {
        return liveListener;
    }

    public boolean isActive() {
        return active;
    }

    public void setLiveListener(LiveUpdateListener liveListener) {
        this.liveListener = liveListener;
    }

    /**
     * Compares the mode as decimal text against each configured code; with no config every note is
     * dropped.
     */
    protected boolean showNotesForMot(int mot) {
        if (showNotesForMots != null) {
            for (int i=0; i<showNotesForMots.length; i++) {
                if (showNotesForMots[i].equals(""+mot)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        if (!active) return;
        super.startElement(uri, localName, name, attributes);

        // Clearing here keeps a parent's earlier text out of the child element's text.
        innerText = "";

        // Uses the local name, not the qualified name, so the paths compared in endElement carry
        // no prefixes.
        xPath += "/" + localName;

        // Each container object is created on open so the child elements that close before it have
        // a target.
        if (xPath.equals("/efa/dps/dp/nx/s")) {
            currentPassedStop = new Odv();
            currentPassedStop.setType("stop");
        }

        if (xPath.equals("/efa/dps/dp")) {
            currentDeparture = new Departure();
        }

        if (xPath.equals("/efa/dps/dp/ns/no")) {
            currentNote = new Note();
        }

        if (xPath.equals("/efa/dps/dp/ns/no/lis/lk")) {
            currentNoteLink = new Link();
        }
        // A new map for each attrs block keeps one departure's attributes from reaching the next.
        if (xPath.equals("/efa/dps/dp/attrs")) {
            genericAttributes = new HashMap<>();
        }
    }
}
