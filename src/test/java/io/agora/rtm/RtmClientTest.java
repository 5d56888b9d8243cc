package io.agora.rtm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RtmClientTest {
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    // Records member joins, leaves and messages of one channel.
    static class Recorder implements RtmChannelListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            return events.poll(5, TimeUnit.SECONDS);
        }

        @Override
        public void onMessageReceived(RtmMessage message, RtmChannelMember fromMember) {
            events.add(fromMember.getUserId() + ": " + message.getText());
        }

        @Override
        public void onMemberJoined(RtmChannelMember member) {
            events.add("joined " + member.getUserId());
        }

        @Override
        public void onMemberLeft(RtmChannelMember member) {
            events.add("left " + member.getUserId());
        }

        @Override
        public void onMemberCountUpdated(int memberCount) {
        }

        @Override
        public void onAttributesUpdated(List<RtmChannelAttribute> attributeList) {
        }

        @Override
        public void onImageMessageReceived(RtmImageMessage message, RtmChannelMember fromMember) {
        }

        @Override
        public void onFileMessageReceived(RtmFileMessage message, RtmChannelMember fromMember) {
        }
    }

    private <T> ResultCallback<T> result() {
        return new ResultCallback<T>() {
            @Override
            public void onSuccess(T responseInfo) {
                results.add(responseInfo == null ? "ok" : responseInfo);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                results.add(errorInfo);
            }
        };
    }

    private Object nextResult() throws InterruptedException {
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void clientsShareChannelMessagesMembersAndAttributes() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        RtmClient a = RtmClient.createInstance(null, "app", null);
        RtmClient b = RtmClient.createInstance(null, "app", null);
        a.login(null, "alice", this.<Void>result());
        b.login(null, "bob", this.<Void>result());
        RtmChannel channelA = a.createChannel("rtm-test", alice);
        RtmChannel channelB = b.createChannel("rtm-test", bob);
        channelA.join(this.<Void>result());
        channelB.join(this.<Void>result());
        for (int i = 0; i < 4; i++) {
            assertEquals("ok", nextResult());
        }
        assertEquals("joined bob", alice.next());

        a.addOrUpdateLocalUserAttributes(Collections.singletonList(new RtmAttribute("role", "1")), null);
        b.getUserAttributes("alice", this.<List<RtmAttribute>>result());
        RtmAttribute role = ((List<RtmAttribute>) nextResult()).get(0);
        assertEquals("role=1", role.getKey() + "=" + role.getValue());

        channelB.getMembers(this.<List<RtmChannelMember>>result());
        List<String> ids = new ArrayList<>();
        for (RtmChannelMember member : (List<RtmChannelMember>) nextResult()) {
            ids.add(member.getUserId());
        }
        assertEquals("[alice, bob]", ids.toString());

        RtmMessage message = a.createMessage();
        message.setText("hi");
        channelA.sendMessage(message, this.<Void>result());
        assertEquals("ok", nextResult());
        assertEquals("alice: hi", bob.next());

        b.logout(null);
        assertEquals("left bob", alice.next());
        channelB.getMembers(this.<List<RtmChannelMember>>result());
        assertEquals(5, ((ErrorInfo) nextResult()).getErrorCode());
        a.logout(null);
    }
}
