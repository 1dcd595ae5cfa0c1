/*
 * Plays one stored sound at a time on a background thread. store keeps the bytes and a type per
 * slot. play stops the current player, records the slot and wakes the thread, which builds a
 * Player from the bytes as MIDI for type 0 or WAV otherwise and starts it. A wake-up with a
 * negative index ends the thread.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
  public int currentIndex = -1;
  public Player[] players;
  public int[] types;
  public byte[][] buffers;

  public SoundPlayer() {
    players = new Player[10];
    types = new int[10];
    buffers = new byte[10][];
    try {
      new Thread(this).start();
      return;
    } catch (Exception e) {
      return;
    }
  }

  public final void run() {
    try {
      synchronized (this) {
        while (true) {
          wait();
          if (currentIndex < 0) {
            break;
          }
          try {
            ByteArrayInputStream stream = new ByteArrayInputStream(buffers[currentIndex]);
            players[currentIndex] = Manager.createPlayer(stream, types[currentIndex] == 0 ? "audio/midi" : "audio/x-wav");
            players[currentIndex].realize();
            players[currentIndex].prefetch();
            stream.close();
            players[currentIndex].start();
          } catch (Exception e) {
            ;
          }
        }
        return;
      }
    } catch (Exception e) {
    }
    return;
  }

  /**
   * Returns false when index falls outside the ten slots.
   */
  public final boolean store(byte[] data, int type, int index) {
    boolean stored = true;
    try {
      types[index] = type;
      buffers[index] = data;
    } catch (Exception e) {
      stored = false;
    }
    return stored;
  }

  public final void stop() {
    if (currentIndex != -1) {
      try {
        if (players[currentIndex] != null) {
          players[currentIndex].stop();
          players[currentIndex].close();
          players[currentIndex] = null;
        }
        return;
      } catch (Exception e) {
        return;
      }
    }
    return;
  }

  /**
   * An empty slot is ignored; the result is true either way.
   */
  public final boolean play(int index) {
    if (buffers[index] != null) {
      synchronized (this) {
        stop();
        currentIndex = index;
        notify();
      }
    }
    return true;
  }
}
