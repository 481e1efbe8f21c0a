/*
 * Holds the current promo banner note for three screen types and tells registered listeners when
 * one changes. Trip-result and ticket-overview notes arrive from PromoBannerRequests, which
 * refreshBannerNotes starts once per configured URL key. A note is dropped when its id matches the
 * id stored as seen for its type. The connections note comes from note lists delivered by
 * GlobalDataManager: it is the newest strike-disruption note created after the stored seen
 * timestamp. saveNewTimeStamp records what was seen, and isEnabled is false when no URLs are
 * configured.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.http.PromoBannerRequest;

import java.util.ArrayList;
import java.util.Map;

public class PromoBannerManager implements IHttpListener, GlobalDataManager.DisruptionUpdateListener {

    /**
     * These strings serve two purposes: they select a note in getBannerNote, and they are the
     * preference keys under which the seen state of each type is saved.
     */
    public static String BannerNoteType_CONNECTIONS = "CONNECTIONS_BANNER_NOTE";
    public static String BannerNoteType_TRIPRESULTS = "TRIPRESULTS_BANNER_NOTE";
    public static String BannerNoteType_TICKETOVERVIEW = "TICKETOVERVIEW_BANNER_NOTE";


    private static PromoBannerManager instance;
    private PromoBannerRequest.PromoBannerNote BannerNote_General;

    /**
     * Matching ignores case. An unknown type returns null, and so does a known type whose note has
     * not arrived yet.
     */
    public PromoBannerRequest.PromoBannerNote getBannerNote(String lastBannerNoteType) {


        if(lastBannerNoteType.equalsIgnoreCase(BannerNoteType_CONNECTIONS))
            return BannerNote_General;
        else if(lastBannerNoteType.equalsIgnoreCase(BannerNoteType_TRIPRESULTS))
            return BannerNote_TripResults;
        else if(lastBannerNoteType.equalsIgnoreCase(BannerNoteType_TICKETOVERVIEW))
            return BannerNote_TicketOverview;

        return null;
    }

    private PromoBannerRequest.PromoBannerNote BannerNote_TripResults;
    private PromoBannerRequest.PromoBannerNote BannerNote_TicketOverview;

    private ArrayList<PromoBannerUpdateListener> promoBannerUpdateListeners = new ArrayList<>();

    public static PromoBannerManager getInstance() {
        if (instance == null)
            instance = new PromoBannerManager();

        return instance;
    }

    /**
     * Registering here is what feeds onNewNoteList; every instance constructed registers itself as
     * a disruption listener.
     */
    public PromoBannerManager() {
        GlobalDataManager.getInstance().addDisruptionListener(this);
    }

    public void addPromoBannerUpdateListener(PromoBannerUpdateListener promoBannerUpdateListener)
    {
        // A listener already registered is not added again, so it is notified once per change.
        if(!promoBannerUpdateListeners.contains(promoBannerUpdateListener))
            promoBannerUpdateListeners.add(promoBannerUpdateListener);
    }

    private void notifyNewNotes()
    {
        // The callback carries no data, so a listener learns the new note only through
        // getBannerNote.
        for(PromoBannerUpdateListener listener : promoBannerUpdateListeners){ listener.onNewNote(); }
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // Other request classes are ignored, as are response types other than trip results and
        // ticket overview, so the connections note is never set here.
        if (request instanceof PromoBannerRequest)
        {
            PromoBannerRequest promoBannerRequest = (PromoBannerRequest)request;

            if(promoBannerRequest.type.equalsIgnoreCase(BannerNoteType_TRIPRESULTS)) {
                String lastSeenId = ProfileManager.getInstance().getAppPreference(BannerNoteType_TRIPRESULTS, "");

                // A note whose id equals the id saved as seen for this type is dropped. The
                // previous note stays in place and no listener is notified.
                if (promoBannerRequest.promoBannerNote.getId().equals(lastSeenId))
                    return;

                this.BannerNote_TripResults = promoBannerRequest.promoBannerNote;
                notifyNewNotes();
            }
            else if(promoBannerRequest.type.equalsIgnoreCase(BannerNoteType_TICKETOVERVIEW))
            {
                String lastSeenId = ProfileManager.getInstance().getAppPreference(BannerNoteType_TICKETOVERVIEW, "");

                if (promoBannerRequest.promoBannerNote.getId().equals(lastSeenId))
                    return;

                this.BannerNote_TicketOverview = promoBannerRequest.promoBannerNote;
                notifyNewNotes();
            }
        }
    }

    @Override
    public void onAborted(HttpRequest request) {

    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    @Override
    public void onNewReport(Report report) {

    }

    @Override
    public void onNewNote(Note note) {

    }

    @Override
    public void onNewNoteList(ArrayList<Note> noteList) {

        // For connections the seen marker is a creation timestamp, not an id. When it is missing,
        // 0 is used, so every strike note counts as unseen.
        String last_seen_timestamp_string = ProfileManager.getInstance().getAppPreference(BannerNoteType_CONNECTIONS, "");

        try {
            long last_seen_timestamp = last_seen_timestamp_string != null && !last_seen_timestamp_string.isEmpty() ? Long.parseLong(last_seen_timestamp_string) : 0;

            // Serves as the running maximum: the loop keeps the strike note with the greatest
            // creation time above the seen time. For example, with a seen time of 100 and notes
            // created at 90, 150 and 120, the note at 90 is skipped and the note at 150 is kept.
            PromoBannerRequest.PromoBannerNote promoBannerNote = new PromoBannerRequest.PromoBannerNote();

            for (Note note : noteList) {
                if (!note.getSubType().equalsIgnoreCase("disruption|strike"))
                    continue;

                // Notes created at or before the last seen time are skipped.
                if(note.getCreationTime() <= last_seen_timestamp)
                    continue;

                if(note.getCreationTime() > promoBannerNote.getCreationTimeStamp())
                {
                    promoBannerNote = PromoBannerRequest.PromoBannerNote.create(note);
                }
            }

            // if no note is found, all notes have already been seen or something else is wrong. show nothing
            if(promoBannerNote.getCreationTimeStamp() == 0 && promoBannerNote.getId().isEmpty())
                return;

            this.BannerNote_General = promoBannerNote;
            notifyNewNotes();
        } catch (Exception e) {
            // A non-numeric stored timestamp makes parseLong throw, which leaves the current
            // banner note unchanged.
            e.printStackTrace();
        }
    }

    public void refreshBannerNotes()
    {
        // Only the map keys are used. Each key starts its own request with this manager as
        // listener, so results return through onResponseReceived.
        for(Map.Entry pair : StuttgartJourneyPlannerAppConfig.getInstance().PromoBanner_Urls.entrySet()) {
           PromoBannerRequest promoBannerRequest= new PromoBannerRequest(pair.getKey().toString(), this);
           promoBannerRequest.start();
        }
    }

    public void removePromoBannerUpdateListener(PromoBannerUpdateListener promoBannerUpdateListener)
    {
        if(promoBannerUpdateListeners.contains(promoBannerUpdateListener))
            promoBannerUpdateListeners.remove(promoBannerUpdateListener);
    }

    public interface PromoBannerUpdateListener
    {
        public void onNewNote();
    }

    public void saveNewTimeStamp(String type, PromoBannerRequest.PromoBannerNote note) {

        // Connections stores the creation timestamp that onNewNoteList compares against. The other
        // types store the note id that onResponseReceived compares against.
        if(type.equals(BannerNoteType_CONNECTIONS))
        {
            ProfileManager.getInstance().setAppPreference(type, String.valueOf(note.getCreationTimeStamp()));
        }
        else{
            ProfileManager.getInstance().setAppPreference(type, note.getId());
        }
    }

    public boolean isEnabled()
    {
        // Depends only on the configured URL map, not on whether any note has arrived.
        if(StuttgartJourneyPlannerAppConfig.getInstance().PromoBanner_Urls.isEmpty())
            return false;

        return true;
    }
}
