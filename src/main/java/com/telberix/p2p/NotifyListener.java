/*
 * Callback pair reporting a network failure or a network success.
 */
package com.telberix.p2p;

public interface NotifyListener {
     public void network_err();
     public void network_suc();
}
