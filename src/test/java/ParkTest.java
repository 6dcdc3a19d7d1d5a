/*
 * Checks the park that newPark builds, how its creatures move, that a saved park survives a
 * restart, when GameBase.step reports a tap, and the resumed game loop with its pause and its
 * save. Each test drives the game through the GameTest helpers and reads static state on
 * GameScreen, MapEntity and the outposts directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;

public class ParkTest extends GameTest
{
    @Test
    public void startBuildsTheParkWithItsCreatures()
    {
        newPark();
        // Outposts of each of these kinds start in state 4.
        final int[] kinds = { 1, 2, 3, 4, 7, 10 };
        for (int i = 0; i < kinds.length; i++)
        {
            assertEquals(4, outpost(kinds[i], 0).stateKind);
        }
        assertEquals(2, count(2));
        assertEquals(3, count(0));
        final ActorSprite egg = outpost(1, 0).getSlot(0);
        assertEquals(14, egg.stateKind);
        final ActorSprite fire = outpost(2, 0).getSlot(0);
        final ActorSprite water = outpost(2, 1).getSlot(0);
        assertEquals(fire.getHost(), outpost(2, 0));
        // The two creatures differ in stats[10], and each matches the gear of its own habitat and
        // not the gear of the other.
        assertTrue(fire.stats[10] != water.stats[10]);
        assertTrue(fire.hasMatchingGear(outpost(2, 0)));
        assertFalse(fire.hasMatchingGear(outpost(2, 1)));
    }

    @Test
    public void creaturesWalkBetweenTheirHabitatsAnchors()
    {
        newPark();
        final ActorSprite fire = outpost(2, 0).getSlot(0);
        final int[] seen = new int[2];
        // Tracks the smallest and largest x over 30 s of play: the creature must move more than 10
        // pixels yet stay between 5 pixels left of the habitat's x and 53 pixels right of it.
        seen[0] = seen[1] = fire.posX;
        for (int i = 0; i < 300; i++)
        {
            run(100);
            seen[0] = Math.min(seen[0], fire.posX);
            seen[1] = Math.max(seen[1], fire.posX);
        }
        assertTrue(seen[1] - seen[0] > 10);
        assertTrue(seen[0] > outpost(2, 0).posX - 5 && seen[1] < outpost(2, 0).posX + 53);
    }

    @Test
    public void theSavedParkComesBack() throws Exception
    {
        newPark();
        run(20000);
        GameScreen.coins = 1234;
        final Outpost habitat = outpost(2, 0);
        assertTrue(habitat.getCounter() > 0);
        final int counter = habitat.getCounter();
        // These values are taken before the restart and must come back unchanged; the egg's start
        // time is compared in whole seconds.
        final long eggStart = outpost(1, 0).getSlot(0).stateStartTime;
        final int runs = GameScreen.sessionState.values[21];
        restart();
        assertEquals(runs, GameScreen.sessionState.values[21]);
        assertEquals(1234, GameScreen.coins);
        assertEquals(counter, outpost(2, 0).getCounter());
        assertEquals(2, count(2));
        assertEquals(3, count(0));
        assertEquals(1, count(10));
        final ActorSprite egg = outpost(1, 0).getSlot(0);
        assertEquals(14, egg.stateKind);
        assertEquals(eggStart / 1000, egg.stateStartTime / 1000);
        assertEquals(0, outpost(2, 1).getSlot(0).typeCode == 1 ? 0 : 1);
        // The obstacle is back at the centre of cell (37, 9), since 13 + 24 = 37.
        assertEquals(outpost(10, 0).posX, MapEntity.cellCenterX(13 + 24, 9));
    }

    // the player lifts the finger while a frame runs: the next frame has the tap, and only that one
    @Test
    public void aReleaseDuringAFrameIsTheNextFramesTap()
    {
        final int[] taps = new int[1];
        // A bare GameBase whose update counts isReleased; when frameDelta is 1 it presses and
        // releases in the same update, so three steps must count exactly one release.
        final GameBase frame = new GameBase()
        {
            void update()
            {
                taps[0] += isReleased() ? 1 : 0;
                if (frameDelta == 1)
                {
                    pointerPressed(10, 10);
                    pointerReleased(10, 10);
                }
            }

            void draw(final Graphics g)
            {
            }

            void refresh()
            {
            }
        };
        GameBase.instance = GloftPDMP.gameController;
        for (int i = 1; i <= 3; i++)
        {
            frame.step(i);
        }
        assertEquals(1, taps[0]);
    }

    @Test
    public void theLoopRunsWhileResumedAndSavesEachMinuteAndPauseStopsIt() throws Exception
    {
        newPark();
        GameScreen.coins = 4321;
        // With refreshes preset to 58, the 2.5 s run is expected to reach the save made each
        // minute; zeroing coins and then loading 4321 shows that the save was written.
        GameScreen.refreshes = 58;
        GloftPDMP.gameController.resume();
        final long started = GameScreen.playTime;
        Thread.sleep(2500);
        assertTrue(GameScreen.playTime > started);
        GloftPDMP.gameController.pause();
        // The first 100 ms lets a frame already under way finish; after that, playTime must not
        // change for 300 ms.
        Thread.sleep(100);
        final long paused = GameScreen.playTime;
        Thread.sleep(300);
        assertEquals(paused, GameScreen.playTime);
        GameScreen.coins = 0;
        assertTrue(GameScreen.loadGame());
        assertEquals(4321, GameScreen.coins);
    }
}
