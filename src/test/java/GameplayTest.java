/*
 * Plays each feature through the screens the game shows for it, sending key codes through
 * GameDriver and reading the static fields and screen states the game exposes. FromTheMenu resets
 * the game before each test; a test then builds the screen it needs with setScreen or
 * GameDriver.stage, presses keys, and checks states, counters, songs and stored records. As moveTo
 * uses them, -1 and -2 move the cursor up and down and -3 and -4 left and right; -5 selects, -6
 * and -7 are the left and right soft keys, and digits, star and hash act as keypad keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// One test for each thing the game does, each played with keys from the screen that the game shows for it.
public class GameplayTest extends FromTheMenu {
    static BaseScreen screen() {
        return GameDriver.canvas.screen;
    }

    // ScreenRenderer.replaceBytes hands back the same text where it does not hold the part.
    static boolean contains(byte[] text, byte[] part) {
        return ScreenRenderer.replaceBytes(text, part, new byte[0]) != text;
    }

    @Test
    public void soundQuestionTurnsSoundAndMusicOnOrOffThenTheSplashLeadsToTheMenu() {
        // Cleared first, so the song check below can only pass if answering the question started
        // it.
        SoundPlayer.currentSong = null;
        // State 2 asks about sound; the left soft key says yes, turning sound and music on,
        // playing the intro song and moving on to the splash, state 3.
        GameDriver.setScreen(new MainScreen((byte) 2));
        GameDriver.press(-6);
        assertTrue(GameData.soundOn && GameData.musicOn);
        assertEquals("/intro.mid", SoundPlayer.currentSong);
        assertEquals(3, MainScreen.screenState);

        GameDriver.setScreen(new MainScreen((byte) 2));
        // Taken before the right soft key says no, so the later check shows the splash held for at
        // least three seconds before the menu, state 4, came up.
        long asked = System.currentTimeMillis();
        GameDriver.press(-7);
        assertFalse(GameData.soundOn || GameData.musicOn);
        GameDriver.waitUntil(() -> MainScreen.screenState == 4, 5000);
        assertTrue(System.currentTimeMillis() - asked >= 3000);
    }

    @Test
    public void mainMenuOffersContinueOnlyWithAGameInProgressAndConfirmsANewGame() {
        // With no game in progress, up then select already leads to the map and marks the game as
        // one that can be continued.
        GameDriver.setScreen(new MainScreen((byte) 4));
        GameDriver.press(-1, -5);
        assertTrue(screen() instanceof LevelScreen);
        assertTrue(GameData.canContinue);

        // Level 5 gives a game in progress, so the first entry continues at level 5.
        GameData.level = 5;
        GameDriver.setScreen(new MainScreen((byte) 4));
        GameDriver.press(-5);
        assertTrue(screen() instanceof LevelScreen);
        assertEquals(5, GameData.level);

        GameDriver.setScreen(new MainScreen((byte) 4));
        // The entry below it asks before starting over, state 10, and confirming opens the map at
        // level 0.
        GameDriver.press(-2, -5);
        assertEquals(10, MainScreen.screenState);
        GameDriver.press(-5);
        assertTrue(screen() instanceof LevelScreen);
        assertEquals(0, GameData.level);
    }

    @Test
    public void optionsToggleSoundMusicAndHintsAndOpenTheLanguages() {
        // All three start on, so each select below must turn one of them off.
        GameData.soundOn = GameData.musicOn = GameData.hintsOn = true;
        GameDriver.setScreen(new MainScreen((byte) 4));
        // Down and select open the options, state 5; select, down, select, down, select toggles
        // the first three rows.
        GameDriver.press(-2, -5);
        assertEquals(5, MainScreen.screenState);
        GameDriver.press(-5, -2, -5, -2, -5);
        assertFalse(GameData.soundOn || GameData.musicOn || GameData.hintsOn);

        // The fourth row opens the language list, state 1; two downs and select pick the language
        // stored as "2" and go back to the options, now in that language.
        GameDriver.press(-2, -5);
        assertEquals(1, MainScreen.screenState);
        GameDriver.press(-2, -2, -5);
        assertEquals(5, MainScreen.screenState);
        assertArrayEquals("2".getBytes(), GameData.readRecord("lang"));
        assertArrayEquals(ScreenRenderer.encodeText("Opzioni"), ScreenRenderer.langLines[4]);
        GameDriver.press(-2, -2, -2, -5, -5);
        assertArrayEquals(ScreenRenderer.encodeText("Options"), ScreenRenderer.langLines[4]);

        // A stage has the same toggles: the right soft key pauses, down and select open its
        // options, state 22, and the keys below turn all three back on.
        BoardScreen board = GameDriver.stage(0);
        GameDriver.press(-7, -2, -5);
        assertEquals(22, board.state);
        GameDriver.press(-5, -2, -5, -2, -2, -5);
        assertTrue(GameData.soundOn && GameData.musicOn && GameData.hintsOn);
    }

    @Test
    public void nicknameIsTypedByMultiTapSavedAndGreetsThePlayerOnTheMap() {
        GameDriver.setScreen(new MainScreen((byte) 4));
        GameDriver.press(-2, -2, -5);
        assertEquals(6, MainScreen.screenState);
        // Each star deletes one letter, so eight of them clear any saved name before typing.
        for (int i = 0; i < 8; i++) {
            GameDriver.press('*');
        }
        // Multi-tap: the two taps on 2 make one letter, 0 and 3 one each, so three bytes are saved
        // under "nick" when the left soft key is pressed.
        GameDriver.press('2', '2', '0', '3', -6);
        assertEquals(4, MainScreen.screenState);
        byte[] nick = {33, 15, 35};
        assertArrayEquals(nick, GameData.readRecord("nick"));

        // As the story tests set it up, a story plays while storiesSeen is below the world, level
        // / 7 + 1; level 1 with one story seen therefore opens the map.
        GameData.level = 1;
        GameData.storiesSeen = 1;
        LevelScreen map = new LevelScreen();
        GameDriver.setScreen(map);
        assertTrue(contains(map.mainText, ScreenRenderer.replaceBytes(ScreenRenderer.langLines[46], ScreenRenderer.nameTag, nick)));
    }

    @Test
    public void helpHasNinePagesInTheMenuAndInAStage() {
        GameDriver.setScreen(new MainScreen((byte) 4));
        GameDriver.press(-2, -2, -2, -5);
        assertEquals(7, MainScreen.screenState);
        // Ten downs over nine pages stop at offset 8, the last page, with no wrap; one up then
        // steps back to 7.
        for (int i = 0; i < 10; i++) {
            GameDriver.press(-2);
        }
        assertEquals(8, screen().scrollOffset);
        GameDriver.press(-1);
        assertEquals(7, screen().scrollOffset);

        BoardScreen board = GameDriver.stage(0);
        GameDriver.press(-7, -2, -2, -5);
        assertEquals(23, board.state);
        assertArrayEquals(ScreenRenderer.langLines[6], board.title);
        GameDriver.press(-2, -2);
        assertEquals(2, board.scrollOffset);
    }

    @Test
    public void aboutShowsTheVersionAndTheCredits() {
        GameDriver.setScreen(new MainScreen((byte) 4));
        GameDriver.press(-2, -2, -2, -2, -5);
        assertEquals(8, MainScreen.screenState);
        byte[] text = screen().mainText;
        assertTrue(contains(text, ScreenRenderer.joinWithSeparator(ScreenRenderer.langLines[16], ScreenRenderer.encodeText("1.0.0"), false)));
        assertTrue(contains(text, ScreenRenderer.langLines[17]));
    }

    @Test
    public void aWorldStoryShowsItsWordsInTimeAndPausesWhenTheDisplayIsLost() {
        // Level 7 is in world 2 with only one story seen, so a story opens, state 2, and with
        // music on it plays the song.
        GameData.level = 7;
        GameData.storiesSeen = 1;
        GameData.musicOn = true;
        LevelScreen story = new LevelScreen();
        long shown = System.currentTimeMillis();
        GameDriver.setScreen(story);
        assertEquals(2, story.getScreenState());
        assertEquals("/song.mid", SoundPlayer.currentSong);
        // index advances as words appear; reaching 2 no sooner than 1350 ms after showing proves
        // the words are timed.
        GameDriver.waitUntil(() -> (Integer) GameDriver.field(story, "index") >= 2, 3000);
        assertTrue(System.currentTimeMillis() - shown >= 1350);

        // Waits for the loop to sleep so hideNotify runs between two frames.
        GameDriver.frameEnd();
        GameDriver.canvas.hideNotify();
        // Losing the display pauses the story in state 3; select then builds a new story screen
        // that starts over in state 2.
        assertEquals(3, story.getScreenState());
        assertTrue(story.isPaused());
        GameDriver.press(-5);
        LevelScreen again = (LevelScreen) screen();
        assertNotSame(story, again);
        assertEquals(2, again.getScreenState());

        // Select ends the story, showing the map in state 1 and counting the story as seen.
        GameDriver.press(-5);
        assertEquals(1, again.getScreenState());
        assertEquals(2, GameData.storiesSeen);
    }

    @Test
    public void theMapGreetsWithTheWorldAndLeadsToTheStageOrTheMenu() {
        GameData.level = 9;
        GameData.storiesSeen = 2;
        LevelScreen map = new LevelScreen();
        GameDriver.setScreen(map);
        assertEquals(1, map.getScreenState());
        assertTrue(contains(map.mainText, ScreenRenderer.replaceBytes(ScreenRenderer.langLines[47], ScreenRenderer.worldTag, ScreenRenderer.encodeNumber(2))));
        assertTrue(contains(map.mainText, ScreenRenderer.langLines[49]));
        // Painted into a 176 by 208 image while the loop sleeps, so an error in drawing the map
        // fails here.
        GameDriver.frameEnd();
        map.paint(Image.createImage(176, 208).getGraphics());

        // From the map, select starts the stage and the right soft key goes back to the menu.
        GameDriver.press(-5);
        assertTrue(screen() instanceof BoardScreen);
        GameDriver.setScreen(new LevelScreen());
        GameDriver.press(-7);
        assertTrue(screen() instanceof MainScreen);
        assertEquals(4, MainScreen.screenState);
    }

    @Test
    public void aStageOpensWithItsGoalsThenTheCursorMovesAndAChainOfThreeClears() {
        // A board made straight after the reset opens on its goals, state 14, with its item labels
        // ready.
        BoardScreen board = new BoardScreen();
        GameDriver.setScreen(board);
        assertEquals(14, board.state);
        assertNotNull(board.itemLabels);
        // Select moves on to state 16; there the right soft key turns hints off, clears the
        // tutorial and starts play through state 0 to 1.
        GameDriver.press(-5);
        assertEquals(16, board.state);
        GameDriver.press(-7);
        assertFalse(GameData.hintsOn);
        assertEquals(0, GameData.tutorialState);
        assertEquals(0, board.state);
        GameDriver.waitUntil(() -> board.state == 1, 5000);

        GameDriver.press(-4, '8');
        assertEquals(5, board.cursorX);
        assertEquals(5, board.cursorY);
        GameDriver.press('9', '4', '2');
        assertEquals(8, board.cursorX);
        assertEquals(8, board.cursorY);
        GameDriver.press('1', '6');
        assertEquals(1, board.cursorX);
        GameDriver.press('3', '7');
        assertEquals(0, board.cursorX);
        assertEquals(9, board.cursorY);

        // Goal row 1 holds a colour and a count left; an L of three cells in that colour scores 3,
        // pays 3 coins and lowers the count by 3.
        int goal = board.goals[1][1];
        GameDriver.chain(board, GameDriver.paint(board, board.goals[1][0], 2, 2, 3, 2, 3, 3));
        assertEquals(3, board.score);
        assertEquals(3, board.coins);
        assertEquals(goal - 3, board.goals[1][1]);
        // Once play is back, the cleared cell at (3,3) holds a new plain tile, type 0, with a
        // colour code of 28 or more and no coin.
        GameDriver.waitUntil(() -> board.state == 1, 5000);
        assertFalse(board.grid[3][3].hasCoin);
        assertEquals(0, board.grid[3][3].type);
        assertTrue(board.grid[3][3].color >= 28);

        // fill is the time left, which the lost-stage test runs out by setting it to 1; a drop
        // here shows the clock is running.
        int fill = board.fill;
        GameDriver.waitUntil(() -> board.fill < fill, 3000);
    }

    @Test
    public void theLeftSoftKeyOffersASwapAndAShuffleForCoins() {
        BoardScreen board = GameDriver.stage(0);
        board.coins = 70;
        // One left soft press opens the coin offer, state 13, and the right soft key buys the
        // shuffle, taking 70 down to 40.
        GameDriver.press(-6);
        assertEquals(13, board.state);
        GameDriver.press(-7);
        assertEquals(40, board.coins);
        GameDriver.waitUntil(() -> board.state == 1, 5000);

        int first = board.grid[0][0].color;
        int second = board.grid[1][0].color;
        // Two left soft presses take the swap instead: the two picked tiles trade colours for
        // another 30, so coins fall from 40 to 10.
        GameDriver.press(-6, -6);
        assertTrue(board.swapping);
        GameDriver.moveTo(board, 0, 0);
        GameDriver.press(-5);
        GameDriver.moveTo(board, 1, 0);
        GameDriver.press(-5);
        GameDriver.waitUntil(() -> board.coins == 10, 5000);
        assertEquals(second, board.grid[0][0].color);
        assertEquals(first, board.grid[1][0].color);
    }

    @Test
    public void aWonStageShowsItsResultsAndRewardThenTheNextStageAndIsSaved() {
        // In cheat mode '9' cuts the goals so that a chain of three tiles of the first goal colour
        // finishes the stage.
        BoardScreen board = GameDriver.stage(3);
        BoardScreen.cheatMode = true;
        GameDriver.press('9');
        int coins = board.coins;
        GameDriver.chain(board, GameDriver.paint(board, board.goals[0][0], 0, 0, 1, 0, 2, 0));
        GameDriver.waitUntil(() -> board.state == 15, 5000);
        // Result 0 is a win: stats[0] counts the three tiles, the level moves on to 4, and the
        // coins become those held before plus 3 for the chain and 10 as reward, saved in the
        // "Game" record whose first byte is the level.
        assertEquals(0, board.resultType);
        assertEquals(3, board.stats[0]);
        assertEquals(4, GameData.level);
        assertEquals(coins + 3 + 10, GameData.coins);
        assertEquals(4, GameData.readRecord("Game")[0]);

        // Select shows state 17, and select again opens the map for the next stage.
        GameDriver.press(-5);
        assertEquals(17, board.state);
        GameDriver.press(-5);
        assertTrue(screen() instanceof LevelScreen);
        assertEquals(1, screen().getScreenState());
    }

    @Test
    public void aStageIsLostWhenTheTimeRunsOutOrNoMovesAndNoCoinsAreLeft() {
        BoardScreen board = GameDriver.stage(0);
        // A fill of 1 leaves almost no time, so the stage is lost with result 1; select retries it
        // with fill back at 50.
        board.fill = 1;
        GameDriver.waitUntil(() -> board.state == 15, 5000);
        assertEquals(1, board.resultType);
        GameDriver.press(-5);
        GameDriver.waitUntil(() -> board.state == 1, 5000);
        assertEquals(50, board.fill);

        // Then no moves and no coins lose it with result 2, and the right soft key leaves for the
        // menu.
        GameDriver.spendTheLastCoinsOnAFruitlessSwap(board);
        assertEquals(2, board.resultType);
        GameDriver.press(-7);
        assertEquals(4, MainScreen.screenState);
    }

    @Test
    public void aVersusGameAgainstTheComputerWinsTheStake() {
        BoardScreen board = GameDriver.stage(0);
        GameDriver.spendTheLastCoinsOnAFruitlessSwap(board);
        // Select on that result offers more, state 18; down, up and select choose the first row, a
        // game against the computer, gameMode 1, whose intro is state 19.
        GameDriver.press(-5);
        assertEquals(18, board.state);
        GameDriver.press(-2, -1, -5);
        assertEquals(1, board.gameMode);
        assertEquals(19, board.state);
        assertFalse(GameData.firstVersus);
        GameDriver.press(-5);
        GameDriver.waitUntil(() -> board.state == 1, 5000);

        // A chain that does not win hands the turn over; the computer may take up to a minute to
        // play and hand it back, having scored.
        GameDriver.chain(board, GameDriver.paint(board, board.goals[1][0], 0, 0, 1, 0, 2, 0));
        GameDriver.waitUntil(() -> !board.playerTurn, 5000);
        GameDriver.waitUntil(() -> board.playerTurn && board.state == 1, 60000);
        assertTrue(board.opponentPoints > 0);

        // A cheated win ends the versus game in state 20 with 50 coins; right soft and select then
        // leave both the state and the coins as they are.
        BoardScreen.cheatMode = true;
        GameDriver.press('9');
        GameDriver.chain(board, GameDriver.paint(board, board.goals[0][0], 0, 0, 1, 0, 2, 0));
        GameDriver.waitUntil(() -> board.state == 20, 5000);
        assertEquals(50, GameData.coins);
        GameDriver.press(-7, -5);
        assertEquals(20, board.state);
        assertEquals(50, GameData.coins);
    }

    @Test
    public void pauseOpensOnTheRightSoftKeyOrALostDisplayAndQuitSavesTheGame() {
        // The right soft key pauses, state 21, and select resumes play.
        BoardScreen board = GameDriver.stage(0);
        GameDriver.press(-7);
        assertEquals(21, board.state);
        assertTrue(board.isPaused());
        GameDriver.press(-5);
        assertEquals(1, board.state);

        // Losing the display pauses too, and after showing it again three downs and select reach
        // state 24, where select quits to the menu with the game saved.
        GameDriver.frameEnd();
        GameDriver.canvas.hideNotify();
        assertEquals(21, board.state);
        GameDriver.canvas.showNotify();
        GameDriver.press(-2, -2, -2, -5);
        assertEquals(24, board.state);
        GameDriver.press(-5);
        assertTrue(screen() instanceof MainScreen);
        assertNotNull(GameData.readRecord("Game"));
    }

    @Test
    public void afterTheLastStageTheGameIsFinishedAndStartsAnew() {
        // Stage 41 is won by cheating as in the win test; two selects lead past the result to a
        // screen in state 2, the story state of the map screen.
        BoardScreen board = GameDriver.stage(41);
        BoardScreen.cheatMode = true;
        GameDriver.press('9');
        GameDriver.chain(board, GameDriver.paint(board, board.goals[0][0], 0, 0, 1, 0, 2, 0));
        GameDriver.waitUntil(() -> board.state == 15, 5000);
        GameDriver.press(-5, -5);
        assertEquals(2, screen().getScreenState());
        // The record keeps level 42 with 1 in its second byte, and loading it starts over at level
        // 0 with finished cleared.
        byte[] saved = GameData.readRecord("Game");
        assertEquals(42, saved[0]);
        assertEquals(1, saved[1]);

        GameData.loadGame();
        assertEquals(0, GameData.level);
        assertFalse(GameData.finished);
    }

    @Test
    public void cheatModeTogglesInTheMenuAndActsInAStageAndOnTheMap() {
        GameDriver.setScreen(new MainScreen((byte) 4));
        // Seven hashes in the menu turn cheat mode on; seven more at the end turn it off again.
        GameDriver.press('#', '#', '#', '#', '#', '#', '#');
        assertTrue(BoardScreen.cheatMode);

        BoardScreen board = GameDriver.stage(0);
        // These keys together give 999 coins, a score of 1000 and a tick interval of 5000, and cut
        // the goals to three tiles of the first colour and none of the fifth.
        GameDriver.press('#', '1', '*', '9');
        assertEquals(999, board.coins);
        assertEquals(1000, board.score);
        assertEquals(5000, board.tickInterval);
        assertEquals(3, board.goals[0][1]);
        assertEquals(0, board.goals[4][1]);
        // '3' then jumps to state 18, the screen that follows a lost stage.
        GameDriver.press('3');
        assertEquals(18, board.state);

        // On the map for level 3 in cheat mode, '6', '6' and '4' move the game on to level 4.
        GameData.level = 3;
        GameData.storiesSeen = 1;
        GameDriver.setScreen(new LevelScreen());
        GameDriver.press('6', '6', '4');
        assertEquals(4, GameData.level);

        GameDriver.setScreen(new MainScreen((byte) 4));
        GameDriver.press('#', '#', '#', '#', '#', '#', '#');
        assertFalse(BoardScreen.cheatMode);
    }

    @Test
    public void soundPlaysTheSongOfEachEventOnlyWhenSoundIsOn() {
        // Sound on and no song noted, so opening the stage must play the open song.
        GameData.soundOn = true;
        SoundPlayer.currentSong = null;
        BoardScreen board = GameDriver.stage(0);
        assertEquals("/open.mid", SoundPlayer.currentSong);
        // A goal count of 9 keeps a chain of three from winning, so the chain's own song is the
        // last one played.
        board.goals[1][1] = 9;
        GameDriver.chain(board, GameDriver.paint(board, board.goals[1][0], 0, 0, 1, 0, 2, 0));
        assertEquals("/move_snake_small.mid", SoundPlayer.currentSong);

        // With sound off, opening a stage plays nothing.
        GameData.soundOn = false;
        SoundPlayer.currentSong = null;
        GameDriver.stage(0);
        assertNull(SoundPlayer.currentSong);
    }
}
