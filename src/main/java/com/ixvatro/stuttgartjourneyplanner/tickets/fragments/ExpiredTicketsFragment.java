/*
 * Lists the user's expired Polygo cards and opens a card's details screen when one is tapped.
 * onViewCreated gets both repository singletons, builds the adapter and fills it with the expired
 * cards; onActivityResult refills the list when the details screen it started returns RESULT_OK.
 * The fragment serves as both callbacks of MyTicketsListAdapter, so card taps and the deposit
 * action both land here.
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
import com.ixvatro.stuttgartjourneyplanner.tickets.adapter.MyTicketsListAdapter;
import com.ixvatro.stuttgartjourneyplanner.tickets.adapter.PolygoCardsListAdapter;
import com.ixvatro.stuttgartjourneyplanner.tickets.data.Ticket;
import com.ixvatro.stuttgartjourneyplanner.tickets.repo.TicketsRepository;

public class ExpiredTicketsFragment extends Fragment implements MyTicketsListAdapter.MyTicketsAdapterCallback, PolygoCardsListAdapter.ZeitTicketsAdapterCallback {

    /**
     * Tags the details-screen start so its result can be matched; RESULT_OK under this code
     * triggers a reload of the expired cards.
     */
    private static final int DELETE_POLYGO_CARD_REQUEST_CODE = 1;

    private RecyclerView recyclerView;

    private MyTicketsListAdapter adapter;

    private TicketsRepository ticketsRepository;
    private PolygoCardsRepository polygoCardsRepository;

    public static ExpiredTicketsFragment newInstance() {
        return new ExpiredTicketsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expired_tickets, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetched here because PolygoCardsRepository needs a Context, which is available once the
        // view is being created.
        polygoCardsRepository = PolygoCardsRepository.getInstance(getContext());
        ticketsRepository = TicketsRepository.getInstance();

        setupViews(view);

        // adapter only exists after setupViews, so this first submit must follow it.
        adapter.submitPolygoCardsList(polygoCardsRepository.getExpiredPolygoCardList());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reloads; a cancelled details screen leaves the list as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == DELETE_POLYGO_CARD_REQUEST_CODE) {
                adapter.submitPolygoCardsList(polygoCardsRepository.getExpiredPolygoCardList());
            }
        }
    }

    @Override
    public void onTicketClicked(Ticket ticket) {

    }

    @Override
    public void onDepositTicketClicked() {
        // Started without a result, so this list is not reloaded when the scan screen closes.
        startActivity(NfcScanActivity.getStartIntent(getContext()));
    }

    @Override
    public void onZeitTicketClicked(PolygoCardWrapper polygoCardWrapper) {
        // The card is passed as a Parcelable extra with IS_EDIT_EXTRA true, and the screen is
        // started for result so a change there can refresh this list.
        Bundle bundle = new Bundle();
        bundle.putParcelable(PolygoCardDetailsActivity.POLYGO_CARD_EXTRA, polygoCardWrapper);
        bundle.putBoolean(PolygoCardDetailsActivity.IS_EDIT_EXTRA, true);
        startActivityForResult(PolygoCardDetailsActivity.getStartIntent(getContext(), bundle), DELETE_POLYGO_CARD_REQUEST_CODE);
    }

    private void setupViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);

        // The display width in pixels is passed to the adapter; the cast requires the fragment's
        // context to be an Activity.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // This fragment acts as both the tickets callback and the Polygo cards callback.
        adapter = new MyTicketsListAdapter(this, this, metrics.widthPixels, false);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }
}
