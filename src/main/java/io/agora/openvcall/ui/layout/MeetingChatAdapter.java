/*
 * Shows a meeting's chat messages in a RecyclerView, putting the local user's messages in a
 * right-hand row layout and everyone else's in a left-hand one. getItemViewType picks the layout
 * by comparing each sender's user id with Constant.userId, onCreateViewHolder inflates it, and
 * onBindViewHolder fills in the avatar, name, send time and one of text, file link or image.
 * Messages come from init, which swaps in a caller's list, or from addData, which appends one;
 * both rebind every row. Tapping a file link or an image opens it in a web view through a
 * document-viewer URL built by getIDocViewUrl.
 */
package io.agora.openvcall.ui.layout;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import io.agora.openvcall.AGApplication;
import io.agora.openvcall.R;
import io.agora.openvcall.model.ImContent;
import io.agora.openvcall.model.RtmModel;
import io.agora.propeller.Constant;
import io.agora.propeller.ui.ViewUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MeetingChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final Activity mContext;
    protected final LayoutInflater mInflater;
    /**
     * Held by reference: after init it is the caller's own list, so addData appends to that same
     * list.
     */
    private ArrayList<RtmModel> list;
    /**
     * Screen width in pixels, read once in the constructor; image messages are sized against half
     * of it.
     */
    float width;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewGroup v;
        // The view type is the ordinal returned by getItemViewType, so any value other than the
        // left ordinal inflates the right layout.
        if (viewType == ITEM_TYPE.ITEM_TYPE_LEFT.ordinal()) {
            v = (ViewGroup) mInflater.inflate(R.layout.item_meeting_chat_left, parent, false);
        } else {
            v = (ViewGroup) mInflater.inflate(R.layout.item_meeting_chat_right, parent, false);
        }
        return new ChatHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatHolder myHolder = (ChatHolder) holder;
        RtmModel message = list.get(position);
        // Any exception while binding, such as a message with no sender or content, is printed and
        // leaves the row partly filled, with no content shown and nothing to open.
        try {
            String avatarUrl = message.getFrom().getAvatar();
            // Relative avatar paths are resolved against Constant.DMS_BASE_URL; a null path goes
            // to Glide as it is, which shows the fallback avatar.
            if (avatarUrl != null && !avatarUrl.startsWith("http")) {
                avatarUrl = Constant.DMS_BASE_URL + avatarUrl;
            }
            Glide.with(mContext).load(avatarUrl)
                    .transform(new CenterCrop(mContext), new GlideRoundTransform(mContext, 20))
                    .error(R.drawable.avatar_man)
                    .placeholder(R.drawable.avatar_man)
                    .fallback(R.drawable.avatar_man)
                    .into(myHolder.iv_avatar);
            myHolder.tv_display_name.setText(message.getFrom().getDisplayName());
            // Send times are parsed with the full date-time pattern and shown as time of day only;
            // a null or non-matching value throws, and the inner catch turns that into a blank
            // time instead of ending the bind.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            try {
                Date sendDate = sdf.parse(message.getMessage().getSendTime());
                String sendTime = sdf2.format(sendDate);
                myHolder.tv_send_time.setText(sendTime);
            } catch (Exception e) {
                myHolder.tv_send_time.setText("");
            }
            ImContent content = message.getMessage().getContent();
            // Every branch sets all three content views, because holders are recycled and a row
            // may still show the views of the message it held before.
            if ("text".equals(message.getMessage().getType())) {
                myHolder.tv_text.setText(content.getText());
                myHolder.tv_text.setVisibility(View.VISIBLE);
                myHolder.tv_link.setVisibility(View.GONE);
                myHolder.iv_pic.setVisibility(View.GONE);
            } else if ("file".equals(message.getMessage().getType())) {
                myHolder.tv_link.setText(content.getFileName());
                // OR-ing keeps the paint's other flags; the underline stays set on this holder
                // across later binds.
                myHolder.tv_link.getPaint().setFlags(myHolder.tv_link.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
                myHolder.tv_text.setVisibility(View.GONE);
                myHolder.tv_link.setVisibility(View.VISIBLE);
                myHolder.iv_pic.setVisibility(View.GONE);
            } else if ("image".equals(message.getMessage().getType())) {
                myHolder.tv_text.setVisibility(View.GONE);
                myHolder.tv_link.setVisibility(View.GONE);
                myHolder.iv_pic.setVisibility(View.VISIBLE);
                float w = content.getWidth();
                float h = content.getHeight();
                // ratio is height over width; with w and h both 0 it is NaN and the square branch
                // runs, and with only w at 0 it is infinite, so the portrait branch gives a width
                // of 0.
                float ratio = h / w;
                ViewGroup.LayoutParams para;
                para = myHolder.iv_pic.getLayoutParams();
                // Fit the image into half the screen width, keeping its aspect ratio
                if (w > h) {
                    // For a 1080-pixel screen and an 800x400 image, ratio is 0.5 and the view
                    // becomes 540x270; a 400x800 image has ratio 2 and becomes 270x540, so the
                    // longer side is half the screen.
                    para.width = (int) width / 2;
                    para.height = (int)(width / 2f * ratio);
                } else if (w < h) {
                    para.width = (int)(width / 2f / ratio);
                    para.height = (int)(width / 2f);
                } else {
                    para.width = (int)(width / 2f);
                    para.height = (int)(width / 2f);
                }
                myHolder.iv_pic.setLayoutParams(para);
                myHolder.iv_pic.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String fileUrl = content.getFileUrl();
                if (fileUrl != null && !fileUrl.startsWith("http")) {
                    fileUrl = Constant.DMS_BASE_URL + fileUrl;
                }
                Glide.with(mContext)
                        .load(fileUrl)
                        .into(myHolder.iv_pic);
            } else {
                myHolder.tv_text.setVisibility(View.GONE);
                myHolder.tv_link.setVisibility(View.GONE);
                myHolder.iv_pic.setVisibility(View.GONE);
            }
            // Listeners are set on every bind so they capture this position's message, not one
            // from an earlier use of the holder.
            myHolder.tv_link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click does nothing when the link shows no text or when getIDocViewUrl
                    // returns empty for a missing file URL.
                    if (!TextUtils.isEmpty(myHolder.tv_link.getText())) {
                        String fileUrl = message.getMessage().getContent().getFileUrl();
                        String iDocViewUrl = getIDocViewUrl(fileUrl);
                        if (!TextUtils.isEmpty(iDocViewUrl)) {
                            Intent intent = new Intent();
                            intent.putExtra("URL", iDocViewUrl);
                            intent.putExtra("isShowTitle", true);
                            ((AGApplication) mContext.getApplication()).getUIController().startWebViewActivity(mContext, intent);
                        }
                    }
                }
            });
            myHolder.iv_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fileUrl = message.getMessage().getContent().getFileUrl();
                    if (!TextUtils.isEmpty(fileUrl)) {
                        String iDocViewUrl = getIDocViewUrl(fileUrl);
                        if (!TextUtils.isEmpty(iDocViewUrl)) {
                            Intent intent = new Intent();
                            intent.putExtra("URL", iDocViewUrl);
                            intent.putExtra("isShowTitle", true);
                            ((AGApplication) mContext.getApplication()).getUIController().startWebViewActivity(mContext, intent);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Clearing both listeners stops a recycled row from opening a file that belongs to an
            // earlier message.
            e.printStackTrace();
            myHolder.tv_text.setVisibility(View.GONE);
            myHolder.tv_link.setVisibility(View.GONE);
            myHolder.iv_pic.setVisibility(View.GONE);
            myHolder.tv_link.setOnClickListener(null);
            myHolder.iv_pic.setOnClickListener(null);
        }
    }

    public enum ITEM_TYPE {
        ITEM_TYPE_LEFT, ITEM_TYPE_RIGHT
    }

    @Override
    public int getItemViewType(int position) {
        RtmModel message = list.get(position);
        try {
            // equals is called on Constant.userId, so a null local id throws; like a message with
            // no sender, it is caught and the row goes on the right.
            if (Constant.userId.equals(message.getFrom().getUserId())) {
                return ITEM_TYPE.ITEM_TYPE_RIGHT.ordinal();
            } else {
                return ITEM_TYPE.ITEM_TYPE_LEFT.ordinal();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ITEM_TYPE.ITEM_TYPE_RIGHT.ordinal();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the row's views once for each inflated layout; the left and right layouts are both
     * read through the same ids.
     */
    public static class ChatHolder extends RecyclerView.ViewHolder {
        public final ImageView iv_avatar;
        public final TextView tv_display_name;
        public final TextView tv_send_time;
        public final TextView tv_text;
        public final TextView tv_link;
        public final ImageView iv_pic;

        public ChatHolder(View v) {
            super(v);
            iv_avatar = (ImageView) v.findViewById(R.id.iv_avatar);
            tv_display_name = (TextView) v.findViewById(R.id.tv_display_name);
            tv_send_time = (TextView) v.findViewById(R.id.tv_send_time);
            tv_text = (TextView) v.findViewById(R.id.tv_text);
            tv_link = (TextView) v.findViewById(R.id.tv_link);
            iv_pic = (ImageView) v.findViewById(R.id.iv_pic);
        }
    }

    public MeetingChatAdapter(Activity activity) {
        mInflater = activity.getLayoutInflater();
        mContext = activity;
        this.list = new ArrayList<>();
        width = ViewUtil.getScreenWidth(mContext);
    }

    /**
     * A null list is ignored and the current data stays; otherwise the given list replaces it and
     * every row is rebound.
     */
    public void init(ArrayList<RtmModel> list) {
        if (list != null) {
            this.list = list;
            notifyDataSetChanged();
        }
    }

    /**
     * Appends at the end and rebinds all rows, not only the new one.
     */
    public void addData(RtmModel rtmModel) {
        this.list.add(rtmModel);
        notifyDataSetChanged();
    }

    /**
     * Returns an empty string for a null or empty file URL, which callers treat as nothing to
     * open. Otherwise a relative path is prefixed with Constant.DMS_BASE_URL, the full URL is
     * percent-encoded as UTF-8 so it can be embedded in the viewer address, and the result is
     * appended to Constant.IDOCVIEWURL along with an auth parameter.
     */
    private String getIDocViewUrl(String fileUrl) {
        if (!TextUtils.isEmpty(fileUrl)) {
            String url = "";
            try {
                url = URLEncoder.encode(!fileUrl.startsWith("http") ? Constant.DMS_BASE_URL + fileUrl : fileUrl, "UTF-8");
            } catch (Exception e) {
            }
            return Constant.IDOCVIEWURL + url+"&idocv_auth=IDOCV_AUTH_PLACEHOLDER";
        }
        return "";
    }
}
