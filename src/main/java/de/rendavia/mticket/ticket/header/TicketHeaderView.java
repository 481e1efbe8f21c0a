/*
 * Renders the header contents of a ticket template as Android views. A subclass supplies the
 * layout and places content views into the areas found at construction. configure() stores the
 * ticket and template, picks the compilation for the ticket's state and hands it to the subclass,
 * which builds views through createView(). The static createView() maps each content type to a
 * view, also serving TicketHeader2Factory, and returns null when a content cannot be shown.
 * destroy() clears the areas so configure() can fill them again.
 */
package de.rendavia.mticket.ticket.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParams;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderContent;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnalogClock;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnimatedImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountDown;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountUp;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;
import de.rendavia.mticket.model.ticket.ticketstate.TicketState;
import de.rendavia.mticket.view.clock.ClockView;
import de.rendavia.mticket.view.ticket.AnimationView;
import de.rendavia.mticket.view.ticket.CountDownView;
import de.rendavia.mticket.view.ticket.CountUpView;
import de.rendavia.mticket.view.ticket.IBorderStrategy;
import de.rendavia.mticket.view.ticket.StrokeBorderStrategy;
import de.rentero.mobile.android.R;

import java.util.List;
import java.util.Map;

/**
 * Base view of a ticket header with five areas (background, left, top, right, bottom). It
 * inflates the layout of its subclass into itself, picks the compilation of the ticket's current
 * state from the template's {@link TicketHeader}, and lets the subclass place the views built
 * from it.
 */
public abstract class TicketHeaderView extends RelativeLayout {

    private static final String TAG = "TicketHeaderView";

    /**
     * The areas a subclass layout may provide; init() looks each of them up once after inflation.
     */
    private static final int[] HEADER_AREA_IDS = {
            R.id.rentero_ticket_header_background,
            R.id.rentero_ticket_header_left,
            R.id.rentero_ticket_header_right,
            R.id.rentero_ticket_header_top,
            R.id.rentero_ticket_header_bottom
    };

    /**
     * Duration of one animation run of an animated image at a speed of 100 percent.
     */
    private static final long ANIMATION_BASE_DURATION = 2000;

    /**
     * Area containers keyed by view id. They are filled only in init() and never changed
     * afterwards, and the capacity matches the five ids.
     */
    private final SparseArray<ViewGroup> mHeaderAreas = new SparseArray<>(HEADER_AREA_IDS.length);
    /**
     * Set by configure() and read by the instance createView(), so views that subclasses build
     * during inflateAreaViews() see the current ticket.
     */
    private BaseTicketMeta mTicketMeta;
    private BaseTicketTemplate mTicketTemplate;

    public TicketHeaderView(Context context) {
        super(context);
        init();
    }

    /**
     * Both constructors inflate immediately; the AttributeSet one serves inflation from XML.
     */
    public TicketHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Runs in the constructor, so getLayoutResId() must return a constant.
        LayoutInflater.from(getContext()).inflate(getLayoutResId(), this, true);
        for (int id : HEADER_AREA_IDS) {
            final View area = findViewById(id);
            // A missing id or a plain View is not recorded, so getHeaderArea() returns null for it
            // and addChildToHeaderArea() logs an error.
            if (area instanceof ViewGroup) {
                mHeaderAreas.put(id, (ViewGroup) area);
            }
        }
    }

    /**
     * Package-private, so only subclasses in this package can supply the layout. It is called from
     * this class's constructor, before any subclass field is initialised.
     */
    abstract int getLayoutResId();

    /**
     * Places the views of the given compilation into the header areas.
     */
    public abstract void inflateAreaViews(TicketHeaderCompilation ticketHeaderCompilation);

    /**
     * Shows the header of the template for the ticket's current state. A template whose header is
     * no {@link TicketHeader} leaves the header as it is.
     */
    public void configure(BaseTicketMeta ticketMeta, BaseTicketTemplate ticketTemplate) {
        // Stored before getTicketHeader(), which reads mTicketTemplate, and before
        // inflateAreaViews(), whose createView() calls need both values.
        mTicketMeta = ticketMeta;
        mTicketTemplate = ticketTemplate;
        final TicketHeader ticketHeader = getTicketHeader();
        if (ticketHeader == null) {
            LogCat.w(TAG, "configure: the template has no ticket header");
            return;
        }
        // The state is computed anew on every call, so calling configure() again later can pick
        // another compilation.
        final TicketState ticketState = ticketMeta.getTicketState(getContext(), ticketHeader.getWarnTime());
        inflateAreaViews(ticketState.getTicketHeaderCompilation(ticketHeader));
    }

    /**
     * Empties all areas; their views stop their clocks and counters when they leave the window.
     */
    public void destroy() {
        // Only the children are removed; the areas themselves stay, so configure() can be called
        // again afterwards.
        for (int i = 0; i < mHeaderAreas.size(); i++) {
            mHeaderAreas.valueAt(i).removeAllViews();
        }
    }

    protected TicketHeader getTicketHeader() {
        // Null for a missing template or content, or for a header of any other type, which
        // configure() treats as nothing to show.
        if (mTicketTemplate == null || mTicketTemplate.getContent() == null
                || !(mTicketTemplate.getContent().getHeader() instanceof TicketHeader)) {
            return null;
        }
        return (TicketHeader) mTicketTemplate.getContent().getHeader();
    }

    protected ViewGroup getHeaderArea(int areaId) {
        return mHeaderAreas.get(areaId);
    }

    /**
     * Replaces the content of an area by the child; a null child leaves the area empty.
     */
    protected void addChildToHeaderArea(int areaId, View child) {
        final ViewGroup area = getHeaderArea(areaId);
        if (area == null) {
            LogCat.e(TAG, "addChildToHeaderArea: area with id " + areaId + " not found");
            return;
        }
        // Clearing first makes repeated configure() calls replace the area's view instead of
        // stacking views.
        area.removeAllViews();
        if (child != null) {
            area.addView(child);
        }
    }

    /**
     * Uses the ticket and template from the last configure(). Before that call both are null, so
     * the static method fails reading the warn time, logs the error and returns null.
     */
    protected View createView(TicketHeaderContent content) {
        return createView(getContext(), mTicketMeta, mTicketTemplate, content);
    }

    /**
     * Builds the view of one header content; null for no content, an inheriting or unknown one,
     * or when building fails (logged).
     */
    static View createView(Context context, BaseTicketMeta meta, BaseTicketTemplate template, TicketHeaderContent content) {
        // A null content is not an error, so nothing is logged.
        if (content == null) {
            return null;
        }
        try {
            // Read before the type checks, so a template without content or header fails here for
            // every content type and ends in the catch below.
            final int warnTime = template.getContent().getHeader().getWarnTime();
            // Counters before text: they are text contents too.
            if (content instanceof TicketHeaderContentCountUp) {
                final TicketHeaderContentCountUp countUp = (TicketHeaderContentCountUp) content;
                // The count-up starts at the beginning of the ticket's current state.
                final TicketState state = meta.getTicketState(context, warnTime);
                final CountUpView view = new CountUpView(context, countUp, warnTime,
                        state.getBegin().getTime(), createBorderStrategy(countUp));
                applyTextStyle(view, countUp);
                view.onAfterStyle();
                return view;
            }
            if (content instanceof TicketHeaderContentCountDown) {
                final TicketHeaderContentCountDown countDown = (TicketHeaderContentCountDown) content;
                final TicketState state = meta.getTicketState(context, warnTime);
                // Counts down to the state's end or, when the state has none, to the ticket's
                // effective validity end.
                final long end = state.getEnd() != null ? state.getEnd().getTime() : meta.getEffectiveValidityEnd();
                final CountDownView view = new CountDownView(context, countDown, end, createBorderStrategy(countDown));
                applyTextStyle(view, countDown);
                return view;
            }
            if (content instanceof TicketHeaderContentText) {
                final TicketHeaderContentText text = (TicketHeaderContentText) content;
                final TextView view = new TextView(context);
                view.setText(text.getText());
                applyTextStyle(view, text);
                if (text.isFading()) {
                    final Animation fading = new AlphaAnimation(1f, 0f);
                    // Converts seconds to milliseconds, and the long factor makes the product a
                    // long. A value of 2 fades out over 2000 ms, then back in, without end.
                    fading.setDuration(text.getFadingDuration() * 1000L);
                    fading.setRepeatMode(Animation.REVERSE);
                    fading.setRepeatCount(Animation.INFINITE);
                    view.startAnimation(fading);
                }
                return view;
            }
            if (content instanceof TicketHeaderContentColor) {
                final View view = new View(context);
                view.setBackgroundColor(GraphicUtils.parseColor(((TicketHeaderContentColor) content).getColor()));
                return view;
            }
            if (content instanceof TicketHeaderContentGradient) {
                return createGradientView(context, (TicketHeaderContentGradient) content);
            }
            if (content instanceof TicketHeaderContentAnimatedImage) {
                // The animated image is read from the template's images like a still image; its
                // animation params may be null, and createAnimatedImageView handles that.
                final TicketHeaderContentAnimatedImage image = (TicketHeaderContentAnimatedImage) content;
                return createAnimatedImageView(context, getImage(context, template, image.getKey()), image.getAnimation());
            }
            if (content instanceof TicketHeaderContentImage) {
                final ImageView view = new ImageView(context);
                view.setImageDrawable(getImage(context, template, ((TicketHeaderContentImage) content).getKey()));
                // CENTER_CROP fills the area and crops the overflow, keeping the aspect ratio.
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return view;
            }
            if (content instanceof TicketHeaderContentAnalogClock) {
                return new ClockView(context, GraphicUtils.parseColor(((TicketHeaderContentAnalogClock) content).getColor()));
            }
        } catch (Exception e) {
            // Any exception ends here, so one bad content leaves its slot empty instead of
            // breaking the header. content is not null here, since that case returned before the
            // try.
            LogCat.e(TAG, "createView: the view of a \"" + content.getType() + "\" content failed for ticket "
                    + (meta != null ? meta.getPurchaseId() : null) + ": " + e);
        }
        return null;
    }

    private static IBorderStrategy createBorderStrategy(TicketHeaderContentText content) {
        // A zero or negative width means no border; the null strategy is passed on to the counter
        // views.
        if (content.getBorderWidth() <= 0) {
            return null;
        }
        return new StrokeBorderStrategy(content.getBorderColor(), content.getBorderWidth());
    }

    private static void applyTextStyle(TextView view, TicketHeaderContentText content) {
        view.setTextColor(GraphicUtils.parseColor(content.getColor()));
        // The size is in scaled pixels, so it follows the user's font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, content.getSize());
        // If the content is neither bold nor italic, the view's typeface is left untouched.
        if (content.isBold() && content.isItalic()) {
            view.setTypeface(null, Typeface.BOLD_ITALIC);
        } else if (content.isBold()) {
            view.setTypeface(null, Typeface.BOLD);
        } else if (content.isItalic()) {
            view.setTypeface(null, Typeface.ITALIC);
        }
        // Constant-first comparisons treat a null alignment as left. Anything other than center or
        // right aligns to the start, centred vertically.
        if ("center".equalsIgnoreCase(content.getAlignment())) {
            view.setGravity(Gravity.CENTER);
        } else if ("right".equalsIgnoreCase(content.getAlignment())) {
            view.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else {
            view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
        // The text is kept to one line and cut with an ellipsis at the end, so long text does not
        // make the header area taller.
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * One to three colours; with another count the view stays without background.
     */
    private static View createGradientView(Context context, TicketHeaderContentGradient content) {
        final View view = new View(context);
        final List<String> colorStrings = content.getColors();
        if (colorStrings == null || colorStrings.isEmpty() || colorStrings.size() > 3) {
            LogCat.e(TAG, "createGradientView: " + (colorStrings == null ? 0 : colorStrings.size()) + " colors found");
            return view;
        }
        final int[] colors = new int[colorStrings.size()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = GraphicUtils.parseColor(colorStrings.get(i));
        }
        // Only "horizontal", in any case, runs left to right; any other direction, null included,
        // runs top to bottom.
        final GradientDrawable.Orientation orientation = "horizontal".equalsIgnoreCase(content.getDirection())
                ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM;
        view.setBackground(new GradientDrawable(orientation, colors));
        return view;
    }

    private static View createAnimatedImageView(Context context, Drawable drawable, TicketHeaderAnimationParams params) {
        // The initializer block runs after AnimationView's constructor, so the params are in place
        // only once the base view is built.
        final AnimationView view = new AnimationView(context) {
            {
                setTicketAnimationParams(params);
            }

            @Override
            protected long calculateAnimationDuration() {
                // Missing params mean 100 percent, which gives 2000 ms. Speed 200 gives 1000 ms
                // and 50 gives 4000 ms, while zero or negative speeds count as 1, giving 200000
                // ms.
                final int speed = getTicketAnimationParams() != null ? getTicketAnimationParams().getSpeed() : 100;
                return ANIMATION_BASE_DURATION * 100 / Math.max(speed, 1);
            }

            @Override
            public Animation createAnimation() {
                final TicketHeaderAnimationParams animation = getTicketAnimationParams();
                final boolean switched = animation != null && animation.isSwitched();
                // Without params, or when the animation is not linear, the image turns a full
                // circle about its centre: clockwise, or anticlockwise when switched.
                if (animation == null || !animation.isLinear()) {
                    return new RotateAnimation(0f, switched ? -360f : 360f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                }
                // A linear animation runs across the area, left to right or (vertical) top to bottom.
                final float from = switched ? 1f : -1f;
                // Only "vertical", in any case, moves along y; anything else, null included, moves
                // along x.
                final boolean vertical = "vertical".equalsIgnoreCase(animation.getDirection());
                // Offsets are multiples of the image's own size. Going from -1 to 1 starts one
                // size before the image's place and ends one size past it; when switched, it goes
                // from 1 to -1, the other way.
                final Animation translate = vertical
                        ? new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, -from)
                        : new TranslateAnimation(Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, -from,
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                // "repeat" jumps back to the start after each run; any other mode, null included,
                // runs back and forth.
                translate.setRepeatMode("repeat".equalsIgnoreCase(animation.getMode()) ? Animation.RESTART : Animation.REVERSE);
                return translate;
            }
        };
        view.setDrawable(drawable);
        return view;
    }

    /**
     * The template's image of the key; a missing or broken image gives the fallback pixel, so the
     * header still shows.
     */
    private static Drawable getImage(Context context, BaseTicketTemplate template, String key) {
        // createView has already dereferenced the template's content, so it is not null here.
        final Map<String, String> images = template.getContent().getImages();
        if (images != null && images.containsKey(key)) {
            final byte[] bytes = Base64.decode(images.get(key), Base64.DEFAULT);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Bytes that BitmapFactory cannot decode give null and fall through to the fallback.
            if (bitmap != null) {
                return new BitmapDrawable(context.getResources(), bitmap);
            }
        }
        LogCat.e(TAG, "getImage: the image \"" + key + "\" could not be found; using the fallback pixel");
        // ResourcesCompat also works on older API levels, and the null theme loads the drawable
        // without theme attributes.
        return ResourcesCompat.getDrawable(context.getResources(), R.drawable.eos_ms_fallback_pixel, null);
    }
}
