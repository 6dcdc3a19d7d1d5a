/*
 * Drives the building flows of the running game the way a player would: each test calls newPark,
 * then uses GameTest's helpers to tap the park, drag, press buttons in the bottom bar and step
 * frames, and then checks the game's static state. The building's stateKind is the main thing
 * checked: 1 while being placed, 2 while building, 3 when done, 4 when idle, 5 while moving. The
 * last test works on a Dialog directly, with no taps.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class BuildingsTest extends GameTest
{
    /**
     * Text ids of the bottom-bar buttons; press finds each one in GameScreen.menu, so a button
     * that isn't offered fails the test.
     */
    static final int BUILD = 1, UPGRADE = 2, MOVE = 3, SELL = 4, INFO = 5, OK = 6;

    @Test
    public void aFarmIsBoughtBuiltAndFinished()
    {
        newPark();
        press(BUILD);
        // This point in the build list is the one these tests use to pick the entry whose placed
        // outpost has kind 4.
        tap(300, 30 + 4 * 36 + 10);
        final Outpost farm = GameScreen.placing;
        assertEquals(4, farm.kind);
        assertEquals(1, farm.stateKind);
        press(OK);
        // The price is paid on OK, not when the entry is picked.
        assertEquals(400, GameScreen.coins);
        assertEquals(2, farm.stateKind);
        // Counting the 100 ms that press ran, 9.9 s have passed and the farm is still building;
        // after 300 ms more (10.2 s) it is done.
        run(9800);
        assertEquals(2, farm.stateKind);
        run(300);
        assertEquals(3, farm.stateKind);
        tapOn(farm);
        assertEquals(4, farm.stateKind);
        assertEquals(5, GameScreen.experience);
        // The new park already has one farm, so the built one makes two.
        assertEquals(2, count(4));
    }

    @Test
    public void aHabitatIsUpgradedToItsTopLevel()
    {
        newPark();
        GameScreen.coins = 2000;
        final Outpost habitat = outpost(2, 0);
        tapOn(habitat);
        press(UPGRADE);
        // Starting from 2000 coins, the upgrade costs 400.
        assertEquals(1600, GameScreen.coins);
        run(25100);
        assertEquals(2, habitat.level);
        assertEquals(2, habitat.getSlotLimit());
        assertEquals(100, habitat.getLevelCap());
        assertEquals(12, GameScreen.experience);
        tapOn(habitat);
        press(UPGRADE);
        run(25100);
        assertEquals(3, habitat.level);
        tapOn(habitat);
        // After two upgrades, level 3 no longer offers UPGRADE.
        for (int i = 0; i < GameScreen.menu.length; i++)
        {
            assertTrue(GameScreen.menu[i] != UPGRADE);
        }
    }

    @Test
    public void aBuildingIsMovedOverFreeCells()
    {
        newPark();
        final Outpost farm = outpost(4, 0);
        final int x = farm.posX;
        final int y = farm.posY;
        tapOn(farm);
        press(MOVE);
        assertEquals(5, farm.stateKind);
        // The drag starts 20 px right of the farm's screen position, where tapOn also taps it, and
        // moves it 96 px across and 48 px down.
        drag(x - GameScreen.cameraX + 20, y - GameScreen.cameraY, x - GameScreen.cameraX + 20 + 96, y - GameScreen.cameraY + 48);
        press(OK);
        assertEquals(4, farm.stateKind);
        assertEquals(x + 96, farm.posX);
        assertEquals(y + 48, farm.posY);
        // Moving frees the old cell (type 0) and marks the new one with type 5.
        assertEquals(0, MapEntity.cellTypeAt(MapEntity.cellIndex(x, y)));
        assertEquals(5, MapEntity.cellTypeAt(MapEntity.cellIndex(farm.posX, farm.posY)));
    }

    @Test
    public void aSoldBuildingIsRefundedAndGone()
    {
        newPark();
        final Outpost farm = outpost(4, 0);
        tapOn(farm);
        press(SELL);
        assertEquals(600, GameScreen.coins);
        assertEquals(0, count(4));
        assertEquals(0, MapEntity.cellTypeAt(MapEntity.cellIndex(farm.posX, farm.posY)));
        // Kind 2 outposts are never offered SELL.
        tapOn(outpost(2, 0));
        for (int i = 0; i < GameScreen.menu.length; i++)
        {
            assertTrue(GameScreen.menu[i] != SELL);
        }
    }

    @Test
    public void theInfoScrollsByItselfAndByDragAndCloses()
    {
        newPark();
        tapOn(outpost(2, 0));
        press(INFO);
        assertNotNull(GameScreen.dialog);
        run(1000);
        final int scrolled = GameScreen.dialogScroll;
        assertTrue(scrolled > 0);
        // Dragging the finger down 60 px scrolls the text back.
        drag(200, 100, 200, 160);
        assertTrue(GameScreen.dialogScroll < scrolled);
        tap(10, 100);
        assertNull(GameScreen.dialog);
    }

    @Test
    public void theBuildListScrollsToItsEndAndNoFurther()
    {
        newPark();
        press(BUILD);
        drag(300, 200, 300, 40);
        run(2000);
        // The same entry is now 40 px higher: the 160 px drag and the 2 s to settle scroll the
        // list only 40 px, to its end.
        tap(300, 30 + 4 * 36 - 40 + 10);
        assertEquals(4, GameScreen.placing.kind);
    }

    @Test
    public void withoutTheCoinsNothingIsBoughtBuiltOrCleared()
    {
        newPark();
        GameScreen.coins = 40;
        press(BUILD);
        tap(300, 30 + 4 * 36 + 10);
        assertNull(GameScreen.placing);
        // The text id 8 button has to be pressed here before the park's outposts can be tapped
        // again.
        press(8);
        final Outpost habitat = outpost(2, 0);
        tapOn(habitat);
        press(UPGRADE);
        assertEquals(4, habitat.stateKind);
        final Outpost obstacle = outpost(10, 0);
        tapOn(obstacle);
        press(9);
        assertEquals(4, obstacle.stateKind);
        // No action took any of the 40 coins.
        assertEquals(40, GameScreen.coins);
    }

    @Test
    public void aSaveWhileABuildingIsPlacedHoldsTheParkAsItWasBefore() throws Exception
    {
        newPark();
        GameScreen.coins = 1234;
        press(BUILD);
        tap(300, 30 + 4 * 36 + 10);
        assertNotNull(GameScreen.placing);
        // Restarting while placing: the save holds neither the outpost being placed nor a price,
        // so coins and the farm count are as they were before.
        restart();
        assertEquals(1234, GameScreen.coins);
        assertEquals(1, count(4));
        final Outpost farm = outpost(4, 0);
        final int x = farm.posX;
        final int y = farm.posY;
        tapOn(farm);
        press(MOVE);
        drag(x - GameScreen.cameraX + 20, y - GameScreen.cameraY, x - GameScreen.cameraX + 20 + 96, y - GameScreen.cameraY + 48);
        // A move that was dragged but never confirmed with OK is not saved; the farm comes back
        // idle at its old cell.
        restart();
        final Outpost moved = outpost(4, 0);
        assertEquals(4, moved.stateKind);
        assertEquals(x, moved.posX);
        assertEquals(y, moved.posY);
        assertEquals(5, MapEntity.cellTypeAt(MapEntity.cellIndex(x, y)));
        tapOn(moved);
        // press throws if MOVE is missing, so this checks the restored farm can still be moved.
        press(MOVE);
    }

    @Test
    public void theDialogWrapsAroundAndDraggingBackStaysInItsLines()
    {
        GameBase.graphics = Image.createImage(400, 240).getGraphics();
        final Dialog dialog = new Dialog();
        dialog.initText("one\ntwo\nthree", 40, 44, 320, 30, GameScreen.sprites[0][0]);
        int highest = 0;
        for (int i = 0; i < 40; i++)
        {
            dialog.update();
            dialog.paint(GameBase.graphics);
            highest = Math.max(highest, GameScreen.dialogScroll);
        }
        // Over 40 frames the scroll rose to a high point and then fell below it: it wraps around.
        assertTrue(GameScreen.dialogScroll < highest);
        while (GameScreen.dialogScroll < highest)
        {
            dialog.update();
        }
        GameScreen.dialogDragged = true;
        for (int i = 0; i < 12; i++)
        {
            // Each frame moves the pointer 10 px further down than the last.
            GameBase.pointerY = GameBase.getPrevPointerY() + 10;
            dialog.update();
            dialog.paint(GameBase.graphics);
        }
        GameScreen.dialogDragged = false;
        // Each frame of the drag scrolls back 7, so twelve frames take 84 off, and the scroll
        // stays above zero without wrapping.
        assertEquals(highest - 12 * 7, GameScreen.dialogScroll);
    }
}
