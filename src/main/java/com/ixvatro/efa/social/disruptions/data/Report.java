/*
 * Holds a community disruption report, made up of its id, content code, liability, type, creator
 * flag, creation time and a list of typed references. References of type "Line", "Stop", "Note"
 * and "TripInfo" carry a JSON string in their data. getReferencedLines, getReferencedStops,
 * getReferencedNotes and getTripCode parse those strings on demand with a streaming Jackson parser
 * and keep the results in fields for later calls. Equality compares content, creation time, the
 * localized description, id and the references regardless of order. getViewDescription and equals
 * read string resources through the shared ContextProvider, so its context must be available
 * first.
 */
package com.ixvatro.efa.social.disruptions.data;

import android.content.res.Resources;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Report implements Serializable {

    //======================================
    //  PRIVATE FIELDS
    //======================================

    private int id;
    private String content;
    private float liability;
    private String type;
    private boolean creator;
    private Date creationTime;

    /**
     * Defaults to 0 and is changed only through setRating.
     */
    private int rating = 0;

    /**
     * Both constructors create this list, and every reference parser iterates it, so replacing it
     * with null through the setter would make those methods throw.
     */
    private ArrayList<Reference> referencesList;

    /**
     * Cache for parsed note texts; an empty list counts as "not parsed yet", so a report without
     * notes is re-parsed on every call.
     */
    private ArrayList<String> notes = new ArrayList<String>();

    /**
     * Cache for parsed lines; null means not parsed yet, and setReferencesList does not reset it.
     */
    private ArrayList<Line> lines = null;

    /**
     * An empty string means no trip code has been found yet, so getTripCode searches the
     * references again.
     */
    private String tripCode = "";

    /**
     * Cache for parsed stops; null means not parsed, while an empty list means parsed with no
     * stops found.
     */
    private ArrayList<Odv> stops;

    //======================================
    //  CONSTRUCTORS
    //======================================

    public Report() {
        // Leaves id 0, liability 0, content, type and creation time null, and creator false.
        this.referencesList = new ArrayList<Reference>();
    }

    public Report(int id, String content, float liability, boolean creator, Date creationTime) {
        this.id = id;
        this.content = content;
        this.liability = liability;
        this.creator = creator;
        this.creationTime = creationTime;

        //  Create the references list.

        this.referencesList = new ArrayList<Reference>();
    }

    //======================================
    //  OVERRIDEN METHODS
    //======================================

    @Override
    public boolean equals(Object o) {

        // Each null-aware triple condition below is false only when both values are null or both
        // are equal.
        Report otherReport;

        //  Non-Null Check.
        //  Class Check.

        if ((o != null) && (o instanceof Report)) {

            otherReport = (Report)o;

            //  Content Check.

            if (((getContent() == null) && (otherReport.getContent() != null)) ||
                ((getContent() != null) && (otherReport.getContent() == null)) ||
                ((getContent() != null) && (otherReport.getContent() != null) && (!getContent().equals(otherReport.getContent()))) ){
                return false;
            }

            //  Creation Time Check.

            if (((getCreationTime() == null) && (otherReport.getCreationTime() != null)) ||
                ((getCreationTime() != null) && (otherReport.getCreationTime() == null)) ||
                ((getCreationTime() != null) && (otherReport.getCreationTime() != null) && (!getCreationTime().equals(otherReport.getCreationTime()))) ){
                return false;
            }

            //  View Description Check.

            if (((getViewDescription() == null) && (otherReport.getViewDescription() != null)) ||
                    ((getViewDescription() != null) && (otherReport.getViewDescription() == null)) ||
                    ((getViewDescription() != null) && (otherReport.getViewDescription() != null) && (!getViewDescription().equals(otherReport.getViewDescription()))) ){
                return false;
            }

            //  ID Check.

            if (getId() != otherReport.getId()) {
                return false;
            }

            //  This Reports References Check.

            for (Reference reference : getReferencesList()) {
                // Containment is tested in both directions, so order and duplicates are ignored:
                // [A, A, B] matches [B, A]. The test uses contains, so it depends on how Reference
                // defines equality.
                if (!otherReport.getReferencesList().contains(reference)) {
                    return false;
                }
            }

            //  Other Reports References Check.

            for (Reference reference : otherReport.getReferencesList()) {
                if (!getReferencesList().contains(reference)) {
                    return false;
                }
            }

            return true;

        } else {

            return false;
        }
    }

    //======================================
    //  GETTERS & SETTERS
    //======================================

    public String getContent() {
        return content;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public int getId() {
        return id;
    }

    public float getLiability() {
        return liability;
    }

    public int getRating() {
        return rating;
    }

    public ArrayList<Line> getReferencedLines() {

        Line line;

        JsonFactory jsonFactory;
        JsonParser jsonParser;

        // Parsing happens once; later calls return the same list object even if the references
        // have changed.
        if(lines == null) {

            lines = new ArrayList<Line>();

            for (Reference ref : referencesList) {

                if (ref.getType().equals("Line")) {

                    //  Parse the line

                    line = new Line();

                    //  Parse the json data.

                    jsonFactory = new JsonFactory();

                    try {
                        // Backslashes are stripped so escaped quotes in the data become plain
                        // JSON, e.g. {\"Name\":\"S1\"} turns into {"Name":"S1"}. The first
                        // nextToken steps onto the object start, and the loop then reads fields
                        // until the closing brace.
                        jsonParser = jsonFactory.createJsonParser(ref.getData().replace("\\", ""));

                        jsonParser.nextToken();

                        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

                            // For keys that are not recognised, the next iteration lands on the
                            // value token, which still reports the same field name and is skipped.
                            String name = jsonParser.getCurrentName();

                            if (name != null) {

                                if (name.equals("Name")) {
                                    jsonParser.nextValue();
                                    line.setName(jsonParser.getText());

                                } else if (name.equals("MOT")) {
                                    jsonParser.nextValue();
                                    // MOT is read as an integer, so a non-numeric value throws and
                                    // the whole line is dropped.
                                    line.setMotType(jsonParser.getIntValue());

                                } else if (name.equals("Towards")) {
                                    jsonParser.nextValue();
                                    line.setDestination(jsonParser.getText());

                                } else if (name.equals("ID")) {
                                    jsonParser.nextValue();
                                    line.setFromEfaID(jsonParser.getText());
                                }
                            }
                        }

                        // A line is added only if its JSON parses completely; a failing reference
                        // is logged and skipped while the others still get parsed.
                        lines.add(line);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        }

        return lines;
    }

    public String getTripCode() {

        JsonFactory jsonFactory;
        JsonParser jsonParser;

        // Only a non-empty trip code is treated as cached, so a report without one repeats the
        // search on every call.
        if (!tripCode.isEmpty()) {
            return this.tripCode;
        }

        // for every one of the references
        for (Reference ref : referencesList) {
            // do only for the reference with the type "TripInfo"
            if (!ref.getType().equals("TripInfo")){
                continue;
            }
            //  Create the JsonParser for the JsonString
            jsonFactory = new JsonFactory();
            try {
                //  Set the JsonParser on the Data-Section of the Reference
                jsonParser = jsonFactory.createJsonParser(ref.getData().replace("\\", ""));
                // forward to start
                jsonParser.nextToken();
                // now as long as we are not at the end, go on
                while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                    // set the current name/key
                    String name = jsonParser.getCurrentName();
                    // check if there is really something in it
                    if (name == null){
                        continue;
                    }
                    //check if we have the key "TripCode"
                    if (!name.equals("TripCode")){
                        continue;
                    }
                    // now get the next Value and set TripCode to the Text we get
                    jsonParser.nextValue();
                    // The break only ends the field loop for this reference, so a later "TripInfo"
                    // reference that also has a TripCode overwrites this value.
                    tripCode = jsonParser.getText();
                    // we have what we wanted, so we can break the loop;
                    break;
                }
            }
            catch (Exception ex) {
                // A parse error stops the search of any further references and returns whatever
                // code has been found so far, possibly empty.
                return this.tripCode;
            }
        }

        return this.tripCode;
    }

    public ArrayList<String> getReferencedNotes() {

        JsonFactory jsonFactory;
        JsonParser jsonParser;

        if (notes.size() != 0) {
            return notes;
        }

        for (Reference ref : referencesList) {

            if (ref.getType().equals("Note")) {

                //  Parse the json data.

                jsonFactory = new JsonFactory();

                try {
                    jsonParser = jsonFactory.createJsonParser(ref.getData().replace("\\", ""));

                    jsonParser.nextToken();

                    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

                        if (jsonParser.getCurrentName() != null) {

                            String name = jsonParser.getCurrentName();

                            // Every "Note" field from every "Note" reference is appended in
                            // reference order, so one reference can add several notes.
                            if (name.equals("Note")) {
                                jsonParser.nextValue();
                                notes.add(jsonParser.getText());
                            }
                        }
                    }

                }  catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return notes;
    }

    public ArrayList<Odv> getReferencedStops() {

        JsonFactory jsonFactory;
        JsonParser jsonParser;
        Odv stop;

        if (stops != null) {
            return stops;
        }

        stops = new ArrayList<Odv>();

        for (Reference ref : referencesList) {

            if (ref.getType().equals("Stop")) {

                //  Parse the stop

                stop = new Odv();

                //  Parse the json data.

                jsonFactory = new JsonFactory();

                try {
                    jsonParser = jsonFactory.createJsonParser(ref.getData().replace("\\", ""));

                    jsonParser.nextToken();

                    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

                        if (jsonParser.getCurrentName() != null) {

                            String name = jsonParser.getCurrentName();

                            if (name.equals("Name")) {
                                jsonParser.nextValue();
                                stop.setName(jsonParser.getText());

                            } else if (name.equals("PlaceName")){
                                jsonParser.nextValue();
                                stop.setPlaceName(jsonParser.getText());

                            } else if (name.equals("ID")) {
                                jsonParser.nextValue();
                                stop.setID(jsonParser.getText());

                            } else if (name.equals("Coords")) {

                                jsonParser.nextValue();

                                // Coordinates come as "x:y", e.g. "8.52:47.37" gives X 8.52 and Y
                                // 47.37. A value without a colon or with a non-numeric part
                                // throws, and that stop is dropped.
                                String[] coords = jsonParser.getText().split(":");

                                stop.setCoordX(Double.parseDouble(coords[0]));
                                stop.setCoordY(Double.parseDouble(coords[1]));
                            }
                        }
                    }
                    // Reached only when the whole object parsed, so no half-filled stop is kept.
                    stops.add(stop);
                }  catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return stops;
    }

    public ArrayList<Reference> getReferencesList() {
        return referencesList;
    }

    public String getType() {
        return type;
    }

    public String getViewDescription() {

        String description = "";

        Resources resources;

        resources = ContextProvider.getInstance().getContext().getResources();

        //  Before returning from this method we want the description.

        switch(getContent() == null ? "" : getContent()){

            case "XYReported":
                description = description + resources.getString(R.string.community_disruptions_short_description_xyreported);
                break;
            case "CANCELED":
                description = description + resources.getString(R.string.community_disruptions_short_description_canceled);
                break;
            case "EARLY":
                description = description + resources.getString(R.string.community_disruptions_short_description_early);
                break;
            case "HEAVILY_DELAYED":
                description = description + resources.getString(R.string.community_disruptions_short_description_heavily_delayed);
                break;
            case "SLIGHTLY_DELAYED":
                description = description + resources.getString(R.string.community_disruptions_short_description_slightly_delayed);
                break;
        }

        // The "reported" text is always appended after a space, so known content gives "<state
        // text> <reported text>", unknown or null content gives " <reported text>", and
        // "XYReported" repeats the same text twice.
        description = description + " " + resources.getString(R.string.community_disruptions_short_description_xyreported);

        return description;
    }

    public boolean isCreator() {
        return creator;
    }

    /**
     * True when any referenced line matches both name and direction exactly and case-sensitively;
     * it triggers line parsing on first use.
     */
    public boolean isLineConcerned(String name, String direction) {

        ArrayList<Line> lines;

        lines = getReferencedLines();

        for (Line line : lines) {
            if (line.getName().equals(name)) {
                if (line.getDirection().equals(direction)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreator(boolean creator) {
        this.creator = creator;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLiability(float liability) {
        this.liability = liability;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setReferencesList(ArrayList<Reference> referencesList) {
        this.referencesList = referencesList;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Takes an ISO 8601 string; if it fails to parse, the stack trace is printed and the previous
     * creation time is kept.
     */
    public void setCreationTime(String creationTime) {
        try {
            this.creationTime = DateTimeHelper.getDateFromISO8601String(creationTime);
        } catch (ParseException pEx) {
            pEx.printStackTrace();
        }
    }
}
