/*
 * Shows the user's orders in a paged list with pull-to-refresh and load-more. loadOrders posts the
 * id of the last shown order, or "0" for the first page, to the task-list endpoint. Its success
 * callback hands the JSON to handler as message 538, which appends the parsed OrderInfo items to
 * the shared orders list and redraws. The first load in initViews, a refresh and a successful
 * return from the edit screen each clear orders and restart from "0". OrderAdapter reads orders
 * directly, so the screen reflects a change only after notifyData.
 */
package com.fenvitro.bwc.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.DensityUtil;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.common2.HttpRequester;
import com.fenvitro.bwc.order.OrderDetailActivity;
import com.fenvitro.bwc.order.OrderEditActivity;
import com.fenvitro.bwc.views.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class OrderFragment extends Fragment {
    private View rootView;
    private RefreshRecyclerView recyclerView;
    private OrderAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Backing list for the adapter; the tid of its last element is the cursor for the next page.
     */
    private List<OrderInfo> orders;
    private TextView emptyText;
    private HttpRequester httpClient;

    /**
     * The no-argument Handler binds to the looper of the thread constructing the fragment, so
     * results from the HTTP callbacks are applied to views on that thread, whatever thread the
     * callbacks run on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // order list response
                case 538:
                    JSONObject object = (JSONObject) msg.obj;
                    if (object.containsKey("result")) {
                        JSONArray array = object.getJSONArray("result");
                        // An empty page stops further load-more calls; emptyText shows while no
                        // order is listed.
                        if (array.size() < 1) {
                            recyclerView.setLoadMoreEnable(false);
                            if (orders.isEmpty()) {
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            emptyText.setVisibility(View.GONE);
                        }
                        // Items are appended, so pages accumulate; every caller that requests page
                        // "0" clears orders first so the first page is not listed twice.
                        orders.addAll(JSONArray.parseArray(array.toJSONString(), OrderInfo.class));
                    } else {
                        // A response without a result key is treated like the last page, and
                        // load-more stops.
                        recyclerView.setLoadMoreEnable(false);
                    }
                    // Runs for every 538 message, so the first load, a refresh and a later page
                    // all end any spinner shown.
                    swipeRefreshLayout.setRefreshing(false);
                    recyclerView.notifyData();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        // orders is created before the adapter and listeners are wired, so getItemCount and the
        // callbacks find a list from the start.
        orders = new ArrayList<OrderInfo>();
        httpClient = new HttpRequester(this.getContext());
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipelayout);
        emptyText = (TextView) rootView.findViewById(R.id.text_nodata);

        recyclerView = (RefreshRecyclerView) rootView.findViewById(R.id.refreshRecyclerview);
        adapter = new OrderAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setFooterResource(R.layout.view_footer_list);
        recyclerView.setLoadMoreEnable(true);

        recyclerView.setOnLoadMoreListener(new RefreshRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMoreListener() {
                // Skips load-more while a refresh is running, since the refresh has just cleared
                // orders and is fetching page "0", and a second request could append pages out of
                // order.
                if (!swipeRefreshLayout.isRefreshing()){
                    // Example: with three orders whose tids are 11, 12 and 13, the next request
                    // sends lastid=13.
                    loadOrders(orders.get(orders.size() - 1).getTid());
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing and notifying before the request empties the screen at once;
                // re-enabling load-more undoes a stop left by an earlier empty page.
                orders.clear();
                recyclerView.notifyData();
                recyclerView.setLoadMoreEnable(true);
                loadOrders("0");
            }
        });
        loadOrders("0");
    }

    private void loadOrders(String lastId) {
        final FormBody.Builder bodyBuilder = new FormBody.Builder();
        // The cursor reaches the server as the form field lastid.
        bodyBuilder.add("lastid", lastId);
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.taskListUrl, bodyBuilder, false, new HttpRequester.Callback() {
            @Override
            public void onSuccess(JSONObject object) {
                Message message = new Message();
                // 538 is the code handleMessage switches on; the two must change together.
                message.what = 538;
                message.obj = object;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(int resultCode) {
                // A failed refresh stops its spinner too, on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
                recyclerView.notifyData();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // returned from editing an order
            case 523:
                // Only result code 200 reloads; any other result, a cancelled edit included,
                // leaves the list as it was.
                if (resultCode == 200) {
                    orders.clear();
                    recyclerView.setLoadMoreEnable(true);
                    loadOrders("0");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Item-click hook for OrderAdapter; setOnItemClickListener stores it, and a click on a row
     * does nothing while it is unset.
     */
    private interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    private class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {
        private OnItemClickListener itemClickListener;

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            itemClickListener = onItemClickListener;
        }

        @Override
        public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.item_fragment_order_recyclerview, parent, false);
            return new OrderViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final OrderAdapter.OrderViewHolder holder, int position) {
            // position indexes orders directly, which matches getItemCount returning
            // orders.size().
            final OrderInfo info = orders.get(position);
            holder.idText.setText("广告订单：" + info.getOrder());
            holder.platformNumText.setText("选择平台：" + info.getUsernum());
            holder.peopleNumText.setText("总计人数：" + info.getFansnum());
            holder.moneyText.setText("订单金额：" + info.getMoney());
            // Hidden by default and shown again only for status "3", because a recycled holder
            // keeps the visibility set for its previous item.
            holder.reeditText.setVisibility(View.GONE);
            // A status outside "0" to "5" sets no image, so the view keeps whatever image its
            // recycled holder last showed.
            if (info.getStatus().equals("0")) {
                holder.statusImage.setImageResource(R.mipmap.fragment_order_pay);
            } else if (info.getStatus().equals("1")) {
                holder.statusImage.setImageResource(R.mipmap.fragment_order_finance_auth);
            } else if (info.getStatus().equals("2")) {
                holder.statusImage.setImageResource(R.mipmap.fragment_order_ad_auth);
            } else if (info.getStatus().equals("3")) {
                holder.statusImage.setImageResource(R.mipmap.fragment_order_edit);
                holder.reeditText.setVisibility(View.VISIBLE);
            } else if (info.getStatus().equals("4")) {
                holder.statusImage.setImageResource(R.mipmap.fragment_order_push);
            } else if (info.getStatus().equals("5")) {
                holder.statusImage.setImageResource(R.mipmap.fragment_order_end);
            }

            // Recycled holders still carry the previous item's thumbnails, so they are removed
            // before one 40dp square image is added per entry in imgs.
            holder.imageContainer.removeAllViews();
            for (int i = 0; i < info.getImgs().size(); i++) {
                ImageView image = new ImageView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        DensityUtil.dip2px(getContext(), 40.0F), DensityUtil.dip2px(getContext(), 40.0F));
                // These margins are raw pixels, unlike the dp-converted size.
                params.setMargins(10, 10, 10, 10);
                image.setLayoutParams(params);
                Glide.with(getContext()).load(info.getImgs().get(i)).centerCrop().into(image);
                holder.imageContainer.addView(image);
            }

            // Listeners are replaced on every bind, so each click uses the info of the item now
            // shown in this holder.
            holder.checkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                    intent.putExtra("tid", info.getTid());
                    startActivity(intent);
                }
            });

            holder.reeditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OrderEditActivity.class);
                    intent.putExtra("type", "edit");
                    intent.putExtra("tid", info.getTid());
                    // Request code 523 routes the result back to the reload branch in
                    // onActivityResult.
                    startActivityForResult(intent, 523);
                }
            });
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }

        class OrderViewHolder extends RecyclerView.ViewHolder {
            TextView idText;
            TextView platformNumText;
            TextView peopleNumText;
            TextView moneyText;
            TextView reeditText;
            TextView checkText;
            ImageView statusImage;
            LinearLayout imageContainer;

            public OrderViewHolder(View itemView) {
                super(itemView);
                idText = (TextView) itemView.findViewById(R.id.text_id);
                platformNumText = (TextView) itemView.findViewById(R.id.text_platform_num);
                peopleNumText = (TextView) itemView.findViewById(R.id.text_people_num);
                moneyText = (TextView) itemView.findViewById(R.id.text_money);
                reeditText = (TextView) itemView.findViewById(R.id.text_reedit);
                checkText = (TextView) itemView.findViewById(R.id.text_check);
                statusImage = (ImageView) itemView.findViewById(R.id.image_status);
                imageContainer = (LinearLayout) itemView.findViewById(R.id.linear_image);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            // getAdapterPosition reports the position at click time rather than
                            // the one the holder was bound with.
                            itemClickListener.onItemClick(v, getAdapterPosition());
                        }
                    }
                });
            }
        }
    }
}
