package cn.bribetec.mby.common;

public class NumberUtils {
    /** Rounds to the nearest int; positive values never give less than 1, negative values give 0. */
    public static int roundToInt(double x) {
        int num = (int)(x+0.5d);
        if(num>0){
            return num;
        }else if(x == 0){
            return 0;
        }else if(x > 0){
            return 1;
        }
        return 0;
    }
}
