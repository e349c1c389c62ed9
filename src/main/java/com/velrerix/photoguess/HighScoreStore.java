/*
 * Keeps one high-score entry in the record store "HighScore" as a UTF holder string, an int score
 * and a UTF player name, and mirrors the last loaded or saved score and name in static fields.
 * initStore must run first: it creates the store and its record, while saveScore and loadScore
 * open without creating and address record ID 1. Each call opens and closes the store and returns
 * 0 on success or -1 on failure.
 */
package com.velrerix.photoguess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class HighScoreStore {

  private static RecordStore store;

  public static int score = 0;
  public static String playerName = "";

  /**
   * Shared encoder; it is reset before each record so no earlier bytes are written.
   */
  private static final ByteArrayOutputStream buffer =
      new ByteArrayOutputStream();
  private static final DataOutputStream writer =
      new DataOutputStream(buffer);

  public byte initStore() {
    byte result = 0;
    try {
      store = RecordStore.openRecordStore("HighScore", true);
      // In a new store the first added record gets ID 1, the ID the other methods use.
      if (store.getNumRecords() == 0) {
        buffer.reset();
        writer.writeUTF("Rookie");
        writer.writeInt(0);
        writer.writeUTF("");
        byte[] buf = buffer.toByteArray();
        store.addRecord(buf, 0, buf.length);
      } else {
        loadScore();
      }
    } catch (Exception ex) {
      result = (byte)(result - 1);
    } finally {
      try {
        store.closeRecordStore();
      } catch (Exception ex) {
      }
    }
    return result;
  }

  public byte saveScore(String holder,
                      int newTop,
                      String name) {
    byte result = -1;
    try {
      store = RecordStore.openRecordStore("HighScore", false);
      buffer.reset();
      writer.writeUTF(holder);
      writer.writeInt(newTop);
      writer.writeUTF(name);
      byte[] buf = buffer.toByteArray();
      store.setRecord(1, buf, 0, buf.length);
      // The statics change only after setRecord succeeds.
      score = newTop;
      playerName = name;
      result = 0;
    } catch (Exception ex) {
      result = (byte) (-1);
    } finally {
      try {
        store.closeRecordStore();
      } catch (Exception ex) {
      }
    }
    return result;
  }

  public byte loadScore() {
    byte result = 0;
    String holder = null;
    ByteArrayInputStream buf = null;
    DataInputStream reader = null;
    try {
      store = RecordStore.openRecordStore("HighScore", false);
      byte[] bufArray = store.getRecord(1);
      buf = new ByteArrayInputStream(bufArray);
      reader = new DataInputStream(buf);
      // Reads in the order written: holder, score, name.
      holder = reader.readUTF();
      score = reader.readInt();
      playerName = reader.readUTF();

      holder.concat("##").concat(new Integer(score).toString()).concat("##").concat(playerName);
    } catch (Exception ex) {
      result = (byte)(result - 1);
    } finally {
      try {
        store.closeRecordStore();
        buf = null;
        reader = null;
      } catch (Exception ex) {
      }
    }
    return result;
  }
}
