// Part of the in-process replacement of the RongCloud IM client (io.rong.*): an image message,
// with the local file it was sent from and the uri where the server keeps it.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

public class ImageMessage extends MessageContent {
    private final Uri localUri;
    private Uri remoteUri;

    private ImageMessage(Uri localUri) {
        super("RC:ImgMsg");
        this.localUri = localUri;
    }

    /** The replacement makes no thumbnails and always keeps the whole image. */
    public static ImageMessage obtain(Uri thumbUri, Uri localUri, boolean full) {
        return new ImageMessage(localUri);
    }

    public Uri getLocalUri() {
        return localUri;
    }

    public Uri getRemoteUri() {
        return remoteUri;
    }

    public void setRemoteUri(Uri remoteUri) {
        this.remoteUri = remoteUri;
    }
}
