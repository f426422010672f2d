// Stand-in for the obfuscated AppCompat activity base (b.b.c.h) that the screens extend; the
// screens use only what android.app.Activity already has.
package b.b.c;

public class h extends android.app.Activity
{
}
