/*
 * Loads font records through FontLoader's constructor and selects font 8. setUp saves the static
 * resource path and zoom level, sets zoom 1 and resource mode 1, and tearDown restores the saved
 * path and zoom.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Font records for the font size setting: the bundled FontData.dat and a broken resource. */
public class FontLoaderTest {
    private String path;
    private byte level;

    @Before
    public void setUp() throws Exception {
        Host.start();
        path = FontLoader.resourcePath;
        level = PropertyStore.zoom;
        PropertyStore.zoom = 1;
        FontLoader.resourceMode = 1;
    }

    @After
    public void tearDown() {
        FontLoader.resourcePath = path;
        PropertyStore.zoom = level;
    }

    @Test
    public void bundledFontEightIsLoadedAndSelected() {
        FontLoader loader = new FontLoader();
        // The first record loaded from the bundled data has key 8, in both fontData and fontKeys.
        assertEquals(8, FontLoader.fontData[0][0][0]);
        assertEquals(8, FontLoader.fontKeys[0]);
        loader.selectFont(8);
        assertEquals(8, loader.currentFont[0][0]);
    }

    @Test
    public void brokenResourceLeavesTheSetUsable() {
        // With a resource path that does not exist, the loaded set must still be non-null, while
        // selecting font 8 finds nothing and leaves currentFont[0] null.
        FontLoader.resourcePath = "/res/fonts/missing.dat";
        FontLoader loader = new FontLoader();
        assertNotNull(FontLoader.fontData[0]);
        loader.selectFont(8);
        assertNull(loader.currentFont[0]);
    }
}
