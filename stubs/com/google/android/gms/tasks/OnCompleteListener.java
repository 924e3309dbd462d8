// Stand-in for Play services' OnCompleteListener: hears that a Task finished.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
