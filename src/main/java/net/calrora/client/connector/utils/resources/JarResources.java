/*
 * Loads images from the classpath once and caches them per theme. getResource builds a cache key
 * from the theme and the path. On a miss it gets the URL from getURL, which prefers the /dark copy
 * in the dark theme. It then loads the image and caches it only when loading worked.
 */
package net.calrora.client.connector.utils.resources;

import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;

/**
 * The images and theme resources packed in the jar. In the dark theme a resource is looked up
 * under /dark first (e.g. /dark/png/icon.png for /png/icon.png), then at its own path.
 */
public class JarResources {
    private static final String TAG = "JarResources";
    private static final String DARK_FOLDER = "/dark";
    private static final String DARK_THEME_FILE = "/dark/backgrounds.css";

    private static JarResources instance;

    /**
     * The key is the path, with /dark in front in the dark theme: /png/a.png is cached as
     * "/png/a.png" in the light theme and "/dark/png/a.png" in the dark, even when the dark lookup
     * fell back to the plain file.
     */
    private final ConcurrentHashMap<String, ImageResource> images = new ConcurrentHashMap<>();

    private JarResources() {
    }

    public static synchronized JarResources getInstance() {
        if (instance == null) instance = new JarResources();
        return instance;
    }

    // true when the jar carries the dark theme style sheet
    public boolean isHasDarkTheme() {
        return JarResources.class.getResource(DARK_THEME_FILE) != null;
    }

    public boolean hasResourceInJAR(String path) {
        return path != null && getURL(path) != null;
    }

    /**
     * The image at the path, shown at its own size; loaded once and kept. Null when the path is
     * not in the jar or cannot be read.
     */
    public ImageResource getResource(String path) {
        if (path == null) return null;
        String key = (Theme.getInstance().isDarkTheme() ? DARK_FOLDER : "") + path;
        ImageResource imageResource = images.get(key);
        if (imageResource != null) return imageResource;

        URL url = getURL(path);
        if (url == null) return null;
        try {
            Image image = new Image(url.toExternalForm());
            // new Image(url) loads synchronously, so a failure is known here; failed loads are not
            // cached and are retried on the next call.
            if (image.isError()) {
                ClientSingleton.toLog(TAG, "getResource error path=" + path + " " + image.getException());
                return null;
            }
            imageResource = new ImageResource(image, image.getWidth(), image.getHeight());
            // Two threads that miss at once may both load; the later put replaces the earlier
            // entry.
            images.put(key, imageResource);
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "getResource path=" + path + " " + e.getMessage());
        }
        return imageResource;
    }

    private URL getURL(String path) {
        if (Theme.getInstance().isDarkTheme()) {
            URL url = JarResources.class.getResource(DARK_FOLDER + path);
            if (url != null) return url;
        }
        return JarResources.class.getResource(path);
    }
}
