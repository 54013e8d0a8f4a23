// Stand-in for UMP's ConsentDebugSettings (see UserMessagingPlatform.java): the type only.
package com.google.android.ump;

public class ConsentDebugSettings {
}
