/*
 * Keeps the order list of one account and merges it with order data that arrives as parallel
 * semicolon-terminated strings, one string per field. ParceFromString builds a temporary list from
 * those strings, updates orders that match by UniKey, adds unknown ones and removes orders missing
 * from the new data, returning how many it added. AddFreeOrder inserts a single order unless its
 * key is already present, and GetOrderByKey and DeleteOrder look up or remove orders by UniKey.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

public class SimpleOrdersListClass
{
    /**
     * Account number stamped on every TOrder this list creates.
     */
    private int Account = -1;
    public List<TOrder> OrderList = null;    
    
    SimpleOrdersListClass(int _Account)
    {
        // The field starts null, so the constructor always creates a fresh list.
        if (OrderList == null)
            OrderList = new ArrayList<TOrder>();
        Account = _Account;    	
    }
    
    /**
     * Linear search that returns the first order with this UniKey, or null; ParceFromString relies
     * on the null to detect new orders.
     */
    public TOrder GetOrderByKey(int ZakazUniKey)
    {
      for (int i=0; i<OrderList.size(); i++)
      {
    	TOrder o = OrderList.get(i);
        if (o.UniKey == ZakazUniKey) 
        	return o;
      } 
      return null;    	
    }    
    
    
    /**
     * Counts only orders with isPredv false; an empty list gives 0.
     */
    public int GetOrderCountNoPredv()
    {
      int Count = 0;
      
      for (int i=0; i<OrderList.size(); i++)
      {
      	TOrder o = OrderList.get(i);
        
        if ( ! o.isPredv )
        {
          Count = Count + 1;
        }
      } 
      return Count; 
    } 
    
    
    /**
     * If an order with this UniKey already exists, the call returns and leaves that order
     * unchanged, so this method never adds a duplicate key.
     */
    public void AddFreeOrder(int  ZakazUniKey, String StreetFrom, int Geo, String TaxiName, String DateIn, String RateName, boolean isPredv, int TaxiNameColor, int CellColor, double LAT, double LON, int ColorFontTrace, boolean isDiscount, boolean isSpecial)
    {
      for (int i=0; i<OrderList.size(); i++)
      {
         TOrder o = OrderList.get(i);
         if (o.UniKey == ZakazUniKey)
         {
           return;
         }    	  
      }	
      
       TOrder ThisOrder = new TOrder();
       ThisOrder.Account = Account;
       ThisOrder.Geo = Geo;
       ThisOrder.UniKey = ZakazUniKey;
       ThisOrder.Trace = StreetFrom;
       ThisOrder.TaxiName = TaxiName;
       ThisOrder.DateIn = DateIn;
       ThisOrder.RateName = RateName;
       ThisOrder.isPredv = isPredv;
       ThisOrder.TaxiNameColor = TaxiNameColor;
       ThisOrder.CellColor = CellColor;
       ThisOrder.LAT = LAT;
       ThisOrder.LON = LON;
       ThisOrder.ColorFontTrace = ColorFontTrace;
       ThisOrder.isDiscount = isDiscount;
       ThisOrder.isSpecial = isSpecial;
       OrderList.add(ThisOrder);    	
    }    
    
    /**
     * Each argument carries one field for all orders, with every value terminated by ';', and
     * position i in each string belongs to the same order. The street string decides how many
     * orders there are. Returns the number of keys newly added; on malformed required fields it
     * returns 0 with the list emptied.
     */
    public int ParceFromString(String ZakazUniKeyN,String StreetFromN,String GeoStr,String TaxiNameStr,String DateInStr, String RateName, String isPredv, String TaxiNameColor, String CellColor, String LAT, String LON,
    		String ColorFontTrace, String DISC, String ISSPECIAL)
    {   
    	String str = "";
    	int pos = 0;
    	int i = 0;
    	List<TOrder> OrderListNew = null;     
        
        if (OrderListNew == null)
        	OrderListNew = new ArrayList<TOrder>();
    	    	
        OrderListNew.clear();
               
        //Помечаем текущие заказы как устаревшие, затем создаём список новых
        for (i=0; i<OrderList.size(); i++)
        {            
          // Every current order is marked for deletion first; the merge loop clears the mark on
          // orders still present, and the final loop removes the rest.
          OrderList.get(i).isDel = true;
        }	
        
        str = StreetFromN;
        pos = str.indexOf(";");
        i=0;
        // StreetFromN fixes the order count: "A;B;x" makes two new orders with Trace A and B, and
        // the text after the last ';' is dropped.
        while (pos!=-1)
        {
        	TOrder ThisOrder = new TOrder();
        	ThisOrder.Trace = str.substring(0,pos);
        	ThisOrder.Account = Account;
        	ThisOrder.isDel = false;
        	OrderListNew.add(ThisOrder);
        	str = str.substring(pos+1);
        	pos = str.indexOf(";");
        	i = i + 1;	
        }
        
        
        str = ZakazUniKeyN;
        pos = str.indexOf(";");
        i=0;
        while (pos!=-1)
        {
          // A key list with more values than there are streets clears the whole current list and
          // returns 0. A shorter list leaves the remaining new orders without a key set by this
          // loop.
          if (OrderListNew.size() > i)
            OrderListNew.get(i).UniKey = EldeNoSettings.StrToInt(str.substring(0,pos));
          else
          {
        	OrderList.clear();
            return 0;           	  
          }
            
          
          str = str.substring(pos+1);
          pos = str.indexOf(";");
          i = i + 1;	
        }        
        

        
        // Geo, TaxiName and DateIn follow the same rule: an extra value empties the list and
        // returns 0.
        str = GeoStr;
        pos = str.indexOf(";");
        i=0;
        while (pos!=-1)
        {
          if (OrderListNew.size() > i)
              OrderListNew.get(i).Geo = EldeNoSettings.StrToInt(str.substring(0,pos));
          else
          {
        	OrderList.clear();
            return 0;           	  
          }
          str = str.substring(pos+1);
          pos = str.indexOf(";");
          i = i + 1;	
        }         

        str = TaxiNameStr;
        pos = str.indexOf(";");
        i=0;
        while (pos!=-1)
        {
          if (OrderListNew.size() > i)
              OrderListNew.get(i).TaxiName = str.substring(0,pos);
          else
          {
        	OrderList.clear();
            return 0;           	  
          }
          str = str.substring(pos+1);
          pos = str.indexOf(";");
          i = i + 1;	
        }         
        
        str = DateInStr;
        pos = str.indexOf(";");
        i = 0;
        while (pos!=-1)
        {
          if (OrderListNew.size() > i)
              OrderListNew.get(i).DateIn = str.substring(0,pos);
          else
          {
        	OrderList.clear();
            return 0;           	  
          }
          
          str = str.substring(pos+1);
          pos = str.indexOf(";");
          i = i + 1;	
        }            
        
        str = RateName;
        // An empty RateName skips this field; when it is given, extra values also abort.
        if (RateName.length()>0)
        {
          pos = str.indexOf(";");
          i=0;
          while (pos!=-1)
          {
            if (OrderListNew.size() > i)
                OrderListNew.get(i).RateName = str.substring(0,pos);
            else
            {
        	  OrderList.clear();
              return 0;           	  
            }
            str = str.substring(pos+1);
            pos = str.indexOf(";");
            i = i + 1;
          }           	
        }        
        
        // From here on the fields are optional, and an extra value only stops that field's loop
        // instead of clearing the list.
        if (isPredv.length()>0)
        {
          str = isPredv;
          pos = str.indexOf(";");
          i = 0;
          while (pos!=-1)
          {
          if (OrderListNew.size() > i)
              OrderListNew.get(i).isPredv = EldeNoSettings.StrToBool(str.substring(0,pos));
          else
              break;
              
          str = str.substring(pos+1);
          pos = str.indexOf(";");
          i = i + 1;
          }             
        }
        
        if ((DISC!=null)&&(DISC.length()>0))
        {
          str = DISC;
          pos = str.indexOf(";");
          i = 0;
          while (pos!=-1)
          {
          if (OrderListNew.size() > i)
              OrderListNew.get(i).isDiscount = EldeNoSettings.StrToBool(str.substring(0,pos));
          else
              break;
              
          str = str.substring(pos+1);
          pos = str.indexOf(";");
          i = i + 1;
          }             
        }        

        if ((TaxiNameColor!=null)&&(TaxiNameColor.length()>0))
        {
          str = TaxiNameColor;
          pos = str.indexOf(";");
          i = 0;
          while (pos!=-1)
          {
            if (OrderListNew.size() > i)
                OrderListNew.get(i).TaxiNameColor = EldeNoSettings.StrToInt(str.substring(0,pos));
            else
                break;
              
            str = str.substring(pos+1);
            pos = str.indexOf(";");
            i = i + 1;
          }             
        }
        
        if ((CellColor!=null)&&(CellColor.length()>0))
        {
          str = CellColor;
          pos = str.indexOf(";");
          i = 0;
          while (pos!=-1)
          {
            if (OrderListNew.size() > i)
                OrderListNew.get(i).CellColor = EldeNoSettings.StrToInt(str.substring(0,pos));
            else
                break;
              
            str = str.substring(pos+1);
            pos = str.indexOf(";");
            i = i + 1;
          }             
        }    
        
        if ((ColorFontTrace!=null)&&(ColorFontTrace.length()>0))
        {
          str = ColorFontTrace;
          pos = str.indexOf(";");
          i = 0;
          while (pos!=-1)
          {
            if (OrderListNew.size() > i)
            	OrderListNew.get(i).ColorFontTrace = EldeNoSettings.StrToInt(str.substring(0,pos));
            else
                break;
              
            str = str.substring(pos+1);
            pos = str.indexOf(";");
            i = i + 1;
          }             
        }          
        
        if ((LAT!=null)&&(LAT.length()>0))
        {
          str = LAT;
          pos = str.indexOf(";");
          i = 0;
          while (pos!=-1)
          {
            if (OrderListNew.size() > i)
            	OrderListNew.get(i).LAT = EldeNoSettings.StrToFloat(str.substring(0,pos));
            else
            	break;
              
            str = str.substring(pos+1);
            pos = str.indexOf(";");
            i = i + 1;
          }             
        }    
        
        if ((LON!=null)&&(LON.length()>0))
        {
          str = LON;
          pos = str.indexOf(";");
          i = 0;
          while (pos!=-1)
          {
            if (OrderListNew.size() > i)
            	OrderListNew.get(i).LON = EldeNoSettings.StrToFloat(str.substring(0,pos));
            else
            	break;
              
            str = str.substring(pos+1);
            pos = str.indexOf(";");
            i = i + 1;
          }             
        }          

        if ((ISSPECIAL!=null)&&(ISSPECIAL.length()>0))
        {
          str = ISSPECIAL;
          pos = str.indexOf(";");
          i = 0;
          while (pos!=-1)
          {
            if (OrderListNew.size() > i)
            	OrderListNew.get(i).isSpecial = EldeNoSettings.StrToBool(str.substring(0,pos));
            else
            	break;
              
            str = str.substring(pos+1);
            pos = str.indexOf(";");
            i = i + 1;
          }             
        }                

        int NewOrderCount = 0;
        
        // Merge example: old keys {5,7} and new keys {7,9} update 7, add a copy of 9 and remove 5,
        // so the method returns 1. LAT and LON are copied only into newly added orders; an
        // existing order keeps its earlier coordinates.
        for (i=0; i<OrderListNew.size(); i++)
        {
        	TOrder OrderNew = OrderListNew.get(i);
        	// OrderList already holds copies added earlier in this loop, so a key repeated in the
        	// new data updates that copy and is counted once.
        	TOrder o = GetOrderByKey(OrderNew.UniKey);
            if (o == null)
            {
              TOrder O1 = null; 
              O1 = new TOrder(OrderNew);
              OrderList.add(O1);  
              NewOrderCount += 1;
            }
            else
            {
              o.DateIn = OrderNew.DateIn;
              o.Geo = OrderNew.Geo;
              o.TaxiName = OrderNew.TaxiName;
              o.RateName = OrderNew.RateName;
              o.Trace = OrderNew.Trace;
              o.isPredv = OrderNew.isPredv;
              o.TaxiNameColor = OrderNew.TaxiNameColor;
              o.CellColor = OrderNew.CellColor;
              o.ColorFontTrace = OrderNew.ColorFontTrace;
              o.isDiscount = OrderNew.isDiscount;
              o.isSpecial = OrderNew.isSpecial;
              o.isDel = false;
            }        	
        }

        //Удаляем устаревшие заказы
        for (i=0; i<OrderList.size(); i++)
        {
        	TOrder o = OrderList.get(i);
        	if (o.isDel)
        	{
        		// Stepping i back after a removal keeps the element that shifted into slot i from
        		// being skipped.
        		OrderList.remove(i);
        		i--;
        	}
        }
     
        return NewOrderCount;    	
        
    	
    }
    
    
    /**
     * Removes only the first order with this key and reports whether one was found.
     */
    public boolean DeleteOrder(int ZakazUniKey)
    {        
    	boolean Res = false;
    	for(int j=0;j<OrderList.size();j++)
    	{	
    	   TOrder o = OrderList.get(j);
    	   if (o.UniKey == ZakazUniKey) 
    	   {
    		   OrderList.remove(j);
    		   Res = true;
    		   break;
    	   }    		
    	}
    	return Res;    	
    }
}
