/*
 * Header row of a departure list with a label, a status icon for the open or closed state and a
 * compass button showing bearing and distance. The constructor inflates the layout straight into
 * this view and caches the three children. setOrigin stores the departure point, hands this view
 * to a customiser taken from AppConfig and sets the compass's current point. setDistance formats
 * miles or metres and kilometres according to AppConfig, and setHeader rebuilds the accessibility
 * text from the label and the button's description, so it includes the distance only if
 * setDistance ran first.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.CompassButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

import java.text.DecimalFormat;

public class DepartureHeaderView extends LinearLayout {

    private ImageView statusIcon;
    private TextView label = null;
    private CompassButton mapButton = null;
    /**
     * Bound to the looper of the thread that constructs the view; setState posts its icon change
     * through it.
     */
    private final Handler handler = new Handler();

    private DepartureHeaderViewCustomiser customiser = null;

    /**
     * In metres; a negative value clears the button text.
     */
    private int distance;
    
    private Odv departurePoint = null;

    protected boolean isMinimized;


    public DepartureHeaderView(Context context) {
        super(context);
        this.init(R.layout.departure_list_header);
    }


    public Odv getDeparturePoint() {
        return departurePoint;
    }


    public int getDistance() {
        return distance;
    }


    public CompassButton getMapButton() {
        return mapButton;
    }


    public ImageView getStatusIcon() {
        return this.statusIcon;
    }


    public Odv getTarget() {
        // Returns null when no compass button was found or set.
        if (this.mapButton != null) {
            return this.mapButton.getTarget();
        }
        return null;
    }


    private void init(int resourceId) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's children directly to this
        // LinearLayout.
        inflater.inflate(resourceId, this);
        
        this.statusIcon = (ImageView)this.findViewById(R.id.status_image);
        this.label = (TextView)this.findViewById(R.id.departure_list_header_label);
        this.mapButton = (CompassButton)this.findViewById(R.id.departure_list_header_icon);

    }


    public void setBearing(float bearing) {
        if (this.mapButton != null) {
            this.mapButton.setBearing(bearing);
        }
    }

    
    public void setDistance(int distance) {
        this.distance = distance;
        // A negative distance blanks the button text but leaves its previous content description
        // unchanged.
        if (distance < 0) {
            this.mapButton.setText("");
            return;
        }
        final String lengthUnit = AppConfig.getInstance().I18n_LengthUnit;
        // Miles are used when the I18n length unit is exactly "ft" or the app unit of length is
        // "ft" in any case.
        if (((lengthUnit != null) && (lengthUnit.equals("ft"))) || 
                ("ft".equalsIgnoreCase(AppConfig.getInstance().App_UnitOfLength))) {
            double miles = this.distance;
            // For example 1609 m gives 5278.87 ft, divided by 5280 gives 0.9998, shown as
            // "1.00mi".
            miles *= 3.2808399; // meters to feet
            miles /= 5280; // feet to miles
            // Small distances are raised to 0.01, so 10 m (about 0.0062 mi) shows as "0.01mi"
            // rather than "0.00mi".
            if (miles < 0.01) {
                miles = 0.01;
            }
            final DecimalFormat milesFormat = new DecimalFormat("0.00");
            mapButton.setText(milesFormat.format(miles) + "mi");
            mapButton.setContentDescription(milesFormat.format(miles) + " miles");
        } else {
            String distanceText = null;
            final String template = getContext().getString(R.string.compass_button_distance_template);
            String distanceString = null; 
            // In both ranges the template's "-distance-" and "-lengthunit-" markers are replaced.
            if (distance < 1000) {
                distanceText = template.replace("-distance-", String.valueOf(distance)).replace(
                        "-lengthunit-", "m");
                distanceString = String.valueOf(distance) + " " + I18n.get("TalkBack.Meters");
            } else {
                // km holds whole kilometres and m the truncated tenth: 2345 gives "2,3", while
                // 12345 gives "12" because the decimal part is only added below 10 km; the comma
                // is fixed whatever the locale.
                final int km = distance / 1000;
                final int m = (distance - (km * 1000)) / 100;
                distanceString = String.valueOf(km);
                if (km < 10) {
                    distanceString += "," + String.valueOf(m);
                }
                distanceText = template.replace("-distance-", distanceString).replace(
                        "-lengthunit-", I18n.get("Kilometers"));
                distanceString += " " + I18n.get("TalkBack.Kilometers");
            }
            mapButton.setText(distanceText);
            mapButton.setContentDescription(distanceString);
        }
    }


    public void setHeader(String header) {
        // The content description is rebuilt after the text changes so it matches the new label.
        this.label.setText(header);
        this.createContentDescription();
        this.postInvalidate();
    }


    /**
     * The same listener goes to the compass button and to the whole header, so a tap on either
     * calls it.
     */
    public void setListener(final OnClickListener listener) {
        if (mapButton != null) {
            mapButton.setOnClickListener(listener);
        }
        
        this.setOnClickListener(listener);
    }


    public void setMapButton(final CompassButton mapButton) {
        this.mapButton = mapButton;
    }


    public void setOrigin(Odv departurePoint) {
        this.departurePoint = departurePoint;
        // The customiser is re-read from AppConfig on every call and may be null.
        this.customiser = AppConfig.getInstance().DepartureHeaderView_Customizer;
        if (this.customiser != null) {
            this.customiser.setDepartureHeaderView(this);
            this.customiser.refreshView();
        }
        if (this.mapButton != null) {
            this.mapButton.setCurrent(departurePoint);
        }
    }


    public void setState(final boolean isClosed) {
        // Posting through the handler lets callers use this from any thread; true shows the
        // minimized drawable, false the maximized one.
        this.handler.post(new Runnable() {

            @Override
            public void run() {
                if (isClosed) {
                    statusIcon.setImageResource(R.drawable.minimized);
                    DepartureHeaderView.this.postInvalidate();
                } else {
                    statusIcon.setImageResource(R.drawable.maximized);
                    DepartureHeaderView.this.postInvalidate();
                }
            };
        });
    }


    public void setStatusIcon(ImageView statusIcon) {
        this.statusIcon = statusIcon;
    }


    public void setTarget(Odv target) {
        if (this.mapButton != null) {
            this.mapButton.setTarget(target);
        }
    }
    
    
    /**
     * Joins the label text and, if the button is visible, its description, each followed by ". ".
     */
    private void createContentDescription() {
        final StringBuilder contDesc = new StringBuilder();
        if (label != null) {
            contDesc.append(label.getText());
            contDesc.append(". ");
        }
        if (mapButton != null
                && mapButton.getVisibility() == View.VISIBLE) {
            contDesc.append(mapButton.getContentDescription());
            contDesc.append(". ");
        }
        this.setContentDescription(contDesc.toString());
    }

}
