import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

public final class Screens {



    public static void stepState() {
        // One loading step per call. Every path, including the early returns in case 7, advances
        // frameCounter.
        switch (Game.state) {
            case 0:
                Menu.refreshScreen();
                Menu.unloadImages();
                Game.soundId = Game.worldIndex;
                Menu.releaseImage();
                // The old slot array is dropped before gc, so its sprites can be collected before
                // the new array is made.
                Game.imageSlots = null;
                System.gc();
                Game.imageSlots = new ASprite[3];
                break;
            case 1:
                Game.soundPath = Game.getResourceSuffix(Game.soundId);
                Game.loadBackgroundSound(Game.soundId);
                // Sound id 5 loads no library in this step.
                if (Game.soundId != 5) {
                    Screens.loadLibrary(Game.soundPath, false);
                    break;
                }
                break;
            case 2:
                Screens.loadLibrary(Game.getResourceSuffix(Game.worldIndex), true);
                byte[] data = Screens.readLibEntry(0, true);
                System.out.println("data.length = " + data.length);
                System.out.println("data.length = " + data.length);
                Game.imageSlots[0] = new ASprite();
                Game.imageSlots[0].load(data, 0);
                if (Game.imageSlots != null) {
                    Game.imageSlots[2] = null;
                }
                Game.imageSlots[2] = new ASprite();
                Game.imageSlots[2].load(Screens.readLibEntry(2, true), 0);
                break;
            case 3:
                if (Game.soundLoaded) {
                    Game.imageSlots[1] = new ASprite();
                    Game.imageSlots[1].load(Screens.readLibEntry(1, false), 0);
                    int[] bounds = new int[4];
                    Game.imageSlots[1].getBounds(bounds, 0, 0, 0, 0, 0, 0);
                    int[] bounds2 = new int[4];
                    Game.imageSlots[1].getBounds(bounds2, 0, 0, 0, 0, 0, 0);
                    // >> 8 scales the bounds extent down by 256, so an extent of 8192 gives 32.
                    Game.frameWidth = bounds2[2] - bounds2[0] >> 8;
                    Game.frameHeight = bounds2[3] - bounds2[1] >> 8;
                    break;
                }
                break;
            case 5:
                int i = 1;
                if (!Game.soundLoaded) {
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
                switch (Game.subState) {
                    case 0:
                        if (Game.menuActive) {
                            Game.levelEnded = true;
                        } else if (Game.soundId == 7) {
                            Game.triggerEvent(4, 1, 2);
                        } else {
                            Game.triggerEvent(4 + Game.soundId, 1, 2);
                        }
                        Screens.enterScreen(0);
                        Game.frameCounter++; return;
                    case 2:
                        Stage.initLevelData();
                        Menu.switchState(4);
                        Game.frameCounter++; return;
                    case 4:
                        if (Game.cachedImage != null) {
                            Game.cachedImage = null;
                            System.gc();
                        }
                        if (Game.screenMode == 7) {
                            Stage.releaseGraphics();
                            Game.loopCounter = 0;
                            do {
                                Menu.advanceIntro();
                            } while (Game.loopCounter < 3);
                            if (Game.loopCounter == 3) {
                                Screens.closeLibrary();
                                Stage.releaseGraphics();
                                Stage.releaseSprites();
                            }
                        }
                        Engine.resetTileCounts();
                        Engine.startLevelSetup();
                        Menu.switchState(4);
                        Game.frameCounter++; return;
                    default:
                        Game.frameCounter++; return;
                }
        }
        Game.frameCounter++;
    }

    public static void handleKeyPress() {
        Game.tickCount++;
        // Mask 32768 returns to menu state 2. Outside demo mode this needs the menu not to be in
        // state 21; in demo mode it needs demoDone.
        if ((Game.keysPressed & 32768) != 0 && !Game.demoMode && Menu.getState() != 21) {
            Menu.clearStack();
            Menu.switchState(2);
            Game.screenMode = 0;
            Game.menuVisible = false;
            Menu.setCommandList(Game.startCommands);
        } else if ((Game.keysPressed & 32768) != 0 && Game.demoMode && Game.demoDone) {
            Menu.clearStack();
            Menu.switchState(2);
            Game.screenMode = 0;
            Game.menuVisible = false;
            Menu.setCommandList(Game.startCommands);
        }
        Game.redrawPending = -1;
        if (Game.restartOnLoad) {
            Game.restartOnLoad = false;
        }
    }

    /**
     * z picks the pass. True draws only entries flagged 512, each clipped to its own rectangle;
     * false draws only the others. The clip is reset to the full 128x160 screen after each clipped
     * entry.
     */
    public static void drawSpriteList(boolean z) {
        ASprite iVar;
        for (int i2 = 0; i2 < Game.spriteCount; i2++) {
            int i3 = Game.spriteData[i2][0];
            if ((512 & i3) != 0) {
                if (!z) {
                    continue;
                } else {
                    Game.backBuffer.setClip(Game.spriteData[i2][10], Game.spriteData[i2][11], Game.spriteData[i2][3], Game.spriteData[i2][4]);
                }
            } else if (z) {
                continue;
            }
            switch (i3 & 15) {
                case 2:
                    iVar = null;
                    // Only entries flagged 512 resolve an image, from tileImages at the index in
                    // field 15.
                    if ((Game.spriteData[i2][0] & 512) != 0) {
                        iVar = Game.tileImages[Game.spriteData[i2][15]];
                    }
                    iVar.drawAnimFrame(Game.backBuffer, Game.spriteData[i2][16], Game.spriteData[i2][17], Game.spriteData[i2][1], Game.spriteData[i2][2], 0, 0, 0);
                    break;
                default:
                    break;
            }
            if ((i3 & 512) != 0) {
                Game.backBuffer.setClip(0, 0, 128, 160);
            }
        }
    }

    public static void setLibEntry(int i2, byte[] bArr, byte[] bArr2) {
        try {
            Game.libData[i2] = bArr;
            if (bArr2 != null) {
                // An optional header supplies the offsets ready-made: a 16-bit little-endian
                // count, then that many 16-bit little-endian offsets starting at byte 2. Without
                // it, the offsets are built by scanning the data. Any exception here is swallowed.
                int i3 = (bArr2[0] & 255) | ((bArr2[1] & 255) << 8);
                Game.libOffsets[i2] = new short[i3];
                for (int i4 = 0; i4 < i3; i4++) {
                    Game.libOffsets[i2][i4] = (short) ((bArr2[(i4 * 2) + 2] & 255) + ((bArr2[(i4 * 2) + 3] & 255) << 8));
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
        Game.redrawPending = -1;
        Game.redrawNeeded = -1;
        Game.tickCount = 0;
        Game.menuVisible = true;
        // An empty table is seeded with one entry per slot. Scores start at 5000 and step down by
        // 1000 (5000, 4000, 3000 ...), dated today, yesterday and so on, in whole days since the
        // epoch.
        if (Game.highScores[0] == 0) {
            int i2 = 5000;
            int currentTimeMillis = (int) (System.currentTimeMillis() / 86400000);
            for (int i3 = 0; i3 < Game.highScores.length; i3++) {
                Game.highScores[i3] = 0;
            }
            for (int i4 = 0; i4 < Game.highScores.length; i4++) {
                Game.insertHighScore(currentTimeMillis, i2);
                currentTimeMillis--;
                i2 -= 1000;
            }
        }
        Game.restartOnLoad = z;
        Stage.setState(23);
        Game.advanceRequested = true;
        Game.timerActive = true;
    }

    private static String readLibString(int i2, int i3) {
        // Only banks 0 and 1 are accepted. A bad bank, null data or an out-of-range index yields
        // "???" rather than an exception.
        if (i2 >= 0 && i2 < 2 && Game.libData[i2] != null && i3 >= 0 && i3 < Game.libOffsets[i2].length) {
            // Offsets point just past each terminator and are read unsigned, so a bank can span
            // 65535 bytes. String i starts at offset i-1 (0 for the first), and its length leaves
            // out the terminator. With offsets {3, 5}, string 1 starts at 3 with length 5-3-1 = 1.
            int i4 = i3 == 0 ? 0 : Game.libOffsets[i2][i3 - 1] & 65535;
            int i5 = (Game.libOffsets[i2][i3] & 65535) - i4 - 1;
            if (i5 == 0) {
                return "";
            }
            try {
                return new String(Game.libData[i2], i4, i5, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }
        return "???";
    }

    public static void unlockAchievements() {
        // Each goal queues its id at most once. Ids already in unlockedList are skipped, and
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
        if (Game.killCount >= 20 && !Screens.isAchieved(9)) {
            Screens.addUniqueValue(9);
        }
        if (Game.bonusCount >= 20 && !Screens.isAchieved(10)) {
            Screens.addUniqueValue(10);
        }
        if (Game.gemCount >= 20 && !Screens.isAchieved(11)) {
            Screens.addUniqueValue(11);
        }
        if (Game.moveCount >= 30 && !Screens.isAchieved(13)) {
            Screens.addUniqueValue(13);
        }
        if (Game.hintCount == 0 && !Screens.isAchieved(14)) {
            Screens.addUniqueValue(14);
        }
        if (Game.timeCount >= 100 && !Screens.isAchieved(16)) {
            Screens.addUniqueValue(16);
        }
        if (Game.scoreCount >= 100 && !Screens.isAchieved(15)) {
            Screens.addUniqueValue(15);
        }
        if (Game.totalScore >= 10000 && !Screens.isAchieved(12)) {
            Screens.addUniqueValue(12);
        }
    }

    private static void addRecord(int[] iArr) {
        // The pending list holds at most 128 records; further records are dropped silently.
        if (Game.pendingCount == 128) {
            return;
        }
        // The 21 fields are copied, so the caller's template array can be refilled for the next
        // record.
        for (int i2 = 0; i2 < 21; i2++) {
            Game.pendingSprites[Game.pendingCount][i2] = iArr[i2];
        }
        Game.pendingCount++;
    }

    public static void mapKeyCode(int i2) {
        Game.keyAction = Screens.translateKey(i2);
    }

    public static boolean isEnabled() {
        return Game.soundEnabled;
    }

    public static boolean isSoundPlaying() {
        // Only player state 400 counts as playing. A missing player, or an exception from
        // getState, reads as not playing.
        if (Game.soundPlayer != null) {
            try {
                if (Game.soundPlayer.getState() == 400) {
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
        for (int i3 = 0; i3 < Game.achievements.length; i3++) {
            if (Game.achievements[0] == 0) {
                Game.achievements[0] = i2;
                return;
            } else if (Game.achievements[i3] == 0 && !Screens.containsValue(i2)) {
                Game.achievements[i3] = i2;
                return;
            }
        }
    }

    private static int findKeyIndex(int i2) {
        // keyCodes stores each value plus one, cast to a byte, so large values wrap. Returns the
        // 1-based slot of the first match, or 0 when absent.
        int i3 = 0;
        for (int i4 = 0; i4 < Game.keyCodes.length; i4++) {
            if (Game.keyCodes[i4] == ((byte) (i2 + 1))) {
                i3 = i4 + 1;
                break;
            }
        }
        return i3;
    }

    public static void updateProgress() {
        // A zero timer in screen mode 7 cancels a pending advance and stops the bar scroll.
        if (Game.tickTimer == 0 && Game.screenMode == 7) {
            Game.advanceRequested = false;
            Game.scrollActive = false;
        }
        // When the next threshold is below tickTimer, the remainder added equals the threshold
        // itself for a non-negative threshold, e.g. 300 % 420 = 300. Otherwise an explicit or
        // automatic advance adds a flat 150. Both paths clamp to maxScore, flag a new record if
        // the level rose, save, start the bar scroll and check achievements.
        if (Game.levelThresholds[Game.levelIndex + 1] < Game.tickTimer) {
            int currentLevel = Screens.getCurrentLevel();
            Game.displayScore += Game.levelThresholds[Game.levelIndex + 1] % Game.tickTimer;
            if (Game.displayScore >= Game.maxScore) {
                Game.displayScore = Game.maxScore;
            }
            if (currentLevel < Screens.getCurrentLevel()) {
                Game.newRecord = true;
                Game.recordType = 1;
            }
            Game.targetScore = Game.displayScore;
            Engine.persistGame(true);
            Game.scrollActive = true;
            Game.timerActive = false;
            Screens.unlockAchievements();
        } else if ((Game.advanceRequested || Game.autoAdvance) && Game.tickTimer != 0) {
            Game.advanceRequested = false;
            int currentLevel2 = Screens.getCurrentLevel();
            Game.displayScore += 150;
            if (Game.displayScore >= Game.maxScore) {
                Game.displayScore = Game.maxScore;
            }
            if (currentLevel2 < Screens.getCurrentLevel()) {
                Game.newRecord = true;
                Game.recordType = 1;
            }
            Game.targetScore = Game.displayScore;
            Engine.persistGame(true);
            Game.scrollActive = true;
            Game.timerActive = false;
            Screens.unlockAchievements();
        }
    }

    public static void paintScreen(Graphics graphics) {
        Stage.drawLoadingScreen(graphics, 7);
    }

    /**
     * Adds a clipped animated-tile entry (flag 512, type 2) for the segment from (i2, i3) to (i4,
     * i5) and returns its slot index. When all 225 slots are used, nothing is written.
     */
    private static int addSprite(int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        int i10 = Game.spriteCount;
        if (i10 < 225) {
            int minX = i2 < i4 ? i2 : i4;
            int minY = i3 < i5 ? i3 : i5;
            // Clip rectangle around the segment, widened by 8 on the narrow axis
            int padX = Engine.absValue(i4 - i2) >= Engine.absValue(i5 - i3) ? 0 : 8;
            int padY = Engine.absValue(i4 - i2) <= Engine.absValue(i5 - i3) ? 0 : 8;
            Game.spriteData[i10][0] = 514;
            Game.spriteData[i10][1] = i2;
            Game.spriteData[i10][2] = i3;
            Game.spriteData[i10][10] = minX - padX;
            Game.spriteData[i10][11] = minY - padY;
            // Each side is the segment's extent on that axis plus padding on both ends. Example:
            // (10, 20) to (50, 30) gives clip x 10, y 12, width 40, height 26.
            Game.spriteData[i10][3] = i2 + i4 - (minX << 1) + (padX << 1);
            Game.spriteData[i10][4] = i3 + i5 - (minY << 1) + (padY << 1);
            Game.spriteData[i10][8] = 0;
            Game.spriteData[i10][9] = 0;
            Game.spriteData[i10][15] = 20;
            Game.spriteData[i10][14] = i6;
            Game.spriteData[i10][16] = i7;
            // Stored one higher. A value of 0 ends the animation after its last frame, and a
            // positive value counts the loops still to play, so i8 = -1 plays once. Below -1 the
            // value stays negative and the animation loops without end.
            Game.spriteData[i10][19] = i8 + 1;
            Game.spriteData[i10][20] = 1;
            Game.spriteData[i10][17] = 0;
            Game.spriteData[i10][18] = 0;
            // Lifetime counter: updateSpriteAnimations decrements it each call, so the entry is
            // removed on the ninth call.
            Game.spriteData[i10][6] = 9;
            // Tile coordinates of the end point, using 16-pixel tiles offset by 8. Example: x 56
            // with tileOffsetX 0 gives (56-8)/16 = 3.
            Game.spriteData[i10][12] = (i4 - Game.tileOffsetX - 8) / 16;
            Game.spriteData[i10][13] = (i5 - Game.tileOffsetY - 8) / 16;
            Game.spriteCount++;
        }
        return i10;
    }

    public static int getSoundState() {
        // -2 means nothing is playing.
        if (Screens.isSoundPlaying()) {
            return Game.soundResult;
        }
        return -2;
    }

    public static void startSound(int i2) {
        Game.sendEvent(i2, 1);
    }

    public static int getCurrentLevel() {
        // Counts how many stage starts displayScore has reached, capped at stageStarts.length-1.
        // Example: starts {0, 100, 300, 600} with score 150 give 2; score 700 gives 3.
        int i2 = 0;
        int i3 = 0;
        while (i2 < Game.stageStarts.length - 1 && Game.displayScore >= Game.stageStarts[i3]) {
            i2++;
            i3++;
        }
        return i2;
    }

    public static String getColon() {
        // Language 2 puts a space before the colon.
        if (Game.langCode == 2) {
            return " :";
        }
        return ":";
    }

    public static void updateGameLogic() {
        System.gc();
        // textPosition is a character count times 256, so adding 1024 reveals four more characters
        // per call.
        Game.textPosition += 1024;
        Game.musicIndex = Engine.nextRandom(8);
        if (Game.state > 11) {
            if ((Game.keysPressed & 32768) != 0 && !Game.levelEnded) {
                // In modes other than 5, this key jumps to the last page and ends the dialog.
                if (Game.dialogMode != 5) {
                    Game.textPosition = 0;
                    Game.lineIndex = Game.lineCount - 1;
                    Game.levelEnded = true;
                } else {
                    Menu.processCommands();
                    Menu.handleAction(64);
                    Engine.clearSprites();
                    Game.tileImages[13].setStyle(0);
                }
            } else if ((Game.keysPressed & 16416) != 0 && !Game.levelEnded) {
                int i2 = 0;
                if (Game.dialogMode != 5) {
                    if (Game.lineCount == 1) {
                        i2 = Game.dialogText.length();
                    } else if (ASprite.lineSizes[0] < (Game.lineIndex + 1) * 3) {
                        i2 = Game.dialogText.length() - ASprite.lineSizes[((Game.lineIndex * 3) * 2) - 1];
                    } else {
                        i2 = ASprite.lineSizes[(((Game.lineIndex + 1) * 3) * 2) - 1];
                    }
                    // The first press reveals the rest of the current page. A press once the page
                    // is fully shown moves to the next page, and going past the last page ends the
                    // dialog unless a key in mask 2304 is also pressed.
                    if (Game.textPosition >> 8 < i2) {
                        Game.textPosition = Game.dialogText.length() << 8;
                    } else {
                        Game.textPosition = 0;
                        Game.lineIndex++;
                        if (Game.lineIndex == Game.lineCount && (Game.keysPressed & 2304) == 0) {
                            Game.levelEnded = true;
                        }
                    }
                } else {
                    Game.levelEnded = true;
                }
                Game.redrawPending = -1;
            }
        } else {
            // scrollY moves up toward 0 and is clamped there.
            Game.scrollY += Game.scrollSpeed;
            if (Game.scrollY > 0) {
                Game.scrollY = 0;
            }
            Game.redrawPending = -1;
            if (!Game.dialogShown) {
                Game.scrollOffset += Game.scrollAccel;
            } else {
                Screens.enterScreen(Game.lastDialogMode);
                Game.triggerEvent(4 + Game.soundId, 1, 2);
            }
        }
        if ((Game.keysPressed & 65536) != 0 && (Game.dialogMode == 0 || Game.dialogMode == 1)) {
            Menu.pushScreen();
            Menu.setScreen(Game.queuedScreen, 1);
            Menu.switchState(5);
            Game.dialogShown = true;
            Screens.flushPending();
        }
        if (Game.levelEnded) {
            Game.tileImages[13].setStyle(0);
            Game.redrawNeeded = -1;
            Game.redrawPending = -1;
            if (Game.dialogMode == 0) {
                Game.dialogShown = false;
                // levelIndex becomes stageNumber*7-1, e.g. 13 for stage 2.
                Game.levelIndex = (Game.stageNumber * 7) - 1;
                Screens.flushPending();
                Game.releaseSounds();
                Menu.switchState(24);
                Game.loopCounter = 0;
                Game.frameCounter = 0;
                Game.introDone = false;
                Game.introAnim = true;
                Game.redrawNeeded = -1;
            } else if (Game.dialogMode == 1) {
                if (Stage.isMuted() && Game.stageOrder[Game.stageOrder.length - 1] != 1 || Game.forceExit) {
                    Game.forceExit = false;
                    if (Screens.countPendingScores() > 0) {
                        Stage.setState(21);
                        Game.advanceRequested = true;
                        Game.timerActive = true;
                        Menu.switchState(4);
                    } else if (Screens.isEnabled()) {
                        Screens.startNewRound();
                        Menu.switchState(4);
                    } else {
                        Engine.continueOrExit();
                    }
                } else {
                    Game.forceExit = false;
                    Game.subMode = 1;
                    Game.keysPressed = 0;
                    Stage.setState(21);
                    Menu.switchState(4);
                }
            } else if (Game.dialogMode == 2) {
                Game.loading = false;
                Engine.persistGame(true);
                Stage.startLevel();
            } else if (Game.dialogMode == 4) {
                Screens.flushPending();
                Game.stopMusic = false;
                Game.stopMusic = false;
                Engine.persistGame(true);
                Engine.clearSprites();
                Menu.enterScreen(3, 0, 7);
            } else if (Game.dialogMode == 5) {
                Screens.enterScreen(0);
            }
        }
        Engine.removeDeadSprites();
    }

    // Library layout: 16-bit entry count, 32-bit little-endian offsets, then the entry data
    public static boolean loadLibrary(String str, boolean z) {
        // Library layout: a 16-bit little-endian count, then that many 32-bit little-endian
        // offsets measured from the end of the offset table. Entry i runs from offset i to offset
        // i+1, so the last offset only marks the end and count-1 entries are readable. With z set,
        // every entry is read into libEntries now; otherwise readLibEntry reopens the resource on
        // each call.
        System.out.println("Going to load: '" + str + "'");
        // The previous library is dropped before the new one opens. If opening fails, no library
        // stays open and readLibEntry returns null.
        Screens.closeLibrary();
        Game.libPath = str;
        try {
            System.gc();
            // The path is resolved from the class of a String literal, so paths starting with /
            // come from the resource root. A missing resource gives a null stream, which lands in
            // the catch and returns false.
            InputStream resourceAsStream = "a".getClass().getResourceAsStream(str);
            Game.libCount = resourceAsStream.read() & 255;
            Game.libCount += (resourceAsStream.read() & 255) << 8;
            Game.entryOffsets = new int[Game.libCount];
            for (int i3 = 0; i3 < Game.libCount; i3++) {
                Game.entryOffsets[i3] = resourceAsStream.read() & 255;
                Game.entryOffsets[i3] = Game.entryOffsets[i3] + ((resourceAsStream.read() & 255) << 8);
                Game.entryOffsets[i3] = Game.entryOffsets[i3] + ((resourceAsStream.read() & 255) << 16);
                Game.entryOffsets[i3] = Game.entryOffsets[i3] + ((resourceAsStream.read() & 255) << 24);
            }
            if (z) {
                Game.libEntries = new byte[Game.libCount][];
                for (int i4 = 0; i4 < Game.libCount - 1; i4++) {
                    int i5 = Game.entryOffsets[i4 + 1] - Game.entryOffsets[i4];
                    // Zero-length entries stay null in libEntries.
                    if (i5 > 0) {
                        Game.libEntries[i4] = new byte[i5];
                        resourceAsStream.read(Game.libEntries[i4]);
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
        for (int i3 = 0; i3 < Game.lockedList.length; i3++) {
            if (Game.lockedList[i3] == i2) {
                z = true;
            }
        }
        return z;
    }

    public static void updateMenuInput() {
        Game.tickCount++;
        // First tick only: start sound 12 and save.
        if (Game.tickCount == 1) {
            Screens.startSound(12);
            Engine.persistGame(true);
        }
        // Input is ignored for the first nine ticks.
        if (Game.tickCount >= 10 && (Game.keysPressed & 16416) != 0) {
            if (Game.menuActive) {
                Menu.switchState(2);
                Menu.setCommandList(Game.menuCommands);
                return;
            }
            Screens.flushPending();
            Engine.continueOrExit();
        }
        Game.redrawPending = -1;
        if (Game.popupOpen && Game.langCode == 0) {
            Game.popupOpen = false;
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
        if (Game.highScores[0] == 0) {
            Game.highScores[0] = (i2 << 16) | Game.tickTimer;
            return;
        }
        int i3 = 0;
        for (int i4 = 0; i4 < Game.highScores.length; i4++) {
            if ((65535 & Game.highScores[i4]) <= Game.tickTimer) {
                i3 = i4;
                break;
            } else {
                i3 = -1;
            }
        }
        if (i3 != -1) {
            int[] iArr = new int[Game.highScores.length];
            for (int i5 = 0; i5 < Game.highScores.length; i5++) {
                if (i5 < i3) {
                    iArr[i5] = Game.highScores[i5];
                } else if (i5 >= i3 && i5 < iArr.length - 1) {
                    iArr[i5 + 1] = Game.highScores[i5];
                }
            }
            iArr[i3] = (i2 << 16) | Game.tickTimer;
            for (int i6 = 0; i6 < Game.highScores.length; i6++) {
                Game.highScores[i6] = iArr[i6];
            }
        }
    }

    public static void setPalette(int i2) {
        // The buffer is refilled only when the colour changes.
        if (Game.paletteId != i2) {
            for (int i3 = 0; i3 < Game.paletteBuffer.length; i3++) {
                Game.paletteBuffer[i3] = i2;
            }
            Game.paletteId = i2;
        }
    }

    public static void clearSpriteSlots() {
        for (int i2 = 0; i2 < 225; i2++) {
            Game.spriteData[i2][0] = -1;
        }
        for (int i3 = 0; i3 < 128; i3++) {
            Game.pendingSprites[i3][0] = -1;
        }
        Game.spriteCount = 0;
        Game.pendingCount = 0;
    }

    public static void initPalette() {
        Game.paletteBuffer = new int[1280];
        Screens.setPalette(Game.paletteTable[5]);
    }

    public static String formatNumberWithCommas(int i2) {
        // For example, 1234 becomes "1,234" and 123456 becomes "123,456".
        String valueOf = String.valueOf(i2);
        int length = valueOf.length();
        StringBuffer stringBuffer = new StringBuffer(length + (length / 3));
        int i3 = length % 3;
        for (int i4 = 0; i4 < length; i4++) {
            if ((i4 % 3 == 0 && i4 > 3) || ((i4 == i3 && i3 != 0) || (i4 % 3 == 0 && length >= 3 && length % 3 == 0 && i4 > 0))) {
                stringBuffer.append(',');
            }
            stringBuffer.append(valueOf.charAt(i4));
        }
        return stringBuffer.toString();
    }

    // Counts down pending sprites and moves the due ones into the active list
    private static void compactSpriteList() {
        for (int i2 = 0; i2 < Game.pendingCount; i2++) {
            if (Game.pendingSprites[i2][0] == -1) {
                int[] iArr = Game.pendingSprites[i2];
                // Swap-remove: the dead row goes to the end, marked -1, and is reused by later
                // appends. Entry order is not kept.
                Game.pendingSprites[i2] = Game.pendingSprites[Game.pendingCount - 1];
                Game.pendingSprites[Game.pendingCount - 1] = iArr;
                Game.pendingSprites[Game.pendingCount - 1][0] = -1;
                Game.pendingCount--;
            } else {
                if (Game.pendingSprites[i2][11] > 0) {
                    Game.pendingSprites[i2][11] = Game.pendingSprites[i2][11] - 1;
                }
                if (Game.pendingSprites[i2][11] <= 0 && Game.pendingSprites[i2][0] == 512) {
                    int addSprite = Screens.addSprite(Game.pendingSprites[i2][1], Game.pendingSprites[i2][2], Game.pendingSprites[i2][13], Game.pendingSprites[i2][14], Game.pendingSprites[i2][15], Game.pendingSprites[i2][17], Game.pendingSprites[i2][3]);
                    // The delay is 0 or below here, so subtracting it moves the new entry's frame
                    // counter forward by any overshoot.
                    Game.spriteData[addSprite][18] = Game.spriteData[addSprite][18] - Game.pendingSprites[i2][11];
                    int[] iArr2 = Game.pendingSprites[i2];
                    Game.pendingSprites[i2] = Game.pendingSprites[Game.pendingCount - 1];
                    Game.pendingSprites[Game.pendingCount - 1] = iArr2;
                    Game.pendingSprites[Game.pendingCount - 1][0] = -1;
                    Game.pendingCount--;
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
        Game.spriteTemplate[0] = 512;
        Game.spriteTemplate[11] = i7;
        Game.spriteTemplate[1] = i2;
        Game.spriteTemplate[2] = i3;
        Game.spriteTemplate[15] = i4;
        Game.spriteTemplate[13] = i5;
        Game.spriteTemplate[14] = i6;
        Game.spriteTemplate[17] = i8;
        Game.spriteTemplate[3] = i9;
        Screens.addRecord(Game.spriteTemplate);
    }

    public static int popScore() {
        // Takes the last positive id, clears its slot and returns it; returns 0 when there is
        // none.
        int i2 = 0;
        int i3 = 0;
        for (int length = Game.achievements.length - 1; length >= 0; length--) {
            if (Game.achievements[length] > 0) {
                i3 = Game.achievements[length];
                Game.achievements[length] = 0;
                i2 = i3;
                i3 = i2;
                break;
            }
        }
        return i3;
    }

    public static String formatNumberString(int i2) {
        String str = new String(Game.outBuffer, 0, Screens.writeDigits(i2, 10, -1));
        return str + "";
    }

    public static void setEnabled(boolean z) {
        Game.soundEnabled = z;
    }

    private static boolean containsValue(int i2) {
        boolean z = false;
        for (int i3 = 0; i3 < Game.achievements.length; i3++) {
            if (Game.achievements[i3] == i2) {
                z = true;
            }
        }
        return z;
    }

    private static void drawLogo(Graphics graphics) {
        Game.imageSlots[2].drawFrame(graphics, 2, 64, 36, 0, 0, 0);
    }

    public static void fillRectWithTheme(Graphics graphics, int i2, int i3, int i4, int i5) {
        int i6 = 6032647;
        // Uses the world's theme colour in menu state 22, and in state 4 unless viewId is 8 or 23
        // or screenMode is 7. Otherwise it uses the default colour.
        if (Menu.getState() == 22 || (Menu.getState() == 4 && ((Menu.getState() != 4 || Game.viewId != 8) && ((Menu.getState() != 4 || Game.screenMode != 7) && (Menu.getState() != 4 || Game.viewId != 23))))) {
            i6 = Game.themeColors[Game.worldIndex];
        }
        graphics.setColor(i6);
        graphics.fillRect(i2, i3, i4, i5);
    }

    public static void loadSoundClips() {
        Screens.loadLibrary("/sd", true);
        // 28 clips, all at volume 3 except clip 3 at 4 and clip 2 at 5. A clip that fails is
        // logged and left not ready, and the rest still load.
        Game.soundStreams = new ByteArrayInputStream[28];
        for (int i2 = 0; i2 < 28; i2++) {
            Game.soundVolumes[i2] = 3;
            if (i2 == 3) {
                Game.soundVolumes[i2] = 4;
            } else if (i2 == 2) {
                Game.soundVolumes[i2] = 5;
            }
            try {
                byte[] readLibEntry = Screens.readLibEntry(i2, false);
                // Entries starting with 'M' are MIDI
                if (readLibEntry[0] == 77) {
                    Game.soundTypes[i2] = 2;
                } else {
                    Game.soundTypes[i2] = 1;
                }
                Game.soundStreams[i2] = new ByteArrayInputStream(readLibEntry);
                Game.soundReady[i2] = 1;
            } catch (Exception e) {
                Debug.logError(e, "LoadSound(" + i2 + ")");
            }
            System.gc();
        }
        Game.releaseSounds();
        // The streams keep their own references to the entry arrays, so closing the library leaves
        // the clip data intact.
        Screens.closeLibrary();
    }

    public static void drawTitleScreen(Graphics graphics) {
        // The offscreen popup is rebuilt only while redrawNeeded is set, which is then cleared.
        // redrawPending separately triggers a blit of the background.
        if (Game.redrawNeeded != 0) {
            Game.popupOpen = false;
            Game.popupBox = null;
            Game.redrawNeeded = 0;
            Menu.refreshScreen();
            Object obj = null;
            Object obj2 = null;
            ASprite iVar = Game.tileImages[27];
            String string = Screens.getString(415);
            Game.popupOpen = true;
            Game.drawLabelBox(Game.offGraphics, 80, 126, Game.mainFont, Screens.getString(253), Game.mainFont, string, 102, 1, iVar, Screens.findKeyIndex(Game.levelIndex), false, 12, -1, -1);
        }
        if (Game.redrawPending != 0) {
            Game.redrawPending = 0;
            graphics.drawImage(Game.backgroundImage, 0, 0, 20);
        }
        Engine.paintSprites(graphics);
        if (Game.popupBox != null) {
            graphics.drawImage(Game.backgroundImage, 0, 0, 20);
            if (Game.subMode == 1) {
                Game.popupBox.paintPopup(graphics);
            }
        }
        Game.drawTooltip(graphics, Game.mainFont, Screens.getString(394), 1);
        Screens.drawLevelProgress(graphics);
    }

    public static void loadWidthTable() {
        byte[] readLibEntry = Screens.readLibEntry(9, false);
        // Entry 9 must hold at least 362 bytes: 181 little-endian shorts.
        Game.angleTable = new short[181];
        for (int i2 = 0; i2 < 181; i2++) {
            Game.angleTable[i2] = Screens.readShortLE(readLibEntry, i2 << 1);
        }
    }

    public static boolean containsByte(byte b) {
        boolean z = false;
        for (int i2 = 0; i2 < Game.tileTypes.length; i2++) {
            // tileTypes holds values one lower than the byte passed in.
            if (Game.tileTypes[i2] == b - 1) {
                z = true;
            }
        }
        return z;
    }

    public static void startNewRound() {
        Game.advanceRequested = true;
        Game.timerActive = true;
        // timerActive was just set, so updateProgress always runs here.
        if (Game.timerActive) {
            Screens.updateProgress();
        }
        Game.redrawPending = -1;
        Game.redrawNeeded = -1;
        Game.tickCount = 0;
        Stage.setState(22);
    }

    public static void setSoundVolume(int i2, int i3) {
        if (i2 >= 0 && i2 <= 28) {
            Game.soundVolumes[i2] = i3;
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
        for (int i2 = 0; i2 < Game.spriteCount; i2++) {
            if (Game.spriteData[i2][0] >= 0) {
                Game.spriteData[i2][6] = Game.spriteData[i2][6] - 1;
                // Leaving this block removes the sprite: its lifetime ran out or a non-looping animation ended
                animate: {
                    if (Game.spriteData[i2][6] > 0) {
                        if ((Game.spriteData[i2][0] & 15) == 2) {
                            ASprite iVar = null;
                            if ((Game.spriteData[i2][0] & 512) != 0) {
                                iVar = Game.tileImages[Game.spriteData[i2][15]];
                                Game.spriteData[i2][18] = Game.spriteData[i2][18] + 1;
                            }
                            int i3 = Game.spriteData[i2][16];
                            // A frame lasts the sprite's tick count times 40 counter steps; with 2
                            // ticks that is 80 calls.
                            int ticks = iVar.getTicks(i3, Game.spriteData[i2][17]) * 40;
                            // A loop rather than an if, so a counter that has run past several
                            // frames advances through all of them in one call.
                            while (Game.spriteData[i2][18] > ticks) {
                                Game.spriteData[i2][18] = Game.spriteData[i2][18] - ticks;
                                if (Game.spriteData[i2][17] < iVar.getFrameCount(i3) - 1) {
                                    Game.spriteData[i2][17] = Game.spriteData[i2][17] + 1;
                                    ticks = iVar.getTicks(i3, Game.spriteData[i2][17]) * 40;
                                } else if (Game.spriteData[i2][19] == 0) {
                                    break animate;
                                } else {
                                    Game.spriteData[i2][17] = 0;
                                    ticks = iVar.getTicks(i3, 0) * 40;
                                    if (Game.spriteData[i2][19] > 0) {
                                        Game.spriteData[i2][19] = Game.spriteData[i2][19] - 1;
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
        // scrollY is in 1/256 pixels. Mode 5 draws the frame moving with it; the other modes
        // mirror it from 128.
        if (Game.dialogMode == 5) {
            Game.imageSlots[1].drawFrame(graphics, 0, Game.scrollY >> 8, 160, 0, 0, 0);
        } else if (Game.dialogMode == 0 || Game.dialogMode == 1 || Game.dialogMode == 2 || Game.dialogMode == 4) {
            Game.imageSlots[1].drawFrame(graphics, 0, 128 - (Game.scrollY >> 8), 160, 0, 0, 0);
        }
    }

    public static void enterScreen(int i2) {
        int i3;
        int i4;
        // The world's library and its slot-1 sprite are loaded only while slot 1 is empty.
        if (Game.imageSlots[1] == null) {
            Game.soundId = Game.worldIndex;
            switch (Game.soundId) {
                case 0:
                    Game.soundPath = "/c1";
                    break;
                case 1:
                    Game.soundPath = "/c2";
                    break;
                case 2:
                    Game.soundPath = "/c3";
                    break;
                case 3:
                    Game.soundPath = "/c4";
                    break;
                case 4:
                    Game.soundPath = "/c5";
                    break;
                case 5:
                    Game.soundPath = "/c6";
                    break;
                case 6:
                    Game.soundPath = "/c7";
                    break;
                case 7:
                    Game.soundPath = "/c8";
                    break;
                default:
                    break;
            }
            Screens.loadLibrary(Game.soundPath, false);
            Game.imageSlots[1] = new ASprite();
            Game.imageSlots[1].load(Screens.readLibEntry(1, false), 0);
            int[] iArr2 = new int[4];
            Game.imageSlots[1].getBounds(iArr2, 0, 0, 0, 0, 0, 0);
            int[] iArr3 = new int[4];
            Game.imageSlots[1].getBounds(iArr3, 0, 0, 0, 0, 0, 0);
            Game.frameWidth = iArr3[2] - iArr3[0] >> 8;
            Game.frameHeight = iArr3[3] - iArr3[1] >> 8;
        }
        Game.loadBackgroundSound(Game.soundId);
        System.out.println("SOUND START");
        // World 7 shares event 4 with world 0.
        if (Game.soundId == 7) {
            Game.triggerEvent(4, 1, 2);
        } else {
            Game.triggerEvent(4 + Game.soundId, 1, 2);
        }
        Stage.releaseGraphics();
        System.gc();
        Engine.clearSprites();
        Game.gamePaused = false;
        Game.tileImages[13].setStyle(1);
        Game.dialogMode = i2;
        Game.levelEnded = false;
        if (i2 == 0) {
            Game.outroDialog = false;
            Game.levelStarted = false;
            // Each stage has an intro string and an outro string, one apart, at 331 plus twice the
            // stage. Stage 3 uses 337 and 338.
            Game.dialogText = Screens.getString(331 + (Game.stageNumber << 1));
            if (Game.levelIndex == 0) {
                Game.firstRun = true;
            }
        } else if (i2 == 1) {
            Game.outroDialog = true;
            Game.dialogText = Screens.getString(331 + (1 + (Game.stageNumber << 1)));
        } else if (i2 == 2) {
            Game.dialogText = Screens.getString(197);
        } else if (i2 == 4) {
            Game.dialogText = Screens.getString(198);
            // The ending dialog forces world 7, so the next library load picks /c8.
            Game.worldIndex = 7;
            Menu.processCommands();
            Screens.startSound(12);
        } else if (i2 == 5) {
            Game.dialogText = "";
        }
        Game.textPosition = 0;
        int i5 = 0;
        int i6 = 0;
        Game.scrollSpeed = 0;
        if (Game.dialogMode == 2 || Game.dialogMode == 4 || Game.dialogMode == 0 || Game.dialogMode == 1) {
            i5 = Game.viewWidth;
            i6 = Game.viewHeight + 5;
        } else {
            i5 = Game.frameWidth;
            i6 = Game.frameHeight + 5;
        }
        if (Game.worldIndex == 2) {
            i6 = 174;
        }
        i3 = i5 - 0;
        Game.scrollY = 0;
        Game.scrollSpeed = 0;
        Game.scrollOffset = -19456;
        Game.scrollAccel = 1815;
        Game.dialogText.getBytes();
        Game.mainFont.spacing = 5;
        // + binds tighter than >>, so this is (2 * height) / 4. A 10-pixel font gives 5; with
        // spacing 5 that makes a row step of 10 and a rowHeight of 40.
        int i7 = Game.mainFont.height + Game.mainFont.height >> 2;
        int i8 = Game.mainFont.spacing + i7;
        Game.rowHeight = 4 * i8;
        // Space below the frame becomes 76 once it exceeds 78, minus an 8-pixel margin, then is
        // divided by the row step. Frame height 60 leaves 95, capped to 76, giving (76-8)/10 = 6
        // lines.
        Game.visibleLines = (160 - i6 > 78 ? 76 : 160 - i6) - 8;
        Game.visibleLines /= i8;
        Game.visibleLines += 0;
        Game.lineOffsets = new int[ASprite.lineSizes.length];
        for (i4 = 0; i4 < ASprite.lineSizes.length; i4++) {
            if (i4 % 3 < Game.visibleLines) {
                Game.lineOffsets[i4] = 118 - 10;
            } else {
                Game.lineOffsets[i4] = (118 - 10) - i3;
            }
        }
        ASprite.lineSizes = Game.mainFont.wrapText(Game.dialogText, 118 - 10);
        Game.lineIndex = 0;
        if (i2 == 1) {
            // Pages hold three wrapped lines. Outros get one extra page except at levelIndex 6,
            // 13, ... 55 (7k-1). An exact multiple of three loses a page below, so in mode 0, 7
            // lines give 2 pages and 6 lines give 2 minus 1.
            Game.lineCount = 1 + (ASprite.lineSizes[0] / 3);
        }
        if (i2 == 0) {
            Game.lineCount = ASprite.lineSizes[0] / 3;
        }
        if (i2 == 1 && (Game.levelIndex == 13 || Game.levelIndex == 6 || Game.levelIndex == 20 || Game.levelIndex == 27 || Game.levelIndex == 34 || Game.levelIndex == 41 || Game.levelIndex == 48 || Game.levelIndex == 55)) {
            Game.lineCount = ASprite.lineSizes[0] / 3;
        }
        System.out.println(" ASprite._sizes[0] : " + ASprite.lineSizes[0] + " ASprite._sizes[0] / BABE_LINES_PER_DIALOG : " + (ASprite.lineSizes[0] / 3));
        if (ASprite.lineSizes[0] % 3 == 0) {
            Game.lineCount--;
        }
        Game.redrawNeeded = -1;
        Game.redrawPending = -1;
        Menu.switchState(22);
        Game.lastDialogMode = i2;
        Game.dialogShown = false;
    }

    // Indexes the end of each zero-terminated string; bytes 1 and 2 escape the following byte
    private static void buildLineOffsets(int i2) {
        // Two passes. The first counts terminators so the offset array is sized exactly; the
        // second stores, for each string, the index just past its terminator. Example: bytes a b 0
        // c 0 give offsets {3, 5}.
        int length = Game.libData[i2].length;
        int i4 = 0;
        int i5 = 0;
        while (i4 < length) {
            byte b = Game.libData[i2][i4];
            if (b == 1 || b == 2) {
                // Skipping the escaped byte keeps an escaped 0 from ending a string.
                i4++;
            } else if (b == 0) {
                i5++;
            }
            i4++;
        }
        Game.libOffsets[i2] = new short[i5];
        int i6 = 0;
        for (int i7 = 0; i7 < length; i7++) {
            byte b2 = Game.libData[i2][i7];
            if (b2 == 1 || b2 == 2) {
                i7++;
            } else if (b2 == 0) {
                Game.libOffsets[i2][i6++] = (short) (i7 + 1);
            }
        }
    }

    public static void drawLevelProgress(Graphics graphics) {
        int i2 = Game.viewPosY >> 2;
        int i3 = (Game.viewPosY >> 2) - 3;
        int i4 = 0;
        if (Game.viewId == 8 && Game.scrollActive && Game.tickTimer > 0 && Game.viewId != 22 && Game.viewId != 21) {
            Game.stageBarOn = true;
        }
        if (Game.stageBarOn) {
            Screens.startSound(11);
        }
        if (Screens.getCurrentLevel() != Game.stageStarts.length - 1) {
            int i5 = Game.stageStarts[Screens.getCurrentLevel() + 1] - Game.stageStarts[Screens.getCurrentLevel()];
            // The step size relates the stage span and the bar width whichever is larger, doubled
            // on the first stage and at least 1. Example: a span of 1000 with a 50-pixel bar gives
            // 20 points per step; progress 210 fills steps 0 to 10, so 11.
            int i6 = i5 > Game.barWidthMax ? i5 / Game.barWidthMax : Game.barWidthMax / i5;
            if (Screens.getCurrentLevel() == 0) {
                i6 <<= 1;
            }
            if (i6 <= 0) {
                i6 = 1;
            }
            int i7 = Game.targetScore - Game.stageStarts[Screens.getCurrentLevel() > 0 ? Screens.getCurrentLevel() - 1 : Screens.getCurrentLevel()];
            if (i7 < 0) {
                i7 = Game.targetScore;
            }
            for (int i8 = 0; i8 < Game.barWidthMax && i8 * i6 <= i7; i8++) {
                i4++;
            }
            Game.backSprite.drawFrame(graphics, 0, 64, i2, 0, 0, 0);
            Object obj = null;
            Object obj2 = null;
            String string = Screens.getString(404);
            String str = string + (Screens.getCurrentLevel() + 1);
            String str2 = string + (Screens.getCurrentLevel() + 2);
            int i9 = 0;
            int i10 = (Screens.getCurrentLevel() + 1 >= 10 ? 6 : 4) + 0;
            short[] wrapText = Game.mainFont.wrapText(str, 27);
            Game.mainFont.drawWrapped(graphics, str, wrapText, 25 - i10, i3 - 3, 0, -1, 16 | 1);
            short[] wrapText2 = Game.mainFont.wrapText(str2, 27);
            Game.mainFont.drawWrapped(graphics, str2, wrapText2, 110, i3 - 3, 0, -1, 16 | 1);
        } else {
            // At the top stage the bar is drawn full.
            i4 = Game.barWidthMax;
            Game.backSprite.drawFrame(graphics, 0, 64, i2, 0, 0, 0);
            String str3 = Screens.getString(404) + Screens.getCurrentLevel();
            String str4 = Screens.getString(404) + (Screens.getCurrentLevel() + 1);
            Game.mainFont.drawText(graphics, str3, 25, i3 - 2, 17);
            Game.mainFont.drawText(graphics, str4, 104, i3 - 2, 17);
        }
        if (Game.scrollActive) {
            Game.scrollSteps += i4;
            Game.scrollActive = false;
        }
        // Once the accumulated steps reach the bar width, the bar grows by 2 on every other
        // animFrame. When full, the score snaps to the stage start and the leftover steps carry
        // into the next stage.
        if (Game.scrollSteps >= Game.barWidthMax) {
            if (Game.animFrame % 2 == 0 && Game.scrollWidth <= Game.barWidthMax) {
                Game.scrollWidth += 2;
            } else if (Game.scrollWidth >= Game.barWidthMax) {
                Game.displayScore = Game.stageStarts[Screens.getCurrentLevel()];
                Game.targetScore = Game.displayScore;
                Game.scrollSteps -= Game.barWidthMax;
                Game.scrollWidth = 0;
                if (Game.furthestStage < Game.stageStarts.length) {
                    Game.furthestStage = Screens.getCurrentLevel() + 1;
                }
            }
        } else if (Game.scrollSteps <= Game.barWidthMax && Game.animFrame % 2 == 0) {
            if (Game.scrollWidth <= Game.scrollSteps) {
                Game.scrollWidth += 2;
            } else {
                Screens.flushPending();
                Game.stageBarOn = false;
            }
        }
        // After the final stage, the clip shows the whole bar.
        if (Game.furthestStage == Game.stageStarts.length) {
            graphics.setClip(10 + 25, i3, Game.barWidthMax, 10);
        } else {
            graphics.setClip(10 + 25, i3, Game.scrollWidth, 10);
        }
        Game.backSprite.drawFrame(graphics, 1, 10 + 25, i3, 0, 0, 0);
        graphics.setClip(0, 0, 128, 160);
    }

    public static byte[] readLibEntry(int i2, boolean z) {
        // Valid indexes are 0 to libCount-2, because entry i ends where entry i+1 starts.
        // Out-of-range and zero-length entries return null. So does every index after
        // closeLibrary, which sets libCount to 0.
        if (i2 < 0 || i2 >= Game.libCount - 1) {
            return null;
        }
        int i3 = Game.entryOffsets[i2 + 1] - Game.entryOffsets[i2];
        if (i3 == 0) {
            return null;
        }
        if (Game.libEntries != null) {
            // With z set, a copy is returned so the caller may change it; otherwise the cached
            // array itself is shared.
            if (z) {
                byte[] bArr = new byte[i3];
                System.arraycopy(Game.libEntries[i2], 0, bArr, 0, i3);
                return bArr;
            }
            return Game.libEntries[i2];
        }
        byte[] bArr2 = null;
        try {
            Object obj = null;
            // Without a cache, the resource is reopened and read from the start on every call, and
            // the result is a fresh array whatever z says. A read failure is logged and returns
            // null.
            InputStream resourceAsStream = "a".getClass().getResourceAsStream(Game.libPath);
            // Skip the header (count and offset table) and the preceding entries
            resourceAsStream.skip(2 + (4 * Game.libCount) + Game.entryOffsets[i2]);
            bArr2 = new byte[i3];
            resourceAsStream.read(bArr2);
            resourceAsStream.close();
        } catch (Exception e) {
            Debug.logError(e, "Lib[" + Game.libPath + "]->GetData(" + i2 + ", " + z + ")");
        }
        System.gc();
        return bArr2;
    }

    public static boolean isAchieved(int i2) {
        boolean z = false;
        for (int i3 = 0; i3 < Game.unlockedList.length; i3++) {
            if (Game.unlockedList[i3] == i2) {
                z = true;
            }
        }
        return z;
    }

    public static int countPendingScores() {
        // Returns 1 as soon as a positive id is found in any slot but the last, else 0; it never
        // counts past 1.
        int i2 = 0;
        for (int i3 = 0; i3 < Game.achievements.length - 1; i3++) {
            if (Game.achievements[i3] > 0) {
                i2++;
                break;
            }
        }
        return i2;
    }

    public static void closeLibrary() {
        Game.libPath = null;
        Game.entryOffsets = null;
        Game.libEntries = (byte[][]) null;
        Game.libCount = 0;
        System.gc();
    }

    private static void removeSpriteAt(int i2) {
        // Rows are swapped, not copied, so every slot keeps its own array. The moved-out row is
        // marked -1, and order is not preserved.
        int[] iArr = Game.spriteData[i2];
        Game.spriteData[i2] = Game.spriteData[Game.spriteCount - 1];
        Game.spriteData[Game.spriteCount - 1] = iArr;
        Game.spriteData[Game.spriteCount - 1][0] = -1;
        Game.spriteCount--;
    }

    private static void drawHud(Graphics graphics) {
        int i2 = 0;
        if (Game.lineIndex != 0) {
            // Character offset where the current page starts; the reveal count adds textPosition
            // to it.
            i2 = ASprite.lineSizes[((Game.lineIndex * 3) * 2) - 1];
        }
        Game.mainFont.wrapText(Game.dialogText, 118);
        Game.mainFont.drawWrappedLines(graphics, Game.dialogText, ASprite.lineSizes, 6, 4, Game.lineIndex * 3, 3, 20, i2 + (Game.textPosition >> 8));
        int i3 = 5;
        if (Game.dialogMode == 0 || Game.dialogMode == 1 || Game.dialogMode == 2 || Game.dialogMode == 4) {
            i3 = 123;
        }
        // The more-text marker shows while a later page remains.
        if (Game.lineIndex < Game.lineCount - 1) {
            Game.tileImages[11].drawAnimFrame(graphics, 4, Game.animFrame % 4, i3, Game.rowHeight / 2, 0, 0, 0);
        }
    }

    // Latches key presses and releases into the newly-pressed key mask
    public static void releaseResources() {
        if (Game.keyDelay > 0) {
            Game.keyDelay--;
        }
        // A tap whose down and up both arrive before this call keeps its up bit for the next call.
        // So it shows as held and pressed for exactly one call, then is released on the following
        // call.
        Game.keysHeld = (Game.keysHeld & (Game.keysUp ^ -1)) | Game.keysDown;
        Game.keysUp &= Game.keysDown;
        Game.keysDown = 0;
        // keysPressed holds only keys that are held now but were not held on the previous call.
        // For example, holding bit 32 for three calls reports it pressed on the first call only.
        Game.keysPressed = Game.keysHeld & (Game.keysLast ^ -1);
        Game.keysLast = Game.keysHeld;
    }

    public static void resetInputState(int i2) {
        // keyDelay is counted down once per releaseResources call.
        Game.keyDelay = i2;
        Game.keysHeld = 0;
        Game.keysPressed = 0;
        Game.keysLast = 0;
        Game.keysDown = 0;
        Game.keysUp = 0;
        Game.keyRepeat = 0;
        Game.keyTimer = 0;
    }

    public static void drawScoreScreen(Graphics graphics) {
        if (Game.redrawNeeded != 0) {
            Game.popupOpen = false;
            Game.redrawNeeded = 0;
            Game.tileImages[1].drawFrame(Game.offGraphics, 0, 0, 0, 0, 0, 0);
            Game.popupOpen = true;
            Menu.drawStyledText(Game.offGraphics, 80, 126, Game.mainFont, Screens.getString(3), Game.mainFont, " ", 103, 1, 2016, 0, -1, -1);
            // Rows are spaced by half of 160 divided by the entry count. With 5 entries the
            // heading sits at y 32 and the rows at 48, 64 and so on.
            int length = 160 / Game.highScores.length;
            int length2 = length >> 1;
            Game.highlightFont.setColor(16759296);
            Game.mainFont.setStyle(1);
            Game.mainFont.drawText(Game.offGraphics, Screens.getString(419) + ":", 10, length, 16 | 4);
            Game.highlightFont.setColor(16777215);
            Game.mainFont.setStyle(0);
            for (int i2 = 0; i2 < Game.highScores.length; i2++) {
                // Entries with a zero score are not listed.
                if ((65535 & Game.highScores[i2]) > 0) {
                    length += length2;
                    // The day sits in the high 16 bits; masking and then shifting recovers it.
                    int i3 = (-65536) & Game.highScores[i2];
                    int i4 = 65535 & Game.highScores[i2];
                    String formatRelativeDays = Screens.formatRelativeDays((int) (System.currentTimeMillis() / 86400000), i3 >> 16);
                    Game.mainFont.drawText(Game.offGraphics, (i2 + 1) + ". " + formatRelativeDays + " " + Screens.formatNumberWithCommas(i4), 6, length, 16 | 4);
                }
            }
        }
        if (Game.redrawPending != 0) {
            Game.redrawPending = 0;
            graphics.drawImage(Game.backgroundImage, 0, 0, 20);
        }
        if (Menu.getState() != 21) {
            if (Game.screenMode != 7 || !Game.demoMode) {
                Menu.drawCommands(graphics, 64, 65);
            } else {
                Menu.drawCommands(graphics, 64, 71);
            }
        }
        if (Game.demoMode) {
            Game.demoDone = true;
        }
    }

    public static void drawOverlay(Graphics graphics) {
        int i2;
        if (Game.redrawNeeded != 0) {
            Game.redrawNeeded = 0;
            Game.imageSlots[2].drawFrame(Game.offGraphics, 1, 0, 0, 0, 0, 0);
            Game.titleShown = true;
            if (Game.dialogMode >= 0 && Game.dialogMode <= 4) {
                Stage.drawFrame(Game.offGraphics, 4, Game.rowHeight);
            } else if (Game.dialogMode == 5) {
                Game.tileImages[6].drawFrame(Game.offGraphics, 4, 64, 80, 0, 0, 0);
                String string = Screens.getString(162 + Game.stageNumber);
                // The stage string must contain a comma; the part before it is the title.
                String substring = string.substring(0, string.indexOf(44));
                String string2 = Screens.getString(34);
                String str = string2 + Screens.getColon();
                Game.bodyFont.drawText(Game.offGraphics, str, 0 + 3, 0 + 3, 16 | 4);
                Game.bodyFont.setLabel(str);
                Game.titleFont.drawText(Game.offGraphics, substring, 0 + 3, 0 + 3 + ASprite.lineH + 2, 16 | 4);
                Game.boundsArr = new int[4];
                Game.imageSlots[2].getBounds(Game.boundsArr, 2, 0, 0, 0, 0, 0);
                int i3 = (Game.boundsArr[3] - Game.boundsArr[1] >> 8) + 8;
                // Each block's offset follows from the line count of the previous wrapped text
                String string3 = Screens.getString(347 + (Game.stageNumber * 3));
                Game.titleFont.wrapText(string3, 112);
                Object obj = null;
                // With lineSizes[0] as n, a block takes n*lineH plus (n-1)*spacing pixels. Three
                // lines of 10 with spacing 2 take 34.
                int i4 = 0 + 3 + (ASprite.lineSizes[0] * ASprite.lineH) + ((ASprite.lineSizes[0] - 1) * Game.titleFont.spacing);
                String string4 = Screens.getString(347 + (Game.stageNumber * 3) + 1);
                Game.bodyFont.wrapText(string4, 112);
                int i5 = i4 + (((ASprite.lineSizes[0] * ASprite.lineH) + ((ASprite.lineSizes[0] - 1) * Game.bodyFont.spacing)) + 3);
                String string5 = Screens.getString(371);
                Game.titleFont.wrapText(string5, 112);
                int i6 = i5 + (ASprite.lineSizes[0] * ASprite.lineH) + ((ASprite.lineSizes[0] - 1) * Game.titleFont.spacing);
                String string6 = Screens.getString(347 + (Game.stageNumber * 3) + 2);
                Game.bodyFont.wrapText(string6, 112);
                int i7 = i6 + (((ASprite.lineSizes[0] * ASprite.lineH) + ((ASprite.lineSizes[0] - 1) * Game.bodyFont.spacing)) + 3);
                String string7 = Screens.getString(372);
                Game.titleFont.wrapText(string7, 112);
                int i8 = i7 + (((ASprite.lineSizes[0] * ASprite.lineH) + ((ASprite.lineSizes[0] - 1) * Game.titleFont.spacing)) + 3);
                int[] iArr = new int[4];
                Game.iconSprite.getBounds(iArr, 0, 0, 0, 0, 0, 0);
                int i9 = (iArr[3] - iArr[1] >> 8) + 3 + i8;
                // Centres the box vertically on 108 plus half the logo height.
                int i10 = 108 + (i3 >> 1) - (i9 >> 1);
                Menu.drawOutlineBox(Game.offGraphics, 2 + 10, i10, 116, i9);
                short[] wrapText = Game.titleFont.wrapText(string3, 112);
                Game.titleFont.drawWrapped(Game.offGraphics, string3, wrapText, 2 + 12, i10 + 3, 0, -1, 20);
                short[] wrapText2 = Game.bodyFont.wrapText(string4, 112);
                Game.bodyFont.drawWrapped(Game.offGraphics, string4, wrapText2, 2 + 12, i10 + i4, 0, -1, 20);
                short[] wrapText3 = Game.titleFont.wrapText(string5, 112);
                Game.titleFont.drawWrapped(Game.offGraphics, string5, wrapText3, 2 + 12, i10 + i5, 0, -1, 20);
                short[] wrapText4 = Game.bodyFont.wrapText(string6, 112);
                Game.bodyFont.drawWrapped(Game.offGraphics, string6, wrapText4, 2 + 12, i10 + i6, 0, -1, 20);
                short[] wrapText5 = Game.titleFont.wrapText(string7, 112);
                Game.titleFont.drawWrapped(Game.offGraphics, string7, wrapText5, 2 + 12, i10 + i7, 0, -1, 20);
                // The string must parse as an integer; frames 0 through that value, inclusive, are
                // drawn.
                int parseInt = Integer.parseInt(Screens.getString(373 + Game.stageNumber));
                Game.iconSprite.drawFrame(Game.offGraphics, 0, 2 + 12, i10 + i8, 0, 0, 0);
                for (int i11 = 0; i11 <= parseInt; i11++) {
                    Game.iconSprite.drawFrame(Game.offGraphics, i11, 2 + 12, i10 + i8, 0, 0, 0);
                }
            }
            Screens.drawOverlayFrame(Game.offGraphics);
            if (Game.dialogMode == 5) {
                Menu.drawCommands(Game.offGraphics, 64, 66);
                Screens.drawLogo(Game.offGraphics);
            } else {
                Menu.drawCommands(Game.offGraphics, 67, 71);
                Game.tileImages[11].drawFrame(Game.offGraphics, 5, -50, 80, 0, 0, 0);
            }
        }
        if ((Game.redrawPending & ~0) != 0) {
            graphics.drawImage(Game.backgroundImage, 0, 0, 20);
        }
        if (Game.dialogMode != 5 && !Game.dialogShown) {
            Screens.drawHud(graphics);
        }
        // Blinks: drawn on 6 of every 8 animFrame values, and the title font style is restored
        // afterwards.
        if (Game.state > 11 && Game.animFrame % 8 < 6) {
            i2 = Game.titleFont.style;
            if (Game.stageNumber == 7) {
                Game.accentFont.setColor(16777215);
            } else {
                Game.accentFont.setColor(12934660);
            }
            Game.titleFont.setStyle(1);
            Game.accentFont.setColor(16254984);
            Game.titleFont.drawText(graphics, Screens.getString(394), 64, 49, 3);
            Game.accentFont.setColor(11913452);
            Game.titleFont.setStyle(i2);
        }
    }

    public static String getString(int i2) {
        return Screens.readLibString(0, i2);
    }

    public static void setProgress(int i2) {
        Game.displayScore = i2;
    }

    // Writes the digits of i2 in radix i3 into outBuffer with locale group separators; returns the written length
    public static int writeDigits(int i2, int i3, int i4) {
        // With i4 negative, the digit and separator counts are computed here. Example: 1234567 in
        // radix 10 gives 7 digits and 2 separators, written as 1,234,567 in 9 chars using the
        // current language's separator. Zero counts as one digit. A non-negative i4 writes exactly
        // that many digits with no separators, padding on the left with digitChars[0].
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
        if (Game.separators[Game.langCode] == 125 && i4 == 4 && (Game.langCode == 4 || Game.langCode == 2)) {
            i5 = 0;
        }
        int i8 = i5;
        int i9 = i2;
        int i10 = i4;
        while (i10 != 0) {
            // Digits are written right to left. i8 counts the separators still to place, so each
            // digit lands i8 slots past its plain position.
            Game.outBuffer[(i10 - 1) + i8] = Game.digitChars[i9 % i3];
            if (((i4 - i10) + 1) % 3 == 0 && i10 > 1 && i8 > 0) {
                i8--;
                Game.outBuffer[(i10 - 1) + i8] = Game.separators[Game.langCode];
            }
            i10--;
            i9 /= i3;
        }
        return i4 + i5;
    }
}
