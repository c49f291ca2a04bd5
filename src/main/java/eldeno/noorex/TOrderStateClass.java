/*
 * Holds per-order-state settings that arrive as parallel strings, each a list of ";"-terminated
 * tokens, and answers lookups by state key. ParceZakazPlace rebuilds Value: the key string creates
 * one entry per token, and each later string fills one field of those entries in the same position
 * order. ParceZakazPlaceVisible builds the OrderStateNext pairs the same way from two strings. The
 * getters scan Value in order and return a fixed default when no key matches, so they only give
 * parsed data after ParceZakazPlace has run.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

public class TOrderStateClass {

	/**
	 * Entries keep the order of the tokens in the key string; keys are not checked for uniqueness,
	 * so every lookup below returns the first entry with a matching key.
	 */
	public List<TOrderState> Value = null;
	/**
	 * Pairs of a state key and its following state key, filled only by ParceZakazPlaceVisible.
	 */
	public List<TOrderStateNext> OrderStateNext = null;
	
	/**
	 * ZakazPlaceNext stays 0 when the second string has fewer tokens than the first.
	 */
	public class TOrderStateNext{
		int ZakazPlace = 0;
		int ZakazPlaceNext = 0;
	}
	
	/**
	 * A field keeps the default below whenever its input string has fewer tokens than there are
	 * keys.
	 */
	public class TOrderState{
		int ZPLACE = 0;
		String PLACE_NAME = "";
		boolean ShowPrice = true;
		boolean isTaximeterEnabled = true;
		boolean isGetGPSAddressFrom = false;
		int TimerType = 0;
		boolean isOfflineEnabled = false; // Разрешение активации оффлайна
		boolean isRequireTimeToClient = false;
		boolean isTimeToClientRejectOrder = false;
		int GPSValidateDiff = 0;

	}

	TOrderStateClass(){
		Value = null;
		Value = new ArrayList<TOrderState>();
		
		OrderStateNext = null;
		OrderStateNext = new ArrayList<TOrderStateNext>();
	}
	
	/**
	 * Returns null when no entry has the key, so callers must check before reading fields.
	 */
	public TOrderState getByKey(int ZP)
	{
		TOrderState state = null;
		for(int i = 0; i < Value.size(); i++){
			if (Value.get(i).ZPLACE == ZP){
				state = Value.get(i);
				break;
			}
		}		
		return  state;
	}
	
	/**
	 * Returns an empty string when the key is not found.
	 */
	public String getZakazPlaceName(int ZP){
		String res = "";
		for(int i = 0; i < Value.size(); i++){
			if (Value.get(i).ZPLACE == ZP){
				res = Value.get(i).PLACE_NAME;
				break;
			}
		}		
		return  res;
	}
	/**
	 * Returns false for an unknown key, while a parsed entry with no ShowPrice token keeps the
	 * field default of true.
	 */
	public boolean getZakazPlaceShowPrice(int ZP){
		boolean res = false;
		for(int i = 0; i < Value.size(); i++){
			if (Value.get(i).ZPLACE == ZP){
				res = Value.get(i).ShowPrice;
				break;
			}			
		}		
		return  res;
	}	
	public int getZakazPlaceTimerType(int ZP){
		int res = 0;
		for(int i = 0; i < Value.size(); i++){
			if (Value.get(i).ZPLACE == ZP){
				res = Value.get(i).TimerType;
				break;
			}			
		}		
		return  res;
	}	
	public boolean getisOfflineEnabled(int ZP){
		boolean res = false;
		for(int i = 0; i < Value.size(); i++){
			if (Value.get(i).ZPLACE == ZP){
				res = Value.get(i).isOfflineEnabled;
				break;
			}
		}		
		return  res;
	}	
	/**
	 * Returns true for an unknown key, the same as the field default.
	 */
	public boolean getZakazPlaceisTaximeterEnabled(int ZP){
		boolean res = true;
		for(int i = 0; i < Value.size(); i++){
			if (Value.get(i).ZPLACE == ZP){
				res = Value.get(i).isTaximeterEnabled;
				break;
			}
		}		
		return  res;
	}	
	
	/**
	 * Returns true for an unknown key, while a parsed entry with no token for this flag holds
	 * false.
	 */
	public boolean getZakazPlaceisGetGPSAddressFrom(int ZP){
		boolean res = true;
		for(int i = 0; i < Value.size(); i++){
			if (Value.get(i).ZPLACE == ZP){
				res = Value.get(i).isGetGPSAddressFrom;
				break;
			}
		}		
		return  res;
	}	
	
	
	/**
	 * The list is cleared first, so a failed parse leaves partial data. Example: "1;2;3;" and
	 * "2;3;" give pairs (1,2), (2,3), (3,0) and return true. Text after the last ";" is ignored,
	 * so "1;2" yields only key 1. A first string with no ";" returns false and leaves the list
	 * empty.
	 */
	public boolean ParceZakazPlaceVisible(String inZakazPlace,
										  String inZakazPlaceNext){
		
		boolean res = false;		
		int iPos = 0;
		int iCnt = 0;		
		String tempStr = inZakazPlace;
		TOrderStateNext Obj;
		
		OrderStateNext.clear();
		iPos = tempStr.indexOf(";");
		if (iPos != -1){
			
			while (iPos != -1){
				Obj = new TOrderStateNext();
				Obj.ZakazPlace = EldeNoSettings.StrToInt(tempStr.substring(0, iPos));
				OrderStateNext.add(Obj);
				// Cutting off the consumed token and its ";" makes the next indexOf find the
				// following separator.
				tempStr = tempStr.substring(iPos + 1);
				iCnt++;

				iPos = tempStr.indexOf(";");
			}
			
			
			// The second pass reuses iCnt as a position index into the entries built by the first
			// pass.
			tempStr = inZakazPlaceNext;
			iPos = tempStr.indexOf(";");
			iCnt = 0;
			while (iPos != -1){
				try{
					// More tokens in the second string than in the first make get throw, and the
					// method returns false with earlier pairs already set.
					Obj = OrderStateNext.get(iCnt);
					Obj.ZakazPlaceNext = EldeNoSettings.StrToInt(tempStr.substring(0, iPos));
					tempStr = tempStr.substring(iPos + 1);
					iCnt++;
					iPos = tempStr.indexOf(";");
				}catch (IndexOutOfBoundsException e) {
					return res;
				}
			}
			
			res = true;
		}		
		
		
		return  res;
	}
	
	/**
	 * Every argument is a ";"-terminated token list, and token i of each list belongs to the i-th
	 * key in inZPLACE. For the first six lists (name through GPS address), a token beyond the key
	 * count returns false, with the entries and earlier fields already filled. For the last four
	 * lists, such extra tokens are skipped and the result can still be true. A key string with no
	 * ";" returns false and leaves Value empty.
	 */
	public boolean  ParceZakazPlace(String inZPLACE, 
								    String inPLACE_NAME,
								    String inShowPrice,
								    String inTimerType,
								    String isTaximeterEnabled,
								    String isGetGPSAddressFrom,
								    String isOfflineEnabled,
								    String isTimeToClientRejectOrder,
								    String isRequireTimeToClient,
								    String GPSValidateDiff) {
		boolean res = false;
		
		int iPos = 0;
		int iCnt = 0;		
		String tempStr = inZPLACE;
		TOrderState Obj;
		
		
		// Value is cleared before any check, so the old settings are gone even when parsing fails.
		Value.clear();
		iPos = tempStr.indexOf(";");
		if (iPos != -1){
			
			while (iPos != -1){
				Obj = new TOrderState();
				Obj.ZPLACE = EldeNoSettings.StrToInt(tempStr.substring(0, iPos));
				Value.add(Obj);
				tempStr = tempStr.substring(iPos + 1);
				iCnt++;

				iPos = tempStr.indexOf(";");
			}
			
			
			// Example: keys "5;7;" and names "Free;Busy;" set key 5 to "Free" and key 7 to "Busy".
			tempStr = inPLACE_NAME;
			iPos = tempStr.indexOf(";");
			iCnt = 0;
			while (iPos != -1){
				try{
					Obj = Value.get(iCnt);
				} catch (IndexOutOfBoundsException e) {
					return res;
				}
				Obj.PLACE_NAME = tempStr.substring(0, iPos);
				tempStr = tempStr.substring(iPos + 1);
				iCnt++;
				iPos = tempStr.indexOf(";");
			}
		    
			tempStr = inShowPrice;
			iPos = tempStr.indexOf(";");
			iCnt = 0;
			while (iPos != -1){
				try{
					Obj = Value.get(iCnt);
				} catch (IndexOutOfBoundsException e) {
					return res;
				}
				Obj.ShowPrice =  EldeNoSettings.StrToBool(tempStr.substring(0, iPos));
				tempStr = tempStr.substring(iPos + 1);
				iCnt++;
				iPos = tempStr.indexOf(";");
			}
			
			tempStr = inTimerType;
			iPos = tempStr.indexOf(";");
			iCnt = 0;
			while (iPos != -1){
				try{
					Obj = Value.get(iCnt);
				} catch (IndexOutOfBoundsException e) {
					return res;
				}
				Obj.TimerType =  EldeNoSettings.StrToInt(tempStr.substring(0, iPos));
				tempStr = tempStr.substring(iPos + 1);
				iCnt++;
				iPos = tempStr.indexOf(";");
			}

			tempStr = isTaximeterEnabled;
			iPos = tempStr.indexOf(";");
			iCnt = 0;
			while (iPos != -1){
				try{
					Obj = Value.get(iCnt);
				} catch (IndexOutOfBoundsException e) {
					return res;
				}
				Obj.isTaximeterEnabled =  EldeNoSettings.StrToBool(tempStr.substring(0, iPos));
				tempStr = tempStr.substring(iPos + 1);
				iCnt++;
				iPos = tempStr.indexOf(";");
			}

			tempStr = isGetGPSAddressFrom;
			iPos = tempStr.indexOf(";");
			iCnt = 0;
			while (iPos != -1){
				try{
					Obj = Value.get(iCnt);
				} catch (IndexOutOfBoundsException e) {
					return res;
				}
				Obj.isGetGPSAddressFrom =  EldeNoSettings.StrToBool(tempStr.substring(0, iPos));
				tempStr = tempStr.substring(iPos + 1);
				iCnt++;
				iPos = tempStr.indexOf(";");
			}

			// From here on, an extra token ends only this list's loop with break, rather than
			// failing the whole parse.
			tempStr = isOfflineEnabled;
			iPos = tempStr.indexOf(";");
			iCnt = 0;
			while (iPos != -1){
				try{
					Obj = Value.get(iCnt);
				} catch (IndexOutOfBoundsException e) {
					break;
				}
				Obj.isOfflineEnabled =  EldeNoSettings.StrToBool(tempStr.substring(0, iPos));
				tempStr = tempStr.substring(iPos + 1);
				iCnt++;
				iPos = tempStr.indexOf(";");
			}
			tempStr = isRequireTimeToClient;
			iPos = tempStr.indexOf(";");
			iCnt = 0;
			while (iPos != -1){
				try{
					Obj = Value.get(iCnt);
				} catch (IndexOutOfBoundsException e) {
					break;
				}
				Obj.isRequireTimeToClient =  EldeNoSettings.StrToBool(tempStr.substring(0, iPos));
				tempStr = tempStr.substring(iPos + 1);
				iCnt++;
				iPos = tempStr.indexOf(";");
			}
			tempStr = isTimeToClientRejectOrder;
			iPos = tempStr.indexOf(";");
			iCnt = 0;
			while (iPos != -1){
				try{
					Obj = Value.get(iCnt);
				} catch (IndexOutOfBoundsException e) {
					break;
				}
				Obj.isTimeToClientRejectOrder =  EldeNoSettings.StrToBool(tempStr.substring(0, iPos));
				tempStr = tempStr.substring(iPos + 1);
				iCnt++;
				iPos = tempStr.indexOf(";");
			}

			tempStr = GPSValidateDiff;
			iPos = tempStr.indexOf(";");
			iCnt = 0;
			while (iPos != -1){
				try{
					Obj = Value.get(iCnt);
				} catch (IndexOutOfBoundsException e) {
					break;
				}
				Obj.GPSValidateDiff =  EldeNoSettings.StrToInt(tempStr.substring(0, iPos));
				tempStr = tempStr.substring(iPos + 1);
				iCnt++;
				iPos = tempStr.indexOf(";");
			}

			
			// Reached once all ten lists are processed; fields with too few tokens keep their
			// defaults.
			res = true;
		}
		
		return res;
	}
	
	
    
}
