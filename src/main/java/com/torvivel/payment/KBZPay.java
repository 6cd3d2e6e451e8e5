package com.torvivel.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.torvivel.payment.dialog.ConfirmDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class KBZPay {

    /**
     * Public status codes; CANCEL (3), FAIL (2) and COMPLETED (1) are distinct ints.
     */
    public static final int CANCEL = 3;

    public static final int FAIL = 2;

    public static final String EXTRA_APPID = "EXTRA_APPID";

    public static final String EXTRA_FAIL_MSG = "EXTRA_FAIL_MSG";

    public static final String EXTRA_MERCH_CODE = "EXTRA_MERCH_CODE";

    public static final String EXTRA_ORDER_ID = "EXTRA_ORDER_ID";

    public static final String EXTRA_RESULT = "EXTRA_RESULT";

    public static final int COMPLETED = 1;

    private KBZPay () {
    }

    // Reads the value after ':' on the third line of the APK's META-INF/CERT.SF entry.
    private static String readCertSignature (Context context) {
        // The host's own installed APK is opened as a zip archive, so the result describes the
        // calling app, not the wallet.
        String apkPath = context.getApplicationInfo().sourceDir;
        // Stays "" when no entry matches, when the matching entry reports a size of zero or less,
        // or when an IOException occurs.
        String key = "";
        ZipFile file = null;
        try {
            file = new ZipFile(apkPath);
            Enumeration<? extends ZipEntry> enumeration = file.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = enumeration.nextElement();
                // startsWith also accepts longer names with this prefix, and only the first match
                // in archive order is used.
                if (zipEntry.getName().startsWith("META-INF/CERT.SF")) {
                    if (zipEntry.getSize() > 0L) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(file.getInputStream(zipEntry)));
                        br.readLine();
                        br.readLine();
                        key = br.readLine();
                        // A third line "Name: value" yields "value". With no colon, indexOf gives
                        // -1, so substring(0) keeps the whole trimmed line.
                        key = key.substring(key.indexOf(":") + 1).trim();
                        br.close();
                    }
                    // Stops after the first matching entry, whether or not it was read.
                    break;
                }
            }
        } catch (IOException e) {
            Log.e("KBZPay", Log.getStackTraceString(e));
        } finally {
            // The archive is closed on every path, and a failure to close is only logged.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    Log.e("KBZPay", Log.getStackTraceString(e));
                }
            }
        }

        return key;
    }

    private static void showInstallDialog (Activity activity, boolean notInstalled) {
        // Posted to the UI thread because startPay and isPayAppReady may be called from any
        // thread, and dialogs must be built on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Style and strings are looked up by name in the host app's resources. So
                // "common_dialog", "app_not_find" and "app_level_low" must exist there, or
                // getIdentifier returns 0.
                int style = activity.getResources()
                        .getIdentifier("common_dialog", "style", activity.getPackageName());
                String message = null;
                // notInstalled picks the message: true for a missing package, false for an
                // installed but too-old one.
                if (notInstalled) {
                    message = activity.getResources()
                            .getString(activity.getResources()
                                    .getIdentifier("app_not_find", "string", activity.getPackageName()));
                } else {
                    message = activity.getResources()
                            .getString(activity.getResources()
                                    .getIdentifier("app_level_low", "string", activity.getPackageName()));
                }
                ConfirmDialog confirmDialog = new ConfirmDialog(activity, style, message, "Download");
                confirmDialog.setListener(new ConfirmDialog.Listener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        Uri uri = Uri.parse("https://www.wallet-app.example/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK lets the view intent start outside the activity's current task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                });
                confirmDialog.show();
            }
        });

    }

    // Puts the part before "sign=" as order info, then extracts sign and sign_type.
    private static void putSignParams (Intent intent, String info) {
        // Points at the character just before "sign=", normally '&'. For
        // "a=1&b=2&sign=XYZ&sign_type=RSA", indexOf is 8, so signIndex is 7 and the order info is
        // "a=1&b=2". "sign=" must be present and not at index 0, or signIndex is negative and
        // substring throws.
        int signIndex = info.indexOf("sign=") - 1;
        intent.putExtra("EXTRA_ORDER_INFO", info.substring(0, signIndex));
        // The rest starts with that '&', so the first split piece is "" and matches neither key.
        String[] signParams = info.substring(signIndex).split("&");
        for (String param : signParams) {
            // The limit of 2 keeps any '=' inside a value, such as trailing padding on the sign.
            String[] pair = param.split("=", 2);
            if (TextUtils.equals(pair[0], "sign")) {
                intent.putExtra("EXTRA_SIGN", pair[1]);
            } else if (TextUtils.equals(pair[0], "sign_type")) {
                intent.putExtra("EXTRA_SIGN_TYPE", pair[1]);
            }
        }
    }

    /**
     * Used by both mandate calls, which need major version 3 or above, a stricter rule than
     * startPay's 2.
     */
    private static boolean isPayAppReady (Activity activity) {
        if (!isPackageInstalled(activity, "com.torvivel.kpaycustomer")) {
            showInstallDialog(activity, true);
            return false;
        }
        if (!isVersionThreeOrAbove(activity)) {
            showInstallDialog(activity, false);
            return false;
        }
        return true;
    }

    private static Signature[] getSignatures (Context context, String packageName) {
        // Returns null for a null or empty name, or an unknown package; getSignatureHash treats
        // null and an empty array alike.
        if (null == packageName || packageName.length() == 0 ) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (packageInfo == null) {
            return null;
        }
        return packageInfo.signatures;
    }

    private static String getSignatureHash (Context context) {
        Signature[] signatures = getSignatures(context, context.getPackageName());
        if (signatures == null || signatures.length == 0) {
            return "UnknownSign";
        }
        // Only the first signature is hashed; with none, the fixed text "UnknownSign" is sent
        // instead.
        return Sha256Util.sha256(signatures[0].toString());
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String getVersionName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            // The host's own version name, not the wallet's; any exception gives
            // "UnknownVersionName".
            return packInfo.versionName;
        } catch (Exception e) {
            return "UnknownVersionName";
        }
    }

    private static boolean isVersionTwoOrAbove(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo("com.torvivel.kpaycustomer", 0);
            String version = packInfo.versionName;
            // The major version is the text before the first dot: "3.1.0" gives 3, so this is true
            // and isVersionThreeOrAbove is true; "2.9" gives 2. A missing package, a null
            // versionName or a non-numeric major all land in the catch and give false.
            String majorVersion = version.split("\\.")[0];
            if (Integer.valueOf(majorVersion) >= 2) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isVersionThreeOrAbove(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo("com.torvivel.kpaycustomer", 0);
            String version = packInfo.versionName;
            String majorVersion = version.split("\\.")[0];
            if (Integer.valueOf(majorVersion) >= 3) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }


    public static void mandate(Activity activity, String appId, String mandateTemplateId,
                               String mctShortCode, String mctContractNo, String executeTime, String notifyUrl) {
        if (!isPayAppReady(activity)) {
            return;
        }

        Intent intent = new Intent();
        intent.setClassName("com.torvivel.kpaycustomer", "com.huawei.kbz.ui.home.DispatcherActivity");
        // appId, mandateTemplateId, mctShortCode and mctContractNo are appended without encoding,
        // so they must not contain '&', '=' or '#'.
        String dataStr = "merchant://"
                + "YOUR_APP_ID" + "?appId=" + appId + "&mandateTemplateId="
                + mandateTemplateId + "&mctShortCode=" + mctShortCode + "&mctContractNo=" + mctContractNo;
        // Optional parameters are left out when null or empty.
        if (!TextUtils.isEmpty(executeTime)) {
            dataStr = dataStr + "&executeTime=" + executeTime;
        }
        if (!TextUtils.isEmpty(notifyUrl)) {
            // The notify URL is encoded so its own ':', '/', '?' and '&' stay inside one query
            // value.
            dataStr = dataStr + "&notifyUrl=" + Uri.encode(notifyUrl);
        }
        intent.setData(Uri.parse(dataStr));
        activity.startActivity(intent);
    }

    public static void mandatePay (Activity activity, String prepayId, String rawRequest, String tradeType) {
        if (!isPayAppReady(activity)) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName("com.torvivel.kpaycustomer", "com.huawei.kbz.ui.home.DispatcherActivity");
        // rawRequest is encoded twice: "a&b" becomes "a%26b", then "a%2526b", so one decoding when
        // the query is read still leaves it encoded once.
        intent.setData(Uri.parse(String.format("merchant://%s?prepayId=%s&rawRequest=%s&tradeType=%s",
                "YOUR_APP_ID", prepayId,
                Uri.encode(Uri.encode(rawRequest)), tradeType)));
        activity.startActivity(intent);
    }

    public static void startPay (Activity activity, String prepayId, int requestCode) {
        // Stays false when the package exists but is below version 2, so the dialog shows the
        // too-old message.
        boolean notInstalled = false;
        if (isPackageInstalled(activity, "com.torvivel.kpaycustomer")) {
            if (isVersionTwoOrAbove(activity)) {
                Intent intent = new Intent();
                // Major version 3 or above picks the first gateway activity name; version 2 picks
                // the other.
                intent.setClassName("com.torvivel.kpaycustomer", isVersionThreeOrAbove(activity)
                        ? "com.huawei.kbz.ui.activity.PaymentGatewayActivity" : "com.chinasoft.kbz.ui.activity.PaymentGatewayActivity");
                // prepayId is sent whole and is also split by putSignParams into order info, sign
                // and sign type, so it must contain "sign=".
                intent.putExtra("EXTRA_RAW_REQUEST", prepayId);
                putSignParams(intent, prepayId);
                intent.putExtra("EXTRA_PACKAGE_NAME", activity.getPackageName());
                intent.putExtra("EXTRA_PACKAGE_VERSION", getVersionName(activity));
                intent.putExtra("EXTRA_SIGN_KEY", getSignatureHash(activity));
                intent.putExtra("EXTRA_DATA_KEY", readCertSignature(activity));
                // Started for a result, so the outcome comes back through the caller's
                // onActivityResult with this requestCode.
                activity.startActivityForResult(intent, requestCode);
            } else {
                showInstallDialog(activity, notInstalled);
            }
        } else {
            notInstalled = true;
            showInstallDialog(activity, notInstalled);
        }
    }

    /**
     * Same checks and activity choice as the other startPay, but with no result expected.
     */
    public static void startPay (Activity activity, String orderId, String merchCode, String appId) {
        boolean notInstalled = false;
        if (isPackageInstalled(activity, "com.torvivel.kpaycustomer")) {
            if (isVersionTwoOrAbove(activity)) {
                Intent intent = new Intent();
                String activityName;
                if (isVersionThreeOrAbove(activity)) {
                    activityName = "com.huawei.kbz.ui.activity.PaymentGatewayActivity";
                } else {
                    activityName = "com.chinasoft.kbz.ui.activity.PaymentGatewayActivity";
                }
                intent.setClassName("com.torvivel.kpaycustomer", activityName);
                // Here the extra slots hold other inputs: merchCode goes under EXTRA_SIGN, appId
                // under EXTRA_SIGN_TYPE and orderId under EXTRA_ORDER_INFO. No raw request extra
                // is sent.
                intent.putExtra("EXTRA_SIGN", merchCode);
                intent.putExtra("EXTRA_SIGN_TYPE", appId);
                intent.putExtra("EXTRA_ORDER_INFO", orderId);
                intent.putExtra("EXTRA_PACKAGE_NAME", activity.getPackageName());
                intent.putExtra("EXTRA_PACKAGE_VERSION", getVersionName(activity));
                // Signature hash and CERT.SF value are worked out again on each call, so every
                // launch reopens the host APK.
                intent.putExtra("EXTRA_SIGN_KEY", getSignatureHash(activity));
                intent.putExtra("EXTRA_DATA_KEY", readCertSignature(activity));
                activity.startActivity(intent);
            } else {
                showInstallDialog(activity, notInstalled);
            }
        } else {
            notInstalled = true;
            showInstallDialog(activity, notInstalled);
        }

    }
}
