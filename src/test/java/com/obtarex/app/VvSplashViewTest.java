/*
 * Checks which tagline VvSplashView draws for a language saved in shared preferences and for the
 * default locale. The helper saves a value, sets the locale, builds and lays out the view, runs
 * past the entrance and collects the texts of one draw; the locale is restored after each test.
 */
package com.obtarex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.cocos2dx.javascript.AppHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VvSplashViewTest {

    private static final String TRADITIONAL = "公平競技 · 全球撲克殿堂";
    private static final String SIMPLIFIED = "公平竞技 · 全球扑克殿堂";
    private static final String INDONESIAN = "FAIR PLAY · ARENA POKER GLOBAL";
    private final Locale mDefault = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mDefault);
    }

    @Test
    public void savedLanguageWinsOverTheSystemLocale() {
        assertTrue(texts("zh-TW", "en-US").contains(TRADITIONAL));
        // A bare saved zh gives traditional text, whereas a bare zh locale gives simplified in the
        // next test.
        assertTrue(texts("zh", "en-US").contains(TRADITIONAL));
        // A saved zh-CN beats a zh-TW locale, so the saved value is read first.
        assertTrue(texts("zh-CN", "zh-TW").contains(SIMPLIFIED));
        assertTrue(texts("in", "en-US").contains(INDONESIAN));
        // An unrecognised saved value falls through to the locale.
        assertTrue(texts("xx", "ru-RU").contains("ЧЕСТНАЯ ИГРА · МИРОВОЙ ПОКЕР"));
    }

    @Test
    public void systemLocaleChoosesTheTaglineWhenNoneIsSaved() {
        assertTrue(texts("", "zh-Hant").contains(TRADITIONAL));
        // The Hant script and the HK region both lead to traditional text.
        assertTrue(texts("", "zh-HK").contains(TRADITIONAL));
        assertTrue(texts("", "zh").contains(SIMPLIFIED));
        assertTrue(texts("", "id-ID").contains(INDONESIAN));
        assertTrue(texts("", "de-DE").contains("FAIR PLAY · GLOBAL POKER ARENA"));
    }

    private static Set<String> texts(String saved, String locale) {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("obtarex_native_kv", Context.MODE_PRIVATE)
                .edit().putString("obtarex_lang", saved).commit();
        Locale.setDefault(Locale.forLanguageTag(locale));
        VvSplashView view = new VvSplashView(ctx);
        // A fixed 320 by 470 layout gives the view a size to draw into.
        view.layout(0, 0, 320, 470);
        // Past the 320 ms entrance, so the tagline is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return AppHost.drawnTexts(view).keySet();
    }
}
