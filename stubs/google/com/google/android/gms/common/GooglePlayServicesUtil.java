/*
 * Stand-in for Play services' GooglePlayServicesUtil, which no registry reachable here serves.
 * AHelp only checks that the class is there.
 */
package com.google.android.gms.common;

/**
 * Has none of the real class's methods.
 */
public class GooglePlayServicesUtil {
}
