/*
 * MIDlet entry point that holds a single static instance, Display and GameCanvas. The first
 * startApp creates the canvas, shows it and starts it on its own thread. Later calls only show it
 * again. pauseApp forwards to the canvas's hideNotify, and destroyApp calls GameCanvas.shutdown
 * before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCATZ extends MIDlet
 {
     static GloftCATZ instance;

     static GameCanvas gameCanvas;

     static Display display;

    public GloftCATZ()
     {
         instance = this;
     }

     public final void startApp()
     {
         if (display == null)
             display = Display.getDisplay(this);

         if (gameCanvas == null)
         {
             gameCanvas = new GameCanvas();

             display.setCurrent(gameCanvas);

             new Thread(gameCanvas).start();

             // Returning here skips the second setCurrent, which the first start has already done.
             return;
         }

         display.setCurrent(gameCanvas);
     }

     public final void pauseApp()
     {
         gameCanvas.hideNotify();
     }

     public final void destroyApp(boolean unconditional)
     {
         if (gameCanvas != null)
             GameCanvas.shutdown();

         notifyDestroyed();
     }
}
