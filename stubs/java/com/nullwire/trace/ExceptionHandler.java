/*
 * Stand-in for com.nullwire.trace.ExceptionHandler (android-remote-stacktrace): a small working
 * replacement, written for this project from its caller (activities/MainActivity). The library is
 * not served by any registry; only the member the project uses is here.
 */
package com.nullwire.trace;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Crash reports: keeps the stack trace of every uncaught exception in a file of the app's files
 * dir, and sends the kept traces to a URL.
 */
public class ExceptionHandler {

    static final String TRACE_SUFFIX = ".stacktrace";
    private static final int TIMEOUT_MS = 15000;
    private static final Object sendLock = new Object();

    private ExceptionHandler() {
    }

    /**
     * Installs the default uncaught exception handler (once per process; a later call only
     * updates the app details and the URL) and starts a background thread that sends the traces
     * kept so far, from an earlier run, to the URL. Each trace goes as an HTTP POST with the form
     * fields package_version, package_name and stacktrace, and is deleted once the server answers
     * 200; otherwise it stays for the next call.
     *
     * @return true if traces from an earlier run were found
     */
    public static boolean register(Context context, String url) {
        final File dir = context.getFilesDir();
        final String packageName = context.getPackageName();
        String version = "unknown";
        try {
            String name = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            if (name != null) {
                version = name;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // version stays "unknown"
        }

        synchronized (ExceptionHandler.class) {
            Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
            if (current instanceof TraceKeeper) {
                ((TraceKeeper) current).update(dir, packageName, version);
            } else {
                Thread.setDefaultUncaughtExceptionHandler(new TraceKeeper(current, dir, packageName, version));
            }
        }

        final File[] traces = keptTraces(dir);
        if (traces.length == 0) {
            return false;
        }
        final String sendVersion = version;
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                sendTraces(dir, url, packageName, sendVersion);
            }
        }, "ExceptionHandler-send");
        sender.setDaemon(true);
        sender.start();
        return true;
    }

    static File[] keptTraces(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        List<File> traces = new ArrayList<File>();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(TRACE_SUFFIX)) {
                    traces.add(f);
                }
            }
        }
        return traces.toArray(new File[0]);
    }

    /** One sender at a time, so no trace is sent twice. */
    static void sendTraces(File dir, String url, String packageName, String version) {
        synchronized (sendLock) {
            for (File trace : keptTraces(dir)) {
                String stacktrace;
                try {
                    stacktrace = readFile(trace);
                } catch (IOException e) {
                    continue;
                }
                try {
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    HttpParams params = httpclient.getParams();
                    HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
                    HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);

                    HttpPost httppost = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                    nameValuePairs.add(new BasicNameValuePair("package_version", version));
                    nameValuePairs.add(new BasicNameValuePair("package_name", packageName));
                    nameValuePairs.add(new BasicNameValuePair("stacktrace", stacktrace));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    HttpResponse response = httpclient.execute(httppost);
                    int status = response.getStatusLine().getStatusCode();
                    if (response.getEntity() != null) {
                        EntityUtils.consume(response.getEntity());
                    }
                    httpclient.getConnectionManager().shutdown();
                    if (status == HttpStatus.SC_OK) {
                        trace.delete();
                    } else {
                        // the server refused it: keep this and the rest for the next run
                        return;
                    }
                } catch (Exception e) {
                    // no connection: keep this and the rest for the next run
                    return;
                }
            }
        }
    }

    private static String readFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[(int) f.length()];
            int off = 0;
            int n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) {
                off += n;
            }
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the trace of each uncaught exception to "&lt;time&gt;-&lt;n&gt;.stacktrace" in the
     * files dir, then hands the exception on to the handler that was installed before.
     */
    static class TraceKeeper implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;
        private volatile File dir;
        private volatile String packageName;
        private volatile String version;
        private int count = 0;

        TraceKeeper(Thread.UncaughtExceptionHandler previous, File dir, String packageName, String version) {
            this.previous = previous;
            update(dir, packageName, version);
        }

        void update(File dir, String packageName, String version) {
            this.dir = dir;
            this.packageName = packageName;
            this.version = version;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                keep(thread, ex);
            } catch (Throwable ignored) {
                // a failed write must not hide the original exception
            }
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            }
        }

        private void keep(Thread thread, Throwable ex) throws IOException {
            StringWriter text = new StringWriter();
            PrintWriter out = new PrintWriter(text);
            out.println(packageName + " " + version + ", thread " + thread.getName());
            ex.printStackTrace(out);
            out.flush();

            String name;
            synchronized (this) {
                name = System.currentTimeMillis() + "-" + (count++) + TRACE_SUFFIX;
            }
            // Written under another name first, so a sender never reads a half-written trace.
            File part = new File(dir, name + ".part");
            OutputStream file = new FileOutputStream(part);
            try {
                file.write(text.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                file.close();
            }
            if (!part.renameTo(new File(dir, name))) {
                part.delete();
            }
        }
    }
}
