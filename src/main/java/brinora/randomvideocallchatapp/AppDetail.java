package brinora.randomvideocallchatapp;

/**
 * Ad settings: which network shows the banner ("admob" in any case, else Facebook) and the
 * placement ids of each.
 */
public class AppDetail {
    public static String isadd = "admob";
    public static String ad_banner = "admob-banner";
    public static String fb_banner = "fb-banner";
}
