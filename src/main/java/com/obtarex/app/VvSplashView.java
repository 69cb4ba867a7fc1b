/*
 * Draws an animated splash screen: a gradient backdrop with faint playing-card and chip outlines,
 * a bubble-and-spade logo beside a seven-letter wordmark whose letters hop in a staggered wave, a
 * localized tagline, a shimmering rail and a pill holding a web address. Attaching to a window
 * starts a Choreographer loop that invalidates once per frame until it is stopped or the view is
 * detached, and onDraw derives every motion from milliseconds elapsed since construction, not from
 * frame counts. Size-dependent shaders, positions and paths are rebuilt by ensureLayoutMetrics
 * only when width or height changes, and the per-frame draw methods read those cached fields.
 * During the first 320 ms the watermarks, logo, letters and lower text fade in, most of them also
 * sliding up; after that the logo and letters replay a 2050 ms cycle and the rail shimmer a 1450
 * ms cycle.
 */
package com.obtarex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;

import java.util.Locale;

public class VvSplashView extends View {
    /**
     * All timing values are milliseconds. The logo moves only in the first LOGO_ACTIVE_MS of each
     * CYCLE_MS. Letter i starts at (i + 1) × STAGGER_MS and moves for LETTER_ACTIVE_MS, so the
     * seventh letter runs from 476 to 1016 ms, leaving about a second of rest before the cycle
     * repeats.
     */
    private static final float ENTRANCE_MS = 320f;
    private static final float CYCLE_MS = 2050f;
    private static final float LOGO_ACTIVE_MS = 740f;
    private static final float STAGGER_MS = 68f;
    private static final float LETTER_ACTIVE_MS = 540f;
    private static final float SHIMMER_CYCLE_MS = 1450f;

    /**
     * Each entry is measured and drawn as its own glyph so it can move independently, and mLetterX
     * and mLetterW take their length from this array. With n entries the last hop ends at n × 68 +
     * 540 ms, which must stay under CYCLE_MS or it is cut off by the modulo wrap.
     */
    private static final String[] LETTERS = new String[]{"V", "v", "P", "o", "k", "e", "r"};
    private static final String OFFICIAL_WEBSITE = "cardroom.example";

    private static final int COL_BG_TOP = 0xFFC8F3E4;
    private static final int COL_BG_UPPER = 0xFFDEF8EF;
    private static final int COL_BG_MID = 0xFFEFFBF7;
    private static final int COL_BG_BOT = 0xFFF6FAF9;
    private static final int COL_BRAND_TOP = 0xFF0CD1AC;
    private static final int COL_BRAND_MAIN = 0xFF08C0A0;
    private static final int COL_BRAND_BOT = 0xFF059B7F;
    private static final int COL_RAIL_TRACK = 0xFFCFEEE4;

    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAuraPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWatermarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWatermarkFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWatermarkText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSpadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mVvCutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSmilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCheekPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRailTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRailFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTaglinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWebsitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWebsitePillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWebsiteStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path mBubblePath = new Path();
    private final Path mSpadePath = new Path();
    private final Path mCapVPath = new Path();
    private final Path mLowVPath = new Path();
    private final Path mSmilePath = new Path();
    private final Path mTmpPath = new Path();
    private final RectF mTmpRect = new RectF();
    /**
     * mStartMs anchors all animation time; uptimeMillis is monotonic, so wall-clock changes cannot
     * make the animation jump.
     */
    private final float mDensity;
    private final long mStartMs;
    private final String mTagline;
    /**
     * Only "cn", "zh" and "th" set this flag, which picks a larger tagline size and tighter letter
     * spacing.
     */
    private final boolean mIsCjkOrNonLatin;
    private Typeface mBrandFace;
    /**
     * Guards the frame loop so start and stop can be called repeatedly without posting the
     * callback twice.
     */
    private boolean mRunning = false;

    /**
     * Starting at zero forces the first draw with a positive size through ensureLayoutMetrics; the
     * layout fields below hold nothing useful before that.
     */
    private int mCachedW = 0;
    private int mCachedH = 0;
    private float mLogoSize;
    private float mLockupStartX;
    private float mLockupCenterY;
    private float mLetterGap;
    private float mLetterTextSize;
    private float mLetterBaselineY;
    private final float[] mLetterX = new float[LETTERS.length];
    private final float[] mLetterW = new float[LETTERS.length];

    /**
     * Re-posts itself on every frame, giving one invalidate per display frame. Checking mRunning
     * first stops a callback that was already dispatched from scheduling another after
     * stopAnimationLoop.
     */
    private final Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!mRunning) return;
            invalidate();
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    public VvSplashView(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        mStartMs = SystemClock.uptimeMillis();
        String lang = resolveLanguageCode(context);
        mTagline = taglineForLang(lang);
        mIsCjkOrNonLatin = "cn".equals(lang)
                || "zh".equals(lang)
                || "th".equals(lang);
        // createFromAsset throws when the font asset cannot be loaded, in which case the wordmark
        // falls back to the platform bold sans-serif.
        try {
            mBrandFace = Typeface.createFromAsset(context.getAssets(), "fonts/vv_brand_bold.ttf");
        } catch (Throwable ignored) {
            mBrandFace = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        }

        mWatermarkPaint.setStyle(Paint.Style.STROKE);
        mWatermarkPaint.setStrokeCap(Paint.Cap.ROUND);
        mWatermarkPaint.setStrokeJoin(Paint.Join.ROUND);
        mWatermarkFill.setStyle(Paint.Style.FILL);
        mWatermarkText.setStyle(Paint.Style.FILL);
        mWatermarkText.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        mWatermarkText.setTextAlign(Paint.Align.CENTER);

        mBubblePaint.setStyle(Paint.Style.STROKE);
        mBubblePaint.setStrokeCap(Paint.Cap.ROUND);
        mBubblePaint.setStrokeJoin(Paint.Join.ROUND);
        mBubblePaint.setColor(COL_BRAND_MAIN);
        mSpadePaint.setStyle(Paint.Style.FILL);
        mSpadePaint.setColor(COL_BRAND_MAIN);
        mVvCutPaint.setStyle(Paint.Style.FILL);
        mVvCutPaint.setColor(0xFFF3FCF9);
        mSmilePaint.setStyle(Paint.Style.FILL);
        mSmilePaint.setColor(COL_BRAND_MAIN);
        mCheekPaint.setStyle(Paint.Style.FILL);
        mHaloPaint.setStyle(Paint.Style.STROKE);
        mHaloPaint.setColor(COL_BRAND_MAIN);

        mLetterPaint.setStyle(Paint.Style.FILL);
        mLetterPaint.setTypeface(mBrandFace);
        // A negative skew slants glyphs like italics, leaning them to the right.
        mLetterPaint.setTextSkewX(-0.16f);
        mLetterPaint.setSubpixelText(true);

        mRailTrackPaint.setStyle(Paint.Style.FILL);
        mRailTrackPaint.setColor(COL_RAIL_TRACK);
        mRailFillPaint.setStyle(Paint.Style.FILL);

        mTaglinePaint.setStyle(Paint.Style.FILL);
        mTaglinePaint.setColor(0xFF476A61);
        mTaglinePaint.setTextAlign(Paint.Align.CENTER);
        mTaglinePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        mTaglinePaint.setSubpixelText(true);

        mWebsitePaint.setStyle(Paint.Style.FILL);
        mWebsitePaint.setColor(0xFF10856E);
        mWebsitePaint.setTextAlign(Paint.Align.CENTER);
        mWebsitePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        mWebsitePaint.setSubpixelText(true);
        mWebsitePillPaint.setStyle(Paint.Style.FILL);
        mWebsitePillPaint.setColor(0x78FFFFFF);
        mWebsiteStrokePaint.setStyle(Paint.Style.STROKE);
        mWebsiteStrokePaint.setColor(0x3808C0A0);
        // Set once here because it depends only on density, unlike the size-dependent paint
        // settings in ensureLayoutMetrics.
        mWebsiteStrokePaint.setStrokeWidth(dp(1f));

        // A clickable view consumes touch events in its default onTouchEvent, so taps on the
        // splash do not reach views beneath it.
        setClickable(true);
        setFocusable(true);
    }

    /**
     * uptimeMillis does not go backwards, so the clamp only ensures the entrance ramp never sees a
     * negative time.
     */
    public long getElapsedMs() {
        return Math.max(0L, SystemClock.uptimeMillis() - mStartMs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimationLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimationLoop();
        super.onDetachedFromWindow();
    }

    /**
     * Idempotent; attaching calls it, and because it is public a caller can restart the loop after
     * stopping it.
     */
    public void startAnimationLoop() {
        if (mRunning) return;
        mRunning = true;
        Choreographer.getInstance().postFrameCallback(mFrameCallback);
    }

    public void stopAnimationLoop() {
        if (!mRunning) return;
        mRunning = false;
        Choreographer.getInstance().removeFrameCallback(mFrameCallback);
    }

    private float dp(float value) {
        return value * mDensity;
    }

    // "cn" selects Simplified Chinese, "zh" Traditional Chinese.
    private static String resolveLanguageCode(Context context) {
        // A saved preference wins when normalizeLang recognizes it: a stored "zh_HK" gives "zh".
        // An unrecognized value such as "fr", an empty value, or any exception while reading prefs
        // falls through to the default Locale.
        try {
            android.content.SharedPreferences prefs =
                    context.getSharedPreferences("obtarex_native_kv", Context.MODE_PRIVATE);
            String saved = prefs.getString("obtarex_lang", "");
            if (saved != null && !saved.isEmpty()) {
                String normalized = normalizeLang(saved);
                if (normalized != null) return normalized;
            }
        } catch (Throwable ignored) {}

        // Chinese is resolved here from country and script because normalizeLang only sees the
        // language subtag, and there a bare "zh" means Traditional. So zh-CN gives "cn", while
        // zh-TW, zh-HK, zh-MO or a Hant script gives "zh".
        Locale locale = Locale.getDefault();
        if (locale == null) return "en";
        String language = locale.getLanguage() == null ? "" : locale.getLanguage().toLowerCase(Locale.US);
        String country = locale.getCountry() == null ? "" : locale.getCountry().toUpperCase(Locale.US);
        String script = "";
        // If reading the script fails, script stays empty and the Chinese choice rests on country
        // alone.
        try {
            if (locale.getScript() != null) {
                script = locale.getScript().toLowerCase(Locale.US);
            }
        } catch (Throwable ignored) {}
        if ("zh".equals(language)) {
            if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country) || "hant".equals(script)) {
                return "zh";
            }
            return "cn";
        }
        // Any other language that normalizeLang cannot map, such as "fr", ends as "en".
        String normalized = normalizeLang(language);
        return normalized != null ? normalized : "en";
    }

    private static String normalizeLang(String raw) {
        if (raw == null) return null;
        // Matching is by prefix and the order matters: Traditional prefixes and the exact "zh" are
        // tested before the generic "zh" prefix, so "zh-cn" or "zh_hans" become "cn". "in" is
        // accepted with "id" because Java locales may report Indonesian by that older code.
        // Returns null for anything unmatched, which callers treat as not found.
        String v = raw.trim().toLowerCase(Locale.US);
        if (v.startsWith("zh-tw") || v.startsWith("zh_tw") || v.startsWith("zh-hk") || v.startsWith("zh_hk") || v.equals("zh")) return "zh";
        if (v.startsWith("zh") || v.equals("cn")) return "cn";
        if (v.startsWith("en")) return "en";
        if (v.startsWith("es")) return "es";
        if (v.startsWith("pt")) return "pt";
        if (v.startsWith("ru")) return "ru";
        if (v.startsWith("vi")) return "vi";
        if (v.startsWith("th")) return "th";
        if (v.startsWith("id") || v.startsWith("in")) return "id";
        return null;
    }

    /**
     * Unknown codes and "en" both fall through to the English tagline.
     */
    private static String taglineForLang(String lang) {
        if ("cn".equals(lang)) return "公平竞技 · 全球扑克殿堂";
        if ("zh".equals(lang)) return "公平競技 · 全球撲克殿堂";
        if ("es".equals(lang)) return "JUEGO LIMPIO · PÓKER GLOBAL";
        if ("pt".equals(lang)) return "JOGO JUSTO · PÔQUER GLOBAL";
        if ("ru".equals(lang)) return "ЧЕСТНАЯ ИГРА · МИРОВОЙ ПОКЕР";
        if ("vi".equals(lang)) return "CÔNG BẰNG · POKER TOÀN CẦU";
        if ("th".equals(lang)) return "เล่นอย่างยุติธรรม · โป๊กเกอร์ระดับโลก";
        if ("id".equals(lang)) return "FAIR PLAY · ARENA POKER GLOBAL";
        return "FAIR PLAY · GLOBAL POKER ARENA";
    }

    /**
     * Zero sizes are skipped and an unchanged size returns at once, so new Shader objects are
     * allocated only when the view is resized, not on every frame.
     */
    private void ensureLayoutMetrics(int width, int height) {
        if (width <= 0 || height <= 0) return;
        if (width == mCachedW && height == mCachedH) return;
        mCachedW = width;
        mCachedH = height;

        mBgPaint.setShader(new LinearGradient(
                0f, 0f, 0f, height,
                new int[]{COL_BG_TOP, COL_BG_UPPER, COL_BG_MID, COL_BG_BOT},
                new float[]{0f, 0.28f, 0.56f, 1f},
                Shader.TileMode.CLAMP));

        // The lockup sits 42.2% of the way down, and the white aura is centered on the same point.
        mLockupCenterY = height * 0.422f;
        float auraRadius = Math.min(width, height) * 0.46f;
        mAuraPaint.setShader(new RadialGradient(
                width * 0.5f, mLockupCenterY, auraRadius,
                new int[]{0x7AFFFFFF, 0x26FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.52f, 1f},
                Shader.TileMode.CLAMP));

        // The logo box is the smaller screen side × 0.69, capped at 296 dp, then × 0.248. At
        // 1080×1920 px and density 3: min(745.2, 888) × 0.248 ≈ 184.8 px, so the letter size is ≈
        // 158.0 px and the gap ≈ 26.8 px.
        mLogoSize = Math.min(Math.min(width, height) * 0.69f, dp(296f)) * 0.248f;
        mLetterGap = mLogoSize * 0.145f;
        mLetterTextSize = mLogoSize * 0.855f;
        mLetterPaint.setTextSize(mLetterTextSize);
        // Negative tracking makes neighbouring letters overlap by 2.2% of the text size; it is
        // added only between letters, six times for seven glyphs.
        float tracking = mLetterTextSize * -0.022f;
        float totalLetters = 0f;
        for (int i = 0; i < LETTERS.length; i++) {
            mLetterW[i] = mLetterPaint.measureText(LETTERS[i]);
            totalLetters += mLetterW[i];
            if (i < LETTERS.length - 1) totalLetters += tracking;
        }

        // The lockup width is logo plus gap plus tracked letters plus a margin of 4% of the text
        // size, and centering it fixes mLockupStartX. The cursor loop then places each letter at
        // the running sum of earlier advances and tracking.
        float lockupWidth = mLogoSize + mLetterGap + totalLetters + mLetterTextSize * 0.04f;
        mLockupStartX = (width - lockupWidth) * 0.5f;
        float cursor = mLockupStartX + mLogoSize + mLetterGap;
        for (int i = 0; i < LETTERS.length; i++) {
            mLetterX[i] = cursor;
            cursor += mLetterW[i] + tracking;
        }
        Paint.FontMetrics wm = mLetterPaint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting half their sum would center the
        // glyphs on mLockupCenterY exactly; the factor 0.45 sets them slightly higher than that.
        mLetterBaselineY = mLockupCenterY - (wm.ascent + wm.descent) * 0.45f;
        mLetterPaint.setShader(new LinearGradient(
                0f, mLockupCenterY - mLogoSize * 0.45f,
                0f, mLockupCenterY + mLogoSize * 0.45f,
                new int[]{COL_BRAND_TOP, COL_BRAND_MAIN, COL_BRAND_BOT},
                new float[]{0f, 0.48f, 1f},
                Shader.TileMode.CLAMP));

        // These gradients run from y = 0 to the logo or spade size because the bubble, spade and
        // smile are drawn after the canvas is translated to their box's top-left corner. The smile
        // shares the spade gradient.
        Shader bubbleGradient = new LinearGradient(
                0f, 0f, 0f, mLogoSize,
                new int[]{COL_BRAND_TOP, COL_BRAND_MAIN, COL_BRAND_BOT},
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP);
        float spadeSize = mLogoSize * 0.62f;
        Shader spadeGradient = new LinearGradient(
                0f, 0f, 0f, spadeSize,
                new int[]{COL_BRAND_TOP, COL_BRAND_MAIN, COL_BRAND_BOT},
                new float[]{0f, 0.52f, 1f},
                Shader.TileMode.CLAMP);
        mBubblePaint.setShader(bubbleGradient);
        mSpadePaint.setShader(spadeGradient);
        mSmilePaint.setShader(spadeGradient);
        mBubblePaint.setStrokeWidth(mLogoSize * 0.072f);
        buildStaticMarkPaths(mLogoSize);

        // setLetterSpacing is wrapped because a platform without the method throws, in which case
        // the text keeps default spacing.
        mTaglinePaint.setTextSize(dp(mIsCjkOrNonLatin ? 15.5f : 13.2f));
        try { mTaglinePaint.setLetterSpacing(mIsCjkOrNonLatin ? 0.14f : 0.16f); } catch (Throwable ignored) {}
        mWebsitePaint.setTextSize(dp(16f));
        try { mWebsitePaint.setLetterSpacing(0.08f); } catch (Throwable ignored) {}
    }

    /**
     * Paths are in local coordinates with the origin at the top-left of an s × s box. The bubble
     * starts and ends at top center, where drawAnimatedLogo places a small filled dot, and has a
     * tail toward the lower left.
     */
    private void buildStaticMarkPaths(float s) {
        mBubblePath.reset();
        mBubblePath.moveTo(s * 0.5f, s * 0.035f);
        mBubblePath.cubicTo(s * 0.735f, s * 0.035f, s * 0.965f, s * 0.235f, s * 0.965f, s * 0.5f);
        mBubblePath.cubicTo(s * 0.965f, s * 0.755f, s * 0.78f, s * 0.925f, s * 0.555f, s * 0.95f);
        mBubblePath.cubicTo(s * 0.455f, s * 0.96f, s * 0.35f, s * 0.945f, s * 0.275f, s * 0.915f);
        mBubblePath.cubicTo(s * 0.25f, s * 0.95f, s * 0.175f, s * 0.965f, s * 0.12f, s * 0.93f);
        mBubblePath.cubicTo(s * 0.065f, s * 0.895f, s * 0.105f, s * 0.835f, s * 0.16f, s * 0.82f);
        mBubblePath.cubicTo(s * 0.09f, s * 0.755f, s * 0.035f, s * 0.63f, s * 0.035f, s * 0.5f);
        mBubblePath.cubicTo(s * 0.035f, s * 0.235f, s * 0.26f, s * 0.035f, s * 0.5f, s * 0.035f);
        mBubblePath.close();

        // The spade and both V shapes share a box 0.62 times the logo size; the two Vs, larger at
        // left-center and smaller at right, are later filled in the pale cut color over the spade.
        float ss = s * 0.62f;
        mSpadePath.reset();
        mSpadePath.moveTo(ss * 0.5f, ss * 0.015f);
        mSpadePath.cubicTo(ss * 0.635f, ss * 0.105f, ss * 0.935f, ss * 0.29f, ss * 0.935f, ss * 0.5f);
        mSpadePath.cubicTo(ss * 0.935f, ss * 0.67f, ss * 0.84f, ss * 0.79f, ss * 0.71f, ss * 0.79f);
        mSpadePath.cubicTo(ss * 0.62f, ss * 0.79f, ss * 0.55f, ss * 0.74f, ss * 0.5f, ss * 0.73f);
        mSpadePath.cubicTo(ss * 0.45f, ss * 0.74f, ss * 0.38f, ss * 0.79f, ss * 0.29f, ss * 0.79f);
        mSpadePath.cubicTo(ss * 0.16f, ss * 0.79f, ss * 0.065f, ss * 0.67f, ss * 0.065f, ss * 0.5f);
        mSpadePath.cubicTo(ss * 0.065f, ss * 0.29f, ss * 0.365f, ss * 0.105f, ss * 0.5f, ss * 0.015f);
        mSpadePath.close();

        mCapVPath.reset();
        mCapVPath.moveTo(ss * 0.26f, ss * 0.32f);
        mCapVPath.lineTo(ss * 0.348f, ss * 0.282f);
        mCapVPath.lineTo(ss * 0.455f, ss * 0.572f);
        mCapVPath.lineTo(ss * 0.562f, ss * 0.282f);
        mCapVPath.lineTo(ss * 0.65f, ss * 0.32f);
        mCapVPath.lineTo(ss * 0.5f, ss * 0.668f);
        mCapVPath.lineTo(ss * 0.41f, ss * 0.668f);
        mCapVPath.close();

        mLowVPath.reset();
        mLowVPath.moveTo(ss * 0.664f, ss * 0.408f);
        mLowVPath.lineTo(ss * 0.728f, ss * 0.392f);
        mLowVPath.lineTo(ss * 0.777f, ss * 0.516f);
        mLowVPath.lineTo(ss * 0.826f, ss * 0.392f);
        mLowVPath.lineTo(ss * 0.89f, ss * 0.408f);
        mLowVPath.lineTo(ss * 0.805f, ss * 0.664f);
        mLowVPath.lineTo(ss * 0.742f, ss * 0.664f);
        mLowVPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing order sets layering: background, aura, watermarks, logo, letters, then the lower
        // text, each over the previous ones.
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        ensureLayoutMetrics(w, h);

        long elapsed = getElapsedMs();
        // At 160 ms the raw ratio is 0.5 and easeOutCubic gives 1 − 0.5³ = 0.875; from 320 ms on,
        // reveal stays 1.
        float reveal = easeOutCubic(clamp01(elapsed / ENTRANCE_MS));

        canvas.drawRect(0f, 0f, w, h, mBgPaint);
        canvas.drawCircle(w * 0.5f, mLockupCenterY, Math.min(w, h) * 0.44f, mAuraPaint);
        drawPokerWatermarks(canvas, w, h, reveal);

        // The logo and letters share this phase. With elapsed = 5000 it is 5000 mod 2050 = 900 ms,
        // past the 740 ms logo window, so the logo rests.
        float cycleTime = elapsed % (long) CYCLE_MS;
        drawAnimatedLogo(canvas, cycleTime, reveal);
        drawAnimatedWordmark(canvas, cycleTime, reveal);
        drawBottomEditorial(canvas, w, h, elapsed, reveal);
    }

    /**
     * Watermark alphas rise with reveal to 24 for strokes and 16 for faint parts out of 255;
     * nothing is drawn until the stroke alpha rounds to at least 1, when reveal is about 0.021.
     */
    private void drawPokerWatermarks(Canvas canvas, int w, int h, float reveal) {
        int stroke = Math.round(24f * reveal);
        int fill = Math.round(16f * reveal);
        if (stroke <= 0) return;

        mWatermarkPaint.setColor(Color.argb(stroke, 82, 134, 119));
        mWatermarkPaint.setStrokeWidth(dp(1.25f));
        mWatermarkPaint.setPathEffect(null);
        mWatermarkFill.setColor(Color.argb(fill, 82, 134, 119));
        mWatermarkText.setColor(Color.argb(stroke, 82, 134, 119));

        float mini = Math.min(w, h) * 0.30f;
        // Some centers lie at negative x or below the bottom edge, so these shapes are cropped by
        // the screen edges.
        drawOutlineCard(canvas, w * 0.04f, h * 0.875f, mini, mini * 1.38f, 23f, true);
        drawOutlineCard(canvas, -w * 0.09f, h * 0.845f, mini * 0.94f, mini * 1.38f * 0.94f, 11f, false);

        canvas.save();
        canvas.translate(w * 0.01f, h * 0.965f);
        canvas.rotate(-10f);
        // The tilted spade uses the fainter alpha, and the stroke color is restored afterwards for
        // the next card.
        mWatermarkPaint.setColor(Color.argb(fill, 82, 134, 119));
        drawMiniSpadeOutline(canvas, 0f, 0f, Math.min(w, h) * 0.23f, mWatermarkPaint);
        canvas.restore();

        mWatermarkPaint.setColor(Color.argb(stroke, 82, 134, 119));
        drawOutlineCard(canvas, w * 0.97f, h * 0.755f, mini * 1.05f, mini * 1.38f * 1.05f, -19f, true);
        // drawOutlineChip sets its own color from the alpha it receives, so the second chip, given
        // the fill alpha, is fainter.
        drawOutlineChip(canvas, w * 0.94f, h * 0.975f, Math.min(w, h) * 0.165f, stroke);
        drawOutlineChip(canvas, w * 0.65f, h * 1.005f, Math.min(w, h) * 0.165f * 0.72f, fill);
    }

    /**
     * The card is drawn centered on the origin after translating and rotating, so rot is in
     * degrees about the card center. The corner "A" and small spade sit at the top-left, and the
     * large center spade is drawn only when spade is true.
     */
    private void drawOutlineCard(Canvas canvas, float cx, float cy, float ww, float hh, float rot, boolean spade) {
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(rot);
        float left = -ww * 0.5f;
        float top = -hh * 0.5f;
        float radius = ww * 0.11f;
        mTmpRect.set(left, top, ww * 0.5f, hh * 0.5f);
        canvas.drawRoundRect(mTmpRect, radius, radius, mWatermarkPaint);
        float rx = left + ww * 0.17f;
        float ry = top + hh * 0.145f;
        mWatermarkText.setTextSize(ww * 0.155f);
        canvas.drawText("A", rx, ry, mWatermarkText);
        drawMiniSpadeOutline(canvas, rx, ry + ww * 0.105f, ww * 0.115f, mWatermarkPaint);
        if (spade) {
            drawMiniSpadeOutline(canvas, 0f, hh * 0.03f, ww * 0.36f, mWatermarkPaint);
        }
        canvas.restore();
    }

    /**
     * The spade spans size around (cx, cy): its top is at cy − r and the stem triangle reaches cy
     * + r. The body and stem are drawn as two separate paths with the given paint, and mTmpPath is
     * reused for both.
     */
    private void drawMiniSpadeOutline(Canvas canvas, float cx, float cy, float size, Paint paint) {
        float r = size * 0.5f;
        mTmpPath.reset();
        mTmpPath.moveTo(cx, cy - r);
        mTmpPath.cubicTo(cx + size * 0.22f, cy - size * 0.30f, cx + r, cy - size * 0.04f, cx + r, cy + size * 0.16f);
        mTmpPath.cubicTo(cx + r, cy + size * 0.34f, cx + size * 0.32f, cy + size * 0.42f, cx + size * 0.18f, cy + size * 0.38f);
        mTmpPath.cubicTo(cx + size * 0.09f, cy + size * 0.35f, cx + size * 0.04f, cy + size * 0.28f, cx, cy + size * 0.23f);
        mTmpPath.cubicTo(cx - size * 0.04f, cy + size * 0.28f, cx - size * 0.09f, cy + size * 0.35f, cx - size * 0.18f, cy + size * 0.38f);
        mTmpPath.cubicTo(cx - size * 0.32f, cy + size * 0.42f, cx - r, cy + size * 0.34f, cx - r, cy + size * 0.16f);
        mTmpPath.cubicTo(cx - r, cy - size * 0.04f, cx - size * 0.22f, cy - size * 0.30f, cx, cy - r);
        mTmpPath.close();
        canvas.drawPath(mTmpPath, paint);
        mTmpPath.reset();
        mTmpPath.moveTo(cx, cy + size * 0.24f);
        mTmpPath.lineTo(cx - size * 0.13f, cy + r);
        mTmpPath.lineTo(cx + size * 0.13f, cy + r);
        mTmpPath.close();
        canvas.drawPath(mTmpPath, paint);
    }

    /**
     * Three solid rings plus a dashed ring at 0.86 r split into 12 dash periods, 42% on and 58%
     * off. For r = 100 that ring's circumference is ≈ 540.4, so each period is ≈ 45.0, about 18.9
     * on and 26.1 off. The path effect is cleared at the end so later watermark strokes are solid.
     */
    private void drawOutlineChip(Canvas canvas, float cx, float cy, float r, int stroke) {
        mWatermarkPaint.setColor(Color.argb(stroke, 82, 134, 119));
        mWatermarkPaint.setStrokeWidth(dp(1.25f));
        mWatermarkPaint.setPathEffect(null);
        canvas.drawCircle(cx, cy, r, mWatermarkPaint);
        canvas.drawCircle(cx, cy, r * 0.72f, mWatermarkPaint);
        canvas.drawCircle(cx, cy, r * 0.56f, mWatermarkPaint);
        mWatermarkPaint.setStrokeWidth(dp(3f));
        float dashLen = (float) (2.0 * Math.PI * r * 0.86f) / 12f;
        mWatermarkPaint.setPathEffect(new DashPathEffect(new float[]{dashLen * 0.42f, dashLen * 0.58f}, 0f));
        canvas.drawCircle(cx, cy, r * 0.86f, mWatermarkPaint);
        mWatermarkPaint.setPathEffect(null);
        mWatermarkPaint.setStrokeWidth(dp(1.25f));
    }

    private void drawAnimatedLogo(Canvas canvas, float cycleTime, float reveal) {
        // logoT runs from 0 to 1 during the first 740 ms of each cycle; outside that window every
        // offset below keeps its rest value.
        float logoT = cycleTime / LOGO_ACTIVE_MS;
        float floatY = 0f;
        float rotationDeg = 0f;
        float scaleX = 1f;
        float scaleY = 1f;
        float blink = 0f;
        float blush = 0f;
        float pulseGrow = 0f;
        if (logoT >= 0f && logoT <= 1f) {
            // rise is a sine bump that peaks at logoT ≈ 0.42 and returns to 0 at ≈ 0.85, where it
            // stays. After 0.72, follow adds a dip of up to −0.14, so the logo settles slightly
            // below rest before returning. A negative floatY moves the logo up by as much as 13
            // dp.
            float rise = (float) Math.sin(Math.min(1f, logoT * 1.18f) * Math.PI);
            float follow = logoT > 0.72f
                    ? (float) Math.sin(((logoT - 0.72f) / 0.28f) * Math.PI) * -0.14f
                    : 0f;
            float bob = rise + follow;
            floatY = -dp(13f) * bob;
            // One full wobble period whose amplitude decays from 5.2° to 2.86° by logoT = 1. The
            // squash widens the logo while it shortens it, and the reverse, with the horizontal
            // change 0.75 times the vertical.
            rotationDeg = (float) Math.sin(logoT * Math.PI * 2.0) * -5.2f * (1f - logoT * 0.45f);
            float squash = (float) Math.sin(logoT * Math.PI * 2.2f) * 0.055f * (1f - logoT * 0.40f);
            scaleX = 1f - squash * 0.75f;
            scaleY = 1f + squash;
            // blink ramps to 1 by 0.24, holds until 0.66, then eases back to 0 at 1. It drives the
            // spade squash, the cheeks and the smile shape.
            blink = logoT < 0.24f ? easeOutCubic(logoT / 0.24f)
                    : logoT < 0.66f ? 1f : 1f - easeInOutCubic((logoT - 0.66f) / 0.34f);
            // blush is a half-sine between 0.16 and 0.56 that reshapes the V cutouts; pulseGrow
            // rises linearly from 0 to 1 between 0.08 and 0.86, so at 0.47 it is 0.5.
            blush = logoT > 0.16f && logoT < 0.56f
                    ? (float) Math.sin(((logoT - 0.16f) / 0.40f) * Math.PI)
                    : 0f;
            pulseGrow = logoT > 0.08f && logoT < 0.86f
                    ? (logoT - 0.08f) / 0.78f
                    : 0f;
        }

        // Before reveal reaches 1 the logo sits up to 16 dp lower and is scaled from 0.88 up to 1.
        float entranceY = (1f - reveal) * dp(16f);
        float entranceScale = 0.88f + reveal * 0.12f;
        float alpha = reveal * 255f;
        float cx = mLockupStartX + mLogoSize * 0.5f;
        float cy = mLockupCenterY + floatY + entranceY;

        // The halo appears only once reveal passes 0.5. At pulseGrow 0.5 with full reveal its
        // radius is 0.48 + 0.875 × 0.22 ≈ 0.67 logo sizes, its alpha round(0.25 × 0.30 × 255) =
        // 19, and its stroke 75% of 2.2 dp.
        if (pulseGrow > 0f && pulseGrow < 1f && reveal > 0.5f) {
            float haloR = mLogoSize * (0.48f + easeOutCubic(pulseGrow) * 0.22f);
            float inv = 1f - pulseGrow;
            mHaloPaint.setAlpha(Math.round(inv * inv * 0.30f * reveal * 255f));
            mHaloPaint.setStrokeWidth(dp(2.2f) * (1f - pulseGrow * 0.5f));
            canvas.drawCircle(cx, cy, haloR, mHaloPaint);
        }

        // Translating to the center, rotating and scaling, then translating back by half the logo
        // size pivots both rotation and squash about the logo center while the paths keep their
        // local box coordinates.
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(rotationDeg);
        canvas.scale(scaleX * entranceScale, scaleY * entranceScale);
        canvas.translate(-mLogoSize * 0.5f, -mLogoSize * 0.5f);

        mBubblePaint.setAlpha(Math.round(alpha));
        canvas.drawPath(mBubblePath, mBubblePaint);
        mSpadePaint.setAlpha(Math.round(alpha));
        // The dot sits exactly on the bubble path's start and end point.
        canvas.drawCircle(mLogoSize * 0.5f, mLogoSize * 0.035f, mLogoSize * 0.036f, mSpadePaint);

        float ss = mLogoSize * 0.62f;
        // Four nested saves follow: the whole logo, the spade box, the blink squash and the blush
        // scale. They are restored in reverse, so the cheeks and smile are drawn in spade-box
        // coordinates without either squash.
        canvas.save();
        canvas.translate((mLogoSize - ss) * 0.5f, mLogoSize * 0.185f);
        canvas.save();
        // The blink squash pivots at 45% of the spade height, lifts the spade by up to 3.8% of its
        // size, widens it 3.5% and shortens it 3.2%.
        canvas.translate(ss * 0.5f, ss * 0.45f + (-0.038f * ss * blink));
        canvas.scale(1f + 0.035f * blink, 1f - 0.032f * blink);
        canvas.translate(-ss * 0.5f, -ss * 0.45f);
        canvas.drawPath(mSpadePath, mSpadePaint);
        mVvCutPaint.setAlpha(Math.round(alpha));
        canvas.save();
        // At full blush the V cutouts flatten by 14% and widen by 8% about a point just right of
        // the spade center, and shift up slightly.
        canvas.translate(ss * 0.54f, ss * 0.48f - blush * ss * 0.025f);
        canvas.scale(1f + blush * 0.08f, 1f - blush * 0.14f);
        canvas.translate(-ss * 0.54f, -ss * 0.48f);
        canvas.drawPath(mCapVPath, mVvCutPaint);
        canvas.drawPath(mLowVPath, mVvCutPaint);
        canvas.restore();
        canvas.restore();

        // Cheeks are skipped while blink is at most 0.05; their alpha peaks at 52 when blink and
        // reveal are both 1.
        if (blink > 0.05f) {
            int cheek = Math.round(52f * blink * reveal);
            mCheekPaint.setColor(Color.argb(cheek, 255, 138, 155));
            float cheekR = ss * 0.095f;
            float cheekY = ss * 0.80f;
            canvas.drawOval(ss * 0.21f - cheekR, cheekY - cheekR * 0.55f, ss * 0.21f + cheekR, cheekY + cheekR * 0.55f, mCheekPaint);
            canvas.drawOval(ss * 0.79f - cheekR, cheekY - cheekR * 0.55f, ss * 0.79f + cheekR, cheekY + cheekR * 0.55f, mCheekPaint);
        }

        // Each smile point is interpolated by blink. At 0 the mouth spans 0.335 to 0.665 of the
        // spade box; at 1 it spans 0.245 to 0.755, sits higher and has a deeper lower curve, so
        // the closed shape from the two cubics opens wider.
        float smileLeftX = lerp(ss * 0.335f, ss * 0.245f, blink);
        float smileRightX = lerp(ss * 0.665f, ss * 0.755f, blink);
        float smileY = lerp(ss * 0.900f, ss * 0.836f, blink);
        float topC1X = lerp(ss * 0.410f, ss * 0.375f, blink);
        float topC2X = lerp(ss * 0.590f, ss * 0.625f, blink);
        float topControlY = lerp(ss * 0.925f, ss * 0.946f, blink);
        float bottomC1X = lerp(ss * 0.610f, ss * 0.640f, blink);
        float bottomC2X = lerp(ss * 0.390f, ss * 0.360f, blink);
        float bottomControlY = lerp(ss * 0.946f, ss * 1.015f, blink);
        mSmilePath.reset();
        mSmilePath.moveTo(smileLeftX, smileY);
        mSmilePath.cubicTo(topC1X, topControlY, topC2X, topControlY, smileRightX, smileY);
        mSmilePath.cubicTo(bottomC1X, bottomControlY, bottomC2X, bottomControlY, smileLeftX, smileY);
        mSmilePath.close();
        mSmilePaint.setAlpha(Math.round(alpha));
        canvas.drawPath(mSmilePath, mSmilePaint);
        canvas.restore();
        canvas.restore();
    }

    private void drawAnimatedWordmark(Canvas canvas, float cycleTime, float reveal) {
        int alpha = Math.round(255f * reveal);
        float entranceY = (1f - reveal) * dp(16f);
        for (int i = 0; i < LETTERS.length; i++) {
            // Each letter has its own local time. For the third letter, which starts at 204 ms,
            // cycleTime 474 gives local 270 and t = 0.5, so jump = cos((0.06 / 0.36) × π/2) ≈
            // 0.966, lifting it ≈ 14.5 dp and scaling it ≈ 1.087.
            float start = (i + 1) * STAGGER_MS;
            float local = cycleTime - start;
            float dy = 0f;
            float rotation = 0f;
            float letterScale = 1f;
            if (local >= 0f && local <= LETTER_ACTIVE_MS) {
                float t = local / LETTER_ACTIVE_MS;
                // jump rises on a quarter-sine to 1 by t = 0.44, falls on a quarter-cosine to 0 by
                // 0.80, then dips to −0.14 below the baseline and back to 0 by t = 1. The scale
                // uses only the positive part, so the dip does not shrink the letter.
                float jump = t < 0.44f
                        ? (float) Math.sin((t / 0.44f) * Math.PI * 0.5)
                        : t < 0.80f
                        ? (float) Math.cos(((t - 0.44f) / 0.36f) * Math.PI * 0.5)
                        : -(float) Math.sin(((t - 0.80f) / 0.20f) * Math.PI) * 0.14f;
                dy = -dp(15f) * jump;
                rotation = (float) Math.sin(t * Math.PI * 2.0) * -3.2f * (1f - t * 0.5f);
                letterScale = 1f + Math.max(0f, jump) * 0.09f;
            }
            // Rotation and scale pivot on the middle of the glyph's advance at the lockup center
            // line, and the scale also carries the entrance growth from 0.90 to 1.
            float ctrX = mLetterX[i] + mLetterW[i] * 0.5f;
            float ctrY = mLockupCenterY;
            canvas.save();
            canvas.translate(ctrX, ctrY + dy + entranceY);
            canvas.rotate(rotation);
            float finalScale = letterScale * (0.90f + reveal * 0.10f);
            canvas.scale(finalScale, finalScale);
            canvas.translate(-ctrX, -ctrY);
            mLetterPaint.setAlpha(alpha);
            canvas.drawText(LETTERS[i], mLetterX[i], mLetterBaselineY, mLetterPaint);
            canvas.restore();
        }
    }

    private void drawBottomEditorial(Canvas canvas, int w, int h, long elapsed, float reveal) {
        int alpha = Math.round(255f * reveal);
        // Skips everything below when reveal is under about 0.0098, where the alpha rounds to 2 or
        // less.
        if (alpha <= 2) return;
        float slide = (1f - reveal) * dp(12f);
        float cx = w * 0.5f;
        // The tagline sits 30 dp below the logo box's bottom edge and slides up from 12 dp lower
        // during the entrance.
        float taglineY = mLockupCenterY + mLogoSize * 0.5f + dp(30f) + slide;
        mTaglinePaint.setAlpha(Math.round(230f * reveal));
        canvas.drawText(mTagline, cx, taglineY, mTaglinePaint);

        float railY = h * 0.848f + slide;
        // The rail sits 84.8% of the way down, and its width is 54% of the view's width, capped at
        // 228 dp.
        float railW = Math.min(w * 0.54f, dp(228f));
        float railH = dp(3.4f);
        float railLeft = cx - railW * 0.5f;
        mRailTrackPaint.setAlpha(Math.round(220f * reveal));
        mTmpRect.set(railLeft, railY - railH * 0.5f, cx + railW * 0.5f, railY + railH * 0.5f);
        canvas.drawRoundRect(mTmpRect, railH, railH, mRailTrackPaint);

        // The shimmer moves from fully left of the rail (railLeft − chipW) to fully right
        // (railLeft + railW) on a sine ease, so it enters and leaves smoothly. At p = 0.5 the ease
        // gives 0.5 and the shimmer is centered on the rail. The clip keeps it inside the rounded
        // track.
        float p = (elapsed % (long) SHIMMER_CYCLE_MS) / SHIMMER_CYCLE_MS;
        float chipW = railW * 0.42f;
        float chipX = railLeft - chipW + (railW + chipW) * easeInOutSine(p);
        canvas.save();
        mTmpPath.reset();
        mTmpPath.addRoundRect(mTmpRect, railH, railH, Path.Direction.CW);
        canvas.clipPath(mTmpPath);
        // The gradient is anchored at chipX, so it is rebuilt every frame; its transparent ends
        // soften both edges, and the paint alpha set next fades the whole shimmer during the
        // entrance.
        mRailFillPaint.setShader(new LinearGradient(
                chipX, railY, chipX + chipW, railY,
                new int[]{0x0008C0A0, 0xFF09C49B, 0xFF56EBC5, 0x0008C0A0},
                new float[]{0f, 0.35f, 0.65f, 1f},
                Shader.TileMode.CLAMP));
        mRailFillPaint.setAlpha(alpha);
        canvas.drawRect(chipX, railY - railH, chipX + chipW, railY + railH, mRailFillPaint);
        canvas.restore();

        float websiteY = railY + dp(30f);
        // The pill is the measured text width plus 38 dp and 33 dp tall, with a corner radius of
        // half its height for round ends; the translucent fill is drawn before the outline.
        float websitePillW = mWebsitePaint.measureText(OFFICIAL_WEBSITE) + dp(38f);
        float websitePillH = dp(33f);
        mTmpRect.set(cx - websitePillW * 0.5f, websiteY - websitePillH * 0.5f, cx + websitePillW * 0.5f, websiteY + websitePillH * 0.5f);
        mWebsitePillPaint.setAlpha(Math.round(150f * reveal));
        mWebsiteStrokePaint.setAlpha(Math.round(70f * reveal));
        canvas.drawRoundRect(mTmpRect, websitePillH * 0.5f, websitePillH * 0.5f, mWebsitePillPaint);
        canvas.drawRoundRect(mTmpRect, websitePillH * 0.5f, websitePillH * 0.5f, mWebsiteStrokePaint);
        Paint.FontMetrics websiteMetrics = mWebsitePaint.getFontMetrics();
        // Subtracting half of ascent plus descent centers the text vertically on websiteY.
        float websiteBaseline = websiteY - (websiteMetrics.ascent + websiteMetrics.descent) * 0.5f;
        mWebsitePaint.setAlpha(Math.round(242f * reveal));
        canvas.drawText(OFFICIAL_WEBSITE, cx, websiteBaseline, mWebsitePaint);
    }

    private static float clamp01(float value) {
        return value < 0f ? 0f : value > 1f ? 1f : value;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float easeOutCubic(float t) {
        // Output is 1 − (1 − t)³ after clamping, so 0.5 maps to 0.875 and the curve never
        // overshoots 1.
        t = 1f - clamp01(t);
        return 1f - t * t * t;
    }

    private static float easeInOutCubic(float t) {
        // A cubic ease-in for the first half, mirrored for the second; 0.25 maps to 0.0625 and 0.5
        // to 0.5.
        t = clamp01(t);
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    private static float easeInOutSine(float t) {
        // Half a cosine period after clamping: 0 maps to 0, 0.5 to 0.5 and 1 to 1.
        return (float) (-(Math.cos(Math.PI * clamp01(t)) - 1.0) * 0.5);
    }
}
