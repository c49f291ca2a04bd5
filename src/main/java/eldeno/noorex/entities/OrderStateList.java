/*
 * Holds per-status order settings that are parsed from parallel semicolon-terminated server
 * strings, plus a separate list of status-to-next-status pairs. parceZakazPlace must run first: it
 * builds one TOrderState per key in Places. Each later field string is then matched to those
 * entries by position, so the i-th token sets the i-th entry. The getters scan Value linearly by
 * ZPLACE and return a fixed fallback when the key is absent, and that fallback is not the same for
 * every getter. parceZakazPlaceVisible rebuilds OrderStateNext in the same position-matched way
 * from its own pair of strings.
 */
package eldeno.noorex.entities;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.utils.TypeUtils;

public class OrderStateList {
	
	/**
	 * One status entry. The constructor defaults stay in force for any field whose list string has
	 * fewer tokens than Places, so ShowPrice and isTaximeterEnabled then remain true and the rest
	 * stay false or 0.
	 */
	public class TOrderState
	{
		public int ZPLACE;
		public String PLACE_NAME;
		public boolean ShowPrice;
		public boolean isTaximeterEnabled; 
		public boolean isGetGPSAddressFrom;
		public int TimerType;
		public boolean isOfflineEnabled;
		public boolean isRequireTimeToClient;
		public boolean isTimeToClientRejectOrder;
		public int GPSValidateDiff;
		
		public TOrderState()
		{
			ZPLACE = 0;
			PLACE_NAME = "";
			ShowPrice = true;
			isTaximeterEnabled = true;
			isGetGPSAddressFrom = false;
			TimerType = 0;
			isOfflineEnabled = false;
			isRequireTimeToClient = false;
			isTimeToClientRejectOrder = false;
			GPSValidateDiff = 0;
		}
	}
	
	/**
	 * Pairs a status key with a follow-on value, both filled by parceZakazPlaceVisible in list
	 * order.
	 */
	public class OrderStateNext
	{
		public int ZakazPlace;
		public int ZakazPlaceNext;
		
		public OrderStateNext()
		{
			ZakazPlace = 0;
			ZakazPlaceNext = 0;
		}
	}
	public List<TOrderState> Value = null;
	public List<OrderStateNext> OrderStateNext = null;

	public OrderStateList()
	{
		Value = null;
		Value = new ArrayList<TOrderState>();
		OrderStateNext = null;
		OrderStateNext = new ArrayList<OrderStateNext>();
	}

	/**
	 * Returns the first entry whose ZPLACE matches, or null. With duplicate keys the earlier entry
	 * wins, here and in every getter below.
	 */
	public TOrderState getByKey(int _zplace)
	{
		for (int i=0; i<Value.size(); i++)
		{
			if (Value.get(i).ZPLACE == _zplace)
				return Value.get(i);
		}
		return null;
	}
	
	public String getZakazPlaceName(int _zplace)
	{
		for (int i=0; i<Value.size(); i++)
		{
			if (Value.get(i).ZPLACE == _zplace)
				return Value.get(i).PLACE_NAME;
		}
		// An unknown status yields an empty name, not null.
		return "";
	}
	
	public boolean getZakazPlaceShowPrice(int _zplace)
	{
		for (int i=0; i<Value.size(); i++)
		{
			if (Value.get(i).ZPLACE == _zplace)
				return Value.get(i).ShowPrice;
		}
		// An unknown status gives false here, although a parsed entry with no ShowPrices token
		// keeps the default true.
		return false;
	}
	
	public int getZakazPlaceTimerType(int _zplace)
	{
		for (int i=0; i<Value.size(); i++)
		{
			if (Value.get(i).ZPLACE == _zplace)
				return Value.get(i).TimerType;
		}
		return 0;
	}

	public boolean getisOfflineEnabled(int _zplace)
	{
		for (int i=0; i<Value.size(); i++)
		{
			if (Value.get(i).ZPLACE == _zplace)
				return Value.get(i).isOfflineEnabled;
		}
		return false;
	}
		
	public boolean getZakazPlaceisTaximeterEnabled(int _zplace)
	{
		for (int i=0; i<Value.size(); i++)
		{
			if (Value.get(i).ZPLACE == _zplace)
				return Value.get(i).isTaximeterEnabled;
		}
		// An unknown status falls back to true, the same as the field default.
		return true;
	}

	public boolean getZakazPlaceisGetGPSAddressFrom(int _zplace)
	{
		for (int i=0; i<Value.size(); i++)
		{
			if (Value.get(i).ZPLACE == _zplace)
				return Value.get(i).isGetGPSAddressFrom;
		}
		// An unknown status falls back to true, although a new TOrderState starts with
		// isGetGPSAddressFrom false.
		return true;
	}

	/** Парсим значения Видимость области по статусам **/
	/*** 
	 * @param Places - Статусы i=0; ....
	 *  @param PlacesNext - Значения i=0; ....
	 *  @return false - Если не удалось распарсить
	 *  true - Если распарсили удачно
	 */
	public boolean parceZakazPlaceVisible(String Places, String PlacesNext)
	{
		// The list is cleared before the separator check, so a Places string without ';' leaves it
		// empty and returns false.
		OrderStateNext.clear();
		int pn = Places.indexOf(";");
		// не нашли ; - выход
		if (pn == -1) return false;
		// Each token must end with ';'. For "3;5;7" the trailing "7" has no separator and is
		// dropped, giving entries 3 and 5 only.
		while (pn != -1)
		{
			OrderStateNext temp = new OrderStateNext();
			temp.ZakazPlace = TypeUtils.strToInt(Places.substring(0, pn));
			OrderStateNext.add(temp);
			Places = Places.substring(pn+1);
			pn = Places.indexOf(";");
		}
		
		int vn = PlacesNext.indexOf(";");
		int i = 0;
		// Values fill entries by position. A value beyond the number of statuses aborts with
		// false, but entries already set keep their new values. Fewer values leave ZakazPlaceNext
		// at 0, and a PlacesNext without ';' is not an error.
		while (vn != -1)
		{
			try
			{
				OrderStateNext temp = OrderStateNext.get(i);
				temp.ZakazPlaceNext = TypeUtils.strToInt(PlacesNext.substring(0, vn));
			} catch (IndexOutOfBoundsException ex)
			{ return false; }
			PlacesNext = PlacesNext.substring(vn+1);
			vn = PlacesNext.indexOf(";");
			i++;
		}
		
		return true;
	}

	
	/*** 
	 * @param Places - Значения i=0; ....
	 *  @param Names - Имена i=0; ....
	 *  @param ShowPrices - Показывать цену или нет. i=0; ....
	 *  @param TimerTypes - Типы таймеров. i=0; ....
	 *  @return false - Если не удалось распарсить
	 *  true - Если распарсили удачно
	 */
	public boolean parceZakazPlace(String Places, 
							 	   String Names, 
							 	   String ShowPrices, 
							 	   String TimerTypes,
							 	   String TaximeterEnableds,
							 	   String GetGPSAddressFroms,
							 	   String _isOfflineEnabled,
							 	   String _itTimeToClientRejectOrder, 
							 	   String _isRequireTimeToClient,
							 	   String _GPSValidateDiff
							 	   )
	{				
		int pn;
		// Value is emptied before Places is checked, so a false result also discards the previous
		// settings.
		Value.clear();
		//парсим значения статусов
		pn = Places.indexOf(";");
		// не нашли ; - выход
		if (pn == -1) return false;
		// Builds one entry per ';'-terminated key, so "1;2;" gives keys 1 and 2. The later lists
		// only set fields on these entries and never add new ones.
		while (pn != -1)
		{
			TOrderState temp = new TOrderState();
			temp.ZPLACE = TypeUtils.strToInt(Places.substring(0, pn));
			Value.add(temp);
			Places = Places.substring(pn+1);
			pn = Places.indexOf(";");
		}

		// парсим имена статусов
		int pn1;
		pn1 = Names.indexOf(";");
		int i = 0;
		// Every list from here is walked the same way: token i goes to Value.get(i). In this list
		// and the next four, a token past the end of Value returns false, with earlier lists
		// already applied and later ones untouched.
		while (pn1 != -1)
		{
			try
			{
				TOrderState temp = Value.get(i);				
				temp.PLACE_NAME = Names.substring(0, pn1);
			} catch (IndexOutOfBoundsException ex) 
			{
				return false;
			}
			Names = Names.substring(pn1+1);
			pn1 = Names.indexOf(";");
			i++;
		}
		
		// парсим видимость цены
		pn1 = ShowPrices.indexOf(";");
		i = 0;
		while (pn1 != -1)
		{
			try
			{
				TOrderState temp = Value.get(i);				
				temp.ShowPrice = TypeUtils.strToBool(ShowPrices.substring(0, pn1));
			} catch (IndexOutOfBoundsException ex) 
			{
				return false;
			}
			ShowPrices = ShowPrices.substring(pn1+1);
			pn1 = ShowPrices.indexOf(";");
			i++;
		}		
		
		// парсим типы таймеров
		pn1 = TimerTypes.indexOf(";");
		i = 0;
		while (pn1 != -1)
		{
			try
			{
				TOrderState temp = Value.get(i);				
				temp.TimerType = TypeUtils.strToInt(TimerTypes.substring(0, pn1));
			} catch (IndexOutOfBoundsException ex) 
			{
				return false;
			}
			TimerTypes = TimerTypes.substring(pn1+1);
			pn1 = TimerTypes.indexOf(";");
			i++;
		}
		
		// парсим поддержку таксометра
		pn1 = TaximeterEnableds.indexOf(";");
		i = 0;
		while (pn1 != -1)
		{
			try
			{
				TOrderState temp = Value.get(i);				
				temp.isTaximeterEnabled = TypeUtils.strToBool(TaximeterEnableds.substring(0, pn1));
			} catch (IndexOutOfBoundsException ex) 
			{
				return false;
			}
			TaximeterEnableds = TaximeterEnableds.substring(pn1+1);
			pn1 = TaximeterEnableds.indexOf(";");
			i++;
		}		
		
		// парсим поддержку получения адреса
		pn1 = GetGPSAddressFroms.indexOf(";");
		i = 0;
		while (pn1 != -1)
		{
			try
			{
				TOrderState temp = Value.get(i);				
				temp.isGetGPSAddressFrom = TypeUtils.strToBool(GetGPSAddressFroms.substring(0, pn1));
			} catch (IndexOutOfBoundsException ex) 
			{
				return false;
			}
			GetGPSAddressFroms = GetGPSAddressFroms.substring(pn1+1);
			pn1 = GetGPSAddressFroms.indexOf(";");
			i++;
		}		
		
		
		// парсим поддержку offline
		pn1 = _isOfflineEnabled.indexOf(";");
				// In this list and the three after it, surplus tokens only stop the loop with
				// break, so the method can still return true.
				i = 0;
				while (pn1 != -1)
				{
					try
					{
						TOrderState temp = Value.get(i);				
						temp.isOfflineEnabled = TypeUtils.strToBool(_isOfflineEnabled.substring(0, pn1));
					} catch (IndexOutOfBoundsException ex) 
					{
						break;
					}
					_isOfflineEnabled = _isOfflineEnabled.substring(pn1+1);
					pn1 = _isOfflineEnabled.indexOf(";");
					i++;
				}
		
		// парсим требования времени подъезда
		pn1 = _isRequireTimeToClient.indexOf(";");
		i = 0;
		while (pn1 != -1)
		{
			try
			{
				TOrderState temp = Value.get(i);				
				temp.isRequireTimeToClient = TypeUtils.strToBool(_isRequireTimeToClient.substring(0, pn1));
			} catch (IndexOutOfBoundsException ex) 
			{
				break;
			}
			_isRequireTimeToClient = _isRequireTimeToClient.substring(pn1+1);
			pn1 = _isRequireTimeToClient.indexOf(";");
			i++;
		}
			
		
		// парсим возможность отказаться
		pn1 = _itTimeToClientRejectOrder.indexOf(";");
		i = 0;
		while (pn1 != -1)
		{
			try
			{
				TOrderState temp = Value.get(i);				
				temp.isTimeToClientRejectOrder = TypeUtils.strToBool(_itTimeToClientRejectOrder.substring(0, pn1));
			} catch (IndexOutOfBoundsException ex) 
			{
				break;
			}
			_itTimeToClientRejectOrder = _itTimeToClientRejectOrder.substring(pn1+1);
			pn1 = _itTimeToClientRejectOrder.indexOf(";");
			i++;
		}
		
		
		// парсим отклонение GPS
		pn1 = _GPSValidateDiff.indexOf(";");
		// The deviation is read as an int. Entries without a token keep 0.
		i = 0;
		while (pn1 != -1)
		{
			try
			{
				TOrderState temp = Value.get(i);				
				temp.GPSValidateDiff = TypeUtils.strToInt(_GPSValidateDiff.substring(0, pn1));
			} catch (IndexOutOfBoundsException ex) 
			{
				break;
			}
			_GPSValidateDiff = _GPSValidateDiff.substring(pn1+1);
			pn1 = _GPSValidateDiff.indexOf(";");
			i++;
		}
		
		return true;
	}	


}
