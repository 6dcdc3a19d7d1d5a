/*
 * Drives the creature flows through the running game: eggs hatch in kind 1 outposts and are
 * carried to habitats, creatures are fed to higher tiers, moved, sold, and sent to a kind 3
 * outpost to breed. Buttons on the creature screen (screen 24) are hit with pressOnScreen, which
 * reads their place from layoutTable. The bottom-bar buttons are hit with press: 100 picks up a
 * hatchery's egg, 200 plus an entity list index sends that creature to the cave, and 14 and 15
 * start breeding and send the child away. Creatures are the entities of kind 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CreaturesTest extends GameTest
{
    /**
     * Element indices in screen 24's layout, not bottom-bar text ids.
     */
    static final int FEED = 14, MOVE = 11, SELL = 16;

    static void pressOnScreen(final int element)
    {
        final short[] f = GameScreen.layoutTable[24][element];
        // Columns 2 and 3 of the element's row give its corner; the tap lands 5 px inside it.
        tap(f[2] + 5, f[3] + 5);
    }

    static int indexOf(final MapEntity entity)
    {
        int i = 0;
        // Loops forever if the entity is not in the list; the callers only pass creatures that are
        // still in the park.
        while (MapEntity.entityList[i] != entity)
        {
            i++;
        }
        return i;
    }

    static void upgrade(final Outpost building)
    {
        // State 6 makes the building upgrade at once, without any coins or menu; the wait is
        // column 10 of table 3 for its type, in seconds, plus one frame.
        building.setState((byte) 6);
        run(GameScreen.tableOf(3)[building.typeCode][10] * 1000 + 100);
    }

    static void feedToTier(final ActorSprite creature, final int tier)
    {
        // Gives enough food that only the tier limits the feeding; 300 presses is a bound that
        // makes a stuck feed fail the test instead of hanging it.
        GameScreen.food = 100000;
        tapOn(creature);
        assertEquals(24, GameScreen.currentScreen);
        for (int i = 0; creature.tier < tier; i++)
        {
            assertTrue(i < 300);
            pressOnScreen(FEED);
        }
        pressOnScreen(17);
    }

    @Test
    public void theEggHatchesAndGoesToAHabitatOfItsElements()
    {
        newPark();
        final Outpost hatchery = outpost(1, 0);
        final Outpost fire = outpost(2, 0);
        final ActorSprite egg = hatchery.getSlot(0);
        // Column 9 of table 2 is the egg's hatch time in seconds; half a second before it the egg
        // is still in state 14, and just after it, it is in state 15.
        run(GameScreen.tableOf(2)[egg.typeCode][9] * 1000 - 500);
        assertEquals(14, egg.stateKind);
        run(600);
        assertEquals(15, egg.stateKind);
        // The upgrade gives the fire habitat room for a second creature and 12 experience.
        upgrade(fire);
        tapOn(hatchery);
        press(100);
        assertEquals(0, GameScreen.heldSlot);
        tapOn(fire);
        assertEquals(4, egg.stateKind);
        assertSame(fire, egg.getHost());
        assertNull(hatchery.getSlot(0));
        assertEquals(1, GameScreen.discovered[egg.typeCode]);
        // The 12 experience comes from the upgrade and the 20 from placing the hatched creature.
        assertEquals(12 + 20, GameScreen.experience);
        assertEquals(-1, GameScreen.heldSlot);
    }

    @Test
    public void aCreatureMovesOnlyToAHabitatOfItsElements()
    {
        newPark();
        final Outpost fire = outpost(2, 0);
        final Outpost water = outpost(2, 1);
        upgrade(fire);
        upgrade(water);
        final ActorSprite steam = outpost(1, 0).getSlot(0);
        // 30.1 s hatches the egg still waiting in the hatchery.
        run(30100);
        tapOn(outpost(1, 0));
        press(100);
        tapOn(fire);
        final ActorSprite flamby = fire.getSlot(0);
        GameScreen.openCreature(flamby);
        pressOnScreen(MOVE);
        tapOn(water);
        // The fire creature is refused by the water habitat: it stays home and is no longer held.
        assertSame(fire, flamby.getHost());
        assertNull(GameScreen.heldActor);
        GameScreen.openCreature(steam);
        pressOnScreen(MOVE);
        tapOn(water);
        assertSame(water, steam.getHost());
        assertEquals(1, fire.slotCount);
        assertEquals(2, water.slotCount);
        assertEquals(-1, GameScreen.heldSlot);
    }

    @Test
    public void feedingRaisesTheLevelAtTheThresholdAndStopsAt20()
    {
        newPark();
        final ActorSprite creature = outpost(2, 0).getSlot(0);
        tapOn(creature);
        GameScreen.food = 25;
        pressOnScreen(FEED);
        pressOnScreen(FEED);
        pressOnScreen(FEED);
        // With 25 food, three feeds leave 5 and do not reach tier 2; tryLevelUp then fails without
        // spending anything.
        assertEquals(1, creature.tier);
        assertEquals(5, GameScreen.food);
        assertFalse(creature.tryLevelUp());
        assertEquals(5, GameScreen.food);
        GameScreen.food = 20;
        pressOnScreen(FEED);
        assertEquals(1, creature.tier);
        pressOnScreen(FEED);
        assertEquals(2, creature.tier);
        assertEquals("x 15", GameScreen.captions[24][19]);
        feedToTier(creature, 4);
        // At tier 4, stats[9] becomes 1, the flag collectIdleIndices reads for adults.
        assertEquals(1, creature.stats[9]);
        feedToTier(creature, 20);
        assertEquals(GameScreen.uiText(107), GameScreen.captions[24][19]);
        // At tier 20 the caption changes to text 107 and column 12 of the FEED element is 0; a
        // further feed then changes neither the tier nor the food.
        assertEquals(0, GameScreen.layoutTable[24][FEED][12]);
        final int food = GameScreen.food;
        tapOn(creature);
        pressOnScreen(FEED);
        assertEquals(20, creature.tier);
        assertEquals(food, GameScreen.food);
    }

    @Test
    public void aLevelUpShowsItsBurstAndTheFeedsBoth()
    {
        newPark();
        final ActorSprite creature = outpost(2, 0).getSlot(0);
        tapOn(creature);
        GameScreen.food = 1000;
        for (int i = 0; creature.tier < 2; i++)
        {
            assertTrue(i < 10);
            // Each feed waits 3 s, so only the burst of the level-up remains when effects are
            // counted 200 ms later; 3 s after that both effects are gone.
            run(3000);
            pressOnScreen(FEED);
        }
        run(200);
        assertEquals(2, GameScreen.effects.size());
        run(3000);
        assertEquals(0, GameScreen.effects.size());
    }

    @Test
    public void theCaveButtonsNameAndSendTheirCreaturesAfterTheParkIsSortedAgain()
    {
        newPark();
        final ActorSprite a = outpost(2, 0).getSlot(0);
        final ActorSprite b = outpost(2, 1).getSlot(0);
        feedToTier(a, 4);
        feedToTier(b, 4);
        final Outpost cave = outpost(3, 0);
        tapOn(outpost(4, 0));
        press(2);
        tapOn(cave);
        // The cave's buttons are named 200 plus the creature's index in the entity list.
        press(200 + indexOf(a));
        tapOn(cave);
        run(GameScreen.tableOf(3)[4][10] * 1000 + 100);
        // While the farm was upgrading the cave's menu stayed open; indexOf is computed again for
        // b, so the button has to match b's index in the list as it stands after the upgrade.
        assertEquals(2, outpost(4, 0).level);
        press(200 + indexOf(b));
        assertSame(cave, b.getHost());
    }

    @Test
    public void twoAdultsBreedAnEggOfTheirElements()
    {
        newPark();
        final Outpost fire = outpost(2, 0);
        final Outpost water = outpost(2, 1);
        final Outpost cave = outpost(3, 0);
        final ActorSprite a = fire.getSlot(0);
        final ActorSprite b = water.getSlot(0);
        feedToTier(a, 5);
        feedToTier(b, 4);
        tapOn(cave);
        press(200 + indexOf(a));
        assertSame(cave, a.getHost());
        assertSame(fire, a.getPreviousHost());
        // A creature in the cave keeps its old host, and its place there stays taken, so fire
        // accepts no other creature.
        assertFalse(fire.canAcceptSlot());
        tapOn(cave);
        press(200 + indexOf(b));
        tapOn(cave);
        press(14);
        assertEquals(23, cave.stateKind);
        assertEquals(17, a.stateKind);
        run(20100);
        // 20.1 s of breeding brings the cave from 23 to 22; tapping it then sends both parents
        // home and leaves one new creature in the cave.
        assertEquals(22, cave.stateKind);
        final int before = count(0);
        tapOn(cave);
        assertEquals(25, cave.stateKind);
        assertSame(fire, a.getHost());
        assertSame(water, b.getHost());
        assertEquals(4, a.stateKind);
        assertEquals(before + 1, count(0));
        final ActorSprite child = cave.getSlot(0);
        assertEquals(26, child.stateKind);
        for (int i = 10; i < 13; i++)
        {
            // Each of the child's stats 10 to 12 is 15, 0 or 1.
            assertTrue(child.stats[i] == 15 || child.stats[i] == 0 || child.stats[i] == 1);
        }
        // Slot 0 of the hatchery is emptied so that the child can go there as an egg (state 14).
        outpost(1, 0).clearSlot(0);
        tapOn(cave);
        press(15);
        assertEquals(4, cave.stateKind);
        assertSame(outpost(1, 0), child.getHost());
        assertEquals(14, child.stateKind);
    }

    @Test
    public void aSoldCreaturePaysAndLeaves()
    {
        newPark();
        final Outpost fire = outpost(2, 0);
        final ActorSprite creature = fire.getSlot(0);
        tapOn(creature);
        pressOnScreen(SELL);
        assertEquals(540, GameScreen.coins);
        assertEquals(0, fire.slotCount);
        assertEquals(2, count(0));
    }

    @Test
    public void parentsOfOneElementHaveChildrenOfIt()
    {
        newPark();
        final ActorSprite a = outpost(2, 0).getSlot(0);
        // A creature paired with itself has offspring of type 0.
        assertEquals(0, a.chooseOffspringType(a));
    }

    @Test
    public void idleAdultsComeHighestLevelFirst()
    {
        newPark();
        final ActorSprite a = outpost(2, 0).getSlot(0);
        final ActorSprite b = outpost(2, 1).getSlot(0);
        // No creature of the new park is an adult yet; with the flag set, b (tier 9) comes before
        // a (tier 5).
        assertEquals(0, ActorSprite.collectIdleIndices().length);
        a.stats[9] = b.stats[9] = 1;
        a.tier = 5;
        b.tier = 9;
        final int[] idle = ActorSprite.collectIdleIndices();
        assertSame(b, MapEntity.entityList[idle[0]]);
        assertSame(a, MapEntity.entityList[idle[1]]);
    }
}
