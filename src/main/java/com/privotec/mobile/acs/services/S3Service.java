/*
 * Downloads remote files on a background thread and reports each result to native code.
 * loadRemoteResource queues a resource name and a local path under the m_Queue lock and wakes the
 * worker through m_Sync. The worker started by internalInit takes one request at a time and
 * fetches it from the configured s3CloudFrontDomain via request. runRequest then writes the file
 * or reports it missing or unreachable, through configurationService and S3ServiceWrapperJni
 * events. Log calls go through mainActivity, so setMainActivity must be called before requests
 * run.
 */
package com.privotec.mobile.acs.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.core.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.io.FileUtils;

@Singleton
public class S3Service {
	
	@Inject
	ConfigurationService configurationService = null;
	
	@Inject
	private ApplicationService applicationService;
	private BaseActivity mainActivity = null;
	/**
	 * Sentinel that request returns when opening the URL raises FileNotFoundException. runRequest
	 * compares buffers by content with Arrays.equals, not by reference, so a download with the
	 * same bytes takes the same path.
	 */
	static byte[] fileDoesNotExists = new byte[]{'4','0','4'};
	
	
	/**
	 * Set only by internalInit when the domain is configured; while false, the worker answers
	 * every request with fileNotReachable without going to the network.
	 */
	boolean m_validConfiguration = false;
	
	/**
	 * Lets the worker sleep until loadRemoteResource adds work; doWait re-checks the queue in a
	 * loop so a wakeup with an empty queue waits again, and an interrupt just ends the wait.
	 */
	private class SynchronizeObj
	{
		public void doNotify()
		{
			synchronized (this){
				this.notify();
			}
		}		  
		public void doWait()
		{
			synchronized (this){
				try{
					while (m_Queue.isEmpty()) this.wait();
				}catch(java.lang.InterruptedException e ){}
			}
		}
	}
	
	private class requestData
	{
		String m_Resource = null;
		String m_Path = null;
		public requestData(String resource, String path)
		{
			m_Resource = resource;
			m_Path = path;
		}
		
	}
	SynchronizeObj 		m_Sync = new SynchronizeObj();
	Queue<requestData> 	m_Queue = new LinkedList<requestData>();
	
	
	/**
	 * Picks one of three outcomes. The sentinel buffer gives fileDoesntExist. Any other non-empty
	 * buffer is written to path, creating missing parent directories first, then marked loaded. A
	 * null or empty buffer gives fileNotReachable. If the write fails, only the stack trace is
	 * printed and no event is sent.
	 */
	private void runRequest(String resource, String path)
	{
		byte[] buffer = request(resource);
		mainActivity.log("loadRemoteResource: " + resource);

		if (buffer != null && buffer.length > 0)
		{
			if (Arrays.equals(buffer, fileDoesNotExists))
			{
				updateFileDoesNotExist(resource);
			}
			else
			{
				File pathFile = new File(path);
				if (!pathFile.getParentFile().exists()){
					pathFile.getParentFile().mkdirs();
				}

				try{
					FileUtils.writeByteArrayToFile(pathFile, buffer);
					configurationService.fileLoaded(resource);
					new S3ServiceWrapperJni().notifyWrapper("fileLoaded", resource);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			new S3ServiceWrapperJni().notifyWrapper("fileNotReachable", resource);
		}
	}
	private void updateFileDoesNotExist(String resource) 
	{
		configurationService.fileDoesNotExists(resource);
		new S3ServiceWrapperJni().notifyWrapper("fileDoesntExist", resource);
	}

	
	/**
	 * Each call starts a new worker that loops forever; internalInit calls it once, so there is a
	 * single consumer.
	 */
	void executeThread()
	{		
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(true)
				{
					if (m_Queue.isEmpty())
					{
						m_Sync.doWait();
					}
					else
					{
						requestData data = null;
						synchronized (m_Queue)
						{
							// Polled under the same lock loadRemoteResource adds under, because
							// LinkedList is not thread-safe.
							data = m_Queue.poll();
						}
						if (data != null)
						{
							// Checked per request, so losing the network only affects requests
							// dequeued after that moment.
							if (m_validConfiguration && hasNetwork())
							{
								runRequest(data.m_Resource, data.m_Path);
							}
							else
								new S3ServiceWrapperJni().notifyWrapper("fileNotReachable", data.m_Resource);
						}
					}
				}
			}
		}).start();
	}
	
	
	/**
	 * Treats a missing or empty configuration value alike, returning null in both cases.
	 */
	String getCloudFrontDomain()
	{
		String url = configurationService.get("s3CloudFrontDomain");
		if (url == null || url.isEmpty())
			return null;
		return url;
	}
	
	/**
	 * True whenever the system reports any active network, without checking whether it is actually
	 * connected.
	 */
	public boolean hasNetwork()
	{
		ConnectivityManager conMgr =  (ConnectivityManager) applicationService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		return (activeNetwork != null);
	}
	
	/**
	 * Runs after field injection, so configurationService is set; the worker is started even with
	 * no domain, so queued requests still get a reply.
	 */
	@Inject
	public void internalInit() {
		try
		{
			String domain = getCloudFrontDomain();
			
			if(domain != null)
				m_validConfiguration = true;
		}
		catch (Exception e) 
		{
			String errorMessage = e.getMessage();
			mainActivity.log("S3Service::internalInit (Exception) - " + errorMessage);
		}
		
		executeThread();
	}

	public void loadRemoteResource(String resource, String path) {

		synchronized (m_Queue)
		{
			m_Queue.add(new requestData(resource, path));
		}
		m_Sync.doNotify();
	}

	public void remoteConfigurationUpdateDone() 
	{
		new S3ServiceWrapperJni().notifyWrapper("remoteConfigUpdateDone", "");
	}
	
	/**
	 * Adds a trailing slash if missing, so domain "cdn" and file "a.png" give "cdn/a.png". Returns
	 * the whole body, the sentinel for FileNotFoundException, or null when no domain is set or any
	 * other exception occurs.
	 */
	byte[] request(String fileName)
	{
		byte[] dataBuffer = null;

		String domain = getCloudFrontDomain();
		if (domain != null)
		{
			try 
			{
				if (domain.endsWith("/") == false){
					domain = domain + "/";
				}
				URL url = new URL(domain + fileName);
				
				InputStream in = url.openStream();
				ByteArrayOutputStream writer = new ByteArrayOutputStream();
				IOUtils.copy(in, writer);
				
				dataBuffer = writer.toByteArray();
			}
			catch(FileNotFoundException e){
				String errorMessage = e.getMessage();
				if (errorMessage != null){
					mainActivity.log("S3Service::request (FileNotFoundException) - " + errorMessage);
				}

				dataBuffer = fileDoesNotExists;
			}
			catch (Exception e) {
				String errorMessage = e.getMessage();
				
				if(errorMessage != null){
					mainActivity.log("S3Service::request (Exception) - " + errorMessage);
				}
			}
		}
		return dataBuffer;
	}

	public void setMainActivity(BaseActivity mainActivity) {
		this.mainActivity = mainActivity;
		
	}
}
