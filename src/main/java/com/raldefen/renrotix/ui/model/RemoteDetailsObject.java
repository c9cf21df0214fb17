/*
 * Base for model objects whose details load on demand, guarded by one atomic loading flag.
 * fetchDetails claims the flag, runs the subclass hook loadDetails, calls the success or error
 * callback, and clears the flag in every case. startDetailsRetrieval and endDetailsRetrieval set
 * and clear the flag by hand.
 */
package com.raldefen.renrotix.ui.model;

import com.raldefen.renrotix.internal.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class RemoteDetailsObject {
  private transient AtomicBoolean loading = new AtomicBoolean();

  public void startDetailsRetrieval() {
    if (loading.get()) {
      return;
    }
    loading.set(true);
  }

  public void clearDetails(IProgressMonitor monitor) {}

  public void fetchDetails(IProgressMonitor monitor) {
    fetchDetails(null, null, monitor);
  }

  public void fetchDetails(Runnable onSuccess, Consumer<Exception> onError, IProgressMonitor monitor) {
    // If the flag is already held, loadDetails is skipped and onSuccess runs at once, without
    // waiting for the other load.
    if (!loading.compareAndSet(false, true)) {
      if (onSuccess != null) {
        onSuccess.run();
      }
    } else {
      try {
        loadDetails(monitor);

        if (onSuccess != null) {
          onSuccess.run();
        }

      } catch (Exception ex) {
        if (onError != null) {
          onError.accept(ex);
        } else {
          Utils.handleException(ex);
        }
      } finally {
        loading.set(false);
      }
    }

  }


  public String getLoadingStatus() {
    return "Loading Details...";
  }
  
  protected void loadDetails(IProgressMonitor monitor) {}

  public void endDetailsRetrieval() {
    loading.set(false);
  }

  public boolean isDetailsBeingRetrieved() {
    return loading.get();
  }

  /**
   * Returns the object itself, and getLoaderArray wraps that in a one-element array.
   */
  public Object getLoader() {
    return this;
  }

  public Object[] getLoaderArray() {
    return new Object[] {this.getLoader()};
  }


  public abstract boolean isDetailsAvailable();
}
