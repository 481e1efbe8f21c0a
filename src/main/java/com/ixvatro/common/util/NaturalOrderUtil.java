package com.ixvatro.common.util;

/**
 * Compares strings in natural order: runs of digits compare by their numeric value, so "2" comes
 * before "10" and "Zone 9" before "Zone 10". Other characters compare as usual.
 */
public class NaturalOrderUtil {

	public static int compare(String a, String b) {
		int i = 0;
		int j = 0;

		while (i < a.length() && j < b.length()) {
			char ca = a.charAt(i);
			char cb = b.charAt(j);

			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				int endA = i;
				int endB = j;

				while (endA < a.length() && Character.isDigit(a.charAt(endA)))
					endA++;
				while (endB < b.length() && Character.isDigit(b.charAt(endB)))
					endB++;

				// Leading zeros do not count: compare the significant digits by length, then
				// digit by digit.
				String numA = a.substring(i, endA).replaceFirst("^0+(?=.)", "");
				String numB = b.substring(j, endB).replaceFirst("^0+(?=.)", "");

				if (numA.length() != numB.length())
					return numA.length() - numB.length();

				int result = numA.compareTo(numB);

				if (result != 0)
					return result;

				i = endA;
				j = endB;
			} else {
				if (ca != cb)
					return ca - cb;

				i++;
				j++;
			}
		}

		return (a.length() - i) - (b.length() - j);
	}
}
