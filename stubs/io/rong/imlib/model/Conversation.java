// Part of the in-process replacement of the RongCloud IM client (io.rong.*): a conversation as
// listed, summed up from its newest message.
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        PRIVATE(1), SYSTEM(6);

        private final int value;

        ConversationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final ConversationType conversationType;
    private final String targetId;
    private final boolean top;
    private final String draft;
    private final int unreadMessageCount;
    private final Message latest;

    public Conversation(ConversationType conversationType, String targetId, boolean top, String draft, int unreadMessageCount, Message latest) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.top = top;
        this.draft = draft;
        this.unreadMessageCount = unreadMessageCount;
        this.latest = latest;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    /**
     * The title is always the target id in this stub, whereas the RongCloud class keeps a title of
     * its own that can be set apart from the target id.
     */
    public String getConversationTitle() {
        return targetId;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public boolean isTop() {
        return top;
    }

    public String getDraft() {
        return draft;
    }

    public Message.SentStatus getSentStatus() {
        // With no latest message, the status, time, object name, sender and content getters give
        // fixed defaults, since this stub stores none of them itself.
        return latest == null ? Message.SentStatus.SENT : latest.getSentStatus();
    }

    public Message.ReceivedStatus getReceivedStatus() {
        return latest == null ? new Message.ReceivedStatus(0) : latest.getReceivedStatus();
    }

    public long getSentTime() {
        return latest == null ? 0 : latest.getSentTime();
    }

    public String getObjectName() {
        return latest == null ? null : latest.getObjectName();
    }

    public String getSenderUserId() {
        return latest == null ? null : latest.getSenderUserId();
    }

    public MessageContent getLatestMessage() {
        return latest == null ? null : latest.getContent();
    }
}
