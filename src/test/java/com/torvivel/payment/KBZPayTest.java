/*
 * Tests the payment SDK's entry points directly on a Robolectric MainActivity, with the wallet
 * simulated by installing a package of a chosen version on the shadowed package manager. Each test
 * calls startPay, mandate or mandatePay and then reads either the next started intent or the
 * latest dialog's message, comparing it with the app's own string resources. The version test
 * shows the SDK's choices: no package gives the install dialog, an unparsable version or a 2.x
 * wallet for mandatePay gives the low-level dialog, and the major version picks the gateway class.
 * The last test builds an APK-like zip so the SDK can read its data key.
 */
package com.torvivel.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import com.renlalix.aungbarlay.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class KBZPayTest {
    private static final String WALLET = "com.torvivel.kpaycustomer";

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Installing again under the same package name replaces the version the SDK sees, which
     * versionGateChoosesGatewayOrDialog relies on as it steps through versions.
     */
    private void installWallet(String versionName) {
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = WALLET;
        wallet.versionName = versionName;
        shadowOf(activity.getPackageManager()).installPackage(wallet);
    }

    private String text(Dialog dialog, String idName) {
        // Resolves the view id by name from the app's resources.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String string(String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    @Test
    public void versionGateChoosesGatewayOrDialog() {
        KBZPay.startPay(activity, "order", "sign", "SHA256");
        // With no wallet installed nothing is started, and the install dialog's message is
        // app_not_find.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(string("app_not_find"), text(ShadowDialog.getLatestDialog(), "message"));

        installWallet("2.5.1");
        KBZPay.startPay(activity, "order", "sign", "SHA256");
        assertEquals("com.chinasoft.kbz.ui.activity.PaymentGatewayActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // 2.5.1 is enough for startPay but not for mandatePay, which shows app_level_low instead.
        KBZPay.mandatePay(activity, "P1", "raw", "APP");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(string("app_level_low"), text(ShadowDialog.getLatestDialog(), "message"));

        installWallet("3.0.0");
        KBZPay.startPay(activity, "order", "sign", "SHA256");
        // From 3.0.0 the gateway lives under com.huawei rather than com.chinasoft.
        assertEquals("com.huawei.kbz.ui.activity.PaymentGatewayActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        installWallet("beta.1");
        KBZPay.startPay(activity, "order", "sign", "SHA256");
        // A version that does not parse as numbers is treated like a too-low one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(string("app_level_low"), text(ShadowDialog.getLatestDialog(), "message"));
    }

    @Test
    public void installDialogConfirmOpensDownloadPageAndCloses() {
        KBZPay.mandate(activity, "kp1", "T1", "SHOP", "C1", null, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Download", text(dialog, "confirm"));

        int confirmId = activity.getResources().getIdentifier("confirm", "id", activity.getPackageName());
        // Clicking confirm opens the wallet's download page with ACTION_VIEW and dismisses the
        // dialog.
        dialog.findViewById(confirmId).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.wallet-app.example/", intent.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void startPayForResultSplitsTheSignedRequest() {
        installWallet("2.0.0");
        String request = "appid=kp1&prepay_id=P42&sign=q9Zx+w==&sign_type=SHA256";
        // The single-string form takes a request code and is started for a result.
        KBZPay.startPay(activity, request, 7);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        // Wallet 2.x names its gateway differently from 3.x.
        assertEquals("com.chinasoft.kbz.ui.activity.PaymentGatewayActivity", started.intent.getComponent().getClassName());
        assertEquals(request, started.intent.getStringExtra("EXTRA_RAW_REQUEST"));
        // The order info is the request up to "&sign=", and the sign keeps its "+" and "==" as
        // they are, so the request is split as text, not URL-decoded.
        assertEquals("appid=kp1&prepay_id=P42", started.intent.getStringExtra("EXTRA_ORDER_INFO"));
        assertEquals("q9Zx+w==", started.intent.getStringExtra("EXTRA_SIGN"));
        assertEquals("SHA256", started.intent.getStringExtra("EXTRA_SIGN_TYPE"));
    }

    @Test
    public void mandateAddsOptionalParametersOnlyWhenGiven() {
        installWallet("3.2.0");
        // An empty executeTime and a null notifyUrl are both left out of the URI.
        KBZPay.mandate(activity, "kp1", "T1", "SHOP", "C1", "", null);
        Intent plain = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.huawei.kbz.ui.home.DispatcherActivity", plain.getComponent().getClassName());
        assertEquals("merchant://YOUR_APP_ID?appId=kp1&mandateTemplateId=T1&mctShortCode=SHOP&mctContractNo=C1",
                plain.getDataString());

        KBZPay.mandate(activity, "kp1", "T1", "SHOP", "C1", "20261231", "https://m.example/n?a=1&b=2");
        Uri full = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("20261231", full.getQueryParameter("executeTime"));
        // notifyUrl is encoded into one query value, so its own "&b=2" comes back whole and adds
        // no separate b parameter.
        assertEquals("https://m.example/n?a=1&b=2", full.getQueryParameter("notifyUrl"));
        assertNull(full.getQueryParameter("b"));
    }

    @Test
    public void mandatePayEncodesTheRawRequestTwice() {
        installWallet("3.2.0");
        KBZPay.mandatePay(activity, "P42", "a=b&c", "APP");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Worked example: "=" becomes %3D and then %253D, "&" becomes %26 and then %2526;
        // getQueryParameter undoes only one layer.
        assertEquals("merchant://YOUR_APP_ID?prepayId=P42&rawRequest=a%253Db%2526c&tradeType=APP",
                intent.getDataString());
        assertEquals("a%3Db%26c", intent.getData().getQueryParameter("rawRequest"));
    }

    @Test
    public void dataKeyIsTheValueAfterTheColonOnCertSfThirdLine() throws Exception {
        File apk = File.createTempFile("signed", ".apk");
        apk.deleteOnExit();
        // Writes a zip holding only META-INF/CERT.SF, whose third line carries the value after the
        // colon with spaces around it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/CERT.SF"));
            zip.write("Signature-Version: 1.0\nCreated-By: 1.0 (Android)\nSHA-256-Digest-Manifest:  q9Zx+w== \n"
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Pointing sourceDir at the temp file makes the SDK read this zip as the app's own APK.
        activity.getApplicationInfo().sourceDir = apk.getPath();
        installWallet("3.2.0");

        KBZPay.startPay(activity, "order", "sign", "SHA256");

        // The spaces around the value are trimmed.
        assertEquals("q9Zx+w==", shadowOf(activity).getNextStartedActivity().getStringExtra("EXTRA_DATA_KEY"));
    }
}
