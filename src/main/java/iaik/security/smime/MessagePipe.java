package iaik.security.smime;

import java.io.OutputStream;

import javax.mail.Part;

/**
 * A MessagePipe represents a pipe between a Part and an OutputStream.
 * It writes the part to the OutputStream in its own thread.
 * The pipe can be read by connecting a
 * <code>PipedInputStream</code> to the OutputStream. 
 * The output stream is closed when writing ends, also on error.
 */
class MessagePipe extends Thread {

  OutputStream pipeOutput;
  Part part;
  Exception error = null;

  /**
   * Get an exception, if an error was thrown while writing the part.
   * @return the exception or <code>null</code>, if no error was thrown.
   */
  public Exception getException () {
    return error;
  }


  /**
   * Run the main thread.
   * This will feed the pipe.
   */
  public void run () {
    // A failure is only kept for getException, so the reading side just sees the stream end.
    try {
      part.writeTo(pipeOutput);
    } catch (Exception ex) {
      error = ex;
    } finally {
      try {
        // Flushed and closed in every case so a connected PipedInputStream reaches end of stream.
        // Errors while closing are dropped.
        pipeOutput.flush();
        pipeOutput.close();
      } catch(Exception closeEx) {
      }
    }
  }

  /**
   *  Constructor.
   *
   * @param part the part whose content should get piped to the OutputStream
   * @param out the output stream to write the part content to.
   */
  public MessagePipe(Part part, OutputStream out) {
    super("MessagePipe");
    this.part = part;
    this.pipeOutput = out;
  }
}
