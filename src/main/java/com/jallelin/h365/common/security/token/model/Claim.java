/*
 * Gson target for a token payload that keeps only the exp claim, in epoch seconds.
 */
package com.jallelin.h365.common.security.token.model;

import com.google.gson.annotations.SerializedName;

public class Claim {
    @SerializedName("exp")
    public Long exp;
}
