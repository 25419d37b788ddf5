package com.syvolin.mobileapp.utils.dialogs;

import com.syvolin.mobileapp.R;

/**
 * Success dialog built from the title and message in its arguments, closed with Ok.
 */
public class SuccessDialogFragment extends InfoDialogFragment {

    public SuccessDialogFragment() {
        icon = R.drawable.ic_notify_yes;
    }
}
