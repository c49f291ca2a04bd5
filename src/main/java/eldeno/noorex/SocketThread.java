/*
 * Keeps one driver account's TCP connection to its dispatch server open and turns each line the
 * server sends into account state, UI broadcasts and follow-up requests. The run loop connects,
 * sends an AUTH line, then reads newline-terminated lines and hands each one to ParceString, which
 * dispatches on the first four characters. When a read ends, a connect fails or an error is
 * thrown, the loop reports the error, moves to the next server in the account's list unless a stop
 * was requested, waits ten seconds and tries again. Outgoing lines go through a Sender that is
 * created per connection, and SendTCPString returns false while none exists. The account object,
 * the address fields and the stop flag are shared between the worker thread and the start and stop
 * methods.
 */
package eldeno.noorex;

import android.content.Intent;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Runnable that owns the socket, its streams and the Sender for one DriverAccount; start launches
 * it on its own thread and StopThread or an interrupt ends it.
 */
public class SocketThread implements Runnable
{
	/**
	 * Current connection; replaced by a fresh Socket on every connect attempt and set to null by
	 * both stop methods once it is closed.
	 */
	private Socket TCPSocket=null;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Writer for outgoing lines, created right after a connect succeeds and stopped and nulled in
	 * TCPSocketStop, so it is non-null only while a connection is up.
	 */
	private Sender sender;
    /**
     * Host name or IP of the server being used; changed by ChangeServerAddress when the loop
     * rotates through the account's server list.
     */
    private String ServerAddressString="";
    private int ServerPort=4990;
	/**
	 * Resolved target used by connect; left null when resolution fails so the loop resolves
	 * ServerAddressString again before the next attempt.
	 */
	private SocketAddress ServerAddress;
    /**
     * Stop request flag: set by StopThread and TCPSocketStop, cleared at the top of each connect
     * attempt, and checked after every received line and in every catch block to decide whether to
     * rotate servers.
     */
    private boolean isStop=false;
    /**
     * Worker thread running run(); non-null while a loop has been started and not stopped through
     * StopThread.
     */
    Thread thread=null;
    /**
     * The account whose login, settings, server list and order data this connection reads and
     * updates.
     */
    private DriverAccount Acc=null;
    
	

	/**
	 * Only stores the account and initial server; nothing is resolved or connected until start is
	 * called and run executes.
	 */
	public SocketThread(DriverAccount _Account, String ServerAddressS, int ServerPortS)
	{
		Acc=_Account;
		ServerAddressString=ServerAddressS;
		ServerPort=ServerPortS;
	}

	/**
	 * Returns true when a Sender exists and the line was handed to it, false before the first
	 * connect or after TCPSocketStop has dropped the sender.
	 */
	public boolean SendTCPString(String Msg)
	{
		if(sender != null)
		{
			sender.send(Msg);
			return true;
		}
		else
			return false;
	}
	
    /**
     * Restarts the worker: an existing thread is stopped and joined first so two loops never use
     * the same socket and stream fields, then a new thread runs this object.
     */
    public void start () 
    {
        if(thread!=null)
        {
        	Thread oldThread=thread;
        	StopThread();
        	try
        	{
        		oldThread.join();
        	}
        	catch (InterruptedException e)
        	{
        		// Re-sets the interrupt flag after an interrupted join so the caller still sees
        		// the interrupt; the new thread is started anyway.
        		Thread.currentThread().interrupt();
        	}
        }
        
        thread = new Thread (this);
        thread.start ();
    }
    
    /**
     * Ends the worker from outside: the interrupt and the socket close together unblock a pending
     * read or connect, and because isStop is already true the catch blocks skip server rotation.
     */
    public void StopThread()
    {
    	isStop=true;
        if(thread!=null)
        {
        	// A worker blocked in read() is woken by the socket close below; the interrupt flag
        	// still set makes the later ten-second Thread.sleep throw at once, which clears
        	// WhileOk and ends run.
        	thread.interrupt();
        	if(TCPSocket!=null)
        	{
        		try 
        		{
					TCPSocket.close();
					TCPSocket=null;
				} 
        		catch (IOException e) 
        		{
				}
        	}	
        	// Dropping the reference means a later start does not try to join this thread again.
        	thread=null;
        }
    	if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("StopThreadSender "+Acc.AccountName);
    }
    
	/**
	 * Connection loop: resolves the configured server once, then repeats connect, authenticate,
	 * read lines until end of stream or error, report the error, wait ten seconds. It leaves only
	 * when Acc is null, when the account access throws IndexOutOfBoundsException, when the sleep
	 * is interrupted, or early on a SecurityException during resolution.
	 */
	@Override
	public void run() 
	{
	    boolean WhileOk = true;
	    // Refreshes the account's server list from its update URL before connecting; only when
	    // that load succeeds is ClearUnfreshValue applied to the list.
	    boolean isLoadFromURL=Acc.ServerList.GetServerList(Acc.SERVERS_UPDATE_URL);
	    if(isLoadFromURL)
	    {
	    	Acc.ServerList.ClearUnfreshValue();
	    }
	    
		try 
	    {
	    	InetAddress InetServerAddress;
	    	try
	    	{
	    		// First resolution of the configured host; failures here are reported to the
	    		// account but only the SecurityException case ends the thread.
	    		InetServerAddress = InetAddress.getByName(ServerAddressString);
	    	}
	    	catch (SecurityException sse)
	    	{
	    		// Ends the thread with a message and without entering the reconnect loop, so no
	    		// further connect attempts happen for this account.
	    		Acc.AddMsgToList(0, Acc.AccountInnerKey, "SecurityException: Permission denied (missing INTERNET permission?)", "", false, true, false, 0, 0, 0, 1);
	    		return;
	    	}
	    	
			try
			{
				ServerAddress=new InetSocketAddress(InetServerAddress, ServerPort);
			}
			catch(IllegalArgumentException se)
			{
	    		Acc.AddMsgToList(0, Acc.AccountInnerKey, EldeNoSettings.GetStringRes(R.string.AlertErrorServerPort), "", false, true, false, 0, 0, 0, 1);
				se.printStackTrace();
				// A port outside the valid range makes InetSocketAddress throw; the account gets a
				// message and the next server from the list is tried.
				ChangeServerAddress();
			}
			
		} 
	    catch (UnknownHostException e)
	    {
    		Acc.AddMsgToList(0, Acc.AccountInnerKey, EldeNoSettings.GetStringRes(R.string.AlertErrorServerAddress)+" "+ServerAddressString, "", false, true, false, 0, 0, 0, 1);
			e.printStackTrace();
			// Unresolvable host: the message includes the address string, and rotation picks the
			// next server; if the list has at most one entry ServerAddress stays null and is
			// resolved again inside the loop.
			ChangeServerAddress();
	    }
	    	

	    while(WhileOk == true)
	    {
	    	// Cleared on every attempt because TCPSocketStop sets it at the end of the previous
	    	// connection; left true, the new read loop would break after its first line.
	    	isStop=false;
    		// Authentication state is false until the server answers AUTH with ret OK on this
    		// connection.
    		Acc.isAuth=false;
			
			// Stays empty for the connecting and connected broadcasts; the catch blocks fill it
			// with the exception message for the error broadcast after the try.
			String SocketErrorString="";

			try
	        {
				// Closes a socket left over from the previous attempt before replacing it, so each
				// attempt starts with an unconnected Socket.
				if(TCPSocket != null) 
				{
					try 
					{
						TCPSocket.close();
						TCPSocket=null;
					} 
					catch (IOException e) 
					{
					}
				}
				
				TCPSocket = new Socket();
		        
		        Intent i;
		        // Broadcast keyed by the account's inner key so receivers can update that
		        // account's connection indicator; the same key and extras are reused for the
		        // connected and error states.
		        i= new Intent("TCPMsg").putExtra("UpdateSocketState", Acc.AccountInnerKey);
		        i.putExtra("SocketState", EldeNoSettings.State_Socket_Connecting);
		        i.putExtra("SocketError", SocketErrorString);
		        EldeNoSettings.SendBroadCast(i);
		        Acc.SocketState=EldeNoSettings.State_Socket_Connecting;

		        // Keep-alive comes from the account settings; TCP_NODELAY makes short command
		        // lines go out immediately instead of being batched.
		        TCPSocket.setKeepAlive(Acc.TCPKeepAlive);
		        TCPSocket.setTcpNoDelay(true);
		        if(ServerAddress==null)
		        {
		        	// Resolves again when the first resolution or the last rotation left no
		        	// address; an UnknownHostException here is an IOException and goes to the
		        	// rotating catch block.
		        	ServerAddress=new InetSocketAddress(InetAddress.getByName(ServerAddressString), ServerPort);
		        }
	        	// The account timeout is in seconds and connect needs milliseconds, so a setting
	        	// of 15 gives 15000 ms; expiry throws SocketTimeoutException.
	        	TCPSocket.connect(ServerAddress, (Acc.TCPConnectionTimeOut*1000));
	        	
		        i= new Intent("TCPMsg").putExtra("UpdateSocketState", Acc.AccountInnerKey);
		        i.putExtra("SocketState", EldeNoSettings.State_Socket_Connect);
				i.putExtra("SocketError", SocketErrorString);
		        EldeNoSettings.SendBroadCast(i);
		        Acc.SocketState=EldeNoSettings.State_Socket_Connect;
		        
	    		// Records which server string actually accepted the connection.
	    		Acc.SERVER_LAST_ACTIVE=ServerAddressString;	        	
				
				inputStream = TCPSocket.getInputStream();
			    outputStream = TCPSocket.getOutputStream();
			    
			    // One Sender per connection wraps this socket's output stream; SendTCPString and
			    // the ParceString handlers write through it.
			    sender=new Sender(outputStream);
			    
			    int c;
				String CommandString;
		    	ByteArrayOutputStream baos;
		    	
		    	String JisUniAcc="0";
		    	// The server expects "1" or "0" for the JUNIACC field of the AUTH line.
		    	if(Acc.JisUniAcc) JisUniAcc="1";
		    	
		    	// Device description is manufacturer and model joined by a space, and the OS field
		    	// is the Android release string.
		    	String DeviceModel=Build.MANUFACTURER + " " + Build.MODEL;
		    	String DeviceOS=android.os.Build.VERSION.RELEASE;
		    	
		    	// First line after connecting: a space-separated list of key="value" pairs with
		    	// the account login, password, client version, client type 5, protocol version,
		    	// the uni-account flag and device data; the reply is handled by the AUTH branch of
		    	// ParceString.
		    	sender.send("AUTH JLogin=\""+Acc.Login + "\" JPassword=\"" +Acc.Password+ "\" Version=\""+EldeNoSettings.VersionClientDisplay+"\" ClientType=\"5\" VersionProtocol=\""+EldeNoSettings.VersionClientProtocol+
		    		"\" JUNIACC=\""+JisUniAcc+"\" DEVICEID=\"" +EldeNoSettings.android_id+ "\" DEVICEMODEL=\"" +DeviceModel+ "\" DEVICEOSVERSION=\"" +DeviceOS+ "\""
		    	);
			    // Reads until end of stream or a stop request; exceptions from read leave this
			    // loop through the catch blocks below.
			    while(true)
			    {
				    baos = new ByteArrayOutputStream();
					// Blocks until a byte arrives; -1 means the server closed the connection.
					c = inputStream.read();
    				
				    // read one line up to '\n' or end of stream
				    while((c!='\n') && (c!=-1))
				    {
				    	// Raw bytes are collected first and decoded only once the whole line is
				    	// in, so multi-byte UTF-8 characters split across reads stay intact.
				    	baos.write(c); 
					    c=inputStream.read();
				    }
					    
		    		try 
		    		{
		    			// UTF-8 is a charset every Java platform must support, so the
		    			// platform-default fallback below is not reached in practice.
		    			CommandString = new String( baos.toByteArray(), "UTF-8" );
		    		}
		    		catch (UnsupportedEncodingException e1) 
		    		{
		    			CommandString=baos.toString();
		    		}
			    	
				    // Every line is parsed, including a partial last line that ended at end of
				    // stream and an empty line; the boolean result is not used here.
				    ParceString(CommandString);

				    if(c!=-1)
				    {
				    	// Closing a ByteArrayOutputStream has no effect; a new buffer is made for
				    	// each line anyway.
				    	baos.close();
				    }

				    if(c == -1) 
				    {
				    	// Server closed the stream: everything is torn down and the loop exits
				    	// normally, which still leads to the error broadcast and the ten-second
				    	// wait below.
				    	TCPSocketStop();
				    	break;
				    }
				    else if(isStop)
				    {
				    	TCPSocketStop();
				    	break;
				    }
			    }
			    
	        }
	        catch(IllegalArgumentException cnfe)
	        {
	        	cnfe.printStackTrace();
        		SocketErrorString=cnfe.getLocalizedMessage();
        		if(!isStop)
        		{
        			TCPSocketStop();
        			ChangeServerAddress();
        		}
	        }
	        catch(SocketTimeoutException ste)
	        {
	        	ste.printStackTrace();
        		SocketErrorString=ste.getLocalizedMessage();
        		if(!isStop)
        		{
        			TCPSocketStop();
        			ChangeServerAddress();
        		}
	        }
		    catch (IOException ioe) 
	        {
				ioe.printStackTrace();
        		SocketErrorString=ioe.getLocalizedMessage();
        		if(!isStop)
        		{
        			TCPSocketStop();
        			ChangeServerAddress();
        		}
	        }
	        catch  (Exception e) 
	        {
        		e.printStackTrace();
        		SocketErrorString=e.getLocalizedMessage();
        		if(!isStop)
        		{
        			TCPSocketStop();
        			ChangeServerAddress();
        		}
	        }
			
    		// Reached after every connection ends, normal or not, so listeners always receive an
    		// error state before the next attempt.
    		Acc.isAuth=false;

	        	Intent i;
		        i= new Intent("TCPMsg").putExtra("UpdateSocketState", Acc.AccountInnerKey);
		        i.putExtra("SocketState", EldeNoSettings.State_Socket_Error);
				i.putExtra("SocketError", SocketErrorString);
		        EldeNoSettings.SendBroadCast(i);
		        // The error sound request is sent only when connect sounds are enabled, with
		        // vibration and flashlight switched off.
		        if(EldeNoSettings.isSoundEnabledConnect)
		        {
			        i= new Intent("ServiceAction").putExtra("SoundName", "SndError");
			        i.putExtra("isVibro",false);
			        i.putExtra("isFlashLight",false);
			        EldeNoSettings.SendBroadCast(i);
		        }
				
				try
				{
					// Sets the account's connection state to error; a null account ends the
					// reconnect loop.
					if(Acc != null)
						Acc.SocketState=EldeNoSettings.State_Socket_Error;
					else WhileOk=false; 
				}
				catch (java.lang.IndexOutOfBoundsException ioob) 
				{
					WhileOk=false;
				}
				
		        // Waits ten seconds between attempts; an interrupt during the wait, for example
		        // from StopThread, closes everything and ends the thread.
		        if(WhileOk==true)
		        {
					try 
					{
						Thread.sleep(10000);
					} 
					catch (InterruptedException e1) 
					{
						TCPSocketStop();
						WhileOk=false;
					}
		        }
		        else break;
	    }
	}

	/**
	 * Advances the account's server list position by one with wrap-around and resolves that entry
	 * into ServerAddressString, ServerPort and ServerAddress. With three servers and position 2
	 * the next position is 0; from 0 it is 1. With one server or none nothing changes.
	 */
	private void ChangeServerAddress()
	{
		if(Acc.ServerList.Value.size()>1) 
		{
			int pos=Acc.ServerList.position;
			if(Acc.ServerList.position==(Acc.ServerList.Value.size()-1))
			{
				pos=0;
			}
			else
			{
				pos++;
			}
        	TServerList.TServer Obj=Acc.ServerList.Value.get(pos);
        	ServerAddressString=Obj.Address;
        	ServerPort=Obj.Port;
        	// The position is saved before resolution, so a failing entry is still counted and the
        	// next rotation moves past it.
        	Acc.ServerList.position=pos;
        	
        	InetAddress InetServerAddress;
        	try
	    	{
	    		InetServerAddress = InetAddress.getByName(ServerAddressString);
	    	}
			catch(UnknownHostException e)
			{
	    		Acc.AddMsgToList(0, Acc.AccountInnerKey, EldeNoSettings.GetStringRes(R.string.AlertErrorServerAddress)+" "+ServerAddressString, "", false, true, false, 0, 0, 0, 1);
				e.printStackTrace();
				// A null ServerAddress makes the next connect attempt resolve ServerAddressString
				// again inside its try block.
				ServerAddress=null;
				return;
			}
			
			try
			{
				ServerAddress=new InetSocketAddress(InetServerAddress, ServerPort);
			}
			catch(IllegalArgumentException se)
			{
	    		Acc.AddMsgToList(0, Acc.AccountInnerKey, EldeNoSettings.GetStringRes(R.string.AlertErrorServerPort), "", false, true, false, 0, 0, 0, 1);
				se.printStackTrace();
				// An invalid port immediately moves on to the following server by calling itself
				// again.
				ChangeServerAddress();
			}
		}
	}
	
	/**
	 * Closes the current connection and drops the Sender, streams and socket; isAuth goes false
	 * and isStop true, so SendTCPString returns false until the next connect.
	 */
	public void TCPSocketStop()
	{
		Acc.isAuth=false;

		isStop=true;
		try 
		{
			if(sender!=null)
			{
				// The sender is stopped and released before its output stream is closed below.
				sender.StopThread();
				sender=null;
			}

			if(inputStream!=null)
			{
				inputStream.close();
				inputStream=null;
			}
			
			if(outputStream!=null)
			{
				outputStream.close();
				outputStream=null;
			}
			
			if(TCPSocket!=null)
			{
				TCPSocket.close();
				TCPSocket=null;
			}
        } 
		catch (IOException ioe)
        {
            ioe.printStackTrace();
        } 
		catch  (Exception e) 
        {
            e.printStackTrace();
        }
		
		if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=========>TCPSocketStop");
	}
	
	/**
	 * Handles one server line: the first four characters pick the command and the rest is read as
	 * key="value" pairs through GetCommandValue. Returns false for a failed AUTH and for -ERR,
	 * true for every other line including unknown commands, which are ignored.
	 */
	private boolean ParceString(String CommandString)
	{
		String ValueString="NOOP";
		
		try 
		{
			// Lines shorter than four characters, such as an empty line, make substring throw, so
			// ValueString keeps "NOOP" and the line is treated as a keep-alive.
			ValueString=CommandString.substring(0,4);
		} 
		catch (Exception e1) 
		{
		}
		
		// Keep-alive handling: if the server echoes the key of the last ping, the round trip is
		// measured, and in every case the incoming-silence counter is reset.
		if(ValueString.equalsIgnoreCase("NOOP"))
		{
			if(Acc.NOOP_LAST_KEY != 0) 
			{
				String K = EldeNoSettings.GetCommandValue(CommandString,"K");
				if(EldeNoSettings.StrToInt(K)==Acc.NOOP_LAST_KEY)
				{
					// nanoTime difference divided by 1,000,000 gives milliseconds, so a difference
					// of 45,000,000 ns stores 45.
					Acc.NOOP_LAST_PING=(int)((System.nanoTime() - Acc.NOOP_LAST_KEY_TIME)/1000000);
					UpdateViewAccounts();
				}
			}

			Acc.NOOPINTERVAL_SEC_IN=0;
		}
		else if(ValueString.equalsIgnoreCase("AUTH"))
		{
			
			// The AUTH reply carries its result in ret; OK marks the account authenticated, any
			// other text is shown to the driver as the reason.
			ValueString=EldeNoSettings.GetCommandValue(CommandString,"ret");
			if(ValueString.equalsIgnoreCase("OK"))
			{
				Acc.ServerVersion=EldeNoSettings.GetCommandValue(CommandString,"SERVERVERSION");
				Acc.isAuth=true;
		        
				Intent i = new Intent("ServiceAction").putExtra("GPSD", Acc.AccountInnerKey);
			    EldeNoSettings.SendBroadCast(i);
				        
				// After login, pending GPS track data, cached order states, cached actions and the
				// current location are sent; the number of cached order states decides the next
				// request.
				Acc.GPXSendSync();
				int SendOrderStateCacheCount=Acc.SendOrderStateCache();
				Acc.sendCacheActions();
				Acc.SendGPS(EldeNoSettings.LocationCur);

				// Zones already loaded and no cached order states sent means only the order info
				// is needed; otherwise ZONE is requested, whose reply then asks for INFO, INFZ and
				// the rest. A first login always goes through ZONE because isZoneLoad is false.
				if(Acc.isZoneLoad && (SendOrderStateCacheCount<=0))
				{
					SendTCPString("INFZ");
				}
				else
				{
					SendTCPString("ZONE");
				}
				
				// Advertisements are requested once per account object, not on every reconnect.
				if(!Acc.isADSsend)
				{
					EldeNoSettings.SendRequestAds();
					Acc.isADSsend=true;
				}
				
        		i= new Intent("TCPMsg").putExtra("AUTH", Acc.AccountInnerKey);
                EldeNoSettings.SendBroadCast(i);
                if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug(CommandString);
			}
			else
			{
        		Acc.AddMsg(0, Acc.AccountInnerKey, EldeNoSettings.GetCommandValue(CommandString,"ret"),"",false,true,false,0,0,0,1);
        		String JServerURLStr=EldeNoSettings.GetCommandValue(CommandString,"JServerURLStr");
        		String JServerAndroidApkVer=EldeNoSettings.GetCommandValue(CommandString,"JSAPKVER");
        		
    			// An update prompt is broadcast only when the server gives both an APK URL and a
    			// version and that version string differs from the running client version.
    			if((JServerURLStr.length()>0)&&(JServerAndroidApkVer.length()>0)&&(!EldeNoSettings.VersionClientDisplay.equals(JServerAndroidApkVer)))
    			{
    				Intent i = new Intent("ServiceAction").putExtra("UpdateApk", JServerURLStr);
    		        i.putExtra("ApkVer", JServerAndroidApkVer);
    		        EldeNoSettings.SendBroadCast(i);
    			}
    	        // The connection is left open after a refused login; the false result goes back to
    	        // the caller only.
    	        return false;	
			}
		}
		else if(ValueString.equalsIgnoreCase("INFO"))
		{
			Intent i;
			boolean isSaveSettings=false;

			String SERVERS_UPDATE_URL=EldeNoSettings.GetCommandValue(CommandString,"JUURL");
			// A non-empty update URL that differs from the stored one replaces it and marks
			// settings for saving.
			if((SERVERS_UPDATE_URL.length()>0) && (!Acc.SERVERS_UPDATE_URL.equals(SERVERS_UPDATE_URL)))
			{
				Acc.SERVERS_UPDATE_URL=SERVERS_UPDATE_URL;
				isSaveSettings=true;
			}
			
			String ServerTimeDiffStr=EldeNoSettings.GetCommandValue(CommandString,"STIME");
			if(ServerTimeDiffStr.length()>0)
			{
				// Offset of the device clock from server time: local 1,000,060,000 ms against
				// server 1,000,000,000 ms gives 60,000, meaning the device runs one minute ahead;
				// INFZ adds it to server times.
				Acc.ServerTimeDiff = System.currentTimeMillis() - EldeNoSettings.DateTimeStringToLong(ServerTimeDiffStr);
			}
			
			Acc.PHONEFD = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"PHONEFD"));
			Acc.PHONEID = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"PHONEID"));
			Acc.PHONEIP = EldeNoSettings.GetCommandValue(CommandString,"PHONEIP");
			Acc.PHONEFP = EldeNoSettings.GetCommandValue(CommandString,"PHONEFP");
			Acc.DriverPhotoKey = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"PHK"));
			Acc.PROMOCODE = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"PROMO"));
    		Acc.FA= EldeNoSettings.GetCommandValue(CommandString,"FA");
    		Acc.IM= EldeNoSettings.GetCommandValue(CommandString,"IM");
    		Acc.OT= EldeNoSettings.GetCommandValue(CommandString,"OT");
    		Acc.BanReason= EldeNoSettings.GetCommandValue(CommandString,"BanReason");
    		Acc.v_date_end=    EldeNoSettings.GetCommandValue(CommandString,"v_date_end");
	    	Acc.GOV_NUMBER= EldeNoSettings.GetCommandValue(CommandString,"GOV_NUMBER");
    		Acc.CALLSIGN= EldeNoSettings.GetCommandValue(CommandString,"CALLSIGN");
    		Acc.balance= EldeNoSettings.GetCommandValue(CommandString,"balance");
			Acc.WhereDriverZoneNumber = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"WhereDriverZoneNumber"));
    		Acc.WhereDriverZoneName=EldeNoSettings.GetCommandValue(CommandString,"WhereDriverZoneName");
    		
			Acc.JFreeZakaz=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"JFreeZakaz"));
			Acc.JCloseOtkaz=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JCloseOtkaz"));
			Acc.JShowCar=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JShowCar"));
			Acc.JSendMsg=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JSendMsg"));
    		Acc.JShowPrevZakaz=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JShowPrevZakaz"));
    		Acc.JSetPlace=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JSetPlace"));
    		Acc.JOtkazOtZakaza=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JOtkazOtZakaza"));
    		Acc.JShowHourZakaz=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JShowHourZakaz"));
    		Acc.JCheckAcceptZakaz=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JCheckAcceptZakaz"));
    		Acc.JShowPredvList=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JShowPredvList"));
    		Acc.JShowNewToAll=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JShowNewToAll"));
    		Acc.JShowKmZakaz=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JShowKmZakaz"));
    		Acc.isOrderCreate=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"isOC"));
    		Acc.NationalCurrency=EldeNoSettings.GetCommandValue(CommandString,"NatCur");
    		Acc.JDispPhone=EldeNoSettings.GetCommandValue(CommandString,"JDispPhone");
    		Acc.JisUniAcc=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JisUniAcc"));
			// A uni-account flag asks EldeNoSettings to refresh all TCP threads, since the AUTH
			// line of each connection depends on this flag.
			if(Acc.JisUniAcc)
			{
				EldeNoSettings.RefreshTCPThreads();
			}
    		Acc.isUniAccLocal=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"UACL"));
    		Acc.JAutoMsgPassOrder=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JAutoMsgPassOrder"));
    		Acc.isMakePhoto=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"ISMP"));
    		Acc.JShowCarsCount=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JSCC"));
    		Acc.JSendPhoneRobot=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JSPR"));
    		Acc.isRobotDriverToOperator=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"RDTO"));
    		Acc.JShowEnterPIN=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JSEP"));
			Acc.LimitOrders = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"JSLO"));
			Acc.TaksaGroupCount = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"JTGO"));
			Acc.TAKSA_GROUP = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"TAKSA_GROUP"));
    		Acc.OrderCreateGetTo=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JCGT"));
			Acc.JFreeOrdersListUpdateInterval = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"FOLUI"));
		    Acc.isChangePhoneNumber = EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JCPN"));
		    Acc.SUBSCRIPTION_DATE_END = EldeNoSettings.GetCommandValue(CommandString,"JTSE");

			// The global free-orders refresh interval is only raised to the server's value, never
			// lowered by it.
			if(EldeNoSettings.Order_INTERVAL < Acc.JFreeOrdersListUpdateInterval)
			{
				EldeNoSettings.Order_INTERVAL = Acc.JFreeOrdersListUpdateInterval;
			}
		    
			String JisGPSManualSet=EldeNoSettings.GetCommandValue(CommandString,"JisGPSManualSet");
			// Updated only when the key is present, so an INFO line without it keeps the earlier
			// value.
			if(JisGPSManualSet.length()>0) Acc.JisGPSManualSet=EldeNoSettings.StrToBool(JisGPSManualSet);
			
			String ServerVersion=EldeNoSettings.GetCommandValue(CommandString,"Ver");
			if(!(ServerVersion.equals(Acc.ServerVersion)))
			{
				Acc.ServerVersion=ServerVersion;
			}
			
			Acc.JSaveGPSPeriod=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"JSaveGPSPeriod"));
			// Like the order interval, the global minimum GPS send interval only grows to match
			// the server.
			if(EldeNoSettings.GPSMinSendInterval < Acc.JSaveGPSPeriod)
			{
				EldeNoSettings.GPSMinSendInterval=Acc.JSaveGPSPeriod;
			}
			
			Acc.JGPSisFilterEnabled=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JGPSisFilterEnabled"));
			Acc.JGPSMaxSpeed=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"JGPSMaxSpeed"));
			Acc.JGPSMinSpeed=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"JGPSMinSpeed"));
			Acc.JGPSMaxMeters=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"JGPSMaxMeters"));
			
			Acc.JShowTaximeterStart=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JSTSTART"));
			Acc.JShowTaximeterStop=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JSTSTOP"));
			Acc.isShowGPSUnavailable=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JGPSMOCK"));
			
			String JEnterPrice=EldeNoSettings.GetCommandValue(CommandString,"JEnterPrice");
			// Only a present value changes the flag: a number above 0 enables manual price entry,
			// 0 or below disables it.
			if(JEnterPrice.length()>0)
			{
				if(EldeNoSettings.StrToInt(JEnterPrice)>0) 
				{
					Acc.JEnterPrice=true;
				}
				else 
					Acc.JEnterPrice=false;
			}
			
			Acc.JShowBalance=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JShowBalance"));
			Acc.JShowRating=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JShowRating"));
			String JShowQueueNum=EldeNoSettings.GetCommandValue(CommandString,"JSQN");
			if(JShowQueueNum.length()>0) Acc.JShowQueueNum=EldeNoSettings.StrToBool(JShowQueueNum);
			Acc.JSetFree=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JSetFree"));
			
			Acc.isRadioMessageToOperator=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"RAMO"));
			Acc.isRadioMessageToDriver=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"RAMD"));
			
			String JSONRate=EldeNoSettings.GetCommandValue(CommandString,"RAJS");
			// Embedded JSON arrives with single quotes, which are turned into double quotes before
			// parsing; the same conversion is applied to every JSON payload below.
			Acc.RateListObject.ParceJSON(JSONRate.replaceAll("'", "\""));

			
			// The old flag and value are kept so that a change in either one, with the value
			// compared case-insensitively, marks settings for saving.
			boolean oldJUsePwdProp=Acc.JUsePwdProp;
			Acc.JUsePwdProp=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"JUsePwdProp"));
			String oldJPwdProp=Acc.JPwdProp;
			// The value is replaced only while the flag is on; switching the flag off keeps the
			// last stored value.
			if(Acc.JUsePwdProp)	Acc.JPwdProp=EldeNoSettings.GetCommandValue(CommandString,"JPwdProp");
			if(oldJUsePwdProp!=Acc.JUsePwdProp) isSaveSettings=true;
			if(!oldJPwdProp.equalsIgnoreCase(Acc.JPwdProp)) isSaveSettings=true;

			Acc.JPortPhotoServer=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"JPPS"));
			String JServerURLStr=EldeNoSettings.GetCommandValue(CommandString,"JServerURLStr");
			Acc.JServerAndroidApkVer=EldeNoSettings.GetCommandValue(CommandString,"JSAPKVER");
			// An APK URL that differs from the stored one is saved, and an update prompt follows
			// when the server's version string differs from the client's.
			if(JServerURLStr.length()>0)
			{
				if(!Acc.JServerURLStr.equalsIgnoreCase(JServerURLStr))
				{
					Acc.JServerURLStr=JServerURLStr;
					isSaveSettings=true;
				}
				
    			if((Acc.JServerAndroidApkVer.length()>0)&&(!EldeNoSettings.VersionClientDisplay.equals(Acc.JServerAndroidApkVer)))
    			{
    				i = new Intent("ServiceAction").putExtra("UpdateApk", JServerURLStr);
    		        i.putExtra("ApkVer", Acc.JServerAndroidApkVer);
    		        EldeNoSettings.SendBroadCast(i);
    			}
			}

			String JServerAddressRes=EldeNoSettings.GetCommandValue(CommandString,"JServerAddressRes");
			int JServerPortRes=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"JSPORTR"));
			// A reserve server sent without a port, or with one parsing to 0, gets port 4999.
			if(JServerPortRes==0) JServerPortRes=4999;
			// AddServer returning true signals the reserve server was accepted into the list,
			// which then needs saving.
			if((JServerAddressRes.length()>0) && (Acc.ServerList.AddServer(JServerAddressRes, JServerPortRes, true)==true))
			{
				isSaveSettings=true;
			}
		    
			Acc.JClientMainWindow=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"JClientMainWindow"));
		    
		    int NOOPINTERVAL=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"NOOPINTERVAL"));
		    // Keep-alive interval and count are only replaced by positive values, so a missing key
		    // keeps the current ones.
		    if(NOOPINTERVAL>0) Acc.NOOPINTERVAL=NOOPINTERVAL;
			    
			int NOOPINTERVALCOUNT=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"NOOPINTERVALCOUNT"));
			if(NOOPINTERVALCOUNT>0) Acc.NOOPINTERVALCOUNT=NOOPINTERVALCOUNT;
			
			if(isSaveSettings)
			{
		       i = new Intent("TCPMsg").putExtra("SaveSettings","1");
		       EldeNoSettings.SendBroadCast(i);
	        }
			    
			// Sent after every INFO so the current-order view refreshes with the new settings.
			i = new Intent("TCPMsg").putExtra("UpdateZakazState", true);
			EldeNoSettings.SendBroadCast(i);
			
			Acc.ParceDriverClientDisabledApp(EldeNoSettings.GetCommandValue(CommandString,"DISABLEDAPP"));
			
			UpdateViewAccounts();
			UpdateViewMessages();
			
			// Radio groups are requested once radio messages to drivers are allowed and no group
			// list has been received yet.
			if(Acc.isRadioMessageToDriver && Acc.RadioGroupsList.size()==0)
			{
				Acc.SendTCPCommand("RADL");
			}
		}
		else if(ValueString.equalsIgnoreCase("INFZ"))
		{
			boolean isNew=false;
			boolean isNewShow=false;
					
			int OldOrderKey=Acc.ZakazUniKey;
	        int NewOrderKey=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"UniKey"));
	        // Both keys must be non-zero and different while the taximeter runs; a change from 0
	        // or to 0 does not stop it here.
	        if((OldOrderKey!=0)&&(NewOrderKey!=OldOrderKey)&&(NewOrderKey!=0)&&(Acc.isTaximeterProcess==true))
	        {
	        	Acc.GPXStopTaximeter();//другой заказ стартанул таксометр
	        }
	        Acc.ZakazUniKey=NewOrderKey;
	        
			int NewZakazState=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"ZakazState"));
			Acc.OrderCarType = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"ORDERCARTYPE"));
			Acc.DataOrderInfoSelectTime = EldeNoSettings.GetCommandValue(CommandString,"DOIST");
			Acc.ModuleTypeKey = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"MOTY"));
			Acc.StopPrice = EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"PriceStop"));
			Acc.StopPriceSwitch = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"SPSW"));
			Acc.PriceLanding=EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"TPL"));
			Acc.GPSLimitSpeedTo=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"TLST"));
			Acc.GPSLimitTimeTo=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"TLTT"));
			Acc.GPSLimitSpeedFrom=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"TLSF"));
			Acc.GPSLimitTimeFrom=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"TLTF"));
			Acc.GPSNoSatTime=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"TNST"));
			Acc.isAutoStartGPS=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"TAST"));
			Acc.TaximeterStartZakazPlaceBegin = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"TSZPB"));
			Acc.isTaximeterStartGPXCalcType = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"TSGPXCT"));
			Acc.ClientRadiusTaximeterStart = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"TSRAD"));
			Acc.KmIncluded = EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"TKI"));
			Acc.isTaximeter=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"isTaximeter"));
			Acc.isInterCity=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"ISINTERCITY"));
			Acc.isSpecial=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"ISSPECIAL"));
			Acc.isManualEnterPriceDriver=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"MEPD"));
			Acc.isAddressEditableByDriver=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"ADDE"));
			Acc.PreCalculatedPrice=EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"PCPA"));
			Acc.isAddPreCalculatedPrice=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"PCPB"));
			Acc.isShowPreCalcRoute=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"SPCR"));
			
			String JSONRate=EldeNoSettings.GetCommandValue(CommandString,"GPXR");
			if(JSONRate.length()>0) Acc.GPXRateListObject.ParceJSON(JSONRate.replaceAll("'", "\""), Acc.AccountInnerKey);
			
			String ROST=EldeNoSettings.GetCommandValue(CommandString,"ROST");
			Acc.RateOrderStateObject.ParceJSON(ROST.replaceAll("'", "\""));
			
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>GPXR:"+JSONRate);
			
			Acc.LatFrom = EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"LatF"));
			Acc.LonFrom = EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"LonF"));
			Acc.LatTo = EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"LatT"));
			Acc.LonTo = EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"LonT"));
			
			// While the taximeter is running the price is left alone so the server does not
			// overwrite the meter's value.
			if(!Acc.isTaximeterProcess)
			{
				String Price=EldeNoSettings.GetCommandValue(CommandString,"Price");
				Acc.Price=EldeNoSettings.StrToFloat(Price);
				Acc.PriceFull=EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"PIFU"));
			}
			
			// States 100 and -1 mean no active order; leaving either for any other state marks the
			// order as new, as does entering state 13. From 100 to 2 sets isNew, from 2 to 5 does
			// not.
			if(NewZakazState != Acc.ZakazState)
			{
				if( (Acc.ZakazState==100)||(Acc.ZakazState==-1))
				{
					if((NewZakazState != 100)&&(NewZakazState != -1))
					{
						isNew=true;
					}
				}
				Acc.SetOrderState(NewZakazState);
				
				if(NewZakazState==13) isNew=true;
			}
			
			// In the no-order states the order timer is reset to 0.
			if((NewZakazState==100)||(NewZakazState==-1))
			{
				Acc.TimerStart = 0;
			}
			
			Acc.OrderRate = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"RKEY"));
			Acc.ZakazTaxiName = EldeNoSettings.GetCommandValue(CommandString,"TaxiName");
			Acc.StreetFrom = EldeNoSettings.GetCommandValue(CommandString,"StreetFrom");
			Acc.HouseFrom = EldeNoSettings.GetCommandValue(CommandString,"HouseFrom");
			Acc.isNeedValidate=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"ISVALHOUSEFROM"));
			Acc.StreetTo = EldeNoSettings.GetCommandValue(CommandString,"StreetTo");
			Acc.JMinPrice=EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"TMI"));
			Acc.OrderPlaceEnterKmBegin = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"TOPEKB"));
			Acc.FullTrace = EldeNoSettings.GetCommandValue(CommandString,"FullTrace");
			Acc.VIPFIO = EldeNoSettings.GetCommandValue(CommandString,"VIPFIO");
			Acc.OrgName = EldeNoSettings.GetCommandValue(CommandString,"OrgName");
			Acc.KmBeginHourPay = EldeNoSettings.GetCommandValue(CommandString,"KmBeginHourPay");
			Acc.KmEndHourPay = EldeNoSettings.GetCommandValue(CommandString,"KmEndHourPay");
			Acc.DateBeginHourPay = EldeNoSettings.GetCommandValue(CommandString,"DateBeginHourPay");
			Acc.DateEndHourPay = EldeNoSettings.GetCommandValue(CommandString,"DateEndHourPay");
			Acc.DateBegin=EldeNoSettings.GetCommandValue(CommandString,"DateBegin");
			Acc.DateTaxiWait=EldeNoSettings.GetCommandValue(CommandString,"DateTaxiWait");
			Acc.DateTaxiGo=EldeNoSettings.GetCommandValue(CommandString,"DateTaxiGo");
			Acc.hourpay=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"hourpay"));
			Acc.isKmEnabled=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"isKmEnabled"));
			Acc.Phone=EldeNoSettings.GetCommandValue(CommandString,"Phone");
			Acc.PREDV=EldeNoSettings.GetCommandValue(CommandString,"PREDV");
			if(Acc.PREDV.length()>0)
			{
				// The preliminary start time is parsed from server time and shifted by
				// ServerTimeDiff so it can be compared with the device clock; an empty value gives
				// 0.
				Acc.PredvBeginTime=EldeNoSettings.DateTimeStringToLong(Acc.PREDV, "dd.MM.yyyy HH:mm") + Acc.ServerTimeDiff;
			}
			else
			{
				Acc.PredvBeginTime=0;
			}
			
			Acc.ZakazRate=EldeNoSettings.GetCommandValue(CommandString,"ZakazRate");
			Acc.IsKmHourPay=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"IsKmHourPay"));
			
			Acc.PriceRoundType = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"PRT"));
			Acc.PriceRoundMethod = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"PRM"));
			Acc.PriceRoundValue = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"PRV"));
			Acc.TaximeterMinPrice = EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"TMINP"));
			Acc.OneKmHourPrice = EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"TOKHP"));
			Acc.HourPrice = EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"THP"));
			Acc.MinHourPrice = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"TMHP"));
			Acc.OSCOUNT = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"OSCOUNT"));
			Acc.OrderExitTypeCount = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"OECOUNT"));
			Acc.isComplexEnabled = EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"isCE"));
			Acc.isEnterClientCard = EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"TECC"));
			Acc.isShowClientCard = EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"TSCC"));
			Acc.isShowDiscount = EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"TSDI"));
			
			Acc.TimeToClient = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"TTCL"));
			Acc.TaximeterMinPriceShow = EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"TMSP"));
			
			Acc.isDiscount = EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"DISS"));
			// Discount data is parsed only when discounts are enabled; otherwise the previous
			// discount fields keep their values.
			if(Acc.isDiscount)
			{
				String JSON=EldeNoSettings.GetCommandValue(CommandString,"DISCOUNTS");
				Acc.DiscountsObject.ParceJSON(JSON.replaceAll("'", "\""));
				Acc.DiscountString=EldeNoSettings.GetCommandValue(CommandString,"DS");
				Acc.POINTS=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"POINTS"));
			}

			Acc.Card = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"CKEY"));
			Acc.CardSum = EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"CSUM"));
			Acc.CardNumber = EldeNoSettings.GetCommandValue(CommandString,"CNUM");
			Acc.CardActiveBalance = EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"CABA"));
			Acc.CardisHasCash = EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"CHCA"));
			Acc.isUseBankCardPayment=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"UBCP"));
			Acc.isBankCardPaymentFiscalization=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"UBCF"));

			Acc.BankCardPaymentDescription=EldeNoSettings.GetCommandValue(CommandString,"BCPD");
			Acc.BankCardAmount=EldeNoSettings.GetCommandValue(CommandString,"BCAM");
			Acc.BankCardRRN=EldeNoSettings.GetCommandValue(CommandString,"BCRR");

			Acc.LPSRCLOGO = EldeNoSettings.GetCommandValue(CommandString,"LPSRCLOGO");
			
			// CurrentAccountZakaz is -1 when no account owns the displayed order; the first
			// account with an active order takes it and isNewShow asks the UI to open it.
			if(EldeNoSettings.CurrentAccountZakaz==-1)
			{
				if((NewZakazState != 100)&&(NewZakazState != -1))
				{
					EldeNoSettings.CurrentAccountZakaz=Acc.AccountInnerKey;
					isNewShow=true;
					
					if(Acc.isTaximeter)
					{
						Acc.SendRequestGPXCalc(Acc.ZakazUniKey);
						if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("SendRequestGPXCalc");
						
						if(Acc.isTaximeterProcess == false)
						{
							// A taximeter that was running for this same order key is restarted
							// with its last type, but only if the new state enables the taximeter.
							if((Acc.LastOrderKeyTaximeter != 0) && (Acc.LastOrderKeyTaximeter == Acc.ZakazUniKey))
							{
								if(Acc.ZakazPlaceObject.getZakazPlaceisTaximeterEnabled(NewZakazState) == true /*Включаем таксометр для этого статуса*/)
								{
									Acc.GPXStartTaximeter(Acc.LastOrderTaximeterType);
								}
							}
						}
					}
					
					if(Acc.isShowPreCalcRoute)
					{
						Acc.SendTCPCommand("SPCR");
					}
				}
			}
			
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>INFZ "+Integer.toString(Acc.ZakazUniKey)+" NEW STATE="+Integer.toString(NewZakazState));
			
			// End of an order: distance reset, the display slot released if this account held it,
			// a running taximeter stopped, GPS track and pre-calculated route cleared, and the
			// view refreshed.
			if((NewZakazState==100)||(NewZakazState==-1))
			{
				Acc.OrderDistance=0;
				
				if(EldeNoSettings.CurrentAccountZakaz==Acc.AccountInnerKey)
				{
					EldeNoSettings.CurrentAccountZakaz=-1;
				}
				
				if(Acc.GPXValue!=null)
				{
					if(Acc.isTaximeterProcess)
						Acc.GPXStopTaximeter();
					
					Acc.ClearGPXValue();
				}
				
				isNewShow=false;
				Acc.RouteGeometryPreCalc.clear();
				UpdateViewCurrentZakaz(isNewShow, isNew);
			}
			
			// Only the account that owns the displayed order refreshes it and loads extra
			// services; services are requested when OSCOUNT is positive and cleared otherwise.
			if(EldeNoSettings.CurrentAccountZakaz==Acc.AccountInnerKey)
			{
				UpdateViewCurrentZakaz(isNewShow, isNew);
				
				if(Acc.OSCOUNT > 0)
				{
					SendTCPString("GETS");
				}
				else
				{
					Acc.OtherServicesObject.Clear();
				}
			}
			
			boolean JGetTimeToClient=false;
			// The first order-state entry matching the new state decides whether the driver must
			// enter a time to the client.
			for(int i=0; i<Acc.ZakazPlaceObject.Value.size(); i++)
        	{
        		TOrderStateClass.TOrderState pOrderState=Acc.ZakazPlaceObject.Value.get(i);
        		if(pOrderState.ZPLACE == NewZakazState)
	        	{
        			JGetTimeToClient = pOrderState.isRequireTimeToClient;
        			break;
	        	}
			}
			
			if(JGetTimeToClient == true)
			{
				//если время до подачи еще не было задано 
				if(isNew && Acc.TimeToClient == 0)
				{
					Intent i = new Intent("ServiceAction").putExtra("SetTimeToClient", Acc.AccountInnerKey);
					i.putExtra("KEY", Acc.ZakazUniKey);
					String From=Acc.DataOrderInfoSelectTime;
					if(From.length()==0)
					{
						From=Acc.StreetFrom;
						if(Acc.HouseFrom.length()>0)
						{
							From+=" "+Acc.HouseFrom;
						}
					}
					i.putExtra("ADDRESS", From);
					i.putExtra("ORDERSTATE", Acc.ZakazState);
					EldeNoSettings.SendBroadCast(i);
				}
			}

			// Taximeter orders need rates for the order's tariff; none loaded for that key
			// triggers a request.
			if(Acc.isTaximeter && Acc.GPXRateListObject.GetCountGPXRates(Acc.OrderRate)==0)
			{
				Acc.SendRequestGPXRate();
			}
			
			// Order lists are refreshed when an order ends or a new one starts.
			if((NewZakazState==100)||(NewZakazState==-1) || isNew)
			{
				Acc.SendRequestMyOrders();
				Acc.SendRequestFreeOrders();
			}
		}
		else if(ValueString.equalsIgnoreCase("INFP"))
		{
			Acc.PrevPrice=EldeNoSettings.GetCommandValue(CommandString,"PrevPrice");
			Acc.PrevFullTrace=EldeNoSettings.GetCommandValue(CommandString,"FullTrace");
			Acc.PrevVIPFIO=EldeNoSettings.GetCommandValue(CommandString,"VIPFIO");
			Acc.PrevOrgName=EldeNoSettings.GetCommandValue(CommandString,"OrgName");
			Acc.PrevKmBeginHourPay=EldeNoSettings.GetCommandValue(CommandString,"KmBeginHourPay");
			Acc.PrevKmEndHourPay=EldeNoSettings.GetCommandValue(CommandString,"KmEndHourPay");
			Acc.PrevDateBeginHourPay=EldeNoSettings.GetCommandValue(CommandString,"DateBeginHourPay");
			Acc.PrevDateEndHourPay=EldeNoSettings.GetCommandValue(CommandString,"DateEndHourPay");
			Acc.PrevOTKAZCLIENTA=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"OTKAZCLIENTA"));
			Acc.PrevPhone=EldeNoSettings.GetCommandValue(CommandString,"Phone");
			Acc.PrevPREDV=EldeNoSettings.GetCommandValue(CommandString,"PREDV");
			Acc.PrevZakazRate=EldeNoSettings.GetCommandValue(CommandString,"PrevZakazRate");
			Acc.PrevFines=EldeNoSettings.GetCommandValue(CommandString,"PrevFines");
			Acc.PrevIsKmEnabled=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"PrevIsKmEnabled"));
			Acc.PrevHourpay=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"PrevHourpay"));
			Acc.PrevDebt=EldeNoSettings.GetCommandValue(CommandString,"PrevDebt");
			Acc.PrevDiscountString=EldeNoSettings.GetCommandValue(CommandString,"DS");
			Acc.PrevPriceFull=EldeNoSettings.GetCommandValue(CommandString,"PF");
			Acc.OrderDetailJSON=EldeNoSettings.GetCommandValue(CommandString,"ODJSON");

			Intent i = new Intent("ServiceAction").putExtra("ShowPrevOrder", Acc.AccountInnerKey);
			EldeNoSettings.SendBroadCast(i); 
			
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>PREV PRICE="+Acc.PrevPrice);
		}
		else if(ValueString.equalsIgnoreCase("NEWZ"))
		{
			boolean isShowNewOrder=false;
			
	        if(EldeNoSettings.CurrentAccountZakaz==-1)
	        {
	        	isShowNewOrder=true;
	        }
	        else
	        {
	        	//если поддерживает несколько заказов
	        	if(Acc.LimitOrders>1) isShowNewOrder=true;
	        }
	        
	        if(EldeNoSettings.isDriverClientDisabledAppChecked) isShowNewOrder=false;
			
			if(isShowNewOrder && !EldeNoSettings.isExitState)
			{
		        Intent i = new Intent("ServiceAction").putExtra("NEWZ", Acc.AccountInnerKey);
		        i.putExtra("ORDER", EldeNoSettings.GetCommandValue(CommandString,"ORDER"));
		        i.putExtra("StreetFrom", EldeNoSettings.GetCommandValue(CommandString,"StreetFrom"));
		        i.putExtra("ZoneName", EldeNoSettings.GetCommandValue(CommandString,"ZoneName"));
		        i.putExtra("StreetTo", EldeNoSettings.GetCommandValue(CommandString,"StreetTo"));
		        i.putExtra("hourpay", EldeNoSettings.GetCommandValue(CommandString,"hourpay"));
		        i.putExtra("Price", EldeNoSettings.GetCommandValue(CommandString,"Price"));
		        i.putExtra("TS", EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"TS")));
		        i.putExtra("DISC", EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"DISC")));
		        i.putExtra("DIST", EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"DIST")));
		        i.putExtra("LAT", EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"LAT")));
		        i.putExtra("LON", EldeNoSettings.StrToFloat(EldeNoSettings.GetCommandValue(CommandString,"LON"))); 
		        i.putExtra("ISSPECIAL", EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"ISSPECIAL")));
				
				EldeNoSettings.SendBroadCast(i);
			}
			else
			{
				// A suppressed offer is answered with BUSY, and the driver gets a message about it
				// only when automatic pass messages are enabled.
				if(Acc.JAutoMsgPassOrder)
				{
					Acc.AddMsg(0, Acc.AccountInnerKey, EldeNoSettings.GetStringRes(R.string.MsgPassNewOrder)+": "+EldeNoSettings.GetCommandValue(CommandString,"StreetFrom"),"",false,true,false,0,0,0,1);
				}
				Acc.SendTCPCommand("BUSY");
			}
		}
		else if(ValueString.equalsIgnoreCase("ZONE"))
		{
			Acc.ZoneObject.ParceFromString(EldeNoSettings.GetCommandValue(CommandString,"ZoneName"),EldeNoSettings.GetCommandValue(CommandString,"ZoneNumber"),EldeNoSettings.GetCommandValue(CommandString,"ZoneDriverCount"), EldeNoSettings.GetCommandValue(CommandString,"SAP"));
			Acc.isZoneLoad=true;
			SendTCPString("INFO");
			if(Acc.ZakazPlaceObject.Value.size()==0)
			{
				SendTCPString("ZAPL");
			}
			SendTCPString("TTCG");
			if(Acc.ZoneRectListObject.Value.size()==0)
			{
				Acc.SendRequestZoneRect();
			}
			SendTCPString("INFZ");
			if(!Acc.AudioFileListObject.isLoadList)
			{
				SendTCPString("OWAV");
			}
			
			int compareVersions=EldeNoSettings.compareVersions(Acc.ServerVersion, "1.7.0.0");
			if(compareVersions >= 0 && Acc.ServerVersion.length()>0)
			{
				SendTCPString("DMPM");
				SendTCPString("DMSP");
			}
				
			UpdateViewAccounts();
			
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>SocketThread ZONE Load "+CommandString); 
		}
		else if(ValueString.equalsIgnoreCase("QUEU"))
		{
			Acc.QUEUE=EldeNoSettings.GetCommandValue(CommandString,"QUEUE");
			Acc.rating=EldeNoSettings.GetCommandValue(CommandString,"rating");
			Acc.isFree=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"isFree"));
			UpdateViewAccounts();
		}
		else if(ValueString.equalsIgnoreCase("NEWR"))
		{
			if(EldeNoSettings.GetCommandValue(CommandString,"ret").equalsIgnoreCase("OK"))
			{
				SendTCPString("INFZ");
			}
			else
			{
				Acc.AddMsg(EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"UniKey")),Acc.AccountInnerKey,EldeNoSettings.GetCommandValue(CommandString,"ret"),"",false,true,EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"isManual")),0,0,0, EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"TYPE")));
			}			
		}
		else if(ValueString.equalsIgnoreCase("MSGS"))
		{
			Acc.AddMsg(EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"UniKey")),Acc.AccountInnerKey,EldeNoSettings.GetCommandValue(CommandString,"Message"),EldeNoSettings.GetCommandValue(CommandString,"DATE"),false,true,EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"isManual")),0,0,0, EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"TYPE")));
		}
		else if(ValueString.equalsIgnoreCase("ZOND"))
		{
			Acc.ZoneObject.ParceFromStringDriverCount(EldeNoSettings.GetCommandValue(CommandString,"ZoneDriverCount"));

	        Intent i;
	        i= new Intent("TCPMsg").putExtra("ZOND", true);
	        EldeNoSettings.SendBroadCast(i);
		}
		else if(ValueString.equalsIgnoreCase("FREE"))
		{
			// Free-order entries go to the activity's TCPMsg receiver when the main activity
			// exists, otherwise to the service; all fields are passed as raw strings.
			String IntentName="ServiceAction";
			if(EldeNoSettings.isMainActivityExists()) IntentName="TCPMsg";
	        Intent i = new Intent(IntentName).putExtra("UpdateFreeOrders", Acc.AccountInnerKey);
	        i.putExtra("ZakazUniKey", EldeNoSettings.GetCommandValue(CommandString,"ZakazUniKey"));
	        i.putExtra("StreetFrom", EldeNoSettings.GetCommandValue(CommandString,"StreetFrom"));
	        i.putExtra("Geo", EldeNoSettings.GetCommandValue(CommandString,"Geo"));
	        i.putExtra("TaxiName", EldeNoSettings.GetCommandValue(CommandString,"TaxiName"));
	        i.putExtra("DateIn", EldeNoSettings.GetCommandValue(CommandString,"DateIn"));
	        i.putExtra("RateName", EldeNoSettings.GetCommandValue(CommandString,"RateName"));
	        i.putExtra("ISPREDV", EldeNoSettings.GetCommandValue(CommandString,"ISPREDV"));
	        i.putExtra("TNC", EldeNoSettings.GetCommandValue(CommandString,"TNC"));
	        i.putExtra("CC", EldeNoSettings.GetCommandValue(CommandString,"CC"));
	        i.putExtra("LAT", EldeNoSettings.GetCommandValue(CommandString,"LAT"));
	        i.putExtra("LON", EldeNoSettings.GetCommandValue(CommandString,"LON"));
	        i.putExtra("CFT", EldeNoSettings.GetCommandValue(CommandString,"CFT")); 
	        i.putExtra("DISC", EldeNoSettings.GetCommandValue(CommandString,"DISC")); 
	        i.putExtra("ISSPECIAL", EldeNoSettings.GetCommandValue(CommandString,"ISSPECIAL")); 
	        i.putExtra("isOne", false);
	        i.putExtra("isClear", false);
			EldeNoSettings.SendBroadCast(i);

			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("FREE TaxiName="+EldeNoSettings.GetCommandValue(CommandString,"TaxiName"));
		}
		else if(ValueString.equalsIgnoreCase("ZPPP"))
		{
			if(EldeNoSettings.isMainActivityExists())
			{
		        Intent i = new Intent("TCPMsg").putExtra("UpdatePredvOrders", Acc.AccountInnerKey);
		        i.putExtra("CMD",CommandString);
		        EldeNoSettings.SendBroadCast(i);
			}
		}
		else if(ValueString.equalsIgnoreCase("CARS"))
		{
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug(CommandString);
			Acc.CarsObject.Parce(EldeNoSettings.GetCommandValue(CommandString,"KEY"),EldeNoSettings.GetCommandValue(CommandString,"TaxiNum"),EldeNoSettings.GetCommandValue(CommandString,"GOV_NUMBER"));
			
	        Intent i = new Intent("ServiceAction").putExtra("ShowCars", Acc.AccountInnerKey);
	        EldeNoSettings.SendBroadCast(i);
		}
		else if(ValueString.equalsIgnoreCase("ZAAA"))
		{
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>ZAAA incoming");
			if(EldeNoSettings.isMainActivityExists())
			{
		        Intent i = new Intent("TCPMsg").putExtra("UpdateMyOrders", Acc.AccountInnerKey);
		        String ZakazUniKey=EldeNoSettings.GetCommandValue(CommandString,"ZakazUniKey");
		        if(ZakazUniKey.length()>0)
		        {
			        i.putExtra("ZakazUniKey", ZakazUniKey);
			        i.putExtra("StreetFrom", EldeNoSettings.GetCommandValue(CommandString,"StreetFrom"));
			        i.putExtra("Geo", EldeNoSettings.GetCommandValue(CommandString,"Geo"));
			        i.putExtra("TaxiName", EldeNoSettings.GetCommandValue(CommandString,"TaxiName"));
			        i.putExtra("DateIn", EldeNoSettings.GetCommandValue(CommandString,"DateIn"));
			        i.putExtra("RateName", EldeNoSettings.GetCommandValue(CommandString,"RateName"));
			        i.putExtra("ISPREDV", EldeNoSettings.GetCommandValue(CommandString,"ISPREDV"));
			        i.putExtra("TNC", EldeNoSettings.GetCommandValue(CommandString,"TNC"));
			        i.putExtra("CC", EldeNoSettings.GetCommandValue(CommandString,"CC"));
			        i.putExtra("LAT", EldeNoSettings.GetCommandValue(CommandString,"LAT"));
			        i.putExtra("LON", EldeNoSettings.GetCommandValue(CommandString,"LON"));
			        i.putExtra("CFT", EldeNoSettings.GetCommandValue(CommandString,"CFT"));
			        i.putExtra("DISC", EldeNoSettings.GetCommandValue(CommandString,"DISC"));
			        i.putExtra("ISSPECIAL", EldeNoSettings.GetCommandValue(CommandString,"ISSPECIAL"));
			        i.putExtra("isClear", false);
		        }
		        else
		        {
		        	i.putExtra("isClear", true);
		        }
		        EldeNoSettings.SendBroadCast(i);
			}
		}
		else if(ValueString.equalsIgnoreCase("ZONP"))
		{
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>ZONP incoming:"+CommandString);
			Acc.ZoneObject.ParceFromStringDriverInZone(EldeNoSettings.GetCommandValue(CommandString,"TAXINUM"),EldeNoSettings.GetCommandValue(CommandString,"KEYS"));
			
	        Intent i = new Intent("ServiceAction").putExtra("ShowDriversZone", Acc.AccountInnerKey);
	        EldeNoSettings.SendBroadCast(i);
		}
		else if(ValueString.equalsIgnoreCase("ZAPL"))
		{
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>ZAPL incoming:"+CommandString);
			Acc.ZakazPlaceObject.ParceZakazPlace(EldeNoSettings.GetCommandValue(CommandString,"Key"),EldeNoSettings.GetCommandValue(CommandString,"Name"),EldeNoSettings.GetCommandValue(CommandString,"ShowPrice"),EldeNoSettings.GetCommandValue(CommandString,"TimerType"),
					EldeNoSettings.GetCommandValue(CommandString,"isTE"), EldeNoSettings.GetCommandValue(CommandString,"ISGPS"), EldeNoSettings.GetCommandValue(CommandString,"OF"), EldeNoSettings.GetCommandValue(CommandString,"TCRO"), EldeNoSettings.GetCommandValue(CommandString,"RTTC"), EldeNoSettings.GetCommandValue(CommandString,"VDGPS"));
			
			if(Acc.ZakazPlaceObject.OrderStateNext.size()==0)
			{
				SendTCPString("ZAVI");
			}
		}
		else if(ValueString.equalsIgnoreCase("ZAVI"))
		{
			Acc.ZakazPlaceObject.ParceZakazPlaceVisible(EldeNoSettings.GetCommandValue(CommandString,"ZakazPlace"),EldeNoSettings.GetCommandValue(CommandString,"ZakazPlaceNext"));

			// Marks order statuses as loaded once the visible and next-state lists arrive.
			Acc.isStatusLoad=true;

			if(Acc.ZakazPlaceObject.Value.size()==0)
			{
				SendTCPString("ZAPL");
			}
		}
		else if(ValueString.equalsIgnoreCase("SNDP"))
		{
			Acc.NotifyNewFreeOrder(EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"ZakazUniKey")), 
					EldeNoSettings.GetCommandValue(CommandString,"StreetFrom"),
			        EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"Geo")),
			        EldeNoSettings.GetCommandValue(CommandString,"TaxiName"),
			        EldeNoSettings.GetCommandValue(CommandString,"DateIn"),
			        EldeNoSettings.GetCommandValue(CommandString,"RateName"),
			        EldeNoSettings.GetCommandValue(CommandString,"ISPREDV"),
			        EldeNoSettings.GetCommandValue(CommandString,"TNC"),
			        EldeNoSettings.GetCommandValue(CommandString,"CC"),
			        EldeNoSettings.GetCommandValue(CommandString,"LAT"),
			        EldeNoSettings.GetCommandValue(CommandString,"LON"),
			        EldeNoSettings.GetCommandValue(CommandString,"CFT"),
			        EldeNoSettings.GetCommandValue(CommandString,"DISC"),
			        EldeNoSettings.GetCommandValue(CommandString,"ISSPECIAL"));			
		}
		else if(ValueString.equalsIgnoreCase("RATS"))
		{
			Acc.RatingObject.ParceRatings(EldeNoSettings.GetCommandValue(CommandString,"RatingName"),EldeNoSettings.GetCommandValue(CommandString,"RatingValue"));
			
			if(EldeNoSettings.isMainActivityExists())
			{
		        Intent i = new Intent("ServiceAction").putExtra("ShowRatings", Acc.AccountInnerKey);
		        EldeNoSettings.SendBroadCast(i);
			}
		}
		else if(ValueString.equalsIgnoreCase("REJE"))
		{
			// Rejection notices are forwarded only while the main activity exists, with the order
			// key as int and the fund flag as boolean.
			if(EldeNoSettings.isMainActivityExists())
			{
				boolean isFOND=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"isFOND"));
				Intent i;
				if(EldeNoSettings.isMainActivityExists())
					i = new Intent("TCPMsg").putExtra("REJE", Acc.AccountInnerKey);
				else
					i = new Intent("ServiceAction").putExtra("REJE", Acc.AccountInnerKey);
		        i.putExtra("ORDER", EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"ORDER")));
		        i.putExtra("isFOND", isFOND);

		        EldeNoSettings.SendBroadCast(i);
			}
		}
		else if(ValueString.equalsIgnoreCase("TTCG"))
		{
			Acc.TimeToClientObject.Parce(EldeNoSettings.GetCommandValue(CommandString,"TimeToClient"));	
			if(Acc.ZakazPlaceObject.Value.size()==0)
			{
				SendTCPString("ZAPL");
			}		

			if(Acc.ZakazPlaceObject.OrderStateNext.size()==0)
			{
				SendTCPString("ZAVI");
			}		
		}
		else if(ValueString.equalsIgnoreCase("GPXS"))
		{
			Acc.GPXSetSync(EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"MK")));
		}
		else if(ValueString.equalsIgnoreCase("SOET"))
		{
			Acc.OrderExitTypesObject.Parce(EldeNoSettings.GetCommandValue(CommandString,"OETK"), EldeNoSettings.GetCommandValue(CommandString,"OETN"));
			if(EldeNoSettings.isMainActivityExists())
	        {
				Intent i = new Intent("ServiceAction").putExtra("ShowOrderExitTypes", Acc.AccountInnerKey);
				EldeNoSettings.SendBroadCast(i);
	        }
		}
		else if(ValueString.equalsIgnoreCase("TAXZ"))
		{
			UpdateViewCurrentZakaz(false,false);
		}
		else if(ValueString.equalsIgnoreCase("GETS"))
		{
			int OSCOUNT = EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"OSCOUNT"));
			if(OSCOUNT>0)
			{
				Acc.OtherServicesObject.Parce(EldeNoSettings.GetCommandValue(CommandString,"KEY"),EldeNoSettings.GetCommandValue(CommandString,"NAME"),EldeNoSettings.GetCommandValue(CommandString,"PRICE"),EldeNoSettings.GetCommandValue(CommandString,"CNT"),EldeNoSettings.GetCommandValue(CommandString,"PER"));
			}
			else
			{
				Acc.OtherServicesObject.Clear();
			}
			
			if(Acc.isTaximeter)
				Acc.Price=(float)Acc.GetFinalPrice(true);
			
			UpdateViewCurrentZakaz(false,false);
		}
		else if(ValueString.equalsIgnoreCase("CARD"))
		{
			// Card details are forwarded only while the card entry activity exists, using its own
			// DDCard action.
			if(AOTAXI_EnterCard_ActivityClass.thisActivity != null)
			{
				Intent i = new Intent("DDCard").putExtra("DDCardInfo", Acc.AccountInnerKey);
				i.putExtra("KEY", EldeNoSettings.GetCommandValue(CommandString,"KEY"));
				i.putExtra("CS", EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"CS")));
				i.putExtra("AB", EldeNoSettings.GetCommandValue(CommandString,"AB"));
				i.putExtra("DI", EldeNoSettings.GetCommandValue(CommandString,"DI"));
				i.putExtra("HC", EldeNoSettings.GetCommandValue(CommandString,"HC"));
				i.putExtra("CL", EldeNoSettings.GetCommandValue(CommandString,"CL"));
				EldeNoSettings.SendBroadCast(i);
			}
		}
		else if(ValueString.equalsIgnoreCase("PREI"))
		{
			if(EldeNoSettings.isMainActivityExists() && !EldeNoSettings.isExitState)
			{
		        Intent i = new Intent("ServiceAction").putExtra("PREI", Acc.AccountInnerKey);
		        i.putExtra("KEY", EldeNoSettings.GetCommandValue(CommandString,"KEY"));
		        EldeNoSettings.SendBroadCast(i);
			}
		}
		else if(ValueString.equalsIgnoreCase("GPXG"))
		{
			if(Acc.ParceGPXCalcItem(CommandString))
			{
				synchronized (Acc.GPXValue) 
				{
					Collections.sort(Acc.GPXValue);
				}
				
				float Price=Acc.Price;
				Acc.Price = (float)Acc.GetFinalPrice(true);
				if(Acc.Price != Price)
				{
					UpdateViewCurrentZakaz(false,false);
				}
			}
		}
		else if(ValueString.equalsIgnoreCase("ZONR"))
		{
			String JSON=EldeNoSettings.GetCommandValue(CommandString,"JSON");
			Acc.ZoneRectListObject.ParceJSON(JSON.replaceAll("'", "\""));
			if(EldeNoSettings.isMainActivityExists())
			{
	            Intent i = new Intent("TCPMsg").putExtra("UpdateZoneRect", 1);
	            EldeNoSettings.SendBroadCast(i);
			}
		}
		else if(ValueString.equalsIgnoreCase("JTGO"))
		{
			String JSON=EldeNoSettings.GetCommandValue(CommandString,"JSON");
			Acc.TaksaListObject.ParceJSON(JSON.replaceAll("'", "\""));
			
			Intent i = new Intent("TCPMsg").putExtra("JTGO", Acc.AccountInnerKey);
			EldeNoSettings.SendBroadCast(i);
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug(CommandString);
		}
		else if(ValueString.equalsIgnoreCase("GPXR"))
		{
			String JSON=EldeNoSettings.GetCommandValue(CommandString,"JSON");
			Acc.GPXRateListObject.ParceJSON(JSON.replaceAll("'", "\""), Acc.AccountInnerKey);
		}
		else if(ValueString.equalsIgnoreCase("ADSG"))
		{
	        Intent i;
			String JSON=EldeNoSettings.GetCommandValue(CommandString,"JSON");
			synchronized (Acc.AdsListObject.Value) 
			{
				Acc.AdsListObject.Value.clear();
		        Acc.AdsListObject.ParceJSON(JSON.replaceAll("'", "\""), Acc.AccountInnerKey);
			}
			if(Acc.AdsListObject.Value.size()>0)
			{
				if(AOTAXI_ADS_ActivityClass.athis != null)
				{
			        i = new Intent("TCPMsg").putExtra("ShowAds", true);
				}
				else
					i = new Intent("ServiceAction").putExtra("ADSSTART", true);
				EldeNoSettings.SendBroadCast(i);
			}
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug(CommandString);
		}
		else if(ValueString.equalsIgnoreCase("ADSS"))
		{
	        Intent i;
			String JSON=EldeNoSettings.GetCommandValue(CommandString,"JSON");
	        Acc.AdsListObject.ParceJSON(JSON.replaceAll("'", "\""), Acc.AccountInnerKey);
			if(AOTAXI_ADS_ActivityClass.athis != null)
			{
		        i = new Intent("TCPMsg").putExtra("ShowAds", true);
			}
			else
				i = new Intent("ServiceAction").putExtra("ADSSTART", true);
			EldeNoSettings.SendBroadCast(i);
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug(CommandString);
		}
		else if(ValueString.equalsIgnoreCase("ALER"))
		{
	        Intent i = new Intent("ServiceAction").putExtra("ALER", Acc.AccountInnerKey);
	        i.putExtra("CS", EldeNoSettings.GetCommandValue(CommandString,"CS"));
	        i.putExtra("LAT", EldeNoSettings.GetCommandValue(CommandString,"LAT"));
	        i.putExtra("LON", EldeNoSettings.GetCommandValue(CommandString,"LON"));
	        EldeNoSettings.SendBroadCast(i);

    		Acc.AddMsg(0, Acc.AccountInnerKey, EldeNoSettings.GetStringRes(R.string.Attack)+": "+EldeNoSettings.GetCommandValue(CommandString,"CS"),"",false,true,false,0,0,0,1);
		}
		else if(ValueString.equalsIgnoreCase("PREV"))
		{
	        Intent i = new Intent("ELDENO_PREV").putExtra("ACC", Acc.AccountInnerKey);
	        i.putExtra("JSON", EldeNoSettings.GetCommandValue(CommandString,"JSON"));
	        EldeNoSettings.SendBroadCast(i);
		}
		else if(ValueString.equalsIgnoreCase("PASC"))
		{
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=======>PASC select driver by passenger");
			boolean isShowNewOrder=false;
			
	        if(EldeNoSettings.CurrentAccountZakaz==-1)
	        {
	        	isShowNewOrder=true;
	        }
	        else
	        {
	        	//если поддерживает несколько заказов
	        	if(Acc.LimitOrders>1) isShowNewOrder=true;
	        }
	        
	        if(isShowNewOrder && !EldeNoSettings.isExitState)
			{
		        Intent i = new Intent("ServiceAction").putExtra("PASC", Acc.AccountInnerKey);
		        String ADDRESS=EldeNoSettings.GetCommandValue(CommandString,"STREETFROM");
		        String HOUSEFROM=EldeNoSettings.GetCommandValue(CommandString,"HOUSEFROM");
		        if(HOUSEFROM.length()>0)
		        {
		        	// The house number is appended after a comma when present.
		        	ADDRESS+=","+HOUSEFROM;
		        }
		        i.putExtra("ADDRESS", ADDRESS);
		        
		        i.putExtra("CPK", EldeNoSettings.GetCommandValue(CommandString,"CPK"));
		        i.putExtra("CR", EldeNoSettings.GetCommandValue(CommandString,"CR"));
		        i.putExtra("RATE", EldeNoSettings.GetCommandValue(CommandString,"RATE"));
		        i.putExtra("LATF", EldeNoSettings.GetCommandValue(CommandString,"LATF"));
		        i.putExtra("LONF", EldeNoSettings.GetCommandValue(CommandString,"LONF"));
		        i.putExtra("WEBDCT", EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"WEBDCT")));
		        EldeNoSettings.SendBroadCast(i);
			}
			else
			{
				if(Acc.JAutoMsgPassOrder)
				{
			        Acc.AddMsg(0, Acc.AccountInnerKey, EldeNoSettings.GetStringRes(R.string.MsgPassNewOrder)+": "+EldeNoSettings.GetCommandValue(CommandString,"StreetFrom"),"",false,true,false,0,0,0,1);
				}
			}
		}
		else if(ValueString.equalsIgnoreCase("PHOT"))
		{
			if(!EldeNoSettings.isExitState)
			{
		        Intent i = new Intent("ServiceAction").putExtra("PHOT", Acc.AccountInnerKey);
		        i.putExtra("MSG", EldeNoSettings.GetCommandValue(CommandString,"MSG"));
		        i.putExtra("DATEPHOTOACCEPT", EldeNoSettings.GetCommandValue(CommandString,"DATEPHOTOACCEPT"));
		        i.putExtra("NPT", EldeNoSettings.GetCommandValue(CommandString,"NPT"));
		        EldeNoSettings.SendBroadCast(i);
			}
		}
		else if(ValueString.equalsIgnoreCase("CONF"))
		{
			Acc.CacheOrderStateSetSync(EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"MK")));
		}
		else if(ValueString.equalsIgnoreCase("SETT"))
		{
	        // A missing ORDERSTATE is sent as -1.
	        Intent i = new Intent("ServiceAction").putExtra("SetTimeToClient", Acc.AccountInnerKey);
	        i.putExtra("KEY", EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"ORDER")));
	        i.putExtra("ADDRESS", EldeNoSettings.GetCommandValue(CommandString,"ADDRESS"));
			String ORDERSTATE = EldeNoSettings.GetCommandValue(CommandString,"ORDERSTATE");
			if(ORDERSTATE.length()==0)
			{
				i.putExtra("ORDERSTATE", -1);
			}
			else
			{
				i.putExtra("ORDERSTATE", EldeNoSettings.StrToInt(ORDERSTATE));
			}
	        EldeNoSettings.SendBroadCast(i);
		}
		else if(ValueString.equalsIgnoreCase("PCOO"))
		{
	        Intent i = new Intent("ServiceAction").putExtra("PCOO", Acc.AccountInnerKey);
	        i.putExtra("OK", EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"OK")));
	        i.putExtra("LAT", EldeNoSettings.GetCommandValue(CommandString,"LAT"));
	        i.putExtra("LON", EldeNoSettings.GetCommandValue(CommandString,"LON"));
	        EldeNoSettings.SendBroadCast(i);
		}
		else if(ValueString.equalsIgnoreCase("OWAV"))
		{
	        if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=======>OWAV "+CommandString);
			Acc.AudioFileListObject.ENABLED=EldeNoSettings.StrToBool(EldeNoSettings.GetCommandValue(CommandString,"ENABLED"));
	        if(Acc.AudioFileListObject.ENABLED)
	        {
				String JSON=EldeNoSettings.GetCommandValue(CommandString,"JSON");
				synchronized (Acc.AudioFileListObject) 
				{
					boolean FL=Acc.AudioFileListObject.ParceJSON_FileList(JSON.replaceAll("'", "\""));
					boolean PL=Acc.AudioFileListObject.ParceJSON_PatternsList(JSON.replaceAll("'", "\""));
					if(FL && PL)
					{
						Acc.AudioFileListObject.isLoadList=true;
						Acc.AudioFileListObject.DownloadFiles();
					}
				}
	        }
		}
		else if(ValueString.equalsIgnoreCase("FLIG"))
		{
	        if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=======>FLIG "+CommandString);
			
		}
		else if(ValueString.equalsIgnoreCase("DMPM"))
		{
			String JSON=EldeNoSettings.GetCommandValue(CommandString,"JSON");
			Acc.DriverMessagePatternsObject.ParceJSON(JSON.replaceAll("'", "\""));
		}
		else if(ValueString.equalsIgnoreCase("DMSP"))
		{
			String JSON=EldeNoSettings.GetCommandValue(CommandString,"JSON");
			Acc.MobileScreenPatternsObject.ParceJSON(JSON.replaceAll("'", "\""));
			
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug(CommandString);
		}
		else if(ValueString.equalsIgnoreCase("ACTI"))
		{
			// Acknowledgment of a cached action, marked synced by its key MK.
			Acc.CacheActionsObject.CacheActionSetSync(EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"MK")), Acc.AccountInnerKey);
		}
		else if(ValueString.equalsIgnoreCase("LPHO"))
		{
			String JSON=EldeNoSettings.GetCommandValue(CommandString,"JSON");
			if(JSON.length()>0)
			{
				// The phone list object is created on first use, and only a non-empty JSON payload
				// replaces it and triggers the display broadcast.
				if(Acc.PhoneListObject==null) Acc.PhoneListObject=new TPhoneList();
				Acc.PhoneListObject.ParceJSON(JSON.replaceAll("'", "\""));
				
		        Intent i = new Intent("ServiceAction").putExtra("ShowDriverPhone", Acc.AccountInnerKey);
		        EldeNoSettings.SendBroadCast(i);
			}

			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug(CommandString);
		}
		else if(ValueString.equalsIgnoreCase("MPHO"))
		{
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug(CommandString);
		}
		else if(ValueString.equalsIgnoreCase("NPHO"))
		{
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug(CommandString);
		}
		else if(ValueString.equalsIgnoreCase("RADN"))
		{
			Acc.AddMsg(EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"KEY")),
					Acc.AccountInnerKey,"","",false,true,true,1,
					EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"DRIVER")),
					EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"CALLSIGN")),
					2
					);
		}
		else if(ValueString.equalsIgnoreCase("RADL"))
		{
			String JSON=EldeNoSettings.GetCommandValue(CommandString,"JSON");
			if(JSON.length()>0)
			{
				Acc.parceRadioGroupsList(JSON.replaceAll("'", "\""));
				
	            Intent i = new Intent("TCPMsg").putExtra("RADL", Acc.AccountInnerKey);
	            EldeNoSettings.SendBroadCast(i);
			}
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug(CommandString);
		}
		else if(ValueString.equalsIgnoreCase("RADO"))
		{
			int KEY=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"KEY"));
			int ONLINE=EldeNoSettings.StrToInt(EldeNoSettings.GetCommandValue(CommandString,"ONLINE"));
						
			// Key 0 is ignored; listeners are notified only when updateRadioGroupsList reports
			// true.
			if (KEY!=0 && Acc.updateRadioGroupsList(KEY, ONLINE))
			{
	            Intent i = new Intent("TCPMsg").putExtra("RADO", Acc.AccountInnerKey);
	            EldeNoSettings.SendBroadCast(i);				
			}
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug(CommandString);
		}
		else if(ValueString.equalsIgnoreCase("JTLI"))
		{
			String JSON=EldeNoSettings.GetCommandValue(CommandString,"JSON");
			if(JSON.length()>0)
			{
				Acc.parceTaksaInfoGroupsList(JSON.replaceAll("'", "\""));
				
	            Intent i = new Intent("TCPMsg").putExtra("JTLI", Acc.AccountInnerKey);
	            EldeNoSettings.SendBroadCast(i);
			}
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug(CommandString);
		}
		else if(ValueString.equalsIgnoreCase("SPCR"))
		{
			String JSON=EldeNoSettings.GetCommandValue(CommandString,"JSON");
			if(JSON.length()>0)
			{
				Acc.RouteGeometryPreCalc.ParceJSON(JSON.replaceAll("'", "\""));

	            Intent i = new Intent("TCPMsg").putExtra("SPCR", Acc.AccountInnerKey);
	            EldeNoSettings.SendBroadCast(i);
			}
			if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("=====>SPCR");
		}
		else if(ValueString.equalsIgnoreCase("-ERR"))
		{
    		Acc.AddMsg(0, Acc.AccountInnerKey, EldeNoSettings.GetCommandValue(CommandString,"ret"),"",false,true,false,0,0,0,1);
    		return false;
		}
		
		return true;
	}

	//Обновляем информацию формы MainActivity от текущих данных аккаунта
	public synchronized void UpdateViewCurrentZakaz(boolean isNewShow,boolean isNew)
	{   	
		// Asks the main activity to refresh the current order; isNewShow and isNew come from INFZ,
		// and nothing is sent while the activity does not exist.
		if(EldeNoSettings.isMainActivityExists())
		{
	        Intent i = new Intent("TCPMsg").putExtra("UpdateZakazState", isNewShow);
	        i.putExtra("isNew", isNew);
	        EldeNoSettings.SendBroadCast(i);
		}
	}
	
	//Обновление информации в списке активных аккаунтов
	private void UpdateViewAccounts()
	{
		// Sent after keep-alive replies, INFO, ZONE and queue updates so the account list shows
		// new values; skipped without the main activity.
		if(EldeNoSettings.isMainActivityExists())
		{
	        Intent i = new Intent("TCPMsg").putExtra("UpdateAccounts", true);
	        EldeNoSettings.SendBroadCast(i);
		}
	}

	//Обновление списка сообщений
	private void UpdateViewMessages()
	{
		// Message list refresh request, sent after INFO and only while the main activity exists.
		if(EldeNoSettings.isMainActivityExists())
		{
			Intent i = new Intent("TCPMsg").putExtra("UpdateMessages", 0);
	        EldeNoSettings.SendBroadCast(i);
		}
	}
}
