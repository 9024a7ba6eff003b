/*
 * Checks ImageUtil's lookups of PNG files under its path prefix. A present file is loaded, cached
 * and sized onto an ImageView; a missing one yields null or an empty resource and clears a view.
 * JavaFX is started once through Rig because Image and ImageView need the toolkit.
 */
package net.calrora.client.utils.image;

import static org.junit.jupiter.api.Assertions.*;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import net.calrora.client.connector.Rig;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.connector.utils.resources.JarResources;

/** ImageUtil finds the images under /png through JarResources. */
class ImageUtilTest {

    private static final String PRESENT = "tab/numpad_dark.png";
    private static final String ABSENT = "tab/no_such_image.png";

    @BeforeAll
    static void fx() throws Exception {
        Rig.startFx();
    }

    @Test
    void anImageInTheJarIsFoundSizedAndCached() {
        ImageUtil imageUtil = new ImageUtil();
        // Resource names are the prefix from getPath followed by the relative name.
        assertTrue(JarResources.getInstance().hasResourceInJAR(imageUtil.getPath() + PRESENT));

        Image image = imageUtil.getImageFromResourcesFile(PRESENT);
        assertNotNull(image);
        assertFalse(image.isError());
        assertTrue(image.getWidth() > 0);

        ImageView view = new ImageView();
        ImageResource resource = imageUtil.setPngImage(view, PRESENT);
        assertSame(image, view.getImage(), "the same cached image is handed out");
        assertEquals(image.getWidth(), view.getFitWidth());
        assertEquals(image.getHeight(), resource.getFitHeight());
    }

    @Test
    void aMissingImageGivesNothingAndClearsTheView() {
        ImageUtil imageUtil = new ImageUtil();
        assertFalse(JarResources.getInstance().hasResourceInJAR(imageUtil.getPath() + ABSENT));
        assertNull(JarResources.getInstance().getResource(imageUtil.getPath() + ABSENT));
        assertNull(imageUtil.getImageFromResourcesFile(ABSENT));

        ImageResource resource = imageUtil.getImageResourceFromResourcesFile(ABSENT);
        assertNull(resource.getImage());
        // The resource for a missing file has no image and -1 as its fit width.
        assertEquals(-1, resource.getFitWidth());

        // The view starts with an image so the test can see setPngImage remove it.
        ImageView view = new ImageView(imageUtil.getImageFromResourcesFile(PRESENT));
        imageUtil.setPngImage(view, ABSENT);
        assertNull(view.getImage());
    }
}
