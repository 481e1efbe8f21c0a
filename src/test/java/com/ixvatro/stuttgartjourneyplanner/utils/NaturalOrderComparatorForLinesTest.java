/*
 * Sorts small lists of lines that carry only a number and a means-of-transport code, then compares
 * the resulting number order. The default comparator orders by number, with digit runs compared by
 * value, so S11 follows S2. The grouping variant sorts by the code first, so the code 1 line
 * precedes the code 2 line, which precedes the code 5 lines.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import static org.junit.Assert.assertEquals;

import com.ixvatro.efa.basic.Line;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lines are listed in natural order: S2 before S11, optionally grouped by means of transport.
 */
public class NaturalOrderComparatorForLinesTest {

    /**
     * Sets only the two fields these tests sort on.
     */
    private static Line line(String number, int mot) {
        Line line = new Line();
        line.setNumber(number);
        line.setMotType(mot);
        return line;
    }

    private static List<String> numbers(List<Line> lines) {
        List<String> numbers = new ArrayList<>();
        for (Line line : lines) {
            numbers.add(line.getNumber());
        }
        return numbers;
    }

    @Test
    public void numbersCompareByValue() {
        // Plain string order would give S1, S11, S2, U1, so the expected S2 before S11 shows that
        // digits are compared by value.
        List<Line> lines = new ArrayList<>(Arrays.asList(line("S11", 1), line("S2", 1), line("U1", 2), line("S1", 1)));
        Collections.sort(lines, new NaturalOrderComparatorForLines());
        assertEquals(Arrays.asList("S1", "S2", "S11", "U1"), numbers(lines));
    }

    @Test
    public void groupingPutsMeansOfTransportFirst() {
        // The codes are 5, 2, 1, 5, so grouping yields S2 (1), then U1 (2), then 7 and 42 (5),
        // with 7 before 42 by value within its group.
        List<Line> lines = new ArrayList<>(Arrays.asList(line("42", 5), line("U1", 2), line("S2", 1), line("7", 5)));
        Collections.sort(lines, new NaturalOrderComparatorForLines(true));
        assertEquals(Arrays.asList("S2", "U1", "7", "42"), numbers(lines));
    }
}
