/*
 * Shows the user's saved Polygo cards as a horizontal carousel that snaps one card at a time or,
 * when none are saved, an empty state with a button that starts Polygo onboarding. Views and click
 * handlers are set once in onViewCreated, while onResume rereads the repository whenever the
 * screen returns, so cards added or removed elsewhere show up. Once the login button has opened
 * the RenteroLibrary login screen, shouldRefreshScreen stays true and each later onResume hands
 * control to the RefreshScreenListener instead of updating this screen. A banner is hidden once
 * any card is valid or the user has dismissed it.
 */
package com.ixvatro.stuttgartjourneyplanner.tickets.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.activities.PolygoCardDetailsActivity;
import com.ixvatro.stuttgartjourneyplanner.polygo.activities.PolygoOnboardingActivity;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;
import com.ixvatro.stuttgartjourneyplanner.polygo.views.PolygocardBannerCallback;
import com.ixvatro.stuttgartjourneyplanner.polygo.views.PolygocardBannerView;
import com.ixvatro.stuttgartjourneyplanner.tickets.adapter.PolygoCardsListAdapter;

import de.rendavia.mticket.RenteroLibrary;

public class TicketsFragment extends Fragment implements PolygoCardsListAdapter.ZeitTicketsAdapterCallback, PolygocardBannerCallback {

    private PolygoCardsRepository repository;

    private RecyclerView recyclerView;
    private PolygoCardsListAdapter adapter;

    private Button depositTicketButton;
    private Button loginOrRegisterButton;
    private Button redeemVoucherButton;

    private AppCompatImageView noLoginImage;
    private PolygocardBannerView polygocardBannerView;

    /**
     * Records whether the saved list was non-empty at the last onResume.
     */
    private boolean hasAnyCardsStored;
    /**
     * Set by the login button; once true, onResume calls refreshScreenListener and skips its own
     * refresh.
     */
    private boolean shouldRefreshScreen = false;
    /**
     * Set by the banner's dismiss callback; as a plain field it keeps the banner hidden only for
     * this fragment instance.
     */
    private boolean wasBannerDismissed = false;

    /**
     * Optional; when unset, the refresh after login does nothing on resume.
     */
    RefreshScreenListener refreshScreenListener;

    public static TicketsFragment newInstance() {
        return new TicketsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tickets_no_polygo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        repository = PolygoCardsRepository.getInstance(getContext());

        setupViews(view);
        setupListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (shouldRefreshScreen) {
            if (refreshScreenListener != null) {
                refreshScreenListener.onRefreshScreen();
            }
        } else {
            // isAnyCardValid is called with null; the banner shows only while no card is valid and
            // it has not been dismissed.
            if (repository.isAnyCardValid(null) || wasBannerDismissed) {
                polygocardBannerView.setVisibility(View.GONE);
            } else {
                polygocardBannerView.setVisibility(View.VISIBLE);
            }

            // The carousel gets the list sorted by validity, while the emptiness check below reads
            // the saved list from the same singleton.
            adapter.submitList(repository.getSavedPolygoCardsSortedByValidity());

            boolean isEmpty = PolygoCardsRepository.getInstance(getContext()).getSavedPolygoCardsList().isEmpty();
            hasAnyCardsStored = !isEmpty;

            // Exactly one of the carousel or the empty-state pair, the image and the deposit
            // button, is visible.
            if (!isEmpty) {
                depositTicketButton.setVisibility(View.GONE);
                noLoginImage.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.GONE);
                noLoginImage.setVisibility(View.VISIBLE);
                depositTicketButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onZeitTicketClicked(PolygoCardWrapper polygoCardWrapper) {
        // Same extras as the expired-cards screen, but started without a result since onResume
        // reloads the list anyway.
        Bundle bundle = new Bundle();
        bundle.putParcelable(PolygoCardDetailsActivity.POLYGO_CARD_EXTRA, polygoCardWrapper);
        bundle.putBoolean(PolygoCardDetailsActivity.IS_EDIT_EXTRA, true);
        startActivity(PolygoCardDetailsActivity.getStartIntent(getContext(), bundle));
    }

    private void setupViews(View view) {
        polygocardBannerView = view.findViewById(R.id.polygocard_banner_view);
        polygocardBannerView.setBannerCallback(this);

        depositTicketButton = view.findViewById(R.id.deposit_ticket_button);
        loginOrRegisterButton = view.findViewById(R.id.login_register_button);
        redeemVoucherButton = view.findViewById(R.id.redeem_voucher_button);

        noLoginImage = view.findViewById(R.id.no_login_image);

        // The cast requires the context to be an Activity; the screen width in pixels is passed to
        // the adapter.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        adapter = new PolygoCardsListAdapter(this, metrics.widthPixels);

        recyclerView = view.findViewById(R.id.polygo_horizontal_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // PagerSnapHelper makes each fling settle on a single card, giving page-like scrolling in
        // the horizontal list.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
    }

    private void setupListeners() {
        depositTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(PolygoOnboardingActivity.getStartIntent(getContext()));
            }
        });

        loginOrRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    RenteroLibrary.showLoginScreen(getActivity(), true);
                    // Set right after opening login, so the next onResume, when the login screen
                    // closes, asks the listener to rebuild the screen.
                    shouldRefreshScreen = true;
                }
            }
        });

        redeemVoucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * The host must set this before the user logs in for the refresh after login to happen.
     */
    public void setOnRefreshScreenListener(RefreshScreenListener listener) {
        this.refreshScreenListener = listener;
    }

    @Override
    public void onBannerClick() {

    }

    @Override
    public void onBannerDismiss() {
        // This fragment changes banner visibility only in onResume, so the flag takes effect
        // there.
        wasBannerDismissed = true;
    }

    @Override
    public void onCheckChanged(boolean isChecked) {

    }

    /**
     * Implemented by the host to rebuild the tickets screen after login.
     */
    public interface RefreshScreenListener {
        void onRefreshScreen();
    }
}
