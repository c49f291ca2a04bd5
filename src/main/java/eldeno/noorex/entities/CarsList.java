/*
 * Rebuilds the car list from three parallel strings in which each value ends with ';', clearing
 * the list first. The ids create the cars, then the call signs and govNumber values fill them by
 * position.
 */
package eldeno.noorex.entities;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.utils.TypeUtils;

public class CarsList {
	public List<Car> Value = new ArrayList<Car>();
	
	public class Car
	{
		public int id;
		public String callSign;
		public String govNumber;
	}
	public boolean parce(String aCarkey,String aCallSign,String aGovNumber)
	{
		Value.clear();
		//cars keys
		int i = aCarkey.indexOf(";");
		// Text after the last ';' is dropped: "5;7;9" yields ids 5 and 7 only.
		while (!(i == -1))
		{
			Car car = new Car();//init
			car.id = TypeUtils.strToInt(aCarkey.substring(0,i));
			Value.add(car);
			i = i + 1;
			aCarkey = aCarkey.substring(i);
			i = aCarkey.indexOf(";");
		}
		
		//callsigns
		i = aCallSign.indexOf(";");
		int ii = 0;
		while (!(i == -1))
		{
			// More call signs than cars returns false with the earlier ones already set; fewer
			// leave the remaining cars null.
			try {
			  Car car = Value.get(ii);//init
			  car.callSign = aCallSign.substring(0,i);
			} catch (IndexOutOfBoundsException e) 
			{
				return false;//принимается комплектная поставка
			}
			
			
			
			i = i + 1;
			aCallSign = aCallSign.substring(i);
			i = aCallSign.indexOf(";");
			ii++;
		}
		//govnumber
		i = aGovNumber.indexOf(";");
		ii = 0;
		while (!(i == -1))
		{
			try { 
			  Car car = Value.get(ii);//init
			  car.govNumber = aGovNumber.substring(0,i);
			} catch (IndexOutOfBoundsException e) 
			{
				return false;//принимается комплектная поставка
			}
			i = i + 1;
			aGovNumber = aGovNumber.substring(i);
			i = aGovNumber.indexOf(";");
			ii++;
		}
		return true;
	}

}
