/*
 * Holds a download's source uri, the file LoadQueue writes it to, and a media id; subclasses
 * supply onCompleted, which receives the result.
 */
package me.melrero.sdk.util;

import com.koushikdutta.async.future.FutureCallback;

import java.io.File;

public abstract class LoadQueueItem implements FutureCallback<File> {

    public String uri;
    public File file;
    public String mediaId;

    public LoadQueueItem(String uri, File file, String mediaId) {
        this.uri = uri;
        this.file = file;
        this.mediaId = mediaId;
    }
}
