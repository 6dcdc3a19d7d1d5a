/*
 * MapEntity is the abstract base for things on the isometric park map, and it keeps the static
 * state they all share: a 48x48 byte grid of cell types, a fixed list of 128 registered entities,
 * the selected entity, and the animation tables. Static helpers convert between cell and world
 * coordinates, mark or clear square areas of the grid, toggle entities in and out of the list,
 * spawn creatures into a host Outpost, and add burst effects to GameScreen.effects. Each instance
 * keeps its position and its screen-space bounds, recomputed against the camera. It also runs a
 * timed state: queueState sets a duration and a target, and refreshState, checked against
 * GameScreen.playTime, hands the target to the subclass's setState once the time has passed.
 */
import javax.microedition.lcdui.Graphics;

// the base of the park's buildings (Outpost) and creatures (ActorSprite): the isometric grid of 48x24 cells,
// the registry of the shown park, selection, timed states and the creature animation tables
public abstract class MapEntity {
   /**
    * Cells per side; the grid is row-major, so cell (x, y) sits at index y * MAP + x in cells.
    */
   static final int MAP = 48;
   static MapEntity currentEntity;
   /**
    * Fixed capacity; a null element is a free slot that registerEntity can fill.
    */
   static MapEntity[] entityList = new MapEntity[128];
   static boolean suppressUpdate;
   /**
    * One type byte per cell; clearArea writes 0, and cellTypeAt reports 1 for any position off the
    * grid.
    */
   static byte[] cells = new byte[MAP * MAP];
   static short[] spriteData0;
   static short[] spriteData1;
   static short[] spriteData2;
   static short[] spriteData3;
   static short[] spriteData4;
   static short[] spriteData5;
   static short[] spriteData6;
   static short[] spriteDataA0;
   static short[] spriteDataA1;
   static short[] spriteDataA2;
   static short[] spriteDataA3;
   static short[] spriteDataA4;
   static short[] spriteDataA5;
   static short[] spriteDataA6;
   static short[] spriteDataB0;
   static short[] spriteDataB1;
   static short[] spriteDataB2;
   static short[] spriteDataB3;
   static short[] spriteDataB4;
   static short[] spriteDataB5;
   static short[] spriteDataB6;
   static short[] spriteDataC0;
   static short[] spriteDataC1;
   static short[] spriteDataC2;
   static short[] spriteDataC3;
   static short[] spriteDataC4;
   static short[] spriteDataC5;
   static short[] spriteDataC6;
   /**
    * Seven entries, one per body type, all set by setAnimationTables to the same array.
    */
   static short[][] stepTables;
   static short[][] commandTables;
   int posX;
   int posY;
   byte kind;
   byte typeCode;
   byte stateKind;
   byte previousState;
   byte stateCode;
   int owner;
   int slotIndex;
   Tile image;
   Renderer sprite;
   /**
    * Screen-space bounds, since the camera offset is subtracted when they are filled; they go
    * stale when the camera moves until refreshBounds runs.
    */
   int[] bounds = new int[4];
   int animationIndex;
   int facingIndex;
   int spriteIndex;
   /**
    * Milliseconds since stateStartTime, counted in GameScreen.playTime; flagA holds the queued
    * target state and locked stays true while it waits.
    */
   int elapsedTime;
   long stateStartTime;
   int stateDuration;
   byte flagA;
   byte flagB;
   boolean locked;
   int phaseValue;
   PlayerState saveData;

   public abstract void setState(byte state);

   abstract void update();

   abstract void paint();

   // the same tables serve the seven body types
   static void setAnimationTables(short[] states, short[] sequences, short[] steps, short[] commands) {
      spriteData0 = spriteData1 = spriteData2 = spriteData3 = spriteData4 = spriteData5 = spriteData6 = states;
      spriteDataA0 = spriteDataA1 = spriteDataA2 = spriteDataA3 = spriteDataA4 = spriteDataA5 = spriteDataA6 = sequences;
      spriteDataB0 = spriteDataB1 = spriteDataB2 = spriteDataB3 = spriteDataB4 = spriteDataB5 = spriteDataB6 = steps;
      spriteDataC0 = spriteDataC1 = spriteDataC2 = spriteDataC3 = spriteDataC4 = spriteDataC5 = spriteDataC6 = commands;
      // Each row references the same array, so a change made through one body type shows in all
      // seven.
      stepTables = new short[][]{steps, steps, steps, steps, steps, steps, steps};
      commandTables = new short[][]{commands, commands, commands, commands, commands, commands, commands};
   }

   // a new animation state: its first frame, its first step, the part standing still at its anchor
   static void resetAnimData(int[][] animData, int state, short body) {
      // Only element 0 of row 0 is cleared, while every element of the later rows is zeroed.
      animData[0][0] = 0;
      for(int i = 1; i < animData.length; ++i) {
         for(int j = 0; j < animData[i].length; ++j) {
            animData[i][j] = 0;
         }
      }
   }

   static void drawTile(Tile sheet, int frame, int worldX, int worldY, int id) {
      sheet.draw(GameBase.graphics, frame, worldX - GameScreen.cameraX, worldY - GameScreen.cameraY, 0);
   }

   /**
    * Cell to world: (1,0) gives (24,12) and (0,1) gives (-24,12), so each cell is a diamond 48
    * wide and 24 tall.
    */
   static int cellCenterX(int cellX, int cellY) {
      return (cellX - cellY) * 24;
   }

   static int cellCenterY(int cellX, int cellY) {
      return (cellX + cellY) * 12;
   }

   /**
    * Inverse of the mapping above: the center of cell (1,0), at (24,12), gives (24+24+24)/48 = 1,
    * and screenToCellY gives (24-24+24)/48 = 0; the +24 makes any point within half a cell round
    * to that cell.
    */
   static int screenToCellX(int worldX, int worldY) {
      return floorDiv(worldX + 2 * worldY + 24);
   }

   static int screenToCellY(int worldX, int worldY) {
      return floorDiv(2 * worldY - worldX + 24);
   }

   /**
    * Floors instead of truncating: -1 gives -48/48 = -1, where plain division would give 0 and
    * fold a strip of negative positions into cell 0.
    */
   private static int floorDiv(int n) {
      return (n >= 0 ? n : n - 47) / 48;
   }

   static int cellIndex(int worldX, int worldY) {
      int cellX = screenToCellX(worldX, worldY);
      int cellY = screenToCellY(worldX, worldY);
      // Returns -1 for positions off the grid, so callers must check before indexing cells.
      return cellX < 0 || cellY < 0 || cellX >= MAP || cellY >= MAP ? -1 : cellY * MAP + cellX;
   }

   static int cellTypeAt(int index) {
      return index < 0 ? 1 : cells[index];
   }

   /**
    * Marks a size x size block that starts at the cell under the point and grows toward +x and -y;
    * with size 2 at cell (5,5) it writes (5,5), (5,4), (6,5) and (6,4), and cells off the grid are
    * skipped.
    */
   static void addMarker(int worldX, int worldY, int type, int entityIndex, int size) {
      int cellX = screenToCellX(worldX, worldY);
      int cellY = screenToCellY(worldX, worldY);
      for(int i = 0; i < size; ++i) {
         for(int j = 0; j < size; ++j) {
            int index = cellIndex(cellCenterX(cellX + i, cellY - j), cellCenterY(cellX + i, cellY - j));
            if (index >= 0) {
               cells[index] = (byte)type;
            }
         }
      }
   }

   static void clearArea(int worldX, int worldY, int size) {
      addMarker(worldX, worldY, 0, -1, size);
   }

   // the entity goes into the shown park's list, or out of it when it is there already
   static void registerEntity(MapEntity entity, int slot) {
      // The scan runs downward and keeps the last null it sees, so free ends as the lowest empty
      // index; when the entity is found anywhere it is removed and owner is left unchanged.
      int free = -1;
      for(int i = entityList.length - 1; i >= 0; --i) {
         if (entityList[i] == entity) {
            entityList[i] = null;
            return;
         }
         if (entityList[i] == null) {
            free = i;
         }
      }
      entity.owner = slot;
      entityList[free] = entity;
      // Only adding sets the dirty bit; a removal returns before reaching it.
      GameScreen.dirtyFlags |= 1;
   }

   static Outpost getOutpost(int kind) {
      for(int i = 0; i < entityList.length; ++i) {
         // Returns the first match by index whose owner is the active slot; the cast requires that
         // entities of that kind are Outposts.
         if (entityList[i] != null && entityList[i].kind == kind && entityList[i].owner == GameScreen.activeSlot) {
            return (Outpost)entityList[i];
         }
      }
      return null;
   }

   static ActorSprite spawnEntity(int owner, int type, Outpost host, byte initialState, byte tier, boolean randomName) {
      // The record is made before initFromSpawn, and the host link is set before registering;
      // because the actor is new, registerEntity always adds it rather than removing it.
      ActorSprite actor = new ActorSprite();
      actor.saveData = GameScreen.newRecord(17, type);
      actor.initFromSpawn(GameScreen.tableOf(2)[type], owner, (byte)type, initialState, tier, randomName);
      host.addSlot(actor);
      actor.setHost(host);
      registerEntity(actor, owner);
      return actor;
   }

   static void createBurst(int x, int y, int sheet, boolean b) {
      createBurstFull(x, y, sheet, 6, b, -1, true, 1, false, 0);
   }

   // a burst at a point of the screen: count sparks of sheet's animation 1 in the palette, and a star that plays once
   static void createBurstFull(int x, int y, int sheet, int count, boolean c, int d, boolean e, int f, boolean g, int palette) {
      EffectManager burst = EffectManager.create(1, 1, 0, 0, 0);
      // Four particles per count, so the default 6 gives 24; their spawn area is a 20x20 square
      // centered on (x, y).
      burst.emitters[0] = ParticleSystem.create(count * 4, 300, 900, -60, 60, -120, -40, 0, 200, 200);
      burst.emitters[0].spawnArea[0] = x - 10;
      burst.emitters[0].spawnArea[1] = y - 10;
      burst.emitters[0].spawnArea[2] = 20;
      burst.emitters[0].spawnArea[3] = 20;
      burst.emitters[0].reset();
      burst.emitterFrames[0] = sheet;
      burst.emitterAnims[0] = 1;
      burst.emitterPalettes[0] = (byte)palette;
      burst.sprites[0] = new Renderer();
      burst.sprites[0].setSheet(GameScreen.sprites[1][23]);
      burst.sprites[0].setFrameRange(2, 1);
      burst.setSpriteOffset(0, x, y);
      GameScreen.effects.addElement(burst);
   }

   // puts the held creature down
   static void placeEntity(ActorSprite actor, boolean b, boolean c) {
      // Whatever the arguments, this drops the held creature and calls setTimer(false, 0) on every
      // Outpost in the list.
      GameScreen.heldActor = null;
      for(int i = 0; i < entityList.length; ++i) {
         if (entityList[i] instanceof Outpost) {
            ((Outpost)entityList[i]).setTimer(false, 0);
         }
      }
   }

   static void selectEntity(MapEntity entity) {
      currentEntity = entity;
      GameScreen.refreshMenu();
   }

   static void selectEntityMode(MapEntity entity, boolean b) {
      selectEntity(entity);
   }

   static void deselectCurrent() {
      currentEntity = null;
      GameScreen.refreshMenu();
   }

   static void clearSelectionNow() {
      // Clears the held slot first, then drops the held creature, then clears the selection and
      // refreshes the menu.
      GameScreen.heldSlot = -1;
      placeEntity(null, false, false);
      deselectCurrent();
   }

   static void deselectOther(MapEntity entity) {
      if (currentEntity != entity) {
         deselectCurrent();
      }
   }

   static void refreshSelection() {
      GameScreen.refreshMenu();
   }

   static void setSelectionMode(boolean b) {
      if (!b) {
         placeEntity(null, false, false);
      }
   }

   // true while a screen covers the park
   static boolean isOffscreen() {
      return GameScreen.currentScreen >= 0;
   }

   static int getAttribute(byte type, byte column) {
      return GameScreen.tableOf(2)[type][column];
   }

   static int spriteTypeOf(byte kind) {
      // Kind 0 reads table 2, the same table getAttribute uses, kind 10 reads table 1, and every
      // other kind reads table 3.
      return kind == 0 ? 2 : kind == 10 ? 1 : 3;
   }

   static int[] lookupSpriteRow(byte kind, byte type) {
      return GameScreen.tableOf(spriteTypeOf(kind))[type];
   }

   // shows the building or obstacle: 2 as it stands, 3 being built, 4 while it is placed
   void setMode(byte mode) {
      this.stateCode = mode;
      // Whatever the mode, the image is the sheet at spriteIndex in sprites[2], and the bounds are
      // recomputed from it.
      this.image = GameScreen.sprites[2][this.spriteIndex];
      this.refreshBounds();
   }

   // waits for the entity's time in its data (a farm's in its crop), then goes to state next
   final void queueState(byte next) {
      // State 11 reads column 1 of the table-13 row picked by the Outpost's selectedIndex; any
      // other state reads the entity's own row, column 10 for 8, 11 for 22 and 9 otherwise.
      int[] row = next == 11 ? GameScreen.tableOf(13)[((Outpost)this).selectedIndex] : lookupSpriteRow(this.kind, this.typeCode);
      // The table holds seconds, so a value of 30 becomes 30000 ms.
      this.stateDuration = 1000 * row[next == 11 ? 1 : next == 8 ? 10 : next == 22 ? 11 : 9];
      this.stateStartTime = GameScreen.playTime;
      this.elapsedTime = 0;
      this.flagA = next;
      this.locked = true;
   }

   final void refreshState() {
      // Must be called repeatedly, and elapsedTime is updated even when nothing is queued; locked
      // is cleared before setState so that setState can queue a further state.
      this.elapsedTime = (int)(GameScreen.playTime - this.stateStartTime);
      if (this.locked && this.elapsedTime >= this.stateDuration) {
         this.locked = false;
         this.setState(this.flagA);
      }
   }

   void reset() {
      // flagA and stateStartTime are kept, so a state queued later overwrites them.
      this.locked = false;
      this.elapsedTime = 0;
   }

   final void refreshBounds() {
      if (this.image != null) {
         this.image.fillBounds(this.bounds, this.animationIndex, this.posX - GameScreen.cameraX, this.posY - GameScreen.cameraY);
      }
   }

   final void setPosition(int worldX, int worldY) {
      this.posX = worldX;
      this.posY = worldY;
      this.refreshBounds();
   }

   final void placeSprite(Renderer target, int worldX, int worldY) {
      target.screenX = worldX - GameScreen.cameraX;
      target.screenY = worldY - GameScreen.cameraY;
   }

   final void drawSprite(Tile sheet, int frame, int worldX, int worldY) {
      sheet.draw(GameBase.graphics, frame, worldX - GameScreen.cameraX, worldY - GameScreen.cameraY, 0);
   }

   // the bar of the timed state's progress over the entity
   final void drawProgressBar(int worldX, int worldY, int size) {
      Graphics g = GameBase.graphics;
      // A 40x6 frame whose center sits size * 24 right of worldX; the fill is 38 * elapsed /
      // duration, so 15000 of 60000 ms gives 9 px, capped at 38 and full when the duration is 0 or
      // less.
      int x = worldX - GameScreen.cameraX + size * 24 - 20;
      int y = worldY - GameScreen.cameraY - size * 12 - 28;
      g.setColor(0x202020);
      g.fillRect(x, y, 40, 6);
      g.setColor(0xf0d020);
      g.fillRect(x + 1, y + 1, this.stateDuration <= 0 ? 38 : Math.min(38, 38 * this.elapsedTime / this.stateDuration), 4);
   }

   // a creature's egg and hatching animation
   final void initSprites() {
      this.sprite = new Renderer();
      this.sprite.setSheet(GameScreen.sprites[4][this.spriteIndex]);
      // The frame range starts at facingIndex on the sheet at spriteIndex in sprites[4].
      this.sprite.setFrameRange(this.facingIndex, -1);
   }

   final void syncBounds() {
      // Works only on an ActorSprite, through the cast.
      GameBase.copyInts(this.bounds, ((ActorSprite)this).clipRect);
   }

   // the XP for building it or for placing a creature
   final int getXpReward() {
      // Column 5 for kind 10, column 12 for any other kind.
      return lookupSpriteRow(this.kind, this.typeCode)[this.kind == 10 ? 5 : 12];
   }

   // a price below zero is in cash
   final boolean paysInCoins() {
      // A price of zero counts as coins.
      return lookupSpriteRow(this.kind, this.typeCode)[8] >= 0;
   }

   int getRefundValue() {
      // The cast requires an ActorSprite, whose tier is passed to the price lookup.
      return GameScreen.getPrice(spriteTypeOf(this.kind), this.typeCode, ((ActorSprite)this).tier);
   }

   // the entity being placed: its image over the cells it would take
   final void drawPlacing() {
      // Recomputing the bounds first keeps them matched to the moving position and the camera.
      this.refreshBounds();
      this.drawSprite(this.image, this.animationIndex, this.posX, this.posY);
   }
}
