/*
 * Turns HTTP responses into text and scrapes song search pages into item lists. getResponseBody
 * decodes an entity with the charset named in its Content-Type header, or ISO-8859-1 when none is
 * given. The parse methods then walk that text by fixed HTML markers, cutting it after each match
 * so the next search starts past it. Lyrics hits become LyricsItem objects, and song entries
 * become SongItem objects that are de-duplicated by URL and sorted.
 */
package it.caldatia.findthatsong;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;

public class HTTPStuff {

	public static class RSSItem {
		String title = "";
		String description = "";
	}
	
	/**
	 * Returns the decoded body, or null after a ParseException or IOException. After an
	 * IOException the entity is consumed so its content is released, and a failure there is
	 * ignored. The IllegalArgumentException the helper throws for a null entity or an oversized
	 * length is not caught and reaches the caller.
	 */
	public static String getResponseBody(HttpResponse response) {
		String response_text = null;
		HttpEntity entity = null;
		try {
		  entity = response.getEntity();
		  response_text = _getResponseBody(entity);
		} catch (ParseException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    if (entity != null) {
		        try {
		            entity.consumeContent();
		        } catch (IOException e1) {}
		    }
		}
		return response_text;
	}

	/**
	 * Reads the stream in 1024-char chunks, and a null stream yields an empty string. Closing the
	 * reader in finally also closes the underlying stream when a read throws.
	 */
	public static String _getResponseBody(final HttpEntity entity) throws IOException, ParseException {
	    if (entity == null) {
	        throw new IllegalArgumentException("HTTP entity may not be null");
	    }

	    InputStream instream = entity.getContent();
	    if (instream == null) {
	        return "";
	    }

	    if (entity.getContentLength() > Integer.MAX_VALUE) {
	      throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
	    }
	    String charset = getContentCharSet(entity);
	    if (charset == null) {
	        charset = "ISO-8859-1";
	    }
	    Reader reader = new InputStreamReader(instream, charset);
	    StringBuilder buffer = new StringBuilder();

	    try {
	        char[] tmp = new char[1024];
	        int l;
	        while ((l = reader.read(tmp)) != -1) {
	            buffer.append(tmp, 0, l);
	        }
	    } finally {
	        reader.close();
	    }

	    return buffer.toString();
	}

	/**
	 * Returns the charset parameter of the first Content-Type element, so "text/html;
	 * charset=UTF-8" gives "UTF-8". The result is null when the header, its elements or the
	 * parameter is missing.
	 */
	public static String getContentCharSet(final HttpEntity entity) throws ParseException {

	    if (entity == null)
	        throw new IllegalArgumentException("HTTP entity may not be null");

	    String charset = null;
	    if (entity.getContentType() != null) {
	        HeaderElement values[] = entity.getContentType().getElements();
	        if (values.length > 0) {
	            NameValuePair param = values[0].getParameterByName("charset");
	            if (param != null) {
	                charset = param.getValue();
	            }
	        }
	    }
	    return charset;
	}
	
	/**
	 * Scans for ranked rows 1 through 20 and keeps each distinct hit text once, in the order
	 * found. Each text is then split at its first " - ", so "A - B - C" gives singer "A" and title
	 * "B - C". Returns true only when something was appended.
	 */
	public static boolean getHttpLyricsResults(String body,ArrayList<LyricsItem> addToList) {		
		String st,val;
		ArrayList<String> lst = new ArrayList<String>();
		int start;
		boolean somethingFound = false;
		for(int i=1;i<21;i++)
		{
			st = "<tr><td align=left><b>"+i+".</b>";
			start = body.indexOf(st);
			if (start>-1){
				start = body.indexOf("<b>",start+st.length());
				int end = body.indexOf("</b>",start);
				val = body.substring(start+3,end);
				ArrayList<Integer> positions = getOccurrencesPos(val,"-");
				// With two or more hyphens, the text from the last hyphen on is dropped, so
				// "Singer - Song - LYRICS" becomes "Singer - Song" after trimming. With a single
				// hyphen the text is kept whole and only an uppercase "LYRICS" is removed.
				if(positions.size()>1)
				val = val.substring(0,positions.get(positions.size()-1));
				val = val.trim().replaceFirst("LYRICS", "");
				if(lst.indexOf(val)==-1)
					lst.add(val);
				body = body.substring(end);
			}
		}
		
		for(int i=0;i<lst.size();i++){
			somethingFound=true;
			st = lst.get(i);
			String st1="";
			String st2=st;
			// Without " - " the whole text becomes the title and singer stays empty.
			int pos = st.indexOf(" - ");
			if(pos>-1){
				st1=st.substring(0,pos);
				st2=st.substring(pos+3);
			}
			final LyricsItem item = new LyricsItem();
			item.singer=st1;
			item.title=st2;
			addToList.add(item);
		}
		return somethingFound;
	}
	
	/**
	 * Appends one SongItem per info block unless an item with the same URL, compared ignoring
	 * case, is already in addToList, including items from earlier calls. The whole list is then
	 * sorted. Returns true only when this call added an item.
	 */
	public static boolean getHttpSongItems(WorkTask parentWorkTask,String body,ArrayList<SongItem> addToList) {
		boolean res = false;
		int start,end;
		
        String st1="";
        String st2="";
        HashSet<String> txtSet = new LinkedHashSet<String>();
        do{
        	st1 = "<!-- info mp3 here -->";
        	start=body.indexOf(st1);
        	if(start>-1)
        	{
        		SongItem item = new SongItem(parentWorkTask);
        		st2="</div>";
        		end = body.indexOf(st2,start+st1.length());
        		String[] txtArr = body.substring(start+st1.length(),end).trim().split("<br />");
        		// Size stays "1" and sizeInBytes is left unset unless a line contains " mb" after
        		// its first character, and the first such line wins.
        		item.size="1";
        		for(String s:txtArr )
        		{
        			if(s.indexOf(" mb")>0){
        				item.size  =s.trim();
        				item.sizeInBytes = sizeCalculate(item.size);
        				break;
        			}
        		}
          		
        		st1 = "<div style=\"font-size:15px;\"><b>";

	            start=body.indexOf(st1,end);
	    		st2="</b></div>";
	    		end = body.indexOf(st2,start+st1.length());
	    		String txt = body.substring(start+st1.length(),end).trim();
	    		if(txt.endsWith(" mp3"))
	    			txt = txt.substring(0,txt.length()-4).trim();
	            txtArr = txt.split(" - ");
	            
	            // drop repeated parts while keeping their order
	            txtSet.clear();   
        		for(String s:txtArr)
        			txtSet.add(s);

        		txtArr = new String[txtSet.size()];
        		int i=0;
        		for(String s:txtSet)
        		{
        			txtArr[i]=s;
        			i+=1;
        		}
        		
	            if(txtArr.length==1)
	            	item.title = txtArr[0];
	            // The first part is the singer and the rest are joined with a space after each, so
	            // "A - B - C" gives title "B C ". The sort ignores that trailing space.
	            if(txtArr.length>1){
	            	item.singer=txtArr[0];
	            	item.title="";
	            	for(int j=1;j<txtArr.length;j++)
	            		item.title+=txtArr[j]+" ";
	            }
	            
	            st1="<div style=\"float:left;\"><a href=\"";
        		start=body.indexOf(st1,end);
        		st2="\" rel=";
	    		end = body.indexOf(st2,start+st1.length());
        		item.musicUrl=body.substring(start+st1.length(),end).trim();
				item.mediaType="mp3";
        		if(item.mediaType.toUpperCase().equals("MP3")||item.mediaType.toUpperCase().equals("OGG"))
        		{
        			boolean canadd=true;
        			for(SongItem item1:addToList){
        				if(item1.musicUrl.equalsIgnoreCase(item.musicUrl)){
        					canadd=false;
        					break;
        				}
        			}
        			if(canadd){
        				addToList.add(item);
        				res=true;
        			}
        		}
        		body=body.substring(end);
        	}
        	}
        while(start>-1);
        
		sortSongs(addToList);

        return res;
	}
	
	// Sorts by singer, then title, ignoring case and outer spaces
	private static void sortSongs(ArrayList<SongItem> addToList) {
		// Both sides are upper-cased and trimmed before compareTo, so " abc " and "ABC" tie and
		// the title decides. Collections.sort is stable, so full ties keep their order.
		Comparator<SongItem> comparatorSongItem = new Comparator<SongItem>() {

			@Override
			public int compare(SongItem s1, SongItem s2) {
				int compa = s1.singer.toUpperCase().trim().compareTo(s2.singer.toUpperCase().trim());
				if(compa==0)
					compa = s1.title.toUpperCase().trim().compareTo(s2.title.toUpperCase().trim());
				return compa;
			}
		};
		
		Collections.sort(addToList, comparatorSongItem);
	}
	/**
	 * Strips " MB" after upper-casing and converts mebibytes to bytes, so "3.5 mb" gives 3.5 ×
	 * 1048576 = 3670016.
	 */
	private static int sizeCalculate(String size) {
		return Math.round(Float.parseFloat(size.toUpperCase().replaceAll(" MB", ""))*1024*1024);
	}
	/**
	 * Returns the first href after the div with class "dl", ending at a quote followed by a space,
	 * or "" when there is no such div.
	 */
	public static String getHttpSongMusicUrl(String body) {
		String st1="";
		String st2="";
        st1="<div class=\"dl\">";
        int start=body.indexOf(st1);
    	if(start>-1)
        {
            st1 = "<a href=\"";
            start=body.indexOf(st1,start);
            st2="\" ";
    		int end = body.indexOf(st2,start+st1.length());
            return body.substring(start+st1.length(),end);
        }
    	return "";
	}
	
	/**
	 * Search resumes one past each match, so overlapping matches count: "aaa" with "aa" gives [0,
	 * 1], and "a-b-c" with "-" gives [1, 3].
	 */
	public static ArrayList<Integer> getOccurrencesPos(String mainString,String subString) {
		ArrayList<Integer> res = new ArrayList<Integer>();
		int pos = -1;
		do{
			pos = mainString.indexOf(subString, pos + 1);
			if(pos>-1)
				res.add(pos);
		}
		while(pos>-1);
		return res;
	}
}
