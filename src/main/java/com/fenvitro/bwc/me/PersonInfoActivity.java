/*
 * Profile screen for the avatar, nickname, region and sex. Each edit updates its label at once and
 * posts the new value to the user settings URL. UserInfo is updated only in the success callback.
 * The avatar takes three steps: gallery pick (1212), crop into a cache file named after the picked
 * image (334), then upload to cloud storage and reload. The nickname comes back from EditActivity
 * under nameRequestCode. The region comes back through a callback on the shared RegionSession,
 * which is registered in initView and cleared in onDestroy.
 */
package com.fenvitro.bwc.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.ImageUtils;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.api.UserInfo;
import com.fenvitro.bwc.common.EditActivity;
import com.fenvitro.bwc.common2.CircleTransformation;
import com.fenvitro.bwc.common2.HttpRequester;
import com.fenvitro.bwc.main.App;
import com.fenvitro.bwc.main.BaseActivity;
import com.fenvitro.lib_regionpicker.RegionSession;
import com.fenvitro.lib_regionpicker.SelectRegionActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class PersonInfoActivity extends BaseActivity {

	private ImageView avatarImage;
	private TextView nameText;
	private TextView regionText;
	private TextView sexText;

	private LinearLayout avatarLayout;
	private LinearLayout nameLayout;
	private LinearLayout regionLayout;
	private LinearLayout sexLayout;

	/**
	 * Built by initSexPopup at the end of initView, before any click can open it.
	 */
	private PopupWindow sexPopup;
	/**
	 * Set in the gallery branch; its file name is reused by startPhotoZoom and by the crop branch
	 * to find the cropped copy in App.cacheDir, so both must build the same path.
	 */
	private File photoFile;
	/**
	 * The chosen code, "1" or "2", is read again when the server replies, so the callback stores
	 * whatever value it holds at that time.
	 */
	private String sex;

	/**
	 * Kept apart from 1212 (gallery) and 334 (crop) so onActivityResult can tell the three results
	 * apart.
	 */
	private final int nameRequestCode = 2;

	private void initView() {
		setTitle("个人资料");

		avatarLayout = (LinearLayout) findViewById(R.id.linear_avatar);
		nameLayout = (LinearLayout) findViewById(R.id.linear_name);
		regionLayout = (LinearLayout) findViewById(R.id.linear_region);
		sexLayout = (LinearLayout) findViewById(R.id.linear_sex);

		regionText = (TextView) findViewById(R.id.text_region);
		sexText = (TextView) findViewById(R.id.text_sex);
		nameText = (TextView) findViewById(R.id.text_name);

		nameText.setText(UserInfo.getInstance().getNickname());

		avatarImage = (ImageView) findViewById(R.id.image_avatar);

		regionText.setText(UserInfo.getInstance().getRegion());
		// "1" shows 男 and "2" shows 女; any other code leaves the label as the layout sets it.
		if (UserInfo.getInstance().getSex().equals("1")) {
			sexText.setText("男");
		} else if (UserInfo.getInstance().getSex().equals("2")) {
			sexText.setText("女");
		}
		Glide.with(context).load(UserInfo.getInstance().getAvatar()).bitmapTransform(new CircleTransformation(context)).into(avatarImage);

		regionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PersonInfoActivity.this, SelectRegionActivity.class);
				intent.putExtra("isOmit", true);
				intent.putExtra("level", 1);
				startActivity(intent);
			}
		});

		sexLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sexPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
			}
		});

		nameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PersonInfoActivity.this, EditActivity.class);
				intent.putExtra("content", nameText.getText().toString());
				intent.putExtra("type","single");
				// The edited text returns in onActivityResult under nameRequestCode as the
				// "result" extra.
				startActivityForResult(intent, nameRequestCode);
			}
		});

		avatarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickImage();
			}
		});

		// The callback lives on a singleton, so it outlives the picker screen and fires here when
		// the picker finishes; for example, province "A" and city "B" give the region string "A
		// B".
		RegionSession.getInstance().setCallBack(new RegionSession.Callback() {
			@Override
			public void onfinish() {
				final String region = RegionSession.getInstance().getSelectProvince() + " " + RegionSession.getInstance().getSelectCity();
				regionText.setText(region);

				FormBody.Builder params = new FormBody.Builder();
				params.add("region", region);
				// The label already shows the new region; UserInfo.region changes only if this
				// call succeeds.
				httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.userSetUrl, params, true, new HttpRequester.Callback() {
					@Override
					public void onFailure(int errorCode) {

					}

					@Override
					public void onSuccess(JSONObject jsonObject) {
						UserInfo.getInstance().setRegion(region);
					}
				});
			}
		});

		initSexPopup();
	}

	private void initSexPopup() {
		// The popup fills the screen, and this outer layout acts as its backdrop, so a tap outside
		// the buttons closes it.
		View popupView = LayoutInflater.from(this).inflate(R.layout.view_pop_sex, null);
		LinearLayout linearLayout = (LinearLayout) popupView.findViewById(R.id.view_pop_sex_linear);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sexPopup.dismiss();
			}
		});
		RadioButton radioButton1 = (RadioButton) popupView.findViewById(R.id.view_pop_sex_radio1);
		RadioButton radioButton2 = (RadioButton) popupView.findViewById(R.id.view_pop_sex_radio2);

		// Only the checked transition acts. Unchecking the other button fires with isChecked false and
		// is ignored.
		radioButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					sexPopup.dismiss();
					sexText.setText("男");
					sex = "1";
					FormBody.Builder params = new FormBody.Builder();
					params.add("sex", sex);
					// The same pattern as the region: the label changes now, and UserInfo changes
					// on success.
					httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.userSetUrl, params, true, new HttpRequester.Callback() {
						@Override
						public void onFailure(int errorCode) {

						}

						@Override
						public void onSuccess(JSONObject jsonObject) {
							UserInfo.getInstance().setSex(sex);
						}
					});
				}
			}
		});

		radioButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					sexPopup.dismiss();
					sexText.setText("女");
					sex = "2";
					FormBody.Builder params = new FormBody.Builder();
					params.add("sex", sex);
					httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.userSetUrl, params, true, new HttpRequester.Callback() {
						@Override
						public void onFailure(int errorCode) {

						}

						@Override
						public void onSuccess(JSONObject jsonObject) {
							UserInfo.getInstance().setSex(sex);
						}
					});
				}
			}
		});
		// Created after the listeners are set; they only refer to sexPopup when a button is
		// checked later.
		sexPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		sexPopup.setOutsideTouchable(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches are chosen by request code alone; the gallery branch acts only when an Intent
		// came back.
		switch (requestCode) {
			case 1212:
				if (null != data) {
					Uri uri = data.getData();
					// The real path is used only for its file name; the crop reads the original
					// uri and writes its output into App.cacheDir.
					photoFile = new File(ImageUtils.getRealFilePath(this, uri));
					startPhotoZoom(uri);
				}
				break;
			case 334:
				// Rebuilds the crop output path from startPhotoZoom; if the crop wrote nothing
				// there, a toast is shown instead of uploading.
				final File uploadFile = new File(App.cacheDir + File.separator + photoFile.getName());
				if (uploadFile.exists()) {
					FormBody.Builder params = new FormBody.Builder();
					params.add("user_id", UserInfo.getInstance().getCus_id());
					params.add("act", "cus_set_avatar");
					List<File> files = new ArrayList<>();
					files.add(uploadFile);
					// A single-file upload with user_id and act fields; the cached copy is deleted
					// on both success and failure.
					httpClient.uploadFilesToQiniu(files, params, true, new HttpRequester.Callback() {
						@Override
						public void onFailure(int errorCode) {
							uploadFile.delete();
						}

						@Override
						public void onSuccess(JSONObject jsonObject) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(PersonInfoActivity.this, "头像上传成功，正在审核", Toast.LENGTH_SHORT).show();
									// Reloads from whatever URL UserInfo holds when the reply
									// arrives.
									Glide.with(PersonInfoActivity.this).load(UserInfo.getInstance().getAvatar()).bitmapTransform(new CircleTransformation
											(context)).into(avatarImage);
									uploadFile.delete();
								}
							});
						}
					});
				} else {
					Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case nameRequestCode:
				// An empty result leaves the name as it was and sends nothing.
				if (data != null && !data.getExtras().getString("result").isEmpty()) {
					nameText.setText(data.getExtras().getString("result"));
					FormBody.Builder params = new FormBody.Builder();
					params.add("nickname", nameText.getText().toString());
					httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.userSetUrl, params, true, new HttpRequester.Callback() {
						@Override
						public void onFailure(int errorCode) {

						}

						@Override
						public void onSuccess(JSONObject jsonObject) {
							// Reads the label when the reply arrives, so a later edit would be the
							// value stored.
							UserInfo.getInstance().setNickname(nameText.getText().toString());
						}
					});
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_info);
		initView();
	}

	@Override
	protected void onDestroy() {
		// The session outlives this screen; its callback must not keep the finished screen.
		RegionSession.getInstance().setCallBack(null);
		super.onDestroy();
	}

	// 从相册选择图片，结果在 onActivityResult 的 1212 中处理
	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 1212);
	}

	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a square (1:1) JPEG written to a file instead of returned in
		// the Intent, with face detection off.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX,aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("return-data", false);
		// This path must match the one rebuilt in the 334 branch of onActivityResult.
		intent.putExtra("output", Uri.fromFile(new File(App.cacheDir + File.separator + photoFile.getName()))); // 输出
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, 334);
	}
}
