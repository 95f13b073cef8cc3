// Part of the in-process replacement of the RongCloud IM client (io.rong.*): one copy of a
// message, as the sender or the receiver keeps it.
package io.rong.imlib.model;

import java.util.HashMap;
import java.util.Map;

public class Message {

    public enum MessageDirection {
        SEND(1), RECEIVE(2);

        private final int value;

        MessageDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SentStatus {
        SENT(30), RECEIVED(40);

        private final int value;

        SentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Flags of a received message; bit 1 marks it read. */
    public static class ReceivedStatus {
        private static final int READ = 1;
        /**
         * Only the read bit is kept here; the RongCloud class also tracks other received flags,
         * such as listened and downloaded.
         */
        private int flag;

        public ReceivedStatus(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }

        public boolean isRead() {
            return (flag & READ) != 0;
        }

        public void setRead() {
            flag |= READ;
        }
    }

    private int messageId;
    private String uId;
    private Conversation.ConversationType conversationType;
    private String targetId;
    private String senderUserId;
    private MessageDirection messageDirection;
    private SentStatus sentStatus;
    private ReceivedStatus receivedStatus = new ReceivedStatus(0);
    private long sentTime;
    private MessageContent content;
    private boolean canIncludeExpansion;
    private Map<String, String> expansion = new HashMap<>();
    private ReadReceiptInfo readReceiptInfo;

    public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
        Message message = new Message();
        message.targetId = targetId;
        message.conversationType = type;
        message.content = content;
        return message;
    }

    /** The same content and expansion, in the conversation with targetId. */
    public Message copyFor(String targetId) {
        Message copy = obtain(targetId, conversationType, content);
        copy.canIncludeExpansion = canIncludeExpansion;
        copy.expansion = new HashMap<>(expansion);
        return copy;
    }

    /**
     * Sets in one call what the RongCloud class sets through separate setters for the id, uid,
     * sender, direction, sent status and time.
     */
    public void stamp(int messageId, String uId, String senderUserId, MessageDirection direction, SentStatus sentStatus, long sentTime) {
        this.messageId = messageId;
        this.uId = uId;
        this.senderUserId = senderUserId;
        this.messageDirection = direction;
        this.sentStatus = sentStatus;
        this.sentTime = sentTime;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getUId() {
        return uId;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public MessageDirection getMessageDirection() {
        return messageDirection;
    }

    public SentStatus getSentStatus() {
        return sentStatus;
    }

    public ReceivedStatus getReceivedStatus() {
        return receivedStatus;
    }

    public void setReceivedStatus(ReceivedStatus receivedStatus) {
        this.receivedStatus = receivedStatus;
    }

    public long getSentTime() {
        return sentTime;
    }

    /**
     * Read from the content, so a null content throws here, whereas the RongCloud class keeps the
     * object name in a field of its own.
     */
    public String getObjectName() {
        return content.getObjectName();
    }

    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public boolean isCanIncludeExpansion() {
        return canIncludeExpansion;
    }

    public void setCanIncludeExpansion(boolean canIncludeExpansion) {
        this.canIncludeExpansion = canIncludeExpansion;
    }

    public Map<String, String> getExpansion() {
        return expansion;
    }

    public void setExpansion(Map<String, String> expansion) {
        this.expansion = new HashMap<>(expansion);
    }

    /**
     * Always null in this stub, as nothing here sets it.
     */
    public ReadReceiptInfo getReadReceiptInfo() {
        return readReceiptInfo;
    }
}
