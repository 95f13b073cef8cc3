/*
 * Bridges a React Native JavaScript layer to the RongCloud IM client library for one-to-one chat.
 * Every JS-callable method wraps one asynchronous SDK call and answers through the given Callback,
 * usually with a WritableMap holding success or errorCode fields. initSDK registers the SDK
 * listeners, which push every incoming event onto one JS channel, "messageReceiveListener", told
 * apart by an eventType of messageReceive, messageOnTyping, messageRecall or connectFailed.
 * Messages are converted for JS in one place, messageDataFormat, used both by the receive listener
 * and by history paging. Send, update and receive paths share three expansion keys (key_signature,
 * key_male, key_female) that carry a read or unread mark.
 */
package com.valmetix.chat.rongyunapi;

import android.app.Activity;
import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.valmetix.chat.util.LogUtil;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.ReadReceiptInfo;
import io.rong.imlib.typingmessage.TypingStatus;
import io.rong.message.ImageMessage;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.TextMessage;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class RongCloudIMModule extends ReactContextBaseJavaModule {

    /**
     * Kept from the constructor and used to reach the application context and the current
     * Activity; it is the same object that getReactApplicationContext() returns.
     */
    public ReactApplicationContext reactApplicationContext;

    /**
     * Written by messageDataFormat on every call and read back only there, straight after. It
     * holds the receipt info of the most recent formatted message and no other method reads it.
     */
    private ReadReceiptInfo readReceiptInfo;

    /**
     * The React Native package registration is expected to construct one instance with the bridge
     * context.
     */
    public RongCloudIMModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactApplicationContext = reactContext;
    }


    /**
     * JS reaches these methods under this name, as NativeModules.RongCloudIMManager.
     */
    @Override
    public String getName() {
        return "RongCloudIMManager";
    }

    /**
     * Must run before any other method here, because the others use RongIMClient.getInstance() and
     * JS only gets events once these listeners are registered. Calling it again registers a fresh
     * set of listeners.
     */
    @ReactMethod
    public void initSDK(String appKey) {
        RongIMClient.init(reactApplicationContext.getApplicationContext(), appKey);
        RongIMClient.getInstance();
        // Each received message goes through messageDataFormat, so JS gets the same shape as
        // getHistoryMessages, apart from countLeft.
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int left) {
                // left is the number of messages still queued in the current delivery batch, and
                // it is forwarded as "countLeft".
                sendEvent(getReactApplicationContext(), "messageReceiveListener", messageDataFormat(message, left));
                return true;
            }
        });
        // Only the first TypingStatus in the collection is forwarded. With an empty collection the
        // event holds just targetId and eventType, and JS can read that as "stopped typing".
        RongIMClient.setTypingStatusListener(new RongIMClient.TypingStatusListener() {
            @Override
            public void onTypingStatusChanged(Conversation.ConversationType type, String targetId, Collection<TypingStatus> collection) {
                WritableMap event = Arguments.createMap();
                event.putString("targetId", targetId);
                // A size check guards it.next(), which would throw NoSuchElementException on an
                // empty collection.
                if (collection.size() > 0) {
                    Iterator<TypingStatus> it = collection.iterator();
                    TypingStatus typingStatus = it.next();
                    event.putString("userId", typingStatus.getUserId());
                    event.putString("message", typingStatus.getTypingContentType());
                }
                event.putString("eventType", "messageOnTyping");
                sendEvent(getReactApplicationContext(), "messageReceiveListener", event);
            }
        });
        // JS receives only the local messageId of the recalled message, so it has to find and
        // update that row itself.
        RongIMClient.getInstance().setOnRecallMessageListener(new RongIMClient.OnRecallMessageListener() {
            @Override
            public boolean onMessageRecalled(Message message, RecallNotificationMessage recallNotificationMessage) {
                WritableMap event = Arguments.createMap();
                event.putString("eventType", "messageRecall");
                event.putInt("messageId", message.getMessageId());
                sendEvent(getReactApplicationContext(), "messageReceiveListener", event);
                return false;
            }
        });
        // Only UNCONNECTED, TIMEOUT and NETWORK_UNAVAILABLE produce a connectFailed event.
        // CONNECTED, CONNECTING and other statuses are dropped, and JS can poll getConnectStatus
        // for them.
        RongIMClient.getInstance().setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
                if (connectionStatus == ConnectionStatus.UNCONNECTED || connectionStatus == ConnectionStatus.TIMEOUT || connectionStatus == ConnectionStatus.NETWORK_UNAVAILABLE) {
                    WritableMap event = Arguments.createMap();
                    event.putString("eventType", "connectFailed");
                    sendEvent(getReactApplicationContext(), "messageReceiveListener", event);
                }
            }
        });

    }

    /**
     * Needs a current Activity, because the connect call is posted to its UI thread. If the app
     * has no foreground Activity, no connect is attempted and the callback is never invoked. The
     * callback gets success, userId ("0" on failure) and error, which is the error code's string
     * form, or an empty string on success.
     */
    @ReactMethod
    public void initServerConnect(final String token, final Callback callback) {
        LogUtil.debug("RongCloudIM", "token===<redacted>");
        final Activity activity = reactApplicationContext.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // onSuccess and onError each invoke the callback once. onDatabaseOpened only
                    // logs, so JS waits for the connect result rather than the local database
                    // opening.
                    RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
                        @Override
                        public void onError(RongIMClient.ConnectionErrorCode errorCode) {
                            WritableMap response = Arguments.createMap();
                            response.putBoolean("success", false);
                            response.putString("userId", "0");
                            response.putString("error", String.valueOf(errorCode));
                            callback.invoke(response);
                        }

                        @Override
                        public void onSuccess(String userId) {

                            LogUtil.debug("ReactNativeJS", "onSuccess");
                            WritableMap response = Arguments.createMap();
                            response.putBoolean("success", true);
                            response.putString("userId", userId);
                            response.putString("error", "");
                            callback.invoke(response);
                        }

                        @Override
                        public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus code) {
                            LogUtil.debug("ReactNativeJS", "onDatabaseOpened");
                        }
                    });
                }
            });
        }
    }

    /**
     * Only cuts the connection through the SDK; logout below is the separate call.
     */
    @ReactMethod
    public void disconnect() {
        RongIMClient.getInstance().disconnect();
    }

    @ReactMethod
    public void logout() {
        RongIMClient.getInstance().logout();
    }

    /**
     * Lists only PRIVATE and SYSTEM conversations, the two types passed as varargs at the end of
     * the call. On error the callback gets a string rather than an array, so JS must check the
     * type of the result.
     */
    @ReactMethod
    public void getConversationList(final Callback callback) {
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                handleConversations((List<Conversation>) o);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.invoke("Error && ErrorCode " + errorCode);
            }

            public void handleConversations(List<Conversation> lists) {
                WritableArray array = Arguments.createArray();
                // A null list from the SDK becomes an empty array, so JS always gets an array on
                // success.
                if (lists == null) {
                    callback.invoke(array);
                    return;
                }
                for (Conversation c : lists) {
                    WritableMap writableMap = Arguments.createMap();
                    // Enums go out as their numeric getValue/getFlag codes. sentTime is turned
                    // into a string because a millisecond timestamp overflows putInt and
                    // WritableMap has no long setter.
                    writableMap.putInt("conversationType", c.getConversationType().getValue());
                    writableMap.putString("targetId", c.getTargetId());
                    writableMap.putString("conversationTitle", c.getConversationTitle());
                    writableMap.putInt("unreadMessageCount", c.getUnreadMessageCount());
                    writableMap.putBoolean("isTop", c.isTop());
                    writableMap.putInt("sentStatus", c.getSentStatus().getValue());
                    writableMap.putInt("receivedStatus", c.getReceivedStatus().getFlag());
                    writableMap.putString("sentTime", String.valueOf(c.getSentTime()));
                    writableMap.putString("draft", c.getDraft());
                    writableMap.putString("objectName", c.getObjectName());
                    writableMap.putString("senderUserId", c.getSenderUserId());
                    // content and extra appear only when the latest message is a TextMessage. For
                    // images and other types the entry has no preview fields.
                    if (c.getLatestMessage() instanceof TextMessage) {
                        TextMessage textMessage = (TextMessage) c.getLatestMessage();
                        writableMap.putString("content", textMessage.getContent());
                        writableMap.putString("extra", textMessage.getExtra());
                    }
                    array.pushMap(writableMap);
                }
                callback.invoke(array);
            }
        }, Conversation.ConversationType.PRIVATE, Conversation.ConversationType.SYSTEM);
    }

    /**
     * oldestMessageId comes from JS as a string and is parsed with Integer.valueOf, so it must be
     * a decimal int such as "1024". Non-numeric text throws NumberFormatException before the SDK
     * is called. conversationType goes through conversationTypeFormat, so unknown codes page a
     * PRIVATE conversation.
     */
    @ReactMethod
    public void getHistoryMessages(int conversationType, String targetId, String oldestMessageId, int count, final Callback callback) {
        RongIMClient.getInstance().getHistoryMessages(conversationTypeFormat(conversationType), targetId,
                Integer.valueOf(oldestMessageId),//消息 Id
                count,//每次获取的历史消息的条数
                new RongIMClient.ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        handleMessages((List<Message>) o);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        callback.invoke("Error && ErrorCode " + errorCode);
                    }

                    // Each history item is formatted with countLeft 0, because history is not part
                    // of a live delivery batch.
                    public void handleMessages(List<Message> lists) {
                        WritableArray array = Arguments.createArray();
                        for (Message m : lists) {
                            array.pushMap(messageDataFormat(m, 0));
                        }
                        callback.invoke(array);
                    }

                });
    }

    /**
     * Sends plain text to a PRIVATE conversation with a fixed push notification text and no push
     * data. One response map is created before the send and filled by whichever of onSuccess or
     * onError runs, so the callback fires exactly once per send.
     */
    @ReactMethod
    public void sendMessage(String content, String targetId, final Callback success) {
        TextMessage textMessage = TextMessage.obtain(content);
        final WritableMap response = Arguments.createMap();
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, targetId, textMessage,
                "收到一条消息", null, new IRongCallback.ISendMediaMessageCallback() {
                    @Override
                    public void onSuccess(Message message) {
                        response.putInt("messageId", message.getMessageId());
                        response.putInt("errorCode", 0);
                        success.invoke(response);
                    }

                    @Override
                    public void onProgress(Message message, int i) {

                    }

                    @Override
                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                        response.putInt("messageId", message.getMessageId());
                        response.putInt("errorCode", errorCode.getValue());
                        success.invoke(response);
                    }

                    @Override
                    public void onAttached(Message message) {

                    }

                    @Override
                    public void onCanceled(Message message) {

                    }
                });
    }

    /**
     * 阅后即焚
     */
    @ReactMethod
    public void updateMessageExpansion(String messageUId, final String gender, final Callback success) {

        LogUtil.debug("ReactNativeJS", "gender=" + gender);
        // Writes the read state for a message that sendMessageUpgrade created with all three keys
        // set to MESSAGE_IMAGE_SNAP_UNREAD. key_signature and one gender key are set to READ, and
        // the other gender key keeps its old value. For example, gender "1" marks key_male, while
        // "2", an empty string or null mark key_female.
        HashMap<String, String> expansion = new HashMap<>();
        expansion.put("key_signature", "MESSAGE_IMAGE_SNAP_READ");
        if ("1".equals(gender)) {
            expansion.put("key_male", "MESSAGE_IMAGE_SNAP_READ");
        } else {
            expansion.put("key_female", "MESSAGE_IMAGE_SNAP_READ");
        }

        RongIMClient.getInstance().updateMessageExpansion(expansion, messageUId, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                LogUtil.debug("ReactNativeJS", "updateMessageExpansion,Success");
                // JS gets the same keys in camelCase. The values tell it which state now holds:
                // READ on success, UNREAD on failure, with the SDK error code.
                final WritableMap response = Arguments.createMap();
                response.putString("keySignature", "MESSAGE_IMAGE_SNAP_READ");
                if ("1".equals(gender)) {
                    response.putString("keyMale", "MESSAGE_IMAGE_SNAP_READ");
                } else {
                    response.putString("keyFemale", "MESSAGE_IMAGE_SNAP_READ");
                }
                response.putInt("errorCode", 0);
                success.invoke(response);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                LogUtil.debug("ReactNativeJS", "updateMessageExpansion,failed=" + errorCode.getValue());
                final WritableMap response = Arguments.createMap();
                response.putString("keySignature", "MESSAGE_IMAGE_SNAP_UNREAD");
                if ("1".equals(gender)) {
                    response.putString("keyMale", "MESSAGE_IMAGE_SNAP_UNREAD");
                } else {
                    response.putString("keyFemale", "MESSAGE_IMAGE_SNAP_UNREAD");
                }
                response.putInt("errorCode", errorCode.getValue());
                success.invoke(response);
            }
        });
    }

    /**
     * Sends a TextMessage with push text, push data and extra. Content shaped like a JSON object
     * with signature "#MESSAGE_IMAGE_SNAP_MARK_SL#" is marked as able to carry an expansion, and
     * all three keys start as UNREAD so that updateMessageExpansion can later flip them.
     */
    @ReactMethod
    public void sendMessageUpgrade(String targetId, String content, String pushContent, String extra, String pushData,
                                   final Callback success) {
        TextMessage textMessage = TextMessage.obtain(content);
        textMessage.setExtra(extra);

        final Message message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, textMessage);

        LogUtil.debug("ReactNativeJS", "msg" + content);
        // The brace test is a cheap filter so that only text looking like a JSON object is parsed.
        // For example, "hello" skips parsing, while "{oops}" passes the filter, fails in
        // JSONObject and lands in the catch.
        boolean startsWithBrace = content.startsWith("{");
        LogUtil.debug("ReactNativeJS", "b=" + startsWithBrace);
        boolean endsWithBrace = content.endsWith("}");
        LogUtil.debug("ReactNativeJS", "b1=" + endsWithBrace);

        if (startsWithBrace && endsWithBrace) {
            try {
                // A parse failure or a missing signature never stops the send. The message then
                // goes out as ordinary text without an expansion.
                JSONObject jsonObject = new JSONObject(content);
                boolean hasSignature = jsonObject.has("signature");
                LogUtil.debug("ReactNativeJS", "signature=" + hasSignature);
                if (hasSignature) {
                    String signature = jsonObject.getString("signature");
                    LogUtil.debug("ReactNativeJS", "signature==" + signature);
                    //处理相应的消息
                    if (signature.equals("#MESSAGE_IMAGE_SNAP_MARK_SL#")) {
                        LogUtil.debug("ReactNativeJS", "signature11111=");
                        // setCanIncludeExpansion must be true for the expansion to travel with the
                        // message, and it is what receivers see as isCanIncludeExpansion.
                        message.setCanIncludeExpansion(true);
                        HashMap<String, String> expansion = new HashMap<>();
                        expansion.put("key_signature", "MESSAGE_IMAGE_SNAP_UNREAD");
                        expansion.put("key_male", "MESSAGE_IMAGE_SNAP_UNREAD");
                        expansion.put("key_female", "MESSAGE_IMAGE_SNAP_UNREAD");
                        message.setExpansion(expansion);
                    } else {
                        LogUtil.debug("ReactNativeJS", "signature=" + "0000000000");

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.debug("ReactNativeJS", "e=" + e.getMessage());
            }
        }

        final WritableMap response = Arguments.createMap();
        // The success and error callbacks build the same response shape. expansionMap is added
        // only when the sent message allows expansion, which lets JS tell snap-image messages from
        // plain ones.
        RongIMClient.getInstance().sendMessage(message, pushContent, pushData, new IRongCallback.ISendMediaMessageCallback() {
            @Override
            public void onSuccess(Message message) {
                response.putInt("messageId", message.getMessageId());
                response.putBoolean("isCanIncludeExpansion", message.isCanIncludeExpansion());
                response.putInt("errorCode", 0);
                response.putString("messageUId", message.getUId());
                if (message.isCanIncludeExpansion()) {

                    Map<String, String> expansion = message.getExpansion();
                    LogUtil.debug("ReactNativeJS", "哈哈=" + getMapToString(expansion));
                    // A missing key gives null from Map.get, and that is passed to JS as a null
                    // field, not an absent one.
                    String key_signature = expansion.get("key_signature");
                    String key_male = expansion.get("key_male");
                    String key_female = expansion.get("key_female");
                    LogUtil.info("ReactNativeJS", "xxxx=" + key_signature);
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putString("keySignature", key_signature);
                    writableMap.putString("keyMale", key_male);
                    writableMap.putString("keyFemale", key_female);
                    response.putMap("expansionMap", writableMap);
                }
                success.invoke(response);
            }

            @Override
            public void onProgress(Message message, int i) {

            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                response.putInt("messageId", message.getMessageId());
                response.putBoolean("isCanIncludeExpansion", message.isCanIncludeExpansion());
                response.putInt("errorCode", errorCode.getValue());
                response.putString("messageUId", message.getUId());
                if (message.isCanIncludeExpansion()) {
                    Map<String, String> expansion = message.getExpansion();
                    String key_signature = expansion.get("key_signature");
                    String key_male = expansion.get("key_male");
                    String key_female = expansion.get("key_female");
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putString("keySignature", key_signature);
                    writableMap.putString("keyMale", key_male);
                    writableMap.putString("keyFemale", key_female);
                    response.putMap("expansionMap", writableMap);
                }
                success.invoke(response);
            }

            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onCanceled(Message message) {

            }
        });
    }

    /**
     * Renders a map as "key:value" pairs with keys sorted ascending and values trimmed. For
     * example, {b=" x ", a="y"} becomes "a:y,b:x". A value that is empty after trimming drops its
     * pair, though its comma separator is still written. It is used here only for a debug log.
     */
    public String getMapToString(Map<String, String> map) {
        Set<String> keySet = map.keySet();
        //将set集合转换为数组
        String[] keyArray = keySet.toArray(new String[keySet.size()]);
        //给数组排序(升序)
        Arrays.sort(keyArray);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyArray.length; i++) {
            // 值去空格后为空则跳过
            if ((String.valueOf(map.get(keyArray[i])).trim()).length() > 0) {
                sb.append(keyArray[i]).append(":").append(String.valueOf(map.get(keyArray[i])).trim());
            }
            if (i != keyArray.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }


    /**
     * Reports success 1 straight away without waiting for the SDK, so the response confirms only
     * that the request was handed over, not that it was delivered.
     */
    @ReactMethod
    public void sendTypingStatus(String targetId, String contentType, Callback callback) {
        RongIMClient.getInstance().sendTypingStatus(Conversation.ConversationType.PRIVATE, targetId, contentType);
        WritableMap response = Arguments.createMap();
        response.putInt("success", 1);
        callback.invoke(response);
    }

    /**
     * imageUri must be a string Uri.parse accepts, usually a local file or content URI. The
     * thumbnail argument is null, so the SDK gets only the original image. The callback gets
     * messageId and errorCode, with 0 on success, and onProgress and onAttached are ignored.
     */
    @ReactMethod
    public void sendImage(String imageUri, String extra, String targetId, final Callback callback) {
        final WritableMap response = Arguments.createMap();
        Uri uri = Uri.parse(imageUri);
        ImageMessage imgMsg = ImageMessage.obtain(null, uri, false);//第一个参数为图片的缩略图，第二个为原图
        imgMsg.setExtra(extra);
        RongIMClient.getInstance().sendImageMessage(Conversation.ConversationType.PRIVATE, targetId, imgMsg, "收到一张图片", null, new RongIMClient.SendImageMessageCallback() {
            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                response.putInt("messageId", message.getMessageId());
                response.putInt("errorCode", errorCode.getValue());
                callback.invoke(response);
            }

            @Override
            public void onSuccess(Message message) {
                response.putInt("messageId", message.getMessageId());
                response.putInt("errorCode", 0);
                callback.invoke(response);
            }

            @Override
            public void onProgress(Message message, int i) {

            }
        });
    }


    /**
     * Deletes one message by its local messageId. On error the callback gets a bare numeric error
     * code instead of a map, and on success it gets the string "success".
     */
    @ReactMethod
    public void deleteMessage(int messageId, final Callback callback) {
        int[] messageIds = {messageId};
        RongIMClient.getInstance().deleteMessages(messageIds, new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                handleResult((Boolean) o);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.invoke(errorCode.getValue());
            }

            public void handleResult(Boolean status) {
                if (status) {
                    callback.invoke("success");
                }
            }
        });
    }

    /**
     * Stores a text message locally as if it came from targetId, which is passed as both the
     * conversation target and the sender. receivedStatus is a raw flag value wrapped in
     * Message.ReceivedStatus. JS gets only a boolean, and the inserted Message is dropped.
     */
    @ReactMethod
    public void insertIncommingMessage(String targetId, String content, int receivedStatus, final Callback callback) {
        TextMessage textMessage = TextMessage.obtain(content);
        Message.ReceivedStatus messageReceivedStatus = new Message.ReceivedStatus(receivedStatus);
        RongIMClient.getInstance().insertIncomingMessage(Conversation.ConversationType.PRIVATE, targetId, targetId, messageReceivedStatus, textMessage, new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                handleResult((Message) o);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.invoke(false);
            }

            public void handleResult(Message m) {
                callback.invoke(true);
            }
        });
    }

    /**
     * Stores a text message locally as already SENT in the PRIVATE conversation with targetId,
     * without sending it over the network. JS gets only a boolean.
     */
    @ReactMethod
    public void insertOutgoingMessage(String targetId, String content, final Callback callback) {
        TextMessage textMessage = TextMessage.obtain(content);
        RongIMClient.getInstance().insertOutgoingMessage(Conversation.ConversationType.PRIVATE, targetId, Message.SentStatus.SENT, textMessage, new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                handleResult((Message) o);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.invoke(false);
            }

            public void handleResult(Message m) {
                callback.invoke(true);
            }
        });
    }

    /**
     * Takes two async steps. It first loads the Message by its local id, since recallMessage needs
     * the full object, then recalls it with pushContent as the notification text. A failure at
     * either step gives success false. messageId must parse as an int, as in getHistoryMessages.
     */
    @ReactMethod
    public void recallMessage(String messageId, final String pushContent, final Callback callback) {
        final WritableMap response = Arguments.createMap();
        RongIMClient.getInstance().getMessage(Integer.valueOf(messageId), new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object message) {
                handleMessage((Message) message);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                response.putBoolean("success", false);
                callback.invoke(response);
            }

            public void handleMessage(final Message message) {
                // The response map and callback are shared by both nested callbacks, and exactly
                // one of the three result handlers invokes the callback.
                RongIMClient.getInstance().recallMessage(message, pushContent, new RongIMClient.ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        handleRecall((RecallNotificationMessage) o);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        response.putBoolean("success", false);
                        callback.invoke(response);
                    }

                    public void handleRecall(RecallNotificationMessage s) {
                        response.putBoolean("success", true);
                        callback.invoke(response);
                    }
                });
            }
        });
    }

    /**
     * Deletes every stored message of the PRIVATE conversation with targetId, whatever its id.
     * success is reported as 1 whenever the SDK call succeeds, regardless of the returned Boolean.
     * On error the map carries the SDK error code.
     */
    @ReactMethod
    public void deleteMessagesById(String targetId, final Callback callback) {
        final WritableMap response = Arguments.createMap();
        RongIMClient.getInstance().deleteMessages(Conversation.ConversationType.PRIVATE, targetId, new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                handleResult((Boolean) o);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                response.putInt("success", 0);
                response.putInt("errorCode", errorCode.getValue());
                callback.invoke(response);
            }

            public void handleResult(Boolean status) {
                response.putInt("success", 1);
                response.putInt("errorCode", 0);
                callback.invoke(response);
            }
        });
    }


    /**
     * Removes the PRIVATE conversation entry for targetId. The callback reports success as an int,
     * 1 or 0, not as a boolean.
     */
    @ReactMethod
    public void removeConversation(String targetId, final Callback callback) {
        final WritableMap response = Arguments.createMap();
        RongIMClient.getInstance().removeConversation(Conversation.ConversationType.PRIVATE, targetId, new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                handleResult((Boolean) o);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                response.putInt("success", 0);
                callback.invoke(response);
            }

            public void handleResult(Boolean status) {
                response.putInt("success", 1);
                callback.invoke(response);
            }
        });
    }

    /**
     * An SDK error is reported as totalUnreadCount 0, so JS cannot tell a failed read from a count
     * of zero.
     */
    @ReactMethod
    public void getTotalUnreadCount(final Callback callback) {
        final WritableMap response = Arguments.createMap();
        RongIMClient.getInstance().getTotalUnreadCount(new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                handleResult((Integer) o);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                response.putInt("totalUnreadCount", 0);
                callback.invoke(response);
            }

            public void handleResult(Integer status) {
                response.putInt("totalUnreadCount", status);
                callback.invoke(response);
            }
        });
    }

    /**
     * conversationType is an SDK code mapped by conversationTypeFormat, so 6 clears a SYSTEM
     * conversation and any other value clears a PRIVATE one.
     */
    @ReactMethod
    public void clearMessagesUnreadStatus(int conversationType, String targetId, final Callback callback) {

        final WritableMap response = Arguments.createMap();

        RongIMClient.getInstance().clearMessagesUnreadStatus(conversationTypeFormat(conversationType), targetId, new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                handleResult((Boolean) o);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                response.putBoolean("success", false);
                callback.invoke(response);
            }

            public void handleResult(Boolean status) {
                response.putBoolean("success", true);
                callback.invoke(response);
            }
        });
    }

    /**
     * isTop arrives as a boxed Boolean from JS and is passed on as is. success is true whenever
     * the SDK call succeeds, whatever the Boolean it returns.
     */
    @ReactMethod
    public void setConversationToTop(String targetId, Boolean isTop, final Callback callback) {

        final WritableMap response = Arguments.createMap();

        RongIMClient.getInstance().setConversationToTop(Conversation.ConversationType.PRIVATE, targetId, isTop, new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                handleResult((Boolean) o);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                response.putBoolean("success", false);
                callback.invoke(response);
            }

            public void handleResult(Boolean status) {
                response.putBoolean("success", true);
                callback.invoke(response);
            }
        });
    }

    /**
     * Returns the draft as a bare string. An error also returns an empty string, so JS cannot tell
     * "no draft" from a failed read.
     */
    @ReactMethod
    public void getTextMessageDraft(int conversationType, String targetId, final Callback callback) {
        RongIMClient.getInstance().getTextMessageDraft(conversationTypeFormat(conversationType), targetId, new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                handleResult((String) o);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.invoke("");
            }

            public void handleResult(String s) {
                callback.invoke(s);
            }
        });
    }

    /**
     * Passes the SDK's Boolean result straight to JS, and an error becomes false.
     */
    @ReactMethod
    public void saveTextMessageDraft(int conversationType, String targetId, String content, final Callback callback) {
        RongIMClient.getInstance().saveTextMessageDraft(conversationTypeFormat(conversationType), targetId, content, new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                handleResult((Boolean) o);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.invoke(false);
            }

            public void handleResult(Boolean status) {
                callback.invoke(status);
            }
        });
    }

    /**
     * Like sendMessageUpgrade, but always marks the message as able to carry an expansion without
     * setting any keys. Keys can be added later through updateMessageExpansion using the
     * messageUId. Its response has no messageUId, so JS has to get that from the receive or
     * history events.
     */
    @ReactMethod
    public void sendExpansionMessage(String targetId, String content, String pushContent, String extra, String pushData, final Callback success) {
        TextMessage textMessage = TextMessage.obtain(content);
        textMessage.setExtra(extra);

        Message message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, textMessage);
        message.setCanIncludeExpansion(true);

        final WritableMap response = Arguments.createMap();
        RongIMClient.getInstance().sendMessage(message, pushContent, pushData, new IRongCallback.ISendMediaMessageCallback() {
            @Override
            public void onSuccess(Message message) {
                response.putInt("messageId", message.getMessageId());
                response.putInt("errorCode", 0);
                success.invoke(response);
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                response.putInt("messageId", message.getMessageId());
                response.putInt("errorCode", errorCode.getValue());
                success.invoke(response);
            }

            @Override
            public void onProgress(Message message, int i) {

            }

            @Override
            public void onCanceled(Message message) {

            }

            @Override
            public void onAttached(Message message) {

            }
        });
    }

    /**
     * Reads the status synchronously. Only CONNECTED gives isConnected true, so CONNECTING and
     * every failure state report false.
     */
    @ReactMethod
    public void getConnectStatus(final Callback callback) {
        RongIMClient.ConnectionStatusListener.ConnectionStatus status = RongIMClient.getInstance().getCurrentConnectionStatus();
        final WritableMap response = Arguments.createMap();
        response.putBoolean("isConnected", status == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        callback.invoke(response);
    }

    /**
     * Emits through the RCTDeviceEventEmitter JS module, so JS subscribes with DeviceEventEmitter
     * or NativeEventEmitter under eventName.
     */
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * 消息格式化
     */
    private WritableMap messageDataFormat(Message message, Integer countLeft) {
        // Builds the single message shape JS sees for both live and history messages. Common
        // fields come first, then expansion keys if allowed, then receipt flags, then fields that
        // depend on the content type.
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("senderUserId", message.getSenderUserId());
        // A null sent status is reported as 10 instead of throwing, because received messages may
        // carry no sent status.
        writableMap.putInt("sendStatus", message.getSentStatus() == null ? 10 : message.getSentStatus().getValue());
        writableMap.putInt("receivedStatus", message.getReceivedStatus().getFlag());
        writableMap.putString("sentTime", String.valueOf(message.getSentTime()));
        writableMap.putString("objectName", message.getObjectName());
        writableMap.putString("targetId", message.getTargetId());
        // For the receive listener this is the SDK's remaining-batch count, and JS can wait for 0
        // before refreshing once. History always passes 0.
        writableMap.putInt("countLeft", countLeft);
        writableMap.putString("eventType", "messageReceive");
        writableMap.putInt("conversationType", message.getConversationType().getValue());
        writableMap.putInt("messageId", message.getMessageId());
        writableMap.putInt("messageDirection", message.getMessageDirection().getValue());
        writableMap.putString("messageUId", message.getUId());

        writableMap.putBoolean("isCanIncludeExpansion", message.isCanIncludeExpansion());
        // Reads the same three keys sendMessageUpgrade and updateMessageExpansion write, so JS
        // sees the current read or unread marks. A message without those keys yields null fields.
        if (message.isCanIncludeExpansion()) {
            Map<String, String> expansion = message.getExpansion();
            String key_signature = expansion.get("key_signature");
            String key_male = expansion.get("key_male");
            String key_female = expansion.get("key_female");
            WritableMap expansionMap = Arguments.createMap();
            expansionMap.putString("keySignature", key_signature);
            expansionMap.putString("keyMale", key_male);
            expansionMap.putString("keyFemale", key_female);
            writableMap.putMap("expansionMap", expansionMap);
        }
        // A message without receipt info gets both receipt flags false, so JS can always read the
        // two booleans.
        this.readReceiptInfo = message.getReadReceiptInfo();
        if (this.readReceiptInfo != null) {

            writableMap.putBoolean("isReceiptRequestMessage", this.readReceiptInfo.isReadReceiptMessage());
            writableMap.putBoolean("hasRespond", this.readReceiptInfo.hasRespond());

        } else {

            writableMap.putBoolean("isReceiptRequestMessage", false);
            writableMap.putBoolean("hasRespond", false);
        }
        if (message.getContent() instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) message.getContent();
            String content = textMessage.getContent();
            // These replacements work on a copy of the text, so only what JS receives changes and
            // the stored message keeps its wording. They run in the order listed, the longer
            // phrase before the shorter one that it holds. replaceAll treats each pattern as a
            // regex, but none contains metacharacters, so each one matches literally.
            content = content.replaceAll("星禾社区", "系统");
            content = content.replaceAll("星禾", "系统");
            content = content.replaceAll("禾民", "用户");
            writableMap.putString("content", content);
            writableMap.putString("extra", textMessage.getExtra());

        } else if (message.getContent() instanceof ImageMessage) {
            ImageMessage imageMessage = (ImageMessage) message.getContent();

            // getRemoteUri is read without a null check, while the local URI is optional and is
            // added as a file path only when present.
            writableMap.putString("imageUrl", imageMessage.getRemoteUri().toString());
            if (imageMessage.getLocalUri() != null) {
                writableMap.putString("localPath", imageMessage.getLocalUri().getPath());
            }
            writableMap.putString("extra", imageMessage.getExtra());
        } else if (message.getContent() instanceof RecallNotificationMessage) {

            RecallNotificationMessage recallNotificationMessage = (RecallNotificationMessage) message.getContent();
            writableMap.putString("operatorId", recallNotificationMessage.getOperatorId());
            // recallTime is a long timestamp sent as a double because WritableMap has no long
            // setter. Millisecond values fit well within a double's exact integer range.
            writableMap.putDouble("recallTime", recallNotificationMessage.getRecallTime());
            writableMap.putString("originalObjectName", recallNotificationMessage.getOriginalObjectName());
            // isAdmin is always false here, because this path never reads an admin flag.
            writableMap.putBoolean("isAdmin", false);
        }
        return writableMap;
    }


    /**
     * Maps JS conversation codes to SDK types: 1 is PRIVATE and 6 is SYSTEM, and every other code,
     * such as 3, falls back to PRIVATE instead of failing.
     */
    private Conversation.ConversationType conversationTypeFormat(int type) {
        switch (type) {
            case 1:
                return Conversation.ConversationType.PRIVATE;
            case 6:
                return Conversation.ConversationType.SYSTEM;
            default:
                return Conversation.ConversationType.PRIVATE;
        }
    }

}
