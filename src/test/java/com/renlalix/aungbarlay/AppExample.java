/*
 * Drives MainActivity under Robolectric and calls its Flutter method channels through the engine's
 * DartExecutor, as Dart code would, printing each reply instead of asserting. One run walks a
 * fixed script: environment queries, a payment with the wallet package installed, and the wallet's
 * result passing through CallbackResultActivity into a fresh MainActivity. It then covers the
 * payment class's own entry points, a payment with no wallet, and ticket printing to a paired
 * printer stream. Each call blocks until its channel answers, so the steps run strictly in order.
 */
package com.renlalix.aungbarlay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.torvivel.payment.KBZPay;
import com.torvivel.payment.sdk.callback.CallbackResultActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android does and plays the Dart side on its channels, printing each reply.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppExample {
    /**
     * Package name that the fake PackageInfo is installed and later removed under; the payment
     * steps depend on whether the package manager reports it.
     */
    private static final String WALLET = "com.torvivel.kpaycustomer";

    @Test
    public void run() throws Exception {
        // setup() runs create, start and resume, so the Flutter engine and its channels exist
        // before the first call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

        System.out.println("== LotteryApp");
        call(dart, MainActivity.EVN_CHANNEL, "getPackage", null);
        call(dart, MainActivity.EVN_CHANNEL, "getFlavor", null);
        // An unlisted method name shows how the channel answers a method it does not handle.
        call(dart, MainActivity.EVN_CHANNEL, "getSomethingElse", null);

        System.out.println("== Payment, wallet 3.1.0 installed");
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = WALLET;
        wallet.versionName = "3.1.0";
        // With this package present, kbzMakePayment starts an activity, which the next lines pop
        // and print.
        shadowOf(activity.getPackageManager()).installPackage(wallet);
        Map<String, Object> order = new HashMap<>();
        order.put("mOrderInfo", "appid=kp123&merch_code=200001&nonce_str=abc&prepay_id=P42");
        order.put("mSign", "5F3A9C");
        call(dart, MainActivity.KBZPAY_CHANNEL, "kbzMakePayment", order);
        // getNextStartedActivity removes and returns the intent the payment call launched; if
        // nothing was started it is null and printIntent would throw.
        printIntent("wallet received", shadowOf(activity).getNextStartedActivity());
        // Asked on the original activity before any result exists, so this shows the waiting
        // answer.
        call(dart, MainActivity.KBZPAY_CHANNEL, "kbzQueryPayment", null);

        System.out.println("== The wallet returns a result");
        Intent result = new Intent(activity, CallbackResultActivity.class).putExtra(KBZPay.EXTRA_RESULT, KBZPay.COMPLETED);
        // create() alone is enough because the callback starts its follow-up activity during
        // creation, which the next line collects.
        CallbackResultActivity callback = Robolectric.buildActivity(CallbackResultActivity.class, result).create().get();
        Intent back = shadowOf(callback).getNextStartedActivity();
        // The intent the callback started launches a second MainActivity, and the result is read
        // there, not on the first one.
        MainActivity returned = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        DartExecutor returnedDart = returned.getFlutterEngine().getDartExecutor();
        // The listener is attached only after setup, yet the status still prints, because the
        // stream emits it when a listener attaches.
        returnedDart.listen(MainActivity.STREAM, null, event -> System.out.println("kbzPaymentCallback -> " + event));
        call(returnedDart, MainActivity.KBZPAY_CHANNEL, "kbzQueryPayment", null);

        System.out.println("== KBZPay's own calls");
        // Request code 7 comes back in forResult.requestCode, which shows startPay starts its
        // activity for a result.
        KBZPay.startPay(activity, "appid=kp123&prepay_id=P42&sign=5F3A9C&sign_type=SHA256", 7);
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        printIntent("startPay for result " + forResult.requestCode, forResult.intent);
        KBZPay.mandate(activity, "kp123", "T1", "SHOP", "C-9", "", "https://merchant.example/notify?a=1");
        printIntent("mandate", shadowOf(activity).getNextStartedActivity());
        KBZPay.mandatePay(activity, "P42", "a=b&c", "APP");
        printIntent("mandatePay", shadowOf(activity).getNextStartedActivity());

        System.out.println("== Payment, no wallet installed");
        // Removing the package sends the same order down the no-wallet path, which answers with a
        // dialog instead of an intent.
        shadowOf(activity.getPackageManager()).removePackage(WALLET);
        call(dart, MainActivity.KBZPAY_CHANNEL, "kbzMakePayment", order);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The message view is found by resource name at run time, since its generated id is not
        // referenced here.
        int messageId = activity.getResources().getIdentifier("message", "id", activity.getPackageName());
        System.out.println("dialog says: " + ((TextView) dialog.findViewById(messageId)).getText());

        System.out.println("== Print a ticket");
        PipedInputStream received = PosPrintTest.grantAndPairPrinter(activity);
        Map<String, Object> ticket = PosPrintTest.ticket("12,345,678,901,234", "AB-2026-0001-77");
        call(dart, MainActivity.POS_CHANNEL, "posPrint", ticket);
        // available() counts only bytes already written; they are complete because call returns
        // only after posPrint answers once printing is done.
        byte[] bytes = new byte[received.available()];
        received.read(bytes);
        System.out.println("printer received " + bytes.length + " bytes; QR data among them: "
                + new String(bytes, StandardCharsets.ISO_8859_1).contains("https://lottery.example/check?tickets=12,345,678,901,234"));
        // Reprints the same ticket map with billOrder replaced by a shorter value and prints that
        // reply.
        ticket.put("billOrder", "AB-2026");
        call(dart, MainActivity.POS_CHANNEL, "posPrint", ticket);
    }

    // Waits for the answer, which posPrint sends from the main thread once printing is done.
    private static void call(DartExecutor dart, String channel, String method, Object arguments) throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        dart.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(channel + " " + method + " -> " + result);
                answered.countDown();
            }

            @Override
            public void notImplemented() {
                System.out.println(channel + " " + method + " -> not implemented");
                answered.countDown();
            }
        });
        // Polls in 10 ms steps, idling the main looper each time so work posted to the main
        // thread, including the reply, actually runs; without idling, such a reply would never
        // count the latch down.
        while (!answered.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printIntent(String what, Intent intent) {
        // The component must be set, as it is on explicit intents; a missing data URI prints as
        // "null".
        System.out.println(what + ": " + intent.getComponent().getClassName() + " " + intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                System.out.println("    " + key + " = " + extras.get(key));
            }
        }
    }
}
