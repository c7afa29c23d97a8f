/*
 * Checks the rules the game rests on: chain scoring, special tiles, rank, costs, saving and
 * loading, text entry and layout, level and language data, hints and the sound gate. Board tests
 * paint cells by hand on a stage opened through GameDriver, most of them over GameDriver.noMoves,
 * which leaves no two neighbouring tiles of one colour before painting; the other checks call the
 * game classes directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The rules that the game rests on, with the mistakes that the code is meant to catch.
public class RulesTest extends FromTheMenu {
    static byte[] text(String s) {
        return ScreenRenderer.encodeText(s);
    }

    @Test
    public void aChainScoresByLengthAndJokersCollectsItsCoinsAndCountsItsGoalDown() {
        // Two cells are one short of a chain: selecting them ends the selection with nothing
        // scored, and play goes on.
        BoardScreen board = GameDriver.stage(0);
        GameDriver.noMoves(board);
        GameDriver.chain(board, GameDriver.paint(board, board.goals[3][0], 5, 5, 6, 5));
        assertFalse(board.selecting);
        assertEquals(1, board.state);
        assertEquals(0, board.score);

        // Raised by 10 so four tiles leave it unfinished; with (1,0) made type 1 the four tiles
        // score 4 * 2 * 2 = 16, where a plain chain of three scores 3, and still pay 4 coins and
        // take 4 from the goal.
        int goal = board.goals[2][1] + 10;
        board.goals[2][1] = goal;
        GameDriver.paint(board, board.goals[2][0], 0, 0, 1, 0, 2, 0, 3, 0);
        board.grid[1][0].type = 1;
        GameDriver.chain(board, 0, 0, 1, 0, 2, 0, 3, 0);
        assertEquals(4 * 2 * 2, board.score);
        assertEquals(4, board.coins);
        assertEquals(goal - 4, board.goals[2][1]);
    }

    @Test
    public void stonesCrackBesideAClearAndAFrozenTileThawsInsteadOfClearing() {
        BoardScreen board = GameDriver.stage(0);
        GameDriver.noMoves(board);
        int goal = board.goals[0][1] + 10;
        board.goals[0][1] = goal;
        GameDriver.paint(board, board.goals[0][0], 0, 0, 1, 0, 2, 0);
        // Types 6 and 7 are what Tile builds from layout cells 2 and 3; beside the clear, the
        // type-6 tile at (0,1) drops to 0 and the type-7 one at (2,1) to 6.
        board.grid[1][0].type = 2;
        board.grid[0][1].type = 6;
        board.grid[2][1].type = 7;
        GameDriver.chain(board, 0, 0, 1, 0, 2, 0);
        assertEquals(0, board.grid[0][1].type);
        assertEquals(6, board.grid[2][1].type);
        // Only two tiles count toward the goal, as the type-2 tile at (1,0) thaws instead of
        // clearing; the score is 5 + 5 + 5.
        assertEquals(goal - 2, board.goals[0][1]);
        assertEquals(5 + 5 + 5, board.score);
    }

    @Test
    public void aBonusTileDoublesItsChain() {
        BoardScreen board = GameDriver.stage(0);
        // The bonus tile sits in the middle of a chain of three: the score is 3 * 1 * 2 = 6, the
        // goal falls by 6 from 50 to 44, and bonusTile is cleared once used.
        board.goals[1][1] = 50;
        GameDriver.paint(board, board.goals[1][0], 0, 0, 1, 0, 2, 0);
        board.grid[1][0].bonus = 1;
        board.grid[1][0].bonusTurns = 3;
        board.bonusTile = board.grid[1][0];
        GameDriver.chain(board, 0, 0, 1, 0, 2, 0);
        assertEquals(3 * 1 * 2, board.score);
        assertEquals(44, board.goals[1][1]);
        assertNull(board.bonusTile);
    }

    @Test
    public void aSpecialTileLinkedToASymbolClearsEveryTileOfIt() {
        BoardScreen board = GameDriver.stage(0);
        GameDriver.noMoves(board);
        // (5,5) becomes type 3 and is linked to (6,5); noMoves gives each of its five colours, (x
        // + 2y) % 5, to 20 of the 100 cells, so clearing that colour everywhere lowers its goal
        // row, taken as color - 28, by 20.
        board.grid[5][5].type = 3;
        int color = board.grid[6][5].color;
        board.goals[color - 28][1] = 50;
        GameDriver.chain(board, 5, 5, 6, 5);
        assertEquals(4, board.state);
        assertEquals(50 - 20, board.goals[color - 28][1]);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                assertTrue(board.grid[x][y].color != color);
            }
        }
    }

    @Test
    public void anArrowTilePushesTheTilesOfItsRowAfterAClear() {
        BoardScreen board = GameDriver.stage(0);
        GameDriver.noMoves(board);
        // The arrow at (5,5) is set up by hand with direction 4; a clear far off in row 0 still
        // sets it going, and after states 5 and 6 it sits one cell over at (4,5), with a plain
        // tile left behind.
        Tile arrow = board.grid[5][5];
        arrow.type = 4;
        board.arrowTile = arrow;
        board.arrowActive = true;
        board.arrowDir = 4;
        GameDriver.chain(board, GameDriver.paint(board, board.goals[0][0], 0, 0, 1, 0, 2, 0));
        GameDriver.waitUntil(() -> board.state == 5, 5000);
        GameDriver.waitUntil(() -> board.state != 5 && board.state != 6, 5000);
        assertEquals(4, board.grid[4][5].type);
        assertEquals(0, board.grid[5][5].type);
    }

    @Test
    public void theRankFollowsTheScoreUpToTheTopRank() {
        // 1600 points give rank 1 and a million reach rank 24; the goals are set so the chain of
        // three ends the stage and the rank is worked out.
        int[] scores = {1600, 1000 * 1000};
        int[] ranks = {1, 24};
        for (int i = 0; i < scores.length; i++) {
            BoardScreen board = GameDriver.stage(0);
            board.score = scores[i];
            board.goals[0][1] = 3;
            for (int k = 1; k < board.goals.length; k++) {
                board.goals[k][1] = 0;
            }
            GameDriver.chain(board, GameDriver.paint(board, board.goals[0][0], 0, 0, 1, 0, 2, 0));
            GameDriver.waitUntil(() -> board.state == 15, 5000);
            assertEquals(ranks[i], GameData.rank);
        }
    }

    @Test
    public void swapAndShuffleCostLessInLaterWorldsAndNeedTheCoins() {
        // Stage 9 lowers the swap to 28 coins and the shuffle to 26; with 25 coins the left soft
        // key opens nothing, and with 27 the offer opens but no swap starts, and the shuffle
        // leaves 27 - 26 = 1.
        BoardScreen board = GameDriver.stage(9);
        assertEquals(28, board.swapCost);
        assertEquals(26, board.shuffleCost);
        board.coins = 25;
        GameDriver.press(-6);
        assertEquals(1, board.state);

        board.coins = 27;
        GameDriver.press(-6, -6);
        assertEquals(13, board.state);
        assertFalse(board.swapping);
        GameDriver.press(-7);
        assertEquals(1, board.coins);
    }

    @Test
    public void gameDataIsSavedAndLoadedAndAFinishedGameStartsAnew() {
        GameData.level = 12;
        GameData.coins = 321;
        GameData.score = 4567;
        GameData.rank = 3;
        GameData.canContinue = true;
        GameData.saveGame();
        GameData.level = 0;
        GameData.coins = 0;
        GameData.score = 0;
        GameData.rank = 0;
        GameData.loadGame();
        assertEquals(12, GameData.level);
        assertEquals(321, GameData.coins);
        assertEquals(4567, GameData.score);
        assertEquals(3, GameData.rank);
        assertTrue(GameData.canContinue);

        // A finished game at level 42 loads as a new one, with level and coins back to 0.
        GameData.level = 42;
        GameData.finished = true;
        GameData.saveGame();
        GameData.loadGame();
        assertEquals(0, GameData.level);
        assertEquals(0, GameData.coins);

        // A three-byte record is not taken as a level 7 game: loading falls back to level 0 and
        // rewrites the record so its first byte is 0.
        GameData.writeRecord("Game", new byte[] {7, 0, 1});
        GameData.loadGame();
        assertEquals(0, GameData.level);
        assertEquals(0, GameData.readRecord("Game")[0]);
    }

    @Test
    public void textEntryCyclesTheLettersOfAKeyDeletesAndKeepsToItsLength() {
        // Holds up to three letters: three taps on 2 give C and five come round to A, two taps on
        // 1 give the digit, and at full length the 9 key takes the last place, giving ADW. Each
        // star removes one letter, and stars on an empty entry leave it empty.
        TextEntry entry = new TextEntry(null, false, 3, -1, -1);
        entry.pressKey('2');
        entry.pressKey('2');
        entry.pressKey('2');
        assertArrayEquals(text("C"), entry.getText());
        entry.pressKey('2');
        entry.pressKey('2');
        assertArrayEquals(text("A"), entry.getText());
        entry.pressKey('3');
        entry.pressKey('1');
        entry.pressKey('1');
        assertArrayEquals(text("AD1"), entry.getText());
        entry.pressKey('9');
        assertArrayEquals(text("ADW"), entry.getText());
        entry.pressKey('*');
        entry.pressKey('*');
        assertArrayEquals(text("A"), entry.getText());
        entry.pressKey('*');
        entry.pressKey('*');
        assertEquals(0, entry.getText().length);
    }

    @Test
    public void anEmptyNicknameIsNotSaved() {
        // Nine stars empty the saved "ANN"; the left soft key then keeps the entry open in state 6
        // with the record unchanged, and the right soft key leaves for the menu.
        GameData.writeRecord("nick", text("ANN"));
        GameDriver.setScreen(new MainScreen((byte) 4));
        GameDriver.press(-2, -2, -5);
        for (int i = 0; i < 9; i++) {
            GameDriver.press('*');
        }
        GameDriver.press(-6);
        assertEquals(6, MainScreen.screenState);
        assertArrayEquals(text("ANN"), GameData.readRecord("nick"));
        GameDriver.press(-7);
        assertEquals(4, MainScreen.screenState);
    }

    @Test
    public void wrapLinesBreaksAtLineBreaksAndAtTheLastWordThatFits() {
        // '|' ends a line even with room to spare; a width two units short of "ONE TWO" forces a
        // break at each space.
        byte[][] lines = ScreenRenderer.wrapLines(text("ONE TWO|THREE"), 500, (byte) 4);
        assertArrayEquals(new byte[][] {text("ONE TWO"), text("THREE")}, lines);
        int width = ScreenRenderer.measureWidth(text("ONE TWO")) - 2;
        lines = ScreenRenderer.wrapLines(text("ONE TWO THREE"), width, (byte) 4);
        assertArrayEquals(new byte[][] {text("ONE"), text("TWO"), text("THREE")}, lines);
    }

    @Test
    public void replaceBytesReplacesTheFirstTagOnly() {
        // Only the first %N takes the name, and a text without the world tag comes back as the
        // very same array.
        byte[] tagged = text("%N AND %N");
        assertArrayEquals(text("ANN AND %N"), ScreenRenderer.replaceBytes(tagged, ScreenRenderer.nameTag, text("ANN")));
        assertSame(tagged, ScreenRenderer.replaceBytes(tagged, ScreenRenderer.worldTag, text("1")));
    }

    @Test
    public void levelRecordsHoldTheGoalsAndTheLayout() {
        // Stage 0 lists five goals, the first needing five tiles of colour 28, and stage 21 six;
        // stage 0 has 0 at (4,4), while stage 2 holds cell 2, the type-6 tile, at (4,4) and (5,5).
        int[][] goals = ScreenRenderer.readLevelPairs(0);
        assertEquals(5, goals.length);
        assertArrayEquals(new int[] {28, 5}, goals[0]);
        assertEquals(6, ScreenRenderer.readLevelPairs(21).length);
        assertEquals(0, ScreenRenderer.readLevelGrid(0)[4][4]);
        int[][] layout = ScreenRenderer.readLevelGrid(2);
        assertEquals(2, layout[4][4]);
        assertEquals(2, layout[5][5]);
        assertEquals(0, layout[0][0]);
    }

    @Test
    public void everyTextStageAndStoryLoads() {
        for (int language = 0; language < 5; language++) {
            GameDriver.canvas.sound.loadLanguage(language);
            for (int i = 0; i < 156; i++) {
                assertTrue(language + ":" + i, ScreenRenderer.langLines[i].length > 0 || i == 136 || i == 137);
            }
        }
        GameDriver.canvas.sound.loadLanguage(0);
        for (int level = 0; level < 44; level++) {
            for (int[] goal : ScreenRenderer.readLevelPairs(level)) {
                assertTrue(goal[0] >= 28 && goal[0] <= 33 && goal[1] > 0);
            }
        }
        // Level world * 7 with storiesSeen equal to world opens the story of each of the seven
        // worlds, whose timings must number as many as its last line start says.
        for (int world = 0; world < 7; world++) {
            GameData.level = (byte) (world * 7);
            GameData.storiesSeen = (byte) world;
            LevelScreen story = new LevelScreen();
            GameDriver.setScreen(story);
            int[] pages = (int[]) GameDriver.field(story, "lineStarts");
            assertEquals(((int[]) GameDriver.field(story, "timings")).length, pages[pages.length - 1]);
        }
    }

    @Test
    public void eachHintIsShownOnceAndOnlyWithHintsOn() {
        // With hints on, the first board shows a popup and sets bit 1024 of hintMask; a second
        // board, with the bit still set, shows none.
        GameData.hintsOn = true;
        GameData.tutorialState = 0;
        BoardScreen board = new BoardScreen();
        GameDriver.setScreen(board);
        GameDriver.press(-6);
        GameDriver.waitUntil(() -> board.state == 1, 5000);
        assertNotNull(board.popupLines);
        assertEquals(1024, GameData.hintMask & 1024);
        GameDriver.press(-6);

        BoardScreen again = new BoardScreen();
        GameDriver.setScreen(again);
        GameDriver.press(-6);
        GameDriver.waitUntil(() -> again.state == 1, 5000);
        assertNull(again.popupLines);
    }

    @Test
    public void soundPlayerPlaysOnlyWhatTheSoundAndMusicSettingsAllow() {
        // With music off, songs 1 and 10 stay silent while song 7 plays; with the settings
        // reversed, song 8 stays silent and song 1 plays.
        SoundPlayer player = GameDriver.canvas.sound;
        GameData.musicOn = false;
        GameData.soundOn = true;
        SoundPlayer.currentSong = null;
        player.playSong(1, false);
        assertNull(SoundPlayer.currentSong);
        player.playSong(10, false);
        assertNull(SoundPlayer.currentSong);
        player.playSong(7, false);
        assertEquals("/swap.mid", SoundPlayer.currentSong);

        GameData.musicOn = true;
        GameData.soundOn = false;
        player.playSong(8, false);
        assertEquals("/swap.mid", SoundPlayer.currentSong);
        player.playSong(1, true);
        assertEquals("/song.mid", SoundPlayer.currentSong);
    }
}
