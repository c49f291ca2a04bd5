/*
 * Keeps a list of extra services parsed from parallel ";"-terminated strings, and caches totals
 * over the selected ones, meaning those with OSCOUNT above 0. Parce rebuilds the list while
 * holding the lock on Value. It then computes the fixed-price sum, its text form and the percent
 * sum; the fixed sum is computed by GetSum after the lock is released. GetCount, GetAsString,
 * ClearNext and GetPercentPriceSum each lock Value while they read it.
 */
package eldeno.noorex;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TOtherServicesClass {

	/**
	 * Set only by Parce from GetSum, which returns an int, so the value is always whole.
	 */
	public double vSumFixed = 0;
	public String vSumFixedStr = "";
	public double vSumPercent = 0;
	public List<TOtherServices> Value = null;

	
	/**
	 * Takes no lock itself; Parce calls it while holding the lock on Value.
	 */
	public void Clear(){
	    vSumFixed = 0;
	    vSumFixedStr = "";
		vSumPercent = 0;
		Value.clear();
	}
	
	/**
	 * Each selected Price string is converted with StrToInt. Example: prices "100" and "50" with
	 * counts 1 and 0 give 100. The loop stops at the first null entry.
	 */
	private int GetSum(){
		int sum = 0;
		TOtherServices Obj;
		for(int i = 0; i < Value.size(); i++){
			try{
				Obj = Value.get(i);
				if (Obj == null){
					break;
				}				
			} catch (IndexOutOfBoundsException e) {
				break ;
			}  
			if (Obj.OSCOUNT > 0){
				sum = sum + EldeNoSettings.StrToInt(Obj.Price); 
			}
		}
		
		return sum;
	}
    
    /**
     * Sums PercentPrice over the selected entries, stopping at the first null entry.
     */
    private float GetPercentPriceSum(){
        float sum = 0;
      	TOtherServices Obj;
      	
      	synchronized (Value) {
	    	for(int i = 0; i < Value.size(); i++){
	    		try{
	    			Obj = Value.get(i);
	    			if (Obj == null){
	    				break;
	    			}		
	    		} catch (IndexOutOfBoundsException e) {
	    			break ;
	    		}                    
	      		
				if (Obj.OSCOUNT > 0){
					sum = sum + Obj.PercentPrice;
				}
	    	} 	      	      
      	}        

        return sum;
    }
	
	/**
	 * Returns 0 when Value is null, and otherwise counts the entries with OSCOUNT above 0.
	 */
	public int GetCount(){
		int cnt = 0;
		if (Value == null){
			return cnt;
		}
		synchronized (Value) {
	    	for(int i = 0; i < Value.size(); i++){
	    		TOtherServices Obj ;
	    		try{
	    			Obj = Value.get(i);
	    		} catch (IndexOutOfBoundsException e) {
	    			break ;
	    		} 
	    		if (Obj.OSCOUNT > 0){
	    			cnt = cnt + 1;
	    		}
			}
		}
		return cnt;
	}
	
	/**
	 * Joins the selected names with "; ", for example "Baggage; Pet"; returns an empty string when
	 * nothing is selected.
	 */
	public String GetAsString(){
		String AsS = "";
		synchronized (Value) {
	    	for(int i = 0; i < Value.size(); i++){
	    		TOtherServices Obj ;
	    		try{
	    			Obj = Value.get(i);
	    		} catch (IndexOutOfBoundsException e) {
	    			break ;
	    		}           
				if (Obj.OSCOUNT > 0){
					if(AsS.length() > 0){
						AsS = AsS + "; ";
					}
					AsS = AsS + Obj.NAME;
				}
			}
		}
		return AsS;
	}

	/**
	 * Copies OSCOUNT into OSCOUNT_NEXT on every entry, so any pending next count is dropped.
	 */
	public void ClearNext(){
		synchronized (Value) {
			for(int i = 0; i < Value.size(); i++){
				TOtherServices Obj;
				try{
				 Obj = Value.get(i);
				} catch (IndexOutOfBoundsException e) {
					break ;
				} 
				Obj.OSCOUNT_NEXT = Obj.OSCOUNT;
			}
		}
	}
	/**
	 * A KEY string without ";" returns false and leaves the list and totals unchanged, because
	 * Clear runs only after that check. A field list with more tokens than keys returns false from
	 * inside the lock, leaving the entries partly filled and the totals at 0 from Clear.
	 */
	public boolean Parce(String KEY, String NAME, String Price, String OSCOUNT , String PER){
		boolean res = false; 
		int iPos = 0;
		int iCnt = 0;

		String tempStr = KEY;
		TOtherServices Obj;
		 iPos = tempStr.indexOf(";");
		 if (iPos != -1){
			synchronized (Value) {
				Clear();
				while (iPos != -1){
					Obj = new TOtherServices();
					Obj.KEY = EldeNoSettings.StrToInt(tempStr.substring(0, iPos));
					Value.add(Obj);
					tempStr = tempStr.substring(iPos + 1);
					iCnt++;
					iPos = tempStr.indexOf(";");
				}
				tempStr = NAME;
				iPos = tempStr.indexOf(";");
				iCnt = 0;
				while (iPos != -1){
					try{
						Obj = Value.get(iCnt);
					} catch (IndexOutOfBoundsException e) {
						return res;
					} 		         
					Obj.NAME = tempStr.substring(0, iPos);
					tempStr = tempStr.substring(iPos + 1);
					iCnt++;
					iPos = tempStr.indexOf(";");
				}
				tempStr = OSCOUNT;
				iPos = tempStr.indexOf(";");
				iCnt = 0;
				while (iPos != -1){
					try{
						Obj = Value.get(iCnt);
					} catch (IndexOutOfBoundsException e) {
						return res;
					} 		         
					Obj.OSCOUNT = EldeNoSettings.StrToInt(tempStr.substring(0, iPos));
					// The next count starts equal to the parsed count, as ClearNext would set it.
					Obj.OSCOUNT_NEXT = Obj.OSCOUNT;
					tempStr = tempStr.substring(iPos + 1);
					iCnt++;
					iPos = tempStr.indexOf(";");
				}
				tempStr = Price;
				iPos = tempStr.indexOf(";");
				iCnt = 0;
				while (iPos != -1){
					try{
						Obj = Value.get(iCnt);
					} catch (IndexOutOfBoundsException e) {
						return res;
					}       
					Obj.Price = tempStr.substring(0, iPos);
					tempStr = tempStr.substring(iPos + 1);
					iCnt++;
					iPos = tempStr.indexOf(";");
				}
	            // process percent price field
				tempStr = PER;
	            iPos = tempStr.indexOf(";");
	            iCnt = 0;
			    while (iPos != -1){
	                try{
	                        Obj = Value.get(iCnt);
	                } catch (IndexOutOfBoundsException e) {
	                      return res;
	                }

	                Obj.PercentPrice = EldeNoSettings.StrToFloat(tempStr.substring(0, iPos));
	                tempStr = tempStr.substring(iPos + 1);
					iCnt++;
	                iPos = tempStr.indexOf(";");
			    }

			}				
			vSumFixed = GetSum();
			// "#.##" prints the whole sum without decimals, for example 150 becomes "150".
			vSumFixedStr = new DecimalFormat("#.##").format(vSumFixed);
            vSumPercent = GetPercentPriceSum();
			res = true;
		}		
		return res;
	}	
	public class TOtherServices{
		int KEY = 0;
		String NAME = "";
		String Price = "";
        float PercentPrice = 0;
		int OSCOUNT = 0;
		int OSCOUNT_NEXT = 0;
	}
	TOtherServicesClass(){
		Value = null;
		Value = new ArrayList<TOtherServices>();
	}
}
