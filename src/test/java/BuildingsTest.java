import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class BuildingsTest extends GameTest
{
    static final int BUILD = 1, UPGRADE = 2, MOVE = 3, SELL = 4, INFO = 5, OK = 6;

    @Test
    public void aFarmIsBoughtBuiltAndFinished()
    {
        newPark();
        press(BUILD);
        tap(300, 30 + 4 * 36 + 10);
        final Outpost farm = GameScreen.placing;
        assertEquals(4, farm.kind);
        assertEquals(1, farm.stateKind);
        press(OK);
        assertEquals(400, GameScreen.coins);
        assertEquals(2, farm.stateKind);
        run(9800);
        assertEquals(2, farm.stateKind);
        run(300);
        assertEquals(3, farm.stateKind);
        tapOn(farm);
        assertEquals(4, farm.stateKind);
        assertEquals(5, GameScreen.experience);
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
        drag(x - GameScreen.cameraX + 20, y - GameScreen.cameraY, x - GameScreen.cameraX + 20 + 96, y - GameScreen.cameraY + 48);
        press(OK);
        assertEquals(4, farm.stateKind);
        assertEquals(x + 96, farm.posX);
        assertEquals(y + 48, farm.posY);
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
        final int scrolled = GameScreen.cameraX2;
        assertTrue(scrolled > 0);
        drag(200, 100, 200, 160);
        assertTrue(GameScreen.cameraX2 < scrolled);
        tap(10, 100);
        assertNull(GameScreen.dialog);
    }

    @Test
    public void theBuildListClampsItsScrollAndFindsItsItems()
    {
        final ScrollGrid list = new ScrollGrid();
        list.setCount(6);
        list.setSingleColumn();
        list.setWidths(166);
        list.setHeights(36);
        list.setItemWidths(162);
        list.setItemHeights(34);
        list.setMinHeight(176);
        assertEquals(0, list.indexAt(10, 5));
        assertEquals(1, list.indexAt(10, 40));
        assertEquals(-1, list.indexAt(10, 35));
        assertEquals(-1, list.indexAt(170, 5));
        list.scrollBy(0, -1000);
        assertEquals(-40, list.getScrollY());
        assertEquals(5, list.indexAt(10, 170));
        list.scrollBy(0, 1000);
        assertEquals(0, list.getScrollY());
        list.startFling(0, -30);
        int last = 0;
        for (int i = 0; i < 20; i++)
        {
            list.applyFriction();
            assertTrue(list.getScrollY() <= last);
            last = list.getScrollY();
        }
        assertTrue(last < -30 && last >= -40);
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
            highest = Math.max(highest, GameScreen.cameraX2);
        }
        assertTrue(GameScreen.cameraX2 < highest);
        while (GameScreen.cameraX2 < highest)
        {
            dialog.update();
        }
        GameScreen.cheatEnabled = true;
        for (int i = 0; i < 12; i++)
        {
            GameBase.pointerY = GameBase.getPrevPointerY() + 10;
            dialog.update();
            dialog.paint(GameBase.graphics);
        }
        GameScreen.cheatEnabled = false;
    }
}
