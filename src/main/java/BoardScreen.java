/*
 * Runs the match board of a chain-clearing tile game on a 10 by 10 grid of Tile objects. It serves
 * both a timed single-player level (gameMode 0) and a turn-based match against a computer opponent
 * (gameMode 1). handleKey, update and paint each dispatch on the shared state field, and most
 * state changes go through setScreenState, which also sets the soft keys and repaint bits. A
 * player chain is a linked list through Tile.next from chainHead. On confirm its tiles are marked
 * cleared and the goal rows are lowered, then update shifts tile contents along the chain one cell
 * per step while fresh tiles from tilePool enter at the far end. The opponent searches swaps and
 * paths over several update calls in state 10, walks the cursor in state 12 and replays its path
 * in state 9, while repaintFlags and each Tile's dirty flag tell paint which screen parts and
 * cells to redraw.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Fields such as keyCode, sound, mainText, title, itemLabels, optionIndex, scrollOffset,
 * shuffleCost and swapCost are not declared here, so they come from BaseScreen. Board cells are 13
 * pixels square and start at x 7, y 45, so cell (x, y) is drawn at pixel (x*13+7, y*13+45); the
 * whole board spans 130 by 130 pixels.
 */
final class BoardScreen extends BaseScreen {

    /**
     * Rank index reached by the final score, computed in endRound from
     * ScreenRenderer.scoreThresholds; paint in state 15 compares it with oldRank to choose between
     * the rank-up text and the unchanged-rank text.
     */
    private byte newRank = 0;
    /**
     * Rank held when the level started, read from GameData.rank in resetLevel. GameData.rank is
     * written only when newRank exceeds it or the top rank is reached, so a rank never drops.
     */
    private byte oldRank = 0;
    /**
     * Set when update highlights a random hint group after 4 seconds without input; 2 seconds
     * later the highlight is cleared and this flag drops again.
     */
    private boolean hintShown = false;
    /**
     * Value above the 25-coin swap price that a swap plan must exceed before the opponent buys it;
     * resetLevel sets 20 at the low stake and 15 at the high one.
     */
    int aiMargin = 10;
    /**
     * When true, handleKey first treats keys 42, 35, 49, 51 and 57 as shortcuts: a longer timer
     * tick, a coin refill (or zeroed opponent coins in versus), 1000 extra points, the stake
     * screen, and goals reduced to three tiles in the first row.
     */
    public static boolean cheatMode = false;
    /**
     * Direction of the arrowFrame bounce in update: true counts up, false counts down. It is
     * static, so every BoardScreen shares it.
     */
    private static boolean toggle = true;
    /**
     * Milliseconds between bonus overlay toggles, indexed by bonusTile.bonusTurns. A bonus is
     * placed with 3 turns (1000 ms), and each confirmed chain lowers the count, so the blink
     * speeds up to 500 ms and then 100 ms before the bonus expires.
     */
    int[] blinkIntervals = {100, 100, 500, 1000};
    /**
     * Language line indexes of the four pause-menu entries; the array length also caps menuIndex
     * and decides when the scroll arrows show.
     */
    int[] menuIcons = {10, 4, 6, 11};
    int menuIndex = 0;
    /**
     * State to return to when the pause menu resumes. Only states below 21 are saved, so opening
     * options or help from the pause menu keeps the game state.
     */
    int savedState;
    /**
     * 0 for the timed single-player level, 1 for the versus match started from the stake screen
     * (state 18); most scoring, coin and drawing branches switch on it.
     */
    int gameMode;
    /**
     * Current screen state: 0 goal reveal, 1 player input, 2 chain slide, 3 shuffle, 4 special
     * clear, 5 and 6 arrow move, 7 player swap, 8 no moves left, 9 to 12 opponent turn, 13 swap or
     * shuffle menu, 14 to 20 text and result screens, 21 to 24 pause menus.
     */
    int state;
    /**
     * -1 while idle. A special clear that empties every goal sets it to 0; state 1 then counts it
     * up once per update and calls endRound at 10 rather than ending the level at once.
     */
    int winCountdown = -1;
    /**
     * Start time of the current low-time blink period; -1 makes updateTimer restart it on its next
     * call.
     */
    long blinkStart = -1L;
    /**
     * Base milliseconds between two fill decrements; updateTimer shortens it by 150 for each
     * finished goal row.
     */
    int tickInterval = 1500;
    int blinkInterval = 500;
    boolean blinkOn = true;
    long timerStart = -1L;
    /**
     * Extra milliseconds added to the next timer tick only. Bonus 2 sets it to chainLength*1000,
     * and updateTimer clears it after that tick.
     */
    int timerBonus = 0;
    int timerDecrement = 1;
    /**
     * Full value of the time gauge.
     */
    int maxFill = 100;
    /**
     * Time gauge. It starts at half of maxFill and gains one per removed tile, capped at maxFill.
     * It loses timerDecrement per tick and loses the level at 0. When the level is won, fill*12 is
     * added to the score.
     */
    int fill = maxFill / 2;
    /**
     * Pixel width of the time gauge; the filled part is barWidth*fill/maxFill, e.g. 50*30/100 = 15
     * pixels.
     */
    int barWidth = 50;
    /**
     * Versus only: true while the human player acts. update in state 2 hands the turn over after
     * each finished slide.
     */
    boolean playerTurn;
    /**
     * Shared generator. nextInt()%n can be negative, so each use wraps it in Math.abs to get a
     * value from 0 to n-1.
     */
    static Random random = new Random();
    /**
     * Outcome shown in state 15: 0 level won, 1 time ran out, 2 no moves and nothing left to pay
     * with. It picks the soft keys and what each key does on the result screen.
     */
    int resultType = -1;
    /**
     * Special tiles (type 3) placed on each board fill in single play. It is loaded from
     * GameData.specials, lowered when one is used and saved back in endRound.
     */
    byte specialCount = 0;
    /**
     * True while the chain being built starts from a special tile. It limits that chain to one
     * linked plain tile and suppresses goal sounds and stone points.
     */
    boolean specialActive = false;
    /**
     * Goal row index of the colour wiped by the last special clear, or -1; state 4 passes it to
     * randomColor so the refill leans towards that colour.
     */
    int clearedColor = -1;
    /**
     * Tiles cleared while no bonus is on the board. Above 20, the next finished slide rolls for a
     * new bonus and resets the count.
     */
    int clearedCount = 0;
    /**
     * Single-player score. prevScore keeps the value at level start, so the result screen can tell
     * whether this level crossed the top threshold.
     */
    int score = 0;
    int prevScore = 0;
    /**
     * Versus chain points. The result screen adds 50 per finished goal row and 2 per collected
     * coin to them.
     */
    int playerPoints = 0;
    int opponentPoints = 0;
    /**
     * Single-player coins, copied from GameData.coins at level start and written back in endRound.
     * Shuffles and swaps spend them, and collected coins add to them.
     */
    short coins = 0;
    /**
     * Versus: whether each side may still pay for a shuffle or swap before its turn passes. Using
     * one clears the acting side's flag and sets the other's.
     */
    boolean opponentCanAct = true;
    boolean playerCanAct = true;
    /**
     * Versus coin purses. resetLevel sets both to the stake (50), or to half of it (100) for the
     * 200 stake. Each swap or shuffle costs 25.
     */
    int opponentCoins = 50;
    int playerCoins = 50;
    /**
     * Versus coins collected from cleared cells, worth 2 points each on the result screen.
     */
    int opponentBonus = 0;
    int playerBonus = 0;
    /**
     * The two versus stakes; the winner gains stakes[stakeIndex] in GameData.coins.
     */
    short[] stakes = {50, 200};
    /**
     * Chosen stake, 0 or 1. It also picks the versus layout (level 42 plus stakeIndex), the
     * opponent's margin and how often refills avoid neighbour colours.
     */
    int stakeIndex = 0;
    /**
     * Animation counters advanced every second update: jokerFrame wraps at 12, specialFrame at 3,
     * and arrowFrame bounces between 0 and 3.
     */
    int jokerFrame = 0;
    int specialFrame = 0;
    int arrowFrame = 0;
    /**
     * Flips on each update so the animation counters advance at half the update rate.
     */
    boolean frameToggle = true;
    /**
     * Sub-step counter of the current state. Each state gives it its own meaning, such as reveal
     * index, shuffle count, blink phase or opponent search stage.
     */
    int step = 0;
    /**
     * Upper bound for step: the number of goal rows during the reveal, 4 after a special clear, or
     * the path length the opponent replays in state 9.
     */
    int stepCount;
    /**
     * Bit set of screen parts paint must redraw: 1 board border, 2 strip above the board, 4 and 8
     * goal panels, 0x10 to 0x40 coin counters, 0x200 soft keys, 0x800 score, 0x1000 timer or
     * opponent points, 0x8000 turn markers. paint clears it to 0.
     */
    int repaintFlags;
    /**
     * Pool of off-board tiles used as incoming chain tiles and as nodes of the opponent's path
     * search. allocTile doubles it when every entry is taken, and resetFlags frees all entries at
     * once.
     */
    Tile[] tilePool = new Tile[50];
    /**
     * True from the start of one slide step until animateChain reports it finished; while it is
     * true, update does not shift the chain again.
     */
    boolean moving = false;
    /**
     * Best plain-path score from the opponent search, -1 for none. bestPath holds the path's cells
     * as x*10+y bytes, e.g. cell (3, 7) is 37, because the search nodes themselves are freed by
     * resetFlags.
     */
    int bestPathScore = -1;
    byte[] bestPath;
    /**
     * Cells of the best swap plan as laid out by recordSwapPath, followed by that plan's score.
     */
    byte[] swapPath;
    int bestSwapScore = -1;
    /**
     * Opponent swap plan: the cell that is moved (swapSource) and the gap it fills (swapTarget),
     * both as x*10+y, plus the colour the plan joins.
     */
    int swapSource = -1;
    int swapTarget = -1;
    int swapColor = -1;
    /**
     * Goal rows as {colour, tiles still needed}; opponentGoals has the same shape for the versus
     * opponent. A row counts as done at 0.
     */
    int[][] goals;
    int[][] opponentGoals;
    /**
     * Board indexed grid[x][y], 10 by 10. Each cell keeps its Tile object for the whole level;
     * moves and swaps copy contents between cells.
     */
    Tile[][] grid;
    /**
     * Tiles from which a chain of three or more can start, rebuilt by findMatches; an empty vector
     * means the board has no moves.
     */
    Vector hintTiles;
    /**
     * Current visibility of the bonus overlay and the time of its last toggle.
     */
    boolean bonusBlinkOn = true;
    long bonusBlinkTime = -1L;
    /**
     * Swap blink state: visibility of the two swapped cells, toggles done so far (-1 when idle)
     * and the time of the last toggle.
     */
    boolean swapBlinkOn = true;
    long swapBlinkCount = -1L;
    long swapBlinkTime = -1L;
    /**
     * Timer shared by several states: idle-hint timing in state 1 and pacing in states 0, 3, 5, 6
     * and 9 to 12. A value of -1 tells the next frame to restart it.
     */
    long lastActionTime = -1L;
    /**
     * First tile of the linked chain being built, slid or replayed; tiles link forward through
     * Tile.next.
     */
    Tile chainHead = null;
    /**
     * The one tile that currently carries a bonus, or null. Swaps and slides move this reference
     * along with the bonus.
     */
    Tile bonusTile = null;
    /**
     * Last tile of the confirmed chain. During a slide it is the last cleared tile, after which
     * the chain is cut.
     */
    Tile chainEnd = null;
    /**
     * Tile holding the arrow (type 4) while arrowActive is true.
     */
    Tile arrowTile = null;
    /**
     * Scratch tile that swapTiles uses to hold one side's contents.
     */
    Tile swapTemp = new Tile();
    int cursorX = 0;
    int cursorY = 0;
    int prevCursorX = 0;
    int prevCursorY = 0;
    /**
     * Cell that state 12 walks the cursor to before switching to nextState and nextStep.
     */
    int targetX = -1;
    int targetY = -1;
    /**
     * First cell chosen for a swap, -1 when none. extendChain also sets it to the board cell where
     * the sliding content enters, which paint skips while moving.
     */
    int markX = -1;
    int markY = -1;
    /**
     * Head cell of the arrow slide, which paint skips while moving. It is 255 during the pause
     * before the slide, so no cell matches.
     */
    int arrowEndX = -1;
    int arrowEndY = -1;
    /**
     * State and step to enter once state 12 has walked the cursor to targetX, targetY.
     */
    int nextState = -1;
    int nextStep = -1;
    /**
     * True while an arrow tile is on the board. maybeRandomEvent places no second arrow until
     * state 6 sees this one leave.
     */
    boolean arrowActive = false;
    /**
     * Direction code: 4 towards lower x, 8 higher x, 16 lower y, 32 higher y, matching what the
     * cursor keys store while a chain is built. It drives the arrow and the slide in state 5.
     */
    int arrowDir = -1;
    /**
     * Tiles in the current chain and how many of them are jokers (type 1); jokers multiply the
     * chain points.
     */
    int chainLength = 0;
    int jokerCount = 0;
    /**
     * True while the player is extending a chain with the direction keys.
     */
    boolean selecting = false;
    /**
     * True while a swap is being chosen by the player or carried out by the opponent; in player
     * swap mode the first fire press sets markX, markY.
     */
    boolean swapping = false;
    /**
     * Wrapped lines of the open message box, or null. While it is set, handleKey only closes the
     * box and refreshCommands shows fixed soft keys.
     */
    byte[][] popupLines = null;
    int popupType = 0;
    int popupIcon = -1;
    /**
     * Level statistics shown at the end: [0] longest removed chain, [1] best single-chain points,
     * [2] coins collected, [3] total chain points.
     */
    int[] stats = new int[4];
    /**
     * Hint bit queued by game events and shown on the next state-1 update; -1 for none.
     */
    int pendingHint = -1;
    /**
     * Colour picked by the previous chooseColor call; the next pick avoids it when possible.
     */
    private int lastColor = 0;
    private int colorTries = 0;
    /**
     * Start cells (x*10+y) of same-colour regions of at least two tiles, found during the
     * opponent's swap search.
     */
    Vector candidates;
    /**
     * Next write slot in the array that collectGroup fills.
     */
    int groupIndex = 0;
    /**
     * Points per coin in the opponent's path score.
     */
    int bonusWeight = 2;

    private void moveCursor(int toX, int toY) {
        // Ignored while a chain is being built, because a jump would break adjacency. The 3 by 3
        // block around the old cursor is marked dirty so the old frame gets erased.
        if (!selecting) {
            prevCursorX = cursorX;
            prevCursorY = cursorY;
            cursorX = toX;
            cursorY = toY;
            for (int i = -1; i < 2; i++) {
                for (int j = -1; j < 2; j++) {
                    if (i + prevCursorX >= 0 && j + prevCursorY >= 0 && i + prevCursorX <= 9 && j + prevCursorY <= 9) {
                        grid[i + prevCursorX][j + prevCursorY].dirty = true;
                    }
                }
            }
        }
    }

    protected final int getGameMode() {
        return gameMode;
    }

    /**
     * Swaps contents, not objects, so each cell keeps its Tile, position and hasCoin flag.
     * bonusTile is redirected so it keeps pointing at the cell that now holds the bonus.
     */
    private void swapTiles(Tile tile1, Tile tile2) {
        swapTemp.type = tile1.type;
        swapTemp.color = tile1.color;
        swapTemp.bonus = tile1.bonus;
        swapTemp.bonusTurns = tile1.bonusTurns;
        tile1.type = tile2.type;
        tile1.color = tile2.color;
        tile1.bonus = tile2.bonus;
        tile1.bonusTurns = tile2.bonusTurns;
        tile2.type = swapTemp.type;
        tile2.color = swapTemp.color;
        tile2.bonus = swapTemp.bonus;
        tile2.bonusTurns = swapTemp.bonusTurns;
        if (bonusTile == tile2) {
            bonusTile = tile1;
        } else if (bonusTile == tile1) {
            bonusTile = tile2;
        }
    }

    /**
     * Uses |= rather than || so all four neighbours are upgraded even after one succeeds; it
     * returns whether any changed. Neighbours outside 0..9 are skipped.
     */
    private boolean crackNeighbors(int i, int j) {
        boolean flag = false;
        if (i + 1 <= 9) {
            flag |= upgradeTile(grid[i + 1][j]);
        }
        if (i - 1 >= 0) {
            flag |= upgradeTile(grid[i - 1][j]);
        }
        if (j + 1 <= 9) {
            flag |= upgradeTile(grid[i][j + 1]);
        }
        if (j - 1 >= 0) {
            flag |= upgradeTile(grid[i][j - 1]);
        }
        return flag;
    }

    /**
     * Runs the entry work for newState, then stores the state and refreshes the soft keys. Some
     * transitions assign state directly and so skip this work.
     */
    public final void setScreenState(int newState) {
        switch (newState) {
            case 0:
                sound.playSong(2, false);
                // Entering state 0 rebuilds the board, which is why resuming from pause maps state
                // 0 to 1.
                resetLevel();
                break;

            case 1:
                // Versus: re-enables the side that is not moving now, so it may pay for a shuffle
                // or swap on its next turn.
                if (gameMode == 1) {
                    if (playerTurn) {
                        opponentCanAct = true;
                    } else {
                        playerCanAct = true;
                    }
                    repaintFlags |= 0x8000;
                }
                // Restarts the idle timer behind the 4-second hint.
                lastActionTime = System.currentTimeMillis();
                break;

            case 3:
                if (gameMode == 0) {
                    // No charge when re-entering from the pause menu (state 21), because the
                    // shuffle was already paid when it began.
                    if (state != 21) {
                        coins -= shuffleCost;
                    }
                    repaintFlags |= 0x10;
                    break;
                }
                // Versus: the side whose turn it is pays 25 and loses the right to act again,
                // while the other side regains it.
                if (playerTurn) {
                    if (state != 21) {
                        playerCoins -= 25;
                    }
                    playerCanAct = false;
                    opponentCanAct = true;
                    repaintFlags |= 0x20;
                    break;
                }
                if (state != 21) {
                    opponentCoins -= 25;
                }
                state = 10;
                opponentCanAct = false;
                playerCanAct = true;
                repaintFlags |= 0x8040;
                break;

            case 7:
                // In versus the swapping side loses its right to act again. The price itself is
                // taken when the swap finishes in update state 7.
                sound.playSong(8, false);
                if (gameMode == 0) {
                    break;
                }
                if (playerTurn) {
                    playerCanAct = false;
                    opponentCanAct = true;
                    break;
                }
                opponentCanAct = false;
                playerCanAct = true;
                break;

            case 14: {
                byte level = GameData.level;
                // Level intro: world is level/7+1 and stage is level%7+1, so level 9 shows world
                // 2, stage 3.
                mainText = ScreenRenderer.joinLines(55, 144, true);
                mainText = ScreenRenderer.replaceBytes(mainText, ScreenRenderer.worldTag, ScreenRenderer.encodeNumber(level / 7 + 1));
                mainText = ScreenRenderer.replaceBytes(mainText, ScreenRenderer.stageTag, ScreenRenderer.encodeNumber(level % 7 + 1));
                int stageType;
                // Maps level%7 to a goal text: 0, 1 and 2 stay, 3 becomes 0, and 4 to 6 become 3
                // to 5. Level 9 gives 2.
                if ((stageType = level % 7) == 3) {
                    stageType = 0;
                } else if (stageType > 3) {
                    stageType--;
                }
                byte[] goalText = ScreenRenderer.langLines[level == 41 ? 153 : stageType + 56];
                if (stageType == 0) {
                    // Type-0 texts carry the coin reward (level/7*10+20)>>1, the same amount
                    // endRound pays; level 9 gives 15.
                    goalText = ScreenRenderer.replaceBytes(goalText, ScreenRenderer.amountTag, ScreenRenderer.encodeNumber(level / 7 * 10 + 20 >> 1));
                }
                mainText = ScreenRenderer.joinWithSeparator(mainText, goalText, true);
                itemLabels = ScreenRenderer.wrapLines(mainText, 117, (byte) 5);
                repaintFlags |= 0xda95;
                break;
            }

            case 17: {
                int stageType;
                // endRound has already incremented the level, so level-1 names the finished level;
                // the same stage mapping as in state 14 picks the text.
                if ((stageType = (GameData.level - 1) % 7) == 3) {
                    stageType = 0;
                } else if (stageType > 3) {
                    stageType--;
                }
                // Type 5 is the last stage of a world; after level 42 a different closing text is
                // used.
                if (stageType != 5) {
                    mainText = ScreenRenderer.langLines[stageType + 97];
                    if (stageType == 0) {
                        int reward = GameData.level / 7 * 10 + 20 >> 1;
                        mainText = ScreenRenderer.replaceBytes(mainText, ScreenRenderer.amountTag, ScreenRenderer.encodeNumber(reward));
                    }
                    mainText = ScreenRenderer.joinWithSeparator(ScreenRenderer.langLines[96], mainText, true);
                } else if (GameData.level == 42) {
                    mainText = ScreenRenderer.joinLines(62, 118, true);
                } else {
                    mainText = ScreenRenderer.langLines[117];
                }
                itemLabels = ScreenRenderer.wrapLines(mainText, 104, (byte) 5);
            }
            // fall through

            case 15:
                repaintFlags |= 0xda95;
                break;

            case 16:
                repaintFlags |= 0xda95;
                itemLabels = ScreenRenderer.wrapLines(ScreenRenderer.langLines[54], 117, (byte) 5);
                break;

            case 18:
                // Plain assignment: it drops any other pending bits, so only the frame and soft
                // keys redraw on the stake screen.
                repaintFlags = 8704;
                title = ScreenRenderer.langLines[105];
                break;

            case 19:
                itemLabels = ScreenRenderer.wrapLines(ScreenRenderer.langLines[109], 117, (byte) 5);
                repaintFlags |= 0xda6d;
                break;

            case 20:
                // Totals are chain points, plus 50 per finished goal row, plus 2 per collected
                // coin. The player wins only with a strictly higher total, so a tie counts as a
                // loss.
                if (playerPoints + countCompleted(true) * 50 + playerBonus * 2 > opponentPoints + countCompleted(false) * 50 + opponentBonus * 2) {
                    // The stake is paid and the game saved, except when this state is re-entered
                    // from pause.
                    if (state != 21) {
                        GameData.coins += stakes[stakeIndex];
                    }
                    mainText = ScreenRenderer.replaceBytes(ScreenRenderer.langLines[115], ScreenRenderer.amountTag, ScreenRenderer.encodeNumber(stakes[stakeIndex]));
                    itemLabels = ScreenRenderer.wrapLines(mainText, 130, (byte) 5);
                    GameData.saveGame();
                } else {
                    itemLabels = ScreenRenderer.wrapLines(ScreenRenderer.langLines[116], 130, (byte) 5);
                }
                title = ScreenRenderer.langLines[110];
                repaintFlags |= 0x200;
                break;

            case 21:
                title = null;
                menuIndex = 0;
                sound.stopSound();
                // Keeps the game state to return to. Pause submenus (22 to 24) come back through
                // 21 and must not overwrite it.
                if (state < 21) {
                    savedState = state;
                }
                repaintAll();
                break;

            case 22:
                optionIndex = 0;
                break;

            case 23:
                scrollOffset = 0;
                title = ScreenRenderer.langLines[6];
                repaintAll();
                break;

            case 24:
                itemLabels = ScreenRenderer.wrapLines(ScreenRenderer.langLines[18], 117, (byte) 5);
                repaintAll();
                break;

            default:
                break;
        }
        state = newState;
        refreshCommands();
    }

    /**
     * Chooses soft-key labels for the state, and an open message overrides all of them.
     * setSoftKeyIds returns true when the labels changed, and only then is the soft-key bar
     * (0x200) redrawn.
     */
    private void refreshCommands() {
        boolean flag = false;
        if (popupLines != null) {
            if (setSoftKeyIds(139, 0, 130, 0)) {
                repaintFlags |= 0x200;
            }
            return;
        }
        switch (state) {
            case 0:
                flag = setSoftKeyIds(149, 2, 130, 0);
                break;

            case 1:
            case 9:
            case 10:
            case 11:
            case 12:
                // While a swap is being chosen, the left key is hidden (-1).
                if (swapping) {
                    flag = setSoftKeyIds(-1, 0, 130, 0);
                    repaintFlags |= 0x300;
                    break;
                }
                flag = setSoftKeyIds(149, 2, 130, 0);
                break;

            case 3:
                flag = setSoftKeyIds(149, 2, 130, 0);
                break;

            case 13:
                flag = setSoftKeyIds(131, 1, 132, 1);
                break;

            case 14:
                flag = setSoftKeyIds(133, 0, 130, 0);
                break;

            case 15:
                if (resultType == 0) {
                    flag = setSoftKeyIds(139, 0, 130, 0);
                } else if (resultType == 1) {
                    flag = setSoftKeyIds(134, 0, 135, 0);
                } else if (resultType == 2) {
                    flag = setSoftKeyIds(140, 0, 141, 0);
                }
                break;

            case 16:
                flag = setSoftKeyIds(134, 0, 135, 0);
                break;

            case 17:
                flag = setSoftKeyIds(139, 0, 130, 0);
                break;

            case 18:
                flag = setSoftKeyIds(140, 0, 141, 0);
                break;

            case 19:
                flag = setSoftKeyIds(140, 0, 130, 0);
                break;

            case 20:
                flag = setSoftKeyIds(139, 0, 130, 0);
                break;

            case 21:
                flag = setSoftKeyIds(143, 0, -1, 0);
                break;

            case 22:
                flag = setSoftKeyIds(148, 0, 130, 0);
                break;

            case 23:
                flag = setSoftKeyIds(-1, 0, 130, 0);
                break;

            case 24:
                flag = setSoftKeyIds(134, 0, 135, 0);
                break;

            default:
                break;
        }
        if (flag) {
            repaintFlags |= 0x200;
        }
    }

    // Shows each tutorial hint once, unless hints are off or in a versus game.
    private void showHint(int hint) {
        // Hint 4 is shown every time; any other hint only while its bit is not yet in hintMask.
        // The bit is recorded even when hints are off or in versus, so that hint will not show
        // later either.
        if ((GameData.hintMask & hint) != hint || hint == 4) {
            GameData.hintMask |= hint;
            if (!GameData.hintsOn || gameMode == 1) {
                resetMessage(false);
                return;
            }
            switch (hint) {
                case 1:
                    showMessage(38, 122, 2, 65295);
                    break;

                case 2:
                    showMessage(45, 121, 2, 65317);
                    break;

                case 4:
                    showMessage(39, 126, 2, 65316);
                    break;

                case 8:
                    showMessage(44, 127, 2, 65285);
                    break;

                case 16:
                    showMessage(42, 119, 2, 65284);
                    break;

                case 32:
                    showMessage(43, 120, 2, 65283);
                    break;

                case 64:
                    showMessage(37, 123, 2, 11038);
                    break;

                case 128:
                    showMessage(36, 124, 2, 14878);
                    break;

                case 256:
                    showMessage(35, 125, 2, 18718);
                    break;

                case 512:
                    showMessage(146, 147, 2, -1);
                    break;

                case 1024:
                    showMessage(-1, 22, 2, -1);
                    break;

                case 2048:
                    showMessage(-1, 26, 2, -1);
                    break;

                default:
                    break;
            }
        }
        refreshCommands();
    }

    private void showMessage(int titleId, int textId, int type, int icon) {
        // Every caller passes type 2, so while a message is open any new one is dropped until
        // resetMessage sets popupType back to 0.
        if (type == popupType) {
            return;
        }
        popupIcon = icon;
        popupType = type;
        // titleId -1 means the message has only a body line.
        byte[] text = titleId == -1 ? ScreenRenderer.langLines[textId] : ScreenRenderer.joinLines(titleId, textId, true);
        popupLines = ScreenRenderer.wrapLines(text, 115, (byte) 0);
    }

    private void resetLevel() {
        // Rebuilds the board for GameData.level, or for a versus layout, and resets every
        // per-level field; onEnter, state 0 and the stake screen call it.
        int level = GameData.level;
        specialCount = GameData.specials;
        oldRank = GameData.rank;
        GameData.canContinue = level != 42;
        // Versus uses layouts 42 and 43 by stake and gives the opponent its own goal rows. Both
        // purses start at 50 for the 50 stake and at 100 for the 200 stake.
        if (gameMode == 1) {
            level = 42 + stakeIndex;
            opponentGoals = ScreenRenderer.readLevelPairs(level);
            int startCoins = stakeIndex == 0 ? stakes[stakeIndex] : stakes[stakeIndex] >> 1;
            playerCoins = startCoins;
            opponentCoins = startCoins;
            playerBonus = 0;
            opponentBonus = 0;
            aiMargin = stakeIndex == 0 ? 20 : 15;
        } else {
            coins = GameData.coins;
            score = GameData.score;
            prevScore = score;
            repaintFlags |= 0x810;
        }
        int[][] layout = ScreenRenderer.readLevelGrid(level);
        goals = ScreenRenderer.readLevelPairs(level);
        // Cells are created once and reused by later resets. Layout values above 1 are stored as
        // value+4, so 2 becomes 6 and 3 becomes 7.
        if (grid == null) {
            grid = new Tile[10][10];
            for (int k = 0; k < 10; k++) {
                for (int l = 0; l < 10; l++) {
                    grid[k][l] = new Tile(k, l, layout[k][l]);
                }
            }
        } else {
            for (int i1 = 0; i1 < 10; i1++) {
                for (int j1 = 0; j1 < 10; j1++) {
                    int cell = layout[i1][j1];
                    grid[i1][j1].type = cell > 1 ? cell + 4 : cell;
                    // Colour -1 leaves normal and stone cells for fillBoard below to colour.
                    grid[i1][j1].color = -1;
                    grid[i1][j1].hasCoin = true;
                    grid[i1][j1].bonus = 0;
                    grid[i1][j1].next = null;
                }
            }
        }
        repaintFlags |= 4;
        int world = GameData.level / 7;
        // Prices fall by 2 per world and once more later in a world. Level 9 (world 1, stage index
        // 2) gives shuffle 30-(1+1)*2 = 26 and swap 30-(1+0)*2 = 28.
        shuffleCost = (byte) (30 - (world + (GameData.level % 7 > 1 ? 1 : 0)) * 2);
        swapCost = (byte) (30 - (world + (GameData.level % 7 > 5 ? 1 : 0)) * 2);
        moving = false;
        bestPathScore = -1;
        bestPath = null;
        tickInterval = 1500;
        timerBonus = 0;
        timerDecrement = 1;
        fill = maxFill / 2;
        bestSwapScore = -1;
        swapSource = -1;
        swapTarget = -1;
        swapColor = -1;
        if (hintTiles != null) {
            hintTiles.removeAllElements();
        }
        bonusBlinkOn = true;
        bonusBlinkTime = -1L;
        swapBlinkOn = true;
        swapBlinkCount = -1L;
        swapBlinkTime = -1L;
        // Restarts the idle-hint timer for the fresh board.
        lastActionTime = System.currentTimeMillis();
        chainHead = null;
        bonusTile = null;
        chainEnd = null;
        arrowTile = null;
        cursorX = 4;
        cursorY = 4;
        prevCursorX = 0;
        prevCursorY = 0;
        targetX = -1;
        targetY = -1;
        markX = -1;
        markY = -1;
        arrowEndX = -1;
        arrowEndY = -1;
        nextState = -1;
        nextStep = -1;
        arrowActive = false;
        arrowDir = -1;
        chainLength = 0;
        jokerCount = 0;
        selecting = false;
        swapping = false;
        popupLines = null;
        itemLabels = null;
        title = null;
        playerPoints = 0;
        opponentPoints = 0;
        // In versus the player always moves first.
        playerTurn = true;
        opponentCanAct = false;
        playerCanAct = true;
        winCountdown = -1;
        clearedColor = -1;
        for (int k1 = 0; k1 < stats.length; k1++) {
            stats[k1] = 0;
        }
        // The reveal in state 0 steps through one goal colour per step.
        stepCount = goals.length;
        // Recolours until at least one chain start exists, because fillBoard returns true while
        // there is none.
        while (fillBoard()) {
        }
    }

    /**
     * Copies a search path into bestPath as x*10+y bytes, because resetFlags soon frees the pool
     * tiles the path is made of. tile.length must equal the list length, which buildBestPath
     * guarantees.
     */
    private void recordPath(Tile tile) {
        int i = 0;
        bestPath = new byte[tile.length];
        for (; tile != null; tile = tile.next) {
            bestPath[i] = (byte) (tile.x * 10 + tile.y);
            i++;
        }
    }

    /**
     * Joins two search paths through the swap cell. The first path is stored reversed in slots 0
     * to j-1, the swap cell goes at j, and the second path follows forward. Paths of 2 and 3 give
     * 6 bytes, A2 A1 M B1 B2 B3, one walkable path between the two far ends.
     */
    private void recordSwapPath(Tile tile, Tile tile1, int middle) {
        int j = tile.length;
        int k = tile1.length;
        swapPath = new byte[j + k + 1];
        swapPath[j] = (byte) middle;
        int i1 = j - 1;
        for (; tile != null; tile = tile.next) {
            swapPath[i1] = (byte) (tile.x * 10 + tile.y);
            i1--;
        }
        int j1 = j + 1;
        for (; tile1 != null; tile1 = tile1.next) {
            swapPath[j1] = (byte) (tile1.x * 10 + tile1.y);
            j1++;
        }
    }

    /**
     * Linear search on column 0; -1 when the colour has no row.
     */
    private static int indexOfRow(int[][] rows, int color) {
        for (int j = 0; j < rows.length; j++) {
            if (color == rows[j][0]) {
                return j;
            }
        }
        return -1;
    }

    private void consumeTemplate(int color, int amount, boolean opponent) {
        // Lowers the row for color by amount, never below 0; nothing happens if the colour has no
        // row. Sound 7 plays when this call empties a row that was not yet empty, and sound 3
        // otherwise. No sound plays once every row is 0 or during a special clear. A row with 4
        // left and an amount of 6 ends at 0 with sound 7.
        int[][] rows = opponent ? opponentGoals : goals;
        int k = indexOfRow(rows, color);
        int soundId = 3;
        if (k != -1) {
            if (rows[k][1] - amount > 0) {
                rows[k][1] -= amount;
            } else {
                if (rows[k][1] != 0) {
                    soundId = 7;
                }
                rows[k][1] = 0;
            }
            int l = 0;
            for (int i1 = 0; i1 < rows.length; i1++) {
                l += rows[i1][1];
            }
            if (l > 0 && !specialActive) {
                sound.playSong(soundId, false);
            }
        }
    }

    private void consumeTemplateAt(int color, int amount, boolean opponent) {
        consumeTemplate(color, amount, opponent);
    }

    private int countCompleted(boolean own) {
        int i = 0;
        for (int j = 0; j < goals.length; j++) {
            // Runs over goals.length rows for either side, so both goal arrays are read with the
            // same row count.
            if (own ? goals[j][1] == 0 : opponentGoals[j][1] == 0) {
                i++;
            }
        }
        return i;
    }

    private static int chainColor(Tile tile) {
        // Colour of the first normal (0), cleared (5) or frozen (2) tile. Jokers and the special
        // tile carry no colour of their own, so a chain made only of jokers gives -1.
        for (; tile != null; tile = tile.next) {
            if (tile.type == 0 || tile.type == 5 || tile.type == 2) {
                return tile.color;
            }
        }
        return -1;
    }

    private boolean tryExtendChain(Tile tile, Tile tile1) {
        // tile is the chain's current end and tile1 is the cell the cursor moves to. A normal
        // chain accepts tiles of type 2 or less that match the chain colour, or jokers. A joker
        // end whose chain has no colour yet accepts any such tile. A special end, or a chain that
        // is already special, takes only one plain tile, which sets specialActive.
        if (tile.type != 3 && !specialActive) {
            int color = chainColor(chainHead);
            if (tile1.type <= 2) {
                if (tile.type == 1 && color == -1) {
                    tile1.selected = true;
                    tile1.dirty = true;
                    chainLength++;
                    tile.next = tile1;
                    return true;
                }
                if (tile1.color == color || tile1.type == 1) {
                    tile1.selected = true;
                    tile1.dirty = true;
                    chainLength++;
                    if (tile1.type == 1) {
                        jokerCount++;
                    }
                    tile.next = tile1;
                    return true;
                }
            }
            return false;
        }
        if (tile1.type == 0 && !specialActive) {
            specialActive = true;
            tile1.selected = true;
            tile1.dirty = true;
            chainLength++;
            tile.next = tile1;
            return true;
        }
        return false;
    }

    private boolean undoChainLink(Tile tile, Tile tile1) {
        // Backtracking: the cursor may step back only onto the tile directly before the end
        // (tile1.next == tile), which unlinks and deselects the end. Stepping onto any other chain
        // tile is refused, so a chain cannot cross itself.
        if (tile1.next == tile) {
            if (tile1.type == 3) {
                specialActive = false;
            }
            tile.selected = false;
            tile.dirty = true;
            tile1.next = null;
            tile1.dir = 0;
            if (tile.type == 1) {
                jokerCount--;
            }
            chainLength--;
            return true;
        }
        return false;
    }

    // Stone tiles (type 7, then 6) crack one layer when a neighbour is cleared.
    private boolean upgradeTile(Tile tile) {
        // cracked marks a tile that already lost a layer in this clear, so a type-7 tile beside
        // two cleared tiles drops only to 6; resetFlags clears the mark. Each layer scores 5
        // unless a special clear is running, and uncovered asks the slide paint to redraw the
        // cell.
        if (tile.type == 6 && !tile.cracked) {
            tile.type = 0;
            tile.uncovered = true;
            tile.dirty = true;
            if (!specialActive) {
                score += 5;
            }
            return true;
        }
        if (tile.type == 7 && !tile.cracked) {
            tile.type = 6;
            tile.dirty = true;
            tile.cracked = true;
            if (!specialActive) {
                score += 5;
            }
            return true;
        }
        return false;
    }

    private void flagHints() {
        // Sets repaint bits for parts the cursor frame or chain label can overlap. Near the edges
        // that is the board border (bit 1). In versus with a chain it is also the goal panels and
        // the top strip, because the label is drawn one cell right of and above the cursor. At
        // cursor x 8 the 19-pixel label spans pixels 124 to 143, past the panel edge at 140.
        if (prevCursorX == 0 || prevCursorX >= 8 || prevCursorY == 0 || prevCursorY == 9) {
            repaintFlags |= 1;
        }
        if (gameMode == 1 && chainLength > 1) {
            if (prevCursorY <= 1 && prevCursorX >= 8) {
                repaintFlags |= 4;
            }
            if (prevCursorX >= 8) {
                if (prevCursorY <= 6) {
                    repaintFlags |= 4;
                }
                if (prevCursorY >= 4) {
                    repaintFlags |= 8;
                }
            }
            if (prevCursorY == 0) {
                repaintFlags |= 3;
            }
        }
    }

    private void resetMessage(boolean redraw) {
        // Closes the message box and forgets any queued hint. With redraw true, every board cell
        // is marked dirty because the box covered them.
        popupLines = null;
        popupIcon = -1;
        pendingHint = -1;
        popupType = 0;
        repaintFlags |= 0x200;
        if (!redraw) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                grid[i][j].dirty = true;
            }
        }
    }

    // Links the tiles behind the cleared chain so they slide in, then prepends fresh tiles.
    private void extendChain(int skipped) {
        // chainHead.dir is the chain's first step. The cells behind the head, in the opposite
        // direction, are walked outwards and linked in front of it until the edge, a frozen tile
        // or a type above 4 stops the walk. Each linked cell gets the slide direction in both dir
        // and length.
        int j = chainHead.dir;
        int k = chainHead.x;
        int l = chainHead.y;
        switch (j) {
            case 4:
                while (++k <= 9 && grid[k][l].type <= 4 && grid[k][l].type != 2) {
                    grid[k][l].next = chainHead;
                    grid[k][l].length = j;
                    grid[k][l].dir = j;
                    chainHead = grid[k][l];
                }
                break;

            case 8:
                while (--k >= 0 && grid[k][l].type <= 4 && grid[k][l].type != 2) {
                    grid[k][l].next = chainHead;
                    grid[k][l].length = j;
                    grid[k][l].dir = j;
                    chainHead = grid[k][l];
                }
                break;

            case 16:
                while (++l <= 9 && grid[k][l].type <= 4 && grid[k][l].type != 2) {
                    grid[k][l].next = chainHead;
                    grid[k][l].length = j;
                    grid[k][l].dir = j;
                    chainHead = grid[k][l];
                }
                break;

            case 32:
                while (--l >= 0 && grid[k][l].type <= 4 && grid[k][l].type != 2) {
                    grid[k][l].next = chainHead;
                    grid[k][l].length = j;
                    grid[k][l].dir = j;
                    chainHead = grid[k][l];
                }
                break;

            default:
                break;
        }
        // The slide direction is stored in arrowDir unless an arrow is using that field.
        if (!arrowActive) {
            arrowDir = j;
        }
        // One fresh tile is made per tile that actually left the board, because frozen chain tiles
        // (skipped) stay in place. The fresh tiles are off-board pool tiles placed in front of the
        // extended chain.
        Tile tile = newChain(chainLength - skipped);
        Tile tile2 = null;
        Tile tile3 = chainHead;
        for (Tile tile1 = tile; tile1 != null; tile1 = tile1.next) {
            if (tile1.next == null) {
                tile2 = tile1;
            }
            // A fresh tile keeps its random colour unless a roll of 0 to 99 beats this chance;
            // then chooseColor re-picks it, avoiding the neighbours of the board tile it lines up
            // with. That happens about 9 times in 100 in single play, 24 at the low stake and 84
            // at the high stake.
            int chance;
            if (gameMode == 1) {
                chance = stakeIndex == 0 ? 75 : 15;
            } else {
                chance = 90;
            }
            if (Math.abs(random.nextInt() % 100) > chance) {
                chooseColor(tile1, neighborColors(tile3));
            }
            tile3 = tile3.next;
        }
        tile2.next = chainHead;
        // Remembers where the slide enters the board so paint skips that cell while moving.
        markX = chainHead.x;
        markY = chainHead.y;
        chainHead = tile;
    }

    private static void drawCoinIcons(Graphics g) {
        // Redraws the coin counter frame and its two corner pieces from frameImage. Anchor 20 is
        // Graphics.TOP | Graphics.LEFT, and the negative draw positions bring the wanted part of
        // the image inside each clip.
        g.setColor(14595658);
        g.setClip(64, 1, 48, 28);
        g.drawRect(64, 1, 47, 28);
        g.setClip(59, 1, 11, 5);
        g.drawImage(BaseScreen.frameImage, 64 - 181, 1 - 104, 20);
        g.setClip(106, 1, 11, 5);
        g.drawImage(BaseScreen.frameImage, 106 - 176, 1 - 104, 20);
    }

    // A long chain leaves a joker at its last cell.
    private void trimChain(int removed) {
        // Applies only to chains that removed more than five tiles. It walks to the second-to-last
        // tile. If the confirmed end was really cleared (type 5, not a thawed frozen tile), it
        // becomes a joker, is cut off the chain and lowers chainLength, so extendChain makes one
        // fresh tile fewer.
        if (removed > 5) {
            Tile tile = chainHead;
            while (tile.next.next != null) {
                tile = tile.next;
            }
            if (chainEnd.type == 5) {
                chainEnd = tile;
                tile.next.type = 1;
                if (GameData.level < 4) {
                    pendingHint = 1;
                }
                tile.next.selected = false;
                tile.next.dirty = true;
                tile.next.dir = -1;
                tile.next = null;
                chainLength--;
            }
        }
    }

    protected final void handleKey() {
        // Fire (-5 or 53) acts as the left soft key (-6) whenever a message is open or the state
        // is neither play (1) nor the swap menu (13).
        if ((popupLines != null || state != 1 && state != 13) && (keyCode == -5 || keyCode == 53)) {
            keyCode = -6;
        }
        // An open message consumes the key after closing, except in state 8, where the same key
        // also resumes play.
        if (popupLines != null) {
            if (keyCode == -6 || keyCode == -7) {
                if (keyCode == -7) {
                    setPaused(true);
                }
                resetMessage(true);
                refreshCommands();
            }
            if (state != 8) {
                return;
            }
        }
        if (cheatMode) {
            // Each shortcut returns, so the key has no other effect; 48 and 55 are consumed and do
            // nothing.
            if (keyCode == 42) {
                tickInterval = 5000;
                return;
            }
            if (keyCode == 35) {
                if (gameMode == 1) {
                    opponentCoins = 0;
                    repaintFlags |= 0x40;
                } else {
                    coins = 999;
                    repaintFlags |= 0x10;
                }
                return;
            }
            if (keyCode == 48) {
                return;
            }
            if (keyCode == 49) {
                score += 1000;
                repaintFlags |= 0x800;
                return;
            }
            if (keyCode == 51) {
                setScreenState(18);
                refreshCommands();
                return;
            }
            if (keyCode == 55) {
                return;
            }
            if (keyCode == 57) {
                goals[0][1] = 3;
                for (int j = 1; j < goals.length; j++) {
                    goals[j][1] = 0;
                }
                repaintFlags |= 0x804;
                return;
            }
        }
        switch (state) {
            case 1:
                // Saved so update can erase the old cursor frame and flagHints can test the old
                // position.
                prevCursorX = cursorX;
                prevCursorY = cursorY;
                switch (keyCode) {
                    case -7:
                        setPaused(true);
                        break;

                    case -6:
                        // Opens the swap or shuffle menu (state 13) only while idle and able to
                        // pay. Single play needs at least shuffleCost coins; versus needs 25
                        // coins, the player's turn and playerCanAct.
                        if (gameMode == 0 && !swapping && !selecting && state == 1 && coins >= shuffleCost
                                || gameMode == 1 && !swapping && !selecting && playerCanAct && state == 1 && playerTurn && playerCoins >= 25) {
                            setScreenState(13);
                            showHint(512);
                        }
                        break;

                    case -5:
                    case 53: {
                        if (swapping) {
                            // Swap mode: the first press marks a cell that is normal, joker or
                            // special; frozen, arrow and other types are refused.
                            if (markX == -1 && markY == -1) {
                                if (grid[cursorX][cursorY].type < 4 && grid[cursorX][cursorY].type != 2) {
                                    markX = cursorX;
                                    markY = cursorY;
                                    break;
                                }
                                return;
                            }
                            if (grid[cursorX][cursorY].type < 4 && grid[cursorX][cursorY].type != 2) {
                                // A mark on an edge row or column also dirties the border frame.
                                if (markY == 0 || markX == 0 || markY == 9 || markX == 9) {
                                    repaintFlags |= 1;
                                }
                                step = 0;
                                // Pressing the marked cell again cancels the swap. Any other
                                // allowed cell starts the swap animation (state 7), which charges
                                // at its end; the two cells need not be adjacent.
                                if (cursorX == markX && cursorY == markY) {
                                    setScreenState(1);
                                    swapping = false;
                                    markY = -1;
                                    markX = -1;
                                    refreshCommands();
                                    return;
                                }
                                setScreenState(7);
                                return;
                            }
                            return;
                        }
                        if (!selecting) {
                            Tile tile = grid[cursorX][cursorY];
                            // A chain can start on any tile of type 3 or below, frozen and special
                            // tiles included. Old selections and links are cleared first.
                            if (tile.type <= 3) {
                                selecting = true;
                                clearSelection(true);
                                resetFlags(true);
                                chainLength = 1;
                                jokerCount = tile.type == 1 ? 1 : 0;
                                tile.selected = true;
                                chainHead = tile;
                            }
                            break;
                        }
                        int color = chainColor(chainHead);
                        // A chain of three or more with no colour (jokers only) cannot be
                        // confirmed. Returning here keeps selecting true, so the player can go on
                        // extending.
                        if (chainLength > 2 && color == -1) {
                            return;
                        }
                        // The cursor always sits on the chain's last tile, so this is the end
                        // cell.
                        chainEnd = grid[cursorX][cursorY];
                        selecting = false;
                        Tile tile = chainHead;
                        int frozen = 0;
                        int jokers = 0;
                        int multiplier = 1;
                        // Three or more tiles clear. Frozen tiles thaw to normal and stay; normal
                        // and joker tiles become cleared (type 5) and will be replaced.
                        if (chainLength > 2) {
                            if (chainLength <= 5) {
                                pendingHint = 2048;
                            }
                            // Each tile's length receives the direction of the link leading into
                            // it, which animateChain uses in state 2 as that tile's slide
                            // direction; the head uses its own dir.
                            tile.length = tile.dir;
                            for (; tile != null; tile = tile.next) {
                                if (tile.type == 2) {
                                    frozen++;
                                    tile.type = 0;
                                } else if (tile.type <= 1) {
                                    if (tile.type == 1) {
                                        jokers++;
                                    }
                                    tile.type = 5;
                                }
                                crackNeighbors(tile.x, tile.y);
                                if (tile.next != null) {
                                    tile.next.length = tile.dir;
                                }
                                // A coin is collected once per cell: hasCoin drops, and drawTile
                                // then shows the cell as used.
                                if (tile.hasCoin && tile.type == 5) {
                                    tile.hasCoin = false;
                                    if (gameMode == 0) {
                                        repaintFlags |= 0x10;
                                        coins++;
                                        stats[2]++;
                                    } else {
                                        playerCoins++;
                                        playerBonus++;
                                        repaintFlags |= 0x20;
                                    }
                                }
                                // Bonus effects apply in single play only. Bonus 1 doubles goal
                                // progress and points. Bonus 2 lengthens the next timer tick by
                                // one second per chain tile. Bonus 3 strips a layer from every
                                // stone tile and thaws every frozen tile on the board. The bonus
                                // is then used up.
                                if (tile.bonus > 0 && gameMode == 0) {
                                    switch (tile.bonus) {
                                        case 1:
                                            multiplier = 2;
                                            break;
                                        case 2:
                                            timerBonus = chainLength * 1000;
                                            break;
                                        case 3:
                                            for (int x = 0; x < 10; x++) {
                                                for (int y = 0; y < 10; y++) {
                                                    if (grid[x][y].type >= 6) {
                                                        upgradeTile(grid[x][y]);
                                                    } else if (grid[x][y].type == 2) {
                                                        grid[x][y].type = 0;
                                                        grid[x][y].dirty = true;
                                                    }
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    tile.bonus = 0;
                                    tile.bonusTurns = 0;
                                    bonusTile = null;
                                }
                                tile.selected = false;
                                tile.dirty = true;
                            }
                            // removed counts only tiles that really left. With 5 tiles, 1 joker
                            // and no bonus, single-play points are 5*3*2 = 30; a 3-tile chain
                            // gives 3.
                            int removed = chainLength - frozen;
                            // Goal progress is removed*multiplier, so bonus 1 counts a 4-tile
                            // chain as 8.
                            consumeTemplate(color, removed * multiplier, false);
                            if (gameMode == 0) {
                                int points = removed * (removed - 2) * (jokers + 1) * multiplier;
                                if (removed > stats[0]) {
                                    stats[0] = removed;
                                }
                                if (points > stats[1]) {
                                    stats[1] = points;
                                }
                                stats[3] += points;
                                score += points;
                            } else {
                                // Versus uses the triangular rowScore on the full chain length,
                                // frozen tiles included.
                                playerPoints += rowScore(chainLength, jokers);
                            }
                            // Trims before extendChain so the joker left by a long chain gets no
                            // fresh tile.
                            trimChain(removed);
                            if (removed > 0) {
                                extendChain(frozen);
                            }
                            // Each removed tile adds one to the time gauge; fill 97 plus 5 is
                            // capped at 100.
                            int gain = removed * 1;
                            if (fill + gain > maxFill) {
                                fill = maxFill;
                            } else {
                                fill = fill + gain;
                            }
                            // Each thawed frozen tile is worth 5 points.
                            score += frozen * 5;
                            // Each confirmed chain uses one of the bonus's turns, and at 0 the
                            // bonus vanishes. Cleared tiles count towards the next bonus only
                            // while none is on the board.
                            if (bonusTile != null) {
                                bonusTile.bonusTurns--;
                                if (bonusTile.bonusTurns <= 0) {
                                    bonusTile.bonus = 0;
                                    bonusTile.dirty = true;
                                    bonusTile = null;
                                }
                            } else {
                                clearedCount += removed;
                            }
                            repaintFlags |= 0x1804;
                            // Assigned directly, skipping setScreenState's entry work.
                            state = 2;
                            break;
                        }
                        if (chainLength == 2 && specialActive) {
                            // The special tile clears every tile of the linked colour.
                            chainHead.type = 0;
                            // The special cell itself becomes an empty normal cell (colour -1)
                            // that state 4 refills.
                            chainHead.color = -1;
                            chainHead.next.selected = false;
                            chainHead.selected = false;
                            chainHead.dirty = true;
                            crackNeighbors(chainHead.x, chainHead.y);
                            if (chainHead.hasCoin) {
                                chainHead.hasCoin = false;
                                repaintFlags |= 0x10;
                                coins++;
                                stats[2]++;
                            }
                            // Clears every normal or frozen cell of the linked tile's colour, the
                            // linked tile included, with the same coin, stone and bonus handling
                            // as a normal clear. Cleared cells get colour -1.
                            int target = chainHead.next.color;
                            int cleared = 0;
                            for (int x = 0; x < 10; x++) {
                                for (int y = 0; y < 10; y++) {
                                    if (grid[x][y].color == target && (grid[x][y].type == 0 || grid[x][y].type == 2)) {
                                        grid[x][y].dirty = true;
                                        grid[x][y].type = 0;
                                        grid[x][y].color = -1;
                                        crackNeighbors(x, y);
                                        if (grid[x][y].hasCoin) {
                                            grid[x][y].hasCoin = false;
                                            repaintFlags |= 0x10;
                                            coins++;
                                            stats[2]++;
                                        }
                                        if (bonusTile == grid[x][y]) {
                                            bonusTile.bonus = 0;
                                            bonusTile.bonusTurns = 0;
                                            bonusTile = null;
                                        }
                                        cleared++;
                                    }
                                }
                            }
                            consumeTemplateAt(target, cleared, false);
                            specialActive = false;
                            repaintFlags |= 0x804;
                            if (bonusTile == null) {
                                clearedCount += cleared;
                            }
                            step = 0;
                            stepCount = 4;
                            // One special is used. endRound saves the count to GameData.specials,
                            // from which resetLevel reloads it.
                            specialCount--;
                            int remaining = 0;
                            for (int i = 0; i < goals.length; i++) {
                                remaining += goals[i][1];
                            }
                            // If this emptied every goal, state 1 ends the level through
                            // winCountdown after the refill.
                            if (remaining == 0) {
                                winCountdown = 0;
                            }
                            clearedColor = indexOfRow(goals, target);
                            // State 4 waits a few updates, then refills the emptied cells.
                            state = 4;
                            sound.playSong(8, false);
                            break;
                        }
                        // Confirming a chain that is too short, or has no special, cancels the
                        // selection.
                        resetFlags(true);
                        lastActionTime = System.currentTimeMillis();
                        break;
                    }

                    case -4:
                    case 54:
                        // Right. While selecting, stepping onto a chain tile tries to undo the
                        // last link, and stepping onto a new tile tries to extend. The cursor
                        // moves only when that succeeds, so it always sits on the chain end; dir 8
                        // records a step to higher x.
                        if (cursorX < 9) {
                            if (selecting) {
                                Tile tile = grid[cursorX][cursorY];
                                Tile tile1 = grid[cursorX + 1][cursorY];
                                if (tile1.selected) {
                                    if (undoChainLink(tile, tile1)) {
                                        cursorX++;
                                    }
                                    break;
                                }
                                if (tryExtendChain(tile, tile1)) {
                                    tile.dir = 8;
                                    cursorX++;
                                }
                                break;
                            }
                            cursorX++;
                        }
                        break;

                    case -3:
                    case 52:
                        // Left, stored as dir 4, with the same rules as moving right.
                        if (cursorX > 0) {
                            if (selecting) {
                                Tile tile = grid[cursorX][cursorY];
                                Tile tile1 = grid[cursorX - 1][cursorY];
                                if (tile1.selected) {
                                    if (undoChainLink(tile, tile1)) {
                                        cursorX--;
                                    }
                                    break;
                                }
                                if (tryExtendChain(tile, tile1)) {
                                    tile.dir = 4;
                                    cursorX--;
                                }
                                break;
                            }
                            cursorX--;
                        }
                        break;

                    case -2:
                    case 56:
                        // Down (higher y), stored as dir 32.
                        if (cursorY < 9) {
                            if (selecting) {
                                Tile tile = grid[cursorX][cursorY];
                                Tile tile1 = grid[cursorX][cursorY + 1];
                                if (tile1.selected) {
                                    if (undoChainLink(tile, tile1)) {
                                        cursorY++;
                                    }
                                    break;
                                }
                                if (tryExtendChain(tile, tile1)) {
                                    tile.dir = 32;
                                    cursorY++;
                                }
                                break;
                            }
                            cursorY++;
                        }
                        break;

                    case -1:
                    case 50:
                        // Up (lower y), stored as dir 16.
                        if (cursorY > 0) {
                            if (selecting) {
                                Tile tile = grid[cursorX][cursorY];
                                Tile tile1 = grid[cursorX][cursorY - 1];
                                if (tile1.selected) {
                                    if (undoChainLink(tile, tile1)) {
                                        cursorY--;
                                    }
                                    break;
                                }
                                if (tryExtendChain(tile, tile1)) {
                                    tile.dir = 16;
                                    cursorY--;
                                }
                                break;
                            }
                            cursorY--;
                        }
                        break;

                    case 49:
                        // Keys 49, 51, 55 and 57 jump to the four corners; moveCursor ignores them
                        // while selecting.
                        moveCursor(0, 0);
                        break;

                    case 51:
                        moveCursor(9, 0);
                        break;

                    case 55:
                        moveCursor(0, 9);
                        break;

                    case 57:
                        moveCursor(9, 9);
                        break;

                    default:
                        break;
                }
                // Marks border and panel redraws around the previous cursor position.
                flagHints();
                break;

            case 8:
                // The left soft key leaves the no-moves state for play, so the player can reach
                // the swap or shuffle menu.
                if (keyCode == -6) {
                    resetMessage(true);
                    setScreenState(1);
                    step = 0;
                }
                if (keyCode == -7) {
                    setPaused(true);
                }
                break;

            case 13:
                if (keyCode == -6) {
                    // A swap needs swapCost coins in single play; in versus the 25 coins were
                    // checked when the menu opened.
                    if (gameMode == 0 && coins >= swapCost || gameMode == 1) {
                        clearSelection(true);
                        markY = -1;
                        markX = -1;
                        swapping = true;
                        setScreenState(1);
                    }
                    break;
                }
                // The right soft key shuffles, and setScreenState(3) takes the price.
                // lastActionTime -1 makes state 3 start its 350 ms pacing fresh.
                if (keyCode == -7) {
                    setScreenState(3);
                    sound.playSong(2, false);
                    step = 0;
                    lastActionTime = -1L;
                    break;
                }
                // Any other key, fire included, closes the menu.
                setScreenState(1);
                break;

            case 14:
                if (keyCode == -6) {
                    step = 0;
                    // Level 0 asks about hints first (state 16) while tutorialState is -1.
                    if (GameData.level == 0 && GameData.tutorialState == -1) {
                        setScreenState(16);
                    } else {
                        setScreenState(0);
                    }
                }
                if (keyCode == -7) {
                    setPaused(true);
                }
                break;

            case 15:
                if (keyCode != -6 && keyCode != -7) {
                    break;
                }
                // Result keys. After a win, left opens the post-level text. After time ran out,
                // right goes to the level list and left retries the level. After getting stuck,
                // right goes to the main screen and left to the stake screen.
                switch (resultType) {
                    case 0:
                        if (keyCode == -7) {
                            setPaused(true);
                            break;
                        }
                        setScreenState(17);
                        break;

                    case 1:
                        if (keyCode == -7) {
                            GameCanvas.instance.setScreen(new LevelScreen());
                            break;
                        }
                        step = 0;
                        setScreenState(0);
                        repaintFlags |= 2;
                        break;

                    case 2:
                        if (keyCode == -7) {
                            GameCanvas.instance.setScreen(new MainScreen((byte) 4));
                            break;
                        }
                        setScreenState(18);
                        break;

                    default:
                        break;
                }
                break;

            case 16:
                if (keyCode != -6 && keyCode != -7) {
                    break;
                }
                // The right soft key turns hints off and the left keeps them on; either way
                // tutorialState leaves -1, so the question is not asked again.
                GameData.hintsOn = keyCode != -7;
                GameData.tutorialState = 0;
                setScreenState(0);
                break;

            case 17:
                // After level 42 both keys leave the board.
                if (GameData.level == 42 && (keyCode == -6 || keyCode == -7)) {
                    BaseScreen next;
                    if (keyCode == -7) {
                        next = new MainScreen((byte) 4);
                    } else {
                        next = new LevelScreen();
                    }
                    GameCanvas.instance.setScreen(next);
                    return;
                }
                if (keyCode == -6) {
                    GameCanvas.instance.setScreen(new LevelScreen());
                }
                if (keyCode == -7) {
                    setPaused(true);
                }
                break;

            case 18:
                switch (keyCode) {
                    case -7:
                        GameCanvas.instance.setScreen(new LevelScreen());
                        break;

                    case -6:
                        // Starts the versus match at the chosen stake; the intro text (state 19)
                        // shows only the first time.
                        gameMode = 1;
                        resetLevel();
                        step = 0;
                        if (GameData.firstVersus) {
                            GameData.firstVersus = false;
                            setScreenState(19);
                        } else {
                            setScreenState(0);
                        }
                        repaintFlags |= 0xda6d;
                        break;

                    // Up and down pick the stake, and paint moves the highlight bar by stakeIndex.
                    case -2:
                    case 56:
                        stakeIndex = 1;
                        break;

                    case -1:
                    case 50:
                        stakeIndex = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 19:
                if (keyCode == -6) {
                    setScreenState(0);
                }
                if (keyCode == -7) {
                    setPaused(true);
                }
                break;

            case 20:
                if (keyCode == -6) {
                    GameCanvas.instance.setScreen(new LevelScreen());
                }
                if (keyCode == -7) {
                    setPaused(true);
                }
                break;

            case 21:
                switch (keyCode) {
                    case -6:
                        switch (menuIndex) {
                            case 0:
                                // Resume. State 0 resumes as 1, because entering 0 would rebuild
                                // the level.
                                setScreenState(savedState == 0 ? 1 : savedState);
                                lastActionTime = System.currentTimeMillis();
                                break;

                            case 1:
                                setScreenState(22);
                                break;

                            case 2:
                                title = ScreenRenderer.langLines[6];
                                setScreenState(23);
                                break;

                            case 3:
                                setScreenState(24);
                                break;

                            default:
                                break;
                        }
                        break;

                    case -2:
                    case 56:
                        if (menuIndex < menuIcons.length - 1) {
                            menuIndex++;
                        }
                        break;

                    case -1:
                    case 50:
                        if (menuIndex > 0) {
                            menuIndex--;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 22:
                switch (keyCode) {
                    case -7:
                        setScreenState(21);
                        break;

                    case -6:
                        if (optionIndex == 0) {
                            GameData.soundOn = !GameData.soundOn;
                        } else if (optionIndex == 1) {
                            GameData.musicOn = !GameData.musicOn;
                        } else if (optionIndex == 2) {
                            GameData.hintsOn = !GameData.hintsOn;
                        }
                        break;

                    case -2:
                    case 56:
                        if (optionIndex < 2) {
                            optionIndex++;
                        }
                        break;

                    case -1:
                    case 50:
                        if (optionIndex > 0) {
                            optionIndex--;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 23:
                switch (keyCode) {
                    case -7:
                        setScreenState(21);
                        break;

                    case -2:
                    case 56:
                        // Scroll range is 0 to 8.
                        if (scrollOffset < 8) {
                            scrollOffset++;
                        }
                        break;

                    case -1:
                    case 50:
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 24:
                // Quit confirmation: goes to the main screen and saves.
                if (keyCode == -6) {
                    GameCanvas.instance.setScreen(new MainScreen((byte) 4));
                    GameData.saveGame();
                }
                if (keyCode == -7) {
                    setPaused(true);
                }
                break;

            default:
                if (keyCode == -7) {
                    setPaused(true);
                }
                break;
        }
        // These keys can change the state or the message, so the soft keys are refreshed.
        if (keyCode == -6 || keyCode == -7 || keyCode == -5 || keyCode == 53) {
            refreshCommands();
        }
    }

    private static void clearTile(Tile tile) {
        // Returns a pool tile: free again, off the board (x and y -1, which drawing skips), with
        // all counters zeroed.
        tile.next = null;
        tile.free = true;
        tile.y = -1;
        tile.x = -1;
        tile.offsetY = 0;
        tile.offsetX = 0;
        tile.type = 0;
        tile.coinCount = 0;
        tile.color = 0;
        tile.jokerCount = 0;
        tile.dir = 0;
        tile.length = 0;
    }

    private Tile newChain(int count) {
        // Builds a list of count fresh pool tiles and returns its head, or null when count is 0.
        Tile tile = null;
        Tile tile1 = null;
        for (int j = 0; j < count; j++) {
            Tile tile2 = newTile();
            if (tile == null) {
                tile1 = tile2;
                tile = tile2;
            } else {
                tile1.next = tile2;
                tile1 = tile1.next;
            }
        }
        return tile;
    }

    private void pickRandomArrowDir() {
        // 4 shifted left by 0 to 3 gives one of 4, 8, 16 or 32.
        arrowDir = 4;
        arrowDir <<= Math.abs(random.nextInt() % 4);
    }

    private Tile newTile() {
        // Fresh normal tile with a random goal colour; in single play maybeRandomEvent may first
        // turn it into an arrow or a stone.
        Tile tile = allocTile();
        tile.type = 0;
        if (gameMode == 0) {
            maybeRandomEvent(tile, false);
        }
        tile.color = randomColor(-1);
        return tile;
    }

    private void maybeRandomEvent(Tile tile, boolean placed) {
        byte level = GameData.level;
        // From level 28 there is a 25 in 1000 chance of an arrow while none is active. Otherwise,
        // from level 1, there is a 50 in 1000 chance of a stone: one layer (6), or two (7) from
        // level 14. Levels 1 and 14 also queue the matching stone hint.
        if (!arrowActive && level >= 28 && Math.abs(random.nextInt() % 1000) < 25) {
            arrowActive = true;
            pendingHint = 8;
            tile.type = 4;
            tile.color = -1;
            // For a tile already on the board, it becomes arrowTile with a random direction and
            // extendChain(0) runs at once.
            if (placed) {
                arrowTile = tile;
                pickRandomArrowDir();
                arrowTile.dir = arrowDir;
                extendChain(0);
                return;
            }
        } else if (level > 0 && Math.abs(random.nextInt() % 1000) < 50) {
            tile.type = 6;
            if (level == 1) {
                pendingHint = 16;
            }
            if (level >= 14) {
                tile.type = 7;
                if (level == 14) {
                    pendingHint = 32;
                }
            }
        }
    }

    private int[] neighborColors(Tile tile) {
        // Colours of the four orthogonal neighbours that are plain (type 0); a slot with no such
        // neighbour stays 0.
        int i = tile.x;
        int j = tile.y;
        int[] k = new int[4];
        if (i > 0 && grid[i - 1][j].type == 0) {
            k[0] = grid[i - 1][j].color;
        }
        if (j > 0 && grid[i][j - 1].type == 0) {
            k[1] = grid[i][j - 1].color;
        }
        if (i < 9 && grid[i + 1][j].type == 0) {
            k[2] = grid[i + 1][j].color;
        }
        if (j < 9 && grid[i][j + 1].type == 0) {
            k[3] = grid[i][j + 1].color;
        }
        return k;
    }

    // Picks a colour differing from the last one and the neighbours, giving up after 15 tries.
    private void chooseColor(Tile tile, int[] avoid) {
        // Re-rolls on a clash with lastColor or any avoid entry, but after 15 tries a clashing
        // colour is accepted so the loop always ends. lastColor carries over between calls, so
        // consecutive fresh tiles tend to differ.
        boolean flag = true;
        colorTries = 0;
        while (flag) {
            int k = randomColor(-1);
            colorTries++;
            boolean clash = false;
            if (k == lastColor) {
                clash = true;
            } else {
                for (int l = 0; l < avoid.length; l++) {
                    if (k == avoid[l]) {
                        clash = true;
                    }
                }
            }
            if (clash && colorTries <= 15) {
                continue;
            }
            lastColor = k;
            flag = false;
            tile.color = k;
        }
    }

    protected final void onEnter() {
        // Fills the tile pool with 50 tiles, builds the level and shows its intro (state 14).
        optionIndex = 0;
        scrollOffset = 0;
        for (int i = 0; i < tilePool.length; i++) {
            tilePool[i] = new Tile();
        }
        resetLevel();
        step = 0;
        setScreenState(14);
        repaintFlags |= 0xda95;
    }

    private void endRound() {
        // Level won: pays the stage reward, saves coins, level and score, updates the rank and
        // shows the result (state 15, resultType 0).
        resultType = 0;
        resetMessage(false);
        int i = GameData.level % 7;
        GameData.specials = specialCount;
        // level%7 of 0 or 3 pays (level/7*10+20)>>1 coins, e.g. 15 at level 7; a level%7 of 4 adds
        // a special tile for later levels.
        switch (i) {
            case 0:
            case 3: {
                int reward = GameData.level / 7 * 10 + 20 >> 1;
                coins += reward;
                break;
            }
            case 4:
                GameData.specials++;
                break;
            default:
                break;
        }
        GameData.coins = coins;
        GameData.level++;
        // Remaining time is worth 12 points per fill unit, so fill 40 adds 480.
        score += fill * 12;
        GameData.score = score;
        newRank = 0;
        // Rank comes from thresholds times 100. With thresholds 0, 10, 25 and a score of 1800, the
        // walk passes 1000 and stops before 2500, giving rank 1. At or above the top threshold the
        // top rank is set directly, since the walk would otherwise run past the end of the array.
        if (score >= ScreenRenderer.scoreThresholds[ScreenRenderer.scoreThresholds.length - 1] * 100) {
            byte top = (byte) (ScreenRenderer.scoreThresholds.length - 1);
            newRank = top;
            oldRank = top;
            GameData.rank = top;
        } else {
            while (ScreenRenderer.scoreThresholds[newRank + 1] * 100 < score) {
                newRank++;
            }
            if (newRank > oldRank) {
                GameData.rank = newRank;
            }
        }
        mainText = ScreenRenderer.joinLines(62, 63, true);
        itemLabels = ScreenRenderer.wrapLines(mainText, 117, (byte) 5);
        // The state is set directly, so refreshCommands is called here.
        state = 15;
        repaintFlags |= 0xda95;
        refreshCommands();
        GameData.saveGame();
        sound.playSong(9, false);
        step = 0;
    }

    protected final void onExit() {
    }

    protected final void repaintAll() {
        // Forces a full redraw: every cell in board states, the side panels of the active mode in
        // the pause states, and always the timer area and soft keys. blinkOn true keeps a low
        // gauge visible.
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 10; j++) {
                        grid[i][j].dirty = true;
                    }
                }
                break;

            case 21:
            case 22:
            case 24:
                if (gameMode == 1) {
                    repaintFlags |= 0xda6d;
                } else {
                    repaintFlags |= 0xda95;
                }
                break;

            default:
                break;
        }
        repaintFlags |= 0x1000;
        blinkOn = true;
        repaintFlags |= 0x200;
    }

    private void collectGroup(Tile[] group, int i, int j) {
        // Depth-first walk over selected neighbours, using visited to avoid loops. It relies on
        // the selected marks that measureRegion left and writes into group from groupIndex.
        grid[i][j].visited = true;
        group[groupIndex] = grid[i][j];
        groupIndex++;
        if (i - 1 >= 0 && grid[i - 1][j].selected && !grid[i - 1][j].visited) {
            collectGroup(group, i - 1, j);
        }
        if (j - 1 >= 0 && grid[i][j - 1].selected && !grid[i][j - 1].visited) {
            collectGroup(group, i, j - 1);
        }
        if (i + 1 <= 9 && grid[i + 1][j].selected && !grid[i + 1][j].visited) {
            collectGroup(group, i + 1, j);
        }
        if (j + 1 <= 9 && grid[i][j + 1].selected && !grid[i][j + 1].visited) {
            collectGroup(group, i, j + 1);
        }
    }

    private Tile[] getGroupTiles(Integer cell) {
        // cell is x*10+y. The array size is the region size the swap search stored in the start
        // tile's bonus field; visited marks are cleared afterwards so the next walk can run again.
        int index = cell.intValue();
        int i = index / 10;
        int j = index % 10;
        Tile[] group = new Tile[grid[i][j].bonus];
        groupIndex = 0;
        collectGroup(group, i, j);
        for (int k = 0; k < group.length; k++) {
            group[k].visited = false;
        }
        return group;
    }

    private boolean isInPath(int cell) {
        // Whether a cell (x*10+y) lies on the planned swap path, so the opponent does not take its
        // swap source from it.
        for (int j = 0; j < swapPath.length; j++) {
            if (swapPath[j] == cell) {
                return true;
            }
        }
        return false;
    }

    public final int getScreenState() {
        return state;
    }

    private void updateTimer() {
        // A start time of -1 means a new period begins on this call.
        if (timerStart == -1L) {
            timerStart = System.currentTimeMillis();
        }
        if (blinkStart == -1L) {
            blinkStart = System.currentTimeMillis();
        }
        // The low-time blink toggles every blinkInterval ms and redraws the gauge.
        if (System.currentTimeMillis() - blinkStart > blinkInterval) {
            blinkStart = -1L;
            repaintFlags |= 0x1000;
            blinkOn = !blinkOn;
        }
        // Each tick waits tickInterval, less 150 ms per finished goal row, plus any timerBonus.
        // Two finished rows give 1200 ms; a 4-tile chain with bonus 2 stretches one tick to 5200
        // ms.
        int interval = tickInterval - countCompleted(true) * 150 + timerBonus;
        if (System.currentTimeMillis() - timerStart > interval) {
            timerStart = -1L;
            timerBonus = 0;
            fill -= timerDecrement;
            // An empty gauge loses the level (resultType 1); the state is set directly.
            if (fill <= 0) {
                state = 15;
                resultType = 1;
                repaintFlags |= 0xda95;
                mainText = ScreenRenderer.joinLines(102, 103, true);
                itemLabels = ScreenRenderer.wrapLines(mainText, 117, (byte) 5);
                refreshCommands();
                return;
            }
        }
    }

    private void maybeBlock(int i, int j) {
        // Freezes an in-range cell with a 5 in 1000 chance. update calls it for each neighbour of
        // every frozen tile, so frozen areas spread.
        if (i >= 0 && i <= 9 && j >= 0 && j <= 9 && Math.abs(random.nextInt() % 1000) < 5) {
            grid[i][j].type = 2;
            grid[i][j].dirty = true;
        }
    }

    // Moves every tile of the sliding chain six pixels towards its target cell.
    private void animateChain() {
        // Cleared tiles (type 5) do not move. In state 2 each tile slides by its own length field,
        // and otherwise by arrowDir. An offset of 255 means none: the first call shifts the tile 6
        // pixels back against its direction, and the next restores 255 and reports the step
        // finished.
        boolean finished = false;
        for (Tile tile = chainHead; tile != null; tile = tile.next) {
            tile.dirty = true;
            tile.sliding = true;
            if (tile.type != 5) {
                switch (state == 2 ? tile.length : arrowDir) {
                    case 4:
                        if (tile.offsetX == 255) {
                            tile.offsetX = 6;
                            break;
                        }
                        if (tile.offsetX == 6) {
                            tile.offsetX = 255;
                            finished = true;
                            break;
                        }
                        tile.offsetX -= 6;
                        break;

                    case 8:
                        if (tile.offsetX == 255) {
                            tile.offsetX = -6;
                            break;
                        }
                        if (tile.offsetX == -6) {
                            tile.offsetX = 255;
                            finished = true;
                            break;
                        }
                        tile.offsetX += 6;
                        break;

                    case 16:
                        if (tile.offsetY == 255) {
                            tile.offsetY = 6;
                            break;
                        }
                        if (tile.offsetY == 6) {
                            tile.offsetY = 255;
                            finished = true;
                            break;
                        }
                        tile.offsetY -= 6;
                        break;

                    case 32:
                        if (tile.offsetY == 255) {
                            tile.offsetY = -6;
                            break;
                        }
                        if (tile.offsetY == -6) {
                            tile.offsetY = 255;
                            finished = true;
                            break;
                        }
                        tile.offsetY += 6;
                        break;

                    default:
                        break;
                }
            }
        }
        // After the arrow slide (state 5) the chain is redrawn and state 6 follows.
        if (finished) {
            moving = false;
            if (state == 5) {
                step = 0;
                for (Tile tile1 = chainHead; tile1 != null; tile1 = tile1.next) {
                    tile1.dirty = true;
                }
                state = 6;
                lastActionTime = -1L;
            }
        }
    }

    protected final void update() {
        // Advances the current state once, then the shared animation counters, the bonus blink and
        // the cursor redraw.
        byte level = GameData.level;
        if (gameMode == 0) {
            // An arrow tile may not carry a bonus; versus keeps neither reference.
            if (arrowTile != null && arrowTile == bonusTile) {
                bonusTile.bonus = 0;
                bonusTile.bonusTurns = 0;
                bonusTile = null;
            }
        } else {
            bonusTile = null;
            arrowTile = null;
        }
        switch (state) {
            case 0:
                // Goal reveal: every 350 ms, step moves to the next goal row and cells of that
                // colour are redrawn; stone cells are redrawn on step 0.
                if (System.currentTimeMillis() - lastActionTime > 350L) {
                    lastActionTime = System.currentTimeMillis();
                    step++;
                }
                for (int i1 = 0; i1 < 10; i1++) {
                    for (int j2 = 0; j2 < 10; j2++) {
                        if (step == 0 && grid[i1][j2].type >= 6) {
                            grid[i1][j2].dirty = true;
                        }
                        if (step > 0 && step <= stepCount && grid[i1][j2].type == 0 && grid[i1][j2].color == goals[step - 1][0]) {
                            grid[i1][j2].dirty = true;
                        }
                    }
                }
                // After the last row, play begins with the tutorial hints tied to particular
                // levels; hint 4 shows on every level whose level%7 is 5.
                if (step >= stepCount) {
                    setScreenState(1);
                    if (level == 0) {
                        showHint(1024);
                    }
                    if (level == 2) {
                        showHint(16);
                    }
                    if (level == 4) {
                        showHint(1);
                    }
                    if (level == 16) {
                        showHint(32);
                    }
                    if (level % 7 == 5) {
                        showHint(4);
                    }
                    lastActionTime = System.currentTimeMillis();
                }
                break;

            case 1:
                // A special clear emptied every goal, so this waits 10 updates and then ends the
                // level.
                if (winCountdown > -1 && gameMode == 0) {
                    if (winCountdown >= 10) {
                        endRound();
                        return;
                    }
                    winCountdown++;
                    return;
                }
                if (pendingHint != -1) {
                    showHint(pendingHint);
                    pendingHint = -1;
                }
                // The timer stays frozen while a message (type 2) is open.
                if (gameMode == 0 && popupType != 2) {
                    updateTimer();
                }
                // Idle hint: 4 s without action highlights a random region that can start a chain,
                // because measureRegion marks it selected. 2 s later the highlight is cleared, and
                // the cycle repeats.
                if (!selecting && !swapping) {
                    if (hintShown && System.currentTimeMillis() - lastActionTime > 2000L) {
                        clearSelection(true);
                        hintShown = false;
                    }
                    if (System.currentTimeMillis() - lastActionTime > 4000L) {
                        lastActionTime = System.currentTimeMillis();
                        hintShown = true;
                        if (hintTiles.size() != 0) {
                            int index = Math.abs(random.nextInt() % hintTiles.size());
                            Tile tile = (Tile) hintTiles.elementAt(index);
                            measureRegion(tile.x, tile.y, tile.color);
                        }
                    }
                }
                break;

            case 2: {
                // The slide is finished once the chain head is a board tile again, that is, once
                // every fresh pool tile has been shifted in and dropped.
                if (chainHead.x != -1 && chainHead.y != -1 && !moving) {
                    lastActionTime = -1L;
                    resetFlags(true);
                    boolean stuck = findMatches();
                    int remaining = 0;
                    if (gameMode == 0) {
                        for (int i = 0; i < goals.length; i++) {
                            remaining += goals[i][1];
                        }
                        if (remaining == 0) {
                            endRound();
                            return;
                        }
                        // After more than 20 tiles cleared without a bonus, an 80% roll places one
                        // on a random normal or frozen cell. The available kinds grow with the
                        // level: 1 from level 2, 2 from level 5, 3 from level 7. Hint bits 64, 128
                        // and 256 match the three kinds.
                        if (clearedCount > 20) {
                            clearedCount = 0;
                            int maxBonus = 0;
                            if (level >= 2) {
                                maxBonus = 1;
                            }
                            if (level >= 5) {
                                maxBonus = 2;
                            }
                            if (level >= 7) {
                                maxBonus = 3;
                            }
                            if (maxBonus > 0 && Math.abs(random.nextInt() % 1000) < 800) {
                                int bx;
                                int by;
                                do {
                                    int cell = Math.abs(random.nextInt() % 100);
                                    bx = cell / 10;
                                    by = cell % 10;
                                } while (grid[bx][by].type != 0 && grid[bx][by].type != 2);
                                bonusTile = grid[bx][by];
                                int bonus = Math.abs(random.nextInt() % maxBonus) + 1;
                                bonusTile.bonus = bonus;
                                bonusTile.bonusTurns = 3;
                                pendingHint = 64 << (bonusTile.bonus - 1);
                                bonusTile.dirty = true;
                            }
                        }
                        // From level 4, each normal cell freezes with a 1 in 1000 chance, and each
                        // frozen cell may spread to its neighbours.
                        if (level >= 4) {
                            for (int x = 0; x < 10; x++) {
                                for (int y = 0; y < 10; y++) {
                                    if (grid[x][y].type == 0 && Math.abs(random.nextInt() % 1000) < 1) {
                                        grid[x][y].type = 2;
                                        pendingHint = 2;
                                        grid[x][y].dirty = true;
                                    }
                                    if (grid[x][y].type == 2) {
                                        maybeBlock(x - 1, y);
                                        maybeBlock(x + 1, y);
                                        maybeBlock(x, y - 1);
                                        maybeBlock(x, y + 1);
                                    }
                                }
                            }
                        }
                        // An active arrow moves after every player chain (state 5) before play
                        // resumes.
                        if (arrowActive) {
                            setScreenState(5);
                            step = 0;
                            chainHead = null;
                            arrowEndY = -1;
                            arrowEndX = -1;
                            return;
                        }
                        if (stuck) {
                            state = 8;
                        } else {
                            setScreenState(1);
                        }
                        markY = -1;
                        markX = -1;
                        step = 0;
                        return;
                    }
                    // Versus, after the player's slide: the player wins if all own goals are done.
                    // Otherwise the opponent starts its search in state 10 with cleared plans.
                    if (playerTurn) {
                        for (int i = 0; i < goals.length; i++) {
                            remaining += goals[i][1];
                        }
                        if (remaining == 0) {
                            setScreenState(20);
                            return;
                        }
                        playerTurn = false;
                        step = 0;
                        bestSwapScore = -1;
                        bestPathScore = -1;
                        state = 10;
                        repaintFlags |= 0x8000;
                        markY = -1;
                        markX = -1;
                        return;
                    }
                    // After the opponent's slide, the opponent wins if its goals are done. If the
                    // board has no moves, the player must be able to pay 25 for a shuffle or swap,
                    // otherwise the match ends.
                    for (int i = 0; i < opponentGoals.length; i++) {
                        remaining += opponentGoals[i][1];
                    }
                    if (remaining == 0) {
                        setScreenState(20);
                        return;
                    }
                    if (hintTiles.size() == 0) {
                        if (playerCoins < 25) {
                            setScreenState(20);
                            return;
                        }
                        showMessage(128, 129, 2, -1);
                    }
                    playerTurn = true;
                    playerCanAct = true;
                    markY = -1;
                    markX = -1;
                    setScreenState(1);
                    return;
                }
                Tile tile = chainHead;
                // Start of one slide step: the head's own colour and type go into its jokerCount
                // and coinCount, which the loop below uses as a carry.
                tile.jokerCount = tile.color;
                tile.coinCount = tile.type;
                if (!moving) {
                    // Cuts the chain after its last cleared tile, because tiles beyond it keep
                    // their contents and must not shift.
                    for (Tile tile4 = chainHead; tile4 != null; tile4 = tile4.next) {
                        if (tile4.type == 5) {
                            chainEnd = tile4;
                        }
                    }
                    Tile tile5 = chainEnd;
                    while (tile5 != null) {
                        Tile tile7 = tile5;
                        tile5 = tile5.next;
                        tile7.next = null;
                        tile7.selected = false;
                    }
                    chainEnd.next = null;
                    chainEnd.selected = false;
                    // Shift colours and types one step along the chain.
                    for (; tile.next != null; tile = tile.next) {
                        // Each tile passes its old colour and type to the next one, while the next
                        // saves its own in jokerCount and coinCount first. Content thus moves one
                        // cell towards the cleared end, and the bonus and arrow references follow
                        // their content.
                        tile.next.jokerCount = tile.next.color;
                        tile.next.color = tile.jokerCount;
                        tile.next.coinCount = tile.next.type;
                        tile.next.type = tile.coinCount;
                        if (tile.bonus > 0) {
                            tile.next.bonus = tile.bonus;
                            tile.next.bonusTurns = tile.bonusTurns;
                            bonusTile = tile.next;
                            tile.bonus = 0;
                            tile.bonusTurns = 0;
                        }
                        if (tile.next.type == 4) {
                            arrowTile = tile.next;
                            arrowTile.bonus = 0;
                            arrowTile.bonusTurns = 0;
                            if (arrowTile == bonusTile) {
                                bonusTile = null;
                            }
                        }
                        tile.dirty = true;
                    }
                    // The freed head leaves the chain. Repeating this step until the head is a
                    // board tile moves all fresh content onto the board.
                    moving = true;
                    Tile tile8 = chainHead;
                    chainHead = chainHead.next;
                    clearTile(tile8);
                }
                animateChain();
                break;
            }

            case 3:
                // Shuffle: every 350 ms the board is reshuffled until it has a move, four times in
                // all. In versus, on the opponent's turn, the search resumes afterwards.
                if (lastActionTime == -1L) {
                    lastActionTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - lastActionTime > 350L) {
                    lastActionTime = -1L;
                    while (shuffleBoard()) {
                    }
                    step++;
                    for (int l1 = 0; l1 < 10; l1++) {
                        for (int k1 = 0; k1 < 10; k1++) {
                            if (grid[l1][k1].type == 0) {
                                grid[l1][k1].dirty = true;
                            }
                        }
                    }
                }
                if (step > 3) {
                    lastActionTime = -1L;
                    if (gameMode == 1 && !playerTurn) {
                        setScreenState(10);
                        break;
                    }
                    setScreenState(1);
                }
                break;

            case 4:
                // Waits six updates (with the post-increment, the test first passes at step 5),
                // then refills every emptied cell with a colour leaning towards the cleared one.
                if (step++ > 4) {
                    step = 0;
                    for (int i2 = 0; i2 < 10; i2++) {
                        for (int l2 = 0; l2 < 10; l2++) {
                            if (grid[i2][l2].color == -1 && grid[i2][l2].type == 0) {
                                maybeRandomEvent(grid[i2][l2], true);
                                grid[i2][l2].color = randomColor(clearedColor);
                                grid[i2][l2].dirty = true;
                            }
                        }
                    }
                    clearedColor = -1;
                    if (arrowActive) {
                        setScreenState(5);
                        step = 0;
                        chainHead = null;
                        arrowEndY = -1;
                        arrowEndX = -1;
                        break;
                    }
                    setScreenState(1);
                }
                break;

            case 5:
                if (lastActionTime == -1L) {
                    lastActionTime = System.currentTimeMillis();
                }
                // A 300 ms pause before the arrow moves; arrowEnd 255 matches no cell, so paint
                // draws every cell meanwhile.
                if (System.currentTimeMillis() - lastActionTime < 300L) {
                    moving = false;
                    arrowEndX = 255;
                    arrowEndY = 255;
                    break;
                }
                // One arrow step. The cell ahead, or a fresh tile at the edge, is consumed. The
                // tiles behind the arrow are linked in front as in extendChain, a fresh tile
                // enters at the far end, and everything shifts one cell as in state 2.
                if (!moving) {
                    chainHead = arrowTile;
                    int j2 = arrowTile.x;
                    int i3 = arrowTile.y;
                    switch (arrowDir) {
                        case 4:
                            if (j2 - 1 >= 0) {
                                arrowTile.next = grid[j2 - 1][i3];
                            } else {
                                arrowTile.next = newTile();
                            }
                            while (++j2 <= 9 && grid[j2][i3].type <= 4 && grid[j2][i3].type != 2) {
                                grid[j2][i3].next = chainHead;
                                grid[j2][i3].dir = grid[j2][i3].length = arrowDir;
                                chainHead = grid[j2][i3];
                            }
                            break;

                        case 8:
                            if (j2 + 1 <= 9) {
                                arrowTile.next = grid[j2 + 1][i3];
                            } else {
                                arrowTile.next = newTile();
                            }
                            while (--j2 >= 0 && grid[j2][i3].type <= 4 && grid[j2][i3].type != 2) {
                                grid[j2][i3].next = chainHead;
                                grid[j2][i3].dir = grid[j2][i3].length = arrowDir;
                                chainHead = grid[j2][i3];
                            }
                            break;

                        case 16:
                            if (i3 - 1 >= 0) {
                                arrowTile.next = grid[j2][i3 - 1];
                            } else {
                                arrowTile.next = newTile();
                            }
                            while (++i3 <= 9 && grid[j2][i3].type <= 4 && grid[j2][i3].type != 2) {
                                grid[j2][i3].next = chainHead;
                                grid[j2][i3].dir = grid[j2][i3].length = arrowDir;
                                chainHead = grid[j2][i3];
                            }
                            break;

                        case 32:
                            if (i3 + 1 <= 9) {
                                arrowTile.next = grid[j2][i3 + 1];
                            } else {
                                arrowTile.next = newTile();
                            }
                            while (--i3 >= 0 && grid[j2][i3].type <= 4 && grid[j2][i3].type != 2) {
                                grid[j2][i3].next = chainHead;
                                grid[j2][i3].dir = grid[j2][i3].length = arrowDir;
                                chainHead = grid[j2][i3];
                            }
                            break;

                        default:
                            break;
                    }
                    arrowEndY = chainHead.y;
                    arrowEndX = chainHead.x;
                    Tile tile2 = newTile();
                    tile2.next = chainHead;
                    chainHead = tile2;
                    // An arrow running over a special tile uses it up.
                    if (arrowTile.next.type == 3) {
                        specialCount--;
                    }
                    arrowTile.next.type = 5;
                    tile2 = chainHead;
                    tile2.jokerCount = tile2.color;
                    tile2.coinCount = tile2.type;
                    for (; tile2.next != null; tile2 = tile2.next) {
                        tile2.next.jokerCount = tile2.next.color;
                        tile2.next.color = tile2.jokerCount;
                        tile2.next.coinCount = tile2.next.type;
                        tile2.next.type = tile2.coinCount;
                        if (tile2.bonus > 0) {
                            tile2.next.bonus = tile2.bonus;
                            tile2.next.bonusTurns = tile2.bonusTurns;
                            bonusTile = tile2.next;
                            tile2.bonus = 0;
                            tile2.bonusTurns = 0;
                        }
                        if (tile2.next.type == 4) {
                            arrowTile = tile2.next;
                        }
                        tile2.dirty = true;
                    }
                    moving = true;
                    Tile tile3 = chainHead;
                    chainHead = chainHead.next;
                    clearTile(tile3);
                }
                animateChain();
                break;

            case 6: {
                for (Tile tile = chainHead; tile != null; tile = tile.next) {
                    tile.dirty = true;
                }
                if (lastActionTime == -1L) {
                    lastActionTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - lastActionTime < 300L) {
                    break;
                }
                // The arrow gets a new random direction after each move. If it ended on a pool
                // tile, off the board, it is released and new arrows may appear.
                pickRandomArrowDir();
                if (arrowTile.x == -1 && arrowTile.y == -1) {
                    clearTile(arrowTile);
                    arrowTile = null;
                    arrowDir = -1;
                    arrowActive = false;
                }
                lastActionTime = -1L;
                resetFlags(true);
                if (findMatches()) {
                    state = 8;
                } else {
                    setScreenState(1);
                }
                step = 0;
                break;
            }

            case 7:
                flagHints();
                // Player swap: step 0 swaps the two cells' contents, step 1 blinks them every 200
                // ms, and step 2 checks for moves and charges the price.
                if (step == 0) {
                    swapTiles(grid[cursorX][cursorY], grid[markX][markY]);
                    grid[markX][markY].dirty = true;
                    for (int j3 = -1; j3 < 2; j3++) {
                        for (int j5 = -1; j5 < 2; j5++) {
                            if (j3 + markX >= 0 && j5 + markY >= 0 && j3 + markX <= 9 && j5 + markY <= 9) {
                                grid[j3 + markX][j5 + markY].dirty = true;
                            }
                        }
                    }
                    swapping = false;
                    lastActionTime = -1L;
                    step = 1;
                    break;
                }
                if (step == 1) {
                    if (swapBlinkTime == -1L) {
                        swapBlinkTime = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - swapBlinkTime > 200L) {
                        grid[markX][markY].dirty = true;
                        swapBlinkTime = System.currentTimeMillis();
                        swapBlinkOn = !swapBlinkOn;
                        // The count starts at -1, so the blink ends on the seventh toggle.
                        if (swapBlinkCount++ > 4L) {
                            swapBlinkOn = true;
                            swapBlinkCount = -1L;
                            swapBlinkTime = -1L;
                            step = 2;
                        }
                    }
                    break;
                }
                markY = -1;
                markX = -1;
                resetFlags(true);
                if (findMatches()) {
                    state = 8;
                } else {
                    setScreenState(1);
                }
                if (gameMode == 0) {
                    coins -= swapCost;
                    repaintFlags |= 0x10;
                } else {
                    playerCoins -= 25;
                    repaintFlags |= 0x20;
                }
                step = 0;
                break;

            case 8:
                if (gameMode == 0) {
                    if (hintTiles.size() == 0) {
                        // Single play with a stuck board loses only when neither a swap nor a
                        // shuffle is affordable and no special tile is left; otherwise a message
                        // offers a way out.
                        if (coins < swapCost && coins < shuffleCost) {
                            if (specialCount <= 0) {
                                state = 15;
                                resultType = 2;
                                mainText = ScreenRenderer.joinLines(102, 104, true);
                                itemLabels = ScreenRenderer.wrapLines(mainText, 117, (byte) 5);
                                repaintFlags |= 0xda95;
                                step = 0;
                            } else {
                                showMessage(128, 151, 2, -1);
                            }
                        } else {
                            showMessage(128, 129, 2, -1);
                        }
                        refreshCommands();
                    }
                    break;
                }
                // Versus with the player facing no moves: a message if the player may still pay,
                // otherwise the match ends.
                if (playerCanAct) {
                    showMessage(128, 129, 2, -1);
                } else {
                    setScreenState(20);
                }
                refreshCommands();
                break;

            case 9:
                // The opponent draws its chosen path one cell per step.
                if (lastActionTime == -1L) {
                    lastActionTime = System.currentTimeMillis();
                    chainHead = null;
                }
                // Every 200 ms one more path cell is selected and linked, and the cursor follows.
                // The dir comes from the coordinate step: x falling gives 4, x rising 8, y falling
                // 16, y rising 32.
                if (System.currentTimeMillis() - lastActionTime > 200L) {
                    prevCursorX = cursorX;
                    prevCursorY = cursorY;
                    flagHints();
                    lastActionTime = System.currentTimeMillis();
                    if (step < stepCount) {
                        step++;
                        chainEnd = grid[bestPath[step - 1] / 10][bestPath[step - 1] % 10];
                        chainHead = grid[bestPath[0] / 10][bestPath[0] % 10];
                        for (int in = 0; in < step; in++) {
                            int x = bestPath[in] / 10;
                            int y = bestPath[in] % 10;
                            grid[x][y].selected = true;
                            grid[x][y].dirty = true;
                            if (in + 1 < step) {
                                int nextX = bestPath[in + 1] / 10;
                                int nextY = bestPath[in + 1] % 10;
                                grid[x][y].next = grid[nextX][nextY];
                                if (x > nextX) {
                                    grid[x][y].dir = 4;
                                } else if (x < nextX) {
                                    grid[x][y].dir = 8;
                                } else if (y > nextY) {
                                    grid[x][y].dir = 16;
                                } else if (y < nextY) {
                                    grid[x][y].dir = 32;
                                }
                            }
                        }
                        chainLength = step;
                        cursorX = chainEnd.x;
                        cursorY = chainEnd.y;
                        break;
                    }
                    // Whole path drawn: it clears like a player chain but without frozen or bonus
                    // handling. Coins go to the opponent, and the slide runs through state 2.
                    Tile tile9 = chainHead;
                    tile9.length = tile9.dir;
                    jokerCount = 0;
                    for (; tile9 != null; tile9 = tile9.next) {
                        if (tile9.type == 1) {
                            jokerCount++;
                        }
                        tile9.type = 5;
                        if (tile9.next != null) {
                            tile9.next.length = tile9.dir;
                        }
                        if (tile9.hasCoin) {
                            tile9.hasCoin = false;
                            opponentCoins++;
                            opponentBonus++;
                            repaintFlags |= 0x40;
                        }
                        tile9.selected = false;
                        tile9.dirty = true;
                    }
                    consumeTemplateAt(chainColor(chainHead), chainLength, true);
                    opponentPoints += rowScore(chainLength, jokerCount);
                    repaintFlags |= 0x1008;
                    trimChain(chainLength);
                    extendChain(0);
                    setScreenState(2);
                    return;
                }
                break;

            case 10:
                // Opponent's turn: steps 0-4 look for swaps, 5-9 for plain paths, then it acts.
                if (step >= 10) {
                    // opponentCanAct false, meaning it already shuffled or swapped this turn,
                    // skips straight to playing the path. With no path and no swap worth more than
                    // 25 plus aiMargin, the opponent shuffles if it can pay, and otherwise passes
                    // to the player or ends the match.
                    if (opponentCanAct) {
                        if (bestPathScore == -1 && bestSwapScore < 25 + aiMargin) {
                            if (25 <= opponentCoins) {
                                setScreenState(3);
                                sound.playSong(2, false);
                                step = 0;
                                lastActionTime = -1L;
                                refreshCommands();
                                return;
                            }
                            if (playerCoins >= 25) {
                                playerTurn = true;
                                playerCanAct = true;
                                markY = -1;
                                markX = -1;
                                setScreenState(8);
                            } else {
                                setScreenState(20);
                            }
                            return;
                        }
                        // A swap is used when it beats the best path and exceeds price plus
                        // margin. The source is the first joker not on the swap path or, failing
                        // that, the first cell of the swap colour not on it.
                        if (bestSwapScore > bestPathScore && bestSwapScore > 25 + aiMargin && 25 <= opponentCoins) {
                            lastActionTime = -1L;
                            int sx = -1;
                            int sy = -1;
                            for (int cell = 0; cell < 100; cell++) {
                                int x = cell / 10;
                                int y = cell % 10;
                                if (grid[x][y].color == swapColor || grid[x][y].type == 1) {
                                    if (grid[x][y].type == 1) {
                                        if (!isInPath(cell)) {
                                            sx = x;
                                            sy = y;
                                            break;
                                        }
                                    } else if (sx == -1 && sy == -1 && !isInPath(cell)) {
                                        sx = x;
                                        sy = y;
                                    }
                                }
                            }
                            if (sx != -1 && sy != -1) {
                                bestPathScore = -1;
                                opponentCoins -= 25;
                                repaintFlags |= 0x40;
                                swapSource = sx * 10 + sy;
                                swapping = true;
                                resetFlags(true);
                                state = 11;
                                step = 0;
                                refreshCommands();
                                return;
                            }
                        }
                        repaintFlags |= 1;
                    }
                    // Reached when no swap was made. With no path the turn passes, or the match
                    // ends; otherwise the path is replayed after the cursor walks to its first
                    // cell.
                    if (bestPathScore == -1) {
                        if (playerCoins >= 25) {
                            playerTurn = true;
                            playerCanAct = true;
                            markY = -1;
                            markX = -1;
                            if (findMatches()) {
                                setScreenState(8);
                            } else {
                                setScreenState(1);
                            }
                        } else {
                            setScreenState(20);
                        }
                        return;
                    }
                    swapColor = -1;
                    swapTarget = -1;
                    bestSwapScore = -1;
                    bestPathScore = -1;
                    lastActionTime = -1L;
                    chainHead = null;
                    // chainLength and stepCount become the path length for the replay in state 9.
                    chainLength = bestPath.length;
                    stepCount = chainLength;
                    nextStep = 0;
                    nextState = 9;
                    targetX = bestPath[0] / 10;
                    targetY = bestPath[0] % 10;
                    state = 12;
                    return;
                }
                // Steps 0 to 4 search swaps for goal row number step. Same-colour regions of two
                // or more are measured, and resetFlags(false) keeps their selected marks so
                // getGroupTiles can collect them. An exception in this search is caught and ends
                // the step's search.
                if (step < 5) {
                    try {
                        if (candidates == null) {
                            candidates = new Vector<>();
                        }
                        clearSelection(true);
                        int color = goals[step][0];
                        candidates.removeAllElements();
                        for (int x = 0; x < 10; x++) {
                            for (int y = 0; y < 10; y++) {
                                if (!grid[x][y].selected && grid[x][y].color == color && grid[x][y].type == 0) {
                                    int size = measureRegion(x, y, color);
                                    // The region size is stored in the start tile's bonus field as
                                    // scratch for getGroupTiles.
                                    grid[x][y].bonus = size;
                                    int cell = x * 10 + y;
                                    if (size >= 2) {
                                        candidates.addElement(new Integer(cell));
                                    }
                                }
                            }
                        }
                        resetFlags(false);
                        if (candidates.size() >= 2) {
                            for (int first = 0; first < candidates.size(); first++) {
                                for (int second = first + 1; second < candidates.size(); second++) {
                                    Tile[] group = getGroupTiles((Integer) candidates.elementAt(first));
                                    Tile[] otherGroup = getGroupTiles((Integer) candidates.elementAt(second));
                                    for (int tileIndex = 0; tileIndex < group.length; tileIndex++) {
                                        for (int otherIndex = 0; otherIndex < otherGroup.length; otherIndex++) {
                                            int dx = Math.abs(group[tileIndex].x - otherGroup[otherIndex].x);
                                            int dy = Math.abs(group[tileIndex].y - otherGroup[otherIndex].y);
                                            // Two regions can be joined when one tile of each lies
                                            // diagonally or two apart in a row or column; one
                                            // swapped cell in the gap links them.
                                            if (dx == 1 && dy == 1 || dx == 0 && dy == 2 || dy == 0 && dx == 2) {
                                                Tile path = buildBestPath(group[tileIndex].x, group[tileIndex].y, color);
                                                Tile otherPath = buildBestPath(otherGroup[otherIndex].x, otherGroup[otherIndex].y, color);
                                                int swapX;
                                                int swapY;
                                                // Diagonal case: if corner (path.x, otherPath.y)
                                                // holds neither a coin nor a joker, the gap is the
                                                // other corner (otherPath.x, path.y), otherwise that
                                                // corner itself. Straight case: the cell between, so
                                                // y 3 and 5 give 4.
                                                if (dx == 1 && dy == 1) {
                                                    if (!grid[path.x][otherPath.y].hasCoin && grid[path.x][otherPath.y].type != 1) {
                                                        swapX = otherPath.x;
                                                        swapY = path.y;
                                                    } else {
                                                        swapX = path.x;
                                                        swapY = otherPath.y;
                                                    }
                                                } else if (dx == 0 && dy == 2) {
                                                    swapX = path.x;
                                                    if (path.y < otherPath.y) {
                                                        swapY = path.y + 1;
                                                    } else {
                                                        swapY = otherPath.y + 1;
                                                    }
                                                } else {
                                                    swapY = path.y;
                                                    swapX = (path.x < otherPath.x ? path : otherPath).x + 1;
                                                }
                                                // The joined length counts both paths plus the gap,
                                                // and the gap's joker and coin count too.
                                                int value = scoreCandidate(path.length + otherPath.length + 1,
                                                        path.jokerCount + otherPath.jokerCount + (grid[swapX][swapY].type == 1 ? 1 : 0),
                                                        path.coinCount + otherPath.coinCount + (grid[swapX][swapY].hasCoin ? 1 : 0),
                                                        indexOfRow(opponentGoals, color));
                                                if (value > bestSwapScore) {
                                                    bestSwapScore = value;
                                                    swapTarget = swapX * 10 + swapY;
                                                    swapColor = color;
                                                    recordSwapPath(path, otherPath, swapTarget);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception exception) {
                    }
                } else {
                    // Steps 5 to 9 search plain paths two columns per step (step 5 scans x 0 and
                    // 1, step 9 x 8 and 9), keeping only paths longer than two tiles.
                    int from = (step - 5) * 2;
                    int to = (step - 5) * 2 + 1;
                    for (int x = from; x <= to; x++) {
                        for (int y = 0; y < 10; y++) {
                            Tile path = buildBestPath(x, y, grid[x][y].color);
                            int value = scoreTile(path, indexOfRow(opponentGoals, grid[x][y].color));
                            if (path.length > 2 && value > bestPathScore && path.length > 2) {
                                bestPathScore = value;
                                recordPath(path);
                            }
                            // Frees this start cell's search nodes; bestPath already holds a byte
                            // copy.
                            resetFlags(true);
                        }
                    }
                }
                step++;
                break;

            case 11:
                // Opponent swap: step 0 walks to the source, 1 marks it and walks to the gap, 2
                // swaps type and colour, 3 blinks, and 4 queues the replay of swapPath.
                if (System.currentTimeMillis() - lastActionTime > 200L) {
                    lastActionTime = System.currentTimeMillis();
                    switch (step) {
                        case 0:
                            swapBlinkOn = true;
                            nextStep = 1;
                            nextState = 11;
                            targetX = swapSource / 10;
                            targetY = swapSource % 10;
                            lastActionTime = System.currentTimeMillis();
                            state = 12;
                            break;

                        case 1:
                            nextStep = 2;
                            nextState = 11;
                            markX = cursorX;
                            markY = cursorY;
                            targetX = swapTarget / 10;
                            targetY = swapTarget % 10;
                            lastActionTime = System.currentTimeMillis();
                            state = 12;
                            break;

                        case 2: {
                            sound.playSong(8, false);
                            int k2 = grid[markX][markY].type;
                            int k3 = grid[markX][markY].color;
                            grid[markX][markY].type = grid[cursorX][cursorY].type;
                            grid[markX][markY].color = grid[cursorX][cursorY].color;
                            grid[cursorX][cursorY].type = k2;
                            grid[cursorX][cursorY].color = k3;
                            lastActionTime = -1L;
                            swapBlinkOn = false;
                            swapBlinkCount = 0L;
                            step = 3;
                            break;
                        }

                        case 3:
                            swapBlinkOn = !swapBlinkOn;
                            // The count starts at 0 here, so the blink ends on the sixth toggle.
                            if (swapBlinkCount++ > 4L) {
                                swapBlinkOn = true;
                                swapBlinkCount = -1L;
                                step = 4;
                            }
                            break;

                        case 4:
                            for (int i2 = -1; i2 < 2; i2++) {
                                for (int l3 = -1; l3 < 2; l3++) {
                                    if (i2 + markX >= 0 && l3 + markY >= 0 && i2 + markX <= 9 && l3 + markY <= 9) {
                                        grid[i2 + markX][l3 + markY].dirty = true;
                                    }
                                }
                            }
                            if (markX == 0 || markX == 9 || markY == 0 || markY == 9) {
                                repaintFlags |= 1;
                            }
                            markY = -1;
                            markX = -1;
                            resetFlags(true);
                            // The replay starts at the first byte of swapPath, the far end of the
                            // first path.
                            targetX = swapPath[0] / 10;
                            targetY = swapPath[0] % 10;
                            nextStep = 0;
                            nextState = 9;
                            swapColor = -1;
                            swapTarget = -1;
                            bestSwapScore = -1;
                            bestPathScore = -1;
                            lastActionTime = -1L;
                            chainHead = null;
                            // The swap path becomes the path replayed in state 9.
                            bestPath = swapPath;
                            step = 0;
                            chainLength = swapPath.length;
                            stepCount = chainLength;
                            resetFlags(true);
                            swapping = false;
                            state = 12;
                            break;

                        default:
                            break;
                    }
                    // Redraws the mark's neighbourhood only while the swapped pair blinks.
                    if (step != 2 && step != 3) {
                        break;
                    }
                    for (int j2 = -1; j2 < 2; j2++) {
                        for (int i3 = -1; i3 < 2; i3++) {
                            if (j2 + markX >= 0 && i3 + markY >= 0 && j2 + markX <= 9 && i3 + markY <= 9) {
                                grid[j2 + markX][i3 + markY].dirty = true;
                            }
                        }
                    }
                }
                break;

            case 12:
                // Walk the cursor towards the target cell, then continue with the queued state.
                if (System.currentTimeMillis() - lastActionTime > 200L) {
                    lastActionTime = System.currentTimeMillis();
                    prevCursorX = cursorX;
                    prevCursorY = cursorY;
                    if (prevCursorX == 0 || prevCursorX >= 8 || prevCursorY == 0 || prevCursorY == 9) {
                        repaintFlags |= 1;
                    }
                    // Moves x first, then y, one cell per 200 ms.
                    if (targetX != cursorX) {
                        if (cursorX > targetX) {
                            cursorX--;
                            break;
                        }
                        cursorX++;
                        break;
                    }
                    if (targetY != cursorY) {
                        if (cursorY > targetY) {
                            cursorY--;
                            break;
                        }
                        cursorY++;
                        break;
                    }
                    state = nextState;
                    step = nextStep;
                }
                break;

            case 20:
                repaintFlags |= 0x200;
                break;

            case 21:
            case 22:
                repaintAll();
                break;

            case 23:
                repaintFlags |= 0x200;
                break;

            default:
                break;
        }
        // The animation counters advance every second update.
        frameToggle = !frameToggle;
        if (frameToggle) {
            jokerFrame++;
            specialFrame++;
            if (arrowFrame < 0) {
                arrowFrame = 0;
                toggle = true;
            }
            arrowFrame = toggle ? arrowFrame + 1 : arrowFrame - 1;
            if (arrowFrame >= 3 || arrowFrame < 1) {
                toggle = !toggle;
            }
        }
        if (jokerFrame >= 12) {
            jokerFrame = 0;
        }
        if (specialFrame >= 3) {
            specialFrame = 0;
        }
        if (bonusTile != null) {
            // Blink speed follows the bonus's remaining turns through blinkIntervals.
            if (System.currentTimeMillis() - bonusBlinkTime >= blinkIntervals[bonusTile.bonusTurns]) {
                bonusBlinkTime = System.currentTimeMillis();
                bonusBlinkOn = !bonusBlinkOn;
            }
            bonusTile.dirty = true;
        }
        // Redraws the cells the cursor frame touched: a 3 by 3 block around the cursor, widened by
        // one column or row on the side it came from. In versus with a chain it widens one more to
        // the right and top for the chain label.
        if (state != 0 && state < 14) {
            int k = -1;
            int l = -1;
            int i1 = 2;
            int k1 = 2;
            if (prevCursorX > cursorX) {
                i1 = 3;
            }
            if (prevCursorX < cursorX) {
                k = -2;
            }
            if (prevCursorY > cursorY) {
                k1 = 3;
            }
            if (prevCursorY < cursorY) {
                l = -2;
            }
            if (gameMode == 1 && chainLength > 1) {
                i1++;
                l--;
            }
            for (int l1 = k; l1 < i1; l1++) {
                for (int l2 = l; l2 < k1; l2++) {
                    if (l1 + cursorX >= 0 && l2 + cursorY >= 0 && l1 + cursorX <= 9 && l2 + cursorY <= 9) {
                        grid[l1 + cursorX][l2 + cursorY].dirty = true;
                    }
                }
            }
        }
    }

    private boolean isCostly(int index, boolean own, int amount) {
        // True when amount would finish row index, that is, when rows[index][1] - amount is 0 or
        // less. own picks goals, otherwise opponentGoals.
        int[][] rows = !own ? opponentGoals : goals;
        return rows[index][1] - amount <= 0;
    }

    private int scoreCandidate(int length, int jokers, int coinCount, int goalIndex) {
        // Triangular length value times (jokers+1), plus coins*bonusWeight. While the opponent's
        // row is open, add 25 when length would finish it and, at stake 1, 16 when the same row of
        // goals is at or below length. Length 4, 1 joker, 2 coins: 10*2 + 4 = 24, plus 25 if that
        // row had 3 left.
        int value = length * (length + 1) / 2 * (jokers + 1) + coinCount * bonusWeight;
        if (opponentGoals[goalIndex][1] == 0) {
            return value;
        }
        if (isCostly(goalIndex, false, length)) {
            value += 25;
        }
        if (stakeIndex == 1 && isCostly(goalIndex, true, length)) {
            value += 16;
        }
        return value;
    }

    private static int rowScore(int length, int jokers) {
        // 1+2+...+length times (jokers+1): 4 tiles with no joker score 10, and with one joker 20.
        return length * (2 + (length - 1)) / 2 * (jokers + 1);
    }

    private int scoreTile(Tile tile, int goalIndex) {
        // A missing path scores -1, so any real path beats it.
        if (tile == null) {
            return -1;
        }
        return scoreCandidate(tile.length, tile.jokerCount, tile.coinCount, goalIndex);
    }

    // Recursively finds the best-scoring path of the given colour starting at (i, j).
    private Tile buildBestPath(int i, int j, int color) {
        // visited marks only the cells on the current recursion path and is cleared on the way
        // back, so every simple path from (i, j) through matching colours or jokers is tried,
        // whatever the tile type. Each call returns a new pool node for (i, j) holding the best
        // path's total length, jokers and coins, linked to the best child. All these nodes stay
        // allocated until resetFlags.
        grid[i][j].visited = true;
        Tile[] paths = new Tile[4];
        if (i - 1 >= 0 && !grid[i - 1][j].visited && (color == grid[i - 1][j].color || grid[i - 1][j].type == 1)) {
            paths[0] = buildBestPath(i - 1, j, color);
        }
        if (j - 1 >= 0 && !grid[i][j - 1].visited && (color == grid[i][j - 1].color || grid[i][j - 1].type == 1)) {
            paths[1] = buildBestPath(i, j - 1, color);
        }
        if (i + 1 <= 9 && !grid[i + 1][j].visited && (color == grid[i + 1][j].color || grid[i + 1][j].type == 1)) {
            paths[2] = buildBestPath(i + 1, j, color);
        }
        if (j + 1 <= 9 && !grid[i][j + 1].visited && (color == grid[i][j + 1].color || grid[i][j + 1].type == 1)) {
            paths[3] = buildBestPath(i, j + 1, color);
        }
        int best = -1;
        int bestIndex = 0;
        int bestLength = -1;
        int bestJokers = -1;
        int bestCoins = -1;
        for (int dir = 0; dir < 4; dir++) {
            int value = scoreTile(paths[dir], indexOfRow(opponentGoals, color));
            if (paths[dir] != null && value > best) {
                bestIndex = dir;
                best = value;
                bestLength = paths[dir].length;
                bestJokers = paths[dir].jokerCount;
                bestCoins = paths[dir].coinCount;
            }
        }
        grid[i][j].visited = false;
        int coin = 0;
        if (grid[i][j].hasCoin) {
            coin = 1;
        }
        int joker = 0;
        if (grid[i][j].type == 1) {
            joker = 1;
        }
        if (best == -1) {
            return createTile(1, joker, coin, null, i, j);
        }
        return createTile(1 + bestLength, joker + bestJokers, coin + bestCoins, paths[bestIndex], i, j);
    }

    private Tile allocTile() {
        // Takes the first free pool entry; if none, the pool doubles, keeping the old entries, and
        // the first new one is used. Every field is reset, offsets to 255 (no offset) and position
        // to -1 (off the board).
        Tile tile = null;
        for (int i = 0; i < tilePool.length; i++) {
            if (tilePool[i].free) {
                tile = tilePool[i];
                break;
            }
        }
        if (tile == null) {
            int size = tilePool.length;
            Tile[] pool = new Tile[size * 2];
            for (int k = 0; k < size * 2; k++) {
                pool[k] = k < size ? tilePool[k] : new Tile();
            }
            tilePool = pool;
            tile = tilePool[size];
        }
        tile.free = false;
        tile.type = 0;
        tile.color = 0;
        tile.hasCoin = true;
        tile.next = null;
        tile.bonus = 0;
        tile.bonusTurns = 0;
        tile.offsetX = 255;
        tile.offsetY = 255;
        tile.y = -1;
        tile.x = -1;
        tile.dir = -1;
        tile.neighbors = 0;
        tile.coinCount = 0;
        tile.jokerCount = 0;
        tile.length = 0;
        tile.visited = false;
        tile.dirty = false;
        tile.sliding = false;
        tile.selected = false;
        tile.uncovered = false;
        tile.cracked = false;
        return tile;
    }

    private Tile createTile(int length, int jokers, int coinCount, Tile next, int x, int y) {
        // Pool tile used as a path search node: length, jokers and coins sum the path from (x, y)
        // onwards.
        Tile tile = allocTile();
        tile.length = length;
        tile.jokerCount = jokers;
        tile.coinCount = coinCount;
        tile.next = next;
        tile.x = x;
        tile.y = y;
        return tile;
    }

    private int measureRegion(int i, int j, int color) {
        // Flood fill from (i, j) through normal, joker and frozen tiles that match color or are
        // jokers, marking each selected and dirty. The returned count is the region size, since
        // selected stops any tile from being counted twice. The marks stay until the caller clears
        // them.
        grid[i][j].selected = true;
        grid[i][j].dirty = true;
        int[] sizes = new int[4];
        if (i - 1 >= 0 && grid[i - 1][j].type <= 2 && !grid[i - 1][j].selected
                && (color == grid[i - 1][j].color || grid[i - 1][j].type == 1)) {
            sizes[0] = measureRegion(i - 1, j, color);
        }
        if (j - 1 >= 0 && grid[i][j - 1].type <= 2 && !grid[i][j - 1].selected
                && (color == grid[i][j - 1].color || grid[i][j - 1].type == 1)) {
            sizes[1] = measureRegion(i, j - 1, color);
        }
        if (i + 1 <= 9 && grid[i + 1][j].type <= 2 && !grid[i + 1][j].selected
                && (color == grid[i + 1][j].color || grid[i + 1][j].type == 1)) {
            sizes[2] = measureRegion(i + 1, j, color);
        }
        if (j + 1 <= 9 && grid[i][j + 1].type <= 2 && !grid[i][j + 1].selected
                && (color == grid[i][j + 1].color || grid[i][j + 1].type == 1)) {
            sizes[3] = measureRegion(i, j + 1, color);
        }
        int size = 1;
        for (int dir = 0; dir < 4; dir++) {
            size += sizes[dir];
        }
        return size;
    }

    private void resetFlags(boolean deselect) {
        // Clears per-cell links, directions, crack marks and visit marks, plus the path scratch
        // counters in versus; deselect also drops selections. Every pool tile is freed, so no pool
        // tile may be held across this call.
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                grid[i][j].sliding = false;
                grid[i][j].next = null;
                grid[i][j].dir = 0;
                grid[i][j].cracked = false;
                if (gameMode == 1) {
                    grid[i][j].jokerCount = 0;
                    grid[i][j].length = 0;
                    grid[i][j].coinCount = 0;
                }
                grid[i][j].visited = false;
                if (deselect) {
                    grid[i][j].selected = false;
                }
            }
        }
        for (int k = 0; k < tilePool.length; k++) {
            clearTile(tilePool[k]);
        }
    }

    private void clearCounts() {
        // Zeroes the neighbour counts that findMatches recomputes.
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                grid[i][j].neighbors = 0;
            }
        }
    }

    private void drawTile(Graphics graphics, Tile tile) {
        // Draws a cell's background from symbolsImage: column 0 plain, 1 selected, 2 coin already
        // taken. Selection is not shown in state 10, where the opponent search uses selected as
        // scratch. Off-board tiles (x or y -1) and stones are skipped.
        int i = 0;
        if (tile.x != -1 && tile.y != -1) {
            graphics.setClip(tile.x * 13 + 7, tile.y * 13 + 45, 13, 13);
            if (tile.type < 6) {
                if (tile.selected && state != 10) {
                    i = 1;
                } else if (!tile.hasCoin) {
                    i = 2;
                }
                graphics.drawImage(BaseScreen.symbolsImage, tile.x * 13 + 7 - 13 * i, tile.y * 13 + 45, 20);
            }
            // uncovered is a one-shot request from upgradeTile and is consumed here.
            tile.uncovered = false;
        }
    }

    private void drawTileAt(Graphics graphics, Tile tile, boolean flag) {
        // Cleared tiles (type 5) draw nothing. The sprite column i and row j come from the type:
        // joker animation, special animation, arrow by direction and frame, stones, or for colours
        // column color%14 and row color/14, shifted 7 columns when frozen.
        if (tile.type != 5 && tile.x != -1 && tile.y != -1) {
            int i = 0;
            int j = 0;
            if (!tile.sliding) {
                drawTile(graphics, tile);
            }
            // While a swapped pair blinks off, only the background is drawn.
            if (state == 11 && !swapBlinkOn && (tile.x == cursorX && tile.y == cursorY || tile.x == markX && tile.y == markY)) {
                return;
            }
            if (state == 7 && !swapBlinkOn && (tile.x == cursorX && tile.y == cursorY || tile.x == markX && tile.y == markY)) {
                return;
            }
            switch (tile.type) {
                case 1:
                    i = jokerFrame;
                    j = 1;
                    break;

                case 3:
                    i = 6;
                    j = 2 + specialFrame;
                    break;

                case 4:
                    switch (arrowDir) {
                        case 4:
                            i = 14;
                            j = arrowFrame;
                            break;

                        case 8:
                            i = 14;
                            j = 4 + arrowFrame;
                            break;

                        case 16:
                            i = 9 + arrowFrame;
                            j = 0;
                            break;

                        case 32:
                            i = 5 + arrowFrame;
                            j = 0;
                            break;

                        default:
                            break;
                    }
                    break;

                case 6:
                    i = 4;
                    break;

                case 7:
                    i = 3;
                    break;

                default:
                    i = tile.color % 14;
                    j = tile.color / 14;
                    if (tile.type == 2) {
                        i += 7;
                    }
                    break;
            }
            int k = 0;
            int l = 0;
            // 255 means no slide offset.
            if (tile.offsetX != 255) {
                k = tile.offsetX;
            }
            if (tile.offsetY != 255) {
                l = tile.offsetY;
            }
            if (flag) {
                if (l != 255) {
                    graphics.setClip(tile.x * 13 + 7, tile.y * 13 + 45, 13, 13 - l);
                } else {
                    graphics.setClip(tile.x * 13 + 7, tile.y * 13 + 45, 13 - k, 13);
                }
            } else {
                graphics.setClip(tile.x * 13 + 7 + k, tile.y * 13 + 45 + l, 13, 13);
            }
            graphics.drawImage(BaseScreen.symbolsImage, tile.x * 13 + 7 + k - i * 13, tile.y * 13 + 45 + l - j * 13, 20);
            // Bonus overlay: when bonusBlinkOn, the image lands one cell outside the clip (column
            // and row -1), so nothing shows; otherwise it uses column 13, row bonus+1.
            if (gameMode == 0 && tile.bonus > 0 && state != 4) {
                graphics.setClip(tile.x * 13 + 7 + k, tile.y * 13 + 45 + l, 13, 13);
                int i1;
                int j1;
                if (bonusBlinkOn) {
                    i1 = -1;
                    j1 = -1;
                } else {
                    i1 = 13;
                    j1 = 2 + (tile.bonus - 1);
                }
                graphics.drawImage(BaseScreen.symbolsImage, tile.x * 13 + 7 + k - i1 * 13, tile.y * 13 + 45 + l - j1 * 13, 20);
            }
            tile.dirty = false;
        }
    }

    // Draws the chain outline, the swap mark, the cursor and, in versus, the chain value.
    private void drawChainOverlay(Graphics graphics) {
        if (isPaused()) {
            return;
        }
        graphics.setColor(16711680);
        // Outlines the chain. Each tile draws its four edges except the side joined to the
        // previous tile, remembered in j, and the side towards the next, its dir. aflag indexes
        // are 0 left, 1 top, 2 right, 3 bottom.
        if (selecting || state == 9) {
            Tile tile = chainHead;
            int j = 0;
            // The replay in state 9 does not keep jokerCount, so it is recounted here for the
            // label.
            if (state == 9) {
                jokerCount = 0;
            }
            for (; tile != null; tile = tile.next) {
                tile.dirty = true;
                if (state == 9 && tile.type == 1) {
                    jokerCount++;
                }
                boolean[] aflag = new boolean[4];
                if (tile != chainHead) {
                    switch (j) {
                        case 4:
                            aflag[2] = true;
                            break;

                        case 8:
                            aflag[0] = true;
                            break;

                        case 16:
                            aflag[3] = true;
                            break;

                        case 32:
                            aflag[1] = true;
                            break;

                        default:
                            break;
                    }
                }
                if (tile.next != null) {
                    switch (tile.dir) {
                        case 4:
                            aflag[0] = true;
                            j = 4;
                            break;

                        case 8:
                            aflag[2] = true;
                            j = 8;
                            break;

                        case 16:
                            aflag[1] = true;
                            j = 16;
                            break;

                        case 32:
                            aflag[3] = true;
                            j = 32;
                            break;

                        default:
                            break;
                    }
                }
                graphics.setColor(16776960);
                if (tile.x >= 0 && tile.y >= 0) {
                    for (int i = 0; i < 4; i++) {
                        if (!aflag[i]) {
                            int k = tile.x * 13 + 7;
                            int l = tile.y * 13 + 45;
                            switch (i) {
                                case 0:
                                    graphics.drawLine(k, l, k, l + 13 - 1);
                                    break;

                                case 1:
                                    graphics.drawLine(k, l, k + 13 - 1, l);
                                    break;

                                case 2:
                                    graphics.drawLine(k + 13 - 1, l, k + 13 - 1, l + 13 - 1);
                                    break;

                                case 3:
                                    graphics.drawLine(k, l + 13 - 1, k + 13 - 1, l + 13 - 1);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // Swap mode draws the mark box in green, and the cursor keeps that colour; otherwise the
        // cursor is red, or blue on the opponent's turn.
        if (swapping) {
            graphics.setColor(65280);
            if (markX != -1 && markY != -1) {
                int markLeft = markX * 13 + 7;
                int markTop = markY * 13 + 45;
                graphics.drawRect(markLeft, markTop, 12, 12);
                graphics.drawRect(markLeft - 1, markTop - 1, 14, 14);
            }
        } else {
            graphics.setColor(gameMode == 1 && !playerTurn ? 255 : 16711680);
        }
        int cursorLeft = cursorX * 13 + 7;
        int cursorTop = cursorY * 13 + 45;
        graphics.drawRect(cursorLeft, cursorTop, 12, 12);
        graphics.drawRect(cursorLeft - 1, cursorTop - 1, 14, 14);
        // Versus shows the chain's rowScore in a box right of and above the cursor once the chain
        // has three tiles; flagHints and update redraw what the box covers.
        if (gameMode == 1 && (selecting || state == 9 && step > 2) && chainLength > 2) {
            graphics.setColor(0);
            int labelX = (cursorX + 1) * 13 + 7;
            int labelY = (cursorY - 1) * 13 + 45;
            graphics.fillRect(labelX, labelY, 19, 11);
            ScreenRenderer.selectFont((byte) 1);
            ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(rowScore(chainLength, jokerCount)), labelX + 9, labelY + 3, 17);
        }
    }

    protected final void paint(Graphics graphics) {
        // Redraws the parts flagged in repaintFlags, then the state's content, soft keys, title
        // and any message box, and finally clears repaintFlags.
        graphics.setClip(0, 0, 176, 208);
        if (repaintFlags > 0) {
            if ((repaintFlags & 0x4000) == 16384) {
                ScreenRenderer.drawScreenFrame(graphics, 2);
            }
            if ((repaintFlags & 0x2000) == 8192) {
                ScreenRenderer.drawScreenFrame(graphics, 0);
            }
            if ((repaintFlags & 0x80) == 128) {
                graphics.setClip(138, 127, 35, 57);
                graphics.drawImage(BaseScreen.frameImage, 2, 127, 20);
            }
            if ((repaintFlags & 2) == 2) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(1251874);
                // Bit 2 clears the strip above the board and also requests the border.
                graphics.fillRect(4, 32, 136, 13);
                repaintFlags |= 1;
            }
            if ((repaintFlags & 1) == 1) {
                graphics.setClip(4, 45, 3, 130);
                graphics.drawImage(BaseScreen.frameImage, -183, 45, 20);
                graphics.setClip(137, 45, 3, 130);
                graphics.drawImage(BaseScreen.frameImage, -53, 45, 20);
                graphics.setClip(4, 42, 136, 3);
                graphics.drawImage(BaseScreen.frameImage, 4, -99, 20);
                graphics.setClip(4, 175, 136, 3);
                graphics.drawImage(BaseScreen.frameImage, 4, 31, 20);
            }
            if ((repaintFlags & 4) == 4) {
                graphics.setColor(1251874);
                graphics.setClip(140, 32, 32, 76);
                graphics.fillRect(140, 32, 32, 76);
                // Redrawing a goal panel also redraws the versus turn markers that sit on it.
                repaintFlags |= 0x8000;
                graphics.setClip(141, 32, 31, 76);
                ScreenRenderer.drawPanel(graphics, 141, 35, 31, 72, 1);
                ScreenRenderer.drawItemGrid(graphics, 141, 35, goals, 16);
            }
            if ((repaintFlags & 8) == 8 && gameMode == 1) {
                graphics.setColor(1251874);
                graphics.setClip(140, 108, 32, 76);
                graphics.fillRect(140, 108, 32, 76);
                repaintFlags |= 0x8000;
                ScreenRenderer.drawPanel(graphics, 141, 109, 31, 72, 2);
                ScreenRenderer.drawItemGrid(graphics, 141, 109, opponentGoals, 32);
            }
            if ((repaintFlags & 0x10) == 16) {
                graphics.setClip(64, 1, 48, 28);
                graphics.drawImage(BaseScreen.frameImage, 64, -73, 20);
                ScreenRenderer.selectFont((byte) 6);
                ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(coins), 88, 5, 17);
                drawCoinIcons(graphics);
            }
            if ((repaintFlags & 0x20) == 32) {
                graphics.setClip(64, 1, 24, 28);
                graphics.drawImage(BaseScreen.frameImage, 16, -73, 20);
                ScreenRenderer.selectFont((byte) 5);
                ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(playerCoins), 76, 5, 17);
                drawCoinIcons(graphics);
            }
            if ((repaintFlags & 0x40) == 64) {
                graphics.setClip(88, 1, 24, 28);
                graphics.drawImage(BaseScreen.frameImage, 16, -73, 20);
                ScreenRenderer.selectFont((byte) 5);
                ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(opponentCoins), 99, 5, 17);
                drawCoinIcons(graphics);
            }
            if ((repaintFlags & 0x800) == 2048) {
                ScreenRenderer.selectFont((byte) 1);
                graphics.setClip(5, 12, 56, 15);
                graphics.drawImage(BaseScreen.frameImage, 5, -90, 20);
                ScreenRenderer.drawText(graphics, ScreenRenderer.langLines[142], 32, 5, 17);
                ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(gameMode == 1 ? playerPoints : score), 32, 17, 17);
            }
            if ((repaintFlags & 0x1000) == 4096) {
                ScreenRenderer.selectFont((byte) 1);
                graphics.setClip(115, 12, 56, 15);
                graphics.drawImage(BaseScreen.frameImage, 115, -90, 20);
                if (gameMode == 1) {
                    ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(opponentPoints), 142, 17, 17);
                    ScreenRenderer.drawText(graphics, ScreenRenderer.langLines[142], 142, 5, 17);
                } else {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(118, 15, barWidth, 10);
                    // Fill bar: blue while above a sixth of maxFill; below that, red and drawn
                    // only on blink-on frames. Fill 30 gives 15 of 50 pixels.
                    int width = barWidth * fill / maxFill;
                    if (fill >= maxFill) {
                        width = barWidth;
                    }
                    if (fill > maxFill / 6) {
                        graphics.setColor(255);
                        graphics.fillRect(118, 15, width, 10);
                    } else if (blinkOn) {
                        graphics.setColor(16711680);
                        graphics.fillRect(118, 15, width, 10);
                    }
                    ScreenRenderer.drawText(graphics, ScreenRenderer.langLines[154], 142, 5, 17);
                }
            }
            if ((repaintFlags & 0x8000) == 32768 && gameMode == 1) {
                if (playerTurn) {
                    graphics.setClip(162, 95, 8, 8);
                    graphics.drawImage(BaseScreen.frameImage, -17, 87, 20);
                    graphics.setClip(162, 113, 8, 8);
                    graphics.drawImage(BaseScreen.frameImage, -17, 113, 20);
                } else {
                    graphics.setClip(162, 95, 8, 8);
                    graphics.drawImage(BaseScreen.frameImage, -17, 95, 20);
                    graphics.setClip(162, 113, 8, 8);
                    graphics.drawImage(BaseScreen.frameImage, -17, 105, 20);
                }
            }
            if ((repaintFlags & 0x100) == 256) {
                ScreenRenderer.drawBorders(graphics, false, true);
            }
        }
        switch (state) {
            case 0:
                // During the reveal every cell's background is redrawn on step 0, and dirty cells
                // get their symbol.
                for (int k1 = 0; k1 < 10; k1++) {
                    for (int k2 = 0; k2 < 10; k2++) {
                        if (step == 0) {
                            drawTile(graphics, grid[k1][k2]);
                        }
                        if (grid[k1][k2].dirty) {
                            drawTileAt(graphics, grid[k1][k2], false);
                        }
                    }
                }
                break;

            case 1:
            case 3:
            case 4:
            case 8:
            case 13:
                for (int l1 = 0; l1 < 10; l1++) {
                    for (int l2 = 0; l2 < 10; l2++) {
                        // Jokers, specials and arrows animate, so they are drawn every frame even
                        // when not dirty.
                        if (grid[l1][l2].dirty || grid[l1][l2].type == 1 || grid[l1][l2].type == 3 || grid[l1][l2].type == 4) {
                            drawTileAt(graphics, grid[l1][l2], false);
                        }
                    }
                }
                graphics.setClip(0, 0, 176, 208);
                if (state == 1) {
                    drawChainOverlay(graphics);
                }
                break;

            case 2:
            case 5:
                // Slide states draw backgrounds along the chain, then symbols. The cell where the
                // chain enters (markX, markY) or the arrow slide head is skipped while moving.
                for (Tile tile = chainHead; tile != null; tile = tile.next) {
                    drawTile(graphics, tile);
                }
                for (int i2 = 0; i2 < 10; i2++) {
                    for (int i3 = 0; i3 < 10; i3++) {
                        if (grid[i2][i3].dirty && grid[i2][i3].uncovered) {
                            drawTile(graphics, grid[i2][i3]);
                        }
                        if ((state != 2 || i2 != markX || i3 != markY || !moving) && (state != 5 || i2 != arrowEndX || i3 != arrowEndY || !moving)
                                && (grid[i2][i3].dirty || grid[i2][i3].type == 1 || grid[i2][i3].type == 3 || grid[i2][i3].type == 4)) {
                            drawTileAt(graphics, grid[i2][i3], false);
                        }
                    }
                }
                break;

            case 6:
                for (Tile tile1 = chainHead; tile1 != null; tile1 = tile1.next) {
                    drawTile(graphics, tile1);
                }
                for (int j2 = 0; j2 < 10; j2++) {
                    for (int j3 = 0; j3 < 10; j3++) {
                        if (grid[j2][j3].dirty || grid[j2][j3].type == 1 || grid[j2][j3].type == 3 || grid[j2][j3].type == 4) {
                            drawTileAt(graphics, grid[j2][j3], false);
                        }
                    }
                }
                break;

            case 7:
                for (int k2 = 0; k2 < 10; k2++) {
                    for (int k3 = 0; k3 < 10; k3++) {
                        if (grid[k2][k3].dirty || grid[k2][k3].type == 1 || grid[k2][k3].type == 3 || grid[k2][k3].type == 4) {
                            drawTileAt(graphics, grid[k2][k3], false);
                        }
                    }
                }
                break;

            case 9:
            case 10:
            case 11:
            case 12:
                for (int l2 = 0; l2 < 10; l2++) {
                    for (int l3 = 0; l3 < 10; l3++) {
                        if (grid[l2][l3].dirty || grid[l2][l3].type == 1 || grid[l2][l3].type == 3 || grid[l2][l3].type == 4) {
                            drawTileAt(graphics, grid[l2][l3], false);
                        }
                    }
                }
                graphics.setClip(0, 0, 176, 208);
                drawChainOverlay(graphics);
                break;

            case 14:
            case 16:
            case 17:
            case 19:
            case 24:
                ScreenRenderer.selectFont((byte) 5);
                if (itemLabels != null) {
                    ScreenRenderer.drawLines(graphics, itemLabels, 70, 110, 3, 0);
                }
                break;

            case 15:
                if (resultType == 0) {
                    ScreenRenderer.selectFont((byte) 1);
                    ScreenRenderer.drawText(graphics, ScreenRenderer.langLines[62], 70, 50, 17);
                    ScreenRenderer.drawText(graphics, ScreenRenderer.langLines[63], 70, 60, 17);
                    for (int row = 0; row < 4; row++) {
                        ScreenRenderer.drawText(graphics, ScreenRenderer.langLines[64 + row], 15, 75 + row * 10, 20);
                        ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(stats[row]), 130, 75 + row * 10, 24);
                    }
                    int y = 75 + 4 * ScreenRenderer.lineHeight + (ScreenRenderer.lineHeight >> 1);
                    byte[][] lines;
                    if (newRank <= oldRank) {
                        int top = ScreenRenderer.scoreThresholds[ScreenRenderer.scoreThresholds.length - 1] * 100;
                        int headline = prevScore < top && score >= top ? 70 : 68;
                        mainText = ScreenRenderer.joinWithSeparator(ScreenRenderer.langLines[headline], ScreenRenderer.langLines[GameData.rank + 71], true);
                        lines = ScreenRenderer.wrapLines(mainText, 117, (byte) 2);
                        ScreenRenderer.drawLines(graphics, lines, 70, y, 17, 0);
                        if (oldRank < 24) {
                            lines = ScreenRenderer.wrapLines(ScreenRenderer.joinWithSeparator(ScreenRenderer.langLines[69], ScreenRenderer.encodeNumber(ScreenRenderer.scoreThresholds[GameData.rank + 1] * 100), true), 140, (byte) 2);
                        }
                        y += 20;
                    } else {
                        lines = ScreenRenderer.wrapLines(ScreenRenderer.joinWithSeparator(ScreenRenderer.langLines[70], ScreenRenderer.langLines[GameData.rank + 71], true), 140, (byte) 2);
                    }
                    if (oldRank < 24) {
                        ScreenRenderer.drawLines(graphics, lines, 70, y, 17, 0);
                    }
                    break;
                }
                ScreenRenderer.selectFont((byte) 5);
                if (itemLabels != null) {
                    ScreenRenderer.drawLines(graphics, itemLabels, 70, 110, 3, 0);
                }
                break;

            case 18: {
                ScreenRenderer.selectFont((byte) 5);
                byte[][] lines = ScreenRenderer.wrapLines(ScreenRenderer.langLines[106], 140, (byte) 5);
                ScreenRenderer.drawLines(graphics, lines, 88, 104, 3, 0);
                // Finds the y of the first empty wrapped line, where the two stake rows are drawn;
                // the highlight bar moves 14 pixels per stakeIndex.
                int y = 104 - (ScreenRenderer.lineHeight * (lines.length / 2) + 3);
                for (int i = 0; i < lines.length - 1 && lines[i].length != 0; i++) {
                    y += ScreenRenderer.lineHeight + 2;
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(1251874);
                graphics.fillRect(47, y - 3 - 1, 82, 36);
                graphics.setColor(14595658);
                graphics.fillRect(47, y + stakeIndex * 14 + 2 - 3 - 1, 82, 16);
                graphics.setColor(7887404);
                graphics.fillRect(48, y + stakeIndex * 14 + 2 - 3, 80, 14);
                for (int i = 0; i < stakes.length; i++) {
                    ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(stakes[i]), 88, y + i * 14 + 2, 17);
                }
                break;
            }

            case 20: {
                ScreenRenderer.selectFont((byte) 6);
                int k = 50 - ScreenRenderer.lineHeight;
                ScreenRenderer.drawScreenFrame(graphics, 0);
                ScreenRenderer.drawText(graphics, ScreenRenderer.langLines[107], 104, k, 17);
                ScreenRenderer.selectFont((byte) 4);
                ScreenRenderer.drawText(graphics, ScreenRenderer.langLines[108], 144, k, 17);
                ScreenRenderer.selectFont((byte) 5);
                // Four result rows: chain points, 50 per finished goal row, 2 per coin bonus, and
                // their total. Row 2's label may wrap, so its values sit one line lower and row 3
                // is pushed down one line.
                for (int row = 0; row < 4; row++) {
                    int y = 50 + row * ScreenRenderer.lineHeight;
                    if (row > 2) {
                        y += ScreenRenderer.lineHeight;
                    }
                    if (row == 2) {
                        ScreenRenderer.drawLines(graphics, ScreenRenderer.wrapLines(ScreenRenderer.langLines[111 + row], 150, (byte) 5), 15, y, 20, 0);
                    } else {
                        ScreenRenderer.drawText(graphics, ScreenRenderer.langLines[111 + row], 15, y, 20);
                    }
                    switch (row) {
                        case 0:
                            ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(playerPoints), 100, y, 20);
                            ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(opponentPoints), 140, y, 20);
                            break;

                        case 1:
                            ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(countCompleted(true) * 50), 100, y, 20);
                            ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(countCompleted(false) * 50), 140, y, 20);
                            break;

                        case 2:
                            ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(playerBonus * 2), 100, y + ScreenRenderer.lineHeight, 20);
                            ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(opponentBonus * 2), 140, y + ScreenRenderer.lineHeight, 20);
                            break;

                        case 3:
                            ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(playerPoints + countCompleted(true) * 50 + playerBonus * 2), 100, y, 20);
                            ScreenRenderer.drawText(graphics, ScreenRenderer.encodeNumber(opponentPoints + countCompleted(false) * 50 + opponentBonus * 2), 140, y, 20);
                            break;

                        default:
                            break;
                    }
                    ScreenRenderer.selectFont((byte) 5);
                    if (itemLabels != null) {
                        ScreenRenderer.drawLines(graphics, itemLabels, 88, 149, 3, 0);
                    }
                }
                break;
            }

            case 21:
                drawOverlay(graphics);
                break;

            case 22:
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(1251874);
                graphics.fillRect(7, 45, 130, 130);
                ScreenRenderer.drawOptionMenu(graphics, optionIndex, 13, false);
                break;

            case 23:
                ScreenRenderer.drawMenuScreen(graphics, scrollOffset);
                break;

            default:
                break;
        }
        if ((repaintFlags & 0x200) == 512) {
            drawSoftKeys(graphics);
        }
        graphics.setClip(0, 0, 176, 208);
        if (title != null) {
            ScreenRenderer.drawText(graphics, title, 88, 7, 17);
        }
        // The message box covers the board; resetMessage(true) repaints the cells when it closes.
        if (popupLines != null) {
            graphics.setColor(7554061);
            graphics.fillRoundRect(9, 49, 127, 112, 10, 10);
            graphics.setColor(16578768);
            graphics.fillRoundRect(10, 50, 125, 110, 10, 10);
            graphics.setClip(107, 160, 15, 8);
            graphics.drawImage(BaseScreen.frameImage, -57, 70, 20);
            ScreenRenderer.selectFont((byte) 0);
            ScreenRenderer.drawLines(graphics, popupLines, 72, 50 + ScreenRenderer.lineHeight, 17, 0);
            if (popupIcon != -1) {
                ScreenRenderer.drawTile(graphics, popupIcon, 66, 72);
            }
        }
        // Every flagged part has been drawn, so the flags reset.
        repaintFlags = 0;
    }

    public final void setPaused(boolean paused) {
        // Pausing drops any open message (its hint stays recorded) and opens the pause menu at its
        // first entry; unpausing only clears the title and refreshes the soft keys.
        super.setPaused(paused);
        title = null;
        refreshCommands();
        if (paused) {
            if (popupLines != null) {
                resetMessage(false);
            }
            menuIndex = 0;
            setScreenState(21);
        }
    }

    protected final void drawOverlay(Graphics graphics) {
        // Pause menu: a highlight bar behind entry menuIndex, entries spaced lineHeight+2 apart,
        // and arrows when more entries lie above or below.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(1251874);
        graphics.fillRect(7, 45, 130, 130);
        ScreenRenderer.selectFont((byte) 5);
        graphics.setColor(14595658);
        graphics.fillRect(19, 84 + menuIndex * (ScreenRenderer.lineHeight + 2) - 1, 105, ScreenRenderer.lineHeight + 2);
        graphics.setColor(7887404);
        graphics.fillRect(20, 84 + menuIndex * (ScreenRenderer.lineHeight + 2), 103, ScreenRenderer.lineHeight);
        ScreenRenderer.drawText(graphics, ScreenRenderer.langLines[9], 24, 53, 20);
        for (int i = 0; i < menuIcons.length; i++) {
            ScreenRenderer.drawText(graphics, ScreenRenderer.langLines[menuIcons[i]], 24, 87 + i * (ScreenRenderer.lineHeight + 2), 20);
            if (menuIndex > 0) {
                ScreenRenderer.drawArrow(graphics, 72, 71, false);
            }
            if (menuIndex < menuIcons.length - 1) {
                ScreenRenderer.drawArrow(graphics, 72, 162, true);
            }
        }
    }

    private int randomColor(int previous) {
        // A random value from -(range-1) to range-1 is shifted by 10 when previous is given, made
        // absolute and divided by 10 to index a goal row; an index past the last row falls back to
        // previous. With range 50, previous 2 and five rows, a draw of 45 gives 55, index 5, so
        // row 2 is used. From level 21 single play uses range 60.
        int range = 50;
        if (GameData.level >= 21 && gameMode == 0) {
            range = 60;
        }
        int index;
        if ((index = Math.abs(random.nextInt() % range + (previous > -1 ? 10 : 0)) / 10) > goals.length - 1) {
            index = previous;
        }
        return goals[index][0];
    }

    private boolean fillAndCheckMoves() {
        // Turns leftover specials back to normal and recolours every normal and stone cell. In
        // single play it then puts specialCount specials on distinct random normal cells. Returns
        // true when the board has no move, so callers repeat.
        for (int i1 = 0; i1 < 10; i1++) {
            for (int i2 = 0; i2 < 10; i2++) {
                if (grid[i1][i2].type == 3) {
                    grid[i1][i2].type = 0;
                }
                grid[i1][i2].neighbors = 0;
            }
        }
        for (int i1 = 0; i1 < 10; i1++) {
            for (int i2 = 0; i2 < 10; i2++) {
                if (grid[i1][i2].type == 0 || grid[i1][i2].type >= 6) {
                    grid[i1][i2].color = randomColor(-1);
                }
            }
        }
        if (gameMode == 0) {
            for (int placed = 0; placed < specialCount; placed++) {
                int x;
                int y;
                do {
                    int cell = Math.abs(random.nextInt() % 100);
                    x = cell / 10;
                    y = cell % 10;
                } while (grid[x][y].type != 0);
                grid[x][y].type = 3;
            }
        }
        return findMatches();
    }

    private boolean fillBoard() {
        return fillAndCheckMoves();
    }

    private boolean shuffleBoard() {
        // One pass over cells in order cell = x*10+y, swapping each with a random later cell
        // (offset 1 to 99-cell) when both hold normal, joker or special tiles. Cell 97 can pick 98
        // or 99; the pass stops at 98, where only one later cell is left. Returns true while the
        // board has no move.
        shuffle:
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                int cell = y + x * 10;
                if (100 - cell - 1 < 2) {
                    break shuffle;
                }
                int offset = Math.abs(random.nextInt()) % (100 - cell - 1) + 1;
                int otherX = (cell + offset) / 10;
                int otherY = (cell + offset) % 10;
                if (grid[x][y].type < 4 && grid[x][y].type != 2 && grid[otherX][otherY].type < 4 && grid[otherX][otherY].type != 2) {
                    swapTiles(grid[x][y], grid[otherX][otherY]);
                }
            }
        }
        return findMatches();
    }

    // Collects tiles that start a chain of three or more; returns true when there is none.
    private boolean findMatches() {
        // A plain or frozen tile counts itself plus each orthogonal neighbour of type 2 or less
        // that shares its colour or is a joker; three or more means a chain can start there. A
        // joker tries each neighbour colour with measureRegion and, on finding a region of three,
        // takes that colour. Other types never qualify.
        clearCounts();
        if (hintTiles == null) {
            hintTiles = new Vector<>();
        } else {
            hintTiles.removeAllElements();
        }
        for (int i1 = 0; i1 < 10; i1++) {
            for (int i2 = 0; i2 < 10; i2++) {
                Tile tile = grid[i1][i2];
                if (tile.type != 0 && tile.type != 2) {
                    if (tile.type == 1) {
                        int[] colors = new int[4];
                        if (i1 - 1 >= 0 && (grid[i1 - 1][i2].type == 0 || grid[i1 - 1][i2].type == 2)) {
                            colors[0] = grid[i1 - 1][i2].color;
                        }
                        if (i1 + 1 <= 9 && (grid[i1 + 1][i2].type == 0 || grid[i1 + 1][i2].type == 2)) {
                            colors[1] = grid[i1 + 1][i2].color;
                        }
                        if (i2 - 1 >= 0 && (grid[i1][i2 - 1].type == 0 || grid[i1][i2 - 1].type == 2)) {
                            colors[2] = grid[i1][i2 - 1].color;
                        }
                        if (i2 + 1 <= 9 && (grid[i1][i2 + 1].type == 0 || grid[i1][i2 + 1].type == 2)) {
                            colors[3] = grid[i1][i2 + 1].color;
                        }
                        for (int i3 = 0; i3 < colors.length; i3++) {
                            // A slot holding 0 is treated as having no neighbour colour.
                            if (colors[i3] != 0) {
                                clearTemp(false);
                                int size;
                                if ((size = measureRegion(tile.x, tile.y, colors[i3])) >= 3) {
                                    tile.color = colors[i3];
                                    tile.neighbors = size;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    tile.neighbors = 1;
                    if (i1 - 1 >= 0 && grid[i1 - 1][i2].type <= 2 && (grid[i1 - 1][i2].color == tile.color || grid[i1 - 1][i2].type == 1)) {
                        tile.neighbors++;
                    }
                    if (i1 + 1 <= 9 && grid[i1 + 1][i2].type <= 2 && (grid[i1 + 1][i2].color == tile.color || grid[i1 + 1][i2].type == 1)) {
                        tile.neighbors++;
                    }
                    if (i2 - 1 >= 0 && grid[i1][i2 - 1].type <= 2 && (grid[i1][i2 - 1].color == tile.color || grid[i1][i2 - 1].type == 1)) {
                        tile.neighbors++;
                    }
                    if (i2 + 1 <= 9 && grid[i1][i2 + 1].type <= 2 && (grid[i1][i2 + 1].color == tile.color || grid[i1][i2 + 1].type == 1)) {
                        tile.neighbors++;
                    }
                }
                if (tile.neighbors >= 3) {
                    hintTiles.addElement(grid[i1][i2]);
                }
            }
        }
        // Drops the selected marks that measureRegion left.
        clearTemp(false);
        return hintTiles.size() < 1;
    }

    private void clearTemp(boolean redraw) {
        // Deselects selected cells and sets their dirty flag to redraw, so with false a pending
        // redraw of those cells is dropped as well.
        for (int i1 = 0; i1 < 10; i1++) {
            for (int i2 = 0; i2 < 10; i2++) {
                if (grid[i1][i2].selected) {
                    grid[i1][i2].selected = false;
                    grid[i1][i2].dirty = redraw;
                }
            }
        }
    }

    private void clearSelection(boolean redraw) {
        clearTemp(redraw);
    }
}
