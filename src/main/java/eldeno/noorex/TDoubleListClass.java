/*
 * Parses two parallel semicolon-terminated strings into key/value pairs and returns them by index.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

public class TDoubleListClass {

    public List<TDoubleList> Value=null;

    TDoubleListClass() {
        Value=null;
        Value=new ArrayList<TDoubleList>();
    }

    public TDoubleList get(int pos)
    {
        // Positions at or past the end give null instead of an exception.
        if (pos>=Value.size())
            return null;
        else
            return Value.get(pos);

    }

    /**
     * Example: "1;2;" and "a;b;" give pairs (1,"a") and (2,"b"). Keys without any semicolon give
     * false and an empty list; fewer values leave the rest as empty strings.
     */
    public boolean Parce(String inKey, String inValue) {

        boolean result=false;

        Value.clear();

        String TempStr=inKey;
        int pos,i=0;

        pos=TempStr.indexOf(";");

        if (pos!=-1)
        {
            while (pos!=-1)
            {
                TDoubleList Obj=new TDoubleList();
                Obj.Key =EldeNoSettings.StrToInt(TempStr.substring(0,pos));

                Value.add(Obj);

                TempStr=TempStr.substring(pos+1);
                pos=TempStr.indexOf(";");
                i++;

            }

            TempStr=inValue;

            pos=TempStr.indexOf(";");

            i=0;

            while (pos!=-1)
            {
                TDoubleList Obj;

                try
                {
                    Obj=Value.get(i);
                }
                catch (IndexOutOfBoundsException e)
                {
                    // More values than keys returns false, keeping the pairs already filled.
                    return result;
                }

                Obj.Value =TempStr.substring(0,pos);

                TempStr=TempStr.substring(pos+1);

                pos=TempStr.indexOf(";");
                i++;

            }
            result=true;
        }
        return result;
    }

    public  class TDoubleList {

        int Key=0;
        String Value="";
    }
}
