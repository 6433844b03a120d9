/*
 * Stateless java.io helpers for appending and writing text, reading whole files, creating and
 * clearing directories, and computing checksums: a CRC32 as a long and an MD5 as uppercase hex.
 * I/O errors are caught and printed rather than thrown. Failures show up as return values: false,
 * 0, null or an empty string.
 */
package com.privotec.publishingsdk.core.utils;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.zip.CRC32;

public class PublishingSDKFileUtils {
	
	public PublishingSDKFileUtils(){
	}
	
	public boolean appendLine(String filePath, String line) {
		PrintWriter out = null;
		try {
			// FileWriter opens in append mode, and println adds the line separator.
			out = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)));
			out.println(line);
			out.close();
			// PrintWriter swallows write errors, so checkError after close is the only signal that
			// the write failed.
			return !out.checkError();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
 		return false;	
	}
	
	
	/**
	 * Reads 64 KiB chunks until read returns 0 or -1, and closes the stream on every path; a read
	 * or close failure returns 0.
	 */
	public long calcCRC(InputStream is) {
		CRC32 crc = new CRC32();
		byte[] buffer = new byte[65536];
		// stays 0 if reading or closing the stream fails
		long result = 0;

		try {
			for (;;) {
				int bytesRead;
				if ((bytesRead = is.read(buffer)) <= 0) {
					break;
				}
				crc.update(buffer, 0, bytesRead);
			}
			result = crc.getValue();
		}
		catch (IOException e) {
			e.printStackTrace();
		} 
		finally {
			try {
				is.close();
			}
			catch (IOException e) { 
				e.printStackTrace();
				return 0;
			}
		}
		return result;
	}
	
	public long calcCRC(String str) {
		// getBytes uses the platform default charset, so the CRC depends on it.
		ByteArrayInputStream is = new ByteArrayInputStream(str.getBytes());
		return calcCRC(is);
	}
	
	public long calcFileCRC(String filePath) {
		InputStream is = null;
		try {
			 is = new BufferedInputStream(new FileInputStream(new File(filePath)));
		}
		catch( FileNotFoundException ex) {
			ex.printStackTrace();
			// A missing file gives 0, the same as a read failure.
			return 0;
		}
	
		return calcCRC(is);
	}
	
	public String calcFileMD5(File file) {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file gives null, while other failures in calcMD5 give an empty string.
			return null;
		}

	    return calcMD5(inputStream);
	}
	
	@SuppressLint("DefaultLocale")
	public String calcMD5(InputStream is) {
		String result = "";
			
		try {
			byte[] hash = null;
    		byte[] dataBytes = new byte[4096];
    		int nread = 0; 
    	
    		MessageDigest md = MessageDigest.getInstance("MD5");
    		while (nread != -1) {
    			if ((nread = is.read(dataBytes)) > 0)
    				md.update(dataBytes, 0, nread);
           }
    		is.close();
    		hash = md.digest();
			
    		int i;

   		for (i=0;i<hash.length;i++) {
   			// Adding 0x100 forces three hex digits, and substring(1) drops the leading '1'. For
   			// example, byte 0x0A becomes 266, which is "10a", which becomes "0a".
   			result +=Integer.toString( ( hash[i] & 0xff ) + 0x100, 16).substring( 1 );
	     }
		}
		catch (Throwable e){
			e.printStackTrace();
		}
   		return result.toUpperCase();
	}
	
	public void clearDir(String path) {
		File file = new File(path);

		removeDir(file);
		// The directory is deleted recursively and then created again empty.
		makeDir(file);
	}
	
	public String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        // readLine accepts \n, \r and \r\n, so all line endings come out as \n.
	        while ((line = reader.readLine()) != null) {
	            sb.append(line).append("\n");
	        }
	        // Removes the final "\n". On an empty stream the buffer is empty, so this throws, the
	        // catch returns null, and an empty file reads as null.
	        sb.deleteCharAt(sb.length()-1);
	    } 
	    catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    } 
	    try {
			reader.close();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	    return sb.toString();
	}

	public long getFileSize(String filePath) {
		// File.length gives 0 for a missing file.
		return new File(filePath).length();
	}
	
	public String getStringFromFile (String filePath) {
		File fl = new File(filePath);
		FileInputStream fin;
		String ret=null;
		try {
			fin = new FileInputStream(fl);
			ret = convertStreamToString(fin);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		try { 
			fin.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public boolean isFileExist(String filePath) {
		File f = new File(filePath);
		return f.exists();
	}

	public void makeDir(File dir) {
		if (!dir.isDirectory())	dir.mkdirs();
	}

	public void makeDir(String path) {
		makeDir(new File(path));
	}

	/**
	 * Deletes files and subdirectories depth-first, then the directory itself.
	 */
	private void removeDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            File file = new File(dir,children[i]);

				if(file.isDirectory() )
					removeDir(file);
				else
					file.delete();
	        }
	        dir.delete();  
	    }
	}

	public void removeDir(String path) {
		removeDir(new File(path));
	}
	public void removeFile(String filePath) {
		File f = new File(filePath);
		if (f.exists()) f.delete();
	}

	public void rename(String oldFile, String newFile) {
		File src = new File(oldFile);
    	File dest = new File(newFile);
    	src.renameTo(dest);
	}

	public boolean saveStringToFile(String filePath, String str) {
		try {
	        File fl = new File(filePath);
	        // Without the append flag, FileWriter replaces any existing content.
	        BufferedWriter writer = new BufferedWriter(new FileWriter(fl));
	        writer.write(str);
	        writer.close();
	        return true;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
	}

}
