/*
 * Single-method callback that hands a received Job to its implementer.
 */
package com.lorrinex.autothink.listener;

import com.lorrinex.autothink.model.Job;

public interface JobListener {

  void onJobReceived(Job job);

}
