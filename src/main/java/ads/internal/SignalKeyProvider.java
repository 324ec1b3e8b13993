/*
 * Builds fourteen SignalSpec values and passes them to c0_2.C as six separate arguments followed
 * by an eight-element array. Each spec pairs two opaque strings with zero or more Class objects.
 * Nothing is cached, so every call constructs new spec objects.
 */
package ads.internal;

import ads_mobile_sdk.SignalSpec;

import android.app.Activity;
import android.content.Context;
import android.net.NetworkCapabilities;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import z4.c0_2;

/** A provider for the predefined signal specs. */
public abstract class SignalKeyProvider {

  /** Creates and returns the predefined signal specs. */
  public static c0_2 createSignalConfig() {
    // The trailing Class arguments vary per spec, from none (spec2 and configArray[1]) to three
    // (spec3 and configArray[3]).
    SignalSpec spec1 =
        new SignalSpec(
            "nGOTW4Hrze3U8prFWROcYtQcaPFdEGHH5z4CEVKZkd/DTAzx4r9EGcrwiZRfHXv7",
            "cA7RjgwytM7NbwXgMuVfAeF0mcLy6LVNFMSZCEeGHD4=",
            Context.class);
    SignalSpec spec2 =
        new SignalSpec(
            "uBa+w4UHhxmu/B3v10xnV6jVkghGpaKfM1Sm85925ikjC7czecx5nfIECIYT23Hh",
            "RRkd+CH8pRR1z/pfDdlWvT/PZxI+cO3m1f69gBtmBk0=");
    SignalSpec spec3 =
        new SignalSpec(
            "YBffx1ccMKbmGHr+AF+/BwM8TndoIshWxNMVGUnLi9TKwea3KEXcBNvO+Tby5o/H",
            "1NRO23Iy+mIAq32yEQtsi/743MClvDrrAo51C4b36Jg=",
            NetworkCapabilities.class,
            Long.class,
            Long.class);
    SignalSpec spec4 =
        new SignalSpec(
            "udkRD9v5mJfBxd8adjyuRXst0KsjV+ZVDe4cdoW4OLJOIXSqTkqjnnfq0hD6QPMo",
            "h4fe0dzVQLv8zer+u1Ut0t8vE6igdqAU1ez0Q3SWwdU=",
            String.class);
    SignalSpec spec5 =
        new SignalSpec(
            "lNL7IvXkVgArWnN7i2PteB25OSCESyjWYRgmdLtQlIMH0H/eQRTIiDSXMlnO08Ny",
            "1fTL/j2pYGPXjNYB681fdKasoVkPGQm5+WofIx+CqFI=",
            View.class,
            Activity.class);
    SignalSpec spec6 =
        new SignalSpec(
            "lqbwC4kihz5yeccGQLMU7r6hiv64752tBGs80E2v/NG4OD2HmppiIEffBvBvNCMA",
            "0WaR6+7u5H46uI6WbDHzR4L4xAUyYErytoL0pR1EIR8=",
            DisplayMetrics.class,
            View.class);

    // Slots 0 to 3 are filled inline here and slots 4 to 7 take spec7 to spec10 later, so the
    // array's order follows its index, not the order of declaration in this method.
    SignalSpec[] configArray = new SignalSpec[8];
    configArray[0] =
        new SignalSpec(
            "PWhbi+Knr2jMUWj3vwbPOzFSr2trGHa2OWjizEtblXRVJ5533U/5xTEAJehjRaP6",
            "+Dh9WfugwndqR7VTU+aYJ5fMcK3OpQ58UX4bEKuTNDg=",
            Long[].class,
            Integer.class);
    configArray[1] =
        new SignalSpec(
            "pxxUoPnusVC/4cbgeCG8DhCTBDFADBqAAmithlXHhLvQCg28HCq6KhtLVKi1K+u2",
            "FIi6D3Gb4G5OdVKaT3HvSA6VFjj3T5ilj0egVYrU1w4=");
    configArray[2] =
        new SignalSpec(
            "tdyfUFdZ6aUoK4B+3gnQv4axVGDgvwq5R3GpfHB6RMOqLanBzb5MXDjNZtQefN0n",
            "fgEjmCbMp27RMnWuCyXQxQdEsQ2jN1SaUr+j5d3CoI8=",
            Context.class,
            Integer.class);
    configArray[3] =
        new SignalSpec(
            "FeP5nPpsN+GS1BhY52t8725JnSgLYpAmANCUkVPPEg9IOQHBKirwCMfQfLXRQjCz",
            "Maol3p7QAdLI1olaDD6zFNHZBTnCkZrO0BuQe0xoUGg=",
            Integer.class,
            Context.class,
            Boolean.class);
    // spec7 to spec10 are declared after the inline slots but reach the array only at indexes 4 to
    // 7 below; spec9 and spec10 take the same MotionEvent and DisplayMetrics argument types.
    SignalSpec spec7 =
        new SignalSpec(
            "357egJXU6VaiNdGbLhbaYMk5SEowHwFvocKPQUgbZGDHInIPMTEhGmLvRSQQNbBa",
            "14mVKSXZ+Cr4sSB24QdtlLhfAKx6rH/7gw2cnGUWqtK=",
            Context.class);
    SignalSpec spec8 =
        new SignalSpec(
            "MNRvASfavGzNDkweDUblLGQbSaZvHPNbOfBxosftryyeDE9NSPdtUiVLaaauFWvz",
            "5Eskm/y+jfwXGrP0eTwJKyStv2Nmb+hJwEjNkO/nUK3=",
            Context.class);
    SignalSpec spec9 =
        new SignalSpec(
            "psMI08pTXS9AJGxQ3RXOBDu4kg7MTbxLD8mRwEfqi6r+CB9Vg2mKS3JnZS/vOm8L",
            "/2gH1UBlZIwlmNTXq6vf2L2WpRgcfb2fL7toXGzt4LQ=",
            MotionEvent.class,
            DisplayMetrics.class);
    SignalSpec spec10 =
        new SignalSpec(
            "/u1cfc3Neh8F+L7cPVBaRhlMRmKx/SbKOYmUdOX8S6DFCSaLvKCZoSH3toHpENbI",
            "UrzcyO+J5gWPeWbFUICcH9q6PrrD60HT0S4Fi1MFvjg=",
            MotionEvent.class,
            DisplayMetrics.class);
    configArray[4] = spec7;
    configArray[5] = spec8;
    configArray[6] = spec9;
    configArray[7] = spec10;

    // spec1 to spec6 go in as individual arguments in that order, then the array; reordering
    // either changes the position in which each spec is passed.
    return c0_2.C(spec1, spec2, spec3, spec4, spec5, spec6, configArray);
  }
}
