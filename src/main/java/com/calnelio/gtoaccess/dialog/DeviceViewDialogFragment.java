/*
 * A yes/no confirmation built from two argument strings, the device name and the site name, which
 * fill the remove_device_question message. It must be shown as a child of a DeviceViewFragment,
 * because the yes button casts the parent fragment to that type and calls its removeDevice. No
 * only closes the dialog.
 */
package com.calnelio.gtoaccess.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.calnelio.gtoaccess.R;
import com.calnelio.gtoaccess.fragment.DeviceViewFragment;

/**
 * Asks whether to remove the device from the site; yes hands the removal to the device view.
 */
public class DeviceViewDialogFragment extends DialogFragment {

    private static final String ARG_NAME = "name";
    private static final String ARG_SITE_NAME = "site_name";

    /**
     * The names go into the arguments Bundle, so they survive when the system recreates the
     * dialog, as on rotation.
     */
    public static DeviceViewDialogFragment newInstance(String name, String siteName) {
        DeviceViewDialogFragment fragment = new DeviceViewDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_SITE_NAME, siteName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message is built from the arguments each time the dialog is created, so a recreated
        // dialog shows the same text.
        return new AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.remove_device_question,
                        requireArguments().getString(ARG_NAME), requireArguments().getString(ARG_SITE_NAME)))
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DeviceViewFragment) getParentFragment()).removeDevice();
                    }
                })
                .setNegativeButton(R.string.button_no, null)
                .create();
    }
}
