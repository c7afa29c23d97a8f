/*
 * Drives the game on a full-screen canvas: one thread loops over frames, passing keys to the
 * current BaseScreen, updating it, repainting and sleeping out the rest of frameDelay. Key events
 * arrive on the event thread and reach the loop through the static pendingKey and heldKey fields;
 * a held repeat key is sent again after 600 ms and then every 250 ms. Screens draw into a fixed
 * 176x208 area centred on the display with black bars around it. Screens are swapped through
 * setScreen, which runs the old screen's onExit before the new one's onEnter.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas implements Runnable {
	public BaseScreen screen = null;
	public int frameDelay = 50; /* milliseconds per frame */
    private boolean running = false;
	long keyHoldTime;
	static GameCanvas instance;
	SoundPlayer sound;
	public static int pendingKey = 0, heldKey = 0;
	long keyPressTime = -1;
	int offsetX, offsetY, canvasWidth, canvasHeight;
	Runtime runtime = Runtime.getRuntime();
	public static long freeMem = 0, totalMem = 0;

    public GameCanvas() {
	    super();

        setFullScreenMode(true);
        GameCanvas.instance = this;

        this.sound = new SoundPlayer();

        this.sound.playSong(SoundPlayer.SONG_LOADING, true);
        // Load game data and greet the user.
        GameData.loadGame();
        this.setScreen(new MainScreen((byte) 0));
	    this.canvasHeight = this.getHeight();
	    this.canvasWidth = this.getWidth();
	    // Centres the 176x208 play area; on a 240x320 display offsetX = (240 - 176) >> 1 = 32 and
	    // offsetY = (320 - 208) >> 1 = 56.
	    this.offsetX = (this.canvasWidth - 176) >> 1;
	    this.offsetY = (this.canvasHeight - 208) >> 1;

	    new tgame.console.ConsoleHelper();
    }

	/* screen control block */

	public final void setScreen(BaseScreen s) {
		// Setting the screen that is already shown does nothing, so its onEnter never runs twice
		// in a row.
		if (this.screen != s) {
			if (this.screen != null) {
				this.screen.onExit();
			}

			this.screen = s;
			s.onEnter();
		}
	}

	public final void start() {
		Display.getDisplay(Kernel.instance).setCurrent(this);
		// The flag stops a second call from starting a second frame thread.
		if (!this.running) {
            this.running = true;
            new Thread(this).start();
		}
	}

	// Keys that repeat while held down.
	private static boolean isGameKey(int key) {
		// Only these codes (the negative codes -1 to -4 and the digit keys 2, 4, 6 and 8) repeat
		// while held.
		return key == -3 || key == -4 || key == -1 || key == -2 || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM6;
	}

	public final void stop() {
		// Only clears the flag; the loop finishes its current frame before the thread ends.
		this.running = false;
	}

	public final void run() {
		long cycleStart = 0;

		while (this.running) {
			try {
				// Start of frame.
				cycleStart = System.currentTimeMillis();

				// Update model.
				long timestamp = System.currentTimeMillis();
				if (!this.screen.isPaused()) {
					// Reads the pending key once, so the whole frame uses one value even if
					// keyPressed changes the field meanwhile.
					int key = GameCanvas.pendingKey;
					this.screen.dispatchKey(key);
					if (key != 0) {
						this.screen.handleKey();
						this.keyPressTime = System.currentTimeMillis();
					}
					this.screen.update();

					// A held repeat key is sent again once it has been down longer than
					// keyHoldTime: 600 ms after keyPressed for the first repeat, then 250 ms,
					// since the hold time is lowered here.
					if (GameCanvas.isGameKey(GameCanvas.heldKey) && System.currentTimeMillis() - this.keyPressTime > this.keyHoldTime) {
						GameCanvas.pendingKey = GameCanvas.heldKey;
						this.keyPressTime = System.currentTimeMillis();
						this.keyHoldTime = 250;
					} else {
						// The compare-and-clear shares keyPressed's lock, so a key pressed after
						// this frame read pendingKey is kept for the next frame.
						synchronized (GameCanvas.class) {
							// Keep a key pressed since this frame read it.
							if (GameCanvas.pendingKey == key) GameCanvas.pendingKey = 0;
						}
					}
				}

				this.repaint();
				this.serviceRepaints();
				// Forces a collection when fewer than 200000 bytes are free.
				if (this.runtime.freeMemory() < 200000L) System.gc();
				// Wait 1 cycle.
				timestamp = System.currentTimeMillis() - cycleStart;
				// With frameDelay 50, a frame that took 30 ms sleeps 20 ms, while one that took 60
				// ms only yields.
				if (this.frameDelay - timestamp > 0L) {
					Thread.sleep(this.frameDelay - timestamp);
				} else {
					Thread.yield();
				}
			} catch (Exception ex) {
			}

			// Update memory info.
			GameCanvas.freeMem = Runtime.getRuntime().freeMemory();
			GameCanvas.totalMem = Runtime.getRuntime().totalMemory();
		}
	}

    protected final void keyPressed(int key) {
	    // Code -10 is handled as -5, so screens only test for -5.
	    if (key == -10) {
		    key = -5;
	    }

	    if (this.screen.isPaused()) {
		    // Exit idle mode.
		    this.screen.setPaused(false);
	    }

	    synchronized (GameCanvas.class) {
		    GameCanvas.pendingKey = key;
	    }
	    GameCanvas.heldKey = key;
	    // Delay before the first repeat; run lowers it to 250 once repeating starts.
	    this.keyHoldTime = 600;
    }

	protected final void keyReleased(final int key) {
        GameCanvas.heldKey = 0;
		// With heldKey at 0, repeats stop until the next press.
		this.keyPressTime = -1;
	}

	/**
		 * Renders the current screen.
		 */
	public final void paint(Graphics g) {
		// Clear the background.
		g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		g.setColor(0x000000);

		// The four fills blacken the bars to the left, right, above and below the centred play
		// area.
		g.fillRect(0, 0, this.offsetX, this.canvasHeight);
		g.fillRect(this.canvasWidth - this.offsetX, 0, this.offsetX, this.canvasHeight);
		g.fillRect(this.offsetX, 0, 176, (this.canvasHeight - 208) >> 1);
		g.fillRect(this.offsetX, this.canvasHeight - ((this.canvasHeight - 208) >> 1), 176, this.canvasHeight - 208 >> 1);

		// Translate to start paint loop.
		g.translate(this.offsetX, this.offsetY);
		// After the translate, screens draw in local 0..176 by 0..208 coordinates; the origin is
		// restored below even when screen painting throws.
		g.setClip(0, 0, 176, 208);

		try {
			// Paint model.
				this.screen.paint(g);

				// Paint "normal" idle mode here.
				if (this.screen.isPaused()) {
					this.screen.drawOverlay(g);
				}
		} catch (Exception ex) {
		}
        
		// Restore origins.
		g.translate(-this.offsetX, -this.offsetY);
    }

	public final int toGameAction(int key) {
        return this.getGameAction(key);
    }

    // Add focus for idle mode here.
    protected final void showNotify() {
	    this.screen.setPaused(false);
    }

    protected final void hideNotify() {
        // Stop music.
        if (this.screen instanceof BoardScreen) {
	        this.sound.stopSound();
        } else if (this.screen instanceof MainScreen) {
            this.sound.stopSound();
        } else if (this.screen instanceof LevelScreen) {
			this.sound.stopSound();

	        // Hiding a LevelScreen while it is in state 2 switches it to state 3.
	        if (this.screen.getScreenState() == 2) {
		        this.screen.setScreenState(3);
	        }
        }

	    // The screen stays paused while hidden; showNotify clears the flag again.
	    this.screen.setPaused(true);
    }
}
