/*
 * Declares an empty class with no fields or methods.
 */
package com.yy.pm.pcutils;

public class SyncQueue {
}
