/*
 * Lets the user pick one semester from a list dialog instead of a slider. updateSelection copies
 * the parent slider's semesters, keeps those whose begin passes cmpValidtity, sorts them and
 * records the selection as a begin timestamp in mSelTime, which also sets the initial time.
 * getView fills the list from that kept list, so initLimits or setSelectedTime must run before it,
 * or mSemesterList is still null. Item taps and the OK button hand the selected time to the slider
 * and dismiss the dialog given through setDialog.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.rendavia.mticket.model.manifest.Semester;
import de.rendavia.mticket.model.manifest.SemesterBeginComparator;
import de.rendavia.mticket.view.dateslider.ValidationDateSlider;
import de.rentero.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class IntervalSemester extends Interval implements View.OnClickListener, AdapterView.OnItemClickListener
{

    private static final String TAG = "IntervalSemester";

    /**
     * Begin of the selected semester in milliseconds; -1 means nothing is selected and makes
     * getSelectedTime return null.
     */
    private long               mSelTime         = -1;
    private List<Semester>     mSemesterList;
    /**
     * True once two or more semesters pass the validity check; this is what isChangeable reports.
     */
    private boolean            mMultipleChoices = false;
    private ArrayAdapter<String> mAdapter = null;
    private ArrayList<String> mAdapterList = null;

    public IntervalSemester(ValidationDateSlider parentSlider)
    {
        super(parentSlider);
    }

    @Override
    public View initView(Context context)
    {
        return LayoutInflater.from(context).inflate(R.layout.eos_ms_rentero_dialog_semester, null);
    }

    @Override
    public boolean isChangeable()
    {
        return mMultipleChoices;
    }

    @Override
    public void initLimits()
    {
        updateSelection();
    }

    @Override
    public View getView(Context context)
    {
        // The inflated view is cached by the base class, but the adapter and listeners are rebuilt
        // on every call, and the new list becomes the one onSemesterTypeChanged refreshes.
        View view = super.getView(context);
        ListView list = (ListView) view.findViewById(R.id.listview);
        list.setOnItemClickListener(this);
        ArrayList<String> format = new ArrayList<String>();
        updateSemesterList(format);
        ArrayAdapter<String> aa = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, format);
        list.setAdapter(aa);
        mAdapterList = format;
        mAdapter = aa;
        
        view.findViewById(R.id.rentero_dateSliderOkButton).setOnClickListener(this);
        view.findViewById(R.id.rentero_dateSliderCancelButton).setOnClickListener(this);
        return view;
    }

    private void updateSemesterList(final ArrayList<String> toFormat)
    {
        final SimpleDateFormat sdf = getSimpleDateFormat();
        // Semesters whose begin formats to the same text appear only once, so the list may be
        // shorter than mSemesterList.
        for (Semester semester : mSemesterList)
        {
            String text = sdf.format(new Date(semester.getBegin()));
            if (!toFormat.contains(text))
                toFormat.add(text);
        }
    }

    private void updateSelection()
    {
        ValidationDateSlider slider = getSlider();
        mSemesterList = new ArrayList<Semester>(slider.getSemesterList());
        Calendar cal = Calendar.getInstance();
        Semester sel = null;
        boolean first = true;
        boolean multipleChoices = false;
        // A semester matching mSelTime wins; otherwise the first valid one in the slider's order
        // is kept, because the sort runs only after the loop. Example: with three semesters of
        // which two are valid and none matches, the first valid one is chosen and multipleChoices
        // becomes true.
        for (Iterator<Semester> it = mSemesterList.iterator(); it.hasNext();)
        {
            Semester sem = it.next();
            cal.setTimeInMillis(sem.getBegin());
            if (slider.cmpValidtity(cal) == 0)
            {
                if (mSelTime >= 0 && mSelTime == sem.getBegin())
                {
                    sel = sem;
                }
                else if (sel == null)
                {
                    sel = sem;
                }
                if (!first)
                {
                    multipleChoices = true;
                }
                else
                {
                    first = false;
                }
            }
            else
            {
                it.remove();
            }
        }
        Collections.sort(mSemesterList, new SemesterBeginComparator());
        // With no valid semester sel is null, which clears mSelTime and marks the time as not
        // selectable.
        setSelectedSemester(sel);
        this.mMultipleChoices = multipleChoices;
    }

    @Override
    public Calendar getSelectedTime()
    {
        if (mSelTime < 0)
        {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mSelTime);
        return cal;
    }

    @Override
    public void setSelectedTime(Calendar time)
    {
        if (time == null)
        {
            mSelTime = -1;
        }
        else
        {
            mSelTime = time.getTimeInMillis();
        }
        updateSelection();
    }

    @Override
    public void onSemesterTypeChanged()
    {
        updateSelection();
        // refresh the shown list if the view was already created
        if(mAdapter != null){
            mAdapterList.clear();
            updateSemesterList(mAdapterList);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onClick(View v)
    {
        int viewId = v.getId();
        if (viewId == R.id.rentero_dateSliderCancelButton)
        {
            getSlider().resetToChosenTime();
            getDialog().dismiss();
        }
        else if (viewId == R.id.rentero_dateSliderOkButton)
        {
            // getSelectedTime may be null here when no semester passed validation.
            getSlider().notifyDateSet(getSelectedTime());
            getDialog().dismiss();
        }
    }
    
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        String text = (String) adapter.getItemAtPosition(position);
        final SimpleDateFormat sdf = getSimpleDateFormat();
        // The tapped text is matched back to the first sorted semester with the same formatted
        // begin; if none matches, the earlier selection is kept.
        for (Semester semester : this.mSemesterList)
        {
            if (sdf.format(new Date(semester.getBegin())).equals(text))
            {
                setSelectedSemester(semester);
                break;
            }
        }
        getSlider().notifyDateSet(getSelectedTime());
        getDialog().dismiss();
    }
    
    @Override
    public CharSequence getTitle(Calendar time)
    {
        return getSlider().getTitleProvider().getTitle();
    }

    public void setSelectedSemester(Semester sel)
    {
        mSelTime = sel == null ? -1 : sel.getBegin();
        Calendar cal = null;
        if (mSelTime >= 0)
        {
            cal = Calendar.getInstance();
            cal.setTimeInMillis(mSelTime);
        }
        setInitialTime(cal);
    }

}
