/**
 * Calls GameBase.instance.refresh about once per second while its running flag stays set, ignoring
 * sleep interruptions.
 */
final class RefreshLoop implements Runnable
{
    public final void run()
    {
        while (GameBase.instance.running)
        {
            GameBase.instance.refresh();

            try
            {
                Thread.sleep(1000L);
            }
            catch (Exception e)
            {
            }
        }
    }
}
