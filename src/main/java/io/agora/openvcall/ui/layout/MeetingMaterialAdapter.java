/*
 * Lists meeting materials as rows showing each file's name; tapping a row opens the file in a web
 * view through a document-viewer URL. init supplies the list, onBindViewHolder sets the name and
 * the click handler, and getIDocViewUrl turns the file's stored URL into the viewer address.
 */
package io.agora.openvcall.ui.layout;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.agora.openvcall.AGApplication;
import io.agora.openvcall.R;
import io.agora.openvcall.model.FileModel;
import io.agora.propeller.Constant;

import java.net.URLEncoder;
import java.util.ArrayList;

public class MeetingMaterialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final Activity mContext;
    protected final LayoutInflater mInflater;
    private ArrayList<FileModel> list;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewGroup v;
        v = (ViewGroup) mInflater.inflate(R.layout.item_meeting_material, parent, false);
        return new MaterialHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MaterialHolder myHolder = (MaterialHolder) holder;
        FileModel file = list.get(position);
        myHolder.tv_fileName.setText(file.getFileName());
        // The click handler goes on the row's root view, which the item layout must make a
        // LinearLayout or the cast fails.
        LinearLayout layout = (LinearLayout) myHolder.itemView;
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is captured when the row is bound and its URL is read at click time; an
                // empty result for a missing URL means nothing opens.
                String iDocViewUrl = getIDocViewUrl(file.getFileUrl());
                if (!TextUtils.isEmpty(iDocViewUrl)) {
                    Intent intent = new Intent();
                    intent.putExtra("URL", iDocViewUrl);
                    intent.putExtra("isShowTitle", true);
                    ((AGApplication) mContext.getApplication()).getUIController().startWebViewActivity(mContext, intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class MaterialHolder extends RecyclerView.ViewHolder {
        public final TextView tv_fileName;

        public MaterialHolder(View v) {
            super(v);
            tv_fileName = (TextView) v.findViewById(R.id.tv_fileName);
        }
    }

    public MeetingMaterialAdapter(Activity activity) {
        mInflater = activity.getLayoutInflater();
        mContext = activity;
        this.list = new ArrayList<>();
    }

    /**
     * A null list keeps the current data; a non-null one replaces it by reference and every row is
     * rebound.
     */
    public void init(ArrayList<FileModel> list) {
        if (list != null) {
            this.list = list;
            notifyDataSetChanged();
        }
    }

    /**
     * Same conversion as in the chat adapter: relative paths get Constant.DMS_BASE_URL, the full
     * URL is percent-encoded as UTF-8 and appended to Constant.IDOCVIEWURL with an auth parameter,
     * and empty input gives an empty string.
     */
    private String getIDocViewUrl(String fileUrl){
        if (!TextUtils.isEmpty(fileUrl)) {
            String url = "";
            try {
                url = URLEncoder.encode(!fileUrl.startsWith("http") ? Constant.DMS_BASE_URL+fileUrl : fileUrl, "UTF-8");
            } catch (Exception e) {
            }
            return Constant.IDOCVIEWURL + url+"&idocv_auth=IDOCV_AUTH_PLACEHOLDER";
        }
        return "";
    }
}
