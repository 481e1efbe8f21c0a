/*
 * Shows a ticket as swipeable pages: a ViewPager filled by a TicketPagerAdapter, with a circle
 * page indicator below it. showTicket sets the pager background from the template's Base64 image.
 * It creates the adapter only when none exists and hands it to an optional PagerBinder. The
 * indicator is hidden unless the adapter reports more than one page, and it is coloured from the
 * info of a TicketCompiler. Detaching drops and unbinds the adapter, so the next showTicket builds
 * a new one from the ticket it is given.
 */
package de.rendavia.mticket.ticket;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import de.rendavia.mticket.backend.ScreenHelper;
import de.rendavia.mticket.binding.PagerBinder;
import de.rendavia.mticket.common.ColorUtil;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.ColorListTicketInfo;
import de.rendavia.mticket.model.ticket.ColorTicketInfo;
import de.rendavia.mticket.model.ticket.TicketContent;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.view.pageindicator.RenteroCirclePageIndicator;
import de.rentero.mobile.android.R;

import java.io.ByteArrayInputStream;

public class TicketPager extends RelativeLayout
{

    private ViewPager viewPager;
    private RenteroCirclePageIndicator pageIndicator;
    private OnClickListener clickListener;
    private Activity activity;
    private PagerBinder pagerBinder;
    /**
     * Detaching does not clear this, unlike pagerAdapter, so later tickets keep the indicator
     * colour taken from the first multi-page one.
     */
    private TicketCompiler ticketPageInfo;
    private PageChangeListener pageChangeListener;
    private TicketContent ticket;
    private TicketPagerAdapter pagerAdapter;


    public TicketPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }


    public TicketPager(Context context)
    {
        super(context);
        initViews();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Runs on every window focus change, before the superclass handles it; on Lollipop and
        // later it also runs once during initViews.
        ScreenHelper.applyWindowFlags();
        super.onWindowFocusChanged(hasFocus);
    }


    private void initViews()
    {
        // inflate views
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the inflated children are added directly to this layout,
        // so the findViewById calls below search them.
        layoutInflater.inflate(R.layout.rentero_ticket_pager, this, true);

        // find Views
        viewPager = (ViewPager) findViewById(R.id.rentero_ticket_view_pager);
        pageIndicator = (RenteroCirclePageIndicator) findViewById(R.id.rentero_ticket_page_indicator);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ScreenHelper.applyWindowFlags();
        }
    }


    /**
     * Only the first call, and the first after each detach, builds the adapter, from that call's
     * meta, template and colorModel. Other calls just notify the existing adapter, so the new
     * arguments do not reach it.
     */
    public final void showTicket(Activity activity, TicketContent ticket, String colorModel)
    {
        this.activity = activity;
        this.ticket = ticket;
        BaseTicketMeta meta = ticket.getMeta();
        TicketTemplate template = ticket.getTemplate();
        // A new listener is created and attached on each call and replaces the previous one.
        pageChangeListener = new PageChangeListener(this.activity);
        pageIndicator.setOnPageChangeListener(pageChangeListener);
        // Set on every call, so the background follows the current template even when the existing
        // adapter is reused.
        viewPager.setBackgroundDrawable(loadBackground(template));

        if (pagerAdapter == null)
        {
            pagerAdapter = new TicketPagerAdapter(activity, meta, template, colorModel);
            pagerAdapter.setClickListener(clickListener);
            viewPager.setAdapter(pagerAdapter);
            if (pagerBinder != null)
            {
                // The binder gets the same adapter instance that onDetachedFromWindow later passes
                // to unbind.
                pagerBinder.bind(activity, pagerAdapter);
            }
        }
        else
        {
            pagerAdapter.notifyDataSetChanged();
        }

        // With fewer than two pages the indicator is not wired to the pager but hidden.
        if (viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 1)
        {
            pageIndicator.setViewPager(viewPager);
            // This is built once from the first ticket and then reused.
            if (ticketPageInfo == null)
            {
                ticketPageInfo = new TicketCompiler(getContext(), meta, template);
            }
            // Colour precedence: a ColorListTicketInfo uses the first entry of its colour list, a
            // ColorTicketInfo uses its single colour, and any other info falls back to black;
            // fillColor is computed first but discarded in the list case.
            int fillColor = ticketPageInfo.getContent().getInfo() instanceof ColorTicketInfo
                    ? ColorUtil.parseColor(((ColorTicketInfo) ticketPageInfo.getContent().getInfo()).getColor())
                    : Color.BLACK;

            pageIndicator.setFillColor(ticketPageInfo.getContent().getInfo() instanceof ColorListTicketInfo
                    ? ColorUtil.parseColor((String) ((ColorListTicketInfo) ticketPageInfo.getContent().getInfo()).getColors().get(0))
                    : fillColor);
        }
        else
        {
            pageIndicator.setVisibility(View.GONE);
        }

        // notify the listener about the initially selected page
        pageChangeListener.onPageSelected(0);
    }


    private Drawable loadBackground(TicketTemplate template)
    {
        // This fallback pixel is returned when the template has no background data or when
        // decoding throws.
        BitmapDrawable background = (BitmapDrawable) getResources().getDrawable(R.drawable.fallback_pixel);

        // Load background from the template (if available)
        if (template.getBackground() != null && template.getBackground().getData() != null)
        {
            // Base64 flag 0 is the default alphabet, and any exception while decoding is logged
            // and leaves the fallback in place.
            ByteArrayInputStream in;
            try
            {
                in = new ByteArrayInputStream(Base64.decode(template.getBackground().getData(), 0));
                Bitmap back = BitmapFactory.decodeStream(in);
                background = new BitmapDrawable(getResources(), back);
                // Closing a ByteArrayInputStream has no effect, so skipping this when an earlier
                // step throws leaks nothing.
                in.close();
            }
            catch (Exception e)
            {
                LogCat.stackTrace("TicketPager", e);
            }

        }
        return background;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (viewPager != null)
        {
            // Removing the adapter from the pager and then nulling the field makes the next
            // showTicket take its creation branch.
            viewPager.setAdapter(null);
        }
        if (pagerBinder != null)
        {
            // pagerAdapter is nulled only after this call, so the binder still receives the
            // instance it was bound with.
            pagerBinder.unbind(getContext(), pagerAdapter);
        }
        pagerAdapter = null;
        super.onDetachedFromWindow();
    }


    /**
     * Takes effect only when showTicket next creates the adapter, because the listener is handed to
     * the adapter only when the adapter is created.
     */
    public final void setPageClickListener(OnClickListener l)
    {
        clickListener = l;
    }
}
