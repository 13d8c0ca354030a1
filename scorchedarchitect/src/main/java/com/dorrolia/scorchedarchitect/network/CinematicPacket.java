/*
 * Describes one cinematic scene for an owner in a dimension: its kind, centre, body position, yaw,
 * timing and side, plus stop and observer flags. encode and decode write and read the fields in
 * one fixed order, with vectors going through SnapshotPacket.vec. sane gates a decoded packet on
 * SceneContract.valid plus range and finiteness checks. refreshed and stopped build copies stamped
 * with a new sent tick, for resending a running scene and for ending it.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.SceneContract;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record CinematicPacket(
		UUID token,
		UUID owner,
		Identifier dimension,
		int actorId,
		UUID actorUuid,
		CinematicKind kind,
		Vec3 center,
		Vec3 fallbackBody,
		float yaw,
		long startTick,
		long sentTick,
		int duration,
		int side,
		boolean stop,
		boolean observer
) {
	public static void encode(CinematicPacket packet, FriendlyByteBuf buffer) {
		buffer.writeUUID(packet.token);
		buffer.writeUUID(packet.owner);
		buffer.writeIdentifier(packet.dimension);
		buffer.writeVarInt(packet.actorId);
		buffer.writeUUID(packet.actorUuid);
		// The kind travels as one byte holding its ordinal. decode reads it unsigned and maps it
		// back through CinematicKind.safe.
		buffer.writeByte(packet.kind.ordinal());
		SnapshotPacket.vec(buffer, packet.center);
		SnapshotPacket.vec(buffer, packet.fallbackBody);
		buffer.writeFloat(packet.yaw);
		buffer.writeLong(packet.startTick);
		buffer.writeLong(packet.sentTick);
		buffer.writeVarInt(packet.duration);
		// The side fits in one byte, and decode reads it unsigned, so values 0 to 255 can arrive.
		// sane narrows that range.
		buffer.writeByte(packet.side);
		buffer.writeBoolean(packet.stop);
		buffer.writeBoolean(packet.observer);
	}

	public static CinematicPacket decode(FriendlyByteBuf buffer) {
		return new CinematicPacket(
				buffer.readUUID(),
				buffer.readUUID(),
				buffer.readIdentifier(),
				buffer.readVarInt(),
				buffer.readUUID(),
				CinematicKind.safe(buffer.readUnsignedByte()),
				SnapshotPacket.vec(buffer),
				SnapshotPacket.vec(buffer),
				buffer.readFloat(),
				buffer.readLong(),
				buffer.readLong(),
				buffer.readVarInt(),
				buffer.readUnsignedByte(),
				buffer.readBoolean(),
				buffer.readBoolean()
		);
	}

	/**
	 * Side may be 0 to 2 for PHASE_THREE and only 0 or 1 for any other kind. For example, side 2
	 * with any other kind fails. Yaw and both vectors must also be finite.
	 */
	public boolean sane() {
		return SceneContract.valid(kind, duration, startTick, sentTick, stop)
				&& side >= 0 && side <= (kind == CinematicKind.PHASE_THREE ? 2 : 1)
				&& Float.isFinite(yaw)
				&& finite(center) && finite(fallbackBody);
	}

	/**
	 * Rejects NaN and infinities. It bounds x and z to 30,000,000 either way and keeps y strictly
	 * under 40,000,000 in magnitude.
	 */
	private static boolean finite(Vec3 position) {
		return Double.isFinite(position.x) && Double.isFinite(position.y) && Double.isFinite(position.z)
				&& Math.abs(position.x) <= 30_000_000D
				&& Math.abs(position.z) <= 30_000_000D
				&& Math.abs(position.y) < 40_000_000D;
	}

	/**
	 * Builds a copy with sentTick set to now, a new fallback body and stop forced to false. Token,
	 * start tick and duration are kept, so the scene keeps its timeline.
	 */
	public CinematicPacket refreshed(long now, Vec3 body) {
		return new CinematicPacket(token, owner, dimension, actorId, actorUuid, kind, center, body,
				yaw, startTick, now, duration, side, false, observer);
	}

	/**
	 * Builds a copy with stop set to true and sentTick set to now, leaving every other field as it
	 * was.
	 */
	public CinematicPacket stopped(long now) {
		return new CinematicPacket(token, owner, dimension, actorId, actorUuid, kind, center,
				fallbackBody, yaw, startTick, now, duration, side, true, observer);
	}
}
