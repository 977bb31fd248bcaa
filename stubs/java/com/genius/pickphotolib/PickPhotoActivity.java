/*
 * Stand-in written for this project: the com.genius library the app was built against is not
 * served by any registry, so this replaces the members the app calls.
 */
package com.genius.pickphotolib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 列出相册（Pictures、DCIM）里的图片，每行一个可勾选的文件名，最多选 PhotoManager 的 max 张，
 * 点“完成”把选中的路径交给回调。界面全部用代码创建。
 */
public class PickPhotoActivity extends Activity {

    private final ArrayList<String> selectedPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择图片");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        Button finishButton = new Button(this);
        finishButton.setText("完成");
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoManager.OnFinishCallback callback = PhotoManager.getInstance().getOnfinishCallback();
                if (callback != null) {
                    callback.getSelectPhotos(new ArrayList<>(selectedPaths));
                }
                finish();
            }
        });
        root.addView(finishButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        List<File> images = new ArrayList<>();
        findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), images);
        findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), images);
        for (File image : images) {
            list.addView(createRow(image));
        }
        if (images.isEmpty()) {
            TextView emptyText = new TextView(this);
            emptyText.setText("没有找到图片");
            list.addView(emptyText);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        root.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
    }

    private CheckBox createRow(final File image) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(image.getName());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    selectedPaths.remove(image.getPath());
                } else if (selectedPaths.size() >= PhotoManager.getInstance().getMax()) {
                    Toast.makeText(PickPhotoActivity.this,
                            "最多选择" + PhotoManager.getInstance().getMax() + "张", Toast.LENGTH_SHORT).show();
                    buttonView.setChecked(false);
                } else {
                    selectedPaths.add(image.getPath());
                }
            }
        });
        return checkBox;
    }

    // 递归查找 jpg、jpeg、png 文件，按路径排序
    private void findImages(File dir, List<File> result) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isDirectory()) {
                findImages(file, result);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                result.add(file);
            }
        }
    }
}
