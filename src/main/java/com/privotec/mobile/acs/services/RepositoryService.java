/*
 * Resolves logical resource paths to readable files by searching, in turn, a local repository
 * directory, a "bundle" directory under the external files directory, packaged APK assets and the
 * external files directory. It also decides which repository directory is current across app
 * sessions. init, which Guice triggers through internalInit, restores that choice from path keys
 * kept in userDataService and wipes those keys and the bundle when the app's version name changes.
 * lookForFileInternal and resolveFileFromBundle read localRepositoryHome, bundleHome and
 * rootArtifact, which init sets. storeObject writes downloaded bytes and etags into an update
 * context's directory, and synchronizeRepository then merges the current repository into it and
 * records it for promotion on the next lazy-loading init.
 */
package com.privotec.mobile.acs.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.core.error.ErrorCode;
import com.privotec.mobile.acs.core.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

@Singleton
public class RepositoryService {

	/**
	 * Static, so it is shared by every instance; init sets it to true only when the bundle
	 * directory had to be created.
	 */
	public static boolean mIsFirstRun = true;
	/**
	 * Root searched by lookForFileInternal and read by isUpdated; it is null until init chooses
	 * it, and lookups then return paths unchanged.
	 */
	File		localRepositoryHome = null;
	File		bundleHome = null;
	Artifact	rootArtifact = null;
	String		EVENT_NAME = "repositoryUpdateEvent";
	String		EXCEPTION_NAME = "RepositoryService";
	/**
	 * The four keys below hold absolute paths of repository directories in userDataService; init
	 * reads them to pick the current repository and rotate older ones.
	 */
	String		LAST_TEMP_REPOSITORY = "last.temp.repository";
	String		LAST_GOOD_REPOSITORY = "last.good.repository";
	String		LAST_DOWNLOAD_REPOSITORY = "last.downloaded.repository";
	String		PREV_GOOD_REPOSITORY = "prev.good.repository";
	String		VERSION_NAME = "android.version";
	/**
	 * Reset to 0 by init and changed only through the two increment methods, which never lower it.
	 */
	float		percentageOfCompletion;
	/**
	 * Optional log target; every use checks it for null first.
	 */
	private	BaseActivity	mainActivity;
	
	
	@Inject ArtifactsRoutingTable routingTable;
	@Inject UserDataService userDataService;
	@Inject JsonService jsonService;
	@Inject ConfigurationService configurationService;
	@Inject ApplicationService applicationService;
	@Inject LanguageService languageService;
    
    /**
     * Merges the source tree into the target, creating directories as needed and recursing into
     * subdirectories; files already present in the target are kept, so newer files stored there
     * survive the merge.
     */
    static void copyDirectory(File sourceLocation , File targetLocation)
    throws IOException {
    	 if (targetLocation.exists()) {
    	        if (!targetLocation.isDirectory()) {
    	            throw new IOException("Destination '" + targetLocation + "' exists but is not a directory");
    	        }
    	    } else {
    	    	boolean dirCreated = targetLocation.mkdirs();
    			if (!dirCreated) {
    				throw new IOException("Destination '" + targetLocation + "' directory cannot be created");
    			}
    	    }

    	    if (!targetLocation.canWrite()) {
    	        throw new IOException("Destination '" + targetLocation + "' cannot be written to");                
    	    }

    	    // File.list returns null on an I/O error or when the source is not a directory, which
    	    // becomes an IOException here.
    	    String[] children = sourceLocation.list();      
    	    if (children == null) {
    	        throw new IOException("Failed to list contents of " + sourceLocation );                
    	    }           
    	    for (int i=0; i<children.length; i++) {
    	        File srcFile = new File(sourceLocation, children[i]);
    	        File tgtFile = new File(targetLocation, children[i]);
    	        if (srcFile.isDirectory()) {
    	            copyDirectory(srcFile, tgtFile);
    	        }
    	        else {
    	        	if (!tgtFile.exists()) {
    					FileUtils.copyFile(srcFile, tgtFile);
    				}
    	        }
    	    }	
    }
    
    /**
     * Tries resolveFileFromBundle first, which may copy an asset into the bundle and return its
     * absolute path. It then strips a leading underscore from the file name and searches the
     * repository. A name containing ":" is treated as an artifact FQN, optionally followed by
     * "/assetPath". It returns null when nothing matches, and returns the path as processed so far
     * if anything throws.
     */
    private String lookForFileInternal(String path) {
    	String retval = null;
    	
    	if (path == null) {
    		return null;
    	}
    	
    	try {
    		String origPath = path;
			path = resolveFileFromBundle(path);
			String filename = FilenameUtils.getName(path);
			// A leading underscore on the file name is dropped, e.g. "img/_logo.png" becomes
			// "img/logo.png".
			if (filename.startsWith("_")) {
				filename = filename.substring(1);
				String fullpath = FilenameUtils.getFullPath(path);
				path = fullpath + filename;
			}
			// Absolute paths, including one returned by resolveFileFromBundle, are returned as
			// they are.
			if (!path.startsWith("/")) {
				if (localRepositoryHome == null) {
					retval = path;
				} else {
					File localFile = null;
					if (!path.contains(":")) {
						// Plain relative paths are looked up inside the root artifact's directory
						// when a root artifact is known.
						if (rootArtifact != null) {
							localFile = new File(localRepositoryHome, rootArtifact.getRelativePath() + File.separator + path);
						} else {
							localFile = new File(localRepositoryHome, path);	
						}
						// Fallback order when the repository lacks the file: an APK asset
						// (returned as the relative path), then the external files directory using
						// the original, unmodified path.
						if (!localFile.exists()) {
							AssetManager aManager;
							try {
								aManager =  applicationService.getContext().getAssets();
						        InputStream stream = aManager.open(path);
						        stream.close();
						        retval = path;
					        } catch (IOException e) {
					        	File externalFilesDir = applicationService.getExternalFilesDir();
					        	if (externalFilesDir != null) {
									File f = new File(externalFilesDir, origPath);
									if (f.exists()) {
										retval = f.getAbsolutePath();
										return retval;
									}
					        	}
					        	
					        	// Clearing localFile leaves retval null unless the asset check
					        	// above succeeded.
					        	localFile = null;
					        }

						}
					} else {
						String fqn = null;
						String metadataFile = null;
						// A bare FQN maps to the artifact's own relative path; "fqn/img/a.png"
						// splits at the first "/" into the FQN and "img/a.png" inside that
						// artifact's directory.
						if (!path.contains("/")) {
							fqn = path;
							Artifact a = Artifact.createFromFQN(fqn);
							metadataFile = a.getRelativePath();
						} else {
							fqn = StringUtils.substringBefore(path, "/");
							String assetPath = StringUtils.substringAfter(path, "/");
							Artifact a = Artifact.createFromFQN(fqn);
							metadataFile = a.getRelativePath() + File.separator + assetPath;
						}
						localFile = new File(localRepositoryHome, metadataFile);
						if (!localFile.exists()) {
							// When the file is missing from the repository, the bundle and assets
							// are tried with the repository-relative path.
							retval = resolveFileFromBundle(metadataFile);
							return retval;
						}
					}
					
					
					if (localFile != null && localFile.exists()) {
						retval = localFile.getAbsolutePath();
					}
				}
			} else {
				retval = path;
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    		retval = path;
    	}
    	
    	return retval;
    }
    
    /**
     * Children are deleted first because File.delete fails on a non-empty directory.
     */
    protected void DeleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

	/**
	 * Strips one pair of surrounding double quotes, e.g. "\"abc\"" becomes "abc", so the stored
	 * etag holds the bare value.
	 */
	String adjustEtag(String etag) {
		if (etag.startsWith("\"") && etag.endsWith("\"")) {
			return etag.substring(1, etag.length() - 1);
		}
		return etag;
	}
	
	public boolean checkFileExistence(String fileNameWithPath) {

		File f = new File(fileNameWithPath);
		if (f.exists()) {
			return true;
		} 

		return false;
	}
	
	/**
	 * Checks APK assets first, then falls back to the path on the file system.
	 */
	public boolean checkFileExistenceInAssets(String fileNameWithPath) {

		try {
	        InputStream stream = applicationService.getContext().getAssets().open(fileNameWithPath);
	        stream.close(); // give back the resource
	        return true;
        } catch (IOException e) {
        	return checkFileExistence(fileNameWithPath);
        }
	}
	
	public void close(Bitmap inBitMap) {
		inBitMap.recycle();
	}
	
	public void copyAssetsToBundle() {
		
	}
	
	/**
	 * Errors are only logged; callers get no result.
	 */
	public void copyFile(String fromFileNameWithPath, String toFileNameWithPath) {
		
		File fromFile = new File(fromFileNameWithPath);
		File toFile = new File(toFileNameWithPath);

		try {

			FileUtils.copyFile(fromFile, toFile);
		} catch (IOException e) {
			if (mainActivity != null) {
				mainActivity.log("Failed to copy a file from " + fromFileNameWithPath + " to " + toFileNameWithPath + "\n");
			}
		}
	}
	
	/**
	 * Returns false when the source is missing or the copy fails; with overWrite the target is
	 * deleted before copying.
	 */
	public boolean copyFile(String fromFileNameWithPath, String toFileNameWithPath, boolean overWrite) {
		
		File fromFile = new File(fromFileNameWithPath);
		if (fromFile.exists()) {
			if (overWrite) {
				deleteFile(toFileNameWithPath);
			}
			File toFile = new File(toFileNameWithPath);
			try {
				FileUtils.copyFile(fromFile, toFile);
				if (mainActivity != null) {
					mainActivity.log("copyFile" + fromFileNameWithPath + "to" + toFileNameWithPath + "sucess");
				}
				return true;
			} catch (IOException e) {
				if (mainActivity != null) {
					mainActivity.log("copyFile" + fromFileNameWithPath + "to" + toFileNameWithPath + "failed");
				}
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public void createDir(String dirAndPath) {

		// Only one trailing slash is trimmed before mkdirs creates any missing parents.
		if (dirAndPath.endsWith("/")) {
			dirAndPath = dirAndPath.substring(0, dirAndPath.lastIndexOf("/"));
		}
		File dirFile = new File(dirAndPath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
	}
	
	public void deleteDirectory(String dirAndPath) {

		File fromFile = new File(dirAndPath);
		
		try {

			FileUtils.deleteDirectory(fromFile);
		} catch (IOException e) {
			if (mainActivity != null) {
				mainActivity.log("deleteDirectory faled to delete " + dirAndPath);
			}
		}
	}
	
	/**
	 * Also returns true when there was nothing to delete.
	 */
	public boolean deleteFile(String fileNameWithPath) {

		File file = new File(fileNameWithPath);
		if (file.exists()) {
			return file.delete();
		}

		return true;
	}
	
	/**
	 * Needs bundleHome to be set. It takes the text from the last "com" up to the next "/", e.g.
	 * ".../data/com.acme.app/files/bundle" gives "com.acme.app", and init passes the result to
	 * getPackageInfo as a package name.
	 */
	public String getBundleID() {
		
		String bundlePath = bundleHome.getPath();
		bundlePath = bundlePath.substring(bundlePath.lastIndexOf("com"));
		int idx = bundlePath.indexOf("/");
		if (idx > 1) {
			bundlePath = bundlePath.substring(0, idx);
		}
		
		return bundlePath;
	}
	
	public String getCacheDirPath() {	
		return applicationService.getCacheDir().getAbsolutePath();
	}
	
	/**
	 * Returns a comma-separated list of entry names ending in any suffix from a ";"-separated
	 * list, e.g. ".png;.jpg". With subDirs true, only directories on disk, or asset names without
	 * a dot, are listed. Names are read from the file system when dir is a directory there,
	 * otherwise from the APK assets.
	 */
	public String getDirContents(String dir, String extList, boolean subDirs) {
        StringBuilder builder = new StringBuilder();
        String[] extensions = extList.split(";");
        int extLen = extensions.length;
        File fileDir = new File(dir);

        if (fileDir.isDirectory()) {
            for (File file : fileDir.listFiles()) {
                if (file.isDirectory() || !subDirs) {
                    String name = file.getName();
                    for (int ext = 0; ext < extLen; ext++) {
                        if (name.endsWith(extensions[ext])) {
                            builder.append(name);
                            builder.append(",");
                            break;
                        }
                    }
                }
            }
        } else {
            Context context = applicationService.getContext();
            AssetManager assets = context.getAssets();
            try {
                for (String name : assets.list(dir)) {
                    if (name.indexOf('.') == -1 || !subDirs) {
                        for (int ext = 0; ext < extLen; ext++) {
                            if (name.endsWith(extensions[ext])) {
                                builder.append(name);
                                builder.append(",");
                                break;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Drops the trailing comma.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
	}
	
	/**
	 * Reads only from APK assets and returns "" on any failure.
	 */
	public String getFileContent(String path) {

		try {
	        InputStream ims = applicationService.getContext().getAssets().open(path);
			String fileContents = "";
	        if (ims != null) {
	        	fileContents = IOUtils.toString(ims);
	        }
	        return fileContents;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

		return "";
	}
	
	public int getHeight(Bitmap inBitMap) {
		return inBitMap.getHeight();
	}
	
	/**
	 * The buffer must hold at least width times height ints, since the whole bitmap is copied with
	 * a row stride equal to its width.
	 */
	public void getPixels(Bitmap inBitMap, int[] buffer) {
		
		System.out.println("Kestrel before getPixels");
		int lineSize = inBitMap.getWidth();
		inBitMap.getPixels(buffer, 0, lineSize, 0, 0, lineSize, inBitMap.getHeight());
		System.out.println("Kestrel after getPixels");
	}
	
	public String getResourcePath() {
		return applicationService.getExternalFilesDir().getPath();
	}
	
	public int getWidth(Bitmap inBitMap) {
		return inBitMap.getWidth();
	}
	
	/**
	 * Applies only increments that raise the total, so with 10 stored, adding 5 gives 15 and
	 * adding -3 leaves 10; returns the stored total.
	 */
	float incrementPercentageOfCompletionBy(float newPercentageOfCompletion_) {
		if (percentageOfCompletion + newPercentageOfCompletion_ > percentageOfCompletion) {
			percentageOfCompletion += newPercentageOfCompletion_;
		}
		return percentageOfCompletion;
	}

	/**
	 * Raises the stored value but returns the argument, so with 50 stored, a call with 30 returns
	 * 30 and leaves 50.
	 */
	float incrementPercentageOfCompletionTo(float newPercentageOfCompletion_) {
		if (newPercentageOfCompletion_ > percentageOfCompletion) {
			percentageOfCompletion = newPercentageOfCompletion_;
		}
		return newPercentageOfCompletion_;
	}
	
	/**
	 * Order matters. The root artifact and bundleHome are set before getBundleID is used, version
	 * changes are handled before the repository keys are read, and leftover temp downloads are
	 * removed before a current repository is chosen.
	 */
	public RepositoryService init(Artifact artifact) {
		
		percentageOfCompletion = 0;
		localRepositoryHome = null;
		// An explicit artifact wins over the configured root FQN; if both are null, rootArtifact
		// keeps any earlier value.
		if (artifact != null) {
			rootArtifact = artifact;
		} else {
			String rootArtifactFQN = configurationService.getRootArtifactFQN();
			if (rootArtifactFQN != null) {
				rootArtifact = Artifact.createFromFQN(rootArtifactFQN);	
			}
		}
		
		File externalFilesDir = applicationService.getExternalFilesDir();

		bundleHome = new File(externalFilesDir, "bundle");
		String storedVersion = userDataService.get(VERSION_NAME);
		try {
			PackageInfo pInfo = applicationService.getContext().getPackageManager().getPackageInfo(getBundleID(), 0);
			String verName = pInfo.versionName;
			
			// A first install or a version change clears every repository key and the bundle, so
			// assets copied by an older build are not reused.
			if (storedVersion == null || !storedVersion.equals(verName)) {
				userDataService.put(VERSION_NAME, verName);
				userDataService.remove(LAST_TEMP_REPOSITORY);
				userDataService.remove(LAST_GOOD_REPOSITORY);
				userDataService.remove(LAST_DOWNLOAD_REPOSITORY);
				userDataService.remove(PREV_GOOD_REPOSITORY);
				userDataService.save();
				if (bundleHome.exists()) {
					DeleteRecursive(bundleHome);
				}
			}			

			// isUpdate is set only when an earlier version was stored and differs, not on a first
			// install.
			if (storedVersion != null && ! storedVersion.equals(verName))
				userDataService.isUpdate = true;
			
		} catch (Exception e) {
		}
		
		// The bundle directory's absence is what marks a first run.
		if (!bundleHome.exists()) {
			mIsFirstRun = true;
			bundleHome.mkdirs();
		}		
		else {
			mIsFirstRun = false;
		}
			
		String lastTempRepository = userDataService.get(LAST_TEMP_REPOSITORY);
		String lastGoodRepository = userDataService.get(LAST_GOOD_REPOSITORY);
		String lastDownloadRepository = userDataService.get(LAST_DOWNLOAD_REPOSITORY);
		String lastPrevGoodRepository = userDataService.get(PREV_GOOD_REPOSITORY);
		
		// A temp path left from an unfinished download is deleted and its key removed.
		if (lastTempRepository != null) { // We have downloaded the temp repository in the last session
			if (mainActivity != null) {
				mainActivity.log("Temp repository was found. Drop it.\n");
			}
			File tempRepositoryDir = new File(lastTempRepository);
			if (tempRepositoryDir.exists()) {
				DeleteRecursive(tempRepositoryDir);
			}
			userDataService.remove(LAST_TEMP_REPOSITORY);
		}
		
		// Lazy loading rotates the repositories. With download D, good G and previous P, the
		// current and good repository become D, the previous becomes G, P is deleted, and the
		// download key is cleared.
		if (configurationService.isLazyLoading()) {

			if (lastDownloadRepository != null) { // We have a downloaded repository from the last session
				if (mainActivity != null) {
					mainActivity.log("Downloaded repository was found. Save it as GOOD and current.\n");
				}
				userDataService.put(LAST_GOOD_REPOSITORY, lastDownloadRepository);
				localRepositoryHome = new File(lastDownloadRepository);

				if (lastGoodRepository != null) { // We have a GOOD repository in the last session
					if (mainActivity != null) {
						mainActivity.log("Last GOOD repository was found. Save it as PREV GOOD.\n");
					}
					userDataService.put(PREV_GOOD_REPOSITORY, lastGoodRepository);
				}
				
				if (lastPrevGoodRepository != null) { // We have a PREV GOOD repository in the last session
					if (mainActivity != null) {
						mainActivity.log("PREV GOOD repository was found. Drop it.\n");
					}
					File prevGoodRepository = new File(lastPrevGoodRepository);
					if (prevGoodRepository.exists()) {
						DeleteRecursive(prevGoodRepository);
					}
				}
				
				userDataService.remove(LAST_DOWNLOAD_REPOSITORY);
			} else {
				// Without a new download, the last good repository is used, or else a default
				// "repository" directory that is created if missing.
				if (lastGoodRepository != null) {
					if (mainActivity != null) {
						mainActivity.log("Last GOOD repository was found. Use it.\n");
					}
					localRepositoryHome = new File(lastGoodRepository);
				} else {
					if (mainActivity != null) {
						mainActivity.log("Local repository was not found.\n");
					}
					localRepositoryHome = new File(applicationService.getExternalFilesDir(), "repository");
					
					if (!localRepositoryHome.exists()) {
						localRepositoryHome.mkdirs();
					}
				}
			}
			userDataService.save();
			
		} else {
			if (lastGoodRepository != null) {
				localRepositoryHome = new File(lastGoodRepository);
			} else {
				localRepositoryHome = new File(applicationService.getExternalFilesDir(), "repository");
				if (!localRepositoryHome.exists()) {
					localRepositoryHome.mkdirs();
				}
			}
		}
		
		copyAssetsToBundle();
		
		return this;
	}
	
	/**
	 * Guice calls this injected method after field injection, so the injected services are
	 * available when init runs.
	 */
	@Inject
	public void internalInit() {
		init(null);	
	}
	
	/**
	 * Returns true unless the resource has an etag and both the file and its ".etag" under
	 * localRepositoryHome exist with matching content; read errors also count as updated.
	 */
	boolean isUpdated(String localPath, ArtifactResource resource) {
		boolean updated = true;
		try {
			if (resource.etag != null) {
				File destFile = new File(localRepositoryHome, localPath);
				if (!destFile.exists()) {
					return updated;
				}
				File etagFile = new File(localRepositoryHome, localPath + ".etag");
				if (!etagFile.exists()) {
					return updated;
				}
				String storedEtag = FileUtils.readFileToString(etagFile);
				
				if (resource.etag.equals(storedEtag)) {
					updated = false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return updated;
	}
	
	public String lookForFile(String path) {
		return lookForFileInternal(path);
	}
	
	/**
	 * Returns "language/<lang>/<path>" when that file exists in assets or on disk for a non-"en"
	 * preferred language, and "" otherwise.
	 */
	public String lookForLangSpecificFileName(String path) {
		String lang = languageService.getPreferredLanguage(false);
		if (lang != null && !lang.equals("en")) {
			String file = "language/" + lang + "/" + path;
			if (checkFileExistenceInAssets(file)) {
				return file;
			}
		}
		return "";
	}
	
	/**
	 * Decodes an APK asset into a Bitmap; it is null when the asset is missing or BitmapFactory
	 * cannot decode it.
	 */
	public Bitmap open(String fileNameWithPath) {

		Bitmap bitmap = null;
		try {
	        System.out.println("Kestrel before open");
	        // read image
	        InputStream inputStream = applicationService.getContext().getAssets().open(fileNameWithPath);
	        bitmap = BitmapFactory.decodeStream(inputStream);
	        System.out.println("Kestrel After open");
        }
        catch(Exception ex)
        {
        	bitmap = null;
        }

		return bitmap;
	}
	
	public void renameFile(String fromFileNameWithPath, String toFileNameWithPath) {
		
		File fromFile = new File(fromFileNameWithPath);
		if (fromFile.exists()) {
			if (!fromFile.renameTo(new File(toFileNameWithPath))) {
				if (mainActivity != null) {
					mainActivity.log("renameFile" + fromFileNameWithPath + "to" + toFileNameWithPath + "failed");
				}
			}
		}
	}
	
	/**
	 * A path that exists as given comes back unchanged. A path under a "cache" directory keeps its
	 * own location and uses the part after "cache/" as the asset name, e.g. "/x/cache/img/a.png"
	 * uses "img/a.png". Any other path is placed under bundleHome, which is filled from the asset
	 * of the same name if missing.
	 */
	String resolveFileFromBundle(String path) {
		String retval = path;
		File bundleFile = new File(path);
		if (!bundleFile.exists()) {
			File localFile = new File(path);
			String assetPath = path;
			if (bundleFile.getAbsolutePath().contains("cache")) {
				int idx = path.lastIndexOf("cache");
				assetPath = path.substring(idx + 1 + "cache".length());
			} else {
				localFile = new File(bundleHome, path);
			}
			if (!localFile.exists()) {
				if (mainActivity != null) {
					mainActivity.log("Copy from assets to bundle dir -" + path);
				}
				if (!localFile.getParentFile().exists()) {
					localFile.getParentFile().mkdirs();
				}
				try {
					InputStream stream = applicationService.getContext().getAssets().open(assetPath);
					if (stream != null) {
						try {
							FileOutputStream fos = new FileOutputStream(localFile);
							IOUtils.copy(stream, fos);
							IOUtils.closeQuietly(stream);
							IOUtils.closeQuietly(fos);
							// The path is switched to the copy only after the copy succeeds;
							// otherwise the original path is returned.
							retval = localFile.getAbsolutePath();
						} catch (FileNotFoundException e) {
							if (mainActivity != null && mainActivity.isLogEnable()) {
								e.printStackTrace();
							}
						}
					}
				} catch (IOException e) {
					// not in the assets either; keep the original path
				}
			} else {
				retval = localFile.getAbsolutePath();
			}
		}
		return retval;
	}
	
	/**
	 * Tries the language-specific "language/<lang>/" path first for non-"en" languages and falls
	 * back to the plain path only when that lookup returns null.
	 */
	public String resolveFilename(String path) {
		
 		String retval = null;
 		String lang = languageService.getPreferredLanguage(false);
	    if (lang != null && !lang.equals("en")) {
			String file = "language/" + lang + "/" + path;
	    	retval = lookForFileInternal(file); 
	    }
	    if (retval == null) {
	    	retval = lookForFileInternal(path);
	    }
		return retval;
	}
	
	/**
	 * Returns "" when the file does not exist.
	 */
	public String resolveFilenameInExternalFilesDir(String path) {

		File file = new File(applicationService.getExternalFilesDir(), path);
		String retval = "";
		if (file.exists()) {
			retval = file.getAbsolutePath();
		}

		return retval;
	}
	
	public void setMainActivity(BaseActivity mainActivity_) {
		mainActivity = mainActivity_;
	}

	/**
	 * Writes bytes to ctx.repositoryHome/relativePath, creating parent directories. A non-null
	 * etag is saved unquoted in a sibling ".etag" file for isUpdated. With zipped set, the file is
	 * extracted into a directory named after it without its extension, e.g. "pack.zip" into
	 * "pack". I/O errors are rethrown unchecked.
	 */
	void storeObject(byte bytes[], String relativePath,
			ArtifactsUpdateContext ctx, String etag, boolean zipped) {
		try {
			if (!ctx.repositoryHome.exists()) {
				ctx.repositoryHome.mkdirs();
			}
			
			File destFile = new File(ctx.repositoryHome, relativePath);
			ErrorCode.Trace.print("Storing :" + destFile.getAbsolutePath());
			if (!destFile.getParentFile().exists()) {
				destFile.getParentFile().mkdirs();
			}

			FileOutputStream fos = new FileOutputStream(destFile);
			IOUtils.copy(new ByteArrayInputStream(bytes), fos);
			IOUtils.closeQuietly(fos);
			if (etag != null) {
				etag = adjustEtag(etag);
				File etagFile = new File(ctx.repositoryHome, relativePath + ".etag");
				fos = new FileOutputStream(etagFile);
				IOUtils.write(etag, fos);
				IOUtils.closeQuietly(fos);
			}
			if (zipped) {
				String dirPath = StringUtils.substringBeforeLast(destFile
						.getAbsolutePath(), ".");
				File dirFile = new File(dirPath);
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
				IOUtils.copyFromZip(destFile, dirFile);
			}

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Acts only when both directories exist. It merges the current repository into the new one
	 * without overwriting freshly stored files, then records the new directory as the download
	 * that the next lazy-loading init promotes.
	 */
	void synchronizeRepository(ArtifactsUpdateContext ctx) throws IOException {

		if (localRepositoryHome != null && localRepositoryHome.exists()) {
			if (ctx.repositoryHome.exists()) {
				copyDirectory(localRepositoryHome, ctx.repositoryHome);
				userDataService.put(LAST_DOWNLOAD_REPOSITORY, ctx.repositoryHome.getAbsolutePath());
				userDataService.remove(LAST_TEMP_REPOSITORY);
				userDataService.save();
			}
		}
	}

}
