import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player's keys on the running game: the hand, the ball, the close-up and carrying a hero.
 */
public class PlayerKeysTest
{
    @BeforeClass
    public static void startHost() throws Exception
    {
        GameHost.start();
    }

    /**
     * The heroes roam: each test starts with both held still at the room's far side, away from
     * the tiles it uses, and the first hero selected.
     */
    @Before
    public void holdTheHeroes() throws Exception
    {
        GameHost.hold(GameCanvas.actors[0], 17, 9);
        GameHost.hold(GameCanvas.actors[1], 18, 9);
        GameCanvas.selectedUnit = null;
    }

    static Actor hand()
    {
        return GameCanvas.actors[4];
    }

    static boolean handStill() throws InterruptedException
    {
        return GameHost.waitFor(new GameHost.Condition() { public boolean holds() { return !hand().hasMovement(); } }, 2000);
    }

    /**
     * Puts the hand at rest on a tile. Column 1 is where the heroes never push it (they push a hand
     * they stand beside, into walls too), so the tests move it along that column.
     */
    static void putHand(int col, int row) throws InterruptedException
    {
        hand().velX = 0;
        hand().velY = 0;
        hand().posX = (col << 12) + 2048;
        hand().posY = (row << 12) + 2048;
        GameHost.press(Canvas.KEY_NUM1);
    }

    @Test
    public void arrowsMoveTheHandATileButNotIntoAWall() throws Exception
    {
        putHand(1, 5);
        GameHost.press(GameHost.gameKey(Canvas.LEFT));
        assertTrue(handStill());
        assertEquals(1, hand().posX >> 12);

        GameHost.press(GameHost.gameKey(Canvas.UP));
        assertTrue(handStill());
        assertEquals(1, hand().posX >> 12);
        assertEquals(4, hand().posY >> 12);
    }

    @Test
    public void ballModeSendsTheActiveHeroIntoTheBallStatesAndAKickMovesTheBall() throws Exception
    {
        // the selected hero is put down free, as the hand does
        final Actor hero = GameCanvas.actors[0];
        GameCanvas.trySetState(hero, 14);
        putHand(1, 7);
        GameHost.press(Canvas.KEY_NUM8);
        assertTrue("the hero takes the queued route", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return GameCanvas.activeActor == hero; }
        }, 20000));
        GameHost.press(Canvas.KEY_NUM4);
        assertTrue("the hero plays ball", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return hero.stateId >= 67 && hero.stateId <= 73; }
        }, 5000));
        // a kick as the hero's ball states give it, in the tick of an arrow's step: the ball goes
        // that way, brakes and stops
        final int x = hand().posX;
        GameHost.waitTicks(1);
        GloftCATZ.gameCanvas.keyPressed(GameHost.gameKey(Canvas.RIGHT));
        GameCanvas.kickDirection = 3;
        GameCanvas.kickPower = 1280;
        GloftCATZ.gameCanvas.keyReleased(GameHost.gameKey(Canvas.RIGHT));
        assertTrue("the kick moves the ball", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return hand().posX - x >= 2048; }
        }, 2000));
        assertTrue("and it stops", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return hand().velX == 0 && hand().accX == 0; }
        }, 2000));
        assertTrue(hand().posX - x < 3 * 4096);
        GameHost.press(Canvas.KEY_NUM0);
    }

    @Test
    public void aKickTowardAWallOrFurnitureLeavesTheBallOnTheFloorTileBeforeIt() throws Exception
    {
        // ball tile, kick direction (0 up, 1 down, 2 left, 3 right): the four walls, then the
        // furniture on 5,5
        int[][] kicks = {{1, 6, 2}, {18, 6, 3}, {10, 1, 0}, {10, 11, 1}, {4, 5, 3}};
        for (int i = 0; i < kicks.length; i++)
        {
            int[] k = kicks[i];
            putHand(k[0], k[1]);
            int x = hand().posX, y = hand().posY;
            GameCanvas.kickDirection = k[2];
            GameCanvas.kickPower = 1280;
            GameHost.waitTicks(12);
            String kick = "kick " + k[2] + " from " + k[0] + "," + k[1];
            assertEquals(kick, k[0] + "," + k[1], handTile());
            assertEquals(kick, 0, GameCanvas.getTerrainAt(hand().posX, hand().posY));
            assertFalse(kick, hand().hasMovement());
            // it went toward the wall before it stopped
            assertTrue(kick, (hand().posX - x) * Actor.DIR_OFFSETS[k[2] << 1] + (hand().posY - y) * Actor.DIR_OFFSETS[(k[2] << 1) + 1] > 0);
        }
    }

    @Test
    public void aCloseUpCommandOpensTheCloseUpWhoseFaceStaysOnTheScreenAndItsPopupTextIsDrawn() throws Exception
    {
        final Actor closeUp = GameCanvas.actors[2];
        GameCanvas.setCameraTargets(null, null);
        GameHost.press(Canvas.KEY_NUM7);
        assertTrue("the close-up opens", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return closeUp.stateId == 7 && (closeUp.flags & Actor.FLAG_HIDDEN) == 0; }
        }, 20000));
        // with the pet, and so the camera, at either end of the room the face stays at 88,24 on
        // the screen, and turns to the hand on its left and on its right there
        // pet column, camera x, hand columns left and right of the face on the screen
        int[][] ends = {{2, 0, 2, 9}, {17, 144, 12, 17}};
        for (int i = 0; i < ends.length; i++)
        {
            final int[] end = ends[i];
            GameHost.hold(GameCanvas.actors[0], end[0], 7);
            assertTrue("the camera follows the pet", GameHost.waitFor(new GameHost.Condition()
            {
                public boolean holds() { return Math.abs(GameCanvas.cameraX - (end[1] << 8)) < 256; }
            }, 5000));
            putHand(end[2], 1);
            GameHost.waitTicks(2);
            assertEquals(88 << 8, closeUp.sprites[0].posX);
            assertEquals(24 << 8, closeUp.sprites[0].posY);
            assertEquals(14, closeUp.sprites[0].animIndex);
            putHand(end[3], 1);
            GameHost.waitTicks(2);
            assertEquals(11, closeUp.sprites[0].animIndex);
        }
        GameHost.press(Canvas.KEY_NUM7);
        assertTrue("its popup shows", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return GameCanvas.popupText == GameCanvas.getText(306); }
        }, 5000));
        GameHost.waitTicks(2);
        // the popup's box is white; the placeholder font draws black boxes for the letters
        int[] box = new int[140 * 40];
        GameCanvas.buffer.getRGB(box, 0, 140, 18, GameCanvas.SCREEN_H - 52, 140, 40);
        int ink = 0;
        for (int i = 0; i < box.length; i++)
            if ((box[i] & 0xFFFFFF) == 0)
                ink++;
        assertTrue("text pixels: " + ink, ink > 100);
    }

    @Test
    public void poundCarriesTheSelectedHeroAndStarSelectsTheOther() throws Exception
    {
        // no hero picked yet: the first is the selected one
        final Actor hero = GameCanvas.actors[0];
        putHand(1, 5);
        GameHost.press(Canvas.KEY_POUND);
        assertTrue("the hand lifts the hero", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return GameCanvas.carriedActor == hero && GameCanvas.menuMode == 21; }
        }, 5000));
        GameHost.press(GameHost.gameKey(Canvas.DOWN));
        assertTrue(handStill());
        assertEquals(6, hand().posY >> 12);
        Thread.sleep(150);
        assertEquals(hand().posX, hero.posX);
        assertEquals(hand().posY, hero.posY);
        // the carried hero stays selected
        GameHost.press(Canvas.KEY_STAR);
        assertSame(hero, GameCanvas.selectedUnit);
        assertEquals(hand().posY, hero.posY);

        GameHost.press(Canvas.KEY_POUND);
        assertTrue("the hand puts the hero down", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return GameCanvas.carriedActor == null && hero.controllable; }
        }, 5000));

        GameHost.press(Canvas.KEY_STAR);
        assertSame(GameCanvas.actors[1], GameCanvas.selectedUnit);
    }

    static void move(int action) throws InterruptedException
    {
        GameHost.press(GameHost.gameKey(action));
        assertTrue(handStill());
    }

    static String handTile()
    {
        return (hand().posX >> 12) + "," + (hand().posY >> 12);
    }

    @Test
    public void aCarriedHeroStopsAtFurnitureAndActorsButPassesBesideThemAndUsesTheBox() throws Exception
    {
        final Actor hero = GameCanvas.actors[0];
        putHand(4, 4);
        GameHost.press(Canvas.KEY_POUND);
        assertTrue(GameHost.waitFor(new GameHost.Condition() { public boolean holds() { return GameCanvas.carriedActor == hero; } }, 5000));
        move(Canvas.DOWN);
        assertEquals("beside the furniture on 5,5", "4,5", handTile());
        move(Canvas.RIGHT);
        assertEquals("not onto it", "4,5", handTile());
        move(Canvas.LEFT);
        move(Canvas.LEFT);
        assertEquals("beside actor 13 on 1,5", "2,5", handTile());
        move(Canvas.LEFT);
        assertEquals("not onto it", "2,5", handTile());
        // put down in area 216, by the box, the hero uses it
        move(Canvas.DOWN);
        move(Canvas.DOWN);
        move(Canvas.DOWN);
        assertEquals("2,8", handTile());
        GameHost.press(Canvas.KEY_POUND);
        assertTrue("the hero uses the box", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return hero.stateId == 28 || hero.stateId == 29; }
        }, 5000));
    }
}
