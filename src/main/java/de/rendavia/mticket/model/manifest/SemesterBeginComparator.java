/*
 * Orders semesters by ascending begin milliseconds, comparing the long values explicitly instead
 * of subtracting them.
 */
package de.rendavia.mticket.model.manifest;

import java.util.Comparator;

public class SemesterBeginComparator implements Comparator<Semester> {

    @Override
    public int compare(Semester lhs, Semester rhs) {
        if (lhs.getBegin() < rhs.getBegin())
            return -1;
        else if (lhs.getBegin() == rhs.getBegin())
            return 0;
        else
            return 1;
    }

}
