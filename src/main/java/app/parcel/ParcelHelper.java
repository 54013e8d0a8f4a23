/*
 * Stores and restores VersionedParcelable objects in a Bundle by wrapping each in a ParcelImpl.
 * writeToBundle wraps the object, puts it in an inner Bundle under key "a", and stores that Bundle
 * under the caller's key; readFromBundle reverses the same steps, so both must agree on this
 * nesting.
 */
package app.parcel;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.versionedparcelable.ParcelImpl;
import androidx.versionedparcelable.VersionedParcelable;

public class ParcelHelper {

    private ParcelHelper() {

    }

    public static <T extends VersionedParcelable> T fromParcel(Parcelable parcelable) {
        // Only ParcelImpl wrappers are unwrapped; any other Parcelable, including null, ends in
        // IllegalArgumentException.
        if (parcelable instanceof ParcelImpl) {
            return ((ParcelImpl) parcelable).getVersionedParcel();
        }
        throw new IllegalArgumentException("Invalid parcel");
    }

    @Nullable
    public static <T extends VersionedParcelable> T readFromBundle(@NonNull Bundle bundle, @NonNull String key) {
        try {
            Bundle wrapper = bundle.getParcelable(key);
            if (wrapper == null) {
                return null;
            }
            // Sets this class's loader on the inner Bundle before reading, so its contents can be
            // unparcelled with classes from this app.
            wrapper.setClassLoader(ParcelHelper.class.getClassLoader());
            Parcelable parcelable = wrapper.getParcelable("a");
            return fromParcel(parcelable);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void writeToBundle(@NonNull Bundle bundle,
                                     @NonNull String key,
                                     @Nullable VersionedParcelable versionedParcelable) {
        // Writing null stores nothing, so a later read of the same key returns null.
        if (versionedParcelable == null) {
            return;
        }
        Bundle wrapper = new Bundle();
        Parcelable parcelable = toParcelable(versionedParcelable);
        wrapper.putParcelable("a", parcelable);
        bundle.putParcelable(key, wrapper);
    }

    public static Parcelable toParcelable(VersionedParcelable versionedParcelable) {
        return new ParcelImpl(versionedParcelable);
    }
}
