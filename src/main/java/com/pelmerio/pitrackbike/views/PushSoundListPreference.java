/*
 * Lets the user pick a notification sound from a list dialog, playing a preview of each row as it
 * is tapped. onPrepareDialogBuilder tracks the tapped row in currentIndex,
 * getRingtoneForCurrentIndex turns that index into a sound, and each button stops the preview
 * through stopPlayingSound. The positive button reports the row index to change listeners, not the
 * entry value.
 */
package com.pelmerio.pitrackbike.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.pelmerio.pitrackbike.R;

public class PushSoundListPreference extends ListPreference
{
	private static final int SOUND_DEFAULT = 0;
	private static final int SOUND_1 = 1;
	private static final int SOUND_2 = 2;
	private static final int SOUND_3 = 3;
	
	private int currentIndex = 0;
	
	private Ringtone ringtone;
	
	public PushSoundListPreference(Context context)
	{
		super(context);
	}
	
	public PushSoundListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}	
	
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);
        
        // findIndexOfValue gives -1 when the stored value matches no entry, so no row starts
        // checked.
        currentIndex = getValueIndex();
 
        builder.setSingleChoiceItems(getEntries(), currentIndex, 
            new DialogInterface.OnClickListener()
            {   
                public void onClick(DialogInterface dialog, int which)
                {
                	currentIndex = which;
                	try
                	{
                		// The previous preview is stopped before the next one starts. Exceptions
                		// while creating or playing the ringtone are caught and printed, so
                		// tapping another row still works.
                		stopPlayingSound();
                		ringtone = getRingtoneForCurrentIndex();
                		ringtone.play();
                	}
                	catch (Exception e)
                	{
						e.printStackTrace();
					}
                }
            });
        // Cancel is routed to this preference's own onClick below.
        builder.setNegativeButton(R.string.dialog_cancel, this);
        builder.setPositiveButton(R.string.dialog_ok, 
                new DialogInterface.OnClickListener()
                {   
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	stopPlayingSound();
                    	callChangeListener(currentIndex);
                    }
                });        
    }
 
    // Stops the sound preview whenever a dialog button is clicked
    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        
    	stopPlayingSound();
    } 
	
	private int getValueIndex()
	{
		// Concatenation turns a null value into the text "null", so an unset preference looks up
		// that string.
		return findIndexOfValue(this.getValue()+"");
	}
	
	private Ringtone getRingtoneForCurrentIndex()
	{
		Uri uri;
		
		// Indexes 1–3 play packaged raw sounds through android.resource URIs; 0 and any other
		// index fall back to the default notification sound.
		switch (currentIndex) {
		case SOUND_1:
			uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.sound_1);
			break;
		case SOUND_2:
			uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.sound_2);
			break;
		case SOUND_3:
			uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.sound_3);
			break;			
		case SOUND_DEFAULT:
		default:
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			break;
		}

		return RingtoneManager.getRingtone(getContext(), uri);
	}
	
	private void stopPlayingSound()
	{
    	if (ringtone != null && ringtone.isPlaying())
    		ringtone.stop();
	}	
}
