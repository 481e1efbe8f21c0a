/*
 * Shows the user-report settings: an explanation text ending in a question-mark icon, which opens
 * UserMessageInformationFragment when tapped, and a checkbox bound to the
 * SHOW_USER_REPORTS_IN_TRIP_RESULTS app preference. The checkbox starts from the stored value,
 * which is false when unset, and each click writes the new state back straight away.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.mobilecommunity.UserMessageInformationFragment;

public class SettingsUserReportsFragment extends SJPFragment {

    private CheckBox activateUserReportInTripResults;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_user_reports_settings, container, false);

        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.settings_user_reports));
        initLayout();

        return rootView;
    }

    private void initLayout() {
        final TextView description = (TextView) rootView.findViewById(R.id.trip_settings_text);
        Drawable image = getResources().getDrawable(R.drawable.icon_question);
        // ImageSpan draws the drawable within its bounds, so the bounds are set to its intrinsic
        // size; otherwise it would render with empty bounds.
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);

        // " \n " is appended and the span covers only the final character, the space after the
        // line break, so the icon replaces that space on a new line below the explanation.
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.user_messages_explanation) + " \n ");
        spannableString.setSpan(imageSpan, spannableString.length() - 1, spannableString.length(), 0);
        description.setText(spannableString);

        description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserMessageInformationFragment fragment = new UserMessageInformationFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("Type", "InfoFragment");
                fragment.setArguments(bundle);
                mainActivity.addFragment(fragment);
            }
        });

        activateUserReportInTripResults = (CheckBox) rootView.findViewById(R.id.activate_user_reports_in_trip_results_checkbox);

        boolean activated = ProfileManager.getInstance().getAppPreferences().getBoolean("SHOW_USER_REPORTS_IN_TRIP_RESULTS", false);
        activateUserReportInTripResults.setChecked(activated);
        activateUserReportInTripResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();

                // commit writes synchronously, so the stored flag matches the checkbox as soon as
                // the click handler returns.
                ProfileManager.getInstance().getAppPreferences().edit().putBoolean("SHOW_USER_REPORTS_IN_TRIP_RESULTS", checked).commit();
            }
        });
    }
}
