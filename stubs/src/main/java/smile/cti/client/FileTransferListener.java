// Replacement of the SDK file transfer callback interface.
package smile.cti.client;

public interface FileTransferListener {

    void transferStarted(FileInfo fileInfo);

    /** fileInfo.getLoadingPercent() holds the progress in [0,1]. */
    void transferProgress(FileInfo fileInfo);

    /** fileInfo.isLoaded() tells whether it succeeded. */
    void transferEnded(FileInfo fileInfo);
}
