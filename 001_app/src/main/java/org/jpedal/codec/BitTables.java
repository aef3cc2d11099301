/*
 * Holds two private constant tables: masks from 255 down to 1, and shifts 0, 8, 16, 24.
 */
package org.jpedal.codec;

public final class BitTables {

	private final static int[] masks={255,127,63,31,15,7,3,1};
	private final static int[] shift={0,8,16,24};

	}
