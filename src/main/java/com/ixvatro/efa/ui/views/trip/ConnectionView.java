/*
 * Inflates a connection layout into this frame, finds its optional child views by resource name
 * and fills them from a Connection each time setConnection is called. Every constructor runs init
 * first, so the child views and star bitmaps exist before any connection is shown. refreshView
 * writes only to the child views that init found, so layouts without some of those ids still work.
 * For favorite connections, touches in the star area go to a ToggleFavoriteListener instead of the
 * normal touch handling. Each refresh also rebuilds the accessibility description from the origin,
 * vias and destination.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;

import java.util.List;

public class ConnectionView extends FrameLayout {


    /**
     * Null until setConnection is called; refreshView returns early while it is null, and
     * onTouchEvent's instanceof check is false for null.
     */
    private Connection connection = null;

    /**
     * Set through setToggleFavoriteListener; when null, star-area touches fall through to the
     * FrameLayout's own touch handling.
     */
    private ToggleFavoriteListener toggleFavoriteListener = null;

    /**
     * These child views stay null when the inflated layout's package defines no such id, and every
     * use in refreshView is guarded by a null check.
     */
    private TextView label;
    private TextView originName;
    private TextView originPlace;
    private ImageView originIcon;
    private TextView destinationName;
    private TextView destinationPlace;
    private ImageView destinationIcon;
    private ImageView star;
    private LinearLayout viaGroup;
    /**
     * The filled star's width sets the width of the touch area in onTouchEvent, so this bitmap
     * must be loaded before a favorite connection receives a touch.
     */
    private Bitmap filledFavoriteImage;
    private Bitmap emptyFavoriteImage;

    /**
     * Running counter used as the view id of each via row; refreshView does not reset it, so two
     * refreshes with three vias each give the rows ids 0 to 2 and then 3 to 5.
     */
    int viaViewCount = 0;


    public ConnectionView(Context context) {
        super(context);
        init(R.layout.connection_view);
    }

    /**
     * Lets a caller inflate a different layout; because init looks up child ids by name, that
     * layout only needs the ids it wants filled.
     */
    public ConnectionView(Context context, int resId) {
        super(context);
        init(resId);
    }

    public ConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.connection_view);
    }

    public ConnectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(R.layout.connection_view);
    }

    public Connection getConnection() {
        return this.connection;
    }

    /**
     * Can be called again on the same instance to swap layouts, since it first removes the
     * previously inflated content and then rebinds every child field.
     */
    public void init(int viewResource) {
        // remove all views in case someone uses the same instance again
        removeAllViews();
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // No parent is passed to inflate, so the layout parameters of the XML root are not applied
        // and this frame's default parameters are used instead.
        addView(layoutInflater.inflate(viewResource, null));

        int resourceID;

        // getIdentifier returns 0 when no id with that name exists, which is why each lookup
        // checks for a positive value before calling findViewById.
        resourceID = getResources().getIdentifier("label", "id", getContext().getPackageName());

        if (resourceID > 0) {
            label = (TextView) findViewById(resourceID);
        }

        resourceID = getResources().getIdentifier("origin_name", "id", getContext().getPackageName());
        if (resourceID > 0) {
            originName = (TextView) findViewById(resourceID);
        }

        resourceID = getResources().getIdentifier("origin_place", "id", getContext().getPackageName());
        if (resourceID > 0) {
            originPlace = (TextView) findViewById(resourceID);
        }

        resourceID = getResources().getIdentifier("origin_type_icon", "id", getContext().getPackageName());
        if (resourceID > 0) {
            originIcon = (ImageView) findViewById(resourceID);
        }

        resourceID = getResources().getIdentifier("destination_name", "id", getContext().getPackageName());
        if (resourceID > 0) {
            destinationName = (TextView) findViewById(resourceID);
        }

        resourceID = getResources().getIdentifier("destination_place", "id", getContext().getPackageName());
        if (resourceID > 0) {
            destinationPlace = (TextView) findViewById(resourceID);
        }

        resourceID = getResources().getIdentifier("destination_type_icon", "id", getContext().getPackageName());
        if (resourceID > 0) {
            destinationIcon = (ImageView) findViewById(resourceID);
        }

        resourceID = getResources().getIdentifier("connection_star", "id", getContext().getPackageName());
        if (resourceID > 0) {
            star = (ImageView) findViewById(resourceID);
        }

        resourceID = getResources().getIdentifier("via_group", "id", getContext().getPackageName());
        if (resourceID > 0) {
            viaGroup = (LinearLayout) findViewById(resourceID);
        }

        // Both star images are loaded once per init rather than on every refresh; refreshView
        // picks between them according to the pinned state.
        emptyFavoriteImage = ImageHelper.getBitmap(getContext(), "star_empty");
        filledFavoriteImage = ImageHelper.getBitmap(getContext(), "star_filled");

    }

    /**
     * Listener for toggling favourite states
     */
    public interface ToggleFavoriteListener {
        /**
         * The second argument is the pinned state at the moment of the touch, before any change;
         * the view does not flip the state itself.
         */
        void onStateToggled(ConnectionView view, boolean isStared);

        void onLongPressed(ConnectionView view);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only favorite connections have a star area; every other connection goes straight to the
        // default handling at the end.
        if (connection instanceof FavoriteConnection) {
            FavoriteConnection favorite = (FavoriteConnection) connection;

            // touches on the star area toggle the favorite state
            if ((AppConfig.getInstance().Layout_RTL && event.getX() < filledFavoriteImage.getWidth())
                    || (!AppConfig.getInstance().Layout_RTL && event.getX() > getWidth() - filledFavoriteImage.getWidth() - 30)) {
                // With a listener set, every other event in the star area is consumed, so the
                // row's click does not fire. The toggle happens on ACTION_DOWN only.
                if (toggleFavoriteListener != null && event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                if (toggleFavoriteListener != null) {
                    // The star image is only swapped in refreshView, so the new state appears
                    // after setConnection is called again; postInvalidate only asks for a redraw.
                    toggleFavoriteListener.onStateToggled(this, favorite.isPinned());
                    postInvalidate();
                    return true;
                }
            }
        }

        // Reached for non-favorites, for touches outside the star area and when no listener is
        // set, so the row's normal click handling still applies. Example: in a left-to-right
        // layout 1000 px wide with a 60 px star, only touches with x above 910 reach the star
        // branch.
        return super.onTouchEvent(event);
    }

    @Override
    public void announceForAccessibility(CharSequence text) {
        super.announceForAccessibility(text);

    }

    /**
     * Refreshes the view, e.g., if data or connection labels are changed
     */
    private void refreshView() {
        // check if we have anything to display
        if (connection == null) {
            return;
        }

        // check if this connection must get a label (e.g., "to work")
        boolean hasLabel;

        // check if this is a stared route
        hasLabel = (connection instanceof FavoriteConnection);

        // check, if this route even has a label ("to work", e.g.)
        if (hasLabel) {
            FavoriteConnection fav = (FavoriteConnection) connection;
            // A favorite whose label is an empty string is treated like a non-favorite for the
            // label row, which is then hidden.
            hasLabel = fav.getLabel().length() != 0;
        }

        if (label != null) {
            if (hasLabel) {
                label.setVisibility(View.VISIBLE);
                label.setText(((FavoriteConnection) connection).getLabel());
            } else {
                label.setVisibility(View.GONE);
            }
        }

        if (originName != null) {
            originName.setVisibility(View.VISIBLE);
            // replace the name of the Location with "Current Location", if needed
            if (connection.getOrigin().getType().equals("current_position")) {
                originName.setText(getContext().getResources().getString(R.string.current_location));
            } else {
                originName.setText(connection.getOrigin().getNameWithoutPlatform());
            }
        }

        if (originPlace != null) {
            // Don't show the place name if it is missing or the same as the name
            if (connection.getOrigin().getPlaceName() == null ||
                    connection.getOrigin().getPlaceName().length() == 0 ||
                    connection.getOrigin().getPlaceName().equals(connection.getOrigin().getNameWithoutPlatform())) {

                originPlace.setVisibility(View.GONE);
            } else {
                originPlace.setVisibility(View.VISIBLE);
                originPlace.setText(connection.getOrigin().getPlaceName());
            }
        }

        if (originIcon != null) {
            Bitmap icon;
            // With the config flag set and a known major mode of transport (anything but -1), the
            // icon named odv_mot_ followed by the number is tried first, then mot followed by the
            // number; for example 3 tries odv_mot_3 and then mot3. Otherwise the icon is looked up
            // by the location's type name.
            if (AppConfig.getInstance().Odv_UseMajorMOTForIcon
                    && connection.getOrigin().getMajorMot() != -1) {
                icon = ImageHelper.getBitmap(getContext(), "odv_mot_" + connection.getOrigin().getMajorMot());
                if (icon == null) {
                    icon = ImageHelper.getBitmap(getContext(), "mot" + connection.getOrigin().getMajorMot());
                }
            } else {
                icon = ImageHelper.getBitmap(getContext(), connection.getOrigin().getType());
            }
            // If no bitmap was found the icon is set to null, which clears any image left over
            // from a previously shown connection.
            originIcon.setImageBitmap(icon);
        }


        if (destinationName != null) {
            destinationName.setVisibility(View.VISIBLE);

            // replace the name of the Location with "Current Location", if needed
            if (connection.getDestination().getType().equals("current_position")) {
                destinationName.setText(getContext().getResources().getString(R.string.current_location));
            } else {
                destinationName.setText(connection.getDestination().getNameWithoutPlatform());
            }
        }

        if (destinationPlace != null) {
            // Don't show the place name if it is missing or the same as the name
            if (connection.getDestination().getPlaceName() == null ||
                    connection.getDestination().getPlaceName().length() == 0 ||
                    connection.getDestination().getPlaceName().equals(connection.getDestination().getNameWithoutPlatform())) {

                destinationPlace.setVisibility(View.GONE);
            } else {
                destinationPlace.setVisibility(View.VISIBLE);
                destinationPlace.setText(connection.getDestination().getPlaceName());
            }
        }
        if (destinationIcon != null) {
            Bitmap icon;
            // Same icon choice as for the origin, applied to the destination.
            if (AppConfig.getInstance().Odv_UseMajorMOTForIcon
                    && connection.getDestination().getMajorMot() != -1) {
                icon = ImageHelper.getBitmap(getContext(), "odv_mot_" + connection.getDestination().getMajorMot());
                if (icon == null) {
                    icon = ImageHelper.getBitmap(getContext(), "mot" + connection.getDestination().getMajorMot());
                }
            } else {
                icon = ImageHelper.getBitmap(getContext(), connection.getDestination().getType());
            }
            destinationIcon.setImageBitmap(icon);

        }

        // The star is shown only for favorites; its content description names the action a tap
        // would perform, removing or adding the favorite.
        if (star != null) {
            if (connection instanceof FavoriteConnection) {
                star.setVisibility(View.VISIBLE);
                if (((FavoriteConnection) connection).isPinned()) {
                    star.setImageBitmap(filledFavoriteImage);
                    star.setContentDescription(getResources().getString(R.string.remove_connection_from_favorites));
                } else {
                    star.setImageBitmap(emptyFavoriteImage);
                    star.setContentDescription(getResources().getString(R.string.add_connection_to_favorites));
                }
                star.setFocusable(true);
            } else {
                star.setVisibility(View.GONE);
            }
        }

        if (viaGroup != null) {
            // Clearing first keeps rows from piling up when the adapter reuses this view for
            // another connection.
            viaGroup.removeAllViews();
            List<ViaPoint> vias = connection.getVias();
            if (vias != null && vias.size() > 0) {
                viaGroup.setVisibility(View.VISIBLE);

                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                for (ViaPoint via : vias) {
                    View view = inflater.inflate(R.layout.history_activity_list_item, viaGroup, false);

                    Bitmap icon;

                    // Whether a via row gets an icon or the textual prefix depends only on whether
                    // a via_type_icon id is defined in the app's resources.
                    int resourceId = getResources().getIdentifier("via_type_icon", "id", getContext().getPackageName());
                    if (resourceId > 0) {
                        ImageView imageView = (ImageView) view.findViewById(resourceId);
                        if (AppConfig.getInstance().Odv_UseMajorMOTForIcon
                                && via.getPoint().getMajorMot() != -1) {
                            icon = ImageHelper.getBitmap(getContext(), "odv_mot_" + via.getPoint().getMajorMot());
                            if (icon == null) {
                                icon = ImageHelper.getBitmap(getContext(), "mot" + via.getPoint().getMajorMot());
                            }
                        } else {
                            icon = ImageHelper.getBitmap(getContext(), via.getPoint().getType());
                        }
                        imageView.setImageBitmap(icon);
                    }

                    // without a via icon, a textual via label is used instead
                    if(resourceId <= 0) {
                        int resId = getResources().getIdentifier("via_label", "id", getContext().getPackageName());
                        if (resId > 0) {

                            TextView viaLabel = (TextView) view.findViewById(resId);
                            viaLabel.setText(I18n.get("Via.Prefix"));
                        }
                    }
                    TextView viaName = (TextView) view.findViewById(R.id.via_name);
                    TextView viaPlace = (TextView) view.findViewById(R.id.via_place);
                    viaName.setText(via.getPoint().getNameWithoutPlatform());

                    // Each via row is freshly inflated, so only the hiding case needs setting; a
                    // shown place keeps the visibility from the layout.
                    if (via.getPoint().getPlaceName() == null ||
                            via.getPoint().getPlaceName().length() == 0 ||
                            via.getPoint().getPlaceName().equals(via.getPoint().getNameWithoutPlatform())) {

                        viaPlace.setVisibility(View.GONE);
                    } else {
                        viaPlace.setText(via.getPoint().getPlaceName());
                    }
                    // Ids come from the shared counter, so rows in one refresh get consecutive
                    // ids.
                    view.setId(viaViewCount);
                    viaViewCount++;
                    viaGroup.addView(view);
                }
            } else {
                viaGroup.setVisibility(View.GONE);
            }
        }
        // Runs after every branch above, so the spoken description matches the connection that was
        // just shown.
        createContentDescription();
    }

    /**
     * The parts are joined without spaces after the periods: the from text, a space, the origin's
     * full name and a period, then the via text, a space, the via and a period for each via, and
     * finally the to text, a space and the destination's full name.
     */
    private void createContentDescription() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getResources().getString(R.string.from));
        stringBuilder.append(" ");
        stringBuilder.append(connection.getOrigin().getFullNameWithoutPlatform());
        stringBuilder.append(".");

        if (connection.getVias() != null) {
            for (int i = 0; i < connection.getVias().size(); i++) {
                stringBuilder.append(getResources().getString(R.string.via));
                stringBuilder.append(" ");
                // Appends the ViaPoint object itself, so its toString result is spoken here rather
                // than the name shown in the via row.
                stringBuilder.append(connection.getVias().get(i));
                stringBuilder.append(".");
            }
        }
        stringBuilder.append(getResources().getString(R.string.to));
        stringBuilder.append(" ");
        stringBuilder.append(connection.getDestination().getFullNameWithoutPlatform());

        setContentDescription(stringBuilder.toString());
    }

    /**
     * The only public way to refresh the view; the list adapter calls it each time a row is bound,
     * including when it reuses a row.
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
        refreshView();
    }

    /**
     * Without a listener, star-area touches get normal touch handling.
     */
    public void setToggleFavoriteListener(ToggleFavoriteListener toggleFavoriteListener) {
        // Takes effect on the next touch without a refresh.
        this.toggleFavoriteListener = toggleFavoriteListener;
    }
}
