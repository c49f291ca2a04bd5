/*
 * A thread that writes queued strings to an OutputStream in the order they were queued, each
 * followed by CR LF. The constructor starts the thread, send() appends and wakes it, and
 * StopThread() drops pending messages and ends the loop.
 */
package eldeno.noorex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class Sender extends Thread 
{
	public OutputStream os;
    Vector MsgList = null;
    boolean isWhile = true;
    
    
    public Sender(OutputStream os)
    {
      this.os = os;
      this.MsgList = new Vector();
      this.start();	
    }    
	
	public synchronized void send(String msg)
	{
		MsgList.add(msg);	
        this.notify();		
	}
	
	public synchronized void run()
	{   
        while(isWhile)
        {
        	if(MsgList.size()==0){
				try {
					// run() holds the lock except inside wait(), so send() and StopThread() get in
					// only while the writer is waiting.
					wait();
				} catch (InterruptedException e) {
					isWhile=false;
				}
			}
			String message = null;
			if(MsgList.size()>0)
				message = (String) MsgList.firstElement();
			// Waking on an empty queue, as StopThread causes, yields null and ends the thread.
			if(message==null)break;	
        	
            try {
            	String messageFull=message+"\r\n";
            	os.write(messageFull.getBytes());
    			os.flush();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			
			MsgList.removeElement(message);
        }
    }
	
	public synchronized void StopThread()
	{
		MsgList.clear();
		isWhile = false;
		this.notify();
		System.out.println("StopThreadSender");
	}    	
}
