/*
 * Shows a GIF loading indicator centred in a RelativeLayout. In the layout editor preview, nothing
 * is added.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jalvenix.base.UiUtils;
import com.gardatra.groups.R;

import pl.droidsonroids.gif.GifImageView;

public class LoadingView extends RelativeLayout {
    private AnimationDrawable loadingAnimation = null;
    private GifImageView gifView;

    public LoadingView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initView(ctx);
    }

    public LoadingView(Context ctx) {
        super(ctx);
        initView(ctx);
    }

    public void initView(Context ctx) {
    	if(!isInEditMode()){
    		// The GIF view is added first without params, so the RelativeLayout default params
    		// exist to be cast and given a centre rule and a 60 dip square size.
    		gifView = new GifImageView(ctx);
    		addView(gifView);
    		LayoutParams params = (RelativeLayout.LayoutParams) gifView.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.width = UiUtils.dip2px(60);
            params.height = UiUtils.dip2px(60);
            gifView.setLayoutParams(params);
            gifView.setImageResource(R.drawable.loading1);
    	}
    }
    /**
     * Only delegates to the parent class, so the GIF is shown or hidden together with this view.
     */
    public void setVisibility(int visibility){
    super.setVisibility(visibility);    
    }
}
