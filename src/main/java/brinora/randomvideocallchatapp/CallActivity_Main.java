/*
 * Runs a five-second countdown screen with a banner ad, then asks a server for a video room and
 * launches VideoCallActivity into it. onCreate loads preferences into the shared sharedPref field,
 * binds the views, sizes them and starts the timer. When the timer ends, it POSTs gender and
 * device id to a URL read from preferences. A JSON reply carrying roomId is stored in PojoData,
 * and connectToRoom gathers every call setting from preferences (or the launching intent) into
 * extras for VideoCallActivity. When that activity returns, onActivityResult finishes this screen,
 * so a new match needs a fresh launch.
 */
package brinora.randomvideocallchatapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.startapp.sdk.adsbase.StartAppAd;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import brinora.randomvideocallchatapp.ConnectData.PojoData;

import org.json.JSONObject;

/**
 * Holds the preference key names, the view references and the countdown timer shared between init,
 * the Volley callbacks and the lifecycle methods.
 */
public class CallActivity_Main extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult in connectToRoom and matched in
     * onActivityResult to recognise the call screen returning.
     */
    private static final int CONNECTION_REQUEST = 1;
    /**
     * Read and cleared in onActivityResult. The connectToRoom parameter of the same name shadows
     * it inside that method, so the assignment there writes VideoCallActivity.commandLineRun
     * instead.
     */
    private static boolean commandLineRun;
    /**
     * Assigned in loadPreference and read by the timer's onFinish and by connectToRoom, so
     * loadPreference must run before the timer can fire.
     */
    public static SharedPreferences sharedPref;
    /**
     * The keypref fields hold preference key strings resolved from resources in loadPreference.
     * connectToRoom reads some of them directly (room server URL, resolution, fps, bitrate type
     * and value), while the sharedPrefGet helpers resolve their keys from resource ids instead.
     */
    public String keyprefVideoCallEnabled;
    public String keyprefScreencapture;
    public String keyprefCamera2;
    public String keyprefResolution;
    public String keyprefFps;
    public String keyprefCaptureQualitySlider;
    public String keyprefVideoBitrateType;
    public String keyprefVideoBitrateValue;
    public String keyprefVideoCodec;
    public String keyprefHwCodec;
    public String keyprefCaptureToTexture;
    public String keyprefFlexfec;
    public String keyprefDisableWebRtcAgcAndHpf;
    public String keyprefAudioBitrateType;
    public String keyprefAudioBitrateValue;
    public String keyprefAudioCodec;
    public String keyprefDisplayHud;
    public String keyprefNoAudioProcessing;
    public String keyprefAecDump;
    public String keyprefOpenSLES;
    public String keyprefDisableBuiltInAec;
    public String keyprefDisableBuiltInAgc;
    public String keyprefDisableBuiltInNs;
    public String keyprefEnableLevelControl;
    public String keyprefTracing;
    public String keyprefEnableDataChannel;
    public String keyprefOrdered;
    public String keyprefMaxRetransmits;
    public String keyprefMaxRetransmitTimeMs;
    public String keyprefNegotiated;
    public String keyprefDataId;
    public String keyprefDataProtocol;
    public String keyprefRoomServerUrl;
    public String keyprefRoom;
    public String keyprefRoomList;
    /**
     * Created and started in init. Cancelled in onBackPressed and onDestroy so its onFinish cannot
     * send a room request after the user has left.
     */
    CountDownTimer cTimer = null;
    private ArrayAdapter<String> adapter;
    ImageView mygf, back;
    Context mContext;
    /**
     * Room id from the latest server reply; also handed to PojoData before the call screen starts.
     */
    String roomid;
    String success;
    LinearLayout top_bar,adChoicesContainer;
    /**
     * Filled in onFinish just before the request is built, because getParams reads it when Volley
     * sends the request.
     */
    String android_id;
    TextView tv_time;
    /**
     * Set to "male" in init and sent as the gender form field of the room request.
     */
    String gender;
    private FrameLayout adContainerView;
    private AdView adView;
    private RelativeLayout relativeLayout;

    /**
     * Scales the views from a 1080x1920 reference layout to the actual screen. On a 720x1280
     * screen: top bar 1280*160/1920 = 106, back button 720*90/1080 = 60 square, mygf 720*758/1080
     * = 505 by 1280*430/1920 = 286. Multiplying before dividing keeps integer precision, and the
     * division truncates.
     */
    private void Resize() {
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;

        LinearLayout.LayoutParams top_barLay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h * 160 / 1920);
        top_bar.setLayoutParams(top_barLay);

        int backSize = w * 90 / 1080;

        LinearLayout.LayoutParams backlay = new LinearLayout.LayoutParams(backSize, backSize);
        back.setLayoutParams(backlay);

        LinearLayout.LayoutParams mygflay = new LinearLayout.LayoutParams(w * 758 / 1080, h * 430 / 1920);
        mygf.setLayoutParams(mygflay);
    }

    /**
     * Expects adView to exist with its ad unit id already set, which onCreate does before calling
     * this. The size is set before loadAd because the banner needs a size before it can load.
     */
    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        adView.loadAd(adRequest);


    }

    // Determine the screen width (less decorations) to use for the ad width.
    private AdSize getAdSize() {
        // Converts the screen width from pixels to density-independent units for the adaptive
        // banner. For example, 1080 px at density 2.75 gives (int) 392.7 = 392.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The cast truncates, so the banner never ends up wider than the screen.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, adWidth);
    }


    /**
     * The order matters. requestWindowFeature must come before setContentView. mContext must be
     * set before loadPreference and Glide use it. init binds the views that Resize then sizes.
     * init also starts the timer, which relies on sharedPref from loadPreference.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.data_making);
        mContext = CallActivity_Main.this;
        loadPreference();
        init();
        Resize();

        relativeLayout = findViewById(R.id.adMobView);

        // Chooses the ad network from AppDetail.isadd. Any value other than "admob" (ignoring
        // case) goes to the AppTempFacebook banner helper.
        if (AppDetail.isadd.equalsIgnoreCase("admob")) {

            // The AdView is built in code and added to the adMobView container, so the layout
            // holds only the container.
            adView = new AdView(getApplicationContext());
            adView.setAdUnitId(AppDetail.ad_banner);
            relativeLayout.addView(adView);

            loadBanner();

        } else {
            AppTempFacebook.createFBLoadBanner(getApplicationContext(), relativeLayout, AppDetail.fb_banner);
        }
    }

    /**
     * Binds the views, loads the drawable into mygf with Glide and starts the countdown that leads
     * to the room request.
     */
    private void init() {
        tv_time = findViewById(R.id.tv_time);
        mygf = findViewById(R.id.mygf);
        top_bar = findViewById(R.id.top_bar);
        back = findViewById(R.id.back);
        gender = "male";
        Glide.with(mContext).load(R.drawable.myg).into(mygf);

        // The back button goes through onBackPressed, so it also cancels the timer and shows the
        // StartApp ad.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        // Counts 5000 ms down in 1000 ms steps, then asks the server for a room in onFinish. The
        // timer keeps running after the activity is gone unless it is cancelled, which
        // onBackPressed and onDestroy do.
        cTimer = new CountDownTimer(5000, 1000) {
            // 5000 = 5 sec
            public void onTick(long millisUntilFinished) {
                // millisUntilFinished / 1000 is integer division, so a tick at 4998 ms shows 4
                // seconds.
                tv_time.setText("Starting in " + millisUntilFinished / 1000 + " Second.");


            }

            public void onFinish() {
                // Countdown done: ask the server for a room to join
                tv_time.setText("Connecting...");
                // A new RequestQueue is made on each onFinish. It runs once per timer start.
                RequestQueue requestQueue = Volley.newRequestQueue(mContext);
                android_id = Settings.Secure.getString(CallActivity_Main.this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // POST to the room data URL from preferences, falling back to the resource
                // default. Volley sends the map from getParams as form fields.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, sharedPref.getString(getString(R.string.pref_room_data_url_key), getString(R.string.pref_room_data_url_default)), new ResponseClass(), new ErrorClass()) {
                    @Override
                    public Map<String, String> getParams() {
                        //Creating parameters
                        Map<String, String> params = new HashMap<>();
                        params.put("gender", gender);
                        params.put("deviceId", android_id);
                        // emailId is always sent as an empty string.
                        params.put("emailId", "");
                        return params;
                    }
                };
                requestQueue.add(stringRequest);
            }

            // Parses the reply as a JSON object. A reply that is not JSON, or that lacks roomId or
            // success, throws inside the try. The exception is only printed, so no call starts and
            // the screen stays on "Connecting...".
            class ResponseClass implements com.android.volley.Response.Listener<String> {

                @Override
                public void onResponse(String str) {

                    Log.e("Response", str);
                    try {
                        JSONObject object = new JSONObject(str);
                        roomid = object.getString("roomId");
                        success = object.getString("success");

                        // The room id goes into the PojoData singleton before navigation, so the
                        // call screen can read it from there.
                        PojoData.getInstance().setRoomid(roomid);
                        // A roomId of "42" gives the room name "Videocall_42".
                        String roomName = "Videocall_" + roomid;

                        // Not loopback and not a command-line run, settings taken from preferences
                        // rather than the intent, and a runtime of 0.
                        connectToRoom(roomName, false, false, false, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Leaves the screen only when no network is active. For any other failure it only
            // logs, and the screen stays on "Connecting..." with no retry.
            class ErrorClass implements com.android.volley.Response.ErrorListener {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isNetworkAvailable()){
                        Toast.makeText(mContext, "Please Enable Internet", Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    }
                    Log.e("Error.Response", error.toString());

                }
            }
        };
        cTimer.start();


    }

    /**
     * True only when an active network exists and reports connected. getActiveNetworkInfo returns
     * null when there is none.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads a boolean either from the launching intent extra or from preferences. The resource
     * default is parsed with Boolean.valueOf, so any text other than "true" (ignoring case)
     * becomes false.
     */
    private boolean sharedPrefGetBoolean(
            int attributeId, String intentName, int defaultId, boolean useFromIntent) {
        boolean defaultValue = Boolean.valueOf(getString(defaultId));
        if (useFromIntent) {
            return getIntent().getBooleanExtra(intentName, defaultValue);
        } else {
            String attributeName = getString(attributeId);
            return sharedPref.getBoolean(attributeName, defaultValue);
        }
    }

    /**
     * Preferences store this value as a string, so it is parsed here. A stored value like "abc" is
     * logged and the default is used. The resource default itself is parsed without a catch, so it
     * must be a valid integer.
     */
    private int sharedPrefGetInteger(
            int attributeId, String intentName, int defaultId, boolean useFromIntent) {
        String defaultString = getString(defaultId);
        int defaultValue = Integer.parseInt(defaultString);
        if (useFromIntent) {
            return getIntent().getIntExtra(intentName, defaultValue);
        } else {
            String attributeName = getString(attributeId);
            String value = sharedPref.getString(attributeName, defaultString);
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.e("CallActivity_Main", "Wrong setting for: " + attributeName + ":" + value);
                return defaultValue;
            }
        }
    }

    /**
     * In intent mode a missing extra returns the resource default rather than null.
     */
    private String sharedPrefGetString(
            int attributeId, String intentName, int defaultId, boolean useFromIntent) {
        String defaultValue = getString(defaultId);
        if (useFromIntent) {
            String value = getIntent().getStringExtra(intentName);
            if (value != null) {
                return value;
            }
            return defaultValue;
        } else {
            String attributeName = getString(attributeId);
            return sharedPref.getString(attributeName, defaultValue);
        }
    }

    /**
     * With readAgain set to false, setDefaultValues writes the XML defaults only on first use and
     * leaves values the user changed alone. The key strings are then cached for connectToRoom.
     */
    private void loadPreference() {
        PreferenceManager.setDefaultValues(mContext, R.xml.preferences, false);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        keyprefVideoCallEnabled = getString(R.string.pref_videocall_key);
        keyprefScreencapture = getString(R.string.pref_screencapture_key);
        keyprefCamera2 = getString(R.string.pref_camera2_key);
        keyprefResolution = getString(R.string.pref_resolution_key);
        keyprefFps = getString(R.string.pref_fps_key);
        keyprefCaptureQualitySlider = getString(R.string.pref_capturequalityslider_key);
        keyprefVideoBitrateType = getString(R.string.pref_maxvideobitrate_key);
        keyprefVideoBitrateValue = getString(R.string.pref_maxvideobitratevalue_key);
        keyprefVideoCodec = getString(R.string.pref_videocodec_key);
        keyprefHwCodec = getString(R.string.pref_hwcodec_key);
        keyprefCaptureToTexture = getString(R.string.pref_capturetotexture_key);
        keyprefFlexfec = getString(R.string.pref_flexfec_key);
        keyprefAudioBitrateType = getString(R.string.pref_startaudiobitrate_key);
        keyprefAudioBitrateValue = getString(R.string.pref_startaudiobitratevalue_key);
        keyprefAudioCodec = getString(R.string.pref_audiocodec_key);
        keyprefNoAudioProcessing = getString(R.string.pref_noaudioprocessing_key);
        keyprefAecDump = getString(R.string.pref_aecdump_key);
        keyprefOpenSLES = getString(R.string.pref_opensles_key);
        keyprefDisableBuiltInAec = getString(R.string.pref_disable_built_in_aec_key);
        keyprefDisableBuiltInAgc = getString(R.string.pref_disable_built_in_agc_key);
        keyprefDisableBuiltInNs = getString(R.string.pref_disable_built_in_ns_key);
        keyprefEnableLevelControl = getString(R.string.pref_enable_level_control_key);
        keyprefDisableWebRtcAgcAndHpf = getString(R.string.pref_disable_webrtc_agc_and_hpf_key);
        keyprefDisplayHud = getString(R.string.pref_displayhud_key);
        keyprefTracing = getString(R.string.pref_tracing_key);
        keyprefRoomServerUrl = getString(R.string.pref_room_server_url_key);
        keyprefRoom = getString(R.string.pref_room_key);
        keyprefRoomList = getString(R.string.pref_room_list_key);

        keyprefEnableDataChannel = getString(R.string.pref_enable_datachannel_key);
        keyprefOrdered = getString(R.string.pref_ordered_key);
        keyprefMaxRetransmitTimeMs = getString(R.string.pref_max_retransmit_time_ms_key);
        keyprefMaxRetransmits = getString(R.string.pref_max_retransmits_key);
        keyprefDataProtocol = getString(R.string.pref_data_protocol_key);
        keyprefNegotiated = getString(R.string.pref_negotiated_key);
        keyprefDataId = getString(R.string.pref_data_id_key);


    }


    /**
     * Builds a TLS SSLContext whose trust manager accepts only the single CA certificate loaded
     * from the app assets. Any failure to read or parse it is thrown to the caller.
     */
    private SSLContext trustCert() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        AssetManager assetManager = getAssets();

        InputStream caInput = assetManager.open("COMODORSADomainValidationSecureServerCA.crt");

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate ca = cf.generateCertificate(caInput);

        // Create a KeyStore containing our trusted CAs
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null initialises an empty keystore. setCertificateEntry would fail on a
        // keystore that was never loaded.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca);


        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(trustStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate. The null SecureRandom lets the provider
        // choose its default.
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity. The timer is then cancelled so onFinish
        // cannot start a request afterwards.
        super.onBackPressed();
        if (cTimer != null) {
            cTimer.cancel();
        }
        // Uses the application context so the ad call does not depend on this finishing activity.
        StartAppAd.showAd(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Also covers exits that skip onBackPressed, such as finish() from onActivityResult or
        // system destruction.
        if (cTimer != null) {
            cTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Validate URL is HTTP or HTTPS and alert the user if not.
     */
    private boolean validateUrl(String url) {
        if (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)) {
            return true;
        }

        new AlertDialog.Builder(this)
                .setTitle(getText(R.string.invalid_url_title))
                .setMessage(getString(R.string.invalid_url_text, url))
                .setCancelable(false)
                .setNeutralButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .create()
                .show();
        return false;
    }

    /**
     * Collects every call setting and, if the room server URL is valid, starts VideoCallActivity
     * for a result. When useValuesFromIntent is true, settings come from this activity's launching
     * intent. Otherwise they come from preferences, with resource defaults as the fallback.
     */
    private void connectToRoom(String roomId, boolean commandLineRun, boolean loopback,
                               boolean useValuesFromIntent, int runTimeMs) {
        VideoCallActivity.commandLineRun = commandLineRun;

        // roomId is random for loopback.
        if (loopback) {
            // Loopback replaces the given room id with a random number from 0 to 99999999.
            roomId = Integer.toString((new Random()).nextInt(100000000));
        }

        // This room server URL becomes the intent data for the call. It is separate from the room
        // data URL used for the POST in onFinish.
        String roomUrl = sharedPref.getString(
                keyprefRoomServerUrl, getString(R.string.pref_room_server_url_default));

        // Video call enabled flag.
        boolean videoCallEnabled = sharedPrefGetBoolean(R.string.pref_videocall_key,
                "org.appspot.apprtc.VIDEO_CALL", R.string.pref_videocall_default, useValuesFromIntent);

        // Use screencapture option.
        boolean useScreencapture = sharedPrefGetBoolean(R.string.pref_screencapture_key,
                "org.appspot.apprtc.SCREENCAPTURE", R.string.pref_screencapture_default, useValuesFromIntent);

        // Use Camera2 option.
        boolean useCamera2 = sharedPrefGetBoolean(R.string.pref_camera2_key, "org.appspot.apprtc.CAMERA2",
                R.string.pref_camera2_default, useValuesFromIntent);

        // Get default codecs.
        String videoCodec = sharedPrefGetString(R.string.pref_videocodec_key,
                "org.appspot.apprtc.VIDEOCODEC", R.string.pref_videocodec_default, useValuesFromIntent);
        String audioCodec = sharedPrefGetString(R.string.pref_audiocodec_key,
                "org.appspot.apprtc.AUDIOCODEC", R.string.pref_audiocodec_default, useValuesFromIntent);

        // Check HW codec flag.
        boolean hwCodec = sharedPrefGetBoolean(R.string.pref_hwcodec_key,
                "org.appspot.apprtc.HWCODEC", R.string.pref_hwcodec_default, useValuesFromIntent);

        // Check Capture to texture.
        boolean captureToTexture = sharedPrefGetBoolean(R.string.pref_capturetotexture_key,
                "org.appspot.apprtc.CAPTURETOTEXTURE", R.string.pref_capturetotexture_default, useValuesFromIntent);

        // Check FlexFEC.
        boolean flexfecEnabled = sharedPrefGetBoolean(R.string.pref_flexfec_key,
                "org.appspot.apprtc.FLEXFEC", R.string.pref_flexfec_default, useValuesFromIntent);

        // Check Disable Audio Processing flag.
        boolean noAudioProcessing = sharedPrefGetBoolean(R.string.pref_noaudioprocessing_key,
                "org.appspot.apprtc.NOAUDIOPROCESSING", R.string.pref_noaudioprocessing_default, useValuesFromIntent);

        // Check AEC dump flag.
        boolean aecDump = sharedPrefGetBoolean(
                R.string.pref_aecdump_key, "org.appspot.apprtc.AECDUMP", R.string.pref_aecdump_default, useValuesFromIntent);

        // Check OpenSL ES enabled flag.
        boolean useOpenSLES = sharedPrefGetBoolean(
                R.string.pref_opensles_key, "org.appspot.apprtc.OPENSLES", R.string.pref_opensles_default, useValuesFromIntent);

        // Check Disable built-in AEC flag.
        boolean disableBuiltInAEC = sharedPrefGetBoolean(
                R.string.pref_disable_built_in_aec_key, "org.appspot.apprtc.DISABLE_BUILT_IN_AEC",
                R.string.pref_disable_built_in_aec_default, useValuesFromIntent);

        // Check Disable built-in AGC flag.
        boolean disableBuiltInAGC = sharedPrefGetBoolean(
                R.string.pref_disable_built_in_agc_key, "org.appspot.apprtc.DISABLE_BUILT_IN_AGC",
                R.string.pref_disable_built_in_agc_default, useValuesFromIntent);

        // Check Disable built-in NS flag.
        boolean disableBuiltInNS = sharedPrefGetBoolean(
                R.string.pref_disable_built_in_ns_key, "org.appspot.apprtc.DISABLE_BUILT_IN_NS",
                R.string.pref_disable_built_in_ns_default, useValuesFromIntent);

        // Check Enable level control.
        boolean enableLevelControl = sharedPrefGetBoolean(
                R.string.pref_enable_level_control_key, "org.appspot.apprtc.ENABLE_LEVEL_CONTROL",
                R.string.pref_enable_level_control_default, useValuesFromIntent);

        // Get video resolution from settings.
        int videoWidth = 0;
        int videoHeight = 0;
        // In intent mode an extra of 0 means unset. The preference is consulted only when both
        // width and height are still 0.
        if (useValuesFromIntent) {
            videoWidth = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", 0);
            videoHeight = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0);
        }
        if (videoWidth == 0 && videoHeight == 0) {
            String resolution =
                    sharedPref.getString(keyprefResolution, getString(R.string.pref_resolution_default));
            // Splits on runs of spaces and 'x', so "1280 x 720" gives 1280 and 720. A value that
            // does not split into exactly two parts leaves both at 0.
            String[] dimensions = resolution.split("[ x]+");
            if (dimensions.length == 2) {
                try {
                    videoWidth = Integer.parseInt(dimensions[0]);
                    videoHeight = Integer.parseInt(dimensions[1]);
                } catch (NumberFormatException e) {
                    videoWidth = 0;
                    videoHeight = 0;
                    Log.e("CallActivity_Main", "Wrong video resolution setting: " + resolution);
                }
            }
        }

        // Get camera fps from settings.
        int cameraFps = 0;
        if (useValuesFromIntent) {
            cameraFps = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_FPS", 0);
        }
        // Same split as the resolution, but only the first of exactly two parts is used. A value
        // like "30 fps" gives 30.
        if (cameraFps == 0) {
            String fps = sharedPref.getString(keyprefFps, getString(R.string.pref_fps_default));
            String[] fpsValues = fps.split("[ x]+");
            if (fpsValues.length == 2) {
                try {
                    cameraFps = Integer.parseInt(fpsValues[0]);
                } catch (NumberFormatException e) {
                    cameraFps = 0;
                    Log.e("CallActivity_Main", "Wrong camera fps setting: " + fps);
                }
            }
        }

        // Check capture quality slider flag.
        boolean captureQualitySlider = sharedPrefGetBoolean(R.string.pref_capturequalityslider_key,
                "org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER",
                R.string.pref_capturequalityslider_default, useValuesFromIntent);

        // Get video and audio start bitrate.
        int videoStartBitrate = 0;
        if (useValuesFromIntent) {
            videoStartBitrate = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_BITRATE", 0);
        }
        // A bitrate is read only when the chosen type differs from the default type. Otherwise it
        // stays 0.
        if (videoStartBitrate == 0) {
            String bitrateTypeDefault = getString(R.string.pref_maxvideobitrate_default);
            String bitrateType = sharedPref.getString(keyprefVideoBitrateType, bitrateTypeDefault);
            if (!bitrateType.equals(bitrateTypeDefault)) {
                String bitrateValue = sharedPref.getString(keyprefVideoBitrateValue,
                        getString(R.string.pref_maxvideobitratevalue_default));
                videoStartBitrate = Integer.parseInt(bitrateValue);
            }
        }
        int audioStartBitrate = 0;
        if (useValuesFromIntent) {
            audioStartBitrate = getIntent().getIntExtra("org.appspot.apprtc.AUDIO_BITRATE", 0);
        }
        // Mirrors the video bitrate logic with the audio keys: 0 unless a non-default type is
        // chosen.
        if (audioStartBitrate == 0) {
            String bitrateTypeDefault = getString(R.string.pref_startaudiobitrate_default);
            String bitrateType = sharedPref.getString(keyprefAudioBitrateType, bitrateTypeDefault);
            if (!bitrateType.equals(bitrateTypeDefault)) {
                String bitrateValue = sharedPref.getString(
                        keyprefAudioBitrateValue, getString(R.string.pref_startaudiobitratevalue_default));
                audioStartBitrate = Integer.parseInt(bitrateValue);
            }
        }

        // Check statistics display option.
        boolean displayHud = sharedPrefGetBoolean(R.string.pref_displayhud_key,
                "org.appspot.apprtc.DISPLAY_HUD", R.string.pref_displayhud_default, useValuesFromIntent);

        boolean tracing = sharedPrefGetBoolean(
                R.string.pref_tracing_key, "org.appspot.apprtc.TRACING", R.string.pref_tracing_default, useValuesFromIntent);

        // Check data channel flag.
        boolean dataChannelEnabled = sharedPrefGetBoolean(R.string.pref_enable_datachannel_key,
                "org.appspot.apprtc.DATA_CHANNEL_ENABLED", R.string.pref_enable_datachannel_default, useValuesFromIntent);

        // Get datachannel options
        boolean ordered = sharedPrefGetBoolean(
                R.string.pref_ordered_key, "org.appspot.apprtc.ORDERED", R.string.pref_ordered_default, useValuesFromIntent);
        boolean negotiated = sharedPrefGetBoolean(
                R.string.pref_negotiated_key, "org.appspot.apprtc.NEGOTIATED", R.string.pref_negotiated_default, useValuesFromIntent);

        // These use sharedPrefGetInteger, so an unparsable stored value falls back to the resource
        // default instead of throwing.
        int maxRetrMs = sharedPrefGetInteger(R.string.pref_max_retransmit_time_ms_key,
                "org.appspot.apprtc.MAX_RETRANSMITS_MS", R.string.pref_max_retransmit_time_ms_default,
                useValuesFromIntent);
        int maxRetr = sharedPrefGetInteger(R.string.pref_max_retransmits_key,
                "org.appspot.apprtc.MAX_RETRANSMITS", R.string.pref_max_retransmits_default, useValuesFromIntent);
        int id = sharedPrefGetInteger(
                R.string.pref_data_id_key, "org.appspot.apprtc.ID", R.string.pref_data_id_default, useValuesFromIntent);
        String protocol = sharedPrefGetString(R.string.pref_data_protocol_key,
                "org.appspot.apprtc.PROTOCOL", R.string.pref_data_protocol_default, useValuesFromIntent);

        // Start the video call activity.
        Log.d("CallActivity_Main", "Connecting to room " + roomId + " at URL " + roomUrl);
        // If the URL is invalid, only the dialog appears and the screen remains on
        // "Connecting...".
        if (validateUrl(roomUrl)) {
            Uri uri = Uri.parse(roomUrl);
            Intent intent = new Intent(this, VideoCallActivity.class);
            intent.setData(uri);
            // Each extra key here must match what VideoCallActivity reads. The capture quality
            // slider value is sent under the same key used to read it above.
            intent.putExtra("org.appspot.apprtc.ROOMID", roomId);
            intent.putExtra("org.appspot.apprtc.LOOPBACK", loopback);
            intent.putExtra("org.appspot.apprtc.VIDEO_CALL", videoCallEnabled);
            intent.putExtra("org.appspot.apprtc.SCREENCAPTURE", useScreencapture);
            intent.putExtra("org.appspot.apprtc.CAMERA2", useCamera2);
            intent.putExtra("org.appspot.apprtc.VIDEO_WIDTH", videoWidth);
            intent.putExtra("org.appspot.apprtc.VIDEO_HEIGHT", videoHeight);
            intent.putExtra("org.appspot.apprtc.VIDEO_FPS", cameraFps);
            intent.putExtra(
                    "org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", captureQualitySlider);
            intent.putExtra("org.appspot.apprtc.VIDEO_BITRATE", videoStartBitrate);
            intent.putExtra("org.appspot.apprtc.VIDEOCODEC", videoCodec);
            intent.putExtra("org.appspot.apprtc.HWCODEC", hwCodec);
            intent.putExtra("org.appspot.apprtc.CAPTURETOTEXTURE", captureToTexture);
            intent.putExtra("org.appspot.apprtc.FLEXFEC", flexfecEnabled);
            intent.putExtra("org.appspot.apprtc.NOAUDIOPROCESSING", noAudioProcessing);
            intent.putExtra("org.appspot.apprtc.AECDUMP", aecDump);
            intent.putExtra("org.appspot.apprtc.OPENSLES", useOpenSLES);
            intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AEC", disableBuiltInAEC);
            intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AGC", disableBuiltInAGC);
            intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_NS", disableBuiltInNS);
            intent.putExtra("org.appspot.apprtc.ENABLE_LEVEL_CONTROL", enableLevelControl);
            intent.putExtra("org.appspot.apprtc.AUDIO_BITRATE", audioStartBitrate);
            intent.putExtra("org.appspot.apprtc.AUDIOCODEC", audioCodec);
            intent.putExtra("org.appspot.apprtc.DISPLAY_HUD", displayHud);
            intent.putExtra("org.appspot.apprtc.TRACING", tracing);
            intent.putExtra("org.appspot.apprtc.CMDLINE", commandLineRun);
            intent.putExtra("org.appspot.apprtc.RUNTIME", runTimeMs);

            intent.putExtra("org.appspot.apprtc.DATA_CHANNEL_ENABLED", dataChannelEnabled);

            // The data channel options are sent only when the channel is enabled. Otherwise they
            // are left out of the intent entirely.
            if (dataChannelEnabled) {
                intent.putExtra("org.appspot.apprtc.ORDERED", ordered);
                intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS_MS", maxRetrMs);
                intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS", maxRetr);
                intent.putExtra("org.appspot.apprtc.PROTOCOL", protocol);
                intent.putExtra("org.appspot.apprtc.NEGOTIATED", negotiated);
                intent.putExtra("org.appspot.apprtc.ID", id);
            }

            // Video file and remote recording extras are copied only in intent mode, and only when
            // the launching intent has them.
            if (useValuesFromIntent) {
                if (getIntent().hasExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA")) {
                    String videoFileAsCamera =
                            getIntent().getStringExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA");
                    intent.putExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA", videoFileAsCamera);
                }

                if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE")) {
                    String saveRemoteVideoToFile =
                            getIntent().getStringExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE");
                    intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE", saveRemoteVideoToFile);
                }

                if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH")) {
                    int videoOutWidth =
                            getIntent().getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", 0);
                    intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", videoOutWidth);
                }

                if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT")) {
                    int videoOutHeight =
                            getIntent().getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", 0);
                    intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", videoOutHeight);
                }
            }

            // The result comes back to onActivityResult under CONNECTION_REQUEST.
            startActivityForResult(intent, CONNECTION_REQUEST);
        }
    }

    // Receive results from another activity.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either branch finishes this screen when the call activity returns. With commandLineRun
        // set, the call's result code is passed on to this activity's caller first and the flag is
        // reset.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CONNECTION_REQUEST && commandLineRun) {

            setResult(resultCode);
            commandLineRun = false;
            finish();
        } else if (requestCode == CONNECTION_REQUEST) {
            finish();
        }
    }
}
