/*
 * Lets the user edit one text value handed in through the launching Intent and returns it as an
 * activity result. onCreate fills the Clear_EditText from the "type" and "content" extras. The
 * "保存" menu item returns the text under the "result" extra and finishes. The back key and the home
 * arrow both open a confirm dialog whose "是" button finishes without calling setResult.
 */
package com.fenvitro.bwc.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.fenvitro.bwc.R;
import com.fenvitro.bwc.main.BaseActivity;
import com.fenvitro.bwc.views.Clear_EditText;
import com.fenvitro.bwc.views.CommonDialog;

public class EditActivity extends BaseActivity {

    private Clear_EditText editText;
    private final String titleText = "编辑";
    /**
     * Sent with every save. Its value equals Activity.RESULT_CANCELED, so a caller tells a save
     * from a discard only by a non-null data Intent that carries "result".
     */
    private final int resultCode = 0;


    private MenuItem saveMenuItem;
    private CommonDialog discardDialog;

    /**
     * A new dialog is built on every call. The field is assigned before show(), so both click
     * listeners can reach it when they later run. "是" finishes the activity and "否" only closes
     * the dialog.
     */
    private void showDiscardDialog() {
        discardDialog = new CommonDialog(this)
                .setContent("是否放弃编辑？")
                .setButton2("是", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        discardDialog.dismiss();
                    }
                })
                .setButton1("否", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        discardDialog.dismiss();
                    }
                });
        discardDialog.show();
    }

    /**
     * Replaces the default finish, so the back key never leaves the screen directly; leaving
     * without saving always goes through the dialog.
     */
    @Override
    public void onBackPressed() {
        showDiscardDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_input);
        setTitle(titleText);
        isShowBack(true);

        setupEditText();
    }

    private void setupEditText() {
        editText = (Clear_EditText) findViewById(R.id.activity_single_input_edittext);
        if (getIntent().getExtras() != null) {
            // Any extras bundle must contain "type", because a missing key makes getString return
            // null and equals then throws. Values other than "single" and "max" keep the layout's
            // own line settings.
            if (getIntent().getExtras().getString("type").equals("single")) {
                editText.setLines(1);
                editText.setSingleLine(true);
            } else if (getIntent().getExtras().getString("type").equals("max")) {
                editText.setSingleLine(false);
                editText.setLines(8);
            }

            // The "未输入" placeholder is not copied in, so such a value opens as an empty field.
            if (getIntent().getExtras().getString("content") != null
                    && !getIntent().getExtras().getString("content").equals("未输入")) {
                editText.setText(getIntent().getExtras().getString("content"));
                // Puts the cursor after the last character, for example at 5 for "hello".
                editText.setSelection(editText.getText().toString().length());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        saveMenuItem = menu.add("保存");
        saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        saveMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent();
                // An empty field still returns "" under "result", so a saved result always has the
                // extra.
                if (editText.getText().toString().isEmpty()) {
                    intent.putExtra("result", "");
                } else {
                    intent.putExtra("result", editText.getText().toString());
                }
                setResult(resultCode, intent);
                finish();
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow takes the same discard path as the back key.
        if (item.getItemId() == android.R.id.home) {
            showDiscardDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
