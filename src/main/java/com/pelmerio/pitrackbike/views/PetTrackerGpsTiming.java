/*
 * Shows a settings dialog with a message, an image and a seek bar whose position picks one of four
 * energy-saving pictures. The constructor reads the message and the range from XML attributes,
 * onCreateDialogView builds the views, and showDialog hands both buttons to onClick. valueProgress
 * is the shared state: setProgress seeds it once, the positive button replaces it, and change
 * listeners receive either the new position or -1 on cancel.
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

public class PetTrackerGpsTiming extends DialogPreference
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
	
	private boolean hasFirstValue = false;
	
	private TextView tvMessage;
	private SeekBar seekBar;
	private ImageView ivValue;


	/**
	 * Only the first call counts; for example, setProgress(3) followed by setProgress(5) leaves
	 * valueProgress at 3.
	 */
	public void setProgress(int progress) {
		if(!hasFirstValue){
			hasFirstValue = true;
			valueProgress = progress;
			if (seekBar != null) {
				seekBar.setProgress(progress);
			}
		}		
	}
	
	public int getProgress() {
		return valueProgress;
	}
	
	public PetTrackerGpsTiming(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// A resource value of 0 means the attribute is not a string resource, so its literal text
		// is read instead, and that text may be null.
		int mDialogMessageId = attrs.getAttributeResourceValue(ANDROID_NS, KEY_MESSAGE, 0);
		if (mDialogMessageId == 0) {
			message = attrs.getAttributeValue(ANDROID_NS, KEY_MESSAGE);
		} else {
			message = this.context.getString(mDialogMessageId);
		}
		
		// The seek bar range is 0 to this value, or 7 when the attribute is absent.
		valueMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 7);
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
		ivValue.setImageResource(R.drawable.ic_pet_tracker_energy_saving);
		
		// Rounds the pixel size to the nearest whole number by adding 0.5 before truncating; for
		// example, 27.5 becomes 28.
		int pixel = (int) (context.getResources().getDimension(R.dimen.dp10) + 0.5);
		LinearLayout.LayoutParams lpIv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpIv.gravity = Gravity.CENTER;		
		lpIv.setMargins(pixel, pixel, pixel, pixel);
		ivValue.setLayoutParams(lpIv );
		ivValue.setAdjustViewBounds(true);
		
		layout.addView(ivValue);
		
		// ivValue is created before this point because onProgressChanged writes to it once the
		// listener is attached.
		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		seekBar.incrementProgressBy(1);

		seekBar.setMax(valueMax);
		seekBar.setProgress(valueProgress);

		return layout;
	}
	
    @Override 
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        
        seekBar.setMax(valueMax);
        seekBar.setProgress(valueProgress);
    }
    
    @Override
    protected void showDialog(Bundle state) {
    	super.showDialog(state);

		// Get the positive button of AlertDialog
		Button positiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		// The buttons exist only after super.showDialog has run. Replacing their listeners sends
		// clicks to onClick, which therefore dismisses the dialog itself.
		positiveButton.setOnClickListener(this);
		positiveButton.setTag(TAG_BUTTON_POSITIVE);

		// Get the negative button of AlertDialog
		Button negativeButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
		negativeButton.setOnClickListener(this);
		negativeButton.setTag(TAG_BUTTON_NEGATIVE);
    }	

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Thresholds pick the picture: 0–1 gives low, 2–3 gives mid1, 4–5 gives mid2, and 6 or
		// more gives high. For example, 5 passes the 2 and 4 checks and shows mid2.
		int resourceId = R.drawable.ic_pet_tracker_energy_saving_low;
		if (progress >= 2) {
			resourceId = R.drawable.ic_pet_tracker_energy_saving_mid1;
		}
		if (progress >= 4) {
			resourceId = R.drawable.ic_pet_tracker_energy_saving_mid2;
		}
		if (progress >= 6) {
			resourceId = R.drawable.ic_pet_tracker_energy_saving_high;
		}
		ivValue.setImageResource(resourceId);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View v){
		if ((Integer)v.getTag() == TAG_BUTTON_POSITIVE) {
			valueProgress = seekBar.getProgress();
			callChangeListener(seekBar.getProgress());
		}else if ((Integer)v.getTag() == TAG_BUTTON_NEGATIVE) {
			// Passing -1 lets listeners tell a cancel from a real position.
			callChangeListener(-1);
		}
		getDialog().dismiss();
	}
	
}
