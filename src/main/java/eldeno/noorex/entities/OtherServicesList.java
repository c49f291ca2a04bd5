/*
 * Keeps the extra services sent by the server, each with an id, a name, a fixed price string, a
 * percent price and a selected count, and caches totals over the selected ones. parce rebuilds the
 * list from parallel semicolon-terminated strings, matching the i-th token of each string to the
 * i-th item. It then recomputes vSumFixed, vSumFixedStr and vSumPercent. An item counts as
 * selected when oscount is above zero, and the counts, the name string and both sums use that
 * test. parce, getCount, getAsString, clearNext and getPercentPriceSum lock on Value itself.
 */
package eldeno.noorex.entities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.utils.TypeUtils;

/**
 *  Доп услуги.
 */
public class OtherServicesList {

	/**
	 * oscountNext is set equal to oscount by parce and by clearNext.
	 */
	public class OtherServiceItem
	{
		public int id;
		public String name;
		public String price;
		public float percentPrice; // Цена в процентах
		public int oscount;
		public int oscountNext;
		
			public OtherServiceItem()
			{
				id = 0;
				name = "";
				price = "";
				percentPrice = 0;
				oscount = 0;
				oscountNext = 0;
			}
	}
	public List<OtherServiceItem> Value = new ArrayList<OtherServiceItem>();
	public double vSumFixed = 0; // реальная фиксированная сумма
	public String vSumFixedStr = ""; // фиксированная сумма строкой
	
	public double vSumPercent = 0; // сумма в процентах
	
	public void clear()
	{
		vSumFixed = 0;
		vSumFixedStr = "";
		vSumPercent = 0;
		Value.clear();
	}
	
	/**
	 * Adds the integer value of the price string for each selected item. Prices "100" and "50"
	 * with counts 1 and 0 give 100. A count above one still adds the price once, and a null item
	 * ends the sum early.
	 */
	private int getSum()
	{
		OtherServiceItem item;
		int sum = 0;
		for (int i=0; i<Value.size(); i++)
		{
			try {
				item = Value.get(i);
			} catch (IndexOutOfBoundsException ex)
			{
				return sum;
			}
			if (item == null) return sum;
			if (item.oscount > 0)
				sum += 	TypeUtils.strToInt(item.price);	
		}
		return sum;
	}
	
	/**
	 * Adds percentPrice once for every selected item, whatever its count.
	 */
	private float getPercentPriceSum()
	{
		synchronized(Value)
		{
			OtherServiceItem item;
			float sum = 0;
			for (int i=0; i<Value.size(); i++)
			{
				try {
					item = Value.get(i);
				} catch (IndexOutOfBoundsException ex)
				{
					return sum;
				}
				if (item == null) return sum;
				if (item.oscount > 0)
					sum += 	item.percentPrice;
			}
			return sum;
		}
	}
	
	// Получение количество выбранных доп услуг
	public int getCount()
	{
		if (Value == null) return 0;
		synchronized (Value) {			
			int count = 0;
			for (int i=0; i<Value.size(); i++)
			{
				OtherServiceItem item;
				try {
					item = Value.get(i);
				} catch (IndexOutOfBoundsException ex)
				{
					return count;
				}			
				if (item.oscount > 0)
					count++;
			}
			return count;		
		}
	}
	
	//Получение списка выбранных доп-услуг в виде строки
	public String getAsString()
	{
		synchronized(Value)
		{
			String  res = "";
			for (int i=0; i<Value.size(); i++)
			{
				OtherServiceItem item;
				try {
					item = Value.get(i);
				} catch (IndexOutOfBoundsException ex)
				{
					return res;
				}			
				if (item.oscount > 0)
				{
					// Joins the names of selected items with "; ", for example "A; C" when only
					// the first and third are selected. The result is empty when none are
					// selected.
					if (res.length()>0) res+="; ";
					res += item.name;
				}
			}
			return res;	
		}
	}
	
	/**
	 * Copies each item's current oscount into oscountNext.
	 */
	public void clearNext()
	{
		synchronized (Value) {
			for (int i=0; i < Value.size(); i++)
			{
				OtherServiceItem item;
				try {
					item = Value.get(i);
				} catch (IndexOutOfBoundsException ex)
				{
					return;
				}
				item.oscountNext = item.oscount;
			}
		}
	}
	
	/** Парсим строку доп-услуг от сервера **/
	/*** 
	 * @param Ids - Идентификаторы i=0; 
	 *  @param Names - Имена i=0; ....
	 *  @param Prices - Цены i=0; ....
	 *  @param Counts - Количество i=0; ....
	 *  @param PercentPrices - Цены в процентах i=0; ....
	 *  @return false - Если не удалось распарсить
	 *  true - Если распарсили удачно
	 */
	public boolean parce(String Ids, String Names, String Prices, String Counts, String PercentPrices)
	{				
		int pn;
		//парсим идентификаторы доп-услуг
		pn = Ids.indexOf(";");
		// не нашли ; - выход
		if (pn == -1) return false;
		// The ';' check runs before clear(), so a separator-free Ids string returns false and
		// keeps the old list and sums.
		synchronized (Value) {
			clear();
			// Creates one item per ';'-terminated id, and a trailing token without ';' is dropped.
			// The loops below only fill these items. Any surplus token returns false, leaving the
			// list partly filled and the sums at zero from clear().
			while (pn != -1)
			{
				OtherServiceItem temp = new OtherServiceItem();
				temp.id = TypeUtils.strToInt(Ids.substring(0, pn));
				Value.add(temp);
				Ids = Ids.substring(pn+1);
				pn = Ids.indexOf(";");
			}
	
			// парсим имена доп-услуг
			int pn1;
			pn1 = Names.indexOf(";");
			int i = 0;
			while (pn1 != -1)
			{
				OtherServiceItem temp;
				try
				{
					temp = Value.get(i);
				} catch (IndexOutOfBoundsException ex)
				{
					return false;
				}
				temp.name = Names.substring(0, pn1);
				Names = Names.substring(pn1+1);
				pn1 = Names.indexOf(";");
				i++;
			}				
			
			// парсим значения выбора пользователя
			pn1 = Counts.indexOf(";");
			i = 0;
			while (pn1 != -1)
			{
				OtherServiceItem temp;
				try
				{
					temp = Value.get(i);
				} catch (IndexOutOfBoundsException ex)
				{
					return false;
				}
				// oscountNext starts equal to the parsed count.
				temp.oscount = TypeUtils.strToInt(Counts.substring(0, pn1));
				temp.oscountNext = temp.oscount;			
				Counts = Counts.substring(pn1+1);
				pn1 = Counts.indexOf(";");
				i++;
			}						
			
			// парсим цены доп-услуг
			pn1 = Prices.indexOf(";");
			i = 0;
			while (pn1 != -1)
			{
				OtherServiceItem temp;
				try
				{
					temp = Value.get(i);
				} catch (IndexOutOfBoundsException ex)
				{
					return false;
				}
				temp.price = Prices.substring(0, pn1);
				Prices = Prices.substring(pn1+1);
				pn1 = Prices.indexOf(";");
				i++;
			}
			
			
			// парсим цены в процентах
			pn1 = PercentPrices.indexOf(";");
			i = 0;
			while (pn1 != -1)
			{
				OtherServiceItem temp;
				try
				{
					temp = Value.get(i);
				} catch (IndexOutOfBoundsException ex)
				{
					return false;
				}
				temp.percentPrice = TypeUtils.strToFloat(PercentPrices.substring(0, pn1));			
				PercentPrices = PercentPrices.substring(pn1+1);
				pn1 = PercentPrices.indexOf(";");
				i++;
			}
			
		}
		// The totals are computed only here, after all fields are set, so changing oscount later
		// does not refresh them. The "#.##" pattern shows at most two decimals, so 150.0 becomes
		// "150".
		vSumFixed = getSum();
		vSumFixedStr = new DecimalFormat("#.##").format(vSumFixed);
		vSumPercent = getPercentPriceSum();
		
		return true;
	}

}
