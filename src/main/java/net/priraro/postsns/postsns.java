/*
 * Static helpers, called from Unity, that share text, links and images to social apps on Android
 * and answer a few device queries. Each exec method logs its input, captures
 * UnityPlayer.currentActivity, and passes a Runnable to runOnUiThread. That Runnable usually
 * checks that the target package is installed, then starts either an app URI scheme or an
 * ACTION_SEND intent, and some variants show a toast when the app is absent. Package names come
 * from the constants or from snsPackages indexed by SnsType ordinals. The WeChat and Weibo image
 * variants first copy the image to a fixed file through saveTempFile on the calling thread.
 */
package net.priraro.postsns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;

/** 各種SNSへの投稿用関数. */
public class postsns
{
    /** Facebook パッケージ。 */
    private static final String facebookPackage = "com.facebook.katana";

    /** Twitter パッケージ。 */
    private static final String twitterPackage = "com.twitter.android";

    /** LINE パッケージ。 */
    private static final String linePackage = "jp.naver.line.android";

    /** 各種SNSのパッケージ。 */
    private static final String[] snsPackages = new String[] {
            "com.facebook.katana",
            "com.twitter.android",
            "jp.naver.line.android",
            "com.kakao.talk",
            "com.tencent.mm",
            "com.sina.weibo",
            "com.whatsapp"
    };

    /** SNSの種類。 */
    private enum SnsType {
    	/**
    	 * The order of these constants must match snsPackages, because each one's ordinal() is used as
    	 * an index into that array. Reordering or inserting here without doing the same there
    	 * selects a different package.
    	 */
    	FACEBOOK,
    	TWITTER,
    	LINE,
    	KAKAOTALK,
    	WECHAT,
    	WEIBO,
    	WHATSAPP
    }


    /**
     * ログ出力。
     * @param message メッセージ
     */
    protected static void trace(String message) {
    	// Every public helper reports through here, at debug level under the tag UtilImpl.
    	Log.d("UtilImpl", message);
    }

    /** 別スレッドからアクティビティのUIスレッドへ処理を渡す。 */
    protected static void runOnUiThread(final Runnable run) {
      // The activity is read once on the calling thread, so the posted work uses this activity
      // even if currentActivity changes before it runs.
      final Activity activity = UnityPlayer.currentActivity;
      // Because the post happens from a new thread, activity.runOnUiThread always queues the
      // Runnable rather than running it inline, so callers return before any intent starts, even
      // when they are already on the UI thread.
      new Thread(new Runnable() {
        @Override
        public void run() {
          activity.runOnUiThread(run);
        }
      }).start();
    }

    /**
     * アプリがインストールされているか調べる
     * @param context     コンテキスト
     * @param packageName パッケージ名
     * @return true:インストールされている, false:されていない
     */
    private static boolean isInstallApp(Context context, String packageName) {
        // Uses the given context's PackageManager, whereas isInstalled always uses the current
        // Unity activity.
        PackageManager pm = context.getPackageManager();
        try {
            // The returned PackageInfo is not needed; only whether NameNotFoundException is thrown
            // decides the result.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }


    /**
     * ネットワークの接続状態のチェックを行う
     *
     * @return true:接続されてる, false:未接続
     */
    public static boolean isEnableUseNetwork() {
      ConnectivityManager connectivityManager = (ConnectivityManager)UnityPlayer.currentActivity.getSystemService(
            Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, and that case falls
        // into the false branch.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        boolean ret;
        if(networkInfo != null && networkInfo.isConnected()) {
            ret = true;
            trace("isEnableUseNetwork ret=true");
        } else {
            ret = false;
            trace("isEnableUseNetwork ret=false");
        }
        return ret;
    }

    /**
     * アプリがインストールされているか確認する。
     * @param appid インストールの有無を確認するアプリのパッケージ名。
     * @return true:インストールされている、false:インストールされていない。
     */
    public static boolean isInstalled(String appid) {
    	// Starts as true and flips only on NameNotFoundException, so any other outcome of the
    	// lookup reports the app as installed.
    	boolean ret = true;
    	try {
    		UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(appid, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			ret = false;
		}
    	trace("isInstalled appid="+appid+" ret="+ret);
    	return ret;
    }

    /**
     * 指定のURLをブラウザで開く。
     * @param url URL
     */
    public static void execByURL(final String url) {
    	trace("execByURL url="+url);
        final Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// ACTION_VIEW lets the system pick whatever app handles the URI's scheme, for
				// example a browser for an http address.
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(i);
		       }
        });
    }

    /**
     * つぶやきを投稿する。
     * @param message ツイート。
     * @param url URL（アプリダウンロードURL）
     */
    public static void execTweet(final String message, final String url) {
    	trace("execTweet message="+message);
        final Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isInstallApp(activity, twitterPackage)) {
					try {
						String tweetUrl = "twitter://post?" +
									        "message=" + URLEncoder.encode(message + "\n" + url, "UTF-8");
							Intent intent = new Intent(Intent.ACTION_VIEW);
								   intent.setData(Uri.parse(tweetUrl));
							activity.startActivity(intent);
							} catch (UnsupportedEncodingException e) {
								// UTF-8 is a charset every Java runtime must support, so this
								// branch is not reached in practice.
								Toast.makeText(activity, "エラーが発生しました。" + e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(activity, "Twitterアプリがインストールされていないため投稿できません", Toast.LENGTH_SHORT).show();
						}
		        }
	        });
    }
    /**
     * 画像付きつぶやきを投稿する。
     * @param message ツイート。
     * @param url URL（アプリダウンロードURL）
     * @param imagepath 画像ファイルパス。
     */
    public static void execTweetWithImage(final String message, final String url, final String imagepath) {
    	trace("execTweetWithImage message="+message+" imagepath="+imagepath);
        final Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                activity.getFilesDir().getAbsolutePath();
                File file = new File(imagepath);
                Uri uri = Uri.fromFile(file);
                trace("uri="+uri.toString());
                
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message+"\n"+url);
				// This second setType replaces "text/plain", so the intent is sent as image/png
				// with both the text and the stream extras.
				intent.setType("image/png");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				// No package is set and no install check is made, so the system offers every app
				// that accepts an image/png share. Request code 100 routes any result to the
				// activity's onActivityResult.
				activity.startActivityForResult(intent, 100);
		        }
	        });
    }
 
    /**
     * Facebookに投稿する。
     * @param message つぶやき。
     * @param url URL（アプリダウンロードURL）
     */
    public static void execFacebook(final String message, final String url, final String errorMsg) {
    	trace("execFacebook message="+message);
        final Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// SnsType.FACEBOOK.ordinal() is 0, which selects "com.facebook.katana" from
				// snsPackages.
				if (isInstallApp(activity, snsPackages[SnsType.FACEBOOK.ordinal()])) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // Only the URL goes into the shared text; message is used solely in the log
                    // line.
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    intent.setPackage("com.facebook.katana");
                    // The chooser is built around an intent restricted to the Facebook package, so
                    // it lists only that app's share targets.
                    activity.startActivity(Intent.createChooser(intent, "share"));
				} else {
					Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
				}
            }
        });
    }
    /**
     * 画像付きでFacebookに投稿する。
     * @param message つぶやき。
     * @param url URL（アプリダウンロードURL）
     * @param imagepath 画像ファイルパス。
     */
    public static void execFacebookWithImage(final String message, final String url, final String imagepath, final String errorMsg) {
    	trace("execFacebookWithImage message="+message+" imagepath="+imagepath);
        final Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isInstallApp(activity, snsPackages[SnsType.FACEBOOK.ordinal()])) {
                    File file = new File(imagepath);
                    Uri uri = Uri.fromFile(file);

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/png");
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setPackage("com.facebook.katana");
                    activity.startActivity(Intent.createChooser(intent, "share"));
				} else {
					Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
				}
            }
        });
    }
 
    /**
     * LINEに投稿する。
     * @param message つぶやき。
     * @param url URL（アプリダウンロードURL）
     * @param errorMsg インストールされていないときに表示するメッセージ
     */
    public static void execLine(final String message, final String url, final String errorMsg) {
    	trace("execLine message="+message);
        final Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isInstallApp(activity, linePackage)) {
					try {
						String textUrl = "line://msg/text/" +
									        URLEncoder.encode(message + "\n" + url, "UTF-8");
							Intent intent = new Intent(Intent.ACTION_VIEW);
								   intent.setData(Uri.parse(textUrl));
							activity.startActivity(intent);
					} catch (UnsupportedEncodingException e) {}
				} else {
					Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
				}
	        }
        });
    }
 
    /**
     * 画像付きLINEに投稿する。
     * @param message つぶやき。
     * @param url URL（アプリダウンロードURL）
     * @param imagepath 画像ファイルパス。
     * @param errorMsg インストールされていないときに表示するメッセージ
     */
    public static void execLineWithImage(final String message, final String url, final String imagepath, final String errorMsg) {
    	trace("execLineWithImage message="+message+" imagepath="+imagepath);
        final Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isInstallApp(activity, linePackage)) {
					try {
							String imageUrl = "line://msg/image/" + imagepath;
							trace("url="+imageUrl);

							Intent intent = new Intent(Intent.ACTION_VIEW);
								   intent.setData(Uri.parse(imageUrl));
				        	activity.startActivityForResult(intent, 100);
	                } catch (Exception e) {
	                	// Failures such as no activity handling the URI append the exception
	                	// message to the caller's errorMsg.
	                	Toast.makeText(activity, errorMsg+e.getMessage(), Toast.LENGTH_SHORT).show();
	                }
	            } else {
	            	Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
	            }
	        }
        });
    }


    public static void execKakaotalk(final String message, final String url, final String errorMsg) {
      trace("execKakaotalk message="+message);
        final Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // When KakaoTalk is missing this method does nothing; unlike the LINE and Facebook
        // variants, it shows no toast.
        if (isInstallApp(activity, snsPackages[SnsType.KAKAOTALK.ordinal()])) {
          try{
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message + "\n" + url);
            // The package is taken from snsPackages rather than a constant, so it relies on
            // SnsType's order matching the array.
            intent.setPackage(snsPackages[SnsType.KAKAOTALK.ordinal()]);
            activity.startActivity(intent);
          } catch (Exception e) {
            Toast.makeText(activity, errorMsg+e.getMessage(), Toast.LENGTH_SHORT).show();
          }
        }
            }
        });
    }

    public static void execKakaotalkWithImage(final String message, final String url, final String imagepath, final String errorMsg) {
      trace("execLineWithImage message="+message+" imagepath="+imagepath);
        final Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (isInstallApp(activity, snsPackages[SnsType.KAKAOTALK.ordinal()])) {
              try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/png");
                // Only the image stream is sent, typed image/png; the message and url parameters
                // appear in neither the intent nor the log.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagepath)));
                intent.setPackage(snsPackages[SnsType.KAKAOTALK.ordinal()]);
                activity.startActivityForResult(intent,100);
              } catch (Exception e) {
                Toast.makeText(activity, errorMsg+e.getMessage(), Toast.LENGTH_SHORT).show();
              }
            }
          }
        });
    }



    public static void execWechat(final String message, final String url, final String errorMsg) {
      trace("execWechat message="+message);
        final Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // KAKAOTALK (3) and WECHAT (4) index "com.kakao.talk" and "com.tencent.mm", so SnsType
        // must keep the same order as snsPackages.
        if (isInstallApp(activity, snsPackages[SnsType.WECHAT.ordinal()])) {
          try{
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message+"\n"+url);
            intent.setPackage(snsPackages[SnsType.WECHAT.ordinal()]);
            activity.startActivity(intent);
          } catch (Exception e) {
            Toast.makeText(activity, errorMsg+e.getMessage(), Toast.LENGTH_SHORT).show();
          }
        }
            }
        });
    }

    /** 画像を一時ファイルへ保存した上で、テキストのみをWechatに投稿する。 */
    public static void execWechatWithImage(final String message, final String url, final String imagepath, final String errorMsg) {
    	trace("execWechatWithImage message="+message+" imagepath="+imagepath);
    	final Activity activity = UnityPlayer.currentActivity;
    	// The copy runs synchronously on the calling thread. Its returned path is not kept, and
    	// only text is shared afterward.
    	saveTempFile(imagepath);
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isInstallApp(activity, snsPackages[SnsType.WECHAT.ordinal()])) {
					// execWechat posts another Runnable of its own and repeats the install check,
					// so the share starts one more UI-thread hop later.
					execWechat(message, url, errorMsg);
				}
			}
    	});
    }

    public static void execWeibo(final String message, final String url, final String imagepath) {
    	trace("execWechat message="+message);
        final Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// imagepath is not used, and nothing is shown when Weibo is not installed.
				if (isInstallApp(activity, snsPackages[SnsType.WEIBO.ordinal()])) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message+"\n"+url);
					intent.setPackage(snsPackages[SnsType.WEIBO.ordinal()]);
					activity.startActivity(intent);
				}
		       }
        });
    }

    public static void execWeiboWithImage(final String message, final String url, final String imagepath, final String errorMsg) {
    	trace("execWeiboWithImage message="+message+" imagepath="+imagepath);
    	final Activity activity = UnityPlayer.currentActivity;
    	// Copying before posting means the file is in place by the time the Runnable reads
    	// tmpFilePath. The path is returned even if the copy failed.
    	final String tmpFilePath = saveTempFile(imagepath);
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isInstallApp(activity, snsPackages[SnsType.WEIBO.ordinal()])) {
					try{
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/*");
						intent.putExtra(Intent.EXTRA_TEXT, message+"\n"+url);
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(tmpFilePath))); 
						intent.setPackage(snsPackages[SnsType.WEIBO.ordinal()]); 
						// Request code 100 matches the other image shares, so onActivityResult
						// cannot tell which of them produced a result.
						activity.startActivityForResult(intent,100);
					} catch (Exception e) {
						Toast.makeText(activity, errorMsg+e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
    	});
    }

    /**
     * バナー広告の画像の縦サイズを取得する。
     * @return Px
     */
    private static int getAdHeight(float height) {
        // 画面の解像度に対応したサイズに調整
        WindowManager wm = (WindowManager)UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE);
         // Fresh metrics are filled from the default display on every call, so a density change is
         // picked up the next time.
         DisplayMetrics metrics = new DisplayMetrics();
         wm.getDefaultDisplay().getMetrics(metrics);
         // Converts dp to pixels and rounds half up. At density 2.0, 50 gives 100.5, truncated to
         // 100. At density 1.5, 75 gives 112.5 + 0.5 = 113.
         return (int) (height * metrics.density + 0.5f);
    }

    public static int getAdBannerHeight() {
    	// A 50 dp banner height expressed in pixels for the current screen.
    	return getAdHeight(50);
    }
    public static int getAdIconHeight() {
    	// A 75 dp icon height expressed in pixels for the current screen.
    	return getAdHeight(75);
    }

	/**
	 * アプリ名を取得する。
	 */
    public static String getAppName() {
        final Activity activity = UnityPlayer.currentActivity;
    	// Reads the app_name string resource through the current activity, so the text follows the
    	// device's locale.
    	return activity.getString(R.string.app_name);
    }

    /** 指定パスのファイルを削除する。 */
    public static void removeFile(String path) {
    	File file = new File(path);
    	// The boolean from delete is ignored, so a missing or undeletable file returns silently.
    	file.delete();
    }

    /** 画像をアプリの外部ファイル領域の一時ファイルへコピーし、そのパスを返す。 */
    private static String saveTempFile(String inFile) {
    	final Activity activity = UnityPlayer.currentActivity;

    	File inputFile = new File(inFile);
    	// Targets a screenshot folder inside the app-specific external files directory.
    	String dirPath = activity.getExternalFilesDir(null)+"/screenshot/";
    	File dir = new File(dirPath);
        if(!dir.exists()) {
        	// mkdirs also creates any missing parent folders, and its result is not checked.
        	dir.mkdirs();
        }
    	// The name is fixed, so each call overwrites the previous copy; two overlapping shares
    	// share one file.
    	String outFile = dirPath+"sns_ss.png";
        File outputFile = new File(outFile);

    	// Try-with-resources closes both channels whether or not the transfer succeeds.
    	try (FileChannel inChannel = new FileInputStream(inputFile).getChannel();
            FileChannel outChannel = new FileOutputStream(outputFile).getChannel()) {
    
            // Copies the whole input from position 0. Both channels are closed, on success or failure.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (Exception e) {
        	// Errors are only printed, and the output path is still returned below, so callers
        	// cannot tell a failed copy from a good one.
        	e.printStackTrace();
        }
        return outFile;
    }

}
