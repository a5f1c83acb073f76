/*
 * Runs LogReportManager uploads against the server object inherited from LogServerTestBase and
 * checks what it received. The first test checks the path, the form token, the first record and
 * the request headers. It also checks that the success callback runs on the main looper thread.
 * The second test checks that a body the server refuses reaches the error callback as an HTTP 400.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.obdano.optimization.LogServerTestBase;
import com.obdano.optimization.base.BaseHeadInfo;
import com.obdano.optimization.logreport.LogReportManager;
import com.sen.basic.base.BaseApplication;
import com.sen.basic.util.SPUtils;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import logserver.LogServer;
import retrofit2.HttpException;

public class ApiModelTest extends LogServerTestBase {

    /**
     * Both tests send the same fixed token, so only the json field differs between them.
     */
    private static Map<String, String> form(String json) {
        Map<String, String> map = new HashMap<>();
        map.put("json", json);
        map.put("token", "tok-1");
        return map;
    }

    @Test
    public void uploadPostsJsonAndTokenWithTheHeadersAndAnswersOnTheMainThread() throws Exception {
        // Stored before the call because the final assertion expects this value in the LM_TOKEN
        // header as well as in the form field.
        SPUtils.put(BaseApplication.context, "huosuqluser_token", "tok-1");
        // A one-element array lets the lambda record the callback thread for the test thread to
        // read afterwards.
        Thread[] answeredOn = new Thread[1];
        LogReportManager.INSTANCE.reportInnerLog(form("[{\"type\":\"K0101\"}]"))
                .subscribe(bean -> answeredOn[0] = Thread.currentThread());
        awaitMain(() -> answeredOn[0] != null);
        assertSame(Looper.getMainLooper().getThread(), answeredOn[0]);

        LogServer.Upload upload = server.uploads.get(0);
        assertEquals("/log/inner", upload.path);
        assertEquals("tok-1", upload.token);
        assertEquals("K0101", upload.records.getJSONObject(0).getString("type"));
        // Each public field of BaseHeadInfo is read as a static String header name. Names whose
        // current value is null or empty are not compared.
        for (Field field : BaseHeadInfo.class.getFields()) {
            String name = (String) field.get(null);
            String value = BaseHeadInfo.getHeaderValue(name);
            if (value != null && !value.isEmpty()) {
                assertEquals(name, value, upload.headers.get(name));
            }
        }
        assertEquals("tok-1", upload.headers.get(BaseHeadInfo.LM_TOKEN));
    }

    @Test
    public void refusedUploadReachesTheErrorPath() throws Exception {
        Throwable[] error = new Throwable[1];
        LogReportManager.INSTANCE.reportAdLog(form("not an array"))
                .subscribe(bean -> { }, e -> error[0] = e);
        awaitMain(() -> error[0] != null);
        // The cast fails with ClassCastException if the error is not an HttpException, so the test
        // also checks the error's type.
        assertEquals(400, ((HttpException) error[0]).code());
    }
}
