/*
 * Runs the More Games component's loading and network work on one worker thread. post queues a job
 * and wakes the thread, which takes jobs in order, downloads and decodes, then hands the result
 * back by setting the owner's pendingArg and pendingEvent. stop empties the queue, ends the loop
 * and closes any open connection. The component's tick reads timedOut, timeout and the progress
 * counters while a job runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Background jobs of the More Games component, one thread per opening: 4 its first load
 * (initResources), 0 the server's catalogue, 1 a game's details, 2 a game's picture. A server
 * answer is GET url + message + "?key=..&job=..&lang=..[&id=game]"; jobs 0 and 1 read it as one
 * typed value (GameClient.readValue), job 2 as picture bytes.
 */
public final class RenderThread implements Runnable {
    public String remoteKey;
    public String message;
    public String currentUrl;
    public boolean running;
    public boolean timedOut;
    public int timeout;
    public int progressTotal;
    public int progressDone;

    private final MoreGamesCanvas owner;
    private final Vector jobs = new Vector();
    private String url;
    private HttpConnection connection;

    // Only MoreGamesCanvas is driven; MoreGamesScreen, the other version, compiles against this.
    public RenderThread(BaseCanvas owner) {
        // The owner must be a MoreGamesCanvas; any other BaseCanvas throws ClassCastException
        // here.
        this.owner = (MoreGamesCanvas)owner;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void start() {
        // running is set before the thread starts, so the thread's first check does not make it
        // exit at once.
        running = true;
        new Thread(this).start();
    }

    public synchronized void post(byte job, Object arg) {
        // Each job is {kind, argument}; notify wakes run() if it is waiting on an empty queue.
        jobs.addElement(new Object[]{new Byte(job), arg});
        notify();
    }

    public void stop() {
        synchronized (this) {
            // Pending jobs are dropped, and the waiting loop is woken to see running false and
            // return.
            running = false;
            jobs.removeAllElements();
            notify();
        }
        try {
            // The connection is closed outside the lock, so stop does not wait for a job in
            // progress.
            if (connection != null) connection.close();
        } catch (Exception e) {}
    }

    public void run() {
        while (true) {
            Object[] job;
            synchronized (this) {
                // Waiting happens in a loop, so a wake-up without a job, or an interrupt, goes
                // back to waiting.
                while (running && jobs.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {}
                }
                if (!running) return;
                job = (Object[])jobs.elementAt(0);
                jobs.removeElementAt(0);
            }
            byte kind = ((Byte)job[0]).byteValue();
            // Job 4 only runs initResources: it sends no request, sets no timeout and posts no
            // result.
            if (kind == 4) {
                owner.initResources();
                continue;
            }
            Object[] entry = (Object[])job[1];
            // The component's tick counts timeout down while selectedOption names the job in flight.
            timeout = 20000;
            timedOut = false;
            progressTotal = 1;
            progressDone = 0;
            GameClient.selectedOption = kind;
            // 0 done, 1 failed, 2 (details) nothing to show
            byte result = 1;
            try {
                if (kind == 2) {
                    // A picture job clears the cache and reports the selection before it
                    // downloads.
                    owner.clearCache();
                    owner.checkSelection(kind, entry);
                }
                byte[] data = fetch(kind, entry == null ? null : (String)entry[0]);
                // A picture's raw bytes go into slot 5 of the entry, and a timed-out picture keeps
                // result 1.
                if (!timedOut && kind == 2) {
                    entry[5] = data;
                    result = 0;
                } else if (!timedOut) {
                    // Jobs 0 and 1 decode one value as an array; a value of the wrong shape throws
                    // and counts as a failure.
                    Object[] v = (Object[])GameClient.readValue(new DataInputStream(new ByteArrayInputStream(data)));
                    if (kind == 0) {
                        owner.mergeEntries((Object[])v[0], (Object[])v[1], (String)v[2], (Object[])v[3]);
                        result = 0;
                    } else {
                        entry[2] = v[0];
                        if (v[1] != null) entry[5] = v[1];
                        // An empty first value marks details with nothing to show, which is result
                        // 2.
                        result = "".equals(v[0]) ? (byte)2 : 0;
                    }
                }
            } catch (Exception e) {
                // Any exception, whether from the network or from decoding, gives result 1.
                result = 1;
            }
            // Clearing selectedOption tells the tick that no job is in flight any more.
            GameClient.selectedOption = -1;
            currentUrl = null;
            // A job given up (Back or timeout) reports nothing, except that a picture falls back.
            if (!running || (timedOut && kind != 2)) continue;
            if (kind != 0) owner.checkSelection(kind, entry);
            // pendingArg is written before pendingEvent, and the owner reads the two as a pair.
            owner.pendingArg = result;
            owner.pendingEvent = kind;
        }
    }

    private byte[] fetch(int kind, String id) throws IOException {
        // A job without an id, such as the catalogue, has a query that ends at the lang parameter.
        currentUrl = url + message + "?key=" + remoteKey + "&job=" + kind + "&lang=" + GameClient.resourceLanguage
                + (id == null ? "" : "&id=" + id);
        connection = (HttpConnection)Connector.open(currentUrl);
        try {
            // Any status other than 200 fails the job through the IOException.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) throw new IOException();
            int length = (int)connection.getLength();
            // An unknown length (-1) or a length of 0 leaves the total at 1, so progressDone can
            // pass it.
            progressTotal = length > 0 ? length : 1;
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            // Reads in 512-byte chunks until the end of the stream or a timeout; after a timeout,
            // run() does not use the bytes returned.
            for (int n; !timedOut && (n = in.read(buffer)) > 0; progressDone += n) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            // finally closes and clears the connection on every path, so stop finds null once a
            // fetch has ended.
            connection.close();
            connection = null;
        }
    }
}
