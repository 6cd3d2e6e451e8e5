// Replacement for the ESC/POS printer library's printer (not served): connects to the printer when
// made and stays connected until disconnectPrinter; prints formatted text line by line, where [L],
// [C] or [R] at a line's start aligns it, <img>HEX</img> sends raster bytes and <qrcode>DATA</qrcode>
// has the printer draw a QR code.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class EscPosPrinter {
    private static final String ALIGNMENTS = "LCR";

    private final BluetoothConnection connection;
    private final int printerDpi;
    private final float printerWidthMM;

    public EscPosPrinter(BluetoothConnection connection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) throws IOException {
        this.connection = connection;
        this.printerDpi = printerDpi;
        this.printerWidthMM = printerWidthMM;
        connection.connect();
    }

    // The printable width in dots.
    public int getPrinterWidthPx() {
        return (int) (printerWidthMM * printerDpi / 25.4f);
    }

    public void printFormattedText(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1B, 0x40});
        for (String line : text.split("\n", -1)) {
            if (line.length() >= 3 && line.charAt(0) == '[' && line.charAt(2) == ']'
                    && ALIGNMENTS.indexOf(line.charAt(1)) >= 0) {
                out.write(new byte[]{0x1B, 0x61, (byte) ALIGNMENTS.indexOf(line.charAt(1))});
                line = line.substring(3);
            }
            if (line.startsWith("<img>") && line.endsWith("</img>")) {
                out.write(hexToBytes(line.substring(5, line.length() - 6)));
            } else if (line.startsWith("<qrcode>") && line.endsWith("</qrcode>")) {
                writeQrCode(out, line.substring(8, line.length() - 9).getBytes(StandardCharsets.UTF_8));
            } else {
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.write('\n');
            }
        }
        out.write(new byte[]{'\n', '\n', '\n'});
        connection.write(out.toByteArray());
    }

    public void disconnectPrinter() throws IOException {
        connection.disconnect();
    }

    // GS ( k: store the data in the symbol area, then print it.
    private static void writeQrCode(ByteArrayOutputStream out, byte[] data) throws IOException {
        int length = data.length + 3;
        out.write(new byte[]{0x1D, 0x28, 0x6B, (byte) length, (byte) (length >> 8), 0x31, 0x50, 0x30});
        out.write(data);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
        out.write('\n');
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
