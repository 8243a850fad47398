/*
 * Runs a single update download. onCreate finds the message named by the extra, then starts a
 * thread that runs download, which copies the response byte by byte into a file and posts text and
 * progress back through show. The volatile stop flag is set on the UI thread and read by the copy
 * loop before each byte and again after the loop.
 */
package com.pelrafen.videox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads the file that an update message (extra "mid") names into the app's folder and hands
 * it to the package installer. Cancel stops the download and closes the screen.
 */
public class UpdateActivity extends Activity {
	TextView tv;
	ProgressBar pb;
	volatile boolean stop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updateactivity);
		tv = (TextView) findViewById(R.id.update_tv);
		pb = (ProgressBar) findViewById(R.id.update_pb);
		tv.setText(R.string.update_connect);
		findViewById(R.id.update_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop = true;
				finish();
			}
		});
		Msg m = App.getInstance().mm.getMessageByMid(getIntent().getStringExtra("mid"));
		// Without a message or its link no thread starts, and the error text stays.
		if (m == null || m.getHref() == null) {
			tv.setText(R.string.update_error);
			return;
		}
		final String href = m.getHref();
		new Thread() {
			public void run() {
				download(href);
			}
		}.start();
	}

	private void download(String href) {
		try {
			HttpResponse r = App.getInstance().httpClient.execute(new HttpGet(href));
			if (r.getStatusLine().getStatusCode() != 200)
				throw new Exception("update answered " + r.getStatusLine());
			final long length = r.getEntity().getContentLength();
			// The file takes the link's last path segment as its name, joined to extfolder by
			// plain concatenation.
			final File f = new File(App.getInstance().extfolder + href.substring(href.lastIndexOf("/") + 1));
			BufferedInputStream bis = new BufferedInputStream(r.getEntity().getContent());
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
			show(R.string.update_loading, 0);
			long done = 0;
			int b;
			while (!stop && (b = bis.read()) != -1) {
				bos.write(b);
				done++;
				// Progress is posted every 10240 bytes, and only when the length is known; for
				// example, 51200 of 204800 bytes shows 25 percent.
				if (length > 0 && done % 10240 == 0)
					show(R.string.update_loading, (int) (done * 100 / length));
			}
			bos.close();
			bis.close();
			if (stop)
				return;
			show(R.string.update_ready, 100);
			runOnUiThread(new Runnable() {
				public void run() {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
					startActivity(i);
					tv.setText(R.string.update_install);
				}
			});
		} catch (Exception e) {
			// An exception after cancel is not reported, since the screen is already closing.
			if (!stop)
				show(R.string.update_error, 0);
		}
	}

	private void show(final int text, final int progress) {
		runOnUiThread(new Runnable() {
			public void run() {
				tv.setText(text);
				pb.setProgress(progress);
			}
		});
	}
}
