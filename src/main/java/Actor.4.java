final class Actor {
	int kind;
	int mode;
	int moveCount;
	int subState;
	int counter = 0;
	byte detuneScale;
	boolean destroyed;
	static int globalTick;
	static boolean debugFlag;
	int targetX;
	int targetY;
	int targetDir;
	int linkedIndex = -1;
	int width;
	int height;
	int offsetX;
	int offsetY;
	boolean visible;
	int layer;
	static short[] spriteData = new short[166];
	static short[] hitTable = new short[76];
	int health;
	int[] stats;
	int attackCount;
	short[] amplitudes;
	short[] frequencies;
	short[] jumpFrames;
	short[] costSoFar;
	short[] heuristicCost;
	int hitCount;
	short[] hurtFrames;
	int blockTimer;
	int channelType;
	int flags;
	int animId;
	int[] cooldowns;
	int bodyColumn;
	int bodyRow;
	int posX;
	int posY;
	int carryCount;
	int velX;
	int velY;
	int accX;
	int accY;
	int direction;
	Sprite[] sprites;
	// déplacements (x, y) par direction, puis valeurs diagonales
	static short[] DIR_OFFSETS = {0, -1, 0, 1, -1, 0, 1, 0, 181, -181, 181, 181, -181, 181, -181, -181};
	static int activeCount;

	// A* sur la grille : liste ouverte chaînée (frequencies = précédent, jumpFrames = suivant),
	// amplitudes = parent, chemin résultant dans hurtFrames
	private void findPath(int fromX, int fromY, int toX, int toY) {
		int curDir = this.direction;
		// Every per-cell array must hold at least 821 entries, and the map is assumed to fit:
		// mapWidth * mapHeight <= 821.
		for (int i = 0; i < 821; i++) {
			amplitudes[i] = -1;
			frequencies[i] = -1;
			jumpFrames[i] = -1;
			costSoFar[i] = 0;
			heuristicCost[i] = 0;
			hurtFrames[i] = 0;
		}
		hitCount = -1;
		int cur = fromY * Game.mapWidth + fromX;
		int newDir;
		int cx;
		int cy;
		while (cur != -1) {
			removeOpen(cur);
			costSoFar[cur] = -1;
			heuristicCost[cur] = -1;
			cx = cur % Game.mapWidth;
			cy = cur / Game.mapWidth;
			if (cx == toX && cy == toY) {
				break;
			}
			for (int d = 0; d < 4; d++) {
				int nx = cx + DIR_OFFSETS[(d << 1) + 0];
				int ny = cy + DIR_OFFSETS[(d << 1) + 1];
				if (nx >= 0 && nx < Game.mapWidth && ny >= 0 && ny < Game.mapHeight) {
				int id = ny * Game.mapWidth + nx;
				if (Game.stageParams[17] != -1) {
					byte tile = Game.tileMap[ny * Game.mapWidth + nx];
					if (this.destroyed && this.detuneScale != 0 && Game.isBlocked(nx, ny, this.detuneScale)) {
						tile = 1;
					}
					// Passable tiles are 0, 2, 7, 8 and 64 or more. Negative tiles, 1 and 3..63
					// block. The whole test is skipped when stageParams[17] is -1.
					if (tile < 0 || tile == 1 || (tile >= 3 && tile != 7 && tile != 8 && tile < 64)) {
						// obstacle : on ne passe pas par cette case
						continue;
					}
				}
				// case fermée : ignorée
				if (costSoFar[id] != -1) {
								// Each step costs 10, plus 10 more when it turns away from curDir.
								// curDir is the direction of the last step into the node being
								// expanded, so straight paths are preferred.
								int t = costSoFar[cur] + 10 + (curDir == d ? 0 : 10);
								int dx = Math.abs(nx - toX);
								int dy = Math.abs(ny - toY);
								// Octile estimate at 10 per straight step and 14 per diagonal
								// step: dx=5, dy=2 gives 14*2 + 10*3 = 58.
								int h = dx > dy ? 14 * dy + 10 * (dx - dy) : 14 * dx + 10 * (dy - dx);
								// A node counts as not queued only when it has no neighbours and
								// is not the head. A lone head also has both links at -1, hence
								// the third test.
								if (frequencies[id] == -1 && jumpFrames[id] == -1 && this.hitCount != id) {
									amplitudes[id] = (short) cur;
									costSoFar[id] = (short) t;
									heuristicCost[id] = (short) h;
									insertOpen(id);
								} else {
									if (costSoFar[id] > t) {
										amplitudes[id] = (short) cur;
										costSoFar[id] = (short) t;
										removeOpen(id);
										insertOpen(id);
									}
								}
				}
			}
			}
			// The next node expanded is the open-list head, which has the lowest g+h. The search
			// ends with cur = -1 once the list empties without reaching the target.
			if ((cur = this.hitCount) != -1) {
				int nid = amplitudes[cur];
				// Derives the direction index of the step from parent to node, using the same
				// numbering as DIR_OFFSETS: 0 up, 1 down, 2 left, 3 right.
				if (cur % Game.mapWidth != nid % Game.mapWidth) {
					if (cur % Game.mapWidth > nid % Game.mapWidth) {
						newDir = 3;
					} else {
						newDir = 2;
					}
				} else {
					if ((cur / Game.mapWidth) > (nid / Game.mapWidth)) {
						newDir = 1;
					} else {
						newDir = 0;
					}
				}
				curDir = newDir;
			}
		}
		if (cur == -1) {
			this.blockTimer = -1;
			return;
		}
		this.blockTimer = 0;
		// The path is stored from the target back to the start, whose parent stays -1. blockTimer
		// ends as the index of the last entry (the start cell), or -1 when no path exists.
		while (cur != -1) {
			hurtFrames[this.blockTimer++] = (short) cur;
			cur = amplitudes[cur];
		}
		this.blockTimer--;
	}

	private void insertOpen(int id) {
		if (this.hitCount == -1) {
			this.hitCount = id;
			return;
		}
		int total = costSoFar[id] + heuristicCost[id];
		// Keeps the open list sorted by ascending g+h. The strict < places a new node after
		// existing nodes with the same total.
		for (int i = this.hitCount; i != -1; i = jumpFrames[i]) {
			int total2 = costSoFar[i] + heuristicCost[i];
			if (total < total2) {
				if (frequencies[i] == -1) {
					this.hitCount = id;
				} else {
					jumpFrames[frequencies[i]] = (short) id;
				}
				frequencies[id] = frequencies[i];
				jumpFrames[id] = (short) i;
				frequencies[i] = (short) id;
				return;
			}
			if (jumpFrames[i] == -1) {
				jumpFrames[i] = (short) id;
				frequencies[id] = (short) i;
				return;
			}
		}
	}

	/**
	 * Unlinking a node that is neither linked nor the head changes nothing. The start cell relies
	 * on this at the top of the search loop.
	 */
	private void removeOpen(int id) {
		if (jumpFrames[id] != -1) {
			frequencies[jumpFrames[id]] = frequencies[id];
		}
		if (this.hitCount == id) {
			this.hitCount = jumpFrames[id];
		} else if (frequencies[id] != -1) {
			jumpFrames[frequencies[id]] = jumpFrames[id];
		}
		jumpFrames[id] = frequencies[id] = -1;
	}

	final void update2() {
		switch (this.channelType) {
			case 0 :
			case 1 :
				updateState();
				break;
			case 2 :
				updateBehavior();
				break;
			case 3 :
				updateJump();
				break;
			case 4 :
				updateMoveState();
				break;
			case 5 :
				updateAttack();
				break;
			case 18 :
				updateAiState();
				break;
			case 24 :
				if (this.sprites[0].animIndex == 0 && this.sprites[0].finished) {
					setFrame(0, 1);
				}
				break;
			case 33 :
				if (this.sprites[0].animIndex == 2 && isPartDone(0)) {
					setFrame(0, -1);
					Game.removeFromList(this.sprites[0]);
				}
				break;
			case 43 :
				if (this.sprites[1].animIndex == 3 && isPartDone(1)) {
					setFrame(0, -1);
					Game.exitStage(false);
					Game.resetSpritePair(-1);
				}
				break;
			case 49 :
				updateSpawnState();
				break;
			case 6 :
			case 7 :
				updateCombatState();
				break;
		}
		// Flag 1 freezes the actor: no motion or terrain handling, only the depth re-sort when
		// flag 2 is set.
		if ((this.flags & 1) != 0) {
			if ((this.flags & 2) != 0) {
				for (int i = 0; i < this.sprites.length; i++) {
					if (this.sprites[i] != null) {
						Game.updateSortPosition(this.posY, this.sprites[i]);
					}
				}
			}
			return;
		}
		if (this.channelType != 3) {
			// When acceleration would carry the speed through zero, the speed stops at zero and
			// acceleration is cleared, so friction never reverses motion. For example, velX 100
			// with accX -150 gives 0.
			if ((this.velX > 0 && (this.velX + this.accX) <= 0) || (this.velX < 0 && (this.velX + this.accX) >= 0)) {
				this.velX = 0;
				this.accX = 0;
			} else {
				this.velX += this.accX;
			}
			if ((this.velY > 0 && (this.velY + this.accY) <= 0) || (this.velY < 0 && (this.velY + this.accY) >= 0)) {
				this.velY = 0;
				this.accY = 0;
			} else {
				this.velY += this.accY;
			}
			this.posX += this.velX;
			this.posY += this.velY;
		}
		if (this.channelType != 0 && this.channelType != 1) {
			if (this.channelType == 4) {
				if (this.animId == 17) {
					Game.selectedUnit.posX = this.posX;
					Game.selectedUnit.posY = this.posY;
				} else if (Game.bossActor != null) {
					Game.bossActor.posX = this.posX;
					Game.bossActor.posY = this.posY;
				}
			} else if (this.channelType == 3 && this.animId == 3) {
				int vx = this.velX;
				int vy = this.velY;
				if (this.carryCount > 0) {
					// carryCount is the height above ground and globalTick its vertical speed,
					// pulled down by 64 each tick. globalTick is static, so every actor running
					// this shares one vertical speed.
					this.carryCount += globalTick;
					globalTick -= 64;
					if (this.carryCount <= 0) {
						this.carryCount = 0;
						// Landing turns the fall into a rebound at 97/256 of the impact speed:
						// hitting at -1000 gives 97000 >> 8 = 378 upward. A rebound under 128 ends
						// the bouncing.
						globalTick = (globalTick * -97) >> 8;
						if (globalTick < 128) {
							globalTick = 0;
						} else {
							this.carryCount += globalTick;
						}
						this.velX = (this.velX * 230) >> 8;
						this.velY = (this.velY * 230) >> 8;
					} else {
						this.velX = (this.velX * 250) >> 8;
						this.velY = (this.velY * 250) >> 8;
					}
				} else {
					this.velX = (this.velX * 230) >> 8;
					this.velY = (this.velY * 230) >> 8;
				}
				if ((this.velX < 0 ? -this.velX : this.velX) < 64 && (this.velY < 0 ? -this.velY : this.velY) < 64) {
					this.velX = 0;
					this.velY = 0;
				}
				if (this.carryCount < 1536) {
					this.sprites[0].spareY = 3;
					this.sprites[1].spareY = 0;
				} else {
					this.sprites[0].spareY = 13;
					this.sprites[1].spareY = 11;
				}
				this.posX += this.velX;
				this.posY += this.velY;
				int terrain;
				if ((terrain = Game.getTerrainAt(this.posX, this.posY)) != 0) {
					// Without remaining movement, the speed from before friction is restored so
					// the bounce below has something to reflect.
					if (!hasMovement()) {
						this.velX = vx;
						this.velY = vy;
					}
					if (inSafeZone()) {
						debugFlag = true;
						Game.stopAll();
						Game.resetState();
					} else {
						checkTrapDoor();
						// Positions are fixed point with 4096 units per tile. The step is undone
						// first, and then the axis whose tile changed is reversed.
						int curX = this.posX >> 12;
						int curY = this.posY >> 12;
						this.posX -= this.velX;
						this.posY -= this.velY;
						int newX = this.posX >> 12;
						int newY = this.posY >> 12;
						// rebond : inverse la vitesse sur l'axe où la case a changé
						if (curX != newX) {
							this.velX = -this.velX;
							if (curY != newY) {
								this.velY = -this.velY;
							}
						} else {
							this.velY = -this.velY;
						}
					}
				}
			}
		} else {
			int spriteAnim;
			if (this.animId != 12
					&& this.animId != 13
					&& this.animId != 14
					&& this.animId != 15
					&& (((spriteAnim = this.sprites[0].animIndex) < 204) || (spriteAnim > 207))
					&& Game.getTerrainAt(this.posX, this.posY) == 0) {
				int terrain;
				if ((terrain = Game.getTerrainAt(this.posX, this.posY - 4096)) == 2) {
					this.sprites[0].spareY = 8;
				} else if (terrain == 1) {
					int terrain2;
					if ((terrain2 = Game.getTerrainAt(this.posX, this.posY - (4096 << 1))) == 2) {
						this.sprites[0].spareY = 8;
					}
				}
			}
		}
		if ((this.flags & 2) != 0) {
			for (int i = 0; i < this.sprites.length; i++) {
				if (this.sprites[i] != null) {
					Game.updateSortPosition(this.posY, this.sprites[i]);
				}
			}
		}
		if ((this.flags & 4) != 0) {
			// With flag 4, movement stops once the actor is no longer short of cooldowns[0..1]
			// along its direction. Both values are set back to -1 afterwards.
			int dx = this.cooldowns[0];
			int dy = this.cooldowns[1];
			if (hasMovement() && dx != -1 && dy != -1) {
				int dir;
				if (!((((dir = this.direction) == 2) && (this.posX > dx))
						|| ((dir == 3) && (this.posX < dx))
						|| ((dir == 0) && (this.posY > dy)) || ((dir == 1) && (this.posY < dy)))) {
					this.velX = 0;
					this.velY = 0;
					this.cooldowns[0] = -1;
					this.cooldowns[1] = -1;
					return;
				}
			}
		}
	}

	private void updateAttack() {
		if (this.sprites[0].animIndex == 11) {
			// Rolls only once every 16 frames. The sprite 4 variant follows sprite 1's current
			// animation.
			if ((Game.frameCounter & 15) == 0) {
				if (Game.randomRange(0, 100) < 40) {
					int rand = Game.randomRange(0, 2);
					setFrame(0, 12 + rand);
					if (this.sprites[1].animIndex == 0) {
						setFrame(4, 14 + rand);
					} else {
						setFrame(4, 16 + rand);
					}
				}
			}
		} else if (this.sprites[0].animIndex >= 12
				&& this.sprites[0].animIndex <= 13) {
			if (this.sprites[0].finished) {
				setFrame(0, 11);
				if (this.sprites[1].animIndex == 0) {
					setFrame(4, 1);
				} else {
					setFrame(4, 3);
				}
			}
		}
	}

	private boolean inSafeZone() {
		if (Game.gameState2 == 0 && Game.actors[5].sprites[1].animIndex == 2) {
			// hitTable[36..39] hold x, y, width and height in 256-unit steps. Both edges are
			// inclusive.
			int tileX = this.posX >> 8;
			int tileY = this.posY >> 8;
			if (tileX >= hitTable[36]
					&& tileX <= hitTable[36] + hitTable[38]
					&& tileY >= hitTable[37]
					&& tileY <= hitTable[37] + hitTable[39]) {
				return true;
			}
		}
		return false;
	}

	private void updateJump() {
		switch (this.animId) {
			case 0 :
				this.velX = 0;
				this.velY = 0;
				globalTick = 0;
				this.animId = 1;
				break;
			case 1 :
				break;
			case 2 :
				this.flags &= -2;
				this.animId = 3;
				// A preset bulletIndex and livesLeft2 are used as given. Otherwise power is random
				// and the angle comes from direction. bulletIndex goes back to -1 after each
				// launch.
				if (Game.bulletIndex < 0) {
					Game.bulletIndex = Game.randomRange(0, 100);
					if (this.direction == 0) {
						Game.livesLeft2 = 64;
					} else if (this.direction == 1) {
						Game.livesLeft2 = 192;
					} else if (this.direction == 2) {
						Game.livesLeft2 = 128;
					} else {
						Game.livesLeft2 = 0;
					}
				}
				// A power of 0..99 scales launch speed from 1280 up to 1280 + 1280*99/100 = 2547.
				int att = 1280 + ((1280 * Game.bulletIndex) / 100);
				// Angles use 256 steps masked to 0..255. 64 - angle gives the quarter-turn partner
				// for the vertical part.
				this.velX = (Game.sinTable[Game.livesLeft2 & 255] * att) >> 8;
				this.velY = -((Game.sinTable[(64 - Game.livesLeft2) & 255] * att) >> 8);
				globalTick = 0;
				this.accX = 0;
				this.accY = 0;
				Game.bulletIndex = -1;
				this.bodyColumn = 0;
			// Falls through from case 2, so the stop test also runs on the launch tick.
			case 3 :
				if (!hasMovement() && globalTick == 0) {
					this.animId = 0;
				}
				break;
		}
	}

	private void updateBehavior() {
		Actor other;
		if (Game.selectedUnit != null && Game.selectedUnit == Game.actors[1]) {
			other = Game.actors[1];
		} else {
			other = Game.actors[0];
		}
		switch (this.animId) {
			// Even states set up an animation and fall through into the following odd state, which
			// waits for it to finish.
			case 0 : {
				TextRenderer t = Game.textRenderers[0 + Game.slotTable[Game.currentSlot][0]];
				for (int i = 0; i < t.paletteCount; i++) {
					t.clearPaletteCache(i);
				}
				this.flags |= 1;
				this.animId = 1;
			}
			case 1 :
				if (other.moveCount == 35) {
					this.animId = 2;
				}
				break;
			case 2 :
				this.flags &= -2;
				setFrame(0, 0);
				setFrame(1, -1);
				this.animId = 3;
			case 3 :
				if (isPartDone(0)) {
					Game.tryAction(13, 0);
					if (other.stats[5] <= 2000) {
						other.moveCount = 41;
						this.animId = 16;
					} else {
						this.animId = 6;
					}
				}
				break;
			case 4 : {
				setFrame(0, 1);
				setFrame(1, -1);
				this.animId = 5;
				Game.dirtyFlags |= 7;
				Game.playerSprite.animIndex = -1;
				Game.cursorSprite2.animIndex = -1;
				Game.enemyCount2 = -1;
				Game.actors[4].bodyRow = 1;
			}
			case 5 :
				if (isPartDone(0)) {
					Game.tryAction(14, 0);
					other.attackCount = other.attackCount + 8;
					this.animId = 0;
				}
				break;
			case 6 : {
				setFrame(0, 11);
				setFrame(1, 20);
				this.animId = 7;
			}
			case 7 : {
				// oriente le sprite vers la cible de la caméra
				byte slot = Game.slotTable[Game.currentSlot][0];
				int dx = Game.slotOffsets[(slot << 1) + 0];
				int dy = Game.slotOffsets[(slot << 1) + 1];
				int tileBox = (slot * 11) + 2;
				int m = ((Game.boxTable[(slot * 11) + 3][0] - (Game.boxTable[tileBox][0] + Game.boxTable[tileBox][2])) >> 1);
				int playerX = dx + Game.boxTable[tileBox][0] + Game.boxTable[tileBox][2] + m;
				int playerY = dy + Game.boxTable[tileBox][1] + Game.boxTable[tileBox][3] / 2;
				dx = Game.cameraTargetX - playerX;
				dy = -(Game.cameraTargetY - playerY);
				int anim;
				// Within 25 units (625 = 25 squared) the pose only depends on above or below.
				// Otherwise the angle sector is clamped to 5.
				if (dx * dx + dy * dy < 625) {
					int tmp = Game.cameraTargetY < playerY ? 1 : 4;
					anim = 11 + tmp;
				} else {
					int tmp;
					if ((tmp = Game.angleOf(dx, dy) / 42) > 5) {
						tmp = 5;
					}
					if (tmp == 1 || tmp == 4) {
						anim = 2;
					} else {
						anim = 11 + tmp;
					}
				}
				setFrame(0, anim);
				switch (other.moveCount) {
					case 36 :
						this.animId = 4;
						break;
					case 38 :
						this.animId = 8;
						break;
					case 39 :
						this.animId = 10;
						break;
					case 41 :
						this.animId = 16;
						break;
					case 44 :
						this.animId = 20;
						break;
					case 45 :
						this.animId = 26;
						break;
					case 48 :
						this.animId = 28;
						break;
					case 49 :
						this.animId = 32;
						break;
					case 50 :
						this.animId = 36;
						break;
				}
			}
				break;
			case 8 : {
				// Hold time of 32..80 ticks counted down in bodyColumn. Only after it expires is
				// other.moveCount returned to 37.
				this.bodyColumn = Game.randomRange(32, 80);
				setFrame(0, 3);
				this.animId = 9;
				Game.showTextPopup(6, 306, 0);
			}
			case 9 :
				this.bodyColumn--;
				if (isPartDone(0)) {
					if (other.moveCount != 38) {
						this.animId = 6;
					} else if (this.bodyColumn <= 0) {
						other.moveCount = 37;
						this.animId = 6;
					}
				}
				break;
			case 10 : {
				setFrame(0, 4);
				this.animId = 11;
				Game.showTextPopup(6, 306, 0);
			}
			case 11 :
				if (isPartDone(0)) {
					if (other.moveCount != 39) {
						this.animId = 6;
					}
				}
				break;
			case 16 : {
				setFrame(0, 24);
				this.animId = 17;
			}
			case 17 :
				if (isPartDone(0)) {
					this.animId = 18;
				}
				break;
			case 18 : {
				this.bodyColumn = Game.randomRange(32, 80);
				setFrame(0, 5);
				this.animId = 19;
				other.attackCount = 0;
			}
			case 19 :
				this.bodyColumn--;
				if (isPartDone(0)) {
					if (other.moveCount != 41) {
						this.animId = 6;
					} else if (this.bodyColumn <= 0) {
						other.moveCount = 37;
						this.animId = 6;
					}
				}
				break;
			case 20 : {
				setFrame(0, 23);
				this.animId = 21;
			}
			case 21 :
				if (isPartDone(0)) {
					this.animId = 22;
				}
				break;
			case 22 : {
				setFrame(0, 6);
				this.animId = 23;
			}
			case 23 :
				if (isPartDone(0)) {
					if (other.moveCount != 36) {
						other.moveCount = 37;
					}
					this.animId = 6;
				}
				break;
			case 26 : {
				setFrame(0, 7);
				this.animId = 27;
			}
			case 27 :
				if (isPartDone(0)) {
					if (other.moveCount != 45) {
						this.animId = 6;
					}
				}
				break;
			case 28 : {
				setFrame(0, 25);
				this.animId = 29;
			}
			case 29 :
				if (isPartDone(0)) {
					this.animId = 30;
				}
				break;
			case 30 : {
				setFrame(0, 8);
				this.animId = 31;
				other.attackCount = 8;
				setFrame(2, -1);
			}
			case 31 :
				if (isPartDone(0)) {
					if (other.moveCount != 48) {
						this.animId = 6;
					}
				}
				break;
			case 32 : {
				setFrame(0, 9);
				this.animId = 33;
			}
			case 33 :
				if (other.moveCount != 49) {
					this.animId = 6;
				}
				break;
			case 36 : {
				setFrame(0, 10);
				this.animId = 37;
			}
			case 37 :
				if (isPartDone(0)) {
					if (other.moveCount != 50) {
						this.animId = 6;
					}
				}
				break;
		}
		// Spawns one effect in a free sprite slot 3..5. Setting 8 and then decrementing allows one
		// spawn every 9 ticks while attackCount lasts.
		if (other.attackCount > 0
				&& this.cooldowns[0] < 0
				&& other.mode != 21) {
			for (int i = 3; i < 6; i++) {
				if (this.sprites[i].animIndex == -1) {
					setFrame(i, 0);
					other.attackCount--;
					this.cooldowns[0] = 8;
					break;
				}
			}
		}
		if (this.cooldowns[0] >= 0) {
			this.cooldowns[0]--;
		}
		int i;
		for (i = 3; i < 6; i++) {
			if (this.sprites[i].animIndex != -1) {
				if (isPartDone(i)) {
					setFrame(i, -1);
				}
			}
		}
		int spriteS1;
		if ((spriteS1 = this.sprites[1].animIndex) == -1) {
			return;
		}
		if (!isPartDone(1)) {
			return;
		}
		// Idle loop on sprite 1. After 20, 18 or 22 it draws 20, 22 or 19. 19 leads to 21, and 21
		// mostly repeats or else goes to 18.
		if (spriteS1 != 20 && spriteS1 != 18 && spriteS1 != 22) {
			if (spriteS1 == 21) {
				int rand;
				if ((rand = Game.randomRange(0, 10)) < 8) {
					setFrame(1, 21);
				} else {
					setFrame(1, 18);
				}
				return;
			}
			if (spriteS1 == 19) {
				setFrame(1, 21);
			}
			return;
		}
		int rand;
		if ((rand = Game.randomRange(0, 10)) < 8) {
			setFrame(1, 20);
		} else if (rand < 9) {
			setFrame(1, 22);
		} else {
			setFrame(1, 19);
		}
	}

}
