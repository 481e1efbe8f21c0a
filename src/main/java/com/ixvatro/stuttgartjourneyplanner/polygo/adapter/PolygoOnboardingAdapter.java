/*
 * Supplies the two onboarding pages to a ViewPager, inflating the same layout for each page and
 * filling in its title, description and image by position. Each page view is added to the
 * container and returned as its own key, which isViewFromObject checks by identity.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ixvatro.stuttgartjourneyplanner.R;

public class PolygoOnboardingAdapter extends PagerAdapter {
    /**
     * Must match the cases in instantiateItem; a position without a case would show the layout
     * with no text or image set here.
     */
    private static final int ONBOARDING_PAGES_COUNT = 2;

    private Context context;

    public PolygoOnboardingAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.view_polygo_onboarding, container, false);

        TextView descriptionView = layout.findViewById(R.id.description);
        TextView titleView = layout.findViewById(R.id.title);

        ImageView imageView = layout.findViewById(R.id.image);


        switch (position) {
            case 0: {
                titleView.setText(R.string.polygo_onboarding_step_one_title);
                descriptionView.setText(R.string.polygo_onboarding_step_one_description);
                imageView.setImageResource(R.drawable.ic_onboarding_1);
                break;
            }
            case 1: {
                titleView.setText(R.string.polygo_onboarding_step_two_title);
                descriptionView.setText(R.string.polygo_onboarding_step_two_description);
                imageView.setImageResource(R.drawable.ic_onboarding_2);
                break;
            }
        }

        // PagerAdapter expects instantiateItem itself to add the page to the container; the
        // returned view is the key later passed to isViewFromObject.
        container.addView(layout);
        return layout;
    }

    @Override
    public int getCount() {
        return ONBOARDING_PAGES_COUNT;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
