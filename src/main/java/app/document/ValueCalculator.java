/*
 * Scales currentValue by 293.15 / (firstValue + 273.15), adjusting a reading taken at firstValue
 * °C to 20 °C. For example, "250" with "30" gives 250 / 303.15 × 293.15 ≈ 241.75. A null argument
 * returns 0, and firstValue must be an integer string.
 */
package app.document;

public abstract class ValueCalculator {

    public static  float calculateRatio(String currentValue, String firstValue){

        boolean bln = true;
        bln = bln & (currentValue!=null);
        bln = bln & (firstValue!=null);
        if(bln){

            float c = Float.valueOf(currentValue);

            float f = Float.valueOf(UnitHelper.toKelvinString(20));
            float  fValue = Float.valueOf(UnitHelper.toKelvinString(Integer.valueOf(firstValue)));

            float ratio = c / fValue * f;

            return ratio;
        }
        else return 0;
    }


}
