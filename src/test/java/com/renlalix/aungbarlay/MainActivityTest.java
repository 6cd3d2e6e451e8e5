/*
 * Tests MainActivity's Flutter channels under Robolectric by invoking them through the engine's
 * DartExecutor and capturing each answer in a Reply. The tests cover the environment channel's
 * answers, the intent kbzMakePayment builds for an installed wallet, and a wallet result's path
 * through CallbackResultActivity into a new MainActivity, its event stream and kbzQueryPayment.
 * Replies are read as soon as invokeMethod returns, so the tests rely on handlers answering
 * synchronously on the calling thread.
 */
package com.renlalix.aungbarlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.torvivel.payment.KBZPay;
import com.torvivel.payment.sdk.callback.CallbackResultActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Collects what a channel answers, as the Dart side would see it. */
    static class Reply implements MethodChannel.Result {
        /**
         * Stays null when the channel answers notImplemented, so tests check the flag for that
         * case instead.
         */
        Object value;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }

    static Reply call(MainActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // No looper idling happens here, unlike the printing helper in AppExample; an answer
        // posted for later would leave the Reply empty.
        activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    /**
     * A null intent gives a plain launch; the wallet test passes the intent the callback started,
     * so the activity sees what the wallet sent.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void lotteryAppAnswersProductionAndNothingElse() {
        MainActivity activity = start(null);
        assertEquals("production", call(activity, MainActivity.EVN_CHANNEL, "getPackage", null).value);
        assertEquals("production", call(activity, MainActivity.EVN_CHANNEL, "getFlavor", null).value);
        // getVersion must fall through to notImplemented, so the channel answers only the names it
        // lists.
        assertTrue(call(activity, MainActivity.EVN_CHANNEL, "getVersion", null).notImplemented);
    }

    @Test
    public void kbzMakePaymentStartsTheWalletGateway() {
        MainActivity activity = start(null);
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.torvivel.kpaycustomer";
        wallet.versionName = "3.1.0";
        // Registering the wallet package is what lets kbzMakePayment find the wallet and start it.
        shadowOf(activity.getPackageManager()).installPackage(wallet);
        Map<String, Object> order = new HashMap<>();
        order.put("mOrderInfo", "appid=kp1&prepay_id=P42");
        order.put("mSign", "5F3A");

        Reply reply = call(activity, MainActivity.KBZPAY_CHANNEL, "kbzMakePayment", order);

        assertEquals("Call successful. We will open KBZ Pay for you. ^_^", reply.value);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.torvivel.kpaycustomer", intent.getComponent().getPackageName());
        assertEquals("com.huawei.kbz.ui.activity.PaymentGatewayActivity", intent.getComponent().getClassName());
        assertEquals("appid=kp1&prepay_id=P42", intent.getStringExtra("EXTRA_ORDER_INFO"));
        assertEquals("5F3A", intent.getStringExtra("EXTRA_SIGN"));
        // The sign type, package name, version, sign key and empty data key are not in the order
        // map, so these lines check values the activity adds on its own.
        assertEquals("SHA256", intent.getStringExtra("EXTRA_SIGN_TYPE"));
        assertEquals("com.renlalix.aungbarlay", intent.getStringExtra("EXTRA_PACKAGE_NAME"));
        assertEquals("1.0.0", intent.getStringExtra("EXTRA_PACKAGE_VERSION"));
        assertEquals("UnknownSign", intent.getStringExtra("EXTRA_SIGN_KEY"));
        assertEquals("", intent.getStringExtra("EXTRA_DATA_KEY"));
    }

    @Test
    public void walletResultReachesTheStreamAndTheQuery() {
        MainActivity waiting = start(null);
        // Before any wallet result the query reports waiting, which sets the baseline for the
        // loop.
        assertEquals("Call successful. Waiting for payment",
                call(waiting, MainActivity.KBZPAY_CHANNEL, "kbzQueryPayment", null).value);

        // Each pair maps a wallet result code to the status expected on the stream, for example
        // COMPLETED to 0 and FAIL to -1.
        int[][] resultToStatus = {{KBZPay.COMPLETED, 0}, {KBZPay.FAIL, -1}};
        for (int[] pair : resultToStatus) {
            Intent fromWallet = new Intent(waiting, CallbackResultActivity.class)
                    .putExtra(KBZPay.EXTRA_RESULT, pair[0])
                    .putExtra(KBZPay.EXTRA_FAIL_MSG, "cancelled");
            CallbackResultActivity callback =
                    Robolectric.buildActivity(CallbackResultActivity.class, fromWallet).create().get();
            // The callback activity finishes itself during create, after handing the result on to
            // MainActivity.
            assertTrue(callback.isFinishing());
            Intent back = shadowOf(callback).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

            MainActivity returned = start(back);
            DartExecutor dart = returned.getFlutterEngine().getDartExecutor();
            List<Object> events = new ArrayList<>();
            dart.listen(MainActivity.STREAM, null, events::add);
            // The list holds exactly one status even though the listener was attached after setup,
            // so the result is replayed on listen.
            assertEquals(List.of(pair[1]), events);
            // The same text is expected after FAIL as after COMPLETED.
            assertEquals("Call successful. Result is true",
                    call(returned, MainActivity.KBZPAY_CHANNEL, "kbzQueryPayment", null).value);
        }
    }
}
