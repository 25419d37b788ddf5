// Stand-in for the barcodescanner library's zbar Result, which can't run here (zbar needs
// Android-only native code): one scan, which a test or a run can build and pass to a ResultHandler.
package me.dm7.barcodescanner.zbar;

/** What a scan read: the text and the kind of barcode. */
public class Result {

    private String contents;
    private BarcodeFormat barcodeFormat;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }

    public void setBarcodeFormat(BarcodeFormat barcodeFormat) {
        this.barcodeFormat = barcodeFormat;
    }
}
