package com.ixvatro.common.social;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Permission bits in a long: bit 0 (value 1) allows free text and bit 1 (value 2) allows
 * attachments. For example, 3 allows both and 2 allows only attachments.
 */
public class SocialUtils {
	public static enum Permit {
		FREETEXT, ATTACHMENT
	}

	// is allowed to do, 1 == true, 0 == false
	// position 1: free text
	// position 2: attachment

	public static String generateUserId() {
		StringBuilder uuid = new StringBuilder();

		// create series of 4-digit random hex numbers
		Random r = new SecureRandom();
		// Builds 6 groups of 4 hex digits, each followed by one check digit, giving 30 characters.
		// For example, 0x00af becomes "00af" + "f", because 175 % 16 = 15.
		for (int i = 0; i < 6; i++) {
			// random chars
			String randomHex = Integer.toHexString(r.nextInt(65536));

			// fill to end up with 4-digit hex strings
			int hexLength = randomHex.length();
			for (int v = 0; v < 4 - hexLength; v++) {
				randomHex = "0" + randomHex;
			}

			uuid.append(randomHex);
			// add hash
			uuid.append(Integer.toHexString(Integer.parseInt(randomHex, 16) % 16));
		}
		
		return uuid.toString();
	}

	public static boolean isAllowedTo(Permit event, long permissions) {
		boolean isAllowed = false;
		

		// The value -1 is handled separately and yields false for every permit. Any other value is
		// tested bit by bit.
		if (permissions != -1l) {
			if (event == Permit.FREETEXT) {
				return (permissions & Long.parseLong("1", 2)) != 0;
			} else if (event == Permit.ATTACHMENT) {
				isAllowed = (permissions & Long.parseLong("10", 2)) != 0;
			}
		}

		return isAllowed;

	}
}
