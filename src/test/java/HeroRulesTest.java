import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * The heroes' rules on the scene as the start builds it, without the host: the way they walk, the
 * choice of what to do next, the box, and when a one-shot part is done.
 */
public class HeroRulesTest
{
    Actor hero, partner;

    @Before
    public void loadTheScene()
    {
        GameCanvas.random = new Random(42);
        GameCanvas.listHead = null;
        Arrays.fill(GameCanvas.slotSprites, null);
        Arrays.fill(GameCanvas.slotKinds, 0);
        GameCanvas.load();
        hero = GameCanvas.actors[0];
        partner = GameCanvas.actors[1];
    }

    static void put(Actor a, int col, int row)
    {
        a.posX = (col << 12) + 2048;
        a.posY = (row << 12) + 2048;
    }

    @Test
    public void aHeroWalksTheShortestWayAroundAWall()
    {
        String rows = "0000000" + "0000100" + "0001000" + "0000000" + "0000000" + "0110010";
        GameCanvas.mapWidth = 7;
        GameCanvas.mapHeight = 6;
        GameCanvas.tileMap = new byte[42];
        for (int i = 0; i < 42; i++)
            GameCanvas.tileMap[i] = (byte) (rows.charAt(i) - '0');
        GameCanvas.tileFlags = (byte[]) GameCanvas.tileMap.clone();
        put(hero, 0, 5);
        put(GameCanvas.actors[19], 5, 2); // state 32 walks the hero to actor 19
        hero.stateId = 32;
        hero.update2();
        // up two and along row 3 is 8 steps; over the wall at (4,1) it is 12
        assertEquals(8, hero.pathIndex + 1);
    }

    @Test(timeout = 5000)
    public void aHeroOffTheMapDoesNothingAndTheTickGoesOn()
    {
        hero.posX = -1;
        hero.stateId = 32;
        hero.update2();
        assertEquals(32, hero.stateId);
    }

    @Test(timeout = 5000)
    public void aChoiceThatTheLevelForcesAndThePartnerRunsIsRolledAgain()
    {
        // level 55 forces effect 124 at the outer roll, level 101 effect 129 at the inner one
        int[][] cases = {{55, 124}, {101, 129}};
        for (int i = 0; i < cases.length; i++)
        {
            GameCanvas.currentLevel = cases[i][0];
            partner.currentRoute = 0;
            partner.effectCode = cases[i][1];
            hero.stateId = 26;
            hero.effectCode = -1;
            hero.update2();
            assertTrue("level " + cases[i][0], hero.effectCode != cases[i][1]);
        }
    }

    @Test
    public void theBoxEffect29EndsWithASlotOnTheHerosTileAsEffect28Does()
    {
        // the walk to the box (167) goes on as 30 when the box is not on frame 0, and 30 as 29
        put(hero, 5, 5);
        partner.currentRoute = 0;
        hero.currentRoute = 8;
        hero.effectCode = 29;
        hero.finished = true;
        hero.controllable = true;
        hero.modeTimer = -1;
        hero.update();
        assertEquals(32, hero.effectCode);
        int slot = 0;
        while (slot < 40 && GameCanvas.slotKinds[slot] != 2)
            slot++;
        assertTrue("a slot of kind 2", slot < 40);
        assertEquals((5 * 16 + 8) << 8, GameCanvas.slotSprites[slot].posX);
        assertEquals((5 * 16 + 8) << 8, GameCanvas.slotSprites[slot].posY);
    }

    @Test
    public void aPartWhoseOneShotAnimationHasEndedCountsAsDone()
    {
        hero.setFrame(0, 1);
        hero.sprites[0].looping = false;
        for (int tick = 0; tick < 12; tick++)
        {
            hero.sprites[0].advanceFrame();
            if (hero.sprites[0].finished)
                assertTrue("tick " + tick, hero.isPartDone(0));
        }
    }
}
