/*
 * Hosts the Flutter UI and answers three method channels: one returns fixed build names, one
 * starts a KBZPay payment and reports whether a result has come back, and one prints a lottery
 * receipt on the first paired Bluetooth ESC/POS printer. A payment outcome arrives as an int
 * intent extra. When it is 0 or -1, a flag is set and an event stream replays the value to Dart
 * listeners. Printing runs on a single background thread: writeOnDrawable draws each receipt field
 * onto a named drawable bitmap, each bitmap becomes printer image data sent with a QR code, and
 * the status code goes back to Dart on the main thread.
 */
package com.renlalix.aungbarlay;

import android.Manifest;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.torvivel.payment.KBZPay;
import com.renlalix.aungbarlay.model.TicketInfo;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends FlutterFragmentActivity {
    /**
     * Event channel name that replays the payment status to Dart; CallbackResultActivity declares
     * the same string.
     */
    public static final String STREAM = "com.renlalix.aungbarlay/kbzPaymentCallback";
    /**
     * Request code sent with the Bluetooth permission request raised in doPrint.
     */
    public static final int PERMISSION_BLUETOOTH = 1;
    /**
     * Sink captured in onListen; nothing is written to it before a Dart listener attaches.
     */
    private EventChannel.EventSink attachEvent;
    /**
     * These names must match the strings the Dart side uses; each one gets its own MethodChannel
     * handler in configureFlutterEngine.
     */
    static final String KBZPAY_CHANNEL = "com.renlalix.aungbarlay/kbzMakePayment";
    static final String EVN_CHANNEL = "LotteryApp";
    static final String POS_CHANNEL = "com.renlalix.aungbarlay/posPrint";
    private MethodChannel channel;
    private MethodChannel channelEvn;
    private MethodChannel channelPos;

    private String mOrderInfo;
    /**
     * Sign type passed unchanged to KBZPay.startPay with every payment request.
     */
    private String mSignType = "SHA256";
    private final Locale locale = new Locale("id", "ID");
    private final DateFormat df = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", locale);
    private final NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
    /**
     * One worker thread, so print jobs queue up and run one after another instead of competing for
     * the printer.
     */
    private final ExecutorService printExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {

        // Registers the generated plugins on this engine before the custom channels below are
        // attached to its messenger.
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        /**
         * EVN CHANNEL
         */
        BinaryMessenger evnMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        channelEvn = new MethodChannel(evnMessenger,
                EVN_CHANNEL);
        // Both known methods answer the same fixed string, and any other method name gets
        // notImplemented, which Dart sees as a MissingPluginException.
        channelEvn.setMethodCallHandler(
                (call, result) -> {
                    // This method is invoked on the main thread.
                    if (call.method.equals("getPackage")) {
                        result.success("production");
                    } else if (call.method.equals("getFlavor")) {
                        result.success("production");
                    }  else {
                        result.notImplemented();
                    }
                }
        );

        /**
         * KBZ PAY
         */
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        channel = new MethodChannel(messenger,
                KBZPAY_CHANNEL);
        channel.setMethodCallHandler(
                (call, result) -> {
                    // This method is invoked on the main thread.
                    if (call.method.equals("kbzMakePayment")) {
                        // Both values come from Dart already prepared; this side neither builds
                        // nor checks the order string or the signature.
                        String orderInfo = call.argument("mOrderInfo");
                        String mSign = call.argument("mSign");

                        Log.d("configureFlutterEngine", "mOrderInfo: " +orderInfo);
                        Log.d("configureFlutterEngine", "mSign: " +mSign);

                        // Hands off to the payment app; the reply on the next line is sent at
                        // once, so success here only means the request was launched, not that the
                        // payment finished.
                        KBZPay.startPay(this, orderInfo, mSign, mSignType);
                        result.success("Call successful. We will open KBZ Pay for you. ^_^");

                    } else if (call.method.equals("kbzQueryPayment")) {

                        // The flag is set only when this activity was started with a status extra
                        // of 0 or -1, so "true" means a result came back, whether success or
                        // failure.
                        if (callBackFromKBZ) {
                            result.success("Call successful. Result is true");
                        } else {
                            result.success("Call successful. Waiting for payment");
                        }

                    } else {
                        result.notImplemented();
                    }
                }
        );

        /**
         * get call back from KBZ Pay
         */
        Log.d("kbzMakePayment","callBackFromKBZ "+callBackFromKBZ);
            // Reads the status that CallbackResultActivity puts on the intent it starts; -100
            // stands for an intent without that extra, such as a normal launch.
            int statusCallBack = getIntent().getIntExtra("statusCallBack", -100);
            Log.d("Callback from KBZ", "statusCallBack: " +statusCallBack);
            // Only 0 (completed) and -1 (failed) count as a callback; any other value leaves the
            // flag false and registers no event stream.
            if(statusCallBack == 0 || statusCallBack == -1) {

                Log.d("kbzMakePayment","callBackFromKBZ doing");
                callBackFromKBZ = true;
            // Uses getFlutterEngine() rather than the parameter; requireNonNull throws a
            // NullPointerException if no engine is attached at this point.
            new EventChannel(Objects.requireNonNull(getFlutterEngine()).getDartExecutor(), STREAM)
                    .setStreamHandler(
                            new EventChannel.StreamHandler() {

                                @Override
                                public void onListen(Object args, final EventChannel.EventSink events) {
                                    Log.w("kpzResultCallback", "Adding listener");
                                    attachEvent = events;
                                    // Sends the status as soon as Dart listens, so a listener that
                                    // attaches after the result arrived still receives it.
                                    attachEvent.success(statusCallBack);
                                }

                                @Override
                                public void onCancel(Object args) {
                                    Log.w("kpzResultCallback", "Cancelling listener");
                                    // The status is also emitted when the listener cancels,
                                    // through the sink saved in onListen.
                                    attachEvent.success(statusCallBack);

                                }
                            }
                    );
        }



        /**
         * POS PRINT
         */
        BinaryMessenger messengerPos = flutterEngine.getDartExecutor().getBinaryMessenger();
        channelPos = new MethodChannel(messengerPos,
                POS_CHANNEL);
        channelPos.setMethodCallHandler(
                (call, result) -> {
                    // This method is invoked on the main thread.							
                    if (call.method.equals("posPrint")) {
                        //get parameters 
                        String tickets  = call.argument("tickets");
                        String totalAmount = call.argument("totalAmount");
                        String billOrder = call.argument("billOrder");
                        String drawPeriod = call.argument("drawPeriod");
                        String customerName = call.argument("customerName");
                        String customerNo = call.argument("customerNo");
                        String customerNrc = call.argument("customerNrc");
                        String buyingTime = call.argument("buyingTime");
                        String channelPayment = call.argument("channelPayment");
                        // Base of the QR link; doPrint appends the receipt query string directly
                        // to it, so any separator must already be part of this value.
                        String linkQr = call.argument("linkQr");

                        Log.d("linkQr = ", linkQr);
                        Log.d("tickets = ", tickets);
                        Log.d("totalAmount = ", totalAmount);
                        Log.d("billOrder = ", billOrder);
                        Log.d("drawPeriod = ", drawPeriod);
                        Log.d("customerName = ", customerName);
                        Log.d("customerNo = ", customerNo);
                        Log.d("customerNrc = ", customerNrc);
                        Log.d("buyingTime = ", buyingTime);
                        Log.d("channelPayment = ", channelPayment);

                        // The arguments are copied into a TicketInfo so the background print job
                        // works on its own object rather than on the channel call.
                        TicketInfo ticketInfo = new TicketInfo();
                        ticketInfo.setLinkQr(linkQr);
                        ticketInfo.setBillOrder(billOrder);
                        ticketInfo.setBuyingTime(buyingTime);
                        ticketInfo.setTickets(tickets);
                        ticketInfo.setChannelPayment(channelPayment);
                        ticketInfo.setCustomerName(customerName);
                        ticketInfo.setCustomerNo(customerNo);
                        ticketInfo.setCustomerNrc(customerNrc);
                        ticketInfo.setDrawPeriod(drawPeriod);
                        ticketInfo.setTotalAmount(totalAmount);

                        // Printing blocks on Bluetooth I/O, so it runs off the main thread; the
                        // reply is posted back with runOnUiThread because Flutter method results
                        // must be sent on the platform thread.
                        printExecutor.execute(() -> {
                            int status = doPrint(ticketInfo);

                            runOnUiThread(() -> result.success(status));
                        });
                    }  else {
                        result.notImplemented();
                    }
                }
        );

    }

    /**
     * Shared between the intent check in configureFlutterEngine and the kbzQueryPayment handler;
     * it starts false for each new activity instance.
     */
    boolean callBackFromKBZ = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

    }

    private String createRandomStr() {
        // Digits of a random long's absolute value; Math.abs(Long.MIN_VALUE) stays negative, so in
        // that single case the string starts with "-".
        return Long.toString(Math.abs(new Random().nextLong()));
    }

    private String createTimestamp() {
        // The division by 1000 is done on longs before widening to double, so milliseconds are
        // dropped; for example, 5999 ms gives 5, which is then cast to int.
        double time = Calendar.getInstance().getTimeInMillis() / 1000;
        return Integer.toString((int) time);
    }

    private static OutputStream outputStream;
    private static BluetoothSocket btsocket;

    /**
     * Returns 0 when the receipt was sent, -10 when Bluetooth permission is missing (a request is
     * raised on the UI thread), -9 when no paired printer is found, and -1 for any exception,
     * including failures while drawing fields or talking to the printer. It runs on printExecutor,
     * so UI work inside goes through runOnUiThread.
     */
    public int doPrint(TicketInfo ticketInfo) {
        try {
            // Check permission
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                // Request for permission
                runOnUiThread(() -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, PERMISSION_BLUETOOTH));
                return -10;
            }else {
                // Takes the first entry from the library's list of paired Bluetooth printers; null
                // means none was found.
                BluetoothConnection selectedDevice = BluetoothPrintersConnections.selectFirstPaired();
                if (selectedDevice != null) {
                    BitmapDrawable drawableTicks;

                        // More than three comma-separated numbers switch to the multi-line layout.
                        // For example, "11,22,33,44" splits into 4 parts and uses ticket_number3,
                        // while "11,22" uses ticket_number2 on a single line.
                        if(ticketInfo.getTickets().split(",").length > 3){
                            drawableTicks = writeOnDrawable("ticket_number3", ticketInfo.getTickets(),-1.f, -1.f);
                        } else {
                            drawableTicks = writeOnDrawable("ticket_number2", ticketInfo.getTickets(),-1.f, -1.f);
                        }

                    // Each field is drawn onto its own drawable resource, named here, which serves
                    // as a labelled background; -1 for both coordinates selects the default
                    // positions in writeOnDrawable.
                    BitmapDrawable drawableTotalAmount = writeOnDrawable("amount", ticketInfo.getTotalAmount() + " MMK",-1.f, -1.f);
                    BitmapDrawable drawableDrawPeriod = writeOnDrawable("draw_period", ticketInfo.getDrawPeriod(),-1.f, -1.f);
                    // Empty text, so only the title artwork is printed.
                    BitmapDrawable drawableTranInfoTitle = writeOnDrawable("transaction_info", "",-1.f, -1.f);
                    BitmapDrawable drawableCustomerNo = writeOnDrawable("customer_no", ticketInfo.getCustomerNo(),-1.f, -1.f);
                    BitmapDrawable drawableCustomerNRC = writeOnDrawable("nrc", ticketInfo.getCustomerNrc(),-1.f, -1.f);
                    BitmapDrawable drawableBuyingTime = writeOnDrawable("buying_time", ticketInfo.getBuyingTime(),-1.f, -1.f);
                    // This branch of writeOnDrawable splits the value on "-" and needs at least
                    // four parts; with fewer, an exception ends the job with -1.
                    BitmapDrawable drawableBillOrder = writeOnDrawable("bill_oder2", ticketInfo.getBillOrder(),-1.f, -1.f);
                    BitmapDrawable drawableChannel = writeOnDrawable("channel_payment", ticketInfo.getChannelPayment(),-1.f, -1.f);
                    // Printer settings for the library: 203 dpi, 48 mm printable width and 32
                    // characters per line.
                    EscPosPrinter printer = new EscPosPrinter(selectedDevice, 203, 48f, 32);

                    // Values are concatenated without URL encoding, so the commas in tickets and
                    // any spaces in the time enter the QR payload as they are.
                    final String urlData = "tickets="+ticketInfo.getTickets() +"&msisdn="+ticketInfo.getCustomerNo() +"&nrc="+ticketInfo.getCustomerNrc() +"&drawPeriod="+ticketInfo.getDrawPeriod() +"&buyingTime="+ticketInfo.getBuyingTime()+"&amount="+ticketInfo.getTotalAmount() +"&billOrder="+ticketInfo.getBillOrder() +"&channel="+ticketInfo.getChannelPayment();
                    // Base64 form of the same data, written only to the log.
                    String encodeUrl = Base64.encodeToString(urlData.getBytes("UTF-8"), Base64.DEFAULT);
                    Log.d("encodeUrl", "encodeUrl: " +encodeUrl);
                    // The QR code carries linkQr followed directly by the raw query string, not
                    // its Base64 form.
                    final String urlQrCode = ticketInfo.getLinkQr() + urlData;
                    Log.d("urlQrCode", "urlQrCode: " +urlQrCode);

                    try {
                    // In the library's markup, [C] and [L] set centre and left alignment, <qrcode>
                    // prints a QR code, and <img> takes the hex image data that
                    // bitmapToHexadecimalString produces for each drawable.
                    printer
                            .printFormattedText("[C]" +
                                    "<img>[C]https://lottery.example/\n"
                                    + "[L]\n" +
                                    "[C]<qrcode>"+urlQrCode+"</qrcode>\n" +
                                    "[L]\n" +
                                             "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, drawableTicks) + "</img>\n"+
                                    "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, drawableTotalAmount) + "</img>\n" +
                                    "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, drawableDrawPeriod) + "</img>\n" +
                                    "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, drawableTranInfoTitle) + "</img>\n" +
                                    "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, drawableCustomerNo) + "</img>\n" +
                                    "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, drawableCustomerNRC) + "</img>\n" +
                                    "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, drawableBuyingTime) + "</img>\n" +
                                    "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, drawableBillOrder) + "</img>\n" +
                                    "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, drawableChannel) + "</img>\n" +
                                    "[L]\n[C]--------------------------------\n"
                    );
                    } finally {
                        // Runs even when printing throws, so the Bluetooth connection is closed
                        // before the exception reaches the outer catch.
                        printer.disconnectPrinter();
                    }
                    return 0;
                } else {
                    // The toast has to be shown from the main thread because this method runs on
                    // the print executor.
                    runOnUiThread(() -> Toast.makeText(this, "No printer was connected!", Toast.LENGTH_SHORT).show());
                    return -9;
                }
            }
        } catch (Exception e) {
            Log.e("APP", "Can't print", e);
            return -1;
        }
    }

    /**
     * Decodes Base64 image bytes into a Bitmap; a decoding exception, or bytes that do not form an
     * image, gives null.
     */
    public Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    private Bitmap convertTextToImage() throws IOException {

        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        String text = "This \nis \nmultiline";

        final int textColor = Color.WHITE;

        Rect textRect= new Rect();
        final TextPaint paint = new TextPaint()
                {
                    {
                        setColor(textColor);
                        setTextAlign(Paint.Align.LEFT);
                        setTextSize(20);
                        setAntiAlias(true);
                    }
                };
        paint.getTextBounds(text,0,text.length(),textRect);

        StaticLayout mTextLayout =
                new StaticLayout(text, paint, textRect.width(), Layout.Alignment.ALIGN_NORMAL,1.0f,0.0f,false);

        int maxWidth = -1;
        for (int i = 0; i < mTextLayout.getLineCount(); i++) {
            if (maxWidth < mTextLayout.getLineWidth(i)) {
                maxWidth = (int)mTextLayout.getLineWidth(i);
            }
        }
        Bitmap bmpWithBorder = Bitmap.createBitmap(maxWidth, mTextLayout.getHeight(), bitmapConfig);
        bmpWithBorder.eraseColor(0xff000000);
        return bmpWithBorder;
    }

    /**
     * Loads the drawable named drawableName, draws text onto a mutable copy and returns it; text
     * size and position depend on which name is given. The y argument is read only in the bill
     * order branch, where -1 means the default baseline.
     */
    public  BitmapDrawable writeOnDrawable(String drawableName, String text,float x, float y){
        // Resolved by name at runtime; an unknown name gives 0, decodeResource then returns null
        // and copy throws, which doPrint reports as -1.
        int resId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
        // Bitmaps decoded from resources are immutable, and a Canvas needs a mutable one, hence
        // the copy.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        // Default size for the plain fields; the branches below override it.
        paint.setTextSize(65);

        Canvas canvas = new Canvas(bitmap);

        if(Objects.equals(drawableName, "bill_oder2")) { //Bill order

            paint.setTextSize(60);
            // For example, "AB-12-34-56" draws "12-34-56" on the left below the centre and "AB-"
            // right-aligned above it; any parts after the fourth are dropped.
            String[] strings = text.split("-");
            String splitText = strings[0] + "-";
            String valBillOrder = strings[1] + "-" + strings[2] + "-" + strings[3];

            // With y at -1, the baseline sits 50 px below the bitmap's vertical centre.
            canvas.drawText(valBillOrder, 0, y == -1.f ? bitmap.getHeight() / 2.0f + 50 : y, paint);

            paint.setTextAlign(Paint.Align.RIGHT);
            // The x position is the bitmap width minus half of descent plus ascent, minus a
            // further 20 px.
            canvas.drawText(splitText, bitmap.getWidth() - (paint.descent() + paint.ascent()) / 2 - 20, bitmap.getHeight() / 2.0f - 50, paint);

        }else if(Objects.equals(drawableName, "ticket_number2")){
            paint.setTextSize(70);
            // Drawn as one line from the left edge, so a long list is not wrapped.
            canvas.drawText(text, 0, bitmap.getHeight() / 2.0f + 60, paint);
        }
        else if(Objects.equals(drawableName, "ticket_number3")){
            
            paint.setTextSize(70);
            int index;
            String[] strings = text.split(",");
            String txtLine1 = "";
            String txtLine2 = "";
            String txtLine3 = "";
            String txtLine4 = "";

            for (index = 0; index < strings.length; index++) {

                if(index < 3){
                    txtLine1 = txtLine1 + strings[index] + ", ";
                }else if(index < 6){
                    txtLine2 = txtLine2 + strings[index] + ", ";
                } else if(index < 9){
                    txtLine3 = txtLine3 + strings[index] + ", ";
                }else{
                    txtLine4 = txtLine4 + strings[index] + ", ";
                }

            }



            // The four lines sit 100 px apart, starting 80 px above the vertical centre.
            canvas.drawText(txtLine1, 0, bitmap.getHeight() / 2.0f - 80, paint);
            canvas.drawText(txtLine2, 0, bitmap.getHeight() / 2.0f + 20, paint);
            canvas.drawText(txtLine3, 0, bitmap.getHeight() / 2.0f + 120, paint);
            canvas.drawText(txtLine4, 0, bitmap.getHeight() / 2.0f + 220, paint);
        } else{

            // Buying time and NRC use size 55 instead of the default 65.
            if(Objects.equals(drawableName, "buying_time")) {
                paint.setTextSize(55);
            }else if(Objects.equals(drawableName, "nrc")){
                paint.setTextSize(55);
            }

            // Data
            paint.setTextAlign(Paint.Align.RIGHT);
            // Right-aligned, so the value ends near the right edge of the background, with its
            // baseline 20 px below the centre.
            canvas.drawText(text, bitmap.getWidth() - (paint.descent() + paint.ascent()) / 2 - 20, bitmap.getHeight() / 2.0f + 20, paint);
        }

        // Wrapped with the activity's resources so the drawable takes on the display density.
        return new BitmapDrawable(getResources(), bitmap);
    }

}
