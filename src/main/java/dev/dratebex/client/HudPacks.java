/*
 * Keeps the HUD artwork in use as static state: the main pack, the hatch frame, the aiming and
 * radar stroke sets, the selected pack name, a status message and the list of packs that can be
 * chosen. initialize runs once. It seeds a pack directory under the config folder with bundled
 * files, refreshes files that still match bundled reference copies, restores the saved selection
 * and then calls reload. reload rescans the directories and parses the selected pack's JSON files,
 * falling back to bundled or fallback artwork for one file or for everything when something fails.
 * choose switches packs and saves the choice, and the getters return whatever the last load left
 * in place.
 */
package dev.dratebex.client;

import dev.dratebex.region.HudAimPack;
import dev.dratebex.region.HudPack;
import dev.dratebex.region.PackDirectories;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

final class HudPacks {
    /**
     * Both stroke sets start as bundled resources parsed when the class loads, so a missing
     * resource makes class initialization fail with IllegalStateException.
     */
    private static HudAimPack aiming = bundledAim();
    private static HudAimPack radar = bundledRadar();
    /**
     * Set once from the bundled radar and never reassigned, so radarArrow can still reach the
     * bundled markers after radar has been replaced by a pack's own file.
     */
    private static HudAimPack defaultRadar = radar;
    private static HudPack pack = HudPack.fallback();
    /**
     * root stays null until initialize sets it, and reload and initialize check it. names starts
     * with a single entry and is replaced by the first directory scan that reload completes.
     */
    private static HudPack hatch = HudPack.fallback(); private static Path root; private static String selected = "柯西高达-XI"; private static String status = "尚未加载"; private static List<String> names = List.of("default");
    /**
     * Grows by one on every reload that gets past the root check, whether or not the load then
     * succeeds.
     */
    static long artworkRevision;

    /**
     * Maps folder names onto display names: "default" gets its own name, the three tactical-style
     * names share one name, and any "xi-" prefix, such as "xi-panorama", becomes the XI name.
     * Other names come back unchanged.
     */
    static String displayName(String name) {
        return switch (name) {
            case "default" -> "旧版";
            case "previous-1.4alpha8", "tactical", "tactical-v2" -> "梅萨-Messer";
            default -> name.startsWith("xi-") ? "柯西高达-XI" : name;
        };
    }

    static HudAimPack aiming() { return aiming; }

    private static HudAimPack bundledAim() {
        try (InputStream stream = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/柯西高达-XI/aiming.json")) {
            // If the resource is absent the stream is null, and readAllBytes throws. The catch
            // turns that into IllegalStateException.
            return HudAimPack.parse(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException("Missing bundled aiming artwork", error);
        }
    }

    static HudAimPack radar() { return radar; }

    static List<HudAimPack.Stroke> radarArrow(boolean locked) {
        String key = locked ? "offscreenLocked" : "offscreenDetected";
        // Looks up the marker in the loaded radar first. If that pack's markers lack the key, the
        // bundled radar's marker is used, so a pack may leave out the offscreen arrows.
        return radar.markers.containsKey(key) ? radar.marker(key) : defaultRadar.marker(key);
    }

    private static HudAimPack bundledRadar() {
        try (InputStream stream = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/柯西高达-XI/radar.json")) {
            return HudAimPack.parse(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception error) { throw new IllegalStateException("Missing radar artwork", error); }
    }
    static HudPack current() { return pack; }
    static HudPack hatch() { return hatch; }
    static String selected() { return selected; }
    static String status() { return status; }
    static List<String> names() { return names; }
    static Path root() { return root; }

    static void initialize(Path configDirectory) {
        // Makes initialize run at most once. Because root is set before any copying, a later call
        // returns here even if the first run failed partway.
        if (root != null) return;
        try {
            root = PackDirectories.initialize(configDirectory);
            // Link checks on the root, each pack directory and each file keep reads and writes
            // inside real directories under the config folder.
            if (Files.isSymbolicLink(root)) throw new IOException("HUD 根目录不能是链接");
            // Every known pack name, including legacy ones that reload later hides from names,
            // gets a directory so that its bundled files can be copied in.
            for (String name : List.of("黄铜航仪-Brass", "旧版", "梅萨-Messer", "柯西高达-XI", "default", "panoramic", "tactical", "tactical-v2", "previous-1.4alpha8", "xi-panorama", "xi-detailed", "xi-detailed-v2", "xi-detailed-v3", "xi-detailed-v4", "xi-detailed-v5")) {
                Path directory = root.resolve(name);
                if (Files.isSymbolicLink(directory)) throw new IOException("HUD 目录不能是链接");
                Files.createDirectories(directory);
                // The file list depends on the pack. For example, "xi-panorama" gets the three
                // base files plus hatch.json, and any name not matched here gets only hud.json,
                // manifest.json and README.txt.
                for (String file : name.equals("黄铜航仪-Brass") ? List.of("hud.json", "manifest.json", "README.txt", "ornament.png") : name.equals("柯西高达-XI") ? List.of("hud.json", "manifest.json", "README.txt", "hatch.json", "front.png", "hatch.png", "side.png", "front-lit.png", "marker.png", "band.png", "upper-band.png") :
                        name.equals("xi-detailed-v4") ? List.of("hud.json", "manifest.json", "README.txt", "hatch.json", "front.png", "hatch.png", "side.png", "front-lit.png", "marker.png", "band.png") :
                                (name.equals("xi-detailed-v3") || name.equals("xi-detailed-v5")) ? List.of("hud.json", "manifest.json", "README.txt", "hatch.json", "front.png", "hatch.png", "side.png", "front-lit.png", "marker.png") :
                                        (name.equals("xi-detailed") || name.equals("xi-detailed-v2")) ? List.of("hud.json", "manifest.json", "README.txt", "hatch.json", "front.png", "hatch.png", "side.png", "front-lit.png") :
                                                name.equals("xi-panorama") ? List.of("hud.json", "manifest.json", "README.txt", "hatch.json") : List.of("hud.json", "manifest.json", "README.txt")) {
                    Path target = directory.resolve(file);
                    // Existing files are never overwritten here. A bundled resource missing from
                    // the jar throws and sends the whole of initialize to its catch.
                    if (!Files.exists(target)) {
                        try (InputStream input = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/" + name + "/" + file)) {
                            if (input == null) throw new IOException("缺少默认文件 " + file);
                            Files.copy(input, target);
                        }
                    }
                }
                // Files still identical to an older bundled default are replaced by the current default
                Path current = directory.resolve("instruments.json");
                // The size cap bounds how much is read before comparing. The file is replaced only
                // if its bytes equal the bundled reference exactly, so any edit by the user keeps
                // it.
                if (Files.isRegularFile(current) && !Files.isSymbolicLink(current) && Files.size(current) < 16 * 1024) try (InputStream old = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/instruments-alpha64.json"); InputStream replacement = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/instruments.json")) {
                    if (old != null && replacement != null && Arrays.equals(Files.readAllBytes(current), old.readAllBytes())) Files.write(current, replacement.readAllBytes());
                }
                // Runs after the refresh step and creates the file only when it is absent. If the
                // bundled copy is missing, nothing is written and no error is raised.
                if (!Files.exists(current)) try (InputStream replacement = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/instruments.json")) { if (replacement != null) Files.copy(replacement, current); }
                Path currentRadar = directory.resolve("radar.json");
                // Checks the size once, then compares the file's text against each bundled
                // reference in turn. Each match overwrites it with this pack's bundled radar.json,
                // and the comparisons after that see the new content.
                if (Files.isRegularFile(currentRadar) && !Files.isSymbolicLink(currentRadar) && Files.size(currentRadar) < 128 * 1024) for (String old : new String[] {"radar-alpha42.json", "radar-alpha43.json", "radar-alpha44.json", "radar-alpha47.json", "radar-alpha48.json", "radar-alpha49.json", "radar-alpha51.json", "radar-alpha52.json", "radar-alpha53.json", "radar-alpha54.json", "radar-alpha55.json", "radar-alpha56.json", "radar-alpha58.json", "radar-alpha59.json"}) try (InputStream previous = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/" + old); InputStream currentDefault = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/" + name + "/radar.json")) {
                    if (previous != null && currentDefault != null && Files.readString(currentRadar, StandardCharsets.UTF_8).equals(new String(previous.readAllBytes(), StandardCharsets.UTF_8))) Files.write(currentRadar, currentDefault.readAllBytes());
                }
                if (!Files.exists(currentRadar)) try (InputStream replacement = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/" + name + "/radar.json")) { if (replacement != null) Files.copy(replacement, currentRadar); }
                Path currentAim = directory.resolve("aiming.json");
                // Five guarded checks against different bundled references run in sequence. Each
                // one reopens and rereads the file, because an earlier check may already have
                // rewritten it.
                if (Files.isRegularFile(currentAim) && !Files.isSymbolicLink(currentAim) && Files.size(currentAim) < 128 * 1024) try (InputStream previous = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/aiming-alpha56.json"); InputStream replacement = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/" + name + "/aiming.json")) {
                    if (previous != null && replacement != null && Files.readString(currentAim, StandardCharsets.UTF_8).equals(new String(previous.readAllBytes(), StandardCharsets.UTF_8))) Files.write(currentAim, replacement.readAllBytes());
                }
                if (Files.isRegularFile(currentAim) && !Files.isSymbolicLink(currentAim) && Files.size(currentAim) < 128 * 1024) try (InputStream previous = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/aiming-alpha52.json"); InputStream replacement = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/" + name + "/aiming.json")) {
                    if (previous != null && replacement != null && Files.readString(currentAim, StandardCharsets.UTF_8).equals(new String(previous.readAllBytes(), StandardCharsets.UTF_8))) Files.write(currentAim, replacement.readAllBytes());
                }
                if (Files.isRegularFile(currentAim) && !Files.isSymbolicLink(currentAim) && Files.size(currentAim) < 128 * 1024) try (InputStream previous = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/aiming-alpha51.json"); InputStream replacement = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/" + name + "/aiming.json")) {
                    if (previous != null && replacement != null && Files.readString(currentAim, StandardCharsets.UTF_8).equals(new String(previous.readAllBytes(), StandardCharsets.UTF_8))) Files.write(currentAim, replacement.readAllBytes());
                }
                if (Files.isRegularFile(currentAim) && !Files.isSymbolicLink(currentAim) && Files.size(currentAim) < 128 * 1024) try (InputStream previous = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/aiming-alpha44.json"); InputStream replacement = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/" + name + "/aiming.json")) {
                    if (previous != null && replacement != null && Files.readString(currentAim, StandardCharsets.UTF_8).equals(new String(previous.readAllBytes(), StandardCharsets.UTF_8))) Files.write(currentAim, replacement.readAllBytes());
                }
                if (Files.isRegularFile(currentAim) && !Files.isSymbolicLink(currentAim) && Files.size(currentAim) < 128 * 1024) try (InputStream previous = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/aiming-alpha38.json"); InputStream replacement = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/" + name + "/aiming.json")) {
                    if (previous != null && replacement != null && Files.readString(currentAim, StandardCharsets.UTF_8).equals(new String(previous.readAllBytes(), StandardCharsets.UTF_8))) Files.write(currentAim, replacement.readAllBytes());
                }
                // Copies this pack's bundled aiming.json only when none exists, which includes a
                // pack that has no bundled file.
                if (!Files.exists(currentAim)) try (InputStream replacement = HudPacks.class.getResourceAsStream("/assets/omni_display/hud/" + name + "/aiming.json")) { if (replacement != null) Files.copy(replacement, currentAim); }
            }
            Path currentSelection = root.resolve("selected.txt");
            // The saved name is used only if it is a small regular file that passes valid.
            // Otherwise the built-in default selection stays.
            if (Files.isRegularFile(currentSelection) && Files.size(currentSelection) < 1024) {
                String value = Files.readString(currentSelection, StandardCharsets.UTF_8).trim();
                // Saved legacy names are mapped through displayName, so a stored "tactical"
                // selects the tactical display name.
                if (valid(value)) selected = displayName(value);
            }
            reload();
        } catch (Exception error) {
            // Only pack is reset here. aiming, radar and hatch keep whatever values they had
            // before the failure.
            pack = HudPack.fallback(); status = "初始化失败，使用内置 HUD：" + error.getMessage();
        }
    }

    private static boolean valid(String name) {
        // Rejects names that could leave the root when resolved: blank, "." or "..", and anything
        // containing a slash or backslash. It also caps the length at 100 chars, so "a/b" fails
        // and "panoramic" passes.
        return !name.isBlank() && !name.equals(".") && !name.equals("..") && !name.contains("/") && !name.contains("\\") && name.length() <= 100;
    }

    static void reload() {
        if (root == null) return;
        artworkRevision++;
        try {
            try (var stream = Files.list(root)) {
                // Lists only real, non-link subdirectories with a valid name and a regular
                // hud.json. Legacy folder names are dropped, except the three display names. The
                // result is sorted in natural String order.
                names = stream.filter(Files::isDirectory).filter(path -> !Files.isSymbolicLink(path))
                        .filter(path -> valid(path.getFileName().toString()) && Files.isRegularFile(path.resolve("hud.json")))
                        .map(path -> path.getFileName().toString())
                        .filter(name -> name.equals("旧版") || name.equals("柯西高达-XI")
                                || name.equals("梅萨-Messer") || !List.of("default", "panoramic", "tactical",
                                "tactical-v2", "previous-1.4alpha8", "xi-panorama", "xi-detailed",
                                "xi-detailed-v2", "xi-detailed-v3", "xi-detailed-v4", "xi-detailed-v5").contains(name))
                        .sorted().toList();
            }
            if (!valid(selected)) throw new IllegalArgumentException("HUD 包名称不合法");
            Path directory = root.resolve(selected);
            Path target = directory.resolve("hud.json");
            if (Files.isSymbolicLink(directory) || Files.isSymbolicLink(target)) throw new IllegalArgumentException("不支持链接目录/文件");
            // Files.size also throws when hud.json is absent, which sends the whole load to the
            // fallback below.
            if (Files.size(target) > 256 * 1024) throw new IllegalArgumentException("hud.json 最大256KB");
            // Resets to the bundled set before trying the pack's file, so a bad or missing
            // aiming.json leaves bundled strokes and only adds a note to the status.
            aiming = bundledAim();
            Path aimingTarget = directory.resolve("aiming.json");
            String aimNotice = "";
            if (Files.exists(aimingTarget)) try {
                if (Files.isSymbolicLink(aimingTarget) || Files.size(aimingTarget) > 128 * 1024) throw new IllegalArgumentException("aiming.json 文件不合法");
                aiming = HudAimPack.parse(Files.readString(aimingTarget, StandardCharsets.UTF_8));
            } catch (Exception aimError) { aimNotice = "；瞄准图形使用内置样式：" + aimError.getMessage(); }
            // Handled the same way as aiming: a bad radar.json leaves the bundled radar and
            // appends its error to the same notice.
            radar = bundledRadar(); Path radarTarget = directory.resolve("radar.json"); if (Files.exists(radarTarget)) try { if (Files.isSymbolicLink(radarTarget) || Files.size(radarTarget) > 128 * 1024) throw new IllegalArgumentException("radar.json 文件不合法"); radar = HudAimPack.parse(Files.readString(radarTarget, StandardCharsets.UTF_8)); } catch (Exception radarError) { aimNotice += "；雷达图形使用内置样式：" + radarError.getMessage(); }
            // Parsed after the optional files, so a hud.json error reaches the outer catch, and
            // that catch discards any aiming or radar already loaded.
            pack = HudPack.parse(Files.readString(target, StandardCharsets.UTF_8));
            status = "已加载 " + selected + aimNotice; hatch = HudPack.fallback();
            // hatch.json is read only when the parsed pack is flagged xi. Otherwise hatch stays
            // the fallback that was set just before.
            if (pack.xi) { Path hatchTarget = directory.resolve("hatch.json"); if (Files.exists(hatchTarget)) try { if (Files.isSymbolicLink(hatchTarget) || Files.size(hatchTarget) > 256 * 1024) throw new IllegalArgumentException("hatch.json 文件不合法"); hatch = HudPack.parse(Files.readString(hatchTarget, StandardCharsets.UTF_8)); } catch (Exception hatchError) { status += "；开门框加载失败：" + hatchError.getMessage(); } }
        } catch (Exception error) {
            // A failure anywhere in the main steps replaces all four artwork fields with built-in
            // versions, and the status carries the error message.
            aiming = bundledAim(); radar = bundledRadar(); pack = HudPack.fallback(); hatch = HudPack.fallback(); status = "使用内置 HUD：" + error.getMessage();
        }
    }

    static void choose(String name) {
        // Accepts only names from the last scan, so a pack that has no hud.json or that is hidden
        // as legacy cannot be chosen.
        if (!valid(name) || !names.contains(name)) return;
        selected = name; reload();
        // Saved after reload and whether or not it succeeded. A write failure keeps the in-memory
        // selection and only adds a note to the status.
        try { Files.writeString(root.resolve("selected.txt"), selected, StandardCharsets.UTF_8); }
        catch (Exception error) { status += "；选择保存失败"; }
    }
}
