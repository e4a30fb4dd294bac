/*
 * Installs a bundled tone pack into a "sounds" directory beside the pack directories, then loads
 * the pack named in selected.txt into three clips (scan, lock, launch), each with a volume and a
 * repeat interval. All state is static: initialize must run first to set root, reload rebuilds the
 * clips and records a file signature, and refresh reloads only when that signature changes. Any
 * failure drops back to three built-in clips whose audio is read from jar resources. open gives
 * callers a stream for a clip, from its file if it has one.
 */
package dev.dratebex.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.dratebex.region.PackDirectories;

import java.nio.file.Files;
import java.nio.file.Path;

public final class WarningSoundPacks {
    /**
     * A null file means the audio comes from the built-in resource named by builtin; reload keeps
     * volume within 0..1 and interval within 20..1200.
     */
    public record Clip(Path file, String builtin, float volume, int interval) {}
    /**
     * Set once by initialize; while it is null, reload only restores the fallback clips and
     * signature returns 0.
     */
    private static Path root;
    private static Clip[] clips;
    private static boolean enabled = true;
    /**
     * Holds the signature taken at the last reload; refresh compares against it, and signature
     * returns -1 on an I/O error.
     */
    private static long stamp = Long.MIN_VALUE;
    /**
     * Incremented on every reload, including failed ones, so readers can see that the clips may
     * have changed.
     */
    public static long revision;

    public static void initialize(Path config) {
        // Makes initialize run once; root is assigned before most steps that can throw, so a
        // failed install is also not retried.
        if (root != null) return;
        try {
            var packs = PackDirectories.initialize(config);
            root = packs.getParent().resolve("sounds");
            var bundled = root.resolve("ALR67");
            if (Files.isSymbolicLink(bundled)) throw new java.io.IOException("Linked sound directory");
            Files.createDirectories(bundled);
            for (var name : java.util.List.of("scan.ogg", "lock.ogg", "launch.ogg", "sounds.json", "README.txt")) {
                var file = bundled.resolve(name);
                if (Files.isSymbolicLink(file)) throw new java.io.IOException("Linked sound file");
                // Only missing files are copied, so edited pack files survive restarts; a missing
                // resource leaves input null, the copy throws, and the catch below handles it.
                if (!Files.exists(file)) try (var input = WarningSoundPacks.class.getResourceAsStream("/assets/omni_display/soundpacks/ALR67/" + name)) {
                    Files.copy(input, file);
                }
            }
            // Selects the bundled pack only when no selection exists yet, keeping a user's choice.
            if (!Files.exists(root.resolve("selected.txt"))) Files.writeString(root.resolve("selected.txt"), "ALR67\n");
            // Runs before reload so the first load already sees the migrated volume.
            migrateLockVolume(bundled);
            reload();
        } catch (Exception exception) {
            LogUtils.getLogger().warn("Sound-pack installation failed; bundled tones remain available", exception);
            fallback();
        }
    }

    /**
     * One-time upgrade marked by volumeDefaults >= 2. When scan is 0.70 and lock is 0.85 (each
     * within 1e-5), lock drops to 0.70; a lock of 0.80 stays as it is. The marker is written and
     * the file rewritten in either case, so the check never runs again. Links and files over 16
     * KiB are left alone.
     */
    private static void migrateLockVolume(Path pack) throws java.io.IOException {
        var config = pack.resolve("sounds.json");
        if (Files.isSymbolicLink(config) || Files.size(config) > 16384L) return;
        var json = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        if (json.has("volumeDefaults") && json.get("volumeDefaults").getAsInt() >= 2) return;
        if (json.has("scan") && json.has("lock")) {
            var scan = json.getAsJsonObject("scan");
            var lock = json.getAsJsonObject("lock");
            if (scan.has("volume") && lock.has("volume") && Math.abs(scan.get("volume").getAsDouble() - .70D) < 1.0E-5D
                    && Math.abs(lock.get("volume").getAsDouble() - .85D) < 1.0E-5D) {
                lock.addProperty("volume", .70D);
            }
        }
        json.addProperty("volumeDefaults", 2);
        Files.writeString(config, new GsonBuilder().setPrettyPrinting().create().toJson(json) + "\n");
    }

    private static void fallback() {
        // Default set: scan and lock at 0.70, launch at full volume, all repeating every 60.
        clips = new Clip[]{new Clip(null, "scan", .70F, 60), new Clip(null, "lock", .70F, 60), new Clip(null, "launch", 1F, 60)};
        enabled = true;
    }

    public static boolean enabled() { return enabled; }
    /**
     * Out-of-range scenes are clamped rather than rejected: 0 or less gives scan and 4 or more
     * gives launch. Clips are built lazily if initialize never ran.
     */
    public static Clip clip(int scene) { if (clips == null) fallback(); return clips[Math.clamp(scene, 1, 3) - 1]; }

    public static void reload() {
        // Starting from the defaults means any key missing from the pack keeps its built-in clip
        // and volume.
        fallback();
        if (root == null) return;
        try {
            var selected = root.resolve("selected.txt");
            if (Files.isSymbolicLink(selected) || Files.size(selected) > 256L) throw new java.io.IOException("Invalid sound selection");
            var name = Files.readString(selected).trim();
            // Refusing separators and dot names keeps the resolved pack directly inside root.
            if (name.isBlank() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) throw new java.io.IOException("Invalid pack name");
            var pack = root.resolve(name);
            if (Files.isSymbolicLink(pack)) throw new java.io.IOException("Linked pack");
            var config = pack.resolve("sounds.json");
            if (Files.isSymbolicLink(config) || Files.size(config) > 16384L) throw new java.io.IOException("Invalid sound config");
            var json = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
            enabled = !json.has("enabled") || json.get("enabled").getAsBoolean();
            for (var index = 0; index < 3; index++) {
                var key = new String[]{"scan", "lock", "launch"}[index];
                if (!json.has(key)) continue;
                var entry = json.getAsJsonObject(key);
                var fileName = entry.has("file") ? entry.get("file").getAsString() : key + ".ogg";
                if (fileName.contains("/") || fileName.contains("\\") || !fileName.toLowerCase(java.util.Locale.ROOT).endsWith(".ogg")) throw new java.io.IOException("Invalid clip path");
                var file = pack.resolve(fileName);
                if (Files.isSymbolicLink(file) || !Files.isRegularFile(file) || Files.size(file) > 16777216L) throw new java.io.IOException("Invalid OGG clip");
                // An omitted volume keeps the fallback value for that slot.
                var volume = entry.has("volume") ? entry.get("volume").getAsDouble() : clips[index].volume();
                if (!Double.isFinite(volume)) throw new java.io.IOException("Invalid volume");
                // For example, 5 becomes 20, 5000 becomes 1200, and an omitted value gives 60.
                var interval = entry.has("intervalTicks") ? Math.clamp(entry.get("intervalTicks").getAsInt(), 20, 1200) : 60;
                // Volume is clamped after the finiteness check, so 1.5 plays at 1.0 and -0.2 plays
                // at 0.
                clips[index] = new Clip(file, key, (float) Math.clamp(volume, 0D, 1D), interval);
            }
        } catch (Exception exception) {
            // One bad entry discards every clip parsed so far and also resets enabled to true.
            fallback();
            LogUtils.getLogger().warn("Invalid sound pack; bundled ALR67 tones used", exception);
        }
        revision++;
        // The stamp is refreshed even after a failed load, so a broken pack is not retried until
        // some file changes.
        stamp = signature();
    }

    /**
     * Walks at most two levels (root, pack directories, their files) in sorted order so the result
     * is stable, folding each regular file's modification time and size into a 31-based hash.
     */
    private static long signature() {
        if (root == null) return 0L;
        try (var files = Files.walk(root, 2)) {
            var value = 1L;
            for (var file : files.sorted().toList()) if (Files.isRegularFile(file) && !Files.isSymbolicLink(file)) {
                value = 31L * value + Files.getLastModifiedTime(file).toMillis() + Files.size(file);
            }
            return value;
        } catch (java.io.IOException exception) { return -1L; }
    }

    public static void refresh() { if (root != null && signature() != stamp) reload(); }

    public static java.io.InputStream open(Clip clip) throws java.io.IOException {
        if (clip.file() != null) return Files.newInputStream(clip.file());
        // Built-in tones come from the mod's sounds assets, not from the copied pack directory.
        var input = WarningSoundPacks.class.getResourceAsStream("/assets/omni_display/sounds/alr67/" + clip.builtin() + ".ogg");
        if (input == null) throw new java.io.IOException("Missing built-in tone");
        return input;
    }

}
