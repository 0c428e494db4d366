/*
 * Checks postsns against a fresh Robolectric activity set as UnityPlayer.currentActivity. Each
 * test arranges installed packages or network state, makes plug-in calls, then runs the posted
 * work and inspects the one started activity, the latest toast or the files written. The thread
 * snapshot in setUp and posted() together limit waiting to threads the plug-in starts. Image calls
 * use a small temporary file, and copies are checked at a fixed path under the external files
 * directory.
 */
package net.priraro.postsns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostSnsTest {
    /**
     * A new folder for each test, removed afterwards, so image files never leak between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private Set<Thread> before;
    private File image;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        image = folder.newFile("in.png");
        // The bytes need no meaning; the copy tests compare contents byte for byte, so any
        // non-empty content works.
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // Taken after setup, so later waits cover only threads the plug-in calls start.
        before = PostedWork.threads();
    }

    /**
     * Runs the posted work, then returns the first started activity, or null if none started. It
     * fails if a second one started, so each call under test must start at most one activity.
     */
    private IntentForResult posted() throws InterruptedException {
        PostedWork.run(before);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        return started;
    }

    private File copy() {
        // The fixed location where the image copies are expected, whatever the source file's name.
        return new File(activity.getExternalFilesDir(null) + "/screenshot/sns_ss.png");
    }

    /**
     * Passing null for pkg or text asserts that the package or the text extra is absent.
     */
    private static void assertSend(Intent intent, String type, String pkg, String text) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(type, intent.getType());
        assertEquals(pkg, intent.getPackage());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Network and installed-app checks.

    @Test
    public void networkIsUsableOnlyWhenTheActiveNetworkIsConnected() {
        // Robolectric's default active network counts as connected.
        assertTrue(postsns.isEnableUseNetwork());
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that exists but is disconnected must count as unusable, the same as having no
        // network at all.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        assertFalse(postsns.isEnableUseNetwork());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(postsns.isEnableUseNetwork());
    }

    @Test
    public void installedIsTrueOnlyForAnInstalledPackage() {
        // Uses the example's install helper, so tests and example share one way of faking an
        // installed package.
        PostSnsExample.install(activity, "com.kakao.talk");
        assertTrue(postsns.isInstalled("com.kakao.talk"));
        assertFalse(postsns.isInstalled("com.sina.weibo"));
    }

    // Opening a URL and posting, each with its app installed.

    @Test
    public void execByUrlViewsTheUrl() throws Exception {
        // Needs no installed package: the URL is handed to any viewer.
        postsns.execByURL("https://example.com/app");
        IntentForResult started = posted();
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(Uri.parse("https://example.com/app"), started.intent.getData());
    }

    @Test
    public void execTweetViewsTwitterPostWithTheEncodedText() throws Exception {
        PostSnsExample.install(activity, "com.twitter.android");
        postsns.execTweet("hello world", "https://example.com/app");
        IntentForResult started = posted();
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        // Text and URL are joined with "\n" and form-encoded: space becomes "+", the newline
        // "%0A", ':' "%3A" and '/' "%2F".
        assertEquals("twitter://post?message=hello+world%0Ahttps%3A%2F%2Fexample.com%2Fapp",
                started.intent.getDataString());
    }

    @Test
    public void execTweetWithImageSendsTheImageForResult() throws Exception {
        // Needs no installed package: the send has no target package, and it starts for result
        // with request code 100.
        postsns.execTweetWithImage("hi", "u", image.getPath());
        IntentForResult started = posted();
        assertEquals(100, started.requestCode);
        assertSend(started.intent, "image/png", null, "hi\nu");
        assertEquals(Uri.fromFile(image), started.intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void execFacebookChoosesAmongFacebookShares() throws Exception {
        PostSnsExample.install(activity, "com.facebook.katana");
        postsns.execFacebook("hi", "u", "no facebook");
        IntentForResult started = posted();
        // The send is wrapped in a chooser, and only the URL "u" goes in the text, not "hi".
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertSend(started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class),
                "text/plain", "com.facebook.katana", "u");
    }

    @Test
    public void execFacebookWithImageChoosesWithTheImage() throws Exception {
        PostSnsExample.install(activity, "com.facebook.katana");
        postsns.execFacebookWithImage("hi", "u", image.getPath(), "no facebook");
        Intent inner = posted().intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertSend(inner, "image/png", "com.facebook.katana", "u");
        assertEquals(Uri.fromFile(image), inner.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void execLineViewsLineMessageWithTheEncodedText() throws Exception {
        PostSnsExample.install(activity, "jp.naver.line.android");
        postsns.execLine("hi there", "u", "no line");
        IntentForResult started = posted();
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        // Same encoding as the tweet: "hi there\nu" becomes "hi+there%0Au".
        assertEquals("line://msg/text/hi+there%0Au", started.intent.getDataString());
    }

    @Test
    public void execLineWithImageViewsTheImagePathForResult() throws Exception {
        PostSnsExample.install(activity, "jp.naver.line.android");
        postsns.execLineWithImage("hi", "u", image.getPath(), "no line");
        IntentForResult started = posted();
        assertEquals(100, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        // The image path is appended to the URI as it stands, without encoding.
        assertEquals("line://msg/image/" + image.getPath(), started.intent.getDataString());
    }

    @Test
    public void execKakaotalkSendsTheReadableText() throws Exception {
        PostSnsExample.install(activity, "com.kakao.talk");
        postsns.execKakaotalk("hi there", "u", "e");
        assertSend(posted().intent, "text/plain", "com.kakao.talk", "hi there\nu");
    }

    @Test
    public void execKakaotalkWithImageSendsTheImageFileForResult() throws Exception {
        PostSnsExample.install(activity, "com.kakao.talk");
        postsns.execKakaotalkWithImage("hi", "u", image.getPath(), "e");
        IntentForResult started = posted();
        assertEquals(100, started.requestCode);
        // With an image, no text extra is sent at all, so both "hi" and "u" are dropped.
        assertSend(started.intent, "image/png", "com.kakao.talk", null);
        assertEquals(Uri.fromFile(image), started.intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void execWechatSendsTheText() throws Exception {
        PostSnsExample.install(activity, "com.tencent.mm");
        postsns.execWechat("hi", "u", "e");
        assertSend(posted().intent, "text/plain", "com.tencent.mm", "hi\nu");
    }

    @Test
    public void execWechatWithImageCopiesTheImageThenSendsTheText() throws Exception {
        PostSnsExample.install(activity, "com.tencent.mm");
        postsns.execWechatWithImage("hi", "u", image.getPath(), "e");
        assertSend(posted().intent, "text/plain", "com.tencent.mm", "hi\nu");
        // Sends only the text, yet the image must still arrive byte for byte at the fixed copy
        // path.
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(copy().toPath()));
    }

    @Test
    public void execWeiboSendsTheText() throws Exception {
        PostSnsExample.install(activity, "com.sina.weibo");
        // The third argument is an image path, but only the joined text is sent.
        postsns.execWeibo("hi", "u", image.getPath());
        assertSend(posted().intent, "text/plain", "com.sina.weibo", "hi\nu");
    }

    @Test
    public void execWeiboWithImageSendsTheCopyForResult() throws Exception {
        PostSnsExample.install(activity, "com.sina.weibo");
        postsns.execWeiboWithImage("hi", "u", image.getPath(), "e");
        IntentForResult started = posted();
        assertEquals(100, started.requestCode);
        assertSend(started.intent, "image/*", "com.sina.weibo", "hi\nu");
        assertEquals(Uri.fromFile(copy()), started.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(copy().toPath()));
    }

    @Test
    public void imageCopyOfAMissingFileStillGivesTheFixedPath() throws Exception {
        PostSnsExample.install(activity, "com.sina.weibo");
        // A source that does not exist: no exception, no copy file, but the same fixed stream URI.
        postsns.execWeiboWithImage("hi", "u", folder.getRoot() + "/missing.png", "e");
        IntentForResult started = posted();
        assertEquals(Uri.fromFile(copy()), started.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(copy().exists());
    }

    // Posting when the app is not installed.

    @Test
    public void notInstalledToastsAndStartsNothing() throws Exception {
        // The tweet's toast is a fixed message of its own; the other calls toast the message
        // passed as their last argument.
        postsns.execTweet("hi", "u");
        assertNull(posted());
        assertEquals("Twitterアプリがインストールされていないため投稿できません",
                ShadowToast.getTextOfLatestToast());
        // posted() reuses setUp's snapshot, so each wait in this test still covers only plug-in
        // threads.
        postsns.execFacebook("hi", "u", "no facebook");
        assertNull(posted());
        assertEquals("no facebook", ShadowToast.getTextOfLatestToast());
        postsns.execFacebookWithImage("hi", "u", image.getPath(), "no facebook image");
        assertNull(posted());
        assertEquals("no facebook image", ShadowToast.getTextOfLatestToast());
        postsns.execLine("hi", "u", "no line");
        assertNull(posted());
        assertEquals("no line", ShadowToast.getTextOfLatestToast());
        postsns.execLineWithImage("hi", "u", image.getPath(), "no line image");
        assertNull(posted());
        assertEquals("no line image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notInstalledKakaotalkWechatAndWeiboDoNothing() throws Exception {
        postsns.execKakaotalk("hi", "u", "e");
        postsns.execKakaotalkWithImage("hi", "u", image.getPath(), "e");
        postsns.execWechat("hi", "u", "e");
        postsns.execWechatWithImage("hi", "u", image.getPath(), "e");
        postsns.execWeibo("hi", "u", image.getPath());
        postsns.execWeiboWithImage("hi", "u", image.getPath(), "e");
        // A single wait after all six calls: none of them started an activity or showed a toast.
        assertNull(posted());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    // Ad sizes, app name and file removal.

    @Test
    @Config(qualifiers = "hdpi")
    public void adSizesAreRoundedPixelsOfTheirDp() {
        // hdpi scales dp by 1.5, so 75 matches 50 dp, and 113 matches 75 dp, whose 112.5 rounds
        // up.
        assertEquals(75, postsns.getAdBannerHeight());
        assertEquals(113, postsns.getAdIconHeight());
    }

    @Test
    public void appNameIsTheStringResource() {
        // Read from the app's string resource, as built for the test run.
        assertEquals("postsns", postsns.getAppName());
    }

    @Test
    public void removeFileDeletesIt() {
        // Deletes the file at the given path, and the file must then no longer exist.
        postsns.removeFile(image.getPath());
        assertFalse(image.exists());
    }
}
