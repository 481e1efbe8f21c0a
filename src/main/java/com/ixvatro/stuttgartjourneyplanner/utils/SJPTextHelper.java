/*
 * Builds a short weekday text for trip monitoring from a map of Calendar day constants to flags.
 * It walks Monday to Sunday, uses day_in_week_<n>_short string resources, and folds runs of three
 * or more selected days into "first - last". Returns an empty string for a null or empty map or a
 * null context.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class SJPTextHelper
{ 
  
  public static String getTripMonitoringWeekDaysText(Context context,LinkedHashMap<Integer,Boolean> weekDayMap)
  {
    StringBuilder monitorText = new StringBuilder();

    // Every weekday key must be present, because each map lookup is unboxed to boolean.
    if((weekDayMap != null) && (weekDayMap.size() != 0) && (context != null))
    {
      List<Integer> weekDays = new ArrayList<Integer>();
      // Monday is the first day of the week
      weekDays.add(Calendar.MONDAY);
      weekDays.add(Calendar.TUESDAY);
      weekDays.add(Calendar.WEDNESDAY);
      weekDays.add(Calendar.THURSDAY);
      weekDays.add(Calendar.FRIDAY);
      weekDays.add(Calendar.SATURDAY);
      weekDays.add(Calendar.SUNDAY);
      
      int countedWeekDays = 0;
      
      // build comma separated list of days
      for(int index = 0; index < weekDays.size(); index++)
      {
        int actualDay = weekDays.get(index);
        
        // Calendar numbers Sunday 1 through Saturday 7, so Monday looks up "day_in_week_2_short".
        String resName = "day_in_week_" + actualDay + "_short";
        int resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        // A day that is not selected resets the run length, so a new run starts at 1.
        if(weekDayMap.get(actualDay))
        {
          countedWeekDays++;
          if(resId > 0)
          {
            // first day in the text
            if(monitorText.length() == 0)
            {
              monitorText.append(context.getString(resId));
            }
            else
            {
              // Tracing Monday plus Wednesday to Friday: Monday is first, Wednesday (run 1) gets
              // ", Wed", Thursday (run 2, Friday next) adds nothing, and Friday (run 3, Saturday
              // off) gets " - Fri", giving "Mon, Wed - Fri". Two days in a row give "Mon, Tue".
              // Sunday always takes the end branch because no day follows it.
              if((countedWeekDays > 1) && (index + 1 < weekDays.size()) && (weekDayMap.get(weekDays.get(index + 1))))
              {
                // middle of a sequence
                if(!weekDayMap.get(weekDays.get(index-1)))
                {
                  monitorText.append(", ");
                }
              }
              else
              {
              // end of a sequence or a single day
              if(countedWeekDays > 2)
              {
                monitorText.append(" - ");
              }
              else
              {
                monitorText.append(", ");
              }
              
                monitorText.append(context.getString(resId));
              }
            }
          }
        }
        else
        {
          countedWeekDays = 0;
        }
      }
    }
    return monitorText.toString();
  }

}
