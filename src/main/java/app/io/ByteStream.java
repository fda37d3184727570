/*
 * Declares a named, sized byte store read at file offsets and written from buffers.
 */
package app.io;

public interface ByteStream {
  int read(byte[] b, int fileOffset);

  void writeBytes(byte[] b, int off, int len);

  void writeByte(byte value);

  void flush();

  String getName();

  int size();
}
