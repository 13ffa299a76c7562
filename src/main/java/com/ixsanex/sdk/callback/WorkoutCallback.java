package com.ixsanex.sdk.callback;

import com.ixsanex.sdk.model.ErrorInfo;
import com.ixsanex.sdk.model.Workout;

import java.util.List;

/**
 * Result of IxsanexManager.getWorkoutData; the list may be null.
 */
public interface WorkoutCallback {
    void onSuccess(List<Workout> workouts);

    void onFailed(ErrorInfo error);
}
