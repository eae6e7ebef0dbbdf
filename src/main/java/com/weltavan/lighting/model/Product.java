/*
 * Parse object of the Product class for a product type, with localized names read from Chinese or
 * English keys and an order field used for sorting. Static helpers sort a three-letter product id
 * into categories, and one id can belong to several of them. For example, RGD is both dimmable and
 * RGB, and DMD is both dimmable and a dimmer.
 */
package com.weltavan.lighting.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

import com.weltavan.lighting.util.AppUtils;

@ParseClassName("Product")
public class Product extends ParseObject implements Comparable<Product> {

    public static boolean isMotionSensor(String productId) {
        // The static checks call equals on the argument, so a null productId throws
        // NullPointerException, and the matching is case-sensitive.
        return productId.equals("MOT");
    }

    public static boolean isDimmable(String productId) {
        return productId.equals("CLD") || productId.equals("RGD") || productId.equals("TND") ||
                productId.equals("DMD");
    }

    public static boolean isDimmer(String productId) {
        return productId.equals("DMB") || productId.equals("DMD");
    }

    public static boolean isLock(String productId) {
        return productId.equals("LCK");
    }

    public static boolean isLightTrack(String productId) {
        return productId.equals("LVT");
    }

    public static boolean isRgb(String productId) {
        return productId.equals("RGB") || productId.equals("RGD");
    }

    public static boolean isCeilingLight(String productId) {
        return productId.equals("CLW") || productId.equals("CLD");
    }

    public static boolean isSocket(String productId) {
        return productId.equals("SKT");
    }

    public static boolean isSwitch(String productId) {
        return productId.equals("SWT");
    }

    public static boolean isTunable(String productId) {
        return productId.equals("TNL") || productId.equals("TND");
    }

    public Product() {
        super();
    }

    @Override
    public int compareTo(Product another) {
        // Ascending by the order field, so 1 and 4 give -3; Parse's getInt returns 0 when order is
        // unset.
        return this.getOrder() - another.getOrder();
    }

    public String getAcronym() {
        return getString("acronym");
    }

    public ParseFile getImage() {
        return (ParseFile)get("image");
    }

    public String getOffName() {
        // AppUtils.isChineseLocale picks the key, so offChinese is read under a Chinese locale and
        // offEnglish otherwise; getOnName and getName switch their keys the same way.
        return getString(AppUtils.isChineseLocale() ? "offChinese" : "offEnglish");
    }

    public String getOnName() {
        return getString(AppUtils.isChineseLocale() ? "onChinese" : "onEnglish");
    }

    public int getOrder() {
        return getInt("order");
    }

    public String getName() {
        return getString(AppUtils.isChineseLocale() ? "chinese" : "english");
    }
}
