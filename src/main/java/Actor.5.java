/**
 * A map entity driven by updateState. Positions are fixed point with 4096 units per tile, so pos
 * >> 12 is the tile index; for example, posX 73728 is tile column 18. All the tile math below
 * relies on this scale.
 */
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
    int activeMask;
    byte[] keyWeights;
    int pauseTicks;
    int nextMove = -1;
    int currentRoute;
    int effectCode;
    int remainingTurns;
    int cooldown2;
    boolean finished;
    int jumpCount2;
    /**
     * Entries are stored as x/y pairs, read at index (code - 100) * 2. A code must therefore lie
     * in 100..182 to stay inside the 166 entries; for example, code 110 reads entries 20 and 21.
     * Values are in sixteenths of a tile: >> 4 gives the tile and << 8 gives position units. A
     * value of 40 is tile 2, or position 10240.
     */
    static short[] frameTable = new short[166];
    /**
     * Only pair 0/1 is read here, as a tile target on level 126.
     */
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
    short[] heuristicCost;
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
    int lastNote;
    Sprite[] sprites;
    int lastTileX;
    int lastTileY;

    // Tile offsets per direction: down, up, left, right, then the four diagonals.
    static short[] DIR_OFFSETS = { 0, -1, 0, 1, -1, 0, 1, 0, 181, -181, 181, 181, -181, 181, -181, -181 };
    static int difficultyStatic;

    /**
     * This array is shared by every actor and several states, so its contents are whatever the
     * last user left. Each state must shuffle it, or write all four entries, before reading it.
     */
    static byte[] dirOrder = { 0, 1, 2, 3 };

    /**
     * Runs one tick of this actor's behaviour state machine (selected by animId),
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
            if (GameCanvas.bellTimer != 0 && GameCanvas.cameraTarget4 == this && (animId < 67 || animId > 73)) {
                GameCanvas.cameraTarget4 = null;
            }
            switch (animId) {
            case 3: {
                turnTowards(4, 768);
                if (paused) {
                    finished = true;
                }
                break;
            }
            case 5: {
                turnTowards(17, 1024);
                if (paused) {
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
                lastNote = -1;
                animId = 13;
            }
            // fall through
            case 13: {
                if (sprites[0].animIndex == 47 && isPartDone(0)) {
                    bodyColumn = 32;
                    setFrame(0, 67);
                    sprites[0].looping = true;
                    GameCanvas.setFrame(18, 0);
                } else if (sprites[0].animIndex == 67) {
                    bodyColumn--;
                    if (bodyColumn <= 0) {
                        setFrame(0, 68);
                    }
                }
                break;
            }
            case 14: {
                setFrame(0, 47);
                sprites[0].restart();
                sprites[0].reverse = true;
                sprites[7].reverse = true;
                animId = 15;
            }
            // fall through
            case 15: {
                if (isPartDone(0)) {
                    if (GameCanvas.actors[9] != null && GameCanvas.isChannelActive(216)) {
                        active = true;
                        animId = 28;
                        remainingTurns = GameCanvas.randomRange(36, 60);
                        cooldown2 = 89;
                        direction = 0;
                    } else {
                        GameCanvas.setFrame(19, 0);
                        controllable = true;
                    }
                    sprites[0].spareY = 6;
                    animFrame = 0;
                    setFrame(7, -1);
                    sprites[7].reverse = false;
                    sprites[0].reverse = false;
                    sprites[0].looping = true;
                    currentRoute = 0;
                    effectCode = -1;
                    paused = false;
                }
                break;
            }
            case 16: {
                animId = 17;
                setFrame(0, 30);
                bodyColumn = GameCanvas.randomRange(20, 40);
            }
            // fall through
            case 17: {
                if (--bodyColumn < 0) {
                    switch (sprites[0].animIndex) {
                    case 30: {
                        sprites[0].spareY = 9;
                        setFrame(0, 36);
                        bodyColumn = GameCanvas.randomRange(10, 60);
                        break;
                    }
                    case 36: {
                        setFrame(0, 30);
                        bodyColumn = GameCanvas.randomRange(20, 40);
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
                    adjustEnvelope(5, 2000);
                }
                sprites[0].spareY = 6;
                remainingTurns = 0;
                finished = true;
                break;
            }
            case 26: {
                // Re-roll until a choice passes. Each branch rejects an effect the partner is
                // already running, including its follow-up codes. For example, 68 follows 60, 62
                // and 66, so all three reject 68. A `continue` restarts the whole selection,
                // including the level overrides.
                while (true) {
                    int animCode;
                    switch (GameCanvas.currentLevel) {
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
                        // This needs a roll below animIndex[5] - 4500, so it can never pass while
                        // animIndex[5] is 4500 or less.
                        boolean highHealth = GameCanvas.randomRange(0, 10000) < animIndex[5] - 4500;
                        // This needs level 51 or higher, cooldowns[0] at zero, and a roll below
                        // 8000 - animIndex[5]. At animIndex[5] = 3000, the threshold is 5000 of
                        // 10000.
                        boolean canEarthquake = GameCanvas.currentLevel >= 51 && cooldowns[0] == 0
                                && GameCanvas.randomRange(0, 10000) < 8000 - animIndex[5];
                        // Code 100 needs animIndex[5] of at least 4000 and also the highHealth
                        // roll, so values from 4000 to 4500 never pick it here.
                        if (animIndex[5] >= 4000 && highHealth) {
                            animCode = 100;
                            break;
                        }
                        if (animIndex[5] < 4000 && canEarthquake) {
                            animCode = 101;
                            break;
                        }
                        animCode = GameCanvas.randomRange(0, 100);
                        break;
                    }
                    }
                    // A value of -1 means no move target. The special-branch results that return
                    // early, or that set effect 165, leave it at -1 so no moveToTile happens.
                    jumpCount2 = -1;
                    // Buckets of the 0..100 roll: below 9 gives 62, below 18 gives 72, below 27
                    // gives 60, below 36 gives 127, below 47 gives 128, below 59 gives 145, below
                    // 68 gives 124, below 77 gives 64, below 86 gives 66, below 91 gives 49, and
                    // below 100 gives 55. Codes 100 and up go to the special handling.
                    if (animCode < 9) {
                        if (prevEffect == 62 || prevEffect == 68) {
                            continue;
                        }
                        effectCode = 62;
                        jumpCount2 = 110;
                    } else if (animCode < 18) {
                        if (prevEffect == 72 || prevEffect == 73 || prevEffect == 75) {
                            continue;
                        }
                        effectCode = 72;
                        jumpCount2 = 114;
                    } else if (animCode < 27) {
                        if (prevEffect == 60 || prevEffect == 68) {
                            continue;
                        }
                        effectCode = 60;
                        jumpCount2 = 109;
                    } else if (animCode < 36) {
                        if (prevEffect == 127 || prevEffect == 119) {
                            continue;
                        }
                        effectCode = 127;
                        jumpCount2 = 118;
                    } else if (animCode < 47) {
                        if (prevEffect == 128 || prevEffect == 119) {
                            continue;
                        }
                        effectCode = 128;
                        jumpCount2 = 121;
                    } else if (animCode < 59) {
                        if (prevEffect == 145 || prevEffect == 119) {
                            continue;
                        }
                        effectCode = 145;
                        jumpCount2 = 122;
                    } else if (animCode < 68) {
                        if (prevEffect == 124 || prevEffect == 125 || prevEffect == 126) {
                            continue;
                        }
                        effectCode = 124;
                        // Effect 124 uses target 159 instead of 117 only when the same low-health
                        // conditions as canEarthquake hold on a fresh roll, and only while actor
                        // 31's part 0 is not on frame 1.
                        if (GameCanvas.currentLevel == 55) {
                            jumpCount2 = 117;
                        } else if (animIndex[5] < 4000 && GameCanvas.currentLevel >= 51 && cooldowns[0] == 0
                                && GameCanvas.randomRange(0, 10000) < 8000 - animIndex[5]) {
                            if (GameCanvas.actors[31].sprites[0].animIndex == 1) {
                                continue;
                            }
                            jumpCount2 = 159;
                        } else {
                            jumpCount2 = 117;
                        }
                    } else if (animCode < 77) {
                        if (prevEffect == 64 || prevEffect == 70 || prevEffect == 69) {
                            continue;
                        }
                        effectCode = 64;
                        jumpCount2 = 113;
                    } else if (animCode < 86) {
                        if (prevEffect == 66 || prevEffect == 68) {
                            continue;
                        }
                        effectCode = 66;
                        jumpCount2 = 112;
                    } else if (animCode < 91) {
                        effectCode = 49;
                        jumpCount2 = 103;
                    } else if (animCode < 100) {
                        // Effect 55 is never chosen while bonusType is 2 or before level 29.
                        if (GameCanvas.bonusType == 2 || GameCanvas.currentLevel < 29) {
                            continue;
                        }
                        effectCode = 55;
                        jumpCount2 = 111;
                    } else {
                        // Codes 101 and 102 come here; code 100 skips to the coin flip between 116
                        // and 122 below.
                        if (animCode != 100) {
                            while (true) {
                                // Code 102 is kept, so it always resolves to effect 129. Code 101
                                // is rolled again: below 8 gives 129, 8..26 gives 87, 27..69 gives
                                // route 8, 70..85 gives route 10, and the rest give effect 165
                                // unless isPathClear(2).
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
                                        jumpCount2 = 156;
                                    } else {
                                        if (animCode < 70) {
                                            currentRoute = 8;
                                            effectCode = 31;
                                            animId = 44;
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
                                        bodyColumn = GameCanvas.randomRange(48, 80);
                                        setFrame(0, 66);
                                        setFrame(2, 2);
                                        effectCode = 165;
                                        attackCount = 0;
                                    }
                                } else {
                                    if (prevEffect == 129 || prevEffect == 130 || prevEffect == 131 || prevEffect == 132
                                            || prevEffect == 133) {
                                        continue;
                                    }
                                    effectCode = 129;
                                    jumpCount2 = 161;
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
                            jumpCount2 = 104;
                        } else {
                            if (prevEffect == 122 || prevEffect == 68) {
                                continue;
                            }
                            effectCode = 122;
                            jumpCount2 = 102;
                        }
                    }
                    break;
                }
                if (jumpCount2 > -1) {
                    // (jumpCount2 - 100) << 1 selects the x/y pair; >> 4 turns the stored values
                    // into tile indices.
                    moveToTile(frameTable[(jumpCount2 - 100 << 1) + 0] >> 4, frameTable[(jumpCount2 - 100 << 1) + 1] >> 4, false);
                }
                int walkChance = 50;
                if (animIndex[5] < 4000) {
                    // Below 4000 the walk chance falls linearly from 50 to 0. At animIndex[5] =
                    // 2000 it is 50 - 25 = 25, so animation 4 at speed 768 is picked more often as
                    // the value drops.
                    walkChance = 50 - 50 * (4000 - animIndex[5]) / 4000;
                }
                // Levels 62, 77 and 55 always use animation 17 at speed 1024.
                if (GameCanvas.randomRange(0, 100) >= walkChance && GameCanvas.currentLevel != 62
                        && GameCanvas.currentLevel != 77 && GameCanvas.currentLevel != 55) {
                    animationId = 4;
                    animationSpeed = 768;
                } else {
                    animationId = 17;
                    animationSpeed = 1024;
                }
                animId = 27;
            }
            // fall through
            case 27: {
                // Effect codes form chains within this state. Each tick handles the current code,
                // and returning to animId 26 picks a fresh effect on the next tick.
                if (effectCode == 49) {
                    handleTurn();
                } else if (effectCode == 165) {
                    bodyColumn--;
                    if (bodyColumn <= 0 && isPartDone(0)) {
                        animId = 26;
                    }
                } else if (effectCode == 56) {
                    bodyColumn--;
                    if (bodyColumn <= 0 && isPartDone(0) && !startSpecialAttack()) {
                        animId = 26;
                    }
                } else if (effectCode == 57) {
                    // This sequence teleports the actor. After the countdown it places the actor
                    // at tile (18, 3), aims it at row 5 by setting cursorX to 3 + 2, and moves it
                    // +y at 768 per tick. Control returns once the tile column/row match
                    // homeCol/cursorX on frame 5.
                    if ((flags & 1) != 0) {
                        bodyColumn--;
                        if (bodyColumn < 0) {
                            posX = 73728;
                            posY = 12288;
                            homeCol = posX >> 12;
                            cursorX = (posY >> 12) + 2;
                            setFrame(0, 5);
                            velX = 0;
                            velY = 768;
                            disable();
                            controllable = false;
                        }
                    } else if (sprites[0].animIndex == 4) {
                        if (homeCol == posX >> 12 && cursorX == posY >> 12) {
                            velX = 0;
                            velY = 0;
                            enable();
                        }
                    } else if (sprites[0].animIndex == 5 && homeCol == posX >> 12 && cursorX == posY >> 12) {
                        controllable = true;
                        setFrame(0, 1);
                        velX = 0;
                        velY = 0;
                        animId = 26;
                    }
                } else if (effectCode == 62 || effectCode == 60 || effectCode == 66 || effectCode == 64 || effectCode == 72
                        || effectCode == 116 || effectCode == 122 || effectCode == 124 || effectCode == 127 || effectCode == 128
                        || effectCode == 129 || effectCode == 145 || effectCode == 87 || effectCode == 55) {
                    // An adjacent target halts movement for this tick and leaves the effect code
                    // unchanged.
                    if (checkAdjacentTarget()) {
                        velX = 0;
                        velY = 0;
                        break;
                    }
                    if (paused) {
                        if (effectCode == 55) {
                            // The partner's effect is re-read at this point, because it may have
                            // changed since the start of the tick.
                            if (lb != null) {
                                prevEffect = lb.effectCode;
                            }
                            // A special attack starts only when the partner is not in 56 or 57 and
                            // bonusType is not 2. If startSpecialAttack returns false, the
                            // fallback effect 56 waits 48..80 ticks on frame 66.
                            if (GameCanvas.bonusType != 2 && prevEffect != 56 && prevEffect != 57) {
                                if (!startSpecialAttack()) {
                                    bodyColumn = GameCanvas.randomRange(48, 80);
                                    setFrame(0, 66);
                                    setFrame(2, 4);
                                    effectCode = 56;
                                    attackCount = 0;
                                }
                            } else {
                                animId = 26;
                            }
                        } else if (effectCode == 87) {
                            GameCanvas.setFocusActor(this);
                            setFrame(0, 135);
                            effectCode = 88;
                            // A nonzero animFrame marks a sequence that case 97 can close early;
                            // each effect sets its own value.
                            animFrame = 10;
                        } else if (effectCode == 64) {
                            if (GameCanvas.actors[13].sprites[0].animIndex == 0) {
                                if (GameCanvas.currentLevel == 88) {
                                    setFrame(0, 266);
                                    effectCode = 147;
                                    break;
                                }
                                finished = true;
                                animId = 26;
                                break;
                            }
                            adjustEnvelope(5, 2000);
                            sprites[0].looping = false;
                            sprites[0].spareY = 1;
                            setFrame(0, 162);
                            effectCode = 70;
                        } else if (effectCode == 145) {
                            sprites[0].spareY = 13;
                            setFrame(0, 180);
                            effectCode = 119;
                            animFrame = 7;
                        } else if (effectCode == 129) {
                            if (GameCanvas.currentLevel == 101) {
                                GameCanvas.resetMenuTarget();
                            }
                            sprites[0].spareY = 9;
                            setFrame(0, 130);
                            effectCode = 130;
                            animFrame = 8;
                        } else if (effectCode == 127) {
                            sprites[0].spareY = 9;
                            setFrame(0, 182);
                            effectCode = 119;
                            animFrame = 5;
                        } else if (effectCode == 128) {
                            setFrame(0, 188);
                            effectCode = 119;
                            animFrame = 6;
                        } else if (effectCode == 124) {
                            // Target 159 is only ever set together with effect 124, in the
                            // low-health pick. It also restarts the 96-tick cooldown.
                            if (jumpCount2 == 159) {
                                cooldowns[0] = 96;
                                sprites[0].spareY = 9;
                                setFrame(0, 222);
                                effectCode = 170;
                            } else if (GameCanvas.currentLevel == 55) {
                                sprites[0].spareY = 9;
                                setFrame(0, 265);
                                effectCode = 170;
                            } else {
                                sprites[0].spareY = 9;
                                setFrame(0, 191);
                                effectCode = 119;
                            }
                            animFrame = 4;
                        } else if (effectCode == 72) {
                            setFrame(0, 133);
                            effectCode = 73;
                            animFrame = 1;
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
                            bodyColumn = GameCanvas.randomRange(24, 48);
                        } else {
                            if (effectCode == 116) {
                                animFrame = 3;
                            } else if (effectCode == 122) {
                                animFrame = 2;
                            }
                            sprites[0].spareY = 9;
                            setFrame(0, 129);
                            effectCode = 117;
                        }
                    } else {
                        if (jumpCount2 == 159 && effectCode == 124) {
                            // While approaching target 159, or target 117 on level 55, the camera
                            // focus is claimed only if no slot holds it and blockTimer is low.
                            if (blockTimer <= 3 && GameCanvas.focusSlot < 0) {
                                GameCanvas.setFocusActor(this);
                            }
                        } else if (jumpCount2 == 117 && GameCanvas.currentLevel == 55 && blockTimer < 1 && GameCanvas.focusSlot < 0) {
                            GameCanvas.setFocusActor(this);
                        }
                        turnTowards(animationId, animationSpeed);
                    }
                } else if (effectCode == 88) {
                    if (sprites[0].finished) {
                        applyVelocity();
                        GameCanvas.refreshScene();
                        bodyColumn = GameCanvas.randomRange(32, 48);
                        effectCode = 89;
                        sprites[0].spareY = 9;
                        setFrame(0, 9);
                        Actor helper = GameCanvas.actors[14];
                        if (helper.sprites[0].animIndex == 0) {
                            helper.setFrame(0, 1);
                            helper.sprites[0].spareY = 3;
                        }
                    }
                } else if (effectCode == 89) {
                    // The timer is pre-decremented and compared for equality, so it must start at
                    // 1 or more. Here it starts at 32..48.
                    if (--bodyColumn == 0) {
                        effectCode = 119;
                        setFrame(0, 136);
                    }
                } else if (effectCode == 147) {
                    if (isPartDone(0)) {
                        bodyColumn = GameCanvas.randomRange(16, 32);
                        setFrame(0, 9);
                        effectCode = 148;
                    }
                } else if (effectCode == 148) {
                    if (--bodyColumn == 0) {
                        bodyColumn = GameCanvas.randomRange(16, 32);
                        if (sprites[0].animIndex == 9) {
                            setFrame(0, 66);
                        } else {
                            GameCanvas.setFrame(58, 0);
                            if (GameCanvas.actors[13].sprites[0].animIndex == 1) {
                                sprites[0].looping = false;
                                sprites[0].spareY = 1;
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
                        adjustEnvelope(5, 500);
                        GameCanvas.setFrame(59, 0);
                        setFrame(0, 228);
                        effectCode = 132;
                    }
                } else if (effectCode == 132) {
                    if (sprites[0].finished && GameCanvas.randomRange(0, 100) < 50) {
                        // frameTable values are shifted by 8 to convert them to position units.
                        GameCanvas.spawnParticle(63, 0, 14, frameTable[142] << 8, frameTable[143] << 8, 32);
                        GameCanvas.actors[46].setFrame(0, 2);
                        setFrame(0, 229);
                        effectCode = 133;
                    }
                } else if (effectCode == 133) {
                    if (sprites[0].finished && GameCanvas.currentLevel != 102) {
                        setFrame(0, 230);
                        effectCode = 119;
                        animFrame = 0;
                        GameCanvas.actors[46].setFrame(0, 1);
                    }
                    int frame = sprites[0].frameIndex;
                    // The trigger fires only on subframe 0, so each listed frame fires actor 46
                    // once rather than on every tick it is shown.
                    if (sprites[0].subFrameIndex == 0 && (frame == 4 || frame == 6 || frame == 10 || frame == 12)) {
                        GameCanvas.actors[46].sprites[1].triggerFrame(3);
                    }
                } else if (effectCode == 170) {
                    // The frame that sets actor 31 depends on the level: frame 15 on level 55 and
                    // frame 5 elsewhere.
                    if (GameCanvas.currentLevel == 55 && sprites[0].frameIndex == 15
                            || GameCanvas.currentLevel != 55 && sprites[0].frameIndex == 5) {
                        GameCanvas.actors[31].setFrame(0, 1);
                    }
                    if (sprites[0].finished) {
                        adjustEnvelope(5, -2000);
                        sprites[0].spareY = 6;
                        effectCode = 126;
                        applyVelocity();
                        GameCanvas.setFrame(49, 0);
                        setFrame(0, 3);
                        animId = 26;
                        GameCanvas.refreshScene();
                    }
                } else if (effectCode == 126) {
                    if (sprites[0].finished) {
                        if (GameCanvas.currentLevel == 55) {
                            GameCanvas.actors[31].sprites[0].spareY = 3;
                        }
                        GameCanvas.setFrame(49, 0);
                        applyVelocity();
                        setFrame(1, -1);
                        setFrame(0, 2);
                        animId = 26;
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
                        adjustEnvelope(5, -2000);
                        setFrame(1, 5);
                        sprites[0].spareY = 6;
                        setFrame(0, 217);
                        effectCode = 121;
                        animFrame = 0;
                    }
                } else if (effectCode == 121) {
                    if (sprites[0].finished) {
                        setFrame(1, -1);
                        applyVelocity();
                        setFrame(0, 9);
                        animId = 26;
                        animFrame = 0;
                    }
                } else if (effectCode == 119) {
                    if (sprites[0].finished) {
                        applyVelocity();
                        sprites[0].spareY = 6;
                        setFrame(0, 9);
                        animId = 26;
                        animFrame = 0;
                    }
                } else if (effectCode == 70 || effectCode == 73) {
                    if (isPartDone(0)) {
                        if (effectCode == 73) {
                            setFrame(0, 137);
                            effectCode = 75;
                        } else {
                            effectCode = 69;
                        }
                        bodyColumn = GameCanvas.randomRange(24, 48);
                    }
                } else if (effectCode == 69 || effectCode == 75) {
                    bodyColumn--;
                    if (bodyColumn <= 0) {
                        if (effectCode == 75) {
                            setFrame(0, 134);
                            effectCode = 74;
                            animFrame = 0;
                        } else {
                            // On levels 88..91, finishing effect 69 sends actor 3 into state 2 and
                            // sets a 50-tick camera delay.
                            if (GameCanvas.currentLevel >= 88 && GameCanvas.currentLevel <= 91) {
                                Actor block = GameCanvas.actors[3];
                                block.animId = 2;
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
                    bodyColumn--;
                    if (bodyColumn <= 0) {
                        // Effects 71 and 74 wait for both the timer and the animation; effect 68
                        // needs only the timer.
                        if ((effectCode == 71 || effectCode == 74) && !isPartDone(0)) {
                            break;
                        }
                        sprites[0].spareY = 6;
                        if (effectCode == 71) {
                            if (GameCanvas.currentLevel == 90) {
                                remainingTurns = 0;
                            }
                            GameCanvas.setFrame(56, 0);
                        }
                        animId = 26;
                    }
                }
                // Any branch that returned to state 26 ends the routine here once remainingTurns
                // is used up, rather than picking another effect.
                if (remainingTurns <= 0 && animId == 26) {
                    GameCanvas.setFrame(54, 0);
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
                setFrame(0, cooldown2 + direction);
                velX = 0;
                velY = 0;
                lastNote = -1;
                animId = 29;
            }
            // fall through
            case 29: {
                if (GameCanvas.gameState2 == 2 && checkAdjacentTarget()) {
                    velX = 0;
                    velY = 0;
                    break;
                }
                // Turns count down only while the actor is not player-controllable.
                if (!controllable) {
                    remainingTurns--;
                }
                if (remainingTurns <= 0 && isPartDone(0)) {
                    if (active) {
                        if (GameCanvas.currentLevel == 26) {
                            GameCanvas.setFrame(20, 0);
                        } else {
                            GameCanvas.setFrame(19, 0);
                            controllable = true;
                        }
                        active = false;
                    }
                    finished = true;
                }
                break;
            }
            case 32: {
                int tileX = GameCanvas.actors[19].posX >> 12;
                int tileY = GameCanvas.actors[19].posY >> 12;
                moveToTile(tileX, tileY, false);
                lastTileX = tileX;
                lastTileY = tileY;
                animId = 3;
                break;
            }
            case 38: {
                if (animFrame != 0) {
                    // jumpCount stores the state to return to; case 98 restores it once the
                    // closing frame of the interrupted sequence has played.
                    jumpCount = 38;
                    animId = 97;
                    break;
                }
                moveToTile(frameTable[(jumpCount2 - 100 << 1) + 0] >> 4, frameTable[(jumpCount2 - 100 << 1) + 1] >> 4, false);
                // About half the time the actor walks via state 3 with animation 4. Route 14 and
                // level 70 always take state 5 with animation 17.
                if (GameCanvas.randomRange(0, 2) != 0 && currentRoute != 14 && GameCanvas.currentLevel != 70) {
                    animId = 3;
                    break;
                }
                animId = 5;
                break;
            }
            case 39:
            case 40: {
                Actor target;
                if (animId == 39) {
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
                // Unblocked neighbours of the target are tried in shuffled order. formation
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
                        formation = 1;
                    } else if (dirOrder[n] == 3) {
                        formation = 2;
                    } else if (dirOrder[n] == 1) {
                        formation = 0;
                    } else {
                        formation = 3;
                    }
                    break;
                }
                // If all four sides are blocked, dx/dy still hold the last offset tried and
                // formation keeps its previous value.
                moveToTile(tileX + dx, tileY + dy, false);
                animId = 3;
                break;
            }
            case 41: {
                turnTowards(48, 512);
                if (paused) {
                    finished = true;
                }
                break;
            }
            case 42: {
                moveToTile(GameCanvas.actors[3].posX >> 12, GameCanvas.actors[3].posY >> 12, true);
                animId = 41;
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
                animId = 3;
                break;
            }
            case 44: {
                // cursorY/guardRow are the only values this loop tests, so each pickSpawnTile call
                // has to change them or the loop repeats the same blocked tile.
                do {
                    pickSpawnTile(203 + GameCanvas.randomRange(0, 3), 1);
                } while (GameCanvas.isTileBlocked(cursorY, guardRow, 1));
                moveToTile(cursorY, guardRow, false);
                animId = 3;
                break;
            }
            case 45: {
                int tileX = GameCanvas.actors[8].posX >> 12;
                int tileY = GameCanvas.actors[8].posY >> 12;
                if (moveToTile(tileX, tileY, false)) {
                    lastTileX = tileX;
                    lastTileY = tileY;
                    animId = 3;
                    break;
                }
                effectCode = -1;
                currentRoute = -1;
                break;
            }
            case 46: {
                setFrame(0, 70);
                animId = 47;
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
                setFrame(0, cooldown2 + direction);
                animId = 49;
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
                            GameCanvas.spawnParticle(63, 0, 14, frameTable[144] << 8, frameTable[145] << 8, 32);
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
                flags &= ~1;
                GameCanvas.placeSprite(sprites[0]);
                animId = 51;
            }
            // fall through
            case 51: {
                if (isPartDone(0)) {
                    applyVelocity();
                    setFrame(0, 9);
                    GameCanvas.actors[4].animId = 22;
                    animId = -1;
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
                animId = 53;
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
                    if (paused) {
                        if (GameCanvas.currentLevel == 91) {
                            setFrame(0, 8 + direction);
                            effectCode = 112;
                            attackCount++;
                            break;
                        }
                        if ((block.flags & 1) != 0) {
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
                        if (block.carryCount == 0 && block.animId != 3) {
                            if (misplaced) {
                                animId = 52;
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
                        if (block.animId == 3) {
                            animId = 52;
                            break;
                        }
                        if (block.carryCount > 0) {
                            setFrame(0, 8 + direction);
                            effectCode = 112;
                        }
                        break;
                    }
                    turnTowards(17, 1024);
                    break;
                }
                if (effectCode == 112) {
                    if (block.animId == 3) {
                        animId = 52;
                    }
                    break;
                }
                // If someone picks up the block mid-push, the push is abandoned and attackCount
                // rises by 3.
                if (block.carryCount > 0) {
                    attackCount += 3;
                    animId = 52;
                    break;
                }
                if (effectCode == 114) {
                    // The sideways push frames 168 and 169 move the block on frame 6, subframe 0.
                    // The other frames move it only after the animation finishes.
                    if (frame != 169 && frame != 168) {
                        if (isPartDone(0)) {
                            if (block.animId != 3 && block.carryCount == 0) {
                                attackCount++;
                                block.animId = 2;
                                block.direction = direction;
                            }
                            applyVelocity();
                            setFrame(0, 0 + direction);
                            effectCode = 115;
                        }
                        break;
                    }
                    if (sprites[0].frameIndex == 6 && sprites[0].subFrameIndex == 0) {
                        if (block.animId != 3 && block.carryCount == 0) {
                            attackCount++;
                            block.animId = 2;
                            block.direction = direction;
                        }
                        break;
                    }
                    if (isPartDone(0)) {
                        attackCount++;
                        applyVelocity();
                        setFrame(0, 0 + direction);
                        effectCode = 115;
                    }
                    break;
                }
                if (effectCode == 115 && block.animId == 1) {
                    animId = 52;
                }
                break;
            }
            case 58: {
                handleTurn();
                break;
            }
            case 59: {
                Actor mate = GameCanvas.actors[18];
                // difficultyStatic is set to 1 by the gate sequence in case 81. That path places
                // actor 18 on this actor with sprite set 55; otherwise actor 18 uses set 26 and
                // state 8.
                if (difficultyStatic == 1) {
                    mate.sprites[0].map = GameCanvas.sprites[55];
                    mate.posX = posX;
                    mate.posY = posY;
                    mate.animId = 2;
                } else {
                    mate.sprites[0].map = GameCanvas.sprites[26];
                    mate.animId = 8;
                }
                GameCanvas.stopSound();
                GameCanvas.playSound(10, 0);
                GameCanvas.frozen = true;
                animId = 60;
            }
            // fall through
            case 60: {
                Actor mate = GameCanvas.actors[18];
                followTarget(mate, false);
                if (mate.animId == 5) {
                    if (blockTimer == 2) {
                        animId = 61;
                    } else if (blockTimer > 2 && blockTimer <= 4) {
                        turnTowards(48, 512);
                    } else if (paused) {
                        mate.animId = 2;
                    }
                } else if (mate.animId == 1) {
                    // On level 15 the actor keeps sliding in its facing direction while terrain is
                    // 0. A lastNote of -1 keeps the current direction.
                    if (GameCanvas.currentLevel == 15) {
                        if (lastNote != -1) {
                            direction = lastNote;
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
                        animId = 58;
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
                if (lastNote >= 0) {
                    direction = lastNote;
                    lastNote = -1;
                }
                bodyColumn = GameCanvas.randomRange(12, 24);
                setFrame(0, 91 + direction);
                velX = 0;
                velY = 0;
                lastNote = -1;
                animId = 62;
            }
            // fall through
            case 62: {
                bodyColumn--;
                if (bodyColumn <= 0) {
                    Actor mate = GameCanvas.actors[18];
                    if (sprites[0].animIndex == 91 + direction) {
                        followTarget(mate, false);
                        setFrame(0, 21 + direction);
                    }
                    if (sprites[0].animIndex == 21 + direction) {
                        if (paused) {
                            if (mate.animId == 5) {
                                // The 20% roll is skipped on level 14, where the branch never
                                // succeeds, and on levels 107 and 99, where it always succeeds.
                                if (GameCanvas.currentLevel != 14 && (GameCanvas.currentLevel == 107 || GameCanvas.currentLevel == 99
                                        || GameCanvas.randomRange(0, 100) < 20)) {
                                    GameCanvas.setFrame(47, 0);
                                    GameCanvas.refreshScene();
                                    adjustEnvelope(5, 500);
                                    adjustEnvelope(7, -500);
                                    adjustEnvelope(6, -500);
                                    mate.setFrame(0, -1);
                                    mate.animId = 0;
                                    controllable = true;
                                    attackCount += 5;
                                    effectCode = -1;
                                    GameCanvas.stopSound();
                                } else {
                                    animId = 60;
                                }
                            } else {
                                animId = 60;
                            }
                        } else {
                            turnTowards(21, 1024);
                        }
                    }
                }
                break;
            }
            case 65: {
                if (animFrame != 0) {
                    jumpCount = 65;
                    animId = 97;
                    break;
                }
                resetParts();
                sprites[0].spareY = 6;
                followTarget(GameCanvas.actors[4], false);
                animId = 66;
            }
            // fall through
            case 66: {
                if (paused) {
                    velX = 0;
                    velY = 0;
                    lastNote = -1;
                    if (checkAdjacentTarget()) {
                        velX = 0;
                        velY = 0;
                        break;
                    }
                    int frame;
                    // Frames 8..15 are the stand poses set below (8 + direction, or 12 + direction
                    // on terrain 2). Once one is showing, the actor only counts down the 48-tick
                    // hold before releasing control.
                    if ((frame = sprites[0].animIndex) >= 8 && frame <= 11 || frame >= 12 && frame <= 15) {
                        bodyColumn--;
                        if (bodyColumn <= 0) {
                            controllable = true;
                            effectCode = -1;
                        }
                        break;
                    }
                    int terrain = GameCanvas.getTerrainAt(posX, posY);
                    GameCanvas.setFrame(27, 0);
                    bodyColumn = 48;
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
                animId = 68;
            }
            // fall through
            case 68: {
                if (checkInterrupted()) {
                    break;
                }
                int frame = sprites[0].animIndex;
                int ballX = GameCanvas.bulletXs[11] >> 12;
                int ballY = GameCanvas.bulletYs[11] >> 12;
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
                        if (GameCanvas.cameraTarget4 != null && roll < 7
                                || GameCanvas.cameraTarget4 == null && roll < 1) {
                            if (dirOrder[n] != 0 && dirOrder[n] != 1) {
                                offX *= 2;
                            } else {
                                offY *= 2;
                            }
                            moved = moveToTile(ballX + offX, ballY + offY, false);
                            formation = dirOrder[n];
                        } else if (GameCanvas.holdMode) {
                            moved = moveToTile(ballX, ballY + 1, false);
                            formation = 0;
                        } else {
                            moved = moveToTile(ballX + offX, ballY + offY, false);
                            formation = dirOrder[n];
                        }
                        if (moved) {
                            break;
                        }
                    }
                    if (n == 4) {
                        break;
                    }
                } else if ((ballX - homeCol < 0 ? -(ballX - homeCol) : ballX - homeCol) > 2
                        || (ballY - cursorX < 0 ? -(ballY - cursorX) : ballY - cursorX) > 2) {
                    animId = 67;
                    break;
                }
                // Frames 91..94 are the aim pose (91 + direction), held for bodyColumn ticks. A
                // ball one tile ahead leads to frames 115/84/168/169; a ball two tiles ahead leads
                // to frames 164..167.
                if (frame >= 91 && frame <= 94) {
                    if (!paused) {
                        break;
                    }
                    bodyColumn--;
                    // In hold mode, a ball directly ahead in direction 0 switches to frame 40 for
                    // 32 ticks instead of kicking.
                    if (GameCanvas.holdMode && direction == 0 && ballX == homeCol && ballY == cursorX - 1) {
                        bodyColumn = 32;
                        velX = 0;
                        velY = 0;
                        lastNote = -1;
                        setFrame(0, 40);
                        break;
                    }
                    if (!GameCanvas.holdMode && direction == 0 && ballX == homeCol && ballY == cursorX - 1
                            || direction == 1 && ballX == homeCol && ballY == cursorX + 1
                            || direction == 2 && ballX == homeCol - 1 && ballY == cursorX
                            || direction == 3 && ballX == homeCol + 1 && ballY == cursorX) {
                        if (bodyColumn <= 0) {
                            // A ball not on terrain 0 cannot be played, so the routine restarts.
                            if (GameCanvas.getTerrainAt(GameCanvas.bulletXs[11], GameCanvas.bulletYs[11]) != 0) {
                                animId = 67;
                            } else {
                                velX = 0;
                                velY = 0;
                                lastNote = -1;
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
                    if (direction == 0 && ballX == homeCol && ballY == cursorX - 2
                            || direction == 1 && ballX == homeCol && ballY == cursorX + 2
                            || direction == 2 && ballX == homeCol - 2 && ballY == cursorX
                            || direction == 3 && ballX == homeCol + 2 && ballY == cursorX) {
                        if (bodyColumn <= 0) {
                            if (GameCanvas.getTerrainAt(GameCanvas.bulletXs[11], GameCanvas.bulletYs[11]) != 0) {
                                animId = 67;
                            } else {
                                velX = 0;
                                velY = 0;
                                lastNote = -1;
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
                    animId = 67;
                    break;
                }
                if (frame == 40) {
                    // While the hold lasts, each tick has a small chance (a roll of 0 out of
                    // 0..50) to end hold mode and go to state 69.
                    if (GameCanvas.holdMode && (--bodyColumn >= 0 || !isPartDone(0))) {
                        if (GameCanvas.randomRange(0, 50) == 0) {
                            GameCanvas.holdMode = false;
                            GameCanvas.holdAngle = 0;
                            animId = 69;
                        }
                    } else {
                        animId = 67;
                    }
                } else if (frame != 115 && frame != 84 && frame != 168 && frame != 169) {
                    if (frame == 164 || frame == 165 || frame == 166 || frame == 167) {
                        int distX = ballX - homeCol < 0 ? -(ballX - homeCol) : ballX - homeCol;
                        int distY = ballY - cursorX < 0 ? -(ballY - cursorX) : ballY - cursorX;
                        if (distX <= 2 && distY <= 2) {
                            if (isPartDone(0)) {
                                velX = 0;
                                velY = 0;
                                lastNote = -1;
                                if (direction == 0 && (ballX != homeCol || ballY != cursorX - 2)
                                        || direction == 1 && (ballX != homeCol || ballY != cursorX + 2)
                                        || direction == 2 && (ballX != homeCol - 2 || ballY != cursorX)
                                        || direction == 3 && (ballX != homeCol + 2 || ballY != cursorX)) {
                                    animId = 67;
                                } else if (GameCanvas.holdMode) {
                                    // Addition binds before the mask, so the angle wraps into
                                    // 0..31. Adding 124 equals subtracting 4 modulo 32; for
                                    // example, 2 becomes 126 & 31 = 30.
                                    GameCanvas.holdAngle = GameCanvas.holdAngle + 124 & 0x1f;
                                    animId = 67;
                                } else if (GameCanvas.randomRange(0, 10) < 3) {
                                    GameCanvas.kickPower = 1280;
                                    GameCanvas.kickDirection = direction;
                                    animId = 67;
                                } else {
                                    animId = 69;
                                }
                            }
                            break;
                        }
                        animId = 67;
                        break;
                    }
                    if (paused) {
                        direction = formation;
                        velX = 0;
                        velY = 0;
                        lastNote = -1;
                        bodyColumn = 8;
                        setFrame(0, 91 + direction);
                        break;
                    }
                } else {
                    int distX = ballX - homeCol < 0 ? -(ballX - homeCol) : ballX - homeCol;
                    int distY = ballY - cursorX < 0 ? -(ballY - cursorX) : ballY - cursorX;
                    // The adjacent kick needs the ball within one tile on both axes and the
                    // animation finished. It sets kickPower to 1280 in the facing direction.
                    if (distX <= 1 && distY <= 1) {
                        if (isPartDone(0)) {
                            GameCanvas.kickPower = 1280;
                            GameCanvas.kickDirection = direction;
                            adjustEnvelope(5, 300);
                            animId = 67;
                            attackCount++;
                        }
                    } else {
                        animId = 67;
                    }
                }
                turnTowards(17, 1024);
                break;
            }
            case 69: {
                // The ball's direction from bullet 0, halved, picks one of four frames starting at
                // 259. Quadrants 1, 2 and 3 map to 2, 0 and 3, and anything else maps to 1.
                int quadrant = GameCanvas.directionOf(GameCanvas.bulletXs[11] - GameCanvas.bulletXs[0],
                        GameCanvas.bulletYs[11] - GameCanvas.bulletYs[0]) >> 1;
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
                if (GameCanvas.getTerrainAt(GameCanvas.bulletXs[11], GameCanvas.bulletYs[11]) == 0) {
                    posX = GameCanvas.bulletXs[11];
                    posY = GameCanvas.bulletYs[11];
                    // The first actor to reach the ball with no camera target takes the camera and
                    // wanders for 16..48 ticks through states 72/73.
                    if (GameCanvas.cameraTarget4 == null) {
                        GameCanvas.cameraTarget4 = this;
                        bodyColumn = GameCanvas.randomRange(16, 48);
                        animId = 72;
                        break;
                    }
                    attackCount++;
                    if (GameCanvas.currentLevel == 41) {
                        GameCanvas.cameraTarget4 = this;
                        bodyColumn = GameCanvas.randomRange(16, 48);
                        animId = 72;
                        adjustEnvelope(5, 1000);
                        GameCanvas.playerSprite.animIndex = -1;
                        GameCanvas.setMenuState(7);
                        GameCanvas.resetMenuTarget();
                        break;
                    }
                    animId = 70;
                    break;
                }
                animId = 67;
                break;
            }
            case 70: {
                if (checkInterrupted()) {
                    break;
                }
                int quadrant = GameCanvas.directionOf(GameCanvas.bulletXs[11] - GameCanvas.bulletXs[0],
                        GameCanvas.bulletYs[11] - GameCanvas.bulletYs[0]) >> 1;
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
                if (GameCanvas.getTerrainAt(GameCanvas.bulletXs[11], GameCanvas.bulletYs[11]) == 0) {
                    posX = GameCanvas.bulletXs[11];
                    posY = GameCanvas.bulletYs[11];
                    // The actor stays in state 70 until the ball carries it into a new tile, then
                    // follows it every tick in state 71.
                    if (oldTileX == posX >> 12 && oldTileY == posY >> 12) {
                        break;
                    }
                    animId = 71;
                    break;
                }
                animId = 67;
                break;
            }
            case 71: {
                if (checkInterrupted()) {
                    break;
                }
                int quadrant = GameCanvas.directionOf(GameCanvas.bulletXs[11] - GameCanvas.bulletXs[0],
                        GameCanvas.bulletYs[11] - GameCanvas.bulletYs[0]) >> 1;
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
                if (GameCanvas.getTerrainAt(GameCanvas.bulletXs[11], GameCanvas.bulletYs[11]) == 0) {
                    posX = GameCanvas.bulletXs[11];
                    posY = GameCanvas.bulletYs[11];
                    break;
                }
                animId = 67;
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
                    animId = 73;
                    attackCount++;
                } else {
                    direction = -1;
                    break;
                }
            }
            // fall through
            case 73: {
                // bodyColumn is the wander budget. On each arrival with budget left, the actor
                // takes another step; once it runs out, the actor releases the camera and restarts
                // at state 67.
                bodyColumn--;
                if (paused) {
                    if (bodyColumn < 0) {
                        GameCanvas.cameraTarget4 = null;
                        GameCanvas.resetCamera();
                        animId = 67;
                        GameCanvas.setFrame(34, 0);
                        break;
                    }
                    animId = 72;
                    break;
                }
                turnTowards(17, 1024);
                break;
            }
            case 74: {
                int partLayer = GameCanvas.actors[8].sprites[1].spareY;
                // Part 0's spareY is set one above that of actor 8's part 1.
                sprites[0].spareY = partLayer + 1;
                setFrame(0, 178);
                animId = 75;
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
                        attackCount++;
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
                    // Level 126 waits 80 ticks, then walks to the hitTable tile. Elsewhere the
                    // prompt repeats every 320 ticks until this actor meets actor 4.
                    bodyColumn = 80;
                } else {
                    bodyColumn = 320;
                }
                effectCode = 76;
                animId = 77;
                break;
            }
            case 77: {
                bodyColumn--;
                Actor guide = GameCanvas.actors[6];
                if (effectCode == 77) {
                    if (bodyColumn <= 0) {
                        effectCode = 78;
                        moveToTile(frameTable[18] >> 4, frameTable[19] >> 4, false);
                    }
                    break;
                }
                if (effectCode == 78) {
                    if (paused) {
                        GameCanvas.setFrame(30, 0);
                        paused = false;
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
                            followTarget(guide, true);
                            turnTowards(17, 1024);
                        }
                        break;
                    }
                    if (guide.sprites[0].animIndex == 1) {
                        pauseTicks = 4;
                        controllable = true;
                    }
                    break;
                }
                if (effectCode == 80) {
                    if (paused) {
                        velX = 0;
                        velY = 0;
                        lastNote = -1;
                        setFrame(0, 8 + direction);
                        effectCode = 81;
                        break;
                    }
                    if (GameCanvas.actionState == 21 && GameCanvas.actionPressed) {
                        effectCode = 80;
                        followTarget(guide, true);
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
                            followTarget(guide, true);
                            turnTowards(17, 1024);
                        }
                    }
                    break;
                }
                if (effectCode == 76) {
                    if (GameCanvas.currentLevel == 126) {
                        if (bodyColumn <= 0) {
                            moveToTile(hitTable[0] >> 4, hitTable[1] >> 4, false);
                            effectCode = 101;
                            break;
                        }
                    } else {
                        // Below 288, at least 32 ticks have passed since the 320-tick start.
                        if (bodyColumn < 288 && GameCanvas.isSelectedTarget(sprites[0], GameCanvas.actors[4].sprites[0], false)) {
                            bodyColumn = 32;
                            effectCode = 77;
                            velX = 0;
                            velY = 0;
                            lastNote = -1;
                            setFrame(0, 76);
                            break;
                        }
                        if (bodyColumn <= 0) {
                            bodyColumn = 320;
                            GameCanvas.showPrompt(0, 179, -1, 0, -1, 1, null, -1);
                        }
                    }
                    if (paused) {
                        spawnAt(200);
                    }
                    turnTowards(48, 512);
                    break;
                }
                if (effectCode == 101) {
                    if (paused) {
                        effectCode = 102;
                        velX = 0;
                        velY = 0;
                        lastNote = -1;
                        setFrame(0, 3);
                        // This is a handshake between slots 0 and 1. Actor 1 sends actor 0 (state
                        // 84, effect 99) to two tiles at +x of the hitTable tile. On arrival,
                        // actor 0 sets actor 1 to effect 103, and actor 1 then finishes both
                        // below.
                        GameCanvas.actors[0].effectCode = 99;
                        GameCanvas.actors[0].moveToTile((hitTable[0] >> 4) + 2, hitTable[1] >> 4, false);
                        break;
                    }
                    turnTowards(48, 512);
                    break;
                }
                // Only effect 103 with a finished animation gets past this check.
                if (effectCode == 102 || effectCode != 103 || !sprites[0].finished) {
                    break;
                }
                GameCanvas.setFrame(52, 0);
                GameCanvas.actors[0].applyVelocity();
                GameCanvas.actors[0].sprites[0].spareY = 6;
                GameCanvas.actors[0].setFrame(0, 9);
                GameCanvas.actors[0].controllable = true;
                GameCanvas.actors[0].attackCount = 8;
                applyVelocity();
                setFrame(0, 9);
                controllable = true;
                attackCount = 8;
                break;
            }
            case 80: {
                effectCode = 82;
                int tileX = GameCanvas.actors[42].posX >> 12;
                int tileY = GameCanvas.actors[42].posY >> 12;
                tileY += 3;
                moveToTile(tileX, tileY, false);
                GameCanvas.actors[42].sprites[0].flags &= ~0x80;
                animId = 81;
            }
            // fall through
            case 81: {
                Actor gate = GameCanvas.actors[42];
                if (effectCode == 82) {
                    if (paused) {
                        GameCanvas.resetMenuTarget();
                        // The wait is a multiple of 16 between 80 and 176 ticks.
                        bodyColumn = GameCanvas.randomRange(5, 11) * 16;
                        setFrame(0, 40);
                        velX = 0;
                        velY = 0;
                        lastNote = -1;
                        effectCode = 83;
                    } else {
                        turnTowards(17, 1024);
                    }
                }
                if (effectCode == 83) {
                    // The post-decrement compares the old value, so a wait of N ends on the (N +
                    // 1)th tick. Until then, the gate and this actor swap frames each time the
                    // gate animation ends.
                    if (bodyColumn-- == 0) {
                        gate.setFrame(0, 10);
                        gate.sprites[0].looping = false;
                        difficultyStatic = 1;
                        animId = 59;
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
                animId = 41;
                break;
            }
            case 83: {
                effectCode = 98;
                animId = 84;
            }
            // fall through
            case 84: {
                if (effectCode == 98) {
                    break;
                }
                if (effectCode == 99) {
                    if (paused) {
                        GameCanvas.actors[1].effectCode = 103;
                        GameCanvas.actors[1].setFrame(0, 263);
                        sprites[0].spareY = 7;
                        effectCode = 100;
                        velX = 0;
                        velY = 0;
                        lastNote = -1;
                        setFrame(0, 264);
                        attackCount = 8;
                        GameCanvas.actors[1].attackCount = 8;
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
                bodyColumn = 48;
                velX = 0;
                velY = 0;
                lastNote = -1;
                setFrame(0, 11);
                effectCode = 104;
                animId = 86;
            }
            // fall through
            case 86: {
                Actor player = GameCanvas.actors[4];
                bodyColumn--;
                if (effectCode == 104 && bodyColumn <= 0) {
                    bodyColumn = 80;
                    shuffleBytes(dirOrder, 4);
                    effectCode = 105;
                    attackCount++;
                }
                if (effectCode == 105) {
                    if (GameCanvas.actionState != 23) {
                        currentRoute = -1;
                        effectCode = -1;
                    }
                    if (GameCanvas.actionPressed) {
                        bodyColumn = 80;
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
                                if (GameCanvas.collisionMap != null) {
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
                                            if (GameCanvas.collisionMap[cellY * GameCanvas.mapWidth + cellX] == 1) {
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
                                    // formation faces the player.
                                    if (dirOrder[n] == 0) {
                                        formation = 1;
                                        break;
                                    }
                                    if (dirOrder[n] == 3) {
                                        formation = 2;
                                        break;
                                    }
                                    if (dirOrder[n] == 1) {
                                        formation = 0;
                                        break;
                                    }
                                    formation = 3;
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
                    if (paused) {
                        // With escape set, the actor turns to frame 30 if the player is at greater
                        // x, otherwise to frame 29, instead of starting the 208 + formation move.
                        if (escape) {
                            if (player.posX > posX) {
                                setFrame(0, 30);
                                attackCount++;
                            } else {
                                setFrame(0, 29);
                                attackCount++;
                            }
                        } else {
                            velX = 0;
                            velY = 0;
                            lastNote = -1;
                            sprites[0].looping = false;
                            effectCode = 109;
                            setFrame(0, 208 + formation);
                        }
                    }
                    if (bodyColumn <= 0) {
                        velX = 0;
                        velY = 0;
                        lastNote = -1;
                        effectCode = 108;
                    }
                }
                if (effectCode == 108) {
                    attackCount = 0;
                    if (GameCanvas.actionPressed) {
                        animId = 85;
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
                    // attackCount.
                    int stepX = DIR_OFFSETS[(formation << 1) + 0] * 16 << 8;
                    int stepY = DIR_OFFSETS[(formation << 1) + 1] * 16 << 8;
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
                        attackCount++;
                    }
                    velX = 0;
                    velY = 0;
                    lastNote = -1;
                    setFrame(0, 8 + formation);
                    shuffleBytes(dirOrder, 4);
                    effectCode = 105;
                }
                if (effectCode == 110) {
                    if (paused) {
                        settle();
                        effectCode = 111;
                        velX = 0;
                        velY = 0;
                        lastNote = -1;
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
                    // Side 1 is never used here, so formation is 1, 2 or 3 and frame 223 +
                    // (formation - 1) stays within 223..225.
                    if (dirOrder[n] == 1 || !moveToTile(tileX + DIR_OFFSETS[(dirOrder[n] << 1) + 0],
                            tileY + DIR_OFFSETS[(dirOrder[n] << 1) + 1], false)) {
                        n++;
                        continue;
                    }
                    if (dirOrder[n] == 0) {
                        formation = 1;
                    } else if (dirOrder[n] == 3) {
                        formation = 3;
                    } else {
                        formation = 2;
                    }
                    break;
                }
                if (n == 4) {
                    currentRoute = -1;
                    effectCode = -1;
                    break;
                }
                lastTileX = tileX;
                lastTileY = tileY;
                effectCode = 135;
                animId = 88;
            }
            // fall through
            case 88: {
                if (remainingTurns <= 0 && isPartDone(0)) {
                    attackCount += 2;
                    adjustEnvelope(5, 2000);
                    GameCanvas.actors[47].setFrame(0, 0);
                    finished = true;
                    break;
                }
                if (effectCode == 135) {
                    if (paused) {
                        int tileX = GameCanvas.actors[47].posX >> 12;
                        int tileY = GameCanvas.actors[47].posY >> 12;
                        // The sequence continues only if actor 47 is still on the tile recorded at
                        // the start; otherwise the routine ends.
                        if (tileX == lastTileX && tileY == lastTileY) {
                            GameCanvas.actors[47].setFrame(0, 1);
                            setFrame(0, 223 + (formation - 1));
                            effectCode = 136;
                            attackCount++;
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
                    attackCount++;
                    GameCanvas.actors[47].setFrame(0, 0);
                    animId = 87;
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
                        } while (GameCanvas.isTileBlocked(cursorY, guardRow, 2));
                        moveToTile(cursorY, guardRow, false);
                        effectCode = 156;
                        break;
                    }
                    if (roll < 88) {
                        if (animIndex[5] >= 4000 || GameCanvas.currentLevel < 51 || cooldowns[0] != 0
                                || GameCanvas.randomRange(0, 10000) >= 8000 - animIndex[5]) {
                            continue;
                        }
                        cooldowns[0] = 96;
                        effectCode = 157;
                        jumpCount2 = 167;
                    } else if (roll < 94) {
                        effectCode = 152;
                        jumpCount2 = 116;
                    } else {
                        effectCode = 150;
                        jumpCount2 = 166;
                    }
                    // Target 167 reads frameTable pair 134/135, target 116 reads 32/33, and target
                    // 166 reads 132/133.
                    moveToTile(frameTable[(jumpCount2 - 100 << 1) + 0] >> 4, frameTable[(jumpCount2 - 100 << 1) + 1] >> 4, false);
                    break;
                }
                if (GameCanvas.randomRange(0, 2) != 0 && GameCanvas.bonusType != 2) {
                    animationId = 17;
                    animationSpeed = 1024;
                } else {
                    animationId = 4;
                    animationSpeed = 768;
                }
                animId = 92;
            }
            // fall through
            case 92: {
                // The routine ends only when part 0 is done and its spareY is back at 6.
                if (remainingTurns <= 0 && isPartDone(0) && sprites[0].spareY == 6) {
                    effectCode = 149;
                    finished = true;
                    break;
                }
                if (effectCode != 150 && effectCode != 152 && effectCode != 156 && effectCode != 157 && effectCode != 168) {
                    if (effectCode == 154) {
                        if (sprites[0].finished) {
                            applyVelocity();
                            sprites[0].spareY = 6;
                            setFrame(0, 9);
                            animId = 91;
                            animFrame = 0;
                        }
                        break;
                    }
                    // The short-circuit means bodyColumn is decremented only for effect 155, and
                    // the equality check needs it to start at 1 or more.
                    if (effectCode == 155 && --bodyColumn == 0) {
                        if (GameCanvas.bellTimer != 0 && GameCanvas.bonusType != 2) {
                            animId = 67;
                        } else {
                            animId = 91;
                        }
                    }
                    break;
                }
                if (paused) {
                    if (effectCode == 156) {
                        // With bonusType 2, a roll below 90 keeps the actor working. A further
                        // 1-in-5 roll waits on frame 66 if the path is not clear; otherwise the
                        // actor walks to the frameTable 156/157 tile.
                        if (GameCanvas.bonusType == 2 && GameCanvas.randomRange(0, 100) < 90) {
                            if (GameCanvas.randomRange(0, 5) == 0 && !isPathClear(2)) {
                                bodyColumn = GameCanvas.randomRange(48, 80);
                                setFrame(0, 66);
                                effectCode = 155;
                                attackCount = 0;
                                break;
                            }
                            effectCode = 168;
                            moveToTile(frameTable[156] >> 4, frameTable[157] >> 4, false);
                            break;
                        }
                        currentRoute = 1;
                        effectCode = -1;
                        break;
                    }
                    if (effectCode == 168) {
                        bodyColumn = GameCanvas.randomRange(48, 80);
                        setFrame(0, 66);
                        setFrame(2, 4);
                        effectCode = 155;
                        attackCount = 0;
                        break;
                    }
                    if (effectCode == 150) {
                        bodyColumn = GameCanvas.randomRange(32, 64);
                        setFrame(0, 144);
                        effectCode = 155;
                        break;
                    }
                    if (effectCode == 152) {
                        sprites[0].spareY = 13;
                        if (GameCanvas.bonusType == 2) {
                            setFrame(0, 243);
                        } else {
                            setFrame(0, 242 + GameCanvas.randomRange(0, 2));
                        }
                        effectCode = 154;
                        animFrame = 9;
                        break;
                    }
                    if (effectCode == 157) {
                        bodyColumn = GameCanvas.randomRange(32, 48);
                        setFrame(0, 181);
                        effectCode = 155;
                    }
                    break;
                }
                turnTowards(animationId, animationSpeed);
                break;
            }
            case 93: {
                resetParts();
                setFrame(0, 0 + direction);
                // A spareY of 9 forces direction 3 and later leaves through the 132/119 chain in
                // state 27.
                if (sprites[0].spareY == 9) {
                    direction = 3;
                } else {
                    sprites[0].spareY = 6;
                }
                bodyColumn = 32;
                animId = 94;
                velX = 0;
                velY = 0;
                lastNote = -1;
            }
            // fall through
            case 94: {
                bodyColumn--;
                // For the 32-tick hold, the frame switches to 74 + direction halfway, at 16, and
                // control returns with a 14-tick pause once the count passes 0.
                if (bodyColumn == 16) {
                    setFrame(0, 74 + direction);
                    break;
                }
                if (bodyColumn < 0) {
                    controllable = true;
                    if (sprites[0].spareY == 9) {
                        setFrame(0, 132);
                        effectCode = 119;
                        animId = 27;
                    } else {
                        effectCode = -1;
                    }
                    pauseTicks = 14;
                }
                break;
            }
            case 95: {
                sprites[0].spareY = 6;
                setFrame(0, 9);
                bodyColumn = 32;
                animId = 96;
                velX = 0;
                velY = 0;
                lastNote = -1;
                attackCount += 5;
            }
            // fall through
            case 96: {
                if (sprites[0].animIndex == 9) {
                    if (isPartDone(0)) {
                        setFrame(0, 40);
                    }
                    break;
                }
                if (--bodyColumn < 0) {
                    adjustEnvelope(5, 400);
                    controllable = true;
                    effectCode = -1;
                }
                break;
            }
            case 97: {
                // Only animFrame values 1, 2, 3, 8 and 10 get a closing frame; any other value
                // keeps the current frame until it ends.
                switch (animFrame) {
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
                animId = 98;
                break;
            }
            case 98: {
                if (isPartDone(0)) {
                    applyVelocity();
                    setFrame(0, 9);
                    animFrame = 0;
                    animId = jumpCount;
                }
                break;
            }
            default:
                break;
            }

            int frame = sprites[0].animIndex;
            boolean running = frame >= 17 && frame <= 20;
            boolean walking = frame >= 4 && frame <= 7;
            // Movement frames always use spareY 6, undoing any value a finished sequence left
            // behind.
            if (sprites[0].spareY != 6 && (running || walking || frame >= 204 && frame <= 207)) {
                sprites[0].spareY = 6;
            }
            // Leave footstep particles while moving.
            if (cooldowns[2] > 0 && GameCanvas.gameState2 == 0 && GameCanvas.detailMode == 2) {
                cooldowns[2]--;
                if (running || walking) {
                    // bodyColumn doubles as the footstep counter while a walk or run frame is
                    // showing. A step lands every 10 ticks when walking and every 5 when running,
                    // alternating sides by ±512 across vertical movement and ±256 across
                    // horizontal movement.
                    bodyColumn++;
                    if (walking && bodyColumn >= 10 || running && bodyColumn >= 5) {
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
                        GameCanvas.spawnParticle(65, 0 + direction, 19, posX + offX, posY + offY, 0);
                        bodyColumn = 0;
                        GameCanvas.particleToggle++;
                    }
                }
            }
            if (cooldowns[0] > 0) {
                cooldowns[0]--;
            }
            // Extra parts 3..5 are spawned one at a time, each using the first free slot. Below an
            // animIndex[5] of 4000, a pending count is consumed without spawning. With all three
            // slots busy, the count is kept for a later tick.
            if (attackCount > 0 && cooldowns[1] < 0 && mode != 21) {
                for (int part = 3; part <= 5; part++) {
                    if (animIndex[5] < 4000) {
                        attackCount--;
                        break;
                    }
                    if (sprites[part].animIndex == -1) {
                        setFrame(part, 0 + direction);
                        attackCount--;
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
                    sprites[part].offsetX = sprites[0].getFrameExtent(false) << 8;
                    sprites[part].offsetY = sprites[0].getFrameExtent(true) << 8;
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
        while (true) {
            int i = 0;
            Thread.yield();
        }
    }
}
