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
                new StringBuffer().append("PaySMS.buy: Failed to close connection in timer. Exception: ").append(e.toString()).toString();
                StoreBridge.handleTimeout();
                return;
            }
        }
    }
}
