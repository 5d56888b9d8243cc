// Stand-in for the Agora RTM SDK's RtmImageMessage: only named in listener signatures; nothing sends images.
package io.agora.rtm;

public abstract class RtmImageMessage extends RtmMessage {
}
