/*
 * Hands out one lazily created, process-wide instance that sets a cell's icon bitmap: null for
 * lights, and one shared decoded bitmap for every other device type.
 */
package com.calnelio.gtoaccess.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calnelio.gtoaccess.R;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;

/**
 * The device icons drawn on the cells: doors and gates carry the opener icon, lights none.
 */
public class ImageAssets {

    private static ImageAssets instance;

    private Bitmap openerIcon;

    public static synchronized ImageAssets getInstance() {
        if (instance == null) {
            instance = new ImageAssets();
        }
        return instance;
    }

    public void updateDeviceIcon(CellData cell) {
        if (cell.mDeviceType == CellView.DeviceType.LIGHT) {
            cell.mDeviceIcon = null;
            return;
        }
        // Decoded on first need and then reused for every cell, so all non-light cells, UNKNOWN
        // included, hold the same Bitmap object.
        if (openerIcon == null) {
            openerIcon = BitmapFactory.decodeResource(GtoApplication.getAppContext().getResources(), R.drawable.gdo_white);
        }
        cell.mDeviceIcon = openerIcon;
    }
}
