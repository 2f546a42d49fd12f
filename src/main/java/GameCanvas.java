import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The engine: loads the sheets, the font, the texts and the scene, builds the actors, then ticks
 * and paints them about 15 times a second. Actor positions are pixels << 8, so 4096 is one 16-px
 * tile; sprite positions are screen pixels << 8.
 */
final class GameCanvas extends Canvas implements Runnable
{
    static final int SCREEN_W = 176;
    static final int SCREEN_H = 208;
    static final int TICK_MS = 66;

    static boolean running;
    static Thread loopThread;
    static boolean paused;
    static boolean skipHide;
    static Image buffer;
    static Graphics screenGraphics;

    // ---- random and geometry ----
    static Random random = new Random();
    static short[] sinTable = new short[256];

    // ---- sheets, font and texts ----
    static TextRenderer[] spriteData = new TextRenderer[67];
    static TextRenderer font;
    static byte[][] texts = new byte[400][];
    static byte[][] labelTexts = new byte[2][];

    // ---- actors and the draw list ----
    static Actor[] actors = new Actor[54];
    static Actor activeActor;
    static Actor selectedUnit;
    static Actor carriedActor;
    static Actor currentActor;
    static Actor ballHolder;
    static Actor cameraActor;
    static Sprite listHead;
    // Parent of the slot sprites: its position is minus the camera, so the slots, which keep map
    // positions, are painted on screen.
    static Sprite cameraSprite = new Sprite();
    static Sprite[] slotSprites = new Sprite[40];
    static int[] slotKinds = new int[40];
    static Sprite playerSprite;
    static Sprite cursorSprite;

    // ---- the map ----
    static int mapWidth;
    static int mapHeight;
    static byte[] tileMap;
    static byte[] tileFlags;
    static byte[][] layerData = new byte[3][];
    static byte[] occupiedCells = new byte[12 * 13];
    static short[] stageParams = new short[18];

    // ---- timers, modes and counters ----
    static int frameCounter;
    static int elapsedTime;
    static int statTimer;
    static int bellTimer;
    static int eventStage;
    static int eventTimer;
    static int phase;
    static int currentLevel;
    static int gameState;
    static int bonusType;
    static int bonusIndex;
    static int stageVariant;
    static int detailMode;
    static int particleToggle;
    static int menuMode;
    static int menuTarget = -1;
    static int spritePair = -1;
    static Actor target;
    static int actionState;
    static boolean actionPressed;
    static boolean holdMode;
    static int holdAngle;
    static boolean fastForward;
    static boolean autoPlay;
    static int state;
    static int mode;
    static int terrainPassState;
    static int lastEffect = -1;
    static int focusSlot = -1;
    static int dirtyFlags;
    static int[] typeFlags = new int[54];
    static int currentSlot;
    static int defaultPalette;
    static boolean blockedMove;
    static boolean frozen;
    static boolean bowl6FoundEmpty;
    static boolean bowl7FoundEmpty;
    static int enemyCount2;
    static int coinProgress;
    static int cameraDelay;
    static int cameraOffset;

    // ---- camera and ball ----
    static int cameraX;
    static int cameraY;
    static int handScreenX;
    static int handScreenY;
    static int[] trailXs = new int[12];
    static int[] trailYs = new int[12];
    static int launchPower = -1;
    static int launchAngle;
    static int kickPower;
    static int kickDirection;

    // ---- popups ----
    static byte[] popupText;
    static int popupTimer;

    // ---- sound ----
    static Player soundPlayer;

    // ---- saved and scene data ----
    static short[] itemStates = new short[6];
    static int[][] savedPositions = new int[2][2];
    static int[][] anchorPositions = new int[4][2];
    static int[] collectedMasks = new int[5];
    static int[] actorVariants = new int[2];
    static int[][] playerSpriteInfo = new int[2][2];
    static int[] selectedOptions = new int[2];
    // The close-up's one slot: its offset is the face's top-left on screen (actor 2 stands at
    // pixel 88, 24, its box 16 px square, and is drawn there whatever the camera), and boxes 2 and
    // 3 lie left and right of its middle, so the reference point the face turns from is its centre.
    static byte[][] slotTable = {{0}};
    static int[] slotOffsets = {80, 16};
    static int[][] boxTable = {{}, {}, {0, 4, 4, 8}, {12, 4, 4, 8}, {}, {}, {}, {}, {}, {}, {}};
    static short[][] foodBonus = new short[2][8];

    // ---- the player's keys ----
    static int keysHeld;
    static int keysHit;

    static
    {
        for (int i = 0; i < 256; i++)
            sinTable[i] = (short) Math.floor(256 * Math.cos(2 * Math.PI * i / 256) + 0.5);
    }

    public GameCanvas()
    {
        setFullScreenMode(true);
    }

    // ------------------------------------------------------------------ lifecycle

    public void run()
    {
        running = true;
        loopThread = Thread.currentThread();
        load();
        long next = System.currentTimeMillis();
        while (running)
        {
            if (!paused)
            {
                tick();
                render();
                repaint();
                serviceRepaints();
            }
            next += TICK_MS;
            long wait = next - System.currentTimeMillis();
            if (wait < 1)
            {
                wait = 1;
                next = System.currentTimeMillis();
            }
            try
            {
                Thread.sleep(wait);
            }
            catch (InterruptedException e)
            {
            }
        }
        stopAll();
    }

    static void shutdown()
    {
        running = false;
        // wakes the loop from a wait, such as serviceRepaints for a paint that the host's ended event thread won't run
        if (loopThread != null)
            loopThread.interrupt();
        stopAll();
    }

    // Game time stops while the canvas is hidden; the loop keeps its thread and waits.
    public void hideNotify()
    {
        if (skipHide)
        {
            skipHide = false;
            return;
        }
        paused = true;
        stopSound();
    }

    public void showNotify()
    {
        paused = false;
        // Shown again while it is still the current screen (a resume), MicroEmulator then hides
        // the old current one, which is this canvas: that one hide is not a pause.
        skipHide = GloftCATZ.display != null && GloftCATZ.display.getCurrent() == this;
    }

    // ------------------------------------------------------------------ loading

    static byte[] readResource(String name)
    {
        try
        {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            if (in == null)
                return null;
            byte[] data = new byte[1024];
            int length = 0;
            int n;
            while ((n = in.read(data, length, data.length - length)) > 0)
            {
                length += n;
                if (length == data.length)
                {
                    byte[] more = new byte[data.length * 2];
                    System.arraycopy(data, 0, more, 0, length);
                    data = more;
                }
            }
            in.close();
            byte[] result = new byte[length];
            System.arraycopy(data, 0, result, 0, length);
            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    static void load()
    {
        byte[] sheet = readResource("/sheet.bin");
        for (int i = 0; i < spriteData.length; i++)
        {
            spriteData[i] = new TextRenderer();
            spriteData[i].parseData(sheet, 0);
        }
        font = new TextRenderer();
        font.parseData(readResource("/font.bin"), 0);
        font.charLookup = readResource("/font.lut");
        loadTexts(readResource("/texts.txt"));
        playerSprite = new Sprite(spriteData[0], 0, 0, null);
        cursorSprite = new Sprite(spriteData[0], 0, 0, null);
        playerSprite.animIndex = -1;
        cursorSprite.animIndex = -1;
        loadPlacements();
        loadScene(readResource("/scene.txt"));
    }

    /** Splits data into lines and each line into whitespace-separated words. */
    static String[][] readLines(byte[] data)
    {
        String text = new String(data);
        int count = 1;
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) == '\n')
                count++;
        String[][] lines = new String[count][];
        int start = 0;
        for (int n = 0; n < count; n++)
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            lines[n] = splitWords(text.substring(start, end));
            start = end + 1;
        }
        return lines;
    }

    static String[] splitWords(String line)
    {
        String[] words = new String[line.length() / 2 + 1];
        int count = 0;
        int i = 0;
        while (i < line.length())
        {
            while (i < line.length() && line.charAt(i) <= ' ')
                i++;
            int start = i;
            while (i < line.length() && line.charAt(i) > ' ')
                i++;
            if (i > start)
                words[count++] = line.substring(start, i);
        }
        String[] result = new String[count];
        System.arraycopy(words, 0, result, 0, count);
        return result;
    }

    /** texts.txt: "id text" a line, where id is a number or L0 / L1 for the two labels. */
    static void loadTexts(byte[] data)
    {
        String text = new String(data);
        int start = 0;
        while (start < text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end).trim();
            start = end + 1;
            int space = line.indexOf(' ');
            if (line.length() == 0 || line.charAt(0) == '#' || space < 0)
                continue;
            String id = line.substring(0, space);
            String value = line.substring(space + 1).trim();
            if (id.charAt(0) == 'L')
                labelTexts[Integer.parseInt(id.substring(1))] = zeroTerminated(value);
            else
                // A text keeps its line's end, the byte before the 0 that drawWrappedText leaves out.
                texts[Integer.parseInt(id)] = zeroTerminated(value + "\n");
        }
    }

    static byte[] zeroTerminated(String s)
    {
        byte[] bytes = s.getBytes();
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }

    static byte[] getText(int id)
    {
        return texts[id];
    }

    /**
     * Reads the scene (README tells its format), then builds its actors in file order: new Actor,
     * allocateBuffers for types 0, 1 and 18, configure, and reset for the heroes.
     */
    static void loadScene(byte[] data)
    {
        String[][] lines = readLines(data);
        Actor[] built = new Actor[54];
        short[][] values = new short[54][];
        int[][] placement = new int[54][];
        int[] order = new int[54];
        int actorCount = 0;
        int row = 0;
        for (int n = 0; n < lines.length; n++)
        {
            String[] w = lines[n];
            if (w.length == 0 || w[0].charAt(0) == '#')
                continue;
            String key = w[0];
            if (key.equals("level"))
                currentLevel = Integer.parseInt(w[1]);
            else if (key.equals("state"))
                gameState = Integer.parseInt(w[1]);
            else if (key.equals("param"))
                stageParams[Integer.parseInt(w[1])] = (short) Integer.parseInt(w[2]);
            else if (key.equals("map"))
            {
                mapWidth = Integer.parseInt(w[1]);
                mapHeight = Integer.parseInt(w[2]);
                tileMap = new byte[mapWidth * mapHeight];
                layerData[2] = new byte[mapWidth * mapHeight];
            }
            else if (key.equals("row"))
            {
                // One digit a tile: its terrain code. Low furniture (2) gets a foreground tile.
                for (int col = 0; col < mapWidth; col++)
                {
                    int i = row * mapWidth + col;
                    tileMap[i] = (byte) (w[1].charAt(col) - '0');
                    layerData[2][i] = (byte) (tileMap[i] == 2 ? 2 : 0xFF);
                }
                row++;
            }
            else if (key.equals("point"))
            {
                int code = (Integer.parseInt(w[1]) - 100) * 2;
                Actor.targetPoints[code] = (short) Integer.parseInt(w[2]);
                Actor.targetPoints[code + 1] = (short) Integer.parseInt(w[3]);
            }
            else if (key.equals("area"))
            {
                int base = (Integer.parseInt(w[1]) - 200) * 4;
                for (int k = 0; k < 4; k++)
                    Actor.targetAreas[base + k] = (short) Integer.parseInt(w[2 + k]);
            }
            else if (key.equals("player"))
            {
                int p = Integer.parseInt(w[1]);
                playerSpriteInfo[p][0] = Integer.parseInt(w[2]);
                playerSpriteInfo[p][1] = Integer.parseInt(w[3]);
            }
            else if (key.equals("item"))
                itemStates[Integer.parseInt(w[1])] = (short) Integer.parseInt(w[2]);
            else if (key.equals("mask"))
                collectedMasks[Integer.parseInt(w[1])] = Integer.parseInt(w[2]);
            else if (key.equals("variant"))
                actorVariants[Integer.parseInt(w[1])] = Integer.parseInt(w[2]);
            else if (key.equals("actor"))
            {
                int type = Integer.parseInt(w[1]);
                placement[type] = new int[] {Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])};
                values[type] = new short[w.length - 5];
                for (int k = 5; k < w.length; k++)
                    values[type][k - 5] = (short) Integer.parseInt(w[k]);
                built[type] = new Actor(type, partCount(type));
                order[actorCount++] = type;
            }
        }
        tileFlags = new byte[tileMap.length];
        System.arraycopy(tileMap, 0, tileFlags, 0, tileMap.length);
        for (int n = 0; n < actorCount; n++)
            actors[order[n]] = built[order[n]];
        for (int n = 0; n < actorCount; n++)
        {
            int type = order[n];
            Actor a = actors[type];
            if (type == 0 || type == 1 || type == 18)
                a.allocateBuffers();
            a.configure(placement[type][0], placement[type][1], placement[type][2], values[type]);
            if (type == 0 || type == 1)
            {
                a.reset();
                setTileValue(a.posX >> 12, a.posY >> 12, a.ownTileMark);
            }
        }
        elapsedTime = 0;
        statTimer = 1000;
        updateCamera(true);
    }

    static int partCount(int type)
    {
        switch (type)
        {
        case 0:
        case 1:
            return 8;
        case 2:
            return 6;
        case 5:
            return 5;
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 13:
        case 19:
        case 22:
        case 46:
        case 47:
        case 49:
            return 3;
        case 3:
        case 20:
        case 43:
        case 45:
            return 2;
        default:
            return 1;
        }
    }

    // ------------------------------------------------------------------ save

    static void loadPlacements()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("placements", true);
            if (store.getNumRecords() > 0)
            {
                byte[] record = store.getRecord(1);
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(record));
                for (int i = 0; i < 4; i++)
                {
                    anchorPositions[i][0] = in.readInt();
                    anchorPositions[i][1] = in.readInt();
                }
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /** Writes the anchor table (slot 0 for actor 19, 1 for 8, 3 for 47) to the record store. */
    static void savePlacement(int channelType)
    {
        try
        {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            for (int i = 0; i < 4; i++)
            {
                out.writeInt(anchorPositions[i][0]);
                out.writeInt(anchorPositions[i][1]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("placements", true);
            if (store.getNumRecords() > 0)
                store.setRecord(1, record, 0, record.length);
            else
                store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    // ------------------------------------------------------------------ random and geometry

    /** Returns min..max-1, or min when max <= min. */
    static int randomRange(int min, int max)
    {
        if (max <= min)
            return min;
        return min + (random.nextInt() >>> 1) % (max - min);
    }

    /** Angle of (dx, dy) in 256 steps: 0 is +x, 64 is +dy. */
    static int angleOf(int dx, int dy)
    {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int i = 0; i < 256; i++)
        {
            long dot = (long) dx * sinTable[i] + (long) dy * sinTable[(i - 64) & 255];
            if (dot > bestDot)
            {
                bestDot = dot;
                best = i;
            }
        }
        return best;
    }

    /** One of eight directions clockwise from up: 0 up, 2 right, 4 down, 6 left. */
    static int directionOf(int dx, int dy)
    {
        return ((angleOf(dx, dy) + 80) & 255) >> 5;
    }

    /** {left, top, right, bottom} boxes; touching edges count as overlapping. */
    static boolean rectsOverlap(int[] a, int[] b)
    {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    static boolean spritesOverlap(Sprite s, Sprite t, boolean useFrameRects)
    {
        return rectsOverlap(s.getBounds(useFrameRects), t.getBounds(useFrameRects));
    }

    // ------------------------------------------------------------------ actors and the draw list

    static void setActiveActor(Actor a)
    {
        activeActor = a;
    }

    static void trySetState(Actor a, int s)
    {
        a.stateId = s;
    }

    static Actor selectedHero()
    {
        return selectedUnit != null ? selectedUnit : actors[0];
    }

    static boolean isLinked(Sprite s)
    {
        return s.prevSibling != null || s.nextSibling != null || listHead == s;
    }

    static void addToListHead(Sprite s)
    {
        if (s == null || isLinked(s))
            return;
        s.nextSibling = listHead;
        if (listHead != null)
            listHead.prevSibling = s;
        listHead = s;
    }

    static void removeFromList(Sprite s)
    {
        if (s == null || !isLinked(s))
            return;
        if (s.prevSibling != null)
            s.prevSibling.nextSibling = s.nextSibling;
        else
            listHead = s.nextSibling;
        if (s.nextSibling != null)
            s.nextSibling.prevSibling = s.prevSibling;
        s.prevSibling = null;
        s.nextSibling = null;
    }

    /**
     * Moves a linked sprite to its place in the list, ordered by y (kept in sortY) and then by
     * depth (drawDepth): what comes later is painted over what comes first.
     */
    static void updateSortPosition(int y, Sprite s)
    {
        if (!isLinked(s))
            return;
        removeFromList(s);
        s.sortY = y;
        Sprite before = null;
        Sprite p = listHead;
        while (p != null && (p.sortY < y || p.sortY == y && p.drawDepth <= s.drawDepth))
        {
            before = p;
            p = p.nextSibling;
        }
        if (before == null)
        {
            addToListHead(s);
            return;
        }
        s.prevSibling = before;
        s.nextSibling = p;
        before.nextSibling = s;
        if (p != null)
            p.prevSibling = s;
    }

    /** Puts s at x, y (pos units); kind is the actor's flag bits 3..6, which change nothing here. */
    static void placeSprite(Sprite s, int x, int y, int kind)
    {
        s.posX = x;
        s.posY = y;
    }

    static void placeSprite(Sprite s)
    {
        addToListHead(s);
    }

    /** Puts a sprite of sheet on animation anim at x, y into the first free slot; -1 when full. */
    static int allocateSlot(int sheet, int anim, int kind, int x, int y, int flags)
    {
        for (int i = 0; i < 40; i++)
        {
            if (slotKinds[i] == 0 && slotSprites[i] == null)
            {
                Sprite s = new Sprite(spriteData[sheet], x >> 8, y >> 8, cameraSprite);
                s.resetAnimation(anim);
                s.flags = flags;
                slotSprites[i] = s;
                slotKinds[i] = kind;
                addToListHead(s);
                updateSortPosition(y, s);
                return i;
            }
        }
        return -1;
    }

    /** Frees the slots of one-shot kinds (14, 19) whose sprite has finished. */
    static void freeFinishedSlots()
    {
        for (int i = 0; i < 40; i++)
        {
            Sprite s = slotSprites[i];
            if (s == null)
                continue;
            if (slotKinds[i] == 0 || (slotKinds[i] == 14 || slotKinds[i] == 19) && s.finished)
            {
                removeFromList(s);
                slotSprites[i] = null;
                slotKinds[i] = 0;
            }
        }
    }

    // ------------------------------------------------------------------ map

    /** Terrain code under pos (x, y), or -1 off the map. */
    static int getTerrainAt(int x, int y)
    {
        if (x < 0 || y < 0)
            return -1;
        int col = x >> 12;
        int row = y >> 12;
        if (col >= mapWidth || row >= mapHeight)
            return -1;
        return tileMap[row * mapWidth + col];
    }

    static boolean onMap(int col, int row)
    {
        return col >= 0 && row >= 0 && col < mapWidth && row < mapHeight;
    }

    static boolean isTileBlocked(int col, int row, int mask)
    {
        if (!onMap(col, row))
            return true;
        return (tileFlags[row * mapWidth + col] & mask) != 0;
    }

    static void setTileValue(int col, int row, int bit)
    {
        if (onMap(col, row))
            tileFlags[row * mapWidth + col] |= bit;
    }

    /** Clears bit on every tile but (col, row), where the hero keeps its mark. */
    static void clearTileFlags(int col, int row, int bit)
    {
        int keep = onMap(col, row) ? row * mapWidth + col : -1;
        for (int i = 0; i < tileFlags.length; i++)
            if (i != keep)
                tileFlags[i] &= ~bit;
    }

    /** True when the hero being put down (the selected hero) stands in area id of the hit table. */
    static boolean isSelectedHeroInArea(int id)
    {
        Actor a = selectedHero();
        int base = (id - 200) * 4;
        int x = a.posX >> 8;
        int y = a.posY >> 8;
        short[] t = Actor.targetAreas;
        return x >= t[base] && x < t[base] + t[base + 2] && y >= t[base + 1] && y < t[base + 1] + t[base + 3];
    }

    // ------------------------------------------------------------------ events and modes

    /** Makes id the last effect; Actor.setMode locks mode changes on it. */
    static void tryAction(int id, int arg)
    {
        lastEffect = id;
    }

    /** 20: the hand has lifted the selected hero and carries it (21); 0: nothing is carried. */
    static void setMenuState(int m)
    {
        menuMode = m;
        if (m == 20)
        {
            carriedActor = selectedHero();
            menuMode = 21;
        }
        else if (m == 0)
            carriedActor = null;
    }

    /** Ends actor 43's offer: its part 1 leaves animation 3 and the actor is disabled. */
    static void endOffer(boolean taken)
    {
        Actor a = actors[43];
        if (a == null)
            return;
        a.setFrame(1, -1);
        a.flags |= Actor.FLAG_HIDDEN;
    }

    /** Puts the camera on its target at once and releases the focus. */
    static void refreshScene()
    {
        updateCamera(true);
        focusSlot = -1;
    }

    static void setFocusActor(Actor a)
    {
        focusSlot = a.channelType;
    }

    /** Reloads the scene. */
    static void resetState()
    {
        for (int i = 0; i < actors.length; i++)
        {
            if (actors[i] != null && actors[i].sprites != null)
                for (int k = 0; k < actors[i].sprites.length; k++)
                    if (actors[i].sprites[k] != null)
                        removeFromList(actors[i].sprites[k]);
            actors[i] = null;
        }
        for (int i = 0; i < 40; i++)
        {
            if (slotSprites[i] != null)
                removeFromList(slotSprites[i]);
            slotSprites[i] = null;
            slotKinds[i] = 0;
        }
        activeActor = null;
        selectedUnit = null;
        carriedActor = null;
        ballHolder = null;
        cameraActor = null;
        listHead = null;
        loadScene(readResource("/scene.txt"));
    }

    // No caller shows an effect of these; each keeps the value it is given or resets its field.
    static void setBonusIndex(int i)
    {
        bonusIndex = i;
    }

    static void resetMenuTarget()
    {
        menuTarget = -1;
    }

    static void clearTarget()
    {
        target = null;
    }

    static void resetSpritePair(int i)
    {
        spritePair = i;
    }

    // ------------------------------------------------------------------ camera and ball

    static void setCameraTargets(Actor a, Actor b)
    {
        cameraActor = a;
        ballHolder = b;
    }

    /** Drops the followed actor, but not the ball while ball play goes on (the hand in state 9). */
    static void resetCamera()
    {
        if (actors[4] == null || actors[4].stateId != 9)
            cameraActor = null;
    }

    static Actor followedActor()
    {
        if (ballHolder != null)
            return ballHolder;
        if (cameraActor != null)
            return cameraActor;
        return selectedHero();
    }

    static void fillTrail(int n)
    {
        Actor a = followedActor();
        for (int i = 0; i < n && i < 12; i++)
        {
            trailXs[i] = a.posX;
            trailYs[i] = a.posY;
        }
    }

    /** Centres the view on the followed actor within the map, at once or a step at a time. */
    static void updateCamera(boolean snap)
    {
        Actor a = followedActor();
        if (a == null)
            return;
        int x = clamp(a.posX - (SCREEN_W << 7), 0, (mapWidth << 12) - (SCREEN_W << 8));
        int y = clamp(a.posY - (SCREEN_H << 7), 0, (mapHeight << 12) - (SCREEN_H << 8));
        if (snap)
        {
            cameraX = x;
            cameraY = y;
        }
        else
        {
            cameraX += (x - cameraX) >> 2;
            cameraY += (y - cameraY) >> 2;
        }
    }

    static int clamp(int v, int min, int max)
    {
        if (v > max)
            v = max;
        if (v < min)
            v = min;
        return v;
    }

    /** The ball trail, the kick given to the ball, the hand's screen position and the camera. */
    static void updateBallAndCamera()
    {
        Actor follow = followedActor();
        if (follow != null)
        {
            for (int i = 0; i < 11; i++)
            {
                trailXs[i] = trailXs[i + 1];
                trailYs[i] = trailYs[i + 1];
            }
            trailXs[11] = follow.posX;
            trailYs[11] = follow.posY;
        }
        Actor ball = actors[4];
        if (ball != null)
        {
            if (kickPower != 0)
            {
                int dx = Actor.DIR_OFFSETS[kickDirection << 1];
                int dy = Actor.DIR_OFFSETS[(kickDirection << 1) + 1];
                ball.velX = dx * kickPower;
                ball.velY = dy * kickPower;
                ball.accX = -dx * (kickPower >> 3);
                ball.accY = -dy * (kickPower >> 3);
                // the kick ends any step under way, so that its stop does not leave the braking on
                ball.cooldowns[0] = -1;
                ball.cooldowns[1] = -1;
                kickPower = 0;
            }
            // a kicked ball that would reach a wall or furniture stops on the floor tile before it
            if ((ball.accX != 0 || ball.accY != 0)
                    && getTerrainAt(ball.posX + ball.velX + ball.accX, ball.posY + ball.velY + ball.accY) != 0)
            {
                ball.velX = 0;
                ball.velY = 0;
                ball.accX = 0;
                ball.accY = 0;
            }
            handScreenX = (ball.posX - cameraX) >> 8;
            handScreenY = (ball.posY - cameraY) >> 8;
        }
        updateCamera(false);
        cameraSprite.posX = -cameraX;
        cameraSprite.posY = -cameraY;
    }

    // ------------------------------------------------------------------ the tick

    static void tick()
    {
        handleKeys();
        for (int i = 0; i < actors.length; i++)
            if (actors[i] != null && (i == 0 || i == 1 || i == 18))
                actors[i].update();
        for (int i = 0; i < actors.length; i++)
            if (actors[i] != null)
                actors[i].update2();
        statTimer -= TICK_MS;
        if (statTimer <= 0)
        {
            statTimer += 1000;
            for (int i = 0; i <= 1; i++)
                if (actors[i] != null)
                    actors[i].applyTimingEffects();
        }
        updateBallAndCamera();
        frameCounter++;
        elapsedTime += TICK_MS;
        if (bellTimer > 0)
            bellTimer--;
        if (eventStage == 3 && --eventTimer <= 0)
            eventStage = 0;
        if (popupTimer > 0 && --popupTimer == 0)
            popupText = null;
        freeFinishedSlots();
    }

    // ------------------------------------------------------------------ the player's keys

    static final int KEY_UP = 1;
    static final int KEY_DOWN = 2;
    static final int KEY_LEFT = 4;
    static final int KEY_RIGHT = 8;
    static final int KEY_FIRE = 16;

    protected void keyPressed(int keyCode)
    {
        keysHeld |= keyBit(keyCode);
        keysHit |= keyBit(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        keysHeld &= ~keyBit(keyCode);
    }

    /** Arrows and FIRE by game action; the digits, '*' and '#' by key code, from bit 5 up. */
    int keyBit(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 32 << (keyCode - KEY_NUM0);
        if (keyCode == KEY_STAR)
            return 32 << 10;
        if (keyCode == KEY_POUND)
            return 32 << 11;
        int action = 0;
        try
        {
            action = getGameAction(keyCode);
        }
        catch (Exception e)
        {
        }
        switch (action)
        {
        case UP:
            return KEY_UP;
        case DOWN:
            return KEY_DOWN;
        case LEFT:
            return KEY_LEFT;
        case RIGHT:
            return KEY_RIGHT;
        case FIRE:
            return KEY_FIRE;
        default:
            return 0;
        }
    }

    static final int[] COMMANDS = {35, 38, 39, 41, 44, 45, 48, 49, 50, 36};
    static final int[] ROUTES = {0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 14};
    static int commandIndex = -1;
    static int routeIndex = -1;

    static void handleKeys()
    {
        int keys = keysHeld | keysHit;
        keysHit = 0;
        actionPressed = (keys & KEY_FIRE) != 0;
        Actor hand = actors[4];
        Actor hero = selectedHero();
        if (hand == null || hero == null)
            return;
        if (!blockedMove)
        {
            for (int d = 0; d < 4; d++)
                if ((keys & (1 << d)) != 0 && hand.tryMove(d, d, true))
                    break;
        }
        for (int n = 0; n <= 4; n++)
            if ((keys & (32 << n)) != 0)
                hand.handMode = n;
        // while a hero is carried, the hand's state 17 moves selectedUnit: the selection stays
        if ((keys & (32 << 10)) != 0 && actors[1] != null && carriedActor == null)
            selectedUnit = hero == actors[0] ? actors[1] : actors[0];
        if ((keys & (32 << 11)) != 0)
        {
            // The hand lifts the selected hero (which follows it until setMenuState(20)), or puts
            // down the one it carries.
            if (carriedActor == null && hand.stateId != 16 && hand.stateId != 17)
            {
                // the hand's lift moves selectedUnit itself, so it must be set
                selectedUnit = hero;
                hero.controllable = false;
                trySetState(hero, 12);
                hand.stateId = 16;
            }
            else if (carriedActor != null && hand.stateId != 18 && hand.stateId != 19)
            {
                trySetState(carriedActor, 14);
                hand.stateId = 18;
            }
        }
        if ((keys & (32 << 7)) != 0)
        {
            commandIndex = (commandIndex + 1) % COMMANDS.length;
            hero.setCloseUpCommand(COMMANDS[commandIndex]);
        }
        if ((keys & (32 << 8)) != 0)
        {
            routeIndex = (routeIndex + 1) % ROUTES.length;
            hero.requestedRoute = ROUTES[routeIndex];
        }
        if ((keys & (32 << 9)) != 0)
            hero.setMode(hero.mode == 0 ? 21 : 0);
    }

    // ------------------------------------------------------------------ text, popups and sound

    static void showTextPopup(int kind, int id, int arg)
    {
        popupText = getText(id);
        popupTimer = 45;
    }

    static void showPrompt(int kind, int id, int a, int b, int c, int d, Object extra, int e)
    {
        popupText = getText(id);
        popupTimer = 45;
    }

    static void playSound(int id, int loop)
    {
        stopSound();
        try
        {
            soundPlayer = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
            soundPlayer.setLoopCount(loop == 0 ? -1 : loop);
            soundPlayer.start();
        }
        catch (Throwable e)
        {
            soundPlayer = null;
        }
    }

    static void stopSound()
    {
        try
        {
            if (soundPlayer != null)
                soundPlayer.stop();
        }
        catch (Throwable e)
        {
        }
    }

    static void stopAll()
    {
        stopSound();
        try
        {
            if (soundPlayer != null)
                soundPlayer.close();
        }
        catch (Throwable e)
        {
        }
        soundPlayer = null;
    }

    // ------------------------------------------------------------------ the paint

    static final int[] TERRAIN_COLOURS = {0xD8C8A0, 0x505060, 0x8A5A2A, 0xD8C8A0, 0x6A6A90, 0xD8C8A0, 0x6A906A};

    /** Draws the frame into the buffer: tiles, actors, the draw list, foreground, status, popup. */
    static void render()
    {
        if (buffer == null)
            buffer = Image.createImage(SCREEN_W, SCREEN_H);
        Graphics g = buffer.getGraphics();
        screenGraphics = g;
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        int camX = cameraX >> 8;
        int camY = cameraY >> 8;
        for (int row = 0; row < mapHeight; row++)
            for (int col = 0; col < mapWidth; col++)
            {
                int code = tileMap[row * mapWidth + col];
                g.setColor(TERRAIN_COLOURS[code >= 0 && code < TERRAIN_COLOURS.length ? code : 0]);
                g.fillRect((col << 4) - camX, (row << 4) - camY, 16, 16);
            }
        // the close-up face (actor 2) is drawn at its place on the screen, unmoved by the camera
        for (int i = 0; i < actors.length; i++)
            if (actors[i] != null && actors[i].sprites != null)
                actors[i].placeSprites(0, 0, i == 2 ? 0 : camX, i == 2 ? 0 : camY);
        for (Sprite s = listHead; s != null; s = s.nextSibling)
        {
            if (s.animIndex == -1)
                continue;
            s.paint(g);
            s.advanceFrame();
        }
        for (int i = 0; i < occupiedCells.length; i++)
            occupiedCells[i] = 0;
        for (int i = 0; i < actors.length; i++)
            if (actors[i] != null && actors[i].sprites != null)
                actors[i].markOccupied();
        int tileCol = cameraX >> 12;
        int tileRow = cameraY >> 12;
        g.setColor(TERRAIN_COLOURS[2]);
        for (int i = 0; i < occupiedCells.length; i++)
        {
            int col = tileCol + i % 12;
            int row = tileRow + i / 12;
            if (occupiedCells[i] != 0 && onMap(col, row) && (layerData[2][row * mapWidth + col] & 0xFF) != 0xFF)
                g.fillRect((col << 4) - camX, (row << 4) - camY + 8, 16, 8);
        }
        paintStatus(g);
        if (popupText != null)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(8, SCREEN_H - 56, SCREEN_W - 16, 48);
            g.setColor(0);
            g.drawRect(8, SCREEN_H - 56, SCREEN_W - 17, 47);
            font.drawWrappedText(g, popupText, SCREEN_W / 2, SCREEN_H - 32, Graphics.HCENTER | Graphics.VCENTER, SCREEN_W - 32, 0, 0);
        }
    }

    /** The selected hero's ten needs as bars along the top edge. */
    static void paintStatus(Graphics g)
    {
        Actor hero = selectedHero();
        if (hero != null && hero.stats != null)
        {
            for (int i = 0; i < 10; i++)
            {
                g.setColor(0x202020);
                g.fillRect(2 + i * 5, 1, 4, 12);
                g.setColor(0x40C040);
                int h = hero.stats[i] * 12 / 10000;
                g.fillRect(2 + i * 5, 13 - h, 4, h);
            }
        }
        dirtyFlags &= ~0x7F;
    }

    protected void paint(Graphics g)
    {
        if (buffer != null)
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
