/*
 * Robolectric tests for TicketListPlainActivity, which reads the selected trip and its tickets
 * from GlobalDataManager. Each test parses a trip from TripHelperTest.TRIP_XML with one ticket
 * element spliced in and stores the results in the global slots. It then builds the activity and
 * looks for the trip view and the ticket rows. The second test drops the trip and narrows
 * AppConfig's ticket list to a single section.
 */
package com.ixvatro.template;

import static com.ixvatro.template.MainActivityTest.find;
import static com.ixvatro.template.MainActivityTest.findText;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelperTest;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The plain ticket list that the trip view's "more ticket info" opens without a ticket shop: the
 * selected trip above its fares, or a row saying there is no fare information.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketListPlainActivityTest {

    @Before
    public void setUp() {
        // The global singletons are initialised before any activity is built. AppConfig gets an
        // anonymous subclass that overrides nothing, so its defaults apply.
        ContextProvider.getInstance().setContext(ApplicationProvider.getApplicationContext());
        ProfileManager.getInstance(ApplicationProvider.getApplicationContext());
        AppConfig.init(new AppConfig() {});
    }

    @Test
    public void listsTheSelectedTripsFaresOrSaysThereAreNone() {
        ArrayList<Trip> trips = new ArrayList<>();
        // The ticket block goes right after the closing ls element, so the parsed trip carries one
        // fare, Einzelticket at 3.30.
        String xml = TripHelperTest.TRIP_XML.replace("</ls>", "</ls><tcs><tc><n>Einzelticket</n><fa>3.30</fa><net>vvs</net></tc></tcs>");
        // The XML is encoded as ISO-8859-1 bytes before parsing, and the handler fills the trips
        // list with what it parses.
        HttpRequest.parseXmlResponse(xml.getBytes(StandardCharsets.ISO_8859_1), new TripResponseHandler(trips));
        // as the trip view's "more ticket info" hands them over
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trips.get(0));
        GlobalDataManager.getInstance().saveGlobalValue("Tickets", trips.get(0).getTickets());

        TicketListPlainActivity list = Robolectric.buildActivity(TicketListPlainActivity.class).setup().get();
        assertNotNull(find(list.findViewById(R.id.ticket_lsit_header), TripView.class));
        assertNotNull(findText(list.findViewById(R.id.ticket_list_content), "Einzelticket"));

        // Only Tickets is removed and SelectedTrip stays, so the next activity takes its
        // no-fare-information branch.
        GlobalDataManager.getInstance().removeGlobalValue("Tickets");
        // A fresh activity is built so that it reads the changed slots during its own setup.
        list = Robolectric.buildActivity(TicketListPlainActivity.class).setup().get();
        View content = list.findViewById(R.id.ticket_list_content);
        assertNotNull(findText(content, I18n.get("NoTicketInformation")));
    }

    @Test
    public void listsTheZonesSectionWithoutASelectedTrip() {
        ArrayList<Trip> trips = new ArrayList<>();
        String xml = TripHelperTest.TRIP_XML.replace("</ls>", "</ls><tcs><tc><n>Einzelticket</n><fa>3.30</fa><net>vvs</net></tc></tcs>");
        HttpRequest.parseXmlResponse(xml.getBytes(StandardCharsets.ISO_8859_1), new TripResponseHandler(trips));
        // Removed explicitly because GlobalDataManager is a singleton whose values can remain from
        // an earlier test.
        GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
        GlobalDataManager.getInstance().saveGlobalValue("Tickets", trips.get(0).getTickets());
        // With only the zones entry in Ticket_List, the content is expected to show that section's
        // label.
        AppConfig.getInstance().Ticket_List = new String[]{"<Ticket.Zones>"};

        TicketListPlainActivity list = Robolectric.buildActivity(TicketListPlainActivity.class).setup().get();
        assertNotNull(findText(list.findViewById(R.id.ticket_list_content), I18n.get("Ticket.Zones")));
    }
}
