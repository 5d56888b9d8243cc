/*
 * Shows a meeting room's chat: it loads the room history, lets the user type text or pick a file
 * or image, and hands outgoing content to a SendMessageListener set by the host. Text goes
 * straight to the listener. A picked file first passes the storage check in
 * ChatFragmentPermissionsDispatcher, is resolved to a local path and uploaded, and the upload
 * result reaches the listener as an ImContent. The host then reports back through onSuccess, which
 * saves the message and shows it, or through onFailure; messages from others arrive through
 * addData. Both ids come from the newInstance arguments and are read in onCreateView, before the
 * history load and any save use them.
 */
package io.agora.openvcall.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sinping.iosdialog.dialog.utils.DialogUtils;

import io.agora.openvcall.AGApplication;
import io.agora.openvcall.R;
import io.agora.openvcall.model.ImContent;
import io.agora.openvcall.model.RtmModel;
import io.agora.openvcall.ui.layout.MeetingChatAdapter;
import io.agora.openvcall.ui.listener.TextChangedListener;
import io.agora.propeller.Constant;
import io.agora.propeller.FileUtils;
import io.agora.propeller.UIController;

import java.io.File;
import java.util.ArrayList;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * Lets the permissions library pair each NeedsPermission method with a WithCheck entry point in
 * ChatFragmentPermissionsDispatcher.
 */
@RuntimePermissions
public class ChatFragment extends BaseFragment implements View.OnClickListener, TextChangedListener.CurKeyClickedListener, View.OnTouchListener {

    /**
     * Log tag taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Read from the arguments in onCreateView and sent with the history request and every saved
     * message; stays null if the fragment was built without arguments.
     */
    private String talkRecordId;
    private String roomId;
    /**
     * Request codes that tell the two pickers apart in onActivityResult: 1 for any file, 2 for
     * images only.
     */
    protected final int REQUEST_CODE_SEND_FILE = 1;
    protected final int REQUEST_CODE_SEND_PIC = 2;
    /**
     * Set in onViewCreated and used for the keyboard, dialogs, file path resolution and the list
     * layout manager.
     */
    private Context mContext;
    private Button mAddMoreBtn;
    protected EditText mChatEditText;
    private Button mSendMsgBtn;
    /**
     * File/image menu panel: the more button shows it, and touching the message list or the input
     * field hides it.
     */
    private LinearLayout mMenuRoot;
    private RecyclerView recyclerView;
    private MeetingChatAdapter adapter;
    /**
     * May be null; then typed text and upload results are not forwarded anywhere.
     */
    private SendMessageListener sendMessageListener;

    /**
     * MIME strings for documents, spreadsheets and slides.
     */
    public class MimeType {
        //文档
        public static final String PDF = "application/pdf";
        public static final String DOC = "application/msword";
        public static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        //表格
        public static final String XLS = "application/vnd.ms-excel application/x-excel";
        public static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        //ppt幻灯片
        public static final String PPT = "application/vnd.ms-powerpoint";
        public static final String PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

    }

    /**
     * Chooses which ImContent constructor doUpload uses and whether "file" or "image" is passed to
     * the listener.
     */
    public enum FILE_TYPE {
        /**
         * 文件
         */
        FILE_TYPE_FILE,
        /**
         * 图片
         */
        FILE_TYPE_IMAGE
    }

    /**
     * Puts both ids in the argument bundle so they can be read back in onCreateView, including
     * when the fragment is recreated.
     */
    public static ChatFragment newInstance(String talkRecordId, String roomId) {
        ChatFragment fragmentOne = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putString("talkRecordId", talkRecordId);
        bundle.putString("roomId", roomId);
        fragmentOne.setArguments(bundle);
        return fragmentOne;
    }

    public void setOnSendMessageListener(SendMessageListener sendMessageListener) {
        this.sendMessageListener = sendMessageListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without arguments both ids stay null.
        if (getArguments() != null) {
            talkRecordId = getArguments().getString("talkRecordId");
            roomId = getArguments().getString("roomId");
        }
        return inflater.inflate(R.layout.layout_meeting_chat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mContext must be set before the layout manager below and the keyboard calls use it.
        mContext = getActivity();
        view.findViewById(R.id.common_top_img_left).setOnClickListener(this);
        view.findViewById(R.id.chat_more).setOnClickListener(this);
        view.findViewById(R.id.menu_file).setOnClickListener(this);
        view.findViewById(R.id.menu_img).setOnClickListener(this);
        // Both touch listeners return false in onTouch, so scrolling and focusing still happen
        // after the menu is hidden.
        view.findViewById(R.id.rv_message_list).setOnTouchListener(this);
        view.findViewById(R.id.chat_input_text).setOnTouchListener(this);
        mChatEditText = view.findViewById(R.id.chat_input_text);
        mAddMoreBtn = view.findViewById(R.id.chat_more);
        mSendMsgBtn = view.findViewById(R.id.chat_send);
        mMenuRoot = view.findViewById(R.id.menu_ll);
        recyclerView = view.findViewById(R.id.rv_message_list);
        // Each text change reports the current text to onClickedListener, which swaps the send and
        // more buttons.
        mChatEditText.addTextChangedListener(new TextChangedListener(this));
        mChatEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Keyboard send follows the same rule as the send button: empty text is ignored.
                // The input is not cleared here; saveRoomMessage clears it only after the server
                // save succeeds. Returning false leaves the key to its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String message = mChatEditText.getText().toString();
                    if (TextUtils.isEmpty(message)) {
                        return false;
                    }
                    if (sendMessageListener != null) {
                        sendMessageListener.onTextMessage(message);
                    }
                }
                return false;
            }
        });
        //发送聊天
        mSendMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input sends nothing; text that is not empty goes to the listener
                // unchanged.
                String message = mChatEditText.getText().toString();
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                if (sendMessageListener != null) {
                    sendMessageListener.onTextMessage(message);
                }
            }
        });
        // The adapter has to exist before getRoomMessage, whose callback fills it.
        adapter = new MeetingChatAdapter(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext.getApplicationContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // History is requested once each time the view is created.
        getRoomMessage();
    }

    @Override
    public void onClickedListener(String curText) {
        if (curText.length() > 0) {
            mSendMsgBtn.setVisibility(View.VISIBLE);
            mSendMsgBtn.setEnabled(true);
            mAddMoreBtn.setVisibility(View.GONE);
        } else {
            mSendMsgBtn.setEnabled(false);
            mSendMsgBtn.setVisibility(View.INVISIBLE);
            mAddMoreBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onATClickedListener() {

    }

    @Override
    public void onClick(View view) {
        // Dispatches the back button, the more button and the two menu entries.
        switch (view.getId()) {
            case R.id.common_top_img_left:
                if (goBackClickListener != null) {
                    // The keyboard is closed before handing back to the host, and only when a back
                    // listener is set.
                    closeIME(mContext, mChatEditText);
                    goBackClickListener.goBack();
                }
                break;
            case R.id.chat_more:
                mMenuRoot.setVisibility(View.VISIBLE);
                break;
            case R.id.menu_file:
                // Opens the picker at once if storage is already granted, otherwise after the user
                // grants it.
                ChatFragmentPermissionsDispatcher.needStorageWithCheck(this);
                break;
            case R.id.menu_img:
                ChatFragmentPermissionsDispatcher.needStorage2WithCheck(this);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.rv_message_list:
                closeIME(mContext, mChatEditText);
                mMenuRoot.setVisibility(View.GONE);
                break;
            case R.id.chat_input_text:
                mMenuRoot.setVisibility(View.GONE);
                break;
        }
        return false;
    }


    /**
     * Opens the system content picker for any openable file; the choice returns to
     * onActivityResult with REQUEST_CODE_SEND_FILE.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void needStorage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_SEND_FILE);
    }

    /**
     * Same as needStorage but limited to images, returning with REQUEST_CODE_SEND_PIC.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void needStorage2() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_SEND_PIC);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the dispatcher reopen the matching picker when all requested permissions were
        // granted.
        ChatFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored.
        if (resultCode == Activity.RESULT_OK) {
            //发送本地文件
            if (requestCode == REQUEST_CODE_SEND_FILE) {
                try {
                    Uri uri = null;
                    if (data != null) {
                        uri = data.getData(); // 获取用户选择文件的URI
                        String uploadDir = Constant.DMS_UPLOAD_PATH;
                        // FileUtils resolves the picked URI to a file path using the upload
                        // directory; an empty path means nothing is uploaded.
                        String filePath = FileUtils.getNewPath(mContext, uploadDir, uri);
                        if (!TextUtils.isEmpty(filePath)) {
                            doUpload(FILE_TYPE.FILE_TYPE_FILE, filePath);
                        }
                    }
                } catch (Exception e) {
                    // On a failure here no upload starts and no dialog is shown.
                    e.printStackTrace();
                }
            } else if (requestCode == REQUEST_CODE_SEND_PIC) {
                if (data == null) {
                    return;
                }
                try {
                    Uri uri = data.getData(); // 获取用户选择文件的URI
                    String uploadDir = Constant.DMS_UPLOAD_PATH;
                    String filePath = FileUtils.getNewPath(mContext, uploadDir, uri);
                    if (!TextUtils.isEmpty(filePath)) {
                        doUpload(FILE_TYPE.FILE_TYPE_IMAGE, filePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void doUpload(ChatFragment.FILE_TYPE type, String filePath) {
        // The loading dialog is not dismissed when the upload succeeds and a message is sent. It is
        // closed by onError below, by onFailure, or when saveRoomMessage completes; an upload that
        // sends nothing closes it at once.
        DialogUtils.getInstants().showLoadingDialog(mContext, "", false);
        // The UIController comes from the application object, so the fragment must still be
        // attached to its activity.
        UIController uiController = ((AGApplication) getActivity().getApplication()).getUIController();
        uiController.uploadFile(new File(filePath), new UIController.CallBack() {
            @Override
            public void onSuccess(String response) {
                // Expects {"fileUpload": {"id", "fileUrl", "fileName", "fileType", "fileEntity":
                // {"fileSize", "fileMetaMap": {"width", "height"}}}}. A response without
                // fileUpload, or no send listener, sends nothing.
                JSONObject jsonObject = JSON.parseObject(response);
                // A response without fileUpload dismisses the dialog; so does a missing listener,
                // even when fileUpload is present.
                if (jsonObject.containsKey("fileUpload") && sendMessageListener != null) {
                    JSONObject fileUpload = jsonObject.getJSONObject("fileUpload");
                    String dmsId = fileUpload.getString("id");
                    String fileUrl = fileUpload.getString("fileUrl");
                    String fileName = fileUpload.getString("fileName");
                    String fileType = fileUpload.getString("fileType");
                    JSONObject fileEntity = fileUpload.getJSONObject("fileEntity");
                    // The size is kept as a string, as the server returns it.
                    String fileSize = fileEntity.getString("fileSize");
                    if (type == FILE_TYPE.FILE_TYPE_FILE) {
                        ImContent imContent = new ImContent(dmsId, fileUrl, fileName, fileType, fileSize);
                        if (sendMessageListener != null) {
                            sendMessageListener.onFileMessage(imContent, "file");
                        }
                    } else if (type == FILE_TYPE.FILE_TYPE_IMAGE) {
                        // Only images read fileMetaMap; getIntValue returns 0 when width or height
                        // is missing.
                        JSONObject fileMetaMap = fileEntity.getJSONObject("fileMetaMap");
                        int width = fileMetaMap.getIntValue("width");
                        int height = fileMetaMap.getIntValue("height");
                        ImContent imContent = new ImContent(dmsId, fileUrl, fileName, fileType, fileSize, width, height);
                        if (sendMessageListener != null) {
                            sendMessageListener.onFileMessage(imContent, "image");
                        }
                    }
                } else {
                    DialogUtils.getInstants().dismiss();
                }
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "onError: " + e.getMessage());
                DialogUtils.getInstants().dismiss();
            }
        });
    }


    /**
     * Implemented by the host to send messages. onFileMessage receives "file" or "image" from
     * doUpload.
     */
    public interface SendMessageListener {
        //发送文本消息
        void onTextMessage(String textMessage);

        //发送文件消息//type file|image
        void onFileMessage(ImContent imContent, String type);
    }


    /**
     * im发送房间消息成功
     */
    public void onSuccess(String rtmModel) {
        // The host calls this once a message has gone out; the same JSON string is saved and, if
        // it is a chat message, shown.
        saveRoomMessage(rtmModel);
    }


    public void onFailure(String errorMessage) {
        // Also ends the loading dialog that doUpload opened.
        showLongToast("消息发送失败！");
        Log.d(TAG, "errorMessage:" + errorMessage);
        DialogUtils.getInstants().dismiss();
    }


    /**
     * Wraps the sent JSON string with both ids, e.g. {"message": "<rtm json>", "talkRecordId": id,
     * "talkRoomId": room}.
     */
    private void saveRoomMessage(final String rtmModel) {
        JSONObject object = new JSONObject();
        object.put("message", rtmModel);
        object.put("talkRecordId", talkRecordId);
        object.put("talkRoomId", roomId);
        UIController uiController = ((AGApplication) getActivity().getApplication()).getUIController();
        uiController.saveRoomMessage(JSON.toJSONString(object), new UIController.CallBack() {
            @Override
            public void onSuccess(String response) {
                // The view updates run on the UI thread because this callback may arrive on
                // another thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the input only here means a failed send keeps the typed text.
                        mChatEditText.setText("");
                        RtmModel rtmModelResult = JSON.parseObject(rtmModel, RtmModel.class);
                        // Only rtm_type "message" is appended to the list; other types are saved
                        // but not shown.
                        if ("message".equals(rtmModelResult.getRtm_type())) {
                            adapter.addData(rtmModelResult);
                            // Scrolls to the newest entry at the bottom.
                            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                        }
                        DialogUtils.getInstants().dismiss();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // A failed save shows the same toast as a failed send and closes the loading
                // dialog.
                showLongToast("消息发送失败！");
                DialogUtils.getInstants().dismiss();
            }
        });
    }


    /**
     * 获取房间历史消息
     */
    private void getRoomMessage() {
        // The response is expected as {"code":0,"data":[{"message":"<rtm json>"}, ...]}.
        UIController uiController = ((AGApplication) getActivity().getApplication()).getUIController();
        uiController.getRoomMessage(talkRecordId, roomId, new UIController.CallBack() {
            @Override
            public void onSuccess(String response) {
                ArrayList<RtmModel> list = new ArrayList<>();
                try {
                    JSONObject jsonObject = JSON.parseObject(response);
                    JSONArray dataList = jsonObject.getJSONArray("data");
                    // A non-zero code or a missing data array leaves the list empty.
                    if (jsonObject.getIntValue("code") == 0 && dataList != null) {
                        for (int i = 0; i < dataList.size(); i++) {
                            // Each entry's message field is itself a JSON string that is parsed
                            // separately into an RtmModel.
                            String message = dataList.getJSONObject(i).getString("message");
                            RtmModel rtmModel = null;
                            // Entries that fail to parse, or lack from or message, are skipped;
                            // three entries with one malformed give a list of two.
                            try {
                                rtmModel = JSON.parseObject(message, RtmModel.class);
                            } catch (JSONException e) {
                            }
                            if (rtmModel != null && rtmModel.getFrom() != null && rtmModel.getMessage() != null) {
                                list.add(rtmModel);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // init runs even after a failed parse, with whatever entries were collected before
                // it.
                adapter.init(list);
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }


    /**
     * For messages pushed from elsewhere. Calls while the fragment is not attached are dropped,
     * because the adapter and views may not exist yet.
     */
    public void addData(String rtmModel) {
        if (!isAdded() || isDetached()) {
            return;
        }
        // Unlike saveRoomMessage, any rtm_type is appended here.
        RtmModel rtmModelResult = JSON.parseObject(rtmModel, RtmModel.class);
        adapter.addData(rtmModelResult);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

}
