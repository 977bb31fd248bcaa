/*
 * Shows the platforms a task was forwarded to, paging by the id of the last loaded row. initView
 * requests the first page with lastid "0". Each load-more posts tid and the last item's id. The
 * handler appends only rows that have an "id", disables load-more after an empty page and
 * refreshes the list. The adapter renders avatar, nickname, fan count and a verified badge from
 * each PlatformItem.
 */
package com.fenvitro.bwc.order;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.common2.HttpRequester;
import com.fenvitro.bwc.common2.RoundedTransformation;
import com.fenvitro.bwc.main.BaseActivity;
import com.fenvitro.bwc.views.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class ForwardDetailActivity extends BaseActivity {

    private RefreshRecyclerView recyclerView;
    private Adapter adapter;
    private List<PlatformItem> items;
    /**
     * Task id from the intent's "tid" extra; it stays null when the extra is missing.
     */
    private String tid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_detail);
        initView();
    }

    /**
     * Posts tid and lastid. Success is passed to the handler with code 676, so parsing and list
     * changes run on the main thread. Failure only refreshes the list.
     */
    private void loadForwardList(String lastid) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("tid", tid);
        params.add("lastid", lastid);
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.userListUrl, params, true, new HttpRequester.Callback() {
            @Override
            public void onSuccess(JSONObject object) {
                Message message = new Message();
                message.obj = object;
                message.what = 676;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(int error_code) {
                recyclerView.notifyData();
            }
        });
    }

    private void initView() {
        setTitle("转发平台");
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("tid") != null) {
                tid = getIntent().getExtras().getString("tid");
            }
        }
        items = new ArrayList<>();
        recyclerView = (RefreshRecyclerView) findViewById(R.id.refreshRecyclerview);
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setFooterResource(R.layout.view_footer_list);
        recyclerView.setOnLoadMoreListener(new RefreshRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMoreListener() {
                // The cursor is the id of the last appended row, and rows without an id are never
                // appended. For example, after rows with ids 12 and 15, the next request sends
                // lastid=15.
                loadForwardList(items.get(items.size() - 1).getId());
            }
        });
        // "0" asks for the first page.
        loadForwardList("0");
    }

    // Appends a loaded page of platforms to the list on the main thread
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 676:
                    JSONObject result = (JSONObject) msg.obj;
                    // A response without "result" changes nothing, and the list is not refreshed.
                    if (result.containsKey("result")) {
                        JSONArray array = result.getJSONArray("result");
                        for (int i = 0; i < array.size(); i++) {
                            PlatformItem item = new PlatformItem();
                            JSONObject temp = array.getJSONObject(i);
                            // Rows without an "id" key are dropped entirely, unlike in
                            // CheckPlatformActivity. The other four fields are read without checks
                            // and may be null; a null verify_status counts as not verified.
                            if (temp.containsKey("id")) {
                                item.setId(temp.getString("id"));
                                item.setAvatar(temp.getString("avatar"));
                                item.setFansnum(temp.getString("fansnum"));
                                item.setUser_nicename(temp.getString("user_nicename"));
                                item.setVerify_status(temp.getString("verify_status"));
                                items.add(item);
                            }
                        }
                        // Only an empty array ends paging. A page whose rows all lack "id" adds
                        // nothing but keeps load-more on, because the array size is still at least
                        // one.
                        if (array.size() < 1) {
                            recyclerView.setLoadMoreEnable(false);
                        }
                        recyclerView.notifyData();
                    }
                default:
                    break;
            }
        }
    };

    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_activity_forwarddetail_recyclerview, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            PlatformItem item = items.get(position);
            // The avatar is loaded asynchronously with rounded corners, the same way as in
            // CheckPlatformActivity.
            Glide.with(context)
                    .load(item.getAvatar())
                    .bitmapTransform(new RoundedTransformation(context, 5))
                    .into(holder.avatarView);
            holder.platformView.setText("平台：" + item.getUser_nicename());
            holder.numView.setText("人数：" + item.getFansnum());
            // verify_status "0" or none hides the badge while keeping its space in the layout
            // (INVISIBLE, not GONE), so rows stay aligned. Any other value shows it.
            if (item.getVerify_status() == null || item.getVerify_status().equals("0")) {
                holder.statusView.setVisibility(View.INVISIBLE);
            } else {
                holder.statusView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Has no click listener, so rows in this list do not respond to taps.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            ImageView avatarView;
            TextView platformView, numView, statusView;

            public ViewHolder(View itemView) {
                super(itemView);
                avatarView = (ImageView) itemView.findViewById(R.id.avatar);
                platformView = (TextView) itemView.findViewById(R.id.text_platform);
                numView = (TextView) itemView.findViewById(R.id.text_num);
                statusView = (TextView) itemView.findViewById(R.id.text_status);
            }
        }
    }

    /**
     * Row model for one platform. id serves as the paging cursor, and verify_status drives the
     * badge.
     */
    private class PlatformItem {
        private String id, avatar, fansnum, user_nicename, verify_status;

        public String getAvatar() {
            return avatar;
        }

        public String getFansnum() {
            return fansnum;
        }

        public String getId() {
            return id;
        }

        public String getUser_nicename() {
            return user_nicename;
        }

        public String getVerify_status() {
            return verify_status;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setFansnum(String fansnum) {
            this.fansnum = fansnum;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setUser_nicename(String user_nicename) {
            this.user_nicename = user_nicename;
        }

        public void setVerify_status(String verify_status) {
            this.verify_status = verify_status;
        }
    }
}
