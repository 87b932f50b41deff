/*
 * Registers the `/hvs` command tree and runs the surface prebake job that converts every
 * dimension's region files into the surface database. Most subcommands hand off to other runtime
 * services or to networking settings. Bake commands, by contrast, are handled here. `start`
 * collects one spec per dimension that has a region folder, publishes a new `Job`, and launches a
 * daemon coordinator thread that bakes the dimensions one after another. The coordinator writes
 * progress into the shared `Job` fields. `status`, `cancel` and `diagnosticStatus` read a snapshot
 * of the `job` reference and report on it. Cancellation is cooperative: it only sets the job's
 * flag, which the coordinator and the baker poll.
 */
package dev.vuy.hvs.runtime;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.vuy.hvs.HighVelocityStreamingMod;
import dev.vuy.hvs.bake.SurfaceRegionBaker;
import dev.vuy.hvs.network.HvsNetworking;
import dev.vuy.hvs.surface.SurfaceCompression;
import dev.vuy.hvs.surface.SurfaceStoragePaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

public final class SurfacePrebakeService {
    /**
     * Single shared instance; the constructor is private, so all command handlers and the
     * lifecycle hook act on this one `job` slot.
     */
    public static final SurfacePrebakeService INSTANCE = new SurfacePrebakeService();

    /**
     * Most recent job, running or finished; null until the first bake starts. It is volatile so
     * command threads see the reference the coordinator was given, and `start` replaces it only
     * when no unfinished job exists.
     */
    private volatile Job job;

    private SurfacePrebakeService() {
    }

    /**
     * Hooks both registrations into Fabric events, so calling this once during mod init is enough;
     * calling it twice would register every handler twice.
     */
    public void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) -> registerCommands(dispatcher));
        // On server stop, only the cancel flag is raised; nothing waits for the coordinator, which
        // is a daemon thread and stops at its next cancel check or with the JVM.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Read once into a local so a concurrent `start` swapping `job` cannot make the null
            // check and the `set` act on different jobs.
            Job current = this.job;
            if (current != null) {
                current.cancelled.set(true);
            }
        });
    }

    /**
     * Builds one literal tree rooted at `hvs`. The admin branches each carry the gamemaster
     * permission check, and their children are reachable only through them, so the check also
     * gates `bake status`, `refresh cancel` and the like. `clientcache` and `stat` have no
     * requirement, but they need a player source.
     */
    void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Built as its own node because its children are added in a loop, one literal per
        // `PlanMode` constant, using the mode's `id()` as the word typed.
        var pmode = Commands.literal("pmode")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(context -> planMode(context.getSource()));

        // `mode` is effectively final per iteration, so each lambda captures its own constant;
        // adding a `PlanMode` value adds a subcommand here automatically.
        for (var mode : SurfaceStreamingScheduler.PlanMode.values()) {
            pmode.then(Commands.literal(mode.id())
                    .executes(context -> setPlanMode(context.getSource(), mode)));
        }

        dispatcher.register(Commands.literal("hvs")
                .then(Commands.literal("enable")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(context -> setHighSpeedEnabled(context.getSource(), true)))
                .then(Commands.literal("disable")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(context -> setHighSpeedEnabled(context.getSource(), false)))
                .then(Commands.literal("bake")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(context -> start(context.getSource(), false))
                        .then(Commands.literal("force")
                                .executes(context -> start(context.getSource(), true)))
                        .then(Commands.literal("status")
                                .executes(context -> status(context.getSource())))
                        .then(Commands.literal("cancel")
                                .executes(context -> cancel(context.getSource()))))
                .then(Commands.literal("refresh")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(0, SurfaceRefreshService.MAX_RADIUS_CHUNKS))
                                .executes(context -> SurfaceRefreshService.INSTANCE.start(context.getSource(), IntegerArgumentType.getInteger(context, "radius"))))
                        .then(Commands.argument("from", ColumnPosArgument.columnPos())
                                .then(Commands.argument("to", ColumnPosArgument.columnPos())
                                        .executes(context -> SurfaceRefreshService.INSTANCE.startArea(
                                                context.getSource(),
                                                ColumnPosArgument.getColumnPos(context, "from"),
                                                ColumnPosArgument.getColumnPos(context, "to")))))
                        .then(Commands.literal("status")
                                .executes(context -> SurfaceRefreshService.INSTANCE.status(context.getSource())))
                        .then(Commands.literal("cancel")
                                .executes(context -> SurfaceRefreshService.INSTANCE.cancel(context.getSource()))))
                .then(Commands.literal("border")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(context -> HvsPlayAreaService.INSTANCE.show(context.getSource()))
                        .then(Commands.literal("size")
                                .then(Commands.argument("xKm", DoubleArgumentType.doubleArg(0.01D, 59_999.0D))
                                        .then(Commands.argument("zKm", DoubleArgumentType.doubleArg(0.01D, 59_999.0D))
                                                .executes(context -> HvsPlayAreaService.INSTANCE.size(
                                                        context.getSource(),
                                                        DoubleArgumentType.getDouble(context, "xKm"),
                                                        DoubleArgumentType.getDouble(context, "zKm"),
                                                        null))
                                                .then(Commands.argument("center", ColumnPosArgument.columnPos())
                                                        .executes(context -> HvsPlayAreaService.INSTANCE.size(
                                                                context.getSource(),
                                                                DoubleArgumentType.getDouble(context, "xKm"),
                                                                DoubleArgumentType.getDouble(context, "zKm"),
                                                                ColumnPosArgument.getColumnPos(context, "center")))))))
                        .then(Commands.literal("corners")
                                .then(Commands.argument("from", ColumnPosArgument.columnPos())
                                        .then(Commands.argument("to", ColumnPosArgument.columnPos())
                                                .executes(context -> HvsPlayAreaService.INSTANCE.corners(
                                                        context.getSource(),
                                                        ColumnPosArgument.getColumnPos(context, "from"),
                                                        ColumnPosArgument.getColumnPos(context, "to"))))))
                        .then(Commands.literal("off")
                                .executes(context -> HvsPlayAreaService.INSTANCE.off(context.getSource())))
                        .then(Commands.literal("reset")
                                .executes(context -> HvsPlayAreaService.INSTANCE.reset(context.getSource()))))
                .then(Commands.literal("compact")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(context -> SurfaceCompactService.INSTANCE.start(context.getSource()))
                        .then(Commands.literal("status")
                                .executes(context -> SurfaceCompactService.INSTANCE.status(context.getSource())))
                        .then(Commands.literal("cancel")
                                .executes(context -> SurfaceCompactService.INSTANCE.cancel(context.getSource()))))
                .then(Commands.literal("bandwidth")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(context -> bandwidth(context.getSource()))
                        .then(Commands.literal("default")
                                .executes(context -> setBandwidth(context.getSource(), 900.0D)))
                        .then(Commands.argument("kib", DoubleArgumentType.doubleArg(64.0D, 1024.0D * 1024.0D))
                                .executes(context -> setBandwidth(
                                        context.getSource(),
                                        DoubleArgumentType.getDouble(context, "kib")))))
                .then(pmode)
                .then(Commands.literal("clientcache")
                        .executes(context -> sendClientControl(context.getSource(), HvsNetworking.ClientControlTarget.CLIENT_CACHE, HvsNetworking.ClientControlAction.QUERY))
                        .then(Commands.literal("true")
                                .executes(context -> sendClientControl(context.getSource(), HvsNetworking.ClientControlTarget.CLIENT_CACHE, HvsNetworking.ClientControlAction.ENABLE)))
                        .then(Commands.literal("false")
                                .executes(context -> sendClientControl(context.getSource(), HvsNetworking.ClientControlTarget.CLIENT_CACHE, HvsNetworking.ClientControlAction.DISABLE))))
                .then(Commands.literal("stat")
                        .executes(context -> sendClientControl(context.getSource(), HvsNetworking.ClientControlTarget.STATISTICS, HvsNetworking.ClientControlAction.QUERY))
                        .then(Commands.literal("enable")
                                .executes(context -> sendClientControl(context.getSource(), HvsNetworking.ClientControlTarget.STATISTICS, HvsNetworking.ClientControlAction.ENABLE)))
                        .then(Commands.literal("disable")
                                .executes(context -> sendClientControl(context.getSource(), HvsNetworking.ClientControlTarget.STATISTICS, HvsNetworking.ClientControlAction.DISABLE)))));
        // Logged once per registration pass, so a server that re-registers commands logs it again.
        HighVelocityStreamingMod.LOGGER.info("HVS commands registered: admin=/hvs enable|disable|bake|refresh|compact|border|bandwidth|pmode, client=/hvs clientcache|stat");
    }

    /**
     * The cap is stored in bytes per second; it is shown both in KiB and MiB. For example, 921600
     * B/s gives 921600/1024 = 900.0 KiB and 900/1024 = 0.88 MiB.
     */
    private int bandwidth(CommandSourceStack source) {
        double kib = HvsNetworking.surfaceBytesPerSecondCap() / 1024.0D;
        source.sendSuccess(() -> HvsText.of(
                "highvelocitystreaming.bandwidth.current",
                String.format(Locale.ROOT, "%.1f", kib),
                String.format(Locale.ROOT, "%.2f", kib / 1024.0D)), false);
        // Brigadier treats a positive return as success; every handler here returns 1 on success
        // and 0 after sending a failure.
        return 1;
    }

    /**
     * The argument is already bounded by the command to 64 KiB up to 1024*1024 KiB. The `default`
     * literal passes 900.
     */
    private int setBandwidth(CommandSourceStack source, double kibPerSecond) {
        // Captured before the setter runs so the message can show the old and new values side by
        // side.
        double previousKib = HvsNetworking.surfaceBytesPerSecondCap() / 1024.0D;
        // The reported value is taken from the setter's return, in bytes, rather than echoing
        // `kibPerSecond`, so the message shows whatever the networking layer actually stored.
        double kib = HvsNetworking.setSurfaceBytesPerSecondCapKib(kibPerSecond) / 1024.0D;
        // Connected clients are told the new cap right away rather than waiting for a later
        // update.
        HvsRuntime.INSTANCE.broadcastBandwidthCap(source.getServer());
        HighVelocityStreamingMod.LOGGER.info("HVS surface bandwidth cap set to {} KiB/s (was {} KiB/s)", kib, previousKib);
        // Passing true to `sendSuccess` also echoes the change to other operators, unlike the
        // read-only queries, which pass false.
        source.sendSuccess(() -> HvsText.of(
                "highvelocitystreaming.bandwidth.changed",
                String.format(Locale.ROOT, "%.1f", previousKib),
                String.format(Locale.ROOT, "%.1f", kib)), true);
        return 1;
    }

    /**
     * Shows the active mode's id, its translated description and the current bandwidth cap rounded
     * to whole KiB.
     */
    private int planMode(CommandSourceStack source) {
        var mode = HvsRuntime.INSTANCE.planMode();
        double kib = HvsNetworking.surfaceBytesPerSecondCap() / 1024.0D;
        source.sendSuccess(() -> HvsText.of(
                "highvelocitystreaming.pmode.current",
                mode.id(),
                HvsText.of(planModeKey(mode)),
                String.format(Locale.ROOT, "%.0f", kib)), false);
        return 1;
    }

    /**
     * The setter returns the mode that was active before, which the message shows as "from".
     */
    private int setPlanMode(CommandSourceStack source, SurfaceStreamingScheduler.PlanMode mode) {
        var previous = HvsRuntime.INSTANCE.setPlanMode(mode);
        // The cap is broadcast and then read back after the mode switch, so the message reports
        // the value in force under the new mode.
        HvsRuntime.INSTANCE.broadcastBandwidthCap(source.getServer());
        double kib = HvsNetworking.surfaceBytesPerSecondCap() / 1024.0D;
        source.sendSuccess(() -> HvsText.of(
                "highvelocitystreaming.pmode.changed",
                previous.id(),
                mode.id(),
                HvsText.of(planModeKey(mode)),
                String.format(Locale.ROOT, "%.0f", kib)), true);
        return 1;
    }

    /**
     * A switch expression over the enum must cover every constant, so adding a `PlanMode` value
     * without a case here fails to compile instead of showing a missing key.
     */
    private static String planModeKey(SurfaceStreamingScheduler.PlanMode mode) {
        return switch (mode) {
            case LOW -> "highvelocitystreaming.pmode.low";
            case MEDIUM -> "highvelocitystreaming.pmode.medium";
            case HIGH -> "highvelocitystreaming.pmode.high";
        };
    }

    /**
     * `changed` is false when the runtime was already in the requested state. Enabled and changed
     * give four message keys; for example, `/hvs enable` while already enabled yields
     * `highspeed.enabled.unchanged`.
     */
    private int setHighSpeedEnabled(CommandSourceStack source, boolean enabled) {
        boolean changed = HvsRuntime.INSTANCE.setHighSpeedEnabled(source.getServer(), enabled);
        String key = enabled
                ? (changed ? "highvelocitystreaming.highspeed.enabled"
                        : "highvelocitystreaming.highspeed.enabled.unchanged")
                : (changed ? "highvelocitystreaming.highspeed.disabled"
                        : "highvelocitystreaming.highspeed.disabled.unchanged");
        source.sendSuccess(() -> HvsText.of(key), true);
        return 1;
    }

    /**
     * Sends a control packet that the player's own client acts on. `QUERY`, `ENABLE` and `DISABLE`
     * are interpreted client-side, so the server reports nothing beyond delivery.
     */
    private int sendClientControl(
            CommandSourceStack source,
            HvsNetworking.ClientControlTarget target,
            HvsNetworking.ClientControlAction action
    ) throws CommandSyntaxException {
        // Throws a `CommandSyntaxException` when the command comes from the console or a command
        // block, which Brigadier reports as a command error.
        ServerPlayer player = source.getPlayerOrException();
        // Clients that never registered the control channel would not understand the packet, so
        // the command fails with a message instead of sending it.
        if (!ServerPlayNetworking.canSend(player, HvsNetworking.CLIENT_CONTROL)) {
            source.sendFailure(HvsText.of("highvelocitystreaming.clientcontrol.unavailable"));
            return 0;
        }
        ServerPlayNetworking.send(player, new HvsNetworking.ClientControlPayload(target, action));
        return 1;
    }

    /**
     * Synchronized so two operators issuing `bake` at once cannot both pass the running check and
     * each launch a coordinator. A finished job, including a cancelled or failed one, is simply
     * replaced.
     */
    private synchronized int start(CommandSourceStack source, boolean force) {
        if (job != null && !job.finished) {
            source.sendFailure(HvsText.of("highvelocitystreaming.prebake.already_running"));
            return 0;
        }
        MinecraftServer server = source.getServer();
        Path worldRoot = server.getWorldPath(LevelResource.ROOT);
        // Output goes under the game directory rather than the world folder, with one subfolder
        // per dimension named by `SurfaceStoragePaths`.
        Path outputRoot = FabricLoader.getInstance().getGameDir().resolve("surface-flight-db");
        ArrayList<DimensionSpec> dimensions = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            ResourceKey<Level> dimension = level.dimension();
            // Each dimension's region folder is resolved through vanilla's storage layout;
            // dimensions that have no `region` directory yet are skipped entirely.
            Path input = DimensionType.getStorageFolder(dimension, worldRoot).resolve("region");
            if (!Files.isDirectory(input)) {
                continue;
            }
            Path output = outputRoot.resolve(SurfaceStoragePaths.dimensionStorageName(dimension));
            // The live pipeline is captured now and may be null for dimensions with no active
            // pipeline; the invalidation callback in `run` checks for that.
            dimensions.add(new DimensionSpec(
                    dimension,
                    input,
                    output,
                    HvsRuntime.INSTANCE.existingPipeline(dimension)));
        }
        // Nothing is published and no thread starts when no dimension had region files, so
        // `status` keeps reporting the previous job.
        if (dimensions.isEmpty()) {
            source.sendFailure(HvsText.of("highvelocitystreaming.prebake.no_regions"));
            return 0;
        }
        // One worker per available processor, never less than one, passed through to the parallel
        // baker.
        int workers = Math.max(1, Runtime.getRuntime().availableProcessors());
        Job created = new Job(force, workers, dimensions);
        // Published before the thread starts, so a `status` or `cancel` that arrives immediately
        // already finds the new job.
        this.job = created;
        Thread coordinator = new Thread(() -> run(server, source, created), "HVS-prebake-coordinator");
        // Daemon, so an unfinished bake never keeps the JVM alive after the server shuts down.
        coordinator.setDaemon(true);
        created.coordinator = coordinator;
        coordinator.start();
        source.sendSuccess(() -> HvsText.of(
                force ? "highvelocitystreaming.prebake.started.force"
                        : "highvelocitystreaming.prebake.started.incremental",
                dimensions.size(),
                workers), false);
        source.sendSuccess(() -> HvsText.of(
                "highvelocitystreaming.prebake.output",
                outputRoot.toAbsolutePath().toString()), false);
        return 1;
    }

    /**
     * Runs on the coordinator thread and bakes dimensions in list order. The final outcome is
     * always reported from `finally`, on the server thread, whether the job completed, was
     * cancelled or threw.
     */
    private void run(MinecraftServer server, CommandSourceStack source, Job running) {
        try {
            for (DimensionSpec spec : running.dimensions) {
                // Cancellation is checked between dimensions as well as inside the baker, so a
                // cancel issued during one dimension never starts the next.
                if (running.cancelled.get()) {
                    return;
                }
                // Per-dimension progress is reset before baking so `status` does not show the
                // previous dimension's region counts under the new name.
                running.dimension = spec.dimension().identifier().toString();
                running.dimensionCompletedRegions = 0;
                running.dimensionPendingRegions = 0;
                // Blocks until the whole dimension directory is done or cancelled, compressing
                // output with ZSTD. With `force` false the baker may skip regions, which are then
                // counted in `skippedRegions`.
                SurfaceRegionBaker.ParallelResult result = SurfaceRegionBaker.bakeDirectoryParallel(
                        spec.input(),
                        spec.output(),
                        spec.dimension(),
                        SurfaceCompression.ZSTD,
                        running.force,
                        running.workers,
                        running.cancelled::get,
                        (x, z) -> {
                            // Called per baked region with its coordinates; when the dimension had
                            // a live pipeline at start, that pipeline is told to invalidate that
                            // region.
                            if (spec.pipeline() != null) {
                                spec.pipeline().invalidatePrebakedRegion(x, z);
                            }
                        },
                        progress -> {
                            // Chunk counts are cumulative across all dimensions baked so far
                            running.dimensionCompletedRegions = progress.completedRegions();
                            // These are per-dimension counts, unlike the chunk totals below.
                            running.dimensionPendingRegions = progress.pendingRegions();
                            // Adds the current dimension's running chunk count to everything
                            // finished earlier. For example, 5000 chunks from the first dimension
                            // plus a progress report of 1200 shows 6200.
                            running.convertedChunks = running.completedChunksBeforeDimension + progress.chunks();
                            running.failedChunks = running.failedChunksBeforeDimension + progress.failedChunks();
                        });
                // After a dimension finishes, its final result is folded into the job totals.
                running.discoveredRegions += result.discoveredRegions();
                running.convertedRegions += result.convertedRegions();
                running.skippedRegions += result.skippedRegions();
                running.failedRegions += result.failedRegions();
                // The "before" counters advance only here, so the next dimension's progress
                // reports stack on top of them.
                running.completedChunksBeforeDimension += result.chunks();
                running.failedChunksBeforeDimension += result.failedChunks();
                // Resets the visible totals to the exact sums, replacing the last progress
                // snapshot, which may lag the final result.
                running.convertedChunks = running.completedChunksBeforeDimension;
                running.failedChunks = running.failedChunksBeforeDimension;
                running.inputBytes += result.inputBytes();
                running.outputBytes += result.outputBytes();
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and treats the interruption as a cancel, so it is
            // reported as cancelled rather than failed.
            Thread.currentThread().interrupt();
            running.cancelled.set(true);
        } catch (Throwable failure) {
            // Any other throwable ends the whole job, including dimensions not yet reached. Its
            // `toString()` is kept for the final message.
            running.failure = failure.toString();
            HighVelocityStreamingMod.LOGGER.error("HVS prebake job failed", failure);
        } finally {
            // `finishedNanos` is written before the volatile `finished`, so a reader that sees
            // `finished` true also sees the end time used for elapsed seconds.
            running.finishedNanos = System.nanoTime();
            running.finished = true;
            // Chat output is queued to the server thread. Failure takes priority over
            // cancellation, so a job that both failed and was cancelled reports the failure.
            server.execute(() -> {
                if (running.failure != null) {
                    source.sendFailure(HvsText.of("highvelocitystreaming.prebake.failed", running.failure));
                } else if (running.cancelled.get()) {
                    source.sendSuccess(() -> HvsText.of(
                            "highvelocitystreaming.prebake.cancelled",
                            running.convertedChunks), false);
                } else {
                    source.sendSuccess(() -> HvsText.of(
                            "highvelocitystreaming.prebake.complete",
                            running.convertedChunks,
                            running.convertedRegions,
                            running.skippedRegions,
                            running.failedRegions,
                            String.format(Locale.ROOT, "%.2f", running.outputBytes / 1_048_576.0D)), false);
                }
            });
        }
    }

    /**
     * Reports on the current job in two lines: live progress with the elapsed time, then the
     * region and byte totals. It is safe to call at any time from the command thread.
     */
    private int status(CommandSourceStack source) {
        Job current = this.job;
        if (current == null) {
            source.sendSuccess(() -> HvsText.of("highvelocitystreaming.prebake.never_run"), false);
            return 1;
        }
        // Measured from job creation to finishedNanos, or to now while the job is still running.
        long endNanos = current.finished ? current.finishedNanos : System.nanoTime();
        // For example, a job started 90.5 billion nanoseconds ago shows `elapsed=90.5s`.
        double seconds = (endNanos - current.startedNanos) / 1_000_000_000.0D;
        String details = String.format(
                Locale.ROOT,
                "dimension=%s regions=%d/%d chunks=%d failedChunks=%d workers=%d elapsed=%.1fs",
                current.dimension == null ? "starting" : current.dimension,
                current.dimensionCompletedRegions,
                current.dimensionPendingRegions,
                current.convertedChunks,
                current.failedChunks,
                current.workers,
                seconds);
        // A finished job is labeled cancelled only if its flag is set; a job that ended with a
        // failure is labeled finished here, and the failure text appears only in the completion
        // message.
        String key = current.finished
                ? (current.cancelled.get() ? "highvelocitystreaming.prebake.status.cancelled"
                        : "highvelocitystreaming.prebake.status.finished")
                : "highvelocitystreaming.prebake.status.running";
        source.sendSuccess(() -> HvsText.of(key, details), false);
        source.sendSuccess(() -> HvsText.of(
                "highvelocitystreaming.prebake.totals",
                String.format(Locale.ROOT,
                        "convertedRegions=%d skipped=%d failedRegions=%d input=%.2f MiB output=%.2f MiB",
                        current.convertedRegions,
                        current.skippedRegions,
                        current.failedRegions,
                        current.inputBytes / 1_048_576.0D,
                        current.outputBytes / 1_048_576.0D)), false);
        return 1;
    }

    /**
     * Only requests cancellation. The job keeps `finished` false until the coordinator reaches its
     * `finally`, so `status` may still say running for a while, and a new `start` is refused until
     * then.
     */
    private int cancel(CommandSourceStack source) {
        Job current = this.job;
        if (current == null || current.finished) {
            source.sendFailure(HvsText.of("highvelocitystreaming.prebake.not_running"));
            return 0;
        }
        current.cancelled.set(true);
        source.sendSuccess(() -> HvsText.of("highvelocitystreaming.prebake.cancelling"), false);
        return 1;
    }

    /**
     * Single-line plain-text summary, not translated. Before the first dimension starts,
     * `dimension` prints as null.
     */
    public String diagnosticStatus() {
        Job current = this.job;
        if (current == null) {
            return "prebake=never-run";
        }
        return "prebake=" + (current.finished ? "finished" : "running")
                + " dimension=" + current.dimension
                + " regions=" + current.dimensionCompletedRegions + "/" + current.dimensionPendingRegions
                + " chunks=" + current.convertedChunks
                + " workers=" + current.workers
                + " cancelled=" + current.cancelled.get();
    }

    /**
     * One dimension's work: the source region folder, the output folder and the live pipeline
     * captured at start, which may be null.
     */
    private record DimensionSpec(ResourceKey<Level> dimension, Path input, Path output, SurfaceRuntimePipeline pipeline) {
    }

    /**
     * Mutable progress record shared between the coordinator, which writes it, and command
     * handlers, which only read it. Fields are volatile so readers see recent values without
     * locking. Readers may combine values from different moments, so a status line is a
     * best-effort snapshot.
     */
    private static final class Job {
        final boolean force;
        final int workers;
        final List<DimensionSpec> dimensions;
        /**
         * Set by `cancel`, by server stop or by an interrupt. Polled between dimensions and,
         * through the supplier passed to the baker, during a dimension.
         */
        final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Taken at construction, which happens just before the coordinator thread starts.
         */
        final long startedNanos = System.nanoTime();
        volatile Thread coordinator;
        volatile boolean finished;
        volatile long finishedNanos;
        volatile String dimension;
        volatile int dimensionCompletedRegions;
        volatile int dimensionPendingRegions;
        volatile int discoveredRegions;
        volatile int convertedRegions;
        volatile int skippedRegions;
        volatile int failedRegions;
        volatile int convertedChunks;
        volatile int failedChunks;
        /**
         * Job totals from dimensions already finished; progress callbacks add the current
         * dimension's partial counts to these.
         */
        volatile int completedChunksBeforeDimension;
        volatile int failedChunksBeforeDimension;
        volatile long inputBytes;
        volatile long outputBytes;
        /**
         * Null unless the coordinator caught a throwable; non-null selects the failure message at
         * the end.
         */
        volatile String failure;

        Job(boolean force, int workers, List<DimensionSpec> dimensions) {
            this.force = force;
            this.workers = workers;
            // `List.copyOf` stores an unmodifiable copy, so `start`'s local list cannot change
            // what the coordinator iterates.
            this.dimensions = List.copyOf(dimensions);
        }
    }
}
