package io.agora.propeller;

/**
 * Video stream details of one user, kept per uid by the meeting video adapters (MeetingVideoViewAdapter
 * stores them; nothing reads a detail yet).
 */
public class VideoInfoData {
}
