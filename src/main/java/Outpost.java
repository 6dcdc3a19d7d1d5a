/*
 * Runs a placed map structure as a state machine on stateKind. setState enters a state, runs its
 * entry actions (markers, frame renderers, upgrades, rewards, pairing two hosted actors), then
 * persists the entity and refreshes the HUD and menu. update advances per-frame animation, while
 * paint and paintOverlay draw per state, but only when GameScreen.activeSlot equals the owner.
 * Hosted ActorSprite occupants live in a fixed slot array gated by slotLimit and a lock bitmask,
 * and a work counter is capped by a per-level table value. A static pool of up to 100 floating
 * reward pickups is shared by all instances: spawnEffect creates one, paintEffects and
 * updateEffects move it through phases, and it is credited when it finishes.
 */
import javax.microedition.lcdui.Graphics;

public final class Outpost extends MapEntity {
   public static boolean active = true;
   int col;
   private int spriteId = 0;
   /**
    * True while the structure can still be upgraded. State 8 clears it once level reaches
    * maxLevel, so hasRoom then returns false.
    */
   private boolean limited;
   /**
    * Level is 1-based: table column 35 + level - 1 gives the level cap, and level - 1 offsets the
    * animation and icon frames chosen in load.
    */
   byte level;
   byte maxLevel;
   /**
    * Length is slotCapacity. Only indices below slotLimit are ever used, and for kinds 1 and 2
    * slotLimit rises with level during upgrades.
    */
   ActorSprite[] slots;
   int slotCount;
   int slotLimit;
   private int slotCapacity;
   /**
    * Bit i set means slot i is reserved. addSlot skips it, canAcceptSlot counts it as taken, and
    * drawChildren draws a lock icon there.
    */
   int lockedMask;
   /**
    * Row of table 13 used by getRowValue for the production payout. For kind 4 it is persisted in
    * save value 22.
    */
   int selectedIndex;
   /**
    * Offspring type computed in state 23 and consumed in state 24. For kind 3 it is persisted in
    * save value 22.
    */
   int resultValue;
   private boolean hasTimer;
   /**
    * Chooses what a click does with the held actor: 0 takes it from outpost 1 (kind 2), 1 moves it
    * from its current host (kind 2), and 2 moves it and locks the source slot (kind 3).
    */
   private int timerMode;
   private Renderer timerSprite;
   boolean disabled;
   boolean hidden;
   /**
    * Cached result of computeState. State 1 returns whatever value was cached last.
    */
   private int markerType;
   /**
    * Stays false until the first paint pass after a popup is built. While false, updatePopup
    * rebuilds the popup on every call. Once true, the popup is kept and moves on to its follow-up
    * frames.
    */
   private boolean popupShown;
   private Renderer popup;
   Renderer infoSprite = null;
   Renderer frameMain;
   private Renderer frameTopLeft;
   private Renderer frameTopRight;
   private Renderer frameBottomLeft;
   private Renderer frameBottomRight;
   /**
    * Ten ints handed to frameMain.setOffsets. Pairs 0-1, 2-3, 4-5 and 6-7 are the x/y offsets of
    * the four corner frames.
    */
   private int[] slotOffsets;
   boolean pending = false;
   /**
    * -1 means no icon layer. commit and releaseSprite only draw the icon when this is 0 or more.
    */
   private int iconIndex = -1;
   private int iconFrame = -1;
   /**
    * Work accumulated by occupants. getCounter clamps it to the level cap, and finishWork pays it
    * out and resets it to zero.
    */
   int counter = 0;
   /**
    * Screen targets for reward flights, one row per reward type 0 to 3. updateEffects subtracts
    * 120 from the y value.
    */
   private static int[][] positionTable = new int[][]{{90, 20}, {30, 20}, {310, 20}, {460, 70}};
   /**
    * The arrays below are parallel: index i describes one reward pickup. A null entry in sprites
    * marks index i as free.
    */
   static Renderer[] shadows = new Renderer[100];
   private static ParticleSystem[] effects = new ParticleSystem[100];
   private static Renderer[] sprites = new Renderer[100];
   private static int[] rewardAmount = new int[100];
   private static int[] posX2 = new int[100];
   private static int[] posY2 = new int[100];
   private static int[] jitter = new int[100];
   private static int[] spare = new int[100];
   private static byte[] phase = new byte[100];
   private static long[] phaseStart = new long[100];
   private static byte[] rewardType = new byte[100];
   private static int[] frameTick = new int[100];
   private static int[] startX = new int[100];
   private static int[] startY = new int[100];

   /**
    * Per-frame tick. The state switch runs first, then occupants, popup, sprite and info sprite
    * are advanced by GameBase.frameDelta.
    */
   final void update() {
      switch(this.stateKind) {
      case 2:
         this.frameMain.opacity = 100;
         this.frameTopLeft.opacity = 100;
         this.frameTopRight.opacity = 100;
         this.frameBottomLeft.opacity = 100;
         this.frameBottomRight.opacity = 100;
         this.frameMain.advance(GameBase.frameDelta);
         this.frameTopLeft.advance(GameBase.frameDelta);
         this.frameTopRight.advance(GameBase.frameDelta);
         this.frameBottomLeft.advance(GameBase.frameDelta);
         this.frameBottomRight.advance(GameBase.frameDelta);
         // While any entity is selected, the click area is widened to the whole 400x240 view in
         // world coordinates, plus 48 px horizontal and 24 px vertical margins.
         if (MapEntity.currentEntity != null) {
            GameScreen.clickArea[0] = 0 + GameScreen.cameraX - 48;
            GameScreen.clickArea[1] = 0 + GameScreen.cameraY - 24;
            GameScreen.clickArea[2] = 400 + GameScreen.cameraX + 48;
            GameScreen.clickArea[3] = 240 + GameScreen.cameraY + 24;
         }

         // refreshState runs every frame in states 2, 7, 10, 19 and 23.
         this.refreshState();
         break;
      case 3:
         this.updatePopup(35, 0);
         this.frameMain.opacity = 100;
         this.frameTopLeft.opacity = 100;
         this.frameTopRight.opacity = 100;
         this.frameBottomLeft.opacity = 100;
         this.frameBottomRight.opacity = 100;
         this.frameMain.advance(GameBase.frameDelta);
         this.frameTopLeft.advance(GameBase.frameDelta);
         this.frameTopRight.advance(GameBase.frameDelta);
         this.frameBottomLeft.advance(GameBase.frameDelta);
         this.frameBottomRight.advance(GameBase.frameDelta);
         break;
      case 4:
         if (this.hasTimer) {
            this.timerSprite.opacity = 100;
            this.timerSprite.advance(GameBase.frameDelta);
            this.placeTimerSprite(this.timerSprite, this.posX, this.posY);
         }

         if (this.kind == 2) {
            this.checkSlots();
            // The cap comes from table 3, column 35 + level - 1, and the threshold is the
            // percentage in column 51 of that cap. For example, cap 200 and 75% give a threshold
            // of 150: at 150 to 199 popup frame 13 shows with progress 0, and at 200 or more it
            // shows with progress 100, which flips it.
            int cap = GameScreen.tableOf(3)[this.typeCode][35 + this.level - 1];
            int threshold = cap * GameScreen.tableOf(3)[this.typeCode][51] / 100;
            if (GameScreen.isInitialized() && GameScreen.gameMode == 5 && this.kind == 2 && this.getCounter() >= threshold) {
               if (this.getCounter() >= cap) {
                  this.updatePopup(13, 100);
               } else {
                  this.updatePopup(13, 0);
               }
            }
         } else if (this.kind == 7) {
            GameScreen.runBonusTimer();
         }

         // A terminal kind-8 entity (see isTerminal) in stateCode 2 is dropped back to stateCode 1
         // on each tick in state 4.
         if (this.kind == 8 && (this.typeCode == 0 || this.typeCode == 17 || this.typeCode == 18) && this.stateCode == 2) {
            this.stateCode = 1;
         }
         break;
      case 7:
         if (this.hasTimer) {
            this.timerSprite.opacity = 100;
            this.timerSprite.advance(GameBase.frameDelta);
            this.placeTimerSprite(this.timerSprite, this.posX, this.posY);
         }

         if (this.kind == 2) {
            this.checkSlots();
            int cap = GameScreen.tableOf(3)[this.typeCode][35 + this.level - 1];
            int threshold = cap * GameScreen.tableOf(3)[this.typeCode][51] / 100;
            if (GameScreen.isInitialized() && GameScreen.gameMode == 5 && this.kind == 2 && this.getCounter() >= threshold) {
               if (this.getCounter() >= cap) {
                  this.updatePopup(13, 100);
               } else {
                  this.updatePopup(13, 0);
               }
            }
         }

         this.refreshState();
         break;
      case 10:
         this.refreshState();
         break;
      case 11:
         this.updatePopup(19, 0);
         break;
      case 19:
      case 23:
         this.refreshState();
         break;
      case 21:
         if (GameScreen.activeSlot == 0) {
            this.updatePopup(35, 0);
         }
         break;
      case 22:
         this.updatePopup(35, 0);
         break;
      default:
         break;
      }

      // Only indices below slotLimit are visited. Null entries are skipped because occupants can
      // leave any slot.
      if (this.slotCount > 0) {
         for(int i = 0; i < this.slotLimit; ++i) {
            if (this.slots[i] != null) {
               this.slots[i].update();
            }
         }

         if (this.kind == 2) {
            // The result is discarded. The call is kept for its side effect of pausing every
            // occupant once the counter has reached the cap.
            this.getCounter();
         }
      }

      if (this.popup != null) {
         this.popup.advance(GameBase.frameDelta);
      }

      if (this.sprite != null) {
         this.sprite.advance(GameBase.frameDelta);
      }

      if (this.infoSprite != null) {
         this.infoSprite.advance(GameBase.frameDelta);
      }

   }

   /**
    * Entering a state records the old one in previousState. States 6, 9 and 18 immediately chain
    * into 7, 10 and 19 through nested setState calls, and every call, nested ones included, ends
    * by saving and refreshing the HUD and menu.
    */
   public final void setState(byte state) {
      this.previousState = this.stateKind;
      this.stateKind = state;
      switch(this.stateKind) {
      case 1:
         this.setMode((byte)4);
         GameScreen.dirtyFlags |= 1;
         break;
      case 2:
         // The map marker is only added when the viewed slot is this entity's owner, matching the
         // owner check in paint.
         if (GameScreen.activeSlot == this.owner) {
            MapEntity.addMarker(this.posX, this.posY, 2, this.slotIndex, this.col);
         }

         this.setMode((byte)3);
         this.queueState((byte)3);
         this.slotOffsets = new int[10];
         this.frameMain = new Renderer();
         this.frameMain.setSheet(GameScreen.sprites[3][53]);
         this.placeSprite(this.frameMain, this.posX, this.posY);
         // The main frame's range starts at col + 1, so the footprint size selects which animation
         // of sheet [3][53] is used.
         this.frameMain.setFrameRange(this.col + 1, -1);
         this.slotOffsets = new int[10];
         this.frameMain.setOffsets(this.slotOffsets);
         this.frameTopLeft = new Renderer();
         this.frameTopLeft.setSheet(GameScreen.sprites[3][53]);
         this.frameTopLeft.setFrameRange(0, -1);
         // Each corner renderer starts on a random frame of the same range, so the four corners
         // animate out of step.
         int frameCount = this.frameTopLeft.frameCount();
         this.frameTopLeft.setFrame(GameBase.random(0, frameCount));
         this.frameTopRight = new Renderer();
         this.frameTopRight.setSheet(GameScreen.sprites[3][53]);
         this.frameTopRight.setFrameRange(0, -1);
         this.frameTopRight.setFrame(GameBase.random(0, frameCount));
         this.frameBottomLeft = new Renderer();
         this.frameBottomLeft.setSheet(GameScreen.sprites[3][53]);
         this.frameBottomLeft.setFrameRange(0, -1);
         this.frameBottomLeft.setFrame(GameBase.random(0, frameCount));
         this.frameBottomRight = new Renderer();
         this.frameBottomRight.setSheet(GameScreen.sprites[3][53]);
         this.frameBottomRight.setFrameRange(0, -1);
         this.frameBottomRight.setFrame(GameBase.random(0, frameCount));
         // The corners are placed at the base position plus the offset pairs in slotOffsets, and
         // paint re-places them each frame the same way.
         this.placeSprite(this.frameTopLeft, this.posX + this.slotOffsets[0], this.posY + this.slotOffsets[1]);
         this.placeSprite(this.frameTopRight, this.posX + this.slotOffsets[2], this.posY + this.slotOffsets[3]);
         this.placeSprite(this.frameBottomLeft, this.posX + this.slotOffsets[4], this.posY + this.slotOffsets[5]);
         this.placeSprite(this.frameBottomRight, this.posX + this.slotOffsets[6], this.posY + this.slotOffsets[7]);
         GameScreen.dirtyFlags |= 1;
         break;
      case 3:
         // The sound plays only in game mode 5. The entity is also deselected if it is the current
         // selection.
         if (GameScreen.gameMode == 5) {
            GameScreen.playSound(70);
         }

         if (MapEntity.currentEntity == this) {
            MapEntity.deselectCurrent();
         }

         if (GameScreen.activeSlot == this.owner) {
            MapEntity.addMarker(this.posX, this.posY, 2, this.slotIndex, this.col);
            GameScreen.dirtyFlags |= 1;
         }

         this.setMode((byte)3);
         this.slotOffsets = new int[10];
         this.frameMain = new Renderer();
         this.frameMain.setSheet(GameScreen.sprites[3][53]);
         this.placeSprite(this.frameMain, this.posX, this.posY);
         this.frameMain.setFrameRange(this.col + 1, -1);
         this.slotOffsets = new int[10];
         this.frameMain.setOffsets(this.slotOffsets);
         this.frameTopLeft = new Renderer();
         this.frameTopLeft.setSheet(GameScreen.sprites[3][53]);
         this.frameTopLeft.setFrameRange(0, -1);
         int count = this.frameTopLeft.frameCount();
         this.frameTopLeft.setFrame(GameBase.random(0, count));
         this.frameTopRight = new Renderer();
         this.frameTopRight.setSheet(GameScreen.sprites[3][53]);
         this.frameTopRight.setFrameRange(0, -1);
         this.frameTopRight.setFrame(GameBase.random(0, count));
         this.frameBottomLeft = new Renderer();
         this.frameBottomLeft.setSheet(GameScreen.sprites[3][53]);
         this.frameBottomLeft.setFrameRange(0, -1);
         this.frameBottomLeft.setFrame(GameBase.random(0, count));
         this.frameBottomRight = new Renderer();
         this.frameBottomRight.setSheet(GameScreen.sprites[3][53]);
         this.frameBottomRight.setFrameRange(0, -1);
         this.frameBottomRight.setFrame(GameBase.random(0, count));
         this.placeSprite(this.frameTopLeft, this.posX + this.slotOffsets[0], this.posY + this.slotOffsets[1]);
         this.placeSprite(this.frameTopRight, this.posX + this.slotOffsets[2], this.posY + this.slotOffsets[3]);
         this.placeSprite(this.frameBottomLeft, this.posX + this.slotOffsets[4], this.posY + this.slotOffsets[5]);
         this.placeSprite(this.frameBottomRight, this.posX + this.slotOffsets[6], this.posY + this.slotOffsets[7]);
         break;
      case 4:
         if (GameScreen.activeSlot == this.owner) {
            // The marker type comes from computeState, which in state 4 gives 5 for building
            // kinds, 6 or 7 for kind 8 and 4 for kind 10.
            MapEntity.addMarker(this.posX, this.posY, this.computeState(), this.slotIndex, this.col);
         }

         if (this.kind == 4) {
            GameScreen.trackEvent(19, 0);
         }
         break;
      case 5:
         this.setMode((byte)4);
         break;
      case 6:
         this.setState((byte)7);
         break;
      case 7:
         this.queueState((byte)8);
         GameScreen.dirtyFlags |= 1;
         break;
      case 8:
         // Occupants of kind 2 are unpaused so they resume work after the upgrade.
         if (this.kind == 2) {
            for(int i = 0; i < this.slotLimit; ++i) {
               if (this.slots[i] != null) {
                  this.slots[i].paused = false;
               }
            }
         }

         if (MapEntity.currentEntity == this) {
            MapEntity.deselectCurrent();
         }

         // An upgrade applies only while the structure is limited and below maxLevel. For kinds 1
         // and 2 this keeps slotLimit, which moves with level, within the slots array, whose
         // length is maxLevel.
         if (this.limited && this.level < this.maxLevel) {
            switch(this.kind) {
            case 1:
            case 2:
               ++this.level;
               ++this.slotLimit;
               ++this.animationIndex;
               ++this.iconFrame;
               if (this.infoSprite != null) {
                  // The info sprite moves to the next animation of its sheet, just as load picks
                  // the animation at base + level - 1.
                  this.infoSprite.setAnim(this.infoSprite.frameX + 1);
               }

               this.refreshBounds();

               // Each occupant is re-hosted so it picks up the structure's new level and bounds.
               for(int i = 0; i < this.slots.length; ++i) {
                  if (this.slots[i] != null) {
                     this.slots[i].setHost(this);
                  }
               }
               break;
            case 3:
               ++this.level;
               this.refreshBounds();
               break;
            case 4:
               ++this.level;
               if (this.infoSprite != null && this.kind != 4) {
                  this.infoSprite.setAnim(this.infoSprite.frameX + 1);
               }

               this.refreshBounds();
               break;
            default:
               break;
            }

            GameScreen.clickArea[0] = this.bounds[0] + GameScreen.cameraX - 48;
            GameScreen.clickArea[1] = this.bounds[1] + GameScreen.cameraY - 24;
            GameScreen.clickArea[2] = this.bounds[2] + GameScreen.cameraX + 48;
            GameScreen.clickArea[3] = this.bounds[3] + GameScreen.cameraY + 24;
            GameScreen.recordUpgrade(MapEntity.spriteTypeOf(this.kind), this.typeCode);
            // Reaching the top level ends upgrading for good, because limited is never set back to
            // true outside load.
            if (this.level == this.maxLevel) {
               this.limited = false;
            }
         }

         // The nested setState(4) runs before the reward below, so previousState becomes 8 and the
         // entity is already saved in state 4.
         this.setState((byte)4);
         GameScreen.trackEvent(20, 0);
         GameScreen.logEvent(34, this.kind, this.level, this.typeCode);
         GameScreen.dirtyFlags |= 1;
         int column = -1;
         int[] counts = MapEntity.lookupSpriteRow(this.kind, this.typeCode);
         switch(this.kind) {
         case 0:
            column = 12;
            break;
         case 1:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            // The experience column uses the level after the increment. For example, kind 1
            // upgraded to level 3 reads column 34, and kind 2 at level 3 reads column 33.
            column = 33 + (this.level - 2);
            break;
         case 2:
            column = 32 + (this.level - 2);
            break;
         case 8:
            column = 14;
            break;
         case 10:
            column = 5;
            break;
         default:
            break;
         }

         // Type 1 is an experience payout, shown at col * 24 to the right of and 24 px above the
         // entity.
         applyActionAt(1, counts[column], this, this.col * 24, -24);
         break;
      case 9:
         this.setState((byte)10);
         break;
      case 10:
         this.queueState((byte)11);
         break;
      case 11:
         if (GameScreen.gameMode == 5) {
            GameScreen.playSound(70);
         }

         if (MapEntity.currentEntity == this && GameScreen.isInitialized()) {
            GameScreen.resetOptionState();
            MapEntity.deselectCurrent();
         }
         break;
      case 12:
         if (MapEntity.currentEntity == this) {
            GameScreen.refreshMenu();
         }

         // When drops are allowed, food (type 2) from column 2 and experience from column 5 of the
         // selected table-13 row are paid. State 4 is entered either way.
         if (GameScreen.allowDrop) {
            applyActionAt(2, this.getRowValue(2), this, this.col * 24, -24);
            applyActionAt(1, this.getRowValue(5), this, this.col * 24, -24);
            GameScreen.logEvent(31, this.selectedIndex, -1, -1);
            this.setState((byte)4);
            break;
         }

         this.setState((byte)4);
         break;
      case 18:
         this.setState((byte)19);
         break;
      case 19:
         this.queueState((byte)21);
         break;
      case 20:
         GameScreen.playSound(68);
         // The footprint is cleared and values are recalculated before finishSetup drops the
         // image, so the area reflects this entity's col.
         MapEntity.clearArea(this.posX, this.posY, this.col);
         GameScreen.recalculate();
         if (MapEntity.currentEntity != null && MapEntity.currentEntity.kind == 10) {
            GameScreen.resetOptionState();
         }

         applyActionAt(1, GameScreen.tableOf(1)[this.typeCode][5], this, this.col * 24, -24);
         this.finishSetup();
         // The record id in saveData.values[0] is handed to the player state together with the
         // argument 4.
         GameScreen.playerState.setValue(this.saveData.values[0], 4);
         MapEntity.registerEntity(this, GameScreen.activeSlot);
         GameScreen.trackEvent(41, 0);
         GameScreen.trackEvent(42, 0);
         GameScreen.trackEvent(43, 0);
         GameScreen.logEvent(35, -1, -1, -1);
         if (MapEntity.currentEntity == this) {
            MapEntity.deselectCurrent();
         }

         GameScreen.dirtyFlags |= 1;
         break;
      case 21:
         if (MapEntity.currentEntity == this) {
            MapEntity.deselectCurrent();
         }
         break;
      case 22:
         if (MapEntity.currentEntity == this) {
            MapEntity.deselectCurrent();
         }
         break;
      case 23:
         // The result is only computed, and state 22 only queued, when both of the first two slots
         // hold actors. Otherwise the entity just stays in state 23.
         if (this.slots[0] != null && this.slots[1] != null) {
            this.resultValue = this.slots[0].chooseOffspringType(this.slots[1]);
            this.resultValue = ActorSprite.identity(this.resultValue);
            this.queueState((byte)22);
         }

         GameScreen.dirtyFlags |= 1;
         break;
      case 24:
         ActorSprite.identity(this.slots[0].chooseOffspringType(this.slots[1]));
         if (GameScreen.activeSlot == 0) {
            // Logging reads the slot type codes before detachSlots empties slots 0 and 1. Moving
            // it after detach would dereference null.
            GameScreen.logEvent(26, this.resultValue, this.slots[0].typeCode, this.slots[1].typeCode);
            ActorSprite offspring;
            // If outpost 1 has a free unlocked slot, the offspring is spawned there in state 13
            // and this entity returns to state 4. Otherwise the offspring is spawned here in state
            // 26 and this entity enters state 25.
            if (MapEntity.getOutpost(1).canAcceptSlot()) {
               this.slots[0].setState((byte)4);
               this.slots[1].setState((byte)4);
               this.setState((byte)4);
               this.detachSlots();
               offspring = MapEntity.spawnEntity(GameScreen.activeSlot, this.resultValue, MapEntity.getOutpost(1), (byte)13, (byte)1, true);
            } else {
               this.slots[0].setState((byte)4);
               this.slots[1].setState((byte)4);
               this.setState((byte)25);
               this.detachSlots();
               offspring = MapEntity.spawnEntity(GameScreen.activeSlot, this.resultValue, this, (byte)26, (byte)1, true);
            }

            // Stat values of 15 are skipped. Each of stats 10 to 12 with any other value is
            // reported through trackEvent 8.
            offspring.saveData.values[16] = 1;
            if (offspring.stats[10] != 15) {
               GameScreen.trackEvent(8, offspring.stats[10]);
            }

            if (offspring.stats[11] != 15) {
               GameScreen.trackEvent(8, offspring.stats[11]);
            }

            if (offspring.stats[12] != 15) {
               GameScreen.trackEvent(8, offspring.stats[12]);
            }

            GameScreen.trackEvent(9, 0);
         } else {
            // The pairing is logged once in each order of the two type codes. This branch pays
            // coins from computeReward and syncs with GameScreen instead of spawning an offspring.
            GameScreen.logEvent(41, GameScreen.friendOf(GameScreen.activeSlot), this.slots[0].typeCode, this.slots[1].typeCode);
            GameScreen.logEvent(41, GameScreen.friendOf(GameScreen.activeSlot), this.slots[1].typeCode, this.slots[0].typeCode);
            this.slots[0].setState((byte)4);
            this.slots[1].setState((byte)4);
            this.detachSlots();
            this.setState((byte)4);
            applyActionAt(0, computeReward(), this, this.col * 24, -24);
            GameScreen.syncRemote();
            GameScreen.dirtyFlags |= 1;
         }

         if (MapEntity.currentEntity == this) {
            MapEntity.deselectCurrent();
         }
         break;
      default:
         break;
      }

      // Kind 10 uses the short save layout written by saveState, and all other kinds use the
      // saveStateFull layout.
      if (this.kind == 10) {
         this.saveState();
      } else {
         this.saveStateFull();
      }

      GameScreen.refreshHud();
      GameScreen.refreshMenu();
   }

   /**
    * First-pass drawing. Nothing is drawn unless the viewed slot is the owner.
    */
   final void paint() {
      if (GameScreen.activeSlot != this.owner) {
         return;
      }

      switch(this.stateKind) {
      case 2:
         if (this.frameMain != null) {
            if (this.frameTopLeft != null) {
               this.placeSprite(this.frameTopLeft, this.posX + this.slotOffsets[0], this.posY + this.slotOffsets[1]);
               this.frameTopLeft.draw();
            }

            if (this.frameTopRight != null) {
               this.placeSprite(this.frameTopRight, this.posX + this.slotOffsets[2], this.posY + this.slotOffsets[3]);
               this.frameTopRight.draw();
            }

            if (this.frameBottomLeft != null) {
               this.placeSprite(this.frameBottomLeft, this.posX + this.slotOffsets[4], this.posY + this.slotOffsets[5]);
               this.frameBottomLeft.draw();
            }

            if (this.frameBottomRight != null) {
               this.placeSprite(this.frameBottomRight, this.posX + this.slotOffsets[6], this.posY + this.slotOffsets[7]);
               this.frameBottomRight.draw();
               return;
            }
         }
         break;
      case 3:
         if (this.frameMain != null) {
            if (this.frameTopLeft != null) {
               this.placeSprite(this.frameTopLeft, this.posX + this.slotOffsets[0], this.posY + this.slotOffsets[1]);
               this.frameTopLeft.draw();
            }

            if (this.frameTopRight != null) {
               this.placeSprite(this.frameTopRight, this.posX + this.slotOffsets[2], this.posY + this.slotOffsets[3]);
               this.frameTopRight.draw();
            }

            if (this.frameBottomLeft != null) {
               this.placeSprite(this.frameBottomLeft, this.posX + this.slotOffsets[4], this.posY + this.slotOffsets[5]);
               this.frameBottomLeft.draw();
            }

            if (this.frameBottomRight != null) {
               this.placeSprite(this.frameBottomRight, this.posX + this.slotOffsets[6], this.posY + this.slotOffsets[7]);
               this.frameBottomRight.draw();
            }
         }

         // The first paint after a popup is built only marks it shown. From then on updatePopup
         // keeps it instead of rebuilding it, and paintOverlay draws it.
         if (this.popup != null && !this.popupShown) {
            this.popupShown = true;
            return;
         }
         break;
      case 4:
         // stateCode 4 draws the placement preview instead of the normal sprite.
         if (this.stateCode == 4) {
            this.drawPlacing();
            return;
         }

         if (this.sprite != null) {
            this.placeSprite(this.sprite, this.posX, this.posY);
            this.sprite.draw();
            return;
         }
         break;
      case 7:
         if (this.infoSprite != null) {
            this.drawInfo();
         }

         this.drawChildren(null);
         this.drawProgressBar(this.posX, this.posY, this.col);
         if (this.hasTimer) {
            this.timerSprite.draw();
         }

         if (this.popup != null) {
            this.refreshPopup();
            if (!this.popupShown) {
               this.popupShown = true;
               return;
            }
         }
         break;
      case 10:
         this.drawProgressBar(this.posX, this.posY, this.col);
         break;
      case 11:
         if (this.hasTimer) {
            this.timerSprite.draw();
         }

         if (this.popup != null && !this.popupShown) {
            this.popupShown = true;
            return;
         }
         break;
      case 19:
         this.drawProgressBar(this.posX, this.posY, this.col);
         return;
      case 21:
         if (this.popup != null && !this.popupShown) {
            this.popupShown = true;
            return;
         }
         break;
      case 22:
         if (this.popup != null && !this.popupShown) {
            this.popupShown = true;
            return;
         }
         break;
      case 23:
         this.drawProgressBar(this.posX, this.posY, this.col);
         return;
      default:
         break;
      }
   }

   /**
    * Second-pass drawing over the map: placement previews, progress bars, the timer and popups. It
    * uses the same owner check as paint.
    */
   final void paintOverlay() {
      if (GameScreen.activeSlot != this.owner) {
         return;
      }

      switch(this.stateKind) {
      case 1:
         this.drawPlacing();
         return;
      case 2:
         if (this.frameMain != null) {
            this.drawProgressBar(this.posX, this.posY, this.col);
            return;
         }
         break;
      case 3:
      case 21:
      case 22:
         if (this.popup != null) {
            this.refreshPopup();
            return;
         }
         break;
      case 4:
      case 11:
         if (this.hasTimer) {
            this.timerSprite.draw();
         }

         if (this.popup != null) {
            this.refreshPopup();
            if (!this.popupShown) {
               this.popupShown = true;
               return;
            }
         }
         break;
      case 5:
         this.drawPlacing();
         return;
      case 7:
         this.drawProgressBar(this.posX, this.posY, this.col);
         if (this.hasTimer) {
            this.timerSprite.draw();
         }

         if (this.popup != null) {
            this.refreshPopup();
            if (!this.popupShown) {
               this.popupShown = true;
            }
         }
         break;
      case 10:
         this.drawProgressBar(this.posX, this.posY, this.col);
         return;
      case 19:
         this.drawProgressBar(this.posX, this.posY, this.col);
         return;
      case 23:
         this.drawProgressBar(this.posX, this.posY, this.col);
         return;
      default:
         break;
      }
   }

   private void refreshPopup() {
      // Calls GameBase.waitFrames(100) before every popup draw.
      GameBase.waitFrames(100);
      this.popup.draw();
   }

   public final void drawInfo() {
      if (MapEntity.isOffscreen()) {
         return;
      }

      this.placeSprite(this.infoSprite, this.posX, this.posY);
      this.infoSprite.draw();
   }

   public final void drawAllChildren() {
      this.drawChildren(null);
   }

   /**
    * Paints occupants below slotLimit. With a clip entity, only occupants whose clipRect
    * intersects the clip's bounds are drawn, and drawing is limited to that intersection. Empty
    * locked slots get a lock icon. Nothing is drawn in stateCode 4.
    */
   public final void drawChildren(MapEntity clip) {
      if (this.stateCode != 4) {
         for(int i = 0; i < this.slotLimit; ++i) {
            if (this.slots[i] != null) {
               if (clip != null) {
                  if (GameScreen.intersectRects(clip.bounds, this.slots[i].clipRect, GameScreen.clipRect)) {
                     Graphics graphics = GameBase.graphics;
                     int clipX = GameScreen.clipRect[0];
                     int clipY = GameScreen.clipRect[1];
                     // GameScreen.clipRect holds corner coordinates (x1, y1, x2, y2), so width and
                     // height are the differences of the corners.
                     int clipWidth = GameScreen.clipRect[2] - GameScreen.clipRect[0];
                     int clipHeight = GameScreen.clipRect[3] - GameScreen.clipRect[1];
                     GameBase.clipTo(graphics, clipX, clipY, clipWidth, clipHeight);
                     this.slots[i].paint();
                     // The clip is restored to the full 400x240 screen after each occupant, so
                     // later drawing is not cut off.
                     GameBase.clipTo(GameBase.graphics, 0, 0, 400, 240);
                  }
               } else {
                  this.slots[i].paint();
               }
            } else if ((this.lockedMask >> i & 1) > 0) {
               // locked slot: draw the lock icon at the slot's anchor point
               int[] frameBounds = this.image.fillFrameBounds(this.animationIndex);
               // fillFrameBounds holds four ints per slot, and the first two are the slot's
               // anchor. For slot 2 these are indices 8 and 9.
               int lockX = frameBounds[0 + (i << 2)];
               int lockY = frameBounds[0 + (i << 2) + 1];
               Tile lockTile = GameScreen.sprites[3][39];
               int offsetX = lockX - GameScreen.cameraX;
               int offsetY = lockY - GameScreen.cameraY;
               lockTile.draw(GameBase.graphics, 0, this.posX + offsetX, this.posY + offsetY, 0);
            }
         }
      }
   }

   /**
    * Enabling the timer builds a fresh looping renderer from sheet [1][23]. Disabling it drops the
    * renderer, which update and paint only touch while hasTimer is true.
    */
   public final void setTimer(boolean hasTimer, int timerMode) {
      this.hasTimer = hasTimer;
      this.timerMode = timerMode;
      if (this.hasTimer) {
         this.timerSprite = new Renderer();
         this.timerSprite.setSheet(GameScreen.sprites[1][23]);
         this.timerSprite.setFrameRange(0, -1);
         this.placeTimerSprite(this.timerSprite, this.posX, this.posY);
         return;
      }

      this.timerSprite = null;
   }

   final void reset() {
      super.reset();
   }

   private void placeTimerSprite(Renderer target, int x, int y) {
      int width = this.col;
      // The timer sits col * 24 px to the right and col * 12 - 12 px above the position. For col 2
      // that is +48, -12, and for col 1 it is +24, 0.
      this.placeSprite(target, x + width * 24, y + -(width * 12 - 12));
   }

   private void loadFlag(int[] data, int owner, byte kind, byte type) {
      // The kind argument is ignored: flags are always loaded as kind 10 at start level 1.
      this.load(data, owner, (byte)10, type, (byte)1);
   }

   /**
    * Unpacks a definition row into this entity. Slots are allocated at the end only when
    * slotCapacity is nonzero, then the mode is set to 2.
    */
   public final void load(int[] data, int owner, byte kind, byte type, byte startLevel) {
      this.owner = owner;
      this.kind = kind;
      this.typeCode = type;
      switch(kind) {
      case 1:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 14:
      case 16:
         this.level = startLevel;
         // Row columns used: 1 sprite index, 2 base animation, 3 sprite id and icon sheet, 4 icon
         // frame base, 5 info sheet, 6 info frame base, 7 facing, 13 upgradable flag, 14 number of
         // upgrades, 15 footprint size.
         this.spriteIndex = data[1];
         if (kind == 4) {
            this.animationIndex = data[2];
         } else {
            // Kind 4 keeps the base animation at every level, while the others add level - 1. For
            // example, base 10 at level 3 gives animation 12.
            this.animationIndex = data[2] + (this.level - 1);
         }

         this.spriteId = data[3];
         this.facingIndex = data[7];
         this.col = data[15];
         this.limited = data[13] == 1;
         if (this.limited) {
            // maxLevel is the number of upgrades plus the starting level 1. When the row is not
            // upgradable it stays at its current value.
            this.maxLevel = (byte)(data[14] + 1);
         }

         if (1 == kind) {
            this.slotCount = 0;
            this.slotLimit = this.level;
            // For kind 1 the usable slots equal the level, and the array is sized for the top
            // level.
            this.slotCapacity = this.maxLevel;
         }

         if (3 == kind) {
            this.slotCount = 0;
            // Kind 3 always has exactly two slots, the pair used by pairUp and linkPair.
            this.slotLimit = 2;
            this.slotCapacity = 2;
         }

         if (data[3] >= 0) {
            this.iconIndex = data[3];
            this.iconFrame = data[4] + (this.level - 1);
         }

         if (data[5] >= 0) {
            // An info renderer is created only when the sheet in column 5 has frames.
            int frames = GameScreen.sprites[3][data[5]].frameCount();
            if (frames != 0) {
               this.infoSprite = new Renderer();
               int sheet = data[5];
               int frame = data[6] + (this.level - 1);
               if (kind == 4) {
                  frame = data[6];
               }

               this.infoSprite.setSheet(GameScreen.sprites[3][sheet]);
               this.infoSprite.setAnim(frame);
            }
         }
         break;
      case 2:
         this.level = startLevel;
         this.spriteIndex = data[1];
         this.animationIndex = data[2] + (this.level - 1);
         // Sprite index 44 is replaced by 35 for kind 2.
         if (this.spriteIndex == 44) {
            this.spriteIndex = 35;
         }

         this.spriteId = data[3];
         this.col = data[15];
         this.limited = data[13] == 1;
         if (this.limited) {
            this.maxLevel = (byte)(data[14] + 1);
         } else {
            // Unlike the kinds above, kind 2 always gets a maxLevel, and with it a slot array of
            // at least one entry.
            this.maxLevel = 1;
         }

         this.slotCount = 0;
         this.slotLimit = this.level;
         this.slotCapacity = this.maxLevel;
         if (data[3] >= 0) {
            this.iconIndex = data[3];
            this.iconFrame = data[4] + (this.level - 1);
         }

         if (data[5] >= 0) {
            int frames = GameScreen.sprites[3][data[5]].frameCount();
            if (frames != 0) {
               this.infoSprite = new Renderer();
               int sheet = data[5];
               int frame = data[6] + (this.level - 1);
               this.infoSprite.setSheet(GameScreen.sprites[3][sheet]);
               this.infoSprite.setAnim(frame);
            }
         }
         break;
      case 8:
         this.spriteIndex = data[1];
         this.animationIndex = 0;
         this.spriteId = data[3];
         // Kind 8 reads its footprint size from column 16, and kind 10 below reads it from column
         // 7.
         this.col = data[16];
         break;
      case 10:
         this.slotCapacity = 1;
         this.slotLimit = 1;
         this.col = data[7];
         this.level = startLevel;
         this.limited = false;
         this.maxLevel = 1;
         break;
      default:
         break;
      }

      if (this.slotCapacity != 0) {
         this.slots = new ActorSprite[this.slotCapacity];
      }

      this.setMode((byte)2);
   }

   public final byte getLayer() {
      return 2;
   }

   /**
    * Creates a new flag at the given cell. x is offset by 24 cells before conversion, matching the
    * -24 that saveState subtracts and the +24 that loadFromSave adds. The entity starts directly
    * in state 4, without running setState entry actions.
    */
   public final void placeAt(int[] data, int owner, int index, int cellX, int cellY, byte type, byte variant) {
      this.loadFlag(data, owner, (byte)10, type);
      this.setPosition(MapEntity.cellCenterX(cellX + 24, cellY), MapEntity.cellCenterY(cellX + 24, cellY));
      this.stateKind = 4;
      // Times go into the record in whole seconds. Position is stored as the raw cell coordinates,
      // not screen pixels.
      this.saveData = GameScreen.createFlagRecord(owner, type, 1, this.elapsedTime / 1000, (int)(this.stateStartTime / 1000L), this.stateDuration / 1000, this.flagA, this.flagB, this.locked ? 1 : 0, cellX, cellY, type, variant);
   }

   /**
    * Rebuilds a kind-10 entity from the short record layout written by saveState (indices 1 to
    * 10). Times are turned back from seconds to milliseconds, and stateKind is restored directly,
    * so no entry actions run again.
    */
   public final void loadFromSave(int[] data, int owner, PlayerState record) {
      this.loadFlag(data, owner, (byte)10, (byte)record.values[1]);
      this.setPosition(MapEntity.cellCenterX(record.values[9] + 24, record.values[10]), MapEntity.cellCenterY(record.values[9] + 24, record.values[10]));
      this.elapsedTime = record.values[3] * 1000;
      this.stateStartTime = record.values[4] * 1000;
      this.stateDuration = record.values[5] * 1000;
      this.flagA = (byte)record.values[6];
      this.flagB = (byte)record.values[7];
      this.locked = record.values[8] == 1;
      this.phaseValue = this.stateDuration;
      this.stateKind = (byte)record.values[2];
      this.saveData = record;
   }

   public final boolean isTerminal() {
      // Kind 8 with type codes 0, 17 or 18. computeState gives these marker 7 instead of 6.
      return this.kind == 8 && (this.typeCode == 0 || this.typeCode == 17 || this.typeCode == 18);
   }

   /**
    * Converts both the entity and the touch point (screen plus camera) to cell coordinates and
    * tests a col by col square. The square spans cellX to cellX + col - 1 and cellY - (col - 1) to
    * cellY. For col 3, a touch hits cells cellX to cellX + 2 and cellY - 2 to cellY.
    */
   public final boolean coversCellAt(int x, int y) {
      if (this.disabled) {
         return false;
      }

      int camX = GameScreen.cameraX;
      int camY = GameScreen.cameraY;
      int cellX = MapEntity.screenToCellX(this.posX, this.posY);
      int cellY = MapEntity.screenToCellY(this.posX, this.posY);
      int touchX = MapEntity.screenToCellX(x + camX, y + camY);
      int touchY = MapEntity.screenToCellY(x + camX, y + camY);
      int span = this.col - 1;
      int top = cellY - span;
      if (touchX >= cellX && touchX <= cellX + span && touchY >= top && touchY <= top + span) {
         return true;
      }

      return false;
   }

   /**
    * Only a popup that has already been shown can be hit. Its box is the current frame's bounds at
    * its screen position, moved by the frame offset, with inclusive edges.
    */
   public final boolean popupContains(int x, int y) {
      if (this.disabled) {
         return false;
      }

      int offsetX = 0;
      int offsetY = 0;
      int frame = 0;
      if (this.popupShown && this.popup != null) {
         if (this.popupShown) {
            frame = this.popup.frameAt();
            int animation = this.popup.frameX;
            int animationFrame = this.popup.frameY;
            offsetX = this.popup.tileSet.frameOffsetX(animation, animationFrame);
            offsetY = this.popup.tileSet.frameOffsetY(animation, animationFrame);
         }

         int[] box = new int[4];
         this.popup.tileSet.fillBounds(box, frame, this.popup.screenX, this.popup.screenY);
         box[0] += offsetX;
         box[1] += offsetY;
         box[2] += offsetX;
         box[3] += offsetY;
         if (x < box[0]) {
            return false;
         }

         if (x > box[2]) {
            return false;
         }

         if (y < box[1]) {
            return false;
         }

         if (y > box[3]) {
            return false;
         }

         return true;
      }

      return false;
   }

   /**
    * Tests each part rectangle of the current animation in screen coordinates, with inclusive
    * edges. animationIndex -1 gives no parts, so the result is false.
    */
   public final boolean imageContains(int x, int y) {
      if (this.disabled) {
         return false;
      }

      int parts = 0;
      int originX = this.posX - GameScreen.cameraX;
      int originY = this.posY - GameScreen.cameraY;
      int[] rect = new int[4];
      if (this.animationIndex != -1) {
         parts = this.image.frameCountAt(this.animationIndex);
      }

      for(int part = 0; part < parts; ++part) {
         this.image.fillFrame(this.animationIndex, part, rect);
         int left = originX + rect[0];
         int top = originY + rect[1];
         int width = rect[2];
         int height = rect[3];
         if (x >= left && x <= left + width && y >= top && y <= top + height) {
            return true;
         }
      }

      return false;
   }

   /**
    * Reports an occupant only when GameScreen.activeSlot is 0. It scans the whole array, not just
    * up to slotLimit.
    */
   public final boolean hasOccupiedSlot() {
      if (GameScreen.activeSlot == 0) {
         for(int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i] != null) {
               return true;
            }
         }
      }

      return false;
   }

   private boolean checkSlots() {
      return false;
   }

   /**
    * Click handling. Kind 16 ignores clicks, and other selections are cleared first. The response
    * depends on kind and state, and afterwards state 3 is collected for every kind and the click
    * area is reset around the bounds.
    */
   public final void onClick() {
      if (this.kind == 16) {
         return;
      }

      MapEntity.deselectOther(this);
      switch(this.kind) {
      case 1:
      case 4:
      case 5:
      case 6:
      case 14:
         switch(this.stateKind) {
         case 2:
            MapEntity.selectEntity(this);
            break;
         case 4:
            GameScreen.heldSlot = -1;
            MapEntity.selectEntity(this);
            MapEntity.refreshSelection();
            break;
         case 7:
            MapEntity.selectEntity(this);
            break;
         case 10:
            MapEntity.selectEntity(this);
            break;
         case 11:
            this.clearPopup();
            this.setState((byte)12);
            break;
         case 23:
            MapEntity.selectEntity(this);
            break;
         default:
            break;
         }
         break;
      case 2:
         switch(this.stateKind) {
         case 2:
            MapEntity.selectEntity(this);
            MapEntity.refreshSelection();
            break;
         case 4:
         case 7:
            if (this.hasTimer) {
               if (this.timerMode == 0) {
                  if (GameScreen.heldSlot != -1) {
                     GameScreen.playSound(34);
                     // Takes the held actor out of outpost 1's slots. It is added and re-hosted
                     // here first, then cleared from outpost 1, placed, paid out as experience and
                     // marked discovered, and the game is saved.
                     ActorSprite actor = MapEntity.getOutpost(1).slots[GameScreen.heldSlot];
                     actor.setState((byte)4);
                     this.addSlot(actor);
                     actor.setHost(this);
                     actor.finishSetup();
                     actor.stateStartTime = GameScreen.playTime;
                     MapEntity.getOutpost(1).clearSlot(GameScreen.heldSlot);
                     MapEntity.placeEntity(actor, false, true);
                     GameScreen.heldSlot = -1;
                     MapEntity.deselectCurrent();
                     applyActionAt(1, actor.getXpReward(), this, this.col * 24, -24);
                     GameScreen.discovered[actor.typeCode] = 1;
                     GameScreen.refreshCollection();
                     GameScreen.trackEvent(0, 0);
                     GameScreen.trackEvent(1, 0);
                     GameScreen.trackEvent(2, 0);
                     GameScreen.trackEvent(3, 0);
                     GameScreen.trackEvent(4, 0);
                     GameScreen.trackEvent(5, 0);
                     GameScreen.trackEvent(6, 0);
                     GameScreen.trackEvent(7, 0);
                     GameScreen.logEvent(24, actor.typeCode, -1, -1);
                     GameScreen.requestSave(64, true, true);
                  }
                  break;
               }

               if (this.timerMode == 1) {
                  // Moves the held actor from whichever host holds it into this entity's first
                  // free unlocked slot.
                  GameScreen.heldActor.getHost().clearSlot(GameScreen.heldSlot);
                  this.addSlot(GameScreen.heldActor);
                  GameScreen.heldActor.setHost(this);
                  MapEntity.placeEntity(GameScreen.heldActor, false, true);
                  GameScreen.heldSlot = -1;
                  MapEntity.deselectCurrent();
               }
               break;
            }

            MapEntity.refreshSelection();
            if (GameScreen.heldActor != null) {
               MapEntity.placeEntity(GameScreen.heldActor, false, true);
               GameScreen.heldSlot = -1;
            }

            // With a popup showing, the click collects the work: the counter is logged, paid out
            // as coins by finishWork and reset, and the popup is removed.
            if (this.popupShown) {
               this.checkSlots();
               GameScreen.logEvent(36, this.getCounter(), this.typeCode, -1);
               this.finishWork();
               this.clearPopup();
               break;
            }

            MapEntity.selectEntityMode(this, true);
            break;
         default:
            break;
         }
         break;
      case 3:
         switch(this.stateKind) {
         case 2:
            MapEntity.selectEntity(this);
            break;
         case 4:
            if (this.hasTimer) {
               if (this.timerMode == 2) {
                  // The source slot is cleared and then locked, so nothing else can take it while
                  // the actor is here. detachSlots later unlocks the lowest locked slot of that
                  // host and puts the actor back.
                  GameScreen.heldActor.getHost().clearSlot(GameScreen.heldSlot);
                  GameScreen.heldActor.getHost().lockSlot(GameScreen.heldSlot);
                  this.addSlot(GameScreen.heldActor);
                  GameScreen.heldActor.setHost(this);
                  MapEntity.setSelectionMode(false);
                  GameScreen.heldSlot = -1;
                  MapEntity.deselectCurrent();
               }
               break;
            }

            MapEntity.selectEntity(this);
            if (GameScreen.heldSlot != -1 && GameScreen.heldActor != null) {
               MapEntity.placeEntity(GameScreen.heldActor, false, true);
               GameScreen.heldSlot = -1;
            }
            break;
         case 22:
            GameScreen.playSound(70);
            this.clearPopup();
            this.setState((byte)24);
            break;
         case 23:
            MapEntity.selectEntity(this);
            break;
         case 25:
            MapEntity.selectEntity(this);
            break;
         default:
            break;
         }
         break;
      case 7:
         switch(this.stateKind) {
         case 2:
            MapEntity.selectEntity(this);
            break;
         case 4:
            MapEntity.selectEntity(this);
            MapEntity.refreshSelection();
            // Player-state values 18 (high 16 bits) and 19 (low 16 bits) form one value. While it
            // is zero, the click grants 5000 food and stores a nonzero pair, so the grant does not
            // repeat while that pair stays.
            if ((GameScreen.playerState.values[18] << 16 | GameScreen.playerState.values[19] & 0xffff) == 0) {
               GameScreen.playerState.values[18] = 1318;
               GameScreen.playerState.values[19] = 23552;
               applyActionAt(2, 5000, this, this.col * 24, -24);
               this.clearPopup();
            }
            break;
         case 7:
            MapEntity.selectEntity(this);
            break;
         case 10:
            MapEntity.selectEntity(this);
            break;
         case 11:
            GameScreen.playSound(60);
            this.clearPopup();
            this.setState((byte)12);
            break;
         case 23:
            MapEntity.selectEntity(this);
            break;
         default:
            break;
         }
         break;
      case 8:
         if (GameScreen.activeSlot == 0) {
            // A kind-8 entity is only selectable when GameScreen.activeSlot is 0 and its cell type
            // is not 1. Otherwise the selection is cleared.
            if (MapEntity.cellTypeAt(MapEntity.cellIndex(this.posX, this.posY)) != 1) {
               MapEntity.selectEntity(this);
               break;
            }

            MapEntity.clearSelectionNow();
            break;
         }

         MapEntity.clearSelectionNow();
         break;
      case 10:
         if (GameScreen.activeSlot == 0) {
            if (this.stateKind == 21) {
               this.clearPopup();
               this.setState((byte)20);
               break;
            }

            if (!this.disabled) {
               MapEntity.selectEntity(this);
            }
            break;
         }

         MapEntity.clearSelectionNow();
         break;
      default:
         break;
      }

      // A click in state 3 collects it: experience from getXpReward is paid, the popup is removed,
      // and the entity moves to state 4.
      if (this.stateKind == 3) {
         this.setMode((byte)2);
         GameScreen.playSound(36);
         applyActionAt(1, this.getXpReward(), this, this.col * 24, -24);
         GameScreen.logEvent(33, this.kind, this.typeCode, -1);
         if (GameScreen.isInitialized()) {
            MapEntity.selectEntity(this);
         }

         this.clearPopup();
         this.setState((byte)4);
         MapEntity.refreshSelection();
      }

      GameScreen.clickArea[0] = this.bounds[0] + GameScreen.cameraX - 48;
      GameScreen.clickArea[1] = this.bounds[1] + GameScreen.cameraY - 24;
      GameScreen.clickArea[2] = this.bounds[2] + GameScreen.cameraX + 48;
      GameScreen.clickArea[3] = this.bounds[3] + GameScreen.cameraY + 24;
   }

   public final void clearPopup() {
      this.popup = null;
      this.popupShown = false;
   }

   public final void showPopup(int unused) {
      this.updatePopup(19, 0);
   }

   /**
    * While the popup has not been shown, every call builds a new one-shot popup from sheet [3][43]
    * at the anchor in the last two entries of the frame bounds. Once shown, it is kept and
    * switches to the looping follow-up frame (frame + 1) when the one-shot finishes. Progress of
    * 100 or more sets flipMode 2.
    */
   private void updatePopup(int frame, int progress) {
      int[] frameBounds = this.image.fillFrameBounds(this.animationIndex);
      if (!this.popupShown) {
         this.popup = new Renderer();
         this.popup.setSheet(GameScreen.sprites[3][43]);
         this.popup.setFrameRange(frame, 1);
         if (progress >= 100) {
            this.popup.flipMode = 2;
         } else {
            this.popup.flipMode = 0;
         }

         this.placeSprite(this.popup, this.posX + frameBounds[frameBounds.length - 2], this.posY + frameBounds[frameBounds.length - 1]);
         return;
      }

      if (this.popupShown) {
         this.popup.opacity = 100;
         if (this.popup.isFinished()) {
            this.popup.setFrameRange(frame + 1, -1);
         }

         this.placeSprite(this.popup, this.posX + frameBounds[frameBounds.length - 2], this.posY + frameBounds[frameBounds.length - 1]);
      }
   }

   /**
    * The refund is the table price for this entity's sprite type, type code and current level.
    */
   final int getRefundValue() {
      return GameScreen.getPrice(MapEntity.spriteTypeOf(this.kind), this.typeCode, this.level);
   }

   public final void remove(int unused) {
      // The refund goes to coins or cash depending on paysInCoins, and then the footprint is
      // cleared.
      if (this.paysInCoins()) {
         GameScreen.addCoins(this.getRefundValue());
      } else {
         GameScreen.addCash(this.getRefundValue());
      }

      MapEntity.clearArea(this.posX, this.posY, this.col);
      this.finishSetup();
   }

   public final void startProduction(int index) {
      this.selectedIndex = index;
      this.setState((byte)9);
   }

   /**
    * Recomputes bounds and the click area with MapEntity.suppressUpdate set during the update. It
    * then drops popup, sprite and image, so later drawing through image needs them assigned again.
    */
   final void finishSetup() {
      this.refreshBounds();
      MapEntity.suppressUpdate = true;
      GameScreen.clickArea[0] = this.bounds[0] + GameScreen.cameraX - 48;
      GameScreen.clickArea[1] = this.bounds[1] + GameScreen.cameraY - 24;
      GameScreen.clickArea[2] = this.bounds[2] + GameScreen.cameraX + 48;
      GameScreen.clickArea[3] = this.bounds[3] + GameScreen.cameraY + 24;
      MapEntity.suppressUpdate = false;
      this.popup = null;
      this.sprite = null;
      this.image = null;
   }

   /**
    * Marker type per state: 2 for state 2, 3 for state 5, a per-kind value for state 4, and the
    * previously cached value for state 1. Every other state gives -1.
    */
   public final int computeState() {
      switch(this.stateKind) {
      case 1:
         break;
      case 2:
         this.markerType = 2;
         break;
      case 4:
         switch(this.kind) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 14:
         case 16:
            this.markerType = 5;
            return this.markerType;
         case 8:
            this.markerType = this.isTerminal() ? 7 : 6;
            return this.markerType;
         case 10:
            this.markerType = 4;
            return this.markerType;
         default:
            return this.markerType;
         }
      case 5:
         this.markerType = 3;
         break;
      default:
         return -1;
      }

      return this.markerType;
   }

   public final ActorSprite getSlot(int index) {
      // Indices at or above slotLimit read as empty even when the array is longer.
      if (index < this.slotLimit && index >= 0) {
         return this.slots[index];
      }

      return null;
   }

   /**
    * Puts the actor in the lowest free unlocked slot below slotLimit and records that index in
    * actor.hostSlot. When no such slot exists, the actor is not added and nothing reports it.
    */
   public final void addSlot(ActorSprite actor) {
      if (this.slotCount < this.slotLimit) {
         for(int i = 0; i < this.slotLimit; ++i) {
            if (this.slots[i] == null && (this.lockedMask >> i & 1) == 0) {
               actor.hostSlot = (byte)i;
               this.slots[i] = actor;
               ++this.slotCount;
               return;
            }
         }
      }
   }

   public final int getSlotLimit() {
      return this.slotLimit;
   }

   public final void clearSlot(int index) {
      if (index < this.slotLimit && index >= 0) {
         this.slots[index] = null;
         --this.slotCount;
      }
   }

   public final void lockSlot(int index) {
      if (index < this.slotLimit && index >= 0) {
         this.lockedMask |= 1 << index;
      }
   }

   /**
    * Clears only the lowest locked bit below slotLimit, which frees one reservation per call.
    */
   public final void unlockSlot() {
      for(int i = 0; i < this.slotLimit; ++i) {
         if ((this.lockedMask >> i & 1) > 0) {
            this.lockedMask &= ~(1 << i);
            return;
         }
      }
   }

   /**
    * Only kinds 1, 2 and 3 host actors. Free space is slotLimit minus occupants minus locked
    * slots. For example, limit 3, one occupant and one locked slot leave 1 free, so the result is
    * true.
    */
   public final boolean canAcceptSlot() {
      if (this.kind != 2 && this.kind != 1 && this.kind != 3) {
         return false;
      }

      if (this.slotCount < this.slotLimit) {
         int locked = 0;

         for(int i = 0; i < this.slotLimit; ++i) {
            if ((this.lockedMask >> i & 1) > 0) {
               ++locked;
            }
         }

         if (this.slotCount + locked < this.slotLimit) {
            return true;
         }

         return false;
      }

      return false;
   }

   public final boolean hasSlots() {
      return this.slotCount > 0;
   }

   public final boolean isBusy() {
      // A kind-4 entity counts as busy in any state except 7, 9, 10, 11 and 12.
      if (this.kind == 4 && this.stateKind != 7) {
         if (this.stateKind != 9 && this.stateKind != 10 && this.stateKind != 11 && this.stateKind != 12) {
            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * Table 36 rows are [key, reward], and the key is matched against player-state value 7. The
    * first matching row wins, and no match gives 0.
    */
   static int computeReward() {
      int[][] table = GameScreen.tableOf(36);

      for(int i = 0; i < table.length; ++i) {
         if (table[i][0] == GameScreen.playerState.values[7]) {
            return table[i][1];
         }
      }

      return 0;
   }

   public final int getLevelCap() {
      return GameScreen.tableOf(3)[this.typeCode][35 + this.level - 1];
   }

   /**
    * Returns the counter clamped to the level cap and pauses every occupant once the cap is
    * reached. For example, cap 200 and counter 230 return 200, with all occupants paused.
    */
   public final int getCounter() {
      int value = this.counter;
      if (value >= this.getLevelCap()) {
         value = this.getLevelCap();

         for(int i = 0; i < this.slotLimit; ++i) {
            if (this.slots[i] != null) {
               this.slots[i].paused = true;
            }
         }
      }

      return value;
   }

   /**
    * Pays the clamped counter as coins, resets occupant ranks and the counter, and unpauses only
    * occupants that are not low on morale.
    */
   public final void finishWork() {
      applyActionAt(0, this.getCounter(), this, this.col * 24, -24);

      for(int i = 0; i < this.slotLimit; ++i) {
         if (this.slots[i] != null) {
            this.slots[i].rank = 0;
         }
      }

      this.counter = 0;

      for(int i = 0; i < this.slotLimit; ++i) {
         if (this.slots[i] != null && !this.slots[i].isLowMorale()) {
            this.slots[i].paused = false;
         }
      }
   }

   /**
    * Reward types: 0 coins, 1 experience, 2 food, 3 cash. Any other type only plays the sound and
    * logs the event. The reward is shown at screen point (x, y).
    */
   public static void applyAction(int type, int amount, int x, int y) {
      GameScreen.playSound(32);
      switch(type) {
      case 0:
         GameScreen.showRewardAt(type, x, y);
         GameScreen.addCoins(amount);
         break;
      case 1:
         GameScreen.showRewardAt(type, x, y);
         GameScreen.addExperience(amount);
         break;
      case 2:
         GameScreen.showRewardAt(type, x, y);
         GameScreen.addFood(amount);
         break;
      case 3:
         GameScreen.showRewardAt(type, x, y);
         GameScreen.addCash(amount);
         break;
      default:
         break;
      }

      GameScreen.logEvent(21, type, -1, -1);
   }

   /**
    * Same payout as applyAction, but the reward is shown on the source entity at the given offset,
    * and GameScreen.rewardPending is set.
    */
   public static void applyActionAt(int type, int amount, MapEntity source, int offsetX, int offsetY) {
      GameScreen.playSound(32);
      GameScreen.rewardPending = true;
      switch(type) {
      case 0:
         GameScreen.showRewardOn(source, type, offsetX, offsetY);
         GameScreen.addCoins(amount);
         break;
      case 1:
         GameScreen.showRewardOn(source, type, offsetX, offsetY);
         GameScreen.addExperience(amount);
         break;
      case 2:
         GameScreen.showRewardOn(source, type, offsetX, offsetY);
         GameScreen.addFood(amount);
         break;
      case 3:
         GameScreen.showRewardOn(source, type, offsetX, offsetY);
         GameScreen.addCash(amount);
         break;
      default:
         break;
      }

      GameScreen.logEvent(21, type, -1, -1);
   }

   public final int getRowValue(int column) {
      return GameScreen.tableOf(13)[this.selectedIndex][column];
   }

   public final void requestRefresh() {
      this.setState((byte)18);
   }

   /**
    * Puts both actors into state 17 and this entity into state 23, which computes the offspring
    * and queues state 22. linkPair below goes straight to the state-24 outcome instead.
    */
   public final void pairUp(ActorSprite first, ActorSprite second) {
      if (first != null && second != null) {
         first.setState((byte)17);
         second.setState((byte)17);
         this.setState((byte)23);
      }
   }

   public final void linkPair(ActorSprite first, ActorSprite second) {
      if (first != null && second != null) {
         first.setState((byte)17);
         second.setState((byte)17);
         this.setState((byte)24);
      }
   }

   /**
    * Unpauses every occupant, then returns slots 0 and 1 to their previous hosts. Each slot is
    * cleared here before the old host's reserved slot is unlocked, so addSlot can use that slot
    * again.
    */
   public final void detachSlots() {
      for(int i = 0; i < this.slotLimit; ++i) {
         if (this.slots[i] != null) {
            this.slots[i].paused = false;
         }
      }

      ActorSprite actor;
      if (this.slots[0] != null) {
         actor = this.slots[0];
         actor.getHost().clearSlot(0);
         actor.getPreviousHost().unlockSlot();
         actor.getPreviousHost().addSlot(actor);
         actor.setHost(actor.getPreviousHost());
      }

      if (this.slots[1] != null) {
         actor = this.slots[1];
         actor.getHost().clearSlot(1);
         actor.getPreviousHost().unlockSlot();
         actor.getPreviousHost().addSlot(actor);
         actor.setHost(actor.getPreviousHost());
      }
   }

   public final boolean hasRoom() {
      if (this.limited) {
         return this.level < this.maxLevel;
      }

      return false;
   }

   /**
    * Claims the first free pool index and builds the pickup sprite, its shadow and its particle
    * system. The start point is raised by the y offset of the last frame, and each pickup is worth
    * 5 coins. It starts in phase 0.
    */
   static void spawnEffect(MapEntity source) {
      if (source == null) {
         return;
      }

      if (!GameScreen.isMuted()) {
         GameScreen.playSound(32);
      }

      Tile sheet;
      if ((sheet = GameScreen.sprites[1][23]) == null) {
         return;
      }

      int index = -1;

      for(int i = 0; i < sprites.length; ++i) {
         if (sprites[i] == null) {
            index = i;
            sprites[i] = new Renderer();
            sprites[i].setSheet(sheet);
            break;
         }
      }

      shadows[index] = new Renderer();
      shadows[index].setSheet(GameScreen.sprites[3][0]);
      shadows[index].setFrameRange(0, 1);
      effects[index] = ParticleSystem.create(1, 2000, 200, -100, 100, -100, 100, 0, 200, 200);
      sprites[index].setFrameRange(2, 1);
      int span = sprites[index].tileSet.getFrameCount(sprites[index].frameX);
      int height = sprites[index].tileSet.frameOffsetY(sprites[index].frameX, span - 1);
      moveEffect(index, source.posX, source.posY - height, 1, true);
      rewardAmount[index] = 5;
      rewardType[index] = 0;
      phase[index] = 0;
      frameTick[index] = 0;
   }

   /**
    * With init set, the x offset is width * 24 and a random drift is chosen. Otherwise x moves by
    * drift >> 2 per call while the sprite animation runs. For example, drift -9 moves -3 px and
    * drift 9 moves 2 px.
    */
   private static void moveEffect(int index, int x, int y, int width, boolean init) {
      if (init) {
         posX2[index] = x + width * 24;
         posY2[index] = y;
         setSpritePos(sprites[index], posX2[index], posY2[index]);
         setSpritePos(shadows[index], posX2[index], posY2[index]);
         jitter[index] = GameBase.random(-9, 9);
         return;
      }

      if (!sprites[index].isFinished()) {
         posX2[index] += jitter[index] >> 2;
      }

      setSpritePos(sprites[index], posX2[index], posY2[index]);
      setSpritePos(shadows[index], posX2[index], posY2[index]);
   }

   /**
    * Converts world coordinates to screen coordinates by subtracting the camera. A null renderer
    * is ignored.
    */
   private static void setSpritePos(Renderer target, int x, int y) {
      if (target == null) {
         return;
      }

      target.screenX = x - GameScreen.cameraX;
      target.screenY = y - GameScreen.cameraY;
   }

   /**
    * Tap box of twice the frame's width and height, centred on the sprite's screen position plus
    * the frame offset. It is returned as x, y, width, height.
    */
   private static int[] computeBounds(int index) {
      int offsetX = sprites[index].tileSet.frameOffsetX(sprites[index].frameX, sprites[index].frameY);
      int offsetY = sprites[index].tileSet.frameOffsetY(sprites[index].frameX, sprites[index].frameY);
      int width = sprites[index].tileSet.frameWidth(sprites[index].frameAt());
      int height = sprites[index].tileSet.frameHeight(sprites[index].frameAt());
      int boxWidth = width << 1;
      int boxHeight = height << 1;
      int[] box = new int[4];
      box[0] = sprites[index].screenX + offsetX - (boxWidth >> 1);
      box[1] = sprites[index].screenY + offsetY - (boxHeight >> 1);
      box[2] = boxWidth;
      box[3] = boxHeight;
      return box;
   }

   /**
    * Credits every live pickup at once and frees its index, whatever phase it is in.
    */
   public static void drawEffects() {
      if (sprites != null) {
         for(int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null) {
               if (rewardType[i] == 0) {
                  GameScreen.addCoins(rewardAmount[i]);
               } else if (rewardType[i] == 1) {
                  GameScreen.addExperience(rewardAmount[i]);
               } else if (rewardType[i] == 2) {
                  GameScreen.addFood(rewardAmount[i]);
               } else if (rewardType[i] == 3) {
                  GameScreen.addCash(rewardAmount[i]);
               }

               clearEffect(i);
            }
         }
      }
   }

   private static void resetEffect(int index) {
      // Freezes the pickup's current screen position as the start of the flight in phase 2, and
      // restarts the flight tick.
      sprites[index].tileSet.frameOffsetY(sprites[index].frameX, sprites[index].frameY);
      posX2[index] = sprites[index].screenX;
      posY2[index] = sprites[index].screenY;
      frameTick[index] = 0;
      startX[index] = posX2[index];
      startY[index] = posY2[index];
   }

   /**
    * Frees the index by nulling the sprite. The shadow and particle entries are left in place, and
    * spawnEffect overwrites them when the index is reused.
    */
   private static void clearEffect(int index) {
      sprites[index] = null;
      rewardType[index] = -1;
      rewardAmount[index] = -1;
      posX2[index] = -1;
      posY2[index] = -1;
      jitter[index] = -1;
      spare[index] = -1;
      phase[index] = -1;
      phaseStart[index] = -1L;
      frameTick[index] = 0;
   }

   /**
    * Advances the pickups' logic. It returns true as soon as one pickup is tapped, which ends this
    * call before later indices are processed, and false otherwise.
    */
   static boolean updateEffects() {
      if (sprites == null) {
         return false;
      }

      for(int i = 0; i < sprites.length; ++i) {
         if (effects[i] != null && phase[i] == 2) {
            effects[i].update(GameBase.frameDelta);
            if (effects[i].aliveCount <= 0) {
               effects[i] = null;
            }
         }

         if (sprites[i] != null) {
            switch(phase[i]) {
            case 1:
               int[] box = computeBounds(i);
               // A release inside the tap box starts the flight, and the shadow moves to the
               // release point.
               if (GameScreen.isReleased() && GameScreen.inRect(GameScreen.getTargetX(), GameScreen.getTargetY(), box[0], box[1], box[2], box[3])) {
                  GameScreen.playSound(31);
                  phase[i] = 2;
                  resetEffect(i);
                  if (shadows[i] != null) {
                     shadows[i].setFrameRange(0, 1);
                  }

                  if (shadows[i] != null) {
                     shadows[i].screenX = GameScreen.getTargetX();
                     shadows[i].screenY = GameScreen.getTargetY();
                  }

                  effects[i].reset();
                  return true;
               }

               // An untapped pickup starts flying by itself after 4000 ms, but only once
               // GameScreen is initialized.
               if (System.currentTimeMillis() - phaseStart[i] > 4000L && GameScreen.isInitialized()) {
                  GameScreen.playSound(31);
                  phase[i] = 2;
                  resetEffect(i);
                  frameTick[i] = 0;
                  effects[i].reset();
               }
               break;
            case 2:
               frameTick[i] += GameBase.frameDelta;
               int fromX = startX[i];
               int fromY = startY[i];
               int toX = positionTable[rewardType[i]][0];
               // The control point sits level with the start, 200 px beyond the target on the side
               // away from the start. For example, start x 200 and target x 90 put it at -110.
               int toY = positionTable[rewardType[i]][1] - 120;
               // curve control point bends the flight path sideways toward the target
               int controlX = toX;
               if (toX - fromX >= 0) {
                  controlX += 200;
               } else {
                  controlX -= 200;
               }

               // Curve parameter on a 0 to 256 scale over 600 ticks. Tick 300 gives 128, the
               // midpoint, and paintEffects ends the flight once the tick passes 600.
               GameBase.interpolate(fromX, fromY, controlX, fromY, toX, toY, (frameTick[i] << 8) / 600);
               posX2[i] = GameBase.interpX;
               posY2[i] = GameBase.interpY;
               break;
            case 3:
               ++frameTick[i];
               if (frameTick[i] > 6) {
                  phase[i] = 4;
               }
               break;
            case 4:
               // The reward is credited exactly when the pickup is freed, so a pickup is counted
               // only once.
               if (rewardType[i] == 0) {
                  GameScreen.addCoins(rewardAmount[i]);
               } else if (rewardType[i] == 1) {
                  GameScreen.addExperience(rewardAmount[i]);
               } else if (rewardType[i] == 2) {
                  GameScreen.addFood(rewardAmount[i]);
               } else if (rewardType[i] == 3) {
                  GameScreen.addCash(rewardAmount[i]);
               }

               GameScreen.logEvent(21, rewardType[i], -1, -1);
               clearEffect(i);
               break;
            default:
               break;
            }
         }
      }

      return false;
   }

   /**
    * Draws the pickups and drives the timed phase changes: phase 0 becomes 1 when the spawn
    * animation ends, and phase 2 becomes 4 after 600 ticks. Particles are rendered only while a
    * pickup is in flight.
    */
   static void paintEffects() {
      if (sprites == null) {
         return;
      }

      for(int i = 0; i < sprites.length; ++i) {
         if (sprites[i] != null) {
            sprites[i].advance(GameBase.frameDelta);
            if (shadows[i] != null) {
               shadows[i].advance(GameBase.frameDelta);
            }

            switch(phase[i]) {
            case 0:
               if (sprites[i].isFinished()) {
                  phase[i] = 1;
                  phaseStart[i] = System.currentTimeMillis();
                  GameScreen.logEvent(22, -1, -1, -1);
               }

               moveEffect(i, -1, -1, -1, false);
               sprites[i].draw();
               if (shadows[i] != null) {
                  shadows[i].draw();
               }
               break;
            case 1:
               moveEffect(i, -1, -1, -1, false);
               sprites[i].draw();
               // Before GameScreen is initialized, a tap hint is drawn centred above the pickup's
               // tap box.
               if (!GameScreen.isInitialized()) {
                  int[] box = computeBounds(i);
                  GameScreen.tapHint.screenX = box[0] + box[2] / 2;
                  GameScreen.tapHint.screenY = box[1];
                  GameScreen.tapHint.draw();
               }

               if (shadows[i] != null) {
                  shadows[i].draw();
               }
               break;
            case 2:
               sprites[i].tileSet.frameOffsetY(sprites[i].frameX, sprites[i].frameY);
               sprites[i].screenX = posX2[i];
               sprites[i].screenY = posY2[i];
               if (effects[i] != null) {
                  // The particle spawn point follows the pickup, 60 px below it.
                  effects[i].spawnArea[0] = posX2[i];
                  effects[i].spawnArea[1] = posY2[i] + 60;
               }

               if (frameTick[i] > 600) {
                  phase[i] = 4;
               } else {
                  sprites[i].draw();
               }

               if (shadows[i] != null) {
                  shadows[i].draw();
               }
               break;
            case 3:
               // Drawn only on even ticks, which makes the sprite blink.
               if (frameTick[i] % 2 == 0) {
                  sprites[i].draw();
               }
               break;
            default:
               break;
            }
         }

         if (effects[i] != null && phase[i] == 2) {
            effects[i].render(GameBase.graphics, GameScreen.sprites[3][0], 1, 0, 0, false, AnimationTick.defaultStep, (byte)0);
         }
      }
   }

   /**
    * Short layout used by kind 10. Times are stored in seconds and position as cell coordinates
    * minus 24, mirroring loadFromSave. Values are cast to short, so anything above 32767 is
    * truncated. Nothing is written in game mode 3 or without a record.
    */
   public final void saveState() {
      if (this.saveData != null && GameScreen.gameMode != 3) {
         this.saveData.values[2] = (short)this.stateKind;
         this.saveData.values[3] = (short)(this.elapsedTime / 1000);
         this.saveData.values[4] = (short)((int)(this.stateStartTime / 1000L));
         this.saveData.values[5] = (short)(this.stateDuration / 1000);
         this.saveData.values[6] = (short)this.flagA;
         this.saveData.values[7] = (short)this.flagB;
         this.saveData.values[8] = (short)(this.locked ? 1 : 0);
         this.saveData.values[9] = (short)(MapEntity.screenToCellX(this.posX, this.posY) - 24);
         this.saveData.values[10] = (short)MapEntity.screenToCellY(this.posX, this.posY);
      }
   }

   /**
    * Full layout for building kinds. Each time in seconds is split into a high and a low 16-bit
    * half. For example, 100000 s (0x186A0) is stored as 1 and as the short of 0x86A0, which is
    * -31072.
    */
   public final void saveStateFull() {
      if (this.saveData != null && GameScreen.gameMode != 3) {
         this.saveData.values[3] = (short)this.stateKind;
         this.saveData.values[4] = (short)(this.elapsedTime / 1000 >> 16);
         this.saveData.values[5] = (short)(this.elapsedTime / 1000);
         this.saveData.values[6] = (short)((int)(this.stateStartTime / 1000L >> 16));
         this.saveData.values[7] = (short)((int)(this.stateStartTime / 1000L));
         this.saveData.values[8] = (short)(this.stateDuration / 1000 >> 16);
         this.saveData.values[9] = (short)(this.stateDuration / 1000);
         this.saveData.values[10] = (short)this.flagA;
         this.saveData.values[11] = (short)this.flagB;
         this.saveData.values[12] = (short)(this.locked ? 1 : 0);
         this.saveData.values[13] = (short)this.level;
         this.saveData.values[14] = (short)this.posX;
         this.saveData.values[15] = (short)this.posY;
         this.saveData.values[21] = (short)this.counter;
         this.saveData.values[20] = (short)this.lockedMask;
         if (this.kind == 3) {
            this.saveData.values[22] = (short)this.resultValue;
         } else if (this.kind == 4) {
            this.saveData.values[22] = (short)this.selectedIndex;
         }

         // Slots 16 to 18 hold the record ids of the first three occupants, or -1 for an empty or
         // missing slot. The occupant count goes in 19.
         if (this.slots != null && this.slots.length > 0 && this.slots[0] != null) {
            this.saveData.values[16] = this.slots[0].saveData.values[0];
         } else {
            this.saveData.values[16] = -1;
         }

         if (this.slots != null && this.slots.length >= 2 && this.slots[1] != null) {
            this.saveData.values[17] = this.slots[1].saveData.values[0];
         } else {
            this.saveData.values[17] = -1;
         }

         if (this.slots != null && this.slots.length >= 3 && this.slots[2] != null) {
            this.saveData.values[18] = this.slots[2].saveData.values[0];
         } else {
            this.saveData.values[18] = -1;
         }

         this.saveData.values[19] = (short)this.slotCount;
      }
   }

   /**
    * Draws the base image and, when present, the icon layer into the map tiles at this entity's
    * position, using spriteId.
    */
   public final void commit() {
      MapEntity.drawTile(this.image, this.animationIndex, this.posX, this.posY, this.spriteId);
      if (this.iconIndex >= 0) {
         MapEntity.drawTile(GameScreen.sprites[3][this.iconIndex], this.iconFrame, this.posX, this.posY, 0);
      }
   }

   /**
    * A live sprite takes over drawing. Otherwise the base image and optional icon are drawn
    * directly.
    */
   public final void releaseSprite() {
      if (this.sprite == null) {
         this.drawSprite(this.image, this.animationIndex, this.posX, this.posY);
         if (this.iconIndex >= 0) {
            this.drawSprite(GameScreen.sprites[3][this.iconIndex], this.iconFrame, this.posX, this.posY);
         }
      } else {
         this.sprite.draw();
      }
   }

   public final void showInfo() {
      GameScreen.showInfo(this.typeCode);
   }

   /**
    * Sets GameScreen.effectLimit to 50.
    */
   static void resetLimit() {
      GameScreen.effectLimit = 50;
   }
}
