/*
 * Uploads a message's attachment in the background, then sends the message once the server has
 * returned a stored file name. doInBackground posts the file as multipart to the upload URL with
 * the client's token, and reports progress through an UploadProgressListener that reads
 * contentLength from this task. For photo and video messages it then posts the thumbnail on the
 * same request object. Each response body is parsed as JSON whose "r" of 0 carries a "filename".
 * onPostExecute either writes those names into the message, stores them and hands the message to
 * RequestFactory, or reports an error to the listener registered under listenerId.
 */
package app.network;

import android.os.AsyncTask;

import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadTask extends AsyncTask<Message, Integer, String[]> {
	public MilatroClient client;
	public Message message;
	public HttpClient httpClient;
	public HttpPost request;
	/**
	 * Set just before the original file is sent, so progress percentages have a divisor. It stays
	 * 0 until then and is not changed for the thumbnail upload.
	 */
	public long contentLength = 0;
	public int listenerId;
	
	public FileUploadTask(MilatroClient client, int listenerId, Message message) {
		this.client = client;
		this.listenerId = listenerId;
		this.message = message;
	}
	
	@Override
	public void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	public void onProgressUpdate(Integer... values) {
	}
	
	@Override
	public void onPostExecute(String[] result) {
		// doInBackground always returns two elements. An empty file name means the upload failed:
		// the message is not sent and the sender's listener hears the error.
		if (result != null && result.length > 0 && result[0].length() > 0) {
			message.setFileUrl(result[0]);
			if (result.length > 1) {
				message.setThumbnailUrl(result[1]);
			}
			// The stored copy of the message gets the new URLs before the message is sent.
			ChatDatabase.getInstance(client.getContext()).updateMessageFiles(message);
			RequestFactory.sendChatMessage(client, listenerId, message);
		} else {
			// The listener is looked up again at completion, and the map may hold no entry, hence
			// the null check.
			StatusListener statusListener = GlobalState.statusListeners.get(listenerId);
			if (statusListener != null) {
				statusListener.onError(new MilatroError(-1, "Failed to upload the file."));
			}
		}
	}
	
	@Override
	public String[] doInBackground(Message... params) {
		String file = null, thumbnail = null;
		try {
			// Upload original file
			httpClient = new DefaultHttpClient();
			
			// The same request object is reused for the thumbnail, with only its entity replaced.
			request = new HttpPost(ApiUrls.getInstance().getFileUploadUrl());
			request.addHeader("X-MILATRO-AUTH", client.getToken());
			
			StatusListener statusListener = GlobalState.statusListeners.get(listenerId);
			// Only the original file reports progress; the thumbnail entity built below is a plain
			// MultipartEntity.
			MultipartEntity multipart = new ProgressMultipartEntity(new UploadProgressListener(this, statusListener));
			
			File originalFile = new File(message.getFilePath());
			multipart.addPart("file", new FileBody(originalFile));
			request.setEntity(multipart);
			contentLength = multipart.getContentLength();
			
			HttpResponse originalFileResponse = httpClient.execute(request);
			HttpEntity resOriginalFileEntity = originalFileResponse.getEntity();
			
			final int statusCode = originalFileResponse.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
				file = EntityUtils.toString(resOriginalFileEntity);
			} else {
				// This text is not JSON, so parsing it below throws, and urls[0] stays empty.
				file = "Error occurred! Http Status Code: " + statusCode;
				EntityUtils.consume(resOriginalFileEntity);
			}
			
			int type = message.getType();
			if (type == Message.TYPE_VIDEO || type == Message.TYPE_PHOTO) {
				// Upload thumbnail
				File thumbnailFile = new File(message.getThumbnail());
				multipart = new MultipartEntity();
				multipart.addPart("file", new FileBody(thumbnailFile));
				request.setEntity(multipart);
				
				HttpResponse thumbnailResponse = httpClient.execute(request);
				HttpEntity resThumbnailEntity = thumbnailResponse.getEntity();
				
				if (thumbnailResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					thumbnail = EntityUtils.toString(resThumbnailEntity);
				} else {
					thumbnail = "Error occurred! Http Status Code: " + statusCode;
					EntityUtils.consume(resThumbnailEntity);
				}
			}
		} catch (IOException e) {
			// After an IOException, whatever response text was already read is still parsed below.
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
		
		// Both slots start empty, so every failed or skipped step leaves "" in its slot.
		String[] urls = new String[2];
		urls[0] = "";
		urls[1] = "";
		
		if (file != null) {
			try {
				JSONObject jsonResponse = new JSONObject(file);
				// For example, {"r":0,"filename":"a.jpg"} gives urls[0] = "a.jpg", while any other
				// "r" leaves the slot empty.
				if (jsonResponse.getInt("r") == 0) {
					urls[0] = jsonResponse.getString("filename");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (thumbnail != null) {
			try {
				JSONObject jsonResponse = new JSONObject(thumbnail);
				if (jsonResponse.getInt("r") == 0) {
					urls[1] = jsonResponse.getString("filename");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return urls;
	}

	/**
	 * UploadProgressListener reads the content length through this method on each progress
	 * callback.
	 */
	public static long getContentLength(FileUploadTask fileUploadTask) {
		return fileUploadTask.contentLength;
	}
}
