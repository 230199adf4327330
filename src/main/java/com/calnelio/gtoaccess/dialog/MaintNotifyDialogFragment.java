/*
 * A one-button alert whose message fills maintenance_message with the device's name, phone, web
 * page and model number and the site's name.
 */
package com.calnelio.gtoaccess.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import bridge.sdk.core.config.DeviceSettings;

import com.calnelio.gtoaccess.R;
import com.calnelio.gtoaccess.model.Site;

/**
 * Tells the site's owner that a device is due for maintenance and how to reach its installer.
 */
public class MaintNotifyDialogFragment extends DialogFragment {

    private Site site;
    private DeviceSettings device;

    public static MaintNotifyDialogFragment newInstance() {
        return new MaintNotifyDialogFragment();
    }

    /**
     * Must be called before the dialog is shown, because onCreateDialog reads both fields.
     */
    public void setHomeDevice(Site site, DeviceSettings device) {
        this.site = site;
        this.device = device;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The order of these arguments must match the placeholders in the string resource: name,
        // site name, phone, web page, model number.
        String message = getString(R.string.maintenance_message, device.getName(), site.getSiteName(),
                device.getPhone(), device.getWebPage(), device.getModelNumber());
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.maintenance_title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .create();
    }
}
