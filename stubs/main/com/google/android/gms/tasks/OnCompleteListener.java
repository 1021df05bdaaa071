// Stand-in for play-services-tasks' OnCompleteListener (an AAR on Google's Maven only).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
