// Stand-in for the Android Support Library's ContextCompat under its obfuscated name
// android.support.v4.content.c.
package android.support.v4.content;

public class c extends ContextCompat {
}
