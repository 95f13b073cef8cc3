// In-process replacement of the RongCloud IM client and its server (io.rong.*), which can't be had
// here. Client and server live in memory in this process: each user has a store of conversations
// and messages kept across disconnects, and the server hands a message to its target at once when
// that user is the connected one, else holds it until the target connects. With no server to issue
// tokens, a token is the id of the user it stands for. Every call answers at once on the caller's
// thread.
package io.rong.imlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.typingmessage.TypingStatus;
import io.rong.message.ImageMessage;
import io.rong.message.RecallNotificationMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;

public class RongIMClient {

    public enum ErrorCode {
        NOT_CONNECTED(30001), MESSAGE_NOT_FOUND(30002), OPERATION_NOT_ALLOWED(30003), FILE_NOT_FOUND(30004);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ConnectionErrorCode {
        NOT_INITIALIZED, TOKEN_INCORRECT, NETWORK_UNAVAILABLE
    }

    public enum DatabaseOpenStatus {
        DATABASE_OPEN_SUCCESS(0);

        private final int value;

        DatabaseOpenStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ConnectionErrorCode errorCode);

        public abstract void onDatabaseOpened(DatabaseOpenStatus code);
    }

    public abstract static class SendImageMessageCallback implements IRongCallback.ISendMediaMessageCallback {
        @Override
        public void onCanceled(Message message) {
        }
    }

    public interface OnReceiveMessageListener {
        /** left: how many held messages are still to come after this one. */
        boolean onReceived(Message message, int left);
    }

    public interface TypingStatusListener {
        void onTypingStatusChanged(Conversation.ConversationType type, String targetId, Collection<TypingStatus> typingStatusSet);
    }

    public interface OnRecallMessageListener {
        boolean onMessageRecalled(Message message, RecallNotificationMessage recallNotificationMessage);
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            CONNECTED, UNCONNECTED, TIMEOUT, NETWORK_UNAVAILABLE
        }

        void onChanged(ConnectionStatus status);
    }

    /** A failure inside a call, answered through the callback's onError. */
    private static class Failure extends RuntimeException {
        final ErrorCode code;

        Failure(ErrorCode code) {
            this.code = code;
        }
    }

    /** A delivery the server holds for a user: a received message, or the recall of one. */
    private static class Held {
        final Message message;
        final RecallNotificationMessage recall;

        Held(Message message, RecallNotificationMessage recall) {
            this.message = message;
            this.recall = recall;
        }
    }

    private static class Conv {
        final Conversation.ConversationType type;
        final String targetId;
        boolean top;
        String draft = "";

        Conv(Conversation.ConversationType type, String targetId) {
            this.type = type;
            this.targetId = targetId;
        }
    }

    /** One user's messages, listed conversations and held deliveries. */
    private static class Store {
        final List<Message> messages = new ArrayList<>();
        final Map<String, Conv> conversations = new LinkedHashMap<>();
        final List<Held> held = new ArrayList<>();

        static String key(Conversation.ConversationType type, String targetId) {
            return type + ":" + targetId;
        }

        Conv conv(Conversation.ConversationType type, String targetId) {
            return conversations.computeIfAbsent(key(type, targetId), key -> new Conv(type, targetId));
        }

        Message add(Message message) {
            messages.add(message);
            conv(message.getConversationType(), message.getTargetId());
            return message;
        }

        Message find(Predicate<Message> which) {
            return messages.stream().filter(which).findFirst().orElse(null);
        }

        List<Message> of(Conversation.ConversationType type, String targetId) {
            List<Message> list = new ArrayList<>();
            for (Message m : messages) {
                if (m.getConversationType() == type && m.getTargetId().equals(targetId)) {
                    list.add(m);
                }
            }
            return list;
        }

        static boolean unread(Message m) {
            return m.getMessageDirection() == Message.MessageDirection.RECEIVE && !m.getReceivedStatus().isRead();
        }
    }

    private static final RongIMClient INSTANCE = new RongIMClient();
    private static final Map<String, Store> stores = new HashMap<>();
    /** The server's copies of sent images, by the key in their remote uri. */
    private static final Map<String, byte[]> media = new HashMap<>();
    private static final String MEDIA_URI = "memory://media/";
    private static int lastMessageId;

    private static Context context;
    private static String appKey;
    private static String user;
    private static ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    private static OnReceiveMessageListener receiveListener;
    private static TypingStatusListener typingListener;
    private static OnRecallMessageListener recallListener;
    private static ConnectionStatusListener connectionListener;

    public static void init(Context context, String appKey) {
        RongIMClient.context = context.getApplicationContext();
        RongIMClient.appKey = appKey;
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    public static void setTypingStatusListener(TypingStatusListener listener) {
        typingListener = listener;
    }

    public void setOnRecallMessageListener(OnRecallMessageListener listener) {
        recallListener = listener;
    }

    public void setConnectionStatusListener(ConnectionStatusListener listener) {
        connectionListener = listener;
    }

    public static void connect(String token, ConnectCallback callback) {
        if (appKey == null || token == null || token.isEmpty()) {
            callback.onError(appKey == null ? ConnectionErrorCode.NOT_INITIALIZED : ConnectionErrorCode.TOKEN_INCORRECT);
            return;
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            setStatus(ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
            callback.onError(ConnectionErrorCode.NETWORK_UNAVAILABLE);
            return;
        }
        user = token;
        callback.onDatabaseOpened(DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
        setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        callback.onSuccess(user);
        deliver(store(user));
    }

    public void disconnect() {
        user = null;
        setStatus(ConnectionStatusListener.ConnectionStatus.UNCONNECTED);
    }

    /**
     * Here logging out only disconnects, whereas RongCloud's logout also stops push notifications,
     * which its disconnect keeps.
     */
    public void logout() {
        disconnect();
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content, String pushContent, String pushData,
                            IRongCallback.ISendMediaMessageCallback callback) {
        sendMessage(Message.obtain(targetId, type, content), pushContent, pushData, callback);
    }

    /**
     * This stub never calls onAttached or onProgress, only onSuccess or onError, unlike
     * RongCloud's client, which calls onAttached once the message is stored locally, before the
     * server answers.
     */
    public void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMediaMessageCallback callback) {
        if (user == null) {
            callback.onError(message, ErrorCode.NOT_CONNECTED);
            return;
        }
        String uId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        message.stamp(++lastMessageId, uId, user, Message.MessageDirection.SEND, Message.SentStatus.SENT, now);
        store(user).add(message);
        Message copy = message.copyFor(user);
        copy.stamp(++lastMessageId, uId, user, Message.MessageDirection.RECEIVE, Message.SentStatus.RECEIVED, now);
        store(message.getTargetId()).add(copy);
        callback.onSuccess(message);
        hand(message.getTargetId(), new Held(copy, null));
    }

    /** The image's local file must be readable: the server keeps its bytes under the remote uri. */
    public void sendImageMessage(Conversation.ConversationType type, String targetId, MessageContent content, String pushContent, String pushData,
                                 SendImageMessageCallback callback) {
        // Nothing is uploaded and no progress is reported, unlike RongCloud's client, which
        // reports the image upload through onProgress before onSuccess.
        Message message = Message.obtain(targetId, type, content);
        if (user != null) {
            ImageMessage image = (ImageMessage) content;
            String key = UUID.randomUUID().toString();
            try {
                media.put(key, Files.readAllBytes(Paths.get(image.getLocalUri().getPath())));
            } catch (IOException | RuntimeException e) {
                callback.onError(message, ErrorCode.FILE_NOT_FOUND);
                return;
            }
            image.setRemoteUri(Uri.parse(MEDIA_URI + key));
        }
        sendMessage(message, pushContent, pushData, callback);
    }

    /** Reaches the typing listener only when the target is the connected user; nothing is held. */
    public void sendTypingStatus(Conversation.ConversationType type, String targetId, String typingContentType) {
        if (user != null && user.equals(targetId) && typingListener != null) {
            typingListener.onTypingStatusChanged(type, user, Collections.singletonList(new TypingStatus(user, typingContentType)));
        }
    }

    public void getMessage(int messageId, ResultCallback<Message> callback) {
        answer(callback, s -> found(s.find(m -> m.getMessageId() == messageId)));
    }

    /** Only the sender's own sent message; both copies become the recall notification. */
    public void recallMessage(Message message, String pushContent, ResultCallback<RecallNotificationMessage> callback) {
        answer(callback, s -> {
            Message own = s.find(m -> m.getMessageId() == message.getMessageId());
            if (own == null || own.getMessageDirection() != Message.MessageDirection.SEND || !user.equals(own.getSenderUserId())) {
                throw new Failure(ErrorCode.OPERATION_NOT_ALLOWED);
            }
            RecallNotificationMessage notice = new RecallNotificationMessage(user, System.currentTimeMillis(), own.getObjectName());
            own.setContent(notice);
            Message theirs = store(own.getTargetId()).find(m -> own.getUId() != null && own.getUId().equals(m.getUId())
                    && m.getMessageDirection() == Message.MessageDirection.RECEIVE);
            if (theirs != null) {
                theirs.setContent(notice);
                hand(own.getTargetId(), new Held(theirs, notice));
            }
            return notice;
        });
    }

    /** The message with that UId must allow an expansion; its keys change on both copies. */
    public void updateMessageExpansion(Map<String, String> expansion, String messageUId, OperationCallback callback) {
        if (user == null) {
            callback.onError(ErrorCode.NOT_CONNECTED);
            return;
        }
        Message own = store(user).find(m -> messageUId.equals(m.getUId()));
        if (own == null || !own.isCanIncludeExpansion()) {
            callback.onError(own == null ? ErrorCode.MESSAGE_NOT_FOUND : ErrorCode.OPERATION_NOT_ALLOWED);
            return;
        }
        for (String userId : new String[]{user, own.getTargetId()}) {
            for (Message m : store(userId).messages) {
                if (messageUId.equals(m.getUId())) {
                    m.getExpansion().putAll(expansion);
                }
            }
        }
        callback.onSuccess();
    }

    /** The messages older than oldestMessageId (-1: from the newest), newest first, at most count. */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId, int count, ResultCallback<List<Message>> callback) {
        answer(callback, s -> {
            List<Message> list = s.of(type, targetId);
            Collections.reverse(list);
            list.removeIf(m -> oldestMessageId >= 0 && m.getMessageId() >= oldestMessageId);
            return new ArrayList<>(list.subList(0, Math.min(count, list.size())));
        });
    }

    public void deleteMessages(int[] messageIds, ResultCallback<Boolean> callback) {
        answer(callback, s -> s.messages.removeIf(m -> IntStream.of(messageIds).anyMatch(id -> id == m.getMessageId())));
    }

    public void deleteMessages(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        answer(callback, s -> {
            s.messages.removeAll(s.of(type, targetId));
            return true;
        });
    }

    /** Takes the conversation, with its draft and top flag, off the list; its messages stay. */
    public void removeConversation(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        answer(callback, s -> s.conversations.remove(Store.key(type, targetId)) != null);
    }

    public void setConversationToTop(Conversation.ConversationType type, String targetId, boolean isTop, ResultCallback<Boolean> callback) {
        answer(callback, s -> {
            s.conv(type, targetId).top = isTop;
            return true;
        });
    }

    /** Top conversations first, then the one with the newest message. */
    public void getConversationList(ResultCallback<List<Conversation>> callback, Conversation.ConversationType... types) {
        answer(callback, s -> {
            List<Conversation> conversations = new ArrayList<>();
            Map<Conversation, Integer> newestId = new HashMap<>();
            for (Conv c : s.conversations.values()) {
                if (Arrays.asList(types).contains(c.type)) {
                    List<Message> messages = s.of(c.type, c.targetId);
                    Message latest = messages.isEmpty() ? null : messages.get(messages.size() - 1);
                    int unread = (int) messages.stream().filter(Store::unread).count();
                    Conversation conversation = new Conversation(c.type, c.targetId, c.top, c.draft, unread, latest);
                    newestId.put(conversation, latest == null ? 0 : latest.getMessageId());
                    conversations.add(conversation);
                }
            }
            conversations.sort(Comparator.comparing((Conversation c) -> !c.isTop()).thenComparing(c -> -newestId.get(c)));
            return conversations;
        });
    }

    public void getTotalUnreadCount(ResultCallback<Integer> callback) {
        answer(callback, s -> (int) s.messages.stream().filter(Store::unread).count());
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        answer(callback, s -> {
            s.of(type, targetId).forEach(m -> m.getReceivedStatus().setRead());
            return true;
        });
    }

    public void saveTextMessageDraft(Conversation.ConversationType type, String targetId, String content, ResultCallback<Boolean> callback) {
        answer(callback, s -> {
            s.conv(type, targetId).draft = content;
            return true;
        });
    }

    public void getTextMessageDraft(Conversation.ConversationType type, String targetId, ResultCallback<String> callback) {
        answer(callback, s -> {
            Conv c = s.conversations.get(Store.key(type, targetId));
            return c == null ? "" : c.draft;
        });
    }

    /** Stored in the connected user's conversation only; nothing is delivered. */
    public void insertIncomingMessage(Conversation.ConversationType type, String targetId, String senderUserId, Message.ReceivedStatus receivedStatus,
                                      MessageContent content, ResultCallback<Message> callback) {
        answer(callback, s -> {
            Message message = Message.obtain(targetId, type, content);
            message.stamp(++lastMessageId, null, senderUserId, Message.MessageDirection.RECEIVE, Message.SentStatus.RECEIVED, System.currentTimeMillis());
            message.setReceivedStatus(receivedStatus);
            return s.add(message);
        });
    }

    /** Stored in the connected user's conversation only; nothing is sent. */
    public void insertOutgoingMessage(Conversation.ConversationType type, String targetId, Message.SentStatus sentStatus, MessageContent content,
                                      ResultCallback<Message> callback) {
        answer(callback, s -> {
            Message message = Message.obtain(targetId, type, content);
            message.stamp(++lastMessageId, null, user, Message.MessageDirection.SEND, sentStatus, System.currentTimeMillis());
            return s.add(message);
        });
    }

    /** Runs work on the connected user's store and answers its result, or its failure. */
    private static <T> void answer(ResultCallback<T> callback, Function<Store, T> work) {
        if (user == null) {
            callback.onError(ErrorCode.NOT_CONNECTED);
            return;
        }
        T result;
        try {
            result = work.apply(store(user));
        } catch (Failure failure) {
            callback.onError(failure.code);
            return;
        }
        callback.onSuccess(result);
    }

    private static Message found(Message message) {
        if (message == null) {
            throw new Failure(ErrorCode.MESSAGE_NOT_FOUND);
        }
        return message;
    }

    private static Store store(String userId) {
        return stores.computeIfAbsent(userId, key -> new Store());
    }

    private static void setStatus(ConnectionStatusListener.ConnectionStatus newStatus) {
        status = newStatus;
        if (connectionListener != null) {
            connectionListener.onChanged(newStatus);
        }
    }

    /** Hands a delivery to the user at once when connected, else holds it. */
    private static void hand(String userId, Held delivery) {
        store(userId).held.add(delivery);
        if (userId.equals(user)) {
            deliver(store(userId));
        }
    }

    private static void deliver(Store store) {
        while (!store.held.isEmpty()) {
            Held delivery = store.held.remove(0);
            if (delivery.recall != null) {
                if (recallListener != null) {
                    recallListener.onMessageRecalled(delivery.message, delivery.recall);
                }
            } else if (receiveListener != null) {
                receiveListener.onReceived(delivery.message, store.held.size());
            }
        }
    }
}
