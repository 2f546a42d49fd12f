/*
 * Each test runs on static GameCanvas state that resetStatics rebuilds first: a seeded Random, a 3
 * by 2 map, cleared flags, an empty draw list, free slots and sprite sheet 0 read from /sheet.bin.
 * A position maps to a tile by shifting right by 12, so one tile spans 4096 units, and a tile's
 * byte sits at row times mapWidth plus column. The helpers linked and assertList build and walk
 * the doubly linked draw list that the list, sort and slot tests check. The last two tests call
 * load and resetCamera on top of this state.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/**
 * The static rules of GameCanvas: random range, hero marks, terrain, the draw list, the slots and
 * the followed actor.
 */
public class EngineRulesTest
{
    @Before
    public void resetStatics()
    {
        // The fixed seed makes every run of the randomRange tests draw the same sequence.
        GameCanvas.random = new Random(42);
        GameCanvas.mapWidth = 3;
        GameCanvas.mapHeight = 2;
        // Row by row, so tile (0,0) holds 1, (2,0) holds 3 and (2,1) holds 6; getTerrainAt's
        // expectations rest on this layout.
        GameCanvas.tileMap = new byte[] {1, 2, 3, 4, 5, 6};
        GameCanvas.tileFlags = new byte[6];
        GameCanvas.listHead = null;
        // A slot counts as free only with no sprite and kind 0, so both arrays are cleared for
        // allocateSlot to start at slot 0.
        Arrays.fill(GameCanvas.slotSprites, null);
        Arrays.fill(GameCanvas.slotKinds, 0);
        GameCanvas.spriteData[0] = new TextRenderer();
        GameCanvas.spriteData[0].parseData(GameCanvas.readResource("/sheet.bin"), 0);
    }

    /** Checks the list runs head to tail through exactly these sprites, with prev links to match. */
    private static void assertList(Sprite... expected)
    {
        // Walks forward from the head and checks each prevSibling against the sprite visited
        // before it, so a broken back link fails too.
        Sprite p = GameCanvas.listHead, prev = null;
        for (int i = 0; i < expected.length; i++)
        {
            assertSame("sprite " + i, expected[i], p);
            assertSame("prev of sprite " + i, prev, p.prevSibling);
            prev = p;
            p = p.nextSibling;
        }
        // Fails if the list holds more sprites than expected.
        assertNull("list ends", p);
    }

    /** A new sprite of depth drawDepth, pushed on the list head. */
    private static Sprite linked(int depth)
    {
        Sprite s = new Sprite();
        s.drawDepth = depth;
        // Each sprite goes in front of the last, so linked(c), linked(b), linked(a) leaves the
        // order a, b, c.
        GameCanvas.addToListHead(s);
        return s;
    }

    @Test
    public void randomRangeDrawsFromMinToMaxMinusOne()
    {
        TreeSet<Integer> seen = new TreeSet<Integer>();
        // With 2000 draws all of 5, 6 and 7 show up, while 8 never does: the upper bound is
        // exclusive.
        for (int i = 0; i < 2000; i++)
            seen.add(GameCanvas.randomRange(5, 8));
        assertEquals("[5, 6, 7]", seen.toString());
    }

    @Test
    public void randomRangeReturnsMinWhenMaxIsNotAboveMin()
    {
        // A max equal to or below min yields min itself, never a draw.
        assertEquals(7, GameCanvas.randomRange(7, 7));
        for (int i = 0; i < 20; i++)
            assertEquals(7, GameCanvas.randomRange(7, 3));
    }

    @Test
    public void setTileValueOrsTheBitIn()
    {
        GameCanvas.tileFlags[4] = 3;
        // Tile (1,1) is index 1 * 3 + 1 = 4; ORing 16 into 3 gives 19, and the repeat leaves 19.
        GameCanvas.setTileValue(1, 1, 16);
        GameCanvas.setTileValue(1, 1, 16);
        assertEquals(19, GameCanvas.tileFlags[4]);
    }

    @Test
    public void clearTileFlagsClearsTheBitOnEveryTileButTheGivenOne()
    {
        Arrays.fill(GameCanvas.tileFlags, (byte) (16 | 32 | 3));
        // Tile (2,0) is index 2 and keeps all its bits; every other tile drops only bit 16,
        // leaving 32 | 3 = 35.
        GameCanvas.clearTileFlags(2, 0, 16);
        for (int i = 0; i < 6; i++)
            assertEquals("tile " + i, i == 2 ? 16 | 32 | 3 : 32 | 3, GameCanvas.tileFlags[i]);
    }

    @Test
    public void isTileBlockedTestsAnyBitOfTheMaskOnTheMap()
    {
        // Index 5 is tile (2,1); a mask matches if it shares any bit, so 16 and 16 | 32 hit, 32
        // misses, and the clear tile (1,1) misses.
        GameCanvas.tileFlags[5] = 16 | 2;
        assertTrue(GameCanvas.isTileBlocked(2, 1, 16));
        assertTrue(GameCanvas.isTileBlocked(2, 1, 16 | 32));
        assertFalse(GameCanvas.isTileBlocked(2, 1, 32));
        assertFalse(GameCanvas.isTileBlocked(1, 1, 16));
    }

    @Test
    public void isTileBlockedIsTrueOffTheMap()
    {
        // A column outside 0 to 2 or a row outside 0 to 1 counts as blocked whatever the mask.
        assertTrue(GameCanvas.isTileBlocked(-1, 1, 16));
        assertTrue(GameCanvas.isTileBlocked(0, -1, 16));
        assertTrue(GameCanvas.isTileBlocked(3, 0, 16));
        assertTrue(GameCanvas.isTileBlocked(0, 2, 16));
    }

    @Test
    public void getTerrainAtReadsTheTileUnderAPosition()
    {
        // 4095 >> 12 is 0, giving tile (0,0) and 1; 4096 is column 1, giving 2; 3 * 4096 - 1 and 2
        // * 4096 - 1 land on column 2, row 1, giving 6.
        assertEquals(1, GameCanvas.getTerrainAt(4095, 4095));
        assertEquals(2, GameCanvas.getTerrainAt(4096, 0));
        assertEquals(6, GameCanvas.getTerrainAt(3 * 4096 - 1, 2 * 4096 - 1));
    }

    @Test
    public void getTerrainAtIsMinusOneOffTheMap()
    {
        // -1 shifts to column -1, off the map, so the result is -1 rather than tile 0's value.
        assertEquals(-1, GameCanvas.getTerrainAt(-1, 4096));
        assertEquals(-1, GameCanvas.getTerrainAt(4096, -1));
        assertEquals(-1, GameCanvas.getTerrainAt(3 * 4096, 0));
        assertEquals(-1, GameCanvas.getTerrainAt(0, 2 * 4096));
    }

    @Test
    public void addToListHeadLinksASpriteOnlyOnce()
    {
        // A sprite already on the list is left where it is, so of the five calls only the first a
        // and the first b link anything, and b ends up as head.
        Sprite a = new Sprite(), b = new Sprite();
        GameCanvas.addToListHead(a);
        GameCanvas.addToListHead(a); // linked as the lone head
        GameCanvas.addToListHead(b);
        GameCanvas.addToListHead(a); // linked behind b
        GameCanvas.addToListHead(b); // linked as head in front of a
        assertList(b, a);
    }

    @Test
    public void removeFromListSkipsUnlinkedSpritesAndClearsBothLinks()
    {
        Sprite c = linked(0), b = linked(0), a = linked(0);
        // Removing a sprite that is not linked leaves the list as it was.
        GameCanvas.removeFromList(new Sprite());
        assertList(a, b, c);
        GameCanvas.removeFromList(b);
        assertList(a, c);
        assertTrue(b.prevSibling == null && b.nextSibling == null);
        GameCanvas.removeFromList(a);
        assertList(c);
        // With the head removed, c becomes head with a null prev, as assertList checks.
        assertNull(a.nextSibling);
    }

    @Test
    public void updateSortPositionOrdersByYThenByDepth()
    {
        // Sorting is by the y passed in, ascending, then by drawDepth ascending; y 100 leads, y
        // 300 ends, and the four sprites at y 200 fall in depth order.
        Sprite low = linked(9), high = linked(0), d1 = linked(1), d2 = linked(2), d3 = linked(3), twin = linked(2);
        GameCanvas.updateSortPosition(100, low);
        GameCanvas.updateSortPosition(300, high);
        GameCanvas.updateSortPosition(200, d1);
        GameCanvas.updateSortPosition(200, d3);
        GameCanvas.updateSortPosition(200, d2);
        GameCanvas.updateSortPosition(200, twin);
        assertList(low, d1, d2, twin, d3, high); // twin, sorted after d2, is painted over it
    }

    @Test
    public void updateSortPositionLeavesAnUnlinkedSpriteOut()
    {
        // A sprite that is not on the list is not inserted by the sort.
        Sprite a = linked(0), loose = new Sprite();
        GameCanvas.updateSortPosition(100, loose);
        assertList(a);
        assertTrue(loose.prevSibling == null && loose.nextSibling == null);
    }

    @Test
    public void allocateSlotFillsTheFirstFreeSlotAndSortsItIntoTheList()
    {
        GameCanvas.slotSprites[0] = new Sprite(); // a sprite but no kind: still taken
        GameCanvas.slotKinds[1] = 2; // a kind but no sprite: still taken
        // Slots 0 and 1 are each taken by one array alone, so 2 is the first free slot; the next
        // call gets 3.
        assertEquals(2, GameCanvas.allocateSlot(0, 1, 14, 5 << 8, 1000, 32));
        assertEquals(3, GameCanvas.allocateSlot(0, 0, 19, 0, 2000, 0));
        Sprite first = GameCanvas.slotSprites[2], second = GameCanvas.slotSprites[3];
        // Slot 4 stays free with kind 0.
        assertArrayEquals(new int[] {0, 2, 14, 19, 0}, Arrays.copyOf(GameCanvas.slotKinds, 5));
        assertEquals(1, first.animIndex);
        assertEquals(32, first.flags);
        assertSame(GameCanvas.cameraSprite, first.parent);
        // first leads although it was allocated earlier, because its fifth argument, 1000, is
        // below second's 2000.
        assertList(first, second); // by y, not just pushed on the head
    }

    @Test
    public void allocateSlotReturnsMinusOneWhenAllFortyAreTaken()
    {
        // Forty calls fill slots 0 to 39 in order; the forty-first finds none and returns -1.
        for (int i = 0; i < 40; i++)
            assertEquals(i, GameCanvas.allocateSlot(0, 0, 2, 0, 0, 0));
        assertEquals(-1, GameCanvas.allocateSlot(0, 0, 2, 0, 0, 0));
    }

    @Test
    public void freeFinishedSlotsFreesOnlyFinishedKinds14And19()
    {
        // Slots 0 to 3 are marked finished and slot 4 is not, so only the finished kinds 14 and 19
        // in slots 0 and 1 are freed and unlinked; finished kinds 2 and 20 and the unfinished 14
        // stay.
        int[] kinds = {14, 19, 2, 20, 14};
        for (int kind : kinds)
            GameCanvas.allocateSlot(0, 0, kind, 0, 0, 0);
        Sprite[] sprites = Arrays.copyOf(GameCanvas.slotSprites, 5);
        for (int i = 0; i < 4; i++)
            sprites[i].finished = true;
        GameCanvas.freeFinishedSlots();
        for (int i = 0; i < 5; i++)
        {
            boolean freed = i < 2;
            assertEquals("slot " + i, freed ? null : sprites[i], GameCanvas.slotSprites[i]);
            assertEquals("kind " + i, freed ? 0 : kinds[i], GameCanvas.slotKinds[i]);
            assertEquals("listed " + i, !freed, GameCanvas.isLinked(sprites[i]));
        }
    }

    @Test
    public void theHeroesMarkTheirStartTilesAsTheSceneIsBuilt()
    {
        // load replaces the 3 by 2 map with the scene's own map before the heroes are placed.
        GameCanvas.load();
        for (int i = 0; i <= 1; i++)
        {
            Actor hero = GameCanvas.actors[i];
            int flags = GameCanvas.tileFlags[(hero.posY >> 12) * GameCanvas.mapWidth + (hero.posX >> 12)];
            // Masking with 48 shows hero 0's tile holds bit 16 alone and hero 1's bit 32 alone.
            assertEquals("hero " + i, 16 << i, flags & 48);
        }
    }

    @Test
    public void resetCameraKeepsTheBallFollowedOnlyWhileBallPlayGoesOn()
    {
        Actor ball = new Actor(4, 1);
        GameCanvas.actors[4] = ball;
        // The ball becomes the camera target before either resetCamera call.
        GameCanvas.setCameraTargets(ball, null);
        ball.stateId = 9;
        GameCanvas.resetCamera();
        assertSame(ball, GameCanvas.followedActor());
        // With state 2 in place of 9, resetCamera drops the followed actor.
        ball.stateId = 2;
        GameCanvas.resetCamera();
        assertNull(GameCanvas.cameraActor);
    }
}
