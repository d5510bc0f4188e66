/*
 * Stand-in for Minecraft's CommandSourceStack, which can't be had here (plain; see README). Holds who runs a
 * command, where and with what permission level, and hands every reply to a sink.
 */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_ENTITY = new SimpleCommandExceptionType(
            Component.literal("An entity is required to run this command here"));

    private final Consumer<Component> sink;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    @Nullable
    private final Entity entity;

    /** A source at {@code position} in {@code level}, run by {@code entity} (null for none). */
    public CommandSourceStack(Consumer<Component> sink, Vec3 position, ServerLevel level, int permissionLevel,
            @Nullable Entity entity) {
        this.sink = sink;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.entity = entity;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) {
            throw NOT_ENTITY.create();
        }
        return entity;
    }

    /** Hands the reply to the sink; {@code broadcastToAdmins} is not used here. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        sink.accept(message.get());
    }
}
