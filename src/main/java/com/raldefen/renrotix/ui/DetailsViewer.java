package com.raldefen.renrotix.ui;

/**
 * Declares no fields or methods.
 */
public class DetailsViewer {
}
