// Stand-in for the Agora RTM SDK's RtmFileMessage: only named in listener signatures; nothing sends files.
package io.agora.rtm;

public abstract class RtmFileMessage extends RtmMessage {
}
