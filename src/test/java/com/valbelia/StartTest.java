package com.valbelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Host host = new Host().device().grant();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startLoadsThePageWithTheLocalServerPort() {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/a/b/c/invite/TOKEN42")));
        String url = host.url();
        assertTrue(url, url.startsWith("http://www.vendor.example/ElizaWeb/default_android.aspx?ContentProvider=&OS=AndroidPhone&Version="));
        assertTrue(url, url.contains("&CultureName=en_US&ivkToken=TOKEN42&HPort=" + host.port
                + "&gcmid=" + FirebaseInstanceId.getInstance().getToken()));
        String reply = host.send("<FlashGame Action=\"IS_ALIVE\" />");
        assertEquals("<FlashGame APReturn=\"IS_ALIVE\" Port=\"" + host.port + "\" ProcessID=\""
                + ProcessHandle.current().pid() + "\" />", reply);
        assertTrue(new File(MyETSetting.storagePath, "ASAS-jdb.hmm").isFile());
    }
}
