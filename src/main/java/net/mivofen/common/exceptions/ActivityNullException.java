package net.mivofen.common.exceptions;

/**
 * OOMainActivityがnullの時発生する例外です。
 */
public class ActivityNullException extends RuntimeException {

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = -4249150614982563709L;

  /**
   * コンストラクタ<br>
   */
  public ActivityNullException() {
  }

  /**
   * コンストラクタ
   * <p>
   * このオブジェクトを作成し、指定された詳細メッセージで設定します。
   * </p>
   *
   * @param msg 詳細メッセージ
   * @category Object
   */
  public ActivityNullException(String msg) {
    // Unchecked, so the throws clauses in FileUtil don't force callers to catch it. FileUtil
    // throws it with the message "OOMainActivity=null" when no activity is available.
    super(msg);
  }

  /**
   * コンストラクタ
   * <p>
   * このオブジェクトを作成し、指定された原因で設定します。
   * </p>
   *
   * @param cause 例外の原因 (このオブジェクトは使用されているかnull)
   * @category Object
   */
  public ActivityNullException(Throwable cause) {
    super(cause);
  }

  /**
   * コンストラクタ
   * <p>
   * このオブジェクトを作成し、指定された詳細メッセージと原因で設定します。
   * </p>
   *
   * @param msg 詳細メッセージ
   * @param cause 例外の原因 (このオブジェクトは使用されているかnull)
   * @category Object
   */
  public ActivityNullException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
