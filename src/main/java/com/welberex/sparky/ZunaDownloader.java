/*
 * Downloads the game's package files on a single background thread and reports to ZunaActivity
 * through its notify methods. It reads a base URL from the app's url XML resource, fetches the
 * package list for the activity's config, saves it as packages.xml in the data directory, then
 * fetches each resource the list names. Two flags shared with the UI thread steer the worker:
 * started stays true from start until stop, and downloading is cleared by suspend and set by
 * resume; the worker polls both between list entries. The class is a lazily created singleton that
 * stop discards.
 */
package com.welberex.sparky;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ZunaDownloader {
	private static ZunaDownloader instance = null;
	private boolean started = false;
	private boolean downloading = false;
	private ZunaActivity activity = null;
	
	/**
	 * One worker per instance; start launches it only if it is not alive. Failure is reported only
	 * while started is true, so a download cut short by stop ends silently.
	 */
	private Thread thread = new Thread(new Runnable() {
		public void run() {
			String zunaPackUrl = getXmlUrl();
			String zunaDataDir = activity.getPackagesDirectory(); 
			int config         = activity.getPackagesConfig();
			if (!downloadPackages(zunaPackUrl, zunaDataDir, config)) {
				if (started)
					activity.notifyFailDownload();
				downloading = false;
			} else {				
				downloading = false;
				activity.notifyPackagesDownloaded();
			}
		}
	});
	
	/**
	 * Lazily creates the shared instance; after stop clears it, the next call builds a new one
	 * with an unstarted thread.
	 */
	public static ZunaDownloader getInstance() {
		if (instance == null) {
			instance = new ZunaDownloader();
		}
		return instance;
	}
	
	public void setActivity(ZunaActivity activity) {
		synchronized (this) {
			this.activity = activity;			
		}
	}
	
	/**
	 * Without Wi-Fi it shows the activity's CHECK_WIFI_FAILED dialog and starts nothing, though
	 * started is still set.
	 */
	public void start(ZunaActivity activity) {
    	started = true;
		setActivity(activity);
		
		if (!downloading) {
			if (!checkWifiConnection()) {
			    activity.showDialog(ZunaActivity.CHECK_WIFI_FAILED);
			} else {
				downloading = true;
				if (!thread.isAlive()) {
					// Daemon, so the worker does not keep the process alive.
					thread.setDaemon(true);
					thread.start();
				}
				this.activity.notifyShowProgress();
			}
		}
	}
	
	public void stop() {
		started = false;
		instance = null;
	}
	
	/**
	 * Only clears the flag; the resource being fetched finishes first, and the worker then waits
	 * at the next list entry.
	 */
	public void suspend() {
		if (downloading)
			downloading = false;
	}
	
	public void resume() {
		if (!downloading)
			downloading = true;
	}
	
	public boolean isStarted() {
		return started;
	}
	
	public boolean isDownloading() {
		return downloading;		
	}
	
	private boolean downloadPackages(String zunaPackUrl, String zunaDataDir, int config) {
		ZunaActivity.Log("Downloading game packages from the url: " + zunaPackUrl);
		ZunaActivity.Log("Donwloading to directory: " + zunaDataDir);
		String pack = null;
		int num = 0;
		// Each config picks its own list file, for example CONFIG_SD fetches the base URL plus
		// /packages_sd.xml.
		switch (config) {
		case ZunaActivity.CONFIG_SD:
			pack = "packages_sd.xml";
			break;
		case ZunaActivity.CONFIG_HD:
			pack = "packages_hd.xml";
			break;
		case ZunaActivity.CONFIG_PD:
			pack = "packages_pad.xml";
			break;
		default:
			ZunaActivity.Log("Invalid config attribute: " + config);
			break;
		}
		URL packUrl = null;
		try {
			packUrl = new URL(zunaPackUrl + "/" + pack);
		} catch (MalformedURLException ex) {
			ZunaActivity.Log("invalid URL provided: " + zunaPackUrl);
			return false;
		}
		// The list overwrites packages.xml before any resource is fetched, so an interrupted run
		// leaves a list that checkDownloadPackages later finds incomplete.
		File packConfig = new File(zunaDataDir + "/" + "packages.xml");
		try {
			packConfig.createNewFile();
		} catch (IOException ex) {
			ZunaActivity.Log("unable to create new file: " + packConfig.toString());
			return false;
		}
		InputStream is = null;
		try {
			URLConnection conn = packUrl.openConnection();
			is = conn.getInputStream();
		} catch (IOException ex) {
			ZunaActivity.Log("cannot open connection to the URL: " + zunaPackUrl);
			ZunaActivity.Log("IOException: " + ex.toString());	
			return false;
		}
		
		BufferedInputStream bis = new BufferedInputStream(is);

		// The whole body is buffered in memory one byte at a time before being written out.
		ByteArrayBuffer bab = new ByteArrayBuffer(50);
		int curr;
		try {			
			try {
				while ((curr = bis.read()) != -1) {
					bab.append(curr);
				}
			} finally {
				bis.close();
			}
			FileOutputStream fos = new FileOutputStream(packConfig.toString());
			try {
				fos.write(bab.toByteArray());
			} finally {
				fos.close();
			}
		} catch (IOException ex) {
			ZunaActivity.Log("error saving package.xml: " + ex.toString());
			return false;
		}
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(packConfig.toString());
		} catch (FileNotFoundException ex) {
			ZunaActivity.Log(packConfig.toString() + " not found");
			return false;
		}
		XmlPullParser parser = Xml.newPullParser();
		InputStreamReader isr = new InputStreamReader(fin);

		try {
			parser.setInput(isr);
			parser.next(); // START_DOCUMENT
			int event = parser.nextTag();
			while(true) {
				// Tags are advanced only while downloading is true; a cleared flag with started
				// still true sleeps 600 ms and retries the same event.
				if (downloading) {
					switch (event) {
					case XmlPullParser.START_TAG:
						if (parser.getName().equalsIgnoreCase("resource")) {
							String resName = parser.getAttributeValue(null, "name");
							++num;
							// Progress is the running count over 82 as a percentage: the 41st
							// resource reports 50.
							float progress = (float)num / 82.0f * 100.0f;
							this.activity.notifySetProgress("", (int)progress);
							// The resource URL is the base followed directly by the name, with no
							// separator added, unlike the list URL; any failure throws and is
							// caught below, ending the run with false.
							downloadResource(resName, zunaPackUrl + resName, zunaDataDir);
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equalsIgnoreCase("root")) {
							ZunaActivity.Log("download complete.");
							// The only successful exit.
							return true;
						}
						break;
					}
				} else if (!started) {
					// stopped: the activity has finished
					return false;
				} else {
					// suspended: wait without advancing the parser
					Thread.sleep(600);
					continue;
				}
				event = parser.nextTag();
			}
		} catch (XmlPullParserException ex) {
			ZunaActivity.Log("parsing packages config exception: " + ex.toString());
		} catch (IOException ex) {
			ZunaActivity.Log("parsing packages config exception: " + ex.toString());
		} catch (Exception ex) {
			ZunaActivity.Log("error occcured downloading resource: " + ex.toString());
		} finally {
			try {
				isr.close();
			} catch (IOException ex) {
				ZunaActivity.Log("error closing package.xml: " + ex.toString());
			}
		}
		return false;
	}
	
	private void downloadResource(String resName, String resUrl, String resDir) throws Exception {		
		if (resName == null)
			throw new Exception();
		if (resUrl == null)
			throw new Exception();
		if (resDir == null)
			throw new Exception();

		long startTime = System.currentTimeMillis();
		
		URL resourceUrl = null;
		try {
			resourceUrl = new URL(resUrl);
		} catch (MalformedURLException ex) {
			throw new Exception("invalid URL provided: " + resUrl);
		}
		File resourceFile = new File(resDir + "/" + resName);
		// Data goes to a .part file that is renamed only after the full body is saved, so the
		// final name exists only for complete files.
		File partFile = new File(resDir + "/" + resName + ".part");
		try {
			partFile.createNewFile();
		} catch (IOException ex) {
			throw new Exception("unable to create new file: " + partFile.toString());
		}
		InputStream is = null;
		try {
			URLConnection conn = resourceUrl.openConnection();
			is = conn.getInputStream();
		} catch (IOException ex) {
			throw new Exception("cannot open connection to the URL: " + resUrl);
		}
		
		BufferedInputStream bis = new BufferedInputStream(is);

		ByteArrayBuffer bab = new ByteArrayBuffer(50);
		int curr;
		try {
			while ((curr = bis.read()) != -1) {
				bab.append(curr);
			}
		} finally {
			bis.close();
		}
		FileOutputStream fos = new FileOutputStream(partFile);				
		try {
			fos.write(bab.toByteArray());
		} finally {
			fos.close();
		}
		if (!partFile.renameTo(resourceFile))
			throw new Exception("unable to save file: " + resourceFile.toString());
		
		long endTime = System.currentTimeMillis();

		ZunaActivity.Log("resource " + resName + " downloaded in " + (endTime - startTime) + "ms");
	}
	
	/**
	 * Reads the url attribute of the tag reached after one next and two nextTag calls on
	 * R.xml.url; any exception leaves the result null.
	 */
	private String getXmlUrl() {
		Context context = activity.getApplicationContext();
		XmlResourceParser parser = context.getResources().getXml(R.xml.url);
		String url = null;
		
		try {
			parser.next();
			parser.nextTag();
			parser.nextTag();
			url = parser.getAttributeValue(null, "url");
		} catch (Exception e) {
			ZunaActivity.Log("Error parsing xml url.");
		}
		return url;
	}
	
	private boolean checkWifiConnection() {		
		ConnectivityManager conMan = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean res = false;
		
		//WiFi
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		// Only a Wi-Fi network that is connected or connecting counts, and mobile data never does;
		// on success Wi-Fi is also made the preferred network.
		if(wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
			conMan.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
			res = true;
		}
		
		return res;
	}
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private ZunaDownloader() {
		
	}
}
