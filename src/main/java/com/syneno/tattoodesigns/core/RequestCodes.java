package com.syneno.tattoodesigns.core;

/**
 * Request codes sent through constants. The screens of MainActivity use literal codes (211, 214,
 * 216, 218, 219, 311-314, 333) and StartActivity 9824, MyAlertDialogActivity 108; these stay
 * clear of them and fit in 16 bits.
 */
public class RequestCodes {
    /**
     * The storage permission request; both names are one code.
     */
    public static final int STORAGE = 401;
    public static final int STORAGE_PERMISSION = STORAGE;

    /**
     * A share or set-as chooser: the code sent (CHOOSER, EXTERNAL_APP, SHARE) is the one checked
     * on return (SHARE, RELOAD_AD).
     */
    public static final int SHARE = 402;
    public static final int CHOOSER = SHARE;
    public static final int EXTERNAL_APP = SHARE;
    public static final int RELOAD_AD = SHARE;

    private RequestCodes() {
    }
}
