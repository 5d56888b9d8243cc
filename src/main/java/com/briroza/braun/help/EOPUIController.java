/*
 * Implements UIController by turning each request method into one asynchronous HTTP call through
 * OkHttpUtils, with the raw response text handed back through the caller's CallBack. No state is
 * kept between calls. Each method builds its request and attaches a StringCallback that forwards
 * onError to callBack.onError and onResponse to callBack.onSuccess. Each method returns before the
 * call completes. Requests use one of three header schemes: a Basic header from
 * Constant.AGORA_RECORD_TOKEN (postJson, get), a Bearer header from the stored "token" preference
 * (postJson2), or one of the WithToken builders, to which this class adds no header of its own.
 */
package com.briroza.braun.help;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.briroza.braun.okhttp.OkHttpUtils;
import com.briroza.braun.okhttp.callback.StringCallback;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.MFSPHelper;
import com.briroza.braun.view.MainActivity;

import io.agora.propeller.Constant;
import io.agora.propeller.UIController;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;

/**
 * None of the methods parse the response, so callers get the body string and decide for themselves
 * what it means. A method that calls callBack without a null check needs a non-null callBack. A
 * method that checks lets the caller pass null when it does not care about the result.
 */
public class EOPUIController implements UIController {

    @Override
    public void startWebViewActivity(Context ctx, Intent intent) {
        // setClass replaces any component the intent already named, so the launch always goes to
        // MainActivity. The caller's action, data and extras stay on the intent and reach that
        // screen.
        intent.setClass(ctx, MainActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    public void postJson(Context context, String url, String json, final CallBack callBack) {
        // Posts json as the request body to whatever absolute url the caller gives, with content
        // type application/json in UTF-8. Authorisation is the Basic scheme followed directly by
        // Constant.AGORA_RECORD_TOKEN.
        OkHttpUtils.postString()
                .addHeader("Authorization", "Basic " + Constant.AGORA_RECORD_TOKEN)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .url(url)
                .content(json)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        // super.onError runs before the caller is told, so the base
                        // StringCallback's own error handling always happens first. callBack is
                        // used without a check, so it must be non-null for this method.
                        super.onError(call, e);
                        callBack.onError(e);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        // The response text is passed on unparsed. Working out whether the payload
                        // reports a server-side problem is left to the caller's onSuccess.
                        callBack.onSuccess(response);
                    }
                });
    }

    @Override
    public void postJson2(Context context, String url, String json, final CallBack callBack) {
        // Sends the same JSON POST as postJson, but as a Bearer token read from the "token"
        // preference each time the method runs, so a newly stored token applies from the next
        // request. HTTP header names are case-insensitive, so the lower-case "authorization" means
        // the same as the capitalised form used elsewhere.
        OkHttpUtils.postString().addHeader("authorization", "Bearer " + MFSPHelper.getString("token"))
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .url(url)
                .content(json)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        callBack.onError(e);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        callBack.onSuccess(response);
                    }
                });
    }

    @Override
    public void get(Context context, String url, final CallBack callBack) {
        // Sends a GET with the same Basic header as postJson and no body. The url is used exactly
        // as given, so any query string must already be part of it.
        OkHttpUtils.get()
                .addHeader("Authorization", "Basic " + Constant.AGORA_RECORD_TOKEN)
                .url(url)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        callBack.onError(e);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        callBack.onSuccess(response);
                    }
                });
    }

    @Override
    public void beginQuestion(String ids, final CallBack callBack) {
        // ids is appended straight onto URL_BEGIN_QUESTION with no separator and no encoding. The
        // caller must therefore pass it in exactly the form the final URL needs.
        OkHttpUtils.getWithToken()
                .url(CommConstants.URL_BEGIN_QUESTION + ids)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        callBack.onError(e);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        callBack.onSuccess(response);
                    }
                });
    }

    @Override
    public void getFirstQuestion(String ids, final CallBack callBack) {
        // Uses the same appended-id GET as beginQuestion, against URL_FIRST_QUESTION. Its
        // counterpart getNextQuestion sends its input as a POST body instead of in the URL.
        OkHttpUtils.getWithToken()
                .url(CommConstants.URL_FIRST_QUESTION + ids)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        callBack.onError(e);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        callBack.onSuccess(response);
                    }
                });
    }

    @Override
    public void getNextQuestion(String json, final CallBack callBack) {
        // The next question is requested by POSTing the caller's json to a fixed URL. Whatever
        // identifies the current position must therefore be inside that json rather than in the
        // path.
        OkHttpUtils.postStringWithToken().url(CommConstants.URL_NEXT_QUESTION)
                .content(json)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        callBack.onError(e);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        callBack.onSuccess(response);
                    }
                });

    }

    @Override
    public void getInterviewTime(String ids, final CallBack callBack) {
        // Uses the appended-id GET pattern against URL_START_INTERVIEW. getEndInterviewTime pairs
        // with it, but that method tolerates a null callBack and this one does not.
        OkHttpUtils.getWithToken()
                .url(CommConstants.URL_START_INTERVIEW + ids)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        callBack.onError(e);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        callBack.onSuccess(response);
                    }
                });

    }

    @Override
    public void getEndInterviewTime(String ids, final CallBack callBack) {
        // Same request shape as getInterviewTime, against URL_END_INTERVIEW.
        OkHttpUtils.getWithToken()
                .url(CommConstants.URL_END_INTERVIEW + ids)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        // The null check lets callers pass no callBack here. An error then runs
                        // only the base handling in super.onError and is otherwise dropped.
                        if (callBack != null) {
                            callBack.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }
                    }
                });

    }

    @Override
    public void saveRoomIdSid(String ids, String sid, final CallBack callBack) {
        // String.format fills ids and then sid into the URL_SAVE_ROOM_SID template in argument
        // order, so swapping the two arguments swaps their places in the URL. The POST carries no
        // body of its own, so both values travel only in the URL.
        OkHttpUtils.postWithToken()
                .url(String.format(CommConstants.URL_SAVE_ROOM_SID, ids, sid))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if (callBack != null) {
                            callBack.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        if (callBack != null)
                            callBack.onSuccess(response);
                    }
                });
    }

    @Override
    public void beginDealerQuestion(String ids, final CallBack callBack) {
        // Same appended-id GET as beginQuestion, against URL_START_DEALER_INTERVIEW. Like
        // beginQuestion, it requires a non-null callBack.
        OkHttpUtils.getWithToken()
                .url(CommConstants.URL_START_DEALER_INTERVIEW + ids)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        callBack.onError(e);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        callBack.onSuccess(response);
                    }
                });
    }

    @Override
    public void getFQuestion(String ids, final CallBack callBack) {
        // Pairs with getNQuestion the same way getFirstQuestion pairs with getNextQuestion: an id
        // appended to a GET here, then a JSON body POSTed there.
        OkHttpUtils.getWithToken()
                .url(CommConstants.URL_FQUESTION + ids)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        callBack.onError(e);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        callBack.onSuccess(response);
                    }
                });
    }

    @Override
    public void getNQuestion(String json, final CallBack callBack) {
        // POSTs the caller's json to the fixed URL_INTERVIEW_QUESTION as application/json in
        // UTF-8. As in getNextQuestion, nothing is added to the path.
        OkHttpUtils.postStringWithToken().url(CommConstants.URL_INTERVIEW_QUESTION)
                .content(json)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        callBack.onError(e);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        callBack.onSuccess(response);
                    }
                });

    }

    @Override
    public void getDealerInterviewTime(String ids, final CallBack callBack) {
        // Appends ids to URL_DEALER_INTERVIEW_TIME. Its partner getEndDealerInterviewTime is the
        // null-tolerant one of the pair.
        OkHttpUtils.getWithToken()
                .url(CommConstants.URL_DEALER_INTERVIEW_TIME + ids)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        callBack.onError(e);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        callBack.onSuccess(response);
                    }
                });
    }

    @Override
    public void getEndDealerInterviewTime(String ids, final CallBack callBack) {
        // Same request as getDealerInterviewTime but against URL_END_DEALER_INTERVIEW. A missing
        // callBack is skipped on both success and error.
        OkHttpUtils.getWithToken()
                .url(CommConstants.URL_END_DEALER_INTERVIEW + ids)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if (callBack != null) {
                            callBack.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }
                    }
                });

    }

    @Override
    public void saveLog(String dealerId, String json, final CallBack callBack) {
        // dealerId only chooses the endpoint and is not sent. For example, null or "" keeps
        // URL_SAVE_LOG, while "42" switches to URL_SAVE_DEALER_LOG, because TextUtils.isEmpty
        // treats null and zero length alike.
        String url = CommConstants.URL_SAVE_LOG;
        if (!TextUtils.isEmpty(dealerId)) {
            url = CommConstants.URL_SAVE_DEALER_LOG;
        }
        OkHttpUtils.postStringWithToken().url(url)
                .content(json)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        // Unlike most of the later methods, this one calls callBack without a
                        // check, so saveLog needs a non-null callBack.
                        callBack.onError(e);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        callBack.onSuccess(response);
                    }
                });
    }

    @Override
    public void getAlertRecordInfo(String talkRecordId, final CallBack callBack) {
        // talkRecordId is appended raw to URL_ALERT_RECORD_INFO. Both outcomes are skipped when
        // callBack is null.
        OkHttpUtils.getWithToken()
                .url(CommConstants.URL_ALERT_RECORD_INFO + talkRecordId)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if (callBack != null)
                            callBack.onError(e);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        if (callBack != null)
                            callBack.onSuccess(response);
                    }
                });
    }

    @Override
    public void getTalkMembers(String talkRecordId, final CallBack callBack) {
        // Uses the same appended talkRecordId GET pattern against URL_GET_ALL_MEMBERS. addMember
        // and searchMember are the other member calls, and they send a body or parameters instead.
        OkHttpUtils.getWithToken()
                .url(CommConstants.URL_GET_ALL_MEMBERS + talkRecordId)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if (callBack != null)
                            callBack.onError(e);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        if (callBack != null)
                            callBack.onSuccess(response);
                    }
                });
    }

    @Override
    public void getTalkRecordPreFiles(String talkRecordId, final CallBack callBack) {
        // Appends talkRecordId to URL_TALK_RECORD_PRE_FILES. Whatever list the server returns
        // reaches the caller as unparsed text.
        OkHttpUtils.getWithToken()
                .url(CommConstants.URL_TALK_RECORD_PRE_FILES + talkRecordId)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if (callBack != null) {
                            callBack.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        if (callBack != null)
                            callBack.onSuccess(response);
                    }
                });
    }

    @Override
    public void saveRoomMessage(String json, final CallBack callBack) {
        // Stores a room message by POSTing the caller's json. getRoomMessage reads messages back
        // by record and room id in the URL.
        OkHttpUtils.postStringWithToken()
                .url(CommConstants.URL_SAVE_ROOM_MESSAGE)
                .content(json)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if (callBack != null) {
                            callBack.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }
                    }
                });
    }

    @Override
    public void getRoomMessage(String recordId, String roomId, final CallBack callBack) {
        // String.format places recordId and then roomId into the URL_GET_ROOM_MESSAGE template in
        // argument order, so the call site's order matters.
        OkHttpUtils.getWithToken()
                .url(String.format(CommConstants.URL_GET_ROOM_MESSAGE, recordId, roomId))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if (callBack != null) {
                            callBack.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }
                    }
                });
    }

    @Override
    public void uploadFile(File file, final CallBack callBack) {
        // file.getName() is evaluated while the request is being built, so a null file throws
        // NullPointerException on the calling thread before any request goes out. The file is
        // attached under the name "file" with its own file name.
        OkHttpUtils.postWithToken()
                .addFile("file", file.getName(), file)
                .url(CommConstants.URL_UPLOAD)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if (callBack != null) {
                            callBack.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }
                    }
                });
    }

    @Override
    public void addMember(String json, final CallBack callBack) {
        // POSTs json to URL_GET_ADD_MEMBERS and tolerates a null callBack on both paths.
        OkHttpUtils.postStringWithToken().url(CommConstants.URL_GET_ADD_MEMBERS)
                .content(json)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if (callBack != null) {
                            callBack.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }
                    }
                });
    }

    @Override
    public void searchMember(Map<String, String> map, final CallBack callBack) {
        // The map goes to the builder's params instead of being concatenated into the URL, which
        // is different from the id-appending methods above.
        OkHttpUtils.getWithToken()
                .url(CommConstants.URL_SEARCH_MEMBERS)
                .params(map)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if (callBack != null) {
                            callBack.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }
                    }
                });
    }

    @Override
    public void getDictList(String dictType, CallBack callBack) {
        // callBack is not declared final but is effectively final, which Java 8 and later accept
        // for capture by the anonymous StringCallback. dictType is appended raw to URL_DICT_LIST.
        OkHttpUtils.getWithToken()
                .url(CommConstants.URL_DICT_LIST + dictType)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if (callBack != null) {
                            callBack.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }
                    }
                });
    }
}
