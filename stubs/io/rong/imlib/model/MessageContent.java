// Part of the in-process replacement of the RongCloud IM client (io.rong.*): a message's content,
// with the object name that tells its kind and an extra string.
package io.rong.imlib.model;

public abstract class MessageContent {
    private final String objectName;
    private String extra;

    protected MessageContent(String objectName) {
        this.objectName = objectName;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
