/*
 * Shows when a ticket becomes valid and reports that start to the listener once, while the view is
 * built. A child product may fix the start to a time of day, with a separate weekend time used on
 * Saturdays, Sundays and holidays. In that case the label shows today's date plus that time, and
 * the listener gets today at that time in the ticketing system's format. Without a fixed time the
 * label reads as valid from now, and the value -1 is sent.
 */
package com.ixvatro.efa.mentzticketing.views.customoptions;

import android.content.Context;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.mentzticketing.MentzTicketingDateTypeHelper;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MentzTicketingDateTimeCustomOptionView extends MentzTicketingCustomOptionView {

    public MentzTicketingDateTimeCustomOptionView(Context context, MentzTicketingChildProduct fareset, MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener) {
        super(context, fareset, customOption, listener);
    }

    @Override
    protected void init() {
        SimpleDateFormat sdf = new SimpleDateFormat();
        Calendar cal = Calendar.getInstance();
        // The app's current timestamp, not the device clock, is the base for today's date and for
        // the fallback value.
        cal.setTimeInMillis(MentzTicketingManager.nowTimeStamp());

        TextView textView = new TextView(getContext());
        String fixedValidFrom = childProduct.getFixedValidFrom();
        MentzTicketingDateTypeHelper.MentzTicketingDateType currentDateType = MentzTicketingDateTypeHelper.getInstance(getContext()).getDateType(cal.getTime());
        // The weekend time applies only when it is set and today is a Saturday or a Sunday or
        // holiday; otherwise the regular fixed time, which may be null, stays.
        if (childProduct.getFixedValidFromWeekend()!=null && (currentDateType == MentzTicketingDateTypeHelper.MentzTicketingDateType.SUNDAY_OR_HOLIDAY || currentDateType == MentzTicketingDateTypeHelper.MentzTicketingDateType.SATURDAY)){
            fixedValidFrom = childProduct.getFixedValidFromWeekend();
        }
        if(fixedValidFrom !=null){
            SimpleDateFormat sdfDate = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
            String localizedPattern = sdfDate.toLocalizedPattern();
            // Widens a two-digit year to four digits, e.g. a short pattern M/d/yy becomes
            // M/d/yyyy.
            if(!localizedPattern.contains("yyyy") && localizedPattern.contains("yy")){
                sdfDate = new SimpleDateFormat(localizedPattern.replace("yy", "yyyy"));
            }
            sdfDate.setTimeZone(AppConfig.getInstance().MentzTicketing_SystemTimeZone);
            String validFromLabel = sdfDate.format(cal.getTime());
            String fixedFromTemplate = getContext().getResources().getString(R.string.mentzticketing_validFrom_fixed_template);

            try {
                SimpleDateFormat fixedValidFromFormat = new SimpleDateFormat("HHmm");
                fixedValidFromFormat.setTimeZone(AppConfig.getInstance().MentzTicketing_SystemTimeZone);
                // Parses a four-digit time such as 0930. The parse fills the format's calendar,
                // and the next lines reuse that calendar as the result and move it to today's
                // date.
                fixedValidFromFormat.parse(fixedValidFrom);
                Calendar now = cal;
                cal = fixedValidFromFormat.getCalendar();
                cal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
                cal.set(Calendar.MONTH, now.get(Calendar.MONTH));
                cal.set(Calendar.YEAR, now.get(Calendar.YEAR));

                DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                timeFormat.setTimeZone(AppConfig.getInstance().MentzTicketing_SystemTimeZone);
                validFromLabel += " ";
                // The template's {$} placeholder receives the localized short time, so the label
                // reads as the date followed by the template text containing, e.g., 9:30.
                validFromLabel += fixedFromTemplate.replace("{$}", timeFormat.format(cal.getTime()));
                if (listener != null) {
                    listener.onValueChanged(customOption.getName(), MentzTicketingManager.getTicketingSystemDateTimeFormat().format(cal.getTime()));
                }
            } catch (ParseException e){
                validFromLabel += " ";
                validFromLabel += fixedFromTemplate.replace("{$}", fixedValidFrom);
                if (listener != null) {
                    listener.onValueChanged(customOption.getName(), MentzTicketingManager.getTicketingSystemDateTimeFormat().format(cal.getTime()));
                }
            }
            textView.setText(validFromLabel);
        } else {
            textView.setText(R.string.mentzticketing_validFrom_now);
            if (listener != null) {
                // The listener receives -1 instead of a date-time when no fixed start exists.
                listener.onValueChanged(customOption.getName(),"-1");
            }
        }
        textView.setPadding(30, 10, 10, 5);
        this.addView(textView);
    }

    @Override
    public void setPredefinedValue(String value) {

    }
}
