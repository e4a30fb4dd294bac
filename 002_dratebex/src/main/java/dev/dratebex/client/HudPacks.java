/*
 * Keeps the local HUD packs under a folder in the game directory and hot-reloads them. initialize
 * runs once: it creates each built-in pack folder, copies any missing bundled file from the
 * classpath, restores the saved choice and then calls reload. reload rescans the listable pack
 * folders and parses the selected pack's hud.json, plus hatch.json for xi packs, with link and
 * size checks. Any failure swaps in the fallback pack and records a readable status. All state is
 * static and shared with the settings screen, which reads it through the getters and changes it
 * through choose and reload.
 */
package dev.dratebex.client;

import dev.dratebex.region.HudPack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** 本机HUD包管理与热重载。用户JSON只在本机解析。 */
final class HudPacks {
    /**
     * Both packs start from the built-in fallback, so renderers have something to draw before
     * initialize has run.
     */
    private static HudPack pack = HudPack.fallback();
    private static HudPack hatch = HudPack.fallback();
    private static Path root;
    /**
     * selected is a folder name under root, not a display label; status is the text the settings
     * screen shows.
     */
    private static String selected = "柯西高达-XI", status = "尚未加载";
    /**
     * This placeholder list is only used until the first reload replaces it with the scanned
     * folder names.
     */
    private static List<String> names = List.of("default");
    /**
     * Incremented on every reload that gets past the root check, including reloads that end in the
     * fallback.
     */
    static long artworkRevision;

    /**
     * Maps older pack ids onto current folder names so a saved legacy choice still resolves; for
     * example "tactical-v2" becomes the Messer folder, "xi-detailed-v3" matches the "xi-" prefix
     * and becomes the XI folder, and any other id is returned unchanged.
     */
    static String displayName(String id) {
        return switch (id) {
            case "default" -> "旧版";
            case "previous-1.4alpha8", "tactical", "tactical-v2" -> "梅萨-Messer";
            default -> id.startsWith("xi-") ? "柯西高达-XI" : id;
        };
    }

    static HudPack current() {
        return pack;
    }

    static HudPack hatch() {
        return hatch;
    }

    static String selected() {
        return selected;
    }

    static String status() {
        return status;
    }

    static List<String> names() {
        return names;
    }

    static Path root() {
        return root;
    }

    static void initialize(Path gameDirectory) {
        // root is assigned before the try block, so a failed initialization is never retried,
        // while reload keeps working against the same root.
        if (root != null) return;
        root = gameDirectory.resolve("omni-display-huds");
        try {
            // Links are rejected for the root and for each pack folder before any directory is
            // created or written into.
            if (Files.isSymbolicLink(root)) throw new IOException("HUD 根目录不能是链接");
            for (String name : List.of("旧版", "梅萨-Messer", "柯西高达-XI", "default",
                    "panoramic", "tactical", "tactical-v2", "previous-1.4alpha8", "xi-panorama",
                    "xi-detailed", "xi-detailed-v2", "xi-detailed-v3", "xi-detailed-v4", "xi-detailed-v5")) {
                Path packRoot = root.resolve(name);
                if (Files.isSymbolicLink(packRoot)) throw new IOException("HUD 目录不能是链接");
                Files.createDirectories(packRoot);
                // Every pack gets hud.json, manifest.json and README.txt; the XI generations add
                // hatch.json and progressively more artwork, and the current XI folder gets the
                // longest list.
                var files = name.equals("柯西高达-XI")
                        ? List.of("hud.json", "manifest.json", "README.txt", "hatch.json",
                        "front.png", "hatch.png", "side.png", "front-lit.png", "marker.png",
                        "band.png", "upper-band.png")
                        : name.equals("xi-detailed-v4")
                        ? List.of("hud.json", "manifest.json", "README.txt", "hatch.json",
                        "front.png", "hatch.png", "side.png", "front-lit.png", "marker.png",
                        "band.png")
                        : (name.equals("xi-detailed-v3") || name.equals("xi-detailed-v5"))
                        ? List.of("hud.json", "manifest.json", "README.txt", "hatch.json",
                        "front.png", "hatch.png", "side.png", "front-lit.png", "marker.png")
                        : (name.equals("xi-detailed") || name.equals("xi-detailed-v2"))
                        ? List.of("hud.json", "manifest.json", "README.txt", "hatch.json",
                        "front.png", "hatch.png", "side.png", "front-lit.png")
                        : name.equals("xi-panorama") ? List.of("hud.json", "manifest.json", "README.txt", "hatch.json")
                        : List.of("hud.json", "manifest.json", "README.txt");
                for (String file : files) {
                    Path target = packRoot.resolve(file);
                    // Existing files are left untouched, so user edits survive restarts; only
                    // missing defaults are copied from the bundled resources.
                    if (Files.exists(target)) continue;
                    try (InputStream input = HudPacks.class.getResourceAsStream(
                            "/assets/omni_display/hud/" + name + "/" + file)) {
                        // A missing bundled resource aborts the whole initialization into the
                        // catch block below, so reload is not run.
                        if (input == null) throw new IOException("缺少默认文件 " + file);
                        Files.copy(input, target);
                    }
                }
            }
            Path selection = root.resolve("selected.txt");
            // Only a small regular file is read; the saved id must pass valid and is then passed
            // through displayName, so a legacy id moves to its current folder.
            if (Files.isRegularFile(selection) && Files.size(selection) < 1024) {
                String saved = Files.readString(selection, StandardCharsets.UTF_8).trim();
                if (valid(saved)) selected = displayName(saved);
            }
            reload();
        } catch (Exception error) {
            pack = HudPack.fallback();
            status = "初始化失败，使用内置 HUD：" + error.getMessage();
        }
    }

    /**
     * Rejects blank names, "." and "..", either path separator, and names longer than 100
     * characters, so resolving a name against root stays one folder level below it.
     */
    private static boolean valid(String name) {
        return !name.isBlank() && !name.equals(".") && !name.equals("..")
                && !name.contains("/") && !name.contains("\\") && name.length() <= 100;
    }

    static void reload() {
        if (root == null) return;
        artworkRevision++;
        try {
            try (var stream = Files.list(root)) {
                // A folder is listed only if it is a real directory, has a valid name and contains
                // a regular hud.json.
                names = stream.filter(path -> Files.isDirectory(path) && !Files.isSymbolicLink(path)
                        && valid(path.getFileName().toString()) && Files.isRegularFile(path.resolve("hud.json")))
                        .map(path -> path.getFileName().toString())
                        .filter(name -> name.equals("旧版") || name.equals("柯西高达-XI") || name.equals("梅萨-Messer")
                                || !List.of("default", "panoramic", "tactical", "tactical-v2",
                                "previous-1.4alpha8", "xi-panorama", "xi-detailed", "xi-detailed-v2",
                                "xi-detailed-v3", "xi-detailed-v4", "xi-detailed-v5").contains(name))
                        .sorted().toList();
            }
            // Checked again here because selected can also come from choose or from the saved
            // file.
            if (!valid(selected)) throw new IllegalArgumentException("HUD 包名称不合法");
            Path packRoot = root.resolve(selected);
            Path file = packRoot.resolve("hud.json");
            if (Files.isSymbolicLink(packRoot) || Files.isSymbolicLink(file)) {
                throw new IllegalArgumentException("不支持链接目录/文件");
            }
            // Caps the file at 262144 bytes; a missing hud.json makes Files.size throw, which also
            // ends in the fallback.
            if (Files.size(file) > 256 * 1024) throw new IllegalArgumentException("hud.json 最大256KB");
            pack = HudPack.parse(Files.readString(file, StandardCharsets.UTF_8));
            status = "已加载 " + selected;
            // Reset before the xi check, so non-xi packs and xi packs without a hatch.json keep
            // the fallback hatch.
            hatch = HudPack.fallback();
            if (pack.xi) {
                // 开门框解析失败不让整包回退。
                Path hatchFile = packRoot.resolve("hatch.json");
                if (Files.exists(hatchFile)) {
                    // The nested try only appends to the status, so a bad hatch.json leaves the
                    // already parsed main pack in use.
                    try {
                        if (Files.isSymbolicLink(hatchFile) || Files.size(hatchFile) > 256 * 1024) {
                            throw new IllegalArgumentException("hatch.json 文件不合法");
                        }
                        hatch = HudPack.parse(Files.readString(hatchFile, StandardCharsets.UTF_8));
                    } catch (Exception hatchError) {
                        status += "；开门框加载失败：" + hatchError.getMessage();
                    }
                }
            }
        } catch (Exception error) {
            // Any failure in the scan or the main parse resets both packs, so a half-loaded pack
            // never stays active.
            pack = HudPack.fallback();
            hatch = HudPack.fallback();
            status = "使用内置 HUD：" + error.getMessage();
        }
    }

    static void choose(String name) {
        // Only names from the latest scan are accepted, so a folder created after the last reload
        // cannot be chosen until reload runs.
        if (!valid(name) || !names.contains(name)) return;
        selected = name;
        // Reloads before saving, so the status reflects the new pack; a failed write only appends
        // a note and keeps the choice for this session.
        reload();
        try {
            Files.writeString(root.resolve("selected.txt"), selected, StandardCharsets.UTF_8);
        } catch (Exception error) {
            status += "；选择保存失败";
        }
    }
}
