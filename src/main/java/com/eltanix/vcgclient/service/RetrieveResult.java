package com.eltanix.vcgclient.service;

/**
 * Takes each result chunk that the server sends back, then "0" when the answer is complete or
 * "-1" when the upload or the answer failed.
 */
public interface RetrieveResult {

  void retrieveResult(String result);
}
