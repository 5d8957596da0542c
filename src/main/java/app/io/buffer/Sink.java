/*
 * Destination for bytes taken from a Buffer, flushable and closeable, with its own timeout.
 */
package app.io.buffer;

import java.io.Closeable;
import java.io.Flushable;

public interface Sink extends Closeable, Flushable {

   void write(Buffer source, long byteCount);

   void flush();

   Timeout timeout();

   void close();
}
