/* Stand-in for the R class that the Android build generates for the Stripe library: Stripe's Card model
   reads its card brand icons from R.drawable when the class loads. The build does not package Stripe's
   resources (only its Card model is used, to check card input), so each icon id is 0, "no resource". */
package com.stripe.android;

public final class R {

    public static final class drawable {
        public static int ic_amex;
        public static int ic_diners;
        public static int ic_discover;
        public static int ic_jcb;
        public static int ic_mastercard;
        public static int ic_visa;
        public static int ic_unionpay;
        public static int ic_unknown;
    }
}
