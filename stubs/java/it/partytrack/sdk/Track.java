/*
 * Stand-in for the Partytrack analytics SDK, which Maven Central does not serve. It holds only the
 * payment call OOAppBilling makes and records the event in the log instead of sending it.
 */
package it.partytrack.sdk;

public class Track {

  private Track() {
  }

  public static void payment(String itemName, float itemPrice, String itemPriceCurrency,
          int itemNum) {
    android.util.Log.i("Track", "payment " + itemName + " " + itemPrice + " "
            + itemPriceCurrency + " x" + itemNum);
  }
}
