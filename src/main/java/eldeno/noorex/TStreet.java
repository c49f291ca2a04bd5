package eldeno.noorex;

public class TStreet {

    String StreetName;
    double lat;
    double lon;

    TStreet(){
        lat=0;
        lon=0;
    }

    /**
     * Copy constructor. The String is shared, which is harmless because Strings are immutable.
     */
    TStreet(TStreet NewStreet){

        StreetName = NewStreet.StreetName;
        lat=NewStreet.lat;
        lon=NewStreet.lon;

    }
}
