/*
 * Sorts notes into categories by their type and subtype strings, compared ignoring case. For a
 * given screen, it decides whether a note or a list of notes shows an icon and which of two icon
 * names to use. shouldDisplayIconForNote tests the categories in a fixed order and the first match
 * decides, so a note that fits several categories gets the earliest rule. The list methods show an
 * icon when any note qualifies, and choose the disruption icon when any note is disruption info.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import com.ixvatro.efa.basic.Note;

import java.util.List;

/**
 * Determines, which Notes should be shown, called when displaying the Departures/Trip Results
 */

public class SJPInfoHelper {

    /**
     * Screen ids passed as the screen argument of the display and icon methods.
     */
    public static int SJP_TRIP_RESULTS_SCREEN = 0;
    public static int SJP_TRIP_RESULT_DETAILS_SCREEN = 1;
    public static int SJP_TRIP_DEPARTURES_SCREEN = 2;

    /* Important note types*/

    public static boolean isNoteGeneralInfo(Note iNote)
    {
        String sType = iNote.getType();

        // Matches on the subtype alone, whatever the type.
        if ("disruption|strike".equalsIgnoreCase(iNote.getSubType()))
            return true;

        return false;
    }

    public static boolean isNoteDisruptionInfo(Note iNote)
    {
        String sType = iNote.getType();

        String sSubType = iNote.getSubType();

        // Common disruptions need both the bannerinfo type and this subtype; line and stop
        // disruptions below match on subtype alone.
        if ("bannerinfo".equalsIgnoreCase(sType) && "disruption|common".equalsIgnoreCase(sSubType)) {
            return true; // common disruptions
        }

        if ("disruption|lines".equalsIgnoreCase(sSubType)) {
            return true;
        }

        if ("disruption|stops".equalsIgnoreCase(sSubType)) {
            return true;
        }

        return false;
    }

    public static boolean isNoteTimeTableChangeInfo(Note iNote)
    {
        String sType = iNote.getType();

        String sSubType = iNote.getSubType();

        if ("lineinfo".equalsIgnoreCase(sType) && "timetableChange|lines".equalsIgnoreCase(sSubType)) {
            return true; // timetable change
        }

        if ("stopinfo".equalsIgnoreCase(sType) && "timetableChange|stops".equalsIgnoreCase(sSubType)) {
            return true; // timetable change
        }


        // Any routeinfo note counts, whatever its subtype.
        if ("routeinfo".equalsIgnoreCase(sType)) {
            return true;
        }

        return false;
    }

    public static boolean isNoteSpecialTrafficInfo(Note iNote)
    {
        if ("lineInfo|specialTraffic".equalsIgnoreCase(iNote.getSubType()))
            return true;

        return false;
    }

    public static boolean isNoteEscalatorOrElevatorInfo(Note iNote)
    {
        String sType = iNote.getType();

        String sSubType = iNote.getSubType();

        // Either type qualifies with this subtype. In shouldDisplayIconForNote, isNoteStopInfo is
        // tested first, so a stopinfo note is decided there and never reaches this check.
        if (("infrastructure".equalsIgnoreCase(sType)||"stopinfo".equalsIgnoreCase(sType)) && "stopInfo|escalator_elevator".equalsIgnoreCase(sSubType)) {
            return true; // engagement of escalators and elevators
        }

        return false;
    }

    public static boolean isNoteStopBlocking(Note iNote)
    {
        String sType = iNote.getType();

        if ("stopblocking".equalsIgnoreCase(sType)) {
            return true;
        }

        return false;
    }

    public static boolean isNoteStopInfo(Note iNote)
    {
        String sType = iNote.getType();

        if ("stopinfo".equalsIgnoreCase(sType)) {
            return true;
        }

        return false;
    }

    public static boolean shouldDisplayIconForNotes(List<Note> iNoteList, int screen)
    {
        // Null or empty lists show no icon; otherwise one qualifying note is enough.
        if ((iNoteList == null)||(iNoteList.size() == 0))
            return false;

        for(Note sNote : iNoteList){

            if (shouldDisplayIconForNote(sNote, screen))
                return true;
        }

        return false;
    }

    public static boolean isNoteGeneralDivaNoteOrVehicleNote(Note iNote)
    {
        // A note counts here when its reference link is null or empty.
        if ((iNote.getReferenceLink() == null)||("".equalsIgnoreCase(iNote.getReferenceLink())))
            return true;

        return false;
    }

    public static boolean shouldDisplayIconForNote(Note iNote, int screen)
    {
        if (iNote == null)
            return false;

        // Order matters: a stopinfo note with a timetableChange|stops subtype matches this first
        // branch and shows on every screen, not just on details and departures.
        if (isNoteTimeTableChangeInfo(iNote)) {
            return true;
        } else if (isNoteStopBlocking(iNote)) {
            // Stop blocking shows only on departures, while stop info and escalator notes show on
            // details and departures.
            return (screen == SJP_TRIP_DEPARTURES_SCREEN);
        } else if (isNoteStopInfo(iNote)) {
            return (screen != SJP_TRIP_RESULTS_SCREEN);
        }
        else if (isNoteEscalatorOrElevatorInfo(iNote)) {
            return (screen != SJP_TRIP_RESULTS_SCREEN);
        }
        else if (isNoteSpecialTrafficInfo(iNote)) {
            // Special traffic notes never get an icon, even when they have no reference link.
            return false;
        }
        else if (isNoteDisruptionInfo(iNote)) {
            return true;
        }
        else if (isNoteGeneralDivaNoteOrVehicleNote(iNote)) { // notes without reference link -> only on trip details and departures
            return ((screen == SJP_TRIP_RESULT_DETAILS_SCREEN)||(screen == SJP_TRIP_DEPARTURES_SCREEN));
        }

        return false;
    }

    public static String iconForNotesInLocation(List<Note> notes, int screen)
    {
        // The icon is chosen from all notes in the list, not only the ones that qualified for this
        // screen.
        if (!shouldDisplayIconForNotes(notes, screen))
            return null;

        return  iconForNotes(notes);
    }

    public static String iconForNoteInLocation(Note iNote, int screen)
    {
        if (shouldDisplayIconForNote(iNote, screen) == false)
            return null;

        // A single stop-blocking note gets the disruption icon, while iconForNotes checks only
        // disruption info, so a list holding only stop blocking gets the info icon.
        if (!isNoteDisruptionInfo(iNote) && !isNoteStopBlocking(iNote)) {
            return "icon_tripview_info";
        }

        return "icon_tripview_disruption";
    }

    private static String iconForNotes(List<Note> iNoteList)
    {

        if ((iNoteList == null)&&(iNoteList.size() == 0))
        {
            return null;
        }
        else if (doesNoteArrayContainDisruptions(iNoteList))
        {
            return "icon_tripview_disruption";
        }

        return "icon_tripview_info";
    }

    private static boolean doesNoteArrayContainDisruptions(List<Note> iNoteList)
    {
        for(Note sNote : iNoteList)
        {

            // Stops at the first disruption note found.
            if (isNoteDisruptionInfo(sNote)) {
                return true;
            }
        }

        return false;
    }
}
