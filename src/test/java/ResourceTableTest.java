/*
 * Reads packed resource files through ResourceTable, whose second constructor argument picks how
 * each entry is decoded. Kind 2 builds Texture2D objects, kind 1 builds a World, and kind 3 yields
 * null for the same texture file. The second test checks that an entry stays cached across get
 * calls, and that retain keeps only the listed indices.
 */
import static org.junit.Assert.*;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTableTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void eachEntryIsReadFromItsOffsetAndDecodedByTheTablesKind() {
        ResourceTable textures = new ResourceTable("/textures", 2);
        // the first five textures are 16 px, the wall textures after them 32 px
        assertEquals(16, ((Texture2D) textures.get(4)).getImage().getWidth());
        assertEquals(32, ((Texture2D) textures.get(5)).getImage().getWidth());
        // Model entry 2 decodes to a World with three children, and findChildById reaches the
        // group whose user ID is 21.
        World world = (World) new ResourceTable("/models", 1).get(2);
        assertEquals(3, world.getChildCount());
        assertEquals(21, ((Group) Assets.findChildById(world, 21)).getUserID());
        // Kind 3 applied to the texture file decodes nothing, so get returns null instead of a
        // texture.
        assertNull(new ResourceTable("/textures", 3).get(0));
    }

    @Test
    public void entriesStayCachedUntilRetainDropsThem() {
        ResourceTable textures = new ResourceTable("/textures", 2);
        textures.markAll();
        Object first = textures.get(0);
        assertSame(first, textures.get(0));
        // retain keeps index 0, so the same object comes back; entry 1, loaded afterwards, is
        // dropped by the next retain and rebuilt on its next get.
        textures.retain(new int[] {0}, true);
        assertSame(first, textures.get(0));
        Object second = textures.get(1);
        textures.retain(new int[] {0}, true);
        assertNotSame(second, textures.get(1));
    }
}
