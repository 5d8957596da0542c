/*
 * Settings values assembled through the nested Builder, whose chained setters override defaults
 * before build calls the package-private constructor.
 */
package app.layout;

public final class Settings {
   private final Fraction fraction;
   private final Dimensions dimensions;
   private final int count;

   private Extra extra;


   Settings(Fraction fraction, Dimensions dimensions, Extra extra, int count) {
      this.fraction = fraction;
      this.dimensions = dimensions;
      this.count = count;
   }



   /**
    * Starts from Fraction.ZERO, no dimensions, no extra and count 0; build uses whatever values
    * are current, so one builder can produce several Settings.
    */
   public static final class Builder{
      private Fraction fraction = Fraction.ZERO;
      private Dimensions dimensions = null;
      private Extra extra;
      private int count = 0;


      public Builder(){}

      public Settings build(){
         return new Settings(fraction,dimensions,extra,count);
      }

      public Builder setFraction(Fraction fraction){
         this.fraction = fraction;
         return this;
      }

      public Builder setDimensions(Dimensions dimensions){
         this.dimensions = dimensions;
         return this;
      }

   }
}
