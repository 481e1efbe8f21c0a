/*
 * Lets the user pick one tariff from a radio list and toggle first class, then returns the choice
 * to the caller. The current selection lives in three fields, and the same three keys are used for
 * the start intent, the saved instance state and the result intent. On creation the fields come
 * from saved state if there is any, otherwise from the intent extras, and they are then pushed
 * into the views. Listeners are attached last, and from then on they only update the fields.
 * Nothing is returned until the confirm menu item sends the result and finishes.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.Tariff;

public class TariffSelectionActivity extends AppCompatActivity {

    /**
     * These keys are shared by getStartIntent, onSaveInstanceState and sendSelectedTariff, so a
     * result can be passed straight back into getStartIntent on the next launch.
     */
    public static final String SELECTED_TARIFF_ID_EXTRA = "selected_tariff_id_extra";
    public static final String SELECTED_TARIFF_RESOURCE_ID_EXTRA = "selected_tariff_resource_id_extra";
    public static final String IS_FIRST_CLASS_EXTRA = "is_first_class_extra";

    private boolean isFirstClass = false;
    /**
     * Holds a Tariff base id; it stays 0 when nothing was passed in or restored.
     */
    private int selectedTariffId;
    /**
     * The tariff's name string resource, carried alongside the id so the caller receives both.
     */
    private int selectedTariffResourceId;

    private SwitchCompat classSwitch;
    private RadioGroup radioGroup;

    public static Intent getStartIntent(Context context, int selectedTariffId, int selectedTariffResourceId, boolean isFirstClass){
        Intent intent = new Intent(context, TariffSelectionActivity.class);
        intent.putExtra(SELECTED_TARIFF_ID_EXTRA, selectedTariffId);
        intent.putExtra(IS_FIRST_CLASS_EXTRA, isFirstClass);
        intent.putExtra(SELECTED_TARIFF_RESOURCE_ID_EXTRA, selectedTariffResourceId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariff_selection);

        // Must run before setDataToViews, which reads classSwitch and radioGroup.
        setupViews();

        // Restored state takes priority over the intent, because after recreation the user may
        // have changed the selection since launch.
        if (savedInstanceState != null) {
            isFirstClass = savedInstanceState.getBoolean(IS_FIRST_CLASS_EXTRA, false);
            selectedTariffResourceId = savedInstanceState.getInt(SELECTED_TARIFF_RESOURCE_ID_EXTRA, 0);
            selectedTariffId = savedInstanceState.getInt(SELECTED_TARIFF_ID_EXTRA, 0);
            setDataToViews();
        }

        Bundle extras = getIntent().getExtras();
        // Intent extras are read only on a fresh start; with no extras the fields keep their
        // defaults and no radio button is checked.
        if (savedInstanceState == null && extras != null) {
            getIntentData();
            setDataToViews();
        }

        // Attached after setDataToViews so the programmatic setChecked and check calls do not
        // trigger the listeners.
        setupListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(IS_FIRST_CLASS_EXTRA, isFirstClass);
        outState.putInt(SELECTED_TARIFF_RESOURCE_ID_EXTRA, selectedTariffResourceId);
        outState.putInt(SELECTED_TARIFF_ID_EXTRA, selectedTariffId);
        // Saves the fields rather than reading the views, because the listeners keep the fields in
        // step with the views.
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the action_confirm item handled below.
        getMenuInflater().inflate(R.menu.zone_selection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only confirm returns a result; every other item, including home, goes to the default
        // handling.
        if(menuItem.getItemId() == R.id.action_confirm){
            sendSelectedTariff();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up is treated as back, which finishes the activity without calling setResult, so the
        // caller gets no selection.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The icon and title are set before setSupportActionBar hands the toolbar over to the
        // action bar.
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        toolbar.setTitle(R.string.tariff_title);
        setSupportActionBar(toolbar);
        radioGroup = findViewById(R.id.radio_group);
        classSwitch = findViewById(R.id.class_switch);
    }

    private void setupListeners() {
        classSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the field changes; the value reaches the caller when confirm is pressed.
                TariffSelectionActivity.this.isFirstClass = isChecked;
            }
        });

        // Maps each radio button to its Tariff. A checked id with no branch here leaves the
        // previous selection unchanged. This chain must stay in step with the switch in
        // setDataToViews.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.week_ticket_everyone) {
                    setTariffNameAndId(Tariff.WEEK_TICKET_EVERYONE);
                } else if (checkedId == R.id.monthly_ticket_everyone) {
                    setTariffNameAndId(Tariff.MONTHLY_TICKET_EVERYONE);
                } else if (checkedId == R.id.training_ticket) {
                    setTariffNameAndId(Tariff.TRAINING_TICKET);
                } else if (checkedId == R.id.school_subscription) {
                    setTariffNameAndId(Tariff.SCHOOL_SUBSCRIPTION);
                } else if (checkedId == R.id.training_subscription) {
                    setTariffNameAndId(Tariff.SUBSCRIPTION_TRAINING);
                } else if (checkedId == R.id.student_ticket) {
                    setTariffNameAndId(Tariff.STUDENT_TICKET);
                } else if (checkedId == R.id.monthly_ticket_9am) {
                    setTariffNameAndId(Tariff.MONTHLY_TICKET_9AM);
                } else if (checkedId == R.id.monthly_ticket_senior) {
                    setTariffNameAndId(Tariff.MONTHLY_TICKET_SENIOR);
                } else if (checkedId == R.id.annual_ticket_senior) {
                    setTariffNameAndId(Tariff.ANNUAL_TICKET_SENIOR);
                } else if (checkedId == R.id.monthly_ticket_2pm_junior) {
                    setTariffNameAndId(Tariff.MONTHLY_TICKET_2PM_JUNIOR);
                } else if (checkedId == R.id.monthly_ticket_2pm_junior_bonuscard) {
                    setTariffNameAndId(Tariff.MONTHLY_TICKET_2PM_JUNIOR_BONUSCARD);
                } else if (checkedId == R.id.subscription_instant_2pm_junior) {
                    setTariffNameAndId(Tariff.SUBSCRIPTION_INSTANT_2PM_JUNIOR);
                } else if (checkedId == R.id.annual_ticket_2pm_junior) {
                    setTariffNameAndId(Tariff.ANNUAL_TICKET_2PM_JUNIOR);
                } else if (checkedId == R.id.annual_ticket_everyone) {
                    setTariffNameAndId(Tariff.ANNUAL_TICKET_EVERYONE);
                } else if (checkedId == R.id.annual_ticket_plus_everyone) {
                    setTariffNameAndId(Tariff.ANNUAL_TICKET_PLUS_EVERYONE);
                } else if (checkedId == R.id.annual_ticket_9am) {
                    setTariffNameAndId(Tariff.ANNUAL_TICKET_9AM);
                } else if (checkedId == R.id.subscription_plus_9am) {
                    setTariffNameAndId(Tariff.SUBSCRIPTION_PLUS_9AM);
                }
            }
        });
    }

    /**
     * The base id is what setDataToViews uses via Tariff.fromValue to re-check the right button,
     * while the name resource goes back to the caller.
     */
    private void setTariffNameAndId(Tariff tariff) {
        selectedTariffId = tariff.getBaseId();
        selectedTariffResourceId = tariff.getNameResource();
    }

    /**
     * Uses the same keys as the start intent and finishes immediately after setResult, so the
     * caller reads the result from onActivityResult.
     */
    private void sendSelectedTariff() {
        Intent intent = new Intent();
        intent.putExtra(SELECTED_TARIFF_ID_EXTRA, selectedTariffId);
        intent.putExtra(SELECTED_TARIFF_RESOURCE_ID_EXTRA, selectedTariffResourceId);
        intent.putExtra(IS_FIRST_CLASS_EXTRA, isFirstClass);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void getIntentData() {
        // Missing extras fall back to economy class and id 0.
        isFirstClass = getIntent().getBooleanExtra(IS_FIRST_CLASS_EXTRA, false);
        selectedTariffResourceId = getIntent().getIntExtra(SELECTED_TARIFF_RESOURCE_ID_EXTRA, 0);
        selectedTariffId = getIntent().getIntExtra(SELECTED_TARIFF_ID_EXTRA, 0);
    }

    private void setDataToViews() {
        classSwitch.setChecked(isFirstClass);
        // -1 means no radio button should be checked.
        int resId = -1;
        // Converts the stored base id back to a Tariff; an id with no matching tariff yields null
        // and leaves the group unchecked.
        Tariff tariff = Tariff.fromValue(selectedTariffId);
        if(tariff != null){
            // This is the inverse of the listener mapping in setupListeners; a new tariff needs a
            // case here and a branch there.
            switch (tariff){
                case WEEK_TICKET_EVERYONE:
                    resId = R.id.week_ticket_everyone;
                    break;
                case MONTHLY_TICKET_EVERYONE:
                    resId = R.id.monthly_ticket_everyone;
                    break;
                case SUBSCRIPTION_TRAINING:
                    resId = R.id.training_subscription;
                    break;
                case STUDENT_TICKET:
                    resId = R.id.student_ticket;
                    break;
                case TRAINING_TICKET:
                    resId = R.id.training_ticket;
                    break;
                case MONTHLY_TICKET_SENIOR:
                    resId = R.id.monthly_ticket_senior;
                    break;
                case ANNUAL_TICKET_9AM:
                    resId = R.id.annual_ticket_9am;
                    break;
                case ANNUAL_TICKET_PLUS_EVERYONE:
                    resId = R.id.annual_ticket_plus_everyone;
                    break;
                case ANNUAL_TICKET_EVERYONE:
                    resId = R.id.annual_ticket_everyone;
                    break;
                case ANNUAL_TICKET_2PM_JUNIOR:
                    resId = R.id.annual_ticket_2pm_junior;
                    break;
                case SUBSCRIPTION_INSTANT_2PM_JUNIOR:
                    resId = R.id.subscription_instant_2pm_junior;
                    break;
                case MONTHLY_TICKET_2PM_JUNIOR_BONUSCARD:
                    resId = R.id.monthly_ticket_2pm_junior_bonuscard;
                    break;
                case MONTHLY_TICKET_2PM_JUNIOR:
                    resId = R.id.monthly_ticket_2pm_junior;
                    break;
                case ANNUAL_TICKET_SENIOR:
                    resId = R.id.annual_ticket_senior;
                    break;
                case MONTHLY_TICKET_9AM:
                    resId = R.id.monthly_ticket_9am;
                    break;
                case SCHOOL_SUBSCRIPTION:
                    resId = R.id.school_subscription;
                    break;
                case SUBSCRIPTION_PLUS_9AM:
                    resId = R.id.subscription_plus_9am;
                    break;
            }
        }

        // Without a match the group keeps whatever the layout checked by default.
        if(resId != -1){
            radioGroup.check(resId);
        }
    }
}
