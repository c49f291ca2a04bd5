/*
 * Keeps an in-memory list of server address and port pairs, filled one at a time through AddServer
 * or from JSON with a SERVERS array, which GetServerList(URL) fetches over HTTP and hands to
 * ParceJSON. Each entry carries a freshness flag. Entries from the HTTP fetch are marked fresh,
 * and ClearUnfreshValue later drops every entry not so marked. GetServerList() writes the list
 * back out in the same SERVERS shape.
 */
package eldeno.noorex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TServerList {
    public int position=0;
    public List<TServer> Value = null;

    /**
     * isFresh is set once, when the entry is added, and decides whether ClearUnfreshValue keeps
     * it.
     */
    public class TServer {
        String Address;
        int Port;
        boolean isFresh = false;
    }

    TServerList(){
        Value = null;
        Value = new ArrayList<TServer>();
    }

    /**
     * Appends unless the address is empty or the same address and port are already listed, and
     * returns true only when an entry was appended. A duplicate leaves the existing entry,
     * including its isFresh flag, unchanged, so re-adding a stale server as fresh does not save it
     * from ClearUnfreshValue.
     */
    public boolean AddServer(String Address,int Port,boolean isFresh){
        if(Address.length()==0){return false;}
        TServer Obj;
        boolean isExists=false;
        for(int i=0;i<Value.size();i++) {
            Obj = Value.get(i);

            if(Obj.Address.equals(Address))
                if(Obj.Port==Port)
                    isExists=true;

        }

        if(!isExists) {
            Obj = new TServer();
            Obj.Address=Address;
            Obj.Port=Port;
            Obj.isFresh=isFresh;
            Value.add(Obj);
            return true;
        }
        return false;
    }

    /**
     * Removes the first entry matching both address and port and returns at once, so the list is
     * never changed while the loop continues.
     */
    public boolean RemoveServer(String Address,int Port){
        if(Address.length()==0){return false;}

        TServer Obj;

        for(int i=0;i<Value.size();i++) {
            Obj = Value.get(i);

            if(Obj.Address.equals(Address))
                if(Obj.Port==Port) {
                    Value.remove(Obj);
                    return true;

                }

        }

        return false;
    }

    /**
     * Matches on address alone, so when one address is listed with several ports the
     * earliest-added entry wins; null when nothing matches.
     */
    public TServer GET_SERVER_LAST_ACTIVE(String Address)
    {
        TServer server;
        for (int i = 0; i < Value.size(); ++i)
        {
            server = Value.get(i);
            if (server.Address.equals(Address)) {
                return server;
            }
        }
        return null;

    }

    /**
     * PORT defaults to 4990 when absent. The result is true when at least one row had a non-empty
     * SERVER, even if every such row was a duplicate and nothing was added. A missing SERVERS
     * array or malformed JSON throws JSONException, which is caught and gives false, keeping any
     * rows added before the failure.
     */
    public boolean ParceJSON(String inValue,boolean isFresh){

        try {
            int Count=0;

            JSONObject jsonObject = new JSONObject(inValue);
            JSONArray jsonOrders = jsonObject.getJSONArray("SERVERS");

            for (int i = 0; i < jsonOrders.length(); ++i) {

                JSONObject row = jsonOrders.getJSONObject(i);

                String Address = row.optString("SERVER","");

                int Port = row.optInt("PORT",4990);
                if(Address.length()>0) {
                    AddServer(Address, Port,isFresh);
                    ++Count;
                }

            }

            if(Count>0)return true;
            else return false;


        }catch (JSONException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Makes a blocking HTTP GET and parses only the first line of the body, so the JSON must
     * arrive on one line; its entries are added as fresh.
     */
    public boolean GetServerList(String URL){
        if(URL==null){return false;}
        if(URL.length()==0){return false;}

        DefaultHttpClient defaultClient = new DefaultHttpClient();
        String json="";
        BufferedReader reader = null;
        HttpGet httpGetRequest = new HttpGet(URL);

        try {
            HttpResponse httpResponse = defaultClient.execute(httpGetRequest);

            reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));

            json = reader.readLine();

            if(json!=null && json.length()>0){
                return ParceJSON(json,true);

            }

        } catch (IllegalStateException e) {
            if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=========>GetServerList IllegalStateException ERROR "+URL);
        }catch (IOException e) {
            if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=========>GetServerList IOException ERROR "+URL);
        }catch (NoSuchMethodError e) {
            if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=========>GetServerList NoSuchMethodError "+URL);
        }finally {
            if(reader!=null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=========>GetServerList IOException ERROR "+URL);
                }
            }
            // A new client is made per call, so its connection manager is shut down on every path.
            defaultClient.getConnectionManager().shutdown();
        }

        return false;
    }

    /**
     * Builds the text by concatenation and writes ports as quoted strings, e.g. one entry h with
     * port 4990 gives {"SERVERS":[{"SERVER":"h","PORT":"4990"}]}, and an empty list gives
     * {"SERVERS":[]}.
     */
    public String GetServerList(){
        String res = "{\"SERVERS\":[";

        int Count=0;

        TServer Obj;
        for(int i=0;i<Value.size();i++) {
            if(Count>0){
                res+=",";
            }

            Obj = Value.get(i);

            res+="{\""+"SERVER"+"\":"+"\""+Obj.Address+"\","+"\""+"PORT"+"\":"+"\""+Integer.toString(Obj.Port)+"\""+"}";

            ++Count;

        }

        res += "]}";


        return res;
    }

    /**
     * Removes through the iterator, because List.remove inside this loop would make the next
     * next() throw ConcurrentModificationException.
     */
    public void ClearUnfreshValue(){
        synchronized (this.Value) {
            if (!Value.isEmpty()) {
                Iterator<TServer> items = Value.iterator();
                while (items.hasNext()) {
                    TServer entry = items.next();
                    if (!entry.isFresh) {
                        items.remove();
                    }
                }
            }


        }
    }

}
