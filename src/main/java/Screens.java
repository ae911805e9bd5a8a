/*
 * Static helpers that run several screens and subsystems of the game, all reading and writing
 * static fields of GameCanvas rather than keeping state of their own. A packed resource library of
 * numbered entries is opened with loadLibrary, read with readLibEntry and dropped with
 * closeLibrary. The chapter loader, story art, sound clips and width table all rely on that open,
 * read and close order. Text comes from zero-terminated UTF-8 strings located by end offsets and
 * feeds the story screen, whose pages advance in updateStory and are drawn by drawStoryScreen.
 * Effect sprites wait in a pending list with a delay, then move into a 225-slot active list that
 * updateSpriteAnimations ages and drawSpriteList paints. Experience and the level bar,
 * achievements, high scores, number formatting and key latching make up the rest.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Has no fields or instances and every method is static, so each call depends on the GameCanvas
 * state that earlier calls left behind.
 */
public final class Screens {



    /**
     * GameCanvas.stateTimer picks the step to run; loadingStep is only incremented here.
     * stateTimer values 4 and above 7 match no case and only reach the final increment.
     */
    public static void advanceChapterLoading() {
        // One loading step per call. Every path, including the early returns in case 7, advances
        // loadingStep.
        switch (GameCanvas.stateTimer) {
            // Step 0 drops the previous chapter's images, background and sheets before anything
            // new is loaded. Clearing chapterSprites before System.gc lets the old sheets be
            // collected before the fresh three-slot array is allocated.
            case 0:
                ScreenRenderer.refreshScreen();
                ScreenRenderer.unloadImages();
                GameCanvas.loadedChapter = GameCanvas.stage;
                ScreenRenderer.releaseBackground();
                GameCanvas.chapterSprites = null;
                System.gc();
                // Slots 0 and 2 are filled in step 2 and slot 1 in step 3, but only when
                // loadStoryArt is set.
                GameCanvas.chapterSprites = new Font[3];
                break;
            case 1:
                GameCanvas.chapterLibraryPath = GameCanvas.getResourcePath(GameCanvas.loadedChapter);
                GameCanvas.loadBackgroundSound(GameCanvas.loadedChapter);
                // Chapter 5 skips opening the chapter library here. Step 2 opens the stage library
                // in every case anyway, and that open closes whatever was opened here.
                if (GameCanvas.loadedChapter != 5) {
                    Screens.loadLibrary(GameCanvas.chapterLibraryPath, false);
                    break;
                }
                break;
            case 2:
                // Preloading caches every entry, and copy=true hands each Font its own array, so
                // later library changes cannot alter the sheets.
                Screens.loadLibrary(GameCanvas.getResourcePath(GameCanvas.stage), true);
                byte[] data = Screens.readLibEntry(0, true);
                System.out.println("data.length = " + data.length);
                System.out.println("data.length = " + data.length);
                GameCanvas.chapterSprites[0] = new Font();
                GameCanvas.chapterSprites[0].load(data, 0);
                if (GameCanvas.chapterSprites != null) {
                    GameCanvas.chapterSprites[2] = null;
                }
                GameCanvas.chapterSprites[2] = new Font();
                GameCanvas.chapterSprites[2].load(Screens.readLibEntry(2, true), 0);
                break;
            case 3:
                // Entry 1 comes from the library step 2 preloaded, and copy=false returns the
                // cached array itself. Without loadStoryArt this step does nothing, and openStory
                // loads the art later on demand.
                if (GameCanvas.loadStoryArt) {
                    GameCanvas.chapterSprites[1] = new Font();
                    GameCanvas.chapterSprites[1].load(Screens.readLibEntry(1, false), 0);
                    int[] bounds = new int[4];
                    GameCanvas.chapterSprites[1].getFrameRect(bounds, 0, 0, 0, 0, 0, 0);
                    int[] frameRect = new int[4];
                    GameCanvas.chapterSprites[1].getFrameRect(frameRect, 0, 0, 0, 0, 0, 0);
                    // Frame rectangles are in 1/256 pixels and >> 8 turns them into whole pixels.
                    // For example, x from 0 to 25600 gives a frameWidth of 100.
                    GameCanvas.frameWidth = frameRect[2] - frameRect[0] >> 8;
                    GameCanvas.frameHeight = frameRect[3] - frameRect[1] >> 8;
                    break;
                }
                break;
            case 5:
                int i = 1;
                if (!GameCanvas.loadStoryArt) {
                    i++;
                }
                while (i < 3) {
                    i++;
                }
                break;
            case 6:
                // Step 6 drops the offset table and the cache. The sheets built in steps 2 and 3
                // keep their own data.
                Screens.closeLibrary();
                break;
            case 7:
                // afterChapterLoad chooses what follows the load: 0 opens the intro story, 2
                // initialises level data and enters state 4, and 4 rebuilds the level before
                // entering state 4. Any other value only advances loadingStep.
                switch (GameCanvas.afterChapterLoad) {
                    case 0:
                        if (GameCanvas.challengeMode) {
                            GameCanvas.storyDone = true;
                        } else if (GameCanvas.loadedChapter == 7) {
                            GameCanvas.playSound(4, 1, 2);
                        } else {
                            GameCanvas.playSound(4 + GameCanvas.loadedChapter, 1, 2);
                        }
                        Screens.openStory(0);
                        GameCanvas.loadingStep++; return;
                    case 2:
                        BoardLogic.initLevelData();
                        ScreenRenderer.switchState(4);
                        GameCanvas.loadingStep++; return;
                    case 4:
                        if (GameCanvas.cachedImage != null) {
                            GameCanvas.cachedImage = null;
                            System.gc();
                        }
                        if (GameCanvas.gameType == 7) {
                            BoardLogic.releaseSprites();
                            GameCanvas.loadingPhase = 0;
                            // The sheet loader runs to completion inside this one call. Each
                            // advanceSheetLoading call moves loadingPhase on, and the loop exits
                            // once it reaches 3.
                            do {
                                ScreenRenderer.advanceSheetLoading();
                            } while (GameCanvas.loadingPhase < 3);
                            // The library is closed and sprites released only when the phase
                            // stopped at exactly 3.
                            if (GameCanvas.loadingPhase == 3) {
                                Screens.closeLibrary();
                                BoardLogic.releaseSprites();
                                BoardLogic.releaseSprites();
                            }
                        }
                        // Tile counts are cleared before startLevelSetup so the new level starts
                        // from zero.
                        GameLogic.resetTileCounts();
                        GameLogic.startLevelSetup();
                        ScreenRenderer.switchState(4);
                        GameCanvas.loadingStep++; return;
                    default:
                        GameCanvas.loadingStep++; return;
                }
        }
        GameCanvas.loadingStep++;
    }

    /**
     * Runs once per frame on the high-score screen. Both branches return to the main menu (state
     * 2) with an emptied screen stack and gameType 0. The first branch needs effects hidden and a
     * state other than 21; the second needs effects visible and demoDone, which drawScoreScreen
     * sets.
     */
    public static void updateHighScores() {
        GameCanvas.subStateTimer++;
        if ((GameCanvas.keysDown & 32768) != 0 && !GameCanvas.effectsVisible && ScreenRenderer.getState() != 21) {
            ScreenRenderer.clearStack();
            ScreenRenderer.switchState(2);
            GameCanvas.gameType = 0;
            GameCanvas.menuVisible = false;
            ScreenRenderer.setCommandList(GameCanvas.mainMenu);
        } else if ((GameCanvas.keysDown & 32768) != 0 && GameCanvas.effectsVisible && GameCanvas.demoDone) {
            ScreenRenderer.clearStack();
            ScreenRenderer.switchState(2);
            GameCanvas.gameType = 0;
            GameCanvas.menuVisible = false;
            ScreenRenderer.setCommandList(GameCanvas.mainMenu);
        }
        // redrawScreen is set on every update, so drawScoreScreen blits its buffer every frame.
        GameCanvas.redrawScreen = -1;
        if (GameCanvas.restartOnLoad) {
            // restartOnLoad, set by showHighScores, lasts only until the first update of the
            // screen.
            GameCanvas.restartOnLoad = false;
        }
    }

    /**
     * clippedPass picks the pass. True draws only entries flagged 512, each clipped to its own
     * rectangle; false draws only the others. The clip is reset to the full 128x160 screen after
     * each clipped entry.
     */
    public static void drawSpriteList(boolean clippedPass) {
        Font sheet;
        for (int slot = 0; slot < GameCanvas.spriteEntryCount; slot++) {
            int flags = GameCanvas.spriteEntries[slot][0];
            if ((512 & flags) != 0) {
                if (!clippedPass) {
                    continue;
                } else {
                    GameCanvas.currentGraphics.setClip(GameCanvas.spriteEntries[slot][10], GameCanvas.spriteEntries[slot][11], GameCanvas.spriteEntries[slot][3], GameCanvas.spriteEntries[slot][4]);
                }
            } else if (clippedPass) {
                continue;
            }
            // Only type 2 (the low four bits of flags) draws anything. Other clipped types still
            // set and then reset the clip.
            switch (flags & 15) {
                case 2:
                    sheet = null;
                    // Only entries flagged 512 resolve an image, from sprites at the index in
                    // field 15.
                    if ((GameCanvas.spriteEntries[slot][0] & 512) != 0) {
                        sheet = GameCanvas.sprites[GameCanvas.spriteEntries[slot][15]];
                    }
                    // The arguments are the animation (field 16), its current frame (17) and the
                    // position (fields 1 and 2).
                    sheet.paintAnimFrame(GameCanvas.currentGraphics, GameCanvas.spriteEntries[slot][16], GameCanvas.spriteEntries[slot][17], GameCanvas.spriteEntries[slot][1], GameCanvas.spriteEntries[slot][2], 0, 0, 0);
                    break;
                default:
                    break;
            }
            if ((flags & 512) != 0) {
                // Restoring the full screen clip keeps later entries and other drawing from being
                // cut to this entry's rectangle.
                GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
            }
        }
    }

    /**
     * The optional offsets table is a 16-bit little-endian count followed by that many 16-bit
     * little-endian end offsets. Without a table, buildStringOffsets derives the offsets by
     * scanning the data. Any exception is swallowed, so a table shorter than its count leaves the
     * bank with a partly filled offsets array.
     */
    public static void setTextBank(int bank, byte[] data, byte[] offsets) {
        try {
            GameCanvas.textData[bank] = data;
            if (offsets != null) {
                // For example, count bytes 3 and 1 give 3 + (1 << 8) = 259 strings.
                int count = (offsets[0] & 255) | ((offsets[1] & 255) << 8);
                GameCanvas.textOffsets[bank] = new short[count];
                for (int i = 0; i < count; i++) {
                    // Offsets are stored as shorts, so values above 32767 turn negative.
                    // readLibString masks them with 65535 to recover the full range.
                    GameCanvas.textOffsets[bank][i] = (short) ((offsets[(i * 2) + 2] & 255) + ((offsets[(i * 2) + 3] & 255) << 8));
                }
                return;
            }
            Screens.buildStringOffsets(bank);
        } catch (Exception e) {
        }
    }

    /**
     * Minutes are neither padded nor capped: 125 gives "2:05" and 3700 gives "61:40".
     */
    public static String formatTime(int totalSeconds) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        String minuteText = minutes + "";
        String secondText = seconds + "";
        if (seconds < 10) {
            secondText = "0" + secondText;
        }
        return minuteText + ":" + secondText;
    }

    public static void showHighScores(boolean restart) {
        GameCanvas.redrawScreen = -1;
        GameCanvas.redrawBuffer = -1;
        GameCanvas.subStateTimer = 0;
        GameCanvas.menuVisible = true;
        // A zero first entry means the table is empty. The table is then cleared and seeded with
        // one made-up score per slot.
        if (GameCanvas.highScores[0] == 0) {
            int score = 5000;
            // Dividing milliseconds by 86400000 gives whole days since the epoch. Seeding walks
            // back one day and down 1000 points per slot, so five slots get 5000, 4000, 3000, 2000
            // and 1000 on today and the four days before.
            int day = (int) (System.currentTimeMillis() / 86400000);
            for (int i = 0; i < GameCanvas.highScores.length; i++) {
                GameCanvas.highScores[i] = 0;
            }
            for (int i = 0; i < GameCanvas.highScores.length; i++) {
                GameCanvas.insertHighScore(day, score);
                day--;
                score -= 1000;
            }
        }
        GameCanvas.restartOnLoad = restart;
        // Sub-state 23 selects the high-score step, and the two flags below are the ones
        // addExperience and drawLevelProgress look at.
        BoardLogic.setSubState(23);
        GameCanvas.advanceRequested = true;
        GameCanvas.xpUpdatePending = true;
    }

    /**
     * Offsets mark one byte past each string's zero terminator. String i therefore starts at
     * offset i-1 (or 0) and its length leaves out the terminator. With offsets {6, 10}, string 0
     * is bytes 0..4 and string 1 is bytes 6..8. Banks other than 0 and 1, an unloaded bank or a
     * bad index give "???".
     */
    private static String readLibString(int bank, int index) {
        if (bank >= 0 && bank < 2 && GameCanvas.textData[bank] != null && index >= 0 && index < GameCanvas.textOffsets[bank].length) {
            int start = index == 0 ? 0 : GameCanvas.textOffsets[bank][index - 1] & 65535;
            int length = (GameCanvas.textOffsets[bank][index] & 65535) - start - 1;
            // A string made of only its terminator has length 0 and comes back empty without
            // decoding.
            if (length == 0) {
                return "";
            }
            try {
                return new String(GameCanvas.textData[bank], start, length, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }
        return "???";
    }

    public static void unlockAchievements() {
        // Each goal queues its id at most once. Ids already in achievementFlags are skipped, and
        // queueAchievement skips ids already queued.
        if (Screens.getExperienceLevel() >= 29 && !Screens.isAchieved(17)) {
            Screens.queueAchievement(17);
        }
        if (Screens.getExperienceLevel() >= 59 && !Screens.isAchieved(18)) {
            Screens.queueAchievement(18);
        }
        if (Screens.getExperienceLevel() >= 99 && !Screens.isAchieved(19)) {
            Screens.queueAchievement(19);
        }
        if (GameCanvas.lineBombsFired >= 20 && !Screens.isAchieved(9)) {
            Screens.queueAchievement(9);
        }
        if (GameCanvas.areaBombsFired >= 20 && !Screens.isAchieved(10)) {
            Screens.queueAchievement(10);
        }
        if (GameCanvas.lightningFired >= 20 && !Screens.isAchieved(11)) {
            Screens.queueAchievement(11);
        }
        if (GameCanvas.moveCount >= 30 && !Screens.isAchieved(13)) {
            Screens.queueAchievement(13);
        }
        if (GameCanvas.flashTimer == 0 && !Screens.isAchieved(14)) {
            Screens.queueAchievement(14);
        }
        if (GameCanvas.bonusesFromFive >= 100 && !Screens.isAchieved(16)) {
            Screens.queueAchievement(16);
        }
        if (GameCanvas.bonusesFromFour >= 100 && !Screens.isAchieved(15)) {
            Screens.queueAchievement(15);
        }
        if (GameCanvas.lifetimeScore >= 10000 && !Screens.isAchieved(12)) {
            Screens.queueAchievement(12);
        }
    }

    /**
     * Copies fields 0 to 20 of the record into the next pending row, so the caller can refill its
     * template straight away. When all 128 pending rows are in use, the record is dropped without
     * notice.
     */
    private static void addPendingSprite(int[] record) {
        if (GameCanvas.pendingSpriteCount == 128) {
            return;
        }
        for (int i = 0; i < 21; i++) {
            GameCanvas.pendingSpriteEntries[GameCanvas.pendingSpriteCount][i] = record[i];
        }
        GameCanvas.pendingSpriteCount++;
    }

    public static void mapKeyCode(int keyCode) {
        // translateKey turns the device key code into the small key number kept in splashKey.
        GameCanvas.splashKey = Screens.translateKey(keyCode);
    }

    public static boolean isKeyFound() {
        return GameCanvas.keyFound;
    }

    /**
     * A player state of 400 counts as playing. A missing player or an exception from getState
     * reports false, and the exception is logged.
     */
    public static boolean isSoundPlaying() {
        if (GameCanvas.player != null) {
            try {
                if (GameCanvas.player.getState() == 400) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                Debug.logError(e, "IsSoundPlaying()");
                return false;
            }
        }
        return false;
    }

    /**
     * Zero marks an empty slot, so id 0 cannot be queued. An empty slot 0 takes the id at once,
     * without the duplicate check. Otherwise the first empty slot takes it unless the id is
     * already queued, and a full queue drops it.
     */
    private static void queueAchievement(int id) {
        for (int i = 0; i < GameCanvas.achievementQueue.length; i++) {
            if (GameCanvas.achievementQueue[0] == 0) {
                GameCanvas.achievementQueue[0] = id;
                return;
            } else if (GameCanvas.achievementQueue[i] == 0 && !Screens.isAchievementQueued(id)) {
                GameCanvas.achievementQueue[i] = id;
                return;
            }
        }
    }

    private static int findKeyIndex(int value) {
        // rankLevels stores each value plus one, cast to a byte, so large values wrap. Returns the
        // 1-based slot of the first match, or 0 when absent.
        int slot = 0;
        for (int i = 0; i < GameCanvas.rankLevels.length; i++) {
            if (GameCanvas.rankLevels[i] == ((byte) (value + 1))) {
                slot = i + 1;
                break;
            }
        }
        return slot;
    }

    public static void addExperience() {
        // With nothing scored in gameType 7, pending advance and added flags are cleared. Neither
        // branch below runs in that case, since both need a score or a threshold below it.
        if (GameCanvas.totalScore == 0 && GameCanvas.gameType == 7) {
            GameCanvas.advanceRequested = false;
            GameCanvas.experienceAdded = false;
        }
        // When the next threshold is below totalScore, the remainder added equals the threshold
        // itself for a non-negative threshold, e.g. 300 % 420 = 300. Otherwise an explicit or
        // automatic advance adds a flat 150. Both paths clamp to maxExperience, flag a new record if
        // the level rose, save, start the bar scroll and check achievements.
        if (GameCanvas.levelTargetScores[GameCanvas.level + 1] < GameCanvas.totalScore) {
            // The level is read before experience changes so that a level-up can be detected by
            // comparing afterwards.
            int oldLevel = Screens.getExperienceLevel();
            GameCanvas.experience += GameCanvas.levelTargetScores[GameCanvas.level + 1] % GameCanvas.totalScore;
            if (GameCanvas.experience >= GameCanvas.maxExperience) {
                GameCanvas.experience = GameCanvas.maxExperience;
            }
            if (oldLevel < Screens.getExperienceLevel()) {
                GameCanvas.newRecord = true;
                GameCanvas.recordType = 1;
            }
            // displayedExperience is set to the new total. drawLevelProgress measures the bar from
            // it and later adds the accumulated steps to xpBarTarget because experienceAdded is
            // set.
            GameCanvas.displayedExperience = GameCanvas.experience;
            GameLogic.persistGame(true);
            GameCanvas.experienceAdded = true;
            GameCanvas.xpUpdatePending = false;
            Screens.unlockAchievements();
        } else if ((GameCanvas.advanceRequested || GameCanvas.experienceEnabled) && GameCanvas.totalScore != 0) {
            GameCanvas.advanceRequested = false;
            int oldLevel = Screens.getExperienceLevel();
            GameCanvas.experience += 150;
            if (GameCanvas.experience >= GameCanvas.maxExperience) {
                GameCanvas.experience = GameCanvas.maxExperience;
            }
            if (oldLevel < Screens.getExperienceLevel()) {
                GameCanvas.newRecord = true;
                GameCanvas.recordType = 1;
            }
            GameCanvas.displayedExperience = GameCanvas.experience;
            GameLogic.persistGame(true);
            GameCanvas.experienceAdded = true;
            GameCanvas.xpUpdatePending = false;
            Screens.unlockAchievements();
        }
    }

    public static void paintChapterLoading(Graphics graphics) {
        // Draws the generic loading screen with argument 7 while advanceChapterLoading works
        // through its steps.
        BoardLogic.paintLoading(graphics, 7);
    }

    /**
     * Adds a clipped animated-tile entry (flag 512, type 2) for the segment from (startX, startY) to
     * (endX, endY) and returns its slot index. When all 225 slots are used, nothing is written.
     */
    private static int addSprite(int startX, int startY, int endX, int endY, int id, int anim, int loops) {
        int slot = GameCanvas.spriteEntryCount;
        if (slot < 225) {
            int minX = startX < endX ? startX : endX;
            int minY = startY < endY ? startY : endY;
            // Clip rectangle around the segment, widened by 8 on the narrow axis
            int padX = GameLogic.absValue(endX - startX) >= GameLogic.absValue(endY - startY) ? 0 : 8;
            int padY = GameLogic.absValue(endX - startX) <= GameLogic.absValue(endY - startY) ? 0 : 8;
            // 514 is flag 512 (clipped) plus type 2 (animated), the only combination
            // drawSpriteList draws.
            GameCanvas.spriteEntries[slot][0] = 514;
            GameCanvas.spriteEntries[slot][1] = startX;
            GameCanvas.spriteEntries[slot][2] = startY;
            GameCanvas.spriteEntries[slot][10] = minX - padX;
            GameCanvas.spriteEntries[slot][11] = minY - padY;
            // startX + endX - 2*minX equals the segment's horizontal extent, so the width is the
            // extent plus twice the padding. Field 4 applies the same rule vertically.
            GameCanvas.spriteEntries[slot][3] = startX + endX - (minX << 1) + (padX << 1);
            GameCanvas.spriteEntries[slot][4] = startY + endY - (minY << 1) + (padY << 1);
            GameCanvas.spriteEntries[slot][8] = 0;
            GameCanvas.spriteEntries[slot][9] = 0;
            // Field 15 picks the sheet, so these entries always draw and animate from sprites[20].
            // The id parameter goes into field 14.
            GameCanvas.spriteEntries[slot][15] = 20;
            GameCanvas.spriteEntries[slot][14] = id;
            GameCanvas.spriteEntries[slot][16] = anim;
            // Stored one higher. A value of 0 ends the animation after its last frame, and a
            // positive value counts the loops still to play, so loops = -1 plays once. Below -1 the
            // value stays negative and the animation loops without end.
            GameCanvas.spriteEntries[slot][19] = loops + 1;
            GameCanvas.spriteEntries[slot][20] = 1;
            // The animation starts at frame 0 with an empty tick counter in field 18.
            // promotePendingSprites may push that counter forward.
            GameCanvas.spriteEntries[slot][17] = 0;
            GameCanvas.spriteEntries[slot][18] = 0;
            // Field 6 is the lifetime, decremented before each check in updateSpriteAnimations, so
            // an entry with 9 is removed on its ninth update unless a finished animation removes
            // it earlier.
            GameCanvas.spriteEntries[slot][6] = 9;
            // Tile coordinates of the end point, using 16-pixel tiles offset by 8. Example: x 56
            // with boardOriginX 0 gives (56-8)/16 = 3.
            GameCanvas.spriteEntries[slot][12] = (endX - GameCanvas.boardOriginX - 8) / 16;
            GameCanvas.spriteEntries[slot][13] = (endY - GameCanvas.boardOriginY - 8) / 16;
            GameCanvas.spriteEntryCount++;
        }
        return slot;
    }

    /**
     * Returns the id of the playing sound, or -2 when isSoundPlaying reports nothing playing.
     */
    public static int getSoundState() {
        if (Screens.isSoundPlaying()) {
            return GameCanvas.currentSound;
        }
        return -2;
    }

    public static void startSound(int sound) {
        GameCanvas.playSound(sound, 1);
    }

    public static int getExperienceLevel() {
        // Counts how many stage starts experience has reached, capped at experienceLevels.length-1.
        // Example: starts {0, 100, 300, 600} with score 150 give 2; score 700 gives 3.
        int level = 0;
        int i = 0;
        while (level < GameCanvas.experienceLevels.length - 1 && GameCanvas.experience >= GameCanvas.experienceLevels[i]) {
            level++;
            i++;
        }
        return level;
    }

    public static String getColon() {
        // Language index 2 puts a space before the colon. Every other language gets a bare colon.
        if (GameCanvas.languageIndex == 2) {
            return " :";
        }
        return ":";
    }

    public static void updateStory() {
        System.gc();
        // storyReveal is a character count times 256, so adding 1024 reveals four more characters
        // per call.
        GameCanvas.storyReveal += 1024;
        // A new random loading tip index is drawn on every update, whether or not it is shown.
        GameCanvas.loadingTipIndex = GameLogic.nextRandom(8);
        // Input is accepted only after stateTimer passes 11. Before that, each update slides the
        // art and scrolls the dialog instead.
        if (GameCanvas.stateTimer > 11) {
            // Bit 32768 skips the story. Modes other than 5 jump to the last page and finish. Mode
            // 5 ends the session, handles action 64 and clears the sprites.
            if ((GameCanvas.keysDown & 32768) != 0 && !GameCanvas.storyDone) {
                if (GameCanvas.storyMode != 5) {
                    GameCanvas.storyReveal = 0;
                    GameCanvas.storyPage = GameCanvas.storyPageCount - 1;
                    GameCanvas.storyDone = true;
                } else {
                    BoardLogic.endSession();
                    ScreenRenderer.handleAction(64);
                    GameLogic.clearSprites();
                    GameCanvas.sprites[13].setPalette(0);
                }
            } else if ((GameCanvas.keysDown & 16416) != 0 && !GameCanvas.storyDone) {
                int pageEnd = 0;
                if (GameCanvas.storyMode != 5) {
                    if (GameCanvas.storyPageCount == 1) {
                        pageEnd = GameCanvas.storyText.length();
                    } else if (Font.lineSizes[0] < (GameCanvas.storyPage + 1) * 3) {
                        pageEnd = GameCanvas.storyText.length() - Font.lineSizes[((GameCanvas.storyPage * 3) * 2) - 1];
                    } else {
                        pageEnd = Font.lineSizes[(((GameCanvas.storyPage + 1) * 3) * 2) - 1];
                    }
                    if (GameCanvas.storyReveal >> 8 < pageEnd) {
                        // The reveal jumps to the whole text length. drawWrapped still shows only
                        // this page's three lines.
                        GameCanvas.storyReveal = GameCanvas.storyText.length() << 8;
                    } else {
                        GameCanvas.storyReveal = 0;
                        GameCanvas.storyPage++;
                        // Turning past the last page finishes the story, unless a bit from 2304 is
                        // also newly pressed.
                        if (GameCanvas.storyPage == GameCanvas.storyPageCount && (GameCanvas.keysDown & 2304) == 0) {
                            GameCanvas.storyDone = true;
                        }
                    }
                } else {
                    GameCanvas.storyDone = true;
                }
                GameCanvas.redrawScreen = -1;
            }
        } else {
            // storyArtX moves up toward 0 and is clamped there.
            GameCanvas.storyArtX += GameCanvas.storyArtSpeed;
            if (GameCanvas.storyArtX > 0) {
                GameCanvas.storyArtX = 0;
            }
            GameCanvas.redrawScreen = -1;
            // screenChanged is set when the pause menu opens below. Once it is set, the story is
            // reopened in the mode saved in screenFrame and its music restarts.
            if (!GameCanvas.screenChanged) {
                GameCanvas.dialogScrollOffset += GameCanvas.dialogScrollAccel;
            } else {
                Screens.openStory(GameCanvas.screenFrame);
                GameCanvas.playSound(4 + GameCanvas.loadedChapter, 1, 2);
            }
        }
        // Bit 65536 pauses only the intro and outro modes (0 and 1). It pushes the current screen,
        // opens the lite pause menu in state 5 and stops the music.
        if ((GameCanvas.keysDown & 65536) != 0 && (GameCanvas.storyMode == 0 || GameCanvas.storyMode == 1)) {
            ScreenRenderer.pushScreen();
            ScreenRenderer.setScreen(GameCanvas.menuPauseLite, 1);
            ScreenRenderer.switchState(5);
            GameCanvas.screenChanged = true;
            Screens.stopSound();
        }
        if (GameCanvas.storyDone) {
            GameCanvas.sprites[13].setPalette(0);
            GameCanvas.redrawBuffer = -1;
            GameCanvas.redrawScreen = -1;
            // Mode 0 ends the intro: sounds are released and state 24 starts with loadingPhase and
            // loadingStep back at 0, ready for the next load.
            if (GameCanvas.storyMode == 0) {
                GameCanvas.screenChanged = false;
                // level becomes unlockedChapter*7-1, e.g. 13 for stage 2.
                GameCanvas.level = (GameCanvas.unlockedChapter * 7) - 1;
                Screens.stopSound();
                GameCanvas.releaseSounds();
                ScreenRenderer.switchState(24);
                GameCanvas.loadingPhase = 0;
                GameCanvas.loadingStep = 0;
                GameCanvas.introDone = false;
                GameCanvas.introAnim = true;
                GameCanvas.redrawBuffer = -1;
            } else if (GameCanvas.storyMode == 1) {
                // && binds tighter than ||, so forceExit alone is enough to take this branch
                // whatever the outro state.
                if (BoardLogic.isStageOutroDone() && GameCanvas.levelCleared[GameCanvas.levelCleared.length - 1] != 1 || GameCanvas.forceExit) {
                    GameCanvas.forceExit = false;
                    // Queued achievements are shown first through sub-state 21, then the key-found
                    // popup if a key was found. Only when neither applies does play move to the
                    // next level.
                    if (Screens.countPendingAchievements() > 0) {
                        BoardLogic.setSubState(21);
                        GameCanvas.advanceRequested = true;
                        GameCanvas.xpUpdatePending = true;
                        ScreenRenderer.switchState(4);
                    } else if (Screens.isKeyFound()) {
                        Screens.showKeyFound();
                        ScreenRenderer.switchState(4);
                    } else {
                        GameLogic.goToNextLevel();
                    }
                } else {
                    GameCanvas.forceExit = false;
                    // Otherwise play returns to state 4 in sub-state 21 with subMode 1, and
                    // keysDown is cleared so this frame's press is not used twice.
                    GameCanvas.subMode = 1;
                    GameCanvas.keysDown = 0;
                    BoardLogic.setSubState(21);
                    ScreenRenderer.switchState(4);
                }
            } else if (GameCanvas.storyMode == 2) {
                // Mode 2 saves progress and starts the level.
                GameCanvas.loading = false;
                GameLogic.persistGame(true);
                BoardLogic.beginLevel();
            } else if (GameCanvas.storyMode == 4) {
                // Mode 4 saves with allChaptersDone cleared and opens page screen 3.
                Screens.stopSound();
                GameCanvas.allChaptersDone = false;
                GameCanvas.allChaptersDone = false;
                GameLogic.persistGame(true);
                GameLogic.clearSprites();
                ScreenRenderer.openPageScreen(3, 0, 7);
            } else if (GameCanvas.storyMode == 5) {
                // Mode 5, the stage briefing, is followed by the intro story in mode 0.
                Screens.openStory(0);
            }
        }
        // Dead sprites are pruned on every update, finished story or not.
        GameLogic.removeDeadSprites();
    }

    // Library layout: 16-bit entry count, 32-bit little-endian offsets, then the entry data
    public static boolean loadLibrary(String path, boolean preload) {
        // Library layout: a 16-bit little-endian count, then that many 32-bit little-endian
        // offsets measured from the end of the offset table. Entry i runs from offset i to offset
        // i+1, so the last offset only marks the end and count-1 entries are readable. With preload
        // set, every entry is read into libraryCache now; otherwise readLibEntry reopens the resource
        // on each call.
        System.out.println("Going to load: '" + path + "'");
        // Any previous library is dropped first, so the offsets and cache afterwards belong to
        // this path alone.
        Screens.closeLibrary();
        GameCanvas.libraryPath = path;
        try {
            System.gc();
            // The resource is looked up through the class of a String literal, so the path is
            // absolute from the root of the application's resources. A missing resource makes the
            // first read fail; the error is caught and logged and false is returned.
            DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(path));
            // For example, count bytes 5 and 0 give five offsets and four readable entries.
            GameCanvas.libraryEntryCount = stream.read() & 255;
            GameCanvas.libraryEntryCount += (stream.read() & 255) << 8;
            GameCanvas.libraryOffsets = new int[GameCanvas.libraryEntryCount];
            for (int i = 0; i < GameCanvas.libraryEntryCount; i++) {
                // Each offset is built from four little-endian bytes: 16, 2, 0, 0 gives 16 + 2*256
                // = 528.
                GameCanvas.libraryOffsets[i] = stream.read() & 255;
                GameCanvas.libraryOffsets[i] = GameCanvas.libraryOffsets[i] + ((stream.read() & 255) << 8);
                GameCanvas.libraryOffsets[i] = GameCanvas.libraryOffsets[i] + ((stream.read() & 255) << 16);
                GameCanvas.libraryOffsets[i] = GameCanvas.libraryOffsets[i] + ((stream.read() & 255) << 24);
            }
            if (preload) {
                GameCanvas.libraryCache = new byte[GameCanvas.libraryEntryCount][];
                // The stream already sits just past the offset table, so entries are read one
                // after another in index order. A zero-length entry takes no bytes.
                for (int i = 0; i < GameCanvas.libraryEntryCount - 1; i++) {
                    int size = GameCanvas.libraryOffsets[i + 1] - GameCanvas.libraryOffsets[i];
                    // Zero-length entries stay null in libraryCache.
                    if (size > 0) {
                        GameCanvas.libraryCache[i] = new byte[size];
                        stream.readFully(GameCanvas.libraryCache[i]);
                    }
                }
            }
            stream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            Debug.logError(e, "Lib_Open(" + path + ")");
            return false;
        }
    }

    /**
     * Negative codes map to fixed small numbers, with -5 and -6 both giving 25. Digit keys 0 to 9
     * give 1 to 10, star and pound both give 11, and any other code gives 0.
     */
    private static int translateKey(int keyCode) {
        switch (keyCode) {
            case -7:
                return 26;
            case -6:
                return 25;
            case -5:
                return 25;
            case -4:
                return 24;
            case -3:
                return 23;
            case -2:
                return 32;
            case -1:
                return 21;
            default:
                switch (keyCode) {
                    case Canvas.KEY_POUND:
                    case Canvas.KEY_STAR:
                        return 11;
                    case Canvas.KEY_NUM0:
                        return 1;
                    case Canvas.KEY_NUM1:
                        return 2;
                    case Canvas.KEY_NUM2:
                        return 3;
                    case Canvas.KEY_NUM3:
                        return 4;
                    case Canvas.KEY_NUM4:
                        return 5;
                    case Canvas.KEY_NUM5:
                        return 6;
                    case Canvas.KEY_NUM6:
                        return 7;
                    case Canvas.KEY_NUM7:
                        return 8;
                    case Canvas.KEY_NUM8:
                        return 9;
                    case Canvas.KEY_NUM9:
                        return 10;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Scans the whole list even after a match. The result is true when the value appears at least
     * once.
     */
    public static boolean isInList(int value) {
        boolean found = false;
        for (int i = 0; i < GameCanvas.lockedList.length; i++) {
            if (GameCanvas.lockedList[i] == value) {
                found = true;
            }
        }
        return found;
    }

    public static void updateKeyFoundScreen() {
        GameCanvas.subStateTimer++;
        // On the first frame of the screen the key sound (12) starts and the game is saved once.
        if (GameCanvas.subStateTimer == 1) {
            Screens.startSound(12);
            GameLogic.persistGame(true);
        }
        // Presses are ignored for the first nine frames, so a press left over from the previous
        // screen cannot dismiss it.
        if (GameCanvas.subStateTimer >= 10 && (GameCanvas.keysDown & 16416) != 0) {
            // In challenge mode the screen returns to the result menu in state 2 without stopping
            // the sound or moving to the next level.
            if (GameCanvas.challengeMode) {
                ScreenRenderer.switchState(2);
                ScreenRenderer.setCommandList(GameCanvas.menuResult);
                return;
            }
            Screens.stopSound();
            GameLogic.goToNextLevel();
        }
        GameCanvas.redrawScreen = -1;
        if (GameCanvas.popupVisible && GameCanvas.languageIndex == 0) {
            GameCanvas.popupVisible = false;
        }
    }

    // Describes the gap between two day numbers as days, weeks, months or years
    private static String formatRelativeDays(int today, int day) {
        // A gap of 0 gives string 423, and 1 to 6 days give "n " plus string 424. Exact weeks from
        // 7 to 28 use string 425 and exact 30-day months up to 360 use string 426. Exact 360-day
        // years use string 427. Any other gap, such as 10 days, returns an empty string.
        String text = "";
        if (today - day == 0) {
            text = Screens.getString(423);
        } else if (today - day < 7) {
            text = (today - day) + " " + Screens.getString(424);
        } else if ((today - day) % 7 == 0 && today - day >= 7 && today - day <= 30) {
            if ((today - day) / 7 != 0) {
                text = ((today - day) / 7) + " " + Screens.getString(425);
            } else {
                text = Screens.getString(425);
            }
        } else if ((today - day) % 30 == 0 && today - day >= 30 && today - day <= 360) {
            if ((today - day) / 30 != 0) {
                text = ((today - day) / 30) + " " + Screens.getString(426);
            } else {
                text = Screens.getString(426);
            }
        } else if ((today - day) % 360 == 0 && today - day >= 360) {
            text = ((today - day) / 360) + " " + Screens.getString(427);
        }
        return text;
    }

    // Entries keep the day in the high 16 bits and the score in the low 16 bits
    public static void recordScore(int day) {
        // The score occupies only the low 16 bits, so totalScore must stay below 65536 or it
        // overlaps the day bits. An empty table takes the new entry in slot 0.
        if (GameCanvas.highScores[0] == 0) {
            GameCanvas.highScores[0] = (day << 16) | GameCanvas.totalScore;
            return;
        }
        int slot = 0;
        // The slot is the first entry whose score is at or below totalScore, so a tie goes above
        // the existing equal score. slot stays -1 only when every entry scores higher, and then
        // nothing is recorded.
        for (int i = 0; i < GameCanvas.highScores.length; i++) {
            if ((65535 & GameCanvas.highScores[i]) <= GameCanvas.totalScore) {
                slot = i;
                break;
            } else {
                slot = -1;
            }
        }
        if (slot != -1) {
            // Entries before the slot stay put, entries from the slot on move down one, and the
            // last falls off. Scores {900, 500, 300} with a total of 600 give slot 1 and then
            // {900, 600, 500}.
            int[] shifted = new int[GameCanvas.highScores.length];
            for (int i = 0; i < GameCanvas.highScores.length; i++) {
                if (i < slot) {
                    shifted[i] = GameCanvas.highScores[i];
                } else if (i >= slot && i < shifted.length - 1) {
                    shifted[i + 1] = GameCanvas.highScores[i];
                }
            }
            shifted[slot] = (day << 16) | GameCanvas.totalScore;
            for (int i = 0; i < GameCanvas.highScores.length; i++) {
                GameCanvas.highScores[i] = shifted[i];
            }
        }
    }

    public static void setPalette(int color) {
        // paletteIndex caches the last colour written, so asking for the same colour again skips
        // refilling the buffer.
        if (GameCanvas.paletteIndex != color) {
            for (int i = 0; i < GameCanvas.paletteBuffer.length; i++) {
                GameCanvas.paletteBuffer[i] = color;
            }
            GameCanvas.paletteIndex = color;
        }
    }

    /**
     * A -1 in field 0 marks a slot free in both lists. The active list has 225 slots and the
     * pending list 128, and both counts go back to zero.
     */
    public static void clearSpriteSlots() {
        for (int i = 0; i < 225; i++) {
            GameCanvas.spriteEntries[i][0] = -1;
        }
        for (int i = 0; i < 128; i++) {
            GameCanvas.pendingSpriteEntries[i][0] = -1;
        }
        GameCanvas.spriteEntryCount = 0;
        GameCanvas.pendingSpriteCount = 0;
    }

    public static void initPalette() {
        // The buffer is newly allocated with 1280 entries, then filled with paletteMasks[5]
        // through setPalette.
        GameCanvas.paletteBuffer = new int[1280];
        Screens.setPalette(GameCanvas.paletteMasks[5]);
    }

    public static String formatNumberWithCommas(int value) {
        String digits = String.valueOf(value);
        int length = digits.length();
        StringBuffer stringBuffer = new StringBuffer(length + (length / 3));
        // leadLength is the size of the first digit group. A comma goes before index leadLength
        // when that group is not empty, and before each later index a multiple of three further
        // on. So 12345 gives "12,345", 123456 gives "123,456" and 1234567 gives "1,234,567".
        int leadLength = length % 3;
        for (int i = 0; i < length; i++) {
            if (((i - leadLength) % 3 == 0 && i > 3) || ((i == leadLength && leadLength != 0) || (i % 3 == 0 && length >= 3 && length % 3 == 0 && i > 0))) {
                stringBuffer.append(',');
            }
            stringBuffer.append(digits.charAt(i));
        }
        return stringBuffer.toString();
    }

    // Counts down pending sprites and moves the due ones into the active list
    private static void promotePendingSprites() {
        for (int i = 0; i < GameCanvas.pendingSpriteCount; i++) {
            // A freed row is swapped to the end and the count shrinks. The row swapped into this
            // position is first examined on the next call.
            if (GameCanvas.pendingSpriteEntries[i][0] == -1) {
                int[] row = GameCanvas.pendingSpriteEntries[i];
                GameCanvas.pendingSpriteEntries[i] = GameCanvas.pendingSpriteEntries[GameCanvas.pendingSpriteCount - 1];
                GameCanvas.pendingSpriteEntries[GameCanvas.pendingSpriteCount - 1] = row;
                GameCanvas.pendingSpriteEntries[GameCanvas.pendingSpriteCount - 1][0] = -1;
                GameCanvas.pendingSpriteCount--;
            } else {
                // Field 11 is the remaining delay, counted down once per call. A delay of 2
                // promotes on the second call, and a delay of 0 or 1 on the first.
                if (GameCanvas.pendingSpriteEntries[i][11] > 0) {
                    GameCanvas.pendingSpriteEntries[i][11] = GameCanvas.pendingSpriteEntries[i][11] - 1;
                }
                // Only rows flagged exactly 512, as addSpriteEntry writes them, are promoted.
                // Fields 1 and 2 become the start, 13 and 14 the end, 15 the id, 17 the animation
                // and 3 the loop count.
                if (GameCanvas.pendingSpriteEntries[i][11] <= 0 && GameCanvas.pendingSpriteEntries[i][0] == 512) {
                    int slot = Screens.addSprite(GameCanvas.pendingSpriteEntries[i][1], GameCanvas.pendingSpriteEntries[i][2], GameCanvas.pendingSpriteEntries[i][13], GameCanvas.pendingSpriteEntries[i][14], GameCanvas.pendingSpriteEntries[i][15], GameCanvas.pendingSpriteEntries[i][17], GameCanvas.pendingSpriteEntries[i][3]);
                    // The delay is 0 or below here, so subtracting it moves the new entry's frame
                    // counter forward by any overshoot. A full active list (225) takes no entry.
                    if (slot < 225) {
                        GameCanvas.spriteEntries[slot][18] = GameCanvas.spriteEntries[slot][18] - GameCanvas.pendingSpriteEntries[i][11];
                    }
                    // After promotion the row is removed by swapping with the last row, and i--
                    // makes the loop examine the row that moved in.
                    int[] row = GameCanvas.pendingSpriteEntries[i];
                    GameCanvas.pendingSpriteEntries[i] = GameCanvas.pendingSpriteEntries[GameCanvas.pendingSpriteCount - 1];
                    GameCanvas.pendingSpriteEntries[GameCanvas.pendingSpriteCount - 1] = row;
                    GameCanvas.pendingSpriteEntries[GameCanvas.pendingSpriteCount - 1][0] = -1;
                    GameCanvas.pendingSpriteCount--;
                    i--;
                }
            }
        }
    }

    public static void stopSound() {
        GloftDIT2.stopSound();
    }

    public static void addSpriteEntry(int startX, int startY, int id, int endX, int endY, int delay, int anim, int loops) {
        // Fills the shared template with the given fields and queues a copy of it. Fields not
        // written here keep whatever the template held from earlier calls.
        GameCanvas.spriteEntryTemplate[0] = 512;
        GameCanvas.spriteEntryTemplate[11] = delay;
        GameCanvas.spriteEntryTemplate[1] = startX;
        GameCanvas.spriteEntryTemplate[2] = startY;
        GameCanvas.spriteEntryTemplate[15] = id;
        GameCanvas.spriteEntryTemplate[13] = endX;
        GameCanvas.spriteEntryTemplate[14] = endY;
        GameCanvas.spriteEntryTemplate[17] = anim;
        GameCanvas.spriteEntryTemplate[3] = loops;
        Screens.addPendingSprite(GameCanvas.spriteEntryTemplate);
    }

    /**
     * Takes the id in the highest occupied slot and empties that slot. Because queueAchievement
     * fills the lowest free slot, the latest id queued after earlier ones comes out first. An
     * empty queue returns 0.
     */
    public static int popAchievement() {
        int id = 0;
        for (int i = GameCanvas.achievementQueue.length - 1; i >= 0; i--) {
            if (GameCanvas.achievementQueue[i] > 0) {
                id = GameCanvas.achievementQueue[i];
                GameCanvas.achievementQueue[i] = 0;
                break;
            }
        }
        return id;
    }

    public static String formatNumberString(int value) {
        // A digitCount of -1 makes writeDigits choose the digit count and insert group separators,
        // so 1234567 becomes "1,234,567" with the current language's separator.
        return new String(GameCanvas.charBuffer, 0, Screens.writeDigits(value, 10, -1)) + "";
    }

    public static void setKeyFound(boolean enabled) {
        GameCanvas.keyFound = enabled;
    }

    private static boolean isAchievementQueued(int id) {
        boolean found = false;
        for (int i = 0; i < GameCanvas.achievementQueue.length; i++) {
            if (GameCanvas.achievementQueue[i] == id) {
                found = true;
            }
        }
        return found;
    }

    private static void drawLogo(Graphics graphics) {
        // Draws frame 2 of chapter sheet 2 at (64, 36), the logo used on the mode 5 briefing.
        GameCanvas.chapterSprites[2].paintFrame(graphics, 2, 64, 36, 0, 0, 0);
    }

    public static void fillRectWithTheme(Graphics graphics, int x, int y, int width, int height) {
        int color = 6032647;
        // Uses the world's theme colour in menu state 22, and in state 4 unless gameSubState is 8 or 23
        // or gameType is 7. Otherwise it uses the default colour.
        if (ScreenRenderer.getState() == 22 || (ScreenRenderer.getState() == 4 && ((ScreenRenderer.getState() != 4 || GameCanvas.gameSubState != 8) && ((ScreenRenderer.getState() != 4 || GameCanvas.gameType != 7) && (ScreenRenderer.getState() != 4 || GameCanvas.gameSubState != 23))))) {
            color = GameCanvas.chapterColors[GameCanvas.stage];
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public static void loadSoundClips() {
        // The sound library is opened with every entry cached. Clips keep their arrays after
        // closeLibrary at the end, because each ByteArrayInputStream refers to an array taken from
        // the cache without a copy.
        Screens.loadLibrary("/sd", true);
        GameCanvas.sounds = new ByteArrayInputStream[28];
        for (int clip = 0; clip < 28; clip++) {
            // Every clip starts at volume 3, except clip 3 at 4 and clip 2 at 5.
            GameCanvas.soundVolumes[clip] = 3;
            if (clip == 3) {
                GameCanvas.soundVolumes[clip] = 4;
            } else if (clip == 2) {
                GameCanvas.soundVolumes[clip] = 5;
            }
            try {
                // A missing entry comes back null and data[0] throws. The error is logged, and
                // that clip's stream, type and priority are left unset.
                byte[] data = Screens.readLibEntry(clip, false);
                // Entries starting with 'M' are MIDI
                if (data[0] == 77) {
                    GameCanvas.soundTypes[clip] = 2;
                } else {
                    GameCanvas.soundTypes[clip] = 1;
                }
                GameCanvas.sounds[clip] = new ByteArrayInputStream(data);
                GameCanvas.soundPriorities[clip] = 1;
            } catch (Exception e) {
                Debug.logError(e, "LoadSound(" + clip + ")");
            }
            System.gc();
        }
        GameCanvas.releaseSounds();
        Screens.closeLibrary();
    }

    public static void drawKeyFoundScreen(Graphics graphics) {
        // The offscreen popup is rebuilt only while redrawBuffer is set, which is then cleared.
        // redrawScreen separately triggers a blit of the background.
        if (GameCanvas.redrawBuffer != 0) {
            // While the popup buffer is rebuilt, popupVisible is false and the cursor sprite is
            // cleared. After the buffer is painted, popupVisible is set back to true.
            GameCanvas.popupVisible = false;
            GameCanvas.cursorSprite = null;
            GameCanvas.redrawBuffer = 0;
            ScreenRenderer.refreshScreen();
            Font sheet = GameCanvas.sprites[27];
            String body = Screens.getString(415);
            GameCanvas.popupVisible = true;
            // The popup takes its title from string 253 and its body from string 415. Its icon is
            // the frame of sprites[27] given by findKeyIndex for the current level, or frame 0
            // when the level is not listed.
            GameCanvas.drawPopup(GameCanvas.bufferGraphics, 80, 126, GameCanvas.headerFont, Screens.getString(253), GameCanvas.headerFont, body, 102, 1, sheet, Screens.findKeyIndex(GameCanvas.level), false, 12, -1, -1);
        }
        if (GameCanvas.redrawScreen != 0) {
            GameCanvas.redrawScreen = 0;
            graphics.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        GameLogic.paintSprites(graphics);
        // The cursor sprite is cleared on every rebuild. When something else sets it, the
        // background is blitted again and the cursor is drawn only in subMode 1.
        if (GameCanvas.cursorSprite != null) {
            graphics.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (GameCanvas.subMode == 1) {
                GameCanvas.cursorSprite.paint(graphics);
            }
        }
        GameCanvas.drawMessage(graphics, GameCanvas.headerFont, Screens.getString(394), 1);
        // The experience bar is drawn on top of the popup on every frame, so its fill animation
        // keeps running on this screen.
        Screens.drawLevelProgress(graphics);
    }

    public static void loadWidthTable() {
        // Entry 9 of the open library must hold 181 little-endian shorts, 362 bytes. A shorter or
        // missing entry makes the loop throw.
        byte[] data = Screens.readLibEntry(9, false);
        GameCanvas.charMap = new short[181];
        for (int i = 0; i < 181; i++) {
            GameCanvas.charMap[i] = Screens.readShortLE(data, i << 1);
        }
    }

    public static boolean containsByte(byte value) {
        boolean found = false;
        for (int i = 0; i < GameCanvas.keyLevels.length; i++) {
            // keyLevels holds values one lower than the byte passed in.
            if (GameCanvas.keyLevels[i] == value - 1) {
                found = true;
            }
        }
        return found;
    }

    public static void showKeyFound() {
        // Sets both flags before the experience update and resets the screen's timer and redraw
        // flags, so updateKeyFoundScreen starts its count from the first frame.
        GameCanvas.advanceRequested = true;
        GameCanvas.xpUpdatePending = true;
        // xpUpdatePending was just set, so addExperience always runs here.
        if (GameCanvas.xpUpdatePending) {
            Screens.addExperience();
        }
        GameCanvas.redrawScreen = -1;
        GameCanvas.redrawBuffer = -1;
        GameCanvas.subStateTimer = 0;
        // Sub-state 22 is the key-found step that drawKeyFoundScreen and updateKeyFoundScreen
        // serve.
        BoardLogic.setSubState(22);
    }

    public static void setSoundVolume(int sound, int volume) {
        // Sound ids outside 0 to 28 are ignored.
        if (sound >= 0 && sound <= 28) {
            GameCanvas.soundVolumes[sound] = volume;
        }
    }

    private static short readShortLE(byte[] data, int offset) {
        // Bytes 52 and 18 give 52 + 18*256 = 4660. The cast to short makes results of 32768 and up
        // negative.
        return (short) ((data[offset] & 255) | ((data[offset + 1] & 255) << 8));
    }

    public static void updateSpriteAnimations() {
        // Each call ages every live entry by one. A removal swaps the last entry into the slot,
        // and slot-- revisits it. Pending entries are promoted afterwards, so they start aging on
        // the next call.
        for (int slot = 0; slot < GameCanvas.spriteEntryCount; slot++) {
            if (GameCanvas.spriteEntries[slot][0] >= 0) {
                // Field 6 is the lifetime. Once it is no longer positive, control falls out of the
                // block and the entry is removed.
                GameCanvas.spriteEntries[slot][6] = GameCanvas.spriteEntries[slot][6] - 1;
                // Leaving this block removes the sprite: its lifetime ran out or a non-looping animation ended
                animate: {
                    if (GameCanvas.spriteEntries[slot][6] > 0) {
                        if ((GameCanvas.spriteEntries[slot][0] & 15) == 2) {
                            Font sheet = null;
                            // Only clipped entries (flag 512) resolve their sheet and count one
                            // tick into field 18 per call.
                            if ((GameCanvas.spriteEntries[slot][0] & 512) != 0) {
                                sheet = GameCanvas.sprites[GameCanvas.spriteEntries[slot][15]];
                                GameCanvas.spriteEntries[slot][18] = GameCanvas.spriteEntries[slot][18] + 1;
                            }
                            int anim = GameCanvas.spriteEntries[slot][16];
                            // A frame lasts its sheet tick count times 40 counter units. The while
                            // loop spends any surplus, so a counter pushed far ahead by
                            // promotePendingSprites can skip several frames in one call.
                            int ticks = sheet.getTicks(anim, GameCanvas.spriteEntries[slot][17]) * 40;
                            while (GameCanvas.spriteEntries[slot][18] > ticks) {
                                GameCanvas.spriteEntries[slot][18] = GameCanvas.spriteEntries[slot][18] - ticks;
                                if (GameCanvas.spriteEntries[slot][17] < sheet.animFrameCount(anim) - 1) {
                                    GameCanvas.spriteEntries[slot][17] = GameCanvas.spriteEntries[slot][17] + 1;
                                    ticks = sheet.getTicks(anim, GameCanvas.spriteEntries[slot][17]) * 40;
                                } else if (GameCanvas.spriteEntries[slot][19] == 0) {
                                    break animate;
                                } else {
                                    GameCanvas.spriteEntries[slot][17] = 0;
                                    ticks = sheet.getTicks(anim, 0) * 40;
                                    if (GameCanvas.spriteEntries[slot][19] > 0) {
                                        GameCanvas.spriteEntries[slot][19] = GameCanvas.spriteEntries[slot][19] - 1;
                                    }
                                }
                            }
                        }
                        // Reaching this point keeps the entry for another update.
                        continue;
                    }
                }
                Screens.removeSpriteAt(slot);
                slot--;
            }
        }
        Screens.promotePendingSprites();
    }

    private static void drawStoryArt(Graphics graphics) {
        // storyArtX is in 1/256 pixels. Mode 5 draws the frame moving with it; the other modes
        // mirror it from 128.
        if (GameCanvas.storyMode == 5) {
            GameCanvas.chapterSprites[1].paintFrame(graphics, 0, GameCanvas.storyArtX >> 8, 160, 0, 0, 0);
        } else if (GameCanvas.storyMode == 0 || GameCanvas.storyMode == 1 || GameCanvas.storyMode == 2 || GameCanvas.storyMode == 4) {
            GameCanvas.chapterSprites[1].paintFrame(graphics, 0, 128 - (GameCanvas.storyArtX >> 8), 160, 0, 0, 0);
        }
    }

    public static void openStory(int mode) {
        int frameInset;
        int i;
        // Story art is loaded here only when the chapter loader did not load it. Stage 0 maps to
        // "/c1" and so on up to stage 7 and "/c8". The library is left open, and since it is not
        // preloaded the art gets a freshly read array.
        if (GameCanvas.chapterSprites[1] == null) {
            GameCanvas.loadedChapter = GameCanvas.stage;
            switch (GameCanvas.loadedChapter) {
                case 0:
                    GameCanvas.chapterLibraryPath = "/c1";
                    break;
                case 1:
                    GameCanvas.chapterLibraryPath = "/c2";
                    break;
                case 2:
                    GameCanvas.chapterLibraryPath = "/c3";
                    break;
                case 3:
                    GameCanvas.chapterLibraryPath = "/c4";
                    break;
                case 4:
                    GameCanvas.chapterLibraryPath = "/c5";
                    break;
                case 5:
                    GameCanvas.chapterLibraryPath = "/c6";
                    break;
                case 6:
                    GameCanvas.chapterLibraryPath = "/c7";
                    break;
                case 7:
                    GameCanvas.chapterLibraryPath = "/c8";
                    break;
                default:
                    break;
            }
            Screens.loadLibrary(GameCanvas.chapterLibraryPath, false);
            GameCanvas.chapterSprites[1] = new Font();
            GameCanvas.chapterSprites[1].load(Screens.readLibEntry(1, false), 0);
            int[] bounds = new int[4];
            GameCanvas.chapterSprites[1].getFrameRect(bounds, 0, 0, 0, 0, 0, 0);
            int[] frameRect = new int[4];
            GameCanvas.chapterSprites[1].getFrameRect(frameRect, 0, 0, 0, 0, 0, 0);
            GameCanvas.frameWidth = frameRect[2] - frameRect[0] >> 8;
            GameCanvas.frameHeight = frameRect[3] - frameRect[1] >> 8;
        }
        // Background music for the loaded chapter starts again on every open, with chapter 7 using
        // sound 4 as in the loader.
        GameCanvas.loadBackgroundSound(GameCanvas.loadedChapter);
        System.out.println("SOUND START");
        if (GameCanvas.loadedChapter == 7) {
            GameCanvas.playSound(4, 1, 2);
        } else {
            GameCanvas.playSound(4 + GameCanvas.loadedChapter, 1, 2);
        }
        BoardLogic.releaseSprites();
        System.gc();
        GameLogic.clearSprites();
        GameCanvas.gamePaused = false;
        // Palette 1 on sprites[13] holds while a story is open. updateStory sets it back to 0 when
        // the story ends.
        GameCanvas.sprites[13].setPalette(1);
        GameCanvas.storyMode = mode;
        GameCanvas.storyDone = false;
        // The mode picks the text. Mode 0 is intro string 331 + 2*chapter and mode 1 is outro
        // string 332 + 2*chapter, so chapter 3 uses 337 and 338. Mode 2 uses string 197. Mode 4
        // uses 198 and also sets stage 7 and ends the session. Mode 5 has no text.
        if (mode == 0) {
            GameCanvas.screenFading = false;
            GameCanvas.levelStarted = false;
            GameCanvas.storyText = Screens.getString(331 + (GameCanvas.unlockedChapter << 1));
            if (GameCanvas.level == 0) {
                GameCanvas.firstRun = true;
            }
        } else if (mode == 1) {
            GameCanvas.screenFading = true;
            GameCanvas.storyText = Screens.getString(331 + (1 + (GameCanvas.unlockedChapter << 1)));
        } else if (mode == 2) {
            GameCanvas.storyText = Screens.getString(197);
        } else if (mode == 4) {
            GameCanvas.storyText = Screens.getString(198);
            GameCanvas.stage = 7;
            BoardLogic.endSession();
            Screens.startSound(12);
        } else if (mode == 5) {
            GameCanvas.storyText = "";
        }
        GameCanvas.storyReveal = 0;
        int frameWidth = 0;
        int frameHeight = 0;
        GameCanvas.storyArtSpeed = 0;
        // Text modes 0 to 4 size the layout from the dialog frame, and other modes from the art
        // frame measured at load. Stage 2 forces a height of 174, and 5 is added for padding in
        // both cases.
        if (GameCanvas.storyMode == 2 || GameCanvas.storyMode == 4 || GameCanvas.storyMode == 0 || GameCanvas.storyMode == 1) {
            frameWidth = GameCanvas.dialogFrameWidth;
            frameHeight = GameCanvas.dialogFrameHeight + 5;
        } else {
            frameWidth = GameCanvas.frameWidth;
            frameHeight = GameCanvas.frameHeight + 5;
        }
        if (GameCanvas.stage == 2) {
            frameHeight = 174;
        }
        frameInset = frameWidth - 0;
        GameCanvas.storyArtX = 0;
        GameCanvas.storyArtSpeed = 0;
        GameCanvas.dialogScrollOffset = -19456;
        GameCanvas.dialogScrollAccel = 1815;
        GameCanvas.storyText.getBytes();
        GameCanvas.headerFont.lineSpacing = 5;
        // + binds tighter than >>, so this is (2 * height) / 4. A 10-pixel font gives 5; with
        // spacing 5 that makes a row step of 10 and a screenId of 40.
        int halfHeight = GameCanvas.headerFont.height + GameCanvas.headerFont.height >> 2;
        int rowStep = GameCanvas.headerFont.lineSpacing + halfHeight;
        GameCanvas.screenId = 4 * rowStep;
        // screenTimer is how many rows fit beside the frame. The free height is capped at 76 when
        // over 78, minus 8, divided by rowStep. A frame height of 60 leaves 100, so 76 - 8 = 68
        // and 68 / 10 = 6 rows.
        GameCanvas.screenTimer = (160 - frameHeight > 78 ? 76 : 160 - frameHeight) - 8;
        GameCanvas.screenTimer /= rowStep;
        GameCanvas.screenTimer += 0;
        GameCanvas.screenData = new int[Font.lineSizes.length];
        for (i = 0; i < Font.lineSizes.length; i++) {
            // Row i uses the full 108-pixel width when its position within a three-row page is
            // below screenTimer. Otherwise the width is narrowed by the frame width.
            if (i % 3 < GameCanvas.screenTimer) {
                GameCanvas.screenData[i] = 118 - 10;
            } else {
                GameCanvas.screenData[i] = (118 - 10) - frameInset;
            }
        }
        // The story text is wrapped at 108 pixels (118 - 10), and lineSizes[0] afterwards holds
        // the line count that the page count below is built from.
        Font.lineSizes = GameCanvas.headerFont.wrapText(GameCanvas.storyText, 118 - 10);
        GameCanvas.storyPage = 0;
        if (mode == 1) {
            // Pages hold three wrapped lines. Outros get one extra page except at level 6,
            // 13, ... 55 (7k-1). An exact multiple of three loses a page below, so in mode 0, 7
            // lines give 2 pages and 6 lines give 2 minus 1.
            GameCanvas.storyPageCount = 1 + (Font.lineSizes[0] / 3);
        }
        if (mode == 0) {
            GameCanvas.storyPageCount = Font.lineSizes[0] / 3;
        }
        if (mode == 1 && (GameCanvas.level == 13 || GameCanvas.level == 6 || GameCanvas.level == 20 || GameCanvas.level == 27 || GameCanvas.level == 34 || GameCanvas.level == 41 || GameCanvas.level == 48 || GameCanvas.level == 55)) {
            GameCanvas.storyPageCount = Font.lineSizes[0] / 3;
        }
        System.out.println(" ASprite._sizes[0] : " + Font.lineSizes[0] + " ASprite._sizes[0] / BABE_LINES_PER_DIALOG : " + (Font.lineSizes[0] / 3));
        if (Font.lineSizes[0] % 3 == 0) {
            GameCanvas.storyPageCount--;
        }
        GameCanvas.redrawBuffer = -1;
        GameCanvas.redrawScreen = -1;
        // State 22 shows the story. screenFrame keeps the mode so that updateStory can reopen the
        // same story after a pause.
        ScreenRenderer.switchState(22);
        GameCanvas.screenFrame = mode;
        GameCanvas.screenChanged = false;
    }

    // Indexes the end of each zero-terminated string; bytes 1 and 2 escape the following byte
    private static void buildStringOffsets(int bank) {
        int length = GameCanvas.textData[bank].length;
        int i = 0;
        int count = 0;
        // A first pass counts terminators so the offsets array gets its exact size, and a second
        // pass fills it. Bytes "Hi", 0, "A", 1, 0, "B", 0 give offsets {3, 8}: the 0 after the 1
        // is escaped, so the strings are "Hi" and the four bytes "A", 1, 0, "B".
        while (i < length) {
            byte b = GameCanvas.textData[bank][i];
            if (b == 1 || b == 2) {
                i++;
            } else if (b == 0) {
                count++;
            }
            i++;
        }
        GameCanvas.textOffsets[bank] = new short[count];
        int next = 0;
        for (int j = 0; j < length; j++) {
            byte b = GameCanvas.textData[bank][j];
            if (b == 1 || b == 2) {
                j++;
            } else if (b == 0) {
                // Each stored offset is one past its terminator, the end marker readLibString
                // expects. Bytes after the last terminator belong to no string.
                GameCanvas.textOffsets[bank][next++] = (short) (j + 1);
            }
        }
    }

    public static void drawLevelProgress(Graphics graphics) {
        int frameY = GameCanvas.xpBarY >> 2;
        int fillY = (GameCanvas.xpBarY >> 2) - 3;
        int steps = 0;
        // The bar animation starts only in sub-state 8, after experience was added with a positive
        // score. While it runs, sound 11 is started again on every frame.
        if (GameCanvas.gameSubState == 8 && GameCanvas.experienceAdded && GameCanvas.totalScore > 0 && GameCanvas.gameSubState != 22 && GameCanvas.gameSubState != 21) {
            GameCanvas.stageBarOn = true;
        }
        if (GameCanvas.stageBarOn) {
            Screens.startSound(11);
        }
        // Below the top level the fill is measured within the current level. At the top level the
        // whole bar width counts as reached.
        if (Screens.getExperienceLevel() != GameCanvas.experienceLevels.length - 1) {
            int span = GameCanvas.experienceLevels[Screens.getExperienceLevel() + 1] - GameCanvas.experienceLevels[Screens.getExperienceLevel()];
            // stepSize is points per pixel when the level's span is wider than the bar, and pixels
            // per point otherwise. A span of 300 on a 60-pixel bar gives 5, doubled to 10 at level
            // 0, and never below 1.
            int stepSize = span > GameCanvas.xpBarWidth ? span / GameCanvas.xpBarWidth : GameCanvas.xpBarWidth / span;
            if (Screens.getExperienceLevel() == 0) {
                stepSize <<= 1;
            }
            if (stepSize <= 0) {
                stepSize = 1;
            }
            // Progress counts from the start of the level below the current one, or from entry 0
            // at level 0. If that comes out negative, the raw displayed experience is used.
            int progress = GameCanvas.displayedExperience - GameCanvas.experienceLevels[Screens.getExperienceLevel() > 0 ? Screens.getExperienceLevel() - 1 : Screens.getExperienceLevel()];
            if (progress < 0) {
                progress = GameCanvas.displayedExperience;
            }
            // steps is the number of whole steps progress covers, at most the bar width. With
            // stepSize 5 and progress 23, i runs from 0 to 4, giving 5 steps.
            for (int i = 0; i < GameCanvas.xpBarWidth && i * stepSize <= progress; i++) {
                steps++;
            }
            GameCanvas.levelBarSprite.paintFrame(graphics, 0, 64, frameY, 0, 0, 0);
            String prefix = Screens.getString(404);
            String currentLabel = prefix + (Screens.getExperienceLevel() + 1);
            String nextLabel = prefix + (Screens.getExperienceLevel() + 2);
            // Labels with a two-digit level move further left so the centred text stays clear of
            // the bar.
            int labelShift = (Screens.getExperienceLevel() + 1 >= 10 ? 6 : 4) + 0;
            short[] currentLines = GameCanvas.headerFont.wrapText(currentLabel, 27);
            GameCanvas.headerFont.drawWrapped(graphics, currentLabel, currentLines, 25 - labelShift, fillY - 3, 0, -1, Graphics.TOP | Graphics.HCENTER);
            short[] nextLines = GameCanvas.headerFont.wrapText(nextLabel, 27);
            GameCanvas.headerFont.drawWrapped(graphics, nextLabel, nextLines, 110, fillY - 3, 0, -1, Graphics.TOP | Graphics.HCENTER);
        } else {
            steps = GameCanvas.xpBarWidth;
            GameCanvas.levelBarSprite.paintFrame(graphics, 0, 64, frameY, 0, 0, 0);
            String currentLabel = Screens.getString(404) + Screens.getExperienceLevel();
            String nextLabel = Screens.getString(404) + (Screens.getExperienceLevel() + 1);
            GameCanvas.headerFont.drawString(graphics, currentLabel, 25, fillY - 2, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.headerFont.drawString(graphics, nextLabel, 104, fillY - 2, Graphics.TOP | Graphics.HCENTER);
        }
        // The steps earned are added to xpBarTarget once, right after addExperience, which is what
        // experienceAdded marks.
        if (GameCanvas.experienceAdded) {
            GameCanvas.xpBarTarget += steps;
            GameCanvas.experienceAdded = false;
        }
        // Once the accumulated steps reach the bar width, the bar grows by 2 on every other
        // frameCounter. When full, the score snaps to the stage start and the leftover steps carry
        // into the next stage.
        if (GameCanvas.xpBarTarget >= GameCanvas.xpBarWidth) {
            if (GameCanvas.frameCounter % 2 == 0 && GameCanvas.xpBarFill <= GameCanvas.xpBarWidth) {
                GameCanvas.xpBarFill += 2;
            } else if (GameCanvas.xpBarFill >= GameCanvas.xpBarWidth) {
                GameCanvas.experience = GameCanvas.experienceLevels[Screens.getExperienceLevel()];
                GameCanvas.displayedExperience = GameCanvas.experience;
                GameCanvas.xpBarTarget -= GameCanvas.xpBarWidth;
                GameCanvas.xpBarFill = 0;
                // furthestStage follows the level reached once a full bar wraps. When it equals
                // the level count the bar is drawn full from then on.
                if (GameCanvas.furthestStage < GameCanvas.experienceLevels.length) {
                    GameCanvas.furthestStage = Screens.getExperienceLevel() + 1;
                }
            }
        } else if (GameCanvas.xpBarTarget <= GameCanvas.xpBarWidth && GameCanvas.frameCounter % 2 == 0) {
            // Below a full bar the fill grows by 2 every other frame until it passes the target,
            // then the bar sound stops and stageBarOn clears.
            if (GameCanvas.xpBarFill <= GameCanvas.xpBarTarget) {
                GameCanvas.xpBarFill += 2;
            } else {
                Screens.stopSound();
                GameCanvas.stageBarOn = false;
            }
        }
        if (GameCanvas.furthestStage == GameCanvas.experienceLevels.length) {
            // The fill frame is clipped to the current width from x = 35, then the clip returns to
            // the full 128x160 screen.
            graphics.setClip(10 + 25, fillY, GameCanvas.xpBarWidth, 10);
        } else {
            graphics.setClip(10 + 25, fillY, GameCanvas.xpBarFill, 10);
        }
        GameCanvas.levelBarSprite.paintFrame(graphics, 1, 10 + 25, fillY, 0, 0, 0);
        graphics.setClip(0, 0, 128, 160);
    }

    public static byte[] readLibEntry(int index, boolean copy) {
        // Valid indexes are 0 to libraryEntryCount-2, because entry i ends where entry i+1 starts.
        // Out-of-range and zero-length entries return null. So does every index after
        // closeLibrary, which sets libraryEntryCount to 0.
        if (index < 0 || index >= GameCanvas.libraryEntryCount - 1) {
            return null;
        }
        // Offsets {0, 100, 250} make entry 1 150 bytes long and entry 0 100 bytes.
        int size = GameCanvas.libraryOffsets[index + 1] - GameCanvas.libraryOffsets[index];
        if (size == 0) {
            return null;
        }
        if (GameCanvas.libraryCache != null) {
            // With copy set, a copy is returned so the caller may change it; otherwise the cached
            // array itself is shared.
            if (copy) {
                byte[] result = new byte[size];
                System.arraycopy(GameCanvas.libraryCache[index], 0, result, 0, size);
                return result;
            }
            return GameCanvas.libraryCache[index];
        }
        byte[] data = null;
        try {
            // Without a cache, the resource is reopened and read from the start on every call, and
            // the result is a fresh array whatever copy says. A read failure is logged, and one
            // before the entry is reached returns null.
            DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(GameCanvas.libraryPath));
            // Skip the header (count and offset table) and the preceding entries
            stream.skipBytes(2 + (4 * GameCanvas.libraryEntryCount) + GameCanvas.libraryOffsets[index]);
            data = new byte[size];
            stream.readFully(data);
            stream.close();
        } catch (Exception e) {
            Debug.logError(e, "Lib[" + GameCanvas.libraryPath + "]->GetData(" + index + ", " + copy + ")");
        }
        System.gc();
        return data;
    }

    /**
     * Scans every flag. True when the id appears anywhere in achievementFlags.
     */
    public static boolean isAchieved(int id) {
        boolean found = false;
        for (int i = 0; i < GameCanvas.achievementFlags.length; i++) {
            if (GameCanvas.achievementFlags[i] == id) {
                found = true;
            }
        }
        return found;
    }

    /**
     * The loop stops at the first queued id, so the result is 0 or 1 and callers use it only as a
     * yes or no test.
     */
    public static int countPendingAchievements() {
        int count = 0;
        for (int i = 0; i < GameCanvas.achievementQueue.length - 1; i++) {
            if (GameCanvas.achievementQueue[i] > 0) {
                count++;
                break;
            }
        }
        return count;
    }

    /**
     * Clears the path, offset table, cache and count together. Every later readLibEntry returns
     * null until loadLibrary opens another library.
     */
    public static void closeLibrary() {
        GameCanvas.libraryPath = null;
        GameCanvas.libraryOffsets = null;
        GameCanvas.libraryCache = null;
        GameCanvas.libraryEntryCount = 0;
        System.gc();
    }

    /**
     * Removes by swapping with the last row, so list order is not kept. The removed row moves to
     * the end marked free, and its array is reused without any allocation.
     */
    private static void removeSpriteAt(int slot) {
        int[] row = GameCanvas.spriteEntries[slot];
        GameCanvas.spriteEntries[slot] = GameCanvas.spriteEntries[GameCanvas.spriteEntryCount - 1];
        GameCanvas.spriteEntries[GameCanvas.spriteEntryCount - 1] = row;
        GameCanvas.spriteEntries[GameCanvas.spriteEntryCount - 1][0] = -1;
        GameCanvas.spriteEntryCount--;
    }

    private static void drawStoryText(Graphics graphics) {
        int pageStart = 0;
        // Page p starts at lineSizes entry 6p-1, the same entry updateStory uses as the end of
        // page p-1.
        if (GameCanvas.storyPage != 0) {
            // Character offset where the current page starts; the reveal count adds storyReveal
            // to it.
            pageStart = Font.lineSizes[((GameCanvas.storyPage * 3) * 2) - 1];
        }
        GameCanvas.headerFont.wrapText(GameCanvas.storyText, 118 - 10);
        // Draws three lines from line storyPage*3, showing characters only up to the page start
        // plus the revealed count.
        GameCanvas.headerFont.drawWrapped(graphics, GameCanvas.storyText, Font.lineSizes, 6, 4, GameCanvas.storyPage * 3, 3, Graphics.TOP | Graphics.LEFT, pageStart + (GameCanvas.storyReveal >> 8));
        int markerX = 5;
        if (GameCanvas.storyMode == 0 || GameCanvas.storyMode == 1 || GameCanvas.storyMode == 2 || GameCanvas.storyMode == 4) {
            markerX = 123;
        }
        // While more pages follow, an animated marker (animation 4 of sprites[11], frame
        // frameCounter % 4) is drawn at markerX and half of screenId.
        if (GameCanvas.storyPage < GameCanvas.storyPageCount - 1) {
            GameCanvas.sprites[11].paintAnimFrame(graphics, 4, GameCanvas.frameCounter % 4, markerX, GameCanvas.screenId / 2, 0, 0, 0);
        }
    }

    // Latches key presses and releases into the newly-pressed key mask
    public static void updateKeys() {
        // inputLock only counts down here. What it blocks is decided by its readers.
        if (GameCanvas.inputLock > 0) {
            GameCanvas.inputLock--;
        }
        // Released keys are removed from held and new presses added. keysReleased keeps only bits
        // also pressed this tick, so a key pressed and released between two calls is held for one
        // call and dropped on the next.
        GameCanvas.keysHeld = (GameCanvas.keysHeld & (GameCanvas.keysReleased ^ -1)) | GameCanvas.keysPressed;
        GameCanvas.keysReleased &= GameCanvas.keysPressed;
        GameCanvas.keysPressed = 0;
        // keysDown holds only keys that are held now but were not held on the previous call.
        // For example, holding bit 32 for three calls reports it pressed on the first call only.
        GameCanvas.keysDown = GameCanvas.keysHeld & (GameCanvas.keysHeldPrevious ^ -1);
        GameCanvas.keysHeldPrevious = GameCanvas.keysHeld;
    }

    public static void resetInputState(int lockTicks) {
        // inputLock is counted down once per updateKeys call.
        GameCanvas.inputLock = lockTicks;
        GameCanvas.keysHeld = 0;
        GameCanvas.keysDown = 0;
        GameCanvas.keysHeldPrevious = 0;
        GameCanvas.keysPressed = 0;
        GameCanvas.keysReleased = 0;
        // Emptying the key queue together with the masks means no press from before the reset
        // survives it.
        GameCanvas.keyQueueHead = 0;
        GameCanvas.keyQueueSize = 0;
    }

    public static void drawScoreScreen(Graphics graphics) {
        // The score table is built into the offscreen buffer only while redrawBuffer is set:
        // background frame 0 of sprites[1], a popup titled with string 3, the heading from string
        // 419, then one row per stored score.
        if (GameCanvas.redrawBuffer != 0) {
            GameCanvas.popupVisible = false;
            GameCanvas.redrawBuffer = 0;
            GameCanvas.sprites[1].paintFrame(GameCanvas.bufferGraphics, 0, 0, 0, 0, 0, 0);
            GameCanvas.popupVisible = true;
            ScreenRenderer.drawTextPopup(GameCanvas.bufferGraphics, 80, 126, GameCanvas.headerFont, Screens.getString(3), GameCanvas.headerFont, " ", 103, 1, 2016, 0, -1, -1);
            // Row spacing follows the table size. Five entries give a first row at y 32 and a step
            // of 16.
            int rowY = 160 / GameCanvas.highScores.length;
            int rowStep = rowY >> 1;
            GameCanvas.fontPalette.setColor(16759296);
            GameCanvas.headerFont.setPalette(1);
            GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Screens.getString(419) + ":", 10, rowY, Graphics.TOP | Graphics.LEFT);
            GameCanvas.fontPalette.setColor(16777215);
            GameCanvas.headerFont.setPalette(0);
            for (int i = 0; i < GameCanvas.highScores.length; i++) {
                // Only entries with a non-zero score get a row, but the rank shown is the array
                // position plus one.
                if ((65535 & GameCanvas.highScores[i]) > 0) {
                    rowY += rowStep;
                    int dayBits = (-65536) & GameCanvas.highScores[i];
                    int score = 65535 & GameCanvas.highScores[i];
                    // The stored day, taken from the high 16 bits, is described relative to
                    // today's day number through formatRelativeDays.
                    String age = Screens.formatRelativeDays((int) (System.currentTimeMillis() / 86400000), dayBits >> 16);
                    GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, (i + 1) + ". " + age + " " + Screens.formatNumberWithCommas(score), 6, rowY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (GameCanvas.redrawScreen != 0) {
            GameCanvas.redrawScreen = 0;
            graphics.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Commands are hidden in state 21. gameType 7 with effects visible uses a different
        // command pair.
        if (ScreenRenderer.getState() != 21) {
            if (GameCanvas.gameType != 7 || !GameCanvas.effectsVisible) {
                ScreenRenderer.drawCommands(graphics, 64, 65);
            } else {
                ScreenRenderer.drawCommands(graphics, 64, 71);
            }
        }
        if (GameCanvas.effectsVisible) {
            // demoDone lets updateHighScores accept the exit key once the table has been drawn
            // with effects visible.
            GameCanvas.demoDone = true;
        }
    }

    public static void drawStoryScreen(Graphics graphics) {
        int oldPalette;
        if (GameCanvas.redrawBuffer != 0) {
            GameCanvas.redrawBuffer = 0;
            // When redrawBuffer is set, the buffer is rebuilt from frame 1 of chapter sheet 2,
            // with the text frame for modes 0 to 4 or the briefing box for mode 5.
            GameCanvas.chapterSprites[2].paintFrame(GameCanvas.bufferGraphics, 1, 0, 0, 0, 0, 0);
            GameCanvas.titleShown = true;
            if (GameCanvas.storyMode >= 0 && GameCanvas.storyMode <= 4) {
                BoardLogic.drawPlainFrame(GameCanvas.bufferGraphics, 4, GameCanvas.screenId);
            } else if (GameCanvas.storyMode == 5) {
                GameCanvas.sprites[6].paintFrame(GameCanvas.bufferGraphics, 4, 64, 80, 0, 0, 0);
                // The title is the part of string 162 + chapter before its first comma (character
                // 44). The heading is string 34 followed by the language's colon.
                String stageText = Screens.getString(162 + GameCanvas.unlockedChapter);
                String title = stageText.substring(0, stageText.indexOf(44));
                String heading = Screens.getString(34) + Screens.getColon();
                GameCanvas.numberFont.drawString(GameCanvas.bufferGraphics, heading, 0 + 3, 0 + 3, Graphics.TOP | Graphics.LEFT);
                GameCanvas.numberFont.measure(heading);
                GameCanvas.scoreFont.drawString(GameCanvas.bufferGraphics, title, 0 + 3, 0 + 3 + Font.lineH + 2, Graphics.TOP | Graphics.LEFT);
                GameCanvas.frameBounds = new int[4];
                GameCanvas.chapterSprites[2].getFrameRect(GameCanvas.frameBounds, 2, 0, 0, 0, 0, 0);
                int logoHeight = (GameCanvas.frameBounds[3] - GameCanvas.frameBounds[1] >> 8) + 8;
                // Each block's offset follows from the line count of the previous wrapped text
                String firstText = Screens.getString(347 + (GameCanvas.unlockedChapter * 3));
                GameCanvas.scoreFont.wrapText(firstText, 112);
                // A block's height is lines*lineH plus (lines-1)*lineSpacing, with the line count
                // read from Font.lineSizes[0] after each wrap. Two lines at lineH 10 and spacing 2
                // take 22 pixels.
                int secondTop = 0 + 3 + (Font.lineSizes[0] * Font.lineH) + ((Font.lineSizes[0] - 1) * GameCanvas.scoreFont.lineSpacing);
                String secondText = Screens.getString(347 + (GameCanvas.unlockedChapter * 3) + 1);
                GameCanvas.numberFont.wrapText(secondText, 112);
                int thirdTop = secondTop + (((Font.lineSizes[0] * Font.lineH) + ((Font.lineSizes[0] - 1) * GameCanvas.numberFont.lineSpacing)) + 3);
                String thirdText = Screens.getString(371);
                GameCanvas.scoreFont.wrapText(thirdText, 112);
                int fourthTop = thirdTop + (Font.lineSizes[0] * Font.lineH) + ((Font.lineSizes[0] - 1) * GameCanvas.scoreFont.lineSpacing);
                String fourthText = Screens.getString(347 + (GameCanvas.unlockedChapter * 3) + 2);
                GameCanvas.numberFont.wrapText(fourthText, 112);
                int fifthTop = fourthTop + (((Font.lineSizes[0] * Font.lineH) + ((Font.lineSizes[0] - 1) * GameCanvas.numberFont.lineSpacing)) + 3);
                String fifthText = Screens.getString(372);
                GameCanvas.scoreFont.wrapText(fifthText, 112);
                int framesTop = fifthTop + (((Font.lineSizes[0] * Font.lineH) + ((Font.lineSizes[0] - 1) * GameCanvas.scoreFont.lineSpacing)) + 3);
                int[] mapRect = new int[4];
                GameCanvas.mapFont.getFrameRect(mapRect, 0, 0, 0, 0, 0, 0);
                // The box is tall enough for the five text blocks plus the map frame and a margin
                // of 3, and is centred vertically on 108 plus half the logo height.
                int boxHeight = (mapRect[3] - mapRect[1] >> 8) + 3 + framesTop;
                int boxY = 108 + (logoHeight >> 1) - (boxHeight >> 1);
                ScreenRenderer.drawOutlineBox(GameCanvas.bufferGraphics, 2 + 10, boxY, 116, boxHeight);
                short[] firstLines = GameCanvas.scoreFont.wrapText(firstText, 112);
                GameCanvas.scoreFont.drawWrapped(GameCanvas.bufferGraphics, firstText, firstLines, 2 + 12, boxY + 3, 0, -1, Graphics.TOP | Graphics.LEFT);
                short[] secondLines = GameCanvas.numberFont.wrapText(secondText, 112);
                GameCanvas.numberFont.drawWrapped(GameCanvas.bufferGraphics, secondText, secondLines, 2 + 12, boxY + secondTop, 0, -1, Graphics.TOP | Graphics.LEFT);
                short[] thirdLines = GameCanvas.scoreFont.wrapText(thirdText, 112);
                GameCanvas.scoreFont.drawWrapped(GameCanvas.bufferGraphics, thirdText, thirdLines, 2 + 12, boxY + thirdTop, 0, -1, Graphics.TOP | Graphics.LEFT);
                short[] fourthLines = GameCanvas.numberFont.wrapText(fourthText, 112);
                GameCanvas.numberFont.drawWrapped(GameCanvas.bufferGraphics, fourthText, fourthLines, 2 + 12, boxY + fourthTop, 0, -1, Graphics.TOP | Graphics.LEFT);
                short[] fifthLines = GameCanvas.scoreFont.wrapText(fifthText, 112);
                GameCanvas.scoreFont.drawWrapped(GameCanvas.bufferGraphics, fifthText, fifthLines, 2 + 12, boxY + fifthTop, 0, -1, Graphics.TOP | Graphics.LEFT);
                // String 373 + chapter holds the last map frame as decimal text. Frame 0 is drawn
                // first, then frames 0 through that number are layered at the same spot.
                int lastFrame = Integer.parseInt(Screens.getString(373 + GameCanvas.unlockedChapter));
                GameCanvas.mapFont.paintFrame(GameCanvas.bufferGraphics, 0, 2 + 12, boxY + framesTop, 0, 0, 0);
                for (int frame = 0; frame <= lastFrame; frame++) {
                    GameCanvas.mapFont.paintFrame(GameCanvas.bufferGraphics, frame, 2 + 12, boxY + framesTop, 0, 0, 0);
                }
            }
            // The art goes into the buffer after the box, so it is drawn over the briefing. Mode 5
            // adds its commands and logo, and other modes their command pair and a frame of
            // sprites[11].
            Screens.drawStoryArt(GameCanvas.bufferGraphics);
            if (GameCanvas.storyMode == 5) {
                ScreenRenderer.drawCommands(GameCanvas.bufferGraphics, 64, 66);
                Screens.drawLogo(GameCanvas.bufferGraphics);
            } else {
                ScreenRenderer.drawCommands(GameCanvas.bufferGraphics, 67, 71);
                GameCanvas.sprites[11].paintFrame(GameCanvas.bufferGraphics, 5, -50, 80, 0, 0, 0);
            }
        }
        // redrawScreen is not cleared here, so the buffer is blitted on every frame while it stays
        // set.
        if ((GameCanvas.redrawScreen & ~0) != 0) {
            graphics.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Story text is drawn straight to the screen on each frame rather than into the buffer, so
        // the reveal can grow. It is skipped in mode 5 and while screenChanged is set.
        if (GameCanvas.storyMode != 5 && !GameCanvas.screenChanged) {
            Screens.drawStoryText(graphics);
        }
        // Blinks: drawn on 6 of every 8 frameCounter values, and the title font style is restored
        // afterwards.
        if (GameCanvas.stateTimer > 11 && GameCanvas.frameCounter % 8 < 6) {
            // The font's palette is saved and restored so the blinking title does not change the
            // palette used elsewhere.
            oldPalette = GameCanvas.scoreFont.palette;
            if (GameCanvas.unlockedChapter == 7) {
                GameCanvas.scorePalette.setColor(16777215);
            } else {
                GameCanvas.scorePalette.setColor(12934660);
            }
            GameCanvas.scoreFont.setPalette(1);
            GameCanvas.scorePalette.setColor(16254984);
            GameCanvas.scoreFont.drawString(graphics, Screens.getString(394), 64, 49, Graphics.VCENTER | Graphics.HCENTER);
            GameCanvas.scorePalette.setColor(11913452);
            GameCanvas.scoreFont.setPalette(oldPalette);
        }
    }

    public static String getString(int textId) {
        // Every UI string comes from bank 0. Bank 1 is reachable only through readLibString.
        return Screens.readLibString(0, textId);
    }

    public static void setExperience(int experience) {
        // Stored as given, with no clamp to maxExperience.
        GameCanvas.experience = experience;
    }

    // Writes the digits of value in the given radix into charBuffer with locale group separators; returns the written length
    public static int writeDigits(int value, int radix, int digitCount) {
        // With digitCount negative, the digit and separator counts are computed here. Example:
        // 1234567 in radix 10 gives 7 digits and 2 separators, written as 1,234,567 in 9 chars using
        // the current language's separator. Zero counts as one digit. A non-negative digitCount
        // writes exactly that many digits with no separators, padding on the left with hexDigits[0].
        int separators = 0;
        if (digitCount < 0) {
            int found = 0;
            int rest = value;
            digitCount = 0;
            // Each division by radix counts one digit. A separator is counted after every third
            // digit when digits remain: 1234567 gives 2 and 123456 gives 1. A negative value
            // counts no digits and writes nothing.
            while (rest >= 1) {
                rest /= radix;
                digitCount++;
                if (digitCount % 3 == 0 && rest >= 1) {
                    separators++;
                    found = separators;
                }
            }
            separators = found;
            if (value == 0) {
                digitCount = 1;
            }
        }
        // For languages 2 and 4, when the separator character code is 125, four-digit numbers get
        // no separator, so 1234 is written plain.
        if (GameCanvas.separatorChars[GameCanvas.languageIndex] == 125 && digitCount == 4 && (GameCanvas.languageIndex == 4 || GameCanvas.languageIndex == 2)) {
            separators = 0;
        }
        int pending = separators;
        int rest = value;
        int pos = digitCount;
        while (pos != 0) {
            // Digits are written right to left. pending counts the separators still to place, so
            // each digit lands pending slots past its plain position.
            GameCanvas.charBuffer[(pos - 1) + pending] = GameCanvas.hexDigits[rest % radix];
            // After the 3rd, 6th and later digits from the right, a separator goes just left of
            // the digit when more digits follow. Tracing 1234567 with two pending separators puts
            // commas at indexes 5 and 1.
            if (((digitCount - pos) + 1) % 3 == 0 && pos > 1 && pending > 0) {
                pending--;
                GameCanvas.charBuffer[(pos - 1) + pending] = GameCanvas.separatorChars[GameCanvas.languageIndex];
            }
            pos--;
            rest /= radix;
        }
        // The length covers digits and separators, 9 for 1234567. Callers use it as the character
        // count to take from charBuffer.
        return digitCount + separators;
    }
}
