/*
 * Callback that receives a consent answer as one of the ConsentAnswerNames int constants.
 */
package com.zenrarix.virtualmilk.gdpr;

public interface ConsentListener {
    public void onConsentAnswer(int answer);
}
