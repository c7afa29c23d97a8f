/*
 * Base class for the game's screens. Subclasses supply update, key handling, painting and the
 * enter/exit hooks, while this class keeps the title, wrapped label lines, soft-key labels and the
 * pause flag. Images in the static fields are shared by every screen and are filled in during the
 * main screen's startup, so nothing can draw them before then. Soft keys are set through
 * setSoftKeys, whose result tells the caller whether a repaint is due, and drawSoftKeys draws them
 * along the bottom of the 176×208 canvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen {

    /**
     * Raw code of the last key given to dispatchKey; handleKey implementations read it and may
     * rewrite it.
     */
    public int keyCode;
    protected byte[] title;
    protected byte[][] itemLabels = null;
    protected byte[] mainText = null;
    protected static Image frameImage = null;
    protected static Image statueImage = null;
    protected static Image symbolsImage = null;
    protected static Image mapImage = null;
    protected static Image gradientImage = null;
    private byte[] leftKey = null;
    private byte[] rightKey = null;
    private int leftKeyState;
    private int rightKeyState;

    /**
     * Costs shown in the soft-key badges; when getGameMode() returns 1, both badges show 25
     * instead.
     */
    protected byte shuffleCost = 30;
    protected byte swapCost = 30;
    protected int optionIndex = 0;
    protected int scrollOffset = 0;
    SoundPlayer sound;
    private boolean paused = false;

    /**
     * Replaces itemLabels with text wrapped to at most width pixels per line.
     */
    final void setItemLabels(byte[] text, int width) {
        this.itemLabels = ScreenRenderer.wrapLines(text, width, (byte) 4);
    }

    /**
     * The title is centred at the top of the 176-pixel-wide screen; a null title draws nothing.
     */
    final void drawTitle(Graphics g) {
        if (title != null) {
            ScreenRenderer.drawText(g, title, 88, 7,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    protected abstract void update() throws Exception;

    protected int getGameMode() {
        return 0;
    }

    /**
     * Takes the shared sound player from GameCanvas.instance, so that instance must exist before
     * any screen is built.
     */
    BaseScreen() {
        this.sound = GameCanvas.instance.sound;
    }

    /**
     * Each side draws its background piece of frameImage, then any cost badges chosen by its
     * state, then its label; a null label skips that whole side.
     */
    protected final void drawSoftKeys(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x000000);

        if (leftKey != null) {
            // Clipping to the key area and drawing the sheet at an offset shows only the part of
            // frameImage that falls inside the clip.
            g.setClip(2, 186, 86, 19);
            g.drawImage(frameImage, 2, 64, Graphics.TOP | Graphics.LEFT);
            // State 1 shows one badge with the swap cost; state 2 stacks two badges, swap above
            // and shuffle below.
            if (leftKeyState == 1) {
                g.setClip(67, 189, 9, 6);
                g.drawImage(frameImage, -88, 100, Graphics.TOP | Graphics.LEFT);
                ScreenRenderer.selectFont((byte) 1);
                byte cost = swapCost;
                if (this.getGameMode() == 1) {
                    cost = 25;
                }
                ScreenRenderer.drawText(g, ScreenRenderer.encodeNumber(cost), 71, 196, Graphics.HCENTER | Graphics.TOP);
            }
            if (leftKeyState == 2) {
                g.setClip(67, 189, 9, 6);
                g.drawImage(frameImage, -88, 100, Graphics.TOP | Graphics.LEFT);
                g.setClip(67, 196, 9, 6);
                g.drawImage(frameImage, -88, 101, Graphics.TOP | Graphics.LEFT);
                ScreenRenderer.selectFont((byte) 1);
                byte swap = swapCost;
                byte shuffle = shuffleCost;
                if (this.getGameMode() == 1) {
                    swap = 25;
                    shuffle = 25;
                }
                ScreenRenderer.drawText(g, ScreenRenderer.encodeNumber(swap), 61, 189, Graphics.HCENTER | Graphics.TOP);
                ScreenRenderer.drawText(g, ScreenRenderer.encodeNumber(shuffle), 61, 196, Graphics.HCENTER | Graphics.TOP);
            }

            // a counter shifts the label to the left
            if (leftKeyState > 0) {

                ScreenRenderer.selectFont((byte) 5);
                ScreenRenderer.drawText(g, leftKey, 34, 192,
                        Graphics.HCENTER | Graphics.TOP);
            } else {
                ScreenRenderer.selectFont((byte) 5);
                ScreenRenderer.drawText(g, leftKey, 42, 192,
                        Graphics.HCENTER | Graphics.TOP);
            }
        }

        // The clip is reset here because the left side may have left it narrowed to a badge.
        g.setClip(0, 0, 176, 208);
        if (rightKey != null) {
            g.setClip(88, 186, 86, 19);
            g.drawImage(frameImage, 4, 64, Graphics.TOP | Graphics.LEFT);

            // State 1 adds the shuffle-cost badge on the left and moves the label right, from x
            // 134 to 142, to make room.
            if (rightKeyState == 1) {
                g.setClip(100, 189, 9, 6);
                g.drawImage(frameImage, -55, 94, Graphics.TOP | Graphics.LEFT);
                ScreenRenderer.selectFont((byte) 1);
                byte cost = shuffleCost;
                if (this.getGameMode() == 1) {
                    cost = 25;
                }
                ScreenRenderer.drawText(g, ScreenRenderer.encodeNumber(cost), 104, 196, Graphics.HCENTER | Graphics.TOP);
                ScreenRenderer.selectFont((byte) 5);
                ScreenRenderer.drawText(g, rightKey, 142, 192, Graphics.HCENTER | Graphics.TOP);
            } else {
                ScreenRenderer.selectFont((byte) 5);
                ScreenRenderer.drawText(g, rightKey, 134, 192, Graphics.HCENTER | Graphics.TOP);
            }

        }
    }

    /**
     * Looks up the label texts by index in langLines; -1 means no label on that side.
     */
    protected final boolean setSoftKeyIds(int left, int leftState, int right, int rightState) {
        return setSoftKeys(left == -1 ? null : ScreenRenderer.langLines[left], leftState, right == -1 ? null : ScreenRenderer.langLines[right], rightState);
    }

    // returns whether anything changed
    protected final boolean setSoftKeys(byte[] left, int leftState, byte[] right, int rightState) {
        // Labels are compared by reference, so a different array holding the same bytes still
        // counts as a change and returns true.
        if ((this.leftKey == left)
                && (this.leftKeyState == leftState)
                && (this.rightKey == right)
                && (this.rightKeyState == rightState)) {
            return false;
        }

        this.leftKey = left;
        this.leftKeyState = leftState;
        this.rightKey = right;
        this.rightKeyState = rightState;
        return true;
    }

    /**
     * Stores the code for handleKey and swallows any exception from the game-action conversion;
     * keyCode keeps the raw code.
     */
    protected final void dispatchKey(int code) {
        this.keyCode = code;
        try {
            if (this.keyCode != 0) {
                GameCanvas.instance.toGameAction(this.keyCode);
            }
        } catch (Exception e) {
        }
    }

    protected abstract void handleKey();

    protected abstract void paint(Graphics g);

    protected abstract void onEnter();

    protected abstract void onExit();

    /**
     * Does nothing here; screens that skip unchanged frames override it to force the next paint.
     */
    protected void requestRepaint() {
    }

    public abstract int getScreenState();

    public void setScreenState(int st) {
    }

    /**
     * Calls requestRepaint first so an overriding screen redraws for the new pause state.
     */
    protected void setPaused(boolean b) {
        requestRepaint();
        paused = b;
    }

    public final boolean isPaused() {
        return paused;
    }

    protected void drawOverlay(Graphics g) {
    }
}
