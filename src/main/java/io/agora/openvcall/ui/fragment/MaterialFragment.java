/*
 * Shows the pre-meeting files of one talk record as a vertical list with dividers. onViewCreated
 * builds the list and requests the files once through the application's UIController, and a
 * successful response fills the adapter. The back button hands control to goBackClickListener.
 * Item click, long click and double click are registered but do nothing.
 */
package io.agora.openvcall.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.agora.openvcall.AGApplication;
import io.agora.openvcall.R;
import io.agora.openvcall.model.FileModel;
import io.agora.openvcall.ui.layout.MeetingMaterialAdapter;
import io.agora.propeller.UIController;
import io.agora.propeller.ui.RecyclerItemClickListener;

import java.util.ArrayList;

public class MaterialFragment extends BaseFragment implements View.OnClickListener {

    private Context mContext;
    private String talkRecordId;
    private MeetingMaterialAdapter meetingMaterialAdapter;


    /**
     * Stores the talk record id in the arguments so onCreateView can read it back.
     */
    public static MaterialFragment newInstance(String talkRecordId) {
        MaterialFragment fragmentOne = new MaterialFragment();
        Bundle bundle = new Bundle();
        bundle.putString("talkRecordId", talkRecordId);
        fragmentOne.setArguments(bundle);
        return fragmentOne;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mContext is set here so onViewCreated can use it for the layout manager and the divider.
        mContext = getActivity();
        if (getArguments() != null) {
            talkRecordId = getArguments().getString("talkRecordId");
        }
        return inflater.inflate(R.layout.layout_meeting_material, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.common_top_img_left).setOnClickListener(this);
        RecyclerView recyclerView = view.findViewById(R.id.rv_meeting_list);
        meetingMaterialAdapter = new MeetingMaterialAdapter(getActivity());
        recyclerView.setAdapter(meetingMaterialAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(mContext.getApplicationContext(), RecyclerView.VERTICAL, false));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        // A custom divider drawable replaces the default one.
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.custom_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        // RecyclerItemClickListener reports click, long click and double click on items; all three
        // handlers are empty.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }

            @Override
            public void onItemDoubleClick(View view, int position) {

            }
        }));

        // Files are requested once each time the view is created.
        getMeetingData();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_top_img_left:
                if (goBackClickListener != null) {
                    goBackClickListener.goBack();
                }
                break;
            default:
                break;
        }
    }


    private void getMeetingData() {
        UIController uiController = ((AGApplication) getActivity().getApplication()).getUIController();
        uiController.getTalkRecordPreFiles(talkRecordId, new UIController.CallBack() {
            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject = JSON.parseObject(response);
                JSONArray dataList = jsonObject.getJSONArray("data");
                // The list changes only for {"code":0,"data":[...]}; any other code or a missing
                // data array leaves the adapter as it was.
                if (jsonObject.getIntValue("code") == 0 && dataList != null) {
                    // The data array is written back to a JSON string and parsed again so that
                    // each entry becomes a FileModel.
                    ArrayList<FileModel> list = (ArrayList) JSON.parseArray(dataList.toJSONString(), FileModel.class);
                    meetingMaterialAdapter.init(list);
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }


}
