/*
 * Activity that takes CodeGenerator results through an empty onResult, so each bitmap it gets is
 * dropped.
 */
package com.zensarel.activity;

import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

import com.zensarel.utility.CodeGenerator;

public class VacuumTimeActivityNew extends AppCompatActivity implements CodeGenerator.ResultListener
{

    @Override
    public void onResult(Bitmap bitmap) {

    }
}
