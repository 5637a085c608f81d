/*
 * Runs one fingerprint upload over a Session and reports the outcome to a TransactionListener.
 * create opens a session with fixed fingerprint headers. attach or prepare then stores the session
 * handle, and every callback is checked against it. onReadyToSend writes the stored fingerprints
 * through a size-limited or plain cache. A final reply in onData deletes the uploaded fingerprints
 * and resets the store timestamp before finish(); other outcomes lead to abort().
 */
package com.nokia.odnp.cache3;

import com.nokia.odnp.config.OdnpClient;
import com.nokia.odnp.fingerprintstore.PositionCache;
import com.nokia.odnp.transfer.NetworkFlags;
import com.nokia.odnp.transfer.RequestParams;
import com.nokia.odnp.transfer.Session;
import com.nokia.odnp.transfer.SessionFactory;
import com.nokia.odnp.xml.fingerprint.FingerprintResponseParser;
import com.nokia.odnp.xml.fingerprint.UploadConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Transaction, which is used by CacheScheduler for sending
 * the stored fingerprints.
 *
 */
public class UploadTransaction implements Session.Listener {

  private CacheSink sender;
  private final TransactionListener listener;
  private final String clientId;
  private final String target;
  private final PositionCache store;
  private Session session;

  private boolean prepared;
  /**
   * Stays zero until attach or prepare succeeds; the write callback compares it with its own
   * handle on every buffer, and event 2207 sets it back to zero.
   */
  private volatile long sessionHandle;


  // Replies after which the uploaded fingerprints are not sent again
  private static final Set finalStatuses;
  static {
    // Statuses named as client errors end the same way as a successful upload: the uploaded
    // fingerprints are deleted, so data the server rejected is not sent again.
    Set errorSet = new HashSet();

    errorSet.add(FingerprintResponseParser.UploadStatus.Client_InvalidData);
    errorSet.add(FingerprintResponseParser.UploadStatus.Client_NotAuthorized);
    errorSet.add(FingerprintResponseParser.UploadStatus.Client_ProtocolError);
    errorSet.add(FingerprintResponseParser.UploadStatus.Client_Unspecified);
    errorSet.add(FingerprintResponseParser.UploadStatus.Client_VersionNotSupported);
    errorSet.add(FingerprintResponseParser.UploadStatus.Server_UploadOk);

    finalStatuses = Collections.unmodifiableSet(errorSet);
  }

  private UploadTransaction(TransactionListener listener, Session session, PositionCache store,
                            OdnpClient client, String target) {
    this.listener = listener;
    this.session = session;
    this.store = store;
    this.clientId = client.getClientId();
    this.target = target;
  }

  static UploadTransaction create(TransactionListener listener, SessionFactory factory, PositionCache store,
                                  OdnpClient client, String target) {
    Session session = factory.createSession();
    UploadTransaction trans = new UploadTransaction(listener, session, store, client, target);
    // A non-zero open result means failure: the session is closed and no transaction is returned.
    if (session.attach(trans, buildHeaders()) != 0) {
      session.close();
      return null;
    }
    return trans;
  }

  void close() {
    if (session != null) {
      // A zero handle means attach or prepare never succeeded or event 2207 already cleared it, so
      // there is nothing to detach.
      if (sessionHandle != 0) {
        session.detach(sessionHandle);
      }
      session.close();
      session = null;
    }
  }

  boolean attach(RequestParams requestParams) {
    // Attached transactions get the size limit in onReadyToSend when the network is not free;
    // prepared ones always upload everything.
    prepared = false;
    Session.Outcome result = session.attach(requestParams);
    boolean ok = false;
    if (result.code() == 0) {
      sessionHandle = result.handle();
      ok = true;
    }
    return ok;
  }

  boolean prepare(RequestParams requestParams) {
    prepared = true;
    boolean ok = true;

    Session.Outcome result = session.prepare(requestParams);
    if (result.code() != 0) {
      ok = false;
    } else {
      sessionHandle = result.handle();
    }
    return ok;
  }

  //Session.Listener implementation - begin

  @Override
  public void onReadyToSend(final long handle) {
    if (sessionHandle != handle) {
      this.listener.abort();
      return;
    }
    // A refusal from canProceed aborts before any cache is built, so nothing is read from the
    // store.
    if (!this.listener.canProceed()) {
      this.listener.abort();
      return;
    }

    if (!prepared && !NetworkFlags.isFreeNetwork(session.networkStatus())) {
      sender = new SizeLimitCache(clientId, store);
    } else {
      sender = new PlainCache(clientId, store);
    }
    sender.setSessionId(target);
    try {

      sender.upload(new CacheSink.DataWriter() {
        @Override
        public void write(byte[] buffer) throws IOException {
          // Checked on every buffer, so a handle change during the upload stops it with an
          // IOException and skips the final send below.
          if (sessionHandle != handle) {
            throw new IOException("transaction cancelled");
          }
          int result = session.send(buffer, false, sessionHandle);
          if (result != 0) {
            throw new IOException("sendData error: " + result);
          }
        }
      });
      // A null buffer with the flag set to true follows all payloads; its return value is not
      // checked.
      session.send(null, true, sessionHandle);
    } catch (Exception e) {
      // The upload was cancelled or failed; the fingerprints stay in the store.
    }
  }

  @Override
  public void onData(byte[] data, long handle, int code) {
    if (sessionHandle != handle) {
      listener.abort();
      return;
    }

    switch (code) {
      // Only code 2303 leads to parsing. A final status makes isFinalReply flush and update the
      // timestamp before finish(); anything else aborts and keeps the fingerprints.
      case 2303:
        if (!isFinalReply(data)) {
          listener.abort();
        } else {
          listener.finish();
        }
        break;

      default:
        onEvent(2001, handle);
    }
  }

  @Override
  public void onEvent(int event, long handle) {
    if (sessionHandle != handle) {
      return;
    }
    // Event 2207 only clears the handle. After that, writes for the old handle fail, onEvent
    // ignores it and onData aborts.
    if (event == 2207) {
      sessionHandle = 0;
    } else {
      listener.abort();
    }
  }

  //Session.Listener implementation - end

  private boolean isFinalReply(byte[] reply) {
    FingerprintResponseParser parser = new FingerprintResponseParser();
    try {
      FingerprintResponseParser.UploadStatus status = parser.parse(new ByteArrayInputStream(reply));
      if (finalStatuses.contains(status)) {
        // sender is null if the reply arrives before onReadyToSend() created it or after an earlier
        // flush.
        if (sender != null) {
          sender.flush();
          sender = null;
        }
        // CacheScheduler measures its wait from this timestamp, so a final reply restarts that
        // wait.
        store.setTimestamp(System.currentTimeMillis());
        return true;
      }
    } catch (Exception ignored) {
      /*
       * If parser fails for whatever reason,
       * we don't know if it's worth retrying later.
       * So we return false no matter what to keep the fingerprints.
       */
    }
    return false;
  }

  private static RequestParams buildHeaders() {
    RequestParams headers = new RequestParams();

    headers.put(RequestParams.ParamKey.ElementType, UploadConfig.uploadType.toString());
    headers.put(RequestParams.ParamKey.ProtocolType, "fingerprint");
    headers.put(RequestParams.ParamKey.ProtocolVersion, "2.0");
    headers.put(RequestParams.ParamKey.ContentEncoding, "binary");
    headers.put(RequestParams.ParamKey.ContentType, "application/octet-stream");

    return headers;
  }

  /**
   * Listener of the transaction.
   * It is called during fingerprint upload.
   */
  interface TransactionListener {

    /**
     * If the upload may continue, the return value is true.
     *
     * @return bool
     */
    boolean canProceed();

    /**
     * Called on a handle mismatch, a refused canProceed, a non-final reply, any data code other
     * than 2303 or any event other than 2207.
     */
    void abort();

    /**
     * Called only after a final reply, once isFinalReply has flushed any sender and updated the
     * store timestamp.
     */
    void finish();
  }
}
