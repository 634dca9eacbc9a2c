/*
 * A multipart HTTP entity that reports upload progress. writeTo wraps the target stream in a
 * counting filter, and each write to it calls the listener with the running byte total on the
 * writing thread.
 */
package app.network;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {
    public final ProgressListener listener;

    public ProgressMultipartEntity(ProgressListener progressListener) {
        this.listener = progressListener;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // A new wrapper is made for each writeTo call, so the count starts again at 0 if the
        // entity is written again.
        super.writeTo(new ProgressOutputStream(outputStream, listener));
    }

    public static class ProgressOutputStream extends FilterOutputStream {
        public final ProgressListener listener;
        public long bytesWritten;

        public ProgressOutputStream(OutputStream outputStream, ProgressListener progressListener) {
            super(outputStream);
            this.listener = progressListener;
            this.bytesWritten = 0L;
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            // FilterOutputStream's own array write would call write(int) once per byte, so passing
            // the block straight to out counts it as one step.
            this.out.write(bytes, offset, length);
            this.bytesWritten += length;
            // The total is cumulative: writes of 4096 and then 100 bytes report 4096 and then
            // 4196.
            this.listener.onBytesSent(this.bytesWritten);
        }

        @Override
        public void write(int b) throws IOException {
            this.out.write(b);
            this.bytesWritten += 1L;
            this.listener.onBytesSent(this.bytesWritten);
        }
    }

    public interface ProgressListener {
        void onBytesSent(long bytesSent);
    }
}
