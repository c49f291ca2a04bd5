/*
 * Holds one address as plain serializable fields, with a copy constructor and a comma-joined
 * display form.
 */
package eldeno.noorex;

import java.io.Serializable;

public class TAddress implements Serializable {
	String		City;
	int			GEO;
	String		Address;
	String		House;
	String		Entrance;
	double		lat;
	double		lon;

	String		KEY;
	int 		KeyInt;

	/**
	 * Starts every string empty rather than null, which toString relies on when it calls length().
	 */
	TAddress() {
		City = "";
		GEO = 0;
		Address = "";
		House = "";
		Entrance = "";
		lat = 0;
		lon = 0;
		KEY = "";
		KeyInt = 0;
	}

	TAddress(TAddress NewAddr) {
		City = NewAddr.City;
		GEO = NewAddr.GEO;
		Address = NewAddr.Address;
		House = NewAddr.House;
		Entrance = NewAddr.Entrance;
		lat = NewAddr.lat;
		lon = NewAddr.lon;
		KEY = NewAddr.KEY;
		KeyInt = NewAddr.KeyInt;
	}

	/**
	 * Adds ", " only when text already precedes and the next part is non-empty; e.g. City "A",
	 * Address "" and House "5" give "A, 5". GEO, lat, lon and the keys are left out.
	 */
	public String toString() {
		String res = this.City;
		if (res.length() > 0 && this.Address.length() > 0)
			res = res + ", ";

		res = res + this.Address;
		if (res.length() > 0 && this.House.length() > 0)
			res = res + ", ";

		res = res + this.House;
		if (res.length() > 0 && this.Entrance.length() > 0)
			res = res + ", ";

		res = res + this.Entrance;
		return res;
	}

}
