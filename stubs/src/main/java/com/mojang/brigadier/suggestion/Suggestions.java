/*
 * Stands in for Mojang's Brigadier command library (small working replacement for cubicearth's
 * stand-in host): the completions that a provider offers; nothing asks for them here, so none are kept.
 */
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    public Suggestions(List<String> texts) {
    }
}
