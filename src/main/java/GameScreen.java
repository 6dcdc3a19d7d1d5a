/*
 * loads park.txt into numeric tables (assetPool) and text groups (labels), then rebuilds the park
 * from the record store or makes a new one, and runs as the loop's update and draw. Each update
 * folds store credit and clock time in, takes the result of a friend visit, routes the pointer,
 * re-sorts the entities when flagged, updates buildings and effects and saves when asked. Almost
 * all state is static and shared with the entity classes. menu, a list of button ids, is rebuilt
 * by refreshMenu after anything that changes the selection, the placing, the dialogs or the park
 * shown, and both drawMenus and the button hit test read it. A save is one record: counters, two
 * player records, then each entity's kind and record up to a -1 byte.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// the game: its data, the park and its save, the loop's update and paint, taps and drags, the economy
public final class GameScreen extends GameBase
{
    /**
     * the record store's name; saveGame and loadGame use only its record 1
     */
    static final String SAVE = "GloftPDMP";

    static Object[] assetPool;
    static Tile[][] sprites;
    static String[][] labels;
    static String[] labelBuffer = new String[1];
    /**
     * indexed by screen, element and field; filled from table 40, whose rows start with the screen
     * and the element
     */
    static short[][][] layoutTable = new short[43][20][16];
    static int[] creatureRow;

    static PlayerState playerState;
    static PlayerState sessionState;
    static String serverTimeText;
    static long playTime;
    static int recordCount;
    static int coins;
    static int experience;
    static int food;
    static int cash;
    static byte[] discovered;

    static int cameraX;
    static int cameraY;
    static int dialogScroll;
    static int dialogScrollX;
    static boolean dialogDragged;
    static int[] clickArea = new int[4];
    static int[] clipRect = new int[4];
    static int dirtyFlags;
    static int effectLimit;
    static Renderer tapHint;

    static int gameMode = 5;
    static int activeSlot;
    static int currentScreen = -1;
    static int cursorIndex;
    static boolean active;
    static boolean allowDrop = true;
    static boolean rewardPending;
    static int animStepTime = 66;
    /**
     * the same array as MapEntity.entityList; showFriend and goHome always set both together
     */
    static MapEntity[] activeEntities = MapEntity.entityList;
    static ActorSprite shownCreature;
    static ActorSprite heldActor;
    /**
     * -1 while no creature is held; tap opens a creature's screen only then
     */
    static int heldSlot = -1;

    private static int soundId;
    private static long soundEnd;
    private static boolean saveRequested;
    private static String[] hud;
    static String server;
    static int friend = 1;
    static long serverTime;
    static long serverOffset;
    /**
     * volatile since onTimeSynced writes it from the sync thread and update() reads and clears it
     */
    static volatile long offlineTime;
    static HttpRequest visit;
    static String notice;
    private static long noticeEnd;
    static int refreshes;
    private static MapEntity[] ownPark;
    private static byte[] ownCells;
    static final Vector effects = new Vector();
    static String[][] captions = new String[43][20];
    private static long bonusTime;
    static int[] menu = { 1 };
    static ScrollGrid buildList;
    static Dialog dialog;
    static Outpost placing;
    private static int placedX;
    private static int placedY;
    private static int dragMode;

    private final GloftPDMP midlet;
    private final Display display;
    /**
     * -1 makes the next update stop the loop
     */
    int currentState;

    GameScreen(final GloftPDMP midlet, final Display display)
    {
        this.midlet = midlet;
        this.display = display;
    }

    final void initialize()
    {
        try
        {
            loadData();
        }
        catch (Exception e)
        {
            // a data file that does not parse stops the start, with the file's name in the message
            throw new RuntimeException("park.txt: " + e);
        }
        // newPark only when no save could be opened; a save that opens but does not read throws in
        // loadGame instead
        if (!loadGame())
        {
            newPark();
        }
        // values[21] of the session record goes up by one on each initialize
        sessionState.values[21]++;
        server = midlet.getAppProperty("Server-URL");
        StoreBridge.number = midlet.getAppProperty("SMS-Number");
        // SMS-Timeout and SMS-Cash must be set and numeric, or parseInt throws here
        StoreBridge.timeout = Integer.parseInt(midlet.getAppProperty("SMS-Timeout"));
        StoreBridge.cash = Integer.parseInt(midlet.getAppProperty("SMS-Cash"));
        // the clock sync waits on the network, so it gets its own thread and startup goes on
        // without it
        new Thread(new TimeSyncTask()).start();
        tapHint = new Renderer();
        // tapHint needs the sprites, so it comes after loadData
        tapHint.setSheet(sprites[1][23]);
    }

    final void resume()
    {
        display.setCurrent(this);
        start();
    }

    final void pause()
    {
        running = false;
    }

    // ---- data: tables ("@t id"), texts ("@g group", one "id text" a line) and the sheets of table 0

    static void loadData() throws Exception
    {
        final InputStream in = GameScreen.class.getResourceAsStream("/park.txt");
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // the whole file is read into memory first and decoded as UTF-8, so the texts may hold any
        // characters
        for (int b; (b = in.read()) != -1;)
        {
            bytes.write(b);
        }
        in.close();
        final String text = new String(bytes.toByteArray(), "UTF-8");
        assetPool = new Object[60];
        labels = new String[10][];
        Vector rows = new Vector();
        int id = -1;
        boolean texts = false;
        for (int start = 0, end; start < text.length(); start = end + 1)
        {
            // the last line may end without '\n'; it then runs to the end of the text
            end = text.indexOf('\n', start);
            if (end < 0)
            {
                end = text.length();
            }
            // '\r' becomes a space so files with CRLF endings parse like LF ones
            final String line = text.substring(start, end).replace('\r', ' ');
            // blank lines and lines starting with '#' are skipped in both kinds of section
            if (line.trim().length() == 0 || line.charAt(0) == '#')
            {
                continue;
            }
            // a header closes the section before it and opens the next: "@g 3" is text group 3,
            // any other second letter a table, and the id is read from the fourth character on, so
            // "@t 40" is table 40
            if (line.charAt(0) == '@')
            {
                // store ignores id -1, so lines before the first header are dropped
                store(id, texts, rows);
                texts = line.charAt(1) == 'g';
                id = Integer.parseInt(line.substring(3).trim());
                rows = new Vector();
            }
            else
            {
                rows.addElement(texts ? (Object) line : parseRow(line));
            }
        }
        // the last section has no header after it to store it
        store(id, texts, rows);
        sprites = new Tile[5][60];
        final int[][] sheets = tableOf(0);
        for (int i = 0; i < sheets.length; i++)
        {
            // columns 0 and 1 of each row of table 0 place its Tile in sprites; the Tile gets the
            // whole row
            sprites[sheets[i][0]][sheets[i][1]] = new Tile(sheets[i]);
        }
        MapEntity.setAnimationTables(flatten(50), flatten(51), flatten(52), flatten(53));
        final int[][] layout = tableOf(40);
        for (int i = 0; i < layout.length; i++)
        {
            for (int field = 2; field < layout[i].length; field++)
            {
                // columns from 2 on go to fields 0 on, so a row may hold at most 16 fields after
                // its screen and element
                layoutTable[layout[i][0]][layout[i][1]][field - 2] = (short) layout[i][field];
            }
        }
        // one byte per row of table 2; saveGame writes and loadGame reads exactly this many, so a
        // save only loads with the same row count
        discovered = new byte[tableOf(2).length];
    }

    private static void store(final int id, final boolean texts, final Vector rows)
    {
        if (id < 0)
        {
            return;
        }
        if (!texts)
        {
            // rows keep the file's order: row i of the table is the i-th data line of its section
            final int[][] table = new int[rows.size()][];
            rows.copyInto(table);
            assetPool[id] = table;
            return;
        }
        // each line is "id text" and needs a space after its id; the array grows to the highest id
        // plus one, so ids 0 and 5 give 6 entries with 1 to 4 null, and '|' becomes a line break
        labels[id] = new String[0];
        for (int i = 0; i < rows.size(); i++)
        {
            final String line = (String) rows.elementAt(i);
            final int space = line.indexOf(' ');
            final int n = Integer.parseInt(line.substring(0, space));
            if (n >= labels[id].length)
            {
                final String[] grown = new String[n + 1];
                System.arraycopy(labels[id], 0, grown, 0, labels[id].length);
                labels[id] = grown;
            }
            labels[id][n] = line.substring(space + 1).replace('|', '\n');
        }
    }

    // numbers by spaces; "c:v" puts v in column c and goes on from there
    private static int[] parseRow(final String line)
    {
        // up to 80 columns; the result is as wide as the highest column written, so "3 5:7" gives
        // {3, 0, 0, 0, 0, 7}
        int[] row = new int[80];
        int column = 0;
        int width = 0;
        for (int start = 0, end; start < line.length(); start = end + 1)
        {
            end = line.indexOf(' ', start);
            if (end < 0)
            {
                end = line.length();
            }
            String token = line.substring(start, end).trim();
            if (token.length() == 0)
            {
                continue;
            }
            final int colon = token.indexOf(':');
            if (colon > 0)
            {
                // the column may also jump back; a later value then overwrites, and the width
                // stays at its maximum
                column = Integer.parseInt(token.substring(0, colon));
                token = token.substring(colon + 1);
            }
            // a "0x" prefix reads hex: "0x1f" is 31
            row[column++] = token.startsWith("0x") ? Integer.parseInt(token.substring(2), 16) : Integer.parseInt(token);
            width = Math.max(width, column);
        }
        final int[] result = new int[width];
        System.arraycopy(row, 0, result, 0, width);
        return result;
    }

    private static short[] flatten(final int id)
    {
        final int[][] table = tableOf(id);
        // row by row, so every row must be as long as row 0: 3 rows of 4 give 12 shorts, entry i
        // from row i / 4 and column i % 4
        final short[] flat = new short[table.length * table[0].length];
        for (int i = 0; i < flat.length; i++)
        {
            flat[i] = (short) table[i / table[0].length][i % table[0].length];
        }
        return flat;
    }

    static int[][] tableOf(final int id)
    {
        return (int[][]) assetPool[id];
    }

    static int cellOf(final int table, final int row, final int col)
    {
        return tableOf(table)[row][col];
    }

    static String getTextAt(final int id, final int group)
    {
        return labels[group][id];
    }

    static String uiText(final int id)
    {
        return getTextAt(id, 0);
    }

    // each marker in format in turn takes the next of args
    static String fillPlaceholders(final String format, final String[] args, final char marker)
    {
        final StringBuffer sb = new StringBuffer();
        int next = 0;
        for (int i = 0; i < format.length(); i++)
        {
            final char c = format.charAt(i);
            // markers past the last argument stay as they are: "%/%" with {"3"} and '%' gives
            // "3/%"
            if (c == marker && next < args.length)
            {
                sb.append(args[next++]);
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // the models of table 5: body type, scale, base frame and x, y, image, palette, part frame and x, anim factors, part y
    static int getTileId(final int model, final int part, final int col)
    {
        return cellOf(5, model, col);
    }

    static int getBodyType(final int model)
    {
        return cellOf(5, model, 0);
    }

    static int getScale(final int model)
    {
        return cellOf(5, model, 1);
    }

    static int getBaseFrame(final int model)
    {
        return cellOf(5, model, 2);
    }

    static int getBaseOffsetX(final int model)
    {
        return cellOf(5, model, 3);
    }

    static int getBaseOffsetY(final int model)
    {
        return cellOf(5, model, 4);
    }

    static int getPartFrame(final int model)
    {
        return cellOf(5, model, 7);
    }

    static int getPartOffsetX(final int model, final int part)
    {
        return cellOf(5, model, 8);
    }

    static int getPartOffsetY(final int model, final int part)
    {
        return cellOf(5, model, 11);
    }

    static int getTileType(final int id)
    {
        return id;
    }

    // ---- the park and its save

    static PlayerState newRecord(final int size, final int type)
    {
        final PlayerState record = new PlayerState(size);
        // ids come from the pre-incremented recordCount, so they never repeat within a park;
        // values[0] is the id that outpostOf looks for and values[1] the type
        record.values[0] = (short) ++recordCount;
        record.values[1] = (short) type;
        return record;
    }

    static PlayerState createFlagRecord(final int owner, final int type, final int state, final int timer, final int elapsed, final int duration,
            final int flagA, final int flagB, final int locked, final int cellX, final int cellY, final int type2, final int variant)
    {
        // 13 values: the id and type of newRecord, then the arguments in order from state to
        // variant
        final PlayerState record = newRecord(13, type);
        final short[] v = record.values;
        v[2] = (short) state;
        v[3] = (short) timer;
        v[4] = (short) elapsed;
        v[5] = (short) duration;
        v[6] = (short) flagA;
        v[7] = (short) flagB;
        v[8] = (short) locked;
        v[9] = (short) cellX;
        v[10] = (short) cellY;
        v[11] = (short) type2;
        v[12] = (short) variant;
        return record;
    }

    private static Outpost build(final int type, final int cellX, final int cellY)
    {
        // row[0] of the type's table 3 row is the kind; the cell is counted from column 24, the
        // first one isFree allows, so build(0, 4, 8) stands on cell 28, 8
        final int[] row = tableOf(3)[type];
        final Outpost outpost = new Outpost();
        outpost.load(row, 0, (byte) row[0], (byte) type, (byte) 1);
        outpost.setPosition(MapEntity.cellCenterX(cellX + 24, cellY), MapEntity.cellCenterY(cellX + 24, cellY));
        outpost.saveData = newRecord(23, type);
        // a 23 value record whose values[2] is the kind, the layout loadBuilding reads back
        outpost.saveData.values[2] = (short) row[0];
        MapEntity.registerEntity(outpost, 0);
        // the state is set after registering, the same order as loadBuilding and startPlacing
        outpost.setState((byte) 4);
        return outpost;
    }

    static void newPark()
    {
        // the player's row: 7 the level, 18 and 19 the bonus building's time; the records' ids, from 32 on, mark
        // their states in it (Outpost.setState(20))
        playerState = new PlayerState(512);
        // 31 makes the first record's id 32, where the comment above puts the ids of the records
        recordCount = 31;
        sessionState = new PlayerState(22);
        playerState.values[7] = 1;
        bonusTime = playTime;
        coins = 500;
        experience = 0;
        food = 100;
        cash = 10;
        // six buildings of types 0 to 5; the hatchery, fire and water ones keep their Outpost for
        // the creatures spawned below
        final Outpost hatchery = build(0, 4, 8);
        final Outpost fire = build(1, 7, 5);
        final Outpost water = build(2, 10, 2);
        build(3, 5, 11);
        build(4, 8, 8);
        build(5, 11, 5);
        final Outpost obstacle = new Outpost();
        // the one obstacle, of row 0 of table 1, at cell 13, 9
        obstacle.placeAt(tableOf(1)[0], 0, 0, 13, 9, (byte) 0, (byte) 0);
        MapEntity.registerEntity(obstacle, 0);
        obstacle.setState((byte) 4);
        MapEntity.spawnEntity(0, 2, hatchery, (byte) 13, (byte) 1, true);
        MapEntity.spawnEntity(0, 0, fire, (byte) 4, (byte) 1, true).finishSetup();
        MapEntity.spawnEntity(0, 1, water, (byte) 4, (byte) 1, true).finishSetup();
        cameraX = 400;
        cameraY = 356;
    }

    static void saveGame()
    {
        try
        {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            Outpost.drawEffects();
            out.writeLong(playTime);
            // with an offset known this is the server's time now, else the time read at load;
            // loadGame returns it as serverTime, from which onTimeSynced counts the time offline
            out.writeLong(serverOffset != 0 ? System.currentTimeMillis() + serverOffset : serverTime);
            out.writeInt(coins);
            out.writeInt(experience);
            out.writeInt(food);
            out.writeInt(cash);
            out.writeInt(recordCount);
            out.writeShort(cameraX);
            out.writeShort(cameraY);
            // written raw; its length is fixed by table 2
            out.write(discovered);
            writeRecord(out, playerState);
            writeRecord(out, sessionState);
            // while a friend's park is shown, the own park set aside in ownPark is the one saved
            final MapEntity[] park = activeSlot == 0 ? MapEntity.entityList : ownPark;
            // the records are brought up to date first, since the loop below writes saveData as it
            // stands
            saveRecords(park);
            // a building being moved is saved where it stood; a new one not yet placed has no record
            if (placing != null && placing.stateKind == 5)
            {
                // values 3, 14 and 15 are the state and position that loadBuilding restores
                placing.saveData.values[3] = 4;
                placing.saveData.values[14] = (short) placedX;
                placing.saveData.values[15] = (short) placedY;
            }
            for (int i = 0; i < park.length; i++)
            {
                if (park[i] != null && park[i].saveData != null)
                {
                    // each entity as its kind byte and its record; the -1 byte after them ends the
                    // list that loadGame reads
                    out.writeByte(park[i].kind);
                    writeRecord(out, park[i].saveData);
                }
            }
            out.writeByte(-1);
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(SAVE, true);
            try
            {
                // the first save adds record 1, every later one overwrites it, so the store holds
                // one save
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(data, 0, data.length);
                }
                else
                {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            finally
            {
                // the store is closed even when writing fails
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            // a failed save is only printed; the game goes on and the record keeps the last good
            // save
            System.out.println("saveGame: " + e);
        }
    }

    // each entity of the park writes its state into its record
    private static void saveRecords(final MapEntity[] park)
    {
        for (int i = 0; i < park.length; i++)
        {
            final MapEntity entity = park[i];
            if (entity instanceof ActorSprite)
            {
                ((ActorSprite) entity).saveToRecord();
            }
            else if (entity != null && entity.kind == 10)
            {
                ((Outpost) entity).saveState();
            }
            else if (entity != null)
            {
                ((Outpost) entity).saveStateFull();
            }
        }
    }

    private static void writeRecord(final DataOutputStream out, final PlayerState record) throws Exception
    {
        // the length as a short, then each value; readRecord reads the same layout back
        out.writeShort(record.values.length);
        for (int i = 0; i < record.values.length; i++)
        {
            out.writeShort(record.values[i]);
        }
    }

    private static PlayerState readRecord(final DataInputStream in) throws Exception
    {
        final PlayerState record = new PlayerState(in.readShort());
        for (int i = 0; i < record.values.length; i++)
        {
            record.values[i] = in.readShort();
        }
        return record;
    }

    static boolean loadGame()
    {
        final DataInputStream in;
        try
        {
            // false: a store that does not exist yet throws, and false sends initialize to newPark
            final RecordStore store = RecordStore.openRecordStore(SAVE, false);
            try
            {
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            return false;
        }
        try
        {
            // bonusTime starts at the loaded clock, so runBonusTimer counts only time played from
            // here
            bonusTime = playTime = in.readLong();
            serverTime = in.readLong();
            coins = in.readInt();
            experience = in.readInt();
            food = in.readInt();
            cash = in.readInt();
            recordCount = in.readInt();
            cameraX = in.readShort();
            cameraY = in.readShort();
            in.readFully(discovered);
            playerState = readRecord(in);
            sessionState = readRecord(in);
            final Vector records = new Vector();
            // the reads follow saveGame's writes field by field; records go on until the -1 kind
            // byte
            for (int kind; (kind = in.readByte()) != -1;)
            {
                records.addElement(new Object[] { new Integer(kind), readRecord(in) });
            }
            buildPark(records, 0);
            return true;
        }
        catch (Exception e)
        {
            // once the store has opened, a read error is not turned into a new park but stops the
            // start
            throw new RuntimeException("the saved game does not load: " + e);
        }
    }

    // a park from its records, each with its entity's kind: the buildings and obstacles, then the creatures in them
    static void buildPark(final Vector records, final int owner)
    {
        // creatures wait until every building is registered, since each finds its host by record
        // id
        final Vector creatures = new Vector();
        for (int i = 0; i < records.size(); i++)
        {
            // each element holds an Integer kind and its PlayerState; kind 0 is a creature, 10 an
            // obstacle, any other a building
            final int kind = ((Integer) ((Object[]) records.elementAt(i))[0]).intValue();
            final PlayerState record = (PlayerState) ((Object[]) records.elementAt(i))[1];
            if (kind == 0)
            {
                creatures.addElement(record);
            }
            else if (kind == 10)
            {
                final Outpost obstacle = new Outpost();
                // the obstacle's row of table 1 is chosen by values[1], its type
                obstacle.loadFromSave(tableOf(1)[record.values[1]], owner, record);
                MapEntity.registerEntity(obstacle, owner);
                MapEntity.addMarker(obstacle.posX, obstacle.posY, obstacle.computeState(), obstacle.slotIndex, obstacle.col);
            }
            else
            {
                loadBuilding(record, owner);
            }
        }
        for (int i = 0; i < creatures.size(); i++)
        {
            final PlayerState record = (PlayerState) creatures.elementAt(i);
            // values 4 and 5 hold the record ids of the creature's host and previous host;
            // outpostOf searches MapEntity.entityList, so showFriend swaps in the new list before
            // this runs
            final Outpost host = outpostOf(record.values[4]);
            final ActorSprite actor = new ActorSprite();
            actor.initFromRecord(tableOf(2)[record.values[1]], owner, record);
            host.addSlot(actor);
            actor.setHost(host);
            actor.previousHost = outpostOf(record.values[5]);
            MapEntity.registerEntity(actor, owner);
        }
    }

    // a building back as it was saved: its state entered again, then its timer as it stood
    private static void loadBuilding(final PlayerState record, final int owner)
    {
        // v[1] is the type, v[2] the kind, v[3] the state, v[14] and v[15] the position, v[20] to
        // v[22] the locks, counter and selection
        final short[] v = record.values;
        final Outpost outpost = new Outpost();
        outpost.load(tableOf(3)[v[1]], owner, (byte) v[2], (byte) v[1], (byte) v[13]);
        outpost.setPosition(v[14], v[15]);
        outpost.lockedMask = v[20];
        outpost.counter = v[21];
        outpost.resultValue = outpost.selectedIndex = v[22];
        MapEntity.registerEntity(outpost, owner);
        outpost.setState((byte) v[3]);
        // each time is two shorts, high and low, in seconds; the low half is masked so its sign
        // does not spread: 1 and (short) 34464 give 100000 s, times 1000 in ms
        outpost.elapsedTime = (v[4] << 16 | v[5] & 0xffff) * 1000;
        outpost.stateStartTime = (v[6] << 16 | v[7] & 0xffff) * 1000L;
        outpost.stateDuration = (v[8] << 16 | v[9] & 0xffff) * 1000;
        outpost.flagA = (byte) v[10];
        outpost.flagB = (byte) v[11];
        outpost.locked = v[12] == 1;
        outpost.saveData = record;
    }

    private static Outpost outpostOf(final int id)
    {
        for (int i = 0; i < MapEntity.entityList.length; i++)
        {
            final MapEntity entity = MapEntity.entityList[i];
            // the first building whose record id matches; null when none does
            if (entity instanceof Outpost && entity.saveData.values[0] == id)
            {
                return (Outpost) entity;
            }
        }
        return null;
    }

    static void requestSave(final int mask, final boolean a, final boolean b)
    {
        // only a flag; the save runs at the end of the next update, on the loop's thread
        saveRequested = true;
    }

    // ---- online: the server's address is the MIDlet's property Server-URL

    // the visited friend's park, as it is after breeding there, goes back to the server
    static void syncRemote()
    {
        final MapEntity[] park = MapEntity.entityList;
        // records refreshed first, as in saveGame
        saveRecords(park);
        final StringBuffer rows = new StringBuffer();
        for (int i = 0; i < park.length; i++)
        {
            if (park[i] != null)
            {
                // a line for each entity: its kind, then its record's values, split by spaces, the
                // format showFriend parses
                rows.append(park[i].kind);
                for (int j = 0; j < park[i].saveData.values.length; j++)
                {
                    rows.append(' ').append(park[i].saveData.values[j]);
                }
                rows.append('\n');
            }
        }
        new HttpRequest().start(server + "park?friend=" + friend, UrlEscaper.escape(rows.toString()), 1);
    }

    // the friend whose park is shown in slot 1
    static int friendOf(final int slot)
    {
        return slot == 0 ? 0 : friend;
    }

    // the friend's park, a record a line (its kind, then its values), shown in slot 1 while the own park waits
    static void showFriend(final String rows)
    {
        // the own park and its cells wait here until goHome; a second showFriend before goHome
        // would put the friend's park in their place
        ownPark = MapEntity.entityList;
        ownCells = MapEntity.cells;
        // an empty list as long as the own one, and empty cells
        MapEntity.entityList = activeEntities = new MapEntity[ownPark.length];
        MapEntity.cells = new byte[ownCells.length];
        activeSlot = 1;
        final Vector records = new Vector();
        // stops at the first empty line or when no '\n' is left, so a last line without one is not
        // read; "3 32 5" gives kind 3 and the record {32, 5}
        for (int start = 0, end; (end = rows.indexOf('\n', start)) > start; start = end + 1)
        {
            final int[] row = parseRow(rows.substring(start, end));
            final PlayerState record = new PlayerState(row.length - 1);
            for (int i = 1; i < row.length; i++)
            {
                record.values[i - 1] = (short) row[i];
            }
            records.addElement(new Object[] { new Integer(row[0]), record });
        }
        buildPark(records, 1);
    }

    static void goHome()
    {
        // puts back what showFriend set aside; the friend's entities are dropped with their list
        MapEntity.entityList = activeEntities = ownPark;
        MapEntity.cells = ownCells;
        activeSlot = 0;
    }

    static boolean isZero(final int owner)
    {
        return owner == 0;
    }

    // ---- the loop

    final void update()
    {
        // -1 in currentState ends the loop at its next frame
        if (currentState == -1)
        {
            running = false;
            return;
        }
        // credit from the store is moved into cash once and reset, so it is never added twice
        if (StoreBridge.credit > 0)
        {
            addCash(StoreBridge.credit);
            StoreBridge.credit = 0;
        }
        // the lock that onTimeSynced takes, so offlineTime is added once and then cleared without
        // a write in between
        synchronized (GameBase.class)
        {
            playTime += frameDelta + offlineTime;
            offlineTime = 0;
        }
        // the visit is polled each frame; when it is done, a failure shows text 18 and a success
        // the friend's park, and either way it is dropped
        if (visit != null && !visit.isBusy())
        {
            if (visit.failed)
            {
                say(getTextAt(18, 0));
            }
            else
            {
                showFriend(visit.responseText);
            }
            visit = null;
            refreshMenu();
        }
        input();
        // bit 1 is set by recalculate; the sort waits until here and runs at most once a frame
        if ((dirtyFlags & 1) != 0)
        {
            dirtyFlags &= ~1;
            sortByDepth();
            refreshMenu();
        }
        final MapEntity[] list = MapEntity.entityList;
        // only buildings are updated here
        for (int i = 0; i < list.length; i++)
        {
            if (list[i] instanceof Outpost)
            {
                list[i].update();
            }
        }
        Outpost.updateEffects();
        // backwards, so removing an idle effect does not skip the one after it
        for (int i = effects.size() - 1; i >= 0; i--)
        {
            final EffectManager effect = (EffectManager) effects.elementAt(i);
            effect.update();
            if (effect.isIdle())
            {
                effects.removeElementAt(i);
            }
        }
        // at the end of the frame, so the save holds all its changes; the flag is cleared first
        if (saveRequested)
        {
            saveRequested = false;
            saveGame();
        }
    }

    // once a second from the RefreshLoop: a save each minute
    final void refresh()
    {
        // counts refreshes: the 60th, 120th and so on ask for a save, which update() then writes
        if (++refreshes % 60 == 0)
        {
            saveRequested = true;
        }
    }

    static void say(final String text)
    {
        notice = text;
        // draw shows the notice while the time is before noticeEnd, so for 3 seconds
        noticeEnd = System.currentTimeMillis() + 3000;
    }

    // a tap goes to the open dialog, the buttons, the build list or the park; a drag moves the list, the building
    // being placed or the park
    private static void input()
    {
        // a tap is a release that never went more than 8 pixels from its press
        final boolean tapped = released && !moved;
        // the creature screen takes every input: only a tap on one of its buttons (field 0 is 1)
        // that takes taps (field 12 is 1), inside fields 2 to 5 as x, y, width, height, does
        // anything
        if (currentScreen == 24)
        {
            for (int e = 0; tapped && e < 20; e++)
            {
                final short[] f = layoutTable[24][e];
                if (f[0] == 1 && f[12] == 1 && inRect(pointerX, pointerY, f[2], f[3], f[4], f[5]))
                {
                    creatureAction(e);
                    return;
                }
            }
            return;
        }
        if (dialog != null)
        {
            // the dialog updates each frame; a tap outside its 40, 40, 320, 160 panel closes it,
            // and taps inside go nowhere else
            dialog.update();
            if (tapped && !inRect(pointerX, pointerY, 40, 40, 320, 160))
            {
                dialog.release();
                dialog = null;
                refreshMenu();
            }
            return;
        }
        // the "+" in the top right corner, x from 376 and y under 26
        if (tapped && pointerY < 26 && pointerX >= 376)
        {
            StoreBridge.buy();
            return;
        }
        // buttons are 62 wide on a 66 pixel pitch from x 4 in the bar at y 212; x 140 gives (140 -
        // 4) / 66 = 2, the third, and a point above the bar gives menu.length, no button
        final int button = pointerY < 212 || pointerX < 4 ? menu.length : (pointerX - 4) / 66;
        if (tapped && button < menu.length)
        {
            action(menu[button]);
        }
        else if (tapped && buildList != null)
        {
            // the list's panel is at 230, 30, 166 by 176; a type is only taken when its price in
            // column 8 can be paid
            final int type = inRect(pointerX, pointerY, 230, 30, 166, 176) ? buildList.indexAt(pointerX - 230, pointerY - 30) : -1;
            if (type >= 0 && canPay(tableOf(3)[type][8]))
            {
                buildList = null;
                startPlacing(type);
            }
        }
        else if (tapped && placing == null)
        {
            tap(pointerX, pointerY);
        }
        else if (isDragging())
        {
            if (dragMode == 0)
            {
                // chosen once per press from the press point: 3 for the list, 2 for the building
                // being placed, else 1 for the camera; it holds until the pointer is up
                dragMode = buildList != null && inRect(pressX, pressY, 230, 30, 166, 176) ? 3
                        : placing != null && (placing.coversCellAt(pressX, pressY) || placing.imageContains(pressX, pressY)) ? 2 : 1;
            }
            if (dragMode == 1)
            {
                // the camera moves against the finger, within x 0 to 800 and y 200 to 700: a
                // finger 10 pixels left moves cameraX 10 right
                cameraX = Math.max(0, Math.min(800, cameraX + getPrevPointerX() - pointerX));
                cameraY = Math.max(200, Math.min(700, cameraY + getPrevPointerY() - pointerY));
            }
            else if (dragMode == 2)
            {
                final int cellX = MapEntity.screenToCellX(pointerX + cameraX, pointerY + cameraY);
                final int cellY = MapEntity.screenToCellY(pointerX + cameraX, pointerY + cameraY);
                // the building only follows onto cells where it fits, else it stays at its last
                // free place
                if (isFree(cellX, cellY, placing.col))
                {
                    placing.setPosition(MapEntity.cellCenterX(cellX, cellY), MapEntity.cellCenterY(cellX, cellY));
                }
            }
            else if (buildList != null)
            {
                buildList.stopFling();
                buildList.scrollBy(0, getDragOffsetY());
            }
        }
        if (released && dragMode == 3 && buildList != null)
        {
            // on release after a list drag the list flings at 3 times the last frame's movement
            buildList.startFling(0, 3 * getDragOffsetY());
        }
        if (!pointerDown)
        {
            dragMode = 0;
        }
        if (buildList != null)
        {
            // friction each frame slows a fling down
            buildList.applyFriction();
        }
    }

    // the buttons under the park: text ids of group 0, each its action
    static void action(final int id)
    {
        // every button that uses selected is only offered by refreshMenu while a building is
        // selected
        final Outpost selected = (Outpost) MapEntity.currentEntity;
        switch (id)
        {
        // a one column list, 166 wide, with 162 by 34 items on 36 pixel rows, at least 176 high
        case 1:
            MapEntity.deselectCurrent();
            buildList = new ScrollGrid();
            buildList.setCount(tableOf(3).length);
            buildList.setSingleColumn();
            buildList.setLockX(true);
            buildList.setWidths(166);
            buildList.setHeights(36);
            buildList.setItemWidths(162);
            buildList.setItemHeights(34);
            buildList.setMinHeight(176);
            break;
        case 2:
            // the base price times the next level: base 200 at level 2 costs 600; paysInCoins
            // chooses coins or, as a negative price, cash
            final int price = getPrice(MapEntity.spriteTypeOf(selected.kind), selected.typeCode, selected.level + 1);
            if (canPay(selected.paysInCoins() ? price : -price))
            {
                pay(selected.paysInCoins() ? price : -price);
                selected.setState((byte) 6);
            }
            break;
        case 3:
            // the building's cells are freed, and its old place is kept for a cancel and for a
            // save made while it moves; state 5 marks a move, state 1 a new building
            MapEntity.clearArea(selected.posX, selected.posY, selected.col);
            placedX = selected.posX;
            placedY = selected.posY;
            MapEntity.deselectCurrent();
            placing = selected;
            placing.setState((byte) 5);
            break;
        case 4:
            selected.remove(0);
            MapEntity.registerEntity(selected, activeSlot);
            MapEntity.deselectCurrent();
            break;
        case 5:
            selected.showInfo();
            break;
        case 6:
            final Outpost placed = placing;
            // a moved building settles back into state 4 and reattaches its creatures; a new one
            // is paid now, gets its 23 value record with the kind in values[2], and enters state 2
            if (placed.stateKind == 5)
            {
                placing = null;
                placed.setMode((byte) 2);
                placed.setState((byte) 4);
                for (int i = 0; i < placed.slotLimit; i++)
                {
                    if (placed.slots[i] != null)
                    {
                        placed.slots[i].reattach();
                    }
                }
            }
            else if (canPay(tableOf(3)[placed.typeCode][8]))
            {
                placing = null;
                pay(tableOf(3)[placed.typeCode][8]);
                placed.saveData = newRecord(23, placed.typeCode);
                placed.saveData.values[2] = placed.kind;
                placed.setState((byte) 2);
            }
            break;
        case 7:
            final Outpost cancelled = placing;
            placing = null;
            // a moved building goes back to where it stood
            if (cancelled.stateKind == 5)
            {
                cancelled.setPosition(placedX, placedY);
                cancelled.setMode((byte) 2);
                cancelled.setState((byte) 4);
            }
            else
            {
                MapEntity.registerEntity(cancelled, activeSlot);
            }
            break;
        case 9:
            // the obstacle's price is column 8 of its table 1 row
            if (canPay(tableOf(1)[selected.typeCode][8]))
            {
                pay(tableOf(1)[selected.typeCode][8]);
                selected.requestRefresh();
            }
            break;
        case 14:
            // in the own park the two slots pair up, in a friend's park they are linked
            if (activeSlot == 0)
            {
                selected.pairUp(selected.slots[0], selected.slots[1]);
            }
            else
            {
                selected.linkPair(selected.slots[0], selected.slots[1]);
            }
            break;
        case 16:
            // the request runs on; update() takes its result once it is no longer busy
            visit = new HttpRequest(false);
            visit.start(server + "park?friend=" + friend, null, 0);
            say(getTextAt(19, 0));
            break;
        case 17:
            MapEntity.deselectCurrent();
            goHome();
            break;
        case 15:
            // the creature in slot 0 moves into the building that getOutpost(1) returns, which
            // refreshMenu checked has room, in state 13; the building returns to state 4
            final ActorSprite egg = selected.slots[0];
            final Outpost hatchery = MapEntity.getOutpost(1);
            selected.clearSlot(0);
            hatchery.addSlot(egg);
            egg.setHost(hatchery);
            egg.setState((byte) 13);
            selected.setState((byte) 4);
            break;
        default:
            // Close (8) and any id without a case only close the build list
            buildList = null;
            // 200 on is a creature's index in the entity list, taken for the cave; 100 on a slot
            // of the selected building, whose creature marks the kind 2 buildings it may go to; 20
            // on a production, row id - 20 of table 13
            if (id >= 200)
            {
                heldActor = (ActorSprite) MapEntity.entityList[id - 200];
                heldSlot = heldActor.hostSlot;
                selected.setTimer(true, 2);
                selected.onClick();
            }
            else if (id >= 100)
            {
                heldSlot = id - 100;
                mark(selected.slots[heldSlot], 2, 0);
                MapEntity.deselectCurrent();
            }
            else if (id >= 20)
            {
                selected.startProduction(id - 20);
            }
            break;
        }
        // every action ends with the buttons rebuilt
        refreshMenu();
    }

    // a new building of the type, in state 1, on the free cells nearest the middle of the screen
    private static void startPlacing(final int type)
    {
        final int[] row = tableOf(3)[type];
        placing = new Outpost();
        placing.load(row, 0, (byte) row[0], (byte) type, (byte) 1);
        // the smallest squared distance from the middle of the screen wins, and ties keep the
        // first cell found; with no free cell the position stays as load left it
        int best = Integer.MAX_VALUE;
        for (int cellX = 24; cellX < MapEntity.MAP; cellX++)
        {
            for (int cellY = 0; cellY < 24; cellY++)
            {
                final int dx = MapEntity.cellCenterX(cellX, cellY) - cameraX - 200;
                final int dy = MapEntity.cellCenterY(cellX, cellY) - cameraY - 120;
                if (isFree(cellX, cellY, placing.col) && dx * dx + dy * dy < best)
                {
                    best = dx * dx + dy * dy;
                    placing.setPosition(MapEntity.cellCenterX(cellX, cellY), MapEntity.cellCenterY(cellX, cellY));
                }
            }
        }
        // registered in the own park, slot 0
        MapEntity.registerEntity(placing, 0);
        placing.setState((byte) 1);
    }

    // the cells a building of size cells a side would take there, if they are on the map and empty
    static boolean isFree(final int cellX, final int cellY, final int size)
    {
        for (int i = 0; i < size; i++)
        {
            for (int j = 0; j < size; j++)
            {
                // the building covers size cells towards +x and -y from its cell, inside x 24 to
                // MAP - 1 and y 0 to 23, with cells kept row by row MAP wide: size 2 at 30, 5
                // checks 30, 5 and 31, 5 and 30, 4 and 31, 4
                if (cellX + i < 24 || cellX + i >= MapEntity.MAP || cellY - j < 0 || cellY - j >= 24
                        || MapEntity.cells[(cellY - j) * MapEntity.MAP + cellX + i] != 0)
                {
                    return false;
                }
            }
        }
        return true;
    }

    // a price below zero is in cash
    static boolean canPay(final int price)
    {
        return price < 0 ? cash >= -price : coins >= price;
    }

    static void pay(final int price)
    {
        // a cash price is negative, so adding it takes cash away: pay(-5) with 10 cash leaves 5
        if (price < 0)
        {
            addCash(price);
        }
        else
        {
            addCoins(-price);
        }
    }

    // the front entity under a tap takes it; a tap on nothing clears the selection
    static void tap(final int x, final int y)
    {
        final MapEntity[] list = MapEntity.entityList;
        // backwards, since the end of the sorted list is drawn last and so lies in front
        for (int i = list.length - 1; i >= 0; i--)
        {
            // own creatures in state 4 come first, hit in a 28 by 32 box whose bottom edge lies 2
            // pixels under the feet, in screen coordinates after the camera
            if (list[i] instanceof ActorSprite && list[i].owner == 0 && list[i].stateKind == 4 && heldSlot == -1
                    && inRect(x, y, list[i].posX - cameraX - 14, list[i].posY - cameraY - 30, 28, 32))
            {
                openCreature((ActorSprite) list[i]);
                return;
            }
        }
        for (int i = list.length - 1; i >= 0; i--)
        {
            // then the buildings of the park shown, by popup, cell or image
            if (list[i] instanceof Outpost && list[i].owner == activeSlot)
            {
                final Outpost outpost = (Outpost) list[i];
                if (outpost.popupContains(x, y) || outpost.coversCellAt(x, y) || outpost.imageContains(x, y))
                {
                    outpost.onClick();
                    return;
                }
            }
        }
        MapEntity.clearSelectionNow();
    }

    // the entities further back come first, so that the nearer are drawn over them
    private static void sortByDepth()
    {
        final MapEntity[] list = MapEntity.entityList;
        // an insertion sort by posY, which keeps entities of equal depth in their order; empty
        // places count as deepest and move to the end
        for (int i = 1; i < list.length; i++)
        {
            final MapEntity entity = list[i];
            int j = i;
            for (; j > 0 && depth(list[j - 1]) > depth(entity); j--)
            {
                list[j] = list[j - 1];
            }
            list[j] = entity;
        }
    }

    private static int depth(final MapEntity entity)
    {
        return entity == null ? Integer.MAX_VALUE : entity.posY;
    }

    final void draw(final Graphics g)
    {
        // the whole screen is cleared each frame
        g.setClip(0, 0, 400, 240);
        g.setColor(0x3f7f35);
        g.fillRect(0, 0, 400, 240);
        g.setColor(0x356b2d);
        // 25 grid lines each way, in half cells: the line from 47, -1 to 47, 47 starts at x (47 +
        // 1) * 12 = 576, y (47 - 1) * 6 = 276 before the camera
        for (int k = 0; k <= 24; k++)
        {
            line(g, 2 * (24 + k) - 1, -1, 2 * (24 + k) - 1, 47);
            line(g, 47, 2 * k - 1, 95, 2 * k - 1);
        }
        final MapEntity[] list = MapEntity.entityList;
        for (int i = 0; i < list.length; i++)
        {
            // only the buildings of the park shown are painted, in list order, so the sort decides
            // what lies in front; their children are not drawn in state 7
            if (list[i] instanceof Outpost && list[i].owner == activeSlot)
            {
                final Outpost outpost = (Outpost) list[i];
                outpost.releaseSprite();
                outpost.paint();
                if (outpost.stateKind != 7)
                {
                    outpost.drawAllChildren();
                }
            }
        }
        if (MapEntity.currentEntity != null)
        {
            MapEntity.currentEntity.refreshBounds();
            // bounds are left, top, right and bottom; the outline runs one pixel outside them
            final int[] b = MapEntity.currentEntity.bounds;
            g.setColor(0xffff80);
            g.drawRect(b[0] - 1, b[1] - 1, b[2] - b[0] + 1, b[3] - b[1] + 1);
        }
        // overlays after all the bodies, so they lie on top
        for (int i = 0; i < list.length; i++)
        {
            if (list[i] instanceof Outpost)
            {
                ((Outpost) list[i]).paintOverlay();
            }
        }
        Outpost.paintEffects();
        drawHud(g);
        drawMenus(g);
        if (currentScreen == 24)
        {
            drawCreature(g);
        }
        // the notice is drawn last, over everything
        if (notice != null && System.currentTimeMillis() < noticeEnd)
        {
            panel(g, 100, 100, 200, 24);
            g.drawString(notice, 200, 105, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // a grid line between two cell corners, given in half cells from the map's origin
    private static void line(final Graphics g, final int a1, final int b1, final int a2, final int b2)
    {
        g.drawLine((a1 - b1) * 12 - cameraX, (a1 + b1) * 6 - cameraY, (a2 - b2) * 12 - cameraX, (a2 + b2) * 6 - cameraY);
    }

    private static void drawHud(final Graphics g)
    {
        g.setColor(0x202840);
        g.fillRect(0, 0, 400, 26);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // the texts are made only after refreshHud has cleared them; the level's goal is column 1
        // of row level - 1 of table 4
        if (hud == null)
        {
            final int level = playerState.values[7];
            hud = new String[] { "Lv" + level + " " + experience + "/" + tableOf(4)[level - 1][1], "" + coins, "" + food, "" + cash };
        }
        hudItem(g, 4, 0x80e0ff, hud[0]);
        hudItem(g, 84, 0xffd020, hud[1]);
        hudItem(g, 276, 0xff9040, hud[2]);
        hudItem(g, 330, 0x60ff80, hud[3]);
        panel(g, 376, 3, 20, 20);
        g.drawString("+", 386, 5, Graphics.TOP | Graphics.HCENTER);
    }

    private static void hudItem(final Graphics g, final int x, final int color, final String text)
    {
        g.setColor(color);
        g.fillRect(x, 7, 12, 12);
        g.setColor(0xffffff);
        g.drawString(text, x + 16, 5, Graphics.TOP | Graphics.LEFT);
    }

    static boolean intersectRects(final int[] a, final int[] b, final int[] out)
    {
        // rectangles as left, top, right, bottom; {0, 0, 10, 10} and {5, 5, 20, 20} give {5, 5,
        // 10, 10}, and an empty overlap gives false
        out[0] = Math.max(a[0], b[0]);
        out[1] = Math.max(a[1], b[1]);
        out[2] = Math.min(a[2], b[2]);
        out[3] = Math.min(a[3], b[3]);
        return out[0] < out[2] && out[1] < out[3];
    }

    static int getTargetX()
    {
        return pointerX;
    }

    static int getTargetY()
    {
        return pointerY;
    }

    // ---- sound: there are no sound files; a sound only holds its channel for a moment

    static void playSound(final int id)
    {
        if (!isMuted())
        {
            soundId = id;
            // a new sound takes the channel from the one before; it counts as playing for 300 ms
            soundEnd = System.currentTimeMillis() + 300;
        }
    }

    static boolean isChannelActive(final int id)
    {
        return soundId == id && System.currentTimeMillis() < soundEnd;
    }

    static boolean isMuted()
    {
        return isOptionSet(1);
    }

    static void stopAll()
    {
        soundEnd = 0;
    }

    static boolean isOptionSet(final int id)
    {
        return false;
    }

    // the first steps are over once the player has earned XP
    static boolean isInitialized()
    {
        return experience > 0;
    }

    // ---- the economy

    static void addCoins(final int amount)
    {
        coins += amount;
        refreshHud();
    }

    static void addCash(final int amount)
    {
        cash += amount;
        refreshHud();
    }

    static void addFood(final int amount)
    {
        food += amount;
        refreshHud();
    }

    // table 4 holds each level and the XP that ends it
    static void addExperience(final int amount)
    {
        experience += amount;
        final int[][] levels = tableOf(4);
        // one level for each goal reached, several at once if need be, up to the last row: goals
        // 100 and 250 at level 1 with 260 XP give level 3
        while (playerState.values[7] < levels.length && experience >= levels[playerState.values[7] - 1][1])
        {
            playerState.values[7]++;
        }
        refreshHud();
    }

    static boolean trySpend(final int amount)
    {
        // food only; nothing changes when there is too little
        if (food < amount)
        {
            return false;
        }
        food -= amount;
        refreshHud();
        return true;
    }

    // column 8 of the kind's table: the price at level 1, below zero in cash
    static int getPrice(final int shopType, final int typeCode, final int level)
    {
        return Math.abs(cellOf(shopType, typeCode, 8)) * level;
    }

    // the reward at a point of the screen drops from the building there
    static void showRewardAt(final int rewardType, final int x, final int y)
    {
        for (int i = 0; i < MapEntity.entityList.length; i++)
        {
            if (MapEntity.entityList[i] instanceof Outpost && ((Outpost) MapEntity.entityList[i]).coversCellAt(x, y))
            {
                showRewardOn(MapEntity.entityList[i], rewardType, 0, 0);
                return;
            }
        }
    }

    // the coin that drops from the entity and flies to the counters
    static void showRewardOn(final MapEntity source, final int rewardType, final int offsetX, final int offsetY)
    {
        Outpost.spawnEffect(source);
    }

    // the bonus building's 24 hours (values 18 and 19) run down with the game's clock, once a frame
    static void runBonusTimer()
    {
        if (bonusTime != playTime)
        {
            // two shorts in ms, lowered by the clock's step since the last call and never below
            // zero: 5000 left and a 40 ms frame leave 4960
            final int left = Math.max(0, (playerState.values[18] << 16 | playerState.values[19] & 0xffff) - (int) (playTime - bonusTime));
            bonusTime = playTime;
            playerState.values[18] = (short) (left >> 16);
            playerState.values[19] = (short) left;
        }
    }

    // ---- the game's log of goals and events

    static void trackEvent(final int id, final int arg)
    {
        System.out.println("goal " + id + " " + arg);
    }

    static void logEvent(final int id, final int a, final int b, final int c)
    {
        System.out.println("event " + id + " " + a + " " + b + " " + c);
    }

    static void recordUpgrade(final int shopType, final int typeCode)
    {
        logEvent(34, shopType, typeCode, -1);
    }

    // ---- menus and screens

    // the counters' texts are made again when a value changes
    static void refreshHud()
    {
        hud = null;
    }

    // Build, or OK and Cancel while a building is placed, or Close over a list; then what the selection offers
    static void refreshMenu()
    {
        final MapEntity selected = MapEntity.currentEntity;
        // a building counts as selected for its buttons only in state 4
        final Outpost outpost = selected instanceof Outpost && selected.stateKind == 4 ? (Outpost) selected : null;
        final int[] items = new int[8];
        int n = 0;
        // placing first, then an open list or dialog, then a friend's park, then the own park by
        // what is selected
        if (placing != null)
        {
            items[n++] = 6;
            items[n++] = 7;
        }
        else if (buildList != null || dialog != null)
        {
            items[n++] = 8;
        }
        else if (activeSlot != 0)
        {
            items[n++] = 17;
            if (outpost != null && outpost.kind == 3)
            {
                n = caveItems(outpost, items, n);
            }
        }
        else if (outpost == null)
        {
            items[n++] = 1;
            items[n++] = 16;
        }
        else if (outpost.kind == 10)
        {
            items[n++] = 9;
        }
        else
        {
            if (outpost.hasRoom())
            {
                items[n++] = 2;
            }
            items[n++] = 3;
            if (outpost.kind != 1 && !outpost.hasSlots())
            {
                items[n++] = 4;
            }
            items[n++] = 5;
            // a kind 4 building gets a production button for each row of table 13
            for (int i = 0; outpost.kind == 4 && i < tableOf(13).length; i++)
            {
                items[n++] = 20 + i;
            }
            // a kind 1 building gets a button for each creature in state 15 in its slots
            for (int i = 0; outpost.kind == 1 && i < outpost.getSlotLimit(); i++)
            {
                if (outpost.slots[i] != null && outpost.slots[i].stateKind == 15)
                {
                    items[n++] = 100 + i;
                }
            }
            if (outpost.kind == 3)
            {
                n = caveItems(outpost, items, n);
            }
        }
        // state 25 is checked on the selection itself, apart from the state 4 test above
        if (selected instanceof Outpost && selected.stateKind == 25 && activeSlot == 0 && MapEntity.getOutpost(1).canAcceptSlot())
        {
            items[n++] = 15;
        }
        menu = new int[n];
        System.arraycopy(items, 0, menu, 0, n);
    }

    // a full cave breeds; else the idle adults of the park that may go in, the highest level first
    private static int caveItems(final Outpost cave, final int[] items, int n)
    {
        // a cave with two creatures offers breeding
        if (cave.slotCount == 2)
        {
            items[n++] = 14;
        }
        final int[] adults = ActorSprite.collectIdleIndices();
        // adults are offered only while the cave has a free place, only those whose host is a kind
        // 2 building, and no more once 6 buttons are there
        for (int i = 0; i < adults.length && n < 6 && cave.slotCount < 2; i++)
        {
            if (((ActorSprite) MapEntity.entityList[adults[i]]).getHost().kind == 2)
            {
                items[n++] = 200 + adults[i];
            }
        }
        return n;
    }

    private static void drawMenus(final Graphics g)
    {
        if (MapEntity.currentEntity instanceof Outpost && MapEntity.currentEntity.kind != 10)
        {
            final Outpost outpost = (Outpost) MapEntity.currentEntity;
            // kind 2 buildings also show their counter against its cap
            final String coins = outpost.kind == 2 ? "  coins " + outpost.getCounter() + "/" + outpost.getLevelCap() : "";
            panel(g, 4, 190, 392, 20);
            g.drawString(getTextAt(outpost.typeCode, 2) + "  level " + outpost.level + "  slots " + outpost.slotCount + "/"
                    + outpost.getSlotLimit() + coins, 10, 193, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < menu.length; i++)
        {
            panel(g, 4 + i * 66, 212, 62, 24);
            g.drawString(label(menu[i]), 35 + i * 66, 217, Graphics.TOP | Graphics.HCENTER);
        }
        if (buildList != null)
        {
            panel(g, 230, 30, 166, 176);
            // the clip keeps scrolled rows inside the panel
            g.setClip(230, 30, 166, 176);
            for (int i = 0; i < buildList.getCount(); i++)
            {
                final int x = 232 + buildList.getItemX(i);
                final int y = 31 + buildList.getItemY(i);
                final int price = tableOf(3)[i][8];
                g.setColor(canPay(price) ? 0x405880 : 0x404040);
                g.fillRect(x, y, 162, 34);
                g.setColor(0xffffff);
                g.drawString(getTextAt(i, 2), x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                // green for a price in cash, gold for coins
                g.setColor(price < 0 ? 0x60ff80 : 0xffd020);
                g.drawString("" + Math.abs(price), x + 4, y + 17, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, 400, 240);
        }
        if (dialog != null)
        {
            panel(g, 40, 40, 320, 160);
            dialog.paint(g);
            g.setClip(0, 0, 400, 240);
        }
    }

    // a button's text: of group 0, or the name of the creature in the selected building's slot (100 on)
    // or in the park's list (200 on)
    private static String label(final int id)
    {
        if (id < 100)
        {
            return getTextAt(id, 0);
        }
        // 100 to 199 name the selected building's slot id - 100, 200 on the entity id - 200
        return (id < 200 ? ((Outpost) MapEntity.currentEntity).slots[id - 100] : (ActorSprite) MapEntity.entityList[id - 200]).getLabel(true);
    }

    private static void panel(final Graphics g, final int x, final int y, final int w, final int h)
    {
        g.setColor(0x202840);
        g.fillRect(x, y, w, h);
        g.setColor(0xc0c8e0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // the creatures found so far are kept with the save
    static void refreshCollection()
    {
        saveRequested = true;
    }

    static void resetOptionState()
    {
        buildList = null;
        refreshMenu();
    }

    static void recalculate()
    {
        dirtyFlags |= 1;
    }

    // the building type's description, scrolling in a dialog until a tap outside it
    static void showInfo(final int typeCode)
    {
        dialog = new Dialog();
        // the description is text group 3 of the type
        dialog.initText(getTextAt(typeCode, 3), 40, 44, 320, 150, sprites[0][0]);
        refreshMenu();
    }

    static void setCaption(final int screen, final int element, final String text)
    {
        captions[screen][element] = text;
    }

    static void setCell(final int screen, final int element, final int field, final int value)
    {
        layoutTable[screen][element][field] = (short) value;
    }

    // field 12 of an element: 1 while it takes taps (and, for a text, while it shows)
    static void setInteractive(final int screen, final int element, final boolean flag)
    {
        layoutTable[screen][element][12] = (short) (flag ? 1 : 0);
    }

    // ---- the creature screen (layout screen 24)

    static void openCreature(final ActorSprite creature)
    {
        shownCreature = creature;
        creatureRow = tableOf(2)[creature.typeCode];
        currentScreen = 24;
        setCaption(24, 4, uiText(103) + creature.tier);
        // the tier picks the columns of the creature's row of table 2: a value of 2000 in column
        // 14 + tier - 1 shows 30 and text 298
        setCaption(24, 10, 60000 / creatureRow[14 + creature.tier - 1] + uiText(298));
        setCaption(24, 19, creature.tier < 20 ? "x " + creatureRow[36 + creature.tier - 1] : uiText(107));
        // at tier 20 the feed button is greyed (field 13 is 2) and takes no taps
        setCell(24, 14, 13, creature.tier < 20 ? 0 : 2);
        setInteractive(24, 14, creature.tier < 20);
        // button 15 takes taps only while stats[9] is 0
        setInteractive(24, 15, creature.stats[9] == 0);
        MapEntity.deselectCurrent();
    }

    // the buttons of the creature screen: 14 feed, 16 sell, 11 move to another habitat, 17 close
    static void creatureAction(final int element)
    {
        final ActorSprite creature = shownCreature;
        final Outpost host = creature.getHost();
        // feeding keeps the screen open; every other button closes it
        if (element == 14)
        {
            creature.tryLevelUp();
            return;
        }
        currentScreen = -1;
        if (element == 16)
        {
            // a sale refunds, empties the slot and registers the creature again
            creature.payRefund();
            host.clearSlot(creature.hostSlot);
            MapEntity.registerEntity(creature, creature.owner);
        }
        else if (element == 11)
        {
            // moving holds the creature and shows mode 1 markers on the kind 2 buildings it may go
            // to
            heldActor = creature;
            heldSlot = creature.hostSlot;
            mark(creature, 2, 1);
        }
    }

    // the buildings of the kind that have room for the creature show the marker of the mode
    static void mark(final ActorSprite creature, final int kind, final int mode)
    {
        for (int i = 0; i < MapEntity.entityList.length; i++)
        {
            final MapEntity entity = MapEntity.entityList[i];
            // a building only marks in state 4, when it is not the current host, has room and, for
            // kind 2, matches the creature's gear
            if (entity instanceof Outpost && entity.kind == kind && entity.stateKind == 4 && entity != creature.getHost()
                    && ((Outpost) entity).canAcceptSlot() && (kind != 2 || creature.hasMatchingGear((Outpost) entity)))
            {
                ((Outpost) entity).setTimer(true, mode);
            }
        }
    }

    private static void drawCreature(final Graphics g)
    {
        final ActorSprite creature = shownCreature;
        panel(g, 20, 30, 360, 180);
        creature.drawAt(layoutTable[24][8][2], layoutTable[24][8][3]);
        g.setColor(0xffffff);
        g.drawString(creature.getLabel(false), 200, 36, Graphics.TOP | Graphics.LEFT);
        g.drawString(creature.getSubtitle(), 200, 50, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x404040);
        g.fillRect(60, 176, 100, 6);
        g.setColor(0xff9040);
        // the bar is 100 pixels wide and healthHistory[1] of it is filled
        g.fillRect(60, 176, creature.healthHistory[1], 6);
        for (int e = 0; e < 20; e++)
        {
            final short[] f = layoutTable[24][e];
            if (f[0] == 1)
            {
                panel(g, f[2], f[3], f[4], f[5]);
                // a button is grey when it takes no taps or its field 13 is 2
                g.setColor(f[12] == 1 && f[13] != 2 ? 0xffffff : 0x808080);
                g.drawString(getTextAt(f[1], 0), f[2] + f[4] / 2, f[3] + 5, Graphics.TOP | Graphics.HCENTER);
            }
            else if (captions[24][e] != null || f[12] == 1)
            {
                g.setColor(0xffffff);
                // a caption set by setCaption replaces the element's text id
                g.drawString(captions[24][e] != null ? captions[24][e] : getTextAt(f[1], 0), f[2], f[3], Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < effects.size(); i++)
        {
            ((EffectManager) effects.elementAt(i)).render();
        }
    }
}
