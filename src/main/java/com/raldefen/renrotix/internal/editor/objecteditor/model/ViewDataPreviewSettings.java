/*
 * An empty class that declares no fields or methods and holds no state.
 */
package com.raldefen.renrotix.internal.editor.objecteditor.model;

public class ViewDataPreviewSettings {
}
