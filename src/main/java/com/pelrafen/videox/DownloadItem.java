/*
 * Keeps one download's metadata and progress and manages its DownloadThread. Status starts at
 * READY, beginDownload moves it to CURRENT with a new thread, and cancelDownload returns it to
 * READY. Changes that need a redraw go through update, which posts MSGUPDATESTATUS with the bound
 * view to App's handler so the view refreshes on the main thread. Nothing is posted while no view
 * is bound.
 */
package com.pelrafen.videox;

public class DownloadItem {
	
    private String title;    
    private String href;
    private String type;
    private DownloadThread dt;
    private String textstatus;
    /**
     * -1 means the size is not known yet.
     */
    private long length = -1;
    private long bytedownloaded;
    private long lasttime;
    private String id;
    private boolean isLight;    
    private String reinitURL;
    private String timeelapsed = "";
    private boolean getting;
    
    public boolean isGetting() {
		return getting;
	}

	public void setGetting(boolean getting) {
		this.getting = getting;
	}

	public String getTimeelapsed() {
		return timeelapsed;
	}

	public void setTimeelapsed(String timeelapsed) {
		this.timeelapsed = timeelapsed;
	}

	public boolean isProcces() {
		return procces;
	}

	public void setProcces(boolean procces) {
		this.procces = procces;
	}

	private boolean procces;
    
    public boolean isLight() {
		return isLight;
	}

	public void setLight(boolean isLight) {
		this.isLight = isLight;
	}

	public String getReinitURL() {
		return reinitURL;
	}

	public void setReinitURL(String reinitURL) {
		this.reinitURL = reinitURL;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	private int priority;
    
    public enum Status
    {
    	READY, PAUSED, DONE, CURRENT, ERROR
    }
    
	/**
	 * Any earlier thread is cancelled before it is replaced, so only one DownloadThread per item
	 * is kept in dt.
	 */
	public void beginDownload()
	{
		status = Status.CURRENT;
		if (dt != null)
			dt.cancel();
		dt = new DownloadThread(this);
		update();
	}
	
	/**
	 * Does nothing unless the item is CURRENT. On cancel it sets the text back to the
	 * downloaded-so-far summary.
	 */
	public void cancelDownload()
	{
		if (status == Status.CURRENT)
		{
			if (dt != null)
				dt.cancel();
			status = Status.READY;
			checkReadyStatus();
			update();			
		}
	}
	
	/**
	 * Builds text that reads as downloaded, then the makeMB-formatted bytes so far, then from,
	 * then the total length. setTextstatus then posts a view update.
	 */
	public void checkReadyStatus()
	{
		setTextstatus(App.getInstance().getString(R.string.downloaded) + " " + DownloadThread.makeMB(getBytedownloaded()) + " " + 
				App.getInstance().getString(R.string.from) + " " + DownloadThread.makeMB(getLength()));		
	}

	private Status status = Status.READY;
    
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String filehref) {
		this.href = filehref;
	}


	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long getBytedownloaded() {
		return bytedownloaded;
	}

	public void setBytedownloaded(long bytedownloaded) {
		this.bytedownloaded = bytedownloaded;
	}

	public DownloadThread getDt() {
		return dt;
	}

	public void setDt(DownloadThread dt) {
		this.dt = dt;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getTextstatus() {
		return textstatus;
	}

	public void setTextstatus(String textstatus) {
		this.textstatus = textstatus;
		update();
	}
	
	/**
	 * Stores the text without posting an update, for callers already on the UI thread, such as
	 * App.updateDownloads.
	 */
	public void setTextstatusOnUI(String textstatus) 
	{
		this.textstatus = textstatus;
	}

	public void update() {
		if (!(bindview == null))			
			App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGUPDATESTATUS, bindview));
	}

	public DownloadItemView getBindview() {
		return bindview;
	}

	public void setBindview(DownloadItemView bindview) {
		this.bindview = bindview;
	}

	private DownloadItemView bindview;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	private String filename;

	public long getLasttime() {
		return lasttime;
	}

	public void setLasttime(long lasttime) {
		this.lasttime = lasttime;
	}

	
	
}
