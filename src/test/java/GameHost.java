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
        final int tick = GameCanvas.frameCounter;
        waitFor(new Condition() { public boolean holds() { return GameCanvas.frameCounter > tick + 1; } }, 2000);
    }

    static int gameKey(int action)
    {
        return GloftCATZ.gameCanvas.getKeyCode(action);
    }
}
