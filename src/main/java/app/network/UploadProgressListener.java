/*
 * Turns bytes-sent callbacks from the multipart entity into whole percentages for the upload's
 * StatusListener.
 */
package app.network;

import com.milatro.listener.StatusListener;

public class UploadProgressListener implements ProgressMultipartEntity.ProgressListener {
	public final FileUploadTask task;
	public final StatusListener statusListener;
	
	public UploadProgressListener(FileUploadTask task, StatusListener statusListener) {
		this.task = task;
		this.statusListener = statusListener;
	}
	
	@Override
	public void onBytesSent(long bytesSent) {
		if (statusListener != null) {
			// Float division followed by truncation: 512 of 2048 bytes gives 25.
			int percent = (int) ((float)bytesSent / FileUploadTask.getContentLength(task) * 100);
			statusListener.onProgress(percent);
		}
	}
}
