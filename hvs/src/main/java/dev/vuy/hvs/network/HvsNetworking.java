/*
 * Defines the custom play-network packets that the client and server exchange for surface-chunk
 * streaming, flight state, vehicle continuity, camera and LOD hints, bandwidth and play-area
 * notices, diagnostics and client control. Each packet is a record whose compact constructor
 * normalizes its fields, and registerPayloadTypes binds each Type id to a StreamCodec in the
 * clientbound or serverbound registry. Every encoder and decoder pair must read fields in exactly
 * the order they were written. The class also holds a process-wide surface bandwidth cap in bytes
 * per second. That cap is seeded from a system property given in KiB/s, clamped to a fixed range,
 * and can be replaced at runtime through a volatile field.
 */
package dev.vuy.hvs.network;

import dev.vuy.hvs.HighVelocityStreamingMod;
import dev.vuy.hvs.api.HvsPlayArea;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceCompression;

import java.io.IOException;
import java.util.Arrays;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Static holder only: the private constructor below means it is never instantiated, and all state
 * is static and shared by the whole process.
 */
public final class HvsNetworking {
    /**
     * The property value is read as KiB per second, not bytes. It is multiplied by 1024 before
     * clamping.
     */
    public static final String SURFACE_BANDWIDTH_PROPERTY = "highvelocitystreaming.surfaceBandwidthKib";
    /**
     * 900 KiB/s, which is 921600 bytes per second. It is used when the property is absent or
     * unusable, or when a non-finite cap is requested.
     */
    public static final double DEFAULT_SURFACE_BYTES_PER_SECOND_CAP = 900.0D * 1024.0D;
    /**
     * The lower clamp bound is 65536 bytes per second (64 KiB/s). Any smaller request, including
     * zero or a negative value, is raised to this.
     */
    public static final double MIN_SURFACE_BYTES_PER_SECOND_CAP = 64.0D * 1024.0D;
    /**
     * The upper clamp bound is 1073741824 bytes per second (1 GiB/s).
     */
    public static final double MAX_SURFACE_BYTES_PER_SECOND_CAP = 1024.0D * 1024.0D * 1024.0D;
    /**
     * A fixed per-packet cost added to the compressed length by estimatedWireBytes, so that the
     * estimate depends only on the array length.
     */
    public static final int SURFACE_WIRE_OVERHEAD_BYTES = 62;
    /**
     * Computed once at class load. For example, a property of "2048" gives 2048 * 1024 = 2097152
     * bytes/s, which is inside the range, while "10" gives 10240 and is raised to 65536. The field
     * is volatile so that a value stored by setSurfaceBytesPerSecondCapKib is visible to readers
     * on other threads.
     */
    private static volatile double surfaceBytesPerSecondCap = clampSurfaceCap(readKibProperty(
            SURFACE_BANDWIDTH_PROPERTY,
            DEFAULT_SURFACE_BYTES_PER_SECOND_CAP / 1024.0D
    ) * 1024.0D);

    /** Upper bound for the LOD radius carried by {@link LodStatePayload}. */
    public static final int MAX_LOD_RADIUS_CHUNKS = 64;
    /**
     * The value the flight and terrain-suppression payloads carry in protocolVersion. The codecs
     * below write and read that field as given, without comparing it to this constant.
     */
    public static final int FLIGHT_PROTOCOL_VERSION = 3;
    /**
     * The version value carried by the vehicle-continuity payloads. Like the flight version, it
     * travels as a varint and is not checked by the codecs here.
     */
    public static final int VEHICLE_CONTINUITY_PROTOCOL_VERSION = 2;

    /**
     * Each Type pairs a namespaced id from HighVelocityStreamingMod.id with a payload record. The
     * id string is the channel name both sides must register identically, so changing it stops the
     * packet from matching a peer that still uses the old id.
     */
    public static final CustomPacketPayload.Type<SurfaceChunkPayload> SURFACE_CHUNK =
            new CustomPacketPayload.Type<>(HighVelocityStreamingMod.id("surface_chunk"));

    /**
     * The wire id is "flight_state_v2" even though the constant is FLIGHT_MODE. Only the string
     * matters on the network.
     */
    public static final CustomPacketPayload.Type<FlightModePayload> FLIGHT_MODE =
            new CustomPacketPayload.Type<>(HighVelocityStreamingMod.id("flight_state_v2"));

    public static final CustomPacketPayload.Type<FlightReadyPayload> FLIGHT_READY =
            new CustomPacketPayload.Type<>(HighVelocityStreamingMod.id("flight_ready_v2"));

    public static final CustomPacketPayload.Type<FlightRestoreReadyPayload> FLIGHT_RESTORE_READY =
            new CustomPacketPayload.Type<>(HighVelocityStreamingMod.id("flight_restore_ready_v2"));

    public static final CustomPacketPayload.Type<TerrainSuppressionPayload> TERRAIN_SUPPRESSION =
            new CustomPacketPayload.Type<>(HighVelocityStreamingMod.id("terrain_suppression_v1"));

    public static final CustomPacketPayload.Type<VehicleContinuityPayload> VEHICLE_CONTINUITY =
            new CustomPacketPayload.Type<>(HighVelocityStreamingMod.id("vehicle_continuity_v1"));

    public static final CustomPacketPayload.Type<VehicleContinuityRequestPayload> VEHICLE_CONTINUITY_REQUEST =
            new CustomPacketPayload.Type<>(HighVelocityStreamingMod.id("vehicle_continuity_request_v1"));

    public static final CustomPacketPayload.Type<LodStatePayload> LOD_STATE =
            new CustomPacketPayload.Type<>(HighVelocityStreamingMod.id("lod_state_v1"));

    public static final CustomPacketPayload.Type<CameraHintPayload> CAMERA_HINT =
            new CustomPacketPayload.Type<>(HighVelocityStreamingMod.id("camera_hint_v1"));

    public static final CustomPacketPayload.Type<DiagnosticsRequestPayload> DIAGNOSTICS_REQUEST =
            new CustomPacketPayload.Type<>(HighVelocityStreamingMod.id("diagnostics_request"));

    public static final CustomPacketPayload.Type<DiagnosticsSnapshotPayload> DIAGNOSTICS_SNAPSHOT =
            new CustomPacketPayload.Type<>(HighVelocityStreamingMod.id("diagnostics_snapshot"));

    public static final CustomPacketPayload.Type<ClientControlPayload> CLIENT_CONTROL =
            new CustomPacketPayload.Type<>(HighVelocityStreamingMod.id("client_control_v1"));

    public static final CustomPacketPayload.Type<BandwidthCapPayload> BANDWIDTH_CAP =
            new CustomPacketPayload.Type<>(HighVelocityStreamingMod.id("bandwidth_cap_v1"));
    public static final CustomPacketPayload.Type<PlayAreaPayload> PLAY_AREA =
            new CustomPacketPayload.Type<>(HighVelocityStreamingMod.id("play_area_v1"));

    /**
     * Set before the first registry call, so that any later call to registerPayloadTypes returns
     * without registering anything a second time.
     */
    private static boolean registered;

    private HvsNetworking() {
    }

    /**
     * Returns bytes per second, already clamped. It is never the KiB value that callers pass in.
     */
    public static double surfaceBytesPerSecondCap() {
        return surfaceBytesPerSecondCap;
    }

    /**
     * Takes KiB/s, converts to bytes, clamps, stores, and returns the stored value so the caller
     * can report the effective cap. For example, 0.5 KiB/s becomes 512 bytes and is stored as
     * 65536. NaN falls back to 921600.
     */
    public static double setSurfaceBytesPerSecondCapKib(double kibPerSecond) {
        double clamped = clampSurfaceCap(kibPerSecond * 1024.0D);
        surfaceBytesPerSecondCap = clamped;
        return clamped;
    }

    /**
     * Non-finite inputs are handled before Math.clamp. Math.clamp would return NaN for a NaN
     * value, and positive infinity would become the 1 GiB maximum rather than the default.
     */
    private static double clampSurfaceCap(double bytesPerSecond) {
        if (!Double.isFinite(bytesPerSecond)) {
            return DEFAULT_SURFACE_BYTES_PER_SECOND_CAP;
        }
        return Math.clamp(
                bytesPerSecond,
                MIN_SURFACE_BYTES_PER_SECOND_CAP,
                MAX_SURFACE_BYTES_PER_SECOND_CAP
        );
    }

    /**
     * Returns the fallback when the property is missing, blank, unparsable, or parses to a
     * non-finite number. Double.parseDouble accepts "NaN" and "Infinity", which is why the
     * isFinite check is needed. Negative numbers are returned unchanged and later raised to the
     * minimum by clampSurfaceCap.
     */
    private static double readKibProperty(String name, double fallbackKibPerSecond) {
        String raw = System.getProperty(name);
        if (raw == null || raw.isBlank()) {
            return fallbackKibPerSecond;
        }
        try {
            // The value is trimmed because Double.parseDouble rejects a string with surrounding
            // whitespace only in some forms. Trimming makes " 512 " parse as 512.
            double kibPerSecond = Double.parseDouble(raw.trim());
            return Double.isFinite(kibPerSecond) ? kibPerSecond : fallbackKibPerSecond;
        } catch (NumberFormatException ignored) {
            return fallbackKibPerSecond;
        }
    }

    /**
     * Registers every packet once. Clientbound registrations are server-to-client packets and
     * serverbound registrations are client-to-server. This must run before any of these payloads
     * is sent or received, or the peers cannot encode or decode them.
     */
    public static void registerPayloadTypes() {
        if (registered) {
            return;
        }
        registered = true;

        // Surface chunk layout: two 4-byte coordinates, three varints, a one-byte compression id,
        // a varint length, a 4-byte checksum, a state byte, and a length-prefixed byte array. The
        // decoder reads the compression id unsigned, giving 0 to 255, but reads the state signed
        // to match the byte field.
        PayloadTypeRegistry.clientboundPlay().register(
                SURFACE_CHUNK,
                StreamCodec.of(
                        (buffer, value) -> {
                            buffer.writeInt(value.chunkX());
                            buffer.writeInt(value.chunkZ());
                            buffer.writeVarInt(value.revision());
                            buffer.writeVarInt(value.recordVersion());
                            buffer.writeVarInt(value.sectionMask());
                            // writeByte keeps only the low 8 bits. A compression id of 256 would
                            // therefore arrive as 0.
                            buffer.writeByte(value.compressionId());
                            buffer.writeVarInt(value.uncompressedLength());
                            buffer.writeInt(value.checksum());
                            buffer.writeByte(value.state());
                            // The compressed() accessor returns a copy, so encoding never hands
                            // out the payload's own array.
                            buffer.writeByteArray(value.compressed());
                        },
                        buffer -> new SurfaceChunkPayload(
                                buffer.readInt(),
                                buffer.readInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readUnsignedByte(),
                                buffer.readVarInt(),
                                buffer.readInt(),
                                buffer.readByte(),
                                // Upper bound on the compressed record size.
                                buffer.readByteArray(262144)
                        )
                )
        );
        // The dimension id is capped at 256 characters, both here and in every record constructor.
        // The constructors truncate first, so writeUtf is never given a longer string.
        PayloadTypeRegistry.clientboundPlay().register(
                FLIGHT_MODE,
                StreamCodec.of(
                        (buffer, value) -> {
                            buffer.writeVarInt(value.protocolVersion());
                            buffer.writeLong(value.sessionId());
                            buffer.writeUtf(value.dimensionId(), 256);
                            // Explicit numeric identity; ordinal order must
                            // not silently change wire meaning.
                            buffer.writeByte(value.state().wireId());
                            // The speed goes on the wire as a 4-byte float after the state byte.
                            // The decoder reads it last in the same position.
                            buffer.writeFloat(value.speedBlocksPerSecond());
                        },
                        buffer -> new FlightModePayload(
                                buffer.readVarInt(),
                                buffer.readLong(),
                                buffer.readUtf(256),
                                HvsFlightState.byWireId(buffer.readUnsignedByte()),
                                buffer.readFloat()
                        )
                )
        );
        // Client-to-server readiness report. The two chunk counts are clamped by the record
        // constructor on both the sending and the receiving side, because the decoder also calls
        // that constructor.
        PayloadTypeRegistry.serverboundPlay().register(
                FLIGHT_READY,
                StreamCodec.of(
                        (buffer, value) -> {
                            buffer.writeVarInt(value.protocolVersion());
                            buffer.writeLong(value.sessionId());
                            buffer.writeUtf(value.dimensionId(), 256);
                            buffer.writeBoolean(value.rendererReady());
                            buffer.writeVarInt(value.cachedChunks());
                            buffer.writeVarInt(value.localChunks());
                        },
                        buffer -> new FlightReadyPayload(
                                buffer.readVarInt(),
                                buffer.readLong(),
                                buffer.readUtf(256),
                                buffer.readBoolean(),
                                buffer.readVarInt(),
                                buffer.readVarInt()
                        )
                )
        );
        // Client-to-server report for restoring normal terrain. Its last field is a varint count
        // that the record limits to 0 to 25.
        PayloadTypeRegistry.serverboundPlay().register(
                FLIGHT_RESTORE_READY,
                StreamCodec.of(
                        (buffer, value) -> {
                            buffer.writeVarInt(value.protocolVersion());
                            buffer.writeLong(value.sessionId());
                            buffer.writeUtf(value.dimensionId(), 256);
                            buffer.writeBoolean(value.centerLoaded());
                            buffer.writeVarInt(value.nearbyFullChunks());
                        },
                        buffer -> new FlightRestoreReadyPayload(
                                buffer.readVarInt(),
                                buffer.readLong(),
                                buffer.readUtf(256),
                                buffer.readBoolean(),
                                buffer.readVarInt()
                        )
                )
        );
        // Server-to-client toggle, keyed by protocol version, session and dimension, with a single
        // active flag.
        PayloadTypeRegistry.clientboundPlay().register(
                TERRAIN_SUPPRESSION,
                StreamCodec.of(
                        (buffer, value) -> {
                            buffer.writeVarInt(value.protocolVersion());
                            buffer.writeLong(value.sessionId());
                            buffer.writeUtf(value.dimensionId(), 256);
                            buffer.writeBoolean(value.active());
                        },
                        buffer -> new TerrainSuppressionPayload(
                                buffer.readVarInt(),
                                buffer.readLong(),
                                buffer.readUtf(256),
                                buffer.readBoolean()
                        )
                )
        );
        // Server-to-client vehicle notice. The controlled entity id is written as a varint after
        // the record has raised any negative id to 0.
        PayloadTypeRegistry.clientboundPlay().register(
                VEHICLE_CONTINUITY,
                StreamCodec.of(
                        (buffer, value) -> {
                            buffer.writeVarInt(value.protocolVersion());
                            buffer.writeLong(value.sessionId());
                            buffer.writeUtf(value.dimensionId(), 256);
                            buffer.writeVarInt(value.controlledEntityId());
                            buffer.writeBoolean(value.vehicleControlled());
                        },
                        buffer -> new VehicleContinuityPayload(
                                buffer.readVarInt(),
                                buffer.readLong(),
                                buffer.readUtf(256),
                                buffer.readVarInt(),
                                buffer.readBoolean()
                        )
                )
        );
        // Client-to-server vehicle query. The client vehicle id may be -1 here, which as a varint
        // takes the full five bytes.
        PayloadTypeRegistry.serverboundPlay().register(
                VEHICLE_CONTINUITY_REQUEST,
                StreamCodec.of(
                        (buffer, value) -> {
                            buffer.writeVarInt(value.protocolVersion());
                            buffer.writeLong(value.sessionId());
                            buffer.writeUtf(value.dimensionId(), 256);
                            buffer.writeVarInt(value.expectedVehicleId());
                            buffer.writeVarInt(value.clientVehicleId());
                            buffer.writeBoolean(value.clientEntityPresent());
                        },
                        buffer -> new VehicleContinuityRequestPayload(
                                buffer.readVarInt(),
                                buffer.readLong(),
                                buffer.readUtf(256),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readBoolean()
                        )
                )
        );
        // Client-to-server camera direction, sent as two 4-byte floats for the X and Z components.
        PayloadTypeRegistry.serverboundPlay().register(
                CAMERA_HINT,
                StreamCodec.of(
                        (buffer, value) -> {
                            buffer.writeVarInt(value.protocolVersion());
                            buffer.writeLong(value.sessionId());
                            buffer.writeUtf(value.dimensionId(), 256);
                            buffer.writeFloat(value.directionX());
                            buffer.writeFloat(value.directionZ());
                        },
                        buffer -> new CameraHintPayload(
                                buffer.readVarInt(),
                                buffer.readLong(),
                                buffer.readUtf(256),
                                buffer.readFloat(),
                                buffer.readFloat()
                        )
                )
        );
        // Unlike the other session packets, this one has no protocol version or session id, and it
        // writes the radius before the dimension.
        PayloadTypeRegistry.serverboundPlay().register(
                LOD_STATE,
                StreamCodec.of(
                        (buffer, value) -> {
                            buffer.writeVarInt(value.radiusChunks());
                            buffer.writeUtf(value.dimensionId(), 256);
                        },
                        buffer -> new LodStatePayload(buffer.readVarInt(), buffer.readUtf(256))
                )
        );
        // The bandwidth values travel as 8-byte doubles, followed by one boolean. The record does
        // no normalization, so values are sent as given.
        PayloadTypeRegistry.clientboundPlay().register(
                BANDWIDTH_CAP,
                StreamCodec.of(
                        (buffer, value) -> {
                            buffer.writeDouble(value.bytesPerSecond());
                            buffer.writeDouble(value.peakBytesPerSecond());
                            buffer.writeBoolean(value.coversVanilla());
                        },
                        buffer -> new BandwidthCapPayload(
                                buffer.readDouble(), buffer.readDouble(), buffer.readBoolean())
                )
        );
        // All four ints are always written, even when disabled. The PlayAreaPayload.of factory
        // fills them with zeros when no area exists, so the packet size stays fixed.
        PayloadTypeRegistry.clientboundPlay().register(
                PLAY_AREA,
                StreamCodec.of(
                        (buffer, value) -> {
                            buffer.writeBoolean(value.enabled());
                            buffer.writeInt(value.minX());
                            buffer.writeInt(value.maxX());
                            buffer.writeInt(value.minZ());
                            buffer.writeInt(value.maxZ());
                        },
                        buffer -> new PlayAreaPayload(
                                buffer.readBoolean(), buffer.readInt(), buffer.readInt(),
                                buffer.readInt(), buffer.readInt())
                )
        );
        // Only a single long travels here. The snapshot packet echoes it back so a reply can be
        // matched to its request.
        PayloadTypeRegistry.serverboundPlay().register(
                DIAGNOSTICS_REQUEST,
                StreamCodec.of(
                        (buffer, value) -> buffer.writeLong(value.requestId()),
                        buffer -> new DiagnosticsRequestPayload(buffer.readLong())
                )
        );
        // The 60000-character limit matches the truncation in DiagnosticsSnapshotPayload, so a
        // report built through that record never exceeds what writeUtf accepts.
        PayloadTypeRegistry.clientboundPlay().register(
                DIAGNOSTICS_SNAPSHOT,
                StreamCodec.of(
                        (buffer, value) -> {
                            buffer.writeLong(value.requestId());
                            buffer.writeUtf(value.serverReport(), 60000);
                        },
                        buffer -> new DiagnosticsSnapshotPayload(
                                buffer.readLong(),
                                buffer.readUtf(60000)
                        )
                )
        );
        // Both enums travel as single bytes through their explicit wire ids. An unknown byte makes
        // byWireId throw during decoding, and the packet is then not delivered as a payload.
        PayloadTypeRegistry.clientboundPlay().register(
                CLIENT_CONTROL,
                StreamCodec.of(
                        (buffer, value) -> {
                            buffer.writeByte(value.target().wireId());
                            buffer.writeByte(value.action().wireId());
                        },
                        buffer -> new ClientControlPayload(
                                ClientControlTarget.byWireId(buffer.readUnsignedByte()),
                                ClientControlAction.byWireId(buffer.readUnsignedByte())
                        )
                )
        );
    }

    /**
     * Carries one compressed surface chunk. The fields mirror SurfaceChunkRecord, except that the
     * compression is reduced to its numeric id.
     */
    public record SurfaceChunkPayload(
            int chunkX,
            int chunkZ,
            int revision,
            int recordVersion,
            int sectionMask,
            int compressionId,
            int uncompressedLength,
            int checksum,
            byte state,
            byte[] compressed
    ) implements CustomPacketPayload {
        /**
         * The array is cloned so that later changes to the caller's array do not alter the
         * payload. A null array fails here with a NullPointerException.
         */
        public SurfaceChunkPayload {
            compressed = compressed.clone();
        }

        /**
         * Copies every field across and stores the compression as its id. The constructor then
         * clones the array again.
         */
        public static SurfaceChunkPayload fromRecord(SurfaceChunkRecord record) {
            return new SurfaceChunkPayload(
                    record.chunkX(),
                    record.chunkZ(),
                    record.revision(),
                    record.recordVersion(),
                    record.sectionMask(),
                    record.compression().id(),
                    record.uncompressedLength(),
                    record.checksum(),
                    record.state(),
                    record.compressed()
            );
        }

        /**
         * Rebuilds the record and resolves the id with SurfaceCompression.byId. The payload's own
         * array is passed directly instead of a copy through the accessor.
         */
        public SurfaceChunkRecord toRecord() throws IOException {
            return new SurfaceChunkRecord(
                    chunkX,
                    chunkZ,
                    revision,
                    recordVersion,
                    sectionMask,
                    SurfaceCompression.byId(compressionId),
                    uncompressedLength,
                    checksum,
                    state,
                    compressed
            );
        }

        /**
         * Reads the length directly, which avoids the full copy that compressed() would make.
         */
        public int compressedLength() {
            return compressed.length;
        }

        /** Deterministic estimate of this payload as a vanilla custom packet. */
        public int estimatedWireBytes() {
            // For example, a 1000-byte compressed array estimates to 1000 + 62 = 1062 bytes.
            return compressed.length + SURFACE_WIRE_OVERHEAD_BYTES;
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return SURFACE_CHUNK;
        }

        /**
         * Overrides the record accessor to return a copy, so callers can never mutate the stored
         * bytes.
         */
        public byte[] compressed() {
            return Arrays.copyOf(compressed, compressed.length);
        }
    }

    /**
     * Server-to-client flight state for one session and dimension.
     */
    public record FlightModePayload(
            int protocolVersion,
            long sessionId,
            String dimensionId,
            HvsFlightState state,
            float speedBlocksPerSecond
    ) implements CustomPacketPayload {
        /**
         * The decoder also calls this constructor, so received values are normalized the same way
         * as locally built ones.
         */
        public FlightModePayload {
            if (dimensionId == null) {
                dimensionId = "";
            }
            if (dimensionId.length() > 256) {
                dimensionId = dimensionId.substring(0, 256);
            }
            // A missing state becomes NORMAL_WORLD. This keeps the encoder's state().wireId() call
            // from hitting null.
            if (state == null) {
                state = HvsFlightState.NORMAL_WORLD;
            }
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return FLIGHT_MODE;
        }
    }

    /**
     * Client-to-server readiness report for the flight renderer.
     */
    public record FlightReadyPayload(
            int protocolVersion,
            long sessionId,
            String dimensionId,
            boolean rendererReady,
            int cachedChunks,
            int localChunks
    ) implements CustomPacketPayload {
        public FlightReadyPayload {
            if (dimensionId == null) {
                dimensionId = "";
            }
            if (dimensionId.length() > 256) {
                dimensionId = dimensionId.substring(0, 256);
            }
            // Clamps both counts to 0 to 8192. For example, 10000 becomes 8192 and -3 becomes 0.
            cachedChunks = Math.max(0, Math.min(cachedChunks, 8192));
            localChunks = Math.max(0, Math.min(localChunks, 8192));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return FLIGHT_READY;
        }
    }

    /**
     * Client-to-server report for restoring from flight.
     */
    public record FlightRestoreReadyPayload(
            int protocolVersion,
            long sessionId,
            String dimensionId,
            boolean centerLoaded,
            int nearbyFullChunks
    ) implements CustomPacketPayload {
        public FlightRestoreReadyPayload {
            if (dimensionId == null) {
                dimensionId = "";
            }
            if (dimensionId.length() > 256) {
                dimensionId = dimensionId.substring(0, 256);
            }
            // Clamps the count to 0 to 25. For example, 30 becomes 25.
            nearbyFullChunks = Math.max(0, Math.min(nearbyFullChunks, 25));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return FLIGHT_RESTORE_READY;
        }
    }

    /**
     * Server-to-client bandwidth figures. There is no compact constructor, so NaN or negative
     * values pass through unchanged.
     */
    public record BandwidthCapPayload(
            double bytesPerSecond,
            double peakBytesPerSecond,
            boolean coversVanilla
    ) implements CustomPacketPayload {
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return BANDWIDTH_CAP;
        }
    }

    /** Play-area bounds sent to the client; disabled when no area is set. */
    public record PlayAreaPayload(
            boolean enabled, int minX, int maxX, int minZ, int maxZ
    ) implements CustomPacketPayload {
        /**
         * A null area becomes a disabled payload with all four bounds set to zero.
         */
        public static PlayAreaPayload of(HvsPlayArea.Bounds area) {
            return area == null
                    ? new PlayAreaPayload(false, 0, 0, 0, 0)
                    : new PlayAreaPayload(true, area.minX(), area.maxX(), area.minZ(), area.maxZ());
        }

        /**
         * Returns null when the payload is disabled. It also returns null when the
         * HvsPlayArea.Bounds constructor rejects the four values with IllegalArgumentException, so
         * a malformed packet reads as having no area instead of throwing.
         */
        public HvsPlayArea.Bounds bounds() {
            if (!enabled) {
                return null;
            }
            try {
                return new HvsPlayArea.Bounds(minX, maxX, minZ, maxZ);
            } catch (IllegalArgumentException malformed) {
                return null;
            }
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return PLAY_AREA;
        }
    }

    /**
     * Session-scoped on/off signal. Only the dimension id is normalized.
     */
    public record TerrainSuppressionPayload(
            int protocolVersion,
            long sessionId,
            String dimensionId,
            boolean active
    ) implements CustomPacketPayload {
        public TerrainSuppressionPayload {
            if (dimensionId == null) {
                dimensionId = "";
            }
            if (dimensionId.length() > 256) {
                dimensionId = dimensionId.substring(0, 256);
            }
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TERRAIN_SUPPRESSION;
        }
    }

    /**
     * Server-to-client description of the controlled entity.
     */
    public record VehicleContinuityPayload(
            int protocolVersion,
            long sessionId,
            String dimensionId,
            int controlledEntityId,
            boolean vehicleControlled
    ) implements CustomPacketPayload {
        public VehicleContinuityPayload {
            if (dimensionId == null) {
                dimensionId = "";
            }
            if (dimensionId.length() > 256) {
                dimensionId = dimensionId.substring(0, 256);
            }
            // A negative entity id is raised to 0. For example, -7 becomes 0.
            controlledEntityId = Math.max(0, controlledEntityId);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return VEHICLE_CONTINUITY;
        }
    }

    /**
     * Client-to-server query comparing the expected vehicle with the client's own view of it.
     */
    public record VehicleContinuityRequestPayload(
            int protocolVersion,
            long sessionId,
            String dimensionId,
            int expectedVehicleId,
            int clientVehicleId,
            boolean clientEntityPresent
    ) implements CustomPacketPayload {
        public VehicleContinuityRequestPayload {
            if (dimensionId == null) {
                dimensionId = "";
            }
            if (dimensionId.length() > 256) {
                dimensionId = dimensionId.substring(0, 256);
            }
            // The two ids have different floors. The expected id is at least 0, but the client id
            // may stay at -1, so -1 remains distinct from 0. For example, -5 becomes -1 for the
            // client id and 0 for the expected id.
            expectedVehicleId = Math.max(0, expectedVehicleId);
            clientVehicleId = Math.max(-1, clientVehicleId);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return VEHICLE_CONTINUITY_REQUEST;
        }
    }

    /** Horizontal view direction of the client camera. */
    public record CameraHintPayload(
            int protocolVersion,
            long sessionId,
            String dimensionId,
            float directionX,
            float directionZ
    ) implements CustomPacketPayload {
        /**
         * Only the dimension id is normalized. The direction components are kept as given,
         * including non-finite values.
         */
        public CameraHintPayload {
            if (dimensionId == null) {
                dimensionId = "";
            }
            if (dimensionId.length() > 256) {
                dimensionId = dimensionId.substring(0, 256);
            }
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return CAMERA_HINT;
        }
    }

    /** Client LOD radius for a dimension, clamped to 0..MAX_LOD_RADIUS_CHUNKS. */
    public record LodStatePayload(
            int radiusChunks,
            String dimensionId
    ) implements CustomPacketPayload {
        /**
         * The radius is clamped before it is stored, so the encoder never writes a value outside 0
         * to 64.
         */
        public LodStatePayload {
            if (dimensionId == null) {
                dimensionId = "";
            }
            if (dimensionId.length() > 256) {
                dimensionId = dimensionId.substring(0, 256);
            }
            // For example, 100 becomes 64 and -1 becomes 0.
            radiusChunks = Math.max(0, Math.min(MAX_LOD_RADIUS_CHUNKS, radiusChunks));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return LOD_STATE;
        }
    }

    /** Client-to-server diagnostics request; the id correlates the reply. */
    public record DiagnosticsRequestPayload(long requestId)
            implements CustomPacketPayload {
        /**
         * The request id is the only field and is not validated.
         */
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return DIAGNOSTICS_REQUEST;
        }
    }

    /** Server diagnostics report, truncated to 60000 characters. */
    public record DiagnosticsSnapshotPayload(
            long requestId,
            String serverReport
    ) implements CustomPacketPayload {
        /**
         * A null report becomes an empty string, and anything past 60000 characters is cut off.
         * For example, a 70000-character report keeps its first 60000.
         */
        public DiagnosticsSnapshotPayload {
            if (serverReport == null) {
                serverReport = "";
            }
            if (serverReport.length() > 60000) {
                serverReport = serverReport.substring(0, 60000);
            }
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return DIAGNOSTICS_SNAPSHOT;
        }
    }

    /**
     * Identifies the client feature being controlled. Its wire ids are fixed numbers rather than
     * ordinals, so reordering the constants does not change the wire format.
     */
    public enum ClientControlTarget {
        CLIENT_CACHE(0),
        STATISTICS(1);

        private final int wireId;

        ClientControlTarget(int wireId) {
            this.wireId = wireId;
        }

        public int wireId() {
            return wireId;
        }

        /**
         * The switch maps only 0 and 1. Any other byte throws IllegalArgumentException, which
         * makes decoding of the control packet fail.
         */
        public static ClientControlTarget byWireId(int wireId) {
            return switch (wireId) {
                case 0 -> CLIENT_CACHE;
                case 1 -> STATISTICS;
                default -> throw new IllegalArgumentException(
                        "Unknown HVS client-control target " + wireId
                );
            };
        }
    }

    /**
     * Identifies the operation applied to the target. Its wire ids are set explicitly, just like
     * those of the target enum.
     */
    public enum ClientControlAction {
        QUERY(0),
        ENABLE(1),
        DISABLE(2);

        private final int wireId;

        ClientControlAction(int wireId) {
            this.wireId = wireId;
        }

        public int wireId() {
            return wireId;
        }

        /**
         * The switch maps only 0, 1 and 2. For example, a byte of 3 throws
         * IllegalArgumentException.
         */
        public static ClientControlAction byWireId(int wireId) {
            return switch (wireId) {
                case 0 -> QUERY;
                case 1 -> ENABLE;
                case 2 -> DISABLE;
                default -> throw new IllegalArgumentException(
                        "Unknown HVS client-control action " + wireId
                );
            };
        }
    }

    /** Server-to-client control of a client-side feature. */
    public record ClientControlPayload(
            ClientControlTarget target,
            ClientControlAction action
    ) implements CustomPacketPayload {
        /**
         * Rejects null parts at construction. This ensures the encoder's target().wireId() and
         * action().wireId() calls always have a value.
         */
        public ClientControlPayload {
            if (target == null) {
                throw new IllegalArgumentException("target must not be null");
            }
            if (action == null) {
                throw new IllegalArgumentException("action must not be null");
            }
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return CLIENT_CONTROL;
        }
    }
}
