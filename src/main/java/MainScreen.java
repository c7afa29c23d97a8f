/*
 * Runs the front end as a state machine held in the static screenState: logo with startup loading,
 * language choice, sound prompt, splash, main menu, options, nickname entry, a scrolling page, a
 * text page and two confirmations. handleKey remaps number keys and then acts on the current
 * state, changing state through setScreenState, which also sets title, labels and soft keys, or by
 * assigning screenState directly. update drives the timed transitions, and paint redraws only when
 * needsRepaint is set. onEnter must run before update, because it reads the application
 * properties, builds languageCodes and the menu list, and starts the logo timer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MainScreen extends BaseScreen {

    /**
     * Set on the first onEnter so that later returns to this screen skip the loading.
     */
    public static boolean initialized = false;
    private static int[] menuIndexes = null;

    /**
     * Menu entries as langLines indices; the first list inserts 155 at position 4 and is used only
     * when the More-Games property is present.
     */
    private static int[] moreGamesMenu = {2, 3, 4, 5, 155, 6, 7, 8};
    private static int[] defaultMenu = {2, 3, 4, 5, 6, 7, 8};
    private static byte[] versionBytes = null;
    private static byte[] footerBytes = null;
    /**
     * menuStart is 0 when a game can be continued and 1 otherwise, and it is the lowest position
     * the cursor can reach.
     */
    private byte menuStart = 0;
    private byte menuCursor = 0;
    /**
     * An index into languageCodes, not a language code itself.
     */
    private static int currentLanguage = 0;
    private boolean fromMenu = false;
    static int screenState = 0;
    /**
     * Time the current timed state began; states 0 and 3 move on after 3000 ms.
     */
    private long stateStartTime = -1;
    private Image logoImage;
    private Image splashImage;
    /**
     * -1 while no sequence is being recorded; otherwise it holds the codes keyed so far, shifted
     * two bits per key.
     */
    private int cheatKeyProgress = -1;
    private byte cheatKeyCount = 0;
    TextEntry textPanel;
    private boolean needsRepaint = true;
    /**
     * Taken from the More-Games property; null hides the extra menu entry and makes
     * launchMoreGames do nothing.
     */
    private static String _more_games_link = null;
    /**
     * One code per listed language, in property order; the per-language label tables are indexed
     * by these codes.
     */
    private static byte[] languageCodes;

    protected final void setPaused(boolean paused) {
        super.setPaused(paused);
    }

    /**
     * Only states with a case get their title, labels and soft keys set here; every state is
     * stored and flags a repaint.
     */
    public final void setScreenState(int s) {
        switch (s) {
            case 2:
                // The wrap width is the 176-pixel screen less twice the advance returned for 54.
                setItemLabels(ScreenRenderer.langLines[0], 176 - (ScreenRenderer.charAdvance(54) << 1));
                setSoftKeyIds(134, 0, 135, 0);
                break;
            case 3:
                stateStartTime = System.currentTimeMillis();
                setSoftKeyIds(-1, 0, -1, 0);
                break;
            case 4:
                ScreenRenderer.selectFont((byte) 5);
                // Uses the saved nick, or langLines[150] when none is stored, copied into a new
                // array that the entry panel edits.
                byte[] nickChars = new byte[GameData.nickLength == 0 ? ScreenRenderer.langLines[150].length : GameData.nickLength];
                System.arraycopy(GameData.nickLength == 0 ? ScreenRenderer.langLines[150] : GameData.getNick(), 0, nickChars, 0, nickChars.length);
                title = ScreenRenderer.joinWithSeparator(ScreenRenderer.langLines[1], nickChars, false);
                setSoftKeyIds(143, 0, 8, 0);
                // Records that the menu has been reached, so the language list later returns to
                // options instead of to the sound prompt or to exiting.
                fromMenu = true;
                // The panel is rebuilt each time the menu is entered, so edits that were cancelled
                // are dropped.
                textPanel = new TextEntry(nickChars, false, 8, -1, -1);
                break;
            case 5:
                optionIndex = 0;
                setSoftKeyIds(148, 0, 130, 0);
                title = ScreenRenderer.langLines[4];
                break;
            case 9:
                setItemLabels(ScreenRenderer.langLines[18], 176 - (ScreenRenderer.charAdvance(54) << 1));
                setSoftKeyIds(134, 0, 135, 0);
                title = ScreenRenderer.langLines[8];
                break;
        }
        screenState = s;
        needsRepaint = true;
    }

    MainScreen(byte st) {
        setScreenState(st);
    }

    public final int getScreenState() {
        return screenState;
    }

    /**
     * A true result from platformRequest means the MIDlet must exit before the request is served,
     * so the app is destroyed; false or an exception falls back to the menu.
     */
    private void launchMoreGames() {
        if (_more_games_link != null) {
            try {
                if (Kernel.instance.platformRequest(_more_games_link)) {
                    sound.stopSound();
                    Kernel.instance.destroyApp(true);
                } else {
                    setScreenState(4);
                }

            } catch (Exception ex) {
                setScreenState(4);
            }
        }
    }

    public final void requestRepaint() {
        needsRepaint = true;
    }

    /**
     * Every key forces a repaint, feeds the cheat sequence and is remapped outside text entry, and
     * only then is it handled by the current state.
     */
    protected final void handleKey() {
        needsRepaint = true;
        // '#' starts a key sequence; the matching seven keys toggle cheat mode
        if (cheatKeyProgress == -1 && keyCode == '#') {
            cheatKeyCount = 0;
            cheatKeyProgress = 0;
        }
        if (cheatKeyProgress != -1) {
            // A match needs exactly seven keys, with '#' counted as the first; a longer or
            // numerically larger sequence abandons the attempt.
            cheatKeyProgress = cheatKeyProgress << 2;
            cheatKeyProgress |= keyCode;
            ++cheatKeyCount;
            // This toggles, so entering the sequence again turns cheat mode off.
            if (cheatKeyCount == 7 && cheatKeyProgress == 180223) {
                BoardScreen.cheatMode = !BoardScreen.cheatMode;
            }
            if (cheatKeyCount > 7 || cheatKeyProgress > 180223) {
                cheatKeyProgress = -1;
                cheatKeyCount = 0;
            }
        }

        // outside text entry, number keys act as select and navigation
        if (screenState != 6) {
            // The left soft key (-6) and '5' both become select (-5), except in text entry, where
            // -6 saves the nick and digits must reach the panel.
            if (keyCode == -6 || keyCode == '5') {
                keyCode = -5;
            }
            if (keyCode == '8') {
                keyCode = -2;
            }
            if (keyCode == '2') {
                keyCode = -1;
            }
        }

        // Moving up or down aborts any cheat sequence; because this runs after remapping, '2' and
        // '8' abort it too outside text entry.
        if (keyCode == -2 || keyCode == -1) {
            cheatKeyProgress = -1;
            cheatKeyCount = 0;
        }
        switch (screenState) {
            case 1:
                switch (keyCode) {
                    case -7:
                        if (fromMenu) {
                            setScreenState(5);
                        } else {
                            Kernel.instance.destroyApp(true);
                        }
                        break;
                    case -5:
                        // Saves the chosen code as decimal text under "lang", so code 3 is stored
                        // as the text "3".
                        sound.loadLanguage(languageCodes[currentLanguage]);
                        GameData.writeRecord("lang", String.valueOf(languageCodes[currentLanguage]).getBytes());
                        if (fromMenu) {
                            setScreenState(5);
                        } else {
                            setScreenState(2);
                        }
                        break;
                    case -2:
                        // Moving down stops at the last language rather than wrapping.
                        if (currentLanguage < languageCodes.length - 1) {
                            ++currentLanguage;
                        }
                        break;
                    case -1:
                        if (currentLanguage > 0) {
                            --currentLanguage;
                        }
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    // -7 turns sound and music off and -5 turns both on; any other key returns and
                    // leaves the prompt open.
                    case -7:
                        GameData.soundOn = false;
                        GameData.musicOn = false;
                        break;
                    case -5:
                        GameData.soundOn = true;
                        GameData.musicOn = true;
                        sound.playSong(SoundPlayer.SONG_LOADING, true);
                        break;
                    default:
                        return;
                }

                setScreenState(3);
                break;
            case 4:
                switch (keyCode) {
                    case -7:
                        setScreenState(9);
                        break;
                    case -5:
                        // Maps the cursor row to an action: with the extra entry, row 4 becomes
                        // action 9 and later rows shift down by one, so row 5 runs action 4;
                        // without it, row and action match.
                        int item = menuCursor;

                        // the "More games" entry sits at position 4 and shifts the later items
                        if (_more_games_link != null) {
                            if (item == 4) {
                                item = 9;
                            } else {
                                if (item > 3) {
                                    --item;
                                }
                            }
                        }
                        switch (item) {
                            case 0:
                                GameCanvas.instance.setScreen(new LevelScreen());
                                break;
                            case 1:
                                // When saved progress exists, this entry first asks for
                                // confirmation before resetting it; otherwise it starts a level at
                                // once.
                                if (GameData.canContinue) {
                                    // State 10 has no case in setScreenState, so it is set
                                    // directly; handleKey has already flagged the repaint.
                                    screenState = 10;
                                    setSoftKeyIds(134, 0, 135, 0);
                                    title = ScreenRenderer.langLines[3];
                                    setItemLabels(ScreenRenderer.langLines[152], 150);
                                } else {
                                    GameCanvas.instance.setScreen(new LevelScreen());
                                }
                                break;
                            case 2:
                                setScreenState(5);
                                break;
                            case 3:
                                // Locks the panel, which makes update blink it; with no saved nick
                                // the panel shows langLines[150].
                                screenState = 6;
                                textPanel.setLocked(true);
                                if (GameData.nickLength == 0) {
                                    textPanel.setChars(ScreenRenderer.langLines[150]);
                                }
                                title = ScreenRenderer.langLines[5];
                                setItemLabels(ScreenRenderer.langLines[15], 166);
                                setSoftKeyIds(139, 0, 130, 0);
                                break;
                            case 4:
                                screenState = 7;
                                // The page opens at the top; up and down then move it between 0
                                // and 8.
                                scrollOffset = 0;
                                title = ScreenRenderer.langLines[6];
                                setSoftKeyIds(-1, 0, 130, 0);
                                break;
                            case 5:
                                screenState = 8;
                                mainText = ScreenRenderer.joinWithSeparator(ScreenRenderer.langLines[16], versionBytes, false);
                                mainText = ScreenRenderer.joinWithSeparator(mainText, ScreenRenderer.langLines[17], true);
                                mainText = ScreenRenderer.joinWithSeparator(mainText, footerBytes, true);
                                itemLabels = ScreenRenderer.wrapLines(mainText, 172, (byte) 4);
                                setSoftKeyIds(-1, 0, 130, 0);
                                title = ScreenRenderer.langLines[7];
                                break;
                            case 6:
                                setScreenState(9);
                                break;
                            case 9:
                                launchMoreGames();
                                break;
                        }
                        break;
                    case -2:
                        // The cursor runs from menuStart to the last entry of menuIndexes,
                        // including the extra entry when it is present.
                        if (menuCursor < menuIndexes.length - 1) {
                            ++menuCursor;
                        }
                        break;
                    case -1:
                        if (menuCursor > menuStart) {
                            --menuCursor;
                        }
                        break;
                }
                break;
            case 5:
                switch (keyCode) {
                    case -7:
                        setScreenState(4);
                        break;
                    case -5:
                        // Rows 0 to 2 toggle sound, music and hints; the remaining row, reachable
                        // only with several languages, opens the language list with its first
                        // entry selected.
                        if (optionIndex == 0) {
                            GameData.soundOn = !GameData.soundOn;
                        } else if (optionIndex == 1) {
                            GameData.musicOn = !GameData.musicOn;
                            // A music change takes effect at once by starting or stopping the
                            // loading song.
                            if (GameData.musicOn) {
                                sound.playSong(SoundPlayer.SONG_LOADING, true);
                            } else {
                                sound.stopSound();
                            }
                        } else if (optionIndex == 2) {
                            GameData.hintsOn = !GameData.hintsOn;
                        } else {
                            screenState = 1;
                            currentLanguage = 0; //make the first menu item selected
                            title = null;
                        }
                        break;
                    case -2:
                        // The last row is 2, or 3 when there is more than one language to choose
                        // from.
                        int max = 2;
                        if (languageCodes.length > 1) {
                            ++max;
                        }
                        if (optionIndex < max) {
                            ++optionIndex;
                        }
                        break;
                    case -1:
                        if (optionIndex > 0) {
                            --optionIndex;
                        }
                        break;
                }
                break;
            case 6:
                switch (keyCode) {
                    case -7:
                        setScreenState(4);
                        return;
                    case -6:
                        // Empty text is not saved and the key has no effect; on success the panel
                        // is unlocked before returning to the menu.
                        if (textPanel.getText().length > 0) {
                            GameData.setNick(textPanel.getText(), textPanel.getText().length);
                            textPanel.setLocked(false);
                            setScreenState(4);
                            return;
                        }
                        break;
                    default:
                        // Every other key, digits included, goes to the entry panel unchanged.
                        textPanel.pressKey(keyCode);
                        return;
                }
                break;
            case 7:
                switch (keyCode) {
                    case -7:
                        this.setScreenState(4);
                        break;
                    case -2:
                        if (scrollOffset < 8) {
                            ++scrollOffset;
                        }
                        break;
                    case -1:
                        if (scrollOffset > 0) {
                            --scrollOffset;
                        }
                        break;
                }
                break;
            case 8:
                if (keyCode == -7) {
                    this.setScreenState(4);
                }
                break;
            case 9:
                switch (keyCode) {
                    case -7:
                        setScreenState(4);
                        break;
                    case -5:
                        Kernel.instance.destroyApp(true);
                        break;
                }
                break;
            case 10:
                switch (keyCode) {
                    case -7:
                        setScreenState(4);
                        break;
                    case -5:
                        // Once confirmed, this clears the saved progress and starts a fresh level
                        // screen.
                        GameData.resetGame();
                        GameCanvas.instance.setScreen(new LevelScreen());
                        break;
                }
                break;
        }
    }

    /**
     * Resets the option row and menu cursor on every entry; only the first call loads the logo,
     * nick and properties, and later calls just restart the loading song when returning to the
     * menu with music on.
     */
    protected final void onEnter() {
        optionIndex = 0;

        menuCursor = menuStart = (byte) (GameData.canContinue ? 0 : 1);
        if (initialized) {
            if (screenState == 4 && GameData.musicOn) {
                sound.playSong(SoundPlayer.SONG_LOADING, true);
            }
            return;
        }
        try {
            initialized = true;
            GameData.loadNick();

            logoImage = Image.createImage("/logo.png");

            String fullVersion = Kernel.instance.getAppProperty("MIDlet-Version");
            String soundFlag = Kernel.instance.getAppProperty("SOUND_ENABLED");
            String musicFlag = Kernel.instance.getAppProperty("MUSIC_ENABLED");

            // Sound and music count as on only for the exact value "ON"; a missing property means
            // off.
            GameData.soundOn = soundFlag != null && soundFlag.equals("ON");
            GameData.musicOn = musicFlag != null && musicFlag.equals("ON");
            String langs = Kernel.instance.getAppProperty("Default-Languages");
            _more_games_link = Kernel.instance.getAppProperty("More-Games");
            menuIndexes = _more_games_link != null ? moreGamesMenu : defaultMenu;
            // Without a MIDlet-Version property, the about text uses symbolSetA in place of the
            // version.
            versionBytes = fullVersion != null ? ScreenRenderer.encodeText(fullVersion) : ScreenRenderer.symbolSetA;

            footerBytes = ScreenRenderer.symbolSetB;

            // The default "EFIGS" gives the codes 0, 1, 2, 3 and 4, in that order.
            if (langs == null) {
                langs = "EFIGS";
            }
            // one language code per letter; unknown letters stay English
            languageCodes = new byte[langs.length()];
            for (int i = 0; i < langs.length(); i++) {
                switch (langs.charAt(i)) {
                    case 'F':
                        languageCodes[i] = 1;
                        break;
                    case 'I':
                        languageCodes[i] = 2;
                        break;
                    case 'G':
                        languageCodes[i] = 3;
                        break;
                    case 'S':
                        languageCodes[i] = 4;
                        break;
                    case 'E':
                    default:
                        languageCodes[i] = 0;
                        break;
                }
            }
        } catch (Exception e) {
        }
        // Starts the three-second logo timer checked by update in state 0.
        stateStartTime = System.currentTimeMillis();
    }

    /**
     * Drops the logo and splash images; the shared frame, map and font images stay loaded for
     * other screens.
     */
    protected final void onExit() {
        sound.stopSound();
        logoImage = null;
        splashImage = null;
    }

    public final void update() {
        switch (screenState) {
            case 0:
                // After three seconds on the logo, loads every shared image and both fonts, then
                // picks the next state from the saved language record.
                if (System.currentTimeMillis() - stateStartTime > 3000) {
                    try {
                        splashImage = Image.createImage("/splash.png");
                        BaseScreen.frameImage = Image.createImage("/frame.png");
                        BaseScreen.statueImage = Image.createImage("/statue.png");
                        BaseScreen.symbolsImage = Image.createImage("/symbols.png");
                        BaseScreen.mapImage = Image.createImage("/map.png");
                        BaseScreen.gradientImage = Image.createImage("/gradiant.png");
                        ScreenRenderer.imageNormal = Image.createImage("/fontbig.png");
                        ScreenRenderer.imageSmall = Image.createImage("/fontsmall.png");

                        ScreenRenderer.currentFont = ScreenRenderer.imageNormal;

                    } catch (Exception e) {
                    }

                    byte isLangSet[] = GameData.readRecord("lang");
                    int language = 0;
                    if (isLangSet != null) {
                        // The record holds the code as a digit character, so subtracting '0'
                        // recovers it; '3' gives 3.
                        language = isLangSet[0] - '0';
                    }
                    // With no saved choice, several languages open the chooser and a single
                    // language is loaded directly; a saved choice skips the chooser.
                    if (isLangSet == null && languageCodes.length > 1) {
                        this.setScreenState(1);
                        return;
                    } else if (isLangSet == null && languageCodes.length == 1) {
                        sound.loadLanguage(languageCodes[0]);
                        this.setScreenState(2);
                        return;
                    }
                    sound.loadLanguage(language);
                    setScreenState(2);
                }
                break;
            case 1:
                // The soft-key labels follow the highlighted language, so they are set again each
                // frame; the right label depends on whether the list was opened from options.
                needsRepaint = setSoftKeys(ScreenRenderer.buttonLabels[languageCodes[currentLanguage]], 0, fromMenu ? ScreenRenderer.hintLabels[languageCodes[currentLanguage]] : ScreenRenderer.optionLabels[languageCodes[currentLanguage]], 0);
                // The repaint is forced every frame whatever setSoftKeys returned.
                needsRepaint = true;
                break;
            case 3:
                if (System.currentTimeMillis() - stateStartTime > 3000) {
                    setScreenState(4);
                    return;
                }
                break;
            case 6:
                // While the panel is locked, its blink is advanced and the screen is redrawn every
                // frame.
                if (textPanel.isLocked()) {
                    textPanel.updateBlink();
                    needsRepaint = true;
                    return;
                }
                break;
        }
    }

    protected final void paint(Graphics g) {
        // Skips the frame when nothing changed; every drawn frame starts by clearing the screen to
        // black.
        if (!needsRepaint) {
            return;
        }
        needsRepaint = false;
        int y = 0;
        g.setColor(0x000000);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        switch (screenState) {
            case 0:
                g.drawImage(logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 1:
                ScreenRenderer.drawScreenFrame(g, 0);
                g.setClip(0, 0, 176, 208);

                g.setColor(0xDEB64A);

                ScreenRenderer.selectFont((byte) 5);

                // The highlight width comes from the label of the first listed language, plus 4
                // pixels of padding.
                int mw = ScreenRenderer.measureWidth(ScreenRenderer.menuLabels[languageCodes[0]]) + 4;

                // Longer lists start higher to stay near the centre line at 104; five languages
                // move the start up (5+3)>>1 = 4 rows.
                y = 104 - ((languageCodes.length + 3) >> 1) * (ScreenRenderer.lineHeight + 2);
                ScreenRenderer.drawText(g, ScreenRenderer.menuLabels[languageCodes[currentLanguage]], 88, y, Graphics.HCENTER | Graphics.TOP);
                // Moves past the heading plus a 13-pixel gap before the first entry.
                y += ScreenRenderer.lineHeight + 2 + 13;
                if (currentLanguage > 0) {
                    ScreenRenderer.drawArrow(g, 88, y - ScreenRenderer.lineHeight, false);
                }
                for (int i = 0; i < languageCodes.length; i++) {
                    if (i == currentLanguage) {
                        // The selection is a one-pixel border in the current colour around a box
                        // filled in the darker brown.
                        g.setClip(87 - (mw >> 1), y - 4, mw + 2, ScreenRenderer.lineHeight + 2);
                        g.fillRect(87 - (mw >> 1), y - 4, mw + 2, ScreenRenderer.lineHeight + 2);      //selection border
                        g.setColor(0x785A2C);
                        g.fillRect(88 - (mw >> 1), y - 3, mw, ScreenRenderer.lineHeight);      //draw selection
                    }
                    ScreenRenderer.drawText(g, ScreenRenderer.menuTitles[languageCodes[i]], 88, y, Graphics.HCENTER | Graphics.TOP);
                    y += ScreenRenderer.lineHeight + 2;
                }
                if (currentLanguage < languageCodes.length - 1) {
                    ScreenRenderer.drawArrow(g, 88, y, true);
                }
                break;
            case 2:
            case 8:
            case 9:
            case 10:
                ScreenRenderer.drawScreenFrame(g, 0);
                ScreenRenderer.selectFont((byte) 5);
                ScreenRenderer.drawLines(g, itemLabels, 88, 104, Graphics.HCENTER | Graphics.VCENTER, 2);
                break;
            case 3:
                g.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 4:
                int mnw = 0;
                // When the extra entry is present, the width and starting height are measured over
                // one fewer item.
                int tempMenuSize = _more_games_link != null ? menuIndexes.length - 1 : menuIndexes.length;
                ScreenRenderer.selectFont((byte) 5);
                for (int i = 0; i < tempMenuSize; i++) {
                    int w = ScreenRenderer.measureWidth(ScreenRenderer.langLines[menuIndexes[i]]);
                    if (mnw < w) {
                        mnw = w;
                    }
                }
                mnw += 4;
                y = 104 - (tempMenuSize >> 1) * (ScreenRenderer.lineHeight + 2);
                ScreenRenderer.drawScreenFrame(g, 1);
                // first visible entry, scrolled so the cursor stays within five rows
                int ms = menuStart;
                // With menuStart 0 and the cursor at 4, both checks add one, so ms is 2 and rows 2
                // to 6 are drawn with the cursor third; with the extra entry, a cursor at 5 or
                // beyond pins ms at 3, showing the last five of eight rows.
                if (menuCursor >= menuStart + 3) {
                    ++ms;
                }
                if (menuStart == 0 && menuCursor >= 4) {
                    ++ms;
                }
                if (_more_games_link != null && menuCursor >= 5) {
                    ms = 3;
                }
                if (menuCursor > menuStart) {
                    ScreenRenderer.drawArrow(g, 19 + (mnw >> 1), y - ScreenRenderer.lineHeight, false);
                }
                g.setClip(0, 0, 176, 208);
                // Draws five rows from ms; for the ms values set above, ms + 4 stays within the
                // seven or eight menu entries.
                for (int i = ms, j = 0; i < ms + 5; ++i, ++j) {
                    if (j == menuCursor - ms) {
                        g.setClip(0, 0, 176, 208);
                        g.setColor(0xDEB64A);
                        g.fillRect(16, y - 4, mnw + 2, ScreenRenderer.lineHeight + 2);      //selection border

                        g.setColor(0x785A2C);
                        g.fillRect(17, y - 3, mnw, ScreenRenderer.lineHeight);      //draw selection
                    }
                    ScreenRenderer.drawText(g, ScreenRenderer.langLines[menuIndexes[i]], 19, y, Graphics.LEFT | Graphics.TOP);
                    y += ScreenRenderer.lineHeight + 4;
                }
                if (menuCursor < menuIndexes.length - 1) {
                    ScreenRenderer.drawArrow(g, 19 + (mnw >> 1), y, true);
                }
                break;
            case 5:
                ScreenRenderer.drawScreenFrame(g, 1);
                // The last argument adds the language row only when there is more than one
                // language.
                ScreenRenderer.drawOptionMenu(g, optionIndex, 19, languageCodes.length > 1);
                break;
            case 6:
                ScreenRenderer.drawScreenFrame(g, 0);
                // The prompt lines start three line heights above the centre, and the entry field
                // is centred vertically below them.
                int iy = 104 - 3 * ScreenRenderer.lineHeight;
                ScreenRenderer.selectFont((byte) 5);
                ScreenRenderer.drawLines(g, itemLabels, 88, iy, Graphics.HCENTER | Graphics.TOP, 0);
                int ey = 104 - (ScreenRenderer.lineHeight >> 1);
                textPanel.paint(g, 88, ey, 1);
                break;
            case 7:
                ScreenRenderer.drawMenuScreen(g, scrollOffset);
                break;
        }
        // Soft keys and title are drawn last so they sit on top of every state's content.
        drawSoftKeys(g);
        drawTitle(g);
        // Cheat mode shows a banner on every state of this screen.
        if (BoardScreen.cheatMode) {
            ScreenRenderer.selectFont((byte) 6);
            ScreenRenderer.drawText(g, ScreenRenderer.encodeText("Cheat mode"), 88, 30, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
