/*
 * Stand-in for Mojang's authlib GameProfile, which can't be had here (plain; see README): a
 * player's name.
 */
package com.mojang.authlib;

public record GameProfile(String getName) {
}
