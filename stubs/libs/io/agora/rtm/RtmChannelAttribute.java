// Stand-in for the Agora RTM SDK's RtmChannelAttribute: only named in listener signatures.
package io.agora.rtm;

public class RtmChannelAttribute {
}
