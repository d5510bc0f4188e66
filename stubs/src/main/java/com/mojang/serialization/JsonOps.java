/*
 * Stands in for Mojang's DataFixerUpper serialization library (a small working replacement for
 * cubicearth's stand-in host, over Gson). JsonOps: plain JSON, without registry lookups.
 */
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** Plain Gson JSON. */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
