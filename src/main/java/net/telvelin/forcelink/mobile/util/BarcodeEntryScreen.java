package net.telvelin.forcelink.mobile.util;

// A screen that takes barcodes and is told when the scan is left.
public interface BarcodeEntryScreen {

    void exitFromScan();
}
