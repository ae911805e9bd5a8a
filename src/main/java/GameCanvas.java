/*
 * Runs the game's canvas. The constructor starts a thread, and each frame of that thread reads
 * keys, calls ScreenRenderer.tick and then repaints synchronously, with a throttle of about 71 ms
 * per frame; paint then chooses a drawing routine from state. Game data is kept almost entirely in
 * static fields that are shared with BoardLogic, GameLogic, Screens and ScreenRenderer. The 8×8
 * board is a set of parallel 64-entry arrays indexed x + y * 8, where the low byte of a cells
 * entry is the tile type and the higher bits flag special tiles. Key callbacks turn raw key codes
 * into bit masks and push them into a 32-entry ring queue, and the platform hide and show
 * callbacks go through pause and resumeGame. The same class also holds shared helpers for drawing
 * popups, frames and scrolling text, for scanning and scoring matches, for clearing cells, for
 * effects and sounds, and for the high-score table.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] tickOffsets = {15, 31, 48, 64, 80};
    public static final int[] layoutX = {120, 133, 43, 86, 107, 51, 83, 106};
    public static final int[] layoutY = {152, 86, 67, 152, 91, 68, 100, 61};
    public static final int[] highlightColors;
    public static final int[] themeColors;
    public static final byte[] itemOrder;
    public static final boolean[] itemVisible;
    public static final int[] bonusSteps;
    public static final int[] alternateFlags;
    public static int zoneModeBit;
    public static int zoneMarker;
    /**
     * Set by the constructor before the game thread starts, so run and the static helpers can
     * reach the canvas.
     */
    public static GameCanvas instance;
    public static int viewOffset;
    /**
     * Sound that was playing when pause ran; -2 means there is nothing to restore.
     */
    public static int savedSound;
    public static boolean paused;
    public static int pendingAction;
    public static boolean quitRequested;
    /**
     * Handshake between run and paint: run sets it after a completed tick, and paint clears it, so
     * each update is drawn at most once.
     */
    public static boolean frameReady;
    public static boolean initialized;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Graphics currentGraphics;
    /**
     * Time of the previous paint. A gap of more than 1500 ms between paints is treated as a hide
     * followed by a show.
     */
    public long lastPaintTime;
    public static int frameCounter;
    public static int stateTimer;
    /**
     * Selects the drawing routine in paint and the frame throttle rules in run.
     */
    public static int state;
    public static boolean soundOnPending;
    public static boolean soundOffPending;
    public static boolean menuMusicPending;
    public static boolean storeOpened;
    public static int alertToggleCommand;
    public static boolean catalogOpened;
    public static byte menuCursor;
    public static boolean keyLocked;
    public static boolean confirmPending;
    public static boolean backPending;
    public static int menuCount;
    public static int[] mainMenu;
    public static int[] mainMenuLite;
    public static int[] menuConfirm;
    public static int[] menuOptions;
    public static int[] menuSettings;
    public static int[] menuSettingsLite;
    public static int[] menuPause;
    public static int[] menuPauseLite;
    public static int[] menuResetDone;
    public static int[] menuTitle;
    public static int[] menuResult;
    public static int[] menuGoal;
    public static int[] menuResetConfirm;
    public static int[] menuSoundQuestion;
    public static int[] menuMainMenuConfirm;
    public static int[] menuSound;
    public static int[] menuNewGameConfirm;
    public static int[] menuAbout;
    public static int[] menuExit;
    public static int[] menuRestartConfirm;
    public static int[] menuGameOver;
    /**
     * Menus are told apart by reference, as in currentMenu == menuExit, so this must point at one
     * of the menu arrays above.
     */
    public static int[] currentMenu;
    public static int menuSelection;
    public static byte[] menuLineOffsets;
    public static byte menuExtraLines;
    public static byte themeIndex;
    public static int menuX;
    public static int menuEnabledCount;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuScroll;
    public static int menuTransition;
    public static int menuItemHeight;
    public static int menuVisibleItems;
    public static int menuTop;
    public static int newBadgeWidth;
    public static int newBadgeY;
    /**
     * stateStack, menuStack and selectionStack are parallel 8-entry stacks that pushMenu fills;
     * menuDepth is the top index and -1 means empty.
     */
    public static int[] stateStack;
    public static int[][] menuStack;
    public static int[] selectionStack;
    public static int menuDepth;
    public static boolean menuFromGame;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int highlightedKey;
    public static int softKeyTimer;
    public static int titleX;
    public static int pageMode;
    public static int pageIndex;
    public static boolean titleVisible;
    public static boolean titleScrolling;
    public static int pageCount;
    public static int pageTitleId;
    public static int[] pageOrder;
    public static int animFrame;
    public static int[][] tutorialCells;
    public static boolean[] spriteCacheFlags;
    public static short loadProgress;
    public static short loadTotal;
    public static Sprite[] splashSprites;
    public static int popupCount;
    public static int popupIndex;
    public static Palette hudPalette;
    public static Palette fontPalette;
    public static Palette scorePalette;
    public static Palette numberPalette;
    public static int loadingStep;
    public static int loadingPhase;
    public static int loadingTipIndex;
    public static boolean returnAfterLoad;
    public static Font menuFont;
    public static Font levelBarSprite;
    public static int textColor;
    public static boolean soundPrompt;
    public static boolean vibrationEnabled;
    public static int dialogImageHeight;
    public static int splashFrame;
    public static boolean storeVisited;
    public static Sprite cursorSprite;
    public static int dialogIconWidth;
    /**
     * popupHeight and popupTop hold the rectangle passed to drawFrameImpl before it grows for edge
     * tiles; drawMessage places its text from them.
     */
    public static int popupHeight;
    public static int popupTop;
    public static int popupTitleY;
    public static int popupBottomY;
    public static boolean popupVisible;
    public static final int[] bitMasks;
    public static int boardX;
    public static int boardY;
    public static int cellSize;
    public static int cursorX;
    public static int cursorY;
    public static int firstPick;
    public static int secondPick;
    public static byte swapDirection;
    public static final int[] textIds;
    public static byte[] columnHeights;
    public static byte[] rowBuffer;
    public static int comboCount;
    public static int earnedAwards;
    public static int comboBonus;
    public static byte[] levelCleared;
    public static byte[] levelTimes;
    public static byte[] keyLevels;
    public static boolean keyFound;
    public static byte[] achievementFlags;
    public static int hintFrom;
    public static int hintTo;
    public static int hintTimer;
    public static boolean tutorialActive;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int tutorialIndex;
    public static boolean tutorialDone;
    public static boolean hintVisible;
    public static boolean hintEnabled;
    public static int swapFrom;
    public static int swapTo;
    public static int swapTarget;
    public static int swapTimer;
    public static int fallTimer;
    public static int fallSpeed;
    public static boolean boardBusy;
    public static byte boardPhase;
    public static boolean levelComplete;
    public static boolean levelWon;
    public static boolean lockedPreview;
    public static int hiddenCellCount;
    public static int titleStyle;
    public static int turnsTaken;
    public static int levelProgress;
    public static boolean timeLow;
    public static int timeLeft;
    public static int timeMax;
    public static int timeBonus;
    public static int timeWarning;
    public static boolean timeAttack;
    public static byte elapsedTime;
    public static int statsTop;
    public static int statsRow;
    public static int shakeTimer;
    public static int flashTimer;
    public static int flashColor;
    public static int messageTimer;
    public static int messageId;
    public static int messageX;
    public static int messageY;
    public static boolean showPause;
    public static boolean firstRun;
    public static boolean gameSaved;
    public static boolean canSave;
    public static byte gameResult;
    public static int resultTimer;
    public static int resultStep;
    public static int starCount;
    public static int starTimer;
    public static int bonusScore;
    public static boolean bonusPending;
    public static int levelStartScore;
    public static int levelScore;
    public static int clearScore;
    public static int moveCount;
    public static int moveCounter;
    public static int moveLimit;
    public static int chainLength;
    public static boolean clockRunning;
    public static boolean scoreLocked;
    public static int[] columnOffsets;
    public static int[] rowOffsets;
    public static int boardWidth;
    public static int boardHeight;
    public static int boardLeft;
    public static int boardTop;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int cellWidth;
    public static int cellHeight;
    public static int gemOffsetX;
    public static int gemOffsetY;
    public static boolean boardShuffling;
    public static int spareTileChance;
    public static boolean noMoves;
    public static boolean boardSettled;
    public static int settleTimer;
    public static int possibleMoves;
    public static int spawnCount;
    public static int spareTileLimit;
    /**
     * Board tiles indexed x + y * 8. The low byte is the tile type, and bits such as 0xf00,
     * 0x1000, 0x4000, 0x10000 and 0x80000 mark specials that clearCell sets off.
     */
    public static int[] cells;
    public static int[] cellNext;
    /**
     * Filled by scanMatches: bit 2 marks a cell that is in a horizontal run and bit 1 a cell that
     * is in a vertical run.
     */
    public static int[] matchMask;
    public static int[] cellDrawX;
    public static int[] cellDrawY;
    public static int[] cellVelocity;
    public static byte[] cellLocked;
    public static byte[] cellFrozen;
    public static byte[] cellHits;
    /**
     * clearTick value at which a cell was cleared; 0 means it has not been cleared in this pass.
     */
    public static byte[] cellClearTick;
    public static int[] cellClearDelay;
    /**
     * The value 127 marks a cell as activated. A type 22 cell with this mark counts as a one-cell
     * match in scanMatches.
     */
    public static byte[] cellMarks;
    public static byte[] cellRedraw;
    public static byte[] cellBombDirections;
    public static int dropSpeed;
    public static int[] cellTargetX;
    public static int[] cellTargetY;
    public static int[] cellOffsetX;
    public static int[] cellOffsetY;
    public static int[] pushFlags;
    public static int[] cellDelay;
    public static byte[] columnDrops;
    public static int tipCount;
    public static int fallingTimer;
    public static int[] hudValues;
    public static int[] hudTargets;
    public static int[] achievementQueue;
    public static int hudFlash;
    public static int hudMode;
    public static byte[] helpAnimation;
    public static byte[] tableData;
    public static int[] levelTargetScores;
    public static int[] levelTimeLimits;
    public static int[] goalProgress;
    public static int levelTableSize;
    public static int rankedColorCount;
    public static int gemTypes;
    public static int gameSubState;
    public static int subStateTimer;
    public static int previousSubState;
    public static int levelNumber;
    public static int level;
    public static int nextLevel;
    public static int stage;
    public static int chapterMask;
    public static int chapterStart;
    public static int chapterEnd;
    public static int challengeChapter;
    public static boolean allChaptersDone;
    public static boolean chapterRevisited;
    public static int unlockedChapter;
    public static int difficulty;
    public static int gameType;
    public static int modeIcon;
    public static boolean careerMode;
    public static boolean continueMode;
    public static int gameStarted;
    public static int layoutOption;
    public static int gameTimer;
    public static int idleTimer;
    public static int hintDelay;
    public static int matchCount;
    public static int matchedCells;
    /**
     * matchLengths, matchStarts, matchDirections, matchTypes and matchPure hold up to 32 match
     * records; scanMatches writes them only while matchIndex is 0 or more.
     */
    public static int[] matchLengths;
    public static int[] matchStarts;
    public static byte[] matchDirections;
    public static int[] matchTypes;
    public static byte[] matchPure;
    public static int matchIndex;
    public static int cascadeLevel;
    public static int cascadeTimer;
    public static int totalScore;
    public static int displayScore;
    public static int lifetimeScore;
    public static int scoreMultiplier;
    public static int roundScore;
    public static boolean resetRoundScore;
    public static String scoreText;
    public static int scoreX;
    public static int scoreY;
    public static int scoreTimer;
    public static int scoreGoal;
    public static int gemsTarget;
    public static int specialsCreated;
    public static int specialsUsed;
    public static int targetGem;
    public static int targetCount;
    public static int targetProgress;
    public static int targetTimer;
    public static String levelName;
    public static String levelDescription;
    public static boolean levelIntro;
    public static boolean levelFailed;
    public static boolean bonusLevel;
    public static boolean finalLevel;
    public static boolean levelStarted;
    public static boolean loading;
    public static boolean gamePaused;
    public static boolean forceExit;
    public static int[] cellBackup;
    public static boolean undoAvailable;
    public static int undoCount;
    public static int colorWaveX;
    public static int colorWaveDirection;
    public static int colorWaveEndTimer;
    public static boolean awardPopupPending;
    public static int blastSize;
    public static int lightningX;
    public static int lightningY;
    public static int colorWaveTimer;
    public static int lightningType;
    public static int lightningWidth;
    public static boolean lightningActive;
    public static int particleCount;
    public static Sprite[] particles;
    public static int particleTimer;
    public static int popupX;
    public static int popupY;
    public static int popupTimer;
    /**
     * Progress of drawScrollingText: the current segment is [scrollStart, scrollEnd) and
     * scrollWidth is the width that segment was cut for.
     */
    public static int scrollWidth;
    public static int scrollStart;
    public static int scrollEnd;
    public static int scrollTicks;
    public static int scrollDelay;
    public static boolean scrollDone;
    public static int scrollDirection;
    public static int scrollTimer;
    public static int detailScroll;
    public static boolean effectsVisible;
    public static int introStep;
    public static boolean challengeMode;
    public static boolean introAnim;
    public static boolean introDone;
    public static int[] levelBestScores;
    public static int[] levelBestLinesAtOnce;
    public static int[] levelMoveCounts;
    public static int saveSlot;
    public static int saveVersion;
    public static boolean challengeLevel;
    public static boolean hasSave;
    public static boolean resumeAvailable;
    public static boolean resumeSaved;
    public static boolean gameCompleted;
    public static final int[] cellSteps;
    public static int ticksPerSecond;
    public static int swapProgress;
    public static boolean swapValid;
    public static int swapAnimX;
    public static int swapAnimY;
    public static int selectedCell;
    public static boolean cellSelected;
    public static boolean dragging;
    public static int dragStart;
    public static boolean dragMoved;
    public static int pointerX;
    public static int pointerY;
    public static int pointerStartX;
    public static int pointerStartY;
    public static final int[] neighborDx;
    public static final int[] neighborDy;
    public static int bonusMultiplier;
    public static boolean bonusActive;
    public static int bonusTimer;
    public static byte[] bonusData;
    public static int bonusX;
    public static int bonusY;
    public static int bonusType;
    public static int goalTilesLeft;
    public static boolean bonusShown;
    public static int bonusFrame;
    public static boolean bonusEnding;
    public static int coinCount;
    public static int coinTarget;
    public static int coinSpeed;
    public static int coinY;
    public static int coinMax;
    public static byte[] cellTypesSaved;
    public static byte[] cellStatesSaved;
    public static byte[] cellLocksSaved;
    public static byte[] cellFrozenSaved;
    public static int[] coinPosX;
    public static int[] coinPosY;
    public static int[] coinSpeedX;
    public static int[] zoneActive;
    public static int[] coinTimers;
    public static byte[] coinFrames;
    public static byte[] coinTypes;
    public static int[] coinTargetX;
    public static int[] coinTargetY;
    public static int zoneCount;
    public static short[] lineGoalSequence;
    public static final int[] levelScoreGoals;
    public static final int[] levelGemGoals;
    public static int[] colorRanking;
    public static int lineGoalProgress;
    public static int lineGoalLength;
    /**
     * Bounding box of cleared cells in board columns and rows, with exclusive max edges, grown by
     * clearCell.
     */
    public static int clearMinX;
    public static int clearMaxX;
    public static int clearMinY;
    public static int clearMaxY;
    public static byte clearTick;
    public static int resourceIndex;
    public static byte[] mode0Completed;
    public static int mode0Level;
    public static byte[] mode1Completed;
    public static int mode1Level;
    public static byte[] mode2Completed;
    public static int mode2Level;
    public static byte[] mode3Completed;
    public static int mode3Level;
    public static byte[] mode4Completed;
    public static int mode4Level;
    public static byte[] mode5Completed;
    public static int mode5Level;
    public static boolean resourcesLoaded;
    public static boolean resourcesLoading;
    public static int[] boltX;
    public static int[] boltY;
    public static int[] boltNextX;
    public static int[] boltNextY;
    public static int[] boltColumn;
    public static int[] boltRow;
    public static int blastRadius;
    public static boolean bonusTriggered;
    public static boolean tileGoal;
    public static int sparkCount;
    public static boolean lineGoal;
    public static int[] gemCounts;
    public static int[] gemGoals;
    public static int[] gemCollected;
    public static int[] gemBonus;
    public static int statsMatches;
    public static int levelTilesCleared;
    public static int levelMostLinesAtOnce;
    public static int statsMoves;
    public static int statsTime;
    public static int[] gemColors;
    public static int playTime;
    public static int totalTilesCleared;
    public static int mostLinesAtOnce;
    public static int experience;
    public static int achievementCount;
    public static int highestScore;
    public static int collectibleCount;
    public static int collectibleTimer;
    public static int bestMemorySkill;
    public static int tipsSeen;
    public static int levelTipsSeen;
    public static int lineBombsFired;
    public static int areaBombsFired;
    public static int rewardX;
    public static int rewardY;
    public static int mostTilesInMove;
    public static int rewardCount;
    public static boolean rewardShown;
    public static boolean rewardPending;
    public static boolean rewardClaimed;
    public static int unlockedReward;
    public static int pendingAwards;
    public static int rewardTextShown;
    public static int announcedAchievement;
    public static int unlockNotified;
    public static int unlockedBonuses;
    public static int pendingChapterReward;
    public static int newChapter;
    public static int newItem;
    public static int rewardIndex;
    public static int linesOfThree;
    public static int[] tilesClearedByColor;
    public static int linesOfFour;
    public static int linesOfFive;
    public static boolean mapScrolling;
    public static int careerScore;
    public static int packedProgressPoints;
    public static int packedUnlockedChapter;
    public static int mapCursor;
    public static int mapSelection;
    public static int lightningFired;
    public static Font mapFont;
    public static byte[] mode6Completed;
    public static int mode6Level;
    public static int progressPoints;
    public static int waveBombsFired;
    public static int bonusesFromFour;
    public static int bonusesFromFive;
    public static boolean levelKeyFound;
    public static int dialogId;
    public static int dialogPage;
    public static int dialogTimer;
    public static String dialogTitle;
    public static String dialogText;
    public static String dialogButton;
    public static String[] dialogPages;
    public static int dialogFullHeight;
    public static int dialogX;
    public static int dialogY;
    public static boolean dialogNeedsPaint;
    public static boolean dialogPageTurned;
    public static int dialogEnterMode;
    public static int dialogExitMode;
    public static int storyIndex;
    public static int dialogPhase;
    public static int dialogPhaseTimer;
    public static int dialogHeight;
    public static int dialogRestY;
    public static int storyLength;
    public static short[] dialogWrap;
    public static boolean boardSuspended;
    public static int dialogTextAnchor;
    public static String infoTitle;
    public static String infoText;
    public static String[] infoLines;
    public static int dialogIcon;
    public static boolean infoVisible;
    public static int infoX;
    public static int dialogPageTime;
    /**
     * Effects kept in ascending priority order by insertEffect, with at most 256 entries.
     */
    public static Sprite[] effects;
    public static int effectCount;
    public static int trackedEffectCount;
    public static boolean dialogReturnsToMenu;
    public static int saveSize;
    public static boolean boardStarted;
    public static boolean boardResumable;
    public static int recordIndex;
    public static int recordCount;
    public static int[] recordScores;
    public static int[] recordLevels;
    public static int recordTimer;
    public static boolean musicEnabled;
    public static boolean effectsEnabled;
    public static boolean loadStoryArt;
    public static Random random;
    public static Font[] chapterSprites;
    public static String chapterLibraryPath;
    public static int languageIndex;
    public static int loadedChapter;
    public static int musicDelay;
    public static int afterChapterLoad;
    public static int frameWidth;
    public static int frameHeight;
    public static Object cachedImage;
    public static int tipMode;
    public static int effectsVolume;
    public static boolean soundEnabled;
    public static boolean alertEnabled;
    public static int currentSound;
    /**
     * Sound data streams; slots 4 to 10 hold background music loaded by loadBackgroundSound and
     * closed by releaseSounds.
     */
    public static ByteArrayInputStream[] sounds;
    public static Player player;
    public static int[] soundVolumes;
    public static int[] soundTypes;
    public static int[] soundPriorities;
    public static String[] soundMimeTypes;
    /**
     * While positive, keyPressed and keyRepeated ignore input; keyReleased still records releases.
     */
    public static int inputLock;
    public static int keysHeld;
    public static int keysDown;
    public static int keysHeldPrevious;
    /**
     * Key bits from mapKey gathered by the callbacks between frames.
     */
    public static int keysPressed;
    public static int keysReleased;
    /**
     * Ring buffer of mapped keys. keyQueueHead wraps with & 0x1f, and keyQueueSize stops at 32, so
     * older keys get overwritten.
     */
    public static int[] keyQueue;
    public static int keyQueueHead;
    public static int keyQueueSize;
    public static int keyRepeatCount;
    public static int splashKey;
    public static byte[][] textData;
    public static short[][] textOffsets;
    public static String libraryPath;
    public static int libraryEntryCount;
    public static int[] libraryOffsets;
    public static byte[][] libraryCache;
    public static final int[] paletteMasks;
    public static int[] paletteBuffer;
    public static int paletteIndex;
    public static short[] charMap;
    public static byte[] charBuffer;
    public static final byte[] hexDigits;
    public static final byte[] separatorChars;
    public static boolean storyDone;
    public static int storyReveal;
    public static int storyPage;
    public static int storyPageCount;
    public static int storyArtX;
    public static int storyArtSpeed;
    public static String storyText;
    public static int screenId;
    public static int screenTimer;
    public static int storyMode;
    public static int[] screenData;
    public static boolean screenChanged;
    public static int screenFrame;
    public static boolean screenFading;
    public static int subMode;
    public static int dialogFrameWidth;
    public static int dialogFrameHeight;
    public static int dialogScrollOffset;
    public static int dialogScrollAccel;
    public static int[] frameBounds;
    public static boolean titleShown;
    public static int[] spriteEntryTemplate;
    public static int[][] spriteEntries;
    public static int[][] pendingSpriteEntries;
    public static int[] waveTable;
    public static int spriteEntryCount;
    public static int pendingSpriteCount;
    public static final int[] chapterColors;
    public static int backgroundIndex;
    public static boolean backdropDrawn;
    public static int xpBarFill;
    public static int xpBarWidth;
    public static int xpBarTarget;
    public static boolean experienceAdded;
    public static int displayedExperience;
    public static boolean experienceEnabled;
    public static boolean advanceRequested;
    public static boolean xpUpdatePending;
    public static boolean stageBarOn;
    public static boolean newRecord;
    public static int recordType;
    public static int furthestStage;
    public static int xpBarY;
    public static final int[] experienceLevels;
    public static final int maxExperience;
    public static final byte[] rankLevels;
    public static final int rankCount;
    public static int[] lockedList;
    public static Sprite rankSprite;
    /**
     * Each entry is day << 16 | score, sorted by descending score; 0 marks an empty slot.
     */
    public static int[] highScores;
    public static boolean pauseHidden;
    public static int highScoreIndex;
    public static boolean menuVisible;
    public static boolean restartOnLoad;
    public static boolean demoDone;
    public static int[] tipQueue;
    public static int[] tipIcons;
    public static boolean statsShown;
    public static int redrawScreen;
    public static int redrawBuffer;
    public static Font hudFont;
    public static Font headerFont;
    public static Font textFont;
    public static Font scoreFont;
    public static Font numberFont;
    public static Font[] sprites;
    public static Font gemSprite;
    public static Font[] gemSprites;
    public static Font backgroundSprite;
    public static Font lineSprite;
    public static Font cursorSpriteSheet;
    public static boolean cheatUnlocked;
    /**
     * Number of key-sequence steps matched so far; reaching 5 sets cheatUnlocked.
     */
    public static int cheatStep;
    public static int cheatCode;
    public static String appVersion;
    public static String versionProperty;
    public static String recordStoreName;

    static {
        highlightColors = new int[]{16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
        themeColors = new int[]{3889207, 7184671, 5057123, 9398204, 9580079, 14835527, 5974627, 10837167, 3102827,
                1817562, 7995392, 10485760, 9453568, 13663232, 1661541, 2067874};
        itemOrder = new byte[]{2, 3, 4, 0, 6, 7, 1, 0, 5, 0};
        itemVisible = new boolean[]{true, true, true, true, false, true, true, false, true, false};
        bonusSteps = new int[]{0, 40, 60, 80, 120};
        alternateFlags = new int[]{1, 0, 1, 0, 1, 0, 1, 0};
        zoneModeBit = 4;
        zoneMarker = 51;
        savedSound = -2;
        paused = false;
        pendingAction = -1;
        quitRequested = false;
        initialized = false;
        soundOnPending = false;
        soundOffPending = false;
        menuMusicPending = false;
        storeOpened = false;
        alertToggleCommand = -30;
        catalogOpened = false;
        keyLocked = false;
        confirmPending = false;
        backPending = false;
        // The lite menu is the same list without entry 72. run switches to it when the splash
        // object reports that it is unavailable.
        mainMenu = new int[]{0, 1, 2, 9, 72, 395, 6, 33, 8, 71, 65};
        mainMenuLite = new int[]{0, 1, 2, 9, 395, 6, 33, 8, 71, 65};
        menuConfirm = new int[]{3, 9, 64, 65};
        menuOptions = new int[]{5, 12, 23, 64, 65};
        menuSettings = new int[]{6, 26, 28, 30, 405, 5, 25, 7, 64, 65};
        menuSettingsLite = new int[]{6, 26, 28, 30, 405, 64, 65};
        menuPause = new int[]{71, 35, 34, 403, 33, 36, 0, 8, 71, 65};
        menuPauseLite = new int[]{71, 35, 403, 33, 0, 8, 71, 65};
        menuResetDone = new int[]{71, 71};
        menuTitle = new int[]{71, 71, 71};
        menuResult = new int[]{71, 36, 413, 0, 71, 65};
        menuGoal = new int[]{34, 64, 71};
        menuResetConfirm = new int[]{25, 42, 43, 71, 65};
        menuSoundQuestion = new int[]{59, 60, 61, 71, 65};
        menuMainMenuConfirm = new int[]{0, 45, 46, 71, 65};
        menuSound = new int[]{3, 51, 52, 64, 65};
        menuNewGameConfirm = new int[]{2, 48, 49, 71, 65};
        menuAbout = new int[]{381, 45, 71, 71};
        menuExit = new int[]{8, 39, 40, 71, 65};
        menuRestartConfirm = new int[]{53, 54, 55, 71, 65};
        menuGameOver = new int[]{77, 57, 58, 71, 71};
        menuLineOffsets = new byte[20];
        stateStack = new int[8];
        menuStack = new int[8][];
        selectionStack = new int[8];
        // -1 marks an empty menu stack, so the first pushMenu writes slot 0.
        menuDepth = -1;
        leftSoftKey = 71;
        rightSoftKey = 71;
        highlightedKey = -1;
        newBadgeY = -1;
        titleVisible = false;
        pageCount = 1;
        pageTitleId = 1;
        pageOrder = new int[6];
        tutorialCells = new int[][]{{5, 2}, {1, 5}};
        spriteCacheFlags = new boolean[]{false, false, false, false, false, false, false, false, false, false, false,
                true, true, true, false, false, false, true, true, true, false, false, true, true, true, true, true,
                false, true, false, false, true, true, true, true, true, true, true, true, true, false};
        loadingStep = -1;
        popupVisible = false;
        bitMasks = new int[]{1, 2, 4, 8, 16, 32};
        textIds = new int[]{226, 255, 398, 256, 227, 258, 400, 259, 402, 260, 402, 261, 228, 212, 228, 215, 228, 218,
                228, 223, 228, 205, 244, 245, 248, 252, 228, 253, 236, 237, 228, 242, 238, 239, 396, 397};
        columnHeights = new byte[8];
        rowBuffer = new byte[16];
        levelCleared = new byte[56];
        levelTimes = new byte[56];
        keyLevels = new byte[16];
        achievementFlags = new byte[19];
        hintVisible = false;
        hintEnabled = false;
        swapTarget = -1;
        boardBusy = false;
        levelComplete = false;
        timeLow = false;
        showPause = false;
        firstRun = true;
        gameSaved = false;
        canSave = true;
        scoreLocked = false;
        columnOffsets = new int[10];
        rowOffsets = new int[10];
        boardWidth = 8;
        boardHeight = 8;
        boardShuffling = false;
        noMoves = false;
        boardSettled = false;
        // 64 = boardWidth * boardHeight (8 × 8); every per-cell array below uses the same x + y *
        // 8 index.
        cells = new int[64];
        cellNext = new int[64];
        matchMask = new int[64];
        cellDrawX = new int[64];
        cellDrawY = new int[64];
        cellVelocity = new int[64];
        cellLocked = new byte[64];
        cellFrozen = new byte[64];
        cellHits = new byte[64];
        cellClearTick = new byte[64];
        cellClearDelay = new int[64];
        cellMarks = new byte[64];
        cellRedraw = new byte[64];
        cellBombDirections = new byte[64];
        cellTargetX = new int[64];
        cellTargetY = new int[64];
        cellOffsetX = new int[64];
        cellOffsetY = new int[64];
        pushFlags = new int[64];
        cellDelay = new int[64];
        columnDrops = new byte[8];
        hudValues = new int[5];
        hudTargets = new int[5];
        achievementQueue = new int[5];
        goalProgress = new int[4];
        gemTypes = 6;
        difficulty = 1;
        matchLengths = new int[32];
        matchStarts = new int[32];
        matchDirections = new byte[32];
        matchTypes = new int[32];
        matchPure = new byte[32];
        matchIndex = -1;
        levelFailed = false;
        cellBackup = new int[64];
        undoAvailable = false;
        awardPopupPending = false;
        blastSize = 1;
        lightningWidth = 1;
        scrollDone = false;
        effectsVisible = false;
        challengeMode = false;
        // Sized from levelCleared, so these must follow its allocation.
        levelBestScores = new int[levelCleared.length];
        levelBestLinesAtOnce = new int[levelCleared.length];
        levelMoveCounts = new int[levelCleared.length];
        challengeLevel = false;
        // Index offsets to a cell's neighbours on the 8-wide board: none, right, left, down and
        // up.
        cellSteps = new int[]{0, 1, -1, 8, -8};
        swapValid = false;
        selectedCell = -1;
        cellSelected = false;
        dragging = false;
        dragMoved = false;
        // neighborDx and neighborDy give the four directions right, left, down and up;
        // evaluateMove and scanMatches use them to try neighbour types.
        neighborDx = new int[]{1, -1, 0, 0};
        neighborDy = new int[]{0, 0, 1, -1};
        bonusMultiplier = 1;
        bonusActive = false;
        bonusY = -1;
        bonusShown = false;
        bonusEnding = false;
        coinSpeed = 4;
        coinY = 119;
        coinMax = 17;
        cellTypesSaved = new byte[64];
        cellStatesSaved = new byte[64];
        cellLocksSaved = new byte[64];
        cellFrozenSaved = new byte[64];
        // These arrays are sized from coinMax, so they must follow its assignment of 17.
        coinPosX = new int[coinMax];
        coinPosY = new int[coinMax];
        coinSpeedX = new int[coinMax];
        zoneActive = new int[coinMax];
        coinTimers = new int[coinMax];
        coinFrames = new byte[coinMax];
        coinTypes = new byte[coinMax];
        coinTargetX = new int[coinMax];
        coinTargetY = new int[coinMax];
        lineGoalSequence = new short[15];
        levelScoreGoals = new int[]{500, 750, 1000, 1250, 1500, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000, 5500,
                6000};
        levelGemGoals = new int[]{10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80};
        colorRanking = new int[6];
        mode0Level = -1;
        mode1Level = -1;
        mode2Level = -1;
        mode3Level = -1;
        mode4Level = -1;
        mode5Level = -1;
        resourcesLoading = false;
        boltX = new int[40];
        boltY = new int[40];
        boltNextX = new int[40];
        boltNextY = new int[40];
        boltColumn = new int[40];
        boltRow = new int[40];
        blastRadius = 3;
        bonusTriggered = false;
        lineGoal = false;
        gemCounts = new int[6];
        gemGoals = new int[6];
        gemCollected = new int[6];
        gemBonus = new int[6];
        gemColors = new int[6];
        rewardShown = false;
        rewardPending = false;
        rewardClaimed = false;
        pendingChapterReward = -1;
        newChapter = -1;
        newItem = -1;
        rewardIndex = -1;
        tilesClearedByColor = new int[6];
        mapSelection = -1;
        mode6Level = -1;
        progressPoints = -1;
        levelKeyFound = false;
        dialogId = -1;
        dialogPage = -1;
        boardSuspended = false;
        infoTitle = "";
        infoText = "";
        // The capacity of 256 is the limit that insertEffect checks before inserting.
        effects = new Sprite[256];
        // With the current lengths this is 348 + 672 + 19 + 22 = 1061. It changes whenever
        // levelCleared or achievementFlags are resized.
        saveSize = 348 + 4 * levelCleared.length + 4 * levelBestLinesAtOnce.length + 4 * levelMoveCounts.length
                + achievementFlags.length + 8 + 8 + 4 + 1 + 1;
        boardStarted = false;
        boardResumable = true;
        recordScores = new int[3];
        recordLevels = new int[3];
        musicEnabled = true;
        effectsEnabled = true;
        loadStoryArt = false;
        random = new Random();
        loadedChapter = -1;
        soundEnabled = false;
        alertEnabled = true;
        currentSound = -2;
        soundVolumes = new int[28];
        soundTypes = new int[28];
        soundPriorities = new int[28];
        soundMimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        // The length of 32 matches the & 0x1f wrap and the size cap in keyPressed.
        keyQueue = new int[32];
        textData = new byte[2][];
        textOffsets = new short[2][];
        paletteMasks = new int[]{-668729308, -668721920, -669712370, -668791296, -671080704, -670498786, -669318144,
                -671088626};
        charMap = null;
        charBuffer = new byte[99];
        hexDigits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        separatorChars = new byte[]{44, 46, 125, 46, 125, 46, 125, 46, 125, 125, 125, 125, 125};
        storyDone = false;
        storyText = null;
        screenChanged = false;
        screenFading = false;
        spriteEntryTemplate = new int[21];
        spriteEntries = new int[225][21];
        pendingSpriteEntries = new int[225][21];
        waveTable = new int[320];
        chapterColors = new int[]{2786737, 14045466, 2632266, 3381725, 8939212, 8960768, 3415376, 13391155};
        backdropDrawn = false;
        xpBarWidth = 80;
        experienceAdded = false;
        experienceEnabled = true;
        experienceLevels = new int[]{2750, 5150, 8750, 11350, 15050, 18850, 21750, 24750, 27850, 30050, 33350, 36750,
                39250, 41850, 44550, 47350, 50250, 53250, 56350, 59550, 62850, 65250, 69750, 72350, 75950, 78650,
                81450, 84350, 87350, 90450, 93650, 96850, 99150, 102550, 105050, 108650, 111350, 114150, 117050,
                120050, 123150, 126350, 129750, 132250, 135850, 138550, 141350, 144250, 147150, 150150, 153250,
                158450, 161750, 164150, 167650, 170250, 173950, 177750, 183650, 189650, 195650, 201750, 207950,
                214250, 220650, 227150, 233750, 240450, 247250, 254150, 261150, 268250, 275450, 282650, 289950,
                297350, 304850, 312450, 320150, 327850, 335650, 343450, 351350, 359350, 367450, 375650, 383950,
                392350, 400750, 409250, 417850, 426450, 435150, 443950, 452850, 461850, 470950, 480150, 489450,
                498850};
        // The last threshold of experienceLevels, which is 498850.
        maxExperience = experienceLevels[experienceLevels.length - 1];
        rankLevels = new byte[]{2, 6, 10, 13, 17, 20, 23, 27, 29, 33, 36, 41, 44, 47, 51, 54};
        // Equals 16, the number of entries in rankLevels.
        rankCount = rankLevels.length;
        highScores = new int[]{0, 0, 0, 0, 0};
        pauseHidden = false;
        tipQueue = new int[9];
        tipIcons = new int[9];
        statsShown = false;
        appVersion = "x.x.x";
        versionProperty = "MIDlet-Version";
        recordStoreName = "CasinoDQ";
    }

    public GameCanvas() {
        // instance must be set before the thread starts, because run passes it to ObjSplash.init.
        instance = this;
        Display.getDisplay(GloftDIT2.getInstance()).setCurrent(this);
        setFullScreenMode(true);
        // The new thread runs run(), which drives the whole update and paint loop until
        // quitRequested is set.
        new Thread(this).start();
    }

    /**
     * Called from showNotify and after a long paint gap. It picks whether the pause overlay is
     * drawn, clears paused, restarts menu or saved sounds for the current screen, and moves some
     * confirmation menus back to a fixed default selection.
     */
    public static void resumeGame() {
        // The pause overlay is shown only in a normal game: not in the tutorial, not in challenge
        // mode, not in game type 7, and not after the level is complete.
        if (!tutorialActive && !challengeMode && gameType != 7 && !levelComplete) {
            showPause = true;
        } else {
            showPause = false;
        }
        // -1 forces a full redraw of the back buffer on the next frames.
        redrawBuffer = -1;
        Thread.yield();
        // Cleared after yielding, so the game thread takes up ticking again only after the redraw
        // has been requested.
        paused = false;
        // Screens.resetInputState is called here with 5, while pause calls it with 0.
        Screens.resetInputState(5);
        // Menu-like screens (2, 12, 15 and 42 with no menu transition running, or 1 once
        // loadingStep is -2) restart sound 3, but only for the listed menus.
        if (ScreenRenderer.getState() == 2 && menuTransition == 0 || ScreenRenderer.getState() == 1 && loadingStep == -2
                || ScreenRenderer.getState() == 12 && menuTransition == 0 || ScreenRenderer.getState() == 15 && menuTransition == 0
                || ScreenRenderer.getState() == 42 && menuTransition == 0) {
            if (currentMenu == mainMenu || currentMenu == menuTitle || currentMenu == menuSettings
                    || currentMenu == menuResetConfirm || currentMenu == menuSoundQuestion || currentMenu == menuNewGameConfirm
                    || currentMenu == menuExit || currentMenu == menuResetDone || currentMenu == menuOptions) {
                playSound(3, 3, 3);
            }
        } else if (ScreenRenderer.getState() == 22) {
            // On the story screen (state 22), background music saved by pause in the range 4..10
            // is restarted with loop count -1, and the saved value is then cleared to -2.
            if (savedSound != -2) {
                switch (savedSound) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        playSound(savedSound, -1);
                        break;
                    default:
                        break;
                }
            }
            savedSound = -2;
        } else if (ScreenRenderer.getState() != 12) {
            // In other states, sound 3 restarts in state 23 during challenge mode, or in state 4
            // during a normal game of type 0.
            if (ScreenRenderer.getState() == 23 && challengeMode) {
                playSound(3, 3, 3);
            } else if (ScreenRenderer.getState() == 4 && !challengeMode && !tutorialActive && gameType == 0) {
                playSound(3, 3, 3);
            }
        }
        // The blocks below reset the confirmation menus to selection 2 (selection 1 for the
        // game-over menu), so a resumed prompt does not keep the choice it had before the
        // interruption.
        if (ScreenRenderer.getState() == 2 && currentMenu == menuSoundQuestion) {
            menuSelection = 2;
        }
        if ((ScreenRenderer.getState() == 2 || ScreenRenderer.getState() == 5) && currentMenu == menuExit) {
            menuSelection = 2;
        }
        if ((ScreenRenderer.getState() == 2 || ScreenRenderer.getState() == 5) && currentMenu == menuRestartConfirm) {
            menuSelection = 2;
        }
        if (ScreenRenderer.getState() == 2 && currentMenu == menuGameOver) {
            menuSelection = 1;
        }
        // A game paused on sub-state 23 comes back to the high-score view.
        if (ScreenRenderer.getState() == 4 && gameSubState == 23) {
            Screens.showHighScores(false);
        }
        if (ScreenRenderer.getState() == 2 && currentMenu == menuResetConfirm) {
            menuSelection = 2;
        }
        if ((ScreenRenderer.getState() == 2 || ScreenRenderer.getState() == 5) && currentMenu == menuMainMenuConfirm) {
            menuSelection = 2;
        }
        if ((ScreenRenderer.getState() == 2 || ScreenRenderer.getState() == 5) && currentMenu == menuSound) {
            menuSelection = 2;
        }
        if ((ScreenRenderer.getState() == 2 || ScreenRenderer.getState() == 5) && currentMenu == menuRestartConfirm) {
            menuSelection = 2;
        }
    }

    /**
     * Shared by hideNotify and the paint-gap check: it requests a full redraw and then runs pause.
     */
    private void onHide() {
        Thread.yield();
        redrawBuffer = -1;
        pause();
    }

    /**
     * Platform callback when the canvas stops being visible.
     */
    public final void hideNotify() {
        onHide();
    }

    /**
     * Platform callback when the canvas becomes visible again: it resumes, forces a full redraw,
     * and asks for a repaint.
     */
    public final void showNotify() {
        resumeGame();
        redrawBuffer = -1;
        repaint();
    }

    /**
     * Makes this canvas the current Displayable again, for example after another screen was shown.
     */
    public final void makeCurrent() {
        Display.getDisplay(GloftDIT2.getInstance()).setCurrent(this);
    }

    /**
     * Stops updates by setting paused, saves and stops the current sound, clears input and the
     * menu transition, and then takes action for the current screen.
     */
    public final void pause() {
        paused = true;
        redrawScreen = -1;
        if (ScreenRenderer.getState() == 24) {
            redrawBuffer = -1;
        }
        // Saved before stopping, so resumeGame can restart background music in states 22.
        savedSound = Screens.getSoundState();
        Screens.stopSound();
        Screens.resetInputState(0);
        menuTransition = 0;
        switch (ScreenRenderer.getState()) {
            case 2:
            case 5:
                // Already on the pause menu, so nothing more is needed.
                if (currentMenu == menuPause) {
                    return;
                }
                if (currentMenu == mainMenu) {
                    redrawBuffer = -1;
                    return;
                }
                break;
            case 4:
                // Sub-state 23 is the high-score view that resumeGame reopens. In other sub-states
                // an open dialog is closed and the board is paused, and if the board is animating,
                // pendingAction 2 is queued instead.
                if (gameSubState != 23) {
                    // An active board is stopped and marked in boardSuspended.
                    if (GameLogic.isDialogOpen()) {
                        GameLogic.closeDialog();
                        BoardLogic.pauseGame();
                        boardSuspended = true;
                    } else if (BoardLogic.isAnimating()) {
                        pendingAction = 2;
                    }
                }
                // One more tick and repaint, so the paused frame is drawn even though run stops
                // ticking while paused is set.
                ScreenRenderer.tick();
                redrawBuffer = -1;
                repaint();
                break;
            case 22:
                // The story screen keeps its place on the screen stack and switches to the lite
                // pause menu in state 5.
                ScreenRenderer.pushScreen();
                ScreenRenderer.setScreen(menuPauseLite, 1);
                ScreenRenderer.switchState(5);
                screenChanged = true;
                return;
            default:
                break;
        }
    }

    /**
     * Saves the game through GameLogic.persistGame only after a board has started and while it is
     * still marked as resumable.
     */
    public static void saveIfResumable() {
        if (boardStarted && boardResumable) {
            GameLogic.persistGame(true);
        }
    }

    public final void run() {
        // Starts at state 0, which paint draws as the splash screen.
        ScreenRenderer.switchState(0);
        while (!quitRequested) {
            long frameStart = System.currentTimeMillis();
            // The splash object is set up once, on the game thread's first pass.
            if (!initialized) {
                ObjSplash.init(GloftDIT2.splashSource, instance, 128, 160);
                if (!ObjSplash.isAvailable()) {
                    mainMenu = mainMenuLite;
                }
                initialized = true;
            }
            Thread.yield();
            // While paused, the loop does nothing but yield until resumeGame clears the flag.
            if (!paused) {
                // Keys are read first, so the tick sees this frame's input; frameReady brackets
                // the tick so paint never draws a half-updated frame.
                Screens.updateKeys();
                frameReady = false;
                ScreenRenderer.tick();
                frameReady = true;
                repaint();
                // serviceRepaints blocks until paint has run, so drawing ends before the next
                // update starts.
                serviceRepaints();
                // Throttling is skipped in states 9 and 11, on the splash once stateTimer reaches
                // 6, and on the loading screen until loadingStep reaches -2, so those run as fast
                // as they can.
                int throttle = 1;
                if (state == 9 || state == 11) {
                    throttle = 0;
                }
                if (state == 0 && stateTimer >= 6) {
                    throttle = 0;
                }
                if (state == 1 && loadingStep != -2) {
                    throttle = 0;
                }
                if (throttle != 0) {
                    try {
                        // Waits until 71 ms have passed since the start of the frame; the now >=
                        // frameStart test ends the wait if the clock goes backward.
                        for (long now = System.currentTimeMillis(); now - frameStart < 71L
                                && now >= frameStart; now = System.currentTimeMillis()) {
                            Thread.sleep(0L);
                        }
                    } catch (Exception e) {}
                }
                // Key sequence detection: each step reads the expected key bit from a packed byte sequence
                if (cheatStep < 5) {
                    // The flag stays false until the whole sequence is entered.
                    cheatUnlocked = false;
                    if (keysDown != 0) {
                        // (5 - cheatStep - 1) << 3 selects one byte of the packed constant for
                        // each step: step 0 shifts by 32 and reads the top byte, and step 4 shifts
                        // by 0 and reads the lowest. That byte is a key bit number. cheatCode
                        // records which of the four constants matched.
                        if ((keysDown & 1 << (int) (77326780163L >> (5 - cheatStep - 1 << 3) & 0xffL)) != 0) {
                            cheatStep++;
                            cheatCode = 0;
                        } else if ((keysDown & 1 << (int) (77326780161L >> (5 - cheatStep - 1 << 3) & 0xffL)) != 0) {
                            cheatStep++;
                            cheatCode = 1;
                        } else if ((keysDown & 1 << (int) (77326780167L >> (5 - cheatStep - 1 << 3) & 0xffL)) != 0) {
                            cheatStep++;
                            cheatCode = 2;
                        } else if ((keysDown & 1 << (int) (77326780169L >> (5 - cheatStep - 1 << 3) & 0xffL)) != 0) {
                            cheatStep++;
                            cheatCode = 3;
                        } else {
                            // Any other key pressed resets the sequence to its first step.
                            cheatStep = 0;
                        }
                    }
                } else {
                    // After five matched steps the check stops running and the flag stays set.
                    cheatUnlocked = true;
                }
                // 0x18000 is the pair of bits that mapKey gives to key codes -7 and -6. Whenever
                // either of them is down, a release is generated for both.
                if ((keysDown & 0x18000) != 0) {
                    keyReleased(-6);
                    keyReleased(-7);
                }
            }
        }
        // Reached only after quitRequested is set; it ends the application.
        GloftDIT2.getInstance().destroyApp(true);
    }

    public final synchronized void paint(Graphics g) {
        long now;
        // A paint more than 1500 ms after the previous one (but not the first paint) is handled as
        // if the canvas had been hidden and shown again. The main menu and the sound question menu
        // in state 2 are left out of this.
        if ((now = System.currentTimeMillis()) - lastPaintTime > 1500L && lastPaintTime != 0L
                && (ScreenRenderer.getState() != 2 || currentMenu != mainMenu && currentMenu != menuSoundQuestion)) {
            onHide();
            resumeGame();
        }
        lastPaintTime = now;
        // paint draws only once per completed update. run sets frameReady after ScreenRenderer.tick, so
        // a system repaint between updates draws nothing new.
        if (!frameReady) {
            return;
        }
        // Consumed here, so a second system repaint before the next tick returns early.
        frameReady = false;
        // Valid only during paint; it is cleared again at the end.
        currentGraphics = g;
        switch (state) {
            case 0:
                ScreenRenderer.drawSplashScreen(g);
                break;
            case 1:
                ScreenRenderer.drawLoadingScreen(g);
                break;
            case 2:
            case 5:
                ScreenRenderer.drawMenuScreen(g);
                break;
            case 4:
                {
                    // The paused overlay replaces the board, and is left out only when pauseHidden
                    // is set.
                    if (showPause && !tutorialActive && !challengeMode) {
                        if (!pauseHidden) {
                            BoardLogic.drawPaused(g);
                        }
                        break;
                    }
                    // The board is drawn only while no dialog is open; an open dialog is drawn
                    // over the screen after the switch.
                    if (!GameLogic.isDialogOpen()) {
                        BoardLogic.paintGame(g);
                    }
                    BoardLogic.isAnimating();
                    // Sub-state 19 clears the effect flag and the key-found state on every paint.
                    if (gameSubState == 19) {
                        effectsVisible = false;
                        Screens.setKeyFound(false);
                    }
                    break;
                }
            case 7:
                GameLogic.drawDemoScreen(g);
                break;
            case 10:
                ObjSplash.paint(g);
                break;
            case 12:
                ScreenRenderer.drawPageScreen(g);
                break;
            case 15:
                BoardLogic.paintLevelStart(g);
                break;
            case 18:
                if (effectsVisible) {
                    BoardLogic.paintLevelTransition(g);
                }
                break;
            case 19:
                ScreenRenderer.drawScreen(g);
                break;
            case 21:
                Screens.paintChapterLoading(g);
                break;
            case 22:
                Screens.drawStoryScreen(g);
                break;
            case 23:
                BoardLogic.paintLoading(g, 5);
                break;
            case 24:
                BoardLogic.paintLoading(g, 5);
                break;
            case 41:
                ScreenRenderer.drawLoadingTip(g, 50);
                break;
            case 42:
                BoardLogic.paintScoreSummary(g);
                break;
            case 43:
                BoardLogic.paintLoading(g, 5);
                break;
            default:
                break;
        }
        // Dialogs are drawn over every state except the menu states 2 and 5 and the page screen
        // 12.
        if (GameLogic.isDialogOpen() && state != 2 && state != 5 && state != 12) {
            GameLogic.drawDialog(g);
        }
        // Overlay.paint runs last on every paint, so it appears on top of everything else.
        Overlay.paint(g);
        currentGraphics = null;
    }

    // Pushes the current menu onto the navigation stack
    public static void pushMenu(int menuId) {
        // Incremented before writing, so with menuDepth at -1 the first push fills slot 0; the
        // eight-entry stacks hold at most eight levels.
        menuDepth++;
        stateStack[menuDepth] = menuId;
        menuStack[menuDepth] = currentMenu;
        selectionStack[menuDepth] = menuSelection;
        // The new menu starts at selection 1, with its timer reset.
        menuSelection = 1;
        stateTimer = 0;
    }

    /**
     * Draws text wrapped to 128 pixels and centred at x 64 on the line at messageY, with an
     * optional palette swap. It blinks by drawing only when frameCounter % 8 is below 6, which is
     * 6 of every 8 frames.
     */
    public static void drawMessage(Graphics graphics, Font font, String text, int palette) {
        if (frameCounter % 8 < 6) {
            // The vertical offset depends on the screen. For example, with popupTop 40,
            // popupHeight 60 and offset -10, the text's bottom lands at 40 + 60 + 25 - 19 + 10 + 8
            // = 124.
            int offset = -10;
            if (ScreenRenderer.getState() == 4 && (gameSubState == 45 || gameSubState == 46)) {
                offset = 3;
            } else if (ScreenRenderer.getState() == 2 && currentMenu == menuAbout) {
                offset = 15;
            }
            // Sub-state 8 always uses the default offset, even over the checks above.
            if (gameSubState == 8) {
                offset = -10;
            }
            short[] lines = font.wrapText(text, 128);
            int oldPalette = 0;
            // A palette of -1 keeps the font's current colours; any other value sets a highlight
            // colour and palette, which are restored after drawing.
            if (palette > -1) {
                oldPalette = font.palette;
                fontPalette.setColor(16759296);
                font.setPalette(palette);
            }
            // This check comes after the others, so the reset-done menu always gets offset 1.
            if (currentMenu == menuResetDone) {
                offset = 1;
            }
            // A caller may set messageY ahead of time; 0 means compute it from the last popup
            // frame.
            if (messageY == 0) {
                messageY = popupTop + popupHeight + 25 - 19 - offset + 8;
            }
            font.drawWrapped(graphics, text, lines, 64, messageY, 0, -1, Graphics.BOTTOM | Graphics.HCENTER);
            // Reset after each draw, so the next call computes its position again unless a caller
            // sets it.
            messageY = 0;
            if (palette > -1) {
                fontPalette.setColor(16777215);
                font.setPalette(oldPalette);
            }
        }
    }

    /**
     * Overload without extraHeight, which is passed as 0; the graphics argument is not forwarded,
     * because drawing goes to bufferGraphics.
     */
    public static int drawPopup(Graphics graphics, int centerY, int maxHeight, Font titleFont, String title,
            Font bodyFont, String body, int wrapWidth, int lineSpacing, Font iconSprite, int iconFrame,
            boolean reserveIcon, int padding, int page, int pageCount) {
        return drawPopup(graphics, centerY, maxHeight, titleFont, title, bodyFont, body, wrapWidth, lineSpacing,
                iconSprite, iconFrame, reserveIcon, 0, padding, page, pageCount);
    }

    /**
     * A page of -1 means a popup with one page: no footer tile and the framed style. Any other
     * page number turns on both hasFooter and plainFrame.
     */
    public static int drawPopup(Graphics graphics, int centerY, int maxHeight, Font titleFont, String title,
            Font bodyFont, String body, int wrapWidth, int lineSpacing, Font iconSprite, int iconFrame,
            boolean reserveIcon, int extraHeight, int padding, int page, int pageCount) {
        return drawPopup(centerY, maxHeight, titleFont, title, bodyFont, body, wrapWidth, lineSpacing, iconSprite,
                iconFrame, reserveIcon, extraHeight, padding, page != -1, page, pageCount, page != -1);
    }

    /**
     * Sizes a popup from its icon, body text and padding, draws the frame and title centred on
     * centerY, then draws the icon, the body bottom-aligned inside the frame, and an "n/m" page
     * indicator when there is more than one page. Returns the final height.
     */
    public static int drawPopup(int centerY, int maxHeight, Font titleFont, String title, Font bodyFont, String body,
            int wrapWidth, int lineSpacing, Font iconSprite, int iconFrame, boolean reserveIcon, int extraHeight,
            int padding, boolean hasFooter, int page, int pageCount, boolean plainFrame) {
        // The rectangle values from getFrameRect are shifted right by 8, which turns them from
        // 8-bit fixed point into pixels.
        int iconHeight = 0;
        if (iconFrame != -1) {
            int[] rect = new int[4];
            iconSprite.getFrameRect(rect, iconFrame, 0, 0, 0, 0, 0);
            iconHeight = rect[3] - rect[1] >> 8;
        } else if (reserveIcon) {
            iconHeight = 0;
            int[] rect = new int[4];
            for (int frame = 0; frame < iconSprite.frames.length; frame++) {
                iconSprite.getFrameRect(rect, frame, 0, 0, 0, 0, 0);
                if (rect[3] - rect[1] >> 8 > iconHeight) {
                    iconHeight = rect[3] - rect[1] >> 8;
                }
            }
        }
        // -1 keeps the font's current line spacing.
        if (lineSpacing != -1) {
            bodyFont.lineSpacing = lineSpacing;
        }
        // Wrapping fills Font.lineSizes, whose first entry is the line count used for textHeight.
        bodyFont.wrapText(body, wrapWidth);
        // For example, 3 lines, lineH 10 and spacing 2 give 3*10 + 2*2 = 34.
        int textHeight = Font.lineSizes[0] * Font.lineH + (Font.lineSizes[0] - 1) * bodyFont.lineSpacing;
        // Padding goes above and below the text, plus one more gap when an icon takes space.
        int paddingCount = 2;
        if (iconFrame != -1 || reserveIcon) {
            paddingCount++;
        }
        int height;
        // For example, padding 4, no icon and textHeight 34 give 8 + 34 = 42; an icon 16 pixels
        // high makes it 12 + 16 + 34 = 62. The result is capped at maxHeight.
        if ((height = padding * paddingCount + iconHeight + extraHeight + textHeight) > maxHeight) {
            height = maxHeight;
        }
        // The minimum of 39 is applied after the cap, so it wins even when maxHeight is smaller.
        if (height < 39) {
            height = 39;
        }
        // The header font is drawn with palette 1 and a highlight colour for the title, and both
        // are restored right after the frame is drawn.
        int oldPalette = titleFont.palette;
        if (titleFont.equals(headerFont)) {
            fontPalette.setColor(16759296);
            titleFont.setPalette(1);
        }
        // The frame is centred on centerY. drawFrameImpl records this top and height in popupTop
        // and popupHeight for drawMessage.
        drawFrame(bufferGraphics, centerY - (height >> 1), height, title != null, titleFont, title, hasFooter,
                plainFrame);
        fontPalette.setColor(16777215);
        titleFont.setPalette(oldPalette);
        if (iconFrame != -1) {
            // The icon is centred in the space above the text: half of (height - padding -
            // textHeight), measured from the frame top.
            int iconY = (height - padding - textHeight >> 1) + centerY - (height >> 1) - (iconHeight >> 1);
            // Sub-state 22 puts the icon at a fixed 13 pixels above the centre.
            if (gameSubState == 22) {
                iconSprite.paintFrame(bufferGraphics, iconFrame, 64, centerY - 13, 0, 0, 0);
            } else {
                iconSprite.paintFrame(bufferGraphics, iconFrame, 64, iconY, 0, 0, 0);
            }
        }
        // Font.lineSizes is static, and drawing the frame wraps the title in between. The body is
        // therefore wrapped again before its lines are read.
        bodyFont.wrapText(body, wrapWidth);
        // The body is anchored at its bottom, one padding above the lower edge of the frame, so
        // extra height goes above the text.
        bodyFont.drawWrapped(bufferGraphics, body, Font.lineSizes, 64, centerY + (height >> 1) - padding,
                0, -1, Graphics.BOTTOM | Graphics.HCENTER);
        // The page counter is drawn below the frame edge along with frame 4 of sprite sheet 11,
        // and only when there is more than one page.
        if (page != -1 && pageCount > 1) {
            int savedPalette = titleFont.palette;
            if (titleFont.equals(headerFont)) {
                fontPalette.setColor(16777215);
                titleFont.setPalette(0);
            }
            titleFont.drawString(bufferGraphics, new StringBuffer().append(page).append("/").append(pageCount)
                    .toString(), 64, centerY + (height >> 1) + 25 - 18 - 2, Graphics.VCENTER | Graphics.HCENTER);
            fontPalette.setColor(16777215);
            titleFont.setPalette(savedPalette);
            sprites[11].paintFrame(bufferGraphics, 4, 64, centerY + (height >> 1) + 25 - 18, 0, 0, 0);
        }
        return height;
    }

    /**
     * Overload that draws the decorated frame, with plainFrame false.
     */
    public static void drawFrame(Graphics graphics, int top, int height, boolean hasTitle, Font font, String title,
            boolean hasFooter) {
        drawFrame(graphics, top, height, hasTitle, font, title, hasFooter, false);
    }

    /**
     * Thin wrapper that forwards to drawFrameImpl.
     */
    public static void drawFrame(Graphics graphics, int top, int height, boolean hasTitle, Font font, String title,
            boolean hasFooter, boolean plainFrame) {
        drawFrameImpl(graphics, top, height, hasTitle, font, title, hasFooter, plainFrame);
    }

    /**
     * Draws a popup frame: a themed background fill, side tiles repeated every 10 pixels, top and
     * bottom edge tiles, and an optional title. The top and bottom tiles sit outside the given
     * rectangle. For example, top 50, height 40, a title and no footer give top 30 and height 66
     * after growing, with insets 20 and 6, so the side tiles fill y 50 to 90, exactly the given
     * rectangle.
     */
    private static void drawFrameImpl(Graphics graphics, int top, int height, boolean hasTitle, Font font,
            String title, boolean hasFooter, boolean plainFrame) {
        // Stored before the height and top grow for the edge tiles, so readers see the inner
        // rectangle.
        popupHeight = height;
        popupTop = top;
        int topTile = -1;
        int bottomTile = -1;
        int leftTile = -1;
        int rightTile = -1;
        int topInset = 0;
        int bottomInset = 0;
        // The decorated style picks its tiles from the screen: the main menu, the pause menu and
        // the story screen use side tiles 18 and 19, and other screens use 16 and 17.
        if (!plainFrame) {
            if (ScreenRenderer.getState() == 2 && currentMenu == mainMenu || ScreenRenderer.getState() == 5 && currentMenu == menuPause
                    || ScreenRenderer.getState() == 22) {
                leftTile = 18;
                rightTile = 19;
            } else {
                leftTile = 16;
                rightTile = 17;
            }
            // A title needs the tall top tile 9 (inset 20); without a title the thin tile 12
            // (inset 2) is used.
            if (!hasTitle) {
                topTile = 12;
                topInset = 2;
            } else {
                topTile = 9;
                topInset = 20;
            }
            // Without a footer, the bottom tile depends on the screen: tile 40 on the story screen
            // unless storyMode is 5, tile 13 on the other decorated menus, and tile 11 elsewhere.
            // With a footer, the tall tile 10 leaves room for the page counter.
            if (!hasFooter) {
                if (ScreenRenderer.getState() == 2 && currentMenu == mainMenu
                        || ScreenRenderer.getState() == 5 && currentMenu == menuPause || ScreenRenderer.getState() == 22) {
                    if (ScreenRenderer.getState() == 22 && storyMode != 5) {
                        bottomTile = 40;
                    } else {
                        bottomTile = 13;
                    }
                    bottomInset = 2;
                } else {
                    bottomTile = 11;
                    bottomInset = 6;
                }
            } else {
                bottomTile = 10;
                bottomInset = 20;
            }
        } else if (ScreenRenderer.getState() == 4 && (gameSubState == 45 || gameSubState == 46)) {
            topTile = 14;
            topInset = 16;
            bottomTile = 15;
            bottomInset = 16;
        }
        // The title sits 2 pixels above the frame top, or 8 pixels below it under tile 14.
        int titleOffset = 2;
        // The frame grows upward by the height of its top tile, so the given top stays the inner
        // edge.
        if (topTile == 9) {
            height += 20;
            top -= 20;
        } else if (topTile == 12) {
            height += 2;
            top -= 2;
        } else if (topTile == 14) {
            height += 16;
            top -= 16;
            titleOffset = -8;
        }
        // The frame grows downward by the height of its bottom tile: 25 for tile 10, 6 for tile
        // 11, 2 for tiles 13, 39 and 40, 16 for tile 15, and nothing when there is no tile.
        if (bottomTile == 10) {
            height += 25;
        } else if (bottomTile == 11) {
            height += 6;
        } else if (bottomTile != 13 && bottomTile != 39 && bottomTile != 40) {
            if (bottomTile == 15) {
                height += 16;
            }
        } else {
            height += 2;
        }
        // backgroundInset lifts the fill under a title tile, and backgroundExtra lengthens or
        // shortens it; the values are tuned per state and sub-state below.
        int backgroundInset = 0;
        int backgroundExtra = 0;
        if (hasTitle) {
            backgroundInset = 9;
        }
        if (ScreenRenderer.getState() != 12) {
            if (ScreenRenderer.getState() == 19) {
                backgroundInset = 0;
                backgroundExtra = -5;
            } else if (ScreenRenderer.getState() == 5 && currentMenu == menuGoal) {
                backgroundInset = 9;
                backgroundExtra = 3;
            } else if (ScreenRenderer.getState() != 19) {
                if (ScreenRenderer.getState() == 7) {
                    backgroundInset = 0;
                    backgroundExtra = -5;
                } else if (ScreenRenderer.getState() == 4 && (gameSubState == 45 || gameSubState == 46) && !hasTitle) {
                    backgroundInset = 9;
                    backgroundExtra = 6;
                } else if (ScreenRenderer.getState() == 4 && gameSubState == 45) {
                    backgroundExtra = 6;
                } else if (ScreenRenderer.getState() == 4 && gameSubState == 8) {
                    backgroundExtra = 13;
                } else if (ScreenRenderer.getState() == 4 && gameSubState == 4) {
                    backgroundExtra = 17;
                } else if (ScreenRenderer.getState() == 4 && gameSubState == 17) {
                    backgroundExtra = 17;
                } else if (ScreenRenderer.getState() == 4 && gameSubState == 0) {
                    backgroundExtra = 17;
                } else if (ScreenRenderer.getState() == 4 && gameSubState == 22) {
                    backgroundInset = 9;
                    backgroundExtra = -5;
                } else if (ScreenRenderer.getState() == 4 && gameSubState == 21) {
                    backgroundInset = 9;
                    backgroundExtra = -5;
                    // Sub-state 21 replaces the frame position with a fixed top of 19 and height
                    // of 109.
                    top = 19;
                    height = 109;
                } else if (ScreenRenderer.getState() == 4 && gameSubState == 7) {
                    backgroundInset = 9;
                    backgroundExtra = 17;
                } else if (ScreenRenderer.getState() == 4 && gameSubState == 23) {
                    backgroundInset = 9;
                    backgroundExtra = -3;
                } else if (ScreenRenderer.getState() == 4 && gameSubState == 6) {
                    backgroundInset = 9;
                    backgroundExtra = 17;
                } else if (ScreenRenderer.getState() == 4 && gameSubState == 3) {
                    backgroundInset = 9;
                    backgroundExtra = 17;
                } else if (ScreenRenderer.getState() == 15) {
                    backgroundInset = 0;
                    backgroundExtra = -3;
                } else if (ScreenRenderer.getState() == 42) {
                    backgroundInset = 0;
                    backgroundExtra = -3;
                } else {
                    backgroundInset = 0;
                }
            } else {
                backgroundInset = 0;
            }
        } else {
            backgroundInset = 0;
        }
        // The fill runs across the whole 128-pixel width, between the top and bottom insets,
        // adjusted by the values chosen above.
        Screens.fillRectWithTheme(bufferGraphics, 0, top + topInset - backgroundInset, 128,
                height - topInset - bottomInset + backgroundInset + backgroundExtra);
        if (!plainFrame) {
            // The clip keeps the side tiles between the top and bottom edges, and is then reset to
            // the full 128 × 160 screen.
            graphics.setClip(0, top + topInset, 128, height - topInset - bottomInset);
            for (int y = top + topInset; y < top + height - bottomInset; y += 10) {
                sprites[6].paintFrame(graphics, leftTile, 64, y, 0, 0, 0);
                sprites[6].paintFrame(graphics, rightTile, 64, y, 0, 0, 0);
            }
            graphics.setClip(0, 0, 128, 160);
        } else if (ScreenRenderer.getState() != 4 || gameSubState != 45 && gameSubState != 46) {
            lineSprite.paintFrame(graphics, 0, 64, popupTop, 0, 0, 0);
            lineSprite.paintFrame(graphics, 0, 64, popupTop + popupHeight - 1, 0, 0, 0);
        }
        if (topTile != -1) {
            popupTitleY = top;
            sprites[6].paintFrame(graphics, topTile, 64, popupTitleY, 0, 0, 0);
        }
        // The bottom tile sits 1 pixel above the bottom inset, or 7 pixels above it on the
        // level-start, score-summary and menu screens and in sub-states 8, 21, 22 and 23.
        if (bottomTile != -1) {
            if (state != 15 && state != 42 && state != 2 && (state != 4
                    || gameSubState != 23 && gameSubState != 22 && gameSubState != 21 && gameSubState != 8)) {
                popupBottomY = top + height - bottomInset - 1;
            } else {
                popupBottomY = top + height - bottomInset - 7;
            }
            sprites[6].paintFrame(graphics, bottomTile, 64, popupBottomY, 0, 0, 0);
        }
        // The header font gets a colour that depends on titleStyle. In state 2 a decorated title
        // is drawn 8 pixels lower than on other screens; plain titles are bottom-anchored above
        // popupTop.
        if (hasTitle) {
            short[] lines = font.wrapText(title, 128);
            int oldPalette = font.palette;
            if (font.equals(headerFont)) {
                if (titleStyle == 1) {
                    fontPalette.setColor(15267984);
                } else {
                    fontPalette.setColor(16759296);
                }
            }
            if (ScreenRenderer.getState() == 2) {
                if (!plainFrame) {
                    font.drawWrapped(graphics, title, lines, 64, top + 19 + 8, 0, -1, Graphics.TOP | Graphics.HCENTER);
                } else {
                    font.drawWrapped(graphics, title, lines, 64, popupTop - titleOffset + 8, 0, -1,
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
            } else if (!plainFrame) {
                font.drawWrapped(graphics, title, lines, 64, top + 19 - 5, 0, -1, Graphics.TOP | Graphics.HCENTER);
            } else {
                font.drawWrapped(graphics, title, lines, 64, popupTop - titleOffset + 8, 0, -1,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
            fontPalette.setColor(16777215);
            font.setPalette(oldPalette);
        }
    }

    /**
     * The full text is drawn centred on x. One segment of at most width, found by
     * BoardLogic.nextLineEnd, is redrawn on top at its own place in the text, and it advances one
     * segment per call.
     */
    public static void drawScrollingText(Graphics graphics, Font font, String text, int x, int y, int width,
            boolean loop) {
        // A new scroll starts from 0 when the requested width is wider than the one in use and the
        // text is not fully shown; otherwise the segment moves forward one step per call.
        if (scrollWidth < width && scrollEnd != text.length()) {
            scrollStart = 0;
            scrollEnd = BoardLogic.nextLineEnd(text, scrollStart, width);
            scrollWidth = width;
        } else if (scrollEnd < text.length()) {
            scrollStart = scrollEnd;
            scrollEnd = BoardLogic.nextLineEnd(text, scrollStart, width);
        } else {
            // Once the end is reached, the segment is empty and scrollWidth goes to 0.
            scrollStart = scrollEnd;
            scrollWidth = 0;
        }
        // Font.textWidth is static and is set by measure, so it has to be read right after each
        // measure call.
        font.measure(text);
        int drawX = x - (Font.textWidth >> 1);
        // With loop set, the full text is drawn only during the first 30 calls; scrollTicks is not
        // reset here.
        if (!loop || scrollTicks < 30) {
            font.drawString(graphics, text, drawX, y, Graphics.TOP | Graphics.LEFT);
        }
        // The segment is drawn again, shifted right by the width of the text before it less one
        // pixel, so it lines up with its place in the centred string.
        if (scrollEnd - scrollStart != 0) {
            String segment = text.substring(scrollStart, scrollEnd);
            String prefix;
            if (!(prefix = text.substring(0, scrollStart)).equals("")) {
                font.measure(prefix);
                drawX += Font.textWidth - 1;
            }
            font.drawString(graphics, segment, drawX, y, Graphics.TOP | Graphics.LEFT);
        } else if (!loop) {
            scrollWidth = 0;
            scrollStart = -1;
            scrollEnd = -1;
        }
        scrollTicks++;
    }

    public static boolean swapCells(int first, int second, boolean swapAnimation, boolean resolveWildcards) {
        // Only the tile values are always swapped; the redraw flags and draw offsets move with
        // them only when swapAnimation is set. Always returns true.
        int cellValue = cells[second];
        cells[second] = cells[first];
        cells[first] = cellValue;
        if (swapAnimation) {
            byte cellState = cellRedraw[second];
            cellRedraw[second] = cellRedraw[first];
            cellRedraw[first] = cellState;
            int offsetY = cellOffsetY[second];
            cellOffsetY[second] = cellOffsetY[first];
            cellOffsetY[first] = offsetY;
            int offsetX = cellOffsetX[second];
            cellOffsetX[second] = cellOffsetX[first];
            cellOffsetX[first] = offsetX;
        }
        // A type 24 tile that lands in either cell is resolved: it becomes 22 when bit 0x20000 is
        // set, otherwise its low byte becomes 23 and the upper flag bits are kept.
        if (resolveWildcards) {
            if ((cells[second] & 0xff) == 24) {
                if ((cells[second] & 0x20000) != 0) {
                    cells[second] = 22;
                } else {
                    // 24 ^ 0x18 clears the low byte, and | 0x17 sets it to 23; for example, 0x1018
                    // becomes 0x1017.
                    cells[second] = cells[second] ^ 0x18 | 0x17;
                }
            }
            if ((cells[first] & 0xff) == 24) {
                if ((cells[first] & 0x20000) != 0) {
                    cells[first] = 22;
                } else {
                    cells[first] = cells[first] ^ 0x18 | 0x17;
                }
            }
            // Resolved type 22 tiles are marked 127, which lets scanMatches count them as a
            // one-cell match.
            if (cells[second] == 22) {
                cellMarks[second] = 127;
            }
            if (cells[first] == 22) {
                cellMarks[first] = 127;
            }
        }
        return true;
    }

    public static int evaluateMove(int x, int y, int matches, int horizontalMatches, int verticalMatches) {
        // Scores a candidate position by the longest straight run through it. The counters passed
        // in start the match counts; the result is a run length, with 0x100 added when at least
        // one real same-type neighbour is on the winning axis.
        int cell = x + y * 8;
        int type;
        // Types 25 and 28, types with bit 0x80, walls, and locked or frozen cells cannot form
        // runs, so they score 0.
        if ((type = cells[cell] & 0xff) != 25 && type != 28 && (type & 0x80) == 0 && type != 65536
                && !BoardLogic.isWall(type) && cellLocked[cell] == 0 && cellFrozen[cell] == 0) {
            // A type 24 origin is tried as each distinct neighbour type in 0..5. The best length
            // from BoardLogic.bestMatchLength is returned, and the cell is restored after each try.
            if (type == 24) {
                // Each neighbour type is tried only once; the triedTypes bit set keeps types that
                // repeat from being scored twice.
                int best = 0;
                int triedTypes = 0;
                for (int direction = 0; direction < 4; direction++) {
                    int neighborX = x + neighborDx[direction];
                    int neighborY = y + neighborDy[direction];
                    int neighborType;
                    if (BoardLogic.inBounds(neighborX, neighborY)
                            && (neighborType = cells[neighborX + neighborY * 8] & 0xff) >= 0 && neighborType < 6
                            && (triedTypes & 1 << neighborType) == 0) {
                        int original = cells[cell];
                        cells[cell] = neighborType;
                        triedTypes |= 1 << neighborType;
                        best = best > BoardLogic.bestMatchLength(x, y, -1) ? best : BoardLogic.bestMatchLength(x, y, -1);
                        cells[cell] = original;
                    }
                }
                return best;
            }
            // A run counts the origin. Same-type neighbours add to both length and matches; type
            // 24 neighbours add only length. Locked or frozen cells end the run.
            int horizontal = 1;
            int leftIndex = cell - 1;
            for (int column = x - 1; column >= 0; column--) {
                int other = cells[leftIndex] & 0xff;
                if (cellLocked[leftIndex] != 0 || cellFrozen[leftIndex] != 0) {
                    break;
                }
                if (other == type) {
                    horizontal++;
                    matches++;
                    horizontalMatches++;
                } else {
                    // A type 29 origin does not extend through type 24 cells.
                    if (other != 24 || type == 29) {
                        break;
                    }
                    horizontal++;
                }
                leftIndex--;
            }
            int rightIndex = cell + 1;
            for (int column = x + 1; column < 8; column++) {
                int other = cells[rightIndex] & 0xff;
                if (cellLocked[rightIndex] != 0 || cellFrozen[rightIndex] != 0) {
                    break;
                }
                if (other == type) {
                    horizontal++;
                    matches++;
                    horizontalMatches++;
                } else {
                    if (other != 24 || type == 29) {
                        break;
                    }
                    horizontal++;
                }
                rightIndex++;
            }
            // For example, the row A A [A] 24 B gives horizontal 4 with two real matches, so 4 |
            // 0x100 = 260 is returned unless the column run is longer.
            int vertical = 1;
            int upIndex = cell - 8;
            for (int row = y - 1; row >= 0; row--) {
                int other = cells[upIndex] & 0xff;
                if (cellLocked[upIndex] != 0 || cellFrozen[upIndex] != 0) {
                    break;
                }
                if (other == type) {
                    vertical++;
                    matches++;
                    verticalMatches++;
                } else {
                    if (other != 24 || type == 29) {
                        break;
                    }
                    vertical++;
                }
                upIndex -= 8;
            }
            int downIndex = cell + 8;
            for (int row = y + 1; row < 8; row++) {
                int other = cells[downIndex] & 0xff;
                if (cellLocked[downIndex] != 0 || cellFrozen[downIndex] != 0) {
                    break;
                }
                if (other == type) {
                    vertical++;
                    matches++;
                    verticalMatches++;
                } else {
                    if (other != 24 || type == 29) {
                        break;
                    }
                    vertical++;
                }
                downIndex += 8;
            }
            // Ties go to the horizontal run.
            if (horizontal >= vertical) {
                if (matches > 0 && horizontalMatches > 0) {
                    return horizontal | 0x100;
                }
                return horizontal;
            }
            if (matches > 0 && verticalMatches > 0) {
                return vertical | 0x100;
            }
            return vertical;
        }
        return 0;
    }

    public static final boolean isValidCell(int cell) {
        // A negative cell or a cell above 63 makes one side of the OR negative: cell 64 gives 63 -
        // 64 = -1 and returns false, and cell 0 gives 0 | 63 and returns true.
        if ((cell | 63 - cell) >= 0) {
            return true;
        }
        return false;
    }

    public static final boolean findMatches(int x, int y, boolean convertWildcards) {
        // Overload that does not propagate.
        return findMatches(x, y, convertWildcards, false);
    }

    public static boolean findMatches(int x, int y, boolean convertWildcards, boolean propagate) {
        int type;
        if ((type = cells[x + y * 8] & 0xff) != 25 && (type & 0x80) == 0 && type != 65536
                && !BoardLogic.isWall(type)) {
            // The mask and counters are cleared only when the origin can match; an excluded origin
            // returns false and leaves the previous results in place.
            for (int cell = 0; cell < 64; cell++) {
                matchMask[cell] = 0;
            }
            matchedCells = 0;
            matchCount = 0;
            // scanMatches accumulates into matchMask, matchedCells and matchCount; any run found
            // makes this return true.
            scanMatches(x, y, 0, convertWildcards, propagate);
            if (matchCount > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Scans the row and column through (x, y); a count of -1 means a wildcard is being tried as each neighbour type
    private static void scanMatches(int x, int y, int count, boolean convertWildcards, boolean propagate) {
        // The starting count is kept, so the vertical scan begins from the same base as the
        // horizontal one. With -1, two same-type neighbours are needed before count becomes
        // positive.
        int startCount = count;
        // A run is marked impure when its origin is a temporary tryout (count -1) or a type 29
        // cell. The type 29 case is set a few lines down.
        int wildcardSource = count == -1 ? 1 : 0;
        // Set when a run includes a joker cell (23, 22 or 27) rather than a same-type tile; mixed
        // runs are recorded as impure.
        int horizontalMixed = 0;
        int verticalMixed = 0;
        if (x >= 0 && x < 8) {
            if (y >= 0 && y < 8) {
                int cell = x + y * 8;
                int type;
                if ((type = cells[cell] & 0xff) == 29) {
                    convertWildcards = false;
                    wildcardSource = 1;
                }
                // Locked origins and type 24 origins produce no runs.
                if (cellLocked[cell] == 0 && type != 24) {
                    // A type 22 origin is scanned only as a temporary tryout (count -1); otherwise
                    // it counts only if it carries mark 127.
                    if (type != 22 || count == -1) {
                        if (type != 23 && type != 22) {
                            // A type 28 origin never starts a run.
                            if (type == 28) {
                                return;
                            }
                            int left;
                            // Each scan walks away from the origin until it reaches a locked cell
                            // or a tile that is neither the same type nor a joker; a type 29
                            // origin accepts no jokers.
                            for (left = x - 1; left >= 0; left--) {
                                int index = left + y * 8;
                                int other = cells[index] & 0xff;
                                // With convertWildcards, type 24 tiles along the way are turned
                                // into the temporary type 27 (24 ^ 0x18 | 0x1b = 27), which then
                                // counts as a joker.
                                if (convertWildcards && cellLocked[index] == 0 && other == 24) {
                                    cells[index] = cells[index] ^ 0x18 | 0x1b;
                                    other = 27;
                                }
                                if (cellLocked[index] != 0
                                        || type != other && (type == 29 || other != 23 && other != 22 && other != 27)) {
                                    break;
                                }
                                if (type == other) {
                                    count++;
                                } else {
                                    horizontalMixed = 1;
                                }
                            }
                            int right;
                            for (right = x + 1; right < 8; right++) {
                                int index = right + y * 8;
                                int other = cells[index] & 0xff;
                                if (convertWildcards && cellLocked[index] == 0 && other == 24) {
                                    cells[index] = cells[index] ^ 0x18 | 0x1b;
                                    other = 27;
                                }
                                if (cellLocked[index] != 0
                                        || type != other && (type == 29 || other != 23 && other != 22 && other != 27)) {
                                    break;
                                }
                                if (type == other) {
                                    count++;
                                } else {
                                    horizontalMixed = 1;
                                }
                            }
                            // right - left - 1 is the run length; more than 3 apart means at least
                            // 3 cells, with at least one same-type neighbour.
                            if (right - left > 3 && count > 0) {
                                // For example, at x = 2 in the row A A A 24 B with conversion,
                                // left stops at -1 and right at 4, so columns 0 to 3 form an
                                // impure run of 4 and the 27 at column 3 becomes 23.
                                for (int column = left + 1; column < right; column++) {
                                    int index = column + y * 8;
                                    matchMask[index] |= 2;
                                    // Jokers used by a run become type 23, or 22 when bit 0x20000
                                    // is set.
                                    if ((cells[index] & 0xff) == 27) {
                                        if ((cells[index] & 0x20000) != 0) {
                                            cells[index] = 22;
                                        } else {
                                            cells[index] = cells[index] ^ 0x1b | 0x17;
                                        }
                                    }
                                }
                                matchedCells += right - left - 1;
                                matchCount++;
                                // Records are written only while matchIndex is 0 or more;
                                // direction 2 means horizontal and 4 means vertical.
                                if (matchIndex >= 0) {
                                    matchStarts[matchIndex] = left + y * 8 + 1;
                                    matchDirections[matchIndex] = 2;
                                    matchLengths[matchIndex] = right - left - 1;
                                    matchPure[matchIndex] = (byte) ((wildcardSource | horizontalMixed) != 0 ? 0 : 1);
                                    matchTypes[matchIndex++] = type;
                                }
                            } else {
                                // Tiles turned into 27 that ended up in no run go back to type 24.
                                for (int column = left + 1; column < right; column++) {
                                    int index = column + y * 8;
                                    if ((cells[index] & 0xff) == 27) {
                                        cells[index] = cells[index] ^ 0x1b | 0x18;
                                    }
                                }
                            }
                            // The vertical scan uses its own counter from the same base, so the
                            // two axes are judged separately.
                            int verticalCount = startCount;
                            int up;
                            for (up = y - 1; up >= 0; up--) {
                                int index = x + up * 8;
                                int other = cells[index] & 0xff;
                                if (convertWildcards && cellLocked[index] == 0 && other == 24) {
                                    cells[index] = cells[index] ^ 0x18 | 0x1b;
                                    other = 27;
                                }
                                if (cellLocked[index] != 0
                                        || type != other && (type == 29 || other != 23 && other != 22 && other != 27)) {
                                    break;
                                }
                                if (type == other) {
                                    verticalCount++;
                                } else {
                                    verticalMixed = 1;
                                }
                            }
                            int down;
                            for (down = y + 1; down < 8; down++) {
                                int index = x + down * 8;
                                int other = cells[index] & 0xff;
                                if (convertWildcards && cellLocked[index] == 0 && other == 24) {
                                    cells[index] = cells[index] ^ 0x18 | 0x1b;
                                    other = 27;
                                }
                                if (cellLocked[index] != 0
                                        || type != other && (type == 29 || other != 23 && other != 22 && other != 27)) {
                                    break;
                                }
                                if (type == other) {
                                    verticalCount++;
                                } else {
                                    verticalMixed = 1;
                                }
                            }
                            if (down - up > 3 && verticalCount > 0) {
                                for (int row = up + 1; row < down; row++) {
                                    int index = x + row * 8;
                                    matchMask[index] |= 1;
                                    if ((cells[index] & 0xff) == 27) {
                                        if ((cells[index] & 0x20000) != 0) {
                                            cells[index] = 22;
                                        } else {
                                            cells[index] = cells[index] ^ 0x1b | 0x17;
                                        }
                                    }
                                }
                                matchedCells += down - up - 1;
                                matchCount++;
                                if (matchIndex >= 0) {
                                    matchStarts[matchIndex] = x + (up + 1) * 8;
                                    matchDirections[matchIndex] = 4;
                                    matchLengths[matchIndex] = down - up - 1;
                                    matchPure[matchIndex] = (byte) ((wildcardSource | verticalMixed) != 0 ? 0 : 1);
                                    matchTypes[matchIndex++] = type;
                                    // After a vertical run, the method returns whether or not the
                                    // run was recorded.
                                    return;
                                }
                                return;
                            }
                            for (int row = up + 1; row < down; row++) {
                                int index = x + row * 8;
                                if ((cells[index] & 0xff) == 27) {
                                    cells[index] = cells[index] ^ 0x1b | 0x18;
                                }
                            }
                            return;
                        }
                        // A type 23 origin, or a type 22 origin under tryout, is tried as each
                        // distinct neighbour type 0..5 by recursing with count -1, and is restored
                        // after each try.
                        int triedTypes = 0;
                        for (int direction = 0; direction < 4; direction++) {
                            int neighborX = x + neighborDx[direction];
                            int neighborY = y + neighborDy[direction];
                            int neighborType;
                            if (BoardLogic.inBounds(neighborX, neighborY)
                                    && (neighborType = cells[neighborX + neighborY * 8] & 0xff) >= 0 && neighborType < 6
                                    && (triedTypes & 1 << neighborType) == 0) {
                                int original = cells[cell];
                                cells[cell] = neighborType;
                                triedTypes |= 1 << neighborType;
                                scanMatches(x, y, -1, convertWildcards, propagate);
                                cells[cell] = original;
                            }
                        }
                        return;
                    }
                    // A marked type 22 origin is recorded as a one-cell match with direction 0 and
                    // type -1, and it adds 3 to matchedCells.
                    if (cellMarks[cell] == 127) {
                        matchCount++;
                        if (matchIndex >= 0) {
                            matchStarts[matchIndex] = cell;
                            matchDirections[matchIndex] = 0;
                            matchLengths[matchIndex] = 1;
                            matchPure[matchIndex] = 0;
                            matchTypes[matchIndex++] = -1;
                            matchMask[cell] = 1;
                            matchedCells += 3;
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            return;
        }
    }

    public static void clearCell(int cell, int direction, int chain) {
        // A matched non-wall cell is cleared once per clear pass. Line and wave specials (bits
        // 0x1000 and 0x10000) may be cleared again when their recorded tick is not after the
        // current clearTick.
        if (matchMask[cell] != 0 && (cellClearTick[cell] == 0
                || ((cells[cell] & 0x1000) != 0 || (cells[cell] & 0x10000) != 0) && cellClearTick[cell] <= clearTick)
                && !BoardLogic.isWall(cells[cell])) {
            int column = cell % 8;
            int row = cell / 8;
            // A delay of 0 is raised to 1.
            if (cellClearDelay[cell] == 0) {
                cellClearDelay[cell] = 1;
            }
            // The current tick is stored before GameLogic.advanceClearTick moves it on.
            cellClearTick[cell] = clearTick;
            GameLogic.advanceClearTick();
            // Special bits are checked in a fixed order (area, line, wave, lightning, blast), so a
            // tile with several bits set triggers only the first one. Each triggered tile is
            // marked 127.
            if ((cells[cell] & 0xf00) != 0) {
                GameLogic.explodeArea(column, row, 10);
                cellMarks[cell] = 127;
            } else if ((cells[cell] & 0x1000) != 0) {
                int lineX;
                int lineY;
                boolean vertical;
                // Directions 1 and 2 clear a horizontal line and 3 and 4 a vertical one; any other
                // direction picks one of the two at random.
                switch (direction) {
                    case 1:
                    case 2:
                        lineX = column;
                        lineY = row;
                        vertical = false;
                        break;
                    case 3:
                    case 4:
                        lineX = column;
                        lineY = row;
                        vertical = true;
                        break;
                    default:
                        lineX = column;
                        lineY = row;
                        if (GameLogic.nextRandom(2) == 0) {
                            vertical = false;
                            break;
                        }
                        vertical = true;
                        break;
                }
                GameLogic.propagateExplosion(lineX, lineY, vertical, 10);
                cellMarks[cell] = 127;
            } else if ((cells[cell] & 0x10000) != 0) {
                playSound(26, 1, 1);
                GameLogic.spreadWave(column, 10, chain);
                cellMarks[cell] = 127;
            } else if ((cells[cell] & 0x4000) != 0) {
                playSound(22, 1, 1);
                GameLogic.fireLightning(column, row, 10, blastRadius, chain);
                cellMarks[cell] = 127;
            } else if ((cells[cell] & 0x80000) != 0) {
                bonusTriggered = true;
                GameLogic.addBlastPoints();
                cellMarks[cell] = 127;
                playSound(25, 1, 1);
            }
            // Every cleared cell is passed to GameLogic.onTileActivated and widens the cleared
            // bounds; the max edges are exclusive, so they store column + 1 and row + 1.
            GameLogic.onTileActivated(cell);
            if (column < clearMinX) {
                clearMinX = column;
            }
            if (column + 1 > clearMaxX) {
                clearMaxX = column + 1;
            }
            if (row < clearMinY) {
                clearMinY = row;
            }
            if (row + 1 > clearMaxY) {
                clearMaxY = row + 1;
            }
            return;
        }
    }

    public static void addScore(int points, int x, int y) {
        // Zero or negative points add nothing and show no popup.
        if (points <= 0) {
            return;
        }
        // The highlight colour and palette 1 are set before the popup sprite is made, and the
        // defaults are restored afterwards.
        scorePalette.setColor(12934660);
        scoreFont.setPalette(1);
        // Game type 1 shows a popup of sprite kind 4 with extra parameters and leaves totalScore
        // and roundScore unchanged.
        if (gameType == 1) {
            insertEffect(new Sprite(4, new int[]{points, 0, 10, 96, 144}, scoreFont, x, y, null), 100);
        } else {
            insertEffect(new Sprite(2, new int[]{points, 0, 0}, scoreFont, x, y, null), 100);
            totalScore += points;
            // While resetRoundScore is set, each award replaces roundScore instead of adding to
            // it; the flag is not cleared here.
            if (resetRoundScore) {
                roundScore = points;
            } else {
                roundScore += points;
            }
        }
        scorePalette.setColor(11913452);
        scoreFont.setPalette(0);
    }

    // Inserts the effect keeping the list sorted by priority
    public static void insertEffect(Sprite effect, int priority) {
        // When the list is full, the effect is dropped.
        if (effectCount == 256) {
            return;
        }
        effect.priority = priority;
        int slot;
        // Searches from the end for the first slot whose predecessor's priority is not higher, so
        // equal priorities keep the order they were inserted in. For example, inserting 100 into
        // [50, 100, 150] gives slot 2.
        for (slot = effectCount; slot > 0 && effects[slot - 1].priority > priority; slot--) {}
        // Entries from the slot onward move one place up to make room.
        for (int index = effectCount; index > slot; index--) {
            effects[index] = effects[index - 1];
        }
        effects[slot] = effect;
        effectCount++;
    }

    public static int pickGem(int x, int y) {
        // Game type 4 always fills with type 25.
        if (gameType == 4) {
            return 25;
        }
        int cell = x + y * 8;
        // Each colour's cap is its even share of the board, for example 8 * 8 / 6 = 10.
        int limit = boardHeight * boardWidth / gemTypes;
        int attempts = 0;
        int[] counts = new int[6];
        // The counts are copied, so halving one for game type 3 does not change gemCounts; halving
        // makes the target gem pass the cap test more often.
        System.arraycopy(gemCounts, 0, counts, 0, 6);
        if (gameType == 3) {
            counts[targetGem] /= 2;
        }
        int gem;
        // Up to 7 random candidates are drawn. A type 28 result ends the loop at once and is
        // returned.
        while (((gem = GameLogic.pickRandomType(x, y)) & 0xff) != 28) {
            int original = cells[cell];
            cells[cell] = gem;
            // A candidate is accepted only if placing it makes no match at (x, y) and its colour
            // is below the cap; the cell is restored after each test.
            int accepted = (!BoardLogic.hasMatchAt(x, y) ? 1 : 0) & (counts[gem] < limit ? 1 : 0);
            cells[cell] = original;
            attempts++;
            // After 7 failed attempts, the last candidate is returned anyway.
            if (accepted != 0 || attempts >= 7) {
                break;
            }
        }
        return gem;
    }

    public static String getResourcePath(int index) {
        // Maps 0..7 to "/c1".."/c8"; any other index returns null.
        switch (index) {
            case 0:
                return "/c1";
            case 1:
                return "/c2";
            case 2:
                return "/c3";
            case 3:
                return "/c4";
            case 4:
                return "/c5";
            case 5:
                return "/c6";
            case 6:
                return "/c7";
            case 7:
                return "/c8";
            default:
                return null;
        }
    }

    /**
     * Stores which action follows a chapter load.
     */
    public static void setAfterChapterLoad(int index) {
        afterChapterLoad = index;
    }

    public static void loadBackgroundSound(int music) {
        System.out.println(new StringBuffer().append(" load background sound %%%%%%%%%%%%%%%%%%%%  ").append(music)
                .toString());
        // Music 7 shares slot 4 with music 0. Slots 4..10 match the ranges in releaseSounds and
        // resumeGame.
        if (music == 7) {
            music = 0;
        }
        // The "/sd" library is opened for one read and then closed; the data is kept in memory in
        // a ByteArrayInputStream in slot 4 + music.
        Screens.loadLibrary("/sd", true);
        byte[] data = Screens.readLibEntry(4 + music, false);
        sounds[4 + music] = new ByteArrayInputStream(data);
        Screens.closeLibrary();
    }

    public static void releaseSounds() {
        try {
            // Closes and clears music slots 4 to 10, the same slots that loadBackgroundSound
            // fills.
            for (int index = 0; index < 7; index++) {
                if (sounds[4 + index] != null) {
                    sounds[4 + index].close();
                    sounds[4 + index] = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Asks for garbage collection once the streams are released.
        System.gc();
    }

    public static void playSound(int sound, int loops) {
        // With sound enabled, every sound plays; with sound disabled, only sound 28 plays, and
        // only while alertEnabled is set.
        if (soundEnabled) {
            GloftDIT2.playSound(sound, loops);
            return;
        }
        if (alertEnabled && sound == 28) {
            GloftDIT2.playSound(sound, loops);
        }
    }

    public static void playSound(int sound, int loops, int volume) {
        // The volume is set on the sound before it is played.
        Screens.setSoundVolume(sound, volume);
        playSound(sound, loops);
    }

    public final void keyPressed(int keyCode) {
        // Presses are dropped while input is locked.
        if (inputLock > 0) {
            return;
        }
        // In state 10 the raw key code goes to Screens.mapKeyCode instead of the bit mask and
        // queue.
        if (state == 10) {
            Screens.mapKeyCode(keyCode);
            return;
        }
        // The key's bit is added to keysPressed and also queued, so several presses within one
        // frame keep their order.
        int key = mapKey(keyCode);
        keysPressed |= key;
        keyQueue[keyQueueHead] = key;
        // & 0x1f wraps the head at 32.
        keyQueueHead = keyQueueHead + 1 & 0x1f;
        if (keyQueueSize < 32) {
            keyQueueSize++;
        }
    }

    public final void keyRepeated(int keyCode) {
        // Repeats are counted even while input is locked.
        keyRepeatCount++;
        if (inputLock > 0) {
            return;
        }
        keysPressed |= mapKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Releases are recorded even while inputLock is positive.
        keysReleased |= mapKey(keyCode);
    }

    private static int mapKey(int keyCode) {
        // Game keys -1 to -7 map to bits 10 to 16, digits 0 to 9 to bits 0 to 9, star to bit 18
        // and pound to bit 19; unknown codes map to 0 and set nothing.
        switch (keyCode) {
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case Canvas.KEY_POUND:
                return 524288;
            case Canvas.KEY_STAR:
                return 262144;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    // Entries are packed as day << 16 | score and kept in descending score order
    public static void insertHighScore(int day, int score) {
        // An empty table takes the first score at slot 0.
        if (highScores[0] == 0) {
            highScores[0] = day << 16 | score;
            return;
        }
        // The new score goes before the first entry whose score is not higher, so ties are placed
        // ahead of the older entry and empty zero slots always accept.
        int position = highScores.length;
        for (int index = 0; index < highScores.length; index++) {
            if ((highScores[index] & 0xffff) <= score) {
                position = index;
                break;
            }
        }
        // A score lower than every entry is dropped.
        if (position == highScores.length) {
            return;
        }
        // Entries from the position onward shift down one place and the last one falls off. For
        // example, [900, 500, 300, 0, 0] with 500 gives [900, 500 (new), 500, 300, 0].
        int[] sorted = new int[highScores.length];
        for (int index = 0; index < highScores.length; index++) {
            if (index < position) {
                sorted[index] = highScores[index];
            } else if (index >= position && index < sorted.length - 1) {
                sorted[index + 1] = highScores[index];
            }
        }
        // The score must fit in 16 bits so it does not overlap the day field.
        sorted[position] = day << 16 | score;
        for (int index = 0; index < highScores.length; index++) {
            highScores[index] = sorted[index];
        }
    }
}
