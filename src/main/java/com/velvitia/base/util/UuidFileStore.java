package com.velvitia.base.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class UuidFileStore {

  /**
   * Uses a "data" folder on external storage and creates the folder and a new UUID file when they
   * are absent. Returns "" when the folder cannot be made or reading fails, and reads at most 1024
   * bytes.
   */
  public static String readDataFile(String filename) {

    File dirData = new File(Environment.getExternalStorageDirectory(), "data");
    if (!dirData.exists()) {
      if (!dirData.mkdirs())
        return "";
    }
    File f = new File(dirData, filename);
    if (!f.exists()) {
      // no file (use or create UUID)
      return writeNewUuid(dirData, filename);
    } else {
      try (FileInputStream fin = new FileInputStream(f)) {

        // zero the read buffer
        byte[] buffer = new byte[1024];
        for (int i = 0; i < 1024; i++)
          buffer[i] = 0x0;
        int bytesRead = fin.read(buffer);
        // An empty file reads -1, which gives "".
        return new String(buffer, 0, Math.max(bytesRead, 0));

      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return "";
  }

  public static String loadOrCreateId(Context context, String filename) {
    File dirData = StorageUtil.getDataDir(context);
    File f = new File(dirData, filename);
    if (!f.exists()) {
      // no file (use or create UUID)
      return writeNewUuid(dirData, filename);
    } else {
      try (FileInputStream fin = new FileInputStream(f)) {

        // zero the read buffer
        byte[] buffer = new byte[1024];
        for (int i = 0; i < 1024; i++)
          buffer[i] = 0x0;
        int bytesRead = fin.read(buffer);
        // A stored UUID string is 36 characters, so a normal read gives bytesRead = 36 and that id
        // is returned. An empty file gives -1, and a file of 1024 bytes or more fills the buffer.
        if (bytesRead >= 0 && bytesRead < 1024) {
          return new String(buffer, 0, bytesRead);
        } else {
          // content is either empty or too large
          if (bytesRead >= 1024) {
            // too large: return a fresh UUID without saving it
            return UUID.randomUUID().toString();
          } else {
            // content must be empty, so generate a new one
            return writeNewUuid(dirData, filename);
          }
        }

      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
   
    return "";
  }

  /**
   * Replaces any existing content of the file. The new id is returned only after it is written and
   * the stream is closed; otherwise the result is "".
   */
  public static String writeNewUuid(File dirData, String filename) {
    File f = new File(dirData, filename);
    String uuid = "";
    try (FileOutputStream fos = new FileOutputStream(f)) {
      uuid = UUID.randomUUID().toString();
      fos.write(uuid.getBytes());

      return uuid;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return "";
  }
  
  
}
