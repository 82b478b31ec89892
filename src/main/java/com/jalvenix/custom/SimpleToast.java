/*
 * A SuperToast with a plain layout; create builds one of the given type and sets its duration
 * before returning it unshown.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.gardatra.groups.R;

public class SimpleToast extends SuperToast {
    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.supertoast, null);
    }

    public SimpleToast(Context context, int type) {
        super(context, type);
    }

    /**
     * Caller must call show on the returned toast.
     */
    public static SimpleToast create(Context context, int duration, int type) {
        SimpleToast t = new SimpleToast(context, type);
        t.setDuration(duration);
        return t;
    }
}
