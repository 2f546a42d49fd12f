/*
 * Runs in name order against one MIDlet that startHost launches once, so the a, b, c prefixes fix
 * the sequence and the exit test must run last. The first test checks the actors built from
 * scene.txt, then waits for the heroes to move and their needs to drain. The second pauses and
 * resumes through the MIDlet's own calls and checks game time and the shown canvas. The last
 * destroys the MIDlet and waits for the thread running GameCanvas.run to end.
 */
import static org.junit.Assert.*;

import java.util.Iterator;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start, pause and exit of the MIDlet in MicroEmulator's headless host.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest
{
    @BeforeClass
    public static void startHost() throws Exception
    {
        GameHost.start();
    }

    /**
     * Finds the game thread by a GameCanvas.run frame on its stack; null once that thread has
     * ended.
     */
    static Thread gameThread()
    {
        for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            StackTraceElement[] stack = (StackTraceElement[]) e.getValue();
            for (int i = 0; i < stack.length; i++)
                if (stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run"))
                    return (Thread) e.getKey();
        }
        return null;
    }

    /**
     * Sums the first ten stats, the figure the drain check compares.
     */
    static int needsTotal(Actor hero)
    {
        int total = 0;
        for (int i = 0; i < 10; i++)
            total += hero.stats[i];
        return total;
    }

    @Test
    public void a_theSceneIsBuiltAndTheHeroesWalkAndGetNeedy() throws Exception
    {
        String[][] lines = GameCanvas.readLines(GameCanvas.readResource("/scene.txt"));
        final int[][] start = new int[2][];
        int built = 0;
        for (int n = 0; n < lines.length; n++)
        {
            if (lines[n].length == 0 || !lines[n][0].equals("actor"))
                continue;
            // Field 1 of an actor line is its type; fields 3 and 4 shifted right by 4 give the
            // start tile's column and row.
            int type = Integer.parseInt(lines[n][1]);
            assertNotNull("actor " + type, GameCanvas.actors[type]);
            assertEquals(type, GameCanvas.actors[type].channelType);
            // Only types 0 and 1, the heroes, get a start tile recorded.
            if (type <= 1)
                start[type] = new int[] {Integer.parseInt(lines[n][3]) >> 4, Integer.parseInt(lines[n][4]) >> 4};
            built++;
        }
        assertTrue(built > 20);
        // the descriptor gives the version that TextRenderer's ^ code draws
        assertEquals("1.0.0", GloftCATZ.instance.getAppProperty("MIDlet-Version"));
        // resetStats' starting needs
        final int startNeeds = 4000 + 7000 + 4000 + 2000 + 1000 + 9900 + 4 * 6000;
        assertTrue("a hero leaves its start tile", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds()
            {
                for (int i = 0; i <= 1; i++)
                {
                    Actor h = GameCanvas.actors[i];
                    // Either hero leaving its start tile is enough.
                    if ((h.posX >> 12) != start[i][0] || (h.posY >> 12) != start[i][1])
                        return true;
                }
                return false;
            }
        }, 20000));
        assertTrue("the needs drain", GameHost.waitFor(new GameHost.Condition()
        {
            public boolean holds()
            {
                return needsTotal(GameCanvas.actors[0]) < startNeeds && needsTotal(GameCanvas.actors[1]) < startNeeds;
            }
        }, 20000));
    }

    @Test
    public void b_pauseStopsGameTimeAndResumeShowsTheSameGame() throws Exception
    {
        GameCanvas canvas = GloftCATZ.gameCanvas;
        GloftCATZ.instance.pauseApp();
        // The wait lets the tick under way end before elapsedTime is sampled.
        Thread.sleep(300);
        int time = GameCanvas.elapsedTime;
        Thread.sleep(700);
        // 700 ms on, a paused game's time has not moved.
        assertEquals(time, GameCanvas.elapsedTime);

        GloftCATZ.instance.startApp();
        final int paused = time;
        // After startApp, time must pass 500 beyond the paused value within five seconds.
        assertTrue("game time goes on", GameHost.waitFor(new GameHost.Condition() { public boolean holds() { return GameCanvas.elapsedTime > paused + 500; } }, 5000));
        // Resume keeps the same canvas and makes it current again.
        assertSame(canvas, GloftCATZ.gameCanvas);
        assertSame(canvas, GloftCATZ.display.getCurrent());
    }

    @Test
    public void c_exitEndsTheGameThread() throws Exception
    {
        assertNotNull(gameThread());
        // the event thread is busy, so the loop waits in serviceRepaints for a paint when the exit comes
        GloftCATZ.display.callSerially(new Runnable()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(600);
                }
                catch (InterruptedException e)
                {
                }
            }
        });
        // The delay lets the queued 600 ms sleep take the event thread before destroyApp is
        // called.
        Thread.sleep(150);
        GloftCATZ.instance.destroyApp(true);
        // The game thread must be gone within five seconds.
        assertTrue(GameHost.waitFor(new GameHost.Condition() { public boolean holds() { return gameThread() == null; } }, 5000));
    }
}
