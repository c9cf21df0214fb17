/*
 * AutoCloseable type built from a URL string; neither its constructor nor close holds state or
 * acts.
 */
package com.raldefen.renrotix.internal.workspace;

public class GitRepo implements AutoCloseable {

    public GitRepo(String url) {
    }

    @Override
    public void close() throws Exception {
    }
}
