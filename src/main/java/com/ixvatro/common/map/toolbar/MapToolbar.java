/*
 * A FrameLayout that inflates a toolbar layout and wires whichever of its buttons exist to a
 * ToolbarActionListener supplied through setListener. Optional buttons are looked up by name, so a
 * layout may leave any of them out. The POI button appears only after setPoiCategories supplies a
 * non-empty list. Its dialog calls onOdvTypeSelectionChanged, which turns each category's
 * visibility into a colon-separated draw-class string for the listener and saves the hidden
 * category indices as an app preference. The handle button shows or hides the controls container,
 * and isOpen tracks which state it is in.
 */
package com.ixvatro.common.map.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.POICategory;
import com.ixvatro.efa.ui.dialog.POICategorySelectionDialog;

import java.util.List;
import java.util.TreeSet;

public class MapToolbar extends FrameLayout implements POICategorySelectionDialog.OdvTypeSelectionChangedListener {
    /**
     * A category matches this key only when its drawing classes, each followed by a colon, join to
     * exactly this text; that category alone decides the hasStopPoi flag.
     */
    private static final String DRAWCLASS_STOP = "22:";

    public interface ToolbarActionListener {
        public void onMapToolbarMapTypeClicked();
        public boolean onMapToolbarCurrentPositionClicked(boolean toggleValue);
        public void onMapToolbarPoiDrawingClassesChanged(String drawingClassSelection, boolean hasStopPoi);
    }


    private ToolbarActionListener listener = null;

    private List<POICategory> poiCategories = null;

    /**
     * Starts true because the container is visible after inflation; it stays in step with the view
     * only if nothing else changes that container's visibility.
     */
    boolean isOpen = true;
    private ImageButton mapToolbarHandle;

    public ToolbarActionListener getListener() { return this.listener; }

    public List<POICategory> getPoiCategories() {
        return poiCategories;
    }

    public MapToolbar(Context context) {
        super(context);

        init(R.layout.map_toolbar);
    }

    public MapToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(R.layout.map_toolbar);
    }

    public MapToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(R.layout.map_toolbar);
    }

    /**
     * Takes a layout id so a subclass can inflate a different layout; removeAllViews first makes a
     * repeated call replace the old content instead of adding a second copy.
     */
    protected void init(int toolbarLayoutResId) {
        removeAllViews();

        LayoutInflater mInflater;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(toolbarLayoutResId, null);
        addView(v);

        // The view may be missing or be either button type; for a ToggleButton the listener's
        // return value replaces the checked state, so the listener decides whether the toggle
        // stays on, while an ImageButton always reports true.
        View rotationView = findViewById(R.id.map_toolbar_rotation_button);
        if (rotationView != null) {
            if (rotationView instanceof ToggleButton) {
                View rotationButton = rotationView;
                rotationButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToggleButton button = (ToggleButton)v;
                        if (listener != null) {
                            // With no listener set, the toggle keeps the state the click itself
                            // gave it.
                            button.setChecked(listener.onMapToolbarCurrentPositionClicked(button.isChecked()));
                        }
                    }
                });
            }
            else if (rotationView instanceof ImageButton) {
                rotationView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onMapToolbarCurrentPositionClicked(true);
                        }
                    }
                });
            }
        }

        // The id is resolved by name at run time, so getIdentifier returns 0 when the layout
        // resources lack it and the whole block is skipped.
        int mapTypeButtonId = getResources().getIdentifier("map_toolbar_map_type_button", "id", getContext().getPackageName());
        if (mapTypeButtonId>0) {
            ImageButton mapTypeButton = (ImageButton)findViewById(mapTypeButtonId);

            if (mapTypeButton != null) {
                // The button shows only when Map_MapTypes is longer than one character; null or
                // shorter hides it.
                if (AppConfig.getInstance().Map_MapTypes != null &&
                        AppConfig.getInstance().Map_MapTypes.length()>1) {
                    mapTypeButton.setVisibility(View.VISIBLE);
                    mapTypeButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onMapToolbarMapTypeClicked();
                            }
                        }
                    });
                }
                else {
                    mapTypeButton.setVisibility(View.GONE);
                }
            }
        }

        // At construction poiCategories is still null, so this call hides the POI button until
        // setPoiCategories runs it again.
        initPoiCategories();
        int mapToolbarHandleId = getResources().getIdentifier("map_toolbar_handle", "id", getContext().getPackageName());
        if (mapToolbarHandleId>0) {
            mapToolbarHandle = (ImageButton)findViewById(mapToolbarHandleId);

            if( mapToolbarHandle != null ){
                mapToolbarHandle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleMapControlsVisibility();
                    }
                });
            }
        }
    }

    /**
     * Safe to call repeatedly: each run sets visibility from the current list and replaces the
     * click handler.
     */
    protected void initPoiCategories() {
        int selectPoisButtonId = getResources().getIdentifier("map_toolbar_select_pois", "id", getContext().getPackageName());
        if (selectPoisButtonId > 0) {
            final ImageButton selectPoisButton = (ImageButton)findViewById(selectPoisButtonId);

            if (selectPoisButton != null) {
                if (poiCategories != null && poiCategories.size()>0) {
                    selectPoisButton.setVisibility(View.VISIBLE);

                    selectPoisButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog gets the same list object and this toolbar as its
                            // callback, so its changes to category visibility are what
                            // onOdvTypeSelectionChanged reads.
                            POICategorySelectionDialog d = new POICategorySelectionDialog(getContext(), MapToolbar.this, poiCategories);
                            d.show();
                        }
                    });
                }
                else {
                    selectPoisButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Does nothing, not even saving the preference, when no listener is set. Example: config
     * "10:22:30" with the category at index 3, holding only class 22, hidden gives the listener
     * "10:30:" with stopsVisible false, and saves "3".
     */
    public void onOdvTypeSelectionChanged() {
        if (this.listener != null) {
            StringBuilder classesToHide = new StringBuilder();
            TreeSet<String> visibleClasses = new TreeSet<String>();
            // POIDrawClasses wins; POIHierarchies is read only when it is null, and if both are
            // null the visible set starts empty.
            String filterFromConfigFile = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
            if (filterFromConfigFile == null)
                filterFromConfigFile = AppConfig.getInstance().Map_Surroundings_POIHierarchies;
            if (filterFromConfigFile != null) {
                for (String theClass : filterFromConfigFile.split(":")) {
                    visibleClasses.add(theClass);
                }
            }
            // Stays true when no category consists exactly of the stop class.
            boolean stopsVisible = true;
            if (poiCategories != null) {
                for (POICategory category : poiCategories) {
                    StringBuilder currentDrawClasses = new StringBuilder();
                    for (String drawingClass : category.getDrawingClasses()) {
                        currentDrawClasses.append(drawingClass).append(":");
                    }

                    // If several categories match, the last one in list order decides.
                    if (currentDrawClasses.toString().equals(DRAWCLASS_STOP)) {
                        stopsVisible = category.isVisible();
                    }

                    if (!category.isVisible()) {
                        // remove from visible classes
                        visibleClasses.removeAll(category.getDrawingClasses());
                        // Indices are joined with spaces; the trailing space is trimmed when
                        // saved.
                        classesToHide.append(category.getIndex()).append(" ");
                    }
                }
            }
            // TreeSet iteration sorts the classes as strings and removes duplicates, so "100"
            // comes before "20"; each class, the last included, ends with a colon, and an empty
            // set yields an empty string.
            StringBuilder visibleClassesStr = new StringBuilder();
            for (String drawingClass : visibleClasses) {
                visibleClassesStr.append(drawingClass).append(":");
            }

            listener.onMapToolbarPoiDrawingClassesChanged(visibleClassesStr.toString(), stopsVisible);
            // write hidden categories to profile manager
            ProfileManager.getInstance().setAppPreference("Map.POICategoriesSelection.HiddenCategories", classesToHide.toString().trim());
        }
    }

    public void setListener(ToolbarActionListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps a reference to the caller's list, then re-runs initPoiCategories so the button's
     * visibility and handler follow the new list.
     */
    public void setPoiCategories(List<POICategory> poiCategories) {
        this.poiCategories = poiCategories;
        initPoiCategories();
    }

    /**
     * Reached only from the handle's click handler, so mapToolbarHandle is set; the container id
     * must exist in the inflated layout, and the handle image flips to point the other way.
     */
    private void toggleMapControlsVisibility() {
        LinearLayout mapControlsView = (LinearLayout)this.findViewById(R.id.map_toolbar_container);
        if (isOpen) {
            mapControlsView.setVisibility(View.GONE);
            mapToolbarHandle.setImageResource(R.drawable.map_toolbar_button_handle_out_normal);
        } else {
            mapControlsView.setVisibility(View.VISIBLE);
            mapToolbarHandle.setImageResource(R.drawable.map_toolbar_button_handle_in_normal);
        }

        isOpen = !isOpen;

    }

}
