/*
 * Shows a settings dialog with a message, an image and a seek bar, 0 to 100 by default, whose
 * position selects one of six motion-sensitivity pictures in steps of 20. The constructor reads
 * the message and the range from XML attributes, onCreateDialogView builds the views, and
 * showDialog hands both buttons to onClick. valueProgress is the shared state: setProgress
 * replaces it on every call, the positive button stores the rounded position, and change listeners
 * receive a position or -1 on cancel.
 */
package com.pelmerio.pitrackbike.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelmerio.pitrackbike.R;

public class SliderPreference extends DialogPreference
	implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final String KEY_MESSAGE = "dialogMessage";
	
	private static final int TAG_BUTTON_POSITIVE = 100;
	private static final int TAG_BUTTON_NEGATIVE = 101;
	
	private Context context;
	private String message;
	
	private int valueMax;
	private int valueProgress;
	
	private TextView tvMessage;
	private SeekBar seekBar;
	
	private ImageView ivValue;

	/**
	 * Every call overwrites the value and also moves the seek bar when the dialog view already
	 * exists.
	 */
	public void setProgress(int progress) {
		valueProgress = progress;
		if (seekBar != null) {
			seekBar.setProgress(progress);
		}
	}
	
	public int getProgress() {
		return valueProgress;
	}
	
	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// A resource value of 0 means the attribute is not a string resource, so the literal text
		// is read instead, and that text may be null.
		int mDialogMessageId = attrs.getAttributeResourceValue(ANDROID_NS, KEY_MESSAGE, 0);
		if (mDialogMessageId == 0) {
			message = attrs.getAttributeValue(ANDROID_NS, KEY_MESSAGE);
		} else {
			message = this.context.getString(mDialogMessageId);
		}
		
		// The range is 0 to this value, or 100 when the attribute is absent.
		valueMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
	}
	
	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(5, 5, 5, 5);
		
		tvMessage = new TextView(context);		
		tvMessage.setPadding(30, 30, 30, 30);
		tvMessage.setTextSize(16);
		if (message != null) {
			tvMessage.setText(message);
		}		
		layout.addView(tvMessage);
		
		ivValue = new ImageView(context);
		ivValue.setImageResource(R.drawable.ic_motion_sens_100);
		
		int pixel = (int) (context.getResources().getDimension(R.dimen.dp10) + 0.5);
		LinearLayout.LayoutParams lpIv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpIv.gravity = Gravity.CENTER;		
		lpIv.setMargins(pixel, pixel, pixel, pixel);
		ivValue.setLayoutParams(lpIv );
		ivValue.setAdjustViewBounds(true);
		
		layout.addView(ivValue);
		
		// Created after ivValue because onProgressChanged sets its image as soon as the progress
		// changes.
		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		seekBar.incrementProgressBy(20);

		seekBar.setMax(valueMax);
		seekBar.setProgress(valueProgress);

		return layout;
	}
	
    @Override 
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        
        // Re-applies the range and the stored value once the view is bound, so the seek bar opens
        // at valueProgress.
        seekBar.setMax(valueMax);
        seekBar.setProgress(valueProgress);
    }
    
    @Override
    protected void showDialog(Bundle state) {
    	super.showDialog(state);

		// Get the positive button of AlertDialog
		Button positiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		// The buttons only exist after super.showDialog has run. Replacing their listeners sends
		// clicks to onClick, which then dismisses the dialog itself.
		positiveButton.setOnClickListener(this);
		positiveButton.setTag(TAG_BUTTON_POSITIVE);

		// Get the negative button of AlertDialog
		Button negativeButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
		negativeButton.setOnClickListener(this);
		negativeButton.setTag(TAG_BUTTON_NEGATIVE);
    }	

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
		// Rounds down to a multiple of 20 (for example, 57 becomes 40), so every position within a
		// step shows the same picture.
		progress = (progress / 20) * 20;
		
		int resourceId = -1;
		switch (progress) {
			case 0:
				resourceId = R.drawable.ic_motion_sens_0;
				break;
			case 20:
				resourceId = R.drawable.ic_motion_sens_20;
				break;
			case 40:
				resourceId = R.drawable.ic_motion_sens_40;
				break;
			case 60:
				resourceId = R.drawable.ic_motion_sens_60;
				break;
			case 80:
				resourceId = R.drawable.ic_motion_sens_80;
				break;
			case 100:
				resourceId = R.drawable.ic_motion_sens_100;
				break;

			default:
				break;
		}
		// A value with no matching case, such as 120 when the attribute raises the maximum, leaves
		// the current picture unchanged.
		if (resourceId != -1) {
			ivValue.setImageResource(resourceId);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar){
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar){
	}

	@Override
	public void onClick(View v){
		if ((Integer)v.getTag() == TAG_BUTTON_POSITIVE) {
			valueProgress = seekBar.getProgress();
			// Stores the rounded value (for example, 57 becomes 40), while the listeners below
			// receive the unrounded seek bar position.
			valueProgress = (valueProgress / 20) * 20;
			callChangeListener(seekBar.getProgress());
		}else if ((Integer)v.getTag() == TAG_BUTTON_NEGATIVE) {
			// Passing -1 lets listeners tell a cancel from a real position.
			callChangeListener(-1);
		}
		getDialog().dismiss();
	}
	
}
