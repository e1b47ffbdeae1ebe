// Stand-in for the shrunk zxing class com.google.zxing.u10c3.u2c8e_2, a QR code reader.
// Decoding is zxing core's QRCodeReader (decode(BinaryBitmap, Map hints) is inherited).
package com.google.zxing.u10c3;

import com.google.zxing.qrcode.QRCodeReader;

public class u2c8e_2 extends QRCodeReader {
}
