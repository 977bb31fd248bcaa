/*
 * Lets the user write order text and pick images for it, in one of two modes chosen by whether the
 * launching intent carries a "type" extra. Without it, the text and picked files are stored in the
 * shared OrderDraft and the confirm screen opens. With it, the existing task's text is loaded by
 * its "tid", and on submit any picked files are uploaded first and their urls sent along with the
 * new text. The grid adapter reads the same selectedFiles list that the picker callback appends to
 * and the delete buttons shrink, so each change to that list is followed by notifyDataSetChanged.
 */
package com.fenvitro.bwc.order;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.pickphotolib.PhotoManager;
import com.genius.pickphotolib.PickPhotoActivity;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.api.UserInfo;
import com.fenvitro.bwc.common2.HttpRequester;
import com.fenvitro.bwc.main.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class OrderEditActivity extends BaseActivity {

    private ImageGridAdapter adapter;
    private GridView gridView;
    /**
     * Files picked so far, in pick order; the grid shows one cell per entry, and the list is
     * either handed to OrderDraft or uploaded on submit.
     */
    private List<File> selectedFiles;
    private EditText contentEdit;
    private TextView countText;
    private Button nextButton;
    /**
     * Urls returned by the upload callbacks of the current submit attempt, later sent as imgs by
     * submitEdit.
     */
    private List<String> uploadedUrls;

    /**
     * Fetches the task named by tid and puts its content into the edit box; the callback moves to
     * the UI thread before touching views, and the cursor is placed at the end even when no
     * content key came back.
     */
    private void loadContent(String tid) {
        FormBody.Builder formbuilder = new FormBody.Builder();
        formbuilder.add("tid", tid);
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.taskInfoUrl, formbuilder, false, new HttpRequester.Callback() {
            public void onSuccess(final JSONObject json) {
                OrderEditActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (json.containsKey("content"))
                            contentEdit.setText(json.getString("content"));
                        contentEdit.setSelection(contentEdit.getText().length());
                    }
                });
            }

            public void onFailure(int status) {
            }
        });
    }


    private void initView() {
        this.setTitle("编辑内容");
        adapter = new ImageGridAdapter();
        gridView = (GridView) findViewById(R.id.gridview);
        // Created before setAdapter below, because the adapter's getCount reads this list as soon
        // as the grid asks for its size.
        selectedFiles = new ArrayList<>();
        gridView.setAdapter(adapter);
        contentEdit = (EditText) findViewById(R.id.edit);
        countText = (TextView) findViewById(R.id.text_num);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the current length against 500, e.g. 12 characters give "12/500"; it runs
                // on every change, including the setText done by loadContent.
                countText.setText(contentEdit.getText().length() + "/500");
            }
        });

        // The picker reports its chosen paths through this shared callback; each path is appended
        // after the files already chosen, so picking twice adds to the list rather than replacing
        // it.
        PhotoManager.getInstance().setOnfinishCallback(new PhotoManager.OnFinishCallback() {
            @Override
            public void getSelectPhotos(ArrayList<String> paths) {
                for (int i = 0; i < paths.size(); i++) {
                    selectedFiles.add(new File(paths.get(i)));
                }
                adapter.notifyDataSetChanged();
            }
        });

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 修改订单
                if (getIntent().getExtras() != null && getIntent().getExtras().getString("type") != null) {
                    if (!TextUtils.isEmpty(contentEdit.getText().toString())) {
                        uploadAndSubmit();
                    } else {
                        showToast("请填写内容!");
                    }
                }

                // 新订单
                else {
                    // A new order needs at least one image and non-empty text; both go to the next
                    // screen through the OrderDraft singleton, not through intent extras.
                    if (selectedFiles.size() > 0 && !TextUtils.isEmpty(contentEdit.getText().toString())) {
                        OrderDraft.getInstance().setContent(contentEdit.getText().toString());
                        OrderDraft.getInstance().setFiles(selectedFiles);
                        Intent intent = new Intent(context, OrderComfirmActivity.class);
                        startActivity(intent);
                    } else {
                        showToast("请填写内容并选择图片!");
                    }
                }
            }
        });

        // 编辑订单
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("type") != null) {
            // In edit mode the existing text is fetched only when a tid is given, and the button
            // is relabelled for submitting.
            if (getIntent().getExtras().getString("tid") != null) {
                loadContent(getIntent().getExtras().getString("tid"));
            }
            nextButton.setText("提交");
        }

        uploadedUrls = new ArrayList<>();
    }

    /**
     * Sends the edit for the intent's tid with the current text; imgs is added only when uploads
     * produced urls, as a JSON array string such as ["u1","u2"]. On success the screen returns
     * result code 200 to its caller and closes.
     */
    private void submitEdit() {
        FormBody.Builder formbuilder = new FormBody.Builder();
        formbuilder.add("tid", getIntent().getExtras().getString("tid"));
        formbuilder.add("content", contentEdit.getText().toString());
        if (uploadedUrls.size() > 0) {
            JSONArray imgArray = new JSONArray();
            imgArray.addAll(uploadedUrls);
            formbuilder.add("imgs", imgArray.toJSONString());
        }
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.editTaskUrl, formbuilder, true, new HttpRequester.Callback() {
            public void onSuccess(final JSONObject json) {
                showToast("修改成功");
                OrderEditActivity.this.setResult(200);
                OrderEditActivity.this.finish();
            }

            public void onFailure(int status) {
            }
        });
    }

    /**
     * Uploads selectedFiles tagged with the user id and act "cus_task", then calls submitEdit;
     * with no files it submits straight away.
     */
    private void uploadAndSubmit() {
        // Every attempt uploads all files anew, so urls of an earlier attempt are dropped.
        uploadedUrls.clear();
        if (selectedFiles.size() > 0) {
            FormBody.Builder formdata = new FormBody.Builder();
            formdata.add("user_id", UserInfo.getInstance().getCus_id());
            formdata.add("act", "cus_task");
            httpClient.uploadFilesToQiniu(selectedFiles, formdata, true, new HttpRequester.Callback() {
                public void onSuccess(final JSONObject json) {
                    // Any callback carrying a url appends it, and the edit is sent only once a
                    // callback reports isover as "ok", so imgs holds the urls received up to that
                    // point.
                    if (json.containsKey("url"))
                        uploadedUrls.add(json.getString("url"));

                    if (json.containsKey("isover")) {
                        if (json.getString("isover").equals("ok")) {
                            submitEdit();

                        }
                    }
                }

                public void onFailure(int status) {
                }
            });
        } else {
            submitEdit();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_edit);
        initView();
    }

    @Override
    protected void onDestroy() {
        // The picker's settings outlive this screen; its callback must not keep the finished screen.
        PhotoManager.getInstance().setOnfinishCallback(null);
        super.onDestroy();
    }

    /**
     * Grid cells are the picked files plus, while fewer than nine are picked, one trailing add
     * tile.
     */
    private class ImageGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // E.g. 3 files give 4 cells (indexes 0 to 2 are images, 3 is the add tile); 9 files
            // give 9 cells and no add tile.
            if (selectedFiles.size() < 9) {
                return selectedFiles.size() + 1;
            } else {
                return selectedFiles.size();
            }
        }

        @Override
        public Object getItem(int i) {
            return selectedFiles.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // A fresh cell is inflated on every call and the recycled view is ignored, so no
            // listener from an earlier position carries over.
            View v = inflater.inflate(R.layout.item_activity_orderedit_gridview, viewGroup, false);
            ImageView iv = (ImageView) v.findViewById(R.id.image);
            ImageView iv_delete = (ImageView) v.findViewById(R.id.image_delete);
            // Only the trailing cell, whose index is past the last file, passes this test.
            if (i > selectedFiles.size() - 1) {
                iv.setImageResource(R.mipmap.activity_orderedit_add);
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // When requestPermission returns true the picker opens at once; otherwise
                        // onGranted opens it if the user allows, and onDenied points the user to
                        // settings.
                        if (requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
                            @Override
                            public void onGranted() {
                                Intent intent = new Intent(context, PickPhotoActivity.class);
                                // Caps the pick at the remaining room, e.g. 9 - 3 = 6 when three
                                // files are already chosen.
                                PhotoManager.getInstance().setMax(9 - selectedFiles.size());
                                startActivity(intent);
                            }

                            @Override
                            public void onDenied() {
                                showToast("请到设置中打开存储权限");
                            }
                        })) {
                            Intent intent = new Intent(context, PickPhotoActivity.class);
                            PhotoManager.getInstance().setMax(9 - selectedFiles.size());
                            startActivity(intent);
                        }
                    }
                });
                // The add tile has nothing to delete, so its delete icon is hidden while still
                // keeping its space in the layout.
                iv_delete.setVisibility(View.INVISIBLE);
            } else {
                Glide.with(context).load(selectedFiles.get(i)).centerCrop().into(iv);
                iv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removing shifts later files down one index; the refresh redraws the
                        // cells so each delete listener is bound to its new position.
                        selectedFiles.remove(i);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            return v;
        }
    }
}
