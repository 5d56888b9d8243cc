// Stand-in for the Agora RTM SDK's RtmMediaOperationProgress: only named in listener signatures.
package io.agora.rtm;

public class RtmMediaOperationProgress {
}
