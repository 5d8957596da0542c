/*
 * One shared instance, INSTANCE, holding a size, initially null, and a scale of 0.
 */
package app.layout;

import android.util.Size;

public final class Dimensions {
   private Size size = null;
   private int scale = 0;



   private Dimensions() {
   }


   public static final Dimensions INSTANCE = new Dimensions();
}
