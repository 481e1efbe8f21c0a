/*
 * Holds the two barcode values that a capture response returns for a ticket: the Base64 image text
 * and the URL of the barcode image.
 */
package com.ixvatro.efa.ticketing.atlas;

import com.ixvatro.efa.ticketing.TicketExtension;

public class AtlasTicketExtension extends TicketExtension {
    String barcode;
    String barcodeUrl;

    public String getBarcode() {
        return barcode;
    }

    public String getBarcodeUrl() {
        return barcodeUrl;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setBarcodeUrl(String barcodeUrl) {
        this.barcodeUrl = barcodeUrl;
    }
}
