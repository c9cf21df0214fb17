/*
 * Plain data holder implementing JsonSerializable, with six public String fields named in
 * snake_case and no logic of its own.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.json.JsonSerializable;

public class RefreshTokenResponse implements JsonSerializable {
    public String access_token;
    public String refresh_token;
    public String instance_url;
    public String id;
    public String issued_at;
    public String signature;
}
