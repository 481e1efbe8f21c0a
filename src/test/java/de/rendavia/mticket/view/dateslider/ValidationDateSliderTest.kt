/*
 * Checks the validation date slider and its parts on the Robolectric application context. Sliders
 * come from ValidationDateSlider.newUninitedSlider with a ContentDto. A day interval is bounded by
 * daysInFuture and a weekday blacklist. A semester interval has choices only after setSemesters.
 * The SliderContainer tests build one labelled row, lay it out or set its time, and then read its
 * elements or drive it with touch events. The semester-list test clicks a row of the interval's
 * dialog list.
 */
package de.rendavia.mticket.view.dateslider

import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import de.rendavia.mobileservice.core.model.ContentDto
import de.rendavia.mticket.model.manifest.Semester
import de.rendavia.mticket.view.dateslider.labeler.DayLabeler
import de.rendavia.mticket.view.dateslider.labeler.FirstDayOfWeekLabeler
import de.rendavia.mticket.view.dateslider.timeview.TimeView
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import de.rentero.mobile.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ValidationDateSliderTest {

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun daySliderOffersTheDaysOfItsValidityButBlacklistedWeekdays() {
        val today = Calendar.getInstance()
        // Blacklisting today's weekday makes today itself unavailable, so the initial instant has
        // to fall on a later day of the range.
        val blacklisted = today.get(Calendar.DAY_OF_WEEK)
        val slider = ValidationDateSlider.newUninitedSlider(
            context, ContentDto(interval = "Tag", daysInFuture = 6, weekdayBlacklist = listOf(blacklisted)), true
        )

        // today and six more days, one of them on the blacklisted weekday
        assertEquals(6, slider.choices)
        assertTrue(slider.isChangeable)
        val initial = Calendar.getInstance().apply { timeInMillis = slider.initialInstant!!.toEpochMilli() }
        // cmpValidtity gives 0 inside the range, 1 after it (today plus 7 days) and -1 before it
        // (yesterday).
        assertEquals(0, slider.cmpValidtity(initial))
        assertFalse(initial.get(Calendar.DAY_OF_WEEK) == blacklisted)

        val after = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 7) }
        assertEquals(1, slider.cmpValidtity(after))
        val before = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        assertEquals(-1, slider.cmpValidtity(before))
    }

    @Test
    fun semesterSliderChoosesOnlyAmongValidSemesters() {
        // Before setSemesters there is nothing to choose, so there is no initial instant and the
        // slider cannot be changed.
        val slider = ValidationDateSlider.newUninitedSlider(context, ContentDto(interval = "semester", semesterType = 2), true)
        assertEquals(2, slider.semesterType)
        assertNull(slider.initialInstant)
        assertFalse(slider.isChangeable)

        val day = 24L * 60 * 60 * 1000
        val now = System.currentTimeMillis()
        // The semester that ended 200 days ago is dropped, leaving two choices; the one beginning
        // in 10 days is the earliest and becomes the initial instant.
        slider.setSemesters(
            listOf(
                Semester(1, 2, "past", now - 400 * day, now - 200 * day),
                Semester(2, 2, "next", now + 10 * day, now + 100 * day),
                Semester(3, 2, "later", now + 120 * day, now + 300 * day),
            )
        )

        assertEquals(2, slider.choices)
        assertTrue(slider.isChangeable)
        assertEquals(now + 10 * day, slider.initialInstant!!.toEpochMilli())
        // the semester list names each begin in the interval's date format
        val begin = java.util.Date(now + 10 * day)
        // The expected text is day, month and four-digit year joined by dots.
        assertEquals(
            String.format("%td.%tm.%tY", begin, begin, begin),
            slider.currentInterval.formatDateTime(context, begin)
        )
    }

    @Test
    fun draggingARowSlidesTheTimeByWholeElementsWithinTheLimits() {
        // One day row limited to 8:00 on 10 March 2026 and the same time a day later, set to the
        // start.
        val container = SliderContainer(context)
        container.addRow(DayLabeler("%td.%tm."))
        val start = Calendar.getInstance().apply { set(2026, Calendar.MARCH, 10, 8, 0, 0) }
        container.setMinTime(start.clone() as Calendar)
        container.setMaxTime((start.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) })
        container.setTime(start)
        val changes = mutableListOf<Calendar>()
        container.setOnTimeChangeListener { time, _ -> changes.add(time) }
        // The width is set exactly to 300 and the height left open, so the row takes its own
        // height for the layout call below.
        container.measure(
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        container.layout(0, 0, 300, container.measuredHeight)
        val row = container.getChildAt(0)

        // 110 px to the left is one element of 100 px: the next day
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 10f, 0))
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 90f, 10f, 0))
        assertEquals(1, changes.size)
        // The day moves to 11 while the time of day stays at 8:00, since the row steps by whole
        // days.
        assertEquals(11, container.time.get(Calendar.DAY_OF_MONTH))
        assertEquals(8, container.time.get(Calendar.HOUR_OF_DAY))

        // two more days would pass the maximum: the time stays on it
        row.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, -120f, 10f, 0))
        // Releasing past the limit leaves the time on the maximum and reports no further change,
        // so the listener count stays at one.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, -120f, 10f, 0))
        assertEquals(1, changes.size)
        assertEquals(11, container.time.get(Calendar.DAY_OF_MONTH))
    }

    @Test
    fun tappingASemesterRowChoosesTheSemesterOfThatRow() {
        val slider = ValidationDateSlider.newUninitedSlider(context, ContentDto(interval = "semester", semesterType = 2), true)
        // A begin at 8:00 ten days ahead keeps the second semester's begin, two hours later, on
        // the same day.
        val next = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, 10)
            set(Calendar.HOUR_OF_DAY, 8)
            set(Calendar.MINUTE, 0)
        }
        val day = 24L * 60 * 60 * 1000
        val begin = next.timeInMillis
        // two semesters begin on the same day, so the list shows that day once
        slider.setSemesters(
            listOf(
                Semester(1, 2, "next", begin, begin + 90 * day),
                Semester(2, 2, "next, later class", begin + 2 * 60 * 60 * 1000, begin + 90 * day),
                Semester(3, 2, "later", begin + 110 * day, begin + 290 * day),
            )
        )
        var chosen: Calendar? = null
        slider.setOnDateSetListener { _, time -> chosen = time }
        val interval = slider.currentInterval
        val view = interval.getView(context)
        // Puts the interval's view into a dialog and hands that dialog to the interval before the
        // list is clicked.
        interval.setDialog(AlertDialog.Builder(context).setView(view).create())
        val list = view.findViewById<ListView>(R.id.listview)
        assertEquals(2, list.adapter.count)

        // Row 1 is the second date, so the semester beginning 110 days after the first is
        // reported.
        list.performItemClick(null, 1, 1)

        assertEquals(begin + 110 * day, chosen!!.timeInMillis)
    }

    @Test
    fun weekRowShowsTheMondayBasedWeekOfASundayWhereWeeksStartOnSunday() {
        // Switches to US, where weeks start on Sunday, and restores the locale in finally because
        // the default is shared by the whole process.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.US)
        try {
            val container = SliderContainer(context)
            container.addRow(FirstDayOfWeekLabeler("%td.\n%tb"))
            // Sunday, 15 March 2026, closes the week from Monday, 9 March
            container.setTime(Calendar.getInstance().apply { set(2026, Calendar.MARCH, 15, 12, 0, 0) })
            // The element at index 1 of the row holds the set Sunday; its start is Monday 9 March,
            // six days earlier, not the Sunday itself.
            val middle = (container.getChildAt(0) as ViewGroup).getChildAt(1) as TimeView
            val start = Calendar.getInstance().apply { timeInMillis = middle.startTime }
            assertEquals(9, start.get(Calendar.DAY_OF_MONTH))
            assertEquals(Calendar.MARCH, start.get(Calendar.MONTH))
        } finally {
            Locale.setDefault(locale)
        }
    }
}
