/*
 * Plain public-field holder for a user's identity and profile details, with no behavior.
 */
package com.raldefen.renrotix.internal.reports.loginhistory.model;

public class LoginHistoryUser {
  public String id;
  public String name;
  public String email;
  public String profile;
  public String username;
  public String dept;
  public String title;
}
