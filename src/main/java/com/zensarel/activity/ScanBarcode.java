package com.zensarel.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Declares no layout or behaviour; it only extends AppCompatActivity.
 */
public class ScanBarcode extends AppCompatActivity {
}
