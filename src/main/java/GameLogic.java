import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameLogic {

	// Counts the cells that can be pushed or swapped into a blocking position
	public static void markPushableCrates() {
		GameCanvas.pushableCount = 0;
		for (int i = 0; i < 64; i++)
			GameCanvas.pushFlags[i] = 0;

		int index = -1;

		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				index++;

				// Bit 128 marks a locked colour; each different colour beside it counts as one
				// push.
				if ((GameCanvas.tiles[index] & 128) != 0) {
					if ((x > 0) && isMatchingTile(GameCanvas.tiles[index], index - 1)) GameCanvas.pushableCount++;
					if ((x < GameCanvas.boardWidth - 1) && isMatchingTile(GameCanvas.tiles[index], index + 1)) GameCanvas.pushableCount++;
					if ((y > 0) && isMatchingTile(GameCanvas.tiles[index], index - 8)) GameCanvas.pushableCount++;
					if ((y < GameCanvas.boardHeight - 1) && isMatchingTile(GameCanvas.tiles[index], index + 8)) GameCanvas.pushableCount++;
				}

				if (GameCanvas.tiles[index] == 65536) GameCanvas.pushableCount++;

				// The last column has no right neighbour to swap with.
				if (x == 7) continue;

				if (! BoardLogic.isPassableTile(GameCanvas.tiles[index])) continue;
				if (! BoardLogic.isPassableTile(GameCanvas.tiles[index+1])) continue;

				// Try the swap, test it and swap back
				int swap = GameCanvas.tiles[index];
				GameCanvas.tiles[index] = GameCanvas.tiles[index+1];
				GameCanvas.tiles[index+1] = swap;

				if (BoardLogic.isBlockingCell(x,y) || BoardLogic.isBlockingCell(x+1,y)) {
					GameCanvas.pushFlags[index  ] |= 2;
					GameCanvas.pushFlags[index+1] |= 1;
					// A swap that works is counted once for each of its two cells.
					GameCanvas.pushableCount += 2;
				}

				GameCanvas.tiles[index+1] = GameCanvas.tiles[index];
				GameCanvas.tiles[index] = swap;

			}
		}

		index = -1;

		// Vertical pass: rows 0..6 only, because index+8 must stay on the 8x8 board.
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 8; x++) {
				index++;

				if (! BoardLogic.isPassableTile(GameCanvas.tiles[index])) continue;
				if (! BoardLogic.isPassableTile(GameCanvas.tiles[index+8])) continue;

				int swap = GameCanvas.tiles[index];
				GameCanvas.tiles[index] = GameCanvas.tiles[index+8];
				GameCanvas.tiles[index+8] = swap;

				if (BoardLogic.isBlockingCell(x,y) || BoardLogic.isBlockingCell(x,y+1)) {
					GameCanvas.pushFlags[index  ] |= 8;
					GameCanvas.pushFlags[index+8] |= 4;
					GameCanvas.pushableCount += 2;
				}

				GameCanvas.tiles[index+8] = GameCanvas.tiles[index];
				GameCanvas.tiles[index] = swap;

			}
		}

		// This flag is cleared again by generateBoard and the level loaders, which forces a fresh
		// scan.
		GameCanvas.pushScanDone = true;

	}

	/**
	 * Returns tile 28 while fewer than maxSpareTiles of them are on the board, otherwise -1.
	 */
	private static int findSpareTile() {

		int maxcount = GameCanvas.maxSpareTiles;
		int count = 0;
		for (int i = 0; i < 64; i++) {
			if ((GameCanvas.tiles[i] & 0xFF) == 28) {
				count++;
			}
		}

		if (count < maxcount)
			return 28;

		return -1;
	}

	public static void paintSprites(Graphics g) {

		// While the cursor is shown and no dialog is open, the cursor is drawn between sprites
		// with layer up to 50 and the rest. This relies on sprites being sorted by layer.
		if (GameCanvas.showCursor && (! GameCanvas.cursorHidden) && (! isLevelActive())) {

			int i = 0;

			while (i < GameCanvas.spriteCount && GameCanvas.sprites[i].layer <= 50) {
				GameCanvas.sprites[i].paint(g);
				i++;
			}

			BoardLogic.drawTargetCursor(g);

			while (i < GameCanvas.spriteCount) {
				GameCanvas.sprites[i].paint(g);
				i++;
			}

		} else {
			for (int i = 0; i < GameCanvas.spriteCount; i++) {
				// In states 37..41 only sprites in state 3 are drawn.
				if (GameCanvas.state >= 37 && GameCanvas.state <= 41 && GameCanvas.sprites[i].state != 3) continue;
				GameCanvas.sprites[i].paint(g);
			}
		}
	}

	public static void handleSelectKey() {
		if ((GameCanvas.keysPressed & (16384 | 32)) != 0) {

			GameCanvas.stateTicks++;

			GameCanvas.repaintScreen = -1;
			GameCanvas.repaintBuffer = -1;

			if (GameCanvas.careerMode) {

				GameCanvas.repaintScreen = -1;
				GameCanvas.repaintBuffer = -1;
				GameCanvas.stateTicks = 0;

				GameLogic.returnToMenu();
			}
			else {

				GameCanvas.repaintScreen = -1;
				GameCanvas.repaintBuffer = -1;
				GameCanvas.stateTicks = 0;

				// Modes 0..3 and 6 go straight back to the menu, and mode 5 goes to state 36. Pack
				// levels (modes 4 and 8) first store their best results.
				if (GameCanvas.gameMode >= 0 && GameCanvas.gameMode < 4 || GameCanvas.gameMode == 6) {
					GameLogic.returnToMenu();

				} else if (GameCanvas.gameMode == 5) {
					BoardLogic.setState(36);

				} else if ((GameCanvas.gameMode == 8 || GameCanvas.gameMode == 4) && GameCanvas.packMode) {

					// Uses <=, so an equal result still rewrites the best score.
					if (GameCanvas.levelBestScore[GameCanvas.levelIndex] <= GameCanvas.score) GameCanvas.levelBestScore[GameCanvas.levelIndex] = GameCanvas.score;
					if (GameCanvas.levelBestCombo[GameCanvas.levelIndex] <= GameCanvas.levelMaxCombo) GameCanvas.levelBestCombo[GameCanvas.levelIndex] = GameCanvas.levelMaxCombo;
					if (GameCanvas.levelBestBonus[GameCanvas.levelIndex] <= GameCanvas.levelBonusCount) GameCanvas.levelBestBonus[GameCanvas.levelIndex] = GameCanvas.levelBonusCount;
					GameLogic.persistGame(true);

					GameCanvas.nextLevelUnlocked = false;

					// nextLevelUnlocked is true only when a following level exists and its status
					// is still 0.
					if (GameCanvas.levelIndex < (GameCanvas.levelStatus.length-1)) {
						if (GameCanvas.levelStatus[GameCanvas.levelIndex+1] == 0)
							GameCanvas.nextLevelUnlocked = true;
					}

					ScreenRenderer.clearStack();
					GameLogic.returnToMenu();
				}

			}

		}
	}

	private static void setTitle(String text) {
		GameCanvas.dialogCommand = text;
	}

	/**
	 * Resets every dialog field to its opening state, so nothing from the previous dialog carries
	 * over. A dialogType other than -1 makes isLevelActive true.
	 */
	private static void startLevel(int type) {

		GameCanvas.dialogDirty = true;
		GameCanvas.dialogSaveOnClose = false;
		GameCanvas.dialogPhase = 1;
		GameCanvas.dialogType = type;
		GameCanvas.dialogTicks = 0;

		GameCanvas.dialogKeyed = false;
		GameCanvas.dialogHeight = 0;
		GameCanvas.dialogY = 75;
		GameCanvas.dialogTargetY = GameCanvas.dialogY;
		GameLogic.setViewMode(5, 5);

		GameCanvas.dialogBody = "";
		GameCanvas.dialogHeader = "";
		GameCanvas.dialogCommand = Screens.getString(394);

		GameCanvas.dialogIcon = -1;
		GameCanvas.dialogTray = -1;
		GameCanvas.dialogAnchor = 3;
		GameCanvas.dialogTimer = 0;

		GameCanvas.dialogLines = null;

		Screens.setScrollOffset(0);

	}

	public static void startNewGame() {

		GameLogic.resetLevelStats();

		switch (GameCanvas.state) {
			default:
				GameLogic.startLevelSetup();
				break;
			case 35:
				GameLogic.setupLevel();
				GameCanvas.previousState = GameCanvas.state;
				BoardLogic.setState(19);
				break;
		}

	}

	public static void continueOrExit() {

		if (GameCanvas.careerMode) {
			Screens.stopSounds();
			ScreenRenderer.startLevel();

		} else {
			GameLogic.exitToMenu();
		}

	}

	/**
	 * Replaces a cell with an empty tile (25) and spawns a sprite for its colour. Tile 26 is
	 * cleared only while its overlay is in 0..4, otherwise the cell is left unchanged.
	 */
	private static void spawnTileSprite(int k) {

		if (GameCanvas.tiles[k] == 26) {
			if ((GameCanvas.cellOverlay[k] < 0) || (GameCanvas.cellOverlay[k] >= 5))
				return;
			GameCanvas.tiles[k] = 0;
		}

		int type;
		// Only colour tiles 0..5 have a sprite sheet, at index 32 plus the colour.
		if ((type = GameCanvas.tiles[k] & 0xFF) < 6) {
			int i = GameCanvas.boardX + GameCanvas.cellX[k] + 16 / 2;
			int j = GameCanvas.boardY + GameCanvas.cellY[k] + 16 / 2;
			Sprite s;
			addSprite(s = new Sprite(1, new int[] { 0 }, GameCanvas.spriteSheets[32 + type], i, j, null));
		}

		GameCanvas.tiles[k] = 25;
	}

	public static boolean isLevelActive() {
		if (GameCanvas.dialogType != -1) return true;
		return false;
	}

	/**
	 * The wave timers count down to -1, which stands for "no wave"; they stop there.
	 */
	private static void tickTimers() {

		if (GameCanvas.waveStart >= 0) {
			GameCanvas.waveStart--;
			if (GameCanvas.waveStart < 0) GameCanvas.waveStart = -1;
		}

		if (GameCanvas.waveEnd >= 0) {
			GameCanvas.waveEnd--;
			if (GameCanvas.waveEnd < 0) GameCanvas.waveEnd = -1;
		}

	}

	/**
	 * Writes value little-endian at pos and returns pos+4. Example: 0x01020304 gives bytes 04 03
	 * 02 01.
	 */
	private static int writeIntLE(byte[] target, int pos, int value) {
		target[pos++] = (byte) ((value) & 255);
		target[pos++] = (byte) ((value >>> 8) & 255);
		target[pos++] = (byte) ((value >>> 16) & 255);
		target[pos++] = (byte) ((value >>> 24) & 255);
		return pos;
	}

	/**
	 * Drops every sprite and its counters. trackedSpriteCount is zeroed directly because the
	 * tracked flags are lost with the sprites.
	 */
	public static void clearSprites() {
		for (int i = 0; i < GameCanvas.spriteCount; i++) {
			GameCanvas.sprites[i] = null;
		}
		GameCanvas.trackedSpriteCount = 0;
		GameCanvas.pendingEffects = 0;
		GameCanvas.spriteCount = 0;
	}

	/**
	 * Recounts the colour tiles 0..5 from the board. Special tiles with flag bits set have a low
	 * byte of 24 or more, so they are not counted.
	 */
	public static void resetTileCounts() {

		for (int i = 0; i < 6; i++) {
			GameCanvas.tileCounts[i] = 0;
			GameCanvas.droppedCounts[i] = 0;
			GameCanvas.matchedCounts[i] = 0;
			GameCanvas.clearedCounts[i] = 0;
		}

		for (int i = 0; i < 64; i++) {
			if ((GameCanvas.tiles[i] & 0xFF) < 6) {
				GameCanvas.tileCounts[GameCanvas.tiles[i] & 0xFF]++;
			}
		}
		GameCanvas.combosUsed = 0;

	}

	/**
	 * Sets up the next unfinished memory level. When all 15 are done, the last one is reopened.
	 */
	private static void setupLevel() {

		GameCanvas.repaintBuffer = -1;

		Screens.setScrollOffset(0);
		GameCanvas.stateTicks = 0;
		BoardLogic.setState(35);

		GameCanvas.selectedA = -1;
		GameCanvas.selectedB = -1;
		GameCanvas.rewardCount = 0;
		GameCanvas.timeLeft = 60 * 4;

		GameLogic.clearSprites();

		GameCanvas.memoryLevel = -1;
		// Clearing slot 14 means the search below stops at 14 when everything else is complete.
		if (GameCanvas.memoryCompleted[14] == 1) GameCanvas.memoryCompleted[14] = 0;
		while ((++GameCanvas.memoryLevel < 14) && (GameCanvas.memoryCompleted[GameCanvas.memoryLevel] == 1));

		GameCanvas.levelNumber = GameCanvas.memoryLevel;

		switch (GameCanvas.memoryLevel) {
			default:
				break;

			case 0:
			case 1:
				GameCanvas.boardWidth = 4;
				GameCanvas.boardHeight = 4;
				GameCanvas.colorCount = 3;
				break;
			case 2:
			case 3:
				GameCanvas.boardWidth = 5;
				GameCanvas.boardHeight = 4;
				GameCanvas.colorCount = 3;
				break;
			case 4:
			case 5:
				GameCanvas.boardWidth = 4;
				GameCanvas.boardHeight = 5;
				GameCanvas.colorCount = 3;
				break;
			case 6:
			case 7:
				GameCanvas.boardWidth = 4;
				GameCanvas.boardHeight = 6;
				GameCanvas.colorCount = 3;
				break;
			case 8:
			case 9:
				GameCanvas.boardWidth = 6;
				GameCanvas.boardHeight = 4;
				GameCanvas.colorCount = 4;
				break;
			case 10:
			case 11:
				GameCanvas.boardWidth = 6;
				GameCanvas.boardHeight = 6;
				GameCanvas.colorCount = 4;
				break;
			case 12:
			case 13:
				GameCanvas.boardWidth = 7;
				GameCanvas.boardHeight = 6;
				GameCanvas.colorCount = 4;
				break;
			case 14:
				GameCanvas.boardWidth = 6;
				GameCanvas.boardHeight = 7;
				GameCanvas.colorCount = 5;
		}

		GameCanvas.pictureTiles = null;
		BoardLogic.setCursor(0, 0);

		GameCanvas.tickCounter = 0;
		GameCanvas.levelComplete = false;
		GameCanvas.memoryTurns = 0;

		// Every cell in the area holds half a pair, so the area must be even. All entries of the
		// switch below give an even count (for example 5x4 = 20).
		GameCanvas.memoryRemaining = GameCanvas.boardWidth * GameCanvas.boardHeight;
		GameCanvas.memoryCleared = 0;

		for (int i = 0; i < 64; i++) {

			GameCanvas.tiles[i] = 25;
			GameCanvas.cellMarks[i] = 0;

			GameCanvas.cellX[i] = (i % 8) * 16;
			GameCanvas.cellY[i] = (i / 8) * 16;
			GameCanvas.cellTargetX[i] = GameCanvas.cellX[i];
			GameCanvas.cellTargetY[i] = GameCanvas.cellY[i];
		}

		// Lay out the pairs
		for (int j = 0; j < (GameCanvas.memoryRemaining); j += 2) {
			int k = GameCanvas.colorOrder[(j / 2) % GameCanvas.colorCount];
			int x = (j % GameCanvas.boardWidth);
			int y = (j / GameCanvas.boardWidth);
			GameCanvas.cellMarks[x + y * 8] = k;

			x = ((j+1) % GameCanvas.boardWidth);
			y = ((j+1) / GameCanvas.boardWidth);
			GameCanvas.cellMarks[x + y * 8] = k;
		}

		// Shuffle the pairs
		for (int j = (GameCanvas.memoryRemaining*2); j > 0; j--) {

			int a = nextRandom(GameCanvas.boardWidth) + nextRandom(GameCanvas.boardHeight) * 8;
			int b = nextRandom(GameCanvas.boardWidth) + nextRandom(GameCanvas.boardHeight) * 8;

			int swap = GameCanvas.cellMarks[a];
			GameCanvas.cellMarks[a] = GameCanvas.cellMarks[b];
			GameCanvas.cellMarks[b] = swap;

		}

		// 2 marks every cell to be repainted.
		for (int i = 0; i < 64; i++) GameCanvas.cellDirty[i] = 2;
	}

	/**
	 * Reads or writes the single save record. The byte layout must stay identical on both sides:
	 * every field is read back at the same offset it was written at, so adding, removing or
	 * reordering a field on one side shifts everything after it.
	 */
	public static void persistGame(boolean save) {

		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(GameCanvas.recordStoreName, true);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			if (save) {
				if (GameCanvas.packMode) {
					// Pack mode keeps its progress and difficulty in the high 16 bits and normal
					// play in the low 16 bits, so both survive in one int each.
					GameCanvas.stageSlots &= 65535;
					GameCanvas.stageSlots |= (GameCanvas.stageProgress << 16);
					GameCanvas.difficultySlots &= 65535;
					GameCanvas.difficultySlots |= (GameCanvas.difficulty << 16);

				} else {
					GameCanvas.stageSlots &= -65536;
					GameCanvas.stageSlots |= GameCanvas.stageProgress;
					GameCanvas.difficultySlots &= -65536;
					GameCanvas.difficultySlots |= GameCanvas.difficulty;
				}

				// The buffer is sized by saveSize, not by the fields written; if saveSize is
				// smaller than the layout, the writes below overflow the array and the exception
				// handler swallows the save.
				byte[] b = new byte[GameCanvas.saveSize];
				int j = 0;

				// Multi-byte counters are stored little-endian through writeIntLE.
				j = writeIntLE(b, j, GameCanvas.playTime);
				j = writeIntLE(b, j, GameCanvas.totalTilesCleared);

				j = writeIntLE(b, j, GameCanvas.bestCombo);
				j = writeIntLE(b, j, GameCanvas.reservedCounter);
				j = writeIntLE(b, j, GameCanvas.backupCounter);

				j = writeIntLE(b, j, GameCanvas.bestArcadeScore);
				j = writeIntLE(b, j, GameCanvas.lastPackScore);

				b[j++] = (byte) GameCanvas.profileByte;

				j = writeIntLE(b, j, GameCanvas.savedSelection);

				j = writeIntLE(b, j, GameCanvas.bestMemoryRate);

				for (int i = 0; i < 15; i++) {
					b[j++] = GameCanvas.missionCompleted[i];
				}

				byte flags = 0;

				if (GameCanvas.soundOn) {
					flags = 1;
				}
				if (GameCanvas.vibrationOn) {
					flags |= 2;
				}

				flags |= ((GameCanvas.hintMode & 3) << 2);

				if (GameCanvas.backlightOn) {
					flags |= 16;
				}

				if (GameCanvas.introShown) {
					flags |= 32;
				}
				b[j++] = flags;

				flags = 0;

				if (GameCanvas.hintsEnabled) {
					flags = 1;
				}
				if (GameCanvas.tipsEnabled) {
					flags |= 2;
				}

				b[j++] = flags;

				j = writeIntLE(b, j, GameCanvas.seenTips);
				j = writeIntLE(b, j, GameCanvas.sessionTips);
				b[j++] = GameCanvas.profileFlags;
				for (int i = 0; i < 6; i++) {
					j = writeIntLE(b, j, GameCanvas.totalColorCounts[i]);
				}

				j = writeIntLE(b, j, GameCanvas.lineBombCount);
				j = writeIntLE(b, j, GameCanvas.areaBombCount);
				j = writeIntLE(b, j, GameCanvas.extraCounter);
				j = writeIntLE(b, j, GameCanvas.spareCounter);

				j = writeIntLE(b, j, GameCanvas.maxChain);
				j = writeIntLE(b, j, GameCanvas.tripleCount);
				j = writeIntLE(b, j, GameCanvas.quadCount);
				j = writeIntLE(b, j, GameCanvas.quintCount);

				j = writeIntLE(b, j, GameCanvas.careerScore);

				j = writeIntLE(b, j, GameCanvas.stageSlots);
				j = writeIntLE(b, j, GameCanvas.difficultySlots);

				// Two nibbles per level
				for (int i = 0; i < 56; i++) {
					// Status goes in the low nibble and rank in the high nibble, so both must stay
					// in 0..15 or they bleed into each other.
					b[j++] = (byte) (GameCanvas.levelStatus[i] + (GameCanvas.levelRank[i] << 4));
				}

				for (int i = 0; i < 8; i++) {
					b[j++] = GameCanvas.keyBindings[i];
				}

				for (int i = 0; i < 16; i++) {
					b[j++] = GameCanvas.tutorialSteps[i];
				}

				b[j++] = (byte) GameCanvas.playerRank;
				b[j++] = (byte) GameCanvas.extrasMask;

				for (int i = 0; i < 15; i++) {
					b[j++] = GameCanvas.classicCompleted[i];
				}
				for (int i = 0; i < 15; i++) {
					b[j++] = GameCanvas.arcadeCompleted[i];
				}
				for (int i = 0; i < 15; i++) {
					b[j++] = GameCanvas.puzzleCompleted[i];
				}
				for (int i = 0; i < 15; i++) {
					b[j++] = GameCanvas.defendCompleted[i];
				}
				for (int i = 0; i < 15; i++) {
					b[j++] = GameCanvas.pushCompleted[i];
				}
				for (int i = 0; i < 15; i++) {
					b[j++] = GameCanvas.memoryCompleted[i];
				}

				j = writeIntLE(b, j, GameCanvas.totalScore);
				j = writeIntLE(b, j, GameCanvas.dayStamp);

				for (int i = 0; i < 16; i++) {
					b[j++] = GameCanvas.collectedLevels[i];
				}

				// High scores are stored big-endian
				for (int i = 0; i < GameCanvas.highScores.length; i++) {
					// These tables are big-endian, unlike the counters above; the loader rebuilds
					// them byte by byte in the same order.
					b[j++] = (byte)((GameCanvas.highScores[i] & 0xFF000000) >> 24);
					b[j++] = (byte)((GameCanvas.highScores[i] & 0x00FF0000) >> 16);
					b[j++] = (byte)((GameCanvas.highScores[i] & 0x0000FF00) >> 8);
					b[j++] = (byte)((GameCanvas.highScores[i] & 0x000000FF));
				}

				b[j++] = (byte) GameCanvas.lastRank;

				for (int i = 0; i < GameCanvas.levelBestScore.length; i++) {
					b[j++] = (byte)((GameCanvas.levelBestScore[i] & 0xFF000000) >> 24);
					b[j++] = (byte)((GameCanvas.levelBestScore[i] & 0x00FF0000) >> 16);
					b[j++] = (byte)((GameCanvas.levelBestScore[i] & 0x0000FF00) >> 8);
					b[j++] = (byte)((GameCanvas.levelBestScore[i] & 0x000000FF));
				}

				for (int i = 0; i < GameCanvas.levelBestCombo.length; i++) {
					b[j++] = (byte)((GameCanvas.levelBestCombo[i] & 0xFF000000) >> 24);
					b[j++] = (byte)((GameCanvas.levelBestCombo[i] & 0x00FF0000) >> 16);
					b[j++] = (byte)((GameCanvas.levelBestCombo[i] & 0x0000FF00) >> 8);
					b[j++] = (byte)((GameCanvas.levelBestCombo[i] & 0x000000FF));
				}

				for (int i = 0; i < GameCanvas.levelBestBonus.length; i++) {
					b[j++] = (byte)((GameCanvas.levelBestBonus[i] & 0xFF000000) >> 24);
					b[j++] = (byte)((GameCanvas.levelBestBonus[i] & 0x00FF0000) >> 16);
					b[j++] = (byte)((GameCanvas.levelBestBonus[i] & 0x0000FF00) >> 8);
					b[j++] = (byte)((GameCanvas.levelBestBonus[i] & 0x000000FF));
				}

				for (int i = 0; i < GameCanvas.levelFlags.length; i++) {
					b[j++] = GameCanvas.levelFlags[i];
				}

				j = writeIntLE(b, j, GameCanvas.lightningCount);
				j = writeIntLE(b, j, GameCanvas.waveBombCount);
				j = writeIntLE(b, j, GameCanvas.smallBonusCount);
				j = writeIntLE(b, j, GameCanvas.bigBonusCount);
				j = writeIntLE(b, j, GameCanvas.bonusPoints);
				b[j++] = GameCanvas.menuIndex;
				// The last byte is written without advancing j, matching the loader, which also
				// reads it last.
				b[j] = GameCanvas.themeIndex;

				// Only the first record is ever used: it is overwritten if present, otherwise
				// created.
				if (re.hasNextElement()) {
					rs.setRecord(re.nextRecordId(), b, 0, b.length);
				} else {
					rs.addRecord(b, 0, b.length);
				}

			} else {
				// Defaults are set first so that a missing record leaves a fresh profile.
				GameLogic.resetProgress();
				GameCanvas.firstRun = true;

				if (re.hasNextElement()) {
					GameCanvas.firstRun = false;
					byte[] b = rs.getRecord(re.nextRecordId());
					int i = 0;

					// The first fields are read at fixed offsets; i is advanced alongside them so
					// the loop reads below start at 37.
					GameCanvas.playTime = readIntLE(b, 0);
					i += 4;
					GameCanvas.totalTilesCleared = readIntLE(b, 4);
					i += 4;

					GameCanvas.bestCombo = readIntLE(b, 8);
					i += 4;
					GameCanvas.reservedCounter = readIntLE(b, 12);
					i += 4;
					GameCanvas.backupCounter = readIntLE(b, 16);
					i += 4;

					GameCanvas.bestArcadeScore = readIntLE(b, 20);
					i += 4;
					GameCanvas.lastPackScore = readIntLE(b, 24);
					i += 4;

					i += 1;
					// Offset 28 holds the single profile byte, between the two score ints and the
					// selection int.
					GameCanvas.profileByte = b[28];

					GameCanvas.savedSelection = readIntLE(b, 29);
					i += 4;

					GameCanvas.bestMemoryRate = readIntLE(b, 33);
					i += 4;

					for (int l3 = 0; l3 < 15; l3++) {
						GameCanvas.missionCompleted[l3] = b[i++];
					}

					byte flags = b[i++];

					GameCanvas.soundOn = (flags & 1) != 0;
					GameCanvas.vibrationOn = (flags & 2) != 0;
					GameCanvas.hintMode = (flags >> 2) & 3;

					GameCanvas.backlightOn = (flags & 16) != 0;
					GameCanvas.introShown = (flags & 32) != 0;

					flags = b[i++];

					GameCanvas.hintsEnabled = (flags & 1) != 0;
					GameCanvas.tipsEnabled = (flags & 2) != 0;

					GameCanvas.seenTips = readIntLE(b, i);
					i += 4;

					GameCanvas.sessionTips = readIntLE(b, i);
					i += 4;

					GameCanvas.profileFlags = b[i++];

					for (int l3 = 0; l3 < 6; l3++) {
						GameCanvas.totalColorCounts[l3] = readIntLE(b, i);
						i += 4;
					}

					GameCanvas.lineBombCount = readIntLE(b, i);
					i += 4;
					GameCanvas.areaBombCount = readIntLE(b, i);
					i += 4;
					GameCanvas.extraCounter = readIntLE(b, i);
					i += 4;
					GameCanvas.spareCounter = readIntLE(b, i);
					i += 4;

					GameCanvas.maxChain = readIntLE(b, i);
					i += 4;
					GameCanvas.tripleCount = readIntLE(b, i);
					i += 4;
					GameCanvas.quadCount = readIntLE(b, i);
					i += 4;
					GameCanvas.quintCount = readIntLE(b, i);
					i += 4;

					GameCanvas.careerScore = readIntLE(b, i);
					i += 4;

					GameCanvas.stageSlots = readIntLE(b, i);
					i += 4;
					GameCanvas.difficultySlots = readIntLE(b, i);
					i += 4;

					for (int l3 = 0; l3 < 56; l3++) {

						byte value = b[i];

						GameCanvas.levelStatus[l3] = (byte) (value & 0x0F);
						// The high nibble is read with a signed shift, so a stored rank of 8 or
						// more comes back negative.
						GameCanvas.levelRank[l3] = (byte) (value >> 4);

						i++;
					}

					for (int l3 = 0; l3 < 8; l3++) {
						GameCanvas.keyBindings[l3] = b[i++];
					}

					for (int l3 = 0; l3 < 16; l3++) {
						GameCanvas.tutorialSteps[l3] = b[i++];
					}

					GameCanvas.playerRank = b[i++];
					GameCanvas.extrasMask = b[i++];
					// firstRun is set back to true after a record has been read.
					GameCanvas.firstRun = true;

					for (int l3 = 0; l3 < 15; l3++) {
						GameCanvas.classicCompleted[l3] = b[i++];
					}

					for (int l3 = 0; l3 < 15; l3++) {
						GameCanvas.arcadeCompleted[l3] = b[i++];
					}

					for (int l3 = 0; l3 < 15; l3++) {
						GameCanvas.puzzleCompleted[l3] = b[i++];
					}

					for (int l3 = 0; l3 < 15; l3++) {
						GameCanvas.defendCompleted[l3] = b[i++];
					}

					for (int l3 = 0; l3 < 15; l3++) {
						GameCanvas.pushCompleted[l3] = b[i++];
					}

					for (int l3 = 0; l3 < 15; l3++) {
						GameCanvas.memoryCompleted[l3] = b[i++];
					}

					GameCanvas.totalScore = readIntLE(b, i);
					i += 4;

					GameCanvas.dayStamp = readIntLE(b, i);
					i += 4;

					for (int l3 = 0; l3 < 16; l3++) {
						GameCanvas.collectedLevels[l3] = b[i++];
					}

					int k2 = 0;

					// Rebuilds each big-endian int; masking with 255 stops the sign of a byte from
					// spreading into the upper bits.
					for (int l3 = 0; l3 < GameCanvas.highScores.length; l3++) {
						GameCanvas.highScores[l3] = b[i++];
						GameCanvas.highScores[l3] &= 255;
						GameCanvas.highScores[l3] = GameCanvas.highScores[l3] << 8;

						k2 = b[i++];
						k2 &= 255;
						GameCanvas.highScores[l3] |= k2;
						GameCanvas.highScores[l3] = GameCanvas.highScores[l3] << 8;

						k2 = b[i++];
						k2 &= 255;
						GameCanvas.highScores[l3] |= k2;
						GameCanvas.highScores[l3] = GameCanvas.highScores[l3] << 8;

						k2 = b[i++];
						k2 &= 255;
						GameCanvas.highScores[l3] |= k2;
					}

					GameCanvas.lastRank = b[i++];

					// The slot halves are unpacked only after the rest of the record has been
					// read, using the same pack/normal split as the save.
					if (GameCanvas.packMode) {
						GameCanvas.stageProgress = GameCanvas.stageSlots >> 16;
						GameCanvas.difficulty = GameCanvas.difficultySlots >> 16;
					} else {
						GameCanvas.stageProgress = GameCanvas.stageSlots & 65535;
						GameCanvas.difficulty = GameCanvas.difficultySlots & 65535;
					}

					k2 = 0;
					for (int l3 = 0; l3 < GameCanvas.levelBestScore.length; l3++) {
						GameCanvas.levelBestScore[l3] = b[i++];
						GameCanvas.levelBestScore[l3] &= 255;
						GameCanvas.levelBestScore[l3] = GameCanvas.levelBestScore[l3] << 8;

						k2 = b[i++];
						k2 &= 255;
						GameCanvas.levelBestScore[l3] |= k2;
						GameCanvas.levelBestScore[l3] = GameCanvas.levelBestScore[l3] << 8;

						k2 = b[i++];
						k2 &= 255;
						GameCanvas.levelBestScore[l3] |= k2;
						GameCanvas.levelBestScore[l3] = GameCanvas.levelBestScore[l3] << 8;

						k2 = b[i++];
						k2 &= 255;
						GameCanvas.levelBestScore[l3] |= k2;
					}

					k2 = 0;
					for (int l3 = 0; l3 < GameCanvas.levelBestCombo.length; l3++) {
						GameCanvas.levelBestCombo[l3] = b[i++];
						GameCanvas.levelBestCombo[l3] &= 255;
						GameCanvas.levelBestCombo[l3] = GameCanvas.levelBestCombo[l3] << 8;

						k2 = b[i++];
						k2 &= 255;
						GameCanvas.levelBestCombo[l3] |= k2;
						GameCanvas.levelBestCombo[l3] = GameCanvas.levelBestCombo[l3] << 8;

						k2 = b[i++];
						k2 &= 255;
						GameCanvas.levelBestCombo[l3] |= k2;
						GameCanvas.levelBestCombo[l3] = GameCanvas.levelBestCombo[l3] << 8;

						k2 = b[i++];
						k2 &= 255;
						GameCanvas.levelBestCombo[l3] |= k2;
					}

					k2 = 0;
					for (int l3 = 0; l3 < GameCanvas.levelBestBonus.length; l3++) {
						GameCanvas.levelBestBonus[l3] = b[i++];
						GameCanvas.levelBestBonus[l3] &= 255;
						GameCanvas.levelBestBonus[l3] = GameCanvas.levelBestBonus[l3] << 8;

						k2 = b[i++];
						k2 &= 255;
						GameCanvas.levelBestBonus[l3] |= k2;
						GameCanvas.levelBestBonus[l3] = GameCanvas.levelBestBonus[l3] << 8;

						k2 = b[i++];
						k2 &= 255;
						GameCanvas.levelBestBonus[l3] |= k2;
						GameCanvas.levelBestBonus[l3] = GameCanvas.levelBestBonus[l3] << 8;

						k2 = b[i++];
						k2 &= 255;
						GameCanvas.levelBestBonus[l3] |= k2;
					}

					for (int l3 = 0; l3 < GameCanvas.levelFlags.length; l3++) {
						GameCanvas.levelFlags[l3] = b[i++];
					}

					GameCanvas.lightningCount = readIntLE(b, i);
					i += 4;
					GameCanvas.waveBombCount = readIntLE(b, i);
					i += 4;

					GameCanvas.smallBonusCount = readIntLE(b, i);
					i += 4;

					GameCanvas.bigBonusCount = readIntLE(b, i);
					i += 4;

					GameCanvas.bonusPoints = readIntLE(b, i);
					i += 4;

					GameCanvas.menuIndex = b[i++];
					GameCanvas.themeIndex = b[i];
				}
			}

			re.destroy();

		} catch (Exception exception) {
			// Any RMS failure, including a short record, ends the load or save here; fields read
			// before the failure keep their loaded values.
			exception.printStackTrace();
		}

		// The store is closed even when the read or write failed.
		try {
			if (rs != null) rs.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		System.gc();
	}

	/**
	 * Queues a tip once for each special-tile kind the player has not seen. hintMode 1 checks the
	 * seen-for-all-time set, any other nonzero mode checks this session's set.
	 */
	private static void recordBonus(int type) {

		if (GameCanvas.hintMode == 0) return;

		int flag = 0;

		int d;
		if (GameCanvas.hintMode == 1) {
			d = GameCanvas.seenTips;
		} else {
			d = GameCanvas.sessionTips;
		}

		// The checks run in this order and only the first matching flag is used.
		if ((type & 65536) != 0) {
			if ((d & 4) == 0) {
				flag = 4;
			}

		} else if ((type & 16384) != 0) {
			if ((d & 8) == 0) {
				flag = 8;
			}

		} else if ((type & 3840) != 0) {
			if ((d & 32) == 0) {
				flag = 32;
			}

		} else if ((type & 4096) != 0) {
			if ((d & 16) == 0) {
				flag = 16;
			}

		} else if ((type & 524288) != 0) {
			if ((d & 64) == 0) {
				flag = 64;
			}
		}

		if (flag == 0) return;

		// Skip tips that are already queued
		for (int k = 0; k < GameCanvas.pendingTipCount; k++) {
			if (GameCanvas.pendingTips[k] == flag) {
				return;
			}
		}

		// The queue has no bounds check; it relies on pendingTips being big enough for every
		// distinct flag.
		GameCanvas.pendingTips[GameCanvas.pendingTipCount] = flag;
		GameCanvas.pendingTipTiles[GameCanvas.pendingTipCount] = type;

		GameCanvas.pendingTipCount++;

	}

	/**
	 * Ticks the end-of-level sequence: it saves once, clears the board from both ends, then jumps
	 * to the results.
	 */
	public static void tickGame() {

		if (GameCanvas.syncPending) Screens.submitPending();

		if (GameCanvas.levelIndex == 55) {
			GameCanvas.lastLevelReached = true;
		}

		// The sequence advances when nothing animates, or when the key for bit 65536 is released
		// and an idle frame is pending.
		if ((((GameCanvas.keysHeld & 65536) == 0) && (GameCanvas.idleFrame != 0)) || ! BoardLogic.isAnimating()) {

			GameCanvas.stateTicks++;

			if (GameCanvas.stateTicks == 1) GameCanvas.selectedA = -1;

			if (GameCanvas.stateTicks == 15) GameCanvas.playSound(20, 1, 1);

			// The career score and save happen only on the first tick.
			if ((GameCanvas.stateTicks == 1) && (GameCanvas.levelComplete) && (GameCanvas.careerMode)) {
				GameCanvas.careerScore += GameCanvas.score;
				GameCanvas.scoreSubmitted = ScreenRenderer.getState();

				persistGame(true);

			} else if ((GameCanvas.stateTicks == 1) && (GameCanvas.levelComplete) && (! GameCanvas.careerMode)) {
				GameCanvas.careerScore += GameCanvas.score;
				GameCanvas.scoreSubmitted = false;

			}

			if (GameCanvas.gameMode == 4 && (! isLevelActive())) {
				GameCanvas.playSound(20, 1, 1);
				BoardLogic.setState(46);
				GameCanvas.stateTicks = 0;
				return;
			}

			if (GameCanvas.stateTicks < 2) return;

			if (GameCanvas.stateTicks < 100) {

				// Clear the board from both ends towards the middle
				int i = GameCanvas.stateTicks - 2;
				int x = i % GameCanvas.boardWidth;
				int y = i / GameCanvas.boardWidth;
				int k = x + y * 8;

				int k2 = GameCanvas.boardWidth - x - 1 + (GameCanvas.boardHeight-y-1)*8;

				if (k <= k2) {
					spawnTileSprite(k);
					spawnTileSprite(k2);
				}

				// A second front runs 18 ticks behind and clears overlays. When it passes the
				// middle, it jumps straight to tick 203, or 214 in mode 8.
				if ((i = (GameCanvas.stateTicks-2)-18) >= 0) {
					x = i % GameCanvas.boardWidth;
					y = i / GameCanvas.boardWidth;

					k = x + y * 8;
					k2 = GameCanvas.boardWidth - x - 1 + (GameCanvas.boardHeight-y-1)*8;

					if (k2 < k)
						if (GameCanvas.gameMode != 8) {
							GameCanvas.stateTicks = 203;
							return;
						} else {
							GameCanvas.stateTicks = 214;
							return;

						}
					else {

						GameCanvas.cellOverlay[k] = -1;
						GameCanvas.cellOverlay[k2] = -1;

					}
				}

			} else if (GameCanvas.stateTicks == 215) {
				if (GameCanvas.levelComplete) clearSprites();

			} else if (GameCanvas.stateTicks == 216) {
				BoardLogic.setState(46);
				GameCanvas.stateTicks = 0;

			}

			if ((GameCanvas.gameMode == 7) && (GameCanvas.stateTicks == 1)) {
				GameCanvas.totalScore += GameCanvas.score;

				if (GameCanvas.score > GameCanvas.bestArcadeScore) GameCanvas.bestArcadeScore = GameCanvas.score;

				Screens.recordDay((int)(System.currentTimeMillis() / 86400000L));
				persistGame(true);

			}

			GameCanvas.idleFrame = -1;
		}
	}

	/**
	 * Activates the 3x3 square around (x0, y0), clamped to the board. The stat counters stop at
	 * 127 because they are saved in byte-sized ranges elsewhere.
	 */
	public static void lightNeighbours(int x0, int y0, int charge) {
		if (GameCanvas.areaBombCount < 127) GameCanvas.areaBombCount++;
		if (GameCanvas.activity < 0) GameCanvas.activity += 2;
		else GameCanvas.activity++;

		GameCanvas.pendingPoints += 5 * GameCanvas.pointUnit;

		int i1 = (x0 > 0) ? x0 - 1 : 0;
		int j1 = (x0 == GameCanvas.boardWidth-1) ? x0 : x0 + 1;

		int k1 = (y0 > 0) ? y0 - 1 : 0;
		int l1 = (y0 == GameCanvas.boardHeight-1) ? y0 : y0 + 1;

		for (int x = i1; x <= j1; x++) {
			for (int y = k1; y <= l1; y++) {

				int tile = x + y * 8;

				if ((GameCanvas.tiles[tile] != 25) && (! BoardLogic.isWall(GameCanvas.tiles[tile]))) {

					if (GameCanvas.cellChainStep[tile] == 0) onTileActivated(tile);

					// A cell keeps the shortest delay it was given, and 0 means no delay has been
					// set yet.
					if ((GameCanvas.cellDelay[tile] == 0) || (GameCanvas.cellDelay[tile] > charge)) {
						GameCanvas.cellDelay[tile] = (byte)charge;
					}

					// A cell is handled again only if reached at an earlier chain step. This stops
					// chain reactions from going round in circles.
					if (((GameCanvas.cellChainStep[tile] == 0) || (GameCanvas.cellChainStep[tile] > GameCanvas.chainStep))) {

						GameCanvas.cellChainStep[tile] = GameCanvas.chainStep;

						bumpTurnCounter();
						GameCanvas.cellMarks[tile] = 2;

						// Chain into the special tiles
						if (((GameCanvas.tiles[tile] & 3840) != 0)) {
							lightNeighbours(x, y, charge + 10);

						} else if (((GameCanvas.tiles[tile] & 4096) != 0)) {
							propagateExplosion(x, y, nextRandom(2) != 0, charge + 10);

						} else if (((GameCanvas.tiles[tile] & 65536) != 0)) {
							spreadWave(x, charge + 10, -1);

						} else if (((GameCanvas.tiles[tile] & 524288) != 0)) {
							GameCanvas.timeBombArmed = true;

						}
					}
				}
			}
		}

	}

	/**
	 * Resets options and level progress, but not the statistics that resetProgress clears.
	 */
	public static void resetState() {
		GameCanvas.bonusRound = false;
		GameCanvas.rewardShown = false;
		GameCanvas.colorScheme = 0;
		GameCanvas.difficulty = 0;
		GameCanvas.colorScheme = 0;
		GameCanvas.themeIndex = 0;
		for (int i = 0; i < 6; i++) {
			GameCanvas.totalColorCounts[i] = 0;
		}
		GameCanvas.playerRank = 1;
		GameCanvas.stageProgress = 4;
		GameCanvas.hintsUsed = 0;
		GameCanvas.tutorialSteps[0] = 1;
		GameCanvas.introShown = false;
		GameCanvas.hintsEnabled = true;
		GameCanvas.tipsEnabled = true;
		GameCanvas.showHeader = 1;
		GameCanvas.soundLevel = 1;
		GameCanvas.extrasMask = 0;
		GameCanvas.stageProgress = 0;
		for (int i = 0; i < 56; i++) {
			GameCanvas.levelStatus[i] = 0;
			GameCanvas.levelRank[i] = 0;
		}
		for (int i = 0; i < 8; i++) {
			GameCanvas.keyBindings[i] = 2;
		}
		for (int i = 0; i < 16; i++) {
			GameCanvas.tutorialSteps[i] = 0;
		}
	}

	/**
	 * Fills the board with random colours. Ready-made matches are removed and refilled until none
	 * is left, and the whole board is redrawn until at least one push exists. This can loop for a
	 * long time on small colour counts.
	 */
	public static void generateBoard() {

		// Regenerate until the board has no ready matches and at least one possible push
		for (;;) {

			for (int i = 0; i < 6; i++) GameCanvas.tileCounts[i] = 0;

			int px = 0;
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++, px++) {

					// Cells outside the board area become blocked tiles (26).
					if ((x >= GameCanvas.boardWidth) || (y >= GameCanvas.boardHeight)) {
						GameCanvas.tiles[px] = 26;
						continue;
					}

					if ((GameCanvas.cellOverlay[px] == 26)) {
						GameCanvas.tiles[px] = 26;

					} else {
						GameCanvas.tiles[px] = (GameCanvas.colorOrder[nextRandom(GameCanvas.colorCount)]);
						GameCanvas.tileCounts[GameCanvas.tiles[px]]++;

					}
				}
			}

			do {

				for (int i = 0; i < 64; i++) GameCanvas.matchMask[i] = 0;
				GameCanvas.matchTotal = 0;

				for (int y = 0; y < GameCanvas.boardHeight; y++) {
					for (int x = 0; x < GameCanvas.boardWidth; x++) {
						// canMove fills cellMarks for a match at (x, y). Adding the marks to
						// matchMask records every cell of every match found.
						if ((GameCanvas.matchMask[x + y * 8] == 0) && (BoardLogic.canMove(x, y))) {
							GameCanvas.matchTotal += GameCanvas.matchWeight;
							for (int i = 0; i < 64; i++)
								GameCanvas.matchMask[i] += GameCanvas.cellMarks[i];
						}
					}
				}

				for (int i = 0; i < 64; i++) {
					if (GameCanvas.matchMask[i] != 0) {
						// Matched cells become empty (25) and are counted down. initCellPositions
						// then refills them before the next check.
						GameCanvas.tileCounts[GameCanvas.tiles[i]]--;
						GameCanvas.tiles[i] = 25;
					}
				}

				BoardLogic.initCellPositions();

			} while (GameCanvas.matchTotal != 0);

			markPushableCrates();

			if (GameCanvas.pushableCount != 0) {
				break;
			}

		}

		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				int i = x + y * 8;
				GameCanvas.cellX[i] = GameCanvas.columnX[x];
				GameCanvas.cellY[i] = GameCanvas.rowY[y];
				GameCanvas.cellTargetX[i] = GameCanvas.columnX[x];
				GameCanvas.cellTargetY[i] = GameCanvas.rowY[y];
			}
		}

		// The overlay keeps a copy of the starting board. Empty and spare cells (25, 28) do not
		// count as active.
		GameCanvas.activeTileCount = 0;
		for (int i = 0; i < 64; i++) {
			GameCanvas.cellOverlay[i] = GameCanvas.tiles[i];
			GameCanvas.cellDirty[i] = 2;
			GameCanvas.cellDropDelay[i] = 0;

			if (((GameCanvas.tiles[i] != 25) && (GameCanvas.tiles[i] != 28)))
				GameCanvas.activeTileCount++;

		}

		if (!((GameCanvas.gameMode == 2) && (GameCanvas.state == 17))) {
			GameCanvas.progressPercent = 0;
		}

		GameCanvas.pushScanDone = false;
		GameCanvas.pushableCount = 0;

	}

	/**
	 * Marks cell j for the wave if it holds exactly this type and is neither marked nor locked. A
	 * cell bonus size of 127 flags wave removal.
	 */
	private static void markTile(int j, int charge, int type) {

		int k = GameCanvas.tiles[j] & 255;

		if ((k != type) || (GameCanvas.cellMarks[j] != 0) || (GameCanvas.cellLocked[j] != 0))
			return;

		GameCanvas.cellBonusSize[j] = 127;

		if (GameCanvas.cellChainStep[j] == 0) onTileActivated(j);

		if ((GameCanvas.cellDelay[j] == 0 || (GameCanvas.cellDelay[j] > charge))) {
			GameCanvas.cellDelay[j] = charge;
		}

		if ((GameCanvas.cellChainStep[j] == 0) || (GameCanvas.cellChainStep[j] > GameCanvas.chainStep)) {

			GameCanvas.cellChainStep[j] = GameCanvas.chainStep;

			bumpTurnCounter();

			GameCanvas.cellMarks[j] = 1;
		}

	}

	public static void returnToMenu() {

		Screens.stopSounds();

		BoardLogic.setState(8);

		GameLogic.persistGame(true);
	}

	/**
	 * Handles input on the results screen. Depending on mode and credits it leaves, offers a
	 * continue, or goes on to the next round.
	 */
	public static void updateFrame() {

		if (GameCanvas.levelStatus[GameCanvas.levelStatus.length - 1] == 1) {
			BoardLogic.setMode((byte) 1);
		}

		GameCanvas.stateTicks++;
		GameCanvas.repaintScreen = -1;

		if ((GameCanvas.careerMode) && (GameCanvas.stateTicks == 1) && (GameCanvas.rewardCount > 0)) GameCanvas.playSound(20, 1, 1);

		// Cleared tiles are added to the bonus total only while the total is at most 20000.
		if ((GameCanvas.bonusPoints <= 20000) && (GameCanvas.bonusPending)) {
			GameCanvas.bonusPoints += GameCanvas.tilesCleared;
			GameCanvas.bonusPending = false;
		}

		if (GameCanvas.gameMode == 7) {
			GameCanvas.scoreLocked = true;
		}

		// A locked score leaves straight away. Other exits wait 10 ticks so the key that ended the
		// level does not skip this screen.
		if (((GameCanvas.keysPressed & (16384 | 32)) != 0) && GameCanvas.scoreLocked) {
			GameCanvas.exitRequested = true;
			Screens.requestExit(true);
			return;

		} else if (((GameCanvas.stateTicks >= 10) && ((GameCanvas.keysPressed & (16384 | 32)) != 0) && (GameCanvas.gameMode == 8 || GameCanvas.gameMode == 4) && (GameCanvas.packMode))) {
			if (Screens.getCredits() > 0) {
				GameCanvas.continueOffered = true;
				GameCanvas.syncPending = true;
				if (GameCanvas.syncPending) Screens.submitPending();
				BoardLogic.setState(21);
			} else if (Screens.hasContinueOffer()) {
				GameCanvas.continueOffered = true;
				GameCanvas.syncPending = true;
				if (GameCanvas.syncPending) Screens.submitPending();
				Screens.showContinueOffer();
			} else {
				ScreenRenderer.switchState(2);
				ScreenRenderer.setCommandList(GameCanvas.retryCommands);
			}

		} else if (((GameCanvas.stateTicks >= 10) && ((GameCanvas.keysPressed & (16384 | 32)) != 0))) {
			Screens.stopSounds();
			GameLogic.resetTileCounts();

			if (! GameCanvas.careerMode) {

				GameCanvas.repaintScreen = -1;
				GameCanvas.repaintBuffer = -1;
				GameCanvas.stateTicks = 0;

				ScreenRenderer.updateSelection();

				// A life state other than 0 or 64 delays the continue by one frame through
				// returnPending.
				if ((GameCanvas.lifeState != 0) && (GameCanvas.lifeState != 64)) {
					GameCanvas.returnPending = true;
					return;
				}

				if (Screens.getCredits() > 0) {
					GameCanvas.continueOffered = true;
					GameCanvas.syncPending = true;
					BoardLogic.setState(21);

				} else if (Screens.hasContinueOffer()) {
					Screens.showContinueOffer();

				} else {
					continueOrExit();
				}
				return;

			}

			if (GameCanvas.sessionId == -1) {
				if (Screens.getCredits() > 0) {
					BoardLogic.setState(21);
					GameCanvas.continueOffered = true;
					GameCanvas.syncPending = true;
				} else if (Screens.hasContinueOffer()) {
					Screens.showContinueOffer();
				} else {
					continueOrExit();
				}
				return;

			}

			GameCanvas.repaintScreen = -1;
			GameCanvas.repaintBuffer = -1;
			GameCanvas.stateTicks = 0;
			ScreenRenderer.updateSelection();

			// Music track 7 uses sound 4; other tracks use sound 4 plus the track number.
			if (GameCanvas.lifeState >= 65 && GameCanvas.offerState == 0) {

				GameCanvas.loadBackgroundSound(GameCanvas.musicTrack);

				if ((GameCanvas.musicTrack == 7)) {
					GameCanvas.playSound(4, 1, 2);
				} else {
					GameCanvas.playSound(4 + GameCanvas.musicTrack, 1, 2);
				}
				Screens.enterRound(1);
				return;

			}

		} else if (GameCanvas.returnPending) {

			GameCanvas.returnPending = false;
			GameCanvas.repaintScreen = -1;
			GameCanvas.repaintBuffer = -1;
			GameCanvas.stateTicks = 0;

			GameCanvas.continueOffered = true;
			GameCanvas.syncPending = true;

			BoardLogic.setState(21);

		}

	}

	private static void clearEffects() {
		GameCanvas.zoneCount = 0;
		for (int i = 0; i < GameCanvas.zoneState.length; i++) {
			GameCanvas.zoneActive[i] = 0;
			GameCanvas.zoneState[i] = 0;
			GameCanvas.zoneSize[i] = 0;
			GameCanvas.zoneX[i] = -1;
			GameCanvas.zoneY[i] = -1;
		}
		for (int i = 0; i < 64; i++) {
			GameCanvas.cellZone[i] = 0;
			GameCanvas.cellZoneNext[i] = -1;
			GameCanvas.cellZonePrev[i] = -1;
			GameCanvas.zoneOrientation[i] = -1;
		}
	}

	// Searches in growing rings around (x, y) for an unmarked tile of the given type
	private static int findFreeTile(int x, int y, int type, int range, int charge) {
		for (int dist = 1; dist <= range; dist++) {
			int dy = 0;
			for (int dx = dist; dx >= 0; dx--) {
				int right = x + dx;
				int down = y + dy;
				int left = x - dx;
				int up = y - dy;
				// Only the 8x8 array bounds are checked, not the board width or height. Cells
				// outside the board hold 26, which fails the type test.
				if (right < 8) {
					if (down < 8) {
						int k = down * 8 + right;
						if (GameCanvas.tiles[k] == type && GameCanvas.cellMarks[k] == 0 && GameCanvas.cellLocked[k] == 0
								&& (GameCanvas.cellDelay[k] == 0 || GameCanvas.cellDelay[k] > charge)) {
							return k;
						}
					}
					if (up >= 0) {
						int k = up * 8 + right;
						if (GameCanvas.tiles[k] == type && GameCanvas.cellMarks[k] == 0 && GameCanvas.cellLocked[k] == 0
								&& (GameCanvas.cellDelay[k] == 0 || GameCanvas.cellDelay[k] > charge)) {
							return k;
						}
					}
				}
				if (left >= 0) {
					if (down < 8) {
						int k = down * 8 + left;
						if (GameCanvas.tiles[k] == type && GameCanvas.cellMarks[k] == 0 && GameCanvas.cellLocked[k] == 0
								&& (GameCanvas.cellDelay[k] == 0 || GameCanvas.cellDelay[k] > charge)) {
							return k;
						}
					}
					if (up >= 0) {
						int k = up * 8 + left;
						if (GameCanvas.tiles[k] == type && GameCanvas.cellMarks[k] == 0 && GameCanvas.cellLocked[k] == 0
								&& (GameCanvas.cellDelay[k] == 0 || GameCanvas.cellDelay[k] > charge)) {
							return k;
						}
					}
				}
				dy++;
			}
		}
		return -1;
	}

	public static void addSprite(Sprite sprite) {
		GameCanvas.addSprite(sprite, 0);
	}

	private static void loadMessageGlyphs() {
		int width = 103;
		if (GameCanvas.dialogIcon != -1) {
			width -= 39;
		}
		if (GameCanvas.dialogType != 2 && GameCanvas.dialogType != 4) {
			GameCanvas.dialogLines = new short[100];
			System.arraycopy(GameCanvas.mainFont.wrap(GameCanvas.dialogBody, width), 0, GameCanvas.dialogLines, 0, 100);
			return;
		}
		GameCanvas.dialogLines = new short[100];
		System.arraycopy(GameCanvas.mainFont.wrap(GameCanvas.dialogPages[GameCanvas.dialogPage], width), 0, GameCanvas.dialogLines, 0, 100);
	}

	public static void trackSprite(Sprite sprite) {
		if (!sprite.tracked) {
			sprite.tracked = true;
			GameCanvas.trackedSpriteCount++;
		}
	}

	/**
	 * Turns a slope scaled by 2520 into a step from 0 to 9. Only the exact products listed give a
	 * step; any other value gives 0. 2520 divides evenly by 1 through 9, so dy*(2520/dx) is exact
	 * for board distances.
	 */
	private static int quantizeAngle(int value) {
		switch (value) {
			case 0:
				return 0;
			case 360:
			case 420:
			case 504:
				return 1;
			case 630:
			case 720:
				return 2;
			case 840:
				return 3;
			case 1008:
			case 1080:
				return 4;
			case 1260:
				return 5;
			case 1440:
			case 1512:
				return 6;
			case 1680:
			case 1800:
			case 1890:
				return 7;
			case 2016:
			case 2100:
			case 2160:
				return 8;
			case 2520:
				return 9;
			default:
				return 0;
		}
	}

	/**
	 * Shows the newest queued tip (last in, first out). It takes the tip off the queue and marks
	 * it seen in both sets.
	 */
	public static void showNextTip() {
		GameCanvas.tipShowing = true;
		int header = -1;
		GameCanvas.pendingTipCount--;
		String[] pages = new String[2];
		if (GameCanvas.pendingTips[GameCanvas.pendingTipCount] == 4) {
			pages[0] = Screens.getString(224);
			pages[1] = Screens.getString(225);
			header = 223;
		} else if (GameCanvas.pendingTips[GameCanvas.pendingTipCount] == 8) {
			pages = new String[3];
			pages[0] = Screens.getString(220);
			pages[1] = Screens.getString(221);
			pages[2] = Screens.getString(222);
			header = 218;
		} else if (GameCanvas.pendingTips[GameCanvas.pendingTipCount] == 32) {
			pages[0] = Screens.getString(216);
			pages[1] = Screens.getString(217);
			header = 215;
		} else if (GameCanvas.pendingTips[GameCanvas.pendingTipCount] == 16) {
			pages[0] = Screens.getString(213);
			pages[1] = Screens.getString(214);
			header = 212;
		} else if (GameCanvas.pendingTips[GameCanvas.pendingTipCount] == 64) {
			pages = new String[1];
			pages[0] = Screens.getString(207);
			header = 205;
		} else if ((GameCanvas.pendingTips[GameCanvas.pendingTipCount] & 512) == 512) {
			pages[0] = Screens.getString(246);
			pages[1] = Screens.getString(247);
			header = 244;
		}
		startLevelWithId(2);
		GameCanvas.dialogAnchor = 6;
		GameCanvas.dialogIcon = GameCanvas.pendingTipTiles[GameCanvas.pendingTipCount];
		setLevelNames(pages);
		if ((GameCanvas.pendingTips[GameCanvas.pendingTipCount] & 512) == 512) {
			setMessage(Screens.getString(244) + "," + Screens.getString(248));
		} else {
			setMessage(Screens.getString(header));
		}
		measureMessage();
		GameCanvas.seenTips |= GameCanvas.pendingTips[GameCanvas.pendingTipCount];
		GameCanvas.sessionTips |= GameCanvas.pendingTips[GameCanvas.pendingTipCount];
		setViewMode(5, 5);
	}

	// Maps a level file byte to a tile value
	private static int keyToTileType(int key) {

		GameCanvas.keyAlreadyFound = false;
		for (int i = 0; i < GameCanvas.collectedLevels.length; i++)
			if ((GameCanvas.collectedLevels[i] == (byte) GameCanvas.levelIndex))
				GameCanvas.keyAlreadyFound = true;

		switch (key) {
		default:
			return 25;

		case -128:
		case 0:
			return 5;

		case -127:
		case 1:
			return 4;

		case -126:
		case 2:
			return 2;

		case -125:
		case 3:
			return 1;

		case -124:
		case 4:
			return 3;

		case -123:
		case 5:
			return 0;

		case -122:
			if (! GameCanvas.keyAlreadyFound) return 4194305;
			else return 1;

		case -121:
			if (! GameCanvas.keyAlreadyFound) return 4194304;
			else return 0;

		case -120:
			if (! GameCanvas.keyAlreadyFound) return 4194307;
			else return 3;

		case -119:
			if (! GameCanvas.keyAlreadyFound) return 4194309;
			else return 5;

		case -112:
			if (! GameCanvas.keyAlreadyFound) return 4194306;
			else return 2;

		case -111:
			if (! GameCanvas.keyAlreadyFound) return 4194308;
			else return 4;

		case 28:
			return 28;

		case 29:
			return 29;

		case 32:
			return 26;

		case 64:
			return 4120;

		case 65:
			return 3864;

		case 66:
			return 65560;

		case 67:
			return 16408;

		case 68:
			return 524312;
		}
	}

	public static void setPlayerName(String s) {
		GameCanvas.dialogBody = s;
		GameCanvas.lastDialogBody = s;
	}

	public static void drawMenuItems(Graphics g, boolean credit) {
		if (credit) {

			GameCanvas.animFrame = 0;

			String tail2 = Screens.getString(131);
			String tail = (GameCanvas.menuId == 7) ? Screens.getString(62) : Screens.getString(GameCanvas.titleId);

			GameCanvas.drawMenuPanel(80, 126, GameCanvas.mainFont, tail, GameCanvas.mainFont, tail2,
							116, 1, null, -1, false, 90, 6, GameCanvas.menuId != 7,
							(GameCanvas.menuId != 7) ? (GameCanvas.selectedMission + 1) : -1,
							(GameCanvas.menuId != 7) ? GameCanvas.menuPage : -1,
							true);

			return;
		}

		int cop = 0;

		// Skip to the current frame's record
		for (int c = 0; c < GameCanvas.animFrame; c++) {
			cop += 1 + 4 * GameCanvas.animData[cop];
		}

		byte end = GameCanvas.animData[cop++];

		for (int u = 0; u < end; u++) {

			byte id = GameCanvas.animData[cop++];
			byte frame = GameCanvas.animData[cop++];

			// Offsets are stored in hundredths of a cell. Example: 50 * 16 / 100 = 8 px.
			int dx = GameCanvas.animData[cop++] * 16 / 100;
			int dy = GameCanvas.animData[cop++] * 16 / 100;

			GameCanvas.spriteSheets[32 + id].drawFrame(g, frame, 64 + dx, GameCanvas.panelTop + 6 + 45 + dy, 0, 0, 0);

		}

		// Next frame
		if (GameCanvas.frameCount % 2 == 0) {
			if (cop >= (GameCanvas.animData.length)) {
				GameCanvas.animFrame = 0;
			} else {
				GameCanvas.animFrame++;
			}
		}
	}

	/**
	 * Wipes every statistic and all progress. It fills the high score table with default entries,
	 * 5000 down in steps of 1000 over earlier days.
	 */
	public static void resetProgress() {
		for (int i = 0; i < 6; i++) {
			GameCanvas.totalColorCounts[i] = 0;
		}

		GameCanvas.bonusRound = false;
		GameCanvas.rewardShown = false;

		GameCanvas.eventCounter = 0;
		GameCanvas.playTime = 0;
		GameCanvas.totalTilesCleared = 0;
		GameCanvas.lineBombCount = 0;
		GameCanvas.areaBombCount = 0;
		GameCanvas.extraCounter = 0;
		GameCanvas.spareCounter = 0;
		GameCanvas.bestCombo = 0;
		GameCanvas.reservedCounter = 0;
		GameCanvas.backupCounter = 0;
		GameCanvas.bestArcadeScore = 0;

		GameCanvas.maxChain = 0;
		GameCanvas.currentChain = 0;
		GameCanvas.tripleCount = 0;
		GameCanvas.quadCount = 0;
		GameCanvas.quintCount = 0;
		GameCanvas.profileByte = 0;
		GameCanvas.lastPackScore = 0;

		GameCanvas.careerScore = 0;
		GameCanvas.totalScore = 0;

		GameCanvas.seenTips = 0;
		GameCanvas.sessionTips = 0;
		GameCanvas.hintsUsed = 0;

		GameCanvas.dayStamp = 0;

		GameCanvas.lightningCount = 0;
		GameCanvas.waveBombCount = 0;
		GameCanvas.bigBonusCount = 0;
		GameCanvas.smallBonusCount = 0;
		GameCanvas.bonusPoints = 0;

		GameCanvas.levelIndex = 0;
		GameCanvas.speedSetting = 0;
		GameCanvas.defaultSpeed = 7;
		GameCanvas.colorScheme = 0;
		GameCanvas.difficulty = 0;
		GameCanvas.colorScheme = 0;
		GameCanvas.themeIndex = 0;
		GameCanvas.playerRank = 1;

		GameCanvas.bestMemoryRate = 0;
		GameCanvas.savedSelection = -1;

		GameCanvas.profileFlags = 0;
		GameCanvas.classicLevel = -1;
		// The completion arrays are replaced with new 15-entry arrays, so any length saved earlier
		// is reset to 15.
		GameCanvas.classicCompleted = new byte[15];
		for (int i = 0; i < 15; i++) {
			GameCanvas.classicCompleted[i] = 0;
		}
		for (int i = 0; i < GameCanvas.collectedLevels.length; i++) {
			GameCanvas.collectedLevels[i] = 0;
		}
		for (int i = 0; i < GameCanvas.levelFlags.length; i++) {
			GameCanvas.levelFlags[i] = 0;
		}

		GameCanvas.arcadeLevel = -1;
		GameCanvas.arcadeCompleted = new byte[15];
		for (int i = 0; i < 15; i++) {
			GameCanvas.arcadeCompleted[i] = 0;
		}

		GameCanvas.puzzleLevel = -1;
		GameCanvas.puzzleCompleted = new byte[15];
		for (int i = 0; i < 15; i++) {
			GameCanvas.puzzleCompleted[i] = 0;
		}

		GameCanvas.defendLevel = -1;
		GameCanvas.defendCompleted = new byte[15];
		for (int i = 0; i < 15; i++) {
			GameCanvas.defendCompleted[i] = 0;
		}

		GameCanvas.pushLevel = -1;
		GameCanvas.pushCompleted = new byte[15];
		for (int i = 0; i < 15; i++) {
			GameCanvas.pushCompleted[i] = 0;
		}

		GameCanvas.memoryLevel = -1;
		GameCanvas.memoryCompleted = new byte[15];
		for (int i = 0; i < 15; i++) {
			GameCanvas.memoryCompleted[i] = 0;
		}

		for (int i = 0; i < GameCanvas.levelBestScore.length; i++) {
			GameCanvas.levelBestScore[i] = 0;
		}
		for (int i = 0; i < GameCanvas.levelBestCombo.length; i++) {
			GameCanvas.levelBestCombo[i] = 0;
		}
		for (int i = 0; i < GameCanvas.levelBestBonus.length; i++) {
			GameCanvas.levelBestBonus[i] = 0;
		}

		GameCanvas.missionLevel = -1;
		GameCanvas.missionCompleted = new byte[15];
		for (int i = 0; i < 15; i++) {
			GameCanvas.missionCompleted[i] = 0;
		}

		GameCanvas.stageProgress = 4;
		GameCanvas.tutorialSteps[0] = 1;
		GameCanvas.introShown = false;
		GameCanvas.hintsEnabled = true;
		GameCanvas.tipsEnabled = true;
		GameCanvas.extrasMask = 0;
		GameCanvas.stageProgress = 0;
		for (int i = 0; i < 56; i++) {
			GameCanvas.levelStatus[i] = 0;
			GameCanvas.levelRank[i] = 0;
		}
		for (int i = 0; i < 8; i++) {
			GameCanvas.keyBindings[i] = 2;
		}
		for (int i = 0; i < 16; i++) {
			GameCanvas.tutorialSteps[i] = 0;
		}

		int points = 5000;
		int day = (int)(System.currentTimeMillis() / 86400000L);

		for (int i = 0; i < GameCanvas.highScores.length; i++) {
			GameCanvas.highScores[i] = 0;
		}

		// Default high score table
		for (int i = 0; i < GameCanvas.highScores.length; i++) {
			GameCanvas.addHighScore(day, points);
			day--;
			points -= 1000;
		}

		BoardLogic.setMode((byte) 0);
	}

	public static void showHint() {

		Screens.getString(271);

		if ((GameCanvas.missionCompleted[GameCanvas.selectedMission] == 1) || ((GameCanvas.extrasMask & 64) != 0)) {
			Screens.getString(272 + GameCanvas.selectedMission);
		}

	}

	/**
	 * Removes sprites in state 0 and updates the rest. Then it packs the survivors to the front in
	 * order, so the layer order stays the same.
	 */
	public static void removeDeadSprites() {

		int deleted = 0;
		for (int i = 0; i < GameCanvas.spriteCount; i++) {

			if (GameCanvas.sprites[i].state == 0) {

				if (GameCanvas.sprites[i].tracked) GameCanvas.trackedSpriteCount--;
				GameCanvas.sprites[i] = null;
				deleted++;

			} else {
				if (GameCanvas.state < 37 || GameCanvas.state > 41 || GameCanvas.sprites[i].state == 3) {
					GameCanvas.sprites[i].update();
				}
			}
		}

		if (deleted > 0) {

			int k = 0;

			for (int i = 0; i < GameCanvas.spriteCount; i++) {

				if (GameCanvas.sprites[i] == null) {

					// k never goes back, so packing takes one pass.
					if (k <= i) k = i+1;

					// Find the next live sprite
					while ((k < GameCanvas.spriteCount) && (GameCanvas.sprites[k] == null))
						k++;

					if (k == GameCanvas.spriteCount) break;

					GameCanvas.sprites[i] = GameCanvas.sprites[k];
					GameCanvas.sprites[k] = null;
				}
			}

			GameCanvas.spriteCount -= deleted;

		}

	}

	public static void setMessage(String text) {
		GameCanvas.dialogHeader = text;
		GameCanvas.lastDialogHeader = text;
	}

	/**
	 * Lightning: hops from (x, y) to nearby tiles of the same type. The search range starts at
	 * power, then shrinks each hop down to minChainRange-1. Each hop fires 5 ticks later.
	 */
	public static void moveAlongPath(int x, int y, int charge, int power, int id) {
		if (GameCanvas.lightningCount < 127) GameCanvas.lightningCount++;
		if (GameCanvas.activity < 0) GameCanvas.activity += 2;
		else GameCanvas.activity++;

		advanceClock();

		int tx = x;
		int ty = y;

		int i = 1;
		int count = 1;

		GameCanvas.boltX[0] = GameCanvas.boardX + GameCanvas.cellX[y * 8 + x] + 16 / 2;
		GameCanvas.boltY[0] = GameCanvas.boardY + GameCanvas.cellY[y * 8 + x] + 16 / 2;

		GameCanvas.boltNextX[0] = -1;
		GameCanvas.boltCol[0] = tx;
		GameCanvas.boltRow[0] = ty;

		charge += 5;

		Sprite s;
		(s = new Sprite(1, new int[] { 0 }, GameCanvas.spriteSheets[20], GameCanvas.boltX[0], GameCanvas.boltY[0], null)).delay = charge - 5;
		trackSprite(s);
		addSprite(s);

		int k = findFreeTile(x, y, id, power, charge);
		int w = 4;

		while (k != -1) {
			count++;

			if (GameCanvas.cellChainStep[k] == 0) onTileActivated(k);

			// cellHit keeps the first delay from lightning, so later hops cannot shorten it.
			if ((GameCanvas.cellHit[k] == 0) && ((GameCanvas.cellDelay[k] == 0) || (GameCanvas.cellDelay[k] > charge))) {
				GameCanvas.cellDelay[k] = charge;
				GameCanvas.cellHit[k] = 1;
			}

			if (((GameCanvas.cellChainStep[k] == 0) || (GameCanvas.cellChainStep[k] > GameCanvas.chainStep))) {

				GameCanvas.cellChainStep[k] = GameCanvas.chainStep;

				bumpTurnCounter();

				GameCanvas.cellMarks[k] = 2;

			}

			GameCanvas.boltX[i] = (GameCanvas.boardX + GameCanvas.cellX[k]) + 16 / 2;
			GameCanvas.boltY[i] = (GameCanvas.boardY + GameCanvas.cellY[k]) + 16 / 2;

			GameCanvas.boltNextX[i] = -1;

			x = k%8;
			y = k/8;

			GameCanvas.boltCol[i] = x;
			GameCanvas.boltRow[i] = y;

			if (i > 0) {
				GameCanvas.boltNextX[i-1] = (GameCanvas.boardX + GameCanvas.cellX[k]) + 16 / 2;
				GameCanvas.boltNextY[i-1] = (GameCanvas.boardY + GameCanvas.cellY[k]) + 16 / 2;
			}

			charge += 5;

			i++;

			k = findFreeTile(x, y, id, w, charge);

			if (w > (GameCanvas.minChainRange - 1)) w--;

		}

		// Every cell on the path explodes at the final charge. The bolt segments are timed
		// backwards from it. The last point has no next X and ends the loop.
		for (k = 0; k < count; k++) {

			GameCanvas.cellDelay[GameCanvas.boltRow[k] * 8 + GameCanvas.boltCol[k]] = charge;

			Sprite s1;
			(s1 = new Sprite(1, new int[] { 0 }, count - k + 1, GameCanvas.spriteSheets[20], GameCanvas.boltX[k], GameCanvas.boltY[k])).delay = charge - 5 * (count - k + 1);
			trackSprite(s1);
			addSprite(s1);

			if (GameCanvas.boltNextX[k] == -1) {
				return;
			}

			Screens.addLightning(GameCanvas.boltX[k], GameCanvas.boltY[k], id, GameCanvas.boltNextX[k], GameCanvas.boltNextY[k],
				charge - 5 * (count - k), angleBetween(GameCanvas.boltCol[k], GameCanvas.boltRow[k], GameCanvas.boltCol[k+1], GameCanvas.boltRow[k+1]), count - k - 1);

		}

	}

	/**
	 * Starts a new level for the current game mode. It saves first, then resets score, timers, the
	 * board and the sprites.
	 */
	public static void startLevelSetup() {

		GameLogic.resetLevelStats();

		Screens.setDay(GameCanvas.dayStamp);

		GameCanvas.sessionNumber = Screens.getDayCount() + 1;

		GameCanvas.syncPending = true;

		for (int i = 0; i < 6; i++) GameCanvas.colorOrder[i] = i;

		// 100 random swaps shuffle which colours this game uses.
		for (int i = 0; i < 100; i++) {
			int a = nextRandom(6);
			int b = nextRandom(6);
			int tmp = GameCanvas.colorOrder[a];
			GameCanvas.colorOrder[a] = GameCanvas.colorOrder[b];
			GameCanvas.colorOrder[b] = tmp;
		}

		Screens.stopSounds();
		System.gc();

		if (GameCanvas.gameMode != 5 && GameCanvas.pictureTiles != null) {
			GameCanvas.pictureTiles = null;
			System.gc();
		}

		GameCanvas.sessionTips = 0;
		GameCanvas.pendingTipCount = 0;

		GameCanvas.selectedA = -1;
		GameCanvas.selectedB = -1;

		persistGame(true);

		GameCanvas.repaintScreen = -1;
		GameCanvas.repaintBuffer = -1;

		GameCanvas.rankIndex = -1;
		GameCanvas.recordIndex = -1;

		GameCanvas.score = 0;
		GameCanvas.scoreDisplay = 0;

		GameCanvas.hintFrom = -1;
		GameCanvas.hintTo = -1;
		GameCanvas.hintTimer = 0;

		// 14 ticks per step: the first hint comes after 196 to 224 ticks.
		GameCanvas.hintDelay = 14 * 14 + nextRandom(3) * 14;
		GameCanvas.idleTime = 0;

		GameCanvas.hintVisible = false;
		GameCanvas.waveStart = -1;

		GameCanvas.waveEnd = -1;
		GameCanvas.dropSpeed = 10 + 15;

		resetTileCounts();

		GameCanvas.levelComplete = false;

		GameCanvas.boardWidth = 8;
		GameCanvas.boardHeight = 8;
		BoardLogic.setCursor(GameCanvas.boardWidth / 2, GameCanvas.boardHeight / 2);

		GameCanvas.progressEnabled = true;

		GameCanvas.shakeTime = 0;
		GameCanvas.tickCounter = 0;
		GameCanvas.tickRemainder = 0;

		GameCanvas.timerEnabled = true;

		GameCanvas.ticksPerSecond = 12;
		GameCanvas.bombCount = 0;

		GameCanvas.moveCount = 0;

		GameCanvas.sessionId = -1;
		GameCanvas.swapFrom = -1;
		GameCanvas.swapTo = -1;
		GameCanvas.swapDirection = -1;

		GameCanvas.cursorHidden = false;
		GameCanvas.customLayout = false;
		GameCanvas.bonusThreshold = 1000;
		GameCanvas.shakeTime = 0;

		GameCanvas.colorCount = 6;

		GameCanvas.stateTicks = 0;

		BoardLogic.setState(0);
		Screens.resetHud();

		clearSprites();

		for (int i = 0; i < 64; i++) {
			GameCanvas.cellOverlay[i] = -1;
		}

		switch (GameCanvas.gameMode) {

		case 1:

			GameCanvas.timeLeft = 60 * 2;

			GameCanvas.arcadeLevel = -1;
			if (GameCanvas.arcadeCompleted[14] == 1) {
				GameCanvas.arcadeCompleted[14] = 0;
			}
			while ((++GameCanvas.arcadeLevel < 14) && (GameCanvas.arcadeCompleted[GameCanvas.arcadeLevel] == 1));
			GameCanvas.levelNumber = GameCanvas.arcadeLevel;
			GameCanvas.arcadeTarget = GameCanvas.arcadeTargets[GameCanvas.arcadeLevel];

			GameCanvas.bonusThreshold = 1000;

			generateBoard();

			break;

		case 2:

			GameCanvas.puzzleLevel = -1;
			if (GameCanvas.puzzleCompleted[14] == 1) {
				GameCanvas.puzzleCompleted[14] = 0;
			}
			while ((++GameCanvas.puzzleLevel < 14) && (GameCanvas.puzzleCompleted[GameCanvas.puzzleLevel] == 1));
			GameCanvas.levelNumber = GameCanvas.puzzleLevel;

			GameCanvas.timeLeft = 60 * 2;

			GameCanvas.colorCount = 4;

			GameCanvas.boardWidth = 7;
			GameCanvas.boardHeight = 7;

			switch (GameCanvas.puzzleLevel) {

				default:
					break;

				case 0:
					GameCanvas.boardWidth = 4;
					GameCanvas.boardHeight = 4;
					break;
				case 1:
					GameCanvas.boardWidth = 5;
					GameCanvas.boardHeight = 4;
					break;
				case 2:
					GameCanvas.boardWidth = 5;
					GameCanvas.boardHeight = 5;
					break;
				case 3:
					GameCanvas.boardWidth = 6;
					GameCanvas.boardHeight = 5;
					break;
				case 4:
					GameCanvas.boardWidth = 5;
					GameCanvas.boardHeight = 6;
					break;
				case 5:
					GameCanvas.boardWidth = 6;
					GameCanvas.boardHeight = 6;
					break;
				case 6:
					GameCanvas.boardWidth = 6;
					GameCanvas.boardHeight = 5;
					GameCanvas.colorCount = 5;
					break;
				case 7:
					GameCanvas.boardWidth = 5;
					GameCanvas.boardHeight = 6;
					GameCanvas.colorCount = 5;
					break;
				case 8:
					GameCanvas.boardWidth = 6;
					GameCanvas.boardHeight = 6;
					GameCanvas.colorCount = 5;
					break;
				case 9:
					GameCanvas.boardWidth = 7;
					GameCanvas.boardHeight = 6;
					GameCanvas.colorCount = 5;
					break;
				case 10:
					GameCanvas.boardWidth = 6;
					GameCanvas.boardHeight = 7;
					GameCanvas.colorCount = 5;
					break;
				case 11:
					GameCanvas.boardWidth = 7;
					GameCanvas.boardHeight = 6;
					GameCanvas.colorCount = 5;
					break;
				case 12:
					GameCanvas.boardWidth = 6;
					GameCanvas.boardHeight = 7;
					GameCanvas.colorCount = 5;
					break;
				case 13:
					GameCanvas.boardWidth = 7;
					GameCanvas.boardHeight = 7;
					GameCanvas.colorCount = 5;
					break;
				case 14:
					GameCanvas.boardWidth = 7;
					GameCanvas.boardHeight = 7;
					GameCanvas.colorCount = 5;
					break;
			}

			BoardLogic.setCursor(GameCanvas.boardWidth / 2, GameCanvas.boardHeight / 2);

			GameCanvas.puzzleCells = GameCanvas.boardWidth * GameCanvas.boardHeight;
			GameCanvas.progressPercent = 0;
			GameCanvas.puzzleCleared = 0;

			generateBoard();

			GameCanvas.progressEnabled = true;
			GameCanvas.puzzleMoves = 0;
			break;

		case 3:

			GameCanvas.defendLevel = -1;
			if (GameCanvas.defendCompleted[14] == 1) {
				GameCanvas.defendCompleted[14] = 0;
			}
			while ((++GameCanvas.defendLevel < 14) && (GameCanvas.defendCompleted[GameCanvas.defendLevel] == 1));
			GameCanvas.levelNumber = GameCanvas.defendLevel;

			GameCanvas.timeLeft = 60 * 2;

			generateBoard();

			GameCanvas.progressEnabled = true;

			GameCanvas.defendColor = GameCanvas.colorOrder[nextRandom(GameCanvas.colorCount)];

			GameCanvas.defendTarget = GameCanvas.defendTargets[GameCanvas.defendLevel];
			GameCanvas.defendProgress = 0;
			GameCanvas.puzzleMoves = 0;
			break;

		case 4:

			loadLevelResource();
			BoardLogic.setCursor(GameCanvas.boardWidth / 2, GameCanvas.boardHeight / 2);

			GameCanvas.progressEnabled = false;

			// Pack times are indexed one ahead of levelIndex.
			GameCanvas.timeLeft = GameCanvas.packTimes[GameCanvas.levelIndex + 1];

			loadSavedLevel();

			GameCanvas.progressEnabled = true;
			break;

		case 5:
			BoardLogic.setState(35);
			GameLogic.resetAfterDeath();

			GameCanvas.timerEnabled = false;
			break;

		case 6:

			GameCanvas.timeLeft = 60 * 2;

			generateBoard();

			// The mission target is placed away from the board edges, so the board is at least 3
			// cells each way.
			int dx = 1 + nextRandom(GameCanvas.boardWidth - 2);
			int dy = 1 + nextRandom(GameCanvas.boardHeight - 2);

			GameCanvas.cellOverlay[dx + dy * 8] = 30;

			GameCanvas.missionLevel = -1;
			if (GameCanvas.missionCompleted[14] == 1) {
				GameCanvas.missionCompleted[14] = 0;
			}
			while ((++GameCanvas.missionLevel < 14) && (GameCanvas.missionCompleted[GameCanvas.missionLevel] == 1));
			GameCanvas.levelNumber = GameCanvas.missionLevel;

			break;

		case 7:

			GameCanvas.timeLeft = 60 * 2;

			GameCanvas.arcadeLevel = -1;
			if (GameCanvas.arcadeCompleted[14] == 1) {
				GameCanvas.arcadeCompleted[14] = 0;
			}
			while ((++GameCanvas.arcadeLevel < 14) && (GameCanvas.arcadeCompleted[GameCanvas.arcadeLevel] == 1));
			GameCanvas.levelNumber = GameCanvas.arcadeLevel;
			GameCanvas.arcadeTarget = GameCanvas.arcadeTargets[GameCanvas.arcadeLevel];

			GameCanvas.bonusThreshold = 1000;

			generateBoard();

			break;

		case 8:
			GameCanvas.score = 0;
			GameCanvas.scoreDisplay = 0;

			GameCanvas.timeLeft = GameCanvas.packTimes[GameCanvas.levelIndex + 1];

			loadSavedLevel();
			GameCanvas.progressEnabled = true;
			break;

		default:
			break;
		}

		GameCanvas.tilesCleared = 0;

		GameCanvas.matchCount = 0;

		GameCanvas.levelBonusCount = 0;
		GameCanvas.levelMaxCombo = 0;

		Screens.setScrollOffset(0);

		// Early levels drop in from above. Later ones tween in from a layout: current and target
		// positions are swapped so the tiles move from the layout to the grid.
		if (GameCanvas.state != 35) {
			if (GameCanvas.levelNumber <= 4) {

				// Drop the tiles in from above
				int px = 0;
				for (int row = 0; row < GameCanvas.boardHeight; row++) {
					// Lower rows start sooner. Row r waits (height - r)*2 ticks. Each column gets
					// a random extra height of 0 to 15 px.
					int rowval = (GameCanvas.boardHeight - row) * 2;
					for (int col = 0; col < 8; col++, px++) {
						GameCanvas.cellY[px] = -16;
						GameCanvas.cellDropDelay[px] = rowval;
					}
				}

				for (int col = 0; col < 8; col++) {
					int value = nextRandom(16);
					for (int row = 0; row < GameCanvas.boardHeight; row++) {
						int kk = col + row * 8;
						GameCanvas.cellY[kk] -= value;
					}
				}

			} else {
				BoardLogic.loadLayout(nextRandom(12) * 2);

				for (int i = 0; i < 64; i++) {
					int swap = GameCanvas.cellX[i];
					GameCanvas.cellX[i] = GameCanvas.cellTargetX[i];
					GameCanvas.cellTargetX[i] = swap;
					swap = GameCanvas.cellY[i];
					GameCanvas.cellY[i] = GameCanvas.cellTargetY[i];
					GameCanvas.cellTargetY[i] = swap;
				}
			}
		}

		GameCanvas.timeLimit = GameCanvas.timeLeft;

		GameCanvas.previousState = GameCanvas.state;

		GameCanvas.viewCols = GameCanvas.boardWidth;
		GameCanvas.viewRows = GameCanvas.boardHeight;
		GameCanvas.viewWidth = 16 * GameCanvas.viewCols;
		GameCanvas.viewHeight = 16 * GameCanvas.viewRows;

		GameCanvas.pointUnit = 10;

		BoardLogic.setState(19);

	}

	private static void resetLevelStats() {
		GameCanvas.maxSpareTiles = 0;
		GameCanvas.spareChance = 0;

		clearEffects();

		GameCanvas.collectMode = false;
		GameCanvas.collectRemaining = 0;

		GameCanvas.sequenceMode = false;
		GameCanvas.sequenceIndex = 0;
		GameCanvas.sequenceLength = 0;

		GameCanvas.timeBombActive = false;
		GameCanvas.timeBombDelay = 0;

		GameCanvas.timeBombPending = false;

		for (int i = 0; i < GameCanvas.sequence.length; i++) {
			GameCanvas.sequence[i] = 0;
		}
	}

	/**
	 * Draws the end-of-level stats. The buffer is rebuilt only when repaintBuffer is set, and
	 * copied to the screen only when repaintScreen is set.
	 */
	public static void drawScoreboard(Graphics g) {

		if (GameCanvas.repaintBuffer != 0) {
			GameCanvas.repaintBuffer = 0;

			for (int i = 0; i < 6; i++) GameCanvas.colorRanking[i] = i;

			// Sort the colors by matched count
			boolean sorted;
			// A bubble sort of the 6 colours by matched count, highest first.
			do {
				sorted = true;

				for (int i = 0; i < 5; i++) {
					if (GameCanvas.matchedCounts[GameCanvas.colorRanking[i]] < GameCanvas.matchedCounts[GameCanvas.colorRanking[i+1]]) {
						sorted = false;
						int swap = GameCanvas.colorRanking[i];
						GameCanvas.colorRanking[i] = GameCanvas.colorRanking[i+1];
						GameCanvas.colorRanking[i+1] = swap;
					}
				}

			} while (! sorted);

			// Discard the colors that were not matched
			GameCanvas.rankedColors = 6;
			// Unmatched colours are dropped from the end of the ranking.
			while ((GameCanvas.rankedColors > 0) && (GameCanvas.matchedCounts[GameCanvas.colorRanking[GameCanvas.rankedColors-1]] == 0)) {
				GameCanvas.rankedColors--;
			}

			ScreenRenderer.refreshScreen();

			GameCanvas.drawPanel(GameCanvas.bufferGraphics, 38, 84, true, GameCanvas.mainFont, "", true);

			GameCanvas.statsTop = GameCanvas.panelTop + 6 - 5;
			GameCanvas.statsRow = 0;

			int px = GameCanvas.rewardCount > 0 ? 32 : 0;

			if (GameCanvas.careerMode) {
				ScreenRenderer.drawLabeledText(
						px, GameCanvas.statsTop + GameCanvas.statsRow * 9,
						108, Screens.getString(437) + " " + Screens.formatScore(GameCanvas.score)
				);
				GameCanvas.statsRow++;

			} else if (GameCanvas.gameMode != 4) {
				ScreenRenderer.drawLabeledText(
						px, GameCanvas.statsTop + GameCanvas.statsRow * 9,
						108, Screens.getString(437) + " " + Screens.formatScore(GameCanvas.score)
				);
				GameCanvas.statsRow++;
			}

			if (GameCanvas.careerMode && (GameCanvas.gameMode != 7)) {

				GameCanvas.mainFont.drawString(GameCanvas.bufferGraphics, Screens.getString(109),
						10, GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, 20);

				GameCanvas.mainFont.drawString(GameCanvas.bufferGraphics, Screens.formatScore(GameCanvas.careerScore),
						118, GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, 24);
				GameCanvas.statsRow++;
			} else if (GameCanvas.gameMode != 7) {

				GameCanvas.mainFont.drawString(GameCanvas.bufferGraphics, Screens.getString(109),
						10, GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, 20);

				GameCanvas.mainFont.drawString(GameCanvas.bufferGraphics, Screens.formatScore(GameCanvas.totalScore),
						118, GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, 24);
				GameCanvas.statsRow++;
			}

			BoardLogic.drawLabel(GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, 107,
					new String(GameCanvas.numberBuffer, 0, Screens.writeNumber(GameCanvas.tilesCleared, 10, -1)));
			GameCanvas.statsRow++;

			BoardLogic.drawLabel(GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, 110,
					new String(GameCanvas.numberBuffer, 0, Screens.writeNumber(GameCanvas.matchCount, 10, -1)));
			GameCanvas.statsRow++;

			BoardLogic.drawLabel(GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, 91,
					new String(GameCanvas.numberBuffer, 0, Screens.writeNumber(GameCanvas.levelMaxCombo, 10, -1)));
			GameCanvas.statsRow++;

			BoardLogic.drawLabel(GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, 92,
					new String(GameCanvas.numberBuffer, 0, Screens.writeNumber(GameCanvas.levelBonusCount, 10, -1)));
			GameCanvas.statsRow++;

			for (int i = 0; i < GameCanvas.rankedColors; i++) {

				// Spreads n colours evenly across the 128 px width. Example: 3 colours sit at 32,
				// 64 and 96.
				px = ((i + 1) * 128) / (GameCanvas.rankedColors + 1);

				int finalAmount = GameCanvas.matchedCounts[GameCanvas.colorRanking[i]];

				GameCanvas.mainFont.drawString(GameCanvas.bufferGraphics, Integer.toString(finalAmount), px, (GameCanvas.statsTop + 6 + 63 + 3) + 0 * GameCanvas.statsRow + 3, 17);
			}

		}

		if (GameCanvas.repaintScreen != 0) {
			GameCanvas.repaintScreen = 0;

			g.drawImage(GameCanvas.bufferImage, 0, 0, 0);

			GameCanvas.commandBarY = 144;

			GameCanvas.drawCommandBar(g, GameCanvas.mainFont, Screens.getString(394), 1);

			for (int i = 0; i < GameCanvas.rankedColors; i++) {

				int px = ((i + 1) * 128) / (GameCanvas.rankedColors + 1);

				BoardLogic.drawPiece(g, GameCanvas.colorRanking[i], px, GameCanvas.statsTop + 6 + 54 + 3 + 0 + 5, true);
			}

		}

		Screens.drawOverlay(g);

	}

	/**
	 * Ticks the memory game. The clock advances once every 12 ticks, and picked cells are
	 * revealed, compared and resolved on fixed ticks.
	 */
	public static void updatePlaying() {

		if (! GameCanvas.levelComplete) {
			GameCanvas.tickCounter++;
			if (GameCanvas.tickCounter >= 12) {
				GameCanvas.tickCounter = 0;

				GameCanvas.playTime++;
				GameCanvas.timeLeft--;
			}

			GameCanvas.stateTicks++;

			BoardLogic.flushPendingKeys();

			if (((GameCanvas.keysPressed & (16384 | 32)) != 0)) {

				if ((GameCanvas.selectedA == -1) || (GameCanvas.selectedB == -1)) {

					int i = GameCanvas.cursorX + GameCanvas.cursorY * 8;

					// Only hidden cells that are not already open can be picked
					if (((GameCanvas.tiles[i] == 25)) && ((i != GameCanvas.selectedA) && (i != GameCanvas.selectedB))) {

						Screens.playEffect(0);
						GameCanvas.stateTicks = 0;

						Sprite image;
						addSprite(image = new Sprite(1, new int[] { 3 }, GameCanvas.spriteSheets[30], GameCanvas.boardX + GameCanvas.cellX[i], GameCanvas.boardY + GameCanvas.cellY[i], null));

						if (GameCanvas.selectedA == -1) {
							GameCanvas.selectedA = i;
						} else {
							GameCanvas.selectedB = i;
						}

						if (GameCanvas.selectedA == GameCanvas.selectedB) {
							GameCanvas.selectedA = -1;
							GameCanvas.selectedB = -1;
						}

					}
				}

				if (((GameCanvas.selectedA != -1) && (GameCanvas.selectedB != -1))) {
					GameCanvas.memoryTurns++;
				}

			}

			if (GameCanvas.autoSolve) {
				GameCanvas.hintTicks = 0;

				GameCanvas.stateTicks = 10;
				GameCanvas.memoryRemaining = 0;
				GameCanvas.memoryCleared = GameCanvas.boardWidth * GameCanvas.boardHeight;
				GameCanvas.memoryTurns = GameCanvas.boardWidth * GameCanvas.boardHeight / 2;

				GameCanvas.memoryCompleted[GameCanvas.memoryLevel] = 1;
			}

		} else {

			GameCanvas.stateTicks++;

		}

		// Reveal the picked cells
		if (GameCanvas.stateTicks == 2) {

			if (GameCanvas.selectedA != -1) GameCanvas.tiles[GameCanvas.selectedA] = GameCanvas.cellMarks[GameCanvas.selectedA];
			if (GameCanvas.selectedB != -1) GameCanvas.tiles[GameCanvas.selectedB] = GameCanvas.cellMarks[GameCanvas.selectedB];

		}

		if (GameCanvas.stateTicks == 6 && (GameCanvas.selectedA != -1) && (GameCanvas.selectedB != -1)) {

			if ((GameCanvas.cellMarks[GameCanvas.selectedA] == GameCanvas.cellMarks[GameCanvas.selectedB])) {

				int x1 = GameCanvas.boardX + GameCanvas.cellX[GameCanvas.selectedA] + 16 / 2;
				int y1 = GameCanvas.boardY + GameCanvas.cellY[GameCanvas.selectedA] + 16 / 2;

				Sprite image;
				addSprite(image = new Sprite(1, new int[] { 0 }, GameCanvas.spriteSheets[32 + GameCanvas.cellMarks[GameCanvas.selectedA]], x1, y1, null));

				Sprite s2;
				GameCanvas.addSprite(s2 = new Sprite(1, new int[] { 0, GameCanvas.cellMarks[GameCanvas.selectedA] }, GameCanvas.burstSheet, x1, y1, null), 1);

				int x2 = GameCanvas.boardX + GameCanvas.cellX[GameCanvas.selectedB] + 16 / 2;
				int y2 = GameCanvas.boardY + GameCanvas.cellY[GameCanvas.selectedB] + 16 / 2;

				Sprite s3;
				addSprite(s3 = new Sprite(1, new int[] { 0 }, GameCanvas.spriteSheets[32 + GameCanvas.cellMarks[GameCanvas.selectedB]], x2, y2, null));

				Sprite s4;
				addSprite(s4 = new Sprite(1, new int[] { 0, GameCanvas.cellMarks[GameCanvas.selectedB] }, GameCanvas.burstSheet, x2, y2, null));

				GameCanvas.tiles[GameCanvas.selectedA] |= 32768;
				GameCanvas.tiles[GameCanvas.selectedB] |= 32768;

				GameCanvas.spriteSheets[30].drawFrame(GameCanvas.bufferGraphics, 9, GameCanvas.boardX + GameCanvas.cellX[GameCanvas.selectedA], GameCanvas.boardY + GameCanvas.cellY[GameCanvas.selectedA], 0, 0, 0);
				GameCanvas.spriteSheets[30].drawFrame(GameCanvas.bufferGraphics, 9, GameCanvas.boardX + GameCanvas.cellX[GameCanvas.selectedB], GameCanvas.boardY + GameCanvas.cellY[GameCanvas.selectedB], 0, 0, 0);

				if (GameCanvas.pictureTiles != null) {

					// Picture tiles are numbered by board width, not by the 8-wide cell grid.
					int kk = GameCanvas.selectedA % 8 + (GameCanvas.selectedA / 8) * GameCanvas.boardWidth;
					GameCanvas.pictureTiles.drawTile(GameCanvas.bufferGraphics, kk, GameCanvas.boardX + GameCanvas.cellX[GameCanvas.selectedA], GameCanvas.boardY + GameCanvas.cellY[GameCanvas.selectedA], 0);

					kk = GameCanvas.selectedB % 8 + (GameCanvas.selectedB / 8) * GameCanvas.boardWidth;
					GameCanvas.pictureTiles.drawTile(GameCanvas.bufferGraphics, kk, GameCanvas.boardX + GameCanvas.cellX[GameCanvas.selectedB], GameCanvas.boardY + GameCanvas.cellY[GameCanvas.selectedB], 0);

				}

				GameCanvas.memoryRemaining -= 2;
				GameCanvas.memoryCleared += 2;

				GameCanvas.selectedA = -1;
				GameCanvas.selectedB = -1;

			} else {

				Screens.playEffect(18);

			}
		}

		if (GameCanvas.stateTicks == 10) {
			if (GameCanvas.memoryRemaining == 0) {

				GameCanvas.levelComplete = true;
				GameCanvas.memoryCompleted[GameCanvas.memoryLevel] = 1;

				// Rate: the fewest possible turns as a percentage of the turns taken. Example: 20
				// cells done in 12 turns gives 10*100/12 = 83.
				int skill = (GameCanvas.memoryTurns == 0) ? 0 : (GameCanvas.boardWidth * GameCanvas.boardHeight / 2 * 100 / GameCanvas.memoryTurns);

				if ((! GameCanvas.careerMode) && (skill > GameCanvas.bestMemoryRate)) GameCanvas.bestMemoryRate = skill;

				return;

			}

			// A wrong pair is hidden again
			if ((GameCanvas.selectedA != -1) && (GameCanvas.selectedB != -1) && (GameCanvas.cellMarks[GameCanvas.selectedA] != GameCanvas.cellMarks[GameCanvas.selectedB])) {

				GameCanvas.tiles[GameCanvas.selectedA] = 25;
				GameCanvas.tiles[GameCanvas.selectedB] = 25;
				GameCanvas.cellOverlay[GameCanvas.selectedA] = -1;
				GameCanvas.cellOverlay[GameCanvas.selectedB] = -1;

				GameCanvas.selectedA = -1;
				GameCanvas.selectedB = -1;

			}
		}

		if ((GameCanvas.memoryRemaining == 0) && (GameCanvas.stateTicks == 12)) {

			if (GameCanvas.pictureTiles != null) {
				GameCanvas.pictureTiles = null;
				System.gc();
			}

			persistGame(true);

			GameCanvas.stateTicks = 0;
			GameCanvas.pendingEffects = 0;
			clearSprites();
			BoardLogic.setState(6);

		}

	}

	public static void drawPauseScreen(Graphics g) {
		if (GameCanvas.repaintBuffer != 0) {
			GameCanvas.repaintBuffer = 0;

			ScreenRenderer.refreshScreen();
			drawMenuItems(GameCanvas.bufferGraphics, true);

			int[] cl = new int[] { 71, 66 };

			ScreenRenderer.drawCommands(GameCanvas.bufferGraphics, cl[0], cl[1]);

		}

		if (GameCanvas.repaintScreen != 0) {
			GameCanvas.repaintScreen = 0;

			g.drawImage(GameCanvas.bufferImage, 0, 0, 0);

			drawMenuItems(g, false);

		}
	}

	public static void resetSelection() {
		GameCanvas.dialogType = -1;
		Screens.setScrollOffset(0);
		GameCanvas.repaintScreen = -1;
		GameCanvas.repaintBuffer = -1;
		for (int i = 0; i < 64; i++) {
			GameCanvas.cellDirty[i] = 2;
		}
	}

	public static void drawTitleScreen(Graphics g) {
		if (GameCanvas.repaintScreen != 0) {

			if (GameCanvas.repaintBuffer != 0) {
				BoardLogic.drawStatusPanel(GameCanvas.boldFont);
				GameCanvas.repaintBuffer = 0;
			}

			GameCanvas.bufferGraphics.setClip(0, 0, 128, 160);

			String label = null;

			GameCanvas.repaintScreen = 0;

			if (GameCanvas.stateTicks == 0) {
				label = Screens.getString(392);
			}

			int w2 = 104;
			GameCanvas.titleFont.wrap(label, w2);

			int py = 16 + (Font.lineCounts[0] * Font.glyphHeight + (Font.lineCounts[0] - 1) * GameCanvas.titleFont.lineSpacing);

			py += 16;

			GameCanvas.drawPanel(GameCanvas.bufferGraphics, 85 - (py >> 1), py, false, null, null, false, true);

			short[] b = GameCanvas.titleFont.wrap(label, w2);

			if (GameCanvas.colorScheme == 1) {
				GameCanvas.textTint.setColor(15267984);
			} else {
				GameCanvas.textTint.setColor(16759296);
			}

			GameCanvas.mainFont.drawWrapped(GameCanvas.bufferGraphics, label, b, 64, 80, 0, -1, 3);

		}

		g.drawImage(GameCanvas.bufferImage, 0, 0, 0);

		GameCanvas.drawCommandBar(g, GameCanvas.mainFont, Screens.getString(394), 1);

	}

	public static void handleLevelComplete() {
		if (((GameCanvas.keysPressed & (16384 | 32)) != 0)) {

			Screens.playEffect(2);
			GameCanvas.stateTicks++;
			GameCanvas.repaintScreen = -1;

			for (int i = 0; i < 64; i++) {
				GameCanvas.cellDirty[i] = 2;
			}

			if (GameCanvas.stateTicks == 2) {
				BoardLogic.setState(GameCanvas.previousState);
				GameCanvas.stateTicks = 0;
				GameCanvas.repaintBuffer = -1;
				for (int i = 0; i < 64; i++) {
					GameCanvas.cellDirty[i] = 2;
				}
			}

		}
	}

	public static void untrackSprite(Sprite sprite) {
		if (sprite.tracked) {
			sprite.tracked = false;
			GameCanvas.trackedSpriteCount--;
		}
	}

	public static void exitToMenu() {
		GameCanvas.repaintBuffer = -1;

		GameCanvas.openScreen(4);

		ScreenRenderer.switchState(21);
	}

	public static void drawMessageScreen(Graphics g) {

		if (GameCanvas.repaintScreen != 0) {

			String label = null;
			String label2 = null;
			String caption = null;

			for (int i = 0; i < 64; i++) {
				GameCanvas.cellDirty[i] = 2;
			}

			BoardLogic.drawBoard(GameCanvas.bufferGraphics);
			BoardLogic.renderScreen();

			GameCanvas.repaintScreen = 0;
			GameCanvas.repaintBuffer = 0;

			if (GameCanvas.stateTicks == 0) {
				caption = null;
				GameCanvas.stateTicks++;
			}

			if (GameCanvas.stateTicks == 1) {

				if (GameCanvas.gameMode != 7)
					label = Screens.getString(181 + GameCanvas.difficulty * 2 + 1) + "\n" + Screens.getString(83) + " " + Integer.toString(GameCanvas.levelNumber + 1);

				// The '*' in the text is replaced by the goal
				switch (GameCanvas.gameMode) {
					default:
						break;

					case 0:
						label2 = Screens.getString(111);
						break;

					case 1: {
						String raw = Screens.getString(112);
						int b1 = raw.indexOf('*');
						label2 = raw.substring(0, b1) + Screens.formatNumber(GameCanvas.arcadeTarget) + raw.substring(b1 + 1);
						break;
					}

					case 2:
						label2 = Screens.getString(121);
						break;

					case 3: {
						String raw = Screens.getString(120);
						int b1 = raw.indexOf('*');
						label2 = raw.substring(0, b1) + GameCanvas.defendTarget + raw.substring(b1 + 1);
						break;
					}

					case 4:
						label2 = Screens.getString(115);
						break;

					case 5:
						label2 = Screens.getString(122);
						break;

					case 6: {
						String v = Screens.getString(116);
						// The masks pick the mission levels that use the alternate text for these
						// world types.
						if (GameCanvas.worldType == 4 && (0x5ca & 1 << GameCanvas.missionLevel) != 0) {
							v = Screens.getString(117);
						} else if ((GameCanvas.worldType == 6 || GameCanvas.worldType == 5) && (0xfce & 1 << GameCanvas.missionLevel) != 0) {
							v = Screens.getString(117);
						}
						int s = v.indexOf('*');
						String entity = Screens.getString(272 + GameCanvas.missionLevel);
						entity = entity.substring(0, entity.indexOf(':'));
						label2 = v.substring(0, s) + entity + v.substring(s + 1);
						break;
					}

					case 7:
						caption = Screens.getString(9);
						label2 = Screens.getString(114);
						break;

					case 8:

						if (GameCanvas.collectMode) {
							label2 = Screens.getString(243);
							break;
						}

						if (GameCanvas.sequenceMode) {
							label2 = Screens.getString(397);
							break;
						}

						String raw = Screens.getString(113);
						int b1 = raw.indexOf('*');
						label2 = raw.substring(0, b1) + Screens.formatNumber(GameCanvas.packTargets[GameCanvas.levelIndex + 1]) + raw.substring(b1 + 1);
						break;
				}

			}

			// The font's line spacing is changed for measuring and drawing, then restored at the
			// end.
			int oldSpacing = GameCanvas.mainFont.lineSpacing;

			GameCanvas.mainFont.lineSpacing = 1;

			int subtotal = 0;
			int total = 0;

			total += 16;

			if (label != null) {
				GameCanvas.titleFont.wrap(label, 104);
				total = 16 + (Font.lineCounts[0] * Font.glyphHeight + (Font.lineCounts[0] - 1) * GameCanvas.titleFont.lineSpacing);
			}

			if (label2 != null) {
				subtotal = total - 11;
				if (GameCanvas.careerMode && (label != null)) {
					GameCanvas.boldFont.wrap(label2, 104);
					total += Font.lineCounts[0] * Font.glyphHeight + (Font.lineCounts[0] - 1) * GameCanvas.boldFont.lineSpacing;

				} else {
					GameCanvas.mainFont.wrap(label2, 104);
					total += Font.lineCounts[0] * Font.glyphHeight + (Font.lineCounts[0] - 1) * GameCanvas.mainFont.lineSpacing;

				}

			}

			if (GameCanvas.gameMode != 7) {
				total -= 30;
			}

			if (caption == null) {
				GameCanvas.drawPanel(GameCanvas.bufferGraphics, 85 - ((total >> 1) + 0), total + 0, false, null, null, false, true);

			} else {
				GameCanvas.drawPanel(GameCanvas.bufferGraphics, 85 - (total >> 1), total, true, GameCanvas.mainFont, caption, false, true);

			}

			if (label != null) {

				short[] b = GameCanvas.titleFont.wrap(label, 104);

				if (GameCanvas.colorScheme == 1) {
					GameCanvas.textTint.setColor(15267984);
				} else {
					GameCanvas.textTint.setColor(16759296);
				}

				GameCanvas.mainFont.drawWrapped(GameCanvas.bufferGraphics, label, b, 64, GameCanvas.panelTop - 5, 0, -1, 17);
				GameCanvas.textTint.setColor(16777215);

			}

			int py2 = 0;

			if (GameCanvas.gameMode != 7) {
				py2 = -17;

			} else if (GameCanvas.gameMode == 7) {
				py2 = 10;
			}

			if (label2 != null) {

				if (GameCanvas.careerMode && (label != null)) {

					short[] b = GameCanvas.mainFont.wrap(label2, 104);
					GameCanvas.mainFont.drawWrapped(GameCanvas.bufferGraphics, label2, b, 64, GameCanvas.panelTop + subtotal + py2 - 1, 0, -1, 17);

				} else {

					short[] b = GameCanvas.mainFont.wrap(label2, 104);
					GameCanvas.mainFont.drawWrapped(GameCanvas.bufferGraphics, label2, b, 64, GameCanvas.panelTop + subtotal + py2, 0, -1, 17);

				}

			}

			GameCanvas.mainFont.lineSpacing = oldSpacing;

		}

		g.drawImage(GameCanvas.bufferImage, 0, 0, 0);

		if (GameCanvas.colorScheme == 5) {
			GameCanvas.drawCommandBar(g, GameCanvas.mainFont, Screens.getString(394), 3);
			return;
		}
		GameCanvas.drawCommandBar(g, GameCanvas.mainFont, Screens.getString(394), 1);
	}

	/**
	 * Rolls 1..100. Below spareChance, a spare tile is placed if fewer than the maximum are on the
	 * board; otherwise a random colour from the active set is used.
	 */
	public static int pickRandomType(int x, int y) {

		int cdf = nextRandom(100) + 1;

		if (cdf < GameCanvas.spareChance) {
			int dup = GameLogic.findSpareTile();
			if (dup != -1) return dup;
		}

		return GameCanvas.colorOrder[nextRandom(GameCanvas.colorCount)];
	}

	public static final int absValue(int i) {
		return (i < 0) ? -i : i;
	}

	/**
	 * Reads a little-endian int at i. Masking each byte keeps a negative byte from setting the
	 * upper bits.
	 */
	public static int readIntLE(byte[] arr, int i) {
		int j = (arr[i++] & 0xFF) | ((arr[i++] & 0xFF) << 8) | ((arr[i++] & 0xFF) << 16) | ((arr[i] & 0xFF) << 24);
		return j;
	}

	/**
	 * Loads the next unfinished level from the /d7 pack. Byte 0 is the width and byte 1 the
	 * height, both clamped to 7. One byte per cell follows.
	 */
	private static void loadLevelResource() {
		GameCanvas.pushLevel = -1;
		if (GameCanvas.pushCompleted[14] == 1) {
			GameCanvas.pushCompleted[14] = 0;
		}
		while ((++GameCanvas.pushLevel < 14) && (GameCanvas.pushCompleted[GameCanvas.pushLevel] == 1));

		Screens.openPack("/d7", true);
		byte[] buf = Screens.readEntry(GameCanvas.pushLevel, false);
		Screens.closePack();

		GameCanvas.boardWidth = buf[0];
		GameCanvas.boardHeight = buf[1];

		if (GameCanvas.boardWidth > 7) GameCanvas.boardWidth = 7;
		if (GameCanvas.boardHeight > 7) GameCanvas.boardHeight = 7;

		GameCanvas.colorCount = 6;

		int i = 2;
		int px = 0;

		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++, px++) {

				GameCanvas.cellDropDelay[px] = 0;

				if ((x >= GameCanvas.boardWidth) || (y >= GameCanvas.boardHeight)) {
					GameCanvas.tiles[px] = 26;
				} else {
					GameCanvas.tiles[px] = buf[i++] & 255;

					// Byte bit 64 becomes the 0x1000 flag and bit 128 the 0x80 flag. The low 6
					// bits keep the colour.
					if ((GameCanvas.tiles[px] & 64) != 0) GameCanvas.tiles[px] = (GameCanvas.tiles[px] & 63) | 0x1000;
					if ((GameCanvas.tiles[px] & 128) != 0) GameCanvas.tiles[px] = (GameCanvas.tiles[px] & 63) | 0x0080;

				}

				GameCanvas.cellX[px] = x * 16;
				GameCanvas.cellY[px] = y * 16;

				GameCanvas.cellTargetX[px] = x * 16;
				GameCanvas.cellTargetY[px] = y * 16;

				GameCanvas.cellOverlay[px] = GameCanvas.tiles[px];

				GameCanvas.cellDirty[px] = 2;
			}
		}

		GameCanvas.customLayout = true;

		GameCanvas.pushScanDone = false;
		GameCanvas.pushableCount = 0;
		GameCanvas.score = 0;
		GameCanvas.scoreDisplay = 0;
		GameCanvas.levelNumber = GameCanvas.levelIndex % 7;

		GameCanvas.viewCols = GameCanvas.boardWidth;
		GameCanvas.viewRows = GameCanvas.boardHeight;
		GameCanvas.viewWidth = 16 * GameCanvas.viewCols - 1;
		GameCanvas.viewHeight = 16 * GameCanvas.viewRows - 1;

	}

	public static void setLevelNames(String[] names) {
		GameCanvas.dialogPages = names;
		GameCanvas.dialogPage = 0;
		GameCanvas.lastDialogPages = names;
	}

	/**
	 * Color wave: sweeps across the board and marks every unmarked tile of the type. A first wave
	 * starts a timeline 800 ticks long. Later waves work out where the sweep is and extend
	 * waveEnd.
	 */
	public static void spreadWave(int cx, int charge, int type) {

		if (GameCanvas.waveBombCount < 127) GameCanvas.waveBombCount++;
		if (GameCanvas.activity < 0) GameCanvas.activity += 2;
		else GameCanvas.activity++;

		GameCanvas.pendingPoints += 5 * GameCanvas.pointUnit;

		if (GameCanvas.waveStart == -1) charge += 800;
		int j = charge;

		int minx = 0xFFFF;
		int maxx = -1;

		// Find the columns that hold unmarked tiles of the type
		for (int y = 0, row = 0; y < GameCanvas.boardHeight; y++, row += 8) {
			for (int x = 0, k = row; x < GameCanvas.boardWidth; x++, k++) {
				if (((GameCanvas.tiles[k] & 0xFF) == type) && (GameCanvas.cellMarks[k] == 0) && (GameCanvas.cellLocked[k] == 0)) {
					if (x > maxx) maxx = x;
					if (x < minx) minx = x;
				}
			}
		}

		BoardLogic.logMessage("px: " + cx + ", minx: " + minx + ", maxX: " + maxx);

		// If no matching tile exists, minx stays 0xFFFF. A running wave then does nothing more.
		if ((GameCanvas.waveStart != -1) && (minx > 8)) return;

		GameCanvas.waveCount++;

		int direction;

		// Is this a new wave?
		if (GameCanvas.waveStart == -1) {

			GameCanvas.waveStart = j - 800;
			// Columns 0..3 start the sweep to the left, columns 4..7 to the right. It turns round
			// if no matching column lies ahead.
			GameCanvas.waveDirection = ((cx-4) < 0) ? -1 : 1;

			if ((GameCanvas.waveDirection == 1) && (cx >= maxx)) {
				GameCanvas.waveDirection = -1;
			}

			if ((GameCanvas.waveDirection == -1) && (cx <= minx)) {
				GameCanvas.waveDirection = 1;
			}

			if (minx > 8) {
				GameCanvas.waveEnd = GameCanvas.waveStart + 800;
			} else if (GameCanvas.waveDirection == 1) {

				if (minx >= cx) {
					// The sweep moves one column every 64 ticks. Example: 3 columns ahead gives
					// waveEnd = j + 192.
					GameCanvas.waveEnd = j + (maxx - cx) * 64;
				} else {
					GameCanvas.waveEnd = j + ((8 - (minx+1)) + (8 - (cx+1))) * 64;
				}

			} else if (maxx <= cx) {
				GameCanvas.waveEnd = j + (cx - minx) * 64;
			} else {
				GameCanvas.waveEnd = j + (maxx + cx) * 64;
			}

			direction = GameCanvas.waveDirection;

			GameCanvas.waveX = GameCanvas.boardX + (cx * 16) + (16 / 2);

		} else {

			if (GameCanvas.waveStart > j - 800) {
				j = GameCanvas.waveStart + 800;
			}

			int lx = GameCanvas.waveX;
			int ld;

			if (GameCanvas.waveDirection == 1) {
				// ld is the time to the next edge, in units of 256 per 64 px.
				ld = (112 + GameCanvas.boardX + 8 - lx) / 64 << 8;
			} else {
				ld = (lx - GameCanvas.boardX - 8) / 64 << 8;
			}

			int curPx = GameCanvas.waveStart + 800;
			direction = GameCanvas.waveDirection;

			// Bounce the wave between the board edges
			for (; curPx + ld < j; ld = 256) {
				curPx += ld;
				lx = (direction *= -1) == 1 ? GameCanvas.boardX + 8 : 112 + GameCanvas.boardX + 8;
			}

			int pos = lx + direction * ((j - curPx) * 64 >> 8);

			cx = (pos - GameCanvas.boardX - 8) / 16;
			int end = j + (direction * (pos - GameCanvas.boardX - cx * 16) / 64 << 8);

			if (GameCanvas.waveDirection == 1) {

				if (minx >= cx) {
					GameCanvas.waveEnd = (GameCanvas.waveEnd > end + (minx - cx) * 64) ? GameCanvas.waveEnd : end + (minx - cx) * 64;
				} else {
					GameCanvas.waveEnd = (GameCanvas.waveEnd > end + (8 - (minx+1) + 8 - (cx+1)) * 64) ? GameCanvas.waveEnd
							: end + (8 - (minx+1) + 8 - (cx+1)) * 64;
				}

			} else if (maxx <= cx) {
				GameCanvas.waveEnd = (GameCanvas.waveEnd > end + (cx - maxx) * 64) ? GameCanvas.waveEnd : end + (cx - maxx) * 64;
			} else {
				GameCanvas.waveEnd = (GameCanvas.waveEnd > end + (maxx + cx) * 64) ? GameCanvas.waveEnd : end + (maxx + cx) * 64;
			}

		}

		if (direction == 1) {

			for (int col = cx; col <= maxx; col++) {
				int row = 0;
				int k = col;
				while (row < GameCanvas.boardHeight) {
					markTile(k, 20, type);
					row++;
					k += 8;
				}
			}

			if (cx > 0) {
				for (int col = cx - 1; col >= minx; col--) {
					int row = 0;
					int k = col;
					while (row < GameCanvas.boardHeight) {
						markTile(k, 20, type);
						row++;
						k += 8;
					}
				}
				return;
			}

		} else {

			for (int col = cx; col >= minx; col--) {
				int row = 0;
				int k = col;
				while (row < GameCanvas.boardHeight) {
					markTile(k, 20, type);
					row++;
					k += 8;
				}
			}

			if (cx < 7) {
				for (int col = cx + 1; col <= maxx; col++) {
					int row = 0;
					int k = col;
					while (row < GameCanvas.boardHeight) {
						markTile(k, 20, type);
						row++;
						k += 8;
					}
				}
			}

		}

	}

	/**
	 * Returns one of 72 direction steps from cell (x, y) to (x2, y2). Screen y grows downward, so
	 * dy is negated to point up. Each octant adds or subtracts a step from quantizeAngle.
	 */
	private static int angleBetween(int x, int y, int x2, int y2) {

		int dx = (x2 - x);
		int dy = (y - y2);

		if ((dy >= 0) && (dx >= dy)) {
			return 1 + quantizeAngle(dy * (2520 / dx));
		}

		if ((dx >= 0) && (dy >= dx)) {
			return 19 - quantizeAngle(dx * (2520 / dy));
		}

		if ((dx < 0) && (dy >= 0)) {
			if (dy >= absValue(dx)) {
				return 19 + quantizeAngle(-dx * (2520 / dy));
			}
			return 37 - quantizeAngle(dy * (2520 / -dx));
		}

		if (dx >= 0) {
			if (dx >= (- dy)) {
				return 37 + quantizeAngle(-dy * (2520 / dx));
			}
			return 55 - quantizeAngle(dx * (2520 / -dy));
		}

		if (dx >= dy) {
			return 55 + quantizeAngle(-dx * (2520 / -dy));
		}

		int bearing = 72 - quantizeAngle(-dy * (2520 / -dx));
		// Step 72 folds back to 36 before the final +1.
		if (bearing == 72) bearing = 36;

		return (1 + bearing);

	}

	// Moves every cell towards its target position; returns true while something moves
	public static boolean repelCells(int cellSize, int speed, int alpha) {

		boolean active = false;

		int y = 0;
		int row = 0;
		while (y < GameCanvas.boardHeight) {
			int x = 0;
			int px = row;
			while (x < GameCanvas.boardWidth) {

				if (GameCanvas.cellDropDelay[px] > 0) {

					GameCanvas.cellDropDelay[px]--;
					if (GameCanvas.cellDropDelay[px] < 0) {
						GameCanvas.cellDropDelay[px] = 0;
					}

					active = true;

				} else {

					int pos = GameCanvas.cellX[px];
					int target = GameCanvas.cellTargetX[px];

					if (pos != target) {
						int i = 1;
						while (i > 0) {
							i--;
							if (absValue(pos - target) > alpha) {
								int half;
								pos = ((half = (pos + target) / 2) + target) / 2;
							}
							pos = (pos + target) / 2;
						}

						if (absValue(pos - target) > alpha) {
							int snapped;
							pos = (snapped = pos * 0 + target * 1) * 0 + target * 1;
						}

						int next;
						if (absValue(pos - target) < (cellSize + speed)) {
							next = target;
						} else {
							active = true;

							if (pos < target) {
								next = pos + speed;
							} else {
								next = pos - speed;
							}

						}

						GameCanvas.cellX[px] = next * 0 + target * 1;
					}

					pos = GameCanvas.cellY[px];
					target = GameCanvas.cellTargetY[px];

					if (pos != target) {
						int i = 1;
						while (i > 0) {
							i--;
							if (absValue(pos - target) > alpha) {
								int half;
								pos = ((half = (pos + target) / 2) + target) / 2;
							}
							pos = (pos + target) / 2;
						}

						if (absValue(pos - target) > alpha) {
							int snapped;
							pos = (snapped = pos * 0 + target * 1) * 0 + target * 1;
						}

						int next;
						if (absValue(pos - target) < (cellSize + speed)) {
							next = target;
						} else {
							active = true;

							if (pos < target) {
								next = pos + speed;
							} else {
								next = pos - speed;
							}

						}

						GameCanvas.cellY[px] = next * 0 + target * 1;
					}

				}

				x++;
				px++;
			}

			y++;
			row += 8;

		}

		return active;

	}

	public static void bumpTurnCounter() {

		// Chain steps advance only while progress is enabled.
		if (! GameCanvas.progressEnabled) return;

		GameCanvas.chainStep++;

	}

	public static void setTimer(int duration) {
		GameCanvas.dialogTimer = duration;
		GameCanvas.dialogTimerReset = duration;
		Screens.setScrollOffset(0);
	}

	/**
	 * Queues the zone tip (768, icon 8192) once while zone tips are still unseen for the current
	 * hint mode.
	 */
	private static void addBonusItems() {
		if (GameCanvas.hintMode == 0) return;

		int v;
		if (GameCanvas.hintMode == 1) {
			v = GameCanvas.seenTips;
		} else {
			v = GameCanvas.sessionTips;
		}

		if ((v & 512) == 0) {

			for (int i = 0; i < GameCanvas.zoneActive.length; i++) {
				if (GameCanvas.zoneActive[i] == 1) {

					boolean found = false;
					for (int k = 0; k < GameCanvas.pendingTipCount; k++) {
						if (GameCanvas.pendingTips[k] == 768) {
							found = true;
						}
					}

					if (! found) {
						GameCanvas.pendingTips[GameCanvas.pendingTipCount] = 768;
						GameCanvas.pendingTipTiles[GameCanvas.pendingTipCount] = 8192;
						GameCanvas.pendingTipCount++;
					}

				}
			}
		}

	}

	private static void resetAfterDeath() {

		GameLogic.setupLevel();

		GameCanvas.score = 0;
		GameCanvas.scoreDisplay = 0;

		BoardLogic.startTutorial();

	}

	/**
	 * Line bomb: clears along a row (horizontal) or a column from (px, py). Each side stops at an
	 * empty cell or a wall. Specials it hits fire 10 ticks later, across the other axis.
	 */
	public static void propagateExplosion(int px, int py, boolean horizontal, int charge) {

		int i1;
		int j1;
		int k1;
		int x;

		if (GameCanvas.lineBombCount < 127) GameCanvas.lineBombCount++;
		if (GameCanvas.activity < 0) GameCanvas.activity += 2;
		else GameCanvas.activity++;

		GameCanvas.pendingPoints += 5 * GameCanvas.pointUnit;

		if (horizontal) {
			GameCanvas.cellBlastDir[py * 8 + px] |= 1;

			GameCanvas.clearMinX = 0;
			GameCanvas.clearMaxX = GameCanvas.boardWidth - 1;

			// To the left
			i1 = px - 1;
			j1 = py;

			for (x = i1; x >= 0; x--) {

				k1 = x + j1 * 8;

				// The first half also stops at blocked tiles (26). The second half returns on 26,
				// which ends the whole blast.
				if ((GameCanvas.tiles[k1] == 25) || (BoardLogic.isWall(GameCanvas.tiles[k1])) || (GameCanvas.tiles[k1] == 26))
					break;

				if (GameCanvas.cellChainStep[k1] == 0) onTileActivated(k1);

				if ((GameCanvas.cellDelay[k1] == 0) || (GameCanvas.cellDelay[k1] > charge)) {
					GameCanvas.cellDelay[k1] = (byte)charge;
				}

				if (((GameCanvas.cellChainStep[k1] == 0) || (GameCanvas.cellChainStep[k1] > GameCanvas.chainStep))) {
					GameCanvas.cellChainStep[k1] = GameCanvas.chainStep;
					bumpTurnCounter();

					GameCanvas.cellMarks[k1] = 2;

					if (((GameCanvas.tiles[k1] & 3840) != 0)) {
						lightNeighbours(x, j1, charge + 10);

					} else if (((GameCanvas.tiles[k1] & 4096) != 0)) {
						propagateExplosion(x, j1, false, charge + 10);

					} else if (((GameCanvas.tiles[k1] & 65536) != 0)) {
						spreadWave(x, charge + 10, -1);

					} else if (((GameCanvas.tiles[k1] & 524288) != 0)) {
						GameCanvas.timeBombArmed = true;

					}

				}

			}

			// To the right
			i1 = px;
			j1 = py;

			for (x = i1; x < GameCanvas.boardWidth; x++) {

				k1 = x + j1 * 8;

				if ((GameCanvas.tiles[k1] == 25) || (BoardLogic.isWall(GameCanvas.tiles[k1])))
					break;

				if (GameCanvas.tiles[k1] == 26)
					return;

				if (GameCanvas.cellChainStep[k1] == 0) onTileActivated(k1);

				if ((GameCanvas.cellDelay[k1] == 0) || (GameCanvas.cellDelay[k1] > charge)) {
					GameCanvas.cellDelay[k1] = (byte)charge;
				}

				if (((GameCanvas.cellChainStep[k1] == 0) || (GameCanvas.cellChainStep[k1] > GameCanvas.chainStep))) {
					GameCanvas.cellChainStep[k1] = GameCanvas.chainStep;
					bumpTurnCounter();

					GameCanvas.cellMarks[k1] = 2;

					if (((GameCanvas.tiles[k1] & 3840) != 0)) {
						lightNeighbours(x, j1, charge + 10);

					} else if (((GameCanvas.tiles[k1] & 4096) != 0)) {
						propagateExplosion(x, j1, false, charge + 10);

					} else if (((GameCanvas.tiles[k1] & 65536) != 0)) {
						spreadWave(x, charge + 10, -1);

					} else if (((GameCanvas.tiles[k1] & 524288) != 0)) {
						GameCanvas.timeBombArmed = true;
					}

				}
			}

		} else {

			GameCanvas.cellBlastDir[py * 8 + px] |= 2;

			GameCanvas.clearMinY = 0;
			GameCanvas.clearMaxY = GameCanvas.boardHeight - 1;

			// Upwards
			i1 = px;
			j1 = py - 1;

			for (x = j1; x >= 0; x--) {

				k1 = i1 + x * 8;

				if ((GameCanvas.tiles[k1] == 25) || (BoardLogic.isWall(GameCanvas.tiles[k1])) || (GameCanvas.tiles[k1] == 26))
					break;

				if (GameCanvas.cellChainStep[k1] == 0) onTileActivated(k1);

				if ((GameCanvas.cellDelay[k1] == 0) || (GameCanvas.cellDelay[k1] > charge)) {
					GameCanvas.cellDelay[k1] = (byte)charge;
				}

				if (((GameCanvas.cellChainStep[k1] == 0) || (GameCanvas.cellChainStep[k1] > GameCanvas.chainStep))) {

					GameCanvas.cellChainStep[k1] = GameCanvas.chainStep;
					bumpTurnCounter();

					GameCanvas.cellMarks[k1] = 1;

					if (((GameCanvas.tiles[k1] & 3840) != 0)) {
						lightNeighbours(i1, x, charge + 10);

					} else if (((GameCanvas.tiles[k1] & 4096) != 0)) {
						propagateExplosion(i1, x, true, charge + 10);

					} else if (((GameCanvas.tiles[k1] & 65536) != 0)) {
						spreadWave(i1, charge + 10, -1);

					} else if (((GameCanvas.tiles[k1] & 524288) != 0)) {
						GameCanvas.timeBombArmed = true;

					}

				}
			}

			// Downwards
			i1 = px;
			j1 = py;

			for (x = j1; x < GameCanvas.boardHeight; x++) {

				k1 = i1 + x * 8;

				if ((GameCanvas.tiles[k1] == 25) || (BoardLogic.isWall(GameCanvas.tiles[k1])))
					break;

				if (GameCanvas.tiles[k1] == 26)
					return;

				if (GameCanvas.cellChainStep[k1] == 0) onTileActivated(k1);

				if ((GameCanvas.cellDelay[k1] == 0) || (GameCanvas.cellDelay[k1] > charge)) {
					GameCanvas.cellDelay[k1] = (byte)charge;
				}

				if (((GameCanvas.cellChainStep[k1] == 0) || (GameCanvas.cellChainStep[k1] > GameCanvas.chainStep))) {

					GameCanvas.cellChainStep[k1] = GameCanvas.chainStep;
					bumpTurnCounter();

					GameCanvas.cellMarks[k1] = 1;

					if (((GameCanvas.tiles[k1] & 3840) != 0)) {
						lightNeighbours(i1, x, charge + 10);

					} else if (((GameCanvas.tiles[k1] & 4096) != 0)) {
						propagateExplosion(i1, x, true, charge + 10);

					} else if (((GameCanvas.tiles[k1] & 65536) != 0)) {
						spreadWave(i1, charge + 10, -1);

					} else if (((GameCanvas.tiles[k1] & 524288) != 0)) {
						GameCanvas.timeBombArmed = true;

					}

				}
			}

		}

	}

	/**
	 * Game-over tick. The score is stored once. A locked score is put back to its saved value,
	 * then the board is cleared and the results or a dialog are shown at tick 30.
	 */
	public static void updateGameState() {

		if (GameCanvas.savedScore == 0) {

			GameCanvas.scoreStorable = true;

			GameCanvas.savedScore = GameCanvas.score;

		}

		if (GameCanvas.gameMode == 7) {

			GameCanvas.scoreLocked = true;

		}

		if ((GameCanvas.score > 0) && (! GameCanvas.careerMode) && (! GameCanvas.packMode) && GameCanvas.scoreStorable) {

			Screens.recordDay((int)(System.currentTimeMillis() / 86400000L));
			GameLogic.persistGame(true);

		}

		if (GameCanvas.scoreLocked) {
			// Restore the value and don't store it
			GameCanvas.score = GameCanvas.savedScore;

			GameCanvas.scoreStorable = false;

		}

		if (GameCanvas.syncPending) Screens.submitPending();

		GameCanvas.stateTicks++;

		if (GameCanvas.stateTicks == 1) {

			GameCanvas.scoreSubmitted = false;

			if (GameCanvas.gameMode == 0) {
				for (int i = 0; i < 64; i++) {
					if ((GameCanvas.cellOverlay[i] != -1) && (GameCanvas.cellOverlay[i] < 5)) {
						GameCanvas.tiles[i] = 26;

						int x = (i % 8) * 16;
						int y = (i / 8) * 16;

						BoardLogic.repelCells(x, y, 200);

						int dx = x + GameCanvas.boardX;
						int dy = y + GameCanvas.boardY;

						Sprite s;
						addSprite(s = new Sprite(1, new int[] { 0 }, GameCanvas.spriteSheets[30], dx, dy, null));

					}
				}
				BoardLogic.drawTiles();

			} else if (GameCanvas.gameMode == 7) {

				GameCanvas.totalScore += GameCanvas.score;

				if (GameCanvas.score > GameCanvas.bestArcadeScore) {
					GameCanvas.bestArcadeScore = GameCanvas.score;
				}

				Screens.recordDay((int)(System.currentTimeMillis() / 86400000L));
				GameLogic.persistGame(true);
			}
		}

		if (GameCanvas.gameMode == 0) {
			if (GameCanvas.stateTicks == 4) {
			}

		} else {
			if ((GameCanvas.stateTicks >= 2) && (GameCanvas.stateTicks < 30)) {
				// Clear the board from both ends towards the middle
				int i = GameCanvas.stateTicks - 2;

				if (i >= 0) {
					int x = i % GameCanvas.boardWidth;
					int y = i / GameCanvas.boardWidth;

					int k2 = x + y * 8;
					int k = GameCanvas.boardWidth - x - 1 + (GameCanvas.boardHeight-y-1)*8;

					// When the two fronts cross, this tick returns early, before tick 30 can run.
					if (k < k2) return;

					GameCanvas.cellOverlay[k2] = -1;
					GameCanvas.cellOverlay[k] = -1;

				}
			}
		}

		if (GameCanvas.stateTicks == 30) {

			GameCanvas.gameOverFlag = 1;

			if (GameCanvas.gameMode == 7) {
				startLevelWithId(1);
				setPlayerName(Screens.getString(78));

				setMessage(Screens.getString(3));
				measureMessage();

				setTimer(28);
				setViewMode(5, 5);

				GameCanvas.returnAfterDialog = true;
			} else {
				ScreenRenderer.switchState(2);
				GameCanvas.gameOverCommands = new int[] { 77, 57, 58, 71, 65 };
				ScreenRenderer.setCommandList(GameCanvas.gameOverCommands);
			}

			BoardLogic.setClipAndRun(0, (160 - 11), 127, 11);
		}

		GameCanvas.idleFrame = -1;
	}

	private static void drawDialogText() {

		GameCanvas.mainFont.wrap(Screens.getString(394), 112);

		int h2 = GameCanvas.dialogWidth / 2;

		int oldPalette = GameCanvas.mainFont.palette;

		GameCanvas.textTint.setColor(16759296);

		GameCanvas.mainFont.setPalette(1);
		if ((GameCanvas.pendingTips[GameCanvas.pendingTipCount] & 512) == 512) {
			GameCanvas.drawPanel(GameCanvas.bufferGraphics, GameCanvas.dialogY - h2 + 9, GameCanvas.dialogWidth - 24, true, GameCanvas.mainFont, GameCanvas.dialogHeader, true, false);
		} else if ((GameCanvas.dialogHeader.equals(Screens.getString(420) + "\n" + Screens.getString(12)))) {
			GameCanvas.drawPanel(GameCanvas.bufferGraphics, GameCanvas.dialogY - h2 + 8, GameCanvas.dialogWidth - 20, true, GameCanvas.mainFont, GameCanvas.dialogHeader, true, false);
		} else {
			GameCanvas.drawPanel(GameCanvas.bufferGraphics, GameCanvas.dialogY - h2 + 15, GameCanvas.dialogWidth - 28, true, GameCanvas.mainFont, GameCanvas.dialogHeader, true, false);
		}
		GameCanvas.textTint.setColor(16777215);
		GameCanvas.mainFont.setPalette(oldPalette);

		if (GameCanvas.showHeader == 1 && (GameCanvas.gameMode != 7)) {
			ScreenRenderer.drawHeader();
		}

	}

	public static void drawGameFrame(Graphics g) {

		BoardLogic.renderScreen();

		g.drawImage(GameCanvas.bufferImage, 0, 0, 0);

		if (GameCanvas.selectedA != -1)
			BoardLogic.drawPiece(g, GameCanvas.tiles[GameCanvas.selectedA], GameCanvas.boardX + GameCanvas.cellX[GameCanvas.selectedA] + 16 / 2, GameCanvas.boardY + GameCanvas.cellY[GameCanvas.selectedA] + 16 / 2, false);
		if (GameCanvas.selectedB != -1)
			BoardLogic.drawPiece(g, GameCanvas.tiles[GameCanvas.selectedB], GameCanvas.boardX + GameCanvas.cellX[GameCanvas.selectedB] + 16 / 2, GameCanvas.boardY + GameCanvas.cellY[GameCanvas.selectedB] + 16 / 2, false);

		if (GameCanvas.memoryRemaining == 0) {
			GameCanvas.showCursor = false;
		} else {
			GameCanvas.showCursor = true;
		}

		GameLogic.paintSprites(g);

		GameCanvas.repaintBuffer = 0;

	}

	public static void startLevelWithId(int id) {

		GameLogic.startLevel(id);

		GameCanvas.dialogId = id;
		GameCanvas.dialogKeyed = true;
	}

	public static void handleDropSound() {

		if (GameCanvas.stateTicks == 0) {

			GameCanvas.stateTicks = 9;

			Screens.stopSounds();
			GameCanvas.playSound(15, 1, 1);

		}

		if (GameCanvas.gameMode == 8 && GameCanvas.stateTicks == 9) {

			System.out.println("SND.PIECE_DROP = 15");
			Screens.stopSounds();
			GameCanvas.playSound(15, 1, 1);

		}

		if (GameCanvas.stateTicks == 10) {

			if (GameCanvas.levelNumber <= 4) {
				if (! BoardLogic.updatePieces(2 * 8)) {
					GameCanvas.stateTicks++;
					return;
				}

			} else {
				if (! BoardLogic.updateTileTweens(2)) {
					GameCanvas.stateTicks++;
					return;
				}
			}

		} else {
			GameCanvas.stateTicks++;
			if (GameCanvas.stateTicks >= 11) {
				BoardLogic.setState(45);
				GameCanvas.stateTicks = 0;
			}
		}

	}

	private static void computeLabelOffsets() {
		GameCanvas.iconWidth = 0;
		GameCanvas.trayHeight = 0;
		if (GameCanvas.dialogIcon != -1) {
			GameCanvas.iconWidth = 40 - 1;
		}
		if (GameCanvas.dialogTray != -1) {
			GameCanvas.trayHeight = 50 + 1;
		}
	}

	/**
	 * Ticks match resolution. Tick 1 scores the lines and marks their cells. Tick 2 counts down
	 * delays and explodes cells that are due. Tick 3 and on waits for tracked sprites, then places
	 * bonuses and refills.
	 */
	public static void updateBoardTick() {

		int comboCell = -1;
		int labelCell = -1;

		BoardLogic.flushPendingKeys();

		if (GameCanvas.clearDelay > 0) {
			GameCanvas.clearDelay--;
			return;
		}

		if (GameCanvas.timeBombDelay > 0) {
			return;
		}

		GameCanvas.stateTicks++;

		if (GameCanvas.stateTicks == 1) {

			if (GameCanvas.lineCount >= 1) {

				int sound = 23;

				// Find the longest line
				int maxd = 0;
				for (int sh = 0; sh < GameCanvas.lineCount; sh++) {
					if ((GameCanvas.lineLength[sh] > maxd)) {
						maxd = (GameCanvas.lineLength[sh]);
					}
				}

				if (maxd > 3) {
					sound = 24;
				}

				GameCanvas.playSound(sound, 1, 3);
				Screens.playEffect(28);

			}

			GameCanvas.stateTicks = 2;

			// Chain data is cleared once per resolution, before any line marks its cells.
			for (int a = 0; a < 64; a++) {
				GameCanvas.cellChainStep[a] = 0;
				GameCanvas.cellDelay[a] = 0;
				if (GameCanvas.lineCount != 0) {
					GameCanvas.cellBonusSize[a] = 0;
				}
			}

			GameCanvas.clearMinX = GameCanvas.boardWidth;
			GameCanvas.clearMaxX = 0;
			GameCanvas.clearMinY = GameCanvas.boardHeight;
			GameCanvas.clearMaxY = 0;
			GameCanvas.chainStep = 2;

			GameCanvas.pendingPoints = 0;
			GameCanvas.comboMultiplier = 1;

			for (int i2 = 0; i2 < GameCanvas.lineCount; i2++) {

				switch (GameCanvas.lineLength[i2]) {
				case 3:
					GameCanvas.tripleCount++;
					break;
				case 4:
					GameCanvas.quadCount++;
					break;
				case 5:
					GameCanvas.quintCount++;
					break;
				default:
					break;
				}
			}

			// Advance the required match sequence
			for (int i2 = 0; i2 < GameCanvas.lineCount; i2++) {
				// sequence entry: the high bits hold length minus 2, the low 4 bits the colour.
				// Example: 0x23 means a line of 4 in colour 3.
				if ((GameCanvas.lineDirection[i2] != 0) && (GameCanvas.lineValid[i2] != 0) && GameCanvas.sequenceMode
						&& GameCanvas.lineLength[i2] == (GameCanvas.sequence[GameCanvas.sequenceIndex] >> 4) + 2
						&& GameCanvas.lineColor[i2] == (GameCanvas.sequence[GameCanvas.sequenceIndex] & 15)) {
					GameCanvas.sequenceIndex++;
				}
			}

			if (GameCanvas.lineCount >= 1) {

				GameCanvas.matchCount++;

				if (GameCanvas.levelMaxCombo < GameCanvas.lineCount) {
					GameCanvas.levelMaxCombo = GameCanvas.lineCount;
				}
				if ((GameCanvas.bestCombo < GameCanvas.lineCount)) {
					GameCanvas.bestCombo = GameCanvas.lineCount;
				}

			}

			if ((GameCanvas.gameMode == 0) || (GameCanvas.gameMode == 1) || (GameCanvas.gameMode == 2) || (GameCanvas.gameMode == 3)
					|| (GameCanvas.gameMode == 7) || (GameCanvas.gameMode == 6) || (GameCanvas.gameMode == 8) || (GameCanvas.gameMode == 4)) {

				if ((GameCanvas.scoreAllMarked)) {
					int l = 0;
					for (int i = 0; i < 64; i++) {
						if ((GameCanvas.cellMarks[i]) != 0) {
							l++;
						}
					}
					GameCanvas.pendingPoints = l * (GameCanvas.pointUnit);

				} else {

					GameCanvas.comboMultiplier = ((GameCanvas.comboMultiplier) > ((GameCanvas.matchSource)) ? (GameCanvas.comboMultiplier) : (GameCanvas.matchSource));

					for (int i2 = 0; i2 < GameCanvas.lineCount; i2++) {
						// Each line raises the multiplier to its length minus 2, up to 3. Two
						// lines raise it to 4 and three or more to 5.
						GameCanvas.comboMultiplier = ((GameCanvas.comboMultiplier) > (((GameCanvas.lineLength[i2] - 2) < 3) ? (GameCanvas.lineLength[i2] - 2) : 3)) ? (GameCanvas.comboMultiplier) : ((GameCanvas.lineLength[i2] - 2) < 3) ? (GameCanvas.lineLength[i2] - 2) : 3;
					}

					if ((GameCanvas.lineCount >= 3)) {
						GameCanvas.comboMultiplier = ((GameCanvas.comboMultiplier) > ((5)) ? (GameCanvas.comboMultiplier) : ((5)));

					} else if ((GameCanvas.lineCount >= 2)) {
						GameCanvas.comboMultiplier = ((GameCanvas.comboMultiplier) > ((4)) ? (GameCanvas.comboMultiplier) : ((4)));
					}

					for (int i2 = 0; i2 < GameCanvas.lineCount; i2++) {
						// Each pass overwrites the last, so only the last line's points remain.
						int length;
						GameCanvas.pendingPoints = (length = GameCanvas.lineLength[i2]) * (GameCanvas.pointUnit) * (GameCanvas.comboMultiplier);
					}
				}
			}

			comboCell = -1;

			for (int a = 0; a < GameCanvas.lineCount; a++) {
				int i = GameCanvas.lineLength[a];

				boolean set = false;
				labelCell = -1;

				if ((GameCanvas.lineDirection[a] == 2)) {

					for (int i2 = 0; i2 < i; i2++) {

						GameCanvas.markRemoval(GameCanvas.lineStart[a] + i2, GameCanvas.lineDirection[a], GameCanvas.lineColor[a]);

						if ((i > 3) && (GameCanvas.matchSource) == 1 && (! set) && (GameCanvas.lineStart[a] + i2 == GameCanvas.selectedB || GameCanvas.lineStart[a] + i2 == GameCanvas.selectedA)) {
							GameCanvas.cellBonusSize[GameCanvas.lineStart[a] + i2] = (byte)(i);
							set = true;
						}

						if (GameCanvas.matchSource == 1 && (! GameCanvas.scoreAllMarked) && (GameCanvas.gameMode != 4) && (GameCanvas.lineCount > 1) && (GameCanvas.lineStart[a] + i2 == GameCanvas.selectedB || GameCanvas.lineStart[a] + i2 == GameCanvas.selectedA) && (comboCell == -1)) {
							comboCell = GameCanvas.lineStart[a] + i2;
						}
					}

					// The bonus goes to the middle of the line
					if ((i > 3) && (! set)) {

						switch (i) {

						case 4:
							GameCanvas.cellBonusSize[GameCanvas.lineStart[a] + 1] = 4;
							break;
						case 5:
							GameCanvas.cellBonusSize[GameCanvas.lineStart[a] + 2] = 8;
							break;
						case 6:
							GameCanvas.cellBonusSize[GameCanvas.lineStart[a] + 2] = 8;
							break;

						default:
							GameCanvas.cellBonusSize[GameCanvas.lineStart[a] + 3] = 8;
							break;
						}

					}

					if (GameCanvas.matchSource == 3) {

						switch (i) {

						case 3:
							labelCell = GameCanvas.lineStart[a] + 1;
							break;
						case 4:
							labelCell = GameCanvas.lineStart[a] + 1;
							break;
						case 5:
							labelCell = GameCanvas.lineStart[a] + 2;
							break;
						case 6:
							labelCell = GameCanvas.lineStart[a] + 2;
							break;
						default:
							labelCell = GameCanvas.lineStart[a] + 3;
							break;
						}

					}
				} else {

					for (int i2 = 0; i2 < i; i2++) {

						GameCanvas.markRemoval(GameCanvas.lineStart[a] + i2 * 8, GameCanvas.lineDirection[a], GameCanvas.lineColor[a]);

						if ((i > 3) && (GameCanvas.matchSource) == 1 && (! set) && (GameCanvas.lineStart[a] + i2 * 8 == GameCanvas.selectedB || GameCanvas.lineStart[a] + i2 * 8 == GameCanvas.selectedA)) {

							GameCanvas.cellBonusSize[GameCanvas.lineStart[a] + i2 * 8] = (byte)(i);
							set = true;
						}

						if (GameCanvas.matchSource == 1 && (! GameCanvas.scoreAllMarked) && (GameCanvas.gameMode != 4) && (GameCanvas.lineCount > 1) && (GameCanvas.lineStart[a] + i2 * 8 == GameCanvas.selectedB || GameCanvas.lineStart[a] + i2 * 8 == GameCanvas.selectedA) && (comboCell == -1)) {
							comboCell = GameCanvas.lineStart[a] + i2 * 8;
						}
					}

					if ((i > 3) && (! set)) {

						switch (i) {

						case 4:
							GameCanvas.cellBonusSize[GameCanvas.lineStart[a] + 8] = 4;
							break;
						case 5:
							GameCanvas.cellBonusSize[GameCanvas.lineStart[a] + 16] = 8;
							break;
						case 6:
							GameCanvas.cellBonusSize[GameCanvas.lineStart[a] + 16] = 8;
							break;

						default:
							GameCanvas.cellBonusSize[GameCanvas.lineStart[a] + 8*3] = 8;
							break;
						}

					}

					if (GameCanvas.matchSource == 3) {

						switch (i) {

						case 3:
							labelCell = GameCanvas.lineStart[a] + 8;
							break;
						case 4:
							labelCell = GameCanvas.lineStart[a] + 8;
							break;
						case 5:
							labelCell = GameCanvas.lineStart[a] + 16;
							break;
						case 6:
							labelCell = GameCanvas.lineStart[a] + 16;
							break;
						default:
							labelCell = GameCanvas.lineStart[a] + 8*3;
							break;
						}

					}

				}

				if (labelCell != -1) {

					int px = labelCell % 8;
					int py = labelCell / 8;

					int dx = GameCanvas.boardX + (px * 16) + 8;
					int dy = GameCanvas.boardY + (py * 16) + 8;

					Sprite s;
					GameCanvas.addSprite(s = new Sprite(2, new int[] { 389, 7, 1 }, GameCanvas.mainFont, dx, dy, null), 51);

				}

			}

			if (GameCanvas.currentChain > GameCanvas.maxChain) {
				GameCanvas.maxChain = GameCanvas.currentChain;
			}

			GameCanvas.combosUsed += GameCanvas.lineCount;

			for (int a = 0; a < GameCanvas.lineCount; a++) {
				int v;
				if ((v = GameCanvas.tiles[GameCanvas.lineStart[a]]) < 6) {
					GameCanvas.clearedCounts[v]++;
				}
			}

		}

		if ((GameCanvas.gameMode == 6) && (GameCanvas.levelComplete)) {

			if (GameCanvas.stateTicks == 3) {

				GameCanvas.addScore(GameCanvas.pendingPoints, GameCanvas.boardX + ((GameCanvas.clearMinX + GameCanvas.clearMaxX) * 16) / 2, GameCanvas.boardY + ((GameCanvas.clearMinY + GameCanvas.clearMaxY) * 16) / 2);
				GameCanvas.missionIntro = false;

				if (GameCanvas.missionLevel >= 0)
					GameCanvas.missionCompleted[GameCanvas.missionLevel] = 1;

				persistGame(true);

				GameCanvas.stateTicks = 0;
				GameCanvas.pendingEffects = 0;
				GameLogic.clearSprites();
				BoardLogic.setState(6);
			}
			return;
		}

		if ((GameCanvas.gameMode == 6) && (GameCanvas.missionIntro)) {

			if (GameCanvas.stateTicks == 1) {

				int text = 291 + GameCanvas.missionLevel;
				setPlayerName(Screens.getString(text));

				startLevelWithId(1);

				setPlayerName(Screens.getString(text));
				setMessage(Screens.getString(77));
				setTitle(Screens.getString(394));

				measureMessage();

				setViewMode(5, 5);

			} else {

				GameCanvas.missionIntro = false;
				exitToMenu();
			}

		}

		// Count down the delays and explode the cells that are due
		if (GameCanvas.stateTicks == 2) {
			for (int a = 0; a < 64; a++) {

				if ((GameCanvas.cellChainStep[a] != 0) && (GameCanvas.cellDelay[a] > 0)) {
					GameCanvas.cellDelay[a]--;
					GameCanvas.stateTicks = 1;

					if (GameCanvas.cellDelay[a] <= 0) {

						int px = a % 8;
						int py = a / 8;

						int dx = GameCanvas.boardX + (px * 16) + 8;
						int dy = GameCanvas.boardY + (py * 16) + 8;

						int type = GameCanvas.tiles[a] & 255;
						Sprite image;

						if (type < 6) {
							GameCanvas.addSprite(image = new Sprite(1, new int[] { 0 }, GameCanvas.spriteSheets[32 + type], dx, dy, null), 1);

							if ((GameCanvas.cellBonusSize[a] > 3) && (GameCanvas.cellBonusSize[a] <= 8)) {
								GameCanvas.addSprite(image = new Sprite(1, new int[] { 1, type }, GameCanvas.burstSheet, dx, dy, null), 1);
							} else {
								GameCanvas.addSprite(image = new Sprite(1, new int[] { 0, type }, GameCanvas.burstSheet, dx, dy, null), 1);
							}

							if (comboCell == a && labelCell == -1) {
								GameCanvas.addSprite(image = new Sprite(2, new int[] { 388, 7, 1 }, GameCanvas.mainFont, dx, dy, null), 51);
							}

						}

						if ((GameCanvas.cellMarks[a]) != 0) {

							if (((GameCanvas.tiles[a] & 3840) != 0)) {

								addSprite(new Sprite(1, new int[] { 0 }, GameCanvas.spriteSheets[18], dx, dy, null));

								GameCanvas.playSound(21, 1, 2);

							} else if (((GameCanvas.tiles[a] & 4096) != 0)) {

								if (((GameCanvas.cellBlastDir[a] & 1) != 0)) {
									addSprite(new Sprite(1, new int[] { 0 }, GameCanvas.spriteSheets[17], dx, dy, null));
									addSprite(new Sprite(1, new int[] { 1 }, GameCanvas.spriteSheets[17], dx, dy, null));
								}

								if (((GameCanvas.cellBlastDir[a] & 2) != 0)) {
									addSprite(new Sprite(1, new int[] { 2 }, GameCanvas.spriteSheets[17], dx, dy, null));
									addSprite(new Sprite(1, new int[] { 3 }, GameCanvas.spriteSheets[17], dx, dy, null));
								}

								GameCanvas.cellBlastDir[a] = 0;

								GameCanvas.playSound(27, 1, 2);

							} else if (((GameCanvas.tiles[a] & 65536) != 0)) {

								GameCanvas.addSprite(new Sprite(1, new int[] { 0 }, GameCanvas.spriteSheets[19], 64, 80, null), 10);
								tickTimers();

								GameCanvas.playSound(26, 1, 1);

							} else if (((GameCanvas.tiles[a] & 524288) != 0)) {

								GameCanvas.playSound(25, 1, 1);

							}

							if (type < 6) {
								GameCanvas.tileCounts[type]--;
							}

							GameCanvas.tiles[a] |= 32768;
						}

					}

				}
			}
		}

		if (GameCanvas.stateTicks == 3) {
			GameCanvas.stateTicks++;

			for (int i2 = 0; i2 < 64; i2++) {
				GameCanvas.cellChainStep[i2] = 0;
			}

		}

		// Points and the refill wait until every tracked sprite, such as lightning bolts, has
		// finished.
		if ((GameCanvas.stateTicks >= 3) && (GameCanvas.trackedSpriteCount == 0)) {

			GameCanvas.addScore(GameCanvas.pendingPoints, GameCanvas.boardX + ((GameCanvas.clearMinX + GameCanvas.clearMaxX) * 16) / 2, GameCanvas.boardY + ((GameCanvas.clearMinY + GameCanvas.clearMaxY) * 16) / 2);

			if (GameCanvas.timeBombArmed) {

				GameCanvas.timeBombPending = true;
				GameCanvas.timeBombActive = true;
				GameCanvas.timeBombDelay = 10;

				GameCanvas.timeBombArmed = false;

			}

			if ((GameCanvas.gameMode == 1) && ((GameCanvas.score + GameCanvas.pendingPoints) >= GameCanvas.arcadeTarget)) {
				GameCanvas.levelComplete = true;
				GameCanvas.arcadeCompleted[GameCanvas.arcadeLevel] = 1;
			}

			if (GameCanvas.gameMode == 8) {
				GameCanvas.lastPackScore = GameCanvas.score;
				if (((GameCanvas.score >= (GameCanvas.packTargets[GameCanvas.levelIndex + 1]))) && ! GameCanvas.collectMode && ! GameCanvas.sequenceMode) {

					GameCanvas.levelComplete = true;
					GameCanvas.stateTicks = 0;
					GameCanvas.pendingEffects = 0;
					BoardLogic.setState(6);

					return;

				} else {
					if (GameCanvas.collectMode && (GameCanvas.collectRemaining <= 0)) {

						GameCanvas.levelComplete = true;
						GameCanvas.stateTicks = 0;
						GameCanvas.pendingEffects = 0;
						BoardLogic.setState(6);
						return;

					} else if (GameCanvas.sequenceMode && ((GameCanvas.sequenceIndex == GameCanvas.sequenceLength))) {

						GameCanvas.levelComplete = true;
						GameCanvas.stateTicks = 0;
						GameCanvas.pendingEffects = 0;
						BoardLogic.setState(6);
						return;

					}
				}
			}

			int count = GameCanvas.lineCount;

			for (int a = 0; a < GameCanvas.lineCount; a++) {
				if ((GameCanvas.lineDirection[a] == 0) || (GameCanvas.lineValid[a] == 0)) {
					count--;
				}
			}

			// Find the longest line
			int maxd = 0;
			if (count >= 1) {
				for (int i2 = 0; i2 < GameCanvas.lineCount; i2++) {
					if (((GameCanvas.lineLength[i2]) > maxd)) {
						maxd = (GameCanvas.lineLength[i2]);
					}
				}
			}

			for (int uu = 0; uu < 64; uu++) {
				GameCanvas.tiles[uu] &= ~32768;
			}

			if ((GameCanvas.lineCount != 0)) {

				// Pick a random line with a direction
				int a = nextRandom(GameCanvas.lineCount);
				// Loops forever if every line has direction 0; lineCount must include at least one
				// directed line.
				while ((GameCanvas.lineDirection[a]) == 0) {
					a = nextRandom(GameCanvas.lineCount);
				}

				int a2 = a;
				int b = 0;

				// Select a random start position and search for a plain tile
				int rndInset = nextRandom((GameCanvas.lineLength[a2]));
				int v, rnd = rndInset;
				int x = 0;

				do {

					if ((GameCanvas.lineDirection[a2]) == 2) {
						x = (GameCanvas.lineStart[a2]) + rnd;
					} else {
						x = (GameCanvas.lineStart[a2]) + (rnd * 8);
					}

					if (((v = GameCanvas.tiles[x]) >= 0) && (v < 6)) {
						b = 1;
						break;
					}

					if (++rnd >= ((GameCanvas.lineLength[a2]))) {
						rnd = 0;

						a2 = a2 + 1;
						if (a2 >= GameCanvas.lineCount) {
							a2 = 0;
						}
					}

				} while ((rnd != rndInset) || (a2 != a));

				if (b != 0 && GameCanvas.gameMode != 4 && count == 2 && maxd < 4) {

					// Let the bonus drop onto the lowest cleared cell
					while ((x < 56) && ((GameCanvas.matchMask[x + 8]) != 0)) {
						x += 8;
					}

					int tileProduced = BoardLogic.pickBonusType(1);

					GameCanvas.tiles[x] = (24) | tileProduced;
					GameCanvas.cellMarks[x] = 0;

					recordBonus(GameCanvas.tiles[x]);

				}

				// Long lines leave a special tile near their middle
				for (a = 0; a < count; a++) {

					int i = (GameCanvas.lineLength[a]);

					if ((i >= 4) && (GameCanvas.gameMode != 4)) {

						rnd = (i) / 2;
						int modifier = -1;

						b = 0;

						// The search moves outward from the middle in the order +0, -1, +1, -2,
						// +2, and so on, until it finds a plain colour.
						do {

							if ((GameCanvas.lineDirection[a]) == 2) {
								x = (GameCanvas.lineStart[a]) + rnd;
							} else {
								x = (GameCanvas.lineStart[a]) + (rnd * 8);
							}

							if (((v = GameCanvas.tiles[x]) >= 0) && (v < 6)) {
								b = 1;
								break;
							}

							rnd += modifier;
							if (modifier < 0) {
								modifier = 1 - modifier;
							} else {
								modifier = -1 - modifier;
							}

						} while ((rnd >= 0) && (rnd < (GameCanvas.lineLength[a])));

						if ((b != 0)) {

							int tileProduced = BoardLogic.pickBonusType(2);

							if (i >= 5) {

								// Lines of 5 or more give a 15% time bomb, otherwise a wave bomb.
								if ((v = nextRandom(100)) < 15) {
									tileProduced = 524288;
								} else {
									tileProduced = 65536;
								}

								if ((GameCanvas.bigBonusCount) < 101) {
									GameCanvas.bigBonusCount++;
								}

							} else {
								if ((GameCanvas.smallBonusCount) < 101) {
									GameCanvas.smallBonusCount++;
								}
							}

							GameCanvas.tiles[x] = (24) | tileProduced;
							GameCanvas.cellMarks[x] = 0;

							recordBonus(GameCanvas.tiles[x]);

						}
					}
				}

				for (int aa = 0; aa < 64; aa++) {
					if ((GameCanvas.cellMarks[aa]) != 0) {
						GameCanvas.tiles[aa] = 25;
					}
				}

			}

			GameCanvas.scoreAllMarked = false;
			GameCanvas.stateTicks = 0;

			GameCanvas.state = 4;
			BoardLogic.startRefill();

		}

		BoardLogic.updateTileTweens(2);

	}

	/**
	 * Runs the first time a cell is taken into a chain. It updates collect goals, keys and colour
	 * statistics, and it can end a defend level.
	 */
	public static void onTileActivated(int k) {

		int k1 = (GameCanvas.tiles[k] & 0xFF);

		if ((GameCanvas.gameMode == 3) && (k1 == GameCanvas.defendColor)) {

			int x = GameCanvas.boardX + GameCanvas.cellX[k] + 16 / 2;
			int y = GameCanvas.boardY + GameCanvas.cellY[k] + 16 / 2;

			addSprite(new Sprite(1, GameCanvas.burstSheet, new int[] { 0, k1 }, x, y, 16, 11));
		}

		if (k1 == 29) {
			GameCanvas.collectRemaining--;
		}

		// A key tile remembers the level it was found in
		if (((GameCanvas.tiles[k] & 4194304) != 0)) {
			for (int i = 0; i < GameCanvas.collectedLevels.length; i++) {

				// A key is stored in the first free slot. A zero slot counts as free, so level 0
				// cannot be told apart from an empty slot.
				if ((GameCanvas.collectedLevels[i] == 0)) {
					GameCanvas.collectedLevels[i] = (byte) GameCanvas.levelIndex;
					Screens.notifyKeyFound(true);
					break;
				}

			}
			GameCanvas.keyCollected = true;
		}

		if (k1 >= 6) return;

		GameCanvas.currentChain++;

		GameCanvas.tilesCleared++;

		GameCanvas.totalTilesCleared++;

		GameCanvas.matchedCounts[k1]++;

		GameCanvas.totalColorCounts[k1]++;

		if ((GameCanvas.gameMode == 3) && (k1 == GameCanvas.defendColor) &&
				((GameCanvas.matchedCounts[GameCanvas.defendColor] >= (GameCanvas.defendTarget)))) {

			GameCanvas.levelComplete = true;
			GameCanvas.defendCompleted[GameCanvas.defendLevel] = 1;

		}

	}

	public static void drawSelectedItem(Graphics g) {
		int pw2 = 0;

		int w2 = 103;

		if (GameCanvas.dialogIcon != -1) {
			w2 -= 39;
		}

		if ((GameCanvas.dialogAnchor == 3) || (GameCanvas.dialogAnchor == 6)) {
			pw2 = 64 + GameCanvas.dialogOffsetX;
			if (GameCanvas.iconWidth != 0) {
				pw2 += GameCanvas.iconWidth >> 1;
			}
		}

		int px = pw2 - 2;

		if (GameCanvas.dialogAnchor == 6) {
			int width = 103;
			if (GameCanvas.dialogIcon != -1) {
				width -= 39;
			}
			px -= width >> 1;
		}

		int label_y = GameCanvas.dialogY;
		label_y += 10;

		String text = GameCanvas.dialogBody;

		if ((GameCanvas.dialogType == 2) || (GameCanvas.dialogType == 4)) {
			text = GameCanvas.dialogPages[GameCanvas.dialogPage];
			loadMessageGlyphs();
		}

		// First frame draws into the buffer, later frames only to the screen
		if ((GameCanvas.dialogDirty) || (GameCanvas.dialogPageDirty)) {

			BoardLogic.drawPiece(GameCanvas.bufferGraphics, GameCanvas.dialogIcon, (pw2 - (w2 >> 1) - 0 >> 1) + 0 + 0, GameCanvas.dialogY + 8, false);

			drawDialogText();

			if ((GameCanvas.dialogType != 2) && (GameCanvas.dialogType != 4)) {
				GameCanvas.mainFont.lineSpacing = 1;
				GameCanvas.mainFont.drawWrapped(GameCanvas.bufferGraphics, text, GameCanvas.dialogLines, px, label_y + 8, 0, -1, GameCanvas.dialogAnchor);
			}

			GameCanvas.dialogDirty = false;
			GameCanvas.dialogPageDirty = false;

		}

		g.drawImage(GameCanvas.bufferImage, 0, 0, 0);

		if ((GameCanvas.dialogType == 2) || (GameCanvas.dialogType == 4)) {
			GameCanvas.mainFont.lineSpacing = 1;
			GameCanvas.mainFont.drawWrapped(g, text, GameCanvas.dialogLines, px + 0, label_y + 8, 0, -1, GameCanvas.dialogAnchor);
		}

		if (GameCanvas.dialogIcon != -1) {
			int iconX = (pw2 - (w2 >> 1) - 0 >> 1) + 0 + 0;
			if (((GameCanvas.dialogIcon & 8192) == 8192)) {

				if (GameCanvas.dialogPage == 0) {
					GameCanvas.spriteSheets[28].drawFrame(g, 4, 0, iconX, GameCanvas.dialogY + 8, 0, 0, 0);
				} else if (GameCanvas.dialogPage == 1) {
					GameCanvas.spriteSheets[28].drawFrame(g, 2, 0, iconX, GameCanvas.dialogY + 8, 0, 0, 0);
				}

				// Force repaint
				GameCanvas.repaintBuffer = -1;
				GameCanvas.repaintScreen = -1;

			} else {
				BoardLogic.drawPiece(g, GameCanvas.dialogIcon, iconX, GameCanvas.dialogY + 8, false);
				BoardLogic.drawTileSprite(g, GameCanvas.dialogIcon, iconX, GameCanvas.dialogY + 8);
			}
		}

		if (GameCanvas.dialogCommand != null) {

			GameCanvas.commandBarY = GameCanvas.panelTop + GameCanvas.panelHeight + 25 - 19 + 22;

			GameCanvas.drawCommandBar(g, GameCanvas.mainFont, GameCanvas.dialogCommand, 1);

		}

		g.setClip(0, 0, 128, 160);
		if (GameCanvas.dialogTray != -1) {
			if ((GameCanvas.dialogPhase == 2) && (GameCanvas.dialogTray == 1000)) {

				GameCanvas.trayAnimation.x = pw2 << 8;
				GameCanvas.trayAnimation.y = (GameCanvas.dialogY - GameCanvas.trayHeight / 2) << 8;
				GameCanvas.trayAnimation.step();

				GameCanvas.trayAnimation.paint(g);

			}
		}

	}

	public static void measureMessage() {

		computeLabelOffsets();

		GameCanvas.dialogHeight = 0;
		if (((GameCanvas.dialogType != 2) && GameCanvas.dialogType != 4)) {

			loadMessageGlyphs();

			// Height is the line count times the line height, plus 1 px between lines and 7 px
			// padding top and bottom.
			int py = ((GameCanvas.dialogLines[0] - 1) * 1 + (GameCanvas.dialogLines[0] * (GameCanvas.mainFont.lineHeight)) + 2*7);
			if (py > GameCanvas.dialogHeight) GameCanvas.dialogHeight = py;

		} else {

			int width = 103 - (GameCanvas.iconWidth);
			for (int s = 0; s < GameCanvas.dialogPages.length; s++) {

				GameCanvas.mainFont.wrap(GameCanvas.dialogPages[s], width);

				int py = ((Font.lineCounts[0] - 1) * 1 + (Font.lineCounts[0] * (GameCanvas.mainFont.lineHeight)) + 2*7);
				if (py > GameCanvas.dialogHeight) GameCanvas.dialogHeight = py;

			}

			GameCanvas.dialogPage = 0;
		}

		if (GameCanvas.dialogTray != -1) {
			GameCanvas.dialogHeight += GameCanvas.trayHeight;
		}

	}

	public static void drawResultScreen(Graphics g) {

		if (GameCanvas.repaintBuffer != 0) {
			GameCanvas.repaintBuffer = 0;

			int percent = (GameCanvas.memoryTurns == 0) ? 0 : (GameCanvas.boardWidth * GameCanvas.boardHeight / 2 * 100 / GameCanvas.memoryTurns);

			if ((! GameCanvas.careerMode) && (percent > GameCanvas.bestMemoryRate)) GameCanvas.bestMemoryRate = percent;

			ScreenRenderer.refreshScreen();

			GameCanvas.statsRow = 0;

			GameCanvas.drawPanel(GameCanvas.bufferGraphics, 65, 30, true, GameCanvas.mainFont, Screens.getString(89), true);

			GameCanvas.statsTop = GameCanvas.panelTop + 6;
			BoardLogic.drawLabel(GameCanvas.statsTop + GameCanvas.statsRow * 9, 203, new StringBuffer().append(percent).append("%").toString());
			GameCanvas.statsRow++;
			BoardLogic.drawLabel(GameCanvas.statsTop + GameCanvas.statsRow * 9, 204, ScreenRenderer.formatTime(240 - GameCanvas.timeLeft, false));
			GameCanvas.statsRow++;

		}

		if (GameCanvas.repaintScreen != 0) {
			GameCanvas.repaintScreen = 0;

			g.drawImage(GameCanvas.bufferImage, 0, 0, 0);

			GameCanvas.drawCommandBar(g, GameCanvas.mainFont, Screens.getString(394), 1);

		}

	}

	public static void handleQuit() {
		if ((GameCanvas.keysPressed & (65536 | 16384 | 32)) != 0) {

			ScreenRenderer.popScreen();

			GameCanvas.repaintScreen = -1;
			GameCanvas.repaintBuffer = -1;

			Screens.setScrollOffset(0);

			GameCanvas.menuSelection = -2;
			Screens.stopSounds();

			ScreenRenderer.switchState(23);

			GameCanvas.blinkCounter = 0;
			GameCanvas.repaintBuffer = -1;

			return;
		}

		GameCanvas.repaintScreen = -1;
	}

	/**
	 * Math.abs of Integer.MIN_VALUE is still negative, so on that one value the result is
	 * negative.
	 */
	public static final int nextRandom(int range) {
		return Math.abs(GameCanvas.random.nextInt()) % range;
	}

	/**
	 * Builds a pack level from bytes. The board starts at offset 2. Mode flags, an optional match
	 * sequence and zone records follow it.
	 */
	private static void loadBoardFromBytes(byte[] buf) {

		int i = -1;

		boolean dropCartBonus = false;
		boolean cranes = false;

		resetLevelStats();

		for (int k = 0; k < (GameCanvas.boardWidth * GameCanvas.boardHeight); k++) {
			GameCanvas.tiles[k] = keyToTileType(buf[k+2]);
			if (GameCanvas.tiles[k] == 29) GameCanvas.collectRemaining++;
		}

		if (buf.length > (GameCanvas.boardWidth * GameCanvas.boardHeight) + 2) {

			i = (GameCanvas.boardWidth * GameCanvas.boardHeight) + 2;

			// Mode flags follow the board
			byte modes = buf[i];

			if ((modes & 1) != 0) {
				GameCanvas.collectMode = true;
			}

			if ((modes & 2) != 0) {
				GameCanvas.sequenceMode = true;
			}

			if ((modes & GameCanvas.bonusModeMask) != 0) {
				dropCartBonus = true;
			}

			if ((modes & 8) != 0) {
				cranes = true;
			}

		}

		// Required match sequence
		if (GameCanvas.sequenceMode) if (i++ != -1) {

			if ((buf[i++] & 51) != 0) {
				GameCanvas.sequenceLength = buf[i];
				if (GameCanvas.sequenceLength + i < buf.length) {
					for (int k = 0; k < GameCanvas.sequenceLength; k++)
						GameCanvas.sequence[k] = (short) (buf[++i]);
				} else GameCanvas.sequenceMode = false;
			} else GameCanvas.sequenceMode = false;

		}

		if (buf[2] == 35) GameCanvas.gameMode = 4;

		// Bonus zones
		if (dropCartBonus) {
			// Zone records start after a marker byte and a count byte. Each is 3 bytes: kind and
			// id, x and y, then w and h, each as 4-bit halves.
			for (int k = (GameCanvas.boardWidth * GameCanvas.boardHeight) + 2; k < buf.length; k++) {

				if (buf[k] == GameCanvas.bonusMarker) {

					k++;

					GameCanvas.zoneCount = buf[k];
					k++;

					for (int lx = k; lx - k < (GameCanvas.zoneCount*3); lx+=3) {

						int kind = buf[lx] >> 4;
						int zone = (buf[lx] & 15);
						int zoneX = (buf[lx+1] >> 4);
						int zoneY = buf[lx+1] & 15;
						int zoneW = buf[lx+2] >> 4;
						int zoneH = buf[lx+2] & 15;

						GameCanvas.zonePixelX[zone+1] = ((GameCanvas.boardX > 0) ? GameCanvas.boardX : -2) + GameCanvas.columnX[zoneX];
						GameCanvas.zonePixelY[zone+1] = ((GameCanvas.boardY > 0) ? GameCanvas.boardY : 21) + GameCanvas.columnX[zoneY];

						GameCanvas.zoneSize[zone+1] = zoneW;

						GameCanvas.zoneX[zone+1] = zoneX;
						GameCanvas.zoneY[zone+1] = zoneY;

						switch (kind) {

							case 0: {

								GameCanvas.zoneActive[zone+1] = 1;

								int frameStart;
								int frameEnd;

								if (zoneW > zoneH) {
									GameCanvas.zoneOrientation[zone+1] = 0;
									switch (zoneW) {

										case 3: frameStart = 2; frameEnd = 10; break;
										case 4: frameStart = 2; frameEnd = 10; break;
										case 5: frameStart = 1; frameEnd = 9; break;
										case 6: frameStart = 0; frameEnd = 8; break;
										default: frameStart = -1; frameEnd = -1; break;
									}

								} else {
									GameCanvas.zoneOrientation[zone+1] = 2;
									switch (zoneH) {

										case 3: frameStart = 5; frameEnd = 13; break;
										case 4: frameStart = 5; frameEnd = 13; break;
										case 5: frameStart = 4; frameEnd = 12; break;
										case 6: frameStart = 3; frameEnd = 11; break;
										default: frameStart = -1; frameEnd = -1; break;
									}
								}

								GameCanvas.zoneFrameStart[zone+1] = (byte) frameStart;
								GameCanvas.zoneFrameEnd[zone+1] = (byte) frameEnd;

								for (int i2 = 0; i2 < zoneW; i2++) {
									for (int l2 = 0; l2 < zoneH; l2++) {

										int u = zoneX + i2;
										int v = zoneY + l2;
										int k2 = u + v * 8;

										GameCanvas.cellZone[k2] = (byte) (zone+1);
										int offset_x = u;
										int offset_y = v;

										int offset_m = u;
										int offset_n = v;

										// Link each cell to its neighbours along the zone
										if (zoneW > zoneH) {

											offset_x = (u < (zoneX + zoneW - 1)) ? (u + 1) : zoneX;
											offset_m = (u > zoneX) ? (u - 1) : (zoneX + zoneW - 1);

										} else {

											offset_y = (v < (zoneY + zoneH - 1)) ? (v + 1) : zoneY;
											offset_n = (v > zoneY) ? (v - 1) : (zoneY + zoneH - 1);

										}

										offset_x += offset_y*8;
										offset_m += offset_n*8;

										GameCanvas.cellZoneNext[k2] = (byte) (offset_x);
										GameCanvas.cellZonePrev[k2] = (byte) (offset_m);

									}
								}
								break;
							}

							case 1: {
								GameCanvas.zoneActive[zone+1] = 1;

								GameCanvas.zoneOrientation[zone+1] = 1;

								int frameStart;
								int frameEnd;

								switch (zoneW) {

									case 3: frameStart = 6; frameEnd = 14; break;
									case 4: frameStart = 7; frameEnd = 15; break;

									default: frameStart = -1; frameEnd = -1; break;
								}

								GameCanvas.zoneFrameStart[zone+1] = (byte) frameStart;
								GameCanvas.zoneFrameEnd[zone+1] = (byte) frameEnd;

								for (int i2 = 0; i2 < zoneW; i2++) {
									for (int l2 = 0; l2 < zoneH; l2++) {

										int u = zoneX + i2;
										int v = zoneY + l2;
										int k2 = u + v * 8;

										// Only the border cells without the corners form the ring
										if ((i2 == 0 || l2 == 0 || i2 == zoneW-1 || l2 == zoneH-1)
												&& ((i2 != 0) || (l2 != 0)) && ((i2 != 0) || (l2 != zoneH-1))
												&& ((i2 != zoneW-1) || (l2 != 0))
												&& ((i2 != zoneW-1) || (l2 != zoneH-1))) {

											int offset_x = u;
											int offset_y = v;

											int offset_m = u;
											int offset_n = v;

											GameCanvas.cellZone[k2] = (byte) (zone+1);

											if (i2 == 0) {
												offset_y = v-1;
												offset_n = v+1;
											} else if (i2 == zoneW-1) {
												offset_y = v+1;
												offset_n = v-1;
											}

											if (l2 == 0) {
												offset_x = u+1;
												offset_m = u-1;
											} else if (l2 == zoneH-1) {
												offset_x = u-1;
												offset_m = u+1;
											}

											if ((i2 == 1) && (l2 == 0)) offset_n = zoneY+1;
											if ((i2 == 1) && (l2 == zoneH-1)) offset_y = zoneY+zoneH-2;
											if ((i2 == 0) && (l2 == 1)) offset_x = zoneX+1;
											if ((i2 == zoneW-1) && (l2 == 1)) offset_m = zoneX+zoneW-2;
											if ((i2 == zoneW-2) && (l2 == 0)) offset_y = zoneY+1;
											if ((i2 == zoneW-2) && (l2 == zoneH-1)) offset_n = zoneY+zoneH-2;
											if ((i2 == 0) && (l2 == zoneH-2)) offset_m = zoneX+1;
											if ((i2 == zoneW-1) && (l2 == zoneH-2)) offset_x = zoneX+zoneW-2;

											offset_x += offset_y*8;
											offset_m += offset_n*8;

											GameCanvas.cellZoneNext[k2] = (byte) (offset_x);
											GameCanvas.cellZonePrev[k2] = (byte) (offset_m);
										}
									}
								}
								break;
							}

							default:
								break;
						}

					}
					break;
				}
			}

		}

		if (cranes) {
			// For cranes, the last two bytes hold the spare tile limit and its chance.
			GameCanvas.maxSpareTiles = buf[buf.length-1];
			GameCanvas.spareChance = buf[buf.length-2];
		}

		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {

				int pos = x + (y * 8);

				GameCanvas.cellX[pos] = GameCanvas.columnX[x];
				GameCanvas.cellY[pos] = GameCanvas.rowY[y];

				GameCanvas.cellTargetX[pos] = GameCanvas.columnX[x];
				GameCanvas.cellTargetY[pos] = GameCanvas.rowY[y];

			}
		}

		GameCanvas.activeTileCount = 0;

		for (int a = 0; a < 64; a++) {
			GameCanvas.cellOverlay[a] = GameCanvas.tiles[a];
			GameCanvas.cellDirty[a] = 2;
			GameCanvas.cellDropDelay[a] = 0;

			if (((GameCanvas.tiles[a] != 25) && (GameCanvas.tiles[a] != 28))) GameCanvas.activeTileCount++;

		}

		if (!((GameCanvas.gameMode == 2) && (GameCanvas.state == 17))) {
			GameCanvas.progressPercent = 0;
		}

		GameCanvas.pushScanDone = false;
		GameCanvas.pushableCount = 0;
	}

	/**
	 * True when the cell holds a plain colour other than the locked tile's own colour, which is
	 * target without bit 128.
	 */
	private static boolean isMatchingTile(int target, int px) {
		if ((GameCanvas.tiles[px] >= 0) && (GameCanvas.tiles[px] < 6) &&
				(GameCanvas.tiles[px] != (target - 0x80)))
			return true;
		return false;
	}

	/**
	 * Sets the slide-in and slide-out modes. 0 grows from width 4, 1 and 2 slide in from the left
	 * and right, 3 and 4 from above and below, and 5 shows it at once.
	 */
	public static void setViewMode(int mode, int sequence) {
		GameCanvas.dialogEnterMode = mode;
		GameCanvas.dialogExitMode = sequence;
		GameCanvas.dialogOffsetX = 0;
		switch (GameCanvas.dialogEnterMode) {
		case 0:
			GameCanvas.dialogWidth = 4;
			GameCanvas.dialogOffsetX = 0;
			GameCanvas.dialogY = GameCanvas.dialogTargetY;
			break;
		case 1:
			GameCanvas.dialogWidth = GameCanvas.dialogHeight;
			GameCanvas.dialogOffsetX = -128;
			GameCanvas.dialogY = GameCanvas.dialogTargetY;
			break;
		case 2:
			GameCanvas.dialogWidth = GameCanvas.dialogHeight;
			GameCanvas.dialogOffsetX = 128;
			break;
		case 3:
			GameCanvas.dialogWidth = GameCanvas.dialogHeight;
			GameCanvas.dialogY = -80;
			break;
		case 4:
			GameCanvas.dialogWidth = GameCanvas.dialogHeight;
			GameCanvas.dialogY = 240;
			break;
		case 5:
			GameCanvas.dialogWidth = GameCanvas.dialogHeight;
			GameCanvas.dialogY = GameCanvas.dialogTargetY;
			break;
		default:
			break;
		}
	}

	public static final void advanceClock() {
		GameCanvas.pendingPoints += 5 * GameCanvas.pointUnit;
	}

	private static void loadSavedLevel() {

		int id = GameCanvas.levelIndex;

		Screens.openPack("/d9", true);
		byte[] a = Screens.readEntry(id, false);
		Screens.closePack();

		GameCanvas.boardWidth = a[0];
		GameCanvas.boardHeight = a[1];

		BoardLogic.setCursor(GameCanvas.boardWidth / 2, GameCanvas.boardHeight / 2);

		loadBoardFromBytes(a);

		addBonusItems();

		for (int index = 0; index < 64; index++) {
			recordBonus(GameCanvas.tiles[index]);
		}

	}

	/**
	 * Runs the dialog through three phases: slide in (1), display (2) and slide out (3). break a
	 * ends the tick and keeps the current phase.
	 */
	public static void updateAnimation() {

		GameCanvas.dialogTicks++;

		a: switch (GameCanvas.dialogPhase) {

		case 1: // Slide in

			if (GameCanvas.dialogTicks == 1) {
				computeLabelOffsets();
				loadMessageGlyphs();
			}

			switch (GameCanvas.dialogEnterMode) {
			case 0:
				GameCanvas.dialogWidth *= 2;
				if ((GameCanvas.dialogWidth >= GameCanvas.dialogHeight)) {
					GameCanvas.dialogWidth = GameCanvas.dialogHeight;
				} else {
					break a;
				}
				break;

			case 1:
				GameCanvas.dialogOffsetX += 16;
				if ((GameCanvas.dialogOffsetX >= 0)) {
					GameCanvas.dialogOffsetX = 0;
				} else {
					break a;
				}
				break;
			case 2:
				GameCanvas.dialogOffsetX -= 16;
				if ((GameCanvas.dialogOffsetX <= 0)) {
					GameCanvas.dialogOffsetX = 0;
				} else {
					break a;
				}
				break;
			case 3:
				GameCanvas.dialogY += 16;
				if ((GameCanvas.dialogY >= GameCanvas.dialogTargetY)) {
					GameCanvas.dialogY = GameCanvas.dialogTargetY;
				} else {
					break a;
				}
				break;
			case 4:
				GameCanvas.dialogY -= 16;
				if ((GameCanvas.dialogY <= GameCanvas.dialogTargetY)) {
					GameCanvas.dialogY = GameCanvas.dialogTargetY;
				} else {
					break a;
				}
				break;
			case 5:
				break;
			default:
				break a;
			}

			GameCanvas.dialogTicks = 0;
			GameCanvas.dialogPhase = 2;

			break;

		case 2: // Display
			switch (GameCanvas.dialogType) {
			case 1:
				if (((GameCanvas.keysPressed & (16384 | 32)) != 0)) {

					Screens.playEffect(2);
					GameCanvas.dialogTicks = 0;
					GameCanvas.dialogPhase = 3;

				}

				if (GameCanvas.showHeader == 1 && (GameCanvas.keysPressed & 32768) != 0) {
					GameCanvas.dialogTicks = 0;
					GameCanvas.dialogPhase = 3;
					ScreenRenderer.openInfo();
				}

				break;

			case 2:

				// Next page
				if (((GameCanvas.keysPressed & (16384 | 32)) != 0)) {
					Screens.playEffect(2);

					GameCanvas.dialogPage++;
					GameCanvas.dialogPageShown = GameCanvas.dialogPage;

					if (((GameCanvas.dialogIcon & 8192) == 8192)) {
						GameCanvas.dialogPageDirty = true;
					}

					GameCanvas.dialogLines = null;

					// After the last page the page index stays on that page while the dialog
					// slides out.
					if (GameCanvas.dialogPage == (GameCanvas.dialogPages.length)) {
						GameCanvas.dialogPage--;

						GameCanvas.dialogTicks = 0;
						GameCanvas.dialogPhase = 3;
					}
				}

				break;

			case 3:

				GameCanvas.dialogTimer--;

				if ((GameCanvas.dialogTimer > 0) && (((GameCanvas.keysPressed & (16384 | 32)) == 0)))
					break;

				GameCanvas.dialogTicks = 0;
				GameCanvas.dialogPhase = 3;

				if (GameCanvas.dialogSaveOnClose) persistGame(true);

				break;
			case 4:

				GameCanvas.dialogTimer--;

				if ((GameCanvas.dialogTimer > 0) && (((GameCanvas.keysPressed & (16384 | 32)) == 0))) break;

				GameCanvas.dialogTimer = GameCanvas.dialogTimerReset;

				GameCanvas.dialogPage++;

				GameCanvas.dialogLines = null;

				if ((GameCanvas.dialogPage == (GameCanvas.dialogPages.length))) {
					GameCanvas.dialogPage--;

					GameCanvas.dialogTicks = 0;
					GameCanvas.dialogPhase = 3;
				}

				break;

			default:
				break;
			}

			break;
		case 3: // Slide out

			// A dialog that returns to the menu saves once and clears the flag, so it runs only
			// one time.
			if (GameCanvas.returnAfterDialog) {
				GameCanvas.inGame = false;

				GameCanvas.scoreLocked = true;
				ScreenRenderer.switchState(4);
				returnToMenu();

				persistGame(true);

				GameCanvas.returnAfterDialog = false;

			}

			GameCanvas.tipShowing = false;

			GameCanvas.dialogPageShown = 0;

			switch (GameCanvas.dialogExitMode) {
			case 0:
				GameCanvas.dialogWidth /= 2;
				if ((GameCanvas.dialogWidth < 4)) {
					break;
				}
				break a;
			case 1:
				GameCanvas.dialogOffsetX += 16;
				if ((GameCanvas.dialogOffsetX >= 128)) {
					break;
				}
				break a;
			case 2:
				GameCanvas.dialogOffsetX -= 16;
				if ((GameCanvas.dialogOffsetX <= -128)) {
					break;
				}
				break a;
			case 3:
				GameCanvas.dialogY += 16;
				if ((GameCanvas.dialogY >= 240)) {
					break;
				}
				break a;
			case 4:
				GameCanvas.dialogY -= 16;
				if ((GameCanvas.dialogY <= -80)) {
					break;
				}
				break a;
			case 5:
				break;
			default:
				break a;
			}

			resetSelection();

			break;

		default:
			break;

		}

		if (((GameCanvas.keysPressed & (65536)) != 0) && ((ScreenRenderer.getScreenId() == 4))) {
			BoardLogic.isAnimating();
			resetSelection();
			GameCanvas.quitRequested = true;
		}

	}
}
