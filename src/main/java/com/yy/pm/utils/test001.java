/*
 * Standalone demo that strips a fixed disk-type label from a sample string and prints the trimmed
 * remainder in brackets.
 */
package com.yy.pm.utils;

public class test001 {
    public static void main(String[] args) {
        // The first replace already turns the full phrase into the hyphenated form, so the second
        // finds nothing and the third removes it.
        String s = "    Fixed hard disk media  MI89N079011409U58   _00000001.   "
            .replace("Fixed hard disk media" , "fixed-hard-disk-media")
            .replace("Fixed hard disk" , "fixed-hard-disk-media")
            .replace("fixed-hard-disk-media" , "")
            .trim();
        System.out.println("["+s+"]");
    }
}
