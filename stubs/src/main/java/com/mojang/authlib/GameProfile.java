// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
