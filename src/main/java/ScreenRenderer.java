import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ScreenRenderer {
    public static void drawScreen(Graphics g) {
        if (Game.redrawBuffer != 0) {
            Game.redrawBuffer = 0;
            refreshScreen();
            Game.pageTextId = Game.helpPages[Game.pageIndex * 2];
            drawDetailPage(g);
            drawCommands(Game.bufferGraphics, 64, 71);
        }
        g.drawImage(Game.bufferImage, 0, 0, 20);
        if (Game.pageTextId == 226) {
            GameLogic.drawLegend(g, false);
        } else if (Game.pageTextId == 228) {
            drawInfoPage(g, false);
        }
    }

    public static void drawOverlay(Graphics g, int total) {
        if (Game.redrawBuffer == -1) {
            refreshScreen();
            String s = Resources.getText(262 + Game.loadingTipIndex);
            short[] sz = Game.mainFont.wrapText(s, 112);
            Game.redrawBuffer = 0;
            Game.mainFont.lineSpacing = 2;
            int rh = sz[0] * (Sprite.lineHeight + 3);
            Game.bufferGraphics.setColor(16777215);
            Game.bufferGraphics.fillRect(0, 80 - rh / 2 - 2, 128, rh + 5);
            Game.bufferGraphics.setColor(6032647);
            Game.bufferGraphics.fillRect(0, 80 - rh / 2 - 1, 128, rh - 2 + 5);
            Game.mainFont.drawWrapped(Game.bufferGraphics, s, sz, 64, 86, 0, -1, 3);
        }
        g.drawImage(Game.bufferImage, 0, 0, 20);
        drawProgressBar(g, 143, Game.loadProgress, total);
    }

    public static void updateSelection() {
        Game.unlockedReward = 0;
        Game.rewardShown = 0;
        if (Game.streakMode0 == 14 && Game.gameMode == 0) {
            if ((Game.earnedAwards & 1) == 0) {
                Game.pendingAwards |= 1;
            }
            for (int z = 0; z < Game.historyMode0.length; z++) {
                Game.historyMode0[z] = 0;
            }
        }
        if (Game.streakMode1 == 14 && Game.gameMode == 1) {
            if ((Game.earnedAwards & 2) == 0) {
                Game.pendingAwards |= 2;
            }
            for (int z2 = 0; z2 < Game.historyMode1.length; z2++) {
                Game.historyMode1[z2] = 0;
            }
        }
        if (Game.streakMode2 == 14 && Game.gameMode == 2) {
            if ((Game.earnedAwards & 4) == 0) {
                Game.pendingAwards |= 4;
            }
            for (int z3 = 0; z3 < Game.historyMode2.length; z3++) {
                Game.historyMode2[z3] = 0;
            }
        }
        if (Game.streakMode3 == 14 && Game.gameMode == 3) {
            if ((Game.earnedAwards & 8) == 0) {
                Game.pendingAwards |= 8;
            }
            for (int z4 = 0; z4 < Game.historyMode3.length; z4++) {
                Game.historyMode3[z4] = 0;
            }
        }
        if (Game.streakMode4 == 14 && Game.gameMode == 4) {
            if ((Game.earnedAwards & 16) == 0) {
                Game.pendingAwards |= 16;
            }
            for (int z5 = 0; z5 < Game.historyMode4.length; z5++) {
                Game.historyMode4[z5] = 0;
            }
        }
        if (Game.streakMode5 == 14 && Game.gameMode == 5) {
            if ((Game.earnedAwards & 32) == 0) {
                Game.pendingAwards |= 32;
            }
            for (int z6 = 0; z6 < Game.historyMode5.length; z6++) {
                Game.historyMode5[z6] = 0;
            }
        }
        if (Game.streakMode6 == 14 && Game.gameMode == 6) {
            if ((Game.earnedAwards & 64) == 0) {
                Game.pendingAwards |= 64;
            }
            for (int z7 = 0; z7 < Game.historyMode6.length; z7++) {
                Game.historyMode6[z7] = 0;
            }
        }
        if (Game.pendingAwards != 0) {
            for (int bit = 0; bit < 7; bit++) {
                if ((Game.pendingAwards & (1 << bit)) != 0) {
                    Game.unlockedReward = 1 << bit;
                    Game.pendingAwards &= ~(1 << bit);
                    Game.earnedAwards |= 1 << bit;
                    return;
                }
            }
        }
        if (Game.pendingChapterReward != -1) {
            Game.unlockedReward = 65 + Game.pendingChapterReward;
            Game.pendingChapterReward = -1;
        }
    }

    private static void advanceLoading() {
        Game.loadProgress++;
        switch (Game.stateStep) {
            case 0:
                drawBackdrop(Game.bufferGraphics, 0, 0);
                Game.backgroundDrawn = true;
                Game.mainFont.drawString(Game.bufferGraphics, Resources.getText(409), 64, 150, 17);
                return;
            case 1:
                GameLogic.resetKeys(true);
                Game.appVersion = ((MIDlet) GloftDIT2.getInstance()).getAppProperty(Game.versionKey);
                initResources();
                Resources.openPack("", true);
                return;
            case 2:
                if (Game.loadIndex < 16) {
                    if (Game.sprites[Game.loadIndex] == null && Game.loadIndex != 10 && Game.loadIndex != 15 && Game.loadIndex != 8 && Game.loadIndex != 7 && Game.loadIndex != 3 && Game.loadIndex != 4 && Game.loadIndex != 5 && Game.loadIndex != 2) {
                        Game.sprites[Game.loadIndex] = new Sprite();
                        Game.sprites[Game.loadIndex].load(Resources.readData(Game.loadIndex, false), 0);
                        if (Game.cacheSprite[Game.loadIndex]) {
                            for (int i = 0; i < Game.sprites[Game.loadIndex].moduleCount; i++) {
                                Game.sprites[Game.loadIndex].buildCache(i, 0, -1, -1);
                            }
                            Game.sprites[Game.loadIndex].releaseData();
                        }
                        if (Game.loadIndex == 14) {
                            Game.pieceSprite = Game.sprites[14];
                        } else if (Game.loadIndex == 15) {
                            Game.pieceSprite = new Sprite();
                            Game.pieceSprite.loadCombined(Resources.readData(14, false), 0, Resources.readData(15, false), 0, 2);
                        }
                    }
                    Game.loadIndex++;
                    Game.stateStep--;
                    return;
                }
                Resources.closePack();
                Resources.openPack("", true);
                return;
            case 3:
                if (Game.loadIndex < 17) {
                    if (Game.sprites[Game.loadIndex] == null) {
                        Game.sprites[Game.loadIndex] = new Sprite();
                        Game.sprites[Game.loadIndex].load(Resources.readData(Game.loadIndex - 16, false), 0);
                        if (Game.cacheSprite[Game.loadIndex]) {
                            for (int i2 = 0; i2 < Game.sprites[Game.loadIndex].moduleCount; i2++) {
                                Game.sprites[Game.loadIndex].buildCache(i2, 0, -1, -1);
                            }
                            Game.sprites[Game.loadIndex].releaseData();
                        }
                    }
                    Game.loadIndex++;
                    Game.stateStep--;
                    return;
                }
                Resources.closePack();
                Resources.openPack("", true);
                return;
            case 4:
                if (Game.loadIndex < 17) {
                    if (Game.sprites[Game.loadIndex] == null) {
                        Game.sprites[Game.loadIndex] = new Sprite();
                        Game.sprites[Game.loadIndex].load(Resources.readData(Game.loadIndex - 17, false), 0);
                        if (Game.cacheSprite[Game.loadIndex]) {
                            for (int i3 = 0; i3 < Game.sprites[Game.loadIndex].moduleCount; i3++) {
                                Game.sprites[Game.loadIndex].buildCache(i3, 0, -1, -1);
                            }
                            Game.sprites[Game.loadIndex].releaseData();
                        }
                    }
                    Game.loadIndex++;
                    Game.stateStep--;
                    return;
                }
                Resources.closePack();
                Game.loadStep = 0;
                Game.returnAfterLoad = false;
                Game.resumeAfterLoad = false;
                return;
            case 5:
                Resources.openPack("", true);
                Game.loadIndex = 0;
                Game.stateStep++;
                return;
            case 6:
                if (Game.iconSprite == null) {
                    Game.iconSprite = new Sprite();
                    Game.iconSprite.load(Resources.readData(0, false), 0);
                    for (int i4 = 0; i4 < Game.iconSprite.moduleCount; i4++) {
                        Game.iconSprite.buildCache(i4, 0, -1, -1);
                    }
                    Game.iconSprite.releaseData();
                }
                Game.loadIndex = 9;
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                Resources.closePack();
                Game.loadIndex = 0;
                return;
            case 10:
                for (int i5 = 0; i5 < 10; i5++) {
                    Game.columnOffsets[i5] = i5 * 16;
                }
                for (int i6 = 0; i6 < 10; i6++) {
                    Game.rowOffsets[i6] = i6 * 16;
                }
                return;
            case 11:
                Animation lh = new Animation(Game.sprites[12], 0, 0, null);
                int[] bounds = lh.getBounds();
                int width = bounds[2] - bounds[0];
                Game.newBadgeWidth = Animation.toPixels(width);
                Game.loadProgress = -2;
                if (Game.keysPressed == 0) {
                    Game.stateStep--;
                    return;
                }
                return;
            case 12:
                setScreen(Game.mainMenu, 1);
                switchState(2);
                System.currentTimeMillis();
                return;
            default:
                return;
        }
    }

    public static void drawHeader() {
        int before = Game.mainFont.palette;
        Game.mainPalette.setColor(15267984);
        Game.mainFont.setPalette(1);
        Game.mainFont.drawString(Game.bufferGraphics, Resources.getText(67), 124, 158, 40);
        Game.mainPalette.setColor(16777215);
        Game.mainFont.setPalette(before);
    }

    public static void drawBackground(Graphics g) {
        if (Game.bufferImage == null) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            return;
        }
        if (!Game.splashAnims[0].isFinished()) {
            Game.bufferGraphics.setColor(0);
            Game.bufferGraphics.fillRect(0, 0, 128, 160);
            if (Game.stateStep < 4) {
                Game.splashAnims[0].paint(Game.bufferGraphics);
                Game.splashAnims[0].update();
            }
        }
        g.drawImage(Game.bufferImage, 0, 0, 20);
    }

    public static void refreshScreen() {
        if (getState() == 18) {
            Game.sprites[1].paintFrame(Game.bufferGraphics, 0, 0, 0, 0, 0, 0);
            Game.backgroundDrawn = true;
            return;
        }
        if (getState() == 4 || getState() == 5) {
            Game.sprites[1].paintFrame(Game.bufferGraphics, 0, 0, 0, 0, 0, 0);
            Game.backgroundDrawn = true;
            if (getState() == 4 && Game.gamePhase != 8 && Game.gamePhase != 36 && Game.gamePhase != 21 && Game.gamePhase != 22) {
                drawSoftKeys();
                return;
            }
            return;
        }
        if (getState() == 2 && (Game.currentMenu == Game.mainMenu || Game.currentMenu == Game.titleMenu)) {
            if (Game.redrawBuffer == 1 && !Game.menuBackgroundDirty) {
                return;
            }
            Game.menuBackgroundDirty = false;
            drawBackdrop(Game.bufferGraphics, 0, 0);
            Game.backgroundDrawn = true;
            return;
        }
        Game.sprites[1].paintFrame(Game.bufferGraphics, 0, 0, 0, 0, 0, 0);
        Game.backgroundDrawn = true;
    }

    private static void tickInput() {
        updateInput();
    }

    public static void drawSelectionMenu(Graphics g) {
        if (Game.redrawBuffer != 0 && Game.unlockedItem > 0) {
            Game.redrawBuffer = 0;
            Game.showingReward = false;
            refreshScreen();
            Game.drawDialog(Game.bufferGraphics, 80, 136, Game.mainFont, Resources.getText(12), Game.mainFont, "", 118, 1, null, -1, false, 37, -1, -1);
            Game.mainFont.wrapText(Resources.getText((Game.unlockedItem - 9) + 170), 118);
            Game.mainFont.drawWrapped(Game.bufferGraphics, Resources.getText((Game.unlockedItem - 9) + 170), Sprite.wrapInfo, 64, 102, 0, -1, 3);
            Game.sprites[29].paintFrame(Game.bufferGraphics, Game.unlockedItem - 9, 64, 66, 0, 0, 0);
        } else if (Game.redrawBuffer != 0) {
            Game.showingReward = false;
            Game.hintAnimation = null;
            Game.redrawBuffer = 0;
            refreshScreen();
            String text = "";
            int awardIndex = -1;
            for (int n = 0; n < Game.awardIds.length; n++) {
                if (Game.unlockedReward == Game.awardIds[n]) {
                    awardIndex = n;
                }
            }
            if (Game.unlockedReward >= 65) {
                if (Game.chapterEnd == 7) {
                    text = Resources.getText(162);
                }
                if (Game.chapterEnd == 14) {
                    text = Resources.getText(163);
                }
                if (Game.chapterEnd == 21) {
                    text = Resources.getText(164);
                }
                if (Game.chapterEnd == 28) {
                    text = Resources.getText(165);
                }
                if (Game.chapterEnd == 35) {
                    text = Resources.getText(166);
                }
                if (Game.chapterEnd == 42) {
                    text = Resources.getText(167);
                }
                if (Game.chapterEnd == 49) {
                    text = Resources.getText(168);
                }
                if (Game.chapterEnd == 56) {
                    text = Resources.getText(169);
                }
            }
            if (Game.unlockedReward == 1) {
                if (Game.rewardShown == 0) {
                    text = Resources.getText(144);
                } else {
                    text = Resources.getText(awardIndex + 156);
                }
            } else if (Game.unlockedReward == 2) {
                if (Game.rewardShown == 0) {
                    text = Resources.getText(146);
                } else {
                    text = Resources.getText(awardIndex + 156);
                }
            } else if (Game.unlockedReward == 4) {
                if (Game.rewardShown == 0) {
                    text = Resources.getText(148);
                } else {
                    text = Resources.getText(awardIndex + 156);
                }
            } else if (Game.unlockedReward == 8) {
                if (Game.rewardShown == 0) {
                    text = Resources.getText(150);
                } else {
                    text = Resources.getText(awardIndex + 156);
                }
            } else if (Game.unlockedReward == 16) {
                if (Game.rewardShown == 0) {
                    text = Resources.getText(152);
                } else {
                    text = Resources.getText(awardIndex + 156);
                }
            } else if (Game.unlockedReward == 32) {
                if (Game.rewardShown == 0) {
                    text = Resources.getText(154);
                } else {
                    text = Resources.getText(awardIndex + 156);
                }
            } else if (Game.unlockedReward == 64 && Game.rewardShown == 0) {
                text = Resources.getText(155);
            }
            if (Game.unlockedReward >= 65) {
                Game.rewardShown = 1;
            }
            if (Game.rewardShown != 0) {
                Game.showingReward = true;
                if (Game.unlockedReward >= 65) {
                    Game.pageIndex = Game.unlockedReward - 65;
                    drawSlotInfo(text);
                }
            } else {
                Game.hintActive = false;
            }
        }
        if (Game.redrawScreen != 0) {
            Game.redrawScreen = 0;
            g.drawImage(Game.bufferImage, 0, 0, 20);
        }
        GameLogic.drawPopups(g);
        Game.promptY = Game.dialogY + Game.dialogHeight + 25 - 19 + 5;
        Game.drawPrompt(g, Game.mainFont, Resources.getText(394), 1);
        Resources.drawOverlays(g);
    }

    private static void handleKeys() {
        Game.redrawScreen = -1;
        if ((Game.keysPressed & 4112) != 0) {
            Game.redrawScreen = -1;
            Game.redrawBuffer = -1;
            Game.pageIndex--;
            if (Game.pageIndex < 0) {
                Game.pageIndex = Game.pageCount - 1;
            }
        }
        if ((Game.keysPressed & 8256) != 0) {
            Game.redrawScreen = -1;
            Game.redrawBuffer = -1;
            Game.pageIndex++;
            if (Game.pageIndex >= Game.pageCount) {
                Game.pageIndex = 0;
            }
        }
        if (Game.pageMode == 6 && (Game.keysPressed & 2304) != 0) {
            Game.redrawScreen = -1;
            Game.redrawBuffer = -1;
            Game.pageIndex += 5;
            if (Game.pageIndex >= Game.pageCount) {
                Game.pageIndex %= Game.pageCount;
            }
        }
        if (Game.pageMode == 6 && (Game.keysPressed & 1028) != 0) {
            Game.redrawScreen = -1;
            Game.redrawBuffer = -1;
            Game.pageIndex -= 5;
            if (Game.pageIndex < 0) {
                Game.pageIndex = Game.pageCount + Game.pageIndex;
            }
        }
        if (Game.pageMode == 2 && Game.unlockKeyPressed) {
            Game.unlockKeyCount = 0;
            Game.unlockedBonuses |= 1 << Game.pageIndex;
            Game.redrawScreen = -1;
            Game.redrawBuffer = -1;
        }
        if (Game.pageMode == 4 && Game.unlockKeyPressed) {
            Game.earnedAwards |= 1 << Game.pageIndex;
            Game.unlockKeyCount = 0;
            Game.redrawScreen = -1;
            Game.redrawBuffer = -1;
        }
        if ((Game.keysPressed & 32768) != 0) {
            if (Game.returnToMainMenu) {
                GameLogic.endSession();
                clearStack();
                setCommandList(Game.mainMenu);
                Game.gameMode = 0;
                switchState(2);
            } else {
                Game.redrawScreen = -1;
                Game.redrawBuffer = -1;
                if ((Game.pageMode == 0 || Game.pageMode == 2 || Game.pageMode == 7) && Game.stateStack[Game.stackTop - 1] != 4 && Game.stateStack[Game.stackTop - 1] != 22) {
                    unloadImages();
                }
                popScreen();
            }
            Game.returnToMainMenu = false;
        }
        if (Game.pageMode == 0) {
            Game.redrawScreen = -1;
        }
        if (Game.pageMode == 4 && Game.hintAnimation != null) {
            Game.hintAnimation.step();
        }
        if (Game.pageMode == 2) {
            GameLogic.updatePopups();
        }
    }

    private static String lookupText(int id) {
        String text = "";
        if (id == 26) {
            text = Resources.getText(Game.soundOn ? 26 : 27);
        } else if (id == 28) {
            text = Resources.getText(Game.vibrationOn ? 28 : 29);
        } else if (id == 30) {
            text = Resources.getText(id + Game.difficulty);
        } else if (id == 405) {
            text = Resources.getText(id + Game.layoutOption);
        } else {
            text = Resources.getText(id);
        }
        return text;
    }

    private static void drawItemDetail(int textId, int anim, Graphics g) {
        Game.detailScroll = 0;
        Resources.getText(Game.pageTextId);
        String s = Resources.getText(textId);
        Game.drawDialog(Game.bufferGraphics, 80, 136, Game.mainFont, Resources.getText(33), Game.mainFont, "", 116, 1, null, -1, false, 81, Game.pageIndex + 1, Game.pageCount);
        Game.mainPalette.setColor(15267984);
        Game.mainFont.setPalette(1);
        Game.mainFont.drawString(Game.bufferGraphics, Resources.getText(Game.pageTextId), 64, 19, 3);
        Game.mainPalette.setColor(16777215);
        Game.mainFont.setPalette(0);
        Game.mainFont.wrapText(s, 116);
        int row = 0;
        if (textId == 255) {
            row = 20;
        } else if (textId == 249) {
            row = 20;
        } else if (textId == 245) {
            row = 20;
        } else if (textId == 252) {
            row = 27;
        }
        Game.mainPalette.setColor(16777215);
        Game.mainFont.drawWrapped(Game.bufferGraphics, s, Sprite.wrapInfo, 64, 80 + row + 2, 0, -1, 3);
        Game.sprites[28].paintAnimFrame(g, anim, Game.frameCounter % Game.sprites[28].animFrameCount(anim), 64, 43, 0, 0, 0);
        Game.redrawBuffer = -1;
        Game.redrawScreen = -1;
    }

    private static void runStateStep() {
        switch (Game.stateStep) {
            case -1:
                int palette = Game.sprites[1].palette;
                Game.sprites[30].releaseCache(Game.sprites[30].palette);
                Game.sprites[30].buildCache(palette, 0, -1, -1);
                Game.sprites[30].setPalette(palette);
                Resources.closePack();
                break;
            case 0:
                releaseBackground();
                unloadImages();
                Board.releaseSprites();
                Resources.openPack("", false);
                break;
            case 1:
                GameLogic.resetKeys(true);
                break;
            case 3:
                if (Game.logoSprite == null) {
                    Game.logoSprite = new Sprite();
                    Game.logoSprite.load(Resources.readData(4, false), 0);
                    Game.logoSprite.buildCache(0, 0, -1, -1);
                    Game.logoSprite.releaseData();
                }
                break;
            case 4:
                Resources.closePack();
                break;
            case 5:
                if (Game.chapterSprites != null && Game.chapterSprites[1] != null) {
                    Game.chapterSprites[1].unload();
                    Game.chapterSprites[1] = null;
                }
                Game.currentChapter = Game.unlockedChapter;
                if (Game.progressPoints <= 0) {
                    Game.progressPoints = 4;
                    Game.rewardFlags[0] = 1;
                }
                Game.chapterTheme = Game.chapterThemes[Game.currentChapter];
                break;
            case 7:
                Resources.openPack("", true);
                Game.loadIndex = 17;
                break;
            case 8:
                if (Game.loadIndex < 41) {
                    if (Game.sprites[Game.loadIndex] == null) {
                        Game.sprites[Game.loadIndex] = new Sprite();
                        Game.sprites[Game.loadIndex].load(Resources.readData(Game.loadIndex - 17, false), 0);
                        if (Game.cacheSprite[Game.loadIndex]) {
                            for (int i = 0; i < Game.sprites[Game.loadIndex].moduleCount; i++) {
                                Game.sprites[Game.loadIndex].buildCache(i, 0, -1, -1);
                            }
                            Game.sprites[Game.loadIndex].releaseData();
                        }
                    }
                    Game.loadProgress++;
                    Game.loadIndex++;
                    Game.stateStep--;
                }
                break;
            case 9:
                Game.loadedChapter = Game.currentChapter;
                Game.chapterSprites = null;
                System.gc();
                Game.chapterSprites = new Sprite[3];
                break;
            case 10:
                switch (Game.loadedChapter) {
                    case 0:
                        Game.chapterPackName = "";
                        break;
                    case 1:
                        Game.chapterPackName = "";
                        break;
                    case 2:
                        Game.chapterPackName = "";
                        break;
                    case 3:
                        Game.chapterPackName = "";
                        break;
                    case 4:
                        Game.chapterPackName = "";
                        break;
                    case 5:
                        Game.chapterPackName = "";
                        break;
                    case 6:
                        Game.chapterPackName = "";
                        break;
                    case 7:
                        Game.chapterPackName = "";
                        break;
                    default:
                        break;
                }
                Resources.openPack(Game.chapterPackName, false);
                break;
            case 11:
                Game.chapterSprites[0] = new Sprite();
                Game.chapterSprites[0].load(Resources.readData(0, false), 0);
                if (Game.chapterSprites != null) {
                    Game.chapterSprites[2] = null;
                }
                Game.chapterSprites[2] = new Sprite();
                Game.chapterSprites[2].load(Resources.readData(2, false), 0);
                break;
            case 12:
                if (Game.loadChapterArt) {
                    Game.chapterSprites[1] = new Sprite();
                    Game.chapterSprites[1].load(Resources.readData(1, false), 0);
                    int[] firstRect = new int[4];
                    Game.chapterSprites[1].getFrameRect(firstRect, 0, 0, 0, 0, 0, 0);
                    int[] rect = new int[4];
                    Game.chapterSprites[1].getFrameRect(rect, 0, 0, 0, 0, 0, 0);
                    Game.frameWidth = (rect[2] - rect[0]) >> 8;
                    Game.frameHeight = (rect[3] - rect[1]) >> 8;
                }
                break;
            case 13:
                int index = 1;
                if (!Game.loadChapterArt) {
                    index++;
                }
                for (; index < 3; index++) {
                }
                break;
            case 14:
                Resources.closePack();
                break;
            case 15:
                Resources.openPack("", true);
                if (Game.iconSprite == null) {
                    Game.iconSprite = new Sprite();
                    Game.iconSprite.load(Resources.readData(0, false), 0);
                    for (int i3 = 0; i3 < Game.iconSprite.moduleCount; i3++) {
                        Game.iconSprite.buildCache(i3, 0, -1, -1);
                    }
                    Game.iconSprite.releaseData();
                }
                Resources.closePack();
                break;
            case 16:
                Game.setLoadTarget(15);
                if (Game.challengeMode) {
                    Board.loadNextLevel();
                } else if (!Game.challengeMode) {
                    Board.beginLevel();
                }
                Game.redrawBuffer = -1;
                Game.redrawScreen = -1;
                Game.tutorialTimer = 0;
                Game.tutorialPhase = 0;
                break;
            default:
                break;
        }
        Game.loadProgress++;
    }

    public static void drawOutlineBox(Graphics g, int x, int y, int width, int height) {
        Resources.fillPanel(g, x, y, width, height);
        g.setClip(x, y, width, height);
        g.setColor(-1);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, (y + height) - 1, x + width, (y + height) - 1);
        g.drawLine(x, y, x, y + height);
        g.drawLine((x + width) - 1, y, (x + width) - 1, y + height);
        g.setClip(0, 0, 128, 160);
    }

    public static void setCommandList(int[] menu) {
        if (menu == Game.resultMenu) {
            for (int i = 1; i <= Game.resultMenu.length - 3; i++) {
                int command = Game.resultMenu[i] & ~0x30000;
                if (command == 413) {
                    if (!Game.inGameMenu && Game.levelWon && !Board.isLastLevel() && Game.challengeMode) {
                        Game.resultMenu[i] |= 0x10000;
                    } else {
                        Game.resultMenu[i] &= ~0x10000;
                    }
                }
            }
        }
        pushScreen();
        setScreen(menu, 1);
    }

    public static void handleAction(int action) {
        Game.suppressMusic = false;
        if ((action & 0x10000) != 0) {
            return;
        }
        int command = action & 0xffff;
        switch (command) {
            case 0:
            case 68:
                GameLogic.resetPause();
                setCommandList(Game.quitMenu);
                Game.menuBackgroundDirty = true;
                Game.selectedItem = 2;
                return;
            case 1: {
                Game.gameStarted = 1;
                Game.newGame = true;
                Game.resumeAvailable = false;
                GameLogic.resetKeys(true);
                Game.loadChapterArt = true;
                pushScreen();
                Game.moveCounter = 0;
                Game.redrawBuffer = -1;
                Game.redrawScreen = -1;
                Game.gameOverShown = false;
                Game.loadingTipIndex = GameLogic.random(8);
                Game.loadProgress = 0;
                if (Game.unlockedChapter > Game.currentChapter) {
                    Game.currentChapter = Game.unlockedChapter;
                } else {
                    Game.currentChapter = Board.firstOpenChapter();
                    Game.unlockedChapter = Game.currentChapter;
                }
                int level = 0;
                for (int n = 0; n < Game.levelCleared.length && Game.levelCleared[n] == 1; n++) {
                    level++;
                }
                Game.currentLevel = level;
                if (Game.currentLevel == 1 && !Game.tutorialDone && !Game.continueMode || Game.currentLevel == 7 || Game.currentLevel == 14 || Game.currentLevel == 21 || Game.currentLevel == 28
                        || Game.currentLevel == 35 || Game.currentLevel == 42 || Game.currentLevel == 49) {
                    Game.prepareChapter(0);
                    switchState(21);
                    Game.tutorialTimer = 0;
                    Game.tutorialPhase = 0;
                } else {
                    Game.prepareChapter(0);
                    switchState(41);
                }
                Resources.stopSounds();
                return;
            }
            case 2:
                Game.resumeAvailable = false;
                Game.continueMode = true;
                Game.newGame = true;
                Game.gameStarted = 1;
                GameLogic.resetKeys(true);
                Game.moveCounter = 0;
                Game.gameOverShown = false;
                for (int n = 0; n < 56; n++) {
                    if (Game.levelCleared[n] == 1) {
                        Game.hasSave = true;
                        break;
                    }
                }
                if (Game.hasSave) {
                    setCommandList(Game.continueMenu);
                    Game.hasSave = false;
                    return;
                }
                handleAction(48);
                return;
            case 3:
                Game.newGame = false;
                switchState(2);
                setCommandList(Game.chapterMenu);
                return;
            case 5:
                setCommandList(Game.optionsMenu);
                return;
            case 6:
                setCommandList(Game.soundMenu);
                return;
            case 7:
                enterScreen(3, 0, 7);
                return;
            case 8:
                Settings.load();
                setCommandList(Game.helpMenu);
                Game.selectedItem = 2;
                return;
            case 9:
                Game.timeAttack = false;
                Game.newGame = false;
                Game.moveCounter = 0;
                Game.gameOverShown = false;
                Game.totalScore += Game.levelScore;
                if (Game.levelScore > Game.bestScore) {
                    Game.bestScore = Game.levelScore;
                }
                Game.menuBackgroundDirty = false;
                switchState(4);
                Resources.setPaused(false);
                GameLogic.resetKeys(true);
                return;
            case 10:
                enterScreen(1, 3, 10);
                return;
            case 11:
                enterScreen(6, 15, 132);
                return;
            case 12:
                enterScreen(2, 19, 12);
                Game.loadStep = 0;
                do {
                    advanceWaitA();
                } while (Game.loadStep < 4);
                return;
            case 23:
                Game.loadStep = 0;
                do {
                    advanceWaitB();
                } while (Game.loadStep < 4);
                enterScreen(7, Game.messageCount, 23);
                return;
            case 25:
                setCommandList(Game.restartMenu);
                Game.selectedItem = 2;
                return;
            case 26:
                Game.soundOn = !Game.soundOn;
                if (Game.soundOn && Game.currentMenu == Game.soundMenu) {
                    Game.startMusicPending = true;
                } else if (Game.soundOn && Game.currentMenu == Game.settingsMenu) {
                    Game.startMusicPending = true;
                } else {
                    Game.stopMusicPending = true;
                }
                Game.stateStep = 0;
                return;
            case 28:
                Game.pendingToggle = 28;
                if (Game.vibrationOn) {
                    Game.vibrationOn = false;
                } else {
                    Game.vibrationOn = true;
                }
                Game.stateStep = 0;
                return;
            case 30:
                Game.difficulty = (Game.difficulty + 1) % 3;
                Game.stateStep = 0;
                return;
            case 33:
                Game.loadStep = 0;
                do {
                    advanceWaitC();
                } while (Game.loadStep < 4);
                enterScreen(0, Game.helpPages.length / 2, 33);
                return;
            case 34:
                setCommandList(Game.modeInfoMenu);
                return;
            case 35:
                Resources.setInputMode(0);
                popScreen();
                Game.redrawScreen = -1;
                Game.redrawBuffer = -1;
                for (int j = 0; j < 64; j++) {
                    Game.cellStates[j] = 2;
                }
                if (getState() == 22) {
                    if (Game.resumeSaved) {
                        Resources.resumeSavedGame(1);
                    } else {
                        Game.unlockedChapter = Board.firstOpenChapter();
                        Game.currentChapter = Game.unlockedChapter;
                    }
                } else if (Game.gamePhase == 7) {
                    for (int n = 2; n < Game.tickCount + 1; n++) {
                        int cell = n - 2;
                        if (cell >= 0) {
                            int col = cell % Game.boardWidth;
                            int row = cell / Game.boardWidth;
                            int first = col + row * 8;
                            // mirrored cell on the opposite side of the board
                            int mirror = Game.boardWidth - col - 1 + (Game.boardHeight - row - 1) * 8;
                            if (mirror < first) {
                                return;
                            }
                            Game.cellPieces[first] = -1;
                            Game.cellPieces[mirror] = -1;
                        }
                    }
                }
                if (Game.inGameMenu) {
                    Game.inGameMenu = false;
                    return;
                }
                break;
            case 36:
                setCommandList(Game.exitMenu);
                Game.selectedItem = 2;
                return;
            case 37:
                setCommandList(Game.resetMenu);
                Game.selectedItem = 2;
                return;
            case 39:
                if (Game.challengeMode) {
                    Game.unlockedChapter = Game.challengeChapter;
                    Game.currentChapter = Game.challengeChapter;
                } else {
                    Game.currentChapter = Game.unlockedChapter;
                }
                if (Game.gameMode == 7) {
                    Game.totalScore += Game.levelScore;
                    if (Game.levelScore > Game.bestScore) {
                        Game.bestScore = Game.levelScore;
                    }
                    GameLogic.resetKeys(true);
                }
                Game.saveRequested = true;
                if (Board.isLastLevel() && Game.gameStarted == 0) {
                    GameLogic.endSession();
                    clearStack();
                    return;
                }
                break;
            case 40:
            case 64:
                if (Game.currentMenu == Game.soundMenu) {
                    GameLogic.resetKeys(true);
                }
                Resources.setInputMode(2);
                popScreen();
                Game.redrawScreen = -1;
                Game.redrawBuffer = -1;
                for (int j2 = 0; j2 < 64; j2++) {
                    Game.cellStates[j2] = 2;
                }
                if (Game.currentMenu == Game.mainMenu) {
                    Game.stateStep = -1;
                }
                if (Game.gamePhase == 7) {
                    for (int n = 2; n < Game.tickCount + 1; n++) {
                        int cell = n - 2;
                        if (cell >= 0) {
                            int col = cell % Game.boardWidth;
                            int row = cell / Game.boardWidth;
                            int first = col + row * 8;
                            int mirror = Game.boardWidth - col - 1 + (Game.boardHeight - row - 1) * 8;
                            if (mirror < first) {
                                return;
                            }
                            Game.cellPieces[first] = -1;
                            Game.cellPieces[mirror] = -1;
                        }
                    }
                }
                if (Game.inGameMenu) {
                    Game.inGameMenu = false;
                    return;
                }
                break;
            case 42:
                GameLogic.clearLevel();
                GameLogic.resetKeys(true);
                Game.hasSave = false;
                setCommandList(Game.gameOverMenu);
                return;
            case 43:
                popScreen();
                Game.redrawScreen = -1;
                Resources.setInputMode(0);
                return;
            case 45:
                Game.resumeAvailable = false;
                GameLogic.resetPause();
                Game.hintShown = false;
                if (Game.challengeMode) {
                    Game.unlockedChapter = Game.challengeChapter;
                    Game.currentChapter = Game.challengeChapter;
                } else {
                    Game.currentChapter = Game.unlockedChapter;
                }
                clearStack();
                Board.releaseSprites();
                unloadImages();
                switchState(2);
                Game.gameMode = 0;
                Game.challengeMode = false;
                Game.timeAttack = false;
                setCommandList(Game.mainMenu);
                if (Board.isLastLevel() && Game.gameStarted == 0) {
                    GameLogic.endSession();
                    clearStack();
                    return;
                }
                break;
            case 46:
                if (Game.challengeMode && Game.currentMenu == Game.resultMenu) {
                    while (Game.stackTop >= 1) {
                        popScreen();
                    }
                    setCommandList(Game.resultMenu);
                    return;
                }
                if (Game.currentMenu == Game.storeMenu) {
                    Game.allChaptersDone = false;
                    GameLogic.resetKeys(true);
                    GameLogic.clearPopups();
                    while (Game.stackTop >= 1) {
                        popScreen();
                    }
                }
                // falls through
            case 55:
                if (Game.challengeMode && Game.currentMenu == Game.resultMenu) {
                    GameLogic.resetKeys(true);
                    while (Game.stackTop >= 1) {
                        popScreen();
                    }
                    setCommandList(Game.resultMenu);
                    return;
                }
                popScreen();
                Game.redrawScreen = -1;
                Resources.setInputMode(0);
                return;
            case 48:
                Game.continueMode = true;
                Game.loadProgress = 0;
                GameLogic.endSession();
                Game.loadChapterArt = true;
                Game.setLoadTarget(15);
                Game.redrawBuffer = -1;
                Game.redrawScreen = -1;
                if (Game.progressPoints <= 0) {
                    Game.progressPoints = 4;
                    Game.rewardFlags[0] = 1;
                }
                Game.unlockedChapter = (Game.progressPoints - 1) / 7;
                Game.currentChapter = Game.unlockedChapter;
                Game.chapterTheme = Game.chapterThemes[Game.currentChapter];
                Game.prepareChapter(0);
                switchState(21);
                Resources.stopSounds();
                return;
            case 49:
                popScreen();
                return;
            case 51:
                refreshBoard();
                if (Game.gameMode == 7) {
                    Game.totalScore += Game.levelScore;
                    if (Game.levelScore > Game.bestScore) {
                        Game.bestScore = Game.levelScore;
                    }
                }
                GameLogic.resetKeys(true);
                GameLogic.clearPopups();
                while (Game.stackTop >= 1) {
                    popScreen();
                }
                break;
            case 52:
                GameLogic.clearPopups();
                popScreen();
                return;
            case 54:
                GameLogic.resetPause();
                Game.hintShown = false;
                if (!Game.newGame && Game.challengeMode && !Game.inGameMenu) {
                    GameLogic.resetKeys(true);
                    Game.levelScore = 0;
                    Game.levelBonus = 0;
                    GameLogic.resetLevel();
                    switchState(4);
                    Game.redrawScreen = -1;
                    Game.redrawBuffer = -1;
                    GameLogic.restartLevel();
                    return;
                }
                GameLogic.restartLevel();
                popScreen();
                popScreen();
                if (Game.inGameMenu) {
                    Game.inGameMenu = false;
                    return;
                }
                break;
            case 57:
                Game.timeAttack = false;
                Game.moveCounter = 0;
                GameLogic.resetKeys(true);
                popScreen();
                Game.levelScore = 0;
                Game.levelBonus = 0;
                GameLogic.resetLevel();
                switchState(4);
                Game.redrawScreen = -1;
                Game.redrawBuffer = -1;
                GameLogic.restartLevel();
                if (Game.gameMode == 0) {
                    Board.showTip(2);
                    return;
                }
                break;
            case 58:
                Game.resumeAvailable = false;
                Game.menuBackgroundDirty = true;
                refreshBoard();
                if (Game.currentMenu == Game.chapterEndMenu && !Game.challengeMode) {
                    Game.redrawBuffer = -1;
                    clearStack();
                    switchState(2);
                    setCommandList(Game.mainMenu);
                    if (Game.currentMenu == Game.storeMenu) {
                        Game.mainPalette.setColor(16759296);
                        Game.mainFont.setPalette(0);
                        Game.allChaptersDone = false;
                        if (Store.isAvailable()) {
                            unloadImages();
                            GameLogic.clearPopups();
                            while (Game.stackTop >= 1) {
                                popScreen();
                            }
                            if (Game.chapterSprites != null) {
                                Game.chapterSprites[2] = null;
                            }
                            switchState(10);
                            Resources.stopSounds();
                            Game.storeVisited = true;
                            GameLogic.resetKeys(true);
                            Store.open(Resources.getText(390), 0);
                            return;
                        }
                        break;
                    }
                    if (Game.gameMode == 7) {
                        Game.menuBackgroundDirty = false;
                        Game.timeAttack = true;
                        switchState(4);
                        GameLogic.startTimeAttack();
                        GameLogic.resetKeys(true);
                        System.out.println("");
                        return;
                    }
                    if (Game.currentMenu == Game.quitMenu) {
                        for (int k = 0; k < 2; k++) {
                            while (!Game.transitionAnims[k].isFinished()) {
                                Game.transitionAnims[k].update();
                            }
                        }
                    }
                    GameLogic.resetKeys(true);
                    GameLogic.clearPopups();
                    while (Game.stackTop >= 1) {
                        popScreen();
                    }
                    break;
                }
                Game.loadChapterArt = true;
                clearStack();
                Game.setLoadTarget(2);
                Game.redrawBuffer = -1;
                Game.redrawScreen = -1;
                switchState(23);
                Game.loadProgress = 0;
                Game.currentMenu = Game.mainMenu;
                return;
            case 60:
                Game.soundOn = true;
                switchState(2);
                Resources.stopSounds();
                Game.playSound(3, 3, 3);
                setCommandList(Game.soundPromptMenu);
                return;
            case 61:
                Game.soundOn = false;
                switchState(2);
                setCommandList(Game.soundPromptMenu);
                return;
            case 65:
                if (Game.selectableCount > 0) {
                    handleCommand(Game.currentMenu[Game.selectedItem] & 0xffff);
                    Game.selectDelay = 5;
                    return;
                }
                break;
            case 72:
            case 73:
            case 74:
            case 75: {
                unloadImages();
                pushScreen();
                if (Game.chapterSprites != null) {
                    Game.chapterSprites[2] = null;
                }
                switchState(10);
                Resources.stopSounds();
                if (command == 72) {
                    Game.storeVisited = true;
                }
                GameLogic.resetKeys(true);
                String value = Resources.getText(384);
                if (Integer.parseInt(value) >= 0) {
                    String target = Resources.getText(390);
                    if (command == 72) {
                        Store.open(target, 0);
                        Game.musicDeferred = true;
                        break;
                    }
                    if (command == 75) {
                        Store.openCatalog();
                        Game.suppressMusic = true;
                    }
                    return;
                }
                break;
            }
            case 395:
                Game.loadChapterArt = true;
                pushScreen();
                Game.redrawBuffer = -1;
                Game.redrawScreen = -1;
                switchState(23);
                Game.loadProgress = 0;
                return;
            case 403:
                setCommandList(Game.settingsMenu);
                return;
            case 405:
                Game.layoutOption = (Game.layoutOption + 1) % 2;
                Game.stateStep = 0;
                return;
            case 413:
                if (Game.currentLevel != 6 && Game.currentLevel != 13 && Game.currentLevel != 20 && Game.currentLevel != 27 && Game.currentLevel != 34 && Game.currentLevel != 41 && Game.currentLevel != 48
                        && Game.currentLevel != 55) {
                    if (!Game.inGameMenu && Game.currentMenu == Game.resultMenu && !Game.levelWon || Board.isLastLevel()) {
                        Game.currentLevel++;
                        Board.loadNextLevel();
                    }
                    break;
                }
                Game.loadChapterArt = true;
                Game.setLoadTarget(2);
                Game.redrawBuffer = -1;
                Game.redrawScreen = -1;
                switchState(23);
                Game.loadProgress = 0;
                return;
            default:
                break;
        }
    }

    private static void drawLabel(int y, int textId) {
        Game.mainFont.drawString(Game.bufferGraphics, Resources.getText(textId), 10, y, 20);
    }

    private static int drawPair(int y, int textId, String value) {
        int k = 1;
        String s2 = Resources.getText(textId);
        String s3 = value;
        Game.mainFont.measure(s2);
        int n = Sprite.textWidth;
        Game.mainFont.measure(s3);
        int n2 = Sprite.textWidth;
        int spacing = Game.mainFont.lineSpacing;
        Game.mainFont.lineSpacing = 5;
        if (n + n2 >= 108) {
            if (n >= 81) {
                short[] sz = Game.mainFont.wrapText(s2, 81);
                Game.mainFont.lineSpacing = 3;
                Game.mainFont.drawWrapped(Game.bufferGraphics, s2, sz, 10, y - 9, 0, -1, 20);
                Game.mainFont.drawString(Game.bufferGraphics, s3, 118, y, 24);
            } else {
                Game.mainFont.drawString(Game.bufferGraphics, s2, 10, y, 20);
                Game.mainFont.drawString(Game.bufferGraphics, s3, 118, y + 9, 24);
            }
            k++;
        } else {
            Game.mainFont.drawString(Game.bufferGraphics, s2, 10, y, 20);
            Game.mainFont.drawString(Game.bufferGraphics, s3, 118, y, 24);
        }
        Game.mainFont.lineSpacing = spacing;
        return k;
    }

    private static void drawDetailPage(Graphics g) {
        switch (Game.pageTextId) {
            case 226:
            case 227:
            case 236:
            case 238:
            case 240:
            case 253:
            case 396:
            case 398:
            case 400:
            case 402:
                String text = Resources.getText(Game.helpPages[(Game.pageIndex * 2) + 1]);
                Game.drawDialog(Game.bufferGraphics, 80, 136, Game.mainFont, Resources.getText(33), Game.mainFont, "", 116, 1, null, -1, false, 81, Game.pageIndex + 1, Game.pageCount);
                Game.mainPalette.setColor(15267984);
                Game.mainFont.setPalette(1);
                Game.mainFont.drawString(Game.bufferGraphics, Resources.getText(Game.pageTextId), 64, 20, 3);
                Game.mainPalette.setColor(15267984);
                Game.mainFont.setPalette(0);
                Game.mainFont.wrapText(text, 116);
                Game.mainPalette.setColor(16777215);
                Game.mainFont.drawWrapped(Game.bufferGraphics, text, Sprite.wrapInfo, 64, 83, 0, -1, 3);
                return;
            case 228:
                drawInfoPage(g, true);
                return;
            case 244:
                drawItemDetail(245, 4, Game.bufferGraphics);
                return;
            case 248:
                drawItemDetail(252, 2, Game.bufferGraphics);
                return;
            default:
                return;
        }
    }

    public static void updateGameTick() {
        Game.tickCount++;
        if (Game.hintAnimation != null) {
            Game.hintAnimation.step();
        }
        if (Game.tickCount == 1) {
            Resources.playMusic(12);
            GameLogic.resetKeys(true);
        }
        if (Game.tickCount >= 10 && (Game.keysPressed & 16416) != 0) {
            Resources.stopSounds();
            if (Resources.pendingUnlocks() > 0) {
                if (Game.saveDirty) {
                    Resources.saveProgress();
                }
                Game.unlockedItem = Resources.nextUnlock();
                for (int n = 8; n < Game.chapterUnlocks.length; n++) {
                    if (Game.chapterUnlocks[n] == 0) {
                        Game.chapterUnlocks[n] = (byte) Game.unlockedItem;
                        break;
                    }
                }
                Game.tickCount = 0;
                Game.redrawScreen = -1;
                Game.redrawBuffer = -1;
            } else {
                Game.gameOverShown = true;
                Game.saveDirty = true;
                if (Game.saveDirty) {
                    Resources.saveProgress();
                }
                Game.unlockedItem = 0;
                if (Resources.hasNextLevel()) {
                    Resources.startNextLevel();
                } else {
                    if (Game.challengeMode) {
                        switchState(2);
                        setCommandList(Game.resultMenu);
                        return;
                    }
                    if (Game.levelCleared[Game.levelCleared.length - 1] == 1) {
                        Resources.stopSounds();
                        Game.allChaptersDone = false;
                        Game.allChaptersDone = false;
                        GameLogic.resetKeys(true);
                        GameLogic.clearPopups();
                        enterScreen(3, 0, 7);
                        if (Game.soundOn) {
                            Game.playSound(3, 3, 3);
                        }
                        return;
                    }
                    GameLogic.showResults();
                }
            }
        }
        if (Game.unlockNotified == 0 && Resources.pendingUnlocks() > 0) {
            Game.gameOverShown = true;
            Game.saveDirty = true;
            if (Game.saveDirty) {
                Resources.saveProgress();
            }
            Game.unlockedItem = Resources.nextUnlock();
            for (int n = 8; n < Game.chapterUnlocks.length; n++) {
                if (Game.chapterUnlocks[n] == 0) {
                    Game.chapterUnlocks[n] = (byte) Game.unlockedItem;
                    break;
                }
            }
            Game.tickCount = 0;
            Game.redrawScreen = -1;
            Game.redrawBuffer = -1;
            Game.unlockNotified++;
        } else if (Resources.pendingUnlocks() == 0) {
            Game.unlockNotified = 0;
        }
        Game.redrawScreen = -1;
        if (Game.showingReward && Game.promoFlag == 0) {
            Game.showingReward = false;
        }
    }

    private static void updateState() {
        if (Game.musicPending) {
            if (Game.musicDelay > 10) {
                Game.playSound(3, 3, 3);
                Game.musicPending = false;
                Game.musicDelay = 0;
            }
            Game.musicDelay++;
            Game.musicDeferred = false;
        }
        if (Game.levelCleared[Game.levelCleared.length - 1] == 1) {
            Game.returnToMainMenu = false;
            GameLogic.endSession();
        }
        Game.skipRequested = false;
        Game.timeAttack = false;
        Game.chapterRevisited = false;
        Game.continueMode = false;
        updateInput();
    }

    public static void drawProgressBar(Graphics g, int y, int value, int max) {
        if (value < 0) {
            return;
        }
        g.setColor(0);
        g.fillRect(12, y - 1, 105, 6);
        g.setColor(16750615);
        g.drawRect(11, y - 2, 106, 7);
        int fill = 102 * value / max;
        if (fill > 102) {
            fill = 102;
        }
        for (int row = 0; row < 4; row++) {
            g.setColor(Game.progressColors[row]);
            g.drawLine(13, y + row, 13 + fill, y + row);
        }
    }

    private static void handleCommand(int command) {
        if (command != 65 && command != 26 && command != 60 && command != 61) {
            Game.playSound(14, 1, 4);
            if (command != 28) {
                Resources.playMusic(28);
            }
        }
    }

    private static void drawInfoPage(Graphics g, boolean full) {
        String title = "";
        int textId = Game.helpPages[(Game.pageIndex * 2) + 1];
        int iconId = 24;
        String body = "";
        switch (textId) {
            case 205:
                title = Resources.getText(Game.pageTextId);
                body = "" + Resources.getText(textId) + Resources.getIconMarkup() + '\u0001' + '\u00ff' + "\n" + Resources.getText(207);
                iconId = 0x18 | 0x80000;
                break;
            case 210:
                title = Resources.getText(Game.pageTextId);
                body = "" + Resources.getText(textId) + Resources.getIconMarkup() + '\u0001' + '\u00ff' + "\n" + Resources.getText(211);
                iconId = -2;
                break;
            case 212:
                title = Resources.getText(Game.pageTextId);
                body = "" + Resources.getText(textId) + Resources.getIconMarkup() + '\u0001' + '\u00ff' + "\n" + Resources.getText(213) + "\n" + Resources.getText(214);
                iconId = 4120;
                break;
            case 215:
                title = Resources.getText(Game.pageTextId);
                body = "" + Resources.getText(textId) + Resources.getIconMarkup() + '\u0001' + '\u00ff' + "\n" + Resources.getText(216) + "\n" + Resources.getText(217);
                iconId = 3864;
                break;
            case 218:
                title = Resources.getText(Game.pageTextId);
                body = "" + Resources.getText(textId) + Resources.getIconMarkup() + '\u0001' + '\u00ff' + "\n" + Resources.getText(219) + "\n" + Resources.getText(222);
                iconId = 16408;
                break;
            case 223:
                title = Resources.getText(Game.pageTextId);
                body = "" + Resources.getText(textId) + Resources.getIconMarkup() + '\u0001' + '\u00ff' + "\n" + Resources.getText(224) + "\n" + Resources.getText(225);
                iconId = 0x18 | 0x10000;
                break;
            case 242:
                title = Resources.getText(242);
                body = "" + Resources.getText(243);
                iconId = 29;
                break;
            case 253:
                title = Resources.getText(253);
                body = "" + Resources.getText(254);
                iconId = 0;
                break;
            default:
                break;
        }
        if (full) {
            Game.drawDialog(Game.bufferGraphics, 80, 136, Game.mainFont, Resources.getText(33), Game.mainFont, "", 116, 1, null, -1, false, 81, Game.pageIndex + 1, Game.pageCount);
            Game.mainPalette.setColor(15267984);
            Game.mainFont.setPalette(1);
            Game.mainFont.drawString(Game.bufferGraphics, title, 64, 20, 3);
            Game.mainPalette.setColor(16777215);
            Game.mainFont.setPalette(0);
            Game.mainFont.wrapText(body, 116);
            Game.mainPalette.setColor(16777215);
            Game.mainFont.drawWrapped(Game.bufferGraphics, body, Sprite.wrapInfo, 64, 98, 0, -1, 3);
            return;
        }
        if (iconId == -1) {
            return;
        }
        if (iconId == -2) {
            return;
        }
        if (iconId == 0) {
            Game.sprites[28].paintFrame(g, 66, 64, 38, 0, 0, 0);
            return;
        }
        Board.drawPiece(g, iconId, 64, 38, false);
        Board.drawPieceShadow(g, iconId, 64, 38);
    }

    private static void updateInput() {
        if (Game.selectDelay > 0) {
            Game.selectDelay--;
            if (Game.selectDelay == 0) {
                handleAction(Game.currentMenu[Game.selectedItem]);
            }
            return;
        }
        if (Game.unlockKeyPressed && Game.currentMenu == Game.chapterMenu) {
            Game.chapterMask = 255;
            Game.redrawBuffer = -1;
            Game.redrawScreen = -1;
            setScreen(Game.chapterMenu, 1);
            Game.unlockKeyCount = 0;
            return;
        }
        if (Game.selectableCount > 0) {
            int previous = Game.selectedItem;
            if ((Game.keysPressed & 1028) != 0) {
                Game.playSound(2, 1, 4);
                do {
                    if (Game.currentMenu == Game.quitMenu && Game.currentMenu == Game.exitMenu) {
                        if (Game.currentLevel == 55 && Game.challengeMode && Game.currentMenu != Game.bonusMenu) {
                            Game.selectedItem -= 2;
                        } else if (Board.isLastLevel() || Game.inGameMenu || Game.currentMenu != Game.resultMenu || !Game.levelWon) {
                            Game.selectedItem--;
                        } else {
                            Game.selectedItem -= 2;
                        }
                    } else {
                        Game.selectedItem--;
                    }
                    if (Game.selectedItem <= 0) {
                        Game.selectedItem = Game.currentMenu.length - 3;
                    }
                } while ((Game.currentMenu[Game.selectedItem] & 720896) != 0);
                Game.scrollDirection = 2;
                Game.scrollTimer = 0;
                updateScroll();
            } else if ((Game.keysPressed & 2304) != 0) {
                Game.playSound(2, 1, 4);
                do {
                    if (Game.currentMenu == Game.quitMenu && Game.currentMenu == Game.exitMenu) {
                        if (Game.currentLevel == 55 && Game.challengeMode && Game.currentMenu != Game.bonusMenu) {
                            Game.selectedItem += 2;
                        } else if (Board.isLastLevel() || Game.inGameMenu || Game.currentMenu != Game.resultMenu || !Game.levelWon) {
                            Game.selectedItem++;
                        } else {
                            Game.selectedItem += 2;
                        }
                    } else {
                        Game.selectedItem++;
                    }
                    if (Game.selectedItem > Game.currentMenu.length - 3) {
                        Game.selectedItem = 1;
                    }
                } while ((Game.currentMenu[Game.selectedItem] & 720896) != 0);
                Game.scrollDirection = 3;
                Game.scrollTimer = 0;
                updateScroll();
            }
            if (previous != Game.selectedItem) {
                Board.resetHighlight();
            }
        }
        if (Game.currentMenu == Game.gameOverMenu) {
            if ((Game.keysPressed & 16416) != 0) {
                popScreen();
                popScreen();
                Game.redrawScreen = -1;
                Resources.setInputMode(0);
            }
        } else if (Game.currentMenu == Game.soundPromptMenu) {
            if ((Game.keysPressed & 16416) != 0) {
                Resources.playMusic(2);
                setCommandList(Game.mainMenu);
            }
        } else if (Game.currentMenu != Game.storeMenu) {
            if ((Game.keysPressed & 32768) != 0) {
                if (Game.leftSoftAction != 71) {
                    handleAction(Game.leftSoftAction);
                }
            } else if ((Game.keysPressed & 65536) != 0) {
                if (Game.rightSoftAction != 71) {
                    handleAction(Game.rightSoftAction);
                }
            } else if ((Game.keysPressed & 16416) != 0 && (Game.currentMenu[Game.selectedItem] & 65536) == 0 && Game.selectableCount > 0) {
                handleCommand(Game.currentMenu[Game.selectedItem] & 0xffff);
                Game.selectDelay = 5;
            }
        } else if (Game.keysPressed != 0) {
            handleAction(Game.currentMenu[Game.selectedItem]);
        }
    }

    public static int getState() {
        return Game.state;
    }

    public static void clearStack() {
        Game.stackTop = -1;
        Game.stateStep = 0;
    }

    public static void advanceIntro() {
        switch (Game.loadStep) {
            case 0:
                Board.releaseSprites();
                Resources.openPack("", true);
                if (Game.iconSprite == null) {
                    Game.iconSprite = new Sprite();
                    Game.iconSprite.load(Resources.readData(0, false), 0);
                    for (int i = 0; i < Game.iconSprite.moduleCount; i++) {
                        Game.iconSprite.buildCache(i, 0, -1, -1);
                    }
                    Game.iconSprite.releaseData();
                }
                Resources.closePack();
                break;
            case 1:
                Resources.openPack("", true);
                Game.loadIndex = 17;
                break;
            case 2:
                if (Game.loadIndex < 41) {
                    if (Game.sprites[Game.loadIndex] == null) {
                        Game.sprites[Game.loadIndex] = new Sprite();
                        Game.sprites[Game.loadIndex].load(Resources.readData(Game.loadIndex - 17, false), 0);
                        if (Game.cacheSprite[Game.loadIndex]) {
                            for (int i2 = 0; i2 < Game.sprites[Game.loadIndex].moduleCount; i2++) {
                                Game.sprites[Game.loadIndex].buildCache(i2, 0, -1, -1);
                            }
                            Game.sprites[Game.loadIndex].releaseData();
                        }
                    }
                    Game.loadIndex++;
                    Game.loadStep--;
                }
                break;
            case 3:
                if (Game.sprites[30] != null) {
                    int palette = Game.sprites[1].palette;
                    Game.sprites[30].releaseCache(Game.sprites[30].palette);
                    Game.sprites[30].buildCache(palette, 0, -1, -1);
                    Game.sprites[30].setPalette(palette);
                }
                Resources.closePack();
                break;
            case 4:
                if (Game.returnAfterLoad) {
                    Game.redrawBuffer = -1;
                    Game.redrawScreen = -1;
                    popScreen();
                    GameLogic.clearPopups();
                    Game.sprites[13].setPalette(0);
                    Game.returnAfterLoad = false;
                }
                if (Game.resumeAfterLoad) {
                    Board.beginLevel();
                    Game.resumeAfterLoad = false;
                }
                Game.redrawBuffer = -1;
                Game.redrawScreen = -1;
                break;
            default:
                break;
        }
        Game.loadStep++;
        Game.loadProgress++;
    }

    private static void drawMessageBox(String s) {
        int textWidth = 102;
        boolean unlocked = Resources.isUnlocked(Game.galleryLevels[Game.pageIndex]);
        if (!unlocked) {
            String text = s;
            byte level = Game.galleryLevels[Game.pageIndex];
            if (level < 7) {
                text = Resources.getText(181 + (level / 7 + 1)) + "\n" + Resources.getText(421);
            } else if (level < 14) {
                text = Resources.getText(181 + (level / 7 + 2)) + "\n" + Resources.getText(421);
            } else if (level < 21) {
                text = Resources.getText(181 + (level / 7 + 3)) + "\n" + Resources.getText(421);
            } else if (level < 28) {
                text = Resources.getText(181 + (level / 7 + 4)) + "\n" + Resources.getText(421);
            } else if (level < 35) {
                text = Resources.getText(181 + (level / 7 + 5)) + "\n" + Resources.getText(421);
            } else if (level < 42) {
                text = Resources.getText(181 + (level / 7 + 6)) + "\n" + Resources.getText(421);
            } else if (level < 49) {
                text = Resources.getText(181 + (level / 7 + 7)) + "\n" + Resources.getText(421);
            } else if (level < 56) {
                text = Resources.getText(181 + (level / 7 + 8)) + "\n" + Resources.getText(421);
            }
            Game.drawDialog(Game.bufferGraphics, 80, 126, Game.mainFont, Resources.getText(Game.pageTextId), Game.mainFont, "\n\n\n\n\n\n\n\n", 118, 1, null, -1, false, 41, Game.pageIndex + 1, Game.pageCount);
            Game.mainFont.wrapText(text, 116);
            Game.mainFont.drawWrapped(Game.bufferGraphics, text, Sprite.wrapInfo, 64, 100, 0, -1, 3);
            Game.sprites[27].paintFrame(Game.bufferGraphics, 0, 64, 66, 0, 0, 0);
            return;
        }
        GameLogic.clearPopups();
        Game.redrawScreen = -1;
        System.gc();
        String text = s;
        if (getState() == 12) {
            byte level = Game.galleryLevels[Game.pageIndex];
            if (level < 7) {
                text = Resources.getText(181 + (level / 7 + 1));
            } else if (level < 14) {
                text = Resources.getText(181 + (level / 7 + 2));
            } else if (level < 21) {
                text = Resources.getText(181 + (level / 7 + 3));
            } else if (level < 28) {
                text = Resources.getText(181 + (level / 7 + 4));
            } else if (level < 35) {
                text = Resources.getText(181 + (level / 7 + 5));
            } else if (level < 42) {
                text = Resources.getText(181 + (level / 7 + 6));
            } else if (level < 49) {
                text = Resources.getText(181 + (level / 7 + 7));
            } else if (level < 56) {
                text = Resources.getText(181 + (level / 7 + 8));
            }
            text = text + " " + Resources.getText(82) + " " + (level % 7);
            textWidth = 118;
        } else {
            Game.pageIndex = -2;
            Game.pageCount = -1;
        }
        Game.drawDialog(Game.bufferGraphics, 80, 126, Game.mainFont, getState() == 12 ? Resources.getText(Game.pageTextId) : Resources.getText(12), Game.mainFont, "\n\n\n\n\n\n\n\n", textWidth, 1, null, -1, false, 41, Game.pageIndex + 1, Game.pageCount);
        Game.mainFont.wrapText(text, 116);
        Game.mainFont.drawWrapped(Game.bufferGraphics, text, Sprite.wrapInfo, 64, 100, 0, -1, 3);
        Game.sprites[27].paintFrame(Game.bufferGraphics, Game.pageIndex + 1, 64, 66, 0, 0, 0);
        System.gc();
        Resources.setInputMode(2);
    }

    private static void drawWrappedText(Graphics g, int centerY, int width, int indent, Sprite font, String title, String body, int icon, int spacing) {
        if (spacing != -1) {
            font.lineSpacing = spacing;
        }
        if (icon != -1) {
            width -= 39;
        }
        font.measure(body);
        short[] rowInfo = font.wrapText(body, width);
        int height = rowInfo[0] * Sprite.lineHeight + (rowInfo[0] - 1) * font.lineSpacing + 12;
        if (Game.gameMode == 8) {
            if (Game.bonusLevel) {
                height -= rowInfo[0] / 2 * Sprite.lineHeight;
                height -= 282;
            } else if (Game.finalLevel) {
                height -= rowInfo[0] / 2 * Sprite.lineHeight;
                height -= 33;
            } else {
                height -= 13;
            }
        } else if (Game.gameMode == 7 || Game.gameMode == 4) {
            height -= 13;
        }
        drawLabeledText(g, centerY - (height >> 1), height, font, title);
        int textX = 64;
        if (icon != -1) {
            textX = 83;
        }
        short[] rowInfo2 = font.wrapText(body, width);
        Game.mainPalette.setColor(16777215);
        font.setPalette(0);
        font.drawWrapped(g, body, rowInfo2, textX, Game.dialogY + 6 + 3, 0, -1, 17);
        if (icon != -1) {
            Board.drawPiece(g, icon, (textX - (width >> 1)) >> 1, Game.dialogY + (Game.dialogHeight >> 1), false);
        }
    }

    private static void updateScroll() {
        int half = Game.maxVisible / 2;
        if (Game.visibleCount > Game.maxVisible) {
            int shown = 1;
            int n;
            for (n = Game.selectedItem - 1; n > 0 && shown - 1 < half; n--) {
                if ((Game.currentMenu[n] & 0x20000) == 0) {
                    shown++;
                }
            }
            int first = n + 1;
            for (int k = Game.selectedItem + 1; k <= Game.currentMenu.length - 3 && shown < Game.maxVisible; k++) {
                if ((Game.currentMenu[k] & 0x20000) == 0) {
                    shown++;
                }
            }
            for (; shown < Game.maxVisible && first > 1; first--) {
                if ((Game.currentMenu[first - 1] & 0x20000) == 0) {
                    shown++;
                }
            }
            if (first != Game.firstVisible) {
                Game.firstVisible = first;
                Game.redrawBuffer = 1;
            }
            return;
        }
        Game.firstVisible = 1;
    }

    public static void unloadImages() {
        Game.loadIndex = 17;
        for (int n = Game.loadIndex; n < 41; n++) {
            if (Game.sprites[n] != null) {
                Game.sprites[n].unload();
                Game.sprites[n] = null;
            }
        }
        System.gc();
    }

    private static void drawSlotInfo(String s) {
        if ((Game.unlockedBonuses & 1 << Game.pageIndex) == 0 && Game.lockedPreview) {
            String text = Resources.getText(162 + Game.pageIndex);
            int top = Game.drawDialog(Game.bufferGraphics, 80, 126, Game.mainFont, Resources.getText(Game.pageTextId), Game.mainFont, "\n\n\n\n\n\n\n\n", 118, 1, null, -1, false, 41,
                    Game.pageIndex + 1, Game.pageCount);
            Game.mainFont.wrapText(text, 116);
            Game.mainFont.drawWrapped(Game.bufferGraphics, text, Sprite.wrapInfo, 64, 108, 0, -1, 3);
            if (Resources.hasBonusArt(Game.pageIndex + 1) && Game.pageIndex > 7) {
                Game.sprites[29].paintFrame(Game.bufferGraphics, Game.pageIndex - 8, 65, 63, 0, 0, 0);
                int[] rect = new int[4];
                Game.sprites[29].getFrameRect(rect, 0, 0, 0, 0, 0, 0);
                int height = rect[3] - rect[1] >> 8;
                Animation sparkle = new Animation(0, 25, Game.sprites[13], 2, 64, top - (height >> 1), 8960);
                GameLogic.addPopup(sparkle);
                GameLogic.showPopup(sparkle);
            } else {
                Game.sprites[16].paintFrame(Game.bufferGraphics, 0, 64, 51, 0, 0, 0);
            }
            System.gc();
            return;
        }
        GameLogic.clearPopups();
        Game.redrawScreen = -1;
        System.gc();
        Sprite art = new Sprite();
        if (Game.pageIndex <= 7) {
            Resources.openPack("" + Game.pageIndex, false);
            art.load(Resources.readData(0, false), 0);
            Resources.closePack();
        }
        int textWidth;
        if (getState() == 12) {
            s = Resources.getText(162 + Game.pageIndex);
            textWidth = 118;
        } else {
            textWidth = 102;
            Game.pageIndex = -2;
            Game.pageCount = -1;
        }
        int top = Game.drawDialog(Game.bufferGraphics, 80, 126, Game.mainFont, getState() == 12 ? Resources.getText(Game.pageTextId) : Resources.getText(12), Game.mainFont, "\n\n\n\n\n\n", textWidth, 1, null,
                -1, false, 41, Game.pageIndex + 1, Game.pageCount);
        Game.mainFont.wrapText(s, 116);
        Game.mainFont.drawWrapped(Game.bufferGraphics, s, Sprite.wrapInfo, 64, 108, 0, -1, 3);
        if (Game.pageIndex <= 7) {
            art.paintFrame(Game.bufferGraphics, 0, 64, 51, 0, 0, 0);
        } else {
            Game.sprites[16].paintFrame(Game.bufferGraphics, 0, 64, 51, 0, 0, 0);
        }
        if (Game.pageIndex <= 7) {
            int[] rect = new int[4];
            if (Game.pageIndex <= 7) {
                art.getFrameRect(rect, 0, 0, 0, 0, 0, 0);
            } else {
                Game.sprites[16].getFrameRect(rect, 0, 0, 0, 0, 0, 0);
            }
            int height = rect[3] - rect[1] >> 8;
            Animation sparkle = new Animation(0, 25, Game.sprites[13], 2, 64, top - (height >> 1), 8960);
            GameLogic.addPopup(sparkle);
            GameLogic.showPopup(sparkle);
        }
        if (Resources.hasBonusArt(Game.pageIndex + 1) && Game.pageIndex > 7) {
            Game.sprites[29].paintFrame(Game.bufferGraphics, Game.pageIndex - 8, 65, 63, 0, 0, 0);
            int[] rect = new int[4];
            Game.sprites[29].getFrameRect(rect, 0, 0, 0, 0, 0, 0);
            int height = rect[3] - rect[1] >> 8;
            Animation sparkle = new Animation(0, 25, Game.sprites[13], 2, 64, top - (height >> 1), 8960);
            GameLogic.addPopup(sparkle);
            GameLogic.showPopup(sparkle);
        }
        System.gc();
        Resources.setInputMode(2);
    }

    public static boolean recordLevelResult() {
        Game.newChapter = -1;
        Game.rewardIndex = -1;
        Game.newItem = -1;
        Game.pendingChapterReward = -1;
        Game.pendingChapterReward = -1;
        if (Game.gameResult == 0) {
            if (Game.combo > Game.bestCombos[Game.currentLevel]) {
                Game.bestCombos[Game.currentLevel] = Game.combo;
            }
            if (Game.levelCompleted && Game.levelCleared[Game.currentLevel] == 0) {
                Game.levelCleared[Game.currentLevel] = 1;
                Game.levelScores[Game.currentLevel] = Game.levelScore;
                Game.levelMoves[Game.currentLevel] = Game.moveCount;
                Game.levelTimes[Game.currentLevel] = Game.elapsedTime;
                int cleared = 0;
                for (int n = Game.chapterStart; n < Game.chapterEnd; n++) {
                    if (Game.levelCleared[n] == 1) {
                        cleared++;
                    }
                }
                if (cleared % 7 == 0) {
                    Game.progressPoints += 8;
                    if (Game.chapterUnlocks[Game.currentChapter] == 0) {
                        Game.chapterUnlocks[Game.currentChapter] = 1;
                    } else {
                        Game.chapterRevisited = true;
                    }
                    Game.rewardIndex = Game.progressPoints / 4 - 1;
                    if (Game.rewardFlags[Game.rewardIndex] == 0) {
                        Game.rewardFlags[Game.rewardIndex] = 1;
                    }
                }
                if (cleared == 7) {
                    if (Game.unlockedChapter < 7) {
                        Game.newChapter = (Game.progressPoints - 1) / 7;
                    } else {
                        Game.pendingChapterReward = 7;
                        Game.allChaptersDone = true;
                    }
                    switch (Game.rewardIndex) {
                        case 2:
                            Game.pendingChapterReward = 0;
                            break;
                        case 4:
                            Game.pendingChapterReward = 1;
                            break;
                        case 6:
                            Game.pendingChapterReward = 2;
                            break;
                        case 8:
                            Game.pendingChapterReward = 3;
                            break;
                        case 10:
                            Game.pendingChapterReward = 4;
                            break;
                        case 12:
                            Game.pendingChapterReward = 5;
                            break;
                        case 14:
                            Game.pendingChapterReward = 6;
                            break;
                        default:
                            break;
                    }
                }
            } else if (Game.levelCompleted && Game.levelCleared[Game.currentLevel] == 1 && Game.currentLevel == Game.chapterEnd - 1 && Game.currentLevel != 55) {
                Game.unlockedChapter = Game.currentChapter + 1;
                if (Game.unlockedChapter >= 8) {
                    Game.unlockedChapter = 7;
                }
            }
        }
        if (Game.progressPoints > 56) {
            Game.progressPoints = 56;
        }
        if (Game.pendingChapterReward != -1) {
            Game.unlockedBonuses |= 1 << Game.pendingChapterReward;
        }
        return false;
    }

    public static void pushScreen() {
        Game.stackTop++;
        Game.stateStack[Game.stackTop] = Game.state;
        Game.menuStack[Game.stackTop] = Game.currentMenu;
        Game.selectionStack[Game.stackTop] = Game.selectedItem;
        Game.selectedItem = 1;
        Game.stateStep = 0;
    }

    public static void drawValueRow(int indent, int y, int textId, String value) {
        Game.mainFont.drawString(Game.bufferGraphics, Resources.getText(textId), 10 + indent, y, 20);
        Game.mainFont.drawString(Game.bufferGraphics, value, 118, y, 24);
    }

    private static void initResources() {
        Resources.loadStrings();
        Resources.closePack();
    }

    public static boolean isTutorialCell(int cell) {
        if (Game.currentLevel == 0) {
            int col = cell % 8;
            int row = cell / 8;
            if (col == Game.tutorialCells[Game.tutorialIndex][0] && row == Game.tutorialCells[Game.tutorialIndex][1]) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static void advanceBoot() {
        if (Game.stateStep > 5) {
            Game.loadProgress++;
        }
        switch (Game.stateStep) {
            case 0:
                Resources.initSystem();
                Game.splashSprites = new Sprite[2];
                Game.splashAnims = new Animation[2];
                Resources.openPack("", true);
                return;
            case 1:
                Game.splashSprites[0] = new Sprite();
                Game.splashSprites[0].load(Resources.readData(0, false), 0);
                Game.splashSprites[0].buildCache(0, 0, -1, -1);
                Game.splashSprites[0].releaseData();
                return;
            case 2:
                Game.splashAnims[0] = new Animation(Game.splashSprites[0], 64, 80, null);
                Game.splashAnims[0].setAnim(0);
                Resources.closePack();
                return;
            case 3:
                Game.bufferImage = Image.createImage(128, 160);
                Game.bufferGraphics = Game.bufferImage.getGraphics();
                Game.bufferGraphics.setClip(0, 0, 128, 160);
                Game.bufferGraphics.setColor(0);
                Game.bufferGraphics.fillRect(0, 0, 128, 160);
                Game.sprites = new Sprite[42];
                Resources.openPack("", true);
                Game.sprites[0] = new Sprite();
                Game.sprites[0].load(Resources.readData(0, false), 0);
                return;
            case 4:
                if (!Game.splashAnims[0].isFinished()) {
                    Game.stateStep--;
                    return;
                }
                break;
            case 5:
                Game.loadProgress = 0;
                GameLogic.resetKeys(false);
                Resources.openPack("", true);
                return;
            case 6: {
                Game.cursorSprite = new Sprite();
                byte[] data = Resources.readData(10, false);
                Game.cursorSprite.load(data, 0);
                for (int n = 0; n < Game.cursorSprite.moduleCount; n++) {
                    Game.cursorSprite.buildCache(n, 0, -1, -1);
                }
                return;
            }
            case 7:
                Game.titlePalette = new Palette();
                Game.titlePalette.load("");
                Game.titlePalette.setColor(16568320);
                Game.titleFont = new Sprite();
                Game.titleFont.attachPalette(Game.titlePalette);
                return;
            case 8:
                Game.mainPalette = new Palette();
                Game.mainPalette.load("");
                Game.mainPalette.setColor(16777215);
                Game.mainFont = new Sprite();
                Game.mainFont.attachPalette(Game.mainPalette);
                return;
            case 9:
                Game.menuFont = Game.mainFont;
                return;
            case 10:
                Game.highlightPalette = new Palette();
                Game.highlightPalette.load("");
                Game.highlightPalette.setColor(11913452);
                Game.highlightFont = new Sprite();
                Game.highlightFont.attachPalette(Game.highlightPalette);
                Game.accentPalette = new Palette();
                Game.accentPalette.load("");
                Game.accentPalette.setColor(14191666);
                Game.accentFont = new Sprite();
                Game.accentFont.attachPalette(Game.accentPalette);
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                return;
            case 14:
                return;
            case 15: {
                Game.levelData = Resources.readData(6, false);
                Game.tableData = Resources.readData(7, false);
                Game.levelCount = Game.tableData.length / 4;
                Game.levelTargets = new int[Game.levelCount];
                int index = 0;
                for (int offset = 0; offset < Game.tableData.length; offset += 4) {
                    Game.levelTargets[index++] = GameLogic.readInt(Game.tableData, offset);
                }
                Game.tableData = Resources.readData(8, false);
                Game.levelTimeLimits = new int[Game.levelCount];
                int index2 = 0;
                for (int offset = 0; offset < Game.tableData.length; offset += 4) {
                    Game.levelTimeLimits[index2++] = GameLogic.readInt(Game.tableData, offset);
                }
                Game.tableData = null;
                Resources.initLevels();
                Resources.closePack();
                return;
            }
            case 16:
                return;
            case 17:
                Resources.openPack("", true);
                Game.sprites[12] = new Sprite();
                Game.sprites[12].load(Resources.readData(12, false), 0);
                Game.sprites[12].buildCache(0, 0, -1, -1);
                Game.sprites[12].releaseData();
                return;
            case 18:
                Game.sprites[13] = new Sprite();
                Game.sprites[13].load(Resources.readData(13, false), 0);
                Game.sprites[13].buildCache(0, 0, -1, -1);
                Game.sprites[13].buildCache(1, 0, -1, -1);
                Game.sprites[13].releaseData();
                return;
            case 19:
                return;
            case 20:
                Game.sprites[1] = new Sprite();
                Game.sprites[1].load(Resources.readData(1, false), 0);
                return;
            case 21:
                Game.sprites[6] = new Sprite();
                Game.sprites[6].load(Resources.readData(6, false), 0);
                if (Game.cacheSprite[6]) {
                    Game.sprites[6].buildCache(0, 0, -1, -1);
                    Game.sprites[6].releaseData();
                }
                refreshBoard();
                Game.sprites[9] = new Sprite();
                Game.sprites[9].load(Resources.readData(9, false), 0);
                Game.sprites[9].buildCache(0, 1, 1, -1);
                Game.sprites[9].buildCache(0, 3, -1, -1);
                Resources.closePack();
                return;
            case 22:
                if (Game.splashAnims[0].isFinished()) {
                    Game.loadProgress = -1;
                    Resources.openPack("", true);
                    Resources.loadFontTables(0, Resources.readData(0, false), Resources.readData(1, false));
                    Resources.closePack();
                    setScreen(Game.titleMenu, 1);
                    Game.soundOn = false;
                    switchState(1);
                    Game.promoFlag = Integer.parseInt(Resources.getText(384));
                    for (int n = 0; n < 2; n++) {
                        if (n != 1) {
                            Game.splashSprites[0].unload();
                            Game.splashSprites[0] = null;
                        }
                    }
                    Game.splashSprites = null;
                    Game.splashAnims = null;
                    System.gc();
                }
                break;
            default:
                break;
        }
    }

    public static void drawTutorial(Graphics g) {
        if (Game.gamePhase == 0 || Game.gamePhase == 1) {
            drawHeader();
        }
        switch (Game.tutorialPhase) {
            case 1:
                if (Game.gamePhase == 0) {
                    String s = Resources.getText(410 + Game.tutorialIndex);
                    GameLogic.setMessageStyle(1);
                    GameLogic.setMessage(s);
                    GameLogic.setMessageTitle(Resources.getText(62));
                    GameLogic.showMessage();
                    GameLogic.setMessageMargin(5, 5);
                    Game.tutorialPhase = 2;
                    Game.cursorColumn = Game.tutorialCells[Game.tutorialIndex][0];
                    Game.cursorRow = Game.tutorialCells[Game.tutorialIndex][1];
                }
                break;
            case 2: {
                int cell = Game.tutorialCells[Game.tutorialIndex][1] * 8 + Game.tutorialCells[Game.tutorialIndex][0];
                int x = Game.cellX[cell] + 8 - 1;
                int y = Game.cellY[cell] + 8 + 21;
                int cursor = Game.cursorRow * 8 + Game.cursorColumn;
                if (Game.gamePhase == 0 && cursor != cell) {
                    Game.sprites[12].paintAnimFrame(g, 2, Game.frameCounter / 2 % 2, x, y, 0, 0, 0);
                }
                break;
            }
            default:
                break;
        }
        if ((Game.keysPressed & 0x8000) != 0 && (Game.gamePhase == 0 || Game.gamePhase == 1)) {
            resetTutorial();
            Game.mainFont.wrapText(Resources.getText(67), 112);
            Board.invalidateArea(82, 149, 45, 11);
            for (int n = 0; n < 8; n++) {
                int cell = 56 + n;
                int x = Game.cellX[cell] + 8 - 1;
                int y = Game.cellY[cell] + 8 + 21;
                int color = Game.cellColors[cell];
                Board.drawCellBackground(Game.bufferGraphics, cell, x - 8, y - 8);
                Board.drawPiece(Game.bufferGraphics, color, x, y, false);
            }
        }
    }

    public static void releaseBackground() {
        if (Game.sprites[0] != null) {
            Game.sprites[0].unload();
            Game.sprites[0] = null;
        }
    }

    private static void drawMenuItems() {
        switch (Game.pageIndex) {
            case 0:
                Board.drawStatRow(39, 90, formatTime(Game.totalPlayTime, true));
                Board.drawStatRow(46, 91, new String(Game.digitBuffer, 0, Resources.formatDigits(Game.statGames, 10, -1)));
                Board.drawStatRow(53, 92, new String(Game.digitBuffer, 0, Resources.formatDigits(Game.statWins, 10, -1)));
                Board.drawStatRow(60, 93, new String(Game.digitBuffer, 0, Resources.formatDigits(Game.statMoves, 10, -1)));
                Board.drawStatRow(67, 94, new String(Game.digitBuffer, 0, Resources.formatDigits(Game.statMatches, 10, -1)));
                Board.drawStatRow(74, 95, new String(Game.digitBuffer, 0, Resources.formatDigits(Game.statCombos, 10, -1)));
                Board.drawStatRow(81, 96, new String(Game.digitBuffer, 0, Resources.formatDigits(Game.statBonuses, 10, -1)));
                Board.drawStatRow(88, 97, new String(Game.digitBuffer, 0, Resources.formatDigits(Game.statHints, 10, -1)));
                Board.drawStatRow(95, 98, new String(Game.digitBuffer, 0, Resources.formatDigits(Game.statUndos, 10, -1)));
                Board.drawStatRow(102, 99, new String(Game.digitBuffer, 0, Resources.formatDigits(Game.statPerfects, 10, -1)));
                return;
            case 1:
                drawLabel(40, 100);
                drawValueRow(0, 47, 101, new String(Game.digitBuffer, 0, Resources.formatDigits(Game.statPieces, 10, -1)));
                for (int n = 0; n < 6; n++) {
                    int iconX = n % 2 * 128 / 2 + 30;
                    int valueX = (n % 2 + 1) * 128 / 2 - 10;
                    int y = 61 + (n >> 1) * 21;
                    Game.sprites[32 + n].paintFrame(Game.bufferGraphics, 0, iconX, y, 0, 0, 0);
                    Game.mainFont.drawString(Game.bufferGraphics, new String(Game.digitBuffer, 0, Resources.formatDigits(Game.pieceTotals[n], 10, -1)), valueX, y, 10);
                }
                drawPair(145, 102, new String(Game.digitBuffer, 0, Resources.formatDigits(Game.statSpecials, 10, -1)));
                return;
            case 2:
                drawLabel(39, 4);
                Board.drawStatRow(46, 109, Resources.formatScore(Game.recordScore));
                drawLabel(60, 3);
                Board.drawStatRow(67, 109, Resources.formatScore(Game.totalScore));
                break;
            default:
                break;
        }
    }

    public static void drawCommands(Graphics g, int rightKey, int leftKey) {
        if (!Game.backgroundDrawn) {
            return;
        }
        if (Game.lastLeftKey != leftKey || Game.lastRightKey != rightKey) {
            Game.lastLeftKey = leftKey;
            Game.lastRightKey = rightKey;
        }
        int before = Game.mainFont.palette;
        if (leftKey == 67 || leftKey == 66) {
            if (Game.unlockedChapter == 3) {
                Game.mainPalette.setColor(16254984);
            } else {
                Game.mainPalette.setColor(15267984);
            }
            Game.mainFont.setPalette(1);
            Game.mainFont.drawString(g, Resources.getText(leftKey), 4, 158, 36);
            Game.mainPalette.setColor(16777215);
            Game.mainFont.setPalette(before);
        }
        if (rightKey == 67 || rightKey == 66) {
            if (Game.unlockedChapter == 3) {
                Game.mainPalette.setColor(16254984);
            } else {
                Game.mainPalette.setColor(15267984);
            }
            Game.mainFont.setPalette(1);
            if (rightKey == 67) {
                Game.mainFont.drawString(g, Resources.getText(rightKey), 124, 158, 40);
            } else {
                Game.mainFont.drawString(g, Resources.getText(rightKey), 134, 158, 40);
            }
            Game.mainPalette.setColor(16777215);
            Game.mainFont.setPalette(before);
        }
        int frame = 0;
        if (rightKey != 71 && rightKey != 67 && rightKey != 66) {
            if (rightKey == 65) {
                frame = 4;
            } else if (rightKey == 64) {
                frame = 5;
            }
            Game.sprites[9].paintFrame(g, frame, 115, 158, 0, 0, 0);
        }
        if (leftKey != 71 && leftKey != 67 && leftKey != 66) {
            if (leftKey == 65) {
                frame = 4;
            } else if (leftKey == 64) {
                frame = 5;
            }
            Game.sprites[9].paintFrame(g, frame, 10, 158, 0, 0, 0);
        }
    }

    public static void enterScreen(int mode, int count, int textId) {
        for (int n = 0; n < 6; n++) {
            Game.pageOrder[n] = n;
        }
        GameLogic.clearPopups();
        pushScreen();
        Game.redrawScreen = -1;
        Game.redrawBuffer = -1;
        switchState(12);
        Game.pageIndex = 0;
        Game.pageCount = count;
        Game.pageMode = mode;
        Game.pageTextId = textId;
        if (mode == 3) {
            Game.pageCount = 1;
            // every empty text entry separates two credit pages
            for (int n = 0; n < 175; n++) {
                if (Resources.getText(438 + n).compareTo("") == 0) {
                    Game.pageCount++;
                }
            }
        }
    }

    public static void resetTutorial() {
        Resources.playMusic(2);
        Game.tutorialPhase = 0;
        Game.tutorialIndex = 0;
        Game.tutorialTimer = 0;
    }

    private static void drawBackdrop(Graphics g, int x, int y) {
        if (Game.sprites[0] == null) {
            Resources.openPack("", true);
            Game.sprites[0] = new Sprite();
            Game.sprites[0].load(Resources.readData(0, false), 0);
        }
        if (getState() == 2 && Game.currentMenu == Game.titleMenu && Game.stateStep == 2) {
            g.setClip(0, 150, 128, 10);
        }
        Game.sprites[0].paintFrame(g, 0, x, y, 0, 0, 0);
        if (getState() == 2 && Game.currentMenu == Game.titleMenu) {
            g.setClip(0, 0, 128, 160);
        }
    }

    private static void advanceWaitC() {
        switch (Game.loadStep) {
            case 0:
                Board.releaseSprites();
                Resources.openPack("", true);
                if (Game.iconSprite == null) {
                    Game.iconSprite = new Sprite();
                    Game.iconSprite.load(Resources.readData(0, false), 0);
                    for (int i = 0; i < Game.iconSprite.moduleCount; i++) {
                        Game.iconSprite.buildCache(i, 0, -1, -1);
                    }
                    Game.iconSprite.releaseData();
                }
                Resources.closePack();
                break;
            case 1:
                Resources.openPack("", true);
                Game.loadIndex = 17;
                break;
            case 2:
                if (Game.loadIndex < 41) {
                    if (Game.sprites[Game.loadIndex] == null && (Game.loadIndex == 32 || Game.loadIndex == 28 || Game.loadIndex == 38 || Game.loadIndex == 22 || Game.loadIndex == 23
                            || Game.loadIndex == 22 || Game.loadIndex == 24 || Game.loadIndex == 31 || Game.loadIndex == 39 || Game.loadIndex == 25)) {
                        Game.sprites[Game.loadIndex] = new Sprite();
                        Game.sprites[Game.loadIndex].load(Resources.readData(Game.loadIndex - 17, false), 0);
                        if (Game.cacheSprite[Game.loadIndex]) {
                            for (int i2 = 0; i2 < Game.sprites[Game.loadIndex].moduleCount; i2++) {
                                Game.sprites[Game.loadIndex].buildCache(i2, 0, -1, -1);
                            }
                            Game.sprites[Game.loadIndex].releaseData();
                        }
                    }
                    Game.loadIndex++;
                    Game.loadStep--;
                }
                break;
            case 3:
                Resources.closePack();
                break;
            case 4:
                if (Game.returnAfterLoad) {
                    Game.redrawBuffer = -1;
                    Game.redrawScreen = -1;
                    popScreen();
                    GameLogic.clearPopups();
                    Game.sprites[13].setPalette(0);
                    Game.returnAfterLoad = false;
                }
                if (Game.resumeAfterLoad) {
                    Board.beginLevel();
                    Game.resumeAfterLoad = false;
                }
                Game.redrawBuffer = -1;
                Game.redrawScreen = -1;
                break;
            default:
                break;
        }
        Game.loadStep++;
        Game.loadProgress++;
    }

    public static void drawSoftKeys() {
        int leftFrame = -1;
        int rightFrame = -1;
        Game.chapterSprites[2].paintFrame(Game.bufferGraphics, 2, 64, 0, 0, 0, 0);
        if (Game.currentMenu != Game.chapterEndMenu) {
            Game.sprites[11].paintFrame(Game.bufferGraphics, 5, -50, 80, 0, 0, 0);
        }
        switch (Game.gameMode) {
            case 0:
                rightFrame = 8;
                break;
            case 1:
            case 2:
            case 3:
                leftFrame = 7;
                rightFrame = 8;
                break;
            case 4:
            case 8:
                leftFrame = 5;
                rightFrame = -1;
                break;
            case 5:
                leftFrame = 7;
                break;
            case 6:
            case 9:
                rightFrame = 8;
                break;
            case 7:
                leftFrame = 7;
                rightFrame = -1;
                break;
            default:
                break;
        }
        if (leftFrame != -1) {
            Game.sprites[6].paintFrame(Game.bufferGraphics, leftFrame, 64, 80, 0, 0, 0);
        }
        if (rightFrame != -1) {
            Game.sprites[6].paintFrame(Game.bufferGraphics, rightFrame, 64, 80, 0, 0, 0);
        }
    }

    public static void setScreen(int[] menu, int index) {
        Game.stateStep = 0;
        Game.inGameMenu = false;
        for (int n = 0; n <= Game.stackTop; n++) {
            if (Game.stateStack[n] == 4) {
                Game.inGameMenu = true;
                break;
            }
        }
        if (menu == Game.chapterMenu) {
            for (int i = 0; i < Game.chapterMenu.length - 3; i++) {
                if ((Game.chapterMask & (1 << i)) == 0) {
                    Game.chapterMenu[i + 1] |= 0x10000;
                } else {
                    Game.chapterMenu[i + 1] &= ~0x10000;
                }
            }
        }
        Game.itemLineOffsets[0] = 0;
        Game.extraLines = 0;
        int[] lineBreaks = new int[20];
        Game.maxItemWidth = 0;
        Game.currentMenu = menu;
        Game.selectedItem = index;
        if ((!Game.inGameMenu && getState() == 2 && Game.currentMenu == Game.mainMenu && Game.selectDelay == 0 || getState() == 1) && Resources.getSoundMode() != 3) {
            Resources.stopSounds();
            if (!Game.suppressMusic) {
                if (Game.musicDeferred) {
                    Game.musicPending = true;
                } else {
                    Game.playSound(3, 3, 3);
                }
            }
        }
        Game.visibleCount = 0;
        Game.selectableCount = 0;
        for (int n = 1; n <= Game.currentMenu.length - 3; n++) {
            int command = Game.currentMenu[n] & ~0xa0000;
            if (command == 395) {
                if (!Board.isLastLevel() && Game.progressSaved) {
                    Game.currentMenu[n] |= 0x80000;
                    Game.currentMenu[n] |= 0x20000;
                    continue;
                }
                Game.currentMenu[n] &= ~0x80000;
                Game.currentMenu[n] &= ~0x20000;
            }
            if ((Game.currentMenu[n] & 0x20000) == 0) {
                Game.visibleCount++;
                if ((Game.currentMenu[n] & 0x80000) == 0) {
                    Game.selectableCount++;
                    String s = lookupText(Game.currentMenu[n] & 0xffff);
                    Game.itemLineOffsets[n] = (byte) (Game.itemLineOffsets[n - 1] + (Sprite.countLines(s, 0, s.length(), '\n', lineBreaks) - 1));
                    Game.extraLines = Game.itemLineOffsets[n];
                    Game.mainFont.measure(s);
                    if (Sprite.textWidth > Game.maxItemWidth) {
                        Game.maxItemWidth = Sprite.textWidth;
                    }
                }
            }
        }
        if (Game.selectableCount > 0) {
            while ((Game.currentMenu[Game.selectedItem] & 0xa0000) != 0) {
                Game.selectedItem++;
                if (Game.selectedItem > Game.currentMenu.length - 3) {
                    Game.selectedItem = 1;
                }
            }
        }
        Game.maxVisible = 4;
        if (Game.currentMenu != Game.mainMenu) {
            Game.maxVisible = Game.currentMenu.length;
        }
        updateScroll();
        Game.leftSoftAction = Game.currentMenu[Game.currentMenu.length - 2];
        Game.rightSoftAction = Game.currentMenu[Game.currentMenu.length - 1];
        Game.redrawBuffer = -1;
    }

    public static void drawFrame(Graphics g) {
        if (Game.currentMenu == Game.gameOverMenu) {
            if (Game.stateStep == -1) {
                Game.stateStep = 0;
            }
            if (Game.redrawBuffer != 0 || Game.stateStep == 0) {
                Game.sprites[1].paintFrame(Game.bufferGraphics, 0, 0, 0, 0, 0, 0);
                Game.bufferGraphics.setColor(16777215);
                Game.bufferGraphics.fillRect(0, 59, 128, 48);
                Game.bufferGraphics.setColor(6032647);
                Game.bufferGraphics.fillRect(0, 60, 128, 46);
                Game.mainPalette.setColor(16777215);
                int spacing = Game.mainFont.lineSpacing;
                Game.mainFont.lineSpacing = 2;
                short[] rowInfo = Game.mainFont.wrapText(Resources.getText(428), 102);
                Game.mainFont.setPalette(0);
                Game.mainFont.drawWrapped(Game.bufferGraphics, Resources.getText(428), rowInfo, 64, 75, 0, -1, 3);
                Game.mainFont.lineSpacing = spacing;
                Game.redrawBuffer = 0;
            }
            g.drawImage(Game.bufferImage, 0, 0, 20);
            if (Game.frameCounter % 8 < 6) {
                Game.mainPalette.setColor(16759296);
                Game.mainFont.setPalette(1);
                Game.mainFont.drawString(g, Resources.getText(394), 64, 95, 3);
                Game.mainPalette.setColor(16777215);
                Game.mainFont.setPalette(0);
                return;
            }
        } else {
            if (Game.currentMenu == Game.soundPromptMenu) {
                if (Game.stateStep == -1) {
                    Game.stateStep = 0;
                }
                if (Game.redrawBuffer != 0 || Game.stateStep == 0) {
                    drawBackdrop(Game.bufferGraphics, 0, 0);
                    Game.redrawBuffer = 0;
                }
                short[] rowInfo = Game.mainFont.wrapText(Resources.getText(394), 128);
                int textHeight = (rowInfo[0] - 1) * Sprite.lineHeight;
                int extra = textHeight - 6;
                Game.promptY = 149;
                Game.bufferGraphics.setColor(16777215);
                Game.bufferGraphics.fillRect(0, 129 - extra, 128, 20 + extra);
                Game.bufferGraphics.setColor(6032647);
                Game.bufferGraphics.fillRect(0, 130 - extra, 128, 18 + extra);
                Game.mainFont.drawString(Game.bufferGraphics, Resources.getText(409), 68, 150, 17);
                g.drawImage(Game.bufferImage, 0, 0, 20);
            } else {
                if (Game.stateStep == -1) {
                    Game.stateStep = 0;
                }
                if (Game.redrawBuffer != 0 || Game.stateStep == 0) {
                    Graphics g2 = Game.bufferGraphics;
                    if (Game.currentMenu == Game.mainMenu) {
                    }
                    drawTextRow(g2, false, Game.menuFont);
                    Board.resetHighlight();
                    Game.redrawBuffer = 0;
                    if (Game.currentMenu == Game.mainMenu) {
                        Game.mainFont.drawString(Game.bufferGraphics, Resources.getText(409), 64, 150, 17);
                    }
                }
                g.drawImage(Game.bufferImage, 0, 0, 20);
                if (Game.currentMenu != Game.storeMenu) {
                    if (Game.currentMenu == Game.mainMenu) {
                    }
                    Board.drawMenuOverlay(g, false, Game.menuFont);
                    return;
                }
            }
            Game.drawPrompt(g, Game.mainFont, Resources.getText(394), 1);
        }
    }

    public static void drawOption(Graphics g, boolean selected, int y, int command, Sprite font) {
        String s = lookupText(command & 0xffff);
        int spritePalette = Game.sprites[9].palette;
        int fontPalette = font.palette;
        Game.mainPalette.setColor(16777215);
        font.setPalette(0);
        if (s.equals(Resources.getText(72)) || s.equals(Resources.getText(75))) {
            Game.mainPalette.setColor(16254984);
            font.setPalette(3);
        }
        if (Game.selectDelay != 0) {
            Game.sprites[9].paintFrame(g, Game.frameCounter % 2 == 0 ? 0 : 3, 64, y + 6, 0, 0, 0);
        } else if (command != 72 && command != 75) {
            Game.sprites[9].paintFrame(g, 0, 64, y + 6, 0, 0, 0);
        } else {
            Game.sprites[9].paintFrame(g, 6, 64, y + 6, 0, 0, 0);
        }
        if (!Game.progressSaved && s.equals(Resources.getText(1)) && Game.levelCleared[0] == 1) {
            s = Resources.getText(70);
        }
        if (!Game.storeVisited && Store.isAvailable() && Game.currentMenu == Game.mainMenu
                && (s.equals(Resources.getText(72)) || s.equals(Resources.getText(73)) || s.equals(Resources.getText(74)) || s.equals(Resources.getText(75)))) {
            Game.mainPalette.setColor(16777215);
            font.setPalette(0);
            font.drawString(g, s, Game.menuCenterX, y - 1 - 1, 17);
        } else {
            Game.mainPalette.setColor(16254984);
            if (command != 72 && command != 75) {
                font.setPalette(3);
            } else {
                font.setPalette(0);
                Game.mainPalette.setColor(16777215);
            }
            font.drawString(g, s, Game.menuCenterX, y - 1 - 1, 17);
        }
        if (!Game.storeVisited && Store.isAvailable() && Game.newBadgeY != -1 && Game.currentMenu == Game.mainMenu && Game.frameCounter % 10 > 5) {
            s = Resources.getText(72);
            font.measure(s);
            Game.sprites[12].paintFrame(g, 19, Game.menuCenterX + (Sprite.textWidth >> 1) - (Game.newBadgeWidth >> 1) + 15, Game.newBadgeY, 0, 0, 0);
        }
        if (s.equals(Resources.getText(72)) || s.equals(Resources.getText(73)) || s.equals(Resources.getText(74))) {
            Game.sprites[9].setPalette(spritePalette);
        }
        Game.mainPalette.setColor(16777215);
        font.setPalette(fontPalette);
    }

    public static int drawStyledText(Graphics g, int x, int y, Sprite fontPrimary, String s, Sprite fontSecondary, String s2, int width, int lines, int flags, int page, int pages, int style) {
        return Game.drawDialogPaged(g, x, y, fontPrimary, s, fontSecondary, s2, width, lines, null, -1, false, flags, page, pages, style);
    }

    public static void drawLoadingScreen(Graphics g) {
        g.drawImage(Game.bufferImage, 0, 0, 20);
        if (Game.stateStep >= 0) {
            drawProgressBar(g, 143, Game.loadProgress, 30);
        }
        if (Game.loadProgress == -2) {
            Game.stateStep = 1;
            Game.state = 2;
        }
    }

    private static void showHint() {
        Game.hintAnimation = null;
        switch (Game.pageIndex) {
            case 0:
                if ((Game.earnedAwards & 1) != 0) {
                    return;
                }
                Resources.getText(143);
                return;
            case 1:
                if ((Game.earnedAwards & 2) != 0) {
                    Resources.getText(156 + Game.pageIndex);
                    return;
                }
                Resources.getText(145);
                return;
            case 2:
                if ((Game.earnedAwards & 4) != 0) {
                    Resources.getText(156 + Game.pageIndex);
                    return;
                }
                Resources.getText(147);
                return;
            case 3:
                if ((Game.earnedAwards & 8) != 0) {
                    Resources.getText(156 + Game.pageIndex);
                    return;
                }
                Resources.getText(149);
                return;
            case 4:
                if ((Game.earnedAwards & 16) != 0) {
                    Resources.getText(156 + Game.pageIndex);
                    return;
                }
                Resources.getText(151);
                return;
            case 5:
                if ((Game.earnedAwards & 32) != 0) {
                    Resources.getText(156 + Game.pageIndex);
                    return;
                }
                Resources.getText(153);
                return;
            default:
                return;
        }
    }

    private static void advanceWaitA() {
        switch (Game.loadStep) {
            case 0:
                Board.releaseSprites();
                Resources.openPack("", true);
                if (Game.iconSprite == null) {
                    Game.iconSprite = new Sprite();
                    Game.iconSprite.load(Resources.readData(0, false), 0);
                    for (int i = 0; i < Game.iconSprite.moduleCount; i++) {
                        Game.iconSprite.buildCache(i, 0, -1, -1);
                    }
                    Game.iconSprite.releaseData();
                }
                Resources.closePack();
                break;
            case 1:
                Resources.openPack("", true);
                Game.loadIndex = 17;
                break;
            case 2:
                if (Game.loadIndex < 41) {
                    if (Game.sprites[Game.loadIndex] == null && Game.loadIndex == 29) {
                        Game.sprites[Game.loadIndex] = new Sprite();
                        Game.sprites[Game.loadIndex].load(Resources.readData(Game.loadIndex - 17, false), 0);
                        if (Game.cacheSprite[Game.loadIndex]) {
                            for (int i2 = 0; i2 < Game.sprites[Game.loadIndex].moduleCount; i2++) {
                                Game.sprites[Game.loadIndex].buildCache(i2, 0, -1, -1);
                            }
                            Game.sprites[Game.loadIndex].releaseData();
                        }
                    }
                    Game.loadIndex++;
                    Game.loadStep--;
                }
                break;
            case 3:
                Resources.closePack();
                break;
            case 4:
                if (Game.returnAfterLoad) {
                    Game.redrawBuffer = -1;
                    Game.redrawScreen = -1;
                    popScreen();
                    GameLogic.clearPopups();
                    Game.sprites[13].setPalette(0);
                    Game.returnAfterLoad = false;
                }
                if (Game.resumeAfterLoad) {
                    Board.beginLevel();
                    Game.resumeAfterLoad = false;
                }
                Game.redrawBuffer = -1;
                Game.redrawScreen = -1;
                break;
            default:
                break;
        }
        Game.loadStep++;
        Game.loadProgress++;
    }

    public static void refreshBoard() {
        Board.applyEffect(5);
    }

    private static void drawTextRow(Graphics g, boolean selected, Sprite font) {
        int before = font.palette;
        Game.mainPalette.setColor(16777215);
        font.setPalette(2);
        int scrollPad = 0;
        Game.menuCenterX = 64;
        Game.menuHeight = (Game.visibleCount * 15) + (Game.extraLines * (font.lineSpacing + font.charSpacing));
        if (Game.visibleCount > Game.maxVisible) {
            Game.menuHeight = Game.maxVisible * 15;
            scrollPad = 26;
        }
        Game.menuTop = (70 - (Game.menuHeight / 2)) + 4;
        if (Game.currentMenu == Game.mainMenu) {
            Game.menuTop += 37;
        } else if (Game.currentMenu == Game.chapterMenu) {
            Game.menuTop -= 8;
        } else if (Game.currentMenu != Game.soundMenu) {
            if (Game.currentMenu == Game.titleMenu) {
                Game.menuTop += 40;
            } else {
                if (Game.currentMenu == Game.chapterEndMenu) {
                }
                Game.menuTop = 85 - (Game.menuHeight / 2);
            }
        } else {
            Game.menuTop = 85 - (Game.menuHeight / 2);
        }
        String body = "";
        String heading = "";
        if (Game.currentMenu != Game.chapterEndMenu) {
            refreshScreen();
        }
        if (Game.currentMenu == Game.modeInfoMenu) {
            switch (Game.gameMode) {
                case 4:
                    body = Resources.getText(115);
                    heading = Resources.getText(34);
                    break;
                case 7:
                    body = Resources.getText(114);
                    heading = Resources.getText(34);
                    break;
                case 8:
                    if (Game.bonusLevel) {
                        body = Resources.getText(243);
                    } else if (Game.finalLevel) {
                        body = Resources.getText(397);
                    } else {
                        String pattern = Resources.getText(113);
                        // the '*' in the text is replaced by the level target
                        int star = pattern.indexOf(42);
                        body = pattern.substring(0, star) + Resources.formatNumber(Game.levelTargets[Game.currentLevel + 1]) + pattern.substring(star + 1);
                    }
                    Resources.getText(4);
                    heading = Resources.getText(34);
                    break;
                default:
                    break;
            }
            drawWrappedText(g, 80, 103, 0, Game.mainFont, heading, body, Game.gameMode == 3 ? Game.modeIcon : -1, 1);
        } else {
            if (!Game.inGameMenu && Game.currentMenu == Game.resultMenu) {
                heading = lookupText(412);
                Game.menuTop = 85 - (Game.menuHeight / 2);
            } else if (Game.inGameMenu || (!Game.inGameMenu && Game.currentMenu != Game.mainMenu)) {
                heading = lookupText(Game.currentMenu[0] & 0xffff);
            }
            if (!heading.equals("")) {
                String note = null;
                int noteHeight = 0;
                int spacing = font.lineSpacing;
                if (Game.currentMenu == Game.quitMenu || Game.currentMenu == Game.resetMenu || Game.currentMenu == Game.restartMenu || Game.currentMenu == Game.helpMenu || Game.currentMenu == Game.storeMenu
                        || Game.currentMenu == Game.chapterEndMenu || Game.currentMenu == Game.continueMenu || Game.currentMenu == Game.titleMenu || Game.currentMenu == Game.exitMenu) {
                    if (Game.currentMenu == Game.quitMenu) {
                        note = Resources.getText(44);
                        if (Game.gameMode == 7) {
                            note = note + "\n" + Resources.getText(436);
                        }
                    } else if (Game.currentMenu == Game.resetMenu) {
                        note = Resources.getText(50);
                    } else if (Game.currentMenu == Game.restartMenu) {
                        note = Resources.getText(41);
                    } else if (Game.currentMenu == Game.helpMenu) {
                        note = Resources.getText(38);
                    } else if (Game.currentMenu == Game.storeMenu) {
                        note = Resources.getText(382);
                    } else if (Game.currentMenu == Game.chapterEndMenu) {
                        note = Resources.getText(56);
                    } else if (Game.currentMenu == Game.continueMenu) {
                        note = Resources.getText(47);
                        Game.selectedItem = 2;
                    } else if (Game.currentMenu == Game.titleMenu) {
                        note = Resources.getText(59);
                        heading = "";
                    } else if (Game.currentMenu == Game.exitMenu) {
                        note = Resources.getText(53);
                    }
                    font.lineSpacing = 1;
                    font.wrapText(note, 102);
                    font.measure(body);
                    noteHeight = Sprite.wrapInfo[0] * Sprite.lineHeight + (Sprite.wrapInfo[0] - 1) * font.lineSpacing + 12;
                    Game.menuHeight += noteHeight;
                    Game.menuTop -= noteHeight >> 1;
                }
                if (Game.currentMenu == Game.restartMenu) {
                    Game.menuHeight += 2;
                }
                if (!Game.inGameMenu && Game.currentMenu == Game.resultMenu && Game.levelWon && !Board.isLastLevel() && Game.challengeMode) {
                    Game.mainPalette.setColor(16777215);
                    font.setPalette(before);
                    Board.drawBanner(Game.bufferGraphics, 4, Game.menuHeight - 14);
                    short[] rowInfo = font.wrapText(Resources.getText(414), 102);
                    font.drawWrapped(g, Resources.getText(414), rowInfo, 64, 7, 0, -1, 17);
                    Game.mainPalette.setColor(16777215);
                    font.setPalette(2);
                }
                if (Game.currentMenu == Game.helpMenu || Game.currentMenu == Game.quitMenu || Game.currentMenu == Game.exitMenu) {
                    heading = "";
                }
                int shift = 0;
                if (Game.currentMenu != Game.soundMenu) {
                    if (Game.currentMenu != Game.optionsMenu && Game.currentMenu != Game.resultMenu && Game.currentMenu != Game.settingsMenu) {
                        shift += 2;
                    } else {
                        shift += 2;
                    }
                }
                Game.drawPanel(Game.bufferGraphics, Game.menuTop - 7 - 4 - (scrollPad >> 1) + shift, Game.menuHeight + 12 + scrollPad, true, Game.mainFont, heading, true, true);
                if (note != null) {
                    font.lineSpacing = 1;
                    short[] rowInfo = font.wrapText(note, 102);
                    Game.mainPalette.setColor(16759296);
                    font.drawWrapped(g, note, rowInfo, 64, Game.menuTop, 0, -1, 17);
                    Game.mainPalette.setColor(16777215);
                    Game.menuTop += noteHeight;
                    if (Game.currentMenu == Game.restartMenu) {
                        Game.menuTop += 4;
                    }
                }
                font.lineSpacing = spacing;
            } else {
                Game.dialogY = Game.menuTop - 7 - 7 - (scrollPad >> 1);
                Game.dialogHeight = Game.menuHeight + 14 + scrollPad + 5;
            }
        }
        if (Game.currentMenu == Game.storeMenu) {
            return;
        }
        int first = 1;
        int last = Game.currentMenu.length - 3;
        if (Game.visibleCount > Game.maxVisible) {
            Game.newBadgeY = -1;
            first = Game.firstVisible;
            last = first + Game.maxVisible - 1;
        }
        int row = 0;
        for (int n = first; n <= last; n++) {
            int command = Game.currentMenu[n];
            if ((command & 0x20000) != 0) {
                if (Game.visibleCount > Game.maxVisible) {
                    last++;
                }
            } else if ((command & 0x20000) == 0) {
                int lines = Game.itemLineOffsets[n] - Game.itemLineOffsets[n - 1];
                int offset;
                if (lines == 0) {
                    offset = Game.itemLineOffsets[n] * (font.lineSpacing + font.charSpacing);
                } else {
                    offset = Game.itemLineOffsets[n - 1] * (font.lineSpacing + font.charSpacing) + lines * (font.lineSpacing + font.charSpacing) / 2;
                }
                String text = lookupText(command & 0xffff);
                if ((command & 0x10000) != 0) {
                    Game.sprites[9].paintFrame(g, 3, 64, Game.menuTop + row * 15 + offset + 6, 0, 0, 0);
                } else if (command != 72 && command != 75) {
                    Game.sprites[9].paintFrame(g, 1, 64, Game.menuTop + row * 15 + offset + 6, 0, 0, 0);
                } else {
                    Game.sprites[9].paintFrame(g, 2, 64, Game.menuTop + row * 15 + offset + 6, 0, 0, 0);
                }
                if (!Game.progressSaved && text.equals(Resources.getText(1)) && Game.levelCleared[0] == 1) {
                    text = Resources.getText(70);
                }
                if (!text.equals(Resources.getText(72)) && !text.equals(Resources.getText(73)) && !text.equals(Resources.getText(74)) && !text.equals(Resources.getText(75))) {
                    Game.mainPalette.setColor(16254984);
                    font.setPalette(3);
                    font.drawString(g, text, Game.menuCenterX, Game.menuTop + row * 15 + offset - 1 - 1, 17);
                } else {
                    Game.mainPalette.setColor(16777215);
                    font.setPalette(0);
                    if (!text.equals(Resources.getText(75))) {
                        Game.newBadgeY = Game.menuTop + row * 15 + offset;
                    }
                    if (!Game.storeVisited) {
                        font.drawString(g, text, Game.menuCenterX, Game.menuTop + row * 15 + offset - 1 - 1, 17);
                    } else {
                        font.drawString(g, text, Game.menuCenterX, Game.menuTop + row * 15 + offset - 1 - 1, 17);
                    }
                    Game.mainPalette.setColor(16777215);
                    font.setPalette(2);
                }
                row++;
            }
        }
        Game.mainPalette.setColor(16777215);
        font.setPalette(before);
    }

    public static void renderScreen(Graphics g) {
        if (Game.redrawBuffer != 0) {
            Game.hintActive = false;
            if (Game.pageMode == 2) {
                GameLogic.clearPopups();
            }
            Game.redrawBuffer = 0;
            Game.hintAnimation = null;
            refreshScreen();
            if (Game.pageMode == 0) {
                Game.pageTextId = Game.helpPages[Game.pageIndex * 2];
            }
            if (Game.pageMode == 1 || Game.pageMode == 3) {
                int palette = Game.mainFont.palette;
                Game.mainPalette.setColor(16777215);
                Game.mainFont.setPalette(0);
                if (Game.pageMode == 3) {
                    Game.drawPanel(Game.bufferGraphics, 17, 131, true, Game.mainFont, Resources.getText(Game.pageTextId), true, true);
                } else {
                    Game.drawPanel(Game.bufferGraphics, 10, 138, true, Game.mainFont, Resources.getText(Game.pageTextId), true, true);
                }
                if (Game.pageCount > 1) {
                    Game.mainFont.drawString(Game.bufferGraphics, (Game.pageIndex + 1) + "" + Game.pageCount, 64, 153, 3);
                    Game.sprites[11].paintFrame(Game.bufferGraphics, 4, 64, 155, 0, 0, 0);
                }
                Game.mainPalette.setColor(16777215);
                Game.mainFont.setPalette(palette);
            }
            drawCommands(Game.bufferGraphics, 64, 71);
            switch (Game.pageMode) {
                case 0:
                    drawDetailPage(g);
                    break;
                case 1:
                    drawMenuItems();
                    break;
                case 2:
                    drawSlotInfo((String) null);
                    break;
                case 3: {
                    int start = 0;
                    int found = 0;
                    if (Game.pageIndex != 0) {
                        for (int n = 0; n < 175; n++) {
                            if (Resources.getText(438 + n).compareTo("") == 0) {
                                found++;
                                if (found == Game.pageIndex) {
                                    start = n + 1;
                                    break;
                                }
                            }
                        }
                    }
                    int end = 175;
                    for (int n = start + 1; n < 175; n++) {
                        if (Resources.getText(438 + n).compareTo("") == 0) {
                            end = n;
                            break;
                        }
                    }
                    String text = "";
                    for (int n = start; n < end; n++) {
                        text = text + Resources.getText(438 + n);
                        if (n == 1) {
                            text = text + " " + Game.appVersion + " ";
                        }
                        if (n != end - 1) {
                            text = text + "\n";
                        }
                    }
                    Game.mainFont.lineSpacing = 1;
                    Game.mainFont.drawLines(Game.bufferGraphics, text, 64, 80, 3);
                    break;
                }
                case 4:
                    showHint();
                    break;
                case 6:
                    GameLogic.drawAwards();
                    break;
                case 7:
                    drawMessageBox((String) null);
                    break;
                default:
                    break;
            }
        }
        if (Game.redrawScreen != 0) {
            Game.redrawScreen = 0;
            g.drawImage(Game.bufferImage, 0, 0, 20);
            if (Game.pageMode == 0 && Game.pageTextId == 228) {
                drawInfoPage(g, false);
            }
            if (Game.hintAnimation != null && Game.pageMode == 4) {
                Game.hintAnimation.paint(g);
            }
        }
        if (Game.pageMode == 2) {
            GameLogic.drawPopups(g);
        }
    }

    public static String formatTime(int time, boolean withHours) {
        if (time == -1) {
            return "";
        }
        int h = time / 3600;
        if (withHours) {
            time -= h * 3600;
        }
        int m = time / 60;
        int s = time % 60;
        String x = "";
        if (withHours) {
            x = x + h;
            x += "";
            if (m < 10) {
                x += "";
            }
        }
        return (((x + m) + "") + (s < 10 ? "" : "")) + s;
    }

    public static void startLevel() {
        if (Game.rewardIndex != -1 || Game.newItem != -1 || Game.pendingChapterReward != -1 || Game.newChapter != -1 || Game.levelCompleted || Game.allChaptersDone) {
            Game.redrawScreen = -1;
            Game.redrawBuffer = -1;
            if (Game.allChaptersDone) {
                return;
            }
            if (Game.currentChapter < 7) {
                switchState(18);
                return;
            }
        }
        Board.finishLevel();
    }

    public static void switchState(int state) {
        Game.state = state;
        Game.stateStep = -1;
    }

    private static void drawLabeledText(Graphics g, int y, int height, Sprite font, String s) {
        Game.drawFramedPanel(g, y, height, true, font, s, false);
    }

    public static void popScreen() {
        Game.state = Game.stateStack[Game.stackTop];
        setScreen(Game.menuStack[Game.stackTop], 1);
        Game.stackTop--;
        Game.stateStep = 0;
    }

    private static void advanceWaitB() {
        switch (Game.loadStep) {
            case 0:
                Board.releaseSprites();
                Resources.openPack("", true);
                if (Game.iconSprite == null) {
                    Game.iconSprite = new Sprite();
                    Game.iconSprite.load(Resources.readData(0, false), 0);
                    for (int i = 0; i < Game.iconSprite.moduleCount; i++) {
                        Game.iconSprite.buildCache(i, 0, -1, -1);
                    }
                    Game.iconSprite.releaseData();
                }
                Resources.closePack();
                break;
            case 1:
                Resources.openPack("", true);
                Game.loadIndex = 17;
                break;
            case 2:
                if (Game.loadIndex < 41) {
                    if (Game.sprites[Game.loadIndex] == null && Game.loadIndex == 27) {
                        Game.sprites[Game.loadIndex] = new Sprite();
                        Game.sprites[Game.loadIndex].load(Resources.readData(Game.loadIndex - 17, false), 0);
                        if (Game.cacheSprite[Game.loadIndex]) {
                            for (int i2 = 0; i2 < Game.sprites[Game.loadIndex].moduleCount; i2++) {
                                Game.sprites[Game.loadIndex].buildCache(i2, 0, -1, -1);
                            }
                            Game.sprites[Game.loadIndex].releaseData();
                        }
                    }
                    Game.loadIndex++;
                    Game.loadStep--;
                }
                break;
            case 3:
                Resources.closePack();
                break;
            case 4:
                if (Game.returnAfterLoad) {
                    Game.redrawBuffer = -1;
                    Game.redrawScreen = -1;
                    popScreen();
                    GameLogic.clearPopups();
                    Game.sprites[13].setPalette(0);
                    Game.returnAfterLoad = false;
                }
                if (Game.resumeAfterLoad) {
                    Board.beginLevel();
                    Game.resumeAfterLoad = false;
                }
                Game.redrawBuffer = -1;
                Game.redrawScreen = -1;
                break;
            default:
                break;
        }
        Game.loadStep++;
        Game.loadProgress++;
    }

    public static synchronized void tick() {
        if (Game.stateStep == 0 && getState() != 1 && (Game.currentMenu == Game.soundMenu || Game.currentMenu == Game.settingsMenu || Game.stopMusicPending || Game.pendingToggle == 28)) {
            Game.stateStep = 1;
        }
        if (Game.startMusicPending && Game.stateStep % 5 == 0 && Game.currentMenu == Game.soundMenu && Game.soundOn) {
            Game.playLoop(3, 3);
            Game.startMusicPending = false;
        } else if (Game.startMusicPending && Game.stateStep % 5 == 0 && Game.currentMenu == Game.settingsMenu && Game.soundOn) {
            Resources.playMusic(2);
            Game.startMusicPending = false;
        }
        if (Game.stopMusicPending && Game.stateStep % 5 == 0 && !Game.soundOn) {
            Resources.stopSounds();
            Game.stopMusicPending = false;
        }
        if (Game.vibrationOn && Game.stateStep % 5 == 0 && Game.pendingToggle == 28) {
            if (Game.vibrationOn) {
                Resources.playMusic(28);
            }
            Game.pendingToggle = -30;
        }
        Game.frameCounter++;
        if (GameLogic.isInterrupted() && Game.state != 2 && Game.state != 5 && Game.state != 12) {
            GameLogic.handleInterrupt();
            if (Game.pauseRequested) {
                GameLogic.updatePopups();
                if (Game.state == 4) {
                    Board.pause();
                }
                return;
            }
        }
        Game.stateStep++;
        switch (Game.state) {
            case 0:
                advanceBoot();
                break;
            case 1:
                advanceLoading();
                break;
            case 2:
                updateState();
                break;
            case 4:
                Board.update();
                Resources.update();
                if (Game.gamePhase == 19) {
                    Game.demoPlaying = false;
                    Resources.setDemo(false);
                }
                break;
            case 5:
                tickInput();
                break;
            case 7:
                GameLogic.updateCredits();
                break;
            case 10: {
                int result;
                switch (Game.storeResult) {
                    case 3:
                    case 21:
                        result = 21;
                        break;
                    case 5:
                    case 23:
                        result = 23;
                        break;
                    case 6:
                    case 25:
                        result = 25;
                        break;
                    case 7:
                    case 24:
                        result = 24;
                        break;
                    case 9:
                    case 32:
                        result = 32;
                        break;
                    case 26:
                        result = 26;
                        break;
                    default:
                        result = 0;
                        break;
                }
                if (Store.handleResult(result)) {
                    Game.loadStep = 0;
                    Game.loadProgress = 0;
                    Game.returnAfterLoad = true;
                    Game.resumeAfterLoad = false;
                    Game.redrawBuffer = -1;
                    Resources.stopSounds();
                    popScreen();
                }
                Game.storeResult = 0;
                break;
            }
            case 12:
                handleKeys();
                break;
            case 15:
                Board.updateIntro();
                break;
            case 16:
                Board.updateOutro();
                break;
            case 18:
                if (Game.demoPlaying) {
                    Board.updateDemo();
                    break;
                }
                if (Game.savedLevel == 1 && !Game.tutorialDone && !Game.continueMode || Game.savedLevel == 7 || Game.savedLevel == 14 || Game.savedLevel == 21 || Game.savedLevel == 28 || Game.savedLevel == 35
                        || Game.savedLevel == 42 || Game.savedLevel == 49) {
                    Game.unlockedChapter = Board.firstOpenChapter();
                    Game.currentChapter = Game.unlockedChapter;
                    Game.prepareChapter(0);
                    switchState(21);
                    Game.tutorialTimer = 0;
                    Game.tutorialPhase = 0;
                    break;
                }
                Game.unlockedChapter = Board.firstOpenChapter();
                Game.currentChapter = Game.unlockedChapter;
                Board.beginLevel();
                break;
            case 19:
                handleKeys();
                break;
            case 21:
                Resources.updateChapterIntro();
                break;
            case 22:
                Resources.updateContinue();
                break;
            case 23:
                Game.challengeChapter = Game.currentChapter;
                Game.challengeMode = true;
                Board.startChallenge();
                break;
            case 24:
                Board.updateReplay();
                break;
            case 41:
                runStateStep();
                break;
            case 42:
                Board.updateSummary();
                break;
            case 43:
                advanceWaitC();
                break;
            default:
                break;
        }
        if (Runtime.getRuntime().freeMemory() < 102400L) {
            System.gc();
        }
    }
}
