/*
 * Stand-in for the Fabric API's CommandRegistrationCallback, which can't be had here (plain; see
 * README).
 */
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;

/** Called when the server builds its command tree, to add commands to it. */
@FunctionalInterface
public interface CommandRegistrationCallback {

    Event<CommandRegistrationCallback> EVENT = new Event<>();

    /**
     * @param registryAccess the game's CommandBuildContext (an Object: the stand-in has none)
     * @param environment the game's Commands.CommandSelection (an Object: the stand-in has none)
     */
    void register(CommandDispatcher<CommandSourceStack> dispatcher, Object registryAccess, Object environment);
}
