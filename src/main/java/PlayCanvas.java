/*
 * Full-screen canvas that builds the saved options and texts, then the game engine, and forwards
 * size changes, visibility, keys and frame painting to that engine. GameData must be loaded first
 * because its first-run result goes into the engine's constructor. Each frame is drawn into the
 * canvas's off-screen graphics and then shown by flushGraphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class PlayCanvas extends GameCanvas {
    public TheMain midlet;
    public GameEngine game;
    public Graphics graphics;
    public GameData data;

    public PlayCanvas(final TheMain midlet) {
        // false keeps key events reaching keyPressed.
        super(false);
        game = null;
        setFullScreenMode(true);
        try {
            data = new GameData();
            this.midlet = midlet;
            final boolean firstRun = data.initOptions();
            game = new GameEngine(this, firstRun);
            setFullScreenMode(true);
            game.sizeChanged(this);
            graphics = super.getGraphics();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void sizeChanged(final int w, final int h) {
        // setFullScreenMode in the constructor can trigger this before game is set, and game stays
        // null if construction failed.
        if (game != null) {
            game.sizeChanged(this);
        }
    }

    public final void exitApp() {
        midlet.stop();
    }

    @Override
    public final void hideNotify() {
        game.pause();
    }

    @Override
    public final void showNotify() {
        game.requestRedraw();
    }

    private void paintGame(final Graphics graphics) {
        try {
            // Exceptions are swallowed so repaintFrame still flushes the frame.
            game.renderFrame(graphics);
        } catch (final Exception e) {
        }
    }

    @Override
    public final void keyPressed(int keyCode) {
        // -666 is passed when getGameAction throws.
        int gameAction = -666;
        try {
            gameAction = getGameAction(keyCode);
        } catch (final Exception e) {}

        // Map the soft keys to positive codes
        if (keyCode == -21) {
            // Soft keys -21 and -22 reach the engine as 21 and 22 with game action 0.
            keyCode = 21;
            gameAction = 0;
        } else if (keyCode == -22) {
            keyCode = 22;
            gameAction = 0;
        }

        game.onKeyInput(keyCode, gameAction);
    }

    @Override
    public final void keyReleased(int keyCode) {
        if (keyCode == -21) {
            keyCode = 21;
        } else if (keyCode == -22) {
            keyCode = 22;
        }
        try {
            getGameAction(keyCode);
        } catch (final Exception e) {
        }
    }

    public final void repaintFrame() {
        paintGame(graphics);
        flushGraphics();
    }
}
