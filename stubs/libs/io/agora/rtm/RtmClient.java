// Stand-in for the Agora RTM SDK's RtmClient: a messaging server inside this process. Clients
// log in under a user id, keep user attributes and join channels (RtmChannel); every callback
// runs on the SDK's own thread, failures come back through onFailure with an ErrorInfo.
package io.agora.rtm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RtmClient {
    static final int ERR_NOT_LOGGED_IN = 102;

    // The server's state below is only touched on this thread, so it needs no lock.
    static final ExecutorService SDK_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "agora-rtm");
        t.setDaemon(true);
        return t;
    });
    static final Map<String, List<RtmChannel>> CHANNELS = new HashMap<>();
    private static final Map<String, RtmClient> ONLINE = new HashMap<>();

    private final RtmClientListener listener;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    String userId; // null while logged out

    private RtmClient(RtmClientListener listener) {
        this.listener = listener;
    }

    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener) throws Exception {
        return new RtmClient(listener);
    }

    public void login(String token, String userId, ResultCallback<Void> callback) {
        SDK_THREAD.execute(() -> {
            this.userId = userId;
            ONLINE.put(userId, this);
            if (listener != null) {
                listener.onConnectionStateChanged(3, 2); // CONNECTED, LOGIN_SUCCESS
            }
            succeed(callback, null);
        });
    }

    public void logout(ResultCallback<Void> callback) {
        SDK_THREAD.execute(() -> {
            if (userId == null) {
                fail(callback, ERR_NOT_LOGGED_IN, "not logged in");
                return;
            }
            for (List<RtmChannel> members : CHANNELS.values()) {
                for (RtmChannel channel : new ArrayList<>(members)) {
                    if (channel.client == this) {
                        channel.leaveNow();
                    }
                }
            }
            ONLINE.remove(userId, this); // a later login under the same id keeps its session
            attributes.clear();
            userId = null;
            if (listener != null) {
                listener.onConnectionStateChanged(1, 8); // DISCONNECTED, LOGOUT
            }
            succeed(callback, null);
        });
    }

    // Nothing to free: the in-process server holds no native resources for a client.
    public void release() {
    }

    public RtmChannel createChannel(String channelId, RtmChannelListener channelListener) {
        return new RtmChannel(this, channelId, channelListener);
    }

    public RtmMessage createMessage() {
        return new RtmMessage();
    }

    public void addOrUpdateLocalUserAttributes(List<RtmAttribute> attributeList, ResultCallback<Void> callback) {
        List<RtmAttribute> added = new ArrayList<>(attributeList);
        SDK_THREAD.execute(() -> {
            if (userId == null) {
                fail(callback, ERR_NOT_LOGGED_IN, "not logged in");
                return;
            }
            for (RtmAttribute attribute : added) {
                attributes.put(attribute.getKey(), attribute.getValue());
            }
            succeed(callback, null);
        });
    }

    // A user who is not online has no attributes (the server drops them at logout).
    public void getUserAttributes(String peerId, ResultCallback<List<RtmAttribute>> callback) {
        SDK_THREAD.execute(() -> {
            if (userId == null) {
                fail(callback, ERR_NOT_LOGGED_IN, "not logged in");
                return;
            }
            List<RtmAttribute> result = new ArrayList<>();
            RtmClient peer = ONLINE.get(peerId);
            if (peer != null) {
                for (Map.Entry<String, String> e : peer.attributes.entrySet()) {
                    result.add(new RtmAttribute(e.getKey(), e.getValue()));
                }
            }
            succeed(callback, result);
        });
    }

    static <T> void succeed(ResultCallback<T> callback, T result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    static void fail(ResultCallback<?> callback, int code, String description) {
        if (callback != null) {
            callback.onFailure(new ErrorInfo(code, description));
        }
    }
}
