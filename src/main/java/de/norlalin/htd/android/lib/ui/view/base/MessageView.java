/*
 * Shows a CharSequence in a TextView inflated from a layout, and makes any link spans in the text
 * clickable.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

public class MessageView extends InflatedFrameLayout {

    public TextView messageView;

    public MessageView(final Context context)
    {
        super(context);
    }

    public MessageView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MessageView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onViewInflated(final View view, final AttributeSet attrs)
    {
        this.messageView = view.findViewById(R.id.message);
        // LinkMovementMethod turns taps on URL spans into link opens. Plain String text carries no
        // spans, so only Spanned input gets clickable links.
        this.messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.view_html_message;
    }

    public void setMessage(final CharSequence text)
    {
        // The text is passed through unchanged, so any spans it carries stay in place for the
        // movement method.
        this.messageView.setText(text);
    }
}
