/*
 * Fluent settings bag read by PathPicker: each setter returns this so calls chain. The defaults
 * are an open dialog for a single file, with empty predefined-path and variable lists. PathPicker
 * reads type, multi, predefined paths and variables while building its controls and menu, and
 * reads extension, mode, multi and initial path again as the user acts.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.dataloader.common.model.RunVar;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class PathPickerOptions {
  private PathType type = PathType.file;
  private PathMode mode = PathMode.open;
  /**
   * When set, recent entries must end with it, and chosen paths get it appended if it is missing.
   */
  private String extension;
  /**
   * Each pair becomes a menu item: the left side is the label and the right side is the path it
   * sets.
   */
  private List<Pair<String, String>> predefinedPaths = new ArrayList<>();
  /**
   * Returned by PathPicker.getPath when the text is blank.
   */
  private String initialPath;
  private boolean multi = false;
  private List<RunVar> pathVars = new ArrayList<>();

  public PathType getType() {
    return type;
  }

  public PathPickerOptions setType(PathType type) {
    this.type = type;
    return this;
  }

  public PathMode getMode() {
    return mode;
  }

  public PathPickerOptions setMode(PathMode mode) {
    this.mode = mode;
    return this;
  }

  public PathPickerOptions setModeSave() {
    return setMode(PathMode.save);
  }

  public PathPickerOptions setModeOpen() {
    return setMode(PathMode.open);
  }

  public String getExtension() {
    return extension;
  }

  public PathPickerOptions setExtension(String extension) {
    this.extension = extension;
    return this;
  }

  public List<Pair<String, String>> getPredefinedPaths() {
    return predefinedPaths;
  }

  public PathPickerOptions setPredefinedPaths(List<Pair<String, String>> predefinedPaths) {
    this.predefinedPaths = predefinedPaths;
    return this;
  }

  public String getInitialPath() {
    return initialPath;
  }

  public PathPickerOptions setInitialPath(String initialPath) {
    this.initialPath = initialPath;
    return this;
  }

  public boolean isMulti() {
    return multi;
  }

  public PathPickerOptions setMulti(boolean multi) {
    this.multi = multi;
    return this;
  }

  public PathPickerOptions setTypeFile() {
    return setType(PathType.file);
  }

  public List<RunVar> getPathVars() {
    return pathVars;
  }

  public PathPickerOptions setPathVars(List<RunVar> pathVars) {
    this.pathVars = pathVars;
    return this;
  }
}
