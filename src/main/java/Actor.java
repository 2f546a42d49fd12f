// An actor: its state and the routines that pick and step its effects.
/**
 * A map entity driven by updateState. Positions are fixed point with 4096 units per tile, so pos
 * >> 12 is the tile index; for example, posX 73728 is tile column 18. All the tile math below
 * relies on this scale. It is drawn with several animated sprite parts.
 */
final class Actor {
    int appliedMode;
    int mode;
    int closeUpCommand;
    int modeTimer;
    int animationId;
    int moveSpeed;
    int lastFoodFromBowl6;
    int lastFoodFromBowl7;
    boolean putDownInBox;
    int sequenceKind = 0;
    int resumeState;
    byte ownTileMark;
    byte otherTileMark;
    boolean destroyed;
    int faceTargetX;
    int faceTargetY;
    static int verticalSpeed;
    static boolean debugFlag;
    int routeMask;
    byte[] routeWeights;
    int queuedRoute;
    int lastRoute;
    int nextMove = -1;
    int currentRoute;
    int effectCode;
    int remainingTurns;
    int poseAnimation;
    boolean finished;
    int targetPoint;

    /**
     * Entries are stored as x/y pairs, read at index (code - 100) * 2. A code must therefore lie
     * in 100..182 to stay inside the 166 entries; for example, code 110 reads entries 20 and 21.
     * Values are in sixteenths of a tile: >> 4 gives the tile and << 8 gives position units. A
     * value of 40 is tile 2, or position 10240.
     */
    static short[] targetPoints = new short[166];

    /**
     * Four entries per area id from 200 up: x, y, width and height, in pixels.
     */
    static short[] targetAreas = new short[76];
    int goalCol;
    int goalRow;
    int pickedCol;
    int pickedRow;
    int arrivalDirection;
    boolean moveStarted = true;
    boolean moveDone;
    boolean controllable;
    int[] stats;
    int pendingEffectParts;
    short[] pathParents;
    short[] openPrev;
    short[] openNext;
    short[] costSoFar;
    short[] heuristicCost;
    int openHead;
    short[] pathTiles;
    int pathIndex;
    int pathStopIndex;
    boolean justReset;
    int channelType;
    int flags;
    int stateId;
    int[] cooldowns;
    int stateTimer;
    int handMode;

   // Positions are kept in 8.8 fixed point.
	/**
	 * Position is fixed-point with 4096 units per tile, so posX >> 12 is the tile column and
	 * adding 2048 gives the tile centre.
	 */
    int posX;
    int posY;
    int elevation;
    int velX;
    int velY;
    int accX;
    int accY;
    int direction;
    int pendingDirection;
    Sprite[] sprites;
    int objectTileX;
    int objectTileY;
    int requestedRoute;

    /**
     * The first eight values are (dx, dy) for directions 0 up, 1 down, 2 left, 3 right; the
     * four diagonal pairs follow.
     */
    static short[] DIR_OFFSETS = {0, -1, 0, 1, -1, 0, 1, 0, 181, -181, 181, 181, -181, 181, -181, -181};
    static int difficulty;

    /**
     * This array is shared by every actor and several states, so its contents are whatever the
     * last user left. Each state must shuffle it, or write all four entries, before reading it.
     */
    static byte[] dirOrder = {0, 1, 2, 3};

    static final int FLAG_HIDDEN = 1;
    static final int FLAG_FROZEN = 2;

    static final int TYPE_HERO_NORMAL = 0;
    static final int TYPE_HERO_RIDE = 1;
   int subState;
	int kind;
	int targetX;
	int targetY;
	int targetDir;
	int linkedIndex = -1;
	int width;
	int height;
	int offsetX;
	int offsetY;
	static int activeCount;

	int atActor49;

	int stateValue;

	int auxValue;

	int extraValue;

    // Return this actor to its neutral, dormant state.
    final void reset() {
        controllable = true;
        justReset = true;
        currentRoute = 0;
        // Negative values in effectCode, queuedRoute, lastRoute, requestedRoute and the counters
        // below mean none.
        effectCode = -1;
        finished = true;
        queuedRoute = -1;
        lastRoute = -1;
        requestedRoute = -1;
        moveDone = false;
        mode = 77;
        closeUpCommand = -1;
        modeTimer = -1;
    }

    // Advance the current effect or pick the next route, weighted by routeWeights.
    private void resetPath() {
        int done = 0;
        int route = currentRoute;
        // remainingTurns counts down once per call and stops at 0.
        if (remainingTurns > 0) {
            remainingTurns--;
        }
        int otherRoute = -1;
        // Channel 0 avoids actor 1's route and channel 1 avoids actor 0's. Other channel types
        // have no route to avoid.
        if (channelType == 0 && GameCanvas.actors[1] != null) {
            otherRoute = GameCanvas.actors[1].currentRoute;
        } else if (channelType == 1 && GameCanvas.actors[0] != null) {
            otherRoute = GameCanvas.actors[0].currentRoute;
        }
        // requestedRoute is copied into queuedRoute unless that route was the last one taken, so the
        // same target is not run twice in a row.
        if (requestedRoute > -1 && requestedRoute != lastRoute) {
            queuedRoute = requestedRoute;
        }
        int hasTarget = queuedRoute >= 0 ? 1 : 0;
        while (done == 0) {
            int weight = 0;
            int totalWeight = 0;
            if (route == -1) {
                // Bonus type 2 forces route 14 with effect 92 while actor 5's second sprite is at
                // frame 2, unless the other channel already holds 14.
                if (GameCanvas.bonusType == 2 && GameCanvas.actors[5] != null && GameCanvas.actors[5].sprites[1].animIndex == 2 && otherRoute != 14) {
                    route = 14;
                    effectCode = 92;
                    finished = false;
                    done = 1;
                } else if (routeMask == 0) {
                    route = 1;
                } else {
                    // Only indexes whose bit is set in routeMask add to the total.
                    for (int idx = 14; idx >= 0; idx--) {
                        if ((routeMask & 1 << idx) != 0) {
                            totalWeight += routeWeights[idx];
                        }
                    }
                    weight = GameCanvas.randomRange(0, totalWeight);
                }
            } else if (effectCode > -1 && !finished) {
                int anim = sprites[0].animIndex;
                // Break leaves done at 0, so currentRoute keeps its value. The queued route only
                // takes over while sprite 0 shows one of these frame ranges (4-7, 8-11, 17-20,
                // 48-51, 204-207), or stateId 29 with drawDepth 6, and no other pending target
                // replaces it.
                if (hasTarget == 0 || (anim < 4 || anim > 7) && (anim < 17 || anim > 20) && (anim < 48 || anim > 51)
                        && (anim < 204 || anim > 207) && (anim < 8 || anim > 11) && (stateId != 29 || sprites[0].drawDepth != 6)
                        || requestedRoute != -1 && queuedRoute != -1 && queuedRoute != requestedRoute) {
                    break;
                }
                route = queuedRoute;
                queuedRoute = -1;
                lastRoute = route;
                GameCanvas.setActiveActor(this);
                velX = 0;
                velY = 0;
                pendingDirection = -1;
                effectCode = -1;
            }
            // With a nonzero total, this walks indexes 0 to 14 and subtracts each weight until the
            // remainder falls below the current one. For example, with routeWeights[0] = 3,
            // routeWeights[1] = 5 and a roll of 4, index 0 leaves 1, and 1 < 5 picks route 1. With a
            // zero total, the loop only matches the route already held.
            for (int idx = 0; idx < 15; idx++) {
                if (totalWeight == 0 && idx == route || totalWeight != 0 && weight < routeWeights[idx]) {
                    route = idx;
                    // A route equal to the other channel's route is rejected unless it is 0 or 1,
                    // a target is queued, or it repeats lastRoute. On rejection, motion and the
                    // route are cleared so the search goes on.
                    if (idx != otherRoute || route == 0 || route == 1 || hasTarget != 0 || route == lastRoute) {
                        // In game state 2 every route other than 0 and 1 is replaced. It becomes 9
                        // with nextMove 34 only if this is the active actor and actor 3 is
                        // enabled; otherwise it becomes 0.
                        if (GameCanvas.gameState == 2 && route != 1 && route != 0) {
                            if ((GameCanvas.actors[3].flags & FLAG_HIDDEN) == 0 && GameCanvas.activeActor == this) {
                                route = 9;
                                nextMove = 34;
                            } else {
                                route = 0;
                            }
                        }
                        int prevRoute = route;
                        // A finished effect is stepped for its follow-up route. Otherwise runState
                        // starts the route, and true ends the search.
                        if (effectCode > -1 && finished) {
                            route = stepState(route);
                        } else if (runState(route)) {
                            if (hasTarget == 0 && lastRoute >= 0) {
                                lastRoute = -1;
                            }
                            done = 1;
                        } else {
                            effectCode = -1;
                            route = -1;
                        }
                        // A pending target is dropped once its route was taken and the step led
                        // elsewhere.
                        if (prevRoute == requestedRoute && route != prevRoute) {
                            requestedRoute = -1;
                        }
                        break;
                    }
                    velX = 0;
                    velY = 0;
                    pendingDirection = -1;
                    effectCode = -1;
                    route = -1;
                } else {
                    weight -= routeWeights[idx];
                }
            }
        }
        // currentRoute only changes when a route actually started.
        if (done != 0) {
            this.currentRoute = route;
        }
    }

    // Deactivate the actor and remove its sprites from the level.
    private void disable() {
        controllable = false;
        // Bit 0 of flags marks a disabled actor. Other code tests (flags & 1) == 0 to mean
        // enabled.
        flags |= FLAG_HIDDEN;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                // Null slots in sprites are skipped.
                GameCanvas.removeFromList(sprites[i]);
            }
        }
    }

    // Reactivate the actor and restore its sprites to the level.
    private void enable() {
        controllable = true;
        flags &= ~FLAG_HIDDEN;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                GameCanvas.addToListHead(sprites[i]);
            }
        }
    }

    // Start the resting effect; its setup depends on the game state and level.
    private boolean beginRest() {
        if (GameCanvas.gameState == 2) {
            remainingTurns = GameCanvas.randomRange(128, 256);
            // Only level 113 passes this test.
            if (GameCanvas.currentLevel > 112 && GameCanvas.currentLevel < 114) {
                stepStage(-1);
                disable();
            } else {
                effectCode = 149;
                finished = false;
                stateId = 91;
            }
            return true;
        }
        if (GameCanvas.gameState == 0 && (GameCanvas.currentLevel == 113 || GameCanvas.currentLevel >= 29 && GameCanvas.currentLevel < 42)) {
            stepStage(-1);
            disable();
            return true;
        }
        if (GameCanvas.currentLevel == 112) {
            // If the move cannot start, effect 91 is stepped at once, which disables the actor.
            if (!tryMoveTo(157, 91)) {
                effectCode = 91;
                stepStage(-1);
            }
            return true;
        }
        // Levels 88 and 55 rest for 9600 turns; every other level rests for 128.
        if (GameCanvas.currentLevel != 88 && GameCanvas.currentLevel != 55) {
            remainingTurns = 128;
        } else {
            remainingTurns = 9600;
        }
        effectCode = 2;
        finished = false;
        stateId = 26;
        return true;
    }

    // Step the effect started by beginRest and return the next route.
    private int stepStage(int result) {
        switch (effectCode) {
            case 2:
            case 56:
                {
                    int roll;
                    // Both rolls at 0 give route 11. Only the first roll at 0 gives -1. Any other
                    // first roll keeps the route passed in. The effect is cleared in every case.
                    if ((roll = GameCanvas.randomRange(0, 3)) == 0) {
                        int roll2;
                        if ((roll2 = GameCanvas.randomRange(0, 3)) == 0) {
                            result = 11;
                        } else {
                            result = -1;
                        }
                        effectCode = -1;
                        break;
                    }
                    effectCode = -1;
                    break;
                }
            // There is no break here: after disabling, control falls into default, which clears
            // the effect and returns -1.
            case 91:
                {
                    disable();
                    GameCanvas.tryAction(51, 0);
                }
            default:
                result = -1;
                effectCode = -1;
                break;
            case 149:
                result = 1;
                effectCode = -1;
                break;
        }
        return result;
    }

    // Pick one of the effects 3 to 6 at random and start it.
    private boolean chooseMove() {
        // If the canvas reports the tile blocked for kind 2, no effect starts.
        if (isPathClear(2)) {
            return false;
        }
        int roll;
        // Roll bands: below 50 gives effect 3, 50-69 gives effect 5, and 90 or more gives effect
        // 4. The rest give effect 6, including 90 or more when game state 2 has bonus type 2.
        if ((roll = GameCanvas.randomRange(0, 100)) < 50) {
            poseAnimation = 8;
            effectCode = 3;
        } else if (roll < 70) {
            poseAnimation = 60 + GameCanvas.randomRange(0, 2);
            effectCode = 5;
            direction = 0;
        } else if (roll >= 90 && (GameCanvas.gameState != 2 || GameCanvas.bonusType != 2)) {
            if (GameCanvas.gameState == 2) {
                poseAnimation = 239;
            } else {
                poseAnimation = 103 + GameCanvas.randomRange(0, 2);
            }
            effectCode = 4;
            direction = 0;
        } else {
            poseAnimation = 58 + GameCanvas.randomRange(0, 2);
            effectCode = 6;
            direction = 0;
        }
        stateId = 28;
        remainingTurns = GameCanvas.randomRange(24, 48);
        finished = false;
        return true;
    }

    // Step the effect started by chooseMove and return the next route.
    private int stepMove(int result) {
        switch (effectCode) {
            case 3:
            case 4:
            case 5:
            case 6:
                {
                    int roll;
                    // 80 rolls in 100 pick the next route: 9 when the second roll is nonzero
                    // outside game state 2, otherwise 0. Other rolls keep the route passed in.
                    if ((roll = GameCanvas.randomRange(0, 100)) < 80) {
                        int roll2;
                        if ((roll2 = GameCanvas.randomRange(0, 2)) != 0 && GameCanvas.gameState != 2) {
                            result = 9;
                        } else {
                            result = 0;
                        }
                        effectCode = -1;
                        finished = false;
                        break;
                    }
                    effectCode = -1;
                    break;
                }
            default:
                result = -1;
                effectCode = -1;
                break;
        }
        return result;
    }

    // Pick an effect at random and start it, or move toward a spot.
    private boolean chooseAction() {
        int roll = GameCanvas.randomRange(0, 7);
        // Level 19 always falls through to the move toward 102.
        if (GameCanvas.currentLevel == 19) {
            roll = 1;
        }
        switch (roll) {
            case 0:
                // If actor 19 is missing or disabled, this falls through to the move toward 102.
                if (GameCanvas.actors[19] != null && (GameCanvas.actors[19].flags & FLAG_HIDDEN) == 0) {
                    stateId = 32;
                    effectCode = 8;
                    finished = false;
                    return true;
                }
                break;
            case 1:
                break;
            case 2:
                return tryMoveTo(104, 10);
            default:
                if (!isPathClear(2)) {
                    effectCode = 8;
                    stepSequence(-1);
                    return true;
                }
                return false;
        }
        return tryMoveTo(102, 9);
    }

    // Ask the canvas about the tile the actor stands on.
    private boolean isPathClear(int mask) {
        // Positions carry 12 fraction bits per tile. For example, posX 22528 (0x5800) is column 5.
        return GameCanvas.isTileBlocked(posX >> 12, posY >> 12, mask);
    }

    // Step the effect started by chooseAction and return the next route.
    private int stepSequence(int result) {
        // Chain: 9 or 10 goes to 51; 51 or 8 goes to 7. Effect 7 goes to 52 when sprite 0's drawDepth
        // exceeds 7, otherwise it ends. Effect 52 ends after resetting the frame.
        if (effectCode != 10 && effectCode != 9) {
            if (effectCode != 51 && effectCode != 8) {
                if (effectCode == 7) {
                    velX = 0;
                    velY = 0;
                    pendingDirection = -1;
                    if (sprites[0].drawDepth > 7) {
                        effectCode = 52;
                        poseAnimation = 132;
                        stateId = 48;
                        finished = false;
                        direction = 0;
                        return result;
                    }
                } else if (effectCode == 52) {
                    applyVelocity();
                    setFrame(0, 11);
                    sprites[0].drawDepth = 6;
                }
                effectCode = -1;
                return -1;
            }
            if (effectCode == 51) {
                applyVelocity();
            } else {
                adjustStat(5, 500);
            }
            stateId = 28;
            remainingTurns = GameCanvas.randomRange(48, 72);
            effectCode = 7;
            finished = false;
            poseAnimation = 58;
            direction = 0;
            return result;
        }
        effectCode = 51;
        poseAnimation = 129;
        stateId = 48;
        finished = false;
        direction = 0;
        velX = 0;
        velY = 0;
        pendingDirection = -1;
        sprites[0].drawDepth = 9;
        return result;
    }

    // Pick an effect and start it, using nextMove as a hint when it is set.
    private boolean chooseAttack() {
        int choice;
        // nextMove 12, 13 and 14 force choices 0, 1 and 2. Any other value rolls.
        switch (nextMove) {
            case 12:
                choice = 0;
                break;
            case 13:
                choice = 1;
                break;
            case 14:
                choice = 2;
                break;
            default:
                choice = GameCanvas.randomRange(0, 4);
                break;
        }
        // The hint is used once and then cleared.
        nextMove = -1;
        switch (choice) {
            case 0:
                if (GameCanvas.actors[19] != null && (GameCanvas.actors[19].flags & FLAG_HIDDEN) == 0) {
                    stateId = 32;
                    effectCode = 12;
                    finished = false;
                    return true;
                }
                break;
            case 1:
                break;
            case 2:
                return tryMoveTo(104, 14);
            default:
                if (!isPathClear(2)) {
                    effectCode = 164;
                    stepAttack(-1);
                    return true;
                }
                return false;
        }
        return tryMoveTo(102, 13);
    }

    // Step the effect started by chooseAttack and return the next route.
    private int stepAttack(int result) {
        // Chain: 13 or 14 goes to 53; 53, 12 or 164 goes to 11; 11 goes to 15. Effect 15 goes to
        // 54 when drawDepth exceeds 7, otherwise it ends. Effect 54 ends after resetting the frame.
        if (effectCode != 14 && effectCode != 13) {
            if (effectCode != 53 && effectCode != 12 && effectCode != 164) {
                if (effectCode == 11) {
                    setFrame(6, -1);
                    stateId = 46;
                    effectCode = 15;
                    finished = false;
                } else if (effectCode == 15) {
                    resetParts();
                    if (sprites[0].drawDepth > 7) {
                        effectCode = 54;
                        poseAnimation = 132;
                        stateId = 48;
                        finished = false;
                        direction = 0;
                    } else {
                        effectCode = -1;
                        result = -1;
                    }
                } else {
                    if (effectCode == 54) {
                        applyVelocity();
                        setFrame(0, 11);
                        sprites[0].drawDepth = 6;
                    }
                    result = -1;
                    effectCode = -1;
                }
            } else {
                if (effectCode == 53) {
                    applyVelocity();
                } else if (effectCode == 12) {
                    // Effect 12 is abandoned if actor 19 has left the tile stored in objectTileX and
                    // objectTileY.
                    int targetCol = GameCanvas.actors[19].posX >> 12;
                    int targetRow = GameCanvas.actors[19].posY >> 12;
                    if (targetCol != this.objectTileX || targetRow != this.objectTileY) {
                        effectCode = -1;
                        return -1;
                    }
                }
                setFrame(6, 0);
                stateId = 28;
                remainingTurns = GameCanvas.randomRange(96, 160);
                effectCode = 11;
                finished = false;
                poseAnimation = 16;
                direction = 0;
                // Only channel 0 advances the canvas event from stage 2 to stage 3, with a timer
                // of 96.
                if (channelType == 0 && GameCanvas.eventStage == 2) {
                    GameCanvas.eventTimer = 96;
                    GameCanvas.eventStage = 3;
                }
            }
        } else {
            effectCode = 53;
            poseAnimation = 129;
            stateId = 48;
            finished = false;
            direction = 0;
            sprites[0].drawDepth = 9;
        }
        return result;
    }

    // Start the effect for the target on the given side (4 or 5).
    private boolean startFollow(int side) {
        effectCode = 18;
        finished = false;
        if (side == 4) {
            Actor other;
            // Actor 43 is read without a null test, so side 4 requires it to exist.
            if (((other = GameCanvas.actors[43]).flags & FLAG_HIDDEN) == 0 && other.sprites[1].animIndex == 3) {
                effectCode = 85;
                stateId = 82;
            } else {
                stateId = 39;
            }
        } else {
            if (GameCanvas.currentLevel == 76) {
                return tryMoveTo(162, 143);
            }
            stateId = 40;
        }
        return true;
    }

    // Step the effect started by startFollow and return the next route.
    private int stepFollow(int side) {
        // Actors 6 and 7 are read on every call, whatever the effect, so both must exist.
        Sprite sprite6 = GameCanvas.actors[6].sprites[0];
        Sprite sprite7 = GameCanvas.actors[7].sprites[0];
        switch (this.effectCode) {
            case 16:
                adjustStat(5, 2000);
                if (side == 4) {
                    int gridIndex = GameCanvas.actors[6].cooldowns[0];
                    short offset = GameCanvas.foodBonus[0][gridIndex];
                    // The extra 1000 is added only when the grid index changed since the last
                    // step. lastFoodFromBowl6 holds it for side 4 and lastFoodFromBowl7 for side 5.
                    if (lastFoodFromBowl6 != gridIndex) {
                        adjustStat(5, 1000);
                        lastFoodFromBowl6 = gridIndex;
                    }
                    sprite6.setAnimation(0);
                    GameCanvas.itemStates[3] = -1;
                    // The base amount plus the per-column offset from foodBonus.
                    adjustStat(7, 6000 + offset);
                    adjustStat(8, -5000);
                    GameCanvas.tryAction(7, 0);
                } else {
                    int gridIndex = GameCanvas.actors[7].cooldowns[0];
                    short offset = GameCanvas.foodBonus[1][gridIndex];
                    if (lastFoodFromBowl7 != gridIndex) {
                        adjustStat(5, 1000);
                        lastFoodFromBowl7 = gridIndex;
                    }
                    sprite7.setAnimation(0);
                    GameCanvas.itemStates[4] = -1;
                    adjustStat(6, 7000 + offset);
                    adjustStat(9, -3000);
                    GameCanvas.tryAction(8, 0);
                }
                updateRouteWeights();
                this.effectCode = -1;
                side = -1;
                break;
            case 17:
                GameCanvas.actors[32].sprites[0].drawDepth = 3;
                adjustStat(5, -2000);
                adjustStat(7, 2500);
                adjustStat(8, -3000);
                updateRouteWeights();
                this.effectCode = -1;
                side = -1;
                break;
            case 18:
                {
                    int targetCol;
                    int targetRow;
                    if (side == 4) {
                        targetCol = GameCanvas.actors[6].posX >> 12;
                        targetRow = GameCanvas.actors[6].posY >> 12;
                    } else {
                        targetCol = GameCanvas.actors[7].posX >> 12;
                        targetRow = GameCanvas.actors[7].posY >> 12;
                    }
                    int dirIndex;
                    // Formation picks the neighbour tile: 0 is one row below the target, 1 is one
                    // row above, 3 is one column left, and any other value is one column right.
                    // For example, a target at (10, 4) with arrivalDirection 0 expects (10, 5).
                    if (arrivalDirection == 0) {
                        dirIndex = 1;
                    } else if (arrivalDirection == 3) {
                        dirIndex = 2;
                    } else if (arrivalDirection == 1) {
                        dirIndex = 0;
                    } else {
                        dirIndex = 3;
                    }
                    // Each direction is a column-and-row pair, so only the first eight entries are
                    // read here.
                    int expectedCol = targetCol + DIR_OFFSETS[(dirIndex << 1) + 0];
                    int expectedRow = targetRow + DIR_OFFSETS[(dirIndex << 1) + 1];
                    if (posX >> 12 == expectedCol && posY >> 12 == expectedRow) {
                        // On levels other than 81 and 76, a target sprite in animation 1 starts
                        // effect 16. Otherwise the effect-20 path runs.
                        if (GameCanvas.currentLevel != 81 && GameCanvas.currentLevel != 76 && (side == 4 && sprite6.animIndex == 1 || side == 5 && sprite7.animIndex == 1)) {
                            if (GameCanvas.currentLevel == 86) {
                                // Level 86 advances to 87 and takes effect 146, which re-enters
                                // this method as effect 18.
                                GameCanvas.currentLevel++;
                                remainingTurns = GameCanvas.randomRange(16, 32);
                                poseAnimation = 142;
                                this.effectCode = 146;
                                direction = arrivalDirection;
                            } else {
                                if (side == 5) {
                                    sprite7.looping = false;
                                    sprite7.setAnimation(2);
                                } else {
                                    sprite6.looping = false;
                                    sprite6.setAnimation(2);
                                }
                                remainingTurns = GameCanvas.randomRange(24, 60);
                                poseAnimation = 62;
                                this.effectCode = 16;
                                direction = arrivalDirection;
                                velX = 0;
                                velY = 0;
                                pendingDirection = -1;
                            }
                            stateId = 28;
                            finished = false;
                            break;
                        }
                        adjustStat(5, -1500);
                        pendingEffectParts = 0;
                        if (side == 4) {
                            GameCanvas.bowl6FoundEmpty = true;
                            setFrame(2, 0);
                        } else {
                            GameCanvas.bowl7FoundEmpty = true;
                            setFrame(2, 1);
                        }
                        stateId = 28;
                        remainingTurns = GameCanvas.randomRange(48, 80);
                        finished = false;
                        poseAnimation = 66;
                        direction = 0;
                        velX = 0;
                        velY = 0;
                        pendingDirection = -1;
                        this.effectCode = 20;
                        break;
                    }
                    if (side == 4) {
                        stateId = 39;
                    } else {
                        stateId = 40;
                    }
                    finished = false;
                    break;
                }
            case 19:
                stateId = 28;
                remainingTurns = GameCanvas.randomRange(24, 60);
                poseAnimation = 65;
                finished = false;
                direction = 0;
                velX = 0;
                velY = 0;
                pendingDirection = -1;
                this.effectCode = 17;
                break;
            case 20:
                {
                    GameCanvas.tryAction(46, 0);
                    // The 3500 thresholds on stats decide whether a further move starts.
                    // Otherwise the effect ends.
                    if (side == 5 && GameCanvas.currentLevel >= 51 && (GameCanvas.currentLevel == 76 || stats[6] < 3500)) {
                        tryMoveTo(162, 143);
                        break;
                    }
                    if (GameCanvas.currentLevel != 81 && GameCanvas.currentLevel >= 51 && side == 4 && stats[7] < 3500) {
                        tryMoveTo(106, 19);
                        break;
                    }
                    side = -1;
                    this.effectCode = -1;
                    break;
                }
            case 85:
                {
                    adjustStat(5, 3000);
                    GameCanvas.actors[43].setFrame(1, 4);
                    stateId = 28;
                    remainingTurns = GameCanvas.randomRange(24, 60);
                    finished = false;
                    poseAnimation = 62;
                    this.effectCode = 86;
                    break;
                }
            case 86:
                {
                    adjustStat(7, 4000);
                    GameCanvas.actors[43].setFrame(1, -1);
                    GameCanvas.actors[43].flags |= FLAG_HIDDEN;
                    GameCanvas.tryAction(7, 0);
                    updateRouteWeights();
                    this.effectCode = -1;
                    side = -1;
                    break;
                }
            case 143:
                {
                    sprites[0].drawDepth = 13;
                    stateId = 48;
                    finished = false;
                    direction = 0;
                    velX = 0;
                    velY = 0;
                    // Away from level 76, 70 rolls in 100 give poseAnimation 231. Level 76 always gets
                    // 232 and resets the menu target.
                    if (GameCanvas.currentLevel != 76 && GameCanvas.randomRange(0, 100) >= 30) {
                        poseAnimation = 231;
                    } else {
                        if (GameCanvas.currentLevel == 76) {
                            GameCanvas.resetMenuTarget();
                        }
                        poseAnimation = 232;
                    }
                    GameCanvas.tryAction(60, 0);
                    this.effectCode = 144;
                    break;
                }
            case 144:
                {
                    adjustStat(5, -2000);
                    adjustStat(6, 2500);
                    adjustStat(9, -3000);
                    updateRouteWeights();
                    GameCanvas.tryAction(61, 0);
                    sprites[0].drawDepth = 6;
                    this.effectCode = -1;
                    side = -1;
                    break;
                }
            case 146:
                pendingEffectParts = 8;
                // The recursion runs once, since the effect is now 18.
                this.effectCode = 18;
                return stepFollow(side);
            default:
                side = -1;
                this.effectCode = -1;
                break;
        }
        return side;
    }

    // Start effect 167 or 31, depending on the level and the actor's counters.
    private boolean chooseRetreat() {
        // Effect 167 is chosen above level 26 unless every escape fails. For example, on level 60
        // with stats[5] at 3000 and cooldowns[0] at 0, a roll of 5000 or more is needed.
        if (GameCanvas.currentLevel > 26 && (stats[5] >= 4000 || GameCanvas.currentLevel < 51 || cooldowns[0] != 0 || GameCanvas.randomRange(0, 10000) >= 8000 - stats[5])) {
            stateId = 43;
            effectCode = 167;
            finished = false;
        } else {
            // While cooldowns[0] is nonzero, the next call cannot take this branch.
            cooldowns[0] = 96;
            stateId = 44;
            effectCode = 31;
            finished = false;
        }
        resetParts();
        return true;
    }

    // Step the effect started by chooseRetreat and return the next route.
    private int stepRetreat(int result) {
        // Chain: 167 goes to 166 when actor 9's first sprite shows frame 0, otherwise to 30.
        // Effects 30 and 31 go to 29 or 28. Effect 166 goes to 31 or 30. The next steps lead to
        // 32, and 32 ends with route 0.
        if (this.effectCode == 167) {
            if (GameCanvas.actors[9].sprites[0].animIndex == 0) {
                adjustStat(5, -2500);
                setFrame(2, 3);
                pendingEffectParts = 0;
                stateId = 28;
                remainingTurns = GameCanvas.randomRange(48, 80);
                poseAnimation = 66;
                direction = 0;
                velX = 0;
                velY = 0;
                pendingDirection = -1;
                this.effectCode = 166;
            } else {
                stateId = 43;
                this.effectCode = 30;
            }
        } else if (this.effectCode != 31 && this.effectCode != 30) {
            if (this.effectCode == 166) {
                if (GameCanvas.actors[9].sprites[0].animIndex == 0) {
                    stateId = 44;
                    this.effectCode = 31;
                } else {
                    stateId = 43;
                    this.effectCode = 30;
                }
            } else if (this.effectCode != 32) {
                if (this.effectCode == 29) {
                    GameCanvas.actors[9].setFrame(0, 0);
                    if (result == 8) {
                        GameCanvas.actors[9].setFrame(1, 2);
                    }
                    GameCanvas.itemStates[2] = 0;
                }
                int spare = 0;
                if (this.effectCode == 28 || this.effectCode == 29) {
                    // Tile centre in 8-bit fixed point. For example, column 5 gives (5*16+8)<<8 =
                    // 22528.
                    int pixelX = (posX >> 12 << 4) + 8 << 8;
                    int pixelY = (posY >> 12 << 4) + 8 << 8;
                    int slot = GameCanvas.allocateSlot(10, 1, 2, pixelX, pixelY, 32);
                    if (this.effectCode != 29 && slot >= 0) {
                        GameCanvas.placeSprite(GameCanvas.slotSprites[slot], pixelX, pixelY, 2);
                    }
                }
                stateId = 28;
                this.effectCode = 32;
                remainingTurns = GameCanvas.randomRange(36, 60);
                poseAnimation = 89;
                direction = 0;
            } else {
                adjustStat(9, 8000);
                adjustStat(8, 8000);
                adjustStat(2, 500);
                updateRouteWeights();
                int index;
                // index is the first slot of kind 2, or 40 if none of the 40 slots is.
                for (index = 0; index < 40 && GameCanvas.slotKinds[index] != 2; index++) {}
                GameCanvas.tryAction(15, index);
                this.effectCode = -1;
                result = 0;
            }
        } else {
            int prev = this.effectCode;
            this.effectCode = 28;
            // Effect 30 becomes 29, and 31 stays 28.
            if (prev == 30) {
                this.effectCode++;
            } else if (isPathClear(1)) {
                stateId = 44;
                this.effectCode = 31;
                return result;
            }
            stateId = 28;
            remainingTurns = GameCanvas.randomRange(48, 72);
            poseAnimation = 87;
            direction = 0;
            velX = 0;
            velY = 0;
            pendingDirection = -1;
            // On level 23, actor 4 is moved onto this actor's position and moves are blocked.
            if (GameCanvas.currentLevel == 23) {
                GameCanvas.blockedMove = true;
                GameCanvas.actors[4].posX = posX;
                GameCanvas.actors[4].posY = posY;
            }
        }
        finished = false;
        return result;
    }

    private boolean startWalk() {
        if (GameCanvas.currentLevel < 70) {
            return false;
        }
        if (GameCanvas.gameState == 2 && (GameCanvas.actors[3].flags & FLAG_HIDDEN) != 0) {
            return false;
        }
        boolean flag = true;
        int rnd = GameCanvas.randomRange(0, 3);
        boolean flag1 = false;
        switch (nextMove) {
            default:
                rnd = GameCanvas.randomRange(0, 3);
                break;

            case 34:
                rnd = 1;
                break;
        }
        nextMove = -1;
        if (GameCanvas.actors[22] != null && GameCanvas.actors[22].sprites[0].animIndex == 1) {
            if (GameCanvas.currentLevel == 70 || rnd == 0) {
                flag = false;
            }
        } else if (rnd == 0) {
            flag = false;
        }
        if (GameCanvas.currentLevel != 91 && (!flag || (GameCanvas.actors[3].flags & FLAG_HIDDEN) != 0 || GameCanvas.activeActor != this)) {
            if (GameCanvas.actors[47] == null || (GameCanvas.actors[47].flags & FLAG_HIDDEN) != 0 || GameCanvas.carriedActor != null && GameCanvas.carriedActor.channelType == 47) {
                if (GameCanvas.gameState == 0 && !flag) {
                    return tryMoveTo(105, 33);
                }
                return false;
            }
            stateId = 87;
            remainingTurns = 240;
            effectCode = 134;
            finished = false;
        } else {
            adjustStat(5, 2000);
            stateId = 52;
            effectCode = 43;
            finished = false;
            if (GameCanvas.currentLevel == 91) {
                remainingTurns = 9600;
            } else if (GameCanvas.gameState == 2 && GameCanvas.bonusType == 2) {
                remainingTurns = 64;
            } else {
                remainingTurns = 240;
            }
        }
        return true;
    }

    private int stepPause(int result) {
        if (effectCode == 33) {
            effectCode = 35;

            stateId = 16;
            remainingTurns = GameCanvas.randomRange(96, 144);
            finished = false;
        } else {
            if (effectCode == 35) {
                GameCanvas.tryAction(41, 0);
            }
            result = -1;
            effectCode = -1;

        }
        return result;
    }

    private boolean startAttack() {
        boolean flag = GameCanvas.currentLevel == 44;
        boolean flag1 = GameCanvas.currentLevel == 50;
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
            stateId = 45;
            effectCode = 39;
            finished = false;
            return true;
        }
        if (flag || GameCanvas.randomRange(0, 2) == 0) {
            return tryMoveTo(107, 37);
        }
        return tryMoveTo(108, 38);
    }

    private int stepAttackRun(int result) {
        if (effectCode == 37 || effectCode == 38) {
            GameCanvas.tryAction(53, 0);
            direction = 0;
            finished = false;
            if (effectCode == 37) {
                if (GameCanvas.currentLevel == 44) {
                    GameCanvas.resetMenuTarget();
                }
                effectCode = 40;
                GameCanvas.allocateSlot(66, 0, 20, posX, posY, 32);
            } else {
                effectCode = 41;
                if (GameCanvas.randomRange(0, 2) == 0) {
                    stateId = 48;
                    poseAnimation = 197;
                    return result;
                }
            }
            velX = 0;
            velY = 0;
            pendingDirection = -1;
            poseAnimation = 99;
            stateId = 28;
            remainingTurns = GameCanvas.randomRange(48, 72);
        } else if (effectCode == 39) {
            int cx = GameCanvas.actors[8].posX >> 12;
            int cy = GameCanvas.actors[8].posY >> 12;
            // Aborts if actors[8] has left the tile recorded in objectTileX/objectTileY.
            if (cx != objectTileX || cy != objectTileY
                    || GameCanvas.menuMode == 21 && GameCanvas.carriedActor.channelType == 8) {
                result = -1;
                effectCode = -1;
            } else {
                adjustStat(5, 500);
                velX = 0;
                velY = 0;
                pendingDirection = -1;
                stateId = 74;
                effectCode = 42;
                remainingTurns = GameCanvas.randomRange(48, 72);
                finished = false;
            }
        } else {
            if (effectCode == 41) {
                Actor window = GameCanvas.actors[5];
                // Frame steps up from 4 on first use and stays clamped at 6.
                int windowFrame = window.sprites[3].animIndex;
                if (windowFrame == -1) {
                    windowFrame = 4;
                } else if (++windowFrame > 6) {
                    windowFrame = 6;
                }
                window.setFrame(3, windowFrame);
            } else if (effectCode == 40) {
                int slot;
                // Clears the first of the 40 slots of kind 20, if any.
                for (slot = 0; slot < 40 && GameCanvas.slotKinds[slot] != 20; slot++) {
                }
                if (slot < 40) {
                    GameCanvas.slotKinds[slot] = 0;
                    GameCanvas.removeFromList(GameCanvas.slotSprites[slot]);
                }
                Actor actor10 = GameCanvas.actors[10];
                int actor10Frame = actor10.sprites[0].animIndex;
                if (actor10Frame == -1) {
                    actor10Frame = 0;
                } else if (++actor10Frame > 1) {
                    actor10Frame = 1;
                }
                actor10.setFrame(0, actor10Frame);
            }
            adjustStat(2, 5000);
            GameCanvas.tryAction(35, 0);
            result = -1;
            effectCode = -1;
        }
        return result;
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
    private int stepRetreatSeq(int result) {
        if (effectCode == 45) {

            effectCode = 46;
            poseAnimation = 130;
            stateId = 48;
            finished = false;
            direction = 0;
            sprites[0].drawDepth = 9;
        } else if (effectCode == 46) {
            effectCode = 48;
            poseAnimation = 10;
            stateId = 28;
            remainingTurns = GameCanvas.randomRange(24, 48);
            finished = false;
            direction = 0;
            applyVelocity();
        } else if (effectCode == 48) {
            effectCode = 47;
            poseAnimation = 131;
            stateId = 48;
            finished = false;
            direction = 0;
        } else {
            if (effectCode == 47) {
                applyVelocity();
                setFrame(0, 10);
                sprites[0].drawDepth = 6;
            }
            result = -1;
            effectCode = -1;

        }
        return result;
    }

    private boolean startFlee() {
        if (GameCanvas.currentLevel == 53) {
            if (!tryMoveTo(109, 92)) {
                effectCode = 92;
                stepFleeState(-1);
            }
        } else if (GameCanvas.currentLevel != 56 && GameCanvas.currentLevel != 57) {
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

    private int stepFleeState(int result) {
        switch (effectCode) {
            default:
                break;

            case 96:
                stateId = 4;
                effectCode = 92;
                break;

            // Action 30 fires once on entry, then falls through to the shared setup.
            case 92:
                GameCanvas.tryAction(30, 0);
                //fall through

            case 93:
                stateId = 28;
                remainingTurns = 80;
                finished = false;
                poseAnimation = 13;
                effectCode = 93;
                direction = 3;
                // Only level 53 stays in 93; elsewhere 97 ends the sequence on the next step.
                if (GameCanvas.currentLevel != 53) {
                    effectCode = 97;
                }
                break;

            case 97:
                finished = true;
                result = -1;
                effectCode = -1;
                break;

            case 94:
                GameCanvas.tryAction(30, 0);
                //fall through

            case 95:
                stateId = 28;
                remainingTurns = 80;
                finished = false;
                poseAnimation = 12;
                effectCode = 95;
                direction = 1;
                break;
        }
        return result;
    }

    /**
     * Advances the given route, returning it to continue or -1 when done.
     */
    private int stepState(int route) {
        switch (route) {
            default:
                return -1;

            case 0:
                return stepStage(route);

            case 1:
                return stepMove(route);

            case 2:
                return stepSequence(route);

            case 3:
                return stepAttack(route);

            case 4:
            case 5:
                return stepFollow(route);

            case 7:
            case 8:
                return stepRetreat(route);

            case 9:
                return stepPause(route);

            case 10:
                return stepAttackRun(route);

            case 11:
                return stepRetreatSeq(route);

            case 14:
                return stepFleeState(route);
        }
    }

    /**
     * Starts the given route and returns whether it began; ids 6, 12, 13 and above 14 start nothing.
     */
    private boolean runState(int route) {
        switch (route) {
            default:
                return false;

            case 0:
                return beginRest();

            case 1:
                return chooseMove();

            case 2:
                return chooseAction();

            case 3:
                return chooseAttack();

            case 4:
            case 5:
                return startFollow(route);

            case 7:
            case 8:
                return chooseRetreat();

            case 9:
                return startWalk();

            case 10:
                return startAttack();

            case 11:
                return startRetreat();

            case 14:
                return startFlee();
        }
    }

    private boolean tryMoveTo(int point, int effect) {
        // targetPoints has two entries per target id from 100 upward, in 1/16 tiles, so >> 4 gives
        // the tile. Example: id 105 reads entries 10 and 11.
        if (isAtTile(targetPoints[(point - 100 << 1) + 0] >> 4, targetPoints[(point - 100 << 1) + 1] >> 4)) {
            effectCode = effect;
            // Already there: returns false with effectCode set and finished true, so callers run
            // the step for that code at once.
            finished = true;
            return false;
        }
        targetPoint = point;
        stateId = 38;
        effectCode = effect;
        finished = false;
        return true;
    }

    final void update() {
        // Actors do nothing while a current actor is set; channel 0 also stops once phase passes
        // 2.
        if (GameCanvas.currentActor != null || channelType == 0 && GameCanvas.phase > 2) {
            return;
        }
        if (justReset) {
            justReset = false;
        }
        if (moveDone) {
            turnAround();
        } else {
            followPath();
        }
        if (ownTileMark != 0) {
            GameCanvas.clearTileFlags(posX >> 12, posY >> 12, ownTileMark);
        }
        if (!controllable) {
            return;
        }
        // Once modeTimer is negative, every later update copies mode into appliedMode, and heroes
        // also reset their path.
        if (modeTimer >= 0) {
            modeTimer--;
        } else {
            appliedMode = mode;
            if (channelType == 0 || channelType == 1) {
                resetPath();
            }
        }
    }

    /**
     * Index 0..3 of the neighbour (k, l) relative to (i, j), using the first eight DIR_OFFSETS
     * entries; -1 when not adjacent.
     */
    private static int directionIndex(int fromCol, int fromRow, int toCol, int toRow) {
        for (int dir = 0; dir < 4; dir++) {
            int col = fromCol + DIR_OFFSETS[(dir << 1) + 0];
            int row = fromRow + DIR_OFFSETS[(dir << 1) + 1];
            if (toCol == col && toRow == row) {
                return dir;
            }
        }

        return -1;
    }

    private boolean moveToActor(Actor target, boolean beside) {
        return moveToTile(target.posX >> 12, target.posY >> 12, beside);
    }

    private void pickSpawnTile(int areaId, int minDistance) {
        // targetAreas has four entries per area id from 200 upward: x, y, x range and y range, in
        // 1/16 tiles. Example: id 203 starts at entry 12.
        areaId = areaId - 200 << 2;
        int col = posX >> 12;
        int row = posY >> 12;
        int tileFlag;
        // Retries until the tile flag is 0, 7 or at least 64. When minDistance > 0 it also rejects tiles
        // within minDistance tiles of the actor on both axes, so minDistance = 1 rejects only the actor's own tile.
        do {
            int offX = GameCanvas.randomRange(0, targetAreas[areaId + 2]);
            int offY = GameCanvas.randomRange(0, targetAreas[areaId + 3]);
            pickedCol = targetAreas[areaId + 0] + offX >> 4;
            pickedRow = targetAreas[areaId + 1] + offY >> 4;
        } while ((tileFlag = GameCanvas.tileFlags[pickedRow * GameCanvas.mapWidth + pickedCol]) != 0 && tileFlag != 7 && tileFlag < 64
                || minDistance > 0 && Math.abs(pickedCol - col) < minDistance && Math.abs(pickedRow - row) < minDistance);
    }

    private void spawnAt(int areaId) {
        pickSpawnTile(areaId, 1);
        moveToTile(pickedCol, pickedRow, false);
    }

    private boolean moveToTile(int col, int row, boolean beside) {
        moveDone = false;
        if (mode == 21) {
            return false;
        }
        velX = 0;
        velY = 0;
        pendingDirection = -1;
        if (col < 0) {
            return false;
        }
        if (col >= GameCanvas.mapWidth) {
            return false;
        }
        if (row < 0) {
            return false;
        }
        if (row >= GameCanvas.mapHeight) {
            return false;
        }
        byte tileFlag;
        // Tile flag 1 or 3..7 blocks the target; the actor pauses instead of pathing.
        if (GameCanvas.tileFlags != null && ((tileFlag = GameCanvas.tileFlags[row * GameCanvas.mapWidth + col]) == 1 || tileFlag >= 3 && tileFlag <= 7)) {
            moveDone = true;
            return false;
        }
        int curCol = posX >> 12;
        int curRow = posY >> 12;
        int dir = directionIndex(curCol, curRow, col, row);
        goalCol = col;
        goalRow = row;
        // Snaps to the current tile centre without pathing. This happens when the target is this
        // tile and beside is false, or when it is an adjacent tile and beside is true; in the adjacent
        // case the actor faces the target.
        if (curCol == col && curRow == row && !beside || dir != -1 && beside) {
            posX = (curCol << 12) + 2048;
            posY = (curRow << 12) + 2048;
            velX = 0;
            velY = 0;
            pendingDirection = -1;
            if (dir >= 0) {
                direction = dir;
            }
            moveDone = true;
            return true;
        }
        moveStarted = true;
        finishMove(curCol, curRow);
        pendingDirection = directionTo(curCol, curRow);
        if (beside) {
            pathStopIndex = 1;
        }
        return true;
    }

    private void finishMove(int fromCol, int fromRow) {
        findPath(fromCol, fromRow, goalCol, goalRow);
        pathIndex--;
        pathStopIndex = 0;
    }

    /**
     * With no path, faces toward faceTargetX/faceTargetY compared with posX/posY, keeping the current
     * direction when both match. Otherwise returns the direction of the next path tile, or -1 when
     * that tile is not adjacent.
     */
    private int directionTo(int curCol, int curRow) {
        if (pathIndex < 0) {
            if (faceTargetX > posX) {
                return 3;
            }
            if (faceTargetX < posX) {
                return 2;
            }
            if (faceTargetY > posY) {
                return 1;
            }
            if (faceTargetY < posY) {
                return 0;
            }
            return direction;
        }
        short nextTile;
        // Path entries in pathTiles are tile indices row * mapWidth + column. pathIndex is the
        // index of the next entry and counts down; -1 means no path.
        int nextCol = ((nextTile = pathTiles[pathIndex]) % GameCanvas.mapWidth);
        int nextRow = (nextTile / GameCanvas.mapWidth);
        if (curCol == nextCol && curRow == nextRow) {
            return direction;
        }
        for (int d = 0; d < 8; d += 2) {
            int i1 = curCol + DIR_OFFSETS[d + 0];
            int j1 = curRow + DIR_OFFSETS[d + 1];
            if (i1 == nextCol && j1 == nextRow) {
                return d >> 1;
            }
        }

        return -1;
    }

    private boolean followPath() {
        if (pathIndex < 0) {
            velX = 0;
            velY = 0;
            moveDone = true;
            return false;
        }
        int curCol = posX >> 12;
        int curRow = posY >> 12;
        short nextTile;
        int nextCol = ((nextTile = pathTiles[pathIndex]) % GameCanvas.mapWidth);
        int nextRow = (nextTile / GameCanvas.mapWidth);
        destroyed = false;
        if (otherTileMark != 0) {
            if (stateId == 12 || stateId == 13) {
                return false;
            }
            Actor partner;
            if (channelType == 0) {
                partner = GameCanvas.actors[1];
            } else {
                partner = GameCanvas.actors[0];
            }
            // otherTileMark marks movement that can collide with the other hero: actors[1] for
            // channel 0, actors[0] otherwise.
            if (partner != null && GameCanvas.isTileBlocked(nextCol, nextRow, otherTileMark)) {
                velX = 0;
                velY = 0;
                setFrame(0, 8 + direction);
                destroyed = true;
                // Both heroes are blocked, so this one re-plans toward the tile at path index
                // pathStopIndex to break the stand-off.
                if (partner.destroyed) {
                    goalCol = (pathTiles[pathStopIndex] % GameCanvas.mapWidth);
                    goalRow = (pathTiles[pathStopIndex] / GameCanvas.mapWidth);
                    finishMove(curCol, curRow);
                    destroyed = false;
                }
                return false;
            }
            if (!hasMovement() && !moveDone && pendingDirection == -1) {
                pendingDirection = directionTo(curCol, curRow);
                return false;
            }
        }
        if (!hasMovement()) {
            return false;
        }
        int anim;
        // Heroes on the listed sprite frames, with path left and terrain type 2 under them or at
        // the next tile, get turnTowards.
        if (pathIndex > pathStopIndex && (channelType == TYPE_HERO_NORMAL || channelType == TYPE_HERO_RIDE) && ((anim = sprites[0].animIndex) >= 4 && anim <= 7 || anim >= 17 && anim <= 20 || anim >= 48 && anim <= 51 || anim >= 204 && anim <= 207)) {
            int terrainHere = GameCanvas.getTerrainAt(posX, posY);
            int terrainNext = GameCanvas.getTerrainAt(nextCol << 12, nextRow << 12);
            pendingDirection = directionTo(curCol, curRow);
            if (terrainHere == 2 || terrainNext == 2) {
                turnTowards(204, 512);
            }
        }
        if (curCol == nextCol && curRow == nextRow) {
            int pixelX = posX + velX >> 8;
            int pixelY = posY + velY >> 8;
            int newCol = (pixelX >> 4);
            int newRow = (pixelY >> 4);
            int subX = pixelX & 0xf;
            int subY = pixelY & 0xf;
            if (ownTileMark != 0) {
                GameCanvas.clearTileFlags(newCol, newRow, ownTileMark);
                GameCanvas.setTileValue(newCol, newRow, ownTileMark);
            }
            int dir;
            // Waits until the actor has reached or passed the centre of its current tile in its
            // heading. In 1/16-tile units the centre is 8, so moving left (2) with a sub-position
            // of 11 has not yet reached it.
            if ((dir = direction) == 2 && subX > 8 || dir == 3 && subX < 8 || dir == 0 && subY > 8 || dir == 1 && subY < 8) {
                return false;
            }
            // Above pathStopIndex, more path remains, so the actor just advances to the next entry. At
            // or below it, the actor stops on the centre, and continues only when pathStopIndex is
            // nonzero and an entry is left.
            if (pathIndex > pathStopIndex) {
                pathIndex--;
                if (!moveStarted && pathIndex == 0) {
                }
            } else {
                posX = (newCol << 12) + 2048;
                posY = (newRow << 12) + 2048;
                velX = 0;
                velY = 0;
                pendingDirection = -1;
                goalCol = curCol;
                goalRow = curRow;
                moveDone = true;
                if (pathStopIndex == 0) {
                    return false;
                }
                pathIndex--;
                if (pathIndex == -1) {
                    return false;
                }
            }
            int nextDir;
            // Turns only when the next path tile lies in a different direction. The position snaps
            // to the tile centre before the overshoot is reapplied.
            if ((nextDir = directionTo(curCol, curRow)) != dir) {
                pendingDirection = nextDir;
                int overshootX = pixelX - ((newCol << 4) + 8);
                // Overshoot past the centre, measured on x, or on y when x sits exactly on centre.
                // Example: reaching sub-position 11 while moving right gives 3, so after the turn
                // velocity is 3 << 8 = 768 along the new heading and the overshoot carries over.
                int overshootSize = Math.abs(overshootX != 0 ? overshootX : pixelY - ((newRow << 4) + 8));
                posX = (newCol << 12) + 2048;
                posY = (newRow << 12) + 2048;
                velX = DIR_OFFSETS[(pendingDirection << 1) + 0] * overshootSize << 8;
                velY = DIR_OFFSETS[(pendingDirection << 1) + 1] * overshootSize << 8;
                if (pendingDirection >= 0) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    private boolean turnAround() {
        if (direction != arrivalDirection) {
            pendingDirection = arrivalDirection;
            if (pendingDirection >= 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Ignored while closeUpCommand is 35 and actors[2] has stateId 1.
     */
    final void setCloseUpCommand(int command) {
        if (closeUpCommand == 35 && GameCanvas.actors[2].stateId == 1) {
            return;
        }
        closeUpCommand = command;
        modeTimer = -1;
    }

    /**
     * Ignored while mode is 0 and lastEffect is 19. Also ignored when switching from one nonzero
     * mode to another while lastEffect is set. Leaving mode 0 clears lastEffect.
     */
    final void setMode(int newMode) {
        if (mode == 0 && GameCanvas.lastEffect == 19) {
            return;
        }
        if (mode != 0 && GameCanvas.lastEffect != -1 && newMode != 0) {
            return;
        }
        if (mode == 0 && newMode != 0) {
            GameCanvas.lastEffect = -1;
        }
        mode = newMode;
        modeTimer = -1;
    }

    private boolean isAtTile(int col, int row) {
        int curCol = posX >> 12;
        int curRow = posY >> 12;
        if (curCol == col && curRow == row) {
            return true;
        }
        return false;
    }

    private boolean isFarFromOthers() {
        int col = posX >> 12;
        int row = posY >> 12;
        for (int slot = 0; slot <= 1; slot++) {
            Actor pet;
            if ((pet = GameCanvas.actors[slot]) != null) {
                int petCol = pet.posX >> 12;
                int petRow = pet.posY >> 12;
                int dx = Math.abs(col - petCol);
                int dy = Math.abs(row - petRow);
                // Returns false if either axis is under 4 tiles away, so both axes must be at
                // least 4 tiles from actors 0 and 1.
                if (dx < 4 || dy < 4) {
                    return false;
                }
            }
        }

        return true;
    }

    private void checkTrapDoor() {
        int terrainCode = GameCanvas.getTerrainAt(posX, posY);
        boolean sceneEntered;
        switch (terrainCode) {
            default:
                return;

            // Terrain 4 drives actors[31] and terrain 6 drives actors[14]; a scene is entered only
            // when setFrame reports true.
            case 4:
                sceneEntered = GameCanvas.actors[31].setFrame(0, 1);
                GameCanvas.actors[31].sprites[0].drawDepth = 3;
                break;

            case 6:
                sceneEntered = GameCanvas.actors[14].setFrame(0, 1);
                GameCanvas.actors[14].sprites[0].drawDepth = 3;
                break;
        }
        if (sceneEntered) {
            GameCanvas.refreshScene();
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
                    sprite.posY -= elevation;
                }
                // Frozen actors still get positions updated but are neither painted nor animated.
                if ((flags & FLAG_FROZEN) == 0) {
                    sprite.paint(GameCanvas.screenGraphics);
                    sprite.advanceFrame();
                }
            }
        }
    }

    final void markOccupied() {
        if ((flags & FLAG_HIDDEN) != 0) {
            return;
        }
        int dx = GameCanvas.cameraX >> 12;
        int dy = GameCanvas.cameraY >> 12;
        int mapW = GameCanvas.mapWidth;
        byte occupiedCells[] = GameCanvas.occupiedCells;
        byte mapLayer[] = GameCanvas.layerData[2];
        for (int idx = 0; idx < sprites.length; idx++) {
            Sprite sprite;
            // Sprites with drawDepth of 7 or more mark nothing. Channels 6 and 7 mark only their
            // first sprite.
            if ((sprite = sprites[idx]) != null && sprite.animIndex != -1 && sprite.drawDepth < 7) {
                if ((channelType == 6 || channelType == 7) && idx > 0) {
                    break;
                }
                int bounds[] = sprite.bounds;
                int bx = posX;
                int by = posY;
                if ((sprite.flags & 0x10) != 0) {
                    by -= elevation;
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
                        if (tx >= 0 && tx < GameCanvas.mapWidth && ty >= 0 && ty < GameCanvas.mapHeight && (mapLayer[tx + lineIdx] & 0xff) != 0xff) {
                            int sx = tx - dx;
                            int sy = ty - dy;
                            if (sx >= 0 && sx < 12 && sy >= 0 && sy < 13) {
                                occupiedCells[sx + (sy * 12)] = 1;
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

   /**
    * The flag bits are read at the end of this method. Bit 0 set skips the initial placement, bit
    * 1 registers every sprite, and bit 7 moves every sprite to the default palette. Bits 3 to 6 go
    * to placeSprite, and start at 1 because of the | 8. sprites must already be allocated, large
    * enough for the highest index each type uses (8 entries for types 0 and 1).
    */
   final void configure(int baseFlags, int startX, int startY, short[] values) {
      flags = baseFlags | 8;
      // For example, startX 10 becomes 2560. createPart shifts it back to whole pixels.
      posX = startX << 8;
      posY = startY << 8;
      velX = 0;
      velY = 0;
      accX = 0;
      accY = 0;
      direction = 0;
      pendingDirection = -1;
      ownTileMark = 0;
      otherTileMark = 0;
      switch (channelType) {
      case 0:
      case 1: {
         mode = 0;
         animationId = 0;
         int player;
         if (channelType == 0) {
            player = 0;
            ownTileMark = 16;
            otherTileMark = 32;
         } else {
            player = 1;
            ownTileMark = 32;
            otherTileMark = 16;
         }
         createPart(0, 2 + GameCanvas.playerSpriteInfo[player][0]);
         createPart(1, 34);
         createPart(2, 22);
         createPart(6, 12);
         createPart(7, 2 + GameCanvas.playerSpriteInfo[player][0]);
         sprites[0].palette = GameCanvas.playerSpriteInfo[player][1];
         sprites[7].palette = GameCanvas.playerSpriteInfo[player][1];
         for (int part = 3; part <= 5; part++) {
            createPart(part, 11);
            setPartDepth(part, 13);
            setFrame(part, -1);
         }
         setPartDepth(0, 6);
         setPartDepth(1, 10);
         setPartDepth(2, 13);
         setPartDepth(6, 13);
         setPartDepth(7, 11);
         if (GameCanvas.gameState != 3) {
            setFrame(0, 9);
         }
         cooldowns = new int[4];
         cooldowns[1] = -1;
         // routeWeights and stats must exist before resetStats, which writes ten stats
         // and fills routeWeights through updateRouteWeights.
         routeWeights = new byte[15];
         stats = new int[10];
         pendingEffectParts = 0;
         GameCanvas.typeFlags[channelType] |= 3;
         resetStats();
         direction = 3;
         flags |= FLAG_FROZEN;
         flags &= ~8;
         stateId = 0;
         break;
      }
      case 2:
         createPart(0, 0);
         createPart(1, 0);
         createPart(2, 34);
         for (int part = 3; part < 6; part++) {
            createPart(part, 11);
            setFrame(part, -1);
         }
         cooldowns = new int[1];
         cooldowns[0] = -1;
         stateId = 0;
         break;
      case 3:
         createPart(0, 41);
         createPart(1, 41);
         // This must follow createPart, because createPart resets drawDepth to 0.
         sprites[0].drawDepth = 3;
         sprites[1].drawDepth = 0;
         addFlags(0, 16);
         flags |= 0x93;
         if (GameCanvas.gameState == 2 && debugFlag) {
            setFrame(0, 0);
            flags &= ~FLAG_HIDDEN;
         }
         stateId = 0;
         break;
      case 4: {
         cooldowns = new int[3];
         cooldowns[0] = -1;
         cooldowns[1] = -1;
         createPart(0, 6);
         sprites[0].drawDepth = 30;
         setFrame(0, -1);
         stateId = 2;
         flags |= 6;
         flags &= ~8;
         handMode = 0;
         break;
      }
      case 5:
         createPart(0, 18);
         createPart(1, 18);
         createPart(2, 18);
         createPart(4, 18);
         createPart(3, 18);
         setPartDepth(0, -1);
         setPartDepth(1, 0);
         setPartDepth(2, 1);
         setPartDepth(3, 0);
         setPartDepth(4, -1);
         if (GameCanvas.bonusType == 2) {
            setFrame(0, 11);
         } else {
            setFrame(0, 10);
         }
         if (GameCanvas.currentLevel != 51 && (GameCanvas.gameState != 0 || GameCanvas.stageVariant != 2) && GameCanvas.itemStates[5] != 0) {
            setFrame(1, values[3]);
            setFrame(4, 1);
         } else {
            setFrame(1, 2);
            setFrame(4, 3);
         }
         flags |= 0x82;
         break;
      case 6: {
         cooldowns = new int[1];
         if (GameCanvas.itemStates[3] != -1) {
            cooldowns[0] = GameCanvas.itemStates[3];
         } else {
            cooldowns[0] = -1;
         }
         createPart(0, 8);
         createPart(1, 8);
         createPart(2, 8);
         setPartDepth(0, 3);
         setPartDepth(1, 0);
         setPartDepth(2, 5);
         if (GameCanvas.itemStates[3] != -1) {
            setFrame(0, 1);
         } else {
            setFrame(0, 0);
         }
         setFrame(1, -1);
         setFrame(2, -1);
         // Saved positions are already fixed point and are copied without shifting. A value of 0
         // or less in the X entry means none is saved. The sprites above were built at the start
         // position, and only sprites[0] is moved by placeSprite below.
         if (GameCanvas.savedPositions[0][0] > 0) {
            posX = GameCanvas.savedPositions[0][0];
            posY = GameCanvas.savedPositions[0][1];
         }
         flags |= 0x92;
         GameCanvas.typeFlags[channelType] |= 1;
         break;
      }
      case 7: {
         cooldowns = new int[1];
         if (GameCanvas.itemStates[4] != -1) {
            cooldowns[0] = GameCanvas.itemStates[4];
         } else {
            cooldowns[0] = -1;
         }
         createPart(0, 9);
         createPart(1, 9);
         createPart(2, 9);
         setPartDepth(0, 3);
         setPartDepth(1, 0);
         setPartDepth(2, 5);
         if (GameCanvas.itemStates[4] != -1) {
            setFrame(0, 1);
         } else {
            setFrame(0, 0);
         }
         setFrame(1, -1);
         setFrame(2, -1);
         if (GameCanvas.savedPositions[1][0] > 0) {
            posX = GameCanvas.savedPositions[1][0];
            posY = GameCanvas.savedPositions[1][1];
         }
         flags |= 0x92;
         break;
      }
      case 8: {
         createPart(0, 19 + GameCanvas.actorVariants[1]);
         createPart(1, 19 + GameCanvas.actorVariants[1]);
         createPart(2, 19 + GameCanvas.actorVariants[1]);
         setPartDepth(0, 3);
         setPartDepth(1, 11);
         setPartDepth(2, 3);
         setFrame(0, 1);
         setFrame(1, 0);
         setFrame(2, -1);
         flags |= 0x93;
         if ((GameCanvas.collectedMasks[4] & 1 << GameCanvas.actorVariants[1]) != 0) {
            // First placement stores the position, later ones restore it.
            if (GameCanvas.anchorPositions[1][0] == 0 && GameCanvas.anchorPositions[1][1] == 0) {
               GameCanvas.anchorPositions[1][0] = posX;
               GameCanvas.anchorPositions[1][1] = posY;
               GameCanvas.savePlacement(channelType);
               break;
            }
            flags &= ~FLAG_HIDDEN;
            posX = GameCanvas.anchorPositions[1][0];
            posY = GameCanvas.anchorPositions[1][1];
         }
         break;
      }
      case 9: {
         createPart(0, 21);
         createPart(1, 21);
         createPart(2, 21);
         setPartDepth(0, 13);
         setPartDepth(1, 2);
         setPartDepth(2, 5);
         if (GameCanvas.itemStates[2] == 0) {
            setFrame(0, 0);
         } else {
            setFrame(0, -1);
         }
         setFrame(2, -1);
         flags |= 0x12;
         break;
      }
      case 10: {
         createPart(0, 25);
         createPart(2, 25);
         setPartDepth(0, -1);
         setPartDepth(2, 0);
         setFrame(0, -1);
         setFrame(2, -1);
         flags |= 0x82;
         break;
      }
      case 13: {
         createPart(0, 24);
         createPart(1, 24);
         createPart(2, 24);
         setPartDepth(0, 0);
         setPartDepth(1, 2);
         setPartDepth(2, 2);
         if (GameCanvas.itemStates[0] == 0) {
            setFrame(0, 1);
            setFrame(1, 3);
         } else {
            setFrame(0, 0);
            setFrame(1, 2);
         }
         setFrame(2, -1);
         flags |= 0x92;
         break;
      }
      case 14: {
         createPart(0, 23);
         setPartDepth(0, 9);
         setFrame(0, 0);
         sprites[0].looping = false;
         flags |= 0x92;
         break;
      }
      case 18: {
         cooldowns = new int[2];
         cooldowns[0] = -1;
         cooldowns[1] = -1;
         createPart(0, 26);
         setPartDepth(0, 3);
         setFrame(0, -1);
         flags |= 6;
         break;
      }
      case 19: {
         createPart(0, 27 + GameCanvas.actorVariants[0]);
         createPart(1, 27 + GameCanvas.actorVariants[0]);
         createPart(2, 27 + GameCanvas.actorVariants[0]);
         setPartDepth(0, 3);
         setPartDepth(1, 13);
         setPartDepth(2, 3);
         setFrame(0, 0);
         setFrame(1, -1);
         setFrame(2, -1);
         flags |= 0x83;
         // The anchor coordinates (0,0) count as unset. On the first placement, the break skips
         // clearing bit 0, so the actor is not placed this time.
         if ((GameCanvas.collectedMasks[3] & 1 << GameCanvas.actorVariants[0]) != 0) {
            if (GameCanvas.anchorPositions[0][0] == 0 && GameCanvas.anchorPositions[0][1] == 0) {
               GameCanvas.anchorPositions[0][0] = posX;
               GameCanvas.anchorPositions[0][1] = posY;
               GameCanvas.savePlacement(channelType);
               break;
            }
            flags &= ~FLAG_HIDDEN;
            posX = GameCanvas.anchorPositions[0][0];
            posY = GameCanvas.anchorPositions[0][1];
         }
         break;
      }
      case 20: {
         createPart(0, 31);
         createPart(1, 32);
         setPartDepth(0, 13);
         setPartDepth(1, 4);
         setFrame(0, 0);
         setFrame(1, 0);
         flags |= FLAG_FROZEN;
         flags &= ~8;
         break;
      }
      case 22:
         createPart(0, 17);
         createPart(2, 17);
         setPartDepth(0, 8);
         setPartDepth(2, 8);
         if (GameCanvas.itemStates[1] == 0) {
            setFrame(0, 1);
         }
         flags |= FLAG_FROZEN;
         break;
      case 24: {
         createPart(0, 15);
         setPartDepth(0, 3);
         setFrame(0, -1);
         flags |= 0x80;
         break;
      }
      case 31: {
         createPart(0, 36);
         setPartDepth(0, 9);
         setFrame(0, 0);
         sprites[0].looping = false;
         flags |= 0x82;
         break;
      }
      case 32: {
         createPart(0, 37);
         setPartDepth(0, 3);
         setFrame(0, 0);
         sprites[0].looping = false;
         flags |= 0x82;
         break;
      }
      case 33: {
         createPart(0, 38);
         setPartDepth(0, 4);
         setFrame(0, -1);
         flags |= 0x80;
         break;
      }
      case 42: {
         createPart(0, 55);
         setPartDepth(0, 7);
         setFrame(0, -1);
         flags |= 3;
         break;
      }
      case 43:
         createPart(0, 29);
         createPart(1, 29);
         setPartDepth(0, 8);
         setPartDepth(1, 3);
         sprites[1].looping = false;
         flags |= 0x93;
         break;
      case 45: {
         createPart(0, 58);
         createPart(1, 58);
         setPartDepth(0, 8);
         setPartDepth(1, 10);
         setFrame(0, 0);
         setFrame(1, -1);
         flags |= 0x82;
         break;
      }
      case 46: {
         createPart(0, 61);
         createPart(1, 61);
         createPart(2, 61);
         setPartDepth(0, 7);
         setPartDepth(1, 10);
         setPartDepth(2, 8);
         setFrame(0, 1);
         setFrame(1, -1);
         setFrame(2, -1);
         sprites[1].looping = false;
         flags |= 0x82;
         break;
      }
      case 47: {
         createPart(0, 42);
         createPart(2, 42);
         setPartDepth(0, 6);
         setPartDepth(2, 5);
         setFrame(0, 0);
         setFrame(2, -1);
         flags |= 0x93;
         // This uses the same store-or-restore rule on anchor slot 3: (0,0) means unset, and the
         // first pass leaves bit 0 set.
         if ((GameCanvas.collectedMasks[2] & 1) != 0) {
            if (GameCanvas.anchorPositions[3][0] == 0 && GameCanvas.anchorPositions[3][1] == 0) {
               GameCanvas.anchorPositions[3][0] = posX;
               GameCanvas.anchorPositions[3][1] = posY;
               GameCanvas.savePlacement(channelType);
               break;
            }
            flags &= ~FLAG_HIDDEN;
            posX = GameCanvas.anchorPositions[3][0];
            posY = GameCanvas.anchorPositions[3][1];
         }
         break;
      }
      case 49:
         createPart(0, 30);
         createPart(1, 30);
         createPart(2, 30);
         setPartDepth(0, 3);
         setPartDepth(1, 0);
         setPartDepth(2, 5);
         destroyed = true;
         flags |= 0x93;
         break;
      default:
         break;
      }
      // When bit 0 is clear, only sprites[0] is moved to the current position. The other sprites
      // keep the pixel position they had when created.
      if ((flags & FLAG_HIDDEN) == 0) {
         GameCanvas.placeSprite(sprites[0], posX, posY, flags >> 3 & 0xf);
      }
      for (int i = 0; i < sprites.length; i++) {
         if (sprites[i] != null) {
            if ((flags & FLAG_FROZEN) != 0) {
               GameCanvas.addToListHead(sprites[i]);
            }
            if ((flags & 0x80) != 0) {
               sprites[i].palette = GameCanvas.defaultPalette;
            }
         }
      }
   }

   /**
    * This replaces any previous sprite of the part and resets its animation index and drawDepth. Callers
    * that set drawDepth or looping must do so afterwards.
    */
   private void createPart(int part, int sheet) {
      sprites[part] = new Sprite(GameCanvas.spriteData[sheet], posX >> 8, posY >> 8, null);
      Sprite sprite = sprites[part];
      sprite.animIndex = -1;
      sprite.drawDepth = 0;
   }

   /**
    * Calling this again does nothing more, since sprites is then null.
    */
   final void release() {
      if (sprites != null) {
         for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
         }
         sprites = null;
      }
      pathParents = null;
      openPrev = null;
      openNext = null;
      costSoFar = null;
      heuristicCost = null;
      pathTiles = null;
      cooldowns = null;
   }

   /**
    * Stats are kept on a 0 to 10000 scale, which adjustStat enforces. stats needs at
    * least 10 entries.
    */
   final void resetStats() {
      this.stats[0] = 4000;
      this.stats[1] = 7000;
      this.stats[2] = 4000;
      this.stats[3] = 2000;
      this.stats[4] = 1000;
      this.stats[5] = 9900;
      this.stats[6] = 6000;
      this.stats[7] = 6000;
      this.stats[8] = 6000;
      this.stats[9] = 6000;

      this.updateRouteWeights();
      GameCanvas.statTimer = 1000;
   }

   /**
    * Each stat value is clamped to the range 0 to 10000 before any threshold is tested. The
    * thresholds compare the old value with the clamped new one.
    */
   final void adjustStat(int key, int delta) {
      int oldAmount = this.stats[key];
      this.stats[key] += delta;
      if (this.stats[key] < 0) {
         this.stats[key] = 0;
      } else if (this.stats[key] > 10000) {
         this.stats[key] = 10000;
      }

      // For keys 5 to 7, crossing 9500 in either direction sets the low seven dirty bits. Crossing
      // 500 sets or clears one bit per channel and key at 13 plus slot; for example channelType 1
      // and key 6 give slot 4, which is bit 17. A single drop from 9500 or more to below 500 marks
      // only the 0x7F bits, because the branches are exclusive.
      if (key >= 5 && key <= 7) {
         int slot;
         if (delta < 0) {
            if (oldAmount >= 9500 && this.stats[key] < 9500) {
               GameCanvas.dirtyFlags |= 0x7F;
            } else if (oldAmount >= 500 && this.stats[key] < 500) {
               slot = channelType * 3 + key - 5;
               GameCanvas.dirtyFlags |= 1 << 13 + slot;
            }
         } else if (oldAmount < 9500 && this.stats[key] >= 9500) {
            GameCanvas.dirtyFlags |= 0x7F;
         } else if (oldAmount < 500 && this.stats[key] >= 500) {
            slot = channelType * 3 + key - 5;
            GameCanvas.dirtyFlags &= ~(1 << 13 + slot);
         }

         // This fires on every adjustment of key 5 while it stays at or above 5000 on map 61, not
         // just when it crosses 5000.
         if (key == 5 && this.stats[key] >= 5000 && GameCanvas.currentLevel == 61)
            GameCanvas.tryAction(63, 0);
      }

      // pendingEffectParts is set to 160 only when key 5 rises through 6000 while keys 6 and 7 are
      // already at 6000 or more. Any adjustment that leaves key 6 or key 7 below 6000 resets it to
      // zero.
      if (key == 5 && oldAmount < 6000 && this.stats[key] >= 6000) {
         if (this.stats[6] >= 6000 && this.stats[7] >= 6000) {
            this.pendingEffectParts = 160;
         }
      } else if (key == 6) {
         if (this.stats[key] < 6000) {
            this.pendingEffectParts = 0;
         }
      } else if (key == 7 && this.stats[key] < 6000) {
         this.pendingEffectParts = 0;
      }

   }

   final void applyTimingEffects() {
      int abs;
      switch(effectCode) {
      // Effect 2 falls through, so it also gets the -50 on key 1 from the cases below.
      case 2:
         adjustStat(3, 100);
      case 8:
      case 9:
      case 10:
      case 12:
      case 13:
      case 14:
         adjustStat(1, -50);
         break;
      case 4:
      case 35:
         adjustStat(0, 80);
         adjustStat(1, -30);
         adjustStat(2, -20);
         break;
      case 6:
      case 7:
         adjustStat(2, 200);
         break;
      case 11:
         adjustStat(1, 600);
         break;
      case 40:
      case 41:
      case 42:
         adjustStat(2, 300);
      }

      // This per-tick decay runs after the effect adjustments, so an effect's gain is partly
      // offset within the same tick.
      adjustStat(0, -10);
      adjustStat(2, -10);
      adjustStat(3, -10);
      adjustStat(7, -15);
      adjustStat(6, -15);
      adjustStat(5, -6);
      adjustStat(1, -10);
      Actor other;
      if (GameCanvas.bonusType == 2) {
         if (GameCanvas.gameState == 2) {
            adjustStat(5, -40);
         } else if (GameCanvas.gameState == 0 && (GameCanvas.currentLevel >= 51 && GameCanvas.currentLevel < 72 || GameCanvas.currentLevel >= 95 && GameCanvas.currentLevel < 109) && (other = GameCanvas.actors[5]) != null && other.sprites[1].animIndex == 2) {
            adjustStat(5, -20);
         }
      }

      if (this.stats[5] < 4000) {
         // The extra drain grows linearly, from 0 at 4000 to -10 at 0. For example, 2000 gives
         // -10*2000/4000 = -5. Integer division truncates, so values from 3601 to 3999 give 0.
         abs = -10 * (4000 - this.stats[5]) / 4000;
         this.adjustStat(1, abs);
      }

      this.updateRouteWeights();
   }

   /**
    * Bit n of routeMask always pairs with routeWeights[n]. All 15 weights are zeroed first, so a
    * weight is nonzero only while its bit is set. routeWeights must hold at least 15 entries.
    */
   final void updateRouteWeights() {
      this.routeMask = 0;
      int i = 0;

      while(true) {
         if (i >= 15) {
            if (this.stats[3] < 8000) {
               this.routeMask |= 1;
               this.routeWeights[0] = 60;
            }

            if (GameCanvas.elapsedTime > 30000) {
               this.routeMask |= 2;
               this.routeWeights[1] = 14;
            }

            if (this.stats[2] < 5000) {
               this.routeMask |= 4;
               this.routeWeights[2] = 16;
            }

            // When the other conditions hold, actors[8] must exist or this throws.
            if (GameCanvas.currentLevel > 44 && GameCanvas.gameState == 0 && this.stats[2] < 5000 && (GameCanvas.actors[8].flags & FLAG_HIDDEN) == 0) {
               this.routeMask |= 0x400;
               this.routeWeights[10] = 25;
            }

            if (this.stats[1] < 6000) {
               this.routeMask |= 8;
               this.routeWeights[3] = 24;
            }

            // Maps 75 and 76 never raise bits 4 and 5.
            if (GameCanvas.currentLevel < 75 || GameCanvas.currentLevel > 76) {
               if (GameCanvas.currentLevel > 6 && this.stats[7] < 6000) {
                  this.routeMask |= 16;
                  this.routeWeights[4] = 100;
               }

               if (GameCanvas.currentLevel >= 10 && this.stats[6] < 6000) {
                  this.routeMask |= 32;
                  this.routeWeights[5] = 100;
               }
            }

            if (GameCanvas.currentLevel > 22) {
               if (this.stats[8] < 6000) {
                  this.routeMask |= 256;
                  this.routeWeights[8] = 25;
               }

               if (this.stats[9] < 6000) {
                  this.routeMask |= 128;
                  this.routeWeights[7] = 25;
               }
            }

            // The threshold rises from 6000 toward 10000 as key 5 drops below 4000. For example,
            // key 5 at 1000 gives 6000 + 4000*3000/4000 = 9000.
            int ax = 6000;
            if (this.stats[5] < 4000) {
               int bonus = 0;
               int pctInv = 4000 - this.stats[5];
               ax += 4000 * pctInv / 4000;
            }

            if (GameCanvas.gameState == 0 && this.stats[0] < ax) {
               this.routeMask |= 512;
               this.routeWeights[9] = 40;
            }

            return;
         }

         this.routeWeights[i] = 0;
         ++i;
      }
   }

   /**
    * All six path buffers hold 821 entries each. openHead and pathIndex start at -1.
    */
   final void allocateBuffers() {
      this.pathParents = new short[821];
      this.openPrev = new short[821];
      this.openNext = new short[821];
      this.costSoFar = new short[821];
      this.heuristicCost = new short[821];
      this.openHead = -1;
      this.pathTiles = new short[821];
      this.pathIndex = -1;
   }

	// A* on the grid: a linked open list (openPrev = previous, openNext = next), pathParents =
	// parent, and the resulting path in pathTiles
	private void findPath(int fromX, int fromY, int toX, int toY) {
		int curDir = this.direction;
		// Every per-cell array must hold at least 821 entries, and the map is assumed to fit:
		// mapWidth * mapHeight <= 821.
		for (int i = 0; i < 821; i++) {
			pathParents[i] = -1;
			openPrev[i] = -1;
			openNext[i] = -1;
			costSoFar[i] = 0;
			heuristicCost[i] = 0;
			pathTiles[i] = 0;
		}
		openHead = -1;
		int cur = fromY * GameCanvas.mapWidth + fromX;
		int newDir;
		int cx;
		int cy;
		while (cur != -1) {
			removeOpen(cur);
			// The cost is read before -1 marks the node closed: its neighbours build on it.
			int g = costSoFar[cur];
			costSoFar[cur] = -1;
			heuristicCost[cur] = -1;
			cx = cur % GameCanvas.mapWidth;
			cy = cur / GameCanvas.mapWidth;
			if (cx == toX && cy == toY) {
				break;
			}
			for (int d = 0; d < 4; d++) {
				int nx = cx + DIR_OFFSETS[(d << 1) + 0];
				int ny = cy + DIR_OFFSETS[(d << 1) + 1];
				if (nx >= 0 && nx < GameCanvas.mapWidth && ny >= 0 && ny < GameCanvas.mapHeight) {
				int id = ny * GameCanvas.mapWidth + nx;
				if (GameCanvas.stageParams[17] != -1) {
					byte tile = GameCanvas.tileMap[ny * GameCanvas.mapWidth + nx];
					if (this.destroyed && this.otherTileMark != 0 && GameCanvas.isTileBlocked(nx, ny, this.otherTileMark)) {
						tile = 1;
					}
					// Passable tiles are 0, 2, 7, 8 and 64 or more. Negative tiles, 1 and 3..63
					// block. The whole test is skipped when stageParams[17] is -1.
					if (tile < 0 || tile == 1 || (tile >= 3 && tile != 7 && tile != 8 && tile < 64)) {
						// obstacle: the path does not go through this tile
						continue;
					}
				}
				// closed tile: skipped
				if (costSoFar[id] != -1) {
								// Each step costs 10, plus 10 more when it turns away from curDir.
								// curDir is the direction of the last step into the node being
								// expanded, so straight paths are preferred.
								int t = g + 10 + (curDir == d ? 0 : 10);
								int dx = Math.abs(nx - toX);
								int dy = Math.abs(ny - toY);
								// Octile estimate at 10 per straight step and 14 per diagonal
								// step: dx=5, dy=2 gives 14*2 + 10*3 = 58.
								int h = dx > dy ? 14 * dy + 10 * (dx - dy) : 14 * dx + 10 * (dy - dx);
								// A node counts as not queued only when it has no neighbours and
								// is not the head. A lone head also has both links at -1, hence
								// the third test.
								if (openPrev[id] == -1 && openNext[id] == -1 && this.openHead != id) {
									pathParents[id] = (short) cur;
									costSoFar[id] = (short) t;
									heuristicCost[id] = (short) h;
									insertOpen(id);
								} else {
									if (costSoFar[id] > t) {
										pathParents[id] = (short) cur;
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
			if ((cur = this.openHead) != -1) {
				int nid = pathParents[cur];
				// Derives the direction index of the step from parent to node, using the same
				// numbering as DIR_OFFSETS: 0 up, 1 down, 2 left, 3 right.
				if (cur % GameCanvas.mapWidth != nid % GameCanvas.mapWidth) {
					if (cur % GameCanvas.mapWidth > nid % GameCanvas.mapWidth) {
						newDir = 3;
					} else {
						newDir = 2;
					}
				} else {
					if ((cur / GameCanvas.mapWidth) > (nid / GameCanvas.mapWidth)) {
						newDir = 1;
					} else {
						newDir = 0;
					}
				}
				curDir = newDir;
			}
		}
		if (cur == -1) {
			this.pathIndex = -1;
			return;
		}
		this.pathIndex = 0;
		// The path is stored from the target back to the start, whose parent stays -1. pathIndex
		// ends as the index of the last entry (the start cell), or -1 when no path exists.
		while (cur != -1) {
			pathTiles[this.pathIndex++] = (short) cur;
			cur = pathParents[cur];
		}
		this.pathIndex--;
	}

	private void insertOpen(int id) {
		if (this.openHead == -1) {
			this.openHead = id;
			return;
		}
		int total = costSoFar[id] + heuristicCost[id];
		// Keeps the open list sorted by ascending g+h. The strict < places a new node after
		// existing nodes with the same total.
		for (int i = this.openHead; i != -1; i = openNext[i]) {
			int total2 = costSoFar[i] + heuristicCost[i];
			if (total < total2) {
				if (openPrev[i] == -1) {
					this.openHead = id;
				} else {
					openNext[openPrev[i]] = (short) id;
				}
				openPrev[id] = openPrev[i];
				openNext[id] = (short) i;
				openPrev[i] = (short) id;
				return;
			}
			if (openNext[i] == -1) {
				openNext[i] = (short) id;
				openPrev[id] = (short) i;
				return;
			}
		}
	}

	/**
	 * Unlinking a node that is neither linked nor the head changes nothing. The start cell relies
	 * on this at the top of the search loop.
	 */
	private void removeOpen(int id) {
		if (openNext[id] != -1) {
			openPrev[openNext[id]] = openPrev[id];
		}
		if (this.openHead == id) {
			this.openHead = openNext[id];
		} else if (openPrev[id] != -1) {
			openNext[openPrev[id]] = openNext[id];
		}
		openNext[id] = openPrev[id] = -1;
	}

	final void update2() {
		switch (this.channelType) {
			case 0 :
			case 1 :
				updateState();
				break;
			case 2 :
				updateCloseUp();
				break;
			case 3 :
				updateJump();
				break;
			case 4 :
				updateHand();
				break;
			case 5 :
				updateWindow();
				break;
			case 18 :
				updateVisitor();
				break;
			case 24 :
				if (this.sprites[0].animIndex == 0 && this.sprites[0].finished) {
					setFrame(0, 1);
				}
				break;
			case 33 :
				if (this.sprites[0].animIndex == 2 && isPartDone(0)) {
					setFrame(0, -1);
					GameCanvas.removeFromList(this.sprites[0]);
				}
				break;
			case 43 :
				if (this.sprites[1].animIndex == 3 && isPartDone(1)) {
					setFrame(0, -1);
					GameCanvas.endOffer(false);
					GameCanvas.resetSpritePair(-1);
				}
				break;
			case 49 :
				updateSpawnState();
				break;
			case 6 :
			case 7 :
				updateBowl();
				break;
		}
		// Flag 1 freezes the actor: no motion or terrain handling, only the depth re-sort when
		// flag 2 is set.
		if ((this.flags & FLAG_HIDDEN) != 0) {
			if ((this.flags & FLAG_FROZEN) != 0) {
				for (int i = 0; i < this.sprites.length; i++) {
					if (this.sprites[i] != null) {
						GameCanvas.updateSortPosition(this.posY, this.sprites[i]);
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
				if (this.stateId == 17) {
					GameCanvas.selectedUnit.posX = this.posX;
					GameCanvas.selectedUnit.posY = this.posY;
				} else if (GameCanvas.carriedActor != null) {
					GameCanvas.carriedActor.posX = this.posX;
					GameCanvas.carriedActor.posY = this.posY;
				}
			} else if (this.channelType == 3 && this.stateId == 3) {
				int vx = this.velX;
				int vy = this.velY;
				if (this.elevation > 0) {
					// elevation is the height above ground and verticalSpeed its vertical speed,
					// pulled down by 64 each tick. verticalSpeed is static, so every actor running
					// this shares one vertical speed.
					this.elevation += verticalSpeed;
					verticalSpeed -= 64;
					if (this.elevation <= 0) {
						this.elevation = 0;
						// Landing turns the fall into a rebound at 97/256 of the impact speed:
						// hitting at -1000 gives 97000 >> 8 = 378 upward. A rebound under 128 ends
						// the bouncing.
						verticalSpeed = (verticalSpeed * -97) >> 8;
						if (verticalSpeed < 128) {
							verticalSpeed = 0;
						} else {
							this.elevation += verticalSpeed;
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
				if (this.elevation < 1536) {
					this.sprites[0].drawDepth = 3;
					this.sprites[1].drawDepth = 0;
				} else {
					this.sprites[0].drawDepth = 13;
					this.sprites[1].drawDepth = 11;
				}
				this.posX += this.velX;
				this.posY += this.velY;
				int terrain;
				if ((terrain = GameCanvas.getTerrainAt(this.posX, this.posY)) != 0) {
					// Without remaining movement, the speed from before friction is restored so
					// the bounce below has something to reflect.
					if (!hasMovement()) {
						this.velX = vx;
						this.velY = vy;
					}
					if (isNearOpenWindow()) {
						debugFlag = true;
						GameCanvas.stopAll();
						GameCanvas.resetState();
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
						// bounce: reverse the velocity on the axis whose tile changed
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
			if (this.stateId != 12
					&& this.stateId != 13
					&& this.stateId != 14
					&& this.stateId != 15
					&& (((spriteAnim = this.sprites[0].animIndex) < 204) || (spriteAnim > 207))
					&& GameCanvas.getTerrainAt(this.posX, this.posY) == 0) {
				int terrain;
				if ((terrain = GameCanvas.getTerrainAt(this.posX, this.posY - 4096)) == 2) {
					this.sprites[0].drawDepth = 8;
				} else if (terrain == 1) {
					int terrain2;
					if ((terrain2 = GameCanvas.getTerrainAt(this.posX, this.posY - (4096 << 1))) == 2) {
						this.sprites[0].drawDepth = 8;
					}
				}
			}
		}
		if ((this.flags & FLAG_FROZEN) != 0) {
			for (int i = 0; i < this.sprites.length; i++) {
				if (this.sprites[i] != null) {
					GameCanvas.updateSortPosition(this.posY, this.sprites[i]);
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

	private void updateWindow() {
		if (this.sprites[0].animIndex == 11) {
			// Rolls only once every 16 frames. The sprite 4 variant follows sprite 1's current
			// animation.
			if ((GameCanvas.frameCounter & 15) == 0) {
				if (GameCanvas.randomRange(0, 100) < 40) {
					int rand = GameCanvas.randomRange(0, 2);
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

	private boolean isNearOpenWindow() {
		if (GameCanvas.gameState == 0 && GameCanvas.actors[5].sprites[1].animIndex == 2) {
			// targetAreas[36..39] hold x, y, width and height in 256-unit steps. Both edges are
			// inclusive.
			int tileX = this.posX >> 8;
			int tileY = this.posY >> 8;
			if (tileX >= targetAreas[36]
					&& tileX <= targetAreas[36] + targetAreas[38]
					&& tileY >= targetAreas[37]
					&& tileY <= targetAreas[37] + targetAreas[39]) {
				return true;
			}
		}
		return false;
	}

	private void updateJump() {
		switch (this.stateId) {
			case 0 :
				this.velX = 0;
				this.velY = 0;
				verticalSpeed = 0;
				this.stateId = 1;
				break;
			case 1 :
				break;
			case 2 :
				this.flags &= -2;
				this.stateId = 3;
				// A preset launchPower and launchAngle are used as given. Otherwise power is random
				// and the angle comes from direction. launchPower goes back to -1 after each
				// launch.
				if (GameCanvas.launchPower < 0) {
					GameCanvas.launchPower = GameCanvas.randomRange(0, 100);
					if (this.direction == 0) {
						GameCanvas.launchAngle = 64;
					} else if (this.direction == 1) {
						GameCanvas.launchAngle = 192;
					} else if (this.direction == 2) {
						GameCanvas.launchAngle = 128;
					} else {
						GameCanvas.launchAngle = 0;
					}
				}
				// A power of 0..99 scales launch speed from 1280 up to 1280 + 1280*99/100 = 2547.
				int att = 1280 + ((1280 * GameCanvas.launchPower) / 100);
				// Angles use 256 steps masked to 0..255. 64 - angle gives the quarter-turn partner
				// for the vertical part.
				this.velX = (GameCanvas.sinTable[GameCanvas.launchAngle & 255] * att) >> 8;
				this.velY = -((GameCanvas.sinTable[(64 - GameCanvas.launchAngle) & 255] * att) >> 8);
				verticalSpeed = 0;
				this.accX = 0;
				this.accY = 0;
				GameCanvas.launchPower = -1;
				this.stateTimer = 0;
			// Falls through from case 2, so the stop test also runs on the launch tick.
			case 3 :
				if (!hasMovement() && verticalSpeed == 0) {
					this.stateId = 0;
				}
				break;
		}
	}

	private void updateCloseUp() {
		Actor other;
		if (GameCanvas.selectedUnit != null && GameCanvas.selectedUnit == GameCanvas.actors[1]) {
			other = GameCanvas.actors[1];
		} else {
			other = GameCanvas.actors[0];
		}
		switch (this.stateId) {
			// Even states set up an animation and fall through into the following odd state, which
			// waits for it to finish.
			case 0 : {
				TextRenderer t = GameCanvas.spriteData[0 + GameCanvas.slotTable[GameCanvas.currentSlot][0]];
				for (int i = 0; i < t.paletteCount; i++) {
					t.clearPaletteCache(i);
				}
				this.flags |= FLAG_HIDDEN;
				this.stateId = 1;
			}
			case 1 :
				if (other.closeUpCommand == 35) {
					this.stateId = 2;
				}
				break;
			case 2 :
				this.flags &= -2;
				setFrame(0, 0);
				setFrame(1, -1);
				this.stateId = 3;
			case 3 :
				if (isPartDone(0)) {
					GameCanvas.tryAction(13, 0);
					if (other.stats[5] <= 2000) {
						other.closeUpCommand = 41;
						this.stateId = 16;
					} else {
						this.stateId = 6;
					}
				}
				break;
			case 4 : {
				setFrame(0, 1);
				setFrame(1, -1);
				this.stateId = 5;
				GameCanvas.dirtyFlags |= 7;
				GameCanvas.playerSprite.animIndex = -1;
				GameCanvas.cursorSprite.animIndex = -1;
				GameCanvas.enemyCount2 = -1;
				GameCanvas.actors[4].handMode = 1;
			}
			case 5 :
				if (isPartDone(0)) {
					GameCanvas.tryAction(14, 0);
					other.pendingEffectParts = other.pendingEffectParts + 8;
					this.stateId = 0;
				}
				break;
			case 6 : {
				setFrame(0, 11);
				setFrame(1, 20);
				this.stateId = 7;
			}
			case 7 : {
				// turn the sprite toward the camera target
				byte slot = GameCanvas.slotTable[GameCanvas.currentSlot][0];
				int dx = GameCanvas.slotOffsets[(slot << 1) + 0];
				int dy = GameCanvas.slotOffsets[(slot << 1) + 1];
				int tileBox = (slot * 11) + 2;
				int m = ((GameCanvas.boxTable[(slot * 11) + 3][0] - (GameCanvas.boxTable[tileBox][0] + GameCanvas.boxTable[tileBox][2])) >> 1);
				int playerX = dx + GameCanvas.boxTable[tileBox][0] + GameCanvas.boxTable[tileBox][2] + m;
				int playerY = dy + GameCanvas.boxTable[tileBox][1] + GameCanvas.boxTable[tileBox][3] / 2;
				dx = GameCanvas.handScreenX - playerX;
				dy = -(GameCanvas.handScreenY - playerY);
				int anim;
				// Within 25 units (625 = 25 squared) the pose only depends on above or below.
				// Otherwise the angle sector is clamped to 5.
				if (dx * dx + dy * dy < 625) {
					int tmp = GameCanvas.handScreenY < playerY ? 1 : 4;
					anim = 11 + tmp;
				} else {
					int tmp;
					if ((tmp = GameCanvas.angleOf(dx, dy) / 42) > 5) {
						tmp = 5;
					}
					if (tmp == 1 || tmp == 4) {
						anim = 2;
					} else {
						anim = 11 + tmp;
					}
				}
				setFrame(0, anim);
				switch (other.closeUpCommand) {
					case 36 :
						this.stateId = 4;
						break;
					case 38 :
						this.stateId = 8;
						break;
					case 39 :
						this.stateId = 10;
						break;
					case 41 :
						this.stateId = 16;
						break;
					case 44 :
						this.stateId = 20;
						break;
					case 45 :
						this.stateId = 26;
						break;
					case 48 :
						this.stateId = 28;
						break;
					case 49 :
						this.stateId = 32;
						break;
					case 50 :
						this.stateId = 36;
						break;
				}
			}
				break;
			case 8 : {
				// Hold time of 32..80 ticks counted down in stateTimer. Only after it expires is
				// other.closeUpCommand returned to 37.
				this.stateTimer = GameCanvas.randomRange(32, 80);
				setFrame(0, 3);
				this.stateId = 9;
				GameCanvas.showTextPopup(6, 306, 0);
			}
			case 9 :
				this.stateTimer--;
				if (isPartDone(0)) {
					if (other.closeUpCommand != 38) {
						this.stateId = 6;
					} else if (this.stateTimer <= 0) {
						other.closeUpCommand = 37;
						this.stateId = 6;
					}
				}
				break;
			case 10 : {
				setFrame(0, 4);
				this.stateId = 11;
				GameCanvas.showTextPopup(6, 306, 0);
			}
			case 11 :
				if (isPartDone(0)) {
					if (other.closeUpCommand != 39) {
						this.stateId = 6;
					}
				}
				break;
			case 16 : {
				setFrame(0, 24);
				this.stateId = 17;
			}
			case 17 :
				if (isPartDone(0)) {
					this.stateId = 18;
				}
				break;
			case 18 : {
				this.stateTimer = GameCanvas.randomRange(32, 80);
				setFrame(0, 5);
				this.stateId = 19;
				other.pendingEffectParts = 0;
			}
			case 19 :
				this.stateTimer--;
				if (isPartDone(0)) {
					if (other.closeUpCommand != 41) {
						this.stateId = 6;
					} else if (this.stateTimer <= 0) {
						other.closeUpCommand = 37;
						this.stateId = 6;
					}
				}
				break;
			case 20 : {
				setFrame(0, 23);
				this.stateId = 21;
			}
			case 21 :
				if (isPartDone(0)) {
					this.stateId = 22;
				}
				break;
			case 22 : {
				setFrame(0, 6);
				this.stateId = 23;
			}
			case 23 :
				if (isPartDone(0)) {
					if (other.closeUpCommand != 36) {
						other.closeUpCommand = 37;
					}
					this.stateId = 6;
				}
				break;
			case 26 : {
				setFrame(0, 7);
				this.stateId = 27;
			}
			case 27 :
				if (isPartDone(0)) {
					if (other.closeUpCommand != 45) {
						this.stateId = 6;
					}
				}
				break;
			case 28 : {
				setFrame(0, 25);
				this.stateId = 29;
			}
			case 29 :
				if (isPartDone(0)) {
					this.stateId = 30;
				}
				break;
			case 30 : {
				setFrame(0, 8);
				this.stateId = 31;
				other.pendingEffectParts = 8;
				setFrame(2, -1);
			}
			case 31 :
				if (isPartDone(0)) {
					if (other.closeUpCommand != 48) {
						this.stateId = 6;
					}
				}
				break;
			case 32 : {
				setFrame(0, 9);
				this.stateId = 33;
			}
			case 33 :
				if (other.closeUpCommand != 49) {
					this.stateId = 6;
				}
				break;
			case 36 : {
				setFrame(0, 10);
				this.stateId = 37;
			}
			case 37 :
				if (isPartDone(0)) {
					if (other.closeUpCommand != 50) {
						this.stateId = 6;
					}
				}
				break;
		}
		// Spawns one effect in a free sprite slot 3..5. Setting 8 and then decrementing allows one
		// spawn every 9 ticks while pendingEffectParts lasts.
		if (other.pendingEffectParts > 0
				&& this.cooldowns[0] < 0
				&& other.mode != 21) {
			for (int i = 3; i < 6; i++) {
				if (this.sprites[i].animIndex == -1) {
					setFrame(i, 0);
					other.pendingEffectParts--;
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
				if ((rand = GameCanvas.randomRange(0, 10)) < 8) {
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
		if ((rand = GameCanvas.randomRange(0, 10)) < 8) {
			setFrame(1, 20);
		} else if (rand < 9) {
			setFrame(1, 22);
		} else {
			setFrame(1, 19);
		}
	}

    /**
     * Runs one tick of this actor's behaviour state machine (selected by stateId),
     * then updates the attached sprite parts and timers.
     */
    private void updateState() {
        // The state machine runs only while the position lies inside the map. The bounds are
        // inclusive, so posX equal to mapWidth * 4096 (one past the last tile) still passes. The
        // shift binds after the multiply: (mapWidth * 16) << 8.
        if (posX >= 0 && posX <= GameCanvas.mapWidth * 16 << 8 && posY >= 0 && posY <= GameCanvas.mapHeight * 16 << 8) {
            Actor lb = null;
            int prevEffect = -1;
            // Slots 0 and 1 are partners: each looks at the other. The partner's effect counts
            // only while the partner is on route 0; otherwise prevEffect stays -1 and no choice is
            // rejected.
            if (channelType == 0) {
                lb = GameCanvas.actors[1];
            } else if (channelType == 1) {
                lb = GameCanvas.actors[0];
            }
            if (lb != null && lb.currentRoute == 0) {
                prevEffect = lb.effectCode;
            }
            // While the bell timer runs, this actor gives up the camera unless it is in one of the
            // ball states 67..73.
            if (GameCanvas.bellTimer != 0 && GameCanvas.ballHolder == this && (stateId < 67 || stateId > 73)) {
                GameCanvas.ballHolder = null;
            }
            switch (stateId) {
            case 3: {
                turnTowards(4, 768);
                if (moveDone) {
                    finished = true;
                }
                break;
            }
            case 5: {
                turnTowards(17, 1024);
                if (moveDone) {
                    finished = true;
                }
                break;
            }
            case 12: {
                setFrame(0, 47);
                setFrame(7, 179);
                sprites[0].looping = false;
                sprites[7].looping = false;
                velX = 0;
                velY = 0;
                pendingDirection = -1;
                stateId = 13;
            }
            // fall through
            case 13: {
                if (sprites[0].animIndex == 47 && isPartDone(0)) {
                    stateTimer = 32;
                    setFrame(0, 67);
                    sprites[0].looping = true;
                    GameCanvas.tryAction(18, 0);
                } else if (sprites[0].animIndex == 67) {
                    stateTimer--;
                    if (stateTimer <= 0) {
                        setFrame(0, 68);
                    }
                }
                break;
            }
            case 14: {
                setFrame(0, 47);
                sprites[0].initFrames();
                sprites[0].reverse = true;
                sprites[7].reverse = true;
                stateId = 15;
            }
            // fall through
            case 15: {
                if (isPartDone(0)) {
                    if (GameCanvas.actors[9] != null && GameCanvas.isSelectedHeroInArea(216)) {
                        putDownInBox = true;
                        stateId = 28;
                        remainingTurns = GameCanvas.randomRange(36, 60);
                        poseAnimation = 89;
                        direction = 0;
                    } else {
                        GameCanvas.tryAction(19, 0);
                        controllable = true;
                    }
                    sprites[0].drawDepth = 6;
                    sequenceKind = 0;
                    setFrame(7, -1);
                    sprites[7].reverse = false;
                    sprites[0].reverse = false;
                    sprites[0].looping = true;
                    currentRoute = 0;
                    effectCode = -1;
                    moveDone = false;
                }
                break;
            }
            case 16: {
                stateId = 17;
                setFrame(0, 30);
                stateTimer = GameCanvas.randomRange(20, 40);
            }
            // fall through
            case 17: {
                if (--stateTimer < 0) {
                    switch (sprites[0].animIndex) {
                    case 30: {
                        sprites[0].drawDepth = 9;
                        setFrame(0, 36);
                        stateTimer = GameCanvas.randomRange(10, 60);
                        break;
                    }
                    case 36: {
                        setFrame(0, 30);
                        stateTimer = GameCanvas.randomRange(20, 40);
                        break;
                    }
                    default:
                        break;
                    }
                }
                boolean helperGone = GameCanvas.actors[22].sprites[0].animIndex == -1;
                if (remainingTurns > 0 && !helperGone || !isPartDone(0)) {
                    break;
                }
                if (!helperGone) {
                    adjustStat(5, 2000);
                }
                sprites[0].drawDepth = 6;
                remainingTurns = 0;
                finished = true;
                break;
            }
            case 26: {
                // Re-roll until a choice passes. Each branch rejects an effect the partner is
                // already running, including its follow-up codes. For example, 68 follows 60, 62
                // and 66, so all three reject 68. A `continue` restarts the whole selection; the
                // level overrides force the first roll only.
                int forcedLevel = GameCanvas.currentLevel;
                while (true) {
                    int animCode;
                    switch (forcedLevel) {
                    // Some levels force the roll: 55 → 67 (effect 124), 77 → 26 (effect 60), 88 →
                    // 76 (effect 64), and 101 → 102 (the special branch that yields effect 129).
                    case 55:
                        animCode = 67;
                        break;
                    case 77:
                        animCode = 26;
                        break;
                    case 88:
                        animCode = 76;
                        break;
                    case 101:
                        animCode = 102;
                        break;
                    default: {
                        // This needs a roll below stats[5] - 4500, so it can never pass while
                        // stats[5] is 4500 or less.
                        boolean highHealth = GameCanvas.randomRange(0, 10000) < stats[5] - 4500;
                        // This needs level 51 or higher, cooldowns[0] at zero, and a roll below
                        // 8000 - stats[5]. At stats[5] = 3000, the threshold is 5000 of
                        // 10000.
                        boolean canEarthquake = GameCanvas.currentLevel >= 51 && cooldowns[0] == 0
                                && GameCanvas.randomRange(0, 10000) < 8000 - stats[5];
                        // Code 100 needs stats[5] of at least 4000 and also the highHealth
                        // roll, so values from 4000 to 4500 never pick it here.
                        if (stats[5] >= 4000 && highHealth) {
                            animCode = 100;
                            break;
                        }
                        if (stats[5] < 4000 && canEarthquake) {
                            animCode = 101;
                            break;
                        }
                        animCode = GameCanvas.randomRange(0, 100);
                        break;
                    }
                    }
                    forcedLevel = 0;
                    // A value of -1 means no move target. The special-branch results that return
                    // early, or that set effect 165, leave it at -1 so no moveToTile happens.
                    targetPoint = -1;
                    // Buckets of the 0..100 roll: below 9 gives 62, below 18 gives 72, below 27
                    // gives 60, below 36 gives 127, below 47 gives 128, below 59 gives 145, below
                    // 68 gives 124, below 77 gives 64, below 86 gives 66, below 91 gives 49, and
                    // below 100 gives 55. Codes 100 and up go to the special handling.
                    if (animCode < 9) {
                        if (prevEffect == 62 || prevEffect == 68) {
                            continue;
                        }
                        effectCode = 62;
                        targetPoint = 110;
                    } else if (animCode < 18) {
                        if (prevEffect == 72 || prevEffect == 73 || prevEffect == 75) {
                            continue;
                        }
                        effectCode = 72;
                        targetPoint = 114;
                    } else if (animCode < 27) {
                        if (prevEffect == 60 || prevEffect == 68) {
                            continue;
                        }
                        effectCode = 60;
                        targetPoint = 109;
                    } else if (animCode < 36) {
                        if (prevEffect == 127 || prevEffect == 119) {
                            continue;
                        }
                        effectCode = 127;
                        targetPoint = 118;
                    } else if (animCode < 47) {
                        if (prevEffect == 128 || prevEffect == 119) {
                            continue;
                        }
                        effectCode = 128;
                        targetPoint = 121;
                    } else if (animCode < 59) {
                        if (prevEffect == 145 || prevEffect == 119) {
                            continue;
                        }
                        effectCode = 145;
                        targetPoint = 122;
                    } else if (animCode < 68) {
                        if (prevEffect == 124 || prevEffect == 125 || prevEffect == 126) {
                            continue;
                        }
                        effectCode = 124;
                        // Effect 124 uses target 159 instead of 117 only when the same low-health
                        // conditions as canEarthquake hold on a fresh roll, and only while actor
                        // 31's part 0 is not on frame 1.
                        if (GameCanvas.currentLevel == 55) {
                            targetPoint = 117;
                        } else if (stats[5] < 4000 && GameCanvas.currentLevel >= 51 && cooldowns[0] == 0
                                && GameCanvas.randomRange(0, 10000) < 8000 - stats[5]) {
                            if (GameCanvas.actors[31].sprites[0].animIndex == 1) {
                                continue;
                            }
                            targetPoint = 159;
                        } else {
                            targetPoint = 117;
                        }
                    } else if (animCode < 77) {
                        if (prevEffect == 64 || prevEffect == 70 || prevEffect == 69) {
                            continue;
                        }
                        effectCode = 64;
                        targetPoint = 113;
                    } else if (animCode < 86) {
                        if (prevEffect == 66 || prevEffect == 68) {
                            continue;
                        }
                        effectCode = 66;
                        targetPoint = 112;
                    } else if (animCode < 91) {
                        effectCode = 49;
                        targetPoint = 103;
                    } else if (animCode < 100) {
                        // Effect 55 is never chosen while bonusType is 2 or before level 29.
                        if (GameCanvas.bonusType == 2 || GameCanvas.currentLevel < 29) {
                            continue;
                        }
                        effectCode = 55;
                        targetPoint = 111;
                    } else {
                        // Codes 101 and 102 come here; code 100 skips to the coin flip between 116
                        // and 122 below.
                        if (animCode != 100) {
                            while (true) {
                                // Code 102 is kept, so it resolves to effect 129 unless the
                                // partner runs that; then, like 101, it is rolled again: below 8
                                // gives 129, 8..26 gives 87, 27..69 gives route 8, 70..85 gives
                                // route 10, and the rest give effect 165 unless isPathClear(2).
                                if (animCode != 102) {
                                    animCode = GameCanvas.randomRange(0, 100);
                                }
                                if (animCode != 102 && animCode >= 8) {
                                    if (animCode < 27) {
                                        if (prevEffect == 87 || prevEffect == 88 || prevEffect == 89 || prevEffect == 90
                                                || GameCanvas.actors[14].sprites[0].animIndex != 0) {
                                            continue;
                                        }
                                        effectCode = 87;
                                        targetPoint = 156;
                                    } else {
                                        if (animCode < 70) {
                                            currentRoute = 8;
                                            effectCode = 31;
                                            stateId = 44;
                                            cooldowns[0] = 96;
                                            // Returning here skips the per-tick bookkeeping at the
                                            // end of the method. Footsteps, the cooldown
                                            // decrements and the part sync do not run this tick.
                                            return;
                                        }
                                        if (animCode < 86) {
                                            nextMove = 37;
                                            currentRoute = 10;
                                            effectCode = -1;
                                            cooldowns[0] = 96;
                                            return;
                                        }
                                        if (isPathClear(2)) {
                                            continue;
                                        }
                                        stateTimer = GameCanvas.randomRange(48, 80);
                                        setFrame(0, 66);
                                        setFrame(2, 2);
                                        effectCode = 165;
                                        pendingEffectParts = 0;
                                    }
                                } else {
                                    if (prevEffect == 129 || prevEffect == 130 || prevEffect == 131 || prevEffect == 132
                                            || prevEffect == 133) {
                                        animCode = 101;
                                        continue;
                                    }
                                    effectCode = 129;
                                    targetPoint = 161;
                                }
                                break;
                            }
                            // This blocks the canEarthquake branch for 96 ticks, because that
                            // branch needs cooldowns[0] at zero and the counter drops by one per
                            // tick at the end of the method.
                            cooldowns[0] = 96;
                            break;
                        }
                        if (GameCanvas.randomRange(0, 100) < 50) {
                            if (prevEffect == 116 || prevEffect == 68) {
                                continue;
                            }
                            effectCode = 116;
                            targetPoint = 104;
                        } else {
                            if (prevEffect == 122 || prevEffect == 68) {
                                continue;
                            }
                            effectCode = 122;
                            targetPoint = 102;
                        }
                    }
                    break;
                }
                if (targetPoint > -1) {
                    // (targetPoint - 100) << 1 selects the x/y pair; >> 4 turns the stored values
                    // into tile indices.
                    moveToTile(targetPoints[(targetPoint - 100 << 1) + 0] >> 4, targetPoints[(targetPoint - 100 << 1) + 1] >> 4, false);
                }
                int walkChance = 50;
                if (stats[5] < 4000) {
                    // Below 4000 the walk chance falls linearly from 50 to 0. At stats[5] =
                    // 2000 it is 50 - 25 = 25, so animation 4 at speed 768 is picked more often as
                    // the value drops.
                    walkChance = 50 - 50 * (4000 - stats[5]) / 4000;
                }
                // Levels 62, 77 and 55 always use animation 17 at speed 1024.
                if (GameCanvas.randomRange(0, 100) >= walkChance && GameCanvas.currentLevel != 62
                        && GameCanvas.currentLevel != 77 && GameCanvas.currentLevel != 55) {
                    animationId = 4;
                    moveSpeed = 768;
                } else {
                    animationId = 17;
                    moveSpeed = 1024;
                }
                stateId = 27;
            }
            // fall through
            case 27: {
                // Effect codes form chains within this state. Each tick handles the current code,
                // and returning to stateId 26 picks a fresh effect on the next tick.
                if (effectCode == 49) {
                    handleTurn();
                } else if (effectCode == 165) {
                    stateTimer--;
                    if (stateTimer <= 0 && isPartDone(0)) {
                        stateId = 26;
                    }
                } else if (effectCode == 56) {
                    stateTimer--;
                    if (stateTimer <= 0 && isPartDone(0) && !tryLeaveByWindow()) {
                        stateId = 26;
                    }
                } else if (effectCode == 57) {
                    // This sequence teleports the actor. After the countdown it places the actor
                    // at tile (18, 3), aims it at row 5 by setting goalRow to 3 + 2, and moves it
                    // +y at 768 per tick. Control returns once the tile column/row match
                    // goalCol/goalRow on frame 5.
                    if ((flags & FLAG_HIDDEN) != 0) {
                        stateTimer--;
                        if (stateTimer < 0) {
                            posX = 73728;
                            posY = 12288;
                            goalCol = posX >> 12;
                            goalRow = (posY >> 12) + 2;
                            setFrame(0, 5);
                            velX = 0;
                            velY = 768;
                            enable();
                            controllable = false;
                        }
                    } else if (sprites[0].animIndex == 4) {
                        if (goalCol == posX >> 12 && goalRow == posY >> 12) {
                            velX = 0;
                            velY = 0;
                            disable();
                        }
                    } else if (sprites[0].animIndex == 5 && goalCol == posX >> 12 && goalRow == posY >> 12) {
                        controllable = true;
                        setFrame(0, 1);
                        velX = 0;
                        velY = 0;
                        stateId = 26;
                    }
                } else if (effectCode == 62 || effectCode == 60 || effectCode == 66 || effectCode == 64 || effectCode == 72
                        || effectCode == 116 || effectCode == 122 || effectCode == 124 || effectCode == 127 || effectCode == 128
                        || effectCode == 129 || effectCode == 145 || effectCode == 87 || effectCode == 55) {
                    // An adjacent target halts movement for this tick and leaves the effect code
                    // unchanged.
                    if (checkAdjacentHand()) {
                        velX = 0;
                        velY = 0;
                        break;
                    }
                    if (moveDone) {
                        if (effectCode == 55) {
                            // The partner's effect is re-read at this point, because it may have
                            // changed since the start of the tick.
                            if (lb != null) {
                                prevEffect = lb.effectCode;
                            }
                            // A special attack starts only when the partner is not in 56 or 57 and
                            // bonusType is not 2. If tryLeaveByWindow returns false, the
                            // fallback effect 56 waits 48..80 ticks on frame 66.
                            if (GameCanvas.bonusType != 2 && prevEffect != 56 && prevEffect != 57) {
                                if (!tryLeaveByWindow()) {
                                    stateTimer = GameCanvas.randomRange(48, 80);
                                    setFrame(0, 66);
                                    setFrame(2, 4);
                                    effectCode = 56;
                                    pendingEffectParts = 0;
                                }
                            } else {
                                stateId = 26;
                            }
                        } else if (effectCode == 87) {
                            GameCanvas.setFocusActor(this);
                            setFrame(0, 135);
                            effectCode = 88;
                            // A nonzero sequenceKind marks a sequence that case 97 can close early;
                            // each effect sets its own value.
                            sequenceKind = 10;
                        } else if (effectCode == 64) {
                            if (GameCanvas.actors[13].sprites[0].animIndex == 0) {
                                if (GameCanvas.currentLevel == 88) {
                                    setFrame(0, 266);
                                    effectCode = 147;
                                    break;
                                }
                                finished = true;
                                stateId = 26;
                                break;
                            }
                            adjustStat(5, 2000);
                            sprites[0].looping = false;
                            sprites[0].drawDepth = 1;
                            setFrame(0, 162);
                            effectCode = 70;
                        } else if (effectCode == 145) {
                            sprites[0].drawDepth = 13;
                            setFrame(0, 180);
                            effectCode = 119;
                            sequenceKind = 7;
                        } else if (effectCode == 129) {
                            if (GameCanvas.currentLevel == 101) {
                                GameCanvas.resetMenuTarget();
                            }
                            sprites[0].drawDepth = 9;
                            setFrame(0, 130);
                            effectCode = 130;
                            sequenceKind = 8;
                        } else if (effectCode == 127) {
                            sprites[0].drawDepth = 9;
                            setFrame(0, 182);
                            effectCode = 119;
                            sequenceKind = 5;
                        } else if (effectCode == 128) {
                            setFrame(0, 188);
                            effectCode = 119;
                            sequenceKind = 6;
                        } else if (effectCode == 124) {
                            // Target 159 is only ever set together with effect 124, in the
                            // low-health pick. It also restarts the 96-tick cooldown.
                            if (targetPoint == 159) {
                                cooldowns[0] = 96;
                                sprites[0].drawDepth = 9;
                                setFrame(0, 222);
                                effectCode = 170;
                            } else if (GameCanvas.currentLevel == 55) {
                                sprites[0].drawDepth = 9;
                                setFrame(0, 265);
                                effectCode = 170;
                            } else {
                                sprites[0].drawDepth = 9;
                                setFrame(0, 191);
                                effectCode = 119;
                            }
                            sequenceKind = 4;
                        } else if (effectCode == 72) {
                            setFrame(0, 133);
                            effectCode = 73;
                            sequenceKind = 1;
                        } else if (effectCode != 116 && effectCode != 122) {
                            if (effectCode == 60) {
                                direction = 3;
                            } else if (effectCode == 62) {
                                direction = 2;
                            } else if (effectCode == 66) {
                                direction = 1;
                            }
                            setFrame(0, 12 + direction);
                            effectCode = 68;
                            stateTimer = GameCanvas.randomRange(24, 48);
                        } else {
                            if (effectCode == 116) {
                                sequenceKind = 3;
                            } else if (effectCode == 122) {
                                sequenceKind = 2;
                            }
                            sprites[0].drawDepth = 9;
                            setFrame(0, 129);
                            effectCode = 117;
                        }
                    } else {
                        if (targetPoint == 159 && effectCode == 124) {
                            // While approaching target 159, or target 117 on level 55, the camera
                            // focus is claimed only if no slot holds it and pathIndex is low.
                            if (pathIndex <= 3 && GameCanvas.focusSlot < 0) {
                                GameCanvas.setFocusActor(this);
                            }
                        } else if (targetPoint == 117 && GameCanvas.currentLevel == 55 && pathIndex < 1 && GameCanvas.focusSlot < 0) {
                            GameCanvas.setFocusActor(this);
                        }
                        turnTowards(animationId, moveSpeed);
                    }
                } else if (effectCode == 88) {
                    if (sprites[0].finished) {
                        applyVelocity();
                        GameCanvas.refreshScene();
                        stateTimer = GameCanvas.randomRange(32, 48);
                        effectCode = 89;
                        sprites[0].drawDepth = 9;
                        setFrame(0, 9);
                        Actor helper = GameCanvas.actors[14];
                        if (helper.sprites[0].animIndex == 0) {
                            helper.setFrame(0, 1);
                            helper.sprites[0].drawDepth = 3;
                        }
                    }
                } else if (effectCode == 89) {
                    // The timer is pre-decremented and compared for equality, so it must start at
                    // 1 or more. Here it starts at 32..48.
                    if (--stateTimer == 0) {
                        effectCode = 119;
                        setFrame(0, 136);
                    }
                } else if (effectCode == 147) {
                    if (isPartDone(0)) {
                        stateTimer = GameCanvas.randomRange(16, 32);
                        setFrame(0, 9);
                        effectCode = 148;
                    }
                } else if (effectCode == 148) {
                    if (--stateTimer == 0) {
                        stateTimer = GameCanvas.randomRange(16, 32);
                        if (sprites[0].animIndex == 9) {
                            setFrame(0, 66);
                        } else {
                            GameCanvas.tryAction(58, 0);
                            if (GameCanvas.actors[13].sprites[0].animIndex == 1) {
                                sprites[0].looping = false;
                                sprites[0].drawDepth = 1;
                                setFrame(0, 162);
                                effectCode = 70;
                            }
                        }
                    }
                } else if (effectCode == 130) {
                    if (sprites[0].finished) {
                        setFrame(0, 227);
                        effectCode = 131;
                    }
                } else if (effectCode == 131) {
                    if (sprites[0].finished) {
                        adjustStat(5, 500);
                        GameCanvas.tryAction(59, 0);
                        setFrame(0, 228);
                        effectCode = 132;
                    }
                } else if (effectCode == 132) {
                    if (sprites[0].finished && GameCanvas.randomRange(0, 100) < 50) {
                        // targetPoints values are shifted by 8 to convert them to position units.
                        GameCanvas.allocateSlot(63, 0, 14, targetPoints[142] << 8, targetPoints[143] << 8, 32);
                        GameCanvas.actors[46].setFrame(0, 2);
                        setFrame(0, 229);
                        effectCode = 133;
                    }
                } else if (effectCode == 133) {
                    if (sprites[0].finished && GameCanvas.currentLevel != 102) {
                        setFrame(0, 230);
                        effectCode = 119;
                        sequenceKind = 0;
                        GameCanvas.actors[46].setFrame(0, 1);
                    }
                    int frame = sprites[0].frameIndex;
                    // The trigger fires only on subframe 0, so each listed frame fires actor 46
                    // once rather than on every tick it is shown.
                    if (sprites[0].subFrameIndex == 0 && (frame == 4 || frame == 6 || frame == 10 || frame == 12)) {
                        GameCanvas.actors[46].sprites[1].resetAnimation(3);
                    }
                } else if (effectCode == 170) {
                    // The frame that sets actor 31 depends on the level: frame 15 on level 55 and
                    // frame 5 elsewhere.
                    if (GameCanvas.currentLevel == 55 && sprites[0].frameIndex == 15
                            || GameCanvas.currentLevel != 55 && sprites[0].frameIndex == 5) {
                        GameCanvas.actors[31].setFrame(0, 1);
                    }
                    if (sprites[0].finished) {
                        adjustStat(5, -2000);
                        sprites[0].drawDepth = 6;
                        effectCode = 126;
                        applyVelocity();
                        GameCanvas.tryAction(49, 0);
                        setFrame(0, 3);
                        stateId = 26;
                        GameCanvas.refreshScene();
                    }
                } else if (effectCode == 126) {
                    if (sprites[0].finished) {
                        if (GameCanvas.currentLevel == 55) {
                            GameCanvas.actors[31].sprites[0].drawDepth = 3;
                        }
                        GameCanvas.tryAction(49, 0);
                        applyVelocity();
                        setFrame(1, -1);
                        setFrame(0, 2);
                        stateId = 26;
                    }
                } else if (effectCode == 117) {
                    if (sprites[0].finished) {
                        applyVelocity();
                        setFrame(0, 215);
                        effectCode = 118;
                    }
                } else if (effectCode == 118) {
                    if (sprites[0].finished) {
                        if (GameCanvas.randomRange(0, 100) < 50) {
                            if (GameCanvas.randomRange(0, 100) < 10) {
                                setFrame(0, 216);
                                effectCode = 120;
                            } else {
                                setFrame(0, 132);
                                effectCode = 119;
                            }
                        } else {
                            setFrame(0, 215);
                            effectCode = 118;
                        }
                    }
                } else if (effectCode == 120) {
                    if (sprites[0].finished) {
                        adjustStat(5, -2000);
                        setFrame(1, 5);
                        sprites[0].drawDepth = 6;
                        setFrame(0, 217);
                        effectCode = 121;
                        sequenceKind = 0;
                    }
                } else if (effectCode == 121) {
                    if (sprites[0].finished) {
                        setFrame(1, -1);
                        applyVelocity();
                        setFrame(0, 9);
                        stateId = 26;
                        sequenceKind = 0;
                    }
                } else if (effectCode == 119) {
                    if (sprites[0].finished) {
                        applyVelocity();
                        sprites[0].drawDepth = 6;
                        setFrame(0, 9);
                        stateId = 26;
                        sequenceKind = 0;
                    }
                } else if (effectCode == 70 || effectCode == 73) {
                    if (isPartDone(0)) {
                        if (effectCode == 73) {
                            setFrame(0, 137);
                            effectCode = 75;
                        } else {
                            effectCode = 69;
                        }
                        stateTimer = GameCanvas.randomRange(24, 48);
                    }
                } else if (effectCode == 69 || effectCode == 75) {
                    stateTimer--;
                    if (stateTimer <= 0) {
                        if (effectCode == 75) {
                            setFrame(0, 134);
                            effectCode = 74;
                            sequenceKind = 0;
                        } else {
                            // On levels 88..91, finishing effect 69 sends actor 3 into state 2 and
                            // sets a 50-tick camera delay.
                            if (GameCanvas.currentLevel >= 88 && GameCanvas.currentLevel <= 91) {
                                Actor block = GameCanvas.actors[3];
                                block.stateId = 2;
                                block.setFrame(0, 0);
                                GameCanvas.cameraDelay = 50;
                                GameCanvas.cameraOffset = 192;
                            }
                            sprites[0].looping = true;
                            setFrame(0, 163);
                            effectCode = 71;
                        }
                    }
                } else if (effectCode == 68 || effectCode == 71 || effectCode == 74) {
                    stateTimer--;
                    if (stateTimer <= 0) {
                        // Effects 71 and 74 wait for both the timer and the animation; effect 68
                        // needs only the timer.
                        if ((effectCode == 71 || effectCode == 74) && !isPartDone(0)) {
                            break;
                        }
                        sprites[0].drawDepth = 6;
                        if (effectCode == 71) {
                            if (GameCanvas.currentLevel == 90) {
                                remainingTurns = 0;
                            }
                            GameCanvas.tryAction(56, 0);
                        }
                        stateId = 26;
                    }
                }
                // Any branch that returned to state 26 ends the routine here once remainingTurns
                // is used up, rather than picking another effect.
                if (remainingTurns <= 0 && stateId == 26) {
                    GameCanvas.tryAction(54, 0);
                    setFrame(1, -1);
                    currentRoute = -1;
                    effectCode = -1;
                    finished = true;
                }
                break;
            }
            case 28: {
                // Frames are laid out in groups of four per direction (base + direction). Case 15
                // sets the base to 89, giving frame 89 here for direction 0.
                setFrame(0, poseAnimation + direction);
                velX = 0;
                velY = 0;
                pendingDirection = -1;
                stateId = 29;
            }
            // fall through
            case 29: {
                if (GameCanvas.gameState == 2 && checkAdjacentHand()) {
                    velX = 0;
                    velY = 0;
                    break;
                }
                // Turns count down only while the actor is not player-controllable.
                if (!controllable) {
                    remainingTurns--;
                }
                if (remainingTurns <= 0 && isPartDone(0)) {
                    if (putDownInBox) {
                        if (GameCanvas.currentLevel == 26) {
                            GameCanvas.tryAction(20, 0);
                        } else {
                            GameCanvas.tryAction(19, 0);
                            controllable = true;
                        }
                        putDownInBox = false;
                    }
                    finished = true;
                }
                break;
            }
            case 32: {
                int tileX = GameCanvas.actors[19].posX >> 12;
                int tileY = GameCanvas.actors[19].posY >> 12;
                moveToTile(tileX, tileY, false);
                objectTileX = tileX;
                objectTileY = tileY;
                stateId = 3;
                break;
            }
            case 38: {
                if (sequenceKind != 0) {
                    // resumeState stores the state to return to; case 98 restores it once the
                    // closing frame of the interrupted sequence has played.
                    resumeState = 38;
                    stateId = 97;
                    break;
                }
                moveToTile(targetPoints[(targetPoint - 100 << 1) + 0] >> 4, targetPoints[(targetPoint - 100 << 1) + 1] >> 4, false);
                // About half the time the actor walks via state 3 with animation 4. Route 14 and
                // level 70 always take state 5 with animation 17.
                if (GameCanvas.randomRange(0, 2) != 0 && currentRoute != 14 && GameCanvas.currentLevel != 70) {
                    stateId = 3;
                    break;
                }
                stateId = 5;
                break;
            }
            case 39:
            case 40: {
                Actor target;
                if (stateId == 39) {
                    target = GameCanvas.actors[6];
                } else {
                    target = GameCanvas.actors[7];
                }
                int tileX = target.posX >> 12;
                int tileY = target.posY >> 12;
                shuffleBytes(dirOrder, 4);
                short dx = 0;
                short dy = 0;
                int n = 0;
                // Unblocked neighbours of the target are tried in shuffled order. arrivalDirection
                // becomes the direction that faces the target: standing at offset 0 (y - 1) faces
                // direction 1 (+y), and standing at offset 3 (x + 1) faces direction 2 (-x).
                while (n < 4) {
                    dx = DIR_OFFSETS[(dirOrder[n] << 1) + 0];
                    dy = DIR_OFFSETS[(dirOrder[n] << 1) + 1];
                    if (GameCanvas.isTileBlocked(tileX + dx, tileY + dy, 2)) {
                        n++;
                        continue;
                    }
                    if (dirOrder[n] == 0) {
                        arrivalDirection = 1;
                    } else if (dirOrder[n] == 3) {
                        arrivalDirection = 2;
                    } else if (dirOrder[n] == 1) {
                        arrivalDirection = 0;
                    } else {
                        arrivalDirection = 3;
                    }
                    break;
                }
                // If all four sides are blocked, dx/dy still hold the last offset tried and
                // arrivalDirection keeps its previous value.
                moveToTile(tileX + dx, tileY + dy, false);
                stateId = 3;
                break;
            }
            case 41: {
                turnTowards(48, 512);
                if (moveDone) {
                    finished = true;
                }
                break;
            }
            case 42: {
                moveToTile(GameCanvas.actors[3].posX >> 12, GameCanvas.actors[3].posY >> 12, true);
                stateId = 41;
                break;
            }
            case 43: {
                int tileX = GameCanvas.actors[9].posX >> 12;
                int tileY = GameCanvas.actors[9].posY >> 12;
                if (effectCode == 167) {
                    moveToTile(tileX, tileY, true);
                } else {
                    moveToTile(tileX, tileY, false);
                }
                stateId = 3;
                break;
            }
            case 44: {
                // pickedCol/pickedRow are the only values this loop tests, so each pickSpawnTile call
                // has to change them or the loop repeats the same blocked tile.
                do {
                    pickSpawnTile(203 + GameCanvas.randomRange(0, 3), 1);
                } while (GameCanvas.isTileBlocked(pickedCol, pickedRow, 1));
                moveToTile(pickedCol, pickedRow, false);
                stateId = 3;
                break;
            }
            case 45: {
                int tileX = GameCanvas.actors[8].posX >> 12;
                int tileY = GameCanvas.actors[8].posY >> 12;
                if (moveToTile(tileX, tileY, false)) {
                    objectTileX = tileX;
                    objectTileY = tileY;
                    stateId = 3;
                    break;
                }
                effectCode = -1;
                currentRoute = -1;
                break;
            }
            case 46: {
                setFrame(0, 70);
                stateId = 47;
            }
            // fall through
            case 47: {
                if (isPartDone(0)) {
                    if (sprites[0].animIndex == 70) {
                        setFrame(0, 60);
                    } else {
                        finished = true;
                    }
                }
                break;
            }
            case 48: {
                setFrame(0, poseAnimation + direction);
                stateId = 49;
            }
            // fall through
            case 49: {
                if (isPartDone(0)) {
                    finished = true;
                    break;
                }
                if (sprites[0].animIndex == 232) {
                    if (sprites[0].frameIndex >= 28 && sprites[0].frameIndex <= 36) {
                        if (sprites[0].frameIndex == 28 && sprites[0].subFrameIndex == 0) {
                            GameCanvas.allocateSlot(63, 0, 14, targetPoints[144] << 8, targetPoints[145] << 8, 32);
                        }
                        GameCanvas.actors[45].setFrame(1, 4);
                    } else if (sprites[0].frameIndex > 36) {
                        GameCanvas.actors[45].setFrame(1, -1);
                    }
                }
                break;
            }
            case 50: {
                setFrame(0, 106);
                sprites[0].looping = false;
                flags &= ~FLAG_HIDDEN;
                GameCanvas.placeSprite(sprites[0]);
                stateId = 51;
            }
            // fall through
            case 51: {
                if (isPartDone(0)) {
                    applyVelocity();
                    setFrame(0, 9);
                    GameCanvas.actors[4].stateId = 22;
                    stateId = -1;
                }
                break;
            }
            case 52: {
                int tileX = GameCanvas.actors[3].posX >> 12;
                int tileY = GameCanvas.actors[3].posY >> 12;
                shuffleBytes(dirOrder, 4);
                int n;
                for (n = 0; n < 4; n++) {
                    int offX = 0;
                    int offY = 0;
                    // Each approach side pairs a push frame with an offset from the block. For
                    // example, 168 stands one tile at +x, and 84 stands two tiles at -y. Case 53
                    // checks these same offsets and derives the facing from the frame.
                    if (dirOrder[n] == 2) {
                        animationId = 168;
                        offX = 1;
                    } else if (dirOrder[n] == 0) {
                        animationId = 115;
                        offY = 2;
                    } else if (dirOrder[n] == 3) {
                        animationId = 169;
                        offX = -1;
                    } else {
                        animationId = 84;
                        offY = -2;
                    }
                    if (moveToTile(tileX + offX, tileY + offY, false)) {
                        break;
                    }
                }
                // With no reachable side, the routine is dropped by clearing both the route and
                // the effect.
                if (n == 4) {
                    effectCode = -1;
                    currentRoute = -1;
                    break;
                }
                effectCode = 113;
                stateId = 53;
            }
            // fall through
            case 53: {
                if (remainingTurns <= 0 && isPartDone(0)) {
                    finished = true;
                    break;
                }
                int frame = sprites[0].animIndex;
                Actor block = GameCanvas.actors[3];
                if (effectCode == 113) {
                    if (moveDone) {
                        if (GameCanvas.currentLevel == 91) {
                            setFrame(0, 8 + direction);
                            effectCode = 112;
                            pendingEffectParts++;
                            break;
                        }
                        if ((block.flags & FLAG_HIDDEN) != 0) {
                            finished = true;
                            break;
                        }
                        boolean misplaced = false;
                        int blockX = block.posX >> 12;
                        int blockY = block.posY >> 12;
                        int ownX = posX >> 12;
                        int ownY = posY >> 12;
                        switch (animationId) {
                        case 84:
                            if (blockY != ownY + 2 || blockX != ownX) {
                                misplaced = true;
                            }
                            direction = 1;
                            break;
                        case 115:
                            if (blockY != ownY - 2 || blockX != ownX) {
                                misplaced = true;
                            }
                            direction = 0;
                            break;
                        case 168:
                            if (blockX != ownX - 1 || blockY != ownY) {
                                misplaced = true;
                            }
                            direction = 2;
                            break;
                        default:
                            if (blockX != ownX + 1 || blockY != ownY) {
                                misplaced = true;
                            }
                            direction = 3;
                            break;
                        }
                        // A push starts only while nobody carries the block and it is not in state
                        // 3. If the block has moved off the expected offset, the side is chosen
                        // again through state 52.
                        if (block.elevation == 0 && block.stateId != 3) {
                            if (misplaced) {
                                stateId = 52;
                                break;
                            }
                            // The block is snapped to its tile centre: clear the sub-tile bits,
                            // then add half a tile. For example, 9000 becomes 8192 + 2048 = 10240.
                            block.posX = (block.posX >> 12 << 12) + 2048;
                            block.posY = (block.posY >> 12 << 12) + 2048;
                            setFrame(0, animationId);
                            effectCode = 114;
                            break;
                        }
                        if (block.stateId == 3) {
                            stateId = 52;
                            break;
                        }
                        if (block.elevation > 0) {
                            setFrame(0, 8 + direction);
                            effectCode = 112;
                        }
                        break;
                    }
                    turnTowards(17, 1024);
                    break;
                }
                if (effectCode == 112) {
                    if (block.stateId == 3) {
                        stateId = 52;
                    }
                    break;
                }
                // If someone picks up the block mid-push, the push is abandoned and pendingEffectParts
                // rises by 3.
                if (block.elevation > 0) {
                    pendingEffectParts += 3;
                    stateId = 52;
                    break;
                }
                if (effectCode == 114) {
                    // The sideways push frames 168 and 169 move the block on frame 6, subframe 0.
                    // The other frames move it only after the animation finishes.
                    if (frame != 169 && frame != 168) {
                        if (isPartDone(0)) {
                            if (block.stateId != 3 && block.elevation == 0) {
                                pendingEffectParts++;
                                block.stateId = 2;
                                block.direction = direction;
                            }
                            applyVelocity();
                            setFrame(0, 0 + direction);
                            effectCode = 115;
                        }
                        break;
                    }
                    if (sprites[0].frameIndex == 6 && sprites[0].subFrameIndex == 0) {
                        if (block.stateId != 3 && block.elevation == 0) {
                            pendingEffectParts++;
                            block.stateId = 2;
                            block.direction = direction;
                        }
                        break;
                    }
                    if (isPartDone(0)) {
                        pendingEffectParts++;
                        applyVelocity();
                        setFrame(0, 0 + direction);
                        effectCode = 115;
                    }
                    break;
                }
                if (effectCode == 115 && block.stateId == 1) {
                    stateId = 52;
                }
                break;
            }
            case 58: {
                handleTurn();
                break;
            }
            case 59: {
                Actor mate = GameCanvas.actors[18];
                // difficulty is set to 1 by the gate sequence in case 81. That path places
                // actor 18 on this actor with sprite set 55; otherwise actor 18 uses set 26 and
                // state 8.
                if (difficulty == 1) {
                    mate.sprites[0].spriteSheet = GameCanvas.spriteData[55];
                    mate.posX = posX;
                    mate.posY = posY;
                    mate.stateId = 2;
                } else {
                    mate.sprites[0].spriteSheet = GameCanvas.spriteData[26];
                    mate.stateId = 8;
                }
                GameCanvas.stopSound();
                GameCanvas.playSound(10, 0);
                GameCanvas.frozen = true;
                stateId = 60;
            }
            // fall through
            case 60: {
                Actor mate = GameCanvas.actors[18];
                moveToActor(mate, false);
                if (mate.stateId == 5) {
                    if (pathIndex == 2) {
                        stateId = 61;
                    } else if (pathIndex > 2 && pathIndex <= 4) {
                        turnTowards(48, 512);
                    } else if (moveDone) {
                        mate.stateId = 2;
                    }
                } else if (mate.stateId == 1) {
                    // On level 15 the actor keeps sliding in its facing direction while terrain is
                    // 0. A pendingDirection of -1 keeps the current direction.
                    if (GameCanvas.currentLevel == 15) {
                        if (pendingDirection != -1) {
                            direction = pendingDirection;
                        }
                        int offset = direction << 1;
                        int x = posX;
                        int y = posY;
                        // One tile step in position units: ±1 * 16 << 8 = ±4096.
                        int stepX = DIR_OFFSETS[offset + 0] * 16 << 8;
                        int stepY = DIR_OFFSETS[offset + 1] * 16 << 8;
                        // Slide forward until leaving open ground, then stop on the last open tile.
                        do {
                            x += stepX;
                            y += stepY;
                        } while (GameCanvas.getTerrainAt(x, y) == 0);
                        // Subtraction binds before the shift, so this is the tile of the last open
                        // position, one step back from the first non-open one.
                        moveToTile(x - stepX >> 12, y - stepY >> 12, false);
                        effectCode = 49;
                        stateId = 58;
                    } else {
                        controllable = true;
                        finished = true;
                    }
                    GameCanvas.stopSound();
                    break;
                }
                int frame;
                // These ranges are the four-direction sets of animations 4, 17, 48 and 204. While
                // in any of them on terrain 2, the actor moves with animation 204 at speed 512
                // instead.
                if (((frame = sprites[0].animIndex) >= 4 && frame <= 7 || frame >= 17 && frame <= 20
                        || frame >= 48 && frame <= 51 || frame >= 204 && frame <= 207)
                        && GameCanvas.getTerrainAt(posX, posY) == 2) {
                    turnTowards(204, 512);
                    break;
                }
                turnTowards(17, 1024);
                break;
            }
            case 61: {
                if (pendingDirection >= 0) {
                    direction = pendingDirection;
                    pendingDirection = -1;
                }
                stateTimer = GameCanvas.randomRange(12, 24);
                setFrame(0, 91 + direction);
                velX = 0;
                velY = 0;
                pendingDirection = -1;
                stateId = 62;
            }
            // fall through
            case 62: {
                stateTimer--;
                if (stateTimer <= 0) {
                    Actor mate = GameCanvas.actors[18];
                    if (sprites[0].animIndex == 91 + direction) {
                        moveToActor(mate, false);
                        setFrame(0, 21 + direction);
                    }
                    if (sprites[0].animIndex == 21 + direction) {
                        if (moveDone) {
                            if (mate.stateId == 5) {
                                // The 20% roll is skipped on level 14, where the branch never
                                // succeeds, and on levels 107 and 99, where it always succeeds.
                                if (GameCanvas.currentLevel != 14 && (GameCanvas.currentLevel == 107 || GameCanvas.currentLevel == 99
                                        || GameCanvas.randomRange(0, 100) < 20)) {
                                    GameCanvas.tryAction(47, 0);
                                    GameCanvas.refreshScene();
                                    adjustStat(5, 500);
                                    adjustStat(7, -500);
                                    adjustStat(6, -500);
                                    mate.setFrame(0, -1);
                                    mate.stateId = 0;
                                    controllable = true;
                                    pendingEffectParts += 5;
                                    effectCode = -1;
                                    GameCanvas.stopSound();
                                } else {
                                    stateId = 60;
                                }
                            } else {
                                stateId = 60;
                            }
                        } else {
                            turnTowards(21, 1024);
                        }
                    }
                }
                break;
            }
            case 65: {
                if (sequenceKind != 0) {
                    resumeState = 65;
                    stateId = 97;
                    break;
                }
                resetParts();
                sprites[0].drawDepth = 6;
                moveToActor(GameCanvas.actors[4], false);
                stateId = 66;
            }
            // fall through
            case 66: {
                if (moveDone) {
                    velX = 0;
                    velY = 0;
                    pendingDirection = -1;
                    if (checkAdjacentHand()) {
                        velX = 0;
                        velY = 0;
                        break;
                    }
                    int frame;
                    // Frames 8..15 are the stand poses set below (8 + direction, or 12 + direction
                    // on terrain 2). Once one is showing, the actor only counts down the 48-tick
                    // hold before releasing control.
                    if ((frame = sprites[0].animIndex) >= 8 && frame <= 11 || frame >= 12 && frame <= 15) {
                        stateTimer--;
                        if (stateTimer <= 0) {
                            controllable = true;
                            effectCode = -1;
                        }
                        break;
                    }
                    int terrain = GameCanvas.getTerrainAt(posX, posY);
                    GameCanvas.tryAction(27, 0);
                    stateTimer = 48;
                    if (terrain == 2) {
                        setFrame(0, 12 + direction);
                        break;
                    }
                    setFrame(0, 8 + direction);
                    break;
                }
                turnTowards(17, 1024);
                break;
            }
            case 67: {
                applyVelocity();
                setFrame(0, 0);
                stateId = 68;
            }
            // fall through
            case 68: {
                if (tickCountdown()) {
                    break;
                }
                int frame = sprites[0].animIndex;
                int ballX = GameCanvas.trailXs[11] >> 12;
                int ballY = GameCanvas.trailYs[11] >> 12;
                if (frame == 0) {
                    int n = 0;
                    int diffX = (posX >> 12) - ballX;
                    int diffY = (posY >> 12) - ballY;
                    // Try the approach sides ordered by the dominant axis towards the ball.
                    if ((diffX < 0 ? -diffX : diffX) > (diffY < 0 ? -diffY : diffY)) {
                        if (diffX < 0) {
                            dirOrder[0] = 3;
                            dirOrder[3] = 2;
                        } else {
                            dirOrder[0] = 2;
                            dirOrder[3] = 3;
                        }
                        if (diffY < 0) {
                            dirOrder[1] = 1;
                            dirOrder[2] = 0;
                        } else {
                            dirOrder[1] = 0;
                            dirOrder[2] = 1;
                        }
                    } else {
                        if (diffY < 0) {
                            dirOrder[0] = 1;
                            dirOrder[3] = 0;
                        } else {
                            dirOrder[0] = 0;
                            dirOrder[3] = 1;
                        }
                        if (diffX < 0) {
                            dirOrder[1] = 3;
                            dirOrder[2] = 2;
                        } else {
                            dirOrder[1] = 2;
                            dirOrder[2] = 3;
                        }
                    }
                    for (; n < 4; n++) {
                        int offX = 0;
                        int offY = 0;
                        animationId = 17;
                        if (dirOrder[n] == 0) {
                            offY = 1;
                        } else if (dirOrder[n] == 1) {
                            offY = -1;
                        } else if (dirOrder[n] == 2) {
                            offX = 1;
                        } else {
                            offX = -1;
                        }
                        int roll = GameCanvas.randomRange(0, 10);
                        boolean moved;
                        // With a camera target present, a roll below 7 (otherwise below 1) makes
                        // the actor stand two tiles out on the chosen side instead of one.
                        if (GameCanvas.ballHolder != null && roll < 7
                                || GameCanvas.ballHolder == null && roll < 1) {
                            if (dirOrder[n] != 0 && dirOrder[n] != 1) {
                                offX *= 2;
                            } else {
                                offY *= 2;
                            }
                            moved = moveToTile(ballX + offX, ballY + offY, false);
                            arrivalDirection = dirOrder[n];
                        } else if (GameCanvas.holdMode) {
                            moved = moveToTile(ballX, ballY + 1, false);
                            arrivalDirection = 0;
                        } else {
                            moved = moveToTile(ballX + offX, ballY + offY, false);
                            arrivalDirection = dirOrder[n];
                        }
                        if (moved) {
                            break;
                        }
                    }
                    if (n == 4) {
                        break;
                    }
                } else if ((ballX - goalCol < 0 ? -(ballX - goalCol) : ballX - goalCol) > 2
                        || (ballY - goalRow < 0 ? -(ballY - goalRow) : ballY - goalRow) > 2) {
                    stateId = 67;
                    break;
                }
                // Frames 91..94 are the aim pose (91 + direction), held for stateTimer ticks. A
                // ball one tile ahead leads to frames 115/84/168/169; a ball two tiles ahead leads
                // to frames 164..167.
                if (frame >= 91 && frame <= 94) {
                    if (!moveDone) {
                        break;
                    }
                    stateTimer--;
                    // In hold mode, a ball directly ahead in direction 0 switches to frame 40 for
                    // 32 ticks instead of kicking.
                    if (GameCanvas.holdMode && direction == 0 && ballX == goalCol && ballY == goalRow - 1) {
                        stateTimer = 32;
                        velX = 0;
                        velY = 0;
                        pendingDirection = -1;
                        setFrame(0, 40);
                        break;
                    }
                    if (!GameCanvas.holdMode && direction == 0 && ballX == goalCol && ballY == goalRow - 1
                            || direction == 1 && ballX == goalCol && ballY == goalRow + 1
                            || direction == 2 && ballX == goalCol - 1 && ballY == goalRow
                            || direction == 3 && ballX == goalCol + 1 && ballY == goalRow) {
                        if (stateTimer <= 0) {
                            // A ball not on terrain 0 cannot be played, so the routine restarts.
                            if (GameCanvas.getTerrainAt(GameCanvas.trailXs[11], GameCanvas.trailYs[11]) != 0) {
                                stateId = 67;
                            } else {
                                velX = 0;
                                velY = 0;
                                pendingDirection = -1;
                                switch (direction) {
                                case 0:
                                    setFrame(0, 115);
                                    break;
                                case 1:
                                    setFrame(0, 84);
                                    break;
                                case 2:
                                    setFrame(0, 168);
                                    break;
                                case 3:
                                    setFrame(0, 169);
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    if (direction == 0 && ballX == goalCol && ballY == goalRow - 2
                            || direction == 1 && ballX == goalCol && ballY == goalRow + 2
                            || direction == 2 && ballX == goalCol - 2 && ballY == goalRow
                            || direction == 3 && ballX == goalCol + 2 && ballY == goalRow) {
                        if (stateTimer <= 0) {
                            if (GameCanvas.getTerrainAt(GameCanvas.trailXs[11], GameCanvas.trailYs[11]) != 0) {
                                stateId = 67;
                            } else {
                                velX = 0;
                                velY = 0;
                                pendingDirection = -1;
                                switch (direction) {
                                case 0:
                                    setFrame(0, 164);
                                    break;
                                case 1:
                                    setFrame(0, 165);
                                    break;
                                case 2:
                                    setFrame(0, 166);
                                    break;
                                case 3:
                                    setFrame(0, 167);
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    stateId = 67;
                    break;
                }
                if (frame == 40) {
                    // While the hold lasts, each tick has a small chance (a roll of 0 out of
                    // 0..50) to end hold mode and go to state 69.
                    if (GameCanvas.holdMode && (--stateTimer >= 0 || !isPartDone(0))) {
                        if (GameCanvas.randomRange(0, 50) == 0) {
                            GameCanvas.holdMode = false;
                            GameCanvas.holdAngle = 0;
                            stateId = 69;
                        }
                    } else {
                        stateId = 67;
                    }
                } else if (frame != 115 && frame != 84 && frame != 168 && frame != 169) {
                    if (frame == 164 || frame == 165 || frame == 166 || frame == 167) {
                        int distX = ballX - goalCol < 0 ? -(ballX - goalCol) : ballX - goalCol;
                        int distY = ballY - goalRow < 0 ? -(ballY - goalRow) : ballY - goalRow;
                        if (distX <= 2 && distY <= 2) {
                            if (isPartDone(0)) {
                                velX = 0;
                                velY = 0;
                                pendingDirection = -1;
                                if (direction == 0 && (ballX != goalCol || ballY != goalRow - 2)
                                        || direction == 1 && (ballX != goalCol || ballY != goalRow + 2)
                                        || direction == 2 && (ballX != goalCol - 2 || ballY != goalRow)
                                        || direction == 3 && (ballX != goalCol + 2 || ballY != goalRow)) {
                                    stateId = 67;
                                } else if (GameCanvas.holdMode) {
                                    // Addition binds before the mask, so the angle wraps into
                                    // 0..31. Adding 124 equals subtracting 4 modulo 32; for
                                    // example, 2 becomes 126 & 31 = 30.
                                    GameCanvas.holdAngle = GameCanvas.holdAngle + 124 & 0x1f;
                                    stateId = 67;
                                } else if (GameCanvas.randomRange(0, 10) < 3) {
                                    GameCanvas.kickPower = 1280;
                                    GameCanvas.kickDirection = direction;
                                    stateId = 67;
                                } else {
                                    stateId = 69;
                                }
                            }
                            break;
                        }
                        stateId = 67;
                        break;
                    }
                    if (moveDone) {
                        direction = arrivalDirection;
                        velX = 0;
                        velY = 0;
                        pendingDirection = -1;
                        stateTimer = 8;
                        setFrame(0, 91 + direction);
                        break;
                    }
                } else {
                    int distX = ballX - goalCol < 0 ? -(ballX - goalCol) : ballX - goalCol;
                    int distY = ballY - goalRow < 0 ? -(ballY - goalRow) : ballY - goalRow;
                    // The adjacent kick needs the ball within one tile on both axes and the
                    // animation finished. It sets kickPower to 1280 in the facing direction.
                    if (distX <= 1 && distY <= 1) {
                        if (isPartDone(0)) {
                            GameCanvas.kickPower = 1280;
                            GameCanvas.kickDirection = direction;
                            adjustStat(5, 300);
                            stateId = 67;
                            pendingEffectParts++;
                        }
                    } else {
                        stateId = 67;
                    }
                }
                turnTowards(17, 1024);
                break;
            }
            case 69: {
                // The ball's heading along its trail, halved, picks one of four frames starting at
                // 259. Quadrants 1, 2 and 3 map to 2, 0 and 3, and anything else maps to 1.
                int quadrant = GameCanvas.directionOf(GameCanvas.trailXs[11] - GameCanvas.trailXs[0],
                        GameCanvas.trailYs[11] - GameCanvas.trailYs[0]) >> 1;
                int facingIndex;
                if (quadrant == 1) {
                    facingIndex = 2;
                } else if (quadrant == 2) {
                    facingIndex = 0;
                } else if (quadrant == 3) {
                    facingIndex = 3;
                } else {
                    facingIndex = 1;
                }
                setFrame(0, 259 + facingIndex);
                applyVelocity();
                // Actor 4's motion is divided by 16 with an arithmetic shift; for example, 1024
                // becomes 64, and -1 stays -1.
                GameCanvas.actors[4].velX >>= 4;
                GameCanvas.actors[4].velY >>= 4;
                GameCanvas.actors[4].accX >>= 4;
                GameCanvas.actors[4].accY >>= 4;
                GameCanvas.coinProgress = 0;
                // The actor snaps onto the ball only where the ball's terrain is 0; otherwise the
                // routine restarts at state 67.
                if (GameCanvas.getTerrainAt(GameCanvas.trailXs[11], GameCanvas.trailYs[11]) == 0) {
                    posX = GameCanvas.trailXs[11];
                    posY = GameCanvas.trailYs[11];
                    // The first actor to reach the ball with no camera target takes the camera and
                    // wanders for 16..48 ticks through states 72/73.
                    if (GameCanvas.ballHolder == null) {
                        GameCanvas.ballHolder = this;
                        stateTimer = GameCanvas.randomRange(16, 48);
                        stateId = 72;
                        break;
                    }
                    pendingEffectParts++;
                    if (GameCanvas.currentLevel == 41) {
                        GameCanvas.ballHolder = this;
                        stateTimer = GameCanvas.randomRange(16, 48);
                        stateId = 72;
                        adjustStat(5, 1000);
                        GameCanvas.playerSprite.animIndex = -1;
                        GameCanvas.setMenuState(7);
                        GameCanvas.resetMenuTarget();
                        break;
                    }
                    stateId = 70;
                    break;
                }
                stateId = 67;
                break;
            }
            case 70: {
                if (tickCountdown()) {
                    break;
                }
                int quadrant = GameCanvas.directionOf(GameCanvas.trailXs[11] - GameCanvas.trailXs[0],
                        GameCanvas.trailYs[11] - GameCanvas.trailYs[0]) >> 1;
                int facingIndex;
                if (quadrant == 1) {
                    facingIndex = 2;
                } else if (quadrant == 2) {
                    facingIndex = 0;
                } else if (quadrant == 3) {
                    facingIndex = 3;
                } else {
                    facingIndex = 1;
                }
                setFrame(0, 259 + facingIndex);
                int oldTileX = posX >> 12;
                int oldTileY = posY >> 12;
                if (GameCanvas.getTerrainAt(GameCanvas.trailXs[11], GameCanvas.trailYs[11]) == 0) {
                    posX = GameCanvas.trailXs[11];
                    posY = GameCanvas.trailYs[11];
                    // The actor stays in state 70 until the ball carries it into a new tile, then
                    // follows it every tick in state 71.
                    if (oldTileX == posX >> 12 && oldTileY == posY >> 12) {
                        break;
                    }
                    stateId = 71;
                    break;
                }
                stateId = 67;
                break;
            }
            case 71: {
                if (tickCountdown()) {
                    break;
                }
                int quadrant = GameCanvas.directionOf(GameCanvas.trailXs[11] - GameCanvas.trailXs[0],
                        GameCanvas.trailYs[11] - GameCanvas.trailYs[0]) >> 1;
                int facingIndex;
                if (quadrant == 1) {
                    facingIndex = 2;
                } else if (quadrant == 2) {
                    facingIndex = 0;
                } else if (quadrant == 3) {
                    facingIndex = 3;
                } else {
                    facingIndex = 1;
                }
                setFrame(0, 259 + facingIndex);
                if (GameCanvas.getTerrainAt(GameCanvas.trailXs[11], GameCanvas.trailYs[11]) == 0) {
                    posX = GameCanvas.trailXs[11];
                    posY = GameCanvas.trailYs[11];
                    break;
                }
                stateId = 67;
                break;
            }
            case 72: {
                int tileX = posX >> 12;
                int tileY = posY >> 12;
                int roll = GameCanvas.randomRange(0, 8);
                int targetX;
                int targetY;
                // A direction of 0 or more repeats the last step; -1 draws a random entry from
                // DIR_OFFSETS. A failed step sets -1 so the next tick picks at random.
                if (direction >= 0) {
                    targetX = tileX + DIR_OFFSETS[direction << 1];
                    targetY = tileY + DIR_OFFSETS[(direction << 1) + 1];
                } else {
                    targetX = tileX + DIR_OFFSETS[roll << 1];
                    targetY = tileY + DIR_OFFSETS[(roll << 1) + 1];
                }
                // Targets outside the map are rejected before moveToTile is asked.
                if (targetX >= 0 && targetX < GameCanvas.mapWidth && targetY >= 0 && targetY < GameCanvas.mapHeight
                        && moveToTile(targetX, targetY, false)) {
                    turnTowards(17, 1024);
                    stateId = 73;
                    pendingEffectParts++;
                } else {
                    direction = -1;
                    break;
                }
            }
            // fall through
            case 73: {
                // stateTimer is the wander budget. On each arrival with budget left, the actor
                // takes another step; once it runs out, the actor releases the camera and restarts
                // at state 67.
                stateTimer--;
                if (moveDone) {
                    if (stateTimer < 0) {
                        GameCanvas.ballHolder = null;
                        GameCanvas.resetCamera();
                        stateId = 67;
                        GameCanvas.tryAction(34, 0);
                        break;
                    }
                    stateId = 72;
                    break;
                }
                turnTowards(17, 1024);
                break;
            }
            case 74: {
                int partLayer = GameCanvas.actors[8].sprites[1].drawDepth;
                // Part 0's drawDepth is set one above that of actor 8's part 1.
                sprites[0].drawDepth = partLayer + 1;
                setFrame(0, 178);
                stateId = 75;
            }
            // fall through
            case 75: {
                if (isPartDone(0)) {
                    if (sprites[0].animIndex == 178) {
                        // The follow-up frame is 101 plus the chosen option, and option 1 also
                        // sets actor 8's part 1 to frame 4.
                        setFrame(0, 101 + GameCanvas.selectedOptions[1]);
                        if (GameCanvas.selectedOptions[1] == 1) {
                            GameCanvas.actors[8].setFrame(1, 4);
                        }
                        pendingEffectParts++;
                    } else if (remainingTurns <= 0 && isPartDone(0)) {
                        GameCanvas.actors[8].setFrame(1, 0);
                        finished = true;
                    }
                }
                break;
            }
            case 76: {
                if (GameCanvas.currentLevel == 2) {
                    GameCanvas.refreshScene();
                }
                spawnAt(200);
                if (GameCanvas.currentLevel == 126) {
                    // Level 126 waits 80 ticks, then walks to the targetAreas tile. Elsewhere the
                    // prompt repeats every 320 ticks until this actor meets actor 4.
                    stateTimer = 80;
                } else {
                    stateTimer = 320;
                }
                effectCode = 76;
                stateId = 77;
                break;
            }
            case 77: {
                stateTimer--;
                Actor guide = GameCanvas.actors[6];
                if (effectCode == 77) {
                    if (stateTimer <= 0) {
                        effectCode = 78;
                        moveToTile(targetPoints[18] >> 4, targetPoints[19] >> 4, false);
                    }
                    break;
                }
                if (effectCode == 78) {
                    if (moveDone) {
                        GameCanvas.tryAction(30, 0);
                        moveDone = false;
                        effectCode = 79;
                        setFrame(0, 15);
                        break;
                    }
                    turnTowards(17, 1024);
                    break;
                }
                if (effectCode == 81) {
                    if (GameCanvas.actionState == 21) {
                        if (GameCanvas.actionPressed) {
                            effectCode = 80;
                            moveToActor(guide, true);
                            turnTowards(17, 1024);
                        }
                        break;
                    }
                    if (guide.sprites[0].animIndex == 1) {
                        queuedRoute = 4;
                        controllable = true;
                    }
                    break;
                }
                if (effectCode == 80) {
                    if (moveDone) {
                        velX = 0;
                        velY = 0;
                        pendingDirection = -1;
                        setFrame(0, 8 + direction);
                        effectCode = 81;
                        break;
                    }
                    if (GameCanvas.actionState == 21 && GameCanvas.actionPressed) {
                        effectCode = 80;
                        moveToActor(guide, true);
                    }
                    turnTowards(17, 1024);
                    break;
                }
                if (effectCode == 79) {
                    if (GameCanvas.actionState == 21 && GameCanvas.actionPressed) {
                        int guideX = guide.posX >> 12;
                        int guideY = guide.posY >> 12;
                        int ownX = posX >> 12;
                        int ownY = posY >> 12;
                        // The follow starts only when the guide is within 4 tiles on both axes.
                        if (Math.abs(guideX - ownX) <= 4 && Math.abs(guideY - ownY) <= 4) {
                            effectCode = 80;
                            moveToActor(guide, true);
                            turnTowards(17, 1024);
                        }
                    }
                    break;
                }
                if (effectCode == 76) {
                    if (GameCanvas.currentLevel == 126) {
                        if (stateTimer <= 0) {
                            moveToTile(targetAreas[0] >> 4, targetAreas[1] >> 4, false);
                            effectCode = 101;
                            break;
                        }
                    } else {
                        // Below 288, at least 32 ticks have passed since the 320-tick start.
                        if (stateTimer < 288 && GameCanvas.spritesOverlap(sprites[0], GameCanvas.actors[4].sprites[0], false)) {
                            stateTimer = 32;
                            effectCode = 77;
                            velX = 0;
                            velY = 0;
                            pendingDirection = -1;
                            setFrame(0, 76);
                            break;
                        }
                        if (stateTimer <= 0) {
                            stateTimer = 320;
                            GameCanvas.showPrompt(0, 179, -1, 0, -1, 1, null, -1);
                        }
                    }
                    if (moveDone) {
                        spawnAt(200);
                    }
                    turnTowards(48, 512);
                    break;
                }
                if (effectCode == 101) {
                    if (moveDone) {
                        effectCode = 102;
                        velX = 0;
                        velY = 0;
                        pendingDirection = -1;
                        setFrame(0, 3);
                        // This is a handshake between slots 0 and 1. Actor 1 sends actor 0 (state
                        // 84, effect 99) to two tiles at +x of the targetAreas tile. On arrival,
                        // actor 0 sets actor 1 to effect 103, and actor 1 then finishes both
                        // below.
                        GameCanvas.actors[0].effectCode = 99;
                        GameCanvas.actors[0].moveToTile((targetAreas[0] >> 4) + 2, targetAreas[1] >> 4, false);
                        break;
                    }
                    turnTowards(48, 512);
                    break;
                }
                // Only effect 103 with a finished animation gets past this check.
                if (effectCode == 102 || effectCode != 103 || !sprites[0].finished) {
                    break;
                }
                GameCanvas.tryAction(52, 0);
                GameCanvas.actors[0].applyVelocity();
                GameCanvas.actors[0].sprites[0].drawDepth = 6;
                GameCanvas.actors[0].setFrame(0, 9);
                GameCanvas.actors[0].controllable = true;
                GameCanvas.actors[0].pendingEffectParts = 8;
                applyVelocity();
                setFrame(0, 9);
                controllable = true;
                pendingEffectParts = 8;
                break;
            }
            case 80: {
                effectCode = 82;
                int tileX = GameCanvas.actors[42].posX >> 12;
                int tileY = GameCanvas.actors[42].posY >> 12;
                tileY += 3;
                moveToTile(tileX, tileY, false);
                GameCanvas.actors[42].sprites[0].flags &= ~0x80;
                stateId = 81;
            }
            // fall through
            case 81: {
                Actor gate = GameCanvas.actors[42];
                if (effectCode == 82) {
                    if (moveDone) {
                        GameCanvas.resetMenuTarget();
                        // The wait is a multiple of 16 between 80 and 176 ticks.
                        stateTimer = GameCanvas.randomRange(5, 11) * 16;
                        setFrame(0, 40);
                        velX = 0;
                        velY = 0;
                        pendingDirection = -1;
                        effectCode = 83;
                    } else {
                        turnTowards(17, 1024);
                    }
                }
                if (effectCode == 83) {
                    // The post-decrement compares the old value, so a wait of N ends on the (N +
                    // 1)th tick. Until then, the gate and this actor swap frames each time the
                    // gate animation ends.
                    if (stateTimer-- == 0) {
                        gate.setFrame(0, 10);
                        gate.sprites[0].looping = false;
                        difficulty = 1;
                        stateId = 59;
                    } else if (gate.isPartDone(0)) {
                        if (gate.sprites[0].animIndex == 9) {
                            gate.setFrame(0, 8);
                            setFrame(0, 40);
                        } else {
                            gate.setFrame(0, 9);
                            setFrame(0, 30);
                        }
                    }
                }
                break;
            }
            case 82: {
                moveToTile(GameCanvas.actors[43].posX >> 12, GameCanvas.actors[43].posY >> 12, true);
                stateId = 41;
                break;
            }
            case 83: {
                effectCode = 98;
                stateId = 84;
            }
            // fall through
            case 84: {
                if (effectCode == 98) {
                    break;
                }
                if (effectCode == 99) {
                    if (moveDone) {
                        GameCanvas.actors[1].effectCode = 103;
                        GameCanvas.actors[1].setFrame(0, 263);
                        sprites[0].drawDepth = 7;
                        effectCode = 100;
                        velX = 0;
                        velY = 0;
                        pendingDirection = -1;
                        setFrame(0, 264);
                        pendingEffectParts = 8;
                        GameCanvas.actors[1].pendingEffectParts = 8;
                        break;
                    }
                    turnTowards(4, 768);
                    break;
                }
                if (effectCode == 100) {
                }
                break;
            }
            case 85: {
                stateTimer = 48;
                velX = 0;
                velY = 0;
                pendingDirection = -1;
                setFrame(0, 11);
                effectCode = 104;
                stateId = 86;
            }
            // fall through
            case 86: {
                Actor player = GameCanvas.actors[4];
                stateTimer--;
                if (effectCode == 104 && stateTimer <= 0) {
                    stateTimer = 80;
                    shuffleBytes(dirOrder, 4);
                    effectCode = 105;
                    pendingEffectParts++;
                }
                if (effectCode == 105) {
                    if (GameCanvas.actionState != 23) {
                        currentRoute = -1;
                        effectCode = -1;
                    }
                    if (GameCanvas.actionPressed) {
                        stateTimer = 80;
                    }
                    int tileX = player.posX >> 12;
                    int tileY = player.posY >> 12;
                    boolean done = false;
                    boolean escape = false;
                    int reach;
                    // On open terrain the search starts two tiles out. Otherwise it starts one
                    // tile out and escape is set.
                    if (GameCanvas.getTerrainAt(player.posX, player.posY) == 0) {
                        reach = 2;
                    } else {
                        escape = true;
                        reach = 1;
                    }
                    // Widen the search ring until a free tile with a clear line is found.
                    while (!done) {
                        done = true;
                        // Up to 6 tiles out, each side must lie inside the map and have no cell of
                        // value 1 in the rectangle between the player and the candidate. A ring
                        // with no valid side widens by one and sets escape.
                        if (reach <= 6) {
                            int n;
                            for (n = 0; n < 4; n++) {
                                int offX = DIR_OFFSETS[(dirOrder[n] << 1) + 0] * reach;
                                int offY = DIR_OFFSETS[(dirOrder[n] << 1) + 1] * reach;
                                if (GameCanvas.tileMap != null) {
                                    int minX = tileX < tileX + offX ? tileX : tileX + offX;
                                    int minY = tileY < tileY + offY ? tileY : tileY + offY;
                                    int maxX = tileX > tileX + offX ? tileX : tileX + offX;
                                    int maxY = tileY > tileY + offY ? tileY : tileY + offY;
                                    boolean clear = true;
                                    if (minX < 0 || maxX >= GameCanvas.mapWidth || minY < 0
                                            || maxY >= GameCanvas.mapHeight) {
                                        continue;
                                    }
                                    for (int cellX = minX; cellX <= maxX; cellX++) {
                                        for (int cellY = minY; cellY <= maxY; cellY++) {
                                            // collisionMap is row-major, indexed as cellY *
                                            // mapWidth + cellX.
                                            if (GameCanvas.tileMap[cellY * GameCanvas.mapWidth + cellX] == 1) {
                                                clear = false;
                                                break;
                                            }
                                        }
                                        if (!clear) {
                                            break;
                                        }
                                    }
                                    if (!clear) {
                                        continue;
                                    }
                                }
                                if (moveToTile(tileX + offX, tileY + offY, false)) {
                                    // This uses the same side-to-facing mapping as case 39, so
                                    // arrivalDirection faces the player.
                                    if (dirOrder[n] == 0) {
                                        arrivalDirection = 1;
                                        break;
                                    }
                                    if (dirOrder[n] == 3) {
                                        arrivalDirection = 2;
                                        break;
                                    }
                                    if (dirOrder[n] == 1) {
                                        arrivalDirection = 0;
                                        break;
                                    }
                                    arrivalDirection = 3;
                                    break;
                                }
                            }
                            if (n == 4) {
                                escape = true;
                                done = false;
                                reach++;
                            }
                            continue;
                        }
                        // Beyond 6 tiles, diagonal tiles are tried at growing distance until
                        // moveToTile accepts one.
                        int dist = 1;
                        boolean found = false;
                        while (!found) {
                            found = true;
                            if (!moveToTile(tileX + dist, tileY + dist, false)
                                    && !moveToTile(tileX - dist, tileY + dist, false)
                                    && !moveToTile(tileX + dist, tileY - dist, false)
                                    && !moveToTile(tileX - dist, tileY - dist, false)) {
                                found = false;
                                dist++;
                            }
                        }
                        break;
                    }
                    turnTowards(17, 1024);
                    if (moveDone) {
                        // With escape set, the actor turns to frame 30 if the player is at greater
                        // x, otherwise to frame 29, instead of starting the 208 + arrivalDirection move.
                        if (escape) {
                            if (player.posX > posX) {
                                setFrame(0, 30);
                                pendingEffectParts++;
                            } else {
                                setFrame(0, 29);
                                pendingEffectParts++;
                            }
                        } else {
                            velX = 0;
                            velY = 0;
                            pendingDirection = -1;
                            sprites[0].looping = false;
                            effectCode = 109;
                            setFrame(0, 208 + arrivalDirection);
                        }
                    }
                    if (stateTimer <= 0) {
                        velX = 0;
                        velY = 0;
                        pendingDirection = -1;
                        effectCode = 108;
                    }
                }
                if (effectCode == 108) {
                    pendingEffectParts = 0;
                    if (GameCanvas.actionPressed) {
                        stateId = 85;
                    } else {
                        setFrame(0, 11);
                    }
                }
                if (effectCode == 109 && sprites[0].finished) {
                    sprites[0].looping = true;
                    applyVelocity();
                    // The move steps one tile at a time in the facing direction. The first tile
                    // must be open. If either of the next two is not, the actor moves to the tile
                    // before it and goes to effect 110. If all three are open, it only adds to
                    // pendingEffectParts.
                    int stepX = DIR_OFFSETS[(arrivalDirection << 1) + 0] * 16 << 8;
                    int stepY = DIR_OFFSETS[(arrivalDirection << 1) + 1] * 16 << 8;
                    int x = posX + stepX;
                    int y = posY + stepY;
                    if (GameCanvas.getTerrainAt(x, y) == 0) {
                        boolean hitWall = false;
                        for (int n = 0; n < 2; n++) {
                            x += stepX;
                            y += stepY;
                            if (GameCanvas.getTerrainAt(x, y) != 0) {
                                hitWall = true;
                                break;
                            }
                        }
                        if (hitWall) {
                            moveToTile(x - stepX >> 12, y - stepY >> 12, false);
                            turnTowards(115, 1024);
                            effectCode = 110;
                            break;
                        }
                        pendingEffectParts++;
                    }
                    velX = 0;
                    velY = 0;
                    pendingDirection = -1;
                    setFrame(0, 8 + arrivalDirection);
                    shuffleBytes(dirOrder, 4);
                    effectCode = 105;
                }
                if (effectCode == 110) {
                    if (moveDone) {
                        settle();
                        effectCode = 111;
                        velX = 0;
                        velY = 0;
                        pendingDirection = -1;
                        setFrame(0, 119 + direction);
                        break;
                    }
                    turnTowards(115, 1024);
                }
                if (effectCode == 111 && sprites[0].finished) {
                    setFrame(0, 11);
                    shuffleBytes(dirOrder, 4);
                    effectCode = 105;
                }
                break;
            }
            case 87: {
                shuffleBytes(dirOrder, 4);
                int tileX = GameCanvas.actors[47].posX >> 12;
                int tileY = GameCanvas.actors[47].posY >> 12;
                int n = 0;
                while (n < 4) {
                    // Side 1 is never used here, so arrivalDirection is 1, 2 or 3 and frame 223 +
                    // (arrivalDirection - 1) stays within 223..225.
                    if (dirOrder[n] == 1 || !moveToTile(tileX + DIR_OFFSETS[(dirOrder[n] << 1) + 0],
                            tileY + DIR_OFFSETS[(dirOrder[n] << 1) + 1], false)) {
                        n++;
                        continue;
                    }
                    if (dirOrder[n] == 0) {
                        arrivalDirection = 1;
                    } else if (dirOrder[n] == 3) {
                        arrivalDirection = 3;
                    } else {
                        arrivalDirection = 2;
                    }
                    break;
                }
                if (n == 4) {
                    currentRoute = -1;
                    effectCode = -1;
                    break;
                }
                objectTileX = tileX;
                objectTileY = tileY;
                effectCode = 135;
                stateId = 88;
            }
            // fall through
            case 88: {
                if (remainingTurns <= 0 && isPartDone(0)) {
                    pendingEffectParts += 2;
                    adjustStat(5, 2000);
                    GameCanvas.actors[47].setFrame(0, 0);
                    finished = true;
                    break;
                }
                if (effectCode == 135) {
                    if (moveDone) {
                        int tileX = GameCanvas.actors[47].posX >> 12;
                        int tileY = GameCanvas.actors[47].posY >> 12;
                        // The sequence continues only if actor 47 is still on the tile recorded at
                        // the start; otherwise the routine ends.
                        if (tileX == objectTileX && tileY == objectTileY) {
                            GameCanvas.actors[47].setFrame(0, 1);
                            setFrame(0, 223 + (arrivalDirection - 1));
                            effectCode = 136;
                            pendingEffectParts++;
                            break;
                        }
                        currentRoute = -1;
                        effectCode = -1;
                        finished = true;
                        break;
                    }
                    turnTowards(17, 1024);
                    break;
                }
                if (effectCode == 136 && sprites[0].finished) {
                    pendingEffectParts++;
                    GameCanvas.actors[47].setFrame(0, 0);
                    stateId = 87;
                }
                break;
            }
            case 91: {
                while (true) {
                    int roll;
                    // Rolls 0..81 go to a free tile from pickSpawnTile(210, 3). Rolls 82..87 are
                    // kept only under the low-health conditions and otherwise rolled again. Rolls
                    // 88..93 give effect 152, and the rest give 150.
                    if ((roll = GameCanvas.randomRange(0, 100)) < 82) {
                        do {
                            pickSpawnTile(210, 3);
                        } while (GameCanvas.isTileBlocked(pickedCol, pickedRow, 2));
                        moveToTile(pickedCol, pickedRow, false);
                        effectCode = 156;
                        break;
                    }
                    if (roll < 88) {
                        if (stats[5] >= 4000 || GameCanvas.currentLevel < 51 || cooldowns[0] != 0
                                || GameCanvas.randomRange(0, 10000) >= 8000 - stats[5]) {
                            continue;
                        }
                        cooldowns[0] = 96;
                        effectCode = 157;
                        targetPoint = 167;
                    } else if (roll < 94) {
                        effectCode = 152;
                        targetPoint = 116;
                    } else {
                        effectCode = 150;
                        targetPoint = 166;
                    }
                    // Target 167 reads targetPoints pair 134/135, target 116 reads 32/33, and target
                    // 166 reads 132/133.
                    moveToTile(targetPoints[(targetPoint - 100 << 1) + 0] >> 4, targetPoints[(targetPoint - 100 << 1) + 1] >> 4, false);
                    break;
                }
                if (GameCanvas.randomRange(0, 2) != 0 && GameCanvas.bonusType != 2) {
                    animationId = 17;
                    moveSpeed = 1024;
                } else {
                    animationId = 4;
                    moveSpeed = 768;
                }
                stateId = 92;
            }
            // fall through
            case 92: {
                // The routine ends only when part 0 is done and its drawDepth is back at 6.
                if (remainingTurns <= 0 && isPartDone(0) && sprites[0].drawDepth == 6) {
                    effectCode = 149;
                    finished = true;
                    break;
                }
                if (effectCode != 150 && effectCode != 152 && effectCode != 156 && effectCode != 157 && effectCode != 168) {
                    if (effectCode == 154) {
                        if (sprites[0].finished) {
                            applyVelocity();
                            sprites[0].drawDepth = 6;
                            setFrame(0, 9);
                            stateId = 91;
                            sequenceKind = 0;
                        }
                        break;
                    }
                    // The short-circuit means stateTimer is decremented only for effect 155, and
                    // the equality check needs it to start at 1 or more.
                    if (effectCode == 155 && --stateTimer == 0) {
                        if (GameCanvas.bellTimer != 0 && GameCanvas.bonusType != 2) {
                            stateId = 67;
                        } else {
                            stateId = 91;
                        }
                    }
                    break;
                }
                if (moveDone) {
                    if (effectCode == 156) {
                        // With bonusType 2, a roll below 90 keeps the actor working. A further
                        // 1-in-5 roll waits on frame 66 if the path is not clear; otherwise the
                        // actor walks to the targetPoints 156/157 tile.
                        if (GameCanvas.bonusType == 2 && GameCanvas.randomRange(0, 100) < 90) {
                            if (GameCanvas.randomRange(0, 5) == 0 && !isPathClear(2)) {
                                stateTimer = GameCanvas.randomRange(48, 80);
                                setFrame(0, 66);
                                effectCode = 155;
                                pendingEffectParts = 0;
                                break;
                            }
                            effectCode = 168;
                            moveToTile(targetPoints[156] >> 4, targetPoints[157] >> 4, false);
                            break;
                        }
                        currentRoute = 1;
                        effectCode = -1;
                        break;
                    }
                    if (effectCode == 168) {
                        stateTimer = GameCanvas.randomRange(48, 80);
                        setFrame(0, 66);
                        setFrame(2, 4);
                        effectCode = 155;
                        pendingEffectParts = 0;
                        break;
                    }
                    if (effectCode == 150) {
                        stateTimer = GameCanvas.randomRange(32, 64);
                        setFrame(0, 144);
                        effectCode = 155;
                        break;
                    }
                    if (effectCode == 152) {
                        sprites[0].drawDepth = 13;
                        if (GameCanvas.bonusType == 2) {
                            setFrame(0, 243);
                        } else {
                            setFrame(0, 242 + GameCanvas.randomRange(0, 2));
                        }
                        effectCode = 154;
                        sequenceKind = 9;
                        break;
                    }
                    if (effectCode == 157) {
                        stateTimer = GameCanvas.randomRange(32, 48);
                        setFrame(0, 181);
                        effectCode = 155;
                    }
                    break;
                }
                turnTowards(animationId, moveSpeed);
                break;
            }
            case 93: {
                resetParts();
                setFrame(0, 0 + direction);
                // A drawDepth of 9 forces direction 3 and later leaves through the 132/119 chain in
                // state 27.
                if (sprites[0].drawDepth == 9) {
                    direction = 3;
                } else {
                    sprites[0].drawDepth = 6;
                }
                stateTimer = 32;
                stateId = 94;
                velX = 0;
                velY = 0;
                pendingDirection = -1;
            }
            // fall through
            case 94: {
                stateTimer--;
                // For the 32-tick hold, the frame switches to 74 + direction halfway, at 16, and
                // control returns with a 14-tick pause once the count passes 0.
                if (stateTimer == 16) {
                    setFrame(0, 74 + direction);
                    break;
                }
                if (stateTimer < 0) {
                    controllable = true;
                    if (sprites[0].drawDepth == 9) {
                        setFrame(0, 132);
                        effectCode = 119;
                        stateId = 27;
                    } else {
                        effectCode = -1;
                    }
                    queuedRoute = 14;
                }
                break;
            }
            case 95: {
                sprites[0].drawDepth = 6;
                setFrame(0, 9);
                stateTimer = 32;
                stateId = 96;
                velX = 0;
                velY = 0;
                pendingDirection = -1;
                pendingEffectParts += 5;
            }
            // fall through
            case 96: {
                if (sprites[0].animIndex == 9) {
                    if (isPartDone(0)) {
                        setFrame(0, 40);
                    }
                    break;
                }
                if (--stateTimer < 0) {
                    adjustStat(5, 400);
                    controllable = true;
                    effectCode = -1;
                }
                break;
            }
            case 97: {
                // Only sequenceKind values 1, 2, 3, 8 and 10 get a closing frame; any other value
                // keeps the current frame until it ends.
                switch (sequenceKind) {
                case 1:
                    setFrame(0, 134);
                    break;
                case 2:
                    setFrame(0, 132);
                    break;
                case 3:
                    setFrame(0, 132);
                    break;
                case 8:
                    setFrame(0, 230);
                    break;
                case 10:
                    setFrame(0, 136);
                    break;
                default:
                    break;
                }
                stateId = 98;
                break;
            }
            case 98: {
                if (isPartDone(0)) {
                    applyVelocity();
                    setFrame(0, 9);
                    sequenceKind = 0;
                    stateId = resumeState;
                }
                break;
            }
            default:
                break;
            }

            int frame = sprites[0].animIndex;
            boolean running = frame >= 17 && frame <= 20;
            boolean walking = frame >= 4 && frame <= 7;
            // Movement frames always use drawDepth 6, undoing any value a finished sequence left
            // behind.
            if (sprites[0].drawDepth != 6 && (running || walking || frame >= 204 && frame <= 207)) {
                sprites[0].drawDepth = 6;
            }
            // Leave footstep particles while moving.
            if (cooldowns[2] > 0 && GameCanvas.gameState == 0 && GameCanvas.detailMode == 2) {
                cooldowns[2]--;
                if (running || walking) {
                    // stateTimer doubles as the footstep counter while a walk or run frame is
                    // showing. A step lands every 10 ticks when walking and every 5 when running,
                    // alternating sides by ±512 across vertical movement and ±256 across
                    // horizontal movement.
                    stateTimer++;
                    if (walking && stateTimer >= 10 || running && stateTimer >= 5) {
                        int offX = 0;
                        int offY = 0;
                        if (direction == 0 || direction == 1) {
                            if ((GameCanvas.particleToggle & 1) == 0) {
                                offX = 512;
                            } else {
                                offX = -512;
                            }
                        }
                        if (direction == 2 || direction == 3) {
                            if ((GameCanvas.particleToggle & 1) == 0) {
                                offY = 256;
                            } else {
                                offY = -256;
                            }
                        }
                        GameCanvas.allocateSlot(65, 0 + direction, 19, posX + offX, posY + offY, 0);
                        stateTimer = 0;
                        GameCanvas.particleToggle++;
                    }
                }
            }
            if (cooldowns[0] > 0) {
                cooldowns[0]--;
            }
            // Extra parts 3..5 are spawned one at a time, each using the first free slot. Below an
            // stats[5] of 4000, a pending count is consumed without spawning. With all three
            // slots busy, the count is kept for a later tick.
            if (pendingEffectParts > 0 && cooldowns[1] < 0 && mode != 21) {
                for (int part = 3; part <= 5; part++) {
                    if (stats[5] < 4000) {
                        pendingEffectParts--;
                        break;
                    }
                    if (sprites[part].animIndex == -1) {
                        setFrame(part, 0 + direction);
                        pendingEffectParts--;
                        cooldowns[1] = 8;
                        break;
                    }
                }
            }
            // The counter stops at -1. Set to 8 at a spawn, it lets the next spawn happen 9 ticks
            // later, because the check above runs before this decrement.
            if (cooldowns[1] >= 0) {
                cooldowns[1]--;
            }
            // Keep the attached parts on the body's current frame position.
            for (int part = 1; part < 8; part++) {
                int partFrame;
                if ((partFrame = sprites[part].animIndex) != -1) {
                    if (part >= 3 && part <= 5) {
                        if (isPartDone(part)) {
                            setFrame(part, -1);
                        } else if (partFrame != 0 + direction) {
                            setFrameKeepFlags(part, 0 + direction);
                        }
                    }
                    sprites[part].offsetX = sprites[0].getFrameOffset(false) << 8;
                    sprites[part].offsetY = sprites[0].getFrameOffset(true) << 8;
                }
            }
            // Part 6 is kept only while the body shows frame 16, and part 2 only while it shows
            // frame 66.
            if (frame != 16) {
                setFrame(6, -1);
            }
            if (frame == 66) {
                if (sprites[2].animIndex == -1) {
                    return;
                }
            } else {
                setFrame(2, -1);
            }
            return;
        }
    }

	// Ends the wall slide the way handleTurn does on arrival.
	private void settle() {
		moveDone = false;
		adjustStat(5, -2000);
	}

	private void handleTurn() {
		if (moveDone) {
			moveDone = false;
			adjustStat(5, -2000);
			setFrame(0, 119 + direction);
			setFrame(1, 0);
			return;
		}

		if (sprites[0].animIndex >= 119 && sprites[0].animIndex <= 122) {
			if (isPartDone(0)) {
				GameCanvas.tryAction(26, 0);
				if (GameCanvas.currentLevel != 15)
					setFrame(1, -1);
				controllable = true;
				if (stateId == 27)
					stateId = 26;
				else
					finished = true;
			    }
		} 
		else if (pathIndex > 3) {
			turnTowards(17, 1024);
		} 
		else if (pathIndex <= 3) {
			controllable = false;
			// With no pending turn, the current direction is reused so turnTowards still runs.
			if (pendingDirection == -1)
				pendingDirection = direction;
			turnTowards(115, 1024);
		}
	}

	private boolean checkAdjacentHand() {
		if (GameCanvas.actors[4] == null || GameCanvas.currentLevel < 20 || GameCanvas.menuMode == 1)
			return false;
		if (GameCanvas.getTerrainAt(posX, posY) != 0)
			return false;
		int col1 = GameCanvas.actors[4].posX >> 12;
		int row1 = GameCanvas.actors[4].posY >> 12;
		if ((GameCanvas.gameState == 2 
				&& (row1 == GameCanvas.mapHeight - 1 || col1 == 0 || col1 == GameCanvas.mapWidth - 1))
				|| (GameCanvas.gameState == 0 
				&& (row1 == GameCanvas.mapHeight - 2 || col1 == 1 || col1 == GameCanvas.mapWidth - 2))) {
			return false;
		}
		int dx = col1 - (posX >> 12);
		int dy = row1 - (posY >> 12);
		// Target actor 4 is tested at fixed tile offsets: right (dx 1) or left (dx -2) on the same
		// or the row above, straight below (dy 1), or two rows above (dy -2).
		if (dy == 0 || dy == -1) {
			if (dx == 1)
				return tryPushHand(169, 3);
			if (dx == -2)
				return tryPushHand(168, 2);
		} 
		else if (dy == 1 && dx == 0) {
			return tryPushHand(44, 1);
		} 
		else if (dy == -2 && dx == 0) {
			return tryPushHand(40, 0);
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

	private boolean tryPushHand(int pushFrame, int pushDirection) {
		int result;
	    int anim = sprites[0].animIndex;
		boolean cond2 = false;
		if (anim == 169 || anim == 168 || anim == 44 || anim == 40 || 
				(anim >= 8 && anim <= 11) || (anim >= 12 && anim <= 15)) {
			cond2 = true;
		}
		// A finished push frame pushes actor 4 and counts a push. A finished idle frame (8..15)
		// starts the push. Anything else starts pushing only on a roll of 90 or more.
		if (cond2) {
			if ((anim >= 8 && anim <= 11) || (anim >= 12 && anim <= 15)) {
				if (isPartDone(0))
					setFrame(0, pushFrame);
				result = 1;
			} 
			else {
				if (isPartDone(0)) {
					pendingEffectParts++;
					GameCanvas.actors[4].tryMove(pushDirection, pushDirection, false);
					setFrame(0, 8 + direction);
					adjustStat(5, 300);
				}
				result = 1;
			}
		} 
		else {
			if ((result = GameCanvas.randomRange(0, 100)) < 90)
				result = 0;
			else {
				setFrame(0, 8 + direction);
				result = 1;
			}
		}
		return result != 0;
	}

	private boolean tryLeaveByWindow() {
		Actor window;
		if ((window = GameCanvas.actors[5]) != null 
				&& window.sprites[1].animIndex == 2) {
			stateTimer = GameCanvas.randomRange(64, 96);
			effectCode = 57;
			goalCol = posX >> 12;
			goalRow = (posY >> 12) - 2;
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
				GameCanvas.activeActor = null;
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
		int terrain = GameCanvas.getTerrainAt(newX, newY);
		if (checkBounds) {
			if (GameCanvas.menuMode == 22) {
				// In menu mode 22, terrain 2 blocks unless terrainPassState is non-zero; then it
				// counts as open ground.
				if (GameCanvas.terrainPassState == 0 && terrain == 2)
					return false;
				if (GameCanvas.terrainPassState != 0 && terrain == 2)
					terrain = 0;
			}
			if (terrain < 0 || terrain == 1)
				return false;
			if (GameCanvas.carriedActor != null) {
				int[] carriedBox;
				// The carried actor's box is shifted by this move's delta before testing tiles and other
				// units.
				if ((carriedBox = GameCanvas.carriedActor.getHitBox(0, deltaX, deltaY, true)) != null) {
					int v = findTileAtLeast(carriedBox, 2);
					if (v >= 2)
						return false;
					if (GameCanvas.carriedActor.collidesWithUnit(carriedBox))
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
		boolean fast = GameCanvas.actors[0] != null && GameCanvas.actors[0].stateId == 71;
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

	private int[] getHitBox(int spriteIndex, int offsetX, int offsetY, boolean useFrameRects) {
		Sprite sprite;
		// a hidden part (animation -1) has no box, as it is not painted
		if ((sprite = sprites[spriteIndex]) == null || sprite.animIndex == -1)
			return null;
		int[] box;
	    if ((box = sprite.getCollisionBounds(useFrameRects)) != null) {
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
			    if ((v = GameCanvas.getTerrainAt(x, y)) >= minValue)
					return v;
			}
		}
		return 0;
	}

	private boolean collidesWithUnit(int[] box) {
		for (int i = 0; i < 54; ++i) {
			Actor other;
			int[] otherBox;
			// Edges that only touch count as a collision. Only the first 54 actor slots are
			// checked.
			if ((other = GameCanvas.actors[i]) != null 
					&& other != this 
					&& (otherBox = other.getHitBox(0, 0, 0, true)) != null 
					&& box[2] >= otherBox[0] 
					&& box[0] <= otherBox[2]
					&& box[3] >= otherBox[1] 
					&& box[1] <= otherBox[3]) {
				return true;
			}
		}
		return false;
	}

	private void updateBowl() {
		switch (stateId) {
			case 2:
				if (sprites[0].animIndex == 10)
					setFrame(0, 9);
				else
					setFrame(0, 7);
				stateId = 3;
				updateDepthNearPets();
				break;
			case 0:
			case 1:
				break;
			case 3:
				updateDepthNearPets();
				break;
			case 10:
				if (sprites[0].animIndex == 9 || sprites[0].animIndex == 10)
					setFrame(0, 6);
				else
					setFrame(0, 5);
				stateId = 11;
			case 11:
				if (sprites[0].finished) {
					if (sprites[0].animIndex == 6)
						setFrame(0, 0);
					else
						setFrame(0, 1);
					GameCanvas.placeSprite(sprites[0], posX, posY, flags >> 3 & 0xF);
					switch (channelType) {
						default:
							break;
						case 6:
							GameCanvas.savedPositions[0][0] = posX;
							GameCanvas.savedPositions[0][1] = posY;
							break;
						case 7:
							GameCanvas.savedPositions[1][0] = posX;
							GameCanvas.savedPositions[1][1] = posY;
							break;
					}
					sprites[0].drawDepth = 3;
					sprites[1].drawDepth = 0;
					stateId = 0;
				}
				break;
			case 12:
				if (sprites[0].animIndex == 0)
					setFrame(0, 10);
				else
					setFrame(0, 8);
				sprites[0].drawDepth = 13;
				sprites[1].drawDepth = 11;
				setFrame(1, 4);
				setFrame(2, -1);
				stateId = 13;
			case 13:
				if (sprites[0].finished) {
					stateId = 2;
					if (sprites[0].animIndex == 10)
						setFrame(0, 9);
					else
						setFrame(0, 7);
					stateId = 3;
					updateDepthNearPets();
				}
				break;					
		}
	}

	private void updateHand() {
		Actor pet;
		if (GameCanvas.currentLevel == 126) {
			pet = GameCanvas.actors[1];
		} 
		else if (GameCanvas.actors[1] != null && GameCanvas.actors[1] == GameCanvas.selectedUnit) {
			pet = GameCanvas.actors[1];
		} 
		else {
			pet = GameCanvas.actors[0];
		}
		switch (stateId) {
			// Cases 0, 2, 4, 6, 8, 16, 18, 20 and 22 fall through into their waiting case after
			// setting up.
			case 0:
				setFrame(0, -1);
				flags |= FLAG_HIDDEN;
				velX = 0;
				velY = 0;
				stateId = 1;
			case 1:
				if (handMode == 1)
					stateId = 2;
				else if (handMode == 4)
					stateId = 8;
				break;
			case 2:
				flags &= ~FLAG_HIDDEN;
				stateId = 3;
				stateTimer = 0;
			case 3:
				stateTimer++;
				if (GameCanvas.ballHolder != null) {
					stateId = 0;
					break;
				}
				setFrame(0, 0);
				if (handMode == 0)
					stateId = 0;
				else if (handMode == 2)
					stateId = 6;
				else if (handMode == 4)
					stateId = 8;
				else if (handMode == 3)
					stateId = 4;
				break;
			case 4:
				setFrame(0, 9);
				flags &= ~FLAG_HIDDEN;
				stateId = 5;
			case 5:
				if (handMode != 3)
					stateId = 2;
				break;
			case 6:
				setFrame(0, 10);
				stateId = 7;
			case 7:
				if (handMode == 0) {
					stateId = 0;
				} 
				else if (isPartDone(0)) {
					stateId = 2;
					handMode = 1;
				}
				break;
			case 8:
				setFrame(0, 2);
				flags &= ~FLAG_HIDDEN;
				velX = 0;
				velY = 0;
				GameCanvas.setCameraTargets(this, null);
				GameCanvas.setBonusIndex(2);
				GameCanvas.fillTrail(12);
				// With no active actor, stateId stays 8, so the setup repeats on the next call.
				if (GameCanvas.activeActor == null)
					break;
				if (GameCanvas.currentLevel != 102) {
					if (GameCanvas.gameState == 2 && GameCanvas.bonusType == 2)
						GameCanvas.activeActor.cooldowns[3] = 80;
					else
						GameCanvas.activeActor.cooldowns[3] = 0;
					GameCanvas.trySetState(GameCanvas.activeActor, 67);
				}
				stateId = 9;
			case 9:
				if (handMode == 0)
					stateId = 0;
				else if (handMode == 1)
					stateId = 2;
				break;
			case 16:
				setFrame(0, 13);
				sprites[0].looping = false;
				flags &= ~FLAG_HIDDEN;
				stateId = 17;
			case 17:
				if (isPartDone(0))
					GameCanvas.setMenuState(20);
				break;
			case 18:
				sprites[0].reverse = true;
				flags &= ~FLAG_HIDDEN;
				stateId = 19;
			case 19:
				if (isPartDone(0)) {
					GameCanvas.setMenuState(0);
					stateId = 2;
					sprites[0].reverse = false;
					sprites[0].looping = true;
				}
				break;
			case 20:
				setFrame(0, 14);
				sprites[0].looping = false;
				Actor actor20;
				(actor20 = GameCanvas.actors[20]).setFrame(0, 0);
				actor20.sprites[0].looping = false;
				actor20.setFrame(1, 0);
				actor20.sprites[1].looping = false;
				actor20.posX = posX;
				actor20.posY = posY;
				stateId = 21;
			case 21:
				if (isPartDone(0)) {
					setFrame(0, -1);
					stateId = 1;
					pet.stateId = 50;
				}
				break;
			case 22:
				setFrame(0, 15);
				GameCanvas.actors[20].setFrame(0, 1);
				GameCanvas.actors[20].setFrame(1, 1);
				stateId = 23;
			case 23:
				if (isPartDone(0)) {
					pet.sprites[0].looping = true;
					pet.stateId = 76;
					// Actor 20's sprites are taken off the list before its slot and sprite slots
					// 31 and 32 are cleared.
					GameCanvas.removeFromList(GameCanvas.actors[20].sprites[0]);
					GameCanvas.removeFromList(GameCanvas.actors[20].sprites[1]);
					GameCanvas.actors[20] = null;
					GameCanvas.spriteData[31] = null;
					GameCanvas.spriteData[32] = null;
					sprites[0].looping = true;
					if (GameCanvas.currentLevel == 1) {
						GameCanvas.setMenuState(0);
						stateId = 2;
					} 
					else {
						stateId = 0;
					}
				}
				break;
			default:
				break;
		}
	}

	private void updateSpawnState() {
		switch (stateId) {
			case 10:
				setFrame(0, 2);
				stateId = 11;
			case 11:
				if (sprites[0].finished) {
					setFrame(0, 0);
					setFrame(1, -1);
					// stateTimer counts down here. 2880 calls after spawning, the actor is
					// destroyed and hidden.
					stateTimer = 2880;
					GameCanvas.placeSprite(sprites[0], posX, posY, flags >> 3 & 0xF);
					sprites[0].looping = true;
					sprites[0].drawDepth = 3;
					sprites[1].drawDepth = 0;
					stateId = 0;
				}
				break;
			case 2:
				stateId = 3;
				updateDepthNearPets();
				break;
			case 3:
				updateDepthNearPets();
				break;
			case 12:
				setFrame(0, 1);
				sprites[0].looping = false;
				sprites[0].drawDepth = 13;
				sprites[1].drawDepth = 11;
				setFrame(1, 4);
				setFrame(2, -1);
				stateId = 13;
			case 13:
				if (sprites[0].finished) {
					stateId = 2;
					stateId = 3;
					updateDepthNearPets();
				}
				break;
		}
		if (stateTimer > 0) {
			stateTimer--;
			if (stateTimer <= 0) {
				destroyed = true;
				flags |= FLAG_HIDDEN;
				setFrame(0, -1);
			}
		}
	}

	private void updateDepthNearPets() {
		int[] ownBounds = sprites[0].getBounds(false);
		sprites[1].drawDepth = 11;
		int i;
		int[] savedBounds = new int[4];
		for (i = 0; i <= 1; i++) {
			Actor p;
			if ((p = GameCanvas.actors[i]) != null) {
				// The neighbour's bounds are saved before getBounds and written back on both
				// paths. This keeps the check from changing them. Part 1 sits at depth 0 only
				// while overlapping actor 0 or 1, otherwise at 11.
				System.arraycopy(p.sprites[0].bounds, 0, savedBounds, 0, 4);
				if (GameCanvas.rectsOverlap(ownBounds, p.sprites[0].getBounds(false))) {
					System.arraycopy(savedBounds, 0, p.sprites[0].bounds, 0, 4);
					sprites[1].drawDepth = 0;
					return;
				}
				System.arraycopy(savedBounds, 0, p.sprites[0].bounds, 0, 4);
			}
		}
	}

	private void updateVisitor() {
		int col = posX >> 12;
		int row = posY >> 12;
		switch (stateId) {
			case 0:
				stateId = 1;
				return;
			case 1:
				return;
			case 2: {
				int tries = 0;
				// Pick new target tiles until one is acceptable relative to the player's position
				while (true) {
					pickSpawnTile(201, 2);
					int dirCode;
					if (((dirCode = GameCanvas.directionOf(GameCanvas.actors[0].posX - (pickedCol << 12),
							GameCanvas.actors[0].posY - (pickedRow << 12))) & 1) == 0) {
						int stepDir;
						if (pickedCol > col)
							stepDir = 3;
						else if (pickedCol < col)
							stepDir = 2;
						else if (pickedRow > row)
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
					moveToTile(pickedCol, pickedRow, false);
					// Accepts the step unless direction and pendingDirection are opposites (0/1 or 2/3).
					// After four retries any step is accepted.
					if (tries >= 4
							|| (direction != 0 || pendingDirection != 1) && (direction != 1 || pendingDirection != 0)
							&& (direction != 2 || pendingDirection != 3) && (direction != 3 || pendingDirection != 2)) {
						break;
					}
					tries++;
				}
				stateId = 3;
				break;
			}
			case 3:
				break;
			case 4:
				if (atActor49 == 1)
					setFrame(0, 12);
				else if (difficulty == 1)
					setFrame(0, 4 + direction);
				else
					setFrame(0, 8 + direction);
				stateTimer = GameCanvas.randomRange(80, 128);
				stateId = 5;
			case 5:
				stateTimer--;
				if (stateTimer <= 0) {
					atActor49 = 0;
					if (GameCanvas.currentLevel >= 128) {
						stateId = 6;
						return;
					}
					stateId = 2;
				}
				return;
			case 6:
				moveToTile(targetPoints[158] >> 4, (targetPoints[159] >> 4) + 1, false);
				stateId = 7;
			case 7:
				turnTowards(0, 1536);
				if (moveDone) {
					GameCanvas.actors[0].adjustStat(5, 500);
					GameCanvas.actors[0].adjustStat(7, -500);
					GameCanvas.actors[0].adjustStat(6, -500);
					setFrame(0, -1);
					stateId = 0;
					GameCanvas.tryAction(9, 0);
					if (GameCanvas.currentLevel >= 128)
						GameCanvas.clearTarget();
				}
				return;
			case 8:
				atActor49 = 0;
				if (GameCanvas.actors[49].destroyed) {
					stateId = 2;
					// Runs case 2 in this same call instead of waiting for the next one.
					updateVisitor();
					return;
				}
				moveToActor(GameCanvas.actors[49], true);
				stateId = 9;
			case 9:
				if (moveDone) {
					if (isFarFromOthers()) {
						atActor49 = 1;
						stateId = 4;
					} 
					else {
						stateId = 2;
					}
				} 
				else {
					turnTowards(0, 1536);
				}
				return;
			default:
				return;
		}
		// Only cases 2 and 3 reach here. Once moveDone is set, there is a 50% chance to idle in case 4, but
		// only when difficulty is 1 or no one is near.
		if (moveDone) {
			if (GameCanvas.randomRange(0, 100) < 50 && (difficulty == 1 || isFarFromOthers())) {
				stateId = 4;
			} 
			else {
				stateId = 2;
			}
			return;
		}
		turnTowards(0 + (atActor49 == 1 ? 4 : 0), 1536);
	}

	/**
	 * count must not exceed bs.length. Each element swaps with a random earlier-or-same index.
	 */
	private static void shuffleBytes(byte[] bs, int count) {
		for (int i = 0; i < count; i++) {
			int j = GameCanvas.randomRange(0, i + 1);
			byte tmp = bs[i];
			bs[i] = bs[j];
			bs[j] = tmp;
		}
	}

	private void applyVelocity() {
		if (ownTileMark != 0) 
			GameCanvas.clearTileFlags(posX >> 12, posY >> 12, ownTileMark);
		// Frame extents are scaled by 256, so an extent of 16 is one tile.
		posX += sprites[0].getLastFrameOffset(false) << 8;
		posY += sprites[0].getLastFrameOffset(true) << 8;
	}

	private void turnTowards(int baseFrame, int speed) {
		if (destroyed) 
			return;
		// Acts only when a direction is pending in pendingDirection, and consumes it. Directions are 0 up,
		// 1 down, 2 left and 3 right, as in DIR_OFFSETS. Speed 1024 is a quarter tile.
		if (pendingDirection != -1) {
			setFrame(0, baseFrame + pendingDirection);
			direction = pendingDirection;
			pendingDirection = -1;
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
	private void setFrameKeepFlags(int sprite, int seq) {
		if (seq == -1) {
			sprites[sprite].animIndex = -1;
			return;
		}
		int frameTick = sprites[sprite].frameIndex;
		int subFrameIndex = sprites[sprite].subFrameIndex;
		sprites[sprite].setAnimation(seq);
		sprites[sprite].frameIndex = frameTick;
		sprites[sprite].subFrameIndex = subFrameIndex;
	}

	final void setPartDepth(int sprite, int depth) {
		int oldK = 0;
		// With a negative index all parts shift by part 0's change, which keeps their relative
		// depths. Depths 3 and 0 with depth 10 become 10 and 7. Only part 0 remembers its old
		// depth.
		if (sprite < 0) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] == null)
					continue;
				if (i == 0) {
					oldK = depth - sprites[i].drawDepth;
					sprites[i].savedDepth = sprites[i].drawDepth;
				}
				sprites[i].drawDepth += oldK;
			}
		} 
		else {
			sprites[sprite].savedDepth = sprites[sprite].drawDepth;
			sprites[sprite].drawDepth = depth;
		}
	}

	final void restorePartDepth(int sprite) {
		int oldK = 0;
		// Undoes the group shift using part 0's saved depth and clears every saved value.
		if (sprite < 0) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] == null)
					continue;
				if (i == 0) 
					oldK = sprites[i].savedDepth - sprites[i].drawDepth;
				sprites[i].drawDepth += oldK;
				sprites[i].savedDepth = -1;
			}
		} 
		else if (sprites[sprite].savedDepth != -1) {
			sprites[sprite].drawDepth = sprites[sprite].savedDepth;
			sprites[sprite].savedDepth = -1;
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
		if (GameCanvas.currentLevel == 16)
			return;
		// Part 0 stays visible. On level 16 nothing is reset, not even pendingEffectParts.
		for (int i = 1; i <= 6; i++) {
			if (sprites[i] != null) {
				setFrame(i, -1);
			}
		}
		pendingEffectParts = 0;
	}
}
