/*
 * Builds key/value pairs from two parallel semicolon-terminated strings: the first supplies
 * integer keys, and the second supplies values matched to them by position.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.utils.TypeUtils;

public class DoubleList {

    public class PairItem
    {
        public int key = 0;
        public String value = "";
    }

    public List<PairItem> items = new ArrayList<PairItem>();

    public DoubleList(){}

    public PairItem get(int i){
        if(i>= items.size())
            return null;
        return items.get(i);
    }

    /**
     * Example: s "1;2;" and b "a;b;" give (1,"a") and (2,"b"). Text after the last semicolon is
     * ignored. Returns false if s has no semicolon or b has more entries than s. Pairs without a
     * matching value in b keep the value "".
     */
    public boolean parce(String s, String b){

        items.clear();
        int sRi = s.indexOf(";");
        if(sRi==-1)
            return false;
        while(sRi!=-1)
        {
              PairItem item = new PairItem();
              item.key = TypeUtils.strToInt(s.substring(0,sRi));
              items.add(item);
              s = s.substring(sRi+1);
              sRi = s.indexOf(";");
        }
        int bRi = b.indexOf(";");
        int u = 0;
        while(bRi!=-1)
        {
            PairItem item;
            try{
                 item = items.get(u);
            }
            catch(IndexOutOfBoundsException e){
                return false;
            }
            item.value = b.substring(0,bRi);
            b = b.substring(bRi+1);
            bRi = b.indexOf(";");
            u++;
        }
        return true;
    }

}
