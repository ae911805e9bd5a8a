import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ScreenRenderer {
    public static void drawScreen(Graphics g) {
        if (GameCanvas.redrawBuffer != 0) {
            GameCanvas.redrawBuffer = 0;
            refreshScreen();
            GameCanvas.pageTitleId = GameCanvas.textIds[GameCanvas.pageIndex * 2];
            drawDetailPage(g);
            drawCommands(GameCanvas.bufferGraphics, 64, 71);
        }
        g.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (GameCanvas.pageTitleId == 226) {
            GameLogic.drawHelpDemo(g, false);
        } else if (GameCanvas.pageTitleId == 228) {
            drawInfoPage(g, false);
        }
    }

    public static void drawLoadingTip(Graphics g, int total) {
        if (GameCanvas.redrawBuffer == -1) {
            refreshScreen();
            String tip = Screens.getString(262 + GameCanvas.loadingTipIndex);
            short[] lines = GameCanvas.headerFont.wrapText(tip, 112);
            GameCanvas.redrawBuffer = 0;
            GameCanvas.headerFont.lineSpacing = 2;
            int textHeight = lines[0] * (Font.lineH + 3);
            GameCanvas.bufferGraphics.setColor(16777215);
            GameCanvas.bufferGraphics.fillRect(0, 80 - textHeight / 2 - 2, 128, textHeight + 5);
            GameCanvas.bufferGraphics.setColor(6032647);
            GameCanvas.bufferGraphics.fillRect(0, 80 - textHeight / 2 - 1, 128, textHeight - 2 + 5);
            GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, tip, lines, 64, 86, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
        }
        g.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawProgressBar(g, 143, GameCanvas.loadingStep, total);
    }

    public static void takeNextAward() {
        GameCanvas.unlockedReward = 0;
        GameCanvas.rewardTextShown = 0;
        if (GameCanvas.mode0Level == 14 && GameCanvas.gameType == 0) {
            if ((GameCanvas.earnedAwards & 1) == 0) {
                GameCanvas.pendingAwards |= 1;
            }
            for (int i = 0; i < GameCanvas.mode0Completed.length; i++) {
                GameCanvas.mode0Completed[i] = 0;
            }
        }
        if (GameCanvas.mode1Level == 14 && GameCanvas.gameType == 1) {
            if ((GameCanvas.earnedAwards & 2) == 0) {
                GameCanvas.pendingAwards |= 2;
            }
            for (int i = 0; i < GameCanvas.mode1Completed.length; i++) {
                GameCanvas.mode1Completed[i] = 0;
            }
        }
        if (GameCanvas.mode2Level == 14 && GameCanvas.gameType == 2) {
            if ((GameCanvas.earnedAwards & 4) == 0) {
                GameCanvas.pendingAwards |= 4;
            }
            for (int i = 0; i < GameCanvas.mode2Completed.length; i++) {
                GameCanvas.mode2Completed[i] = 0;
            }
        }
        if (GameCanvas.mode3Level == 14 && GameCanvas.gameType == 3) {
            if ((GameCanvas.earnedAwards & 8) == 0) {
                GameCanvas.pendingAwards |= 8;
            }
            for (int i = 0; i < GameCanvas.mode3Completed.length; i++) {
                GameCanvas.mode3Completed[i] = 0;
            }
        }
        if (GameCanvas.mode4Level == 14 && GameCanvas.gameType == 4) {
            if ((GameCanvas.earnedAwards & 16) == 0) {
                GameCanvas.pendingAwards |= 16;
            }
            for (int i = 0; i < GameCanvas.mode4Completed.length; i++) {
                GameCanvas.mode4Completed[i] = 0;
            }
        }
        if (GameCanvas.mode5Level == 14 && GameCanvas.gameType == 5) {
            if ((GameCanvas.earnedAwards & 32) == 0) {
                GameCanvas.pendingAwards |= 32;
            }
            for (int i = 0; i < GameCanvas.mode5Completed.length; i++) {
                GameCanvas.mode5Completed[i] = 0;
            }
        }
        if (GameCanvas.mode6Level == 14 && GameCanvas.gameType == 6) {
            if ((GameCanvas.earnedAwards & 64) == 0) {
                GameCanvas.pendingAwards |= 64;
            }
            for (int i = 0; i < GameCanvas.mode6Completed.length; i++) {
                GameCanvas.mode6Completed[i] = 0;
            }
        }
        if (GameCanvas.pendingAwards != 0) {
            for (int bit = 0; bit < 7; bit++) {
                if ((GameCanvas.pendingAwards & (1 << bit)) != 0) {
                    GameCanvas.unlockedReward = 1 << bit;
                    GameCanvas.pendingAwards &= ~(1 << bit);
                    GameCanvas.earnedAwards |= 1 << bit;
                    return;
                }
            }
        }
        if (GameCanvas.pendingChapterReward != -1) {
            GameCanvas.unlockedReward = 65 + GameCanvas.pendingChapterReward;
            GameCanvas.pendingChapterReward = -1;
        }
    }

    private static void advanceLoading() {
        GameCanvas.loadingStep++;
        switch (GameCanvas.stateTimer) {
            case 0:
                drawBackdrop(GameCanvas.bufferGraphics, 0, 0);
                GameCanvas.backdropDrawn = true;
                GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Screens.getString(409), 64, 150, Graphics.TOP | Graphics.HCENTER);
                return;
            case 1:
                GameLogic.persistGame(true);
                GameCanvas.appVersion = ((MIDlet) GloftDIT2.getInstance()).getAppProperty(GameCanvas.versionProperty);
                initResources();
                Screens.loadLibrary("/g0", true);
                return;
            case 2:
                if (GameCanvas.resourceIndex < 16) {
                    if (GameCanvas.sprites[GameCanvas.resourceIndex] == null && GameCanvas.resourceIndex != 10 && GameCanvas.resourceIndex != 15 && GameCanvas.resourceIndex != 8 && GameCanvas.resourceIndex != 7 && GameCanvas.resourceIndex != 3 && GameCanvas.resourceIndex != 4 && GameCanvas.resourceIndex != 5 && GameCanvas.resourceIndex != 2) {
                        GameCanvas.sprites[GameCanvas.resourceIndex] = new Font();
                        GameCanvas.sprites[GameCanvas.resourceIndex].load(Screens.readLibEntry(GameCanvas.resourceIndex, false), 0);
                        if (GameCanvas.spriteCacheFlags[GameCanvas.resourceIndex]) {
                            for (int i = 0; i < GameCanvas.sprites[GameCanvas.resourceIndex].paletteCount; i++) {
                                GameCanvas.sprites[GameCanvas.resourceIndex].buildCache(i, 0, -1, -1);
                            }
                            GameCanvas.sprites[GameCanvas.resourceIndex].releaseData();
                        }
                        if (GameCanvas.resourceIndex == 14) {
                            GameCanvas.gemSprite = GameCanvas.sprites[14];
                        } else if (GameCanvas.resourceIndex == 15) {
                            GameCanvas.gemSprite = new Font();
                            GameCanvas.gemSprite.loadCombined(Screens.readLibEntry(14, false), 0, Screens.readLibEntry(15, false), 0, 2);
                        }
                    }
                    GameCanvas.resourceIndex++;
                    GameCanvas.stateTimer--;
                    return;
                }
                Screens.closeLibrary();
                Screens.loadLibrary("/g1", true);
                return;
            case 3:
                if (GameCanvas.resourceIndex < 17) {
                    if (GameCanvas.sprites[GameCanvas.resourceIndex] == null) {
                        GameCanvas.sprites[GameCanvas.resourceIndex] = new Font();
                        GameCanvas.sprites[GameCanvas.resourceIndex].load(Screens.readLibEntry(GameCanvas.resourceIndex - 16, false), 0);
                        if (GameCanvas.spriteCacheFlags[GameCanvas.resourceIndex]) {
                            for (int i = 0; i < GameCanvas.sprites[GameCanvas.resourceIndex].paletteCount; i++) {
                                GameCanvas.sprites[GameCanvas.resourceIndex].buildCache(i, 0, -1, -1);
                            }
                            GameCanvas.sprites[GameCanvas.resourceIndex].releaseData();
                        }
                    }
                    GameCanvas.resourceIndex++;
                    GameCanvas.stateTimer--;
                    return;
                }
                Screens.closeLibrary();
                Screens.loadLibrary("/g2", true);
                return;
            case 4:
                if (GameCanvas.resourceIndex < 17) {
                    if (GameCanvas.sprites[GameCanvas.resourceIndex] == null) {
                        GameCanvas.sprites[GameCanvas.resourceIndex] = new Font();
                        GameCanvas.sprites[GameCanvas.resourceIndex].load(Screens.readLibEntry(GameCanvas.resourceIndex - 17, false), 0);
                        if (GameCanvas.spriteCacheFlags[GameCanvas.resourceIndex]) {
                            for (int i = 0; i < GameCanvas.sprites[GameCanvas.resourceIndex].paletteCount; i++) {
                                GameCanvas.sprites[GameCanvas.resourceIndex].buildCache(i, 0, -1, -1);
                            }
                            GameCanvas.sprites[GameCanvas.resourceIndex].releaseData();
                        }
                    }
                    GameCanvas.resourceIndex++;
                    GameCanvas.stateTimer--;
                    return;
                }
                Screens.closeLibrary();
                GameCanvas.loadingPhase = 0;
                GameCanvas.returnAfterLoad = false;
                GameCanvas.backPending = false;
                return;
            case 5:
                Screens.loadLibrary("/i0", true);
                GameCanvas.resourceIndex = 0;
                GameCanvas.stateTimer++;
                return;
            case 6:
                if (GameCanvas.mapFont == null) {
                    GameCanvas.mapFont = new Font();
                    GameCanvas.mapFont.load(Screens.readLibEntry(0, false), 0);
                    for (int i = 0; i < GameCanvas.mapFont.paletteCount; i++) {
                        GameCanvas.mapFont.buildCache(i, 0, -1, -1);
                    }
                    GameCanvas.mapFont.releaseData();
                }
                GameCanvas.resourceIndex = 9;
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                Screens.closeLibrary();
                GameCanvas.resourceIndex = 0;
                return;
            case 10:
                for (int i = 0; i < 10; i++) {
                    GameCanvas.columnOffsets[i] = i * 16;
                }
                for (int i = 0; i < 10; i++) {
                    GameCanvas.rowOffsets[i] = i * 16;
                }
                return;
            case 11:
                int[] bounds = new Sprite(GameCanvas.sprites[12], 0, 0, null).getBounds();
                GameCanvas.newBadgeWidth = Sprite.toPixels(bounds[2] - bounds[0]);
                GameCanvas.loadingStep = -2;
                if (GameCanvas.keysDown == 0) {
                    GameCanvas.stateTimer--;
                    return;
                }
                return;
            case 12:
                setScreen(GameCanvas.mainMenu, 1);
                switchState(2);
                System.currentTimeMillis();
                return;
            default:
                return;
        }
    }

    public static void drawSkipLabel() {
        int before = GameCanvas.headerFont.palette;
        GameCanvas.fontPalette.setColor(15267984);
        GameCanvas.headerFont.setPalette(1);
        GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Screens.getString(67), 124, 158, Graphics.BOTTOM | Graphics.RIGHT);
        GameCanvas.fontPalette.setColor(16777215);
        GameCanvas.headerFont.setPalette(before);
    }

    public static void drawSplashScreen(Graphics g) {
        if (GameCanvas.bufferImage == null) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            return;
        }
        if (!GameCanvas.splashSprites[0].isFinished()) {
            GameCanvas.bufferGraphics.setColor(0);
            GameCanvas.bufferGraphics.fillRect(0, 0, 128, 160);
            if (GameCanvas.stateTimer < 4) {
                GameCanvas.splashSprites[0].paint(GameCanvas.bufferGraphics);
                GameCanvas.splashSprites[0].update();
            }
        }
        g.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static void refreshScreen() {
        if (getState() == 18) {
            GameCanvas.sprites[1].paintFrame(GameCanvas.bufferGraphics, 0, 0, 0, 0, 0, 0);
            GameCanvas.backdropDrawn = true;
            return;
        }
        if (getState() == 4 || getState() == 5) {
            GameCanvas.sprites[1].paintFrame(GameCanvas.bufferGraphics, 0, 0, 0, 0, 0, 0);
            GameCanvas.backdropDrawn = true;
            if (getState() == 4 && GameCanvas.gameSubState != 8 && GameCanvas.gameSubState != 36 && GameCanvas.gameSubState != 21 && GameCanvas.gameSubState != 22) {
                drawSoftKeys();
                return;
            }
            return;
        }
        if (getState() == 2 && (GameCanvas.currentMenu == GameCanvas.mainMenu || GameCanvas.currentMenu == GameCanvas.menuSoundQuestion)) {
            if (GameCanvas.redrawBuffer == 1 && !GameCanvas.screenChanged) {
                return;
            }
            GameCanvas.screenChanged = false;
            drawBackdrop(GameCanvas.bufferGraphics, 0, 0);
            GameCanvas.backdropDrawn = true;
            return;
        }
        GameCanvas.sprites[1].paintFrame(GameCanvas.bufferGraphics, 0, 0, 0, 0, 0, 0);
        GameCanvas.backdropDrawn = true;
    }

    private static void tickInput() {
        updateInput();
    }

    public static void drawAwardScreen(Graphics g) {
        if (GameCanvas.redrawBuffer != 0 && GameCanvas.announcedAchievement > 0) {
            GameCanvas.redrawBuffer = 0;
            GameCanvas.popupVisible = false;
            refreshScreen();
            GameCanvas.drawPopup(GameCanvas.bufferGraphics, 80, 136, GameCanvas.headerFont, Screens.getString(12), GameCanvas.headerFont, "", 118, 1, null, -1, false, 37, -1, -1);
            GameCanvas.headerFont.wrapText(Screens.getString((GameCanvas.announcedAchievement - 9) + 170), 118);
            GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, Screens.getString((GameCanvas.announcedAchievement - 9) + 170), Font.lineSizes, 64, 102, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
            GameCanvas.sprites[29].paintFrame(GameCanvas.bufferGraphics, GameCanvas.announcedAchievement - 9, 64, 66, 0, 0, 0);
        } else if (GameCanvas.redrawBuffer != 0) {
            GameCanvas.popupVisible = false;
            GameCanvas.cursorSprite = null;
            GameCanvas.redrawBuffer = 0;
            refreshScreen();
            String text = "";
            int awardIndex = -1;
            for (int n = 0; n < GameCanvas.bitMasks.length; n++) {
                if (GameCanvas.unlockedReward == GameCanvas.bitMasks[n]) {
                    awardIndex = n;
                }
            }
            if (GameCanvas.unlockedReward >= 65) {
                if (GameCanvas.chapterEnd == 7) {
                    text = Screens.getString(162);
                }
                if (GameCanvas.chapterEnd == 14) {
                    text = Screens.getString(163);
                }
                if (GameCanvas.chapterEnd == 21) {
                    text = Screens.getString(164);
                }
                if (GameCanvas.chapterEnd == 28) {
                    text = Screens.getString(165);
                }
                if (GameCanvas.chapterEnd == 35) {
                    text = Screens.getString(166);
                }
                if (GameCanvas.chapterEnd == 42) {
                    text = Screens.getString(167);
                }
                if (GameCanvas.chapterEnd == 49) {
                    text = Screens.getString(168);
                }
                if (GameCanvas.chapterEnd == 56) {
                    text = Screens.getString(169);
                }
            }
            if (GameCanvas.unlockedReward == 1) {
                if (GameCanvas.rewardTextShown == 0) {
                    text = Screens.getString(144);
                } else {
                    text = Screens.getString(awardIndex + 156);
                }
            } else if (GameCanvas.unlockedReward == 2) {
                if (GameCanvas.rewardTextShown == 0) {
                    text = Screens.getString(146);
                } else {
                    text = Screens.getString(awardIndex + 156);
                }
            } else if (GameCanvas.unlockedReward == 4) {
                if (GameCanvas.rewardTextShown == 0) {
                    text = Screens.getString(148);
                } else {
                    text = Screens.getString(awardIndex + 156);
                }
            } else if (GameCanvas.unlockedReward == 8) {
                if (GameCanvas.rewardTextShown == 0) {
                    text = Screens.getString(150);
                } else {
                    text = Screens.getString(awardIndex + 156);
                }
            } else if (GameCanvas.unlockedReward == 16) {
                if (GameCanvas.rewardTextShown == 0) {
                    text = Screens.getString(152);
                } else {
                    text = Screens.getString(awardIndex + 156);
                }
            } else if (GameCanvas.unlockedReward == 32) {
                if (GameCanvas.rewardTextShown == 0) {
                    text = Screens.getString(154);
                } else {
                    text = Screens.getString(awardIndex + 156);
                }
            } else if (GameCanvas.unlockedReward == 64 && GameCanvas.rewardTextShown == 0) {
                text = Screens.getString(155);
            }
            if (GameCanvas.unlockedReward >= 65) {
                GameCanvas.rewardTextShown = 1;
            }
            if (GameCanvas.rewardTextShown != 0) {
                GameCanvas.popupVisible = true;
                if (GameCanvas.unlockedReward >= 65) {
                    GameCanvas.pageIndex = GameCanvas.unlockedReward - 65;
                    drawPicturePage(text);
                }
            } else {
                GameCanvas.hintVisible = false;
            }
        }
        if (GameCanvas.redrawScreen != 0) {
            GameCanvas.redrawScreen = 0;
            g.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        GameLogic.paintSprites(g);
        GameCanvas.messageY = GameCanvas.popupTop + GameCanvas.popupHeight + 25 - 19 + 5;
        GameCanvas.drawMessage(g, GameCanvas.headerFont, Screens.getString(394), 1);
        Screens.drawLevelProgress(g);
    }

    private static void updatePageScreen() {
        GameCanvas.redrawScreen = -1;
        if ((GameCanvas.keysDown & 4112) != 0) {
            GameCanvas.redrawScreen = -1;
            GameCanvas.redrawBuffer = -1;
            GameCanvas.pageIndex--;
            if (GameCanvas.pageIndex < 0) {
                GameCanvas.pageIndex = GameCanvas.pageCount - 1;
            }
        }
        if ((GameCanvas.keysDown & 8256) != 0) {
            GameCanvas.redrawScreen = -1;
            GameCanvas.redrawBuffer = -1;
            GameCanvas.pageIndex++;
            if (GameCanvas.pageIndex >= GameCanvas.pageCount) {
                GameCanvas.pageIndex = 0;
            }
        }
        if (GameCanvas.pageMode == 6 && (GameCanvas.keysDown & 2304) != 0) {
            GameCanvas.redrawScreen = -1;
            GameCanvas.redrawBuffer = -1;
            GameCanvas.pageIndex += 5;
            if (GameCanvas.pageIndex >= GameCanvas.pageCount) {
                GameCanvas.pageIndex %= GameCanvas.pageCount;
            }
        }
        if (GameCanvas.pageMode == 6 && (GameCanvas.keysDown & 1028) != 0) {
            GameCanvas.redrawScreen = -1;
            GameCanvas.redrawBuffer = -1;
            GameCanvas.pageIndex -= 5;
            if (GameCanvas.pageIndex < 0) {
                GameCanvas.pageIndex = GameCanvas.pageCount + GameCanvas.pageIndex;
            }
        }
        if (GameCanvas.pageMode == 2 && GameCanvas.cheatUnlocked) {
            GameCanvas.cheatStep = 0;
            GameCanvas.unlockedBonuses |= 1 << GameCanvas.pageIndex;
            GameCanvas.redrawScreen = -1;
            GameCanvas.redrawBuffer = -1;
        }
        if (GameCanvas.pageMode == 4 && GameCanvas.cheatUnlocked) {
            GameCanvas.earnedAwards |= 1 << GameCanvas.pageIndex;
            GameCanvas.cheatStep = 0;
            GameCanvas.redrawScreen = -1;
            GameCanvas.redrawBuffer = -1;
        }
        if ((GameCanvas.keysDown & 32768) != 0) {
            if (GameCanvas.keyLocked) {
                BoardLogic.endSession();
                clearStack();
                setCommandList(GameCanvas.mainMenu);
                GameCanvas.gameType = 0;
                switchState(2);
            } else {
                GameCanvas.redrawScreen = -1;
                GameCanvas.redrawBuffer = -1;
                if ((GameCanvas.pageMode == 0 || GameCanvas.pageMode == 2 || GameCanvas.pageMode == 7) && GameCanvas.stateStack[GameCanvas.menuDepth - 1] != 4 && GameCanvas.stateStack[GameCanvas.menuDepth - 1] != 22) {
                    unloadImages();
                }
                popScreen();
            }
            GameCanvas.keyLocked = false;
        }
        if (GameCanvas.pageMode == 0) {
            GameCanvas.redrawScreen = -1;
        }
        if (GameCanvas.pageMode == 4 && GameCanvas.cursorSprite != null) {
            GameCanvas.cursorSprite.step();
        }
        if (GameCanvas.pageMode == 2) {
            GameLogic.removeDeadSprites();
        }
    }

    private static String lookupText(int id) {
        String text = "";
        if (id == 26) {
            text = Screens.getString(GameCanvas.soundEnabled ? 26 : 27);
        } else if (id == 28) {
            text = Screens.getString(GameCanvas.alertEnabled ? 28 : 29);
        } else if (id == 30) {
            text = Screens.getString(id + GameCanvas.difficulty);
        } else if (id == 405) {
            text = Screens.getString(id + GameCanvas.layoutOption);
        } else {
            text = Screens.getString(id);
        }
        return text;
    }

    private static void drawItemDetail(int textId, int anim, Graphics g) {
        GameCanvas.detailScroll = 0;
        Screens.getString(GameCanvas.pageTitleId);
        String s = Screens.getString(textId);
        GameCanvas.drawPopup(GameCanvas.bufferGraphics, 80, 136, GameCanvas.headerFont, Screens.getString(33), GameCanvas.headerFont, "", 116, 1, null, -1, false, 81, GameCanvas.pageIndex + 1, GameCanvas.pageCount);
        GameCanvas.fontPalette.setColor(15267984);
        GameCanvas.headerFont.setPalette(1);
        GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Screens.getString(GameCanvas.pageTitleId), 64, 19, Graphics.VCENTER | Graphics.HCENTER);
        GameCanvas.fontPalette.setColor(16777215);
        GameCanvas.headerFont.setPalette(0);
        GameCanvas.headerFont.wrapText(s, 116);
        int offsetY = 0;
        if (textId == 255) {
            offsetY = 20;
        } else if (textId == 249) {
            offsetY = 20;
        } else if (textId == 245) {
            offsetY = 20;
        } else if (textId == 252) {
            offsetY = 27;
        }
        GameCanvas.fontPalette.setColor(16777215);
        GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, s, Font.lineSizes, 64, 80 + offsetY + 2, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
        GameCanvas.sprites[28].paintAnimFrame(g, anim, GameCanvas.frameCounter % GameCanvas.sprites[28].animFrameCount(anim), 64, 43, 0, 0, 0);
        GameCanvas.redrawBuffer = -1;
        GameCanvas.redrawScreen = -1;
    }

    private static void advanceLevelLoading() {
        switch (GameCanvas.stateTimer) {
            case -1:
                int palette = GameCanvas.sprites[1].palette;
                GameCanvas.sprites[30].releaseCache(GameCanvas.sprites[30].palette);
                GameCanvas.sprites[30].buildCache(palette, 0, -1, -1);
                GameCanvas.sprites[30].setPalette(palette);
                Screens.closeLibrary();
                break;
            case 0:
                releaseBackground();
                unloadImages();
                BoardLogic.releaseSprites();
                Screens.loadLibrary("/g0", false);
                break;
            case 1:
                GameLogic.persistGame(true);
                break;
            case 3:
                if (GameCanvas.backgroundSprite == null) {
                    GameCanvas.backgroundSprite = new Font();
                    GameCanvas.backgroundSprite.load(Screens.readLibEntry(4, false), 0);
                    GameCanvas.backgroundSprite.buildCache(0, 0, -1, -1);
                    GameCanvas.backgroundSprite.releaseData();
                }
                break;
            case 4:
                Screens.closeLibrary();
                break;
            case 5:
                if (GameCanvas.chapterSprites != null && GameCanvas.chapterSprites[1] != null) {
                    GameCanvas.chapterSprites[1].unload();
                    GameCanvas.chapterSprites[1] = null;
                }
                GameCanvas.stage = GameCanvas.unlockedChapter;
                if (GameCanvas.progressPoints <= 0) {
                    GameCanvas.progressPoints = 4;
                    GameCanvas.rowBuffer[0] = 1;
                }
                GameCanvas.backgroundIndex = GameCanvas.chapterColors[GameCanvas.stage];
                break;
            case 7:
                Screens.loadLibrary("/g2", true);
                GameCanvas.resourceIndex = 17;
                break;
            case 8:
                if (GameCanvas.resourceIndex < 41) {
                    if (GameCanvas.sprites[GameCanvas.resourceIndex] == null) {
                        GameCanvas.sprites[GameCanvas.resourceIndex] = new Font();
                        GameCanvas.sprites[GameCanvas.resourceIndex].load(Screens.readLibEntry(GameCanvas.resourceIndex - 17, false), 0);
                        if (GameCanvas.spriteCacheFlags[GameCanvas.resourceIndex]) {
                            for (int i = 0; i < GameCanvas.sprites[GameCanvas.resourceIndex].paletteCount; i++) {
                                GameCanvas.sprites[GameCanvas.resourceIndex].buildCache(i, 0, -1, -1);
                            }
                            GameCanvas.sprites[GameCanvas.resourceIndex].releaseData();
                        }
                    }
                    GameCanvas.loadingStep++;
                    GameCanvas.resourceIndex++;
                    GameCanvas.stateTimer--;
                }
                break;
            case 9:
                GameCanvas.loadedChapter = GameCanvas.stage;
                GameCanvas.chapterSprites = null;
                System.gc();
                GameCanvas.chapterSprites = new Font[3];
                break;
            case 10:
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
                break;
            case 11:
                GameCanvas.chapterSprites[0] = new Font();
                GameCanvas.chapterSprites[0].load(Screens.readLibEntry(0, false), 0);
                if (GameCanvas.chapterSprites != null) {
                    GameCanvas.chapterSprites[2] = null;
                }
                GameCanvas.chapterSprites[2] = new Font();
                GameCanvas.chapterSprites[2].load(Screens.readLibEntry(2, false), 0);
                break;
            case 12:
                if (GameCanvas.loadStoryArt) {
                    GameCanvas.chapterSprites[1] = new Font();
                    GameCanvas.chapterSprites[1].load(Screens.readLibEntry(1, false), 0);
                    int[] firstRect = new int[4];
                    GameCanvas.chapterSprites[1].getFrameRect(firstRect, 0, 0, 0, 0, 0, 0);
                    int[] rect = new int[4];
                    GameCanvas.chapterSprites[1].getFrameRect(rect, 0, 0, 0, 0, 0, 0);
                    GameCanvas.frameWidth = (rect[2] - rect[0]) >> 8;
                    GameCanvas.frameHeight = (rect[3] - rect[1]) >> 8;
                }
                break;
            case 13:
                int index = 1;
                if (!GameCanvas.loadStoryArt) {
                    index++;
                }
                for (; index < 3; index++) {
                }
                break;
            case 14:
                Screens.closeLibrary();
                break;
            case 15:
                Screens.loadLibrary("/i0", true);
                if (GameCanvas.mapFont == null) {
                    GameCanvas.mapFont = new Font();
                    GameCanvas.mapFont.load(Screens.readLibEntry(0, false), 0);
                    for (int i = 0; i < GameCanvas.mapFont.paletteCount; i++) {
                        GameCanvas.mapFont.buildCache(i, 0, -1, -1);
                    }
                    GameCanvas.mapFont.releaseData();
                }
                Screens.closeLibrary();
                break;
            case 16:
                GameCanvas.pushMenu(15);
                if (GameCanvas.challengeMode) {
                    BoardLogic.beginChallengeLevel();
                } else if (!GameCanvas.challengeMode) {
                    BoardLogic.beginLevel();
                }
                GameCanvas.redrawBuffer = -1;
                GameCanvas.redrawScreen = -1;
                GameCanvas.tutorialTimer = 0;
                GameCanvas.tutorialStep = 0;
                break;
            default:
                break;
        }
        GameCanvas.loadingStep++;
    }

    public static void drawOutlineBox(Graphics g, int x, int y, int width, int height) {
        Screens.fillRectWithTheme(g, x, y, width, height);
        g.setClip(x, y, width, height);
        g.setColor(-1);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, (y + height) - 1, x + width, (y + height) - 1);
        g.drawLine(x, y, x, y + height);
        g.drawLine((x + width) - 1, y, (x + width) - 1, y + height);
        g.setClip(0, 0, 128, 160);
    }

    public static void setCommandList(int[] menu) {
        if (menu == GameCanvas.menuResult) {
            for (int i = 1; i <= GameCanvas.menuResult.length - 3; i++) {
                int command = GameCanvas.menuResult[i] & ~0x30000;
                if (command == 413) {
                    if (!GameCanvas.menuFromGame && GameCanvas.levelWon && !BoardLogic.hasNextLevel() && GameCanvas.challengeMode) {
                        GameCanvas.menuResult[i] |= 0x10000;
                    } else {
                        GameCanvas.menuResult[i] &= ~0x10000;
                    }
                }
            }
        }
        pushScreen();
        setScreen(menu, 1);
    }

    public static void handleAction(int action) {
        GameCanvas.catalogOpened = false;
        if ((action & 0x10000) != 0) {
            return;
        }
        int command = action & 0xffff;
        switch (command) {
            case 0:
            case 68:
                GameLogic.closeDialog();
                setCommandList(GameCanvas.menuMainMenuConfirm);
                GameCanvas.screenChanged = true;
                GameCanvas.menuSelection = 2;
                return;
            case 1: {
                GameCanvas.gameStarted = 1;
                GameCanvas.careerMode = true;
                GameCanvas.resumeAvailable = false;
                GameLogic.persistGame(true);
                GameCanvas.loadStoryArt = true;
                pushScreen();
                GameCanvas.moveCounter = 0;
                GameCanvas.redrawBuffer = -1;
                GameCanvas.redrawScreen = -1;
                GameCanvas.advanceRequested = false;
                GameCanvas.loadingTipIndex = GameLogic.nextRandom(8);
                GameCanvas.loadingStep = 0;
                if (GameCanvas.unlockedChapter > GameCanvas.stage) {
                    GameCanvas.stage = GameCanvas.unlockedChapter;
                } else {
                    GameCanvas.stage = BoardLogic.firstOpenChapter();
                    GameCanvas.unlockedChapter = GameCanvas.stage;
                }
                int level = 0;
                for (int n = 0; n < GameCanvas.levelCleared.length && GameCanvas.levelCleared[n] == 1; n++) {
                    level++;
                }
                GameCanvas.level = level;
                if (GameCanvas.level == 1 && !GameCanvas.tutorialDone && !GameCanvas.continueMode || GameCanvas.level == 7 || GameCanvas.level == 14 || GameCanvas.level == 21 || GameCanvas.level == 28
                        || GameCanvas.level == 35 || GameCanvas.level == 42 || GameCanvas.level == 49) {
                    GameCanvas.setAfterChapterLoad(0);
                    switchState(21);
                    GameCanvas.tutorialTimer = 0;
                    GameCanvas.tutorialStep = 0;
                } else {
                    GameCanvas.setAfterChapterLoad(0);
                    switchState(41);
                }
                Screens.stopSound();
                return;
            }
            case 2:
                GameCanvas.resumeAvailable = false;
                GameCanvas.continueMode = true;
                GameCanvas.careerMode = true;
                GameCanvas.gameStarted = 1;
                GameLogic.persistGame(true);
                GameCanvas.moveCounter = 0;
                GameCanvas.advanceRequested = false;
                for (int n = 0; n < 56; n++) {
                    if (GameCanvas.levelCleared[n] == 1) {
                        GameCanvas.hasSave = true;
                        break;
                    }
                }
                if (GameCanvas.hasSave) {
                    setCommandList(GameCanvas.menuNewGameConfirm);
                    GameCanvas.hasSave = false;
                    return;
                }
                handleAction(48);
                return;
            case 3:
                GameCanvas.careerMode = false;
                switchState(2);
                setCommandList(GameCanvas.menuConfirm);
                return;
            case 5:
                setCommandList(GameCanvas.menuOptions);
                return;
            case 6:
                setCommandList(GameCanvas.menuSettings);
                return;
            case 7:
                openPageScreen(3, 0, 7);
                return;
            case 8:
                Settings.load();
                setCommandList(GameCanvas.menuExit);
                GameCanvas.menuSelection = 2;
                return;
            case 9:
                GameCanvas.timeAttack = false;
                GameCanvas.careerMode = false;
                GameCanvas.moveCounter = 0;
                GameCanvas.advanceRequested = false;
                GameCanvas.lifetimeScore += GameCanvas.totalScore;
                if (GameCanvas.totalScore > GameCanvas.highestScore) {
                    GameCanvas.highestScore = GameCanvas.totalScore;
                }
                GameCanvas.screenChanged = false;
                switchState(4);
                Screens.showHighScores(false);
                GameLogic.persistGame(true);
                return;
            case 10:
                openPageScreen(1, 3, 10);
                return;
            case 11:
                openPageScreen(6, 15, 132);
                return;
            case 12:
                openPageScreen(2, 19, 12);
                GameCanvas.loadingPhase = 0;
                do {
                    advancePicturePagesLoading();
                } while (GameCanvas.loadingPhase < 4);
                return;
            case 23:
                GameCanvas.loadingPhase = 0;
                do {
                    advanceKeyPagesLoading();
                } while (GameCanvas.loadingPhase < 4);
                openPageScreen(7, GameCanvas.rankCount, 23);
                return;
            case 25:
                setCommandList(GameCanvas.menuResetConfirm);
                GameCanvas.menuSelection = 2;
                return;
            case 26:
                GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                if (GameCanvas.soundEnabled && GameCanvas.currentMenu == GameCanvas.menuSettings) {
                    GameCanvas.soundOnPending = true;
                } else if (GameCanvas.soundEnabled && GameCanvas.currentMenu == GameCanvas.menuSettingsLite) {
                    GameCanvas.soundOnPending = true;
                } else {
                    GameCanvas.soundOffPending = true;
                }
                GameCanvas.stateTimer = 0;
                return;
            case 28:
                GameCanvas.alertToggleCommand = 28;
                if (GameCanvas.alertEnabled) {
                    GameCanvas.alertEnabled = false;
                } else {
                    GameCanvas.alertEnabled = true;
                }
                GameCanvas.stateTimer = 0;
                return;
            case 30:
                GameCanvas.difficulty = (GameCanvas.difficulty + 1) % 3;
                GameCanvas.stateTimer = 0;
                return;
            case 33:
                GameCanvas.loadingPhase = 0;
                do {
                    advanceHelpPagesLoading();
                } while (GameCanvas.loadingPhase < 4);
                openPageScreen(0, GameCanvas.textIds.length / 2, 33);
                return;
            case 34:
                setCommandList(GameCanvas.menuGoal);
                return;
            case 35:
                Screens.resetInputState(0);
                popScreen();
                GameCanvas.redrawScreen = -1;
                GameCanvas.redrawBuffer = -1;
                for (int j = 0; j < 64; j++) {
                    GameCanvas.cellRedraw[j] = 2;
                }
                if (getState() == 22) {
                    if (GameCanvas.resumeSaved) {
                        Screens.openStory(1);
                    } else {
                        GameCanvas.unlockedChapter = BoardLogic.firstOpenChapter();
                        GameCanvas.stage = GameCanvas.unlockedChapter;
                    }
                } else if (GameCanvas.gameSubState == 7) {
                    for (int n = 2; n < GameCanvas.subStateTimer + 1; n++) {
                        int cell = n - 2;
                        if (cell >= 0) {
                            int col = cell % GameCanvas.boardWidth;
                            int row = cell / GameCanvas.boardWidth;
                            int first = col + row * 8;
                            // mirrored cell on the opposite side of the board
                            int mirror = GameCanvas.boardWidth - col - 1 + (GameCanvas.boardHeight - row - 1) * 8;
                            if (mirror < first) {
                                return;
                            }
                            GameCanvas.cellVelocity[first] = -1;
                            GameCanvas.cellVelocity[mirror] = -1;
                        }
                    }
                }
                if (GameCanvas.menuFromGame) {
                    GameCanvas.menuFromGame = false;
                    return;
                }
                break;
            case 36:
                setCommandList(GameCanvas.menuRestartConfirm);
                GameCanvas.menuSelection = 2;
                return;
            case 37:
                setCommandList(GameCanvas.menuSound);
                GameCanvas.menuSelection = 2;
                return;
            case 39:
                if (GameCanvas.challengeMode) {
                    GameCanvas.unlockedChapter = GameCanvas.challengeChapter;
                    GameCanvas.stage = GameCanvas.challengeChapter;
                } else {
                    GameCanvas.stage = GameCanvas.unlockedChapter;
                }
                if (GameCanvas.gameType == 7) {
                    GameCanvas.lifetimeScore += GameCanvas.totalScore;
                    if (GameCanvas.totalScore > GameCanvas.highestScore) {
                        GameCanvas.highestScore = GameCanvas.totalScore;
                    }
                    GameLogic.persistGame(true);
                }
                GameCanvas.quitRequested = true;
                if (BoardLogic.hasNextLevel() && GameCanvas.gameStarted == 0) {
                    BoardLogic.endSession();
                    clearStack();
                    return;
                }
                break;
            case 40:
            case 64:
                if (GameCanvas.currentMenu == GameCanvas.menuSettings) {
                    GameLogic.persistGame(true);
                }
                Screens.resetInputState(2);
                popScreen();
                GameCanvas.redrawScreen = -1;
                GameCanvas.redrawBuffer = -1;
                for (int j = 0; j < 64; j++) {
                    GameCanvas.cellRedraw[j] = 2;
                }
                if (GameCanvas.currentMenu == GameCanvas.mainMenu) {
                    GameCanvas.stateTimer = -1;
                }
                if (GameCanvas.gameSubState == 7) {
                    for (int n = 2; n < GameCanvas.subStateTimer + 1; n++) {
                        int cell = n - 2;
                        if (cell >= 0) {
                            int col = cell % GameCanvas.boardWidth;
                            int row = cell / GameCanvas.boardWidth;
                            int first = col + row * 8;
                            int mirror = GameCanvas.boardWidth - col - 1 + (GameCanvas.boardHeight - row - 1) * 8;
                            if (mirror < first) {
                                return;
                            }
                            GameCanvas.cellVelocity[first] = -1;
                            GameCanvas.cellVelocity[mirror] = -1;
                        }
                    }
                }
                if (GameCanvas.menuFromGame) {
                    GameCanvas.menuFromGame = false;
                    return;
                }
                break;
            case 42:
                GameLogic.resetState();
                GameLogic.persistGame(true);
                GameCanvas.hasSave = false;
                setCommandList(GameCanvas.menuResetDone);
                return;
            case 43:
                popScreen();
                GameCanvas.redrawScreen = -1;
                Screens.resetInputState(0);
                return;
            case 45:
                GameCanvas.resumeAvailable = false;
                GameLogic.closeDialog();
                GameCanvas.hintEnabled = false;
                if (GameCanvas.challengeMode) {
                    GameCanvas.unlockedChapter = GameCanvas.challengeChapter;
                    GameCanvas.stage = GameCanvas.challengeChapter;
                } else {
                    GameCanvas.stage = GameCanvas.unlockedChapter;
                }
                clearStack();
                BoardLogic.releaseSprites();
                unloadImages();
                switchState(2);
                GameCanvas.gameType = 0;
                GameCanvas.challengeMode = false;
                GameCanvas.timeAttack = false;
                setCommandList(GameCanvas.mainMenu);
                if (BoardLogic.hasNextLevel() && GameCanvas.gameStarted == 0) {
                    BoardLogic.endSession();
                    return;
                }
                break;
            case 46:
                if (GameCanvas.challengeMode && GameCanvas.currentMenu == GameCanvas.menuResult) {
                    while (GameCanvas.menuDepth >= 1) {
                        popScreen();
                    }
                    setCommandList(GameCanvas.menuResult);
                    return;
                }
                if (GameCanvas.currentMenu == GameCanvas.menuAbout) {
                    GameCanvas.allChaptersDone = false;
                    GameLogic.persistGame(true);
                    GameLogic.clearSprites();
                    while (GameCanvas.menuDepth >= 1) {
                        popScreen();
                    }
                }
                // falls through
            case 55:
                if (GameCanvas.challengeMode && GameCanvas.currentMenu == GameCanvas.menuResult) {
                    GameLogic.persistGame(true);
                    while (GameCanvas.menuDepth >= 1) {
                        popScreen();
                    }
                    setCommandList(GameCanvas.menuResult);
                    return;
                }
                popScreen();
                GameCanvas.redrawScreen = -1;
                Screens.resetInputState(0);
                return;
            case 48:
                GameCanvas.continueMode = true;
                GameCanvas.loadingStep = 0;
                BoardLogic.endSession();
                GameCanvas.loadStoryArt = true;
                GameCanvas.pushMenu(15);
                GameCanvas.redrawBuffer = -1;
                GameCanvas.redrawScreen = -1;
                if (GameCanvas.progressPoints <= 0) {
                    GameCanvas.progressPoints = 4;
                    GameCanvas.rowBuffer[0] = 1;
                }
                GameCanvas.unlockedChapter = GameCanvas.progressPoints / 8;
                GameCanvas.stage = GameCanvas.unlockedChapter;
                GameCanvas.backgroundIndex = GameCanvas.chapterColors[GameCanvas.stage];
                GameCanvas.setAfterChapterLoad(0);
                switchState(21);
                Screens.stopSound();
                return;
            case 49:
                popScreen();
                return;
            case 51:
                refreshBoard();
                if (GameCanvas.gameType == 7) {
                    GameCanvas.lifetimeScore += GameCanvas.totalScore;
                    if (GameCanvas.totalScore > GameCanvas.highestScore) {
                        GameCanvas.highestScore = GameCanvas.totalScore;
                    }
                }
                GameLogic.persistGame(true);
                GameLogic.clearSprites();
                while (GameCanvas.menuDepth >= 1) {
                    popScreen();
                }
                break;
            case 52:
                GameLogic.clearSprites();
                popScreen();
                return;
            case 54:
                GameLogic.closeDialog();
                GameCanvas.hintEnabled = false;
                if (!GameCanvas.careerMode && GameCanvas.challengeMode && !GameCanvas.menuFromGame) {
                    GameLogic.persistGame(true);
                    GameCanvas.totalScore = 0;
                    GameCanvas.bonusScore = 0;
                    GameLogic.resetTileCounts();
                    switchState(4);
                    GameCanvas.redrawScreen = -1;
                    GameCanvas.redrawBuffer = -1;
                    GameLogic.restartLevel();
                    return;
                }
                GameLogic.restartLevel();
                popScreen();
                popScreen();
                if (GameCanvas.menuFromGame) {
                    GameCanvas.menuFromGame = false;
                    return;
                }
                break;
            case 57:
                GameCanvas.timeAttack = false;
                GameCanvas.moveCounter = 0;
                GameLogic.persistGame(true);
                popScreen();
                GameCanvas.totalScore = 0;
                GameCanvas.bonusScore = 0;
                GameLogic.resetTileCounts();
                switchState(4);
                GameCanvas.redrawScreen = -1;
                GameCanvas.redrawBuffer = -1;
                GameLogic.restartLevel();
                if (GameCanvas.gameType == 0) {
                    BoardLogic.showTip(2);
                    return;
                }
                break;
            case 58:
                GameCanvas.resumeAvailable = false;
                GameCanvas.screenChanged = true;
                refreshBoard();
                if (GameCanvas.currentMenu == GameCanvas.menuGameOver && !GameCanvas.challengeMode) {
                    GameCanvas.redrawBuffer = -1;
                    clearStack();
                    switchState(2);
                    setCommandList(GameCanvas.mainMenu);
                    if (GameCanvas.currentMenu == GameCanvas.menuAbout) {
                        GameCanvas.fontPalette.setColor(16759296);
                        GameCanvas.headerFont.setPalette(0);
                        GameCanvas.allChaptersDone = false;
                        if (ObjSplash.isAvailable()) {
                            unloadImages();
                            GameLogic.clearSprites();
                            while (GameCanvas.menuDepth >= 1) {
                                popScreen();
                            }
                            if (GameCanvas.chapterSprites != null) {
                                GameCanvas.chapterSprites[2] = null;
                            }
                            switchState(10);
                            Screens.stopSound();
                            GameCanvas.storeVisited = true;
                            GameLogic.persistGame(true);
                            ObjSplash.open(Screens.getString(390), 0);
                            return;
                        }
                        break;
                    }
                    if (GameCanvas.gameType == 7) {
                        GameCanvas.screenChanged = false;
                        GameCanvas.timeAttack = true;
                        switchState(4);
                        GameLogic.startLevelSetup();
                        GameLogic.persistGame(true);
                        System.out.println("");
                        return;
                    }
                    if (GameCanvas.currentMenu == GameCanvas.menuMainMenuConfirm) {
                        for (int k = 0; k < 2; k++) {
                            while (!GameCanvas.particles[k].isFinished()) {
                                GameCanvas.particles[k].update();
                            }
                        }
                    }
                    GameLogic.persistGame(true);
                    GameLogic.clearSprites();
                    while (GameCanvas.menuDepth >= 1) {
                        popScreen();
                    }
                    break;
                }
                GameCanvas.loadStoryArt = true;
                clearStack();
                GameCanvas.pushMenu(2);
                GameCanvas.redrawBuffer = -1;
                GameCanvas.redrawScreen = -1;
                switchState(23);
                GameCanvas.loadingStep = 0;
                GameCanvas.currentMenu = GameCanvas.mainMenu;
                return;
            case 60:
                GameCanvas.soundEnabled = true;
                switchState(2);
                Screens.stopSound();
                GameCanvas.playSound(3, 3, 3);
                setCommandList(GameCanvas.menuTitle);
                return;
            case 61:
                GameCanvas.soundEnabled = false;
                switchState(2);
                setCommandList(GameCanvas.menuTitle);
                return;
            case 65:
                if (GameCanvas.menuEnabledCount > 0) {
                    playSelectSound(GameCanvas.currentMenu[GameCanvas.menuSelection] & 0xffff);
                    GameCanvas.menuTransition = 5;
                    return;
                }
                break;
            case 72:
            case 73:
            case 74:
            case 75: {
                unloadImages();
                pushScreen();
                if (GameCanvas.chapterSprites != null) {
                    GameCanvas.chapterSprites[2] = null;
                }
                switchState(10);
                Screens.stopSound();
                if (command == 72) {
                    GameCanvas.storeVisited = true;
                }
                GameLogic.persistGame(true);
                if (Integer.parseInt(Screens.getString(384)) >= 0) {
                    String target = Screens.getString(390);
                    if (command == 72) {
                        ObjSplash.open(target, 0);
                        GameCanvas.storeOpened = true;
                        break;
                    }
                    if (command == 75) {
                        ObjSplash.openCatalog();
                        GameCanvas.catalogOpened = true;
                    }
                    return;
                }
                break;
            }
            case 395:
                GameCanvas.loadStoryArt = true;
                pushScreen();
                GameCanvas.redrawBuffer = -1;
                GameCanvas.redrawScreen = -1;
                switchState(23);
                GameCanvas.loadingStep = 0;
                return;
            case 403:
                setCommandList(GameCanvas.menuSettingsLite);
                return;
            case 405:
                GameCanvas.layoutOption = (GameCanvas.layoutOption + 1) % 2;
                GameCanvas.stateTimer = 0;
                return;
            case 413:
                if (GameCanvas.level != 6 && GameCanvas.level != 13 && GameCanvas.level != 20 && GameCanvas.level != 27 && GameCanvas.level != 34 && GameCanvas.level != 41 && GameCanvas.level != 48
                        && GameCanvas.level != 55) {
                    if (!GameCanvas.menuFromGame && GameCanvas.currentMenu == GameCanvas.menuResult && !GameCanvas.levelWon || BoardLogic.hasNextLevel()) {
                        GameCanvas.level++;
                        BoardLogic.beginChallengeLevel();
                    }
                    break;
                }
                GameCanvas.loadStoryArt = true;
                GameCanvas.pushMenu(2);
                GameCanvas.redrawBuffer = -1;
                GameCanvas.redrawScreen = -1;
                switchState(23);
                GameCanvas.loadingStep = 0;
                return;
            default:
                break;
        }
    }

    private static void drawLabel(int y, int textId) {
        GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Screens.getString(textId), 10, y, Graphics.TOP | Graphics.LEFT);
    }

    private static int drawPair(int y, int textId, String value) {
        int rowCount = 1;
        String label = Screens.getString(textId);
        String valueText = value;
        GameCanvas.headerFont.measure(label);
        int labelWidth = Font.textWidth;
        GameCanvas.headerFont.measure(valueText);
        int valueWidth = Font.textWidth;
        int spacing = GameCanvas.headerFont.lineSpacing;
        GameCanvas.headerFont.lineSpacing = 5;
        if (labelWidth + valueWidth >= 108) {
            if (labelWidth >= 81) {
                short[] lines = GameCanvas.headerFont.wrapText(label, 81);
                GameCanvas.headerFont.lineSpacing = 3;
                GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, label, lines, 10, y - 9, 0, -1, Graphics.TOP | Graphics.LEFT);
                GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, valueText, 118, y, Graphics.TOP | Graphics.RIGHT);
            } else {
                GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, label, 10, y, Graphics.TOP | Graphics.LEFT);
                GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, valueText, 118, y + 9, Graphics.TOP | Graphics.RIGHT);
            }
            rowCount++;
        } else {
            GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, label, 10, y, Graphics.TOP | Graphics.LEFT);
            GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, valueText, 118, y, Graphics.TOP | Graphics.RIGHT);
        }
        GameCanvas.headerFont.lineSpacing = spacing;
        return rowCount;
    }

    private static void drawDetailPage(Graphics g) {
        switch (GameCanvas.pageTitleId) {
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
                String text = Screens.getString(GameCanvas.textIds[(GameCanvas.pageIndex * 2) + 1]);
                GameCanvas.drawPopup(GameCanvas.bufferGraphics, 80, 136, GameCanvas.headerFont, Screens.getString(33), GameCanvas.headerFont, "", 116, 1, null, -1, false, 81, GameCanvas.pageIndex + 1, GameCanvas.pageCount);
                GameCanvas.fontPalette.setColor(15267984);
                GameCanvas.headerFont.setPalette(1);
                GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Screens.getString(GameCanvas.pageTitleId), 64, 20, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.fontPalette.setColor(15267984);
                GameCanvas.headerFont.setPalette(0);
                GameCanvas.headerFont.wrapText(text, 116);
                GameCanvas.fontPalette.setColor(16777215);
                GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, text, Font.lineSizes, 64, 83, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
                return;
            case 228:
                drawInfoPage(g, true);
                return;
            case 244:
                drawItemDetail(245, 4, GameCanvas.bufferGraphics);
                return;
            case 248:
                drawItemDetail(252, 2, GameCanvas.bufferGraphics);
                return;
            default:
                return;
        }
    }

    public static void updateAwardScreen() {
        GameCanvas.subStateTimer++;
        if (GameCanvas.cursorSprite != null) {
            GameCanvas.cursorSprite.step();
        }
        if (GameCanvas.subStateTimer == 1) {
            Screens.startSound(12);
            GameLogic.persistGame(true);
        }
        if (GameCanvas.subStateTimer >= 10 && (GameCanvas.keysDown & 16416) != 0) {
            Screens.stopSound();
            if (Screens.countPendingAchievements() > 0) {
                if (GameCanvas.xpUpdatePending) {
                    Screens.addExperience();
                }
                GameCanvas.announcedAchievement = Screens.popAchievement();
                for (int n = 8; n < GameCanvas.achievementFlags.length; n++) {
                    if (GameCanvas.achievementFlags[n] == 0) {
                        GameCanvas.achievementFlags[n] = (byte) GameCanvas.announcedAchievement;
                        break;
                    }
                }
                GameCanvas.subStateTimer = 0;
                GameCanvas.redrawScreen = -1;
                GameCanvas.redrawBuffer = -1;
            } else {
                GameCanvas.advanceRequested = true;
                GameCanvas.xpUpdatePending = true;
                if (GameCanvas.xpUpdatePending) {
                    Screens.addExperience();
                }
                GameCanvas.announcedAchievement = 0;
                if (Screens.isKeyFound()) {
                    Screens.showKeyFound();
                } else {
                    if (GameCanvas.challengeMode) {
                        switchState(2);
                        setCommandList(GameCanvas.menuResult);
                        return;
                    }
                    if (GameCanvas.levelCleared[GameCanvas.levelCleared.length - 1] == 1) {
                        Screens.stopSound();
                        GameCanvas.allChaptersDone = false;
                        GameCanvas.allChaptersDone = false;
                        GameLogic.persistGame(true);
                        GameLogic.clearSprites();
                        openPageScreen(3, 0, 7);
                        if (GameCanvas.soundEnabled) {
                            GameCanvas.playSound(3, 3, 3);
                        }
                        return;
                    }
                    GameLogic.goToNextLevel();
                }
            }
        }
        if (GameCanvas.unlockNotified == 0 && Screens.countPendingAchievements() > 0) {
            GameCanvas.advanceRequested = true;
            GameCanvas.xpUpdatePending = true;
            if (GameCanvas.xpUpdatePending) {
                Screens.addExperience();
            }
            GameCanvas.announcedAchievement = Screens.popAchievement();
            for (int n = 8; n < GameCanvas.achievementFlags.length; n++) {
                if (GameCanvas.achievementFlags[n] == 0) {
                    GameCanvas.achievementFlags[n] = (byte) GameCanvas.announcedAchievement;
                    break;
                }
            }
            GameCanvas.subStateTimer = 0;
            GameCanvas.redrawScreen = -1;
            GameCanvas.redrawBuffer = -1;
            GameCanvas.unlockNotified++;
        } else if (Screens.countPendingAchievements() == 0) {
            GameCanvas.unlockNotified = 0;
        }
        GameCanvas.redrawScreen = -1;
        if (GameCanvas.popupVisible && GameCanvas.languageIndex == 0) {
            GameCanvas.popupVisible = false;
        }
    }

    private static void updateMenuScreen() {
        if (GameCanvas.menuMusicPending) {
            if (GameCanvas.musicDelay > 10) {
                GameCanvas.playSound(3, 3, 3);
                GameCanvas.menuMusicPending = false;
                GameCanvas.musicDelay = 0;
            }
            GameCanvas.musicDelay++;
            GameCanvas.storeOpened = false;
        }
        if (GameCanvas.levelCleared[GameCanvas.levelCleared.length - 1] == 1) {
            GameCanvas.keyLocked = false;
            BoardLogic.endSession();
        }
        GameCanvas.confirmPending = false;
        GameCanvas.timeAttack = false;
        GameCanvas.chapterRevisited = false;
        GameCanvas.continueMode = false;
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
            g.setColor(GameCanvas.highlightColors[row]);
            g.drawLine(13, y + row, 13 + fill, y + row);
        }
    }

    private static void playSelectSound(int command) {
        if (command != 65 && command != 26 && command != 60 && command != 61) {
            GameCanvas.playSound(14, 1, 4);
            if (command != 28) {
                Screens.startSound(28);
            }
        }
    }

    private static void drawInfoPage(Graphics g, boolean full) {
        String title = "";
        int textId = GameCanvas.textIds[(GameCanvas.pageIndex * 2) + 1];
        int iconId = 24;
        String body = "";
        switch (textId) {
            case 205:
                title = Screens.getString(GameCanvas.pageTitleId);
                body = "" + Screens.getString(textId) + Screens.getColon() + '\u0001' + '\u00ff' + "\n" + Screens.getString(207);
                iconId = 0x18 | 0x80000;
                break;
            case 210:
                title = Screens.getString(GameCanvas.pageTitleId);
                body = "" + Screens.getString(textId) + Screens.getColon() + '\u0001' + '\u00ff' + "\n" + Screens.getString(211);
                iconId = -2;
                break;
            case 212:
                title = Screens.getString(GameCanvas.pageTitleId);
                body = "" + Screens.getString(textId) + Screens.getColon() + '\u0001' + '\u00ff' + "\n" + Screens.getString(213) + "\n" + Screens.getString(214);
                iconId = 4120;
                break;
            case 215:
                title = Screens.getString(GameCanvas.pageTitleId);
                body = "" + Screens.getString(textId) + Screens.getColon() + '\u0001' + '\u00ff' + "\n" + Screens.getString(216) + "\n" + Screens.getString(217);
                iconId = 3864;
                break;
            case 218:
                title = Screens.getString(GameCanvas.pageTitleId);
                body = "" + Screens.getString(textId) + Screens.getColon() + '\u0001' + '\u00ff' + "\n" + Screens.getString(219) + "\n" + Screens.getString(222);
                iconId = 16408;
                break;
            case 223:
                title = Screens.getString(GameCanvas.pageTitleId);
                body = "" + Screens.getString(textId) + Screens.getColon() + '\u0001' + '\u00ff' + "\n" + Screens.getString(224) + "\n" + Screens.getString(225);
                iconId = 0x18 | 0x10000;
                break;
            case 242:
                title = Screens.getString(242);
                body = "" + Screens.getString(243);
                iconId = 29;
                break;
            case 253:
                title = Screens.getString(253);
                body = "" + Screens.getString(254);
                iconId = 0;
                break;
            default:
                break;
        }
        if (full) {
            GameCanvas.drawPopup(GameCanvas.bufferGraphics, 80, 136, GameCanvas.headerFont, Screens.getString(33), GameCanvas.headerFont, "", 116, 1, null, -1, false, 81, GameCanvas.pageIndex + 1, GameCanvas.pageCount);
            GameCanvas.fontPalette.setColor(15267984);
            GameCanvas.headerFont.setPalette(1);
            GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, title, 64, 20, Graphics.VCENTER | Graphics.HCENTER);
            GameCanvas.fontPalette.setColor(16777215);
            GameCanvas.headerFont.setPalette(0);
            GameCanvas.headerFont.wrapText(body, 116);
            GameCanvas.fontPalette.setColor(16777215);
            GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, body, Font.lineSizes, 64, 98, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        if (iconId == -1) {
            return;
        }
        if (iconId == -2) {
            return;
        }
        if (iconId == 0) {
            GameCanvas.sprites[28].paintFrame(g, 66, 64, 38, 0, 0, 0);
            return;
        }
        BoardLogic.drawPiece(g, iconId, 64, 38, false);
        BoardLogic.drawPieceOverlay(g, iconId, 64, 38);
    }

    private static void updateInput() {
        if (GameCanvas.menuTransition > 0) {
            GameCanvas.menuTransition--;
            if (GameCanvas.menuTransition == 0) {
                handleAction(GameCanvas.currentMenu[GameCanvas.menuSelection]);
            }
            return;
        }
        if (GameCanvas.cheatUnlocked && GameCanvas.currentMenu == GameCanvas.menuConfirm) {
            GameCanvas.chapterMask = 255;
            GameCanvas.redrawBuffer = -1;
            GameCanvas.redrawScreen = -1;
            setScreen(GameCanvas.menuConfirm, 1);
            GameCanvas.cheatStep = 0;
            return;
        }
        if (GameCanvas.menuEnabledCount > 0) {
            int previous = GameCanvas.menuSelection;
            if ((GameCanvas.keysDown & 1028) != 0) {
                GameCanvas.playSound(2, 1, 4);
                do {
                    if (GameCanvas.currentMenu == GameCanvas.menuMainMenuConfirm && GameCanvas.currentMenu == GameCanvas.menuRestartConfirm) {
                        if (GameCanvas.level == 55 && GameCanvas.challengeMode && GameCanvas.currentMenu != GameCanvas.menuPause) {
                            GameCanvas.menuSelection -= 2;
                        } else if (BoardLogic.hasNextLevel() || GameCanvas.menuFromGame || GameCanvas.currentMenu != GameCanvas.menuResult || !GameCanvas.levelWon) {
                            GameCanvas.menuSelection--;
                        } else {
                            GameCanvas.menuSelection -= 2;
                        }
                    } else {
                        GameCanvas.menuSelection--;
                    }
                    if (GameCanvas.menuSelection <= 0) {
                        GameCanvas.menuSelection = GameCanvas.currentMenu.length - 3;
                    }
                } while ((GameCanvas.currentMenu[GameCanvas.menuSelection] & 720896) != 0);
                GameCanvas.scrollDirection = 2;
                GameCanvas.scrollTimer = 0;
                updateScroll();
            } else if ((GameCanvas.keysDown & 2304) != 0) {
                GameCanvas.playSound(2, 1, 4);
                do {
                    if (GameCanvas.currentMenu == GameCanvas.menuMainMenuConfirm && GameCanvas.currentMenu == GameCanvas.menuRestartConfirm) {
                        if (GameCanvas.level == 55 && GameCanvas.challengeMode && GameCanvas.currentMenu != GameCanvas.menuPause) {
                            GameCanvas.menuSelection += 2;
                        } else if (BoardLogic.hasNextLevel() || GameCanvas.menuFromGame || GameCanvas.currentMenu != GameCanvas.menuResult || !GameCanvas.levelWon) {
                            GameCanvas.menuSelection++;
                        } else {
                            GameCanvas.menuSelection += 2;
                        }
                    } else {
                        GameCanvas.menuSelection++;
                    }
                    if (GameCanvas.menuSelection > GameCanvas.currentMenu.length - 3) {
                        GameCanvas.menuSelection = 1;
                    }
                } while ((GameCanvas.currentMenu[GameCanvas.menuSelection] & 720896) != 0);
                GameCanvas.scrollDirection = 3;
                GameCanvas.scrollTimer = 0;
                updateScroll();
            }
            if (previous != GameCanvas.menuSelection) {
                BoardLogic.resetHighlight();
            }
        }
        if (GameCanvas.currentMenu == GameCanvas.menuResetDone) {
            if ((GameCanvas.keysDown & 16416) != 0) {
                popScreen();
                popScreen();
                GameCanvas.redrawScreen = -1;
                Screens.resetInputState(0);
            }
        } else if (GameCanvas.currentMenu == GameCanvas.menuTitle) {
            if ((GameCanvas.keysDown & 16416) != 0) {
                Screens.startSound(2);
                setCommandList(GameCanvas.mainMenu);
            }
        } else if (GameCanvas.currentMenu != GameCanvas.menuAbout) {
            if ((GameCanvas.keysDown & 32768) != 0) {
                if (GameCanvas.leftSoftKey != 71) {
                    handleAction(GameCanvas.leftSoftKey);
                }
            } else if ((GameCanvas.keysDown & 65536) != 0) {
                if (GameCanvas.rightSoftKey != 71) {
                    handleAction(GameCanvas.rightSoftKey);
                }
            } else if ((GameCanvas.keysDown & 16416) != 0 && (GameCanvas.currentMenu[GameCanvas.menuSelection] & 65536) == 0 && GameCanvas.menuEnabledCount > 0) {
                playSelectSound(GameCanvas.currentMenu[GameCanvas.menuSelection] & 0xffff);
                GameCanvas.menuTransition = 5;
            }
        } else if (GameCanvas.keysDown != 0) {
            handleAction(GameCanvas.currentMenu[GameCanvas.menuSelection]);
        }
    }

    public static int getState() {
        return GameCanvas.state;
    }

    public static void clearStack() {
        GameCanvas.menuDepth = -1;
        GameCanvas.stateTimer = 0;
    }

    public static void advanceSheetLoading() {
        switch (GameCanvas.loadingPhase) {
            case 0:
                BoardLogic.releaseSprites();
                Screens.loadLibrary("/i0", true);
                if (GameCanvas.mapFont == null) {
                    GameCanvas.mapFont = new Font();
                    GameCanvas.mapFont.load(Screens.readLibEntry(0, false), 0);
                    for (int i = 0; i < GameCanvas.mapFont.paletteCount; i++) {
                        GameCanvas.mapFont.buildCache(i, 0, -1, -1);
                    }
                    GameCanvas.mapFont.releaseData();
                }
                Screens.closeLibrary();
                break;
            case 1:
                Screens.loadLibrary("/g2", true);
                GameCanvas.resourceIndex = 17;
                break;
            case 2:
                if (GameCanvas.resourceIndex < 41) {
                    if (GameCanvas.sprites[GameCanvas.resourceIndex] == null) {
                        GameCanvas.sprites[GameCanvas.resourceIndex] = new Font();
                        GameCanvas.sprites[GameCanvas.resourceIndex].load(Screens.readLibEntry(GameCanvas.resourceIndex - 17, false), 0);
                        if (GameCanvas.spriteCacheFlags[GameCanvas.resourceIndex]) {
                            for (int i = 0; i < GameCanvas.sprites[GameCanvas.resourceIndex].paletteCount; i++) {
                                GameCanvas.sprites[GameCanvas.resourceIndex].buildCache(i, 0, -1, -1);
                            }
                            GameCanvas.sprites[GameCanvas.resourceIndex].releaseData();
                        }
                    }
                    GameCanvas.resourceIndex++;
                    GameCanvas.loadingPhase--;
                }
                break;
            case 3:
                if (GameCanvas.sprites[30] != null) {
                    int palette = GameCanvas.sprites[1].palette;
                    GameCanvas.sprites[30].releaseCache(GameCanvas.sprites[30].palette);
                    GameCanvas.sprites[30].buildCache(palette, 0, -1, -1);
                    GameCanvas.sprites[30].setPalette(palette);
                }
                Screens.closeLibrary();
                break;
            case 4:
                if (GameCanvas.returnAfterLoad) {
                    GameCanvas.redrawBuffer = -1;
                    GameCanvas.redrawScreen = -1;
                    popScreen();
                    GameLogic.clearSprites();
                    GameCanvas.sprites[13].setPalette(0);
                    GameCanvas.returnAfterLoad = false;
                }
                if (GameCanvas.backPending) {
                    BoardLogic.beginLevel();
                    GameCanvas.backPending = false;
                }
                GameCanvas.redrawBuffer = -1;
                GameCanvas.redrawScreen = -1;
                break;
            default:
                break;
        }
        GameCanvas.loadingPhase++;
        GameCanvas.loadingStep++;
    }

    private static void drawKeyPage(String body) {
        int textWidth = 102;
        boolean unlocked = Screens.containsByte(GameCanvas.rankLevels[GameCanvas.pageIndex]);
        if (!unlocked) {
            String text = body;
            byte level = GameCanvas.rankLevels[GameCanvas.pageIndex];
            if (level < 7) {
                text = Screens.getString(181 + (level / 7 + 1)) + "\n" + Screens.getString(421);
            } else if (level < 14) {
                text = Screens.getString(181 + (level / 7 + 2)) + "\n" + Screens.getString(421);
            } else if (level < 21) {
                text = Screens.getString(181 + (level / 7 + 3)) + "\n" + Screens.getString(421);
            } else if (level < 28) {
                text = Screens.getString(181 + (level / 7 + 4)) + "\n" + Screens.getString(421);
            } else if (level < 35) {
                text = Screens.getString(181 + (level / 7 + 5)) + "\n" + Screens.getString(421);
            } else if (level < 42) {
                text = Screens.getString(181 + (level / 7 + 6)) + "\n" + Screens.getString(421);
            } else if (level < 49) {
                text = Screens.getString(181 + (level / 7 + 7)) + "\n" + Screens.getString(421);
            } else if (level < 56) {
                text = Screens.getString(181 + (level / 7 + 8)) + "\n" + Screens.getString(421);
            }
            GameCanvas.drawPopup(GameCanvas.bufferGraphics, 80, 126, GameCanvas.headerFont, Screens.getString(GameCanvas.pageTitleId), GameCanvas.headerFont, "\n\n\n\n\n\n\n\n", 118, 1, null, -1, false, 41, GameCanvas.pageIndex + 1, GameCanvas.pageCount);
            GameCanvas.headerFont.wrapText(text, 116);
            GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, text, Font.lineSizes, 64, 100, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
            GameCanvas.sprites[27].paintFrame(GameCanvas.bufferGraphics, 0, 64, 66, 0, 0, 0);
            return;
        }
        GameLogic.clearSprites();
        GameCanvas.redrawScreen = -1;
        System.gc();
        String text = body;
        if (getState() == 12) {
            byte level = GameCanvas.rankLevels[GameCanvas.pageIndex];
            if (level < 7) {
                text = Screens.getString(181 + (level / 7 + 1));
            } else if (level < 14) {
                text = Screens.getString(181 + (level / 7 + 2));
            } else if (level < 21) {
                text = Screens.getString(181 + (level / 7 + 3));
            } else if (level < 28) {
                text = Screens.getString(181 + (level / 7 + 4));
            } else if (level < 35) {
                text = Screens.getString(181 + (level / 7 + 5));
            } else if (level < 42) {
                text = Screens.getString(181 + (level / 7 + 6));
            } else if (level < 49) {
                text = Screens.getString(181 + (level / 7 + 7));
            } else if (level < 56) {
                text = Screens.getString(181 + (level / 7 + 8));
            }
            text = text + " " + Screens.getString(82) + " " + (level % 7);
            textWidth = 118;
        } else {
            GameCanvas.pageIndex = -2;
            GameCanvas.pageCount = -1;
        }
        GameCanvas.drawPopup(GameCanvas.bufferGraphics, 80, 126, GameCanvas.headerFont, getState() == 12 ? Screens.getString(GameCanvas.pageTitleId) : Screens.getString(12), GameCanvas.headerFont, "\n\n\n\n\n\n\n\n", textWidth, 1, null, -1, false, 41, GameCanvas.pageIndex + 1, GameCanvas.pageCount);
        GameCanvas.headerFont.wrapText(text, 116);
        GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, text, Font.lineSizes, 64, 100, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
        GameCanvas.sprites[27].paintFrame(GameCanvas.bufferGraphics, GameCanvas.pageIndex + 1, 64, 66, 0, 0, 0);
        System.gc();
        Screens.resetInputState(2);
    }

    private static void drawWrappedText(Graphics g, int centerY, int width, int indent, Font font, String title, String body, int icon, int spacing) {
        if (spacing != -1) {
            font.lineSpacing = spacing;
        }
        if (icon != -1) {
            width -= 39;
        }
        font.measure(body);
        short[] rowInfo = font.wrapText(body, width);
        int height = rowInfo[0] * Font.lineH + (rowInfo[0] - 1) * font.lineSpacing + 12;
        if (GameCanvas.gameType == 8) {
            if (GameCanvas.bonusLevel) {
                height -= rowInfo[0] / 2 * Font.lineH;
                height -= 282;
            } else if (GameCanvas.finalLevel) {
                height -= rowInfo[0] / 2 * Font.lineH;
                height -= 33;
            } else {
                height -= 13;
            }
        } else if (GameCanvas.gameType == 7 || GameCanvas.gameType == 4) {
            height -= 13;
        }
        drawTitledFrame(g, centerY - (height >> 1), height, font, title);
        int textX = 64;
        if (icon != -1) {
            textX = 83;
        }
        short[] lines = font.wrapText(body, width);
        GameCanvas.fontPalette.setColor(16777215);
        font.setPalette(0);
        font.drawWrapped(g, body, lines, textX, GameCanvas.popupTop + 6 + 3, 0, -1, Graphics.TOP | Graphics.HCENTER);
        if (icon != -1) {
            BoardLogic.drawPiece(g, icon, (textX - (width >> 1)) >> 1, GameCanvas.popupTop + (GameCanvas.popupHeight >> 1), false);
        }
    }

    private static void updateScroll() {
        int half = GameCanvas.menuVisibleItems / 2;
        if (GameCanvas.menuCount > GameCanvas.menuVisibleItems) {
            int shown = 1;
            int n;
            for (n = GameCanvas.menuSelection - 1; n > 0 && shown - 1 < half; n--) {
                if ((GameCanvas.currentMenu[n] & 0x20000) == 0) {
                    shown++;
                }
            }
            int first = n + 1;
            for (int k = GameCanvas.menuSelection + 1; k <= GameCanvas.currentMenu.length - 3 && shown < GameCanvas.menuVisibleItems; k++) {
                if ((GameCanvas.currentMenu[k] & 0x20000) == 0) {
                    shown++;
                }
            }
            for (; shown < GameCanvas.menuVisibleItems && first > 1; first--) {
                if ((GameCanvas.currentMenu[first - 1] & 0x20000) == 0) {
                    shown++;
                }
            }
            if (first != GameCanvas.menuScroll) {
                GameCanvas.menuScroll = first;
                GameCanvas.redrawBuffer = 1;
            }
            return;
        }
        GameCanvas.menuScroll = 1;
    }

    public static void unloadImages() {
        GameCanvas.resourceIndex = 17;
        for (int n = GameCanvas.resourceIndex; n < 41; n++) {
            if (GameCanvas.sprites[n] != null) {
                GameCanvas.sprites[n].unload();
                GameCanvas.sprites[n] = null;
            }
        }
        System.gc();
    }

    private static void drawPicturePage(String body) {
        if ((GameCanvas.unlockedBonuses & 1 << GameCanvas.pageIndex) == 0 && GameCanvas.lockedPreview) {
            String text = Screens.getString(162 + GameCanvas.pageIndex);
            int top = GameCanvas.drawPopup(GameCanvas.bufferGraphics, 80, 126, GameCanvas.headerFont, Screens.getString(GameCanvas.pageTitleId), GameCanvas.headerFont, "\n\n\n\n\n\n\n\n", 118, 1, null, -1, false, 41,
                    GameCanvas.pageIndex + 1, GameCanvas.pageCount);
            GameCanvas.headerFont.wrapText(text, 116);
            GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, text, Font.lineSizes, 64, 108, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
            if (Screens.isAchieved(GameCanvas.pageIndex + 1) && GameCanvas.pageIndex > 7) {
                GameCanvas.sprites[29].paintFrame(GameCanvas.bufferGraphics, GameCanvas.pageIndex - 8, 65, 63, 0, 0, 0);
                int[] rect = new int[4];
                GameCanvas.sprites[29].getFrameRect(rect, 0, 0, 0, 0, 0, 0);
                int height = rect[3] - rect[1] >> 8;
                Sprite sparkle = new Sprite(0, 25, GameCanvas.sprites[13], 2, 64, top - (height >> 1), 8960);
                GameLogic.trackSprite(sparkle);
                GameLogic.addSprite(sparkle);
            } else {
                GameCanvas.sprites[16].paintFrame(GameCanvas.bufferGraphics, 0, 64, 51, 0, 0, 0);
            }
            System.gc();
            return;
        }
        GameLogic.clearSprites();
        GameCanvas.redrawScreen = -1;
        System.gc();
        Font art = new Font();
        if (GameCanvas.pageIndex <= 7) {
            Screens.loadLibrary("/a" + GameCanvas.pageIndex, false);
            art.load(Screens.readLibEntry(0, false), 0);
            Screens.closeLibrary();
        }
        int textWidth;
        if (getState() == 12) {
            body = Screens.getString(162 + GameCanvas.pageIndex);
            textWidth = 118;
        } else {
            textWidth = 102;
            GameCanvas.pageIndex = -2;
            GameCanvas.pageCount = -1;
        }
        int top = GameCanvas.drawPopup(GameCanvas.bufferGraphics, 80, 126, GameCanvas.headerFont, getState() == 12 ? Screens.getString(GameCanvas.pageTitleId) : Screens.getString(12), GameCanvas.headerFont, "\n\n\n\n\n\n", textWidth, 1, null,
                -1, false, 41, GameCanvas.pageIndex + 1, GameCanvas.pageCount);
        GameCanvas.headerFont.wrapText(body, 116);
        GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, body, Font.lineSizes, 64, 108, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
        if (GameCanvas.pageIndex <= 7) {
            art.paintFrame(GameCanvas.bufferGraphics, 0, 64, 51, 0, 0, 0);
        } else {
            GameCanvas.sprites[16].paintFrame(GameCanvas.bufferGraphics, 0, 64, 51, 0, 0, 0);
        }
        if (GameCanvas.pageIndex <= 7) {
            int[] rect = new int[4];
            if (GameCanvas.pageIndex <= 7) {
                art.getFrameRect(rect, 0, 0, 0, 0, 0, 0);
            } else {
                GameCanvas.sprites[16].getFrameRect(rect, 0, 0, 0, 0, 0, 0);
            }
            int height = rect[3] - rect[1] >> 8;
            Sprite sparkle = new Sprite(0, 25, GameCanvas.sprites[13], 2, 64, top - (height >> 1), 8960);
            GameLogic.trackSprite(sparkle);
            GameLogic.addSprite(sparkle);
        }
        if (Screens.isAchieved(GameCanvas.pageIndex + 1) && GameCanvas.pageIndex > 7) {
            GameCanvas.sprites[29].paintFrame(GameCanvas.bufferGraphics, GameCanvas.pageIndex - 8, 65, 63, 0, 0, 0);
            int[] rect = new int[4];
            GameCanvas.sprites[29].getFrameRect(rect, 0, 0, 0, 0, 0, 0);
            int height = rect[3] - rect[1] >> 8;
            Sprite sparkle = new Sprite(0, 25, GameCanvas.sprites[13], 2, 64, top - (height >> 1), 8960);
            GameLogic.trackSprite(sparkle);
            GameLogic.addSprite(sparkle);
        }
        System.gc();
        Screens.resetInputState(2);
    }

    public static boolean recordLevelResult() {
        GameCanvas.newChapter = -1;
        GameCanvas.rewardIndex = -1;
        GameCanvas.newItem = -1;
        GameCanvas.pendingChapterReward = -1;
        GameCanvas.pendingChapterReward = -1;
        if (GameCanvas.gameResult == 0) {
            if (GameCanvas.levelMostLinesAtOnce > GameCanvas.levelBestLinesAtOnce[GameCanvas.level]) {
                GameCanvas.levelBestLinesAtOnce[GameCanvas.level] = GameCanvas.levelMostLinesAtOnce;
            }
            if (GameCanvas.levelComplete && GameCanvas.levelCleared[GameCanvas.level] == 0) {
                GameCanvas.levelCleared[GameCanvas.level] = 1;
                GameCanvas.levelBestScores[GameCanvas.level] = GameCanvas.totalScore;
                GameCanvas.levelMoveCounts[GameCanvas.level] = GameCanvas.moveCount;
                GameCanvas.levelTimes[GameCanvas.level] = GameCanvas.elapsedTime;
                int cleared = 0;
                for (int n = GameCanvas.chapterStart; n < GameCanvas.chapterEnd; n++) {
                    if (GameCanvas.levelCleared[n] == 1) {
                        cleared++;
                    }
                }
                if (cleared % 7 == 0) {
                    GameCanvas.progressPoints += 8;
                    if (GameCanvas.achievementFlags[GameCanvas.stage] == 0) {
                        GameCanvas.achievementFlags[GameCanvas.stage] = 1;
                    } else {
                        GameCanvas.chapterRevisited = true;
                    }
                    GameCanvas.rewardIndex = GameCanvas.progressPoints / 4 - 1;
                    if (GameCanvas.rowBuffer[GameCanvas.rewardIndex] == 0) {
                        GameCanvas.rowBuffer[GameCanvas.rewardIndex] = 1;
                    }
                }
                if (cleared == 7) {
                    if (GameCanvas.unlockedChapter < 7) {
                        GameCanvas.newChapter = GameCanvas.progressPoints / 8;
                    } else {
                        GameCanvas.pendingChapterReward = 7;
                        GameCanvas.allChaptersDone = true;
                    }
                    switch (GameCanvas.rewardIndex) {
                        case 2:
                            GameCanvas.pendingChapterReward = 0;
                            break;
                        case 4:
                            GameCanvas.pendingChapterReward = 1;
                            break;
                        case 6:
                            GameCanvas.pendingChapterReward = 2;
                            break;
                        case 8:
                            GameCanvas.pendingChapterReward = 3;
                            break;
                        case 10:
                            GameCanvas.pendingChapterReward = 4;
                            break;
                        case 12:
                            GameCanvas.pendingChapterReward = 5;
                            break;
                        case 14:
                            GameCanvas.pendingChapterReward = 6;
                            break;
                        default:
                            break;
                    }
                }
            } else if (GameCanvas.levelComplete && GameCanvas.levelCleared[GameCanvas.level] == 1 && GameCanvas.level == GameCanvas.chapterEnd - 1 && GameCanvas.level != 55) {
                GameCanvas.unlockedChapter = GameCanvas.stage + 1;
                if (GameCanvas.unlockedChapter >= 8) {
                    GameCanvas.unlockedChapter = 7;
                }
            }
        }
        if (GameCanvas.progressPoints > 56) {
            GameCanvas.progressPoints = 56;
        }
        if (GameCanvas.pendingChapterReward != -1) {
            GameCanvas.unlockedBonuses |= 1 << GameCanvas.pendingChapterReward;
        }
        return false;
    }

    public static void pushScreen() {
        GameCanvas.menuDepth++;
        GameCanvas.stateStack[GameCanvas.menuDepth] = GameCanvas.state;
        GameCanvas.menuStack[GameCanvas.menuDepth] = GameCanvas.currentMenu;
        GameCanvas.selectionStack[GameCanvas.menuDepth] = GameCanvas.menuSelection;
        GameCanvas.menuSelection = 1;
        GameCanvas.stateTimer = 0;
    }

    public static void drawValueRow(int indent, int y, int textId, String value) {
        GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Screens.getString(textId), 10 + indent, y, Graphics.TOP | Graphics.LEFT);
        GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, value, 118, y, Graphics.TOP | Graphics.RIGHT);
    }

    private static void initResources() {
        Screens.loadSoundClips();
        Screens.closeLibrary();
    }

    public static boolean isTutorialCell(int cell) {
        if (GameCanvas.level == 0) {
            int col = cell % 8;
            int row = cell / 8;
            if (col == GameCanvas.tutorialCells[GameCanvas.tutorialIndex][0] && row == GameCanvas.tutorialCells[GameCanvas.tutorialIndex][1]) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static void advanceBoot() {
        if (GameCanvas.stateTimer > 5) {
            GameCanvas.loadingStep++;
        }
        switch (GameCanvas.stateTimer) {
            case 0:
                Screens.initPalette();
                GameCanvas.gemSprites = new Font[2];
                GameCanvas.splashSprites = new Sprite[2];
                Screens.loadLibrary("/s0", true);
                return;
            case 1:
                GameCanvas.gemSprites[0] = new Font();
                GameCanvas.gemSprites[0].load(Screens.readLibEntry(0, false), 0);
                GameCanvas.gemSprites[0].buildCache(0, 0, -1, -1);
                GameCanvas.gemSprites[0].releaseData();
                return;
            case 2:
                GameCanvas.splashSprites[0] = new Sprite(GameCanvas.gemSprites[0], 64, 80, null);
                GameCanvas.splashSprites[0].setAnim(0);
                Screens.closeLibrary();
                return;
            case 3:
                GameCanvas.bufferImage = Image.createImage(128, 160);
                GameCanvas.bufferGraphics = GameCanvas.bufferImage.getGraphics();
                GameCanvas.bufferGraphics.setClip(0, 0, 128, 160);
                GameCanvas.bufferGraphics.setColor(0);
                GameCanvas.bufferGraphics.fillRect(0, 0, 128, 160);
                GameCanvas.sprites = new Font[42];
                Screens.loadLibrary("/g0", true);
                GameCanvas.sprites[0] = new Font();
                GameCanvas.sprites[0].load(Screens.readLibEntry(0, false), 0);
                return;
            case 4:
                if (!GameCanvas.splashSprites[0].isFinished()) {
                    GameCanvas.stateTimer--;
                    return;
                }
                break;
            case 5:
                GameCanvas.loadingStep = 0;
                GameLogic.persistGame(false);
                Screens.loadLibrary("/d0", true);
                return;
            case 6: {
                GameCanvas.lineSprite = new Font();
                byte[] data = Screens.readLibEntry(10, false);
                GameCanvas.lineSprite.load(data, 0);
                for (int n = 0; n < GameCanvas.lineSprite.paletteCount; n++) {
                    GameCanvas.lineSprite.buildCache(n, 0, -1, -1);
                }
                return;
            }
            case 7:
                GameCanvas.hudPalette = new Palette();
                GameCanvas.hudPalette.load("");
                GameCanvas.hudPalette.setColor(16568320);
                GameCanvas.hudFont = new Font();
                GameCanvas.hudFont.attachPalette(GameCanvas.hudPalette);
                return;
            case 8:
                GameCanvas.fontPalette = new Palette();
                GameCanvas.fontPalette.load("");
                GameCanvas.fontPalette.setColor(16777215);
                GameCanvas.headerFont = new Font();
                GameCanvas.headerFont.attachPalette(GameCanvas.fontPalette);
                return;
            case 9:
                GameCanvas.textFont = GameCanvas.headerFont;
                return;
            case 10:
                GameCanvas.scorePalette = new Palette();
                GameCanvas.scorePalette.load("");
                GameCanvas.scorePalette.setColor(11913452);
                GameCanvas.scoreFont = new Font();
                GameCanvas.scoreFont.attachPalette(GameCanvas.scorePalette);
                GameCanvas.numberPalette = new Palette();
                GameCanvas.numberPalette.load("");
                GameCanvas.numberPalette.setColor(14191666);
                GameCanvas.numberFont = new Font();
                GameCanvas.numberFont.attachPalette(GameCanvas.numberPalette);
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
                GameCanvas.helpAnimation = Screens.readLibEntry(6, false);
                GameCanvas.tableData = Screens.readLibEntry(7, false);
                GameCanvas.levelTableSize = GameCanvas.tableData.length / 4;
                GameCanvas.levelTargetScores = new int[GameCanvas.levelTableSize];
                int typeIndex = 0;
                for (int offset = 0; offset < GameCanvas.tableData.length; offset += 4) {
                    GameCanvas.levelTargetScores[typeIndex++] = GameLogic.readIntLE(GameCanvas.tableData, offset);
                }
                GameCanvas.tableData = Screens.readLibEntry(8, false);
                GameCanvas.levelTimeLimits = new int[GameCanvas.levelTableSize];
                int countIndex = 0;
                for (int offset = 0; offset < GameCanvas.tableData.length; offset += 4) {
                    GameCanvas.levelTimeLimits[countIndex++] = GameLogic.readIntLE(GameCanvas.tableData, offset);
                }
                GameCanvas.tableData = null;
                Screens.loadWidthTable();
                Screens.closeLibrary();
                return;
            }
            case 16:
                return;
            case 17:
                Screens.loadLibrary("/g0", true);
                GameCanvas.sprites[12] = new Font();
                GameCanvas.sprites[12].load(Screens.readLibEntry(12, false), 0);
                GameCanvas.sprites[12].buildCache(0, 0, -1, -1);
                GameCanvas.sprites[12].releaseData();
                return;
            case 18:
                GameCanvas.sprites[13] = new Font();
                GameCanvas.sprites[13].load(Screens.readLibEntry(13, false), 0);
                GameCanvas.sprites[13].buildCache(0, 0, -1, -1);
                GameCanvas.sprites[13].buildCache(1, 0, -1, -1);
                GameCanvas.sprites[13].releaseData();
                return;
            case 19:
                return;
            case 20:
                GameCanvas.sprites[1] = new Font();
                GameCanvas.sprites[1].load(Screens.readLibEntry(1, false), 0);
                return;
            case 21:
                GameCanvas.sprites[6] = new Font();
                GameCanvas.sprites[6].load(Screens.readLibEntry(6, false), 0);
                if (GameCanvas.spriteCacheFlags[6]) {
                    GameCanvas.sprites[6].buildCache(0, 0, -1, -1);
                    GameCanvas.sprites[6].releaseData();
                }
                refreshBoard();
                GameCanvas.sprites[9] = new Font();
                GameCanvas.sprites[9].load(Screens.readLibEntry(9, false), 0);
                GameCanvas.sprites[9].buildCache(0, 1, 1, -1);
                GameCanvas.sprites[9].buildCache(0, 3, -1, -1);
                Screens.closeLibrary();
                return;
            case 22:
                if (GameCanvas.splashSprites[0].isFinished()) {
                    GameCanvas.loadingStep = -1;
                    Screens.loadLibrary("/t0", true);
                    Screens.setTextBank(0, Screens.readLibEntry(0, false), Screens.readLibEntry(1, false));
                    Screens.closeLibrary();
                    setScreen(GameCanvas.menuSoundQuestion, 1);
                    GameCanvas.soundEnabled = false;
                    switchState(1);
                    GameCanvas.languageIndex = Integer.parseInt(Screens.getString(384));
                    for (int n = 0; n < 2; n++) {
                        if (n != 1) {
                            GameCanvas.gemSprites[0].unload();
                            GameCanvas.gemSprites[0] = null;
                        }
                    }
                    GameCanvas.gemSprites = null;
                    GameCanvas.splashSprites = null;
                    System.gc();
                }
                break;
            default:
                break;
        }
    }

    public static void drawTutorial(Graphics g) {
        if (GameCanvas.gameSubState == 0 || GameCanvas.gameSubState == 1) {
            drawSkipLabel();
        }
        switch (GameCanvas.tutorialStep) {
            case 1:
                if (GameCanvas.gameSubState == 0) {
                    String s = Screens.getString(410 + GameCanvas.tutorialIndex);
                    GameLogic.openDialog(1);
                    GameLogic.setDialogText(s);
                    GameLogic.setDialogTitle(Screens.getString(62));
                    GameLogic.measureDialog();
                    GameLogic.setDialogSlideModes(5, 5);
                    GameCanvas.tutorialStep = 2;
                    GameCanvas.cursorX = GameCanvas.tutorialCells[GameCanvas.tutorialIndex][0];
                    GameCanvas.cursorY = GameCanvas.tutorialCells[GameCanvas.tutorialIndex][1];
                }
                break;
            case 2: {
                int cell = GameCanvas.tutorialCells[GameCanvas.tutorialIndex][1] * 8 + GameCanvas.tutorialCells[GameCanvas.tutorialIndex][0];
                int x = GameCanvas.cellOffsetX[cell] + 8 - 1;
                int y = GameCanvas.cellOffsetY[cell] + 8 + 21;
                int cursor = GameCanvas.cursorY * 8 + GameCanvas.cursorX;
                if (GameCanvas.gameSubState == 0 && cursor != cell) {
                    GameCanvas.sprites[12].paintAnimFrame(g, 2, GameCanvas.frameCounter / 2 % 2, x, y, 0, 0, 0);
                }
                break;
            }
            default:
                break;
        }
        if ((GameCanvas.keysDown & 0x8000) != 0 && (GameCanvas.gameSubState == 0 || GameCanvas.gameSubState == 1)) {
            resetTutorial();
            GameCanvas.headerFont.wrapText(Screens.getString(67), 112);
            BoardLogic.invalidateArea(82, 149, 45, 11);
            for (int n = 0; n < 8; n++) {
                int cell = 56 + n;
                int x = GameCanvas.cellOffsetX[cell] + 8 - 1;
                int y = GameCanvas.cellOffsetY[cell] + 8 + 21;
                int color = GameCanvas.cells[cell];
                BoardLogic.drawCellBackground(GameCanvas.bufferGraphics, cell, x - 8, y - 8);
                BoardLogic.drawPiece(GameCanvas.bufferGraphics, color, x, y, false);
            }
        }
    }

    public static void releaseBackground() {
        if (GameCanvas.sprites[0] != null) {
            GameCanvas.sprites[0].unload();
            GameCanvas.sprites[0] = null;
        }
    }

    private static void drawStatsPage() {
        switch (GameCanvas.pageIndex) {
            case 0:
                BoardLogic.drawStatRow(39, 90, formatTime(GameCanvas.playTime, true));
                BoardLogic.drawStatRow(46, 91, new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.mostLinesAtOnce, 10, -1)));
                BoardLogic.drawStatRow(53, 92, new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.mostTilesInMove, 10, -1)));
                BoardLogic.drawStatRow(60, 93, new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.linesOfThree, 10, -1)));
                BoardLogic.drawStatRow(67, 94, new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.linesOfFour, 10, -1)));
                BoardLogic.drawStatRow(74, 95, new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.linesOfFive, 10, -1)));
                BoardLogic.drawStatRow(81, 96, new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.lineBombsFired, 10, -1)));
                BoardLogic.drawStatRow(88, 97, new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.areaBombsFired, 10, -1)));
                BoardLogic.drawStatRow(95, 98, new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.lightningFired, 10, -1)));
                BoardLogic.drawStatRow(102, 99, new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.waveBombsFired, 10, -1)));
                return;
            case 1:
                drawLabel(40, 100);
                drawValueRow(0, 47, 101, new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.totalTilesCleared, 10, -1)));
                for (int n = 0; n < 6; n++) {
                    int iconX = n % 2 * 128 / 2 + 30;
                    int valueX = (n % 2 + 1) * 128 / 2 - 10;
                    int y = 61 + (n >> 1) * 21;
                    GameCanvas.sprites[32 + n].paintFrame(GameCanvas.bufferGraphics, 0, iconX, y, 0, 0, 0);
                    GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.tilesClearedByColor[n], 10, -1)), valueX, y, Graphics.VCENTER | Graphics.RIGHT);
                }
                drawPair(145, 102, new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.bonusesFromFour, 10, -1)));
                return;
            case 2:
                drawLabel(39, 4);
                BoardLogic.drawStatRow(46, 109, Screens.formatNumberWithCommas(GameCanvas.careerScore));
                drawLabel(60, 3);
                BoardLogic.drawStatRow(67, 109, Screens.formatNumberWithCommas(GameCanvas.lifetimeScore));
                break;
            default:
                break;
        }
    }

    public static void drawCommands(Graphics g, int rightKey, int leftKey) {
        if (!GameCanvas.backdropDrawn) {
            return;
        }
        if (GameCanvas.highlightedKey != leftKey || GameCanvas.softKeyTimer != rightKey) {
            GameCanvas.highlightedKey = leftKey;
            GameCanvas.softKeyTimer = rightKey;
        }
        int before = GameCanvas.headerFont.palette;
        if (leftKey == 67 || leftKey == 66) {
            if (GameCanvas.unlockedChapter == 3) {
                GameCanvas.fontPalette.setColor(16254984);
            } else {
                GameCanvas.fontPalette.setColor(15267984);
            }
            GameCanvas.headerFont.setPalette(1);
            GameCanvas.headerFont.drawString(g, Screens.getString(leftKey), 4, 158, Graphics.BOTTOM | Graphics.LEFT);
            GameCanvas.fontPalette.setColor(16777215);
            GameCanvas.headerFont.setPalette(before);
        }
        if (rightKey == 67 || rightKey == 66) {
            if (GameCanvas.unlockedChapter == 3) {
                GameCanvas.fontPalette.setColor(16254984);
            } else {
                GameCanvas.fontPalette.setColor(15267984);
            }
            GameCanvas.headerFont.setPalette(1);
            if (rightKey == 67) {
                GameCanvas.headerFont.drawString(g, Screens.getString(rightKey), 124, 158, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                GameCanvas.headerFont.drawString(g, Screens.getString(rightKey), 134, 158, Graphics.BOTTOM | Graphics.RIGHT);
            }
            GameCanvas.fontPalette.setColor(16777215);
            GameCanvas.headerFont.setPalette(before);
        }
        int frame = 0;
        if (rightKey != 71 && rightKey != 67 && rightKey != 66) {
            if (rightKey == 65) {
                frame = 4;
            } else if (rightKey == 64) {
                frame = 5;
            }
            GameCanvas.sprites[9].paintFrame(g, frame, 115, 158, 0, 0, 0);
        }
        if (leftKey != 71 && leftKey != 67 && leftKey != 66) {
            if (leftKey == 65) {
                frame = 4;
            } else if (leftKey == 64) {
                frame = 5;
            }
            GameCanvas.sprites[9].paintFrame(g, frame, 10, 158, 0, 0, 0);
        }
    }

    public static void openPageScreen(int mode, int count, int textId) {
        for (int n = 0; n < 6; n++) {
            GameCanvas.pageOrder[n] = n;
        }
        GameLogic.clearSprites();
        pushScreen();
        GameCanvas.redrawScreen = -1;
        GameCanvas.redrawBuffer = -1;
        switchState(12);
        GameCanvas.pageIndex = 0;
        GameCanvas.pageCount = count;
        GameCanvas.pageMode = mode;
        GameCanvas.pageTitleId = textId;
        if (mode == 3) {
            GameCanvas.pageCount = 1;
            // every empty text entry separates two credit pages
            for (int n = 0; n < 175; n++) {
                if (Screens.getString(438 + n).compareTo("") == 0) {
                    GameCanvas.pageCount++;
                }
            }
        }
    }

    public static void resetTutorial() {
        Screens.startSound(2);
        GameCanvas.tutorialStep = 0;
        GameCanvas.tutorialIndex = 0;
        GameCanvas.tutorialTimer = 0;
    }

    private static void drawBackdrop(Graphics g, int x, int y) {
        if (GameCanvas.sprites[0] == null) {
            Screens.loadLibrary("/g0", true);
            GameCanvas.sprites[0] = new Font();
            GameCanvas.sprites[0].load(Screens.readLibEntry(0, false), 0);
        }
        if (getState() == 2 && GameCanvas.currentMenu == GameCanvas.menuSoundQuestion && GameCanvas.stateTimer == 2) {
            g.setClip(0, 150, 128, 10);
        }
        GameCanvas.sprites[0].paintFrame(g, 0, x, y, 0, 0, 0);
        if (getState() == 2 && GameCanvas.currentMenu == GameCanvas.menuSoundQuestion) {
            g.setClip(0, 0, 128, 160);
        }
    }

    private static void advanceHelpPagesLoading() {
        switch (GameCanvas.loadingPhase) {
            case 0:
                BoardLogic.releaseSprites();
                Screens.loadLibrary("/i0", true);
                if (GameCanvas.mapFont == null) {
                    GameCanvas.mapFont = new Font();
                    GameCanvas.mapFont.load(Screens.readLibEntry(0, false), 0);
                    for (int i = 0; i < GameCanvas.mapFont.paletteCount; i++) {
                        GameCanvas.mapFont.buildCache(i, 0, -1, -1);
                    }
                    GameCanvas.mapFont.releaseData();
                }
                Screens.closeLibrary();
                break;
            case 1:
                Screens.loadLibrary("/g2", true);
                GameCanvas.resourceIndex = 17;
                break;
            case 2:
                if (GameCanvas.resourceIndex < 41) {
                    if (GameCanvas.sprites[GameCanvas.resourceIndex] == null && (GameCanvas.resourceIndex == 32 || GameCanvas.resourceIndex == 28 || GameCanvas.resourceIndex == 38 || GameCanvas.resourceIndex == 22 || GameCanvas.resourceIndex == 23
                            || GameCanvas.resourceIndex == 22 || GameCanvas.resourceIndex == 24 || GameCanvas.resourceIndex == 31 || GameCanvas.resourceIndex == 39 || GameCanvas.resourceIndex == 25)) {
                        GameCanvas.sprites[GameCanvas.resourceIndex] = new Font();
                        GameCanvas.sprites[GameCanvas.resourceIndex].load(Screens.readLibEntry(GameCanvas.resourceIndex - 17, false), 0);
                        if (GameCanvas.spriteCacheFlags[GameCanvas.resourceIndex]) {
                            for (int i = 0; i < GameCanvas.sprites[GameCanvas.resourceIndex].paletteCount; i++) {
                                GameCanvas.sprites[GameCanvas.resourceIndex].buildCache(i, 0, -1, -1);
                            }
                            GameCanvas.sprites[GameCanvas.resourceIndex].releaseData();
                        }
                    }
                    GameCanvas.resourceIndex++;
                    GameCanvas.loadingPhase--;
                }
                break;
            case 3:
                Screens.closeLibrary();
                break;
            case 4:
                if (GameCanvas.returnAfterLoad) {
                    GameCanvas.redrawBuffer = -1;
                    GameCanvas.redrawScreen = -1;
                    popScreen();
                    GameLogic.clearSprites();
                    GameCanvas.sprites[13].setPalette(0);
                    GameCanvas.returnAfterLoad = false;
                }
                if (GameCanvas.backPending) {
                    BoardLogic.beginLevel();
                    GameCanvas.backPending = false;
                }
                GameCanvas.redrawBuffer = -1;
                GameCanvas.redrawScreen = -1;
                break;
            default:
                break;
        }
        GameCanvas.loadingPhase++;
        GameCanvas.loadingStep++;
    }

    public static void drawSoftKeys() {
        int leftFrame = -1;
        int rightFrame = -1;
        GameCanvas.chapterSprites[2].paintFrame(GameCanvas.bufferGraphics, 2, 64, 0, 0, 0, 0);
        if (GameCanvas.currentMenu != GameCanvas.menuGameOver) {
            GameCanvas.sprites[11].paintFrame(GameCanvas.bufferGraphics, 5, -50, 80, 0, 0, 0);
        }
        switch (GameCanvas.gameType) {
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
            GameCanvas.sprites[6].paintFrame(GameCanvas.bufferGraphics, leftFrame, 64, 80, 0, 0, 0);
        }
        if (rightFrame != -1) {
            GameCanvas.sprites[6].paintFrame(GameCanvas.bufferGraphics, rightFrame, 64, 80, 0, 0, 0);
        }
    }

    public static void setScreen(int[] menu, int selection) {
        GameCanvas.stateTimer = 0;
        GameCanvas.menuFromGame = false;
        for (int n = 0; n <= GameCanvas.menuDepth; n++) {
            if (GameCanvas.stateStack[n] == 4) {
                GameCanvas.menuFromGame = true;
                break;
            }
        }
        if (menu == GameCanvas.menuConfirm) {
            for (int i = 0; i < GameCanvas.menuConfirm.length - 3; i++) {
                if ((GameCanvas.chapterMask & (1 << i)) == 0) {
                    GameCanvas.menuConfirm[i + 1] |= 0x10000;
                } else {
                    GameCanvas.menuConfirm[i + 1] &= ~0x10000;
                }
            }
        }
        GameCanvas.menuLineOffsets[0] = 0;
        GameCanvas.menuExtraLines = 0;
        int[] lineBreaks = new int[20];
        GameCanvas.menuWidth = 0;
        GameCanvas.currentMenu = menu;
        GameCanvas.menuSelection = selection;
        if ((!GameCanvas.menuFromGame && getState() == 2 && GameCanvas.currentMenu == GameCanvas.mainMenu && GameCanvas.menuTransition == 0 || getState() == 1) && Screens.getSoundState() != 3) {
            Screens.stopSound();
            if (!GameCanvas.catalogOpened) {
                if (GameCanvas.storeOpened) {
                    GameCanvas.menuMusicPending = true;
                } else {
                    GameCanvas.playSound(3, 3, 3);
                }
            }
        }
        GameCanvas.menuCount = 0;
        GameCanvas.menuEnabledCount = 0;
        for (int n = 1; n <= GameCanvas.currentMenu.length - 3; n++) {
            int command = GameCanvas.currentMenu[n] & ~0xa0000;
            if (command == 395) {
                if (!BoardLogic.hasNextLevel() && GameCanvas.gameCompleted) {
                    GameCanvas.currentMenu[n] |= 0x80000;
                    GameCanvas.currentMenu[n] |= 0x20000;
                    continue;
                }
                GameCanvas.currentMenu[n] &= ~0x80000;
                GameCanvas.currentMenu[n] &= ~0x20000;
            }
            if ((GameCanvas.currentMenu[n] & 0x20000) == 0) {
                GameCanvas.menuCount++;
                if ((GameCanvas.currentMenu[n] & 0x80000) == 0) {
                    GameCanvas.menuEnabledCount++;
                    String s = lookupText(GameCanvas.currentMenu[n] & 0xffff);
                    GameCanvas.menuLineOffsets[n] = (byte) (GameCanvas.menuLineOffsets[n - 1] + (Font.countLines(s, 0, s.length(), '\n', lineBreaks) - 1));
                    GameCanvas.menuExtraLines = GameCanvas.menuLineOffsets[n];
                    GameCanvas.headerFont.measure(s);
                    if (Font.textWidth > GameCanvas.menuWidth) {
                        GameCanvas.menuWidth = Font.textWidth;
                    }
                }
            }
        }
        if (GameCanvas.menuEnabledCount > 0) {
            while ((GameCanvas.currentMenu[GameCanvas.menuSelection] & 0xa0000) != 0) {
                GameCanvas.menuSelection++;
                if (GameCanvas.menuSelection > GameCanvas.currentMenu.length - 3) {
                    GameCanvas.menuSelection = 1;
                }
            }
        }
        GameCanvas.menuVisibleItems = 4;
        if (GameCanvas.currentMenu != GameCanvas.mainMenu) {
            GameCanvas.menuVisibleItems = GameCanvas.currentMenu.length;
        }
        updateScroll();
        GameCanvas.leftSoftKey = GameCanvas.currentMenu[GameCanvas.currentMenu.length - 2];
        GameCanvas.rightSoftKey = GameCanvas.currentMenu[GameCanvas.currentMenu.length - 1];
        GameCanvas.redrawBuffer = -1;
    }

    public static void drawMenuScreen(Graphics g) {
        if (GameCanvas.currentMenu == GameCanvas.menuResetDone) {
            if (GameCanvas.stateTimer == -1) {
                GameCanvas.stateTimer = 0;
            }
            if (GameCanvas.redrawBuffer != 0 || GameCanvas.stateTimer == 0) {
                GameCanvas.sprites[1].paintFrame(GameCanvas.bufferGraphics, 0, 0, 0, 0, 0, 0);
                GameCanvas.bufferGraphics.setColor(16777215);
                GameCanvas.bufferGraphics.fillRect(0, 59, 128, 48);
                GameCanvas.bufferGraphics.setColor(6032647);
                GameCanvas.bufferGraphics.fillRect(0, 60, 128, 46);
                GameCanvas.fontPalette.setColor(16777215);
                int spacing = GameCanvas.headerFont.lineSpacing;
                GameCanvas.headerFont.lineSpacing = 2;
                short[] rowInfo = GameCanvas.headerFont.wrapText(Screens.getString(428), 102);
                GameCanvas.headerFont.setPalette(0);
                GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, Screens.getString(428), rowInfo, 64, 75, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.headerFont.lineSpacing = spacing;
                GameCanvas.redrawBuffer = 0;
            }
            g.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (GameCanvas.frameCounter % 8 < 6) {
                GameCanvas.fontPalette.setColor(16759296);
                GameCanvas.headerFont.setPalette(1);
                GameCanvas.headerFont.drawString(g, Screens.getString(394), 64, 95, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.fontPalette.setColor(16777215);
                GameCanvas.headerFont.setPalette(0);
                return;
            }
        } else {
            if (GameCanvas.currentMenu == GameCanvas.menuTitle) {
                if (GameCanvas.stateTimer == -1) {
                    GameCanvas.stateTimer = 0;
                }
                if (GameCanvas.redrawBuffer != 0 || GameCanvas.stateTimer == 0) {
                    drawBackdrop(GameCanvas.bufferGraphics, 0, 0);
                    GameCanvas.redrawBuffer = 0;
                }
                short[] rowInfo = GameCanvas.headerFont.wrapText(Screens.getString(394), 128);
                int textHeight = (rowInfo[0] - 1) * Font.lineH;
                int extra = textHeight - 6;
                GameCanvas.messageY = 149;
                GameCanvas.bufferGraphics.setColor(16777215);
                GameCanvas.bufferGraphics.fillRect(0, 129 - extra, 128, 20 + extra);
                GameCanvas.bufferGraphics.setColor(6032647);
                GameCanvas.bufferGraphics.fillRect(0, 130 - extra, 128, 18 + extra);
                GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Screens.getString(409), 68, 150, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                if (GameCanvas.stateTimer == -1) {
                    GameCanvas.stateTimer = 0;
                }
                if (GameCanvas.redrawBuffer != 0 || GameCanvas.stateTimer == 0) {
                    Graphics buffer = GameCanvas.bufferGraphics;
                    if (GameCanvas.currentMenu == GameCanvas.mainMenu) {
                    }
                    drawMenu(buffer, false, GameCanvas.textFont);
                    BoardLogic.resetHighlight();
                    GameCanvas.redrawBuffer = 0;
                    if (GameCanvas.currentMenu == GameCanvas.mainMenu) {
                        GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Screens.getString(409), 64, 150, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                g.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (GameCanvas.currentMenu != GameCanvas.menuAbout) {
                    if (GameCanvas.currentMenu == GameCanvas.mainMenu) {
                    }
                    BoardLogic.drawMenuOverlay(g, false, GameCanvas.textFont);
                    return;
                }
            }
            GameCanvas.drawMessage(g, GameCanvas.headerFont, Screens.getString(394), 1);
        }
    }

    public static void drawOption(Graphics g, boolean selected, int y, int command, Font font) {
        String s = lookupText(command & 0xffff);
        int spritePalette = GameCanvas.sprites[9].palette;
        int fontPalette = font.palette;
        GameCanvas.fontPalette.setColor(16777215);
        font.setPalette(0);
        if (s.equals(Screens.getString(72)) || s.equals(Screens.getString(75))) {
            GameCanvas.fontPalette.setColor(16254984);
            font.setPalette(3);
        }
        if (GameCanvas.menuTransition != 0) {
            GameCanvas.sprites[9].paintFrame(g, GameCanvas.frameCounter % 2 == 0 ? 0 : 3, 64, y + 6, 0, 0, 0);
        } else if (command != 72 && command != 75) {
            GameCanvas.sprites[9].paintFrame(g, 0, 64, y + 6, 0, 0, 0);
        } else {
            GameCanvas.sprites[9].paintFrame(g, 6, 64, y + 6, 0, 0, 0);
        }
        if (!GameCanvas.gameCompleted && s.equals(Screens.getString(1)) && GameCanvas.levelCleared[0] == 1) {
            s = Screens.getString(70);
        }
        if (!GameCanvas.storeVisited && ObjSplash.isAvailable() && GameCanvas.currentMenu == GameCanvas.mainMenu
                && (s.equals(Screens.getString(72)) || s.equals(Screens.getString(73)) || s.equals(Screens.getString(74)) || s.equals(Screens.getString(75)))) {
            GameCanvas.fontPalette.setColor(16777215);
            font.setPalette(0);
            font.drawString(g, s, GameCanvas.menuX, y - 1 - 1, Graphics.TOP | Graphics.HCENTER);
        } else {
            GameCanvas.fontPalette.setColor(16254984);
            if (command != 72 && command != 75) {
                font.setPalette(3);
            } else {
                font.setPalette(0);
                GameCanvas.fontPalette.setColor(16777215);
            }
            font.drawString(g, s, GameCanvas.menuX, y - 1 - 1, Graphics.TOP | Graphics.HCENTER);
        }
        if (!GameCanvas.storeVisited && ObjSplash.isAvailable() && GameCanvas.newBadgeY != -1 && GameCanvas.currentMenu == GameCanvas.mainMenu && GameCanvas.frameCounter % 10 > 5) {
            s = Screens.getString(72);
            font.measure(s);
            GameCanvas.sprites[12].paintFrame(g, 19, GameCanvas.menuX + (Font.textWidth >> 1) - (GameCanvas.newBadgeWidth >> 1) + 15, GameCanvas.newBadgeY, 0, 0, 0);
        }
        if (s.equals(Screens.getString(72)) || s.equals(Screens.getString(73)) || s.equals(Screens.getString(74))) {
            GameCanvas.sprites[9].setPalette(spritePalette);
        }
        GameCanvas.fontPalette.setColor(16777215);
        font.setPalette(fontPalette);
    }

    public static int drawTextPopup(Graphics g, int centerY, int maxHeight, Font titleFont, String title, Font bodyFont, String body, int wrapWidth, int lineSpacing, int extraHeight, int padding, int page, int pageCount) {
        return GameCanvas.drawPopup(g, centerY, maxHeight, titleFont, title, bodyFont, body, wrapWidth, lineSpacing, null, -1, false, extraHeight, padding, page, pageCount);
    }

    public static void drawLoadingScreen(Graphics g) {
        g.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (GameCanvas.stateTimer >= 0) {
            drawProgressBar(g, 143, GameCanvas.loadingStep, 30);
        }
        if (GameCanvas.loadingStep == -2) {
            GameCanvas.stateTimer = 1;
            GameCanvas.state = 2;
        }
    }

    private static void showHint() {
        GameCanvas.cursorSprite = null;
        switch (GameCanvas.pageIndex) {
            case 0:
                if ((GameCanvas.earnedAwards & 1) != 0) {
                    return;
                }
                Screens.getString(143);
                return;
            case 1:
                if ((GameCanvas.earnedAwards & 2) != 0) {
                    Screens.getString(156 + GameCanvas.pageIndex);
                    return;
                }
                Screens.getString(145);
                return;
            case 2:
                if ((GameCanvas.earnedAwards & 4) != 0) {
                    Screens.getString(156 + GameCanvas.pageIndex);
                    return;
                }
                Screens.getString(147);
                return;
            case 3:
                if ((GameCanvas.earnedAwards & 8) != 0) {
                    Screens.getString(156 + GameCanvas.pageIndex);
                    return;
                }
                Screens.getString(149);
                return;
            case 4:
                if ((GameCanvas.earnedAwards & 16) != 0) {
                    Screens.getString(156 + GameCanvas.pageIndex);
                    return;
                }
                Screens.getString(151);
                return;
            case 5:
                if ((GameCanvas.earnedAwards & 32) != 0) {
                    Screens.getString(156 + GameCanvas.pageIndex);
                    return;
                }
                Screens.getString(153);
                return;
            default:
                return;
        }
    }

    private static void advancePicturePagesLoading() {
        switch (GameCanvas.loadingPhase) {
            case 0:
                BoardLogic.releaseSprites();
                Screens.loadLibrary("/i0", true);
                if (GameCanvas.mapFont == null) {
                    GameCanvas.mapFont = new Font();
                    GameCanvas.mapFont.load(Screens.readLibEntry(0, false), 0);
                    for (int i = 0; i < GameCanvas.mapFont.paletteCount; i++) {
                        GameCanvas.mapFont.buildCache(i, 0, -1, -1);
                    }
                    GameCanvas.mapFont.releaseData();
                }
                Screens.closeLibrary();
                break;
            case 1:
                Screens.loadLibrary("/g2", true);
                GameCanvas.resourceIndex = 17;
                break;
            case 2:
                if (GameCanvas.resourceIndex < 41) {
                    if (GameCanvas.sprites[GameCanvas.resourceIndex] == null && GameCanvas.resourceIndex == 29) {
                        GameCanvas.sprites[GameCanvas.resourceIndex] = new Font();
                        GameCanvas.sprites[GameCanvas.resourceIndex].load(Screens.readLibEntry(GameCanvas.resourceIndex - 17, false), 0);
                        if (GameCanvas.spriteCacheFlags[GameCanvas.resourceIndex]) {
                            for (int i = 0; i < GameCanvas.sprites[GameCanvas.resourceIndex].paletteCount; i++) {
                                GameCanvas.sprites[GameCanvas.resourceIndex].buildCache(i, 0, -1, -1);
                            }
                            GameCanvas.sprites[GameCanvas.resourceIndex].releaseData();
                        }
                    }
                    GameCanvas.resourceIndex++;
                    GameCanvas.loadingPhase--;
                }
                break;
            case 3:
                Screens.closeLibrary();
                break;
            case 4:
                if (GameCanvas.returnAfterLoad) {
                    GameCanvas.redrawBuffer = -1;
                    GameCanvas.redrawScreen = -1;
                    popScreen();
                    GameLogic.clearSprites();
                    GameCanvas.sprites[13].setPalette(0);
                    GameCanvas.returnAfterLoad = false;
                }
                if (GameCanvas.backPending) {
                    BoardLogic.beginLevel();
                    GameCanvas.backPending = false;
                }
                GameCanvas.redrawBuffer = -1;
                GameCanvas.redrawScreen = -1;
                break;
            default:
                break;
        }
        GameCanvas.loadingPhase++;
        GameCanvas.loadingStep++;
    }

    public static void refreshBoard() {
        BoardLogic.requestFullRedraw(5);
    }

    private static void drawMenu(Graphics g, boolean selected, Font font) {
        int before = font.palette;
        GameCanvas.fontPalette.setColor(16777215);
        font.setPalette(2);
        int scrollPad = 0;
        GameCanvas.menuX = 64;
        GameCanvas.menuHeight = (GameCanvas.menuCount * 15) + (GameCanvas.menuExtraLines * (font.lineSpacing + font.height));
        if (GameCanvas.menuCount > GameCanvas.menuVisibleItems) {
            GameCanvas.menuHeight = GameCanvas.menuVisibleItems * 15;
            scrollPad = 26;
        }
        GameCanvas.menuTop = (70 - (GameCanvas.menuHeight / 2)) + 4;
        if (GameCanvas.currentMenu == GameCanvas.mainMenu) {
            GameCanvas.menuTop += 37;
        } else if (GameCanvas.currentMenu == GameCanvas.menuConfirm) {
            GameCanvas.menuTop -= 8;
        } else if (GameCanvas.currentMenu != GameCanvas.menuSettings) {
            if (GameCanvas.currentMenu == GameCanvas.menuSoundQuestion) {
                GameCanvas.menuTop += 40;
            } else {
                if (GameCanvas.currentMenu == GameCanvas.menuGameOver) {
                }
                GameCanvas.menuTop = 85 - (GameCanvas.menuHeight / 2);
            }
        } else {
            GameCanvas.menuTop = 85 - (GameCanvas.menuHeight / 2);
        }
        String body = "";
        String heading = "";
        if (GameCanvas.currentMenu != GameCanvas.menuGameOver) {
            refreshScreen();
        }
        if (GameCanvas.currentMenu == GameCanvas.menuGoal) {
            switch (GameCanvas.gameType) {
                case 4:
                    body = Screens.getString(115);
                    heading = Screens.getString(34);
                    break;
                case 7:
                    body = Screens.getString(114);
                    heading = Screens.getString(34);
                    break;
                case 8:
                    if (GameCanvas.bonusLevel) {
                        body = Screens.getString(243);
                    } else if (GameCanvas.finalLevel) {
                        body = Screens.getString(397);
                    } else {
                        String pattern = Screens.getString(113);
                        // the '*' in the text is replaced by the level target
                        int star = pattern.indexOf(42);
                        body = pattern.substring(0, star) + Screens.formatNumberString(GameCanvas.levelTargetScores[GameCanvas.level + 1]) + pattern.substring(star + 1);
                    }
                    Screens.getString(4);
                    heading = Screens.getString(34);
                    break;
                default:
                    break;
            }
            drawWrappedText(g, 80, 103, 0, GameCanvas.headerFont, heading, body, GameCanvas.gameType == 3 ? GameCanvas.modeIcon : -1, 1);
        } else {
            if (!GameCanvas.menuFromGame && GameCanvas.currentMenu == GameCanvas.menuResult) {
                heading = lookupText(412);
                GameCanvas.menuTop = 85 - (GameCanvas.menuHeight / 2);
            } else if (GameCanvas.menuFromGame || (!GameCanvas.menuFromGame && GameCanvas.currentMenu != GameCanvas.mainMenu)) {
                heading = lookupText(GameCanvas.currentMenu[0] & 0xffff);
            }
            if (!heading.equals("")) {
                String note = null;
                int noteHeight = 0;
                int spacing = font.lineSpacing;
                if (GameCanvas.currentMenu == GameCanvas.menuMainMenuConfirm || GameCanvas.currentMenu == GameCanvas.menuSound || GameCanvas.currentMenu == GameCanvas.menuResetConfirm || GameCanvas.currentMenu == GameCanvas.menuExit || GameCanvas.currentMenu == GameCanvas.menuAbout
                        || GameCanvas.currentMenu == GameCanvas.menuGameOver || GameCanvas.currentMenu == GameCanvas.menuNewGameConfirm || GameCanvas.currentMenu == GameCanvas.menuSoundQuestion || GameCanvas.currentMenu == GameCanvas.menuRestartConfirm) {
                    if (GameCanvas.currentMenu == GameCanvas.menuMainMenuConfirm) {
                        note = Screens.getString(44);
                        if (GameCanvas.gameType == 7) {
                            note = note + "\n" + Screens.getString(436);
                        }
                    } else if (GameCanvas.currentMenu == GameCanvas.menuSound) {
                        note = Screens.getString(50);
                    } else if (GameCanvas.currentMenu == GameCanvas.menuResetConfirm) {
                        note = Screens.getString(41);
                    } else if (GameCanvas.currentMenu == GameCanvas.menuExit) {
                        note = Screens.getString(38);
                    } else if (GameCanvas.currentMenu == GameCanvas.menuAbout) {
                        note = Screens.getString(382);
                    } else if (GameCanvas.currentMenu == GameCanvas.menuGameOver) {
                        note = Screens.getString(56);
                    } else if (GameCanvas.currentMenu == GameCanvas.menuNewGameConfirm) {
                        note = Screens.getString(47);
                        GameCanvas.menuSelection = 2;
                    } else if (GameCanvas.currentMenu == GameCanvas.menuSoundQuestion) {
                        note = Screens.getString(59);
                        heading = "";
                    } else if (GameCanvas.currentMenu == GameCanvas.menuRestartConfirm) {
                        note = Screens.getString(53);
                    }
                    font.lineSpacing = 1;
                    font.wrapText(note, 102);
                    font.measure(body);
                    noteHeight = Font.lineSizes[0] * Font.lineH + (Font.lineSizes[0] - 1) * font.lineSpacing + 12;
                    GameCanvas.menuHeight += noteHeight;
                    GameCanvas.menuTop -= noteHeight >> 1;
                }
                if (GameCanvas.currentMenu == GameCanvas.menuResetConfirm) {
                    GameCanvas.menuHeight += 2;
                }
                if (!GameCanvas.menuFromGame && GameCanvas.currentMenu == GameCanvas.menuResult && GameCanvas.levelWon && !BoardLogic.hasNextLevel() && GameCanvas.challengeMode) {
                    GameCanvas.fontPalette.setColor(16777215);
                    font.setPalette(before);
                    BoardLogic.drawPlainFrame(GameCanvas.bufferGraphics, 4, GameCanvas.menuHeight - 14);
                    short[] rowInfo = font.wrapText(Screens.getString(414), 102);
                    font.drawWrapped(g, Screens.getString(414), rowInfo, 64, 7, 0, -1, Graphics.TOP | Graphics.HCENTER);
                    GameCanvas.fontPalette.setColor(16777215);
                    font.setPalette(2);
                }
                if (GameCanvas.currentMenu == GameCanvas.menuExit || GameCanvas.currentMenu == GameCanvas.menuMainMenuConfirm || GameCanvas.currentMenu == GameCanvas.menuRestartConfirm) {
                    heading = "";
                }
                int shift = 0;
                if (GameCanvas.currentMenu != GameCanvas.menuSettings) {
                    if (GameCanvas.currentMenu != GameCanvas.menuOptions && GameCanvas.currentMenu != GameCanvas.menuResult && GameCanvas.currentMenu != GameCanvas.menuSettingsLite) {
                        shift += 2;
                    } else {
                        shift += 2;
                    }
                }
                GameCanvas.drawFrame(GameCanvas.bufferGraphics, GameCanvas.menuTop - 7 - 4 - (scrollPad >> 1) + shift, GameCanvas.menuHeight + 12 + scrollPad, true, GameCanvas.headerFont, heading, true, true);
                if (note != null) {
                    font.lineSpacing = 1;
                    short[] rowInfo = font.wrapText(note, 102);
                    GameCanvas.fontPalette.setColor(16759296);
                    font.drawWrapped(g, note, rowInfo, 64, GameCanvas.menuTop, 0, -1, Graphics.TOP | Graphics.HCENTER);
                    GameCanvas.fontPalette.setColor(16777215);
                    GameCanvas.menuTop += noteHeight;
                    if (GameCanvas.currentMenu == GameCanvas.menuResetConfirm) {
                        GameCanvas.menuTop += 4;
                    }
                }
                font.lineSpacing = spacing;
            } else {
                GameCanvas.popupTop = GameCanvas.menuTop - 7 - 7 - (scrollPad >> 1);
                GameCanvas.popupHeight = GameCanvas.menuHeight + 14 + scrollPad + 5;
            }
        }
        if (GameCanvas.currentMenu == GameCanvas.menuAbout) {
            return;
        }
        int first = 1;
        int last = GameCanvas.currentMenu.length - 3;
        if (GameCanvas.menuCount > GameCanvas.menuVisibleItems) {
            GameCanvas.newBadgeY = -1;
            first = GameCanvas.menuScroll;
            last = first + GameCanvas.menuVisibleItems - 1;
        }
        int row = 0;
        for (int n = first; n <= last; n++) {
            int command = GameCanvas.currentMenu[n];
            if ((command & 0x20000) != 0) {
                if (GameCanvas.menuCount > GameCanvas.menuVisibleItems) {
                    last++;
                }
            } else if ((command & 0x20000) == 0) {
                int lines = GameCanvas.menuLineOffsets[n] - GameCanvas.menuLineOffsets[n - 1];
                int offset;
                if (lines == 0) {
                    offset = GameCanvas.menuLineOffsets[n] * (font.lineSpacing + font.height);
                } else {
                    offset = GameCanvas.menuLineOffsets[n - 1] * (font.lineSpacing + font.height) + lines * (font.lineSpacing + font.height) / 2;
                }
                String text = lookupText(command & 0xffff);
                if ((command & 0x10000) != 0) {
                    GameCanvas.sprites[9].paintFrame(g, 3, 64, GameCanvas.menuTop + row * 15 + offset + 6, 0, 0, 0);
                } else if (command != 72 && command != 75) {
                    GameCanvas.sprites[9].paintFrame(g, 1, 64, GameCanvas.menuTop + row * 15 + offset + 6, 0, 0, 0);
                } else {
                    GameCanvas.sprites[9].paintFrame(g, 2, 64, GameCanvas.menuTop + row * 15 + offset + 6, 0, 0, 0);
                }
                if (!GameCanvas.gameCompleted && text.equals(Screens.getString(1)) && GameCanvas.levelCleared[0] == 1) {
                    text = Screens.getString(70);
                }
                if (!text.equals(Screens.getString(72)) && !text.equals(Screens.getString(73)) && !text.equals(Screens.getString(74)) && !text.equals(Screens.getString(75))) {
                    GameCanvas.fontPalette.setColor(16254984);
                    font.setPalette(3);
                    font.drawString(g, text, GameCanvas.menuX, GameCanvas.menuTop + row * 15 + offset - 1 - 1, Graphics.TOP | Graphics.HCENTER);
                } else {
                    GameCanvas.fontPalette.setColor(16777215);
                    font.setPalette(0);
                    if (!text.equals(Screens.getString(75))) {
                        GameCanvas.newBadgeY = GameCanvas.menuTop + row * 15 + offset;
                    }
                    if (!GameCanvas.storeVisited) {
                        font.drawString(g, text, GameCanvas.menuX, GameCanvas.menuTop + row * 15 + offset - 1 - 1, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        font.drawString(g, text, GameCanvas.menuX, GameCanvas.menuTop + row * 15 + offset - 1 - 1, Graphics.TOP | Graphics.HCENTER);
                    }
                    GameCanvas.fontPalette.setColor(16777215);
                    font.setPalette(2);
                }
                row++;
            }
        }
        GameCanvas.fontPalette.setColor(16777215);
        font.setPalette(before);
    }

    public static void drawPageScreen(Graphics g) {
        if (GameCanvas.redrawBuffer != 0) {
            GameCanvas.hintVisible = false;
            if (GameCanvas.pageMode == 2) {
                GameLogic.clearSprites();
            }
            GameCanvas.redrawBuffer = 0;
            GameCanvas.cursorSprite = null;
            refreshScreen();
            if (GameCanvas.pageMode == 0) {
                GameCanvas.pageTitleId = GameCanvas.textIds[GameCanvas.pageIndex * 2];
            }
            if (GameCanvas.pageMode == 1 || GameCanvas.pageMode == 3) {
                int palette = GameCanvas.headerFont.palette;
                GameCanvas.fontPalette.setColor(16777215);
                GameCanvas.headerFont.setPalette(0);
                if (GameCanvas.pageMode == 3) {
                    GameCanvas.drawFrame(GameCanvas.bufferGraphics, 17, 131, true, GameCanvas.headerFont, Screens.getString(GameCanvas.pageTitleId), true, true);
                } else {
                    GameCanvas.drawFrame(GameCanvas.bufferGraphics, 10, 138, true, GameCanvas.headerFont, Screens.getString(GameCanvas.pageTitleId), true, true);
                }
                if (GameCanvas.pageCount > 1) {
                    GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, (GameCanvas.pageIndex + 1) + "" + GameCanvas.pageCount, 64, 153, Graphics.VCENTER | Graphics.HCENTER);
                    GameCanvas.sprites[11].paintFrame(GameCanvas.bufferGraphics, 4, 64, 155, 0, 0, 0);
                }
                GameCanvas.fontPalette.setColor(16777215);
                GameCanvas.headerFont.setPalette(palette);
            }
            drawCommands(GameCanvas.bufferGraphics, 64, 71);
            switch (GameCanvas.pageMode) {
                case 0:
                    drawDetailPage(g);
                    break;
                case 1:
                    drawStatsPage();
                    break;
                case 2:
                    drawPicturePage(null);
                    break;
                case 3: {
                    int start = 0;
                    int found = 0;
                    if (GameCanvas.pageIndex != 0) {
                        for (int n = 0; n < 175; n++) {
                            if (Screens.getString(438 + n).compareTo("") == 0) {
                                found++;
                                if (found == GameCanvas.pageIndex) {
                                    start = n + 1;
                                    break;
                                }
                            }
                        }
                    }
                    int end = 175;
                    for (int n = start + 1; n < 175; n++) {
                        if (Screens.getString(438 + n).compareTo("") == 0) {
                            end = n;
                            break;
                        }
                    }
                    String text = "";
                    for (int n = start; n < end; n++) {
                        text = text + Screens.getString(438 + n);
                        if (n == 1) {
                            text = text + " " + GameCanvas.appVersion + " ";
                        }
                        if (n != end - 1) {
                            text = text + "\n";
                        }
                    }
                    GameCanvas.headerFont.lineSpacing = 1;
                    GameCanvas.headerFont.drawLines(GameCanvas.bufferGraphics, text, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }
                case 4:
                    showHint();
                    break;
                case 6:
                    GameLogic.showHint();
                    break;
                case 7:
                    drawKeyPage(null);
                    break;
                default:
                    break;
            }
        }
        if (GameCanvas.redrawScreen != 0) {
            GameCanvas.redrawScreen = 0;
            g.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (GameCanvas.pageMode == 0 && GameCanvas.pageTitleId == 228) {
                drawInfoPage(g, false);
            }
            if (GameCanvas.cursorSprite != null && GameCanvas.pageMode == 4) {
                GameCanvas.cursorSprite.paint(g);
            }
        }
        if (GameCanvas.pageMode == 2) {
            GameLogic.paintSprites(g);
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
        String text = "";
        if (withHours) {
            text = text + h;
            text += "";
            if (m < 10) {
                text += "";
            }
        }
        return (((text + m) + "") + (s < 10 ? "" : "")) + s;
    }

    public static void startLevel() {
        if (GameCanvas.rewardIndex != -1 || GameCanvas.newItem != -1 || GameCanvas.pendingChapterReward != -1 || GameCanvas.newChapter != -1 || GameCanvas.levelComplete || GameCanvas.allChaptersDone) {
            GameCanvas.redrawScreen = -1;
            GameCanvas.redrawBuffer = -1;
            if (GameCanvas.allChaptersDone) {
                return;
            }
            if (GameCanvas.stage < 7) {
                switchState(18);
                return;
            }
        }
        BoardLogic.finishLevel();
    }

    public static void switchState(int state) {
        GameCanvas.state = state;
        GameCanvas.stateTimer = -1;
    }

    private static void drawTitledFrame(Graphics g, int y, int height, Font font, String title) {
        GameCanvas.drawFrame(g, y, height, true, font, title, false);
    }

    public static void popScreen() {
        GameCanvas.state = GameCanvas.stateStack[GameCanvas.menuDepth];
        setScreen(GameCanvas.menuStack[GameCanvas.menuDepth], 1);
        GameCanvas.menuDepth--;
        GameCanvas.stateTimer = 0;
    }

    private static void advanceKeyPagesLoading() {
        switch (GameCanvas.loadingPhase) {
            case 0:
                BoardLogic.releaseSprites();
                Screens.loadLibrary("/i0", true);
                if (GameCanvas.mapFont == null) {
                    GameCanvas.mapFont = new Font();
                    GameCanvas.mapFont.load(Screens.readLibEntry(0, false), 0);
                    for (int i = 0; i < GameCanvas.mapFont.paletteCount; i++) {
                        GameCanvas.mapFont.buildCache(i, 0, -1, -1);
                    }
                    GameCanvas.mapFont.releaseData();
                }
                Screens.closeLibrary();
                break;
            case 1:
                Screens.loadLibrary("/g2", true);
                GameCanvas.resourceIndex = 17;
                break;
            case 2:
                if (GameCanvas.resourceIndex < 41) {
                    if (GameCanvas.sprites[GameCanvas.resourceIndex] == null && GameCanvas.resourceIndex == 27) {
                        GameCanvas.sprites[GameCanvas.resourceIndex] = new Font();
                        GameCanvas.sprites[GameCanvas.resourceIndex].load(Screens.readLibEntry(GameCanvas.resourceIndex - 17, false), 0);
                        if (GameCanvas.spriteCacheFlags[GameCanvas.resourceIndex]) {
                            for (int i = 0; i < GameCanvas.sprites[GameCanvas.resourceIndex].paletteCount; i++) {
                                GameCanvas.sprites[GameCanvas.resourceIndex].buildCache(i, 0, -1, -1);
                            }
                            GameCanvas.sprites[GameCanvas.resourceIndex].releaseData();
                        }
                    }
                    GameCanvas.resourceIndex++;
                    GameCanvas.loadingPhase--;
                }
                break;
            case 3:
                Screens.closeLibrary();
                break;
            case 4:
                if (GameCanvas.returnAfterLoad) {
                    GameCanvas.redrawBuffer = -1;
                    GameCanvas.redrawScreen = -1;
                    popScreen();
                    GameLogic.clearSprites();
                    GameCanvas.sprites[13].setPalette(0);
                    GameCanvas.returnAfterLoad = false;
                }
                if (GameCanvas.backPending) {
                    BoardLogic.beginLevel();
                    GameCanvas.backPending = false;
                }
                GameCanvas.redrawBuffer = -1;
                GameCanvas.redrawScreen = -1;
                break;
            default:
                break;
        }
        GameCanvas.loadingPhase++;
        GameCanvas.loadingStep++;
    }

    public static synchronized void tick() {
        if (GameCanvas.stateTimer == 0 && getState() != 1 && (GameCanvas.currentMenu == GameCanvas.menuSettings || GameCanvas.currentMenu == GameCanvas.menuSettingsLite || GameCanvas.soundOffPending || GameCanvas.alertToggleCommand == 28)) {
            GameCanvas.stateTimer = 1;
        }
        if (GameCanvas.soundOnPending && GameCanvas.stateTimer % 5 == 0 && GameCanvas.currentMenu == GameCanvas.menuSettings && GameCanvas.soundEnabled) {
            GameCanvas.playSound(3, 3);
            GameCanvas.soundOnPending = false;
        } else if (GameCanvas.soundOnPending && GameCanvas.stateTimer % 5 == 0 && GameCanvas.currentMenu == GameCanvas.menuSettingsLite && GameCanvas.soundEnabled) {
            Screens.startSound(2);
            GameCanvas.soundOnPending = false;
        }
        if (GameCanvas.soundOffPending && GameCanvas.stateTimer % 5 == 0 && !GameCanvas.soundEnabled) {
            Screens.stopSound();
            GameCanvas.soundOffPending = false;
        }
        if (GameCanvas.alertEnabled && GameCanvas.stateTimer % 5 == 0 && GameCanvas.alertToggleCommand == 28) {
            if (GameCanvas.alertEnabled) {
                Screens.startSound(28);
            }
            GameCanvas.alertToggleCommand = -30;
        }
        GameCanvas.frameCounter++;
        if (GameLogic.isDialogOpen() && GameCanvas.state != 2 && GameCanvas.state != 5 && GameCanvas.state != 12) {
            GameLogic.updateDialog();
            if (GameCanvas.showPause) {
                GameLogic.removeDeadSprites();
                if (GameCanvas.state == 4) {
                    BoardLogic.pauseGame();
                }
                return;
            }
        }
        GameCanvas.stateTimer++;
        switch (GameCanvas.state) {
            case 0:
                advanceBoot();
                break;
            case 1:
                advanceLoading();
                break;
            case 2:
                updateMenuScreen();
                break;
            case 4:
                BoardLogic.updateGame();
                Screens.updateSpriteAnimations();
                if (GameCanvas.gameSubState == 19) {
                    GameCanvas.effectsVisible = false;
                    Screens.setKeyFound(false);
                }
                break;
            case 5:
                tickInput();
                break;
            case 7:
                GameLogic.handleQuit();
                break;
            case 10: {
                int result;
                switch (GameCanvas.splashKey) {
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
                if (ObjSplash.handleResult(result)) {
                    GameCanvas.loadingPhase = 0;
                    GameCanvas.loadingStep = 0;
                    GameCanvas.returnAfterLoad = true;
                    GameCanvas.backPending = false;
                    GameCanvas.redrawBuffer = -1;
                    Screens.stopSound();
                    popScreen();
                }
                GameCanvas.splashKey = 0;
                break;
            }
            case 12:
                updatePageScreen();
                break;
            case 15:
                BoardLogic.updateLevelStart();
                break;
            case 16:
                BoardLogic.updateState16();
                break;
            case 18:
                if (GameCanvas.effectsVisible) {
                    BoardLogic.updateLevelTransition();
                    break;
                }
                if (GameCanvas.nextLevel == 1 && !GameCanvas.tutorialDone && !GameCanvas.continueMode || GameCanvas.nextLevel == 7 || GameCanvas.nextLevel == 14 || GameCanvas.nextLevel == 21 || GameCanvas.nextLevel == 28 || GameCanvas.nextLevel == 35
                        || GameCanvas.nextLevel == 42 || GameCanvas.nextLevel == 49) {
                    GameCanvas.unlockedChapter = BoardLogic.firstOpenChapter();
                    GameCanvas.stage = GameCanvas.unlockedChapter;
                    GameCanvas.setAfterChapterLoad(0);
                    switchState(21);
                    GameCanvas.tutorialTimer = 0;
                    GameCanvas.tutorialStep = 0;
                    break;
                }
                GameCanvas.unlockedChapter = BoardLogic.firstOpenChapter();
                GameCanvas.stage = GameCanvas.unlockedChapter;
                BoardLogic.beginLevel();
                break;
            case 19:
                updatePageScreen();
                break;
            case 21:
                Screens.advanceChapterLoading();
                break;
            case 22:
                Screens.updateStory();
                break;
            case 23:
                GameCanvas.challengeChapter = GameCanvas.stage;
                GameCanvas.challengeMode = true;
                BoardLogic.startChallenge();
                break;
            case 24:
                BoardLogic.loadLevelAfterStory();
                break;
            case 41:
                advanceLevelLoading();
                break;
            case 42:
                BoardLogic.updateScoreSummary();
                break;
            case 43:
                advanceHelpPagesLoading();
                break;
            default:
                break;
        }
        if (Runtime.getRuntime().freeMemory() < 102400L) {
            System.gc();
        }
    }
}
