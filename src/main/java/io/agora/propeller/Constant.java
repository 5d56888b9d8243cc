package io.agora.propeller;

/**
 * Settings and the signed-in user's details shared by the call screens.
 */
public class Constant {

    // Settings of the video service (placeholders; set the real values for a deployment).
    public static String AGORA_APP_ID = "agora_app_id_setting";
    /** Basic-auth credentials of the cloud-recording REST service. */
    public static String AGORA_RECORD_TOKEN = "agora_record_token_setting";

    public static boolean BEAUTY_EFFECT_ENABLED = true;
    public static boolean DEBUG_INFO_ENABLED = false;

    // Copied from CommConstants.initHost.
    public static String IDOCVIEWURL = "";
    public static String DMS_BASE_URL = "";
    public static String DMS_UPLOAD_PATH = "";

    // The signed-in user, set by MainActivity before a call.
    public static String userId = "";
    public static String displayName = "";
    public static String avatar = "";
    public static String sex = "";
}
