/*
 * Fills the base trip view with a welcome message. When a current location with valid coordinates
 * is known, it adds a line naming that location below the message. Everything is built once in
 * init, and the header is set to the welcome string. Timer ticks are ignored, so the content stays
 * as built.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;

public class HermesWelcomeView extends HermesBasicView {

    private TextView welcomeView;

    public HermesWelcomeView(final Context context, final HermesTripEvent tripEvent) {
        super(context, tripEvent);
    }

    @Override
    protected void init() {

        super.init();

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        welcomeView = new TextView(getContext());
        final RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        welcomeView.setLayoutParams(titleParams);
        // An id not yet used in the container lets the position line be placed below this text
        // through a RelativeLayout rule.
        welcomeView.setId(UIHelper.findUnusedId(containerLayout));
        welcomeView.setText(R.string.hermes_welcome);
        welcomeView.setTextColor(textColor);
        welcomeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFontSize);
        containerLayout.addView(welcomeView);

        final Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
        // The position line needs both a non-null current location and valid coordinates;
        // otherwise only the welcome text appears.
        if ((currentOdv != null) && currentOdv.hasValidCoordinates()) {
            showCurrentPostiionInfo(currentOdv);
        }
        setHeader(getContext().getString(R.string.welcome));
    }

    /**
     * Overridden with an empty body, so timer ticks change nothing in this view.
     */
    @Override
    public void timerUpdate(final long counter) {
    }

    protected void showCurrentPostiionInfo(final Odv odv) {

        final TextView positionInfoView = new TextView(getContext());
        final RelativeLayout.LayoutParams positionParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Relies on welcomeView already having its id and being added, which init does before
        // calling this method.
        positionParams.addRule(RelativeLayout.BELOW, welcomeView.getId());
        positionInfoView.setLayoutParams(positionParams);

        // The localised label is joined directly to the full name, with no separator added here.
        positionInfoView.setText(I18n.get("HERMES.YourPositionLabel") + odv.getFullName());
        positionInfoView.setTextColor(textColor);
        positionInfoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFontSize);

        containerLayout.addView(positionInfoView);
    }
}
