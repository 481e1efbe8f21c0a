/*
 * Shows a paged onboarding carousel with dot indicators, where the back arrow and system back step
 * one page backwards before leaving the screen. The deposit button starts the NFC scan for a
 * result, and a successful scan closes this screen as well. A long press on the deposit button
 * offers to fill the shared card repository with generated tickets. The buy button hands off to
 * the ticket purchase activity.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.adapter.PolygoOnboardingAdapter;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;

import de.rendavia.mticket.RenteroActivity;

public class PolygoOnboardingActivity extends AppCompatActivity {

    public static Intent getStartIntent(Context context) {
        return new Intent(context, PolygoOnboardingActivity.class);
    }

    /**
     * Request code that links the NFC scan launch to onActivityResult; results carrying any other
     * code are ignored there.
     */
    private static final int NFC_SCAN_RESULT_REQUEST = 11;
    private PolygoCardsRepository repository;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polygo_onboarding);
        repository = PolygoCardsRepository.getInstance(this);
        viewPager = findViewById(R.id.view_pager);
        PolygoOnboardingAdapter adapter = new PolygoOnboardingAdapter(this);
        viewPager.setAdapter(adapter);

        TabLayout indicatorsTabLayout = findViewById(R.id.page_indicator);
        // Passing true lets the indicator tabs rebuild themselves if the adapter's page set
        // changes.
        indicatorsTabLayout.setupWithViewPager(viewPager, true);


        // buttons
        ImageView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button depositTicketButton = findViewById(R.id.deposit_ticket);
        // The label switches to the "new" variant only when cards are already stored; this is
        // checked once in onCreate, so cards added later do not change it until the activity is
        // recreated.
        if (!repository.getSavedPolygoCardsSortedByValidity().isEmpty()) {
            depositTicketButton.setText(R.string.deposit_ticket_new);
        }
        depositTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so onActivityResult can close the onboarding once a card
                // has been scanned.
                startActivityForResult(NfcScanActivity.getStartIntent(PolygoOnboardingActivity.this), NFC_SCAN_RESULT_REQUEST);
            }
        });
        depositTicketButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(PolygoOnboardingActivity.this)
                        .setTitle("Add mocked tickets")
                        .setMessage("Do you want to add some mocked tickets to the app?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                repository.generateMockList();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
                // Returning true consumes the long press, so the normal click that opens the NFC
                // scan does not also fire.
                return true;
            }
        });

        Button buyTicketButton = findViewById(R.id.buy_ticket);
        buyTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PolygoOnboardingActivity.this, RenteroActivity.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back walks the pager one page at a time and only leaves on page 0; for example, from
        // page 2 back goes to 1, then 0, then exits.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, or any other request, leaves the onboarding open.
        if (requestCode == NFC_SCAN_RESULT_REQUEST && resultCode == RESULT_OK) {
            finish();
        }
    }
}
