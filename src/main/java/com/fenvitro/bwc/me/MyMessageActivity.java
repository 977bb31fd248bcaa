/*
 * Shows the user's messages as a list that loads more when scrolled. loadMessages posts a cursor:
 * "0" for the first page, then the id of the last item held. The reply is handed to a main-thread
 * Handler. The handler appends the "result" array to messages and refreshes the view. An empty
 * page or a missing key turns load-more off. The adapter reads the same list directly, so the list
 * only grows and each page is added after the last one.
 */
package com.fenvitro.bwc.me;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.common2.HttpRequester;
import com.fenvitro.bwc.main.BaseActivity;
import com.fenvitro.bwc.views.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class MyMessageActivity extends BaseActivity {

	private TextView emptyText;
	private RefreshRecyclerView recyclerView;
	private MessageAdapter adapter;

	/**
	 * Shared by the handler, which appends to it, and the adapter, which reads from it; it is
	 * never cleared.
	 */
	private List<MessageItem> messages;

	private void loadMessages(String lastId) {
		FormBody.Builder params = new FormBody.Builder();
		// Cursor paging: the server is asked for entries after this id.
		params.add("lastid", lastId);
		httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.messageListUrl, params, false, new HttpRequester.Callback() {
			@Override
			public void onFailure(int errorCode) {
				// On failure nothing is added; the view is only refreshed.
				recyclerView.notifyData();
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				// The reply is passed to handler so the list only changes on the main thread. 966
				// is the only what value it handles.
				Message message = new Message();
				message.what = 966;
				message.obj = jsonObject;
				handler.sendMessage(message);
			}
		});
	}

	private void initView() {
		setTitle("我的消息");
		messages = new ArrayList<>();

		emptyText = (TextView) findViewById(R.id.text_nodata);
		recyclerView = (RefreshRecyclerView) findViewById(R.id.refreshRecyclerview);
		adapter = new MessageAdapter();

		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setFooterResource(R.layout.view_footer_list);
		recyclerView.setLoadMoreEnable(true);
		recyclerView.setAdapter(adapter);
		recyclerView.setOnLoadMoreListener(new RefreshRecyclerView.OnLoadMoreListener() {
			@Override
			public void loadMoreListener() {
				// The cursor is the id of the last item currently held; for example, after a first
				// page ending with id "57", the next request sends lastid "57".
				loadMessages(messages.get(messages.size() - 1).getId());
			}
		});
		loadMessages("0");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_message);
		initView();
	}

	/**
	 * Built as a field during construction on the main thread, so the default constructor ties it
	 * to the main looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 966: {
					JSONObject jsonObject = (JSONObject) msg.obj;
					if (jsonObject.containsKey("result")) {

						JSONArray jsonArray = jsonObject.getJSONArray("result");
						// An empty page ends paging, and a non-empty one hides the empty-state
						// text for good; for example, a first page of 10 items hides the text, and
						// a later page of 0 items turns load-more off.
						if (jsonArray.size() < 1) {
							recyclerView.setLoadMoreEnable(false);
						}else{
							emptyText.setVisibility(View.GONE);
						}
						// The array is written back to a JSON string and parsed into MessageItem
						// objects, with keys matched to the setters.
						messages.addAll(JSONArray.parseArray(jsonArray.toJSONString(), MessageItem.class));
					}else{
						// A reply without "result" is treated the same as the end of the list.
						recyclerView.setLoadMoreEnable(false);
					}
					recyclerView.notifyData();
					break;
				}
			}
		}
	};

	private class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

		@Override
		public int getItemCount() {
			return messages.size();
		}

		class MessageViewHolder extends RecyclerView.ViewHolder {
			ImageView avatar;
			TextView titleText;
			TextView timeText;

			public MessageViewHolder(View itemView) {
				super(itemView);
				avatar = (ImageView) itemView.findViewById(R.id.avatar);
				titleText = (TextView) itemView.findViewById(R.id.text_title);
				timeText = (TextView) itemView.findViewById(R.id.text_time);
			}
		}

		@Override
		public void onBindViewHolder(MessageViewHolder holder, int position) {
			MessageItem item = messages.get(position);
			// Status codes "0" to "4" each get their own icon; "5" and any other value share the
			// same one.
			if (item.getStatus().equals("0")) {
				holder.avatar.setImageResource(R.mipmap.activity_mymessage_creat);
			} else if (item.getStatus().equals("1")) {
				holder.avatar.setImageResource(R.mipmap.activity_mymessage_red_auth);
			} else if (item.getStatus().equals("2")) {
				holder.avatar.setImageResource(R.mipmap.activity_mymessage_blue_auth);
			} else if (item.getStatus().equals("3")) {
				holder.avatar.setImageResource(R.mipmap.activity_mymessage_fail);
			} else if (item.getStatus().equals("4")) {
				holder.avatar.setImageResource(R.mipmap.activity_mymessage_auth_pass);
			} else if (item.getStatus().equals("5")) {
				holder.avatar.setImageResource(R.mipmap.activity_mymessage_complete);
			} else {
				holder.avatar.setImageResource(R.mipmap.activity_mymessage_complete);
			}

			if (item.getIs_read().equals("0")) {
				holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.text_title));
			} else {
				holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.text_normal));
			}
			holder.titleText.setText(item.getContent());
			holder.timeText.setText(item.getTime());
		}

		@Override
		public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot is false because RecyclerView adds the item view itself.
			View rootView = LayoutInflater.from(context).inflate(R.layout.item_activity_mymessage_recyclerview, parent, false);
			return new MessageViewHolder(rootView);
		}
	}
}
