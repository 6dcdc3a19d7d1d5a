import javax.microedition.io.Connection;

// the SMS purchase of cash
final class StoreBridge
{
    static volatile boolean completed;
    static volatile boolean timedOut;
    static Connection connection;

    static void handleTimeout()
    {
        completed = true;
        connection = null;
    }
}
