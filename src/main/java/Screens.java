import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

public final class Screens {



    public static void stepState() {
        // One loading step per call. Every path, including the early returns in case 7, advances
        // loadingStep.
        switch (GameCanvas.stateTimer) {
            case 0:
                ScreenRenderer.refreshScreen();
                ScreenRenderer.unloadImages();
                GameCanvas.currentMusic = GameCanvas.stage;
                ScreenRenderer.releaseBackground();
                // The old slot array is dropped before gc, so its sprites can be collected before
                // the new array is made.
                GameCanvas.fonts = null;
                System.gc();
                GameCanvas.fonts = new Font[3];
                break;
            case 1:
                GameCanvas.languageCode = GameCanvas.getResourcePath(GameCanvas.currentMusic);
                GameCanvas.loadBackgroundSound(GameCanvas.currentMusic);
                // Sound id 5 loads no library in this step.
                if (GameCanvas.currentMusic != 5) {
                    Screens.loadLibrary(GameCanvas.languageCode, false);
                    break;
                }
                break;
            case 2:
                Screens.loadLibrary(GameCanvas.getResourcePath(GameCanvas.stage), true);
                byte[] data = Screens.readLibEntry(0, true);
                System.out.println("data.length = " + data.length);
                System.out.println("data.length = " + data.length);
                GameCanvas.fonts[0] = new Font();
                GameCanvas.fonts[0].load(data, 0);
                if (GameCanvas.fonts != null) {
                    GameCanvas.fonts[2] = null;
                }
                GameCanvas.fonts[2] = new Font();
                GameCanvas.fonts[2].load(Screens.readLibEntry(2, true), 0);
                break;
            case 3:
                if (GameCanvas.musicPlaying) {
                    GameCanvas.fonts[1] = new Font();
                    GameCanvas.fonts[1].load(Screens.readLibEntry(1, false), 0);
                    int[] bounds = new int[4];
                    GameCanvas.fonts[1].getFrameRect(bounds, 0, 0, 0, 0, 0, 0);
                    int[] bounds2 = new int[4];
                    GameCanvas.fonts[1].getFrameRect(bounds2, 0, 0, 0, 0, 0, 0);
                    // >> 8 scales the bounds extent down by 256, so an extent of 8192 gives 32.
                    GameCanvas.frameWidth = bounds2[2] - bounds2[0] >> 8;
                    GameCanvas.frameHeight = bounds2[3] - bounds2[1] >> 8;
                    break;
                }
                break;
            case 5:
                int i = 1;
                if (!GameCanvas.musicPlaying) {
                    i++;
                }
                while (i < 3) {
                    i++;
                }
                break;
            case 6:
                Screens.closeLibrary();
                break;
            case 7:
                switch (GameCanvas.levelIndex) {
                    case 0:
                        if (GameCanvas.introActive) {
                            GameCanvas.numberFormatted = true;
                        } else if (GameCanvas.currentMusic == 7) {
                            GameCanvas.playSound(4, 1, 2);
                        } else {
                            GameCanvas.playSound(4 + GameCanvas.currentMusic, 1, 2);
                        }
                        Screens.enterScreen(0);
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
                            GameCanvas.loadingTimer = 0;
                            do {
                                ScreenRenderer.advanceIntro();
                            } while (GameCanvas.loadingTimer < 3);
                            if (GameCanvas.loadingTimer == 3) {
                                Screens.closeLibrary();
                                BoardLogic.releaseSprites();
                                BoardLogic.releaseSprites();
                            }
                        }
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

    public static void handleKeyPress() {
        GameCanvas.subStateTimer++;
        // Mask 32768 returns to menu state 2. Outside demo mode this needs the menu not to be in
        // state 21; in demo mode it needs demoDone.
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
        GameCanvas.resumeTimer = -1;
        if (GameCanvas.restartOnLoad) {
            GameCanvas.restartOnLoad = false;
        }
    }

    /**
     * z picks the pass. True draws only entries flagged 512, each clipped to its own rectangle;
     * false draws only the others. The clip is reset to the full 128x160 screen after each clipped
     * entry.
     */
    public static void drawSpriteList(boolean z) {
        Font iVar;
        for (int i2 = 0; i2 < GameCanvas.waveOffset; i2++) {
            int i3 = GameCanvas.curveTableX[i2][0];
            if ((512 & i3) != 0) {
                if (!z) {
                    continue;
                } else {
                    GameCanvas.currentGraphics.setClip(GameCanvas.curveTableX[i2][10], GameCanvas.curveTableX[i2][11], GameCanvas.curveTableX[i2][3], GameCanvas.curveTableX[i2][4]);
                }
            } else if (z) {
                continue;
            }
            switch (i3 & 15) {
                case 2:
                    iVar = null;
                    // Only entries flagged 512 resolve an image, from sprites at the index in
                    // field 15.
                    if ((GameCanvas.curveTableX[i2][0] & 512) != 0) {
                        iVar = GameCanvas.sprites[GameCanvas.curveTableX[i2][15]];
                    }
                    iVar.paintAnimFrame(GameCanvas.currentGraphics, GameCanvas.curveTableX[i2][16], GameCanvas.curveTableX[i2][17], GameCanvas.curveTableX[i2][1], GameCanvas.curveTableX[i2][2], 0, 0, 0);
                    break;
                default:
                    break;
            }
            if ((i3 & 512) != 0) {
                GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
            }
        }
    }

    public static void setLibEntry(int i2, byte[] bArr, byte[] bArr2) {
        try {
            GameCanvas.textData[i2] = bArr;
            if (bArr2 != null) {
                // An optional header supplies the offsets ready-made: a 16-bit little-endian
                // count, then that many 16-bit little-endian offsets starting at byte 2. Without
                // it, the offsets are built by scanning the data. Any exception here is swallowed.
                int i3 = (bArr2[0] & 255) | ((bArr2[1] & 255) << 8);
                GameCanvas.textOffsets[i2] = new short[i3];
                for (int i4 = 0; i4 < i3; i4++) {
                    GameCanvas.textOffsets[i2][i4] = (short) ((bArr2[(i4 * 2) + 2] & 255) + ((bArr2[(i4 * 2) + 3] & 255) << 8));
                }
                return;
            }
            Screens.buildLineOffsets(i2);
        } catch (Exception e) {
        }
    }

    public static String formatTime(int i2) {
        // Converts seconds to m:ss with the seconds zero-padded, so 125 gives "2:05".
        int i3 = i2 / 60;
        int i4 = i2 % 60;
        String str = i3 + "";
        String str2 = i4 + "";
        if (i4 < 10) {
            str2 = "0" + str2;
        }
        return str + ":" + str2;
    }

    public static void resetGame(boolean z) {
        GameCanvas.resumeTimer = -1;
        GameCanvas.repaintTimer = -1;
        GameCanvas.subStateTimer = 0;
        GameCanvas.menuVisible = true;
        // An empty table is seeded with one entry per slot. Scores start at 5000 and step down by
        // 1000 (5000, 4000, 3000 ...), dated today, yesterday and so on, in whole days since the
        // epoch.
        if (GameCanvas.highScores[0] == 0) {
            int i2 = 5000;
            int currentTimeMillis = (int) (System.currentTimeMillis() / 86400000);
            for (int i3 = 0; i3 < GameCanvas.highScores.length; i3++) {
                GameCanvas.highScores[i3] = 0;
            }
            for (int i4 = 0; i4 < GameCanvas.highScores.length; i4++) {
                GameCanvas.insertHighScore(currentTimeMillis, i2);
                currentTimeMillis--;
                i2 -= 1000;
            }
        }
        GameCanvas.restartOnLoad = z;
        BoardLogic.setSubState(23);
        GameCanvas.advanceRequested = true;
        GameCanvas.xpUpdatePending = true;
    }

    private static String readLibString(int i2, int i3) {
        // Only banks 0 and 1 are accepted. A bad bank, null data or an out-of-range index yields
        // "???" rather than an exception.
        if (i2 >= 0 && i2 < 2 && GameCanvas.textData[i2] != null && i3 >= 0 && i3 < GameCanvas.textOffsets[i2].length) {
            // Offsets point just past each terminator and are read unsigned, so a bank can span
            // 65535 bytes. String i starts at offset i-1 (0 for the first), and its length leaves
            // out the terminator. With offsets {3, 5}, string 1 starts at 3 with length 5-3-1 = 1.
            int i4 = i3 == 0 ? 0 : GameCanvas.textOffsets[i2][i3 - 1] & 65535;
            int i5 = (GameCanvas.textOffsets[i2][i3] & 65535) - i4 - 1;
            if (i5 == 0) {
                return "";
            }
            try {
                return new String(GameCanvas.textData[i2], i4, i5, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }
        return "???";
    }

    public static void unlockAchievements() {
        // Each goal queues its id at most once. Ids already in achievementFlags are skipped, and
        // addUniqueValue skips ids already queued.
        if (Screens.getCurrentLevel() >= 29 && !Screens.isAchieved(17)) {
            Screens.addUniqueValue(17);
        }
        if (Screens.getCurrentLevel() >= 59 && !Screens.isAchieved(18)) {
            Screens.addUniqueValue(18);
        }
        if (Screens.getCurrentLevel() >= 99 && !Screens.isAchieved(19)) {
            Screens.addUniqueValue(19);
        }
        if (GameCanvas.rewardValue >= 20 && !Screens.isAchieved(9)) {
            Screens.addUniqueValue(9);
        }
        if (GameCanvas.rewardTimer >= 20 && !Screens.isAchieved(10)) {
            Screens.addUniqueValue(10);
        }
        if (GameCanvas.mapTimer >= 20 && !Screens.isAchieved(11)) {
            Screens.addUniqueValue(11);
        }
        if (GameCanvas.moveCount >= 30 && !Screens.isAchieved(13)) {
            Screens.addUniqueValue(13);
        }
        if (GameCanvas.flashTimer == 0 && !Screens.isAchieved(14)) {
            Screens.addUniqueValue(14);
        }
        if (GameCanvas.mapAnimTimer >= 100 && !Screens.isAchieved(16)) {
            Screens.addUniqueValue(16);
        }
        if (GameCanvas.mapPathLength >= 100 && !Screens.isAchieved(15)) {
            Screens.addUniqueValue(15);
        }
        if (GameCanvas.bestScore >= 10000 && !Screens.isAchieved(12)) {
            Screens.addUniqueValue(12);
        }
    }

    private static void addRecord(int[] iArr) {
        // The pending list holds at most 128 records; further records are dropped silently.
        if (GameCanvas.waveSpeed == 128) {
            return;
        }
        // The 21 fields are copied, so the caller's template array can be refilled for the next
        // record.
        for (int i2 = 0; i2 < 21; i2++) {
            GameCanvas.curveTableY[GameCanvas.waveSpeed][i2] = iArr[i2];
        }
        GameCanvas.waveSpeed++;
    }

    public static void mapKeyCode(int i2) {
        GameCanvas.storeResult = Screens.translateKey(i2);
    }

    public static boolean isEnabled() {
        return GameCanvas.keyFound;
    }

    public static boolean isSoundPlaying() {
        // Only player state 400 counts as playing. A missing player, or an exception from
        // getState, reads as not playing.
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

    private static void addUniqueValue(int i2) {
        // Puts the id in the first slot holding 0, unless it is already queued; when every slot is
        // used, the id is dropped. Slot 0 is filled without the duplicate check.
        for (int i3 = 0; i3 < GameCanvas.hudTimers.length; i3++) {
            if (GameCanvas.hudTimers[0] == 0) {
                GameCanvas.hudTimers[0] = i2;
                return;
            } else if (GameCanvas.hudTimers[i3] == 0 && !Screens.containsValue(i2)) {
                GameCanvas.hudTimers[i3] = i2;
                return;
            }
        }
    }

    private static int findKeyIndex(int i2) {
        // rankLevels stores each value plus one, cast to a byte, so large values wrap. Returns the
        // 1-based slot of the first match, or 0 when absent.
        int i3 = 0;
        for (int i4 = 0; i4 < GameCanvas.rankLevels.length; i4++) {
            if (GameCanvas.rankLevels[i4] == ((byte) (i2 + 1))) {
                i3 = i4 + 1;
                break;
            }
        }
        return i3;
    }

    public static void updateProgress() {
        // A zero timer in screen mode 7 cancels a pending advance and stops the bar scroll.
        if (GameCanvas.totalScore == 0 && GameCanvas.gameType == 7) {
            GameCanvas.advanceRequested = false;
            GameCanvas.experienceShown = false;
        }
        // When the next threshold is below totalScore, the remainder added equals the threshold
        // itself for a non-negative threshold, e.g. 300 % 420 = 300. Otherwise an explicit or
        // automatic advance adds a flat 150. Both paths clamp to maxExperience, flag a new record if
        // the level rose, save, start the bar scroll and check achievements.
        if (GameCanvas.goalTypes[GameCanvas.level + 1] < GameCanvas.totalScore) {
            int currentLevel = Screens.getCurrentLevel();
            GameCanvas.achievementY += GameCanvas.goalTypes[GameCanvas.level + 1] % GameCanvas.totalScore;
            if (GameCanvas.achievementY >= GameCanvas.maxExperience) {
                GameCanvas.achievementY = GameCanvas.maxExperience;
            }
            if (currentLevel < Screens.getCurrentLevel()) {
                GameCanvas.newRecord = true;
                GameCanvas.recordType = 1;
            }
            GameCanvas.experienceTimer = GameCanvas.achievementY;
            GameLogic.persistGame(true);
            GameCanvas.experienceShown = true;
            GameCanvas.xpUpdatePending = false;
            Screens.unlockAchievements();
        } else if ((GameCanvas.advanceRequested || GameCanvas.experienceEnabled) && GameCanvas.totalScore != 0) {
            GameCanvas.advanceRequested = false;
            int currentLevel2 = Screens.getCurrentLevel();
            GameCanvas.achievementY += 150;
            if (GameCanvas.achievementY >= GameCanvas.maxExperience) {
                GameCanvas.achievementY = GameCanvas.maxExperience;
            }
            if (currentLevel2 < Screens.getCurrentLevel()) {
                GameCanvas.newRecord = true;
                GameCanvas.recordType = 1;
            }
            GameCanvas.experienceTimer = GameCanvas.achievementY;
            GameLogic.persistGame(true);
            GameCanvas.experienceShown = true;
            GameCanvas.xpUpdatePending = false;
            Screens.unlockAchievements();
        }
    }

    public static void paintScreen(Graphics graphics) {
        BoardLogic.paintLoading(graphics, 7);
    }

    /**
     * Adds a clipped animated-tile entry (flag 512, type 2) for the segment from (i2, i3) to (i4,
     * i5) and returns its slot index. When all 225 slots are used, nothing is written.
     */
    private static int addSprite(int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        int i10 = GameCanvas.waveOffset;
        if (i10 < 225) {
            int minX = i2 < i4 ? i2 : i4;
            int minY = i3 < i5 ? i3 : i5;
            // Clip rectangle around the segment, widened by 8 on the narrow axis
            int padX = GameLogic.absValue(i4 - i2) >= GameLogic.absValue(i5 - i3) ? 0 : 8;
            int padY = GameLogic.absValue(i4 - i2) <= GameLogic.absValue(i5 - i3) ? 0 : 8;
            GameCanvas.curveTableX[i10][0] = 514;
            GameCanvas.curveTableX[i10][1] = i2;
            GameCanvas.curveTableX[i10][2] = i3;
            GameCanvas.curveTableX[i10][10] = minX - padX;
            GameCanvas.curveTableX[i10][11] = minY - padY;
            // Each side is the segment's extent on that axis plus padding on both ends. Example:
            // (10, 20) to (50, 30) gives clip x 10, y 12, width 40, height 26.
            GameCanvas.curveTableX[i10][3] = i2 + i4 - (minX << 1) + (padX << 1);
            GameCanvas.curveTableX[i10][4] = i3 + i5 - (minY << 1) + (padY << 1);
            GameCanvas.curveTableX[i10][8] = 0;
            GameCanvas.curveTableX[i10][9] = 0;
            GameCanvas.curveTableX[i10][15] = 20;
            GameCanvas.curveTableX[i10][14] = i6;
            GameCanvas.curveTableX[i10][16] = i7;
            // Stored one higher. A value of 0 ends the animation after its last frame, and a
            // positive value counts the loops still to play, so i8 = -1 plays once. Below -1 the
            // value stays negative and the animation loops without end.
            GameCanvas.curveTableX[i10][19] = i8 + 1;
            GameCanvas.curveTableX[i10][20] = 1;
            GameCanvas.curveTableX[i10][17] = 0;
            GameCanvas.curveTableX[i10][18] = 0;
            // Lifetime counter: updateSpriteAnimations decrements it each call, so the entry is
            // removed on the ninth call.
            GameCanvas.curveTableX[i10][6] = 9;
            // Tile coordinates of the end point, using 16-pixel tiles offset by 8. Example: x 56
            // with boardOriginX 0 gives (56-8)/16 = 3.
            GameCanvas.curveTableX[i10][12] = (i4 - GameCanvas.boardOriginX - 8) / 16;
            GameCanvas.curveTableX[i10][13] = (i5 - GameCanvas.boardOriginY - 8) / 16;
            GameCanvas.waveOffset++;
        }
        return i10;
    }

    public static int getSoundState() {
        // -2 means nothing is playing.
        if (Screens.isSoundPlaying()) {
            return GameCanvas.pendingMusic;
        }
        return -2;
    }

    public static void startSound(int i2) {
        GameCanvas.playSound(i2, 1);
    }

    public static int getCurrentLevel() {
        // Counts how many stage starts achievementY has reached, capped at experienceLevels.length-1.
        // Example: starts {0, 100, 300, 600} with score 150 give 2; score 700 gives 3.
        int i2 = 0;
        int i3 = 0;
        while (i2 < GameCanvas.experienceLevels.length - 1 && GameCanvas.achievementY >= GameCanvas.experienceLevels[i3]) {
            i2++;
            i3++;
        }
        return i2;
    }

    public static String getColon() {
        // Language 2 puts a space before the colon.
        if (GameCanvas.languageIndex == 2) {
            return " :";
        }
        return ":";
    }

    public static void updateGameLogic() {
        System.gc();
        // numberX is a character count times 256, so adding 1024 reveals four more characters
        // per call.
        GameCanvas.numberX += 1024;
        GameCanvas.loadingTipIndex = GameLogic.nextRandom(8);
        if (GameCanvas.stateTimer > 11) {
            if ((GameCanvas.keysDown & 32768) != 0 && !GameCanvas.numberFormatted) {
                // In modes other than 5, this key jumps to the last page and ends the dialog.
                if (GameCanvas.screenMode != 5) {
                    GameCanvas.numberX = 0;
                    GameCanvas.numberY = GameCanvas.numberWidth - 1;
                    GameCanvas.numberFormatted = true;
                } else {
                    BoardLogic.endSession();
                    ScreenRenderer.handleAction(64);
                    GameLogic.clearSprites();
                    GameCanvas.sprites[13].setPalette(0);
                }
            } else if ((GameCanvas.keysDown & 16416) != 0 && !GameCanvas.numberFormatted) {
                int i2 = 0;
                if (GameCanvas.screenMode != 5) {
                    if (GameCanvas.numberWidth == 1) {
                        i2 = GameCanvas.numberText.length();
                    } else if (Font.lineSizes[0] < (GameCanvas.numberY + 1) * 3) {
                        i2 = GameCanvas.numberText.length() - Font.lineSizes[((GameCanvas.numberY * 3) * 2) - 1];
                    } else {
                        i2 = Font.lineSizes[(((GameCanvas.numberY + 1) * 3) * 2) - 1];
                    }
                    // The first press reveals the rest of the current page. A press once the page
                    // is fully shown moves to the next page, and going past the last page ends the
                    // dialog unless a key in mask 2304 is also pressed.
                    if (GameCanvas.numberX >> 8 < i2) {
                        GameCanvas.numberX = GameCanvas.numberText.length() << 8;
                    } else {
                        GameCanvas.numberX = 0;
                        GameCanvas.numberY++;
                        if (GameCanvas.numberY == GameCanvas.numberWidth && (GameCanvas.keysDown & 2304) == 0) {
                            GameCanvas.numberFormatted = true;
                        }
                    }
                } else {
                    GameCanvas.numberFormatted = true;
                }
                GameCanvas.resumeTimer = -1;
            }
        } else {
            // numberValue moves up toward 0 and is clamped there.
            GameCanvas.numberValue += GameCanvas.numberDigits;
            if (GameCanvas.numberValue > 0) {
                GameCanvas.numberValue = 0;
            }
            GameCanvas.resumeTimer = -1;
            if (!GameCanvas.screenChanged) {
                GameCanvas.dialogScrollOffset += GameCanvas.dialogScrollAccel;
            } else {
                Screens.enterScreen(GameCanvas.screenFrame);
                GameCanvas.playSound(4 + GameCanvas.currentMusic, 1, 2);
            }
        }
        if ((GameCanvas.keysDown & 65536) != 0 && (GameCanvas.screenMode == 0 || GameCanvas.screenMode == 1)) {
            ScreenRenderer.pushScreen();
            ScreenRenderer.setScreen(GameCanvas.menuPauseLite, 1);
            ScreenRenderer.switchState(5);
            GameCanvas.screenChanged = true;
            Screens.flushPending();
        }
        if (GameCanvas.numberFormatted) {
            GameCanvas.sprites[13].setPalette(0);
            GameCanvas.repaintTimer = -1;
            GameCanvas.resumeTimer = -1;
            if (GameCanvas.screenMode == 0) {
                GameCanvas.screenChanged = false;
                // level becomes unlockedChapter*7-1, e.g. 13 for stage 2.
                GameCanvas.level = (GameCanvas.unlockedChapter * 7) - 1;
                Screens.flushPending();
                GameCanvas.releaseSounds();
                ScreenRenderer.switchState(24);
                GameCanvas.loadingTimer = 0;
                GameCanvas.loadingStep = 0;
                GameCanvas.introDone = false;
                GameCanvas.introAnim = true;
                GameCanvas.repaintTimer = -1;
            } else if (GameCanvas.screenMode == 1) {
                if (BoardLogic.isStageOutroDone() && GameCanvas.saveData[GameCanvas.saveData.length - 1] != 1 || GameCanvas.forceExit) {
                    GameCanvas.forceExit = false;
                    if (Screens.countPendingScores() > 0) {
                        BoardLogic.setSubState(21);
                        GameCanvas.advanceRequested = true;
                        GameCanvas.xpUpdatePending = true;
                        ScreenRenderer.switchState(4);
                    } else if (Screens.isEnabled()) {
                        Screens.startNewRound();
                        ScreenRenderer.switchState(4);
                    } else {
                        GameLogic.continueOrExit();
                    }
                } else {
                    GameCanvas.forceExit = false;
                    GameCanvas.subMode = 1;
                    GameCanvas.keysDown = 0;
                    BoardLogic.setSubState(21);
                    ScreenRenderer.switchState(4);
                }
            } else if (GameCanvas.screenMode == 2) {
                GameCanvas.loading = false;
                GameLogic.persistGame(true);
                BoardLogic.beginLevel();
            } else if (GameCanvas.screenMode == 4) {
                Screens.flushPending();
                GameCanvas.allChaptersDone = false;
                GameCanvas.allChaptersDone = false;
                GameLogic.persistGame(true);
                GameLogic.clearSprites();
                ScreenRenderer.enterScreen(3, 0, 7);
            } else if (GameCanvas.screenMode == 5) {
                Screens.enterScreen(0);
            }
        }
        GameLogic.removeDeadSprites();
    }

    // Library layout: 16-bit entry count, 32-bit little-endian offsets, then the entry data
    public static boolean loadLibrary(String str, boolean z) {
        // Library layout: a 16-bit little-endian count, then that many 32-bit little-endian
        // offsets measured from the end of the offset table. Entry i runs from offset i to offset
        // i+1, so the last offset only marks the end and count-1 entries are readable. With z set,
        // every entry is read into imageData now; otherwise readLibEntry reopens the resource on
        // each call.
        System.out.println("Going to load: '" + str + "'");
        // The previous library is dropped before the new one opens. If opening fails, no library
        // stays open and readLibEntry returns null.
        Screens.closeLibrary();
        GameCanvas.textPackName = str;
        try {
            System.gc();
            // The path is resolved from the class of a String literal, so paths starting with /
            // come from the resource root. A missing resource gives a null stream, which lands in
            // the catch and returns false.
            DataInputStream resourceAsStream = new DataInputStream("a".getClass().getResourceAsStream(str));
            GameCanvas.textCount = resourceAsStream.read() & 255;
            GameCanvas.textCount += (resourceAsStream.read() & 255) << 8;
            GameCanvas.textIndex = new int[GameCanvas.textCount];
            for (int i3 = 0; i3 < GameCanvas.textCount; i3++) {
                GameCanvas.textIndex[i3] = resourceAsStream.read() & 255;
                GameCanvas.textIndex[i3] = GameCanvas.textIndex[i3] + ((resourceAsStream.read() & 255) << 8);
                GameCanvas.textIndex[i3] = GameCanvas.textIndex[i3] + ((resourceAsStream.read() & 255) << 16);
                GameCanvas.textIndex[i3] = GameCanvas.textIndex[i3] + ((resourceAsStream.read() & 255) << 24);
            }
            if (z) {
                GameCanvas.imageData = new byte[GameCanvas.textCount][];
                for (int i4 = 0; i4 < GameCanvas.textCount - 1; i4++) {
                    int i5 = GameCanvas.textIndex[i4 + 1] - GameCanvas.textIndex[i4];
                    // Zero-length entries stay null in imageData.
                    if (i5 > 0) {
                        GameCanvas.imageData[i4] = new byte[i5];
                        resourceAsStream.readFully(GameCanvas.imageData[i4]);
                    }
                }
            }
            resourceAsStream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            Debug.logError(e, "Lib_Open(" + str + ")");
            return false;
        }
    }

    private static int translateKey(int i2) {
        // Negative codes are device keys. 48 to 57 are the character codes of '0' to '9', mapped
        // to 1 to 10. '#' (35) and '*' (42) both map to 11, and anything else maps to 0. -5 and -6
        // share action 25.
        switch (i2) {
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
                switch (i2) {
                    case 35:
                    case 42:
                        return 11;
                    case 48:
                        return 1;
                    case 49:
                        return 2;
                    case 50:
                        return 3;
                    case 51:
                        return 4;
                    case 52:
                        return 5;
                    case 53:
                        return 6;
                    case 54:
                        return 7;
                    case 55:
                        return 8;
                    case 56:
                        return 9;
                    case 57:
                        return 10;
                    default:
                        return 0;
                }
        }
    }

    public static boolean isInList(int i2) {
        boolean z = false;
        for (int i3 = 0; i3 < GameCanvas.lockedList.length; i3++) {
            if (GameCanvas.lockedList[i3] == i2) {
                z = true;
            }
        }
        return z;
    }

    public static void updateMenuInput() {
        GameCanvas.subStateTimer++;
        // First tick only: start sound 12 and save.
        if (GameCanvas.subStateTimer == 1) {
            Screens.startSound(12);
            GameLogic.persistGame(true);
        }
        // Input is ignored for the first nine ticks.
        if (GameCanvas.subStateTimer >= 10 && (GameCanvas.keysDown & 16416) != 0) {
            if (GameCanvas.introActive) {
                ScreenRenderer.switchState(2);
                ScreenRenderer.setCommandList(GameCanvas.menuGameOver);
                return;
            }
            Screens.flushPending();
            GameLogic.continueOrExit();
        }
        GameCanvas.resumeTimer = -1;
        if (GameCanvas.popupVisible && GameCanvas.languageIndex == 0) {
            GameCanvas.popupVisible = false;
        }
    }

    // Describes the gap between two day numbers as days, weeks, months or years
    private static String formatRelativeDays(int i2, int i3) {
        // Only exact gaps get text: 0 days, 1 to 6 days, multiples of 7 up to 28, multiples of 30
        // up to 360, and multiples of 360. A gap such as 10 days returns an empty string.
        // Examples: 14 gives "2 " plus string 425; 60 gives "2 " plus string 426.
        String str = "";
        if (i2 - i3 == 0) {
            str = Screens.getString(423);
        } else if (i2 - i3 < 7) {
            str = (i2 - i3) + " " + Screens.getString(424);
        } else if ((i2 - i3) % 7 == 0 && i2 - i3 >= 7 && i2 - i3 <= 30) {
            if ((i2 - i3) / 7 != 0) {
                str = ((i2 - i3) / 7) + " " + Screens.getString(425);
            } else {
                str = Screens.getString(425);
            }
        } else if ((i2 - i3) % 30 == 0 && i2 - i3 >= 30 && i2 - i3 <= 360) {
            if ((i2 - i3) / 30 != 0) {
                str = ((i2 - i3) / 30) + " " + Screens.getString(426);
            } else {
                str = Screens.getString(426);
            }
        } else if ((i2 - i3) % 360 == 0 && i2 - i3 >= 360) {
            str = ((i2 - i3) / 360) + " " + Screens.getString(427);
        }
        return str;
    }

    // Entries keep the day in the high 16 bits and the score in the low 16 bits
    public static void recordScore(int i2) {
        // A new score goes in front of the first entry with an equal or lower score, the rest move
        // down one, and the last falls off. A score lower than every entry is not stored. Example:
        // scores {500, 300, 100} plus a new 300 give {500, new 300, 300}. When slot 0 is zero, the
        // entry goes straight into slot 0. Scores must fit in 16 bits.
        if (GameCanvas.highScores[0] == 0) {
            GameCanvas.highScores[0] = (i2 << 16) | GameCanvas.totalScore;
            return;
        }
        int i3 = 0;
        for (int i4 = 0; i4 < GameCanvas.highScores.length; i4++) {
            if ((65535 & GameCanvas.highScores[i4]) <= GameCanvas.totalScore) {
                i3 = i4;
                break;
            } else {
                i3 = -1;
            }
        }
        if (i3 != -1) {
            int[] iArr = new int[GameCanvas.highScores.length];
            for (int i5 = 0; i5 < GameCanvas.highScores.length; i5++) {
                if (i5 < i3) {
                    iArr[i5] = GameCanvas.highScores[i5];
                } else if (i5 >= i3 && i5 < iArr.length - 1) {
                    iArr[i5 + 1] = GameCanvas.highScores[i5];
                }
            }
            iArr[i3] = (i2 << 16) | GameCanvas.totalScore;
            for (int i6 = 0; i6 < GameCanvas.highScores.length; i6++) {
                GameCanvas.highScores[i6] = iArr[i6];
            }
        }
    }

    public static void setPalette(int i2) {
        // The buffer is refilled only when the colour changes.
        if (GameCanvas.paletteIndex != i2) {
            for (int i3 = 0; i3 < GameCanvas.paletteBuffer.length; i3++) {
                GameCanvas.paletteBuffer[i3] = i2;
            }
            GameCanvas.paletteIndex = i2;
        }
    }

    public static void clearSpriteSlots() {
        for (int i2 = 0; i2 < 225; i2++) {
            GameCanvas.curveTableX[i2][0] = -1;
        }
        for (int i3 = 0; i3 < 128; i3++) {
            GameCanvas.curveTableY[i3][0] = -1;
        }
        GameCanvas.waveOffset = 0;
        GameCanvas.waveSpeed = 0;
    }

    public static void initPalette() {
        GameCanvas.paletteBuffer = new int[1280];
        Screens.setPalette(GameCanvas.paletteMasks[5]);
    }

    public static String formatNumberWithCommas(int i2) {
        // For example, 1234 becomes "1,234" and 123456 becomes "123,456".
        String valueOf = String.valueOf(i2);
        int length = valueOf.length();
        StringBuffer stringBuffer = new StringBuffer(length + (length / 3));
        int i3 = length % 3;
        for (int i4 = 0; i4 < length; i4++) {
            if (((i4 - i3) % 3 == 0 && i4 > 3) || ((i4 == i3 && i3 != 0) || (i4 % 3 == 0 && length >= 3 && length % 3 == 0 && i4 > 0))) {
                stringBuffer.append(',');
            }
            stringBuffer.append(valueOf.charAt(i4));
        }
        return stringBuffer.toString();
    }

    // Counts down pending sprites and moves the due ones into the active list
    private static void compactSpriteList() {
        for (int i2 = 0; i2 < GameCanvas.waveSpeed; i2++) {
            if (GameCanvas.curveTableY[i2][0] == -1) {
                int[] iArr = GameCanvas.curveTableY[i2];
                // Swap-remove: the dead row goes to the end, marked -1, and is reused by later
                // appends. Entry order is not kept.
                GameCanvas.curveTableY[i2] = GameCanvas.curveTableY[GameCanvas.waveSpeed - 1];
                GameCanvas.curveTableY[GameCanvas.waveSpeed - 1] = iArr;
                GameCanvas.curveTableY[GameCanvas.waveSpeed - 1][0] = -1;
                GameCanvas.waveSpeed--;
            } else {
                if (GameCanvas.curveTableY[i2][11] > 0) {
                    GameCanvas.curveTableY[i2][11] = GameCanvas.curveTableY[i2][11] - 1;
                }
                if (GameCanvas.curveTableY[i2][11] <= 0 && GameCanvas.curveTableY[i2][0] == 512) {
                    int addSprite = Screens.addSprite(GameCanvas.curveTableY[i2][1], GameCanvas.curveTableY[i2][2], GameCanvas.curveTableY[i2][13], GameCanvas.curveTableY[i2][14], GameCanvas.curveTableY[i2][15], GameCanvas.curveTableY[i2][17], GameCanvas.curveTableY[i2][3]);
                    // The delay is 0 or below here, so subtracting it moves the new entry's frame
                    // counter forward by any overshoot. A full active list (225) takes no entry.
                    if (addSprite < 225) {
                        GameCanvas.curveTableX[addSprite][18] = GameCanvas.curveTableX[addSprite][18] - GameCanvas.curveTableY[i2][11];
                    }
                    int[] iArr2 = GameCanvas.curveTableY[i2];
                    GameCanvas.curveTableY[i2] = GameCanvas.curveTableY[GameCanvas.waveSpeed - 1];
                    GameCanvas.curveTableY[GameCanvas.waveSpeed - 1] = iArr2;
                    GameCanvas.curveTableY[GameCanvas.waveSpeed - 1][0] = -1;
                    GameCanvas.waveSpeed--;
                    // Revisit this index, which now holds the entry swapped in from the end.
                    i2--;
                }
            }
        }
    }

    public static void flushPending() {
        GloftDIT2.flushPending();
    }

    public static void addSpriteEntry(int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9) {
        GameCanvas.curveValues[0] = 512;
        GameCanvas.curveValues[11] = i7;
        GameCanvas.curveValues[1] = i2;
        GameCanvas.curveValues[2] = i3;
        GameCanvas.curveValues[15] = i4;
        GameCanvas.curveValues[13] = i5;
        GameCanvas.curveValues[14] = i6;
        GameCanvas.curveValues[17] = i8;
        GameCanvas.curveValues[3] = i9;
        Screens.addRecord(GameCanvas.curveValues);
    }

    public static int popScore() {
        // Takes the last positive id, clears its slot and returns it; returns 0 when there is
        // none.
        int i2 = 0;
        int i3 = 0;
        for (int length = GameCanvas.hudTimers.length - 1; length >= 0; length--) {
            if (GameCanvas.hudTimers[length] > 0) {
                i3 = GameCanvas.hudTimers[length];
                GameCanvas.hudTimers[length] = 0;
                i2 = i3;
                i3 = i2;
                break;
            }
        }
        return i3;
    }

    public static String formatNumberString(int i2) {
        String str = new String(GameCanvas.charBuffer, 0, Screens.writeDigits(i2, 10, -1));
        return str + "";
    }

    public static void setEnabled(boolean z) {
        GameCanvas.keyFound = z;
    }

    private static boolean containsValue(int i2) {
        boolean z = false;
        for (int i3 = 0; i3 < GameCanvas.hudTimers.length; i3++) {
            if (GameCanvas.hudTimers[i3] == i2) {
                z = true;
            }
        }
        return z;
    }

    private static void drawLogo(Graphics graphics) {
        GameCanvas.fonts[2].paintFrame(graphics, 2, 64, 36, 0, 0, 0);
    }

    public static void fillRectWithTheme(Graphics graphics, int i2, int i3, int i4, int i5) {
        int i6 = 6032647;
        // Uses the world's theme colour in menu state 22, and in state 4 unless gameSubState is 8 or 23
        // or gameType is 7. Otherwise it uses the default colour.
        if (ScreenRenderer.getState() == 22 || (ScreenRenderer.getState() == 4 && ((ScreenRenderer.getState() != 4 || GameCanvas.gameSubState != 8) && ((ScreenRenderer.getState() != 4 || GameCanvas.gameType != 7) && (ScreenRenderer.getState() != 4 || GameCanvas.gameSubState != 23))))) {
            i6 = GameCanvas.backgroundColors[GameCanvas.stage];
        }
        graphics.setColor(i6);
        graphics.fillRect(i2, i3, i4, i5);
    }

    public static void loadSoundClips() {
        Screens.loadLibrary("/sd", true);
        // 28 clips, all at volume 3 except clip 3 at 4 and clip 2 at 5. A clip that fails is
        // logged and left not ready, and the rest still load.
        GameCanvas.sounds = new ByteArrayInputStream[28];
        for (int i2 = 0; i2 < 28; i2++) {
            GameCanvas.soundLengths[i2] = 3;
            if (i2 == 3) {
                GameCanvas.soundLengths[i2] = 4;
            } else if (i2 == 2) {
                GameCanvas.soundLengths[i2] = 5;
            }
            try {
                byte[] readLibEntry = Screens.readLibEntry(i2, false);
                // Entries starting with 'M' are MIDI
                if (readLibEntry[0] == 77) {
                    GameCanvas.soundTypes[i2] = 2;
                } else {
                    GameCanvas.soundTypes[i2] = 1;
                }
                GameCanvas.sounds[i2] = new ByteArrayInputStream(readLibEntry);
                GameCanvas.soundPriorities[i2] = 1;
            } catch (Exception e) {
                Debug.logError(e, "LoadSound(" + i2 + ")");
            }
            System.gc();
        }
        GameCanvas.releaseSounds();
        // The streams keep their own references to the entry arrays, so closing the library leaves
        // the clip data intact.
        Screens.closeLibrary();
    }

    public static void drawTitleScreen(Graphics graphics) {
        // The offscreen popup is rebuilt only while repaintTimer is set, which is then cleared.
        // resumeTimer separately triggers a blit of the background.
        if (GameCanvas.repaintTimer != 0) {
            GameCanvas.popupVisible = false;
            GameCanvas.cursorSprite = null;
            GameCanvas.repaintTimer = 0;
            ScreenRenderer.refreshScreen();
            Object obj = null;
            Object obj2 = null;
            Font iVar = GameCanvas.sprites[27];
            String string = Screens.getString(415);
            GameCanvas.popupVisible = true;
            GameCanvas.drawPopup(GameCanvas.bufferGraphics, 80, 126, GameCanvas.headerFont, Screens.getString(253), GameCanvas.headerFont, string, 102, 1, iVar, Screens.findKeyIndex(GameCanvas.level), false, 12, -1, -1);
        }
        if (GameCanvas.resumeTimer != 0) {
            GameCanvas.resumeTimer = 0;
            graphics.drawImage(GameCanvas.bufferImage, 0, 0, 20);
        }
        GameLogic.paintSprites(graphics);
        if (GameCanvas.cursorSprite != null) {
            graphics.drawImage(GameCanvas.bufferImage, 0, 0, 20);
            if (GameCanvas.subMode == 1) {
                GameCanvas.cursorSprite.paint(graphics);
            }
        }
        GameCanvas.drawMessage(graphics, GameCanvas.headerFont, Screens.getString(394), 1);
        Screens.drawLevelProgress(graphics);
    }

    public static void loadWidthTable() {
        byte[] readLibEntry = Screens.readLibEntry(9, false);
        // Entry 9 must hold at least 362 bytes: 181 little-endian shorts.
        GameCanvas.charMap = new short[181];
        for (int i2 = 0; i2 < 181; i2++) {
            GameCanvas.charMap[i2] = Screens.readShortLE(readLibEntry, i2 << 1);
        }
    }

    public static boolean containsByte(byte b) {
        boolean z = false;
        for (int i2 = 0; i2 < GameCanvas.unlockFlags.length; i2++) {
            // unlockFlags holds values one lower than the byte passed in.
            if (GameCanvas.unlockFlags[i2] == b - 1) {
                z = true;
            }
        }
        return z;
    }

    public static void startNewRound() {
        GameCanvas.advanceRequested = true;
        GameCanvas.xpUpdatePending = true;
        // xpUpdatePending was just set, so updateProgress always runs here.
        if (GameCanvas.xpUpdatePending) {
            Screens.updateProgress();
        }
        GameCanvas.resumeTimer = -1;
        GameCanvas.repaintTimer = -1;
        GameCanvas.subStateTimer = 0;
        BoardLogic.setSubState(22);
    }

    public static void setSoundVolume(int i2, int i3) {
        if (i2 >= 0 && i2 <= 28) {
            GameCanvas.soundLengths[i2] = i3;
        }
    }

    private static short readShortLE(byte[] bArr, int i2) {
        int i3 = i2 + 1;
        // The result is signed, so bytes 255 and 255 give -1.
        return (short) ((bArr[i2] & 255) | ((bArr[i3] & 255) << 8));
    }

    public static void updateSpriteAnimations() {
        // Each call ages every live entry by one. A removal swaps the last entry into the slot,
        // and i2-- revisits it. Pending entries are promoted afterwards, so they start aging on
        // the next call.
        for (int i2 = 0; i2 < GameCanvas.waveOffset; i2++) {
            if (GameCanvas.curveTableX[i2][0] >= 0) {
                GameCanvas.curveTableX[i2][6] = GameCanvas.curveTableX[i2][6] - 1;
                // Leaving this block removes the sprite: its lifetime ran out or a non-looping animation ended
                animate: {
                    if (GameCanvas.curveTableX[i2][6] > 0) {
                        if ((GameCanvas.curveTableX[i2][0] & 15) == 2) {
                            Font iVar = null;
                            if ((GameCanvas.curveTableX[i2][0] & 512) != 0) {
                                iVar = GameCanvas.sprites[GameCanvas.curveTableX[i2][15]];
                                GameCanvas.curveTableX[i2][18] = GameCanvas.curveTableX[i2][18] + 1;
                            }
                            int i3 = GameCanvas.curveTableX[i2][16];
                            // A frame lasts the sprite's tick count times 40 counter steps; with 2
                            // ticks that is 80 calls.
                            int ticks = iVar.getTicks(i3, GameCanvas.curveTableX[i2][17]) * 40;
                            // A loop rather than an if, so a counter that has run past several
                            // frames advances through all of them in one call.
                            while (GameCanvas.curveTableX[i2][18] > ticks) {
                                GameCanvas.curveTableX[i2][18] = GameCanvas.curveTableX[i2][18] - ticks;
                                if (GameCanvas.curveTableX[i2][17] < iVar.animFrameCount(i3) - 1) {
                                    GameCanvas.curveTableX[i2][17] = GameCanvas.curveTableX[i2][17] + 1;
                                    ticks = iVar.getTicks(i3, GameCanvas.curveTableX[i2][17]) * 40;
                                } else if (GameCanvas.curveTableX[i2][19] == 0) {
                                    break animate;
                                } else {
                                    GameCanvas.curveTableX[i2][17] = 0;
                                    ticks = iVar.getTicks(i3, 0) * 40;
                                    if (GameCanvas.curveTableX[i2][19] > 0) {
                                        GameCanvas.curveTableX[i2][19] = GameCanvas.curveTableX[i2][19] - 1;
                                    }
                                }
                            }
                        }
                        continue;
                    }
                }
                Screens.removeSpriteAt(i2);
                i2--;
            }
        }
        Screens.compactSpriteList();
    }

    private static void drawOverlayFrame(Graphics graphics) {
        // numberValue is in 1/256 pixels. Mode 5 draws the frame moving with it; the other modes
        // mirror it from 128.
        if (GameCanvas.screenMode == 5) {
            GameCanvas.fonts[1].paintFrame(graphics, 0, GameCanvas.numberValue >> 8, 160, 0, 0, 0);
        } else if (GameCanvas.screenMode == 0 || GameCanvas.screenMode == 1 || GameCanvas.screenMode == 2 || GameCanvas.screenMode == 4) {
            GameCanvas.fonts[1].paintFrame(graphics, 0, 128 - (GameCanvas.numberValue >> 8), 160, 0, 0, 0);
        }
    }

    public static void enterScreen(int i2) {
        int i3;
        int i4;
        // The world's library and its slot-1 sprite are loaded only while slot 1 is empty.
        if (GameCanvas.fonts[1] == null) {
            GameCanvas.currentMusic = GameCanvas.stage;
            switch (GameCanvas.currentMusic) {
                case 0:
                    GameCanvas.languageCode = "/c1";
                    break;
                case 1:
                    GameCanvas.languageCode = "/c2";
                    break;
                case 2:
                    GameCanvas.languageCode = "/c3";
                    break;
                case 3:
                    GameCanvas.languageCode = "/c4";
                    break;
                case 4:
                    GameCanvas.languageCode = "/c5";
                    break;
                case 5:
                    GameCanvas.languageCode = "/c6";
                    break;
                case 6:
                    GameCanvas.languageCode = "/c7";
                    break;
                case 7:
                    GameCanvas.languageCode = "/c8";
                    break;
                default:
                    break;
            }
            Screens.loadLibrary(GameCanvas.languageCode, false);
            GameCanvas.fonts[1] = new Font();
            GameCanvas.fonts[1].load(Screens.readLibEntry(1, false), 0);
            int[] iArr2 = new int[4];
            GameCanvas.fonts[1].getFrameRect(iArr2, 0, 0, 0, 0, 0, 0);
            int[] iArr3 = new int[4];
            GameCanvas.fonts[1].getFrameRect(iArr3, 0, 0, 0, 0, 0, 0);
            GameCanvas.frameWidth = iArr3[2] - iArr3[0] >> 8;
            GameCanvas.frameHeight = iArr3[3] - iArr3[1] >> 8;
        }
        GameCanvas.loadBackgroundSound(GameCanvas.currentMusic);
        System.out.println("SOUND START");
        // World 7 shares event 4 with world 0.
        if (GameCanvas.currentMusic == 7) {
            GameCanvas.playSound(4, 1, 2);
        } else {
            GameCanvas.playSound(4 + GameCanvas.currentMusic, 1, 2);
        }
        BoardLogic.releaseSprites();
        System.gc();
        GameLogic.clearSprites();
        GameCanvas.gamePaused = false;
        GameCanvas.sprites[13].setPalette(1);
        GameCanvas.screenMode = i2;
        GameCanvas.numberFormatted = false;
        if (i2 == 0) {
            GameCanvas.screenFading = false;
            GameCanvas.levelStarted = false;
            // Each stage has an intro string and an outro string, one apart, at 331 plus twice the
            // stage. Stage 3 uses 337 and 338.
            GameCanvas.numberText = Screens.getString(331 + (GameCanvas.unlockedChapter << 1));
            if (GameCanvas.level == 0) {
                GameCanvas.firstRun = true;
            }
        } else if (i2 == 1) {
            GameCanvas.screenFading = true;
            GameCanvas.numberText = Screens.getString(331 + (1 + (GameCanvas.unlockedChapter << 1)));
        } else if (i2 == 2) {
            GameCanvas.numberText = Screens.getString(197);
        } else if (i2 == 4) {
            GameCanvas.numberText = Screens.getString(198);
            // The ending dialog forces world 7, so the next library load picks /c8.
            GameCanvas.stage = 7;
            BoardLogic.endSession();
            Screens.startSound(12);
        } else if (i2 == 5) {
            GameCanvas.numberText = "";
        }
        GameCanvas.numberX = 0;
        int i5 = 0;
        int i6 = 0;
        GameCanvas.numberDigits = 0;
        if (GameCanvas.screenMode == 2 || GameCanvas.screenMode == 4 || GameCanvas.screenMode == 0 || GameCanvas.screenMode == 1) {
            i5 = GameCanvas.dialogFrameWidth;
            i6 = GameCanvas.dialogFrameHeight + 5;
        } else {
            i5 = GameCanvas.frameWidth;
            i6 = GameCanvas.frameHeight + 5;
        }
        if (GameCanvas.stage == 2) {
            i6 = 174;
        }
        i3 = i5 - 0;
        GameCanvas.numberValue = 0;
        GameCanvas.numberDigits = 0;
        GameCanvas.dialogScrollOffset = -19456;
        GameCanvas.dialogScrollAccel = 1815;
        GameCanvas.numberText.getBytes();
        GameCanvas.headerFont.lineSpacing = 5;
        // + binds tighter than >>, so this is (2 * height) / 4. A 10-pixel font gives 5; with
        // spacing 5 that makes a row step of 10 and a screenId of 40.
        int i7 = GameCanvas.headerFont.height + GameCanvas.headerFont.height >> 2;
        int i8 = GameCanvas.headerFont.lineSpacing + i7;
        GameCanvas.screenId = 4 * i8;
        // Space below the frame becomes 76 once it exceeds 78, minus an 8-pixel margin, then is
        // divided by the row step. Frame height 60 leaves 95, capped to 76, giving (76-8)/10 = 6
        // lines.
        GameCanvas.screenTimer = (160 - i6 > 78 ? 76 : 160 - i6) - 8;
        GameCanvas.screenTimer /= i8;
        GameCanvas.screenTimer += 0;
        GameCanvas.screenData = new int[Font.lineSizes.length];
        for (i4 = 0; i4 < Font.lineSizes.length; i4++) {
            if (i4 % 3 < GameCanvas.screenTimer) {
                GameCanvas.screenData[i4] = 118 - 10;
            } else {
                GameCanvas.screenData[i4] = (118 - 10) - i3;
            }
        }
        Font.lineSizes = GameCanvas.headerFont.wrapText(GameCanvas.numberText, 118 - 10);
        GameCanvas.numberY = 0;
        if (i2 == 1) {
            // Pages hold three wrapped lines. Outros get one extra page except at level 6,
            // 13, ... 55 (7k-1). An exact multiple of three loses a page below, so in mode 0, 7
            // lines give 2 pages and 6 lines give 2 minus 1.
            GameCanvas.numberWidth = 1 + (Font.lineSizes[0] / 3);
        }
        if (i2 == 0) {
            GameCanvas.numberWidth = Font.lineSizes[0] / 3;
        }
        if (i2 == 1 && (GameCanvas.level == 13 || GameCanvas.level == 6 || GameCanvas.level == 20 || GameCanvas.level == 27 || GameCanvas.level == 34 || GameCanvas.level == 41 || GameCanvas.level == 48 || GameCanvas.level == 55)) {
            GameCanvas.numberWidth = Font.lineSizes[0] / 3;
        }
        System.out.println(" ASprite._sizes[0] : " + Font.lineSizes[0] + " ASprite._sizes[0] / BABE_LINES_PER_DIALOG : " + (Font.lineSizes[0] / 3));
        if (Font.lineSizes[0] % 3 == 0) {
            GameCanvas.numberWidth--;
        }
        GameCanvas.repaintTimer = -1;
        GameCanvas.resumeTimer = -1;
        ScreenRenderer.switchState(22);
        GameCanvas.screenFrame = i2;
        GameCanvas.screenChanged = false;
    }

    // Indexes the end of each zero-terminated string; bytes 1 and 2 escape the following byte
    private static void buildLineOffsets(int i2) {
        // Two passes. The first counts terminators so the offset array is sized exactly; the
        // second stores, for each string, the index just past its terminator. Example: bytes a b 0
        // c 0 give offsets {3, 5}.
        int length = GameCanvas.textData[i2].length;
        int i4 = 0;
        int i5 = 0;
        while (i4 < length) {
            byte b = GameCanvas.textData[i2][i4];
            if (b == 1 || b == 2) {
                // Skipping the escaped byte keeps an escaped 0 from ending a string.
                i4++;
            } else if (b == 0) {
                i5++;
            }
            i4++;
        }
        GameCanvas.textOffsets[i2] = new short[i5];
        int i6 = 0;
        for (int i7 = 0; i7 < length; i7++) {
            byte b2 = GameCanvas.textData[i2][i7];
            if (b2 == 1 || b2 == 2) {
                i7++;
            } else if (b2 == 0) {
                GameCanvas.textOffsets[i2][i6++] = (short) (i7 + 1);
            }
        }
    }

    public static void drawLevelProgress(Graphics graphics) {
        int i2 = GameCanvas.xpBarY >> 2;
        int i3 = (GameCanvas.xpBarY >> 2) - 3;
        int i4 = 0;
        if (GameCanvas.gameSubState == 8 && GameCanvas.experienceShown && GameCanvas.totalScore > 0 && GameCanvas.gameSubState != 22 && GameCanvas.gameSubState != 21) {
            GameCanvas.stageBarOn = true;
        }
        if (GameCanvas.stageBarOn) {
            Screens.startSound(11);
        }
        if (Screens.getCurrentLevel() != GameCanvas.experienceLevels.length - 1) {
            int i5 = GameCanvas.experienceLevels[Screens.getCurrentLevel() + 1] - GameCanvas.experienceLevels[Screens.getCurrentLevel()];
            // The step size relates the stage span and the bar width whichever is larger, doubled
            // on the first stage and at least 1. Example: a span of 1000 with a 50-pixel bar gives
            // 20 points per step; progress 210 fills steps 0 to 10, so 11.
            int i6 = i5 > GameCanvas.backgroundHeight ? i5 / GameCanvas.backgroundHeight : GameCanvas.backgroundHeight / i5;
            if (Screens.getCurrentLevel() == 0) {
                i6 <<= 1;
            }
            if (i6 <= 0) {
                i6 = 1;
            }
            int i7 = GameCanvas.experienceTimer - GameCanvas.experienceLevels[Screens.getCurrentLevel() > 0 ? Screens.getCurrentLevel() - 1 : Screens.getCurrentLevel()];
            if (i7 < 0) {
                i7 = GameCanvas.experienceTimer;
            }
            for (int i8 = 0; i8 < GameCanvas.backgroundHeight && i8 * i6 <= i7; i8++) {
                i4++;
            }
            GameCanvas.smallFont.paintFrame(graphics, 0, 64, i2, 0, 0, 0);
            Object obj = null;
            Object obj2 = null;
            String string = Screens.getString(404);
            String str = string + (Screens.getCurrentLevel() + 1);
            String str2 = string + (Screens.getCurrentLevel() + 2);
            int i9 = 0;
            int i10 = (Screens.getCurrentLevel() + 1 >= 10 ? 6 : 4) + 0;
            short[] wrapText = GameCanvas.headerFont.wrapText(str, 27);
            GameCanvas.headerFont.drawWrapped(graphics, str, wrapText, 25 - i10, i3 - 3, 0, -1, 16 | 1);
            short[] wrapText2 = GameCanvas.headerFont.wrapText(str2, 27);
            GameCanvas.headerFont.drawWrapped(graphics, str2, wrapText2, 110, i3 - 3, 0, -1, 16 | 1);
        } else {
            // At the top stage the bar is drawn full.
            i4 = GameCanvas.backgroundHeight;
            GameCanvas.smallFont.paintFrame(graphics, 0, 64, i2, 0, 0, 0);
            String str3 = Screens.getString(404) + Screens.getCurrentLevel();
            String str4 = Screens.getString(404) + (Screens.getCurrentLevel() + 1);
            GameCanvas.headerFont.drawString(graphics, str3, 25, i3 - 2, 17);
            GameCanvas.headerFont.drawString(graphics, str4, 104, i3 - 2, 17);
        }
        if (GameCanvas.experienceShown) {
            GameCanvas.backgroundFrame += i4;
            GameCanvas.experienceShown = false;
        }
        // Once the accumulated steps reach the bar width, the bar grows by 2 on every other
        // frameCounter. When full, the score snaps to the stage start and the leftover steps carry
        // into the next stage.
        if (GameCanvas.backgroundFrame >= GameCanvas.backgroundHeight) {
            if (GameCanvas.frameCounter % 2 == 0 && GameCanvas.backgroundScroll <= GameCanvas.backgroundHeight) {
                GameCanvas.backgroundScroll += 2;
            } else if (GameCanvas.backgroundScroll >= GameCanvas.backgroundHeight) {
                GameCanvas.achievementY = GameCanvas.experienceLevels[Screens.getCurrentLevel()];
                GameCanvas.experienceTimer = GameCanvas.achievementY;
                GameCanvas.backgroundFrame -= GameCanvas.backgroundHeight;
                GameCanvas.backgroundScroll = 0;
                if (GameCanvas.furthestStage < GameCanvas.experienceLevels.length) {
                    GameCanvas.furthestStage = Screens.getCurrentLevel() + 1;
                }
            }
        } else if (GameCanvas.backgroundFrame <= GameCanvas.backgroundHeight && GameCanvas.frameCounter % 2 == 0) {
            if (GameCanvas.backgroundScroll <= GameCanvas.backgroundFrame) {
                GameCanvas.backgroundScroll += 2;
            } else {
                Screens.flushPending();
                GameCanvas.stageBarOn = false;
            }
        }
        // After the final stage, the clip shows the whole bar.
        if (GameCanvas.furthestStage == GameCanvas.experienceLevels.length) {
            graphics.setClip(10 + 25, i3, GameCanvas.backgroundHeight, 10);
        } else {
            graphics.setClip(10 + 25, i3, GameCanvas.backgroundScroll, 10);
        }
        GameCanvas.smallFont.paintFrame(graphics, 1, 10 + 25, i3, 0, 0, 0);
        graphics.setClip(0, 0, 128, 160);
    }

    public static byte[] readLibEntry(int i2, boolean z) {
        // Valid indexes are 0 to textCount-2, because entry i ends where entry i+1 starts.
        // Out-of-range and zero-length entries return null. So does every index after
        // closeLibrary, which sets textCount to 0.
        if (i2 < 0 || i2 >= GameCanvas.textCount - 1) {
            return null;
        }
        int i3 = GameCanvas.textIndex[i2 + 1] - GameCanvas.textIndex[i2];
        if (i3 == 0) {
            return null;
        }
        if (GameCanvas.imageData != null) {
            // With z set, a copy is returned so the caller may change it; otherwise the cached
            // array itself is shared.
            if (z) {
                byte[] bArr = new byte[i3];
                System.arraycopy(GameCanvas.imageData[i2], 0, bArr, 0, i3);
                return bArr;
            }
            return GameCanvas.imageData[i2];
        }
        byte[] bArr2 = null;
        try {
            Object obj = null;
            // Without a cache, the resource is reopened and read from the start on every call, and
            // the result is a fresh array whatever z says. A read failure is logged, and one
            // before the entry is reached returns null.
            DataInputStream resourceAsStream = new DataInputStream("a".getClass().getResourceAsStream(GameCanvas.textPackName));
            // Skip the header (count and offset table) and the preceding entries
            resourceAsStream.skipBytes(2 + (4 * GameCanvas.textCount) + GameCanvas.textIndex[i2]);
            bArr2 = new byte[i3];
            resourceAsStream.readFully(bArr2);
            resourceAsStream.close();
        } catch (Exception e) {
            Debug.logError(e, "Lib[" + GameCanvas.textPackName + "]->GetData(" + i2 + ", " + z + ")");
        }
        System.gc();
        return bArr2;
    }

    public static boolean isAchieved(int i2) {
        boolean z = false;
        for (int i3 = 0; i3 < GameCanvas.achievementFlags.length; i3++) {
            if (GameCanvas.achievementFlags[i3] == i2) {
                z = true;
            }
        }
        return z;
    }

    public static int countPendingScores() {
        // Returns 1 as soon as a positive id is found in any slot but the last, else 0; it never
        // counts past 1.
        int i2 = 0;
        for (int i3 = 0; i3 < GameCanvas.hudTimers.length - 1; i3++) {
            if (GameCanvas.hudTimers[i3] > 0) {
                i2++;
                break;
            }
        }
        return i2;
    }

    public static void closeLibrary() {
        GameCanvas.textPackName = null;
        GameCanvas.textIndex = null;
        GameCanvas.imageData = (byte[][]) null;
        GameCanvas.textCount = 0;
        System.gc();
    }

    private static void removeSpriteAt(int i2) {
        // Rows are swapped, not copied, so every slot keeps its own array. The moved-out row is
        // marked -1, and order is not preserved.
        int[] iArr = GameCanvas.curveTableX[i2];
        GameCanvas.curveTableX[i2] = GameCanvas.curveTableX[GameCanvas.waveOffset - 1];
        GameCanvas.curveTableX[GameCanvas.waveOffset - 1] = iArr;
        GameCanvas.curveTableX[GameCanvas.waveOffset - 1][0] = -1;
        GameCanvas.waveOffset--;
    }

    private static void drawHud(Graphics graphics) {
        int i2 = 0;
        if (GameCanvas.numberY != 0) {
            // Character offset where the current page starts; the reveal count adds numberX
            // to it.
            i2 = Font.lineSizes[((GameCanvas.numberY * 3) * 2) - 1];
        }
        GameCanvas.headerFont.wrapText(GameCanvas.numberText, 118 - 10);
        GameCanvas.headerFont.drawWrapped(graphics, GameCanvas.numberText, Font.lineSizes, 6, 4, GameCanvas.numberY * 3, 3, 20, i2 + (GameCanvas.numberX >> 8));
        int i3 = 5;
        if (GameCanvas.screenMode == 0 || GameCanvas.screenMode == 1 || GameCanvas.screenMode == 2 || GameCanvas.screenMode == 4) {
            i3 = 123;
        }
        // The more-text marker shows while a later page remains.
        if (GameCanvas.numberY < GameCanvas.numberWidth - 1) {
            GameCanvas.sprites[11].paintAnimFrame(graphics, 4, GameCanvas.frameCounter % 4, i3, GameCanvas.screenId / 2, 0, 0, 0);
        }
    }

    // Latches key presses and releases into the newly-pressed key mask
    public static void releaseResources() {
        if (GameCanvas.inputLock > 0) {
            GameCanvas.inputLock--;
        }
        // A tap whose down and up both arrive before this call keeps its up bit for the next call.
        // So it shows as held and pressed for exactly one call, then is released on the following
        // call.
        GameCanvas.keysLast = (GameCanvas.keysLast & (GameCanvas.keysReleased ^ -1)) | GameCanvas.keysPressed;
        GameCanvas.keysReleased &= GameCanvas.keysPressed;
        GameCanvas.keysPressed = 0;
        // keysDown holds only keys that are held now but were not held on the previous call.
        // For example, holding bit 32 for three calls reports it pressed on the first call only.
        GameCanvas.keysDown = GameCanvas.keysLast & (GameCanvas.keysFrame ^ -1);
        GameCanvas.keysFrame = GameCanvas.keysLast;
    }

    public static void resetInputState(int i2) {
        // inputLock is counted down once per releaseResources call.
        GameCanvas.inputLock = i2;
        GameCanvas.keysLast = 0;
        GameCanvas.keysDown = 0;
        GameCanvas.keysFrame = 0;
        GameCanvas.keysPressed = 0;
        GameCanvas.keysReleased = 0;
        GameCanvas.keyQueueHead = 0;
        GameCanvas.keyQueueSize = 0;
    }

    public static void drawScoreScreen(Graphics graphics) {
        if (GameCanvas.repaintTimer != 0) {
            GameCanvas.popupVisible = false;
            GameCanvas.repaintTimer = 0;
            GameCanvas.sprites[1].paintFrame(GameCanvas.bufferGraphics, 0, 0, 0, 0, 0, 0);
            GameCanvas.popupVisible = true;
            ScreenRenderer.drawStyledText(GameCanvas.bufferGraphics, 80, 126, GameCanvas.headerFont, Screens.getString(3), GameCanvas.headerFont, " ", 103, 1, 2016, 0, -1, -1);
            // Rows are spaced by half of 160 divided by the entry count. With 5 entries the
            // heading sits at y 32 and the rows at 48, 64 and so on.
            int length = 160 / GameCanvas.highScores.length;
            int length2 = length >> 1;
            GameCanvas.fontPalette.setColor(16759296);
            GameCanvas.headerFont.setPalette(1);
            GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Screens.getString(419) + ":", 10, length, 16 | 4);
            GameCanvas.fontPalette.setColor(16777215);
            GameCanvas.headerFont.setPalette(0);
            for (int i2 = 0; i2 < GameCanvas.highScores.length; i2++) {
                // Entries with a zero score are not listed.
                if ((65535 & GameCanvas.highScores[i2]) > 0) {
                    length += length2;
                    // The day sits in the high 16 bits; masking and then shifting recovers it.
                    int i3 = (-65536) & GameCanvas.highScores[i2];
                    int i4 = 65535 & GameCanvas.highScores[i2];
                    String formatRelativeDays = Screens.formatRelativeDays((int) (System.currentTimeMillis() / 86400000), i3 >> 16);
                    GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, (i2 + 1) + ". " + formatRelativeDays + " " + Screens.formatNumberWithCommas(i4), 6, length, 16 | 4);
                }
            }
        }
        if (GameCanvas.resumeTimer != 0) {
            GameCanvas.resumeTimer = 0;
            graphics.drawImage(GameCanvas.bufferImage, 0, 0, 20);
        }
        if (ScreenRenderer.getState() != 21) {
            if (GameCanvas.gameType != 7 || !GameCanvas.effectsVisible) {
                ScreenRenderer.drawCommands(graphics, 64, 65);
            } else {
                ScreenRenderer.drawCommands(graphics, 64, 71);
            }
        }
        if (GameCanvas.effectsVisible) {
            GameCanvas.demoDone = true;
        }
    }

    public static void drawOverlay(Graphics graphics) {
        int i2;
        if (GameCanvas.repaintTimer != 0) {
            GameCanvas.repaintTimer = 0;
            GameCanvas.fonts[2].paintFrame(GameCanvas.bufferGraphics, 1, 0, 0, 0, 0, 0);
            GameCanvas.titleShown = true;
            if (GameCanvas.screenMode >= 0 && GameCanvas.screenMode <= 4) {
                BoardLogic.drawPlainFrame(GameCanvas.bufferGraphics, 4, GameCanvas.screenId);
            } else if (GameCanvas.screenMode == 5) {
                GameCanvas.sprites[6].paintFrame(GameCanvas.bufferGraphics, 4, 64, 80, 0, 0, 0);
                String string = Screens.getString(162 + GameCanvas.unlockedChapter);
                // The stage string must contain a comma; the part before it is the title.
                String substring = string.substring(0, string.indexOf(44));
                String string2 = Screens.getString(34);
                String str = string2 + Screens.getColon();
                GameCanvas.numberFont.drawString(GameCanvas.bufferGraphics, str, 0 + 3, 0 + 3, 16 | 4);
                GameCanvas.numberFont.measure(str);
                GameCanvas.scoreFont.drawString(GameCanvas.bufferGraphics, substring, 0 + 3, 0 + 3 + Font.lineH + 2, 16 | 4);
                GameCanvas.frameBounds = new int[4];
                GameCanvas.fonts[2].getFrameRect(GameCanvas.frameBounds, 2, 0, 0, 0, 0, 0);
                int i3 = (GameCanvas.frameBounds[3] - GameCanvas.frameBounds[1] >> 8) + 8;
                // Each block's offset follows from the line count of the previous wrapped text
                String string3 = Screens.getString(347 + (GameCanvas.unlockedChapter * 3));
                GameCanvas.scoreFont.wrapText(string3, 112);
                Object obj = null;
                // With lineSizes[0] as n, a block takes n*lineH plus (n-1)*spacing pixels. Three
                // lines of 10 with spacing 2 take 34.
                int i4 = 0 + 3 + (Font.lineSizes[0] * Font.lineH) + ((Font.lineSizes[0] - 1) * GameCanvas.scoreFont.lineSpacing);
                String string4 = Screens.getString(347 + (GameCanvas.unlockedChapter * 3) + 1);
                GameCanvas.numberFont.wrapText(string4, 112);
                int i5 = i4 + (((Font.lineSizes[0] * Font.lineH) + ((Font.lineSizes[0] - 1) * GameCanvas.numberFont.lineSpacing)) + 3);
                String string5 = Screens.getString(371);
                GameCanvas.scoreFont.wrapText(string5, 112);
                int i6 = i5 + (Font.lineSizes[0] * Font.lineH) + ((Font.lineSizes[0] - 1) * GameCanvas.scoreFont.lineSpacing);
                String string6 = Screens.getString(347 + (GameCanvas.unlockedChapter * 3) + 2);
                GameCanvas.numberFont.wrapText(string6, 112);
                int i7 = i6 + (((Font.lineSizes[0] * Font.lineH) + ((Font.lineSizes[0] - 1) * GameCanvas.numberFont.lineSpacing)) + 3);
                String string7 = Screens.getString(372);
                GameCanvas.scoreFont.wrapText(string7, 112);
                int i8 = i7 + (((Font.lineSizes[0] * Font.lineH) + ((Font.lineSizes[0] - 1) * GameCanvas.scoreFont.lineSpacing)) + 3);
                int[] iArr = new int[4];
                GameCanvas.mapFont.getFrameRect(iArr, 0, 0, 0, 0, 0, 0);
                int i9 = (iArr[3] - iArr[1] >> 8) + 3 + i8;
                // Centres the box vertically on 108 plus half the logo height.
                int i10 = 108 + (i3 >> 1) - (i9 >> 1);
                ScreenRenderer.drawOutlineBox(GameCanvas.bufferGraphics, 2 + 10, i10, 116, i9);
                short[] wrapText = GameCanvas.scoreFont.wrapText(string3, 112);
                GameCanvas.scoreFont.drawWrapped(GameCanvas.bufferGraphics, string3, wrapText, 2 + 12, i10 + 3, 0, -1, 20);
                short[] wrapText2 = GameCanvas.numberFont.wrapText(string4, 112);
                GameCanvas.numberFont.drawWrapped(GameCanvas.bufferGraphics, string4, wrapText2, 2 + 12, i10 + i4, 0, -1, 20);
                short[] wrapText3 = GameCanvas.scoreFont.wrapText(string5, 112);
                GameCanvas.scoreFont.drawWrapped(GameCanvas.bufferGraphics, string5, wrapText3, 2 + 12, i10 + i5, 0, -1, 20);
                short[] wrapText4 = GameCanvas.numberFont.wrapText(string6, 112);
                GameCanvas.numberFont.drawWrapped(GameCanvas.bufferGraphics, string6, wrapText4, 2 + 12, i10 + i6, 0, -1, 20);
                short[] wrapText5 = GameCanvas.scoreFont.wrapText(string7, 112);
                GameCanvas.scoreFont.drawWrapped(GameCanvas.bufferGraphics, string7, wrapText5, 2 + 12, i10 + i7, 0, -1, 20);
                // The string must parse as an integer; frames 0 through that value, inclusive, are
                // drawn.
                int parseInt = Integer.parseInt(Screens.getString(373 + GameCanvas.unlockedChapter));
                GameCanvas.mapFont.paintFrame(GameCanvas.bufferGraphics, 0, 2 + 12, i10 + i8, 0, 0, 0);
                for (int i11 = 0; i11 <= parseInt; i11++) {
                    GameCanvas.mapFont.paintFrame(GameCanvas.bufferGraphics, i11, 2 + 12, i10 + i8, 0, 0, 0);
                }
            }
            Screens.drawOverlayFrame(GameCanvas.bufferGraphics);
            if (GameCanvas.screenMode == 5) {
                ScreenRenderer.drawCommands(GameCanvas.bufferGraphics, 64, 66);
                Screens.drawLogo(GameCanvas.bufferGraphics);
            } else {
                ScreenRenderer.drawCommands(GameCanvas.bufferGraphics, 67, 71);
                GameCanvas.sprites[11].paintFrame(GameCanvas.bufferGraphics, 5, -50, 80, 0, 0, 0);
            }
        }
        if ((GameCanvas.resumeTimer & ~0) != 0) {
            graphics.drawImage(GameCanvas.bufferImage, 0, 0, 20);
        }
        if (GameCanvas.screenMode != 5 && !GameCanvas.screenChanged) {
            Screens.drawHud(graphics);
        }
        // Blinks: drawn on 6 of every 8 frameCounter values, and the title font style is restored
        // afterwards.
        if (GameCanvas.stateTimer > 11 && GameCanvas.frameCounter % 8 < 6) {
            i2 = GameCanvas.scoreFont.palette;
            if (GameCanvas.unlockedChapter == 7) {
                GameCanvas.scorePalette.setColor(16777215);
            } else {
                GameCanvas.scorePalette.setColor(12934660);
            }
            GameCanvas.scoreFont.setPalette(1);
            GameCanvas.scorePalette.setColor(16254984);
            GameCanvas.scoreFont.drawString(graphics, Screens.getString(394), 64, 49, 3);
            GameCanvas.scorePalette.setColor(11913452);
            GameCanvas.scoreFont.setPalette(i2);
        }
    }

    public static String getString(int i2) {
        return Screens.readLibString(0, i2);
    }

    public static void setProgress(int i2) {
        GameCanvas.achievementY = i2;
    }

    // Writes the digits of i2 in radix i3 into charBuffer with locale group separators; returns the written length
    public static int writeDigits(int i2, int i3, int i4) {
        // With i4 negative, the digit and separator counts are computed here. Example: 1234567 in
        // radix 10 gives 7 digits and 2 separators, written as 1,234,567 in 9 chars using the
        // current language's separator. Zero counts as one digit. A non-negative i4 writes exactly
        // that many digits with no separators, padding on the left with hexDigits[0].
        int i5 = 0;
        if (i4 < 0) {
            int i6 = 0;
            int i7 = i2;
            i4 = 0;
            while (i7 >= 1) {
                i7 /= i3;
                i4++;
                if (i4 % 3 == 0 && i7 >= 1) {
                    i5++;
                    i6 = i5;
                }
            }
            i5 = i6;
            if (i2 == 0) {
                i4 = 1;
            }
        }
        // For languages 2 and 4 with separator value 125, a four-digit number gets no separator,
        // so 1234 stays 1234.
        if (GameCanvas.separatorChars[GameCanvas.languageIndex] == 125 && i4 == 4 && (GameCanvas.languageIndex == 4 || GameCanvas.languageIndex == 2)) {
            i5 = 0;
        }
        int i8 = i5;
        int i9 = i2;
        int i10 = i4;
        while (i10 != 0) {
            // Digits are written right to left. i8 counts the separators still to place, so each
            // digit lands i8 slots past its plain position.
            GameCanvas.charBuffer[(i10 - 1) + i8] = GameCanvas.hexDigits[i9 % i3];
            if (((i4 - i10) + 1) % 3 == 0 && i10 > 1 && i8 > 0) {
                i8--;
                GameCanvas.charBuffer[(i10 - 1) + i8] = GameCanvas.separatorChars[GameCanvas.languageIndex];
            }
            i10--;
            i9 /= i3;
        }
        return i4 + i5;
    }
}
