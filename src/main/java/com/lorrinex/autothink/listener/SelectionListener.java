package com.lorrinex.autothink.listener;

/**
 * Reports a completed code, or that the entry was cleared.
 */
public interface SelectionListener {
  void onSelected(String code);

  void onCleared();
}
