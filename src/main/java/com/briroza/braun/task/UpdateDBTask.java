/*
 * Supplies file data for a bizKey to a caller one JSON string at a time: local pictures first,
 * then the server's file list. Helpers download a single file and upload one. Every result flows
 * through DataCallBack.onSuccess, so one call may fire it many times. Failures are signalled by ""
 * or "false", or not at all. The shared instance lives in a static field and keeps the Context it
 * was first created with.
 */
package com.briroza.braun.task;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.briroza.braun.module.BizKeyModel;
import com.briroza.braun.module.UploadMode;
import com.briroza.braun.okhttp.callback.FileCallBack;
import com.briroza.braun.okhttp.callback.StringCallback;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.DialogUtils;
import com.briroza.braun.util.FileUtils;
import com.briroza.braun.util.HttpManager;

import java.io.File;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDBTask {

    public static UpdateDBTask task;

    private Context context;
    private DialogUtils progressDialogUtil;

    /**
     * Lazily creates the shared instance; later calls return it and ignore their context argument.
     */
    public static UpdateDBTask getInstance(Context context) {

        if (task == null) {
            task = new UpdateDBTask(context);
        }
        return task;

    }

    public UpdateDBTask(Context context) {
        this.context = context;
        progressDialogUtil = DialogUtils.getInstants();
    }

    public interface SysQtDataCallBack {
        void onSuccess(boolean flag);
    }

    public interface DataCallBack {
        void onSuccess(String response);
    }

    /**
     * An empty or null bizkey returns with no callback. Local files are reported synchronously
     * before the request is sent, so local entries always arrive before remote ones.
     */
    public void getFileListByBizKey(final String bizkey, final DataCallBack callBack) {
        if(TextUtils.isEmpty(bizkey)){
            return;
        }
        getLocalFile(bizkey,callBack);
        String url = CommConstants.BASE_URL + "/dms/file/getFileListByBizKeys?bizKeys=" +bizkey;
        HttpManager.getJsonWithToken(url, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // Calling super keeps the expired-credential broadcast from StringCallback.
                super.onError(call, e);
                e.printStackTrace();
            }

            @Override
            public void onResponse(String response) throws JSONException {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean result = jsonObject.optBoolean("result");
                    if (result) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        // The list sits under a key equal to the bizkey itself; a missing key or
                        // data object throws and is swallowed by the catch below.
                        JSONArray array = data.getJSONArray(bizkey);
                        if(array.length()>0) {
                            // One model is refilled and serialized per entry, so each onSuccess
                            // carries one file. A missing field ends the loop, but entries already
                            // sent stand.
                            BizKeyModel bizKeyModel = new BizKeyModel();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                String id = object.getString("id");
                                String bizKey = object.getString("bizKey");
                                String fileUrl = object.getString("fileUrl");
                                String fileName = object.getString("fileName");
                                JSONObject fileEntity = object.getJSONObject("fileEntity");
                                String fileSizeFormat = fileEntity.getString("fileSizeFormat");
                                String fileExtension = fileEntity.getString("fileExtension");
                                bizKeyModel.setId(id);
                                bizKeyModel.setBizKey(bizKey);
                                bizKeyModel.setFileUrl(fileUrl);
                                bizKeyModel.setFileName(fileName);
                                bizKeyModel.setFileSizeFormat(fileSizeFormat);
                                bizKeyModel.setFileExtension(fileExtension);
                                callBack.onSuccess(JSON.toJSONString(bizKeyModel));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Lists SD_DATA_PIC + bizKey (plain concatenation) and sends each non-temporary entry as
     * base64Str, bizKey and fileName. A missing or empty directory produces no callback.
     */
    private void getLocalFile(String bizKey,DataCallBack callBack){
        File file = new File(CommConstants.SD_DATA_PIC + bizKey);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null && files.length>0) {
                for(File f:files) {
                    String filePath = f.getAbsolutePath();
                    // temporary files are skipped
                    if (filePath.contains("_temp.")) {
                    }else{
                        com.alibaba.fastjson.JSONObject object= new com.alibaba.fastjson.JSONObject();
                        object.put("base64Str",FileUtils.getBase64Pic(filePath));
                        object.put("bizKey",bizKey);
                        object.put("fileName",f.getName());
                        callBack.onSuccess(JSON.toJSONString(object));
                    }
                }
            }
        }
    }

    /**
     * Creates the directory if needed and returns with no callback when the file already exists; a
     * download error reports an empty string.
     */
    private void downloadFile(String url, String destFileDir, String fileName,final BizKeyModel bizKeyModel, final DataCallBack callBack) {
        File file = new File(destFileDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (new File(destFileDir + "/" + fileName).exists()) {
            return;
        }
        HttpManager.downloadFile(url, new FileCallBack(destFileDir, fileName) {
            @Override
            public void inProgress(float progress, long total) {

            }

            @Override
            public void onError(Call call, Exception e) {
                if(callBack!=null){
                    callBack.onSuccess("");
                }
            }

            @Override
            public void onResponse(File response) throws JSONException {
                if(callBack!=null){
                    com.alibaba.fastjson.JSONObject object= JSON.parseObject(JSON.toJSONString(bizKeyModel));

                    // The match is case-sensitive, so "JPG" gets an empty base64Str. The image
                    // path is rebuilt from the model's bizKey and fileName under SD_DATA_PIC, not
                    // from destFileDir.
                    if (bizKeyModel.getFileExtension().equals("jpg") || bizKeyModel.getFileExtension().equals("png") || bizKeyModel.getFileExtension().equals("jpeg")) {
                        String bizKey = bizKeyModel.getBizKey();
                        String fileName = bizKeyModel.getFileName();
                        String filePath = CommConstants.SD_DATA_PIC + bizKey + "/" +fileName;
                        object.put("base64Str",FileUtils.getBase64Pic(filePath));
                    }else{
                        object.put("base64Str","");
                    }

                    callBack.onSuccess(JSON.toJSONString(object));
                }
            }
        });
    }

    /**
     * Uploads SD_DATA_PIC/bizKey/fileName; reports "false" on error, or the reply's
     * "bizKey,fileName" on success, e.g. "k1,a.png".
     */
    public void uploadFile(String bizKey,String fileName,final DataCallBack callBack){
        String filePath = CommConstants.SD_DATA_PIC + bizKey + "/" +fileName;
        HttpManager.uploadFile(null, new File(filePath), new UploadCallback<UploadMode>() {
            @Override
            public void onError(Exception e) {
                callBack.onSuccess("false");
            }

            @Override
            public void onResponse(UploadMode response) throws JSONException {
                callBack.onSuccess(response.getBizKey()+","+response.getFileName());
            }
        });
    }

}
