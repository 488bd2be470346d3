/*
 * Hosts a Unity player as the full-screen content of an Android Activity and bridges the platform
 * to it: lifecycle, focus, configuration, key and touch events are forwarded to the player, while
 * billing, game-service and achievement results go back to Unity objects through
 * UnityPlayer.UnitySendMessage. onCreate must run first, because it builds the helpers, Unity
 * view, billing controller, FCM setup, unlock receiver and game helper that later callbacks use;
 * onDestroy tears the controller, result listeners and player down again. Launch intents are
 * parsed into start-parameter fields and into whitelisted key/value pairs saved in shared
 * preferences, and onNewIntent repeats the parsing on the replaced intent. The static
 * AppHelper.soundResume flag links onPause, onResume and the unlock receiver, so the receiver asks
 * Unity to restore music only while that flag is still set.
 */
package jp.valdefen.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.appbase.R;
import jp.valdefen.common.ActivityResultListenerManager;
import jp.valdefen.common.RuntimePermissionManager;
import jp.valdefen.config.Config;
import jp.valdefen.helper.AppHelper;
import jp.valdefen.helper.NetworkHelper;
import jp.valdefen.helper.OSSHelper;
import jp.valdefen.libs.AssetService;
import jp.valdefen.libs.fcm.ValdefenFCMHelper;
import jp.valdefen.libs.gms.GoogleGameHelper;
import jp.valdefen.libs.gms.GoogleGameHelperListener;
import jp.valdefen.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/// Unity側でのActivity拡張クラス
public class StartActivity extends Activity implements BillingViewController.BillingViewControllerListener
        , GoogleGameHelperListener
{
    private static final String TAG = "StartActivity";
    /**
     * Matched by the listener registered in onCreate, which only reacts when the result code is
     * RESULT_CANCELED for this request.
     */
    public static final int AFFILIATE_BROWSER_REQUEST_CODE = 556677;   /// 広告流入時のブラウザ起動のRequestCode.閉じられた(結果0)場合はプロセスを終了する
    public static final int REQUEST_SHOW_ITEM_LIST = 10;
    public boolean isBootBrowserForAffiliate = false;

    // handler that enable to run the task on main thread
    // BillingViewControllerがこれを通して処理を実行する
    private Handler handler = new Handler();

    private Config config;

    /**
     * Custom URL Scheme経由で起動したかを判定するため、intent.data経由で取得した文字列を格納する
     */
    public String mStartParam = "";
    public String mNotificationStartParam = "";

    public UnityPlayer mUnityPlayer; // don't change the name of this variable;
                                     // referenced from native code

    private KeyguardManager keyGuardMng;

    public final int REQUEST_CODE_GOOGLE_PLAY_SERVICE_UNAVAILABLE = 900;
    /**
     * Shared-preferences key written as "true" or "false" by the sign-in callbacks below.
     */
    private final String ALREADY_SIGNIN_KEY = "have_ever_signin";

    private static final long LONG_PRESS_TIME = 200;
    /**
     * Static, so one value is shared by every instance; it holds the time of the last counted MENU
     * key-down and returns to 0 on MENU key-up.
     */
    private static long timer = 0;

    private static final int MENU_ID_APP_END = 1;

    /**
     * Whitelist of preference keys that a launch URI may set; built in the static block with the
     * single entry "lt" and wrapped unmodifiable.
     */
    private static final List<String> SCHEME_ALLOWED_PREFS_KEY_LIST;

    /**
     * Query parameter names read from a launch URI: a matching URI whose query is k=lt&v=abc
     * stores "abc" under the key "lt".
     */
    private static final String SCHEME_PLAYER_PREFS_KEY_FOR_KEY = "k";
    private static final String SCHEME_PLAYER_PREFS_KEY_FOR_VALUE = "v";

    /** Request code for showing the achievement list **/
    private static final int SHOW_ACHIEVEMENTLIST_CODE = 1000;

    /**
     * Returns the single static connection shared by every instance of this Activity.
     */
    public static ServiceConnection getServiceCon()
    {
        return mServiceConnection;
    }

    public static ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {

            // The cast assumes the bound service hands back an AssetService.LocalBinder; any other
            // binder type throws ClassCastException here.
            AssetService.LocalBinder binder = ((AssetService.LocalBinder) service);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    private enum OptionsMenuItem {
        QUIT
    }
    /**
     * OPTIONS_MENU_ID gives each item its menu id, which also indexes the label array;
     * OPTIONS_MENU_ICON gives its icon; OPTIONS_MENU_VALUE maps ids back to items.
     */
    private static final EnumMap<OptionsMenuItem, Integer> OPTIONS_MENU_ID = new EnumMap<OptionsMenuItem, Integer>(OptionsMenuItem.class);
    private static final EnumMap<OptionsMenuItem, Integer> OPTIONS_MENU_ICON = new EnumMap<OptionsMenuItem, Integer>(OptionsMenuItem.class);
    private static final HashMap<Integer, OptionsMenuItem> OPTIONS_MENU_VALUE = new HashMap<Integer, OptionsMenuItem>();
    static
    {
        List<String> list = new ArrayList<>();
        list.add("lt");
        SCHEME_ALLOWED_PREFS_KEY_LIST = Collections.unmodifiableList(list);

        /*
         * オプションメニューの各デフォルト項目の定義
         */
        OPTIONS_MENU_ID.put(OptionsMenuItem.QUIT, 0);
        OPTIONS_MENU_ICON.put(OptionsMenuItem.QUIT,
                android.R.drawable.ic_menu_close_clear_cancel);

        // OPTIONS_MENU_VALUE is the reverse of OPTIONS_MENU_ID. Ids must be unique per item, or a
        // later item silently replaces an earlier one.
        for (OptionsMenuItem key : OptionsMenuItem.values())
        {
            OPTIONS_MENU_VALUE.put(OPTIONS_MENU_ID.get(key), key);
        }
    }

    /**
     * Static, so it survives across Activity instances in the same process; it becomes true only
     * after the Unity view was added without an exception.
     */
    private static boolean isAlreadyInitialized = false;

    private TextView purchaseStatusText;

    /** Registered in onCreate and removed in onDestroy. */
    private ActivityResultListenerManager.IActivityResultListener affiliateResultListener;
    /**
     * Both listener references are kept so onDestroy can remove the exact objects added here.
     */
    private ActivityResultListenerManager.IActivityResultListener gameHelperResultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, so this comes before any
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // 必要なリソースのチェック
        AppResource.checkResource(this);

        /*
         * Init Process
         */
        getWindow().takeSurface(null);
        // Sets a 16-bit pixel format for the window surface that Unity renders into.
        getWindow().setFormat(PixelFormat.RGB_565);

        setContentView(R.layout.main);

        /*
         * Start Initialize My Process
         */

        /// Initialize - Config
        config = new Config(getApplicationContext());

        /// Init - Helper
        AppHelper.init(this);
        // This field's Config goes to AppHelper, while initBilling later passes the application's
        // Config obtained through getConfig.
        AppHelper.setConfig(config);
        OSSHelper.init(this);
        // Results arrive here via onActivityResult, which forwards every result to
        // ActivityResultListenerManager.
        ActivityResultListenerManager.addListener(affiliateResultListener = new ActivityResultListenerManager.IActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == AFFILIATE_BROWSER_REQUEST_CODE && resultCode == RESULT_CANCELED) {
                    Util.dLog(TAG, "Referrer browser result");
                    AppHelper.ProcessKillCommit();
                }
            }
        });

        /// get appears url scheme
        getStartParam();

        // Must run before initBilling, which logs NetworkHelper.getHost.
        NetworkHelper.init(this);

        //PlayerPrefsにキーを保存する
        setSchemeParameterToPlayerPrefs();

        /*
         * Initialize Unity
         */
        FrameLayout layout = findViewById(R.id.UnityLayout);
        // A near-black background shows behind the Unity view until it draws.
        layout.setBackgroundColor(Color.rgb(1, 1, 1));

        mUnityPlayer = new UnityPlayer(this);
        // Reads the Unity setting hide_status_bar; when it is absent the default true applies and
        // the window goes fullscreen.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // If adding the view throws, the error is logged, isAlreadyInitialized stays false and
        // setup continues with billing.
        try
        {
            layout.addView(mUnityPlayer.getView(),
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

            isAlreadyInitialized = true;
        }
        catch (Exception e)
        {
            Util.dLog(TAG, "onCreate");
            e.printStackTrace();
        }

        /*
         * Setup Billing
         */
        initBilling();

        purchaseStatusText = findViewById(R.id.text_purchase_status);
        purchaseStatusText.setVisibility(View.GONE);

        // Valdefen 通知プラグイン（valdefen-lib-fcm）の初期化とチャンネル作成
        ValdefenFCMHelper.init( this );
        ValdefenFCMHelper.createNotificationChannel( this );
        // Saves an FCM payload carried by the launch intent; later intents are handled in
        // onNewIntent through handleReceivedMessage.
        ValdefenFCMHelper.saveFcmMessageIfAvailable(getIntent().getExtras());

        /// 画面ロック解除時のイベント作成
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // soundResume is set to 1 in onPause, so an unlock after a pause sends one restore
                // request and resets the flag to 0 so the next unlock sends nothing.
                if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    // --- 画面アンロック時に行う処理（BGMが止まっているときに再開）---
                    if (1 == AppHelper.soundResume) {
                        UnityPlayer.UnitySendMessage("SoundManager", "RestoreBgmFromNative", "");
                        AppHelper.soundResume = 0;
                    }
                }
            }
        };

        keyGuardMng = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        CheatAppsChecker.init(this);

        // Created here so it exists before onStart calls mGameHelper.onStart.
        mGameHelper = new GoogleGameHelper(this, this);
        // Every activity result is forwarded to the game helper whatever its request code; the
        // helper filters its own.
        ActivityResultListenerManager.addListener(gameHelperResultListener = new ActivityResultListenerManager.IActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                mGameHelper.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Called only from onNewIntent, so on first launch the field keeps its initial empty string;
     * afterwards it is null unless the new intent is ACTION_MAIN and carries a google.message_id
     * extra.
     */
    private void getNotificationStartParam()
    {
        mNotificationStartParam = null;
        Intent intent = getIntent();

        // 通知から起動された場合のみ取得する
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasExtra("google.message_id")) {
            mNotificationStartParam = intent.getStringExtra("startParam");
            Util.dLog(TAG, "mNotificationStartParam=" + mNotificationStartParam);
        }
    }

    /**
     * onCreateまたはonNewIntent内から呼び出す
     * 外部のURLスキームから呼ばれた場合フィールドに入れておく
     */
    private void getStartParam()
    {
        // Reset to null first, so any intent that is not a matching ACTION_VIEW leaves null rather
        // than the initial empty string.
        mStartParam = null;
        Intent intent = getIntent();
        Util.dLog(TAG, "getStartParam Action:" + String.valueOf(intent.getAction()));
        //--- 外部のURLスキームから呼ばれた時の処理を実装 ---
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            Uri url = intent.getData();
            if(null != url)
            {
                Util.dLog(TAG, "getStartParam uri:" + url.toString());

                String scheme = url.getScheme();
                // The URI scheme must equal the string resource valdefen_app_scheme.
                if (scheme.equals(AppResource.getString("valdefen_app_scheme", this)))
                {
                    // Custom Uri schemeのクエリー文字列をとる
                    String query = url.getQuery();
                    String path = url.getPath();
                    if (null != query || null != path)
                    {
                        // Path and query are joined with "?": path "/a" and query "b=1" give
                        // "/a?b=1", while no path and query "x" give "?x".
                        mStartParam = (null == path)?"":path;
                        if(null != query)
                            mStartParam += "?" + query;
                        Util.dLog(TAG,"startParam=" + mStartParam);
                    }
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent must come first, since both parameter readers and the FCM call, as well as
        // setSchemeParameterToPlayerPrefs in a later onResume, all read getIntent.
        setIntent(intent);
        getNotificationStartParam();
        getStartParam();
        ValdefenFCMHelper.handleReceivedMessage(getIntent().getExtras());
    }

    /**
     * Broadcast
     **/
    private BroadcastReceiver receiver;

    /** Bgmフラグのチェック **/
    private void resumeUnitySound() {
        // If no lock screen blocks input, the flag is cleared without sending a restore message;
        // if it does, the flag stays 1 and the unlock receiver sends the restore.
        if (!keyGuardMng.inKeyguardRestrictedInputMode()) {
            if (1 == AppHelper.soundResume)
                AppHelper.soundResume = 0;
        }

        // Registered on every resume and unregistered in onPause, so each registration is paired
        // with exactly one removal.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy()
    {
        // The billing controller, the result listeners and the Unity player are torn down before
        // the Activity's own destroy.
        mBillingViewController.destroy();
        ActivityResultListenerManager.removeListener(affiliateResultListener);
        ActivityResultListenerManager.removeListener(gameHelperResultListener);
        mUnityPlayer.quit();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //PlayerPrefsにキーを保存する
        setSchemeParameterToPlayerPrefs();

        // A failure in Unity's resume is logged and swallowed so the sound check below still runs;
        // onStart also calls resume, so a normal start resumes the player twice.
        try {
            mUnityPlayer.resume();
        } catch (Exception e) {
            Util.dLog(TAG, "onCreate");
            e.printStackTrace();
        }

        //Bgm再開チェック
        resumeUnitySound();
    }

    // スキーマパラメータをPlayerPrefsに保存する
    // また保存対象キーのホワイトリストに存在しないキーの場合は処理を読み飛ばす。
    private void setSchemeParameterToPlayerPrefs()
    {
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Uri url = getIntent().getData();
            if (null != url) {
                Util.dLog(TAG, "url=" + url.toString());

                // リソースから取得
                String scheme = url.getScheme();
                String host = url.getHost();
                String appScheme = AppResource.getString("valdefen_app_scheme", this);
                String appSchemeHost = AppResource.getString("valdefen_app_scheme_host", this);

                // The host only has to end with the valdefen_app_scheme_host resource, so any host
                // carrying that suffix passes.
                if (scheme.equals(appScheme)
                        && host.endsWith(appSchemeHost)) {
                    String key = url.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_KEY);
                    String value = url.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_VALUE);
                    // Both k and v must be present and non-empty before anything is written.
                    if (key == null || key.isEmpty() || value == null || value.isEmpty())
                    {
                        return;
                    }
                    // 指定キーの名前でホワイトリスト登録されていないなら無視
                    if (!SCHEME_ALLOWED_PREFS_KEY_LIST.contains(key)) {
                        return;
                    }
                    // PlayerPrefに保存
                    savePlayerPrefs(key, value);
                }
            }
        }
    }

    public Config getConfig() {
        // Takes the Config from the Application object, which must be a ValdefenApplication or the
        // cast throws ClassCastException.
        return ((ValdefenApplication)getApplication()).getConfig();
    }

    private void savePlayerPrefs(String key, String value)
    {
        Util.dLog(TAG, "savePlayerPrefs Key:" + key + " Value:" + value);
        Context context = getApplicationContext();
        // The preferences file is named after the package and opened in MODE_PRIVATE; apply writes
        // in the background without waiting.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private String loadPlayerPrefs(String key)
    {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Returns an empty string when no preferences object is obtained, and "false" when the key
        // has never been written, matching the sign-in key's values.
        if (prefs == null)
            return "";
        return prefs.getString(key, "false");
    }

    @Override
    protected void onPause() {

        // Valdefen Plugin Region
        unregisterReceiver(receiver);
        AppHelper.soundResume = 1;

        UnityPlayer.UnitySendMessage("SoundManager", "PauseBgmFromNative", "false");

        // --- End Valdefen Plugin Region ---

        super.onPause();
        // The Unity player is paused only after the music message is sent and the framework has
        // run its own onPause.
        mUnityPlayer.pause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            mUnityPlayer.resume();
        } catch (Exception e) {
            Util.dLog(TAG, "onStart");
            e.printStackTrace();
        }
        mGameHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events, which can carry text or repeated keys, go straight to Unity;
        // everything else takes normal dispatch into onKeyDown and onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return mUnityPlayer.injectEvent(event);
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            ret = mUnityPlayer.onKeyDown(keyCode, event);
            break;
        case KeyEvent.KEYCODE_MENU:
            // MENU is consumed only when held: a down at t=1000 sets timer 1000, a repeat at 1150
            // is only 150 ms later and resets timer to 1150, and a repeat at 1400 is 250 ms later,
            // which exceeds 200, so it returns true.
            if (timer == 0)
                timer = System.currentTimeMillis();
            else if ((System.currentTimeMillis() - timer) > LONG_PRESS_TIME)
                ret = true;
            else
                timer = System.currentTimeMillis();
            break;
        default:
            ret = super.onKeyDown(keyCode, event);
            break;
        }

        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Releasing MENU clears the timer, so the next press starts a fresh measurement.
        if (keyCode == KeyEvent.KEYCODE_MENU)
            timer = 0;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            return mUnityPlayer.onKeyUp(keyCode, event);
        default:
            break;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch or generic motion event reaching the Activity is handed to Unity, and
        // Unity's return value becomes the handled result.
        return mUnityPlayer.injectEvent(event);
    }

    /* API12 */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    private int menuID;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String[] menuLabels = getResources().getStringArray(R.array.OptionsMenuLabels);
        for (OptionsMenuItem key : OptionsMenuItem.values())
        {
            // The item id also indexes the label array, so QUIT with id 0 takes menuLabels[0];
            // every id must be a valid index into OptionsMenuLabels.
            menuID = OPTIONS_MENU_ID.get(key);
            MenuItem item = menu.add(Menu.NONE, menuID, Menu.NONE, menuLabels[menuID]);
            item.setIcon(OPTIONS_MENU_ICON.get(key));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Always true, so the menu is shown as built, with no per-display changes.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The manager relays each result to every registered listener, including the affiliate and
        // game-helper listeners added in onCreate.
        ActivityResultListenerManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        RuntimePermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public Handler getHandler() {
        return this.handler;
    }

    private BillingViewController mBillingViewController;

    /**
     * Initialize Setup Billing
     **/
    private void initBilling() {

        Util.dLog(TAG, "[IABV3] initBilling start");

        Util.dLog( TAG, NetworkHelper.getHost() );

        // This Activity is passed as the listener, so the controller reports through the three
        // billing callbacks below, which forward to the Unity object NativeReceiver.
        mBillingViewController = new BillingViewController(this, getConfig(), handler, this);
    }

    @Override
    public void onFinishedBillingRunning() {
        // Reports completion to the same Unity method as onCompletePurchase, but with an empty
        // payload and no purchase response.
        UnityPlayer.UnitySendMessage( "NativeReceiver", "OnCompletePurchase", "" );
    }

    @Override
    public void onReceiveIABItemData( String json ) {

        // A null payload is sent as an empty string, so Unity always receives a string argument.
        if( json == null ) {
            json = "";
        }

        UnityPlayer.UnitySendMessage( "NativeReceiver", "OnReceiveIABItemData", json );
    }

    @Override
    public void onCompletePurchase() {

        // The purchase response text comes from the controller's deposit helper; null becomes an
        // empty string.
        String json = mBillingViewController.getDepositHelper().getResponse();
        if( json == null ) {
            json = "";
        }

        UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", json);
    }

    /// Game Service Begin Region

    private GoogleGameHelper mGameHelper;
    /**
     * Set by signInAndShowAchievement, cleared by signin, and consumed by onSignInSucceeded to
     * show the achievement list once sign-in completes.
     */
    private boolean isShowAchieveOnSignIn=false;

    @Override
    public void onSignInFailed(boolean canRetryConnect, boolean isReSignIn) {
        // Only when both flags are true does it start the interactive sign-in intent; any other
        // combination records "false" under the sign-in key.
        if(canRetryConnect==true && isReSignIn==true )
            mGameHelper.startSignInIntent();
        else
        {
            savePlayerPrefs(ALREADY_SIGNIN_KEY, "false");
        }
    }

    @Override
    public void onSignInSucceeded() {
        savePlayerPrefs(ALREADY_SIGNIN_KEY, "true");

        //もし、サインインしてからでないと実行できないUI（アチーブメント一覧表示等）
        //があればそれを実行する
        if(isShowAchieveOnSignIn) {
            // The flag is cleared before the list is shown, so a later sign-in success does not
            // open it again.
            isShowAchieveOnSignIn = false;
            mGameHelper.showAchievementList();
        }

        String gsPlayerId=getPlayerId();
        if( gsPlayerId == null ) {
            gsPlayerId = "";
        }
        // Unity receives the current player id, or an empty string when the helper returns null.
        UnityPlayer.UnitySendMessage( "NativeReceiver", "OnGameServiceSignIn", gsPlayerId );
    }

    /**
     * サインインを行う
     */
    public void signin() {
        isShowAchieveOnSignIn = false;
        mGameHelper.signInSilently();
    }

    /**
     * サインアウトを行う
     */
    public void signout() {
        mGameHelper.signOut();
    }

    public boolean isSignedIn() {
        return mGameHelper.isSignedIn();
    }

    public void connect() {
        signin();
    }

    public String getPlayerId() {
        return mGameHelper.getCurrentPlayerId();
    }

    public boolean isConnected() {
        return isSignedIn();
    }

    public void showAchievementsList() {
        mGameHelper.showAchievementList();
    }

    public void signInAndShowAchievement()
    {
        // When already signed in the list opens at once; otherwise the request is deferred through
        // the flag until onSignInSucceeded.
        if (isSignedIn()) {
            showAchievementsList();
        }
        else
        {
            isShowAchieveOnSignIn = true;
            mGameHelper.signInSilently();
        }
    }

    public void unlockAchievement(String achievementId) {
        mGameHelper.unlockAchievement(achievementId);
    }

    @Override
    public void onAchivementUnlocked(String achievementId, boolean isUnlocked) {
        JSONObject json = new JSONObject();
        try {
            // Unity receives statusCode 1 for an unlocked achievement and 0 otherwise, alongside
            // its id; if put throws, the partly filled object is still sent.
            int statusCode = isUnlocked ? 1 : 0;
            json.put("achievementId", achievementId);
            json.put("statusCode", statusCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UnityPlayer.UnitySendMessage( "NativeReceiver", "OnAchievementUpdated", json == null ? "" : json.toString() );
    }

    /**
     * 既にアンロックされたアチーブメントの同期を行う
     * @param unlockedIds ローカル端末で既に解除済みのIDリスト
     */
    public void syncUnlockedAchievements(List<String> unlockedIds) {

        // An empty list is answered at once with "{}" without calling the helper; a non-empty one
        // is answered later through onUnlcockedAchivementSynced.
        if ( unlockedIds.isEmpty()) {
            UnityPlayer.UnitySendMessage( "NativeReceiver", "OnAchievementSyncUnlocked", "{}" );
        } else {
            mGameHelper.syncUnlockedAchievements(unlockedIds);
        }
    }

    @Override
    public void onUnlcockedAchivementSynced( boolean success, String json ) {

        // TRUE => 無事に取得できた場合はJSONそのままUnityに渡します

        if( !success ) {
            // Failure sends "{}", the same reply as an empty sync; on success a null json is sent
            // as an empty string, which differs from "{}".
            UnityPlayer.UnitySendMessage( "NativeReceiver", "OnAchievementSyncUnlocked", "{}" );
        } else {
            UnityPlayer.UnitySendMessage( "NativeReceiver", "OnAchievementSyncUnlocked", json == null ? "" : json );
        }
    }
}
