/*
 * Semester model with an id, a type, a name, begin and end instants, and a cached CalendarPeriod.
 * The cached period spans whole days, from the begin day to the end day. Every setter for begin or
 * end clears the cache, so the next getCalendarPeriod call rebuilds it from the current values.
 * The id, type and name setters leave the cache alone because the period does not depend on them.
 * The cache field is transient, so Java serialization skips it.
 */
package de.rendavia.mticket.model.manifest;

import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.CalendarPeriod;

import java.util.Calendar;
import java.util.Date;

public class Semester extends BaseModel {
    private int id;
    private int semesterType;
    private String name;
    private Date begin;
    private Date end;

    private transient CalendarPeriod mtPeriod=null;

    /**
     * An id of -1 marks an unset semester. Begin and end stay null, so getBegin, getEnd and
     * getCalendarPeriod throw NullPointerException until both are set.
     */
    public Semester() {
        super();
        this.id = -1;
        this.mtPeriod=null;
    }

    public Semester(final int id, final int semesterType, final String name, final long begin, final long end) {
        super();
        this.mtPeriod=null;
        this.id = id;
        this.semesterType = semesterType;
        this.name = name;
        this.begin = new Date(begin);
        this.end = new Date(end);
    }

	/**
	 * Leaves semesterType at 0 and name null.
	 */
	public Semester(final int id, final long begin, final long end) {
		super();
		this.mtPeriod = null;
		this.id = id;
		this.begin = new Date(begin);
		this.end = new Date(end);
	}

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public int getSemesterType() {
        return semesterType;
    }

    public void setSemesterType(final int semesterType) {
        this.semesterType = semesterType;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Returns epoch milliseconds; begin must be set first.
     */
    public long getBegin() {
        return begin.getTime();
    }

    public void setBegin(final long begin) {
        this.begin = new Date(begin);
        this.mtPeriod=null;
    }

	/**
	 * Stores the Calendar's instant, not the Calendar itself, so later changes to cBegin do not
	 * reach this semester.
	 */
	public void setBegin(final Calendar cBegin) {
		this.begin = cBegin.getTime();
		this.mtPeriod=null;
	}

    public long getEnd() {
        return end.getTime();
    }

	public void setEnd(final long end) {
		this.end = new Date(end);
		this.mtPeriod=null;
	}

	public void setEnd(final Calendar cEnd) {
		this.end = cEnd.getTime();
		this.mtPeriod=null;
	}

    /**
     * Lazily builds the period from the start of the begin day to the end of the end day.
     */
    public CalendarPeriod getCalendarPeriod() {
        // For example, begin at 10:30 on day A and end at 08:00 on day B give a period from
        // 00:00:00.000 on A to 23:59:59.999 on B. The times are in the default time zone that
        // Calendar.getInstance uses.
        if(this.mtPeriod==null){
            Calendar cBegin = Calendar.getInstance();
            cBegin.setTime(this.begin);
            cBegin.set(Calendar.HOUR_OF_DAY, 0);
            cBegin.set(Calendar.MINUTE, 0);
            cBegin.set(Calendar.SECOND, 0);
            cBegin.set(Calendar.MILLISECOND, 0);
            Calendar cEnd = Calendar.getInstance();
            cEnd.setTime(this.end);
            cEnd.set(Calendar.HOUR_OF_DAY, 23);
            cEnd.set(Calendar.MINUTE, 59);
            cEnd.set(Calendar.SECOND, 59);
            cEnd.set(Calendar.MILLISECOND, 999);
            this.mtPeriod=new CalendarPeriod(cBegin, cEnd);
        }
        return this.mtPeriod;
    }

    @Override
    public String toString() {
        return "Semester [id=" + id + ", semesterType=" + semesterType + ", name=" + name + ", begin=" + begin + ", end=" + end + "]";
    }

}
