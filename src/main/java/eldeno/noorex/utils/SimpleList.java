/*
 * Keeps a list of strings, locking on the list inside each method.
 */
package eldeno.noorex.utils;

import java.util.ArrayList;
import java.util.List;

public class SimpleList {

    public List<String> Value = null;

    public SimpleList(){
        Value = null;
        Value = new ArrayList<String>();
    }

    /**
     * Skips a value already present, found by a linear equals scan.
     */
    public void add(String inValue){
        if(!contains(inValue)){
            synchronized (Value) {
                Value.add(inValue);
            }
        }
    }

    public void clear(){
        synchronized (Value) {
            Value.clear();
        }
    }

    /**
     * inValue must not be null, since equals is called on it.
     */
    public Boolean contains(String inValue){
        synchronized (Value) {
            for (int i = 0; i < Value.size(); i++) {
                if (inValue.equals(Value.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the contents with the ';'-terminated items of inValue, e.g. "a;b;c" gives [a, b]
     * because text after the last ';' is dropped. Duplicates are kept, since items go straight
     * into the list instead of through add.
     */
    public void Parce(String inValue){
        synchronized (Value) {
            int pos;
            Value.clear();
            String StrS=inValue;

            pos = StrS.indexOf(";");
            while (pos != -1) {
                StrS = StrS.substring(pos + 1);
                pos = StrS.indexOf(";");

            }
            StrS=inValue;

            pos = StrS.indexOf(";");
            while (pos != -1) {
                Value.add(StrS.substring(0, pos));
                StrS = StrS.substring(pos + 1);
                pos = StrS.indexOf(";");

            }
        }
    }

}
