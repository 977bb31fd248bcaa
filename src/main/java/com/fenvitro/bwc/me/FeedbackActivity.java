/*
 * Collects a written problem report and how often it happens, posts it to the server with device
 * and app details, and then sends the local crash log to cloud storage. The flow is a chain of
 * callbacks. The commit button calls submitFeedback only when both inputs are set. A successful
 * post calls uploadCrashLog. That method either shows the thank-you dialog at once or calls
 * uploadLogFile. uploadLogFile fetches an upload token on a worker thread and uploads through
 * App.uploadManager. Every result that touches the UI is posted back with runOnUiThread, and the
 * thank-you dialog closes the screen.
 */
package com.fenvitro.bwc.me;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSONObject;
import com.genius.tools.FileUtils;
import com.genius.tools.Logger;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.api.UserInfo;
import com.fenvitro.bwc.common2.CrashHandler;
import com.fenvitro.bwc.common2.HttpRequester;
import com.fenvitro.bwc.main.App;
import com.fenvitro.bwc.main.BaseActivity;
import com.fenvitro.bwc.views.CommonDialog;

import java.io.File;

import okhttp3.FormBody;

public class FeedbackActivity extends BaseActivity {

	private EditText contentEdit;
	private Button commitButton;
	private CommonDialog dialog;

	/**
	 * Stays empty until a radio button is checked, then holds one of four labels; the commit
	 * button refuses to send while it is empty, and its value is sent as the "times" field.
	 */
	private String frequency = "";

	/**
	 * 上传日志文件到七牛
	 *
	 * @param file
	 *            文件
	 * @param params
	 *            请求参数
	 */
	private void uploadLogFile(final File file, final FormBody.Builder params) {
		// The token request uses the blocking call, so it runs on a new thread rather than the UI
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = httpClient.httpSynPostRequest(Urls.baseUrl + "index.php?g=upload&m=upload&a=qiniu_uptoken",
						params);
				if (jsonObject != null) {
					// The server reply supplies both the storage key to store the file under and
					// the token for that upload; a null reply goes to the "server request failed"
					// toast instead.
					String key = jsonObject.getString("name");
					String uptoken = jsonObject.getString("uptoken");
					// put returns at once; the handler runs later, and because its thread is not
					// fixed here, each UI step inside it goes through runOnUiThread.
					App.uploadManager.put(file, key, uptoken, new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info, org.json.JSONObject response) {
							Logger.logDebug(key + ",\r\n " + info + ",\r\n " + response);
							if (info.isOK()) {
								JSONObject jsonRequest = new JSONObject();
								jsonRequest.put("url", Urls.baseUrl + key);
								jsonRequest.put("isover", "no");
								Logger.logDebug("url = " + jsonRequest.getString("url"));
								// The log is removed only after a confirmed upload, so a failed
								// upload leaves it in place for the next report.
								file.delete();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialog = new CommonDialog(context);
										// Dismissing outside is turned off, so the button is the
										// only way out, and it also finishes the activity.
										dialog.setButton1("确定", null, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialog.dismiss();
												finish();
											}
										}).setContent("谢谢您的反馈，我们会尽快修复问题").setDismissOutside(false).show();
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showToast("上传文件失败");
									}
								});
							}
						}
					}, null);
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast("请求服务器失败");
						}
					});
				}

			}
		}).start();
	}

	private void initView() {
		setTitle("帮助反馈");

		contentEdit = (EditText) findViewById(R.id.edit_content);
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.radio_1: {
						frequency = "必现";
						break;
					}
					case R.id.radio_2: {
						frequency = "经常";
						break;
					}
					case R.id.radio_3: {
						frequency = "偶尔";
						break;
					}
					case R.id.radio_4: {
						frequency = "一次";
						break;
					}
				}
			}
		});
		commitButton = (Button) findViewById(R.id.btn_commit);

		commitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// TextUtils.isEmpty checks only for null or zero length, so text of just spaces
				// still counts as content.
				if (!TextUtils.isEmpty(contentEdit.getText().toString()) && !TextUtils.isEmpty(frequency)) {
					submitFeedback();
				} else {
					showToast("请输入内容并选择频率");
				}
			}
		});
	}

	private void submitFeedback() {
		FormBody.Builder params = new FormBody.Builder();
		params.add("cus_id", UserInfo.getInstance().getCus_id());
		params.add("device_name", Build.BRAND + " " + Build.MODEL);
		params.add("content", contentEdit.getText().toString());
		params.add("app_version", App.appHelper.getAppVersion());
		params.add("device_version", Build.VERSION.RELEASE);
		params.add("times", frequency);
		// The crash log step starts only from onSuccess, so nothing is uploaded unless the text
		// report was accepted.
		httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.errorLogUrl, params, true, new HttpRequester.Callback() {
			@Override
			public void onFailure(int errorCode) {

			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				uploadCrashLog();
			}
		});
	}

	private void uploadCrashLog() {
		// The path is joined by plain concatenation, so crashDir must already end with a
		// separator.
		String path = CrashHandler.getInstance().crashDir + "crash.log";
		File file = new File(path);
		if (file.exists()) {
			long size = file.length();
			Logger.logDebug("日志文件大小" + FileUtils.getFormatSize(size));
			// These fields go to the token request, not to the storage upload itself.
			FormBody.Builder params = new FormBody.Builder();
			params.add("user_id", UserInfo.getInstance().getCus_id());
			params.add("act", "cus_error_log");
			uploadLogFile(file, params);
		} else {
			// This runs inside the HTTP success callback, so the dialog is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog = new CommonDialog(context);
					dialog.setButton1("确定", null, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							finish();
						}
					}).setContent("谢谢您的反馈，我们会尽快修复问题").setDismissOutside(false).show();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initView();
	}
}
