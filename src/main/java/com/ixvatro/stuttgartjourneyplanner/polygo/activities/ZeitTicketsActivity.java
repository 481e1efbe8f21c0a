/*
 * Lists the stored cards, sorted by validity, in a RecyclerView that is refreshed on every resume,
 * and closes when no cards remain. Tapping a card opens its details in edit mode. An
 * "openSingleTicket" extra opens the first valid or upcoming ticket once. The buttons start an NFC
 * deposit or show the product list through the purchase library.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.adapter.ZeitTicketsAdapter;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;
import com.ixvatro.stuttgartjourneyplanner.polygo.views.PolygocardBannerView;

import de.rendavia.mticket.RenteroLibrary;

public class ZeitTicketsActivity extends AppCompatActivity implements ZeitTicketsAdapter.ZeitTicketsAdapterCallback {

    public static Intent getStartIntent(Context context){
        return new Intent(context, ZeitTicketsActivity.class);
    }


    private ZeitTicketsAdapter adapter;
    private PolygoCardsRepository repository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zeit_tickets);
        repository = PolygoCardsRepository.getInstance(this);
        setupView();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // Returning true marks up navigation as handled once back has run.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume so that changes made in the deposit or details screens show up on
        // return; if every card has been removed, the screen closes itself.
        if (repository.getSavedPolygoCardsSortedByValidity().isEmpty()) {
            finish();
        } else {
            adapter.submitList(repository.getSavedPolygoCardsSortedByValidity());
        }

        // The extra is removed before opening the ticket, because getIntent returns the same
        // intent on every resume; without the removal, returning from the details screen would
        // reopen it again and again.
        if (getIntent().hasExtra("openSingleTicket")) {
            getIntent().removeExtra("openSingleTicket");
            // Takes the first entry of the valid-and-future list and casts it to the wrapper type
            // the details screen expects.
            onZeitTicketClicked((PolygoCardWrapper) repository.getValidAndFutureTickets().get(0));
        }
    }

    private void setupView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        toolbar.setTitle(R.string.my_tickets);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        PolygocardBannerView videoBanner = findViewById(R.id.fix_hint_banner);
        videoBanner.setBannerType(PolygocardBannerView.PolygocardBannerType.FIX_HINT);

        adapter = new ZeitTicketsAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // buttons
        Button depositTicketButton = findViewById(R.id.deposit_ticket);
        // Label chosen once at setup, as on the onboarding screen.
        if (!repository.getSavedPolygoCardsSortedByValidity().isEmpty()) {
            depositTicketButton.setText(R.string.deposit_ticket_new);
        }
        depositTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without a result request; newly scanned cards appear through the refresh
                // in onResume.
                startActivity(NfcScanActivity.getStartIntent(ZeitTicketsActivity.this));
            }
        });

        Button buyTicketButton = findViewById(R.id.buy_ticket);
        buyTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenteroLibrary.showProductListScreen(ZeitTicketsActivity.this, true);
            }
        });
    }

    @Override
    public void onZeitTicketClicked(PolygoCardWrapper data) {
        // The card travels as a Parcelable, and IS_EDIT_EXTRA set to true opens the details screen
        // in edit mode.
        Bundle extras = new Bundle();
        extras.putParcelable(PolygoCardDetailsActivity.POLYGO_CARD_EXTRA, data);
        extras.putBoolean(PolygoCardDetailsActivity.IS_EDIT_EXTRA, true);
        startActivity(PolygoCardDetailsActivity.getStartIntent(ZeitTicketsActivity.this
                , extras));
    }
}
