// Part 3 of 6 of the Actor class. Members declared in other parts and used here:
//   final boolean setFrame(int i, int i1)
//   final void setKeyframe(int i, int k)
//   private void addFlags(int i, int i1)
final class Actor {
   int subState;
   int lastNote;
   int baseVolume;
   int mode;
   int animationId;
   int animFrame = 0;
   byte facing;
   byte detuneScale;
   boolean destroyed;
   static boolean specialMode;
   int activeMask;
   byte[] keyWeights;
   int effectCode;
   static short[] frameTable = new short[166];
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
   int channelType;
   int flags;
   int animId;
   int[] cooldowns;
   int bodyRow;
   // Positions are kept in 8.8 fixed point.
   int posX;
   int posY;
   int velX;
   int velY;
   int accX;
   int accY;
   int lives;
   int targetId;
   Sprite[] sprites;

   /**
    * The flag bits are read at the end of this method. Bit 0 set skips the initial placement, bit
    * 1 registers every sprite, and bit 7 moves every sprite to the default layer. Bits 3 to 6 go
    * to placeSprite, and start at 1 because of the | 8. sprites must already be allocated, large
    * enough for the highest index each type uses (8 entries for types 0 and 1).
    */
   final void configure(int baseFlags, int startX, int startY, short[] values) {
      flags = baseFlags | 8;
      // For example, startX 10 becomes 2560. createOperator shifts it back to whole pixels.
      posX = startX << 8;
      posY = startY << 8;
      velX = 0;
      velY = 0;
      accX = 0;
      accY = 0;
      lives = 0;
      targetId = -1;
      facing = 0;
      detuneScale = 0;
      switch (channelType) {
      case 0:
      case 1: {
         mode = 0;
         animationId = 0;
         int player;
         if (channelType == 0) {
            player = 0;
            facing = 16;
            detuneScale = 32;
         } else {
            player = 1;
            facing = 32;
            detuneScale = 16;
         }
         createOperator(0, 2 + GameCanvas.playerSpriteInfo[player][0]);
         createOperator(1, 34);
         createOperator(2, 22);
         createOperator(6, 12);
         createOperator(7, 2 + GameCanvas.playerSpriteInfo[player][0]);
         sprites[0].layer = GameCanvas.playerSpriteInfo[player][1];
         sprites[7].layer = GameCanvas.playerSpriteInfo[player][1];
         for (int part = 3; part <= 5; part++) {
            createOperator(part, 11);
            setKeyframe(part, 13);
            setFrame(part, -1);
         }
         setKeyframe(0, 6);
         setKeyframe(1, 10);
         setKeyframe(2, 13);
         setKeyframe(6, 13);
         setKeyframe(7, 11);
         if (GameCanvas.gameState2 != 3) {
            setFrame(0, 9);
         }
         cooldowns = new int[4];
         cooldowns[1] = -1;
         // keyWeights and animIndex must exist before resetEnvelopes, which writes ten envelopes
         // and fills keyWeights through updateModulation.
         keyWeights = new byte[15];
         animIndex = new int[10];
         attackCount = 0;
         GameCanvas.typeFlags[channelType] |= 3;
         resetEnvelopes();
         lives = 3;
         flags |= 2;
         flags &= ~8;
         animId = 0;
         break;
      }
      case 2:
         createOperator(0, 0);
         createOperator(1, 0);
         createOperator(2, 34);
         for (int part = 3; part < 6; part++) {
            createOperator(part, 11);
            setFrame(part, -1);
         }
         cooldowns = new int[1];
         cooldowns[0] = -1;
         animId = 0;
         break;
      case 3:
         createOperator(0, 41);
         createOperator(1, 41);
         // This must follow createOperator, because createOperator resets the timer to 0.
         sprites[0].timer = 3;
         sprites[1].timer = 0;
         addFlags(0, 16);
         flags |= 0x93;
         if (GameCanvas.gameState2 == 2 && specialMode) {
            setFrame(0, 0);
            flags &= ~1;
         }
         animId = 0;
         break;
      case 4: {
         cooldowns = new int[3];
         cooldowns[0] = -1;
         cooldowns[1] = -1;
         createOperator(0, 6);
         sprites[0].timer = 30;
         setFrame(0, -1);
         animId = 2;
         flags |= 6;
         flags &= ~8;
         bodyRow = 0;
         break;
      }
      case 5:
         createOperator(0, 18);
         createOperator(1, 18);
         createOperator(2, 18);
         createOperator(4, 18);
         createOperator(3, 18);
         setKeyframe(0, -1);
         setKeyframe(1, 0);
         setKeyframe(2, 1);
         setKeyframe(3, 0);
         setKeyframe(4, -1);
         if (GameCanvas.bonusType == 2) {
            setFrame(0, 11);
         } else {
            setFrame(0, 10);
         }
         if (GameCanvas.game_map != 51 && (GameCanvas.gameState2 != 0 || GameCanvas.stageVariant != 2) && GameCanvas.itemStates[5] != 0) {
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
         createOperator(0, 8);
         createOperator(1, 8);
         createOperator(2, 8);
         setKeyframe(0, 3);
         setKeyframe(1, 0);
         setKeyframe(2, 5);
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
         createOperator(0, 9);
         createOperator(1, 9);
         createOperator(2, 9);
         setKeyframe(0, 3);
         setKeyframe(1, 0);
         setKeyframe(2, 5);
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
         createOperator(0, 19 + GameCanvas.actorVariants[1]);
         createOperator(1, 19 + GameCanvas.actorVariants[1]);
         createOperator(2, 19 + GameCanvas.actorVariants[1]);
         setKeyframe(0, 3);
         setKeyframe(1, 11);
         setKeyframe(2, 3);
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
            flags &= ~1;
            posX = GameCanvas.anchorPositions[1][0];
            posY = GameCanvas.anchorPositions[1][1];
         }
         break;
      }
      case 9: {
         createOperator(0, 21);
         createOperator(1, 21);
         createOperator(2, 21);
         setKeyframe(0, 13);
         setKeyframe(1, 2);
         setKeyframe(2, 5);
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
         createOperator(0, 25);
         createOperator(2, 25);
         setKeyframe(0, -1);
         setKeyframe(2, 0);
         setFrame(0, -1);
         setFrame(2, -1);
         flags |= 0x82;
         break;
      }
      case 13: {
         createOperator(0, 24);
         createOperator(1, 24);
         createOperator(2, 24);
         setKeyframe(0, 0);
         setKeyframe(1, 2);
         setKeyframe(2, 2);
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
         createOperator(0, 23);
         setKeyframe(0, 9);
         setFrame(0, 0);
         sprites[0].enabled = false;
         flags |= 0x92;
         break;
      }
      case 18: {
         cooldowns = new int[2];
         cooldowns[0] = -1;
         cooldowns[1] = -1;
         createOperator(0, 26);
         setKeyframe(0, 3);
         setFrame(0, -1);
         flags |= 6;
         break;
      }
      case 19: {
         createOperator(0, 27 + GameCanvas.actorVariants[0]);
         createOperator(1, 27 + GameCanvas.actorVariants[0]);
         createOperator(2, 27 + GameCanvas.actorVariants[0]);
         setKeyframe(0, 3);
         setKeyframe(1, 13);
         setKeyframe(2, 3);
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
            flags &= ~1;
            posX = GameCanvas.anchorPositions[0][0];
            posY = GameCanvas.anchorPositions[0][1];
         }
         break;
      }
      case 20: {
         createOperator(0, 31);
         createOperator(1, 32);
         setKeyframe(0, 13);
         setKeyframe(1, 4);
         setFrame(0, 0);
         setFrame(1, 0);
         flags |= 2;
         flags &= ~8;
         break;
      }
      case 22:
         createOperator(0, 17);
         createOperator(2, 17);
         setKeyframe(0, 8);
         setKeyframe(2, 8);
         if (GameCanvas.itemStates[1] == 0) {
            setFrame(0, 1);
         }
         flags |= 2;
         break;
      case 24: {
         createOperator(0, 15);
         setKeyframe(0, 3);
         setFrame(0, -1);
         flags |= 0x80;
         break;
      }
      case 31: {
         createOperator(0, 36);
         setKeyframe(0, 9);
         setFrame(0, 0);
         sprites[0].enabled = false;
         flags |= 0x82;
         break;
      }
      case 32: {
         createOperator(0, 37);
         setKeyframe(0, 3);
         setFrame(0, 0);
         sprites[0].enabled = false;
         flags |= 0x82;
         break;
      }
      case 33: {
         createOperator(0, 38);
         setKeyframe(0, 4);
         setFrame(0, -1);
         flags |= 0x80;
         break;
      }
      case 42: {
         createOperator(0, 55);
         setKeyframe(0, 7);
         setFrame(0, -1);
         flags |= 3;
         break;
      }
      case 43:
         createOperator(0, 29);
         createOperator(1, 29);
         setKeyframe(0, 8);
         setKeyframe(1, 3);
         sprites[1].enabled = false;
         flags |= 0x93;
         break;
      case 45: {
         createOperator(0, 58);
         createOperator(1, 58);
         setKeyframe(0, 8);
         setKeyframe(1, 10);
         setFrame(0, 0);
         setFrame(1, -1);
         flags |= 0x82;
         break;
      }
      case 46: {
         createOperator(0, 61);
         createOperator(1, 61);
         createOperator(2, 61);
         setKeyframe(0, 7);
         setKeyframe(1, 10);
         setKeyframe(2, 8);
         setFrame(0, 1);
         setFrame(1, -1);
         setFrame(2, -1);
         sprites[1].enabled = false;
         flags |= 0x82;
         break;
      }
      case 47: {
         createOperator(0, 42);
         createOperator(2, 42);
         setKeyframe(0, 6);
         setKeyframe(2, 5);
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
            flags &= ~1;
            posX = GameCanvas.anchorPositions[3][0];
            posY = GameCanvas.anchorPositions[3][1];
         }
         break;
      }
      case 49:
         createOperator(0, 30);
         createOperator(1, 30);
         createOperator(2, 30);
         setKeyframe(0, 3);
         setKeyframe(1, 0);
         setKeyframe(2, 5);
         destroyed = true;
         flags |= 0x93;
         break;
      default:
         break;
      }
      // When bit 0 is clear, only sprites[0] is moved to the current position. The other sprites
      // keep the pixel position they had when created.
      if ((flags & 1) == 0) {
         GameCanvas.placeSprite(sprites[0], posX, posY, flags >> 3 & 0xf);
      }
      for (int i = 0; i < sprites.length; i++) {
         if (sprites[i] != null) {
            if ((flags & 2) != 0) {
               GameCanvas.registerSprite(sprites[i]);
            }
            if ((flags & 0x80) != 0) {
               sprites[i].layer = GameCanvas.defaultLayer;
            }
         }
      }
   }

   /**
    * This replaces any previous sprite in slot i and resets its animation index and timer. Callers
    * that set timer or enabled must do so afterwards.
    */
   private void createOperator(int i, int i1) {
      sprites[i] = new Sprite(GameCanvas.spriteData[i1], posX >> 8, posY >> 8, null);
      Sprite sprite = sprites[i];
      sprite.animIndex = -1;
      sprite.timer = 0;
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
      amplitudes = null;
      frequencies = null;
      jumpFrames = null;
      costSoFar = null;
      heuristicCost = null;
      hurtFrames = null;
      cooldowns = null;
   }

   /**
    * Envelopes are kept on a 0 to 10000 scale, which adjustEnvelope enforces. animIndex needs at
    * least 10 entries.
    */
   final void resetEnvelopes() {
      this.animIndex[0] = 4000;
      this.animIndex[1] = 7000;
      this.animIndex[2] = 4000;
      this.animIndex[3] = 2000;
      this.animIndex[4] = 1000;
      this.animIndex[5] = 9900;
      this.animIndex[6] = 6000;
      this.animIndex[7] = 6000;
      this.animIndex[8] = 6000;
      this.animIndex[9] = 6000;

      this.updateModulation();
      GameCanvas.statTimer = 1000;
   }

   /**
    * Each envelope value is clamped to the range 0 to 10000 before any threshold is tested. The
    * thresholds compare the old value with the clamped new one.
    */
   final void adjustEnvelope(int key, int delta) {
      int oldAmount = this.animIndex[key];
      this.animIndex[key] += delta;
      if (this.animIndex[key] < 0) {
         this.animIndex[key] = 0;
      } else if (this.animIndex[key] > 10000) {
         this.animIndex[key] = 10000;
      }

      // For keys 5 to 7, crossing 9500 in either direction sets the low seven dirty bits. Crossing
      // 500 sets or clears one bit per channel and key at 13 plus slot; for example channelType 1
      // and key 6 give slot 4, which is bit 17. A single drop from 9500 or more to below 500 marks
      // only the 0x7F bits, because the branches are exclusive.
      if (key >= 5 && key <= 7) {
         int slot;
         if (delta < 0) {
            if (oldAmount >= 9500 && this.animIndex[key] < 9500) {
               GameCanvas.dirtyFlags |= 0x7F;
            } else if (oldAmount >= 500 && this.animIndex[key] < 500) {
               slot = channelType * 3 + key - 5;
               GameCanvas.dirtyFlags |= 1 << 13 + slot;
            }
         } else if (oldAmount < 9500 && this.animIndex[key] >= 9500) {
            GameCanvas.dirtyFlags |= 0x7F;
         } else if (oldAmount < 500 && this.animIndex[key] >= 500) {
            slot = channelType * 3 + key - 5;
            GameCanvas.dirtyFlags &= ~(1 << 13 + slot);
         }

         // This fires on every adjustment of key 5 while it stays at or above 5000 on map 61, not
         // just when it crosses 5000.
         if (key == 5 && this.animIndex[key] >= 5000 && GameCanvas.game_map == 61)
            GameCanvas.tryAction(63, 0);
      }

      // attackCount is set to 160 only when key 5 rises through 6000 while keys 6 and 7 are
      // already at 6000 or more. Any adjustment that leaves key 6 or key 7 below 6000 resets it to
      // zero.
      if (key == 5 && oldAmount < 6000 && this.animIndex[key] >= 6000) {
         if (this.animIndex[6] >= 6000 && this.animIndex[7] >= 6000) {
            this.attackCount = 160;
         }
      } else if (key == 6) {
         if (this.animIndex[key] < 6000) {
            this.attackCount = 0;
         }
      } else if (key == 7 && this.animIndex[key] < 6000) {
         this.attackCount = 0;
      }

   }

   final void applyTimingEffects() {
      int abs;
      switch(effectCode) {
      // Effect 2 falls through, so it also gets the -50 on key 1 from the cases below.
      case 2:
         adjustEnvelope(3, 100);
      case 8:
      case 9:
      case 10:
      case 12:
      case 13:
      case 14:
         adjustEnvelope(1, -50);
         break;
      case 4:
      case 35:
         adjustEnvelope(0, 80);
         adjustEnvelope(1, -30);
         adjustEnvelope(2, -20);
         break;
      case 6:
      case 7:
         adjustEnvelope(2, 200);
         break;
      case 11:
         adjustEnvelope(1, 600);
         break;
      case 40:
      case 41:
      case 42:
         adjustEnvelope(2, 300);
      }

      // This per-tick decay runs after the effect adjustments, so an effect's gain is partly
      // offset within the same tick.
      adjustEnvelope(0, -10);
      adjustEnvelope(2, -10);
      adjustEnvelope(3, -10);
      adjustEnvelope(7, -15);
      adjustEnvelope(6, -15);
      adjustEnvelope(5, -6);
      adjustEnvelope(1, -10);
      Actor other;
      if (GameCanvas.bonusType == 2) {
         if (GameCanvas.gameState2 == 2) {
            adjustEnvelope(5, -40);
         } else if (GameCanvas.gameState2 == 0 && (GameCanvas.game_map >= 51 && GameCanvas.game_map < 72 || GameCanvas.game_map >= 95 && GameCanvas.game_map < 109) && (other = GameCanvas.actors[5]) != null && other.sprites[1].animIndex == 2) {
            adjustEnvelope(5, -20);
         }
      }

      if (this.animIndex[5] < 4000) {
         // The extra drain grows linearly, from 0 at 4000 to -10 at 0. For example, 2000 gives
         // -10*2000/4000 = -5. Integer division truncates, so values from 3601 to 3999 give 0.
         abs = -10 * (4000 - this.animIndex[5]) / 4000;
         this.adjustEnvelope(1, abs);
      }

      this.updateModulation();
   }

   /**
    * Bit n of activeMask always pairs with keyWeights[n]. All 15 weights are zeroed first, so a
    * weight is nonzero only while its bit is set. keyWeights must hold at least 15 entries.
    */
   final void updateModulation() {
      this.activeMask = 0;
      int i = 0;

      while(true) {
         if (i >= 15) {
            if (this.animIndex[3] < 8000) {
               this.activeMask |= 1;
               this.keyWeights[0] = 60;
            }

            if (GameCanvas.elapsedTime > 30000) {
               this.activeMask |= 2;
               this.keyWeights[1] = 14;
            }

            if (this.animIndex[2] < 5000) {
               this.activeMask |= 4;
               this.keyWeights[2] = 16;
            }

            // When the other conditions hold, actors[8] must exist or this throws.
            if (GameCanvas.game_map > 44 && GameCanvas.gameState2 == 0 && this.animIndex[2] < 5000 && (GameCanvas.actors[8].flags & 1) == 0) {
               this.activeMask |= 0x400;
               this.keyWeights[10] = 25;
            }

            if (this.animIndex[1] < 6000) {
               this.activeMask |= 8;
               this.keyWeights[3] = 24;
            }

            // Maps 75 and 76 never raise bits 4 and 5.
            if (GameCanvas.game_map < 75 || GameCanvas.game_map > 76) {
               if (GameCanvas.game_map > 6 && this.animIndex[7] < 6000) {
                  this.activeMask |= 16;
                  this.keyWeights[4] = 100;
               }

               if (GameCanvas.game_map >= 10 && this.animIndex[6] < 6000) {
                  this.activeMask |= 32;
                  this.keyWeights[5] = 100;
               }
            }

            if (GameCanvas.game_map > 22) {
               if (this.animIndex[8] < 6000) {
                  this.activeMask |= 256;
                  this.keyWeights[8] = 25;
               }

               if (this.animIndex[9] < 6000) {
                  this.activeMask |= 128;
                  this.keyWeights[7] = 25;
               }
            }

            // The threshold rises from 6000 toward 10000 as key 5 drops below 4000. For example,
            // key 5 at 1000 gives 6000 + 4000*3000/4000 = 9000.
            int ax = 6000;
            if (this.animIndex[5] < 4000) {
               int bonus = 0;
               int pctInv = 4000 - this.animIndex[5];
               ax += 4000 * pctInv / 4000;
            }

            if (GameCanvas.gameState2 == 0 && this.animIndex[0] < ax) {
               this.activeMask |= 512;
               this.keyWeights[9] = 40;
            }

            return;
         }

         this.keyWeights[i] = 0;
         ++i;
      }
   }

   /**
    * All six path buffers hold 821 entries each. hitCount and blockTimer start at -1.
    */
   final void allocateBuffers() {
      this.amplitudes = new short[821];
      this.frequencies = new short[821];
      this.jumpFrames = new short[821];
      this.costSoFar = new short[821];
      this.heuristicCost = new short[821];
      this.hitCount = -1;
      this.hurtFrames = new short[821];
      this.blockTimer = -1;
   }

}
