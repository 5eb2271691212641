/*
 * Hosts the game: it sizes the display, passes paths and a package config to native code, and
 * decides on launch whether package files must be downloaded before the GL surface is built. When
 * packages.xml or any resource it lists is absent, it asks the user. ZunaDownloader's worker
 * thread then reports back through the notify methods, which post string-tagged messages to a
 * handler on the UI thread that drives the progress, failure and cancel dialogs. Once packages are
 * present it creates the ZunaGLSurfaceView and the publisher and ZunaOpenFeint helpers, and
 * forwards lifecycle and back-key events to them and to the native library.
 */
package com.welberex.sparky;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ZunaActivity extends Activity {
	// public
	public static List<Achievement> m_achievements = null;
	public static List<Leaderboard> m_leaderboards = null;
	/**
	 * Package sets chosen by screen size; configure only ever assigns CONFIG_SD or CONFIG_HD,
	 * while ZunaDownloader maps each of the three to its own package list file.
	 */
	public static final int CONFIG_SD = 1;
	public static final int CONFIG_HD = 2;
	public static final int CONFIG_PD = 3;
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	public static final int CHECK_WIFI_FAILED = 1;
	public static final int ASK_FOR_DOWNLOADING = 2;
	public static final int PROGRESS_DIALOG = 3;
	public static final int FAIL_DOWNLOAD = 4;
	public static final int STOP_DOWNLOAD = 5;

	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	/**
	 * Landscape dimensions set in configure: displayWidth holds the longer screen side and
	 * displayHeight the shorter.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int packagesConfig = 0;
	/**
	 * App data directory where packages.xml and the downloaded resources live; ZunaDownloader
	 * reads it through getPackagesDirectory.
	 */
	private String packagesDirectory = null;
	private String pathToApk = null;
	
	/**
	 * Null until initialize runs, so lifecycle callbacks that arrive while the download dialogs
	 * are showing must check it before use.
	 */
	private GLSurfaceView surface = null;
	// downloader
	private ZunaDownloader    downloader = null;
	private ZunaOpenFeint     openFeint = null;
	/**
	 * Set in createProgressDialog; the handler updates it only once it exists.
	 */
	private ProgressDialog    progressDialog = null;
	private LicenseCheckerCallback mLicenseCheckerCallback = null;
	private LicenseChecker mChecker = null;
	
	/**
	 * Created while the activity is constructed on the UI thread, so messages posted from the
	 * downloader's worker thread are handled there, where dialogs and views may be touched.
	 * Dispatch is by the text in msg.obj: the four fixed strings are control signals, and any
	 * other text is treated as a progress label with the percentage in arg1.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Download finished: close the progress dialog before the GL view replaces the
			// content.
			if (msg.obj.toString().equals("packages downloaded")) {
				dismissDialog(PROGRESS_DIALOG);
				initialize();
			} else if (msg.obj.toString().equals("download later")) {
				finish();
			} else if (msg.obj.toString().equals("show progress")) {
				showDialog(PROGRESS_DIALOG);
			} else if (msg.obj.toString().equals("fail download")) {
				dismissDialog(PROGRESS_DIALOG);
				showDialog(FAIL_DOWNLOAD);
			} else {
				// Progress updates that arrive before the progress dialog was ever created are
				// dropped.
				if (progressDialog != null) {
					progressDialog.setProgress(msg.arg1);
					progressDialog.setMessage(msg.obj.toString());
				}
			}
		}		
	};
	
    public int getPackagesConfig()
    {
    	return packagesConfig;
    }
    
    public String getPackagesDirectory()
    {
    	return packagesDirectory;
    }
    
    public String getPathToApk()
    {
    	return pathToApk;
    }
    
    public void notifyPackagesDownloaded()
    {
    	Message msg = Message.obtain();
    	msg.obj = "packages downloaded";
    	handler.sendMessage(msg);
    }
    
    public void notifyDownloadLater() 
    {
    	Message msg = Message.obtain();
    	msg.obj = "download later";
    	handler.sendMessage(msg);    	
    }
    
    public void notifyShowProgress()
    {
    	Message msg = Message.obtain();
    	msg.obj = "show progress";
    	handler.sendMessage(msg);
    }
    
    /**
     * The label always starts with "Downloading ", so it can never equal a control string and
     * always lands in the handler's progress branch; ZunaDownloader passes an empty name, giving
     * "Downloading ...".
     */
    public void notifySetProgress(String resName, int progress)
    {
    	Message msg = Message.obtain();
    	msg.obj = "Downloading " + resName + "...";
    	msg.arg1 = progress;    			
    	handler.sendMessage(msg);
    }
    
    public void notifyFailDownload()
    {
    	Message msg = Message.obtain();
    	msg.obj = "fail download";
    	handler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
        
    	Log("onCreate");
    	// configure must run first: it sets the directory that checkDownloadPackages reads, and it
    	// requests the window feature before any content view is set.
    	configure();
    	
		// A download already running from an earlier instance of this activity is kept and only
		// rebound, so its notifications reach this instance; otherwise the files on disk decide
		// between asking to download and starting the game.
		if (!ZunaDownloader.getInstance().isStarted()) {
			if (checkDownloadPackages()) {
				download();
			} else {
				initialize();
			}
		} else {
			ZunaDownloader.getInstance().setActivity(this);	
		}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log("onDestroy");

    	// isFinishing separates a real exit from a recreation. Only on exit are the ZunaOpenFeint
    	// helper torn down and the downloader stopped, which clears its singleton so the next
    	// launch gets a fresh instance and worker thread.
    	if (isFinishing() && openFeint != null)
    		openFeint.onDestroy();
    	
    	if (isFinishing())
    		ZunaDownloader.getInstance().stop();
    	
    	// Runs on every destroy, including a recreation.
    	nativeDestroy();
    	
    	Log("isFinishing: " + isFinishing());
    }
    
    void configure() {
    	Context context = this.getApplicationContext();
    	ApplicationInfo info = this.getApplication().getApplicationInfo();
    	
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();  
        
        int width  = display.getWidth();
        int height = display.getHeight();
        
        // Orientation-independent: a 480x800 portrait report gives displayWidth 800 and
        // displayHeight 480, which stays HD because the SD cut-off is strictly below 800; a
        // 320x480 screen gives 480 and SD.
        displayWidth = height > width ? height : width;
        displayHeight = height > width ? width : height;
        packagesDirectory = info.dataDir;
        pathToApk = info.sourceDir;
        packagesConfig = CONFIG_HD;
        
        if (displayWidth < 800)
        	packagesConfig = CONFIG_SD;
       
        ZunaActivity.Log("width: " + width);
        ZunaActivity.Log("height: " + height);
        
        // Native code receives the paths, dimensions and config here, before any surface exists.
        nativeConfigure(packagesDirectory, pathToApk, displayWidth, displayHeight, packagesConfig);
        
        // Must precede the setContentView call in initialize, because Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    void download() {
    	// Only asks; the download itself starts from the dialog's OK button.
    	showDialog(ASK_FOR_DOWNLOADING);
    }
    
    void initialize() {
        // Built only once the packages are present.
        surface = new ZunaGLSurfaceView(this, displayWidth, displayHeight);
        setContentView(surface);
        
        ZunaPublisherDelegate.getInstance().initialize(this);
        // Assigned here, so the pause, resume and destroy handlers skip it until the game is
        // running.
        openFeint = ZunaOpenFeint.getInstance();
		openFeint.initialize(this);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	Log("onStart");

        ZunaFlurry.getInstance().onStart(getApplicationContext());
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	Log("onStop");

        ZunaFlurry.getInstance().onStop(getApplicationContext());
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	Log("onPause");

		if (openFeint != null)
			openFeint.onPause();
		
		if (surface != null)
			surface.onPause();

        ZunaFlurry.getInstance().onPause(getApplicationContext());
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Log("onResume");

		if (openFeint != null)
			openFeint.onResume();
		
		if (surface != null)
			surface.onResume();
    	
        ZunaFlurry.getInstance().onResume(getApplicationContext());
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean success = false;
    	// Back is first offered to native code. When native code returns false, or for any other
    	// key, the default handling runs, which for back finishes the activity.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		success = nativeBack();
    	}
    	
    	if (!success) {
    		success = super.onKeyDown(keyCode, event);
    	}
    	return success; 
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // showDialog builds each id once through this switch and reuses that dialog afterwards, so
        // createProgressDialog sets progressDialog a single time per activity.
        switch(id) {
        case CHECK_WIFI_FAILED:
            dialog = createCloseDialog("You are connected to the internet over cellular data network. The downloading of addidtional data is only possible via Wi-Fi connection.");
            break;
        case ASK_FOR_DOWNLOADING:
            DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// Passes this activity so the downloader both binds to it and can show the
                	// Wi-Fi failure dialog.
                	ZunaDownloader.getInstance().start(ZunaActivity.this);
                }
            };
            DialogInterface.OnClickListener onNegative = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	ZunaActivity.this.finish();
                }
            };
            dialog = createChoiceDialog("The game requires additional data to be downloaded. Tap OK to download the required data.",
            		                    "OK", "Later", onPositive, onNegative);
            break;
        case PROGRESS_DIALOG:
            dialog = createProgressDialog();        	
        	break;
        case FAIL_DOWNLOAD:
        	dialog = createCloseDialog("Fail download game packages.");
        	break;
        case STOP_DOWNLOAD:
            DialogInterface.OnClickListener onPos = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Yes finishes the activity; onDestroy then stops the downloader, whose
                    // suspended loop sees started cleared and exits.
                    ZunaActivity.this.finish();
                }
            };
            DialogInterface.OnClickListener onNeg = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Re-show the progress dialog that the cancel dismissed, then let the worker
                    // continue.
                    ZunaActivity.this.notifyShowProgress();
                	ZunaDownloader.getInstance().resume();
                }
            };
            dialog = createChoiceDialog("Do you want to cancel download?", "YES", "NO", onPos, onNeg);
            break;
        default:
            // Unknown ids produce no dialog.
            dialog = null;
        }
        return dialog;
    }
    
    /**
     * Returns true when a download is needed: packages.xml is missing or unreadable, a listed
     * resource file is missing, or parsing fails before </root>. It returns false only when the
     * parser reaches the closing root tag with every resource element's file present. Example: a
     * list naming a.pak and b.pak, with only a.pak on disk, logs a.pak as OK and returns true at
     * b.pak.
     */
    private boolean checkDownloadPackages() {
    	boolean res = true;
    	File packConfig = new File(packagesDirectory + "/packages.xml");
    	if (!packConfig.exists()) {
    		return true;
    	} else {
    		XmlPullParser parser = Xml.newPullParser();
    		FileInputStream fin = null;
    		InputStreamReader isr = null;
    		try {
    			fin  = new FileInputStream(packConfig);
    			isr = new InputStreamReader(fin);
    		} catch (IOException e) {    			
    			ZunaActivity.Log("packages.xml does not exist or corrupted.");
    			return true;
    		}
    		try {
    			parser.setInput(isr);
    			parser.next(); // START_DOCUMENT
    			int event = parser.nextTag();
    			while(true) {
    				switch (event) {
    				case XmlPullParser.START_TAG:
    					if (parser.getName().equalsIgnoreCase("resource")) {
    						String packFileName = parser.getAttributeValue(null, "name");
    						// Files are checked by their final names, so .part files left by an
    						// interrupted download do not count.
    						File pack = new File(packagesDirectory + "/" + packFileName);
    						if (!pack.exists()) {
    							ZunaActivity.Log(packFileName + " not found.");
    							return true;
    						} else
    							ZunaActivity.Log(packFileName + " is OK.");
    					}
    					break;
    				case XmlPullParser.END_TAG:
    					if (parser.getName().equalsIgnoreCase("root")) {
    						return false;
    					}
    					break;
    				}
    				event = parser.nextTag();
    			}
    		} catch (XmlPullParserException e) {
    			ZunaActivity.Log("packages.xml does not exist or corrupted.");    			
    		} catch (IOException e) {
    			ZunaActivity.Log("packages.xml does not exist or corrupted.");    			
    		} finally {
    			try {
    				isr.close();
    			} catch (IOException e) {
    				ZunaActivity.Log("packages.xml cannot be closed.");
    			}
    		}
    	}
    	// Reached only after a parse error, where res is still true.
    	return res;
    }
    
    /**
     * Not cancelable; Close finishes the activity, so Wi-Fi and download failures end the session.
     */
    private Dialog createCloseDialog(String message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message)
        	.setCancelable(false)
        	.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		ZunaActivity.this.finish();
            	}
        	});
    	return builder.create();
    }
    
    private Dialog createChoiceDialog(String message,
    								  String positive,
    								  String negative, 
    		                          DialogInterface.OnClickListener onPositive,
    		                          DialogInterface.OnClickListener onNegative) {
    	// Not cancelable, so the user must pick one of the two buttons.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message)
        	.setCancelable(false)
        	.setPositiveButton(positive, onPositive)
        	.setNegativeButton(negative, onNegative);
    	return builder.create();
    }
    
    private Dialog createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelable so that the back key triggers onCancel, which pauses the worker and asks for
        // confirmation instead of closing silently.
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Downloading...");
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				ZunaDownloader.getInstance().suspend();
				showDialog(STOP_DOWNLOAD);
			}
        });
        return progressDialog;
    }

    /**
     * Implemented in the zunaandroid library loaded by the static block below; Log is public so
     * ZunaDownloader logs through it too.
     */
    private static native void  nativeConfigure(String dataDir, String apkPath, int width, int height, int config);
    private static native void  nativeDestroy   ();
    private static native boolean nativeBack();
    private static native void nativeClose();
    public static native void Log(String string);

    static {
    	// Runs at class initialization, before any native method of this class can be called.
    	System.loadLibrary("zunaandroid");
    }
}
