package com.nokia.odnp.cache;

import com.nokia.odnp.cache2.FixSource;
import com.nokia.odnp.log.ProdLog;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.xml.SlpException;
import com.nokia.odnp.xml.SlpParseException;
import com.nokia.odnp.xml.positioning.PositionResult;
import com.nokia.odnp.xml.positioning.PositioningRequestBuilder;
import com.nokia.odnp.xml.positioning.PositionResponseParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Batches measurement sets into one positioning request and matches the reply back by request id.
 * pendingRequests maps a request id to the entries sent, and pendingMeasurementIds maps it to the
 * measurement set id.
 */
abstract class BaseRequestHandler implements ResponseHandler {
  private final Map pendingRequests;
  private final Map pendingMeasurementIds;
  protected final LocationServiceComponents locationContext;
  private final MeasurementStore store;
  private final FixSource observers;

  BaseRequestHandler(LocationServiceComponents locationContext, MeasurementStore store, FixSource observers) {
    this.store = store;
    this.locationContext = locationContext;
    this.observers = observers;
    this.pendingRequests = new HashMap();
    this.pendingMeasurementIds = new HashMap();
  }

  public byte[] buildRequest() {
    byte[] data = null;
    try {
      final PositioningRequestBuilder builder = PositioningRequestBuilder.create();
      collectEntries(new Sink() {
        // Request ids start at 1 on each buildRequest call, because every call makes a new Sink.
        long requestCounter;

        public long register(Long id, List entries) {
          pendingRequests.put(++requestCounter, entries);
          builder.addRequest(requestCounter, entries);
          pendingMeasurementIds.put(Long.valueOf(requestCounter), id);
          return requestCounter;
        }
      });
      // Returns null when nothing was registered, or when building fails with IOException or
      // SlpException.
      if (!pendingRequests.isEmpty())
        data = builder.toXml().getBytes();
    } catch (IOException ignored) {
    } catch (SlpException ignored) {}
    return data;
  }

  public boolean handleResponse(byte[] data, int responseCode) {
    switch (responseCode) {
      // Only code 2303 is parsed as a response body, and the true return makes the scheduler
      // detach the handle. Any other code goes to handleCode, whose result decides the detach.
      case 2303:
        processResponse(data);
        break;
      default:
        return handleCode(responseCode);
    }
    return true;
  }


  /**
   * Every pending measurement id is flushed to the store as Vip before the subclass reacts to the
   * code.
   */
  public boolean handleCode(int responseCode) {
    cancelPending(store.getSink());
    return applyCode(responseCode);
  }

  abstract boolean applyCode(int code);

  abstract void reset();

  abstract void onError(long req_id, List entries);

  abstract void onNotFound(long req_id, List entries);

  abstract void collectEntries(Sink sink) throws IOException ;

  abstract void onPositionResult(long req_id, PositionResult p, List entries);

  int dispatchEntries(Sink sink, MeasurementStore.MeasurementIterator visitor, int maxQuota, long[] filter) {
    int quota = maxQuota;
    // Each registration uses one unit of quota. Stopping below 2 leaves room for a set that is
    // marked for both kinds, which registers twice. With a quota of 10, at most 10 registrations
    // happen.
    while (quota >= 2 && visitor.hasNext()) {
      MeasurementSet entry = (MeasurementSet)visitor.next();
      // The filter must be sorted ascending for binarySearch; ids found in it are skipped.
      if (filter == null || Arrays.binarySearch(filter, entry.getId().longValue()) < 0) {
        if (entry.isWifiRequested()) {
          sink.register(entry.getId(), entry.flatten());
          quota--;
        }
        if (entry.isCellRequested()) {
          // A cell set sends only its cell entries, while a wifi set sends both wifi and cell
          // entries.
          sink.register(entry.getId(), entry.extract(false, true));
          quota--;
        }
      }
    }
    return quota;
  }

  private void processResponse(byte[] data)
  {
    MeasurementStore.MeasurementSink measurementSink = store.getSink();
    PositionResponseParser parser = new PositionResponseParser();
    try {
      parser.parse(new ByteArrayInputStream(data));
      Map resultsById = parser.getResultsById();
      // An empty result map is handled like a parse failure and ends as code 2001.
      if (resultsById.isEmpty()) {
        ProdLog.con("No position result");
        throw new IOException("SLP-POS response not found");
      }
      FixSource.Listener listener = observers.getListener();
      try {
        for (Map.Entry pair : (Set<Map.Entry>) resultsById.entrySet()) {
          PositionResult p = (PositionResult)pair.getValue();
          Long measurementId = (Long)pendingMeasurementIds.remove(pair.getKey());
          // A result without an id, or with one that is not pending, has nothing to mark.
          if (measurementId == null)
            continue;
          long req_id = ((Long)pair.getKey()).longValue();
          measurementSink.addVip(measurementId);
          List entries = (List)pendingRequests.remove(Long.valueOf(req_id));
          if (entries == null)
            continue;
          // Only ids that still had pending entries reach addLow; every answered pending id is
          // marked Vip.
          measurementSink.addLow(measurementId);
          switch (p.getErrorCode()) {
            case None:
            // A server not-found result still reaches the fix listener. The reliability flag then
            // chooses between a position result and not-found.
            case Server_PositionNotFound:
              listener.onFixes(entries, p);
              if (p.isReliable()) {
                onPositionResult(req_id, p, entries);
                continue;
              }
              onNotFound(req_id, entries);
              continue;
            // Client rejections are logged, then end in onError like any other code.
            case Client_InvalidData:
            case Client_ProtocolError:
            case Client_VersionNotSupported:
              ProdLog.con("Request rejected");
              break;
            default:
              break;
          }
          onError(req_id, entries);
        }
      }
      finally
      {
        // onBatchEnd runs even if a callback in the loop throws.
        listener.onBatchEnd();
      }
      return;
    }
    catch (IOException e) {
      handleCode(2001);
    } catch (SlpParseException e) {
      ProdLog.con("Malformed response");
      handleCode(2001);
    } finally {
      // This runs on success and on failure. The subclass first settles its own state. Ids the
      // reply left unanswered are then marked Vip, and all pending state is cleared.
      reset();
      cancelPending(measurementSink);
    }
  }
  private void cancelPending(MeasurementStore.MeasurementSink measurementSink) {
    for (Long measurementId : (Collection<Long>) pendingMeasurementIds.values()) {
      measurementSink.addVip(measurementId);
    }
    measurementSink.flush();
    pendingMeasurementIds.clear();
    pendingRequests.clear();
  }

  static abstract interface Sink {
    public abstract long register(Long id, List entries);
  }
}
