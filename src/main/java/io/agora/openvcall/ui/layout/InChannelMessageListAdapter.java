/*
 * Shows the caller's message list directly, not a copy, so the owner changes that list and then
 * notifies the adapter. Each row is a bare TextView built in code and coloured with the message
 * text colour.
 */
package io.agora.openvcall.ui.layout;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.agora.openvcall.R;
import io.agora.openvcall.model.Message;

import java.util.ArrayList;

/**
 * The in-call message list: one line a message, led by the sender's name when it has one.
 */
public class InChannelMessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity mActivity;
    private final ArrayList<Message> mMsgList;

    public InChannelMessageListAdapter(Activity activity, ArrayList<Message> list) {
        mActivity = activity;
        mMsgList = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView text = new TextView(mActivity);
        text.setTextColor(mActivity.getColor(R.color.msg_text));
        return new RecyclerView.ViewHolder(text) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Message msg = mMsgList.get(position);
        // Example: sender name "host" with text "hi" shows "host: hi"; a null name shows just
        // "hi".
        String name = msg.getSender().name;
        ((TextView) holder.itemView).setText(name == null ? msg.getContent() : name + ": " + msg.getContent());
    }

    @Override
    public int getItemCount() {
        return mMsgList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from object identity, so two messages with the same sender and text still get
        // different ids.
        return System.identityHashCode(mMsgList.get(position));
    }
}
