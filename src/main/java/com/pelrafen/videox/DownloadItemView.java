/*
 * Shows one DownloadItem in a row view and keeps the row in step with it. The constructor wires
 * the start button to startForThis, fills the title, finds the status text and progress bar, and
 * registers itself on the item. After that, the item can call updateStatus whenever its state
 * changes. A CURRENT item shows the progress bar and hides the start button. Any other status
 * shows the button, except DONE and ERROR, which remove the button.
 */
package com.pelrafen.videox;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadItemView {
	TextView tvstatus;
	ProgressBar progressBar;
	DownloadItem bindItem=null;
	View bindView;

	View.OnClickListener startListener = new View.OnClickListener() { // стартер для потока закачки
		@Override
		public void onClick(View v) {
			App.getInstance().DS.startForThis(bindItem);
		}
	};
	
		public DownloadItemView(DownloadItem di, View downview) {
			bindView=downview;
			bindItem=di;
			
			downview.findViewById(R.id.downstart).setOnClickListener(startListener);
			((TextView)downview.findViewById(R.id.downname)).setText(di.getTitle());
			tvstatus=(TextView)downview.findViewById(R.id.downinfo);
			progressBar = (ProgressBar)downview.findViewById(R.id.downpb);
			progressBar.setMax(100);
			
			// Registering before the first updateStatus lets later item updates reach this row,
			// while the call itself draws the starting state.
			di.setBindview(this);
			updateStatus();
		}
		
		public void updateStatus() {
			
			
			if (bindItem.getStatus() == DownloadItem.Status.CURRENT) {
				progressBar.setVisibility(ProgressBar.VISIBLE);
				
				// The percentage is bytes received times 100 over total length: 2500000 of
				// 10000000 bytes gives 25.
				progressBar.setProgress((int) (bindItem.getBytedownloaded() * 100 / bindItem.getLength())); // обновляем степпер
				bindView.findViewById(R.id.downstart).setVisibility(View.INVISIBLE);
				bindView.findViewById(R.id.downstart).setEnabled(false);
				// The bar shows real progress only while the item reports it is getting data, and
				// spins indeterminately otherwise.
				if (bindItem.isGetting()) {
					progressBar.setIndeterminate(false);
				}
				else 
				{
					progressBar.setIndeterminate(true);
				}
			} else {
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				bindView.findViewById(R.id.downstart).setVisibility(View.VISIBLE);
				bindView.findViewById(R.id.downstart).setEnabled(true);
				if (bindItem.getStatus() == DownloadItem.Status.DONE) {
					bindView.findViewById(R.id.downstart).setVisibility(View.GONE);
				}
				
				if (bindItem.getStatus() == DownloadItem.Status.ERROR) {
					bindView.findViewById(R.id.downstart).setVisibility(View.GONE);
				}
			}
			
			tvstatus.setText(bindItem.getTextstatus()+" "); // обновляем сообщение
		
		}
		
	}
