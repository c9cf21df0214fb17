/*
 * Holds one login record for the login history report. It is filled through chained setters that
 * each return the same instance. Besides the plain fields, it exposes its user id through
 * UserIdProvider and a public user reference that no setter here assigns. getSearchKey lazily
 * joins most text fields plus the coordinates into one lower-cased string and caches it, so every
 * setter meant to affect matching must run before its first call.
 */
package com.raldefen.renrotix.internal.reports.loginhistory.model;

import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.reports.loginhistory.UserIdProvider;

import java.time.ZonedDateTime;

public class LoginHistoryEntry implements UserIdProvider {
  /**
   * Serves both getUserId and the start of the search key, where a null becomes the text "null"
   * through String.valueOf.
   */
  private String userId;
  private ZonedDateTime time;
  private String ip;
  private String type;
  private String status;
  private String browser;
  private String platform;
  private String application;
  private String clientVersion;
  private String apiType;
  private String apiVerison;
  private String loginUrl;
  private String community;
  private String tlsProtocol;
  private String tlsCipher;
  private String countryCode;
  private String country;
  private String state;
  private String city;
  private String postalCode;
  /**
   * Boxed so a missing coordinate can stay null; in the search key a null is appended as the text
   * "null".
   */
  private Double lat;
  private Double lon;
  
  /**
   * Public and outside the setter chain, so callers assign it directly; it plays no part in the
   * search key.
   */
  public UserRecord user;
  
  /**
   * Cache for getSearchKey; being transient keeps it out of Java serialization, so a deserialized
   * copy rebuilds it on first use.
   */
  private transient String searchKey;
  
  public String getSearchKey() {
    // Built only on the first call and never reset, so a setter called afterwards leaves the
    // cached key unchanged.
    if(searchKey == null) {
      // Fields are appended with no separator, so a query can match across a boundary: a status
      // "Success" followed by a browser "Chrome" gives "successchrome", which "sschr" matches.
      // Time, city, country code, both versions and the TLS fields are left out.
      searchKey = new StringBuilder(String.valueOf(userId)).append(ip).append(type)
          .append(status).append(browser).append(platform).append(application)
          .append(apiType).append(loginUrl).append(community).append(country)
          .append(state).append(postalCode).append(lat).append(lon)
          .toString();
      // Lower-cased once here with the default locale, so matching against it is case-insensitive
      // only if the query is lower-cased too.
      searchKey = searchKey.toLowerCase();
    }
    return searchKey;
  }
  
  @Override
  public String getUserId() {
    return userId;
  }
  
  /**
   * Like every setter here, it returns this so an entry can be built in one chained expression.
   */
  public LoginHistoryEntry setUserId(String username) {
    this.userId = username;
    return this;
  }
  
  public ZonedDateTime getTime() {
    return time;
  }
  
  public LoginHistoryEntry setTime(ZonedDateTime time) {
    this.time = time;
    return this;
  }
  
  public String getIp() {
    return ip;
  }
  
  public LoginHistoryEntry setIp(String ip) {
    this.ip = ip;
    return this;
  }
  
  public String getType() {
    return type;
  }
  
  public LoginHistoryEntry setType(String type) {
    this.type = type;
    return this;
  }
  
  public String getStatus() {
    return status;
  }
  
  public LoginHistoryEntry setStatus(String status) {
    this.status = status;
    return this;
  }
  
  public String getBrowser() {
    return browser;
  }
  
  public LoginHistoryEntry setBrowser(String browser) {
    this.browser = browser;
    return this;
  }
  
  public String getPlatform() {
    return platform;
  }
  
  public LoginHistoryEntry setPlatform(String platform) {
    this.platform = platform;
    return this;
  }
  
  public String getApplication() {
    return application;
  }
  
  public LoginHistoryEntry setApplication(String application) {
    this.application = application;
    return this;
  }
  
  public String getClientVersion() {
    return clientVersion;
  }
  
  public LoginHistoryEntry setClientVersion(String clientVersion) {
    this.clientVersion = clientVersion;
    return this;
  }
  
  public String getApiType() {
    return apiType;
  }
  
  public LoginHistoryEntry setApiType(String apiType) {
    this.apiType = apiType;
    return this;
  }
  
  public String getApiVerison() {
    return apiVerison;
  }
  
  public LoginHistoryEntry setApiVerison(String apiVerison) {
    this.apiVerison = apiVerison;
    return this;
  }
  
  public String getLoginUrl() {
    return loginUrl;
  }
  
  public LoginHistoryEntry setLoginUrl(String loginUrl) {
    this.loginUrl = loginUrl;
    return this;
  }
  
  public String getCommunity() {
    return community;
  }
  
  public LoginHistoryEntry setCommunity(String community) {
    this.community = community;
    return this;
  }
  
  public String getTlsProtocol() {
    return tlsProtocol;
  }
  
  public LoginHistoryEntry setTlsProtocol(String tlsProtocol) {
    this.tlsProtocol = tlsProtocol;
    return this;
  }
  
  public String getTlsCipher() {
    return tlsCipher;
  }
  
  public LoginHistoryEntry setTlsCipher(String tlsCipher) {
    this.tlsCipher = tlsCipher;
    return this;
  }
  
  public String getCountryCode() {
    return countryCode;
  }
  
  public LoginHistoryEntry setCountryCode(String countryCode) {
    this.countryCode = countryCode;
    return this;
  }
  
  public String getCountry() {
    return country;
  }
  
  public LoginHistoryEntry setCountry(String country) {
    this.country = country;
    return this;
  }
  
  public String getState() {
    return state;
  }
  
  public LoginHistoryEntry setState(String state) {
    this.state = state;
    return this;
  }
  
  public String getCity() {
    return city;
  }
  
  public LoginHistoryEntry setCity(String city) {
    this.city = city;
    return this;
  }
  
  public String getPostalCode() {
    return postalCode;
  }
  
  public LoginHistoryEntry setPostalCode(String postalCode) {
    this.postalCode = postalCode;
    return this;
  }
  
  public Double getLat() {
    return lat;
  }
  
  public LoginHistoryEntry setLat(Double lat) {
    this.lat = lat;
    return this;
  }
  
  public Double getLon() {
    return lon;
  }
  
  public LoginHistoryEntry setLon(Double lon) {
    this.lon = lon;
    return this;
  }
}
