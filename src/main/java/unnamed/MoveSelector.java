/*
 * Chooses and carries out one-cell moves for computer-controlled units on a grid 16 cells wide and
 * 7 tall, held in state.map as map[y][x], and sets the aiMode of the enemy units. The move*
 * dispatchers pick a stepping routine by unitType. Most stepping routines first ask
 * predictDirection for a heading toward where the lead party unit, partyUnits[0], is expected to
 * go. They then ask a choose* method whether a cell flagged with bit 0x40 should be taken instead.
 * A non-negative choice is committed through commitStep or commitMove, and -1 falls back to
 * stepUnit with the predicted heading.
 */
package unnamed;

/**
 * Picks movement directions for units on the grid. Directions are encoded as
 * 0 = up (y - 1), 1 = down (y + 1), 2 = left (x - 1), 3 = right (x + 1).
 */
public final class MoveSelector {

	/**
	 * Every method reads and writes grid and unit data through this shared reference.
	 */
	public Skirmish state;

	public MoveSelector(Skirmish state) {
		this.state = state;
	}

	/**
	 * Returns the direction of the nearest 0x40-flagged cell in a straight line, never counting
	 * the lead party unit's cell or anything beyond it. Example: with the unit at (3,4), the lead
	 * at (3,2) and a flagged cell at (3,1), the up scan ends at i=2 before reaching row 1, so up
	 * is not offered.
	 */
	public final byte chooseTrackingMove(MovableUnit unit, byte preferredDir) {
		int moveCount = 0;
		int searchRange = 6;
		byte[] options = new byte[4];
		byte ux = unit.position.x;
		byte uy = unit.position.y;
		byte tx = state.partyUnits[0].position.x;
		byte ty = state.partyUnits[0].position.y;
		// A flagged neighbour is taken at once only when it lies in preferredDir and the lead does
		// not stand on it.
		if (uy > 0 && (state.map[uy - 1][ux] & 0x40) != 0 && preferredDir == 0 && (ty != uy - 1 || tx != ux))
			return 0;
		if (uy < 6 && (state.map[uy + 1][ux] & 0x40) != 0 && preferredDir == 1
				&& (ty != uy + 1 || tx != ux))
			return 1;
		if (ux > 0 && (state.map[uy][ux - 1] & 0x40) != 0 && preferredDir == 2
				&& (tx != ux - 1 || ty != uy))
			return 2;
		if (ux < 15 && (state.map[uy][ux + 1] & 0x40) != 0 && preferredDir == 3
				&& (tx != ux + 1 || ty != uy))
			return 3;
		// When the high four bits of terrain equal 0x30, rays reach 7 cells instead of 5.
		if ((state.terrain & 0xf0) == 48)
			searchRange = 8;
		// Each scan stops at the first flagged cell or at the lead party unit.
		for (int i = 1; i < searchRange && uy >= i && (ty != uy - i || tx != ux); i++) {
			if ((state.map[uy - i][ux] & 0x40) != 0) {
				if (ty != uy - i || tx != ux) {
					moveCount++;
					// Up is scanned first, so it always lands in slot 0, and each later ray
					// appends at moveCount; each direction is counted at most once.
					options[0] = 0;
				}
				break;
			}
		}
		for (int i = 1; i < searchRange && uy + i <= 6 && (ty != uy + i || tx != ux); i++) {
			if ((state.map[uy + i][ux] & 0x40) != 0) {
				if (ty != uy + i || tx != ux) {
					options[moveCount++] = 1;
				}
				break;
			}
		}
		for (int i = 1; i < searchRange && ux >= i && (ty != uy || tx != ux - i); i++) {
			if ((state.map[uy][ux - i] & 0x40) != 0) {
				if (ty != uy || tx != ux - i) {
					options[moveCount++] = 2;
				}
				break;
			}
		}
		for (int i = 1; i < searchRange && ux + i <= 15 && (ty != uy || tx != ux + i); i++) {
			if ((state.map[unit.position.y][unit.position.x + i] & 0x40) != 0) {
				if (ty != uy || tx != ux + i) {
					options[moveCount++] = 3;
				}
				break;
			}
		}
		// With a prediction available, nextInt % 10 landing on 0 or 1 (2 of the 10 values) returns
		// -1 so the caller follows the prediction instead.
		if (moveCount <= 0 || (preferredDir != -1
				&& Math.abs(GameData.rules.random.nextInt()) % 10 < 2))
			return -1;
		return options[Math.abs(GameData.rules.random.nextInt()) % moveCount];
	}

	/**
	 * Same ray scan as chooseTrackingMove, but the lead party unit's position neither blocks a ray
	 * nor is excluded, so its own cell can be the flagged target.
	 */
	public final byte chooseSeekMove(MovableUnit unit, byte preferredDir) {
		int moveCount = 0;
		int searchRange = 6;
		byte[] options = new byte[4];
		if (unit.position.y > 0 && (state.map[unit.position.y - 1][unit.position.x] & 0x40) != 0
				&& preferredDir == 0)
			return 0;
		if (unit.position.y < 6 && (state.map[unit.position.y + 1][unit.position.x] & 0x40) != 0
				&& preferredDir == 1)
			return 1;
		if (unit.position.x > 0 && (state.map[unit.position.y][unit.position.x - 1] & 0x40) != 0
				&& preferredDir == 2)
			return 2;
		if (unit.position.x < 15 && (state.map[unit.position.y][unit.position.x + 1] & 0x40) != 0
				&& preferredDir == 3)
			return 3;
		if ((state.terrain & 0xf0) == 48)
			searchRange = 8;
		for (int i = 1; i < searchRange && unit.position.y >= i; i++) {
			if ((state.map[unit.position.y - i][unit.position.x] & 0x40) != 0) {
				moveCount++;
				options[0] = 0;
				break;
			}
		}
		for (int i = 1; i < searchRange && unit.position.y + i <= 6; i++) {
			if ((state.map[unit.position.y + i][unit.position.x] & 0x40) != 0) {
				options[moveCount++] = 1;
				break;
			}
		}
		for (int i = 1; i < searchRange && unit.position.x >= i; i++) {
			if ((state.map[unit.position.y][unit.position.x - i] & 0x40) != 0) {
				options[moveCount++] = 2;
				break;
			}
		}
		for (int i = 1; i < searchRange && unit.position.x + i <= 15; i++) {
			if ((state.map[unit.position.y][unit.position.x + i] & 0x40) != 0) {
				options[moveCount++] = 3;
				break;
			}
		}
		if (moveCount <= 0 || (preferredDir != -1
				&& Math.abs(GameData.rules.random.nextInt()) % 10 < 2))
			return -1;
		return options[Math.abs(GameData.rules.random.nextInt()) % moveCount];
	}

	/**
	 * Looks only at the four neighbours, skipping the lead's cell; a flagged neighbour in
	 * preferredDir is returned immediately. When preferredDir is set and none matches, 4 of the 10
	 * roll values return -1.
	 */
	public final byte chooseBiasedMove(MovableUnit unit, byte preferredDir) {
		int moveCount = 0;
		byte[] options = new byte[5];
		byte ux = unit.position.x;
		byte uy = unit.position.y;
		byte tx = state.partyUnits[0].position.x;
		byte ty = state.partyUnits[0].position.y;
		if (uy > 0 && (state.map[uy - 1][ux] & 0x40) != 0 && (ty != uy - 1 || tx != ux)) {
			if (preferredDir == 0)
				return 0;
			options[moveCount++] = 0;
		}
		if (uy < 6 && (state.map[uy + 1][ux] & 0x40) != 0 && (ty != uy + 1 || tx != ux)) {
			if (preferredDir == 1)
				return 1;
			options[moveCount++] = 1;
		}
		if (ux > 0 && (state.map[uy][ux - 1] & 0x40) != 0 && (tx != ux - 1 || ty != uy)) {
			if (preferredDir == 2)
				return 2;
			options[moveCount++] = 2;
		}
		if (ux < 15 && (state.map[uy][ux + 1] & 0x40) != 0 && (tx != ux + 1 || ty != uy)) {
			if (preferredDir == 3)
				return 3;
			options[moveCount++] = 3;
		}
		// Example: preferredDir 1 with only left and right flagged leaves moveCount 2, and rolls 0
		// to 3 hand control back to the prediction.
		if (moveCount <= 0 || (preferredDir != -1
				&& Math.abs(GameData.rules.random.nextInt()) % 10 < 4))
			return -1;
		return options[Math.abs(GameData.rules.random.nextInt()) % moveCount];
	}

	/**
	 * Like chooseBiasedMove, except that the cell holding the lead party unit may be chosen.
	 */
	public final byte chooseNeighbourMove(MovableUnit unit, byte preferredDir) {
		int moveCount = 0;
		byte[] options = new byte[4];
		if (unit.position.y > 0 && (state.map[unit.position.y - 1][unit.position.x] & 0x40) != 0) {
			if (preferredDir == 0)
				return 0;
			options[moveCount++] = 0;
		}
		if (unit.position.y < 6 && (state.map[unit.position.y + 1][unit.position.x] & 0x40) != 0) {
			if (preferredDir == 1)
				return 1;
			options[moveCount++] = 1;
		}
		if (unit.position.x > 0 && (state.map[unit.position.y][unit.position.x - 1] & 0x40) != 0) {
			if (preferredDir == 2)
				return 2;
			options[moveCount++] = 2;
		}
		if (unit.position.x < 15 && (state.map[unit.position.y][unit.position.x + 1] & 0x40) != 0) {
			if (preferredDir == 3)
				return 3;
			options[moveCount++] = 3;
		}
		if (moveCount <= 0 || (preferredDir != -1
				&& Math.abs(GameData.rules.random.nextInt()) % 10 < 4))
			return -1;
		return options[Math.abs(GameData.rules.random.nextInt()) % moveCount];
	}

	/**
	 * Guesses the lead's next cell, then returns the direction that brings the unit closer to that
	 * guess, treating any cell with a bit of 0xa0 set as blocked. Example: lead at (5,2), unit at
	 * (2,4), clear map: the lead is in another row, so the guess is (6,2); tx - ux = 4 and (3,4)
	 * is free, so 3 is returned.
	 */
	public final byte predictDirection(MovableUnit unit) {
		byte tx = state.partyUnits[0].position.x;
		byte ty = state.partyUnits[0].position.y;
		byte ux = unit.position.x;
		byte uy = unit.position.y;
		byte lastMoveIdx = -1;
		// Guess where the lead party unit will step next.
		if (tx < 15 && (state.map[ty][tx + 1] & 0xa0) == 0 && ty - uy != 0) {
			tx++;
		} else if (ty - uy <= 0) {
			if (ty > 0 && (state.map[ty - 1][tx] & 0xa0) == 0) {
				ty--;
			} else if (ty < 6 && (state.map[ty + 1][tx] & 0xa0) == 0) {
				ty++;
			} else if (tx > 0 && (state.map[ty][tx - 1] & 0xa0) == 0) {
				tx--;
			}
		} else {
			if (ty < 6 && (state.map[ty + 1][tx] & 0xa0) == 0) {
				ty++;
			} else if (ty > 0 && (state.map[ty - 1][tx] & 0xa0) == 0) {
				ty--;
			} else if (tx > 0 && (state.map[ty][tx - 1] & 0xa0) == 0) {
				tx--;
			}
		}
		// If the lead itself occupies the cell, the direction is only remembered in lastMoveIdx
		// and used when no later rule returns.
		if (ux < 15 && tx - ux > 0 && (state.map[uy][ux + 1] & 0xa0) == 0) {
			if (state.partyUnits[0].position.x == ux + 1 && state.partyUnits[0].position.y == uy) {
				lastMoveIdx = 3;
			} else {
				return 3;
			}
		}
		if (ux > 0 && tx - ux < 0 && (state.map[uy][ux - 1] & 0xa0) == 0) {
			if (state.partyUnits[0].position.x == ux - 1 && state.partyUnits[0].position.y == uy) {
				lastMoveIdx = 2;
			} else {
				return 2;
			}
		}
		if (uy < 6 && ty - uy > 0 && (state.map[uy + 1][ux] & 0xa0) == 0)
			return 1;
		if (uy > 0 && ty - uy < 0 && (state.map[uy - 1][ux] & 0xa0) == 0)
			return 0;
		// Once the unit is in the guessed column, it sidesteps; nextRandom() breaks the tie when
		// both sides are free.
		if (tx - ux == 0) {
			if (ux < 15 && ux > 0 && (state.map[uy][ux + 1] & 0xa0) == 0
					&& (state.map[uy][ux - 1] & 0xa0) == 0) {
				return (byte) (GameData.rules.nextRandom() % 2 + 2);
			}
			if (ux < 15 && (state.map[uy][ux + 1] & 0xa0) == 0)
				return 3;
			if (ux > 0 && (state.map[uy][ux - 1] & 0xa0) == 0)
				return 2;
		}
		// Once the unit is in the guessed row, it steps vertically by the same scheme.
		if (ty - uy == 0) {
			if (uy > 0 && uy < 6 && (state.map[uy + 1][ux] & 0xa0) == 0
					&& (state.map[uy - 1][ux] & 0xa0) == 0) {
				return (byte) (GameData.rules.nextRandom() % 2);
			}
			if (uy < 6 && (state.map[uy + 1][ux] & 0xa0) == 0)
				return 1;
			if (uy > 0 && (state.map[uy - 1][ux] & 0xa0) == 0)
				return 0;
		}
		// -1 when no rule fired and no move into the lead was remembered.
		return lastMoveIdx;
	}

	/**
	 * Returns false only when both the flagged-cell choice and the prediction are -1.
	 */
	public final boolean stepSeek(MovableUnit unit) {
		byte predicted = predictDirection(unit);
		byte moveDir = chooseSeekMove(unit, predicted);
		if (moveDir >= 0) {
			state.commitStep(unit, moveDir, true);
			return true;
		}
		if (predicted < 0)
			return false;
		// Prediction-driven steps go through stepUnit, while flagged-cell choices use commitStep.
		state.stepUnit(unit, predicted);
		return true;
	}

	public final boolean stepTracking(MovableUnit unit) {
		byte predicted = predictDirection(unit);
		byte moveDir = chooseTrackingMove(unit, predicted);
		if (moveDir >= 0) {
			state.commitStep(unit, moveDir, true);
			return true;
		}
		if (predicted < 0)
			return false;
		state.stepUnit(unit, predicted);
		return true;
	}

	/**
	 * Neighbour-based choices are committed with commitMove, unlike the ray-based routines, which
	 * use commitStep.
	 */
	public final boolean stepNeighbour(MovableUnit unit) {
		byte predicted = predictDirection(unit);
		byte moveDir = chooseNeighbourMove(unit, predicted);
		if (moveDir >= 0) {
			state.commitMove(unit, moveDir, true);
			return true;
		}
		if (predicted < 0)
			return false;
		state.stepUnit(unit, predicted);
		return true;
	}

	public final boolean stepBiased(MovableUnit unit) {
		byte predicted = predictDirection(unit);
		byte moveDir = chooseBiasedMove(unit, predicted);
		if (moveDir >= 0) {
			state.commitMove(unit, moveDir, true);
			return true;
		}
		if (predicted < 0)
			return false;
		state.stepUnit(unit, predicted);
		return true;
	}

	/**
	 * Ignores the lead party unit and moves to a random flagged neighbour; false when none is
	 * flagged.
	 */
	public final boolean stepRandomAdjacent(MovableUnit unit) {
		byte[] options = new byte[4];
		int moveCount = 0;
		if (unit.position.y > 0 && (state.map[unit.position.y - 1][unit.position.x] & 0x40) != 0) {
			options[0] = 0;
			moveCount++;
		}
		if (unit.position.y < 6 && (state.map[unit.position.y + 1][unit.position.x] & 0x40) != 0) {
			options[moveCount++] = 1;
		}
		if (unit.position.x > 0 && (state.map[unit.position.y][unit.position.x - 1] & 0x40) != 0) {
			options[moveCount++] = 2;
		}
		if (unit.position.x < 15 && (state.map[unit.position.y][unit.position.x + 1] & 0x40) != 0) {
			options[moveCount++] = 3;
		}
		if (moveCount == 0)
			return false;
		state.commitMove(unit, options[Math.abs(GameData.rules.random.nextInt()) % moveCount],
				true);
		return true;
	}

	/**
	 * Ray scan as in chooseSeekMove with no prediction; the byte counter is enough because rays
	 * reach at most 7 cells.
	 */
	public final boolean stepRandomSeek(MovableUnit unit) {
		byte[] options = new byte[4];
		int moveCount = 0;
		int maxRange = 6;
		if ((state.terrain & 0xf0) == 48)
			maxRange = 8;
		for (byte i = 1; i < maxRange && unit.position.y >= i; i++) {
			if ((state.map[unit.position.y - i][unit.position.x] & 0x40) != 0) {
				options[0] = 0;
				moveCount++;
				break;
			}
		}
		for (byte i = 1; i < maxRange && unit.position.y + i <= 6; i++) {
			if ((state.map[unit.position.y + i][unit.position.x] & 0x40) != 0) {
				options[moveCount++] = 1;
				break;
			}
		}
		for (byte i = 1; i < maxRange && unit.position.x >= i; i++) {
			if ((state.map[unit.position.y][unit.position.x - i] & 0x40) != 0) {
				options[moveCount++] = 2;
				break;
			}
		}
		for (byte i = 1; i < maxRange && unit.position.x + i <= 15; i++) {
			if ((state.map[unit.position.y][unit.position.x + i] & 0x40) != 0) {
				options[moveCount++] = 3;
				break;
			}
		}
		if (moveCount == 0)
			return false;
		state.commitStep(unit, options[Math.abs(GameData.rules.random.nextInt()) % moveCount],
				true);
		return true;
	}

	/**
	 * Returns false only when the right neighbour has any bit of 0xe0 set; at column 15 the unit
	 * leaves the grid instead of moving.
	 */
	public final boolean advanceOrWrap(MovableUnit unit) {
		boolean shouldWrap = false;
		if (unit.position.x < 15 && (state.map[unit.position.y][unit.position.x + 1] & 0xe0) != 0) {
			return false;
		}
		if (unit.position.x == 15) {
			shouldWrap = true;
		}
		if (shouldWrap) {
			// Leaving the right edge removes the unit from the grid.
			state.map[unit.position.y][unit.position.x] = (byte) (state.map[unit.position.y][unit.position.x]
					& 0x32);
			// Position (-1,-1) together with active=false marks a unit that is off the grid.
			unit.position.x = -1;
			unit.position.y = -1;
			unit.active = false;
		} else {
			unit.moveRight(state.map);
		}
		return true;
	}

	/**
	 * Inactive units, and types other than 0 to 3, return false. Each predictDirection call may
	 * draw random numbers for its tie-breaks.
	 */
	public final boolean moveTrackingUnit(MovableUnit unit) {
		if (unit.active) {
			if (predictDirection(unit) >= 0) {
				unit.facing = predictDirection(unit);
			}
			switch (unit.unitType) {
			case 3:
			case 1:
			case 0:
				// Types 0, 1 and 3 move only to neighbouring cells, while type 2 follows
				// straight-line rays.
				return stepNeighbour(unit);
			case 2:
				return stepSeek(unit);
			}
		}
		return false;
	}

	/**
	 * Same dispatch as moveTrackingUnit, but it uses the variants that never pick the lead's cell
	 * as a flagged target.
	 */
	public final boolean moveSeekingUnit(MovableUnit unit) {
		if (unit.active) {
			if (predictDirection(unit) >= 0) {
				unit.facing = predictDirection(unit);
			}
			switch (unit.unitType) {
			case 3:
			case 1:
			case 0:
				return stepBiased(unit);
			case 2:
				return stepTracking(unit);
			}
		}
		return false;
	}

	/**
	 * Moves without any prediction toward the lead party unit.
	 */
	public final boolean moveRandomUnit(MovableUnit unit) {
		if (unit.active) {
			switch (unit.unitType) {
			case 3:
			case 1:
			case 0:
				return stepRandomAdjacent(unit);
			case 2:
				return stepRandomSeek(unit);
			}
		}
		return false;
	}

	/**
	 * Index 0 of each side is left out of the soldier totals. Example: party soldiers 150 and 200
	 * give 350, and with enemy soldiers totalling 80 this returns true.
	 */
	public final boolean isDominant() {
		short partyScore = 0;
		short enemyScore = 0;
		// Mode 2 is only written by updatePhase, so once set it keeps this returning true.
		if (state.enemyUnits[0].aiMode == 2)
			return true;
		for (int i = 1; i < state.partyCount; i++) {
			partyScore += state.partyUnits[i].soldiers;
		}
		for (int i = 1; i < state.enemyCount; i++) {
			enemyScore += state.enemyUnits[i].soldiers;
		}
		if (partyScore > 300 && enemyScore < 100)
			return true;
		return false;
	}

	/**
	 * Starts a fight with the enemy leader in mode 0 at difficulty 7 or more and in mode 1 below
	 * that; every other enemy starts in mode 0.
	 */
	public final void setPhase(int difficulty) {
		if (difficulty >= 7) {
			state.enemyUnits[0].aiMode = 0;
		} else {
			state.enemyUnits[0].aiMode = 1;
		}
		for (int i = 1; i < state.enemyCount; i++) {
			state.enemyUnits[i].aiMode = 0;
		}
	}

	/**
	 * Switches all enemies, leader included, to mode 2 when the party dominates at difficulty 4 or
	 * more, and otherwise to mode 1. Because isDominant sees mode 2 on the leader, later calls at
	 * difficulty 4 or more keep mode 2.
	 */
	public final void updatePhase(int difficulty) {
		if (isDominant() && difficulty >= 4) {
			for (int i = 0; i < state.enemyCount; i++) {
				state.enemyUnits[i].aiMode = 2;
			}
			return;
		}
		for (int i = 0; i < state.enemyCount; i++) {
			state.enemyUnits[i].aiMode = 1;
		}
	}

}
