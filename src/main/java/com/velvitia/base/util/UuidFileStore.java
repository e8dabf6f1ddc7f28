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
        byte[] last = new byte[1024];
        for (int i = 0; i < 1024; i++)
          last[i] = 0x0;
        int ret = fin.read(last);
        // An empty file reads -1, which gives "".
        String uuid = new String(last, 0, Math.max(ret, 0));
        return uuid;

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
        byte[] last = new byte[1024];
        for (int i = 0; i < 1024; i++)
          last[i] = 0x0;
        int ret = fin.read(last);
        // A stored UUID string is 36 characters, so a normal read gives ret = 36 and that id is
        // returned. An empty file gives -1, and a file of 1024 bytes or more fills the buffer.
        if (ret >= 0 && ret < 1024) {
          String uuid = new String(last, 0, ret);
          return uuid;
        } else {
          // content is either empty or too large
          if (ret >= 1024) {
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
