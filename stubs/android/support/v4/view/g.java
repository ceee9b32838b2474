// Stand-in for the Android Support Library's MenuItemCompat under its obfuscated name
// android.support.v4.view.g.
package android.support.v4.view;

public class g extends MenuItemCompat {
}
