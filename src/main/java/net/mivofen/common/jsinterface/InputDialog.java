/*
 * Shows a text-entry dialog when web page script asks for one, and hands the typed text back to
 * the page as a JavaScript call. The shorter show overloads pass null for the label and method
 * name. The full show rebuilds the layout on the UI thread, applies an optional character limit
 * and records which page function to call. The dialog also listens to its own edit box to update
 * the remaining-character counter, to its buttons to submit or close, and to the back key to
 * close.
 */
package net.mivofen.common.jsinterface;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.mivofen.AsukaZero.R;
import net.mivofen.common.OOMainActivity;
import net.mivofen.common.OOWebView;

/**
 * <P>
 * タイトルとメッセージを設定できるダイアログ<br>
 * 呼び出し元へメッセージを返却する
 * </P>
 */
public class InputDialog extends Dialog implements DialogInterface.OnKeyListener
        , View.OnClickListener, TextWatcher {

  private static final String FONT_NAME = "fonts/DFKyoGeki-W7-90pv-RKSJ-H.ttf";

  /** デフォルトの呼び出し先JSメソッド名 */
  private static final String DEFAULT_METHOD_NAME = "getComment";
  /**
   * Page function called by the positive button; it is set on every full show call and falls back
   * to getComment when none is given.
   */
  private String methodName;
  /**
   * Character limit from the last show call; 0 means no limit, which hides the counter views and
   * skips the hint and the length filter.
   */
  private int displayNumber = 0;

  /**
   * InputDialogコンストラクター<br>
   *
   * @param context Activityのコンテキスト
   * @category public
   */
  public InputDialog(Context context) {
    super(context);
  }

  @JavascriptInterface
  public void show(String title, int length) {
    show(title, length, null);
  }

  @JavascriptInterface
  public void show(String title, int length, String label) {
    show(title, length, label, null);
  }

  /**
   * <p>
   * <h1>ダイアログ表示処理</h1>
   * </p>
   */
  @JavascriptInterface
  public void show(final String title, final int number, final String label, final String methodName) {
    // ui処理
    OOMainActivity.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        displayNumber = number;
        // ウインドウ取得
        Window window = getWindow();
        // フォーカス表示
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // レイアウトのセット
        setContentView(R.layout.input_dialog);
        // 背景設定
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Context context =  InputDialog.this.getContext();
        // The font asset is loaded again on every show and applied to the title, the counter
        // labels and the positive button.
        Typeface font = Typeface.createFromAsset(context.getAssets(), FONT_NAME);

        TextView titleTv = findViewById(R.id.title);
        titleTv.setTypeface(font);
        titleTv.setText(title);

        TextView restTv = findViewById(R.id.rest);
        TextView numberTv = findViewById(R.id.number);
        TextView charTv = findViewById(R.id.character);
        if(displayNumber == 0) {
          restTv.setVisibility(View.GONE);
          numberTv.setVisibility(View.GONE);
          charTv.setVisibility(View.GONE);
        } else {
          restTv.setTypeface(font);
          numberTv.setTypeface(font);
          numberTv.setText(String.valueOf(displayNumber));
          charTv.setTypeface(font);
        }

        EditText et = findViewById(R.id.edittext);
        et.addTextChangedListener(InputDialog.this);
        if(displayNumber != 0) {
          et.setHint(context.getString(R.string.input_dialog_hint_post)
                  + displayNumber
                  + context.getString(R.string.input_dialog_hint_char_within));
        }
        if(displayNumber != 0) {
          InputFilter[] filter = new InputFilter[1];
          // LengthFilter rejects input beyond the limit, so with a limit of 20 the box never holds
          // more than 20 characters.
          filter[0] = new InputFilter.LengthFilter(displayNumber);
          et.setFilters(filter);
        }
        // Positive button
        Button pButton = findViewById(R.id.positive_button);
        pButton.setOnClickListener(InputDialog.this);
        pButton.setTypeface(font);
        // With a null or empty label, the button keeps the text set in the layout.
        if(TextUtils.isEmpty(label) == false) {
          pButton.setText(label);
        }
        // Close button
        Button cButton = findViewById(R.id.close_button);
        cButton.setOnClickListener(InputDialog.this);
        // キー押下取得
        InputDialog.this.setOnKeyListener(InputDialog.this);
        // キャンセル処理
        InputDialog.this.setCancelable(false);
        // A null or empty method name, as passed by the shorter show overloads, selects
        // getComment.
        if(TextUtils.isEmpty(methodName)) {
          InputDialog.this.methodName = DEFAULT_METHOD_NAME;
        } else {
          InputDialog.this.methodName = methodName;
        }

        // A repeated call while the dialog is open refreshes its content without showing it again.
        if(InputDialog.this.isShowing() == false) {
          InputDialog.this.show();
        }
      }
    });
  }

  /**
   * キー押下アクション<br>
   *
   * @category onKey
   * @param dialog {@link DialogInterface}
   * @param keyCode キー押下
   * @param event event
   * @return 実行結果 true/false
   */
  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    // Only the key-down of back closes the dialog. Because show calls setCancelable(false), the
    // default back handling does not dismiss it, so this is the path that back takes. Returning
    // false lets every key pass on.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        close();
        break;
      default:
        break;
      }
    }
    return false;
  }

  /**
   * クリック処理<br>
   *
   * @param v view
   * @category OnClick
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.positive_button:
      // The submit work is posted to the UI thread; this case has no break, so control falls
      // through to close and the dialog is dismissed as well.
      OOMainActivity.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          EditText et = InputDialog.this.findViewById(R.id.edittext);
          // Backslash is escaped first so the backslashes added for quotes, newlines and percent
          // signs are not doubled. Example: it's becomes 'it\'s'. A percent sign becomes \x25 so
          // the javascript: URL's percent-decoding leaves the text as typed.
          String arg = et.getText().toString();
          // JS文字列リテラルとして埋め込むためエスケープ
          arg = arg.replace("\\", "\\\\").replace("'", "\\'")
                  .replace("\n", "\\n").replace("\r", "\\r").replace("%", "\\x25");
          // With the default name and typed text ab, the URL becomes javascript:getComment('ab');.
          StringBuilder builder = new StringBuilder("javascript:");
          builder.append(methodName).append("('").append(arg).append("');");
          WebView view = OOWebView.getInstance().getView();
          // If there is no shared web view, the text is not delivered, but the dialog still
          // closes.
          if(view != null) {
            view.loadUrl(builder.toString());
          }
        }
      });
    case R.id.close_button:
      close();
      break;
    default:
      break;
    }
  }

  /**
   * Dismissal is posted to the UI thread, so close works from the key listener, from the buttons
   * or from any other caller.
   */
  public void close() {
    OOMainActivity.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        InputDialog.this.dismiss();
      }
    });
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, final int count) {
    if(displayNumber == 0) {
      return;
    }
    OOMainActivity.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        TextView tv = InputDialog.this.findViewById(R.id.number);
        // count is the number of characters just inserted, not the total; afterTextChanged runs
        // next and sets the counter from the full text.
        tv.setText(String.valueOf(displayNumber - count));
      }
    });
  }

  @Override
  public void afterTextChanged(final Editable s) {
    if(displayNumber == 0) {
      return;
    }
    OOMainActivity.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        TextView tv = InputDialog.this.findViewById(R.id.number);
        // The remaining count comes from the whole text: with a limit of 20 and abc typed, the
        // counter shows 17.
        tv.setText(String.valueOf(displayNumber - s.toString().length()));
      }
    });
  }

}
