import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The room's actors on the running game: the visiting animal's walks and a hero leaving by the
 * window (effect 57) and coming back in at the room's far side.
 */
public class RoomActorsTest
{
    @BeforeClass
    public static void startHost() throws Exception
    {
        GameHost.start();
    }

    static String tile(Actor a)
    {
        return (a.posX >> 12) + "," + (a.posY >> 12);
    }

    @Test
    public void theVisitingAnimalWalksToTheTileItPicks() throws Exception
    {
        final Actor animal = GameCanvas.actors[18];
        // the heroes, who roam, are held at the room's far side from the animal's area (201)
        GameHost.hold(GameCanvas.actors[0], 1, 10);
        GameHost.hold(GameCanvas.actors[1], 3, 10);
        for (int walk = 0; walk < 5; walk++)
        {
            animal.stateId = 2;
            assertTrue(GameHost.waitFor(new GameHost.Condition() { public boolean holds() { return animal.stateId == 3; } }, 2000));
            String picked = animal.pickedCol + "," + animal.pickedRow;
            assertTrue("arrives", GameHost.waitFor(new GameHost.Condition() { public boolean holds() { return animal.stateId != 3; } }, 10000));
            assertEquals(picked, tile(animal));
        }
    }

    @Test
    public void aHeroLeavesByTheWindowTwoRowsUpAndComesBackAt18_5() throws Exception
    {
        final Actor hero = GameCanvas.actors[1];
        // the other hero is held away from the window's side of the room
        GameHost.hold(GameCanvas.actors[0], 1, 10);
        // the hero stands on point 111, below the window, on effect 55 (as state 26 sends it there)
        GameHost.pause();
        final int row = Actor.targetPoints[23] >> 4;
        hero.posX = (Actor.targetPoints[22] >> 4 << 12) + 2048;
        hero.posY = (row << 12) + 2048;
        hero.velX = 0;
        hero.velY = 0;
        hero.stateId = 27;
        hero.effectCode = 55;
        hero.moveDone = true;
        hero.controllable = true;
        GameHost.resume();
        assertTrue("it rises and goes", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return hero.effectCode == 57 && (hero.flags & Actor.FLAG_HIDDEN) != 0; }
        }, 5000));
        assertEquals(row - 2, hero.posY >> 12);
        final String[] back = new String[1];
        assertTrue("it comes back in and gets control", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds()
            {
                back[0] = tile(hero);
                return (hero.flags & Actor.FLAG_HIDDEN) == 0 && hero.controllable && hero.stateId == 26;
            }
        }, 15000));
        assertEquals("18,5", back[0]);
        final int tick = GameCanvas.frameCounter;
        assertTrue("the game goes on", GameHost.waitFor(new GameHost.Condition() { public boolean holds() { return GameCanvas.frameCounter > tick + 5; } }, 2000));
    }
}
