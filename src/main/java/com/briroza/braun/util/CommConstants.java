/*
 * Holds the app's server endpoints and storage paths as static strings, filled in by initHost from
 * the manifest meta-data of the running package. Until initHost runs, most URL fields are empty
 * strings or null, so it must be called with a Context before any of them is read. It reads
 * BASE_URL, IDOC_VIEW_URL and WEIXIN_APP_ID from meta-data, builds every endpoint by appending a
 * fixed path to BASE_URL, then creates the external-storage and cache folders. Finally it copies
 * the document-view URL, the DMS base URL and the upload folder into the imported Constant class
 * so that library shares the same values.
 */
package com.briroza.braun.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import io.agora.propeller.Constant;

import java.io.File;

public class CommConstants {

    public static final String VERSION_JS = "version_js";
    public static final String VERSION_CANCEL_UPGRADE = "version_cancel_upgrade";
    public static final String SIMPLE_LOGIN_ACTION = "simple.login.receive";
    public static final String KEY_BLESS = "key_bless_";
    public static String WEIXIN_APP_ID;
    /**
     * Computed once at class load. IMAGE_PATH, FILE_PATH and DB_DOWNLOAD are concatenated from it
     * at that moment, so assigning ROOT_PATH later does not change them.
     */
    public static String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qt_dir";
    public static String IMAGE_PATH = ROOT_PATH + "/image";
    public static String FILE_PATH = ROOT_PATH + "/file";
    public static String DB_DOWNLOAD = ROOT_PATH + "/db/";
    /**
     * Fields set to an empty string stay empty, and fields with no initialiser stay null, until
     * initHost assigns them.
     */
    public static String IDOC_VIEW_URL = "";
    public static String BASE_URL = "";
    public static String DMS_BASE_URL = "";
    public static String URL_UPLOAD = "";
    public static String URL_APP_INIT_INFO = "";
    public static String URL_JS_VERSION = "";
    public static String URL_SMS_CODE = "";
    public static String URL_REG_CODE = "";
    public static String URL_REG = "";
    public static String URL_LOGIN_VERIFY;
    public static String URL_FIRST_QUESTION = "";
    public static String URL_NEXT_QUESTION = "";
    public static String URL_START_INTERVIEW = "";
    public static String URL_SAVE_ROOM_SID = "";
    public static String URL_END_INTERVIEW = "";
    public static String URL_BEGIN_QUESTION = "";
    public static String URL_SAVE_LOG = "";
    public static String URL_UPDATE_DEVICE;
    //sso登录
    public static String URL_SSO_LOGIN;
    public static String URL_USER_INFO;
    public static String URL_LOADING_MSG;
    public static String URL_DOWN;
    //二维码识别
    public static String URL_QRSSOURL;
    //邀约面试
    public static String URL_START_DEALER_INTERVIEW = "";
    public static String URL_FQUESTION = "";
    public static String URL_INTERVIEW_QUESTION = "";
    public static String URL_DEALER_INTERVIEW_TIME = "";
    public static String URL_END_DEALER_INTERVIEW = "";
    public static String URL_SAVE_DEALER_LOG = "";

    //组织机构接口
    public static String URL_DELTA_ORG_LIST;
    public static String URL_FULL_ORG_LIST;
    public static String URL_ALERT_RECORD_INFO = "";
    public static String URL_TALK_RECORD_PRE_FILES = "";
    public static String URL_SAVE_ROOM_MESSAGE = "";
    public static String URL_GET_ROOM_MESSAGE = "";
    public static String URL_GET_ALL_MEMBERS = "";
    public static String URL_GET_ADD_MEMBERS = "";
    public static String URL_SEARCH_MEMBERS = "";
    public static String URL_DICT_LIST = "";
    public static String URL_VIP_CODE;

    /**
     * Cache subfolder paths, null until initHost builds them from getExternalCacheDir().
     */
    public static String SD_DATA_VIDEO;
    public static String SD_DATA_MP3;
    public static String SD_DATA_PIC;
    public static String SD_DATA_WEB;
    public static String SD_UPLOAD;
    public static String SD_DOWNLOAD;
    public static final String cur_version_js = "1.0.5";

    public static String AGREEMENT_URL = "https://www.sample-portal.example/app/useManual";//用戶協議


    /**
     * Fixed strings that initHost never touches, unlike the URL fields above.
     */
    public static final String TOKEN = "token";
    public static final String USERID = "id";
    public static final String USERNAME = "username";
    public static final String EMPNAME = "empName";
    public static final String VERSION = "version";
    public static final String USERTYPE = "userType";
    public static final String NICKNAME = "nickname";

    public static String PRIVACY_POLICY_URL = "https://www.sample-portal.example/app/privateItem";//隐私政策

    /**
     * Must run before any URL or SD_ path is used. Calling it again recomputes everything from the
     * current meta-data and recreates any missing folders.
     */
    public static void initHost(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Log.e("baseapplicatin", context.getPackageName());
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager
                    .GET_META_DATA);
            // getString returns null for a missing key. If BASE_URL is null, string concatenation
            // makes every derived URL start with the text "null".
            WEIXIN_APP_ID = applicationInfo.metaData.getString("WEIXIN_APP_ID");
            BASE_URL = applicationInfo.metaData.getString("BASE_URL");
            IDOC_VIEW_URL = applicationInfo.metaData.getString("IDOC_VIEW_URL");
            // Each endpoint is BASE_URL plus a fixed path: with BASE_URL "X", URL_FULL_ORG_LIST
            // becomes "X/sys/addressBook/getFullOrgList". URLs ending in "=" expect the caller to
            // append a value, here the last update time.
            URL_DELTA_ORG_LIST = BASE_URL + "/sys/addressBook/getDeltaOrgUserData?lastUpdateTime=";
            URL_FULL_ORG_LIST = BASE_URL + "/sys/addressBook/getFullOrgList";
            // URL_UPLOAD and URL_DOWN are built from this base, so URL_DOWN holds the same text as
            // DMS_BASE_URL.
            DMS_BASE_URL = BASE_URL + "/dms";
            URL_UPLOAD = DMS_BASE_URL + "/file/uploadFile?bizType=android";
            URL_APP_INIT_INFO = BASE_URL + "/service/appVersion/getAppUpgradeInfo";
            URL_SMS_CODE = BASE_URL + "/auth/account/getLoginValidCode";
            URL_REG_CODE = BASE_URL + "/auth/account/getRegValidCode";
            URL_REG = BASE_URL + "/auth/account/saveRegEmpByValidCode";
            URL_JS_VERSION = BASE_URL + "/h5/eopx-qt-app/app.json";
            // Positional String.format template taking six arguments: mobile and code, then device
            // code, model and version, with grant_type last as %6$s even though it appears third
            // in the query.
            URL_LOGIN_VERIFY = BASE_URL + "/auth/mobile/token/sms?mobile=SMS@%1$s&code=%2$s&grant_type=%6$s&device_type=android&device_code=%3$s&device_model=%4$s&device_version=%5$s";
            URL_VIP_CODE = BASE_URL + "/tower/tower-vip/judgeUser?loginCode=";
            URL_FIRST_QUESTION = BASE_URL + "/tower/question/queryAgoraFQuestion?" +
                    "interviewRecordId=";
            URL_NEXT_QUESTION = BASE_URL + "/tower/question/saveInterviewQuestionInfo";
            URL_START_INTERVIEW = BASE_URL + "/tower/interviewRecord/startInterview?" +
                    "interviewRecordId=";
            // Template whose %1$s and %2$s take the room id and the sid, in that order.
            URL_SAVE_ROOM_SID = BASE_URL + "/tower/agora/cloudRecording/saveRoomSid?roomId=" +
                    "%1$s&sid=%2$s";
            URL_END_INTERVIEW = BASE_URL + "/tower/interviewRecord/endInterview?interviewRecordId=";
            URL_BEGIN_QUESTION = BASE_URL + "/tower/interviewRecord/beginQuestion?interviewRecordId=";
            URL_SAVE_LOG = BASE_URL + "/tower/agoraLog/saveLog";
            URL_UPDATE_DEVICE = BASE_URL + "/sys/userDevice/updatePushCode";
            URL_SSO_LOGIN = BASE_URL + "/tower/dms-sso/generateSamlRequest?type=app";
            // The user id goes into %1$s as a path segment rather than a query parameter.
            URL_USER_INFO = BASE_URL + "/sys/empUser/%1$s";
            URL_LOADING_MSG = BASE_URL + "/service/picture/getLoading/app";
            URL_DOWN = BASE_URL + "/dms";
            URL_QRSSOURL = BASE_URL + "/tower/qrcodeapp/getQRSSOUrl?url=";
            URL_START_DEALER_INTERVIEW = BASE_URL + "/interview/interview-dealer/beginQuestion?interviewRecordId=";
            URL_FQUESTION = BASE_URL + "/interview/interview-dealer/queryAgoraFQuestion?interviewRecordId=";
            URL_INTERVIEW_QUESTION = BASE_URL + "/interview/interview-dealer/saveInterviewQuestionInfo";
            URL_DEALER_INTERVIEW_TIME = BASE_URL + "/interview/interview-dealer/startInterview?interviewRecordId=";
            URL_END_DEALER_INTERVIEW = BASE_URL + "/interview/interview-dealer/endInterview?interviewRecordId=";
            URL_SAVE_DEALER_LOG = BASE_URL + "/interview/agoraLog/saveLog";
            URL_ALERT_RECORD_INFO = BASE_URL + "/tower/interviewRecord/alertRecordInfo?" +
                    "interviewRecordId=";
            URL_TALK_RECORD_PRE_FILES = BASE_URL + "/talk/talkRecord/getTalkRecordPreFiles" +
                    "?recordId=";
            URL_SAVE_ROOM_MESSAGE = BASE_URL + "/talk/talkRoomMsg/saveRoomMessage";
            URL_GET_ROOM_MESSAGE = BASE_URL + "/talk/talkRoomMsg/getRoomMessage?recordId" +
                    "=%1$s&roomId=%2$s";
            URL_GET_ALL_MEMBERS = BASE_URL + "/talk/talkRoom/getAllMember?recordId=";
            URL_GET_ADD_MEMBERS = BASE_URL + "/talk/talkRoom/addMember";
            URL_SEARCH_MEMBERS = BASE_URL + "/sync/addressBook/search/user-single";
            // Ends with a slash so the caller can append a path segment.
            URL_DICT_LIST = BASE_URL + "/sys/dictData/getDictList/";

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // mkdirs creates any missing parent folders too; its boolean result is not checked.
        File rootDir = new File(ROOT_PATH);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        // getExternalCacheDir() is called once per path. Each string ends with a slash so file
        // names can be appended directly.
        SD_UPLOAD = context.getExternalCacheDir() + "/upload/";
        SD_DOWNLOAD = context.getExternalCacheDir() + "/download/";
        SD_DATA_PIC = context.getExternalCacheDir() + "/data/pic/";
        SD_DATA_MP3 = context.getExternalCacheDir() + "/data/mp3/";
        SD_DATA_VIDEO = context.getExternalCacheDir() + "/data/video/";
        SD_DATA_WEB = context.getExternalCacheDir() + "/data/";
        File video = new File(SD_DATA_VIDEO);
        if (!video.exists()) {
            video.mkdirs();
        }
        File mp3 = new File(SD_DATA_MP3);
        if (!mp3.exists()) {
            mp3.mkdirs();
        }
        File pic = new File(SD_DATA_PIC);
        if (!pic.exists()) {
            pic.mkdirs();
        }
        // SD_DATA_WEB is the parent of the pic, mp3 and video folders, so once those mkdirs calls
        // succeed it already exists and this check is normally skipped.
        File web = new File(SD_DATA_WEB);
        if (!web.exists()) {
            web.mkdirs();
        }
        File down = new File(SD_DOWNLOAD);
        if (!down.exists()) {
            down.mkdirs();
        }
        File up = new File(SD_UPLOAD);
        if (!up.exists()) {
            up.mkdirs();
        }
        // Runs after the try block, so on a failed lookup the Constant fields receive the earlier
        // IDOC_VIEW_URL and DMS_BASE_URL values, which are empty strings on a first call.
        Constant.IDOCVIEWURL = IDOC_VIEW_URL;
        Constant.DMS_BASE_URL = DMS_BASE_URL;
        Constant.DMS_UPLOAD_PATH = SD_UPLOAD;
    }
}
