// Stand-in for the shader mod's IdMap, the class that the mod's mixin targets: it reads a pack's
// block.properties and item.properties as they are, without the real class's preprocessing and
// id parsing.
package net.irisshaders.iris.shaderpack;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import net.irisshaders.iris.helpers.StringPair;
import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;

public class IdMap {
    private final Properties blockProperties;
    private final Properties itemProperties;

    public IdMap(Path shaderPath, ShaderPackOptions shaderPackOptions, Iterable<StringPair> environmentDefines) {
        blockProperties = loadProperties(shaderPath, "block.properties", shaderPackOptions, environmentDefines).orElseGet(Properties::new);
        itemProperties = loadProperties(shaderPath, "item.properties", shaderPackOptions, environmentDefines).orElseGet(Properties::new);
    }

    /**
     * The options and defines are accepted but never read, so whatever loadPack passes has no
     * effect on what is loaded.
     */
    private static Optional<Properties> loadProperties(Path shaderPath, String name, ShaderPackOptions shaderPackOptions, Iterable<StringPair> environmentDefines) {
        Path file = shaderPath.resolve(name);
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Optional.of(properties);
    }

    public Properties getBlockProperties() {
        return blockProperties;
    }

    public Properties getItemProperties() {
        return itemProperties;
    }
}
