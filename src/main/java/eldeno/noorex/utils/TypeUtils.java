package eldeno.noorex.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Lenient conversions between strings, numbers and date text that return 0 or false instead of
 * throwing on bad input.
 */
public class TypeUtils {
	/**
	 * Null, non-numeric text and out-of-range text such as 99999999999 all give 0, since parseInt
	 * reports each as a NumberFormatException.
	 */
	public static int strToInt(String string) {
		int ret = 0;
        try {
			ret = Integer.parseInt(string);
		} catch (NumberFormatException e) {
			ret = 0;
		}
        return ret;
	}
	/**
	 * Any nonzero integer is true: 2 and -1 give true and 0 gives false. Words such as true give
	 * false because they don't parse.
	 */
	public static boolean strToBool(String val) {
		boolean res = false;
		int ret = 0;
        try {
			ret = Integer.parseInt(val);
			if (ret != 0) {
				res = true;
			}
		} catch (NumberFormatException e) {
			res = false;
		}
        return res;
	}
	public static float strToFloat(String string) {
		
		// Null or empty text gives 0 without reaching parseFloat.
		if (StringUtils.isEmpty(string)) {
			return 0f;
		}
		
		try {
			return Float.parseFloat(string);
		}
		catch (NumberFormatException e) {
			return 0f;
		}				
	}
	
	/**
	 * Sec is read as epoch milliseconds and formatted in the default time zone, with the hour not
	 * padded.
	 */
	public static String timeToString(long Sec) {
		SimpleDateFormat formatter = new SimpleDateFormat("H:mm:ss");
		Date resultdate = new Date(Sec);
				
		return formatter.format(resultdate);
	}
	
    /**
     * At most two decimals with '.' as the separator in every locale. Trailing zeros are dropped,
     * so 3.14159 gives 3.14 and 2.0 gives 2. DecimalFormat rounds half-even by default, so 0.125
     * gives 0.12.
     */
    public static String floatToStr(double d) { 

        DecimalFormat df1; 
        try {  
            df1 = new DecimalFormat("#.##"); 
        }  
        catch (IllegalArgumentException e) {  
              return "0"; 
        }         
        DecimalFormatSymbols dfs=new DecimalFormatSymbols(); 
        dfs.setDecimalSeparator('.'); 
        df1.setDecimalFormatSymbols(dfs); 
        return df1.format(d); 
    }
    
    /**
     * Works like floatToStr but keeps up to eight decimals.
     */
    public static String coordToStr(double d) {
        DecimalFormat df1; 
        try {  
            df1 = new DecimalFormat("#.########"); 
        }  
        catch (IllegalArgumentException e) {  
              return "0"; 
        }         
        DecimalFormatSymbols dfs=new DecimalFormatSymbols(); 
        dfs.setDecimalSeparator('.'); 
        df1.setDecimalFormatSymbols(dfs); 
        return df1.format(d); 		
    }
	
	public static String datetimeToString(long Sec) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy H:mm:ss");
		Date resultdate = new Date(Sec);
				
		return formatter.format(resultdate);
	}
	
	/**
	 * Expects dd.MM.yyyy HH:mm:ss in the default time zone and returns epoch milliseconds; text
	 * that doesn't parse gives 0.
	 */
	public static long dateTimeStringToLong(String date_value) {	
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	    try {
	        date =(Date)sdf.parse(date_value);
	    } catch (ParseException e) {
	         e.printStackTrace();
	         return 0;
	     }
	    return date.getTime();
	}

	public static long dateTimeStringToLong(String date_value, String format) {
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			date =(Date)sdf.parse(date_value);
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
		return date.getTime();
	}
}
