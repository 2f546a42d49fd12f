// An actor in the game world, drawn with several animated sprite parts
final class Actor {

	int baseVolume;

	int cooldown1;

	int mode;

	int moveCount;

	int stateValue;

	int auxValue;

	int extraValue;

	int animFrame = 0;

	byte facing;

	boolean destroyed;

	int layer;

	byte[] keyWeights;

	int currentRoute;

	int effectCode;

	int remainingTurns;

	int cooldown2;

	boolean finished;

	int jumpCount2;

	static short[] frameTable = new short[166];

	static short[] hitTable = new short[76];

	int homeCol;

	int cursorX;

	int cursorY;

	int guardRow;

	boolean paused;

	boolean controllable;

	int[] animIndex;

	int attackCount;

	int blockTimer;

	int channelType;

	int flags;

	int animId;

	int[] cooldowns;

	int bodyColumn;

	int bodyRow;

	/**
	 * Position is fixed-point with 4096 units per tile, so posX >> 12 is the tile column and
	 * adding 2048 gives the tile centre.
	 */
	int posX;

	int posY;

	int velX;

	int velY;

	int direction;

	int lastNote;

	Sprite[] sprites;

	// Tile offsets per direction, stored as (x, y) pairs
	static short[] DIR_OFFSETS = {0, -1, 0, 1, -1, 0, 1, 0, 181, -181, 181, 181, -181, 181, -181, -181};

	static int difficulty;

	static byte[] dirOrder = {0, 1, 2, 3};

	private void handleTurn() {
		if (paused) {
			paused = false;
			adjustEnvelope(5, -2000);
			setFrame(0, 119 + direction);
			setFrame(1, 0);
			return;
		}

		if (sprites[0].animIndex >= 119 && sprites[0].animIndex <= 122) {
			if (isPartDone(0)) {
				Game.tryAction(26, 0);
				if (Game.currentLevel != 15)
					setFrame(1, -1);
				controllable = true;
				if (animId == 27)
					animId = 26;
				else
					finished = true;
			    }
		} 
		else if (blockTimer > 3) {
			turnTowards(17, 1024);
		} 
		else if (blockTimer <= 3) {
			controllable = false;
			// With no pending turn, the current direction is reused so turnTowards still runs.
			if (lastNote == -1)
				lastNote = direction;
			turnTowards(115, 1024);
		}
	}

	private boolean checkAdjacentTarget() {
		if (Game.actors[4] == null || Game.currentLevel < 20 || Game.menuMode == 1)
			return false;
		if (Game.getTerrainAt(posX, posY) != 0)
			return false;
		int col1 = Game.actors[4].posX >> 12;
		int row1 = Game.actors[4].posY >> 12;
		if ((Game.gameState2 == 2 
				&& (row1 == Game.mapHeight - 1 || col1 == 0 || col1 == Game.mapWidth - 1))
				|| (Game.gameState2 == 0 
				&& (row1 == Game.mapHeight - 2 || col1 == 1 || col1 == Game.mapWidth - 2))) {
			return false;
		}
		int dx = col1 - (posX >> 12);
		int dy = row1 - (posY >> 12);
		// Target actor 4 is tested at fixed tile offsets: right (dx 1) or left (dx -2) on the same
		// or the row above, straight below (dy 1), or two rows above (dy -2).
		if (dy == 0 || dy == -1) {
			if (dx == 1)
				return tryAttack(169, 3);
			if (dx == -2)
				return tryAttack(168, 2);
		} 
		else if (dy == 1 && dx == 0) {
			return tryAttack(44, 1);
		} 
		else if (dy == -2 && dx == 0) {
			return tryAttack(40, 0);
		} 
		else {
			int anim = sprites[0].animIndex;
			// Out of reach, so a finished attack frame falls back to frame 9.
			if ((anim == 169 || anim == 168 || anim == 44 || anim == 40) && isPartDone(0)) {
				setFrame(0, 9);
			}
		}
		return false;
	}

	private boolean tryAttack(int attackFrame, int pushDirection) {
		int result;
	    int anim = sprites[0].animIndex;
		boolean cond2 = false;
		if (anim == 169 || anim == 168 || anim == 44 || anim == 40 || 
				(anim >= 8 && anim <= 11) || (anim >= 12 && anim <= 15)) {
			cond2 = true;
		}
		// A finished attack frame pushes actor 4 and counts a hit. A finished idle frame (8..15)
		// starts the attack. Anything else starts attacking only on a roll of 90 or more.
		if (cond2) {
			if ((anim >= 8 && anim <= 11) || (anim >= 12 && anim <= 15)) {
				if (isPartDone(0))
					setFrame(0, attackFrame);
				result = 1;
			} 
			else {
				if (isPartDone(0)) {
					attackCount++;
					Game.actors[4].tryMove(pushDirection, pushDirection, false);
					setFrame(0, 8 + direction);
					adjustEnvelope(5, 300);
				}
				result = 1;
			}
		} 
		else {
			if ((result = Game.randomRange(0, 100)) < 90)
				result = 0;
			else {
				setFrame(0, 8 + direction);
				result = 1;
			}
		}
		return result != 0;
	}

	private boolean startSpecialAttack() {
		Actor obj;
		if ((obj = Game.actors[5]) != null 
				&& obj.sprites[1].animIndex == 2) {
			bodyColumn = Game.randomRange(64, 96);
			effectCode = 57;
			homeCol = posX >> 12;
			guardRow = (posY >> 12) - 2;
			setFrame(0, 4);
			velX = 0;
			velY = -768;
			return true;
		} 
		else {
			return false;
		}
	}

	private boolean tickCountdown() {
		// Returns true only on the tick where the countdown reaches zero.
		if (cooldowns[3] > 0) {
			cooldowns[3]--;
			if (cooldowns[3] == 0) {
				currentRoute = -1;
				effectCode = -1;
				controllable = true;
				Game.activeActor = null;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true without starting a new step while the actor is still moving, so calls during a
	 * move are absorbed. dirX picks the x offset and dirY the y offset, so the two may differ.
	 */
	final boolean tryMove(int dirX, int dirY, boolean checkBounds) {
		if (hasMovement())
			return true;
		int col = posX >> 12;
		int row = posY >> 12;
		int newCol = col + DIR_OFFSETS[(dirX << 1) + 0];
		int newRow = row + DIR_OFFSETS[(dirY << 1) + 1];
		// Distance to the centre of the target tile. For posX 5000 (column 1) moving right:
		// 2*4096+2048-5000 = 5240.
		int deltaX = (newCol << 12) + 2048 - posX;
		int deltaY = (newRow << 12) + 2048 - posY;
		int newX = posX + deltaX;
		int newY = posY + deltaY;
		int terrain = Game.getTerrainAt(newX, newY);
		if (checkBounds) {
			if (Game.menuMode == 22) {
				// In menu mode 22, terrain 2 blocks unless terrainPassState is non-zero; then it
				// counts as open ground.
				if (Game.terrainPassState == 0 && terrain == 2)
					return false;
				if (Game.terrainPassState != 0 && terrain == 2)
					terrain = 0;
			}
			if (terrain < 0 || terrain == 1)
				return false;
			if (Game.bossActor != null) {
				int[] old;
				// The boss box is shifted by this move's delta before testing tiles and other
				// units.
				if ((old = Game.bossActor.getHitBox(0, deltaX, deltaY, true)) != null) {
					int v = findTileAtLeast(old, 2);
					if (v >= 2)
						return false;
					if (Game.bossActor.collidesWithUnit(old))
						return false;
				}
			}
		} 
		else if (terrain < 0) {
			return false;
		}
		// Target position of the step; velocity alone moves the actor there.
		cooldowns[0] = newX;
		cooldowns[1] = newY;
		direction = dirX;
		boolean fast = Game.actors[0] != null && Game.actors[0].animId == 71;
		if (fast) {
			// A quarter of the distance per velocity step while actor 0 is in state 71, otherwise
			// half.
			velX = deltaX >> 2;
			velY = deltaY >> 2;
		} 
		else {
			velX = deltaX >> 1;
			velY = deltaY >> 1;
		}
		// >> rounds toward minus infinity, so only positive values fall short. Adding one keeps
		// the steps from undershooting the target: 5241>>1 = 2620, plus 1 gives 2621, and two
		// steps give 5242.
		if (velX > 0)
			velX++;
		if (velY > 0)
			velY++;
		return true;
	}

	private int[] getHitBox(int spriteIndex, int offsetX, int offsetY, boolean flag) {
		Sprite d;
		if ((d = sprites[spriteIndex]) == null)
			return null;
		int[] box;
	    if ((box = d.getCollisionBounds(flag)) != null) {
			box[0] += posX + offsetX;
			box[1] += posY + offsetY;
			box[2] += posX + offsetX;
			box[3] += posY + offsetY;
		}
		return box;
	}

	private static int findTileAtLeast(int[] box, int minValue) {
		// Steps one tile at a time and runs one step past the far edge. For y from 1000 to 9000 it
		// samples 1000, 5096 and 9192. Returns the first value at least minValue, or 0 when none
		// is found.
		for (int y = box[1]; y < box[3] + 4096; y += 4096) {
			for (int x = box[0]; x < box[2] + 4096; x += 4096) {
				int v;
			    if ((v = Game.getTerrainAt(x, y)) >= minValue)
					return v;
			}
		}
		return 0;
	}

	private boolean collidesWithUnit(int[] box) {
		for (int i = 0; i < 54; ++i) {
			Actor c;
			int[] old;
			// Edges that only touch count as a collision. Only the first 54 actor slots are
			// checked.
			if ((c = Game.actors[i]) != null 
					&& c != this 
					&& (old = c.getHitBox(0, 0, 0, true)) != null 
					&& box[2] >= old[0] 
					&& box[0] <= old[2]
					&& box[3] >= old[1] 
					&& box[1] <= old[3]) {
				return true;
			}
		}
		return false;
	}

	private void updateCombatState() {
		switch (animId) {
			case 2:
				if (sprites[0].animIndex == 10)
					setFrame(0, 9);
				else
					setFrame(0, 7);
				animId = 3;
				tryExchangeWithNeighbour();
				break;
			case 0:
			case 1:
				break;
			case 3:
				tryExchangeWithNeighbour();
				break;
			case 10:
				if (sprites[0].animIndex == 9 || sprites[0].animIndex == 10)
					setFrame(0, 6);
				else
					setFrame(0, 5);
				animId = 11;
			case 11:
				if (sprites[0].finished) {
					if (sprites[0].animIndex == 6)
						setFrame(0, 0);
					else
						setFrame(0, 1);
					Game.placeSprite(sprites[0], posX, posY, flags >> 3 & 0xF);
					switch (channelType) {
						default:
							break;
						case 6:
							Game.doorPoints[0][0] = posX;
							Game.doorPoints[0][1] = posY;
							break;
						case 7:
							Game.doorPoints[1][0] = posX;
							Game.doorPoints[1][1] = posY;
							break;
					}
					sprites[0].depth = 3;
					sprites[1].depth = 0;
					animId = 0;
				}
				break;
			case 12:
				if (sprites[0].animIndex == 0)
					setFrame(0, 10);
				else
					setFrame(0, 8);
				sprites[0].depth = 13;
				sprites[1].depth = 11;
				setFrame(1, 4);
				setFrame(2, -1);
				animId = 13;
			case 13:
				if (sprites[0].finished) {
					animId = 2;
					if (sprites[0].animIndex == 10)
						setFrame(0, 9);
					else
						setFrame(0, 7);
					animId = 3;
					tryExchangeWithNeighbour();
				}
				break;					
		}
	}

	private void updateMoveState() {
		Actor obj;
		if (Game.currentLevel == 126) {
			obj = Game.actors[1];
		} 
		else if (Game.actors[1] != null && Game.actors[1] == Game.selectedUnit) {
			obj = Game.actors[1];
		} 
		else {
			obj = Game.actors[0];
		}
		switch (animId) {
			// Cases 0, 2, 4, 6, 8, 16, 18, 20 and 22 fall through into their waiting case after
			// setting up.
			case 0:
				setFrame(0, -1);
				flags |= 1;
				velX = 0;
				velY = 0;
				animId = 1;
			case 1:
				if (bodyRow == 1)
					animId = 2;
				else if (bodyRow == 4)
					animId = 8;
				break;
			case 2:
				flags &= ~1;
				animId = 3;
				bodyColumn = 0;
			case 3:
				bodyColumn++;
				if (Game.cameraTarget != null) {
					animId = 0;
					break;
				}
				setFrame(0, 0);
				if (bodyRow == 0)
					animId = 0;
				else if (bodyRow == 2)
					animId = 6;
				else if (bodyRow == 4)
					animId = 8;
				else if (bodyRow == 3)
					animId = 4;
				break;
			case 4:
				setFrame(0, 9);
				flags &= ~1;
				animId = 5;
			case 5:
				if (bodyRow != 3)
					animId = 2;
				break;
			case 6:
				setFrame(0, 10);
				animId = 7;
			case 7:
				if (bodyRow == 0) {
					animId = 0;
				} 
				else if (isPartDone(0)) {
					animId = 2;
					bodyRow = 1;
				}
				break;
			case 8:
				setFrame(0, 2);
				flags &= ~1;
				velX = 0;
				velY = 0;
				Game.setCameraTargets(this, null);
				Game.setBonusIndex(2);
				Game.saveCameraHistory(12);
				// With no active actor, animId stays 8, so the setup repeats on the next call.
				if (Game.activeActor == null)
					break;
				if (Game.currentLevel != 102) {
					if (Game.gameState2 == 2 && Game.bonusType == 2)
						Game.activeActor.cooldowns[3] = 80;
					else
						Game.activeActor.cooldowns[3] = 0;
					Game.trySetState(Game.activeActor, 67);
				}
				animId = 9;
			case 9:
				if (bodyRow == 0)
					animId = 0;
				else if (bodyRow == 1)
					animId = 2;
				break;
			case 16:
				setFrame(0, 13);
				sprites[0].looping = false;
				flags &= ~1;
				animId = 17;
			case 17:
				if (isPartDone(0))
					Game.setMenuState(20);
				break;
			case 18:
				sprites[0].reverse = true;
				flags &= ~1;
				animId = 19;
			case 19:
				if (isPartDone(0)) {
					Game.setMenuState(0);
					animId = 2;
					sprites[0].reverse = false;
					sprites[0].looping = true;
				}
				break;
			case 20:
				setFrame(0, 14);
				sprites[0].looping = false;
				Actor obj2;
				(obj2 = Game.actors[20]).setFrame(0, 0);
				obj2.sprites[0].looping = false;
				obj2.setFrame(1, 0);
				obj2.sprites[1].looping = false;
				obj2.posX = posX;
				obj2.posY = posY;
				animId = 21;
			case 21:
				if (isPartDone(0)) {
					setFrame(0, -1);
					animId = 1;
					obj.animId = 50;
				}
				break;
			case 22:
				setFrame(0, 15);
				Game.actors[20].setFrame(0, 1);
				Game.actors[20].setFrame(1, 1);
				animId = 23;
			case 23:
				if (isPartDone(0)) {
					obj.sprites[0].looping = true;
					obj.animId = 76;
					// Actor 20's sprites are taken off the list before its slot and sprite slots
					// 31 and 32 are cleared.
					Game.removeFromList(Game.actors[20].sprites[0]);
					Game.removeFromList(Game.actors[20].sprites[1]);
					Game.actors[20] = null;
					Game.sprites[31] = null;
					Game.sprites[32] = null;
					sprites[0].looping = true;
					if (Game.currentLevel == 1) {
						Game.setMenuState(0);
						animId = 2;
					} 
					else {
						animId = 0;
					}
				}
				break;
			default:
				break;
		}
	}

	private void updateSpawnState() {
		switch (animId) {
			case 10:
				setFrame(0, 2);
				animId = 11;
			case 11:
				if (sprites[0].finished) {
					setFrame(0, 0);
					setFrame(1, -1);
					// bodyColumn counts down here. 2880 calls after spawning, the actor is
					// destroyed and hidden.
					bodyColumn = 2880;
					Game.placeSprite(sprites[0], posX, posY, flags >> 3 & 0xF);
					sprites[0].looping = true;
					sprites[0].depth = 3;
					sprites[1].depth = 0;
					animId = 0;
				}
				break;
			case 2:
				animId = 3;
				tryExchangeWithNeighbour();
				break;
			case 3:
				tryExchangeWithNeighbour();
				break;
			case 12:
				setFrame(0, 1);
				sprites[0].looping = false;
				sprites[0].depth = 13;
				sprites[1].depth = 11;
				setFrame(1, 4);
				setFrame(2, -1);
				animId = 13;
			case 13:
				if (sprites[0].finished) {
					animId = 2;
					animId = 3;
					tryExchangeWithNeighbour();
				}
				break;
		}
		if (bodyColumn > 0) {
			bodyColumn--;
			if (bodyColumn <= 0) {
				destroyed = true;
				flags |= 1;
				setFrame(0, -1);
			}
		}
	}

	private void tryExchangeWithNeighbour() {
		int[] ownBounds = sprites[0].getBounds(false);
		sprites[1].depth = 11;
		int i;
		int[] savedBounds = new int[4];
		for (i = 0; i <= 1; i++) {
			Actor p;
			if ((p = Game.actors[i]) != null) {
				// The neighbour's bounds are saved before getBounds and written back on both
				// paths. This keeps the check from changing them. Part 1 sits at depth 0 only
				// while overlapping actor 0 or 1, otherwise at 11.
				System.arraycopy(p.sprites[0].bounds, 0, savedBounds, 0, 4);
				if (Game.rectsOverlap(ownBounds, p.sprites[0].getBounds(false))) {
					System.arraycopy(savedBounds, 0, p.sprites[0].bounds, 0, 4);
					sprites[1].depth = 0;
					return;
				}
				System.arraycopy(savedBounds, 0, p.sprites[0].bounds, 0, 4);
			}
		}
	}

	private void updateAiState() {
		int col = posX >> 12;
		int row = posY >> 12;
		switch (animId) {
			case 0:
				animId = 1;
				return;
			case 1:
				return;
			case 2: {
				int tries = 0;
				// Pick new target tiles until one is acceptable relative to the player's position
				while (true) {
					pickSpawnTile(201, 2);
					int dirCode;
					if (((dirCode = Game.directionFromDelta(Game.actors[0].posX - (cursorX << 12),
							Game.actors[0].posY - (cursorY << 12))) & 1) == 0) {
						int stepDir;
						if (cursorX > col)
							stepDir = 3;
						else if (cursorX < col)
							stepDir = 2;
						else if (cursorY > row)
							stepDir = 1;
						else
							stepDir = 0;
						// Only even direction codes get here. The tile is repicked when the step
						// direction pairs with the code as 0-0, 2-3, 4-1 or 6-2.
						if ((dirCode != 0 || stepDir == 0) && (dirCode != 2 || stepDir == 3)
								&& (dirCode != 4 || stepDir == 1) && (dirCode != 6 || stepDir == 2)) {
							continue;
						}
					}
					tryStepTo(cursorX, cursorY, false);
					// Accepts the step unless direction and lastNote are opposites (0/1 or 2/3).
					// After four retries any step is accepted.
					if (tries >= 4
							|| (direction != 0 || lastNote != 1) && (direction != 1 || lastNote != 0)
							&& (direction != 2 || lastNote != 3) && (direction != 3 || lastNote != 2)) {
						break;
					}
					tries++;
				}
				animId = 3;
				break;
			}
			case 3:
				break;
			case 4:
				if (cooldown1 == 1)
					setFrame(0, 12);
				else if (difficulty == 1)
					setFrame(0, 4 + direction);
				else
					setFrame(0, 8 + direction);
				bodyColumn = Game.randomRange(80, 128);
				animId = 5;
			case 5:
				bodyColumn--;
				if (bodyColumn <= 0) {
					cooldown1 = 0;
					if (Game.currentLevel >= 128) {
						animId = 6;
						return;
					}
					animId = 2;
				}
				return;
			case 6:
				tryStepTo(frameTable[158] >> 4, (frameTable[159] >> 4) + 1, false);
				animId = 7;
			case 7:
				turnTowards(0, 1536);
				if (paused) {
					Game.actors[0].adjustEnvelope(5, 500);
					Game.actors[0].adjustEnvelope(7, -500);
					Game.actors[0].adjustEnvelope(6, -500);
					setFrame(0, -1);
					animId = 0;
					Game.tryAction(9, 0);
					if (Game.currentLevel >= 128)
						Game.clearTarget();
				}
				return;
			case 8:
				cooldown1 = 0;
				if (Game.actors[49].destroyed) {
					animId = 2;
					// Runs case 2 in this same call instead of waiting for the next one.
					updateAiState();
					return;
				}
				approachTarget(Game.actors[49], true);
				animId = 9;
			case 9:
				if (paused) {
					if (isFarFromOthers()) {
						cooldown1 = 1;
						animId = 4;
					} 
					else {
						animId = 2;
					}
				} 
				else {
					turnTowards(0, 1536);
				}
				return;
			default:
				return;
		}
		// Only cases 2 and 3 reach here. Once paused, there is a 50% chance to idle in case 4, but
		// only when difficulty is 1 or no one is near.
		if (paused) {
			if (Game.randomRange(0, 100) < 50 && (difficulty == 1 || isFarFromOthers())) {
				animId = 4;
			} 
			else {
				animId = 2;
			}
			return;
		}
		turnTowards(0 + (cooldown1 == 1 ? 4 : 0), 1536);
	}

	/**
	 * count must not exceed bs.length. Each element swaps with a random earlier-or-same index.
	 */
	private static void shuffleBytes(byte[] bs, int count) {
		for (int i = 0; i < count; i++) {
			int j = Game.randomRange(0, i + 1);
			byte tmp = bs[i];
			bs[i] = bs[j];
			bs[j] = tmp;
		}
	}

	private void applyVelocity() {
		if (facing != 0) 
			Game.clearTileFlags(posX >> 12, posX >> 12, facing);
		// Frame extents are scaled by 256, so an extent of 16 is one tile.
		posX += sprites[0].getLastFrameExtent(false) << 8;
		posY += sprites[0].getLastFrameExtent(true) << 8;
	}

	private void turnTowards(int baseFrame, int speed) {
		if (destroyed) 
			return;
		// Acts only when a direction is pending in lastNote, and consumes it. Directions are 0 up,
		// 1 down, 2 left and 3 right, as in DIR_OFFSETS. Speed 1024 is a quarter tile.
		if (lastNote != -1) {
			setFrame(0, baseFrame + lastNote);
			direction = lastNote;
			lastNote = -1;
			if (direction == 0) {
				velX = 0;
				velY = -speed;
			} 
			else if (direction == 1) {
				velX = 0;
				velY = speed;
			} 
			else if (direction == 2) {
				velX = -speed;
				velY = 0;
			} 
			else if (direction == 3) {
				velX = speed;
				velY = 0;
			}
		}
	}

	/**
	 * -1 hides the part without touching its animation and always returns true.
	 */
	final boolean setFrame(int sprite, int seq) {
		if (seq == -1) {
			sprites[sprite].animIndex = -1;
			return true;
		} 
		else 
		return sprites[sprite].setAnimation(seq);
	}

	/**
	 * Keeps the frame position across the animation change.
	 */
	private void setFrameKeepFlags(int k, int l) {
		if (l == -1) {
			sprites[k].animIndex = -1;
			return;
		}
		int frameTick = sprites[k].frameIndex;
		int subFrameIndex = sprites[k].subFrameIndex;
		sprites[k].setAnimation(l);
		sprites[k].frameIndex = frameTick;
		sprites[k].subFrameIndex = subFrameIndex;
	}

	final void setKeyframe(int sprite, int keyframe) {
		int oldK = 0;
		// With a negative index all parts shift by part 0's change, which keeps their relative
		// depths. Depths 3 and 0 with keyframe 10 become 10 and 7. Only part 0 remembers its old
		// depth.
		if (sprite < 0) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] == null)
					continue;
				if (i == 0) {
					oldK = keyframe - sprites[i].depth;
					sprites[i].lastAnim = sprites[i].depth;
				}
				sprites[i].depth += oldK;
			}
		} 
		else {
			sprites[sprite].lastAnim = sprites[sprite].depth;
			sprites[sprite].depth = keyframe;
		}
	}

	final void restoreFrameTime(int sprite) {
		int oldK = 0;
		// Undoes the group shift using part 0's saved depth and clears every saved value.
		if (sprite < 0) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] == null)
					continue;
				if (i == 0) 
					oldK = sprites[i].lastAnim - sprites[i].depth;
				sprites[i].depth += oldK;
				sprites[i].lastAnim = -1;
			}
		} 
		else if (sprites[sprite].lastAnim != -1) {
			sprites[sprite].depth = sprites[sprite].lastAnim;
			sprites[sprite].lastAnim = -1;
		}
	}

	private void addFlags(int sprite, int addedFlags) {
		if (sprite < 0) {
			for (int i = 0; i < sprites.length; i++) 
				sprites[i].flags |= addedFlags;
		} 
		else
			sprites[sprite].flags |= addedFlags;
	}

	final boolean isPartDone(int sprite) {
		Sprite d;
		// A hidden part always counts as done.
		if ((d = sprites[sprite]).animIndex == -1)
			return true;
		return d.isAtLastFrame();
	}

	final boolean hasMovement() {
		// A destroyed actor never counts as moving.
		if (velX == 0 && velY == 0 || destroyed)
		return false;
		else 
		return true;
	}

	final void resetParts() {
		if (Game.currentLevel == 16)
			return;
		// Part 0 stays visible. On level 16 nothing is reset, not even attackCount.
		for (int i = 1; i <= 6; i++) {
			if (sprites[i] != null) {
				setFrame(i, -1);
			}
		}
		attackCount = 0;
	}
}
