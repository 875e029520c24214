/*
 * Implements ItemBindingUtils and adds no members of its own.
 */
package com.miritix.dollyparton;

public class ItemBindingUtilsImpl implements ItemBindingUtils {
}
