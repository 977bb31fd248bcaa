/*
 * Shows the platforms held in the shared OrderDraft, lets the user tick some or all of them, and
 * deletes the ticked ones from the draft. Each Platform's select flag is the state the rows
 * display, while selectedPlatforms keeps a parallel list used for the count label; toggleSelect,
 * the select-all box and the delete button each update both and then refresh the list. Every flag
 * is cleared when the screen is built, so no row starts ticked. A delete sets result code 200 for
 * the screen that opened this one.
 */
package com.fenvitro.bwc.order;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.common2.CircleTransformation;
import com.fenvitro.bwc.main.BaseActivity;
import com.fenvitro.bwc.views.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectedPlatformActivity extends BaseActivity {
    private RefreshRecyclerView recyclerView;
    private TextView textSelectNum;
    private CheckBox checkAll;
    private Button btnDelete;
    private PlatformAdapter adapter;
    /**
     * Mirrors the platforms whose select flag is true; its size is what the count label shows.
     */
    private List<Platform> selectedPlatforms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_platform);
        initViews();
    }

    private void initViews() {
        setTitle("查看已选");

        btnDelete = (Button) findViewById(R.id.btn_delete);

        textSelectNum = (TextView) findViewById(R.id.text_select_num);
        selectedPlatforms = new ArrayList<>();
        textSelectNum.setText("已选：" + selectedPlatforms.size());

        checkAll = (CheckBox) findViewById(R.id.check_all);
        checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking sets every flag and replaces the mirror with the whole draft list;
                // unchecking clears both, so rows ticked one by one are unticked too.
                if (isChecked) {
                    for (int i = 0; i < OrderDraft.getInstance().getPlatforms().size(); i++)
                        OrderDraft.getInstance().getPlatforms().get(i).setSelect(true);
                    selectedPlatforms.clear();
                    selectedPlatforms.addAll(OrderDraft.getInstance().getPlatforms());
                } else {
                    for (int i = 0; i < OrderDraft.getInstance().getPlatforms().size(); i++)
                        OrderDraft.getInstance().getPlatforms().get(i).setSelect(false);
                    selectedPlatforms.clear();
                }
                textSelectNum.setText("已选：" + selectedPlatforms.size());
                recyclerView.notifyData();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks a copy of the draft list so removing from the live list does not shift the
                // indices being visited; with three platforms and the second ticked, the loop
                // still checks all three and removes only that one.
                selectedPlatforms.clear();
                List<Platform> platforms = new ArrayList<Platform>();
                platforms.addAll(OrderDraft.getInstance().getPlatforms());
                for (int i = 0; i < platforms.size(); i++) {
                    if(platforms.get(i).isSelect())
                        OrderDraft.getInstance().getPlatforms().remove(platforms.get(i));
                }
                // The mirror was emptied above and every ticked platform is gone, so the label
                // reads zero.
                textSelectNum.setText("已选：" + selectedPlatforms.size());
                recyclerView.notifyData();
                // Set on every press, whether or not anything was ticked.
                setResult(200);
            }
        });

        // Clears flags left from earlier visits so the rows and the empty mirror start in
        // agreement.
        for (int i = 0; i < OrderDraft.getInstance().getPlatforms().size(); i++)
            OrderDraft.getInstance().getPlatforms().get(i).setSelect(false);

        recyclerView = (RefreshRecyclerView) findViewById(R.id.refreshRecyclerview);
        adapter = new PlatformAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // Row clicks and checkbox clicks both end in toggleSelect, so either flips the same flag.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                toggleSelect(position);
            }
        });
    }

    /**
     * Flips the flag at this position of the draft list, then removes the first mirror entry with
     * the same id when unticked, or appends the object when ticked; unticking the platform with id
     * 7 drops the first mirror entry whose id is 7.
     */
    private void toggleSelect(final int position) {
        Platform platform = OrderDraft.getInstance().getPlatforms().get(position);
        platform.setSelect(!platform.isSelect());
        if (!platform.isSelect()) {
            for (int i = 0; i < selectedPlatforms.size(); i++) {
                if (platform.getId().equals(selectedPlatforms.get(i).getId())) {
                    selectedPlatforms.remove(i);
                    break;
                }
            }
        } else
            selectedPlatforms.add(platform);

        textSelectNum.setText("已选：" + selectedPlatforms.size());
        recyclerView.notifyData();
    }

    private class PlatformAdapter extends RecyclerView.Adapter<PlatformAdapter.PlatformViewHolder> {
        private OnItemClickListener onItemClickListener;

        @Override
        public int getItemCount() {
            // The adapter holds no data of its own; count and rows come straight from the draft
            // list, so notifyData after any change redraws from it.
            return OrderDraft.getInstance().getPlatforms().size();
        }

        @Override
        public void onBindViewHolder(PlatformViewHolder holder, final int position) {
            Platform platform = OrderDraft.getInstance().getPlatforms().get(position);

            Glide.with(context).load(platform.getAvatar()).bitmapTransform(new CircleTransformation(context)).into(holder.avatar);
            holder.textNum.setText("人数：" + platform.getAuthnum() + "人");
            holder.textPlatformName.setText("平台：" + platform.getUser_nicename());
            if (platform.isSelect())
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);
            // The listener is set again on each bind so the captured position matches the row this
            // recycled holder now shows.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSelect(position);
                }
            });
        }

        @Override
        public PlatformViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_activity_selectedplatform_recyclerview, parent, false);
            return new PlatformViewHolder(view);
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        class PlatformViewHolder extends RecyclerView.ViewHolder {
            ImageView avatar;
            TextView textNum;
            CheckBox checkBox;
            TextView textPlatformName;

            public PlatformViewHolder(View itemView) {
                super(itemView);
                avatar = (ImageView) itemView.findViewById(R.id.avatar);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
                textPlatformName = (TextView) itemView.findViewById(R.id.text_platform_name);
                textNum = (TextView) itemView.findViewById(R.id.text_num);
                // getAdapterPosition is read at click time, so the position given to the listener
                // reflects the list as it is then.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemClickListener != null)
                            onItemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
        }
    }

    private interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
