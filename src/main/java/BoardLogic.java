import javax.microedition.lcdui.Graphics;

// The in-game part of the program: the state-4 dispatchers and the play input, the career flow
// between levels, the board rules (refill, tweens, cursor) and the drawing of the board, the
// pieces and the HUD. It keeps no state of its own; everything lives in GameCanvas.
public final class BoardLogic {

    // Key masks of GameCanvas.keysDown: arrow keys or 2/8/4/6, fire or 5.
    private static final int KEYS_UP = 1024 | 4;
    private static final int KEYS_DOWN = 2048 | 256;
    private static final int KEYS_LEFT = 4096 | 16;
    private static final int KEYS_RIGHT = 8192 | 64;
    private static final int KEYS_SELECT = 16384 | 32;

    // Height of the HUD strip above the board.
    private static final int HUD_HEIGHT = 21;

    // ---------------------------------------------------------------------------------------
    // State machine
    // ---------------------------------------------------------------------------------------

    /**
     * State-4 painter. Sub-states with a screen of their own go to its painter; every other
     * sub-state shows the board.
     */
    public static void paintGame(Graphics g) {
        switch (GameCanvas.gameSubState) {
            case 8:
                GameLogic.drawScoreboard(g);
                break;
            case 21:
                ScreenRenderer.drawAwardScreen(g);
                break;
            case 22:
                Screens.drawKeyFoundScreen(g);
                break;
            case 23:
                Screens.drawScoreScreen(g);
                break;
            case 35:
                GameLogic.drawMemoryBoard(g);
                break;
            case 36:
                GameLogic.drawResultScreen(g);
                break;
            case 45:
                GameLogic.drawLevelIntro(g);
                break;
            case 46:
                GameLogic.drawLevelEndBanner(g);
                break;
            default:
                if (GameCanvas.gameType == 5) {
                    GameLogic.drawMemoryBoard(g);
                    break;
                }
                if (GameCanvas.redrawBuffer != 0) {
                    GameCanvas.redrawBuffer = 0;
                    drawStatusPanel(GameCanvas.hudFont);
                } else {
                    drawHud(GameCanvas.hudFont);
                    renderBoard();
                }
                g.drawImage(GameCanvas.bufferImage, 0, 0, 0);
                // The cursor is drawn by paintSprites while the player has the move.
                GameCanvas.cellSelected = GameCanvas.gameSubState == 0 || GameCanvas.gameSubState == 1;
                GameLogic.paintSprites(g);
                Screens.drawSpriteList(true);
                if (GameCanvas.tutorialActive && (GameCanvas.gameSubState == 0 || GameCanvas.gameSubState == 1)) {
                    ScreenRenderer.drawTutorial(g);
                }
                break;
        }
    }

    /**
     * State-4 updater. While the pause overlay is up it only waits for a key.
     */
    public static void updateGame() {
        // Tutorial and challenge levels never wait on the pause overlay.
        if (GameCanvas.showPause && !GameCanvas.tutorialActive && !GameCanvas.challengeMode) {
            if (GameCanvas.keysDown != 0) {
                GameCanvas.showPause = false;
                // Any key clears the overlay; the screen, the buffer and every cell are then
                // redrawn.
                GameCanvas.redrawBuffer = -1;
                GameCanvas.redrawScreen = -1;
                markAllCellsForRedraw();
            }
            return;
        }
        // The time-bomb wait that resolveMatches holds on.
        if (GameCanvas.bonusTimer > 0) {
            GameCanvas.bonusTimer--;
        }
        // The HUD score rolls up to the real score.
        if (GameCanvas.displayScore != GameCanvas.totalScore) {
            // The gap shrinks by a quarter each tick and snaps once it is under 4. Rolling from 0
            // to 100 shows 25, 43, 57, 67 and so on. Integer division truncates toward zero, so a
            // falling score rolls down the same way.
            int step = (GameCanvas.totalScore - GameCanvas.displayScore) / 4;
            if (step == 0) {
                GameCanvas.displayScore = GameCanvas.totalScore;
            } else {
                GameCanvas.displayScore += step;
            }
        }
        switch (GameCanvas.gameSubState) {
            case 0:
            case 1:
                updatePlay();
                break;
            case 3:
                GameLogic.resolveMatches();
                break;
            case 4:
                // After the refill fall ends there are three outcomes: new lines cascade, no move
                // is left (game type 2 regenerates the board, others end the game), or play goes
                // on.
                if (!updateTileTweens(2)) {
                    if (collectLines()) {
                        // Lines made by the refill: a cascade.
                        GameCanvas.cascadeTimer = 3;
                        GameCanvas.subStateTimer = 0;
                        setSubState(3);
                    } else if (findMove() < 0) {
                        GameCanvas.subStateTimer = 0;
                        setSubState(GameCanvas.gameType == 2 ? 17 : 7);
                    } else {
                        GameCanvas.idleTimer = 0;
                        setSubState(0);
                    }
                }
                break;
            case 6:
                GameCanvas.levelWon = GameCanvas.levelComplete;
                GameLogic.updateLevelEnd();
                break;
            case 7:
                GameLogic.updateGameOver();
                break;
            case 8:
            case 36:
                GameLogic.updateResults();
                break;
            case 17:
                GameLogic.generateBoard();
                markAllCellsForRedraw();
                GameCanvas.subStateTimer = 0;
                setSubState(0);
                break;
            case 19:
                // The first tick of sub-state 19, before the drop-in starts.
                if (GameCanvas.subStateTimer == 0) {
                    startOfLevel();
                }
                GameLogic.updateBoardDropIn();
                break;
            case 21:
                ScreenRenderer.updateAwardScreen();
                break;
            case 22:
                Screens.updateKeyFoundScreen();
                break;
            case 23:
                Screens.updateHighScores();
                break;
            case 35:
                GameLogic.updateMemoryGame();
                break;
            case 45:
                GameLogic.updateLevelIntro();
                break;
            case 46:
                GameLogic.updateLevelEndBanner();
                break;
            default:
                break;
        }
        GameLogic.removeDeadSprites();
    }

    // Sub-states 0 (cursor) and 1 (a gem is selected): the player's move.
    private static void updatePlay() {
        if (GameLogic.isDialogOpen()) {
            return;
        }
        // drawTutorial sets the phase to 0 when the tutorial is skipped.
        if (GameCanvas.tutorialActive && GameCanvas.tutorialStep == 0) {
            GameCanvas.tutorialActive = false;
        }
        // While a swap is in motion the tick only runs it; no key is read.
        if (GameCanvas.swapDirection >= 0) {
            updateSwap();
            return;
        }
        if ((GameCanvas.keysDown & 65536) != 0) {
            pauseGame();
            return;
        }
        // A queued tip is shown before the clock ticks, so time does not run out while a tip is
        // up.
        if (GameCanvas.tipCount > 0) {
            GameLogic.showNextTip();
            return;
        }
        if (GameCanvas.clockRunning && !GameCanvas.levelComplete) {
            GameCanvas.gameTimer++;
            // One second of play is ticksPerSecond ticks.
            if (GameCanvas.gameTimer >= GameCanvas.ticksPerSecond) {
                GameCanvas.gameTimer = 0;
                GameCanvas.playTime++;
                GameCanvas.timeLeft--;
                GameCanvas.elapsedTime = (byte) (GameCanvas.timeMax - GameCanvas.timeLeft);
                if (GameCanvas.timeLeft <= 0) {
                    GameCanvas.timeLeft = 0;
                    GameCanvas.subStateTimer = 0;
                    setSubState(7);
                    return;
                }
            }
        }
        moveCursor();
        if (GameCanvas.keysDown != 0) {
            GameCanvas.idleTimer = 0;
            GameCanvas.hintVisible = false;
        } else if (++GameCanvas.idleTimer >= GameCanvas.hintDelay && GameCanvas.hintEnabled && !GameCanvas.hintVisible) {
            GameCanvas.idleTimer = 0;
            int move = findMove();
            if (move >= 0) {
                // Decodes findMove's cell * 64 + neighbour; cells are below 64, so each fits six
                // bits. For cell 10 and neighbour 18 the move is 658, and 658 >> 6 = 10, 658 & 63
                // = 18.
                GameCanvas.hintFrom = move >> 6;
                GameCanvas.hintTo = move & 63;
                GameCanvas.hintTimer = 0;
                GameCanvas.hintVisible = true;
            }
        }
        if (GameCanvas.hintVisible) {
            GameCanvas.hintTimer++;
        }
        if ((GameCanvas.keysDown & KEYS_SELECT) == 0) {
            return;
        }
        int cell = GameCanvas.cursorX + GameCanvas.cursorY * 8;
        if (GameCanvas.gameSubState == 1) {
            // Pressing select on the selected gem drops the selection.
            if (cell == GameCanvas.swapFrom) {
                GameCanvas.swapFrom = -1;
                setSubState(0);
                return;
            }
            // Column and row are compared rather than cell numbers, so cells 7 and 8, which are
            // consecutive but on different rows, are not neighbours (dx = -7, dy = 1).
            int dx = cell % 8 - GameCanvas.swapFrom % 8;
            int dy = cell / 8 - GameCanvas.swapFrom / 8;
            if ((dx == 0 && (dy == 1 || dy == -1) || dy == 0 && (dx == 1 || dx == -1))
                    && isSwappable(GameCanvas.cells[cell])) {
                GameCanvas.swapTo = cell;
                GameCanvas.swapCells(GameCanvas.swapFrom, GameCanvas.swapTo, true, false);
                GameCanvas.swapDirection = 0;
                GameCanvas.hintVisible = false;
                return;
            }
        }
        // Also reached in sub-state 1 when the pressed cell is not a neighbour: it becomes the new
        // selection.
        if (isSwappable(GameCanvas.cells[cell])
                && (!GameCanvas.tutorialActive || ScreenRenderer.isTutorialCell(cell))) {
            Screens.startSound(0);
            GameCanvas.swapFrom = cell;
            setSubState(1);
        }
    }

    // Runs the swap tween; forward (swapDirection 0) ends in the match test, back (1) in sub-state 0.
    private static void updateSwap() {
        if (updateTileTweens(2)) {
            return;
        }
        if (GameCanvas.swapDirection == 1) {
            GameCanvas.swapDirection = -1;
            GameCanvas.swapFrom = -1;
            GameCanvas.swapTo = -1;
            setSubState(0);
            return;
        }
        // Both findMatches calls record into the same tables, since matchIndex is set to 0 only
        // once; each refills matchMask, so the marks are ORed here and copied back at the end.
        int[] marks = new int[64];
        GameCanvas.matchIndex = 0;
        if (GameCanvas.findMatches(GameCanvas.swapFrom % 8, GameCanvas.swapFrom / 8, true)) {
            addMarks(marks);
        }
        if (GameCanvas.findMatches(GameCanvas.swapTo % 8, GameCanvas.swapTo / 8, true)) {
            addMarks(marks);
        }
        if (hasDirectedLine()) {
            System.arraycopy(marks, 0, GameCanvas.matchMask, 0, 64);
            GameCanvas.firstPick = GameCanvas.swapFrom;
            GameCanvas.secondPick = GameCanvas.swapTo;
            GameCanvas.cascadeTimer = 1;
            GameCanvas.chainLength = 0;
            GameCanvas.moveCount++;
            GameCanvas.swapDirection = -1;
            GameCanvas.idleTimer = 0;
            if (GameCanvas.tutorialActive) {
                GameCanvas.tutorialIndex++;
                // Each successful tutorial move moves on by one step; after the last listed step
                // the tutorial ends.
                if (GameCanvas.tutorialIndex >= GameCanvas.tutorialCells.length) {
                    GameCanvas.tutorialActive = false;
                    GameCanvas.tutorialIndex = 0;
                    GameCanvas.tutorialStep = 0;
                } else {
                    GameCanvas.tutorialStep = 1;
                }
            }
            GameCanvas.subStateTimer = 0;
            setSubState(3);
            return;
        }
        // No line: the gems go back.
        GameCanvas.matchIndex = -1;
        Screens.startSound(18);
        GameCanvas.swapCells(GameCanvas.swapFrom, GameCanvas.swapTo, true, false);
        GameCanvas.swapDirection = 1;
    }

    // ORs the marks of the last findMatches into marks.
    private static void addMarks(int[] marks) {
        for (int i = 0; i < 64; i++) {
            marks[i] |= GameCanvas.matchMask[i];
        }
    }

    // resolveMatches needs at least one recorded line with a direction; it loops forever otherwise.
    private static boolean hasDirectedLine() {
        for (int i = 0; i < GameCanvas.matchIndex; i++) {
            if (GameCanvas.matchDirections[i] != 0) {
                return true;
            }
        }
        return false;
    }

    // Records every line now on the board for resolveMatches. False (and recording off) if none.
    private static boolean collectLines() {
        int[] marks = new int[64];
        GameCanvas.matchIndex = 0;
        for (int y = 0; y < GameCanvas.boardHeight; y++) {
            for (int x = 0; x < GameCanvas.boardWidth; x++) {
                // Each scan records at most two lines, so 24 keeps the 32-entry tables safe.
                if (marks[x + y * 8] == 0 && GameCanvas.matchIndex < 24 && GameCanvas.findMatches(x, y, true)) {
                    addMarks(marks);
                }
            }
        }
        if (hasDirectedLine()) {
            System.arraycopy(marks, 0, GameCanvas.matchMask, 0, 64);
            return true;
        }
        GameCanvas.matchIndex = -1;
        return false;
    }

    // Finds a swap of two neighbours that makes a line: first cell * 64 + second cell, or -1.
    private static int findMove() {
        for (int y = 0; y < GameCanvas.boardHeight; y++) {
            for (int x = 0; x < GameCanvas.boardWidth; x++) {
                int cell = x + y * 8;
                if (!isSwappable(GameCanvas.cells[cell])) {
                    continue;
                }
                for (int d = 0; d < 2; d++) {
                    // Only the right and the lower neighbour are tried, which still covers every
                    // adjacent pair once, because a left or upper pair is tried from the other
                    // cell.
                    int neighborX = x + (d == 0 ? 1 : 0);
                    int neighborY = y + (d == 0 ? 0 : 1);
                    if (!inBounds(neighborX, neighborY)) {
                        continue;
                    }
                    int neighbor = neighborX + neighborY * 8;
                    if (!isSwappable(GameCanvas.cells[neighbor])) {
                        continue;
                    }
                    // A trial swap. The second call swaps the pair back, so the board is as before
                    // whether or not a move is found.
                    GameCanvas.swapCells(cell, neighbor, false, false);
                    // The low byte of the rating is the line length; 3 or more means the swap
                    // makes a line.
                    int length = GameCanvas.evaluateMove(x, y, 0, 0, 0) & 0xff;
                    int neighborLength = GameCanvas.evaluateMove(neighborX, neighborY, 0, 0, 0) & 0xff;
                    GameCanvas.swapCells(cell, neighbor, false, false);
                    if (length >= 3 || neighborLength >= 3) {
                        return cell * 64 + neighbor;
                    }
                }
            }
        }
        return -1;
    }

    // First tick of sub-state 19, which every level start goes through (also restarts).
    private static void startOfLevel() {
        // Centres the board in the 128 px width: 8 columns give 0, 6 columns (128 - 96) / 2 = 16.
        // boardY does the same below the HUD, so 8 rows start at y 21.
        GameCanvas.boardX = (128 - GameCanvas.boardWidth * 16) >> 1;
        GameCanvas.boardY = HUD_HEIGHT + ((128 - GameCanvas.boardHeight * 16) >> 1);
        GameCanvas.gameResult = 0;
        GameCanvas.levelWon = false;
        GameCanvas.matchIndex = -1;
        GameCanvas.swapFrom = -1;
        GameCanvas.swapTo = -1;
        GameCanvas.swapDirection = -1;
        GameCanvas.gameTimer = 0;
        GameCanvas.elapsedTime = 0;
        GameCanvas.bonusTimer = 0;
        // Chapter bounds of the level: level 10 gives 7..14 (end exclusive).
        GameCanvas.chapterStart = GameCanvas.level / 7 * 7;
        GameCanvas.chapterEnd = GameCanvas.chapterStart + 7;
        GameCanvas.nextLevel = GameCanvas.level + 1;
        // Only the first career level of game type 8 has the tutorial.
        GameCanvas.tutorialActive = GameCanvas.careerMode && GameCanvas.gameType == 8 && GameCanvas.level == 0;
        GameCanvas.tutorialIndex = 0;
        GameCanvas.tutorialStep = GameCanvas.tutorialActive ? 1 : 0;
        // The level bar sheet that the result screens draw (Screens.drawLevelProgress).
        if (GameCanvas.levelBarSprite == null) {
            Screens.loadLibrary("/g0", false);
            GameCanvas.levelBarSprite = new Font();
            GameCanvas.levelBarSprite.load(Screens.readLibEntry(10, false), 0);
            Screens.closeLibrary();
        }
        markAllCellsForRedraw();
    }

    /**
     * Sets the in-game sub-state and asks for a full redraw.
     */
    public static void setSubState(int subState) {
        GameCanvas.gameSubState = subState;
        GameCanvas.redrawBuffer = -1;
        GameCanvas.redrawScreen = -1;
    }

    /**
     * Opens the in-game pause menu.
     */
    public static void pauseGame() {
        ScreenRenderer.pushScreen();
        ScreenRenderer.setScreen(GameCanvas.menuPause, 1);
        ScreenRenderer.switchState(5);
        GameCanvas.showPause = false;
    }

    /**
     * True while effects, tweens or clear delays are still running.
     */
    public static boolean isAnimating() {
        if (GameCanvas.trackedEffectCount > 0 || GameCanvas.settleTimer > 0 || GameCanvas.bonusTimer > 0) {
            return true;
        }
        for (int y = 0; y < GameCanvas.boardHeight; y++) {
            for (int x = 0; x < GameCanvas.boardWidth; x++) {
                int i = x + y * 8;
                if (GameCanvas.cellOffsetX[i] != GameCanvas.cellTargetX[i]
                        || GameCanvas.cellOffsetY[i] != GameCanvas.cellTargetY[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loading screen with the tip text and progress loadingStep of total.
     */
    public static void paintLoading(Graphics g, int total) {
        ScreenRenderer.drawLoadingTip(g, total);
    }

    /**
     * State 15, the career screen pushed as return target: score panel and prompt.
     */
    public static void paintLevelStart(Graphics g) {
        if (GameCanvas.redrawBuffer != 0) {
            GameCanvas.redrawBuffer = 0;
            drawSummaryPanel(Screens.getString(83) + " " + (GameCanvas.level + 1));
        }
        g.drawImage(GameCanvas.bufferImage, 0, 0, 0);
        GameCanvas.messageY = 144;
        GameCanvas.drawMessage(g, GameCanvas.headerFont, Screens.getString(394), 1);
    }

    /**
     * State 15: select plays on, the right soft key goes back to the main menu.
     */
    public static void updateLevelStart() {
        // Keys are ignored during the first 10 ticks of the state.
        if (GameCanvas.stateTimer < 10) {
            return;
        }
        if ((GameCanvas.keysDown & KEYS_SELECT) != 0) {
            if (GameCanvas.challengeMode) {
                beginChallengeLevel();
            } else {
                beginLevel();
            }
        } else if ((GameCanvas.keysDown & 32768) != 0) {
            ScreenRenderer.clearStack();
            ScreenRenderer.switchState(2);
            ScreenRenderer.setCommandList(GameCanvas.mainMenu);
        }
    }

    /**
     * State 16: nothing in the program enters it and it draws nothing.
     */
    public static void updateState16() {
    }

    /**
     * State 18 while effectsVisible: the between-level effects over the background.
     */
    public static void paintLevelTransition(Graphics g) {
        if (GameCanvas.redrawBuffer != 0) {
            GameCanvas.redrawBuffer = 0;
            ScreenRenderer.refreshScreen();
        }
        g.drawImage(GameCanvas.bufferImage, 0, 0, 0);
        GameLogic.paintSprites(g);
    }

    /**
     * State 18 while effectsVisible: plays the effects, then clears effectsVisible so that
     * ScreenRenderer.tick goes on to the next level.
     */
    public static void updateLevelTransition() {
        GameLogic.removeDeadSprites();
        // Ends by itself after 20 ticks; select ends it from tick 10.
        if (GameCanvas.stateTimer >= 20 || GameCanvas.stateTimer >= 10 && (GameCanvas.keysDown & KEYS_SELECT) != 0) {
            GameCanvas.effectsVisible = false;
        }
    }

    /**
     * State 42, the career summary: score panel and prompt.
     */
    public static void paintScoreSummary(Graphics g) {
        if (GameCanvas.redrawBuffer != 0) {
            GameCanvas.redrawBuffer = 0;
            drawSummaryPanel("");
        }
        g.drawImage(GameCanvas.bufferImage, 0, 0, 0);
        GameCanvas.messageY = 144;
        GameCanvas.drawMessage(g, GameCanvas.headerFont, Screens.getString(394), 1);
    }

    /**
     * State 42: select goes on.
     */
    public static void updateScoreSummary() {
        if (GameCanvas.stateTimer >= 10 && (GameCanvas.keysDown & KEYS_SELECT) != 0) {
            GameLogic.goToNextLevel();
        }
    }

    // Background, a framed panel and the score rows of states 15 and 42.
    private static void drawSummaryPanel(String title) {
        ScreenRenderer.refreshScreen();
        GameCanvas.drawFrame(GameCanvas.bufferGraphics, 38, 84, true, GameCanvas.headerFont, title, true);
        int y = GameCanvas.popupTop + 1;
        drawStatRow(y, 437, Screens.formatNumberWithCommas(GameCanvas.totalScore));
        drawStatRow(y + 9, 109, Screens.formatNumberWithCommas(GameCanvas.careerScore));
    }

    /**
     * State-23 loader of a challenge level: loads the level sheets and the chapter art, then
     * starts the level.
     */
    public static void startChallenge() {
        if (GameCanvas.stateTimer == 0) {
            GameCanvas.loadingPhase = 0;
            GameCanvas.loadingStep = 0;
            // "Next level" after the won last level of a chapter: the next chapter's first level.
            if (GameCanvas.currentMenu == GameCanvas.menuResult && GameCanvas.levelWon && hasNextLevel()) {
                GameCanvas.level++;
            }
            // The level's chapter, whose pack is loaded below when another chapter's is in.
            if (GameCanvas.stage != GameCanvas.level / 7) {
                GameCanvas.chapterSprites = null;
            }
            GameCanvas.unlockedChapter = GameCanvas.level / 7;
            GameCanvas.stage = GameCanvas.unlockedChapter;
        }
        if (GameCanvas.loadingPhase < 4) {
            ScreenRenderer.advanceSheetLoading();
            return;
        }
        if (GameCanvas.loadingPhase == 4) {
            loadChapterArt();
            GameCanvas.loadingPhase++;
            GameCanvas.loadingStep++;
            beginChallengeLevel();
        }
    }

    // The chapter sheets that the in-game background and soft keys use, if they are not loaded.
    private static void loadChapterArt() {
        // Only entries 0 and 2 are used; when both are present the pack is not opened.
        if (GameCanvas.chapterSprites != null && GameCanvas.chapterSprites[0] != null && GameCanvas.chapterSprites[2] != null) {
            return;
        }
        if (GameCanvas.chapterSprites == null) {
            GameCanvas.chapterSprites = new Font[3];
        }
        Screens.loadLibrary(GameCanvas.getResourcePath(GameCanvas.stage), false);
        if (GameCanvas.chapterSprites[0] == null) {
            GameCanvas.chapterSprites[0] = new Font();
            GameCanvas.chapterSprites[0].load(Screens.readLibEntry(0, false), 0);
        }
        if (GameCanvas.chapterSprites[2] == null) {
            GameCanvas.chapterSprites[2] = new Font();
            GameCanvas.chapterSprites[2].load(Screens.readLibEntry(2, false), 0);
        }
        Screens.closeLibrary();
    }

    /**
     * State-24 loader after the stage intro: loads the level sheets, then begins the level.
     */
    public static void loadLevelAfterStory() {
        if (GameCanvas.loadingPhase < 4) {
            ScreenRenderer.advanceSheetLoading();
            return;
        }
        if (GameCanvas.loadingPhase == 4) {
            GameCanvas.loadingPhase++;
            GameCanvas.loadingStep++;
            beginLevel();
        }
    }

    /**
     * The state-4 "paused, press a key" screen over the last game picture.
     */
    public static void drawPaused(Graphics g) {
        if (GameCanvas.redrawBuffer != 0) {
            GameCanvas.redrawBuffer = 0;
            GameCanvas.drawFrame(GameCanvas.bufferGraphics, 62, 36, false, null, null, false);
        }
        g.drawImage(GameCanvas.bufferImage, 0, 0, 0);
        GameCanvas.messageY = 88;
        GameCanvas.drawMessage(g, GameCanvas.headerFont, Screens.getString(394), 1);
    }

    // ---------------------------------------------------------------------------------------
    // Career flow
    // ---------------------------------------------------------------------------------------

    /**
     * Starts the career level: the first level not yet cleared.
     */
    public static void beginLevel() {
        int next = 0;
        // 56 levels (8 chapters of 7). The bound stops at 55, so with every level cleared the last
        // level is played again rather than going past the tables.
        while (next < 55 && GameCanvas.levelCleared[next] == 1) {
            next++;
        }
        GameCanvas.level = next;
        initLevelData();
        ScreenRenderer.switchState(4);
    }

    /**
     * Sets up the career level GameCanvas.level without switching state.
     */
    public static void initLevelData() {
        setupLevel(true);
    }

    /**
     * Starts GameCanvas.level in challenge mode.
     */
    public static void beginChallengeLevel() {
        // Keeps the level inside the 0..55 range of the level tables.
        if (GameCanvas.level > 55) {
            GameCanvas.level = 55;
        }
        if (GameCanvas.level < 0) {
            GameCanvas.level = 0;
        }
        setupLevel(false);
        ScreenRenderer.switchState(4);
    }

    // Pack level GameCanvas.level (game type 8), in career or in challenge mode.
    private static void setupLevel(boolean career) {
        GameCanvas.gameType = 8;
        GameCanvas.careerMode = career;
        GameCanvas.challengeLevel = !career;
        // A pause overlay left over from a hide/show in the menus does not carry into the level.
        GameCanvas.showPause = false;
        GameCanvas.matchIndex = -1;
        GameCanvas.levelWon = false;
        GameCanvas.gameResult = 0;
        // Level number within the chapter: the level caption and the drop-in of levels 0..4.
        GameCanvas.levelNumber = GameCanvas.level % 7;
        GameLogic.resetTileCounts();
        GameLogic.startLevelSetup();
    }

    /**
     * After a career level without a reward screen: the chapter intro when the next level opens
     * a chapter, otherwise the next level.
     */
    public static void finishLevel() {
        GameCanvas.unlockedChapter = firstOpenChapter();
        GameCanvas.stage = GameCanvas.unlockedChapter;
        int next = GameCanvas.nextLevel;
        // && binds tighter than ||, so the tutorial and continue test applies only to level 1; the
        // first level of every later chapter (7, 14 … 49) always goes to the chapter intro.
        if (next == 1 && !GameCanvas.tutorialDone && !GameCanvas.continueMode || next == 7 || next == 14 || next == 21
                || next == 28 || next == 35 || next == 42 || next == 49) {
            GameCanvas.setAfterChapterLoad(0);
            ScreenRenderer.switchState(21);
            GameCanvas.tutorialStep = 0;
            return;
        }
        beginLevel();
    }

    /**
     * The first chapter (0..7) with a level not yet cleared; 7 when all are cleared.
     */
    public static int firstOpenChapter() {
        // Chapter c holds levels c * 7 .. c * 7 + 6. The answer 7 is the same whether only the
        // last chapter is open or all are cleared.
        for (int chapter = 0; chapter < 8; chapter++) {
            for (int level = chapter * 7; level < chapter * 7 + 7; level++) {
                if (GameCanvas.levelCleared[level] != 1) {
                    return chapter;
                }
            }
        }
        return 7;
    }

    /**
     * True while a level follows the current one: "Next level" is greyed out and the end text
     * shown only when it is false after a won level.
     */
    public static boolean hasNextLevel() {
        return GameCanvas.level < 55;
    }

    /**
     * After the stage outro the normal path is taken; Screens.updateStory itself sends a
     * finished campaign to the award screen.
     */
    public static boolean isStageOutroDone() {
        return true;
    }

    /**
     * Queues tip (a tip bit) unless it has been seen.
     */
    public static void showTip(int tip) {
        // Skipped when the bit is set in either seen mask or is already queued; with the queue
        // full the tip is dropped.
        if (((GameCanvas.tipsSeen | GameCanvas.levelTipsSeen) & tip) != 0) {
            return;
        }
        for (int k = 0; k < GameCanvas.tipCount; k++) {
            if (GameCanvas.tipQueue[k] == tip) {
                return;
            }
        }
        if (GameCanvas.tipCount < GameCanvas.tipQueue.length) {
            GameCanvas.tipQueue[GameCanvas.tipCount] = tip;
            GameCanvas.tipIcons[GameCanvas.tipCount] = 0;
            GameCanvas.tipCount++;
        }
    }

    /**
     * After the frame sheets changed: redraw the screen and the whole board with them.
     */
    public static void requestFullRedraw(int mode) {
        GameCanvas.redrawBuffer = -1;
        GameCanvas.redrawScreen = -1;
        markAllCellsForRedraw();
    }

    /**
     * Ends the current career session; saves once when something changed.
     */
    public static void endSession() {
        // Clearing both flags first means a second call does not save again.
        if (GameCanvas.gameStarted != 0 || GameCanvas.resumeAvailable) {
            GameCanvas.gameStarted = 0;
            GameCanvas.resumeAvailable = false;
            GameLogic.persistGame(true);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Board rules
    // ---------------------------------------------------------------------------------------

    /**
     * True for the indestructible wall tile 26.
     */
    public static boolean isWall(int tile) {
        return (tile & 0xff) == 26;
    }

    /**
     * True if cell (x, y) now lies in a line of 3 or more. It records no lines and converts no
     * wildcards; it does refill matchMask.
     */
    public static boolean hasMatchAt(int x, int y) {
        // Recording is paused for this one test and the caller's matchIndex restored, so a running
        // recording keeps its entries.
        int recording = GameCanvas.matchIndex;
        GameCanvas.matchIndex = -1;
        boolean found = GameCanvas.findMatches(x, y, false);
        GameCanvas.matchIndex = recording;
        return found;
    }

    public static boolean inBounds(int x, int y) {
        return x >= 0 && x < GameCanvas.boardWidth && y >= 0 && y < GameCanvas.boardHeight;
    }

    /**
     * Rating of cell (x, y) after a wildcard was given a colour.
     */
    public static int bestMatchLength(int x, int y, int matches) {
        return GameCanvas.evaluateMove(x, y, matches, 0, 0);
    }

    /**
     * True for tiles that can be swapped: gems (also keys) and wildcards.
     */
    public static boolean isSwappable(int tile) {
        // Tile 65536 and locked cells (bit 0x80) never move; types 0..5 are colours and 22..24
        // wildcards.
        if (tile == 65536 || (tile & 0x80) != 0) {
            return false;
        }
        int type = tile & 0xff;
        return type < 6 || type == 22 || type == 23 || type == 24;
    }

    /**
     * Gives every empty cell of the board a new colour.
     */
    public static void refillEmptyCells() {
        for (int y = 0; y < GameCanvas.boardHeight; y++) {
            for (int x = 0; x < GameCanvas.boardWidth; x++) {
                int i = x + y * 8;
                // 25 is the empty cell.
                if (GameCanvas.cells[i] == 25) {
                    int colour = GameCanvas.gemColors[GameLogic.nextRandom(GameCanvas.gemTypes)];
                    GameCanvas.cells[i] = colour;
                    GameCanvas.gemCounts[colour]++;
                }
            }
        }
    }

    /**
     * Drops the gems of each column onto the empty cells below them and puts new gems above.
     * Walls and locked cells stay and split a column. Only the positions are set here; the
     * fall is updateTileTweens.
     */
    public static void startRefill() {
        // resolveMatches is done with the recorded lines.
        GameCanvas.matchIndex = -1;
        // Each column is handled bottom-up in segments bounded by fixed cells or the board edge.
        // Within a segment the gems are packed downward, then the rows left at the top get new
        // gems, so nothing ever falls through a wall or a locked cell.
        for (int x = 0; x < GameCanvas.boardWidth; x++) {
            int y = GameCanvas.boardHeight - 1;
            while (y >= 0) {
                int bottom = y;
                while (y >= 0 && !isFixed(x + y * 8)) {
                    y--;
                }
                int top = y + 1;
                int write = bottom;
                for (int row = bottom; row >= top; row--) {
                    int i = x + row * 8;
                    if (GameCanvas.cells[i] == 25) {
                        continue;
                    }
                    if (row != write) {
                        int j = x + write * 8;
                        GameCanvas.cells[j] = GameCanvas.cells[i];
                        // The moved gem keeps its old on-screen offset, so updateTileTweens shows
                        // it falling from where it was to its new cell.
                        GameCanvas.cellOffsetX[j] = GameCanvas.cellOffsetX[i];
                        GameCanvas.cellOffsetY[j] = GameCanvas.cellOffsetY[i];
                        GameCanvas.cellRedraw[j] = 2;
                        GameCanvas.cells[i] = 25;
                        GameCanvas.cellRedraw[i] = 2;
                    }
                    write--;
                }
                int above = 1;
                // New gems are stacked above the segment's top cell, the lowest one 16 px above it
                // and each higher one 16 px further up. With the top at target y 0 and three new
                // gems, they start at -16, -32 and -48 and keep their order while falling.
                for (int row = write; row >= top; row--, above++) {
                    int j = x + row * 8;
                    GameCanvas.cells[j] = GameCanvas.pickGem(x, row);
                    // Only plain colours 0..5 are counted; other picks from pickGem leave
                    // gemCounts alone.
                    if ((GameCanvas.cells[j] & 0xff) < 6) {
                        GameCanvas.gemCounts[GameCanvas.cells[j] & 0xff]++;
                    }
                    GameCanvas.cellOffsetX[j] = GameCanvas.cellTargetX[j];
                    GameCanvas.cellOffsetY[j] = GameCanvas.cellTargetY[x + top * 8] - 16 * above;
                    GameCanvas.cellRedraw[j] = 2;
                }
                // y is now on the fixed cell that ended the segment, or -1; stepping past it
                // starts the next segment above.
                y--;
            }
        }
    }

    // Cells that do not fall: walls and locked colours.
    private static boolean isFixed(int cell) {
        return isWall(GameCanvas.cells[cell]) || (GameCanvas.cells[cell] & 0x80) != 0;
    }

    /**
     * Moves every cell toward its target, 4 * step pixels a tick, after its drop delay. True
     * while anything still moves.
     */
    public static boolean updateTileTweens(int step) {
        boolean moving = false;
        int speed = step * 4;
        for (int y = 0; y < GameCanvas.boardHeight; y++) {
            for (int x = 0; x < GameCanvas.boardWidth; x++) {
                int i = x + y * 8;
                // A cell waits out its drop delay before moving. The wait counts as movement, so
                // callers do not move on while delays remain.
                if (GameCanvas.cellDelay[i] > 0) {
                    GameCanvas.cellDelay[i]--;
                    moving = true;
                    continue;
                }
                int dx = GameCanvas.cellTargetX[i] - GameCanvas.cellOffsetX[i];
                int dy = GameCanvas.cellTargetY[i] - GameCanvas.cellOffsetY[i];
                if (dx == 0 && dy == 0) {
                    continue;
                }
                // Moves at most speed pixels per axis and lands exactly on the target. With step 2
                // that is 8 px a tick, so a one-cell fall takes 2 ticks.
                GameCanvas.cellOffsetX[i] += dx > speed ? speed : dx < -speed ? -speed : dx;
                GameCanvas.cellOffsetY[i] += dy > speed ? speed : dy < -speed ? -speed : dy;
                GameCanvas.cellRedraw[i] = 2;
                moving = true;
            }
        }
        return moving;
    }

    /**
     * The drop-in of the early levels. True while pieces still move.
     */
    public static boolean updatePieces(int speed) {
        return GameLogic.moveCellsToTargets(16, speed, 16);
    }

    /**
     * Writes start layout index / 2 (0..11) into the targets; startLevelSetup then swaps
     * positions and targets so the gems fly from there into the grid. Positions are in board
     * pixels, the grid is x * 16, y * 16.
     */
    public static void loadLayout(int index) {
        // Indices come in pairs per layout and wrap after 24; index 5 gives layout 2, index 25
        // layout 0.
        int layout = (index >> 1) % 12;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int i = x + y * 8;
                int px = x * 16;
                int py = y * 16;
                switch (layout) {
                    case 0:
                        py -= 144;
                        break;
                    case 1:
                        py += 144;
                        break;
                    case 2:
                        px -= 144;
                        break;
                    case 3:
                        px += 144;
                        break;
                    case 4:
                        // 56 is the middle of the cell positions 0..112, so every gem starts from
                        // the board centre.
                        px = 56;
                        py = 56;
                        break;
                    case 5:
                        px = x < 4 ? -16 : 128;
                        py = y < 4 ? -16 : 128;
                        break;
                    case 6:
                        px += (y & 1) == 0 ? -144 : 144;
                        break;
                    case 7:
                        py += (x & 1) == 0 ? -144 : 144;
                        break;
                    case 8:
                        px -= 144;
                        py -= 144;
                        break;
                    case 9:
                        px += 144;
                        py += 144;
                        break;
                    case 10:
                        // Offsets grow with the row and column, so the gems arrive in a staggered
                        // diagonal.
                        px -= 16 * (y + 2);
                        py -= 16 * (x + 2);
                        break;
                    default:
                        // Mirrors each cell through the board centre: x = 0 starts at 112, the
                        // last column's position, and the other way round.
                        px = 112 - px;
                        py = 112 - py;
                        break;
                }
                GameCanvas.cellTargetX[i] = px;
                GameCanvas.cellTargetY[i] = py;
            }
        }
    }

    /**
     * Special flags of a bonus tile: kind 1 (two lines at once) gives lightning or an area bomb,
     * kind 2 (a line of 4) a line bomb or an area bomb.
     */
    public static int pickBonusType(int kind) {
        if (kind == 1) {
            return GameLogic.nextRandom(2) == 0 ? 0x4000 : 0xf00;
        }
        return GameLogic.nextRandom(2) == 0 ? 0x1000 : 0xf00;
    }

    public static void setCursor(int col, int row) {
        GameCanvas.cursorX = col;
        GameCanvas.cursorY = row;
    }

    /**
     * Moves the cursor one cell for each direction key pressed this tick, within the board.
     */
    public static void moveCursor() {
        int keys = GameCanvas.keysDown;
        if ((keys & KEYS_UP) != 0 && GameCanvas.cursorY > 0) {
            GameCanvas.cursorY--;
        }
        if ((keys & KEYS_DOWN) != 0 && GameCanvas.cursorY < GameCanvas.boardHeight - 1) {
            GameCanvas.cursorY++;
        }
        if ((keys & KEYS_LEFT) != 0 && GameCanvas.cursorX > 0) {
            GameCanvas.cursorX--;
        }
        if ((keys & KEYS_RIGHT) != 0 && GameCanvas.cursorX < GameCanvas.boardWidth - 1) {
            GameCanvas.cursorX++;
        }
    }

    /**
     * Resets the tutorial state at the start of a memory level.
     */
    public static void endTutorial() {
        GameCanvas.tutorialStep = 0;
    }

    /**
     * Campaign finished (1) or not (0).
     */
    public static void setGameCompleted(byte flag) {
        GameCanvas.gameCompleted = flag != 0;
    }

    public static void logMessage(String message) {
        System.out.println(message);
    }

    // ---------------------------------------------------------------------------------------
    // Drawing
    // ---------------------------------------------------------------------------------------

    /**
     * Draws the piece of tile value tile centred at (cx, cy). small is set for ranking icons.
     * Gem sheets 32..37 hold the colours; the piece sheet holds the small icons (palette =
     * colour) and, in frames 1..4, wildcards, spare tiles, type 29 and crates.
     */
    public static void drawPiece(Graphics g, int tile, int cx, int cy, boolean small) {
        // Pieces with bit 32768 are not drawn, nor their overlays, and neither are empty cells
        // (25) or walls (26).
        if ((tile & 32768) != 0) {
            return;
        }
        int type = tile & 0xff;
        if (type == 25 || type == 26) {
            return;
        }
        Font sheet = GameCanvas.gemSprite;
        int frame;
        // Masking off 0x80 makes a locked gem draw in its own colour; the lock frame is added by
        // drawPieceOverlay.
        int colour = type & 0x7f;
        if (tile == 65536) {
            frame = 4;
            colour = -1;
        } else if (colour < 6) {
            // Ranking icons, and any colour whose gem sheet is missing, use the small palette icon
            // of frame 0 instead.
            if (!small && GameCanvas.sprites != null && GameCanvas.sprites[32 + colour] != null) {
                GameCanvas.sprites[32 + colour].paintFrame(g, 0, cx, cy, 0, 0, 0);
                return;
            }
            frame = 0;
        } else if (type == 28) {
            frame = 2;
            colour = -1;
        } else if (type == 29) {
            frame = 3;
            colour = -1;
        } else {
            frame = 1;
            colour = -1;
        }
        if (sheet == null) {
            return;
        }
        // The piece sheet is shared, so its palette is put back after every draw.
        int oldPalette = sheet.palette;
        if (colour >= 0 && colour < sheet.paletteCount) {
            sheet.setPalette(colour);
        }
        sheet.paintFrame(g, frame, cx, cy, 0, 0, 0);
        sheet.setPalette(oldPalette);
    }

    /**
     * Marks the special flags of tile over its piece: line, area, wave, lightning and time
     * bombs, locked colours and key gems.
     */
    public static void drawPieceOverlay(Graphics g, int tile, int cx, int cy) {
        if ((tile & 32768) != 0 || tile == 65536) {
            return;
        }
        g.setColor(16777215);
        // Only the first matching bomb flag is marked; the locked and key marks are drawn on top
        // of it.
        if ((tile & 0xf00) != 0) {
            g.drawRect(cx - 5, cy - 5, 10, 10);
        } else if ((tile & 0x1000) != 0) {
            g.drawLine(cx - 6, cy, cx + 6, cy);
            g.drawLine(cx, cy - 6, cx, cy + 6);
        } else if ((tile & 0x10000) != 0) {
            g.drawArc(cx - 6, cy - 6, 12, 12, 0, 360);
        } else if ((tile & 0x4000) != 0) {
            g.drawLine(cx - 5, cy - 5, cx + 5, cy + 5);
            g.drawLine(cx + 5, cy - 5, cx - 5, cy + 5);
        } else if ((tile & 0x80000) != 0) {
            g.fillRect(cx - 2, cy - 2, 5, 5);
        }
        if ((tile & 0x80) != 0) {
            g.setColor(12632256);
            g.drawRect(cx - 7, cy - 7, 13, 13);
        }
        if ((tile & 0x400000) != 0) {
            g.setColor(16766720);
            g.drawRect(cx - 3, cy - 3, 6, 6);
        }
    }

    /**
     * Brings the board in bufferImage up to date: everything while gems move or lines are
     * resolved, otherwise the cells whose dirty counter is set (counting it down).
     */
    public static void renderBoard() {
        Graphics g = GameCanvas.bufferGraphics;
        int sub = GameCanvas.gameSubState;
        // These sub-states move or remove many cells at once, so the whole board is repainted, not
        // just the marked cells.
        boolean full = sub == 3 || sub == 4 || sub == 6 || sub == 7 || sub == 17 || sub == 19;
        boolean dirty = false;
        for (int y = 0; y < GameCanvas.boardHeight; y++) {
            for (int x = 0; x < GameCanvas.boardWidth; x++) {
                int i = x + y * 8;
                if (GameCanvas.cellOffsetX[i] != GameCanvas.cellTargetX[i]
                        || GameCanvas.cellOffsetY[i] != GameCanvas.cellTargetY[i]) {
                    full = true;
                }
                if (GameCanvas.cellRedraw[i] > 0) {
                    dirty = true;
                }
            }
        }
        if (!full && !dirty) {
            return;
        }
        int width = GameCanvas.boardWidth * 16;
        int height = GameCanvas.boardHeight * 16;
        if (full) {
            // In a full repaint only the board area of the background is painted, so the HUD strip
            // above is kept.
            g.setClip(GameCanvas.boardX, GameCanvas.boardY, width, height);
            if (GameCanvas.sprites[1] != null) {
                GameCanvas.sprites[1].paintFrame(g, 0, 0, 0, 0, 0, 0);
            }
        }
        for (int y = 0; y < GameCanvas.boardHeight; y++) {
            for (int x = 0; x < GameCanvas.boardWidth; x++) {
                int i = x + y * 8;
                if (!full) {
                    if (GameCanvas.cellRedraw[i] <= 0) {
                        continue;
                    }
                    // drawCellBackground leaves the clip at the whole screen, so the board clip is
                    // set again to keep pieces that are in motion from being drawn outside the
                    // board.
                    drawCellBackground(g, i, GameCanvas.boardX + x * 16, GameCanvas.boardY + y * 16);
                    g.setClip(GameCanvas.boardX, GameCanvas.boardY, width, height);
                }
                // A cell marked with 2 is redrawn on two consecutive calls before it is left
                // alone.
                if (GameCanvas.cellRedraw[i] > 0) {
                    GameCanvas.cellRedraw[i]--;
                }
                int cx = GameCanvas.boardX + GameCanvas.cellOffsetX[i] + 8;
                int cy = GameCanvas.boardY + GameCanvas.cellOffsetY[i] + 8;
                drawPiece(g, GameCanvas.cells[i], cx, cy, false);
                drawPieceOverlay(g, GameCanvas.cells[i], cx, cy);
            }
        }
        // Restores the whole 128 x 160 screen clip for the other drawing that follows.
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Paints the screen background (with the in-game soft keys when g is the buffer) and marks
     * every cell for renderBoard.
     */
    public static void drawBoard(Graphics g) {
        // Compared by identity: only the buffer gets the full screen refresh with the soft keys.
        if (g == GameCanvas.bufferGraphics) {
            ScreenRenderer.refreshScreen();
        } else if (GameCanvas.sprites[1] != null) {
            GameCanvas.sprites[1].paintFrame(g, 0, 0, 0, 0, 0, 0);
        }
        markAllCellsForRedraw();
    }

    /**
     * Marks every cell for renderBoard.
     */
    public static void markAllCellsForRedraw() {
        for (int i = 0; i < 64; i++) {
            GameCanvas.cellRedraw[i] = 2;
        }
    }

    /**
     * The cell at board pixel (px, py) changed (v is the effect strength, unused here): it is
     * redrawn.
     */
    public static void markRevealedCell(int px, int py, int v) {
        // Board pixels to a cell: column px / 16 plus row py / 16 times 8; results outside 0..63
        // are ignored.
        int cell = px / 16 + py / 16 * 8;
        if (cell >= 0 && cell < 64) {
            GameCanvas.cellRedraw[cell] = 2;
        }
    }

    /**
     * Draws the board cursor, the selected gem and the hint.
     */
    public static void drawTargetCursor(Graphics g) {
        // The hint blinks: 4 ticks on, 4 ticks off.
        if (GameCanvas.hintVisible && GameCanvas.hintTimer % 8 < 4) {
            g.setColor(16759296);
            g.drawRect(GameCanvas.boardX + GameCanvas.hintFrom % 8 * 16, GameCanvas.boardY + GameCanvas.hintFrom / 8 * 16, 15, 15);
            g.drawRect(GameCanvas.boardX + GameCanvas.hintTo % 8 * 16, GameCanvas.boardY + GameCanvas.hintTo / 8 * 16, 15, 15);
        }
        if (GameCanvas.gameSubState == 1 && GameCanvas.swapFrom >= 0 && GameCanvas.swapDirection < 0) {
            int x = GameCanvas.boardX + GameCanvas.swapFrom % 8 * 16;
            int y = GameCanvas.boardY + GameCanvas.swapFrom / 8 * 16;
            // The selection frame alternates colour every 2 frames.
            g.setColor(GameCanvas.frameCounter % 4 < 2 ? 16777215 : 16759296);
            g.drawRect(x, y, 15, 15);
            g.drawRect(x + 1, y + 1, 13, 13);
        }
        int x = GameCanvas.boardX + GameCanvas.cursorX * 16;
        int y = GameCanvas.boardY + GameCanvas.cursorY * 16;
        g.setColor(16777215);
        g.drawRect(x, y, 15, 15);
    }

    /**
     * Rebuilds background, board and HUD in the buffer, the HUD text in font.
     */
    public static void drawStatusPanel(Font font) {
        drawBoard(GameCanvas.bufferGraphics);
        renderBoard();
        drawHud(font);
    }

    // The HUD strip above the board: score, level target and time left.
    private static void drawHud(Font font) {
        // Falls back to the header font when none is given.
        if (font == null) {
            font = GameCanvas.headerFont;
        }
        Graphics g = GameCanvas.bufferGraphics;
        // Clipped so the background repaint stays inside the HUD strip.
        g.setClip(0, 0, 128, HUD_HEIGHT);
        if (GameCanvas.sprites[1] != null) {
            GameCanvas.sprites[1].paintFrame(g, 0, 0, 0, 0, 0, 0);
        }
        if (GameCanvas.chapterSprites != null && GameCanvas.chapterSprites[2] != null) {
            GameCanvas.chapterSprites[2].paintFrame(g, 2, 64, 0, 0, 0, 0);
        }
        font.drawString(g, Screens.formatNumberWithCommas(GameCanvas.displayScore), 4, 4, Graphics.TOP | Graphics.LEFT);
        // The target shown is the entry after the current level, and only when the table has one.
        if (GameCanvas.gameType == 8 && GameCanvas.levelTargetScores != null && GameCanvas.level + 1 < GameCanvas.levelTargetScores.length) {
            font.drawString(g, Screens.formatNumberWithCommas(GameCanvas.levelTargetScores[GameCanvas.level + 1]), 64, 4,
                    Graphics.TOP | Graphics.HCENTER);
        }
        font.drawString(g, Screens.formatTime(GameCanvas.timeLeft), 124, 4, Graphics.TOP | Graphics.RIGHT);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Redraws the background tile of cell at top-left (x, y).
     */
    public static void drawCellBackground(Graphics g, int cell, int x, int y) {
        g.setClip(x, y, 16, 16);
        if (GameCanvas.sprites[1] != null) {
            GameCanvas.sprites[1].paintFrame(g, 0, 0, 0, 0, 0, 0);
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * A stat row in the buffer: label textId on the left, value on the right.
     */
    public static void drawStatRow(int y, int textId, String value) {
        GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Screens.getString(textId), 10, y,
                Graphics.TOP | Graphics.LEFT);
        GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, value, 118, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Repaints that rectangle of the buffer with the background and asks for a blit.
     */
    public static void invalidateArea(int x, int y, int w, int h) {
        Graphics g = GameCanvas.bufferGraphics;
        g.setClip(x, y, w, h);
        if (GameCanvas.sprites[1] != null) {
            GameCanvas.sprites[1].paintFrame(g, 0, 0, 0, 0, 0, 0);
        }
        g.setClip(0, 0, 128, 160);
        GameCanvas.redrawScreen = -1;
    }

    /**
     * An untitled frame.
     */
    public static void drawPlainFrame(Graphics g, int top, int height) {
        GameCanvas.drawFrame(g, top, height, false, null, null, false);
    }

    /**
     * Draws the highlighted entry of the current menu over the menu that drawMenu drew; an
     * entry wider than the row scrolls.
     */
    public static void drawMenuOverlay(Graphics g, boolean selected, Font font) {
        int[] menu = GameCanvas.currentMenu;
        if (menu == null) {
            return;
        }
        int first = 1;
        // Menu entries run from index 1 to length - 3; n starts at 1 or more, so menuLineOffsets[n
        // - 1] stays in range.
        int last = menu.length - 3;
        if (GameCanvas.menuCount > GameCanvas.menuVisibleItems) {
            first = GameCanvas.menuScroll;
            last = first + GameCanvas.menuVisibleItems - 1;
        }
        int row = 0;
        for (int n = first; n <= last && n <= menu.length - 3; n++) {
            int command = menu[n];
            // Entries with bit 0x20000 are hidden. When the list scrolls the window grows by one
            // for each, so the visible rows stay full.
            if ((command & 0x20000) != 0) {
                if (GameCanvas.menuCount > GameCanvas.menuVisibleItems) {
                    last++;
                }
                continue;
            }
            if (n == GameCanvas.menuSelection) {
                int step = font.lineSpacing + font.height;
                int lines = GameCanvas.menuLineOffsets[n] - GameCanvas.menuLineOffsets[n - 1];
                int offset;
                if (lines == 0) {
                    offset = GameCanvas.menuLineOffsets[n] * step;
                } else {
                    // An entry spanning extra lines is placed halfway through them, after the
                    // lines of the entries above.
                    offset = GameCanvas.menuLineOffsets[n - 1] * step + lines * step / 2;
                }
                int y = GameCanvas.menuTop + row * 15 + offset;
                String text = Screens.getString(command & 0xffff);
                font.measure(text);
                // Wider than the 104 px row: shown as a marquee instead of the normal option.
                if (Font.textWidth > 104) {
                    GameCanvas.sprites[9].paintFrame(g, 0, 64, y + 6, 0, 0, 0);
                    GameCanvas.drawScrollingText(g, font, text, GameCanvas.menuX, y - 2, 104, true);
                } else {
                    ScreenRenderer.drawOption(g, selected, y, command, font);
                }
                return;
            }
            row++;
        }
    }

    /**
     * Restarts the marquee of drawScrollingText.
     */
    public static void resetHighlight() {
        GameCanvas.scrollStart = -1;
        GameCanvas.scrollEnd = -1;
        GameCanvas.scrollWidth = 0;
        GameCanvas.scrollTicks = 0;
    }

    /**
     * End (exclusive) of the longest run of text from start that fits width in the menu font,
     * broken after a space where there is one; text.length() when the rest fits.
     */
    public static int nextLineEnd(String text, int start, int width) {
        Font font = GameCanvas.textFont;
        int length = text.length();
        int end = start;
        int lastSpace = -1;
        // Grows the run one character at a time until it is too wide. For "ab cd", if "ab c" fits
        // but "ab cd" does not, the break after the space gives 3 and the next line starts at
        // "cd".
        while (end < length) {
            font.measure(text.substring(start, end + 1));
            if (Font.textWidth > width) {
                break;
            }
            if (text.charAt(end) == ' ') {
                lastSpace = end + 1;
            }
            end++;
        }
        if (end >= length) {
            return length;
        }
        if (lastSpace > start) {
            return lastSpace;
        }
        // At least one character, so the marquee always moves on.
        return end > start ? end : start + 1;
    }

    // ---------------------------------------------------------------------------------------
    // Resources
    // ---------------------------------------------------------------------------------------

    /**
     * Frees the logo/picture sheet that the loaders load again when they need it.
     */
    public static void releaseSprites() {
        if (GameCanvas.backgroundSprite != null) {
            GameCanvas.backgroundSprite.unload();
            GameCanvas.backgroundSprite = null;
        }
        // Asks for the freed sheet's memory to be reclaimed right away.
        System.gc();
    }
}
