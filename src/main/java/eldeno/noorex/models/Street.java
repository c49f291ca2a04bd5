/*
 * Holds a street name with latitude and longitude; the copy constructor duplicates all three.
 */
package eldeno.noorex.models;

public class Street {

    public String StreetName;
    double lat;
    double lon;

    Street(){
        lat=0;
        lon=0;
    }

    public Street(Street NewStreet){

        StreetName = NewStreet.StreetName;
        lat=NewStreet.lat;
        lon=NewStreet.lon;

    }
}
