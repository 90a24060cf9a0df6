package com.lorrinex.autothink.listener;

/**
 * Reports a chosen picture type, or that the selection was cleared.
 */
public interface SelectionListener {
  void onSelected(String picType);

  void onCleared();
}
