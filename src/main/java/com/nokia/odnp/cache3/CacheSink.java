package com.nokia.odnp.cache3;

import java.io.IOException;

/**
 * Uploads the cached fingerprints through a {@link DataWriter}.
 */
public interface CacheSink {

  /**
   * Sets the id written into the upload header.
   *
   * @param id id written into the header
   * */
  void setSessionId(String id);

  /**
   * Writes a header and then the kept fingerprint payloads. Nothing leaves the store until flush()
   * is called after a final reply.
   */
  void upload(DataWriter out) throws IOException;

  /**
   * Deletes the uploaded fingerprints from the store.
   */
  void flush();

  /**
   * This writes encoded data to the server.
   */
  interface DataWriter {

    /**
     * Write data to the destination.
     *
     * @param data data buffer
     * @throws IOException if the data could not be written
     */
    void write(byte[] data) throws IOException;
  }
}
