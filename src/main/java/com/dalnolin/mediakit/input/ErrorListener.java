/*
 * Receives an exception that a component reports instead of throwing it.
 */
package com.dalnolin.mediakit.input;

public interface ErrorListener {

  void onError(Exception exception);
}
