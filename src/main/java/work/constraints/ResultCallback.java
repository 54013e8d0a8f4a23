/*
 * Single-method callback that receives one possibly null result value.
 */
package work.constraints;

import androidx.annotation.Nullable;

public interface ResultCallback<T> {
    void onResult(@Nullable T result);
}
