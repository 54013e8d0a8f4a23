/*
 * Receives lists of work spec IDs as their constraints become blocked or satisfied.
 */
package work.constraints;

import androidx.annotation.NonNull;

import java.util.List;

public interface ConstraintsCallback {
    void onWorkConstrained(@NonNull List<String> workSpecIds);
    void onWorkUnconstrained(@NonNull List<String> workSpecIds);
}
