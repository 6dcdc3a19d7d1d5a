/*
 * MIDlet entry point that creates and drives a single GameScreen through the platform lifecycle
 * and saves the game when the application is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftPDMP extends MIDlet
{
    public static GameScreen gameController;
    public static GloftPDMP instance;

    public GloftPDMP()
    {
        instance = this;
    }
    
    public final void startApp()
    {
        // startApp also runs when resuming from a pause, so the controller is built and
        // initialized only once, while resume runs every time.
        if (gameController == null)
        {
            gameController = new GameScreen(this, Display.getDisplay(this));
            gameController.initialize();
        }
        gameController.resume();
    }
    
    public final void pauseApp()
    {
        gameController.pause();
    }
    
    public final void destroyApp(boolean unconditional)
    {
        if (gameController != null)
        {
            // Decremented before saveGame so the saved state includes the change.
            GameScreen.sessionState.values[21]--;

            // save the game
            GameScreen.saveGame();

            // if we have a current entity, clear it
            if (MapEntity.currentEntity != null)
            {
                MapEntity.currentEntity = null;
            }

            // cleanup
            gameController.currentState = -1;
        }
        notifyDestroyed();
    }
}
