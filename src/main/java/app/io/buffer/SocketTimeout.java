/*
 * Timeout that closes its socket when it expires, logging rather than throwing if closing fails.
 * It reports timeouts as SocketTimeoutException, with the cause attached when one is given.
 */
package app.io.buffer;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

final class SocketTimeout extends AsyncTimeout {
   private final Socket socket;

   public SocketTimeout(Socket socket) {
      super();
      this.socket = socket;
   }

   protected void timedOut() {
      try {
         this.socket.close();
      } catch (Exception e) {
         IoLogging.getLogger().log(Level.WARNING, "Failed to close timed out socket " + this.socket, e);
      } catch (AssertionError e) {
         // Only the AssertionError that Platform identifies as the Android getsockname failure is
         // logged; any other is rethrown.
         if (!Platform.isAndroidGetsocknameError(e)) {
            throw e;
         }

         IoLogging.getLogger().log(Level.WARNING, "Failed to close timed out socket " + this.socket, e);
      }

   }

   protected IOException newTimeoutException(IOException cause) {
      SocketTimeoutException exception = new SocketTimeoutException("timeout");
      if (cause != null) {
         exception.initCause(cause);
      }

      return exception;
   }
}
