/*
 * Displays an image attachment by extending ImageViewer. The parent delivers the downloaded File
 * to setImage through the consumer registered in the constructor. setImage decodes the image on
 * UpdateLists.scheduler and shows it on the FX thread. isSmall is read at decode time, so it must
 * be set before the file arrives. dispose cancels a pending decode.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;

import java.io.File;
import java.util.Optional;

import javafx.scene.image.Image;

import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.views.chat.cell.IInvalidateListener;
import net.calrora.client.views.chat.holders.viewerholders.imageviewers.ImageViewer;
import net.calrora.client.views.tabs.UpdateLists;

import smile.cti.client.MessageInfo;

public class ImageHBoxViewerHolder extends ImageViewer implements IActionOnRelease {
    private boolean isSmall;
    private Disposable disposable;

    public ImageHBoxViewerHolder(IInvalidateListener iInvalidateListener, MessageInfo messageInfo) {
        super(iInvalidateListener, messageInfo);
        // Routes each file the parent delivers into setImage.
        super.setFileInfoConsumer(this::setImage);
    }

    public void setSmall(boolean isSmall){
        this.isSmall = isSmall;
    }

    private void setImage(File file){
        // Each call overwrites disposable, so dispose cancels only the most recent decode.
        disposable = Observable.just(file)
                .observeOn(UpdateLists.scheduler)
                .flatMap(loadedFile -> {
                    Optional<Image> optionalImage=getImage(getFileInfo().getId(), isSmall, loadedFile);
                    // When no image is produced, the stream completes empty and nothing is shown.
                    if(optionalImage.isPresent()){
                        return Observable.just(optionalImage.get());
                    } else {
                        return Observable.empty();
                    }
                }).observeOn(JavaFxScheduler.platform())
                .subscribe(image->{
                    showImage(image);
                });
    }
    @Override
    public void onRelease() {
        super.onRelease();
    }

    public void dispose() {
        // Does nothing when setImage has never run.
        if(disposable!=null){
            disposable.dispose();
        }
    }

}
