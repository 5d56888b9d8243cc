/*
 * Shows one tab's list of meeting members in a vertical RecyclerView backed by a
 * MeetingMemberAdapter that is set up with the list type passed to newInstance. onCreateView reads
 * that type from the arguments before onViewCreated builds the adapter with it. Mute and invite
 * taps from the adapter and from the mute button are passed on to the listeners this class
 * inherits from BaseFragment. The parent pushes data in through notifyData, which does nothing
 * until the view, and with it the adapter, exists.
 */
package io.agora.openvcall.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.agora.openvcall.R;
import io.agora.openvcall.model.MemberModel;
import io.agora.openvcall.ui.layout.MeetingMemberAdapter;
import io.agora.propeller.ui.RecyclerItemClickListener;

import java.util.ArrayList;

public class MemberListFragment extends BaseFragment{
    private Context mContext;
    private MeetingMemberAdapter meetingMemberAdapter;
    /**
     * Holds one of MEETING_YES, MEETING_NO or MEETING_SEARCH, and stays null if the fragment was
     * created without arguments.
     */
    private String meetingType;
    public static final String MEETING_YES = "1";
    public static final String MEETING_NO = "2";
    public static final String MEETING_SEARCH = "3";
    private Button mute_btn;
    /**
     * Stores the type under the "meetingType" key that onCreateView reads back. Keeping it in the
     * arguments rather than in a field lets it survive the system recreating the fragment.
     */
    public static MemberListFragment newInstance(String type) {
        MemberListFragment fragmentOne = new MemberListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("meetingType",type);
        fragmentOne.setArguments(bundle);
        return fragmentOne;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        //获取Bundle中的数据
        Bundle bundle = getArguments();
        if (bundle != null) {
            meetingType = bundle.getString("meetingType");
        }
        return inflater.inflate(R.layout.layout_member_list,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.rv_member_list);
        mute_btn = view.findViewById(R.id.mute_btn);
        // The header button forwards muteAll(true, "") to the inherited listener, and nothing
        // happens while no listener is set.
        mute_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (muteButtonClickListener != null)
                    muteButtonClickListener.muteAll(true,"");
            }
        });
        // meetingType must already be set at this point, which holds because onCreateView runs
        // before onViewCreated.
        meetingMemberAdapter = new MeetingMemberAdapter(getActivity(),meetingType);

        // Each row's mute tap passes that row's isMute flag and uid straight to the same listener
        // the header button uses.
        meetingMemberAdapter.setOnMuteClickListener(new MeetingMemberAdapter.OnMuteClickListener() {
            @Override
            public void muteAll(boolean isMute,String uid) {
                if (muteButtonClickListener != null)
                    muteButtonClickListener.muteAll(isMute,uid);
            }
        });
        meetingMemberAdapter.setOnInviteClickListener(new MeetingMemberAdapter.OnInviteClickListener() {
            @Override
            public void invite(MemberModel memberModel) {
                if (inviteClickListener != null)
                    inviteClickListener.invite(memberModel);
            }
        });
        recyclerView.setAdapter(meetingMemberAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext.getApplicationContext()
                , LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration divider = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.custom_divider));
        recyclerView.addItemDecoration(divider);//添加分割线


        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(),
                new RecyclerItemClickListener.OnItemClickListener() {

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

    }
    /**
     * Replaces the adapter's contents with the given list and redraws it. Calls that arrive before
     * onViewCreated are dropped because the adapter is still null.
     */
    public void notifyData(ArrayList<MemberModel> members){
        if (meetingMemberAdapter != null){
            meetingMemberAdapter.init(members);
            meetingMemberAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Redraws without replacing the list, for when the member objects the adapter already holds
     * have been changed in place.
     */
    public void notifyData(){
        if (meetingMemberAdapter != null){
            meetingMemberAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Expects the view to exist already, since mute_btn is only assigned in onViewCreated.
     */
    public void showMuteBtn(int visibility){
        mute_btn.setVisibility(visibility);
    }
}
