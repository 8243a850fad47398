/*
 * Downloads one DownloadItem to its file on a background thread, resuming from the file's current
 * size with a Range request. The constructor creates the parent folders and starts the thread.
 * run() calls proccess() every five seconds until stop is set by cancel() or done(). proccess()
 * follows Location headers through tempURL, treats HTML replies and length mismatches as a stale
 * link that reinitUrl() replaces, and otherwise streams bytes while updating progress, speed and
 * remaining time on the item. When the file reaches the expected length the item is marked DONE
 * and the app handler is told.
 */
package com.pelrafen.videox;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

public class DownloadThread extends Thread
	{
	private DownloadItem di;
	private boolean done;
	/**
	 * Set by cancel() from another thread and read inside the copy loop, so it is volatile.
	 */
	private volatile boolean stop;
	/**
	 * Redirect target that is requested instead of the item's href on the next pass; reinitUrl()
	 * and an HTML reply clear it.
	 */
	private String tempURL;
	/**
	 * Once a fresh link is found, a negative length no longer sends proccess() back to
	 * reinitUrl().
	 */
	private boolean reinit;
	/**
	 * More than five errors makes run() raise the item's priority and report it as done.
	 */
	private int numErrors;
	/**
	 * Counts HTML replies; the second and later ones refresh the link.
	 */
	private int numToReinit;
	/**
	 * Kept in a field so run() can abort the request after each pass.
	 */
	private HttpGet hg;
	
	public void cancel()
		{
		stop=true;
		}
	
	/**
	 * Creates each prefix of the parent path in turn, e.g. "/sdcard/a/b/x.mp4" gives "/sdcard",
	 * "/sdcard/a", "/sdcard/a/b"; mkdir on a folder that exists just returns false.
	 */
	public void prepareDirs()
		{
		String dir="";
		final String folder=di.getFilename();
		final File f=new File(folder);
		String folder1=f.getParent();
		if (folder1.endsWith("/")) folder1=folder1.substring(0,folder1.lastIndexOf("/"));
		
		final String[] sf=folder1.split("/");
		for (int i=0;i<sf.length;i++)
			{
			if (i>0) dir+="/"+sf[i];else dir+=sf[i];
			new File(dir).mkdir();
			}
		}
	
	public DownloadThread(DownloadItem di)
		{
		this.di=di;
		// Folders must exist before the first pass creates the file.
		prepareDirs();
		start();
		}
	
	@Override
	public void run()
		{
		// Each pass is five seconds apart, and an exception from a pass only adds to the error
		// count.
		while (true)
			{
			if (stop) break;
			try
				{
				if (numErrors>5)
					{
					di.setPriority(di.getPriority()+1);
					done();
					}
				proccess();
				// A reply left unread, such as a redirect, would keep its pooled connection.
				if (hg!=null) hg.abort();
				if (done)
					{
					done();
					}
				sleep(5000);
				} catch (Exception e)
				{
				numErrors++;
				}
			}
		}
	
	private void done()
		{
		// MSGDOWNLOADDONE carries this item to the app handler; the thread then stops.
		App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGDOWNLOADDONE,di));
		stop=true;
		}
	
	/**
	 * Rebuilds the item's page through generateItem and picks the entry whose title matches this
	 * item. If generateItem returns null, only the status text changes and a later pass tries
	 * again; if no title matches, the item is set to ERROR and finishes.
	 */
	private void reinitUrl()
		{
		tempURL=null;
		di.setTextstatus(App.getInstance().getString(R.string.reiniturlbegin));
		if (di.getReinitURL().startsWith("/"))
			{
			di.setReinitURL(App.EXHOST+di.getReinitURL());
			}
		final EXItem ex=App.getInstance().exp.generateItem(di.getReinitURL());
		if (ex!=null)
			{
			for (int i=0;i<ex.getFiles().size();i++)
				{
				final HashMap<String,String> hm=ex.getFiles().get(i);
				if (stop) return;
				if (hm.get("title").equals(di.getTitle()))
					{
					String durl=null;
					// Light items take their URL from the playlist entry indexed by "play"; others
					// use "hrefload".
					if (di.isLight())
					 {
						durl=ex.getPlaylist().get(Integer.parseInt(hm.get("play"))).get("url");
					 }else
					 {
					 durl=hm.get("hrefload");
					 }
					if (durl.startsWith("/"))
						{
						durl=App.EXHOST+durl;
						}

					di.setHref(durl);
					reinit=true;
					di.setTextstatus(App.getInstance().getString(R.string.god));
					return;
					}
				}
			di.setStatus(DownloadItem.Status.ERROR);
			di.setTextstatus(App.getInstance().getString(R.string.downloadimpossible));
			done=true;
			return;
			}
		else{
			di.setTextstatus(App.getInstance().getString(R.string.bad));
			}
		}
	
	private void proccess()
		{
		if (stop) return;
		if (di.isProcces()) return;
		long bytecurrentdownloaded;
		long length;
		di.setTextstatus(App.getInstance().getString(R.string.connect));
		length=di.getLength();
			
		// With no known length and no fresh link yet, the link is refreshed before any request.
		if (!reinit)
			{
			if (length<0)
				{
				reinitUrl();
				return;
				}
			}
		String url;
		if (tempURL==null) url=di.getHref();else url=tempURL;
		hg=null;
		HttpResponse res=null;
		Header[] hs=null;
		String filename;
		File f;
		BufferedInputStream bis=null;
		BufferedOutputStream bos=null;
		try
			{
			di.setLasttime(System.currentTimeMillis());
			
			filename=di.getFilename();
			f=new File(filename);
			if (!f.exists()) f.createNewFile();
			// The bytes already on disk are the resume offset.
			bytecurrentdownloaded=f.length();
			
			hg=new HttpGet(url);
			hg.addHeader(new BasicHeader("Connection","close"));
			// E.g. 1048576 bytes on disk gives "Range: bytes=1048576-".
			if (bytecurrentdownloaded>0)	hg.addHeader(new BasicHeader("Range","bytes="+String.valueOf(bytecurrentdownloaded)+"-"));
			res=App.getInstance().httpClient.execute(hg);
			hs=res.getAllHeaders();
				
			if (stop) return;
			
			Header[] sa;
				
			// on redirect, remember the target with its last path segment encoded and retry later
			for (int i=0;i<hs.length;i++)
				{
				if (hs[i].getName().equals("Location"))
					{
					String s=hs[i].getValue();
					// E.g. ".../v/my file.mp4" becomes ".../v/my%20file.mp4"; only the last
					// segment is encoded.
					final String es=s.substring(s.lastIndexOf("/")+1);
					s=s.substring(0,s.lastIndexOf("/"));
					tempURL=s+"/"+Uri.encode(es);
					return;
					}
				}
				
			// An HTML page instead of the media means the link no longer serves the file.
			if (res.getHeaders("Content-Type")[0].getValue().contains("text/html"))
				{
				tempURL=null;
				di.setTextstatus(App.getInstance().getString(R.string.error));
				numToReinit++;
				if (numToReinit>1)
					{
					numErrors++;
					reinitUrl();
					}
				return;
				}
				
			if (length>0)
				{
				if (bytecurrentdownloaded>0)
					{
					if (res.getHeaders("Content-Range").length>0)
						{
						sa=res.getHeaders("Content-Range");
						String v=sa[0].getValue();
						// For "bytes 100-999/1000" the total after the slash, 1000, must equal the
						// stored length.
						long ll=Long.parseLong(v.substring(v.lastIndexOf("/")+1));
						if (ll!=di.getLength())
							{
							numErrors++;
							reinitUrl();
							return;
							}
						}
					// A reply without Content-Range is the whole file, so it is written from the
					// start.
					else bytecurrentdownloaded=0;
					}
					else
						{
					if (res.getHeaders("Content-Length").length>0)
						{
						sa=res.getHeaders("Content-Length");
						String v=sa[0].getValue();
						long ll=Long.parseLong(v);
						if (ll!=di.getLength())
							{
							numErrors++;
							reinitUrl();
							return;
							}
						}
					}
				}
				
			// An unknown length is taken from Content-Length; zero is not stored.
			if (length<0)
				{
				sa=res.getHeaders("Content-Length");
				final long ll=Long.parseLong(sa[0].getValue());

				if (ll!=0)
					{
						di.setLength(ll);
						App.getInstance().ds.updateLength(di.getId(),di.getLength());
					}
				}
				di.setType(res.getHeaders("Content-Type")[0].getValue());
				App.getInstance().ds.updateType(di.getId(),di.getType());
				int b;
				// The file is appended to only when resuming; otherwise it is overwritten.
				bos=new BufferedOutputStream(new FileOutputStream(f,bytecurrentdownloaded>0),1024*500);
				bis=new BufferedInputStream(res.getEntity().getContent(),1024*500);
				di.setTextstatus(App.getInstance().getString(R.string.downloadbegin));
				di.setGetting(true);
				while (true)
					{
					b=bis.read();
					if (b==-1) break;
					if (stop) break;
					bos.write(b);
					bytecurrentdownloaded++;
					di.setBytedownloaded(bytecurrentdownloaded);
					if (bytecurrentdownloaded%(1024*100)==0)
						{
						final long time=System.currentTimeMillis();
						// One reading per 100 KB; the elapsed time gets +1 so it never divides by
						// zero. The speed is in bytes per millisecond.
						final double speed=(1024*100)/(double)(time-di.getLasttime()+1);
						di.setLasttime(time);

						// E.g. 102400 bytes in 999 ms gives 102.4 bytes/ms; 10240000 bytes left
						// then take 100000 ms, shown as "1:40".
						double msres=di.getLength()-di.getBytedownloaded();
						msres=(msres/speed);
						di.setTimeelapsed(" ("+prepareDuration((long)msres)+")");
						}
					}
				di.setTimeelapsed("");
				di.setGetting(false);
				
				} catch (Exception e)
				{
				di.setGetting(false);
				di.setTimeelapsed("");
				// The reply is released by the abort in run(); the file is closed here.
				try
					{
					if (bos!=null) bos.close();
					} catch (Exception e1)
					{
					}
				if (!stop)
					{
					di.setTextstatus(App.getInstance().getString(R.string.error));
					numErrors++;
					}
				return;
				}
			
			try
				{
				// The buffer is flushed and closed before the byte count is trusted.
				bos.flush();
				bos.close();
				bis.close();
				} catch (Exception e)
				{
				// Data that did not reach the file must not count as downloaded.
				if (!stop)
					{
					di.setTextstatus(App.getInstance().getString(R.string.error));
					numErrors++;
					}
				return;
				}
			di.setBytedownloaded(bytecurrentdownloaded);
			// Only an exact match with the stored length finishes the item; a shorter file is
			// resumed on a later pass.
			if (bytecurrentdownloaded==di.getLength())
				{
				di.setStatus(DownloadItem.Status.DONE);
				App.getInstance().ds.updateStatus(di.getId(), DownloadItem.Status.DONE);
				di.setTextstatus(App.getInstance().getString(R.string.downloaded)+" "+makeMB(di.getLength()));
				done=true;
				} else
					{
					di.setTextstatus(App.getInstance().getString(R.string.downloaded)+" "+makeMB(di.getBytedownloaded())+" "+App.getInstance().getString(R.string.from)+" "+makeMB(di.getLength()));
					}
	
	}
	
	/**
	 * Turns milliseconds into "m:ss", or "h:mm:ss" once an hour is reached, e.g. 3725000 gives 1
	 * hour, 2 minutes, 5 seconds, so "1:02:05".
	 */
	static String prepareDuration(long i)
		{
		final long l=i/1000;
		 long h;
		 long m=l/60;
		 h=m/60;
		 m=m%60;
		final long s=l%60;
		String mm=String.valueOf(m);
		String ss;
		if (s<10) ss="0"+String.valueOf(s);else ss=String.valueOf(s);
		if (h>0)
			{
			if (m<10) mm="0"+String.valueOf(m);else mm=String.valueOf(m);
			}
		if (h>0) return String.valueOf(h)+":"+mm+":"+ss;else return mm+":"+ss;
		}
	
	/**
	 * Converts bytes to megabytes and cuts, without rounding, to at most two decimals, e.g.
	 * 1500000 bytes is 1.4305... and gives "1.43", while 1572864 gives "1.5".
	 */
	static String makeMB(final long b)
		{
		final String rs=java.math.BigDecimal.valueOf(b/(double)1024/(double)1024).toPlainString();
		String rt=rs.substring(rs.indexOf("."));
		String rs1=rs;
		if (rt.length()>2) 
			{
			
			rs1=rs.substring(0,rs.indexOf(".")+3);
			} 
		return rs1+" "+App.getInstance().getString(R.string.mb);
		}
	}
