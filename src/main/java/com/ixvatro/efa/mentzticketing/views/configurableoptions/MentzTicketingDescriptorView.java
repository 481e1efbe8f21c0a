/*
 * Lets the user narrow a descriptor's value combinations one custom option at a time. Each key of
 * descriptor.getValues() is a list of values separated by ";", with one value per concerned custom
 * option in order. goTo(level, remaining) removes the views of that level and any deeper levels,
 * then adds a label and spinner offering the distinct values at that position. A selection filters
 * the remaining combinations and calls goTo for the next level. When exactly one combination
 * remains, it is split into a custom option map and every child option whose value matches is
 * reported to the listener.
 */
package com.ixvatro.efa.mentzticketing.views.configurableoptions;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.mentzticketing.MentzTicketingProductData;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingConfigurableOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingDescriptor;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingDescriptorViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MentzTicketingDescriptorView extends LinearLayout {
    /**
     * Bookkeeping for one shown level: the views it added, so they can be removed later; the
     * combinations still possible when it was built; and a link to the level before it.
     */
    private class MentzTicketingDescriptorViewState {
        public MentzTicketingDescriptorViewState previousState;
        public List<String> remainingCombinations;
        public List<View> relatedViews;
        public int level;

        public MentzTicketingDescriptorViewState() {
            this.relatedViews = new ArrayList<View>();
        }
    }

    private final static String LOG_TAG = "MentzTicketingDescriptorView";

    private final List<MentzTicketingConfigurableOption> childConfigurableOptions;

    private MentzTicketingProductData predefinedProductData;
    private MentzTicketingDescriptorViewListener listener;
    private MentzTicketingDescriptor descriptor;
    private LinkedList<MentzTicketingDescriptorViewState> crawlingLevels;

    public MentzTicketingDescriptorView(Context baseContext, MentzTicketingDescriptor descriptor, List<MentzTicketingConfigurableOption> childConfigurableOptions, MentzTicketingProductData predefinedProductData, MentzTicketingDescriptorViewListener listener) {
        super(baseContext);
        crawlingLevels = new LinkedList<MentzTicketingDescriptorViewState>();
        MDVLogger.d(LOG_TAG, "Descriptor required");

        this.descriptor = descriptor;
        this.childConfigurableOptions = childConfigurableOptions;
        this.predefinedProductData = predefinedProductData;
        this.listener = listener;

        this.setOrientation(HORIZONTAL);
        this.setPadding(10, 10, 20, 30);

        // Starts at level 0 with every key. goTo runs inside the constructor, so with a single key
        // the listener fires before construction returns.
        List<String> completeCombinations = new ArrayList<String>(this.descriptor.getValues().keySet());
        goTo(0, completeCombinations);
    }

    private void goTo(int level, List<String> remainingCombinations) {
        // Remove all Steps greater or equal to level
        if(this.crawlingLevels.size() >= level)
        {
            // Removals are collected first and applied after the loop, because removing inside the
            // index loop would shift the list and skip entries.
            List<MentzTicketingDescriptorViewState> toDelete = new ArrayList<MentzTicketingDescriptorViewState>();
            for(int a = level; a < this.crawlingLevels.size(); a++) {
                for(View view : this.crawlingLevels.get(a).relatedViews) {
                    this.removeView(view);
                }
                toDelete.add(this.crawlingLevels.get(a));
            }
            for(MentzTicketingDescriptorViewState old : toDelete) {
                this.crawlingLevels.remove(old);
            }
        }

        MDVLogger.d(LOG_TAG, "goTo level=" + level + "; remaining Combinations=" + remainingCombinations.size());
        MentzTicketingDescriptorViewState viewState = new MentzTicketingDescriptorViewState();
        if(crawlingLevels.size() > 0) {
            viewState.previousState = crawlingLevels.getLast();
        }
        viewState.remainingCombinations = remainingCombinations;
        viewState.level = level;
        List<String> possibleValues = new ArrayList<String>();

        // With predefined data, this level's values come from the product data entries whose
        // option name matches this level's concerned option. The remaining combinations do not
        // restrict them.
        if(this.predefinedProductData != null) {
            if(this.descriptor.getConcernedCustomOptions().size() > level) {
                String selectedName = this.descriptor.getConcernedCustomOptions().get(level).getName();
                for(Map.Entry<MentzTicketingCustomOption, String> entry : this.predefinedProductData.getCustomOptions().entrySet()) {
                    if(entry.getKey().getName().equals(selectedName)) {
                        possibleValues.add(entry.getValue());
                    }
                }
            }
        }
        else {
            // Collects distinct values at position level in first-seen order. For example, the
            // keys "A;X", "A;Y" and "B;X" give [A, B] at level 0, and any key with too few parts
            // is skipped.
            for (String remainingCombination : remainingCombinations) {
                String[] items = remainingCombination.split(";");
                if (items.length > level) {
                    if (!possibleValues.contains(items[level])) {
                        possibleValues.add(items[level]);
                    }
                }
            }
        }

        if(possibleValues.size() > 0) {
            TextView label = new TextView(this.getContext());
            // Looks up a string resource by a name built from the option name; the option "zone"
            // looks for "mentzticketing_zone_label". getIdentifier returns 0 when no such resource
            // exists, and the raw option name is then shown instead.
            int labelStringId = this.getContext().getResources().getIdentifier("mentzticketing_" + this.descriptor.getConcernedCustomOptions().get(level).getName() + "_label", "string", this.getContext().getPackageName());
            if(labelStringId > 0) {
                label.setText(labelStringId);
            }
            else {
                label.setText(this.descriptor.getConcernedCustomOptions().get(level).getName());
            }
            label.setPadding(10, 10, 10, 0);
            this.addView(label);
            viewState.relatedViews.add(label);

            Spinner spinner = new Spinner(this.getContext());
            spinner.setPadding(10, 0, 10, 0);

            // The listener captures this list, so a selected position maps back to its value.
            final List<String> currentValues = new ArrayList<String>();
            for(String value : possibleValues) {
                currentValues.add(value);
            }
            ArrayAdapter<String> aa = new ArrayAdapter<String>(this.getContext(), R.layout.spinner_textwrap_item, currentValues);

            aa.setDropDownViewResource(R.layout.spinner_textwrap_dropdown_item);
            spinner.setAdapter(aa);

            // Only with more than one combination left does a selection lead deeper. Because the
            // spinner reports its initial selection, each new level also creates the next one,
            // starting from its first value.
            if(remainingCombinations.size() > 1) {
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Example: at level 0 with the keys "A;X", "A;Y" and "B;X", choosing A
                        // leaves "A;X" and "A;Y", and goTo(1) then offers X and Y.
                        goTo(viewState.level + 1, findRemainingCombinations(viewState.level, currentValues.get(position), remainingCombinations));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            if(this.predefinedProductData != null) {
                // Predefined values are shown but cannot be changed.
                spinner.setEnabled(false);
            }

            this.addView(spinner);
            viewState.relatedViews.add(spinner);

            // A state is recorded only when views were added, so a level with no values leaves no
            // entry.
            this.crawlingLevels.add(viewState);
        }

        // Runs whether or not a spinner was added above.
        if(remainingCombinations.size() == 1) {
            // We found the only possible option
            MDVLogger.d(LOG_TAG, "Only 1 combination remains" + remainingCombinations.get(0));
            // Part a is paired with concerned option a, so the key needs at least as many parts as
            // there are options; fewer parts throw ArrayIndexOutOfBoundsException. For example,
            // "B;X" gives {option0: B, option1: X}.
            String[] customOptionValues = remainingCombinations.get(0).split(";");
            Map<MentzTicketingCustomOption, String> customOptionMap = new HashMap<MentzTicketingCustomOption, String>();
            for(int a = 0; a < this.descriptor.getConcernedCustomOptions().size(); a++) {
                customOptionMap.put(this.descriptor.getConcernedCustomOptions().get(a), customOptionValues[a]);
            }
            for (MentzTicketingConfigurableOption childConfigurableOption : this.childConfigurableOptions) {
                // Every child whose value equals the descriptor value for this key is reported, so
                // duplicate matches call the listener more than once. listener must be non-null
                // here.
                if(this.descriptor.getValues().get(remainingCombinations.get(0)).equals(childConfigurableOption.getValue())) {
                    MDVLogger.d(LOG_TAG, "ConfigurableOption found:" + childConfigurableOption.toString());
                    this.listener.onConfigurableOptionFound(childConfigurableOption, customOptionMap);
                }
            }
        }
    }

    /**
     * Keeps, in their existing order, the combinations whose part at level equals value. Any
     * combination with too few parts throws ArrayIndexOutOfBoundsException.
     */
    private List<String> findRemainingCombinations(int level, String value, List<String> currentRemainingCombinations) {
        List<String> newRemaining = new ArrayList<String>();
        for(String combination : currentRemainingCombinations) {
            String[] items = combination.split(";");
            if(items[level].equals(value)) {
                newRemaining.add(combination);
            }
        }
        return newRemaining;
    }
}
