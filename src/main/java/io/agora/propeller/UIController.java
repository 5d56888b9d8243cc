/*
 * Declares the network requests and a few app actions as one interface, leaving the transport to
 * implementers. Every method except startWebViewActivity reports back through CallBack, with
 * onSuccess receiving the response as a String and onError receiving an Exception. Most methods
 * take a single String payload, while get, postJson and postJson2 also take a Context and an
 * explicit url.
 */
package io.agora.propeller;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Map;

/**
 * 网络请求帮助类
 */
public interface UIController {

    void get(Context context, String url, CallBack callBack);

    void postJson(Context context, String url, String json, CallBack callBack);
    void postJson2(Context context, String url, String json, CallBack callBack);

    void startWebViewActivity(Context context, Intent intent);
    /**
     * Unlike the url-based calls, the upload takes no Context or url, only the file and callback.
     */
    void uploadFile(File file, CallBack callBack);

    void saveRoomMessage(String data, CallBack callBack);

    /**
     * Query conditions are passed as string key-value pairs rather than as one serialized payload.
     */
    void searchMember(Map<String, String> params, CallBack callBack);
    void getRoomMessage(String recordId, String roomId, CallBack callBack);

    void addMember(String data, CallBack callBack);

    //获取轮巡的成员信息
    void getTalkMembers(String data, CallBack callBack);
    void getAlertRecordInfo(String data, CallBack callBack);
    void getTalkRecordPreFiles(String data, CallBack callBack);

    void getDictList(String data, CallBack callBack);

    //获取第一个提问的问题
    void getFirstQuestion(String data, CallBack callBack);

    //获取下一个问题
    void getNextQuestion(String data, CallBack callBack);

    //获取经办人面试时间
    void getDealerInterviewTime(String data, CallBack callBack);

    //获取所有人面试时间
    void getInterviewTime(String data, CallBack callBack);

    //获取经办人结束面试时间
    void getEndDealerInterviewTime(String data, CallBack callBack);

    //获取所有人结束面试时间
    void getEndInterviewTime(String data, CallBack callBack);

    //开始提问通知
    void beginQuestion(String data, CallBack callBack);

    //经办人开始提问通知
    void beginDealerQuestion(String data, CallBack callBack);

    //经办人提问下一个问题
    void getNQuestion(String data, CallBack callBack);

    //经办人提问第一个问题
    void getFQuestion(String data, CallBack callBack);

    void saveRoomIdSid(String liveId, String roomSid, CallBack callBack);

    void saveLog(String userId, String remark, CallBack callBack);

    /**
     * 回调接口
     */
    interface CallBack {
        /**
         * 当成功返回的时候
         *
         * @param result
         */
        void onSuccess(String result);

        /**
         * 当失败返回的时候
         *
         * @param e
         */
        void onError(Exception e);
    }
}
