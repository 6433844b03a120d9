/*
 * Builds share-mail intents, captures rectangular screenshots to JPEG files, adds images to the
 * public Pictures directory and reads text assets. The screenshot work runs on short-lived
 * background threads. Those threads call takeScreenShot, which gets the bitmap from the registered
 * TakeScreenShotInterface and registers the written file with the media scanner. The chooser
 * dialog is started back on the UI thread through the stored activity. setMainActivity and
 * setScreenShotInterface must be called before the screenshot or asset methods, because those
 * paths dereference both fields.
 */
package com.privotec.mobile.acs.services;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.view.Display;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@Singleton
public class EmailComposerService
{
    /**
     * Injected; supplies the Context handed to MediaScannerConnection and the external files
     * directory that sendMail checks before attaching a given file.
     */
    @Inject ApplicationService applicationService;
    /**
     * Used for logging, asset access, the window manager and UI-thread posting; stays null until
     * setMainActivity is called.
     */
    private BaseActivity mainActivity;
    /**
     * Source of captured bitmaps for takeScreenShot; must be set before any capture.
     */
    private TakeScreenShotInterface screenShotInterface;

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1, then closes both
     * streams and decodes the bytes with the platform default charset. On an IOException, whatever
     * bytes were read so far are still returned. The error is printed only when the activity has
     * logging enabled.
     */
    public String ReadTextFile(InputStream inputStream)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                
        byte buf[] = new byte[1024];
        
        try{
            int length;
            while ((length = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, length);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e){
            if (mainActivity.isLogEnable()) {
                System.out.println("Something's wrong in reading the file");
                e.printStackTrace();
            }
        }
        
        return outputStream.toString();
    }
    
    /**
     * Reports whether the public Pictures directory accepts a new file by creating DemoPicture.jpg
     * there and checking that it exists. The probe file is left in place, so later calls return
     * true from the existing file even though createNewFile then returns false.
     */
    public boolean canSave()
    {
        if(!checkExternalMedia())
            return false;
        
        // Probe whether a file can be created in the public pictures dir
        File extFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        extFileDir = new File(extFileDir, "DemoPicture.jpg"); 
        
        try {
            extFileDir.createNewFile();
        } catch (IOException e){
            e.printStackTrace();
        }  
        
        return extFileDir.exists();
    }

    public boolean checkExternalMedia()
    { 
        String state = Environment.getExternalStorageState();

        // Is it available for read and write?
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Formats the current time as month-day-year_hour:minute in the PST zone. hh is the 12-hour
     * field with no AM/PM marker, so 15:05 and 03:05 both give 03:05.
     */
    public String getDateTime()
    { 
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy_hh:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone("PST"));
        Date date = new Date();
        return dateFormat.format(date);
    }            
    
    /**
     * Reads a bundled asset by relative path into a string via ReadTextFile. It returns null if
     * the asset cannot be opened or any other exception occurs, so callers must handle null.
     */
    public String getHTMLContents(String fileName) {
        AssetManager assetManager = mainActivity.getAssets();
        InputStream inputStream;
        
        try{
            inputStream = assetManager.open(fileName);           
            return ReadTextFile(inputStream);
        }catch (IOException e){
            if (mainActivity.isLogEnable()) {
                System.out.println("Could not read File!!");
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            if (mainActivity.isLogEnable()) {
                System.out.println("Something's wrong in reading file");
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Captures the given rectangle on a background thread and saves it to Pictures under a
     * timestamp name with one-second resolution. It then asks the media scanner to index the file
     * so gallery apps can show it. The call returns before the capture finishes and reports no
     * result to the caller.
     */
    public void saveToPhotoGallery (final float originX, final float originY, final float width, final float height) {
        File extFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        Date now = new Date();
        SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss");
        String fileName = sdf.format(now);
        final File screenShotFile = new File(extFileDir, fileName + ".jpg");
        
        Thread thread = new Thread() {
            public void run() {
                final String temporaryImageName = screenShotFile.getAbsolutePath();
                // Checked on the worker thread; if storage is not mounted, the capture is skipped
                // without any message.
                if (!checkExternalMedia()) {
                    return;
                }
                // Two saves within the same second share a file name, so any earlier file with
                // that name is removed before writing.
                screenShotFile.delete();
                if (!takeScreenShot(temporaryImageName, originX, originY, width, height)) {
                    mainActivity.log("Screenshot wasn't created.");
                }
                else
                {
                    MediaScannerConnection.scanFile(        applicationService.getContext(), //Context context,
                                                              new String[] { screenShotFile.getAbsolutePath() },   // String path,
                                                              null,     // String mimeType
                                                              new MediaScannerConnection.OnScanCompletedListener() {
                                                                  public void onScanCompleted( String path, Uri uri )
                                                                  {
                                                                      mainActivity.log( "ExternalStorageScanned " + path + ":");
                                                                      mainActivity.log( "ExternalStorage-> uri=" + uri );                                                                                    
                                                                  }} );
                }                        
            }
        };
        thread.start();
    }
    
    /**
     * Moves an existing image into Pictures under a timestamp name. renameTo moves rather than
     * copies and returns false when the move is impossible, for example across file systems. In
     * that case the source stays where it was and nothing is scanned.
     */
    public void saveToPhotoGallery (String imageFilePath) {
       File sourceFile = new File(imageFilePath); 
       File externalFilesDir = Environment.getExternalStoragePublicDirectory(
              Environment.DIRECTORY_PICTURES);
       
       Date now = new Date();
       SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss");
       String fileName = sdf.format(now);
       
       File destinationFile = new File(externalFilesDir, fileName+ ".jpg");
       if(sourceFile.renameTo(destinationFile))
       {
          System.out.println("File is moved successful!");
          MediaScannerConnection.scanFile(        applicationService.getContext(), //Context context,
                                                    new String[] { destinationFile.toString() },   // String path,
                                                    null,     // String mimeType
                                                    new MediaScannerConnection.OnScanCompletedListener() {
                                                        public void onScanCompleted( String path, Uri uri )
                                                        {
                                                            mainActivity.log( "ExternalStorageScanned " + path + ":");
                                                            mainActivity.log( "ExternalStorage-> uri=" + uri );                                                                                    
                                                        }} );
       }
       else
       {
          System.out.println("File is failed to move!");
       }

    }
    
    /**
     * Opens the system share chooser with an HTML mail addressed to one recipient. With no
     * attachment path, and with takeCapture set and storage mounted, it captures the rectangle to
     * one fixed file name and attaches it, so each capture overwrites the previous one. With a
     * path, the existing image is re-encoded in place as JPEG at quality 60 before being attached.
     * All of this runs on a new thread.
     */
    public void sendMail(final String mailTo, final String mailSubject, final String mailBody, final String attachmentFilePath, final float originX, final float originY, final float width, final float height, final boolean takeCapture)
    {
        File outputImagesPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        final File screenShotFile = new File(outputImagesPath, "PrivoTecScreenShot.jpg");
        Thread thread = new Thread() {
            public void run() {  
                final Intent mailIntent = new Intent(Intent.ACTION_SEND);
                mailIntent.setType("text/html");

                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo });
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
                // The body is parsed as HTML into styled text, so markup in mailBody becomes
                // formatting rather than literal tags.
                mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody));
                
                if(attachmentFilePath == null || attachmentFilePath.length() == 0)
                {            
                    if(takeCapture && checkExternalMedia())
                    {
                        screenShotFile.delete();
                        if (takeScreenShot(screenShotFile.getAbsolutePath(), originX, originY, width, height)) {
                            // Attaches the file only if it really exists after a successful
                            // capture; otherwise the mail goes out without an attachment.
                            if (screenShotFile.exists()) {
                                mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenShotFile));
                            } else {
                                mainActivity.log("Screenshot wasn't created.");
                            }
                        }
                    }
                }
                else
                {
                    if(applicationService.getExternalFilesDir() != null)
                    {
                        File imageFileToSend = new File("", attachmentFilePath);
                        if(imageFileToSend.exists())
                        {
                            Bitmap bmp = BitmapFactory.decodeFile(attachmentFilePath, null);                     
                            
                            FileOutputStream out;
                            // If the file does not decode as a bitmap, bmp is null and the file is
                            // attached unchanged.
                            if (bmp != null) {
                                try {
                                    out = new FileOutputStream(attachmentFilePath);
                                    // Overwrites the source file with a lower-quality JPEG, which
                                    // shrinks the attachment; the previous bytes of that file are
                                    // replaced.
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
                                    out.flush();
                                    out.close();
                                } catch (FileNotFoundException e){
                                    System.out.println("Screenshot wasn't created.");
                                } catch (IOException e){
                                    System.out.println("Screenshot wasn't created.");
                                }
                            }
                            mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFileToSend));
                        }
                        else
                        {
                            mainActivity.log("Screenshot wasn't created.");
                        }
                    }
                }
                try
                {
                    // Only the launch of the chooser is posted to the UI thread; the intent is
                    // fully built on the worker thread before posting.
                    mainActivity.runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            mainActivity.startActivity(Intent.createChooser(mailIntent, "Send mail..."));                            
                        }
                    });
                }
                catch(ActivityNotFoundException ex)
                {
                    mainActivity.log("There are no email clients installed.");
                }
                  
            }
        };
        thread.start();
    }

    public void setMainActivity(BaseActivity mainActivity)
    {            
        this.mainActivity = mainActivity;
    }

    public void setScreenShotInterface(TakeScreenShotInterface screenShotInterface)
    {            
        this.screenShotInterface = screenShotInterface;
    }
    
    /**
     * Writes the requested region as a quality-80 JPEG at filePathName, creating missing parent
     * directories, then queues a media scan. It returns false if any step throws. It runs on the
     * caller's thread and is called here from the worker threads of saveToPhotoGallery and
     * sendMail.
     */
    public boolean takeScreenShot(String filePathName, float originX, float originY, float width, float height)
    {
        Bitmap bmp = screenShotInterface.takeScreenShot(originX, originY, width, height);
        if (bmp == null) {
            // Fall back to a magenta placeholder sized as a percentage of the display
            WindowManager wm = mainActivity.getWindowManager();
            Display dis = wm.getDefaultDisplay();
            // In this fallback, width and height are read as percentages of the display. On a
            // 1080x1920 display, width 50 and height 25 give ceil(540.0)=540 by ceil(480.0)=480
            // pixels.
            bmp = Bitmap.createBitmap((int) Math.ceil((dis.getWidth() * width) / 100.0), (int) Math.ceil((dis.getHeight() * height) / 100.0), Bitmap.Config.ARGB_8888); 
            bmp.eraseColor(0xFFFF00FF);
        }

        try {
            File imageFile = new File(filePathName);
            imageFile.getParentFile().mkdirs();
            OutputStream fout = new FileOutputStream(imageFile);            
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fout);
            fout.flush();
            fout.close();

            // The scan is asynchronous; true is returned once the file is written, without waiting
            // for the scan callback.
            MediaScannerConnection.scanFile(        applicationService.getContext(), //Context context,
                                                      new String[] { imageFile.toString() },  // String path,
                                                      null,                                   // String mimeType
                                                      new MediaScannerConnection.OnScanCompletedListener() {
                                                          public void onScanCompleted( String path, Uri uri )
                                                          {
                                                              mainActivity.log("ExternalStorageScanned " + path + ":" );
                                                              mainActivity.log("ExternalStorage-> uri=" + uri );                              
                                                          }} );
             return true; 
        }
        catch (Exception e) {
            e.printStackTrace(); 
        }
        return false;
    }
}
