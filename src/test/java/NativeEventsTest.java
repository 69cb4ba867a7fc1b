/*
 * Drives NativeEvents in the default package: a clipboard round trip through the launched
 * activity, and sendToJs, whose script text the stub bridge logs and AppHost.scripts() reads back.
 */
import static org.junit.Assert.assertEquals;

import org.cocos2dx.javascript.AppHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeEventsTest {

    @Before
    public void start() {
        AppHost.launch();
    }

    @Test
    public void clipboardGivesBackWhatWasCopied() {
        assertEquals("", NativeEvents.getTextFromClipboard());
        NativeEvents.copyToClipboard("room 42 邀请");
        assertEquals("room 42 邀请", NativeEvents.getTextFromClipboard());
    }

    @Test
    public void sendToJsEvaluatesAGuardedEscapedCallLater() {
        // The input holds an apostrophe, a backslash and CR LF; the expected text has the quote
        // and backslash escaped, the CR dropped and the LF sent as \n, inside a typeof guard.
        NativeEvents.sendToJs("onNative", "it's a\\b\r\nc");
        // Nothing is logged yet because the call is only queued; it runs when scripts() idles the
        // main looper.
        assertEquals(0, ShadowLog.getLogsForTag("Cocos2dxJsBridge").size());
        assertEquals("if (typeof onNative === 'function') onNative('it\\'s a\\\\b\\nc');\n", AppHost.scripts());
    }

    @Test
    public void sendToJsSendsNullDataAsAnEmptyString() {
        NativeEvents.sendToJs("onNative", null);
        assertEquals("if (typeof onNative === 'function') onNative('');\n", AppHost.scripts());
    }
}
