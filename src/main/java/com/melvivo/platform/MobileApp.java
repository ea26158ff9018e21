/*
 * Application subclass that, at process start, stores itself for static context access, collects
 * device identity into DeviceInfo, subscribes to the "appmobile" topic, extends the login query
 * string with app and device parameters, and asynchronously fetches the messaging token.
 * getContext, setUpGeneralInformation and setUrl all depend on onCreate having run in this order.
 */
package com.melvivo.platform;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

public class MobileApp extends Application {
    private static MobileApp appInstance;
    private static String _url = "https://mobileapp.example/login?app";

    public static Context getContext(){
        // Null until onCreate has assigned the instance.
        return MobileApp.appInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before setUpGeneralInformation and setUrl, which read it through getContext
        // and appInstance.
        MobileApp.appInstance = this;
        DeviceInfo.init(this);
        setUpGeneralInformation();

        FirebaseMessaging.getInstance().subscribeToTopic("appmobile");

        // Runs after setUpGeneralInformation so the DeviceInfo getters it reads hold values.
        setUrl();

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure nothing is stored and only a warning is logged.
                        if (!task.isSuccessful()) {
                            Log.w("FCM", "getInstanceId failed", task.getException());
                            return;
                        }

                        String token = task.getResult().getToken();
                        DeviceInfo.setStatusFirebaseToken("0");
                        DeviceInfo.setFirebaseToken(token);
                    }
                });
    }

    public static void setUpGeneralInformation(){
        ContentResolver contentResolver = getContext().getContentResolver();

        DeviceInfo.setDeviceId(Settings.Secure.getString(
                contentResolver,
                Settings.Secure.ANDROID_ID));

        DeviceInfo.setDeviceMake();
        DeviceInfo.setDeviceModel();
        DeviceInfo.setDeviceOS();
    }

    static void setUrl(){
        // Each call appends to the current _url rather than rebuilding it, adding uidApp,
        // uidDevice, OS, OS version, make and model parameters in that order.
        _url = _url.concat(
            "&uidApp=" + MobileApp.appInstance.getString(R.string.app_uid)
        );

        _url = _url.concat(
            "&uidDevice=" + DeviceInfo.getDeviceId()
        );

        _url = _url.concat(
            "&sistema_operativo=Android"
        );

        _url = _url.concat(
            "&version_so=" + DeviceInfo.getDeviceOS()
        );

        _url = _url.concat(
            "&marcaDevice=" + DeviceInfo.getDeviceMake()
        );

        _url = _url.concat(
            "&modeloDevice=" + DeviceInfo.getDeviceModel()
        );
    }

    public static String getUrl(){
        return _url;
    }
}
