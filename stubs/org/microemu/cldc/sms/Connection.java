// Stand-in for the SMS billing service, which is not rebuilt: MicroEmulator's Connector finds this class for "sms://"
// addresses. It takes the message and never confirms a payment: its answer waits until the connection is closed.
// Only a test's own call, confirm(), makes it answer "Y" to the next message.
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.io.StreamConnection;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, StreamConnection
{
    public static final List<String> received = new ArrayList<String>();
    private static boolean confirmNext;
    private boolean paid;
    private boolean closed;

    public static synchronized void confirm()
    {
        confirmNext = true;
    }

    public javax.microedition.io.Connection open(final String name)
    {
        synchronized (Connection.class)
        {
            paid = confirmNext;
            confirmNext = false;
        }
        return this;
    }

    public OutputStream openOutputStream()
    {
        return new ByteArrayOutputStream()
        {
            public void write(final byte[] b, final int off, final int len)
            {
                super.write(b, off, len);
                received.add(toString());
            }
        };
    }

    public InputStream openInputStream()
    {
        return new InputStream()
        {
            public int read() throws IOException
            {
                synchronized (Connection.this)
                {
                    while (!paid && !closed)
                    {
                        try
                        {
                            Connection.this.wait();
                        }
                        catch (InterruptedException e)
                        {
                            throw new IOException("interrupted");
                        }
                    }
                }
                if (!paid)
                {
                    throw new IOException("the connection was closed");
                }
                return 'Y';
            }
        };
    }

    public DataInputStream openDataInputStream()
    {
        return new DataInputStream(openInputStream());
    }

    public DataOutputStream openDataOutputStream()
    {
        return new DataOutputStream(openOutputStream());
    }

    public synchronized void close()
    {
        closed = true;
        notifyAll();
    }
}
