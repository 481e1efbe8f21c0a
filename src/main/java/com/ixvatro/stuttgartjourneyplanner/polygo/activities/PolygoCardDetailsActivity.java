/*
 * Shows one saved or new fare card passed in through intent extras, fills its detail views and
 * lets the user switch it active or inactive. The changes are written back through the shared
 * PolygoCardsRepository. onCreate runs in a fixed order: it prepares the global config, reads the
 * card and edit flag from the extras, finds the views, fills them, starts a ticket-details request
 * and only then attaches listeners. In edit mode the buttons edit, buy or delete the card.
 * Otherwise they save the card, with an optional warning dialog, or cancel. The card object,
 * receivedCard, is shared by every listener and dialog and is mutated in place before each
 * repository write.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.response.TicketDetailsResponse;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsService;
import com.ixvatro.stuttgartjourneyplanner.polygo.views.PolygoCardView;

import de.rendavia.mticket.RenteroActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PolygoCardDetailsActivity extends AppCompatActivity {

    /**
     * Extra keys that callers put into the bundle passed to getStartIntent: the card as a
     * Parcelable and the edit-mode boolean.
     */
    public static String POLYGO_CARD_EXTRA = "polygo_card_extra";
    public static String IS_EDIT_EXTRA = "is_edit_extra";
    /**
     * Request code passed when the manual-input screen is started from the edit button.
     */
    private static final int LAUNCH_MANUALINPUT = 12;

    private PolygoCardView polygoCardView;
    private TextView cardDetailsInfoType;
    private TextView cardDetailsInfoZone;
    private TextView cardDetailsInfoValidity;
    private SwitchCompat activateCardSwitch;
    private Button saveButton;
    private Button cancelButton;

    private boolean isEditScreen;

    private PolygoCardsRepository polygoCardsRepository;
    private PolygoCardWrapper receivedCard;
    /**
     * Kept so onDestroy can dispose the ticket-details subscription.
     */
    private Disposable ticketDetailsDisposable;

    /**
     * Copies every entry of the given bundle onto the intent, so callers must already have put
     * POLYGO_CARD_EXTRA and IS_EDIT_EXTRA into it.
     */
    public static Intent getStartIntent(Context context, Bundle extras) {
        Intent intent = new Intent(context, PolygoCardDetailsActivity.class);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_polygo_card_details);

        // Runs before the repository is fetched so that AppConfig and the singletons it sets up
        // are initialized before anything else uses them.
        checkAppconfig(getApplicationContext());

        polygoCardsRepository = PolygoCardsRepository.getInstance(this);

        // getExtras() is dereferenced directly, so starting without extras throws a
        // NullPointerException; a missing flag reads as false, which selects new-card mode.
        isEditScreen = getIntent().getExtras().getBoolean(IS_EDIT_EXTRA);
        receivedCard = getIntent().getExtras().getParcelable(POLYGO_CARD_EXTRA);

        // Must precede setData, which writes into the views looked up here.
        setupView();

        if (receivedCard != null) {
            setData(receivedCard);
            getPolygoCardDetails();
        }
        // Attached after setData so that the setChecked call in setData does not fire the switch
        // listener and its repository write or dialog.
        setupListeners();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        // Stops the pending request from delivering a result to a destroyed activity.
        if (ticketDetailsDisposable != null) {
            ticketDetailsDisposable.dispose();
        }
        super.onDestroy();
    }

    private void getPolygoCardDetails() {
        Date currentTime = Calendar.getInstance().getTime();
        // Locale.US keeps the eight-digit year-month-day string in ASCII digits whatever the
        // device locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);

        // The request runs on the IO scheduler and its callbacks are delivered on the main thread;
        // the tariff id of the received card is sent as a string.
        ticketDetailsDisposable = PolygoCardsService.getInstance().getTicketDetails("rapidJSON", "vvs", format.format(currentTime), String.valueOf(receivedCard.getTariffId()), "de")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<TicketDetailsResponse>() {
                    @Override
                    public void onSuccess(@NonNull TicketDetailsResponse ticketDetailsResponse) {
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }
                });
    }

    private void setupView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        toolbar.setTitle(R.string.my_timeticket);
        setSupportActionBar(toolbar);

        polygoCardView = findViewById(R.id.activity_polygo_card_details_card_view);
        cardDetailsInfoType = findViewById(R.id.activity_polygo_card_details_info_type);
        cardDetailsInfoZone = findViewById(R.id.activity_polygo_card_details_info_zones);
        cardDetailsInfoValidity = findViewById(R.id.activity_polygo_card_details_info_validity);
        activateCardSwitch = findViewById(R.id.activity_polygo_card_details_apply_switch);
        saveButton = findViewById(R.id.activity_polygo_card_details_save_button);
        cancelButton = findViewById(R.id.activity_polygo_card_details_cancel_button);
    }

    private void setupListeners() {
        activateCardSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (receivedCard != null) {

                if (isChecked) {
                    if (polygoCardsRepository.isAnySavedCardValidAndActive(null)) {
                        showActivateCardPopup();
                    } else {
                        receivedCard.setActive(true);
                    }
                } else {
                    receivedCard.setActive(false);
                }

                polygoCardsRepository.editPolygoCard(receivedCard);
            }
        });

        // Edit mode: a scanned card gets a buy button, a manually entered one gets an edit button,
        // and the cancel button becomes delete.
        if (isEditScreen) {
            if (receivedCard.wasEnteredByScan()) {
                saveButton.setText(R.string.buy_zeitticket);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(PolygoCardDetailsActivity.this, RenteroActivity.class));
                    }
                });
            } else {
                saveButton.setText(R.string.edit_ticket);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The manual-input screen is launched and this screen closes at once with
                        // RESULT_OK, without waiting for the request-code result.
                        startActivityForResult(PolygoCardManualInputActivity.getStartIntent(PolygoCardDetailsActivity.this, receivedCard), LAUNCH_MANUALINPUT);
                        Intent returnIntent = new Intent();
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });
            }

            cancelButton.setText(R.string.delete_ticket);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The app's launch intent with CLEAR_TOP and CLEAR_TASK restarts the task from
                    // its launcher screen; the card is removed after that start call.
                    Intent newIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(newIntent);

                    polygoCardsRepository.removePolygoCard(receivedCard);

                    Intent returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });

        } else {
            // New-card mode: save either shows the warning dialog or saves directly, depending on
            // the stored prompt flag.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (polygoCardsRepository.getShowSavePrompt()) {
                        showSaveCardPopup();
                    } else {
                        saveTicketAndClose();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

    }

    private void setData(@NonNull PolygoCardWrapper wrapper) {
        PolygoCard card = wrapper.getPolygoCard();
        polygoCardView.setTicketData(card);

        // A resource id of -1 marks a card without a known type, which is shown with the
        // manual-ticket label.
        if (card.getCardTypeResourceId() == -1) {
            cardDetailsInfoType.setText(getString(R.string.tickettype_manual));
        } else {
            cardDetailsInfoType.setText(getString(card.getCardTypeResourceId()));
        }

        // The zone count picks the text. Exactly 8 zones gives the all-zones text. 2 to 7 zones
        // give the multiple-zones text; for example, 3 zones fill it with the zone string. 0 or 1
        // zone gives the single-zone text.
        if (card.getValidZones().length == 8) {
            cardDetailsInfoZone.setText(getResources().getString(R.string.for_zone_all));
        } else if (card.getValidZones().length > 1) {
            cardDetailsInfoZone.setText(getResources().getString(R.string.for_zone_multiple, card.getValidZonesAsString()));
        } else {
            cardDetailsInfoZone.setText(getResources().getString(R.string.for_zone_single, card.getValidZonesAsString()));
        }

        cardDetailsInfoValidity.setText(getString(R.string.valid_from_until, card.getValidFrom(), card.getValidTo()));

        // A scanned card is pre-activated when no saved card is currently valid and active;
        // otherwise the switch mirrors the stored flag. Nothing is written to the repository here.
        if (!polygoCardsRepository.isAnySavedCardValidAndActive(null)
                && receivedCard.wasEnteredByScan()) {
            activateCardSwitch.setChecked(true);
            receivedCard.setActive(true);
        } else {
            activateCardSwitch.setChecked(receivedCard.isActive());
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it or by pressing back, so one of its two
     * buttons always decides the card's state.
     */
    private void showActivateCardPopup() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(R.string.tariff_calculation);
        dialogBuilder.setMessage(R.string.tariff_calculation_description);
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                // Every saved card is deactivated before this one is activated. If the received
                // card is in the saved list, the loop resets it too, so the activation has to come
                // after the loop.
                List<PolygoCardWrapper> polygoCardWrappers = polygoCardsRepository.getSavedPolygoCardsList();
                for (PolygoCardWrapper pcWrapper : polygoCardWrappers) {
                    pcWrapper.setActive(false);
                    polygoCardsRepository.editPolygoCard(pcWrapper);
                }

                receivedCard.setActive(true);
                polygoCardsRepository.editPolygoCard(receivedCard);
            }
        });
        dialogBuilder.setNegativeButton(R.string.do_not_apply, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                // Unchecking the switch fires its listener again with isChecked false, which also
                // sets the card inactive and saves it.
                activateCardSwitch.setChecked(false);
                receivedCard.setActive(false);
                polygoCardsRepository.editPolygoCard(receivedCard);

            }
        });
        dialogBuilder.create().show();
    }

    /**
     * Checks if the AppConfig was set already and, if it was not, initializes it together with
     * the context provider, profile manager, image package and language.
     *
     * @param context as parameter
     */
    public void checkAppconfig(Context context) {
        try {
            // AppConfig.getInstance throwing IllegalStateException is taken as the signal that
            // nothing has been initialized yet.
            AppConfig.getInstance();
        } catch (IllegalStateException e) {
            AppConfig.init(new StuttgartJourneyPlannerAppConfig());
            ContextProvider.getInstance().setContext(context);

            // The two-argument getInstance call creates the profile manager with the context
            // before the no-argument call retrieves it for init.
            ProfileManager.getInstance(context, true);
            ProfileManager.getInstance().init();

            ImageHelper.PACKAGE = context.getPackageName();
            I18n.setLanguage(context.getResources().getString(R.string.client_language));
        }
    }


    private void showSaveCardPopup() {
        String msg = getString(R.string.ticket_save_warning);

        // depending on tariff type show additional hints
        if (receivedCard.getPolygoCard().getTariffId() == 11
                || receivedCard.getPolygoCard().getTariffId() == 20
                || receivedCard.getPolygoCard().getTariffId() == 12
                || receivedCard.getPolygoCard().getTariffId() == 21
                || receivedCard.getPolygoCard().getTariffId() == 13
                || receivedCard.getPolygoCard().getTariffId() == 22
                || receivedCard.getPolygoCard().getTariffId() == 14
                || receivedCard.getPolygoCard().getTariffId() == 24
                || receivedCard.getPolygoCard().getTariffId() == 15
                || receivedCard.getPolygoCard().getTariffId() == 18
                || receivedCard.getPolygoCard().getTariffId() == 16
                || receivedCard.getPolygoCard().getTariffId() == 4) {

            msg += "\n" + getString(R.string.ticket_save_warning_time_ticket_addition);
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.warning);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveTicketAndClose();
            }
        });
        // Clears the stored prompt flag, so later saves go straight to saveTicketAndClose, then
        // saves as the OK button does.
        alertDialog.setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                polygoCardsRepository.setShowSavePrompt(false);
                dialog.dismiss();
                saveTicketAndClose();
            }
        });
        alertDialog.create().show();
    }

    /**
     * The activity is not finished directly: restarting the launch intent with CLEAR_TASK removes
     * it from the back stack.
     */
    private void saveTicketAndClose() {
        polygoCardsRepository.saveNewPolygoCard(receivedCard);
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
