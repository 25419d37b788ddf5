// Stand-in for the barcodescanner library's zbar BarcodeFormat, which can't run here (zbar needs
// Android-only native code): the formats a scan can report, compared by identity.
package me.dm7.barcodescanner.zbar;

/** A kind of barcode. The app uses QRCODE; a test can make others with the constructor. */
public final class BarcodeFormat {

    public static final BarcodeFormat QRCODE = new BarcodeFormat("QRCODE");

    private final String name;

    public BarcodeFormat(String name) {
        this.name = name;
    }
}
