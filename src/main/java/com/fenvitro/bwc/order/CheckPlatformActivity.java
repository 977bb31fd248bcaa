/*
 * Lists platform users for one task id in one of two modes, chosen by the "type" extra. In
 * "do_list" mode rows show fan counts and verify times, and a tap opens PlatformDetailActivity. In
 * "auth_user_list" mode rows show auth counts and times, and a tap plays that user's auth video.
 * Each mode posts tid and a page cursor to its own endpoint, and both send the JSON to one handler
 * message. That handler appends rows, stores the server's next page value and remaining count, and
 * turns off load-more after an empty page. The type field steers every load, click and bind.
 */
package com.fenvitro.bwc.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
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
import com.fenvitro.bwc.common.VideoActivity;
import com.fenvitro.bwc.common2.HttpRequester;
import com.fenvitro.bwc.common2.RoundedTransformation;
import com.fenvitro.bwc.main.BaseActivity;
import com.fenvitro.bwc.views.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class CheckPlatformActivity extends BaseActivity {

    private TextView titleView, countView;
    private RefreshRecyclerView recyclerView;
    private List<PlatformUser> items;
    private Adapter adapter;
    /**
     * page starts empty for the first request; after that the handler replaces it with the "page"
     * value of each response, so the server chooses the next cursor. tid and type come from the
     * launching intent.
     */
    private String tid, type, page = "";
    /**
     * Remaining count from the latest response that carried "lastnum", shown in red in countView.
     */
    private String lastNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_platform);
        initView();
    }

    /**
     * Asks the server for one user's auth video within this task. If the response has "authfile",
     * it opens VideoActivity with that path. Otherwise, or on failure, the tap has no visible
     * effect.
     */
    private void loadAuthFile(String uid) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("tid", tid);
        params.add("uid", uid);
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.getAuthVideoUrl, params, true, new HttpRequester.Callback() {
            @Override
            public void onSuccess(JSONObject object) {
                if (object.containsKey("authfile")) {
                    Intent intent = new Intent(context, VideoActivity.class);
                    intent.putExtra("path", object.getString("authfile"));
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(int error_code) {

            }
        });
    }

    private void initView() {
        setTitle("查看平台");
        // type is read only inside the tid check, so without a tid extra both fields stay null.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("tid") != null) {
                tid = getIntent().getExtras().getString("tid");
                if (getIntent().getExtras().getString("type") != null) {
                    type = getIntent().getExtras().getString("type");
                }
            }
        }
        titleView = (TextView) findViewById(R.id.text_title);
        countView = (TextView) findViewById(R.id.text_count);
        items = new ArrayList<>();
        adapter = new Adapter();
        recyclerView = (RefreshRecyclerView) findViewById(R.id.refreshRecyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setFooterResource(R.layout.view_footer_list);
        // Load-more stays on until a response returns an empty result array.
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setOnLoadMoreListener(new RefreshRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMoreListener() {
                // Each load-more repeats the current mode's request with the page cursor stored by
                // the last response.
                if (type.equals("do_list")) {
                    loadDoList();
                } else if (type.equals("auth_user_list")) {
                    loadAuthUsers();
                }
            }
        });
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (type.equals("do_list")) {
                    Intent intent = new Intent(context, PlatformDetailActivity.class);
                    intent.putExtra("tid", tid);
                    intent.putExtra("uid", items.get(position).getUid());
                    startActivity(intent);
                } else if (type.equals("auth_user_list")) {
                    loadAuthFile(items.get(position).getUid());
                }
            }
        });
        // Loads the first page and sets the mode's hint text. A type other than these two loads
        // nothing and leaves the list empty.
        if (type.equals("do_list")) {
            titleView.setText("您可以在此查看您所选平台的转发情况");
            loadDoList();
        } else if (type.equals("auth_user_list")) {
            titleView.setText("您可以在此查看您所选平台的人数认证视频");
            loadAuthUsers();
        }
    }

    /**
     * Posts to handler with what=360, the same as loadDoList, so both modes share one parser. A
     * failure only refreshes the list and adds no rows.
     */
    private void loadAuthUsers() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("tid", tid);
        params.add("page", page);
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.authUserListUrl, params, true, new HttpRequester.Callback() {
            @Override
            public void onSuccess(JSONObject object) {
                Message message = new Message();
                message.obj = object;
                message.what = 360;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(int error_code) {
                recyclerView.notifyData();
            }
        });
    }

    /**
     * Requests the next page for the forwarding mode. It uses the same message code 360 as
     * loadAuthUsers, so one parser in the handler serves both modes.
     */
    private void loadDoList() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("tid", tid);
        params.add("page", page);
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.doListUrl, params, true, new HttpRequester.Callback() {
            @Override
            public void onSuccess(JSONObject object) {
                Message message = new Message();
                message.obj = object;
                message.what = 360;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(int error_code) {
                recyclerView.notifyData();
            }
        });
    }

    // Appends a loaded page of users to the list on the main thread
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 360:
                    JSONObject object = (JSONObject) msg.obj;
                    // A response without "result" is dropped: no rows are added, page and lastnum
                    // are unchanged, and the list is not refreshed.
                    if (object.containsKey("result")) {
                        if (object.containsKey("lastnum")) {
                            lastNum = object.getString("lastnum");
                            countView.setText(Html.fromHtml("查看剩余：<font color='red'>" + lastNum + "</font>"));
                        }
                        if (object.containsKey("page")) {
                            // Stored before the rows are appended, so the next load-more posts
                            // this value; for example, a response with page "2" makes the next
                            // request send page=2.
                            page = object.getString("page");
                        }
                        JSONArray array = object.getJSONArray("result");
                        for (int i = 0; i < array.size(); i++) {
                            PlatformUser user = new PlatformUser();
                            JSONObject temp = array.getJSONObject(i);
                            // uid, avatar and nickname are copied together only when uid is
                            // present. A row without uid is still added, but with those three left
                            // null, and a tap on it passes a null uid.
                            if (temp.containsKey("uid")) {
                                user.setUid(temp.getString("uid"));
                                user.setAvatar(temp.getString("avatar"));
                                user.setUser_nicename(temp.getString("user_nicename"));
                            }
                            // The count and time fields differ by mode. Each is copied only if
                            // present, and the other mode's fields stay null.
                            if (temp.containsKey("fansnum")) {
                                user.setFansnum(temp.getString("fansnum"));
                            }
                            if (temp.containsKey("authnum")) {
                                user.setAuthnum(temp.getString("authnum"));
                            }
                            if (temp.containsKey("verify_time")) {
                                user.setVerify_time(temp.getString("verify_time"));
                            }
                            if (temp.containsKey("authtime")) {
                                user.setAuthtime(temp.getString("authtime"));
                            }
                            items.add(user);
                        }
                        // An empty page means no more data, so the footer stops triggering
                        // load-more. Any non-empty page keeps it enabled.
                        if (array.size() < 1) {
                            recyclerView.setLoadMoreEnable(false);
                        }
                        // Refreshes the list after all rows of the page have been appended; the
                        // failure callbacks call this too.
                        recyclerView.notifyData();
                    }
                default:
                    break;
            }
        }
    };

    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        /**
         * Set once in initView; the ViewHolder null-checks it before dispatching a tap.
         */
        private OnItemClickListener itemClickListener;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_activity_checkplatform_recyclerview, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            PlatformUser user = items.get(position);
            // Glide loads the avatar URL asynchronously into the row, with corners rounded by
            // RoundedTransformation.
            Glide.with(context)
                    .load(user.getAvatar())
                    .bitmapTransform(new RoundedTransformation(context, 5))
                    .into(holder.avatarView);
            holder.titleView.setText(user.getUser_nicename());
            // Both modes use the same labels but read different fields: fansnum and verify_time
            // for do_list, authnum and authtime for auth_user_list.
            if (type.equals("do_list")) {
                holder.peopleNumView.setText("人数：" + user.getFansnum());
                holder.timeView.setText("认证：" + user.getVerify_time());
            } else if (type.equals("auth_user_list")) {
                holder.peopleNumView.setText("人数：" + user.getAuthnum());
                holder.timeView.setText("认证：" + user.getAuthtime());
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            itemClickListener = listener;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            ImageView avatarView;
            TextView titleView, peopleNumView, timeView;

            public ViewHolder(View itemView) {
                super(itemView);
                avatarView = (ImageView) itemView.findViewById(R.id.avatar);
                titleView = (TextView) itemView.findViewById(R.id.text_title);
                peopleNumView = (TextView) itemView.findViewById(R.id.text_people_num);
                timeView = (TextView) itemView.findViewById(R.id.text_time);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            // getAdapterPosition gives the holder's current position, so a tap
                            // maps to the row now shown rather than the one first bound.
                            itemClickListener.onItemClick(v, getAdapterPosition());
                        }
                    }
                });
            }
        }

    }

    /**
     * Callback from the adapter to the activity, carrying the tapped row's position in items.
     */
    private interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Row model filled by the handler. Every value is kept as the string received, and the fields
     * of the inactive mode stay null.
     */
    private class PlatformUser {
        private String avatar, user_nicename, fansnum, authnum, uid, verify_time, authtime;

        public String getAuthnum() {
            return authnum;
        }

        public String getAuthtime() {
            return authtime;
        }

        public void setAuthnum(String authnum) {
            this.authnum = authnum;
        }

        public void setAuthtime(String authtime) {
            this.authtime = authtime;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getFansnum() {
            return fansnum;
        }

        public String getUid() {
            return uid;
        }

        public String getUser_nicename() {
            return user_nicename;
        }

        public String getVerify_time() {
            return verify_time;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setFansnum(String fansnum) {
            this.fansnum = fansnum;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setUser_nicename(String user_nicename) {
            this.user_nicename = user_nicename;
        }

        public void setVerify_time(String verify_time) {
            this.verify_time = verify_time;
        }
    }

}
