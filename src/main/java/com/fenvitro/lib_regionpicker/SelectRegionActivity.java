/*
 * One screen of a two-level region picker backed by the region database. With no extras it lists
 * rows whose upid is 0. Tapping one stores its name in RegionSession and starts another instance
 * at level 2 with that row's id as upid. At level 2 a tap stores the city, finishes every
 * registered picker activity and runs the session callback. Each instance adds itself to the
 * session's activity list in onCreate and removes itself in onDestroy. A header row above the list
 * shows the current selection and shifts item positions by one.
 */
package com.fenvitro.lib_regionpicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectRegionActivity extends AppCompatActivity {

    /**
     * These defaults, level 1 and upid "0", apply when the screen starts without extras.
     */
    private int level = 1;// 地址级别
    /**
     * Kept as a String because rawQuery takes its selection arguments as strings.
     */
    private String upid = "0";
    private ArrayList<Region> regions;
    private ListView listView;
    private RegionAdapter adapter;
    private TextView headerText;
    private View headerView;
    /**
     * When true at level 2, the four municipalities get a single built-in row instead of a
     * database query.
     */
    private boolean omit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_region);
        setTitle("地区");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RegionSession.getInstance().getActivities().add(this);
        // Building the helper copies the database file if missing, before any query below.
        RegionDatabaseHelper databaseHelper = new RegionDatabaseHelper(SelectRegionActivity.this);
        headerView = LayoutInflater.from(SelectRegionActivity.this).inflate(R.layout.header_region_select, null);
        headerText = (TextView) headerView.findViewById(R.id.header_select_region_text1);
        listView = (ListView) findViewById(R.id.acvitity_select_region_list);
        regions = new ArrayList<>();
        if (getIntent().getExtras()!= null){
            level = getIntent().getExtras().getInt("level");
            // The upid extra is stored as an int; concatenating with "" gives the string the query
            // needs, and a missing key reads as 0.
            upid = "" + getIntent().getExtras().getInt("upid");
            omit = getIntent().getExtras().getBoolean("isOmit");
            if (RegionSession.getInstance().getSelectCity()!=null){
                // 如果城市信息已经存在则说明是已选择城市返回进货,需要把之前的城市信息填充
                headerText.setText(RegionSession.getInstance().getSelectCity());
            }
        }else {
            if (RegionSession.getInstance().getSelectProvince()!=null){
                headerText.setText(RegionSession.getInstance().getSelectProvince());
            }
        }
        // For example, a selected province "北京市" contains "北京", so the list becomes the single row
        // "北京市".
        if (omit && level==2){
            if (RegionSession.getInstance().getSelectProvince().contains("北京")){
                // This row carries only a name; its id and upId stay 0, and a level-2 tap does not
                // use them.
                Region region = new Region();
                region.setName("北京市");
                regions.add(region);
            }else if (RegionSession.getInstance().getSelectProvince().contains("天津")){
                Region region = new Region();
                region.setName("天津市");
                regions.add(region);
            }else if (RegionSession.getInstance().getSelectProvince().contains("上海")){
                Region region = new Region();
                region.setName("上海市");
                regions.add(region);
            }else if (RegionSession.getInstance().getSelectProvince().contains("重庆")){
                Region region = new Region();
                region.setName("重庆市");
                regions.add(region);
            }else {
                SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
                // The ? placeholder binds upid, so upid "0" returns the top-level rows and a
                // province id returns that province's children.
                Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM region WHERE upid=?",new String[]{upid} );
                while (cursor.moveToNext()) {
                    Region region = new Region();
                    region.setID(cursor.getInt(cursor.getColumnIndex("id")));
                    region.setName(cursor.getString(cursor.getColumnIndex("name")));
                    region.setUpID(cursor.getInt(cursor.getColumnIndex("upid")));
                    regions.add(region);
                }
                cursor.close();           // 用完要释放资源
                // The helper is closed after the cursor, once all rows are copied into regions.
                databaseHelper.close();
            }
        }else {
            SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM region WHERE upid=?",new String[]{upid} );
            while (cursor.moveToNext()) {
                Region region = new Region();
                region.setID(cursor.getInt(cursor.getColumnIndex("id")));
                region.setName(cursor.getString(cursor.getColumnIndex("name")));
                region.setUpID(cursor.getInt(cursor.getColumnIndex("upid")));
                regions.add(region);
            }
            cursor.close();           // 用完要释放资源
            databaseHelper.close();
        }
        adapter = new RegionAdapter();
        listView.setAdapter(adapter);
        // The header takes position 0 in the list, so region rows start at position 1.
        listView.addHeaderView(headerView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the header at position 0 are ignored; position - 1 maps a row back into
                // regions, e.g. position 3 is regions.get(2).
                if (position>0){
                    headerText.setText(regions.get(position-1).getName());
                    Region region = regions.get(position-1);
                    switch (level){
                        case 1:
                            setResult(200);
                            RegionSession.getInstance().setSelectProvince(region.getName());
                            // An empty string rather than null makes the level-2 screen clear its
                            // header instead of showing a city from an earlier choice.
                            RegionSession.getInstance().setSelectCity("");
                            // This screen stays on the back stack, so going back from the city
                            // list returns to the province list.
                            Intent intent = new Intent(SelectRegionActivity.this,SelectRegionActivity.class);
                            intent.putExtra("isOmit",omit);
                            intent.putExtra("level",2);
                            intent.putExtra("upid",region.getID());
                            startActivity(intent);
                            break;
                        case 2:
                            setResult(200);
                            RegionSession.getInstance().setSelectCity(region.getName());
                            // finish only schedules destruction; each onDestroy removes its entry
                            // later, so the list does not shrink while this loop walks it.
                            for (int i = 0; i < RegionSession.getInstance().getActivities().size(); i++) {
                                Activity activity = RegionSession.getInstance().getActivities().get(i);
                                activity.finish();
                            }
                            // The callback is optional; without one, the screens just close.
                            if (RegionSession.getInstance().getCallBack()!=null){
                                RegionSession.getInstance().getCallBack().onfinish();
                            }
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing the entry keeps the shared list limited to pickers still alive.
        RegionSession.getInstance().getActivities().remove(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow enabled in onCreate finishes only this screen, stepping back one level.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class RegionAdapter extends BaseAdapter {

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
            ViewHolder viewHolder;
            // A row view is inflated only when none is recycled; the ViewHolder tag saves
            // repeating findViewById on reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectRegionActivity.this)
                        .inflate(R.layout.item_listview_region_select, null);
                viewHolder = new ViewHolder();
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.item_listview_region_select_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // position here counts adapter rows only, because ListView subtracts the header before
            // calling the adapter.
            Region region = regions.get(position);

            viewHolder.nameText.setText(region.getName());
            return convertView;
        }
        class ViewHolder{
            TextView nameText;
        }
    }
}
