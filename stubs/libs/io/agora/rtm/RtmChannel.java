// Stand-in for the Agora RTM SDK's RtmChannel: a channel on the in-process server of RtmClient;
// members see each other join and leave and get each other's messages.
package io.agora.rtm;

import java.util.ArrayList;
import java.util.List;

public class RtmChannel {
    final RtmClient client;
    private final String channelId;
    private final RtmChannelListener listener;

    RtmChannel(RtmClient client, String channelId, RtmChannelListener listener) {
        this.client = client;
        this.channelId = channelId;
        this.listener = listener;
    }

    public void join(ResultCallback<Void> callback) {
        RtmClient.SDK_THREAD.execute(() -> {
            if (client.userId == null) {
                RtmClient.fail(callback, RtmClient.ERR_NOT_LOGGED_IN, "not logged in");
                return;
            }
            List<RtmChannel> members = RtmClient.CHANNELS.computeIfAbsent(channelId, k -> new ArrayList<>());
            for (RtmChannel other : members) {
                other.listener.onMemberJoined(new RtmChannelMember(client.userId));
            }
            // This stub never calls onMemberCountUpdated, though the SDK reports changes in member
            // count through it.
            members.add(this);
            RtmClient.succeed(callback, null);
        });
    }

    public void leave(ResultCallback<Void> callback) {
        RtmClient.SDK_THREAD.execute(() -> {
            if (leaveNow()) {
                RtmClient.succeed(callback, null);
            } else {
                RtmClient.fail(callback, 3, "not in channel");
            }
        });
    }

    public void getMembers(ResultCallback<List<RtmChannelMember>> callback) {
        RtmClient.SDK_THREAD.execute(() -> {
            List<RtmChannel> members = members();
            if (members == null) {
                RtmClient.fail(callback, 5, "not in channel");
                return;
            }
            List<RtmChannelMember> result = new ArrayList<>();
            for (RtmChannel member : members) {
                result.add(new RtmChannelMember(member.client.userId));
            }
            RtmClient.succeed(callback, result);
        });
    }

    public void sendMessage(RtmMessage message, ResultCallback<Void> callback) {
        String text = message.getText();
        RtmClient.SDK_THREAD.execute(() -> {
            List<RtmChannel> members = members();
            if (members == null) {
                RtmClient.fail(callback, 1, "not in channel");
                return;
            }
            for (RtmChannel other : members) {
                if (other != this) {
                    // Only the text reaches the other members, and at any size, whereas the SDK
                    // rejects channel messages over 32 KB.
                    RtmMessage received = new RtmMessage();
                    received.setText(text);
                    other.listener.onMessageReceived(received, new RtmChannelMember(client.userId));
                }
            }
            RtmClient.succeed(callback, null);
        });
    }

    // Nothing to free: the channel holds no resources once left.
    public void release() {
    }

    // On the SDK thread: the channel's members, or null when this channel is not joined.
    private List<RtmChannel> members() {
        List<RtmChannel> members = RtmClient.CHANNELS.get(channelId);
        return members != null && members.contains(this) ? members : null;
    }

    boolean leaveNow() {
        List<RtmChannel> members = members();
        if (members == null) {
            return false;
        }
        members.remove(this);
        for (RtmChannel other : members) {
            other.listener.onMemberLeft(new RtmChannelMember(client.userId));
        }
        return true;
    }
}
