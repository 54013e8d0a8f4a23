// Stand-in for UMP's FormError (see UserMessagingPlatform.java): the type only, as no form ever
// fails here.
package com.google.android.ump;

public class FormError {
}
