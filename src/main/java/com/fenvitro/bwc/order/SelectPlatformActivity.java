/*
 * Lets the user filter a paged, two-column list of platforms by province, city and a count filter,
 * and collect chosen platforms in the shared OrderDraft before moving on. Every filter change
 * clears the list and restarts paging through loadPlatforms. Its reply is posted to handler and
 * dropped unless it belongs to the latest request; otherwise it is appended to platforms. Item
 * check marks are matched to OrderDraft entries by id in togglePlatform, onActivityResult and
 * handler, and the first two also recompute the summed count and the button colour from the draft.
 * Province and city choices come from a local region table, read by loadRegions into lists the
 * spinner adapters share by reference.
 */
package com.fenvitro.bwc.order;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.common2.CircleTransformation;
import com.fenvitro.bwc.common2.HttpRequester;
import com.fenvitro.bwc.main.BaseActivity;
import com.fenvitro.bwc.views.RefreshRecyclerView;
import com.fenvitro.lib_regionpicker.Region;
import com.fenvitro.lib_regionpicker.RegionDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class SelectPlatformActivity extends BaseActivity {
    private Spinner provinceSpinner;
    private Spinner citySpinner;
    private Spinner numSpinner;
    private RefreshRecyclerView refreshRecyclerView;
    private PlatformAdapter platformAdapter;
    private TextView selectedNumText, noDataText;
    private Button showSelectedButton, nextButton;
    /**
     * provinces and cities are the same lists the two RegionAdapters hold, so they are edited in
     * place and followed by notifyDataSetChanged rather than replaced. Index 0 of each is always a
     * placeholder that means no filter.
     */
    private List<Region> provinces;
    private List<Region> cities;
    private RegionAdapter provinceAdapter, cityAdapter;
    /**
     * Platforms loaded so far, across every page, for the current filters. PlatformAdapter reads
     * this list directly, and each filter change clears it before the first page is requested
     * again.
     */
    private List<Platform> platforms;
    /**
     * Empty while numSpinner is at position 0; otherwise it holds the chosen entry of
     * R.array.platform_nums and is sent as the num form field.
     */
    private String numFilter = "";
    // 当前加载到第几页
    private String page = "0";
    // 最近一次请求的序号，只处理它的回复
    private int loadSerial = 0;
    /**
     * Each is empty while its spinner sits on the placeholder, otherwise the selected region's
     * name; they are sent as the pro and city form fields.
     */
    private String provinceName = "";
    private String cityName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_platform);
        initViews();
    }

    private void initViews() {
        setTitle("选择平台");

        provinceSpinner = (Spinner) findViewById(R.id.spinner_1);
        citySpinner = (Spinner) findViewById(R.id.spinner_2);
        numSpinner = (Spinner) findViewById(R.id.spinner_3);

        selectedNumText = (TextView) findViewById(R.id.text_select_num);
        noDataText = (TextView) findViewById(R.id.text_nodata);

        showSelectedButton = (Button) findViewById(R.id.btn_show_select);

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check reads the shared draft, not platforms, so choices made under earlier
                // filters still count.
                if (OrderDraft.getInstance().getPlatforms().size() > 0) {
                    Intent intent = new Intent(context, SelectTimeActivity.class);
                    startActivity(intent);
                } else {
                    showToast("您还没有选择平台！");
                }

            }
        });

        showSelectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OrderDraft.getInstance().getPlatforms().size() > 0) {
                    Intent intent = new Intent(context, SelectedPlatformActivity.class);
                    // Request code 794 is matched in onActivityResult, which re-syncs the check
                    // marks with the draft on return. When the draft is empty the button does
                    // nothing.
                    startActivityForResult(intent, 794);
                }
            }
        });

        refreshRecyclerView = (RefreshRecyclerView) findViewById(R.id.refreshRecyclerview);

        // The nationwide placeholder is added before loadRegions appends the top-level regions
        // (upid "0"), so it stays at position 0, which the province listener treats as no filter.
        provinces = new ArrayList<>();
        Region province = new Region();
        province.setName("全国");
        province.setUpID(0);
        provinces.add(province);
        provinceAdapter = new RegionAdapter(provinces);

        // The city list starts with only its placeholder; real cities are loaded once a province
        // is chosen.
        cities = new ArrayList<>();
        Region city = new Region();
        city.setName("全省");
        city.setUpID(0);
        cities.add(city);
        cityAdapter = new RegionAdapter(cities);

        loadRegions("0", provinces);

        provinceSpinner.setAdapter(provinceAdapter);
        citySpinner.setAdapter(cityAdapter);

        provinceSpinner.setSelection(0, false);
        citySpinner.setSelection(0, false);
        numSpinner.setSelection(0, false);

        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    provinceName = "";
                } else {
                    provinceName = provinces.get(position).getName();
                }

                // The city list is rebuilt for the new province. For the four names checked below
                // it holds only the 全市 placeholder and nothing is loaded. For any other province
                // it holds 全省 followed by the regions whose upid is that province's ID. For
                // position 0 it holds only 全省.
                if (position != 0) {
                    cities.clear();
                    Region r = new Region();
                    r.setUpID(0);
                    if (provinces.get(position).getName().equals("北京市") ||
                            provinces.get(position).getName().equals("天津市") ||
                            provinces.get(position).getName().equals("上海市") ||
                            provinces.get(position).getName().equals("重庆市")) {
                        r.setName("全市");
                        cities.add(r);
                    } else {
                        r.setName("全省");
                        cities.add(r);
                        loadRegions(provinces.get(position).getID() + "", cities);
                    }
                } else {
                    cities.clear();
                    Region r = new Region();
                    r.setName("全省");
                    r.setUpID(0);
                    cities.add(r);
                }

                // The adapter shares cities, so this redraws the city spinner with the rebuilt
                // list.
                cityAdapter.notifyDataSetChanged();

                // 已选城市时先回到“全省”，由城市的监听用新的省份查询
                if (citySpinner.getSelectedItemPosition() != 0) {
                    citySpinner.setSelection(0);
                    return;
                }

                // 修改筛选地区，查询新的数据
                page = "";
                refreshRecyclerView.setLoadMoreEnable(true);
                platforms.clear();
                loadPlatforms(provinceName, cityName, numFilter, page);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The city listener also runs after the province listener resets it to position 0,
                // which clears cityName before the query for the new province.
                if (position == 0) {
                    cityName = "";
                } else {
                    cityName = cities.get(position).getName();
                }

                // 修改筛选地区，查询新的数据
                page = "";
                platforms.clear();
                refreshRecyclerView.setLoadMoreEnable(true);
                loadPlatforms(provinceName, cityName, numFilter, page);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        numSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    numFilter = "";
                } else {
                    // The spinner position is used directly as an index into
                    // R.array.platform_nums, so the spinner's positions must line up with that
                    // array.
                    numFilter = getResources().getStringArray(R.array.platform_nums)[position];
                }

                // 修改筛选人数，查询新的数据
                page = "";
                platforms.clear();
                refreshRecyclerView.setLoadMoreEnable(true);
                loadPlatforms(provinceName, cityName, numFilter, page);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        platforms = new ArrayList<>();
        platformAdapter = new PlatformAdapter();
        refreshRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        refreshRecyclerView.setAdapter(platformAdapter);
        refreshRecyclerView.setLoadMoreEnable(true);
        // Load-more reuses the current filters and the page token last returned by the server.
        refreshRecyclerView.setOnLoadMoreListener(new RefreshRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMoreListener() {
                loadPlatforms(provinceName, cityName, numFilter, page);
            }
        });

        // A tap anywhere on a cell toggles that platform, as does a tap on its check box, wired in
        // onBindViewHolder.
        platformAdapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                togglePlatform(position);
            }
        });

        // 首次进入时加载第一页（筛选框的初始选择不会触发监听）
        loadPlatforms(provinceName, cityName, numFilter, page);
    }

    // 切换某个平台的选中状态
    private void togglePlatform(int position) {
        Platform p = platforms.get(position);
        p.setSelect(!p.isSelect());
        // Deselecting removes the first draft entry with the same id, because after a filter
        // change the draft may hold an object from an earlier load rather than p itself. Selecting
        // adds p itself.
        if (!p.isSelect()) {
            for (int i = 0; i < OrderDraft.getInstance().getPlatforms().size(); i++) {
                if (p.getId().equals(OrderDraft.getInstance().getPlatforms().get(i).getId())) {
                    OrderDraft.getInstance().getPlatforms().remove(i);
                    break;
                }
            }
        } else {
            OrderDraft.getInstance().getPlatforms().add(p);
        }
        refreshRecyclerView.notifyData();
        // The count is the sum of authnum over every draft entry, each parsed with
        // Integer.parseInt, which throws NumberFormatException on a non-numeric value. For entries
        // of "12" and "30" the label reads 已选择：42人.
        int num = 0;
        for (int i = 0; i < OrderDraft.getInstance().getPlatforms().size(); i++) {
            num += Integer.parseInt(OrderDraft.getInstance().getPlatforms().get(i).getAuthnum());
        }
        selectedNumText.setText("已选择：" + num + "人");

        // The show-selected button looks active only while the draft is non-empty, matching the
        // check in its click handler.
        if (OrderDraft.getInstance().getPlatforms().size() > 0) {
            showSelectedButton.setBackgroundResource(R.drawable.bg_shape_main);
        } else {
            showSelectedButton.setBackgroundResource(R.drawable.bg_shape_grey);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 794 is handled; resultCode and data are ignored, and the draft alone
        // decides the state.
        switch (requestCode) {
            case 794:
                // Each loaded item is first reset to unselected, then marked again if its id is in
                // the draft, so items removed from the draft on the other screen lose their check
                // mark.
                for (int i = 0; i < platforms.size(); i++) {
                    platforms.get(i).setSelect(false);
                    for (int j = 0; j < OrderDraft.getInstance().getPlatforms().size(); j++) {
                        if (platforms.get(i).getId().equals(OrderDraft.getInstance().getPlatforms().get(j).getId())) {
                            platforms.get(i).setSelect(true);
                            break;
                        }
                    }
                }
                refreshRecyclerView.notifyData();
                int num = 0;
                for (int i = 0; i < OrderDraft.getInstance().getPlatforms().size(); i++) {
                    num += Integer.parseInt(OrderDraft.getInstance().getPlatforms().get(i).getAuthnum());
                }
                selectedNumText.setText("已选择：" + num + "人");

                if (OrderDraft.getInstance().getPlatforms().size() > 0) {
                    showSelectedButton.setBackgroundResource(R.drawable.bg_shape_main);
                } else {
                    showSelectedButton.setBackgroundResource(R.drawable.bg_shape_grey);
                }
                break;
        }
    }

    /**
     * Posts the four filters as form fields. page is the token from the last reply: "0" for the
     * very first load and empty after a filter change.
     */
    private void loadPlatforms(String pro, String city, String num, String page) {
        FormBody.Builder body = new FormBody.Builder();
        body.add("pro", pro);
        body.add("city", city);
        body.add("num", num);
        body.add("page", page);
        // A failed request is ignored, which leaves the list, the page token and load-more
        // unchanged. Only the reply to the latest request is shown; an earlier one, asked under
        // other filters, is dropped.
        final int serial = ++loadSerial;
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.getMemberUrl, body, true, new HttpRequester.Callback() {
            @Override
            public void onFailure(int resultCode) {

            }

            @Override
            public void onSuccess(JSONObject jo) {
                // The result is passed to handler so the list and views are updated in
                // handleMessage, on the thread where the handler was created.
                Message message = new Message();
                message.obj = jo;
                message.what = 844;
                message.arg1 = serial;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Created as a field initializer, so it binds to the looper of the thread constructing the
     * activity, the main thread, where views may be changed.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 844:
                    // A reply with an older serial is skipped entirely, so rows asked for under an
                    // earlier filter are not appended to a list that a later filter change has
                    // already cleared.
                    if (msg.arg1 != loadSerial) {
                        break;
                    }
                    JSONObject jo = (JSONObject) msg.obj;
                    if(jo.containsKey("result")) {
                        JSONArray ja = jo.getJSONArray("result");
                        // An empty page turns load-more off. The no-data text follows the size of
                        // the whole list, so it appears only when nothing at all has loaded under
                        // the current filters.
                        if (ja.size() < 1) {
                            refreshRecyclerView.setLoadMoreEnable(false);
                        }
                        platforms.addAll(JSONArray.parseArray(ja.toJSONString(), Platform.class));
                        if (platforms.size() > 0) {
                            noDataText.setVisibility(View.GONE);
                        } else {
                            noDataText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A reply without result also stops paging, but leaves the list and the
                        // no-data text as they were.
                        refreshRecyclerView.setLoadMoreEnable(false);
                    }

                    // The next page token comes from the server. Without a page key the old token
                    // is kept, and a later load-more sends it again.
                    if (jo.containsKey("page")) {
                        page = jo.getString("page");
                    }

                    // 判断当前列表中的元素哪些被选中
                    for (int i = 0; i < platforms.size(); i++) {
                        for (int j = 0; j < OrderDraft.getInstance().getPlatforms().size(); j++) {
                            if (platforms.get(i).getId().equals(OrderDraft.getInstance().getPlatforms().get(j).getId())) {
                                platforms.get(i).setSelect(true);
                                break;
                            }
                        }
                    }
                    refreshRecyclerView.notifyData();
                    break;
            }
        }
    };

    /**
     * Binds platforms, read straight from the activity, to grid cells that show the avatar, count,
     * certification time and a check box.
     */
    private class PlatformAdapter extends RecyclerView.Adapter<PlatformAdapter.PlatformViewHolder> {

        private ItemClickListener itemClickListener;

        @Override
        public PlatformViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_activity_selectplatform_recyclerview, parent, false);
            return new PlatformViewHolder(v);
        }

        @Override
        public void onBindViewHolder(PlatformViewHolder holder, final int position) {
            Platform p = platforms.get(position);
            Glide.with(context).load(p.getAvatar()).bitmapTransform(new CircleTransformation(context)).into(holder.avatarView);
            holder.numText.setText(p.getAuthnum() + "人");
            holder.timeText.setText("认证于" + p.getAuthtime());
            // The box is set from the model on every bind, because a recycled holder still carries
            // the previous item's state.
            if (p.isSelect()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            // The listener captures the bind-time position. togglePlatform then flips the model
            // and redraws, so the box ends up showing the model's state rather than just its own
            // click.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlatform(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return platforms.size();
        }

        /**
         * Set once from initViews; cells ignore taps while it is null.
         */
        public void setOnItemClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        class PlatformViewHolder extends RecyclerView.ViewHolder {
            ImageView avatarView;
            CheckBox checkBox;
            TextView numText, timeText;

            public PlatformViewHolder(View itemView) {
                super(itemView);
                avatarView = (ImageView) itemView.findViewById(R.id.avatar);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
                numText = (TextView) itemView.findViewById(R.id.text_num);
                timeText = (TextView) itemView.findViewById(R.id.text_time);

                // getAdapterPosition is read at tap time, so the position matches the item bound
                // at that moment.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(v, getAdapterPosition());
                        }
                    }
                });
            }
        }
    }

    /**
     * Spinner adapter over a list it keeps by reference, so changes to provinces or cities show
     * after notifyDataSetChanged. Each row's ID is its position.
     */
    class RegionAdapter extends BaseAdapter{

        private List<Region> regions;

        public RegionAdapter(List<Region> regions) {
            this.regions = regions;
        }

        @Override
        public int getCount() {
            return regions.size();
        }

        @Override
        public Object getItem(int position) {
            return regions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RegionViewHolder holder = null;
            // Rows are recycled: a new view gets a holder stored in its tag, and a reused view
            // gets the holder back from the tag, which skips the findViewById lookup.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_region_select, null);
                holder = new RegionViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.item_listview_region_select_text);
                convertView.setTag(holder);
            } else {
                holder = (RegionViewHolder) convertView.getTag();
            }

            Region r = regions.get(position);
            holder.label.setText(r.getName());

            return convertView;
        }

        class RegionViewHolder {
            TextView label;
        }

    }

    /**
     * Callback for a tap on a grid cell, given the adapter position at the time of the tap.
     */
    private interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Reads every row of the local region table whose upid equals the given value and appends it
     * to target, keeping what target already holds. The query runs on the calling thread, here the
     * main thread, and the cursor and helper are both closed afterwards.
     */
    private void loadRegions(String upid, List<Region> target) {
        RegionDatabaseHelper helper = new RegionDatabaseHelper(this);
        // upid is bound as a query argument: "0" selects the top-level regions, and a province ID
        // selects its cities.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM region WHERE upid=?", new String[]{upid});
        while (cursor.moveToNext()) {
            Region region = new Region();
            region.setID(cursor.getInt(cursor.getColumnIndex("id")));
            region.setName(cursor.getString(cursor.getColumnIndex("name")));
            region.setUpID(cursor.getInt(cursor.getColumnIndex("upid")));
            target.add(region);
        }
        cursor.close();
        helper.close();
    }
}
