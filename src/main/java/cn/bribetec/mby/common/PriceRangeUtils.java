/*
 * Static checks over a list of PriceRangeData intervals. Each interval has a left bound type
 * ("egt" is closed, anything else is open) and a right bound type ("lt" is open, "elt" is closed,
 * anything else means no upper bound), plus a price type, a price and a unit name.
 * matchPriceInRange, isInAnyRange and isInTypeTwoRange apply the same interval test.
 * matchPriceInRange returns the price of the first range that matches, while the other two only
 * report whether any range matches. The below and above checks look at element 0 alone, so they
 * depend on the list being ordered with that range first.
 */
package cn.bribetec.mby.common;

import cn.bribetec.mby.data.PriceRangeData;

import java.util.ArrayList;

/**
 * 价格区间纯逻辑工具类
 * 所有方法为 static
 */
public class PriceRangeUtils {

    /**
     * Ranges of other price types are skipped, and the first matching range in list order wins;
     * defaultPrice is returned when none matches. Example with type 1 ranges [1,10) at price 5 and
     * [10,∞) at price 4: number 10 fails the first range, because 10 < 10 is false, and returns 4.
     */
    public static double matchPriceInRange(ArrayList<PriceRangeData> rangeSet, double number, double defaultPrice, int priceType) {
        for (int i=0;i<rangeSet.size();i++) {
            PriceRangeData upRange = rangeSet.get(i);
            if (upRange.mPriceType == priceType) {
                // A closed left bound allows equality; the right bound type then decides between
                // <, <= and no upper limit.
                if (upRange.mLType.equals("egt")) {	// [
                    if (upRange.mRType.equals("lt")) {	// )
                        if (upRange.mLNumber <= number && number < upRange.mRNumber)
                            return upRange.mPrice;
                    }
                    else if (upRange.mRType.equals("elt")) {	// ]
                        if (upRange.mLNumber <= number && number <= upRange.mRNumber)
                            return upRange.mPrice;
                    }
                    else if (upRange.mLNumber <= number)
                        return upRange.mPrice;
                }
                else
                {
                    // Any left type other than "egt" is treated as open, so number must be
                    // strictly greater than mLNumber.
                    if (upRange.mRType.equals("lt")) {
                        if (upRange.mLNumber < number && number < upRange.mRNumber)
                            return upRange.mPrice;
                    }
                    else if (upRange.mRType.equals("elt")) {
                        if (upRange.mLNumber < number && number <= upRange.mRNumber)
                            return upRange.mPrice;
                    }
                    else if (upRange.mLNumber < number)
                        return upRange.mPrice;
                }
            }
        }
        return defaultPrice;
    }

    /**
     * Returns the unit name of the first range with this price type, or "" when no range has that
     * type.
     */
    public static String getPriceUnitName(ArrayList<PriceRangeData> rangeSet, int priceType) {
        String priceUnitName = "";
        for (int i=0;i<rangeSet.size();i++) {
            PriceRangeData upRange = rangeSet.get(i);
            if (upRange.mPriceType == priceType) {
                priceUnitName = upRange.mPriceUnitName;
                break;
            }
        }
        return priceUnitName;
    }

    /**
     * Ignores price type and checks only the first range. Example with a left bound of 5: 4.9
     * gives true, while 5 gives false if the bound is "egt" and true if it is open.
     */
    public static boolean isBelowFirstRange(ArrayList<PriceRangeData> rangeSet, double number) {
        if (rangeSet.size() == 0) return false;

        PriceRangeData upRange = rangeSet.get(0);
        if (!upRange.mLType.equals("egt")) {
            if (number <= upRange.mLNumber)
                return true;
        }
        else if (number < upRange.mLNumber)
            return true;
        return false;
    }

    /**
     * Returns the left bound of the first range of this type, or 0 when there is none, which looks
     * the same as a real bound of 0.
     */
    public static double getLowerBound(ArrayList<PriceRangeData> rangeSet, int priceType) {
        for (int i=0;i<rangeSet.size();i++) {
            PriceRangeData upRange = rangeSet.get(i);
            if (upRange.mPriceType == priceType) {
                return upRange.mLNumber;
            }
        }
        return 0;
    }

    /**
     * Only an "lt" or "elt" right bound can be exceeded; an unbounded first range gives false.
     * Example with a right bound of 10: 10 is above it under "lt" but not under "elt", and 10.5 is
     * above it under both.
     */
    public static boolean isAboveFirstRange(ArrayList<PriceRangeData> rangeSet, double number) {
        if (rangeSet.size() == 0) return false;

        PriceRangeData upRange = rangeSet.get(0);
        if (upRange.mRType.equals("lt")) {
            if (upRange.mRNumber <= number)
                return true;
        }
        else if (upRange.mRType.equals("elt")) {
            if (upRange.mRNumber < number)
                return true;
        }
        return false;
    }

    /**
     * Considers every price type; the loop keeps going after a match, but the flag only ever
     * changes from false to true.
     */
    public static boolean isInAnyRange(ArrayList<PriceRangeData> rangeSet, double number) {
        boolean isInSomeRange = false;

        for (int i=0;i<rangeSet.size();i++) {
            PriceRangeData upRange = rangeSet.get(i);
            if (upRange.mLType.equals("egt")) {
                if (upRange.mRType.equals("lt")) {
                    if (upRange.mLNumber <= number && number < upRange.mRNumber) isInSomeRange = true;
                }
                else if (upRange.mRType.equals("elt")) {
                    if (upRange.mLNumber <= number && number <= upRange.mRNumber) isInSomeRange = true;
                }
                else
                    if (upRange.mLNumber <= number) isInSomeRange = true;
            }
            else
            {
                if (upRange.mRType.equals("lt")) {
                    if (upRange.mLNumber < number && number < upRange.mRNumber) isInSomeRange = true;
                }
                else if (upRange.mRType.equals("elt")) {
                    if (upRange.mLNumber < number && number <= upRange.mRNumber) isInSomeRange = true;
                }
                else
                    if (upRange.mLNumber < number) isInSomeRange = true;
            }
        }

        return isInSomeRange;
    }

    /**
     * Same interval test as isInAnyRange, restricted to ranges whose price type is 2.
     */
    public static boolean isInTypeTwoRange(ArrayList<PriceRangeData> rangeSet, double number) {
        boolean isInSomeRange = false;

        for (int i=0;i<rangeSet.size();i++) {
            PriceRangeData upRange = rangeSet.get(i);
            if (upRange.mPriceType == 2) {
                if (upRange.mLType.equals("egt")) {
                    if (upRange.mRType.equals("lt")) {
                        if (upRange.mLNumber <= number && number < upRange.mRNumber) isInSomeRange = true;
                    }
                    else if (upRange.mRType.equals("elt")) {
                        if (upRange.mLNumber <= number && number <= upRange.mRNumber) isInSomeRange = true;
                    }
                    else
                        if (upRange.mLNumber <= number) isInSomeRange = true;
                }
                else
                {
                    if (upRange.mRType.equals("lt")) {
                        if (upRange.mLNumber < number && number < upRange.mRNumber) isInSomeRange = true;
                    }
                    else if (upRange.mRType.equals("elt")) {
                        if (upRange.mLNumber < number && number <= upRange.mRNumber) isInSomeRange = true;
                    }
                    else
                        if (upRange.mLNumber < number) isInSomeRange = true;
                }
            }

        }

        return isInSomeRange;
    }
}
