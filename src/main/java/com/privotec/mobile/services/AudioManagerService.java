/*
 * Reports whether the music stream's volume is zero and passes mute alert requests to the main
 * activity. initMuteTest reads the volume through the injected application context.
 * displayMuteAlert depends on setMainActivity having stored the activity first, in a static field
 * that every instance shares.
 */
package com.privotec.mobile.services;

import android.content.Context;
import android.media.AudioManager;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mpandroid.MainActivity;

public class AudioManagerService
{
	@Inject
	private ApplicationService applicationService;
	private static MainActivity mainActivity;
	
	public void setMainActivity(MainActivity aMainActivity)
	{
		AudioManagerService.mainActivity = aMainActivity;
	}
	
	public boolean initMuteTest()
	{
		boolean isMute = false;
		// The single-pass loop lets each failed lookup break straight to the return, so a missing
		// context or AudioManager gives false.
		do
		{
			Context currentContext = applicationService.getContext();
			if (currentContext == null)
			{
				System.out.println("ERROR AudioManagerService.initMuteTest: failed to get context");
				break; 
			}
			AudioManager audioManager = (AudioManager)currentContext.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager == null)
			{
				System.out.println("ERROR AudioManagerService.initMuteTest: failed to get AudioManager");
				break;
			}
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) 
			{
				isMute = true;
			}
		} while (false);
		return isMute;
	}
	
	public void displayMuteAlert(String title, String message, String ok, String cancel, String muteImgFilename)
    {
		mainActivity.displayMuteAlert(title, message, ok, cancel, muteImgFilename);
    }
}
