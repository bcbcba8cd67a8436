/*
 * Holds the intent extra keys and request codes shared between activities, so a sender and its
 * receiver use the same value.
 */
package com.fenletix.payAndNonRenew;

public class Consts {
    /**
     * Keys carry the package prefix to keep them apart from extras set by the platform or by other
     * apps.
     */
    public static final String EXTRA_FILE_NAME =
            "com.fenletix.payAndNonRenew.fileName";
    public static final String EXTRA_TITLE =
            "com.fenletix.payAndNonRenew.title";
    public static final String EXTRA_JUMP_TO =
            "com.fenletix.payAndNonRenew.jumpTo";
    public static final String EXTRA_HIGHLIGHT =
            "com.fenletix.payAndNonRenew.highlight";
    public static final String EXTRA_ITEM_ID =
            "com.fenletix.payAndNonRenew.itemId";
    public static final String EXTRA_PHYS_LICENSE_PROMPT =
            "com.fenletix.payAndNonRenew.physLicenseNoPrompt";

    /**
     * Result request codes use 0 to 2 and permission codes use 100 and 101, so a code from one
     * group never equals a code from the other.
     */
    public static final int REQUEST_SUBSCRIPTION_PURCHASE = 0;
    public static final int REQUEST_SUBSCRIBER_CODE = 1;
    public static final int REQUEST_PHYS_LICENSE = 2;
    public static final int REQUEST_CAMERA_PERMISSION = 100;
    public static final int REQUEST_STORAGE_PERMISSION = 101;

    public static final String EXTRA_SUBSCRIBER_CODE =
            "com.fenletix.payAndNonRenew.SubscriberCode";
    public static final String EXTRA_VIEW_QR_CODE =
            "com.fenletix.payAndNonRenew.ViewQRCode";
    public static final String EXTRA_PHYS_LICENSE =
            "com.fenletix.payAndNonRenew.PhysicianLicense";
}
