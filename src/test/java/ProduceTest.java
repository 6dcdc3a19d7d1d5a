/*
 * Checks the producing outposts after newPark: a crop's growth and harvest, a habitat's coin
 * counter filling to its cap and being collected, the obstacle being cleared across a save and a
 * load, the daily bonus, and a ParticleSystem's lifetime. Expected amounts come from
 * GameScreen.tableOf, so they follow the data tables and are not fixed numbers.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ProduceTest extends GameTest
{
    @Test
    public void aCropGrowsAndIsHarvestedWithItsFoodAndXp() throws Exception
    {
        newPark();
        final Outpost farm = outpost(4, 0);
        final int crop = 1;
        tapOn(farm);
        // Input 20 plus the crop's row plants that crop; growing takes column 1 of that row in
        // seconds, and 100 ms is added as margin.
        press(20 + crop);
        assertEquals(10, farm.stateKind);
        run(GameScreen.tableOf(13)[crop][1] * 1000 + 100);
        assertEquals(11, farm.stateKind);
        tapOn(farm);
        assertEquals(4, farm.stateKind);
        // The harvest adds column 2 of the row to the starting 100 food and adds column 5 to
        // experience.
        assertEquals(100 + GameScreen.tableOf(13)[crop][2], GameScreen.food);
        assertEquals(GameScreen.tableOf(13)[crop][5], GameScreen.experience);
        // each reward, the food and the XP, drops a coin of 5: it lies until it is tapped, or for 4 s
        run(2000);
        assertEquals(500, GameScreen.coins);
        // A tap 10 pixels up and left of the first shadow picks up one coin; the untapped coin is
        // credited once its 4 s, spent here by Thread.sleep, run out.
        tap(Outpost.shadows[0].screenX - 10, Outpost.shadows[0].screenY - 10);
        run(1000);
        assertEquals(505, GameScreen.coins);
        Thread.sleep(4000);
        run(1000);
        assertEquals(510, GameScreen.coins);
    }

    @Test
    public void aHabitatFillsUpToItsCapAndItsCoinsAreCollected()
    {
        newPark();
        GameScreen.experience = 1;
        final Outpost habitat = outpost(2, 0);
        // With experience at 1, 96 s of play gives fewer than 25 coins; 120 s more reaches the cap
        // of 50, and counter holds there.
        run(96000);
        assertTrue(habitat.getCounter() < 25);
        tapOn(habitat);
        assertTrue(habitat.getCounter() > 0);
        MapEntity.deselectCurrent();
        run(120000);
        assertEquals(50, habitat.counter);
        final int coins = GameScreen.coins;
        tapOn(habitat);
        // Collecting moves all 50 into coins and starts the count again from 0.
        assertEquals(0, habitat.counter);
        assertEquals(coins + 50, GameScreen.coins);
        run(8000);
        assertTrue(habitat.getCounter() > 0);
    }

    @Test
    public void theObstacleIsClearedAndStaysCleared()
    {
        newPark();
        final Outpost obstacle = outpost(10, 0);
        tapOn(obstacle);
        press(9);
        // Clearing costs 50 of the 500 coins and sets state 19; after a save and a load the
        // obstacle keeps its place and state, and 10 s later it reaches 21.
        assertEquals(450, GameScreen.coins);
        assertEquals(19, obstacle.stateKind);
        GameScreen.saveGame();
        java.util.Arrays.fill(MapEntity.entityList, null);
        GameScreen.loadGame();
        final Outpost loaded = outpost(10, 0);
        assertEquals(obstacle.posX, loaded.posX);
        assertEquals(19, loaded.stateKind);
        run(10100);
        assertEquals(21, loaded.stateKind);
        tapOn(loaded);
        // The last tap removes it, gives 5 XP, sets playerState value 7 to 1 and leaves cell type
        // 0, so the next load has no obstacle.
        assertEquals(0, count(10));
        assertEquals(5, GameScreen.experience);
        assertEquals(1, GameScreen.playerState.values[7]);
        assertEquals(0, MapEntity.cellTypeAt(MapEntity.cellIndex(loaded.posX, loaded.posY)));
        GameScreen.saveGame();
        java.util.Arrays.fill(MapEntity.entityList, null);
        GameScreen.loadGame();
        assertEquals(0, count(10));
    }

    @Test
    public void theBonusPaysOnceADay()
    {
        newPark();
        final Outpost bonus = outpost(7, 0);
        tapOn(bonus);
        assertEquals(5100, GameScreen.food);
        run(60000);
        tapOn(bonus);
        assertEquals(5100, GameScreen.food);
        // The value rebuilt from high half 18 and low half 19 is a day minus 60200 ms; setting
        // offlineTime to that amount lets the next tap pay again, raising food from 5100 to 10100.
        assertEquals(86400000 - 60200, GameScreen.playerState.values[18] << 16 | GameScreen.playerState.values[19] & 0xffff);
        GameScreen.offlineTime = 86400000 - 60200;
        run(100);
        tapOn(bonus);
        assertEquals(10100, GameScreen.food);
    }

    @Test
    public void particlesLiveTheirLifetime()
    {
        // With these settings, all 4 particles are alive after the first 100 ms update and still
        // alive after the fifth, and the sixth leaves the system finished; the renders in between
        // cover drawing.
        final ParticleSystem sparkle = ParticleSystem.create(4, 0, 500, -256, 256, -512, -256, 0, 1000, 1000);
        sparkle.spawnArea[0] = 100;
        sparkle.spawnArea[1] = 50;
        sparkle.update(100);
        assertEquals(4, sparkle.aliveCount);
        for (int i = 0; i < 3; i++)
        {
            sparkle.update(100);
            sparkle.render(screen, GameScreen.sprites[3][0], 1, 0, 0, false, (byte) 0);
        }
        sparkle.update(100);
        assertEquals(4, sparkle.aliveCount);
        sparkle.update(100);
        assertTrue(sparkle.isFinished());
    }
}
