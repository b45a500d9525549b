/*
 * Lists the videos in the Screenshot folder under external storage and uses MediaProjection to
 * record the screen into that folder. A tap on a row plays it, and a long press opens a dialog to
 * delete or share it. The start layout switches between two states: with no recorder it asks for
 * capture consent, and onActivityResult then starts a VideoRecorder and sends the app to the
 * background; with a recorder it stops it and adds the file to MediaStore. The static mRecorder
 * and recording fields are shared with Constant, so onResume also adds the file when recording was
 * stopped from outside.
 */
package com.BridaRix.VideoScreenRecorderForMobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.ThumbnailUtils;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnClickListener {
	ListView listView;
	Context mContext;
	String file_name;
	Notification notification;
	File imageDir, imageDir1;
	String root;
	RemoteViews remoteViews;
	/**
	 * Bare file names, filled in the same order as subfolder's full paths; row position i indexes
	 * both lists, so they must be changed together.
	 */
	ArrayList<String> fileName = new ArrayList<String>();
	File[] mediaFiles;
	ImageAdapter adapter;
	String[] filecheck;
	String name = null, file_dir, ptr;
	ArrayList<String> subfolder = new ArrayList<String>();
	File[] subFiles;
	File file, selectedFile;
	NotificationManager mgr;
	int NOTIFICATION_ID = 1111;
	String selectedName;
	public static final String NOTIFY_PLAY = "com.screenrecorder.play";
	public static final String NOTIFY_PAUSE = "com.screenrecorder.pause";
	LinearLayout start;
	ImageView startimage,more,rate,back;
	TextView starttext;
	
	private ComponentName remoteComponentName;
	private RemoteControlClient remoteControlClient;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	private static boolean currentVersionSupportLockScreenControls = false;
	private static final int REQUEST_CODE = 1;
	/**
	 * These statics are read and cleared by Constant. mRecorder is non-null only while a recording
	 * runs.
	 */
	public static MediaProjectionManager mMediaProjectionManager;
	public static VideoRecorder mRecorder;
	public static String record;
	public static boolean recording = true;
	/**
	 * Set from the display in onCreate, but onActivityResult replaces them with 500x900 before a
	 * recording starts.
	 */
	int height, width;
	MediaPlayer md;
	Bitmap crop_bitmap;
	String moreApps="https://play.google.com/store/apps/developer?id=Example+Developer";
	String rateing="https://play.google.com/store/apps/details?id=com.BridaRix.VideoScreenRecorderForMobile";
	ServiceConnection mConnection;
	@Override	
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_main);


		listView = (ListView) findViewById(R.id.gridView1);
		more=(ImageView)findViewById(R.id.more);
		more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent moreIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(moreApps));
				startActivity(moreIntent);
			}
		});
		rate=(ImageView)findViewById(R.id.review);
		rate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent rateIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(rateing));
				startActivity(rateIntent);
			}
		});
		start = (LinearLayout) findViewById(R.id.startlayout);
		startimage=(ImageView)findViewById(R.id.startimage);
		starttext=(TextView)findViewById(R.id.starttext);

		
			// The projection manager exists only on Lollipop and above; onClick checks the same
			// version before it uses it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				currentVersionSupportLockScreenControls = currentVersionSupportLockScreenControls();

				mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			}

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			width = dm.widthPixels;
			height = dm.heightPixels;
		
	
		start.setOnClickListener(this);
		root = android.os.Environment.getExternalStorageDirectory().toString();

		imageDir = new File(root + "/Screenshot");

		
		if (imageDir.length() == 0) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.firstly_create), 1000)
					.show();
		}

		// listFiles returns null when the folder is missing, so the length check below throws; the
		// catch swallows it and both lists stay empty.
		mediaFiles = imageDir.listFiles();

		try {

			if (mediaFiles.length > 0) {

				for (File file : mediaFiles) {
					fileName.add(readFileName(file));
				}
					
				filecheck = imageDir.list();


				// Each pass lists the folder again, and subFiles[i] pairs with fileName's entry i
				// only while both listings come back in the same order.
				for (int i = 0; i <= mediaFiles.length - 1; i++) {
					subFiles = imageDir.listFiles();

					subfolder.add(subFiles[i].toString());  
				}

			} else {
				Toast.makeText(getBaseContext(),
						getResources().getString(R.string.firstly_create), Toast.LENGTH_SHORT).show();
			}
		}

		catch (Exception e) {
			
			e.printStackTrace();
		}



		// The adapter keeps this same list object, so removals made in the delete dialog show up
		// after notifyDataSetChanged.
		adapter = new ImageAdapter(MainActivity.this, subfolder);
		listView.setAdapter(adapter);

	

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
					// The path is rebuilt from the name, e.g. "a.mp4" becomes root +
					// "/Screenshot/a.mp4", and is opened as a file URI with type video/mp4.
					String selectedName = fileName.get(position);
					
					String file_dir =  root + "/Screenshot/" + selectedName;
          	  	  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file_dir)));
                  intent.setDataAndType(Uri.fromFile(new File(file_dir)), "video/mp4");
                  startActivity(intent);

			}
		});
	
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so the plain item click does not also
				// fire.
				Show_Alert_box(view.getContext(), getResources()
						.getString(R.string.deleted), position);
				return true;
			}
		});

		}

	/**
	 * Each row shows the last path segment of its subfolder entry, e.g. ".../Screenshot/a.mp4"
	 * shows "a.mp4", next to a fixed video icon; getItem and getItemId both return the position.
	 */
	public class ImageAdapter extends BaseAdapter {
		ArrayList<String> pathList;
		Bitmap bitmap;
		LayoutInflater inflater;
		
		BitmapFactory.Options options;
		   

		public ImageAdapter(Context mainActivity, ArrayList<String> paths) {

			pathList = paths;
			mContext = mainActivity;
			options = new BitmapFactory.Options();
	        options.inSampleSize = 5;
		
		}

		public int getCount() {
			return pathList.size();
		}

		
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call, and convertView is not reused.
			View row = getLayoutInflater().inflate(R.layout.inflate, parent, false);
			ImageView imageView = (ImageView) row.findViewById(R.id.slide);
			TextView textview = (TextView) row.findViewById(R.id.textslide);
			// Show only the file name part of the path
			textview.setText(pathList.get(position)
					.substring(
							pathList.get(position)
									.lastIndexOf("/") + 1));

			
			imageView.setImageResource(R.drawable.video);
			return row;
			
		}
	}
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

			// requestCode is not checked. When consent is refused the result is not RESULT_OK,
			// getMediaProjection returns null, and the method only logs.
			MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);

			if (mediaProjection == null) {
				Log.e("@@", "media projection is null");
				return;
			}

			else {

				String root = Environment.getExternalStorageDirectory().toString();
				File newDir = new File(root + "/Screenshot");
				// mkdirs also creates any missing parent folders.
				if (!newDir.exists())
					newDir.mkdirs();

					// With these values the output is named like "record-500x900-<millis>.mp4".
					width = 500;
					height = 900;

				String fotoname = "record-" + width + "x" + height + "-" + System.currentTimeMillis()
						+ ".mp4";
				// Kept in a field so that the stop path in onClick or onResume can add it to
				// MediaStore; it is cleared once added.
				file = new File(newDir, fotoname);

				mRecorder = new VideoRecorder(width, height, 6000000, 1, mediaProjection, file.getAbsolutePath());
				mRecorder.start();

					starttext.setText("Stop Recorder");
					startimage.setImageResource(R.drawable.stop);

				Toast.makeText(this, "Screen recorder is running...", Toast.LENGTH_SHORT).show();
				// Sends the task to the background so that the user returns to the screen that is
				// being captured.
				moveTaskToBack(true);
		         // Both flags are true while recording, so onResume does not add an unfinished
		         // file.
		         Constant.recording= true;
		         recording=true;

			}
			
		
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {


		// Below Lollipop there is no MediaProjection, so only an explanatory dialog is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mRecorder != null) {
				
				// Setting the recorder to null after quit makes the next tap ask for consent
				// again.
				mRecorder.quit();
				mRecorder = null;
				Constant.recording = false;
				recording = false;

			        ContentValues values = new ContentValues();

				    values.put(MediaStore.Video.Media.DATA, file.getPath());
				    values.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());

				    getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
				    getApplication().getContentResolver().notifyChange(Uri.parse("file://" + file.getPath()), null);
				    // Clearing file stops onResume from adding the same video a second time.
				    file = null;

				    starttext.setText("Restart recorder");
					startimage.setImageResource(R.drawable.play);
			        
			} else {

				// The system consent prompt comes back through onActivityResult.
				Intent permissionIntent = mMediaProjectionManager.createScreenCaptureIntent();

				startActivityForResult(permissionIntent, REQUEST_CODE);

			}
		} else {

			new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("Oops!")
			.setMessage("The Current version of our app Screen recording functionality, supports only android version of Lollipop and above.To get the recording screen functionality on your device, you have to upgrade your current OS version to lollipop and above.Sorry for inconvenience, but you can use our more features.Thank you")
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();

		}
	}

	/**
	 * True on API 14 and above. Its only caller is inside the Lollipop check, so there it always
	 * returns true.
	 */
	public static boolean currentVersionSupportLockScreenControls() {
		int currentApiVersion = Build.VERSION.SDK_INT;

		if (currentApiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return true;
		}

		return false;
	}
	/**
	 * Destroying the activity ends any running recording. The service is unbound only if
	 * mConnection was set.
	 */
	protected void onDestroy() {
		super.onDestroy();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mRecorder != null) {
				mRecorder.quit();
				mRecorder = null;
			}

			if (mConnection != null) {
				unbindService(mConnection);
			}
		}
	}
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// Recording was stopped from outside the activity: register the last file
			if (mRecorder == null && !Constant.recording && !recording) {
				// file is only assigned in onActivityResult and cleared once registered, so nothing is
				// registered before a recording has been started from this activity instance, or twice.
				if (file != null) {
					 // Same steps as the stop branch in onClick, for a recorder that Constant has
					 // already quit and cleared.
					 ContentValues values = new ContentValues();

					    values.put(MediaStore.Video.Media.DATA, file.getPath());
					    values.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());

					    getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
					    getApplication().getContentResolver().notifyChange(Uri.parse("file://" + file.getPath()), null);
					    file = null;
					    
					    starttext.setText("Restart recorder");
						startimage.setImageResource(R.drawable.play);

				}

				
			}
		}

	}

	/**
	 * Returns only the last path segment, with no directory.
	 */
	public String readFileName(File file) {
		return file.getName();
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public static Bitmap getVideoFrame(String videoPath) {
		return ThumbnailUtils.createVideoThumbnail(videoPath,
				MediaStore.Images.Thumbnails.MINI_KIND);
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void Show_Alert_box(Context context, String field_name, int pos) {
		// pos is captured by the dialog buttons. It may point to a different row if the lists change
		// before a button is pressed.
		final AlertDialog alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
				.create();
		alertDialog.setTitle("Video");
		alertDialog.setIcon(R.drawable.video);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
				.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// OK deletes the file and removes index pos from both parallel lists, which
					// keeps the adapter aligned. Any exception, such as a stale index, is
					// swallowed and the list is redrawn anyway.
					selectedName = fileName.get(pos);

					file_dir = root + "/Screenshot/" + selectedName;
					selectedFile = new File(file_dir);
					if (selectedFile.exists()) {
						selectedFile.delete();
						fileName.remove(pos);
						subfolder.remove(pos);
					} else {
						Toast.makeText(getApplicationContext(),
								"not exist", Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {

				}
			
				
				// Redraws from subfolder, the list the adapter shares.
				adapter.notifyDataSetChanged();
				listView.invalidateViews();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources()
				.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						alertDialog.dismiss();
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Share", 
				new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	try {
						// If the lookup fails, the exception is swallowed and file_dir keeps the
						// value left by an earlier delete or share.
						selectedName = fileName.get(pos);
						file_dir=root + "/Screenshot/" + selectedName;

					} catch (Exception e) {

					}
	            	File f = new File(file_dir);
	            	Intent sendIntent = new Intent(Intent.ACTION_SEND);
	           	    sendIntent.setType("video/mp4");
	           	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Image");
	           	  // FileProvider turns the path into a content URI under this authority. It throws
	           	  // IllegalArgumentException when the file lies outside the paths configured for
	           	  // the provider.
	           	  Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "com.BridaRix.VideoScreenRecorderForMobile.myfileprovider", f);
	           	     // The read grant lets the receiving app open the content URI.
	           	     sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	           	       sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
	           	  
	           		    startActivity(Intent.createChooser(sendIntent,"Share"));

	            }
	        });
		alertDialog.setMessage("Video File");
		alertDialog.show();
	}

	/**
	 * Deletes depth-first, because File.delete fails on a directory that still has entries.
	 * listFiles returns null for a plain file or an unreadable folder, so only the folder itself
	 * is deleted.
	 */
	public static void deleteFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		folder.delete();
	}

}
