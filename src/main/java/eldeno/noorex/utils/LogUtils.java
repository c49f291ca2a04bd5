/*
 * Static logging entry point. Each message is echoed to standard output when the flavor switch
 * allows, and while file logging is on it goes to one LogFile created on first use. closeLogFile
 * and sendLogFile do nothing until that LogFile exists.
 */
package eldeno.noorex.utils;

import eldeno.noorex.AndroidApplication;

public final class LogUtils {
	private static volatile boolean isLogToFile=false;	
	private static volatile LogFile pLogFile=null;
	
	public static boolean isIsLogToFile() {
		return LogUtils.isLogToFile;
	}

	public static void setIsLogToFile(boolean isLogToFile) {
		LogUtils.isLogToFile = isLogToFile;
	}
		
	public static void log(String text) {

		if (text == null)
			return;

    	if (FlavorUtils.isLogConsole()) {
    		System.out.println("====>" + text);
    	}
        if (isLogToFile) {
	        // Double-checked creation: once the instance exists, the volatile read lets later
	        // calls skip the lock.
	        LogFile logFile = pLogFile;
	        if (logFile == null)
	        {
	        	synchronized (LogUtils.class) {
	        		if (pLogFile == null)
	        			pLogFile = new LogFile();
	        		logFile = pLogFile;
	        	}
	        }
			logFile.saveToLogFile(text);
		}
	}
	
	public static void closeLogFile() {
		if (pLogFile != null)
			pLogFile.closeFile();
	}

	public static void sendLogFile() {
		if (pLogFile != null)
			pLogFile.sendFile(AndroidApplication.getInstance());
	}
}
