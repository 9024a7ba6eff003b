/*
 * Resolves per-user storage folders under the user's home directory, named after the package name
 * that ClientSingleton reports, and creates the media subfolders on demand. Each getter builds its
 * subfolder on top of getStorageDirectory and calls mkdir only when it is absent.
 */
package net.calrora.client.utils;

import java.io.File;

import net.calrora.client.connector.ClientSingleton;

public class FileLocation {

	/**
	 * The leading "/" does not make the child absolute, because File(parent, child) resolves it
	 * under the parent. With home /home/u and package "pkg", the video folder becomes
	 * /home/u/pkg/pkg Video.
	 */
	final public String GALLERY_PATH = "/" + ClientSingleton.getInstance().getPackageName();

	public File getProfileImagesStoreDirectory() {
		File dir = new File(getStorageDirectory(), "Profile Images");
		if (dir == null || !dir.exists()) {
			// mkdir creates only the last path segment and its result is ignored, so the subfolder
			// appears only if the base folder already exists.
			dir.mkdir();
		}
		return dir;
	}

	public File getVideoStoreDirectory() {
		File dir = new File(getStorageDirectory(), GALLERY_PATH + " Video");
		if (dir == null || !dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

	public File getAudioStoreDirectory() {
		File dir = new File(getStorageDirectory(), GALLERY_PATH + " Audio");
		if (dir == null || !dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

	public File getImagesStoreDirectory() {
		File dir = new File(getStorageDirectory(), GALLERY_PATH + " Images");
		if (dir == null || !dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

	public File getDocumentsStoreDirectory() {
		File dir = new File(getStorageDirectory(), GALLERY_PATH + " Documents");
		if (dir == null || !dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

	/**
	 * Only builds the path; nothing here creates the base folder.
	 */
	public File getStorageDirectory() {
		return new File(System.getProperty("user.home") + "/" + ClientSingleton.getInstance().getPackageName());
	}
}
