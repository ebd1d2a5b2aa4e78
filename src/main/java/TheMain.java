import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that owns the game loop thread; construction builds the canvas, shows it and starts the
 * loop, so run() may begin before startApp() is called.
 */
public class TheMain extends MIDlet implements CommandListener, Runnable {
    private PlayCanvas canvas;
    private Thread thread;
    public String version;

    public boolean running;
    public long frameTime;
    public long loopTime;

    public TheMain() {
        running = true;
        loopTime = 0;

        try {
            // If this throws, canvas stays null and the loop thread will fail on canvas.game.
            canvas=new PlayCanvas(this);
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }

        try {
            Display.getDisplay(this).setCurrent(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            thread = new Thread(this);
            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void startApp() {
        version = getAppProperty("MIDlet-Version");
    }

    public final void pauseApp() {
        canvas.game.pause();
    }

    /**
     * The platform has destroyed the MIDlet: the loop ends without telling it so again.
     */
    public final void destroyApp(final boolean flag) {
        thread = null;
        running = false;
        Display.getDisplay(this).setCurrent(null);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
    }

    public final void stop() {
        running = false;
    }

    /**
     * Each pass updates, repaints, then sleeps so that a pass lasts at least 100 ms; the loop ends
     * through stop() or destroyApp().
     */
    public final void run() {
        long workTime = 0;
        long deltaTime;

        final GameEngine engine = canvas.game;
        long endTime = System.currentTimeMillis();

        while (running) {
            final long startTime = System.currentTimeMillis();
            engine.tick();
            canvas.repaintFrame();
            frameTime = System.currentTimeMillis() - startTime;

            // deltaTime is the time at which the work finished, so loopTime spans one end time to
            // the next, sleep included.
            deltaTime = frameTime + startTime;
            loopTime = deltaTime - endTime;
            endTime = deltaTime;

            // Cap the frame rate at one frame per 100 ms
            if (frameTime < 0x64L) {
                synchronized (this) {
                    try {
                        // Example: 30 ms of work gives a 70 ms wait.
                        wait(0x64L - frameTime);
                    } catch (Exception e) {
                    }
                }
                // After a sleep, frameTime reports the capped 100 ms rather than the measured work
                // time.
                frameTime = 0x64L;
            } else try {
                Thread.yield();
            } catch (Exception ignore) {
            }
        }
        // After stop() clears running, the MIDlet tells the platform it is finished.
        if (thread != null) {
            thread = null;
            notifyDestroyed();
        }
    }
}
