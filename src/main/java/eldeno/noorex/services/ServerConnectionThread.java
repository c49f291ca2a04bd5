/*
 * Keeps one driver account connected to its dispatch server over TCP and turns each
 * newline-terminated reply into account state, local broadcasts and follow-up requests. start
 * hands run to a new thread. run resolves the address, connects and sends an AUTH line through a
 * ServerConnectionSenderThread. It then reads bytes up to each newline and passes every line to
 * parceString, which dispatches on the first four characters. A failure tears the connection down,
 * moves to the next server in the account's list and retries after a ten-second pause. isStop, the
 * streams and senderService are shared between that thread and callers of sendTCPString,
 * stopThread and TCPSocketStop.
 */
package eldeno.noorex.services;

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
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.activities.AdsListActivity;
import eldeno.noorex.activities.EnterCardActivity;
import eldeno.noorex.entities.OrderStateList;
import eldeno.noorex.entities.PhoneList;
import eldeno.noorex.entities.ServerList;
import eldeno.noorex.events.EventType;
import eldeno.noorex.models.GpxCalcType;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

/**
 * Each instance serves the single DriverAccount given to its constructor. It implements Runnable
 * so that start can run it on a fresh Thread, and every reply handler below writes into that one
 * account's fields.
 */
public class ServerConnectionThread implements Runnable {
    /**
     * Socket of the current attempt. The connect loop replaces it with a new Socket on every pass.
     * stopThread and TCPSocketStop set it to null after closing it, so null here means no
     * connection is held.
     */
    private Socket tcpsocket = null;
    /**
     * Resolved address and port passed to connect. It is kept between attempts and rebuilt only by
     * changeServerAddress or, while it is null, by the connect loop itself. changeServerAddress
     * sets it to null when the next host cannot be resolved, which makes the next pass resolve
     * serverAddressString again.
     */
    private SocketAddress serverAddress;
    /**
     * Host name of the server currently targeted. The constructor sets it, and changeServerAddress
     * overwrites it each time it moves to another list entry, so after a failure it may no longer
     * match the value first passed in.
     */
    private String serverAddressString = "";
    /**
     * The initial 4990 is always replaced by the constructor argument. Like the host name, it
     * follows the list entry chosen by changeServerAddress.
     */
    private int serverPort = 4990;
    /**
     * Set by stopThread and TCPSocketStop. The reading loop checks it after each line, and the
     * catch blocks check it, where true means the failure belongs to a deliberate stop, so no
     * server rotation follows. The connect loop resets it to false on every pass, so on its own it
     * ends only the current connection, not the thread.
     */
    private boolean isStop = false;

    /**
     * Streams of the connected socket. os is handed to the sender thread, and is is read one byte
     * at a time by run. TCPSocketStop closes both and sets them to null.
     */
    private InputStream is;
    private OutputStream os;
    /**
     * Created anew for each successful connection and stopped and nulled by TCPSocketStop.
     * sendTCPString uses its presence as the test for whether a connection can take commands.
     */
    private ServerConnectionSenderThread senderService;

    Thread t = null;

    /**
     * Account whose login data goes into AUTH and whose fields every reply handler fills. It also
     * holds the server list that changeServerAddress rotates through and the flags that decide
     * which requests follow a reply.
     */
    private DriverAccount Acc = null;

    /**
     * Only stores the arguments. No name resolution or connection happens until start runs run on
     * a new thread.
     */
    public ServerConnectionThread(DriverAccount acc, String serverAddress, int port) {
        Acc = acc;
        serverAddressString = serverAddress;
        serverPort = port;
    }

    /**
     * Hands a command line to the sender of the current connection. It returns false, and sends
     * nothing, before the first connection is made and after TCPSocketStop has dropped the sender.
     * A true result means only that send was called.
     */
    public boolean sendTCPString(String cmd) {
        if (senderService != null) {
            senderService.send(cmd);
            return true;
        }
        return false;
    }

    /**
     * Starts run on a new Thread. Any previously started thread is interrupted and then forgotten,
     * not joined. In run, an interrupt makes the next ten-second pause throw, which ends that
     * thread's loop after its current connection fails.
     */
    public void start() {
        // The interrupt does not wake a read that is blocked on the socket. It only takes effect
        // at the old thread's next pause.
        if (t != null) {
            t.interrupt();
            t = null;
        }

        t = new Thread(this);
        t.start();
    }

    /**
     * Stops the connection from another thread. Setting isStop first makes the catch blocks in run
     * skip server rotation. Closing the socket makes the blocked read in run fail, and the
     * interrupt makes the pause that follows throw, which ends the loop. The socket is left alone
     * when no thread was started.
     */
    public void stopThread() {
        isStop = true;
        if (t != null) {
            t.interrupt();
            // The socket is closed here rather than only interrupting, because a blocking socket
            // read ignores interrupts. The IOException that read then throws carries run out of
            // its reading loop.
            if (tcpsocket != null) {
                try {
                    tcpsocket.close();
                    tcpsocket = null;
                } catch (IOException e) {
                    LogUtils.log("tcpsocket.close error " + e.getMessage());
                }
            }
            // The thread reference is dropped, so a second stopThread call only sets isStop and
            // logs.
            t = null;
        }

        LogUtils.log("StopThreadSender " + Acc.AccountName);
    }

    /**
     * Thread body. It prepares the address once and then loops over connection attempts. Each pass
     * creates a socket, connects, sends AUTH and reads lines until end of stream, a stop or an
     * exception. A pass that ends through a stop, end of stream or a caught exception broadcasts
     * State_Socket_Error with the exception text (empty when nothing was thrown), optionally plays
     * SndError, and sleeps ten seconds before the next pass.
     */
    @Override
    public void run() {

        // The server list is refreshed once per thread, before any connection is attempted.
        // ClearUnfreshValue runs only when getServerList returns true.
        if (Acc.ServerList.getServerList(Acc.SERVERS_UPDATE_URL))
            Acc.ServerList.ClearUnfreshValue();

        // Resolution errors here do not stop the thread, except a SecurityException. An unknown
        // host or an invalid port adds an alert message and calls changeServerAddress, and the
        // connect loop still runs. It resolves again at its start if serverAddress is still null.
        try {
            InetAddress serverAddr = null;
            try {
                // getByName throws UnknownHostException for a name it cannot resolve. That
                // exception is caught by the outer block, because the inner block handles only
                // SecurityException.
                serverAddr = InetAddress.getByName(serverAddressString);
            } catch (SecurityException e) {
                // A SecurityException is treated as fatal. The message is added and run returns
                // before the connect loop, so this thread ends with no retry and no error
                // broadcast.
                Acc.addMsgToList(0, Acc.accountInnerKey, "SecurityException: Permission denied (missing INTERNET permission?)",
                        "", false, true, false, 0, 0, 0, 1);
                return;
            }

            try {
                // InetSocketAddress rejects a port outside 0 to 65535 with
                // IllegalArgumentException. A port of 70000, for example, shows the port alert and
                // switches to the next list entry.
                serverAddress = new InetSocketAddress(serverAddr, serverPort);
            } catch (IllegalArgumentException e) {
                Acc.addMsgToList(0, Acc.accountInnerKey, LocalSettings.getStringRes(R.string.AlertErrorServerPort),
                        "", false, true, false, 0, 0, 0, 1);

                e.printStackTrace();
                changeServerAddress();
            }

        } catch (java.net.UnknownHostException e) {
            // The alert names the host that failed. changeServerAddress then moves on only when
            // the list has at least two entries; otherwise serverAddress stays null and the loop
            // resolves the same name again.
            Acc.addMsgToList(0, Acc.accountInnerKey, LocalSettings.getStringRes(R.string.AlertErrorServerAddress) +
                            " " + serverAddressString,
                    "", false, true, false, 0, 0, 0, 1);

            e.printStackTrace();

            changeServerAddress();

        }

        // isConnect turns false only through an interrupted pause, or through the Acc check or
        // IndexOutOfBoundsException handling further down. A stop signalled by isStop alone ends
        // the current connection, but the loop comes back after the pause.
        boolean isConnect = true;
        while (isConnect) {
            // Reset on each pass so that a stop left over from the previous connection does not
            // end the new one right after its first line.
            isStop = false;
            // Authentication is cleared before connecting. Only an AUTH reply with ret OK sets it
            // true again, in parceString.
            Acc.isAuth = false;
            String error = "";

            try {
                // A socket left over from the previous pass is closed quietly. A close error is
                // ignored because a new Socket replaces the old one on the next line anyway.
                if (tcpsocket != null) {
                    try {
                        tcpsocket.close();
                        tcpsocket = null;
                    } catch (IOException e) {
                    }
                }

                // A new unconnected Socket is made for every attempt, since a Java socket that has
                // been closed cannot connect again.
                tcpsocket = new Socket();

                // The UI learns of the attempt through a broadcast keyed by accountInnerKey, with
                // SocketState set to connecting and an empty error text. Acc.SocketState carries
                // the same value on the account.
                Intent newIntent = new Intent(MessageServiceAction.ACTIVITY.name())
                        .putExtra("UpdateSocketState", Acc.accountInnerKey);
                newIntent.putExtra("SocketState", LocalSettings.State_Socket_Connecting);
                newIntent.putExtra("SocketError", "");
                LocalMessageService.sendBroadCast(newIntent);
                Acc.SocketState = LocalSettings.State_Socket_Connecting;

                // Options are set before connect. TCP_NODELAY turns off Nagle's algorithm, so the
                // short command lines leave at once instead of being held back for merging.
                tcpsocket.setKeepAlive(Acc.TCPKeepAlive);
                tcpsocket.setTcpNoDelay(true);
                // Rebuilds the address when an earlier resolution failed. An UnknownHostException
                // here is an IOException, so it lands in that catch and rotates to the next
                // server.
                if (serverAddress == null)
                    serverAddress = new InetSocketAddress(InetAddress.getByName(serverAddressString), serverPort);
                // TCPConnectionTimeOut is given in seconds: 15 becomes 15000 ms. A value of 0 lets
                // connect wait without limit, and when the timeout expires, connect throws
                // SocketTimeoutException.
                tcpsocket.connect(serverAddress, Acc.TCPConnectionTimeOut * 1000);

                // This second broadcast is sent only after connect has returned, so the UI moves
                // from connecting to connected only for an established TCP link, before AUTH is
                // answered.
                newIntent = new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateSocketState", Acc.accountInnerKey);
                newIntent.putExtra("SocketState", LocalSettings.State_Socket_Connect);
                newIntent.putExtra("SocketError", "");
                LocalMessageService.sendBroadCast(newIntent);
                Acc.SocketState = LocalSettings.State_Socket_Connect;

                // Records the host that just accepted the connection. It is set only after a
                // successful connect, so failed attempts never overwrite it.
                Acc.SERVER_LAST_ACTIVE = serverAddressString;

                is = tcpsocket.getInputStream();
                os = tcpsocket.getOutputStream();

                // From here on the sender writes to os. sendTCPString and every request in
                // parceString go through it.
                senderService = new ServerConnectionSenderThread(ServerConnectionThread.this.os);

                // JUNIACC is "1" when the account's JisUniAcc flag is true and "0" otherwise. The
                // flag is last set by an INFO reply, so a reconnect reports the value from the
                // previous session.
                String JUniAccStr = "0";
                if (Acc.JisUniAcc)
                    JUniAccStr = "1";

                // The device model is the manufacturer and model joined by one space, and the OS
                // version is the Android release string from Build.VERSION.
                String DeviceModel = Build.MANUFACTURER + " " + Build.MODEL;
                String DeviceOSVersion = Build.VERSION.RELEASE;

                // AUTH is the first line sent on every connection. The server's AUTH reply is what
                // sets isAuth and starts the synchronisation requests in parceString. Each value
                // sits between double quotes after its key, and ClientType is always the fixed
                // literal shown.
                senderService.send("AUTH JLogin=\"" + Acc.Login + "\" JPassword=\"" + Acc.Password + "\" Version=\"" + LocalSettings.VersionClientDisplay +
                        "\" ClientType=\"5\" VersionProtocol=\"" + LocalSettings.VersionClientProtocol + "\" " +
                        "JUNIACC=\"" + JUniAccStr + "\"" +
                        " DEVICEID=\"" + LocalSettings.android_id + "\"" +
                        " DEVICEMODEL=\"" + DeviceModel + "\"" +
                        " DEVICEOSVERSION=\"" + DeviceOSVersion + "\""
                );

                // Reads one line per iteration until end of stream or a stop. The byte loop below
                // blocks in read, so only new data, end of stream or a closed socket moves it on.
                while (true) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    int readInt;
                    // Bytes are collected until a newline or end of stream, and the newline itself
                    // is dropped. Decoding waits until the whole line is buffered, so multi-byte
                    // UTF-8 characters are never split, and their bytes never contain the newline
                    // byte.
                    while (true) {
                        readInt = is.read();
                        if (readInt != -1 && readInt != (int) '\n') {
                            byteArrayOutputStream.write(readInt);
                        } else {
                            break;
                        }
                    }

                    String s;

                    try {
                        // UTF-8 is a charset every Java platform must support, so the fallback to
                        // the platform default charset does not run in practice.
                        s = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        s = byteArrayOutputStream.toString();
                    }

                    // Text read before end of stream is parsed too, so a last line without a
                    // newline still reaches parceString. When end of stream arrives with no bytes,
                    // the empty string is handled there as a NOOP.
                    parceString(s);

                    // End of stream means the server closed its side. TCPSocketStop releases the
                    // sender, streams and socket and sets isStop. Because no exception is thrown
                    // on this path, the pass ends with an empty error text and no rotation, and
                    // the same server is tried again after the pause.
                    if (readInt == -1) {
                        LogUtils.log("Alarm! Could not read from socket!");
                        TCPSocketStop();
                        break;
                    }

                    // Closing a ByteArrayOutputStream has no effect, and a new buffer is created
                    // for each line anyway.
                    byteArrayOutputStream.close();

                    // isStop is checked only between lines. A stop set while read is blocked is
                    // noticed only when another line arrives, or when a socket close makes read
                    // throw.
                    if (isStop) {
                        LogUtils.log("Stopped server socket normally");
                        TCPSocketStop();
                        break;
                    }
                }
            } catch (IllegalArgumentException e) {
                // All four catch blocks handle failures the same way. They keep the message for
                // the error broadcast and, unless a deliberate stop caused the failure, tear down
                // the connection and move to the next server. IllegalArgumentException and
                // SocketTimeoutException are caught separately but get identical handling.
                e.printStackTrace();
                error = e.getLocalizedMessage();
                // When isStop is already set, the failure is treated as part of a stop. The server
                // list position stays where it is, and TCPSocketStop is not called again from
                // here.
                if (!isStop) {
                    TCPSocketStop();
                    changeServerAddress();
                }
            } catch (java.net.SocketTimeoutException e) {
                e.printStackTrace();
                // A connect that exceeds TCPConnectionTimeOut ends up here. No read timeout is set
                // on the socket, so this is the only source of SocketTimeoutException in this
                // class.
                error = e.getLocalizedMessage();
                if (!isStop) {
                    TCPSocketStop();
                    changeServerAddress();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // IOException covers refused connections, resets, unresolvable hosts at the
                // connect step, and the read failure caused by a stop that closes the socket.
                error = e.getLocalizedMessage();
                if (!isStop) {
                    TCPSocketStop();
                    changeServerAddress();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any other exception, including one thrown by a reply handler inside parceString,
                // ends the connection in the same way. A reply that makes a handler throw
                // therefore causes a reconnect to the next server.
                error = e.getLocalizedMessage();
                if (!isStop) {
                    TCPSocketStop();
                    changeServerAddress();
                }
            }
            // Reached after each pass that ends through a stop, end of stream or a caught
            // exception. error is empty unless a catch block filled it.
            Acc.isAuth = false;
            Intent newIntent = new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateSocketState", Acc.accountInnerKey);
            newIntent.putExtra("SocketState", LocalSettings.State_Socket_Error);
            newIntent.putExtra("SocketError", error);
            LocalMessageService.sendBroadCast(newIntent);

            // The error sound is requested only when connection sounds are enabled. Vibration and
            // the flashlight are explicitly switched off for it.
            if (LocalSettings.isSoundEnabledConnect) {
                Intent intent = new Intent(MessageServiceAction.SERVICE.name()).putExtra("SoundName", "SndError");
                intent.putExtra("isVibro", false);
                intent.putExtra("isFlashLight", false);
                LocalMessageService.sendBroadCast(intent);
            }

            try {
                if (Acc != null) {
                    // Acc.SocketState is set to match the error broadcast above, so both show the
                    // same state between attempts.
                    Acc.SocketState = LocalSettings.State_Socket_Error;
                } else
                    isConnect = false;
            } catch (IndexOutOfBoundsException e) {
                isConnect = false;
            }

            // A fixed pause of 10 * 1000 ms separates attempts, with no growing delay between
            // repeated failures.
            if (isConnect) {
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    isConnect = false;//если нужно остановить нит
                    // Reached when the thread was interrupted, whether by stopThread, by start on
                    // a newer thread or by anyone else. The connection is released before the loop
                    // ends.
                    TCPSocketStop();
                }
            }
        }//while
    }


    /**
     * Moves to the next entry of the account's server list, wrapping around at the end, and
     * resolves it into serverAddress. With zero or one entry nothing changes, so the same host is
     * retried. For example, with 3 entries, position 2 becomes 0 and position 0 becomes 1. The new
     * position is stored back in the list, so other code reading Acc.ServerList sees the switch.
     */
    private void changeServerAddress() {
        if (Acc.ServerList.Value.size() <= 1)
            return;

        int position = Acc.ServerList.position;

        if (Acc.ServerList.position == Acc.ServerList.Value.size() - 1)
            position = 0;
        else
            position++;

        // serverAddressString and serverPort follow the chosen entry. A serverAddress set to null
        // below is rebuilt from them by the connect loop.
        ServerList.TServer TServer = Acc.ServerList.Value.get(position);
        serverAddressString = TServer.Address;
        serverPort = TServer.Port;
        Acc.ServerList.position = position;

        InetAddress serverAddr = null;
        try {
            serverAddr = InetAddress.getByName(serverAddressString);
        } catch (java.net.UnknownHostException e) {
            Acc.addMsgToList(0, Acc.accountInnerKey, LocalSettings.getStringRes(R.string.AlertErrorServerAddress) +
                            " " + serverAddressString,
                    "", false, true, false, 0, 0, 0, 1);

            e.printStackTrace();
            // On a resolution failure serverAddress becomes null. The next pass of the connect
            // loop resolves the same name again, fails with UnknownHostException and calls back
            // into this method, which moves one entry further.
            serverAddress = null;
            return;
        }

        try {
            serverAddress = new InetSocketAddress(serverAddr, serverPort);
        } catch (IllegalArgumentException e) {
            // The port alert is shown before moving on, so each list entry with a port outside 0
            // to 65535 adds its own message.
            Acc.addMsgToList(0, Acc.accountInnerKey, LocalSettings.getStringRes(R.string.AlertErrorServerPort),
                    "", false, true, false, 0, 0, 0, 1);

            e.printStackTrace();
            changeServerAddress();//рекурсия. меняет сервер на следующий.
        }
    }

    /**
     * Tears down the current connection. It clears isAuth, sets isStop so the reading loop and
     * catch blocks treat the end as deliberate, and stops the sender before its output stream is
     * closed. It then closes input, output and socket in that order. References that were closed
     * are set to null, so a repeated call finds nothing left to close and only logs. run calls it
     * on end of stream, on a stop between lines, on errors and on interrupt.
     */
    public void TCPSocketStop() {
        Acc.isAuth = false;

        isStop = true;

        try {
            // The sender is stopped first, before os is closed below.
            if (senderService != null) {
                senderService.stopThread();
                senderService = null;
            }

            if (is != null) {
                is.close();
                is = null;
            }
            if (os != null) {
                os.close();
                os = null;
            }
            if (tcpsocket != null) {
                tcpsocket.close();
                tcpsocket = null;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtils.log("TCPSocketStop");
    }


    /**
     * Dispatches one reply line by its first four characters, compared without regard to case,
     * through a chain of else-if branches. Each branch reads its values with
     * AccountsManager.getCommandValue and then writes them into Acc, sends broadcasts or queues
     * follow-up requests through sendTCPString. A prefix that matches no branch is ignored. It
     * runs on the connection thread, one line at a time, in arrival order.
     */
    private void parceString(String str) {
        // A line shorter than four characters makes substring throw, and sub keeps its default. An
        // empty line, or a short one such as "OK", is therefore treated as a NOOP reply and resets
        // NOOPINTERVAL_SEC_IN.
        String sub = "NOOP";
        try {
            sub = str.substring(0, 4);
        } catch (Exception e) {
        }

        // Keepalive reply. A round-trip time is measured only while a keyed NOOP is outstanding
        // (NOOP_LAST_KEY is not 0) and this reply echoes that key in K. With NOOP_LAST_KEY_TIME at
        // 5,000,000,000 ns and nanoTime at 5,180,000,000 ns, NOOP_LAST_PING becomes 180 ms.
        if (sub.equalsIgnoreCase("NOOP")) {
            if (Acc.NOOP_LAST_KEY != 0) {
                int Key = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "K"));
                if (Key == Acc.NOOP_LAST_KEY) {
                    Acc.NOOP_LAST_PING = (int) ((System.nanoTime() - Acc.NOOP_LAST_KEY_TIME) / 1000000);
                    UpdateViewAccounts();
                }
            }

            // Every NOOP resets this counter, whether or not its key matched.
            Acc.NOOPINTERVAL_SEC_IN = 0;

        } else

        if (sub.equalsIgnoreCase("AUTH")) {
            // ret OK marks the session as authenticated. Data queued while offline is then sent
            // before zone data is requested.
            if (AccountsManager.getCommandValue(str, "ret").equalsIgnoreCase("OK")) {
                Acc.ServerVersion = AccountsManager.getCommandValue(str, "SERVERVERSION");
                Acc.isAuth = true;
                //обновить статус GPD

                LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.SERVICE.name()).putExtra("GPSD", Acc.accountInnerKey));

                //send gpx cache
                Acc.GPXSendSync();

                // The int returned by sendOrderStateCache is kept in cacheOStateCount and decides
                // below whether a full reload is requested.
                int cacheOStateCount = Acc.sendOrderStateCache();
                Acc.sendCacheActions();

                //send gps coords
                Acc.sendGPS(LocalSettings.LocationCur);

                // After this account's first zone load, a reconnect with a cacheOStateCount of 0
                // or less only asks for the current order (INFZ). Otherwise ZONE is requested, and
                // its reply starts the chain of INFO, TTCG, INFZ and the other requests. A
                // positive count therefore forces the full reload.
                if (Acc.isZoneLoad && cacheOStateCount <= 0)
                    sendTCPString("INFZ");
                else
                    sendTCPString("ZONE");

                // Ads are requested at most once per account object, even across reconnects,
                // because nothing in this class sets isADSsend back to false.
                if (!Acc.isADSsend) {
                    AccountsManager.SendRequestAds();
                    Acc.isADSsend = true;
                }


                // The AUTH broadcast is sent after the requests above are queued, so the activity
                // is told once synchronisation has begun.
                LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("AUTH", Acc.accountInnerKey));
                LogUtils.log(str);

            } else {
                // A refused AUTH shows the server's ret text as a message. isAuth stays false, and
                // the connection is not closed here.
                Acc.addMsg(0, Acc.accountInnerKey, AccountsManager.getCommandValue(str, "ret"), "", false, true, false, 0, 0, 0, 1);

                // A refusal may carry an update offer. When both the download address and the
                // server's APK version are present and that version differs from
                // VersionClientDisplay, UpdateApk is broadcast. Any difference counts, whether the
                // server's version is older or newer.
                String JServerURLStr = AccountsManager.getCommandValue(str, "JServerURLStr");

                String JSAPKVER = AccountsManager.getCommandValue(str, "JSAPKVER");
                if (JServerURLStr.length() > 0 && JSAPKVER.length() > 0)
                    if (!LocalSettings.VersionClientDisplay.equals(JSAPKVER)) {
                        Intent intent = new Intent(MessageServiceAction.SERVICE.name()).putExtra("UpdateApk", JServerURLStr);
                        intent.putExtra("ApkVer", JSAPKVER);
                        LocalMessageService.sendBroadCast(intent);
                    }

            }

        } else
            //INFO =================================
            if (sub.equalsIgnoreCase("INFO")) {

                // isUpdateSettings collects every change that needs the settings saved. It becomes
                // true when the update URL changes, the password-property flag or value changes,
                // the APK download address changes, or addServer reports a new reserve server. All
                // of these end in a single SaveSettings broadcast.
                boolean isUpdateSettings = false;
                String JUURL = AccountsManager.getCommandValue(str, "JUURL");
                // An empty JUURL keeps the current update URL, and an equal one causes no save.
                if (JUURL.length() > 0)
                    if (!Acc.SERVERS_UPDATE_URL.equals(JUURL)) {
                        Acc.SERVERS_UPDATE_URL = JUURL;
                        isUpdateSettings = true;
                    }

                String STIME = AccountsManager.getCommandValue(str, "STIME");
                // ServerTimeDiff is device time minus server time, in ms. A device running 90 s
                // ahead gives +90000. INFZ adds this value to server-side times such as PREDV to
                // convert them to device time.
                if (STIME.length() > 0) {
                    Acc.ServerTimeDiff = System.currentTimeMillis() - TypeUtils.dateTimeStringToLong(STIME);
                }

                // Most INFO values below are overwritten unconditionally. A key missing from the
                // reply therefore stores whatever getCommandValue and the TypeUtils converters
                // return for it. Only the values guarded by a length check keep their previous
                // value.
                Acc.PHONEFD = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "PHONEFD"));
                Acc.PHONEID = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "PHONEID"));
                Acc.PHONEIP = AccountsManager.getCommandValue(str, "PHONEIP");
                Acc.PHONEFP = AccountsManager.getCommandValue(str, "PHONEFP");

                Acc.DriverPhotoKey = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "PHK"));
                Acc.PROMOCODE = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "PROMO"));
                Acc.FA = AccountsManager.getCommandValue(str, "FA");
                Acc.IM = AccountsManager.getCommandValue(str, "IM");
                Acc.OT = AccountsManager.getCommandValue(str, "OT");
                Acc.BanReason = AccountsManager.getCommandValue(str, "BanReason");
                Acc.v_date_end = AccountsManager.getCommandValue(str, "v_date_end");
                Acc.GOV_NUMBER = AccountsManager.getCommandValue(str, "GOV_NUMBER");
                Acc.CALLSIGN = AccountsManager.getCommandValue(str, "CALLSIGN");
                Acc.balance = AccountsManager.getCommandValue(str, "balance");
                Acc.WhereDriverZoneNumber = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "WhereDriverZoneNumber"));
                Acc.WhereDriverZoneName = AccountsManager.getCommandValue(str, "WhereDriverZoneName");
                Acc.JFreeZakaz = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "JFreeZakaz"));
                Acc.JCloseOtkaz = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JCloseOtkaz"));
                Acc.JShowCar = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JShowCar"));
                Acc.JSendMsg = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JSendMsg"));
                Acc.JShowPrevZakaz = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JShowPrevZakaz"));
                Acc.JSetPlace = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JSetPlace"));
                Acc.JOtkazOtZakaza = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JOtkazOtZakaza"));
                Acc.JShowHourZakaz = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JShowHourZakaz"));
                Acc.JCheckAcceptZakaz = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JCheckAcceptZakaz"));
                Acc.JShowPredvList = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JShowPredvList"));
                Acc.JShowNewToAll = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JShowNewToAll"));
                Acc.JShowKmZakaz = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JShowKmZakaz"));
                Acc.isOrderCreate = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "isOC"));
                Acc.NationalCurrency = AccountsManager.getCommandValue(str, "NatCur");
                Acc.JDispPhone = AccountsManager.getCommandValue(str, "JDispPhone");

                // JisUniAcc also supplies the JUNIACC value of the next AUTH. While it is true,
                // every INFO reply calls refreshTCPThreads, not only the first one.
                Acc.JisUniAcc = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JisUniAcc"));
                if (Acc.JisUniAcc)
                    AccountsManager.refreshTCPThreads();
                Acc.isUniAccLocal = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "UACL"));
                Acc.JAutoMsgPassOrder = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JAutoMsgPassOrder"));
                Acc.isMakePhoto = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "ISMP"));
                Acc.JShowCarsCount = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JSCC"));
                Acc.JSendPhoneRobot = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JSPR"));
                Acc.isRobotDriverToOperator = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "RDTO"));
                Acc.JShowEnterPIN = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JSEP"));
                Acc.LimitOrders = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "JSLO"));
                Acc.TaksaGroupCount = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "JTGO"));
                Acc.TAKSA_GROUP = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "TAKSA_GROUP"));
                Acc.OrderCreateGetTo = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JCGT"));
                Acc.JFreeOrdersListUpdateInterval = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "FOLUI"));
                Acc.isChangePhoneNumber = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JCPN"));
                Acc.SUBSCRIPTION_DATE_END = AccountsManager.getCommandValue(str, "JTSE");

                // The free-orders refresh interval can only be raised here, never lowered. A local
                // 10 with a server 30 gives 30, and a server 5 leaves 10.
                if (LocalSettings.Order_INTERVAL < Acc.JFreeOrdersListUpdateInterval)
                    LocalSettings.Order_INTERVAL = Acc.JFreeOrdersListUpdateInterval;

                //autogps
                String JisGPSManualSet = AccountsManager.getCommandValue(str, "JisGPSManualSet");
                // JisGPSManualSet is applied only when present, so a reply without the key keeps
                // the old value.
                if (JisGPSManualSet.length() > 0)
                    Acc.JisGPSManualSet = TypeUtils.strToBool(JisGPSManualSet);
                //Ver
                String ServerVersion = AccountsManager.getCommandValue(str, "Ver");
                // Ver replaces the version stored by AUTH. The next ZONE reply compares that value
                // with 1.7.0.0.
                if (!ServerVersion.equals(Acc.ServerVersion))
                    Acc.ServerVersion = ServerVersion;

                //JSaveGPSPeriod
                Acc.JSaveGPSPeriod = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "JSaveGPSPeriod"));
                // GPSMinSendInterval follows the same rule: it grows to JSaveGPSPeriod when that
                // is larger, but never shrinks here.
                if (LocalSettings.GPSMinSendInterval < Acc.JSaveGPSPeriod)
                    LocalSettings.GPSMinSendInterval = Acc.JSaveGPSPeriod;

                Acc.JGPSisFilterEnabled = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JGPSisFilterEnabled"));
                Acc.JGPSMaxSpeed = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "JGPSMaxSpeed"));
                Acc.JGPSMinSpeed = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "JGPSMinSpeed"));
                Acc.JGPSMaxMeters = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "JGPSMaxMeters"));

                Acc.JShowTaximeterStart = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JSTSTART"));
                Acc.JShowTaximeterStop = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JSTSTOP"));

                Acc.isShowGPSUnavailable = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JGPSMOCK"));

                String JEnterPrice = AccountsManager.getCommandValue(str, "JEnterPrice");
                // JEnterPrice is turned into a flag. Any positive number gives true, and 0 or a
                // negative number gives false. When the key is absent, the old flag stays.
                if (JEnterPrice.length() > 0) {
                    int TaxiOrderEnterPrice = TypeUtils.strToInt(JEnterPrice);
                    if (TaxiOrderEnterPrice > 0)
                        Acc.JEnterPrice = true;
                    else
                        Acc.JEnterPrice = false;
                }
                Acc.JShowBalance = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JShowBalance"));
                Acc.JShowRating = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JShowRating"));
                String JSQN = AccountsManager.getCommandValue(str, "JSQN");
                // The queue-number flag changes only when JSQN is present.
                if (JSQN.length() > 0)
                    Acc.JShowQueueNum = TypeUtils.strToBool(JSQN);
                Acc.JSetFree = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JSetFree"));

                Acc.isRadioMessageToOperator = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "RAMO"));

                Acc.isRadioMessageToDriver = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "RAMD"));

                String RAJS = AccountsManager.getCommandValue(str, "RAJS");
                // RAJS arrives with single quotes, and each one is replaced by a double quote so
                // the rate list receives standard JSON. Most JSON payloads in this method go
                // through the same replacement.
                RAJS = RAJS.replaceAll("'", "\"");
                Acc.RateListObject.parceJSON(RAJS);

                // The previous flag and password are kept to detect changes. When JUsePwdProp is
                // false, the stored JPwdProp is left as it was, so switching the option off does
                // not erase it. A changed flag, or a password that differs ignoring case, triggers
                // a settings save.
                boolean prevByUsePwdProp = Acc.JUsePwdProp;
                Acc.JUsePwdProp = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "JUsePwdProp"));
                String PrevJPwdProp = Acc.JPwdProp;
                if (Acc.JUsePwdProp)
                    Acc.JPwdProp = AccountsManager.getCommandValue(str, "JPwdProp");

                if (prevByUsePwdProp != Acc.JUsePwdProp)
                    isUpdateSettings = true;

                if (!PrevJPwdProp.equalsIgnoreCase(Acc.JPwdProp))
                    isUpdateSettings = true;

                Acc.JPortPhotoServer = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "JPPS")); //port photoserver

                Acc.showOtherDriverOnMap = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "SDOM"));

                //UAPK
                String JServerURLStr = AccountsManager.getCommandValue(str, "JServerURLStr");
                // JServerAndroidApkVer is stored even when no download address comes with it. The
                // UpdateApk broadcast, however, needs both the address and a version different
                // from VersionClientDisplay.
                Acc.JServerAndroidApkVer = AccountsManager.getCommandValue(str, "JSAPKVER");
                if (JServerURLStr.length() > 0) {
                    // The addresses are compared without regard to case, so a change in letter
                    // case alone neither stores the new address nor triggers a save.
                    if (!Acc.JServerURLStr.equalsIgnoreCase(JServerURLStr)) {
                        Acc.JServerURLStr = JServerURLStr;
                        isUpdateSettings = true;
                    }

                    if (Acc.JServerAndroidApkVer.length() > 0) {
                        if (!LocalSettings.VersionClientDisplay.equals(Acc.JServerAndroidApkVer)) {
                            Intent intent = new Intent(MessageServiceAction.SERVICE.name()).putExtra("UpdateApk", JServerURLStr);
                            intent.putExtra("ApkVer", Acc.JServerAndroidApkVer);
                            LocalMessageService.sendBroadCast(intent);
                        }
                    }
                }

                String JServerAddressRes = AccountsManager.getCommandValue(str, "JServerAddressRes");
                // A reserve port parsed as 0 falls back to 4999. The reserve server is added to
                // the account's list only when JServerAddressRes is not empty, and a true result
                // from addServer counts as a settings change.
                int JSPORTR = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "JSPORTR"));
                if (JSPORTR == 0) JSPORTR = 4999;
                if (JServerAddressRes.length() > 0) {
                    if (Acc.ServerList.addServer(JServerAddressRes, JSPORTR, true))
                        isUpdateSettings = true;
                }

                Acc.JClientMainWindow = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "JClientMainWindow"));

                // The server's NOOP timing is applied only when positive, so 0 or a missing value
                // keeps the current interval and count.
                int NOOPINTERVAL = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "NOOPINTERVAL"));
                if (NOOPINTERVAL > 0)
                    Acc.NOOPINTERVAL = NOOPINTERVAL;

                int NOOPINTERVALCOUNT = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "NOOPINTERVALCOUNT"));
                if (NOOPINTERVALCOUNT > 0)
                    Acc.NOOPINTERVALCOUNT = NOOPINTERVALCOUNT;

                if (isUpdateSettings) {
                    Intent intent1 = new Intent(MessageServiceAction.ACTIVITY.name())
                            .putExtra("SaveSettings", "1");
                    LocalMessageService.sendBroadCast(intent1);
                }

                // UpdateZakazState with true goes to the activity after every INFO, whether or not
                // settings changed.
                LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateZakazState", true));

                // The DISABLEDAPP value is handed over as received, even when empty. The accounts
                // and messages views are refreshed only after all INFO fields are stored.
                Acc.parceDriverClientDisabledApp(AccountsManager.getCommandValue(str, "DISABLEDAPP"));

                UpdateViewAccounts();
                UpdateViewMessages();

                // The radio group list is requested while radio messages to the driver are on and
                // the list is still empty. The RADL reply fills it, which stops further requests.
                if (Acc.isRadioMessageToDriver && Acc.RadioGroupsList.size() == 0) {
                    Acc.sendTCPCommand("RADL");
                }
            } else
                if (sub.equalsIgnoreCase("INFZ")) {
                    // INFZ is the current order of this account. A change between two non-zero
                    // order keys stops a running taximeter before the new key is stored. A change
                    // from or to 0 does not stop it here.
                    int oldZakazUniKey = Acc.ZakazUniKey;

                    int ZakazUniKey = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "UniKey"));
                    if (oldZakazUniKey != 0 && ZakazUniKey != oldZakazUniKey && ZakazUniKey != 0) {
                        if (Acc.isTaximeterProcess)
                            Acc.stopTaximeter();
                    }
                    Acc.ZakazUniKey = ZakazUniKey;

                    // The new state is held in a local because it is compared with the stored
                    // state further down before setOrderState stores it.
                    int ZakazState = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "ZakazState"));
                    Acc.OrderCarType = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "ORDERCARTYPE"));
                    Acc.DataOrderInfoSelectTime = AccountsManager.getCommandValue(str, "DOIST");
                    Acc.ModuleTypeKey = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "MOTY"));

                    Acc.StopPrice = TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "PriceStop"));
                    Acc.StopPriceSwitch = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "SPSW"));
                    Acc.PriceLanding = TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "TPL"));
                    Acc.GPSLimitSpeedTo = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "TLST"));
                    Acc.GPSLimitTimeTo = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "TLTT"));
                    Acc.GPSLimitSpeedFrom = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "TLSF"));
                    Acc.GPSLimitTimeFrom = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "TLTF"));

                    Acc.GPSNoSatTime = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "TNST"));
                    Acc.isAutoStartGPS = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "TAST"));

                    Acc.taximeterStartZakazPlaceBegin = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "TSZPB"));
                    // The TSGPXCT number and, below, a non-zero THPC are turned into a GpxCalcType
                    // through getByValue.
                    Acc.taximeterStartGPXCalcType = GpxCalcType.getByValue(TypeUtils.strToInt(AccountsManager.getCommandValue(str, "TSGPXCT")));
                    Acc.ClientRadiusTaximeterStart = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "TSRAD"));

                    Acc.KmIncluded = TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "TKI"));

                    Acc.isTaximeter = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "isTaximeter"));
                    Acc.isInterCity = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "ISINTERCITY"));
                    Acc.isSpecial = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "ISSPECIAL"));
                    Acc.isManualEnterPriceDriver = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "MEPD"));
                    Acc.isAddressEditableByDriver = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "ADDE"));
                    Acc.PreCalculatedPrice = TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "PCPA"));
                    Acc.isAddPreCalculatedPrice = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "PCPB"));
                    Acc.isShowPreCalcRoute = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "SPCR"));

                    Integer hourpaycalc = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "THPC"));
                    // A THPC of 0 maps to GpxCalcType.HOUR_PAY, and any other number goes through
                    // getByValue.
                    Acc.taximeterHourPayCalcType = hourpaycalc == 0 ? GpxCalcType.HOUR_PAY : GpxCalcType.getByValue(hourpaycalc);

                    String GPXR = AccountsManager.getCommandValue(str, "GPXR");
                    // Taximeter tariffs are replaced only when GPXR is present. The order-state
                    // rates under ROST are parsed on every INFZ, even when the value is empty.
                    if (GPXR.length() > 0) {
                        Acc.GPXRateListObject.parceJSON(GPXR.replaceAll("'", "\""), Acc.accountInnerKey);
                    }
                    String ROST = AccountsManager.getCommandValue(str, "ROST"); //order states
                    Acc.RateOrderStateObject.parceJSON(ROST.replaceAll("'", "\""));

                    LogUtils.log("GPXR:" + GPXR);

                    // Pickup and destination coordinates are stored before the state checks, so
                    // the handlers below already see this order's points.
                    Acc.addressFrom.latitude = TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "LatF"));
                    Acc.addressFrom.lontitude = TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "LonF"));

                    Acc.addressTo.latitude = TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "LatT"));
                    Acc.addressTo.lontitude = TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "LonT"));

                    // While isTaximeterProcess is true, Price and PriceFull keep their current
                    // values. The server's prices are taken only when it is false.
                    if (!Acc.isTaximeterProcess) {
                        String price = AccountsManager.getCommandValue(str, "Price");
                        Acc.Price = TypeUtils.strToFloat(price);
                        Acc.PriceFull = TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "PIFU"));
                    }

                    // isNew is true when the order state changes from 100 or -1 to any other
                    // value, and also whenever it changes to 13. Stored -1 with reply 2 gives
                    // true; stored 2 with reply 3 gives false; stored 2 with reply 13 gives true.
                    // An unchanged state never sets it.
                    boolean isNew = false;
                    if (ZakazState != Acc.ZakazState) {
                        if (Acc.ZakazState == 100 || Acc.ZakazState == -1) {
                            if (ZakazState != 100 && ZakazState != -1) {
                                isNew = true;
                            }
                        }
                        Acc.setOrderState(ZakazState);
                        if (ZakazState == 13) isNew = true;
                    }

                    // States 100 and -1 reset TimerStart to 0 on every INFZ that carries them,
                    // whether or not the state changed.
                    if (ZakazState == 100 || ZakazState == -1) {
                        Acc.TimerStart = 0;
                    }

                    Acc.OrderRate = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "RKEY"));
                    Acc.ZakazTaxiName = AccountsManager.getCommandValue(str, "taxiName");
                    Acc.addressFrom.city = AccountsManager.getCommandValue(str, "CityFrom");
                    Acc.addressFrom.street = AccountsManager.getCommandValue(str, "StreetFrom");
                    Acc.addressFrom.house = AccountsManager.getCommandValue(str, "HouseFrom");
                    Acc.addressFrom.isNeedValidate = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "ISVALHOUSEFROM"));

                    Acc.addressTo.city = AccountsManager.getCommandValue(str, "CityTo");
                    Acc.addressTo.street = AccountsManager.getCommandValue(str, "StreetTo");
                    Acc.addressTo.house = AccountsManager.getCommandValue(str, "HouseTo");

                    Acc.JMinPrice = TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "TMI"));
                    Acc.OrderPlaceEnterKmBegin = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "TOPEKB"));

                    Acc.FullTrace = AccountsManager.getCommandValue(str, "FullTrace");
                    Acc.VIPFIO = AccountsManager.getCommandValue(str, "VIPFIO");
                    Acc.OrgName = AccountsManager.getCommandValue(str, "OrgName");
                    Acc.KmBeginHourPay = AccountsManager.getCommandValue(str, "KmBeginHourPay");
                    Acc.KmEndHourPay = AccountsManager.getCommandValue(str, "KmEndHourPay");
                    Acc.DateBeginHourPay = AccountsManager.getCommandValue(str, "DateBeginHourPay");
                    Acc.DateEndHourPay = AccountsManager.getCommandValue(str, "DateEndHourPay");
                    Acc.DateBegin = AccountsManager.getCommandValue(str, "DateBegin");
                    Acc.DateTaxiWait = AccountsManager.getCommandValue(str, "DateTaxiWait");
                    Acc.DateTaxiGo = AccountsManager.getCommandValue(str, "DateTaxiGo");
                    Acc.hourpay = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "hourpay"));
                    Acc.isKmEnabled = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "isKmEnabled"));

                    Acc.Phone = AccountsManager.getCommandValue(str, "Phone");
                    Acc.PREDV = AccountsManager.getCommandValue(str, "PREDV");

                    // PREDV is parsed with the pattern "dd.MM.yyyy HH:mm" and shifted by
                    // ServerTimeDiff into device time. With a device 60 s ahead, 60000 ms is
                    // added. An empty PREDV gives 0.
                    if (Acc.PREDV.length() > 0)
                        Acc.PredvBeginTime = TypeUtils.dateTimeStringToLong(Acc.PREDV, "dd.MM.yyyy HH:mm") + Acc.ServerTimeDiff;
                    else Acc.PredvBeginTime = 0;

                    Acc.ZakazRate = AccountsManager.getCommandValue(str, "ZakazRate");
                    Acc.IsKmHourPay = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "IsKmHourPay"));

                    Acc.PriceRoundType = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "PRT"));
                    Acc.PriceRoundMethod = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "PRM"));
                    Acc.PriceRoundValue = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "PRV"));
                    Acc.TaximeterMinPrice = TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "TMINP"));

                    Acc.OneKmHourPrice = TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "TOKHP"));
                    Acc.HourPrice = TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "THP"));
                    Acc.MinHourPrice = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "TMHP"));

                    Acc.OSCOUNT = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "OSCOUNT"));
                    Acc.OrderExitTypeCount = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "OECOUNT"));

                    Acc.isComplexEnabled = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "isCE"));
                    Acc.isEnterClientCard = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "TECC"));
                    Acc.isShowClientCard = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "TSCC"));
                    Acc.isShowDiscount = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "TSDI"));

                    Acc.TimeToClient = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "TTCL"));

                    Acc.TaximeterMinPriceShow = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "TMSP"));

                    Acc.isDiscount = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "DISS"));
                    // Discount data is read only when DISS is true. When it is false, the previous
                    // DiscountsObject, DiscountString and POINTS stay as they were.
                    if (Acc.isDiscount) {
                        String discounts = AccountsManager.getCommandValue(str, "DISCOUNTS");
                        Acc.DiscountsObject.ParceJSON(discounts.replaceAll("'", "\""));

                        Acc.DiscountString = AccountsManager.getCommandValue(str, "DS");
                        Acc.POINTS = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "POINTS"));
                    }

                    Acc.Card = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "CKEY"));
                    Acc.CardSum = TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "CSUM"));
                    Acc.CardNumber = AccountsManager.getCommandValue(str, "CNUM");

                    Acc.CardActiveBalance = TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "CABA"));
                    Acc.CardisHasCash = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "CHCA"));

                    Acc.isUseBankCardPayment = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "UBCP"));
                    Acc.isBankCardPaymentFiscalization = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "UBCF"));
                    Acc.BankCardPaymentDescription = AccountsManager.getCommandValue(str, "BCPD");
                    Acc.BankCardAmount = AccountsManager.getCommandValue(str, "BCAM");
                    Acc.BankCardRRN = AccountsManager.getCommandValue(str, "BCRR");
                    Acc.LPSRCLOGO = AccountsManager.getCommandValue(str, "LPSRCLOGO");

                    // isScroll stays true only on the INFZ in which this account takes over
                    // CurrentAccountZakaz.
                    boolean isScroll = true;
                    // CurrentAccountZakaz -1 marks that no account holds the current order. The
                    // first account to report a state other than 100 or -1 claims it. Only on that
                    // claim are the GPX calculation and, if enabled, the pre-calculated route
                    // requested.
                    if (LocalSettings.CurrentAccountZakaz == -1 && ZakazState != 100 && ZakazState != -1) {
                        LocalSettings.CurrentAccountZakaz = Acc.accountInnerKey;

                        if (Acc.isTaximeter)
                        {
                            Acc.SendRequestGPXCalc(Acc.ZakazUniKey);
                            LogUtils.log("SendRequestGPXCalc");

                            // A taximeter that ran earlier for this same order is started again
                            // with its last type. This happens only when the order's current place
                            // enables the taximeter and LastOrderKeyTaximeter is non-zero and
                            // equals ZakazUniKey.
                            if (!Acc.isTaximeterProcess) {
                                if (Acc.LastOrderKeyTaximeter != 0 && Acc.LastOrderKeyTaximeter == Acc.ZakazUniKey)
                                {
                                    if (Acc.ZakazPlaceObject.getZakazPlaceisTaximeterEnabled(ZakazState))
                                    {
                                        Acc.startTaximeter(Acc.lastOrderTaximeterType);
                                    }
                                }
                            }
                        }

                        if (Acc.isShowPreCalcRoute)
                        {
                            Acc.sendTCPCommand("SPCR");
                        }
                    } else isScroll = false;

                    LogUtils.log("INFZ " + Integer.toString(Acc.ZakazUniKey) + " NEW STATE=" + ZakazState) ;

                    // States 100 and -1 close the order locally. The distance goes to 0, and the
                    // claim on CurrentAccountZakaz is released if this account holds it. If
                    // gpxCalcList exists, a running taximeter stops and the GPX values are
                    // cleared. The pre-calculated route is dropped.
                    if (ZakazState == 100 || ZakazState == -1) {

                        Acc.OrderDistance = 0;
                        if (LocalSettings.CurrentAccountZakaz == Acc.accountInnerKey) {
                            LocalSettings.CurrentAccountZakaz = -1;
                        }


                        if (Acc.gpxCalcList != null) {
                            if (Acc.isTaximeterProcess)
                                Acc.stopTaximeter();

                            Acc.ClearGPXValue();
                        }


                        Acc.routeGeometryPreCalc.clear();

                        // The view is refreshed here without scrolling. Because the claim was
                        // released just above, the ownership check below does not refresh this
                        // account a second time.
                        UpdateViewCurrentZakaz(false, isNew);
                        isScroll = false;
                    }

                    // Only the account holding the current order refreshes the order view and
                    // handles its extra services. GETS is requested when OSCOUNT is positive;
                    // otherwise the local list is cleared at once.
                    if (LocalSettings.CurrentAccountZakaz == Acc.accountInnerKey) {
                        UpdateViewCurrentZakaz(isScroll, isNew);

                        if (Acc.OSCOUNT > 0) {
                            sendTCPString("GETS");
                        } else Acc.OtherServicesObject.clear();
                    }

                    //MESSAGE TIME TO CLIENT
                    boolean isShowTimeToClient = false;
                    // Finds the first order place whose ZPLACE equals the new state and takes its
                    // isRequireTimeToClient. With no match the flag stays false.
                    for (int i = 0; i < Acc.ZakazPlaceObject.Value.size(); i++) {
                        OrderStateList.TOrderState TOrderState = Acc.ZakazPlaceObject.Value.get(i);
                        if (TOrderState.ZPLACE == ZakazState) {
                            isShowTimeToClient = TOrderState.isRequireTimeToClient;
                            break;
                        }
                    }

                    // The time-to-client prompt is raised only for a new order state, when the
                    // place requires it and TimeToClient is still 0. The address is
                    // DataOrderInfoSelectTime or, when that is empty, the street plus a space and
                    // the house, or the street alone when there is no house.
                    if (isShowTimeToClient && (isNew) && Acc.TimeToClient == 0) {
                        Intent intent = new Intent(MessageServiceAction.SERVICE.name())
                                .putExtra("SetTimeToClient", Acc.accountInnerKey);
                        intent.putExtra("KEY", Acc.ZakazUniKey);
                        String addr = Acc.DataOrderInfoSelectTime;
                        if (addr.length() == 0) {
                            addr = Acc.addressFrom.street;
                            if (Acc.addressFrom.house.length() > 0)
                                addr = addr + " " + Acc.addressFrom.house;
                        }
                        intent.putExtra("ADDRESS", addr);
                        intent.putExtra("ORDERSTATE", Acc.ZakazState);
                        LocalMessageService.sendBroadCast(intent);
                    }

                    // When GPXRateListObject has no tariff rows for OrderRate, they are requested,
                    // and the GPXR reply fills them.
                    if (Acc.isTaximeter) {
                        if (Acc.GPXRateListObject.getCountGPXRates(Acc.OrderRate) == 0) {
                            Acc.SendRequestGPXRate();
                        }
                    }

                    // Closing states and new orders both change which orders are this driver's or
                    // free, so both lists are requested again.
                    if (ZakazState == 100 || ZakazState == -1 || isNew) {
                        Acc.sendRequestMyOrders();

                        Acc.sendRequestFreeOrders();
                    }
                } else
                    if (sub.equalsIgnoreCase("INFP")) {
                        // Details of the previous order go into the Prev fields and are shown
                        // through ShowPrevOrder. Keys such as FullTrace and VIPFIO share names
                        // with INFZ but fill different fields here.
                        Acc.PrevPrice = AccountsManager.getCommandValue(str, "PrevPrice");
                        Acc.PrevFullTrace = AccountsManager.getCommandValue(str, "FullTrace");
                        Acc.PrevVIPFIO = AccountsManager.getCommandValue(str, "VIPFIO");
                        Acc.PrevOrgName = AccountsManager.getCommandValue(str, "OrgName");
                        Acc.PrevKmBeginHourPay = AccountsManager.getCommandValue(str, "KmBeginHourPay");
                        Acc.PrevKmEndHourPay = AccountsManager.getCommandValue(str, "KmEndHourPay");
                        Acc.PrevDateBeginHourPay = AccountsManager.getCommandValue(str, "DateBeginHourPay");
                        Acc.PrevDateEndHourPay = AccountsManager.getCommandValue(str, "DateEndHourPay");

                        Acc.PrevOTKAZCLIENTA = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "OTKAZCLIENTA"));
                        Acc.PrevPhone = AccountsManager.getCommandValue(str, "Phone");
                        Acc.PrevPREDV = AccountsManager.getCommandValue(str, "PREDV");
                        Acc.PrevZakazRate = AccountsManager.getCommandValue(str, "PrevZakazRate");
                        Acc.PrevFines = AccountsManager.getCommandValue(str, "PrevFines");
                        Acc.PrevIsKmEnabled = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "PrevIsKmEnabled"));
                        Acc.PrevHourpay = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "PrevHourpay"));
                        Acc.PrevDebt = AccountsManager.getCommandValue(str, "PrevDebt");
                        Acc.PrevDiscountString = AccountsManager.getCommandValue(str, "DS");
                        Acc.PrevPriceFull = AccountsManager.getCommandValue(str, "PF");
                        Acc.OrderDetailJSON = AccountsManager.getCommandValue(str, "ODJSON");

                        LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.SERVICE.name())
                                .putExtra("ShowPrevOrder", Acc.accountInnerKey));

                        LogUtils.log("PREV PRICE=" + Acc.PrevPrice);
                    } else
                        if (sub.equalsIgnoreCase("NEWZ")) {
                            // A new order offer is passed on only when no account holds a current
                            // order or LimitOrders is above 1, the disabled-app check is not set,
                            // and the app is not exiting. CurrentAccountZakaz 3 with LimitOrders 1
                            // refuses; LimitOrders 2 accepts.
                            boolean canOrderBeProcessed = false;
                            if (LocalSettings.CurrentAccountZakaz == -1) canOrderBeProcessed = true;
                            if (Acc.LimitOrders > 1) canOrderBeProcessed = true;

                            if (AccountsManager.isDriverClientDisabledAppChecked)
                                canOrderBeProcessed = false;
                            if (canOrderBeProcessed && !LocalSettings.isExitState) {
                                Intent intent = new Intent(MessageServiceAction.SERVICE.name()).putExtra("NEWZ", Acc.accountInnerKey);
                                intent.putExtra("ORDER", AccountsManager.getCommandValue(str, "ORDER"));
                                intent.putExtra("StreetFrom", AccountsManager.getCommandValue(str, "StreetFrom"));
                                intent.putExtra("ZoneName", AccountsManager.getCommandValue(str, "ZoneName"));
                                intent.putExtra("StreetTo", AccountsManager.getCommandValue(str, "StreetTo"));
                                intent.putExtra("hourpay", AccountsManager.getCommandValue(str, "hourpay"));
                                intent.putExtra("Price", AccountsManager.getCommandValue(str, "Price"));
                                // TS is sent as an int, DISC and DIST as booleans, LAT and LON as
                                // floats; the address fields and Price go out as strings.
                                intent.putExtra("TS", TypeUtils.strToInt(AccountsManager.getCommandValue(str, "TS")));
                                intent.putExtra("DISC", TypeUtils.strToBool(AccountsManager.getCommandValue(str, "DISC")));

                                intent.putExtra("DIST", TypeUtils.strToBool(AccountsManager.getCommandValue(str, "DIST")));
                                intent.putExtra("lat", TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "LAT")));
                                intent.putExtra("lon", TypeUtils.strToFloat(AccountsManager.getCommandValue(str, "LON")));
                                //ISSPECIAL
                                boolean isSpecial = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "ISSPECIAL"));
                                intent.putExtra("ISSPECIAL", isSpecial);
                                LocalMessageService.sendBroadCast(intent);

                            } else {
                                // A refused offer is answered with BUSY every time. The message
                                // naming the pickup street is added only when JAutoMsgPassOrder is
                                // on.
                                if (Acc.JAutoMsgPassOrder)
                                    Acc.addMsg(0, Acc.accountInnerKey, LocalSettings.getStringRes(R.string.MsgPassNewOrder) + ": " + AccountsManager.getCommandValue(str, "StreetFrom"),
                                            "", false, true, false, 0, 0, 0, 1);

                                Acc.sendTCPCommand("BUSY");
                            }

                        } else
                            if (sub.equalsIgnoreCase("ZONE")) {
                                Acc.ZoneObject.ParceFromString(
                                        AccountsManager.getCommandValue(str, "ZoneName"),
                                        AccountsManager.getCommandValue(str, "ZoneNumber"),
                                        AccountsManager.getCommandValue(str, "ZoneDriverCount"),
                                        AccountsManager.getCommandValue(str, "SAP")
                                );

                                // Once set, this flag lets later AUTH replies skip ZONE when no
                                // cached order states were sent.
                                Acc.isZoneLoad = true;

                                sendTCPString("INFO");

                                if (Acc.ZakazPlaceObject.Value.size() == 0)
                                    sendTCPString("ZAPL");

                                sendTCPString("TTCG");

                                if (Acc.ZoneRectListObject.value.size() == 0) {
                                    Acc.sendRequestZoneRect();
                                }

                                sendTCPString("INFZ");


                                if (!Acc.AudioFileListObject.isLoadList)
                                {
                                    sendTCPString("OWAV");
                                }

                                // Patterns and screens need a non-empty ServerVersion as well as a
                                // result of 0 or more from compareVersions against 1.7.0.0.
                                if (LocalSettings.compareVersions(Acc.ServerVersion, "1.7.0.0") >= 0 && Acc.ServerVersion.length() > 0) {
                                    sendTCPString("DMPM");//PATTERNS
                                    sendTCPString("DMSP");//SCREENS
                                }

                                UpdateViewAccounts();
                                LogUtils.log("ServerConnectionThread ZONE Load " + str);

                            } else
                                if (sub.equalsIgnoreCase("QUEU")) {
                                    // Queue position, rating and free flag are stored as received,
                                    // and only the accounts view is refreshed.
                                    Acc.QUEUE = AccountsManager.getCommandValue(str, "QUEUE");
                                    Acc.rating = AccountsManager.getCommandValue(str, "rating");
                                    Acc.isFree = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "isFree"));

                                    UpdateViewAccounts();
                                } else
                                    if (sub.equalsIgnoreCase("NEWR")) {
                                        // ret OK reloads the current order through INFZ. Any other
                                        // ret is shown as a message with the reply's uniKey,
                                        // isManual and TYPE.
                                        String ret = AccountsManager.getCommandValue(str, "ret");
                                        if (ret.equalsIgnoreCase("OK")) {
                                            sendTCPString("INFZ");

                                        } else {
                                            Acc.addMsg(TypeUtils.strToInt(AccountsManager.getCommandValue(str, "uniKey")), Acc.accountInnerKey, ret, "", false, true,
                                                    TypeUtils.strToBool(AccountsManager.getCommandValue(str, "isManual")), 0, 0, 0, TypeUtils.strToInt(AccountsManager.getCommandValue(str, "TYPE")));
                                        }

                                    } else
                                        if (sub.equalsIgnoreCase("MSGS")) {
                                            // A server message is stored with its own key, date,
                                            // manual flag and type from the reply.
                                            Acc.addMsg(TypeUtils.strToInt(AccountsManager.getCommandValue(str, "uniKey")), Acc.accountInnerKey,
                                                    AccountsManager.getCommandValue(str, "Message"),
                                                    AccountsManager.getCommandValue(str, "DATE"),
                                                    false, true, TypeUtils.strToBool(AccountsManager.getCommandValue(str, "isManual")), 0, 0, 0,
                                                    TypeUtils.strToInt(AccountsManager.getCommandValue(str, "TYPE")));
                                        } else
                                            if (sub.equalsIgnoreCase("ZOND")) {
                                                // Only the per-zone driver counts are updated,
                                                // without reloading zone names.
                                                Acc.ZoneObject.ParceFromStringDriverCount(AccountsManager.getCommandValue(str, "ZoneDriverCount"));
                                                LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("ZOND", true));
                                            } else
                                                if (sub.equalsIgnoreCase("FREE")) {
                                                    // Free orders go to the activity when the main
                                                    // activity exists and to the service otherwise. Each
                                                    // FREE line carries one order, with isOne and
                                                    // isClear always false.
                                                    String action = MessageServiceAction.SERVICE.name();
                                                    if (LocalSettings.isMainActivityExists())
                                                        action = MessageServiceAction.ACTIVITY.name();

                                                    Intent intent = new Intent(action).putExtra("UpdateFreeOrders", Acc.accountInnerKey);
                                                    intent.putExtra("ZakazUniKey", AccountsManager.getCommandValue(str, "ZakazUniKey"));
                                                    intent.putExtra("StreetFrom", AccountsManager.getCommandValue(str, "StreetFrom"));
                                                    intent.putExtra("Geo", AccountsManager.getCommandValue(str, "Geo"));
                                                    intent.putExtra("TaxiName", AccountsManager.getCommandValue(str, "TaxiName"));
                                                    intent.putExtra("DateIn", AccountsManager.getCommandValue(str, "DateIn"));
                                                    intent.putExtra("RateName", AccountsManager.getCommandValue(str, "RateName"));
                                                    intent.putExtra("ISPREDV", AccountsManager.getCommandValue(str, "ISPREDV"));
                                                    //TNC CC LAT LON CFT DISC
                                                    intent.putExtra("TNC", AccountsManager.getCommandValue(str, "TNC"));
                                                    intent.putExtra("CC", AccountsManager.getCommandValue(str, "CC"));
                                                    intent.putExtra("LAT", AccountsManager.getCommandValue(str, "LAT"));
                                                    intent.putExtra("LON", AccountsManager.getCommandValue(str, "LON"));
                                                    intent.putExtra("CFT", AccountsManager.getCommandValue(str, "CFT"));
                                                    intent.putExtra("DISC", AccountsManager.getCommandValue(str, "DISC"));
                                                    //ISSPECIAL
                                                    intent.putExtra("ISSPECIAL", AccountsManager.getCommandValue(str, "ISSPECIAL"));

                                                    intent.putExtra("isOne", false);
                                                    intent.putExtra("isClear", false);
                                                    LocalMessageService.sendBroadCast(intent);

                                                    LogUtils.log("FREE taxiName=" + AccountsManager.getCommandValue(str, "taxiName"));
                                                } else
                                                    if (sub.equalsIgnoreCase("ZPPP")) {
                                                        // The raw line is forwarded in CMD for the activity
                                                        // to read. Without the main activity it is dropped.
                                                        if (LocalSettings.isMainActivityExists()) {
                                                            Intent intent = new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdatePredvOrders", Acc.accountInnerKey);
                                                            intent.putExtra("CMD", str);
                                                            LocalMessageService.sendBroadCast(intent);
                                                        }
                                                    } else
                                                        if (sub.equalsIgnoreCase("CARS")) {
                                                            LogUtils.log(str);

                                                            // One car row per line, keyed by KEY, followed by a
                                                            // request to the service to show the list.
                                                            Acc.CarsObject.parce(
                                                                    AccountsManager.getCommandValue(str, "KEY"),
                                                                    AccountsManager.getCommandValue(str, "TaxiNum"),
                                                                    AccountsManager.getCommandValue(str, "GOV_NUMBER")
                                                            );

                                                            LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.SERVICE.name())
                                                                    .putExtra("ShowCars", Acc.accountInnerKey));
                                                        } else
                                                            if (sub.equalsIgnoreCase("ZAAA")) {
                                                                LogUtils.log("ZAAA incoming");

                                                                // Nothing is sent when the main activity is absent.
                                                                // An empty ZakazUniKey sends UpdateMyOrders with
                                                                // isClear true and no order fields; otherwise one
                                                                // order row is sent with isClear false.
                                                                if (LocalSettings.isMainActivityExists()) {
                                                                    //has extra ZakazUniKey where driver is on order
                                                                    Intent intent = new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateMyOrders", Acc.accountInnerKey);

                                                                    String ZakazUniKey = AccountsManager.getCommandValue(str, "ZakazUniKey");
                                                                    if (ZakazUniKey.length() > 0) {

                                                                        intent.putExtra("ZakazUniKey", ZakazUniKey);
                                                                        intent.putExtra("StreetFrom", AccountsManager.getCommandValue(str, "StreetFrom"));
                                                                        intent.putExtra("Geo", AccountsManager.getCommandValue(str, "Geo"));
                                                                        intent.putExtra("TaxiName", AccountsManager.getCommandValue(str, "TaxiName"));
                                                                        intent.putExtra("DateIn", AccountsManager.getCommandValue(str, "DateIn"));
                                                                        intent.putExtra("RateName", AccountsManager.getCommandValue(str, "RateName"));
                                                                        intent.putExtra("ISPREDV", AccountsManager.getCommandValue(str, "ISPREDV"));
                                                                        //TNC CC LAT LON CFT DISC
                                                                        intent.putExtra("TNC", AccountsManager.getCommandValue(str, "TNC"));
                                                                        intent.putExtra("CC", AccountsManager.getCommandValue(str, "CC"));
                                                                        intent.putExtra("LAT", AccountsManager.getCommandValue(str, "LAT"));
                                                                        intent.putExtra("LON", AccountsManager.getCommandValue(str, "LON"));
                                                                        intent.putExtra("CFT", AccountsManager.getCommandValue(str, "CFT"));
                                                                        intent.putExtra("DISC", AccountsManager.getCommandValue(str, "DISC"));
                                                                        //ISSPECIAL
                                                                        intent.putExtra("ISSPECIAL", AccountsManager.getCommandValue(str, "ISSPECIAL"));
                                                                        intent.putExtra("isClear", false);

                                                                    } else intent.putExtra("isClear", true);


                                                                    LocalMessageService.sendBroadCast(intent);
                                                                }

                                                            } else
                                                                if (sub.equalsIgnoreCase("ZONP")) {
                                                                    LogUtils.log("ZONP incoming:" + str);
                                                                    // The drivers of one zone are passed as the TAXINUM
                                                                    // and KEYS values, and the service is then asked to
                                                                    // show them.
                                                                    Acc.ZoneObject.ParceFromStringDriverInZone(
                                                                            AccountsManager.getCommandValue(str, "TAXINUM"),
                                                                            AccountsManager.getCommandValue(str, "KEYS")
                                                                    );

                                                                    LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.SERVICE.name())
                                                                            .putExtra("ShowDriversZone", Acc.accountInnerKey));
                                                                } else
                                                                    if (sub.equalsIgnoreCase("ZAPL")) {
                                                                        LogUtils.log("ZAPL incoming:" + str);
                                                                        // One order-place row per line. ZAVI is requested
                                                                        // while no next-state data exists, and the ZAVI
                                                                        // handler asks for ZAPL while the place list is
                                                                        // empty, so each fills the gap the other leaves.
                                                                        Acc.ZakazPlaceObject.parceZakazPlace(
                                                                                AccountsManager.getCommandValue(str, "Key"),
                                                                                AccountsManager.getCommandValue(str, "Name"),
                                                                                AccountsManager.getCommandValue(str, "ShowPrice"),
                                                                                AccountsManager.getCommandValue(str, "TimerType"),
                                                                                AccountsManager.getCommandValue(str, "isTE"),
                                                                                AccountsManager.getCommandValue(str, "ISGPS"),
                                                                                AccountsManager.getCommandValue(str, "OF"),
                                                                                AccountsManager.getCommandValue(str, "TCRO"),
                                                                                AccountsManager.getCommandValue(str, "RTTC"),
                                                                                AccountsManager.getCommandValue(str, "VDGPS")
                                                                        );

                                                                        if (Acc.ZakazPlaceObject.OrderStateNext.size() == 0)
                                                                            sendTCPString("ZAVI");//zakaz place visible

                                                                    } else
                                                                        if (sub.equalsIgnoreCase("ZAVI")) {
                                                                            // isStatusLoad is set after every ZAVI, even when
                                                                            // the place list itself is still empty.
                                                                            Acc.ZakazPlaceObject.parceZakazPlaceVisible(
                                                                                    AccountsManager.getCommandValue(str, "ZakazPlace"),
                                                                                    AccountsManager.getCommandValue(str, "ZakazPlaceNext")
                                                                            );
                                                                            Acc.isStatusLoad = true;

                                                                            if (Acc.ZakazPlaceObject.Value.size() == 0)
                                                                                sendTCPString("ZAPL");// zakas place
                                                                        } else
                                                                            if (sub.equalsIgnoreCase("SNDP")) {
                                                                                // Geo and ZakazUniKey are converted to int, and the
                                                                                // other values are passed on as strings.
                                                                                Acc.notifyNewFreeOrder(
                                                                                        TypeUtils.strToInt(AccountsManager.getCommandValue(str, "ZakazUniKey")),
                                                                                        AccountsManager.getCommandValue(str, "StreetFrom"),
                                                                                        TypeUtils.strToInt(AccountsManager.getCommandValue(str, "Geo")),
                                                                                        AccountsManager.getCommandValue(str, "TaxiName"),
                                                                                        AccountsManager.getCommandValue(str, "DateIn"),
                                                                                        AccountsManager.getCommandValue(str, "RateName"),
                                                                                        AccountsManager.getCommandValue(str, "ISPREDV"),
                                                                                        AccountsManager.getCommandValue(str, "TNC"),
                                                                                        AccountsManager.getCommandValue(str, "CC"),
                                                                                        AccountsManager.getCommandValue(str, "LAT"),
                                                                                        AccountsManager.getCommandValue(str, "LON"),
                                                                                        AccountsManager.getCommandValue(str, "CFT"),
                                                                                        AccountsManager.getCommandValue(str, "DISC"),
                                                                                        AccountsManager.getCommandValue(str, "ISSPECIAL")
                                                                                );

                                                                            } else
                                                                                if (sub.equalsIgnoreCase("RATS")) {
                                                                                    // Ratings are parsed from name and value lists, and
                                                                                    // are shown only while the main activity exists.
                                                                                    Acc.RatingObject.parceFromString(
                                                                                            AccountsManager.getCommandValue(str, "RatingName"),
                                                                                            AccountsManager.getCommandValue(str, "RatingValue")
                                                                                    );
                                                                                    if (LocalSettings.isMainActivityExists())
                                                                                        LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.SERVICE.name())
                                                                                                .putExtra("ShowRatings", Acc.accountInnerKey));
                                                                                } else
                                                                                    if (sub.equalsIgnoreCase("REJE")) {
                                                                                        // Nothing is sent without the main activity. ORDER
                                                                                        // goes out as an int and isFOND as a boolean.
                                                                                        if (LocalSettings.isMainActivityExists()) {
                                                                                            boolean isFOND = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "isFOND"));
                                                                                            Intent intent;
                                                                                            if (LocalSettings.isMainActivityExists()) {
                                                                                                intent = new Intent(MessageServiceAction.ACTIVITY.name())
                                                                                                        .putExtra("REJE", Acc.accountInnerKey);
                                                                                            } else
                                                                                                intent = new Intent(MessageServiceAction.SERVICE.name())
                                                                                                        .putExtra("REJE", Acc.accountInnerKey);
                                                                                            intent.putExtra("ORDER", TypeUtils.strToInt(AccountsManager.getCommandValue(str, "ORDER")));
                                                                                            intent.putExtra("isFOND", isFOND);
                                                                                            LocalMessageService.sendBroadCast(intent);
                                                                                        }

                                                                                    } else
                                                                                        if (sub.equalsIgnoreCase("TTCG")) {
                                                                                            // StringUtils.split drops empty tokens, so "5;;10"
                                                                                            // gives [5, 10]. Arrays.asList returns a fixed-size
                                                                                            // list, so adding or removing items later would
                                                                                            // throw.
                                                                                            Acc.TimeToClientObject = Arrays.asList(StringUtils.split(
                                                                                                    AccountsManager.getCommandValue(str, "TimeToClient"), ";"));

                                                                                            if (Acc.ZakazPlaceObject.Value.size() == 0)
                                                                                                sendTCPString("ZAPL");// zakas place

                                                                                            if (Acc.ZakazPlaceObject.OrderStateNext.size() == 0)
                                                                                                sendTCPString("ZAVI");//zakaz place visible

                                                                                        } else
                                                                                            if (sub.equalsIgnoreCase("GPXS")) {
                                                                                                // GPXSetSync receives the MK key that the server
                                                                                                // returns for GPX data sent by GPXSendSync. CONF and
                                                                                                // ACTI hand MK to the order-state and action caches
                                                                                                // in the same way.
                                                                                                int key = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "MK"));
                                                                                                Acc.GPXSetSync(key);
                                                                                            } else
                                                                                                if (sub.equalsIgnoreCase("SOET")) {
                                                                                                    Acc.OrderExitTypesObject.parce(
                                                                                                            AccountsManager.getCommandValue(str, "OETK"),
                                                                                                            AccountsManager.getCommandValue(str, "OETN")
                                                                                                    );
                                                                                                    if (LocalSettings.isMainActivityExists())
                                                                                                        LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.SERVICE.name())
                                                                                                                .putExtra("ShowOrderExitTypes", Acc.accountInnerKey));
                                                                                                } else
                                                                                                    if (sub.equalsIgnoreCase("TAXZ")) {
                                                                                                        // TAXZ only refreshes the order view, without
                                                                                                        // scrolling and without the new-order mark.
                                                                                                        UpdateViewCurrentZakaz(false, false);
                                                                                                    } else
                                                                                                        if (sub.equalsIgnoreCase("GETS")) {
                                                                                                            // An OSCOUNT of 0 or a missing one clears the
                                                                                                            // services list. While the taximeter is on, Price is
                                                                                                            // recomputed with GetFinalPrice(true) after the list
                                                                                                            // changes, and the order view is refreshed in every
                                                                                                            // case.
                                                                                                            int OSCOUNT = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "OSCOUNT"));
                                                                                                            if (OSCOUNT > 0)
                                                                                                                Acc.OtherServicesObject.parce(
                                                                                                                        AccountsManager.getCommandValue(str, "KEY"),
                                                                                                                        AccountsManager.getCommandValue(str, "NAME"),
                                                                                                                        AccountsManager.getCommandValue(str, "PRICE"),
                                                                                                                        AccountsManager.getCommandValue(str, "CNT"),
                                                                                                                        AccountsManager.getCommandValue(str, "PER")
                                                                                                                );
                                                                                                            else Acc.OtherServicesObject.clear();

                                                                                                            if (Acc.isTaximeter)
                                                                                                                Acc.Price = (float) Acc.GetFinalPrice(true);

                                                                                                            UpdateViewCurrentZakaz(false, false);
                                                                                                        } else
                                                                                                            if (sub.equalsIgnoreCase("CARD")) {
                                                                                                                // Card details are forwarded only while
                                                                                                                // EnterCardActivity.thisActivity is set. CS goes out
                                                                                                                // as an int and the rest as strings.
                                                                                                                if (EnterCardActivity.thisActivity != null) {
                                                                                                                    Intent intent = new Intent(MessageServiceAction.ACTIVITY.name())
                                                                                                                            .putExtra("DDCardInfo", Acc.accountInnerKey);
                                                                                                                    intent.putExtra("KEY", AccountsManager.getCommandValue(str, "KEY"));
                                                                                                                    intent.putExtra("CS", TypeUtils.strToInt(AccountsManager.getCommandValue(str, "CS")));
                                                                                                                    intent.putExtra("AB", AccountsManager.getCommandValue(str, "AB"));
                                                                                                                    intent.putExtra("DI", AccountsManager.getCommandValue(str, "DI"));
                                                                                                                    intent.putExtra("HC", AccountsManager.getCommandValue(str, "HC"));
                                                                                                                    intent.putExtra("CL", AccountsManager.getCommandValue(str, "CL"));
                                                                                                                    LocalMessageService.sendBroadCast(intent);
                                                                                                                }


                                                                                                            } else
                                                                                                                if (sub.equalsIgnoreCase("PREI")) {
                                                                                                                    // PREI reaches the service only while the main
                                                                                                                    // activity exists and the app is not exiting.
                                                                                                                    if (LocalSettings.isMainActivityExists() && !LocalSettings.isExitState) {
                                                                                                                        Intent intent = new Intent(MessageServiceAction.SERVICE.name()).putExtra("PREI", Acc.accountInnerKey);
                                                                                                                        intent.putExtra("KEY", AccountsManager.getCommandValue(str, "KEY"));
                                                                                                                        LocalMessageService.sendBroadCast(intent);
                                                                                                                    }

                                                                                                        } else
                                                                                                                    if (sub.equalsIgnoreCase("GPXG")) {
                                                                                                                        // A GPX calculation item that parses successfully is
                                                                                                                        // followed by a sort of gpxCalcList, done while
                                                                                                                        // holding the list's lock. The price is recomputed,
                                                                                                                        // and the view is refreshed only when the price
                                                                                                                        // changes, for example from 120.0 to 135.5.
                                                                                                                        if (Acc.ParceGPXCalcItem(str)) {

                                                                                                                            synchronized (Acc.gpxCalcList) {
                                                                                                                                Collections.sort(Acc.gpxCalcList);
                                                                                                                            }

                                                                                                                            float Price = Acc.Price;
                                                                                                                            Acc.Price = (float) Acc.GetFinalPrice(true);
                                                                                                                            if (Acc.Price != Price)
                                                                                                                                UpdateViewCurrentZakaz(false, false);

                                                                                                                        }

                                                                                                                    } else
                                                                                                                        if (sub.equalsIgnoreCase("ZONR")) {
                                                                                                                            // Zone rectangles are parsed after the quote
                                                                                                                            // replacement, and the activity is notified through
                                                                                                                            // ZONE_RECT_UPDATED.
                                                                                                                            String JSON = AccountsManager.getCommandValue(str, "JSON");
                                                                                                                            Acc.ZoneRectListObject.parceJSON(JSON.replaceAll("'", "\""));
                                                                                                                            LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name())
                                                                                                                                    .putExtra(EventType.ZONE_RECT_UPDATED.name(), 1));
                                                                                                                            LogUtils.log("Zone rect loaded from server: " + JSON);
                                                                                                                        } else
                                                                                                                            if (sub.equalsIgnoreCase("JTGO")) {
                                                                                                                                // The tariff list from JTGO is parsed and announced
                                                                                                                                // to the activity under the same key.
                                                                                                                                String JSON = AccountsManager.getCommandValue(str, "JSON");
                                                                                                                                Acc.TaksaListObject.parceJSON(JSON.replaceAll("'", "\""));
                                                                                                                                LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name())
                                                                                                                                        .putExtra("JTGO", Acc.accountInnerKey));

                                                                                                                                LogUtils.log(str);
                                                                                                                            } else
                                                                                                                                if (sub.equalsIgnoreCase("GPXR")) {
                                                                                                                                    // A standalone GPXR reply carries its tariffs under
                                                                                                                                    // JSON, while the INFZ reply carries them under
                                                                                                                                    // GPXR.
                                                                                                                                    String GPXR = AccountsManager.getCommandValue(str, "JSON");

                                                                                                                                    Acc.GPXRateListObject.parceJSON(GPXR.replaceAll("'", "\""), Acc.accountInnerKey);
                                                                                                                                } else
                                                                                                                                    if (sub.equalsIgnoreCase("ADSG")) {
                                                                                                                                        String JSON = AccountsManager.getCommandValue(str, "JSON");

                                                                                                                                        // ADSG replaces the whole ad list while holding a
                                                                                                                                        // lock on its value list. Ads are shown only when at
                                                                                                                                        // least one was parsed: through the activity when
                                                                                                                                        // AdsListActivity is open, otherwise the service is
                                                                                                                                        // asked to start it.
                                                                                                                                        synchronized (Acc.AdsListObject.value) {
                                                                                                                                            Acc.AdsListObject.value.clear();
                                                                                                                                            Acc.AdsListObject.parceJson(JSON.replaceAll("'", "\""), Acc.accountInnerKey);
                                                                                                                                        }

                                                                                                                                        if (Acc.AdsListObject.value.size() > 0) {
                                                                                                                                            if (AdsListActivity.athis != null)
                                                                                                                                                LocalMessageService.sendBroadCast(new Intent(
                                                                                                                                                        MessageServiceAction.ACTIVITY.name())
                                                                                                                                                        .putExtra(EventType.ADS_SHOW.name(), true));
                                                                                                                                            else {
                                                                                                                                                LocalMessageService.sendBroadCast(new Intent(
                                                                                                                                                        MessageServiceAction.SERVICE.name())
                                                                                                                                                        .putExtra(EventType.ADS_START.name(), true));
                                                                                                                                            }
                                                                                                                                        }

                                                                                                                                        LogUtils.log(str);
                                                                                                                                    } else
                                                                                                                                        if (sub.equalsIgnoreCase("ADSS")) {
                                                                                                                                            // ADSS parses into the ad list without clearing it
                                                                                                                                            // first, and always broadcasts, even when nothing
                                                                                                                                            // was parsed.
                                                                                                                                            String JSON = AccountsManager.getCommandValue(str, "JSON");

                                                                                                                                            Acc.AdsListObject.parceJson(JSON.replaceAll("'", "\""), Acc.accountInnerKey);

                                                                                                                                            if (AdsListActivity.athis != null)
                                                                                                                                                LocalMessageService.sendBroadCast(new Intent(
                                                                                                                                                        MessageServiceAction.ACTIVITY.name())
                                                                                                                                                        .putExtra(EventType.ADS_SHOW.name(), true));
                                                                                                                                            else {
                                                                                                                                                LocalMessageService.sendBroadCast(new Intent(
                                                                                                                                                        MessageServiceAction.SERVICE.name())
                                                                                                                                                        .putExtra(EventType.ADS_START.name(), true));
                                                                                                                                            }

                                                                                                                                            LogUtils.log(str);
                                                                                                                                        } else
                                                                                                                                            if (sub.equalsIgnoreCase("ALER")) {
                                                                                                                                                // The alert goes to the service with CS and the
                                                                                                                                                // coordinates as strings, and is also kept as a
                                                                                                                                                // message labelled with the Attack resource text.
                                                                                                                                                Intent intent = new Intent(MessageServiceAction.SERVICE.name())
                                                                                                                                                        .putExtra(EventType.ALERT.name(), Acc.accountInnerKey);
                                                                                                                                                intent.putExtra("CS", AccountsManager.getCommandValue(str, "CS"));
                                                                                                                                                intent.putExtra("lat", AccountsManager.getCommandValue(str, "LAT"));
                                                                                                                                                intent.putExtra("lon", AccountsManager.getCommandValue(str, "LON"));

                                                                                                                                                LocalMessageService.sendBroadCast(intent);
                                                                                                                                                Acc.addMsg(0, Acc.accountInnerKey, LocalSettings.getStringRes(R.string.Attack) + ": " + AccountsManager.getCommandValue(str, "CS"),
                                                                                                                                                        "", false, true, false, 0, 0, 0, 1);
                                                                                                                                            } else
                                                                                                                                                if (sub.equalsIgnoreCase("PREV")) {
                                                                                                                                                    Intent intent = new Intent(MessageServiceAction.ACTIVITY.name())
                                                                                                                                                            .putExtra("ACC", Acc.accountInnerKey);
                                                                                                                                                    intent.putExtra("JSON", AccountsManager.getCommandValue(str, "JSON"));

                                                                                                                                                    LocalMessageService.sendBroadCast(intent);
                                                                                                                                                } else
                                                                                                                                                    if (sub.equalsIgnoreCase("PASC")) {
                                                                                                                                                        // Uses the same acceptance test as NEWZ except for
                                                                                                                                                        // the disabled-app check. A refusal only adds the
                                                                                                                                                        // optional message and sends no BUSY.
                                                                                                                                                        boolean canOrderBeProcessed = false;

                                                                                                                                                        LogUtils.log("PASC select driver by passenger");

                                                                                                                                                        if (LocalSettings.CurrentAccountZakaz == -1) canOrderBeProcessed = true;
                                                                                                                                                        if (Acc.LimitOrders > 1) canOrderBeProcessed = true;

                                                                                                                                                        if (canOrderBeProcessed && !LocalSettings.isExitState) {
                                                                                                                                                            Intent intent = new Intent(MessageServiceAction.SERVICE.name()).putExtra("PASC", Acc.accountInnerKey);

                                                                                                                                                            String STREETFROM = AccountsManager.getCommandValue(str, "STREETFROM");
                                                                                                                                                            String HOUSEFROM = AccountsManager.getCommandValue(str, "HOUSEFROM");

                                                                                                                                                            // STREETFROM and HOUSEFROM are joined by a comma
                                                                                                                                                            // without a space, so street "A" and house "7" give
                                                                                                                                                            // "A,7". A missing house leaves the street alone.
                                                                                                                                                            if (HOUSEFROM.length() > 0)
                                                                                                                                                                intent.putExtra("ADDRESS", STREETFROM + "," + HOUSEFROM);
                                                                                                                                                            else intent.putExtra("ADDRESS", STREETFROM);

                                                                                                                                                            intent.putExtra("CPK", AccountsManager.getCommandValue(str, "CPK"));
                                                                                                                                                            intent.putExtra("CR", AccountsManager.getCommandValue(str, "CR"));
                                                                                                                                                            intent.putExtra("RATE", AccountsManager.getCommandValue(str, "RATE"));
                                                                                                                                                            intent.putExtra("LATF", AccountsManager.getCommandValue(str, "LATF"));
                                                                                                                                                            intent.putExtra("LONF", AccountsManager.getCommandValue(str, "LONF"));
                                                                                                                                                            intent.putExtra("WEBDCT", TypeUtils.strToInt(AccountsManager.getCommandValue(str, "WEBDCT")));
                                                                                                                                                            LocalMessageService.sendBroadCast(intent);
                                                                                                                                                        } else {
                                                                                                                                                            // The refusal message reads the StreetFrom key, not
                                                                                                                                                            // STREETFROM, which is the key used for the accepted
                                                                                                                                                            // case.
                                                                                                                                                            if (Acc.JAutoMsgPassOrder)
                                                                                                                                                                Acc.addMsg(0, Acc.accountInnerKey, LocalSettings.getStringRes(R.string.MsgPassNewOrder) + ": " + AccountsManager.getCommandValue(str, "StreetFrom"),
                                                                                                                                                                        "", false, true, false, 0, 0, 0, 1);

                                                                                                                                                        }
                                                                                                                                                    } else
                                                                                                                                                        if (sub.equalsIgnoreCase("PHOT")) {
                                                                                                                                                            // Photo requests are dropped while the app is
                                                                                                                                                            // exiting.
                                                                                                                                                            if (!LocalSettings.isExitState) {
                                                                                                                                                                Intent intent = new Intent(MessageServiceAction.SERVICE.name()).putExtra("PHOT", Acc.accountInnerKey);
                                                                                                                                                                intent.putExtra("MSG", AccountsManager.getCommandValue(str, "MSG"));
                                                                                                                                                                intent.putExtra("DATEPHOTOACCEPT", AccountsManager.getCommandValue(str, "DATEPHOTOACCEPT"));
                                                                                                                                                                intent.putExtra("NPT", AccountsManager.getCommandValue(str, "NPT"));

                                                                                                                                                                LocalMessageService.sendBroadCast(intent);
                                                                                                                                                            }
                                                                                                                                                        } else
                                                                                                                                                            if (sub.equalsIgnoreCase("CONF")) {
                                                                                                                                                                int key = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "MK"));
                                                                                                                                                                Acc.CacheOrderStateSetSync(key);
                                                                                                                                                            } else
                                                                                                                                                                if (sub.equalsIgnoreCase("SETT")) {
                                                                                                                                                                    // ORDER becomes KEY. A missing ORDERSTATE is sent as
                                                                                                                                                                    // -1, otherwise as its int value.
                                                                                                                                                                    Intent intent = new Intent(MessageServiceAction.SERVICE.name())
                                                                                                                                                                            .putExtra("SetTimeToClient", Acc.accountInnerKey);
                                                                                                                                                                    intent.putExtra("KEY", TypeUtils.strToInt(AccountsManager.getCommandValue(str, "ORDER")));

                                                                                                                                                                    intent.putExtra("ADDRESS", AccountsManager.getCommandValue(str, "ADDRESS"));
                                                                                                                                                                    String ORDERSTATE = AccountsManager.getCommandValue(str, "ORDERSTATE");
                                                                                                                                                                    if (ORDERSTATE.length() == 0)
                                                                                                                                                                        intent.putExtra("ORDERSTATE", -1);
                                                                                                                                                                    else
                                                                                                                                                                        intent.putExtra("ORDERSTATE", TypeUtils.strToInt(ORDERSTATE));

                                                                                                                                                                    LocalMessageService.sendBroadCast(intent);
                                                                                                                                                                } else
                                                                                                                                                                    if (sub.equalsIgnoreCase("PCOO")) {
                                                                                                                                                                        // OK is sent as an int, and lat and lon as the
                                                                                                                                                                        // strings received.
                                                                                                                                                                        Intent intent = new Intent(MessageServiceAction.SERVICE.name()).putExtra("PCOO", Acc.accountInnerKey);
                                                                                                                                                                        intent.putExtra("OK", TypeUtils.strToInt(AccountsManager.getCommandValue(str, "OK")));
                                                                                                                                                                        intent.putExtra("lat", AccountsManager.getCommandValue(str, "lat"));
                                                                                                                                                                        intent.putExtra("lon", AccountsManager.getCommandValue(str, "lon"));

                                                                                                                                                                        LocalMessageService.sendBroadCast(intent);
                                                                                                                                                                    } else
                                                                                                                                                                        if (sub.equalsIgnoreCase("OWAV")) {
                                                                                                                                                                            LogUtils.log("OWAV " + str);
                                                                                                                                                                            // When ENABLED is false, the file list and
                                                                                                                                                                            // isLoadList are left untouched. When enabled, both
                                                                                                                                                                            // lists are parsed from the same JSON while holding
                                                                                                                                                                            // a lock on AudioFileListObject. Only when both
                                                                                                                                                                            // parses succeed is isLoadList set and the download
                                                                                                                                                                            // started, so a failed parse lets the next ZONE
                                                                                                                                                                            // reply ask again.
                                                                                                                                                                            Acc.AudioFileListObject.ENABLED = TypeUtils.strToBool(AccountsManager.getCommandValue(str, "ENABLED"));

                                                                                                                                                                            if (Acc.AudioFileListObject.ENABLED)
                                                                                                                                                                            {
                                                                                                                                                                                String JSON = AccountsManager.getCommandValue(str, "JSON");
                                                                                                                                                                                synchronized ( Acc.AudioFileListObject) {
                                                                                                                                                                                    boolean res = Acc.AudioFileListObject.ParceJSON_FileList(JSON.replaceAll("'", "\""));
                                                                                                                                                                                    boolean res1 = Acc.AudioFileListObject.ParceJSON_PatternsList(JSON.replaceAll("'", "\""));

                                                                                                                                                                                    if (res && res1)
                                                                                                                                                                                    {
                                                                                                                                                                                        Acc.AudioFileListObject.isLoadList = true;

                                                                                                                                                                                        Acc.AudioFileListObject.DownloadFiles();
                                                                                                                                                                                    }
                                                                                                                                                                                }
                                                                                                                                                                            }

                                                                                                                                                                        } else
                                                                                                                                                                            if (sub.equalsIgnoreCase("FLIG")) {
                                                                                                                                                                                // FLIG, MPHO and NPHO are only logged.
                                                                                                                                                                                LogUtils.log("FLIG " + str);
                                                                                                                                                                            } else
                                                                                                                                                                                if (sub.equalsIgnoreCase("DMPM")) {
                                                                                                                                                                                    // Message patterns, requested by ZONE for newer
                                                                                                                                                                                    // servers, are parsed after the quote replacement.
                                                                                                                                                                                    String JSON = AccountsManager.getCommandValue(str, "JSON");
                                                                                                                                                                                    Acc.DriverMessagePatternsObject.parceJSON(JSON.replaceAll("'", "\""));
                                                                                                                                                                                } else
                                                                                                                                                                                    if (sub.equalsIgnoreCase("DMSP")) {
                                                                                                                                                                                        String JSON = AccountsManager.getCommandValue(str, "JSON");
                                                                                                                                                                                        Acc.MobileScreenPatternsObject.ParceJSON(JSON.replaceAll("'", "\""));
                                                                                                                                                                                        LogUtils.log(str);
                                                                                                                                                                                    } else
                                                                                                                                                                                        if (sub.equalsIgnoreCase("ACTI")) {
                                                                                                                                                                                            int key = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "MK"));
                                                                                                                                                                                            Acc.CacheActionsObject.CacheActionSetSync(key, Acc.accountInnerKey);
                                                                                                                                                                                        } else
                                                                                                                                                                                            if (sub.equalsIgnoreCase("LPHO")) {
                                                                                                                                                                                                String JSON = AccountsManager.getCommandValue(str, "JSON");
                                                                                                                                                                                                if (JSON.length() > 0) {
                                                                                                                                                                                                    // The phone list is created on first use, and an
                                                                                                                                                                                                    // empty JSON leaves it untouched and sends no
                                                                                                                                                                                                    // broadcast.
                                                                                                                                                                                                    if (Acc.PhoneListObject == null)
                                                                                                                                                                                                        Acc.PhoneListObject = new PhoneList();

                                                                                                                                                                                                    Acc.PhoneListObject.parceJSON(JSON.replaceAll("'", "\""));

                                                                                                                                                                                                    LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.SERVICE.name())
                                                                                                                                                                                                            .putExtra("ShowDriverPhone", Acc.accountInnerKey));
                                                                                                                                                                                                }
                                                                                                                                                                                                LogUtils.log(str);
                                                                                                                                                                                            } else
                                                                                                                                                                                                if (sub.equalsIgnoreCase("MPHO")) {
                                                                                                                                                                                                    LogUtils.log(str);
                                                                                                                                                                                                } else
                                                                                                                                                                                                    if (sub.equalsIgnoreCase("NPHO")) {
                                                                                                                                                                                                        LogUtils.log(str);
                                                                                                                                                                                                    } else
                                                                                                                                                                                                        if (sub.equalsIgnoreCase("RADN")) {
                                                                                                                                                                                                            // A radio message is stored with an empty text, the
                                                                                                                                                                                                            // manual flag set, the sender's DRIVER and CALLSIGN
                                                                                                                                                                                                            // values, and type 2.
                                                                                                                                                                                                            Acc.addMsg(TypeUtils.strToInt(AccountsManager.getCommandValue(str, "KEY")), Acc.accountInnerKey, "", "", false, true,
                                                                                                                                                                                                                    true, 1, TypeUtils.strToInt(AccountsManager.getCommandValue(str, "DRIVER")),
                                                                                                                                                                                                                    TypeUtils.strToInt(AccountsManager.getCommandValue(str, "CALLSIGN")), 2);

                                                                                                                                                                                                        } else
                                                                                                                                                                                                            if (sub.equalsIgnoreCase("RADL")) {
                                                                                                                                                                                                                // The groups asked for by INFO are parsed here. Once
                                                                                                                                                                                                                // this list is non-empty, INFO stops requesting it.
                                                                                                                                                                                                                String JSON = AccountsManager.getCommandValue(str, "JSON");
                                                                                                                                                                                                                if (JSON.length() > 0) {
                                                                                                                                                                                                                    Acc.parceRadioGroupsList(JSON.replaceAll("'", "\""));
                                                                                                                                                                                                                    LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name())
                                                                                                                                                                                                                            .putExtra("RADL", Acc.accountInnerKey));
                                                                                                                                                                                                                }
                                                                                                                                                                                                                LogUtils.log(str);
                                                                                                                                                                                                            } else
                                                                                                                                                                                                                if (sub.equalsIgnoreCase("RADO")) {
                                                                                                                                                                                                                    // A KEY of 0 is ignored. The activity is notified
                                                                                                                                                                                                                    // only when updateRadioGroupsList returns true.
                                                                                                                                                                                                                    int KEY = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "KEY"));
                                                                                                                                                                                                                    int ONLINE = TypeUtils.strToInt(AccountsManager.getCommandValue(str, "ONLINE"));
                                                                                                                                                                                                                    if (KEY != 0) {
                                                                                                                                                                                                                        if (Acc.updateRadioGroupsList(KEY, ONLINE)) {
                                                                                                                                                                                                                            LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name())
                                                                                                                                                                                                                                    .putExtra("RADO", Acc.accountInnerKey));
                                                                                                                                                                                                                        }
                                                                                                                                                                                                                    }
                                                                                                                                                                                                                    LogUtils.log(str);
                                                                                                                                                                                                                } else
                                                                                                                                                                                                                    if (sub.equalsIgnoreCase("JTLI")) {
                                                                                                                                                                                                                        // The taksa info groups are parsed only from
                                                                                                                                                                                                                        // non-empty JSON, and only then is the activity
                                                                                                                                                                                                                        // told.
                                                                                                                                                                                                                        String JSON = AccountsManager.getCommandValue(str, "JSON");
                                                                                                                                                                                                                        if (JSON.length() > 0) {
                                                                                                                                                                                                                            Acc.parceTaksaInfoGroupsList(JSON.replaceAll("'", "\""));
                                                                                                                                                                                                                            LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name())
                                                                                                                                                                                                                                    .putExtra("JTLI", Acc.accountInnerKey));
                                                                                                                                                                                                                        }
                                                                                                                                                                                                                        LogUtils.log(str);
                                                                                                                                                                                                                    } else
                                                                                                                                                                                                                        if (sub.equalsIgnoreCase("SPCR")) {
                                                                                                                                                                                                                            // The route asked for by INFZ when
                                                                                                                                                                                                                            // isShowPreCalcRoute is on is parsed into
                                                                                                                                                                                                                            // routeGeometryPreCalc, which a closing order state
                                                                                                                                                                                                                            // clears again.
                                                                                                                                                                                                                            String JSON = AccountsManager.getCommandValue(str, "JSON");
                                                                                                                                                                                                                            if (JSON.length() > 0) {
                                                                                                                                                                                                                                Acc.routeGeometryPreCalc.ParceJSON(JSON.replaceAll("'", "\""));
                                                                                                                                                                                                                                LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name())
                                                                                                                                                                                                                                        .putExtra("SPCR", Acc.accountInnerKey));
                                                                                                                                                                                                                            }
                                                                                                                                                                                                                            LogUtils.log("SPCR");
                                                                                                                                                                                                                        } else
                                                                                                                                                                                                                            if (sub.equalsIgnoreCase("SDOM")) {
                                                                                                                                                                                                                                // Here the JSON is forwarded to the activity exactly
                                                                                                                                                                                                                                // as received, without the single-quote replacement
                                                                                                                                                                                                                                // used elsewhere.
                                                                                                                                                                                                                                String JSON = AccountsManager.getCommandValue(str, "JSON");
                                                                                                                                                                                                                                if (JSON.length() > 0) {
                                                                                                                                                                                                                                    LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name())
                                                                                                                                                                                                                                            .putExtra("SDOM", JSON));
                                                                                                                                                                                                                                }
                                                                                                                                                                                                                            } else
                                                                                                                                                                                                                                if (sub.equalsIgnoreCase("CRUL")) {
                                                                                                                                                                                                                                    // An empty CMD returns before anything is broadcast
                                                                                                                                                                                                                                    // or logged. URL and MESSAGE may be empty and are
                                                                                                                                                                                                                                    // forwarded as they are.
                                                                                                                                                                                                                                    String CMD = AccountsManager.getCommandValue(str, "CMD");
                                                                                                                                                                                                                                    String URL = AccountsManager.getCommandValue(str, EventType.URL.name());
                                                                                                                                                                                                                                    String MESSAGE = AccountsManager.getCommandValue(str, EventType.MESSAGE.name());

                                                                                                                                                                                                                                    if (CMD.length() == 0)
                                                                                                                                                                                                                                        return;

                                                                                                                                                                                                                                    LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name())
                                                                                                                                                                                                                                            .putExtra(EventType.COMMAND_FROM_SERVICE.name(), CMD)
                                                                                                                                                                                                                                            .putExtra(EventType.URL.name(), URL)
                                                                                                                                                                                                                                            .putExtra(EventType.MESSAGE.name(), MESSAGE));

                                                                                                                                                                                                                                    LogUtils.log(str);
                                                                                                                                                                                                                                } else
                                                                                                                                                                                                                                    if (sub.equalsIgnoreCase("CARL")) {
                                                                                                                                                                                                                                        // The card list JSON goes to the activity after the
                                                                                                                                                                                                                                        // quote replacement and is not stored on the
                                                                                                                                                                                                                                        // account.
                                                                                                                                                                                                                                        String JSON = AccountsManager.getCommandValue(str, "JSON");
                                                                                                                                                                                                                                        if (JSON.length() > 0) {
                                                                                                                                                                                                                                            LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name())
                                                                                                                                                                                                                                                    .putExtra(EventType.BANK_CARD_LIST.name(), JSON.replaceAll("'", "\"")));
                                                                                                                                                                                                                                        }
                                                                                                                                                                                                                                    } else
                                                                                                                                                                                                                                        if (sub.equalsIgnoreCase("-ERR"))
                                                                                                                                                                                                                                            Acc.addMsg(0, Acc.accountInnerKey, AccountsManager.getCommandValue(str, "ret"), "", false, true, false, 0, 0, 0, 1);

    }


    /**
     * Synchronized on this object. isScroll travels as the UpdateZakazState value and isNew as a
     * separate extra. Nothing is sent when the main activity is absent.
     */
    public synchronized void UpdateViewCurrentZakaz(boolean isScroll, boolean isNew) {
        if (LocalSettings.isMainActivityExists()) {
            Intent intent = new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateZakazState", isScroll);
            intent.putExtra("isNew", isNew);
            LocalMessageService.sendBroadCast(intent);
        }
    }

    /**
     * Asks the activity to redraw the account list, and does nothing without the main activity.
     */
    private void UpdateViewAccounts() {
        if (LocalSettings.isMainActivityExists())
            LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateAccounts", true));
    }

    /**
     * Asks the activity to redraw the message list with the value 0, and does nothing without the
     * main activity.
     */
    private void UpdateViewMessages() {
        if (LocalSettings.isMainActivityExists())
            LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateMessages", 0));
    }
}
