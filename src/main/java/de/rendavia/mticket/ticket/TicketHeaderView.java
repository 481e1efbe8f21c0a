/*
 * Inflates a layout chosen by the subclass into itself, collects its header area containers by ID,
 * and fills them from a ticket template. setTicket stores the ticket meta and template, builds a
 * TicketCompiler from them, then calls the subclass's layoutContent. layoutContent uses
 * getCompilation, createView and addChildToArea to put one view into each area. createView maps
 * each HeaderContent subtype to a matching Android view, and on an exception it logs and reports
 * to the webservice instead of throwing. Animated image views are kept so that release can release
 * them later.
 */
package de.rendavia.mticket.ticket;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rendavia.mticket.common.ColorUtil;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LogReporter;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.ticket.AnimatedImageContent;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.ClockContent;
import de.rendavia.mticket.model.ticket.ColorListTicketInfo;
import de.rendavia.mticket.model.ticket.ColorTicketInfo;
import de.rendavia.mticket.model.ticket.DynamicTextContent;
import de.rendavia.mticket.model.ticket.HeaderCompilation;
import de.rendavia.mticket.model.ticket.HeaderConfig;
import de.rendavia.mticket.model.ticket.HeaderContent;
import de.rendavia.mticket.model.ticket.ImageContent;
import de.rendavia.mticket.model.ticket.ImageLayout;
import de.rendavia.mticket.model.ticket.ImagePattern;
import de.rendavia.mticket.model.ticket.LayoutImageContent;
import de.rendavia.mticket.model.ticket.PeriodContent;
import de.rendavia.mticket.model.ticket.TableContent;
import de.rendavia.mticket.model.ticket.TextContent;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.util.ImageUtils;
import de.rendavia.mticket.view.Releasable;
import de.rendavia.mticket.view.clock.ClockView;
import de.rendavia.mticket.view.header.AnimatedImageView;
import de.rendavia.mticket.view.header.DynamicTextView;
import de.rendavia.mticket.view.header.LayoutImageView;
import de.rendavia.mticket.view.header.PatternImageView;
import de.rendavia.mticket.view.header.PeriodView;
import de.rendavia.mticket.view.header.TableView;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TicketHeaderView extends RelativeLayout implements Releasable {

    /**
     * Areas looked up after inflation. An ID that the inflated layout lacks is skipped, so a
     * subclass layout may leave some areas out.
     */
    private static List<Integer> headerAreaIds = new ArrayList<>(5);

    static {
        headerAreaIds.add(R.id.rentero_ticket_header_background);
        headerAreaIds.add(R.id.rentero_ticket_header_left);
        headerAreaIds.add(R.id.rentero_ticket_header_right);
        headerAreaIds.add(R.id.rentero_ticket_header_top);
        headerAreaIds.add(R.id.rentero_ticket_header_bottom);
    }

    private ViewGroup container;
    /**
     * Maps an area resource ID to its container and is filled by initViews. getArea returns null
     * for any ID that was not found.
     */
    private HashMap<Integer, ViewGroup> areaViews = new HashMap<>(5);
    private TicketCompiler compiler;
    private BaseTicketMeta ticketMeta;
    private TicketTemplate ticketTemplate;
    /**
     * Releasable children that createView collects, currently only animated image views. release
     * walks this set.
     */
    private Set<Releasable> childViews = new HashSet<>();

    public TicketHeaderView(Context context) {
        super(context);
        initViews();
    }

    public TicketHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Runs from the constructor before the subclass constructor body, so getLayoutId must not
     * depend on subclass fields. Both subclasses return a layout constant.
     */
    private void initViews() {
        final int layoutId = this.getLayoutId();
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, inflate returns the root, so container is this view and
        // findViewById searches the inflated children.
        container = (ViewGroup) inflater.inflate(layoutId, this, true);

        for (Integer id : headerAreaIds) {
            ViewGroup view = (ViewGroup) container.findViewById(id);
            if (view != null) {
                areaViews.put(id, view);
            }
        }
    }

    /**
     * Must be called before getCompilation, getTemplateConfig or createView, because these
     * dereference compiler, ticketTemplate and ticketMeta. Each call builds a fresh compiler and
     * lays out the content again.
     */
    public final void setTicket(BaseTicketMeta ticketMeta, TicketTemplate ticketTemplate) {
        this.ticketMeta = ticketMeta;
        this.ticketTemplate = ticketTemplate;

        this.compiler = new TicketCompiler(getContext(), this.ticketMeta, this.ticketTemplate);
        this.layoutContent();
    }

    abstract void layoutContent();

    abstract int getLayoutId();

    protected final HeaderCompilation getCompilation() {
        return compiler.compile();
    }

    protected final HeaderConfig getTemplateConfig() {
        return ticketTemplate.getHeader().getConfig();
    }

    /**
     * The area is cleared even when child is null, so a null child empties the area of earlier
     * content. An unknown area ID only logs an error.
     */
    protected final void addChildToArea(int area_id, View child) {
        final ViewGroup area = getArea(area_id);

        if (area != null) {
            // Remove first
            area.removeAllViews();

            if (child != null) {
                area.addView(child);
            } else {
                String name = getResources().getResourceName(area_id);
                LogCat.i("TicketHeaderView", "addChildToHeaderArea: child of area " + name + " is null");
            }
        } else {
            LogCat.e("TicketHeaderView", "addChildToHeaderArea: area with id " + area_id + " not found!");
        }
    }

    protected final ViewGroup getArea(int area_id) {
        return areaViews.get(area_id);
    }

    /**
     * The instanceof checks run in order, and PeriodContent and DynamicTextContent are passed to
     * applyTextStyle as TextContent, so they must be tested before TextContent. Null content, or
     * content of an unlisted type, matches no branch and returns null. Any exception inside a
     * branch is logged, sent to the webservice, and also yields null.
     */
    public final View createView(HeaderContent content) {
        View result = null;

        try {
            if (content instanceof PeriodContent) {
                final PeriodContent periodContent = (PeriodContent) content;
                // The period view receives the begin of the next validity period, computed from
                // the ticket meta and the validity period in the template's header config.
                final long dateTimeMillis = ticketMeta.getNextPeriodBegin(getContext(), ticketTemplate.getHeader().getConfig().getValidityPeriod(), true);
                PeriodView periodView = new PeriodView(getContext(), periodContent, dateTimeMillis);
                applyTextStyle(periodView, periodContent);
                result = periodView;
            } else if (content instanceof DynamicTextContent) {
                final DynamicTextContent dynamicContent = (DynamicTextContent) content;
                DynamicTextView listView = new DynamicTextView(getContext(), dynamicContent, ticketTemplate, ticketMeta);
                applyTextStyle(listView, dynamicContent);
                listView.updateText();
                result = listView;
            } else if (content instanceof TextContent) {
                final TextContent textContent = (TextContent) content;
                TextView tv = new TextView(getContext());
                tv.setText(textContent.getText());
                applyTextStyle(tv, textContent);
                result = tv;
            } else if (content instanceof ColorTicketInfo) {
                final ColorTicketInfo colorInfo = (ColorTicketInfo) content;
                View colorView = new View(getContext());
                colorView.setBackgroundColor(ColorUtil.parseColor(colorInfo.getColor()));
                result = colorView;
            } else if (content instanceof ColorListTicketInfo) {
                final ColorListTicketInfo colorListInfo = (ColorListTicketInfo) content;
                result = createGradientView(colorListInfo);
            } else if (content instanceof ClockContent) {
                final ClockContent clockContent = (ClockContent) content;
                ClockView analogClock = new ClockView(getContext(), ColorUtil.parseColor(clockContent.getColor()));
                result = analogClock;
            } else if (content instanceof ImageContent) {
                // The image subtypes are tested before the plain ImageContent fallback. A layout
                // that is not an ImagePattern is cast to ImageLayout; if that cast fails, the
                // exception lands in the catch below.
                if (content instanceof LayoutImageContent) {
                    final LayoutImageContent imageContent = (LayoutImageContent) content;
                    final Drawable drawable = this.getDrawable2(imageContent.getImageKey());
                    if (imageContent.getLayout() instanceof ImagePattern) {
                        PatternImageView imageView = new PatternImageView(getContext());
                        imageView.setPattern((ImagePattern) imageContent.getLayout());
                        imageView.setImage(drawable);
                        result = imageView;
                    } else {
                        LayoutImageView imageView = new LayoutImageView(getContext());
                        imageView.setLayout((ImageLayout) imageContent.getLayout());
                        imageView.setImage(drawable);
                        result = imageView;
                    }
                } else if (content instanceof AnimatedImageContent) {
                    final AnimatedImageContent imageContent = (AnimatedImageContent) content;
                    final Drawable drawable = this.getDrawable2(imageContent.getImageKey());
                    final AnimatedImageView iv = new AnimatedImageView(getContext(), drawable);
                    // Only animated image views are tracked for release.
                    childViews.add(iv);
                    result = iv;
                } else {
                    final ImageContent imageContent = (ImageContent) content;
                    ImageView staticContent = new ImageView(getContext());
                    staticContent.setImageDrawable(this.getDrawable2(imageContent.getImageKey()));
                    staticContent.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    result = staticContent;
                }
            } else if (content instanceof TableContent) {
                final TableContent tableContent = (TableContent) content;
                TableView table = new TableView(getContext(), tableContent, ticketTemplate.getHeader().getConfig().getHeight());
                result = table;
            }

        } catch (Exception ex) {
            // exception info
            StringBuilder sbException = new StringBuilder("Creation of view \"");
            // The catch is reached only after some branch matched, so content is not null here.
            sbException.append(content.getName()).append("\" for Ticket ")
                    .append(ticketMeta.getPurchaseId()).append(" failed. ")
                    .append(ex.getClass().getSimpleName()).append(": ")
                    .append(ex.getMessage());

            // log exception
            String strException = String.valueOf(sbException);
            LogCat.e("TicketHeaderView", "createView: ".concat(strException));

            // notify webservice that an error occurred
            LogMessage log = LogReporter.createLogMessage(ticketMeta.getPurchaseId(), strException);
            // In addition to the local log entry, the failure is reported to the webservice
            // through LogReporter.
            LogReporter.send(this.getContext(), log);
        }

        return result;
    }

    /**
     * Orientation "horizontal" in any letter case maps to LEFT_RIGHT, and any other value to
     * TOP_BOTTOM. Only one to three colors are accepted: with two colors, a two-entry int array
     * becomes the gradient. With zero or four colors, the plain view is returned without a
     * background and an error is logged.
     */
    private View createGradientView(ColorListTicketInfo content) {
        View colorView = new View(getContext());

        final GradientDrawable.Orientation orientation;
        if (content.getOrientation().equalsIgnoreCase("horizontal")) {
            orientation = GradientDrawable.Orientation.LEFT_RIGHT;
        } else {
            orientation = GradientDrawable.Orientation.TOP_BOTTOM;
        }

        final int vecSize = content.getColors().size();
        if (vecSize > 0 && vecSize <= 3) {
            int[] colors = new int[vecSize];
            for (int i = 0; i < content.getColors().size(); i++) {
                colors[i] = ColorUtil.parseColor(content.getColors().get(i));
            }

            GradientDrawable gd = new GradientDrawable(orientation, colors);
            colorView.setBackgroundDrawable(gd);

        } else {
            LogCat.e("TicketHeaderView", "Error in createGradientView: " + vecSize + " colors found.");
        }
        return colorView;
    }

    private static void applyTextStyle(TextView tv, TextContent content) {
        tv.setTextColor(ColorUtil.parseColor(content.getColor()));
        tv.setTextSize(content.getTextSize());

        // apply font styles (bold, italic)
        if (content.isBold()) {
            tv.setTypeface(null, Typeface.BOLD);
        }
        if (content.isItalic()) {
            tv.setTypeface(null, Typeface.ITALIC);
        }
        // The bold and italic calls above each replace the typeface, so when both flags are set
        // this third call ends with BOLD_ITALIC.
        if (content.isBold() && content.isItalic()) {
            tv.setTypeface(null, Typeface.BOLD_ITALIC);
        }

        // apply alignment (left/center/right)
        if (content.getAlignment().equalsIgnoreCase("center")) {
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (content.getAlignment().equalsIgnoreCase("right")) {
            tv.setGravity(Gravity.RIGHT);
        } else {
            tv.setGravity(Gravity.LEFT);
        }

        // Text is forced onto one line and cut with an ellipsis at the end rather than wrapping
        // inside the fixed header areas.
        tv.setSingleLine(true);
        tv.setLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Looks up a base64 image by key in the template header's image map. A missing key is logged,
     * reported to the webservice, and replaced by the fallback_pixel drawable, so the result is
     * never a missing-key failure.
     */
    private Drawable getDrawable2(String key) {
        final Drawable drawable;

        if (ticketTemplate.getHeader().getImages().containsKey(key)) {
            String base64 = ticketTemplate.getHeader().getImages().get(key);
            drawable = ImageUtils.decodeBase64(getContext(), base64);
        } else {
            // debug info
            String strException = "The image \"" + key + "\" could not be found. Probably the TicketTemplate is configured wrong. Using \"fallback_pixel\" image.";

            LogCat.e("TicketHeaderView", "getDrawable(String): ".concat(String.valueOf(strException)));

            // notify webservice
            LogMessage log = LogReporter.createLogMessage(ticketMeta.getPurchaseId(), strException);
            LogReporter.send(this.getContext(), log);

            drawable = getResources().getDrawable(R.drawable.fallback_pixel);
        }
        return drawable;
    }

    /**
     * Called when finished to clean up all child views
     */
    @Override
    public final void release() {
        // Releases each tracked child. The entries stay in the set afterwards.
        if (childViews != null) {
            for (Releasable view : childViews) {
                if (view != null) {
                    view.release();
                }
            }
        }
    }
}
