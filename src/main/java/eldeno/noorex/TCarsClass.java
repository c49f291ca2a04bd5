/*
 * Fills a list of cars from three parallel semicolon-terminated strings: keys create the entries,
 * then taxi numbers and registration numbers are assigned by position.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

public class TCarsClass {

    public List<TCar> Value=null;

    TCarsClass() {
        Value=null;
        Value=new ArrayList<TCar>();
    }

    /**
     * Example: inKEY "5;9;" and inTaxiNum "12;40;" give two cars, KEY 5 with TaxiNum 12 and KEY 9
     * with TaxiNum 40; text after the last semicolon is ignored. A shorter list leaves the
     * remaining fields null.
     */
    public boolean Parce(String inKEY, String inTaxiNum, String inGOV_NUMBER) {

        boolean result=false,previousResult=true;

        Value.clear();

        String TempStr=inKEY;
        int pos,i=0;

        pos=TempStr.indexOf(";");

        while (pos!=-1)
        {
            TCar Obj=new TCar();
            Obj.KEY =EldeNoSettings.StrToInt(TempStr.substring(0,pos));

            Value.add(Obj);

            TempStr=TempStr.substring(pos+1);
            pos=TempStr.indexOf(";");
            i++;

        }

        TempStr=inTaxiNum;

        pos=TempStr.indexOf(";");

        i=0;

        while (pos!=-1)
        {
            TCar Obj;

            try
            {
                Obj=Value.get(i);
            }
            catch (IndexOutOfBoundsException e)
            {
                // More taxi numbers than keys ends parsing here with false, before any GOV_NUMBER
                // is set.
                return result;
            }
            Obj.TaxiNum =TempStr.substring(0,pos);


            TempStr=TempStr.substring(pos+1);

            pos=TempStr.indexOf(";");
            i++;

        }

        TempStr=inGOV_NUMBER;

        pos=TempStr.indexOf(";");

        i=0;

        while (pos!=-1)
        {
            TCar Obj;

            try
            {
                Obj=Value.get(i);
            }
            catch (IndexOutOfBoundsException e)
            {
                // More registration numbers than keys keeps those already assigned but makes the
                // result false.
                previousResult=false;
                break;
            }
            Obj.GOV_NUMBER =TempStr.substring(0,pos);


            TempStr=TempStr.substring(pos+1);

            pos=TempStr.indexOf(";");
            i++;

        }

        result=previousResult;

        return result;
    }

    public class  TCar {
        int KEY; //номер машины на сервере
        String TaxiNum; //номер (борт) машины
        String GOV_NUMBER; //гос. номер машины
    }
}
