/*
 * Shows the expired-login message as a dialog with login, logout and cancel buttons, and forwards
 * each click to the hosting activity. onAttach casts that activity to LoginDialogListener and
 * keeps it. onCreateDialog wires all three buttons to one shared listener, which picks the
 * callback by button id.
 */
package com.cytetor.wallpaperfusion.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cytetor.wallpaperfusion.R;

public class LoginDialog extends DialogFragment {

    /**
     * Stays null until onAttach runs; while null, clicks reach no callback and nothing is
     * dismissed here.
     */
    private LoginDialogListener mListener = null;

    public interface LoginDialogListener {
        public void onPositiveButtonClick(DialogFragment dialog);
        public void onNegativeButtonClick(DialogFragment dialog);
        public void onNeutralButtonClick(DialogFragment dialog);
    }

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Each callback gets the fragment via LoginDialog.this rather than the
            // DialogInterface.
            if ( mListener != null ) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        mListener.onPositiveButtonClick(LoginDialog.this);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        mListener.onNegativeButtonClick(LoginDialog.this);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        mListener.onNeutralButtonClick(LoginDialog.this);
                        break;
                    // Any other id, such as a list item index, just dismisses the dialog.
                    default:
                        dialog.dismiss();
                }
            }

        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (LoginDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Invalid activity for login dialog: " +
                    activity.toString());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.login_expired);
        builder.setPositiveButton(R.string.login, listener)
                .setNegativeButton(R.string.logout, listener)
                .setNeutralButton(android.R.string.cancel, listener);

        return builder.create();
    }

}
