/*
 * Wraps an OkHttp client for form POSTs to the app server, for one file download, and for
 * sequential image uploads to Qiniu storage. Both POST methods add session fields to the caller's
 * FormBody.Builder and unwrap the "data" object of a JSON reply whose "code" is 0. The upload
 * chain gets a token for each file through the synchronous POST, then passes the file to
 * App.uploadManager. Most dialog and toast work is posted to one Handler so that background
 * threads reach the UI through it. uploadIndex, filesToUpload and progressDialog belong to the
 * instance, so starting a second batch resets the first batch's index.
 */
package com.fenvitro.bwc.common2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.genius.tools.ImageUtils;
import com.genius.tools.Logger;
import com.genius.tools.ToastUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.api.UserInfo;
import com.fenvitro.bwc.login.StartActivity;
import com.fenvitro.bwc.main.App;
import com.fenvitro.bwc.main.AppManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequester {

    // collect the files
    private List<File> filesToUpload;
    /**
     * Number of files finished in the current batch, which is also the index of the next file to
     * send.
     */
    private int uploadIndex;

    // the post message handler
    private final int MSG_START = 0;
    /**
     * MSG_ERROR messages carry the toast text in msg.obj; the other codes carry no payload.
     */
    private final int MSG_ERROR = 1;
    private final int MSG_DISMISS = 2;
    private final int MSG_PROGRESS = 3;
    /**
     * Shared by the request dialog (MSG_START) and the upload dialog. It is closed by MSG_DISMISS
     * or MSG_ERROR. downloadFile uses its own local dialog instead.
     */
    private ProgressDialog progressDialog;
    private Context context;
    private Request request;
    private OkHttpClient httpClient;

    /**
     * These timeouts apply to the POST and upload-token calls only; downloadFile builds a separate
     * client with OkHttp defaults.
     */
    public HttpRequester(Context context) {
        this.context = context;
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS).build();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so an
     * instance must be created on the main thread for these UI calls to be valid.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    progressDialog = new ProgressDialog(context);
                    // Not cancelable, so the user cannot close it; only MSG_DISMISS or MSG_ERROR
                    // take it down.
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("正在请求服务器……");
                    progressDialog.show();
                    break;
                case MSG_DISMISS:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    break;
                case MSG_ERROR:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    ToastUtils.showToast(App.appContext, msg.obj.toString());
                    break;
                case MSG_PROGRESS:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        // uploadIndex is read when the message is handled. After the first of
                        // three files finishes, the text reads "(1/3)".
                        progressDialog.setMessage("正在上传中（" + uploadIndex + "/" + filesToUpload.size() + "）");
                    }
                    break;
            }
        }
    };

    /**
     * Runs on a new thread because httpSynPostRequest blocks. Each successful file starts the next
     * call from its completion handler, so the files go up strictly one after another.
     */
    private void uploadFile(final File sourceFile, final FormBody.Builder builder, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取上传的token
                if (uploadIndex == 0) {
                    // "clear" is "1" only for the first file of a batch and "0" for every later
                    // one.
                    builder.add("clear", "1");
                } else {
                    builder.add("clear", "0");
                }
                JSONObject resultJson = httpSynPostRequest(Urls.baseUrl + "index.php?g=upload&m=upload&a=qiniu_uptoken", builder);
                // A null result means httpSynPostRequest has already posted its error toast, so
                // only the callback is told here.
                if (resultJson != null) {
                    // 上传图片
                    ImageUtils.compByPath(sourceFile.getPath(), App.cacheDir + File.separator + sourceFile.getName());
                    // The upload sends the cache-directory file that compByPath was given as its
                    // target, not the source file, using the "name" key and "uptoken" token from
                    // the server's data object.
                    File f = new File(App.cacheDir, sourceFile.getName());
                    App.uploadManager.put(f, resultJson.getString("name"), resultJson.getString("uptoken"), new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, org.json.JSONObject response) {
                            Logger.d(key + ",\r\n info =" + info + ",\r\n response = " + response);
                            if (info.isOK()) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("url", Urls.baseUrl + key);
                                jsonObject.put("isover", "no");
                                Logger.d("url = " + jsonObject.getString("url"));

                                // The index is advanced before the check. With three files, the
                                // callback gets onSuccess three times with "isover" set to "no",
                                // "no" and "ok". Only the last call closes the dialog.
                                uploadIndex += 1;
                                if (uploadIndex < filesToUpload.size()) {
                                    uploadFile(filesToUpload.get(uploadIndex), builder, callback);
                                    handler.sendEmptyMessage(MSG_PROGRESS);
                                } else {
                                    cancelDialog();
                                    jsonObject.put("isover", "ok");
                                }
                                // For every file except the last, this runs after the next upload
                                // thread has already started.
                                callback.onSuccess(jsonObject);
                            } else {
                                // A failed upload ends the chain: later files are not sent, and
                                // the caller gets onFailure(-1) after the error toast.
                                Message msg = new Message();
                                msg.obj = "上传图片失败";
                                msg.what = MSG_ERROR;
                                handler.sendMessage(msg);
                                Logger.d("上传图片失败");
                                callback.onFailure(-1);
                            }
                        }
                    }, null);
                } else {
                    callback.onFailure(-1);
                }
            }
        }).start();
    }

    /**
     * Without a network it toasts and calls onFailure(-2) at once, and no request is made.
     * Otherwise the callback methods run on an OkHttp background thread, not the main thread.
     */
    public void HttpAsynPostRequest(String url, FormBody.Builder builder, boolean isShowDialog, final Callback callback) {
        if (!App.appHelper.isNetworkAvailable()) {
            ToastUtils.showToast(App.appContext, "当前网络不可用");
            callback.onFailure(-2);
            return;
        }
        Logger.d("请求的接口地址：" + url);
        if (isShowDialog) {
            handler.sendEmptyMessage(MSG_START);
        }

        // Each session field is added only when it is set; "android-version" is always sent.
        if (UserInfo.getInstance().getUtoken() != null) {
            builder.add("utoken", UserInfo.getInstance().getUtoken());
        }
        if (UserInfo.getInstance().getCus_id() != null) {
            builder.add("cus_id", UserInfo.getInstance().getCus_id());
        }
        builder.add("android-version", App.appHelper.getAppVersion());

        request = new Request.Builder().url(url).post(builder.build()).build();
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = new Message();
                msg.obj = "请求服务器失败" + e.getMessage();
                msg.what = MSG_ERROR;
                handler.sendMessage(msg);
                Logger.d("请求服务器失败:" + e.getMessage());
                callback.onFailure(-1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String resultString = response.body().string();
                    Logger.d("服务器返回的数据（未解析）：" + resultString);
                    JSONObject resultJson;
                    // Unparsable text becomes null, so it falls into the same "返回的数据类型有误" branch
                    // as a reply with no "code".
                    try {
                        resultJson = JSON.parseObject(resultString);
                    } catch (JSONException e) {
                        resultJson = null;
                    }
                    if (resultJson != null && resultJson.get("code") != null) {
                        Logger.d("请求服务器成功：" + resultJson.toJSONString());
                        String msgString = resultJson.getString("msg");
                        int code = resultJson.getInteger("code");
                        Message msg = new Message();
                        msg.obj = msgString;
                        msg.what = MSG_ERROR;
                        if (code == 0) {
                            // onSuccess gets the "data" object, which is null when the reply has
                            // none; the dialog is closed after the callback returns.
                            callback.onSuccess(resultJson.getJSONObject("data"));
                            cancelDialog();
                        } else if (code == 99) {
                            // For code 99 the callback is never called. The message toast is
                            // posted, the stored "user_info" is removed, all tracked activities
                            // are closed, and StartActivity is opened.
                            handler.sendMessage(msg);
                            // 清除用户信息
                            App.preferences.edit().remove("user_info").apply();
                            // 退出所有activity
                            AppManager.getInstance().closeAllActivity();
                            // 跳转到登录页面
                            Intent intent = new Intent(context, StartActivity.class);
                            context.startActivity(intent);
                        } else {
                            // Any other non-zero code is passed through unchanged, so the callback
                            // can tell server codes apart from the local -1 and -2.
                            callback.onFailure(code);
                            handler.sendMessage(msg);
                        }
                    } else {
                        Message msg = new Message();
                        msg.obj = "返回的数据类型有误";
                        msg.what = MSG_ERROR;
                        handler.sendMessage(msg);
                        Logger.d("返回的数据类型有误");
                        callback.onFailure(-1);
                    }
                } else {
                    // A non-2xx status logs the body and reports -1.
                    Logger.d(response.body().string());
                    Message msg = new Message();
                    msg.obj = "请求服务器失败";
                    msg.what = MSG_ERROR;
                    handler.sendMessage(msg);
                    callback.onFailure(-1);
                    Logger.d("请求服务器失败");
                }
            }
        });
    }

    /**
     * Only posts the dismiss, so it may be called from any thread; it has no effect when no dialog
     * is showing.
     */
    public void cancelDialog() {
        handler.sendEmptyMessage(MSG_DISMISS);
    }


    // 下载文件的方法
    public void downloadFile(String url, final String path, final Callback callback) {
        // Shows a horizontal dialog right away, so this method must be called on the main thread.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        //      设置要使用的风格
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载...");
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        // Both progress and max are in kilobytes, matching the /1024 scaling below.
        progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
        //      赋值完毕后就进行显示
        progressDialog.show();

        OkHttpClient client = new OkHttpClient();
        client.connectTimeoutMillis();
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.cancel();
                callback.onFailure(-1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        File file = new File(path);
                        // An unknown length is -1, which gives a max of 0. A 5,000,000-byte body
                        // gives a max of 4882 KB, and progress is the byte total divided by 1024.
                        int fileSize = (int) response.body().contentLength();
                        progressDialog.setMax(fileSize / 1024);

                        InputStream is = response.body().byteStream();
                        byte[] buf = new byte[1024];
                        int sum = 0;
                        int len;
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                sum += len;
                                progressDialog.setProgress(sum / 1024);
                            }
                        }
                        Logger.d("文件下载完成……");
                        progressDialog.cancel();
                        // onSuccess receives null here. An unsuccessful HTTP status or a broken
                        // transfer calls onFailure(-1).
                        callback.onSuccess(null);
                    } else {
                        // A non-2xx status is routed into the same onFailure, so the dialog is
                        // cancelled and -1 is reported.
                        onFailure(call, new IOException("HTTP " + response.code()));
                    }
                } catch (IOException e) {
                    // A read or write error part way through also cancels the dialog and reports
                    // -1.
                    onFailure(call, e);
                } finally {
                    // Closes the response on every path, including after a failure is reported.
                    response.close();
                }
            }
        });
    }

    // 同步的方式请求服务器
    public JSONObject httpSynPostRequest(String url, FormBody.Builder builder) {

        // Blocking call, so it must run off the main thread. Unlike the asynchronous POST, it adds
        // only "utoken", not "cus_id" or the app version.
        if (UserInfo.getInstance().getUtoken() != null) {
            builder.add("utoken", UserInfo.getInstance().getUtoken());
        }

        request = new Request.Builder().url(url).post(builder.build()).build();

        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                String resultString = response.body().string();
                Logger.d("服务器返回的数据（未解析）：" + resultString);
                JSONObject resultJson = JSON.parseObject(resultString);
                // "code" is compared as a string, so a numeric 0 and "0" are both accepted. Every
                // failure returns null after an error toast is posted.
                if (resultJson != null && "0".equals(resultJson.getString("code"))) {
                    return resultJson.getJSONObject("data");
                } else {
                    // A reply with a "code" shows the server's "msg"; a reply without one shows
                    // the data-type error.
                    String msgString = resultJson != null && resultJson.get("code") != null ? resultJson.getString("msg") : "返回的数据类型有误";
                    Message msg = new Message();
                    msg.obj = msgString;
                    msg.what = MSG_ERROR;
                    handler.sendMessage(msg);
                }
            } else {
                Message msg = new Message();
                msg.obj = "请求服务器失败";
                msg.what = MSG_ERROR;
                handler.sendMessage(msg);
                Logger.d("请求服务器失败");
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.obj = "请求服务器失败" + e.getMessage();
            msg.what = MSG_ERROR;
            handler.sendMessage(msg);
        }
        return null;
    }


    // 上传多张图片到七牛云
    public void uploadFilesToQiniu(List<File> files, final FormBody.Builder builder, boolean isShowDialog, Callback callback) {
        // Resets the shared index. The optional dialog is shown on the calling thread, so the call
        // must be made from the main thread.
        uploadIndex = 0;
        if (isShowDialog) {
            progressDialog = ProgressDialog.show(context, "", "正在上传中（" + uploadIndex + "/" + files.size() + "）", false, false);
        }
        this.filesToUpload = files;
        // Only the first file is checked for existence. An empty list, or a missing first file,
        // reports a single onSuccess with "isover" "ok" and no "url".
        if (files.size() > 0 && files.get(uploadIndex).exists()) {
            uploadFile(files.get(uploadIndex), builder, callback);
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isover", "ok");
            callback.onSuccess(jsonObject);
        }
    }

    /**
     * onFailure codes: -2 means no network, -1 means a transport, format or upload error, and any
     * other value is the server's own "code".
     */
    public interface Callback {
        void onSuccess(JSONObject dataJson);

        void onFailure(int code);
    }
}
