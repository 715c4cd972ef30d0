/*
 * Converts between an int and a BitSet, with bit i of the value at index i.
 */
package com.syvozo.common;

import java.util.BitSet;

public class BitUtils {
	public static BitSet integerToBits(int value) {
		BitSet result = new BitSet();
		// The loop stops once no set bits remain, so zero or a negative value gives an empty set.
		for (int i = 0; value > 0; ++i) {
			if ((value & 1) != 0)
				result.set(i);
			value = value >> 1;
		}
		return result;
	}

	public static int bitsToInteger(BitSet bits) {
		int result = 0;
		for (int i = 0, curr = 1; i < bits.length(); ++i, curr = curr << 1) {
			if (bits.get(i))
				result += curr;
		}
		return result;
	}
}
