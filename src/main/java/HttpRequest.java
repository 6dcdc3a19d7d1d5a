/*
 * Performs one HTTP GET or POST at a time on a background thread and leaves the outcome in public
 * fields for polling. start waits for any running request to end, resets state, builds the url and
 * body, and starts a worker that executes run. run opens the connection, sends the body for POST,
 * checks the status, follows a 302 by calling start again, and reads the reply into responseBytes
 * and responseText decoded as UTF-8. busy stays true until the worker finishes, so callers poll
 * isBusy and then read failed and responseText; cancel is called both by the worker and from
 * outside.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest implements Runnable
{
    /**
     * Null until a request succeeds; on success it is set before busy is cleared.
     */
    public String responseText;
    public boolean failed;
    
    private int responseCode;
    private InputStream input;
    private OutputStream output;
    private String tag;
    private HttpConnection connection;
    private int method;
    private boolean busy;
    private String url;
    private Thread worker;
    private String contentType;
    private String body;
    private boolean wrapBody;
    private byte responseBytes[];
    private boolean cancelled;
    private boolean redirected;

    public HttpRequest()
    {
        this(true);
    }
    
    public HttpRequest(final boolean wrapBody)
    {
        // When true, POST bodies are sent as "b=" followed by the data.
        this.wrapBody = wrapBody;
        contentType = "application/x-www-form-urlencoded";
        // Identifies this instance in toString.
        tag = "" + hashCode();
    }
    
    public final boolean isBusy()
    {
        return busy;
    }
    
    public final synchronized void cancel()
    {
        // The cancelled flag makes repeat calls do nothing until start clears it; each close sits
        // in its own try so one failure does not skip the others.
        if (!cancelled)
        {
            cancelled = true;
            if (connection != null)
            {
                if (input != null)
                {
                    try
                    {
                        synchronized (connection)
                        {
                            input.close();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (connection != null)
                {
                    try
                    {
                        synchronized (connection)
                        {
                            connection.close();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (output != null)
                {
                    try
                    {
                        synchronized (output)
                        {
                            output.close();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                output = null;
            }
            input = null;
            connection = null;
            // Clearing busy here is how a successful request ends, since run's finally block calls
            // cancel.
            busy = false;
            worker = null;
            System.gc();
        }
    }
    
    public final void start(final String url, final String data, final int method)
    {
        this.method = method;
        
        // Polls every 50 ms until the previous request clears busy; a redirect clears busy before
        // calling start from the worker, so this loop does not wait on its own thread.
        while (busy)
        {
            try
            {
                synchronized (this)
                {
                    wait(50L);
                }
            }
            catch (Exception e)
            {
            }
        }
        
        // Closes anything left from the previous request before the fields are reused.
        cancel();

        failed = false;
        responseText = null;
        responseBytes = null;
        busy = true;
        cancelled = false;
        
        if (method == 1)
        {
            this.url = url;
            body = data;
        }
        else
        {
            body = null;
            // for GET the data is appended to the url as a query string
            if (data != null && !"".equals(data))
            {
                String query = data;
                // Adds a '?' only when neither side has one: url u with data a=1 gives u?a=1,
                // while data ?a=1 or url u? is joined as is.
                if (!query.startsWith("?") && !url.endsWith("?"))
                {
                    query = "?" + query;
                }
                this.url = url + query;
            }
            else
            {
                this.url = url;
            }
        }

        failed = false;
        worker = new Thread(this);
        worker.start();
    }
    
    public final void run()
    {
        // A missing url, or a POST without a body, ends as failed without opening a connection.
        if (url == null)
        {
            cancel();
            failed = true;
            busy = false;
        }
        else
        {
            if (method == 1 && body == null)
            {
                cancel();
                failed = true;
                busy = false;
            }
            else
            {
                try
                {
                    failed = false;
                    
                    // cancel may have run between start and this thread starting; the request then
                    // ends with failed false and no response.
                    if (cancelled)
                    {
                        busy = false;
                    }
                    else
                    {
                        // Mode 3 is Connector.READ_WRITE, needed to both send a body and read the
                        // reply; methods other than 0 and 1 keep the connection's default request
                        // method.
                        connection = (HttpConnection)Connector.open(url, 3);

                        if (method == 1)
                        {
                            connection.setRequestMethod("POST");
                        }
                        else
                        {
                            if (method == 0)
                            {
                                connection.setRequestMethod("GET");
                            }
                        }
                    
                        connection.setRequestProperty("Connection", "close");
                        
                        if (method == 1)
                        {
                            connection.setRequestProperty("Content-Type", contentType);
                            
                            String s = body;

                            if (wrapBody)
                            {
                                s = "b=" + s;
                            }
                            
                            // Content-Length is the byte length after getBytes in the platform
                            // default encoding, which can exceed the character count.
                            final byte[] bytes = s.getBytes();
                            connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                            output = connection.openOutputStream();

                            output.write(bytes, 0, bytes.length);
                            output.flush();
                        }
                        responseCode = connection.getResponseCode();
                        
                        // A 302 re-runs the request against the Location header with the same body
                        // and method on a new worker thread; redirected stops this thread's
                        // finally block from calling cancel, which would close the shared fields
                        // now used by the new request.
                        if (responseCode == 302)
                        {
                            busy = false;
                            redirected = true;
                            start(connection.getHeaderField("Location"), body, method);
                        }
                        else if (responseCode != 200 && responseCode != 202)
                        {
                            cancel();
                            failed = true;
                            busy = false;
                        }
                        else
                        {
                            if (cancelled)
                            {
                                busy = false;
                            }
                            else
                            {
                                synchronized (connection)
                                {
                                    input = connection.openInputStream();
                                }
                                
                                Thread.yield();
                                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                final byte[] array = new byte[256];
                                int i = 0;
                                
                                // Reads in 256-byte chunks, checking cancelled before each read;
                                // an early return leaves responseText null and failed false.
                                while (i != -1)
                                {
                                    if (cancelled)
                                    {
                                        busy = false;
                                        return;
                                    }
                                    
                                    i = input.read(array, 0, 256);
                                    
                                    if (i == -1)
                                    {
                                        break;
                                    }
                                    
                                    byteArrayOutputStream.write(array, 0, i);
                                }
                                
                                responseBytes = byteArrayOutputStream.toByteArray();
                                // The raw bytes are kept in responseBytes as well.
                                responseText = new String(responseBytes, "UTF-8");
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Any connection or I/O error marks the request failed.
                    failed = true;
                    busy = false;
                }
                finally
                {
                    // Outside a redirect, this cancel closes the connection and clears busy, which
                    // is what tells pollers the request is done.
                    if (!redirected)
                    {
                        cancel();
                    }
                    redirected = false;
                }
            }
        }
    }
    
    public final String toString()
    {
        return tag + ": " + url;
    }
}
