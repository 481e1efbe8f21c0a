package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.ixvatro.efa.basic.Odv;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Stand-in for the map fork of osmbonuspack (served by no registry): a point of the app (its Odv)
 * drawn with its icon at its position, rotated, with its title and description in a bubble while
 * the info window is shown. It appears from its minimum zoom level on.
 */
public class Marker extends Overlay {

    /** Told when a marker is tapped; true when the tap was handled. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker, MapView mapView);
    }

    public Odv odv;
    /** The bubble with the title and description. */
    public final BasicInfoWindow mDefaultInfoWindow = new BasicInfoWindow(this);
    private GeoPoint position;
    private Bitmap icon;
    private String title;
    private String subDescription;
    private float rotation;
    private float anchorU = 0.5f;
    private float anchorV = 0.5f;
    private int minZoomLevelToAppear = 0;
    private String overlayOrigin;
    private boolean infoWindowShown;
    private OnMarkerClickListener onMarkerClickListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Marker(Context context, Odv odv) {
        super(context);
        this.odv = odv;
        position = new GeoPoint(odv.getCoordY(), odv.getCoordX(), true);
        icon = odv.getIcon();
        title = odv.getFullNameWithoutPlatform();
    }

    @Override
    protected void draw(Canvas c, MapView mapView, boolean shadow) {
        if (shadow || mapView.getZoomLevel() < minZoomLevelToAppear)
            return;
        Point p = mapView.getProjection().toPixels(position, null);
        if (icon != null) {
            c.save();
            c.rotate(rotation, p.x, p.y);
            c.drawBitmap(icon, p.x - icon.getWidth() * anchorU, p.y - icon.getHeight() * anchorV, paint);
            c.restore();
        } else {
            paint.setColor(Color.BLUE);
            c.drawCircle(p.x, p.y, 12, paint);
        }
        if (infoWindowShown && title != null) {
            String text = subDescription != null ? title + ": " + subDescription : title;
            paint.setTextSize(28);
            float w = paint.measureText(text);
            paint.setColor(Color.WHITE);
            c.drawRect(p.x - w / 2 - 8, p.y - 80, p.x + w / 2 + 8, p.y - 36, paint);
            paint.setColor(Color.BLACK);
            c.drawText(text, p.x - w / 2, p.y - 48, paint);
        }
    }

    /** True when the pixel lies on the drawn icon. */
    public boolean hitTest(int x, int y, MapView mapView) {
        if (mapView.getZoomLevel() < minZoomLevelToAppear)
            return false;
        Point p = mapView.getProjection().toPixels(position, null);
        int half = icon != null ? Math.max(icon.getWidth(), icon.getHeight()) / 2 : 12;
        return Math.abs(x - p.x) <= half && Math.abs(y - p.y) <= half;
    }

    public GeoPoint getPosition() {
        return position;
    }

    public void setPosition(GeoPoint position) {
        this.position = position;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setSubDescription(String subDescription) {
        this.subDescription = subDescription;
    }

    public String getSubDescription() {
        return subDescription;
    }

    /** The point of the icon that sits on the position, as fractions of its width and height. */
    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setMinZoomLevelToAppear(int minZoomLevelToAppear) {
        this.minZoomLevelToAppear = minZoomLevelToAppear;
    }

    public void setOverlayOrigin(String overlayOrigin) {
        this.overlayOrigin = overlayOrigin;
    }

    public String getOverlayOrigin() {
        return overlayOrigin;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        setNeedsRepaint();
    }

    public void closeInfoWindow() {
        infoWindowShown = false;
        setNeedsRepaint();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }
}
