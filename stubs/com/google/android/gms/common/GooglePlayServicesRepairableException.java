// Stand-in for Play services' exception: Play services needs an update on the device.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
