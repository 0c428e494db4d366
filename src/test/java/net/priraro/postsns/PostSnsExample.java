/*
 * Plays Unity's part for one plug-in call run from the command line. It builds a Robolectric
 * device from system properties, calls a public static method of postsns by name with string
 * arguments, and waits for the work that call posts. It then prints the non-void return value, one
 * line per started activity with choosers unwrapped, and the latest toast. The order is required:
 * screen qualifiers first, then the activity, the installed packages and the network state, all
 * before the call.
 */
package net.priraro.postsns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does Unity's part for one call of the plug-in, under Robolectric.
 * mvn -B -q test -Dtest=PostSnsExample -Dcall=NAME [-Dargs=a|b|c] [-Dinstalled=pkg,pkg]
 *     [-Dnetwork=off] [-Dqualifiers=xhdpi]
 */
@RunWith(RobolectricTestRunner.class)
public class PostSnsExample {

    @Test
    public void call() throws Exception {
        // Set before setupActivity, so the activity and its resources are built under these
        // qualifiers.
        String qualifiers = System.getProperty("qualifiers");
        if (qualifiers != null) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        // Unity's player sets the game's activity here.
        Activity activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        String installed = System.getProperty("installed", "");
        // An empty property must give no names, since splitting "" would yield one empty package
        // name to install.
        for (String name : installed.isEmpty() ? new String[0] : installed.split(",")) {
            install(activity, name.trim());
        }
        // Only the exact value "off" changes anything; otherwise Robolectric's default connected
        // network stays.
        if ("off".equals(System.getProperty("network"))) {
            ConnectivityManager cm =
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network at all, the plug-in's network check sees nothing to use.
            shadowOf(cm).setActiveNetworkInfo(null);
        }

        // As AndroidJavaClass.CallStatic does: the public static method by name, string arguments.
        String name = System.getProperty("call");
        String joined = System.getProperty("args");
        // The -1 limit keeps trailing empty parts, so "a||" gives three arguments: "a", "", "".
        Object[] args = joined == null ? new Object[0] : joined.split("\\|", -1);
        Method method = null;
        // Matching uses only the name, static-ness and argument count, and every argument is a
        // String. So a match whose parameters are not String fails in invoke, and with several
        // matches the last one getMethods lists is used.
        for (Method m : postsns.class.getMethods()) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == args.length) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no public static " + name + " with " + args.length
                    + " arguments in postsns");
        }
        // Snapshot taken just before the call, so PostedWork.run waits only for threads the call
        // itself starts.
        Set<Thread> before = PostedWork.threads();
        Object ret = method.invoke(null, args);
        PostedWork.run(before);

        // A void method's invoke returns null, which would print as a meaningless "returned:
        // null".
        if (method.getReturnType() != void.class) {
            System.out.println("returned: " + ret);
        }
        ShadowActivity.IntentForResult started;
        // Drains every start the shadow recorded, in order, so several starts from one call are
        // all printed.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            String chooser = "";
            // A chooser carries the real intent in EXTRA_INTENT, and the line describes that inner
            // intent.
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                intent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                chooser = "chooser of ";
            }
            // String.valueOf prints "null" for a missing text, and newlines are escaped so each
            // start stays on one line.
            System.out.println("started: " + chooser + "requestCode=" + started.requestCode
                    + " action=" + intent.getAction() + " data=" + intent.getData()
                    + " type=" + intent.getType() + " package=" + intent.getPackage()
                    + " text=" + String.valueOf(intent.getStringExtra(Intent.EXTRA_TEXT))
                            .replace("\n", "\\n")
                    + " stream=" + intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        }
        // Only the most recent toast is printed, even if the call showed several.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("toast: " + toast);
        }
    }

    /** Makes the device hold the package, as if it were installed. */
    static void install(Activity activity, String packageName) {
        // Both PackageInfo and its ApplicationInfo carry the name, so lookups through either find
        // the package.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }
}
