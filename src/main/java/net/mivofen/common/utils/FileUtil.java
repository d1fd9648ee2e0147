/*
 * Reads, writes, deletes and checks files in the app's private storage through the running main
 * activity. Before touching any file, every operation goes through write or isExists, and both
 * throw ActivityNullException when there is no activity. I/O errors are logged and become a false
 * or null result instead of being thrown.
 */
package net.mivofen.common.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.exceptions.ActivityNullException;

/**
 * ファイル関連のユーティリティクラス<br>
 */
public class FileUtil {

  /** ログ用タグ */
  private static final String TAG = FileUtil.class.getSimpleName();

  /**
   * コンストラクター<br>
   */
  private FileUtil() {
    super();
  }

  /**
   * ファイル保存
   *
   * @param fileName ファイル名
   * @param text 保存する文字列
   * @param mode ファイル作成モード
   * @category public
   * @return false:保存失敗
   */
  public static boolean write(String fileName, String text, int mode)
          throws ActivityNullException {

    // Stays true unless opening or writing the file throws.
    boolean result = true;

    // FileOutputStream
    FileOutputStream fos = null;

    OOMainActivity activity = OOMainActivity.getActivity();
    if (activity == null) {
      throw new ActivityNullException("OOMainActivity=null");
    }
    try {
      // openFileOutput creates the file in the app's files directory; with MODE_PRIVATE any
      // earlier contents are replaced.
      fos = activity.openFileOutput(fileName, mode);
      // getBytes uses the platform default charset, the same charset the reader in read uses.
      fos.write(text.getBytes());

    } catch (FileNotFoundException e) {
      LogUtil.e(TAG, LogUtil.getMethodName(), e);
      result = false;
    } catch (IOException e) {
      LogUtil.e(TAG, LogUtil.getMethodName(), e);
      result = false;
    } finally {
      // A failure while closing is logged but does not change the returned result.
      try {
        if (fos != null) {
          fos.close();
        }
      } catch (IOException e) {
        LogUtil.e(TAG, LogUtil.getMethodName(), e);
      }
    }
    return result;
  }

  public static boolean writePrivate(String fileName, String word) {
    // A null word returns false without opening the file; the activity check happens only when
    // write runs.
    return (word != null) ? write(fileName, word, Context.MODE_PRIVATE) : false;
  }

  /**
   * ファイル読み込み<br>
   *
   * @param fileName ファイル名
   * @category public
   * @return null:読み込み失敗<br>読み込み成功のとき内容を返却
   */
  public static String read(String fileName) throws ActivityNullException {
    // return
    String result = null;

    // ファイル読み込み処理
    // FileInputStream
    FileInputStream fis = null;
    // InputStreamReader
    InputStreamReader isr = null;
    // BufferedReader
    BufferedReader br = null;

    // A missing file returns null before any stream is opened; this call also throws
    // ActivityNullException when there is no activity.
    if (isNotExists(fileName)) {
      return null;
    }

    try {
      fis = OOMainActivity.getActivity().openFileInput(fileName);
      isr = new InputStreamReader(fis);
      br = new BufferedReader(isr);

      StringBuilder sb = new StringBuilder();
      // Reads in chunks of 1024 characters until read returns -1; an empty file gives an empty
      // string, not null.
      char[] buf = new char[1024];
      int len;

      // Reads the characters as written, line breaks included.
      while ((len = br.read(buf)) != -1) {
        sb.append(buf, 0, len);
      }
      result = sb.toString();
    } catch (FileNotFoundException e) {
      LogUtil.e(TAG, LogUtil.getMethodName(), e);
      result = null;
    } catch (IOException e) {
      LogUtil.e(TAG, LogUtil.getMethodName(), e);
      result = null;
    } finally {
      // Each stream is closed in its own try, so a failure closing one still lets the others
      // close.
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
          LogUtil.e(TAG, LogUtil.getMethodName(), e);
        }
      }
      if (isr != null) {
        try {
          isr.close();
        } catch (IOException e) {
          LogUtil.e(TAG, LogUtil.getMethodName(), e);
        }
      }
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          LogUtil.e(TAG, LogUtil.getMethodName(), e);
        }
      }
    }

    return result;
  }

  /**
   * ファイル削除<br>
   *
   * @param fileName ファイル名
   * @category public
   * @return 削除できたか
   */
  public static boolean delete(String fileName) throws ActivityNullException {

    // A file that is already absent counts as deleted, so the method returns true; otherwise it
    // returns the result of deleteFile.
    if (isExists(fileName)) {
      return OOMainActivity.getActivity().deleteFile(fileName);
    }

    return true;
  }

  /**
   * ファイル存在確認<br>
   *
   * @category public
   * @param fileName ファイル名
   * @category public
   * @return ファイルありの場合はtrue
   */
  public static boolean isExists(String fileName) throws ActivityNullException {
    OOMainActivity act = OOMainActivity.getActivity();
    if (act == null) {
      throw new ActivityNullException("OOMainActivity=null");
    }
    return act.getFileStreamPath(fileName).exists();
  }

  /**
   * ファイル非存在確認<br>
   *
   * @category public
   * @param fileName ファイル名
   * @category public
   * @return ファイルなしの場合はtrue
   */
  public static boolean isNotExists(String fileName) throws ActivityNullException {
    return !isExists(fileName);
  }
}
