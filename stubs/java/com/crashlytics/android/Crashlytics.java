// Stand-in for the Crashlytics kit (not served here): it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
