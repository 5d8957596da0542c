/*
 * Origin of bytes read into a Buffer, with a timeout and close.
 */
package app.io.buffer;

import java.io.Closeable;
import java.io.IOException;

public interface Source extends Closeable {

   long read(Buffer sink, long byteCount);

   Timeout timeout();

   void close() throws IOException;
}
