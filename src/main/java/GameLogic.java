/*
 * Runs the game's board logic, level flow, dialogs and saving as static methods over shared state
 * in GameCanvas. The board is a 64-entry cells array for an 8x8 grid, mostly indexed x + y*8, and
 * boardWidth and boardHeight bound the part in play. Per-frame update methods count subStateTimer
 * up and move between substates with BoardLogic.setSubState. Draw methods rebuild the off-screen
 * buffer when redrawBuffer is nonzero and copy it to the screen when redrawScreen is nonzero.
 * Special tiles chain into each other by stamping per-cell clear ticks and delays, which
 * resolveMatches later counts down. persistGame writes and reads one record in a single fixed
 * field order, so the save and load halves must change together.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameLogic {

	// Counts the cells that can be pushed or swapped into a blocking position
	public static void countPossibleMoves() {
		// possibleMoves and pushFlags are rebuilt from zero on every call. In pushFlags, bit 2
		// means the cell can swap with its right neighbour, 1 with its left, 8 with the cell below
		// and 4 with the cell above.
		GameCanvas.possibleMoves = 0;
		for (int i = 0; i < 64; i++)
			GameCanvas.pushFlags[i] = 0;

		// index starts at -1 and is incremented at the top of the inner loop, so it equals x + y*8
		// for the rest of the body.
		int index = -1;

		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				index++;

				// A cell with bit 128 set adds one move for each orthogonal neighbour that
				// isOtherColor accepts. The edge tests use boardWidth and boardHeight, while the
				// loops still visit all 8x8 cells.
				if ((GameCanvas.cells[index] & 128) != 0) {
					if ((x > 0) && isOtherColor(GameCanvas.cells[index], index - 1)) GameCanvas.possibleMoves++;
					if ((x < GameCanvas.boardWidth - 1) && isOtherColor(GameCanvas.cells[index], index + 1)) GameCanvas.possibleMoves++;
					if ((y > 0) && isOtherColor(GameCanvas.cells[index], index - 8)) GameCanvas.possibleMoves++;
					if ((y < GameCanvas.boardHeight - 1) && isOtherColor(GameCanvas.cells[index], index + 8)) GameCanvas.possibleMoves++;
				}

				// A cell holding exactly 65536 counts as one move by itself.
				if (GameCanvas.cells[index] == 65536) GameCanvas.possibleMoves++;

				// The last column has no right neighbour, so the horizontal swap test is skipped
				// there.
				if (x == 7) continue;

				if (! BoardLogic.isSwappable(GameCanvas.cells[index])) continue;
				if (! BoardLogic.isSwappable(GameCanvas.cells[index+1])) continue;

				// Try the swap, test it and swap back
				int swap = GameCanvas.cells[index];
				GameCanvas.cells[index] = GameCanvas.cells[index+1];
				GameCanvas.cells[index+1] = swap;

				// Both cells are tested after the swap because either one can complete a line.
				// Each valid pair adds 2 to possibleMoves, one for each cell that can move.
				if (BoardLogic.hasMatchAt(x,y) || BoardLogic.hasMatchAt(x+1,y)) {
					GameCanvas.pushFlags[index  ] |= 2;
					GameCanvas.pushFlags[index+1] |= 1;
					GameCanvas.possibleMoves += 2;
				}

				// The swap is undone before the next pair is tried, because the next iteration
				// reuses cell index+1 and callers expect the board to come back unchanged.
				GameCanvas.cells[index+1] = GameCanvas.cells[index];
				GameCanvas.cells[index] = swap;

			}
		}

		index = -1;

		// Vertical pairs: y stops at 6 so that index+8 stays inside the 64 cells, and index again
		// follows x + y*8 order.
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 8; x++) {
				index++;

				if (! BoardLogic.isSwappable(GameCanvas.cells[index])) continue;
				if (! BoardLogic.isSwappable(GameCanvas.cells[index+8])) continue;

				int swap = GameCanvas.cells[index];
				GameCanvas.cells[index] = GameCanvas.cells[index+8];
				GameCanvas.cells[index+8] = swap;

				if (BoardLogic.hasMatchAt(x,y) || BoardLogic.hasMatchAt(x,y+1)) {
					GameCanvas.pushFlags[index  ] |= 8;
					GameCanvas.pushFlags[index+8] |= 4;
					GameCanvas.possibleMoves += 2;
				}

				GameCanvas.cells[index+8] = GameCanvas.cells[index];
				GameCanvas.cells[index] = swap;

			}
		}

		// boardSettled is set even when possibleMoves ends at 0. generateBoard checks
		// possibleMoves itself and regenerates the board.
		GameCanvas.boardSettled = true;

	}

	/**
	 * Returns tile 28 while fewer than spareTileLimit of them are on the board, otherwise -1.
	 */
	private static int findSpareTile() {

		int maxcount = GameCanvas.spareTileLimit;
		int count = 0;
		for (int i = 0; i < 64; i++) {
			if ((GameCanvas.cells[i] & 0xFF) == 28) {
				count++;
			}
		}

		// resetLevelStats sets spareTileLimit to 0, so with no limit loaded count 0 < 0 fails and
		// -1 comes back, which means no tile 28 is ever placed.
		if (count < maxcount)
			return 28;

		return -1;
	}

	/**
	 * Paints effects in array order. While a cell is selected, nothing is dragged and no dialog is
	 * open, the target cursor is drawn between the effects with priority up to 50 and the rest.
	 * The split is correct only if effects stays in ascending priority order.
	 */
	public static void paintSprites(Graphics g) {

		if (GameCanvas.cellSelected && (! GameCanvas.dragging) && (! isDialogOpen())) {

			int i = 0;

			while (i < GameCanvas.effectCount && GameCanvas.effects[i].priority <= 50) {
				GameCanvas.effects[i].paint(g);
				i++;
			}

			BoardLogic.drawTargetCursor(g);

			while (i < GameCanvas.effectCount) {
				GameCanvas.effects[i].paint(g);
				i++;
			}

		} else {
			for (int i = 0; i < GameCanvas.effectCount; i++) {
				// During substates 37 to 41 only effects in state 3 are painted, the same filter
				// removeDeadSprites uses for updates.
				if (GameCanvas.gameSubState >= 37 && GameCanvas.gameSubState <= 41 && GameCanvas.effects[i].state != 3) continue;
				GameCanvas.effects[i].paint(g);
			}
		}
	}

	/**
	 * Does nothing until a key in the mask 16384 | 32 is pressed, then routes by mode. Every
	 * branch that is taken resets subStateTimer to 0 and flags both redraws.
	 */
	public static void updateLevelEndBanner() {
		if ((GameCanvas.keysDown & (16384 | 32)) != 0) {

			GameCanvas.subStateTimer++;

			GameCanvas.redrawScreen = -1;
			GameCanvas.redrawBuffer = -1;

			if (GameCanvas.careerMode) {

				GameCanvas.redrawScreen = -1;
				GameCanvas.redrawBuffer = -1;
				GameCanvas.subStateTimer = 0;

				GameLogic.openResults();
			}
			else {

				GameCanvas.redrawScreen = -1;
				GameCanvas.redrawBuffer = -1;
				GameCanvas.subStateTimer = 0;

				// Routing outside career mode: types 0-3 and 6 go to results, and type 5 goes to
				// substate 36. Types 4 and 8 are routed only when challengeLevel is set, and any
				// other case leaves the banner on screen.
				if (GameCanvas.gameType >= 0 && GameCanvas.gameType < 4 || GameCanvas.gameType == 6) {
					GameLogic.openResults();

				} else if (GameCanvas.gameType == 5) {
					BoardLogic.setSubState(36);

				} else if ((GameCanvas.gameType == 8 || GameCanvas.gameType == 4) && GameCanvas.challengeLevel) {

					// The per-level records keep the larger value; with <= an equal value just
					// rewrites the same number. All three are updated before persistGame(true) so
					// the save includes them.
					if (GameCanvas.levelBestScores[GameCanvas.level] <= GameCanvas.totalScore) GameCanvas.levelBestScores[GameCanvas.level] = GameCanvas.totalScore;
					if (GameCanvas.levelBestLinesAtOnce[GameCanvas.level] <= GameCanvas.levelMostLinesAtOnce) GameCanvas.levelBestLinesAtOnce[GameCanvas.level] = GameCanvas.levelMostLinesAtOnce;
					if (GameCanvas.levelMoveCounts[GameCanvas.level] <= GameCanvas.statsMoves) GameCanvas.levelMoveCounts[GameCanvas.level] = GameCanvas.statsMoves;
					GameLogic.persistGame(true);

					GameCanvas.rewardClaimed = false;

					// rewardClaimed is true only when a following level exists and its status
					// is still 0.
					if (GameCanvas.level < (GameCanvas.levelCleared.length-1)) {
						if (GameCanvas.levelCleared[GameCanvas.level+1] == 0)
							GameCanvas.rewardClaimed = true;
					}

					// The screen stack is cleared before the results screen opens.
					ScreenRenderer.clearStack();
					GameLogic.openResults();
				}

			}

		}
	}

	private static void setDialogButton(String text) {
		GameCanvas.dialogButton = text;
	}

	/**
	 * Resets every dialog field to its opening state, so nothing from the previous dialog carries
	 * over. A dialogId other than -1 makes isDialogOpen true.
	 */
	private static void resetDialog(int type) {

		GameCanvas.dialogNeedsPaint = true;
		GameCanvas.swapValid = false;
		GameCanvas.dialogPhase = 1;
		GameCanvas.dialogId = type;
		GameCanvas.dialogPhaseTimer = 0;

		GameCanvas.infoVisible = false;
		GameCanvas.dialogFullHeight = 0;
		// dialogY 75 becomes the rest position. dialogFullHeight is still 0 here, so callers run
		// measureDialog and then setDialogSlideModes again before the dialog is shown, as
		// showNextTip does.
		GameCanvas.dialogY = 75;
		GameCanvas.dialogRestY = GameCanvas.dialogY;
		GameLogic.setDialogSlideModes(5, 5);

		GameCanvas.dialogText = "";
		GameCanvas.dialogTitle = "";
		// The button defaults to string 394. dialogWrap is left null so that wrapDialogText
		// rebuilds it on the first measure or update.
		GameCanvas.dialogButton = Screens.getString(394);

		GameCanvas.dialogIcon = -1;
		GameCanvas.infoX = -1;
		GameCanvas.dialogTextAnchor = Graphics.VCENTER | Graphics.HCENTER;
		GameCanvas.dialogTimer = 0;

		GameCanvas.dialogWrap = null;

		Screens.resetInputState(0);

	}

	/**
	 * Clears per-level rules, then rebuilds the level. Memory mode (substate 35) rebuilds only the
	 * pair board and shows the intro; every other substate runs the full startLevelSetup.
	 */
	public static void restartLevel() {

		GameLogic.resetLevelStats();

		switch (GameCanvas.gameSubState) {
			default:
				GameLogic.startLevelSetup();
				break;
			case 35:
				GameLogic.setupMemoryLevel();
				// setupMemoryLevel has just set substate 35, so previousSubState becomes 35, and
				// updateLevelIntro returns there once the intro is dismissed.
				GameCanvas.previousSubState = GameCanvas.gameSubState;
				BoardLogic.setSubState(19);
				break;
		}

	}

	/**
	 * Career mode stops sound and starts the next level through ScreenRenderer. Other modes go
	 * through loadAndStartLevel, which switches to state 21.
	 */
	public static void goToNextLevel() {

		if (GameCanvas.careerMode) {
			Screens.stopSound();
			ScreenRenderer.startLevel();

		} else {
			GameLogic.loadAndStartLevel();
		}

	}

	/**
	 * Used by the level-end sweep. A cell holding 26 is turned into 0 only when its backup is
	 * between 0 and 4; otherwise it is left alone. Any cell whose low byte is below 6 spawns a
	 * burst sprite, and the cell then becomes 25. Example: a cell of 26 with backup 3 becomes 0,
	 * gets sprite 32 and is then set to 25.
	 */
	private static void clearTileWithSprite(int cell) {

		if (GameCanvas.cells[cell] == 26) {
			if ((GameCanvas.cellBackup[cell] < 0) || (GameCanvas.cellBackup[cell] >= 5))
				return;
			GameCanvas.cells[cell] = 0;
		}

		int type;
		if ((type = GameCanvas.cells[cell] & 0xFF) < 6) {
			// Adding 16 / 2 puts the sprite at the centre of the 16-pixel cell.
			int x = GameCanvas.boardX + GameCanvas.cellOffsetX[cell] + 16 / 2;
			int y = GameCanvas.boardY + GameCanvas.cellOffsetY[cell] + 16 / 2;
			addSprite(new Sprite(1, new int[] { 0 }, GameCanvas.sprites[32 + type], x, y, null));
		}

		GameCanvas.cells[cell] = 25;
	}

	/**
	 * dialogId is -1 exactly when no dialog is shown; resetDialog sets it and closeDialog clears
	 * it.
	 */
	public static boolean isDialogOpen() {
		if (GameCanvas.dialogId != -1) return true;
		return false;
	}

	private static void tickTimers() {

		// Each timer counts down while it is 0 or more, and the clamp holds -1 as the idle value.
		// spreadWave tests colorWaveTimer == -1 to decide whether a wave is new. Example: 0
		// becomes -1 and then stays -1.
		if (GameCanvas.colorWaveTimer >= 0) {
			GameCanvas.colorWaveTimer--;
			if (GameCanvas.colorWaveTimer < 0) GameCanvas.colorWaveTimer = -1;
		}

		if (GameCanvas.colorWaveEndTimer >= 0) {
			GameCanvas.colorWaveEndTimer--;
			if (GameCanvas.colorWaveEndTimer < 0) GameCanvas.colorWaveEndTimer = -1;
		}

	}

	/**
	 * Writes the low byte first and returns the next free position, so calls chain through pos.
	 * Example: 0x01020304 is stored as 04 03 02 01, and readIntLE reads it back.
	 */
	private static int writeIntLE(byte[] target, int pos, int value) {
		target[pos++] = (byte) (value & 255);
		target[pos++] = (byte) ((value >>> 8) & 255);
		target[pos++] = (byte) ((value >>> 16) & 255);
		target[pos++] = (byte) ((value >>> 24) & 255);
		return pos;
	}

	/**
	 * Drops every sprite and its counters. trackedEffectCount is zeroed directly because the
	 * tracked flags are lost with the sprites.
	 */
	public static void clearSprites() {
		for (int i = 0; i < GameCanvas.effectCount; i++) {
			GameCanvas.effects[i] = null;
		}
		GameCanvas.trackedEffectCount = 0;
		GameCanvas.particleCount = 0;
		GameCanvas.effectCount = 0;
	}

	/**
	 * Zeroes the four per-color tables and statsTime, then recounts gemCounts from the low byte of
	 * each cell. Cells with extra high bits still count under their low byte. Example: 0x1003
	 * counts as color 3.
	 */
	public static void resetTileCounts() {

		for (int i = 0; i < 6; i++) {
			GameCanvas.gemCounts[i] = 0;
			GameCanvas.gemGoals[i] = 0;
			GameCanvas.gemCollected[i] = 0;
			GameCanvas.gemBonus[i] = 0;
		}

		for (int i = 0; i < 64; i++) {
			if ((GameCanvas.cells[i] & 0xFF) < 6) {
				GameCanvas.gemCounts[GameCanvas.cells[i] & 0xFF]++;
			}
		}
		GameCanvas.statsTime = 0;

	}

	/**
	 * Builds the memory board. All 64 cells start hidden as 25, the real colors go into matchMask
	 * in pairs, and the pairs are shuffled. The level is the first of the 15 mode5 levels not yet
	 * completed.
	 */
	private static void setupMemoryLevel() {

		GameCanvas.redrawBuffer = -1;

		Screens.resetInputState(0);
		GameCanvas.subStateTimer = 0;
		BoardLogic.setSubState(35);

		GameCanvas.firstPick = -1;
		GameCanvas.secondPick = -1;
		GameCanvas.rewardCount = 0;
		GameCanvas.timeLeft = 60 * 4;

		GameLogic.clearSprites();

		GameCanvas.mode5Level = -1;
		// If the last level was completed its flag is cleared, then the scan stops at the first
		// flag other than 1 or at 14. Example: flags 1, 1, 0, ... select level 2; with levels 0 to
		// 13 all done, level 14 is replayed.
		if (GameCanvas.mode5Completed[14] == 1) GameCanvas.mode5Completed[14] = 0;
		while ((++GameCanvas.mode5Level < 14) && (GameCanvas.mode5Completed[GameCanvas.mode5Level] == 1));

		GameCanvas.levelNumber = GameCanvas.mode5Level;

		// Every size here has an even cell count (16, 20, 24, 24, 36, 42, 42), so the pairs fill
		// the active area exactly.
		switch (GameCanvas.mode5Level) {
			default:
				break;

			case 0:
			case 1:
				GameCanvas.boardWidth = 4;
				GameCanvas.boardHeight = 4;
				GameCanvas.gemTypes = 3;
				break;
			case 2:
			case 3:
				GameCanvas.boardWidth = 5;
				GameCanvas.boardHeight = 4;
				GameCanvas.gemTypes = 3;
				break;
			case 4:
			case 5:
				GameCanvas.boardWidth = 4;
				GameCanvas.boardHeight = 5;
				GameCanvas.gemTypes = 3;
				break;
			case 6:
			case 7:
				GameCanvas.boardWidth = 4;
				GameCanvas.boardHeight = 6;
				GameCanvas.gemTypes = 3;
				break;
			case 8:
			case 9:
				GameCanvas.boardWidth = 6;
				GameCanvas.boardHeight = 4;
				GameCanvas.gemTypes = 4;
				break;
			case 10:
			case 11:
				GameCanvas.boardWidth = 6;
				GameCanvas.boardHeight = 6;
				GameCanvas.gemTypes = 4;
				break;
			case 12:
			case 13:
				GameCanvas.boardWidth = 7;
				GameCanvas.boardHeight = 6;
				GameCanvas.gemTypes = 4;
				break;
			case 14:
				GameCanvas.boardWidth = 6;
				GameCanvas.boardHeight = 7;
				GameCanvas.gemTypes = 5;
		}

		GameCanvas.backgroundSprite = null;
		BoardLogic.setCursor(0, 0);

		GameCanvas.gameTimer = 0;
		GameCanvas.levelComplete = false;
		GameCanvas.turnsTaken = 0;

		// hiddenCellCount is the number of face-down cells. updateMemoryGame subtracts 2 for each
		// pair found and ends the level at 0.
		GameCanvas.hiddenCellCount = GameCanvas.boardWidth * GameCanvas.boardHeight;
		GameCanvas.timeWarning = 0;

		for (int i = 0; i < 64; i++) {

			GameCanvas.cells[i] = 25;
			GameCanvas.matchMask[i] = 0;

			// Memory mode places cells on a plain 16-pixel grid instead of the columnOffsets and
			// rowOffsets tables.
			GameCanvas.cellOffsetX[i] = (i % 8) * 16;
			GameCanvas.cellOffsetY[i] = (i / 8) * 16;
			GameCanvas.cellTargetX[i] = GameCanvas.cellOffsetX[i];
			GameCanvas.cellTargetY[i] = GameCanvas.cellOffsetY[i];
		}

		// Lay out the pairs
		for (int j = 0; j < GameCanvas.hiddenCellCount; j += 2) {
			// j steps by 2, and pair j/2 takes gemColors[(j/2) % gemTypes]. Its two cells are j
			// and j+1 in row-major order over the active width. Example: width 5, j = 4 puts the
			// pair at (4,0) and (0,1).
			int color = GameCanvas.gemColors[(j / 2) % GameCanvas.gemTypes];
			int x = (j % GameCanvas.boardWidth);
			int y = (j / GameCanvas.boardWidth);
			GameCanvas.matchMask[x + y * 8] = color;

			x = ((j+1) % GameCanvas.boardWidth);
			y = ((j+1) / GameCanvas.boardWidth);
			GameCanvas.matchMask[x + y * 8] = color;
		}

		// Shuffle the pairs
		for (int j = (GameCanvas.hiddenCellCount*2); j > 0; j--) {

			// There are hiddenCellCount*2 random swaps inside the active area. Only values are
			// exchanged, so each color keeps an even count.
			int a = nextRandom(GameCanvas.boardWidth) + nextRandom(GameCanvas.boardHeight) * 8;
			int b = nextRandom(GameCanvas.boardWidth) + nextRandom(GameCanvas.boardHeight) * 8;

			int swap = GameCanvas.matchMask[a];
			GameCanvas.matchMask[a] = GameCanvas.matchMask[b];
			GameCanvas.matchMask[b] = swap;

		}

		// A cellRedraw value of 2 forces every cell to repaint on the next draw.
		for (int i = 0; i < 64; i++) GameCanvas.cellRedraw[i] = 2;
	}

	/**
	 * Saves or loads one record in the store named recordStoreName. Saving packs the fields into a
	 * buffer of saveSize bytes: mostly little-endian ints through writeIntLE, single bytes for
	 * flags and arrays, and big-endian ints for the score tables. Loading first runs
	 * resetProgress, so the defaults stay when no record exists, then reads the same fields in the
	 * same order. Any exception is printed and the store is still closed.
	 */
	public static void persistGame(boolean save) {

		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(GameCanvas.recordStoreName, true);

			// Only the first record the enumeration returns is read or overwritten.
			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			if (save) {
				if (GameCanvas.challengeLevel) {
					// Pack mode keeps its progress and chapter in the high 16 bits and normal
					// play in the low 16 bits, so both survive in one int each.
					GameCanvas.packedProgressPoints &= 65535;
					// Example: a packed value of 0x00000005 with progressPoints 2 becomes
					// 0x00020005, and normal play's 5 is kept.
					GameCanvas.packedProgressPoints |= (GameCanvas.progressPoints << 16);
					GameCanvas.packedUnlockedChapter &= 65535;
					GameCanvas.packedUnlockedChapter |= (GameCanvas.unlockedChapter << 16);

				} else {
					// -65536 is 0xFFFF0000, which keeps the challenge half. progressPoints is ORed
					// in unmasked, so it must fit in 16 bits here.
					GameCanvas.packedProgressPoints &= -65536;
					GameCanvas.packedProgressPoints |= GameCanvas.progressPoints;
					GameCanvas.packedUnlockedChapter &= -65536;
					GameCanvas.packedUnlockedChapter |= GameCanvas.unlockedChapter;
				}

				// saveSize must cover every byte written below. An out-of-range write throws and
				// is caught below, and then nothing is saved.
				byte[] record = new byte[GameCanvas.saveSize];
				int pos = 0;

				pos = writeIntLE(record, pos, GameCanvas.playTime);
				pos = writeIntLE(record, pos, GameCanvas.totalTilesCleared);

				pos = writeIntLE(record, pos, GameCanvas.mostLinesAtOnce);
				pos = writeIntLE(record, pos, GameCanvas.mapCursor);
				pos = writeIntLE(record, pos, GameCanvas.achievementCount);

				pos = writeIntLE(record, pos, GameCanvas.highestScore);
				pos = writeIntLE(record, pos, GameCanvas.collectibleCount);

				// collectibleTimer takes one byte at offset 28; the loader reads it from that
				// offset.
				record[pos++] = (byte) GameCanvas.collectibleTimer;

				pos = writeIntLE(record, pos, GameCanvas.mapSelection);

				pos = writeIntLE(record, pos, GameCanvas.bestMemorySkill);

				for (int i = 0; i < 15; i++) {
					record[pos++] = GameCanvas.mode6Completed[i];
				}

				// First flag byte: bit 0 sound, bit 1 alert, bits 2-3 tipMode, bit 4 music, bit 5
				// effects. Example: sound on with tipMode 2 gives 1 | 8 = 9.
				byte flags = 0;

				if (GameCanvas.soundEnabled) {
					flags = 1;
				}
				if (GameCanvas.alertEnabled) {
					flags |= 2;
				}

				flags |= ((GameCanvas.tipMode & 3) << 2);

				if (GameCanvas.musicEnabled) {
					flags |= 16;
				}

				if (GameCanvas.effectsEnabled) {
					flags |= 32;
				}
				record[pos++] = flags;

				// Second flag byte: bit 0 hint, bit 1 soundPrompt.
				flags = 0;

				if (GameCanvas.hintEnabled) {
					flags = 1;
				}
				if (GameCanvas.soundPrompt) {
					flags |= 2;
				}

				record[pos++] = flags;

				pos = writeIntLE(record, pos, GameCanvas.tipsSeen);
				pos = writeIntLE(record, pos, GameCanvas.levelTipsSeen);
				// boardPhase is a byte field and is stored as it is.
				record[pos++] = GameCanvas.boardPhase;
				for (int i = 0; i < 6; i++) {
					pos = writeIntLE(record, pos, GameCanvas.tilesClearedByColor[i]);
				}

				pos = writeIntLE(record, pos, GameCanvas.lineBombsFired);
				pos = writeIntLE(record, pos, GameCanvas.areaBombsFired);
				pos = writeIntLE(record, pos, GameCanvas.rewardX);
				pos = writeIntLE(record, pos, GameCanvas.rewardY);

				pos = writeIntLE(record, pos, GameCanvas.mostTilesInMove);
				pos = writeIntLE(record, pos, GameCanvas.linesOfThree);
				pos = writeIntLE(record, pos, GameCanvas.linesOfFour);
				pos = writeIntLE(record, pos, GameCanvas.linesOfFive);

				pos = writeIntLE(record, pos, GameCanvas.careerScore);

				pos = writeIntLE(record, pos, GameCanvas.packedProgressPoints);
				pos = writeIntLE(record, pos, GameCanvas.packedUnlockedChapter);

				// Two nibbles per level
				for (int i = 0; i < 56; i++) {
					// levelCleared fills the low nibble and levelTimes the high nibble, so both
					// must stay within 0 to 15. Example: status 1 with time 3 gives 0x31.
					record[pos++] = (byte) (GameCanvas.levelCleared[i] + (GameCanvas.levelTimes[i] << 4));
				}

				for (int i = 0; i < 8; i++) {
					record[pos++] = GameCanvas.columnHeights[i];
				}

				for (int i = 0; i < 16; i++) {
					record[pos++] = GameCanvas.rowBuffer[i];
				}

				record[pos++] = (byte) GameCanvas.comboCount;
				record[pos++] = (byte) GameCanvas.earnedAwards;

				for (int i = 0; i < 15; i++) {
					record[pos++] = GameCanvas.mode0Completed[i];
				}
				for (int i = 0; i < 15; i++) {
					record[pos++] = GameCanvas.mode1Completed[i];
				}
				for (int i = 0; i < 15; i++) {
					record[pos++] = GameCanvas.mode2Completed[i];
				}
				for (int i = 0; i < 15; i++) {
					record[pos++] = GameCanvas.mode3Completed[i];
				}
				for (int i = 0; i < 15; i++) {
					record[pos++] = GameCanvas.mode4Completed[i];
				}
				for (int i = 0; i < 15; i++) {
					record[pos++] = GameCanvas.mode5Completed[i];
				}

				pos = writeIntLE(record, pos, GameCanvas.lifetimeScore);
				pos = writeIntLE(record, pos, GameCanvas.experience);

				for (int i = 0; i < 16; i++) {
					record[pos++] = GameCanvas.keyLevels[i];
				}

				// High scores are stored big-endian
				for (int i = 0; i < GameCanvas.highScores.length; i++) {
					// Example: 0x00012345 is stored as 00 01 23 45.
					record[pos++] = (byte)((GameCanvas.highScores[i] & 0xFF000000) >> 24);
					record[pos++] = (byte)((GameCanvas.highScores[i] & 0x00FF0000) >> 16);
					record[pos++] = (byte)((GameCanvas.highScores[i] & 0x0000FF00) >> 8);
					record[pos++] = (byte)(GameCanvas.highScores[i] & 0x000000FF);
				}

				// highScoreIndex is narrowed to a single byte.
				record[pos++] = (byte) GameCanvas.highScoreIndex;

				for (int i = 0; i < GameCanvas.levelBestScores.length; i++) {
					record[pos++] = (byte)((GameCanvas.levelBestScores[i] & 0xFF000000) >> 24);
					record[pos++] = (byte)((GameCanvas.levelBestScores[i] & 0x00FF0000) >> 16);
					record[pos++] = (byte)((GameCanvas.levelBestScores[i] & 0x0000FF00) >> 8);
					record[pos++] = (byte)(GameCanvas.levelBestScores[i] & 0x000000FF);
				}

				for (int i = 0; i < GameCanvas.levelBestLinesAtOnce.length; i++) {
					record[pos++] = (byte)((GameCanvas.levelBestLinesAtOnce[i] & 0xFF000000) >> 24);
					record[pos++] = (byte)((GameCanvas.levelBestLinesAtOnce[i] & 0x00FF0000) >> 16);
					record[pos++] = (byte)((GameCanvas.levelBestLinesAtOnce[i] & 0x0000FF00) >> 8);
					record[pos++] = (byte)(GameCanvas.levelBestLinesAtOnce[i] & 0x000000FF);
				}

				for (int i = 0; i < GameCanvas.levelMoveCounts.length; i++) {
					record[pos++] = (byte)((GameCanvas.levelMoveCounts[i] & 0xFF000000) >> 24);
					record[pos++] = (byte)((GameCanvas.levelMoveCounts[i] & 0x00FF0000) >> 16);
					record[pos++] = (byte)((GameCanvas.levelMoveCounts[i] & 0x0000FF00) >> 8);
					record[pos++] = (byte)(GameCanvas.levelMoveCounts[i] & 0x000000FF);
				}

				for (int i = 0; i < GameCanvas.achievementFlags.length; i++) {
					record[pos++] = GameCanvas.achievementFlags[i];
				}

				pos = writeIntLE(record, pos, GameCanvas.lightningFired);
				pos = writeIntLE(record, pos, GameCanvas.waveBombsFired);
				pos = writeIntLE(record, pos, GameCanvas.bonusesFromFour);
				pos = writeIntLE(record, pos, GameCanvas.bonusesFromFive);
				pos = writeIntLE(record, pos, GameCanvas.levelScore);
				record[pos++] = GameCanvas.menuCursor;
				// The last byte is written without advancing pos, matching the loader, which also
				// reads it last.
				record[pos] = GameCanvas.themeIndex;

				// The first existing record is overwritten in place, so repeated saves reuse one
				// record id instead of adding more.
				if (re.hasNextElement()) {
					rs.setRecord(re.nextRecordId(), record, 0, record.length);
				} else {
					rs.addRecord(record, 0, record.length);
				}

			} else {
				// resetProgress fills the defaults first, so a store with no record leaves a fresh
				// game, and firstRun marks that case.
				GameLogic.resetProgress();
				GameCanvas.firstRun = true;

				if (re.hasNextElement()) {
					GameCanvas.firstRun = false;
					byte[] record = rs.getRecord(re.nextRecordId());
					int pos = 0;

					// The first fields are read at fixed offsets; pos is advanced alongside them so
					// the loop reads below start at 37.
					GameCanvas.playTime = readIntLE(record, 0);
					pos += 4;
					GameCanvas.totalTilesCleared = readIntLE(record, 4);
					pos += 4;

					GameCanvas.mostLinesAtOnce = readIntLE(record, 8);
					pos += 4;
					GameCanvas.mapCursor = readIntLE(record, 12);
					pos += 4;
					GameCanvas.achievementCount = readIntLE(record, 16);
					pos += 4;

					GameCanvas.highestScore = readIntLE(record, 20);
					pos += 4;
					GameCanvas.collectibleCount = readIntLE(record, 24);
					pos += 4;

					// The single collectibleTimer byte advances pos by 1, at the same offset 28
					// the save wrote.
					pos += 1;
					GameCanvas.collectibleTimer = record[28];

					GameCanvas.mapSelection = readIntLE(record, 29);
					pos += 4;

					GameCanvas.bestMemorySkill = readIntLE(record, 33);
					pos += 4;

					for (int i = 0; i < 15; i++) {
						GameCanvas.mode6Completed[i] = record[pos++];
					}

					// Unpacks the same bit layout the save branch builds.
					byte flags = record[pos++];

					GameCanvas.soundEnabled = (flags & 1) != 0;
					GameCanvas.alertEnabled = (flags & 2) != 0;
					// A right shift of a byte extends its sign, but & 3 keeps only the two tipMode
					// bits.
					GameCanvas.tipMode = (flags >> 2) & 3;

					GameCanvas.musicEnabled = (flags & 16) != 0;
					GameCanvas.effectsEnabled = (flags & 32) != 0;

					flags = record[pos++];

					GameCanvas.hintEnabled = (flags & 1) != 0;
					GameCanvas.soundPrompt = (flags & 2) != 0;

					GameCanvas.tipsSeen = readIntLE(record, pos);
					pos += 4;

					GameCanvas.levelTipsSeen = readIntLE(record, pos);
					pos += 4;

					GameCanvas.boardPhase = record[pos++];

					for (int i = 0; i < 6; i++) {
						GameCanvas.tilesClearedByColor[i] = readIntLE(record, pos);
						pos += 4;
					}

					GameCanvas.lineBombsFired = readIntLE(record, pos);
					pos += 4;
					GameCanvas.areaBombsFired = readIntLE(record, pos);
					pos += 4;
					GameCanvas.rewardX = readIntLE(record, pos);
					pos += 4;
					GameCanvas.rewardY = readIntLE(record, pos);
					pos += 4;

					GameCanvas.mostTilesInMove = readIntLE(record, pos);
					pos += 4;
					GameCanvas.linesOfThree = readIntLE(record, pos);
					pos += 4;
					GameCanvas.linesOfFour = readIntLE(record, pos);
					pos += 4;
					GameCanvas.linesOfFive = readIntLE(record, pos);
					pos += 4;

					GameCanvas.careerScore = readIntLE(record, pos);
					pos += 4;

					GameCanvas.packedProgressPoints = readIntLE(record, pos);
					pos += 4;
					GameCanvas.packedUnlockedChapter = readIntLE(record, pos);
					pos += 4;

					// Splits each level byte back into the status in the low nibble and the time
					// in the high nibble.
					for (int i = 0; i < 56; i++) {

						byte value = record[pos];

						GameCanvas.levelCleared[i] = (byte) (value & 0x0F);
						GameCanvas.levelTimes[i] = (byte) (value >> 4);

						pos++;
					}

					for (int i = 0; i < 8; i++) {
						GameCanvas.columnHeights[i] = record[pos++];
					}

					for (int i = 0; i < 16; i++) {
						GameCanvas.rowBuffer[i] = record[pos++];
					}

					GameCanvas.comboCount = record[pos++];
					GameCanvas.earnedAwards = record[pos++];
					GameCanvas.firstRun = false;

					for (int i = 0; i < 15; i++) {
						GameCanvas.mode0Completed[i] = record[pos++];
					}

					for (int i = 0; i < 15; i++) {
						GameCanvas.mode1Completed[i] = record[pos++];
					}

					for (int i = 0; i < 15; i++) {
						GameCanvas.mode2Completed[i] = record[pos++];
					}

					for (int i = 0; i < 15; i++) {
						GameCanvas.mode3Completed[i] = record[pos++];
					}

					for (int i = 0; i < 15; i++) {
						GameCanvas.mode4Completed[i] = record[pos++];
					}

					for (int i = 0; i < 15; i++) {
						GameCanvas.mode5Completed[i] = record[pos++];
					}

					GameCanvas.lifetimeScore = readIntLE(record, pos);
					pos += 4;

					GameCanvas.experience = readIntLE(record, pos);
					pos += 4;

					for (int i = 0; i < 16; i++) {
						GameCanvas.keyLevels[i] = record[pos++];
					}

					// Rebuilds big-endian ints. The & 255 on each byte removes sign extension
					// before merging. Example: bytes 00 01 23 45 give 0x00012345.
					int nextByte = 0;

					for (int i = 0; i < GameCanvas.highScores.length; i++) {
						GameCanvas.highScores[i] = record[pos++];
						GameCanvas.highScores[i] &= 255;
						GameCanvas.highScores[i] = GameCanvas.highScores[i] << 8;

						nextByte = record[pos++];
						nextByte &= 255;
						GameCanvas.highScores[i] |= nextByte;
						GameCanvas.highScores[i] = GameCanvas.highScores[i] << 8;

						nextByte = record[pos++];
						nextByte &= 255;
						GameCanvas.highScores[i] |= nextByte;
						GameCanvas.highScores[i] = GameCanvas.highScores[i] << 8;

						nextByte = record[pos++];
						nextByte &= 255;
						GameCanvas.highScores[i] |= nextByte;
					}

					GameCanvas.highScoreIndex = record[pos++];

					// Only the 16-bit half that matches the current challengeLevel is unpacked, so
					// the same save gives different progressPoints and unlockedChapter in pack
					// play and normal play.
					if (GameCanvas.challengeLevel) {
						GameCanvas.progressPoints = GameCanvas.packedProgressPoints >> 16;
						GameCanvas.unlockedChapter = GameCanvas.packedUnlockedChapter >> 16;
					} else {
						GameCanvas.progressPoints = GameCanvas.packedProgressPoints & 65535;
						GameCanvas.unlockedChapter = GameCanvas.packedUnlockedChapter & 65535;
					}

					nextByte = 0;
					for (int i = 0; i < GameCanvas.levelBestScores.length; i++) {
						GameCanvas.levelBestScores[i] = record[pos++];
						GameCanvas.levelBestScores[i] &= 255;
						GameCanvas.levelBestScores[i] = GameCanvas.levelBestScores[i] << 8;

						nextByte = record[pos++];
						nextByte &= 255;
						GameCanvas.levelBestScores[i] |= nextByte;
						GameCanvas.levelBestScores[i] = GameCanvas.levelBestScores[i] << 8;

						nextByte = record[pos++];
						nextByte &= 255;
						GameCanvas.levelBestScores[i] |= nextByte;
						GameCanvas.levelBestScores[i] = GameCanvas.levelBestScores[i] << 8;

						nextByte = record[pos++];
						nextByte &= 255;
						GameCanvas.levelBestScores[i] |= nextByte;
					}

					nextByte = 0;
					for (int i = 0; i < GameCanvas.levelBestLinesAtOnce.length; i++) {
						GameCanvas.levelBestLinesAtOnce[i] = record[pos++];
						GameCanvas.levelBestLinesAtOnce[i] &= 255;
						GameCanvas.levelBestLinesAtOnce[i] = GameCanvas.levelBestLinesAtOnce[i] << 8;

						nextByte = record[pos++];
						nextByte &= 255;
						GameCanvas.levelBestLinesAtOnce[i] |= nextByte;
						GameCanvas.levelBestLinesAtOnce[i] = GameCanvas.levelBestLinesAtOnce[i] << 8;

						nextByte = record[pos++];
						nextByte &= 255;
						GameCanvas.levelBestLinesAtOnce[i] |= nextByte;
						GameCanvas.levelBestLinesAtOnce[i] = GameCanvas.levelBestLinesAtOnce[i] << 8;

						nextByte = record[pos++];
						nextByte &= 255;
						GameCanvas.levelBestLinesAtOnce[i] |= nextByte;
					}

					nextByte = 0;
					for (int i = 0; i < GameCanvas.levelMoveCounts.length; i++) {
						GameCanvas.levelMoveCounts[i] = record[pos++];
						GameCanvas.levelMoveCounts[i] &= 255;
						GameCanvas.levelMoveCounts[i] = GameCanvas.levelMoveCounts[i] << 8;

						nextByte = record[pos++];
						nextByte &= 255;
						GameCanvas.levelMoveCounts[i] |= nextByte;
						GameCanvas.levelMoveCounts[i] = GameCanvas.levelMoveCounts[i] << 8;

						nextByte = record[pos++];
						nextByte &= 255;
						GameCanvas.levelMoveCounts[i] |= nextByte;
						GameCanvas.levelMoveCounts[i] = GameCanvas.levelMoveCounts[i] << 8;

						nextByte = record[pos++];
						nextByte &= 255;
						GameCanvas.levelMoveCounts[i] |= nextByte;
					}

					for (int i = 0; i < GameCanvas.achievementFlags.length; i++) {
						GameCanvas.achievementFlags[i] = record[pos++];
					}

					GameCanvas.lightningFired = readIntLE(record, pos);
					pos += 4;
					GameCanvas.waveBombsFired = readIntLE(record, pos);
					pos += 4;

					GameCanvas.bonusesFromFour = readIntLE(record, pos);
					pos += 4;

					GameCanvas.bonusesFromFive = readIntLE(record, pos);
					pos += 4;

					GameCanvas.levelScore = readIntLE(record, pos);
					pos += 4;

					GameCanvas.menuCursor = record[pos++];
					// The last byte is read at pos without advancing, which matches the save side.
					GameCanvas.themeIndex = record[pos];
				}
			}

			// The enumeration is released only on the normal path; the store close below runs in
			// every case.
			re.destroy();

		} catch (Exception exception) {
			exception.printStackTrace();
		}

		// Closing sits in its own try so the store is closed even when reading or writing failed.
		try {
			if (rs != null) rs.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		// A collection is requested after the record buffers go out of scope.
		System.gc();
	}

	/**
	 * Queues a tip once for each special-tile kind the player has not seen. tipMode 1 checks the
	 * seen-for-all-time set, any other nonzero mode checks this session's set.
	 */
	private static void queueSpecialTip(int type) {

		if (GameCanvas.tipMode == 0) return;

		int flag = 0;

		int seenFlags;
		if (GameCanvas.tipMode == 1) {
			seenFlags = GameCanvas.tipsSeen;
		} else {
			seenFlags = GameCanvas.levelTipsSeen;
		}

		// Only the first matching bit is used, in this order: 65536 gives flag 4, 16384 gives 8,
		// 3840 gives 32, 4096 gives 16, 524288 gives 64. Example: a tile 24 | 4096 queues flag 16
		// if that flag is unseen.
		if ((type & 65536) != 0) {
			if ((seenFlags & 4) == 0) {
				flag = 4;
			}

		} else if ((type & 16384) != 0) {
			if ((seenFlags & 8) == 0) {
				flag = 8;
			}

		} else if ((type & 3840) != 0) {
			if ((seenFlags & 32) == 0) {
				flag = 32;
			}

		} else if ((type & 4096) != 0) {
			if ((seenFlags & 16) == 0) {
				flag = 16;
			}

		} else if ((type & 524288) != 0) {
			if ((seenFlags & 64) == 0) {
				flag = 64;
			}
		}

		// No unseen flag means no tip. showNextTip later ORs the flag into both seen sets, which
		// stops it from being queued again.
		if (flag == 0) return;

		// Skip tips that are already queued
		for (int k = 0; k < GameCanvas.tipCount; k++) {
			if (GameCanvas.tipQueue[k] == flag) {
				return;
			}
		}

		// The queue has no bounds check; it relies on tipQueue being big enough for every
		// distinct flag.
		GameCanvas.tipQueue[GameCanvas.tipCount] = flag;
		GameCanvas.tipIcons[GameCanvas.tipCount] = type;

		GameCanvas.tipCount++;

	}

	/**
	 * Runs the end-of-level sequence on subStateTimer. Frame 1 banks the score, frames 2 onward
	 * clear the board from both ends, then the timer jumps to 203 or 214. At 215 sprites are
	 * cleared and at 216 the game enters substate 46. A frame counts only when animation has
	 * finished, or when key 65536 is not held and swapTarget is nonzero.
	 */
	public static void updateLevelEnd() {

		if (GameCanvas.xpUpdatePending) Screens.addExperience();

		// 55 is the last of the 56 level slots the save stores.
		if (GameCanvas.level == 55) {
			GameCanvas.scrollDone = true;
		}

		if ((((GameCanvas.keysHeld & 65536) == 0) && (GameCanvas.swapTarget != 0)) || ! BoardLogic.isAnimating()) {

			GameCanvas.subStateTimer++;

			if (GameCanvas.subStateTimer == 1) GameCanvas.firstPick = -1;

			if (GameCanvas.subStateTimer == 15) GameCanvas.playSound(20, 1, 1);

			// totalScore is added to careerScore once, on frame 1. Career mode also records the
			// level result and saves at once.
			if ((GameCanvas.subStateTimer == 1) && GameCanvas.levelComplete && GameCanvas.careerMode) {
				GameCanvas.careerScore += GameCanvas.totalScore;
				GameCanvas.statsShown = ScreenRenderer.recordLevelResult();

				persistGame(true);

			} else if ((GameCanvas.subStateTimer == 1) && GameCanvas.levelComplete && (! GameCanvas.careerMode)) {
				GameCanvas.careerScore += GameCanvas.totalScore;
				GameCanvas.statsShown = false;

			}

			// Type 4 with no dialog open skips the sweep and goes straight to substate 46. This
			// comes after the frame-1 banking above, so the score is still added.
			if (GameCanvas.gameType == 4 && (! isDialogOpen())) {
				GameCanvas.playSound(20, 1, 1);
				BoardLogic.setSubState(46);
				GameCanvas.subStateTimer = 0;
				return;
			}

			if (GameCanvas.subStateTimer < 2) return;

			if (GameCanvas.subStateTimer < 100) {

				// Clear the board from both ends towards the middle
				int step = GameCanvas.subStateTimer - 2;
				// step counts from 0 at timer 2, and its cell is read row by row across the active
				// width.
				int x = step % GameCanvas.boardWidth;
				int y = step / GameCanvas.boardWidth;
				int cell = x + y * 8;

				// mirrorCell is the cell reflected through the centre of the active area. Example:
				// on a 7x7 board, step 0 gives cell 0 and mirror 6 + 6*8 = 54. Clearing stops once
				// cell passes mirrorCell.
				int mirrorCell = GameCanvas.boardWidth - x - 1 + (GameCanvas.boardHeight-y-1)*8;

				if (cell <= mirrorCell) {
					clearTileWithSprite(cell);
					clearTileWithSprite(mirrorCell);
				}

				// A second cursor runs 18 steps behind and resets cellBackup to -1 for cells
				// already cleared. When its cell passes its mirror, the sweep ends. Example on
				// 8x8: at step 32, cell 32 > mirror 31, which happens at timer 52.
				if ((step = (GameCanvas.subStateTimer-2)-18) >= 0) {
					x = step % GameCanvas.boardWidth;
					y = step / GameCanvas.boardWidth;

					cell = x + y * 8;
					mirrorCell = GameCanvas.boardWidth - x - 1 + (GameCanvas.boardHeight-y-1)*8;

					if (mirrorCell < cell)
						if (GameCanvas.gameType != 8) {
							// Jumping to 203 leaves 12 frames before 215; type 8 jumps to 214, so
							// it finishes after one frame.
							GameCanvas.subStateTimer = 203;
							return;
						} else {
							GameCanvas.subStateTimer = 214;
							return;

						}
					else {

						GameCanvas.cellBackup[cell] = -1;
						GameCanvas.cellBackup[mirrorCell] = -1;

					}
				}

			} else if (GameCanvas.subStateTimer == 215) {
				if (GameCanvas.levelComplete) clearSprites();

			} else if (GameCanvas.subStateTimer == 216) {
				BoardLogic.setSubState(46);
				GameCanvas.subStateTimer = 0;

			}

			// Type 7 banks lifetimeScore and highestScore on frame 1. It records the score under a
			// day number (milliseconds / 86400000, days since the epoch) and saves.
			if ((GameCanvas.gameType == 7) && (GameCanvas.subStateTimer == 1)) {
				GameCanvas.lifetimeScore += GameCanvas.totalScore;

				if (GameCanvas.totalScore > GameCanvas.highestScore) GameCanvas.highestScore = GameCanvas.totalScore;

				Screens.recordScore((int)(System.currentTimeMillis() / 86400000L));
				persistGame(true);

			}

			// swapTarget is set to -1 on every frame that passes the gate.
			GameCanvas.swapTarget = -1;
		}
	}

	/**
	 * Area bomb. Every non-empty, non-wall cell in the 3x3 block around (x0, y0), clipped to the
	 * board, is scheduled to clear after charge ticks. Special tiles it newly reaches fire with
	 * charge + 10. A cell already stamped with a tick no larger than clearTick is not processed
	 * again, which keeps chains from revisiting it.
	 */
	public static void explodeArea(int x0, int y0, int charge) {
		if (GameCanvas.areaBombsFired < 127) GameCanvas.areaBombsFired++;
		// Negative hudFlash values step up by 2 and all others by 1.
		if (GameCanvas.hudFlash < 0) GameCanvas.hudFlash += 2;
		else GameCanvas.hudFlash++;

		// Each blast adds 5 * bonusMultiplier; with the value 10 that startLevelSetup sets, that
		// is 50 points.
		GameCanvas.clearScore += 5 * GameCanvas.bonusMultiplier;

		// Example: x0 = 0 on an 8-wide board gives minX 0 and maxX 1; x0 = 7 gives minX 6 and maxX
		// 7.
		int minX = (x0 > 0) ? x0 - 1 : 0;
		int maxX = (x0 == GameCanvas.boardWidth-1) ? x0 : x0 + 1;

		int minY = (y0 > 0) ? y0 - 1 : 0;
		int maxY = (y0 == GameCanvas.boardHeight-1) ? y0 : y0 + 1;

		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {

				int cell = x + y * 8;

				if ((GameCanvas.cells[cell] != 25) && (! BoardLogic.isWall(GameCanvas.cells[cell]))) {

					// onTileActivated runs only the first time a cell is reached (tick 0), so
					// stats are not counted twice.
					if (GameCanvas.cellClearTick[cell] == 0) onTileActivated(cell);

					// Keeps the smallest nonzero delay, so the earliest scheduled explosion wins.
					// The byte cast limits the stored value.
					if ((GameCanvas.cellClearDelay[cell] == 0) || (GameCanvas.cellClearDelay[cell] > charge)) {
						GameCanvas.cellClearDelay[cell] = (byte)charge;
					}

					if ((GameCanvas.cellClearTick[cell] == 0) || (GameCanvas.cellClearTick[cell] > GameCanvas.clearTick)) {

						GameCanvas.cellClearTick[cell] = GameCanvas.clearTick;

						advanceClearTick();
						// Any nonzero matchMask marks the cell as cleared for resolveMatches;
						// blasts use 2.
						GameCanvas.matchMask[cell] = 2;

						// Chain into the special tiles
						if ((GameCanvas.cells[cell] & 3840) != 0) {
							explodeArea(x, y, charge + 10);

						} else if ((GameCanvas.cells[cell] & 4096) != 0) {
							// A chained line bomb picks its axis at random.
							propagateExplosion(x, y, nextRandom(2) != 0, charge + 10);

						} else if ((GameCanvas.cells[cell] & 65536) != 0) {
							spreadWave(x, charge + 10, -1);

						} else if ((GameCanvas.cells[cell] & 524288) != 0) {
							GameCanvas.bonusEnding = true;

						}
					}
				}
			}
		}

	}

	/**
	 * Resets progress and presentation fields to new-game values. Where a field is set twice, the
	 * later value wins: progressPoints ends at 0 and rowBuffer[0] ends at 0.
	 */
	public static void resetState() {
		GameCanvas.rewardPending = false;
		GameCanvas.rewardShown = false;
		GameCanvas.titleStyle = 0;
		GameCanvas.unlockedChapter = 0;
		GameCanvas.titleStyle = 0;
		GameCanvas.themeIndex = 0;
		for (int i = 0; i < 6; i++) {
			GameCanvas.tilesClearedByColor[i] = 0;
		}
		GameCanvas.comboCount = 1;
		GameCanvas.progressPoints = 4;
		GameCanvas.flashTimer = 0;
		GameCanvas.rowBuffer[0] = 1;
		GameCanvas.effectsEnabled = false;
		GameCanvas.hintEnabled = true;
		GameCanvas.soundPrompt = true;
		GameCanvas.titleX = 1;
		GameCanvas.effectsVolume = 1;
		GameCanvas.earnedAwards = 0;
		GameCanvas.progressPoints = 0;
		for (int i = 0; i < 56; i++) {
			GameCanvas.levelCleared[i] = 0;
			GameCanvas.levelTimes[i] = 0;
		}
		for (int i = 0; i < 8; i++) {
			GameCanvas.columnHeights[i] = 2;
		}
		for (int i = 0; i < 16; i++) {
			GameCanvas.rowBuffer[i] = 0;
		}
	}

	/**
	 * Fills the active area with random colors from gemColors, keeping a cell as 26 wherever its
	 * backup is 26. Ready matches are then cleared and refilled repeatedly until none remain. The
	 * board must have at least one possible move, or it is generated again. Finally offsets are
	 * reset and the board is copied into cellBackup.
	 */
	public static void generateBoard() {

		// Regenerate until the board has no ready matches and at least one possible push
		for (;;) {

			for (int i = 0; i < 6; i++) GameCanvas.gemCounts[i] = 0;

			int cell = 0;
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++, cell++) {

					// Cells outside the active area become 26 and are not counted in gemCounts.
					if ((x >= GameCanvas.boardWidth) || (y >= GameCanvas.boardHeight)) {
						GameCanvas.cells[cell] = 26;
						continue;
					}

					if (GameCanvas.cellBackup[cell] == 26) {
						GameCanvas.cells[cell] = 26;

					} else {
						GameCanvas.cells[cell] = (GameCanvas.gemColors[nextRandom(GameCanvas.gemTypes)]);
						// gemCounts is indexed by the raw color value, which works because
						// startLevelSetup makes gemColors a permutation of 0 to 5.
						GameCanvas.gemCounts[GameCanvas.cells[cell]]++;

					}
				}
			}

			do {

				for (int i = 0; i < 64; i++) GameCanvas.cellNext[i] = 0;
				// cascadeLevel adds matchedCells for each match found; zero means no match, which
				// ends the do loop.
				GameCanvas.cascadeLevel = 0;

				for (int y = 0; y < GameCanvas.boardHeight; y++) {
					for (int x = 0; x < GameCanvas.boardWidth; x++) {
						// findMatchAt fills matchMask for a match at (x, y). Adding the marks to
						// cellNext records every cell of every match found.
						if ((GameCanvas.cellNext[x + y * 8] == 0) && (BoardLogic.hasMatchAt(x, y))) {
							// A cell already in cellNext is not tested again, so each match's
							// marks are merged once.
							GameCanvas.cascadeLevel += GameCanvas.matchedCells;
							for (int i = 0; i < 64; i++)
								GameCanvas.cellNext[i] += GameCanvas.matchMask[i];
						}
					}
				}

				for (int i = 0; i < 64; i++) {
					if (GameCanvas.cellNext[i] != 0) {
						// Matched cells become empty (25) and are counted down. refillEmptyCells
						// then refills them before the next check.
						GameCanvas.gemCounts[GameCanvas.cells[i]]--;
						GameCanvas.cells[i] = 25;
					}
				}

				// Empty cells are refilled before the next check, so new matches created by the
				// refill are also cleared.
				BoardLogic.refillEmptyCells();

			} while (GameCanvas.cascadeLevel != 0);

			// countPossibleMoves leaves cells unchanged and only sets possibleMoves and pushFlags.
			countPossibleMoves();

			if (GameCanvas.possibleMoves != 0) {
				break;
			}

		}

		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				int i = x + y * 8;
				// Each position comes from columnOffsets and rowOffsets, and target equals
				// position, so nothing animates until a caller changes them.
				GameCanvas.cellOffsetX[i] = GameCanvas.columnOffsets[x];
				GameCanvas.cellOffsetY[i] = GameCanvas.rowOffsets[y];
				GameCanvas.cellTargetX[i] = GameCanvas.columnOffsets[x];
				GameCanvas.cellTargetY[i] = GameCanvas.rowOffsets[y];
			}
		}

		GameCanvas.spawnCount = 0;
		for (int i = 0; i < 64; i++) {
			// cellBackup keeps the generated board; the level-end sweep and updateGameOver read it
			// later.
			GameCanvas.cellBackup[i] = GameCanvas.cells[i];
			GameCanvas.cellRedraw[i] = 2;
			GameCanvas.cellDelay[i] = 0;

			// spawnCount counts every cell other than 25 and 28, including the 26 cells outside
			// the active area.
			if ((GameCanvas.cells[i] != 25) && (GameCanvas.cells[i] != 28))
				GameCanvas.spawnCount++;

		}

		// levelProgress is kept only for type 2 in substate 17; everywhere else it restarts at 0.
		if (!((GameCanvas.gameType == 2) && (GameCanvas.gameSubState == 17))) {
			GameCanvas.levelProgress = 0;
		}

		GameCanvas.boardSettled = false;
		GameCanvas.possibleMoves = 0;

	}

	/**
	 * Marks the cell for the wave if it holds exactly this type and is neither marked nor locked. A
	 * cell bonus size of 127 flags wave removal.
	 */
	private static void markTile(int cell, int charge, int type) {

		if (((GameCanvas.cells[cell] & 255) != type) || (GameCanvas.matchMask[cell] != 0) || (GameCanvas.cellLocked[cell] != 0))
			return;

		GameCanvas.cellMarks[cell] = 127;

		if (GameCanvas.cellClearTick[cell] == 0) onTileActivated(cell);

		// Keeps the smallest nonzero delay, like explodeArea, but without a byte cast.
		if (GameCanvas.cellClearDelay[cell] == 0 || (GameCanvas.cellClearDelay[cell] > charge)) {
			GameCanvas.cellClearDelay[cell] = charge;
		}

		if ((GameCanvas.cellClearTick[cell] == 0) || (GameCanvas.cellClearTick[cell] > GameCanvas.clearTick)) {

			GameCanvas.cellClearTick[cell] = GameCanvas.clearTick;

			advanceClearTick();

			// Wave marks use matchMask 1, while blasts and lightning use 2.
			GameCanvas.matchMask[cell] = 1;
		}

	}

	/**
	 * Stops sound, enters substate 8 and saves. Callers set their per-level records first so the
	 * save includes them.
	 */
	public static void openResults() {

		Screens.stopSound();

		BoardLogic.setSubState(8);

		GameLogic.persistGame(true);
	}

	/**
	 * Runs the results screen each frame. It adds the one-time tile bonus, then waits for a
	 * confirm key, and handles a deferred award popup on the frame after it was requested.
	 */
	public static void updateResults() {

		// The last level slot having status 1 marks the whole game as completed.
		if (GameCanvas.levelCleared[GameCanvas.levelCleared.length - 1] == 1) {
			BoardLogic.setGameCompleted((byte) 1);
		}

		GameCanvas.subStateTimer++;
		GameCanvas.redrawScreen = -1;

		if (GameCanvas.careerMode && (GameCanvas.subStateTimer == 1) && (GameCanvas.rewardCount > 0)) GameCanvas.playSound(20, 1, 1);

		// levelTilesCleared is added once while levelScore is at most 20000. bonusPending is then
		// cleared so it cannot repeat.
		if ((GameCanvas.levelScore <= 20000) && GameCanvas.bonusPending) {
			GameCanvas.levelScore += GameCanvas.levelTilesCleared;
			GameCanvas.bonusPending = false;
		}

		if (GameCanvas.gameType == 7) {
			GameCanvas.scoreLocked = true;
		}

		// Branch order: a locked score (always for type 7) goes to high scores on any press.
		// Challenge pack types 4 and 8 and all other modes accept a press only after 10 frames.
		// awardPopupPending is handled only on a frame with no press.
		if (((GameCanvas.keysDown & (16384 | 32)) != 0) && GameCanvas.scoreLocked) {
			GameCanvas.noMoves = true;
			Screens.showHighScores(true);
			return;

		} else if ((GameCanvas.subStateTimer >= 10) && ((GameCanvas.keysDown & (16384 | 32)) != 0) && (GameCanvas.gameType == 8 || GameCanvas.gameType == 4) && GameCanvas.challengeLevel) {
			// Routing order: pending achievements go to substate 21 with experience pending, then
			// a found key, then the result menu.
			if (Screens.countPendingAchievements() > 0) {
				GameCanvas.advanceRequested = true;
				GameCanvas.xpUpdatePending = true;
				if (GameCanvas.xpUpdatePending) Screens.addExperience();
				BoardLogic.setSubState(21);
			} else if (Screens.isKeyFound()) {
				GameCanvas.advanceRequested = true;
				GameCanvas.xpUpdatePending = true;
				if (GameCanvas.xpUpdatePending) Screens.addExperience();
				Screens.showKeyFound();
			} else {
				ScreenRenderer.switchState(2);
				ScreenRenderer.setCommandList(GameCanvas.menuResult);
			}

		} else if ((GameCanvas.subStateTimer >= 10) && ((GameCanvas.keysDown & (16384 | 32)) != 0)) {
			Screens.stopSound();
			GameLogic.resetTileCounts();

			if (! GameCanvas.careerMode) {

				GameCanvas.redrawScreen = -1;
				GameCanvas.redrawBuffer = -1;
				GameCanvas.subStateTimer = 0;

				ScreenRenderer.takeNextAward();

				// A life state other than 0 or 64 delays the continue by one frame through
				// awardPopupPending.
				if ((GameCanvas.unlockedReward != 0) && (GameCanvas.unlockedReward != 64)) {
					GameCanvas.awardPopupPending = true;
					return;
				}

				// The same order as the challenge branch: achievements, then a found key, then the
				// next level.
				if (Screens.countPendingAchievements() > 0) {
					GameCanvas.advanceRequested = true;
					GameCanvas.xpUpdatePending = true;
					BoardLogic.setSubState(21);

				} else if (Screens.isKeyFound()) {
					Screens.showKeyFound();

				} else {
					goToNextLevel();
				}
				return;

			}

			// In career mode with no selected cell, the same routing runs without taking an award.
			if (GameCanvas.selectedCell == -1) {
				if (Screens.countPendingAchievements() > 0) {
					BoardLogic.setSubState(21);
					GameCanvas.advanceRequested = true;
					GameCanvas.xpUpdatePending = true;
				} else if (Screens.isKeyFound()) {
					Screens.showKeyFound();
				} else {
					goToNextLevel();
				}
				return;

			}

			GameCanvas.redrawScreen = -1;
			GameCanvas.redrawBuffer = -1;
			GameCanvas.subStateTimer = 0;
			ScreenRenderer.takeNextAward();

			// A reward of 65 or more with no shake loads the chapter's background sound and opens
			// story 1. Chapter 7 uses sound 4, and chapter n otherwise uses 4 + n. Example:
			// chapter 2 plays sound 6.
			if (GameCanvas.unlockedReward >= 65 && GameCanvas.shakeTimer == 0) {

				GameCanvas.loadBackgroundSound(GameCanvas.loadedChapter);

				if (GameCanvas.loadedChapter == 7) {
					GameCanvas.playSound(4, 1, 2);
				} else {
					GameCanvas.playSound(4 + GameCanvas.loadedChapter, 1, 2);
				}
				Screens.openStory(1);
				return;

			}

		} else if (GameCanvas.awardPopupPending) {

			// Finishes the continue deferred one frame earlier by going to substate 21.
			GameCanvas.awardPopupPending = false;
			GameCanvas.redrawScreen = -1;
			GameCanvas.redrawBuffer = -1;
			GameCanvas.subStateTimer = 0;

			GameCanvas.advanceRequested = true;
			GameCanvas.xpUpdatePending = true;

			BoardLogic.setSubState(21);

		}

	}

	/**
	 * coinTimers.length bounds the first loop, so the other per-zone arrays must be at least that
	 * long. Saved zone cell links reset to -1 and zone ids to 0.
	 */
	private static void clearZones() {
		GameCanvas.zoneCount = 0;
		for (int i = 0; i < GameCanvas.coinTimers.length; i++) {
			GameCanvas.zoneActive[i] = 0;
			GameCanvas.coinTimers[i] = 0;
			GameCanvas.coinSpeedX[i] = 0;
			GameCanvas.coinTargetX[i] = -1;
			GameCanvas.coinTargetY[i] = -1;
		}
		for (int i = 0; i < 64; i++) {
			GameCanvas.cellTypesSaved[i] = 0;
			GameCanvas.cellStatesSaved[i] = -1;
			GameCanvas.cellLocksSaved[i] = -1;
			GameCanvas.cellFrozenSaved[i] = -1;
		}
	}

	// Searches in growing rings around (x, y) for an unmarked tile of the given type
	private static int findFreeTile(int x, int y, int type, int range, int charge) {
		// Each ring is a diamond with dx + dy = dist. dx runs from dist down to 0 while dy climbs
		// from 0, and every point is tried as right-down, right-up, left-down, then left-up.
		// Example dist 1 tries (x+1,y), (x-1,y), (x,y+1) and (x,y-1), some twice. (x, y) itself is
		// never tested.
		for (int dist = 1; dist <= range; dist++) {
			int dy = 0;
			for (int dx = dist; dx >= 0; dx--) {
				int right = x + dx;
				int down = y + dy;
				int left = x - dx;
				int up = y - dy;
				// Bounds are the 8x8 array limits; the type test is what keeps results on matching
				// tiles.
				if (right < 8) {
					if (down < 8) {
						int cell = down * 8 + right;
						// A cell is accepted only if its whole value equals type, including high
						// bits, and it is unmarked and unlocked. Its existing delay must be zero
						// or later than charge.
						if (GameCanvas.cells[cell] == type && GameCanvas.matchMask[cell] == 0 && GameCanvas.cellLocked[cell] == 0
								&& (GameCanvas.cellClearDelay[cell] == 0 || GameCanvas.cellClearDelay[cell] > charge)) {
							return cell;
						}
					}
					if (up >= 0) {
						int cell = up * 8 + right;
						if (GameCanvas.cells[cell] == type && GameCanvas.matchMask[cell] == 0 && GameCanvas.cellLocked[cell] == 0
								&& (GameCanvas.cellClearDelay[cell] == 0 || GameCanvas.cellClearDelay[cell] > charge)) {
							return cell;
						}
					}
				}
				if (left >= 0) {
					if (down < 8) {
						int cell = down * 8 + left;
						if (GameCanvas.cells[cell] == type && GameCanvas.matchMask[cell] == 0 && GameCanvas.cellLocked[cell] == 0
								&& (GameCanvas.cellClearDelay[cell] == 0 || GameCanvas.cellClearDelay[cell] > charge)) {
							return cell;
						}
					}
					if (up >= 0) {
						int cell = up * 8 + left;
						if (GameCanvas.cells[cell] == type && GameCanvas.matchMask[cell] == 0 && GameCanvas.cellLocked[cell] == 0
								&& (GameCanvas.cellClearDelay[cell] == 0 || GameCanvas.cellClearDelay[cell] > charge)) {
							return cell;
						}
					}
				}
				dy++;
			}
		}
		return -1;
	}

	/**
	 * Inserts the sprite at priority 0, the front of the painting order.
	 */
	public static void addSprite(Sprite sprite) {
		GameCanvas.insertEffect(sprite, 0);
	}

	/**
	 * The wrap width is 103, minus 39 when an icon is shown. Dialogs 2 and 4 wrap the current
	 * page, and all others wrap dialogText.
	 */
	private static void wrapDialogText() {
		int width = 103;
		if (GameCanvas.dialogIcon != -1) {
			width -= 39;
		}
		if (GameCanvas.dialogId != 2 && GameCanvas.dialogId != 4) {
			GameCanvas.dialogWrap = new short[100];
			// Copies the first 100 entries, so wrapText must return at least 100. measureDialog
			// reads entry 0 as the line count.
			System.arraycopy(GameCanvas.headerFont.wrapText(GameCanvas.dialogText, width), 0, GameCanvas.dialogWrap, 0, 100);
			return;
		}
		GameCanvas.dialogWrap = new short[100];
		System.arraycopy(GameCanvas.headerFont.wrapText(GameCanvas.dialogPages[GameCanvas.dialogPage], width), 0, GameCanvas.dialogWrap, 0, 100);
	}

	/**
	 * trackedEffectCount counts tracked sprites, and resolveMatches waits for it to reach 0 before
	 * scoring. The flag stops a sprite from being counted twice.
	 */
	public static void trackSprite(Sprite sprite) {
		if (!sprite.tracked) {
			sprite.tracked = true;
			GameCanvas.trackedEffectCount++;
		}
	}

	/**
	 * Turns a slope product from angleBetween into a step from 0 to 9. For every ratio dy/dx with
	 * dx up to 7 the product is one of the listed values. Unlisted values give 0.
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
	 * Pops the most recently queued tip (last in, first out), so tipCount must be above 0. Page
	 * strings are chosen by flag, dialog 2 opens with the tile as its icon, and the flag is marked
	 * seen in both sets.
	 */
	public static void showNextTip() {
		GameCanvas.titleScrolling = true;
		int header = -1;
		GameCanvas.tipCount--;
		String[] pages = new String[2];
		if (GameCanvas.tipQueue[GameCanvas.tipCount] == 4) {
			pages[0] = Screens.getString(224);
			pages[1] = Screens.getString(225);
			header = 223;
		} else if (GameCanvas.tipQueue[GameCanvas.tipCount] == 8) {
			pages = new String[3];
			pages[0] = Screens.getString(220);
			pages[1] = Screens.getString(221);
			pages[2] = Screens.getString(222);
			header = 218;
		} else if (GameCanvas.tipQueue[GameCanvas.tipCount] == 32) {
			pages[0] = Screens.getString(216);
			pages[1] = Screens.getString(217);
			header = 215;
		} else if (GameCanvas.tipQueue[GameCanvas.tipCount] == 16) {
			pages[0] = Screens.getString(213);
			pages[1] = Screens.getString(214);
			header = 212;
		} else if (GameCanvas.tipQueue[GameCanvas.tipCount] == 64) {
			pages = new String[1];
			pages[0] = Screens.getString(207);
			header = 205;
		} else if ((GameCanvas.tipQueue[GameCanvas.tipCount] & 512) == 512) {
			pages[0] = Screens.getString(246);
			pages[1] = Screens.getString(247);
			header = 244;
		}
		// openDialog resets every dialog field, so the anchor, icon, pages and title are set after
		// it.
		openDialog(2);
		GameCanvas.dialogTextAnchor = Graphics.VCENTER | Graphics.LEFT;
		GameCanvas.dialogIcon = GameCanvas.tipIcons[GameCanvas.tipCount];
		setDialogPages(pages);
		if ((GameCanvas.tipQueue[GameCanvas.tipCount] & 512) == 512) {
			setDialogTitle(Screens.getString(244) + "," + Screens.getString(248));
		} else {
			setDialogTitle(Screens.getString(header));
		}
		measureDialog();
		GameCanvas.tipsSeen |= GameCanvas.tipQueue[GameCanvas.tipCount];
		GameCanvas.levelTipsSeen |= GameCanvas.tipQueue[GameCanvas.tipCount];
		// The slide modes are set after measureDialog so dialogHeight takes the measured full
		// height.
		setDialogSlideModes(5, 5);
	}

	// Maps a level file byte to a tile value
	private static int keyToTileType(int key) {

		// levelKeyFound is recomputed on every call: it is true if the current level is already
		// stored in keyLevels. Key bytes then give a plain color instead of the key variant.
		// Example: byte -122 gives 1 with the key found, otherwise 4194305 (4194304 | 1).
		GameCanvas.levelKeyFound = false;
		for (int i = 0; i < GameCanvas.keyLevels.length; i++)
			if (GameCanvas.keyLevels[i] == (byte) GameCanvas.level)
				GameCanvas.levelKeyFound = true;

		switch (key) {
		// Any byte not listed becomes 25, the empty value.
		default:
			return 25;

		// Bytes -128 to -123 map to the same colors as 0 to 5, in the order 5, 4, 2, 1, 3, 0.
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
			if (! GameCanvas.levelKeyFound) return 4194305;
			else return 1;

		case -121:
			if (! GameCanvas.levelKeyFound) return 4194304;
			else return 0;

		case -120:
			if (! GameCanvas.levelKeyFound) return 4194307;
			else return 3;

		case -119:
			if (! GameCanvas.levelKeyFound) return 4194309;
			else return 5;

		case -112:
			if (! GameCanvas.levelKeyFound) return 4194306;
			else return 2;

		case -111:
			if (! GameCanvas.levelKeyFound) return 4194308;
			else return 4;

		case 28:
			return 28;

		case 29:
			return 29;

		case 32:
			return 26;

		// Bytes 64 to 68 give 24 combined with one special bit: 4120 = 4096|24, 3864 = 3840|24,
		// 65560 = 65536|24, 16408 = 16384|24 and 524312 = 524288|24. This is the same form
		// resolveMatches creates.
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

	/**
	 * Copies the text into info fields as well as the dialog.
	 */
	public static void setDialogText(String text) {
		GameCanvas.dialogText = text;
		GameCanvas.infoText = text;
	}

	/**
	 * With popup true it draws the help frame with page numbers, except on page mode 7. With popup
	 * false it draws one frame of helpAnimation: a sprite count byte, then 4 bytes per sprite
	 * giving id, frame, dx and dy.
	 */
	public static void drawHelpDemo(Graphics g, boolean popup) {
		if (popup) {

			GameCanvas.animFrame = 0;

			String body = Screens.getString(131);
			String title = (GameCanvas.pageMode == 7) ? Screens.getString(62) : Screens.getString(GameCanvas.pageTitleId);

			GameCanvas.drawPopup(80, 126, GameCanvas.headerFont, title, GameCanvas.headerFont, body,
							116, 1, null, -1, false, 90, 6, GameCanvas.pageMode != 7,
							(GameCanvas.pageMode != 7) ? (GameCanvas.pageIndex + 1) : -1,
							(GameCanvas.pageMode != 7) ? GameCanvas.pageCount : -1,
							true);

			return;
		}

		int pos = 0;

		// Skip to the current frame's record
		for (int i = 0; i < GameCanvas.animFrame; i++) {
			// Each frame record is 1 + 4*count bytes long, so walking to animFrame means summing
			// the earlier lengths.
			pos += 1 + 4 * GameCanvas.helpAnimation[pos];
		}

		byte spriteCount = GameCanvas.helpAnimation[pos++];

		for (int i = 0; i < spriteCount; i++) {

			byte id = GameCanvas.helpAnimation[pos++];
			byte frame = GameCanvas.helpAnimation[pos++];

			// Offsets are stored as percent of a 16-pixel cell. Example: 50 becomes 8 pixels.
			int dx = GameCanvas.helpAnimation[pos++] * 16 / 100;
			int dy = GameCanvas.helpAnimation[pos++] * 16 / 100;

			GameCanvas.sprites[32 + id].paintFrame(g, frame, 64 + dx, GameCanvas.popupTop + 6 + 45 + dy, 0, 0, 0);

		}

		// Next frame
		if (GameCanvas.frameCounter % 2 == 0) {
			// The frame advances on even frameCounter values and wraps to 0 after the last record,
			// when pos reaches the end of the array.
			if (pos >= GameCanvas.helpAnimation.length) {
				GameCanvas.animFrame = 0;
			} else {
				GameCanvas.animFrame++;
			}
		}
	}

	/**
	 * Resets all saved progress to new-game values; persistGame(false) runs it before reading. The
	 * mode completion arrays are replaced by new 15-byte arrays.
	 */
	public static void resetProgress() {
		for (int i = 0; i < 6; i++) {
			GameCanvas.tilesClearedByColor[i] = 0;
		}

		GameCanvas.rewardPending = false;
		GameCanvas.rewardShown = false;

		GameCanvas.comboBonus = 0;
		GameCanvas.playTime = 0;
		GameCanvas.totalTilesCleared = 0;
		GameCanvas.lineBombsFired = 0;
		GameCanvas.areaBombsFired = 0;
		GameCanvas.rewardX = 0;
		GameCanvas.rewardY = 0;
		GameCanvas.mostLinesAtOnce = 0;
		GameCanvas.mapCursor = 0;
		GameCanvas.achievementCount = 0;
		GameCanvas.highestScore = 0;

		GameCanvas.mostTilesInMove = 0;
		GameCanvas.chainLength = 0;
		GameCanvas.linesOfThree = 0;
		GameCanvas.linesOfFour = 0;
		GameCanvas.linesOfFive = 0;
		GameCanvas.collectibleTimer = 0;
		GameCanvas.collectibleCount = 0;

		GameCanvas.careerScore = 0;
		GameCanvas.lifetimeScore = 0;

		GameCanvas.tipsSeen = 0;
		GameCanvas.levelTipsSeen = 0;
		GameCanvas.flashTimer = 0;

		GameCanvas.experience = 0;

		GameCanvas.lightningFired = 0;
		GameCanvas.waveBombsFired = 0;
		GameCanvas.bonusesFromFive = 0;
		GameCanvas.bonusesFromFour = 0;
		GameCanvas.levelScore = 0;

		GameCanvas.level = 0;
		GameCanvas.fallTimer = 0;
		GameCanvas.fallSpeed = 7;
		GameCanvas.titleStyle = 0;
		GameCanvas.unlockedChapter = 0;
		GameCanvas.titleStyle = 0;
		GameCanvas.themeIndex = 0;
		GameCanvas.comboCount = 1;

		GameCanvas.bestMemorySkill = 0;
		GameCanvas.mapSelection = -1;

		GameCanvas.boardPhase = 0;
		GameCanvas.mode0Level = -1;
		// A new array is already all zeros; the loop below zeroes it again.
		GameCanvas.mode0Completed = new byte[15];
		for (int i = 0; i < 15; i++) {
			GameCanvas.mode0Completed[i] = 0;
		}
		for (int i = 0; i < GameCanvas.keyLevels.length; i++) {
			GameCanvas.keyLevels[i] = 0;
		}
		for (int i = 0; i < GameCanvas.achievementFlags.length; i++) {
			GameCanvas.achievementFlags[i] = 0;
		}

		GameCanvas.mode1Level = -1;
		GameCanvas.mode1Completed = new byte[15];
		for (int i = 0; i < 15; i++) {
			GameCanvas.mode1Completed[i] = 0;
		}

		GameCanvas.mode2Level = -1;
		GameCanvas.mode2Completed = new byte[15];
		for (int i = 0; i < 15; i++) {
			GameCanvas.mode2Completed[i] = 0;
		}

		GameCanvas.mode3Level = -1;
		GameCanvas.mode3Completed = new byte[15];
		for (int i = 0; i < 15; i++) {
			GameCanvas.mode3Completed[i] = 0;
		}

		GameCanvas.mode4Level = -1;
		GameCanvas.mode4Completed = new byte[15];
		for (int i = 0; i < 15; i++) {
			GameCanvas.mode4Completed[i] = 0;
		}

		GameCanvas.mode5Level = -1;
		GameCanvas.mode5Completed = new byte[15];
		for (int i = 0; i < 15; i++) {
			GameCanvas.mode5Completed[i] = 0;
		}

		for (int i = 0; i < GameCanvas.levelBestScores.length; i++) {
			GameCanvas.levelBestScores[i] = 0;
		}
		for (int i = 0; i < GameCanvas.levelBestLinesAtOnce.length; i++) {
			GameCanvas.levelBestLinesAtOnce[i] = 0;
		}
		for (int i = 0; i < GameCanvas.levelMoveCounts.length; i++) {
			GameCanvas.levelMoveCounts[i] = 0;
		}

		GameCanvas.mode6Level = -1;
		GameCanvas.mode6Completed = new byte[15];
		for (int i = 0; i < 15; i++) {
			GameCanvas.mode6Completed[i] = 0;
		}

		// The later assignments win: progressPoints ends at 0 and rowBuffer[0] ends at 0.
		GameCanvas.progressPoints = 4;
		GameCanvas.rowBuffer[0] = 1;
		GameCanvas.effectsEnabled = false;
		GameCanvas.hintEnabled = true;
		GameCanvas.soundPrompt = true;
		GameCanvas.earnedAwards = 0;
		GameCanvas.progressPoints = 0;
		for (int i = 0; i < 56; i++) {
			GameCanvas.levelCleared[i] = 0;
			GameCanvas.levelTimes[i] = 0;
		}
		for (int i = 0; i < 8; i++) {
			GameCanvas.columnHeights[i] = 2;
		}
		for (int i = 0; i < 16; i++) {
			GameCanvas.rowBuffer[i] = 0;
		}

		// The default table starts at 5000 points dated today. Each later entry is 1000 lower and
		// one day earlier.
		int points = 5000;
		int day = (int)(System.currentTimeMillis() / 86400000L);

		for (int i = 0; i < GameCanvas.highScores.length; i++) {
			GameCanvas.highScores[i] = 0;
		}

		// Default high score table
		for (int i = 0; i < GameCanvas.highScores.length; i++) {
			// Example: with five entries the defaults are 5000, 4000, 3000, 2000 and 1000.
			GameCanvas.insertHighScore(day, points);
			day--;
			points -= 1000;
		}

		BoardLogic.setGameCompleted((byte) 0);
	}

	public static void showHint() {

		Screens.getString(271);

		if ((GameCanvas.mode6Completed[GameCanvas.pageIndex] == 1) || ((GameCanvas.earnedAwards & 64) != 0)) {
			Screens.getString(272 + GameCanvas.pageIndex);
		}

	}

	/**
	 * Updates live effects and removes those in state 0, then closes the gaps while keeping the
	 * order. Sprites that reach state 0 during this update are removed on the next call.
	 */
	public static void removeDeadSprites() {

		int deleted = 0;
		for (int i = 0; i < GameCanvas.effectCount; i++) {

			if (GameCanvas.effects[i].state == 0) {

				// The tracked count drops before the reference is cleared; otherwise
				// resolveMatches would wait forever.
				if (GameCanvas.effects[i].tracked) GameCanvas.trackedEffectCount--;
				GameCanvas.effects[i] = null;
				deleted++;

			} else {
				// In substates 37 to 41 only effects in state 3 update, which matches
				// paintSprites.
				if (GameCanvas.gameSubState < 37 || GameCanvas.gameSubState > 41 || GameCanvas.effects[i].state == 3) {
					GameCanvas.effects[i].update();
				}
			}
		}

		if (deleted > 0) {

			int next = 0;

			for (int i = 0; i < GameCanvas.effectCount; i++) {

				if (GameCanvas.effects[i] == null) {

					// next never goes back, so packing takes one pass.
					if (next <= i) next = i+1;

					// Find the next live sprite
					while ((next < GameCanvas.effectCount) && (GameCanvas.effects[next] == null))
						next++;

					// No live sprite remains beyond i, so the rest of the array is already null.
					if (next == GameCanvas.effectCount) break;

					GameCanvas.effects[i] = GameCanvas.effects[next];
					GameCanvas.effects[next] = null;
				}
			}

			// Example: [A, null, B, null, C] with 2 deleted becomes [A, B, C] and effectCount 3.
			GameCanvas.effectCount -= deleted;

		}

	}

	public static void setDialogTitle(String text) {
		GameCanvas.dialogTitle = text;
		GameCanvas.infoTitle = text;
	}

	/**
	 * Lightning: hops from (x, y) to nearby tiles of the same type. The search range starts at
	 * power, then shrinks each hop down to lightningWidth-1. Each hop fires 5 ticks later.
	 */
	public static void fireLightning(int x, int y, int charge, int power, int type) {
		if (GameCanvas.lightningFired < 127) GameCanvas.lightningFired++;
		if (GameCanvas.hudFlash < 0) GameCanvas.hudFlash += 2;
		else GameCanvas.hudFlash++;

		// The bolt adds 5 * bonusMultiplier to clearScore.
		addBlastPoints();

		int startX = x;
		int startY = y;

		int i = 1;
		int count = 1;

		// The bolt arrays hold each hop's screen centre, its board column and row, and the next
		// hop's point. boltNextX of -1 marks the last hop.
		GameCanvas.boltX[0] = GameCanvas.boardX + GameCanvas.cellOffsetX[y * 8 + x] + 16 / 2;
		GameCanvas.boltY[0] = GameCanvas.boardY + GameCanvas.cellOffsetY[y * 8 + x] + 16 / 2;

		GameCanvas.boltNextX[0] = -1;
		GameCanvas.boltColumn[0] = startX;
		GameCanvas.boltRow[0] = startY;

		// Each hop is 5 ticks later than the last. Example: an incoming charge of 10 gives the
		// start sprite delay 10 and the first hop 15.
		charge += 5;

		Sprite startSprite;
		(startSprite = new Sprite(1, new int[] { 0 }, GameCanvas.sprites[20], GameCanvas.boltX[0], GameCanvas.boltY[0], null)).delay = charge - 5;
		trackSprite(startSprite);
		addSprite(startSprite);

		// The first search uses power as its radius. Later searches start at 4 and shrink by one
		// per hop down to lightningWidth - 1. Example: with width 3 the radii are power, 4, 3, 2,
		// 2.
		int k = findFreeTile(x, y, type, power, charge);
		int range = 4;

		while (k != -1) {
			count++;

			if (GameCanvas.cellClearTick[k] == 0) onTileActivated(k);

			// cellHits keeps the first delay from lightning, so later hops cannot shorten it.
			if ((GameCanvas.cellHits[k] == 0) && ((GameCanvas.cellClearDelay[k] == 0) || (GameCanvas.cellClearDelay[k] > charge))) {
				GameCanvas.cellClearDelay[k] = charge;
				GameCanvas.cellHits[k] = 1;
			}

			if ((GameCanvas.cellClearTick[k] == 0) || (GameCanvas.cellClearTick[k] > GameCanvas.clearTick)) {

				GameCanvas.cellClearTick[k] = GameCanvas.clearTick;

				advanceClearTick();

				GameCanvas.matchMask[k] = 2;

			}

			GameCanvas.boltX[i] = (GameCanvas.boardX + GameCanvas.cellOffsetX[k]) + 16 / 2;
			GameCanvas.boltY[i] = (GameCanvas.boardY + GameCanvas.cellOffsetY[k]) + 16 / 2;

			GameCanvas.boltNextX[i] = -1;

			x = k%8;
			y = k/8;

			GameCanvas.boltColumn[i] = x;
			GameCanvas.boltRow[i] = y;

			// i starts at 1, so the previous hop always gets this tile as its next point.
			if (i > 0) {
				GameCanvas.boltNextX[i-1] = (GameCanvas.boardX + GameCanvas.cellOffsetX[k]) + 16 / 2;
				GameCanvas.boltNextY[i-1] = (GameCanvas.boardY + GameCanvas.cellOffsetY[k]) + 16 / 2;
			}

			charge += 5;

			i++;

			k = findFreeTile(x, y, type, range, charge);

			if (range > (GameCanvas.lightningWidth - 1)) range--;

		}

		// Every visited cell gets the final charge as its delay, so all of them clear together.
		// Example: count 3 with a final charge of 25 gives point sprite delays 5, 10 and 15.
		for (k = 0; k < count; k++) {

			GameCanvas.cellClearDelay[GameCanvas.boltRow[k] * 8 + GameCanvas.boltColumn[k]] = charge;

			Sprite pointSprite;
			(pointSprite = new Sprite(1, new int[] { 0 }, count - k + 1, GameCanvas.sprites[20], GameCanvas.boltX[k], GameCanvas.boltY[k])).delay = charge - 5 * (count - k + 1);
			trackSprite(pointSprite);
			addSprite(pointSprite);

			// The last hop has no outgoing segment, so the method ends here.
			if (GameCanvas.boltNextX[k] == -1) {
				return;
			}

			// Adds the segment sprite from this hop to the next. Its delay is charge - 5*(count -
			// k), and its direction index comes from angleBetween.
			Screens.addSpriteEntry(GameCanvas.boltX[k], GameCanvas.boltY[k], type, GameCanvas.boltNextX[k], GameCanvas.boltNextY[k],
				charge - 5 * (count - k), angleBetween(GameCanvas.boltColumn[k], GameCanvas.boltRow[k], GameCanvas.boltColumn[k+1], GameCanvas.boltRow[k+1]), count - k - 1);

		}

	}

	/**
	 * Starts a level in any mode. It resets per-level rules, shuffles colors, saves, and clears
	 * score, hint, timer and selection state. It builds the board for gameType and sets up the
	 * drop-in, then enters substate 19 with previousSubState saved for updateLevelIntro.
	 */
	public static void startLevelSetup() {

		GameLogic.resetLevelStats();

		Screens.setExperience(GameCanvas.experience);

		// saveSlot is one more than the experience level.
		GameCanvas.saveSlot = Screens.getExperienceLevel() + 1;

		GameCanvas.xpUpdatePending = true;

		// 100 random swaps of the identity keep gemColors a permutation of 0 to 5. The first
		// gemTypes entries are the colors in play.
		for (int i = 0; i < 6; i++) GameCanvas.gemColors[i] = i;

		for (int i = 0; i < 100; i++) {
			int a = nextRandom(6);
			int b = nextRandom(6);
			int tmp = GameCanvas.gemColors[a];
			GameCanvas.gemColors[a] = GameCanvas.gemColors[b];
			GameCanvas.gemColors[b] = tmp;
		}

		Screens.stopSound();
		System.gc();

		if (GameCanvas.gameType != 5 && GameCanvas.backgroundSprite != null) {
			GameCanvas.backgroundSprite = null;
			System.gc();
		}

		GameCanvas.levelTipsSeen = 0;
		GameCanvas.tipCount = 0;

		GameCanvas.firstPick = -1;
		GameCanvas.secondPick = -1;

		// Progress is saved before the new board is built.
		persistGame(true);

		GameCanvas.redrawScreen = -1;
		GameCanvas.redrawBuffer = -1;

		GameCanvas.recordCount = -1;
		GameCanvas.recordIndex = -1;

		GameCanvas.totalScore = 0;
		GameCanvas.displayScore = 0;

		GameCanvas.hintFrom = -1;
		GameCanvas.hintTo = -1;
		GameCanvas.hintTimer = 0;

		// The hint waits 196 frames plus 0, 14 or 28, so 196 to 224 frames.
		GameCanvas.hintDelay = 14 * 14 + nextRandom(3) * 14;
		GameCanvas.idleTimer = 0;

		GameCanvas.hintVisible = false;
		GameCanvas.colorWaveTimer = -1;

		GameCanvas.colorWaveEndTimer = -1;
		GameCanvas.dropSpeed = 10 + 15;

		resetTileCounts();

		GameCanvas.levelComplete = false;

		// The board defaults to 8x8; the modes below may shrink it.
		GameCanvas.boardWidth = 8;
		GameCanvas.boardHeight = 8;
		BoardLogic.setCursor(GameCanvas.boardWidth / 2, GameCanvas.boardHeight / 2);

		GameCanvas.timeLow = true;

		GameCanvas.swapTimer = 0;
		GameCanvas.gameTimer = 0;
		GameCanvas.timeBonus = 0;

		GameCanvas.clockRunning = true;

		GameCanvas.ticksPerSecond = 12;
		GameCanvas.particleTimer = 0;

		GameCanvas.moveCount = 0;

		GameCanvas.selectedCell = -1;
		GameCanvas.swapFrom = -1;
		GameCanvas.swapTo = -1;
		GameCanvas.swapDirection = -1;

		GameCanvas.dragging = false;
		GameCanvas.boardShuffling = false;
		GameCanvas.scoreTimer = 1000;
		GameCanvas.swapTimer = 0;

		GameCanvas.gemTypes = 6;

		GameCanvas.subStateTimer = 0;

		BoardLogic.setSubState(0);
		Screens.clearSpriteSlots();

		clearSprites();

		// With every backup at -1, generateBoard keeps no cell as 26 inside the active area.
		for (int i = 0; i < 64; i++) {
			GameCanvas.cellBackup[i] = -1;
		}

		switch (GameCanvas.gameType) {

		case 1:

			// timeLeft counts down once every 12 frames elsewhere in this file, and 60 * 2 gives
			// 120 such steps.
			GameCanvas.timeLeft = 60 * 2;

			// Same scan as memory mode: the first mode1 level not yet completed, with level 14
			// replayed after all are done.
			GameCanvas.mode1Level = -1;
			if (GameCanvas.mode1Completed[14] == 1) {
				GameCanvas.mode1Completed[14] = 0;
			}
			while ((++GameCanvas.mode1Level < 14) && (GameCanvas.mode1Completed[GameCanvas.mode1Level] == 1));
			GameCanvas.levelNumber = GameCanvas.mode1Level;
			// levelScoreGoals must have at least 15 entries, one per level.
			GameCanvas.scoreGoal = GameCanvas.levelScoreGoals[GameCanvas.mode1Level];

			GameCanvas.scoreTimer = 1000;

			generateBoard();

			break;

		case 2:

			GameCanvas.mode2Level = -1;
			if (GameCanvas.mode2Completed[14] == 1) {
				GameCanvas.mode2Completed[14] = 0;
			}
			while ((++GameCanvas.mode2Level < 14) && (GameCanvas.mode2Completed[GameCanvas.mode2Level] == 1));
			GameCanvas.levelNumber = GameCanvas.mode2Level;

			GameCanvas.timeLeft = 60 * 2;

			// Defaults are a 7x7 board and 4 colors. Levels 0 to 5 grow from 4x4 with 4 colors,
			// and levels 6 to 14 use 5 colors.
			GameCanvas.gemTypes = 4;

			GameCanvas.boardWidth = 7;
			GameCanvas.boardHeight = 7;

			switch (GameCanvas.mode2Level) {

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
					GameCanvas.gemTypes = 5;
					break;
				case 7:
					GameCanvas.boardWidth = 5;
					GameCanvas.boardHeight = 6;
					GameCanvas.gemTypes = 5;
					break;
				case 8:
					GameCanvas.boardWidth = 6;
					GameCanvas.boardHeight = 6;
					GameCanvas.gemTypes = 5;
					break;
				case 9:
					GameCanvas.boardWidth = 7;
					GameCanvas.boardHeight = 6;
					GameCanvas.gemTypes = 5;
					break;
				case 10:
					GameCanvas.boardWidth = 6;
					GameCanvas.boardHeight = 7;
					GameCanvas.gemTypes = 5;
					break;
				case 11:
					GameCanvas.boardWidth = 7;
					GameCanvas.boardHeight = 6;
					GameCanvas.gemTypes = 5;
					break;
				case 12:
					GameCanvas.boardWidth = 6;
					GameCanvas.boardHeight = 7;
					GameCanvas.gemTypes = 5;
					break;
				case 13:
					GameCanvas.boardWidth = 7;
					GameCanvas.boardHeight = 7;
					GameCanvas.gemTypes = 5;
					break;
				case 14:
					GameCanvas.boardWidth = 7;
					GameCanvas.boardHeight = 7;
					GameCanvas.gemTypes = 5;
					break;
			}

			BoardLogic.setCursor(GameCanvas.boardWidth / 2, GameCanvas.boardHeight / 2);

			// The target is every active cell. Example: 5x4 gives 20.
			GameCanvas.gemsTarget = GameCanvas.boardWidth * GameCanvas.boardHeight;
			GameCanvas.levelProgress = 0;
			GameCanvas.specialsCreated = 0;

			generateBoard();

			GameCanvas.timeLow = true;
			GameCanvas.specialsUsed = 0;
			break;

		case 3:

			GameCanvas.mode3Level = -1;
			if (GameCanvas.mode3Completed[14] == 1) {
				GameCanvas.mode3Completed[14] = 0;
			}
			while ((++GameCanvas.mode3Level < 14) && (GameCanvas.mode3Completed[GameCanvas.mode3Level] == 1));
			GameCanvas.levelNumber = GameCanvas.mode3Level;

			GameCanvas.timeLeft = 60 * 2;

			generateBoard();

			GameCanvas.timeLow = true;

			// The target color is drawn from the active colors. onTileActivated completes the
			// level once gemCollected for it reaches targetCount.
			GameCanvas.targetGem = GameCanvas.gemColors[nextRandom(GameCanvas.gemTypes)];

			GameCanvas.targetCount = GameCanvas.levelGemGoals[GameCanvas.mode3Level];
			GameCanvas.targetProgress = 0;
			GameCanvas.specialsUsed = 0;
			break;

		case 4:

			// loadLevelResource picks mode4Level and loads its /d7 layout. loadPackLevel then
			// loads the /d9 entry for level, replacing width, height and cells.
			loadLevelResource();
			BoardLogic.setCursor(GameCanvas.boardWidth / 2, GameCanvas.boardHeight / 2);

			GameCanvas.timeLow = false;

			// Pack times are indexed one ahead of level.
			GameCanvas.timeLeft = GameCanvas.levelTimeLimits[GameCanvas.level + 1];

			loadPackLevel();

			GameCanvas.timeLow = true;
			break;

		case 5:
			// Memory mode builds its own board, and its clock does not run.
			BoardLogic.setSubState(35);
			GameLogic.startMemoryLevel();

			GameCanvas.clockRunning = false;
			break;

		case 6:

			GameCanvas.timeLeft = 60 * 2;

			generateBoard();

			// The marked cell is inside the border: 1 to width-2 across and 1 to height-2 down.
			// Example: width 8 gives columns 1 to 6.
			int targetX = 1 + nextRandom(GameCanvas.boardWidth - 2);
			int targetY = 1 + nextRandom(GameCanvas.boardHeight - 2);

			// The backup value 30 is written after generation, so generateBoard does not read it.
			GameCanvas.cellBackup[targetX + targetY * 8] = 30;

			GameCanvas.mode6Level = -1;
			if (GameCanvas.mode6Completed[14] == 1) {
				GameCanvas.mode6Completed[14] = 0;
			}
			while ((++GameCanvas.mode6Level < 14) && (GameCanvas.mode6Completed[GameCanvas.mode6Level] == 1));
			GameCanvas.levelNumber = GameCanvas.mode6Level;

			break;

		case 7:

			GameCanvas.timeLeft = 60 * 2;

			// Type 7 shares mode1's level progress and score goals.
			GameCanvas.mode1Level = -1;
			if (GameCanvas.mode1Completed[14] == 1) {
				GameCanvas.mode1Completed[14] = 0;
			}
			while ((++GameCanvas.mode1Level < 14) && (GameCanvas.mode1Completed[GameCanvas.mode1Level] == 1));
			GameCanvas.levelNumber = GameCanvas.mode1Level;
			GameCanvas.scoreGoal = GameCanvas.levelScoreGoals[GameCanvas.mode1Level];

			GameCanvas.scoreTimer = 1000;

			generateBoard();

			break;

		case 8:
			GameCanvas.totalScore = 0;
			GameCanvas.displayScore = 0;

			// Pack levels take their time from levelTimeLimits[level + 1].
			GameCanvas.timeLeft = GameCanvas.levelTimeLimits[GameCanvas.level + 1];

			loadPackLevel();
			GameCanvas.timeLow = true;
			break;

		default:
			break;
		}

		GameCanvas.levelTilesCleared = 0;

		GameCanvas.statsMatches = 0;

		GameCanvas.statsMoves = 0;
		GameCanvas.levelMostLinesAtOnce = 0;

		Screens.resetInputState(0);

		// Memory mode (substate 35) skips the drop-in setup.
		if (GameCanvas.gameSubState != 35) {
			if (GameCanvas.levelNumber <= 4) {

				// Drop the tiles in from above
				int cell = 0;
				for (int row = 0; row < GameCanvas.boardHeight; row++) {
					// Higher rows wait longer, so the bottom row falls first. Example on 8 rows:
					// row 0 waits 16 frames and row 7 waits 2.
					int rowDelay = (GameCanvas.boardHeight - row) * 2;
					for (int col = 0; col < 8; col++, cell++) {
						// Every cell starts one cell height above the top of the board.
						GameCanvas.cellOffsetY[cell] = -16;
						GameCanvas.cellDelay[cell] = rowDelay;
					}
				}

				for (int col = 0; col < 8; col++) {
					// Each column gets its own extra 0 to 15 pixels of height.
					int extraHeight = nextRandom(16);
					for (int row = 0; row < GameCanvas.boardHeight; row++) {
						int cellInColumn = col + row * 8;
						GameCanvas.cellOffsetY[cellInColumn] -= extraHeight;
					}
				}

			} else {
				// Later levels load one of 12 even-numbered layouts.
				BoardLogic.loadLayout(nextRandom(12) * 2);

				// Current and target offsets are swapped, so the animation runs in the reverse
				// direction of what the arrays held after loadLayout.
				for (int i = 0; i < 64; i++) {
					int swap = GameCanvas.cellOffsetX[i];
					GameCanvas.cellOffsetX[i] = GameCanvas.cellTargetX[i];
					GameCanvas.cellTargetX[i] = swap;
					swap = GameCanvas.cellOffsetY[i];
					GameCanvas.cellOffsetY[i] = GameCanvas.cellTargetY[i];
					GameCanvas.cellTargetY[i] = swap;
				}
			}
		}

		// timeMax keeps the starting timeLeft.
		GameCanvas.timeMax = GameCanvas.timeLeft;

		GameCanvas.previousSubState = GameCanvas.gameSubState;

		// The board spans 16 pixels per cell. Example: 7x7 gives 112 by 112.
		GameCanvas.boardLeft = GameCanvas.boardWidth;
		GameCanvas.boardTop = GameCanvas.boardHeight;
		GameCanvas.cellWidth = 16 * GameCanvas.boardLeft;
		GameCanvas.cellHeight = 16 * GameCanvas.boardTop;

		// bonusMultiplier 10 is the base for every clear-score formula in this file.
		GameCanvas.bonusMultiplier = 10;

		BoardLogic.setSubState(19);

	}

	/**
	 * Clears the per-level special rules: spare tiles off, zones, tile and line goals, the bonus
	 * state and the line goal sequence.
	 */
	private static void resetLevelStats() {
		GameCanvas.spareTileLimit = 0;
		GameCanvas.spareTileChance = 0;

		clearZones();

		GameCanvas.tileGoal = false;
		GameCanvas.goalTilesLeft = 0;

		GameCanvas.lineGoal = false;
		GameCanvas.lineGoalProgress = 0;
		GameCanvas.lineGoalLength = 0;

		GameCanvas.bonusActive = false;
		GameCanvas.bonusTimer = 0;

		GameCanvas.bonusShown = false;

		for (int i = 0; i < GameCanvas.lineGoalSequence.length; i++) {
			GameCanvas.lineGoalSequence[i] = 0;
		}
	}

	/**
	 * Draws the end-of-level stats. The buffer is rebuilt only when redrawBuffer is set, and
	 * copied to the screen only when redrawScreen is set.
	 */
	public static void drawScoreboard(Graphics g) {

		if (GameCanvas.redrawBuffer != 0) {
			GameCanvas.redrawBuffer = 0;

			for (int i = 0; i < 6; i++) GameCanvas.colorRanking[i] = i;

			// Sort the colors by matched count
			boolean sorted;
			// Bubble sort of the six color indices by gemCollected, largest first. The strict <
			// keeps ties in their index order.
			do {
				sorted = true;

				for (int i = 0; i < 5; i++) {
					if (GameCanvas.gemCollected[GameCanvas.colorRanking[i]] < GameCanvas.gemCollected[GameCanvas.colorRanking[i+1]]) {
						sorted = false;
						int swap = GameCanvas.colorRanking[i];
						GameCanvas.colorRanking[i] = GameCanvas.colorRanking[i+1];
						GameCanvas.colorRanking[i+1] = swap;
					}
				}

			} while (! sorted);

			// Discard the colors that were not matched
			GameCanvas.rankedColorCount = 6;
			// Colors with no matches are dropped from the tail. Example: collected [5,0,3,0,0,0]
			// gives ranking 0, 2, 1, 3, 4, 5 and rankedColorCount 2.
			while ((GameCanvas.rankedColorCount > 0) && (GameCanvas.gemCollected[GameCanvas.colorRanking[GameCanvas.rankedColorCount-1]] == 0)) {
				GameCanvas.rankedColorCount--;
			}

			ScreenRenderer.refreshScreen();

			GameCanvas.drawFrame(GameCanvas.bufferGraphics, 38, 84, true, GameCanvas.headerFont, "", true);

			GameCanvas.statsTop = GameCanvas.popupTop + 6 - 5;
			GameCanvas.statsRow = 0;

			// Rows are indented 32 pixels when rewards are shown.
			int px = GameCanvas.rewardCount > 0 ? 32 : 0;

			if (GameCanvas.careerMode) {
				ScreenRenderer.drawValueRow(
						px, GameCanvas.statsTop + GameCanvas.statsRow * 9,
						108, Screens.getString(437) + " " + Screens.formatNumberWithCommas(GameCanvas.totalScore)
				);
				GameCanvas.statsRow++;

			} else if (GameCanvas.gameType != 4) {
				ScreenRenderer.drawValueRow(
						px, GameCanvas.statsTop + GameCanvas.statsRow * 9,
						108, Screens.getString(437) + " " + Screens.formatNumberWithCommas(GameCanvas.totalScore)
				);
				GameCanvas.statsRow++;
			}

			// Career mode shows careerScore; other modes show lifetimeScore; type 7 shows neither.
			if (GameCanvas.careerMode && (GameCanvas.gameType != 7)) {

				GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Screens.getString(109),
						10, GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, Graphics.TOP | Graphics.LEFT);

				GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Screens.formatNumberWithCommas(GameCanvas.careerScore),
						118, GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, Graphics.TOP | Graphics.RIGHT);
				GameCanvas.statsRow++;
			} else if (GameCanvas.gameType != 7) {

				GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Screens.getString(109),
						10, GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, Graphics.TOP | Graphics.LEFT);

				GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Screens.formatNumberWithCommas(GameCanvas.lifetimeScore),
						118, GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, Graphics.TOP | Graphics.RIGHT);
				GameCanvas.statsRow++;
			}

			// Each stat row is 9 pixels below the previous one; the 0 * statsRow terms add
			// nothing.
			BoardLogic.drawStatRow(GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, 107,
					new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.levelTilesCleared, 10, -1)));
			GameCanvas.statsRow++;

			BoardLogic.drawStatRow(GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, 110,
					new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.statsMatches, 10, -1)));
			GameCanvas.statsRow++;

			BoardLogic.drawStatRow(GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, 91,
					new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.levelMostLinesAtOnce, 10, -1)));
			GameCanvas.statsRow++;

			BoardLogic.drawStatRow(GameCanvas.statsTop + GameCanvas.statsRow * 9 + 0 * GameCanvas.statsRow, 92,
					new String(GameCanvas.charBuffer, 0, Screens.writeDigits(GameCanvas.statsMoves, 10, -1)));
			GameCanvas.statsRow++;

			for (int i = 0; i < GameCanvas.rankedColorCount; i++) {

				// Colors are spread evenly across the 128-pixel width. Example: 2 colors sit at 42
				// and 85.
				px = ((i + 1) * 128) / (GameCanvas.rankedColorCount + 1);

				int finalAmount = GameCanvas.gemCollected[GameCanvas.colorRanking[i]];

				GameCanvas.headerFont.drawString(GameCanvas.bufferGraphics, Integer.toString(finalAmount), px, (GameCanvas.statsTop + 6 + 63 + 3) + 0 * GameCanvas.statsRow + 3, Graphics.TOP | Graphics.HCENTER);
			}

		}

		// The screen pass copies the buffer and draws the color pieces above their counts, reusing
		// the same positions.
		if (GameCanvas.redrawScreen != 0) {
			GameCanvas.redrawScreen = 0;

			g.drawImage(GameCanvas.bufferImage, 0, 0, 0);

			GameCanvas.messageY = 144;

			GameCanvas.drawMessage(g, GameCanvas.headerFont, Screens.getString(394), 1);

			for (int i = 0; i < GameCanvas.rankedColorCount; i++) {

				int px = ((i + 1) * 128) / (GameCanvas.rankedColorCount + 1);

				BoardLogic.drawPiece(g, GameCanvas.colorRanking[i], px, GameCanvas.statsTop + 6 + 54 + 3 + 0 + 5, true);
			}

		}

		// The level progress display is drawn on every call, outside both redraw tests.
		Screens.drawLevelProgress(g);

	}

	/**
	 * Runs the memory pair mode each frame. A confirm press picks a hidden cell, timer 2 reveals
	 * the picks, timer 6 compares them, and timer 10 hides a wrong pair or ends the level. Timer
	 * 12 after the last pair saves and goes to substate 6. A pick resets subStateTimer to 0, which
	 * restarts this schedule.
	 */
	public static void updateMemoryGame() {

		if (! GameCanvas.levelComplete) {
			// gameTimer wraps every 12 frames, and each wrap adds a second of play time and takes
			// one from timeLeft.
			GameCanvas.gameTimer++;
			if (GameCanvas.gameTimer >= 12) {
				GameCanvas.gameTimer = 0;

				GameCanvas.playTime++;
				GameCanvas.timeLeft--;
			}

			GameCanvas.subStateTimer++;

			BoardLogic.moveCursor();

			// A confirm press picks the cursor cell if it is hidden (25) and not already picked;
			// at most two picks are open at once.
			if ((GameCanvas.keysDown & (16384 | 32)) != 0) {

				if ((GameCanvas.firstPick == -1) || (GameCanvas.secondPick == -1)) {

					int cell = GameCanvas.cursorX + GameCanvas.cursorY * 8;

					// Only hidden cells that are not already open can be picked
					if ((GameCanvas.cells[cell] == 25) && ((cell != GameCanvas.firstPick) && (cell != GameCanvas.secondPick))) {

						Screens.startSound(0);
						GameCanvas.subStateTimer = 0;

						addSprite(new Sprite(1, new int[] { 3 }, GameCanvas.sprites[30], GameCanvas.boardX + GameCanvas.cellOffsetX[cell], GameCanvas.boardY + GameCanvas.cellOffsetY[cell], null));

						if (GameCanvas.firstPick == -1) {
							GameCanvas.firstPick = cell;
						} else {
							GameCanvas.secondPick = cell;
						}

						if (GameCanvas.firstPick == GameCanvas.secondPick) {
							GameCanvas.firstPick = -1;
							GameCanvas.secondPick = -1;
						}

					}
				}

				// A turn is counted on each press made while both picks are set.
				if ((GameCanvas.firstPick != -1) && (GameCanvas.secondPick != -1)) {
					GameCanvas.turnsTaken++;
				}

			}

			// undoAvailable finishes the level at once. subStateTimer 10 makes the completion
			// check below run this frame, and turnsTaken equal to the pair count gives a skill of
			// 100.
			if (GameCanvas.undoAvailable) {
				GameCanvas.flashColor = 0;

				GameCanvas.subStateTimer = 10;
				GameCanvas.hiddenCellCount = 0;
				GameCanvas.timeWarning = GameCanvas.boardWidth * GameCanvas.boardHeight;
				GameCanvas.turnsTaken = GameCanvas.boardWidth * GameCanvas.boardHeight / 2;

				GameCanvas.mode5Completed[GameCanvas.mode5Level] = 1;
			}

		} else {

			GameCanvas.subStateTimer++;

		}

		// Reveal the picked cells
		if (GameCanvas.subStateTimer == 2) {

			// matchMask holds each cell's hidden color; copying it into cells shows the color.
			if (GameCanvas.firstPick != -1) GameCanvas.cells[GameCanvas.firstPick] = GameCanvas.matchMask[GameCanvas.firstPick];
			if (GameCanvas.secondPick != -1) GameCanvas.cells[GameCanvas.secondPick] = GameCanvas.matchMask[GameCanvas.secondPick];

		}

		// On a match, burst sprites are added and both cells get bit 32768. Frame 9 of sprite 30
		// is painted into the buffer, along with the background piece when there is one.
		if (GameCanvas.subStateTimer == 6 && (GameCanvas.firstPick != -1) && (GameCanvas.secondPick != -1)) {

			if (GameCanvas.matchMask[GameCanvas.firstPick] == GameCanvas.matchMask[GameCanvas.secondPick]) {

				int x1 = GameCanvas.boardX + GameCanvas.cellOffsetX[GameCanvas.firstPick] + 16 / 2;
				int y1 = GameCanvas.boardY + GameCanvas.cellOffsetY[GameCanvas.firstPick] + 16 / 2;

				addSprite(new Sprite(1, new int[] { 0 }, GameCanvas.sprites[32 + GameCanvas.matchMask[GameCanvas.firstPick]], x1, y1, null));

				GameCanvas.insertEffect(new Sprite(1, new int[] { 0, GameCanvas.matchMask[GameCanvas.firstPick] }, GameCanvas.gemSprite, x1, y1, null), 1);

				int x2 = GameCanvas.boardX + GameCanvas.cellOffsetX[GameCanvas.secondPick] + 16 / 2;
				int y2 = GameCanvas.boardY + GameCanvas.cellOffsetY[GameCanvas.secondPick] + 16 / 2;

				addSprite(new Sprite(1, new int[] { 0 }, GameCanvas.sprites[32 + GameCanvas.matchMask[GameCanvas.secondPick]], x2, y2, null));

				addSprite(new Sprite(1, new int[] { 0, GameCanvas.matchMask[GameCanvas.secondPick] }, GameCanvas.gemSprite, x2, y2, null));

				// Bit 32768 keeps matched cells from reading as 25, so they cannot be picked
				// again.
				GameCanvas.cells[GameCanvas.firstPick] |= 32768;
				GameCanvas.cells[GameCanvas.secondPick] |= 32768;

				GameCanvas.sprites[30].paintFrame(GameCanvas.bufferGraphics, 9, GameCanvas.boardX + GameCanvas.cellOffsetX[GameCanvas.firstPick], GameCanvas.boardY + GameCanvas.cellOffsetY[GameCanvas.firstPick], 0, 0, 0);
				GameCanvas.sprites[30].paintFrame(GameCanvas.bufferGraphics, 9, GameCanvas.boardX + GameCanvas.cellOffsetX[GameCanvas.secondPick], GameCanvas.boardY + GameCanvas.cellOffsetY[GameCanvas.secondPick], 0, 0, 0);

				if (GameCanvas.backgroundSprite != null) {

					// The background module index uses boardWidth as its row stride. Example: cell
					// 10 (x 2, y 1) on a 4-wide board gives module 6.
					int module = GameCanvas.firstPick % 8 + (GameCanvas.firstPick / 8) * GameCanvas.boardWidth;
					GameCanvas.backgroundSprite.paintModule(GameCanvas.bufferGraphics, module, GameCanvas.boardX + GameCanvas.cellOffsetX[GameCanvas.firstPick], GameCanvas.boardY + GameCanvas.cellOffsetY[GameCanvas.firstPick], 0);

					module = GameCanvas.secondPick % 8 + (GameCanvas.secondPick / 8) * GameCanvas.boardWidth;
					GameCanvas.backgroundSprite.paintModule(GameCanvas.bufferGraphics, module, GameCanvas.boardX + GameCanvas.cellOffsetX[GameCanvas.secondPick], GameCanvas.boardY + GameCanvas.cellOffsetY[GameCanvas.secondPick], 0);

				}

				// timeWarning counts revealed cells and goes up as hiddenCellCount goes down.
				GameCanvas.hiddenCellCount -= 2;
				GameCanvas.timeWarning += 2;

				GameCanvas.firstPick = -1;
				GameCanvas.secondPick = -1;

			} else {

				Screens.startSound(18);

			}
		}

		if (GameCanvas.subStateTimer == 10) {
			if (GameCanvas.hiddenCellCount == 0) {

				GameCanvas.levelComplete = true;
				GameCanvas.mode5Completed[GameCanvas.mode5Level] = 1;

				// Skill is pairs * 100 / turns. Example: 4x4 with 10 turns gives 8 * 100 / 10 =
				// 80.
				int skill = (GameCanvas.turnsTaken == 0) ? 0 : (GameCanvas.boardWidth * GameCanvas.boardHeight / 2 * 100 / GameCanvas.turnsTaken);

				if ((! GameCanvas.careerMode) && (skill > GameCanvas.bestMemorySkill)) GameCanvas.bestMemorySkill = skill;

				return;

			}

			// A wrong pair is hidden again
			if ((GameCanvas.firstPick != -1) && (GameCanvas.secondPick != -1) && (GameCanvas.matchMask[GameCanvas.firstPick] != GameCanvas.matchMask[GameCanvas.secondPick])) {

				// A wrong pair is hidden again 4 frames after the compare at timer 6.
				GameCanvas.cells[GameCanvas.firstPick] = 25;
				GameCanvas.cells[GameCanvas.secondPick] = 25;
				GameCanvas.cellBackup[GameCanvas.firstPick] = -1;
				GameCanvas.cellBackup[GameCanvas.secondPick] = -1;

				GameCanvas.firstPick = -1;
				GameCanvas.secondPick = -1;

			}
		}

		// After the level completes, subStateTimer keeps counting from 10, so this runs two frames
		// later.
		if ((GameCanvas.hiddenCellCount == 0) && (GameCanvas.subStateTimer == 12)) {

			if (GameCanvas.backgroundSprite != null) {
				GameCanvas.backgroundSprite = null;
				System.gc();
			}

			persistGame(true);

			GameCanvas.subStateTimer = 0;
			GameCanvas.particleCount = 0;
			clearSprites();
			BoardLogic.setSubState(6);

		}

	}

	/**
	 * The buffer pass draws the help popup and the two soft-key labels 71 and 66. The screen pass
	 * copies the buffer and draws the animated demo on top.
	 */
	public static void drawDemoScreen(Graphics g) {
		if (GameCanvas.redrawBuffer != 0) {
			GameCanvas.redrawBuffer = 0;

			ScreenRenderer.refreshScreen();
			drawHelpDemo(GameCanvas.bufferGraphics, true);

			int[] softKeys = new int[] { 71, 66 };

			ScreenRenderer.drawCommands(GameCanvas.bufferGraphics, softKeys[0], softKeys[1]);

		}

		if (GameCanvas.redrawScreen != 0) {
			GameCanvas.redrawScreen = 0;

			g.drawImage(GameCanvas.bufferImage, 0, 0, 0);

			drawHelpDemo(g, false);

		}
	}

	/**
	 * dialogId -1 makes isDialogOpen false. Every cell is marked for repaint to clear the area the
	 * dialog covered.
	 */
	public static void closeDialog() {
		GameCanvas.dialogId = -1;
		Screens.resetInputState(0);
		GameCanvas.redrawScreen = -1;
		GameCanvas.redrawBuffer = -1;
		for (int i = 0; i < 64; i++) {
			GameCanvas.cellRedraw[i] = 2;
		}
	}

	/**
	 * The buffer is rebuilt only when redrawScreen is set. The label exists only at subStateTimer
	 * 0, and the frame is sized from its wrapped height.
	 */
	public static void drawLevelEndBanner(Graphics g) {
		if (GameCanvas.redrawScreen != 0) {

			if (GameCanvas.redrawBuffer != 0) {
				BoardLogic.drawStatusPanel(GameCanvas.hudFont);
				GameCanvas.redrawBuffer = 0;
			}

			GameCanvas.bufferGraphics.setClip(0, 0, 128, 160);

			String label = null;

			GameCanvas.redrawScreen = 0;

			if (GameCanvas.subStateTimer == 0) {
				label = Screens.getString(392);
			}

			int wrapWidth = 104;
			// This first wrap fills Font.lineSizes, which the height formula below reads.
			GameCanvas.textFont.wrapText(label, wrapWidth);

			// Example: 2 lines with lineH 10 and spacing 1 give 16 + 20 + 1 = 37, then 53 after
			// the padding below. The frame top is 85 - 26 = 59.
			int frameHeight = 16 + (Font.lineSizes[0] * Font.lineH + (Font.lineSizes[0] - 1) * GameCanvas.textFont.lineSpacing);

			frameHeight += 16;

			GameCanvas.drawFrame(GameCanvas.bufferGraphics, 85 - (frameHeight >> 1), frameHeight, false, null, null, false, true);

			short[] lines = GameCanvas.textFont.wrapText(label, wrapWidth);

			// titleStyle 1 chooses the other label color.
			if (GameCanvas.titleStyle == 1) {
				GameCanvas.fontPalette.setColor(15267984);
			} else {
				GameCanvas.fontPalette.setColor(16759296);
			}

			GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, label, lines, 64, 80, 0, -1, Graphics.VCENTER | Graphics.HCENTER);

		}

		g.drawImage(GameCanvas.bufferImage, 0, 0, 0);

		GameCanvas.drawMessage(g, GameCanvas.headerFont, Screens.getString(394), 1);

	}

	/**
	 * Each confirm press increments subStateTimer. drawLevelIntro raises it from 0 to 1 on its
	 * first draw, so one press reaches 2 and returns to previousSubState.
	 */
	public static void updateLevelIntro() {
		if ((GameCanvas.keysDown & (16384 | 32)) != 0) {

			Screens.startSound(2);
			GameCanvas.subStateTimer++;
			GameCanvas.redrawScreen = -1;

			for (int i = 0; i < 64; i++) {
				GameCanvas.cellRedraw[i] = 2;
			}

			// Returning to the saved substate forces a full redraw of the buffer and of every
			// cell.
			if (GameCanvas.subStateTimer == 2) {
				BoardLogic.setSubState(GameCanvas.previousSubState);
				GameCanvas.subStateTimer = 0;
				GameCanvas.redrawBuffer = -1;
				for (int i = 0; i < 64; i++) {
					GameCanvas.cellRedraw[i] = 2;
				}
			}

		}
	}

	/**
	 * Reverses trackSprite; the flag stops a sprite from being counted down twice.
	 */
	public static void untrackSprite(Sprite sprite) {
		if (sprite.tracked) {
			sprite.tracked = false;
			GameCanvas.trackedEffectCount--;
		}
	}

	/**
	 * Sets what happens after the chapter finishes loading, then switches to state 21.
	 */
	public static void loadAndStartLevel() {
		GameCanvas.redrawBuffer = -1;

		GameCanvas.setAfterChapterLoad(4);

		ScreenRenderer.switchState(21);
	}

	/**
	 * Rebuilds the intro popup when redrawScreen is set. The first draw moves subStateTimer from 0
	 * to 1, and the text is built from that point: a chapter and level label, and a goal line for
	 * the mode.
	 */
	public static void drawLevelIntro(Graphics g) {

		if (GameCanvas.redrawScreen != 0) {

			String label = null;
			String goalText = null;
			String caption = null;

			for (int i = 0; i < 64; i++) {
				GameCanvas.cellRedraw[i] = 2;
			}

			BoardLogic.drawBoard(GameCanvas.bufferGraphics);
			BoardLogic.renderBoard();

			GameCanvas.redrawScreen = 0;
			GameCanvas.redrawBuffer = 0;

			if (GameCanvas.subStateTimer == 0) {
				caption = null;
				GameCanvas.subStateTimer++;
			}

			if (GameCanvas.subStateTimer == 1) {

				// The label uses string 181 + chapter*2 + 1 and a level number counted from 1.
				// Example: chapter 0, level number 0 gives string 182 and "1".
				if (GameCanvas.gameType != 7)
					label = Screens.getString(181 + GameCanvas.unlockedChapter * 2 + 1) + "\n" + Screens.getString(83) + " " + Integer.toString(GameCanvas.levelNumber + 1);

				// The '*' in the text is replaced by the goal
				switch (GameCanvas.gameType) {
					default:
						break;

					case 0:
						goalText = Screens.getString(111);
						break;

					case 1: {
						String raw = Screens.getString(112);
						// The goal string must contain '*', because substring is used with the
						// index indexOf finds.
						int star = raw.indexOf('*');
						goalText = raw.substring(0, star) + Screens.formatNumberString(GameCanvas.scoreGoal) + raw.substring(star + 1);
						break;
					}

					case 2:
						goalText = Screens.getString(121);
						break;

					case 3: {
						String raw = Screens.getString(120);
						int star = raw.indexOf('*');
						goalText = raw.substring(0, star) + GameCanvas.targetCount + raw.substring(star + 1);
						break;
					}

					case 4:
						goalText = Screens.getString(115);
						break;

					case 5:
						goalText = Screens.getString(122);
						break;

					case 6: {
						String template = Screens.getString(116);
						// Bit masks pick the levels that use template 117: 0x5ca for background 4,
						// 0xfce for backgrounds 5 and 6. Example: 0x5ca has bit 1 set, so level 1
						// uses 117.
						if (GameCanvas.backgroundIndex == 4 && (0x5ca & 1 << GameCanvas.mode6Level) != 0) {
							template = Screens.getString(117);
						} else if ((GameCanvas.backgroundIndex == 6 || GameCanvas.backgroundIndex == 5) && (0xfce & 1 << GameCanvas.mode6Level) != 0) {
							template = Screens.getString(117);
						}
						int star = template.indexOf('*');
						String entity = Screens.getString(272 + GameCanvas.mode6Level);
						// The entity name is the part of string 272 + level before ':', so that
						// string must contain ':'.
						entity = entity.substring(0, entity.indexOf(':'));
						goalText = template.substring(0, star) + entity + template.substring(star + 1);
						break;
					}

					case 7:
						caption = Screens.getString(9);
						goalText = Screens.getString(114);
						break;

					case 8:

						if (GameCanvas.tileGoal) {
							goalText = Screens.getString(243);
							break;
						}

						if (GameCanvas.lineGoal) {
							goalText = Screens.getString(397);
							break;
						}

						String raw = Screens.getString(113);
						int star = raw.indexOf('*');
						goalText = raw.substring(0, star) + Screens.formatNumberString(GameCanvas.levelTargetScores[GameCanvas.level + 1]) + raw.substring(star + 1);
						break;
				}

			}

			int oldSpacing = GameCanvas.headerFont.lineSpacing;

			// Line spacing is set to 1 for this layout and restored at the end.
			GameCanvas.headerFont.lineSpacing = 1;

			int goalTop = 0;
			int total = 0;

			total += 16;

			if (label != null) {
				GameCanvas.textFont.wrapText(label, 104);
				// The total height is 16 plus the wrapped label height.
				total = 16 + (Font.lineSizes[0] * Font.lineH + (Font.lineSizes[0] - 1) * GameCanvas.textFont.lineSpacing);
			}

			if (goalText != null) {
				// The goal text starts 11 pixels above the running total.
				goalTop = total - 11;
				if (GameCanvas.careerMode && (label != null)) {
					GameCanvas.hudFont.wrapText(goalText, 104);
					total += Font.lineSizes[0] * Font.lineH + (Font.lineSizes[0] - 1) * GameCanvas.hudFont.lineSpacing;

				} else {
					GameCanvas.headerFont.wrapText(goalText, 104);
					total += Font.lineSizes[0] * Font.lineH + (Font.lineSizes[0] - 1) * GameCanvas.headerFont.lineSpacing;

				}

			}

			if (GameCanvas.gameType != 7) {
				// Frames outside type 7 are 30 pixels shorter.
				total -= 30;
			}

			if (caption == null) {
				GameCanvas.drawFrame(GameCanvas.bufferGraphics, 85 - ((total >> 1) + 0), total + 0, false, null, null, false, true);

			} else {
				GameCanvas.drawFrame(GameCanvas.bufferGraphics, 85 - (total >> 1), total, true, GameCanvas.headerFont, caption, false, true);

			}

			if (label != null) {

				short[] lines = GameCanvas.textFont.wrapText(label, 104);

				if (GameCanvas.titleStyle == 1) {
					GameCanvas.fontPalette.setColor(15267984);
				} else {
					GameCanvas.fontPalette.setColor(16759296);
				}

				GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, label, lines, 64, GameCanvas.popupTop - 5, 0, -1, Graphics.TOP | Graphics.HCENTER);
				GameCanvas.fontPalette.setColor(16777215);

			}

			int goalShift = 0;

			// The goal text moves up 17 pixels outside type 7 and down 10 pixels in type 7.
			if (GameCanvas.gameType != 7) {
				goalShift = -17;

			} else if (GameCanvas.gameType == 7) {
				goalShift = 10;
			}

			if (goalText != null) {

				if (GameCanvas.careerMode && (label != null)) {

					short[] lines = GameCanvas.headerFont.wrapText(goalText, 104);
					GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, goalText, lines, 64, GameCanvas.popupTop + goalTop + goalShift - 1, 0, -1, Graphics.TOP | Graphics.HCENTER);

				} else {

					short[] lines = GameCanvas.headerFont.wrapText(goalText, 104);
					GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, goalText, lines, 64, GameCanvas.popupTop + goalTop + goalShift, 0, -1, Graphics.TOP | Graphics.HCENTER);

				}

			}

			// Restores the spacing saved at the start so other screens are not affected.
			GameCanvas.headerFont.lineSpacing = oldSpacing;

		}

		g.drawImage(GameCanvas.bufferImage, 0, 0, 0);

		// titleStyle 5 uses message style 3 instead of 1.
		if (GameCanvas.titleStyle == 5) {
			GameCanvas.drawMessage(g, GameCanvas.headerFont, Screens.getString(394), 3);
			return;
		}
		GameCanvas.drawMessage(g, GameCanvas.headerFont, Screens.getString(394), 1);
	}

	/**
	 * Rolls 1..100. Below spareTileChance, a spare tile is placed if fewer than the maximum are on the
	 * board; otherwise a random colour from the active set is used.
	 */
	public static int pickRandomType(int x, int y) {

		// The roll is 1 to 100 and the test is strict. Example: spareTileChance 30 succeeds on
		// rolls 1 to 29, so 29 times in 100; a chance of 0 never succeeds.
		if (nextRandom(100) + 1 < GameCanvas.spareTileChance) {
			int spare = GameLogic.findSpareTile();
			if (spare != -1) return spare;
		}

		return GameCanvas.gemColors[nextRandom(GameCanvas.gemTypes)];
	}

	public static final int absValue(int value) {
		return (value < 0) ? -value : value;
	}

	/**
	 * Reads a little-endian int at pos. Masking each byte keeps a negative byte from setting the
	 * upper bits.
	 */
	public static int readIntLE(byte[] data, int pos) {
		return (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8) | ((data[pos++] & 0xFF) << 16) | ((data[pos] & 0xFF) << 24);
	}

	/**
	 * Picks the first mode4 level not yet completed and loads its entry from library /d7. Byte 0
	 * is the width and byte 1 the height, each capped at 7, followed by one byte per active cell
	 * in row order.
	 */
	private static void loadLevelResource() {
		GameCanvas.mode4Level = -1;
		if (GameCanvas.mode4Completed[14] == 1) {
			GameCanvas.mode4Completed[14] = 0;
		}
		while ((++GameCanvas.mode4Level < 14) && (GameCanvas.mode4Completed[GameCanvas.mode4Level] == 1));

		Screens.loadLibrary("/d7", true);
		byte[] buf = Screens.readLibEntry(GameCanvas.mode4Level, false);
		Screens.closeLibrary();

		// The width and height come from signed bytes, so the entry must hold positive values.
		GameCanvas.boardWidth = buf[0];
		GameCanvas.boardHeight = buf[1];

		if (GameCanvas.boardWidth > 7) GameCanvas.boardWidth = 7;
		if (GameCanvas.boardHeight > 7) GameCanvas.boardHeight = 7;

		GameCanvas.gemTypes = 6;

		int pos = 2;
		int cell = 0;

		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++, cell++) {

				GameCanvas.cellDelay[cell] = 0;

				if ((x >= GameCanvas.boardWidth) || (y >= GameCanvas.boardHeight)) {
					GameCanvas.cells[cell] = 26;
				} else {
					// Each byte is masked to 0-255 so a high byte is not read as negative.
					GameCanvas.cells[cell] = buf[pos++] & 255;

					// Bit 64 becomes low 6 bits | 0x1000. Bit 128 becomes low 6 bits | 0x80.
					// Example: 0x43 gives 0x1003. For 0xC2 the first rewrite gives 0x1002, which
					// clears bit 128, so the second rule no longer applies.
					if ((GameCanvas.cells[cell] & 64) != 0) GameCanvas.cells[cell] = (GameCanvas.cells[cell] & 63) | 0x1000;
					if ((GameCanvas.cells[cell] & 128) != 0) GameCanvas.cells[cell] = (GameCanvas.cells[cell] & 63) | 0x0080;

				}

				GameCanvas.cellOffsetX[cell] = x * 16;
				GameCanvas.cellOffsetY[cell] = y * 16;

				GameCanvas.cellTargetX[cell] = x * 16;
				GameCanvas.cellTargetY[cell] = y * 16;

				GameCanvas.cellBackup[cell] = GameCanvas.cells[cell];

				GameCanvas.cellRedraw[cell] = 2;
			}
		}

		GameCanvas.boardShuffling = true;

		GameCanvas.boardSettled = false;
		GameCanvas.possibleMoves = 0;
		GameCanvas.totalScore = 0;
		GameCanvas.displayScore = 0;
		// levelNumber is level % 7.
		GameCanvas.levelNumber = GameCanvas.level % 7;

		GameCanvas.boardLeft = GameCanvas.boardWidth;
		GameCanvas.boardTop = GameCanvas.boardHeight;
		// startLevelSetup recomputes these sizes after its switch, without the -1.
		GameCanvas.cellWidth = 16 * GameCanvas.boardLeft - 1;
		GameCanvas.cellHeight = 16 * GameCanvas.boardTop - 1;

	}

	/**
	 * Resets to the first page and copies the pages into the info fields.
	 */
	public static void setDialogPages(String[] names) {
		GameCanvas.dialogPages = names;
		GameCanvas.dialogPage = 0;
		GameCanvas.infoLines = names;
	}

	/**
	 * Color wave: sweeps across the board and marks every unmarked tile of the type. A first wave
	 * starts a timeline 800 ticks long. Later waves work out where the sweep is and extend
	 * colorWaveEndTimer.
	 */
	public static void spreadWave(int cx, int charge, int type) {

		if (GameCanvas.waveBombsFired < 127) GameCanvas.waveBombsFired++;
		if (GameCanvas.hudFlash < 0) GameCanvas.hudFlash += 2;
		else GameCanvas.hudFlash++;

		GameCanvas.clearScore += 5 * GameCanvas.bonusMultiplier;

		// A new wave adds 800 to its charge, and waveTime keeps that sum.
		if (GameCanvas.colorWaveTimer == -1) charge += 800;
		int waveTime = charge;

		// minx starts at 0xFFFF, so minx > 8 afterwards means no matching tile was found.
		int minx = 0xFFFF;
		int maxx = -1;

		// Find the columns that hold unmarked tiles of the type
		for (int y = 0, row = 0; y < GameCanvas.boardHeight; y++, row += 8) {
			for (int x = 0, cell = row; x < GameCanvas.boardWidth; x++, cell++) {
				if (((GameCanvas.cells[cell] & 0xFF) == type) && (GameCanvas.matchMask[cell] == 0) && (GameCanvas.cellLocked[cell] == 0)) {
					if (x > maxx) maxx = x;
					if (x < minx) minx = x;
				}
			}
		}

		BoardLogic.logMessage("px: " + cx + ", minx: " + minx + ", maxX: " + maxx);

		// A running wave with nothing left to mark stops here; a new wave goes on to set its
		// timers.
		if ((GameCanvas.colorWaveTimer != -1) && (minx > 8)) return;

		// lightningType counts each wave that gets past the check above.
		GameCanvas.lightningType++;

		int direction;

		// Is this a new wave?
		if (GameCanvas.colorWaveTimer == -1) {

			GameCanvas.colorWaveTimer = waveTime - 800;
			// The start direction is left when cx is below column 4, otherwise right. It flips
			// when no targets lie ahead. Example: cx 6 with maxx 5 turns left.
			GameCanvas.colorWaveDirection = ((cx-4) < 0) ? -1 : 1;

			if ((GameCanvas.colorWaveDirection == 1) && (cx >= maxx)) {
				GameCanvas.colorWaveDirection = -1;
			}

			if ((GameCanvas.colorWaveDirection == -1) && (cx <= minx)) {
				GameCanvas.colorWaveDirection = 1;
			}

			// With no targets, the end time is the start plus 800.
			if (minx > 8) {
				GameCanvas.colorWaveEndTimer = GameCanvas.colorWaveTimer + 800;
			} else if (GameCanvas.colorWaveDirection == 1) {

				if (minx >= cx) {
					// The sweep moves one column every 64 ticks. Example: 3 columns ahead gives
					// colorWaveEndTimer = waveTime + 192.
					GameCanvas.colorWaveEndTimer = waveTime + (maxx - cx) * 64;
				} else {
					// Targets behind the sweep: it runs to the right edge and back. Example: cx 2,
					// minx 0 gives (7 + 5) * 64 = 768 extra.
					GameCanvas.colorWaveEndTimer = waveTime + ((8 - (minx+1)) + (8 - (cx+1))) * 64;
				}

			} else if (maxx <= cx) {
				// Moving left with every target at or left of cx: (cx - minx) * 64.
				GameCanvas.colorWaveEndTimer = waveTime + (cx - minx) * 64;
			} else {
				// Moving left with targets on the right: the sweep reaches the left edge and
				// returns, (maxx + cx) * 64.
				GameCanvas.colorWaveEndTimer = waveTime + (maxx + cx) * 64;
			}

			direction = GameCanvas.colorWaveDirection;

			// colorWaveX is the screen centre of column cx.
			GameCanvas.colorWaveX = GameCanvas.boardX + (cx * 16) + (16 / 2);

		} else {

			// A later wave is never timed before the first wave's start plus 800.
			if (GameCanvas.colorWaveTimer > waveTime - 800) {
				waveTime = GameCanvas.colorWaveTimer + 800;
			}

			// The later-wave branch works out where the running sweep will be at waveTime,
			// starting from the sweep's start position.
			int sweepX = GameCanvas.colorWaveX;
			int toEdge;

			if (GameCanvas.colorWaveDirection == 1) {
				// toEdge is the time to the next edge, in units of 256 per 64 px.
				toEdge = (112 + GameCanvas.boardX + 8 - sweepX) / 64 << 8;
			} else {
				toEdge = (sweepX - GameCanvas.boardX - 8) / 64 << 8;
			}

			// sweepTime is when the first wave actually started moving.
			int sweepTime = GameCanvas.colorWaveTimer + 800;
			direction = GameCanvas.colorWaveDirection;

			// Bounce the wave between the board edges
			for (; sweepTime + toEdge < waveTime; toEdge = 256) {
				// Each pass adds one full crossing of 256 and flips the direction at the edge.
				sweepTime += toEdge;
				sweepX = (direction *= -1) == 1 ? GameCanvas.boardX + 8 : 112 + GameCanvas.boardX + 8;
			}

			// Moves 64 pixels per 256 ticks, one pixel every 4 ticks.
			int pos = sweepX + direction * ((waveTime - sweepTime) * 64 >> 8);

			// cx becomes the column under the sweep at waveTime.
			cx = (pos - GameCanvas.boardX - 8) / 16;
			int end = waveTime + (direction * (pos - GameCanvas.boardX - cx * 16) / 64 << 8);

			if (GameCanvas.colorWaveDirection == 1) {

				if (minx >= cx) {
					// The end time is only ever pushed later, never earlier.
					GameCanvas.colorWaveEndTimer = (GameCanvas.colorWaveEndTimer > end + (minx - cx) * 64) ? GameCanvas.colorWaveEndTimer : end + (minx - cx) * 64;
				} else {
					GameCanvas.colorWaveEndTimer = (GameCanvas.colorWaveEndTimer > end + (8 - (minx+1) + 8 - (cx+1)) * 64) ? GameCanvas.colorWaveEndTimer
							: end + (8 - (minx+1) + 8 - (cx+1)) * 64;
				}

			} else if (maxx <= cx) {
				GameCanvas.colorWaveEndTimer = (GameCanvas.colorWaveEndTimer > end + (cx - maxx) * 64) ? GameCanvas.colorWaveEndTimer : end + (cx - maxx) * 64;
			} else {
				GameCanvas.colorWaveEndTimer = (GameCanvas.colorWaveEndTimer > end + (maxx + cx) * 64) ? GameCanvas.colorWaveEndTimer : end + (maxx + cx) * 64;
			}

		}

		// Marks the columns from cx towards maxx, then back from cx-1 towards minx. Every mark
		// uses delay 20, whatever charge was passed in.
		if (direction == 1) {

			for (int col = cx; col <= maxx; col++) {
				int row = 0;
				int cell = col;
				while (row < GameCanvas.boardHeight) {
					markTile(cell, 20, type);
					row++;
					cell += 8;
				}
			}

			// This return leaves the method; the left-moving branch ends the same way by falling
			// through.
			if (cx > 0) {
				for (int col = cx - 1; col >= minx; col--) {
					int row = 0;
					int cell = col;
					while (row < GameCanvas.boardHeight) {
						markTile(cell, 20, type);
						row++;
						cell += 8;
					}
				}
				return;
			}

		} else {

			for (int col = cx; col >= minx; col--) {
				int row = 0;
				int cell = col;
				while (row < GameCanvas.boardHeight) {
					markTile(cell, 20, type);
					row++;
					cell += 8;
				}
			}

			// cx below 7 means there are columns to the right left to mark.
			if (cx < 7) {
				for (int col = cx + 1; col <= maxx; col++) {
					int row = 0;
					int cell = col;
					while (row < GameCanvas.boardHeight) {
						markTile(cell, 20, type);
						row++;
						cell += 8;
					}
				}
			}

		}

	}

	/**
	 * Returns a direction index from 1 to 72 for the path from cell (x, y) to (x2, y2). dy is
	 * inverted so up counts as positive. The two cells must differ, because each branch divides by
	 * dx or dy. Example: (2,1) to (4,0) gives dx 2, dy 1, so 1 + quantizeAngle(1260) = 6.
	 */
	private static int angleBetween(int x, int y, int x2, int y2) {

		int dx = (x2 - x);
		int dy = (y - y2);

		// Example: straight right (dx 1, dy 0) gives 1, and straight up (dx 0, dy 1) gives 19.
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
		if (bearing == 72) bearing = 36;

		return (1 + bearing);

	}

	// Moves every cell towards its target position; returns true while something moves
	public static boolean moveCellsToTargets(int cellSize, int speed, int alpha) {

		// active becomes true while any cell is still counting down its delay or is far from its
		// target.
		boolean active = false;

		int y = 0;
		int row = 0;
		while (y < GameCanvas.boardHeight) {
			int x = 0;
			int cell = row;
			while (x < GameCanvas.boardWidth) {

				// A delayed cell only counts down this frame and does not move.
				if (GameCanvas.cellDelay[cell] > 0) {

					GameCanvas.cellDelay[cell]--;
					if (GameCanvas.cellDelay[cell] < 0) {
						GameCanvas.cellDelay[cell] = 0;
					}

					active = true;

				} else {

					int pos = GameCanvas.cellOffsetX[cell];
					int target = GameCanvas.cellTargetX[cell];

					if (pos != target) {
						int i = 1;
						while (i > 0) {
							i--;
							// The halving steps and the alpha test bring pos toward target, so the
							// remaining distance is at most alpha.
							if (absValue(pos - target) > alpha) {
								pos = (((pos + target) / 2) + target) / 2;
							}
							pos = (pos + target) / 2;
						}

						if (absValue(pos - target) > alpha) {
							pos = (pos * 0 + target * 1) * 0 + target * 1;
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

						// next * 0 + target * 1 evaluates to target, so the offset is set to its
						// target here. active has already recorded whether the distance was at
						// least cellSize + speed.
						GameCanvas.cellOffsetX[cell] = next * 0 + target * 1;
					}

					pos = GameCanvas.cellOffsetY[cell];
					target = GameCanvas.cellTargetY[cell];

					if (pos != target) {
						int i = 1;
						while (i > 0) {
							i--;
							if (absValue(pos - target) > alpha) {
								pos = (((pos + target) / 2) + target) / 2;
							}
							pos = (pos + target) / 2;
						}

						if (absValue(pos - target) > alpha) {
							pos = (pos * 0 + target * 1) * 0 + target * 1;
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

						GameCanvas.cellOffsetY[cell] = next * 0 + target * 1;
					}

				}

				x++;
				cell++;
			}

			y++;
			row += 8;

		}

		return active;

	}

	/**
	 * clearTick advances only while timeLow is set; otherwise chained cells share the same tick.
	 */
	public static void advanceClearTick() {

		if (! GameCanvas.timeLow) return;

		GameCanvas.clearTick++;

	}

	/**
	 * Sets both the countdown and the per-page time that dialog 4 reloads after each page.
	 */
	public static void setDialogTimer(int duration) {
		GameCanvas.dialogTimer = duration;
		GameCanvas.dialogPageTime = duration;
		Screens.resetInputState(0);
	}

	/**
	 * Queues the zone tip once when its bit 512 is unseen and any zone is active. Flag 768 is ORed
	 * into the seen sets by showNextTip, and it includes bit 512.
	 */
	private static void queueZoneTip() {
		if (GameCanvas.tipMode == 0) return;

		int seenFlags;
		if (GameCanvas.tipMode == 1) {
			seenFlags = GameCanvas.tipsSeen;
		} else {
			seenFlags = GameCanvas.levelTipsSeen;
		}

		if ((seenFlags & 512) == 0) {

			for (int i = 0; i < GameCanvas.zoneActive.length; i++) {
				if (GameCanvas.zoneActive[i] == 1) {

					boolean found = false;
					// This check runs for each active zone, so the tip is still queued only once.
					for (int k = 0; k < GameCanvas.tipCount; k++) {
						if (GameCanvas.tipQueue[k] == 768) {
							found = true;
						}
					}

					if (! found) {
						GameCanvas.tipQueue[GameCanvas.tipCount] = 768;
						GameCanvas.tipIcons[GameCanvas.tipCount] = 8192;
						GameCanvas.tipCount++;
					}

				}
			}
		}

	}

	/**
	 * Builds the memory board, then clears the score.
	 */
	private static void startMemoryLevel() {

		GameLogic.setupMemoryLevel();

		GameCanvas.totalScore = 0;
		GameCanvas.displayScore = 0;

		BoardLogic.endTutorial();

	}

	/**
	 * Line bomb: clears along a row (horizontal) or a column from (x, y). Each side stops at an
	 * empty cell or a wall. Specials it hits fire 10 ticks later, across the other axis.
	 */
	public static void propagateExplosion(int x, int y, boolean horizontal, int charge) {

		int lineX;
		int lineY;
		int cell;
		int pos;

		if (GameCanvas.lineBombsFired < 127) GameCanvas.lineBombsFired++;
		if (GameCanvas.hudFlash < 0) GameCanvas.hudFlash += 2;
		else GameCanvas.hudFlash++;

		GameCanvas.clearScore += 5 * GameCanvas.bonusMultiplier;

		if (horizontal) {
			// The origin cell records which axis fired. resolveMatches picks the burst frames from
			// bits 1 and 2, then clears them.
			GameCanvas.cellBombDirections[y * 8 + x] |= 1;

			// The score area spans the whole row, so the score popup centres across the board
			// width.
			GameCanvas.clearMinX = 0;
			GameCanvas.clearMaxX = GameCanvas.boardWidth - 1;

			// To the left
			lineX = x - 1;
			lineY = y;

			// The left side starts at x-1 and stops at an empty cell (25), a wall or 26.
			for (pos = lineX; pos >= 0; pos--) {

				cell = pos + lineY * 8;

				if ((GameCanvas.cells[cell] == 25) || (BoardLogic.isWall(GameCanvas.cells[cell])) || (GameCanvas.cells[cell] == 26))
					break;

				if (GameCanvas.cellClearTick[cell] == 0) onTileActivated(cell);

				if ((GameCanvas.cellClearDelay[cell] == 0) || (GameCanvas.cellClearDelay[cell] > charge)) {
					GameCanvas.cellClearDelay[cell] = (byte)charge;
				}

				if ((GameCanvas.cellClearTick[cell] == 0) || (GameCanvas.cellClearTick[cell] > GameCanvas.clearTick)) {
					GameCanvas.cellClearTick[cell] = GameCanvas.clearTick;
					advanceClearTick();

					GameCanvas.matchMask[cell] = 2;

					if ((GameCanvas.cells[cell] & 3840) != 0) {
						explodeArea(pos, lineY, charge + 10);

					} else if ((GameCanvas.cells[cell] & 4096) != 0) {
						// Chained line bombs fire along the other axis.
						propagateExplosion(pos, lineY, false, charge + 10);

					} else if ((GameCanvas.cells[cell] & 65536) != 0) {
						spreadWave(pos, charge + 10, -1);

					} else if ((GameCanvas.cells[cell] & 524288) != 0) {
						GameCanvas.bonusEnding = true;

					}

				}

			}

			// To the right
			lineX = x;
			lineY = y;

			// The right side includes the origin cell. Meeting 26 returns, which ends the method
			// because this is its last step.
			for (pos = lineX; pos < GameCanvas.boardWidth; pos++) {

				cell = pos + lineY * 8;

				if ((GameCanvas.cells[cell] == 25) || (BoardLogic.isWall(GameCanvas.cells[cell])))
					break;

				if (GameCanvas.cells[cell] == 26)
					return;

				if (GameCanvas.cellClearTick[cell] == 0) onTileActivated(cell);

				if ((GameCanvas.cellClearDelay[cell] == 0) || (GameCanvas.cellClearDelay[cell] > charge)) {
					GameCanvas.cellClearDelay[cell] = (byte)charge;
				}

				if ((GameCanvas.cellClearTick[cell] == 0) || (GameCanvas.cellClearTick[cell] > GameCanvas.clearTick)) {
					GameCanvas.cellClearTick[cell] = GameCanvas.clearTick;
					advanceClearTick();

					GameCanvas.matchMask[cell] = 2;

					if ((GameCanvas.cells[cell] & 3840) != 0) {
						explodeArea(pos, lineY, charge + 10);

					} else if ((GameCanvas.cells[cell] & 4096) != 0) {
						propagateExplosion(pos, lineY, false, charge + 10);

					} else if ((GameCanvas.cells[cell] & 65536) != 0) {
						spreadWave(pos, charge + 10, -1);

					} else if ((GameCanvas.cells[cell] & 524288) != 0) {
						GameCanvas.bonusEnding = true;
					}

				}
			}

		} else {

			// The vertical blast sets bit 2 on the origin cell.
			GameCanvas.cellBombDirections[y * 8 + x] |= 2;

			GameCanvas.clearMinY = 0;
			GameCanvas.clearMaxY = GameCanvas.boardHeight - 1;

			// Upwards
			lineX = x;
			lineY = y - 1;

			for (pos = lineY; pos >= 0; pos--) {

				cell = lineX + pos * 8;

				if ((GameCanvas.cells[cell] == 25) || (BoardLogic.isWall(GameCanvas.cells[cell])) || (GameCanvas.cells[cell] == 26))
					break;

				if (GameCanvas.cellClearTick[cell] == 0) onTileActivated(cell);

				if ((GameCanvas.cellClearDelay[cell] == 0) || (GameCanvas.cellClearDelay[cell] > charge)) {
					GameCanvas.cellClearDelay[cell] = (byte)charge;
				}

				if ((GameCanvas.cellClearTick[cell] == 0) || (GameCanvas.cellClearTick[cell] > GameCanvas.clearTick)) {

					GameCanvas.cellClearTick[cell] = GameCanvas.clearTick;
					advanceClearTick();

					// Vertical blasts mark matchMask 1, and horizontal blasts mark 2.
					GameCanvas.matchMask[cell] = 1;

					if ((GameCanvas.cells[cell] & 3840) != 0) {
						explodeArea(lineX, pos, charge + 10);

					} else if ((GameCanvas.cells[cell] & 4096) != 0) {
						propagateExplosion(lineX, pos, true, charge + 10);

					} else if ((GameCanvas.cells[cell] & 65536) != 0) {
						spreadWave(lineX, charge + 10, -1);

					} else if ((GameCanvas.cells[cell] & 524288) != 0) {
						GameCanvas.bonusEnding = true;

					}

				}
			}

			// Downwards
			lineX = x;
			lineY = y;

			for (pos = lineY; pos < GameCanvas.boardHeight; pos++) {

				cell = lineX + pos * 8;

				if ((GameCanvas.cells[cell] == 25) || (BoardLogic.isWall(GameCanvas.cells[cell])))
					break;

				if (GameCanvas.cells[cell] == 26)
					return;

				if (GameCanvas.cellClearTick[cell] == 0) onTileActivated(cell);

				if ((GameCanvas.cellClearDelay[cell] == 0) || (GameCanvas.cellClearDelay[cell] > charge)) {
					GameCanvas.cellClearDelay[cell] = (byte)charge;
				}

				if ((GameCanvas.cellClearTick[cell] == 0) || (GameCanvas.cellClearTick[cell] > GameCanvas.clearTick)) {

					GameCanvas.cellClearTick[cell] = GameCanvas.clearTick;
					advanceClearTick();

					GameCanvas.matchMask[cell] = 1;

					if ((GameCanvas.cells[cell] & 3840) != 0) {
						explodeArea(lineX, pos, charge + 10);

					} else if ((GameCanvas.cells[cell] & 4096) != 0) {
						propagateExplosion(lineX, pos, true, charge + 10);

					} else if ((GameCanvas.cells[cell] & 65536) != 0) {
						spreadWave(lineX, charge + 10, -1);

					} else if ((GameCanvas.cells[cell] & 524288) != 0) {
						GameCanvas.bonusEnding = true;

					}

				}
			}

		}

	}

	/**
	 * Runs the game-over sequence each frame. It saves the score once, handles locked scores, and
	 * on frame 1 reveals cells (type 0) or banks the score (type 7). Frames 2 to 29 sweep the
	 * backup, and frame 30 opens the type 7 dialog or the game-over menu.
	 */
	public static void updateGameOver() {

		// levelStartScore 0 means this is the first frame: the current score is stored and one
		// save is allowed.
		if (GameCanvas.levelStartScore == 0) {

			GameCanvas.canSave = true;

			GameCanvas.levelStartScore = GameCanvas.totalScore;

		}

		if (GameCanvas.gameType == 7) {

			GameCanvas.scoreLocked = true;

		}

		// Records and saves the score outside career and challenge play, only while canSave holds.
		if ((GameCanvas.totalScore > 0) && (! GameCanvas.careerMode) && (! GameCanvas.challengeLevel) && GameCanvas.canSave) {

			Screens.recordScore((int)(System.currentTimeMillis() / 86400000L));
			GameLogic.persistGame(true);

		}

		// A locked score restores the stored value and disables further saves; type 7 always
		// locks.
		if (GameCanvas.scoreLocked) {
			// Restore the value and don't store it
			GameCanvas.totalScore = GameCanvas.levelStartScore;

			GameCanvas.canSave = false;

		}

		if (GameCanvas.xpUpdatePending) Screens.addExperience();

		GameCanvas.subStateTimer++;

		if (GameCanvas.subStateTimer == 1) {

			GameCanvas.statsShown = false;

			if (GameCanvas.gameType == 0) {
				for (int i = 0; i < 64; i++) {
					// In type 0, cells whose backup is below 5 and not -1 become 26 and get a
					// reveal mark and a sprite.
					if ((GameCanvas.cellBackup[i] != -1) && (GameCanvas.cellBackup[i] < 5)) {
						GameCanvas.cells[i] = 26;

						int x = (i % 8) * 16;
						int y = (i / 8) * 16;

						BoardLogic.markRevealedCell(x, y, 200);

						int screenX = x + GameCanvas.boardX;
						int screenY = y + GameCanvas.boardY;

						addSprite(new Sprite(1, new int[] { 0 }, GameCanvas.sprites[30], screenX, screenY, null));

					}
				}
				BoardLogic.markAllCellsForRedraw();

			} else if (GameCanvas.gameType == 7) {

				GameCanvas.lifetimeScore += GameCanvas.totalScore;

				if (GameCanvas.totalScore > GameCanvas.highestScore) {
					GameCanvas.highestScore = GameCanvas.totalScore;
				}

				Screens.recordScore((int)(System.currentTimeMillis() / 86400000L));
				GameLogic.persistGame(true);
			}
		}

		if (GameCanvas.gameType == 0) {
			if (GameCanvas.subStateTimer == 4) {
			}

		} else {
			// Other types sweep cellBackup back to -1 from both ends during frames 2 to 29.
			if ((GameCanvas.subStateTimer >= 2) && (GameCanvas.subStateTimer < 30)) {
				// Clear the board from both ends towards the middle
				int step = GameCanvas.subStateTimer - 2;

				if (step >= 0) {
					int x = step % GameCanvas.boardWidth;
					int y = step / GameCanvas.boardWidth;

					int cell = x + y * 8;
					int mirrorCell = GameCanvas.boardWidth - x - 1 + (GameCanvas.boardHeight-y-1)*8;

					// Returning here only skips the rest of those frames; frame 30 lies outside
					// the sweep range.
					if (mirrorCell < cell) return;

					GameCanvas.cellBackup[cell] = -1;
					GameCanvas.cellBackup[mirrorCell] = -1;

				}
			}
		}

		// gameResult 1 is set at frame 30. Type 7 shows a 28-frame dialog whose slide-out goes to
		// results through dialogReturnsToMenu. Other types switch to state 2 with the game-over
		// commands.
		if (GameCanvas.subStateTimer == 30) {

			GameCanvas.gameResult = 1;

			if (GameCanvas.gameType == 7) {
				openDialog(1);
				setDialogText(Screens.getString(78));

				setDialogTitle(Screens.getString(3));
				measureDialog();

				setDialogTimer(28);
				setDialogSlideModes(5, 5);

				GameCanvas.dialogReturnsToMenu = true;
			} else {
				ScreenRenderer.switchState(2);
				GameCanvas.menuGameOver = new int[] { 77, 57, 58, 71, 65 };
				ScreenRenderer.setCommandList(GameCanvas.menuGameOver);
			}

			// Invalidates the bottom 11-pixel strip, where the command labels are drawn.
			BoardLogic.invalidateArea(0, (160 - 11), 127, 11);
		}

		// swapTarget is set to -1 on frames that reach the end.
		GameCanvas.swapTarget = -1;
	}

	/**
	 * Draws the dialog frame and title into the buffer with palette 1 and a title color. Both are
	 * restored after drawing.
	 */
	private static void drawDialogFrame() {

		GameCanvas.headerFont.wrapText(Screens.getString(394), 112);

		int halfHeight = GameCanvas.dialogHeight / 2;

		int oldPalette = GameCanvas.headerFont.palette;

		GameCanvas.fontPalette.setColor(16759296);

		GameCanvas.headerFont.setPalette(1);
		// tipQueue[tipCount] is the slot showNextTip just popped, since tipCount was decremented
		// first.
		if ((GameCanvas.tipQueue[GameCanvas.tipCount] & 512) == 512) {
			GameCanvas.drawFrame(GameCanvas.bufferGraphics, GameCanvas.dialogY - halfHeight + 9, GameCanvas.dialogHeight - 24, true, GameCanvas.headerFont, GameCanvas.dialogTitle, true, false);
		} else if (GameCanvas.dialogTitle.equals(Screens.getString(420) + "\n" + Screens.getString(12))) {
			GameCanvas.drawFrame(GameCanvas.bufferGraphics, GameCanvas.dialogY - halfHeight + 8, GameCanvas.dialogHeight - 20, true, GameCanvas.headerFont, GameCanvas.dialogTitle, true, false);
		} else {
			GameCanvas.drawFrame(GameCanvas.bufferGraphics, GameCanvas.dialogY - halfHeight + 15, GameCanvas.dialogHeight - 28, true, GameCanvas.headerFont, GameCanvas.dialogTitle, true, false);
		}
		GameCanvas.fontPalette.setColor(16777215);
		GameCanvas.headerFont.setPalette(oldPalette);

		// The skip label shows when titleX is 1, outside type 7.
		if (GameCanvas.titleX == 1 && (GameCanvas.gameType != 7)) {
			ScreenRenderer.drawSkipLabel();
		}

	}

	/**
	 * The buffer is copied, the two open picks are drawn above it, and then the sprites.
	 */
	public static void drawMemoryBoard(Graphics g) {

		BoardLogic.renderBoard();

		g.drawImage(GameCanvas.bufferImage, 0, 0, 0);

		if (GameCanvas.firstPick != -1)
			BoardLogic.drawPiece(g, GameCanvas.cells[GameCanvas.firstPick], GameCanvas.boardX + GameCanvas.cellOffsetX[GameCanvas.firstPick] + 16 / 2, GameCanvas.boardY + GameCanvas.cellOffsetY[GameCanvas.firstPick] + 16 / 2, false);
		if (GameCanvas.secondPick != -1)
			BoardLogic.drawPiece(g, GameCanvas.cells[GameCanvas.secondPick], GameCanvas.boardX + GameCanvas.cellOffsetX[GameCanvas.secondPick] + 16 / 2, GameCanvas.boardY + GameCanvas.cellOffsetY[GameCanvas.secondPick] + 16 / 2, false);

		// cellSelected stays true while cells remain hidden, so paintSprites draws the target
		// cursor between effects.
		if (GameCanvas.hiddenCellCount == 0) {
			GameCanvas.cellSelected = false;
		} else {
			GameCanvas.cellSelected = true;
		}

		GameLogic.paintSprites(g);

		GameCanvas.redrawBuffer = 0;

	}

	/**
	 * After the reset, storyIndex records the dialog id and the info panel is marked visible.
	 */
	public static void openDialog(int id) {

		GameLogic.resetDialog(id);

		GameCanvas.storyIndex = id;
		GameCanvas.infoVisible = true;
	}

	/**
	 * Timer 0 jumps to 9 and plays the drop sound; type 8 plays it again at 9. Timer 10 waits
	 * until the tiles settle. The next frame reaches 12 and goes to substate 45.
	 */
	public static void updateBoardDropIn() {

		if (GameCanvas.subStateTimer == 0) {

			GameCanvas.subStateTimer = 9;

			Screens.stopSound();
			GameCanvas.playSound(15, 1, 1);

		}

		if (GameCanvas.gameType == 8 && GameCanvas.subStateTimer == 9) {

			System.out.println("SND.PIECE_DROP = 15");
			Screens.stopSound();
			GameCanvas.playSound(15, 1, 1);

		}

		// Levels up to 4 use the falling drop-in, and later levels use the layout tweens, matching
		// startLevelSetup.
		if (GameCanvas.subStateTimer == 10) {

			if (GameCanvas.levelNumber <= 4) {
				if (! BoardLogic.updatePieces(2 * 8)) {
					GameCanvas.subStateTimer++;
					return;
				}

			} else {
				if (! BoardLogic.updateTileTweens(2)) {
					GameCanvas.subStateTimer++;
					return;
				}
			}

		} else {
			GameCanvas.subStateTimer++;
			if (GameCanvas.subStateTimer >= 11) {
				BoardLogic.setSubState(45);
				GameCanvas.subStateTimer = 0;
			}
		}

	}

	/**
	 * The icon takes 39 pixels of width, and an image adds 51 pixels of height; both are 0 when
	 * absent.
	 */
	private static void computeLabelOffsets() {
		GameCanvas.dialogIconWidth = 0;
		GameCanvas.dialogImageHeight = 0;
		if (GameCanvas.dialogIcon != -1) {
			GameCanvas.dialogIconWidth = 40 - 1;
		}
		if (GameCanvas.infoX != -1) {
			GameCanvas.dialogImageHeight = 50 + 1;
		}
	}

	/**
	 * Clears matched lines after a move. The setup frame tallies stats, computes clearScore,
	 * clears each line and places bonus marks and labels. Frame 2 repeats while any cell's delay
	 * is still counting down. Once subStateTimer reaches 3 and no tracked sprites remain, the
	 * score is added, goals are checked, special tiles are placed, cleared cells become 25, and
	 * the refill starts.
	 */
	public static void resolveMatches() {

		int comboCell = -1;
		int labelCell = -1;

		BoardLogic.moveCursor();

		// settleTimer and bonusTimer pause the whole step; bonusTimer is not counted down here.
		if (GameCanvas.settleTimer > 0) {
			GameCanvas.settleTimer--;
			return;
		}

		if (GameCanvas.bonusTimer > 0) {
			return;
		}

		GameCanvas.subStateTimer++;

		if (GameCanvas.subStateTimer == 1) {

			// Sound 24 plays if any line is longer than 3, otherwise sound 23.
			if (GameCanvas.matchIndex >= 1) {

				int sound = 23;

				// Find the longest line
				int longest = 0;
				for (int i = 0; i < GameCanvas.matchIndex; i++) {
					if (GameCanvas.matchLengths[i] > longest) {
						longest = GameCanvas.matchLengths[i];
					}
				}

				if (longest > 3) {
					sound = 24;
				}

				GameCanvas.playSound(sound, 1, 3);
				Screens.startSound(28);

			}

			GameCanvas.subStateTimer = 2;

			// cellMarks are kept when no lines matched, so effect-only clears keep their bonus
			// marks.
			for (int cell = 0; cell < 64; cell++) {
				GameCanvas.cellClearTick[cell] = 0;
				GameCanvas.cellClearDelay[cell] = 0;
				if (GameCanvas.matchIndex != 0) {
					GameCanvas.cellMarks[cell] = 0;
				}
			}

			// The bounds start inverted so that clearing can widen them; propagateExplosion sets
			// them to full rows or columns.
			GameCanvas.clearMinX = GameCanvas.boardWidth;
			GameCanvas.clearMaxX = 0;
			GameCanvas.clearMinY = GameCanvas.boardHeight;
			GameCanvas.clearMaxY = 0;
			GameCanvas.clearTick = 2;

			GameCanvas.clearScore = 0;
			GameCanvas.scoreMultiplier = 1;

			// Line-length stats: lines of 6 or more are not counted here.
			for (int i = 0; i < GameCanvas.matchIndex; i++) {

				switch (GameCanvas.matchLengths[i]) {
				case 3:
					GameCanvas.linesOfThree++;
					break;
				case 4:
					GameCanvas.linesOfFour++;
					break;
				case 5:
					GameCanvas.linesOfFive++;
					break;
				default:
					break;
				}
			}

			// Advance the required match sequence
			for (int i = 0; i < GameCanvas.matchIndex; i++) {
				// A sequence entry's high nibble is length - 2 and its low nibble is the type.
				// Example: 0x13 needs a line of 3 of type 3. Several lines can advance it in one
				// round.
				if ((GameCanvas.matchDirections[i] != 0) && (GameCanvas.matchPure[i] != 0) && GameCanvas.lineGoal
						&& GameCanvas.matchLengths[i] == (GameCanvas.lineGoalSequence[GameCanvas.lineGoalProgress] >> 4) + 2
						&& GameCanvas.matchTypes[i] == (GameCanvas.lineGoalSequence[GameCanvas.lineGoalProgress] & 15)) {
					GameCanvas.lineGoalProgress++;
				}
			}

			if (GameCanvas.matchIndex >= 1) {

				GameCanvas.statsMatches++;

				if (GameCanvas.levelMostLinesAtOnce < GameCanvas.matchIndex) {
					GameCanvas.levelMostLinesAtOnce = GameCanvas.matchIndex;
				}
				if (GameCanvas.mostLinesAtOnce < GameCanvas.matchIndex) {
					GameCanvas.mostLinesAtOnce = GameCanvas.matchIndex;
				}

			}

			if ((GameCanvas.gameType == 0) || (GameCanvas.gameType == 1) || (GameCanvas.gameType == 2) || (GameCanvas.gameType == 3)
					|| (GameCanvas.gameType == 7) || (GameCanvas.gameType == 6) || (GameCanvas.gameType == 8) || (GameCanvas.gameType == 4)) {

				// A round flagged resetRoundScore scores a flat 10 points per marked cell, using
				// bonusMultiplier 10.
				if (GameCanvas.resetRoundScore) {
					int matched = 0;
					for (int i = 0; i < 64; i++) {
						if (GameCanvas.matchMask[i] != 0) {
							matched++;
						}
					}
					GameCanvas.clearScore = matched * GameCanvas.bonusMultiplier;

				} else {

					// The multiplier is the largest of cascadeTimer, each line's min(length - 2,
					// 3), 4 for two lines and 5 for three or more. Example: one line of 5 with
					// cascadeTimer 1 gives 3, adding 5 * 10 * 3 = 150.
					GameCanvas.scoreMultiplier = (GameCanvas.scoreMultiplier > GameCanvas.cascadeTimer ? GameCanvas.scoreMultiplier : GameCanvas.cascadeTimer);

					for (int i = 0; i < GameCanvas.matchIndex; i++) {
						GameCanvas.scoreMultiplier = (GameCanvas.scoreMultiplier > (((GameCanvas.matchLengths[i] - 2) < 3) ? (GameCanvas.matchLengths[i] - 2) : 3)) ? GameCanvas.scoreMultiplier : ((GameCanvas.matchLengths[i] - 2) < 3) ? (GameCanvas.matchLengths[i] - 2) : 3;
					}

					if (GameCanvas.matchIndex >= 3) {
						GameCanvas.scoreMultiplier = (GameCanvas.scoreMultiplier > 5 ? GameCanvas.scoreMultiplier : 5);

					} else if (GameCanvas.matchIndex >= 2) {
						GameCanvas.scoreMultiplier = (GameCanvas.scoreMultiplier > 4 ? GameCanvas.scoreMultiplier : 4);
					}

					for (int i = 0; i < GameCanvas.matchIndex; i++) {
						// Each line adds its points.
						GameCanvas.clearScore += GameCanvas.matchLengths[i] * GameCanvas.bonusMultiplier * GameCanvas.scoreMultiplier;
					}
				}
			}

			comboCell = -1;

			for (int line = 0; line < GameCanvas.matchIndex; line++) {
				int length = GameCanvas.matchLengths[line];

				boolean set = false;
				labelCell = -1;

				// Direction 2 steps by 1 along a row; any other direction steps by 8 down a
				// column.
				if (GameCanvas.matchDirections[line] == 2) {

					for (int i = 0; i < length; i++) {

						GameCanvas.clearCell(GameCanvas.matchStarts[line] + i, GameCanvas.matchDirections[line], GameCanvas.matchTypes[line]);

						// On the first cascade, a line longer than 3 that runs through a picked
						// cell puts its length as the bonus mark on that cell.
						if ((length > 3) && GameCanvas.cascadeTimer == 1 && (! set) && (GameCanvas.matchStarts[line] + i == GameCanvas.secondPick || GameCanvas.matchStarts[line] + i == GameCanvas.firstPick)) {
							GameCanvas.cellMarks[GameCanvas.matchStarts[line] + i] = (byte)(length);
							set = true;
						}

						// comboCell is the first picked cell in a multi-line first cascade. It is
						// used for the combo label.
						if (GameCanvas.cascadeTimer == 1 && (! GameCanvas.resetRoundScore) && (GameCanvas.gameType != 4) && (GameCanvas.matchIndex > 1) && (GameCanvas.matchStarts[line] + i == GameCanvas.secondPick || GameCanvas.matchStarts[line] + i == GameCanvas.firstPick) && (comboCell == -1)) {
							comboCell = GameCanvas.matchStarts[line] + i;
						}
					}

					// The bonus goes to the middle of the line
					if ((length > 3) && (! set)) {

						// Example: length 4 marks the second cell with 4, lengths 5 and 6 mark the
						// third cell with 8, and longer lines mark the fourth cell with 8.
						switch (length) {

						case 4:
							GameCanvas.cellMarks[GameCanvas.matchStarts[line] + 1] = 4;
							break;
						case 5:
							GameCanvas.cellMarks[GameCanvas.matchStarts[line] + 2] = 8;
							break;
						case 6:
							GameCanvas.cellMarks[GameCanvas.matchStarts[line] + 2] = 8;
							break;

						default:
							GameCanvas.cellMarks[GameCanvas.matchStarts[line] + 3] = 8;
							break;
						}

					}

					// On the third cascade a label sprite goes to the middle cell of the line.
					if (GameCanvas.cascadeTimer == 3) {

						switch (length) {

						case 3:
							labelCell = GameCanvas.matchStarts[line] + 1;
							break;
						case 4:
							labelCell = GameCanvas.matchStarts[line] + 1;
							break;
						case 5:
							labelCell = GameCanvas.matchStarts[line] + 2;
							break;
						case 6:
							labelCell = GameCanvas.matchStarts[line] + 2;
							break;
						default:
							labelCell = GameCanvas.matchStarts[line] + 3;
							break;
						}

					}
				} else {

					for (int i = 0; i < length; i++) {

						GameCanvas.clearCell(GameCanvas.matchStarts[line] + i * 8, GameCanvas.matchDirections[line], GameCanvas.matchTypes[line]);

						if ((length > 3) && GameCanvas.cascadeTimer == 1 && (! set) && (GameCanvas.matchStarts[line] + i * 8 == GameCanvas.secondPick || GameCanvas.matchStarts[line] + i * 8 == GameCanvas.firstPick)) {

							GameCanvas.cellMarks[GameCanvas.matchStarts[line] + i * 8] = (byte)(length);
							set = true;
						}

						if (GameCanvas.cascadeTimer == 1 && (! GameCanvas.resetRoundScore) && (GameCanvas.gameType != 4) && (GameCanvas.matchIndex > 1) && (GameCanvas.matchStarts[line] + i * 8 == GameCanvas.secondPick || GameCanvas.matchStarts[line] + i * 8 == GameCanvas.firstPick) && (comboCell == -1)) {
							comboCell = GameCanvas.matchStarts[line] + i * 8;
						}
					}

					if ((length > 3) && (! set)) {

						switch (length) {

						case 4:
							GameCanvas.cellMarks[GameCanvas.matchStarts[line] + 8] = 4;
							break;
						case 5:
							GameCanvas.cellMarks[GameCanvas.matchStarts[line] + 16] = 8;
							break;
						case 6:
							GameCanvas.cellMarks[GameCanvas.matchStarts[line] + 16] = 8;
							break;

						default:
							GameCanvas.cellMarks[GameCanvas.matchStarts[line] + 8*3] = 8;
							break;
						}

					}

					if (GameCanvas.cascadeTimer == 3) {

						switch (length) {

						case 3:
							labelCell = GameCanvas.matchStarts[line] + 8;
							break;
						case 4:
							labelCell = GameCanvas.matchStarts[line] + 8;
							break;
						case 5:
							labelCell = GameCanvas.matchStarts[line] + 16;
							break;
						case 6:
							labelCell = GameCanvas.matchStarts[line] + 16;
							break;
						default:
							labelCell = GameCanvas.matchStarts[line] + 8*3;
							break;
						}

					}

				}

				if (labelCell != -1) {

					int col = labelCell % 8;
					int row = labelCell / 8;

					int x = GameCanvas.boardX + (col * 16) + 8;
					int y = GameCanvas.boardY + (row * 16) + 8;

					// Priority 51 puts the label after the cursor, which paintSprites draws
					// between priorities 50 and 51.
					GameCanvas.insertEffect(new Sprite(2, new int[] { 389, 7, 1 }, GameCanvas.headerFont, x, y, null), 51);

				}

			}

			// chainLength, counted up by onTileActivated, updates the all-time record.
			if (GameCanvas.chainLength > GameCanvas.mostTilesInMove) {
				GameCanvas.mostTilesInMove = GameCanvas.chainLength;
			}

			GameCanvas.statsTime += GameCanvas.matchIndex;

			// gemBonus counts lines per color, using each line's first cell.
			for (int line = 0; line < GameCanvas.matchIndex; line++) {
				int tile;
				if ((tile = GameCanvas.cells[GameCanvas.matchStarts[line]]) < 6) {
					GameCanvas.gemBonus[tile]++;
				}
			}

		}

		// In type 6 with the level complete, frame 3 scores, marks the level done, saves and goes
		// to substate 6. It returns on every frame, so normal clearing is skipped.
		if ((GameCanvas.gameType == 6) && GameCanvas.levelComplete) {

			if (GameCanvas.subStateTimer == 3) {

				GameCanvas.addScore(GameCanvas.clearScore, GameCanvas.boardX + ((GameCanvas.clearMinX + GameCanvas.clearMaxX) * 16) / 2, GameCanvas.boardY + ((GameCanvas.clearMinY + GameCanvas.clearMaxY) * 16) / 2);
				GameCanvas.levelIntro = false;

				if (GameCanvas.mode6Level >= 0)
					GameCanvas.mode6Completed[GameCanvas.mode6Level] = 1;

				persistGame(true);

				GameCanvas.subStateTimer = 0;
				GameCanvas.particleCount = 0;
				GameLogic.clearSprites();
				BoardLogic.setSubState(6);
			}
			return;
		}

		// Type 6 shows its intro dialog on frame 1; on any other frame it leaves the intro and
		// loads the level.
		if ((GameCanvas.gameType == 6) && GameCanvas.levelIntro) {

			if (GameCanvas.subStateTimer == 1) {

				int text = 291 + GameCanvas.mode6Level;
				setDialogText(Screens.getString(text));

				openDialog(1);

				setDialogText(Screens.getString(text));
				setDialogTitle(Screens.getString(77));
				setDialogButton(Screens.getString(394));

				measureDialog();

				setDialogSlideModes(5, 5);

			} else {

				GameCanvas.levelIntro = false;
				loadAndStartLevel();
			}

		}

		// Count down the delays and explode the cells that are due
		if (GameCanvas.subStateTimer == 2) {
			for (int cell = 0; cell < 64; cell++) {

				// Cells with a tick and a positive delay count down. Any countdown sets the timer
				// back to 1, so the next frame comes back here.
				if ((GameCanvas.cellClearTick[cell] != 0) && (GameCanvas.cellClearDelay[cell] > 0)) {
					GameCanvas.cellClearDelay[cell]--;
					GameCanvas.subStateTimer = 1;

					if (GameCanvas.cellClearDelay[cell] <= 0) {

						int col = cell % 8;
						int row = cell / 8;

						int x = GameCanvas.boardX + (col * 16) + 8;
						int y = GameCanvas.boardY + (row * 16) + 8;

						int type = GameCanvas.cells[cell] & 255;

						if (type < 6) {
							GameCanvas.insertEffect(new Sprite(1, new int[] { 0 }, GameCanvas.sprites[32 + type], x, y, null), 1);

							// Bonus marks 4 to 8 use burst frame 1 instead of 0.
							if ((GameCanvas.cellMarks[cell] > 3) && (GameCanvas.cellMarks[cell] <= 8)) {
								GameCanvas.insertEffect(new Sprite(1, new int[] { 1, type }, GameCanvas.gemSprite, x, y, null), 1);
							} else {
								GameCanvas.insertEffect(new Sprite(1, new int[] { 0, type }, GameCanvas.gemSprite, x, y, null), 1);
							}

							// comboCell and labelCell are set only on the setup frame, so this
							// label appears only for a cell whose delay runs out on that same
							// frame.
							if (comboCell == cell && labelCell == -1) {
								GameCanvas.insertEffect(new Sprite(2, new int[] { 388, 7, 1 }, GameCanvas.headerFont, x, y, null), 51);
							}

						}

						// Special bits choose the explosion sprite and sound; a line bomb draws
						// one sprite pair for each axis it fired on.
						if (GameCanvas.matchMask[cell] != 0) {

							if ((GameCanvas.cells[cell] & 3840) != 0) {

								addSprite(new Sprite(1, new int[] { 0 }, GameCanvas.sprites[18], x, y, null));

								GameCanvas.playSound(21, 1, 2);

							} else if ((GameCanvas.cells[cell] & 4096) != 0) {

								if ((GameCanvas.cellBombDirections[cell] & 1) != 0) {
									addSprite(new Sprite(1, new int[] { 0 }, GameCanvas.sprites[17], x, y, null));
									addSprite(new Sprite(1, new int[] { 1 }, GameCanvas.sprites[17], x, y, null));
								}

								if ((GameCanvas.cellBombDirections[cell] & 2) != 0) {
									addSprite(new Sprite(1, new int[] { 2 }, GameCanvas.sprites[17], x, y, null));
									addSprite(new Sprite(1, new int[] { 3 }, GameCanvas.sprites[17], x, y, null));
								}

								GameCanvas.cellBombDirections[cell] = 0;

								GameCanvas.playSound(27, 1, 2);

							} else if ((GameCanvas.cells[cell] & 65536) != 0) {

								// tickTimers runs once per color wave tile that explodes here.
								GameCanvas.insertEffect(new Sprite(1, new int[] { 0 }, GameCanvas.sprites[19], 64, 80, null), 10);
								tickTimers();

								GameCanvas.playSound(26, 1, 1);

							} else if ((GameCanvas.cells[cell] & 524288) != 0) {

								GameCanvas.playSound(25, 1, 1);

							}

							if (type < 6) {
								GameCanvas.gemCounts[type]--;
							}

							// Bit 32768 marks the cell as exploded this round; it is cleared for
							// every cell before the refill.
							GameCanvas.cells[cell] |= 32768;
						}

					}

				}
			}
		}

		// Frame 3 resets every tick once no delays remain.
		if (GameCanvas.subStateTimer == 3) {
			GameCanvas.subStateTimer++;

			for (int i = 0; i < 64; i++) {
				GameCanvas.cellClearTick[i] = 0;
			}

		}

		// Waits for tracked sprites such as lightning to finish before scoring.
		if ((GameCanvas.subStateTimer >= 3) && (GameCanvas.trackedEffectCount == 0)) {

			GameCanvas.addScore(GameCanvas.clearScore, GameCanvas.boardX + ((GameCanvas.clearMinX + GameCanvas.clearMaxX) * 16) / 2, GameCanvas.boardY + ((GameCanvas.clearMinY + GameCanvas.clearMaxY) * 16) / 2);

			// A 524288 tile set bonusEnding; it starts a 10-frame bonus, which pauses this method
			// through bonusTimer.
			if (GameCanvas.bonusEnding) {

				GameCanvas.bonusShown = true;
				GameCanvas.bonusActive = true;
				GameCanvas.bonusTimer = 10;

				GameCanvas.bonusEnding = false;

			}

			// Type 1 completes when the score plus this round's clearScore reaches the goal.
			if ((GameCanvas.gameType == 1) && ((GameCanvas.totalScore + GameCanvas.clearScore) >= GameCanvas.scoreGoal)) {
				GameCanvas.levelComplete = true;
				GameCanvas.mode1Completed[GameCanvas.mode1Level] = 1;
			}

			// In type 8, collectibleCount mirrors the score. The level completes on the target
			// score (only without tile or line goals), on all goal tiles cleared, or on the full
			// line sequence.
			if (GameCanvas.gameType == 8) {
				GameCanvas.collectibleCount = GameCanvas.totalScore;
				if ((GameCanvas.totalScore >= GameCanvas.levelTargetScores[GameCanvas.level + 1]) && ! GameCanvas.tileGoal && ! GameCanvas.lineGoal) {

					GameCanvas.levelComplete = true;
					GameCanvas.subStateTimer = 0;
					GameCanvas.particleCount = 0;
					BoardLogic.setSubState(6);

					return;

				} else {
					if (GameCanvas.tileGoal && (GameCanvas.goalTilesLeft <= 0)) {

						GameCanvas.levelComplete = true;
						GameCanvas.subStateTimer = 0;
						GameCanvas.particleCount = 0;
						BoardLogic.setSubState(6);
						return;

					} else if (GameCanvas.lineGoal && (GameCanvas.lineGoalProgress == GameCanvas.lineGoalLength)) {

						GameCanvas.levelComplete = true;
						GameCanvas.subStateTimer = 0;
						GameCanvas.particleCount = 0;
						BoardLogic.setSubState(6);
						return;

					}
				}
			}

			// count keeps only lines that have a direction and matchPure set.
			int count = GameCanvas.matchIndex;

			for (int line = 0; line < GameCanvas.matchIndex; line++) {
				if ((GameCanvas.matchDirections[line] == 0) || (GameCanvas.matchPure[line] == 0)) {
					count--;
				}
			}

			// Find the longest line
			int longest = 0;
			// The longest length is measured over all lines, but only when at least one line
			// counts.
			if (count >= 1) {
				for (int i = 0; i < GameCanvas.matchIndex; i++) {
					if (GameCanvas.matchLengths[i] > longest) {
						longest = GameCanvas.matchLengths[i];
					}
				}
			}

			// Clears the exploded bit before special tiles are placed.
			for (int i = 0; i < 64; i++) {
				GameCanvas.cells[i] &= ~32768;
			}

			if (GameCanvas.matchIndex != 0) {

				// Pick a random line with a direction
				int line = nextRandom(GameCanvas.matchIndex);
				// Loops forever if every line has direction 0; matchIndex must include at least one
				// directed line.
				while (GameCanvas.matchDirections[line] == 0) {
					line = nextRandom(GameCanvas.matchIndex);
				}

				int searchLine = line;
				int found = 0;

				// Select a random start position and search for a plain tile
				int startOffset = nextRandom(GameCanvas.matchLengths[searchLine]);
				int v, offset = startOffset;
				int cell = 0;

				// Walks from a random offset through the lines in a cycle until it finds a plain
				// tile (0 to 5) or comes back to the start.
				do {

					if (GameCanvas.matchDirections[searchLine] == 2) {
						cell = GameCanvas.matchStarts[searchLine] + offset;
					} else {
						cell = GameCanvas.matchStarts[searchLine] + (offset * 8);
					}

					if (((v = GameCanvas.cells[cell]) >= 0) && (v < 6)) {
						found = 1;
						break;
					}

					if (++offset >= GameCanvas.matchLengths[searchLine]) {
						offset = 0;

						searchLine = searchLine + 1;
						if (searchLine >= GameCanvas.matchIndex) {
							searchLine = 0;
						}
					}

				} while ((offset != startOffset) || (searchLine != line));

				// Two pure lines, neither longer than 3, outside type 4 drop one pickBonusType(1)
				// tile.
				if (found != 0 && GameCanvas.gameType != 4 && count == 2 && longest < 4) {

					// Let the bonus drop onto the lowest cleared cell
					while ((cell < 56) && (GameCanvas.cellNext[cell + 8] != 0)) {
						// cellNext nonzero below means a cleared cell under this one, so the tile
						// moves down to the lowest one.
						cell += 8;
					}

					// pickBonusType's result is combined with 24 below, the same form
					// keyToTileType gives specials.
					int tileProduced = BoardLogic.pickBonusType(1);

					// matchMask 0 keeps the new special from being turned into 25 below.
					GameCanvas.cells[cell] = 24 | tileProduced;
					GameCanvas.matchMask[cell] = 0;

					queueSpecialTip(GameCanvas.cells[cell]);

				}

				// Long lines leave a special tile near their middle
				for (line = 0; line < count; line++) {

					int length = GameCanvas.matchLengths[line];

					if ((length >= 4) && (GameCanvas.gameType != 4)) {

						// The search goes from the middle outward. Example: length 4 tries offsets
						// 2, 1, 3, 0 and stops at -2.
						offset = length / 2;
						int modifier = -1;

						found = 0;

						do {

							if (GameCanvas.matchDirections[line] == 2) {
								cell = GameCanvas.matchStarts[line] + offset;
							} else {
								cell = GameCanvas.matchStarts[line] + (offset * 8);
							}

							if (((v = GameCanvas.cells[cell]) >= 0) && (v < 6)) {
								found = 1;
								break;
							}

							offset += modifier;
							if (modifier < 0) {
								modifier = 1 - modifier;
							} else {
								modifier = -1 - modifier;
							}

						} while ((offset >= 0) && (offset < GameCanvas.matchLengths[line]));

						if (found != 0) {

							int tileProduced = BoardLogic.pickBonusType(2);

							// Lines of 5 or more give 524288 with a 15% chance and 65536
							// otherwise. Lines of 4 keep pickBonusType(2).
							if (length >= 5) {

								if ((v = nextRandom(100)) < 15) {
									tileProduced = 524288;
								} else {
									tileProduced = 65536;
								}

								if (GameCanvas.bonusesFromFive < 101) {
									GameCanvas.bonusesFromFive++;
								}

							} else {
								if (GameCanvas.bonusesFromFour < 101) {
									GameCanvas.bonusesFromFour++;
								}
							}

							GameCanvas.cells[cell] = 24 | tileProduced;
							GameCanvas.matchMask[cell] = 0;

							queueSpecialTip(GameCanvas.cells[cell]);

						}
					}
				}

				// Every cell still marked becomes 25 for the refill.
				for (int i = 0; i < 64; i++) {
					if (GameCanvas.matchMask[i] != 0) {
						GameCanvas.cells[i] = 25;
					}
				}

			}

			GameCanvas.resetRoundScore = false;
			GameCanvas.subStateTimer = 0;

			// gameSubState is set directly before the refill starts.
			GameCanvas.gameSubState = 4;
			BoardLogic.startRefill();

		}

		// Tile tweens advance on every frame, in every phase.
		BoardLogic.updateTileTweens(2);

	}

	/**
	 * First-touch bookkeeping for a cleared cell: target-color sprites, goal tiles, key tiles,
	 * per-color stats and type 3 completion. Callers run it only when the cell's tick is 0, so
	 * each cell counts once per round.
	 */
	public static void onTileActivated(int cell) {

		int tile = (GameCanvas.cells[cell] & 0xFF);

		// In type 3, each target-color tile spawns a collect sprite.
		if ((GameCanvas.gameType == 3) && (tile == GameCanvas.targetGem)) {

			int x = GameCanvas.boardX + GameCanvas.cellOffsetX[cell] + 16 / 2;
			int y = GameCanvas.boardY + GameCanvas.cellOffsetY[cell] + 16 / 2;

			addSprite(new Sprite(1, GameCanvas.gemSprite, new int[] { 0, tile }, x, y, 16, 11));
		}

		// Tile 29 is the goal tile that loadBoardFromBytes counts into goalTilesLeft.
		if (tile == 29) {
			GameCanvas.goalTilesLeft--;
		}

		// A key tile remembers the level it was found in
		if ((GameCanvas.cells[cell] & 4194304) != 0) {
			for (int i = 0; i < GameCanvas.keyLevels.length; i++) {

				// The first slot holding 0 takes the current level, and setKeyFound is called.
				if (GameCanvas.keyLevels[i] == 0) {
					GameCanvas.keyLevels[i] = (byte) GameCanvas.level;
					Screens.setKeyFound(true);
					break;
				}

			}
			GameCanvas.mapScrolling = true;
		}

		// Only colors 0 to 5 count toward the stats below.
		if (tile >= 6) return;

		GameCanvas.chainLength++;

		GameCanvas.levelTilesCleared++;

		GameCanvas.totalTilesCleared++;

		GameCanvas.gemCollected[tile]++;

		GameCanvas.tilesClearedByColor[tile]++;

		// Type 3 completes once the target color's count reaches targetCount.
		if ((GameCanvas.gameType == 3) && (tile == GameCanvas.targetGem) &&
				(GameCanvas.gemCollected[GameCanvas.targetGem] >= GameCanvas.targetCount)) {

			GameCanvas.levelComplete = true;
			GameCanvas.mode3Completed[GameCanvas.mode3Level] = 1;

		}

	}

	/**
	 * Draws the dialog. The frame and single-page text go into the buffer only on the first frame
	 * or after a page turn, then the buffer is copied. Paged text, icons, the button and the rank
	 * sprite are drawn on the screen every frame.
	 */
	public static void drawDialog(Graphics g) {
		int centerX = 0;

		int textWidth = 103;

		if (GameCanvas.dialogIcon != -1) {
			textWidth -= 39;
		}

		// centerX is set only for the two VCENTER anchors; an icon shifts it right by half its
		// width.
		if ((GameCanvas.dialogTextAnchor == (Graphics.VCENTER | Graphics.HCENTER)) || (GameCanvas.dialogTextAnchor == (Graphics.VCENTER | Graphics.LEFT))) {
			centerX = 64 + GameCanvas.dialogX;
			if (GameCanvas.dialogIconWidth != 0) {
				centerX += GameCanvas.dialogIconWidth >> 1;
			}
		}

		int textX = centerX - 2;

		// For the left anchor, text starts half the wrap width left of centre. Example: no icon
		// gives 62 - 51 = 11.
		if (GameCanvas.dialogTextAnchor == (Graphics.VCENTER | Graphics.LEFT)) {
			int width = 103;
			if (GameCanvas.dialogIcon != -1) {
				width -= 39;
			}
			textX -= width >> 1;
		}

		int textY = GameCanvas.dialogY;
		textY += 10;

		String text = GameCanvas.dialogText;

		// Paged dialogs rewrap the current page on every frame.
		if ((GameCanvas.dialogId == 2) || (GameCanvas.dialogId == 4)) {
			text = GameCanvas.dialogPages[GameCanvas.dialogPage];
			wrapDialogText();
		}

		// First frame draws into the buffer, later frames only to the screen
		if (GameCanvas.dialogNeedsPaint || GameCanvas.dialogPageTurned) {

			// The icon is drawn halfway between the left edge and the text start.
			BoardLogic.drawPiece(GameCanvas.bufferGraphics, GameCanvas.dialogIcon, (centerX - (textWidth >> 1) - 0 >> 1) + 0 + 0, GameCanvas.dialogY + 8, false);

			drawDialogFrame();

			if ((GameCanvas.dialogId != 2) && (GameCanvas.dialogId != 4)) {
				GameCanvas.headerFont.lineSpacing = 1;
				GameCanvas.headerFont.drawWrapped(GameCanvas.bufferGraphics, text, GameCanvas.dialogWrap, textX, textY + 8, 0, -1, GameCanvas.dialogTextAnchor);
			}

			GameCanvas.dialogNeedsPaint = false;
			GameCanvas.dialogPageTurned = false;

		}

		g.drawImage(GameCanvas.bufferImage, 0, 0, 0);

		// Page text is drawn straight to the screen over the buffer copy, so a page change needs
		// no buffer rebuild.
		if ((GameCanvas.dialogId == 2) || (GameCanvas.dialogId == 4)) {
			GameCanvas.headerFont.lineSpacing = 1;
			GameCanvas.headerFont.drawWrapped(g, text, GameCanvas.dialogWrap, textX + 0, textY + 8, 0, -1, GameCanvas.dialogTextAnchor);
		}

		if (GameCanvas.dialogIcon != -1) {
			int iconX = (centerX - (textWidth >> 1) - 0 >> 1) + 0 + 0;
			// The zone tip icon (8192) animates a different frame on each of its two pages and
			// forces a full redraw on every frame.
			if ((GameCanvas.dialogIcon & 8192) == 8192) {

				if (GameCanvas.dialogPage == 0) {
					GameCanvas.sprites[28].paintAnimFrame(g, 4, 0, iconX, GameCanvas.dialogY + 8, 0, 0, 0);
				} else if (GameCanvas.dialogPage == 1) {
					GameCanvas.sprites[28].paintAnimFrame(g, 2, 0, iconX, GameCanvas.dialogY + 8, 0, 0, 0);
				}

				// Force repaint
				GameCanvas.redrawBuffer = -1;
				GameCanvas.redrawScreen = -1;

			} else {
				BoardLogic.drawPiece(g, GameCanvas.dialogIcon, iconX, GameCanvas.dialogY + 8, false);
				BoardLogic.drawPieceOverlay(g, GameCanvas.dialogIcon, iconX, GameCanvas.dialogY + 8);
			}
		}

		if (GameCanvas.dialogButton != null) {

			// The button sits 28 pixels below the popup.
			GameCanvas.messageY = GameCanvas.popupTop + GameCanvas.popupHeight + 25 - 19 + 22;

			GameCanvas.drawMessage(g, GameCanvas.headerFont, GameCanvas.dialogButton, 1);

		}

		g.setClip(0, 0, 128, 160);
		if (GameCanvas.infoX != -1) {
			// The rank sprite animates during display when infoX is 1000. Its coordinates are
			// given shifted left 8 bits.
			if ((GameCanvas.dialogPhase == 2) && (GameCanvas.infoX == 1000)) {

				GameCanvas.rankSprite.x = centerX << 8;
				GameCanvas.rankSprite.y = (GameCanvas.dialogY - GameCanvas.dialogImageHeight / 2) << 8;
				GameCanvas.rankSprite.step();

				GameCanvas.rankSprite.paint(g);

			}
		}

	}

	/**
	 * Sets dialogFullHeight from the wrapped text. The height is lines - 1 plus lines * font
	 * height plus 14. Example: 3 lines of height 10 give 2 + 30 + 14 = 46. Paged dialogs use the
	 * tallest page, and an image adds its height.
	 */
	public static void measureDialog() {

		computeLabelOffsets();

		GameCanvas.dialogFullHeight = 0;
		if ((GameCanvas.dialogId != 2) && GameCanvas.dialogId != 4) {

			wrapDialogText();

			// wrapDialogText has just rebuilt dialogWrap, whose entry 0 is read as the line count.
			int height = ((GameCanvas.dialogWrap[0] - 1) * 1 + (GameCanvas.dialogWrap[0] * GameCanvas.headerFont.height) + 2*7);
			if (height > GameCanvas.dialogFullHeight) GameCanvas.dialogFullHeight = height;

		} else {

			// The page width subtracts the icon width computed by computeLabelOffsets above.
			int width = 103 - GameCanvas.dialogIconWidth;
			for (int page = 0; page < GameCanvas.dialogPages.length; page++) {

				GameCanvas.headerFont.wrapText(GameCanvas.dialogPages[page], width);

				int height = ((Font.lineSizes[0] - 1) * 1 + (Font.lineSizes[0] * GameCanvas.headerFont.height) + 2*7);
				if (height > GameCanvas.dialogFullHeight) GameCanvas.dialogFullHeight = height;

			}

			GameCanvas.dialogPage = 0;
		}

		// infoX is -1 when there is no image, matching computeLabelOffsets.
		if (GameCanvas.infoX != -1) {
			GameCanvas.dialogFullHeight += GameCanvas.dialogImageHeight;
		}

	}

	/**
	 * Shows the memory result: skill percent and elapsed time. The best skill is updated here as
	 * well, outside career.
	 */
	public static void drawResultScreen(Graphics g) {

		if (GameCanvas.redrawBuffer != 0) {
			GameCanvas.redrawBuffer = 0;

			// Same formula as updateMemoryGame. Example: 6x6 with 24 turns gives 18 * 100 / 24 =
			// 75.
			int percent = (GameCanvas.turnsTaken == 0) ? 0 : (GameCanvas.boardWidth * GameCanvas.boardHeight / 2 * 100 / GameCanvas.turnsTaken);

			if ((! GameCanvas.careerMode) && (percent > GameCanvas.bestMemorySkill)) GameCanvas.bestMemorySkill = percent;

			ScreenRenderer.refreshScreen();

			GameCanvas.statsRow = 0;

			GameCanvas.drawFrame(GameCanvas.bufferGraphics, 65, 30, true, GameCanvas.headerFont, Screens.getString(89), true);

			GameCanvas.statsTop = GameCanvas.popupTop + 6;
			BoardLogic.drawStatRow(GameCanvas.statsTop + GameCanvas.statsRow * 9, 203, new StringBuffer().append(percent).append("%").toString());
			GameCanvas.statsRow++;
			// Elapsed time is 240 minus timeLeft, since setupMemoryLevel starts timeLeft at 240.
			BoardLogic.drawStatRow(GameCanvas.statsTop + GameCanvas.statsRow * 9, 204, ScreenRenderer.formatTime(240 - GameCanvas.timeLeft, false));
			GameCanvas.statsRow++;

		}

		if (GameCanvas.redrawScreen != 0) {
			GameCanvas.redrawScreen = 0;

			g.drawImage(GameCanvas.bufferImage, 0, 0, 0);

			GameCanvas.drawMessage(g, GameCanvas.headerFont, Screens.getString(394), 1);

		}

	}

	/**
	 * Any key in 65536 | 16384 | 32 leaves through popScreen and switches to state 23. Otherwise
	 * the screen is just redrawn.
	 */
	public static void handleQuit() {
		if ((GameCanvas.keysDown & (65536 | 16384 | 32)) != 0) {

			ScreenRenderer.popScreen();

			GameCanvas.redrawScreen = -1;
			GameCanvas.redrawBuffer = -1;

			Screens.resetInputState(0);

			// menuSelection -2 is set before the switch.
			GameCanvas.menuSelection = -2;
			Screens.stopSound();

			ScreenRenderer.switchState(23);

			GameCanvas.undoCount = 0;
			GameCanvas.redrawBuffer = -1;

			return;
		}

		GameCanvas.redrawScreen = -1;
	}

	/**
	 * range must be positive; the result comes from the remainder of the absolute value.
	 */
	public static final int nextRandom(int range) {
		return Math.abs(GameCanvas.random.nextInt()) % range;
	}

	/**
	 * Reads a pack level. Bytes from 2 onward fill cells 0 to width*height-1 in order, through
	 * keyToTileType. An optional mode byte follows, then an optional line sequence, zone records,
	 * and the spare-tile settings in the last two bytes.
	 */
	private static void loadBoardFromBytes(byte[] buf) {

		int pos = -1;

		boolean dropCartBonus = false;
		boolean cranes = false;

		resetLevelStats();

		// goalTilesLeft counts the goal tiles, which onTileActivated counts down.
		for (int cell = 0; cell < (GameCanvas.boardWidth * GameCanvas.boardHeight); cell++) {
			GameCanvas.cells[cell] = keyToTileType(buf[cell+2]);
			if (GameCanvas.cells[cell] == 29) GameCanvas.goalTilesLeft++;
		}

		// The mode byte exists only when the buffer is longer than the header plus the board.
		if (buf.length > (GameCanvas.boardWidth * GameCanvas.boardHeight) + 2) {

			pos = (GameCanvas.boardWidth * GameCanvas.boardHeight) + 2;

			// Mode flags follow the board
			byte modes = buf[pos];

			if ((modes & 1) != 0) {
				GameCanvas.tileGoal = true;
			}

			if ((modes & 2) != 0) {
				GameCanvas.lineGoal = true;
			}

			if ((modes & GameCanvas.zoneModeBit) != 0) {
				dropCartBonus = true;
			}

			if ((modes & 8) != 0) {
				cranes = true;
			}

		}

		// Required match sequence
		if (GameCanvas.lineGoal) if (pos++ != -1) {

			// pos++ has moved past the mode byte. The next byte must have a bit in 51 set, then
			// come a length byte and that many sequence bytes.
			if ((buf[pos++] & 51) != 0) {
				GameCanvas.lineGoalLength = buf[pos];
				// The sequence must fit in the buffer, or lineGoal is dropped. Example: length 3
				// at pos p needs p + 3 < buf.length.
				if (GameCanvas.lineGoalLength + pos < buf.length) {
					for (int k = 0; k < GameCanvas.lineGoalLength; k++)
						GameCanvas.lineGoalSequence[k] = buf[++pos];
				} else GameCanvas.lineGoal = false;
			} else GameCanvas.lineGoal = false;

		}

		// A first cell byte of 35 switches the mode to 4.
		if (buf[2] == 35) GameCanvas.gameType = 4;

		// Bonus zones
		if (dropCartBonus) {
			// Scans for zoneMarker after the board. The next byte is the zone count, followed by
			// 3-byte records.
			for (int scanPos = (GameCanvas.boardWidth * GameCanvas.boardHeight) + 2; scanPos < buf.length; scanPos++) {

				if (buf[scanPos] == GameCanvas.zoneMarker) {

					scanPos++;

					GameCanvas.zoneCount = buf[scanPos];
					scanPos++;

					for (int recordPos = scanPos; recordPos - scanPos < (GameCanvas.zoneCount*3); recordPos+=3) {

						// Record layout: kind<<4|zone, x<<4|y, w<<4|h. Example: 0x02, 0x13, 0x41
						// is kind 0, zone 2, at (1,3), 4 by 1. Zone data is stored at index
						// zone+1.
						int kind = buf[recordPos] >> 4;
						int zone = (buf[recordPos] & 15);
						int zoneX = (buf[recordPos+1] >> 4);
						int zoneY = buf[recordPos+1] & 15;
						int zoneW = buf[recordPos+2] >> 4;
						int zoneH = buf[recordPos+2] & 15;

						// Both screen coordinates come from columnOffsets, with -2 and 21 used
						// when boardX or boardY is 0 or less.
						GameCanvas.coinPosX[zone+1] = ((GameCanvas.boardX > 0) ? GameCanvas.boardX : -2) + GameCanvas.columnOffsets[zoneX];
						GameCanvas.coinPosY[zone+1] = ((GameCanvas.boardY > 0) ? GameCanvas.boardY : 21) + GameCanvas.columnOffsets[zoneY];

						// coinSpeedX holds the zone width.
						GameCanvas.coinSpeedX[zone+1] = zoneW;

						GameCanvas.coinTargetX[zone+1] = zoneX;
						GameCanvas.coinTargetY[zone+1] = zoneY;

						switch (kind) {

							case 0: {

								GameCanvas.zoneActive[zone+1] = 1;

								int frameStart;
								int frameEnd;

								// Kind 0 is a straight line along its longer side. cellFrozenSaved
								// 0 marks horizontal and 2 vertical, and kind 1 uses 1.
								if (zoneW > zoneH) {
									GameCanvas.cellFrozenSaved[zone+1] = 0;
									switch (zoneW) {

										case 3: frameStart = 2; frameEnd = 10; break;
										case 4: frameStart = 2; frameEnd = 10; break;
										case 5: frameStart = 1; frameEnd = 9; break;
										case 6: frameStart = 0; frameEnd = 8; break;
										default: frameStart = -1; frameEnd = -1; break;
									}

								} else {
									GameCanvas.cellFrozenSaved[zone+1] = 2;
									switch (zoneH) {

										case 3: frameStart = 5; frameEnd = 13; break;
										case 4: frameStart = 5; frameEnd = 13; break;
										case 5: frameStart = 4; frameEnd = 12; break;
										case 6: frameStart = 3; frameEnd = 11; break;
										default: frameStart = -1; frameEnd = -1; break;
									}
								}

								// The frame range depends on the zone length; other lengths give
								// -1.
								GameCanvas.coinFrames[zone+1] = (byte) frameStart;
								GameCanvas.coinTypes[zone+1] = (byte) frameEnd;

								for (int dx = 0; dx < zoneW; dx++) {
									for (int dy = 0; dy < zoneH; dy++) {

										int x = zoneX + dx;
										int y = zoneY + dy;
										int cell = x + y * 8;

										GameCanvas.cellTypesSaved[cell] = (byte) (zone+1);
										int nextX = x;
										int nextY = y;

										int prevX = x;
										int prevY = y;

										// Link each cell to its neighbours along the zone
										if (zoneW > zoneH) {

											// Each cell links to its next and previous cells,
											// wrapping at the ends. Example: a 4-wide zone at x 1
											// links x 4 forward to x 1.
											nextX = (x < (zoneX + zoneW - 1)) ? (x + 1) : zoneX;
											prevX = (x > zoneX) ? (x - 1) : (zoneX + zoneW - 1);

										} else {

											nextY = (y < (zoneY + zoneH - 1)) ? (y + 1) : zoneY;
											prevY = (y > zoneY) ? (y - 1) : (zoneY + zoneH - 1);

										}

										// Links are stored as cell indexes x + y*8.
										nextX += nextY*8;
										prevX += prevY*8;

										GameCanvas.cellStatesSaved[cell] = (byte) (nextX);
										GameCanvas.cellLocksSaved[cell] = (byte) (prevX);

									}
								}
								break;
							}

							// Kind 1 is a ring around the zone's border with the corners left out.
							case 1: {
								GameCanvas.zoneActive[zone+1] = 1;

								GameCanvas.cellFrozenSaved[zone+1] = 1;

								int frameStart;
								int frameEnd;

								switch (zoneW) {

									case 3: frameStart = 6; frameEnd = 14; break;
									case 4: frameStart = 7; frameEnd = 15; break;

									default: frameStart = -1; frameEnd = -1; break;
								}

								GameCanvas.coinFrames[zone+1] = (byte) frameStart;
								GameCanvas.coinTypes[zone+1] = (byte) frameEnd;

								for (int dx = 0; dx < zoneW; dx++) {
									for (int dy = 0; dy < zoneH; dy++) {

										int x = zoneX + dx;
										int y = zoneY + dy;
										int cell = x + y * 8;

										// Only the border cells without the corners form the ring
										if ((dx == 0 || dy == 0 || dx == zoneW-1 || dy == zoneH-1)
												&& ((dx != 0) || (dy != 0)) && ((dx != 0) || (dy != zoneH-1))
												&& ((dx != zoneW-1) || (dy != 0))
												&& ((dx != zoneW-1) || (dy != zoneH-1))) {

											int nextX = x;
											int nextY = y;

											int prevX = x;
											int prevY = y;

											GameCanvas.cellTypesSaved[cell] = (byte) (zone+1);

											// The ring runs up the left side, right along the top,
											// down the right side and left along the bottom.
											if (dx == 0) {
												nextY = y-1;
												prevY = y+1;
											} else if (dx == zoneW-1) {
												nextY = y+1;
												prevY = y-1;
											}

											if (dy == 0) {
												nextX = x+1;
												prevX = x-1;
											} else if (dy == zoneH-1) {
												nextX = x-1;
												prevX = x+1;
											}

											// Cells next to a missing corner link diagonally
											// across it. Example: (dx 1, dy 0) has previous cell
											// (zoneX, zoneY + 1).
											if ((dx == 1) && (dy == 0)) prevY = zoneY+1;
											if ((dx == 1) && (dy == zoneH-1)) nextY = zoneY+zoneH-2;
											if ((dx == 0) && (dy == 1)) nextX = zoneX+1;
											if ((dx == zoneW-1) && (dy == 1)) prevX = zoneX+zoneW-2;
											if ((dx == zoneW-2) && (dy == 0)) nextY = zoneY+1;
											if ((dx == zoneW-2) && (dy == zoneH-1)) prevY = zoneY+zoneH-2;
											if ((dx == 0) && (dy == zoneH-2)) prevX = zoneX+1;
											if ((dx == zoneW-1) && (dy == zoneH-2)) nextX = zoneX+zoneW-2;

											nextX += nextY*8;
											prevX += prevY*8;

											GameCanvas.cellStatesSaved[cell] = (byte) (nextX);
											GameCanvas.cellLocksSaved[cell] = (byte) (prevX);
										}
									}
								}
								break;
							}

							default:
								break;
						}

					}
					// Only the first marker found is used.
					break;
				}
			}

		}

		// The spare-tile limit and chance are the last two bytes of the buffer.
		if (cranes) {
			GameCanvas.spareTileLimit = buf[buf.length-1];
			GameCanvas.spareTileChance = buf[buf.length-2];
		}

		// Positions reset to the offset tables with no animation, as in generateBoard.
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {

				int cell = x + (y * 8);

				GameCanvas.cellOffsetX[cell] = GameCanvas.columnOffsets[x];
				GameCanvas.cellOffsetY[cell] = GameCanvas.rowOffsets[y];

				GameCanvas.cellTargetX[cell] = GameCanvas.columnOffsets[x];
				GameCanvas.cellTargetY[cell] = GameCanvas.rowOffsets[y];

			}
		}

		GameCanvas.spawnCount = 0;

		// Copies the board into cellBackup and counts spawnCount, as generateBoard does.
		for (int cell = 0; cell < 64; cell++) {
			GameCanvas.cellBackup[cell] = GameCanvas.cells[cell];
			GameCanvas.cellRedraw[cell] = 2;
			GameCanvas.cellDelay[cell] = 0;

			if ((GameCanvas.cells[cell] != 25) && (GameCanvas.cells[cell] != 28)) GameCanvas.spawnCount++;

		}

		// levelProgress is kept only for type 2 in substate 17.
		if (!((GameCanvas.gameType == 2) && (GameCanvas.gameSubState == 17))) {
			GameCanvas.levelProgress = 0;
		}

		GameCanvas.boardSettled = false;
		GameCanvas.possibleMoves = 0;
	}

	/**
	 * True when the cell holds a color 0 to 5 that differs from target - 0x80. It is used for
	 * cells with bit 128 set. Example: target 0x82 with a neighbour 3 gives true, and with a
	 * neighbour 2 gives false.
	 */
	private static boolean isOtherColor(int target, int cell) {
		if ((GameCanvas.cells[cell] >= 0) && (GameCanvas.cells[cell] < 6) &&
				(GameCanvas.cells[cell] != (target - 0x80)))
			return true;
		return false;
	}

	/**
	 * Places the dialog away from its rest spot according to the enter mode; updateDialog moves it
	 * back 16 pixels per call. Example: mode 1 starts at x -128 and needs 8 calls.
	 */
	public static void setDialogSlideModes(int enterMode, int exitMode) {
		GameCanvas.dialogEnterMode = enterMode;
		GameCanvas.dialogExitMode = exitMode;
		GameCanvas.dialogX = 0;
		// Mode 0 starts at height 4 and grows by doubling, and mode 5 appears in place at full
		// height.
		switch (GameCanvas.dialogEnterMode) {
		case 0:
			GameCanvas.dialogHeight = 4;
			GameCanvas.dialogX = 0;
			GameCanvas.dialogY = GameCanvas.dialogRestY;
			break;
		case 1:
			GameCanvas.dialogHeight = GameCanvas.dialogFullHeight;
			GameCanvas.dialogX = -128;
			GameCanvas.dialogY = GameCanvas.dialogRestY;
			break;
		case 2:
			GameCanvas.dialogHeight = GameCanvas.dialogFullHeight;
			GameCanvas.dialogX = 128;
			break;
		case 3:
			GameCanvas.dialogHeight = GameCanvas.dialogFullHeight;
			GameCanvas.dialogY = -80;
			break;
		case 4:
			GameCanvas.dialogHeight = GameCanvas.dialogFullHeight;
			GameCanvas.dialogY = 240;
			break;
		case 5:
			GameCanvas.dialogHeight = GameCanvas.dialogFullHeight;
			GameCanvas.dialogY = GameCanvas.dialogRestY;
			break;
		default:
			break;
		}
	}

	/**
	 * Same amount as the other blasts: 5 * bonusMultiplier.
	 */
	public static final void addBlastPoints() {
		GameCanvas.clearScore += 5 * GameCanvas.bonusMultiplier;
	}

	/**
	 * Loads entry `level` from library /d9. Width and height come from its first two bytes, and
	 * then the board is built from it.
	 */
	private static void loadPackLevel() {

		int id = GameCanvas.level;

		// A library is opened, one entry is read and the library is closed, as in
		// loadLevelResource.
		Screens.loadLibrary("/d9", true);
		byte[] data = Screens.readLibEntry(id, false);
		Screens.closeLibrary();

		GameCanvas.boardWidth = data[0];
		GameCanvas.boardHeight = data[1];

		BoardLogic.setCursor(GameCanvas.boardWidth / 2, GameCanvas.boardHeight / 2);

		loadBoardFromBytes(data);

		// Zone tips are queued before special-tile tips; showNextTip pops the last one queued
		// first.
		queueZoneTip();

		// Each special tile kind is queued once, since queueSpecialTip skips flags already in the
		// queue.
		for (int index = 0; index < 64; index++) {
			queueSpecialTip(GameCanvas.cells[index]);
		}

	}

	/**
	 * Runs the dialog through three phases: slide in (1), display (2) and slide out (3). break phase
	 * ends the tick and keeps the current phase.
	 */
	public static void updateDialog() {

		// dialogPhaseTimer counts calls within the current phase and restarts at 0 on each phase
		// change.
		GameCanvas.dialogPhaseTimer++;

		phase: switch (GameCanvas.dialogPhase) {

		case 1: // Slide in

			// On the first tick of slide-in, the label offsets and the wrap are computed.
			if (GameCanvas.dialogPhaseTimer == 1) {
				computeLabelOffsets();
				wrapDialogText();
			}

			switch (GameCanvas.dialogEnterMode) {
			case 0:
				// Example: with a full height of 46, the height goes 4, 8, 16, 32, then 64 capped
				// to 46 on the fourth call.
				GameCanvas.dialogHeight *= 2;
				if (GameCanvas.dialogHeight >= GameCanvas.dialogFullHeight) {
					GameCanvas.dialogHeight = GameCanvas.dialogFullHeight;
				} else {
					break phase;
				}
				break;

			case 1:
				GameCanvas.dialogX += 16;
				if (GameCanvas.dialogX >= 0) {
					GameCanvas.dialogX = 0;
				} else {
					break phase;
				}
				break;
			case 2:
				GameCanvas.dialogX -= 16;
				if (GameCanvas.dialogX <= 0) {
					GameCanvas.dialogX = 0;
				} else {
					break phase;
				}
				break;
			case 3:
				GameCanvas.dialogY += 16;
				if (GameCanvas.dialogY >= GameCanvas.dialogRestY) {
					GameCanvas.dialogY = GameCanvas.dialogRestY;
				} else {
					break phase;
				}
				break;
			case 4:
				GameCanvas.dialogY -= 16;
				if (GameCanvas.dialogY <= GameCanvas.dialogRestY) {
					GameCanvas.dialogY = GameCanvas.dialogRestY;
				} else {
					break phase;
				}
				break;
			case 5:
				break;
			// An unknown enter mode never leaves phase 1.
			default:
				break phase;
			}

			// Reaching the rest position enters the display phase on the same call.
			GameCanvas.dialogPhaseTimer = 0;
			GameCanvas.dialogPhase = 2;

			break;

		case 2: // Display
			switch (GameCanvas.dialogId) {
			// Dialog 1 closes on confirm. When titleX is 1, key 32768 also closes it and resets
			// the tutorial.
			case 1:
				if ((GameCanvas.keysDown & (16384 | 32)) != 0) {

					Screens.startSound(2);
					GameCanvas.dialogPhaseTimer = 0;
					GameCanvas.dialogPhase = 3;

				}

				// This key check runs after the confirm check, so both can move the dialog to
				// phase 3 on the same call.
				if (GameCanvas.titleX == 1 && (GameCanvas.keysDown & 32768) != 0) {
					GameCanvas.dialogPhaseTimer = 0;
					GameCanvas.dialogPhase = 3;
					ScreenRenderer.resetTutorial();
				}

				break;

			case 2:

				// Next page
				if ((GameCanvas.keysDown & (16384 | 32)) != 0) {
					// Dialog 2 turns pages on confirm and closes after the last one; storyLength
					// follows the page number.
					Screens.startSound(2);

					GameCanvas.dialogPage++;
					GameCanvas.storyLength = GameCanvas.dialogPage;

					// The zone tip icon needs the buffer repainted on each page turn.
					if ((GameCanvas.dialogIcon & 8192) == 8192) {
						GameCanvas.dialogPageTurned = true;
					}

					GameCanvas.dialogWrap = null;

					// dialogPage is set back to the last page so drawing during slide-out stays in
					// range.
					if (GameCanvas.dialogPage == GameCanvas.dialogPages.length) {
						GameCanvas.dialogPage--;

						GameCanvas.dialogPhaseTimer = 0;
						GameCanvas.dialogPhase = 3;
					}
				}

				break;

			case 3:

				// Dialog 3 closes when its timer runs out or on confirm, and saves if swapValid is
				// set.
				GameCanvas.dialogTimer--;

				if ((GameCanvas.dialogTimer > 0) && ((GameCanvas.keysDown & (16384 | 32)) == 0))
					break;

				GameCanvas.dialogPhaseTimer = 0;
				GameCanvas.dialogPhase = 3;

				// resetDialog clears swapValid, so only a caller that sets it after openDialog
				// causes the save.
				if (GameCanvas.swapValid) persistGame(true);

				break;
			case 4:

				// Dialog 4 moves to the next page on confirm or when the timer runs out, then
				// reloads the timer from dialogPageTime.
				GameCanvas.dialogTimer--;

				if ((GameCanvas.dialogTimer > 0) && ((GameCanvas.keysDown & (16384 | 32)) == 0)) break;

				// Each page after the first waits the full dialogPageTime.
				GameCanvas.dialogTimer = GameCanvas.dialogPageTime;

				GameCanvas.dialogPage++;

				GameCanvas.dialogWrap = null;

				if (GameCanvas.dialogPage == GameCanvas.dialogPages.length) {
					GameCanvas.dialogPage--;

					GameCanvas.dialogPhaseTimer = 0;
					GameCanvas.dialogPhase = 3;
				}

				break;

			default:
				break;
			}

			break;
		case 3: // Slide out

			// dialogReturnsToMenu, set by updateGameOver for type 7, goes to the results screen
			// once and then clears itself.
			if (GameCanvas.dialogReturnsToMenu) {
				GameCanvas.resourcesLoaded = false;

				GameCanvas.scoreLocked = true;
				ScreenRenderer.switchState(4);
				openResults();

				persistGame(true);

				GameCanvas.dialogReturnsToMenu = false;

			}

			// Leaving the display phase clears the scrolling title and the page count.
			GameCanvas.titleScrolling = false;

			GameCanvas.storyLength = 0;

			switch (GameCanvas.dialogExitMode) {
			case 0:
				// Exit modes mirror the enter modes; mode 0 halves the height until it drops below
				// 4.
				GameCanvas.dialogHeight /= 2;
				if (GameCanvas.dialogHeight < 4) {
					break;
				}
				break phase;
			case 1:
				GameCanvas.dialogX += 16;
				if (GameCanvas.dialogX >= 128) {
					break;
				}
				break phase;
			case 2:
				GameCanvas.dialogX -= 16;
				if (GameCanvas.dialogX <= -128) {
					break;
				}
				break phase;
			case 3:
				GameCanvas.dialogY += 16;
				if (GameCanvas.dialogY >= 240) {
					break;
				}
				break phase;
			case 4:
				GameCanvas.dialogY -= 16;
				if (GameCanvas.dialogY <= -80) {
					break;
				}
				break phase;
			case 5:
				break;
			default:
				break phase;
			}

			// closeDialog sets dialogId to -1 and marks every cell for repaint.
			closeDialog();

			break;

		default:
			break;

		}

		// Key 65536 in state 4 closes any dialog and shows the pause screen.
		if (((GameCanvas.keysDown & 65536) != 0) && (ScreenRenderer.getState() == 4)) {
			BoardLogic.isAnimating();
			closeDialog();
			GameCanvas.showPause = true;
		}

	}
}
