/*
 * Shows the world map between levels and plays a timed story at the start of each world of seven
 * levels. onEnter picks the state: the story runs when the level opens a world whose story has not
 * been seen yet, or at level 42; otherwise the map is shown. In story state, parseStory turns
 * packed song data into millisecond timings and word-wrapped text split into nine-line pages,
 * update moves a highlight index forward as each timing passes, and paint redraws the current
 * page. Finishing the story, or skipping it with a select key, returns to the map or, at level 42,
 * resets the game. A third state, set while the app is hidden, shows an overlay that reopens the
 * screen.
 */
import javax.microedition.lcdui.Graphics;

final class LevelScreen extends BaseScreen {
    // Content of this screen

    private byte[][] lines;
    private int[] lineStarts;
    private int lineCount = 0;
    private long startTime = 0;
    private int index = 0;
    private int streak = 0;
    private int[] lineLengths;
    private int effectiveLineStart = 0;
    private int[] timings;
    boolean fullRedraw = true;
    boolean redraw = true;
    private int solved = 0;
    private final static int STORY = 2;
    private final static int MAP = 1;
    /**
     * 0 until onEnter runs; 1 is MAP and 2 is STORY, and any other value, such as the 3 set on
     * hide, takes the overlay branch of handleKey and paint.
     */
    private int status = 0;
    /**
     * Total time spent paused during the story, taken off the elapsed time so timings skip over
     * pauses.
     */
    long pausedTime = 0;
    long exitTime = 0;

    public final void setScreenState(int status) {
        this.status = status;
        if (status == MAP) {
            // Build title.
            this.mainText = GameData.nickLength == 0 ? ScreenRenderer.langLines[150] : GameData.getNick();
            this.mainText = ScreenRenderer.replaceBytes(ScreenRenderer.langLines[46], ScreenRenderer.nameTag, this.mainText);
            // The world number is level / 7 + 1, so levels 0-6 are world 1 and level 8 is world 2;
            // the world's name is langLines[48 + level / 7].
            this.mainText = ScreenRenderer.joinWithSeparator(this.mainText, ScreenRenderer.replaceBytes(ScreenRenderer.langLines[47],
                    ScreenRenderer.worldTag, ScreenRenderer.encodeNumber((GameData.level / 7) + 1)), true);
            this.mainText = ScreenRenderer.joinWithSeparator(this.mainText, ScreenRenderer.langLines[48 + (GameData.level / 7)], false);
            // Wrapped to 158 pixels to fit the title panel.
            this.itemLabels = ScreenRenderer.wrapLines(mainText, 158, (byte) 0);
            this.setSoftKeyIds(133, 0, 130, 0);
        } else if (status == 3) {
            this.setSoftKeyIds(10, 0, -1, 0);
        }
    }

    protected final void setPaused(boolean paused) {
        super.setPaused(paused);
        if (this.status == STORY) {
            // Pause/ resume.
            if (paused) {
                this.exitTime = System.currentTimeMillis();
            } else {
                // Adds the length of this pause: paused at 10000 ms and resumed at 13000 ms adds
                // 3000 ms, which shifts every later timing by the same amount.
                this.pausedTime += System.currentTimeMillis() - this.exitTime;
                this.fullRedraw = this.redraw = true;
            }
        }

    }

    protected final void handleKey() {
        // In cheat mode the digits 6 and 4 step the level up or down, kept within 0..41.
        if (BoardScreen.cheatMode) {
            if (keyCode == '6' && GameData.level < 41) {
                GameData.level++;
            }
            if (keyCode == '4' && GameData.level > 0) {
                GameData.level--;
            }
        }
        if (this.status == MAP) {
            switch (this.keyCode) {
                // -7 opens the menu; -6, -5 and '5' start the board.
                case -7:
                    // Show menu.
                    GameCanvas.instance.setScreen(new MainScreen((byte) 4));
                    break;
                case -6:
                case -5:
                case '5':
                    // Play.
                    GameCanvas.instance.setScreen(new BoardScreen());
                    break;
                default:
                    return;
            }
        } else if (status == STORY) {
            switch (keyCode) {
                case -6:
                case -5:
                case '5':
                    // Show next level or main screen.
                    if (GameData.level == 42) {
                        GameData.resetGame();
                        GameCanvas.instance.setScreen(new MainScreen((byte) 4));
                        break;
                    }
                    // Counting the story as seen stops onEnter from showing it again for this
                    // world.
                    GameData.storiesSeen++;
                    this.setScreenState(MAP);
                    sound.stopSound();
                default:
            }

        } else {
            switch (keyCode) {
                case -6:
                case -5:
                case '5':
                    // Reopen the level screen.
                    GameCanvas.instance.setScreen(new LevelScreen());
                    break;
                default:
                    return;
            }
        }
    }

    public final int getScreenState() {
        return this.status;
    }

    @Override
    protected final void update() {
        if (this.status == STORY) {
            long now = System.currentTimeMillis();
            // Once every timing has passed, startTime holds the moment the last one fired, and the
            // screen waits 2000 ms from then before leaving the story.
            if (index >= timings.length) {
                if (now - startTime >= 2000L) {
                    if (GameData.level == 42) {
                        // Game completed, Return to Title.
                        GameData.resetGame();
                        GameCanvas.instance.setScreen(new MainScreen((byte) 4));
                    } else {
                        // Continue.
                        this.setScreenState(MAP);
                        GameData.storiesSeen++;
                    }
                }
            } else if (startTime > 0 && now - (startTime + pausedTime) >= timings[index]) {
                // lineStarts holds the cumulative unit count at the end of each page, so reaching
                // it means the next unit is on the next page: with lineStarts[0] = 12, index 12
                // moves to page 1, and after the increment below streak 1 highlights its first
                // unit.
                if (lineStarts[effectiveLineStart] == index) {
                    streak = 0;
                    effectiveLineStart++;
                    solved++;
                    fullRedraw = redraw = true;
                }
                streak++;
                index++;
                redraw = true;
                if (index >= timings.length) {
                    // Restarts the clock so the 2000 ms closing delay counts from the last unit.
                    startTime = System.currentTimeMillis();
                }
            }
        }
    }

    protected final void onEnter() {
        // saveGame writes this flag, so the next save records that a game can be continued.
        GameData.canContinue = true;

        // Level 14 with storiesSeen 2 starts story 2; level 15, or level 14 once storiesSeen is 3,
        // shows the map.
        if ((GameData.level % 7) == 0 && (GameData.level / 7) == GameData.storiesSeen || GameData.level == 42) {
            status = STORY;
            this.loadStory(GameData.level / 7);
            this.setSoftKeyIds(138, 0, -1, 0);
            if (GameData.level == 42) {
                // Mark the game as finished.
                GameData.finished = true;
                GameData.saveGame();
            }
        } else {
            sound.stopSound();
            this.setScreenState(MAP);
        }
    }

    protected final void onExit() {
    }

    // Renders the screen based on the model data.
    public final void paint(Graphics g) {
        if (status == MAP) {
            ScreenRenderer.drawScreenFrame(g, 2);

            g.setClip(0, 0, 176, 208);

            g.drawImage(BaseScreen.mapImage, 3, 44, Graphics.TOP | Graphics.LEFT);

            ScreenRenderer.drawPanel(g, 2, 2, 172, 70, 0);

            final int mapX = 3, mapY = 44;
            // Each passed level gives two points, read as byte pairs starting at levelData offset
            // 1545; at level 3 points 0 to 5 are drawn.
            for (int i = 0; i < GameData.level * 2 /*beat pos*/; i++) {
                int msX = ScreenRenderer.levelData[1545 + i * 2];
                int msY = ScreenRenderer.levelData[1545 + i * 2 + 1];
                // Java bytes are signed, so negative values are mapped back to 0..255: -56 becomes
                // 200.
                msY = msY < 0 ? (256 + msY) : msY;
                msX = msX < 0 ? (256 + msX) : msX;

                int x = mapX + msX;
                int y = mapY + msY;

                g.setColor(0xff0000);

                // Even points get a 5x5 sprite cut from frameImage by clipping and offsetting the
                // sheet; odd points below 81 get a 2x2 red dot.
                if (i % 2 == 0) {
                    // Current pos.
                    g.setClip(x, y, 5, 5);
                    g.drawImage(BaseScreen.frameImage, x - 162, y - 117, Graphics.TOP | Graphics.LEFT);
                } else if (i < 81) {
                    // Previous position.
                    g.setClip(x, y, 2, 2);
                    g.fillRect(x, y, 2, 2);
                }
            }

            // Each level's entry is four bytes, so the current level's first point is at 1545 +
            // level * 4, the same as point 2 * level in the loop above.
            int msX = ScreenRenderer.levelData[1545 + (GameData.level) * 4];
            int msY = ScreenRenderer.levelData[1545 + (GameData.level) * 4 + 1];
            msY = msY < 0 ? (256 + msY) : msY;
            msX = msX < 0 ? (256 + msX) : msX;

            int x = mapX + msX;
            int y = mapY + msY;

            // Draws a 14x30 marker clipped from frameImage, its bottom edge six pixels below the
            // point.
            g.setClip(x - 4, y - 24, 14, 30);
            g.drawImage(BaseScreen.frameImage, x - 4 - 156, y - 24 - 59, Graphics.TOP | Graphics.LEFT);

            ScreenRenderer.selectFont((byte) 0);
            ScreenRenderer.drawLines(g, itemLabels, 88, 18, Graphics.TOP | Graphics.HCENTER, 0);

        }
        else if (this.status == STORY) {
            // Frame, panel and soft keys are drawn only on a full redraw; ordinary redraws repaint
            // only the text block.
            if (this.fullRedraw) {
                ScreenRenderer.drawScreenFrame(g, 3);
                ScreenRenderer.drawPanel(g, 3, 3, 172, 181, 0);
            }
            if (this.redraw) {
                // Compute start line.
                int firstIndex = 0;
                for (int i = 0; i < this.effectiveLineStart; i++) {
                    firstIndex += this.lineLengths[i];
                }
                // Render lyrics.
                ScreenRenderer.drawTextBlock(g, this.lines, firstIndex, this.lineLengths[this.effectiveLineStart], this.streak, 88, 20, this.fullRedraw, Graphics.TOP | Graphics.HCENTER);
                this.redraw = false;
            }

            if (this.fullRedraw) {
                drawSoftKeys(g);
            }

            if (this.fullRedraw) {
                this.fullRedraw = false;
            }
            // Returning here skips the soft-key drawing at the end, which a story frame already
            // did on full redraw.
            return;

        } else {
            ScreenRenderer.drawScreenFrame(g, 3);
            this.drawOverlay(g);
        }

        // Draw the soft keys.
        drawSoftKeys(g);
    }

    protected final void drawOverlay(Graphics g) {
        g.setClip(0, 0, 176, 208);

        // Fill.
        g.setColor(0x131a22);
        g.fillRect(3, 3, 170, 180);

        // Outer.
        g.setClip(20, 28, 3, 130);
        // Each border strip is a clip window into frameImage, with the sheet offset so the wanted
        // region falls inside it.
        g.drawImage(BaseScreen.frameImage, -167, 28, Graphics.TOP | Graphics.LEFT);
        g.setClip(153, 28, 3, 130);
        g.drawImage(BaseScreen.frameImage, -37, 28, Graphics.TOP | Graphics.LEFT);
        g.setClip(20, 25, 136, 3);
        g.drawImage(BaseScreen.frameImage, 20, -116, Graphics.TOP | Graphics.LEFT);
        g.setClip(20, 158, 136, 3);
        g.drawImage(BaseScreen.frameImage, 20, 14, Graphics.TOP | Graphics.LEFT);

        // Title.
        ScreenRenderer.selectFont((byte) 5);
        g.setColor(0xdeb64a);
        ScreenRenderer.drawText(g, ScreenRenderer.langLines[9], 88, 93, Graphics.TOP | Graphics.HCENTER);
    }

    private void loadStory(int story) {
        this.parseStory(story);
        this.solved = 0;

        // Start song.
        sound.playSong(1, false);
        // startTime is taken after playSong so timings count from the start of the song.
        this.startTime = System.currentTimeMillis();
    }

    private void parseStory(int story) {
        byte[] allData = ScreenRenderer.readSongData(story);

        // Story data layout: byte 0 is the timing count, then four big-endian bytes per timing,
        // then the text.
        this.timings = new int[allData[0] /*number of timings*/];
        for (int i = 0; i < this.timings.length; i++) {
            int time1, time2, time3, time4;
            time1 = allData[1 + i * 4];
            time1 = time1 < 0 ? (time1 + /*unsigned*/256) : time1;
            time2 = allData[2 + i * 4];
            time2 = time2 < 0 ? (time2 + /*unsigned*/256) : time2;
            time3 = allData[3 + i * 4];
            time3 = time3 < 0 ? (time3 + /*unsigned*/256) : time3;
            time4 = allData[4 + i * 4];
            time4 = time4 < 0 ? (time4 + /*unsigned*/256) : time4;

            // Bytes 0, 0, 3 and 232 combine to 3 * 256 + 232 = 1000 ms.
            this.timings[i] = ((time1 << 8 | time2) << 8 | time3) << 8 | time4;
        }
        // Grab the lyrics: see how many lines we need for it.
        byte[] mergedText = new byte[allData.length - (1 + this.timings.length * 4 /*time int*/)];
        System.arraycopy(allData, 1 + this.timings.length * 4 /*time int*/, mergedText, 0, mergedText.length);
        // The wrap width leaves a margin of one charAdvance(54) on each side of the 176-pixel
        // screen.
        lines = ScreenRenderer.wrapLines(mergedText, 176 - (ScreenRenderer.charAdvance(54) << 1), (byte) 4);

        int availableLines = lines.length;
        // Break it into pages of up to 9 lines.
        int remainder = 9;
        int n = availableLines % remainder;
        // Pages of nine lines with a shorter last page: 20 lines give n = 2 and lineCount = 3,
        // with pages of 9, 9 and 2 lines.
        lineCount = (availableLines / remainder) + (n > 0 ? 1 : 0);
        int lastStart = 0;

        this.lineLengths = new int[lineCount];
        this.lineStarts = new int[lineCount];

        // Update sections.
        for (int i = 0; i < this.lineLengths.length; i++) {
            lineLengths[i] = (availableLines > remainder) ? (remainder) : availableLines;
            // Stores the cumulative unit count up to the end of page i, which update compares with
            // index.
            lineStarts[i] = this.countSeparators(i, lastStart, lastStart + lineLengths[i]);
            lastStart += lineLengths[i];
            availableLines -= lineLengths[i];
        }
    }

    private int countSeparators(int i, int min, int max) {
        int result = 0;

        for (int k = min; k < max; k++) {
            int currLen = this.lines[k].length;
            for (int j = 0; j < currLen; j++) {
                // A unit ends at each wordBreakByte and at each line's last byte; a break byte
                // that is itself the last byte counts once.
                if (this.lines[k][j] == ScreenRenderer.wordBreakByte || (j == currLen - 1)) {
                    result++;
                }
            }
        }

        // Adds the previous page's total so the count runs on across pages.
        return (i > 0) ? (this.lineStarts[i - 1] + result) : result;
    }
}
