import java.util.Timer;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// the SMS purchase of cash: a message to the billing number (MIDlet property SMS-Number), whose answer "Y" confirms
// the payment; ConnectionCloseTask ends it after SMS-Timeout ms without one
final class StoreBridge implements Runnable
{
    static volatile boolean completed = true;
    static volatile boolean timedOut;
    static Connection connection;
    static String number;
    static int timeout;
    static int cash;
    static volatile int credit;
    private static Timer timer;

    // one purchase at a time, on its own thread
    static void buy()
    {
        if (completed)
        {
            completed = false;
            timedOut = false;
            new Thread(new StoreBridge()).start();
        }
    }

    public final void run()
    {
        try
        {
            connection = Connector.open("sms://" + number);
            timer = new Timer();
            timer.schedule(new ConnectionCloseTask(), timeout);
            ((StreamConnection) connection).openOutputStream().write(("CASH " + cash).getBytes());
            end(((StreamConnection) connection).openInputStream().read() == 'Y');
        }
        catch (Exception e)
        {
            if (!timedOut)
            {
                end(false);
            }
        }
    }

    static void handleTimeout()
    {
        end(false);
    }

    // the game's loop credits the cash; the player is told either way
    private static synchronized void end(final boolean paid)
    {
        if (timer != null)
        {
            timer.cancel();
        }
        try
        {
            connection.close();
        }
        catch (Exception e)
        {
        }
        credit = paid ? cash : 0;
        GameScreen.say(GameScreen.getTextAt(paid ? 24 : 25, 0));
        completed = true;
    }
}
