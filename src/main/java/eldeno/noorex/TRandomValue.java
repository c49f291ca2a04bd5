/*
 * Returns random integers from 1 to 1000000: nextInt(1000000) gives 0 to 999999, and adding 1
 * shifts the range. The static Random is created on first use when needed.
 */
package eldeno.noorex;

import java.util.Random;

public final class TRandomValue {

	private static Random nRandom = null;
	
	TRandomValue(){
		nRandom = new Random();
	}
	
	
	public static int GetRandomValue(){
		int value = 0;
		
		if (nRandom == null){
			nRandom = new Random();
		}
		
		int min = 1;
        int max = 1000000;
        // получение случайного значения на [min, max]
        value = min + nRandom.nextInt(max);
        
	    return value;		
	}
}
