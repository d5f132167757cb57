// Stand-in for the host: does what Forge's loader and the shader mod do for this mod, and no more.
// 1. startMixin: boots Mixin on the client side with every config named by a MixinConfigs
//    manifest attribute, as Forge does for each mod jar.
// 2. loadMods: constructs, for each [[mods]] modId of a META-INF/mods.toml, the @Mod class of
//    that id in the same jar or folder.
// 3. loadPack: loads a shader folder's IdMap, woven by Mixin as in the game.
// Usage: java host.Launcher SHADER_FOLDER
package host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    private static final ClassLoader LOADER = Launcher.class.getClassLoader();
    private static final String ID_MAP = "net.irisshaders.iris.shaderpack.IdMap";
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";
    private static ClassLoader gameLoader;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        startMixin();
        loadMods().forEach((modId, mod) -> System.out.println("Constructed mod " + modId + ": " + mod.getClass().getName()));
        loadPack(Path.of(args[0])).forEach((file, properties) -> {
            System.out.println(file);
            new TreeMap<>(properties).forEach((key, value) -> System.out.println(key + "=" + value));
        });
    }

    public static void startMixin() throws Exception {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (URL url : Collections.list(LOADER.getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = url.openStream()) {
                String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                for (String config : configs == null ? new String[0] : configs.split(",")) {
                    Mixins.addConfiguration(config.trim());
                }
            }
        }
        // Mixin selects its configs once it reaches the DEFAULT phase, which only the host enters.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((HostMixinService) MixinService.getService()).createTransformer();
        // Only IdMap passes through the Mixin transformer, and every other class comes from the
        // parent loader unchanged. Forge's loader instead offers each game class to its
        // transformers.
        gameLoader = new ClassLoader(LOADER) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(ID_MAP)) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    try (InputStream in = LOADER.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
    }

    /** Returns the constructed mods by mod id. */
    public static Map<String, Object> loadMods() throws Exception {
        Map<String, Object> mods = new LinkedHashMap<>();
        for (URL url : Collections.list(LOADER.getResources("META-INF/mods.toml"))) {
            URI uri = url.toURI();
            Path modsToml = "jar".equals(uri.getScheme())
                    ? FileSystems.newFileSystem(Path.of(URI.create(uri.getRawSchemeSpecificPart().split("!")[0]))).getPath("/META-INF/mods.toml")
                    : Path.of(uri);
            boolean inMods = false;
            // Reads mods.toml line by line rather than as TOML. Only a [[mods]] header and a
            // one-line modId = "..." entry are recognized, whereas Forge parses the full TOML
            // format.
            for (String line : Files.readAllLines(modsToml)) {
                line = line.trim();
                if (line.startsWith("[")) {
                    inMods = line.equals("[[mods]]");
                } else if (inMods && line.matches("modId\\s*=\\s*\".*\"")) {
                    String modId = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
                    mods.put(modId, constructMod(modsToml.getParent().getParent(), modId));
                }
            }
        }
        return mods;
    }

    private static Object constructMod(Path root, String modId) throws Exception {
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(root)) {
            classFiles = files.filter(file -> file.toString().endsWith(".class")).toList();
        }
        for (Path classFile : classFiles) {
            ClassNode node = new ClassNode();
            new ClassReader(Files.readAllBytes(classFile)).accept(node, ClassReader.SKIP_CODE);
            for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                if (annotation.desc.equals(MOD_ANNOTATION) && modId.equals(annotation.values.get(1))) {
                    return Class.forName(node.name.replace('/', '.'), true, LOADER).getConstructor().newInstance();
                }
            }
        }
        throw new IllegalStateException("No @Mod class for mod id " + modId + " in " + root.toUri());
    }

    /** Returns the pack's block.properties and item.properties as IdMap loaded them. */
    public static Map<String, Properties> loadPack(Path shaderPath) throws Exception {
        Class<?> idMapClass = Class.forName(ID_MAP, true, gameLoader);
        Object idMap = idMapClass.getConstructor(Path.class, ShaderPackOptions.class, Iterable.class)
                .newInstance(shaderPath, new ShaderPackOptions(), List.of());
        Map<String, Properties> files = new LinkedHashMap<>();
        files.put("block.properties", (Properties) idMapClass.getMethod("getBlockProperties").invoke(idMap));
        files.put("item.properties", (Properties) idMapClass.getMethod("getItemProperties").invoke(idMap));
        return files;
    }
}
