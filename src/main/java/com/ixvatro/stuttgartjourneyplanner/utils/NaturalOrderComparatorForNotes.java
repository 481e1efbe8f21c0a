package com.ixvatro.stuttgartjourneyplanner.utils;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;

import java.util.Comparator;

/**
 * Natural order ("alphanum") comparison of notes by the number or name of their
 * first concerned line; equal lines are ordered by validity start.
 */
public class NaturalOrderComparatorForNotes implements Comparator<Note> {

    /**
     * Returns 0 past the end. Both comparison loops use this 0 as the end-of-string marker.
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

    /**
     * Orders ascending by validity start. This is the final tie-breaker.
     */
    private int checkDates(Note lhs, Note rhs) {
        if(lhs.getValidFrom() > rhs.getValidFrom()) {
            return 1;
        } else
        if(lhs.getValidFrom() < rhs.getValidFrom()) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Note lhsNote, Note rhsNote) {

        // A note with no concerned lines is compared through the number or name of an empty Line.
        Line lhsLine = new Line();
        Line rhsLine = new Line();

        if(!lhsNote.getConcernedLines().isEmpty()) {
            lhsLine = lhsNote.getConcernedLines().get(0);
        }

        if(!rhsNote.getConcernedLines().isEmpty()) {
            rhsLine = rhsNote.getConcernedLines().get(0);
        }

        // The number takes precedence. The name is used only when the number is null.
        String lhs = lhsLine.getNumber() == null ? lhsLine.getName() : lhsLine.getNumber();
        String rhs = rhsLine.getNumber() == null ? rhsLine.getName() : rhsLine.getNumber();

        int lhsIndex = 0;
        int rhsIndex = 0;

        for ( ; ; lhsIndex++, rhsIndex++ )
        {
            char c1 = charAt( lhs, lhsIndex );
            char c2 = charAt( rhs, rhsIndex );

            int lhsLeadingZeroCount = 0;
            // Spaces and zeros before the next character are skipped. Only the zeros directly
            // before it are counted, so "0 07" counts 1.
            while ( Character.isSpaceChar( c1 ) || c1 == '0' )
            {
                if ( c1 == '0' )
                {
                    lhsLeadingZeroCount++;
                }
                else
                {
                    // Count only consecutive zeros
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
                    // Count only consecutive zeros
                    rhsLeadingZeroCount = 0;
                }
                rhsIndex++;
                c2 = charAt( rhs, rhsIndex );
            }



            // When a digit run compares equal, the later characters are compared and the dates
            // decide only at the end. So "10a" and "10b" are ordered by name.
            if ( Character.isDigit( c1 ) && Character.isDigit( c2 ) )
            {
                int result = compareRight( lhs.substring( lhsIndex ), rhs.substring( rhsIndex ), lhsNote, rhsNote );
                if(result != 0) {
                    return result;
                }
            }

            // Handle the case that we get to the end
            if(c1 == 0 && c2 == 0) {
                int diff = lhsLeadingZeroCount - rhsLeadingZeroCount;
                if(diff == 0) {
                    return checkDates(lhsNote, rhsNote);
                } else {
                    return diff;
                }
            }


            // Other characters compare by UTF-16 value, so uppercase letters sort before
            // lowercase.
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
     * Both arguments must start at a digit.
     */
    int compareRight(String a, String b, Note lhsNote, Note rhsNote)
    {
        int bias = 0;
        int ia = 0;
        int ib = 0;

        // The longest run of digits wins.  That aside, the greatest
        // value wins, but we can't know that it will until we've scanned
        // both numbers to know that they have the same magnitude, so we
        // remember it in BIAS.
        for ( ; ; ia++, ib++ )
        {
            char ca = charAt( a, ia );
            char cb = charAt( b, ib );

            // Example: comparing "12" with "9", the first digits set bias to -1, but "9" runs out
            // of digits first, so 12 sorts after 9.
            if ( !Character.isDigit( ca ) && !Character.isDigit( cb ) )
            {
                if(bias == 0)
                    return 0;
                else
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
                    bias = +1;
            }
            else if ( ca == 0 && cb == 0 )
            {
                if(bias == 0)
                    return checkDates(lhsNote, rhsNote);
                else
                    return bias;
            }
        }
    }
}
