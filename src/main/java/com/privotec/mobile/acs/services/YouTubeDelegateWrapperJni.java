/*
 * Passes web-view player callbacks to native code. Load, close and error go straight to native
 * methods, while image-download results are forwarded together with the notification id given at
 * construction, and the status argument is dropped.
 */
package com.privotec.mobile.acs.services;

import com.privotec.publishingsdk.core.ConnectorStatus;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

public class YouTubeDelegateWrapperJni implements YouTubeWebViewDelegate
{
	private String notificationId;
	public YouTubeDelegateWrapperJni(String notificationId)
	{
		super();
		this.notificationId = notificationId;
    }
	
	@Override
	public native void onLoad();

	@Override
	public native void onClose();

	@Override
	public native void onError();

	@Override
	public void onImageDownload(String videoId, String thumbnailFilePath,
			boolean bSuccess, ConnectorStatus status) {
		onImageDownloadWithNotification(videoId, thumbnailFilePath, bSuccess, notificationId);
		
	}
	
	public native void onImageDownloadWithNotification(String videoId, String thumbnailFilePath, boolean bSuccess, String notificationId);
}
