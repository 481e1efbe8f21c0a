/*
 * Shows one scrolling list that mixes the stored travel cards with the shop's valid tickets, both
 * fed into a single adapter. onViewCreated builds the views, fetches the two repository singletons
 * and fills both lists once. onStart then registers for the ticket library's sync events, starts a
 * sync and reloads the tickets, and each sync outcome reloads them again until onStop unregisters.
 * A banner is shown on each resume while no card is valid and the user hasn't dismissed it. Card
 * details are opened for a result, and an OK result under the shared request code refreshes the
 * card list.
 */
package com.ixvatro.stuttgartjourneyplanner.tickets.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.activities.NfcScanActivity;
import com.ixvatro.stuttgartjourneyplanner.polygo.activities.PolygoCardDetailsActivity;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;
import com.ixvatro.stuttgartjourneyplanner.polygo.views.PolygocardBannerCallback;
import com.ixvatro.stuttgartjourneyplanner.polygo.views.PolygocardBannerView;
import com.ixvatro.stuttgartjourneyplanner.tickets.adapter.MyTicketsListAdapter;
import com.ixvatro.stuttgartjourneyplanner.tickets.adapter.PolygoCardsListAdapter;
import com.ixvatro.stuttgartjourneyplanner.tickets.data.Ticket;
import com.ixvatro.stuttgartjourneyplanner.tickets.repo.TicketsRepository;

import java.util.List;

import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.request.HttpResponseStatus;

public class ValidTicketsFragment extends Fragment implements
        MyTicketsListAdapter.MyTicketsAdapterCallback,
        PolygoCardsListAdapter.ZeitTicketsAdapterCallback,
        PolygocardBannerCallback,
        RenteroLibraryTicketSyncEventListener2 {

    /**
     * Used when opening card details and checked in onActivityResult; only this code together with
     * RESULT_OK refreshes the cards.
     */
    private static final int DELETE_POLYGO_CARD_REQUEST_CODE = 1;

    private RecyclerView recyclerView;
    private MyTicketsListAdapter adapter;
    private PolygocardBannerView polygocardBannerView;
    private PolygoCardsRepository polygoCardsRepository;
    private TicketsRepository ticketsRepository;
    /**
     * Kept only in this fragment instance and not written to the saved state Bundle, so a newly
     * created fragment starts with the banner allowed again.
     */
    private boolean wasBannerDismissed = false;

    public static ValidTicketsFragment newInstance() {
        return new ValidTicketsFragment();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_valid_tickets, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        polygoCardsRepository = PolygoCardsRepository.getInstance(getContext());
        ticketsRepository = TicketsRepository.getInstance();

        // Must run before the two submit calls below, because it creates the adapter they use.
        setupViews(view);

        adapter.submitPolygoCardsList(polygoCardsRepository.getValidAndFutureTickets());
        // The ticket list shown here is whatever the last load stored, which is an empty list
        // before any load has run; onStart reloads it.
        adapter.submitTicketsList(ticketsRepository.getValidTickets(getContext()));
    }

    /**
     * The shop's tickets show as the library holds them, and again once its ticket sync (with the
     * tickets' pages) has ended.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Registering before syncTickets means that a sync which ends quickly still reaches
        // onTicketSyncFinished or onTicketSyncFailed.
        RenteroLibrary.addTicketSyncEventListener(this);
        RenteroLibrary.syncTickets(getContext(), false, true);
        loadValidTickets();
    }

    @Override
    public void onStop() {
        // Paired with the registration in onStart, so sync callbacks stop reaching the fragment
        // while it is not started.
        RenteroLibrary.removeTicketSyncEventListener(this);
        super.onStop();
    }

    private void loadValidTickets() {
        // The callback reads the list back through getValidTickets, which by then holds the set
        // that this load just stored.
        ticketsRepository.loadValidTickets(getContext(), () -> adapter.submitTicketsList(ticketsRepository.getValidTickets(getContext())));
    }

    @Override
    public void onTicketSyncFinished(boolean isDeleted) {
        // The isDeleted flag is not used; any finished sync just reloads the list.
        loadValidTickets();
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus status) {
        // A failed sync still reloads, so the list shows what the library holds locally, whatever
        // the status.
        loadValidTickets();
    }

    @Override
    public void onTicketMetaDownloadStarted(int count) {
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> purchaseIds) {
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus httpResponseStatus, List<String> purchaseIds) {
    }

    @Override
    public void onTicketMetaDownloadStopped() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so returning from the card details or a scan updates the
        // banner; once dismissed, it stays hidden for this instance even with no valid card.
        if (!polygoCardsRepository.isAnyCardValid(null) && !wasBannerDismissed){
            polygocardBannerView.setVisibility(View.VISIBLE);
        } else {
            polygocardBannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == DELETE_POLYGO_CARD_REQUEST_CODE){
            adapter.submitPolygoCardsList(polygoCardsRepository.getValidAndFutureTickets());
        }
    }

    @Override
    public void onCheckChanged(boolean isChecked) {
    }

    @Override
    public void onTicketClicked(Ticket ticket) {
        try {
            RenteroLibrary.showTicket(getContext(), ticket.getPurchaseId());
        } catch (TicketNotFoundException e) {
            // A ticket the library can no longer find is only logged, and the click then has no
            // visible effect.
            e.printStackTrace();
        }
    }

    @Override
    public void onDepositTicketClicked() {
        startActivity(NfcScanActivity.getStartIntent(getContext()));
    }

    @Override
    public void onZeitTicketClicked(PolygoCardWrapper polygoCardWrapper) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PolygoCardDetailsActivity.POLYGO_CARD_EXTRA, polygoCardWrapper);
        // The card travels as a Parcelable with the edit flag set to true; the details screen's OK
        // result under the request code triggers the card refresh in onActivityResult.
        bundle.putBoolean(PolygoCardDetailsActivity.IS_EDIT_EXTRA, true);

        startActivityForResult(
                PolygoCardDetailsActivity.getStartIntent(getContext(), bundle),
                DELETE_POLYGO_CARD_REQUEST_CODE);
    }

    @Override
    public void onBannerClick() {
    }

    @Override
    public void onBannerDismiss() {
        // Only records the dismissal; onResume reads the flag when choosing the banner's
        // visibility.
        wasBannerDismissed = true;
    }

    private void setupViews(View view) {
        polygocardBannerView = view.findViewById(R.id.polygocard_banner_view);
        polygocardBannerView.setBannerCallback(this);
        recyclerView = view.findViewById(R.id.recycler_view);

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        adapter = new MyTicketsListAdapter(this, this, metrics.widthPixels, true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    }
}
