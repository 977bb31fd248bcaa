package com.fenvitro.bwc.common2;

import android.app.Activity;
import android.app.Dialog;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.bwc.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

import static com.fenvitro.bwc.main.OrderFragmentTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/** Job 21: a download of a file the stand-in keeps, with its progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {

    @Test
    public void downloadWritesTheFileAndCallsBack() throws Exception {
        String url = TestServer.get().url() + "seed/proof.png";
        File path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "proof.png");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] done = {false};
        new HttpRequester(screen).downloadFile(url, path.getPath(), new HttpRequester.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                done[0] = true;
            }

            @Override
            public void onFailure(int code) {
            }
        });
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await(() -> done[0] && !progress.isShowing());
        assertArrayEquals(StubServer.class.getResourceAsStream("/stubserver/seed/proof.png").readAllBytes(), Files.readAllBytes(path.toPath()));
    }
}
