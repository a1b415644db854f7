/*
 * Plays a video file extracted into the app's private directory, taking the SwadRT instance, the
 * relative path and the type from the launching intent. A non-cancelable loading dialog stays up
 * until the player is prepared or fails. The position saved across recreation decides whether
 * playback restarts or stays paused. A close extra of "1", at launch or through onNewIntent when
 * SwadRT.close brings this activity to the top, finishes it, and so does the Exit menu item.
 */
package com.dorvalix.swadrt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

public class VideoActivity extends Activity {
	String dataPath;
	String docType;
	SwadRT swadRT;

	  private VideoView videoView;
	  private int savedPosition = 0;
	  private MediaController mediaController;
	  private ProgressDialog loadingDialog; 

	/**
	 * handleMenuSelection matches item id 1; from API 11 the item is shown as an action-bar
	 * button.
	 */
	private void addExitMenuItem(Menu menu) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			menu.add(Menu.NONE, 1, 1, "Exit");
		else
		menu.add(Menu.NONE, 1, 1, "Exit").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
	}
	
	private boolean handleMenuSelection(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case 1:
				finish();
				break;
			default:
				result = false;				
		}
	    
	    return result;
	}	 	 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent resumingIntent = getIntent();
		swadRT = (SwadRT) resumingIntent.getSerializableExtra("swadrt");
		dataPath = resumingIntent.getStringExtra("data");
		docType = resumingIntent.getStringExtra("documenttype");
		// Looks up the layout and view ids by name through SwadRT.getResourceId, which reads the
		// static appContext set by SwadRT.play.
		setContentView(SwadRT.getResourceId(SwadRT.appContext.getPackageName(), "layout", "video_main")); 
		this.setTitle(swadRT.getBaseName(dataPath));
		if (mediaController == null) {
		      mediaController = new MediaController(this);
		    }
		
		videoView = findViewById(SwadRT.getResourceId(SwadRT.appContext.getPackageName(), "id", "video_view"));  
		loadingDialog = new ProgressDialog(this);  
	    loadingDialog.setTitle("Video View");  
	    loadingDialog.setMessage("Loading...");  
	    loadingDialog.setCancelable(false);  
	    loadingDialog.show();  
	  
	    try {
			
	      videoView.setMediaController(mediaController);
	      // Resolves the path against the private directory named by the deserialized instance's
	      // dirName.
	      File file = new File(SwadRT.appContext.getDir(swadRT.dirName, Context.MODE_PRIVATE),dataPath);
	      videoView.setVideoURI(Uri.parse(file.getAbsolutePath()));
	    } catch (Exception e) {
	      Log.e("Error", e.getMessage());
	      e.printStackTrace();
	    }
	  
	    videoView.requestFocus();
	    // savedPosition is 0 on a fresh start, so a new launch begins playing as soon as the
	    // player is ready.
	    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {  
	      @Override
	      public void onPrepared(MediaPlayer mediaPlayer) {  
	        loadingDialog.dismiss();  
	        videoView.seekTo(savedPosition);  
	        if (savedPosition == 0) {                              
	          videoView.start();  
	        } else {  
	          // Restored playback stays paused at the saved position
	          videoView.pause();  
	        }  
	      }  
	    });
	    // A video that can't be played dismisses the dialog too, and VideoView then says so.
	    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	      @Override
	      public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
	        loadingDialog.dismiss();
	        return false;
	      }
	    });
	    
		// Handle a close request passed with the launch intent
		onNewIntent(resumingIntent);
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			addExitMenuItem(menu);
		}	
		
	    return true;		
	}

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent resumingIntent) {
		super.onNewIntent(resumingIntent);
		// Only "1" finishes; the "0" sent by SwadRT.play keeps the activity running.
		if (resumingIntent.getStringExtra("close").equals("1")) {
			loadingDialog.dismiss();
			finish();
		}
	}

			
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return handleMenuSelection(item);
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Below API 11 the item is added each time the menu is prepared, because
		// onCreateOptionsMenu skips it there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			menu.clear();
			addExitMenuItem(menu);
		}
		return true;
	}	

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {  
	    super.onRestoreInstanceState(savedInstanceState);  
	    // Restores the position written by onSaveInstanceState; onPrepared later seeks to it and
	    // keeps playback paused.
	    savedPosition = savedInstanceState.getInt("Position");  
	    videoView.seekTo(savedPosition);  
	}  

	@Override
	public void onSaveInstanceState(Bundle outState) {  
	    super.onSaveInstanceState(outState);  
	    // Saves the current position and pauses, so a recreated instance can resume from that
	    // point.
	    outState.putInt("Position", videoView.getCurrentPosition());  
	    videoView.pause();  
	} 
	
}
