/*
 * Lets a host script pick an image from the gallery or capture an image or video with the camera,
 * then reports the outcome by sending a message through UnityPlayer to the named receiver object.
 * Callers first supply an ActivityStarter with setActivity, a receiver name with setListener, and
 * the picker and media types, then call ShowImagePicker, which routes to SelectFromGallery or
 * StartCamera. Each of those launches a chooser through the starter and handles the result in an
 * anonymous listener, leaving a path in m_file_name that GetImagePath returns. StartCamera stores
 * fields that getOutputMediaFile and the result listener read later, so they must stay unchanged
 * until the result arrives.
 */
package com.alnolia.framework;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class AlnoliaImagePicker {
	/**
	 * Picker modes. SetPickerType picks one by its position in values(), so the order of these
	 * constants decides what a caller's integer means; the numbers passed to the constructors play
	 * no part in that.
	 */
	public enum ImagePickerType {
		ImagePickerTypeCameraRoll(0),
		ImagePickerTypePhotoLibrary(1),
		ImagePickerTypeCameraFront(2),
		ImagePickerTypeCameraBack(3);

		private int type;

		ImagePickerType(int numericType) {
			this.type = numericType;
		}

		public int getNumericType() {
			return this.type;
		}
	};

	/**
	 * Media kinds for the camera path. SetMediaType also indexes values(), so 0 selects image and
	 * 1 selects video.
	 */
	public enum ImagePickerMediaType {
		MediaTypeImage(0),
		MediaTypeVideo(1);

		private int media_type;

		ImagePickerMediaType(int mediaType) {
			this.media_type = mediaType;
		}

		public int getMediaType() {
			return this.media_type;
		}
		
	};


    final private static String m_tag = "AlnoliaImagePicker";
    private ImagePickerType m_type;
    private ImagePickerMediaType m_media_type;
    /**
     * Subfolder, under the base directory, where camera output is placed.
     */
    private String m_dir_name;
    /**
     * Absolute path of the picked or captured file. getOutputMediaFile sets it for camera
     * captures, and the gallery listener sets it from getPath; GetImagePath returns it.
     */
    private String m_file_name;
    /**
     * Caller's base directory for camera output. An empty string selects the public pictures
     * directory and also skips the temporary-file and move steps.
     */
    private String m_user_data_path;
    private ActivityStarter mActivityStarter = null; // The activity that holds the camera inside (current activity)
    /**
     * Receiver object name for UnitySendMessage. When it is null, results are still handled but
     * nothing is reported.
     */
    private String mListener = null;

    public void setListener(String listener) {
    	mListener = listener;
    }
    public void setActivity(ActivityStarter activity) {
		mActivityStarter = activity;
	}
    /**
     * Internal codes for getOutputMediaFile. They differ from the ImagePickerMediaType numbers:
     * image is 1 here but 0 there.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;
    
    /** Create a file Uri for saving an image or video */
    private Uri getOutputMediaFileUri(int type){
          // Null means no output file could be prepared, and StartCamera then reports a
          // cancellation.
          File mediaFile = getOutputMediaFile(type);
          return mediaFile == null ? null : Uri.fromFile(mediaFile);
    }

    /** Create a File for saving an image or video */
    @TargetApi(9)
    private File getOutputMediaFile(int type) {
    	String main_dir = null;
    	if (m_user_data_path.equals("")) {
	        // To be safe, you should check that the SDCard is mounted
	        // using Environment.getExternalStorageState() before doing this.
	        main_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
    	} else {

    		main_dir = m_user_data_path;
    	}
        // For example, a base of /sdcard/Pictures with dir_name avatars gives the folder
        // /sdcard/Pictures/avatars.
        File mediaStorageDir = new File(main_dir + File.separator + m_dir_name);

        // Create the storage directory if it does not exist
        File tempMediaFile = null;
        // mkdirs runs only when the folder is absent. If it fails, the method returns null before
        // m_file_name is changed.
        if (! mediaStorageDir.exists() && ! mediaStorageDir.mkdirs()){
            Log.e(m_tag, "failed to create directory");
            return null;
        }
        else{
            // Create a media file name
            String baseName = "AlnoliaCameraPluginTemp";
            
            File mediaFile = null;
            // The image name is fixed, so every image capture targets the same file in the folder.
            if (type == MEDIA_TYPE_IMAGE){
            	mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "player_avatar" + ".png");
            }
            else if(type == MEDIA_TYPE_VIDEO) {
            	mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "VID_"+ baseName + ".m4v");
            }
            else {
            	return null;
            }
            
            tempMediaFile = mediaFile;
            // With a caller-supplied base directory, the camera app is given a temporary file in
            // this app's private files directory instead of the final path. The result listener
            // later moves that file to m_file_name.
            if (!m_user_data_path.equals("")) {

	            String temp_name = null;
	            try
	            {
	              
	                if (type == MEDIA_TYPE_IMAGE){
	                	temp_name = "AlnoliaCameraPluginTempImg.jpg";
	                }
	                else if(type == MEDIA_TYPE_VIDEO) {
	                  	temp_name = "AlnoliaCameraPluginTempVideo.m4v";
	                }
	               
	                // The cast requires the object given to setActivity to also be a Context;
	                // otherwise a ClassCastException is thrown here.
	                Context context = (Context)mActivityStarter;
	                // Opening and closing the stream creates an empty file, or truncates an
	                // existing one, so that getFileStreamPath names a real file before its
	                // permissions are changed.
	                FileOutputStream outStream = context.openFileOutput(temp_name, Context.MODE_PRIVATE);
	                outStream.close();
	                
	                tempMediaFile = context.getFileStreamPath(temp_name);
	
	                // Permissions are widened for all users, not only the owner, so another app's
	                // process can write the capture into this private file.
	                tempMediaFile.setReadable(true /*readable*/, false /*ownerOnly*/);
	                tempMediaFile.setExecutable(true /*executable*/, false /*ownerOnly*/);
	                tempMediaFile.setWritable(true /*writable*/, false /*ownerOnly*/);
	            }
	            catch (IOException ex)
	            {
	                // A failure here becomes an unchecked exception instead of a null return, so
	                // it propagates out of StartCamera.
	                throw new RuntimeException(
	                    String.format("Failed to create world writable output file for " +
	                                  "ACTION_IMAGE_CAPTURE intent handler to write image to.  The " +
	                                  "output file path (\"%s\") is assumed to be in internal storage, " +
	                                  "so the intent handler would most likely silently fail to write the " +
	                                  "image it captures if the current output file path were used.",
	                                  tempMediaFile.getAbsolutePath()),
	                    ex);
	            }

	            Log.i(m_tag, String.format(
	                "Capturing image to temporary file \"%s\" and then moving to final output location \"%s\"...",
	                tempMediaFile, mediaFile));
            }
            // The final path is recorded even when the file returned is the temporary one.
            m_file_name = mediaFile.getAbsolutePath();
            
        }

        // Returns the temporary file when a base directory was given, and otherwise the final
        // file.
        return tempMediaFile;
    }

	@SuppressLint("NewApi")
	public void StartCamera(String user_data_path, String dir_name) {

        // Without a starter the call does nothing and sends no message.
        if(null != mActivityStarter)
        {
            System.out.println("AndroidLog: Starting camera");
            
            // Kept in fields because getOutputMediaFile and the result listener read them.
            m_dir_name = dir_name;
            m_user_data_path = user_data_path;
            
            Uri uri;
            Intent intent;

            // Any media type other than video, including an unset null, takes the image branch,
            // and that branch also records image as the media type.
            if (m_media_type == ImagePickerMediaType.MediaTypeVideo) {
                System.out.println("AndroidLog: Media type Video");
                uri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            } else {
            	this.SetMediaType(0);
                System.out.println("AndroidLog: Media type Image");
                uri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            }
            // If no output file could be prepared, the receiver is told Cancelled and no activity
            // is launched.
            if (uri == null) {
                if (mListener != null) {
                    UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "Cancelled");
                }
                return;
            }
            

            // EXTRA_OUTPUT gives the capture app the file Uri to write to, which is either the
            // temporary file or the final one.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            // Only the front type adds a camera-facing extra; the back type sends none.
            if (m_type == ImagePickerType.ImagePickerTypeCameraFront) {
                intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
        	
        	
        	// Final copy of the Uri so the anonymous listener can capture it.
        	final Uri uri1 = uri;
            
            mActivityStarter.startActivityForResult(Intent.createChooser(intent, "Camera Capture"), 
                    new OnActivityResultListener () {
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                        	
                            // The move is needed only when a base directory was given. Otherwise
                            // the capture was written straight to its final path.
                            if (!m_user_data_path.equals("")) {
	                            java.net.URI imageCaptureOutFileJavaNetUri;
	
	                            try
	                            {
	                                // The file Uri string is parsed into a java.net.URI because
	                                // File has a constructor that takes one. A parse failure is
	                                // rethrown unchecked.
	                                imageCaptureOutFileJavaNetUri = new java.net.URI(uri1.toString());
	                            }
	                            catch (URISyntaxException ex)
	                            {
	                                throw new RuntimeException(
	                                    String.format("Failed to convert android.net.Uri for image capture " +
	                                                  "output file to java.net.URI while moving temporary " +
	                                                  "ImagePicker output file to final output location " +
	                                                  "(URI = \"%s\")", uri1),
	                                    ex);
	                            }
	
	                            File imageCaptureOutFile = new File(imageCaptureOutFileJavaNetUri);
	                            File outputFile = new File(m_file_name);
	                            Log.d(m_tag, String.format("Moving temporary image capture output file to final output location:  \"%s\" => \"%s\"",
	                                                       imageCaptureOutFile, outputFile));
	
	
	                            // Attempt a simple, efficient rename first...
	                            boolean moved = false;
	                            // A false return or any exception leaves moved false, so the copy
	                            // below runs. moved also stays false when both paths are equal.
	                            try {
	                                if (!imageCaptureOutFile.equals(outputFile)) {
	                                    moved = imageCaptureOutFile.renameTo(outputFile);
	                                    
	                                }
	                            } catch (Exception e) {
	                                
	                            }
	
	                            // If the rename fails, manually copy the temporary file to its final location.
	                            if (!moved) {
	                                // Copies in 1024-byte chunks until read returns -1. Failures
	                                // are only printed, and the receiver is still told the pick
	                                // finished.
	                                try {
	                                	FileOutputStream fout = new FileOutputStream(outputFile);
	                                	FileInputStream fin = new FileInputStream(imageCaptureOutFile);
	                                	byte readArr[] = new byte[1024];
	                                	int readBytes;
	                                	while ((readBytes = fin.read(readArr, 0, readArr.length)) != -1) {
	                                		fout.write(readArr, 0, readBytes);
	                                	}
	                                	fin.close();
	                                	fout.close();
	                                	
	                                } catch (FileNotFoundException e) {
	                                	e.printStackTrace();
	                                } catch (IOException e) {
	                                	e.printStackTrace();
	                                }
	                            }
	                        }
	                    	
	                        // The success message names the camera side from m_type, so any type
	                        // other than front reports FinishPickingRear.
	                        if (mListener != null) {
	                        	if (m_type == ImagePickerType.ImagePickerTypeCameraFront) {
	                       			UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "FinishPickingFront");
	                        	} else {
		                			UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "FinishPickingRear");
		                		}
	                		}	                        
	                        
                        } else if (mListener != null) {
                			// Any result code other than RESULT_OK, such as the user backing out,
                			// is reported as Cancelled.
                			UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "Cancelled");
                        }
                    }
                } );

        }
    }

	/**
	 * Resolves a Uri to a file path by reading the media DATA column of the first row. If no
	 * cursor comes back or the value is null, it falls back to the Uri's own path component.
	 */
	private String getPath(Uri uri) {
        // try to retrieve the image from the media store first
        // this will only work for images selected from gallery
        String[] projection = { MediaStore.Images.Media.DATA };
        // The cast requires the starter to also be an Activity.
        Cursor cursor = ((Activity)mActivityStarter).getContentResolver().query(uri, projection, null, null, null);
        String selectedImagePath = null;

        if( cursor != null ){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            selectedImagePath = cursor.getString(column_index);
            cursor.close();
        }

        if (selectedImagePath != null) {
            return selectedImagePath;
        }

        selectedImagePath = uri.getPath();
        return selectedImagePath;
    }
    
    public void SelectFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        mActivityStarter.startActivityForResult(Intent.createChooser(intent,
        	    "Choose from gallery"), new OnActivityResultListener () {
        	    public void onActivityResult(int resultCode, Intent data) {
        	    	
        	    	
        	    	// On success the returned Uri is resolved with getPath and stored for
        	    	// GetImagePath before the receiver is told FinishPickingAlbum.
        	    	if (resultCode == Activity.RESULT_OK) {
		                Uri selectedImageUri = data.getData();
		                m_file_name = getPath(selectedImageUri);
		                if (mListener != null) {
		       			UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "FinishPickingAlbum");
		                }
		            } else if (mListener != null) {
		       			UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "Cancelled");
		    		}
        	    }
        } );
    }
	
    /**
     * Both gallery types behave the same and ignore the two path arguments. Both camera types go
     * through StartCamera and differ only in the facing extra and the final message. An unset
     * m_type makes the switch throw NullPointerException.
     */
    public void ShowImagePicker(String user_data_path, String folder_name) {

        switch (m_type) {

            case ImagePickerTypeCameraRoll:
                SelectFromGallery();
                break;

            case ImagePickerTypePhotoLibrary:
                SelectFromGallery();
                break;

            case ImagePickerTypeCameraFront:
                StartCamera(user_data_path, folder_name);
                break;

            case ImagePickerTypeCameraBack:
                StartCamera(user_data_path, folder_name);
                break;

        }

    }

    public String GetImagePath() {
        return m_file_name;
    }

    /**
     * type indexes values(): 0 is camera roll, 1 photo library, 2 front camera and 3 back camera.
     * Any other value throws ArrayIndexOutOfBoundsException.
     */
    public void SetPickerType(int type) {
        m_type = ImagePickerType.values()[type];
        
    }

    
    /**
     * 0 selects image and 1 selects video; any other value throws ArrayIndexOutOfBoundsException.
     */
    public void SetMediaType(int media_type) {
    	m_media_type = ImagePickerMediaType.values()[media_type];
    }
    
    /**
     * True if either the rear or the front camera feature is reported. The cast requires the
     * starter to be a ContextWrapper, such as an Activity.
     */
    public boolean CanUseCamera() {

        PackageManager pm = ((ContextWrapper)mActivityStarter).getPackageManager();

        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

    }




}
