/*
 * Sends a batch of floor hazard points for an owner and dimension, stamped with the tick it was
 * sent. Each point has a position, an expiry tick and a trail flag. decode checks every point as
 * it reads and throws on the first bad one, so a packet is never partly accepted.
 */
package com.dorrolia.scorchedarchitect.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record FloorHazardPacket(
		UUID owner,
		Identifier dimension,
		long sent,
		List<Point> points
) {
	public record Point(Vec3 at, long until, boolean trail) {}

	public static void encode(FloorHazardPacket packet, FriendlyByteBuf buffer) {
		buffer.writeUUID(packet.owner);
		buffer.writeIdentifier(packet.dimension);
		buffer.writeLong(packet.sent);
		// The count is written before the points so that decode knows how many to read.
		buffer.writeVarInt(packet.points.size());
		for (Point point : packet.points) {
			SnapshotPacket.vec(buffer, point.at);
			buffer.writeLong(point.until);
			buffer.writeBoolean(point.trail);
		}
	}

	public static FloorHazardPacket decode(FriendlyByteBuf buffer) {
		UUID owner = buffer.readUUID();
		Identifier dimension = buffer.readIdentifier();
		long sent = buffer.readLong();
		int count = buffer.readVarInt();
		// At most 54 points (6 * 9) are accepted. A negative or larger count fails before any
		// point is read.
		if (count < 0 || count > 6 * 9) throw new IllegalArgumentException("Invalid hazard count");
		List<Point> points = new ArrayList<>();
		for (int index = 0; index < count; index++) {
			Vec3 at = SnapshotPacket.vec(buffer);
			long until = buffer.readLong();
			boolean trail = buffer.readBoolean();
			// Each point needs finite coordinates, x and z within 30,000,000 in magnitude, and an
			// expiry from sent to sent + 120. For example, sent 1000 allows until from 1000 to
			// 1120, and 999 or 1121 throws.
			if (!Double.isFinite(at.x) || !Double.isFinite(at.y) || !Double.isFinite(at.z)
					|| Math.abs(at.x) > 30_000_000D || Math.abs(at.z) > 30_000_000D
					|| until < sent || until - sent > 120L) {
				throw new IllegalArgumentException("Invalid hazard");
			}
			points.add(new Point(at, until, trail));
		}
		// List.copyOf makes the decoded list unmodifiable.
		return new FloorHazardPacket(owner, dimension, sent, List.copyOf(points));
	}
}
