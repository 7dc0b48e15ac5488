/*
 * Runs a Maven package build of a project directory, then watches every directory beneath it and
 * rebuilds after source or pom.xml changes. buildRegisterAndProcessEvents does a first, clean
 * build on the calling thread, registers the tree with a WatchService and starts a daemon thread
 * that maps each key back to its directory and reports matching changes to the file listener. Each
 * change schedules a build on a shared timer 300 ms later, and only the newest scheduled task
 * builds, so a burst of saves yields one build. Deletes and pom.xml changes make the next build
 * clean; stop ends watching and cancels pending builds.
 */
package dev.caldezo.cli;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.apache.maven.cli.MavenCli;

/** watches a maven project's sources and rebuilds it when they change */
public class MavenCompileWatcher {

	/**
	 * Milliseconds a change waits before its build; any later matching change inside that window
	 * supersedes it.
	 */
	public static final int BUILD_DEBOUNCE_TIME = 300;
	private final WatchService watcher;
	/**
	 * Watch events carry names relative to their directory, so each key is mapped back to the
	 * directory it was registered for.
	 */
	private final Map<WatchKey,Path> keys;
	private final Path baseDir;
	private final BiConsumer<Path,String> fileChangedListener;
	private final BuildListener buildListener;
	/**
	 * Daemon timer, so pending builds do not keep the JVM alive; every build after the first runs
	 * on its single thread, one at a time.
	 */
	private final Timer timer = new Timer(true);
	/**
	 * One embedded Maven instance, reused by every build.
	 */
	private final MavenCli cli = new MavenCli();

	private Thread watcherThread;
	/** a change since the last build asked for a clean one */
	private volatile boolean cleanPending;
	/** the build scheduled after the newest change: it comes due once no further change arrived within the debounce time, and older ones do not build */
	private volatile TimerTask newestBuild;
	/**
	 * Cleared by stop; the watcher loop also ends when the service is closed or no valid key is
	 * left.
	 */
	private boolean running;

	@SuppressWarnings("unchecked")
	private static <T> WatchEvent<T> cast(WatchEvent<?> event) {
		return (WatchEvent<T>)event;
	}

	/**
	 * Registers one directory for create, delete and modify events; registering a directory again
	 * yields the same key, and its map entry is simply overwritten.
	 */
	private void register(Path dir) throws IOException {
		WatchKey key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
		Path prev = keys.get(key);
		if (prev == null || !dir.equals(prev)) {
		}
		keys.put(key, dir);
	}

	/**
	 * Registers start and every directory below it, each visited before its contents; files are
	 * not registered on their own.
	 */
	private void registerRecursively(final Path start) throws IOException {
		Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				register(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Sets a JVM-wide system property for the embedded Maven, so with several watchers the last
	 * one constructed sets the value.
	 */
	private MavenCompileWatcher(Path dir, BiConsumer<Path,String> fileChangedListener, BuildListener buildListener) throws IOException {
		this.fileChangedListener = fileChangedListener;
		this.buildListener = buildListener;
		this.watcher = FileSystems.getDefault().newWatchService();
		this.keys = new ConcurrentHashMap<WatchKey,Path>();
		this.baseDir = dir;
		this.running = true;
		System.setProperty("maven.multiModuleProjectDirectory", baseDir.toFile().getAbsolutePath());
	}

	/**
	 * The first build finishes and the tree is registered before the thread starts, so edits made
	 * during that build are not seen; an exception from the first build propagates before any
	 * watching begins.
	 */
	public void buildRegisterAndProcessEvents() throws Exception {
		build(true);
		registerRecursively(baseDir);
		watcherThread = new Thread(()->{
			while (running) {
				WatchKey key;
				try {
					key = watcher.take();
				} catch (ClosedWatchServiceException e) {
					break; // stopped
				} catch (InterruptedException e) {
					// Interruption ends the watcher thread by exception rather than through the
					// running flag.
					throw new RuntimeException(e);
				}
				// A key missing from the map throws and ends the watcher thread.
				Path dir = keys.get(key);
				if (dir == null) {
					throw new RuntimeException("WatchKey not recognized!! " + key);
				}
				for (WatchEvent<?> event: key.pollEvents()) {
					@SuppressWarnings("rawtypes")
					WatchEvent.Kind kind = event.kind();
					if (kind == StandardWatchEventKinds.OVERFLOW) {
						continue; // events were lost: the build that the others schedule reads what is on disk
					}
					WatchEvent<Path> ev = cast(event);
					Path name = ev.context();
					// The event context is a name relative to the watched directory, so it is
					// resolved against that directory to get the full path.
					Path child = dir.resolve(name);

					String absolutePath = child.toFile().getAbsolutePath();

					// also do a maven build when pom.xml changes
					boolean isPom = absolutePath.endsWith("pom.xml");
					// A delete, or any event on a pom.xml, asks for a clean build; for example
					// deleting a file under src/main sets cleanPending, and the next build that
					// comes due runs clean package.
					boolean clean = event.kind().name().equals(StandardWatchEventKinds.ENTRY_DELETE.name()) || isPom;
					// ignore anything that's not source
					if ((absolutePath.contains("/src/main") && !absolutePath.endsWith("~")) || isPom) {
						// debounce: only build if no further change arrived within the debounce time
						cleanPending |= clean;
						// Assigning newestBuild as the task is scheduled makes every earlier
						// pending task fail its identity check; for example saves at 0 ms and 100
						// ms schedule tasks due at 300 ms and 400 ms, and only the second builds.
						// cleanPending is OR-ed in, so a clean request from a superseded change
						// still applies.
						timer.schedule(newestBuild = new TimerTask() {
							public void run() {
								if (this == newestBuild) {
									try {
										// The flag is read and cleared before building, so a
										// change arriving during the build can request a clean
										// build of its own.
										boolean cleanFirst = cleanPending;
										cleanPending = false;
										build(cleanFirst);
									} catch (Exception e) {
										throw new RuntimeException(e);
									}
								}
							}
						}, BUILD_DEBOUNCE_TIME);
						// The listener hears every matching event, including those whose build
						// gets superseded.
						fileChangedListener.accept(child, event.kind().toString());
					}
					// New directories are registered with their whole subtree, whether or not they
					// lie under src/main, so later changes inside them are seen.
					if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
						try {
							if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
								registerRecursively(child);
							}
						} catch (NoSuchFileException x) {
							// the directory was deleted again before it could be registered: there is nothing to watch
						} catch (IOException x) {
							throw new RuntimeException("unable to recursively register " + child.toFile().getAbsolutePath(), x);
						}
					}
				}
				// Resetting lets the key queue further events; an invalid key means its directory
				// is gone, and the thread exits once no directory is left.
				boolean valid = key.reset();
				if (!valid) {
					keys.remove(key);
					if (keys.isEmpty()) {
						break;
					}
				}
			}
		});
		watcherThread.setDaemon(true);
		watcherThread.start();
	}

	/**
	 * Closing the service wakes a blocked take with ClosedWatchServiceException, which ends the
	 * thread; a build already running on the timer is not interrupted by cancel.
	 */
	public void stop() throws IOException {
		running = false;
		keys.keySet().forEach(WatchKey::cancel);
		timer.cancel();
		watcher.close();
	}

	public static MavenCompileWatcher of(Path path, BiConsumer<Path, String> fileChangedListener, BuildListener buildListener) throws IOException, InterruptedException {
		return new MavenCompileWatcher(path, fileChangedListener, buildListener);
	}

	/**
	 * runs a maven package build in the base directory, cleaning first if requested.
	 * 
	 * @return true if the build succeeded
	 * @throws Exception 
	 */
	public boolean build(boolean clean) throws Exception {
		long start = System.currentTimeMillis();
		List<String> args = new ArrayList<>();
		if (clean) {
			args.add("clean");
		}
		args.add("package");
		args.add("-DskipTests");
		args.add("-DskipITs");
		args.add("-ntp");
		System.out.println("mvn " + String.join(" ", args));
		// doMain runs Maven in-process with baseDir as the working directory and returns its exit
		// status, 0 meaning success; for example clean false gives the arguments package
		// -DskipTests -DskipITs -ntp.
		int returnCode = cli.doMain(args.toArray(String[]::new), baseDir.toFile().getAbsolutePath(), System.out, System.err);
		System.out.println("(re-)built in " + (System.currentTimeMillis() - start) + "ms");
		boolean success = returnCode == 0;
		// The listener hears every build, the first one included; an exception it throws
		// propagates out of build.
		buildListener.built(success);
		return success;
	}

	/**
	 * Builds and watches a fixed local path, ignoring file changes and printing each build result.
	 */
	public static void main(String[] args) throws Exception {
		MavenCompileWatcher mcw = MavenCompileWatcher.of(Path.of("/w/serverless/refimpl/"), (p,n)->{}, b->System.out.println("compile successful: " + b));
		mcw.buildRegisterAndProcessEvents();
	}

	/**
	 * Called after every build with whether Maven returned 0.
	 */
	public interface BuildListener {
		void built(boolean success) throws Exception;
	}

}
