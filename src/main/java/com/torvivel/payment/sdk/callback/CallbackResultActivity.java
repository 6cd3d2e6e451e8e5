/*
 * Receives the payment result intent, turns it into a status of 0 for a completed payment or -1
 * for anything else, starts MainActivity with that status as the statusCallBack extra, and
 * finishes. MainActivity checks for exactly these two values to mark the payment as answered and
 * to replay the status on its event stream.
 */
package com.torvivel.payment.sdk.callback;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlalix.aungbarlay.MainActivity;
import com.torvivel.payment.KBZPay;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public class CallbackResultActivity extends FlutterFragmentActivity {
    /**
     * Same name as the stream MainActivity serves and as KBZPAY_CALLBACK_CHANNEL below.
     */
    public static final String STREAM = "com.renlalix.aungbarlay/kbzPaymentCallback";

    private EventChannel.EventSink attachEvent;

    static final String KBZPAY_CALLBACK_CHANNEL =
            "com.renlalix.aungbarlay/kbzPaymentCallback";
    private MethodChannel callbackChannel;
    private EventChannel eventChannel;
    BinaryMessenger messenger;
    int status;
    FlutterEngine flutterEngine;


    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        this.flutterEngine = flutterEngine;
        messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        // Method channel on the callback name; no handler is attached to it in this class.
        callbackChannel = new MethodChannel(messenger,
                KBZPAY_CALLBACK_CHANNEL);
        //this channel is used for call a method

        Log.d("Results KBZ", "in config flutter status "+status);

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Results KBZPay", "receive callback from KBZPay");

        //parse the result data
        Intent mIntent = getIntent();
        // A missing result extra reads as 0, and that value is then compared with
        // KBZPay.COMPLETED.
        int result = mIntent.getIntExtra(KBZPay.EXTRA_RESULT, 0);
        if (result == KBZPay.COMPLETED) {
            Log.d("Results KBZPay", "pay success!");
            status = 0;
        } else {
            // The failure message is only logged; MainActivity receives nothing but -1.
            String reason = mIntent.getStringExtra(KBZPay.EXTRA_FAIL_MSG);
            Log.d("Results KBZPay", "pay fail, fail reason = " + reason);
            status = -1;
        }

        //finish this activity, and start the MainActivity
        Intent startIntent = new Intent(this, MainActivity.class);
        startIntent.putExtra("statusCallBack",status);
        // The status must be on the intent before it starts, because MainActivity reads it from
        // getIntent() while configuring its engine.
        startActivity(startIntent);

        // Closes this activity so it does not stay on the back stack behind MainActivity.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        //this activity will disappear immediately, so we don't need to set view
    }

    @Override
    protected void onStop() {
        Log.d("Results KBZ", "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Results KBZ", "onDestroy");
    }

}
