/*
 * compare first orders by motType when grouping is on, then takes each line's number or else its
 * name, reading null as an empty string. It walks both strings with separate indices, skipping
 * spaces and zeros, and hands digit runs to compareRight to weigh them as numbers; other
 * characters compare by code. charAt yields 0 past the end, which stops every scan. A full tie is
 * settled by the zeros skipped in the last step.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import com.ixvatro.efa.basic.Line;

import java.util.Comparator;

/**
 * Natural order ("alphanum") comparison of lines by their number, or their name when
 * the number is null, so that "S2" comes before "S11". Optionally the lines are first
 * grouped by their means of transport.
 */
public class NaturalOrderComparatorForLines implements Comparator<Line> {

    private final boolean groupByMotType;

    public NaturalOrderComparatorForLines() {
        this(false);
    }

    public NaturalOrderComparatorForLines(boolean groupByMotType) {
        this.groupByMotType = groupByMotType;
    }

    /**
     * 0 is neither a digit nor a space char, so every scan stops at the end of the string.
     */
    private char charAt( String s, int i )
    {
        if ( i >= s.length() )
        {
            return 0;
        }
        else
        {
            return s.charAt( i );
        }
    }

    @Override
    public int compare(Line lhsLine, Line rhsLine) {
        if (groupByMotType && lhsLine.getMotType() != rhsLine.getMotType()) {
            // The smaller motType comes first; equal types fall through to the text.
            return lhsLine.getMotType() < rhsLine.getMotType() ? -1 : 1;
        }

        String lhs = lhsLine.getNumber() == null ? lhsLine.getName() : lhsLine.getNumber();
        String rhs = rhsLine.getNumber() == null ? rhsLine.getName() : rhsLine.getNumber();
        if (lhs == null) {
            lhs = "";
        }
        if (rhs == null) {
            rhs = "";
        }

        // Separate indices because skipping zeros and spaces can move each side by a different
        // amount.
        int lhsIndex = 0;
        int rhsIndex = 0;

        for ( ; ; lhsIndex++, rhsIndex++ )
        {
            char c1 = charAt( lhs, lhsIndex );
            char c2 = charAt( rhs, rhsIndex );

            int lhsLeadingZeroCount = 0;
            while ( Character.isSpaceChar( c1 ) || c1 == '0' )
            {
                if ( c1 == '0' )
                {
                    lhsLeadingZeroCount++;
                }
                else
                {
                    // A space resets the count, so only zeros right before the next character
                    // count.
                    lhsLeadingZeroCount = 0;
                }
                lhsIndex++;
                c1 = charAt( lhs, lhsIndex );
            }

            int rhsLeadingZeroCount = 0;
            while ( Character.isSpaceChar( c2 ) || c2 == '0' )
            {
                if ( c2 == '0' )
                {
                    rhsLeadingZeroCount++;
                }
                else
                {
                    rhsLeadingZeroCount = 0;
                }
                rhsIndex++;
                c2 = charAt( rhs, rhsIndex );
            }

            if ( Character.isDigit( c1 ) && Character.isDigit( c2 ) )
            {
                // Digit runs compare as numbers: "S2" against "S11" gives -1, because the shorter
                // run is the smaller number.
                int result = compareRight( lhs.substring( lhsIndex ), rhs.substring( rhsIndex ) );
                if ( result != 0 )
                {
                    return result;
                }
            }

            if ( c1 == 0 && c2 == 0 )
            {
                // Equal apart from zeros: "S2" against "S02" ends here with 0 - 1, so "S2" comes
                // first.
                return lhsLeadingZeroCount - rhsLeadingZeroCount;
            }

            // Otherwise characters compare by code, so upper case sorts before lower case.
            if ( c1 < c2 )
            {
                return -1;
            }
            else if ( c1 > c2 )
            {
                return 1;
            }
        }
    }

    /**
     * Both arguments must start at a digit. The longer digit run is the greater number; with
     * equal lengths the first differing digit decides.
     */
    int compareRight( String a, String b )
    {
        // bias keeps the first differing digit and only counts when both runs end together: "25"
        // against "31" gives -1.
        int bias = 0;
        int ia = 0;
        int ib = 0;

        for ( ; ; ia++, ib++ )
        {
            char ca = charAt( a, ia );
            char cb = charAt( b, ib );

            if ( !Character.isDigit( ca ) && !Character.isDigit( cb ) )
            {
                return bias;
            }
            else if ( !Character.isDigit( ca ) )
            {
                return -1;
            }
            else if ( !Character.isDigit( cb ) )
            {
                return +1;
            }
            else if ( ca < cb )
            {
                if ( bias == 0 )
                {
                    bias = -1;
                }
            }
            else if ( ca > cb )
            {
                if ( bias == 0 )
                {
                    bias = +1;
                }
            }
        }
    }
}
