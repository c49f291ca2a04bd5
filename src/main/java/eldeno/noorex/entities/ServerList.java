/*
 * Keeps a deduplicated list of server address/port pairs, filled by hand or from JSON that may be
 * fetched over HTTP, and can write the list back in the same JSON shape. Each server carries
 * isFresh, set when it came from a downloaded list, and ClearUnfreshValue drops the entries
 * without it. getServerList(String) downloads one line and hands it to parceJSON with isFresh
 * true. parceJSON passes each record through addServer.
 */
package eldeno.noorex.entities;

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

import eldeno.noorex.utils.LogUtils;

public class ServerList {
    public class TServer
    {
    	public String Address;
    	public int Port;
    	public boolean isFresh = false; // сервер добавлен из загруженного списка
    }
	
    public int position = 0;
	public List<TServer> Value = new ArrayList<TServer>();
	
    /**
     * Adds a server only when no entry has the same address and port. An existing match keeps its
     * old isFresh flag. Returns false for an empty address or a duplicate.
     */
    public boolean addServer(String address, int port, boolean isFresh)
	   {
		   if (address.length()==0) return false;
		   boolean isFound = false;
		   for (int i=0; i<this.Value.size(); i++)
		   {
			   TServer ts = Value.get(i);
			   if (ts.Address.equals(address) && ts.Port == port)
			   {
				   isFound = true;
			   }
		   }
		   if (!isFound)
		   {
			   TServer ts = new TServer();
			   ts.Address = address;
			   ts.Port = port;
			   ts.isFresh = isFresh;
			   Value.add(ts);
			   return true; 
		   }
			return false;
	   }

    /**
     * Removes the first matching entry and returns at once, so the index loop does not go on over
     * the shifted list.
     */
    public boolean removeServer(String address, int port)
	   {
		   if (address.length()==0) return false;
		   for (int i=0; i<this.Value.size(); i++)
		   {
			   TServer ts = Value.get(i);
			   if (ts.Address.equals(address) && ts.Port == port)
			   {
				  Value.remove(ts);
				  return true;
			   }
		   }
		return false;
	   }

    /**
     * Returns the first entry with this address on any port, or null.
     */
    public TServer getServerLastActive(String address)
	{
	   for (int i=0; i<this.Value.size(); i++)
	   {
		   TServer ts = this.Value.get(i);
		   if (ts.Address.equals(address))
		   {
			   return ts;
		   }
	   }
		return null;
	}

   public boolean parceJSON(String JSON, boolean isFresh)
   {
	   int serversCount = 0;
		try {
		        JSONObject jObject = new JSONObject(JSON);
		        JSONArray jArray = jObject.getJSONArray("SERVERS");
		        for (int i=0;i < jArray.length(); ++i)
		        {
		        	JSONObject rec = jArray.getJSONObject(i);
		        	String serverAddress = rec.optString("SERVER", "");
		        	// A record without PORT defaults to 4990, and records with an empty SERVER are
		        	// skipped.
		        	int serverPort = rec.optInt("PORT", 4990);
		        	if (serverAddress.length()>0) 
		        	{
		        		addServer(serverAddress, serverPort, isFresh);
		        		// Counted even when addServer rejects a duplicate, so the result is true
		        		// when the JSON names any server, not only when one was added.
		        		serversCount++;
		        	}
		        }
		    } catch (JSONException e) {
		        e.printStackTrace();
		        return false;
		    }
		return serversCount>0;
   }

   /*** Загружаем список серверов по адресу **/
   public boolean getServerList(String serverAddress)
	{
		if (serverAddress == null) return false;
		if (serverAddress.length() == 0) return false;		
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(serverAddress);
		BufferedReader bReader = null;
		String jsonString = "";
		try {		
	        	  HttpResponse response = defaultHttpClient.execute(httpGet);
	        	  bReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));         
	        	  // Only the first line of the response body is read, so the JSON must arrive on a
	        	  // single line.
	        	  jsonString = bReader.readLine();
		}
	    catch (IllegalStateException e)
		    {
	    	LogUtils.log("getServerList IllegalStateException ERROR " + serverAddress);
	      		return false;
	    	}
	    catch (IOException e)
	    	{
	    		LogUtils.log("getServerList IOException ERROR " + serverAddress);
	      		return false;
	        }
	    catch (NoSuchMethodError e)
	    	{
	    		LogUtils.log("getServerList NoSuchMethodError " + serverAddress);
	    		return false;
	    	}
	    finally
	    	{
	    		// The finally block closes the reader and shuts down the client's connection
	    		// manager on every path, including the early returns.
	    		if (bReader != null) try { bReader.close(); } catch (IOException e) { }
	    		defaultHttpClient.getConnectionManager().shutdown();
	    	}
		if (jsonString != null && jsonString.length()>0)
		{ return parceJSON(jsonString, true); }
		
		return false;
	}
   
   public String getServerList()
   {
	   String result = "{\"SERVERS\":["; 
	    int i = 0;
	       while (i < Value.size())
	       {
	    	   if (i > 0) result += ",";
	    	   TServer ts = Value.get(i);
	    	   // Writes PORT as a quoted string, for example {"SERVER":"a","PORT":"4990"}.
	    	   result += "{\"SERVER\":\"" + ts.Address + "\",\"PORT\":\""+Integer.toString(ts.Port)+"\"}";
	    	   i++;
	       }
	    result += "]}";
	    return result;
   }

   public void ClearUnfreshValue()
   {
	   // Removes through the iterator so the list can shrink during the walk. Entries with isFresh
	   // false are dropped.
	   synchronized (Value) {
		   if (!Value.isEmpty()){
			   Iterator<TServer> iterator = Value.iterator();
		        while (iterator.hasNext()) { 
		          TServer ts = iterator.next();
		          if (!ts.isFresh) {
		            iterator.remove();
		          }             
		        }    
		   }
		   
	   }
   }
}
