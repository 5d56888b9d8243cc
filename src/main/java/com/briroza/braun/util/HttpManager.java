/*
 * Wraps the OkHttpUtils builder for the app's JSON GET and POST calls, file downloads and uploads.
 * Each method builds one request and passes the caller's callback to execute, so results arrive
 * later through that callback. The "WithToken" variants add an authorization header of "Bearer "
 * plus the value MFSPHelper holds under "token", read each time a request is built. uploadFile
 * also turns the server's JSON reply into an UploadMode before passing it on.
 */
package com.briroza.braun.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briroza.braun.module.UploadMode;
import com.briroza.braun.okhttp.OkHttpUtils;
import com.briroza.braun.okhttp.callback.FileCallBack;
import com.briroza.braun.okhttp.callback.StringCallback;
import com.briroza.braun.task.UploadCallback;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;

public class HttpManager {

    private static final String TAG = "HttpManager";

    /*
     * 获取网络数据(无参)
     */
    public static void getJson(String url, StringCallback stringCallback) {
        OkHttpUtils.get().url(url).build().execute(stringCallback);
    }

    /**
     * 携带token的Get请求(无参)
     *
     * @param url
     * @param stringCallback
     */
    public static void getJsonWithToken(String url, StringCallback stringCallback) {
        // The token is read on every call, so a newly stored token is used by the next request
        // without any other setup.
        OkHttpUtils.get().url(url).addHeader("authorization", "Bearer " + MFSPHelper.getString("token")).build().execute(stringCallback);
    }

    /**
     * POST请求
     *
     * @param url
     * @param json
     * @param stringCallback
     */
    public static void postJson(String url, String json, StringCallback stringCallback) {
        // The json string is sent unchanged as the body, so the caller must serialize it first.
        OkHttpUtils.postString().mediaType(MediaType.parse("application/json; charset=utf-8"))
                .url(url)
                .content(json)
                .build()
                .execute(stringCallback);
    }

    /**
     * 携带Token的post请求
     *
     * @param url
     * @param json
     * @param stringCallback
     */
    public static void postJsonWithToken(String url, String json, StringCallback stringCallback) {
        OkHttpUtils.postString().addHeader("authorization", "Bearer " + MFSPHelper.getString("token")).mediaType(MediaType.parse("application/json; charset=utf-8"))
                .url(url)
                .content(json)
                .build()
                .execute(stringCallback);
    }


    /*
     * 文件下载
     */
    public static void downloadFile(String fileUrl, FileCallBack fileCallBack) {
        // 直接调用okhttputils 下载文件
        OkHttpUtils.get().url(fileUrl).build().readTimeOut(5 * 60 * 1000L).writeTimeOut(5 * 60 * 1000L).execute(fileCallBack);
    }

    /**
     * Sends the file as multipart part "file", under its own name, with params to
     * CommConstants.URL_UPLOAD. callback.onResponse gets null when the reply lacks "fileUpload",
     * and onError gets any network or parsing exception.
     */
    public static void uploadFile(Map<String, String> params, File file, UploadCallback callback) {
        OkHttpUtils
                .postWithToken()
                .addFile("file", file.getName(), file)
                .url(CommConstants.URL_UPLOAD)
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        // Stays null unless the "fileUpload" branch runs, so callers must treat a
                        // null mode as a reply without file data.
                        UploadMode mode = null;
                        try {
                            // A body that is not JSON makes parseObject throw, which is caught
                            // below and reported through onError instead of onResponse.
                            JSONObject object = JSON.parseObject(response);
                            if (StringUtils.notEmpty(object)) {
                                if (object.containsKey("fileUpload")) {

                                    mode = new UploadMode();
                                    JSONObject fileUpload = object.getJSONObject("fileUpload");
                                    String bizKey = fileUpload.getString("bizKey");
                                    mode.setBizKey(bizKey);
                                    String fileUrl = fileUpload.getString("fileUrl");
                                    String fileName = fileUpload.getString("fileName");
                                    mode.setFileName(fileName);
                                    mode.setFileUrl(fileUrl);

                                    // fastjson returns null for a missing key, so a reply without
                                    // "fileEntity" fails on the next line and goes to onError
                                    // rather than yielding a partial mode.
                                    JSONObject fileEntity = fileUpload.getJSONObject("fileEntity");

                                    long fileSize = fileEntity.getLongValue("fileSize");
                                    mode.setFileSize(fileSize);
                                    String fileExtension = fileEntity.getString("fileExtension");
                                    mode.setFileExtension(fileExtension);
                                    String fileSizeFormat = fileEntity.getString("fileSizeFormat");
                                    mode.setFileSizeFormat(fileSizeFormat);
                                    // The first frame is always blank here, because nothing in the
                                    // reply fills it.
                                    mode.setFirstFrame("");
                                    String fileMetaMap = fileEntity.getString("fileMetaMap");
                                    mode.setFileMetaMap(fileMetaMap);
                                }
                            }
                            // This call is inside the try, so an exception thrown by the caller's
                            // own onResponse is also passed to callback.onError.
                            callback.onResponse(mode);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onError(e);
                        }
                    }
                });
    }
}
