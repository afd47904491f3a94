// Stand-in for the ad service's banner view (stubs/): a grey box that holds the banner's place in
// the layout; it loads and shows no ad.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFDDDDDD);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
