/*
 * Runs a background thread that writes queued strings to an OutputStream, each followed by CR LF,
 * in the order send was called. send and stopThread wake the thread through the object's monitor.
 * run holds that monitor except while waiting, so send blocks while a write is in progress.
 */
package eldeno.noorex.services;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class ServerConnectionSenderThread extends Thread {
    public OutputStream os;
    Vector msgList = null;
    boolean isWhile = true;

    public ServerConnectionSenderThread(OutputStream os) {
        this.os = os;
        msgList = new Vector();
        // The thread starts in the constructor, so the object is working as soon as it exists.
        start();
    }

    public synchronized void send(String msg) {
        msgList.add(msg);
        notify();
    }

    public synchronized void run() {
        while (isWhile) {
            if (msgList.size() == 0)
                try {
                    wait();
                } catch (InterruptedException e) {
                    isWhile = false;
                }

            String cMsg = null;
            // An empty queue after waking ends the loop; stopThread clears the queue for exactly
            // this reason.
            if (msgList.size() > 0)
                cMsg = (String) (msgList.firstElement());

            if (cMsg != null) {
                try {
                    String line = cMsg + "\r\n";
                    os.write(line.getBytes());
                    os.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                msgList.removeElement(cMsg);
            } else
                break;
        }
    }

    public synchronized void stopThread() {
        msgList.clear();
        isWhile = false;
        notify();
        System.out.println("StopThreadSender");
    }
}
