// Part of the in-process replacement of the RongCloud IM client (io.rong.*): a message's read
// receipt state. The replacement sends no read receipts, so its messages carry none.
package io.rong.imlib.model;

public class ReadReceiptInfo {
    private boolean readReceiptMessage;
    private boolean respond;

    public boolean isReadReceiptMessage() {
        return readReceiptMessage;
    }

    public boolean hasRespond() {
        return respond;
    }
}
