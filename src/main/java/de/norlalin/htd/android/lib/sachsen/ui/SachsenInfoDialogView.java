/*
 * Shows the fixed content of the Sachsen info dialog layout; the base class inflates it from
 * getLayoutId, and no child view is looked up or wired afterwards.
 */
package de.norlalin.htd.android.lib.sachsen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public final class SachsenInfoDialogView extends InflatedFrameLayout {

    public SachsenInfoDialogView(Context context) {
        super(context);
    }

    public SachsenInfoDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SachsenInfoDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_sachsen_info_dialog;
    }

    /**
     * Left empty because the layout needs no listeners or references.
     */
    @Override
    public void onViewInflated(View v, AttributeSet attrs) {

    }
}
