/*
 * Shared harness for the game tests: the first test class to run starts the MIDlet once in
 * MicroEmulator with an in-memory record store, and every class then pauses the game controller so
 * that frames run only when a test steps them. run steps and paints 100 ms frames into an
 * offscreen 400 by 240 graphics, and tap, drag, press and tapOn turn screen points into pointer
 * events that each end with at least one frame. newPark resets the game's statics and builds a
 * fresh park; outpost and count find entities in the entity list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;

// the game runs in MicroEmulator's headless host; its loop is stopped and the tests step its frames and
// press the screen themselves
public abstract class GameTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        // gameController stays set across test classes, so the emulator is started only once per
        // JVM.
        if (GloftPDMP.gameController == null)
        {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "GloftPDMP", "--propertiesjad", "GloftPDMP.jad" });
        }
        GloftPDMP.gameController.pause();
        screen = Image.createImage(400, 240).getGraphics();
        // Waits 200 ms after pausing before the first test runs.
        Thread.sleep(200);
    }

    static void newPark()
    {
        if (GameScreen.activeSlot != 0)
        {
            // Leaves a non-zero active slot before the park is rebuilt.
            GameScreen.goHome();
        }
        // the rewards still lying from the last test are taken, as a save takes them
        Outpost.drawEffects();
        // Every entity and map cell is cleared, so nothing from the last test is left in the park
        // GameScreen.newPark builds.
        java.util.Arrays.fill(MapEntity.entityList, null);
        java.util.Arrays.fill(MapEntity.cells, (byte) 0);
        MapEntity.currentEntity = null;
        GameScreen.currentScreen = -1;
        GameScreen.heldSlot = -1;
        GameScreen.heldActor = null;
        GameScreen.placing = null;
        GameScreen.buildList = null;
        GameScreen.dialog = null;
        GameScreen.playTime = 0;
        GameScreen.newPark();
        GameScreen.refreshMenu();
    }

    // the player closes the game and starts it again: the MIDlet saves, and its start takes the save
    static void restart() throws Exception
    {
        GloftPDMP.instance.destroyApp(true);
        // With the list and cells emptied, everything seen after the restart has to come from the
        // save.
        java.util.Arrays.fill(MapEntity.entityList, null);
        java.util.Arrays.fill(MapEntity.cells, (byte) 0);
        GameScreen.placing = null;
        // Cleared so that the new MIDlet start sets it again before pause is called on it.
        GloftPDMP.gameController = null;
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GloftPDMP.gameController.pause();
        Thread.sleep(200);
    }

    static Graphics screen;

    // frames of 100 ms, each updated and painted
    static void run(final int ms)
    {
        // The time is rounded up to whole frames: run(250) steps three times and run(0) steps
        // none.
        for (int t = 0; t < ms; t += 100)
        {
            GloftPDMP.gameController.step(100);
            GloftPDMP.gameController.paint(screen);
        }
    }

    static void tap(final int x, final int y)
    {
        GloftPDMP.gameController.pointerPressed(x, y);
        GloftPDMP.gameController.pointerReleased(x, y);
        run(100);
    }

    static void drag(final int x1, final int y1, final int x2, final int y2)
    {
        GloftPDMP.gameController.pointerPressed(x1, y1);
        // Eight moves, each followed by a frame, then the release and one more frame: a drag takes
        // 900 ms.
        for (int i = 1; i <= 8; i++)
        {
            GloftPDMP.gameController.pointerDragged(x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
            run(100);
        }
        GloftPDMP.gameController.pointerReleased(x2, y2);
        run(100);
    }

    // taps the button with the text id under the park
    static void press(final int button)
    {
        for (int i = 0; i < GameScreen.menu.length; i++)
        {
            if (GameScreen.menu[i] == button)
            {
                // Bottom-bar buttons are 66 px apart starting at x 35, on the row at y 224.
                tap(35 + i * 66, 224);
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    static void tapOn(final MapEntity entity)
    {
        final int creature = entity instanceof ActorSprite ? 1 : 0;
        // Outposts are tapped 20 px right of their position; creatures are tapped at their x, 10
        // px up.
        tap(entity.posX - GameScreen.cameraX + 20 - 20 * creature, entity.posY - GameScreen.cameraY - 10 * creature);
    }

    static Outpost outpost(final int kind, final int nth)
    {
        int seen = 0;
        for (int i = 0; i < MapEntity.entityList.length; i++)
        {
            final MapEntity e = MapEntity.entityList[i];
            // seen counts only outposts of this kind, in list order, so nth 1 is the second one;
            // the method returns null if there are fewer.
            if (e instanceof Outpost && e.kind == kind && seen++ == nth)
            {
                return (Outpost) e;
            }
        }
        return null;
    }

    static int count(final int kind)
    {
        int n = 0;
        for (int i = 0; i < MapEntity.entityList.length; i++)
        {
            // Counts entities of every class, creatures included, and skips empty slots.
            n += MapEntity.entityList[i] != null && MapEntity.entityList[i].kind == kind ? 1 : 0;
        }
        return n;
    }
}
