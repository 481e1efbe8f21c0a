/*
 * Builds a ticket-holder chooser for a ticketing custom option. It has a tappable header row that
 * shows "me". Depending on which of TITLE, NAME and BIRTHDATE the app config's ticket holder
 * selection contains, it also creates a gender spinner, a name field and a birthdate button, all
 * hidden at first. Tapping the header opens a dialog that switches between the "me" state and the
 * other-person state, and each switch toggles those inputs. Every input change, state switch or
 * predefined value ends in updateCustomOption. That method rebuilds the value from currentState,
 * currentBirthDate and the widgets, then passes it to the listener under the option's name.
 */
package com.ixvatro.efa.mentzticketing.views.customoptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

public class MentzTicketingTicketHolderCustomOptionView extends MentzTicketingCustomOptionView implements View.OnClickListener {

    /**
     * In STATE_ME the optional inputs are hidden and cleared. In STATE_OTHER they are shown and
     * must be filled before a value is reported.
     */
    private static final int STATE_ME = 0;
    private static final int STATE_OTHER = 1;
    private int currentState;
    private TextView meText;
    private Spinner genderSpinner;
    /**
     * Maps the localized label shown in the spinner to the code written into the value. It is
     * filled once, because of the null check in init.
     */
    private LinkedHashMap<String, String> genderSpinnerValues;
    private EditText ticketHolderName;
    private DatePickerDialog birthDatePickerDialog;
    private Button birthDateButton;
    /**
     * Stays null until a date is picked or parsed from a predefined value, and is cleared on every
     * state switch. While it is null and BIRTHDATE is configured, no value is reported.
     */
    private Date currentBirthDate;

    public MentzTicketingTicketHolderCustomOptionView(Context context, MentzTicketingCustomOption mentzTicketingCustomOption, MentzTicketingCustomOptionViewListener listener) {
        super(context, mentzTicketingCustomOption, listener);
        currentState = STATE_ME;
    }

    @Override
    protected void init() {
        setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(lp);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The whole header row is clickable, not only the arrow, and opens the me/other dialog
        // through onClick.
        linearLayout.setOnClickListener(this);
        addView(linearLayout);

        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        lp.gravity = Gravity.FILL_HORIZONTAL;
        TextView textView = new TextView(getContext());
        textView.setText(R.string.mentzticketing_ticketHolder_label);
        textView.setLayoutParams(lp);
        linearLayout.addView(textView);

        meText = new TextView(getContext());
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins(0, 0, 24, 0);
        meText.setLayoutParams(lp);
        meText.setText(R.string.mentzticketing_ticketHolder_me);
        meText.setTextColor(Color.BLACK);
        meText.setTypeface(Typeface.DEFAULT_BOLD);
        linearLayout.addView(meText);

        ImageView imageView = new ImageView(getContext());
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins(0,0,10,0);
        imageView.setLayoutParams(lp);
        imageView.setImageResource(getContext().getResources().getIdentifier("arrow_right_dark_vec", "drawable", getContext().getPackageName()));
        linearLayout.addView(imageView);

        // Each optional input is built only when its token appears in the config string. Otherwise
        // its field stays null, which is why the switch methods check for null.
        if (AppConfig.getInstance().MentzTicketing_TicketHolderSelection.contains("TITLE")) {
            lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(0,24,0,0);
            if (genderSpinnerValues == null) {
                genderSpinnerValues = new LinkedHashMap<String, String>();
                // Insertion order (female, then male) fixes the spinner positions 0 and 1, and
                // switchToOtherPersonState relies on this order when preselecting.
                genderSpinnerValues.put(getContext().getResources().getString(R.string.mentzticketing_title_female), "female");
                genderSpinnerValues.put(getContext().getResources().getString(R.string.mentzticketing_title_male), "male");
            }
            genderSpinner = new Spinner(getContext());
            genderSpinner.setVisibility(GONE);
            genderSpinner.setLayoutParams(lp);
            ArrayList<String> spinnerArrayList = new ArrayList<String>();
            for (String key: genderSpinnerValues.keySet()) {
                spinnerArrayList.add(key);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, spinnerArrayList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            genderSpinner.setAdapter(adapter);
            genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Any change of selection re-reports the value so it carries the new title
                    // code.
                    updateCustomOption();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            addView(genderSpinner);
        }

        if (AppConfig.getInstance().MentzTicketing_TicketHolderSelection.contains("NAME")) {
            lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ticketHolderName = new EditText(getContext());
            ticketHolderName.setVisibility(GONE);
            ticketHolderName.setHint(R.string.mentzticketing_ticketholder_name_hint);
            ticketHolderName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            ticketHolderName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Runs on every edit, including the setText calls in both switch methods, so a
                    // programmatic fill also reports a value.
                    updateCustomOption();
                }
            });
            ticketHolderName.setLayoutParams(lp);
            addView(ticketHolderName);
        }

        if (AppConfig.getInstance().MentzTicketing_TicketHolderSelection.contains("BIRTHDATE")) {
            // The picker and the button label start at today's date, but currentBirthDate stays
            // null, so the date shown is not yet counted as chosen.
            Calendar cal = Calendar.getInstance();
            birthDatePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    setBirthdate(year, month, day);
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            birthDateButton = new Button(getContext());
            birthDateButton.setLayoutParams(lp);
            birthDateButton.setVisibility(GONE);
            // The "{$}" placeholder in the label resource is replaced by the date in the default
            // locale's medium date format.
            String dateButtonName = getContext().getResources().getString(R.string.mentzticketing_ticketHolder_birthdate).replace("{$}",
                    DateFormat.getDateInstance().format(cal.getTime()));
            birthDateButton.setText(dateButtonName);
            birthDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    birthDatePickerDialog.show();
                }
            });
            addView(birthDateButton);
        }
    }

    /**
     * The month is zero-based as DatePicker delivers it, which matches Calendar.set. The time of
     * day stays from now, but only the date is formatted.
     */
    private void setBirthdate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        currentBirthDate = cal.getTime();
        String dateButtonName = getContext().getResources().getString(R.string.mentzticketing_ticketHolder_birthdate).replace("{$}",
                DateFormat.getDateInstance().format(cal.getTime()));
        birthDateButton.setText(dateButtonName);
        updateCustomOption();
    }

    @Override
    public View getLabelView() {
        // Returns null, since the label text is already part of the header row built in init.
        return null;
    }

    // Reports the value as "name#title#birthdate", an empty string for the "me" state, or null if incomplete.
    private void updateCustomOption() {
        String value = null;
        boolean valid;
        if (currentState == STATE_ME) {
            value = "";
            valid = false;
        }
        else {
            // With BIRTHDATE configured, the value is valid only when a date has been chosen and
            // the name is not empty. Without it, a non-empty name is enough.
            if (AppConfig.getInstance().MentzTicketing_TicketHolderSelection.contains("BIRTHDATE")) {
                valid = currentBirthDate != null && !((currentState == STATE_OTHER) && ("".equals(ticketHolderName.getText().toString())));
            }
            else {
                valid = ((currentState == STATE_OTHER) && (!"".equals(ticketHolderName.getText().toString())));
            }
        }
        if (valid) {
            value = ticketHolderName.getText().toString();
            // Any '#' is removed from the name so it cannot shift the fields. Both separators are
            // always added, so the positions stay fixed. For example, name "Ann#a", female and a
            // birthdate give "Anna#female#<date>"; without TITLE this becomes "Anna##<date>", and
            // without BIRTHDATE "Anna#female#".
            value = value.replace("#", "") + "#";
            if (AppConfig.getInstance().MentzTicketing_TicketHolderSelection.contains("TITLE")) {
                // Turns the displayed label back into its code through genderSpinnerValues.
                value += genderSpinnerValues.get(genderSpinner.getSelectedItem().toString());
            }
            value += "#";
            if (AppConfig.getInstance().MentzTicketing_TicketHolderSelection.contains("BIRTHDATE")) {
                value += MentzTicketingManager.getTicketingSystemDateFormat().format(currentBirthDate);
            }
        }
        if (listener != null) {
            listener.onValueChanged(customOption.getName(), value);
        }
    }

    @Override
    public void setPredefinedValue(String predefinedValue) {
        // The switch fills the widgets from "name#title#date". Its own update runs before the date
        // is parsed, so this second call reports the value with the parsed birthdate included.
        switchToOtherPersonState(predefinedValue);
        updateCustomOption();
    }

    @Override
    public void onClick(View view) {
        // A new dialog with a "me" button and an "other" button is built on each tap of the header
        // row.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setPadding(16, 16, 16, 16);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        Button meButton = new Button(getContext());
        meButton.setText(R.string.mentzticketing_ticketHolder_me);
        linearLayout.addView(meButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Button otherButton = new Button(getContext());
        otherButton.setText(R.string.mentzticketing_ticketHolder_other);
        linearLayout.addView(otherButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        builder.setTitle(R.string.mentzticketing_ticketHolder_label);
        builder.setView(linearLayout);
        final AlertDialog dialog = builder.create();
        meButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switchToMeState();
            }
        });
        otherButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switchToOtherPersonState(null);
                // Moves focus to the name field so the user can type right away after choosing
                // another person.
                ticketHolderName.setFocusableInTouchMode(true);
                ticketHolderName.clearFocus();
                ticketHolderName.requestFocusFromTouch();
                if (getContext() instanceof Activity) {
                    final Activity act = (Activity)getContext();
                    // Posted so the keyboard request runs on a later pass of the UI loop, after
                    // the focus request has been handled.
                    ticketHolderName.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(ticketHolderName, 0);
                        }
                    });
                }
            }
        });
        dialog.show();
    }

    private void switchToOtherPersonState(String predefinedValue) {
        currentState = STATE_OTHER;
        String [] values = null;
        if (predefinedValue != null) {
            // split drops trailing empty strings. "Anna##" yields ["Anna"] with length 1, while
            // "#male" yields ["", "male"], so the length checks below guard each index.
            values = predefinedValue.split("#");
        }
        // Clears any earlier date so a date from a previous visit does not carry over. The update
        // then reports before the widgets are refreshed.
        currentBirthDate = null;
        updateCustomOption();
        meText.setVisibility(GONE);
        if (genderSpinner != null) {
            // Preselects only when the code is one of the known values. The loop finds its
            // position in insertion order; for example, "male" gives index 1.
            if ((values != null) && (values.length > 1) && (genderSpinnerValues.containsValue(values[1]))) {
                int index = 0;
                int selectedIndex = -1;
                for (String value: genderSpinnerValues.values()) {
                    if (value.equals(values[1])) {
                        selectedIndex = index;
                    }
                    index++;
                }
                if (selectedIndex > -1) {
                    genderSpinner.setSelection(selectedIndex);
                }
            }
            genderSpinner.setVisibility(VISIBLE);
        }
        if (ticketHolderName != null) {
            if (values != null) {
                // setText triggers the name watcher, which reports the value again with the new
                // name.
                ticketHolderName.setText(values[0]);
            }
            ticketHolderName.setVisibility(VISIBLE);
        }
        if ((birthDateButton != null) && (birthDatePickerDialog != null)) {
            Calendar cal = Calendar.getInstance();
            // On a ParseException, cal stays at today and currentBirthDate stays null, so the
            // value stays incomplete until the picker is used.
            if ((values != null) && (values.length > 2)) {
                try {
                    SimpleDateFormat sdf = MentzTicketingManager.getTicketingSystemDateFormat();
                    sdf.parse(values[2]);
                    // After a successful parse, the formatter's calendar holds the parsed date. It
                    // is cloned so that later changes through cal do not touch the formatter's own
                    // calendar.
                    cal = (Calendar)sdf.getCalendar().clone();
                    // A prefilled date counts as chosen; otherwise the picker must be used.
                    currentBirthDate = cal.getTime();
                } catch (ParseException e) {
                }
            }
            birthDateButton.setVisibility(VISIBLE);
            String dateButtonName = getContext().getResources().getString(R.string.mentzticketing_ticketHolder_birthdate).replace("{$}",
                    DateFormat.getDateInstance().format(cal.getTime()));
            birthDateButton.setText(dateButtonName);
            // The picker is rebuilt so it opens on cal's date, which is either the parsed date or
            // today.
            birthDatePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    setBirthdate(year, month, day);
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Hides and clears the inputs. Clearing the name fires the watcher, and the final update
     * reports the empty "me" value after currentBirthDate has been cleared.
     */
    private void switchToMeState() {
        currentState = STATE_ME;
        if (genderSpinner != null) {
            genderSpinner.setVisibility(GONE);
        }
        if (birthDateButton != null) {
            birthDateButton.setVisibility(GONE);
        }
        if (ticketHolderName != null) {
            ticketHolderName.setVisibility(GONE);
            ticketHolderName.setText("");
        }
        currentBirthDate = null;
        updateCustomOption();
        meText.setVisibility(VISIBLE);
    }
}
