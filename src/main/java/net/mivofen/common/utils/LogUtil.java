/*
 * Static logging helpers; every d, e and w overload has an empty body, so log calls discard their
 * arguments.
 */
package net.mivofen.common.utils;

public class LogUtil {

  /**
   * コンストラクタ<br>
   */
  private LogUtil() {
    super();
  }

  public static void d(String tag, String msg) {
  }

  public static void d(String tag, String... msg) {
  }

  public static void d(String tag, String msg, Throwable tr) {
  }

  public static void e(String tag, String msg) {
  }

  public static void e(String tag, String... msg) {
  }

  public static void e(String tag, String msg, Throwable tr) {
  }

  public static void w(String tag, String msg) {
  }

  public static void w(String tag, String... msg) {
  }

  public static void w(String tag, String msg, Throwable tr) {
  }

  /**
   * 1つ上のメソットを取得します。<br>
   *
   * @category public
   * @return String 実行しているメソット
   */
  public static String getMethodName() {
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    // Reads a fixed frame, index 3, of the current thread's stack; which method that frame names
    // depends on how many frames the runtime places above the caller.
    return stack[3].getMethodName();
  }

}
