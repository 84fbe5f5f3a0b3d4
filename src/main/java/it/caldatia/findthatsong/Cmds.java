/*
 * Performs the app's network work: it scrapes a song search page, queries lyrics, downloads one
 * song file with retries, fetches auto-complete suggestions and reads one remote setting. Search
 * and download methods report progress and network state into the WorkTask or SongItem they are
 * given, and play or stop sounds around the request. Every HttpClient request gets its timeouts
 * and the JVM proxy from myHttpClientParams, and the fixed desktop User-Agent from setHeader;
 * downloads use URLConnection instead.
 */
package it.caldatia.findthatsong;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Cmds 
{
	public static final String USER_AGENT="Mozilla/5.0 (X11; U; Linux x86_64; en-US; rv:1.9.2.13) Gecko/20101206 Ubuntu/10.10 (maverick) Firefox/3.6.13";

	

	
	//search songs for a sentence (returns the list of songs found, possibly empty)
	public static ArrayList<SongItem> searchSongs(WorkTask workTask,String sentence, int wantedResultCount,int max_timeout_errors) {		
		// URLFix percent-encodes the query, then spaces become underscores: "don't stop" gives
		// "don%27t_stop.html".
		String s1=HTMLUtils.URLFix(sentence);

		boolean mustExit=false;
		int page = 1;
		workTask.setNetProgress(wantedResultCount, 0); 
		WorkManager.getInstance().handler.postDelayed(new Runnable() {@Override	public void run(){Sound.playSound(R.raw.searchin_songs, true, false);}}, 500);
		ArrayList<SongItem> songItems=new ArrayList<SongItem>();
		int timeout_errors=0;
		// Only a ConnectTimeoutException leads to another pass; a parsed page, any other error or
		// too many timeouts set mustExit. Cancellation is checked only before each request. With
		// max_timeout_errors 2, three timeouts in a row end the loop after three requests.
		while (workTask.getStateId()!=R.string.CANCELLED) {
			String stUrl = "http://" + "mp" + "3sk" + "ull" + ".com/mp3/" + s1.replaceAll(" ", "_")+".html";
			HttpClient httpclient = new DefaultHttpClient(myHttpClientParams(workTask));
			// Prepare a request object
			HttpGet httpget = new HttpGet(stUrl);
			setHeader(httpget);
			// Execute the request
			HttpResponse response;
			try {
				workTask.setNetStateId(R.string.NETWORK_STATUS_WORKING);
				response = httpclient.execute(httpget);
				String data =HTTPStuff.getResponseBody(response);
				//re-decode the body, read as ISO-8859-1, as UTF-8
				data=new String(data.getBytes("ISO-8859-1"),"UTF-8");
				// getHttpSongItems appends to songItems; both outcomes end the loop after one
				// successful request, and page is not used to build the URL.
				if (HTTPStuff.getHttpSongItems(workTask,data,songItems))
				{
					page++;
					timeout_errors=0;
					mustExit=true;
					Sound.stopAllSounds();
					workTask.setNetStateId(R.string.NETWORK_STATUS_IDLE);
				} else {
					mustExit=true;
					Sound.stopAllSounds();
					workTask.setNetStateId(R.string.NETWORK_STATUS_IDLE);
				}
				workTask.setNetProgress(wantedResultCount,songItems.size());
			} catch (Exception e) {
				if (e instanceof ConnectTimeoutException)
				{
					workTask.setNetStateId(R.string.NETWORK_STATUS_TIMEOUT);
					timeout_errors++;
					if (timeout_errors>max_timeout_errors) {
						mustExit=true;
						Sound.playSound(R.raw.network_error, false, true);
					}
				} else {
					workTask.setNetStateId(R.string.NETWORK_STATUS_ERROR);
					mustExit=true;
					Sound.playSound(R.raw.network_error, false, true);
				}
			}
			if (mustExit) {
				break;
			}			
		}
		return songItems;
	}

	//search lyrics for a sentence (fills the task's lyricsList; returns true when something was found)
	public static boolean searchLyrics(WorkTask workTask,String sentence) {
		// Spaces become plus signs after URLFix, so "love me" is sent as q=love+me.
		String stUrl = "http://lyrics.example/?q=" + HTMLUtils.URLFix(sentence).replaceAll(" ", "+");
		workTask.setState(R.string.STATUS_SEARCHING_BY_LYRICS, sentence);
		WorkManager.getInstance().handler.postDelayed(new Runnable() {@Override	public void run(){Sound.playSound(R.raw.searchin_lyrics, true, false);}}, 500);
		boolean found=false;
		HttpClient httpclient = new DefaultHttpClient(myHttpClientParams(workTask));
		HttpGet httpget = new HttpGet(stUrl);
		setHeader(httpget);
		// found stays false when the request or parsing throws, so the final state reads not found
		// as well as showing the network error.
		try {
			workTask.setNetStateId(R.string.NETWORK_STATUS_WORKING);
			HttpResponse response = httpclient.execute(httpget);
			found = HTTPStuff.getHttpLyricsResults(HTTPStuff.getResponseBody(response), workTask.lyricsList);
			Sound.stopAllSounds();
			workTask.setNetStateId(R.string.NETWORK_STATUS_IDLE);
		} catch (Exception e) {
			workTask.setNetStateId(R.string.NETWORK_STATUS_ERROR);
			Sound.playSound(R.raw.network_error, false, true);
		}
		workTask.setState(found ? R.string.STATUS_LYRICS_FOUND : R.string.STATUS_LYRICS_NOT_FOUND, "");
		return found;
	}

	
	/**
	 * Returns true only when the whole file was written without cancellation. Cancellation or
	 * running out of retries returns false, and so does a song of unknown size.
	 */
	public static boolean downloadSong(SongItem si, String downloadDir, int max_retries) {
		boolean mustExit=false;
		int retry=0;
		boolean ok=true;
		FileOutputStream f = null;
		InputStream input = null;
		URLConnection c = null;
		// Each pass is one attempt: success, cancellation during reading, a non-positive size or
		// exhausted retries return ok, and an exception with retries left starts a new pass. With
		// max_retries 2, the third failing attempt returns false.
		while (si.getNetStateId()!=R.string.CANCELLED) {
			try {
				si.downloading=true; 
				si.downloadOk=false;
				si.setNetProgress(0,0);
				si.setNetStateId(R.string.NETWORK_STATUS_WORKING);
				URL u = new URL(si.musicUrl);
				c = (HttpURLConnection) u.openConnection();
				setRequestHeader(c);
				c.setConnectTimeout(si.workTask.timeout);
				c.setDoOutput(true);
				c.connect();
				// The size comes from the SongItem, not from the server's response, and drives
				// both the progress total and the choice below.
				int lenghtOfFile = si.sizeInBytes;
				si.setNetProgress(lenghtOfFile,0);
				if (lenghtOfFile>0)
				{
					ActBase.setMustRefreshMediaLibrary(true);
					// fileInDir throws an IOException when the name resolves outside downloadDir;
					// the catch below treats that like a network failure and retries.
					File target = fileInDir(downloadDir, si.fileName);
					// The bytes are read through a second connection opened by u.openStream(), so
					// the header and timeout set on c do not apply to it.
					input = new BufferedInputStream(u.openStream());
					OutputStream output = f = new FileOutputStream(target);
					byte data[] = new byte[8192];
					int total = 0;
					int count;
					long tim = System.currentTimeMillis();
					while ((count = input.read(data)) != -1) {
						total += count;
						output.write(data, 0, count);
						if (si.getNetStateId()==R.string.CANCELLED) 
						{
							mustExit=true;
							break;
						} else {
							if (System.currentTimeMillis()-tim>2000) {
								si.setNetProgress(lenghtOfFile,total);tim=System.currentTimeMillis();
							}
						}
					}

					output.flush();if (output!=null) output.close();if (input!=null) input.close();
					if (si.getNetStateId()==R.string.CANCELLED) {
						si.downloading=false; mustExit=true; ok=false;
						// A cancelled download leaves no partial file behind.
						target.delete();
					} else {
						si.downloading=false;si.downloadOk=true;
						si.setNetStateId(R.string.NETWORK_STATUS_SUCCESS);
						si.setNetProgress(lenghtOfFile,lenghtOfFile);
						mustExit=true; ok=true;
					}
				} else {
					// A song of unknown size is not downloaded: the attempt ends as failed.
					si.downloading=false; mustExit=true; ok=false;
					si.setNetStateId(R.string.NETWORK_STATUS_ERROR);
				}
			} catch (Exception e) {
				// Streams are closed and the partial file deleted before the retry is counted; an
				// IOException marks the link as broken, other exceptions as a generic error.
				e.printStackTrace();ok=false;
				try { if (f!=null) f.close(); } catch (IOException e1) {}
				try { if (input!=null) input.close(); } catch (IOException e1) {}
				try {File file=fileInDir(downloadDir, si.fileName) ;file.delete();} catch (Exception e2) {}
				retry++;
				if (retry>max_retries) {
					mustExit=true; si.downloading=false;
				}
				si.setNetStateId(e instanceof IOException?R.string.NETWORK_STATUS_BROKEN_LINK:R.string.NETWORK_STATUS_ERROR);
			}
			if (mustExit) {
				return ok;
			}
		}
		return false;
	}


	/**
	 * Returns an empty list, never null, on any failure. The URL-decoded body is expected to hold
	 * " new Array('love', 'lovely'), new Array(": the first array's text is cut out, quotes
	 * dropped and split on commas, giving love and lovely. A missing closing marker makes
	 * substring throw, leaving the list empty.
	 */
	public static ArrayList<String> getSearchAutoComplete(String st) {
		ArrayList<String> result=new ArrayList<String>();
		String stUrl = "http://" + "ac1.m" + "p3s" + "kull" + ".com/autocomplete/get.php?q=" + Uri.encode(st);

		HttpClient httpclient = new DefaultHttpClient(myHttpClientParams(null));
		// Prepare a request object
		HttpGet httpget = new HttpGet(stUrl);
		setHeader(httpget);
		// Execute the request
		HttpResponse response;
		try {
			response = httpclient.execute(httpget);
			String data =HTTPStuff.getResponseBody(response);
			data=URLDecoder.decode(data, "UTF-8");
			if (data!=null) 
			{
				String start=" new Array(";
				int i=data.indexOf(start);
				if (i>-1) {
					data=data.substring(i+start.length());
					int j=data.indexOf("), new Array(");
					data=data.substring(0,j);
					data=data.replaceAll("'", "");
					String[] txtArr=data.split(",");
					for (String s:txtArr) {
						result.add(s.trim());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	

	/**
	 * True only for text Integer.parseInt accepts: an optional sign and decimal digits within int
	 * range. Null, empty, "1.5" and "3000000000" give false.
	 */
	public static boolean isNumber(String line) {
		boolean result=false;
		try { Integer.parseInt(line); result=true;} catch (Exception e ) {result=false;}
		return result;
	}


	/**
	 * Returns the text between the two markers, or "1" when the request fails or the end marker is
	 * missing, since indexOf then gives -1 and substring throws. A body holding
	 * "[ringtonemediator-]0[-ringtonemediator]" yields "0".
	 */
	public static String getRingtoneMediatorValue() {
		String result="1";
		String stUrl = "https://settings.example/";
		HttpClient httpclient = new DefaultHttpClient(myHttpClientParams(null));
		// Prepare a request object
		HttpGet httpget = new HttpGet(stUrl);
		setHeader(httpget);
		// Execute the request
		HttpResponse response;
		try {
			response = httpclient.execute(httpget);
			String data =HTTPStuff.getResponseBody(response);
			String start="[ringtonemediator-]";
			String end="[-ringtonemediator]";
			result=data.substring(data.indexOf(start)+start.length(), data.indexOf(end));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


	//*************************************************
	//UTILITY FUNCTIONS HTTP			
	//*************************************************
	private static HttpParams myHttpClientParams(WorkTask workTask)
	{
		// A null task gets 5000 ms; otherwise the task's timeout is raised to at least 30000 ms,
		// so 10000 becomes 30000 and 45000 stays. The same value bounds connecting and each socket
		// read.
		int timeout=(workTask==null)?30000:workTask.timeout;
		if (timeout<30000) timeout=30000;
		if (workTask==null) timeout=5000;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		// Follows the JVM's proxy setting, as HttpURLConnection does.
		if (System.getProperty("http.proxyHost") != null)
			ConnRouteParams.setDefaultProxy(httpParameters, new HttpHost(System.getProperty("http.proxyHost"), Integer.getInteger("http.proxyPort", 80)));
		return httpParameters;
	}
	private static void setHeader(HttpGet httpget) {
		httpget.setHeader( "User-Agent", USER_AGENT );
	}
	/**
	 * The name is appended to downloadDir with no separator added, so downloadDir needs a trailing
	 * one. Canonical paths resolve "..": "/sdcard/music/" plus "../x.mp3" gives "/sdcard/x.mp3"
	 * and throws. The separator added to the base keeps a sibling such as "/sdcard/music2" from
	 * matching the prefix.
	 */
	private static File fileInDir(String downloadDir, String fileName) throws IOException {
		String basePath = new File(downloadDir).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath += File.separator;
		File target = new File(downloadDir + fileName).getCanonicalFile();
		if (!target.getPath().startsWith(basePath)) {
			throw new IOException("File name outside download directory: " + fileName);
		}
		return target;
	}
	private static void setRequestHeader(HttpURLConnection c) {
		c.setRequestProperty( "User-Agent", USER_AGENT );
	}
	private static void setRequestHeader(URLConnection c) {
		c.setRequestProperty( "User-Agent", USER_AGENT );
	}
}
