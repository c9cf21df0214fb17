/*
 * No-op callback base with hooks for the start and end of each object's detail retrieval, given
 * total and finished counts, plus success and completion; subclasses override what they need.
 */
package com.raldefen.renrotix.internal.job;

import com.raldefen.renrotix.ui.model.ObjectComponent;

public class MultipleObjectComponentDetailsReaderCallback {

    public MultipleObjectComponentDetailsReaderCallback() {
    }

    public void startingToRetrieveDetails(ObjectComponent object, int total, int finished) {
    }

    public void detailsRetrieved(ObjectComponent object, int total, int finished) {
    }
    
    public void success() {
    }
    
    public void completed() {
    }


}
