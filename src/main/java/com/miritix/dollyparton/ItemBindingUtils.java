package com.miritix.dollyparton;

/** Helpers for item bindings; nothing calls one yet. */
public interface ItemBindingUtils {
}
