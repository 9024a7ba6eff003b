/*
 * A background JavaFX task that produces the thumbnail for a quoted image or video file, or null
 * when none is available. For a video it reads a cached PNG named after the message id from the
 * connector's files directory. For an image it decodes the local file through `ImageViewerUtil`,
 * or starts a download and blocks the worker thread until the transfer-ended callback has stored a
 * result. The message must be a `FileInfo`, which `ChatCellPane` checks before creating the task.
 */
package net.calrora.client.views.chat.cell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Task;
import javafx.scene.image.Image;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.chat.holders.viewerholders.imageviewers.ImageViewerUtil;

import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;

public class ReplyImageTask extends Task<Image> {
    private final MessageInfo messageInfo;

    public ReplyImageTask(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }


    @Override
    protected Image call() throws Exception {
        FileInfo fileInfo = (FileInfo) messageInfo;

        ImageViewerUtil imageView = new ImageViewerUtil();
        AtomicReference<Image> atomicReference = new AtomicReference<>(null);
        // Set when a download has started; the task waits on it before returning.
        AtomicReference<CountDownLatch> pendingTransfer = new AtomicReference<>(null);
        // With no client connector, nothing runs and the task returns null.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            try {
               if(fileInfo.isVideo()) {
                   File file = new File(clientConnector.getFilesDir() + File.separator + messageInfo.getId() + ".png");
                   Image image = null;
                   if(file.exists()) {
                       try {
                           // The image is scaled to fit 277 x 277 with its aspect ratio kept and
                           // smoothing on.
                           image = new Image(new FileInputStream(file), 277, 277, true, true);
                       } catch (FileNotFoundException e) {
                           e.printStackTrace();
                       }
                   }

                   // Stores null when no cached frame exists, so the caller falls back to text.
                   atomicReference.set(image);

               } else {
                   File file = clientConnector.getFile(fileInfo);
                   if(file != null && file.exists()) {
                       Optional<Image> optionalImage = imageView.getImage(messageInfo.getId(), true, file);
                       optionalImage.ifPresent(atomicReference::set);

                   } else {
                       // The file is not local, so a download starts, and the listener stores the
                       // image when the transfer ends. The task waits for that before returning.
                       CountDownLatch latch = new CountDownLatch(1);
                       clientConnector.loadFile(file, new FileTransferListener() {
                           @Override
                           public void transferStarted(FileInfo fileInfo) {
                           }

                           @Override
                           public void transferProgress(FileInfo fileInfo) {
                           }

                           @Override
                           public void transferEnded(FileInfo fileInfo) {
                               try {
                                   File file = clientConnector.getFile(fileInfo);
                                   Optional<Image> optionalImage = imageView.getImage(messageInfo.getId(), true, file);
                                   optionalImage.ifPresent(atomicReference::set);

                               }
                               catch (Exception exception) {
                                      exception.printStackTrace();
                               }
                               finally {
                                      // Counting down in `finally` releases the waiting task even
                                      // when loading the downloaded file throws.
                                      latch.countDown();
                               }
                           }
                       });
                       // The latch is published only after `loadFile` returns; if the transfer
                       // ended during that call, the latch is already at zero and the wait below
                       // returns at once.
                       pendingTransfer.set(latch);
                   }
               }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });

        CountDownLatch pending = pendingTransfer.get();
        if (pending != null) {
            // Blocks only this worker thread, not the FX thread, until the transfer-ended callback
            // runs.
            pending.await();
        }
        return atomicReference.get();
    }
}
