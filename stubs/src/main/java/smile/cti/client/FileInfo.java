// Replacement of the SDK file message data type.
package smile.cti.client;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * A message that carries a file. The file is downloaded on demand (ClientConnector.loadFile);
 * transfer listeners hear start, progress (getLoadingPercent in [0,1]) and end.
 */
public class FileInfo extends MessageInfo {

    /** Image file suffixes, without the dot. */
    public static final String[] IMAGE = {"jpg", "jpeg", "png", "gif", "bmp"};
    private static final String[] VIDEO = {"mp4", "m4v", "mov", "avi", "mkv", "webm", "3gp"};
    private static final String[] SOUND = {"wav", "mp3", "ogg", "m4a", "aac", "amr", "opus"};
    private static final String[] EXECUTABLE = {"exe", "bat", "cmd", "com", "msi", "scr", "vbs", "js", "jar", "sh", "app", "dmg", "ps1"};

    private String fileName;
    private String filePath;
    private float loadingPercent;
    private boolean loading;
    private boolean loaded;
    private final List<FileTransferListener> listeners = new CopyOnWriteArrayList<>();

    public FileInfo() {
    }

    public static boolean isExecutable(String name) {
        return hasSuffix(name, EXECUTABLE);
    }

    private static boolean hasSuffix(String name, String[] suffixes) {
        if (name == null)
            return false;
        String n = name.toLowerCase(Locale.ROOT);
        for (String s : suffixes)
            if (n.endsWith("." + s))
                return true;
        return false;
    }

    /** The original file name (falls back to the content, which holds the name for file messages). */
    public String getFileName() {
        return fileName != null ? fileName : getContent();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The local path once loaded, else null. */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean hasFile() {
        return filePath != null;
    }

    public boolean exists() {
        return filePath != null && new File(filePath).exists();
    }

    public boolean isImage() {
        return hasSuffix(getFileName(), IMAGE);
    }

    public boolean isVideo() {
        return hasSuffix(getFileName(), VIDEO);
    }

    public boolean isSound() {
        return hasSuffix(getFileName(), SOUND);
    }

    public float getLoadingPercent() {
        return loadingPercent;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void addTransfrerListener(FileTransferListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeTransfrerListener(FileTransferListener listener) {
        listeners.remove(listener);
    }

    /** Connector hook: download started (sets loading, percent 0). */
    public void fireTransferStarted() {
        loading = true;
        loaded = false;
        loadingPercent = 0;
        for (FileTransferListener l : listeners)
            l.transferStarted(this);
    }

    /** Connector hook: progress in [0,1]. */
    public void fireTransferProgress(float percent) {
        loadingPercent = percent;
        for (FileTransferListener l : listeners)
            l.transferProgress(this);
    }

    /** Connector hook: download ended; path is the local file, or null when it failed. */
    public void fireTransferEnded(String path) {
        loading = false;
        if (path != null) {
            filePath = path;
            loaded = true;
            loadingPercent = 1;
        }
        for (FileTransferListener l : listeners)
            l.transferEnded(this);
    }

    @Override
    public void fromJson(JSONObject o) {
        super.fromJson(o);
        fileName = o.optString("fileName", fileName);
    }
}
