/*
 * Timer job that, unless StoreBridge marks the operation completed, sets timedOut, closes the
 * shared connection and calls handleTimeout, which still runs if closing throws.
 */
import java.util.TimerTask;

final class ConnectionCloseTask extends TimerTask
{
    public final void run()
    {
        if (!StoreBridge.completed)
        {
            try
            {
                StoreBridge.timedOut = true;
                StoreBridge.connection.close();
                StoreBridge.handleTimeout();
                return;
            }
            catch (Exception e)
            {
                StoreBridge.handleTimeout();
                return;
            }
        }
    }
}
