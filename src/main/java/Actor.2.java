final class Actor {

    static final int FLAG_HIDDEN = 1;
    static final int FLAG_FROZEN = 2;

    static final int TYPE_HERO_NORMAL = 0;
    static final int TYPE_HERO_RIDE = 1;

    static boolean debugFlag = false;

    int blockTimer;
    int health;
    int animationSpeed;
    int counter;
    int cooldown;
    int carryCount;
    int effectCode;
    int animationId;
    int animId;
    Sprite[] sprites;
    int[] animIndex;
    int moveCount;
    int direction;
    int velX;
    int velY;
    int posX;
    int posY;
    int lastTileX;
    int lastTileY;
    int channelType;
    int flags;
    int modeTimer;
    int baseVolume;
    boolean finished;
    boolean controllable;
    /**
     * The first eight values are (dx, dy) for directions 0 up, 1 down, 2 left, 3 right.
     */
    static short[] DIR_OFFSETS = new short[]{0, -1, 0, 1, -1, 0, 1, 0, 181, -181, 181, 181, -181, 181, -181, -181};
    byte facing;
    int activeMask;
    static short[] frameTable = new short[166];
    byte[] keyWeights;
    int guardRow;
    int formation;
    int layer;
    boolean active;
    int animFrame = 0;
    int jumpCount;
    byte detuneScale;
    boolean destroyed;
    int cursorX;
    int cursorY;
    int homeCol;
    int attackCounter;
    int bodyRow;
    int bodyColumn;
    int jumpCount2;
    static short[] hitTable = new short[76];
    short[] hurtFrames;
    short[] amplitudes;
    short[] frequencies;

    int lastNote;
    int cooldown2;
    boolean paused;
    int mode;

    boolean active2 = true;
    int nextMove = -1;
    int remainingTurns;
    boolean visible;

    private boolean startWalk() {
        if (Game.currentLevel < 70) {
            return false;
        }
        if (Game.gameState2 == 2 && (Game.actors[3].flags & FLAG_HIDDEN) != 0) {
            return false;
        }
        boolean flag = true;
        int rnd = Game.randomRange(0, 3);
        boolean flag1 = false;
        switch (nextMove) {
            default:
                rnd = Game.randomRange(0, 3);
                break;

            case 34: // '"'
                rnd = 1;
                break;
        }
        nextMove = -1;
        if (Game.actors[22] != null && Game.actors[22].sprites[0].animIndex == 1) {
            if (Game.currentLevel == 70 || rnd == 0) {
                flag = false;
            }
        } else if (rnd == 0) {
            flag = false;
        }
        if (Game.currentLevel != 91 && (!flag || (Game.actors[3].flags & FLAG_HIDDEN) != 0 || Game.activeActor != this)) {
            if (Game.actors[47] == null || (Game.actors[47].flags & FLAG_HIDDEN) != 0 || Game.bossActor != null && Game.bossActor.channelType == 47) {
                if (Game.gameState2 == 0 && !flag) {
                    return tryMoveTo(105, 33);
                }
                return false;
            }
            animId = 87;
            remainingTurns = 240;
            effectCode = 134;
            finished = false;
        } else {
            adjustEnvelope(5, 2000);
            animId = 52;
            effectCode = 43;
            finished = false;
            if (Game.currentLevel == 91) {
                remainingTurns = 9600;
            } else if (Game.gameState2 == 2 && Game.bonusType == 2) {
                remainingTurns = 64;
            } else {
                remainingTurns = 240;
            }
        }
        return true;
    }

    private int stepPause(int i) {
        if (effectCode == 33) {
            effectCode = 35;

            animId = 16;
            remainingTurns = Game.randomRange(96, 144);
            finished = false;
        } else {
            if (effectCode == 35) {
                Game.tryAction(41, 0);
            }
            i = -1;
            effectCode = -1;

        }
        return i;
    }

    private boolean startAttack() {
        boolean flag = Game.currentLevel == 44;
        boolean flag1 = Game.currentLevel == 50;
        if (nextMove == 39) {
            flag = false;
            flag1 = true;
            nextMove = -1;
        } else if (nextMove == 37) {
            flag = false;
            flag1 = false;
            nextMove = -1;
        }

        if (flag1 && !flag) {
            animId = 45;
            effectCode = 39;
            finished = false;
            return true;
        }
        if (flag || Game.randomRange(0, 2) == 0) {
            return tryMoveTo(107, 37);
        }
        return tryMoveTo(108, 38);
    }

    private int stepAttackRun(int i) {
        if (effectCode == 37 || effectCode == 38) {
            Game.tryAction(53, 0);
            direction = 0;
            finished = false;
            if (effectCode == 37) {
                if (Game.currentLevel == 44) {
                    Game.resetMenuTarget();
                }
                effectCode = 40;
                Game.allocateSlot(66, 0, 20, posX, posY, 32);
            } else {
                effectCode = 41;
                if (Game.randomRange(0, 2) == 0) {
                    animId = 48;
                    cooldown2 = 197;
                    return i;
                }
            }
            velX = 0;
            velY = 0;
            lastNote = -1;
            cooldown2 = 99;
            animId = 28;
            remainingTurns = Game.randomRange(48, 72);
        } else if (effectCode == 39) {
            int cx = Game.actors[8].posX >> 12;
            int cy = Game.actors[8].posY >> 12;
            // Aborts if actors[8] has left the tile recorded in lastTileX/lastTileY.
            if (cx != lastTileX || cy != lastTileY
                    || Game.menuMode == 21 && Game.bossActor.channelType == 8) {
                i = -1;
                effectCode = -1;
            } else {
                adjustEnvelope(5, 500);
                velX = 0;
                velY = 0;
                lastNote = -1;
                animId = 74;
                effectCode = 42;
                remainingTurns = Game.randomRange(48, 72);
                finished = false;
            }
        } else {
            if (effectCode == 41) {
                Actor actor1 = Game.actors[5];
                // Frame steps up from 4 on first use and stays clamped at 6.
                int j = actor1.sprites[3].animIndex;
                if (j == -1) {
                    j = 4;
                } else if (++j > 6) {
                    j = 6;
                }
                actor1.setFrame(3, j);
            } else if (effectCode == 40) {
                int k;
                // Clears the first of the 40 enemy slots holding 20, if any.
                for (k = 0; k < 40 && Game.enemyActive[k] != 20; k++) {
                }
                if (k < 40) {
                    Game.enemyActive[k] = 0;
                    Game.removeFromList(Game.sprites2[k]);
                }
                Actor actor2 = Game.actors[10];
                int l = actor2.sprites[0].animIndex;
                if (l == -1) {
                    l = 0;
                } else if (++l > 1) {
                    l = 1;
                }
                actor2.setFrame(0, l);
            }
            adjustEnvelope(2, 5000);
            Game.tryAction(35, 0);
            i = -1;
            effectCode = -1;
        }
        return i;
    }

    private boolean startRetreat() {
        if (!tryMoveTo(163, 45)) {
            effectCode = 45;
            stepRetreatSeq(-1);
        }
        return true;
    }

    /**
     * Sub-states run 45, 46, 48, 47, then end.
     */
    private int stepRetreatSeq(int i) {
        if (effectCode == 45) {

            effectCode = 46;
            cooldown2 = 130;
            animId = 48;
            finished = false;
            direction = 0;
            sprites[0].spareY = 9;
        } else if (effectCode == 46) {
            effectCode = 48;
            cooldown2 = 10;
            animId = 28;
            remainingTurns = Game.randomRange(24, 48);
            finished = false;
            direction = 0;
            applyVelocity();
        } else if (effectCode == 48) {
            effectCode = 47;
            cooldown2 = 131;
            animId = 48;
            finished = false;
            direction = 0;
        } else {
            if (effectCode == 47) {
                applyVelocity();
                setFrame(0, 10);
                sprites[0].spareY = 6;
            }
            i = -1;
            effectCode = -1;

        }
        return i;
    }

    private boolean startFlee() {
        if (Game.currentLevel == 53) {
            if (!tryMoveTo(109, 92)) {
                effectCode = 92;
                stepFleeState(-1);
            }
        } else if (Game.currentLevel != 56 && Game.currentLevel != 57) {
            if (nextMove == 96) {
                nextMove = -1;
                setFrame(0, 74 + direction);
                if (isPartDone(0)) {
                    stepFleeState(-1);
                }
            } else if (!tryMoveTo(109, 92)) {
                effectCode = 92;
                stepFleeState(-1);
            }
        } else if (!tryMoveTo(112, 94)) {
            effectCode = 94;
            stepFleeState(-1);
        }
        return true;
    }

    private int stepFleeState(int i) {
        switch (effectCode) {
            default:
                break;

            case 96: // '`'
                animId = 4;
                effectCode = 92;
                break;

            // Action 30 fires once on entry, then falls through to the shared setup.
            case 92: // '\\'
                Game.tryAction(30, 0);
                //fall through

            case 93: // ']'
                animId = 28;
                remainingTurns = 80;
                finished = false;
                cooldown2 = 13;
                effectCode = 93;
                direction = 3;
                // Only level 53 stays in 93; elsewhere 97 ends the sequence on the next step.
                if (Game.currentLevel != 53) {
                    effectCode = 97;
                }
                break;

            case 97: // 'a'
                finished = true;
                i = -1;
                effectCode = -1;
                break;

            case 94: // '^'
                Game.tryAction(30, 0);
                //fall through

            case 95: // '_'
                animId = 28;
                remainingTurns = 80;
                finished = false;
                cooldown2 = 12;
                effectCode = 95;
                direction = 1;
                break;
        }
        return i;
    }

    /**
     * Advances state i, returning i to continue or -1 when done.
     */
    private int stepState(int i) {
        switch (i) {
            default:
                return -1;

            case 0: // '\0'
                return stepStage(i);

            case 1: // '\001'
                return stepMove(i);

            case 2: // '\002'
                return stepSequence(i);

            case 3: // '\003'
                return stepAttack(i);

            case 4: // '\004'
            case 5: // '\005'
                return stepFollow(i);

            case 7: // '\007'
            case 8: // '\b'
                return stepRetreat(i);

            case 9: // '\t'
                return stepPause(i);

            case 10: // '\n'
                return stepAttackRun(i);

            case 11: // '\013'
                return stepRetreatSeq(i);

            case 14: // '\016'
                return stepFleeState(i);
        }
    }

    /**
     * Starts state i and returns whether it began; ids 6, 12, 13 and above 14 start nothing.
     */
    private boolean runState(int i) {
        switch (i) {
            default:
                return false;

            case 0: // '\0'
                return beginRest();

            case 1: // '\001'
                return chooseMove();

            case 2: // '\002'
                return chooseAction();

            case 3: // '\003'
                return chooseAttack();

            case 4: // '\004'
            case 5: // '\005'
                return startFollow(i);

            case 7: // '\007'
            case 8: // '\b'
                return chooseRetreat();

            case 9: // '\t'
                return startWalk();

            case 10: // '\n'
                return startAttack();

            case 11: // '\013'
                return startRetreat();

            case 14: // '\016'
                return startFlee();
        }
    }

    private boolean tryMoveTo(int i, int j) {
        // frameTable has two entries per target id from 100 upward, in 1/16 tiles, so >> 4 gives
        // the tile. Example: id 105 reads entries 10 and 11.
        if (isAtTile(frameTable[(i - 100 << 1) + 0] >> 4, frameTable[(i - 100 << 1) + 1] >> 4)) {
            effectCode = j;
            // Already there: returns false with effectCode set and finished true, so callers run
            // the step for that code at once.
            finished = true;
            return false;
        }
        jumpCount2 = i;
        animId = 38;
        effectCode = j;
        finished = false;
        return true;
    }

    final void update() {
        // Actors do nothing while a current actor is set; channel 0 also stops once phase passes
        // 2.
        if (Game.currentActor != null || channelType == 0 && Game.phase > 2) {
            return;
        }
        if (visible) {
            visible = false;
            int i = 0;
            int j = 0;
        }
        if (paused) {
            turnAround();
        } else {
            followPath();
        }
        if (facing != 0) {
            Game.clearTileFlags(posX >> 12, posY >> 12, facing);
        }
        if (!controllable) {
            return;
        }
        // Once modeTimer is negative, every later update copies mode into baseVolume, and heroes
        // also reset their path.
        if (modeTimer >= 0) {
            modeTimer--;
        } else {
            baseVolume = mode;
            if (channelType == 0 || channelType == 1) {
                resetPath();
            }
        }
    }

    /**
     * Index 0..3 of the neighbour (k, l) relative to (i, j), using the first eight DIR_OFFSETS
     * entries; -1 when not adjacent.
     */
    private static int directionIndex(int i, int j, int k, int l) {
        for (int i1 = 0; i1 < 4; i1++) {
            int j1 = i + DIR_OFFSETS[(i1 << 1) + 0];
            int k1 = j + DIR_OFFSETS[(i1 << 1) + 1];
            if (k == j1 && l == k1) {
                return i1;
            }
        }

        return -1;
    }

    private boolean moveToActor(Actor actor1, boolean flag) {
        return moveToTile(actor1.posX >> 12, actor1.posY >> 12, flag);
    }

    private void pickSpawnTile(int i, int j) {
        byte byte0 = 64;
        // hitTable has four entries per area id from 200 upward: x, y, x range and y range, in
        // 1/16 tiles. Example: id 203 starts at entry 12.
        i = i - 200 << 2;
        int k = posX >> 12;
        int l = posY >> 12;
        int i1;
        // Retries until the tile flag is 0, 7 or at least 64. When j > 0 it also rejects tiles
        // within j tiles of the actor on both axes, so j = 1 rejects only the actor's own tile.
        do {
            int j1 = Game.randomRange(0, hitTable[i + 2]);
            int k1 = Game.randomRange(0, hitTable[i + 3]);
            cursorY = hitTable[i + 0] + j1 >> 4;
            guardRow = hitTable[i + 1] + k1 >> 4;
        } while ((i1 = Game.tileFlags[guardRow * Game.mapWidth + cursorY]) != 0 && i1 != 7 && i1 < byte0
                || j > 0 && Math.abs(cursorY - k) < j && Math.abs(guardRow - l) < j);
    }

    private void spawnAt(int i) {
        pickSpawnTile(i, 1);
        moveToTile(cursorY, guardRow, false);
    }

    private boolean moveToTile(int i, int j, boolean flag) {
        paused = false;
        if (mode == 21) {
            return false;
        }
        velX = 0;
        velY = 0;
        lastNote = -1;
        if (i < 0) {
            return false;
        }
        if (i >= Game.mapWidth) {
            return false;
        }
        if (j < 0) {
            return false;
        }
        if (j >= Game.mapHeight) {
            return false;
        }
        byte byte0;
        // Tile flag 1 or 3..7 blocks the target; the actor pauses instead of pathing.
        if (Game.tileFlags != null && ((byte0 = Game.tileFlags[j * Game.mapWidth + i]) == 1 || byte0 >= 3 && byte0 <= 7)) {
            paused = true;
            return false;
        }
        int k = posX >> 12;
        int l = posY >> 12;
        int i1 = directionIndex(k, l, i, j);
        homeCol = i;
        cursorX = j;
        // Snaps to the current tile centre without pathing. This happens when the target is this
        // tile and flag is false, or when it is an adjacent tile and flag is true; in the adjacent
        // case the actor faces the target.
        if (k == i && l == j && !flag || i1 != -1 && flag) {
            posX = (k << 12) + 2048;
            posY = (l << 12) + 2048;
            velX = 0;
            velY = 0;
            lastNote = -1;
            if (i1 >= 0) {
                direction = i1;
            }
            paused = true;
            return true;
        }
        active2 = true;
        finishMove(k, l);
        lastNote = directionTo(k, l);
        if (flag) {
            cooldown = 1;
        }
        return true;
    }

    private void finishMove(int i, int j) {
        findPath(i, j, homeCol, cursorX);
        blockTimer--;
        cooldown = 0;
    }

    /**
     * With no path, faces toward layer/attackCounter compared with posX/posY, keeping the current
     * direction when both match. Otherwise returns the direction of the next path tile, or -1 when
     * that tile is not adjacent.
     */
    private int directionTo(int i, int j) {
        if (blockTimer < 0) {
            if (layer > posX) {
                return 3;
            }
            if (layer < posX) {
                return 2;
            }
            if (attackCounter > posY) {
                return 1;
            }
            if (attackCounter < posY) {
                return 0;
            }
            return direction;
        }
        short word0;
        // Path entries in hurtFrames are tile indices row * mapWidth + column. blockTimer is the
        // index of the next entry and counts down; -1 means no path.
        int k = ((word0 = hurtFrames[blockTimer]) % Game.mapWidth);
        int l = (word0 / Game.mapWidth);
        if (i == k && j == l) {
            return direction;
        }
        for (int i4 = 0; i4 < 8; i4 += 2) {
            int i1 = i + DIR_OFFSETS[i4 + 0];
            int j1 = j + DIR_OFFSETS[i4 + 1];
            if (i1 == k && j1 == l) {
                return i4 >> 1;
            }
        }

        return -1;
    }

    private boolean followPath() {
        if (blockTimer < 0) {
            velX = 0;
            velY = 0;
            paused = true;
            return false;
        }
        int i = posX >> 12;
        int j = posY >> 12;
        short word0;
        int k = ((word0 = hurtFrames[blockTimer]) % Game.mapWidth);
        int l = (word0 / Game.mapWidth);
        destroyed = false;
        if (detuneScale != 0) {
            if (animId == 12 || animId == 13) {
                return false;
            }
            Actor actor1;
            if (channelType == 0) {
                actor1 = Game.actors[1];
            } else {
                actor1 = Game.actors[0];
            }
            // detuneScale marks movement that can collide with the other hero: actors[1] for
            // channel 0, actors[0] otherwise.
            if (actor1 != null && Game.isTileBlocked(k, l, detuneScale)) {
                velX = 0;
                velY = 0;
                setFrame(0, 8 + direction);
                destroyed = true;
                // Both heroes are blocked, so this one re-plans toward the tile at path index
                // cooldown to break the stand-off.
                if (actor1.destroyed) {
                    homeCol = (hurtFrames[cooldown] % Game.mapWidth);
                    cursorX = (hurtFrames[cooldown] / Game.mapWidth);
                    finishMove(i, j);
                    destroyed = false;
                }
                return false;
            }
            if (!hasMovement() && !paused && lastNote == -1) {
                lastNote = directionTo(i, j);
                return false;
            }
        }
        if (!hasMovement()) {
            return false;
        }
        int j2;
        // Heroes on the listed sprite frames, with path left and terrain type 2 under them or at
        // the next tile, get turnTowards.
        if (blockTimer > cooldown && (channelType == TYPE_HERO_NORMAL || channelType == TYPE_HERO_RIDE) && ((j2 = sprites[0].animIndex) >= 4 && j2 <= 7 || j2 >= 17 && j2 <= 20 || j2 >= 48 && j2 <= 51 || j2 >= 204 && j2 <= 207)) {
            int k1 = Game.getTerrainAt(posX, posY);
            int l1 = Game.getTerrainAt(k << 12, l << 12);
            lastNote = directionTo(i, j);
            if (k1 == 2 || l1 == 2) {
                turnTowards(204, 512);
            }
        }
        if (i == k && j == l) {
            int i1 = posX + velX >> 8;
            int j1 = posY + velY >> 8;
            int k2 = (i1 >> 4);
            int l2 = (j1 >> 4);
            int i3 = i1 & 0xf;
            int j3 = j1 & 0xf;
            if (facing != 0) {
                Game.clearTileFlags(k2, l2, facing);
                Game.setTileValue(k2, l2, facing);
            }
            int k4;
            // Waits until the actor has reached or passed the centre of its current tile in its
            // heading. In 1/16-tile units the centre is 8, so moving left (2) with a sub-position
            // of 11 has not yet reached it.
            if ((k4 = direction) == 2 && i3 > 8 || k4 == 3 && i3 < 8 || k4 == 0 && j3 > 8 || k4 == 1 && j3 < 8) {
                return false;
            }
            // Above cooldown, more path remains, so the actor just advances to the next entry. At
            // or below it, the actor stops on the centre, and continues only when cooldown is
            // nonzero and an entry is left.
            if (blockTimer > cooldown) {
                blockTimer--;
                if (!active2 && blockTimer == 0) {
                }
            } else {
                posX = (k2 << 12) + 2048;
                posY = (l2 << 12) + 2048;
                velX = 0;
                velY = 0;
                lastNote = -1;
                homeCol = i;
                cursorX = j;
                paused = true;
                if (cooldown == 0) {
                    return false;
                }
                blockTimer--;
                if (blockTimer == -1) {
                    return false;
                }
            }
            int i5;
            // Turns only when the next path tile lies in a different direction. The position snaps
            // to the tile centre before the overshoot is reapplied.
            if ((i5 = directionTo(i, j)) != k4) {
                lastNote = i5;
                int j4 = i1 - ((k2 << 4) + 8);
                int j6;
                // Overshoot past the centre, measured on x, or on y when x sits exactly on centre.
                // Example: reaching sub-position 11 while moving right gives 3, so after the turn
                // velocity is 3 << 8 = 768 along the new heading and the overshoot carries over.
                int k5 = Math.abs(j6 = j4 != 0 ? j4 : j1 - ((l2 << 4) + 8));
                posX = (k2 << 12) + 2048;
                posY = (l2 << 12) + 2048;
                velX = DIR_OFFSETS[(lastNote << 1) + 0] * k5 << 8;
                velY = DIR_OFFSETS[(lastNote << 1) + 1] * k5 << 8;
                if (lastNote >= 0) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    private boolean turnAround() {
        if (direction != formation) {
            lastNote = formation;
            if (lastNote >= 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Ignored while moveCount is 35 and actors[2] has animId 1.
     */
    final void setPendingMode(int i) {
        if (moveCount == 35 && Game.actors[2].animId == 1) {
            return;
        }
        moveCount = i;
        modeTimer = -1;
    }

    /**
     * Ignored while mode is 0 and lastEffect is 19. Also ignored when switching from one nonzero
     * mode to another while lastEffect is set. Leaving mode 0 clears lastEffect.
     */
    final void setMode(int i) {
        if (mode == 0 && Game.lastEffect == 19) {
            return;
        }
        if (mode != 0 && Game.lastEffect != -1 && i != 0) {
            return;
        }
        if (mode == 0 && i != 0) {
            Game.lastEffect = -1;
        }
        mode = i;
        modeTimer = -1;
    }

    private boolean isAtTile(int i, int j) {
        int k = posX >> 12;
        int l = posY >> 12;
        if (k == i && l == j) {
            return true;
        }
        return false;
    }

    private boolean isFarFromOthers() {
        int i = posX >> 12;
        int j = posY >> 12;
        for (int k = 0; k <= 1; k++) {
            Actor actor1;
            if ((actor1 = Game.actors[k]) != null) {
                int l = actor1.posX >> 12;
                int i1 = actor1.posY >> 12;
                int j1 = Math.abs(i - l);
                int k1 = Math.abs(j - i1);
                // Returns false if either axis is under 4 tiles away, so both axes must be at
                // least 4 tiles from actors 0 and 1.
                if (j1 < 4 || k1 < 4) {
                    return false;
                }
            }
        }

        return true;
    }

    private void checkTrapDoor() {
        int i = Game.getTerrainAt(posX, posY);
        boolean flag = false;
        boolean flag1;
        switch (i) {
            default:
                return;

            // Terrain 4 drives actors[31] and terrain 6 drives actors[14]; a scene is entered only
            // when setFrame reports true.
            case 4: // '\004'
                flag1 = Game.actors[31].setFrame(0, 1);
                Game.actors[31].sprites[0].spareY = 3;
                break;

            case 6: // '\006'
                flag1 = Game.actors[14].setFrame(0, 1);
                Game.actors[14].sprites[0].spareY = 3;
                break;
        }
        if (flag1) {
            Game.enterScene((Actor) null);
        }
    }

    final void placeSprites(int dstX, int dstY, int srcX, int srcY) {
        if ((flags & FLAG_HIDDEN) != 0) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            Sprite sprite;
            if ((sprite = sprites[i]) != null && sprite.animIndex != -1) {
                // Sprite position is the actor position offset by (dst - src) shifted left 8.
                sprite.posX = posX - (srcX << 8) + (dstX << 8);
                sprite.posY = posY - (srcY << 8) + (dstY << 8);
                if ((sprite.flags & 0x10) != 0) {
                    sprite.posY -= carryCount;
                }
                // Frozen actors still get positions updated but are neither painted nor animated.
                if ((flags & FLAG_FROZEN) == 0) {
                    sprite.paint(Game.screenGraphics);
                    sprite.advanceFrame();
                }
            }
        }
    }

    final void markOccupied() {
        if ((flags & FLAG_HIDDEN) != 0) {
            return;
        }
        int dx = Game.cameraX2 >> 12;
        int dy = Game.cameraY >> 12;
        int mapW = Game.mapWidth;
        byte blockedCells[] = Game.blockedCells;
        byte mapLayer[] = Game.layerData[2];
        for (int idx = 0; idx < sprites.length; idx++) {
            Sprite sprite;
            // Sprites with spareY of 7 or more mark nothing. Channels 6 and 7 mark only their
            // first sprite.
            if ((sprite = sprites[idx]) != null && sprite.animIndex != -1 && sprite.spareY < 7) {
                if ((channelType == 6 || channelType == 7) && idx > 0) {
                    break;
                }
                int bounds[] = sprite.bounds;
                int bx = posX;
                int by = posY;
                if ((sprite.flags & 0x10) != 0) {
                    by -= carryCount;
                }
                int xStart = bx + bounds[0] >> 12;
                int yStart = by + bounds[1] >> 12;
                int xEnd = bx + bounds[2] >> 12;
                int yEnd = by + bounds[3] >> 12;
                int lineIdx = yStart * mapW;
                for (int ty = yStart; ty <= yEnd; ty++) {
                    for (int tx = xStart; tx <= xEnd; tx++) {
                        // Cells whose layer-2 byte is 0xff are skipped. Marks go into a 12 x 13
                        // grid relative to the camera tile.
                        if (tx >= 0 && tx < Game.mapWidth && ty >= 0 && ty < Game.mapHeight && (mapLayer[tx + lineIdx] & 0xff) != 0xff) {
                            int sx = tx - dx;
                            int sy = ty - dy;
                            if (sx >= 0 && sx < 12 && sy >= 0 && sy < 13) {
                                blockedCells[sx + (sy * 12)] = 1;
                            }
                        }
                    }
                    lineIdx += mapW;
                }
            }
        }
    }
    Actor(int channelType, int spriteCount) {
        this.channelType = channelType;
        // sprites stays null when spriteCount is zero or negative.
        if (spriteCount > 0) {
            sprites = new Sprite[spriteCount];
        } else {
            sprites = null;
        }
    }
}
