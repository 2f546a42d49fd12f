// An actor: its state and the routines that pick and step its effects.
final class Actor {
    int baseVolume;
    int mode;
    int moveCount;
    int modeTimer;
    int animationId;
    int animationSpeed;
    int counter;
    int health;
    boolean active;
    int animFrame = 0;
    int jumpCount;
    byte facing;
    byte detuneScale;
    boolean destroyed;
    int layer;
    int attackCounter;
    static int globalTick;
    static boolean debugFlag;
    int activeMask;
    byte[] keyWeights;
    int pauseTicks;
    int lastRoute;
    int nextMove = -1;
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
    int formation;
    boolean active2 = true;
    boolean paused;
    boolean controllable;
    int[] animIndex;
    int attackCount;
    short[] amplitudes;
    short[] frequencies;
    short[] jumpFrames;
    short[] costSoFar;
    short[] heuristicCost;
    int hitCount;
    short[] hurtFrames;
    int blockTimer;
    int cooldown;
    boolean visible;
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
    int attackSlot;
    int lastNote;
    Sprite[] sprites;
    int lastTileX;
    int lastTileY;
    int pendingTarget;
    static short[] DIR_OFFSETS = {0, -1, 0, 1, -1, 0, 1, 0, 181, -181, 181, 181, -181, 181, -181, -181};
    static int difficulty;
    static byte[] dirOrder = {0, 1, 2, 3};

    // Return this actor to its neutral, dormant state.
    final void reset() {
        controllable = true;
        visible = true;
        currentRoute = 0;
        // Negative values in effectCode, pauseTicks, lastRoute, pendingTarget and the counters
        // below mean none.
        effectCode = -1;
        finished = true;
        pauseTicks = -1;
        lastRoute = -1;
        pendingTarget = -1;
        paused = false;
        mode = 77;
        moveCount = -1;
        modeTimer = -1;
    }

    // Advance the current effect or pick the next route, weighted by keyWeights.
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
        if (channelType == 0 && canvas.actors[1] != null) {
            otherRoute = canvas.actors[1].currentRoute;
        } else if (channelType == 1 && canvas.actors[0] != null) {
            otherRoute = canvas.actors[0].currentRoute;
        }
        // pendingTarget is copied into pauseTicks unless that route was the last one taken, so the
        // same target is not run twice in a row.
        if (pendingTarget > -1 && pendingTarget != lastRoute) {
            pauseTicks = pendingTarget;
        }
        int hasTarget = pauseTicks >= 0 ? 1 : 0;
        while (done == 0) {
            int weight = 0;
            int totalWeight = 0;
            if (route == -1) {
                // Bonus type 2 forces route 14 with effect 92 while actor 5's second sprite is at
                // frame 2, unless the other channel already holds 14.
                if (canvas.bonusType == 2 && canvas.actors[5] != null && canvas.actors[5].sprites[1].animIndex == 2 && otherRoute != 14) {
                    route = 14;
                    effectCode = 92;
                    finished = false;
                    done = 1;
                } else if (activeMask == 0) {
                    route = 1;
                } else {
                    // Only indexes whose bit is set in activeMask add to the total.
                    for (int idx = 14; idx >= 0; idx--) {
                        if ((activeMask & 1 << idx) != 0) {
                            totalWeight += keyWeights[idx];
                        }
                    }
                    weight = canvas.randomRange(0, totalWeight);
                }
            } else if (effectCode > -1 && !finished) {
                int anim = sprites[0].animIndex;
                // Break leaves done at 0, so currentRoute keeps its value. The queued route only
                // takes over while sprite 0 shows one of these frame ranges (4-7, 8-11, 17-20,
                // 48-51, 204-207), or animId 29 with spareY 6, and no other pending target
                // replaces it.
                if (hasTarget == 0 || (anim < 4 || anim > 7) && (anim < 17 || anim > 20) && (anim < 48 || anim > 51)
                        && (anim < 204 || anim > 207) && (anim < 8 || anim > 11) && (animId != 29 || sprites[0].spareY != 6)
                        || pendingTarget != -1 && pauseTicks != -1 && pauseTicks != pendingTarget) {
                    break;
                }
                route = pauseTicks;
                pauseTicks = -1;
                lastRoute = route;
                canvas.setActiveActor(this);
                velX = 0;
                velY = 0;
                lastNote = -1;
                effectCode = -1;
            }
            // With a nonzero total, this walks indexes 0 to 14 and subtracts each weight until the
            // remainder falls below the current one. For example, with keyWeights[0] = 3,
            // keyWeights[1] = 5 and a roll of 4, index 0 leaves 1, and 1 < 5 picks route 1. With a
            // zero total, the loop only matches the route already held.
            for (int idx = 0; idx < 15; idx++) {
                if (totalWeight == 0 && idx == route || totalWeight != 0 && weight < keyWeights[idx]) {
                    route = idx;
                    // A route equal to the other channel's route is rejected unless it is 0 or 1,
                    // a target is queued, or it repeats lastRoute. On rejection, motion and the
                    // route are cleared so the search goes on.
                    if (idx != otherRoute || route == 0 || route == 1 || hasTarget != 0 || route == lastRoute) {
                        // In game state 2 every route other than 0 and 1 is replaced. It becomes 9
                        // with nextMove 34 only if this is the active actor and actor 3 is
                        // enabled; otherwise it becomes 0.
                        if (canvas.gameState2 == 2 && route != 1 && route != 0) {
                            if ((canvas.actors[3].flags & 1) == 0 && canvas.activeActor == this) {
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
                        if (prevRoute == pendingTarget && route != prevRoute) {
                            pendingTarget = -1;
                        }
                        break;
                    }
                    velX = 0;
                    velY = 0;
                    lastNote = -1;
                    effectCode = -1;
                    route = -1;
                } else {
                    weight -= keyWeights[idx];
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
        flags |= 1;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                // Null slots in sprites are skipped.
                canvas.removeFromList(sprites[i]);
            }
        }
    }

    // Reactivate the actor and restore its sprites to the level.
    private void enable() {
        controllable = true;
        flags &= ~1;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                canvas.addToListHead(sprites[i]);
            }
        }
    }

    // Start the resting effect; its setup depends on the game state and level.
    private boolean beginRest() {
        if (canvas.gameState2 == 2) {
            remainingTurns = canvas.randomRange(128, 256);
            // Only level 113 passes this test.
            if (canvas.currentLevel > 112 && canvas.currentLevel < 114) {
                stepStage(-1);
                disable();
            } else {
                effectCode = 149;
                finished = false;
                animId = 91;
            }
            return true;
        }
        if (canvas.gameState2 == 0 && (canvas.currentLevel == 113 || canvas.currentLevel >= 29 && canvas.currentLevel < 42)) {
            stepStage(-1);
            disable();
            return true;
        }
        if (canvas.currentLevel == 112) {
            // If the move cannot start, effect 91 is stepped at once, which disables the actor.
            if (!tryMoveTo(157, 91)) {
                effectCode = 91;
                stepStage(-1);
            }
            return true;
        }
        // Levels 88 and 55 rest for 9600 turns; every other level rests for 128.
        if (canvas.currentLevel != 88 && canvas.currentLevel != 55) {
            remainingTurns = 128;
        } else {
            remainingTurns = 9600;
        }
        effectCode = 2;
        finished = false;
        animId = 26;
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
                    if ((roll = canvas.randomRange(0, 3)) == 0) {
                        int roll2;
                        if ((roll2 = canvas.randomRange(0, 3)) == 0) {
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
                    canvas.tryAction(51, 0);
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
        if ((roll = canvas.randomRange(0, 100)) < 50) {
            cooldown2 = 8;
            effectCode = 3;
        } else if (roll < 70) {
            cooldown2 = 60 + canvas.randomRange(0, 2);
            effectCode = 5;
            attackSlot = 0;
        } else if (roll >= 90 && (canvas.gameState2 != 2 || canvas.bonusType != 2)) {
            if (canvas.gameState2 == 2) {
                cooldown2 = 239;
            } else {
                cooldown2 = 103 + canvas.randomRange(0, 2);
            }
            effectCode = 4;
            attackSlot = 0;
        } else {
            cooldown2 = 58 + canvas.randomRange(0, 2);
            effectCode = 6;
            attackSlot = 0;
        }
        animId = 28;
        remainingTurns = canvas.randomRange(24, 48);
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
                    if ((roll = canvas.randomRange(0, 100)) < 80) {
                        int roll2;
                        if ((roll2 = canvas.randomRange(0, 2)) != 0 && canvas.gameState2 != 2) {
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
        int roll = canvas.randomRange(0, 7);
        // Level 19 always falls through to the move toward 102.
        if (canvas.currentLevel == 19) {
            roll = 1;
        }
        switch (roll) {
            case 0:
                // If actor 19 is missing or disabled, this falls through to the move toward 102.
                if (canvas.actors[19] != null && (canvas.actors[19].flags & 1) == 0) {
                    animId = 32;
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
    private boolean isPathClear(int i) {
        // Positions carry 12 fraction bits per tile. For example, posX 22528 (0x5800) is column 5.
        return canvas.isTileBlocked(posX >> 12, posY >> 12, i);
    }

    // Step the effect started by chooseAction and return the next route.
    private int stepSequence(int result) {
        // Chain: 9 or 10 goes to 51; 51 or 8 goes to 7. Effect 7 goes to 52 when sprite 0's spareY
        // exceeds 7, otherwise it ends. Effect 52 ends after resetting the frame.
        if (effectCode != 10 && effectCode != 9) {
            if (effectCode != 51 && effectCode != 8) {
                if (effectCode == 7) {
                    velX = 0;
                    velY = 0;
                    lastNote = -1;
                    if (sprites[0].spareY > 7) {
                        effectCode = 52;
                        cooldown2 = 132;
                        animId = 48;
                        finished = false;
                        attackSlot = 0;
                        return result;
                    }
                } else if (effectCode == 52) {
                    applyVelocity();
                    setFrame(0, 11);
                    sprites[0].spareY = 6;
                }
                effectCode = -1;
                return -1;
            }
            if (effectCode == 51) {
                applyVelocity();
            } else {
                adjustEnvelope(5, 500);
            }
            animId = 28;
            remainingTurns = canvas.randomRange(48, 72);
            effectCode = 7;
            finished = false;
            cooldown2 = 58;
            attackSlot = 0;
            return result;
        }
        effectCode = 51;
        cooldown2 = 129;
        animId = 48;
        finished = false;
        attackSlot = 0;
        velX = 0;
        velY = 0;
        lastNote = -1;
        sprites[0].spareY = 9;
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
                choice = canvas.randomRange(0, 4);
                break;
        }
        // The hint is used once and then cleared.
        nextMove = -1;
        switch (choice) {
            case 0:
                if (canvas.actors[19] != null && (canvas.actors[19].flags & 1) == 0) {
                    animId = 32;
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
        // 54 when spareY exceeds 7, otherwise it ends. Effect 54 ends after resetting the frame.
        if (effectCode != 14 && effectCode != 13) {
            if (effectCode != 53 && effectCode != 12 && effectCode != 164) {
                if (effectCode == 11) {
                    setFrame(6, -1);
                    animId = 46;
                    effectCode = 15;
                    finished = false;
                } else if (effectCode == 15) {
                    resetParts();
                    if (sprites[0].spareY > 7) {
                        effectCode = 54;
                        cooldown2 = 132;
                        animId = 48;
                        finished = false;
                        attackSlot = 0;
                    } else {
                        effectCode = -1;
                        result = -1;
                    }
                } else {
                    if (effectCode == 54) {
                        applyVelocity();
                        setFrame(0, 11);
                        sprites[0].spareY = 6;
                    }
                    result = -1;
                    effectCode = -1;
                }
            } else {
                if (effectCode == 53) {
                    applyVelocity();
                } else if (effectCode == 12) {
                    // Effect 12 is abandoned if actor 19 has left the tile stored in lastTileX and
                    // lastTileY.
                    int targetCol = canvas.actors[19].posX >> 12;
                    int targetRow = canvas.actors[19].posY >> 12;
                    if (targetCol != this.lastTileX || targetRow != this.lastTileY) {
                        effectCode = -1;
                        return -1;
                    }
                }
                setFrame(6, 0);
                animId = 28;
                remainingTurns = canvas.randomRange(96, 160);
                effectCode = 11;
                finished = false;
                cooldown2 = 16;
                attackSlot = 0;
                // Only channel 0 advances the canvas event from stage 2 to stage 3, with a timer
                // of 96.
                if (channelType == 0 && canvas.eventStage == 2) {
                    canvas.eventTimer = 96;
                    canvas.eventStage = 3;
                }
            }
        } else {
            effectCode = 53;
            cooldown2 = 129;
            animId = 48;
            finished = false;
            attackSlot = 0;
            sprites[0].spareY = 9;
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
            if (((other = canvas.actors[43]).flags & 1) == 0 && other.sprites[1].animIndex == 3) {
                effectCode = 85;
                animId = 82;
            } else {
                animId = 39;
            }
        } else {
            if (canvas.currentLevel == 76) {
                return tryMoveTo(162, 143);
            }
            animId = 40;
        }
        return true;
    }

    // Step the effect started by startFollow and return the next route.
    private int stepFollow(int side) {
        // Actors 6 and 7 are read on every call, whatever the effect, so both must exist.
        Sprite sprite6 = canvas.actors[6].sprites[0];
        Sprite sprite7 = canvas.actors[7].sprites[0];
        switch (this.effectCode) {
            case 16:
                adjustEnvelope(5, 2000);
                if (side == 4) {
                    int gridIndex = canvas.actors[6].cooldowns[0];
                    short offset = canvas.collisionGrid[0][gridIndex];
                    // The extra 1000 is added only when the grid index changed since the last
                    // step. counter holds it for side 4 and health for side 5.
                    if (counter != gridIndex) {
                        adjustEnvelope(5, 1000);
                        counter = gridIndex;
                    }
                    sprite6.setAnimation(0);
                    canvas.doorStates[3] = -1;
                    // The base amount plus the per-column offset from collisionGrid.
                    adjustEnvelope(7, 6000 + offset);
                    adjustEnvelope(8, -5000);
                    canvas.tryAction(7, 0);
                } else {
                    int gridIndex = canvas.actors[7].cooldowns[0];
                    short offset = canvas.collisionGrid[1][gridIndex];
                    if (health != gridIndex) {
                        adjustEnvelope(5, 1000);
                        health = gridIndex;
                    }
                    sprite7.setAnimation(0);
                    canvas.doorStates[4] = -1;
                    adjustEnvelope(6, 7000 + offset);
                    adjustEnvelope(9, -3000);
                    canvas.tryAction(8, 0);
                }
                updateModulation();
                this.effectCode = -1;
                side = -1;
                break;
            case 17:
                canvas.actors[32].sprites[0].spareY = 3;
                adjustEnvelope(5, -2000);
                adjustEnvelope(7, 2500);
                adjustEnvelope(8, -3000);
                updateModulation();
                this.effectCode = -1;
                side = -1;
                break;
            case 18:
                {
                    int targetCol;
                    int targetRow;
                    if (side == 4) {
                        targetCol = canvas.actors[6].posX >> 12;
                        targetRow = canvas.actors[6].posY >> 12;
                    } else {
                        targetCol = canvas.actors[7].posX >> 12;
                        targetRow = canvas.actors[7].posY >> 12;
                    }
                    int dirIndex;
                    // Formation picks the neighbour tile: 0 is one row below the target, 1 is one
                    // row above, 3 is one column left, and any other value is one column right.
                    // For example, a target at (10, 4) with formation 0 expects (10, 5).
                    if (formation == 0) {
                        dirIndex = 1;
                    } else if (formation == 3) {
                        dirIndex = 2;
                    } else if (formation == 1) {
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
                        if (canvas.currentLevel != 81 && canvas.currentLevel != 76 && (side == 4 && sprite6.animIndex == 1 || side == 5 && sprite7.animIndex == 1)) {
                            if (canvas.currentLevel == 86) {
                                // Level 86 advances to 87 and takes effect 146, which re-enters
                                // this method as effect 18.
                                canvas.currentLevel++;
                                remainingTurns = canvas.randomRange(16, 32);
                                cooldown2 = 142;
                                this.effectCode = 146;
                                attackSlot = formation;
                            } else {
                                if (side == 5) {
                                    sprite7.looping = false;
                                    sprite7.setAnimation(2);
                                } else {
                                    sprite6.looping = false;
                                    sprite6.setAnimation(2);
                                }
                                remainingTurns = canvas.randomRange(24, 60);
                                cooldown2 = 62;
                                this.effectCode = 16;
                                attackSlot = formation;
                                velX = 0;
                                velY = 0;
                                lastNote = -1;
                            }
                            animId = 28;
                            finished = false;
                            break;
                        }
                        adjustEnvelope(5, -1500);
                        attackCount = 0;
                        if (side == 4) {
                            canvas.gameOver = true;
                            setFrame(2, 0);
                        } else {
                            canvas.isLocked = true;
                            setFrame(2, 1);
                        }
                        animId = 28;
                        remainingTurns = canvas.randomRange(48, 80);
                        finished = false;
                        cooldown2 = 66;
                        attackSlot = 0;
                        velX = 0;
                        velY = 0;
                        lastNote = -1;
                        this.effectCode = 20;
                        break;
                    }
                    if (side == 4) {
                        animId = 39;
                    } else {
                        animId = 40;
                    }
                    finished = false;
                    break;
                }
            case 19:
                animId = 28;
                remainingTurns = canvas.randomRange(24, 60);
                cooldown2 = 65;
                finished = false;
                attackSlot = 0;
                velX = 0;
                velY = 0;
                lastNote = -1;
                this.effectCode = 17;
                break;
            case 20:
                {
                    canvas.tryAction(46, 0);
                    // The 3500 thresholds on animIndex decide whether a further move starts.
                    // Otherwise the effect ends.
                    if (side == 5 && canvas.currentLevel >= 51 && (canvas.currentLevel == 76 || animIndex[6] < 3500)) {
                        tryMoveTo(162, 143);
                        break;
                    }
                    if (canvas.currentLevel != 81 && canvas.currentLevel >= 51 && side == 4 && animIndex[7] < 3500) {
                        tryMoveTo(106, 19);
                        break;
                    }
                    side = -1;
                    this.effectCode = -1;
                    break;
                }
            case 85:
                {
                    adjustEnvelope(5, 3000);
                    canvas.actors[43].setFrame(1, 4);
                    animId = 28;
                    remainingTurns = canvas.randomRange(24, 60);
                    finished = false;
                    cooldown2 = 62;
                    this.effectCode = 86;
                    break;
                }
            case 86:
                {
                    adjustEnvelope(7, 4000);
                    canvas.actors[43].setFrame(1, -1);
                    canvas.actors[43].flags |= 1;
                    canvas.tryAction(7, 0);
                    updateModulation();
                    this.effectCode = -1;
                    side = -1;
                    break;
                }
            case 143:
                {
                    sprites[0].spareY = 13;
                    animId = 48;
                    finished = false;
                    attackSlot = 0;
                    velX = 0;
                    velY = 0;
                    // Away from level 76, 70 rolls in 100 give cooldown 231. Level 76 always gets
                    // 232 and resets the menu target.
                    if (canvas.currentLevel != 76 && canvas.randomRange(0, 100) >= 30) {
                        cooldown2 = 231;
                    } else {
                        if (canvas.currentLevel == 76) {
                            canvas.resetMenuTarget();
                        }
                        cooldown2 = 232;
                    }
                    canvas.tryAction(60, 0);
                    this.effectCode = 144;
                    break;
                }
            case 144:
                {
                    adjustEnvelope(5, -2000);
                    adjustEnvelope(6, 2500);
                    adjustEnvelope(9, -3000);
                    updateModulation();
                    canvas.tryAction(61, 0);
                    sprites[0].spareY = 6;
                    this.effectCode = -1;
                    side = -1;
                    break;
                }
            case 146:
                attackCount = 8;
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
        // with animIndex[5] at 3000 and cooldowns[0] at 0, a roll of 5000 or more is needed.
        if (canvas.currentLevel > 26 && (animIndex[5] >= 4000 || canvas.currentLevel < 51 || cooldowns[0] != 0 || canvas.randomRange(0, 10000) >= 8000 - animIndex[5])) {
            animId = 43;
            effectCode = 167;
            finished = false;
        } else {
            // While cooldowns[0] is nonzero, the next call cannot take this branch.
            cooldowns[0] = 96;
            animId = 44;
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
            if (canvas.actors[9].sprites[0].animIndex == 0) {
                adjustEnvelope(5, -2500);
                setFrame(2, 3);
                attackCount = 0;
                animId = 28;
                remainingTurns = canvas.randomRange(48, 80);
                cooldown2 = 66;
                attackSlot = 0;
                velX = 0;
                velY = 0;
                lastNote = -1;
                this.effectCode = 166;
            } else {
                animId = 43;
                this.effectCode = 30;
            }
        } else if (this.effectCode != 31 && this.effectCode != 30) {
            if (this.effectCode == 166) {
                if (canvas.actors[9].sprites[0].animIndex == 0) {
                    animId = 44;
                    this.effectCode = 31;
                } else {
                    animId = 43;
                    this.effectCode = 30;
                }
            } else if (this.effectCode != 32) {
                if (this.effectCode == 29) {
                    canvas.actors[9].setFrame(0, 0);
                    if (result == 8) {
                        canvas.actors[9].setFrame(1, 2);
                    }
                    canvas.doorStates[2] = 0;
                }
                int spare = 0;
                if (this.effectCode == 28 || this.effectCode == 26) {
                    // Tile centre in 8-bit fixed point. For example, column 5 gives (5*16+8)<<8 =
                    // 22528.
                    int pixelX = (posX >> 12 << 4) + 8 << 8;
                    int pixelY = (posY >> 12 << 4) + 8 << 8;
                    int slot = canvas.allocateSlot(10, 1, 2, pixelX, pixelY, 32);
                    if (this.effectCode != 29 && slot >= 0) {
                        canvas.placeSprite(canvas.sprites2[slot], pixelX, pixelY, 2);
                    }
                }
                animId = 28;
                this.effectCode = 32;
                remainingTurns = canvas.randomRange(36, 60);
                cooldown2 = 89;
                attackSlot = 0;
            } else {
                adjustEnvelope(9, 8000);
                adjustEnvelope(8, 8000);
                adjustEnvelope(2, 500);
                updateModulation();
                int index;
                // index is the first enemy slot in state 2, or 40 if none of the 40 slots is.
                for (index = 0; index < 40 && canvas.enemyActive[index] != 2; index++) {}
                canvas.tryAction(15, index);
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
                animId = 44;
                this.effectCode = 31;
                return result;
            }
            animId = 28;
            remainingTurns = canvas.randomRange(48, 72);
            cooldown2 = 87;
            attackSlot = 0;
            velX = 0;
            velY = 0;
            lastNote = -1;
            // On level 23, actor 4 is moved onto this actor's position and moves are blocked.
            if (canvas.currentLevel == 23) {
                canvas.blockedMove = true;
                canvas.actors[4].posX = posX;
                canvas.actors[4].posY = posY;
            }
        }
        finished = false;
        return result;
    }
}
