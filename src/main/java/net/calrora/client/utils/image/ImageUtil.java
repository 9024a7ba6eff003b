/*
 * Loads, scales and caches JavaFX images for the client UI: icons come from a JAR resource
 * registry or the classpath (a "/dark" variant is preferred when present), avatars from files
 * supplied by the CTI client connector, and backgrounds are built for panes. Three separate caches
 * let repeated lookups reuse already loaded images together with their fit dimensions: a general
 * cache keyed by icon path, one keyed by message id, and one keyed by contact or session id. Most
 * setters both fill the given ImageView and return or cache an ImageResource holding the image and
 * its fit width and height. Icon names are usually relative and get the getPath() prefix. The
 * avatar entry points are synchronized, so an avatar's cache check, load and insert run under the
 * instance lock.
 */
package net.calrora.client.utils.image;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import javax.imageio.ImageIO;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.connector.utils.resources.JarResources;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.views.chat.holders.viewerholders.imageviewers.ImageViewerUtil;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class ImageUtil extends ImageViewerUtil {
    /**
     * Static, so one list is shared by every ImageUtil instance.
     */
    public static List<String> loadAvatar = new ArrayList<String>();

    private final String TAG = getClass().getSimpleName();
    private String IMAGES_PATH = null;
    /**
     * Holds icons loaded through setCachedImage, keyed by the icon name as passed in, before any
     * path prefix is added.
     */
    private final ImageCacheHashMap imageCacheMap;
    /**
     * Keyed by message id; read by setContentImage and cleared per id by removeImage.
     */
    private final ImageCacheHashMap imageMessageContentCacheMap;
    /**
     * Keyed by the user id or session id that setPreloadAvatar resolves.
     */
    private final ImageCacheHashMap imageAvatarCacheMap;
    public ImageUtil() {
        // Fixed memory budget of 80 MB; each cache gets an eighth of it
        final int memClassBytes = 1024 * 1024 * 80;
        // 83,886,080 / 8 gives 10,485,760 for each of the three caches.
        final int cacheSize = memClassBytes / 8;

        ClientSingleton.toLog(getClass().getSimpleName(), "cacheSize=" + cacheSize);
        // Each cache weighs an entry by its fit area. For example, a 200 x 150 fit gives 30,000 /
        // 1024 = 29, truncated by the int cast, and any fit area under 1024 counts as 0.
        imageCacheMap = new ImageCacheHashMap(cacheSize) {
            @Override
            protected int sizeOf(String key, ImageResource image) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
	        	return (int) ((image.getFitWidth() * image.getFitHeight()) / 1024);
            }
        };

        imageMessageContentCacheMap = new ImageCacheHashMap(cacheSize) {
            @Override
            protected int sizeOf(String key, ImageResource image) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return (int) ((image.getFitWidth() * image.getFitHeight()) / 1024);
            }
        };

        imageAvatarCacheMap = new ImageCacheHashMap(cacheSize) {
            @Override
            protected int sizeOf(String key, ImageResource image) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return (int) ((image.getFitWidth() * image.getFitHeight()) / 1024);
            }
        };

    }

    /**
     * Only a cache hit changes the view, copying the stored fit size along with the image; on a
     * miss, or when id is null, the view is untouched and the caller must load the image itself.
     */
    public boolean setContentImage(ImageView imageView, String id) {
        if (id != null && imageMessageContentCacheMap.containsKey(id)) {
            ImageResource imageResource = imageMessageContentCacheMap.get(id);
            imageView.setFitWidth(imageResource.getFitWidth());
            imageView.setFitHeight(imageResource.getFitHeight());
            imageView.setImage(imageResource.getImage());
            return true;
        }
        return false;
    }

    public void putWritableImage(String messageId, Image image) {
    }

    /**
     * A width of -1 means the cached fit size is used, and any other width applies the given width
     * and height. A null imageView still reports true, so the method also works as a pure "is this
     * avatar cached" check.
     */
    public boolean setAvatar(ImageView imageView, String id, int width, int height ) {
        if (id != null && imageAvatarCacheMap.containsKey(id)) {
            ImageResource imageResource = imageAvatarCacheMap.get(id);
            if (imageView != null) {
                if (width == -1) {
                    imageView.setFitWidth(imageResource.getFitWidth());
                    imageView.setFitHeight(imageResource.getFitHeight());
                } else {
                    imageView.setFitWidth(width);
                    imageView.setFitHeight(height);
                }
                imageView.setImage(imageResource.getImage());
            }
            return true;
        }
        return false;
    }

    private void putAvatar(String id, ImageResource image) {
        imageAvatarCacheMap.put(id, image);
    }

    public void removeAvatar(String id) {
        if (id != null) {
            imageAvatarCacheMap.remove(id);
        }
    }

    /**
     * Any objectInfo that is not a ContactInfo is cast to SessionInfo, so other types throw
     * ClassCastException. The width is used for both dimensions, which requests a square avatar.
     */
    public synchronized boolean setPreloadAvatar(ImageView imageView , Object objectInfo, int width, boolean withSave) {
        ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
        File file = null;
        String id;
        if (objectInfo instanceof ContactInfo) {
            ContactInfo contactInfo = (ContactInfo)objectInfo;
            file = clientConnector.getAvatar(contactInfo);
            id = ClientSingleton.getInstance().getUserID(contactInfo);
        } else {
            SessionInfo sessionInfo = (SessionInfo)objectInfo;
            file = clientConnector.getAvatar(sessionInfo);
            id = sessionInfo.getSessionId();
            if (file == null) {
                // No session avatar: fall back to the first party's avatar
                ContactInfo contactInfo = (ContactInfo)sessionInfo.getParties().get(0);
                file = clientConnector.getAvatar(contactInfo);
                id = ClientSingleton.getInstance().getUserID(contactInfo);
	        }
        }
        if ( file != null && file.exists()) {
        	return setAvatarImage(imageView, id, file, width, width, withSave);
        }
        return false;
    }

    /**
     * With withSave the cache is consulted first, and a hit skips disk I/O entirely. Without it,
     * the file is always decoded and nothing is written to the cache. The method returns true for
     * any non-null file, even when decoding failed.
     */
    public synchronized boolean setAvatarImage(ImageView imageView, String id, File file, int width, int height, boolean withSave) {
        if (file == null) {
            return false;
        }
        if ( withSave && setAvatar(imageView, id, width, height)) {
            return true;
        }
        Image image = null;
        try {
            // A missing file leaves image null. That null image is still shown, and with withSave
            // cached under id.
            try (FileInputStream in = new FileInputStream(file)) {
                // The image is decoded at the requested size, keeping the aspect ratio and using
                // smooth filtering, so a non-square picture fits inside width x height instead of
                // being stretched.
                image = new Image(in, width, height, true, true);
            }
        } catch (IOException ignored) {
        }
        if (imageView != null) {
            imageView.setImage(image);
            imageView.setFitWidth(width);
            imageView.setFitHeight(height);
        }
        if (withSave) {
            putAvatar(id, new ImageResource(image, width, height));
        }
        return true;
    }

    /**
     * Any IOException, including a missing file, yields Optional.empty(). On success the image is
     * decoded at the requested bounds with the aspect ratio kept.
     */
    public Optional<Image> getImageFromFile(File pictureImagePath, int width, int height) {
        Image img = null;
        try {
            try (FileInputStream in = new FileInputStream(pictureImagePath)) {
                img = new Image(in, width, height, true, true);
            }
        } catch (IOException e) {
            return Optional.empty();
        }
        return Optional.of(img);
    }

    public void setCachedImage(ImageButton imageButton, String path) {
        setCachedImage(imageButton.getImageViewButton(), path);
    }

    /**
     * Null or empty paths are ignored. On a miss, setPngImage fills the view and the returned
     * resource is cached under the unprefixed path, so later calls with the same name skip the
     * resource lookup.
     */
    public void setCachedImage(ImageView imageView, String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        if (imageCacheMap.containsKey(path)) {
            ImageResource image = imageCacheMap.get(path);
            // A hit applies the stored fit size as well as the image, matching what setPngImage
            // did on the first load.
            if (image != null) {
                imageView.setImage(image.getImage());
	            imageView.setFitWidth(image.getFitWidth());
	            imageView.setFitHeight(image.getFitHeight());
            }
        } else {
            ImageResource image = setPngImage(imageView, path);
            if (image != null) {
                imageCacheMap.put(path, image);
            }
        }
    }

    public ImageResource setPngImage(ImageView imageView, String imgName) {
        // Names containing "/emoji/" or "/ext/" are used as full paths, and all others get the
        // getPath() prefix, so "call.png" becomes "/png/call.png".
        String path = (imgName.contains("/emoji/") || imgName.contains("/ext/") ? "" : getPath()) + imgName;
        if ( imageView == null) {
        	// A throwaway view lets callers that only want the ImageResource pass null.
        	imageView = new ImageView();
        }
        if ( JarResources.getInstance().hasResourceInJAR(path)) {
            ImageResource imageResource = JarResources.getInstance().getResource(path);
            if (imageResource != null && imageResource.getImage() != null) {
	            imageView.setFitWidth(imageResource.getFitWidth());
	            imageView.setFitHeight(imageResource.getFitHeight());
	            imageView.setSmooth(true);
	            imageView.setPreserveRatio(true);
	            imageView.setImage(imageResource.getImage());
	            return imageResource;
            }
        }
        // The classpath fallback sets only the image, without the fit size, smoothing or ratio
        // settings that the JAR branch applies.
        Image image = getImageFromResources(path);
        imageView.setImage(image);
        return new ImageResource(image);
    }

    /**
     * Returns the JAR-registered image when one exists with a non-null image, and otherwise loads
     * it from the classpath. Returns null when neither source yields an image.
     */
    public Image getImageFromResourcesFile(String imgName) {
        String path = getPath() + imgName;
        Image image = null;
        if ( JarResources.getInstance().hasResourceInJAR(path)) {
            ImageResource imageResource = JarResources.getInstance().getResource(path);
            if (imageResource != null && imageResource.getImage() != null) {
                image = imageResource.getImage();
            }
        }
        if ( image != null ) {
            return image;
        }
        image = getImageFromResources(path);
        return image;
    }

    /**
     * Fallback resources carry the image's natural size, for example 640 x 480. When nothing is
     * found, the image is null and both sizes are -1, which equals BackgroundSize.AUTO when used
     * by setBackgroundInCenter.
     */
    public ImageResource getImageResourceFromResourcesFile(String imgName) {
        String path = getPath() + imgName;
        ImageResource imageResource = null;
        if ( JarResources.getInstance().hasResourceInJAR(path)) {
            imageResource = JarResources.getInstance().getResource(path);
        }
        if ( imageResource != null ) {
            return imageResource;
        }
        Image image = getImageFromResources(path);
        if ( image != null ) {
            imageResource = new ImageResource(image, image.getWidth(), image.getHeight());
        } else {
            imageResource = new ImageResource(image, (double)-1, (double)-1);
        }
        return imageResource;
    }

    /**
     * Tries "/dark" + path first, then path itself. If the chosen resource is missing, getResource
     * returns null and toExternalForm throws, so the catch repeats the same dark-then-plain order
     * through input streams.
     */
    private Image getImageFromResources(String path) {
        try {
            Image image;
        	if ( ClientSingleton.class.getResource("/dark" + path) != null) {
        		image = new Image( ClientSingleton.class.getResource("/dark" + path).toExternalForm());
        	} else {
        		image = new Image( ClientSingleton.class.getResource(path).toExternalForm());
        	}
        	return image;
        } catch ( Exception ex) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Exception with path=" + path + " " + ex.getMessage());
            Image image = getImageFromResource("/dark" + path);
            if ( image == null) {
                image = getImageFromResource(path);
            }
            return image;
        }
    }

    /**
     * Any failure, such as a missing resource, is logged and turned into null, which the caller
     * uses to move on to its next candidate path.
     */
    private Image getImageFromResource(String path) {
        try (InputStream file = ClientSingleton.class.getResourceAsStream(path);) {
            Image image = new Image(file);
            return image;
        } catch (Exception io) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Exception with path=" + io.getMessage());
            return null;
        }
    }

    /**
     * The image is scaled to fit a size x size box with its ratio kept. isEmoji skips the prefix,
     * and unlike getImageFromResources no "/dark" variant is tried. Returns null on any failure.
     */
    public Image getPngScaledImage(String imgName, int size, boolean isEmoji) {
        String path =  (isEmoji ? "" : getPath()) + imgName;
        try (InputStream file = ClientSingleton.class.getResourceAsStream(path);) {
            Image image = new Image(file, size, size, true, true);
            return image;
        } catch (Exception io) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error getPngScaledImage path :" + path + " " + io.getMessage());
        }
        return null;
    }

    /**
     * imgName must be a full classpath path because no prefix is added. A missing resource makes
     * getResource return null, which ends in the catch, and the method returns null.
     */
    public Image getEmojiImage(String imgName) {
        try {
            Image image = new Image(ClientSingleton.class.getResource(imgName).toExternalForm());
            return image;
        } catch ( Exception ex) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Exception with path=" + imgName + " " + ex.getMessage());
        }
		return null;
	}

    /**
     * Lazily set once and then returned unchanged. It is synchronized so concurrent first calls
     * see the same value.
     */
    public synchronized String getPath() {
        if ( IMAGES_PATH == null) {
            try {
                IMAGES_PATH = "/png/";
                ClientSingleton.toLog(getClass().getSimpleName(), "IMAGES_PATH :" + IMAGES_PATH);
            } catch ( Exception e) {
                e.printStackTrace();
	            IMAGES_PATH = "/png/";
            }
        }

        return IMAGES_PATH;
    }

    /**
     * The desktop property holds a Float scale. intValue truncates it, so 2.0 and 2.5 both count
     * as 2 and return true, while 1.5 returns false. A missing or non-Float property gives false.
     */
    public static boolean hasRetinaDisplay() {
        Object obj = Toolkit.getDefaultToolkit().getDesktopProperty("apple.awt.contentScaleFactor");
        if (obj instanceof Float) {
            Float f = (Float) obj;
            int scale = f.intValue();
            return (scale == 2); // 1 or 2
        }
        return false;
    }

    /**
     * A default transform that is not the identity means the default screen scales its output, as
     * a high-density display does.
     */
    private boolean isMacRetinaDisplay() {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsConfiguration gfxConfig = env.getDefaultScreenDevice().getDefaultConfiguration();
        AffineTransform transform = gfxConfig.getDefaultTransform();
        return !transform.isIdentity();
    }

    public void setBackgroundInCenter(Pane pane, String backgroundPath) {
        String color = ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR);
        // The base colour comes from the active style value and is parsed with Color.web, so it
        // must be a CSS-style colour string.
        setBackgroundInCenter(pane, backgroundPath, Color.web(color));
    }

    /**
     * Paints a plain colour fill with the image centred once on top. The four false flags make the
     * fit width and height absolute sizes, with no percentage, contain or cover scaling.
     */
    public void setBackgroundInCenter(Pane pane, String backgroundPath, Color color) {
        ImageResource imageResource = getImageResourceFromResourcesFile(backgroundPath);
        if ( imageResource != null) {
            Background background = new Background(Collections.singletonList(new BackgroundFill(color,
                    CornerRadii.EMPTY, Insets.EMPTY)),
                    Collections.singletonList(
                            new BackgroundImage(imageResource.getImage(), BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT, BackgroundPosition.CENTER,
                                    new BackgroundSize(imageResource.getFitWidth(), imageResource.getFitHeight(), false, false, false, false)
                            )
                    )
            );
            pane.setBackground(background);
        }
    }

    /**
     * Unlike setBackgroundInCenter, this asks ClientSingleton for the image and tiles it in both
     * directions at its natural size over the base-colour fill. The pane keeps its old background
     * when no image is found.
     */
    public void setBackground(Pane pane, String backgroundPath) {
        Optional<Image> optionalImage = ClientSingleton.getInstance().getImageFromResources(backgroundPath);
        if ( optionalImage.isPresent()) {
            Background background = new Background(Collections.singletonList(new BackgroundFill(Color.web(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR)),
                            CornerRadii.EMPTY, Insets.EMPTY)),
                            Collections.singletonList(
                            new BackgroundImage(optionalImage.get(), BackgroundRepeat.REPEAT, BackgroundRepeat.REPEAT, BackgroundPosition.CENTER,
                                    BackgroundSize.DEFAULT)
                    )
            );
            pane.setBackground(background);
        }
    }

	/**
	 * The clip rectangle is sized from the view's fit size rather than from the image, so the
	 * rounded corners follow whatever dimensions the view was built with.
	 */
	public MyImageView getRoundedImage(Image writableImage) {
		MyImageView myImageView = new MyImageView((int) writableImage.getWidth(), (int) writableImage.getHeight());
		myImageView.setImage(writableImage);
		Rectangle clip = new Rectangle(
				myImageView.getFitWidth(), myImageView.getFitHeight()
		);
		final int ARC_WIDTH = 20;
		clip.setArcWidth(ARC_WIDTH);
		final int ARC_HEIGHT = 20;
		clip.setArcHeight(ARC_HEIGHT);
		myImageView.setClip(clip);
		return myImageView;
	}

    public static BufferedImage getPngBufferedImage(String imgName) {
    	BufferedImage img = null;
    	// Uses the static theme flag and the ClientSingleton path rather than this instance's
    	// getPath(), so it works without an ImageUtil.
    	String path =(Theme.getInstance().isDarkTheme() ? "/dark" : "") + ClientSingleton.getInstance().getPath() + imgName;
    	try (InputStream file = ImageUtil.class.getResourceAsStream(path);) {
    		// A missing resource makes the stream null, which makes ImageIO.read throw
    		// IllegalArgumentException. That exception is caught and logged, and the method
    		// returns null. ImageIO.read also returns null when no reader can decode the data.
    		img = ImageIO.read(file);
    	} catch (IOException | IllegalArgumentException io) {
	        ClientSingleton.toLog(ImageUtil.class.getName(), io.getMessage());
    	}
		return img;
    }
    
    public void removeImage(String messageId) {
        // Drops the message-content entry, so the next setContentImage for this id reports false.
        imageMessageContentCacheMap.remove(messageId);
    }
}
