package com.gallaria.cisframework;

/**
 * The native proxy that CISActivity.SetNativeProxy keeps.
 */
public interface CISNativeInterface {
}
