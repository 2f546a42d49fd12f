import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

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

    static Actor hand()
    {
        return GameCanvas.actors[4];
    }

    static boolean handStill() throws InterruptedException
    {
        return GameHost.waitFor(new GameHost.Condition() { public boolean holds() { return !hand().hasMovement(); } }, 2000);
    }

    @Test
    public void arrowsMoveTheHandATileButNotIntoAWall() throws Exception
    {
        GameHost.press(Canvas.KEY_NUM1);
        int row = hand().posY >> 12;
        for (int i = 0; i < GameCanvas.mapWidth; i++)
        {
            GameHost.press(GameHost.gameKey(Canvas.LEFT));
            assertTrue(handStill());
        }
        // the hand stops beside the room's west wall
        int col = hand().posX >> 12;
        assertEquals(1, col);
        assertEquals(row, hand().posY >> 12);

        GameHost.press(GameHost.gameKey(Canvas.RIGHT));
        assertTrue(handStill());
        assertEquals(col + 1, hand().posX >> 12);
        assertEquals(row, hand().posY >> 12);
    }

    @Test
    public void ballModeSendsTheActiveHeroAfterTheBallAndItsKickMovesIt() throws Exception
    {
        GameHost.press(Canvas.KEY_NUM1);
        for (int i = 0; i < 3; i++)
        {
            GameHost.press(GameHost.gameKey(Canvas.RIGHT));
            handStill();
        }
        GameHost.press(Canvas.KEY_NUM8);
        assertTrue("a hero takes the queued route", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return GameCanvas.activeActor != null; }
        }, 20000));
        final Actor hero = GameCanvas.activeActor;
        GameHost.press(Canvas.KEY_NUM4);
        assertTrue("the hero plays ball", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return hero.animId >= 67 && hero.animId <= 73; }
        }, 5000));
        // Only a kick gives the ball an acceleration (a braking one).
        final int[] kickedAt = new int[2];
        assertTrue("the hero kicks", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return hand().accX != 0 || hand().accY != 0; }
        }, 60000));
        kickedAt[0] = hand().posX;
        kickedAt[1] = hand().posY;
        assertTrue("the kick moves the ball", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return Math.abs(hand().posX - kickedAt[0]) + Math.abs(hand().posY - kickedAt[1]) >= 1024; }
        }, 2000));
        GameHost.press(Canvas.KEY_NUM0);
    }

    @Test
    public void aCloseUpCommandOpensTheCloseUpAndItsPopupTextIsDrawn() throws Exception
    {
        final Actor closeUp = GameCanvas.actors[2];
        GameHost.press(Canvas.KEY_NUM7);
        assertTrue("the close-up opens", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return closeUp.animId == 7 && (closeUp.flags & 1) == 0; }
        }, 20000));
        GameHost.press(Canvas.KEY_NUM7);
        assertTrue("its popup shows", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return GameCanvas.popupText == GameCanvas.getText(306); }
        }, 5000));
        final int tick = GameCanvas.frameCounter;
        GameHost.waitFor(new GameHost.Condition() { public boolean holds() { return GameCanvas.frameCounter > tick + 1; } }, 2000);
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
    public void starSelectsTheOtherHeroAndPoundCarriesIt() throws Exception
    {
        final Actor hero = GameCanvas.selectedHero() == GameCanvas.actors[0] ? GameCanvas.actors[1] : GameCanvas.actors[0];
        GameHost.press(Canvas.KEY_STAR);
        assertSame(hero, GameCanvas.selectedUnit);

        GameHost.press(Canvas.KEY_POUND);
        assertTrue("the hand lifts the hero", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return GameCanvas.bossActor == hero && GameCanvas.menuMode == 21; }
        }, 5000));
        GameHost.press(GameHost.gameKey(Canvas.RIGHT));
        assertTrue(handStill());
        GameHost.press(GameHost.gameKey(Canvas.UP));
        assertTrue(handStill());
        Thread.sleep(150);
        assertEquals(hand().posX, hero.posX);
        assertEquals(hand().posY, hero.posY);

        GameHost.press(Canvas.KEY_POUND);
        assertTrue("the hand puts the hero down", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds() { return GameCanvas.bossActor == null && hero.controllable; }
        }, 5000));
    }
}
