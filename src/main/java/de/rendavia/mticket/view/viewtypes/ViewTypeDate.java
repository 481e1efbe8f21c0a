package de.rendavia.mticket.view.viewtypes;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonObject;

import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.dateslider.ValidationDateSlider;
import de.rendavia.mticket.view.dateslider.interval.Interval;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A date field: its value, a local time "yyyy-MM-dd HH:mm:ss", is chosen in a dialog that shows
 * the selection mode of its {@link ValidationDateSlider}, and is shown as that mode titles a date.
 */
public abstract class ViewTypeDate extends ViewTypeDialog implements ValidationDateSlider.OnDateSetListener {

    private static final String VALUE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private ValidationDateSlider mSlider;
    private Instant mSelectedTime;

    public ViewTypeDate(LayoutFieldManager fieldView) {
        super(fieldView);
    }

    /**
     * @return the slider of this field, built from its content
     */
    protected abstract ValidationDateSlider createSlider();

    /**
     * The slider, created on first use (not while the field is being constructed).
     */
    public ValidationDateSlider getSlider() {
        if (mSlider == null) {
            mSlider = createSlider();
            mSlider.setTitleProvider(() -> getModel().getLabel());
        }
        return mSlider;
    }

    public Instant getSelectedTime() {
        return mSelectedTime;
    }

    public void setSelectedTime(Instant selectedTime) {
        mSelectedTime = selectedTime;
    }

    /**
     * Without a value from the content, the slider's first offered date is the value.
     */
    @Override
    public void initValue() {
        super.initValue();
        if (!hasValue()) {
            forceSetValueJson(getDefaultValue());
        }
    }

    /**
     * Shows the selection mode of the slider at the chosen time; title and buttons come with it.
     */
    @Override
    public AlertDialog createDialog() {
        final ValidationDateSlider slider = getSlider();
        slider.resetToChosenTime();
        final Interval interval = slider.getCurrentInterval();
        final View view = interval.getView(getContext());
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        final AlertDialog dialog = new MaterialAlertDialogBuilder(getContext())
                .setTitle(interval.getTitle(interval.getInitialTime()))
                .setView(view)
                .create();
        interval.setDialog(dialog);
        return dialog;
    }

    @Override
    public void onDateSet(ValidationDateSlider slider, Calendar selectedTime) {
        if (selectedTime != null) {
            setValueInstant(selectedTime.toInstant());
        }
    }

    /**
     * Selects instant in the slider and makes it the value.
     */
    public void setValueInstant(Instant instant) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(instant.toEpochMilli());
        getSlider().setSelectedTime(calendar);
        forceSetValue(format(instant));
        mSelectedTime = instant;
    }

    /**
     * Selects the time of a value in the slider; a value that is no date selects nothing.
     */
    public void setSelectedTimeInternal(String value) {
        final Date date = parse(value);
        if (date != null) {
            mSelectedTime = date.toInstant();
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            getSlider().setSelectedTime(calendar);
        }
    }

    @Override
    public void forceSetValue(String value, boolean updateView) {
        final Date date = parse(value);
        mSelectedTime = date != null ? date.toInstant() : null;
        super.forceSetValue(value, updateView);
    }

    /**
     * Writes the selected time in the value's format, or null without one.
     */
    @Override
    public void putJsonValue(JsonObject json, boolean ignoreLocalErrors, boolean onlyFavouriteEntries) {
        addPropertyToRequestBlock(json, mSelectedTime != null ? format(mSelectedTime) : null);
    }

    @Override
    protected void updateView(EosUiViewHolder viewHolder, String contentDescription, int type) {
        final Date date = type == ID_VALUE ? parse(contentDescription) : null;
        if (date != null) {
            final String dateFormat = getSlider().getCurrentInterval().getTitleDateFormat();
            super.updateView(viewHolder, String.format(dateFormat, date, date, date, date), type);
        } else {
            super.updateView(viewHolder, contentDescription, type);
        }
    }

    private static String format(Instant instant) {
        return new SimpleDateFormat(VALUE_FORMAT, Locale.US).format(Date.from(instant));
    }

    private static Date parse(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(VALUE_FORMAT, Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
