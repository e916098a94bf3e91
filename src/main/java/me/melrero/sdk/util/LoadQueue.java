/*
 * Downloads queued items one at a time, in the order they were added, with Ion writing each item's
 * uri into its file. add only starts work when the queue is idle. Each completion hands the result
 * to the item and then pulls the next one. loading turns false once the queue runs dry, so the
 * next add starts it again.
 */
package me.melrero.sdk.util;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.LinkedList;

import me.melrero.sdk.FAANCore;

public class LoadQueue {

    LinkedList<LoadQueueItem> items = new LinkedList<>();
    boolean loading = false;

    public synchronized void add(LoadQueueItem item) {
        items.add(item);
        if (!loading) next();
    }

    synchronized void next() {
        final LoadQueueItem item = items.poll();
        loading = item != null;
        if (item == null) return;
        try {
            Ion.with(FAANCore.root, item.uri)
                    .write(item.file)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            try { item.onCompleted(e, result); }
                            catch (Exception ex) { RemoteLog.Exception(ex); }
                            // The queue advances even when the item's callback throws, or when the
                            // request cannot start, so one failure does not halt every later
                            // download.
                            next();
                        }
                    });
        } catch (Exception e) {
            RemoteLog.Exception(e);
            next();
        }
    }
}
