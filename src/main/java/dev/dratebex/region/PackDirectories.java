/*
 * Creates omni-display-packs with hud and sounds folders under packRoot. On the first run it
 * copies an omni-display-huds folder into hud, and it writes a README if none exists. A marker
 * file records that the copy ran, so later calls skip it. Returns the hud folder.
 */
package dev.dratebex.region;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** Sets up the HUD and sound pack directories and copies legacy HUD files once. */
public final class PackDirectories {
    public static Path initialize(Path packRoot) throws IOException {
        Path root = packRoot.resolve("omni-display-packs");
        Path hud = root.resolve("hud");
        Path sounds = root.resolve("sounds");
        for (Path directory : new Path[]{root, hud, sounds}) {
            // A symbolic link at any of these folders aborts the call with an IOException.
            if (Files.isSymbolicLink(directory)) throw new IOException("资源包目录不能是链接");
            Files.createDirectories(directory);
        }
        Path legacy = packRoot.resolve("omni-display-huds");
        Path marker = root.resolve(".hud-migrated");
        if (!Files.exists(marker) && Files.isDirectory(legacy) && !Files.isSymbolicLink(legacy)) {
            try (var walk = Files.walk(legacy)) {
                // Files.walk lists a folder before its contents, so target folders exist before
                // files are copied into them. Existing targets are never overwritten, and linked
                // sources are skipped.
                for (Path source : walk.toList()) {
                    if (Files.isSymbolicLink(source)) continue;
                    Path target = hud.resolve(legacy.relativize(source));
                    if (Files.isSymbolicLink(target)) throw new IOException("迁移目标不能是链接");
                    if (Files.isDirectory(source)) Files.createDirectories(target);
                    else if (Files.isRegularFile(source) && !Files.exists(target)) Files.copy(source, target);
                }
            }
            // CREATE_NEW makes this throw if the marker already exists.
            Files.writeString(marker, "Copied legacy HUD files; original directory preserved.\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        }
        Path readme = root.resolve("README.txt");
        if (!Files.exists(readme)) Files.writeString(readme,
                "全周天资源包\nhud/：HUD 包，每个包一个文件夹；原有 HUD 已复制迁移，原目录保留。\nsounds/：雷达音效包目录；默认 ALR67，selected.txt 选择音效包。\n",
                StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        return hud;
    }
}
