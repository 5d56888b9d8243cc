/*
 * Shows a meeting record's people in two tabs, those present in the call and those not, plus a
 * search list for inviting others. On resume it loads the member list from the server once and
 * caches it. notifyJoinMembers then splits that list by matching members against the call state
 * held by MeetingCallActivity and pushes each part to its page. Search text is debounced by 600
 * ms, and the results leave out anyone already in memberMap. A search invite also broadcasts a
 * channel message and forces a member reload, while a page invite does neither.
 */
package io.agora.openvcall.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.agora.openvcall.AGApplication;
import io.agora.openvcall.R;
import io.agora.openvcall.model.MemberModel;
import io.agora.openvcall.model.UserInfoData;
import io.agora.openvcall.ui.MeetingCallActivity;
import io.agora.openvcall.ui.layout.FragmentPageAdapter;
import io.agora.openvcall.ui.layout.MeetingMemberAdapter;
import io.agora.openvcall.ui.layout.MyTabLayout;
import io.agora.propeller.UIController;
import io.agora.propeller.UserStatusData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MembersFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    private Context mContext;
    private MyTabLayout mTabSegment;
    private ViewPager mContentViewPager;
    private List<Fragment> pages;
    private String talkRecordId;
    private String sceneCode;
    /**
     * Holds the server's member list in presenter, participant, dealer order. An empty list is
     * what makes getMeetingMember fetch again.
     */
    private ArrayList<MemberModel> allMembers = new ArrayList<>();
    private ArrayList<MemberModel> joinMembers = new ArrayList<>();
    private ArrayList<MemberModel> unJoinMembers = new ArrayList<>();
    private ArrayList<MemberModel> searchMembers = new ArrayList<>();
    /**
     * Keyed by user code and rebuilt on every split. Search results whose user code is a key here
     * are not offered.
     */
    private HashMap<String,MemberModel> memberMap = new HashMap<>();
    private EditText mSearch;
    private RecyclerView rv_search;
    private ImageView ivClose;
    private MeetingMemberAdapter searchAdapter;
    /**
     * Taken from the members while splitting, so it stays null until a list has loaded once.
     * addMember sends it as roomId.
     */
    private String talkRoomId;
    private final HashMap<Integer, Integer> audioStatus = new HashMap<>();

    /**
     * Latest search text, written by the text watcher and read by delayRun when it fires.
     */
    String editString;


    /**
     * talkRecordId selects which member list is loaded and is sent as addMember's recordId.
     * sceneCode decides which roles the search covers.
     */
    public static MembersFragment newInstance(String talkRecordId, String sceneCode) {
        MembersFragment fragmentOne = new MembersFragment();
        Bundle bundle = new Bundle();
        bundle.putString("talkRecordId",talkRecordId);
        bundle.putString("sceneCode",sceneCode);
        fragmentOne.setArguments(bundle);
        return fragmentOne;
    }


    /**
     * Fires 600 ms after the last edit. If the box is empty by then it does nothing, so empty text
     * never reaches the server.
     */
    private Runnable delayRun = new Runnable() {
        @Override
        public void run() {
            if (!TextUtils.isEmpty(editString)){
                searchMembers();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        //获取Bundle中的数据
        Bundle bundle = getArguments();
        if (bundle != null) {
            talkRecordId = bundle.getString("talkRecordId");
            sceneCode = bundle.getString("sceneCode");
        }
        return inflater.inflate(R.layout.fragment_members,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.common_top_img_left).setOnClickListener(this);
        mTabSegment = view.findViewById(R.id.tabSegment);
        mContentViewPager = view.findViewById(R.id.contentViewPager);
        mSearch = view.findViewById(R.id.et_search);
        rv_search = view.findViewById(R.id.rv_search_member_list);
        ivClose = view.findViewById(R.id.iv_close);
        initTabAndPager();
        initListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        getMeetingMember();
    }

    /**
     * Shows the search list before the request returns, so the previous results stay visible until
     * the reply replaces them.
     */
    private void searchMembers(){
        rv_search.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("keyword", editString);
        params.put("limit", "30");
        // A "dealer" scene widens the search to three role codes. Any other value, including null,
        // searches only the user role.
        if ("dealer".equals(sceneCode))
            params.put("roleCode", "user,dealer,dealer_emp");
        else
            params.put("roleCode", "user");
        //查询成员
        ((AGApplication) Objects.requireNonNull(getActivity()).getApplication()).getUIController().searchMember(params, new UIController.CallBack() {
            @Override
            public void onSuccess(String response) {
                // Cleared on every reply so that results from successive searches never pile up.
                searchMembers.clear();

                JSONObject jsonObject = JSON.parseObject(response);
                if (jsonObject.getIntValue("code") == 0){

                    ArrayList<MemberModel> members = (ArrayList<MemberModel>) JSON.parseArray(jsonObject.getString("data"), MemberModel.class);
                    for (MemberModel member : members){
                        // Drops users who are already in the meeting record. For example, a result
                        // whose user code matches a loaded member is not offered for invite.
                        if (!memberMap.containsKey(member.getUserCode()))
                        searchMembers.add(member);
                    }
                    searchAdapter.init(searchMembers);

                }else{
                    showLongToast(jsonObject.getString("message"));
                }
            }

            @Override
            public void onError(Exception e) {
                // The isAdded check comes first because getString needs the fragment to be
                // attached.
                if (isAdded()) showLongToast(getString(R.string.msg_connection_error));
            }
        });
    }

    private void initListener() {
        mSearch.setOnEditorActionListener(this);
        ivClose.setOnClickListener(this);
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the box hides the clear icon and the search list together, and the
                // pending delayRun is later skipped because the text is empty.
                if(s.length() > 0){
                    //显示清空按钮
                    ivClose.setVisibility(View.VISIBLE);
                }else {
                    //隐藏清空按钮
                    ivClose.setVisibility(View.INVISIBLE);
                    rv_search.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the earlier post before reposting means only the last edit in a 600 ms
                // window starts a search. For example, typing three letters 200 ms apart runs one
                // search, 600 ms after the third letter.
                if (delayRun != null){
                    //每次editText有变化的时候，则移除上次发出的延迟线程
                    handler.removeCallbacks(delayRun);
                }
                editString=s.toString();
                //延迟600ms，如果不再输入字符，则执行该线程的run方法
                handler.postDelayed(delayRun, 600);

            }
        });
    }
    //点击虚拟键盘搜索框完成按钮
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The search key only hides the keyboard and consumes the action, because the search
        // itself is started by the text watcher.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            //点击搜索的时候隐藏软键盘
            MembersFragment.this.closeIME(mContext, mSearch);
            return true;
        }
        return false;
    }
    @Override
    public void onClick(View v) {
        // Back hands navigation to the inherited goBackClickListener and then hides the keyboard.
        if (v.getId() == R.id.common_top_img_left) {
            //返回整个会议列表视图
            if (goBackClickListener != null)
                goBackClickListener.goBack();
            //关闭键盘
            MembersFragment.this.closeIME(mContext, mSearch);
        }else if (v.getId() == R.id.iv_close) {
            // Setting empty text also runs the text watcher, which posts delayRun again, but the
            // empty text stops it from searching.
            mSearch.setText("");
            //隐藏搜索列表
            rv_search.setVisibility(View.GONE);
            MembersFragment.this.closeIME(mContext, mSearch);
        }
    }
    /**
     * The order of these ids decides the page index each list is pushed to.
     */
    private String[] ids = {MemberListFragment.MEETING_YES, MemberListFragment.MEETING_NO};
    private void initTabAndPager() {
        // Titles must stay in the same order as ids, since tab i labels the page built from
        // ids[i].
        String[] tabs = {getString(R.string.in_meeting),getString(R.string.not_in)};
        initNewsViewPage();
        List<String> titles = Arrays.asList(tabs);
        mTabSegment.setupWithViewPager(mContentViewPager, true);
        mTabSegment.setTitle(titles);
        // Invites from this adapter call addMember with isAll true, so a successful one also sends
        // the channel invite and reloads the member list.
        searchAdapter = new MeetingMemberAdapter(getActivity(),MemberListFragment.MEETING_SEARCH);

        searchAdapter.setOnInviteClickListener(new MeetingMemberAdapter.OnInviteClickListener() {
            @Override
            public void invite(MemberModel memberModel) {
                addMember(memberModel,true);
            }
        });
        rv_search.setAdapter(searchAdapter);
        rv_search.setLayoutManager(new LinearLayoutManager(mContext.getApplicationContext()
                , LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration divider = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        divider.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(mContext, R.drawable.custom_divider)));
        rv_search.addItemDecoration(divider);//添加分割线
    }
    private void initNewsViewPage() {
        pages = new ArrayList<>();
        int index = 0;

        for (int i = 0; i < ids.length; i++) {
            MemberListFragment fragment = MemberListFragment.newInstance(ids[i]);
            // Mute requests from either page are passed on to this fragment's own inherited
            // listener, if one is set.
            fragment.setMuteButtonClickListener(new MuteButtonClickListener() {
                @Override
                public void muteAll(boolean isMute,String uid) {
                    if (muteButtonClickListener != null)
                        muteButtonClickListener.muteAll(isMute,uid);
                }
            });

            // Page invites use isAll false, so only the server call and its toast happen, with no
            // channel message and no reload.
            fragment.setOnInviteClickListener(new OnInviteClickListener() {
                @Override
                public void invite(MemberModel memberModel) {
                    addMember(memberModel,false);
                }
            });
            pages.add(fragment);
        }
        FragmentPageAdapter mNewsPageAdapter = new FragmentPageAdapter(Objects.requireNonNull(getActivity()).getSupportFragmentManager());
        mNewsPageAdapter.addAll(pages);
        // With only two pages, a limit of 2 keeps both fragments alive off screen so
        // notifyJoinMembers can update either one.
        mContentViewPager.setOffscreenPageLimit(2);
        mContentViewPager.setAdapter(mNewsPageAdapter);
        mContentViewPager.setCurrentItem(index, false);

    }

    /**
     * Sends the single user code as an array under addUserCode, together with the record and room
     * ids. roomId is null if no member list has loaded yet.
     */
    private void addMember(MemberModel memberModel,boolean isAll){
        JSONObject requestBody = new JSONObject();
        String[] userCodes = new String[1];
        userCodes[0] = memberModel.getUserCode();
        requestBody.put("addUserCode",userCodes);
        requestBody.put("recordId",talkRecordId);
        requestBody.put("roomId",talkRoomId);
        //添加参会人
        ((AGApplication) Objects.requireNonNull(getActivity()).getApplication()).getUIController().addMember(JSON.toJSONString(requestBody), new UIController.CallBack() {
            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject = JSON.parseObject(response);
                if (jsonObject.getIntValue("code") == 0){
                    showLongToast(getString(R.string.invite_success));
                    // The invited user is not in allMembers yet, so getAllMembers clears the cache
                    // to force a fresh fetch.
                    if (isAll) {
                        //发送邀请消息
                        JSONObject inviteMessage = new JSONObject();
                        inviteMessage.put("rtm_type", "invite");
                        ((MeetingCallActivity) Objects.requireNonNull(getActivity())).sendChannelMessage(inviteMessage.toJSONString());
                        //查询参会人视图
                        MembersFragment.this.getAllMembers();
                    }
                }else{
                    showLongToast(jsonObject.getString("message"));
                }
            }
            @Override
            public void onError(Exception e) {
               showLongToast(getString(R.string.invite_error));
            }
        });
    }
    /**
     * Clearing first matters because getMeetingMember only calls the server when allMembers is
     * empty.
     */
    public void getAllMembers(){
        allMembers.clear();
        getMeetingMember();
    }
    /**
     * When a list is already cached it only re-splits that list against the current call state,
     * which is what every onResume after the first does.
     */
    public void getMeetingMember(){
        if (allMembers.isEmpty()) {
            if (isAdded() && !isDetached()) {
                //获取成员列表
                ((AGApplication) Objects.requireNonNull(getActivity()).getApplication()).getUIController()
                        .getTalkMembers(talkRecordId, new UIController.CallBack() {
                            @Override
                            public void onSuccess(String response) {
                                // Cleared again inside the callback so that two overlapping
                                // requests cannot both append their lists.
                                allMembers.clear();
                                try {
                                    JSONObject jsonObject = JSON.parseObject(response);
                                    JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                                    // If data is missing or code is non-zero, nothing is pushed
                                    // and allMembers stays empty, so the next call fetches again.
                                    if (jsonObjectData != null && jsonObject.getIntValue("code") == 0) {
                                        ArrayList<MemberModel> presenterList = (ArrayList<MemberModel>) JSON.parseArray(jsonObjectData.getString("presenterList"), MemberModel.class);
                                        ArrayList<MemberModel> participantList = (ArrayList<MemberModel>) JSON.parseArray(jsonObjectData.getString("participantList"), MemberModel.class);
                                        ArrayList<MemberModel> dealerList = (ArrayList<MemberModel>) JSON.parseArray(jsonObjectData.getString("dealerList"), MemberModel.class);
                                        allMembers.addAll(presenterList);
                                        allMembers.addAll(participantList);
                                        allMembers.addAll(dealerList);
                                        notifyJoinMembers();

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    allMembers.clear(); // a partial list would stop the next refetch
                                }
                            }
                            @Override
                            public void onError(Exception e) {
                                if (isAdded()) showLongToast(getString(R.string.msg_connection_error));
                            }
                        });
            }
        }else{
            notifyJoinMembers();
        }
    }

    /**
     * Skipped when the fragment is not attached, since getUserInfo reads state from the activity.
     */
    public void notifyJoinMembers(){
        if (isAdded() && !isDetached()) {
            joinMembers.clear();
            unJoinMembers.clear();
            memberMap.clear();
            for (MemberModel memberModel : allMembers) {
                // Overwritten for each member, so the room id of the last member in the list is
                // the one kept.
                talkRoomId = memberModel.getTalkRoomId();
                memberMap.put(memberModel.getUserCode(),memberModel);
                MemberModel model = getUserInfo(memberModel);
                // Joined members go to page 0, which was built from ids[0], and all others go to
                // page 1.
                if (model.isJoined())
                    joinMembers.add(memberModel);
                else
                    unJoinMembers.add(memberModel);
            }
            ((MemberListFragment) pages.get(0)).notifyData(joinMembers);
            ((MemberListFragment) pages.get(1)).notifyData(unJoinMembers);

            // Shows the mute button only when the ROLE_MAP entry under "0" equals the owner role.
            // Nothing here hides the button again.
            if (Integer.valueOf(MeetingCallActivity.VideoCallRoomRole_owner).equals(UserStatusData.ROLE_MAP.get("0")))
                ((MemberListFragment) pages.get(0)).showMuteBtn(View.VISIBLE);
        }
    }
    /**
     * Mutates the given model and returns that same object. It first resets the model to not
     * joined with the member role, so someone who has left the call drops out of the joined tab on
     * the next split.
     */
    private MemberModel getUserInfo(MemberModel memberModel){
        memberModel.setJoined(false);
        memberModel.setRoleCode(MeetingCallActivity.VideoCallRoomRole_member);

        HashMap<Integer,SurfaceView> mUidsList = ((MeetingCallActivity) Objects.requireNonNull(getActivity())).mUidsList;
        Set<Integer> uIds = mUidsList.keySet();

        for (Integer uid : uIds) {
            if (MeetingCallActivity.SCREEN_SHARE_UID.equals(uid))
                continue;
            // uid 按无符号数转为字符串
            final long unsignedUid = uid & 0xffffffffL;
            final String muid = String.valueOf(unsignedUid);
            // This local shadows the field of the same name and reads the activity's map instead.
            final HashMap<Integer, Integer> audioStatus = ((MeetingCallActivity) Objects.requireNonNull(getActivity())).audioStatus;
            UserInfoData userInfoData = ((MeetingCallActivity) Objects.requireNonNull(getActivity())).userInfo.get(muid);
            // A member matches when its member id equals the userId stored for that uid. The first
            // match ends the scan, so any later uids are ignored.
            if (userInfoData != null && memberModel.getMemberId().equals(userInfoData.getUserId())){
                memberModel.setJoined(true);
                // When ROLE_MAP or audioStatus has no entry for this uid, the role keeps its reset
                // value and the audio status keeps whatever it held before.
                if (UserStatusData.ROLE_MAP.get(muid) != null)
                memberModel.setRoleCode(UserStatusData.ROLE_MAP.get(muid));
                memberModel.setUid(uid);
                if (audioStatus.get(uid) != null)
                memberModel.setAudioStatus(audioStatus.get(uid));
                break;
            }
        }
        return memberModel;
    }

    /**
     * Only joined members that have a uid and an entry in the map are updated. Page 0 is redrawn
     * without a new list because its models were edited in place.
     */
    public void notifyAudioMuted(HashMap<Integer, Integer> audioStatus){
        for (MemberModel memberModel:joinMembers){
            if (memberModel.getUid() != null && audioStatus.get(memberModel.getUid()) != null){
                memberModel.setAudioStatus(audioStatus.get(memberModel.getUid()));
            }
        }
        ((MemberListFragment) pages.get(0)).notifyData();
    }

}
