// Stand-in for the maker's base library (not to be had here): a member's token, dot-separated,
// whose Base64 second part is JSON with member_id.
package io.straas.android.sdk.base.identity;

public class Identity {

    private final String token;

    public Identity(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
