/*
 * Holds the status shown for a ticket: a text colored over its whole length, a color id and a
 * button background id. setText resolves a theme color and wraps the text in a
 * SpannableStringBuilder. The color passed to setText is not stored; only setColorId sets the
 * colorId field.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import de.rendavia.mticket.helper.EosViewUtils;

public class StatusObject {
    private CharSequence text;
    private int colorId;
    /**
     * Starts at -1 and stays there until setButtonBackgroundId is called.
     */
    private int buttonBackgroundId = -1;

    public CharSequence getText() {
        return text;
    }

    public void setText(Context ctx, int textResId, int colorId) {
        // Resolves the string resource first and then takes the same span path as the CharSequence
        // overload.
        setText(ctx, ctx.getString(textResId), colorId);
    }

    public void setText(Context ctx, CharSequence text, int colorId) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(text);
        // The span runs from 0 to the full length, so the whole text takes the theme color. Text
        // appended later falls outside an exclusive-exclusive span.
        sb.setSpan(new ForegroundColorSpan(EosViewUtils.getThemeColor(ctx, colorId)),
                0, sb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.text = sb;
    }

    public int getColorId() {
        return colorId;
    }

    public void setColorId(int colorId) {
        this.colorId = colorId;
    }

    public int getButtonBackgroundId() {
        return buttonBackgroundId;
    }

    public void setButtonBackgroundId(int buttonBackgroundId) {
        this.buttonBackgroundId = buttonBackgroundId;
    }
}
