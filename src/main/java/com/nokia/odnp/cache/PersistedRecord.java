/*
 * Wraps a cell measurement with an id computed from it through the codec, and converts cell
 * identities to and from codec-framed bytes.
 */
package com.nokia.odnp.cache;

import com.nokia.odnp.cache2.CellIdGenerator;
import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.CellIdentitySerializer;
import com.nokia.odnp.util.ObjectHolder;
import com.nokia.odnp.util.SecureCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PersistedRecord {
  final long id;
  CellIdentity measurement;
  private final SecureCodec codec;

  PersistedRecord(SecureCodec codec, CellIdentity measurement) {
    this.codec = codec;
    this.measurement = measurement;
    // This must follow the measurement assignment, because allocateId reads the field rather than
    // its argument.
    this.id = allocateId(measurement);
  }

  CellIdentity getMeasurement() {
    return measurement;
  }

  long getId() {
    return id;
  }

  /**
   * Returns null for a null measurement, or when the codec or writer throws, so callers must check
   * for null rather than catch.
   */
  static byte[] serialize(final CellIdentity measurement, SecureCodec codec) {
    byte[] data = null;
    if (measurement != null) {
      try {
        data = codec.serialize(new SecureCodec.WriteAction() {
          public void write(DataOutputStream out) {
            CellIdentitySerializer.write(out, measurement);
          }
        });
      }
      catch (Exception ignored)
      {
      }
    }
    return data;
  }

  /**
   * Null input, or any exception while decoding, yields null.
   */
  static CellIdentity deserialize(byte[] data, SecureCodec codec) {
    CellIdentity measurement = null;
    if (data == null)
      return measurement;
    try {
      final ObjectHolder m = new ObjectHolder();
      codec.deserialize(data, new SecureCodec.ReadAction() {
        public void read(DataInputStream stream) { m.setValue(CellIdentitySerializer.read(stream)); }
      });
      measurement = (CellIdentity)m.getValue();
    }
    catch (Exception ignored)
    {
    }

    return measurement;
  }

  private long allocateId(CellIdentity measurement) {
    return CellIdGenerator.computeId(codec, this.measurement);
  }
}
