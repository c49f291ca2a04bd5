/*
 * Returns pseudo-random ints from 1 to 1000000 inclusive, using a static Random created on first
 * use.
 */
package eldeno.noorex.utils;

import java.util.Random;

public final class RandomValue {

	private static Random nRandom = null;
	
	RandomValue() {
		nRandom = new Random();
	}
	
	public static int getRandomValue() {
		
		if (nRandom == null) {
			nRandom = new Random();
		}
		
		return nRandom.nextInt(1000000)+1;
	}	
}
