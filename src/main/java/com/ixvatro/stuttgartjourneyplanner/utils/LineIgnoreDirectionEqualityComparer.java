package com.ixvatro.stuttgartjourneyplanner.utils;

import com.ixvatro.efa.basic.Line;

import java.util.List;

public class LineIgnoreDirectionEqualityComparer {
  public LineIgnoreDirectionEqualityComparer() {

  }

  public static boolean linesEqual(Line x, Line y)
  {
      // Check if number of lines are equal
      if(!x.getNumber().equals(y.getNumber()))
          return false;
      // Check if branches are equal, but ignore the direction
      String branchX = x.getBranch();
      String branchY = y.getBranch();
      // This prefix test is one-sided: branch "AB1" matches "AB" but not the reverse, so
      // linesEqual(x, y) can differ from linesEqual(y, x). Both branches must be non-null.
      if(!branchX.startsWith(branchY)) {
          return false;
      }
      // Check if MOTs are equal
      return x.getMotType() == y.getMotType();
  }

  public static boolean checkListContainsLine(List<Line> lineList, Line lineToCheck) {
      for (Line line: lineList) {
          // List entries are passed as x, so an entry matches when its branch starts with the
          // branch of lineToCheck.
          if (linesEqual(line, lineToCheck))
              return true;
      }
      return false;
  }
}
