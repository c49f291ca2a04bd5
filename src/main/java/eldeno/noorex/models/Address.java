/*
 * Serializable address record with text parts, coordinates and keys; the default constructor sets
 * every string to empty and zeroes the other fields, and the copy constructor copies each field.
 */
package eldeno.noorex.models;

import java.io.Serializable;

public class Address implements Serializable {

    public String city;
    public int cityId;
    public String street;
    public String house;
    public String entrance;
    public double latitude;
    public double lontitude;
    public String key;
    public int keyInt;
    public boolean isNeedValidate;

    public Address(){
        this.city="";
        this.cityId=0;
        this.street="";
        this.house="";
        this.entrance="";
        this.latitude=0;
        this.lontitude=0;
        this.key="";
        this.keyInt=0;
        this.isNeedValidate=false;
    }

    public Address(Address a){
        this.city=a.city;
        this.cityId=a.cityId;
        this.street=a.street;
        this.house=a.house;
        this.entrance=a.entrance;
        this.latitude=a.latitude;
        this.lontitude=a.lontitude;
        this.key=a.key;
        this.keyInt=a.keyInt;
        this.isNeedValidate=a.isNeedValidate;
    }

    /**
     * Joins city, street, house and entrance, adding ", " only between non-empty parts; for
     * example, city "A", an empty street and house "5" give "A, 5". A null part would throw.
     */
    public String toString(){

        String s=city;
        if (s.length()>0&&street.length()>0)s=s+", ";
        s=s+street;

        if (s.length()>0&&house.length()>0)s=s+", ";
        s=s+house;

        if (s.length()>0&&entrance.length()>0)s=s+", ";
        s=s+entrance;

        return s;
    }
}
