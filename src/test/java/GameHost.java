/**
 * Starts the MIDlet in MicroEmulator's headless host with the descriptor, as the player's window
 * does, and waits for what the tests look for.
 */
class GameHost
{
    interface Condition
    {
        boolean holds();
    }

    static void start() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(new Runnable()
        {
            public void run()
            {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--propertiesjad", "GloftCATZ.jad", "GloftCATZ"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor(new Condition() { public boolean holds() { return GameCanvas.frameCounter > 0; } }, 20000);
    }

    static boolean waitFor(Condition c, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** Presses and releases a key, then waits two ticks for the game to take it. */
    static void press(int keyCode) throws InterruptedException
    {
        GloftCATZ.gameCanvas.keyPressed(keyCode);
        GloftCATZ.gameCanvas.keyReleased(keyCode);
        waitTicks(2);
    }

    static void waitTicks(int n) throws InterruptedException
    {
        final int tick = GameCanvas.frameCounter + n;
        waitFor(new Condition() { public boolean holds() { return GameCanvas.frameCounter >= tick; } }, 2000);
    }

    /** Pauses the game as the host does, and lets the tick under way end, for a test to set up. */
    static void pause() throws InterruptedException
    {
        GloftCATZ.instance.pauseApp();
        Thread.sleep(200);
    }

    /**
     * Starts the game again after pause(), and returns once MicroEmulator's event thread has run
     * the show that the start queues and the hide of the old screen that the show queues in turn:
     * a next pause and start can't overtake them then and leave the game paused.
     */
    static void resume() throws InterruptedException
    {
        GloftCATZ.instance.startApp();
        final boolean[] done = new boolean[1];
        GloftCATZ.display.callSerially(new Runnable()
        {
            public void run()
            {
                // the show has run: the hide it queued stands before this one
                GloftCATZ.display.callSerially(new Runnable() { public void run() { done[0] = true; } });
            }
        });
        waitFor(new Condition() { public boolean holds() { return done[0]; } }, 20000);
    }

    /**
     * Holds a hero still on a tile, as the hand's lift does (state 12, not under control), so that
     * it can't walk onto the tiles a test uses; a hero that had the ball lets go of it. The game
     * is paused meanwhile.
     */
    static void hold(Actor hero, int col, int row) throws InterruptedException
    {
        pause();
        hero.controllable = false;
        hero.velX = 0;
        hero.velY = 0;
        hero.posX = (col << 12) + 2048;
        hero.posY = (row << 12) + 2048;
        GameCanvas.trySetState(hero, 12);
        GameCanvas.setTileValue(col, row, hero.ownTileMark);
        if (GameCanvas.ballHolder == hero)
            GameCanvas.ballHolder = null;
        resume();
    }

    static int gameKey(int action)
    {
        return GloftCATZ.gameCanvas.getKeyCode(action);
    }
}
