/*
 * Runs the hvsprebake command. It walks a square or circular area of target chunks, has the server
 * generate each one to a status chosen by the mode, and hands each resulting chunk to an
 * HvsPrebakeBridge session on a CPU pool. While that runs, it suppresses vanilla and C2ME saves of
 * chunks inside the guarded range. Three kinds of threads share the work: the server tick thread
 * adds tickets and does the bookkeeping, one request thread asks for chunk futures, and a fixed
 * worker pool runs the incremental scan, the surface installs and the final flush. Workers and
 * future callbacks report each chunk's outcome by pushing a Runnable onto the job's completions
 * queue, which tick drains on the server thread. Ticket release, failure counts and inFlight
 * decrements therefore happen there. A job scans, then schedules, then flushes once nothing is in
 * flight, may pass through a timed C2ME storage drain, and ends when finalizeFinish seals its
 * discard policy.
 */
package dev.vuy.hvs.prebaker;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.vuy.hvs.api.HvsPrebakeBridge;
import dev.vuy.hvs.runtime.HvsText;
import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

/**
 * Prebake command and cooperative cancellation wrapper around HVS chunk generation.
 */
final class HvsPrebakeService {
	/**
	 * The single shared service; the private constructor keeps it the only instance, so the job
	 * and discardPolicies fields are global to the server.
	 */
	static final HvsPrebakeService INSTANCE = new HvsPrebakeService();
	/**
	 * Upper bound for the radius argument in both command forms; rangeIsValid then also checks the
	 * guarded square against valid chunk coordinates.
	 */
	static final int MAX_RADIUS_CHUNKS = 1_000_000;
	/**
	 * Available processors clamped to 1..256; also the upper bound of the threads argument. On 12
	 * processors MAX_THREADS is 12 and DEFAULT_THREADS is 11; on 1 processor both are 1.
	 */
	static final int MAX_THREADS = Math.max(1, Math.min(256, Runtime.getRuntime().availableProcessors()));
	static final int DEFAULT_THREADS = Math.max(1, MAX_THREADS - 1);
	static final int MAX_GENERATION_WINDOW = 4096;
	static final int DEFAULT_WINDOW_PER_THREAD = 8;
	/**
	 * Read once at class load and clamped to 1..512; a blank or unparsable value falls back to 8.
	 */
	private static final int WINDOW_PER_THREAD =
			clampProperty("hvsprebaker.windowPerThread", DEFAULT_WINDOW_PER_THREAD, 1, 512);
	/**
	 * Zero means no override; any positive value replaces threads times WINDOW_PER_THREAD in
	 * generationWindowFor.
	 */
	private static final int WINDOW_OVERRIDE =
			clampProperty("hvsprebaker.generationWindow", 0, 0, MAX_GENERATION_WINDOW);
	/**
	 * Only the string "false", in any case, disables skipping; a missing or different value keeps
	 * it on.
	 */
	private static final boolean SKIP_EXISTING =
			!"false".equalsIgnoreCase(System.getProperty("hvsprebaker.skipExisting", "true"));
	private static final int MIN_SCHEDULES_PER_TICK = 64;
	/**
	 * After a job's policy is sealed, its ProtoChunk save guard stays active for this long before
	 * the policy expires.
	 */
	private static final long DISCARD_POLICY_GRACE_NANOS =
			TimeUnit.MINUTES.toNanos(2);
	/**
	 * The C2ME drain ends once the suppressed-write count has not changed for 2 s, or 10 s after
	 * the drain started, whichever comes first.
	 */
	private static final long C2ME_DRAIN_QUIET_NANOS = TimeUnit.SECONDS.toNanos(2);
	private static final long C2ME_DRAIN_MAX_NANOS = TimeUnit.SECONDS.toNanos(10);

	/**
	 * Read without a lock by tick, the commands and the save hooks; replaced only in the
	 * synchronized start.
	 */
	private volatile Job job;
	/**
	 * Set by register; schedule and releaseTicket use it, so register must run before any job
	 * starts.
	 */
	private TicketType ticketType;
	/**
	 * Holds the policy of every started job, finished ones included, until its grace period
	 * expires; expired entries are removed lazily in shouldDiscardVanillaChunk.
	 */
	private final ConcurrentLinkedQueue<DiscardPolicy> discardPolicies = new ConcurrentLinkedQueue<>();

	private HvsPrebakeService() {
	}

	/**
	 * Stores the ticket type first, then hooks commands, the end-of-tick driver and the shutdown
	 * teardown.
	 */
	void register(TicketType registeredTicketType) {
		this.ticketType = registeredTicketType;
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				registerCommands(dispatcher));
		ServerTickEvents.END_SERVER_TICK.register(this::tick);
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> stopForShutdown());
	}

	/**
	 * Both start forms end in a shape literal, optionally followed by a thread count or by a mode
	 * literal with an optional thread count; status and cancel take no arguments.
	 */
	void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("hvsprebake")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("start")
						.then(Commands.argument("dimension", DimensionArgument.dimension())
								.then(Commands.argument("center_chunk_x", IntegerArgumentType.integer())
										.then(Commands.argument("center_chunk_z", IntegerArgumentType.integer())
												.then(Commands.argument("radius",
														IntegerArgumentType.integer(0, MAX_RADIUS_CHUNKS))
														.then(shapeNode(PrebakeShape.SQUARE, false))
														.then(shapeNode(PrebakeShape.CIRCLE, false)))))))
				.then(Commands.literal("here")
						.then(Commands.argument("radius", IntegerArgumentType.integer(0, MAX_RADIUS_CHUNKS))
								.then(shapeNode(PrebakeShape.SQUARE, true))
								.then(shapeNode(PrebakeShape.CIRCLE, true))))
				.then(Commands.literal("status")
						.executes(context -> status(context.getSource())))
				.then(Commands.literal("cancel")
						.executes(context -> cancel(context.getSource()))));
	}

	/**
	 * A bare shape runs FAST with DEFAULT_THREADS, a numeric argument runs FAST with that many
	 * threads, and each mode literal picks its mode with the same optional thread count.
	 */
	private LiteralArgumentBuilder<CommandSourceStack> shapeNode(PrebakeShape shape, boolean here) {
		LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal(shape.commandName());
		node.executes(context -> startFromContext(context, shape, here, PrebakeMode.FAST, DEFAULT_THREADS));
		node.then(Commands.argument("threads", IntegerArgumentType.integer(1, MAX_THREADS))
				.executes(context -> startFromContext(
						context, shape, here, PrebakeMode.FAST, IntegerArgumentType.getInteger(context, "threads"))));
		// Each iteration's mode is captured by its own lambdas, so every literal starts its own
		// mode.
		for (PrebakeMode mode : PrebakeMode.values()) {
			node.then(Commands.literal(mode.commandName())
					.executes(context -> startFromContext(context, shape, here, mode, DEFAULT_THREADS))
					.then(Commands.argument("threads", IntegerArgumentType.integer(1, MAX_THREADS))
							.executes(context -> startFromContext(
									context, shape, here, mode, IntegerArgumentType.getInteger(context, "threads")))));
		}
		return node;
	}

	/**
	 * Resolves the level and centre chunk either from the executing player or from explicit
	 * arguments, then delegates to start.
	 */
	private int startFromContext(CommandContext<CommandSourceStack> context, PrebakeShape shape, boolean here,
			PrebakeMode mode, int threads) throws CommandSyntaxException {
		CommandSourceStack source = context.getSource();
		ServerLevel level;
		int centerX;
		int centerZ;
		if (here) {
			ServerPlayer player = source.getPlayerOrException();
			level = source.getLevel();
			// Flooring before the shift keeps negative coordinates right: x = -0.5 floors to -1,
			// and -1 >> 4 is chunk -1, whereas a plain cast would give block 0 and chunk 0.
			centerX = (int) Math.floor(player.getX()) >> 4;
			centerZ = (int) Math.floor(player.getZ()) >> 4;
		} else {
			level = DimensionArgument.getDimension(context, "dimension");
			centerX = IntegerArgumentType.getInteger(context, "center_chunk_x");
			centerZ = IntegerArgumentType.getInteger(context, "center_chunk_z");
		}
		int radius = IntegerArgumentType.getInteger(context, "radius");
		return start(source, level, centerX, centerZ, radius, shape, mode, threads);
	}

	/**
	 * Synchronized with finish, finalizeFinish and stopForShutdown; returns 1 on success and 0 on
	 * refusal, as Brigadier commands do.
	 */
	private synchronized int start(CommandSourceStack source, ServerLevel level, int centerX, int centerZ, int radius,
			PrebakeShape shape, PrebakeMode mode, int threads) {
		Job current = job;
		// A finished job may be replaced; its sealed policy stays in discardPolicies until its
		// grace expires.
		if (current != null && !current.finished) {
			source.sendFailure(HvsText.of("highvelocitystreaming.prebaker.already_running"));
			return 0;
		}
		// The range check uses the mode's guard radius so that the whole guarded square, not just
		// the targets, lies on valid chunk positions.
		int saveGuardRadius = saveGuardRadiusFor(mode);
		if (!rangeIsValid(centerX, centerZ, radius, saveGuardRadius)) {
			source.sendFailure(HvsText.of("highvelocitystreaming.prebaker.range_invalid"));
			return 0;
		}
		ChunkTargetCursor targets = new ChunkTargetCursor(centerX, centerZ, radius, shape);
		HvsPrebakeBridge.Session session;
		try {
			// An open failure is reported with the root cause's class and message, and no job is
			// created.
			session = HvsPrebakeBridge.open(level);
		} catch (Throwable failure) {
			source.sendFailure(HvsText.of("highvelocitystreaming.prebaker.pipeline_failed", message(failure)));
			return 0;
		}
		Job created = new Job(source.getServer(), source, level, session, targets, centerX, centerZ, radius, shape,
				mode, threads);
		// The job is published before the scan is submitted; tick sees it at once but waits on
		// skipScanDone before scheduling.
		job = created;
		// Registering the policy here activates the ProtoChunk save guard for this job's range
		// immediately.
		discardPolicies.add(created.discardPolicy);
		source.sendSuccess(() -> HvsText.of("highvelocitystreaming.prebaker.started", String.format(Locale.ROOT,
				"dimension=%s center=%d,%d radius=%d shape=%s targets=%d mode=%s threads=%d window=%d",
				level.dimension().identifier(), centerX, centerZ, radius, shape.commandName(),
				targets.total(), mode.commandName(), threads, created.generationWindow)), false);
		source.sendSuccess(() -> HvsText.of(created.fullFinalized
				? "highvelocitystreaming.prebaker.mode.full"
				: "highvelocitystreaming.prebaker.mode.proto", mode.commandName(),
				HvsText.of(mode.descriptionKey())), false);
		HvsPrebaker.LOGGER.info(
				"Prebake started: dimension={} center={},{} radius={} shape={} targets={} mode={} "
						+ "status={} threads={} window={} ticketRadius={} stripWidth={}",
				level.dimension().identifier(), centerX, centerZ, radius, shape.commandName(), targets.total(),
				mode.commandName(), created.targetStatus, threads, created.generationWindow,
				mode.ticketRadius(), targets.stripWidth());
		HvsPrebaker.LOGGER.info("Surface-only vanilla save guard covers target range plus {} dependency chunks",
				created.saveGuardRadius);
		startIncrementalScan(created, centerX, centerZ, radius, shape);
		if (created.fullFinalized) {
			HvsPrebaker.LOGGER.info("{} FULL-finalization enabled: Surface is extracted from the final "
					+ "LevelChunk while all vanilla/C2ME MCA writes remain blocked", mode.commandName());
		}
		return 1;
	}

	/**
	 * Order matters: completions are drained first so counters and inFlight are current, pending
	 * installs are published, and a completion that just finished the job or started the storage
	 * drain stops the rest of the tick.
	 */
	private void tick(MinecraftServer server) {
		Job current = job;
		if (current == null || current.finished) {
			return;
		}
		drainCompletions(current);
		publishCompleted(current);
		if (current.finished) {
			return;
		}
		if (current.storageDraining) {
			maybeFinishStorageDrain(current);
			return;
		}
		// Forcing schedulingDone lets maybeFinish proceed once the in-flight chunks have settled.
		if (current.cancelled) {
			current.schedulingDone = true;
		}
		// A cancelled job does not wait for the scan, since nothing more will be scheduled.
		if (!current.cancelled && !current.skipScanDone) {
			// Incremental scan still running on the worker pool; wait for it to finish.
			return;
		}
		// Scheduling is bounded by the window and by a per-tick budget. With 11 threads the window
		// is 88 and the budget 64, so at most 64 targets are taken per tick and none while 88 are
		// in flight.
		int attemptsThisTick = 0;
		while (!current.cancelled && !current.schedulingDone
				&& current.inFlight.get() < current.generationWindow
				&& attemptsThisTick < current.schedulesPerTick) {
			ChunkPos pos = current.targets.next();
			if (pos == null) {
				current.schedulingDone = true;
				break;
			}
			// Skipped targets count against the per-tick budget too, so a long run of stored
			// chunks still advances at most schedulesPerTick targets per tick.
			attemptsThisTick++;
			// Incremental skip: never spend chunk-load/worldgen work on a target
			// the scan already found as a valid current-version HVS record.
			if (current.alreadyStored.contains(pos.pack())) {
				current.skipped.incrementAndGet();
				continue;
			}
			// A false result means schedule already marked the job as failed and cancelled, so the
			// loop stops.
			if (!schedule(current, pos)) {
				break;
			}
		}
		maybeFinish(current);
	}

	/**
	 * Walks the whole target area on the worker pool, populating alreadyStored with
	 * every chunk already stored at the current record version.
	 */
	private void startIncrementalScan(Job current, int centerX, int centerZ, int radius, PrebakeShape shape) {
		// With skipping disabled, alreadyStored stays empty and tick can schedule at once.
		if (!SKIP_EXISTING) {
			current.skipScanDone = true;
			HvsPrebaker.LOGGER.info("Incremental skip disabled by -Dhvsprebaker.skipExisting=false; every target will be regenerated");
			return;
		}
		// The legacy flag selects which store hasCurrentRecord checks, and which name the log line
		// reports.
		boolean legacyDatabase = current.mode.legacyCompatible();
		try {
			current.workers.execute(() -> {
				long found = 0L;
				long started = System.nanoTime();
				try {
					// A separate cursor over the same area, so the job's own targets cursor is not
					// advanced.
					ChunkTargetCursor scan = new ChunkTargetCursor(centerX, centerZ, radius, shape);
					ChunkPos pos;
					while ((pos = scan.next()) != null) {
						// Cancellation stops the scan early; the partial set is harmless because
						// nothing more gets scheduled.
						if (current.cancelled) {
							break;
						}
						if (current.session.hasCurrentRecord(pos.x(), pos.z(), legacyDatabase)) {
							// Written only by this task; tick reads the set only after seeing
							// skipScanDone true, and that volatile write at the end publishes the
							// set's contents.
							current.alreadyStored.add(pos.pack());
							found++;
						}
					}
				} catch (Throwable failure) {
					// Scan failure must never fail the job: an empty seen-set means
					// "regenerate everything".
					current.alreadyStored.clear();
					HvsPrebaker.LOGGER.warn("Incremental scan failed; regenerating every target", failure);
					found = 0L;
				}
				// Guards against a negative duration in the log.
				double seconds = Math.max(0.0, (System.nanoTime() - started) / 1_000_000_000.0);
				HvsPrebaker.LOGGER.info(
						"Incremental scan complete: {} of {} targets already stored at record v{} in {} ({} to generate, {}s)",
						found, current.totalTargets, SurfaceChunkBinaryCodec.RECORD_VERSION,
						legacyDatabase ? "surface-flight-db" : "hvs-cache",
						current.totalTargets - found, String.format(Locale.ROOT, "%.2f", seconds));
				// Set last, so tick never consults a partly filled set.
				current.skipScanDone = true;
			});
		} catch (RejectedExecutionException rejected) {
			// If the pool refuses the scan, nothing is skipped and every target is generated.
			current.skipScanDone = true; // pool refused; regenerate everything
		}
	}

	/**
	 * Counters and the ticketed entry are set before the ticket is added, so the failure path can
	 * undo them through the same releaseTicket call that normal completions use.
	 */
	private boolean schedule(Job current, ChunkPos pos) {
		current.scheduled.incrementAndGet();
		current.inFlight.incrementAndGet();
		current.activeLoads.incrementAndGet();
		current.ticketed.add(pos.pack());
		try {
			// The ticket keeps the chunk and its surroundings at the mode's radius loaded until a
			// completion releases it.
			current.level.getChunkSource().addTicketWithRadius(ticketType, pos, current.mode.ticketRadius());
			// The future request runs on the single request thread, so the tick thread never waits
			// on chunk generation.
			current.requests.execute(() -> requestChunk(current, pos));
			return true;
		} catch (Throwable failure) {
			current.activeLoads.decrementAndGet();
			releaseTicket(current, pos);
			current.failed.incrementAndGet();
			current.inFlight.decrementAndGet();
			current.terminalFailure = "Chunk scheduling failed: " + message(failure);
			current.cancelled = true;
			current.schedulingDone = true;
			HvsPrebaker.LOGGER.warn("Could not schedule generated chunk {}", pos, failure);
			return false;
		}
	}

	/**
	 * Runs on the request thread. Every path either hands the chunk to generated through the
	 * future or settles it by enqueuing a completion, so inFlight always returns to zero.
	 */
	private void requestChunk(Job current, ChunkPos pos) {
		// A request that starts after cancellation is settled as a drop without touching the chunk
		// source.
		if (current.cancelled || current.finished) {
			current.activeLoads.decrementAndGet();
			enqueueCompletion(current, () -> loadCancelled(current, pos));
			return;
		}
		try {
			// The request thread owns only the asynchronous scheduling call. Waiting happens
			// in the future callback, so a slow chunk never blocks unrelated submissions.
			current.level.getChunkSource()
					.getChunkFuture(pos.x(), pos.z(), current.targetStatus, true)
					.whenComplete((result, loadFailure) ->
							generated(current, pos, result, loadFailure));
		} catch (Throwable failure) {
			current.activeLoads.decrementAndGet();
			enqueueCompletion(current, () -> loadFailed(current, pos, failure));
		}
	}

	/**
	 * Runs on whichever thread completes the future. activeLoads is decremented exactly once here;
	 * then the chunk is either settled through a completion or passed to the worker pool.
	 */
	private void generated(Job current, ChunkPos pos, ChunkResult<ChunkAccess> result,
			Throwable loadFailure) {
		current.activeLoads.decrementAndGet();
		if (current.finished || current.cancelled) {
			enqueueCompletion(current, () -> loadCancelled(current, pos));
			return;
		}
		if (loadFailure != null) {
			enqueueCompletion(current, () -> loadFailed(current, pos, loadFailure));
			return;
		}
		// A null result, or a ChunkResult holding an error, becomes a load failure carrying the
		// error text.
		ChunkAccess chunk = result == null ? null : result.orElse(null);
		if (chunk == null) {
			String error = result == null ? "missing ChunkResult" : result.getError();
			enqueueCompletion(current, () -> loadFailed(current, pos, new IllegalStateException(error)));
			return;
		}
		// A chunk at a different position than requested counts as a load failure instead of being
		// installed under the wrong key.
		if (!chunk.getPos().equals(pos)) {
			enqueueCompletion(current, () -> loadFailed(
					current, pos, new IllegalStateException("Chunk future returned " + chunk.getPos())));
			return;
		}
		// loaded counts chunks that reached the target status, whether or not the later surface
		// install succeeds.
		current.loaded.incrementAndGet();
		current.activeWorkers.incrementAndGet();
		try {
			current.workers.execute(() -> processSurface(current, pos, chunk));
		} catch (RejectedExecutionException rejected) {
			current.activeWorkers.decrementAndGet();
			enqueueCompletion(current, () -> surfaceFailed(current, pos, rejected));
		}
	}

	/**
	 * Runs on a worker thread; the install result goes back through a completion, so counters and
	 * tickets change only on the server thread.
	 */
	private void processSurface(Job current, ChunkPos pos, ChunkAccess chunk) {
		if (current.cancelled || current.finished) {
			enqueueCompletion(current, () -> surfaceCancelled(current, pos));
			return;
		}
		try {
			HvsPrebakeBridge.InstalledChunk installed = current.mode.legacyCompatible()
					? current.session.installLegacy(current.level, chunk)
					: current.session.install(current.level, chunk, current.mode.lightMode());
			// Full-finalizing jobs mark only LevelChunks as saved; other jobs mark only real
			// ProtoChunks, not ImposterProtoChunk wrappers. The flag records whether tryMarkSaved
			// returned true and feeds the discardedVanilla count.
			boolean discardedVanilla = current.fullFinalized
					? chunk instanceof LevelChunk && chunk.tryMarkSaved()
					: chunk instanceof ProtoChunk && !(chunk instanceof ImposterProtoChunk)
							&& chunk.tryMarkSaved();
			enqueueCompletion(current, () -> surfaceInstalled(current, pos, installed, discardedVanilla));
		} catch (Throwable failure) {
			enqueueCompletion(current, () -> surfaceFailed(current, pos, failure));
		}
	}

	/**
	 * Completions arriving after the job finished are dropped; by then tickets are released and
	 * the counters no longer matter.
	 */
	private static void enqueueCompletion(Job current, Runnable completion) {
		if (!current.finished) {
			current.completions.add(completion);
		}
	}

	/**
	 * Polls until the queue is empty, including completions added during the drain. A throwing
	 * completion makes the job a terminal failure, but the remaining completions still run.
	 */
	private void drainCompletions(Job current) {
		Runnable completion;
		while ((completion = current.completions.poll()) != null) {
			try {
				completion.run();
			} catch (Throwable failure) {
				current.terminalFailure = "Completion failed: " + message(failure);
				current.cancelled = true;
				current.schedulingDone = true;
				HvsPrebaker.LOGGER.error("Prebaker completion failed", failure);
			}
		}
	}

	/**
	 * Releases the target's ticket, counts the failure and frees one window slot.
	 */
	private void loadFailed(Job current, ChunkPos pos, Throwable failure) {
		releaseTicket(current, pos);
		current.failed.incrementAndGet();
		current.inFlight.decrementAndGet();
		HvsPrebaker.LOGGER.warn("Generated chunk failed at status {} for {}", current.targetStatus, pos, failure);
	}

	/**
	 * Settles a target dropped by cancellation; counted as dropped rather than failed.
	 */
	private void loadCancelled(Job current, ChunkPos pos) {
		releaseTicket(current, pos);
		current.cancelledDrops.incrementAndGet();
		current.inFlight.decrementAndGet();
	}

	/**
	 * Runs on the server thread. activeWorkers pairs with the increment in generated, and inFlight
	 * with the one in schedule.
	 */
	private void surfaceInstalled(Job current, ChunkPos pos,
			HvsPrebakeBridge.InstalledChunk installed, boolean discardedVanilla) {
		current.activeWorkers.decrementAndGet();
		current.written.incrementAndGet();
		current.compressedBytes.addAndGet(installed.compressedBytes());
		if (discardedVanilla) {
			current.discardedVanilla.incrementAndGet();
		}
		// Legacy installs are not queued for publication.
		if (!current.mode.legacyCompatible()) {
			// Non-legacy installs are queued and published in one batch per tick.
			current.pendingPublish.add(ChunkPos.pack(
					installed.chunkX(), installed.chunkZ()));
		}
		// The ticket is released only after the install, so the chunk stayed loaded during
		// extraction.
		releaseTicket(current, pos);
		current.inFlight.decrementAndGet();
	}

	private void surfaceFailed(Job current, ChunkPos pos, Throwable failure) {
		current.activeWorkers.decrementAndGet();
		releaseTicket(current, pos);
		current.failed.incrementAndGet();
		current.inFlight.decrementAndGet();
		HvsPrebaker.LOGGER.warn("Surface extraction/write failed for {}", pos, failure);
	}

	private void surfaceCancelled(Job current, ChunkPos pos) {
		current.activeWorkers.decrementAndGet();
		releaseTicket(current, pos);
		current.cancelledDrops.incrementAndGet();
		current.inFlight.decrementAndGet();
	}

	/**
	 * Runs on the server thread each tick and once during shutdown; the set is cleared only after
	 * publish returns.
	 */
	private void publishCompleted(Job current) {
		if (current.pendingPublish.isEmpty()) {
			return;
		}
		current.session.publish(current.server, current.pendingPublish);
		current.pendingPublish.clear();
	}

	/**
	 * Proceeds only when scheduling is done or the job is cancelled, nothing is in flight, and no
	 * flush has started yet. With 100 targets all settled and schedulingDone set, the first such
	 * tick starts the flush.
	 */
	private void maybeFinish(Job current) {
		if (!current.schedulingDone
				&& !(current.cancelled && current.inFlight.get() == 0) || current.inFlight.get() != 0
				|| current.flushing || current.finished) {
			return;
		}
		// Set before submitting so later ticks never start a second flush.
		current.flushing = true;
		// No more chunk requests are accepted once flushing begins.
		current.requests.shutdown();
		try {
			// The flush runs on the worker pool so the tick thread does not block; its result
			// returns to finish through a completion.
			current.workers.execute(() -> {
				Throwable flushFailure = null;
				try {
					if (current.mode.legacyCompatible()) {
						// Commits only a clean, complete run. With 100 targets, 90 written and 10
						// skipped, it commits; one failure or a cancellation calls
						// finishLegacy(false).
						boolean commit = !current.cancelled && current.failed.get() == 0L
								&& current.written.get() + current.skipped.get() == current.totalTargets;
						current.session.finishLegacy(commit);
					} else {
						current.session.flush();
					}
				} catch (Throwable failure) {
					flushFailure = failure;
				}
				Throwable result = flushFailure;
				enqueueCompletion(current, () -> finish(current, result));
			});
		} catch (RejectedExecutionException rejected) {
			// If the pool is already shut down, the job finishes at once with the rejection as its
			// failure.
			finish(current, rejected);
		}
	}

	/**
	 * Stops both pools and releases every ticket. Under C2ME it enters the storage drain, with
	 * finished still false so the save guards stay active; otherwise it finalizes at once.
	 */
	private synchronized void finish(Job current, Throwable flushFailure) {
		if (current.finished) {
			return;
		}
		if (flushFailure != null) {
			current.terminalFailure = message(flushFailure);
		}
		current.requests.shutdown();
		current.workers.shutdown();
		releaseAllTickets(current);
		if (FabricLoader.getInstance().isModLoaded("c2me")) {
			// C2ME may still push chunk writes through its own save pipeline after the tickets
			// are released. Keep intercepting until suppressed writes stay quiet for a while,
			// bounded by a maximum drain time.
			current.storageDraining = true;
			current.storageDrainStartedNanos = System.nanoTime();
			current.storageDrainQuietSinceNanos = current.storageDrainStartedNanos;
			// Baseline for detecting further suppressed writes during the drain.
			current.storageDrainLastSuppressed = current.discardPolicy.suppressedWrites.get();
			return;
		}
		finalizeFinish(current);
	}

	/**
	 * Called each tick while draining. For example, the drain starts at 0 s, a write is suppressed
	 * at 1.5 s and none after, so it finalizes at 3.5 s; steady writes every second end it at 10
	 * s.
	 */
	private void maybeFinishStorageDrain(Job current) {
		long now = System.nanoTime();
		long suppressed = current.discardPolicy.suppressedWrites.get();
		if (suppressed != current.storageDrainLastSuppressed) {
			current.storageDrainLastSuppressed = suppressed;
			current.storageDrainQuietSinceNanos = now;
			return;
		}
		if (now - current.storageDrainQuietSinceNanos < C2ME_DRAIN_QUIET_NANOS
				&& now - current.storageDrainStartedNanos < C2ME_DRAIN_MAX_NANOS) {
			return;
		}
		finalizeFinish(current);
	}

	/**
	 * Sealing starts the policy's grace period; setting finished turns off the LevelChunk and C2ME
	 * guards and the promotion block, which require an unfinished job.
	 */
	private synchronized void finalizeFinish(Job current) {
		if (current.finished) {
			return;
		}
		current.discardPolicy.seal();
		current.finished = true;
		current.finishedNanos = System.nanoTime();
		String summary = String.format(Locale.ROOT,
				"scheduled=%d/%d skippedExisting=%d generated=%d surface=%d failed=%d dropped=%d discardedTargets=%d "
						+ "blockedVanillaWrites=%d mode=%s threads=%d window=%d elapsed=%.1fs rate=%.2f chunks/s",
				current.scheduled.get(), current.totalTargets, current.skipped.get(), current.loaded.get(),
				current.written.get(), current.failed.get(), current.cancelledDrops.get(),
				current.discardedVanilla.get(), current.discardPolicy.suppressedWrites.get(),
				current.mode.commandName(),
				current.threads, current.generationWindow, current.elapsedSeconds(), current.rate());
		// A terminal failure takes precedence over cancellation, which takes precedence over
		// per-chunk failures, when choosing the final message.
		if (current.terminalFailure != null) {
			current.source.sendFailure(HvsText.of("highvelocitystreaming.prebaker.failed",
					String.valueOf(current.terminalFailure), summary));
		} else if (current.cancelled) {
			current.source.sendSuccess(() -> HvsText.of("highvelocitystreaming.prebaker.cancelled", summary), false);
		} else if (current.failed.get() != 0L) {
			current.source.sendFailure(HvsText.of("highvelocitystreaming.prebaker.finished_with_failures", summary));
		} else {
			current.source.sendSuccess(() -> HvsText.of("highvelocitystreaming.prebaker.complete", summary), false);
		}
		HvsPrebaker.LOGGER.info("Prebake finished: {}", summary);
	}

	/**
	 * Settled chunks (written, failed, dropped) give the rate; adding skipped ones gives progress.
	 * With 1000 targets, 400 written, 100 skipped and 50 s elapsed, the rate is 8/s, progress is
	 * 50%, and the ETA is 500 / 8 = 62.5 s, shown as 0m63s rounded to 1m03s.
	 */
	private int status(CommandSourceStack source) {
		Job current = job;
		if (current == null) {
			source.sendSuccess(() -> HvsText.of("highvelocitystreaming.prebaker.never_run"), false);
			return 1;
		}
		long generated = current.written.get() + current.failed.get() + current.cancelledDrops.get();
		long processed = generated + current.skipped.get();
		double seconds = current.elapsedSeconds();
		double rate = seconds <= 0.0 ? 0.0 : generated / seconds;
		// An empty target set reports 100%.
		double percent = current.totalTargets == 0L ? 100.0 : processed * 100.0 / current.totalTargets;
		String eta = rate <= 0.0 || current.cancelled || current.finished ? "n/a"
				: formatDuration((current.totalTargets - processed) / rate);
		source.sendSuccess(() -> HvsText.of("highvelocitystreaming.prebaker.status", HvsText.of(current.stateKey()),
				String.format(Locale.ROOT,
				"dimension=%s center=%d,%d radius=%d shape=%s mode=%s status=%s threads=%d window=%d",
				current.level.dimension().identifier(), current.centerX, current.centerZ, current.radius,
				current.shape.commandName(), current.mode.commandName(), current.targetStatus, current.threads,
				current.generationWindow)), false);
		source.sendSuccess(() -> HvsText.of("highvelocitystreaming.prebaker.progress", String.format(Locale.ROOT,
				"%d/%d (%.2f%%) scheduled=%d generated=%d surface=%d failed=%d inFlight=%d generation=%d cpu=%d "
						+ "rate=%.2f chunks/s eta=%s",
				processed, current.totalTargets, percent, current.scheduled.get(), current.loaded.get(),
				current.written.get(), current.failed.get(), current.inFlight.get(),
				current.activeLoads.get(), current.activeWorkers.get(), rate, eta)), false);
		source.sendSuccess(() -> HvsText.of("highvelocitystreaming.prebaker.output", String.format(Locale.ROOT,
				"%.2f MiB, target ProtoChunks discarded=%d, dependency saves blocked=%d, elapsed=%s",
				current.compressedBytes.get() / 1_048_576.0, current.discardedVanilla.get(),
				current.discardPolicy.suppressedWrites.get(), formatDuration(seconds))), false);
		return 1;
	}

	/**
	 * Only sets flags; tick then drops in-flight chunks as they return and finishes the job
	 * through the normal flush.
	 */
	private int cancel(CommandSourceStack source) {
		Job current = job;
		if (current == null || current.finished) {
			source.sendFailure(HvsText.of("highvelocitystreaming.prebaker.not_running"));
			return 0;
		}
		current.cancelled = true;
		current.schedulingDone = true;
		source.sendSuccess(() -> HvsText.of("highvelocitystreaming.prebaker.cancel_requested"), false);
		return 1;
	}

	/**
	 * Synchronous teardown at server stop: drains and publishes what is queued, interrupts both
	 * pools, waits up to 10 s for workers, then flushes without ever committing a legacy run. It
	 * sends no chat message and marks the job finished directly.
	 */
	private synchronized void stopForShutdown() {
		Job current = job;
		if (current == null || current.finished) {
			return;
		}
		current.cancelled = true;
		current.schedulingDone = true;
		// Completions are drained before the pools stop so installs that already succeeded still
		// get published.
		drainCompletions(current);
		publishCompleted(current);
		current.requests.shutdownNow();
		current.workers.shutdownNow();
		try {
			// Wait a bounded time for the workers to stop before flushing.
			current.workers.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
		try {
			if (current.mode.legacyCompatible()) {
				current.session.finishLegacy(false);
			} else {
				current.session.flush();
			}
		} catch (Throwable failure) {
			HvsPrebaker.LOGGER.error("Could not flush HVS Surface writes during shutdown", failure);
		}
		releaseAllTickets(current);
		current.discardPolicy.seal();
		current.finished = true;
		current.finishedNanos = System.nanoTime();
	}

	private void releaseAllTickets(Job current) {
		// Copied to an array because releaseTicket removes entries from the set during the loop.
		long[] tickets = current.ticketed.toLongArray();
		for (long packed : tickets) {
			releaseTicket(current, ChunkPos.unpack(packed));
		}
	}

	/**
	 * Idempotent: only a position still in ticketed has its ticket removed, so a second release is
	 * a no-op. The radius must match the one used when the ticket was added.
	 */
	private void releaseTicket(Job current, ChunkPos pos) {
		if (!current.ticketed.remove(pos.pack())) {
			return;
		}
		current.level.getChunkSource().removeTicketWithRadius(ticketType, pos, current.mode.ticketRadius());
	}

	/** Window = threads * per-thread window unless overridden, clamped to [24, MAX_GENERATION_WINDOW]. */
	static int generationWindowFor(int threads) {
		// One thread gives 8, raised to the floor of 24; 11 threads give 88; 256 threads at 512
		// per thread give 131072, cut to 4096. The long product avoids int overflow.
		long requested = WINDOW_OVERRIDE > 0 ? WINDOW_OVERRIDE : (long) threads * WINDOW_PER_THREAD;
		return (int) Math.min(MAX_GENERATION_WINDOW, Math.max(24L, requested));
	}

	/** A fifth of the window per tick, but never fewer than MIN_SCHEDULES_PER_TICK. */
	static int schedulesPerTickFor(int generationWindow) {
		// Rounds a fifth upward: a window of 88 gives 18, lifted to 64; a window of 4096 gives
		// 820.
		return Math.max(MIN_SCHEDULES_PER_TICK, (generationWindow + 4) / 5);
	}

	/**
	 * Returns the property clamped to [minimum, maximum], or the fallback when it is missing,
	 * blank or not an integer.
	 */
	private static int clampProperty(String key, int fallback, int minimum, int maximum) {
		String raw = System.getProperty(key);
		if (raw == null || raw.isBlank()) {
			return fallback;
		}
		try {
			return Math.max(minimum, Math.min(maximum, Integer.parseInt(raw.trim())));
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	/**
	 * Legacy mode, and exact mode under C2ME, extend the save guard to the full
	 * generation dependency radius of the FULL status.
	 */
	private static int saveGuardRadiusFor(PrebakeMode mode) {
		// Starts from the mode's own guard radius and only widens it, for the same modes that Job
		// treats as full-finalizing.
		int radius = mode.saveGuardRadius();
		if (mode == PrebakeMode.LEGACY
				|| (mode == PrebakeMode.EXACT && FabricLoader.getInstance().isModLoaded("c2me"))) {
			radius = Math.max(radius,
					ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.FULL)
							.accumulatedDependencies().getRadius());
		}
		return radius;
	}

	/**
	 * Decides whether a vanilla chunk save inside a guarded range is suppressed.
	 */
	boolean shouldDiscardVanillaChunk(ServerLevel level, ChunkAccess chunk) {
		// Returns true when a save of this chunk should be skipped; each suppression is counted on
		// the matching policy.
		if (chunk instanceof LevelChunk) {
			// Finalized chunks are blocked only while a full-finalizing job covers them.
			Job current = job;
			if (current != null && !current.finished && current.fullFinalized
					&& current.level == level && current.discardPolicy.matches(level, chunk.getPos())) {
				current.discardPolicy.suppressedWrites.incrementAndGet();
				return true;
			}
			return false;
		}
		// Past this point only real ProtoChunks remain; ImposterProtoChunk and other chunk types
		// are never suppressed.
		if (!(chunk instanceof ProtoChunk) || chunk instanceof ImposterProtoChunk) {
			return false;
		}
		long now = System.nanoTime();
		// Checks every registered policy, including sealed ones still in their grace period;
		// expired policies are removed during the loop, which ConcurrentLinkedQueue iterators
		// tolerate, and the first match wins.
		for (DiscardPolicy policy : discardPolicies) {
			if (policy.expired(now)) {
				discardPolicies.remove(policy);
				continue;
			}
			if (!policy.matches(level, chunk.getPos())) {
				continue;
			}
			policy.suppressedWrites.incrementAndGet();
			return true;
		}
		return false;
	}

	/**
	 * Suppresses C2ME chunk-region writes inside the active job's guarded range.
	 */
	boolean shouldDiscardC2meChunk(RegionStorageInfo storageInfo, ChunkPos pos) {
		// Only chunk-region storage is suppressed; other storage types pass through.
		if (storageInfo == null || !"chunk".equals(storageInfo.type())) {
			return false;
		}
		Job current = job;
		// Only the current unfinished job is consulted, which includes the C2ME drain phase
		// because finished is still false then.
		if (current == null || current.finished) {
			return false;
		}
		if (!current.discardPolicy.matches(storageInfo.dimension(), pos)) {
			return false;
		}
		current.discardPolicy.suppressedWrites.incrementAndGet();
		return true;
	}

	/**
	 * Blocks FULL promotion of guarded chunks that are still protochunks, unless the
	 * active job finalizes chunks itself.
	 */
	boolean shouldBlockFullPromotion(ServerLevel level, ChunkHolder holder) {
		// Applies only to the current unfinished job in the same level, and never when that job
		// finalizes chunks itself.
		Job current = job;
		if (current == null || current.finished || current.level != level) {
			return false;
		}
		if (current.fullFinalized) {
			return false;
		}
		ChunkAccess latest = holder.getLatestChunk();
		// Chunks that are already full, or wrapped as full, are never held back.
		if (latest instanceof LevelChunk || latest instanceof ImposterProtoChunk) {
			return false;
		}
		return current.discardPolicy.matches(level, holder.getPos());
	}

	private static boolean rangeIsValid(int centerX, int centerZ, int radius, int dependencyRadius) {
		// Long arithmetic keeps centre plus radius from overflowing; a range that leaves the int
		// range fails before ChunkPos is consulted.
		long guardedRadius = (long) radius + dependencyRadius;
		long minX = centerX - guardedRadius;
		long maxX = centerX + guardedRadius;
		long minZ = centerZ - guardedRadius;
		long maxZ = centerZ + guardedRadius;
		if (minX < Integer.MIN_VALUE || maxX > Integer.MAX_VALUE
				|| minZ < Integer.MIN_VALUE || maxZ > Integer.MAX_VALUE) {
			return false;
		}
		// All four corners of the guarded square must be valid chunk positions.
		return ChunkPos.isValid((int) minX, (int) minZ)
				&& ChunkPos.isValid((int) minX, (int) maxZ)
				&& ChunkPos.isValid((int) maxX, (int) minZ)
				&& ChunkPos.isValid((int) maxX, (int) maxZ);
	}

	/**
	 * Follows the cause chain to the root, stopping at a self-referencing cause. A
	 * RuntimeException wrapping an IOException with message "disk full" yields "IOException: disk
	 * full".
	 */
	private static String message(Throwable failure) {
		Throwable current = failure;
		while (current.getCause() != null && current.getCause() != current) {
			current = current.getCause();
		}
		String text = current.getMessage();
		return current.getClass().getSimpleName() + (text == null || text.isBlank() ? "" : ": " + text);
	}

	private static String formatDuration(double seconds) {
		// Non-finite or negative inputs, such as an infinite ETA, print as n/a.
		if (!Double.isFinite(seconds) || seconds < 0.0) {
			return "n/a";
		}
		// 3725 s prints as 1h02m05s, and 65 s as 1m05s.
		long rounded = Math.round(seconds);
		long hours = rounded / 3600L;
		long minutes = (rounded % 3600L) / 60L;
		long remainder = rounded % 60L;
		return hours > 0L
				? String.format(Locale.ROOT, "%dh%02dm%02ds", hours, minutes, remainder)
				: String.format(Locale.ROOT, "%dm%02ds", minutes, remainder);
	}

	/**
	 * Per-run state. Counters are atomic because worker and future threads touch them, while
	 * ticketed and pendingPublish are plain sets used only from the server thread.
	 */
	private static final class Job {
		final MinecraftServer server;
		final CommandSourceStack source;
		final ServerLevel level;
		final HvsPrebakeBridge.Session session;
		final ChunkTargetCursor targets;
		final int centerX;
		final int centerZ;
		final int radius;
		final PrebakeShape shape;
		final PrebakeMode mode;
		final int threads;
		final int generationWindow;
		final boolean fullFinalized;
		final ChunkStatus targetStatus;
		final int saveGuardRadius;
		final long totalTargets;
		final DiscardPolicy discardPolicy;
		final ExecutorService requests;
		final ExecutorService workers;
		/**
		 * Settlement actions produced off-thread and run by tick on the server thread.
		 */
		final ConcurrentLinkedQueue<Runnable> completions = new ConcurrentLinkedQueue<>();
		/**
		 * Packed positions currently holding a prebake ticket; releaseTicket uses it to remove
		 * each ticket at most once.
		 */
		final LongOpenHashSet ticketed = new LongOpenHashSet();
		/**
		 * Installed positions waiting for the next batched publish.
		 */
		final LongOpenHashSet pendingPublish = new LongOpenHashSet();
		final AtomicLong scheduled = new AtomicLong();
		final AtomicLong loaded = new AtomicLong();
		final AtomicLong written = new AtomicLong();
		final AtomicLong failed = new AtomicLong();
		final AtomicLong cancelledDrops = new AtomicLong();
		final AtomicLong compressedBytes = new AtomicLong();
		final AtomicLong discardedVanilla = new AtomicLong();
		/**
		 * Targets scheduled but not yet settled; it bounds scheduling against the window and must
		 * reach zero before the flush.
		 */
		final AtomicInteger inFlight = new AtomicInteger();
		/** Targets found already stored at the current record version; filled by the incremental scan. */
		final LongOpenHashSet alreadyStored = new LongOpenHashSet();
		final AtomicLong skipped = new AtomicLong();
		/**
		 * Volatile so that the scan's final write publishes alreadyStored to the tick thread.
		 */
		volatile boolean skipScanDone;
		final int schedulesPerTick;
		/**
		 * Futures not yet completed and surface tasks not yet settled; used only for the status
		 * display.
		 */
		final AtomicInteger activeLoads = new AtomicInteger();
		final AtomicInteger activeWorkers = new AtomicInteger();
		/**
		 * Captured at construction, so elapsed time includes the scan.
		 */
		final long startedNanos = System.nanoTime();
		volatile boolean schedulingDone;
		volatile boolean cancelled;
		volatile boolean flushing;
		volatile boolean storageDraining;
		volatile long storageDrainStartedNanos;
		volatile long storageDrainQuietSinceNanos;
		volatile long storageDrainLastSuppressed;
		/**
		 * Once true, enqueueCompletion drops new completions and every guard for this job stops
		 * applying.
		 */
		volatile boolean finished;
		volatile long finishedNanos;
		volatile String terminalFailure;

		Job(MinecraftServer server, CommandSourceStack source, ServerLevel level, HvsPrebakeBridge.Session session,
				ChunkTargetCursor targets, int centerX, int centerZ, int radius, PrebakeShape shape,
				PrebakeMode mode, int threads) {
			this.server = server;
			this.source = source;
			this.level = level;
			this.session = session;
			this.targets = targets;
			this.centerX = centerX;
			this.centerZ = centerZ;
			this.radius = radius;
			this.shape = shape;
			this.mode = mode;
			this.threads = threads;
			this.generationWindow = generationWindowFor(threads);
			this.schedulesPerTick = schedulesPerTickFor(this.generationWindow);
			// Same condition under which saveGuardRadiusFor widens the guard to the FULL
			// dependency radius.
			this.fullFinalized = mode == PrebakeMode.LEGACY
					|| (mode == PrebakeMode.EXACT && FabricLoader.getInstance().isModLoaded("c2me"));
			// Full-finalizing jobs generate to FULL; others use the mode's own status.
			this.targetStatus = fullFinalized
					? ChunkStatus.FULL
					: mode.targetStatus();
			this.saveGuardRadius = HvsPrebakeService.saveGuardRadiusFor(mode);
			this.totalTargets = targets.total();
			this.discardPolicy = new DiscardPolicy(
					level, centerX, centerZ, radius, this.saveGuardRadius);
			AtomicInteger requestId = new AtomicInteger();
			// A single daemon thread, so chunk requests are issued one at a time and never keep
			// the JVM alive.
			this.requests = Executors.newSingleThreadExecutor(runnable -> {
				Thread thread = new Thread(runnable, "HVS-Prebaker-Request-" + requestId.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			});
			AtomicInteger workerId = new AtomicInteger();
			// Sized to the requested thread count; the same pool runs the scan, the surface
			// installs and the flush.
			this.workers = Executors.newFixedThreadPool(threads, runnable -> {
				Thread thread = new Thread(runnable, "HVS-Prebaker-CPU-" + workerId.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			});
		}

		double elapsedSeconds() {
			// Zero finishedNanos means still running, so elapsed time keeps growing until the job
			// finishes.
			long end = finishedNanos == 0L ? System.nanoTime() : finishedNanos;
			return Math.max(0.0, (end - startedNanos) / 1_000_000_000.0);
		}

		double rate() {
			double seconds = elapsedSeconds();
			// Skipped targets are excluded, so the rate reflects real generation work.
			long processed = written.get() + failed.get() + cancelledDrops.get();
			return seconds <= 0.0 ? 0.0 : processed / seconds;
		}

		String stateName() {
			if (!finished) {
				// While unfinished, cancelling outranks flushing, so a cancelled job reports
				// cancelling even during its flush.
				return cancelled ? "cancelling" : flushing ? "flushing" : "running";
			}
			if (terminalFailure != null) {
				return "failed";
			}
			return cancelled ? "cancelled" : "finished";
		}

		String stateKey() {
			// Maps each state name to its translation key; an unknown name falls back to running.
			return switch (stateName()) {
				case "cancelling" -> "highvelocitystreaming.prebaker.state.cancelling";
				case "flushing" -> "highvelocitystreaming.prebaker.state.flushing";
				case "failed" -> "highvelocitystreaming.prebaker.state.failed";
				case "cancelled" -> "highvelocitystreaming.prebaker.state.cancelled";
				case "finished" -> "highvelocitystreaming.prebaker.state.finished";
				default -> "highvelocitystreaming.prebaker.state.running";
			};
		}
	}

	/**
	 * Guards a square of chunks around the centre, widened by the save guard radius, for either
	 * target shape.
	 */
	private static final class DiscardPolicy {
		final ServerLevel level;
		final int centerX;
		final int centerZ;
		final long guardedRadius;
		final AtomicLong suppressedWrites = new AtomicLong();
		/**
		 * Never expires until seal sets a deadline.
		 */
		volatile long expiresNanos = Long.MAX_VALUE;

		DiscardPolicy(ServerLevel level, int centerX, int centerZ, int radius, int saveGuardRadius) {
			this.level = level;
			this.centerX = centerX;
			this.centerZ = centerZ;
			// Long, so radius plus guard cannot overflow.
			this.guardedRadius = (long) radius + saveGuardRadius;
		}

		boolean matches(ServerLevel candidateLevel, ChunkPos pos) {
			// Chebyshev test: with centre 0,0, radius 10 and guard 8 the guarded radius is 18, so
			// chunk (18,-18) matches and (19,0) does not.
			return level == candidateLevel
					&& Math.abs((long) pos.x() - centerX) <= guardedRadius
					&& Math.abs((long) pos.z() - centerZ) <= guardedRadius;
		}

		boolean matches(ResourceKey<Level> dimension, ChunkPos pos) {
			// Same square test keyed by dimension, for callers such as the C2ME hook that have
			// only a ResourceKey.
			return level.dimension().equals(dimension)
					&& Math.abs((long) pos.x() - centerX) <= guardedRadius
					&& Math.abs((long) pos.z() - centerZ) <= guardedRadius;
		}

		boolean expired(long now) {
			// Expired once the current time has reached the deadline set by seal.
			return now - expiresNanos >= 0L;
		}

		void seal() {
			// Starts the grace period from the moment of sealing.
			expiresNanos = System.nanoTime() + DISCARD_POLICY_GRACE_NANOS;
		}
	}
}
