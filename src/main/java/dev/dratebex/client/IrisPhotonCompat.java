/*
 * Connects Iris's shader pipeline to a two-pass scene history by calling its classes through
 * reflection, caching each method and field it looks up. refresh() finds the current pipeline,
 * resets all state whenever that pipeline object changes, and decides whether the adapter is
 * allowed to run. Each frame follows the order beginPair, beforeWorld (normal pass), finishNormal,
 * beginScreen, beforeWorld (screen pass) and then finishPair or abortPair. The normal pass
 * captures render targets, custom images and storage buffers, and the screen pass reuses them. All
 * state is static and shared, and any reflective or runtime failure goes through disable, which
 * keeps the adapter off until reset.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.dratebex.region.DualSceneHistory;
import dev.dratebex.region.ShaderResourceHistory;
import dev.dratebex.region.ViewMatrixHistory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector2fc;
import org.lwjgl.opengl.GL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Adapts Iris and Photon-Voxy-Support's Java and shader state to the synchronized scene history. */
public final class IrisPhotonCompat {
  private static final Logger LOG = LoggerFactory.getLogger("DrateBex/Shaders");

  /**
   * Earlier view matrices per caller key; previousMatrix tells the normal and screen passes of one
   * frame apart using viewFrame and screenPass.
   */
  private static final ViewMatrixHistory matrices = new ViewMatrixHistory();
  /**
   * Counts pairs and is increased once in each beginPair that passes the OpenGL check.
   */
  private static long viewFrame;
  /**
   * Main render target size at the last history reset; if the size changes, every stored history
   * is thrown away.
   */
  private static int viewWidth;
  private static int viewHeight;
  private static boolean announced;
  private static final ShaderResourceHistory resources = new ShaderResourceHistory(new ShaderResources());
  private static boolean photonProfile;
  private static String packName = "";

  private static final DualSceneHistory history = new DualSceneHistory(new PhotonTextures());
  private static final Map<String, Method> methods = new HashMap<>();
  private static final Map<String, Field> fields = new HashMap<>();
  private static Class<?> iris;
  private static boolean singleScene;
  /**
   * The class lookup runs only once, so if Iris is absent at the first refresh, iris stays null
   * for the rest of the run.
   */
  private static boolean searched;
  private static boolean allowed = true;
  private static boolean shaderActive;
  private static boolean pair;
  private static boolean screenPass;
  private static boolean hookSeen;
  /**
   * Set only by disable and cleared only by reset, which runs when the pipeline object changes or
   * is destroyed.
   */
  private static boolean broken;
  /**
   * Makes sure the version warning and the chat message appear at most once between resets.
   */
  private static boolean reported;
  private static Object pipeline;
  private static Object notifier;
  /**
   * Settings id the histories belong to; it is compared with Objects.equals, so a null id also
   * counts as a value.
   */
  private static Object cabin;
  private static Method shadow;
  /**
   * A single mutable vector that jitter() returns directly, so callers see it change on the next
   * readProjection.
   */
  private static final Vector2f jitter = new Vector2f();
  private static float scale = 1.0f;
    /**
     * Depth-remap terms computed in readProjection; they only mean something while lod is true.
     */
    private static float combinedA;
    private static float combinedB;

  private static boolean lod;

  /**
   * The check is a case-insensitive substring match on the loaded pack name; any failure,
   * including a missing Iris class, gives false.
   */
  public static boolean photonPackLoaded() {
    try {
      return String.valueOf(call(Class.forName("net.irisshaders.iris.Iris"), "getCurrentPackName"))
          .toLowerCase(Locale.ROOT)
          .contains("photon-voxy-support");
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Reads the pack name from the config rather than the loaded pack; String.valueOf turns a null
   * name into text, so the match just fails.
   */
  public static boolean photonPackSelected() {
    try {
      return String.valueOf(call(call(Class.forName("net.irisshaders.iris.Iris"), "getIrisConfig"), "getShaderPackName"))
          .toLowerCase(Locale.ROOT)
          .contains("photon-voxy-support");
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      return false;
    }
  }

  public static boolean allowed() {
    return allowed;
  }

  public static boolean enabled() {
    return shaderActive;
  }

  /**
   * Drops the stored histories and the cabin binding, but leaves pipeline, broken and the pair
   * flags as they are.
   */
  public static void idle() {
    singleScene = false;
    history.close();
    resources.close();
    matrices.clear();
    cabin = null;
    announced = false;
  }

  /**
   * Promotion runs only on the first call after a pair or reset, before idle closes the histories;
   * repeated calls skip it because singleScene is already true.
   */
  public static void beginSingleScene() {
    if (!singleScene) {
      history.promoteScreen();
      resources.promoteScreen();
    }
    idle();
    singleScene = true;
  }

  public static void beginNormalScene() {
    restoreNormal();
    idle();
    singleScene = true;
  }

  public static boolean viewPair() {
    return pair && shaderActive && !broken;
  }

  public static boolean screenView() {
    return screenPass;
  }

  /**
   * Passes screenPass and viewFrame along, so the same key gets separate entries for the normal
   * and screen passes of one frame.
   */
  public static Matrix4fc previousMatrix(Object key, Matrix4fc current, Matrix4fc emitted) {
    return matrices.previous(key, screenPass, viewFrame, current, emitted);
  }

  /**
   * The cache key includes the parameter types, so overloads get separate entries; getMethod finds
   * only public methods, inherited ones included.
   */
  private static Method method(Class<?> type, String name, Class<?>... arguments) throws ReflectiveOperationException {
    String key = type.getName() + "#" + name + Arrays.toString(arguments);
    Method method = methods.get(key);
    if (method == null) {
      method = type.getMethod(name, arguments);
      method.setAccessible(true);
      methods.put(key, method);
    }
    return method;
  }

  private static Object call(Object target, String name, Class<?>[] types, Object... arguments)
      throws ReflectiveOperationException {
    // When the target is a Class, the method is looked up on that class and called statically with
    // a null receiver.
    Class<?> type = target instanceof Class<?> value ? value : target.getClass();
    return method(type, name, types).invoke(target instanceof Class<?> ? null : target, arguments);
  }

  private static Object call(Object target, String name) throws ReflectiveOperationException {
    return call(target, name, new Class<?>[0]);
  }

  /**
   * Walks up the superclass chain with getDeclaredField so private inherited fields are found; the
   * cache is keyed by the runtime class, so each subclass gets its own entry.
   */
  private static Object field(Object target, String name) throws ReflectiveOperationException {
    String key = target.getClass().getName() + "#" + name;
    Field field = fields.get(key);
    if (field == null) {
      Class<?> type = target.getClass();
      while (type != null) {
        try {
          field = type.getDeclaredField(name);
          break;
        } catch (NoSuchFieldException ignored) {
          type = type.getSuperclass();
        }
      }
      if (field == null) {
        throw new NoSuchFieldException(key);
      }
      field.setAccessible(true);
      fields.put(key, field);
    }
    return field.get(target);
  }

  public static void refresh() {
    try {
      if (!searched) {
        searched = true;
        try {
          iris = Class.forName("net.irisshaders.iris.Iris");
          shadow = method(Class.forName("net.irisshaders.iris.shadows.ShadowRenderingState"),
              "areShadowsCurrentlyBeingRendered");
        } catch (ClassNotFoundException absent) {
          iris = null;
        }
      }
      if (iris == null) {
        shaderActive = false;
        allowed = true;
        return;
      }
      Object manager = call(iris, "getPipelineManager");
      Object current = call(manager, "getPipelineNullable");
      // Compared by identity; any change, including to or from null, clears all adapter state
      // before the new pipeline is stored.
      if (current != pipeline) {
        reset();
        pipeline = current;
      }
      // Only this exact class name counts; subclasses and other pipeline types fall back to normal
      // rendering.
      boolean supported = current != null
          && current.getClass().getName().equals("net.irisshaders.iris.pipeline.IrisRenderingPipeline");
      if (!supported) {
        shaderActive = false;
        allowed = true;
        return;
      }
      String pack = String.valueOf(call(iris, "getCurrentPackName"));
      String version = String.valueOf(call(iris, "getVersion"));
      packName = pack;
      photonProfile = pack.toLowerCase(Locale.ROOT).contains("photon-voxy-support");
      // The adapter is active only when the version string starts with this prefix.
      shaderActive = version.startsWith("1.8.14");
      // A broken adapter stays disallowed even when the version matches, until a pipeline change
      // resets it.
      allowed = shaderActive && !broken;
      if (!allowed && !reported) {
        reported = true;
        LOG.warn("Partition rendering uses normal-world fallback for shader pack {} / Iris {}; supported Iris interface is 1.8.14",
            pack, version);
      }
    } catch (ReflectiveOperationException | RuntimeException unsupported) {
      disable(unsupported);
    }
  }

  /**
   * Returns false when inactive, when the method is missing, or when the reflective call fails.
   */
  public static boolean shadowPass() {
    if (!shaderActive || shadow == null) {
      return false;
    }
    try {
      return (Boolean) shadow.invoke(null);
    } catch (ReflectiveOperationException ignored) {
      return false;
    }
  }

  public static void beginPair() {
    // Cleared even when shaders are inactive, so a later beginSingleScene promotes again.
    singleScene = false;
    if (!shaderActive) {
      return;
    }
    try {
      // Throwing here sends the failure through disable instead of crashing the frame.
      if (!GL.getCapabilities().OpenGL43) {
        throw new IllegalStateException("Shader partition history copies require OpenGL 4.3");
      }
      UUID id = DisplayRenderer.settings() == null ? null : DisplayRenderer.settings().id;
      RenderTarget screen = Minecraft.getInstance().getMainRenderTarget();
      // Histories are dropped when the settings id or the screen size changes; for example,
      // resizing from 1920x1080 to 1280x720 discards every stored image.
      if (!Objects.equals(cabin, id) || viewWidth != screen.width || viewHeight != screen.height) {
        history.close();
        resources.close();
        matrices.clear();
        cabin = id;
        viewWidth = screen.width;
        viewHeight = screen.height;
        announced = false;
      }
      viewFrame++;
      // Kept so skipFrameUpdate can recognise this exact notifier object by identity.
      notifier = call(pipeline, "getFrameUpdateNotifier");
      pair = true;
      screenPass = false;
      hookSeen = false;
    } catch (ReflectiveOperationException | RuntimeException unsupported) {
      disable(unsupported);
    }
  }

  /**
   * True only during the screen pass of an active pair and only for the notifier captured in
   * beginPair.
   */
  public static boolean skipFrameUpdate(Object notificationReceiver) {
    return pair && screenPass && notificationReceiver == notifier;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public static void beforeWorld(Object renderer) {
    if (!pair || renderer != pipeline || broken) {
      return;
    }
    try {
      // The screen pass only starts the histories again; it does not re-read the targets.
      if (screenPass) {
        history.beginScreen();
        resources.beginScreen();
        return;
      }
      // The normal pass lists the pipeline's render targets; targets with no settings entry, or
      // that clear every frame, are skipped.
      Object targets = field(renderer, "renderTargets");
      Map<Integer, Object> settings = (Map<Integer, Object>) field(targets, "targetSettingsMap");
      int count = (Integer) call(targets, "getRenderTargetCount");
      List images = new ArrayList<>();
      for (int index = 0; index < count; index++) {
        Object target = call(targets, "get", new Class<?>[] { int.class }, index);
        Object option = settings.get(index);
        if (target != null && option != null && !(Boolean) call(option, "shouldClear")) {
          // Each kept target gives two images with ids 2i and 2i+1; for example, target 3 gives 6
          // for the main texture and 7 for the alt texture.
          images.add(PhotonTextures.describe(index * 2, (Integer) call(target, "getMainTexture")));
          images.add(PhotonTextures.describe(index * 2 + 1, (Integer) call(target, "getAltTexture")));
        }
      }
      history.beginNormal(images);
      resources.beginNormal(extraResources(renderer));
      // finishNormal needs this flag to confirm the normal-pass capture really began in this pair.
      hookSeen = true;
    } catch (ReflectiveOperationException | RuntimeException unsupported) {
      disable(unsupported);
    }
  }

  /**
   * Returns true when shaders are inactive; if the hook did not run during the pair, it disables
   * the adapter and returns false, logging only if it was not already broken.
   */
  public static boolean finishNormal() {
    if (!shaderActive) {
      return true;
    }
    if (pair && hookSeen && !broken) {
      try {
        history.captureNormal();
        resources.captureNormal();
        readProjection();
        return true;
      } catch (ReflectiveOperationException | RuntimeException unsupported) {
        disable(unsupported);
        return false;
      }
    }
    if (!broken) {
      disable(new IllegalStateException("Iris pipeline hook did not run"));
    }
    return false;
  }

  public static void beginScreen() {
    if (pair) {
      screenPass = true;
    }
  }

  public static void finishPair() {
    try {
      // The finally block makes sure resources finish even when the history throws; outside a
      // valid screen pass, the normal state is restored instead.
      if (pair && !broken && screenPass) {
        try {
          history.finishScreen();
        } finally {
          resources.finishScreen();
        }
      } else {
        restoreNormal();
      }
    } catch (RuntimeException failure) {
      disable(failure);
    } finally {
      pair = false;
      screenPass = false;
    }
  }

  /**
   * Unlike finishPair, a failure here is not caught and propagates, but only after the pair flags
   * are cleared.
   */
  public static void abortPair() {
    try {
      restoreNormal();
    } finally {
      pair = false;
      screenPass = false;
    }
  }

  /**
   * Leaves pipeline and shaderActive alone; callers such as refresh and destroyed set those
   * themselves.
   */
  public static void reset() {
    singleScene = false;
    history.close();
    resources.close();
    matrices.clear();
    viewWidth = 0;
    viewHeight = 0;
    announced = false;
    pair = false;
    screenPass = false;
    hookSeen = false;
    broken = false;
    reported = false;
    allowed = true;
    cabin = null;
    notifier = null;
  }

  public static void destroyed(Object renderer) {
    if (renderer == pipeline) {
      reset();
      pipeline = null;
      shaderActive = false;
    }
  }

  /**
   * Logs every failure, but sends the chat message only once per reset and only when a local
   * player exists.
   */
  private static void disable(Throwable failure) {
    broken = true;
    allowed = false;
    LOG.error("Shader partition adapter failed; retaining normal world rendering", failure);
    if (!reported) {
      reported = true;
      LocalPlayer player = Minecraft.getInstance().player;
      if (player != null) {
        player.displayClientMessage(Component.literal("光影分区适配失败，已保留正常画面；请提供 latest.log。"), false);
      }
    }
  }

  private static void restoreNormal() {
    try {
      history.restoreNormal();
    } finally {
      resources.restoreNormal();
    }
  }

  /**
   * Custom images are sorted by name, so the logical numbering stays the same across frames
   * whatever order the set gives.
   */
  private static List<ShaderResourceHistory.Resource> extraResources(Object renderer)
      throws ReflectiveOperationException {
    List<ShaderResourceHistory.Resource> resources = new ArrayList<>();
    int logical = 0;
    @SuppressWarnings("unchecked")
    List<Object> images = new ArrayList<>((Set<Object>) field(renderer, "customImages"));
    images.sort(Comparator.comparing(image -> {
      try {
        return String.valueOf(call(image, "getName"));
      } catch (ReflectiveOperationException failure) {
        // Wrapped as an unchecked exception because the comparator cannot throw checked ones;
        // callers catch it as a RuntimeException.
        throw new IllegalStateException(failure);
      }
    }));
    for (Object image : images) {
      // Cleared images are skipped without using up a logical index.
      if ((Boolean) call(image, "shouldClear")) {
        continue;
      }
      int texture = (Integer) call(image, "getId");
      int target = (Integer) call(call(image, "getTarget"), "getGlType");
      resources.add(ShaderResources.image(logical++, texture, target));
    }
    Object holder = field(renderer, "shaderStorageBufferHolder");
    if (holder != null) {
      // Buffers are numbered after the images; for example, two images and one buffer get ids 0, 1
      // and 2, and null or empty buffers use no id.
      for (Object buffer : (Object[]) field(holder, "buffers")) {
        if (buffer == null) {
          continue;
        }
        long size = ((Number) call(buffer, "getSize")).longValue();
        if (size > 0) {
          int id = (Integer) call(buffer, "getId");
          // Buffer entries leave the image-only fields at zero and carry the byte size instead.
          resources.add(new ShaderResourceHistory.Resource(logical++, id, 0, 0, 0, 0, 0, size));
        }
      }
    }
    return resources;
  }

  public static void singleDepthProfile() throws ReflectiveOperationException {
    if (shaderActive) {
      readProjection();
    }
  }

  private static void readProjection() throws ReflectiveOperationException {
        // Packs other than the Photon profile get no scaling, no jitter and no LOD remap.
        if (!photonProfile) {
            scale = 1.0f;
            jitter.zero();
            lod = false;

            return;
        }

    Object pack = ((Optional<?>) call(iris, "getCurrentPack")).orElseThrow();
    Object options = call(pack, "getShaderPackOptions");
    Object values = call(options, "getOptionValues");
    boolean taa = (Boolean) call(values, "getBooleanValueOrDefault",
        new Class<?>[] { String.class }, "TAA");
    // TAAU is read only when TAA is on.
    boolean taau = taa && (Boolean) call(values, "getBooleanValueOrDefault",
        new Class<?>[] { String.class }, "TAAU");
    // The scale comes from a text option, so a non-numeric value throws NumberFormatException.
    scale = taau
        ? Float.parseFloat(String.valueOf(call(values, "getStringValueOrDefault",
        new Class<?>[] { String.class }, "TAAU_RENDER_SCALE")))
        : 1.0f;
    jitter.zero();
    if (taa) {
      Object uniforms = call(pipeline, "getCustomUniforms");
      Object variable = call(uniforms, "getVariable", new Class<?>[] { String.class }, "taa_offset");
      Vector2fc cached = (Vector2fc) field(variable, "cached");
      // Uses the uniform's cached offset, shrunk by 0.66 without TAAU; for example, (0.3, -0.6)
      // becomes (0.198, -0.396).
      jitter.set(cached).mul(taau ? 1.0f : 0.66f);
    }

        // Cleared before the Voxy attempt, so a missing class or method leaves the plain depth
        // path in place.
        lod = false;

    try {
      Object data = call(pipeline, "voxy$getPipelineData");

            if (data != null && field(data, "thePipeline") != null) {
                Class<?> voxyConfig = Class.forName("me.cortex.voxy.client.config.VoxyConfig");
                Object config = voxyConfig.getField("CONFIG").get(null);
                float distance = ((Number) field(config, "sectionRenderDistance")).floatValue();
                // The distance is scaled by 32, rounded, and then multiplied by 16; for example,
                // 2.5 gives 80 and then 1280.
                float lodRadius = 16.0f * Math.round(distance * 32.0f);

                Class<?> rendering = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
                Matrix4fc projection = (Matrix4fc) call(rendering.getField("INSTANCE").get(null), "getGbufferProjection");
                // For a standard OpenGL perspective matrix, m32 / (m22 - 1) works out to the near
                // plane distance.
                float near = projection.m32() / (projection.m22() - 1.0f);

        // These are the m22 and m32 terms of a perspective projection whose far plane is
        // lodRadius; with near 0.05 and lodRadius 1280, A is about -1.00008 and B is about -0.1.
        combinedA = (lodRadius + near) / (near - lodRadius);
        combinedB = 2.0f * lodRadius * near / (near - lodRadius);
        lod = true;
      }
    } catch (ClassNotFoundException | NoSuchMethodException ignored) {
      // Voxy is not installed or not wired into the pipeline; keep the plain depth path.
    }
  }

  public static int sourceDepth() throws ReflectiveOperationException {
    return (Integer) call(field(pipeline, "renderTargets"), "getDepthTexture");
  }

  /**
   * With LOD active, the combined depth lives in render target 15; if that target is missing, it
   * throws.
   */
  public static int combinedDepth() throws ReflectiveOperationException {
    if (!lod) {
      return sourceDepth();
    }
    Object target = call(field(pipeline, "renderTargets"), "get", new Class<?>[] { int.class }, 15);
    if (target == null) {
      throw new IllegalStateException("Photon Voxy combined depth buffer is missing");
    }
    return (Integer) call(target, "getMainTexture");
  }

  public static Vector2fc jitter() {
    return jitter;
  }

  public static float scale() {
    return scale;
  }

  public static boolean hasLod() {
    return lod;
  }

    public static float combinedA() {
        return combinedA;
    }

    public static float combinedB() {
        return combinedB;
    }
}
